/*
 * Builds the property for a lookup attribute, adding a placeholder that shows the expected value
 * format for the attribute's first target entity.
 */
package com.talsatra.connectedsystems.templates.dynamics.data;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templates.dynamics.integrations.DynamicsIntegrationTemplate;

import java.util.List;

public class LookupEntityAttribute extends EntityAttribute {
  public static final String LOOKUP_PLACEHOLDER = "%s(s)(00000000-0000-0000-0000-000000000001)";
  private final List<String> targets;

  public LookupEntityAttribute(List<String> targets) {
    this.targets = targets;
  }

  @Override
  public PropertyDescriptor getPropertyDescriptor(DynamicsIntegrationTemplate template, Localizer localizer) {
    // For targets ["account"] the placeholder is
    // "account(s)(00000000-0000-0000-0000-000000000001)". An empty list gives "", which replaces
    // any placeholder the type builder set.
    String placeholder = targets.isEmpty() ? "" : String.format(LOOKUP_PLACEHOLDER, targets.get(0));
    return EntityAttributeType.getPropertyDescriptorBuilder(template, localizer, this).isRequired(false)
      .label(getPropertyDescriptorLabel(localizer, false)).isExpressionable(true).placeholder(placeholder).build();
  }
}
