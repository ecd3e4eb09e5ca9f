/*
 * Builds the designer's robot selector from a list of robot choices, and records whether building
 * those choices failed. Each call to generate makes a fresh choice generator through the factory,
 * passing it the response supplier, and reads its choices and its error flag. On success it
 * returns a required dropdown that always refreshes. On failure it returns a read-only text
 * property instead. Both carry the same localized label. The hasError result is only meaningful
 * after generate has run, because generate is what sets it.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.generators.configuration;

import com.talsatra.connectedsystems.rpa.v2.shared.TalsatraRPALocalizer;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.ChoiceGenerator;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.RobotChoiceGeneratorFactory;
import com.talsatra.connectedsystems.simplified.sdk.configuration.ConfigurableTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.RefreshPolicy;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public class RobotDescriptorGenerator extends AbstractDescriptorGenerator {

    private static final String ROBOT_I18N_KEY = "executeRobot.robot";

    /**
     * False from construction until the first generate call, then overwritten by every later call,
     * so it reflects only the most recent generation.
     */
    private boolean hasError;
    private RobotChoiceGeneratorFactory robotChoiceGeneratorFactory;

    /**
     * Lets a caller supply the factory, so the choice source can be replaced without calling a
     * backend.
     */
    @VisibleForTesting
    public RobotDescriptorGenerator(Supplier<IntegrationResponse> responseSupplier,
                                    Function<Locale, TalsatraRPALocalizer> localizerFactory,
                                    ConfigurableTemplate template,
                                    ExecutionContext executionContext,
                                    String robot,
                                    RobotChoiceGeneratorFactory robotChoiceGeneratorFactory) {

        super(responseSupplier, localizerFactory, template, executionContext, robot);
        this.robotChoiceGeneratorFactory = robotChoiceGeneratorFactory;
        this.hasError = false;
    }

    public RobotDescriptorGenerator(Supplier<IntegrationResponse> responseSupplier,
                                    Function<Locale, TalsatraRPALocalizer> localizerFactory,
                                    ConfigurableTemplate template,
                                    ExecutionContext executionContext,
                                    String robot) {

        // RobotChoiceGenerator::new serves as the factory, so each generate call builds a new
        // RobotChoiceGenerator around the response supplier.
        this(responseSupplier, localizerFactory, template, executionContext, robot, RobotChoiceGenerator::new);
    }

    @Override
    public boolean hasError() {
        return hasError;
    }

    @Override
    public Optional<PropertyDescriptor> generate() {
        ChoiceGenerator choiceGenerator = robotChoiceGeneratorFactory.apply(responseSupplier);

        List<Choice> robots = choiceGenerator.generate();
        TalsatraRPALocalizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());
        // Read only after generate() has run on the same generator, so the flag describes this
        // call's choices.
        hasError = choiceGenerator.hasError();

        // The error branch uses the key "robotError" and is read-only, so no "robot" value can be
        // chosen while choices failed to load; instructions, placeholder, refresh and required
        // apply only to the dropdown.
        TextPropertyDescriptor.TextPropertyDescriptorBuilder robotTextPropertyBuilder = hasError
                ? template.textProperty("robotError").isReadOnly(true)
                : template.dropdownProperty("robot", robots)
                .instructionText(localizer.getIntInstructions(ROBOT_I18N_KEY))
                .placeholder(localizer.getIntPlaceholder(ROBOT_I18N_KEY))
                .refresh(RefreshPolicy.ALWAYS)
                .isRequired(true);

        // The label is applied after the branch, so both the dropdown and the error field get the
        // same localized label.
        return Optional.of(robotTextPropertyBuilder
                .label(localizer.getIntLabel(ROBOT_I18N_KEY))
                .build());
    }
}
