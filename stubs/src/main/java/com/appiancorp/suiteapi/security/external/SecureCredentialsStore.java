// Stand-in: the Talsatra platform's API (the platform is not available).
package com.appiancorp.suiteapi.security.external;

import java.util.Map;

/**
 * The secure credentials store, which holds for each external system key the values stored for the
 * system and those each user stored for it.
 */
public interface SecureCredentialsStore {

  /**
   * The values stored for the external system. Throws IllegalArgumentException when no external
   * system has this key.
   */
  Map<String, String> getSystemSecuredValues(String externalSystemKey);

  /**
   * The values the calling user stored for the external system. Throws IllegalArgumentException
   * when no external system has this key or the user stored nothing for it.
   */
  Map<String, String> getUserSecuredValues(String externalSystemKey);
}
