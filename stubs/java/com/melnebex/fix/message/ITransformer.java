/*
 * Stand-in for the socket adapter's client library (com.melnebex.*), which no registry serves:
 * turns a message into the bytes a socket frame carries and back.
 */
package com.melnebex.fix.message;

public interface ITransformer {

	Object toObject(Message message);

	Message toMessage(byte[] data);
}
