/*
 * Gateway exception for FX-side messaging errors, thrown by the FX senders and the factory; each
 * constructor forwards its string and cause unchanged to GWException.
 */
package cn.mitavo.jhf.gws.common.exception;

/**
 * ClassName: FXMessageException     <br/>
 * Function: gateway服务与FX系统通信消息异常                     <br/>
 *
 */
public class FXMessageException extends GWException{
   
    private static final long serialVersionUID = 1728191195163054933L;

    public FXMessageException(String className) {
        super(className);
    }
    
    public FXMessageException(Throwable exp) {
        super(exp);
    }
    
    public FXMessageException(String className, Throwable exp) {
        super(className,exp);
    }
}
