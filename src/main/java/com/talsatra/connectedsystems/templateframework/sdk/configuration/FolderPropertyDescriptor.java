package com.talsatra.connectedsystems.templateframework.sdk.configuration;

/**
 * This class represents a folder field that can be edited in Designer. Its value is the folder's numeric id, a Long.
 */
public final class FolderPropertyDescriptor extends PropertyDescriptor<FolderPropertyDescriptor.FolderPropertyDescriptorBuilder> {

  private FolderPropertyDescriptor(final FolderPropertyDescriptorBuilder builder) {
    super(builder);
  }

  public static FolderPropertyDescriptorBuilder builder() {
    return new FolderPropertyDescriptorBuilder();
  }

  @Override
  protected PropertyDescriptorBuilder getBuilder() {
    return new FolderPropertyDescriptorBuilder();
  }

  public static class FolderPropertyDescriptorBuilder extends PropertyDescriptorBuilder<FolderPropertyDescriptorBuilder> {

    public FolderPropertyDescriptorBuilder() {
      super.type(SystemType.FOLDER);
    }

    @Override
    public FolderPropertyDescriptor build() {
      return new FolderPropertyDescriptor(this);
    }
  }
}
