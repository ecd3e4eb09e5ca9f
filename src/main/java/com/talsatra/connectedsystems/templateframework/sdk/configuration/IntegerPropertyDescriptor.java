/*
 * Describes an Integer property. Its builder fixes the type to INTEGER, and build hands the
 * builder to the PropertyDescriptor constructor, which checks the key and type before copying the
 * settings.
 */
package com.talsatra.connectedsystems.templateframework.sdk.configuration;

/**
 * This class represents an Integer field that can be edited in Designer.
 */
public final class IntegerPropertyDescriptor extends PropertyDescriptor<IntegerPropertyDescriptor.IntegerPropertyDescriptorBuilder> {

  private IntegerPropertyDescriptor(final IntegerPropertyDescriptorBuilder builder) {
    super(builder);
  }

  public static IntegerPropertyDescriptorBuilder builder() {
    return new IntegerPropertyDescriptorBuilder();
  }

  @Override
  protected PropertyDescriptorBuilder getBuilder() {
    return new IntegerPropertyDescriptorBuilder();
  }

  public static class IntegerPropertyDescriptorBuilder extends PropertyDescriptorBuilder<IntegerPropertyDescriptorBuilder> {

    /**
     * The type is set here because type is protected in PropertyDescriptorBuilder, so callers
     * cannot change it.
     */
    public IntegerPropertyDescriptorBuilder() {
      super.type(SystemType.INTEGER);
    }

    @Override
    public IntegerPropertyDescriptor build() {
      return new IntegerPropertyDescriptor(this);
    }
  }
}
