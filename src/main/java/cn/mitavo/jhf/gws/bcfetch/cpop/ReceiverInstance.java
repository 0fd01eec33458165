/*
 * Reads framed SocketMessage frames from the connected socket on TQ_COUNT reader threads and
 * dispatches each frame by its type byte. Application messages are parsed and handed to the
 * callback SessionManager holds for their FIX message type. ACK and NACK frames clear the matching
 * pending entry in SenderInstance, and connection-status frames update the session state. connect
 * must run after the socket is open. It wraps the stream and starts the readers; disConnect clears
 * running and interrupts them.
 */
package cn.mitavo.jhf.gws.bcfetch.cpop;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.bcfetch.common.BCFetchProperty;
import cn.mitavo.jhf.gws.bcfetch.common.FIXMessageConstants;
import cn.mitavo.jhf.gws.bcfetch.common.exception.FIXSessionException;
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

public class ReceiverInstance implements Receiver {
	private static Log log = LogUtil.getLog(ReceiverInstance.class);
	private SenderInstance senderInstance;
	private SessionManager sessionManager;
	private InputStream inputStream;
	private SocketConnect socketConnect;
	private boolean running;
	private Thread[] reader;
	private ITransformer m_transformer = new RawTransformer();
	private final ReentrantLock lock = new ReentrantLock();

	public ReceiverInstance(SenderInstance send_, SocketConnect socketConnect_) {
		senderInstance = send_;
		socketConnect = socketConnect_;
		this.sessionManager = SessionManager.getSessionStateInstance();
		log.info(" Creating ReceiverInstance ...");
	}

	@Override
	public void received() {
	}

	@Override
	public boolean connect() {
		this.inputStream = new BufferedInputStream(
				socketConnect.getInputStream());
		if (this.inputStream == null) {
			return false;
		}
		this.startThread();
		log.info(" Receiver Opening ...");
		return true;
	}

	@Override
	public void disConnect() throws FIXSessionException {
		this.stopThread();
		if (inputStream != null) {
			inputStream = null;
		}
		log.info(" Receiver Closed .");
	}

	public void startThread() {
		this.running = true;
		// A TQ_COUNT of zero starts no readers; a negative value makes this allocation throw
		// NegativeArraySizeException.
		this.reader = new Thread[BCFetchProperty.TQ_COUNT];
		for (int i = 0; i < BCFetchProperty.TQ_COUNT; i++) {
			reader[i] = new Thread(new Reader());
			reader[i].start();
		}
	}

	public void stopThread() {
		// Cleared before interrupting on purpose. An interrupted sleep lands in the catch block of
		// the loop, and the next pass then exits because running is false.
		running = false;
		if (reader != null) {
			for (int i = 0; i < BCFetchProperty.TQ_COUNT; i++) {
				Thread reader_ = reader[i];
				reader_.interrupt();
			}
		}
	}

	class Reader implements Runnable {
		@Override
		public void run() {
			while (true) {
				Thread.currentThread();
				if (Thread.interrupted()) {
					break;
				}
				if (running) {
					try {
						SocketMessage socketMessage = readStream();
						// Null means no frame was read or the receiver was stopped. After a read
						// failure, running is false and the next pass exits.
						if (socketMessage == null) {
							Thread.currentThread();
							Thread.sleep(100);
							continue;
						}
						// Dispatch by socket message type
						switch (socketMessage.type_) {
						case 49: {
							onRecv_Message(socketMessage);
							break;
						}
						case 50: {
							onRecv_ACK(socketMessage);
							break;
						}
						case 51: {
							onRecv_NACK(socketMessage);
							break;
						}
						case 52: {
							onRecv_Exception(socketMessage);
							break;
						}
						case 53: {
							onRecv_ReSet_MSG(socketMessage);
							break;
						}
						case 54: {
							onRecv_Connection_Status(socketMessage);
							break;
						}
						// Unknown types are thrown only to reach the shared catch, which logs
						// them; the thread keeps reading.
						default: {
							throw new Exception(
									" Received message of unknown type. message: "
											+ socketMessage);
						}
						}
					} catch (Exception e) {
						log.info(
								"System inner error. receiver work thread occur error.",
								e);
					}
				} else {
					break;
				}
			}
		}
	}

	/**
	 * Parses the frame body, then routes it by MsgType. An AsynchCallback gets the message queued,
	 * a SynchCallback handles it on this reader thread, and any other callback kind does nothing.
	 * In ack mode the frame is answered even when no callback matched.
	 */
	public void onRecv_Message(SocketMessage socketMessage) {
		Message mess = m_transformer.toMessage(socketMessage.data_);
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
		if (sessionManager.isAck()) {
			// The received object is reused: it keeps its id_ and data_ and goes back with type
			// 55. It is written directly rather than through the send queue.
			socketMessage.type_ = 55;
			senderInstance.sendMessage(socketMessage);
		}
		log.info(" Message received: " + new String(socketMessage.data_));
	}

	/**
	 * Removing the entry keyed by the frame's id leaves SenderInstance's table holding only
	 * messages still awaiting an answer; a NACK below does the same and nothing is resent.
	 */
	public void onRecv_ACK(SocketMessage socketMessage) {
		if (this.sessionManager.isAck()) {
			if (senderInstance.isContainsKey(socketMessage.id_)) {
				senderInstance.removeElement(socketMessage.id_);
			}
		}
		log.info(" Received ack: { " + socketMessage.id_ + " }");
	}

	public void onRecv_NACK(SocketMessage socketMessage) {
		if (this.sessionManager.isAck()) {
			if (senderInstance.isContainsKey(socketMessage.id_)) {
				senderInstance.removeElement(socketMessage.id_);
			}
		}
		log.info(" Received Recv_NACK: " + new String(socketMessage.data_));
	}

	public void onRecv_Exception(SocketMessage socketMessage) {
		log.info(" Received session Exception: "
				+ new String(socketMessage.data_));
	}

	public void onRecv_ReSet_MSG(SocketMessage socketMessage) {
		log.info(" Received session reset: " + new String(socketMessage.data_));
	}

	/**
	 * Expects text such as "SESSION_ID:S1/CONNECTED:true". Here i is 0 and j is 13, so sessionID
	 * is "S1"; k is 14, and the text from index 24, "true", becomes Boolean.TRUE. All text after
	 * "CONNECTED:" is used, so any trailing characters yield false. Without a "/" the substring
	 * call throws, and the reader loop logs the exception.
	 */
	public void onRecv_Connection_Status(SocketMessage socketMessage) {

		String str = new String(socketMessage.data_);
		int i = str.indexOf("SESSION_ID:");
		int j = str.indexOf("/");
		String sessionID = str.substring(i + 11, j);
		int k = str.indexOf("CONNECTED:");
		if(k > 0){
			sessionManager.setSessionable(new Boolean(str.substring(k + 10)));
		}

		IMessageCallback callback = sessionManager
				.getOperater(FIXMessageConstants.FXConnectStatus);
		if (callback instanceof SynchCallback) {
			((SynchCallback) callback).dealItem(str);
		}
		log.info(" Received connection status: " + str);
	}

	/**
	 * Holding the lock across the blocking read keeps other readers waiting here. An IOException
	 * is logged, stops the receiver and becomes null, so the reader loops exit.
	 */
	private SocketMessage readStream() {
		lock.lock();
		try {
			// Checked under the lock, so a reader that waited while another reader failed returns
			// null instead of reading again.
			if (!running)
				return null;
			return SocketMessage.readMessage(inputStream);
		} catch (IOException e) {
			log.error(" Receiver stream read failed, stopping receiver.", e);
			running = false;
			return null;
		} finally {
			lock.unlock();
		}
	}
}
