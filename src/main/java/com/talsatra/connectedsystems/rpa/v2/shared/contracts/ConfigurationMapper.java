/*
 * Converts a SimpleConfiguration into a typed configuration object T.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.contracts;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;

public interface ConfigurationMapper<T>{

    T map(SimpleConfiguration simpleConfiguration);
}
