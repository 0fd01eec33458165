/*
 * Stand-in for the socket adapter's client library (com.melnebex.*), which no registry serves:
 * one frame on the adapter's socket. Frame layout (both directions): type (1 byte), id length
 * (4-byte int) and id (UTF-8), data length (4-byte int) and data. Types: '0' (48) raw FIX from
 * the client; from the adapter 49 raw FIX, 50 ack, 51 nack, 52 exception, 53 reset, 54 connection
 * status text; 55 the client's ack of a received message.
 */
package com.melnebex.fix.socketadapter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class SocketMessage {

	public byte type_;
	public byte[] data_;
	public String id_;

	public SocketMessage(byte type, byte[] data, String id) {
		type_ = type;
		data_ = data;
		id_ = id;
	}

	/** Writes the frame and flushes the stream. */
	public void writeMessage(OutputStream out) throws IOException {
		DataOutputStream dout = new DataOutputStream(out);
		byte[] id = (id_ == null ? "" : id_).getBytes(StandardCharsets.UTF_8);
		byte[] data = data_ == null ? new byte[0] : data_;
		dout.writeByte(type_);
		dout.writeInt(id.length);
		dout.write(id);
		dout.writeInt(data.length);
		dout.write(data);
		dout.flush();
	}

	/** Reads one whole frame; blocks until it is there, EOFException at the end of the stream. */
	public static SocketMessage readMessage(InputStream in) throws IOException {
		DataInputStream din = new DataInputStream(in);
		byte type = din.readByte();
		byte[] id = new byte[din.readInt()];
		din.readFully(id);
		byte[] data = new byte[din.readInt()];
		din.readFully(data);
		return new SocketMessage(type, data, new String(id, StandardCharsets.UTF_8));
	}

	@Override
	public String toString() {
		return "SocketMessage[type=" + type_ + ", id=" + id_ + ", data="
				+ (data_ == null ? "" : new String(data_, StandardCharsets.UTF_8).replace('\u0001', '|')) + "]";
	}
}
