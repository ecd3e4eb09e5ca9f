/*
 * Base for integrations that call the RPA service with an API key taken from the connected system.
 * The authenticator, execute client, HTTP client factory and localizer factory are exposed to
 * subclasses. The auth mapper and validator stay private and are only used through authenticate. A
 * subclass calls authenticate first. If it gets a key, it can go on to run the call through the
 * client. If the result is empty, a localized error has already been added to the caller's list.
 */
package com.talsatra.connectedsystems.rpa.v2.templates;

import com.talsatra.connectedsystems.rpa.v2.shared.TalsatraRPALocalizer;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.AdaptedHttpResponse;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.Authenticator;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.ConfigurationMapper;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.HttpClientFactory;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.Validator;
import com.talsatra.connectedsystems.rpa.v2.shared.utils.ExecuteClient;
import com.talsatra.connectedsystems.rpa.v2.shared.validations.ValidationResult;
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
	protected final ExecuteClient<TInput, AdaptedHttpResponse> client;
	protected final HttpClientFactory httpClientFactory;
	protected final Function<Locale, TalsatraRPALocalizer> localizerFactory;
	private final ConfigurationMapper<String> authMapper;
	private final Validator<String> authValidator;

	@VisibleForTesting
	public AbstractTalsatraRPAIntegration(
		Authenticator<String> authenticator, ConfigurationMapper<String> authMapper,
		Validator<String> authValidator, ExecuteClient<TInput, AdaptedHttpResponse> client,
		HttpClientFactory httpClientFactory
	) {
		this.authenticator = authenticator;
		this.authMapper = authMapper;
		this.authValidator = authValidator;
		this.client = client;
		this.httpClientFactory = httpClientFactory;
		// The localizer factory is fixed here and not injectable, unlike the other collaborators.
		this.localizerFactory = TalsatraRPALocalizer::createInstance;
	}

	/**
	 * Adds at most one entry to the caller-owned errorList. The same generic message is used no
	 * matter which fields were missing. onExecute is unboxed, so it must not be null.
	 */
	protected Optional<String> authenticate(
		SimpleConfiguration connectedSystemConfiguration, ExecutionContext executionContext,
		List<String> errorList, Boolean onExecute
	) {
		String apiKey = authMapper.map(connectedSystemConfiguration);
		ValidationResult validationResult = authValidator.isValid(apiKey);
		if (!validationResult.isValid()) {
			// Runtime calls are localized for the execution locale, design-time calls for the
			// designer locale.
			Locale locale = onExecute ? executionContext.getExecutionLocale() : executionContext.getDesignerLocale();
			TalsatraRPALocalizer localizer = localizerFactory.apply(locale);
			errorList.add(localizer.getIntValidationError("connectedSystemRequired"));
			return Optional.empty();
		}

		return Optional.of(apiKey);
	}
}
