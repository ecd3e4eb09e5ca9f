package com.talsatra.connectedsystems.templateframework.sdk.configuration;

/**
 * This class represents a list field. Its value is a list of {@link PropertyState}s, one per item,
 * each of the item type.
 */
public final class ListTypePropertyDescriptor extends PropertyDescriptor<ListTypePropertyDescriptor.Builder> {

  private ListTypePropertyDescriptor(final Builder builder) {
    super(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  protected PropertyDescriptorBuilder getBuilder() {
    return new Builder();
  }

  public static class Builder extends PropertyDescriptorBuilder<Builder> {

    /**
     * The list's type is set with the item type, so this builder starts with none.
     *
     * @param itemType the type of each item
     * @return this builder
     */
    public Builder itemType(final TypeReference itemType) {
      return super.type(TypeReference.listOf(itemType));
    }

    @Override
    public ListTypePropertyDescriptor build() {
      return new ListTypePropertyDescriptor(this);
    }
  }
}
