/*
 * Holds reason code constants and, once during class initialization, loads a message text for each
 * of them from an XML resource on the system class path. The static block reflects over this
 * class's own fields. For each public one it reads the root's child element of the same name and
 * stores its text under the field name. getMessage maps a bare code to that key, so the XML needs
 * one element per public constant.
 */
package cn.mitavo.jhf.gws.ctts.message;

import cn.mitavo.jhf.core.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Reason code constants; their messages are loaded from reasoncode.xml,
 * one element per public field name.
 */

public class ReasonCode {
  /**
   * Each public field name is also the XML element name and map key, so a new constant needs a
   * matching element.
   */
  public static final String code0000 = "0000";
  public static final String code0001 = "0001";
  public static final String code0002 = "0002";
  public static final String code0003 = "0003";
  public static final String code0004 = "0004";
  public static final String code0005 = "0005";
  public static final String code0006 = "0006";
  public static final String code0007 = "0007";
  public static final String code0008 = "0008";
  public static final String code0009 = "0009";
  public static final String code0010 = "0010";
  public static final String code0011 = "0011";
  public static final String code0012 = "0012";
  public static final String code0013 = "0013";
  public static final String code0014 = "0014";
  public static final String code0015 = "0015";
  public static final String code0016 = "0016";
  public static final String code0017 = "0017";
  public static final String code0018 = "0018";
  public static final String code0019 = "0019";
  public static final String code0020 = "0020";
  public static final String code0021 = "0021";
  public static final String code0022 = "0022";
  public static final String code0023 = "0023";
  public static final String code0024 = "0024";
  public static final String code0025 = "0025";
  public static final String code0026 = "0026";
  public static final String code0027 = "0027";
  public static final String code0028 = "0028";
  public static final String code0029 = "0029";
  public static final String code0030 = "0030";
  public static final String code0032 = "0032";
  public static final String code0033 = "0033";
  public static final String code0034 = "0034";
  
  private static String propertyFileName = "cn/mitavo/jhf/gws/ctts/message/reasoncode.xml";

  private static Map<String,String> map = new HashMap<String,String>();
  
  private static Log log = LogUtil.getLog(ReasonCode.class);
  
  static {
    InputStream inputStream = 
      ClassLoader.getSystemResourceAsStream(propertyFileName);
    try {
      SAXReader reader = new SAXReader();
      Document document = reader.read(inputStream);
      Element root = document.getRootElement();
      log.info("load reason code message");
      for (Field f : ReasonCode.class.getDeclaredFields()) {
    	// Skips the private fields (resource path, map and logger), which are also declared in
    	// this class.
    	if ((f.getModifiers() & Modifier.PUBLIC) != 0) {
          String key = f.getName();
          // selectSingleNode returns null when no element matches, and the resulting
          // NullPointerException is not caught here, so class initialization fails.
          String value = root.selectSingleNode(key).getText();
          map.put(key, value);
          log.info(key+" "+value);
    	}
      }
    } catch (DocumentException e) {
      log.error(e, e);
    } finally {
      try {
        if (inputStream != null) {
          inputStream.close();
        }
      } catch (IOException e) {
        log.error(e, e);
      }
    }
  }
  
  /**
   * Prefixes "code", so getMessage("0005") looks up code0005; a code with no constant, such as
   * "0031", returns null.
   */
  public static String getMessage(String code) {
	  return map.get("code"+code);
  }
}
