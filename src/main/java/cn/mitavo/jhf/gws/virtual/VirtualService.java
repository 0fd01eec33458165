/*
 * Runs the virtual gateway as one lazily created service object that wires up and tears down its
 * messaging endpoints. startService starts the scheduled jobs and builds a rate sender. It then
 * builds a rate receiver whose callback forwards each quote through that sender. When the trade
 * tunnel is enabled, it also builds a trade response sender and a trade request receiver whose
 * callback answers through it. The callbacks fetch these senders through getInstance and the
 * getters, so each sender must exist before the callback that uses it.
 */
package cn.mitavo.jhf.gws.virtual;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.exception.CPConnectException;
import cn.mitavo.jhf.gws.common.exception.GWException;
import cn.mitavo.jhf.gws.common.factory.FXMsgTransFactory;
import cn.mitavo.jhf.gws.common.fxtrans.FXMessageReceiver;
import cn.mitavo.jhf.gws.common.fxtrans.FXRateSender;
import cn.mitavo.jhf.gws.common.fxtrans.FXTradeSender;
import cn.mitavo.jhf.gws.common.service.Serviceable;
import cn.mitavo.jhf.gws.common.util.SchduleSeason;
import cn.mitavo.jhf.gws.virtual.callback.AgentRateCallback;
import cn.mitavo.jhf.gws.virtual.callback.VRFXTradeCallback;
import cn.mitavo.jhf.gws.virtual.common.VRProperty;

import org.apache.commons.logging.Log;

public class VirtualService implements Serviceable {

	/**
	 * Set once by getInstance; the private constructor leaves that method as the only way to
	 * obtain the service.
	 */
	private static VirtualService instance = null;
	private static final Log log = LogUtil
			.getLog(VirtualService.class);

	private SchduleSeason job = null;
	private FXRateSender rateSender = null;
	private FXMessageReceiver rateReceiver = null;
	private FXMessageReceiver tradeRequestReceiver = null;
	private FXTradeSender tradeResponseSender = null;

	private VirtualService() {
		log.info("Create object of VirtualService");
	}

	/**
	 * @return VirtualService
	 */
	public static synchronized VirtualService getInstance() {
		// The method is synchronized, so concurrent first calls still create a single instance.
		if (instance == null) {
			instance = new VirtualService();
		}

		return instance;
	}

	/**
	 * @see cn.mitavo.jhf.gws.common.service.Serviceable#startService()
	 */
	@Override
	public void startService() throws GWException {
		try {
			// start up VR gateway program
			log.info("-------------Starting VRGw Service-------------");
			// Numbers the logged start steps, reaching 4 when the trade tunnel is on.
			int c = 0;

			job = SchduleSeason.getInstance();

			// start up the scheduled jobs
			job.startUp();

			// start up the factory
			FXMsgTransFactory msgFactory = FXMsgTransFactory.getInstance();

			// rate sender
			// send the spot rate to the whitelabel station
			log.info(++c + ") -----create rate sender. ");
			// Built before the rate receiver because the rate callback sends every stored quote
			// through getRateSender.
			rateSender = msgFactory.creatRateSender(VRProperty.RATE_FX_TOPIC);

			// rate reciever
			log.info(++c + ") -----create rate receiver. ");
			rateReceiver = new AgentRateReceiver(VRProperty.RATE_REV_TOPIC);

			// add the callback
			rateReceiver.addCallback(new AgentRateCallback(
					VRProperty.RATE_COUNT));

			// if we need trade tunnel
			if (VRProperty.GEN_TRADE_TUNNEL) {
				// trade response sender
				log
						.info(++c
								+ ") -----create trade response sender. ");
				// Must precede construction of the trade callback, whose constructor reads
				// getTradeResponseSender once and keeps that sender.
				tradeResponseSender = msgFactory.createTradeSender();

				// trade request reciever
				log.info(++c
						+ ") -----Create tradeRequestReceiver");
				tradeRequestReceiver = msgFactory
						.creatDppTradeReceiver(VRProperty.ID);

				// add the trade callback
				tradeRequestReceiver.addCallback(new VRFXTradeCallback(
						VRProperty.DPP_COUNT));
			}

			log.info("-------------Started VRGw Service-------------");
		} catch (Exception e) {
			log.error("Start up VR Service error", e);
			// Any failure, including one from the scheduled jobs, becomes a GWException; endpoints
			// built before it stay in their fields for endService to close.
			GWException ex = new GWException(e);
			throw ex;
		}
	}

	/**
	 * @see cn.mitavo.jhf.gws.common.service.Serviceable#endService()
	 */
	@Override
	public void endService() {
		try {
			log.info("-------------Stopping VRGw Service-------------");
			int c = 0;
			// rate receiver closing
			log.info(++c + ") -----destroy rate receiver. ");
			if (rateReceiver != null) {
				// Each close has its own try, so a failing endpoint is logged and the rest still
				// close.
				try {
					rateReceiver.close();
				} catch (Exception e) {
					log.error(" Shut down VR Service error", new CPConnectException(e));
				}
			}

			// rate sender closing
			log.info(++c + ") -----destroy rate sender. ");
			if (rateSender != null) {
				try {
					rateSender.close();
				} catch (Exception e) {
					log.error(" Shut down VR Service error", new CPConnectException(e));
				}
			}

			// trade request closing
			log.info(++c + ") -----destroy trade req receiver. ");
			if (tradeRequestReceiver != null) {
				try {
					tradeRequestReceiver.close();
				} catch (Exception e) {
					log.error(" Shut down VR Service error", new CPConnectException(e));
				}
			}

			// trade response closing
			log.info(++c + ") -----destroy trade res sender. ");
			if (tradeResponseSender != null) {
				try {
					tradeResponseSender.close();
				} catch (Exception e) {
					log.error(" Shut down VR Service error", new CPConnectException(e));
				}
			}

			// closing the scheduled jobs
			log.info(++c + ") clear cron job. ");
			// Endpoints never created stay null and are skipped, e.g. both trade fields when the
			// tunnel is off.
			if (job != null) {
				job.close();
			}

			log.info("-------------Stopped VRGw Service-------------");
		} catch (Exception e) {
			// endService never throws; a failure such as one from job.close is only logged.
			CPConnectException cpce = new CPConnectException(e);
			log.error(" Shut down VR Service error", cpce);
		}
	}

	public FXRateSender getRateSender() {
		return rateSender;
	}

	/**
	 * Stays null when the trade tunnel is disabled or the service has not started.
	 */
	public FXTradeSender getTradeResponseSender() {
		return tradeResponseSender;
	}

}
