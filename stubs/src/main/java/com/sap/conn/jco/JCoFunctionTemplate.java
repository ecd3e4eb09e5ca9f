// Stand-in: SAP JCo, SAP's Java connector (it cannot be had).
package com.sap.conn.jco;

/**
 * The metadata of a function module as read from the SAP system; each {@link #getFunction()} gives
 * a new function to fill and execute.
 */
public class JCoFunctionTemplate {

  private final String name;
  private final JCoMetaData imports;
  private final JCoMetaData exports;
  private final JCoMetaData tables;

  JCoFunctionTemplate(final String name, final JCoMetaData imports, final JCoMetaData exports,
      final JCoMetaData tables) {
    this.name = name;
    this.imports = imports;
    this.exports = exports;
    this.tables = tables;
  }

  public String getName() {
    return name;
  }

  public JCoFunction getFunction() {
    return new JCoFunction(name, list(imports), list(exports), list(tables));
  }

  private static JCoParameterList list(final JCoMetaData metaData) {
    return metaData == null ? null : new JCoParameterList(metaData);
  }
}
