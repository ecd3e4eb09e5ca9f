/*
 * Describes a double-typed field for Designer. It only fixes the builder's type to DOUBLE and
 * takes every other setting and check from the shared descriptor base.
 */
package com.talsatra.connectedsystems.templateframework.sdk.configuration;

/**
 * This class represents a Double field that can be edited in Designer.
 */
public final class DoublePropertyDescriptor extends PropertyDescriptor<DoublePropertyDescriptor.DoublePropertyDescriptorBuilder> {

  public static DoublePropertyDescriptorBuilder builder() {
    return new DoublePropertyDescriptorBuilder();
  }

  /**
   * Returns a new empty builder, not one filled from this descriptor's data.
   */
  @Override
  protected PropertyDescriptorBuilder getBuilder() {
    return new DoublePropertyDescriptorBuilder();
  }

  private DoublePropertyDescriptor(final DoublePropertyDescriptorBuilder builder) {
    super(builder);
  }

  public static class DoublePropertyDescriptorBuilder extends PropertyDescriptorBuilder<DoublePropertyDescriptorBuilder> {

    public DoublePropertyDescriptorBuilder() {
      super.type(SystemType.DOUBLE);
    }

    @Override
    public DoublePropertyDescriptor build() {
      return new DoublePropertyDescriptor(this);
    }
  }

}
