package com.talsatra.connectedsystems.templates.shared;

import com.talsatra.bootstrap.http.ProxyConfigData;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;

/**
 * Utility class for converting the proxy config data from the template framework model to the
 * Bootstrap model.
 */
public final class ProxyDataConverter {

  /**
   * Static methods only, so this class is never instantiated.
   */
  private ProxyDataConverter() {
  }

  /**
   * Converts the template framework ProxyConfigurationData to the Bootstrap ProxyConfigData.
   *
   * @param data ProxyConfigurationData to convert from.
   * @return Converted proxy config data, for consumption by Bootstrap.
   */
  public static ProxyConfigData convert(ProxyConfigurationData data) {
    // Every field is read once here, except the excluded-host check, which stays a lambda that
    // asks data on each call. data must not be null.
    return new ProxyConfigData(
        data.isEnabled(),
        data.getHost(),
        data.getPort(),
        data.isAuthRequired(),
        data.getUsername(),
        data.getPassword(),
        uri -> data.isExcludedHost(uri)
    );
  }
}
