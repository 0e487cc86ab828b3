/*
 * Runs each Bootstrap variant as its own java process with a temporary configuration and waits for
 * "Started." on its output. It then drives the running server with Dovelet and stops it with the
 * variant's own stop command, checking that the process ends. writeConf picks a free port and
 * names EchoManager as the manager class. start builds the child's command line, and run collects
 * all the output a child prints before it exits. errorPaths checks three messages: for a missing
 * configuration file, for an unknown command, and for stopping when no server was started on the
 * configured port.
 */
package com.obdevel.dev.rmi;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts each Bootstrap as a child java process, the way its user does.
 */
public class BootstrapTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void bootstrap() throws Exception {
		startServeAndStop(Bootstrap.class);
	}

	@Test
	public void bootstrap2() throws Exception {
		startServeAndStop(Bootstrap2.class);
	}

	@Test
	public void bootstrap3() throws Exception {
		startServeAndStop(Bootstrap3.class);
	}

	@Test
	public void errorPaths() throws Exception {
		String conf = writeConf();
		assertOutput(run(Bootstrap.class, new File(tmp.getRoot(), "none.conf").getPath(), "start"), "is not an accessible configuration file");
		assertOutput(run(Bootstrap2.class, conf, "restart"), "Invalid command parameter [restart]");
		assertOutput(run(Bootstrap3.class, conf, "stop"), "[ Failure ]");
	}

	private void startServeAndStop(Class<?> bootstrap) throws Exception {
		String conf = writeConf();
		Process server = start(bootstrap, conf, "start");
		try {
			StringBuilder log = new StringBuilder();
			InputStream in = server.getInputStream();
			// Reads one char at a time and stops as soon as "Started." appears, because the server
			// keeps running and reading to end of stream would block until it stops. Casting bytes
			// to char is enough for the ASCII markers checked here.
			for (int c; log.indexOf("Started.") < 0 && (c = in.read()) >= 0;) {
				log.append((char) c);
			}
			assertOutput(log.toString(), "Started.");
			// The echo entry is null because no task arguments reach the server from this call;
			// status shows the server is running.
			assertOutput(run(Dovelet.class, conf, "echo"), "Result:{echo=null, status=running}");
			assertOutput(run(Dovelet.class, conf, "nosuch"), "The task [nosuch] was not found");
			assertOutput(run(bootstrap, conf, "stop"), "[ OK ]");
			// waitFor with a timeout returns false if the child is still alive after 20 seconds,
			// so the test fails instead of hanging.
			assertTrue("server ended", server.waitFor(20, TimeUnit.SECONDS));
		} finally {
			// destroy sits in finally so a failed assertion still kills the child and frees its
			// port for later tests.
			server.destroy();
		}
	}

	private String writeConf() throws Exception {
		// Binding port 0 makes the operating system pick a free port; the probe is closed at once
		// so the child server can bind that port.
		ServerSocket probe = new ServerSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		File conf = tmp.newFile();
		FileOutputStream out = new FileOutputStream(conf);
		out.write(("ManagerClass=" + EchoManager.class.getName() + "\nManagerHost=127.0.0.1\nManagerPort=" + port
				+ "\nManagerService=Echo\nSearchService=SearchService\n").getBytes("UTF-8"));
		out.close();
		return conf.getPath();
	}

	private static Process start(Class<?> main, String... args) throws Exception {
		// Five fixed entries come first (java binary, encoding flag, -cp, class path, main class),
		// followed by the caller's arguments copied from index 5.
		String[] command = new String[5 + args.length];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-Dfile.encoding=UTF-8";
		command[2] = "-cp";
		command[3] = System.getProperty("java.class.path");
		command[4] = main.getName();
		System.arraycopy(args, 0, command, 5, args.length);
		// Merging stderr into stdout puts every message that assertOutput searches into one
		// stream. It also means the child cannot block on an unread error pipe.
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	private static String run(Class<?> main, String... args) throws Exception {
		Process p = start(main, args);
		InputStream in = p.getInputStream();
		StringBuilder out = new StringBuilder();
		// End of stream arrives when the child closes its output, so the whole output is read
		// before waitFor reaps the process.
		for (int c; (c = in.read()) >= 0;) {
			out.append((char) c);
		}
		p.waitFor();
		return out.toString();
	}

	private static void assertOutput(String output, String expected) {
		// The whole output is used as the failure message, so a mismatch shows what the child
		// actually printed.
		assertTrue(output, output.contains(expected));
	}
}
