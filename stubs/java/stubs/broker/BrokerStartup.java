/*
 * Stand-in for the application server's JMS: an embedded ActiveMQ broker (non-persistent, no
 * JMX) listening on system property broker.url (default tcp://localhost:61616). The JNDI names
 * the programs use are mapped to its destinations in conf/common/jndi.properties.
 * As the application server also served the programs' datasource, it starts the H2 database
 * server too (port from system property db.port, default 9092; databases under ./data), which
 * conf/common/hibernate-*.cfg.xml point at.
 */
package stubs.broker;

import org.apache.activemq.broker.BrokerService;
import org.h2.tools.Server;

/**
 * Starts the embedded broker, from main or in-process from tests.
 */
public class BrokerStartup {
	private static BrokerService broker;

	/** Starts the broker and the database server once; later calls do nothing. */
	public static synchronized void start() throws Exception {
		if (broker != null)
			return;
		BrokerService service = new BrokerService();
		service.setPersistent(false);
		service.setUseJmx(false);
		service.addConnector(System.getProperty("broker.url", "tcp://localhost:61616"));
		service.start();
		service.waitUntilStarted();
		Server.createTcpServer("-tcpPort", System.getProperty("db.port", "9092"), "-ifNotExists").start();
		broker = service;
	}

	/** Runs the broker until the process is killed. */
	public static void main(String[] args) throws Exception {
		start();
		broker.waitUntilStopped();
	}
}
