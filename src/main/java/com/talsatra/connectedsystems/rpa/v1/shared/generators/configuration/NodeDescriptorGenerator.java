/*
 * Builds the node field for a robot run once a robot is chosen. A ChoiceGenerator, made by the
 * factory from the response supplier and a locale-specific localizer, supplies the node choices.
 * They are offered as a dropdown, or as a plain text field when fetching them failed. Both kinds
 * share the same label, description, instructions and placeholder texts.
 */
package com.talsatra.connectedsystems.rpa.v1.shared.generators.configuration;

import com.talsatra.connectedsystems.rpa.v1.shared.TalsatraRPALocalizer;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.ChoiceGenerator;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.NodeChoiceGeneratorFactory;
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

/**
 * Generator used to create dropdown field representing nodes
 */
public class NodeDescriptorGenerator extends AbstractDescriptorGenerator {

  private static final String NODE_I18N_KEY = "executeRobot.node";

  private NodeChoiceGeneratorFactory choiceGeneratorFactory;

  public NodeDescriptorGenerator(Supplier<IntegrationResponse> responseSupplier, Function<Locale, TalsatraRPALocalizer> localizerFactory, ConfigurableTemplate template, ExecutionContext executionContext, String robot, NodeChoiceGeneratorFactory choiceGeneratorFactory) {
    super(responseSupplier, localizerFactory, template, executionContext, robot);
    this.choiceGeneratorFactory = choiceGeneratorFactory;
  }

  public NodeDescriptorGenerator(Supplier<IntegrationResponse> responseSupplier, Function<Locale, TalsatraRPALocalizer> localizerFactory, ConfigurableTemplate template, ExecutionContext executionContext, String robot) {
    // NodeChoiceGenerator::new fits the factory because its constructor takes the same supplier
    // and localizer pair. The other constructor lets tests pass a different factory.
    this(responseSupplier, localizerFactory, template, executionContext, robot, NodeChoiceGenerator::new);
  }

  @Override
  public Optional<PropertyDescriptor> generate() {
    if (Strings.isNullOrEmpty(robot)) {
      return Optional.empty();
    }

    TalsatraRPALocalizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());
    ChoiceGenerator nodeChoiceGenerator = choiceGeneratorFactory.apply(responseSupplier, localizer);

    // generate must run before hasError, because the generator sets its error flag only while
    // generating.
    List<Choice> nodes = nodeChoiceGenerator.generate();

    // On error the choice list is empty, so a text field still lets the user type a node name
    // instead of facing an empty dropdown. Both builders share the TextPropertyDescriptorBuilder
    // type, so the chain below applies to either.
    TextPropertyDescriptor.TextPropertyDescriptorBuilder nodeTextPropertyBuilder = nodeChoiceGenerator.hasError() ? template.textProperty("node") :
        template.dropdownProperty("node", nodes);

    return Optional.of(nodeTextPropertyBuilder
        .label(localizer.getIntLabel(NODE_I18N_KEY))
        .description(localizer.getIntDescription(NODE_I18N_KEY))
        .instructionText(localizer.getIntInstructions(NODE_I18N_KEY))
        .placeholder(localizer.getIntPlaceholder(NODE_I18N_KEY))
        .isExpressionable(true)
        .build());
  }
}
