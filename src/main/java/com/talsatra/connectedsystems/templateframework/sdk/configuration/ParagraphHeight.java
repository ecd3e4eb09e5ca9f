package com.talsatra.connectedsystems.templateframework.sdk.configuration;

/**
 * The height Designer gives a paragraph field.
 */
public enum ParagraphHeight {
  SHORT;
}
