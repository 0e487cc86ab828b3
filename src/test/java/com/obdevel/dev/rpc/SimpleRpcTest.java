/*
 * Serves MathServlet through Jetty for the whole class and calls its public static methods by name
 * through SimpleRpcClient. The client returns a map holding either result or error. The tests
 * cover a normal call, text full of form-encoding characters, an unknown method, a request with an
 * invalid signature, and a port where nothing listens.
 */
package com.obdevel.dev.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obdevel.dev.Http;
import com.obdevel.dev.util.serialize.PHPSerialize;

import java.net.ServerSocket;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SimpleRpcTest {

	public static class MathServlet extends SimpleRpcServlet {
		private static final long serialVersionUID = 1L;

		/**
		 * The serialized ints arrive as Integer, so the casts unbox them: a=2 and b=3 give sum 5.
		 * A missing argument unboxes null and throws NullPointerException.
		 */
		public static Map<String, Object> add(Map<String, Object> arguments) {
			return Collections.<String, Object>singletonMap("sum", (Integer) arguments.get("a") + (Integer) arguments.get("b"));
		}

		/**
		 * Returns its arguments unchanged so a test can compare exactly what travelled through the
		 * client and server.
		 */
		public static Map<String, Object> echo(Map<String, Object> arguments) {
			return arguments;
		}
	}

	private static Server server;

	@BeforeClass
	public static void serve() throws Exception {
		server = Http.serve(MathServlet.class, "charset", "UTF-8");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static Map<String, Object> call(String method) throws Exception {
		Map<String, Object> arguments = new HashMap<String, Object>();
		arguments.put("a", 2);
		arguments.put("b", 3);
		return new SimpleRpcClient(Http.url(server)).call(method, arguments);
	}

	@Test
	public void clientCallsTheServletMethod() throws Exception {
		Map<String, Object> answer = call("add");
		assertNull(answer.get("error"));
		assertEquals(Collections.singletonMap("sum", 5), answer.get("result"));
		// &, =, +, %20 and a newline would split or change a form body if sent unencoded, and the
		// Chinese text checks the UTF-8 charset.
		Map<String, Object> text = Collections.<String, Object>singletonMap("text", "a&b=c+d%20\n第二行");
		assertEquals(text, new SimpleRpcClient(Http.url(server)).call("echo", text).get("result"));
	}

	@Test
	public void unknownMethod() throws Exception {
		// subtract is not a method of MathServlet, so the servlet answers with an error instead of
		// a result.
		assertTrue(call("subtract").get("error").toString().startsWith("Call to undefined remote method "));
	}

	@Test
	public void wrongSignatureIsRefused() throws Exception {
		String contents = PHPSerialize.serialize(Collections.singletonMap("METHOD", "add"));
		// The raw post carries a made-up SIGN. The answer is a serialized map with no CONTENTS=
		// prefix, so it is unserialized directly.
		String answer = Http.post(Http.url(server), "CONTENTS=" + URLEncoder.encode(contents, "UTF-8") + "&SIGN=0123456789abcdef");
		assertEquals("Invalid security signature.", ((Map<?, ?>) PHPSerialize.unserialize(answer)).get("error"));
	}

	@Test
	public void serverThatDoesNotAnswer() throws Exception {
		ServerSocket probe = new ServerSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		// Nothing listens on the probed port, so the client gives back an error map rather than
		// throwing.
		Map<String, Object> answer = new SimpleRpcClient("http://127.0.0.1:" + port + "/").call("add", null);
		assertTrue(answer.get("error").toString().startsWith("Error: RPC server does not respond"));
	}
}
