package com.obdevel.dev.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * Remote contract: any call may throw RemoteException when the server cannot be reached.
 */
public interface ServiceInterface extends Remote {

	/**
	 * Set the request of the client to the server
	 */
	public Map<String, Object> work(String task, Map<String, Object> argument) throws RemoteException;

	/**
	 * Server startup
	 */
	public void startup() throws RemoteException;

	/**
	 * Server shutdown
	 */
	public void shutdown() throws RemoteException;
}
