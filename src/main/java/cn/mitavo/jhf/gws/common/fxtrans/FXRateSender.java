/*
 * Asynchronous publisher of spot rates to a JMS destination named by the caller. sendRate only
 * calls the inherited enQueue and returns; the overridden dealItem checks each item, sends it with
 * sendMessageWithAliveTime and writes it to the FxRate data log. Two item forms are accepted, a
 * CpSpotRateInfo object and a pipe-separated string, and both face the same price check. Invalid
 * or unsendable items are logged and dropped, never thrown back to the caller.
 */
package cn.mitavo.jhf.gws.common.fxtrans;

import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;

import java.math.BigDecimal;

import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.logging.Log;

/**
 * ClassName: FXRateSender     <br/>
 * Function: gateway服务，与FX通信的汇率发送者，异步发送                    <br/>
 *
 */
public class FXRateSender extends AsynchCallback{
    private static Log log = LogUtil.getLog(FXRateSender.class);
    
    /**
     * Stays null if the lookup fails; the send in dealItem then fails inside its catch-all, and
     * close skips both closing and stopping.
     */
    private SimpleSender sender = null;
    
    private GWDataLogger logger = GWDataLogger.getInstance("FxRate");
    
    
    public FXRateSender(Object name)  {
        // The constructor reports lookup failures only to the log, so construction goes on without
        // a sender.
        super(10);
        try {
        	sender = SimpleSender.getInstance((String)name);
        }catch (JMSException e){
            log.error("Destination cannot be found, Please chech Jboss config",e);
        }catch (Exception e){
            log.error("Unknown Exception While Creat JMS Object",e);
        }
    }
    
    public void sendRate(CpSpotRateInfo rate) throws FXMessageException, JMSException  {
        this.enQueue(rate);
    }
    
	public void sendRate(String rate) throws FXMessageException, JMSException{
		this.enQueue(rate);
	}
 
    @Override
    public void dealItem(Object workItem) {
    	try {
        	String logMsg = "";
        	if(workItem instanceof CpSpotRateInfo){
        		//1 检查当前汇率的有效性  若 rate <= 0 或卖价低于买价则不发送
        		CpSpotRateInfo rate = (CpSpotRateInfo)workItem;
        		
        		// Only indices present in both band lists are checked; if either list is empty the
        		// loop does not run and the rate is sent unchecked.
        		int size = Math.min(rate.getAskBandInfoList().size(), rate.getBidBandInfoList().size());
        		for (int i = 0; i < size; i++){
    				// compareTo(0) != 1 means a price is zero or below, and ask compared to bid ==
    				// -1 means ask is below bid; e.g. ask 1.10 with bid 1.12 rejects the whole
    				// rate, while ask equal to bid passes.
    				if(rate.getAskBandInfo(i).getRate().compareTo(new BigDecimal(0)) != 1 
    						|| rate.getBidBandInfo(i).getRate().compareTo(new BigDecimal(0)) != 1 
    						|| rate.getAskBandInfo(i).getRate().compareTo(rate.getBidBandInfo(i).getRate()) == -1){
    					log.warn("Invalid Rate Price Value( " + rate.toGrossString() + " )");
    					return;
    				}
    			}
        		
        		StopWatch watch = new StopWatch();
        		watch.start();
        		//2 通过消息队列发出去
                sender.sendMessageWithAliveTime(rate);
                watch.stop();
                // Sends taking over 500 ms are logged at info level together with the rate.
                if (watch.getTime() > 500 ){
                	log.info("Time:" + watch.getTime() +"-----" +"toFXRate:"+ rate.toGrossString());
                }
                
                //记录汇率流水数据
                logMsg = rate.toGrossString();
                // The data log is written only after a send that did not throw.
                logger.write(logMsg);
        	}else if(workItem instanceof String){
        		//格式：Symbol|AskPrice=卖出汇率|BidPrice=买入汇率|...

        		//1 检查当前汇率的有效性  若 rate <= 0 或卖价低于买价则不发送
        		String rate = (String)workItem;
        		
        		// Expected form is Symbol|AskPrice=x|BidPrice=y|... with at least four fields;
        		// e.g. "EURUSD|AskPrice=1.1012|BidPrice=1.1010|T" yields ask 1.1012 and bid 1.1010
        		// from the text after the last '=' of fields 1 and 2.
        		String[] rateInfo = rate.split("\\|");
    			if(null==rateInfo ||rateInfo.length<4){
    				log.warn("rate is null or length is wrong( " + rate.toString() + " )");
    				return;
    			}
    			
    			// Text that is not a number throws NumberFormatException, which the outer catch
    			// logs, dropping the item.
    			BigDecimal askRate = new BigDecimal(rateInfo[1].substring(rateInfo[1].lastIndexOf('=') + 1));
				BigDecimal bidRate = new BigDecimal(rateInfo[2].substring(rateInfo[2].lastIndexOf('=') + 1));
				
    			if(askRate.compareTo(new BigDecimal(0)) != 1 || bidRate.compareTo(new BigDecimal(0)) != 1 || askRate.compareTo(bidRate) == -1){
    				log.warn("Invalid Rate Price Value( " + rate.toString() + " )");
    				return;
    			}
    			
    			StopWatch watch = new StopWatch();
        		watch.start();
        		
        		//2 通过消息队列发出去
        		sender.sendMessageWithAliveTime(rate);
        		// Unlike the object path, every successful string send is logged at info level as
        		// well as timed.
        		log.info("sender cfd rate sucess:" + rate);
                watch.stop();
                if (watch.getTime() > 500 ){
                	log.info("Time:" + watch.getTime() +"-----" +"toCFDRate:"+ rate.toString());
                }
                logger.write(rate.toString());
        	}else{
        		log.warn("workItem instanceof is wrong" );
        	}
        } catch (Exception e) {
            // Every validation or send failure ends here, so no exception leaves dealItem for a
            // bad item.
            log.error("JMS Message send Exception",e);
        }  
    }
    
    public void close() {
        // stop() is inherited from AsynchCallback and, like close, runs only when a sender exists.
        if(sender != null) {
            sender.close();
            stop();
        }
    }

}
