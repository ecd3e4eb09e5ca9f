package com.talsatra.connectedsystems.rpa.v1.shared.mappers;

import com.talsatra.connectedsystems.rpa.v1.shared.contracts.ConfigurationMapper;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;

/**
 * Maps a {@link SimpleConfiguration} to the expected String based authentication value
 * Given that RPA endpoint only needs a value to plug in to a header (API Key Variant), this should suffice
 */
public class AuthConfigMapper implements ConfigurationMapper<String> {

  @Override
  public String map(SimpleConfiguration configuration) {
    // Reads the "apiKey" property as it is; a non-String value there makes this cast throw
    // ClassCastException.
    return (String) configuration.getValue("apiKey");
  }

}
