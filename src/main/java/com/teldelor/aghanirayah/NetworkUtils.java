/*
 * Holds one static check for a usable network, based only on interface state and not on whether
 * any host can be reached.
 */
package com.teldelor.aghanirayah;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkUtils {

	private NetworkUtils() {
	}

	/**
	 * True when some network interface other than loopback is up.
	 */
	static boolean isNetworkAvailable() {
		try {
			final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// A null enumeration means no interfaces, which counts as no network.
			while (interfaces != null && interfaces.hasMoreElements()) {
				final NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return false;
	}
}
