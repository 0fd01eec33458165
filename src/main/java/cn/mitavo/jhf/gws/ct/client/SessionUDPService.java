package cn.mitavo.jhf.gws.ct.client;

import cn.mitavo.jhf.gws.common.util.SerialFilter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoConnectorConfig;
import org.apache.mina.common.SimpleByteBufferAllocator;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramConnector;

/**
 * Session 服务，用于建立到CT的UDP连接.
 * 
 */
public class SessionUDPService {
	/**
	 * Callback for events from the network transport.
	 */
	private SessionUDPStatus receiver = new SessionUDPStatus();

	/**
	 * Connect to the CT UDP endpoint.
	 * 
	 * @param hostname
	 *            The remote host.
	 * @param port
	 *            The remote UDP port.
	 * @exception IOException
	 *                on error.
	 */
	public SessionUDPService(String hostname, int port) throws IOException {
		this.initConnect(hostname, port);
	}

	/**
	 * init DatagramConnection
	 * 
	 * @param hostname
	 * @param port
	 */
	public void initConnect(String hostname, int port) throws IOException {

		// objects of other classes are refused before they are read
		SerialFilter.install();
		DatagramConnector connector = new DatagramConnector();

		connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new ObjectSerializationCodecFactory()));
		connector.getFilterChain().addLast("threadPool", new ExecutorFilter(Executors.newCachedThreadPool()));
		ByteBuffer.setUseDirectBuffers(false);
		ByteBuffer.setAllocator(new SimpleByteBufferAllocator());
		((IoConnectorConfig) connector.getDefaultConfig()).setConnectTimeout(15);
		ConnectFuture cf = connector.connect(new InetSocketAddress(hostname, port), receiver);
		cf.join();
	}
}
