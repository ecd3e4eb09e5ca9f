package com.talsatra.connectedsystems.templateframework.sdk.configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * A field of a connected system or integration that can be configured in Designer. Descriptors are
 * made by their builders and do not change afterwards.
 *
 * @param <B> the builder of the concrete descriptor
 */
public abstract class PropertyDescriptor<B extends PropertyDescriptorBuilder<B>> {

  protected final Map<String, Object> data;

  /**
   * Runs the builder's checks, then copies its settings.
   *
   * @param builder the builder holding the settings
   */
  protected PropertyDescriptor(final PropertyDescriptorBuilder<B> builder) {
    builder.checkValidState();
    this.data = new HashMap<>(builder.data);
  }

  /**
   * @return a new, empty builder of this descriptor's kind
   */
  protected abstract PropertyDescriptorBuilder getBuilder();

  /**
   * @return a builder holding a copy of this descriptor's settings
   */
  @SuppressWarnings("unchecked")
  PropertyDescriptorBuilder<?> toBuilder() {
    final PropertyDescriptorBuilder<?> builder = getBuilder();
    builder.data.putAll(data);
    return builder;
  }

  public String getKey() {
    return (String) data.get(PropertyDescriptorBuilder.KEY);
  }

  public TypeReference getTypeRef() {
    return (TypeReference) data.get(PropertyDescriptorBuilder.TYPE);
  }

  public String getLabel() {
    return (String) data.get(PropertyDescriptorBuilder.LABEL);
  }

  public String getInstructionText() {
    return (String) data.get(PropertyDescriptorBuilder.INSTRUCTION_TEXT);
  }

  public String getDescription() {
    return (String) data.get(PropertyDescriptorBuilder.DESCRIPTION);
  }

  public String getPlaceholder() {
    return (String) data.get(PropertyDescriptorBuilder.PLACEHOLDER);
  }

  public boolean isRequired() {
    return (Boolean) data.get(PropertyDescriptorBuilder.IS_REQUIRED);
  }

  public boolean isReadOnly() {
    return (Boolean) data.get(PropertyDescriptorBuilder.IS_READ_ONLY);
  }

  public boolean isHidden() {
    return (Boolean) data.get(PropertyDescriptorBuilder.IS_HIDDEN);
  }
}
