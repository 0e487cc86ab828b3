/*
 * Makes named remote calls to an HTTP endpoint served by SimpleRpcServlet. The method name and
 * argument map are PHP-serialized, signed with an MD5 of the shared sign joined to the payload,
 * and posted as a form body. The constructor loads the shared sign into SecureSignUtils before any
 * call is made. call() sends the request through httpRequest2, which returns a map of "status" and
 * "contents". Transport, status and decode failures come back as a map with a null "result" and an
 * "error" text, the same shape the servlet writes.
 */
package com.obdevel.dev.rpc;

import com.obdevel.dev.util.serialize.PHPSerialize;
import com.obdevel.dev.util.text.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * 服务端采用 SimpleRpcServlet
 * 
 */
public class SimpleRpcClient {

	// 配置项 - 远程安全密钥 - 客户端与服务端必须保持一致
	private static final String SIGN_PROPERTY_NAME = "com.obdevel.search.simplerpc.sign";

	// 服务请求地址
	private String serverUrl;

	// REQ/RSP 请求超时时长，单位毫秒
	private int timeout = 20000;

	// 请求发出编码
	private static String charSet = "UTF-8";

	/**
	 * The URL is only stored here and is parsed on each request. The sign comes from the same
	 * system property the servlet reads, so both sides must be started with the same value.
	 */
	public SimpleRpcClient(String url) throws MalformedURLException {
		this.serverUrl = url;
		String secureKey = System.getProperty(SIGN_PROPERTY_NAME);
		SecureSignUtils.initSign(secureKey);
	}

	/**
	 * Takes seconds and stores milliseconds, e.g. 30 becomes 30000. The default of 20000 is
	 * already in milliseconds.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout * 1000;
	}

	public Map<String, Object> call(String method, Map<String, Object> parameters) throws Exception {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("METHOD", method);
		data.put("ARGUMENTS", parameters);
		String contents = "";
		try {
			contents = PHPSerialize.serialize(data);
		} catch (Exception e) {
			throw e;
		}
		// The hash covers the raw serialized text, not the URL-encoded form, so the server must
		// check it against the decoded CONTENTS parameter.
		String sign = StringUtils.Md5Encode(SecureSignUtils.getSign() + "|" + contents);
		// Only CONTENTS is URL-encoded; the sign is appended as returned by Md5Encode.
		String body = "CONTENTS=" + URLEncoder.encode(contents, charSet) + "&SIGN=" + sign;

		Map<String, String> resultSet = null;
		try {
			// Any exception, a read timeout included, is turned into an error map instead of being
			// thrown.
			resultSet = httpRequest2(this.serverUrl, body, this.timeout);
		} catch (Exception e) {
			e.printStackTrace();
			String error = "Error: RPC server does not respond, request service address is " + this.serverUrl;
			return getErrorResultSet(error);
		}

		String status = resultSet.get("status");
		// httpRequest2 only ever reports "200" or "0", so every non-200 response falls through to
		// the generic error below.
		if ("200".equals(status)) {
			// The body is expected to be the servlet's serialized map with "error" and "result"
			// keys.
			String serialStr = resultSet.get("contents");
			try {
				@SuppressWarnings("unchecked")
				Map<String, Object> resultObj = (Map<String, Object>) PHPSerialize.unserialize(serialStr);
				return resultObj;
			} catch (Exception e) {
				String error = "Error: RPC server returned invalid data. " + serialStr;
				return getErrorResultSet(error);
			}
		}
		String error = "Error: RPC server does not respond, request service address is " + this.serverUrl;
		return getErrorResultSet(error);
	}

	/**
	 * Uses the same keys as the servlet's outputResult, so callers can read both outcomes in the
	 * same way.
	 */
	private Map<String, Object> getErrorResultSet(String error) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("result", null);
		result.put("error", error);
		return result;
	}

	/**
	 * The timeout here is already in milliseconds and applies only to reads.
	 */
	private Map<String, String> httpRequest2(String serverUrl, String data, int timeout) throws Exception {
		URL serverUrlObj = new URL(serverUrl);
		URLConnection conn = serverUrlObj.openConnection();
		conn.setRequestProperty("User-Agent", "kfzagent");
		conn.setRequestProperty("accept", "*/*");
		conn.setRequestProperty("connection", "Keep-Alive");
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setUseCaches(false);
		conn.setReadTimeout(timeout);

		// The body must be written and closed before getInputStream, because reading the input is
		// what completes the request.
		OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), charSet);
		writer.write(data);
		writer.flush();
		writer.close();

		StringBuilder content = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), charSet));
		char[] buffer = new char[1024];
		int length;
		while ((length = reader.read(buffer)) != -1) {
			content.append(buffer, 0, length);
		}
		reader.close();
		Map<String, List<String>> headerFields = conn.getHeaderFields();
		// The null key of the header map holds the status line, e.g. "[HTTP/1.1 200 OK]". A
		// substring check for "200" then yields "200", otherwise the status stays "0".
		String statusHeader = headerFields.get(null).toString();
		String statusCode = "0";
		if (statusHeader.contains("200"))
			statusCode = "200";
		Map<String, String> resultSet = new HashMap<String, String>();
		resultSet.put("status", statusCode);
		resultSet.put("contents", content.toString());
		return resultSet;
	}

	@SuppressWarnings("unused")
	private Map<String, String> httpRequest(String serverUrl, String data, int timeout) throws UnknownHostException, IOException {
		URL serverUrlObj = new URL(serverUrl);
		String host = serverUrlObj.getHost();
		// A URL without an explicit port falls back to 80.
		int port = serverUrlObj.getPort() == -1 ? 80 : serverUrlObj.getPort();
		String path = serverUrlObj.getPath();
		StringBuilder buffer = new StringBuilder();
		buffer.append("POST " + path + " HTTP/1.0\r\n");
		buffer.append("Accept: */*\r\n");
		buffer.append("User-Agent:kfzagent\r\n");
		buffer.append("Host: " + host + "\r\n");
		buffer.append("Content-type: application/x-www-form-urlencoded;charset=UTF-8\r\n");
		buffer.append("Content-length: " + data.getBytes().length + "\r\n");
		// "Connection: close" makes the server end the stream, so the read loop below stops at EOF
		// with the whole response.
		buffer.append("Connection: close\r\n\r\n");
		buffer.append(data + "\r\n");
		String postData = buffer.toString();

		Socket socket = new Socket(host, port);
		socket.setSoTimeout(timeout * 1000);
		OutputStream out = socket.getOutputStream();
		out.write(postData.getBytes(charSet));
		out.flush();

		InputStream in = socket.getInputStream();
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		int len = -1;
		byte bytes[] = new byte[1024];
		while ((len = in.read(bytes, 0, bytes.length)) > 0) {
			byteOut.write(bytes, 0, len);
		}
		String receiveStr = new String(byteOut.toByteArray(), charSet);
		// Splits the response at the first blank line: the headers come before it and the body
		// after it.
		int pos = receiveStr.indexOf("\r\n\r\n");
		String header = receiveStr.substring(0, pos);
		String status = header.substring(0, header.indexOf("\r\n"));
		String body = receiveStr.substring(pos + 4);
		String statusCode = "0";
		// Captures the 3–4 digit code after "HTTP/x.y ", e.g. "HTTP/1.0 200 OK" gives "200". If
		// nothing matches, the status stays "0".
		Pattern pattern = Pattern.compile("HTTP\\/\\d\\.\\d\\s(\\d{3,4})\\s", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(status);
		if (matcher.find()) {
			statusCode = matcher.group(1).trim();
		}
		in.close();
		out.close();
		socket.close();
		Map<String, String> resultSet = new HashMap<String, String>();
		resultSet.put("status", statusCode);
		resultSet.put("contents", body);
		return resultSet;
	}
}
