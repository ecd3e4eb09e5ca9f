package com.talsatra.integration.sap.util;

import com.sap.conn.jco.ext.DestinationDataProvider;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The one DestinationDataProvider registered with JCo: holds the properties of each destination
 * (connection pool) by its name, as SAPProviderInfoUtils sets them.
 */
public class CustomDestinationDataProvider implements DestinationDataProvider {

	private static final CustomDestinationDataProvider INSTANCE = new CustomDestinationDataProvider();

	private final Map<String, Properties> destinations = new ConcurrentHashMap<String, Properties>();

	private CustomDestinationDataProvider() {
	}

	public static CustomDestinationDataProvider getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns the stored properties themselves, or null for an unknown destination.
	 */
	@Override
	public Properties getDestinationProperties(String destinationName) {
		return destinations.get(destinationName);
	}

	public void changeProperties(String destinationName, Properties properties) {
		destinations.put(destinationName, properties);
	}
}
