/*
 * Base for RPA integration templates. It holds the collaborators subclasses need to authenticate
 * and run calls. authenticate maps the connected system configuration to an API key and checks it
 * with the validator, returning the key wrapped when valid. When the key is invalid, one localized
 * error is appended to the caller's list and an empty Optional comes back. The message's locale
 * depends on whether the check runs during execution or at design time.
 */
package com.talsatra.connectedsystems.rpa.v1.templates;

import com.talsatra.connectedsystems.rpa.v1.shared.TalsatraRPALocalizer;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.AdaptedHttpResponse;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.Authenticator;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.ConfigurationMapper;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.HttpClientFactory;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.Validator;
import com.talsatra.connectedsystems.rpa.v1.shared.utils.ExecuteClient;
import com.talsatra.connectedsystems.rpa.v1.shared.validations.ValidationResult;
import com.talsatra.connectedsystems.simplified.sdk.SimpleIntegrationTemplate;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;

public abstract class AbstractTalsatraRPAIntegration<TInput> extends SimpleIntegrationTemplate {
  protected final Authenticator<String> authenticator;
  private final ConfigurationMapper<String> authMapper;
  private final Validator<String> authValidator;
  protected final ExecuteClient<TInput, AdaptedHttpResponse> client;
  protected final HttpClientFactory httpClientFactory;
  /**
   * Fixed to createInstance rather than injected, so tests cannot swap the localizer through the
   * constructor.
   */
  protected final Function<Locale, TalsatraRPALocalizer> localizerFactory;

  @VisibleForTesting
  public AbstractTalsatraRPAIntegration(
      Authenticator<String> authenticator,
      ConfigurationMapper<String> authMapper,
      Validator<String> authValidator,
      ExecuteClient<TInput, AdaptedHttpResponse> client,
      HttpClientFactory httpClientFactory) {
    this.authenticator = authenticator;
    this.authMapper = authMapper;
    this.authValidator = authValidator;
    this.client = client;
    this.httpClientFactory = httpClientFactory;
    this.localizerFactory = TalsatraRPALocalizer::createInstance;
  }

  /**
   * errorList is changed in place. onExecute is unboxed only when validation fails, so a null
   * there throws NullPointerException just in that case.
   */
  protected Optional<String> authenticate(SimpleConfiguration connectedSystemConfiguration, ExecutionContext executionContext, List<String> errorList, Boolean onExecute) {
    final String apiKey = authMapper.map(connectedSystemConfiguration);

    final ValidationResult validationResult = authValidator.isValid(apiKey);
    if (!validationResult.isValid()) {
      // With onExecute true the runtime user's locale is used, and with false the designer's.
      final Locale locale = onExecute ? executionContext.getExecutionLocale() : executionContext.getDesignerLocale();
      final TalsatraRPALocalizer localizer = localizerFactory.apply(locale);
      // One generic message is added however many fields are missing, instead of one per field.
      errorList.add(localizer.getIntValidationError("connectedSystemRequired"));
      return Optional.empty();
    }

    return Optional.of(apiKey);
  }
}
