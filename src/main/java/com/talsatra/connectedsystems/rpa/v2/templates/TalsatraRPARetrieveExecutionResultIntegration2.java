/*
 * Builds the design-time form and the run step for an integration that fetches the result of one
 * execution by its id. getConfiguration authenticates against the connected system, shows a single
 * required execution-id text field that stays read-only until an API key is obtained, and checks a
 * literal value against VALIDATION_PATTERN. execute authenticates again, turns a failure into an
 * error response built from the first collected message, and otherwise packs host, key and
 * execution id into a request. That request goes to the shared ExecuteClient with a success mapper
 * and a localized response-details provider.
 */
package com.talsatra.connectedsystems.rpa.v2.templates;

import com.talsatra.bootstrap.http.InternalHttpClientBase;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.rpa.v2.shared.TalsatraRPALocalizer;
import com.talsatra.connectedsystems.rpa.v2.shared.auth.TalsatraRPAAuthenticator;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.AdaptedHttpResponse;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.Authenticator;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.HttpClientFactory;
import com.talsatra.connectedsystems.rpa.v2.shared.executors.execution.RetrieveExecutionResultsExecutor;
import com.talsatra.connectedsystems.rpa.v2.shared.mappers.AuthConfigMapper;
import com.talsatra.connectedsystems.rpa.v2.shared.mappers.execution.TalsatraRPAResponseDetailsProvider;
import com.talsatra.connectedsystems.rpa.v2.shared.mappers.execution.TalsatraRPASuccessMapper;
import com.talsatra.connectedsystems.rpa.v2.shared.model.AuthInfo;
import com.talsatra.connectedsystems.rpa.v2.shared.model.RetrieveExecutionResultRequest;
import com.talsatra.connectedsystems.rpa.v2.shared.parsers.AuthParser;
import com.talsatra.connectedsystems.rpa.v2.shared.utils.ExecuteClient;
import com.talsatra.connectedsystems.rpa.v2.shared.validations.AuthConfigValidator;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.RefreshPolicy;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.talsatra.connectedsystems.templates.shared.ProxyDataConverter;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

@TemplateId(name = "TalsatraRPARetrieveExecutionResultIntegration", majorVersion = 2)
public class TalsatraRPARetrieveExecutionResultIntegration2 extends AbstractTalsatraRPAIntegration<RetrieveExecutionResultRequest> {
  /**
   * One i18n key supplies the field's label, instructions, placeholder and validation message.
   */
  private static final String EXECUTION_ID_I18N_KEY = "retrieveResult.executionId";
  /**
   * The same key names the field when it is built, when its value is read back and when errors are
   * attached to it.
   */
  public static final String EXECUTION_ID_PROPERTY_KEY = "executionId";

  // Execution ids have the form "<name>#<number>"
  private static final Pattern VALIDATION_PATTERN = Pattern.compile("^[a-z0-9\\-_.,()\\[\\]\\s]+#\\d+", Pattern.CASE_INSENSITIVE);

  /**
   * Wires the production dependencies; both the authenticator and the client factory build an
   * InternalHttpClientBase from the converted proxy data.
   */
  public TalsatraRPARetrieveExecutionResultIntegration2() {
    this(new TalsatraRPAAuthenticator(proxy -> new InternalHttpClientBase(ProxyDataConverter.convert(proxy)), new AuthParser()),
        new AuthConfigMapper(),
        new AuthConfigValidator(),
        new ExecuteClient<>(RetrieveExecutionResultsExecutor::new),
        proxy -> new InternalHttpClientBase(ProxyDataConverter.convert(proxy)));
  }

  /**
   * Lets callers inject their own authenticator, mappers, client and HTTP factory in place of the
   * defaults.
   */
  @VisibleForTesting
  public TalsatraRPARetrieveExecutionResultIntegration2(final Authenticator<String> authenticator,
                                               final AuthConfigMapper authMapper,
                                               final AuthConfigValidator authValidator,
                                               final ExecuteClient<RetrieveExecutionResultRequest, AdaptedHttpResponse> client,
                                               final HttpClientFactory httpClientFactory) {
    super(authenticator, authMapper, authValidator, client, httpClientFactory);
  }

  protected SimpleConfiguration getConfiguration(final SimpleConfiguration integrationConfiguration,
                                                 final SimpleConfiguration connectedSystemConfiguration,
                                                 final PropertyPath propertyPath,
                                                 final ExecutionContext executionContext) {
    // Collects authentication messages, which are attached to the whole configuration through
    // setErrors(errors) below.
    final List<String> errors = Lists.newArrayList();
    // Passes false here while execute passes true for the same parameter.
    final Optional<String> apiKey = authenticate(connectedSystemConfiguration, executionContext, errors, false);
    // Design-time text uses the designer's locale, whereas execute uses the execution locale.
    final TalsatraRPALocalizer localizer = this.localizerFactory.apply(executionContext.getDesignerLocale());

    integrationConfiguration.setProperties(textProperty(EXECUTION_ID_PROPERTY_KEY)
            .label(localizer.getIntLabel(EXECUTION_ID_I18N_KEY))
            .instructionText(localizer.getIntInstructions(EXECUTION_ID_I18N_KEY))
            .placeholder(localizer.getIntPlaceholder(EXECUTION_ID_I18N_KEY))
            .refresh(RefreshPolicy.ALWAYS)
            .isRequired(true)
            .isExpressionable(true)
            .isReadOnly(!apiKey.isPresent())
            .build())
        .setErrors(errors);

    // Reads the field's state back from the configuration to decide whether its value should be
    // checked.
    final PropertyState propertyState = integrationConfiguration.toConfiguration()
        .getRootState()
        .getPropertyStateAtPath(new PropertyPath(EXECUTION_ID_PROPERTY_KEY));
    // Missing fields, expression-typed values and null or empty text skip the pattern check, and
    // the empty list clears any earlier error on the field.
    if (propertyState == null || SystemType.EXPRESSION.equals(propertyState.getType().toSystemType()) || Strings.isNullOrEmpty((String) propertyState.getValue())) {
      return integrationConfiguration.setErrors(EXECUTION_ID_PROPERTY_KEY, ImmutableList.of());
    }

    final List<String> validationErrors = Lists.newArrayList();
    final String executionId = integrationConfiguration.getValue(EXECUTION_ID_PROPERTY_KEY);
    // matches() needs the whole string to fit the pattern. For example, "Invoice run (2)#15"
    // passes, while "job#abc" fails because digits must follow '#', and "#5" fails because the
    // name part needs at least one character.
    if (!VALIDATION_PATTERN.matcher(executionId).matches()) {
      validationErrors.add(localizer.getIntValidationError(EXECUTION_ID_I18N_KEY));
    }

    // An empty list clears an error left by an earlier invalid value.
    return integrationConfiguration.setErrors(EXECUTION_ID_PROPERTY_KEY, validationErrors);
  }

  protected IntegrationResponse execute(final SimpleConfiguration integrationConfiguration,
                                        final SimpleConfiguration connectedSystemConfiguration,
                                        final ExecutionContext executionContext) {
    final List<String> errors = Lists.newArrayList();
    // The true flag differs from the false passed at design time.
    final Optional<String> apiKey = authenticate(connectedSystemConfiguration, executionContext, errors, true);
    if (!apiKey.isPresent()) {
      // Depends on authenticate recording at least one message whenever it returns empty; the
      // first message becomes the error title.
      return IntegrationResponse.forError(IntegrationError.builder().title(errors.get(0)).build()).build();
    }

    // The host comes from the execution context, and the key comes from the successful
    // authentication.
    final AuthInfo authInfo = AuthInfo.builder()
        .host(TalsatraRPAConnectedSystem.getRpaHostAddress(executionContext))
        .apiKey(apiKey.get())
        .build();
    final RetrieveExecutionResultRequest inputModel = RetrieveExecutionResultRequest.builder()
        .authInfo(authInfo)
        .executionId(integrationConfiguration.getValue(EXECUTION_ID_PROPERTY_KEY))
        .build();

    // Response details are localized for the execution locale.
    final Localizer localizer = this.localizerFactory.apply(executionContext.getExecutionLocale());

    // The client performs the HTTP call; the success mapper and details provider shape the
    // IntegrationResponse returned here.
    return this.client.execute(httpClientFactory, executionContext, localizerFactory, new TalsatraRPASuccessMapper(), new TalsatraRPAResponseDetailsProvider(localizer), inputModel);
  }
}
