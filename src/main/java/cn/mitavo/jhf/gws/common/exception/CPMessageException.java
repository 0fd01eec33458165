/*
 * Gateway exception for errors in messages exchanged with a CP; the string, the cause, or both go
 * straight to GWException, so it is caught wherever GWException is.
 */
package cn.mitavo.jhf.gws.common.exception;

/**
 * ClassName: CPMessageException     <br/>
 * Function: gateway服务与CP通信消息异常                            <br/>
 *
 */
public class CPMessageException extends GWException{
   
    private static final long serialVersionUID = 6287530077243115399L;
    
    public CPMessageException(String className) {
        super(className);
    }
    
    public CPMessageException(Throwable exp) {
        super(exp);
    }
    
    public CPMessageException(String className, Throwable exp) {
        super(className,exp);
    }

}
