/*
 * Gateway exception for a failed connection to a CP; its three constructors pass a message, a
 * cause, or both unchanged to GWException, so any GWException handler also catches it.
 */
package cn.mitavo.jhf.gws.common.exception;

/**
 * ClassName: CPConnectException     <br/>
 * Function: gateway服务，与CP连接异常                            <br/>
 *
 */
public class CPConnectException extends GWException{
    private static final long serialVersionUID = -799370705882952115L;
    
    public CPConnectException(String str){
        super(str);
    }
    
    public CPConnectException(Throwable exp){
        super(exp);
    }
    
    public CPConnectException(String str,Throwable exp){
        super(str,exp);
    }
}
