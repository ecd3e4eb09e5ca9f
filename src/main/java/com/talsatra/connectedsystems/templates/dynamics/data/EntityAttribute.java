/*
 * Holds one entity attribute's metadata and turns it into an optional, expressionable form
 * property. The property type and placeholder come from EntityAttributeType; the label comes from
 * a localized template that combines the display label with the logical name.
 */
package com.talsatra.connectedsystems.templates.dynamics.data;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templates.dynamics.integrations.DynamicsIntegrationTemplate;

public class EntityAttribute {
  private String logicalName;
  private String localizedLabel;
  private String type;
  private String requiredLevelValue;

  public String getLogicalName() {
    return logicalName;
  }

  public void setLogicalName(String logicalName) {
    this.logicalName = logicalName;
  }

  public void setLocalizedLabel(String localizedLabel) {
    this.localizedLabel = localizedLabel;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getRequiredLevelValue() {
    return requiredLevelValue;
  }

  public void setRequiredLevelValue(String requiredLevelValue) {
    this.requiredLevelValue = requiredLevelValue;
  }

  /**
   * Falls back to the logical name when no localized label was set, so the label text is never
   * built from a null label.
   */
  private String getLocalizedLabel() {
    return localizedLabel != null ? localizedLabel : logicalName;
  }

  /**
   * Always builds an optional property with the optional-field label, whatever isRequired()
   * reports.
   */
  public PropertyDescriptor getPropertyDescriptor(DynamicsIntegrationTemplate template, Localizer localizer) {
    return EntityAttributeType.getPropertyDescriptorBuilder(template, localizer, this).isRequired(false)
      .label(getPropertyDescriptorLabel(localizer, false)).isExpressionable(true).build();
  }

  /**
   * The localizer template receives two arguments, the display label and then the logical name.
   */
  protected String getPropertyDescriptorLabel(Localizer localizer, boolean isRequired) {
    String localizerKey = isRequired ? "integration.objectMetadata.fieldRequired.label" :
      "integration.objectMetadata.fieldOptional.label";
    return localizer.getText(localizerKey, getLocalizedLabel(), logicalName);
  }

  /**
   * Only these two required levels count as required; any other value, including null, means
   * optional.
   */
  public boolean isRequired() {
    return "SystemRequired".equals(requiredLevelValue) || "ApplicationRequired".equals(requiredLevelValue);
  }
}
