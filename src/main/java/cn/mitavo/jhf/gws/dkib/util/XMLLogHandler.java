/*
 * SAX handler that rebuilds a map of trade request records from an XML log made of key and value
 * elements. Each key carries a stat attribute: PUT stores the parsed value, REPLACE overwrites
 * only an existing key, and REMOVE queues the key for deletion. Text is buffered per element and
 * cleared when a value ends, so a key must come before its value. Queued removals are applied at
 * endDocument, after every put and replace, and getStatusMap then returns the result.
 */
package cn.mitavo.jhf.gws.dkib.util;

import cn.mitavo.jhf.core.jms.bean.GwCpTradeRequestInfo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class XMLLogHandler extends DefaultHandler {
	
	private final Logger logger = LoggerFactory.getLogger(XMLLogHandler.class);
	
	public static final String STAT_CONSTANT_PUT = "PUT";

	public static final String STAT_CONSTANT_REPLACE = "REPLACE";

	public static final String STAT_CONSTANT_REMOVE = "REMOVE";
	
	/**
	 * True between the start and end of a key element, so characters appends to the key buffer.
	 */
	private boolean keyName = false;
		
	/**
	 * True from the start of a value element until endElement has processed it.
	 */
	private boolean valueName = false;
	
	/**
	 * The stat attribute of the latest key element; it applies to the following value, and is null
	 * when the attribute is missing, in which case that value changes nothing.
	 */
	private String stat=null;
	
	private StringBuilder key=null;
	
	private StringBuilder value=null;
	
	/**
	 * Keys marked REMOVE, held until endDocument.
	 */
	private List<String> list = null;
	
	private ConcurrentHashMap<String, GwCpTradeRequestInfo> statusMap;	
	
	public XMLLogHandler() {
		super();
		this.value = new StringBuilder();
		this.key = new StringBuilder();
		this.list = new ArrayList<String>();
		this.statusMap = new ConcurrentHashMap<String, GwCpTradeRequestInfo>(); 
	}
	
	/**
	 * Parses text such as "CpCoverId|C1, Side|1": commas separate fields, a pipe separates each
	 * name from its value, names match case-insensitively, and unknown names are skipped. The text
	 * "null" in any case returns null, any parse error such as a non-numeric Side is logged and
	 * also returns null, and empty text yields a bean with no fields set.
	 */
	private GwCpTradeRequestInfo generateBean(String beanText){
		if (beanText.equalsIgnoreCase("null"))return null;
		String temp = null;
		try {
			GwCpTradeRequestInfo bean = new GwCpTradeRequestInfo();
			StringTokenizer st_bean = new StringTokenizer(beanText, ",");
			int count = st_bean.countTokens();
			if(count > 0){
				for (int i = 0; i < count; i++) {
					temp = st_bean.nextToken().trim();
					StringTokenizer st_field = new StringTokenizer(temp, "|");
					for (int n = 0; n < st_field.countTokens(); n++) {
						String field = st_field.nextToken().trim();
						String field_value = st_field.nextToken().trim();
						if (field.equalsIgnoreCase("CpCoverId"))
							bean.setCpCoverId(field_value);
						if (field.equalsIgnoreCase("PriceId"))
							bean.setPriceId(field_value);
						if (field.equalsIgnoreCase("CurrencyPair"))
							bean.setCurrencyPair(field_value);
						if (field.equalsIgnoreCase("CounterpartyId"))
							bean.setCounterpartyId(field_value);
						if (field.equalsIgnoreCase("Side"))
							bean.setSide(Integer.parseInt(field_value));
						if (field.equalsIgnoreCase("Rate"))
							bean.setRate(new BigDecimal(field_value));
						if (field.equalsIgnoreCase("Amount"))
							bean.setAmount(new BigDecimal(field_value));
						if (field.equalsIgnoreCase("RequestTime"))
							bean.setRequestTime(new Date(Long.parseLong(field_value)));
						if (field.equalsIgnoreCase("ValueDate"))
							bean.setValueDate(field_value);
					}
				}
				return bean;
			}else{
				return bean;
			}
		} catch (Exception e) {
			logger.info(new StringBuilder("generate Bean error. string message - [ ").append(beanText)
					.append(" ][").append(temp).append("]").append(e).toString());
			return null;
		}
	}
	
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (qName.equalsIgnoreCase("key")) {
			keyName = true;
			stat = attributes.getValue("stat");
		}
		if (qName.equalsIgnoreCase("value")) {
			valueName = true;
		}
	}
	/**
	 * SAX may deliver an element's text in several chunks, so both buffers append rather than
	 * assign.
	 */
	public void characters(char ch[], int start, int length)
			throws SAXException {
		if (keyName) {
			key.append(ch, start, length);
		}
		if (valueName) {
			value.append(ch, start, length);
		}
	}
	public void endElement(String uri, String localName, String name) {
		if (name.equalsIgnoreCase("key")) {
			keyName = false;
		}
		if (name.equalsIgnoreCase("value")) {
			// The value is parsed before stat is checked, so REMOVE values are parsed too, and a
			// failed parse makes PUT and REPLACE skip the entry.
			GwCpTradeRequestInfo bean = generateBean(value.toString());
			if (STAT_CONSTANT_PUT.equalsIgnoreCase(stat)) {
				if (bean != null) {
					statusMap.put(key.toString(), bean);
				}
			}else if (STAT_CONSTANT_REMOVE.equalsIgnoreCase(stat)) {
				list.add(key.toString().trim());
			}else if(STAT_CONSTANT_REPLACE.equalsIgnoreCase(stat)){
				// REPLACE never adds an entry: a key not already put earlier in this document is
				// ignored.
				if (bean != null && statusMap.containsKey(key.toString())) {
					statusMap.replace(key.toString(), bean);	
				}
			}
			valueName = false;
			// Clearing both buffers here means the next key and value pair starts empty.
			key.delete(0, key.length());
			value.delete(0, value.length());
		}
	}
	/**
	 * Removals run last, so a REMOVE takes effect even when the same key is put again later in the
	 * same document.
	 */
	public void endDocument() throws SAXException {
		String keyTemp = null;
		Iterator<String> it = list.iterator();
		while (it.hasNext()) {
			keyTemp = it.next().trim();
			if (statusMap.containsKey(keyTemp)) {
				statusMap.remove(keyTemp);
			}	
		}
		logger.info("end to XML parse...");
	}
	public void startDocument() throws SAXException {
		logger.info("start to parse XML document...");
	}
	/**
	 * Returns the live map, not a copy, and it is filled only after a parse has run this handler.
	 */
	public ConcurrentHashMap<String, GwCpTradeRequestInfo> getStatusMap() {
		return statusMap;
	}	
}
