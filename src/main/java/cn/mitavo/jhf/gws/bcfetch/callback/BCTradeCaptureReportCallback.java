/*
 * Turns trade capture reports into execution rows in the database. dealItem keeps a report only if
 * its trade request ID is in the cache's subscription table and it has no ClOrdID. It then logs
 * the raw report, checks by exec ID that no row exists, and builds and saves a
 * JhfCpAutobahnExecution. Spot, outright and swap deals get booking types 1, 5 and 2. Sides and
 * amounts flip when the dealt currency is the terms currency, and the transaction time moves nine
 * hours forward.
 */
package cn.mitavo.jhf.gws.bcfetch.callback;

import cn.mitavo.jhf.core.dao.bean.main.JhfCpAutobahnExecution;
import cn.mitavo.jhf.core.dao.bean.main.JhfCpAutobahnExecutionId;
import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.service.ServiceFactory;
import cn.mitavo.jhf.core.service.exception.CoreException;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.bcfetch.common.BCFetchProperty;
import cn.mitavo.jhf.gws.bcfetch.common.CacheContainer;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;

import com.melnebex.fix.exception.MessageException;
import com.melnebex.fix.message.Message;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.commons.logging.Log;
import org.hibernate.Session;

public class BCTradeCaptureReportCallback extends AsynchCallback {

	private static Log log = LogUtil.getLog(BCTradeCaptureReportCallback.class);

	private static final BigDecimal Zero = new BigDecimal(0);
	private static final BigDecimal One = new BigDecimal(1);
	private static final BigDecimal Two = new BigDecimal(2);

	private static final BigDecimal Minus_One = new BigDecimal(-1);

	/**
	 * One calendar, reused by convertToCpAutobahnInfo to shift each transact time.
	 */
	private GregorianCalendar gc = new GregorianCalendar();
	private GWDataLogger logger;

	private CacheContainer cache = CacheContainer.getInstance();

	public BCTradeCaptureReportCallback() {
		super(BCFetchProperty.TRADE_COUNT);
		logger = GWDataLogger.getInstance("CpReportResponse");

	}

	@Override
	public void dealItem(Object workItem) {
		Message mess = (Message) workItem;
		try {
			String tradeRequestID = mess.getStringFieldValue("568");
			// Reports whose request ID is not in the subscription table, or that carry a ClOrdID,
			// are dropped without logging.
			if (cache.getSubcribeTable().containsKey(tradeRequestID)) {
				String ClOrdID = mess.getStringFieldValue("11");
				if (ClOrdID == null) {
					logger.write(mess.toString(1));
					String execID = mess.getStringFieldValue("17");
					// checkRecordLiving is true only when no row with this exec ID exists; a
					// failed lookup also gives false and skips the save.
					if (checkRecordLiving(execID)) {
						saveCpAutobahnTrade(mess);
					} else {
						log.info(new StringBuilder("The same recorde living. ID=").append(execID).toString());
					}
				}
			}
		} catch (MessageException e) {
			// A field read error is logged with its stack trace and the report is dropped.
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			log.error(sw.toString());
		}
	}

	private void saveCpAutobahnTrade(Message mess) {
		try {
			// Each save runs in its own transaction on key 100; any failure in building or saving
			// rolls back and is only logged.
			DbSessionFactory.beginTransaction(100);
			Session session = DbSessionFactory.mainSession();
			session.save(convertToCpAutobahnInfo(mess));
			DbSessionFactory.commitTransaction(100);
		} catch (Exception e) {
			DbSessionFactory.rollbackTransaction(100);
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			log.error(sw.toString());
		}
	}

	private static String getTermsCcy(String ccyPair) {
		// For a seven-character pair such as EUR/USD, substring(4, 7) yields USD; a shorter string
		// throws.
		return ccyPair.substring(4, 7);
	}

	/**
	 * True when ccy equals the pair's terms currency, ignoring case; EUR/USD with ccy usd gives
	 * true.
	 */
	private boolean isSecondCCY(String Currency, String ccy) {

		String termsCcy = getTermsCcy(Currency);
		if (termsCcy.equalsIgnoreCase(ccy)) {
			return true;
		}
		return false;
	}

	private JhfCpAutobahnExecution convertToCpAutobahnInfo(Message mess) throws MessageException, ParseException,
			CoreException {
		JhfCpAutobahnExecution result = new JhfCpAutobahnExecution();

		DateFormat format = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");

		Timestamp updateDate = DateHelper.getSystemTimestamp();
		String execID = mess.getStringFieldValue("17");// 交易ID
		String symbol = mess.getStringFieldValue("55");// 货币对
		String partyID = mess.getStringFieldValue("448");// 交易员
		String side = mess.getStringFieldValue("54");// 方向
		String orderQty = mess.getStringFieldValue("38");// qty
		String secondaryQty = mess.getStringFieldValue(6054);// 第二Qty
		String lastPx = mess.getStringFieldValue("31");// LastPx
		String SettlDate = mess.getStringFieldValue("64");// Settlement date
		String lastForwardPoints = mess.getStringFieldValue("195");
		String lastForwardPoints2 = mess.getStringFieldValue("641");
		String ccy = mess.getStringFieldValue("15");// 币种
		String messageType = mess.getStringFieldValue(6215);

		JhfCpAutobahnExecutionId autobahnId = new JhfCpAutobahnExecutionId();
		autobahnId.setCpConfirmId(execID);
		autobahnId.setCounterpartyId(BCFetchProperty.COUNTERPARTY_ID);

		result.setId(autobahnId);

		// Details

		result.setCurrencyPair(symbol);
		result.setDealerUserId(partyID);
		result.setNearRate(new BigDecimal(lastPx));
		result.setNearValueDate(SettlDate);
		result.setNearLeftAmount(new BigDecimal(orderQty));
		result.setNearRightAmount(new BigDecimal(secondaryQty));
		// Dealt in the terms currency, the amounts swap: EUR/USD dealt in USD with 38=1000 and
		// 6054=1100 stores left 1100 and right 1000.
		if (isSecondCCY(symbol, ccy)) {
			result.setNearLeftAmount(new BigDecimal(secondaryQty));
			result.setNearRightAmount(new BigDecimal(orderQty));
		}

		// Spot deal: zero forward points on tag 195, message type SP and no far leg, giving
		// booking type 1. A buy (side 1) is +1 and a sell is -1, both inverted when dealt in the
		// terms currency.
		if (new BigDecimal(lastForwardPoints).compareTo(Zero) == 0 && "SP".equals(messageType)
				&& lastForwardPoints2 == null) {

			if (side.equalsIgnoreCase("1")) {
				result.setNearSide(One);
				if (isSecondCCY(symbol, ccy)) {
					result.setNearSide(Minus_One);
				}
			} else {
				result.setNearSide(Minus_One);
				if (isSecondCCY(symbol, ccy)) {
					result.setNearSide(One);
				}
			}
			result.setBookingType(One);
		}

		// Outright deal: not SP and no far leg, giving booking type 5 with forward points from tag
		// 195. An SP report with nonzero points and no far leg matches neither branch and leaves
		// side and booking type unset.
		if (!"SP".equals(messageType) && lastForwardPoints2 == null) {

			if (side.equalsIgnoreCase("1")) {
				result.setNearSide(One);
				if (isSecondCCY(symbol, ccy)) {
					result.setNearSide(Minus_One);
				}
			} else {
				result.setNearSide(Minus_One);
				if (isSecondCCY(symbol, ccy)) {
					result.setNearSide(One);
				}
			}

			result.setBookingType(new BigDecimal("5"));
			result.setForwardPoints(new BigDecimal(lastForwardPoints));
		}

		// Swap deal: far points on tag 641 rule out both branches above, giving booking type 2.
		// The near side is opposite the buy/sell sign and the far side matches it; both are
		// inverted for terms-currency deals.
		if (lastForwardPoints2 != null) {

			if (side.equalsIgnoreCase("1")) {
				result.setNearSide(Minus_One);
				result.setFarSide(One);
				if (isSecondCCY(symbol, ccy)) {
					result.setNearSide(One);
					result.setFarSide(Minus_One);
				}
			} else {
				result.setNearSide(One);
				result.setFarSide(Minus_One);
				if (isSecondCCY(symbol, ccy)) {
					result.setNearSide(Minus_One);
					result.setFarSide(One);
				}
			}
			String orderQty2 = mess.getStringFieldValue("192");
			String secondaryQty2 = mess.getStringFieldValue(6055);
			// Far amounts swap the same way as near amounts for terms-currency deals.
			if (isSecondCCY(symbol, ccy)) {
				orderQty2 = mess.getStringFieldValue(6055);
				secondaryQty2 = mess.getStringFieldValue("192");
			}
			String lastPx2 = mess.getStringFieldValue(6059);
			String SettlDate2 = mess.getStringFieldValue("193");

			result.setBookingType(Two);
			result.setFarLeftAmount(new BigDecimal(orderQty2));
			result.setFarRightAmount(new BigDecimal(secondaryQty2));
			result.setFarRate(new BigDecimal(lastPx2));
			result.setFarValueDate(SettlDate2);

			// Swap points are far minus near points: 641=0.0150 with 195=0.0050 gives 0.0100.
			result.setSwapPoints(new BigDecimal(lastForwardPoints2).subtract(new BigDecimal(lastForwardPoints)));

		}

		/* transact time, shifted forward by 9 hours */

		String transactTime = mess.getStringFieldValue("60");
		// Tag 60 is parsed with the same pattern and moved nine hours forward, so 15:30:00 becomes
		// 00:30:00 on the next day.
		gc.setTime(format.parse(transactTime));
		gc.add(Calendar.HOUR, 9);
		result.setExecutionDatetime(gc.getTime());

		// The core service derives the execution date from the shifted datetime, so the shift must
		// come first.
		result.setExecutionDate(ServiceFactory.getCoreService().getFrontDateByExecutionDatatime(
				result.getExecutionDatetime()));

		// Input and update dates share one system timestamp, taken at the start of the conversion.
		result.setInputDate(updateDate);
		result.setUpdateDate(updateDate);
		result.setSuccessFlag(One);

		result.setActiveFlag(One);
		result.setWriteCpexecutionFlag(Zero);
		return result;
	}

	/**
	 * Opens its own transaction and queries by confirm ID alone, without the counterparty. True
	 * means no such row; false means a row exists or the query failed, for example when more than
	 * one row matches.
	 */
	private boolean checkRecordLiving(String execID) {
		boolean result = false;
		try {
			DbSessionFactory.beginTransaction(100);
			Session session = DbSessionFactory.mainSession();
			Object queryResult = session
					.createQuery("from JhfCpAutobahnExecution execution where execution.id.cpConfirmId=:id")
					.setString("id", execID).uniqueResult();
			DbSessionFactory.commitTransaction(100);
			if (queryResult == null) {
				result = true;
			}
		} catch (Exception e) {
			DbSessionFactory.rollbackTransaction(100);
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			log.error(sw.toString());
		}
		return result;

	}
}
