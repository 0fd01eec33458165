/*
 * Boots the service from main. startUp first begins and commits an empty transaction to initialize
 * the database session factory. It then loads per-pair settings from rate-analysis.xml in the
 * directory named by the configPath system property and starts a RateAnalyserManager with them. If
 * either step fails, it logs the error, prints the stack trace and exits the JVM with status 1.
 */
package cn.mitavo.jhf.gws.rateanalysis;

import cn.mitavo.jhf.core.dao.util.DbSessionFactory;
import cn.mitavo.jhf.core.util.LogUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.logging.Log;

public final class RateAnalyserStartup {
	private static final Log LOGGER = LogUtil
			.getLog(RateAnalyserStartup.class);
	private static final String CONFIG_FILE = "rate-analysis.xml";

	public RateAnalyserStartup() {
		super();
	}

	public void startUp() {
		try {
			LOGGER.info("initializing main session factory...");
			DbSessionFactory.beginTransaction(100);
			DbSessionFactory.commitTransaction(100);
			LOGGER.info("main session factory was successfully initialized");
		} catch (Exception e) {
			// Rolled back before the process exits.
			DbSessionFactory.rollbackTransaction(100);
			LOGGER.error("failed to initialize main session factory", e);
			e.printStackTrace();
			System.exit(1);
		}
		try {
			LOGGER.info("initializing rate analyser manager...");
			Map<String, RateAnalysisConfig> configs = loadConfigs();
			RateAnalyserManager manager = new RateAnalyserManager(configs);
			manager.start();
			LOGGER.info("rate analyser manager was successfully initialized");
		} catch (Exception e) {
			LOGGER.error("failed to initialize rate analyser manager", e);
			e.printStackTrace();
			System.exit(1);
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, RateAnalysisConfig> loadConfigs()
			throws Exception {
		String configPath = System.getProperty("configPath");
		File file = new File(new StringBuilder(String.valueOf(configPath)).append(
				File.separator).append(CONFIG_FILE).toString());
		LOGGER.info(new StringBuilder("using configuration file: ").append(
				file.getAbsolutePath()).toString());
		XMLConfiguration cfg = null;
		try {
			cfg = new XMLConfiguration(file);
		} catch (ConfigurationException e) {
			throw e;
		}
		Map<String, RateAnalysisConfig> configs = new HashMap<String, RateAnalysisConfig>();
		// The number of currency-pair elements is taken from how many name attributes exist; each
		// pair is then read by its zero-based index, e.g. currency-pairs.currency-pair(0)[@name].
		int ccyCount = cfg.getList("currency-pairs.currency-pair[@name]")
				.size();
		for (int i = 0; i < ccyCount; ++i) {
			RateAnalysisConfig rac = new RateAnalysisConfig();
			rac.setCurrencyPair(cfg.getString(new StringBuilder(
					"currency-pairs.currency-pair(").append(i).append(")[@name]")
					.toString()));
			rac.setInputPath(cfg.getString(new StringBuilder(
					"currency-pairs.currency-pair(").append(i).append(")[@input]")
					.toString()));
			rac.setOutputPath(cfg.getString(new StringBuilder(
					"currency-pairs.currency-pair(").append(i).append(")[@output]")
					.toString()));
			rac.setKeepFileOpen(cfg.getBoolean(new StringBuilder(
					"currency-pairs.currency-pair(").append(i).append(")[@keepFileOpen]")
					.toString()));
			// Destinations are counted and read the same way, nested under the pair's index.
			int destinationCount = cfg.getList(new StringBuilder(
					"currency-pairs.currency-pair(").append(i).append(
					").destinations.destination[@name]").toString()).size();
			for (int j = 0; j < destinationCount; ++j) {
				rac.addDestiantion(cfg.getString(new StringBuilder(
						"currency-pairs.currency-pair(").append(i).append(
						").destinations.destination(").append(j).append(")[@name]")
						.toString()));
			}
			// Each deviation contributes its from, to and result attributes as strings, passed
			// unchanged to RateAnalysisConfig.Deviation.
			int deviationCount = cfg.getList(new StringBuilder(
					"currency-pairs.currency-pair(").append(i).append(
					").deviations.deviation[@from]").toString()).size();
			for (int j = 0; j < deviationCount; ++j) {
				final String from = cfg.getString(new StringBuilder(
						"currency-pairs.currency-pair(").append(i).append(
						").deviations.deviation(").append(j).append(")[@from]")
						.toString());
				final String to = cfg.getString(new StringBuilder(
						"currency-pairs.currency-pair(").append(i).append(
						").deviations.deviation(").append(j).append(")[@to]")
						.toString());
				final String result = cfg.getString(new StringBuilder(
						"currency-pairs.currency-pair(").append(i).append(
						").deviations.deviation(").append(j).append(")[@result]")
						.toString());
				rac.addDeviation(new RateAnalysisConfig.Deviation(from, to, result));
			}
			// Keyed by name, so a pair listed twice keeps only its later entry.
			configs.put(rac.getCurrencyPair(), rac);
		}
		for (RateAnalysisConfig rac : configs.values()) {
			LOGGER.info(new StringBuilder("configuration: ").append(rac)
					.toString());
		}
		return configs;
	}

	public static void main(String[] args) {
		LOGGER.info("staring application...");
		RateAnalyserStartup startup = new RateAnalyserStartup();
		// startUp either returns after starting the manager or exits the JVM, so the success log
		// below runs only when both steps succeeded.
		startup.startUp();
		LOGGER.info("application was successfully started");
	}
}
