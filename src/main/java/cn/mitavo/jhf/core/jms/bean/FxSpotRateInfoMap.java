package cn.mitavo.jhf.core.jms.bean;

import java.util.HashMap;

/**
 * Spot rates of the FX dealing system by currency pair, sent as one message.
 */
public class FxSpotRateInfoMap extends HashMap<String, FxSpotRateInfo> {
	private static final long serialVersionUID = 1L;
}
