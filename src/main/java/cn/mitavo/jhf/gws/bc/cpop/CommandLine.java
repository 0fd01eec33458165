/*
 * Connects over RMI to a remote application's command line and forwards command strings to it.
 */
package cn.mitavo.jhf.gws.bc.cpop;

import cn.mitavo.jhf.core.util.LogUtil;

import com.melnebex.util.commandline.rmi.ICommandLine;
import com.melnebex.util.commandline.rmi.IHasCommandLine;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;

import org.apache.commons.logging.Log;

public class CommandLine {
	private static Log log = LogUtil.getLog(CommandLine.class);
	IHasCommandLine app = null;
	ICommandLine cl = null;

	public CommandLine(String appUrl) throws RemoteException,
			MalformedURLException, NotBoundException {

		// The lookup runs in the constructor, so a bad URL or unbound name makes construction
		// fail; null is passed as the argument to getCommandLine.
		app = (IHasCommandLine) Naming.lookup(appUrl);
		cl = app.getCommandLine(null);

	}

	public void ExecCommand(String commandStr) {
		try {
			cl.processCommand(commandStr);
			log.info(commandStr + " has runed!");
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}

}
