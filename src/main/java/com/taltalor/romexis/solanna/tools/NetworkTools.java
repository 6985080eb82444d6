/*
 * Finds a free local port by briefly binding a server socket on each port from the start upward,
 * returning the first that binds.
 */
package com.taltalor.romexis.solanna.tools;

import java.io.IOException;
import java.net.ServerSocket;

public class NetworkTools {
	private static final int MAX_LOCAL_PORT = 65530;

	public static int findNextFreePort(int startingPort) {
		// The bound is exclusive, so ports from 65530 up are never tried, and a start at or above
		// 65530 goes straight to -1.
		for (int i = 0; i < MAX_LOCAL_PORT - startingPort; i++) {
			try {
				int nextPort = startingPort + i;
				ServerSocket socket = new ServerSocket(nextPort);
				socket.close();
				return nextPort;
			} catch (IOException e) { // called when port is already bound
			}
		}
		return -1;
	}
}
