/*
 * Carries outgoing traffic. send queues a Message or SocketMessage, and TQ_COUNT consumer threads
 * drain the queue, framing each Message as a type 48 SocketMessage with a new "Sequence:n" id
 * before writing it. In ack mode each framed Message is kept in ackTable under that id until
 * ReceiverInstance removes it on an ACK or NACK. sendMessage is also called directly for acks, and
 * it writes under the shared lock, so frames never interleave on the stream. connect must run
 * before anything is written.
 */
package cn.mitavo.jhf.gws.bcfetch.cpop;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.bcfetch.common.BCFetchProperty;
import cn.mitavo.jhf.gws.bcfetch.common.exception.FIXSessionException;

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

public class SenderInstance implements Sender {

	private static Log log = LogUtil.getLog(SenderInstance.class);
	private SessionManager sessionManager;
	private OutputStream outputStream;
	private SocketConnect socketConnect;
	private MessageQueue sendCache;
	private ConcurrentHashMap ackTable;
	private boolean running;
	private Thread[] consumer;
	private ITransformer m_transformer = new RawTransformer();
	private final ReentrantLock lock = new ReentrantLock();

	/**
	 * Incremented before each use. Starting from 0 the first id is "Sequence:1", and after
	 * setSequence(5) the next id is "Sequence:6".
	 */
	private int sequence;

	public SenderInstance(SocketConnect socketConnect_) {
		this.socketConnect = socketConnect_;
		this.sendCache = new MessageQueue();
		this.ackTable = new ConcurrentHashMap();
		this.sessionManager = SessionManager.getSessionStateInstance();
		log.info(" Creating Sender...");
	}

	public void putElement(Object key, Message value) {
		// Only the case where both are null is skipped; ConcurrentHashMap throws
		// NullPointerException when just one of them is null.
		if ((key == null) && (value == null)) {
			return;
		}
		ackTable.put(key, value);
	}

	public void removeElement(Object key) {
		if (key != null) {
			if (isContainsKey(key)) {
				ackTable.remove(key);
			}
		}
	}

	public Object getElement(Object key) {
		return ackTable.get(key);
	}

	public boolean isContainsKey(Object key) {
		return ackTable.containsKey(key);
	}

	public MessageQueue getMessageQueue() {
		return sendCache;
	}

	private void plusSequence() {
		lock.lock();
		try {
			sequence++;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public int getPerformance() {
		return sendCache.getSize();
	}

	@Override
	public boolean send(Object obj) {
		// Returns false when the queue is inactive or obj is null. Other object types are accepted
		// here but later dropped by the consumers.
		return this.sendCache.addMessageElement(obj);
	}

	public void sendMessage(Object obj) {
		lock.lock();
		try {
			if (obj instanceof SocketMessage) {
				((SocketMessage) obj).writeMessage(outputStream);
				log.info(" Send message:" + ((SocketMessage) obj).toString());
			}
		} catch (IOException e) {
			// A failed write is logged only; the frame is not retried or queued again.
			log.error("Error is :", e);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public boolean connect() {
		this.outputStream = new BufferedOutputStream(
				socketConnect.getOutputStream());
		if (this.outputStream == null) {
			return false;
		}
		this.startThread();
		log.info(" Sender Opening ...");
		return true;
	}

	@Override
	public void disConnect() throws FIXSessionException {
		this.stopThread();
		if (outputStream != null) {
			outputStream = null;
		}
		log.info(" Sender Closed .");
	}

	private void startThread() {
		this.running = true;
		// Same TQ_COUNT rule as the receiver: zero starts no consumers, and a negative value
		// throws.
		this.consumer = new Thread[BCFetchProperty.TQ_COUNT];
		for (int i = 0; i < BCFetchProperty.TQ_COUNT; i++) {
			consumer[i] = new Thread(new Consumer());
			consumer[i].start();

		}
	}

	private void stopThread() {
		this.running = false;
		if (consumer != null) {
			for (int i = 0; i < BCFetchProperty.TQ_COUNT; i++) {
				Thread cTh = consumer[i];
				cTh.interrupt();
			}
		}
	}

	class Consumer implements Runnable {
		public void run() {
			while (true) {
				Thread.currentThread();
				if (Thread.interrupted()) {
					return;
				}
				if (running) {
					try {
						if (sendCache.isEmpty()) {
							Thread.currentThread();
							Thread.sleep(1);
							continue;
						}
						// Another consumer may take the element after the isEmpty check. poll then
						// returns null, which matches neither branch below and is skipped.
						Object obj = sendCache.getMessageElecment();
						if (obj instanceof Message) {
							byte[] data = (byte[]) m_transformer
									.toObject((Message) obj);
							SocketMessage socketMessage = new SocketMessage(
									(byte) 48, data,
									getStrSequence());
							// Recorded before the write so that an ACK arriving immediately finds
							// the entry.
							if (sessionManager.isAck()) {
								putElement(socketMessage.id_, (Message) obj);
							}
							sendMessage(socketMessage);
						} else if (obj instanceof SocketMessage) {
							SocketMessage socketMessage = (SocketMessage) obj;
							sendMessage(socketMessage);
						}
					} catch (Exception e) {
						log.info(
								"System inner error. sender work thread occur error.",
								e);
					}
				} else {
					break;
				}
			}
		}
	}

	/**
	 * The increment and the formatting happen under one lock, so concurrent consumers get distinct
	 * ids.
	 */
	private String getStrSequence() {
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
		this.sequence = sequence_;
	}

}
