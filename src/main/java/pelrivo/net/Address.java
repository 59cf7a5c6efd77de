package pelrivo.net;

import java.util.Objects;

/**
 * The address of a server, {@code host:port}, with the hash of a game on it: {@code host:port#hash}.
 */
public class Address {

	final String host;
	/** -1 when missing or not a number. */
	final int port;
	private String hash;

	/** Reads {@code host:port[#hash]}; text that does not fit gives an address that is not valid. */
	public Address(String text) {
		text = (text == null) ? "" : text.trim();
		int h = text.indexOf('#');
		// The hash is cut off first, so a ':' inside it never counts as the port separator.
		hash = (h < 0) ? "" : text.substring(h + 1);
		if (h >= 0) text = text.substring(0, h);
		// The last ':' splits, so "a:b:80" gives host "a:b" and port 80.
		int c = text.lastIndexOf(':');
		host = (c < 0) ? text : text.substring(0, c);
		int p = -1;
		if (c >= 0) try {
			p = Integer.parseInt(text.substring(c + 1));
		} catch (NumberFormatException e) {
			// not valid
		}
		// An empty, non-numeric or out-of-range port, such as 70000, becomes -1.
		port = (p >= 0 && p <= 0xFFFF) ? p : -1;
	}

	public Address(Address address) {
		host = address.host;
		port = address.port;
		hash = address.hash;
	}

	/** Whether there are a host and a port. */
	public boolean isValid() {
		return !host.isEmpty() && port >= 0;
	}

	/** The hash of the game, "" for none. */
	public String getHash() {
		return hash;
	}

	/**
	 * The hash takes part in equals and hashCode, so changing it changes both.
	 */
	public void setHash(String hash) {
		this.hash = (hash == null) ? "" : hash;
	}

	/** The host as written, without any look-up. */
	public String getHostName() {
		return host;
	}

	public boolean equals(Object o) {
		if (!(o instanceof Address)) return false;
		Address a = (Address)o;
		return host.equals(a.host) && port == a.port && hash.equals(a.hash);
	}

	public int hashCode() {
		return Objects.hash(host, port, hash);
	}

	public String toString() {
		return host + (port < 0 ? "" : ":" + port) + (hash.isEmpty() ? "" : "#" + hash);
	}
}
