// Stand-in: the Talsatra platform's API (the platform is not available).
package com.appiancorp.security.external;

import com.appiancorp.suiteapi.security.external.SecureCredentialsStore;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The secure credentials store of one calling user, holding what the job file's {@code credentials}
 * give: for each external system key its values, and under {@code users} the values each user
 * stored, e.g.
 * {@code {"SAP1": {"username": "TALSATRA", "password": "...", "users": {"jdoe": {...}}}}}.
 */
public class SecureCredentialsStoreInternal implements SecureCredentialsStore {

  private static final String USERS = "users";

  private final Map<String, ?> credentials;
  private final String username;

  public SecureCredentialsStoreInternal(final Map<String, ?> credentials, final String username) {
    this.credentials = credentials == null ? Collections.emptyMap() : credentials;
    this.username = username;
  }

  @Override
  public Map<String, String> getSystemSecuredValues(final String externalSystemKey) {
    return values(system(externalSystemKey));
  }

  @Override
  public Map<String, String> getUserSecuredValues(final String externalSystemKey) {
    final Map<?, ?> users = (Map<?, ?>) system(externalSystemKey).get(USERS);
    if (users == null || !(users.get(username) instanceof Map)) {
      throw new IllegalArgumentException(
          "User " + username + " has no credentials stored for external system key [" + externalSystemKey + "]");
    }
    return values((Map<?, ?>) users.get(username));
  }

  private Map<?, ?> system(final String externalSystemKey) {
    final Object system = credentials.get(externalSystemKey);
    if (!(system instanceof Map)) {
      throw new IllegalArgumentException("No external system has the key [" + externalSystemKey + "]");
    }
    return (Map<?, ?>) system;
  }

  private static Map<String, String> values(final Map<?, ?> stored) {
    final Map<String, String> values = new LinkedHashMap<String, String>();
    for (Map.Entry<?, ?> entry : stored.entrySet()) {
      if (!USERS.equals(entry.getKey()) && entry.getValue() != null) {
        values.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
      }
    }
    return values;
  }
}
