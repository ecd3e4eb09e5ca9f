/*
 * Stores credential inputs as a string-to-string map that subclasses fill through setValue and
 * read back by key.
 */
package com.talsatra.connectedsystems.templates.common;

import java.util.HashMap;
import java.util.Map;

/*Base class holding client credentials inputs as key/value pairs*/
public abstract class ClientCredentialsInputs {
  private final Map<String, String> inputs = new HashMap<>();

  public void setValue(String key, String value) {
    inputs.put(key, value);
  }

  public String getValue(String key) {
    return inputs.get(key);
  }

  /**
   * True for an absent key, a null value or the empty string; a whitespace-only value counts as
   * present.
   */
  public boolean isValueEmpty(String key) {
    String value = inputs.get(key);
    return value == null || value.isEmpty();
  }
}
