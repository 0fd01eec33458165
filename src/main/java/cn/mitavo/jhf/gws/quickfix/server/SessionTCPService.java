/*
 * TCP listener for serialized Java objects: a MINA socket acceptor with logging,
 * object-serialization codec and executor-pool filters, bound to the given port with
 * SessionTCPStatus as handler. It also publishes JMX MBeans for the acceptor's statistics and an
 * HTML adaptor to browse them. unbindAll releases the port, both MBeans and both thread pools.
 */
package cn.mitavo.jhf.gws.quickfix.server;

import com.sun.jdmk.comm.HtmlAdaptorServer;

import cn.mitavo.jhf.gws.common.util.SerialFilter;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.filter.LoggingFilter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.integration.jmx.IoServiceManager;
import org.apache.mina.transport.socket.nio.SocketAcceptor;

/**
 * TCP传输服务
 */

public class SessionTCPService
{
	private IoAcceptor acceptor;
	private SessionTCPStatus receiver=new SessionTCPStatus();
	private HtmlAdaptorServer adapter;
	private ObjectName adapterName;
	private IoServiceManager serviceManager;
	private ObjectName serviceManagerName;
	private ExecutorService ioExecutor;
	private ExecutorService filterExecutor;

	public SessionTCPService(int port) throws IOException, MalformedObjectNameException,
			NullPointerException, InstanceAlreadyExistsException, MBeanRegistrationException,
			NotCompliantMBeanException {
		initConnect(port);
	}
	
	public void initConnect(int port) throws IOException, MalformedObjectNameException, NullPointerException,
		InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException
	{
		// objects of other classes are refused before they are read
		SerialFilter.install();
		ioExecutor = Executors.newCachedThreadPool();
		// The acceptor runs one I/O processor more than there are CPUs (e.g. 5 on a 4-core host),
		// taking its threads from ioExecutor.
		acceptor = new SocketAcceptor(Runtime.getRuntime().availableProcessors() + 1,
				ioExecutor);
		// 添加MBean实现
		adapter = new HtmlAdaptorServer();
		adapterName = new ObjectName("MinaServer:name=HTMLAadapter,port=8083");
		// The HTTP port comes from setPort, here 8000; the object name above is only a registry
		// key.
		adapter.setPort(8000);
		//创建相应的属性
		serviceManager = new IoServiceManager(acceptor);
		// Stats are sampled every 1000 ms until unbindAll stops them.
		serviceManager.startCollectingStats(1000); //定义属性收集频率
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		serviceManagerName = new ObjectName("MinaServer:type=IoServiceManager");
		// registerMBean throws InstanceAlreadyExistsException when a name is already registered,
		// so a second instance in the same JVM fails here unless the first was unbound.
		mbs.registerMBean(serviceManager, serviceManagerName);
		//注册相应的属性
		mbs.registerMBean(adapter, adapterName);
		//开启相应的HTTP线程
		adapter.start();

		// Filter order matters: logging runs first, the codec then turns bytes into objects, and
		// only decoded objects are handed to the pool thread that runs the handler.
		acceptor.getFilterChain().addLast("logger", new LoggingFilter());
		acceptor.getFilterChain().addLast(
				"codec",
				new ProtocolCodecFilter(new ObjectSerializationCodecFactory()));
		filterExecutor = Executors.newCachedThreadPool();
		acceptor.getFilterChain().addLast("threadPool",
				new ExecutorFilter(filterExecutor));

		// Binding comes last, so no connection arrives before the filter chain is complete.
		acceptor.bind(new InetSocketAddress(port), receiver);
	}

	/**
	 * acceptor绑定的所有端口全部释放。
	 */
	public void unbindAll()
	{
		acceptor.unbindAll();
		adapter.stop();
		serviceManager.stopCollectingStats();
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		try {
			// The isRegistered checks skip names that are not registered; any other JMException is
			// swallowed.
			if (mbs.isRegistered(adapterName)) {
				mbs.unregisterMBean(adapterName);
			}
			if (mbs.isRegistered(serviceManagerName)) {
				mbs.unregisterMBean(serviceManagerName);
			}
		} catch (JMException e) {
			// MBean已注销，忽略
		}
		// shutdown lets queued tasks finish but accepts no new ones.
		ioExecutor.shutdown();
		filterExecutor.shutdown();
	}
	
}
