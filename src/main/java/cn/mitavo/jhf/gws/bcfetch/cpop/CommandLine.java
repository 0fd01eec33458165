/*
 * Connects through RMI to a remote application that offers a command line, then forwards command
 * strings to it. The constructor does the registry lookup and fetches the command-line handle, so
 * lookup failures surface there. ExecCommand prints a RemoteException's stack trace and returns
 * without the success log.
 */
package cn.mitavo.jhf.gws.bcfetch.cpop;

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
