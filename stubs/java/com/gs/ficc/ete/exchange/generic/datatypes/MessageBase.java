/*
 * Stand-in for the GS exchange client library's message datatypes (com.gs.ficc.ete.exchange.generic.datatypes,
 * served by no registry): the base of every object the GS gateway and the GS side exchange as JMS
 * ObjectMessages. Message types: 200 Heartbeat, 201 HeartbeatReply, 202 PriceAck, 203 SpotPriceUpdate,
 * 204 SubscriptionUpdate, 205 SubscriptionRequest, 206 Reset, 207 TradeAck, 208 TradeRequest, 209 TradeError,
 * 210 SubscriptionStatus.
 */
package com.gs.ficc.ete.exchange.generic.datatypes;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * A message of one type, stamped with its creation time (ms).
 */
public class MessageBase implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int mtype;
	private long timestamp = System.currentTimeMillis();

	/** A bare message of that type (a Reset is one: 206). */
	public MessageBase(int mtype) {
		this.mtype = mtype;
	}

	public int getMtype() {
		return mtype;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/** Class name and every field, e.g. Heartbeat{heartbeatID=3, mtype=200, timestamp=...}. */
	public String toString() {
		return describe(this);
	}

	static String describe(Object o) {
		StringBuilder sb = new StringBuilder(o.getClass().getSimpleName()).append('{');
		for (Class<?> c = o.getClass(); c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()))
					continue;
				f.setAccessible(true);
				try {
					Object v = f.get(o);
					sb.append(f.getName()).append('=').append(v instanceof Object[] ? Arrays.toString((Object[]) v) : v).append(", ");
				} catch (IllegalAccessException e) {
					sb.append(f.getName()).append("=?, ");
				}
			}
		}
		if (sb.charAt(sb.length() - 1) == ' ')
			sb.setLength(sb.length() - 2);
		return sb.append('}').toString();
	}
}
