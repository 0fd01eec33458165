/*
 * A bounded cache of key-value pairs held in two parallel lists in insertion order. Once more than
 * count pairs are held the oldest is dropped, and lookups scan linearly.
 */
package cn.mitavo.jhf.gws.common.util;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class CountLimitCache {
	private int count = 0;
	private List<Object> keys = new LinkedList<Object>();
	private List<Object> values = new LinkedList<Object>();

	public CountLimitCache(int count) {
		Collections.synchronizedList(keys);
		Collections.synchronizedList(values);
		this.count = count;
	}

	public synchronized void put(Object key, Object value) {
		keys.add(key);
		values.add(value);
		int size = keys.size();
		// Each put adds exactly one pair, so the excess is normally a single pair, removed at
		// index 0.
		if (size > count) {
			for (int i = 0; i < size - count; i++) {
				keys.remove(i);
				values.remove(i);
			}
		} else {
			return;
		}
	}

	public synchronized Object get(Object key) {
		for (int i = 0; i < keys.size(); i++) {
			// With duplicate keys, the oldest surviving pair wins.
			if (keys.get(i).equals(key)) {
				return values.get(i);
			}
		}
		return null;
	}

	public synchronized Object getNew() {
		int size = values.size();
		if (size == 0) {
			return null;
		}
		return values.get(size - 1);
	}

	public int size() {
		return keys.size();
	}

}
