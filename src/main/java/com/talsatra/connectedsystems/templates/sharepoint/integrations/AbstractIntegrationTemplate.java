/*
 * Runs SharePoint integrations by routing both design-time configuration and execution on the
 * connected system's template key. The OAuth key goes straight to the subclass configuration or to
 * executeOAuth. Any other key takes the client-credentials path, which gets an access token, wraps
 * it in an ExecutionContextImpl and reruns the OAuth path with that context, trying a second time
 * if the token has expired. Execution runs the subclass's ordered request steps over one HTTP
 * client, feeding each mapped response into the next step's context and stopping at the first
 * failure. Missing fields, caught exceptions and authorization failures become localized
 * IntegrationResponse errors with designer diagnostics. Client-credentials results have the
 * Authorization entry removed from their request diagnostic.
 */
package com.talsatra.connectedsystems.templates.sharepoint.integrations;

import com.talsatra.auth.AuthorizationResponse;
import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.bootstrap.http.SizeLimitedInternalHttpClient;
import com.talsatra.bootstrap.io.ResponseSizeException;
import com.talsatra.connectedsystems.simplified.sdk.SimpleIntegrationTemplate;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.BooleanDisplayMode;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.BooleanPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.RefreshPolicy;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.diagnostics.IntegrationDesignerDiagnostic;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.ExpiredTokenException;
import com.talsatra.connectedsystems.templates.shared.ErrorBuilder;
import com.talsatra.connectedsystems.templates.shared.ProxyDataConverter;
import com.talsatra.connectedsystems.templates.sharepoint.ExecutionContextImpl;
import com.talsatra.connectedsystems.templates.sharepoint.SharePointClientCredentialsLocalizer;
import com.talsatra.connectedsystems.templates.sharepoint.SharePointExceptionToIntegrationErrorMapper;
import com.talsatra.connectedsystems.templates.sharepoint.SharePointLocalizer;
import com.talsatra.connectedsystems.templates.sharepoint.SharePointOAuthConnectedSystem;
import com.talsatra.connectedsystems.templates.sharepoint.SharePointRequestFactory;
import com.talsatra.connectedsystems.templates.sharepoint.SharePointResponseMapper;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.AbstractClientCredentialInputs;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.CredentialsAuthenticatorFactory;
import com.talsatra.connectedsystems.templates.sharepoint.diagnostics.HttpResponseParser;
import com.talsatra.connectedsystems.templates.sharepoint.diagnostics.HttpResponseParserImpl;
import com.talsatra.connectedsystems.templates.sharepoint.requeststep.Request;
import com.talsatra.connectedsystems.templates.sharepoint.requeststep.RequestStep;
import com.talsatra.connectedsystems.templates.sharepoint.requeststep.RequestStepContext;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class that defines common constants, methods, variable and injection points for all
 * IntegrationTemplates.
 *
 */
@SuppressWarnings("checkstyle:JavadocVariable")
public abstract class AbstractIntegrationTemplate extends SimpleIntegrationTemplate implements ParserProvider {

  public static final String FOLDER_PATH = "folderPath";
  public static final String FILE_NAME = "fileName";
  public static final String SUBSITE_KEY = "subsite";
  public static final String SUBSITE_CHECKBOX_KEY = "subsiteCheckbox";
  /**
   * Total tries in authAndDelegate, which means one retry after an ExpiredTokenException.
   */
  private static final int TOKEN_RETRIEVAL_ATTEMPTS = 2;
  public static final String OAUTH_CONNECTED_SYSTEM_TEMPLATE_KEY =
      "SharePointConnectedSystem";
  public static final String CLIENT_CREDENTIALS_CONNECTED_SYSTEM_TEMPLATE_KEY =
      "SharePointClientCredentials";

  /**
   * Turns raw HTTP responses into IntegrationResponse objects with diagnostics.
   */
  private final SharePointResponseMapper sharepointResponseMapper;
  /**
   * Builds a new HTTP client for each execution from the context's proxy settings. The client is
   * closed when the request steps finish.
   */
  private final Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory;
  /**
   * Creates a request factory for each execution context, so factories built on the
   * client-credentials path see the token-bearing context.
   */
  private final Function<ExecutionContext, SharePointRequestFactory> requestFactoryFunction;
  private final CredentialsAuthenticatorFactory credentialsAuthenticatorFactory;

  /**
   * The logger is registered under SharePointOAuthConnectedSystem's name, so its messages appear
   * in that class's log category.
   */
  Logger logger = LoggerFactory.getLogger(SharePointOAuthConnectedSystem.class);

  public AbstractIntegrationTemplate() {
    // By default, responses are size-limited and proxy data is converted to the client's own
    // format.
    this(proxyData -> new SizeLimitedInternalHttpClient(ProxyDataConverter.convert(proxyData)));
  }

  public AbstractIntegrationTemplate(
      Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory) {
    // The mapper receives this template, which implements ParserProvider.
    this.sharepointResponseMapper = new SharePointResponseMapper(this);
    this.httpClientFactory = httpClientFactory;
    this.requestFactoryFunction = SharePointRequestFactory::new;
    this.credentialsAuthenticatorFactory = CredentialsAuthenticatorFactory.get();
  }

  /**
   * Constructor with injectable dependencies
   *
   * @param sharePointResponseMapper mapper to convert responses
   * @param httpClientFactory        creates the http client for the given proxy configuration
   * @param requestFactoryFunction   creates the request factory for the execution context
   * @param credentialsAuthenticatorFactory factory class to get an oauth token
   */
  public AbstractIntegrationTemplate(SharePointResponseMapper sharePointResponseMapper,
      Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
      Function<ExecutionContext, SharePointRequestFactory> requestFactoryFunction,
      CredentialsAuthenticatorFactory credentialsAuthenticatorFactory) {
    this.sharepointResponseMapper = sharePointResponseMapper;
    this.httpClientFactory = httpClientFactory;
    this.requestFactoryFunction = requestFactoryFunction;
    this.credentialsAuthenticatorFactory = credentialsAuthenticatorFactory;
  }

  @Override
  public HttpResponseParser getParser(ExecutionContext context,
      SimpleConfiguration integrationConfiguration) {
    // Returns a new parser on every call. Context and configuration are not consulted.
    return new HttpResponseParserImpl();
  }

  protected SimpleConfiguration getConfiguration(
      SimpleConfiguration integrationConfiguration,
      SimpleConfiguration connectedSystemConfiguration,
      PropertyPath updatedProperty,
      ExecutionContext executionContext
  ) {
    String connectedSystemTemplateKey =
        connectedSystemConfiguration.toConfiguration().getConnectedSystemTemplateKey();
    // Any other key, including null, takes the client-credentials path.
    if (OAUTH_CONNECTED_SYSTEM_TEMPLATE_KEY.equals(connectedSystemTemplateKey)) {
      return getOAuthConfiguration(
          integrationConfiguration, connectedSystemConfiguration, updatedProperty, executionContext);
    }
    return getClientCredentialsConfiguration(
        integrationConfiguration, connectedSystemConfiguration, updatedProperty, executionContext);
  }

  protected abstract SimpleConfiguration getOAuthConfiguration(SimpleConfiguration integrationConfiguration,
      SimpleConfiguration connectedSystemConfiguration,
      PropertyPath updatedProperty,
      ExecutionContext executionContext);

  public SimpleConfiguration getClientCredentialsConfiguration(
      SimpleConfiguration integrationConfigDescriptor,
      SimpleConfiguration connectedSystemConfigDescriptor,
      PropertyPath updatedProperty,
      ExecutionContext executionContext) {
    // Errors left from an earlier pass are cleared first, so the descriptor shows only this pass's
    // errors.
    clearErrors(integrationConfigDescriptor.toConfiguration());

    // Show an error if no connected system has been provided
    if (connectedSystemConfigDescriptor == null) {
      SharePointClientCredentialsLocalizer localizer =
          new SharePointClientCredentialsLocalizer(executionContext.getDesignerLocale());
      String missingCSMessage =
          localizer.getText("integration.validationError.connectedSystemRequired");

      return getIntegrationDescriptorWithErrors(integrationConfigDescriptor,
          executionContext, Collections.singletonList(missingCSMessage));
    }

    // The lambda's ec is the context carrying the fetched token. The subclass configuration is
    // built with it, not with the original executionContext.
    TemplateResponse<SimpleConfiguration> templateResponse =
        authAndDelegate(
            ec ->
                getOAuthConfiguration(
                    integrationConfigDescriptor,
                    connectedSystemConfigDescriptor,
                    updatedProperty, ec),
            connectedSystemConfigDescriptor.toConfiguration(), executionContext);

    if (templateResponse.isSuccess()) {
      return templateResponse.getResponse();
    } else {
      // Only the design error's title is shown, as a root-level configuration error.
      IntegrationError designError = templateResponse.getDesignError();
      return getIntegrationDescriptorWithErrors(
          integrationConfigDescriptor, executionContext,
          Collections.singletonList(designError.getTitle()));
    }
  }

  /**
   * Null-safe: a missing descriptor is skipped.
   */
  private void clearErrors(ConfigurationDescriptor integrationConfigDescriptor) {
    if (integrationConfigDescriptor != null) {
      integrationConfigDescriptor.getRootState().clearErrors();
    }
  }

  protected IntegrationResponse execute(SimpleConfiguration integrationConfiguration,
      SimpleConfiguration connectedSystemConfiguration,
      ExecutionContext executionContext) {

    String connectedSystemTemplateKey =
        connectedSystemConfiguration.toConfiguration().getConnectedSystemTemplateKey();
    if (OAUTH_CONNECTED_SYSTEM_TEMPLATE_KEY.equals(connectedSystemTemplateKey)) {
      return executeOAuth(integrationConfiguration, connectedSystemConfiguration, executionContext);
    }
    return executeClientCredentials(integrationConfiguration,
        connectedSystemConfiguration, executionContext);
  }

  protected IntegrationResponse executeOAuth(SimpleConfiguration integrationConfiguration,
      SimpleConfiguration connectedSystemConfiguration, ExecutionContext executionContext) {
    // Required fields are checked before any HTTP work, so missing input never reaches SharePoint.
    List<String> requiredFieldKeys =
        getMissingFieldKeys(integrationConfiguration);
    if (!requiredFieldKeys.isEmpty()) {
      return createMissingFieldResponse(executionContext, requiredFieldKeys);
    }

    final String resourceUrl = connectedSystemConfiguration.getValue("instanceUrl");

    IntegrationDesignerDiagnostic.IntegrationDesignerDiagnosticBuilder diagnosticBuilder =
        IntegrationDesignerDiagnostic.builder();

    // Stays null if getRequestSteps returns an empty list, and that null is what the method then
    // returns.
    IntegrationResponse integrationResponse = null;
    SharePointRequestFactory requestFactory = requestFactoryFunction.apply(executionContext);

    try (InternalHttpClient client = httpClientFactory.apply(
        executionContext.getProxyConfigurationData()
    )) {
      URL url = new URL(resourceUrl);
      URI uri = new URI(url.getProtocol(), url.getUserInfo(),
          url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());

      RequestStepContext context = new RequestStepContext(uri.toASCIIString(),
              integrationConfiguration, executionContext);
      for (RequestStep<RequestStepContext, RequestStepContext> requestSteps :
              getRequestSteps(requestFactory)) {

        // A fresh builder for each step means a diagnostic holds only the current step's request.
        // If a step throws, its own builder carries the error.
        diagnosticBuilder = IntegrationDesignerDiagnostic.builder();
        Request request = requestSteps.createRequest(context);
        diagnosticBuilder.addRequestDiagnostic(request.getRequestTab());
        HttpResponse endpointResponse = client.execute(request.getHttpRequest());
        integrationResponse = sharepointResponseMapper
                .mapResponse(endpointResponse,
                        diagnosticBuilder,
                        executionContext,
                        integrationConfiguration
                );
        // The first failing step ends the loop and later steps never run. Try-with-resources still
        // closes the client.
        if (!integrationResponse.isSuccess()) {
          return integrationResponse;
        }
        // Each step folds its successful response into the context the next step builds from.
        context = requestSteps.mapResponse(context, integrationResponse);
      }
    } catch (IOException | URISyntaxException | IllegalArgumentException e) {
      // Only oversized responses are logged. Every caught exception, logged or not, is then mapped
      // to an error response.
      if (e instanceof ResponseSizeException) {
        logger.error(e.getMessage() + "in: " + getClass().getSimpleName(), e);
      }
      return createIntegrationResponseForException(executionContext, diagnosticBuilder, e);
    }


    // On success this is the response of the last step.
    return integrationResponse;
  }

  private IntegrationResponse executeClientCredentials(
          SimpleConfiguration integrationConfigDescriptor,
          SimpleConfiguration connectedSystemConfigDescriptor,
          ExecutionContext executionContext) {
    // executeOAuth repeats the missing-field check, this time under the token-bearing context.
    TemplateResponse<IntegrationResponse> templateResponse =
        authAndDelegate(ec -> executeOAuth(
            integrationConfigDescriptor, connectedSystemConfigDescriptor, ec),
            connectedSystemConfigDescriptor.toConfiguration(), executionContext);
    if (templateResponse.isSuccess()) {
      // Removes the Authorization entry from successful results before returning them.
      return purgeAuthorizationToken(templateResponse.getResponse());
    } else {
      // Reached when authorization fails, or when the token expired on every attempt. The
      // execution error becomes the response error and the design error becomes the diagnostic.
      return IntegrationResponse.forError(templateResponse.getExecutionError())
          .withDiagnostic(IntegrationDesignerDiagnostic.builder()
              .addErrorDiagnostic(templateResponse.getDesignError()).build())
          .build();
    }
  }

  protected abstract List<RequestStep<RequestStepContext, RequestStepContext>> getRequestSteps(
      SharePointRequestFactory requestFactory);

  protected abstract List<String> getMissingFieldKeys(
      SimpleConfiguration integrationConfiguration);

  protected BooleanPropertyDescriptor getSubsiteCheckbox(SharePointLocalizer localizer) {
    return booleanProperty(SUBSITE_CHECKBOX_KEY)
           .label(localizer.getText("integration.subsiteCheckbox.label"))
           .displayMode(BooleanDisplayMode.CHECKBOX)
           .isRequired(false)
           .isExpressionable(false)
           .refresh(RefreshPolicy.ALWAYS)
           .build();
  }

  protected TextPropertyDescriptor getSubsiteTextDescriptor(
      SimpleConfiguration integrationConfiguration, SharePointLocalizer localizer) {
    // The subsite text field is hidden and optional unless the subsite checkbox is ticked. Once
    // shown, it is required.
    boolean requireSubsite = requireSubsite(integrationConfiguration);

    return textProperty(SUBSITE_KEY)
           .label(localizer.getText("integration.subsite.label"))
           .placeholder("Engineering")
           .isHidden(!requireSubsite)
           .isRequired(requireSubsite)
           .isExpressionable(true)
           .build();
  }

  private IntegrationResponse createMissingFieldResponse(ExecutionContext executionContext,
                                                        List<String> keys) {
    SharePointLocalizer executionLocalizer =
        new SharePointLocalizer(executionContext.getExecutionLocale());
    SharePointLocalizer designerLocalizer =
        new SharePointLocalizer(executionContext.getDesignerLocale());
    // Labels come from the designer locale, using the key pattern "integration.%s.label".
    // "folderPath" looks up "integration.folderPath.label".
    List<String> labels = keys
                                   .stream()
                                   .map(k -> designerLocalizer
                                                     .getText(String.format("integration.%s.label", k)))
                                   .collect(Collectors.toList());
    String missingFieldList = String.join(", ", labels);
    // One parameter array, the comma-joined labels, fills the title, detail and message alike.
    final Object[] params = {missingFieldList};
    ErrorTuple.ErrorParameters errorParameters = ErrorTuple.createErrorParameters();
    errorParameters.titleParameters(params)
                     .detailParameters(params)
                     .messageParameters(params);
    // Exactly one missing label picks "error.emptySingular"; two or more pick "error.emptyPlural".
    final String errorKey = labels.size() == 1 ? "error.emptySingular" : "error.emptyPlural";
    ErrorTuple<IntegrationError> missingFieldErrors = new ErrorTuple<>(
        errorKey, ErrorBuilder.getInstance(), executionLocalizer,
        designerLocalizer, errorParameters);
    IntegrationDesignerDiagnostic diagnostic =
        IntegrationDesignerDiagnostic.builder()
            .addErrorDiagnostic(missingFieldErrors.getDesignerError())
            .build();
    return IntegrationResponse.forError(missingFieldErrors.getExecutionError())
        .withDiagnostic(diagnostic)
        .build();
  }

  private IntegrationResponse createIntegrationResponseForException(
      ExecutionContext executionContext,
      IntegrationDesignerDiagnostic.IntegrationDesignerDiagnosticBuilder diagnosticBuilder,
      Exception e) {
    // The mapper picks the localized error from the exception it is given.
    SharePointExceptionToIntegrationErrorMapper exceptionToIntegrationErrorMapper =
        new SharePointExceptionToIntegrationErrorMapper(executionContext);
    ErrorTuple<IntegrationError> integrationErrors =
        exceptionToIntegrationErrorMapper.getIntegrationErrorForException(e);

    // Adds the error to the builder, which may already hold the failing step's request tab, so the
    // diagnostic shows both.
    IntegrationDesignerDiagnostic diagnostic =
        diagnosticBuilder
            .addErrorDiagnostic(integrationErrors.getDesignerError())
            .build();

    return IntegrationResponse.forError(integrationErrors.getExecutionError())
        .withDiagnostic(diagnostic)
        .build();
  }

  protected boolean requireSubsite(
      SimpleConfiguration integrationConfiguration
  ) {
    // An unset checkbox yields false instead of unboxing null.
    return integrationConfiguration.getValue(SUBSITE_CHECKBOX_KEY)
        == null ? false : integrationConfiguration.getValue(SUBSITE_CHECKBOX_KEY);
  }

  protected List<String> getMissingSubsite(SimpleConfiguration integrationConfiguration) {
    // The subsite is checked only when the checkbox is ticked. The result holds at most one key.
    return requireSubsite(integrationConfiguration)
      ? getMissingTextField(SUBSITE_KEY, integrationConfiguration)
      : ImmutableList.of();
  }

  protected List<String> getMissingTextField(String field,
      SimpleConfiguration integrationConfiguration) {
    String fieldValue = integrationConfiguration.getValue(field);
    // Null, empty or whitespace-only values give a one-element list with the field key. Otherwise
    // the list is empty, so callers can concatenate results.
    return (fieldValue == null || fieldValue.trim().isEmpty()) ? ImmutableList.of(field)
        : ImmutableList.of();
  }


  private <T> TemplateResponse<T> authAndDelegate(
      Function<ExecutionContext, T> templateMethod,
      ConfigurationDescriptor connectedSystemConfiguration,
      ExecutionContext executionContext
  ) {
    int attemptNumber = 0;
    // Credential inputs are read once and reused on every attempt.
    AbstractClientCredentialInputs inputs =
        AbstractClientCredentialInputs.fromConnectedSystem(connectedSystemConfiguration,
            executionContext);
    // Trace: on attempt 0 a token is fetched and the template throws ExpiredTokenException, so
    // attemptNumber becomes 1. A fresh token is fetched, and a second expiry exits the loop with
    // the expired-token error.
    while (attemptNumber < TOKEN_RETRIEVAL_ATTEMPTS) {
      AuthorizationResponse<IntegrationError> authorizationResponse =
          credentialsAuthenticatorFactory
              .getAuthenticator(connectedSystemConfiguration)
              .getAccessToken(inputs, executionContext);

      // An authorization failure returns at once without retrying.
      if (!authorizationResponse.isSuccess()) {
        return new TemplateResponse<>(
            authorizationResponse.getDesignError(), authorizationResponse.getExecutionError()
        );
      }

      ExecutionContextImpl usernamePasswordExecContext = new ExecutionContextImpl(
          executionContext, authorizationResponse.getAccessToken());
      try {
        // Only ExpiredTokenException leads to a retry. Any other exception propagates to the
        // caller.
        return new TemplateResponse<>(templateMethod.apply(usernamePasswordExecContext));
      } catch (ExpiredTokenException e) {
        attemptNumber++;
      }
    }
    // The design error is localized for the designer and the execution error for the execution
    // locale.
    return new TemplateResponse<>(
        getExpiredTokenError(executionContext.getDesignerLocale()),
        getExpiredTokenError(executionContext.getExecutionLocale())
    );
  }

  private IntegrationError getExpiredTokenError(Locale locale) {
    SharePointClientCredentialsLocalizer localizer =
        new SharePointClientCredentialsLocalizer(locale);
    return IntegrationError.builder()
        .title(localizer.getTitle("error.expiredToken"))
        .message(localizer.getMessage("error.expiredToken"))
        .detail(localizer.getDetail("error.expiredToken"))
        .build();
  }


  /**
   * Copies the diagnostic's request map without its "Authorization" key, which must match exactly.
   * The unmodifiable copy is stored back into the diagnostic's data map. The same response object
   * is returned, changed in place.
   */
  private IntegrationResponse purgeAuthorizationToken(IntegrationResponse integrationResponse) {
    IntegrationDesignerDiagnostic diagnostic = integrationResponse.getIntegrationDesignerDiagnostic();
    // With no diagnostic or no "request" entry, the response is returned unchanged.
    if (diagnostic == null || !diagnostic.getData().containsKey("request")) {
      return integrationResponse;
    }
    Map<String, Object> diagnosticData = diagnostic.getData();
    @SuppressWarnings("unchecked")
    Map<String, Object> request = (Map<String, Object>) diagnosticData.get("request");
    Map<String, Object> newRequest = new HashMap<>(request);
    newRequest.remove("Authorization");
    diagnosticData.put("request", Collections.unmodifiableMap(newRequest));
    return integrationResponse;

  }

  private SimpleConfiguration getIntegrationDescriptorWithErrors(
      SimpleConfiguration integrationConfigDescriptor, ExecutionContext executionContext,
      List<String> errors) {
    ConfigurationDescriptor configurationDescriptor = integrationConfigDescriptor.toConfiguration();
    // The error strings are attached to the root state, and the descriptor is then rewrapped into
    // a SimpleConfiguration.
    configurationDescriptor.getRootState().setErrors(errors);

    SimpleConfiguration config = SimpleConfiguration.from(
        configurationDescriptor,
        null,
        executionContext);
    return config;
  }

  /**
   * Holds either a delegated result or a design/execution error pair. Success means both errors
   * are null, so a null response still counts as success.
   */
  private static class TemplateResponse<T> {
    T response;
    IntegrationError designError;
    IntegrationError executionError;

    public TemplateResponse(T response) {
      this.response = response;
    }

    public TemplateResponse(IntegrationError designError, IntegrationError executionError) {
      this.designError = designError;
      this.executionError = executionError;
    }

    public boolean isSuccess() {
      return designError == null && executionError == null;
    }

    public T getResponse() {
      return response;
    }

    public IntegrationError getDesignError() {
      return designError;
    }

    public IntegrationError getExecutionError() {
      return executionError;
    }
  }


}
