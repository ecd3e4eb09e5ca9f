// Stand-in: SAP JCo, SAP's Java connector (it cannot be had).
package com.sap.conn.jco;

import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives destinations by name from the registered DestinationDataProvider, each with its repository,
 * which lives as long as the JVM.
 */
public final class JCoDestinationManager {

  private static final Map<String, JCoRepository> REPOSITORIES = new ConcurrentHashMap<String, JCoRepository>();

  private JCoDestinationManager() {
  }

  public static JCoDestination getDestination(final String destinationName) throws JCoException {
    final DestinationDataProvider provider = Environment.getDestinationDataProvider();
    final Properties properties = provider == null ? null : provider.getDestinationProperties(destinationName);
    if (properties == null) {
      throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION,
          "Destination " + destinationName + " does not exist");
    }
    final Properties copy = new Properties();
    copy.putAll(properties);
    return new JCoDestination(destinationName, copy,
        REPOSITORIES.computeIfAbsent(destinationName, JCoRepository::new));
  }
}
