/*
 * Maps a Dynamics attribute type string to a property builder with a suitable input kind and
 * example placeholder. Matching compares the attribute's type with each constant's type string.
 * Some constants share a branch, and the placeholder then comes from one representative constant.
 */
package com.talsatra.connectedsystems.templates.dynamics.data;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.simplified.sdk.SimpleIntegrationTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptorBuilder;

import java.util.ArrayList;
import java.util.List;

public enum EntityAttributeType {
  /**
   * A null placeholder means no placeholder is applied; Boolean gets a true/false dropdown
   * instead.
   */
  BOOLEAN("Boolean", null),
  INTEGER("Integer", "100"),
  BIGINT("BigInt", "100"),
  DOUBLE("Double", "3.14"),
  DECIMAL("Decimal", "3.14"),
  MONEY("Money", "3.14"),
  /**
   * Picklist has no branch of its own, so here it gets a plain text property;
   * PickListEntityAttribute builds its own dropdown instead.
   */
  PICKLIST("Picklist", null),
  DATETIME("DateTime", "YYYY-MM-DDThh:mm:ssZ"),
  UNIQUEIDENTIFIER("Uniqueidentifier", "00000000-0000-0000-0000-000000000001");

  String type;
  String placeHolder;

  EntityAttributeType(String type, String placeHolder) {
    this.type = type;
    this.placeHolder = placeHolder;
  }

  public String getType() {
    return type;
  }

  /**
   * The comparison is exact and case-sensitive. Unknown types, Picklist and String-like values all
   * end in the final text-property branch.
   */
  public static PropertyDescriptorBuilder getPropertyDescriptorBuilder(SimpleIntegrationTemplate template, Localizer localizer,
      EntityAttribute entityAttribute) {
    String entityAttributeDataType = entityAttribute.getType();
    PropertyDescriptorBuilder propertyDescriptorBuilder;
    if (null == entityAttributeDataType) {
      propertyDescriptorBuilder = template.textProperty(entityAttribute.getLogicalName());
    } else if (BOOLEAN.type.equals(entityAttributeDataType)) {
      final List<Choice> choices = new ArrayList<>();
      choices.add(Choice.builder().value("true").name(localizer.getText("entityattribute.true.label")).build());
      choices.add(Choice.builder().value("false").name(localizer.getText("entityattribute.false.label")).build());
      propertyDescriptorBuilder = template.dropdownProperty(entityAttribute.getLogicalName(), choices);
    } else if (INTEGER.type.equals(entityAttributeDataType) || BIGINT.type.equals(entityAttributeDataType)) {
      // BigInt reuses INTEGER's placeholder, so both show "100".
      propertyDescriptorBuilder = template.integerProperty(entityAttribute.getLogicalName()).placeholder(INTEGER.placeHolder);
    } else if (DOUBLE.type.equals(entityAttributeDataType) || DECIMAL.type.equals(entityAttributeDataType) || MONEY.type.equals(entityAttributeDataType)) {
      // Decimal and Money reuse DOUBLE's placeholder, so all three show "3.14".
      propertyDescriptorBuilder = template.doubleProperty(entityAttribute.getLogicalName()).placeholder(DOUBLE.placeHolder);
    } else {
      propertyDescriptorBuilder = template.textProperty(entityAttribute.getLogicalName());
      if (DATETIME.type.equals(entityAttributeDataType)) {
        propertyDescriptorBuilder.placeholder(DATETIME.placeHolder);
      } else if (UNIQUEIDENTIFIER.type.equals(entityAttributeDataType)) {
        propertyDescriptorBuilder.placeholder(UNIQUEIDENTIFIER.placeHolder);
      }
    }
    return propertyDescriptorBuilder;
  }
}
