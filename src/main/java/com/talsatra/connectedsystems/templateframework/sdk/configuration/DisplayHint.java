package com.talsatra.connectedsystems.templateframework.sdk.configuration;

/**
 * Controls how designer displays the property.
 */
public enum DisplayHint {
  /**
   * TalsatraValue descriptor builders set this hint by default.
   */
  EXPRESSION,
  NORMAL;
}
