package cn.mitavo.jhf.gws.ct.client;

import cn.mitavo.jhf.gws.common.util.SerialFilter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoConnectorConfig;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.SocketConnector;

/**
 * Session 服务，用于建立到CT的TCP连接.
 * 
 */
public class SessionTCPService {
	/**
	 * Callback for events from the network transport.
	 */
	private SessionTCPStatus receiver = new SessionTCPStatus();

	/**
	 * Connect to the CT TCP endpoint.
	 * 
	 * @param hostname
	 *            The remote host.
	 * @param port
	 *            The remote TCP port.
	 * @exception IOException
	 *                on error.
	 */
	public SessionTCPService(String hostname, int port) throws IOException, MalformedObjectNameException, NullPointerException, InstanceAlreadyExistsException,
			MBeanRegistrationException, NotCompliantMBeanException {
		this.initConnect(hostname, port);
	}

	/**
	 * init SocketConnection
	 * 
	 * @param hostname
	 * @param port
	 */
	public void initConnect(String hostname, int port) throws IOException, MalformedObjectNameException, NullPointerException,
			InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException {

		// objects of other classes are refused before they are read
		SerialFilter.install();
		SocketConnector connector = new SocketConnector(Runtime.getRuntime().availableProcessors() + 1, Executors.newCachedThreadPool());
		connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new ObjectSerializationCodecFactory()));
		connector.getFilterChain().addLast("threadPool", new ExecutorFilter(Executors.newCachedThreadPool()));
		((IoConnectorConfig) connector.getDefaultConfig()).setConnectTimeout(15);
		ConnectFuture cf = connector.connect(new InetSocketAddress(hostname, port), receiver);
		cf.join();
		if (!cf.isConnected()) {
			throw new IOException("Failed to connect to " + hostname + ":" + port);
		}
	}
}
