package com.obdevel.dev.rmi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands each task to the worker registered under its name, matched without regard to case.
 */
public class TaskDispatcher {
	/**
	 * A concurrent map, since RMI calls can dispatch on several threads at once.
	 */
	private final Map<String, TaskInterface> workers = new ConcurrentHashMap<String, TaskInterface>();

	public void register(String task, TaskInterface worker) {
		// Names are stored upper-cased, so "stop" and "STOP" share one slot and the later
		// registration wins.
		workers.put(task.toUpperCase(), worker);
	}

	public Map<String, Object> dispatch(String task, Map<String, Object> argument) throws Exception {
		// A null task name ends as NotFoundTaskException rather than a NullPointerException.
		TaskInterface worker = task == null ? null : workers.get(task.toUpperCase());
		if (worker == null) {
			throw new NotFoundTaskException("The task [" + task + "] was not found");
		}
		return worker.work(argument);
	}
}
