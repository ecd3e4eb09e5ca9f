package com.talsatra.integration.core.credentials;

import com.appiancorp.suiteapi.security.external.SecureCredentialsStore;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Reads the credentials of an external system from the secure credentials store.
 */
public final class CredentialsConfiguration {

  private CredentialsConfiguration() {
  }

  /**
   * The requested attributes as stored for the system, or for the calling user when per-user
   * credentials are used. An attribute that is not stored is left out of the map.
   */
  public static ImmutableMap<String, String> getCredentialsForSystem(final SecureCredentialsStore scs,
      final String externalSystemKey, final boolean usePerUserCredentials, final String... attributes) {
    final Map<String, String> stored = usePerUserCredentials ? scs.getUserSecuredValues(externalSystemKey)
        : scs.getSystemSecuredValues(externalSystemKey);
    final ImmutableMap.Builder<String, String> credentials = ImmutableMap.builder();
    for (String attribute : attributes) {
      if (stored.get(attribute) != null) {
        credentials.put(attribute, stored.get(attribute));
      }
    }
    return credentials.build();
  }
}
