/*
 * Builds the designer form for a template that starts an RPA robot with parameters, and sends the
 * start request at run time. getConfiguration authenticates against the connected system and then
 * puts together form properties for robot, node, description, an optional priority and
 * instructions. Robot, node and parameter lookups are wrapped as suppliers over the three
 * configuration clients and handed to descriptor generators. execute authenticates again, flattens
 * the instruction values into string maps, builds an ExecuteRobotRequest and sends it through the
 * client kept by the superclass. Both paths share the inherited localizerFactory and
 * httpClientFactory, and both build the same AuthInfo from host and API key.
 */
package com.talsatra.connectedsystems.rpa.v2.templates;

import com.talsatra.bootstrap.http.InternalHttpClientBase;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.rpa.v2.shared.TalsatraRPALocalizer;
import com.talsatra.connectedsystems.rpa.v2.shared.auth.TalsatraRPAAuthenticator;
import com.talsatra.connectedsystems.rpa.v2.shared.constants.ExecutionPriority;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.AdaptedHttpResponse;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.Authenticator;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.ConfigurationMapper;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.DescriptorGenerator;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.HttpClientFactory;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.Validator;
import com.talsatra.connectedsystems.rpa.v2.shared.executors.configuration.GetNodesExecutor;
import com.talsatra.connectedsystems.rpa.v2.shared.executors.configuration.GetRobotParametersExecutor;
import com.talsatra.connectedsystems.rpa.v2.shared.executors.configuration.GetRobotsExecutor;
import com.talsatra.connectedsystems.rpa.v2.shared.executors.execution.ExecuteRobotExecutor;
import com.talsatra.connectedsystems.rpa.v2.shared.generators.configuration.DescriptionDescriptorGenerator;
import com.talsatra.connectedsystems.rpa.v2.shared.generators.configuration.InstructionsDescriptorGenerator;
import com.talsatra.connectedsystems.rpa.v2.shared.generators.configuration.NodeDescriptorGenerator;
import com.talsatra.connectedsystems.rpa.v2.shared.generators.configuration.PriorityDescriptorGenerator;
import com.talsatra.connectedsystems.rpa.v2.shared.generators.configuration.RobotDescriptorGenerator;
import com.talsatra.connectedsystems.rpa.v2.shared.mappers.TalsatraRPAExceptionMapper;
import com.talsatra.connectedsystems.rpa.v2.shared.mappers.AuthConfigMapper;
import com.talsatra.connectedsystems.rpa.v2.shared.mappers.configuration.NoOpResponseDetailsProvider;
import com.talsatra.connectedsystems.rpa.v2.shared.mappers.configuration.PassThroughSuccessMapper;
import com.talsatra.connectedsystems.rpa.v2.shared.mappers.execution.TalsatraRPAResponseDetailsProvider;
import com.talsatra.connectedsystems.rpa.v2.shared.mappers.execution.TalsatraRPASuccessMapper;
import com.talsatra.connectedsystems.rpa.v2.shared.mappers.execution.ExecutableParameterMapper;
import com.talsatra.connectedsystems.rpa.v2.shared.model.AuthInfo;
import com.talsatra.connectedsystems.rpa.v2.shared.model.ExecuteRobotRequest;
import com.talsatra.connectedsystems.rpa.v2.shared.model.GetNodeRequest;
import com.talsatra.connectedsystems.rpa.v2.shared.model.GetRobotWorkflowParametersRequest;
import com.talsatra.connectedsystems.rpa.v2.shared.model.NodeResult;
import com.talsatra.connectedsystems.rpa.v2.shared.model.PrimitiveVariableType;
import com.talsatra.connectedsystems.rpa.v2.shared.model.RetrieveWorkflowVariablesResult;
import com.talsatra.connectedsystems.rpa.v2.shared.model.Robot;
import com.talsatra.connectedsystems.rpa.v2.shared.model.WorkflowParameter;
import com.talsatra.connectedsystems.rpa.v2.shared.parsers.AuthParser;
import com.talsatra.connectedsystems.rpa.v2.shared.utils.ExecuteClient;
import com.talsatra.connectedsystems.rpa.v2.shared.utils.GetConfigurationClient;
import com.talsatra.connectedsystems.rpa.v2.shared.validations.AuthConfigValidator;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templates.shared.ProxyDataConverter;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Registered as major version 2 of this template name; the type argument fixes ExecuteRobotRequest
 * as the model the inherited execute client receives.
 */
@TemplateId(name = "TalsatraRPAExecuteRobotWithParamIntegration", majorVersion = 2)
public class TalsatraRPAExecuteRobotWithParamIntegration2 extends AbstractTalsatraRPAIntegration<ExecuteRobotRequest> {

  /**
   * Prefix joined with a property key to form localization keys, e.g. "executeRobot." +
   * "robotError" gives "executeRobot.robotError".
   */
  public static final String EXEC_TEMPLATE_I18N_KEY = "executeRobot.";
  /**
   * These keys are used to read the saved values in execute and to target values and errors in
   * getConfiguration, so a rename has to be made in both places.
   */
  public static final String ROBOT_PROPERTY_KEY = "robot";
  /**
   * This property only gets a value, a localized validation message, when the robot descriptor
   * generator reports an error.
   */
  public static final String ROBOT_ERROR_PROPERTY_KEY = "robotError";
  public static final String NODE_PROPERTY_KEY = "node";
  public static final String DESCRIPTION_PROPERTY_KEY = "description";
  public static final String PRIORITY_PROPERTY_KEY = "priority";
  public static final String INSTRUCTIONS_PROPERTY_KEY = "instructions";

  /**
   * Name of the configuration's root type; when authentication fails, every property of this type
   * is made read-only.
   */
  private static final String ROOT_TYPE_KEY = "RootType";

  /**
   * Only single-valued parameters of these types get their initial value filled in;
   * multiple-valued parameters and any other type are left as they are.
   */
  private static final Set<PrimitiveVariableType> ALLOWED_PRIMITIVE_TYPES_FOR_DEFAULT_VALUES = ImmutableSet.of(
          PrimitiveVariableType.STRING,
          PrimitiveVariableType.INTEGER,
          PrimitiveVariableType.DOUBLE,
          PrimitiveVariableType.BOOLEAN,
          PrimitiveVariableType.COMBO
  );
  
  /**
   * Plugin property that switches the priority field. A missing value counts as enabled, and any
   * other text goes through Boolean.parseBoolean, so only "true" in any letter case enables it.
   */
  private static final String FT_ENABLE_EXECUTE_PRIORITY = "enableExecutePriority";
  private static final PropertyPath PATH_TO_ROBOT_CHOICE = new PropertyPath(ROBOT_PROPERTY_KEY);
  /**
   * Static mappers and details providers passed to the configuration lookups, shared by every
   * instance of this template.
   */
  private static final NoOpResponseDetailsProvider<NodeResult> ROBOT_NODES_RESPONSE_DETAILS_PROVIDER = new NoOpResponseDetailsProvider<>();
  private static final NoOpResponseDetailsProvider<RetrieveWorkflowVariablesResult> PARAMS_RESPONSE_DETAILS_PROVIDER = new NoOpResponseDetailsProvider<>();
  private static final PassThroughSuccessMapper<RetrieveWorkflowVariablesResult> PARAMS_SUCCESS_MAPPER = new PassThroughSuccessMapper<>();
  private static final PassThroughSuccessMapper<NodeResult> ROBOT_NODE_SUCCESS_MAPPER = new PassThroughSuccessMapper<>();
  private static final PassThroughSuccessMapper<List<Robot>> ROBOTS_SUCCESS_MAPPER = new PassThroughSuccessMapper<>();
  private static final NoOpResponseDetailsProvider<List<Robot>> ROBOTS_RESPONSE_DETAILS_PROVIDER = new NoOpResponseDetailsProvider<>();

  /**
   * Lookup clients for nodes, robots and workflow parameters; only getConfiguration uses them,
   * through suppliers.
   */
  private final GetConfigurationClient<GetNodeRequest, NodeResult> getNodesClient;
  private final GetConfigurationClient<AuthInfo, List<Robot>> getRobotsClient;
  private final GetConfigurationClient<GetRobotWorkflowParametersRequest, RetrieveWorkflowVariablesResult> getParamsClient;
  
  /**
   * Wires the production dependencies. The authenticator and the HTTP client factory each build an
   * InternalHttpClientBase from the proxy data converted by ProxyDataConverter.
   */
  public TalsatraRPAExecuteRobotWithParamIntegration2() {
    this(new TalsatraRPAAuthenticator(data -> new InternalHttpClientBase(ProxyDataConverter.convert(data)), new AuthParser()),
         new AuthConfigMapper(), new AuthConfigValidator(),
         new ExecuteClient<>(ExecuteRobotExecutor::new), // execute call
         new GetConfigurationClient<>(GetNodesExecutor::new), // get node
         new GetConfigurationClient<>(GetRobotsExecutor::new), // get robots
         new GetConfigurationClient<>(GetRobotParametersExecutor::new), // get params
         data -> new InternalHttpClientBase(ProxyDataConverter.convert(data)));
  }

  /**
   * Lets tests supply every collaborator, including the three lookup clients that the superclass
   * does not keep.
   */
  @VisibleForTesting
  public TalsatraRPAExecuteRobotWithParamIntegration2(Authenticator<String> authenticator,
                                  ConfigurationMapper<String> authMapper,
                                  Validator<String> authValidator,
                                  ExecuteClient<ExecuteRobotRequest, AdaptedHttpResponse> client,
                                  GetConfigurationClient<GetNodeRequest, NodeResult> getNodesClient,
                                  GetConfigurationClient<AuthInfo, List<Robot>> getRobotsClient,
                                  GetConfigurationClient<GetRobotWorkflowParametersRequest, RetrieveWorkflowVariablesResult> getParamsClient,
                                  HttpClientFactory httpClientFactory) {
    // The superclass keeps the authenticator, mappers, execute client and HTTP client factory that
    // execute and the lookups use later.
    super(authenticator, authMapper, authValidator, client, httpClientFactory);
    this.getNodesClient = getNodesClient;
    this.getRobotsClient = getRobotsClient;
    this.getParamsClient = getParamsClient;
  }

  @Override
  protected SimpleConfiguration getConfiguration(SimpleConfiguration integrationConfiguration,
                                                 SimpleConfiguration connectedSystemConfiguration,
                                                 PropertyPath updatedProperty,
                                                 ExecutionContext executionContext) {
    List<String> authErrors = Lists.newArrayList();
    // Authentication messages are collected in authErrors. An empty result means failure and
    // nothing else in the form is built.
    Optional<String> apiKey = authenticate(connectedSystemConfiguration, executionContext, authErrors, false);
    if (!apiKey.isPresent()) {
      // authentication failed: lock all properties and show the auth errors
      ((LocalTypeDescriptor) integrationConfiguration.toConfiguration().getTypes().get(ROOT_TYPE_KEY)).updateProperties(p -> p.isReadOnly(true));
      // Returns before any robot, node or parameter lookup, so a failed login leaves the form
      // locked and shows only the authentication errors.
      return integrationConfiguration.setErrors(authErrors);
    }

    // The host comes from the connected-system helper, and the API key is read raw from the
    // "apiKey" value, cast to String.
    AuthInfo authInfo = AuthInfo.builder()
            .host(TalsatraRPAConnectedSystem.getRpaHostAddress(executionContext))
            .apiKey((String) connectedSystemConfiguration.getValue("apiKey"))
            .build();

    // The selected robot, which is null until one is chosen; node, description, priority and
    // parameter descriptors are all built for it.
    String robot = integrationConfiguration.getValue(ROBOT_PROPERTY_KEY);
    // Created before the stream and kept, because after generate has run, its get() supplies the
    // workflow parameters used for default values below.
    InstructionsDescriptorGenerator instructionsDescriptorGen = getInstructionsDescriptorGen(executionContext, authInfo, robot);
    DescriptorGenerator robotDescriptorGen = getRobotDescriptorGen(executionContext, authInfo);
    List<String> instructionErrors = Lists.newArrayList();

    // The order in Stream.of sets the order of fields in the form. Empty optionals, such as
    // priority when disabled or instructions after a failed lookup, are dropped rather than left
    // as gaps.
    PropertyDescriptor[] propertyDescriptors = Stream.of(
                    robotDescriptorGen.generate(),
                    getNodeDescriptor(executionContext, authInfo, robot),
                    getDescriptionDescriptor(executionContext, robot),
                    getPriorityDescriptor(executionContext, robot),
                    getInstructionsDescriptor(instructionsDescriptorGen, executionContext, instructionErrors)
            )
            .filter(Optional::isPresent)
            .map(Optional::get).toArray(PropertyDescriptor[]::new);

    // Replaces the properties with the freshly generated set and resets the error list before the
    // robot error and instruction errors are applied.
    integrationConfiguration.setProperties(propertyDescriptors).setErrors(Lists.newArrayList());
    setRobotError(integrationConfiguration, executionContext, robotDescriptorGen);

    // Defaults are filled only when instruction generation did not throw, since only then is the
    // parameter list from the generator available.
    if (instructionErrors.isEmpty()) {
      setDefaultParameterValues(integrationConfiguration, instructionsDescriptorGen.get());
    }

    // Instruction lookup failures are shown on the robot property, because choosing a different
    // robot is how the user recovers.
    integrationConfiguration.setErrors(ROBOT_PROPERTY_KEY, instructionErrors);
    return integrationConfiguration;
  }

  /**
   * Writes a localized message, in the designer's locale, into the robotError property only when
   * the robot generator reports an error; otherwise the property is left unchanged.
   */
  private void setRobotError(SimpleConfiguration integrationConfiguration, ExecutionContext executionContext,
                             DescriptorGenerator robotDescriptorGen) {
    if (robotDescriptorGen.hasError()) {
      integrationConfiguration.setValue(ROBOT_ERROR_PROPERTY_KEY,
              localizerFactory.apply(executionContext.getDesignerLocale()).getIntValidationError(EXEC_TEMPLATE_I18N_KEY + ROBOT_ERROR_PROPERTY_KEY)
      );
    }
  }

  @Override
  protected IntegrationResponse execute(SimpleConfiguration config,
                                        SimpleConfiguration connectedSystemConfig,
                                        ExecutionContext executionContext) {

    List<String> errors = Lists.newArrayList();
    // Unlike in getConfiguration, the flag passed here is true; any failure messages go into
    // errors.
    Optional<String> apiKey = authenticate(connectedSystemConfig, executionContext, errors, true);
    if (!apiKey.isPresent()) {
      // Takes the first collected message as the error title, so this relies on authenticate
      // adding at least one message whenever it returns empty.
      return IntegrationResponse.forError(IntegrationError.builder().title(errors.get(0)).build()).build();
    }
    // Instruction values keyed by parameter name, as set by the form or by the defaults from
    // setDefaultParameterValues.
    Map<String, PropertyState> parameterMap = config.getValue(INSTRUCTIONS_PROPERTY_KEY);

    // Used only to turn an IOException from parameter mapping into an execution error; failures of
    // the execute call are handled by the client.
    TalsatraRPAExceptionMapper exceptionMapper = new TalsatraRPAExceptionMapper(executionContext, TalsatraRPALocalizer::createInstance);
    List<Map<String, String>> parametersForExecute;
    try {
      // Flattens the instruction property states into the list of string maps that the execute
      // request carries.
      parametersForExecute = new ExecutableParameterMapper().map(parameterMap);
    } catch (IOException e) {
      return IntegrationResponse.forError(exceptionMapper.mapException(e).getExecutionError()).build();
    }

    AuthInfo authInfo = AuthInfo.builder()
            .host(TalsatraRPAConnectedSystem.getRpaHostAddress(executionContext))
            .apiKey((String) connectedSystemConfig.getValue("apiKey"))
            .build();

    // Node, robot and description are copied from the form as they are; only priority is
    // normalized, so a form without a priority field still sends NORMAL.
    ExecuteRobotRequest inputModel = ExecuteRobotRequest.builder()
            .authInfo(authInfo)
            .node(config.getValue(NODE_PROPERTY_KEY))
            .robotName(config.getValue(ROBOT_PROPERTY_KEY))
            .runDescription(config.getValue(DESCRIPTION_PROPERTY_KEY))
            .priority(getNormalizedPriority(config))
            .instructionList(parametersForExecute)
            .build();
    // Response details use the execution locale, while form errors in getConfiguration use the
    // designer locale.
    Localizer localizer = localizerFactory.apply(executionContext.getExecutionLocale());

    return client.execute(httpClientFactory, executionContext, localizerFactory, new TalsatraRPASuccessMapper(),
            new TalsatraRPAResponseDetailsProvider(localizer), inputModel);
  }

  /**
   * The supplier fetches the robot list with the plain AuthInfo. The empty string passed as the
   * last argument takes the place where the other generators get the selected robot.
   */
  private DescriptorGenerator getRobotDescriptorGen(ExecutionContext executionContext, AuthInfo authInfo) {
    Supplier<IntegrationResponse> responseSupplier = () -> getRobotsClient.execute(
            httpClientFactory, executionContext, localizerFactory, ROBOTS_SUCCESS_MAPPER, ROBOTS_RESPONSE_DETAILS_PROVIDER, authInfo);

    DescriptorGenerator descriptorGenerator = new RobotDescriptorGenerator(responseSupplier, localizerFactory, this,
            executionContext, "");
    return descriptorGenerator;
  }

  /**
   * Node lookup for the selected robot, sent with robotName; the generator receives the robot as
   * well.
   */
  private Optional<PropertyDescriptor> getNodeDescriptor(ExecutionContext executionContext, AuthInfo authInfo, String robot) {
    GetNodeRequest getNodeRequest = GetNodeRequest.builder().authInfo(authInfo)
            .robotName(robot)
            .build();
    Supplier<IntegrationResponse> responseSupplier = () -> getNodesClient.execute(httpClientFactory, executionContext,
            localizerFactory, ROBOT_NODE_SUCCESS_MAPPER, ROBOT_NODES_RESPONSE_DETAILS_PROVIDER, getNodeRequest);

    DescriptorGenerator descriptorGenerator = new NodeDescriptorGenerator(responseSupplier, localizerFactory, this,
            executionContext, robot);
    return descriptorGenerator.generate();
  }

  private Optional<PropertyDescriptor> getDescriptionDescriptor(ExecutionContext executionContext, String robot) {
    // The supplier returns null because the description field needs no remote data.
    DescriptorGenerator descriptorGenerator = new DescriptionDescriptorGenerator(() -> null, localizerFactory, this,
            executionContext, robot);
    return descriptorGenerator.generate();
  }

  private Optional<PropertyDescriptor> getPriorityDescriptor(ExecutionContext executionContext, String robot) {
    // With the feature off, no priority field exists and getNormalizedPriority falls back to
    // NORMAL at run time.
    if (!isPriorityEnabled(executionContext)) return Optional.empty();

    DescriptorGenerator descriptorGenerator = new PriorityDescriptorGenerator(() -> null, localizerFactory, this,
            executionContext, robot);
    return descriptorGenerator.generate();
  }
  
  private boolean isPriorityEnabled(ExecutionContext executionContext) {
    // Examples: property absent gives true, "TRUE" gives true, "false" or "yes" give false.
    String priorityFt = (String) executionContext.getPluginConfiguration().getProperty(FT_ENABLE_EXECUTE_PRIORITY);
    return priorityFt == null || Boolean.parseBoolean(priorityFt);
  }

  /**
   * An IllegalStateException from the parameter lookup becomes a localized message in
   * instructionErrors, which the caller shows on the robot property; other exceptions are not
   * caught.
   */
  private Optional<PropertyDescriptor> getInstructionsDescriptor(InstructionsDescriptorGenerator instructionsDescriptorGen,
                                                                 ExecutionContext executionContext, List<String> instructionErrors) {
    try {
      return instructionsDescriptorGen.generate();
    } catch (IllegalStateException e) {
      TalsatraRPALocalizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());
      instructionErrors.add(localizer.getIntValidationError(EXEC_TEMPLATE_I18N_KEY + ROBOT_PROPERTY_KEY));
      return Optional.empty();
    }
  }

  /**
   * Builds the parameter lookup for the robot; note that this request sends the robot as robotId,
   * while the node request uses robotName.
   */
  private InstructionsDescriptorGenerator getInstructionsDescriptorGen(ExecutionContext executionContext, AuthInfo authInfo, String robot) {
    GetRobotWorkflowParametersRequest getParametersRequest = GetRobotWorkflowParametersRequest.builder()
            .authInfo(authInfo)
            .robotId(robot)
            .build();
    Supplier<IntegrationResponse> paramsResponse = () -> getParamsClient.execute(httpClientFactory, executionContext,
            localizerFactory, PARAMS_SUCCESS_MAPPER, PARAMS_RESPONSE_DETAILS_PROVIDER, getParametersRequest);
    InstructionsDescriptorGenerator descriptorGenerator = new InstructionsDescriptorGenerator(paramsResponse, localizerFactory,
            this, executionContext, robot);
    return descriptorGenerator;
  }


  /**
   * Fills each qualifying parameter's form value from its initial value, without overwriting input
   * the user has given. A parameter is skipped if it is multiple-valued, has a type outside the
   * allowed set, has a null or empty initial value, has no property state under instructions, or
   * already holds a non-default value.
   */
  private void setDefaultParameterValues(SimpleConfiguration integrationConfiguration, List<WorkflowParameter> parameters) {
    for (WorkflowParameter p : parameters) {
      PrimitiveVariableType type = p.getVariableType().getType();
      if (!p.isMultiple() && ALLOWED_PRIMITIVE_TYPES_FOR_DEFAULT_VALUES.contains(type)) {
        String initialValue = p.getInitialValue();
        if (initialValue != null && !initialValue.equals("")) {
          PropertyPath pathToParam = new PropertyPath(INSTRUCTIONS_PROPERTY_KEY, p.getName());
          // Looked up under the instructions property by parameter name, e.g. instructions.amount;
          // the result is null when the form has no such field.
          PropertyState stateAtPath = integrationConfiguration.toConfiguration().getRootState()
                  .getPropertyStateAtPath(pathToParam);
          if (stateAtPath != null && shouldUseDefaultValue(stateAtPath)) {
            if (PrimitiveVariableType.COMBO.equals(type)) {
              // a combo's initial value lists its choices separated by commas, e.g. "myChoice,secondChoice";
              // only the first choice is used as the default
              String[] split = initialValue.split(",");
              integrationConfiguration.setValue(pathToParam, split[0]);
            } else {
              // Example: an INTEGER parameter with initial value "42" is stored as Integer 42, and
              // a BOOLEAN with "yes" becomes false.
              integrationConfiguration.setValue(pathToParam, toFieldValue(type, initialValue));
            }

          }
        }
      }
    }
  }

  /**
   * The initial value comes as text, while integer, decimal and boolean fields hold numbers and
   * booleans, which the execute mapping formats as such.
   */
  private Object toFieldValue(PrimitiveVariableType type, String initialValue) {
    // Integer.valueOf and Double.valueOf throw NumberFormatException for text that is not a
    // number, e.g. "abc" for an INTEGER parameter; STRING and any other type return the text
    // unchanged.
    switch (type) {
      case INTEGER:
        return Integer.valueOf(initialValue);
      case DOUBLE:
        return Double.valueOf(initialValue);
      case BOOLEAN:
        return Boolean.valueOf(initialValue);
      default:
        return initialValue;
    }
  }

  /**
   * A value counts as unset when it is null or is the same object as the type's system default. A
   * value that equals the default but is held as a different object is treated as user input and
   * kept.
   */
  private boolean shouldUseDefaultValue(PropertyState propertyState) {
    Object propStateValue = propertyState.getValue();
    if (propStateValue == null) {
      return true;
    }
    if (propStateValue == propertyState.getType().toSystemType().getDefault()) { // NOSONAR identity comparison on Java Objects should not be used. Intentional for checking default value
      return true;
    }
    return false;
  }

  /**
   * If priority property exists in the configuration, its value is normalized to uppercase.
   * If priority property is not available in the configuration, the default priority value
   * is returned.
   *
   * @param config integration configuration.
   * @return normalized priority in uppercase.
   */
  private String getNormalizedPriority(SimpleConfiguration config) {
    // Examples: "high" becomes "HIGH", while null, "" or "   " become NORMAL's name; surrounding
    // spaces are not trimmed from a non-blank value.
    String priorityValue = config.getValue(PRIORITY_PROPERTY_KEY);
    return priorityValue != null && !priorityValue.trim().isEmpty()
            ? priorityValue.toUpperCase()
            : ExecutionPriority.NORMAL.name();
  }
}
