/*
 * Starts or stops an RMI-exported service described by a configuration file. The constructor
 * checks the two command-line arguments, reads the class name, host, port and service name, and
 * dispatches to startup or shutdown. startup builds the service reflectively, calls its startup(),
 * creates a local registry on the port and rebinds the service at an rmi URL. shutdown looks the
 * service up at the same URL and calls its shutdown(). Each stage prints "[ OK ]" or "[ Failure ]"
 * with a captured stack trace, so progress and errors are reported through Me rather than thrown
 * to the caller.
 */
package com.obdevel.dev.rmi;

import com.obdevel.dev.util.ArtEcho;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.text.StringUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.rmi.Naming;
import java.rmi.registry.LocateRegistry;
import java.util.Date;

/**
 * RMI启动类
 *
 */
public class Bootstrap {

	public static void main(String[] args) {
		new Bootstrap(args);
	}

	/**
	 * 根据命令行参数(配置文件, start/stop命令)启动或停止服务
	 * 
	 * @param args
	 */
	public Bootstrap(String[] args) {
		// Both the configuration path (args[0]) and the command (args[1]) are required; with fewer
		// arguments nothing is read and no service is touched.
		if (args.length < 2) {
			Me.println("Miss parameter. Please specify the server's configuration file.");
			return;
		}

		String configFile = args[0]; // 配置文件
		String command = args[1]; // 命令

		// 判断配置文件
		File file = new File(configFile);
		if (!file.isFile() || !file.exists() || !file.canRead()) {
			Me.println("Parameter [" + configFile + "] is not an accessible configuration files.");
			return;
		}

		// 读取配置文件参数
		ConfigReader reader = new ConfigReader();
		reader.setCharacterEncoding("UTF-8");
		reader.open(configFile);
		// These four keys are read once and passed down as plain values; startup and shutdown
		// never reopen the file, so both commands must find the same host, port and service name
		// in it to reach the same binding.
		String managerClass = reader.get("ManagerClass"); // Manager类的完整路径
		String host = reader.get("ManagerHost");
		int port = StringUtils.intVal(reader.get("ManagerPort")); // RMI服务端口
		String serviceName = reader.get("ManagerService"); // 服务名称
		reader = null;

		// The command match ignores case, so "START" and "Stop" both work; any other word only
		// prints a message.
		if ("start".equalsIgnoreCase(command)) {
			startup(host, port, serviceName, managerClass, configFile);
		} else if ("stop".equalsIgnoreCase(command)) {
			shutdown(host, port, serviceName);
		} else {
			Me.println("Invalid command parameter [" + command + "]");
		}
	}

	/**
	 * 获取一个接口实例
	 * 
	 * @param className
	 * @param configFile
	 * @return ServiceInterface
	 * @throws Exception
	 */
	private ServiceInterface getServiceInterfaceInstance(String className, String configFile) throws Exception {
		try {
			// The class must declare a constructor taking exactly one String; it receives the
			// configuration file path, so the service can read its own settings from the same
			// file.
			Class<?> c = Class.forName(className);
			Class<?>[] parameterTypes = { String.class };
			Constructor<?> constructor = c.getDeclaredConstructor(parameterTypes);

			Object[] parameters = new Object[] { configFile };
			ServiceInterface server = (ServiceInterface) constructor.newInstance(parameters);
			return server;
		} catch (Exception e) {
			// Any reflective or casting failure, including a ClassCastException when the class
			// does not implement ServiceInterface, is rewrapped with the class name and the
			// original stack trace as text.
			Writer w = new StringWriter();
			e.printStackTrace(new PrintWriter(w));
			throw new Exception("Unable to create class instance[" + className + "]\n" + w.toString());
		}
	}

	/**
	 * 启动RMI服务
	 * 
	 * @param host IP地址
	 * @param port 服务端口
	 * @param serviceName RMI服务名称
	 * @param configFile 相关配置文件
	 */
	private void startup(String host, int port, String serviceName, String managerClass, String configFile) {
		Me.println("Hello, " + new Date());
		// Prints only the simple class name: "a.b.Manager" gives "Manager", and a name with no dot
		// gives lastIndexOf -1 plus 1, i.e. index 0 and the whole string.
		ArtEcho.echo("Starting " + managerClass.substring(managerClass.lastIndexOf(".") + 1) + " process...");

		ServiceInterface manager;
		// 创建服务实例
		try {
			manager = getServiceInterfaceInstance(managerClass, configFile);
			// The service's startup() runs here, before the registry exists and before binding, so
			// it cannot rely on being reachable over RMI yet; its exceptions fall into the same
			// failure branch as construction.
			manager.startup();

		} catch (Exception e) {
			Writer w = new StringWriter();
			e.printStackTrace(new PrintWriter(w));
			Me.println("[ Failure ]");
			Me.println("Error:" + w.toString());
			Me.println("Exit ... " + new Date() + "\n");
			// Every failure path exits the JVM with status 1, so callers can tell failure from
			// success by the exit code.
			Me.exit(1);
			return;
		}
		Me.println("[ OK ]");

		ArtEcho.echo("Listening port " + port);
		// 创建RMI注册表实例,本地监听
		try {
			// Creates a registry in this JVM on the given port; if the port cannot be used this
			// throws and the method stops before binding.
			LocateRegistry.createRegistry(port);
		} catch (Exception e) {
			Writer w = new StringWriter();
			e.printStackTrace(new PrintWriter(w));
			Me.println("[ Failure ]");
			Me.println("Error:" + w.toString());
			Me.println("Exit ... " + new Date() + "\n");
			Me.exit(1);
			return;
		}
		Me.println("[ OK ]");
		
		boolean success = true;
		String message = "";
		try {
			// 注册服务
			String rmiUrl = "rmi://" + host + ":" + port + "/" + serviceName;
			ArtEcho.echo("Bindding " + rmiUrl);
			Naming.rebind(rmiUrl, manager);
			
		} catch (Exception e) {
			Writer w = new StringWriter();
			e.printStackTrace(new PrintWriter(w));
			message = w.toString();
			success = false;
		} finally {
			// The outcome is reported in finally, driven by the success flag that only the catch
			// block clears.
			if (success) {
				Me.println("[ OK ]");
				Me.println("Started. " + new Date() + "\n");
			} else {
				Me.println("[ Failure ]");
				Me.println("Error:" + message);
				Me.printf("Please check the IP address[%s],port[%s]],and service name[%s] is correct.\n", host, port, serviceName);
				Me.println("Exit ... " + new Date() + "\n");
				Me.exit(1);
				return;
			}
		}
	}

	/**
	 * 停止指定的远程服务
	 * @param host IP地址
	 * @param port 服务端口
	 * @param serviceName RMI服务名称
	 */
	private void shutdown(String host, int port, String serviceName) {
		String rmiUrl = "rmi://" + host + ":" + port + "/" + serviceName;
		Me.println("Hello, " + new Date());
		ArtEcho.echo("Stopping " + rmiUrl);

		ServiceInterface manager = null;
		String message = "";
		try {
			// 请求服务类实例
			manager = (ServiceInterface) Naming.lookup(rmiUrl);
		} catch (Exception e) {
			Writer w = new StringWriter();
			e.printStackTrace(new PrintWriter(w));
			message = w.toString();
		} finally {
			// A failed lookup prints the trace and returns without calling Me.exit.
			if (manager == null) {
				Me.println("[ Failure ]");
				Me.printf("Error:Use %s unable to obtain an instance ServiceInterface.\n", rmiUrl);
				Me.println(message);
				Me.println("Exited. " + new Date() + "\n");
				return;
			}
		}
		// 关闭远程服务
		message = "";
		try {
			// Only the remote shutdown() is invoked; the registry binding is left in place.
			manager.shutdown();
		} catch (Exception e) {
			Writer w = new StringWriter();
			e.printStackTrace(new PrintWriter(w));
			message = w.toString();
		} finally {
			// "[ Failure ]" replaces "[ OK ]" when shutdown threw; the error text follows.
			Me.println("".equals(message) ? "[ OK ]" : "[ Failure ]");
			Me.println("Stoped. " + new Date() + "\n");
			if (!"".equals(message)) {
				Me.println("Error:" + message);
			}
		}
	}
}
