/*
 * Wraps a client TCP Socket with connect retries, line-based sending and a receive that reads
 * until the peer ends the stream. The constructor connects; send and reveice create their writer
 * and reader on first use and reuse them afterwards. Failures are not thrown but stored in
 * lastException, so callers check isConnected and lastException instead.
 */
package com.obdevel.dev.util.net;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * socket简化类
 * 
 */
public class SimpleTCPSocket {
	public static void main(String[] args){
		SimpleTCPSocket socket = new SimpleTCPSocket("192.168.1.210",2346);
		if(socket==null || !socket.isConnected()){
			System.out.println("无法连接");
			return;
		}
		
		socket.send("hello");
		String result = socket.reveice();
		System.out.println(result);
		
		socket.close();
	}
	
	public static int DEFAULT_TIMEOUT = 20;//默认超时：20秒
	
	public Exception lastException;
	
	private Socket socket = null;
	private PrintWriter out = null;
	private BufferedReader in = null;
			
	public SimpleTCPSocket(String host, int port){
		this(host, port, DEFAULT_TIMEOUT);
	}
	
	public SimpleTCPSocket(String host, int port, int timeout){
		// Makes up to timeout attempts with a one-second pause after each failed one, so the
		// default 20 waits roughly 20 seconds; a timeout of 0 or less makes no attempt and leaves
		// socket null.
		for(int i=0; i<timeout; i++){
			try {
				socket = new Socket(host,port);
			} catch (Exception e) {
				lastException = e;
			}
			if(socket!=null && socket.isConnected()){
				break;
			}
			try {
				Thread.sleep(1000);
			} catch (Exception e) {}
		}
	}
	
	public void close(){
		try {
			socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	public boolean isConnected(){
		if(socket==null || !socket.isConnected()){
			return false;
		}else{
			return true;
		}		
	}
	
	public void send(String content){
		if(out==null){
			try {
				out = new PrintWriter(socket.getOutputStream());
			} catch (Exception e) {
				lastException = e;
			}
		}
		
		if(out==null){ return; }
		
		out.println(content);
		out.flush();
	}
	
	public String reveice(){
		if(in==null){
			try {
				in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			} catch (Exception e) {
				lastException = e;
			}
		}		
		if(in==null){ return ""; }
		
		StringBuffer buffer = new StringBuffer();
		String line = null;
		try {
			// readLine returns null only at end of stream, so this blocks until the peer closes
			// its side; each line gets CRLF appended, e.g. "ok\n" becomes "ok\r\n".
			while((line = in.readLine()) != null){
				buffer.append(line + "\r\n");
			}
		} catch (Exception e) {
			lastException = e;
		}		
		
		return buffer.toString();
	}

}
