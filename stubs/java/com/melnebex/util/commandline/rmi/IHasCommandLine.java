/*
 * Stand-in for the socket adapter's client library (com.melnebex.*), which no registry serves:
 * the remote object the adapter binds in its RMI registry.
 */
package com.melnebex.util.commandline.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IHasCommandLine extends Remote {

	/** The command line for a user (null: the default user). */
	ICommandLine getCommandLine(Object user) throws RemoteException;
}
