/*
 * Builds the optional free-text "description" property for robot execution, returning it only once
 * a robot id is set. The label and help text come from a localizer created for the designer's
 * locale, and both are looked up under one shared key.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.generators.configuration;

import com.talsatra.connectedsystems.rpa.v2.shared.TalsatraRPALocalizer;
import com.talsatra.connectedsystems.simplified.sdk.configuration.ConfigurableTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.google.common.base.Strings;

import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public class DescriptionDescriptorGenerator extends AbstractDescriptorGenerator {
    /**
     * One lookup key serves both the label and the instructions of the description field.
     */
    private static final String JOB_DESC_I18N_KEY = "executeRobot.description";

    public DescriptionDescriptorGenerator(Supplier<IntegrationResponse> responseSupplier,
            Function<Locale, TalsatraRPALocalizer> localizerFactory,
            ConfigurableTemplate template,
            ExecutionContext executionContext,
            String robot) {
        super(responseSupplier, localizerFactory, template, executionContext, robot);
    }

    @Override
    public Optional<PropertyDescriptor> generate() {
        // A null or empty robot id yields no property at all, so the field stays absent until a
        // robot is picked.
        if (Strings.isNullOrEmpty(robot)) {
            return Optional.empty();
        }

        TalsatraRPALocalizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());

        // Marked expressionable, so the value may be given as an expression rather than only as
        // literal text.
        return Optional.of(template.textProperty("description")
                .label(localizer.getIntLabel(JOB_DESC_I18N_KEY))
                .description(localizer.getIntInstructions(JOB_DESC_I18N_KEY))
                .isExpressionable(true)
                .build());
    }
}
