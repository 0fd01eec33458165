/*
 * Handles heartbeat traffic with the price provider. An incoming heartbeat is answered at once
 * with a reply echoing its id and timestamp. A reply is matched against the last heartbeat id
 * stored in the shared GSMessageKeeper; a match cancels the pending check task and advances the
 * expected id by one. The keeper and check task are captured in the constructor, so GSService and
 * its heartbeat listener must be set up before this callback is created.
 */
package cn.mitavo.jhf.gws.gs.callback;

import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.SynchCallback;
import cn.mitavo.jhf.gws.common.exception.CPMessageException;
import cn.mitavo.jhf.gws.gs.GSService;
import cn.mitavo.jhf.gws.gs.common.GSMessageKeeper;
import cn.mitavo.jhf.gws.gs.task.HeartBeatCheckTask;

import com.gs.ficc.ete.exchange.generic.datatypes.Heartbeat;
import com.gs.ficc.ete.exchange.generic.datatypes.HeartbeatReply;
import com.gs.ficc.ete.exchange.generic.datatypes.MessageBase;

import org.apache.commons.logging.Log;

public class GSHeartbeatCallback extends SynchCallback {
	private GSMessageKeeper messageKeeper = null;
	/**
	 * Its getTask() may return null when no check is scheduled, which the reply handler tests for.
	 */
	private HeartBeatCheckTask checkTask = null;
	private static Log log = LogUtil.getLog(GSHeartbeatCallback.class);
	
	public GSHeartbeatCallback() throws JMSException{
		log.info("create GSStatusCallback.");
		messageKeeper = GSService.getInstance().getGSControl();
		checkTask = GSService.getInstance().getHeartbeatListener().getTask();
	}
	/**
	 * Items that are not a MessageBase, and unknown message types, are dropped silently. Every
	 * exception is logged and swallowed, including a ClassCastException if a type 200 or 201
	 * message is not the matching class.
	 */
	@Override
	public void dealItem(Object workItem) {
		log.debug("==GSHeartbeatCallback#dealItem Begin...==");
		MessageBase msg = null;
		try{
			if (!(workItem instanceof MessageBase)) {
				return;
			}
			msg = (MessageBase) workItem;
			int msgType = msg.getMtype();
			// 200: heartbeat, 201: heartbeat reply
			switch (msgType) {
			case 200:
				handleHeartBeat((Heartbeat)msg);
				break;
			case 201:
				handleHeartbeatReply((HeartbeatReply)msg);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			log.error("Heartbeat error",e);
		}
		log.debug("==GSHeartbeatCallback#dealItem End==");
	}

	private void handleHeartbeatReply(HeartbeatReply msg) {
		log.info("Received HeartbeatReply: "+msg.toString());
		// Only a reply to the most recent heartbeat counts. For example, with last id 7, reply 7
		// cancels the check and sets the expected id to 8, while a late reply 6 is ignored.
		if(msg.getHeartbeatID() == messageKeeper.getLastHeartbeatID()){
			if(checkTask.getTask()!=null){
				checkTask.getTask().cancel();
			}
			messageKeeper.setLastHeartbeatID(msg.getHeartbeatID()+1L);
			messageKeeper.setLastHeartbeatReplied(true);
		}else{
			log.warn("Received Unrecognized HeartbeatReply, ignoring.");
		}
		
	}

	private void  handleHeartBeat(Heartbeat msg){
		log.info("Received Heartbeat: "+msg.toString());
		try {
			Heartbeat heartBeat = msg;
			HeartbeatReply reply = new HeartbeatReply();
			// The reply reuses the incoming id and original timestamp so the other side can match
			// it to its heartbeat.
			reply.setHeartbeatID(heartBeat.getHeartbeatID());
			reply.setHeartbeatTime(heartBeat.getTimestamp());
			GSService.getInstance().getMsgSender().sendOtherMessage(reply);
			log.info("HeartReply Send:"+reply.toString());
		} catch (CPMessageException e) {
			log.error("CP Message send Exception",e);
		} catch (JMSException e) {
			log.error("CP Message send Exception",e);
		}
	}
	
	/**
	 * After stop, heartbeats are still answered. A reply reaching handleHeartbeatReply throws on
	 * the null keeper, and dealItem's catch only logs it.
	 */
	public void stop(){
		messageKeeper=null;
	}
}
