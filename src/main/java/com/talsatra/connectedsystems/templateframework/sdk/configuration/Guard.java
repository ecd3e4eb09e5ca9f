/*
 * Shared checks on a builder's settings map. Each check reads one entry and throws
 * IllegalStateException naming the property's type when the rule fails.
 */
package com.talsatra.connectedsystems.templateframework.sdk.configuration;

import java.util.Map;

/**
 * Checks that descriptor builders share. Each throws IllegalStateException when the data breaks
 * its rule.
 */
final class Guard {

  private Guard() {
  }

  static void checkPropertyIsExpressionable(final Map<String, Object> data) {
    // Boolean.TRUE.equals makes a missing entry fail, just as false does.
    if (!Boolean.TRUE.equals(data.get(PropertyDescriptorBuilder.IS_EXPRESSIONABLE))) {
      throw new IllegalStateException(typeName(data) + " property descriptors must be expressionable");
    }
  }

  static void checkDisplayHintIsExpression(final Map<String, Object> data) {
    // Identity comparison is exact for enum constants, and a missing hint also fails.
    if (data.get(PropertyDescriptorBuilder.DISPLAY_HINT) != DisplayHint.EXPRESSION) {
      throw new IllegalStateException(typeName(data) + " property descriptors must have the display hint EXPRESSION");
    }
  }

  private static String typeName(final Map<String, Object> data) {
    return TypeReference.parse(String.valueOf(data.get(PropertyDescriptorBuilder.TYPE))).getTypeDisplayName();
  }
}
