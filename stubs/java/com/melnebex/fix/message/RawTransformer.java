/*
 * Stand-in for the socket adapter's client library (com.melnebex.*), which no registry serves:
 * raw FIX, tag=value fields each ended by SOH (0x01), in the message's field order.
 */
package com.melnebex.fix.message;

import java.nio.charset.StandardCharsets;

public class RawTransformer implements ITransformer {

	static final char SOH = '\u0001';

	public RawTransformer() {
	}

	/** The message as raw FIX bytes (byte[]). */
	public Object toObject(Message message) {
		StringBuilder sb = new StringBuilder();
		for (Field f : message.fields.fields) {
			sb.append(f.tag).append('=').append(f.value == null ? "" : f.value).append(SOH);
		}
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** Raw FIX bytes as a message; text without '=' is skipped. */
	public Message toMessage(byte[] data) {
		MessageFields fields = new MessageFields();
		for (String pair : new String(data, StandardCharsets.UTF_8).split(String.valueOf(SOH))) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.add(new Field(pair.substring(0, eq), pair.substring(eq + 1)));
			}
		}
		Message message = new Message();
		message.setFieldObjects(fields);
		return message;
	}
}
