/*
 * Receives messages from the JMS order queue and routes each one by its numeric type to the
 * callback set for that kind. Every incoming packet first cancels the task held by the heartbeat
 * checker and marks the shared message keeper as OK. Rate and trade messages are queued on
 * asynchronous callbacks, and each rate is also queued to an internal acknowledger that replies
 * with a PriceAck carrying the same price ID. The constructor reads the keeper and the heartbeat
 * task from the GSService singleton, and the callbacks should be set before startUp begins
 * delivery.
 */
package cn.mitavo.jhf.gws.gs;

import cn.mitavo.jhf.core.jms.SimpleCallback;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.callback.IMessageCallback;
import cn.mitavo.jhf.gws.common.exception.CPMessageException;
import cn.mitavo.jhf.gws.gs.common.GSMessageKeeper;
import cn.mitavo.jhf.gws.gs.common.GSProperty;
import cn.mitavo.jhf.gws.gs.cptrans.CPMsgSender;
import cn.mitavo.jhf.gws.gs.task.HeartBeatCheckTask;
import cn.mitavo.jhf.gws.swiftmq.JmsReceiver;

import com.gs.ficc.ete.exchange.generic.datatypes.MessageBase;
import com.gs.ficc.ete.exchange.generic.datatypes.PriceAck;
import com.gs.ficc.ete.exchange.generic.datatypes.SpotPriceUpdate;

import java.io.Serializable;

import org.apache.commons.logging.Log;

public class GSMQListener implements SimpleCallback{
	private IMessageCallback rateCallback = null;
	private IMessageCallback tradeCallback = null;
	private IMessageCallback subscribeCallback = null;
	private IMessageCallback heartBeatCallback = null;
	private IMessageCallback resetCallback = null;
	private GSMessageKeeper cache = null;
	private HeartBeatCheckTask checkTask = null;
	private AckOperate ackOperate;
	private JmsReceiver receiver = null;

	private static Log log = LogUtil.getLog(GSMQListener.class);

	/**
	 * getHeartbeatListener must already be non-null here, or construction throws
	 * NullPointerException; both references are read once and kept.
	 */
	public GSMQListener() {
		cache = GSService.getInstance().getGSControl();
		checkTask = GSService.getInstance().getHeartbeatListener().getTask();
		this.ackOperate = new AckOperate();
	}
	
	/**
	 * Registering this object on the receiver is what starts calls to onMessage. A JMSException
	 * and any other exception are both rethrown as CPMessageException with different messages.
	 */
	public void startUp() throws CPMessageException {
		try {
			receiver = new JmsReceiver(GSProperty.SwiftMq_OrderQueueName);
			receiver.addCallback(this);
		} catch (JMSException e) {
			log.error("Destination cannot be found, Please chech SwiftMq config", e);
			throw new CPMessageException("SwiftMq Server config Error", e);
		} catch (Exception e) {
			log.error("Unknown Exception While Creat JMS Object", e);
			throw new CPMessageException("Unknown Excepion", e);
		}
		 log.info("Init GoldmanSachs MQ listener");
	}


	public void setRateCallback(IMessageCallback rateCallback) {
		this.rateCallback = rateCallback;
	}


	public void setTradeCallback(IMessageCallback tradeCallback) {
		this.tradeCallback = tradeCallback;
	}


	public void setSubscribeCallback(
			IMessageCallback subscribeCallback) {
		this.subscribeCallback = subscribeCallback;
	}


	public void setHeartBeatCallback(IMessageCallback heartBeatCallback) {
		this.heartBeatCallback = heartBeatCallback;
	}


	public void setResetCallback(IMessageCallback resetCallback) {
		this.resetCallback = resetCallback;
	}


	/**
	 * Each handler catches every exception and only logs it, so a bad message or an unset callback
	 * (NullPointerException) drops that one message without stopping the receiver.
	 */
	public void onReset(MessageBase msg) {
		try {
			log.info("Process Reset");
			resetCallback.dealItem(msg);
		} catch (Exception e) {
			log.error("Message from CP error", e);
		}

	}

	public void onHeartBeat(MessageBase msg) {
		try {
			log.info("Process HeartBeat");
			heartBeatCallback.dealItem(msg);
		} catch (Exception e) {
			log.error("Message from CP error", e);
		}

	}

	/**
	 * The cast requires the trade callback to be an AsynchCallback; otherwise the
	 * ClassCastException is caught and logged, and the message is dropped.
	 */
	public void onTrade(MessageBase msg) {
		try {
			log.info("Process Trade");
		   ((AsynchCallback)tradeCallback).enQueue(msg);
		} catch (Exception e) {
			log.error("Message from CP error", e);
		}

	}

	public void onRate(MessageBase msg) {
		try {
			log.info("Process Rate");
		   ((AsynchCallback)rateCallback).enQueue(msg);
		   // The ack is queued only after the rate enqueue succeeded, because a failure there
		   // skips this line.
		   ackOperate.enQueue(msg);
		} catch (Exception e) {
			log.error("Message from CP error", e);
		}
	}


	public void onSubscription(MessageBase msg) {
		try {
			log.info("Process Subscription ");
			subscribeCallback.dealItem(msg);
		} catch (Exception e) {
			log.error("Message from CP error", e);
		}
	}

	public void onMessage(Serializable message) {
		// I got a packet
		if(checkTask.getTask()!=null){
			checkTask.getTask().cancel();
		}
		
		cache.setOkFlag(true);
		
		MessageBase msg = null;
		// Payloads that are not MessageBase are ignored after the heartbeat and flag step.
		if(message instanceof MessageBase){
			msg = (MessageBase) message;
			int msgType = msg.getMtype();

			// Pairs of codes share a handler: 200 and 201 go to heartbeat, 207 and 209 to trade,
			// 205 and 210 to subscription. For example, type 209 is queued to the trade callback.
			switch (msgType) {
			case 200:
				this.onHeartBeat(msg);
				break;
			case 201:
				this.onHeartBeat(msg);
				break;
			case 203:
				this.onRate(msg);
				break;
			case 205:
				this.onSubscription(msg);
				break;
			case 206:
				this.onReset(msg);
				break;
			case 207:
				this.onTrade(msg);
				break;
			case 209:
				this.onTrade(msg);
				break;
			case 210:
				this.onSubscription(msg);
				break;
			default:
				log.warn("Unknown message type");
				break;
			}
		}
	}

	/**
	 * Stops receiving from GS, then stops the callbacks that were set and clears the cache
	 * reference.
	 */
	public void colse(){
		// The receiver is closed first so delivery ends before the callbacks are stopped; the ack
		// worker stops last.
		if(null != receiver){
			receiver.close();
		}
		cache =null;
		if(null != rateCallback){
			rateCallback.stop();
		}
		if(null != tradeCallback){
		  tradeCallback.stop();
		}
		if(null != subscribeCallback){
		  subscribeCallback.stop();
		}
		if(null != resetCallback){
		  resetCallback.stop();
		}
		if(null != heartBeatCallback){
		  heartBeatCallback.stop();
		}
		ackOperate.stop();
	}
	
	/**
	 * Asynchronous worker sized by GSProperty.TRADE_COUNT that turns each queued SpotPriceUpdate
	 * into a PriceAck and sends it through the GSService message sender.
	 */
	private static class AckOperate extends AsynchCallback{

		private CPMsgSender cpSender = null;
		public AckOperate(){
    	  super(GSProperty.TRADE_COUNT);
    	  // The sender is captured once at construction, so GSService must have created msgSender
    	  // before the listener is built.
    	  cpSender = GSService.getInstance().getMsgSender();
		}
		
		public void dealItem(Object msg) {
			// A null item is ignored; an item of another type fails the cast, and the exception is
			// logged and the item skipped.
			if(msg!=null){
				try{
		    	 SpotPriceUpdate rate = (SpotPriceUpdate)msg;
		    	 PriceAck ack = new PriceAck();
		    	 ack.setPriceID(rate.getPriceID());
		    	 log.info("Price Ackonwledge:"+ack.toString());
		    	 cpSender.sendOtherMessage(ack);
				}catch(Exception e){
					log.error("JMS Message send Exception",e);
				}
			}
		}
	}
}
