package com.talsatra.connectedsystems.rpa.v1.shared.generators.configuration;

import com.talsatra.connectedsystems.rpa.v1.shared.TalsatraRPALocalizer;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.ChoiceGenerator;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.RobotChoiceGeneratorFactory;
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

/**
 * Builds a {@link PropertyDescriptor} for letting users select a {@link Robot}. 
 */
public class RobotDescriptorGenerator extends AbstractDescriptorGenerator {

  /**
   * Prefix handed to the localizer for the field's label, instructions and placeholder.
   */
  private static final String ROBOT_I18N_KEY = "executeRobot.robot";                  // used for i18n tied to value of the field.

  private RobotChoiceGeneratorFactory robotChoiceGeneratorFactory;
  /**
   * Copied from the choice generator on each generate() call, so it reflects only the latest load.
   */
  private boolean hasError;


  /**
   * Ideal for injecting dependencies. Allow test to inject mocks.
   * @param responseSupplier - {@link IntegrationResponse} from Blueprism, used for getting list of {@link Robot}s
   * @param localizerFactory - factory for getting an {@link TalsatraRPALocalizer}
   * @param template - the {@link ConfigurableTemplate} for building the underlying {@link PropertyDescriptorBuilder}
   * @param context - the {@link ExecutionContext} for translating i18n key's
   * @param robot - an initial {@link Robot} id
   * @param robotChoiceGeneratorFactory - factory for creating the {@link RobotChoiceGenerator}.
   */
  @VisibleForTesting
  public RobotDescriptorGenerator(
      Supplier<IntegrationResponse> responseSupplier,
      Function<Locale, TalsatraRPALocalizer> localizerFactory,
      ConfigurableTemplate template, 
      ExecutionContext context,
      String robot,
      RobotChoiceGeneratorFactory robotChoiceGeneratorFactory) {

    super(responseSupplier, localizerFactory, template, context, robot);
    this.robotChoiceGeneratorFactory = robotChoiceGeneratorFactory;
    this.hasError = false;
  }

  /**
   * Constructor for runtime use
   * @param responseSupplier - {@link IntegrationResponse} from Blueprism, used for getting list of {@link Robot}s
   * @param localizerFactory - factory for getting an {@link TalsatraRPALocalizer}
   * @param template - the {@link ConfigurableTemplate} for building the underlying {@link PropertyDescriptorBuilder}
   * @param context - the {@link ExecutionContext} for translating i18n key's
   * @param robot - an initial {@link Robot} id
   */
  public RobotDescriptorGenerator(
      Supplier<IntegrationResponse> responseSupplier,
      Function<Locale, TalsatraRPALocalizer> localizerFactory,
      ConfigurableTemplate template, 
      ExecutionContext context,
      String robot) {
    // The constructor reference fits the factory: it takes the response supplier and yields a
    // RobotChoiceGenerator.
    this(responseSupplier, localizerFactory, template, context, robot, RobotChoiceGenerator::new);
  }

  @Override
  public boolean hasError() {
    return hasError;
  }

  @Override
  public Optional<PropertyDescriptor> generate() {
    // A fresh choice generator per call keeps an earlier failure from carrying over.
    ChoiceGenerator choiceGenerator = robotChoiceGeneratorFactory.apply(responseSupplier);
    List<Choice> robots = choiceGenerator.generate();

    TalsatraRPALocalizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());
    // Must come after generate(), which is where the choice generator sets its error flag.
    hasError = choiceGenerator.hasError();

    // On error a read-only "robotError" text field replaces the dropdown. The dropdown is required
    // and refreshes the configuration on every change.
    TextPropertyDescriptor.TextPropertyDescriptorBuilder robotTextPropertyBuilder = hasError ? 
        template.textProperty("robotError")
            .isReadOnly(true) :
         template.dropdownProperty("robot", robots)
            .instructionText(localizer.getIntInstructions(ROBOT_I18N_KEY))
            .placeholder(localizer.getIntPlaceholder(ROBOT_I18N_KEY))
            .refresh(RefreshPolicy.ALWAYS)
            .isRequired(true);

    // Always present, so callers get either the dropdown or the error field, both with the same
    // localized label.
    return Optional.of(robotTextPropertyBuilder.label(localizer.getIntLabel(ROBOT_I18N_KEY)).build());
  }
}
