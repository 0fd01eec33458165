package cn.mitavo.jhf.gws.bc.cpop;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.bc.common.BCProperty;
import cn.mitavo.jhf.gws.bc.common.FIXMessageConstants;
import cn.mitavo.jhf.gws.bc.common.exception.FIXSessionException;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.callback.IMessageCallback;

import com.melnebex.fix.exception.MessageException;
import com.melnebex.fix.message.Message;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;

/**
 * session manager, supply for session control and messages dispatch
 */
public class SessionManager {
	private static Log log = LogUtil.getLog(SessionManager.class);
	
	private ConcurrentHashMap<String, Boolean> sessionable;

	private SocketConnect socketConnectPrice;

	private SocketConnect socketConnectTrade;

	private SenderInstance senderPrice;
	private SenderInstance senderTrade;

	private ReceiverInstance receiverPrice;
	private ReceiverInstance receiverTrade;

	private static SessionManager sessionManager;

	private CommandLine command;

	/**
	 * When false, senders record nothing in ackTable, and receivers neither echo messages nor
	 * clear entries.
	 */
	private boolean ack;

	// message type -> callback instance handling that message type
	private ConcurrentHashMap<String, Object> opClassMap = null;

	public SessionManager() {
		sessionable = new ConcurrentHashMap<String, Boolean>();
		log.info("Creating SessionManager ...");
	}

	/**
	 * initialize the {@link SessionManager}
	 * 
	 * @throws FIXSessionException
	 * @throws InvocationTargetException 
	 * @throws IllegalAccessException 
	 * @throws InstantiationException 
	 * @throws IllegalArgumentException 
	 * @throws NoSuchMethodException 
	 * @throws SecurityException 
	 * @throws ClassNotFoundException 
	 * @throws NotBoundException 
	 */
	public void initializtion() throws FIXSessionException,
			ClassNotFoundException, SecurityException, NoSuchMethodException,
			IllegalArgumentException, InstantiationException,
			IllegalAccessException, InvocationTargetException,
			RemoteException, MalformedURLException, NotBoundException {
		// Sockets open as soon as they are constructed here. The senders and receivers built here
		// fetch the shared instance, so call this on the one returned by getSessionStateInstance.
		String sessName = null;

		// This session is used for price
		socketConnectPrice = new SocketConnect(BCProperty.PRICE_SOCKET_HOST,
				BCProperty.PRICE_SOCKET_PORT);
		boolean initialized = false;
		try {
		senderPrice = new SenderInstance(socketConnectPrice);
		receiverPrice = new ReceiverInstance(senderPrice, socketConnectPrice);

		// This session is used for trade
		socketConnectTrade = new SocketConnect(BCProperty.TRADE_SOCKET_HOST,
				BCProperty.TRADE_SOCKET_PORT);
		senderTrade = new SenderInstance(socketConnectTrade);
		receiverTrade = new ReceiverInstance(senderTrade, socketConnectTrade);

		// put sessName and session status into sessionStateTable, the status is
		// false
		sessName=BCProperty.PRICE_TargetCompID+"~"+BCProperty.PRICE_SenderCompID;
		// Keys use the TargetCompID~SenderCompID form. setSessionable updates only names
		// registered here, and they start as not connected.
		sessionable.put(sessName, false);
		sessName=BCProperty.TRADE_TargetCompID+"~"+BCProperty.TRADE_SenderCompID;
		sessionable.put(sessName, false);

		opClassMap = new ConcurrentHashMap<String, Object>();
		
		Class<IMessageCallback> implClass = null;
		IMessageCallback operater =null;
		Constructor<IMessageCallback> cons=null;
		Enumeration<String> e = FIXMessageConstants.getMap().keys();
		while (e.hasMoreElements()) {
			String key=e.nextElement();
			String implClassName = (String) FIXMessageConstants.getMap().get(key);
			implClass = (Class<IMessageCallback>)Class.forName(implClassName);
			cons=implClass.getDeclaredConstructor();
			
			operater = cons.newInstance();
			opClassMap.put(key, operater);
		}
		command = new CommandLine(BCProperty.RMI_URL);
		// Ack tracking starts off.
		setAck(false);
		initialized = true;
		} finally {
			if (!initialized) {
				socketConnectPrice.closeConnect();
				if (socketConnectTrade != null) {
					socketConnectTrade.closeConnect();
				}
			}
		}
	}

	
	public void execCommand(String commandStr) {
		command.ExecCommand(commandStr);
	}
	
	/**
	 * send message to senderPrice message box
	 * 
	 * @param obj {@link Object}
	 * @return true if the message was queued
	 */
	public boolean send(Object obj) {
		// Always queues on the price session.
		return senderPrice.send(obj);
	}

	/**
	 * send message to sender message box
	 * 
	 * @param sessionName
	 *            {@link String}
	 * @param obj
	 *            {@link Object}
	 * @return true if the message was queued
	 */
	public boolean sendMessage(String sessionName, Object obj) {
		Message mess = (Message)obj;
		try{
			// Routes by tag 56 (TargetCompID). A case-insensitive match with the price target goes
			// to the price sender, and anything else goes to trade. A non-Message obj throws
			// ClassCastException, while a MessageException is logged and yields false.
			if (mess.getStringFieldValue("56").compareToIgnoreCase(BCProperty.PRICE_TargetCompID)==0){
				return senderPrice.send(obj);
			}
			else{
				return senderTrade.send(obj);
			}
		}
		catch(MessageException e)
		{
			log.info(e);
		}

		return false;
	}


	/**
	 * return the only instance of SessionManager
	 * 
	 * @return
	 */
	public static synchronized SessionManager getSessionStateInstance() {
		// Synchronized so that concurrent first calls still create a single instance. The public
		// constructor can make others that this method never returns.
		if (sessionManager == null) {
			sessionManager = new SessionManager();
		}
		return sessionManager;
	}

	/**
	 * @return the IMessageCallback
	 */
	public IMessageCallback getOperater(String key) {
		return (IMessageCallback) opClassMap.get(key);
	}

	public boolean isContainsKey(Object key) {
		return opClassMap.containsKey(key);
	}

	/**
	 * @return the ack
	 */
	public boolean isAck() {
		return ack;
	}

	/**
	 * @param ack_
	 *            the ack to set
	 */
	public void setAck(boolean ack_) {
		this.ack = ack_;
	}

	/**
	 * setup the session state, call this method when call out login and logOut
	 * method
	 * 
	 * @param sessionName
	 *            {@link String}
	 * @param value
	 *            {@link Boolean}
	 */
	public void setSessionable(String sessionName, Boolean value) {
		// replace() skips unknown names, so only sessions registered in initializtion change
		// state.
		sessionable.replace(sessionName, value);
	}

	/**
	 * get the session state with a specified {@link String}sessionName
	 * 
	 * @param sessionName
	 *            {@link String}
	 * @return e-session {@link Boolean}
	 */
	public boolean getSessionable(String sessionName) {
		// An unknown name has no entry, and the unboxing then throws NullPointerException.
		return ((Boolean) sessionable.get(sessionName)).booleanValue();
	}

	/**
	 * get the all session status in the sessionStateTable table
	 * 
	 * @return Boolean
	 */
	public boolean getSessionManagerActive() {
		// True only when every registered session is connected. With no sessions, it is true.
		boolean bool = true;
		String tempName = null;
		Enumeration<String> sessionName = sessionable.keys();
		
		while (sessionName.hasMoreElements()) {
			tempName = (String) sessionName.nextElement();
			bool = bool
					&& ((Boolean) sessionable.get(tempName)).booleanValue();
		}
		return bool;
	}

	/**
	 * start the sessions
	 */
	public void sessionStart() {
		// On each socket the receiver starts before its sender. Trade comes up before price.
		receiverTrade.connect();
		senderTrade.connect();
		
		receiverPrice.connect();
		senderPrice.connect();
	}

	public void stopSocet() {
		socketConnectPrice.closeConnect();
		socketConnectTrade.closeConnect();
	}
	
	/**
	 * stop all the sessions
	 * @throws InterruptedException 
	 */
	public void sessionStop() throws FIXSessionException, InterruptedException {
		// Readers are signalled before the asynchronous callbacks stop, since readers feed those
		// callbacks through enQueue.
		senderPrice.disConnect();
		receiverPrice.disConnect();
		
		senderTrade.disConnect();
		receiverTrade.disConnect();

		Enumeration<String> e = opClassMap.keys();
		IMessageCallback callback=null;
		while (e.hasMoreElements()){
			callback = (IMessageCallback)opClassMap.get(e.nextElement());
			if (callback instanceof AsynchCallback) {
				((AsynchCallback)callback).stop();
			}
		}
	}
	
}
