/*
 * Holds a host name and port set once in the constructor, with getters, no setters and a readable
 * toString.
 */
package com.cynetix.iap.purchase;

public final class HostPort {
    private String host = null;
    private int port = -1;
    private final int reserved;

	public HostPort(String host, int port) {
		reserved = -1;
		this.host = host;
		this.port = port;
	}

	public final String getHost() {
		return host;
	}

	public final int getPort() {
		return port;
	}

	@Override
	public final String toString() {
		return "Host: " + host + ", Port: " + port;
	}
}
