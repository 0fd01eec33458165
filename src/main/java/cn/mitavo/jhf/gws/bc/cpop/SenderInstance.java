package cn.mitavo.jhf.gws.bc.cpop;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.bc.common.BCProperty;
import cn.mitavo.jhf.gws.bc.common.exception.FIXSessionException;

import com.melnebex.fix.message.ITransformer;
import com.melnebex.fix.message.Message;
import com.melnebex.fix.message.RawTransformer;
import com.melnebex.fix.socketadapter.SocketMessage;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;

/**
 * Sender is responsible for sending stream to Barclays Capital Connect
 *
 */
public class SenderInstance implements Sender {

	private static Log log = LogUtil.getLog(SenderInstance.class);
	
	private SessionManager sessionManager;

	private OutputStream outputStream;

	private SocketConnect socketConnect;

	/**
	 * Filled by send() from any thread and drained by the Consumer threads.
	 */
	private MessageQueue sendCache;

	/**
	 * Holds each sent Message under its frame id_ ("Sequence:n") until an ACK or NACK removes it.
	 * Used only while ack is on.
	 */
	private ConcurrentHashMap ackTable;

	private boolean running;

	private Thread[] consumer;

	private ITransformer m_transformer = new RawTransformer();

	private final ReentrantLock lock = new ReentrantLock();

	private int sequence;

	public SenderInstance(SocketConnect socketConnect_) {
		socketConnect = socketConnect_;
		sendCache = new MessageQueue();
		ackTable = new ConcurrentHashMap();
		sessionManager = SessionManager.getSessionStateInstance();
		log.info(" Creating Sender...");
	}

	/**
	 * put the message object to ackTable
	 * 
	 * @param key
	 *            {@link Object}
	 * @param value
	 *            {@link Message}
	 */
	public void putElement(Object key, Message value) {
		if (null == key && null == value)
			return;
		ackTable.put(key, value);
	}

	/**
	 * remove message which with the specified key
	 * 
	 * @param key
	 *            {@link Object}
	 */
	public void removeElement(Object key) {
		// The null test must come first, because ConcurrentHashMap throws NullPointerException on
		// a null key.
		if (null == key || !isContainsKey(key))
			return;
		ackTable.remove(key);
	}

	/**
	 * get the object which with the specified key
	 * 
	 * @param key
	 *            {@link Object}
	 * @return
	 */
	public Object getElement(Object key) {
		return ackTable.get(key);
	}

	/**
	 * Contains or does not contain a specified key
	 * "false" indicates that this object table does not contain this key
	 * 
	 * @param key
	 *            {@link Object}
	 * @return status
	 */
	public boolean isContainsKey(Object key) {
		return ackTable.containsKey(key);
	}

	public MessageQueue getMessageQueue() {
		return sendCache;
	}

	/**
	 * Number of messages still waiting in the send cache.
	 */
	public int getPerformance() {
		return sendCache.getSize();
	}

	/**
	 * 
	 * get message information and it will be added to the send cache
	 * 
	 * @param obj
	 * @return message has be added to the send cache
	 */
	public boolean send(Object obj) {

		// Only queues the object. Returns false for null or when the queue is inactive.
		return sendCache.addMessageElement(obj);
	}

	/**
	 * write the socketMessage to the output stream
	 * 
	 * @param obj
	 */
	public void sendMessage(Object obj) {

		// One lock for all writers (consumer threads and the receiver's echoes) so frames do not
		// interleave on the stream. Objects other than SocketMessage are ignored.
		lock.lock();
		try {
			if (obj instanceof SocketMessage) {
				((SocketMessage) obj).writeMessage(outputStream);
				log.info(" Send message:" + ((SocketMessage) obj).toString() );
			}
		} catch (IOException e) {
			log.error("Barclays Capital Connect error", e);
		} finally {
			lock.unlock();
		}
	}

	public boolean connect() {
		outputStream = new BufferedOutputStream(socketConnect.getOutputStream());
		if (null == outputStream) {
			return false;
		}
		startThread();
		log.info(" Sender Opening ...");
		return true;
	}

	public void disConnect() throws FIXSessionException {
		
		stopThread();

		if (outputStream != null) {
			outputStream = null;
		}
		log.info(" Sender Closed .");
	}

	private void startThread() {
		running = true;
		consumer = new Thread[BCProperty.TQ_COUNT];
		for (int i = 0; i < BCProperty.TQ_COUNT; i++) {
			consumer[i] = new Thread(new Consumer());
			consumer[i].start();
		}
	}

	private void stopThread() {
		running = false;
		if (consumer != null) {
			for (int i = 0; i < BCProperty.TQ_COUNT; i++) {
				Thread tThread = consumer[i];
				tThread.interrupt();
			}
		}
	}

	private String getStrSequence() {
		// Shares the write lock so ids stay unique across consumer threads. After setSequence(5),
		// the next id is "Sequence:6".
		lock.lock();
		try {
			sequence++;
			return "Sequence:" + sequence;
		} finally {
			lock.unlock();
		}
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence_) {
		sequence = sequence_;
	}

	class Consumer implements Runnable {
		public void run() {
			for (;;) {
				if (Thread.currentThread().interrupted() || !running)
					break;
				try {
					if (sendCache.isEmpty()) {
						// Polls every 1 ms while the cache is empty.
						Thread.currentThread().sleep(1);
						continue;
					}

					// May be null when another consumer took the last element. Null matches
					// neither branch and is skipped.
					Object obj = sendCache.getMessageElecment();
					
					if (obj instanceof Message){
						byte[] data = (byte[]) m_transformer
								.toObject((Message) obj);
						SocketMessage socketMessage = new SocketMessage(
								(byte) '0', data, getStrSequence());

						// Recorded before writing so that an ACK arriving at once finds the entry.
						if (sessionManager.isAck()) {
							putElement(socketMessage.id_, (Message) obj);
						}
						sendMessage(socketMessage);
					}
					else if (obj instanceof SocketMessage){
						// Ready frames go out unchanged, with no new id and no ack tracking.
						SocketMessage socketMessage = (SocketMessage)obj;
						sendMessage(socketMessage);
					}
					
					
				} catch (Exception e) {
					log.info("System inner error. sender work thread occur error.", e);
				}
			}

		}
	}
}
