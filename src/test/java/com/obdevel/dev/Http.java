package com.obdevel.dev;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Hosts one servlet in Jetty on loopback, and posts form bodies to it.
 */
public final class Http {

	private Http() {
	}

	public static Server serve(Class<? extends Servlet> servlet, String... initParams) throws Exception {
		// Port 0 has the OS pick a free port, which url reads back.
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler();
		ServletHolder holder = context.addServlet(servlet, "/*");
		// initParams are name, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
		// the last name.
		for (int i = 0; i < initParams.length; i += 2) {
			holder.setInitParameter(initParams[i], initParams[i + 1]);
		}
		// A positive init order loads the servlet during start, so init errors show up in serve.
		holder.setInitOrder(1);
		server.setHandler(context);
		server.start();
		return server;
	}

	public static String url(Server server) {
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
	}

	public static String post(String url, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		// HttpURLConnection throws IOException here for a status of 400 or above, so an error
		// reply fails the calling test.
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int c; (c = in.read()) >= 0;) {
			bytes.write(c);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
