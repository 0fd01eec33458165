/*
 * Wraps one TCP socket to a fixed host and port, opened as soon as the object is built. Any
 * failure to open becomes a FIXSessionException carrying the cause, so an instance that was
 * constructed starts connected. The stream getters hand the socket's streams to the sender and the
 * receiver, and closeConnect ends the connection.
 */
package cn.mitavo.jhf.gws.bc.cpop;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.bc.common.exception.FIXSessionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.commons.logging.Log;

/*
 * Socket connection to the CameronFIX Universal Server
 * */
public class SocketConnect {
	private static Log log = LogUtil.getLog(SocketConnect.class);
	private int port;

	private Socket socket;

	private String hostname;

	private boolean isConnected;

	public SocketConnect(String hostname_, int port_) throws FIXSessionException {
		port = port_;
		hostname = hostname_;
		// Set only here and in closeConnect; InitConnect either returns true or throws.
		isConnected = this.InitConnect();
		log.info("Creating SocketConnect ...");
	}

	/**
	 * Returns null, after logging, if the socket cannot supply its stream.
	 */
	public OutputStream getOutputStream() {
		OutputStream outputStream = null;
		try {
			outputStream = socket.getOutputStream();
		} catch (IOException e) {
			log.error("Barclays Capital Connect error", e);
		}
		return outputStream;
	}

	/**
	 * Same contract as getOutputStream: null after a logged IOException.
	 */
	public InputStream getInputStream() {
		InputStream inputStream = null;
		try {
			inputStream = socket.getInputStream();
		} catch (IOException e) {
			log.error("Barclays Capital Connect error", e);
		}
		return inputStream;
	}

	private boolean InitConnect() throws FIXSessionException {

		try {

			socket = new Socket(hostname, port);
			return true;
		} catch (UnknownHostException e) {
			log.error("Barclays Capital Connect error", e);

			throw new FIXSessionException("Connecting " + hostname + ":" + port
					+ " CameronFIX Universal Server Failed.", e);
		} catch (IOException e) {
			log.error("Barclays Capital Connect error", e);
			throw new FIXSessionException("Connecting " + hostname + ":" + port
					+ " CameronFIX Universal Server Failed.", e);
		}

	}

	/**
	 * return the socket connect status
	 * 
	 * @return return connected status
	 */
	public boolean connectStat() {

		return isConnected;
	}

	/**
	 * close the socket connect
	 */
	public void closeConnect() {
		if (socket == null) {
			return;
		}
		try {
			// Leaves socket null afterwards, so the stream getters would throw
			// NullPointerException; a further close does nothing.
			socket.close();
			socket = null;
			isConnected = false;
			log.info("Socket connect closed .");
		} catch (IOException e) {
			log.error(e);
		}
	}

	public SocketConnect changeStat() {

		return null;
	}

	@Override
	protected void finalize() throws Throwable {
		// Closes the socket when the object is garbage collected, in case closeConnect was never
		// called.
		closeConnect();
	}

}
