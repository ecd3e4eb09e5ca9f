/*
 * Describes a document-typed field for Designer by fixing the builder's type to DOCUMENT and
 * turning its expressionable flag on. Its builder's validation adds two rules ahead of the shared
 * ones: the field may not be import customizable, and it must stay expressionable.
 */
package com.talsatra.connectedsystems.templateframework.sdk.configuration;

/**
 * This class represents a Document field that can be edited in Designer.
 * Document property descriptors are always expressionable and cannot be import customizable.
 */
public final class DocumentPropertyDescriptor extends PropertyDescriptor<DocumentPropertyDescriptor.DocumentPropertyDescriptorBuilder> {

  private DocumentPropertyDescriptor(final DocumentPropertyDescriptorBuilder builder) {
    super(builder);
  }

  public static DocumentPropertyDescriptorBuilder builder() {
    return new DocumentPropertyDescriptorBuilder();
  }

  @Override
  protected PropertyDescriptorBuilder getBuilder() {
    return new DocumentPropertyDescriptorBuilder();
  }

  public static class DocumentPropertyDescriptorBuilder extends PropertyDescriptorBuilder<DocumentPropertyDescriptorBuilder> {

    /**
     * Package-private, so code outside this package gets a builder through the static builder()
     * method.
     */
    DocumentPropertyDescriptorBuilder() {
      super.type(SystemType.DOCUMENT);
      // Set here so the expressionable check in checkValidState passes unless a caller turns it
      // off later.
      super.isExpressionable(true);
    }

    @Override
    public DocumentPropertyDescriptor build() {
      return new DocumentPropertyDescriptor(this);
    }

    @Override
    protected void checkValidState() {
      // Document-specific rules are checked first; the shared base checks run last.
      if ((Boolean) data.get("isImportCustomizable")) {
        throw new IllegalStateException("Document Property Descriptors cannot be Import Customizable");
      }

      Guard.checkPropertyIsExpressionable(data);

      super.checkValidState();
    }
  }
}
