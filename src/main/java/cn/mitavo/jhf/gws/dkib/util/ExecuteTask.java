/*
 * Timer task that MarketClosedCaretaker schedules once no spot pair is ACTIVE. When enabled, it
 * rotates the XML log, then reapplies the spot-pair subscription, and finally re-initializes the
 * caretaker so it watches market status again. On a caught failure it still re-initializes the
 * caretaker and logs both errors.
 */
package cn.mitavo.jhf.gws.dkib.util;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.dkib.DKIBProperty;
import cn.mitavo.jhf.gws.dkib.DKIBSubscribeTask;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimerTask;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.xml.sax.SAXException;

class ExecuteTask extends TimerTask{
	
	private static Log LOG = LogUtil.getLog(ExecuteTask.class);  
	
	private SimpleDateFormat sdf;
	
	private MarketClosedCaretaker caretaker;
	
	public ExecuteTask(MarketClosedCaretaker caretaker){
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		this.caretaker = caretaker;
	}
	
	@Override
	public void run() {
		try{
			StringBuilder sb = new StringBuilder();
			Date date = new Date();
			date.setTime(System.currentTimeMillis());
			sb.append("MarketClosedCaretaker automate subscribe at ").append(sdf.format(date)).append(".");
			LOG.info(sb.toString());
			
			// When XML log persistence is switched on, the writer is closed, and a new
			// XMLLogManagement receives the negated store-day count (for example, 7 becomes -7)
			// and initializes from the log file.
			if (DKIBProperty.XMLLogPersistSwitchValue.equalsIgnoreCase("true")) {
				XMLLogWriter.getInstance().close();
				XMLLogManagement management = new XMLLogManagement(DKIBProperty.XMLLogPersistStoreDay * -1);
				management.initializeContext(DKIBProperty.XML_LOG_FILE);
				management = null;
			}
			// Resubscribes every configured spot pair with the same call that onConnectionOK uses.
			DKIBSubscribeTask.resetSubscribe(DKIBProperty.getFxSpotPairList());
			
			// This sets initialized back to true. If an earlier step throws, the error handler
			// calls it instead so the caretaker accepts updates again.
			caretaker.initialize();
		}catch(RuntimeException e){
			// Only runtime exceptions and these three checked types are caught; an Error would
			// escape and end the Timer thread.
			logExceptionInfo(e);
		}catch(IOException e){
			logExceptionInfo(e);
		}catch(ParserConfigurationException e){
			logExceptionInfo(e);
		}catch(SAXException e){
			logExceptionInfo(e);
		}
	}
	
	/**
	 * Logs the failure time and exception, then retries caretaker.initialize; a second failure is
	 * only logged, so run never throws from this path.
	 */
	private void logExceptionInfo(Exception e){
		StringBuilder sb = new StringBuilder();
		Date date = new Date();
		date.setTime(System.currentTimeMillis());
		sb.append("MarketClosedCaretaker automate subscribe error at ").append(sdf.format(date)).append(" !");
		LOG.warn(sb.toString(), e);
		try{
			caretaker.initialize();
		}catch(Exception ex){
			LOG.warn("MarketClosedCaretaker initialize error.", ex);
		}
	}
}
