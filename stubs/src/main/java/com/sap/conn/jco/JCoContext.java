// Stand-in: SAP JCo, SAP's Java connector (it cannot be had).
package com.sap.conn.jco;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Marks the calls of this thread to a destination between {@link #begin} and {@link #end} as one
 * stateful session; begin and end nest.
 */
public final class JCoContext {

  private static final Map<String, Integer> SESSIONS = new ConcurrentHashMap<String, Integer>();

  private JCoContext() {
  }

  public static void begin(final JCoDestination destination) {
    SESSIONS.merge(key(destination), 1, Integer::sum);
  }

  public static void end(final JCoDestination destination) {
    SESSIONS.computeIfPresent(key(destination), (k, n) -> n > 1 ? n - 1 : null);
  }

  private static String key(final JCoDestination destination) {
    return Thread.currentThread().getId() + "/" + destination.getDestinationName();
  }
}
