/*
 * Lazily created singleton that starts and stops the counterparty gateway. startService builds the
 * outbound senders from FXMsgTransFactory, connects through DKIBServiceImplement with rate and
 * deal callbacks, then opens the inbound trade request receiver and starts the SchduleSeason job;
 * endService releases these in its own order. Other classes get the senders through the getters,
 * and setConnectStatus publishes connection changes for the configured counterparty id through the
 * status sender, called from DKIBDataContainer.setDmConnected.
 */
package cn.mitavo.jhf.gws.dkib;

import cn.mitavo.jhf.core.jms.SimpleSender;
import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.core.util.PropertiesLoader;
import cn.mitavo.jhf.gws.common.exception.CPConnectException;
import cn.mitavo.jhf.gws.common.exception.FXMessageException;
import cn.mitavo.jhf.gws.common.exception.GWException;
import cn.mitavo.jhf.gws.common.factory.FXMsgTransFactory;
import cn.mitavo.jhf.gws.common.fxtrans.FXMessageReceiver;
import cn.mitavo.jhf.gws.common.fxtrans.FXRateSender;
import cn.mitavo.jhf.gws.common.fxtrans.FXTradeSender;
import cn.mitavo.jhf.gws.common.service.Serviceable;
import cn.mitavo.jhf.gws.common.util.ChangeCpStatus;
import cn.mitavo.jhf.gws.common.util.SchduleSeason;
import cn.mitavo.jhf.gws.dkib.callback.DKIBCPDealCallback;
import cn.mitavo.jhf.gws.dkib.callback.DKIBFXTradeCallback;
import cn.mitavo.jhf.gws.dkib.callback.DKIBRateCallback;
import cn.mitavo.jhf.gws.dkib.cpop.DKIBServiceImplement;
import cn.mitavo.jhf.gws.dkib.util.XMLLogManagement;
import cn.mitavo.jhf.gws.dkib.util.XMLLogWriter;
import cn.mitavo.jhf.ratecheck.bugrate.BugRateFactory;
import cn.mitavo.jhf.ratecheck.bugrate.BugRateWorkThread;

import org.apache.commons.logging.Log;

/**
 * Service that provide access to DKIB API.
 * There will be one instance of <code>DKIBService</code> in
 * the system.
 */
public class DKIBService implements Serviceable
{
	/** The _instance. */
	private static DKIBService _instance;

	/** The LOG. */
	private static final Log LOG =LogUtil.getLog(DKIBService.class);
	
	
	/** The trade request receiver. */
	private FXMessageReceiver tradeRequestReceiver = null;
	/** The trade response sender. */
	private FXTradeSender tradeResponseSender = null;
	/** The rate sender. */
	private FXRateSender rateSender = null;
	/** The BugRate WorkThread*/
	private BugRateWorkThread bugrate = null;
	/** The Status Sender. */
	private SimpleSender statusSender = null;
	
	/** The Schdule Season */
	private SchduleSeason job =null;

	private DKIBService()
	{
		LOG.info("Create object of DKIBService");
	}
	
	/**
	 * Gets the single instance. 
	 *
	 * @return single instance of DKIBService
	 */
	public static synchronized DKIBService getInstance()
	{
		if (_instance == null)
		{
			_instance = new DKIBService();
		}
		return _instance;
	}
	
	/* (non-Javadoc)
	 * @see cn.mitavo.jhf.gws.common.service.Serviceable#startService()
	 */
	public void startService() throws GWException 
	{
		try
		{
			// Any casing of true enables the XML log housekeeping; the store-day setting is passed
			// as a negative count, so 7 becomes -7.
			if(DKIBProperty.XMLLogPersistSwitchValue.equalsIgnoreCase("true"))
			{
				XMLLogManagement management = new XMLLogManagement(DKIBProperty.XMLLogPersistStoreDay * (-1));
				management.initializeContext(DKIBProperty.XML_LOG_FILE);
				management = null;
			}
			// The bug-rate work thread is built from the properties file named by
			// BugRatePropertiesFile and kept for endService to shut down.
			bugrate = BugRateFactory.initService(PropertiesLoader.getProperties(DKIBProperty.BugRatePropertiesFile));
			
		 	LOG.info(" 1 Create MessageSendFactory");
			FXMsgTransFactory messageSendFactory = FXMsgTransFactory.getInstance();
			
			LOG.info(" 2 Create CPStatusSender");
			statusSender = messageSendFactory.createStatusSender();
			
			LOG.info(" 3 Create rateSender");
			rateSender = messageSendFactory.creatRateSender("topic/gwCounterPartyDRRateTopic");

			LOG.info(" 4 Create tradeResponseSender");
			tradeResponseSender = messageSendFactory.createTradeSender();
			
			LOG.info(" 5 Connect to Dresdner Kleinwort");
			// The counterparty connection is set up before the trade request receiver is created,
			// so if connecting throws, startService fails before any trade request listener
			// exists.
			initDrAPIContext();

			
			LOG.info(" 6 Create tradeRequestReceiver");
			tradeRequestReceiver = messageSendFactory.creatDppTradeReceiver(DKIBProperty.COUNTERPARTY_ID);
			// The trade callback gets the TRADE_COUNT setting; the API rate and deal callbacks get
			// TQ_COUNT and TRADE_COUNT in initDrAPIContext.
			DKIBFXTradeCallback tradeRequestCallback = new DKIBFXTradeCallback(DKIBProperty.TRADE_COUNT);
			tradeRequestReceiver.addCallback(tradeRequestCallback);
			
			LOG.info(" 7 Destroy messageSendFactory");
			messageSendFactory = null;
			
			job = SchduleSeason.getInstance();
			job.startUp();
			
			LOG.info("-------------Started Dresdner Kleinwort Service-------------");
		}
		catch (FXMessageException fxme) 
        {
        	// FXMessageException and CPConnectException are logged and rethrown unchanged; any
        	// other exception is wrapped in a GWException.
        	LOG.error("Start up Dresdner Kleinwort Service error", fxme);
            throw fxme;
        }
        catch (CPConnectException cpce) 
        {
        	LOG.error("Start up Dresdner Kleinwort Service error", cpce);
        	throw cpce;
        }
        catch (Exception e) 
        {
        	LOG.error("Start up Dresdner Kleinwort Service error", e);
            GWException ex = new GWException(e);
            throw ex;
        }
	}

	/**
	 * initialize DrAPI context
	 */
	private void initDrAPIContext() throws Exception,CPConnectException
	{
		// Sets the API log configuration as a system property before the API is initialised.
		System.setProperty("com.fenvolio.dm.log.config-file",
				DKIBProperty.DKIBAPI_LOG_CONFIG_FILE);
		DKIBServiceImplement drService = DKIBServiceImplement.getInstance();
		// When the implementation already reports an initial connection, init, the callback setup
		// and startConnect are all skipped, so a second start does not register callbacks again.
		if (!drService.isInitialConnected())
		{
			// A false result from init becomes a CPConnectException, which startService rethrows
			// as is.
			if (!drService.init(DKIBProperty.DKIBAPI_CONFIG_FILE))
			{
				LOG.error("Dresdner Kleinwort Connect error");
				throw new CPConnectException("Dresdner connect faild.");
			}
			drService.setRateCallback(new DKIBRateCallback(DKIBProperty.TQ_COUNT));
			drService.setDealCallback(new DKIBCPDealCallback(DKIBProperty.TRADE_COUNT));
			// start to connect to the server
			drService.startConnect();
		}		
	}
	
	/* (non-Javadoc)
	 * @see cn.mitavo.jhf.gws.common.service.Serviceable#endService()
	 */
	public void endService() 
	{
		try
		{
			LOG.info(" 1 unsubscribe CCY");
			// Spot pairs are unsubscribed only while the data container reports a live connection.
			if(DKIBDataContainer.getInstance().isDmConnected())
			{
				DKIBSubscribeTask.unsubscribe(DKIBProperty.getFxSpotPairList());
			}
			LOG.info(" 2 Destroy tradeRequestReceiver");
			// Each receiver and sender is closed only if present and then set to null, so a
			// repeated endService skips them; the bug-rate shutdown, the API logout and the XML
			// log writer close run on every call that gets that far.
			if (tradeRequestReceiver != null)
			{
				tradeRequestReceiver.close();
				tradeRequestReceiver = null;
			}

			LOG.info(" 3 Destroy rateSender");
			if (rateSender != null)
			{
				rateSender.close();
				rateSender = null;
			}
			
			if(bugrate != null)
			{
				bugrate.shutdown();
			}
			
			LOG.info(" 4 Destroy CPStatusSender");
			if (statusSender != null)
			{
				statusSender.close();
				statusSender = null;
			}
			
			LOG.info(" 5 Dresdner Logout");
			DKIBServiceImplement.getInstance().endService();
			
			if (tradeResponseSender != null)
			{
				tradeResponseSender.close();
				tradeResponseSender = null;
			}
			
			XMLLogWriter.getInstance().close();
			
			LOG.info(" 6 Clear Cron");
			if (job != null)
			{
				job.close();
				job = null;
			}
			
			LOG.info("------------Ended Dresdner Kleinwort Service------------");
		}
		catch (Exception e) 
        {
			// Any exception skips the remaining shutdown steps; it is logged wrapped in
			// CPConnectException and not thrown to the caller.
			CPConnectException cpce = new CPConnectException(e); 
        	LOG.error("Shut down Dresdner Kleinwort Service error", cpce);
        }
	}

	/**
	 * Gets the rate sender.
	 * 
	 * @return the rate sender
	 */
	public FXRateSender getRateSender()
	{
		return rateSender;
	}
	
	/**
	 * Gets the trade response sender.
	 * 
	 * @return the trade response sender
	 */
	public FXTradeSender getTradeResponseSender()
	{
		return tradeResponseSender;
	}
	
	/**
	 * Set connect status.
	 */
	public void setConnectStatus(boolean status,String reason)
	{
		LOG.info("setConnectStatus to " + status + " Reason is " + reason);
		try 
		{
			// Reads the status sender from the singleton, so the status goes out through the
			// sender created in startService; a GWException is printed and logged but not passed
			// to the caller.
			ChangeCpStatus.changeStatus(DKIBProperty.COUNTERPARTY_ID, status,
				reason, getInstance().getStatusSender());
		} 
		catch (GWException e) 
		{
			e.printStackTrace();
			LOG.error("Change CP status Error", e);
		}
	}
	
	/**
	 * Gets the Status sender.
	 * 
	 * @return the Status sender
	 */
	public SimpleSender getStatusSender()
	{
		return statusSender;
	}
	
	public BugRateWorkThread getBugrate() 
	{
		return bugrate;
	}	
	

}
