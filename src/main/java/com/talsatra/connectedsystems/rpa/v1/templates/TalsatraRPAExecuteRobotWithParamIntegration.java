/*
 * Builds the designer form for running a robot on an RPA host, and runs that robot from the saved
 * form values. getConfiguration authenticates first and then builds AuthInfo from the host address
 * and API key. It then generates four property descriptors (robot, node, description,
 * instructions), each filled from a remote lookup made through one of the three
 * GetConfigurationClient fields. Finally it applies robot errors and parameter defaults. execute
 * authenticates again, turns the instructions values into a list of string maps and sends an
 * ExecuteRobotRequest through the inherited execute client. The inherited httpClientFactory and
 * localizerFactory are shared by every remote call.
 */
package com.talsatra.connectedsystems.rpa.v1.templates;

import com.talsatra.bootstrap.http.InternalHttpClientBase;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.rpa.v1.shared.TalsatraRPALocalizer;
import com.talsatra.connectedsystems.rpa.v1.shared.auth.TalsatraRPAAuthenticator;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.AdaptedHttpResponse;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.Authenticator;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.ConfigurationMapper;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.DescriptorGenerator;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.HttpClientFactory;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.Validator;
import com.talsatra.connectedsystems.rpa.v1.shared.executors.configuration.GetNodesExecutor;
import com.talsatra.connectedsystems.rpa.v1.shared.executors.configuration.GetRobotParametersExecutor;
import com.talsatra.connectedsystems.rpa.v1.shared.executors.configuration.GetRobotsExecutor;
import com.talsatra.connectedsystems.rpa.v1.shared.executors.execution.ExecuteRobotExecutor;
import com.talsatra.connectedsystems.rpa.v1.shared.generators.configuration.DescriptionDescriptorGenerator;
import com.talsatra.connectedsystems.rpa.v1.shared.generators.configuration.InstructionsDescriptorGenerator;
import com.talsatra.connectedsystems.rpa.v1.shared.generators.configuration.NodeDescriptorGenerator;
import com.talsatra.connectedsystems.rpa.v1.shared.generators.configuration.RobotDescriptorGenerator;
import com.talsatra.connectedsystems.rpa.v1.shared.mappers.TalsatraRPAExceptionMapper;
import com.talsatra.connectedsystems.rpa.v1.shared.mappers.AuthConfigMapper;
import com.talsatra.connectedsystems.rpa.v1.shared.mappers.configuration.NoOpResponseDetailsProvider;
import com.talsatra.connectedsystems.rpa.v1.shared.mappers.configuration.PassThroughSuccessMapper;
import com.talsatra.connectedsystems.rpa.v1.shared.mappers.execution.TalsatraRPAResponseDetailsProvider;
import com.talsatra.connectedsystems.rpa.v1.shared.mappers.execution.TalsatraRPASuccessMapper;
import com.talsatra.connectedsystems.rpa.v1.shared.mappers.execution.ExecutableParameterMapper;
import com.talsatra.connectedsystems.rpa.v1.shared.model.AuthInfo;
import com.talsatra.connectedsystems.rpa.v1.shared.model.ExecuteRobotRequest;
import com.talsatra.connectedsystems.rpa.v1.shared.model.GetNodeRequest;
import com.talsatra.connectedsystems.rpa.v1.shared.model.GetRobotParametersRequest;
import com.talsatra.connectedsystems.rpa.v1.shared.model.NodeResult;
import com.talsatra.connectedsystems.rpa.v1.shared.model.Parameter;
import com.talsatra.connectedsystems.rpa.v1.shared.model.ParameterType;
import com.talsatra.connectedsystems.rpa.v1.shared.model.Robot;
import com.talsatra.connectedsystems.rpa.v1.shared.parsers.AuthParser;
import com.talsatra.connectedsystems.rpa.v1.shared.utils.ExecuteClient;
import com.talsatra.connectedsystems.rpa.v1.shared.utils.GetConfigurationClient;
import com.talsatra.connectedsystems.rpa.v1.shared.validations.AuthConfigValidator;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templates.shared.ProxyDataConverter;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Integration for the Talsatra RPA Execute Robot With Parameter smart service.
 * <p>
 * This integration supports parameterized execution.
 */
public class TalsatraRPAExecuteRobotWithParamIntegration extends AbstractTalsatraRPAIntegration<ExecuteRobotRequest> {
  /**
   * Prefix joined with a property key to form a localization key, e.g. "executeRobot." +
   * "robotError" gives "executeRobot.robotError" in setRobotError, and "executeRobot." + "robot"
   * gives "executeRobot.robot" when instruction generation fails.
   */
  public static final String EXEC_TEMPLATE_I18N_KEY = "executeRobot.";
  /**
   * Form property keys; execute reads the saved robot, node, description and instructions values
   * back under these same names.
   */
  public static final String ROBOT_PROPERTY_KEY = "robot";
  public static final String ROBOT_ERROR_PROPERTY_KEY = "robotError";
  public static final String NODE_PROPERTY_KEY = "node";
  public static final String DESCRIPTION_PROPERTY_KEY = "description";
  public static final String INSTRUCTIONS_PROPERTY_KEY = "instructions";

  /**
   * Name of the root local type in the form; getConfiguration looks it up to make every property
   * read-only when authentication fails.
   */
  private static final String ROOT_TYPE_KEY = "RootType";

  private static final PropertyPath PATH_TO_ROBOT_CHOICE = new PropertyPath(ROBOT_PROPERTY_KEY);
  /**
   * Shared mapper and details-provider instances passed to the three configuration clients: nodes,
   * parameters and robots each get a pass-through success mapper and a no-op response details
   * provider of the matching result type.
   */
  private static final NoOpResponseDetailsProvider<NodeResult> ROBOT_NODES_RESPONSE_DETAILS_PROVIDER =
    new NoOpResponseDetailsProvider<>();

  private static final NoOpResponseDetailsProvider<List<Parameter>> PARAMS_RESPONSE_DETAILS_PROVIDER =
          new NoOpResponseDetailsProvider<>();

  private static final PassThroughSuccessMapper<List<Parameter>> PARAMS_SUCCESS_MAPPER = new PassThroughSuccessMapper<>();

  private static final PassThroughSuccessMapper<NodeResult> ROBOT_NODE_SUCCESS_MAPPER = new PassThroughSuccessMapper<>();

  private static final PassThroughSuccessMapper<List<Robot>> ROBOTS_SUCCESS_MAPPER = new PassThroughSuccessMapper<>();

  private static final NoOpResponseDetailsProvider<List<Robot>> ROBOTS_RESPONSE_DETAILS_PROVIDER =
          new NoOpResponseDetailsProvider<>();

  /**
   * Clients for the configuration-time lookups; only the descriptor builders called from
   * getConfiguration use them, never execute.
   */
  private final GetConfigurationClient<GetNodeRequest, NodeResult> getNodesClient;
  private final GetConfigurationClient<AuthInfo, List<Robot>> getRobotsClient;
  private final GetConfigurationClient<GetRobotParametersRequest, List<Parameter>> getParamsClient;


  /**
   * Default constructor wiring the production dependencies.
   */
  public TalsatraRPAExecuteRobotWithParamIntegration() {
    // Both the authenticator and the final factory argument build an InternalHttpClientBase from
    // proxy data converted by ProxyDataConverter. Each client receives an executor constructor
    // reference as the factory for its executor.
    this(new TalsatraRPAAuthenticator(data -> new InternalHttpClientBase(ProxyDataConverter.convert(data)), new AuthParser()),
      new AuthConfigMapper(),
      new AuthConfigValidator(),
      new ExecuteClient<>(ExecuteRobotExecutor::new),
      new GetConfigurationClient<>(GetNodesExecutor::new),
      new GetConfigurationClient<>(GetRobotsExecutor::new),
      new GetConfigurationClient<>(GetRobotParametersExecutor::new),
      (data) -> new InternalHttpClientBase(ProxyDataConverter.convert(data)));
  }

  /**
   * Hands the authentication pieces, execute client and HTTP factory to the superclass and keeps
   * the three configuration clients for getConfiguration.
   */
  @VisibleForTesting
  public TalsatraRPAExecuteRobotWithParamIntegration(final Authenticator<String> authenticator,
                                           final ConfigurationMapper<String> authMapper,
                                           final Validator<String> authValidator,
                                           final ExecuteClient<ExecuteRobotRequest, AdaptedHttpResponse> client,
                                           final GetConfigurationClient<GetNodeRequest, NodeResult> getNodesClient,
                                           final GetConfigurationClient<AuthInfo, List<Robot>> getRobotsClient,
                                           final GetConfigurationClient<GetRobotParametersRequest, List<Parameter>> getParamsClient,
                                           final HttpClientFactory httpClientFactory) {
    super(authenticator, authMapper, authValidator, client, httpClientFactory);
    this.getNodesClient = getNodesClient;
    this.getRobotsClient = getRobotsClient;
    this.getParamsClient = getParamsClient;
  }

  /**
   * Rebuilds the whole form on each call, so property descriptors and errors always reflect the
   * current robot selection and connected system.
   */
  @Override
  protected SimpleConfiguration getConfiguration(SimpleConfiguration integrationConfiguration,
                                                 SimpleConfiguration connectedSystemConfiguration,
                                                 PropertyPath updatedProperty,
                                                 ExecutionContext executionContext) {

    final List<String> authErrors = Lists.newArrayList();
    // Authentication messages are collected into authErrors, which becomes the form's error list
    // if no key comes back.
    Optional<String> apiKey = authenticate(connectedSystemConfiguration, executionContext, authErrors, false);
    // Without a key no remote lookup runs: the existing root-type properties are made read-only
    // and only the authentication errors are returned.
    if (!apiKey.isPresent()) {
      ((LocalTypeDescriptor) integrationConfiguration.toConfiguration().getTypes().get(ROOT_TYPE_KEY)).updateProperties(p -> p.isReadOnly(true));
      return integrationConfiguration.setErrors(authErrors);
    }

    // The API key is read straight from the connected system configuration, not from the Optional
    // returned by authenticate.
    final AuthInfo authInfo = AuthInfo.builder()
      .host(TalsatraRPAConnectedSystem.getRpaHostAddress(executionContext))
      .apiKey(connectedSystemConfiguration.getValue("apiKey"))
      .build();

    // The current robot selection drives the node, description and instructions descriptors, so
    // changing the robot changes which nodes and parameters are shown.
    String robot = integrationConfiguration.getValue(ROBOT_PROPERTY_KEY);
    // Kept in a variable rather than generated inline, because after generate() runs, its get()
    // result supplies the parameter list for setDefaultParameterValues.
    InstructionsDescriptorGenerator instructionsDescriptorGen = this.getInstructionsDescriptorGen(executionContext, authInfo, robot);
    // Also kept as a generator, because setRobotError needs its hasError() after generate() has
    // been called in the stream below.
    DescriptorGenerator robotDescriptorGen = this.getRobotDescriptorGen(executionContext, authInfo);
    final List<String> instructionErrors = Lists.newArrayList();

    // Stream order sets form order: robot, node, description, instructions. Empty Optionals are
    // dropped, so if the instructions step fails the array holds at most three descriptors.
    PropertyDescriptor[] propertyDescriptors = Stream.of(robotDescriptorGen.generate(),
        this.getNodeDescriptor(executionContext, authInfo, robot),
        this.getDescriptionDescriptor(executionContext, robot),
        this.getInstructionsDescriptor(instructionsDescriptorGen, executionContext, instructionErrors))
      .filter(Optional::isPresent)
      .map(Optional::get)
      .toArray(PropertyDescriptor[]::new);

    // Clearing errors after replacing the properties keeps messages from an earlier pass from
    // sticking to the new form.
    integrationConfiguration.setProperties(propertyDescriptors)
      .setErrors(Lists.newArrayList());

    // Runs after setProperties, so the robotError value is written into the freshly built property
    // set.
    this.setRobotError(integrationConfiguration, executionContext,robotDescriptorGen);

    // Defaults are applied only when instruction generation did not throw; otherwise no parameter
    // list is available.
    if (instructionErrors.isEmpty()) {
      this.setDefaultParameterValues(integrationConfiguration, updatedProperty, instructionsDescriptorGen.get());
    }

    // Instruction errors are shown on the robot property; when generation succeeded this list is
    // empty and the robot property carries no error.
    integrationConfiguration.setErrors(ROBOT_PROPERTY_KEY, instructionErrors);
    return integrationConfiguration;
  }

  /**
   * Sets the robot error value when the robot descriptor generator reported an error.
   */
  private void setRobotError(SimpleConfiguration integrationConfiguration, ExecutionContext executionContext, DescriptorGenerator robotDescriptorGen) {
    // Writes a localized message for the designer's locale into robotError only when the robot
    // generator flagged an error; otherwise the value is left as is.
    if(robotDescriptorGen.hasError()) {
      integrationConfiguration
        .setValue(ROBOT_ERROR_PROPERTY_KEY,
          localizerFactory.apply(executionContext.getDesignerLocale()).getIntValidationError(EXEC_TEMPLATE_I18N_KEY + ROBOT_ERROR_PROPERTY_KEY));
    }
  }

  @Override
  protected IntegrationResponse execute(SimpleConfiguration integrationConfiguration,
                                        SimpleConfiguration connectedSystemConfiguration,
                                        ExecutionContext executionContext) {

    final List<String> errors = Lists.newArrayList();
    // When authentication fails, the response title is the first collected error message and no
    // request is built.
    Optional<String> apiKey = authenticate(connectedSystemConfiguration, executionContext, errors, true);
    if (!apiKey.isPresent()) {
      return IntegrationResponse.forError(IntegrationError.builder().title(errors.get(0)).build()).build();
    }

    // Parameter values as edited in the form, keyed by parameter name.
    Map<String, PropertyState> parameterMap = integrationConfiguration.getValue(INSTRUCTIONS_PROPERTY_KEY);
    final TalsatraRPAExceptionMapper exceptionMapper =
            new TalsatraRPAExceptionMapper(executionContext, TalsatraRPALocalizer::createInstance);
    List<Map<String, String>> parametersForExecute;
    try {
      // Converts each parameter state into a string map for the request. An IOException here
      // becomes an execution error through exceptionMapper, and nothing is sent to the host.
      parametersForExecute = new ExecutableParameterMapper().map(parameterMap);
    } catch (IOException e) {
      return IntegrationResponse
              .forError(exceptionMapper.mapException(e).getExecutionError())
              .build();
    }

    AuthInfo authInfo = AuthInfo.builder()
      .host(TalsatraRPAConnectedSystem.getRpaHostAddress(executionContext))
      .apiKey(connectedSystemConfiguration.getValue("apiKey"))
      .build();

    // The robot, node and description values come from the same keys that getConfiguration filled
    // in the form.
    final ExecuteRobotRequest inputModel = ExecuteRobotRequest.builder()
      .authInfo(authInfo)
      .node(integrationConfiguration.getValue(NODE_PROPERTY_KEY))
      .robotName(integrationConfiguration.getValue(ROBOT_PROPERTY_KEY))
      .runDescription(integrationConfiguration.getValue(DESCRIPTION_PROPERTY_KEY))
      .instructionList(parametersForExecute)
      .build();

    // Uses the execution locale, not the designer locale used in getConfiguration, for the
    // response details.
    Localizer localizer = localizerFactory.apply(executionContext.getExecutionLocale());

    // The shared client runs the request with this success mapper and details provider and returns
    // its IntegrationResponse unchanged.
    return client.execute(
      this.httpClientFactory,
      executionContext,
      this.localizerFactory,
      new TalsatraRPASuccessMapper(), new TalsatraRPAResponseDetailsProvider(localizer),
      inputModel);
  }

  /**
   * Returns the generator ungenerated so the caller can both generate it and later ask hasError().
   * The robots request sits in a Supplier and runs only when the generator calls it.
   */
  private DescriptorGenerator getRobotDescriptorGen(ExecutionContext executionContext, AuthInfo authInfo) {
    Supplier<IntegrationResponse> responseSupplier = () -> this.getRobotsClient.execute(this.httpClientFactory,
            executionContext,
            this.localizerFactory,
            ROBOTS_SUCCESS_MAPPER,
            ROBOTS_RESPONSE_DETAILS_PROVIDER, authInfo);
    DescriptorGenerator  descriptorGenerator = new RobotDescriptorGenerator(responseSupplier,
      localizerFactory,
      this,
      executionContext, "");

    return descriptorGenerator;
  }

  private Optional<PropertyDescriptor> getNodeDescriptor(ExecutionContext executionContext,
                                                         AuthInfo authInfo,
                                                         String robot) {

    // Nodes are looked up for the currently selected robot.
    GetNodeRequest getNodeRequest = GetNodeRequest.builder()
      .authInfo(authInfo)
      .robotName(robot)
      .build();

    // The nodes request is deferred inside the Supplier; unlike the robot and instructions
    // generators, this one is generated immediately and only the descriptor is returned.
    Supplier<IntegrationResponse> responseSupplier = () -> this.getNodesClient.execute(this.httpClientFactory,
      executionContext,
      this.localizerFactory,
      ROBOT_NODE_SUCCESS_MAPPER,
      ROBOT_NODES_RESPONSE_DETAILS_PROVIDER,
      getNodeRequest);

    DescriptorGenerator descriptorGenerator = new NodeDescriptorGenerator(responseSupplier,
      localizerFactory,
      this,
      executionContext, robot);

    return descriptorGenerator.generate();
  }

  private Optional<PropertyDescriptor> getDescriptionDescriptor(ExecutionContext executionContext,
                                                                String robot) {
    // The supplier returns null, so this descriptor is built with no remote lookup.
    DescriptorGenerator descriptorGenerator = new DescriptionDescriptorGenerator(() -> null,
            localizerFactory,
            this,
            executionContext, robot
    );

    return descriptorGenerator.generate();
  }

  /**
   * Generates the instructions descriptor, recording a robot validation error if generation fails.
   */
  private Optional<PropertyDescriptor> getInstructionsDescriptor(InstructionsDescriptorGenerator instructionsDescriptorGen, ExecutionContext executionContext, List<String> instructionErrors) {
    // An IllegalStateException from generation becomes a localized "executeRobot.robot" message in
    // instructionErrors. It returns empty, so the instructions property is left out of the form
    // and getConfiguration skips setting default values.
    try {
      return instructionsDescriptorGen.generate();
    }
    catch(IllegalStateException e) {
      final TalsatraRPALocalizer localizer = this.localizerFactory.apply(executionContext.getDesignerLocale());
      instructionErrors.add(localizer.getIntValidationError(EXEC_TEMPLATE_I18N_KEY + ROBOT_PROPERTY_KEY));
      return Optional.empty();
    }

  }

  /**
   * Builds the instructions descriptor generator to be reused later.
   *
   * @param authInfo  - includes the RPA host and apikey
   * @param robot Requested robot
   */
  private InstructionsDescriptorGenerator getInstructionsDescriptorGen(ExecutionContext executionContext,
                                                                       AuthInfo authInfo,
                                                                       String robot) {

    // Parameters are requested for the selected robot using the same host and key as the other
    // lookups.
    GetRobotParametersRequest getParametersRequest = GetRobotParametersRequest.builder()
      .authInfo(authInfo)
      .robotName(robot)
      .build();

    Supplier<IntegrationResponse> paramsResponse = () -> this.getParamsClient.execute(this.httpClientFactory,
      executionContext,
      this.localizerFactory,
      PARAMS_SUCCESS_MAPPER,
      PARAMS_RESPONSE_DETAILS_PROVIDER,
      getParametersRequest);

    InstructionsDescriptorGenerator descriptorGenerator = new InstructionsDescriptorGenerator(paramsResponse,
      localizerFactory,
      this,
      executionContext,
      robot);

    // Returned before generate() so getConfiguration can generate it inside the descriptor stream
    // and read its parameter list afterwards.
    return descriptorGenerator;
  }

  /**
   * Given the current configuration, try to set the default values of the robot
   * parameters.
   */
  private void setDefaultParameterValues(SimpleConfiguration integrationConfiguration,
                                         PropertyPath updatedProperty,
                                         List<Parameter> parameters) {
    // Fills a default only into form fields that exist and are still unset; values the user has
    // entered are never overwritten.
    for (Parameter p : parameters) {
      // Password parameters never receive a default value from the robot definition.
      if (ParameterType.PASSWORD.equals(p.getType())) {
        continue; // skip password parameters
      }

      String defaultValue = p.getDefaultValue();
      if (defaultValue == null) {
        continue;
      }

      // Each parameter lives under the instructions property, e.g. a parameter named "threshold"
      // has the path instructions/threshold.
      PropertyPath pathToParam = new PropertyPath(INSTRUCTIONS_PROPERTY_KEY, p.getName());
      PropertyState stateAtPath = integrationConfiguration.toConfiguration().getRootState().getPropertyStateAtPath(pathToParam);

      // Skips parameters that have no field in the current form state, and fields whose value
      // shouldUseDefaultValue treats as already set.
      if (stateAtPath == null || !shouldUseDefaultValue(stateAtPath)) {
        continue;
      }

      if (ParameterType.COMBO.equals(p.getType())) {
        // A combo default is split on commas and its first entry is used, e.g. "low,medium,high"
        // sets "low". A default with no comma is used whole.
        String[] split = defaultValue.split(",");
        integrationConfiguration.setValue(pathToParam, split[0]);
      } else {
        integrationConfiguration.setValue(pathToParam, defaultValue);
      }
    }
  }

  /**
   * Determine if the initial state's property is empty.
   *
   * @param propertyState Current state of parameter property to be checked.
   *
   * @return true if the property value is null or is the type's default value, false otherwise
   */
  private boolean shouldUseDefaultValue(PropertyState propertyState) {
    // A null value means the field was never set, so the default applies.
    Object propStateValue = propertyState.getValue();
    if (propStateValue == null) {
      return true;
    }

    // Compared by reference (==) with the type's default value, so only that exact default object
    // counts as unset.
    if (propStateValue == propertyState.getType().toSystemType().getDefault()) {
      return true;
    }

    return false;
  }
}
