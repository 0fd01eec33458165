/*
 * Appends trade-request entries to an XML log file. initializeEnvironment opens the file for
 * appending and writes the XML declaration, an internal DTD and the opening map tag. write only
 * queues a message through the inherited enQueue, while dealItem turns one XMLLogBean into a
 * single item line and flushes it. close stops the superclass, writes the closing map tag and
 * clears the shared static instance. initializeEnvironment must run before any dealItem, since
 * bufferedWriter stays null until then.
 */
package cn.mitavo.jhf.gws.dkib.util;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes log entries to the file.
 */
public class XMLLogWriter extends AsynchCallback {
	private final Logger logger = LoggerFactory.getLogger(XMLLogReader.class);
	/**
	 *bufferedWriter
	 */
	private BufferedWriter bufferedWriter;
	/**
	 * newline char.
	 */
	private String lineSeparator = System.getProperty("line.separator");

	/**
	 * current file name
	 */
	private String currentFileName;
	
	private static XMLLogWriter writer = null;
	
	/**
	 * protected Constructor.
	 */
	protected XMLLogWriter() {
		super(2);
	}

	/**
	 * Returns the instance.
	 */
	public static XMLLogWriter getInstance() {
		if (writer == null) {
			writer = new XMLLogWriter(); 
		}
		return writer;
	}
	
	/**
	 * Clearing the static field makes the next getInstance build a fresh writer whose
	 * currentFileName is null, so initializeEnvironment can then open a file again.
	 */
	public boolean close() throws IOException {
		stop();
		if (bufferedWriter != null) {
			bufferedWriter.write(writerLogTail());
			bufferedWriter.flush();
			bufferedWriter.close();
		}
		bufferedWriter = null;
		writer = null;
        return true;
    }

	/**
	 * it is called in XMLLogManagement.
	 * @param file String
	 * @return true, or false if already initialized
	 * @throws IOException 
	 */
	public boolean initializeEnvironment(String file) throws IOException {
		// Guards against a second initialization of the same instance; the existing writer and
		// file are kept unchanged.
		if (currentFileName != null) {
			// create false.
			return false;
		}
		// Append mode means that, if the file still has content, the new header is written after
		// it rather than replacing it.
		FileWriter fileWriter = new FileWriter(file, true);
		bufferedWriter = new BufferedWriter(fileWriter);
		currentFileName = file;
		// start write log head.
		bufferedWriter.write(writeLogHead());
		// flush.
		bufferedWriter.flush();
		return true;
	}

	/**
	 * write xml head.
	 * @return
	 */
	private String writeLogHead() {
		StringBuilder buff = new StringBuilder();
		buff.append("<?xml version=\"1.0\"?>\n").append(
                "<!DOCTYPE map [\n").append(
                "  <!ELEMENT map (item)*>\n").append(
                "  <!ELEMENT item (key,value)>\n").append(
                "  <!ELEMENT key (#PCDATA)>\n").append(
                "  <!ELEMENT value (#PCDATA)>\n").append(
                "  <!ATTLIST key stat CDATA #REQUIRED>\n").append("]>\n").append(
                "<map>\n");
		return buff.toString();
	}

	/**
	 * write xml tail.
	 * @return String
	 */
	private String writerLogTail() {
		StringBuilder buff = new StringBuilder();
		// close
		buff.append("</map>\n");
		return buff.toString();
	}

	public void write(Serializable msg) {
		enQueue(msg);
	}

	private static String escapeXml(String s) {
		// The ampersand is replaced first so the entities added by the later replacements are not
		// escaped a second time; for example a<b becomes a&lt;b.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	/**
	 * Builds the bean information string.
	 */
	private String generateBeanLog(GwCpTradeRequestInfo bean) {
		if (bean == null) {
			return "null";
		}
		StringBuilder buff = new StringBuilder();
		// Produces pipe-separated name|value pairs joined by commas, e.g.
		// CpCoverId|C1,PriceId|P1,...; RequestTime is written as epoch milliseconds, and Rate and
		// Amount in plain notation.
		buff.append("CpCoverId|").append(bean.getCpCoverId())
			.append(",PriceId|").append(bean.getPriceId())
			.append(",CurrencyPair|").append(bean.getCurrencyPair())
			.append(",CounterpartyId|").append(bean.getCounterpartyId())
			.append(",Side|").append(bean.getSide())
			.append(",Rate|").append(bean.getRate().toPlainString())
			.append(",Amount|").append(bean.getAmount().toPlainString())
			.append(",RequestTime|").append(bean.getRequestTime().getTime())
			.append(",ValueDate|").append(bean.getValueDate());
		return buff.toString();
	}
	
	public void dealItem(Object workItem) {
		// convert message.
		XMLLogBean logBean = (XMLLogBean)workItem;
		GwCpTradeRequestInfo bean = logBean.getBean();
		
		StringBuilder buff = new StringBuilder();
		// The line follows the DTD in the header: a key carrying the required stat attribute, then
		// a value.
		buff.append("<item>").append("<key stat=\"")
				.append(escapeXml(logBean.getStat().trim()))
				.append("\">").append(escapeXml(logBean.getKey().trim()))
				.append("</key><value>").append(escapeXml(generateBeanLog(bean)))
				.append("</value></item>");
		try {
			// write log to file.
			synchronized (this) {
				bufferedWriter.write(buff.toString() + lineSeparator);
				bufferedWriter.flush();
			}
		} catch (Exception e) {
			try {
				// After the writer is closed and nulled, every later dealItem call fails on the
				// null writer, so each further message is logged here as lost.
				logger.info("XMLLogWriter - can't write log file.  Losed message - ["+buff.toString()+" ]");
				if (bufferedWriter != null) {
					bufferedWriter.close();
					bufferedWriter = null;
				}
			} catch (Exception ex) {
				e.printStackTrace();
			}
		}
	}
}
