// Stand-in: SAP JCo, SAP's Java connector (it cannot be had).
package com.sap.conn.jco;

/**
 * The import, export or table parameters of a function.
 */
public class JCoParameterList extends JCoRecord {

  private final Object[] values;

  JCoParameterList(final JCoMetaData metaData) {
    super(metaData);
    this.values = initialValues(metaData);
  }

  @Override
  Object[] values() {
    return values;
  }
}
