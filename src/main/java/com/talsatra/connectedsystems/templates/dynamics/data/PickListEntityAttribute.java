/*
 * Builds the property for a picklist attribute as a dropdown of the choices supplied at
 * construction, bypassing EntityAttributeType's type-based builder.
 */
package com.talsatra.connectedsystems.templates.dynamics.data;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templates.dynamics.integrations.DynamicsIntegrationTemplate;

import java.util.List;

public class PickListEntityAttribute extends EntityAttribute {
  private List<Choice> choices;

  public PickListEntityAttribute(List<Choice> choices) {
    this.choices = choices;
  }

  @Override
  public PropertyDescriptor getPropertyDescriptor(DynamicsIntegrationTemplate template, Localizer localizer) {
    // transientChoices(true) marks the choices as transient. Like the base class, the property is
    // always optional and expressionable.
    return template.dropdownProperty(this.getLogicalName(),
            this.choices).isRequired(false)
      .label(getPropertyDescriptorLabel(localizer, false))
      .isExpressionable(true)
      .transientChoices(true)
      .build();
  }
}
