/*
 * Converts a robot workflow parameter into an optional designer input field. The parameter's type
 * category and primitive type decide which descriptor builder is used, or whether no field is
 * produced at all. Lists and custom data types become Talsatra-value fields, named by the type
 * uuid. Supported primitives get type-specific builders. Every produced field passes through
 * createDescriptor, which sets the shared key, label, instructions, required flag and expression
 * support.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.mappers.configuration;

import com.talsatra.connectedsystems.rpa.v2.shared.contracts.Mapper;
import com.talsatra.connectedsystems.rpa.v2.shared.model.PrimitiveVariableType;
import com.talsatra.connectedsystems.rpa.v2.shared.model.VariableType;
import com.talsatra.connectedsystems.rpa.v2.shared.model.VariableTypeCategory;
import com.talsatra.connectedsystems.rpa.v2.shared.model.WorkflowParameter;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TalsatraValuePropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.BooleanDisplayMode;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.BooleanPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.DocumentPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.DoublePropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.IntegerPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptorBuilder;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public class ParameterPropDescriptorMapper implements Mapper<WorkflowParameter, Optional<PropertyDescriptor>> {

    /**
     * Appended to the type uuid for list parameters; a uuid U becomes the qualified name "U?list".
     */
    private static final String LIST_TYPE_SUFFIX = "?list";
    /**
     * Also keeps the switch's default branch out of reach: every allowed primitive has its own
     * case.
     */
    private static final Set<PrimitiveVariableType> ALLOWED_PRIMITIVES = ImmutableSet.of(
            PrimitiveVariableType.STRING,
            PrimitiveVariableType.DATE,
            PrimitiveVariableType.DATE_TIME,
            PrimitiveVariableType.INTEGER,
            PrimitiveVariableType.DOUBLE,
            PrimitiveVariableType.BOOLEAN,
            PrimitiveVariableType.COMBO,
            PrimitiveVariableType.FILE,
            PrimitiveVariableType.TALSATRA_DOCUMENT
    );

    @Override
    public Optional<PropertyDescriptor> map(WorkflowParameter robotParam) {
        VariableType variableType = robotParam.getVariableType();
        VariableTypeCategory typeCategory = variableType.getTypeCategory();

        // 1. Check for primitives
        if (VariableTypeCategory.PRIMITIVE_TYPE == typeCategory &&
                !ALLOWED_PRIMITIVES.contains(variableType.getType())) {
            // This filter runs before the list check, so a list of an unsupported primitive also
            // yields no field.
            return Optional.empty(); // Unsupported primitive
        }

        // 2. Fetch the qualified type name
        String qualifedTypeName = variableType.getUuid();

        // 3. Choose the correct Builder based on the variable type
        if (robotParam.isMultiple()) {
            // Checked before the category tests, so a list of any supported kind, including an
            // internal complex type, becomes a list-typed value field.
            return Optional.of(createTalsatraValueDescriptor(qualifedTypeName + LIST_TYPE_SUFFIX, robotParam));
        }

        if (VariableTypeCategory.PRIMITIVE_TYPE == typeCategory) {
            // Empty when a COMBO parameter has no usable choices; otherwise the chosen builder
            // gets the common settings.
            return getBuilderForPrimitiveType(robotParam).map(b -> createDescriptor(b, robotParam));
        }

        if (VariableTypeCategory.CUSTOM_DATA_TYPE == typeCategory) {
            // Custom data types are entered as values of their own uuid type, without the list
            // suffix.
            return Optional.of(createTalsatraValueDescriptor(qualifedTypeName, robotParam));
        }

        // Single internal complex types produce no field.
        if (VariableTypeCategory.INTERNAL_COMPLEX_TYPE == typeCategory) {
            return Optional.empty(); // Unsupported complex type
        }

        return Optional.empty(); // Unsupported type
    }

    private Optional<PropertyDescriptorBuilder<?>> getBuilderForPrimitiveType(WorkflowParameter robotParam) {
        PropertyDescriptorBuilder<?> o;

        // Only primitives that passed ALLOWED_PRIMITIVES reach this switch.
        switch (robotParam.getVariableType().getType()) {
            case STRING:
                o = TextPropertyDescriptor.builder();
                break;
            case DATE:
            // These types are entered as Talsatra values of the type named by the uuid.
            case DATE_TIME:
            case TALSATRA_DOCUMENT:
                o = TalsatraValuePropertyDescriptor.builder()
                        .qualifiedTypeName(robotParam.getVariableType().getUuid());
                break;
            case INTEGER:
                o = IntegerPropertyDescriptor.builder();
                break;
            case DOUBLE:
                o = DoublePropertyDescriptor.builder();
                break;
            case BOOLEAN:
                o = BooleanPropertyDescriptor.builder().displayMode(BooleanDisplayMode.RADIO_BUTTON);
                break;
            case COMBO:
                // COMBO choices come from the parameter's initial value, read as a comma-separated
                // list.
                String initialValue = robotParam.getInitialValue();

                if (Strings.isNullOrEmpty(initialValue)) {
                    return Optional.empty();
                }

                // Pieces are not trimmed. "a, b" gives the choices "a" and " b", and each choice
                // has the same name and value.
                String[] choiceValues = initialValue.split(",");
                // String.split drops trailing empty strings, so a value made only of commas, such
                // as ",,", gives zero pieces and no field.
                if (choiceValues.length == 0) {
                    return Optional.empty();
                }
                Choice[] choices = Stream.of(choiceValues)
                        .map(val -> Choice.builder().name(val).value(val).build())
                        .toArray(Choice[]::new);

                o = TextPropertyDescriptor.builder().choices(choices);
                break;
            case FILE:
                o = DocumentPropertyDescriptor.builder();
                break;
            default:
                // Reachable only if a primitive is added to ALLOWED_PRIMITIVES without a matching
                // case.
                throw new IllegalStateException();
        }

        return Optional.of(o);
    }

    private PropertyDescriptor createTalsatraValueDescriptor(String qualifiedTypeName, WorkflowParameter robotParam) {
        PropertyDescriptorBuilder<?> descriptorBuilder = TalsatraValuePropertyDescriptor.builder()
                .qualifiedTypeName(qualifiedTypeName);
        return createDescriptor(descriptorBuilder, robotParam);
    }

    /**
     * The parameter name serves as both key and label, so two parameters with the same name get
     * the same key; every field accepts expressions.
     */
    private PropertyDescriptor createDescriptor(PropertyDescriptorBuilder<?> builder, WorkflowParameter robotParam) {
        return builder
                .key(robotParam.getName())
                .label(robotParam.getName())
                .instructionText(robotParam.getDescription())
                .isRequired(robotParam.isRequired())
                .isExpressionable(true)
                .build();
    }
}
