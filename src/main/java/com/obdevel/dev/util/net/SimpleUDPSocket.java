/*
 * Client UDP socket connected to one host and port; send encodes the string with the platform
 * default charset and sends it as one datagram to that peer.
 */
package com.obdevel.dev.util.net;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * 简化UDP客户端Socket
 *
 */
public class SimpleUDPSocket {
	private DatagramSocket socket = null;
	private InetAddress inetAddress = null;
	private int port;
	
	public SimpleUDPSocket(String host, int port) throws Exception{		
		inetAddress = InetAddress.getByName(host);
		this.port = port;		
		socket = new DatagramSocket();
		// Connecting limits the socket to exchanging datagrams with this peer only.
		socket.connect(inetAddress, port);
	}
	
	public void close(){
		if(socket!=null){
			socket.close();
		}
	}
	
	public void send(String content) throws Exception{
		byte[] bytes = content.getBytes();
		DatagramPacket p = new DatagramPacket(bytes,bytes.length,inetAddress,port);
		socket.send(p);
	}
	
	public void receive(){
		//todo
	}
}
