/*
 * Produces the optional free-text description field for a robot run, but only once a robot has
 * been chosen. It reads no response data. Its label and help text come from the localizer for the
 * designer's locale.
 */
package com.talsatra.connectedsystems.rpa.v1.shared.generators.configuration;

import com.talsatra.connectedsystems.rpa.v1.shared.TalsatraRPALocalizer;
import com.talsatra.connectedsystems.simplified.sdk.configuration.ConfigurableTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.google.common.base.Strings;

import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Generator used to create Description field
 */
public class DescriptionDescriptorGenerator extends AbstractDescriptorGenerator {

  private static final String JOB_DESC_I18N_KEY = "executeRobot.description";

  public DescriptionDescriptorGenerator(Supplier<IntegrationResponse> responseSupplier, Function<Locale, TalsatraRPALocalizer> localizerFactory, ConfigurableTemplate template, ExecutionContext executionContext, String robot) {
    super(responseSupplier, localizerFactory, template, executionContext, robot);
  }

  @Override
  public Optional<PropertyDescriptor> generate() {
    // Without a robot name the field is hidden, because empty is returned rather than a
    // descriptor.
    if (Strings.isNullOrEmpty(robot)) {
      return Optional.empty();
    }

    TalsatraRPALocalizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());

    // Label and description share the key executeRobot.description but are looked up through
    // different localizer methods. The property key description is what the field is stored under.
    return Optional.of(
        template
            .textProperty("description")
            .label(localizer.getIntLabel(JOB_DESC_I18N_KEY))
            .description(localizer.getIntInstructions(JOB_DESC_I18N_KEY))
            .isExpressionable(true)
            .build()
    );
  }
}
