/*
 * Reads framed socket messages from one connection on a pool of reader threads and routes each
 * frame by its type code to a handler. Business messages become Message objects and go to the
 * callback that the SessionManager singleton holds for their message type. Acknowledgements clear
 * pending entries in the paired SenderInstance's ack table, and connection status frames update
 * the session state table. connect must run first, since it creates the shared buffered stream
 * that the threads read; disConnect stops them.
 */
package cn.mitavo.jhf.gws.bc.cpop;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.bc.common.BCProperty;
import cn.mitavo.jhf.gws.bc.common.exception.FIXSessionException;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.common.callback.IMessageCallback;
import cn.mitavo.jhf.gws.common.callback.SynchCallback;

import com.melnebex.fix.message.ITransformer;
import com.melnebex.fix.message.Message;
import com.melnebex.fix.message.RawTransformer;
import com.melnebex.fix.socketadapter.SocketMessage;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;

/*** Receiver of the stream from Barclays Capital Connect */
public class ReceiverInstance implements Receiver {

	private static Log log = LogUtil.getLog(ReceiverInstance.class);

	private SenderInstance senderInstance;

	private SessionManager sessionManager;

	private InputStream inputStream;

	private SocketConnect socketConnect;

	private boolean running;

	private Thread[] reader;

	private ITransformer m_transformer = new RawTransformer();

	/**
	 * Shared by every Reader thread, so only one thread reads from the stream at a time and each
	 * frame is read whole by a single thread.
	 */
	private final ReentrantLock lock = new ReentrantLock();

	public ReceiverInstance(SenderInstance send_, SocketConnect socketConnect_) {
		senderInstance = send_;
		socketConnect = socketConnect_;
		sessionManager = SessionManager.getSessionStateInstance();
		log.info(" Creating ReceiverInstance ...");
	}

	public void received() {
	}

	public boolean connect() {
		inputStream = new BufferedInputStream(socketConnect.getInputStream());
		if (null == inputStream) {
			log.error("Barclays Capital Connect error");
			return false;
		}

		startThread();
		log.info(" Receiver Opening ...");
		return true;

	}

	/**
	 * disconnect the stream from Barclays Capital Connect
	 * 
	 * @throws FIXSessionException
	 */

	public void disConnect() throws FIXSessionException {
		stopThread();

		if (inputStream != null) {
			// Only the reference is dropped; the socket itself is closed through
			// SocketConnect.closeConnect.
			inputStream = null;
		}
		log.info(" Receiver Closed .");
	}

	public void startThread() {
		running = true;
		// One Reader per slot; stopThread walks the same BCProperty.TQ_COUNT, so the count must
		// not change between start and stop.
		reader = new Thread[BCProperty.TQ_COUNT];
		for (int i = 0; i < BCProperty.TQ_COUNT; i++) {
			reader[i] = new Thread(new Reader());
			reader[i].start();
		}
	}

	/**
	 * stop receiver thread
	 */
	public void stopThread() {
		// Clearing the flag makes readStream return null and the loops exit; the interrupt wakes
		// threads sleeping between reads.
		running = false;

		if (reader != null) {
			for (int i = 0; i < BCProperty.TQ_COUNT; i++) {
				Thread tThread = reader[i];
				tThread.interrupt();
			}
		}
	}

	public void onRecv_Message(SocketMessage socketMessage) {
		Message mess = m_transformer.toMessage(socketMessage.data_);
		
		// Message types with no registered callback are only logged. Asynchronous callbacks just
		// queue the message, while synchronous ones run on this reader thread and delay its next
		// read.
		if (sessionManager.isContainsKey(mess.getMsgType())) {
			IMessageCallback callback = sessionManager.getOperater(mess
					.getMsgType());

			if (callback instanceof AsynchCallback) {
				((AsynchCallback) callback).enQueue(mess);
			} else if (callback instanceof SynchCallback) {
				((SynchCallback) callback).dealItem(mess);
			}
		} else {
			log.info(" ~~ received message can't be operated");
			log.info(mess.toString(1));
		}

		// In ack mode the received frame is reused as the reply: only its type changes to 55, and
		// it is written straight through the sender, bypassing the send queue.
		if (sessionManager.isAck()) {
			socketMessage.type_ = 55;
			senderInstance.sendMessage(socketMessage);
		}
		log.info(" Message received: " + new String(socketMessage.data_));
	}

	/**
	 * Clears the matching pending entry in the sender's ack table by frame id; unknown ids, or ack
	 * mode being off, only log.
	 */
	public void onRecv_ACK(SocketMessage socketMessage) {

		// remove the message in ackTable

		if (sessionManager.isAck()
				&& senderInstance.isContainsKey(socketMessage.id_)) {
			senderInstance.removeElement(socketMessage.id_);
		}

		log.info(" Received ack: { " + socketMessage.id_ + " }");
	}

	public void onRecv_NACK(SocketMessage socketMessage) {

		if (sessionManager.isAck()
				&& senderInstance.isContainsKey(socketMessage.id_)) {
			senderInstance.removeElement(socketMessage.id_);
		}
		log.error("Unknown Error");
		log.info(" Received Recv_NACK: " + new String(socketMessage.data_));

	}

	public void onRecv_Exception(SocketMessage socketMessage) {
		log.error("Unknown Error");
		log.info(" Received session Exception: "
				+ new String(socketMessage.data_));
	}

	public void onRecv_ReSet_MSG(SocketMessage socketMessage) {
		log.info(" Received session reset: " + new String(socketMessage.data_));
	}

	public void onRecv_Connection_Status(SocketMessage socketMessage) {
		String str = new String(socketMessage.data_);
		String sessName;
		int i;
		int j;

		i = str.indexOf("SESSION_ID:");
		j = str.indexOf("/");

		// Takes the text between the marker and the first slash. For
		// "SESSION_ID:T~S/CONNECTED:true", i is 0, j is 14 and sessName is "T~S".
		sessName = str.substring(i + 11, j); // "~" 为TargetCompID~SenderCompID

		i = str.indexOf("CONNECTED:");
		// Everything after the marker is parsed, so "true" in any case gives true and any other
		// text gives false. setSessionable only replaces names already in the table.
		if (i > 0) {
			sessionManager
					.setSessionable(sessName, new Boolean(str.substring(i
							+ "CONNECTED:".length())));
		}
		IMessageCallback callback = sessionManager.getOperater("Status");
		if (callback instanceof SynchCallback) {
			((SynchCallback) callback).dealItem(str);
		}
		log.info(" Received connection status: " + str);
	}

	/**
	 * Returns null once stopped or after a read error; the Reader then sleeps 100 ms and tries
	 * again.
	 */
	private SocketMessage readStream() {
		lock.lock();
		try {

			if (!running)
				return null;
			return SocketMessage.readMessage(inputStream);

		} catch (IOException e) {
			log.error("Barclays Capital Connect error", e);
			return null;
		} finally {
			lock.unlock();
		}
	}

	class Reader implements Runnable {
		public void run() {

			for (;;) {
				if (Thread.currentThread().interrupted() || !running)
					break;
				try {
					SocketMessage socketMessage = readStream();
					if (socketMessage == null) {
						Thread.currentThread().sleep(100);
						continue;
					}

					switch (socketMessage.type_) {
					case 49:
						onRecv_Message(socketMessage);
						break;
					case 50:
						onRecv_ACK(socketMessage);
						break;
					case 51:
						onRecv_NACK(socketMessage);
						break;
					case 52:
						onRecv_Exception(socketMessage);
						break;
					case 53:
						onRecv_ReSet_MSG(socketMessage);
						break;
					case 54:
						onRecv_Connection_Status(socketMessage);
						break;
					default:
						// An unknown type is thrown only to reach the catch below, which logs it
						// and keeps the thread reading.
						throw new Exception(
								" Received message of unknown type. message: "
										+ socketMessage);
					}

				} catch (Exception e) {
					log
							.info(
									"System inner error. receiver work thread occur error.",
									e);
				}
			}
		}
	}

}
