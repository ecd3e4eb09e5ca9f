// Stand-in: SAP JCo, SAP's Java connector (it cannot be had).
package com.sap.conn.jco;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of one structure and a cursor; the field accessors and the iteration read and write the
 * current row.
 */
public class JCoTable extends JCoStructure {

  private final List<Object[]> rows = new ArrayList<Object[]>();
  private int row = -1;

  JCoTable(final JCoMetaData metaData) {
    super(metaData, false);
  }

  @Override
  Object[] values() {
    if (row < 0 || row >= rows.size()) {
      throw new JCoRuntimeException(JCoRuntimeException.JCO_ERROR_ILLEGAL_ROW,
          "Row " + row + " of table " + getMetaData().getName() + " does not exist");
    }
    return rows.get(row);
  }

  /** Adds a row of initial values after the last one and makes it the current row. */
  public void appendRow() {
    rows.add(initialValues(getMetaData()));
    row = rows.size() - 1;
  }

  public int getNumRows() {
    return rows.size();
  }

  public boolean isEmpty() {
    return rows.isEmpty();
  }

  public int getRow() {
    return row;
  }

  public void firstRow() {
    row = rows.isEmpty() ? -1 : 0;
  }

  /** Moves to the next row; false, and no move, at the last row. */
  public boolean nextRow() {
    if (row + 1 >= rows.size()) {
      return false;
    }
    row++;
    return true;
  }

  @Override
  public String toString() {
    final StringBuilder text = new StringBuilder(getMetaData().getName()).append('[');
    for (Object[] values : rows) {
      text.append(java.util.Arrays.deepToString(values));
    }
    return text.append(']').toString();
  }
}
