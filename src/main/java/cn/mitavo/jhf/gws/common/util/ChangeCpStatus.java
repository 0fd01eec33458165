/*
 * Switches a counterparty's running status in three steps. It publishes a status message on the
 * caller's sender, updates the JHF_COUNTERPARTY row inside a transaction, then broadcasts a
 * cache-clear message for JhfCounterparty on a topic. Every failure is logged and rethrown as
 * GWException, so a failure at one step stops the steps after it.
 */
package cn.mitavo.jhf.gws.common.util;

import cn.mitavo.jhf.core.bo.enums.BoolEnum;
import cn.mitavo.jhf.core.dao.bean.main.JhfCounterparty;
import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.core.jms.admin.bean.ClearDaoCacheMessage;
import cn.mitavo.jhf.core.jms.bean.CPStatusMessage;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.exception.GWException;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.hibernate.Session;

public class ChangeCpStatus {

	private static Log m_log = LogUtil.getLog(ChangeCpStatus.class);

	private ChangeCpStatus() {
	}

	/**
	 * Order matters: if the status message cannot be sent, the database is left unchanged and no
	 * cache clear is sent; if the update fails, the status message has already gone out.
	 */
	public static void changeStatus(String CPID, boolean status, String reason, SimpleSender sender) throws GWException {

		sendStatusMsg(CPID, status, reason, sender);

		changeDB(CPID, status);

		clearDaoCache();
	}

	/**
	 * The message names only the JhfCounterparty class, so that is the only cache region it asks
	 * receivers to clear.
	 */
	public static void clearDaoCache() throws GWException {
		try {
			SimpleSender sender = SimpleSender.getInstance("topic/ClearDaoCacheTopic");
			List<Class> persistClassList = new ArrayList<Class>(1);
			persistClassList.add(JhfCounterparty.class);
			ClearDaoCacheMessage msg = new ClearDaoCacheMessage();
			msg.putRegionClass(persistClassList);
			sender.sendMessage(msg);
		} catch (JMSException e) {
			m_log.error("JMS Message send Exception", e);
			throw new GWException("JMS Message send Exception", e);
		} catch (Exception e) {
			m_log.error("Unknown Exception", e);
			throw new GWException("Unknown Exception", e);
		}
	}

	private static void sendStatusMsg(String CPID, boolean status, String reason, SimpleSender sender)
			throws GWException {
		try {

			CPStatusMessage msg = new CPStatusMessage();
			msg.setCouterPartyID(CPID);
			msg.setStatus(status);
			msg.setReason(reason);
			sender.sendMessage(msg);
		} catch (JMSException e) {
			m_log.error("JMS Message send Exception", e);
			throw new GWException("JMS Message send Exception", e);
		} catch (Exception e) {
			m_log.error("Unknown Exception", e);
			throw new GWException("Unknown Exception", e);
		}
	}

	/**
	 * The update only matches an active row whose current status is the opposite of the target.
	 * For status true it sets YES and requires NO; for false it sets NO and requires YES. A row
	 * already in the target state, or an inactive row, is left alone without error.
	 */
	private static void changeDB(String CPID, boolean status) throws GWException {
		Connection conn = null;
		PreparedStatement stat = null;
		try {
			DbSessionFactory.beginTransaction(100);
			Session session = DbSessionFactory.mainSession();
			conn = session.connection();
			StringBuffer sb = new StringBuffer();
			sb.append("UPDATE JHF_COUNTERPARTY ").append("SET RUNING_STATUS = ? ,").append("UPDATE_DATE = ? ")
					.append("WHERE COUNTERPARTY_ID = ?").append("AND RUNING_STATUS = ? ").append("AND ACTIVE_FLAG = ?");
			stat = conn.prepareStatement(sb.toString());
			int i = 0;
			// Parameters are bound in placeholder order by pre-incrementing i, so the first
			// placeholder gets index 1.
			stat.setBigDecimal(++i, status ? BigDecimal.valueOf(BoolEnum.BOOL_YES_ENUM.getValue()) : BigDecimal
					.valueOf(BoolEnum.BOOL_NO_ENUM.getValue()));
			stat.setTimestamp(++i, DateHelper.getSystemTimestamp());
			stat.setString(++i, CPID);
			stat.setBigDecimal(++i, status ? BigDecimal.valueOf(BoolEnum.BOOL_NO_ENUM.getValue()) : BigDecimal
					.valueOf(BoolEnum.BOOL_YES_ENUM.getValue()));
			stat.setBigDecimal(++i, BigDecimal.valueOf(BoolEnum.BOOL_YES_ENUM.getValue()));
			stat.execute();
			DbSessionFactory.commitTransaction(100);
		} catch (Exception e) {
			// The rollback runs before the exception is wrapped, so the transaction is not left
			// open.
			DbSessionFactory.rollbackTransaction(100);
			m_log.error("DataBase Process Error", e);
			throw new GWException(e.getMessage(), e);
		} finally {
			try {
				if (stat != null) {
					stat.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {

			}
		}
	}
}
