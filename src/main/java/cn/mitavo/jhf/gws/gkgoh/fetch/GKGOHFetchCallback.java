/*
 * Processes queued FIX 4.4 TradeCaptureReports. Reports flagged by isApiTrade are only
 * acknowledged. Every other report is looked up in the database by TradeReportID and counterparty,
 * stored as a JhfCpAutobahnExecution if new, and then acknowledged. Conversion fills common fields
 * for every report and adds spot, swap or forward fields according to a trade type parsed from
 * SymbolSfx. The lookup and the insert run in separate DbSessionFactory transactions, both opened
 * with the argument 100.
 */
package cn.mitavo.jhf.gws.gkgoh.fetch;

import cn.mitavo.jhf.core.bo.enums.SideEnum;
import cn.mitavo.jhf.core.dao.bean.main.JhfCpAutobahnExecution;
import cn.mitavo.jhf.core.dao.bean.main.JhfCpAutobahnExecutionId;
import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.CharUtils;
import org.apache.commons.logging.Log;
import org.hibernate.LockMode;
import org.hibernate.Session;

import quickfix.CharField;
import quickfix.FieldConvertError;
import quickfix.FieldNotFound;
import quickfix.Group;
import quickfix.StringField;
import quickfix.field.Symbol;
import quickfix.field.TradeRequestID;
import quickfix.field.converter.IntConverter;
import quickfix.fix44.TradeCaptureReport;
import quickfix.fix44.TradeCaptureReportAck;

public class GKGOHFetchCallback extends AsynchCallback {
	
	private static Log log = LogUtil.getLog(GKGOHFetchCallback.class);

	public GKGOHFetchCallback(int count) {
		super(count);
	}
	
	/**
	 * workItem must be a TradeCaptureReport; any other object fails the cast, is logged by the
	 * catch below, and gets no ack.
	 */
	public void dealItem(Object workItem) {
		log.info("===  GKGOH FETCH Callback#dealItem Begin...=============");
		try {
			TradeCaptureReport message = (TradeCaptureReport) workItem;
			log.info("recieve msg :" + message);
			// API trades are acknowledged but never stored. Other trades are acknowledged only
			// when handleNewRecord completes without an exception. An exception
			// before the ack means no ack is sent.
			if (isApiTrade(message)) {
				sendReportAck(message);
			} else {
				log.info("Process Gui Record:" + message);
				handleNewRecord(message);
				sendReportAck(message);
			}
		} catch (Exception e) {
			log.error("Message from CP error", e);
		}
		log.info("===  GKGOH FETCH Callback#dealItem  Over.=============");
	}

	// A trade is treated as an API trade when its first side group (552) carries tag 11
	private boolean isApiTrade(TradeCaptureReport message) {
		// If the report has no 552 group, get(0) throws IndexOutOfBoundsException; dealItem
		// catches it, so such a report gets no ack.
		List<Group> groupList = message.getGroups(552);
		Group g = groupList.get(0);
		if (g.isSetField(11)) {
			log.info("Ignore Api Record :" + message);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Echoes the report's TradeReportID with a fixed Symbol of "NA". A missing TradeReportID is
	 * logged here and no ack is sent; the exception does not propagate to dealItem.
	 */
	private void sendReportAck(TradeCaptureReport message) {
		TradeCaptureReportAck tcra = new TradeCaptureReportAck();
		try {
			tcra.set(message.getTradeReportID());
			tcra.set(new Symbol("NA"));
			log.info("sending back msg :" + tcra);
			GKGOHFetchUtil.sendCaptureReportAckMessage(tcra);
			log.info("sended  back msg :" + tcra);

		} catch (FieldNotFound e) {
			log.error("TradeCaptureReport msg :" + e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Wraps every exception in RuntimeException, so dealItem's catch skips sendReportAck. A
	 * duplicate ID only logs a warning and returns normally, so duplicates are still acknowledged.
	 */
	private void handleNewRecord(TradeCaptureReport message) {
		try {
			if (tradeReportIdNotExist(message)) {
				saveCpAutobahnTrade(message);
			} else {
				log.warn("TradeReportID :" + message.getTradeReportID() + " is Exist ! msg:" + message);
			}
		} catch (FieldNotFound e) {
			throw new RuntimeException(e);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
	}
	
	/**
	 * Looks up the row by the composite key of TradeReportID and COUNTERPARTY_ID with
	 * LockMode.UPGRADE. The transaction commits right after the get, so the row lock ends before
	 * saveCpAutobahnTrade opens its own transaction.
	 */
	private boolean tradeReportIdNotExist(TradeCaptureReport message) throws Exception {
		boolean isNotExisted = true;
		JhfCpAutobahnExecutionId id = new JhfCpAutobahnExecutionId();
		id.setCpConfirmId(message.getTradeReportID().getValue());
		id.setCounterpartyId(GKGOHFetchProperty.COUNTERPARTY_ID);
		try {
			DbSessionFactory.beginTransaction(100);
			Session session = DbSessionFactory.mainSession();
			JhfCpAutobahnExecution bahn = (JhfCpAutobahnExecution) session.get(JhfCpAutobahnExecution.class, id, LockMode.UPGRADE);
			DbSessionFactory.commitTransaction(100);
			if (bahn != null) {
				isNotExisted = false;
			}
		} catch (Exception e) {
			// On failure the transaction is rolled back and the exception is rethrown wrapped,
			// which stops both the save and the ack.
			DbSessionFactory.rollbackTransaction(100);
			log.error("query JhfCpAutobahnExecution failed", e);
			throw new Exception ("query JhfCpAutobahnExecution failed", e);
		}
		return isNotExisted;
	}
	
	/**
	 * Builds the record first, then inserts it in its own transaction; any failure is rolled back,
	 * logged and rethrown wrapped, so dealItem sends no ack.
	 */
	public void saveCpAutobahnTrade(TradeCaptureReport trade) throws Exception {
		try {
			JhfCpAutobahnExecution newRecord = convertToCpAutobahn(trade);
			log.info("Save JhfCpAutobahnExecution begin ."+trade.getTradeReportID().getValue());
			DbSessionFactory.beginTransaction(100);
			Session session = DbSessionFactory.mainSession();
			session.save(newRecord);
			DbSessionFactory.commitTransaction(100);
			log.info("Save JhfCpAutobahnExecution end   ."+trade.getTradeReportID().getValue());
		} catch (Exception e) {
			DbSessionFactory.rollbackTransaction(100);
			log.error("createCpTrade failed", e);
			throw new Exception("createCpTrade failed", e);
		}
	}
	
	private JhfCpAutobahnExecution convertToCpAutobahn(TradeCaptureReport trade) throws FieldNotFound, FieldConvertError {
		log.info("convertToCpAutobahn:" + trade);
		JhfCpAutobahnExecution newRecord = new JhfCpAutobahnExecution();
		// The SymbolSfx text is mapped through GKGOHFetchTradeTypeEnum.getEnum to an int, which is
		// stored as the booking type and drives the checks below. The three checks are independent
		// ifs, so a type for which more than one of isSp, isSw and isOr is true gets each matching
		// set of fields.
		int fetchTradeType = GKGOHFetchTradeTypeEnum.getEnum((String) trade.getSymbolSfx().getObject()).getValue();
		newRecord.setBookingType(new BigDecimal(fetchTradeType));
		
		//common
		CpAutobahnField4Common(trade, newRecord);

		//Spot
		if (GKGOHFetchTradeTypeEnum.isSp(fetchTradeType)) {
			CpAutobahnField4Spot(trade, newRecord);
		}
		
		//Swap
		if (GKGOHFetchTradeTypeEnum.isSw(fetchTradeType)) {
			CpAutobahnField4Swap(trade, newRecord);
		}
		
		//forward
		if (GKGOHFetchTradeTypeEnum.isOr(fetchTradeType)) {
			CpAutobahnField4Forward(trade, newRecord);
		}
		
		return newRecord;
	}
	
	/**
	 * The key is built the same way as in tradeReportIdNotExist, so a stored record is found by
	 * later duplicate checks. Input and update dates share one system timestamp; the success and
	 * active flags are 1 and the write flag is 0.
	 */
	public void CpAutobahnField4Common(TradeCaptureReport trade, JhfCpAutobahnExecution newRecord) throws FieldNotFound {
		JhfCpAutobahnExecutionId id = new JhfCpAutobahnExecutionId();
		// common value
		Timestamp updateDate = DateHelper.getSystemTimestamp();

		id.setCpConfirmId(trade.getTradeReportID().getValue());
		id.setCounterpartyId(GKGOHFetchProperty.COUNTERPARTY_ID);
		newRecord.setId(id);
		newRecord.setCurrencyPair((String) trade.getSymbol().getObject());
		newRecord.setNearRate(BigDecimal.valueOf(trade.getLastPx().getValue()));
		newRecord.setInputDate(updateDate);
		newRecord.setUpdateDate(updateDate);
		newRecord.setExecutionDate(trade.getTradeDate().getValue());
		newRecord.setExecutionDatetime((Date) trade.getTransactTime().getObject());
		newRecord.setSuccessFlag(BigDecimal.ONE);
		newRecord.setWriteCpexecutionFlag(BigDecimal.ZERO);
		newRecord.setActiveFlag(BigDecimal.ONE);
		// TradeRequestID must be present; otherwise FieldNotFound aborts the conversion and
		// nothing is saved.
		newRecord.setClientReference(trade.get(new TradeRequestID()).getValue());

		// dealer user id: tag 1121 of the first 1120 group inside the first 1116 group
		String userId = trade.getGroups(1116).get(0)
				.getGroups(1120).get(0)
				.getField(new StringField(1121)).getValue();
		newRecord.setDealerUserId(userId);
	}

	public void CpAutobahnField4Spot(TradeCaptureReport trade, JhfCpAutobahnExecution newRecord)
			throws FieldNotFound, FieldConvertError {
		List<Group> group = trade.getGroups(552);
		char v = group.get(0).getField(new CharField(54)).getValue();
		// The side char from tag 54 of the first 552 group is turned into its digit value, so '1'
		// gives 1, which matches IntConverter.convert("1") and sets buy, while '2' sets sell. Any
		// other digit leaves NearSide unset, and a non-digit char makes CharUtils.toIntValue
		// throw.
		int sd = CharUtils.toIntValue(v);
		if (sd == IntConverter.convert(String.valueOf('1'))) {
			newRecord.setNearSide(new BigDecimal(SideEnum.SIDE_BUY.getValue()));
		} else if (sd == IntConverter.convert(String.valueOf('2'))) {
			newRecord.setNearSide(new BigDecimal(SideEnum.SIDE_SELL.getValue()));
		}
		
		newRecord.setNearLeftAmount(BigDecimal.valueOf(trade.getLastQty().getValue()));
		// Tag 1056 is read from the report body; if it is absent, getDouble throws FieldNotFound
		// and aborts the save.
		newRecord.setNearRightAmount(BigDecimal.valueOf(trade.getDouble(1056)));
		newRecord.setNearValueDate(trade.getSettlDate().getValue());
	}
	
	public void CpAutobahnField4Swap(TradeCaptureReport trade, JhfCpAutobahnExecution newRecord)
			throws FieldNotFound, FieldConvertError {
		// The swap side is read from tag 54 on the report body, not from the side group. Side 1
		// maps to near sell and far buy, side 2 to near buy and far sell, and any other value
		// leaves both sides unset.
		int side = trade.getInt(54);
		if (side == IntConverter.convert(String.valueOf('1'))) {
			newRecord.setNearSide(new BigDecimal(SideEnum.SIDE_SELL.getValue()));
			newRecord.setFarSide(new BigDecimal(SideEnum.SIDE_BUY.getValue()));
		} else if (side == IntConverter.convert(String.valueOf('2'))) {
			newRecord.setNearSide(new BigDecimal(SideEnum.SIDE_BUY.getValue()));
			newRecord.setFarSide(new BigDecimal(SideEnum.SIDE_SELL.getValue()));
		}
	}
	
	public void CpAutobahnField4Forward(TradeCaptureReport trade, JhfCpAutobahnExecution newRecord)
		throws FieldNotFound {
		// For forward types LastForwardPoints must be present; if it is absent, FieldNotFound
		// aborts the save.
		newRecord.setForwardPoints(BigDecimal.valueOf(trade.getLastForwardPoints().getValue()));
	}
}
