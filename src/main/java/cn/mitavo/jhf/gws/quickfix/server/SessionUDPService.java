/*
 * UDP listener: a MINA datagram acceptor with an object-serialization codec and a thread-pool
 * filter, bound to the given port with SessionUDPStatus as handler.
 */
package cn.mitavo.jhf.gws.quickfix.server;

import cn.mitavo.jhf.gws.common.util.SerialFilter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.SimpleByteBufferAllocator;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

/**
 * UDP传输服务,不需要连接,只需要打开绑定端口
 */

public class SessionUDPService
{
	private DatagramAcceptor acceptor;
	private SessionUDPStatus receiver=new SessionUDPStatus();

	public SessionUDPService(int port) throws IOException
	{
		initConnect(port);
	}

	public void initConnect(int port) throws IOException
	{
		// objects of other classes are refused before they are read
		SerialFilter.install();
		acceptor = new DatagramAcceptor();
		acceptor.getFilterChain().addLast(
				"codec",
				new ProtocolCodecFilter(new ObjectSerializationCodecFactory()));
		acceptor.getFilterChain().addLast("threadPool",
				new ExecutorFilter(Executors.newCachedThreadPool()));
		DatagramSessionConfig dcfg = acceptor.getDefaultConfig()
				.getSessionConfig();
		// Reuse-address lets the port be bound again soon after a previous socket on it has
		// closed.
		dcfg.setReuseAddress(true);

		// These ByteBuffer settings are static, so they switch every MINA buffer in the process,
		// TCP included, to heap buffers from the simple allocator; they are applied before bind.
		ByteBuffer.setUseDirectBuffers(false);
		ByteBuffer.setAllocator(new SimpleByteBufferAllocator());
		acceptor.bind(new InetSocketAddress(port), receiver);
	}

	/**
	 * acceptor绑定的所有端口全部释放。
	 */
	public void unbindAll()
	{
		// Releases the UDP port; the registered sessions are closed separately by
		// SessionManager.stop.
		acceptor.unbindAll();
	}
}
