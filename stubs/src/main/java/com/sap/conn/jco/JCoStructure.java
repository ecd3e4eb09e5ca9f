// Stand-in: SAP JCo, SAP's Java connector (it cannot be had).
package com.sap.conn.jco;

/**
 * A record of fields.
 */
public class JCoStructure extends JCoRecord {

  private final Object[] values;

  JCoStructure(final JCoMetaData metaData) {
    this(metaData, true);
  }

  JCoStructure(final JCoMetaData metaData, final boolean withValues) {
    super(metaData);
    this.values = withValues ? initialValues(metaData) : null;
  }

  @Override
  Object[] values() {
    return values;
  }
}
