/*
 * Command-line RMI client: it reads a registry host, port and service name from a configuration
 * file, looks up the remote ServiceInterface, sends it one command through work and prints the
 * returned map. The constructor does all the work. It checks the arguments and file access, then
 * calls getRemoteServer, and calls sendMessage only if that yields a proxy.
 */
package com.obdevel.dev.rmi;

import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.text.StringUtils;

import java.io.File;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Map;

/**
 * Rmi Client Programe: Test the communication between client and server by
 * visiting the service.
 */
public class Dovelet {
	public static void main(String[] args) {
		new Dovelet(args);
	}

	public Dovelet(String[] args) {
		if (args.length < 2) {
			Me.println("Missing Parameter. Arguments:command,configFile");
			return;
		}

		// The first argument is the configuration file path; the second is the command text sent
		// to the server.
		String configFile = args[0];
		String command = args[1];
		File file = new File(configFile);
		if (!file.isFile() || !file.exists() || !file.canRead()) {
			Me.printf("Parameter [%s] is not an accessible configuration files may be pointing to a directory or file does not exist.\n", configFile);
			return;
		}

		ServiceInterface server = getRemoteServer(configFile);
		if (server == null) {
			Me.println("Error:Unable to obtain an instance ServiceInterface.");
			return;
		}
		sendMessage(server, command);
		server = null;
	}

	/**
	 * Fetch local proxy object.
	 */
	public ServiceInterface getRemoteServer(String configFile) {
		ConfigReader reader = new ConfigReader();
		reader.setCharacterEncoding("UTF-8");
		reader.open(configFile);

		String host = reader.get("ManagerHost");
		int port = StringUtils.intVal(reader.get("ManagerPort"));
		String serviceName = reader.get("ManagerService");
		reader = null;

		String url = "rmi://" + host + ":" + port + "/" + serviceName;
		Me.println("Date:" + new Date());
		Me.println("Invoke:[" + url + "]");
		ServiceInterface server = null;
		// Any lookup failure, such as an unreachable registry, an unbound name or a wrong type,
		// prints a stack trace and returns null.
		try {
			server = (ServiceInterface) Naming.lookup(url);
		} catch (Exception e) {
			e.printStackTrace();
			server = null;
		}
		return server;
	}

	/**
	 * Send command
	 */
	public void sendMessage(ServiceInterface server, String command) {
		try {
			Me.println("Message:[" + command + "]");
			// No argument map is sent, and a RemoteException is printed, not rethrown.
			Map<String, Object> resultSet = server.work(command, null);
			Me.println("Result:" + resultSet);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
