/*
 * Starts or stops an RMI service from a configuration file, creating the registry with a
 * FixedRMIServerSocketFactory built from the configured host and port and binding through that
 * Registry object rather than through Naming. startup constructs the service reflectively, creates
 * the registry, binds the service by name, and only then calls its startup(). shutdown looks the
 * service up by rmi URL, calls its shutdown() and unbinds the name. Failures at each stage are
 * printed with a stack trace captured by getExceptionText, and startup failures end with
 * Me.exit(1).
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
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Date;

/**
 * RMI启动类
 */
public class Bootstrap2 {

	public static void main(String[] args) {
		new Bootstrap2(args);
	}

	/**
	 * 根据命令行参数(配置文件, start/stop命令)启动或停止服务
	 * 
	 * @param args
	 */
	public Bootstrap2(String[] args) {
		// Requires the configuration path and the command; fewer than two arguments stop here with
		// a message.
		if (args.length < 2) {
			Me.println("Miss parameter. Please specify the server's configuration file.");
			return;
		}

		String configFile = args[0]; // 配置文件
		String command = args[1]; // 命令

		// 判断配置文件
		File file = new File(configFile);
		if (!file.isFile() || !file.exists() || !file.canRead()) {
			Me.println("Parameter [" + configFile + "] is not an accessible configuration file.");
			return;
		}

		// 读取配置文件参数
		ConfigReader reader = new ConfigReader();
		reader.setCharacterEncoding("UTF-8");
		reader.open(configFile);
		// Host, port and service name read here are shared by both commands: shutdown rebuilds the
		// same rmi URL from them to find the object that startup bound.
		String managerClass = reader.get("ManagerClass"); // Manager类的完整路径
		String host = reader.get("ManagerHost");
		int port = StringUtils.intVal(reader.get("ManagerPort")); // RMI服务端口
		String serviceName = reader.get("ManagerService"); // 服务名称
		reader = null;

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
	 * @param className 服务类名
	 * @param configFile 用于构建服务类实例的配置文件
	 * @return ServiceInterface
	 * @throws Exception
	 */
	private ServiceInterface getServiceInterfaceInstance(String className, String configFile) throws Exception {
		try {
			// The class must declare a constructor taking exactly one String, which receives the
			// configuration file path; a missing constructor or a class not implementing
			// ServiceInterface surfaces as the wrapped Exception below.
			Class<?> c = Class.forName(className);
			Class<?>[] parameterTypes = { String.class };
			Constructor<?> constructor = c.getDeclaredConstructor(parameterTypes);

			Object[] parameters = new Object[] { configFile };
			ServiceInterface server = (ServiceInterface) constructor.newInstance(parameters);
			return server;
		} catch (Exception e) {
			throw new Exception("Unable to create class instance[" + className + "]\n" + getExceptionText(e));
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
		// Shows just the simple class name, e.g. "a.b.Manager" becomes "Manager"; without a dot
		// lastIndexOf gives -1, so the whole name is kept.
		ArtEcho.echo("Starting " + managerClass.substring(managerClass.lastIndexOf(".") + 1) + " process...");

		ServiceInterface manager;
		// 创建服务实例
		try {
			manager = getServiceInterfaceInstance(managerClass, configFile);
		} catch (Exception e) {
			Me.println("[ Failure ]");
			Me.println("Error:" + getExceptionText(e));
			Me.println("Exit ... " + new Date() + "\n");
			Me.exit(1);
			return;
		}
		Me.println("[ OK ]");

		// 创建RMI注册表实例,本地监听
		ArtEcho.echo("Listening port " + port);
		Registry reg = null;
		try {
			// The registry's server sockets come from this factory built with host and port, while
			// null for the client factory means callers use default client sockets.
			FixedRMIServerSocketFactory ssf = new FixedRMIServerSocketFactory(host, port);
			reg = LocateRegistry.createRegistry(port, null, ssf);
		} catch (Exception e) {
			Me.println("[ Failure ]");
			Me.println("Error:" + getExceptionText(e));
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

			// bind, unlike rebind, throws AlreadyBoundException when the name is already taken,
			// which lands in the failure branch and exits.
			reg.bind(serviceName, manager);
			Me.println("[ OK ]");
		} catch (Exception e) {
			message = getExceptionText(e);
			success = false;
		} finally {
			if (!success) {
				Me.println("[ Failure ]");
				Me.println("Error:" + message);
				Me.printf("Please check the IP address[%s],port[%s]],and service name[%s] is correct.\n", host, port, serviceName);
				Me.println("Exit ... " + new Date() + "\n");
				Me.exit(1);
				return;
			}
		}

		// 服务初始化
		message = "";
		try {
			// The service's startup() runs only after it is bound, so it is already reachable
			// through the registry while initialising. Only RemoteException is caught here; any
			// other exception propagates out of this method.
			manager.startup();
		} catch (RemoteException e) {
			message = getExceptionText(e);
			success = false;
		} finally {
			if (success) {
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
	 * 停止服务
	 * 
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
			message = getExceptionText(e);
		} finally {
			if (manager == null) {
				Me.println("[ Failure ]");
				Me.printf("Error:Use %s unable to obtain an instance ServiceInterface.\n", rmiUrl);
				Me.println(message);
				Me.println("Exited. " + new Date() + "\n");
				return;
			}
		}

		// 关闭服务
		message = "";
		try {			
			// unbind runs only when shutdown() returns normally; if shutdown() throws, the name
			// stays bound and that error is reported below.
			manager.shutdown();
			Naming.unbind(rmiUrl);
		} catch (Exception e) {
			message = getExceptionText(e);
		} finally {
			// "[ Failure ]" replaces "[ OK ]" when shutdown or unbind threw; the error text comes
			// after it.
			Me.println("".equals(message) ? "[ OK ]" : "[ Failure ]");
			Me.println("Stoped. " + new Date() + "\n");
			if (!"".equals(message)) {
				Me.println("Error:" + message);
			}
		}
	}
	
	/**
	 * Returns the full printStackTrace output of e, including any "Caused by" sections, as one
	 * string, so it can be embedded in printed messages and wrapped exceptions.
	 */
	public static String getExceptionText(Exception e) {
		Writer w = new StringWriter(); 
		e.printStackTrace(new PrintWriter(w));
		return w.toString();		
	}
}
