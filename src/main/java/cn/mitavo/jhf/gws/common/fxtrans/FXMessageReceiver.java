/*
 * Base for FX message receivers: onMessage first writes each recognised request to its own data
 * log, then hands the message to whichever callback was registered. The callback kind decides
 * where the work runs: an AsynchCallback only gets the message queued, while a SynchCallback has
 * dealItem called on the thread that delivered the message.
 */
package cn.mitavo.jhf.gws.common.fxtrans;

import cn.mitavo.jhf.core.jms.SimpleCallback;
import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwQuoteRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwSwapRequestInfo;
import cn.mitavo.jhf.core.jms.bean.GwSwapTradeRequestInfo;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.callback.IMessageCallback;
import cn.mitavo.jhf.gws.common.callback.SynchCallback;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;

import java.io.Serializable;

/**
 * ClassName: FXMessageReceiver     <br/>
 * Function: gateway服务，与FX系统通信的消息接收者基类          <br/>
 *
 */
public abstract class FXMessageReceiver implements SimpleCallback {
    /**
     * One data logger per request type; onMessage picks by instanceof and writes to exactly one of
     * the four, or to none.
     */
    private GWDataLogger tradeLogger = GWDataLogger.getInstance("FxTradeRequest");
    private GWDataLogger TQLogger = GWDataLogger.getInstance("FxTQRequest");

	private GWDataLogger tradeSwapLogger = GWDataLogger.getInstance("FxSwapTradeRequest");
	private GWDataLogger tqSwapLogger = GWDataLogger.getInstance("FxSwapTQRequest");
    
    /**
     * Single slot: addCallback replaces any earlier callback, and while it is null messages are
     * still logged but not forwarded.
     */
    private IMessageCallback callback;
    
    public FXMessageReceiver() throws FXMessageException {
          
    }
    
    /**
     * A message of an unrecognised type skips logging but is still forwarded; because logging
     * comes first, a record exists even if the callback then fails.
     */
    public void onMessage(Serializable message){
    	if(message instanceof GwCpTradeRequestInfo){
    		GwCpTradeRequestInfo info = (GwCpTradeRequestInfo)message;
    		tradeLogger.write(info);
    	}
    	else if(message instanceof GwQuoteRequestInfo){
    		GwQuoteRequestInfo info = (GwQuoteRequestInfo)message;
    		TQLogger.write(info);
    	}
		else if(message instanceof GwSwapRequestInfo){
			GwSwapRequestInfo info = (GwSwapRequestInfo)message;
			tqSwapLogger.write(info);
		}
		else if(message instanceof GwSwapTradeRequestInfo){
			GwSwapTradeRequestInfo info = (GwSwapTradeRequestInfo)message;
			tradeSwapLogger.write(info);
		}
        // A callback that is neither an AsynchCallback nor a SynchCallback receives nothing.
        if(callback instanceof AsynchCallback)
            ((AsynchCallback)callback).enQueue(message);
        else if(callback instanceof SynchCallback)
            ((SynchCallback)callback).dealItem(message);
    }
    
    public final void addCallback(IMessageCallback message) {
        callback = message;
    }
    
    /** close:(关闭接收器，并停止相应的回调). <br/>
     */
    public void close (){
        // Stops only the callback; with none set, close does nothing.
        if(callback != null)
            callback.stop();
    }
}
