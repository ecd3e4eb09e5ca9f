package com.talsatra.connectedsystems.templateframework.sdk.configuration;

/**
 * Whether a change of the property makes Designer call getConfigurationDescriptor again.
 */
public enum RefreshPolicy {
  ALWAYS,
  NEVER;
}
