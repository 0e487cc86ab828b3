package com.obdevel.dev.rmi;

import java.util.Map;

/**
 * A task worker registered with ServerConfig.
 */
public interface TaskInterface {

	/**
	 * An exception thrown here reaches an RMI caller as a RemoteException carrying its message
	 * only.
	 */
	public Map<String, Object> work(Map<String, Object> argument) throws Exception;
}
