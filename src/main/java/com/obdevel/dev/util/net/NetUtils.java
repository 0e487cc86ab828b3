package com.obdevel.dev.util.net;

import java.net.InetAddress;

/**
 * 网络实用类
 *
 */
public class NetUtils {
	/**
	 * Parses a dotted IPv4 string into an InetAddress without a name lookup. Returns null for null
	 * or empty input, or for fewer than four dot-separated parts.
	 */
	public static InetAddress getInetAddress(String host){
		if(host==null || "".equals(host)){
			return null;
		}
		
		String[] pieces = host.split("\\.");
		if(pieces==null || pieces.length<4){
			return null;
		}
		
		InetAddress inetAddress = null;
		byte[] addr = new byte[4];
		// Only the first four parts are read, so extra parts are ignored.
		for(int i=0; i<addr.length; i++){
			// The cast keeps the low 8 bits, e.g. "200" becomes (byte)-56, which getByAddress
			// reads back as 200.
			addr[i]=(byte)Integer.parseInt(pieces[i]);
		}
		
		// getByAddress only fails on a wrong array length, and the array here is always 4 bytes.
		try {
			inetAddress = InetAddress.getByAddress(addr);
		} catch (Exception e) {}
		
		return inetAddress;
	}
}
