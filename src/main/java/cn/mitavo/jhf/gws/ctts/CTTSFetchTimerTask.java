/*
 * Periodically asks the CTTS order session to resend messages from a stored sequence, and persists
 * that sequence. getInstance creates the singleton and schedules CTTSFetchChecker on a
 * java.util.Timer to run at once and then every FETCH_INTERVAL ms. Each run takes its start
 * sequence from the static ResendStartSeq, or else from the MAXID row of JhfCpAutobahnExecution,
 * and sends a FixUtil Resend. At most every five minutes, it also writes ResendStartSeq back to
 * that row. ResendStartSeq is also read and set by CTTSFectchManual, and close cancels the timer
 * and drops the singleton.
 */
package cn.mitavo.jhf.gws.ctts;

import cn.mitavo.jhf.core.bo.exceptions.DaoException;
import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.util.DataLogger;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.ctts.common.CTTSMessageKeeper;
import cn.mitavo.jhf.gws.ctts.common.CTTSProperty;
import cn.mitavo.jhf.gws.ctts.common.FixUtil;
import cn.mitavo.jhf.gws.ctts.message.Resend;

import java.sql.Timestamp;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

public class CTTSFetchTimerTask {

	private static final Log log = LogUtil.getLog(CTTSFetchTimerTask.class);
	
	private static CTTSFetchTimerTask m_fetchChecker = null;
	
	private Timer m_timer = new Timer();
	
	/**
	 * Null until a start sequence is known; once set, every run reuses it, and nothing here resets
	 * it to null.
	 */
	public static String ResendStartSeq = null;
	/**
	 * Zero means no update window has started, so the first Resend only records the time.
	 */
	public static long LastUpateMaxIDTime = 0L;
	/**
	 * 静态实例。
	 * 
	 * @return
	 * @throws Exception
	 */
	public static CTTSFetchTimerTask getInstance() throws Exception {
		try {
			// Every call, not just the first, goes on to initlize and so schedules another checker
			// on this instance's timer.
			if (m_fetchChecker == null) {
				m_fetchChecker = new CTTSFetchTimerTask();
			}

			// 初始化该实例
			m_fetchChecker.initlize();
			
		} catch (Exception e) {
			log.error("=== [CrossRateTimerTask] === Instance Errors ", e);
			throw e;
		}

		return m_fetchChecker;
	}	
	
	/**
	 * 初始化定时器及状态
	 * 
	 * @throws Exception
	 */
	private void initlize() throws Exception {
		try {
			DataLogger.getInstance("CTTSfetch"); // 初始化DataLogger

		    // The qualified inner-class creation needs m_fetchChecker, which getInstance assigns
		    // before calling initlize; delay 0 makes the first check run immediately.
		    m_timer.schedule(m_fetchChecker.new CTTSFetchChecker(), 0,
					CTTSProperty.FETCH_INTERVAL);
		    
		   log.info("CTTSFetchTimerTask FETCH_INTERVAL init:" + CTTSProperty.FETCH_INTERVAL);

		} catch (Exception e) {
			log.error("=== [CTTSFetchTimerTask] === initlize Errors ", e);
			throw e;
		}
	}

	/**
	 * 定时跑此任务
	 */
	class CTTSFetchChecker extends TimerTask {

		@Override
		public void run() {
			
			try {
				
				if(CTTSMessageKeeper.isConnectOn()){
					
					log.info("CTTSFetch TimerTask begin");
					String resendStartSeq = "";
					String resendEndSeq = "";					
					
					// Order of choice: cached ResendStartSeq, then the database unless
					// FETCH_RESEND_ALL is set. With the flag set and nothing cached, the flag is
					// cleared and this run sends nothing, because the check below needs a
					// non-empty ResendStartSeq; the next run queries the database.
					if(ResendStartSeq != null){
						resendStartSeq = ResendStartSeq;
					}else if(CTTSProperty.FETCH_RESEND_ALL == false){
						String maxMsgNum = queryMaxMsgNum();
						if(maxMsgNum != null && !"".equals(maxMsgNum.trim())){
							resendStartSeq = maxMsgNum.trim();
							
							ResendStartSeq = maxMsgNum.trim();
						}
					}else{
						log.info("need fetchresend all:" + CTTSProperty.FETCH_RESEND_ALL);
						CTTSProperty.FETCH_RESEND_ALL = false;
					}					
					
					// The static field is tested, not the local, so a blank MAXID value leaves it
					// null and no Resend is sent.
					if(ResendStartSeq != null && !"".equals(ResendStartSeq)){
						Resend resend = FixUtil.genFetchOrder(resendStartSeq, resendEndSeq);
						FixUtil.sendOrderMessage(resend);
						log.info("CTTSFetch sendOrderMessage:"
								+ "[startSeq=" + resendStartSeq);
						
						// Reached only after a Resend was sent.
						updateMaxAgwMsgCode();
					}
				}else{
					log.info("CTTSMessageKeeper not ConnectOn");
				}
					
			} catch (Exception e) {
				log.error("send Resend fail" + e);
			}
		}

	}
	
	/**
	 * 更新最大的aWGMsgCode
	 */
	private void updateMaxAgwMsgCode(){
		// Worked example: the first call at t=0 stores t; a call at t=3 min only logs 180000; a
		// call at t=6 min writes ResendStartSeq to the MAXID row and restarts the window.
		if(LastUpateMaxIDTime == 0L){
			LastUpateMaxIDTime = System.currentTimeMillis();
		}else{
			long updateTime = System.currentTimeMillis() - LastUpateMaxIDTime;
			if(updateTime > 5 * 60 * 1000){					
				if(ResendStartSeq != null && !"".equals(ResendStartSeq)){
					updateForMaxID(ResendStartSeq);
				}
				// The window restarts even when updateForMaxID fails, since that method swallows
				// its exceptions.
				LastUpateMaxIDTime = System.currentTimeMillis();
			}else{
				log.info("Fetch TimerTask check updtetime=" + updateTime);
			}			
		}
	}

	/**
	 * Returns the clientReference of the CTTS/MAXID row, or null when there is no row or its value
	 * is null.
	 */
	public String queryMaxMsgNum() throws Exception {
		log.info("query MaxMsgNum from JhfCpAutobahnExecution where counterpartyId=CTTS");
		String maxMsgNum = null;
		try {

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
	
	/**
	 * 更新MaxID
	 * 
	 */
	public void updateForMaxID(String maxAGWMsgCode) {
		// Wraps the update in transaction 100; failures are rolled back and logged, never thrown.
		try {			
			DbSessionFactory.beginTransaction(100);
			updateAUTOBAHNByMaxID(maxAGWMsgCode);
			DbSessionFactory.commitTransaction(100);
		} catch (Exception e) {
			DbSessionFactory.rollbackTransaction(100);
			log.error("updateForMaxID failed:", e);
		}

	}
	
	/**
	 * 根据maxAGWMsgCode,更新Autobahn表
	 * 
	 */
	public void updateAUTOBAHNByMaxID(String maxAGWMsgCode)
			throws Exception {

		// Positional parameters: 0 is the new clientReference, 1 the current timestamp, 2 the
		// counterparty CTTS, 3 the confirm ID MAXID.
		StringBuffer HQL = new StringBuffer(200);
		HQL.append(" UPDATE JhfCpAutobahnExecution SET  ");
		HQL.append(" clientReference=? ");
		HQL.append(" ,updateDate=? ");
		HQL.append(" WHERE ");
		HQL.append(" id.counterpartyId=? ");
		HQL.append(" and id.cpConfirmId=? ");

		try {
			Session session = DbSessionFactory.mainSession();
			Query query = session.createQuery(HQL.toString());

			query.setString(0, maxAGWMsgCode);

			Timestamp currentTime = DateHelper.getSystemTimestamp();

			query.setTimestamp(1, currentTime);
			query.setString(2, "CTTS");
			query.setString(3, "MAXID");
			int returnFlg = query.executeUpdate();

			// A count of zero means no CTTS/MAXID row matched; the update inserts nothing and only
			// logs.
			if (returnFlg < 1) {

				log.info("update MaxID fail ,maxAGWMsgCode:" + maxAGWMsgCode);
			} else {
				log.info("update MaxID sucess ,maxAGWMsgCode:"
						+ maxAGWMsgCode);
			}

		} catch (HibernateException he) {
			log.error("[updateAUTOBAHNByMaxID()] error!", he);
			throw new DaoException(he);
		} catch (Exception we) {
			log.error("[updateAUTOBAHNByMaxID()] error!", we);
			throw new DaoException(we);
		}
	}
	
	/**
	 * After close, m_fetchChecker is null, so a later getInstance builds a new instance with its
	 * own fresh Timer.
	 */
	public void close(){
		// 结束定时器
		if (m_timer != null) {
			m_timer.cancel();
			m_timer = null;
		}
		
		if(m_fetchChecker != null){
			m_fetchChecker = null;
		}
	}
}
