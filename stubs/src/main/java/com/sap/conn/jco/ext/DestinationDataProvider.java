// Stand-in: SAP JCo, SAP's Java connector (it cannot be had).
package com.sap.conn.jco.ext;

import java.util.Properties;

/**
 * Gives the properties of a destination by its name. The constants are the names of the properties
 * JCo knows.
 */
public interface DestinationDataProvider {

  String JCO_ASHOST = "jco.client.ashost";
  String JCO_SYSNR = "jco.client.sysnr";
  String JCO_CLIENT = "jco.client.client";
  String JCO_USER = "jco.client.user";
  String JCO_ALIAS_USER = "jco.client.alias_user";
  String JCO_PASSWD = "jco.client.passwd";
  String JCO_LANG = "jco.client.lang";
  String JCO_CODEPAGE = "jco.client.codepage";
  String JCO_PCS = "jco.client.pcs";
  String JCO_MSHOST = "jco.client.mshost";
  String JCO_MSSERV = "jco.client.msserv";
  String JCO_R3NAME = "jco.client.r3name";
  String JCO_GROUP = "jco.client.group";
  String JCO_SAPROUTER = "jco.client.saprouter";
  String JCO_GWHOST = "jco.client.gwhost";
  String JCO_GWSERV = "jco.client.gwserv";
  String JCO_TPHOST = "jco.client.tphost";
  String JCO_TPNAME = "jco.client.tpname";
  String JCO_TYPE = "jco.client.type";
  String JCO_TRACE = "jco.client.trace";
  String JCO_CPIC_TRACE = "jco.client.cpic_trace";
  String JCO_USE_SAPGUI = "jco.client.use_sapgui";
  String JCO_GETSSO2 = "jco.client.getsso2";
  String JCO_MYSAPSSO2 = "jco.client.mysapsso2";
  String JCO_X509CERT = "jco.client.x509cert";
  String JCO_LCHECK = "jco.client.lcheck";
  String JCO_DELTA = "jco.client.delta";
  String JCO_SNC_MODE = "jco.client.snc_mode";
  String JCO_SNC_PARTNERNAME = "jco.client.snc_partnername";
  String JCO_SNC_QOP = "jco.client.snc_qop";
  String JCO_SNC_MYNAME = "jco.client.snc_myname";
  String JCO_SNC_LIBRARY = "jco.client.snc_lib";
  String JCO_DEST = "jco.client.dest";
  String JCO_REPOSITORY_DEST = "jco.destination.repository_destination";
  String JCO_REPOSITORY_USER = "jco.destination.repository.user";
  String JCO_REPOSITORY_PASSWD = "jco.destination.repository.passwd";
  String JCO_REPOSITORY_SNC = "jco.destination.repository.snc_mode";
  String JCO_POOL_CAPACITY = "jco.destination.pool_capacity";
  String JCO_PEAK_LIMIT = "jco.destination.peak_limit";
  String JCO_EXPIRATION_TIME = "jco.destination.expiration_time";
  String JCO_EXPIRATION_PERIOD = "jco.destination.expiration_check_period";
  String JCO_MAX_GET_TIME = "jco.destination.max_get_client_time";

  /**
   * JCo's real interface also declares supportsEvents and setDestinationDataEventListener. This
   * stub has only this method, so a provider written against it need not implement those two.
   */
  Properties getDestinationProperties(String destinationName);
}
