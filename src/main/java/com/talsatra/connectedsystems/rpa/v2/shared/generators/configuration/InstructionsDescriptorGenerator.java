package com.talsatra.connectedsystems.rpa.v2.shared.generators.configuration;

import com.talsatra.connectedsystems.rpa.v2.shared.TalsatraRPALocalizer;
import com.talsatra.connectedsystems.rpa.v2.shared.mappers.configuration.ParameterPropDescriptorMapper;
import com.talsatra.connectedsystems.rpa.v2.shared.model.PrimitiveVariableType;
import com.talsatra.connectedsystems.rpa.v2.shared.model.RetrieveWorkflowVariablesResult;
import com.talsatra.connectedsystems.rpa.v2.shared.model.WorkflowParameter;
import com.talsatra.connectedsystems.simplified.sdk.configuration.ConfigurableTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptorBuilder;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Generates property descriptor for list of parameters for currently selected robot
 */
public class InstructionsDescriptorGenerator extends AbstractDescriptorGenerator implements Supplier<List<WorkflowParameter>> {
    /**
     * Public so other code can refer to the generated local type by the same key.
     */
    public static final String INSTRUCTIONS_LOCAL_TYPE_KEY = "instructionsLocalType";
    private static final String ROBOT_PARAM_I18N_KEY = "executeRobot.instructions";

    /**
     * Filled by generate() and returned as-is by get(). It stays empty until generate() has run
     * against a successful response.
     */
    private final List<WorkflowParameter> parameters;
    private ParameterPropDescriptorMapper propDescriptorMapper;

    /**
     * Lets tests inject the mapper. The public constructor supplies the default one.
     */
    @VisibleForTesting
    public InstructionsDescriptorGenerator(Supplier<IntegrationResponse> responseSupplier,
            Function<Locale, TalsatraRPALocalizer> localizerFactory,
            ConfigurableTemplate template,
            ExecutionContext executionContext,
            String robot,
            ParameterPropDescriptorMapper propDescriptorMapper) {
        super(responseSupplier, localizerFactory, template, executionContext, robot);
        this.propDescriptorMapper = propDescriptorMapper;
        this.parameters = Lists.newArrayList();
    }

    /**
     * Creates a instruction descriptor generator
     *
     * @param responseSupplier the supplier of the integration response containing the data being used by this generator
     * @param localizerFactory a factory function using the template designer's locale to create an Talsatra RPA Localizer
     * @param template the connected system template being used to generate a property descriptor
     * @param executionContext connected system template execution context
     * @param robot Id of selected robot
     */
    public InstructionsDescriptorGenerator(Supplier<IntegrationResponse> responseSupplier,
            Function<Locale, TalsatraRPALocalizer> localizerFactory,
            ConfigurableTemplate template,
            ExecutionContext executionContext,
            String robot) {
        this(responseSupplier, localizerFactory, template, executionContext, robot, new ParameterPropDescriptorMapper());
    }

    @Override
    public Optional<PropertyDescriptor> generate() {
        // This return comes before responseSupplier.get(), so parameters are never looked up
        // without a robot.
        if(Strings.isNullOrEmpty(robot)) {
            return Optional.empty();
        }

        // Set when the parameter lookup fails. It makes the resulting property read-only.
        boolean hasError = false;
        IntegrationResponse paramsResponse = responseSupplier.get();

        if (paramsResponse.isSuccess()) {
            Map<String, Object> result = paramsResponse.getResult();
            // The result map must hold a RetrieveWorkflowVariablesResult under "Result". Any other
            // type throws ClassCastException, and a missing entry throws NullPointerException on
            // the next line.
            RetrieveWorkflowVariablesResult retrieveWorkflowVariablesResult = (RetrieveWorkflowVariablesResult) result.get("Result");
            parameters.clear();
            parameters.addAll(retrieveWorkflowVariablesResult.getWorkflowVariables());
        } else {
            hasError = true;
        }

        // A robot with no parameters, or a failed lookup that left the list empty, produces no
        // property.
        if (parameters.isEmpty()) {
            return Optional.empty();
        }

        // The mapper returns empty for parameters it cannot map, and those are dropped. The result
        // can therefore be shorter than parameters, and the counts below rely on that gap.
        List<PropertyDescriptor> paramPropDescriptors = parameters.stream()
                .map(propDescriptorMapper::map)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());

        // Wraps all mapped parameter properties in one local type, so the designer edits them as a
        // single grid.
        LocalTypeDescriptor parametersLocalType = this.template.localType(INSTRUCTIONS_LOCAL_TYPE_KEY)
                .properties(paramPropDescriptors)
                .build();

        TalsatraRPALocalizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());

        // Built without instruction text for now. Help text is added below only if some parameter
        // was dropped.
        PropertyDescriptorBuilder descriptorBuilder = this.template.localTypeProperty(parametersLocalType)
                .key("instructions")
                .label(localizer.getIntLabel(ROBOT_PARAM_I18N_KEY))
                .isRequired(true)
                .isExpressionable(true)
                .isReadOnly(hasError);

        // Compare the number of single-selection combo parameters with
        // the number of dropdown text properties actually generated
        long numDropdownParameters = parameters.stream()
                .filter(this::isDropdownParameter)
                .count();

        // A generated dropdown is a string-typed text property with at least one choice.
        long numDropdownsGenerated = paramPropDescriptors.stream()
                .filter(this::isDropdownTextProperty)
                .count();

        // Both messages can apply at once and are then joined with a single space.
        StringJoiner parameterGridHelp = new StringJoiner(" ");
        // Example: 5 parameters including 2 single-select combos, with only 1 dropdown generated,
        // gives 1 skipped dropdown.
        long numDropdownParametersSkipped = numDropdownParameters - numDropdownsGenerated;
        // skipped dropdowns and unsupported types get different messages
        if (numDropdownParametersSkipped > 0) {
            parameterGridHelp.add(localizer.getIntValidationError(ROBOT_PARAM_I18N_KEY));
        }

        // Skipped dropdowns are removed from the expected count first, so they are not also
        // reported as unsupported. Continuing the example: 3 descriptors against 5 - 1 = 4
        // expected means one other parameter had an unsupported type.
        boolean hasUnsupportedType = paramPropDescriptors.size() < parameters.size() - numDropdownParametersSkipped;
        if (hasUnsupportedType) {
            parameterGridHelp.add(localizer.getIntInstructions(ROBOT_PARAM_I18N_KEY));
        }

        // Instruction text is set only when at least one message was added.
        if (parameterGridHelp.length() > 0) {
            descriptorBuilder.instructionText(parameterGridHelp.toString());
        }

        return Optional.of(descriptorBuilder.build());
    }


    @Override
    public List<WorkflowParameter> get() {
        // Returns the live list, not a copy, so callers see whatever generate() added.
        return parameters;
    }


    /**
     * Determines if parameter has a combo type with single selection,
     * i.e. should be mapped to a dropdown.
     * @param parameter workflow parameter
     * @return whether the parameter is a single-selection combo parameter
     */
    private boolean isDropdownParameter(WorkflowParameter parameter) {
        // Multi-select combos are not counted, so dropdown counting covers only single-selection
        // combos.
        return PrimitiveVariableType.COMBO == parameter.getVariableType().getType()
                && !parameter.isMultiple();
    }

    /**
     * Determines if generated property descriptor is a text property, configured
     * as a dropdown.
     *
     * @param propertyDescriptor property descriptor
     * @return whether the property descriptor is a dropdown parameter descriptor
     */
    private boolean isDropdownTextProperty(PropertyDescriptor<?> propertyDescriptor) {
        // Non-string descriptors are rejected before the cast below, so the cast is reached only
        // for string type references.
        if (!TypeReference.from(SystemType.STRING).equals(propertyDescriptor.getTypeRef())) {
            return false;
        }

        List<Choice> choices = ((TextPropertyDescriptor) propertyDescriptor).getChoices();
        // Null or empty choices means a plain text field, not a dropdown.
        return choices != null && !choices.isEmpty();
    }
}
