/*
 * Builds the instructions field, a grid of the chosen robot's parameters, and exposes the fetched
 * parameter list through Supplier.get. generate pulls the list from responseSupplier and drops
 * parameters it cannot show: password ones and dropdowns without a default. It maps the rest to
 * property descriptors and wraps them in a local type. When the fetch fails, the field is made
 * read-only and built from the list kept by the previous successful call. So get and generate
 * share state, and get is only meaningful after generate.
 */
package com.talsatra.connectedsystems.rpa.v1.shared.generators.configuration;

import com.talsatra.connectedsystems.rpa.v1.shared.TalsatraRPALocalizer;
import com.talsatra.connectedsystems.rpa.v1.shared.mappers.configuration.ParameterPropDescriptorMapper;
import com.talsatra.connectedsystems.rpa.v1.shared.model.Parameter;
import com.talsatra.connectedsystems.rpa.v1.shared.model.ParameterType;
import com.talsatra.connectedsystems.simplified.sdk.configuration.ConfigurableTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptorBuilder;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Generator used for field Parameters
 */
public class InstructionsDescriptorGenerator extends AbstractDescriptorGenerator implements Supplier<List<Parameter>> {

  public static final String INSTRUCTIONS_LOCAL_TYPE_KEY = "instructionsLocalType";
  private static final String ROBOT_PARAM_I18N_KEY = "executeRobot.instructions";
  /**
   * Filled by generate and exposed through get(). generate replaces its contents on each successful
   * fetch, so get() returns nothing useful before generate has run.
   */
  private final List<Parameter> parameters;
  /**
   * Turns each kept Parameter into one property of the local type; the test constructor can inject
   * it.
   */
  private ParameterPropDescriptorMapper propDescriptorMapper;

  @VisibleForTesting
  public InstructionsDescriptorGenerator(Supplier<IntegrationResponse> responseSupplier,
      Function<Locale, TalsatraRPALocalizer> localizerFactory,
      ConfigurableTemplate template, ExecutionContext executionContext, String robot,
      ParameterPropDescriptorMapper propDescriptorMapper) {
    super(responseSupplier, localizerFactory, template, executionContext, robot);
    this.propDescriptorMapper = propDescriptorMapper;
    this.parameters = Lists.newArrayList();
  }

  public InstructionsDescriptorGenerator(Supplier<IntegrationResponse> responseSupplier,
      Function<Locale, TalsatraRPALocalizer> localizerFactory,
      ConfigurableTemplate template, ExecutionContext executionContext,
      String robot) {
    this(responseSupplier, localizerFactory, template, executionContext, robot, new ParameterPropDescriptorMapper());
  }

  @Override
  public Optional<PropertyDescriptor> generate() {
    if (Strings.isNullOrEmpty(robot)) {
      return Optional.empty();
    }

    // The result is expected to hold a List<Parameter> under the key Result. Because of erasure,
    // the unchecked cast only fails later, when an element is used as a Parameter.
    IntegrationResponse paramsResponse = responseSupplier.get();
    boolean hasError = false;
    if (paramsResponse.isSuccess()) {
      parameters.clear();
      parameters.addAll((List<Parameter>) paramsResponse.getResult().get("Result"));
    } else {
      hasError = true;
    }

    // An empty list hides the field. This covers a first call that failed and a robot that has no
    // parameters.
    if (parameters.isEmpty()) {
      return Optional.empty();
    }

    Set<String> passwordParams = parameters.stream()
        .filter(param -> ParameterType.PASSWORD == param.getType())
        .map(Parameter::getName)
        .collect(Collectors.toSet());

    Set<String> emptyComboParams = parameters.stream()
        .filter(param -> ParameterType.COMBO == param.getType())
        .filter(param -> Strings.isNullOrEmpty(param.getDefaultValue()))
        .map(Parameter::getName)
        .collect(Collectors.toSet());

    // Exclusion is by name, so a parameter that shares a name with a password or empty-dropdown
    // parameter is dropped too. Sets.union returns a view over both sets.
    Set<String> invalidPropertyKeys = Sets.union(passwordParams, emptyComboParams);

    List<PropertyDescriptor> paramPropDescriptors = parameters.stream()
        .filter(param -> !invalidPropertyKeys.contains(param.getName()))
        .map(propDescriptorMapper::map)
        .collect(Collectors.toList());

    LocalTypeDescriptor parametersLocalType = template.localType(INSTRUCTIONS_LOCAL_TYPE_KEY)
        .properties(paramPropDescriptors)
        .build();

    TalsatraRPALocalizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());

    // isReadOnly(hasError) freezes the grid when the latest fetch failed and the parameters from
    // an earlier call are shown.
    PropertyDescriptorBuilder descriptorBuilder = template
        .localTypeProperty(parametersLocalType)
        .key("instructions")
        .label(localizer.getIntLabel(ROBOT_PARAM_I18N_KEY))
        .isRequired(true)
        .isExpressionable(true)
        .isReadOnly(hasError);

    // The help pieces are joined with a space. With any dropdown lacking a default, the text is
    // the validation message followed by the instructions text; otherwise it is only the
    // instructions text.
    StringJoiner parameterGridHelp = new StringJoiner(" ");
    if (!emptyComboParams.isEmpty()) {
      String dropdownWithNoDefaultValueInfo = localizer.getIntValidationError(ROBOT_PARAM_I18N_KEY);
      parameterGridHelp.add(dropdownWithNoDefaultValueInfo);
    }

    String unsupportedParamsInfo = localizer.getIntInstructions(ROBOT_PARAM_I18N_KEY);
    parameterGridHelp.add(unsupportedParamsInfo);

    descriptorBuilder.instructionText(parameterGridHelp.toString());

    return Optional.of(descriptorBuilder.build());
  }

  @Override
  public List<Parameter> get() {
    return this.parameters;
  }
}
