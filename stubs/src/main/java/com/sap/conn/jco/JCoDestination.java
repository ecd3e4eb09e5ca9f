// Stand-in: SAP JCo, SAP's Java connector (it cannot be had).
package com.sap.conn.jco;

import java.util.Properties;

/**
 * The SAP system and logon given by the destination's properties, as the registered
 * DestinationDataProvider returned them.
 */
public class JCoDestination {

  private final String destinationName;
  private final Properties properties;
  private final JCoRepository repository;

  JCoDestination(final String destinationName, final Properties properties, final JCoRepository repository) {
    this.destinationName = destinationName;
    this.properties = properties;
    this.repository = repository;
  }

  public String getDestinationName() {
    return destinationName;
  }

  /** Logs on to the SAP system; throws when the system cannot be reached or refuses the logon. */
  public void ping() throws JCoException {
    logon();
  }

  public JCoRepository getRepository() throws JCoException {
    logon();
    return repository;
  }

  SapSystem.Logon logon() throws JCoException {
    return SapSystem.get().logon(properties);
  }

  void execute(final JCoFunction function) throws JCoException {
    SapSystem.get().execute(logon(), function);
  }

  @Override
  public String toString() {
    return "JCoDestination[" + destinationName + "]";
  }
}
