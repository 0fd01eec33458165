/*
 * Stand-in for the socket adapter's client library (com.melnebex.*), which no registry serves:
 * one tag=value field of a FIX message.
 */
package com.melnebex.fix.message;

public class Field {

	final String tag;
	final String value;

	public Field(String tag, String value) {
		this.tag = tag;
		this.value = value;
	}

	public Field(int tag, String value) {
		this(String.valueOf(tag), value);
	}
}
