/*
 * Exports itself for RMI when constructed and answers remote work calls by passing the task name
 * and argument map to the inherited task dispatcher. startup and shutdown drive the system workers
 * fetched with getSelfWorker, and each of these workers gets a fresh empty argument map. Any
 * worker with no entry is skipped. Every failure reaches the caller as a RemoteException that
 * carries only the message.
 */
package com.obdevel.dev.rmi;

import com.obdevel.dev.util.Me;

import java.rmi.RemoteException;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;

/**
 * The RMI service that Bootstrap, Bootstrap2 and Bootstrap3 start. It has no tasks of its own: a
 * subclass registers its workers with register(...) in its constructor.
 */
public class ServiceManager extends ServerConfig implements ServiceInterface {

	protected final String configFile;

	protected final Registry registry;

	public ServiceManager(String configFile) throws RemoteException {
		// Leaves registry null for instances built this way.
		this(configFile, null);
	}

	public ServiceManager(String configFile, Registry registry) throws RemoteException {
		this.configFile = configFile;
		this.registry = registry;
		// Port 0 lets RMI choose any free port.
		UnicastRemoteObject.exportObject(this, 0);
	}

	@Override
	public Map<String, Object> work(String task, Map<String, Object> argument) throws RemoteException {
		try {
			return getTaskDispatcher().dispatch(task, argument);
		} catch (Exception e) {
			// The original exception is not attached as a cause, so a caller sees only its
			// message.
			throw new RemoteException(e.getMessage());
		}
	}

	@Override
	public void startup() throws RemoteException {
		// If the startup worker throws, startup ends here: no hook, no guarder and no status
		// change.
		runSelfWorker(sysTaskArr[STARTUP]);
		TaskInterface hook = getSelfWorker(sysTaskArr[SHUTDOWN_HOOK]);
		if (hook != null) {
			// The hook also runs on the Me.exit call made by shutdown; its exceptions are only
			// printed.
			Runtime.getRuntime().addShutdownHook(new Thread(asRunnable(hook)));
		}
		TaskInterface guarder = getSelfWorker(sysTaskArr[SERVER_GUARDER]);
		if (guarder != null) {
			Thread thread = new Thread(asRunnable(guarder));
			// Daemon, so the guarder thread alone cannot keep the JVM running.
			thread.setDaemon(true);
			thread.start();
		}
		setServerStatus("running");
	}

	/**
	 * Ends the server's process a moment after the call has returned to the caller.
	 */
	@Override
	public void shutdown() throws RemoteException {
		// A failing shutdown worker throws before the status or the process is touched.
		runSelfWorker(sysTaskArr[SHUTDOWN]);
		setServerStatus("stopped");
		new Thread(new Runnable() {
			public void run() {
				try {
					// The one-second delay lets the RMI reply get back to the caller; an interrupt
					// only cuts the wait short, and the exit still follows.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				Me.exit(0);
			}
		}).start();
	}

	private void runSelfWorker(String task) throws RemoteException {
		TaskInterface worker = getSelfWorker(task);
		if (worker == null) {
			return;
		}
		try {
			worker.work(new HashMap<String, Object>());
		} catch (Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}

	/**
	 * Runnable.run cannot throw checked exceptions, so a failure is printed to stderr and the
	 * thread ends.
	 */
	private static Runnable asRunnable(final TaskInterface worker) {
		return new Runnable() {
			public void run() {
				try {
					worker.work(new HashMap<String, Object>());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}
}
