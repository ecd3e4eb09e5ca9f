package com.talsatra.connectedsystems.templateframework.sdk.configuration;

import java.util.Map;

/**
 * This class represents an TalsatraValue that can be edited in Designer.
 *
 * TalsatraValue objects should be used for custom fields that cannot be represented by basic Designer fields.
 * Using TalsatraValue allows us to represent objects with interfaces between the Plugin and Engine.
 *
 * If a Plugin requires users to indicate more custom data, we can bypass previous limitations
 * in how we pass data between the Designer and Plugin by expressing custom configuration data as an object.
 */
public final class TalsatraValuePropertyDescriptor extends PropertyDescriptor<TalsatraValuePropertyDescriptor.TalsatraValuePropertyDescriptorBuilder> {

  public static final String QUALIFIED_TYPE_NAME = "qualifiedTypeName";

  /**
   * A String representing the qualified type name that designer should parse the existing value against.
   *
   * @return A String indicating the qualifed type name that designer should parse the existing value against.
   */
  public String getQualifiedTypeName() {
    // This reads the same key that QUALIFIED_TYPE_NAME names.
    return (String) data.get("qualifiedTypeName");
  }

  public static TalsatraValuePropertyDescriptorBuilder builder() {
    return new TalsatraValuePropertyDescriptorBuilder();
  }

  @Override
  protected PropertyDescriptorBuilder getBuilder() {
    return new TalsatraValuePropertyDescriptorBuilder();
  }

  private TalsatraValuePropertyDescriptor(final TalsatraValuePropertyDescriptorBuilder builder) {
    super(builder);
  }

  /**
   * This class is used to create a new {@link TalsatraValuePropertyDescriptor}.
   */
  public static class TalsatraValuePropertyDescriptorBuilder extends PropertyDescriptorBuilder<TalsatraValuePropertyDescriptorBuilder> {

    /**
     * These defaults already satisfy the expressionable and display-hint checks in build, so only
     * the qualified type name must be supplied.
     */
    public TalsatraValuePropertyDescriptorBuilder() {
      super.type(SystemType.TALSATRA_VALUE);
      data.put("displayHint", DisplayHint.EXPRESSION);
      data.put("isExpressionable", true);
    }

    /**
     * Since TalsatraValueType fields can take various different input forms in the Designer, the qualified type can be inserted to allow free-form expressions.
     * @param qname A String indicating the qualified type name that designer should parse the existing value against.
     * @return A builder with the field set.
     */
    public TalsatraValuePropertyDescriptorBuilder qualifiedTypeName(final String qname) {
      data.put(QUALIFIED_TYPE_NAME, qname);
      return this;
    }

    @Override
    public TalsatraValuePropertyDescriptor build() {
      // The qualified type name is checked first, so a descriptor missing several settings reports
      // this one.
      checkPropertyHasQualifiedTypeName(data);
      Guard.checkPropertyIsExpressionable(data);
      Guard.checkDisplayHintIsExpression(data);

      return new TalsatraValuePropertyDescriptor(this);
    }

    private static void checkPropertyHasQualifiedTypeName(final Map<String, Object> propertyData) {
      final String qualifiedTypeName = (String) propertyData.get(QUALIFIED_TYPE_NAME);

      // A null or empty name is rejected. For example, qualifiedTypeName("") fails at build time.
      if (qualifiedTypeName == null || "".equals(qualifiedTypeName)) {
        // The message names the type by its display name, parsed from the stored type value.
        final String typeDisplayName = TypeReference.parse(String.valueOf(propertyData.get("type"))).getTypeDisplayName();

        throw new IllegalStateException(typeDisplayName + " property descriptors must have a qualified type name");
      }
    }
  }
}
