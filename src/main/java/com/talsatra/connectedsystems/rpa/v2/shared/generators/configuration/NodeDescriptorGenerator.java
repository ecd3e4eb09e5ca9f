/*
 * Builds the "node" property for robot execution, only when a robot id is set. generate creates a
 * localizer for the designer's locale and passes it, with the shared response supplier, to a
 * choice-generator factory. It then asks that generator for node choices and only afterwards reads
 * its hasError. On failure the property is a plain text field; otherwise it is a dropdown of the
 * generated choices. Label, description, instructions and placeholder all come from one
 * localization key.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.generators.configuration;

import com.talsatra.connectedsystems.rpa.v2.shared.TalsatraRPALocalizer;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.ChoiceGenerator;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.NodeChoiceGeneratorFactory;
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

public class NodeDescriptorGenerator extends AbstractDescriptorGenerator {

    private static final String NODE_I18N_KEY = "executeRobot.node";

    /**
     * Maps the response supplier and localizer to the ChoiceGenerator that produces node choices;
     * it can be injected through the first constructor.
     */
    private NodeChoiceGeneratorFactory choiceGeneratorFactory;

    public NodeDescriptorGenerator(
            Supplier<IntegrationResponse> responseSupplier,
            Function<Locale, TalsatraRPALocalizer> localizerFactory,
            ConfigurableTemplate template,
            ExecutionContext executionContext,
            String robot,
            NodeChoiceGeneratorFactory choiceGeneratorFactory) {
        super(responseSupplier, localizerFactory, template, executionContext, robot);
        this.choiceGeneratorFactory = choiceGeneratorFactory;
    }

    /**
     * Creates a node descriptor generator
     *
     * @param responseSupplier the supplier of the integration response containing the data being used by this generator
     * @param localizerFactory a factory function using the template designer's locale to create an Talsatra RPA Localizer
     * @param template the connected system template being used to generate a property descriptor
     * @param executionContext connected system template execution context
     * @param robot Id of selected robot
     */
    public NodeDescriptorGenerator(
            Supplier<IntegrationResponse> responseSupplier,
            Function<Locale, TalsatraRPALocalizer> localizerFactory,
            ConfigurableTemplate template,
            ExecutionContext executionContext,
            String robot) {

        // NodeChoiceGenerator's constructor fits the factory's shape, so by default each generate
        // call builds a fresh NodeChoiceGenerator over this generator's response supplier.
        this(responseSupplier, localizerFactory, template, executionContext, robot, NodeChoiceGenerator::new);
    }

    @Override
    public Optional<PropertyDescriptor> generate() {
        if (Strings.isNullOrEmpty(robot)) {
            return Optional.empty();
        }

        TalsatraRPALocalizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());

        ChoiceGenerator nodeChoiceGenerator = choiceGeneratorFactory.apply(responseSupplier, localizer);
        // For NodeChoiceGenerator, hasError is set only inside generate, so this call must come
        // before the hasError check below.
        List<Choice> nodes = nodeChoiceGenerator.generate();

        // On error the field falls back to text with no choices, so a node name can still be
        // entered. Otherwise the nodes become the dropdown choices, and this list can be empty
        // when a successful response has no nodes.
        final TextPropertyDescriptor.TextPropertyDescriptorBuilder nodeTextPropertyBuilder = nodeChoiceGenerator.hasError() ?
                template.textProperty("node") :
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
