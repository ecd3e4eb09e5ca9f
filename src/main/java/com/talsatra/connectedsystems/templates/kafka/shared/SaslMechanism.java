/*
 * Lists SASL mechanisms with their Kafka mechanism names and localization keys. A stored name is
 * mapped back to its constant through a table built once from all the constants. Only PLAIN is
 * offered as supported.
 */
package com.talsatra.connectedsystems.templates.kafka.shared;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum SaslMechanism {
  GSSAPI("GSSAPI", "Gssapi"),
  OAUTHBEARER("OAUTHBEARER", "Oauthbearer"),
  PLAIN("PLAIN", "Plain"),
  SCRAM_SHA_256("SCRAM-SHA-256", "ScramSha256"),
  SCRAM_SHA_512("SCRAM-SHA-512", "ScramSha512");

  /**
   * The static block fills this table from every constant. Keys are the exact, case-sensitive
   * mechanism names, such as "SCRAM-SHA-256".
   */
  private static final Map<String, SaslMechanism> MECHANISM_NAME_MAP = new HashMap<>();

  static {
    for (SaslMechanism mechanism : values()) {
      MECHANISM_NAME_MAP.put(mechanism.mechanismName, mechanism);
    }
  }

  public static List<SaslMechanism> getSupportedMechanisms() {
    return List.of(PLAIN);
  }

  /**
   * Returns null for any name not in the table, such as lowercase "plain".
   */
  public static SaslMechanism fromMechanismName(String mechanismName) {
    return MECHANISM_NAME_MAP.get(mechanismName);
  }

  private final String mechanismName;
  private final String localizationKey;

  SaslMechanism(String mechanismName, String identifier) {
    this.mechanismName = mechanismName;
    // For example, SCRAM_SHA_256 gets the key "saslMechanismScramSha256". Its prefix is the same
    // string as the SASL mechanism field key.
    this.localizationKey = "saslMechanism" + identifier;
  }

  public String getMechanismName() {
    return mechanismName;
  }

  public String getLocalizationKey() {
    return localizationKey;
  }
}
