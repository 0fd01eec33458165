/*
 * Stand-in for the socket adapter's client library (com.melnebex.*), which no registry serves:
 * the fields of a message, in the order they were added.
 */
package com.melnebex.fix.message;

import java.util.ArrayList;
import java.util.List;

public class MessageFields {

	final List<Field> fields = new ArrayList<Field>();

	public void add(Field field) {
		fields.add(field);
	}
}
