package com.talsatra.connectedsystems.templateframework.sdk;

/**
 * Holds an RPA value as a string.
 */
public final class RpaValueType {
  private final String rpaValue;

  /**
   * The string is stored as given, and null is kept as null.
   */
  public RpaValueType(final String rpaValue) {
    this.rpaValue = rpaValue;
  }

  public String getRpaValue() {
    return rpaValue;
  }
}
