package com.talsatra.integration.sharepoint;

/**
 * Credentials and limits of the connection to one SharePoint system: the timeout in milliseconds
 * and the number of attempts when a request fails with an exception.
 */
public class SharepointConnection {
	private final String username;
	private final String password;
	private final String domain;
	private final int timeout;
	private final int retries;

	public SharepointConnection(String username, String password, String domain, int timeout, int retries) {
		this.username = username;
		this.password = password;
		this.domain = domain;
		this.timeout = timeout;
		this.retries = retries;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getDomain() {
		return domain;
	}

	public int getTimeout() {
		return timeout;
	}

	public int getRetries() {
		return retries;
	}

	/**
	 * Leaves out the password so the value can go into debug logs.
	 */
	@Override
	public String toString() {
		return "[username=" + username + ", domain=" + domain + ", timeout=" + timeout + ", retries=" + retries + "]";
	}
}
