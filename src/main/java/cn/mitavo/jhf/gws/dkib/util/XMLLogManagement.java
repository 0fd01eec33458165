package cn.mitavo.jhf.gws.dkib.util;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.gws.dkib.DKIBDataContainer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * XML log manager: restores the data container from the XML log
 * and prepares the log writer.
 */
public class XMLLogManagement {
	private final Logger logger = LoggerFactory.getLogger(XMLLogManagement.class);
	/**
	 * log reader
	 */
	private XMLLogReader logReader;
	
	/**
	 * log writer
	 */
	private XMLLogWriter logWriter;
	
	/**
	 * data container
	 */
	private DKIBDataContainer dataContainer;
	
	/**
	 * day offset used to select the entries that are logged again
	 */
	private int storeDay;
	
	/**
	 * storeDay is added to the current date, so a negative value looks back. For example, -3 keeps
	 * only requests made in the last three days.
	 */
	public XMLLogManagement(int day) {
		storeDay = day;
		logReader = new XMLLogReader();
		dataContainer = DKIBDataContainer.getInstance();
		logger.debug("XMLLogManagement running...");
	}
	
	/**
	 * Initializes the data container from the XML log.
	 *@param fileName
	 *@return
	 *@throws IOException
	 *@throws ParserConfigurationException
	 *@throws SAXException
	 */
	public boolean initializeContext(String fileName) throws IOException, ParserConfigurationException, SAXException {
		// read xml log.
		if (logReader.readLogBuffer(fileName)) {
			// convert to data structure.
			ConcurrentHashMap<String, GwCpTradeRequestInfo> hashMap = logReader.dealXMLLog();
			// update data container.
			dataContainer.setSpotDealRequestMap(hashMap);
			// delete previous backup file.
			deleteFile(fileName + ".bak");
			// back up the old file.
			backupFile(fileName, fileName + ".bak");
			// delete
			deleteFile(fileName);
		}
		// initialize the log writer.
		logWriter = XMLLogWriter.getInstance();
		// The old log was deleted above, so this normally starts a new file with a fresh header.
		// Only the first call on the writer singleton opens a file; later calls return false.
		logWriter.initializeEnvironment(fileName);
		// log request map.
		logCurrentStat();
		// close logReader.
		logReader = null;
		return true;
	}

	/**
	 * Writes the requests still to be handled to the log file.
	 */
	private void logCurrentStat() {
		// The base is now plus storeDay days, at the same time of day. For example, storeDay = -2
		// at 10:00 on the 12th gives 10:00 on the 10th. Only requests strictly after that are
		// written.
		GregorianCalendar calendarBase = new GregorianCalendar();
		GregorianCalendar calendar = new GregorianCalendar();
		// shift the base date by storeDay days.
		calendarBase.add(GregorianCalendar.DATE, storeDay);

		GwCpTradeRequestInfo bean = null;
		String id = null;
		// open keys.
		Enumeration<String> requestID = dataContainer.getSpotDealRequestMap().keys();
		// get items.
		while (requestID.hasMoreElements()) {
			// The trimmed id serves as both the lookup key and the logged key.
			id = requestID.nextElement().trim();
			// get data bean.
			bean = dataContainer.getSpotDealRequestMap().get(id);
			// get requestTime.
			calendar.setTime(bean.getRequestTime());
			// only requests later than the base date are written.
			if (calendarBase.before(calendar)) {
				// Each kept request is queued on the writer with stat PUT, so it may reach the
				// file after this method returns.
				XMLLogBean logBean = new XMLLogBean();
				// setinformation.
				logBean.setBean(bean);
				logBean.setKey(id);
				// PUT status.
				logBean.setStat("PUT");
				// write to file.
				logWriter.write(logBean);
			}
		}
	}
	
	/**
	 * Deletes a file.
	 *@param fileName
	 *@return
	 */
	private boolean deleteFile(String fileName) {
		// A missing file counts as deleted. A directory at the path returns false.
		boolean result = false;
		File file = new File(fileName);
		if (!file.exists()) {
			result = true;
		} else if (file.isFile()) {
			// delete file.
			result = file.delete();
		}
		return result;
	}
	
	/**
	 * The target is truncated and overwritten. Any failure is logged and returns false. The caller
	 * ignores this result and deletes the source anyway.
	 */
	private boolean backupFile(String sourceFile, String targetFile) {
		// read origin file.
		try (FileInputStream in = new FileInputStream(sourceFile)) {
            File file = new File(targetFile);

            // if not exist, cerate it.
            if (!file.exists()) {
                file.createNewFile();
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                byte[] buff = new byte[1024];
                int len;
                while ((len = in.read(buff)) != -1) {
                    // write buffer
                    for (int i = 0; i < len; i++) {
                        out.write(buff[i]);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            logger.error("while back-up file error, exception message - " + e);
            return false;
        }
    }
}
