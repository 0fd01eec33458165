/*
 * Wires the pipeline together: start creates the publisher on a fixed topic, one RateAnalyser per
 * configured currency pair, then one RateSubscriber per distinct destination across all configs,
 * each with a listener. The listener filters each incoming rate, records it as the latest for its
 * pair and offers it to that pair's analyser. Analysers call back here for the publisher, configs
 * and latest rates. stop works in reverse, silencing subscribers before the analysers and the
 * publisher go away.
 */
package cn.mitavo.jhf.gws.rateanalysis;

import cn.mitavo.jhf.core.jms.bean.CpSpotRateInfo;
import cn.mitavo.jhf.core.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;

public final class RateAnalyserManager {
	private static final Log LOGGER = LogUtil
			.getLog(RateAnalyserManager.class);

	private final List<RateSubscriber> subscribers = new ArrayList<RateSubscriber>();
	/**
	 * Copied in the constructor, so later changes to the caller's map do not affect this manager.
	 */
	private final Map<String, RateAnalysisConfig> configs;
	private final AtomicReference<RatePublisher> publisher = new AtomicReference<RatePublisher>();
	private final ConcurrentHashMap<String, RateAnalyser> analysers = new ConcurrentHashMap<String, RateAnalyser>();
	/**
	 * Keyed only by currency pair; a newer rate replaces the previous one whatever its
	 * counterparty.
	 */
	private final ConcurrentHashMap<String, CpSpotRateInfo> latestRates;

	public RateAnalyserManager(Map<String, RateAnalysisConfig> configs) {
		super();
		this.configs = new HashMap<String, RateAnalysisConfig>(configs);
		latestRates = new ConcurrentHashMap<String, CpSpotRateInfo>();
	}

	public void start() throws Exception {
		publisher.set(new RatePublisher(
				"topic/gwCounterPartyHBRateTopic"));
		publisher.get().start();
		// Analysers are all registered before any subscriber starts, so onMessage finds an
		// analyser for every pair accept lets through.
		for (String currencyPair : configs.keySet()) {
			RateAnalysisConfig cfg = configs.get(currencyPair);
			RateAnalyser analyser = new RateAnalyser(currencyPair, this, cfg);
			analyser.start();
			analysers.put(currencyPair, analyser);
		}
		// A set so a destination shared by several pairs still gets one subscriber; the listener
		// then routes by the rate's own pair.
		Set<String> destinations = new HashSet<String>();
		for (RateAnalysisConfig cfg : configs.values()) {
			destinations.addAll(cfg.getDestinations());
		}
		for (String destination : destinations) {
			RateSubscriber subscriber = new RateSubscriber(destination);
			subscriber.addListener(new Listener());
			subscriber.start();
			subscribers.add(subscriber);
		}
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(new StringBuilder(getClass().getSimpleName()).append(
					" was successfully started").toString());
		}
	}

	public void stop() throws Exception {
		for (RateSubscriber subscriber : subscribers) {
			subscriber.stop();
		}
		subscribers.clear();
		for (RateAnalyser analyser : analysers.values()) {
			analyser.stop();
		}
		analysers.clear();
		RatePublisher p = publisher.getAndSet(null);
		if (p != null) {
			p.stop();
		}
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(new StringBuilder(getClass().getSimpleName()).append(
					" was successfully stopped").toString());
		}
	}

	public RatePublisher getPublisher() {
		return publisher.get();
	}

	public void setPublisher(RatePublisher publisher) {
		this.publisher.set(publisher);
	}

	public RateAnalysisConfig getConfig(String currencyPair) {
		return configs.get(currencyPair);
	}

	// WARN using this method for validation purpose expects that there is only
	// ONE counter party setting for that currency pair
	public CpSpotRateInfo getLatestRate(String currencyPair) {
		return latestRates.get(currencyPair);
	}

	/**
	 * For example, a rate for one pair arriving on a destination configured only for another pair
	 * is dropped, as is any rate with a missing or empty counterparty or pair.
	 */
	private boolean accept(String destination, CpSpotRateInfo rate) {
		if (rate == null) {
			return false;
		}
		if (rate.getCounterPartyId() == null
				|| rate.getCounterPartyId().equals("")) {
			return false;
		}
		if (rate.getCurrencyPair() == null
				|| rate.getCurrencyPair().equals("")) {
			return false;
		}
		final String currencyPair = rate.getCurrencyPair();
		final RateAnalysisConfig cfg = configs.get(currencyPair);
		if (cfg == null) {
			return false;
		}
		if (!cfg.getDestinations().contains(destination)) {
			return false;
		}
		return true;
	}

	private class Listener implements RateListener {
		public Listener() {
			super();
		}

		public void onMessage(String destination, CpSpotRateInfo rate) {
			try {
				if (!accept(destination, rate)) {
					return;
				}
				if (LOGGER.isInfoEnabled()) {
					StringBuilder sb = new StringBuilder();
					sb.append("offering rate: ").append(rate.toGrossString());
					LOGGER.info(sb.toString());
				}
				// Stored before the offer, so the rate is recorded as latest even if queueing it
				// to the analyser fails.
				latestRates.put(rate.getCurrencyPair(), rate);
				analysers.get(rate.getCurrencyPair()).offer(rate);
				if (LOGGER.isInfoEnabled()) {
					StringBuilder sb = new StringBuilder();
					sb.append("rate was successfully offered, id: ").append(rate.getFxPriceId());
					LOGGER.info(sb.toString());
				}
			} catch (Exception e) {
				LOGGER.error(new StringBuilder(
						"failed to offer rate: ").append(rate).toString(), e);
			}
		}
	}
}
