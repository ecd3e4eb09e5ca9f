/*
 * Describes a multi-line STRING property and adds a height setting. The height is kept in the same
 * settings map as the other settings, so it is copied into the descriptor and back out by
 * toBuilder.
 */
package com.talsatra.connectedsystems.templateframework.sdk.configuration;

/**
 * This class represents a text field of several lines that can be edited in Designer.
 */
public final class ParagraphPropertyDescriptor extends PropertyDescriptor<ParagraphPropertyDescriptor.ParagraphPropertyDescriptorBuilder> {

  /**
   * No default is put under this key, so the height is absent until height is called.
   */
  private static final String HEIGHT = "height";

  private ParagraphPropertyDescriptor(final ParagraphPropertyDescriptorBuilder builder) {
    super(builder);
  }

  public static ParagraphPropertyDescriptorBuilder builder() {
    return new ParagraphPropertyDescriptorBuilder();
  }

  @Override
  protected PropertyDescriptorBuilder getBuilder() {
    return new ParagraphPropertyDescriptorBuilder();
  }

  public static class ParagraphPropertyDescriptorBuilder extends PropertyDescriptorBuilder<ParagraphPropertyDescriptorBuilder> {

    public ParagraphPropertyDescriptorBuilder() {
      super.type(SystemType.STRING);
    }

    public ParagraphPropertyDescriptorBuilder height(final ParagraphHeight height) {
      data.put(HEIGHT, height);
      return this;
    }

    @Override
    public ParagraphPropertyDescriptor build() {
      return new ParagraphPropertyDescriptor(this);
    }
  }
}
