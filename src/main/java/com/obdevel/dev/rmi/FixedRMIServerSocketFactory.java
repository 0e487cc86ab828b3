/*
 * RMI server socket factory that ignores the port RMI asks for and always binds to the fixed
 * address and port given at construction.
 */
package com.obdevel.dev.rmi;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;

public class FixedRMIServerSocketFactory implements RMIServerSocketFactory, Serializable {
	private static final long serialVersionUID = -790385610973014328L;

	private String staticIp;
	private int staticPort;

	public FixedRMIServerSocketFactory(String ip, int port) {
		this.staticIp = ip;
		this.staticPort = port;
	}

	@Override
	public ServerSocket createServerSocket(int port) throws IOException {
		ServerSocket s = new ServerSocket();
		// Address reuse must be set before bind to take effect.
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(staticIp, staticPort));
		return s;
	}

}
