package com.talsatra.connectedsystems.templateframework.sdk.services;

/**
 * Tests a connection to a data source for a connected system.
 */
public interface DataSourceConnectionTester {

  /**
   * @return the result of the test
   */
  String testConnection(String url, String username, String password, String reservedDriverClass);
}
