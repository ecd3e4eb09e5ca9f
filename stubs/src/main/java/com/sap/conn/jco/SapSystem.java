// Stand-in: an SAP system, in memory, behind the JCo stand-in (no SAP system can be had).
package com.sap.conn.jco;

import static com.sap.conn.jco.JCoMetaData.TYPE_BYTE;
import static com.sap.conn.jco.JCoMetaData.TYPE_CHAR;
import static com.sap.conn.jco.JCoMetaData.TYPE_DATE;
import static com.sap.conn.jco.JCoMetaData.TYPE_FLOAT;
import static com.sap.conn.jco.JCoMetaData.TYPE_INT;
import static com.sap.conn.jco.JCoMetaData.TYPE_INT1;
import static com.sap.conn.jco.JCoMetaData.TYPE_INT2;
import static com.sap.conn.jco.JCoMetaData.TYPE_NUM;
import static com.sap.conn.jco.JCoMetaData.TYPE_STRUCTURE;
import static com.sap.conn.jco.JCoMetaData.TYPE_TABLE;
import static com.sap.conn.jco.JCoMetaData.TYPE_TIME;

import com.sap.conn.jco.ext.DestinationDataProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

/**
 * The in-memory SAP system: its host, system number, clients and users come from the data file
 * {@code stubs/sap-system.properties}; its function modules STFC_CONNECTION (echo), STFC_STRUCTURE
 * (structure and table round trip) and BAPI_TRANSACTION_COMMIT compute their exports and tables
 * from their imports.
 */
final class SapSystem {

  private static final String DATA = "/stubs/sap-system.properties";
  private static final SapSystem INSTANCE = new SapSystem(load());

  /** Who is logged on, in which client and language. */
  static final class Logon {
    private final String client;
    private final String user;
    private final String lang;

    private Logon(final String client, final String user, final String lang) {
      this.client = client;
      this.user = user;
      this.lang = lang;
    }
  }

  private final Properties data;

  private SapSystem(final Properties data) {
    this.data = data;
  }

  static SapSystem get() {
    return INSTANCE;
  }

  private static Properties load() {
    final Properties data = new Properties();
    try (InputStream in = SapSystem.class.getResourceAsStream(DATA)) {
      data.load(in);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return data;
  }

  /** Checks the destination's host, system number, client, user and password, as a logon does. */
  Logon logon(final Properties destination) throws JCoException {
    final String host = destination.getProperty(DestinationDataProvider.JCO_ASHOST, "");
    final String sysnr = destination.getProperty(DestinationDataProvider.JCO_SYSNR, "");
    final String lastHop = host.contains("/H/") ? host.substring(host.lastIndexOf("/H/") + 3) : host;
    // A real logon reaches the gateway over the network and can wait for a timeout. Here a host or
    // system number that does not match the data file fails at once, with no network attempt
    // beyond the name lookup.
    if (!isSystemHost(lastHop.split("/")[0]) || !sysnr.equals(data.getProperty("sysnr"))) {
      throw new JCoException(JCoException.JCO_ERROR_COMMUNICATION,
          "Connect to SAP gateway failed: partner '" + host + ":sapgw" + sysnr + "' not reached");
    }
    final String client = destination.getProperty(DestinationDataProvider.JCO_CLIENT, "");
    if (!Arrays.asList(data.getProperty("clients").split(",")).contains(client)) {
      throw new JCoException(JCoException.JCO_ERROR_LOGON_FAILURE, "Client " + client + " is not available in this system");
    }
    final String user = destination.getProperty(DestinationDataProvider.JCO_USER, "").toUpperCase();
    final String password = data.getProperty("user." + client + "." + user);
    if (password == null || !password.equals(destination.getProperty(DestinationDataProvider.JCO_PASSWD))) {
      throw new JCoException(JCoException.JCO_ERROR_LOGON_FAILURE, "Name or password is incorrect (repeat logon)");
    }
    // With no language in the destination, a real logon falls back to the user's or the system's
    // default language. This stub always uses en.
    return new Logon(client, user, destination.getProperty(DestinationDataProvider.JCO_LANG, "en"));
  }

  private boolean isSystemHost(final String host) {
    final String systemHost = data.getProperty("host");
    if (systemHost.equalsIgnoreCase(host)) {
      return true;
    }
    try {
      for (InetAddress address : InetAddress.getAllByName(systemHost)) {
        if (address.getHostAddress().equals(host)) {
          return true;
        }
      }
    } catch (UnknownHostException e) {
      return false;
    }
    return false;
  }

  /** The metadata of the function module, or null when the system has none of this name. */
  JCoFunctionTemplate readFunctionTemplate(final Logon logon, final String name) {
    switch (name) {
      case "STFC_CONNECTION":
        return new JCoFunctionTemplate(name,
            new JCoMetaData("INPUT").add("REQUTEXT", TYPE_CHAR, 255),
            new JCoMetaData("OUTPUT").add("ECHOTEXT", TYPE_CHAR, 255).add("RESPTEXT", TYPE_CHAR, 255), null);
      case "STFC_STRUCTURE":
        return new JCoFunctionTemplate(name,
            new JCoMetaData("INPUT").add("IMPORTSTRUCT", TYPE_STRUCTURE, rfcTest()),
            new JCoMetaData("OUTPUT").add("ECHOSTRUCT", TYPE_STRUCTURE, rfcTest()).add("RESPTEXT", TYPE_CHAR, 255),
            new JCoMetaData("TABLES").add("RFCTABLE", TYPE_TABLE, rfcTest()));
      case "BAPI_TRANSACTION_COMMIT":
        return new JCoFunctionTemplate(name, new JCoMetaData("INPUT").add("WAIT", TYPE_CHAR, 1),
            new JCoMetaData("OUTPUT").add("RETURN", TYPE_STRUCTURE, new JCoMetaData("BAPIRET2")
                .add("TYPE", TYPE_CHAR, 1).add("ID", TYPE_CHAR, 20).add("NUMBER", TYPE_NUM, 3)
                .add("MESSAGE", TYPE_CHAR, 220).add("LOG_NO", TYPE_CHAR, 20).add("LOG_MSG_NO", TYPE_NUM, 6)
                .add("MESSAGE_V1", TYPE_CHAR, 50).add("MESSAGE_V2", TYPE_CHAR, 50).add("MESSAGE_V3", TYPE_CHAR, 50)
                .add("MESSAGE_V4", TYPE_CHAR, 50).add("PARAMETER", TYPE_CHAR, 32).add("ROW", TYPE_INT, 4)
                .add("FIELD", TYPE_CHAR, 30).add("SYSTEM", TYPE_CHAR, 10)), null);
      default:
        return null;
    }
  }

  private static JCoMetaData rfcTest() {
    return new JCoMetaData("RFCTEST").add("RFCFLOAT", TYPE_FLOAT, 8).add("RFCCHAR1", TYPE_CHAR, 1)
        .add("RFCINT2", TYPE_INT2, 2).add("RFCINT1", TYPE_INT1, 1).add("RFCICHAR4", TYPE_CHAR, 4)
        .add("RFCINT4", TYPE_INT, 4).add("RFCHEX3", TYPE_BYTE, 3).add("RFCCHAR2", TYPE_CHAR, 2)
        .add("RFCTIME", TYPE_TIME, 6).add("RFCDATE", TYPE_DATE, 8).add("RFCDATA1", TYPE_CHAR, 50)
        .add("RFCDATA2", TYPE_CHAR, 50);
  }

  /** Runs the function module on the function's imports and tables and sets its exports and tables. */
  void execute(final Logon logon, final JCoFunction function) throws JCoException {
    switch (function.getName()) {
      case "STFC_CONNECTION":
        function.getExportParameterList().setValue("ECHOTEXT", function.getImportParameterList().getValue("REQUTEXT"));
        function.getExportParameterList().setValue("RESPTEXT", responseText(logon));
        break;
      case "STFC_STRUCTURE":
        final JCoStructure imported = function.getImportParameterList().getStructure("IMPORTSTRUCT");
        final JCoStructure echo = function.getExportParameterList().getStructure("ECHOSTRUCT");
        final JCoTable table = function.getTableParameterList().getTable("RFCTABLE");
        table.appendRow();
        for (int i = 0; i < imported.getFieldCount(); i++) {
          echo.setValue(i, imported.getValue(i));
          table.setValue(i, imported.getValue(i));
        }
        table.firstRow();
        function.getExportParameterList().setValue("RESPTEXT",
            responseText(logon) + " Rows: " + table.getNumRows());
        break;
      case "BAPI_TRANSACTION_COMMIT":
        // The function modules above change no data, so the commit has nothing that can fail and
        // RETURN stays empty (success).
        break;
      default:
        throw new JCoException(JCoException.JCO_ERROR_COMMUNICATION,
            "Function module " + function.getName() + " not found in system " + data.getProperty("sysid"));
    }
  }

  private String responseText(final Logon logon) {
    final Date now = new Date();
    // SAP's one-character language key is taken here as the first letter of the language code,
    // uppercased. That matches keys such as E for en or D for de, but not every language has a key
    // equal to its first letter.
    return "Sysid: " + data.getProperty("sysid") + " Date: " + new SimpleDateFormat("yyyyMMdd").format(now)
        + " Time: " + new SimpleDateFormat("HHmmss").format(now) + " Logon_Data: " + logon.client + "/"
        + logon.user + "/" + logon.lang.substring(0, 1).toUpperCase();
  }
}
