/*
 * Holds a server status string, four reserved system task names with their own workers, and a
 * TaskDispatcher for ordinary tasks. Reserved names are looked up case-insensitively, and register
 * refuses them, so system and ordinary workers stay apart.
 */
package com.obdevel.dev.rmi;

import java.util.HashMap;
import java.util.Map;

public class ServerConfig {
	private String serverStatus = "none";
	/**
	 * The index constants below select from this array, so changing its order changes which worker
	 * each setter stores.
	 */
	protected final String[] sysTaskArr = { "Startup", "Shutdown", "ShutdownHook", "ServerGuarder" };
	protected final int STARTUP = 0;
	protected final int SHUTDOWN = 1;
	protected final int SHUTDOWN_HOOK = 2;
	protected final int SERVER_GUARDER = 3;

	private final TaskDispatcher dispatcher = new TaskDispatcher();
	private final Map<String, TaskInterface> selfWorkers = new HashMap<String, TaskInterface>();

	public void setServerStatus(String status) {
		serverStatus = status;
	}

	public String getServerStatus() {
		return serverStatus;
	}

	public void setStartupWorker(TaskInterface worker) {
		setSelfWorker(sysTaskArr[STARTUP], worker);
	}

	public void setShutdownWorker(TaskInterface worker) {
		setSelfWorker(sysTaskArr[SHUTDOWN], worker);
	}

	public void addShutdownHook(TaskInterface worker) {
		// The worker is stored with put, so a later hook replaces the earlier one.
		setSelfWorker(sysTaskArr[SHUTDOWN_HOOK], worker);
	}

	public void addServerGuarder(TaskInterface worker) {
		setSelfWorker(sysTaskArr[SERVER_GUARDER], worker);
	}

	public void setSelfWorker(String task, TaskInterface worker) {
		// Keys are upper-cased, so "startup" and "Startup" reach the same worker.
		selfWorkers.put(task.toUpperCase(), worker);
	}

	public TaskInterface getSelfWorker(String task) {
		return selfWorkers.get(task.toUpperCase());
	}

	/**
	 * Register task worker
	 */
	public void register(String task, TaskInterface worker) throws IllegalTaskException {
		// "shutdown" matches "Shutdown" here and throws; a null task matches nothing.
		if (inArray(task, sysTaskArr)) {
			throw new IllegalTaskException();
		}
		dispatcher.register(task, worker);
	}

	public TaskDispatcher getTaskDispatcher() {
		return dispatcher;
	}

	private static boolean inArray(String element, String... elements) {
		for (String e : elements) {
			if (e != null && e.equalsIgnoreCase(element)) {
				return true;
			}
		}
		return false;
	}

}
