/*
 * Builds the FIX 4.4 messages exchanged with the counterparty and sends them over one QuickFIX
 * session: price subscriptions, subscription cancels, hit/lift quote responses and a trading
 * session status request. Each message carries the OnBehalfOfCompID and SenderSubID from
 * LBProperty in its header. The session is held in a static field, so setSessionID must run before
 * any send. initiateQuoteRequest and cancelAllQuoteRequest build and send in one step, while the
 * gen methods only build. Subscriptions and their cancels share the QuoteReqID pattern OUR_ID +
 * COUNTERPARTY_ID + "Q_" + pair, which is how a cancel names the subscription it ends.
 */
package cn.mitavo.jhf.gws.lb.common;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.lb.LBService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.logging.Log;

import quickfix.Message;
import quickfix.Session;
import quickfix.SessionID;
import quickfix.SessionNotFound;
import quickfix.field.Account;
import quickfix.field.ClOrdID;
import quickfix.field.NoRelatedSym;
import quickfix.field.OnBehalfOfCompID;
import quickfix.field.OrdType;
import quickfix.field.OrderQty;
import quickfix.field.QuoteID;
import quickfix.field.QuoteReqID;
import quickfix.field.QuoteRequestType;
import quickfix.field.QuoteRespID;
import quickfix.field.QuoteRespType;
import quickfix.field.QuoteType;
import quickfix.field.SenderSubID;
import quickfix.field.Side;
import quickfix.field.SubscriptionRequestType;
import quickfix.field.Symbol;
import quickfix.field.TradSesReqID;
import quickfix.field.TransactTime;
import quickfix.fix44.QuoteRequest;
import quickfix.fix44.QuoteResponse;
import quickfix.fix44.TradingSessionStatusRequest;

/**
 * <p>
 * Title:FixUtil
 * </p>
 * <p>
 * Description: 用于访问交易所所用的透传Fix消息格式工具类
 * </p>
 * 
 */

public class FixUtil {

	/**
	 * Shared by every static send; messages go to whichever session was set last.
	 */
	private static SessionID sessionID;
	private static Log log = LogUtil.getLog(FixUtil.class);

	/**
	 * 根据本地配置的requested的货币对及对对应的交易量，申请授权并对价格进行订阅
	 */
	public static void initiateQuoteRequest() {
		log.info("initiate QuoteRequest");

		// One subscription per pair in the upper-amount map, each requested for that pair's
		// configured amount.
		Iterator<String> iter = LBProperty.getUpperAmounts().keySet().iterator();

		while (iter.hasNext()) {
			String ccy = iter.next();
			double amount = (Double) LBProperty.getUpperAmounts().get(ccy);

			// The QuoteReqID is fixed per pair, so subscribing again reuses the same ID; side '0'
			// leaves the Side field out.
			Message request = FixUtil.genQuoteRequest(ccy, LBProperty.OUR_ID + LBProperty.COUNTERPARTY_ID + "Q_" + ccy,
					2, amount, '0');

			// The boolean result is not checked here; the pair is entered with 0 in the keeper's
			// subscribeRetryMap either way.
			FixUtil.sendMessage(request);
			
			//管理订单请求是否进行了成功的回复，此MAP表示未进行订阅回复的订单，
			LBService.getInstance().getLBControl().getSubscribeRetryMap().put(ccy, 0);

			log.info(request.toString());
		}
	}

	/**
	 * 取消所有货币对的订阅请求
	 */
	public static void cancelAllQuoteRequest() {
		// A new SimpleDateFormat per call, because that class is not thread-safe and these methods
		// are static.
		DateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");

		log.info("cancel All QuoteRequest");

		// Cancels cover LBProperty.getFxPairList(), a different source from the getUpperAmounts()
		// keys that initiateQuoteRequest subscribes.
		for (String ccy : LBProperty.getFxPairList()) {

			QuoteResponse msg = new QuoteResponse();
			msg.getHeader().setField(new OnBehalfOfCompID(LBProperty.CustomerId));
			msg.getHeader().setField(new SenderSubID(LBProperty.UserId));

			// "Q6_" plus the time to the millisecond and the pair; genQuoteResponse uses "Q1_" so that cancel
			// responses and hit/lift responses get different IDs.
			msg.setField(new QuoteRespID(
					LBProperty.OUR_ID + LBProperty.COUNTERPARTY_ID + "Q6_" + format.format(DateHelper.getTodaysDate()) + "_" + ccy));
			// Rebuilt with the same pattern as in initiateQuoteRequest, so the PASS response
			// points at that pair's subscription.
			msg.setField(new QuoteReqID(LBProperty.OUR_ID + LBProperty.COUNTERPARTY_ID + "Q_" + ccy));
			msg.setField(new Symbol(ccy));
			msg.setField(new QuoteRespType(QuoteRespType.PASS));

			sendMessage(msg);

			log.info(msg.toString());
		}
	}

	/**
	 * 生成报价请求，包含一个货币对的组
	 * 
	 * @param ccy
	 *            货币对
	 * @param uuid
	 *            唯一性标识
	 * @param quoteType
	 *            报价类型
	 * @param amount
	 *            交易量
	 *@param side
	 *            买卖方向，'0'表示不设置
	 * @return
	 */
	public static Message genQuoteRequest(String ccy, String uuid, int quoteType, double amount, char side) {

		QuoteRequest msg = new QuoteRequest();

		msg.getHeader().setField(new OnBehalfOfCompID(LBProperty.CustomerId));
		msg.getHeader().setField(new SenderSubID(LBProperty.UserId));
		msg.setField(new QuoteReqID(uuid));
		msg.setField(new NoRelatedSym(1));

		// The request has exactly one repeating-group entry, matching NoRelatedSym(1) above.
		QuoteRequest.NoRelatedSym noRelatedSymGroup = new QuoteRequest.NoRelatedSym();
		noRelatedSymGroup.setField(new Symbol(ccy));
		noRelatedSymGroup.setField(new QuoteRequestType(QuoteRequestType.AUTOMATIC));
		noRelatedSymGroup.setField(new QuoteType(quoteType));
		noRelatedSymGroup.setField(new OrderQty(amount));

		// For example, initiateQuoteRequest passes '0', so its subscriptions carry no Side field.
		if (side != '0') {
			noRelatedSymGroup.setField(new Side(side));// 设置买卖方向
		}

		noRelatedSymGroup.setField(new Account(LBProperty.Account));
		// 'D' is the FIX Previously Quoted order type.
		noRelatedSymGroup.setField(new OrdType('D'));

		msg.addGroup(noRelatedSymGroup);

		return msg;
	}

	/**
	 * 生成报价响应
	 * 
	 * @param tradeRequestInfo
	 * @return
	 */
	public static QuoteResponse genQuoteResponse(GwCpTradeRequestInfo tradeRequestInfo) {
		DateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		QuoteResponse msg = new QuoteResponse();

		msg.getHeader().setField(new OnBehalfOfCompID(LBProperty.CustomerId));
		msg.getHeader().setField(new SenderSubID(LBProperty.UserId));

		// The ID is the prefix plus the current time as yyyyMMddHHmmssSSS, with no pair suffix.
		msg.setField(new QuoteRespID(LBProperty.OUR_ID + LBProperty.COUNTERPARTY_ID + "Q1_" + format.format(DateHelper
				.getTodaysDate())));

		msg.setField(new QuoteID(tradeRequestInfo.getPriceId()));
		msg.setField(new QuoteRespType(QuoteRespType.HIT_LIFT));
		// The cover ID sent as ClOrdID comes back on the execution report, where LBTradeCallback
		// uses it to find and remove the cached request.
		msg.setField(new ClOrdID(tradeRequestInfo.getCpCoverId()));
		msg.setField(new Symbol(tradeRequestInfo.getCurrencyPair()));
		// Only side 1 maps to BUY; 2, or any other value, goes out as SELL.
		msg.setField(new Side(tradeRequestInfo.getSide() == 1 ? Side.BUY : Side.SELL));// 1:BUY
																						// 2:SELL
		msg.setField(new OrderQty(tradeRequestInfo.getAmount().doubleValue()));
		msg.setField(new TransactTime(new Date())); // 设置时间
		msg.setField(new Account(LBProperty.Account));

		return msg;
	}

	/**
	 * 交易时段状态请求封装
	 * 
	 * @param TradSesReqID
	 *            唯一性标识
	 * @return
	 */
	public static TradingSessionStatusRequest genStatusRequest(String TradSesReqID) {
		TradingSessionStatusRequest msg = new TradingSessionStatusRequest();
		msg.getHeader().setField(new OnBehalfOfCompID(LBProperty.CustomerId));
		msg.getHeader().setField(new SenderSubID(LBProperty.UserId));
		// '0' is the FIX snapshot subscription type: one status reply and no further updates.
		msg.set(new SubscriptionRequestType('0'));
		msg.set(new TradSesReqID(TradSesReqID));
		log.info(msg.toString());
		return msg;
	}

	/**
	 * 发送消息至Session
	 * 
	 * @param msg
	 * @return
	 */
	public static boolean sendMessage(Message msg) {
		try {
			// Returns QuickFIX's result; a SessionNotFound for the stored ID is logged and
			// reported as false rather than thrown.
			return Session.sendToTarget(msg, sessionID);
		} catch (SessionNotFound e) {
			log.error("Session Not Found", e);
			return false;
		}
	}

	public static void setSessionID(SessionID sessionID) {
		FixUtil.sessionID = sessionID;
	}

}
