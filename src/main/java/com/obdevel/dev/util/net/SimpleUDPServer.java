/*
 * Runs a blocking UDP request/reply loop: each received datagram gets its own thread, is decoded
 * with PHPSerialize, passed to the Handler, and the serialized result is sent back to the sender's
 * address and port. Both constructors bind the socket and arm the loop; setHandler must be called
 * before run, which throws if handler or socket is missing. close only clears the flag, so run
 * stops after the next receive returns and then closes the shared socket. Errors go to
 * Me.writeException with the configured log file rather than being thrown.
 */
package com.obdevel.dev.util.net;

import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.serialize.PHPSerialize;
import com.obdevel.dev.util.text.StringUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 * 简化UDP服务
 *
 */
public class SimpleUDPServer {
	/**
	 * Datagrams longer than this are truncated by receive, so such a request reaches unserialize
	 * cut short.
	 */
	private final int BUFFER_SIZE = 8192;
	private DatagramSocket socket = null;
	private Handler handler;
	private String exceptionLogFile;
	/**
	 * Volatile so that a close call from another thread is seen by the loop in run.
	 */
	private volatile boolean isKeepRun = false;//是否保持运行
	
	
	public SimpleUDPServer(String host, String port) throws SocketException, UnknownHostException{
		InetAddress inetAddress = InetAddress.getByName(host);
		socket = new DatagramSocket(StringUtils.intVal(port), inetAddress);
		isKeepRun = true;
	}
	
	public SimpleUDPServer(String port) throws SocketException, UnknownHostException{
		socket = new DatagramSocket(StringUtils.intVal(port));
		isKeepRun = true;
	}
	
	public void setExceptionLogFile(String exceptionLogFile){
		this.exceptionLogFile = exceptionLogFile;
	}
	
	public void setHandler(Handler handler){
		this.handler = handler;
	}
	
	public void close(){
		isKeepRun = false;
	}
	
	public void run() throws Exception{
		if(socket==null){
			throw new Exception("SimpleUDPServer.socket is null.");
		}
		if(handler==null){
			throw new Exception("SimpleUDPServer.handler is null.");
		}
		
		while(isKeepRun){
			DatagramPacket request = getRequest(socket);
			// A null request follows an IOException from receive; the loop just tries again, so a
			// failed receive does not end the server.
			if(request==null){
				continue;
			}
			ServerThread thread = new ServerThread(socket,request);
			thread.start();			
		}
		socket.close();
	}
	
	/**
	 * 获取请求
	 * @param socket
	 * @return
	 */
	private synchronized DatagramPacket getRequest(DatagramSocket socket){
		byte[] buffer = new byte[BUFFER_SIZE];
		DatagramPacket request = new DatagramPacket(buffer, buffer.length);
		try{
			socket.receive(request);
		}catch(IOException e){			
			Me.writeException(exceptionLogFile, e);
			return null;
		}
		return request;
	}
	
	/**
	 * 处理代理
	 *
	 */
	public interface Handler{
		/**
		 * 工作
		 * @param request
		 * @return
		 * @throws Exception
		 */
		public Object wrok(Object request) throws Exception;
	}
	
	/**
	 * 服务线程
	 *
	 */
	private class ServerThread extends Thread{
		private DatagramSocket socket;
		private DatagramPacket request;		
		
		public ServerThread(DatagramSocket socket, DatagramPacket request) {
			this.socket = socket;
			this.request = request;
		}

		@Override
		public void run(){
			// Decoded as UTF-8, the charset unserialize re-encodes it with.
			String content = new String(request.getData(), request.getOffset(), request.getLength(), StandardCharsets.UTF_8);
			InetAddress address = request.getAddress();
			int port = request.getPort();
			
			Object data = null;
			// Any failure before a reply text exists ends the thread without answering the sender;
			// a null handler leaves result null, which is answered with N;.
			try {
				data = PHPSerialize.unserialize(content);
			} catch (Exception e) {
				Me.writeException(exceptionLogFile, e);
				return;
			}
			
			Object result = null;
			if(handler!=null){
				try {
					result = handler.wrok(data);
				} catch (Exception e) {
					Me.writeException(exceptionLogFile, e);
					return;
				}
			}
			
			String text = null;
			try {
				text = PHPSerialize.serialize(result);
			} catch (Exception e) {
				Me.writeException(exceptionLogFile, e);
			}
			
			if(text==null){
				return;
			}
			
			// UTF-8, matching the byte lengths serialize writes for strings.
			byte[] buf = text.getBytes(StandardCharsets.UTF_8);
			// The reply goes to the request's source address and port through the socket shared by
			// all threads.
			DatagramPacket response = new DatagramPacket(buf, 0, buf.length, address, port);
			try {
				socket.send(response);
			} catch (IOException e) {
				Me.writeException(exceptionLogFile, e);
			}
			
		}
	}

}
