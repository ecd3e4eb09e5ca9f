// Stand-in: SAP JCo, SAP's Java connector (it cannot be had).
package com.sap.conn.jco;

/**
 * A wrong use of a record, with JCo's error key, e.g. {@code JCO_ERROR_FIELD_NOT_FOUND} for a field
 * name that is not there.
 */
public class JCoRuntimeException extends RuntimeException {

  public static final String JCO_ERROR_FIELD_NOT_FOUND = "JCO_ERROR_FIELD_NOT_FOUND";
  public static final String JCO_ERROR_CONVERSION = "JCO_ERROR_CONVERSION";
  public static final String JCO_ERROR_ILLEGAL_ROW = "JCO_ERROR_ILLEGAL_ROW";

  private static final long serialVersionUID = 1L;

  private final String key;

  public JCoRuntimeException(final String key, final String message) {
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
