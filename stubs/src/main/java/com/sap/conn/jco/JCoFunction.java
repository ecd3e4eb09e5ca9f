// Stand-in: SAP JCo, SAP's Java connector (it cannot be had).
package com.sap.conn.jco;

/**
 * One call of a function module. A parameter list is null when the module has no parameters of that
 * kind.
 */
public class JCoFunction {

  private final String name;
  private final JCoParameterList importParameterList;
  private final JCoParameterList exportParameterList;
  private final JCoParameterList tableParameterList;

  JCoFunction(final String name, final JCoParameterList importParameterList,
      final JCoParameterList exportParameterList, final JCoParameterList tableParameterList) {
    this.name = name;
    this.importParameterList = importParameterList;
    this.exportParameterList = exportParameterList;
    this.tableParameterList = tableParameterList;
  }

  public String getName() {
    return name;
  }

  public JCoParameterList getImportParameterList() {
    return importParameterList;
  }

  public JCoParameterList getExportParameterList() {
    return exportParameterList;
  }

  public JCoParameterList getTableParameterList() {
    return tableParameterList;
  }

  /** Sends the imports and tables to the SAP system and copies back what it returns. */
  public void execute(final JCoDestination destination) throws JCoException {
    destination.execute(this);
  }

  @Override
  public String toString() {
    return name + " [imports=" + importParameterList + ", exports=" + exportParameterList + ", tables="
        + tableParameterList + "]";
  }
}
