/*
 * Stand-in for the socket adapter's client library (com.melnebex.*), which no registry serves:
 * a FIX message as its list of fields, read by tag.
 */
package com.melnebex.fix.message;

import com.melnebex.fix.exception.MessageException;

public class Message {

	MessageFields fields = new MessageFields();

	public Message() {
	}

	public void setFieldObjects(MessageFields fields) {
		this.fields = fields;
	}

	/** The first value of the tag, or null when the message has no such field. */
	public String getStringFieldValue(String tag) throws MessageException {
		if (tag == null) {
			throw new MessageException("No tag given");
		}
		for (Field f : fields.fields) {
			if (tag.equals(f.tag)) {
				return f.value;
			}
		}
		return null;
	}

	public String getStringFieldValue(int tag) throws MessageException {
		return getStringFieldValue(String.valueOf(tag));
	}

	public double getDoubleFieldValue(String tag) throws MessageException {
		String value = getStringFieldValue(tag);
		try {
			return Double.parseDouble(value);
		} catch (RuntimeException e) {
			throw new MessageException("Tag " + tag + " is not a number: " + value);
		}
	}

	public int getIntegerFieldValue(String tag) throws MessageException {
		String value = getStringFieldValue(tag);
		try {
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			throw new MessageException("Tag " + tag + " is not an integer: " + value);
		}
	}

	/** MsgType, tag 35. */
	public String getMsgType() {
		for (Field f : fields.fields) {
			if ("35".equals(f.tag)) {
				return f.value;
			}
		}
		return null;
	}

	/** The fields as text: style 1 separates them with '|', any other style with SOH. */
	public String toString(int style) {
		String raw = new String((byte[]) new RawTransformer().toObject(this), java.nio.charset.StandardCharsets.UTF_8);
		return style == 1 ? raw.replace(RawTransformer.SOH, '|') : raw;
	}

	@Override
	public String toString() {
		return toString(1);
	}
}
