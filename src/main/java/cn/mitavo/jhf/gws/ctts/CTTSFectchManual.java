/*
 * Listens on the JMS queue queue/gwAutoBahnRequestQueue and, for each message, sends a FIX Resend
 * request through FixUtil when CTTSMessageKeeper reports the connection is on. The start sequence
 * comes from the static CTTSFetchTimerTask.ResendStartSeq, which is shared with the timer task. If
 * that field is unset, the value is read from the MAXID row of JhfCpAutobahnExecution and cached
 * back into it. The message body itself is only logged.
 */
package cn.mitavo.jhf.gws.ctts;

import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.jms.SimpleCallback;
import cn.mitavo.jhf.core.jms.SimpleReceiver;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.ctts.common.CTTSMessageKeeper;
import cn.mitavo.jhf.gws.ctts.common.FixUtil;
import cn.mitavo.jhf.gws.ctts.message.Resend;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.logging.Log;
import org.hibernate.Query;
import org.hibernate.Session;

public class CTTSFectchManual {
	private static Log log = LogUtil.getLog(CTTSFectchManual.class);
	
	/**
	 * Registers the callback once per call; a failure while creating the receiver is rethrown as a
	 * RuntimeException.
	 */
	public void startUp() {
		try {
			SimpleReceiver receiver = new SimpleReceiver(
					"queue/gwAutoBahnRequestQueue");
			receiver.addCallback(new SimpleCallback() {
				@Override
				public void onMessage(Serializable message) {
					log.info("CTTSFectchManual msg:" + message);
					try {
						if(CTTSMessageKeeper.isConnectOn()){
							log.info("CTTSFectchManual begin");
							// Unlike the timer task, this path sends the Resend even when
							// resendStartSeq is still empty, for example when the MAXID row is
							// missing or blank.
							String resendStartSeq = "";
							String resendEndSeq = "";			
							
							if(CTTSFetchTimerTask.ResendStartSeq != null){
								resendStartSeq = CTTSFetchTimerTask.ResendStartSeq;
							}else{
								String maxMsgNum = queryMaxMsgNum();
								if(maxMsgNum != null && maxMsgNum.trim().length() > 0){
									resendStartSeq = maxMsgNum.trim();
									
									// Caching the trimmed value lets later manual and timer runs
									// skip the database query.
									CTTSFetchTimerTask.ResendStartSeq = maxMsgNum.trim();
								}
							}
							
							Resend resend = FixUtil.genFetchOrder(resendStartSeq, resendEndSeq);
							FixUtil.sendOrderMessage(resend);
							log.info("CTTSFectch sendOrderMessage:"
									+ "startSeq=" + resendStartSeq);
							log.info("CTTSFectch Manual end:"
									+ "startSeq=" + resendStartSeq);
						}else{
							log.info("CTTSMessageKeeper not ConnectOn");
						}
							
					} catch (Exception e) {
						// Errors are only logged, so the listener stays registered for later
						// messages.
						log.error("send Resend fail" + e);
					}
				}
			});
			
		} catch (Exception e) {
			log.error("Fetch fail" + e);
			throw new RuntimeException("Fetch fail", e);
		}
	}
	
	public String queryMaxMsgNum() throws Exception {
		log.info("query MaxMsgNum from JhfCpAutobahnExecution where counterpartyId=CTTS");
		String maxMsgNum = null;
		try {

			// Transaction 100 is committed before the list is read; any failure rolls it back and
			// is rethrown wrapped.
			DbSessionFactory.beginTransaction(100);
			Session session = DbSessionFactory.mainSession();
			// 生成HQL查询语句
			Query query = session
					.createQuery("select clientReference from JhfCpAutobahnExecution where id.counterpartyId=:id and id.cpConfirmId=:cpConfirmId");
			query.setString("id", "CTTS");
			query.setString("cpConfirmId", "MAXID");

			List list = query.list();

			DbSessionFactory
					.commitTransaction(100);

			// An empty result or a null clientReference yields null, which callers treat as no
			// start sequence.
			if (list != null && list.size() > 0) {
				if(list.get(0)!=null){
					maxMsgNum = list.get(0).toString();
				}
			}
			log.info("queryMaxMsgNum maxMsgNum:" + maxMsgNum);
			return maxMsgNum;
		} catch (Exception e) {
			DbSessionFactory
					.rollbackTransaction(100);
			log.error("queryCpTrade failed", e);
			throw new Exception("queryCpTrade failed", e);
		}
	}
	
}
