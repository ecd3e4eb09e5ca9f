/*
 * Builds the "priority" property for robot execution, only when a robot id is set. Choices come
 * from a PriorityChoiceGenerator built with the designer-locale localizer. The property is a
 * dropdown of those choices unless the generator reports an error, in which case it is a plain
 * text field. Label, instructions and placeholder share one localization key.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.generators.configuration;

import com.talsatra.connectedsystems.rpa.v2.shared.TalsatraRPALocalizer;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.ChoiceGenerator;
import com.talsatra.connectedsystems.simplified.sdk.configuration.ConfigurableTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.google.common.base.Strings;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public class PriorityDescriptorGenerator extends AbstractDescriptorGenerator {
    private static final String PRIORITY_I18N_KEY = "executeRobot.priority";

    public PriorityDescriptorGenerator(Supplier<IntegrationResponse> responseSupplier,
            Function<Locale, TalsatraRPALocalizer> localizerFactory,
            ConfigurableTemplate template,
            ExecutionContext executionContext,
            String robot) {
        super(responseSupplier, localizerFactory, template, executionContext, robot);
    }

    @Override
    public Optional<PropertyDescriptor> generate() {
        // With no robot id, no priority field is produced.
        if (Strings.isNullOrEmpty(robot)) {
            return Optional.empty();
        }

        TalsatraRPALocalizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());
        // The generator is created on each call from the current localizer, so choice labels
        // follow the designer's language.
        ChoiceGenerator priorityChoiceGenerator = new PriorityChoiceGenerator(localizer);
        List<Choice> priorities = priorityChoiceGenerator.generate();

        // PriorityChoiceGenerator does not override hasError, so the choice between text and
        // dropdown rests on the ChoiceGenerator contract's own hasError.
        final TextPropertyDescriptor.TextPropertyDescriptorBuilder nodeTextPropertyBuilder = priorityChoiceGenerator.hasError() ?
                template.textProperty("priority") :
                template.dropdownProperty("priority", priorities);

        // Unlike the node field, no description is set here; only the label, instructions and
        // placeholder are set.
        return Optional.of(nodeTextPropertyBuilder
                .label(localizer.getIntLabel(PRIORITY_I18N_KEY))
                .instructionText(localizer.getIntInstructions(PRIORITY_I18N_KEY))
                .placeholder(localizer.getIntPlaceholder(PRIORITY_I18N_KEY))
                .isExpressionable(true)
                .build());
    }
}
