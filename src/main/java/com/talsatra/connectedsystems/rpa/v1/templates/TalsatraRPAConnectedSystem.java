/*
 * Connected system template that collects an encrypted API key and tests it by authenticating. The
 * configuration form and the connection test both first read the plugin property
 * canCreateConnectedSystem. Unless it parses as true, the form shows only a read-only message and
 * the test fails with a localized reason. Otherwise the test maps the configuration to a key and
 * validates it, then either authenticates or reports each missing field as a localized message.
 * The static getRpaHostAddress resolves the RPA host from plugin configuration, preferring the
 * internal address over host and port.
 */
package com.talsatra.connectedsystems.rpa.v1.templates;

import com.talsatra.auth.AuthorizationResponse;
import com.talsatra.bootstrap.http.InternalHttpClientBase;
import com.talsatra.connectedsystems.rpa.v1.shared.TalsatraRPALocalizer;
import com.talsatra.connectedsystems.rpa.v1.shared.auth.TalsatraRPAAuthenticator;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.Authenticator;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.ConfigurationMapper;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.Validator;
import com.talsatra.connectedsystems.rpa.v1.shared.mappers.AuthConfigMapper;
import com.talsatra.connectedsystems.rpa.v1.shared.parsers.AuthParser;
import com.talsatra.connectedsystems.rpa.v1.shared.validations.AuthConfigValidator;
import com.talsatra.connectedsystems.rpa.v1.shared.validations.ValidationResult;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.simplified.sdk.connectiontesting.SimpleTestableConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.EncryptedTextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;
import com.talsatra.connectedsystems.templates.shared.ProxyDataConverter;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * This Connected System collects the API key and tests the connection by authenticating with it
 */
public class TalsatraRPAConnectedSystem extends SimpleTestableConnectedSystemTemplate {
  public static final String CANNOT_CREATE_CS_KEY = "cannotCreate";
  /**
   * Boolean.parseBoolean makes any value other than "true", in any case, block creation, and that
   * includes an absent property.
   */
  public static final String CAN_CREATE_CS = "canCreateConnectedSystem";
  public static final String HOST_PLUGIN_KEY = "hostAndPort";
  /**
   * Read first by getRpaHostAddress. HOST_PLUGIN_KEY is only a fallback.
   */
  public static final String RPA_INTERNAL_ADDRESS_KEY = "rpa.internal.addr";

  public static final String API_KEY_KEY = "apiKey";

  private final Authenticator<String> authenticator;
  private final ConfigurationMapper<String> authMapper;
  private final Validator<String> authValidator;


  private final Function<Locale, TalsatraRPALocalizer> localizerFactory;

  /**
   * If rpa.internal.addr is null or "" the hostAndPort value is returned instead, and if both are
   * absent the result is null. The property values must be Strings or the casts throw.
   */
  public static String getRpaHostAddress(final ExecutionContext executionContext) {
    String host = (String) executionContext.getPluginConfiguration().getProperty(RPA_INTERNAL_ADDRESS_KEY);

    if (Strings.isNullOrEmpty(host)) {
      host = (String) executionContext.getPluginConfiguration().getProperty(HOST_PLUGIN_KEY);
    }
    return host;
  }

  public TalsatraRPAConnectedSystem() {
    // The authenticator gets a function that builds an InternalHttpClientBase from converted proxy
    // data, and AuthParser to pull invocationResult from its response.
    this(new TalsatraRPAAuthenticator(data -> new InternalHttpClientBase(ProxyDataConverter.convert(data)), new AuthParser()),
        new AuthConfigMapper(), new AuthConfigValidator());
  }

  /**
   * The localizer factory is not a parameter, so even injected instances use
   * TalsatraRPALocalizer.createInstance.
   */
  @VisibleForTesting
  public TalsatraRPAConnectedSystem(final Authenticator<String> authenticator, final ConfigurationMapper<String> authMapper, final Validator<String> authValidator) {
    this.authenticator = authenticator;
    this.authMapper = authMapper;
    this.authValidator = authValidator;
    this.localizerFactory = TalsatraRPALocalizer::createInstance;
  }

  @Override
  protected SimpleConfiguration getConfiguration(final SimpleConfiguration configuration, final ExecutionContext executionContext) {
    // Made before the branch because both forms take their text from it, always in the designer's
    // locale.
    final TalsatraRPALocalizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());

    if (!Boolean.parseBoolean((String) executionContext.getPluginConfiguration().getProperty(CAN_CREATE_CS))) {
      // When creating this connected system is not allowed, show a read-only message explaining why
      // instead of the API key field
      return configuration.setProperties(textProperty(CANNOT_CREATE_CS_KEY).isReadOnly(true).build())
          .setValue(CANNOT_CREATE_CS_KEY, localizer.getCsLabel(CANNOT_CREATE_CS_KEY));

    } else {
      // The key field is required, encrypted, and customizable on import, with label and
      // description localized under the same key name.
      return configuration.setProperties(encryptedTextProperty(API_KEY_KEY).label(localizer.getCsLabel(API_KEY_KEY)).description(localizer.getCsDescription(API_KEY_KEY)).isRequired(true).isImportCustomizable(true).build());
    }
  }

  @Override
  protected TestConnectionResult testConnection(final SimpleConfiguration configuration, final ExecutionContext executionContext) {
    // Mirrors the check in getConfiguration, so no connection is attempted while creation is
    // blocked. The error text is the description entry, not the label shown in the form.
    if (!Boolean.parseBoolean((String) executionContext.getPluginConfiguration().getProperty(CAN_CREATE_CS))) {
      final TalsatraRPALocalizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());
      return TestConnectionResult.error(localizer.getCsDescription(CANNOT_CREATE_CS_KEY));
    }

    // Validating before authenticating means an empty key is reported locally and never sent to
    // the authenticator.
    final String authConfig = authMapper.map(configuration);
    final ValidationResult validationResult = authValidator.isValid(authConfig);

    if (validationResult.isValid()) {
      final AuthorizationResponse<IntegrationError> authResponse = authenticator.authenticate(authConfig, executionContext);
      // On failure only the title of the design error reaches the user.
      return authResponse.isSuccess() ? TestConnectionResult.success() : TestConnectionResult.error(authResponse.getDesignError().getTitle());
    } else {
      final TalsatraRPALocalizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());
      // Each missing field name, for example "apiKey" from AuthConfigValidator, becomes one
      // localized message, in the order it was added.
      final List<String> missingFields = validationResult.getMissingFields().stream().map(localizer::getCsValidationError).collect(Collectors.toList());
      return TestConnectionResult.error(missingFields);
    }
  }
}
