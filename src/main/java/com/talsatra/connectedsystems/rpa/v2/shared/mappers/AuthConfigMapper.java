/*
 * Reads the "apiKey" value from the connection configuration and returns it as the String
 * credential.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.mappers;

import com.talsatra.connectedsystems.rpa.v2.shared.contracts.ConfigurationMapper;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;

public class AuthConfigMapper implements ConfigurationMapper<String> {
    @Override
    public String map(SimpleConfiguration configuration) {
        // A non-String stored value throws ClassCastException; a null value is returned as null.
        return (String) configuration.getValue("apiKey");
    }
}
