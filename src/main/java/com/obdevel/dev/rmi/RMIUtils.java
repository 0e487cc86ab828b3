package com.obdevel.dev.rmi;

import com.obdevel.dev.util.config.ConfigReader;

import java.rmi.Naming;

import org.apache.lucene.search.Searchable;

/**
 * Provide some RMI auxiliary features, such as get the search engine.
 */
public class RMIUtils {

	/**
	 * Get the RMI Server by the RMI URL.
	 */
	public static ServiceInterface lookupRemote(String rmiName) {
		// Returns null on any failure, and the cause is discarded.
		ServiceInterface server = null;
		try {
			server = (ServiceInterface) Naming.lookup(rmiName);
		} catch (Exception e) {
			server = null;
		}
		return server;
	}

	/**
	 * Get the RMI Server by the RMI service configuration file.
	 */
	public static ServiceInterface getRemoteServer(String configFile, int retryNum) {
		// Tries the lookup up to retryNum times with no pause between attempts. A retryNum of 0 or
		// less returns null without trying. The port is inserted as read, not parsed.
		ConfigReader reader = new ConfigReader();
		reader.open(configFile);

		String host = reader.get("ManagerHost");
		String port = reader.get("ManagerPort");
		String service = reader.get("ManagerService");

		ServiceInterface server = null;
		for (int i = 0; i < retryNum; i++) {
			try {
				String rmiUrl = "rmi://" + host + ":" + port + "/" + service;
				server = (ServiceInterface) Naming.lookup(rmiUrl);
			} catch (Exception e) {
				server = null;
			}
			if (server != null) {
				break;
			}
		}
		reader = null;
		return server;
	}

	/**
	 * Get the remote search engine
	 */
	public static Searchable getRemoteSearcher(String configFile) {
		// Uses the same host and port as the manager, but takes the service name from
		// SearchService. Makes one attempt and returns null on failure.
		ConfigReader reader = new ConfigReader();
		reader.open(configFile);

		String host = reader.get("ManagerHost");
		String port = reader.get("ManagerPort");
		String service = reader.get("SearchService");

		Searchable searcher = null;
		try {
			String rmiUrl = "rmi://" + host + ":" + port + "/" + service;
			searcher = (Searchable) Naming.lookup(rmiUrl);
		} catch (Exception e) {
			searcher = null;
		}
		reader = null;
		return searcher;
	}

	/**
	 * Modify the status of server through updating the configuration file.
	 */
	public static String writeManagerStatus(String configFile, String status) {
		// Returns the status argument, not a value read back from the file.
		ConfigReader reader = new ConfigReader();
		reader.open(configFile);
		reader.set("ManagerStatus", status);
		reader.close();
		reader = null;
		return status;
	}

}
