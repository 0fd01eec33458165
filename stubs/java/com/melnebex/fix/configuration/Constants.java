/*
 * Stand-in for the socket adapter's client library (com.melnebex.*), which no registry serves:
 * the base class of the gateways' message-type tables (FIXMessageConstants).
 */
package com.melnebex.fix.configuration;

/**
 * Base of the constant tables; the gateways only extend it.
 */
public class Constants {

	public Constants() {
	}
}
