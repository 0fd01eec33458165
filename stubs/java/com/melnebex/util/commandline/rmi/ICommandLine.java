/*
 * Stand-in for the socket adapter's client library (com.melnebex.*), which no registry serves:
 * the adapter's remote command line.
 */
package com.melnebex.util.commandline.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ICommandLine extends Remote {

	/** Runs one command (e.g. "s_disconnect all") and returns its output. */
	String processCommand(String command) throws RemoteException;
}
