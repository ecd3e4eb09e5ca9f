// Stand-in: SAP JCo, SAP's Java connector (it cannot be had).
package com.sap.conn.jco.ext;

/**
 * Where the one DestinationDataProvider of the JVM is registered.
 */
public final class Environment {

  private static volatile DestinationDataProvider provider;

  private Environment() {
  }

  public static synchronized void registerDestinationDataProvider(final DestinationDataProvider newProvider) {
    if (provider != null) {
      throw new IllegalStateException("DestinationDataProvider already registered [" + provider.getClass().getName() + "]");
    }
    provider = newProvider;
  }

  public static boolean isDestinationDataProviderRegistered() {
    return provider != null;
  }

  /** The registered provider, or null; the destination manager reads destinations from it. */
  public static DestinationDataProvider getDestinationDataProvider() {
    return provider;
  }
}
