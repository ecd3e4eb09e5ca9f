// Stand-in: SAP JCo, SAP's Java connector (it cannot be had).
package com.sap.conn.jco;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads function metadata from the SAP system through its destination and caches it until
 * {@link #clear()}.
 */
public class JCoRepository {

  private final String name;
  private final Map<String, JCoFunctionTemplate> cache = new ConcurrentHashMap<String, JCoFunctionTemplate>();

  JCoRepository(final String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * The cached template, or the one read from the system of the destination; null when the system
   * has no function module of this name.
   */
  public JCoFunctionTemplate getFunctionTemplate(final String functionName) throws JCoException {
    JCoFunctionTemplate template = cache.get(functionName);
    if (template == null) {
      template = SapSystem.get().readFunctionTemplate(JCoDestinationManager.getDestination(name).logon(), functionName);
      if (template != null) {
        cache.put(functionName, template);
      }
    }
    return template;
  }

  /** Drops all cached metadata. */
  public void clear() {
    cache.clear();
  }
}
