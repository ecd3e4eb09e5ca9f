// Stand-in: SAP JCo, SAP's Java connector (it cannot be had).
package com.sap.conn.jco;

import java.math.BigDecimal;

/**
 * One field of a record (of its current row, for a table).
 */
public class JCoField {

  private final JCoRecord record;
  private final int index;

  JCoField(final JCoRecord record, final int index) {
    this.record = record;
    this.index = index;
  }

  public String getName() {
    return record.getMetaData().getName(index);
  }

  public int getType() {
    return record.getMetaData().getType(index);
  }

  public String getTypeAsString() {
    return record.getMetaData().getTypeAsString(index);
  }

  public Object getValue() {
    return record.getValue(index);
  }

  public BigDecimal getBigDecimal() {
    return record.getBigDecimal(index);
  }

  public boolean isStructure() {
    return record.getMetaData().isStructure(index);
  }

  public boolean isTable() {
    return record.getMetaData().isTable(index);
  }

  public JCoStructure getStructure() {
    return record.getStructure(index);
  }

  public JCoTable getTable() {
    return record.getTable(index);
  }

  @Override
  public String toString() {
    return getName() + "=" + getValue();
  }
}
