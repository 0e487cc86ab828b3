package com.obdevel.dev.util.net;

import java.net.InetAddress;

/**
 * 网络实用类
 *
 */
public class NetUtils {
	/**
	 * Parses a dotted IPv4 string into an InetAddress without a name lookup. Returns null for null
	 * or empty input, for fewer than four dot-separated parts, or for a part that is not a number
	 * from 0 to 255.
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
			int piece = -1;
			try {
				piece = Integer.parseInt(pieces[i]);
			} catch (NumberFormatException e) {}
			if(piece<0 || piece>255){
				return null;
			}
			addr[i]=(byte)piece;
		}
		
		// getByAddress only fails on a wrong array length, and the array here is always 4 bytes.
		try {
			inetAddress = InetAddress.getByAddress(addr);
		} catch (Exception e) {}
		
		return inetAddress;
	}
}
