/*
 * Fetches the result of one RPA execution by its id. At design time getConfiguration authenticates
 * against the connected system, builds a single required execution-id text field, and checks a
 * typed, non-expression value against VALIDATION_PATTERN, attaching localized errors to that
 * field. At run time execute authenticates again, packs the host and API key into an AuthInfo,
 * builds a RetrieveExecutionResultRequest with the configured id, and hands it to the inherited
 * client together with a success mapper and a response-details provider. The authenticator,
 * mappers, validator, client and HTTP client factory are fixed at construction and passed to the
 * superclass, which the two entry points then rely on.
 */
package com.talsatra.connectedsystems.rpa.v1.templates;

import com.talsatra.bootstrap.http.InternalHttpClientBase;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.rpa.v1.shared.TalsatraRPALocalizer;
import com.talsatra.connectedsystems.rpa.v1.shared.auth.TalsatraRPAAuthenticator;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.AdaptedHttpResponse;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.Authenticator;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.HttpClientFactory;
import com.talsatra.connectedsystems.rpa.v1.shared.executors.execution.RetrieveExecutionResultsExecutor;
import com.talsatra.connectedsystems.rpa.v1.shared.mappers.AuthConfigMapper;
import com.talsatra.connectedsystems.rpa.v1.shared.mappers.execution.TalsatraRPAResponseDetailsProvider;
import com.talsatra.connectedsystems.rpa.v1.shared.mappers.execution.TalsatraRPASuccessMapper;
import com.talsatra.connectedsystems.rpa.v1.shared.model.AuthInfo;
import com.talsatra.connectedsystems.rpa.v1.shared.model.RetrieveExecutionResultRequest;
import com.talsatra.connectedsystems.rpa.v1.shared.parsers.AuthParser;
import com.talsatra.connectedsystems.rpa.v1.shared.utils.ExecuteClient;
import com.talsatra.connectedsystems.rpa.v1.shared.validations.AuthConfigValidator;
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

@TemplateId(name="TalsatraRPARetrieveExecutionResultIntegration")
public class TalsatraRPARetrieveExecutionResultIntegration extends AbstractTalsatraRPAIntegration<RetrieveExecutionResultRequest> {

    /**
     * Id given to the localizer, which expands it into the label, instruction, placeholder and
     * validation keys for the field.
     */
    private static final String EXECUTION_ID_I18N_KEY = "retrieveResult.executionId";
    /**
     * The same key names the field when it is built, when its state is looked up, and when its
     * value is read in validation and in execute, so all of these must agree.
     */
    public static final String EXECUTION_ID_PROPERTY_KEY = "executionId";

    // Execution ids have the form "<name>#<number>"
    private static final Pattern VALIDATION_PATTERN = Pattern.compile("^[a-z0-9\\-_.,()\\[\\]\\s]+#\\d+", Pattern.CASE_INSENSITIVE);

    /**
     * Default wiring: the authenticator and the superclass each get their own lambda that builds
     * an InternalHttpClientBase from the context's proxy settings, and the client is given
     * RetrieveExecutionResultsExecutor's constructor as its executor factory.
     */
    public TalsatraRPARetrieveExecutionResultIntegration() {
        super(new TalsatraRPAAuthenticator(proxyConfig -> new InternalHttpClientBase(ProxyDataConverter.convert(proxyConfig)), new AuthParser()),
              new AuthConfigMapper(),
              new AuthConfigValidator(),
              new ExecuteClient<>(RetrieveExecutionResultsExecutor::new),
              proxyConfig -> new InternalHttpClientBase(ProxyDataConverter.convert(proxyConfig)));
    }

    /**
     * Lets tests inject every collaborator instead of the defaults built by the no-argument
     * constructor.
     */
    @VisibleForTesting
    public TalsatraRPARetrieveExecutionResultIntegration(Authenticator<String> authenticator,
                                                       AuthConfigMapper authMapper,
                                                       AuthConfigValidator authValidator,
                                                       ExecuteClient<RetrieveExecutionResultRequest, AdaptedHttpResponse> client,
                                                       HttpClientFactory httpClientFactory) {
        super(authenticator, authMapper, authValidator, client, httpClientFactory);
    }

    @Override
    protected SimpleConfiguration getConfiguration(SimpleConfiguration integrationConfiguration,
                                                   SimpleConfiguration connectedSystemConfiguration,
                                                   PropertyPath propertyPath,
                                                   ExecutionContext executionContext) {
        List<String> errors = Lists.newArrayList();
        // Authentication failure is not fatal here: its messages land in errors and are set on the
        // configuration, and an absent key only locks the field.
        Optional<String> apiKey = authenticate(connectedSystemConfiguration, executionContext, errors, false);

        // Design-time text uses the designer's locale, while execute uses the execution locale.
        TalsatraRPALocalizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());
        integrationConfiguration.setProperties(
                textProperty(EXECUTION_ID_PROPERTY_KEY)
                        .label(localizer.getIntLabel(EXECUTION_ID_I18N_KEY))
                        .instructionText(localizer.getIntInstructions(EXECUTION_ID_I18N_KEY))
                        .placeholder(localizer.getIntPlaceholder(EXECUTION_ID_I18N_KEY))
                        .refresh(RefreshPolicy.ALWAYS)
                        .isRequired(true)
                        .isExpressionable(true)
                        .isReadOnly(!apiKey.isPresent())
                .build()
        ).setErrors(errors);

        // The root state is read to learn whether the value is a literal or an expression, which
        // decides whether it can be checked now.
        PropertyState propertyState = integrationConfiguration.toConfiguration().getRootState().
                getPropertyStateAtPath(new PropertyPath(EXECUTION_ID_PROPERTY_KEY));

        // Validation is skipped when the field state is missing, holds an expression whose value
        // is known only at run time, or is empty.
        if (propertyState != null &&
                !SystemType.EXPRESSION.equals(propertyState.getType().toSystemType()) &&
                !Strings.isNullOrEmpty((String) propertyState.getValue())) {

            List<String> validationErrors = Lists.newArrayList();
            String executionId = integrationConfiguration.getValue(EXECUTION_ID_PROPERTY_KEY);
            // matches() needs the whole string to fit: "Invoice Bot#42" passes, while "Invoice
            // Bot#", "#42" and "Bot#42x" all fail.
            if (!VALIDATION_PATTERN.matcher(executionId).matches()) {
                validationErrors.add(localizer.getIntValidationError(EXECUTION_ID_I18N_KEY));
            }

            // Errors are attached to the field itself; a valid id yields an empty list.
            return integrationConfiguration.setErrors(EXECUTION_ID_PROPERTY_KEY, validationErrors);
        }
        // When validation was skipped, the field's error list is set to empty.
        return integrationConfiguration.setErrors(EXECUTION_ID_PROPERTY_KEY, ImmutableList.of());
    }

    @Override
    protected IntegrationResponse execute(SimpleConfiguration integrationConfiguration,
                                       SimpleConfiguration connectedSystemConfiguration,
                                       ExecutionContext executionContext) {
        List<String> errors = Lists.newArrayList();
        // Here the flag is true, and an absent key ends the run with an error titled by the first
        // collected message; errors.get(0) throws if authenticate leaves the list empty.
        Optional<String> apiKey = authenticate(connectedSystemConfiguration, executionContext, errors, true);
        if (!apiKey.isPresent()) {
            return IntegrationResponse.forError(IntegrationError.builder().title(errors.get(0)).build()).build();
        }
        // The host comes from the connected system's static helper, not from the integration
        // configuration.
        AuthInfo authInfo = AuthInfo.builder()
                .host(TalsatraRPAConnectedSystem.getRpaHostAddress(executionContext))
                .apiKey(apiKey.get()).build();

        RetrieveExecutionResultRequest inputModel = RetrieveExecutionResultRequest.builder()
                .authInfo(authInfo)
                .executionId(integrationConfiguration.getValue(EXECUTION_ID_PROPERTY_KEY))
                .build();

        // The execution locale drives the response details, and the localizer factory itself is
        // passed on to the client as well.
        Localizer localizer = localizerFactory.apply(executionContext.getExecutionLocale());
        return client.execute(httpClientFactory, executionContext, localizerFactory,
                new TalsatraRPASuccessMapper(),
                new TalsatraRPAResponseDetailsProvider(localizer),
                inputModel);
    }
}
