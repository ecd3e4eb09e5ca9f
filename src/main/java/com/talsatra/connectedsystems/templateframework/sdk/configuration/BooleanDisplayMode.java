package com.talsatra.connectedsystems.templateframework.sdk.configuration;

/**
 * An enum to represent the different ways which a boolean input can be displayed
 */
public enum BooleanDisplayMode {
  /**
   * A mode is stored in descriptor data and read back by name with valueOf.
   */
  RADIO_BUTTON,
  CHECKBOX
}
