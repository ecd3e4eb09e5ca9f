/*
 * Describes an encrypted text property. Its builder fixes the type to STRING, and build passes the
 * builder to the shared PropertyDescriptor constructor, which checks the key and type and then
 * copies the settings.
 */
package com.talsatra.connectedsystems.templateframework.sdk.configuration;

/**
 * This class represents an encrypted text field, such as a password, that can be edited in Designer.
 */
public final class EncryptedTextPropertyDescriptor extends PropertyDescriptor<EncryptedTextPropertyDescriptor.EncryptedTextPropertyDescriptorBuilder> {

  private EncryptedTextPropertyDescriptor(final EncryptedTextPropertyDescriptorBuilder builder) {
    super(builder);
  }

  public static EncryptedTextPropertyDescriptorBuilder builder() {
    return new EncryptedTextPropertyDescriptorBuilder();
  }

  /**
   * Returns an empty builder. toBuilder then fills it with this descriptor's settings, which is
   * how LocalTypeDescriptor.updateProperties rebuilds it.
   */
  @Override
  protected PropertyDescriptorBuilder getBuilder() {
    return new EncryptedTextPropertyDescriptorBuilder();
  }

  public static class EncryptedTextPropertyDescriptorBuilder extends PropertyDescriptorBuilder<EncryptedTextPropertyDescriptorBuilder> {

    public EncryptedTextPropertyDescriptorBuilder() {
      super.type(SystemType.STRING);
    }

    @Override
    public EncryptedTextPropertyDescriptor build() {
      return new EncryptedTextPropertyDescriptor(this);
    }
  }
}
