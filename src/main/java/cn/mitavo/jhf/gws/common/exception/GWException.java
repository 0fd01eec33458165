/*
 * Common parent of CPConnectException, CPMessageException and FXMessageException; its three
 * constructors forward the string argument, the cause, or both to ServiceException, so callers can
 * catch all gateway errors as one type.
 */
package cn.mitavo.jhf.gws.common.exception;

import cn.mitavo.jhf.core.bo.exceptions.ServiceException;

/**
 * ClassName: GWException     <br/>
 * Function: gateway服务异常类                         <br/>
 *
 */
public class GWException extends ServiceException {

    private static final long serialVersionUID = 7302933294325962346L;
    
    public GWException(String className) {
        super(className);
    }
    
    public GWException(Throwable exp) {
        super(exp);
    }
    
    public GWException(String className, Throwable exp) {
        super(className,exp);
    }
   
}
