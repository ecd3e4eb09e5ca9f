/*
 * Base for integration templates that read and write entity records on a remote web service, used
 * both at design time to build the configuration form and at run time to send requests. At design
 * time it authenticates, fetches the entity list for the dropdown, and lets subclasses add their
 * own fields. It can also build an editable grid of an entity's attributes, plus a hidden property
 * that stores lookup-field metadata as JSON. At run time it checks required fields, authenticates,
 * sends the request a subclass builds, records request, timing and response diagnostics, and turns
 * failures into designer errors. createPropertiesJson reads the hidden lookup metadata back and
 * rewrites lookup values into "@odata.bind" keys.
 */
package com.talsatra.connectedsystems.templates.dynamics.integrations;

import com.talsatra.auth.AuthorizationResponse;
import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.bootstrap.http.SizeLimitedInternalHttpClient;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.simplified.sdk.SimpleIntegrationTemplate;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.DisplayHint;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.RefreshPolicy;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.diagnostics.IntegrationDesignerDiagnostic;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.ExpiredTokenException;
import com.talsatra.connectedsystems.templates.common.ClientCredentialsAuthenticator;
import com.talsatra.connectedsystems.templates.common.ClientCredentialsInputs;
import com.talsatra.connectedsystems.templates.common.ExceptionToIntegrationErrorMapper;
import com.talsatra.connectedsystems.templates.common.exceptions.InvalidEntityIdFormatException;
import com.talsatra.connectedsystems.templates.dynamics.DynamicsClientRequestService;
import com.talsatra.connectedsystems.templates.dynamics.DynamicsConstants;
import com.talsatra.connectedsystems.templates.dynamics.DynamicsLocalizer;
import com.talsatra.connectedsystems.templates.dynamics.DynamicsResponseMapper;
import com.talsatra.connectedsystems.templates.dynamics.HttpStatusCodeValidator;
import com.talsatra.connectedsystems.templates.dynamics.MissingRequiredFieldsResponseMapper;
import com.talsatra.connectedsystems.templates.dynamics.authenticator.DynamicsClientCredentialAuthenticator;
import com.talsatra.connectedsystems.templates.dynamics.authenticator.DynamicsClientCredentialsInputs;
import com.talsatra.connectedsystems.templates.dynamics.data.EntityAttribute;
import com.talsatra.connectedsystems.templates.dynamics.data.EntityMetadata;
import com.talsatra.connectedsystems.templates.shared.ProxyDataConverter;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.ResponseParser;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.exceptions.ClientCredentialsBaseException;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.exceptions.ProxyAuthenticationRequiredException;
import com.talsatra.connectedsystems.templates.sharepoint.diagnostics.FormattedHttpResponse;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.http.HttpRequest;
import org.apache.http.RequestLine;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the entity and attribute validators itself, so it passes "this" to the request
 * service as the filter for entities and attributes returned by the service.
 */
public abstract class DynamicsIntegrationTemplate extends SimpleIntegrationTemplate implements EntityAttributeValidator, HttpStatusCodeValidator, EntityValidator {

  /**
   * Template key that selects client-credentials authentication in authenticate; any other key
   * takes the access token from the execution context.
   */
  public static final String DYNAMICS_CLIENT_CREDENTIALS_CONNECTED_SYSTEM = "DynamicsClientCredentialsConnectedSystem";

  /**
   * Fetches tokens for client-credentials connected systems; set only by a constructor.
   */
  private ClientCredentialsAuthenticator clientCredentialsAuthenticator;
  /**
   * Protected so subclasses can use the same service to send their own requests.
   */
  protected DynamicsClientRequestService clientRequestService;
  /**
   * Upper bound on token requests per authenticate call; with 2, one failed attempt gets exactly
   * one retry.
   */
  private static final int TOKEN_RETRIEVAL_ATTEMPTS = 2;
  /**
   * Mask written over the Authorization header value in the request diagnostic so the token is not
   * shown to designers.
   */
  private static final String AUTHORIZATION_TOKEN_PURGED = "****";
  private static final Logger LOG = LoggerFactory.getLogger(DynamicsIntegrationTemplate.class);
  private static final String ODATA_BIND = "@odata.bind";
  /**
   * Pairs each polymorphic lookup id with the property holding its target type. buildJsonLookupKey
   * uses it to add the type to the bind key, and createPropertiesJson uses it to drop the type
   * property from the payload.
   */
  private static final Map<String, String> ID_TO_TYPECODE_MAP =
      ImmutableMap.of(
          "objectid",
          "objecttypecode",
          "regardingobjectid",
          "regardingobjecttypecode");

  /**
   * Instantiates an Integration with the default size-limited HTTP clients
   */
  protected DynamicsIntegrationTemplate() {
    // One factory serves both collaborators, so token requests and entity requests use the same
    // proxy conversion and size-limited client.
    Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory =
        proxyData ->
            new SizeLimitedInternalHttpClient(
                ProxyDataConverter.convert(proxyData));
    clientCredentialsAuthenticator =
        new DynamicsClientCredentialAuthenticator(
            httpClientFactory,
            new ResponseParser());
    clientRequestService = new DynamicsClientRequestService(httpClientFactory);
  }

  /**
   * Lets callers supply both collaborators instead of the default size-limited ones; no null
   * checks are done here.
   */
  protected DynamicsIntegrationTemplate(
      ClientCredentialsAuthenticator clientCredentialsAuthenticator,
      DynamicsClientRequestService clientRequestService) {

    this.clientCredentialsAuthenticator = clientCredentialsAuthenticator;
    this.clientRequestService = clientRequestService;
  }

  @Override
  public ConfigurationDescriptor getConfigurationDescriptor(
      ConfigurationDescriptor integrationConfigDescriptor,
      ConfigurationDescriptor connectedSystemConfigDescriptor,
      PropertyPath updatedProperty,
      ExecutionContext executionContext) {

    // Clears errors from any earlier pass first, so errors that no longer apply don't stay on the
    // form.
    this.clearErrors(integrationConfigDescriptor);
    // Without a connected system there is nothing to authenticate against, so the template skips
    // the base class and returns the form with a single localized error.
    if (connectedSystemConfigDescriptor == null) {
      Localizer localizer = new DynamicsLocalizer(executionContext.getDesignerLocale());
      final String missingCSMessage =
          localizer.getText("integration.validationError.connectedSystemRequired");

      return this.getIntegrationDescriptorWithErrors(
          integrationConfigDescriptor, executionContext, Collections.singletonList(missingCSMessage));
    }
    return super.getConfigurationDescriptor(
        integrationConfigDescriptor,
        connectedSystemConfigDescriptor,
        updatedProperty,
        executionContext);
  }

  /**
   * When the caller passes no descriptor, an empty configuration is built from null values, so the
   * errors still have a root state to live on.
   */
  private ConfigurationDescriptor getIntegrationDescriptorWithErrors(
      ConfigurationDescriptor integrationConfigDescriptor,
      ExecutionContext executionContext,
      List<String> errors) {

    if (integrationConfigDescriptor == null) {
      integrationConfigDescriptor =
          SimpleConfiguration.from(null, null, executionContext).toConfiguration();
    }
    integrationConfigDescriptor.getRootState().setErrors(errors);
    return integrationConfigDescriptor;
  }

  private void clearErrors(ConfigurationDescriptor integrationConfigDescriptor) {
    if (integrationConfigDescriptor != null) {
      integrationConfigDescriptor.getRootState().clearErrors();
    }
  }

  /**
   * Builds the design-time form. Authentication failures and fetch failures are gathered as error
   * strings instead of being thrown, so the form still renders. A HashSet merges duplicate
   * messages but does not keep their order.
   */
  protected SimpleConfiguration getConfiguration(
      SimpleConfiguration integrationConfiguration,
      SimpleConfiguration connectedSystemConfiguration,
      PropertyPath updatedProperty,
      ExecutionContext executionContext) {

    Localizer localizer = new DynamicsLocalizer(executionContext.getDesignerLocale());

    Set<String> errors = new HashSet<>();
    List<Choice> choiceList = Collections.emptyList();
    List<PropertyDescriptor> propertyDescriptors = new ArrayList<>();
    AuthorizationResponse<IntegrationError> authorizationResponse =
        authenticate(connectedSystemConfiguration, executionContext);
    if (authorizationResponse.isSuccess()) {
      try {
        choiceList =
            getEntityChoices(
                connectedSystemConfiguration,
                executionContext,
                authorizationResponse.getAccessToken());
      } catch (IOException | URISyntaxException | ClientCredentialsBaseException e) {
        // Exception errors contribute their title, while the authorization branch below
        // contributes the detail.
        errors.add(
            getIntegrationErrorsFromException(executionContext, e).getDesignerError().getTitle());
      }
    } else {
      errors.add(authorizationResponse.getDesignError().getDetail());
    }

    // The entity dropdown is always added first, even when no choices were loaded; it is then
    // read-only.
    propertyDescriptors.add(getEntityTypePropertyDescriptor(localizer, choiceList));
    try {
      // Subclasses add their fields to propertyDescriptors in place, after the dropdown. The
      // returned list is not used here. The flag tells them whether the entity list came back
      // empty.
      getIntegrationSpecificDescriptors(
          executionContext,
          connectedSystemConfiguration,
          integrationConfiguration,
          propertyDescriptors,
          localizer,
          choiceList.isEmpty());
    } catch (IOException | URISyntaxException | ClientCredentialsBaseException e) {
      errors.add(getIntegrationErrorsFromException(executionContext, e).getDesignerError().getTitle());
    }
    return integrationConfiguration
        .setProperties(propertyDescriptors.toArray(new PropertyDescriptor[propertyDescriptors.size()]))
        .setErrors(new ArrayList<>(errors));
  }

  /**
   * Returns exactly two descriptors: the editable "props" grid of the selected entity's attributes
   * and the hidden "lookupField" cache. With no entity selected, it skips the remote call and uses
   * empty metadata, so the grid has no properties and is read-only.
   */
  protected List<PropertyDescriptor> createEntityAttributesLocalType(
      ExecutionContext executionContext,
      SimpleConfiguration integrationConfiguration,
      final SimpleConfiguration connectedSystemConfiguration,
      final Localizer localizer)
      throws ClientCredentialsBaseException, IOException, URISyntaxException {

    List<PropertyDescriptor> propertyDescriptor = new ArrayList<>();

    String selectedEntity = integrationConfiguration.getValue("entityName");

    // Authenticates again at this point, separately from getConfiguration, and passes whatever
    // token comes back to the attribute fetch.
    EntityMetadata entityMetadata = selectedEntity != null ?
        getAvailableEntityAttributes(
            connectedSystemConfiguration,
            executionContext,
            authenticate(connectedSystemConfiguration, executionContext).getAccessToken(),
            selectedEntity) :
        new EntityMetadata(Collections.emptyList(), new HashMap<>());

    List<EntityAttribute> availableEntityAttributes = entityMetadata.getEntityAttributes();
    Set<String> dataTypes = new HashSet<>();
    availableEntityAttributes.forEach(
        entityAttribute -> {
          propertyDescriptor.add(entityAttribute.getPropertyDescriptor(this, localizer));
          dataTypes.add(entityAttribute.getType());
        });

    // Each attribute supplies its own descriptor, with this template as validator. The grid is
    // shown as a normal grid or as an expression field, depending on displayLocalTypeGrid.
    return ImmutableList.of(
        localTypeProperty(
            LocalTypeDescriptor.builder()
                .name(localizer.getText("integration.dynamicsEntityIntegration.entityproperties"))
                .properties(propertyDescriptor)
                .build(),
            "props")
            .isReadOnly(null == selectedEntity)
            .displayHint(displayLocalTypeGrid() ? DisplayHint.NORMAL : DisplayHint.EXPRESSION)
            .label(localizer.getText("integration.dynamicsEntityIntegration.entityproperties"))
            .build(),
            lookupFieldCache(
                entityMetadata)
    );
  }

  /**
   * Serializes the lookup-field-to-target map into the label of a hidden text property, for
   * example {"regardingobjectid":["account","contact"]}. getLookupMetadataMap parses it back as a
   * map from string to list of strings, so the two shapes must match.
   */
  private TextPropertyDescriptor lookupFieldCache(EntityMetadata entityMetadata)
      throws JsonProcessingException {
    return TextPropertyDescriptor.builder()
        .isHidden(true)
        .key("lookupField")
        .label(new ObjectMapper().writeValueAsString(entityMetadata.getLookupFieldToTarget()))
        .build();
  }

  /**
   * Choices are transient, so they are not stored with the saved configuration. Whether picking an
   * entity refreshes the form comes from isRefreshRequiredOnEntityNameChange.
   */
  private TextPropertyDescriptor getEntityTypePropertyDescriptor(
      Localizer localizer, List<Choice> choiceList) {

    return dropdownProperty("entityName", choiceList)
        .label(localizer.getText("integration.dynamicsEntityIntegration.entity.name"))
        .isRequired(true)
        .refresh(
            isRefreshRequiredOnEntityNameChange() ? RefreshPolicy.ALWAYS : RefreshPolicy.NEVER)
        .isReadOnly(choiceList.isEmpty())
        .transientChoices(true)
        .build();
  }

  /**
   * Runs the integration. If a required field is missing, it returns at once without
   * authenticating. After a successful authentication, the request diagnostic is recorded before
   * sending, so it appears even when the send fails. The elapsed time in milliseconds covers only
   * executeHttpRequest.
   */
  protected IntegrationResponse execute(
      SimpleConfiguration integrationConfiguration,
      SimpleConfiguration connectedSystemConfiguration,
      ExecutionContext executionContext) {

    List<String> requiredIntegrationFieldKeys = getRequiredIntegrationFieldKeys(integrationConfiguration);
    final MissingRequiredFieldsResponseMapper missingTextFieldsResponseMapper =
        MissingRequiredFieldsResponseMapper.createInstance(requiredIntegrationFieldKeys);
    final IntegrationResponse missingFieldsResponse =
        missingTextFieldsResponseMapper.getMissingFieldsResponse(
            integrationConfiguration, executionContext);
    if (null != missingFieldsResponse) {
      return missingFieldsResponse;
    }
    Localizer localizer = new DynamicsLocalizer(executionContext.getDesignerLocale());

    AuthorizationResponse<IntegrationError> authResponse =
        authenticate(connectedSystemConfiguration, executionContext);

    IntegrationDesignerDiagnostic.IntegrationDesignerDiagnosticBuilder diagnosticBuilder =
        IntegrationDesignerDiagnostic.builder();
    if (authResponse.isSuccess()) {
      try {
        HttpRequestBase entityRequest =
            createHttpRequest(
                integrationConfiguration,
                connectedSystemConfiguration,
                authResponse,
                executionContext);
        diagnosticBuilder.addRequestDiagnostic(createRequestTab(entityRequest, localizer));

        Stopwatch started = Stopwatch.createStarted();

        FormattedHttpResponse formattedHttpResponse =
            clientRequestService.executeHttpRequest(executionContext, entityRequest);

        diagnosticBuilder.addExecutionTimeDiagnostic(
            started.stop().elapsed(TimeUnit.MILLISECONDS));

        Map<String, Object> responseTab =
            DynamicsResponseMapper.buildResponseTab(formattedHttpResponse, localizer);
        diagnosticBuilder.addResponseDiagnostic(responseTab);
        // Checks for a proxy 407 first, then for a 401 with a token, before the general
        // status-to-exception mapping. This order decides which error the designer sees.
        if (!isValidHttpStatusCode(formattedHttpResponse)) {
          if (formattedHttpResponse.getStatusLine().getStatusCode() == 407) {
            throw new ProxyAuthenticationRequiredException();
          }
          if (isUnauthorized(authResponse, formattedHttpResponse)) {
            throw new ExpiredTokenException();
          }
          // The service turns any other rejected status into an exception, which the catch below
          // maps to a designer error.
          throw clientRequestService.buildHttpErrorCodeException(formattedHttpResponse);
        }
        // The success result is just the body entry from the response tab, not the whole tab.
        Map<String, Object> resultTab = buildResultMap(responseTab, localizer);
        return IntegrationResponse.forSuccess(resultTab)
            .withDiagnostic(diagnosticBuilder.build())
            .build();
      } catch (IOException | URISyntaxException | ClientCredentialsBaseException e) {
        // Error responses keep whatever diagnostics were collected before the failure, such as the
        // request tab and possibly the response tab.
        ErrorTuple<IntegrationError> integrationErrorTuple =
            getIntegrationErrorsFromException(executionContext, e);
        return IntegrationResponse.forError(integrationErrorTuple.getDesignerError())
            .withDiagnostic(diagnosticBuilder.build())
            .build();
      }
    }
    // Reached only when authentication failed, so no diagnostics exist yet.
    return IntegrationResponse.forError(authResponse.getDesignError()).build();
  }

  /**
   * A 401 counts as an expired token only when a token was actually sent; a null token makes the
   * 401 a normal HTTP error.
   */
  private boolean isUnauthorized(
      AuthorizationResponse<IntegrationError> authResponse,
      FormattedHttpResponse formattedHttpResponse) {
    return formattedHttpResponse.getStatusLine().getStatusCode() == 401
        && authResponse.getAccessToken() != null;
  }

  protected abstract HttpRequestBase createHttpRequest(
      SimpleConfiguration integrationConfiguration,
      SimpleConfiguration connectedSystemConfiguration,
      AuthorizationResponse authResponse,
      ExecutionContext executionContext)
      throws URISyntaxException, IOException, ClientCredentialsBaseException;

  protected abstract List<PropertyDescriptor> getIntegrationSpecificDescriptors(
      ExecutionContext executionContext,
      SimpleConfiguration connectedSystemConfiguration,
      SimpleConfiguration integrationConfiguration,
      List<PropertyDescriptor> descriptors,
      Localizer localizer,
      boolean isChoiceListEmpty)
      throws ClientCredentialsBaseException, IOException, URISyntaxException;

  /**
   * Looks up the body under the localized "response.body" label that buildResponseTab used as its
   * key. The stored value is cast to a map without a check. If the body is absent, the result is
   * an empty map.
   */
  protected Map<String, Object> buildResultMap(Map<String, Object> responseMap, Localizer localizer) {
    if (responseMap.containsKey(localizer.getText("response.body"))) {
      return (Map) responseMap.get(localizer.getText("response.body"));
    }
    return Collections.emptyMap();
  }

  /**
   * Reads the template key from the connected system's descriptor to choose between a
   * client-credentials token and the token supplied in the execution context.
   */
  protected AuthorizationResponse<IntegrationError> authenticate(
      SimpleConfiguration connectedSystemConfiguration, ExecutionContext executionContext) {

    ConfigurationDescriptor configurationDescriptor = connectedSystemConfiguration.toConfiguration();
    String connectedSystemTemplateKey = configurationDescriptor.getConnectedSystemTemplateKey();

    return isClientCredentialsSystem(connectedSystemTemplateKey)
        ? getClientCredentialsAuthResponse(connectedSystemConfiguration, executionContext)
        : getOauthResponse(executionContext);
  }

  /**
   * Calls the authenticator up to TOKEN_RETRIEVAL_ATTEMPTS times and returns the first success. If
   * both attempts fail, the second failure is returned. With zero attempts the result would be
   * null.
   */
  public AuthorizationResponse getClientCredentialsAuthResponse(
      SimpleConfiguration connectedSystemConfiguration, ExecutionContext executionContext) {
    ClientCredentialsInputs inputs =
        DynamicsClientCredentialsInputs.fromConnectedSystem(
            connectedSystemConfiguration.toConfiguration(), executionContext);
    AuthorizationResponse authorizationResponse = null;
    for (int attemptNumber = 0;
        attemptNumber < TOKEN_RETRIEVAL_ATTEMPTS;
        attemptNumber++) {
      authorizationResponse = clientCredentialsAuthenticator.getAccessToken(inputs, executionContext);
      if (authorizationResponse.isSuccess()) {
        return authorizationResponse;
      }
    }
    return authorizationResponse;
  }

  /**
   * Wraps the context's token as a success without calling the remote service.
   */
  private AuthorizationResponse getOauthResponse(ExecutionContext executionContext) {
    return AuthorizationResponse.success(executionContext.getAccessToken().get());
  }

  /**
   * Exact, case-sensitive match against the client-credentials template key.
   */
  public boolean isClientCredentialsSystem(String connectedSystemTemplateKey) {
    return connectedSystemTemplateKey.equals(DYNAMICS_CLIENT_CREDENTIALS_CONNECTED_SYSTEM);
  }

  /**
   * The LinkedHashMap keeps the tab in a fixed order: decoded URI, method, protocol, then headers.
   * Headers sharing a name keep only the last value.
   */
  protected Map<String, Object> createRequestTab(HttpRequest httpRequest, Localizer localizer)
      throws IOException {

    Map<String, Object> requestMap = new LinkedHashMap<>();
    RequestLine requestLine = httpRequest.getRequestLine();
    requestMap.put(
        localizer.getText("request.uri"),
        URLDecoder.decode(requestLine.getUri(), StandardCharsets.UTF_8.toString()));
    requestMap.put(localizer.getText("request.method"), requestLine.getMethod());
    requestMap.put(
        localizer.getText("request.protocol"), requestLine.getProtocolVersion().toString());

    Arrays.stream(httpRequest.getAllHeaders()).forEach(h -> requestMap.put(h.getName(), h.getValue()));

    // Put last, so the mask replaces any real Authorization value; a key that already exists keeps
    // its earlier place in the order.
    requestMap.put("Authorization", AUTHORIZATION_TOKEN_PURGED);
    return requestMap;
  }

  /**
   * Stores the request body under the same localized body label used for responses. The value is
   * null when the request carries no entity.
   */
  protected Map<String, Object> addBodyInRequestTab(
      Map<String, Object> requestMap, Localizer localizer, HttpRequest httpRequest)
      throws IOException {
    requestMap.put(localizer.getText("response.body"), formatHttpRequestBody(httpRequest));

    return requestMap;
  }

  /**
   * Lists entities from the connected system's "instanceUrl". This template filters them through
   * isValidEntity.
   */
  protected List<Choice> getEntityChoices(
      SimpleConfiguration connectedSystemConfiguration, ExecutionContext executionContext, String accessToken)
      throws ClientCredentialsBaseException, IOException, URISyntaxException {

    return clientRequestService.getEntityChoices(
        accessToken,
        connectedSystemConfiguration.getValue("instanceUrl"),
        executionContext,
        this);
  }

  /**
   * The mapper receives two localizers for the designer's locale; both are built the same way.
   */
  protected ErrorTuple<IntegrationError> getIntegrationErrorsFromException(
      ExecutionContext executionContext, Exception exception) {

    final ExceptionToIntegrationErrorMapper exceptionToIntegrationErrorMapper =
        new ExceptionToIntegrationErrorMapper(
            executionContext,
            new DynamicsLocalizer(executionContext.getDesignerLocale()),
            new DynamicsLocalizer(executionContext.getDesignerLocale()));
    return exceptionToIntegrationErrorMapper.getIntegrationErrorForException(exception);
  }

  /**
   * Fetches the selected entity's attributes and lookup targets. This template filters the
   * attributes through isValidEntityAttribute.
   */
  protected EntityMetadata getAvailableEntityAttributes(
      SimpleConfiguration connectedSystemConfiguration,
      ExecutionContext executionContext,
      String accessToken,
      String selectedEntity)
      throws ClientCredentialsBaseException, IOException, URISyntaxException {

    return clientRequestService.getAllEntityAttributes(
        accessToken,
        selectedEntity,
        connectedSystemConfiguration.getValue("instanceUrl"),
        executionContext,
        this);
  }

  protected String createPropertiesJson(SimpleConfiguration integrationConfiguration)
      throws IOException {
    Map<String, PropertyState> properties = integrationConfiguration.getValue("props");

    // The lookup metadata is parsed before the null check, so malformed cache JSON raises
    // IOException even when "props" is absent.
    Map<String,  List<String>> lookupMetadataMap = getLookupMetadataMap(integrationConfiguration);

    if (null == properties) {
      return "{}";
    } else {
      final Map<String, Object> valueMap = new HashMap<>();
      getNonNullPropertiesStream(properties)
          .filter(entry -> !isLookupField(lookupMetadataMap, entry))
          .forEach(entry -> valueMap.put(entry.getKey(), entry.getValue().getValue()));
      getNonNullPropertiesStream(properties)
          .filter(entry -> isLookupField(lookupMetadataMap, entry))
          .forEach(
              entry -> {
                String jsonLookupKey =
                    buildJsonLookupKey(lookupMetadataMap, entry.getKey(), properties);
                valueMap.put(jsonLookupKey, entry.getValue().getValue());
              });
      getNonNullPropertiesStream(properties)
          .filter(entry -> isLookupField(lookupMetadataMap, entry))
          .filter(entry -> ID_TO_TYPECODE_MAP.containsKey(entry.getKey()))
          .forEach(entry -> valueMap.remove(ID_TO_TYPECODE_MAP.get(entry.getKey())));
      // A HashMap is used, so the order of keys in the JSON is not fixed.
      return new ObjectMapper().writeValueAsString(valueMap);
    }
  }

  /**
   * Always drops entries with no state. Null values are kept only when isNullAllowed returns true,
   * and they are then sent as JSON null.
   */
  private Stream<Map.Entry<String, PropertyState>> getNonNullPropertiesStream(
      Map<String, PropertyState> properties) {
    return properties.entrySet().stream()
          .filter(entry -> entry.getValue() != null)
          .filter(entry -> entry.getValue().getValue() != null || isNullAllowed());
  }
  private String buildJsonLookupKey(
      Map<String, List<String>> lookupMetadataMap,
      String unboundKey,
      Map<String, PropertyState> properties) {
    List<String> potentialLookupTypes = lookupMetadataMap.get(unboundKey);
    if (potentialLookupTypes.size() <= 1) {
      return unboundKey + ODATA_BIND;
    }
    if (ID_TO_TYPECODE_MAP.containsKey(unboundKey)) {
      String typeProperty = ID_TO_TYPECODE_MAP.get(unboundKey);
      PropertyState typePropertyState = properties.get(typeProperty);
      if (typePropertyState != null && typePropertyState.getValue() != null) {
        return unboundKey + "_" + typePropertyState.getValue() + ODATA_BIND;
      }
    }
    LOG.info("unexpected key reverting back to original mapping");
    return unboundKey + ODATA_BIND;
  }

  /**
   * Reads the JSON that lookupFieldCache stored in the hidden property's label. Without that
   * property, the map is empty and no field is treated as a lookup.
   */
  private Map<String, List<String>> getLookupMetadataMap(
      SimpleConfiguration integrationConfiguration) throws IOException {
    PropertyDescriptor lookupMetadataProperty = integrationConfiguration.getProperty("lookupField");
    String lookupMetadata = lookupMetadataProperty == null ? null : lookupMetadataProperty.getLabel();
    Map<String, List<String>> lookupMetadataMap =
        lookupMetadata == null ?
            new HashMap<>() :
            new ObjectMapper().readValue(
              lookupMetadata,
              new TypeReference<Map<String, List<String>>>() {});
    return lookupMetadataMap;
  }

  private boolean isLookupField(
      Map<String, List<String>> lookupMetadataMap, Map.Entry<String, PropertyState> entry) {
    return lookupMetadataMap.containsKey(entry.getKey());
  }

  /**
   * Hook for getNonNullPropertiesStream; subclasses return false to leave null-valued fields out
   * of the payload.
   */
  protected boolean isNullAllowed() {
    return true;
  }

  /**
   * Hook read by getEntityTypePropertyDescriptor to choose the dropdown's refresh policy.
   */
  protected boolean isRefreshRequiredOnEntityNameChange() {

    // By default, changing the entity name does not trigger a refresh
    return false;
  }

  /**
   * A missing or null "LogicalName" falls back to the default constant instead of rejecting the
   * attribute.
   */
  @Override
  public boolean isValidEntityAttribute(JsonNode jsonEntityAttributeNode) {
    String logicalName = jsonEntityAttributeNode.path("LogicalName")
        .asText(DynamicsConstants.Default.ENTITY_ATTRIBUTE);

    return logicalName != null;
  }

  /**
   * Only requests that can carry an entity have a body to show; any other request gives null. The
   * body must parse as a JSON object to fit the map it is read into.
   */
  private String formatHttpRequestBody(final HttpRequest httpRequest) throws IOException {
    if (httpRequest instanceof HttpEntityEnclosingRequestBase) {
      Map<String, Object> jsonRequestBody = getJsonRequestBody(((HttpEntityEnclosingRequestBase) httpRequest).getEntity().getContent());
      return prettyPrint(jsonRequestBody);
    }

    return null;
  }

  /**
   * T is not resolved at run time, so Jackson picks the Java type from the JSON itself; a JSON
   * object becomes a Map.
   */
  private <T> T getJsonRequestBody(InputStream jsonEntity) throws IOException {
    return new ObjectMapper().readValue(jsonEntity, new TypeReference<T>() {
    });
  }

  private String prettyPrint(Map<String, Object> mapToPrint) throws JsonProcessingException {
    return new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(mapToPrint);
  }

  /**
   * Missing nodes read as empty text. An entity is accepted only if it has an entity set name and
   * a localized display label, and its ownership type is anything other than "None".
   */
  @Override
  public boolean isValidEntity(JsonNode jsonEntityNode) {
    String entitySetName = jsonEntityNode.path("EntitySetName").asText();
    String label = jsonEntityNode.path("DisplayName").path("UserLocalizedLabel").path("Label").asText();
    String ownershipType = jsonEntityNode.path("OwnershipType").asText();
    return !entitySetName.isEmpty() && !label.isEmpty() && !"None".equals(ownershipType);
  }

  /**
   * Hook that decides whether the attribute grid shows as a grid (true) or as an expression field.
   */
  protected boolean displayLocalTypeGrid() {
    return true;
  }

  /**
   * Lets subclasses reject record ids that are not GUIDs before building a request.
   */
  protected void validateEntityIDValue(final String input) throws InvalidEntityIdFormatException {
    if (!isValidGuid(input)) {
      throw new InvalidEntityIdFormatException(input);
    }
  }

  /**
   * Accepts 8-4-4-4-12 hex groups in either letter case. Each brace is optional on its own, so
   * "{0a1b2c3d-0000-0000-0000-00000000abcd}" passes, and so does the same value without braces.
   */
  private boolean isValidGuid(final String input) {
    return Pattern.matches(
        "^(\\{{0,1}([0-9a-fA-F]){8}-([0-9a-fA-F]){4}-([0-9a-fA-F]){4}-([0-9a-fA-F]){4}-([0-9a-fA-F]){12}\\}{0,1})$",
        input);
  }

  /**
   * Keys that execute checks before authenticating; subclasses override this to require more
   * fields.
   */
  protected List<String> getRequiredIntegrationFieldKeys(
      SimpleConfiguration integrationConfiguration) {
    return Arrays.asList("entityName");
  }
}
