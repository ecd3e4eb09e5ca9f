/*
 * Lambda-friendly factory that returns an InternalHttpClient for the given proxy configuration
 * data.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.contracts;

import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;

@FunctionalInterface
public interface HttpClientFactory {

    InternalHttpClient getHttpClient(ProxyConfigurationData proxyConfigurationData);
}
