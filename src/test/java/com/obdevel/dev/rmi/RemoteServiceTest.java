/*
 * Starts an RMI registry on a free port inside this JVM and binds a started EchoManager as "Echo".
 * It writes a manager.conf describing that service. The tests then check the lookup helpers in
 * RMIUtils, the manager's task-name rules, the config rewrite done by writeManagerStatus, and the
 * two HTTP proxy servlets. The proxies take a PHP-serialized request in a CONTENTS form field.
 * They answer with "CONTENTS=" followed by a serialized map holding resultSet and remoteException.
 * The registry, manager and config file are shared by all tests and released in unbind.
 */
package com.obdevel.dev.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obdevel.dev.Http;
import com.obdevel.dev.util.io.FileUtils;
import com.obdevel.dev.util.serialize.PHPSerialize;

import java.io.File;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.MultiSearcher;
import org.apache.lucene.search.Searchable;
import org.apache.lucene.search.TermQuery;
import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * RMIUtils and the two HTTP proxies against an EchoManager bound in this JVM's registry.
 */
public class RemoteServiceTest {
	/**
	 * A static ClassRule keeps the folder for the whole class, since the config file written in
	 * bind is read by every test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Registry registry;
	private static EchoManager manager;
	private static String conf;
	private static String rmiUrl;

	@BeforeClass
	public static void bind() throws Exception {
		ServerSocket probe = new ServerSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		registry = LocateRegistry.createRegistry(port);
		conf = tmp.newFile("manager.conf").getPath();
		// The "# settings" line and ManagerStatus=none let writeManagerStatusKeepsOtherLines check
		// that comments and other keys survive while only the status value changes.
		FileUtils.appendContent(conf, "# settings\nManagerHost=127.0.0.1\nManagerPort=" + port
				+ "\nManagerService=Echo\nSearchService=SearchService\nManagerStatus=none", true);
		manager = new EchoManager(conf, registry);
		// startup runs before the object is bound, so no remote caller can reach the manager
		// before it has started.
		manager.startup();
		registry.bind("Echo", manager);
		rmiUrl = "rmi://127.0.0.1:" + port + "/Echo";
	}

	@AfterClass
	public static void unbind() throws Exception {
		// Force-unexporting both the manager and the registry ends their RMI listeners and frees
		// the port once the class is done.
		UnicastRemoteObject.unexportObject(manager, true);
		UnicastRemoteObject.unexportObject(registry, true);
	}

	@Test
	public void rmiUtilsFindTheServices() throws Exception {
		assertEquals("running", RMIUtils.lookupRemote(rmiUrl).work("echo", null).get("status"));
		// Appending "Missing" names a service that is not bound; lookupRemote returns null for it
		// instead of throwing.
		assertNull(RMIUtils.lookupRemote(rmiUrl + "Missing"));
		// getRemoteServer finds the same manager from the host, port and service name in the
		// config file rather than from a URL.
		assertEquals("running", RMIUtils.getRemoteServer(conf, 2).work("echo", null).get("status"));
		Searchable searcher = RMIUtils.getRemoteSearcher(conf);
		// The remote searcher is wrapped in a MultiSearcher; the single hit for title:remote is
		// the document EchoManager indexed.
		assertEquals(1, new MultiSearcher(new Searchable[] { searcher }).search(new TermQuery(new Term("title", "remote")), 10).totalHits);
	}

	@Test(expected = IllegalTaskException.class)
	public void tasksMatchWithoutCaseAndSystemNamesAreRefused() throws Exception {
		// "ECHO" reaches the task registered as "echo". The test passes only when registering the
		// name "Startup" throws IllegalTaskException.
		assertEquals("running", manager.work("ECHO", null).get("status"));
		manager.register("Startup", null);
	}

	@Test
	public void writeManagerStatusKeepsOtherLines() throws Exception {
		assertEquals("running", RMIUtils.writeManagerStatus(conf, "running"));
		assertEquals(Arrays.asList("# settings", "ManagerHost=127.0.0.1", FileUtils.getLines(conf).get(2), "ManagerService=Echo",
				"SearchService=SearchService", "ManagerStatus=running"), FileUtils.getLines(conf));
	}

	@Test
	public void httpProxyReachesTheTask() throws Exception {
		Server server = Http.serve(RMIServiceHttpProxy.class, "charset", "UTF-8", "outputError", "false");
		try {
			Map<String, Object> answer = call(Http.url(server), rmiUrl, "echo");
			// echo returns the parameters map unchanged, so the Chinese text coming back equal
			// shows the UTF-8 charset holds through the proxy in both directions.
			assertEquals(Collections.singletonMap("text", "你好"), ((Map<?, ?>) answer.get("resultSet")).get("echo"));
			assertNull(answer.get("remoteException"));
			// A task that is not registered comes back as a remoteException message inside a
			// normal CONTENTS answer.
			assertTrue(call(Http.url(server), rmiUrl, "nosuch").get("remoteException").toString().contains("The task [nosuch] was not found"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void httpProxy2FindsServicesByName() throws Exception {
		File services = tmp.newFile("rmi-services.conf");
		FileUtils.appendContent(services.getPath(), "# services\necho=" + rmiUrl, true);
		// The services file maps the name echo to the registry URL, so requests name the service
		// instead of giving the URL.
		Server server = Http.serve(RMIServiceHttpProxy2.class, "outputError", "false", "guarderInterval", "60",
				"RMIServiceConfig", services.getPath());
		try {
			Map<String, Object> answer = call(Http.url(server), "echo", "echo");
			// The first answers may lack a resultSet, so the call is repeated up to 50 times at
			// 100 ms, about five seconds at most.
			for (int i = 0; i < 50 && answer.get("resultSet") == null; i++) {
				Thread.sleep(100);
				answer = call(Http.url(server), "echo", "echo");
			}
			assertEquals("running", ((Map<?, ?>) answer.get("resultSet")).get("status"));
			assertTrue(call(Http.url(server), "echo", "nosuch").get("remoteException").toString().contains("The task [nosuch] was not found"));
			// The error message shows the requested name "other" upper-cased.
			assertEquals("The RMI service [OTHER] does not exist", call(Http.url(server), "other", "echo").get("remoteException"));
		} finally {
			server.stop();
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> call(String url, String rmis, String task) throws Exception {
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("rmis", rmis);
		request.put("task", task);
		request.put("parameters", Collections.singletonMap("text", "你好"));
		// The serialized request is URL-encoded as UTF-8 so its quotes, semicolons and Chinese
		// text survive as one form value.
		String answer = Http.post(url, "CONTENTS=" + URLEncoder.encode(PHPSerialize.serialize(request), "UTF-8"));
		assertTrue(answer, answer.startsWith("CONTENTS="));
		// The prefix is stripped before unserializing, since the body is "CONTENTS=" followed by
		// the serialized map.
		return (Map<String, Object>) PHPSerialize.unserialize(answer.substring("CONTENTS=".length()));
	}
}
