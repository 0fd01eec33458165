/*
 * Turns FIX 4.2 market-data incremental refreshes into counterparty spot-rate messages. dealItem
 * logs each raw message, then turnToBandList applies its new, change and delete entries to the bid
 * and ask histories in the shared MCMessageKeeper maps. In those maps each currency pair maps to a
 * list of band lists, with the most recently built or changed list at index 0. dealItem then takes
 * the head bid and ask lists for the returned pair, trims them to equal depth, checks them and
 * hands a CpSpotRateInfo to the FXRateSender. The private helpers find cached bands by their
 * MDEntryID through IDPredicate.
 */
package cn.mitavo.jhf.gws.mc.callback;

import cn.mitavo.jhf.core.idgenerate.exception.IdGenerateException;
import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.jms.bean.RateBandInfo;
import cn.mitavo.jhf.core.jms.exception.JMSException;
import cn.mitavo.jhf.core.service.CoreService;
import cn.mitavo.jhf.core.service.exception.CoreException;
import cn.mitavo.jhf.core.util.DateHelper;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.fxtrans.FXRateSender;
import cn.mitavo.jhf.gws.common.util.CheckPrice;
import cn.mitavo.jhf.gws.common.util.GWDataLogger;
import cn.mitavo.jhf.gws.common.util.IDataLogger;
import cn.mitavo.jhf.gws.common.util.IdGenerateFacade;
import cn.mitavo.jhf.gws.common.util.Round;
import cn.mitavo.jhf.gws.mc.MCService;
import cn.mitavo.jhf.gws.mc.common.MCMessageKeeper;
import cn.mitavo.jhf.gws.mc.common.MCProperty;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.logging.Log;

import quickfix.FieldNotFound;
import quickfix.field.MDEntryID;
import quickfix.field.MDEntryPx;
import quickfix.field.MDEntrySize;
import quickfix.field.MDEntryType;
import quickfix.field.MDUpdateAction;
import quickfix.field.NoMDEntries;
import quickfix.field.Symbol;
import quickfix.fix42.MarketDataIncrementalRefresh;

@SuppressWarnings("unchecked")
public class MCRateCallback extends AsynchCallback {
	/**
	 * Shared state: its bid and ask maps are read and rewritten for every message, and the band
	 * lists cached there are edited in place by the helpers below.
	 */
	private MCMessageKeeper messageKeeper = null;
	private FXRateSender sender = null;
	private static final Log log = LogUtil.getLog(MCRateCallback.class);
	/**
	 * Receives the string form of each incoming message before it is cast or parsed, under the
	 * "CpRate" logger name.
	 */
	private IDataLogger cpLogger;
	/**
	 * Used only to look up the settlement value date for each new band.
	 */
	private CoreService coreService = null;
	/**
	 * The keeper and sender are fetched once here, so this callback keeps whatever
	 * MCService.getInstance() held at construction time.
	 */
	public MCRateCallback(int scribeTime) {
		super(scribeTime);
		this.cpLogger = GWDataLogger.getInstance("CpRate");
		this.messageKeeper = MCService.getInstance().getMCControl();
		this.sender = MCService.getInstance().getRateSender();
		this.coreService = new CoreService();
	}
	/**
	 * Handles one message; every exception is logged and swallowed, and nothing is sent when
	 * turnToBandList returns null or either side has no cached band list for the pair.
	 */
	public void dealItem(Object msg) {
		try {
			log.debug("JPRateCallback#dealItem Begin...");
			cpLogger.write(msg.toString());
			// A message of another type fails this cast and ends in the last catch block.
			MarketDataIncrementalRefresh rate = (MarketDataIncrementalRefresh) msg;
			String ccy = turnToBandList(rate);
			if(ccy == null)
				return ;
			List rate1 = null, rate2 = null;
			// Index 0 of each history is the band list most recently added or changed by
			// turnToBandList, so that is the one quoted.
			if (messageKeeper.getRateBidMap().get(ccy) != null
					&& !((CopyOnWriteArrayList) messageKeeper.getRateBidMap()
							.get(ccy)).isEmpty()) {
				rate1 = (List) ((CopyOnWriteArrayList) messageKeeper
						.getRateBidMap().get(ccy)).get(0);
			}
			if (messageKeeper.getRateAskMap().get(ccy) != null
					&& !((CopyOnWriteArrayList) messageKeeper.getRateAskMap()
							.get(ccy)).isEmpty()) {
				rate2 = (List) ((CopyOnWriteArrayList) messageKeeper
						.getRateAskMap().get(ccy)).get(0);
			}
			CpSpotRateInfo rateInfo = null;
			// Copies are passed so that the trimming below removes bands only from the outgoing
			// message and not from the cached lists; the band objects themselves are still shared.
			if (rate1 != null && rate2 != null) {
				rateInfo = turnToCpSpotRateInfo(new CopyOnWriteArrayList(rate1),
						new CopyOnWriteArrayList(rate2), ccy);
				int askSize = rateInfo.getAskBandInfoList().size();
				int bidSize = rateInfo.getBidBandInfoList().size();
				// Both sides are cut to the shorter depth so bands pair up by index; for example 5
				// ask and 3 bid bands drop ask indices 4 and 3, while equal sizes take the else
				// branch and remove nothing.
				if((askSize - bidSize) >0){
					for(int i= askSize-1 ;i > bidSize-1;i--){
						rateInfo.getAskBandInfoList().remove(i);//移除账同的部分（多余的部分）行情
					}
				}else{
					for(int i= bidSize-1 ;i > askSize-1;i--){
						rateInfo.getBidBandInfoList().remove(i);//移除账同的部分（多余的部分）行情
					}
				}
				// Only logs suspicious pairs (a rate not above zero, or ask below bid at the same
				// depth); the rate still goes to CheckPrice.bugRateCheck, which alone decides
				// whether it is sent.
				for (int i = 0; i < rateInfo.getAskBandInfoList().size(); i++) {
					if (rateInfo.getAskBandInfo(i).getRate().compareTo(
							new BigDecimal(0)) != 1
							|| rateInfo.getBidBandInfo(i).getRate()
									.compareTo(new BigDecimal(0)) != 1
							|| rateInfo.getAskBandInfo(i).getRate().compareTo(
									rateInfo.getBidBandInfo(i).getRate()) == -1) {
						log.warn("Invalid Rate Price Value( "
								+ rateInfo.toGrossString() + " )");
					}
				}
				if (CheckPrice.bugRateCheck(rateInfo))
					sender.sendRate(rateInfo);
			} else {
				log.info("No Reversed Rate matched or Exceptions occured");
				return;
			}
			log.debug("GSRateCallback#dealItem End.");
		} catch (JMSException e) {
			log.error("JMS Message send Exception", e);
		} catch (FXMessageException e1) {
			log.error("JMS Message send Exception", e1);
		} catch (IllegalArgumentException e2) {
			log.warn("JMS Message send Exception", e2);
		} catch (Exception e3) {
			log.error("JMS Message send Exception", e3);
		}
	}

	/**
	 * Applies the entries of an incremental refresh to the cached bid and ask
	 * band lists.
	 * 
	 * @param rate
	 * @return the currency pair that was updated, or null
	 * @throws FieldNotFound
	 */

	private String turnToBandList(MarketDataIncrementalRefresh rate)
			throws FieldNotFound {
		// Works in two passes over the repeating group, whose indices start at 1. The first pass
		// only classifies: it counts new bid and offer entries and detects whether change entries
		// hit the cached bid or ask history. The second pass builds bands and applies updates,
		// returning as soon as the last entry is handled.
		CopyOnWriteArrayList<List<RateBandInfo>> list = null;
		Predicate isProblem = null;
		Predicate bidProblem = null, askProblem = null;
		String ccy = null;
		// A NewAndChange flag means the message has new entries for a side together with a change
		// to an ID already cached on that side; the new bands then fill freed slots of the cached
		// list instead of forming a new list.
		boolean isBidNew = false, isBidChange = false, isBidNewAndChange = false;
		boolean isAskNew = false, isAskChange = false, isAskNewAndChange = false;
		List<RateBandInfo> m_lstBidBandInfoList = new CopyOnWriteArrayList<RateBandInfo>();
		List<RateBandInfo> m_lstAskBandInfoList = new CopyOnWriteArrayList<RateBandInfo>();
		// Counts of new bid and offer entries, used in the second pass to hold back a new list
		// until all of its bands are built.
		int bidBandCount = 0, askBandCount = 0;
		MarketDataIncrementalRefresh.NoMDEntries entry = new MarketDataIncrementalRefresh.NoMDEntries();
		NoMDEntries numEntries = new NoMDEntries();
		MDEntryID entryId = new MDEntryID();
		MDUpdateAction updateAction = new MDUpdateAction();
		MDEntryType type = new MDEntryType();
		MDEntryPx price = new MDEntryPx();
		MDEntrySize size = new MDEntrySize();
		Symbol currency = new Symbol();
		rate.get(numEntries);
		loop1: for (int i = 1; i <= numEntries.getValue(); i++) {
			rate.getGroup(i, entry);
			entry.get(entryId);
			entry.get(updateAction);
			switch (updateAction.getValue()) {
			// MDUpdateAction '0' is New; MDEntryType '0' is Bid and '1' is Offer. The Symbol field
			// object is overwritten each time, so after the loop it holds the symbol of the last
			// new entry.
			case '0':
				entry.get(type);
				entry.get(currency);
				switch (type.getValue()) {
				case '0':
					isBidNew = true;
					bidBandCount ++ ;
					break;
				case '1':
					isAskNew = true;
					askBandCount ++ ;
					break;
				default:
					break;
				};
				break;
			// '1' is Change. The pair is looked up only when this is the first entry and later
			// entries reuse it, so when the first entry is a new one, ccy stays null here and
			// every change entry is skipped in this pass.
			case '1':
				isProblem = new IDPredicate("priceId", entryId.getValue());
				if (i == 1) {
					ccy = findCcy(messageKeeper.getRateBidMap(), isProblem);
					if (ccy == null) {
						ccy = findCcy(messageKeeper.getRateAskMap(), isProblem);
					}
				}
				if (ccy == null) {
					continue loop1;
				}
				if (messageKeeper.getRateBidMap().get(ccy) != null
						&& !((CopyOnWriteArrayList) messageKeeper
								.getRateBidMap().get(ccy)).isEmpty()) {
					if (isExisted(
							(CopyOnWriteArrayList) messageKeeper
									.getRateBidMap().get(ccy), isProblem)) {
						isBidChange = true;
						bidProblem = isProblem;
					}
				}
				if (messageKeeper.getRateAskMap().get(ccy) != null
						&& !((CopyOnWriteArrayList) messageKeeper
								.getRateAskMap().get(ccy)).isEmpty()) {
					if (isExisted(
							(CopyOnWriteArrayList) messageKeeper
									.getRateAskMap().get(ccy), isProblem)) {
						isAskChange = true;
						askProblem = isProblem;
					}
				}
				break;
			default:
				break;
			}
			if (i == numEntries.getValue())
				break loop1;
		}
		// The mixed case targets the cached band list holding the changed ID, under the symbol of
		// the last new entry; findList returns that list itself, so later replaceBand calls edit
		// the cache directly.
		if (isBidNew && isBidChange) {
			isBidNewAndChange = true;
			ccy = currency.getValue();
			if (messageKeeper.getRateBidMap().get(ccy) != null
					&& !((CopyOnWriteArrayList) messageKeeper.getRateBidMap()
							.get(ccy)).isEmpty()) {
				m_lstBidBandInfoList = findList(
						(CopyOnWriteArrayList) messageKeeper.getRateBidMap()
								.get(ccy), bidProblem);
			}
		}
		if (isAskNew && isAskChange) {
			isAskNewAndChange = true;
			ccy = currency.getValue();
			if (messageKeeper.getRateAskMap().get(ccy) != null
					&& !((CopyOnWriteArrayList) messageKeeper.getRateAskMap()
							.get(ccy)).isEmpty()) {
				m_lstAskBandInfoList = findList(
						(CopyOnWriteArrayList) messageKeeper.getRateAskMap()
								.get(ccy), askProblem);
			}
		}
		// Entries are read again because the field objects were reused in the first pass.
		for (int i = 1; i <= numEntries.getValue(); i++) {
			rate.getGroup(i, entry);
			entry.get(entryId);
			entry.get(updateAction);
			switch (updateAction.getValue()) {
			case '0':
				entry.get(price);
				entry.get(size);
				entry.get(type);
				entry.get(currency);
				switch (type.getValue()) {
				case '0':
					RateBandInfo bidBand = generateRateBandInfo(entryId
							.getValue(), price.getValue(), new BigDecimal(size
							.getValue() + ""), currency.getValue());
					// In the mixed case the new band takes the first non-tradable slot; otherwise
					// it is appended to the list being built for this message.
					if (isBidNewAndChange) {
						replaceBand(m_lstBidBandInfoList, bidBand);
					} else {
						m_lstBidBandInfoList.add(bidBand);
					}
					break;
				case '1':
					RateBandInfo askBand = generateRateBandInfo(entryId
							.getValue(), price.getValue(), new BigDecimal(size
							.getValue() + ""), currency.getValue());
					// add band to list request askbandList
					if (isAskNewAndChange) {
						replaceBand(m_lstAskBandInfoList, askBand);
					} else {
						m_lstAskBandInfoList.add(askBand);
					}
					break;
				default:
					break;
				};
				// A list is cached only once its size equals the count from the first pass, so a
				// partly built list is never stored; with 3 new bids it is pushed after the third
				// bid band is added. An unseen symbol gets a fresh history, otherwise the list
				// goes to index 0 of the existing one.
				if (!isBidNewAndChange && !isAskNewAndChange) {
					if (!m_lstBidBandInfoList.isEmpty()) {
						if (messageKeeper.getRateBidMap()
								.get(currency.getValue()) == null) {
							if(m_lstBidBandInfoList.size() == bidBandCount){
								list = new CopyOnWriteArrayList<List<RateBandInfo>>();
								list.add(0, m_lstBidBandInfoList);
								messageKeeper.getRateBidMap().put(
										currency.getValue(), list);
							}
						} else {
							if(m_lstBidBandInfoList.size() == bidBandCount){
								((CopyOnWriteArrayList) messageKeeper
										.getRateBidMap().get(currency.getValue()))
										.add(0, m_lstBidBandInfoList);
							}
						}
					}
					if (!m_lstAskBandInfoList.isEmpty()) {
						if (messageKeeper.getRateAskMap().get(currency.getValue()) == null) {
							if(m_lstAskBandInfoList.size() == askBandCount){
								list = new CopyOnWriteArrayList<List<RateBandInfo>>();
								list.add(0, m_lstAskBandInfoList);
								messageKeeper.getRateAskMap().put(
										currency.getValue(), list);
							}
						} else {
							if(m_lstAskBandInfoList.size() == askBandCount){
								((CopyOnWriteArrayList) messageKeeper
										.getRateAskMap().get(currency.getValue()))
										.add(0, m_lstAskBandInfoList);
							}
						}
					}
					// The symbol returned here is the map key that dealItem reads.
					if (i == numEntries.getValue()) {
						return currency.getValue();
					}
				} else {
					if (i == numEntries.getValue())
						return ccy;
				}
				break;
			// changeList updates the cached band in place and moves its list to the head of the
			// history.
			case '1':
				isProblem = new IDPredicate("priceId", entryId.getValue());
				if (i == 1) {
					ccy = findCcy(messageKeeper.getRateBidMap(), isProblem);
					if (ccy == null) {
						ccy = findCcy(messageKeeper.getRateAskMap(), isProblem);
					}
				}
				if (ccy != null) { // entries of an unknown currency pair are skipped
					if (messageKeeper.getRateBidMap().get(ccy) != null
							&& !((CopyOnWriteArrayList) messageKeeper
									.getRateBidMap().get(ccy)).isEmpty()) {
						if (isExisted(
								(CopyOnWriteArrayList) messageKeeper
										.getRateBidMap().get(ccy), isProblem)) {
							m_lstBidBandInfoList = changeList(
									(CopyOnWriteArrayList) messageKeeper
											.getRateBidMap().get(ccy), entry,
									isProblem);
						}
					}
					if (messageKeeper.getRateAskMap().get(ccy) != null
							&& !((CopyOnWriteArrayList) messageKeeper
									.getRateAskMap().get(ccy)).isEmpty()) {
						if (isExisted(
								(CopyOnWriteArrayList) messageKeeper
										.getRateAskMap().get(ccy), isProblem)) {
							m_lstAskBandInfoList = changeList(
									(CopyOnWriteArrayList) messageKeeper
											.getRateAskMap().get(ccy), entry,
									isProblem);
						}
					}
					if (i == numEntries.getValue())
						return ccy;
				}
				break;
			// '2' is Delete: the band is only marked non-tradable and stays in its list, so the
			// list depth is unchanged and replaceBand can refill the slot later.
			case '2':
				isProblem = new IDPredicate("priceId", entryId.getValue());
				if (i == 1) {
					ccy = findCcy(messageKeeper.getRateBidMap(), isProblem);
					if (ccy == null) {
						ccy = findCcy(messageKeeper.getRateAskMap(), isProblem);
					}
				}
				if (ccy != null) { // entries of an unknown currency pair are skipped
					if (messageKeeper.getRateBidMap().get(ccy) != null
							&& !((CopyOnWriteArrayList) messageKeeper
									.getRateBidMap().get(ccy)).isEmpty()) {
						if (isExisted(
								(CopyOnWriteArrayList) messageKeeper
										.getRateBidMap().get(ccy), isProblem)) {
							m_lstBidBandInfoList = deleteList(
									(CopyOnWriteArrayList) messageKeeper
											.getRateBidMap().get(ccy), isProblem);
						}
					}
					if (messageKeeper.getRateAskMap().get(ccy) != null
							&& !((CopyOnWriteArrayList) messageKeeper
									.getRateAskMap().get(ccy)).isEmpty()) {
						if (isExisted(
								(CopyOnWriteArrayList) messageKeeper
										.getRateAskMap().get(ccy), isProblem)) {
							m_lstAskBandInfoList = deleteList(
									(CopyOnWriteArrayList) messageKeeper
											.getRateAskMap().get(ccy), isProblem);
						}
					}
					if (i == numEntries.getValue())
						return ccy;
				}
				break;
			default:
				break;
			}
		}
		// Reached when there are no entries, the last entry has another action, or the last change
		// or delete names an ID with no known pair.
		return null;
	}
	
	/**
	 * Replaces the first non-tradable band with the new one at the same index; if every band is
	 * tradable the new band is dropped. Like the other synchronized helpers, it locks this
	 * callback instance.
	 */
	private synchronized void replaceBand(List<RateBandInfo> list,RateBandInfo band){
		for(int i = 0;i < list.size();i ++){
			if(list.get(i).isTradable()){
				continue;
			}else{
				list.remove(i);
				list.add(i,band);
				break;
			}
		}
	}
	/**
	 * Scans the history from its head, marks the first band with the ID non-tradable and returns
	 * the list holding it, or null if no list holds it.
	 */
	private synchronized List<RateBandInfo> deleteList(
			CopyOnWriteArrayList<List<RateBandInfo>> list, Predicate isProblem) {
		for(int j = 0;j < list.size();j++){
			List<RateBandInfo> bandList = list.get(j);
			RateBandInfo rateBandInfo = (RateBandInfo) CollectionUtils.find(
					bandList, isProblem);
			if (rateBandInfo != null) {
				rateBandInfo.setTradable(false);
				return bandList;
			}
		}
		return null;
	}
	
	/**
	 * Applies the entry's optional price and size to the first cached band with the ID and
	 * recomputes the counter amount as contract amount times rate; size 1000000 at 1.23456 gives
	 * 1234560. Returns null when no list holds the ID.
	 */
	private synchronized List<RateBandInfo> changeList(
			CopyOnWriteArrayList<List<RateBandInfo>> list,
			MarketDataIncrementalRefresh.NoMDEntries entry, Predicate isProblem)
			throws FieldNotFound {
		MDEntryPx price = new MDEntryPx();
		MDEntrySize size = new MDEntrySize();
		for(int j = 0;j < list.size();j++){
			List<RateBandInfo> bandList = list.get(j);
			RateBandInfo rateBandInfo = (RateBandInfo) CollectionUtils.find(
					bandList, isProblem);
			if (rateBandInfo != null) {
				if (entry.isSet(price)) {
					entry.get(price);
					rateBandInfo.setRate(Round.round(new BigDecimal(price
							.getValue() + ""), 5));
					rateBandInfo.setCounterUpperAmount(rateBandInfo
							.getContractUpperAmount().multiply(rateBandInfo.getRate()));
				}
				if (entry.isSet(size)) {
					entry.get(size);
					BigDecimal amount = new BigDecimal(size.getValue() + "");
					rateBandInfo.setContractUpperAmount(new BigDecimal(size
							.getValue()
							+ ""));
					rateBandInfo.setCounterUpperAmount(amount
							.multiply(rateBandInfo.getRate()));
				}
				// Removing and then inserting at 0 keeps a single copy of the list while making it
				// the history head, so dealItem quotes it next.
				list.remove(j);
				list.add(0, bandList);
				return bandList;
			}
		}
		return null;
	}
	/**
	 * Builds the pair from the contract and counter currencies of the first band with the ID;
	 * ConcurrentHashMap iteration order is unspecified, so if an ID is cached under two pairs
	 * either may be returned.
	 */
	private synchronized String findCcy(
			ConcurrentHashMap<String, CopyOnWriteArrayList<List<RateBandInfo>>> map,
			Predicate isProblem) {
		for(CopyOnWriteArrayList<List<RateBandInfo>> list:map.values()){
			for(int j = 0;j < list.size();j++){
				RateBandInfo rateBandInfo = (RateBandInfo) CollectionUtils.find(list.get(j),
						isProblem);
				if (rateBandInfo != null)
					return rateBandInfo.getContractCurrency() + "/"
							+ rateBandInfo.getCounterCurrency();
			}
		}
		return null;
	}

	private synchronized boolean isExisted(
			CopyOnWriteArrayList<List<RateBandInfo>> list, Predicate isProblem) {
		return findList(list, isProblem) != null;
	}

	/**
	 * Searches from the head of the history and returns the first band list containing a band
	 * whose priceId matches.
	 */
	private synchronized List<RateBandInfo> findList(
			CopyOnWriteArrayList<List<RateBandInfo>> list, Predicate isProblem) {
		for(int j = 0;j < list.size();j++){
			List<RateBandInfo> bandList = list.get(j);
			if (CollectionUtils.find(bandList, isProblem) != null) {
				return bandList;
			}
		}
		return null;
	}

	/**
	 * Builds a tradable band from one new entry, with both lower amounts set to zero.
	 */
	private RateBandInfo generateRateBandInfo(String id, Double priceObj,
			BigDecimal quantity, String currency) {
		RateBandInfo rateBandInfo = new RateBandInfo();
		// String.valueOf keeps the double's decimal form, so 1.1 becomes 1.1 rather than its
		// binary expansion, before Round.round is applied with 5.
		BigDecimal price = Round
				.round(new BigDecimal(String.valueOf(priceObj)), 5);
		// The counter upper amount is this floored quantity times the price.
		quantity = Round.floor(quantity, 0);
		// The symbol is read by fixed positions, so "EUR/USD" gives EUR and USD; a symbol shorter
		// than 7 characters throws StringIndexOutOfBoundsException, which dealItem logs.
		rateBandInfo.setContractCurrency(currency.substring(0, 3));
		rateBandInfo.setContractLowerAmount(new BigDecimal(0));
		rateBandInfo.setContractUpperAmount(quantity);
		rateBandInfo.setCounterCurrency(currency.substring(4, 7));
		rateBandInfo.setCounterLowerAmount(new BigDecimal(0));
		rateBandInfo.setCounterUpperAmount(quantity.multiply(price));
		rateBandInfo.setPriceId(id);
		rateBandInfo.setRate(price);
		rateBandInfo.setTradable(true);
		try {
			String valueDate = coreService.getCpSettleDate(currency,coreService.getFrontDate());
			rateBandInfo.setValueDate(valueDate);
		} catch (CoreException e) {
			log.error("JMS Message send Exception", e);
		}
		return rateBandInfo;
	}
	
	/**
	 * The pair key is mapped through MCProperty.getCpCurrencyPairs(); any exception is logged and
	 * null is returned.
	 */
	private CpSpotRateInfo turnToCpSpotRateInfo(List bidBandInfoList,
			List askBandInfoList, String currencyPair) {
		CpSpotRateInfo cpSpotRate = new CpSpotRateInfo();
		try {
			cpSpotRate.setCounterPartyId(MCProperty.COUNTERPARTY_ID);
			cpSpotRate.setUsualable(true);
			cpSpotRate.setCurrencyPair((String) MCProperty.getCpCurrencyPairs().get(
					currencyPair));
			cpSpotRate.setMessageTime(DateHelper.getTodaysDate());
			cpSpotRate.setAskBandInfoList(askBandInfoList);
			cpSpotRate.setBidBandInfoList(bidBandInfoList);
			cpSpotRate.setFxPriceId(IdGenerateFacade.getFxPriceIdForMC());
			return cpSpotRate;
		} catch (IdGenerateException e) {
			log.error("Quote turn to cpSpotRateInfo faild.", e);
		} catch (Exception e) {
			log.error("Unknown Exception While Creat JMS Object", e);
		}
		return null;
	}
	/**
	 * Matches a bean whose property, read with PropertyUtils (as a nested path when the name has a
	 * dot after its first character), equals the given value. A null property never matches, a
	 * class mismatch throws, and any exception is rethrown as a RuntimeException with the
	 * original's message and cause.
	 */
	private static class IDPredicate implements Predicate {

		private String property;
		private Object value;
		public IDPredicate(String property, Object value)
		{
			this.property=property;
			this.value=value;
		}
		public boolean evaluate(Object object)
		{
			try {
				Object beanValue = null;
				if (property.indexOf(".") > 0) {
					beanValue = PropertyUtils.getNestedProperty(object,
							property);
				} else {
					beanValue = PropertyUtils.getProperty(object, property);
				}
				if (beanValue == null) {
					return false;
				} else {
					if (!value.getClass().equals(beanValue.getClass())) {
						throw new RuntimeException(
								"value.class!=beanValue.class");
					}
					return myCompare(beanValue, value);
				}
			} catch (Exception ex) {
				throw new RuntimeException(ex.getMessage(), ex.getCause());
			}
		}

		/**
		 * It is called as myCompare(beanValue, value), so the arguments arrive in the opposite
		 * order to the parameter names; it matches only when the predicate's value is a String and
		 * both string forms are equal.
		 */
		private boolean myCompare(Object value, Object beanValue) {
			if ((beanValue.getClass().equals(String.class))
					&& (beanValue.toString().equals(value.toString()))) {
				return true;
			}
			return false;
		}
	}
	
}
