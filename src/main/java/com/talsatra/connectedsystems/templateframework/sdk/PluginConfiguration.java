package com.talsatra.connectedsystems.templateframework.sdk;

/**
 * Used to fetch partner specific configuration.
 */
public interface PluginConfiguration {

  /**
   * This method provides a Connected System plugin the ability to retrieve a property value from an Talsatra
   * configuration store.
   *
   * @param key the property to retrieve
   * @return the value of the property
   */
  @SuppressWarnings("checkstyle:HiddenField")
  Object getProperty(String key);
}
