/*
 * Covers NetUtils.getInetAddress on dotted and bad strings, and a SimpleTCPSocket round trip with
 * a one-shot server thread. It also checks SimpleTCPSocket against a closed port, and
 * SimpleUDPServer answering serialized requests from SimpleUDPSocket and from a raw
 * DatagramSocket. The UDP handler records each request in a queue. A latch holds one request open
 * to show that another is answered in the meantime.
 */
package com.obdevel.dev.util.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.obdevel.dev.util.serialize.PHPSerialize;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class NetTest {

	@Test
	public void dottedAddress() {
		assertEquals("192.168.1.200", NetUtils.getInetAddress("192.168.1.200").getHostAddress());
		// Both an empty string and a three-part address give null rather than an address.
		assertNull(NetUtils.getInetAddress(""));
		assertNull(NetUtils.getInetAddress("10.0.1"));
	}

	@Test
	public void tcpSendThenReadUntilPeerCloses() throws Exception {
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread() {
			public void run() {
				try {
					Socket s = server.accept();
					// The server thread reads one line, replies with two "\n"-terminated lines,
					// then closes the socket, which ends the client's read.
					String line = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine();
					PrintWriter out = new PrintWriter(s.getOutputStream());
					out.print("echo:" + line + "\nbye\n");
					out.flush();
					s.close();
				} catch (Exception e) {
				}
			}
		}.start();
		SimpleTCPSocket socket = new SimpleTCPSocket("127.0.0.1", server.getLocalPort());
		socket.send("你好");
		// The reply comes back with "\r\n" line ends although the server sent "\n", so reveice
		// rebuilds lines instead of returning the raw bytes.
		assertEquals("echo:你好\r\nbye\r\n", socket.reveice());
		socket.close();
		server.close();
	}

	@Test
	public void tcpClosedPortLeavesUnconnected() throws Exception {
		ServerSocket probe = new ServerSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		// With nothing listening, the constructor does not throw: it leaves the socket unconnected
		// and stores lastException, and reveice then returns "".
		SimpleTCPSocket socket = new SimpleTCPSocket("127.0.0.1", port, 1);
		assertFalse(socket.isConnected());
		assertNotNull(socket.lastException);
		assertEquals("", socket.reveice());
	}

	@Test
	public void udpServerAnswersSerializedRequests() throws Exception {
		final BlockingQueue<Object> requests = new LinkedBlockingQueue<Object>();
		final CountDownLatch release = new CountDownLatch(1);
		DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		int port = probe.getLocalPort();
		probe.close();
		final SimpleUDPServer udp = new SimpleUDPServer("127.0.0.1", String.valueOf(port));
		udp.setHandler(new SimpleUDPServer.Handler() {
			public Object wrok(Object request) throws Exception {
				// A request carrying "wait" blocks its handler until release counts down, or for
				// at most 10 seconds.
				if (((Map<?, ?>) request).containsKey("wait")) {
					release.await(10, TimeUnit.SECONDS);
				}
				requests.add(request);
				// The reply maps "reply" to the request's q value, which is null for the wait
				// request.
				return Collections.singletonMap("reply", ((Map<?, ?>) request).get("q"));
			}
		});
		Thread thread = new Thread() {
			public void run() {
				try {
					udp.run();
				} catch (Exception e) {
				}
			}
		};
		// A daemon thread cannot keep the JVM alive if udp.run never returns.
		thread.setDaemon(true);
		thread.start();

		SimpleUDPSocket sender = new SimpleUDPSocket("127.0.0.1", port);
		sender.send(PHPSerialize.serialize(Collections.singletonMap("q", "书")));
		assertEquals(Collections.singletonMap("q", "书"), requests.poll(5, TimeUnit.SECONDS));
		// A slow request does not hold up the next one.
		sender.send(PHPSerialize.serialize(Collections.singletonMap("wait", "1")));
		// The wait request is still blocked, yet "next" reaches the queue within 3 seconds, so
		// requests are handled concurrently. countDown then lets the first one finish.
		sender.send(PHPSerialize.serialize(Collections.singletonMap("q", "next")));
		assertEquals(Collections.singletonMap("q", "next"), requests.poll(3, TimeUnit.SECONDS));
		release.countDown();
		assertEquals(Collections.singletonMap("wait", "1"), requests.poll(5, TimeUnit.SECONDS));
		sender.close();

		DatagramSocket client = new DatagramSocket();
		client.setSoTimeout(1000);
		// Text that does not unserialize gets no reply, so receive times out after the 1-second
		// SO_TIMEOUT and exchange returns null.
		assertNull(exchange(client, port, "not serialized"));
		// The string length of 书 is 3 because the serializer counts UTF-8 bytes, not characters.
		assertEquals("a:1:{s:5:\"reply\";s:3:\"书\";}", exchange(client, port, PHPSerialize.serialize(Collections.singletonMap("q", "书"))));
		client.close();
		udp.close();
	}

	private static String exchange(DatagramSocket client, int port, String text) throws Exception {
		byte[] bytes = text.getBytes("UTF-8");
		client.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), port));
		// Replies longer than 8192 bytes would be cut to the buffer size by receive.
		DatagramPacket reply = new DatagramPacket(new byte[8192], 8192);
		try {
			client.receive(reply);
		} catch (SocketTimeoutException e) {
			return null;
		}
		return new String(reply.getData(), 0, reply.getLength(), "UTF-8");
	}
}
