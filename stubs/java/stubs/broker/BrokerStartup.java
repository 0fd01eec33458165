/*
 * Stand-in for the application server's JMS: an embedded ActiveMQ broker (non-persistent, no
 * JMX) listening on system property broker.url (default tcp://localhost:61616). The JNDI names
 * the programs use are mapped to its destinations in conf/common/jndi.properties.
 */
package stubs.broker;

import org.apache.activemq.broker.BrokerService;

/**
 * Starts the embedded broker, from main or in-process from tests.
 */
public class BrokerStartup {
	private static BrokerService broker;

	/** Starts the broker once; later calls do nothing. */
	public static synchronized void start() throws Exception {
		if (broker != null)
			return;
		BrokerService service = new BrokerService();
		service.setPersistent(false);
		service.setUseJmx(false);
		service.addConnector(System.getProperty("broker.url", "tcp://localhost:61616"));
		service.start();
		service.waitUntilStarted();
		broker = service;
	}

	/** Runs the broker until the process is killed. */
	public static void main(String[] args) throws Exception {
		start();
		broker.waitUntilStopped();
	}
}
