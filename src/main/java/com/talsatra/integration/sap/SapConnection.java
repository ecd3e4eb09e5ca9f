/*
 * Immutable holder for the credentials, host and routing settings of one external system; it is
 * filled once by the constructor and only read afterwards. SapIntegrationHandler.connect reads the
 * per-user flag, the Talsatra username and the external system key to name the JCo destination. It
 * also passes the whole object to SAPProviderInfoUtils.setProviderInfo.
 */
package com.talsatra.integration.sap;

import com.appiancorp.suiteapi.type.TypedValue;

/**
 * Connection settings for one external system. With per-user credentials, the pool name also
 * carries the Talsatra username, so each user gets a separate destination.
 */
public class SapConnection {
	private final String username;
	private final String password;
	private final String talsatraUsername;
	private final String client;
	private final String hostname;
	private final String systemNumber;
	private final String externalSystemKey;
	private final boolean usePerUserCredentials;
	private final TypedValue connectionProperties;

	public SapConnection(String username, String password, String talsatraUsername, String client, String hostname, String systemNumber, String systemKey, boolean usePerUserCredentials, TypedValue connectionProperties) {
		this.username = username;
		this.password = password;
		this.talsatraUsername = talsatraUsername;
		this.client = client;
		this.hostname = hostname;
		this.systemNumber = systemNumber;
		// The constructor argument systemKey is stored as externalSystemKey, which becomes the
		// pool name or its suffix.
		this.externalSystemKey = systemKey;
		this.usePerUserCredentials = usePerUserCredentials;
		this.connectionProperties = connectionProperties;
	}
	
	public TypedValue getConnectionProperties() {
		return this.connectionProperties;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getTalsatraUsername() {
		return talsatraUsername;
	}
	
	public String getClient() {
		return client;
	}

	public String getHostname() {
		return hostname;
	}

	public String getSystemNumber() {
		return systemNumber;
	}
	
	public String getExternalSystemKey() {
		return externalSystemKey;
	}

	public boolean isUsePerUserCredentials() {
		return usePerUserCredentials;
	}
	
	/**
	 * connect writes this string to the debug log; the password, hostname and system number are
	 * not part of it.
	 */
	@Override
	public String toString() {
		return "[username=" + this.username + ", client=" + this.client + " , systemKey=" + this.externalSystemKey +"]";
	}
}
