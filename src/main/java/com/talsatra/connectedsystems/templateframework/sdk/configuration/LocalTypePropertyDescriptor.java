package com.talsatra.connectedsystems.templateframework.sdk.configuration;

/**
 * This class represents a property whose value is of a local type: a map from the type's property
 * keys to their states.
 */
public final class LocalTypePropertyDescriptor extends PropertyDescriptor<LocalTypePropertyDescriptor.Builder> {

  private LocalTypePropertyDescriptor(final Builder builder) {
    super(builder);
  }

  @Override
  protected PropertyDescriptorBuilder getBuilder() {
    return new Builder();
  }

  public static class Builder extends PropertyDescriptorBuilder<Builder> {

    Builder() {
    }

    Builder(final LocalTypeDescriptor localType) {
      super.type(TypeReference.from(localType));
    }

    @Override
    public LocalTypePropertyDescriptor build() {
      return new LocalTypePropertyDescriptor(this);
    }
  }
}
