package cn.mitavo.jhf.gws.dkib.util;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Log reader used during system initialization.
 */
public class XMLLogReader {
	private final Logger logger = LoggerFactory.getLogger(XMLLogReader.class);

	/**
	 * buffer holding the file content.
	 */
	private StringBuffer buff = null;

	/**
	 * xml log handler
	 */
	private XMLLogHandler handler;
	
	private static XMLLogReader logReader;

	/**
	 * Constructor.
	 */
	public XMLLogReader() {
		logger.debug("XMLLogReader running...");
		buff = new StringBuffer();
		// initialize xml log handler.
		handler = new XMLLogHandler();
		// Each new reader replaces the static instance returned by getInstant.
		logReader = this;
	}
	
	/**
	 * return the instance of XMLLogReader.
	 * @return
	 */
	public static XMLLogReader getInstant() {
		return logReader;
	}

	/**
	 * Reads the file into the buffer.
	 *@param fileName
	 *@return
	 * @throws IOException 
	 */
	public boolean readLogBuffer(String fileName) throws IOException {
		File file = new File(fileName);
		// check file.
		if (!file.exists() || !file.isFile()) {
			return false;
		}
		// Lines are concatenated without separators, and the whole file is held in memory until
		// dealXMLLog parses it.
		BufferedReader in = new BufferedReader(new FileReader(fileName));
		try {
			String line = in.readLine();
			String lastLine = null;
			// read line by line.
			while (line != null) {
				// append line.
				buff.append(line);
				lastLine = line;
				line = in.readLine();
			}
			// An empty file holds nothing to restore; the writer starts it afresh.
			if (lastLine == null) {
				return false;
			}
			// A writer stopped without close() leaves no closing tag. Appending one lets a file cut
			// after a complete item still parse.
			if (!lastLine.equalsIgnoreCase("</map>")) {
				logger.info("XML document structure error, try to repair...");
				buff.append("</map>");
			}
		} finally {
			// files close.
			in.close();
		}
		return true;
	}

	/**
	 * Converts the XML content into the data structure.
	 *@return
	 *@throws ParserConfigurationException 
	 *@throws SAXException 
	 *@throws IOException 
	 */
	public ConcurrentHashMap<String, GwCpTradeRequestInfo> dealXMLLog() throws ParserConfigurationException, SAXException, IOException {
		// get SAXParserFactory.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// the internal DTD is kept, external entities are not resolved.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// The inline DOCTYPE written by XMLLogWriter is still read; only external entities are
		// turned off. readLogBuffer must have filled the buffer first.
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// create parser.
		SAXParser saxParser = factory.newSAXParser();
		// create inputSource.
		InputSource iSrc = new InputSource(new StringReader(buff.toString()));
		// start parsing.
		saxParser.parse(iSrc, handler);
		// finish and return.
		return handler.getStatusMap();
	}
}
