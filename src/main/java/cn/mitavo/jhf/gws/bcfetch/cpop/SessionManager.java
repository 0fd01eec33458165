/*
 * Holds one socket connection to the trading server, the sender and receiver built on it, and a
 * table of message callbacks, all behind one lazily created shared instance. Callers get the
 * instance, call Initializtion to open the socket, build the sender and receiver and load the
 * callbacks, and then call sessionStart to connect the receiver and sender. Outgoing messages pass
 * through send to the sender. Incoming handling looks up a callback by message key through
 * getOperater. sessionStop disconnects both sides and stops any asynchronous callbacks, while
 * stopSocet only closes the socket.
 */
package cn.mitavo.jhf.gws.bcfetch.cpop;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.bcfetch.common.BCFetchProperty;
import cn.mitavo.jhf.gws.bcfetch.common.FIXMessageConstants;
import cn.mitavo.jhf.gws.bcfetch.common.exception.FIXSessionException;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.callback.IMessageCallback;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;

/**
 * 管理CPOP与FIX的连接情况，维护着SocketConnect，ReceiverINstance，SenderInstance提供直接获取CPOP多港交易的跟踪状态
 *
 */
public class SessionManager {
    private static Log log = LogUtil.getLog(SessionManager.class);
    // sessionable:用来监控FIXSession的实时状态，初始为FALSE
    private Boolean sessionable;
    private SocketConnect socketConnectSTP;
    private SenderInstance senderSTP;
    private ReceiverInstance receiverSTP;

    private static SessionManager sessionManager;

    /*
     * For command.
     */
    private CommandLine command;

    private boolean ack;

    private ConcurrentHashMap<String, Object> opClassMap = null;

    /*
     * Constructor.
     */
    public SessionManager() {
        sessionable = new Boolean(false);
        log.info("Creating SessionManager ...");
    }

    /**
     * 初始化SessionManager、SocketConnect、Sender、Receiver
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
     * @throws MalformedURLException
     * @throws RemoteException
     */
    public void Initializtion()
            throws FIXSessionException, ClassNotFoundException, SecurityException, NoSuchMethodException,
            IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException,
            RemoteException, MalformedURLException, NotBoundException,
            cn.mitavo.jhf.gws.bc.common.exception.FIXSessionException {
        // The SocketConnect constructor connects at once and throws on failure, so no later step
        // runs and no opened socket is left behind when the connection cannot be made.
        socketConnectSTP = new SocketConnect(BCFetchProperty.SOCKET_HOST, BCFetchProperty.SOCKET_PORT);
        // Set to true only after every step succeeds. The finally block uses it to close the
        // socket opened above when building the sender or receiver, loading a callback class or
        // creating the command throws.
        boolean initialized = false;
        try {
        senderSTP = new SenderInstance(socketConnectSTP);
        receiverSTP = new ReceiverInstance(senderSTP, socketConnectSTP);

        // get the messageType--callback map.
        opClassMap = new ConcurrentHashMap<String, Object>();
        // Each configured key names a callback class, which is loaded by name and created through
        // its no-argument constructor. One failing class aborts the whole initialization and
        // closes the socket.
        Enumeration<String> e = FIXMessageConstants.getMap().keys();
        while (e.hasMoreElements()) {
            String key = e.nextElement();
            String implClassName = (String) FIXMessageConstants.getMap().get(key);
            @SuppressWarnings("unchecked")
            Class<IMessageCallback> implClass = (Class<IMessageCallback>) Class.forName(implClassName);
            Constructor<IMessageCallback> cons = implClass.getDeclaredConstructor();
            IMessageCallback operater = cons.newInstance();
            opClassMap.put(key, operater);
        }

        // Create command for find deal status.
        command = new CommandLine(BCFetchProperty.RMI_URL);
        setAck(false);
        initialized = true;
        } finally {
            if (!initialized) {
                socketConnectSTP.closeConnect();
            }
        }
    }

    /**
     * 执行各种命令，查询CPOP状态
     *
     */
    public void execCommand(String commandStr) {
        command.ExecCommand(commandStr);
    }

    /*
     * Send message to FIX.
     *
     * @param obj ---- the Message Object from Client.
     */
    public boolean send(Object obj) {
        // Delegates to the sender built in Initializtion and returns its success flag as is.
        return senderSTP.send(obj);
    }

    /**
     * 获取SessionManager单例
     *
     */
    public static synchronized SessionManager getSessionStateInstance() {
        // Synchronized so that concurrent first callers share one instance. The instance is only
        // constructed here, so Initializtion must still be called on it once.
        if (sessionManager == null) {
            sessionManager = new SessionManager();
        }
        return sessionManager;
    }

    /**
     * 根据消息标识符获取对应的消息操作对象
     *
     * <p>
     * 消息标识符中对应的信息包括：<br>
     * <li>消息头 <br>
     * <li>管道的顺序码
     * </p>
     *
     * @param key
     *            消息标识符--MesageType，Label
     * @return 操作消息的操作类
     *
     */
    public IMessageCallback getOperater(String key) {
        // Returns null when no callback is registered for the key; isContainsKey lets callers
        // check first.
        return (IMessageCallback) opClassMap.get(key);
    }

    public boolean isContainsKey(Object key) {
        return opClassMap.containsKey(key);
    }

    /**
     * @return Returns the ack.
     */
    public boolean isAck() {
        return ack;
    }

    /**
     * @param ack_
     *            The ack to set.
     */
    public void setAck(boolean ack_) {
        ack = ack_;
    }

    /**
     * 设置SESSIONABLE状态
     *
     * <p>
     * 根据FIXSESSION的实时状态设置sessionable
     * </p>
     */
    public synchronized void setSessionable(Boolean value) {
        sessionable = value;
    }

    /**
     * 检察当前的FIXSessionable是否可用
     *
     * @return 当前的FIXSessionable值
     *
     */
    public boolean getSessionable() {
        return sessionable;
    }

    /**
     * 开启所有的FIXSESSION
     *
     * <p>
     * 在初始化完成后调用
     * </p>
     *
     */
    public void sessionStart() {
        // The receiver is connected before the sender. Both use the socket from Initializtion, so
        // this call must follow it.
        receiverSTP.connect();
        senderSTP.connect();
    }

    public void stopSocet() {
        socketConnectSTP.closeConnect();

    }

    public void sessionStop() throws FIXSessionException, InterruptedException {
        senderSTP.disConnect();
        receiverSTP.disConnect();
        // After both sides disconnect, each callback that is an AsynchCallback is stopped; other
        // callbacks get no shutdown call here.
        Enumeration<String> e = opClassMap.keys();
        while (e.hasMoreElements()) {
            IMessageCallback callback = (IMessageCallback) opClassMap.get(e.nextElement());
            if (callback instanceof AsynchCallback) {
                ((AsynchCallback) callback).stop();
            }
        }
    }
}
