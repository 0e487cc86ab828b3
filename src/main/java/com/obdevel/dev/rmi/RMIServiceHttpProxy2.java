/*
 * Servlet that works like the first HTTP-to-RMI proxy, but it takes a service name rather than an
 * RMI URL under "rmis". init starts a daemon thread that rereads a name=URL file, named by the
 * RMIServiceConfig init parameter, on every pass, fills a shared map keyed by upper-cased name,
 * and then sleeps for guarderInterval. service upper-cases the requested name and rejects it
 * unless the map holds it. It then looks up the mapped URL, calls work with "task" and
 * "parameters", and replies with CONTENTS=<PHP-serialized map> holding "resultSet" and
 * "remoteException".
 */
package com.obdevel.dev.rmi;

import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.io.FileUtils;
import com.obdevel.dev.util.serialize.PHPSerialize;
import com.obdevel.dev.util.text.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.rmi.Naming;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Purpose: Provide the proxy of RMI service for the HTTP client,ver2
 */
public class RMIServiceHttpProxy2 extends HttpServlet {
	private static final long serialVersionUID = -5653643662971804187L;

	private static final String SERIAL_LABEL = "CONTENTS";
	private static boolean isOutputError;
	private static String charSet = "UTF-8";

	/**
	 * Pause between reloads of the service file, passed to TimeUtils.sleep; a zero from the init
	 * parameter falls back to 60.
	 */
	private static int guarderInterval = 60;
	/**
	 * Maps an upper-cased service name to its RMI URL; it is written by the reload thread and read
	 * by request threads, hence a concurrent map. Entries are only added or replaced, so a name
	 * dropped from the file stays until restart.
	 */
	private static ConcurrentHashMap<String, String> rmiServiceParams = new ConcurrentHashMap<String, String>();

	private Thread guarder;

	/**
	 * Initialization
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		System.out.println("Hello,RMIServiceHttpProxy2!");
		isOutputError = "TRUE".equalsIgnoreCase(getInitParameter("outputError"));
		if (getInitParameter("charset") != null) {
			charSet = getInitParameter("charset");
		}
		guarderInterval = StringUtils.intVal(getInitParameter("guarderInterval"));
		if (guarderInterval == 0) {
			guarderInterval = 60;
		}

		// Start server guarder,read RMI service configuration file
		guarder = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!Thread.currentThread().isInterrupted()) {
					// The parameter is read on each pass; if the file is missing, that pass keeps
					// the current map.
					String filename = getInitParameter("RMIServiceConfig");
					File file = new File(filename);
					if (file.exists()) {
						readRmiServiceConfig(filename);
					}
					System.out.println(rmiServiceParams);
					TimeUtils.sleep(guarderInterval);
				}
			}
		});
		// As a daemon thread it does not keep the JVM alive on its own.
		guarder.setDaemon(true);
		guarder.start();
	}

	public void destroy() {
		if (guarder != null) {
			// The loop checks the interrupt flag before each pass.
			guarder.interrupt();
		}
	}

	/**
	 * HTTP service engine: Process user's HTTP request
	 */
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			request.setCharacterEncoding(charSet);
		} catch (UnsupportedEncodingException e) {
			responseClient(response, null, "Set request character set encoding error");
			return;
		}

		Map<String, Object> requestBag = unserializeRequest(request);
		if (requestBag == null) {
			responseClient(response, null, "Request unserialization exception");
			return;
		}

		// Upper-casing matches the keys written by readRmiServiceConfig, so "search" and "SEARCH"
		// name the same service.
		String rmiServiceName = StringUtils.strVal(requestBag.get("rmis")).toUpperCase();
		// Empty or unknown names are answered before any RMI lookup.
		if ("".equals(rmiServiceName) || !rmiServiceParams.containsKey(rmiServiceName)) {
			responseClient(response, null, "The RMI service [" + rmiServiceName + "] does not exist");
			return;
		}

		String rmiServiceUrl = rmiServiceParams.get(rmiServiceName);
		// Lookup RMI service
		ServiceInterface server = lookupRemoteService(rmiServiceUrl);
		if (server == null) {
			responseClient(response, null, "RMI server [" + rmiServiceUrl + "] connection failed");
			return;
		}

		String task = "" + requestBag.get("task");
		@SuppressWarnings("unchecked")
		Map<String, Object> parameters = (Map<String, Object>) requestBag.get("parameters");
		String remoteException = null;
		Map<String, Object> resultSet = null;
		try {
			resultSet = server.work(task, parameters);
		} catch (Exception e) {
			// Any exception's message goes back to the client with a null result.
			remoteException = e.getMessage();
			outputError(e);
		}

		responseClient(response, resultSet, remoteException);
	}

	/**
	 * Response client
	 */
	private void responseClient(HttpServletResponse response, Map<String, Object> resultSet, String exception)
			throws IOException {
		// Send response to client
		Map<String, Object> responseBag = new HashMap<String, Object>();
		responseBag.put("resultSet", resultSet);
		responseBag.put("remoteException", exception);
		String responseSerialStr = serializeResponse(responseBag);

		// This must precede getWriter, or the encoding does not apply to the writer.
		response.setCharacterEncoding(charSet);
		response.setContentType("text/html;charset=" + charSet);
		try {
			// If serialization failed, the body is "CONTENTS=null".
			response.getWriter().write(SERIAL_LABEL + "=" + responseSerialStr);
		} catch (IOException e) {
			if (isOutputError) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unserialize request for RMI service
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> unserializeRequest(HttpServletRequest request) {
		Map<String, Object> requestBag = null;
		String requestSerialStr = request.getParameter(SERIAL_LABEL);
		if (requestSerialStr == null) {
			return null;
		}
		try {
			// A non-Map value fails the cast inside the try and yields null, like a parse error.
			requestBag = (Map<String, Object>) PHPSerialize.unserialize(requestSerialStr);
		} catch (Exception e) {
			outputError(e);
		}
		return requestBag;
	}

	/**
	 * Serialize server reponse
	 */
	private static String serializeResponse(Map<String, Object> responseBag) {
		String responseSerialStr = null;
		if (responseBag == null) {
			return null;
		}

		try {
			responseSerialStr = PHPSerialize.serialize(responseBag);
		} catch (Exception e) {
			outputError(e);
		}
		return responseSerialStr;
	}

	/**
	 * Lookup the RMI service
	 */
	private static ServiceInterface lookupRemoteService(String rmiUrl) {
		ServiceInterface server = null;
		try {
			server = (ServiceInterface) Naming.lookup(rmiUrl);
		} catch (Exception e) {
			outputError(e);
		}
		return server;
	}

	private static void outputError(Exception e) {
		if (isOutputError) {
			e.printStackTrace();
		}
	}

	/**
	 * Read RMI service configuration from text file
	 */
	private void readRmiServiceConfig(String filename) {
		// Lines have the form "name=URL"; blank lines, lines starting with "#" and lines without
		// "=" are skipped.
		List<String> lines = FileUtils.getLines(filename);
		for (String line : lines) {
			String s = StringUtils.strVal(line).trim();
			if (s.length() == 0 || s.startsWith("#")) {
				continue;
			}
			String[] items = s.split("=");
			if (items == null || items.length < 2) {
				continue;
			}
			String serviceName = items[0].trim();
			String rmiServiceUrl = items[1].trim();
			rmiServiceParams.put(serviceName.toUpperCase(), rmiServiceUrl);
		}
	}

}
