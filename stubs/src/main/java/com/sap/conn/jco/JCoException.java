// Stand-in: SAP JCo, SAP's Java connector (it cannot be had).
package com.sap.conn.jco;

/**
 * A failed call to the SAP system, with JCo's error key, e.g. {@code JCO_ERROR_LOGON_FAILURE}.
 */
public class JCoException extends Exception {

  public static final String JCO_ERROR_COMMUNICATION = "JCO_ERROR_COMMUNICATION";
  public static final String JCO_ERROR_LOGON_FAILURE = "JCO_ERROR_LOGON_FAILURE";
  public static final String JCO_ERROR_CONFIGURATION = "JCO_ERROR_CONFIGURATION";

  private static final long serialVersionUID = 1L;

  private final String key;

  public JCoException(final String key, final String message) {
    super(message);
    this.key = key;
  }

  public String getKey() {
    return key;
  }

  @Override
  public String toString() {
    return getClass().getName() + ": (" + key + ") " + getMessage();
  }
}
