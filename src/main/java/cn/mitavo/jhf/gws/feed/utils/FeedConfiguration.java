/*
 * Points the base configuration at GwFeedConfig.properties, which FeedRateCallback also reads, and
 * names its topic and thread-count keys.
 */
package cn.mitavo.jhf.gws.feed.utils;

import cn.mitavo.jhf.core.util.AbstractConfiguration;

public class FeedConfiguration extends AbstractConfiguration {

	public static final String RateReceiverTopic = "RateReceiverTopic";
	public static final String RateSenderTopic = "RateSenderTopic";
	public static final String ThreadCount = "ThreadCount";

	public static final String FILE = "GwFeedConfig.properties";

	protected String getConfigFile() {
		return FILE;
	}

}
