/*
 * Connected system template for the RPA service. It builds the design form, tests the connection,
 * and offers a static lookup of the service host. A plugin toggle property decides both the form
 * and the test result. With the toggle off, the form shows only a read-only notice and every
 * connection test fails with the localized notice. With it on, the form asks for a required
 * encrypted API key. A test then maps, validates and authenticates that key. The default
 * constructor wires the concrete authenticator, mapper and validator; the other constructor
 * accepts substitutes.
 */
package com.talsatra.connectedsystems.rpa.v2.templates;

import com.talsatra.auth.AuthorizationResponse;
import com.talsatra.bootstrap.http.InternalHttpClientBase;
import com.talsatra.connectedsystems.rpa.v2.shared.TalsatraRPALocalizer;
import com.talsatra.connectedsystems.rpa.v2.shared.auth.TalsatraRPAAuthenticator;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.Authenticator;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.ConfigurationMapper;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.Validator;
import com.talsatra.connectedsystems.rpa.v2.shared.mappers.AuthConfigMapper;
import com.talsatra.connectedsystems.rpa.v2.shared.parsers.AuthParser;
import com.talsatra.connectedsystems.rpa.v2.shared.validations.AuthConfigValidator;
import com.talsatra.connectedsystems.rpa.v2.shared.validations.ValidationResult;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.simplified.sdk.connectiontesting.SimpleTestableConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;
import com.talsatra.connectedsystems.templates.shared.ProxyDataConverter;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.stream.Collectors;

@TemplateId(name = "TalsatraRPAConnectedSystem")
public class TalsatraRPAConnectedSystem extends SimpleTestableConnectedSystemTemplate {

	/**
	 * Key of the read-only notice shown when creating a connected system is switched off; the same
	 * key selects its localized label and description.
	 */
	public static final String CANNOT_CREATE_CS_KEY = "cannotCreate";
	//Toggle plugin property
	public static final String CAN_CREATE_CS = "canCreateConnectedSystem";

	//Plugin properties
	public static final String HOST_PLUGIN_KEY = "hostAndPort";
	/**
	 * Plugin property preferred over HOST_PLUGIN_KEY when looking up the service host.
	 */
	public static final String RPA_INTERNAL_ADDRESS_KEY = "rpa.internal.addr";

	//Connected system properties
	public static final String API_KEY_KEY = "apiKey";

	/**
	 * Turns the API key into an authorization response, used only by testConnection here.
	 */
	private final Authenticator<String> authenticator;
	private final ConfigurationMapper<String> authMapper;
	private final Validator<String> authValidator;
	private final Function<Locale, TalsatraRPALocalizer> localizerFactory;

	/**
	 * An empty or missing internal address falls back to the host-and-port property, which is
	 * returned as is, even if it is also null.
	 */
	public static String getRpaHostAddress(ExecutionContext executionContext) {
		String host = (String) executionContext.getPluginConfiguration().getProperty(RPA_INTERNAL_ADDRESS_KEY);
		if (Strings.isNullOrEmpty(host)) {
			host = (String) executionContext.getPluginConfiguration().getProperty(HOST_PLUGIN_KEY);
		}
		return host;
	}

	/**
	 * The authenticator gets a factory that builds an internal HTTP client from converted proxy
	 * data and parses the auth response with AuthParser.
	 */
	public TalsatraRPAConnectedSystem() {
		this(
			new TalsatraRPAAuthenticator(data -> new InternalHttpClientBase(ProxyDataConverter.convert(data)), new AuthParser()),
			new AuthConfigMapper(), new AuthConfigValidator());
	}

	@VisibleForTesting
	public TalsatraRPAConnectedSystem(Authenticator<String> authenticator, ConfigurationMapper<String> authMapper, Validator<String> authValidator) {
		this.authenticator = authenticator;
		this.authMapper = authMapper;
		this.authValidator = authValidator;
		this.localizerFactory = TalsatraRPALocalizer::createInstance;
	}

	@Override
	protected SimpleConfiguration getConfiguration(SimpleConfiguration configuration, ExecutionContext executionContext) {

		TalsatraRPALocalizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());

		// Boolean.parseBoolean yields false for a missing property or any text other than "true"
		// (ignoring case), so creation stays off unless explicitly enabled.
		Boolean isCreatable = Boolean.parseBoolean((String) executionContext.getPluginConfiguration().getProperty(CAN_CREATE_CS));

		if (!isCreatable) {

			// Replaces the whole form with a single read-only text field and fills it with the
			// localized notice, so no API key can be entered.
			return configuration.setProperties(
				textProperty(CANNOT_CREATE_CS_KEY)
					.isReadOnly(true)
					.build()
			).setValue(CANNOT_CREATE_CS_KEY, localizer.getCsLabel(CANNOT_CREATE_CS_KEY));
		}

		// The key is stored as an encrypted property and may be customized on import.
		return	configuration.setProperties(
			encryptedTextProperty(API_KEY_KEY)
				.label(localizer.getCsLabel(API_KEY_KEY))
				.description(localizer.getCsDescription(API_KEY_KEY))
				.isRequired(true)
				.isImportCustomizable(true)
				.build()
		);
	}

	@Override
	protected TestConnectionResult testConnection(SimpleConfiguration configuration, ExecutionContext executionContext) {
		// Reads the same toggle as getConfiguration, so a form without the key field also always
		// fails its connection test.
		Boolean isCreatable = Boolean.parseBoolean((String) executionContext.getPluginConfiguration().getProperty(CAN_CREATE_CS));

		if (!isCreatable) {
			TalsatraRPALocalizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());
			// The error text is the notice's localized description, not its label.
			return TestConnectionResult.error(localizer.getCsDescription(CANNOT_CREATE_CS_KEY));
		}

		String authConfig = authMapper.map(configuration);
		ValidationResult validationResult = authValidator.isValid(authConfig);

		if (validationResult.isValid()) {
			// The remote call happens only after the key has passed validation. On failure, only
			// the design error's title is shown.
			AuthorizationResponse<IntegrationError> authResponse = authenticator.authenticate(authConfig, executionContext);
			return authResponse.isSuccess() ? TestConnectionResult.success() : TestConnectionResult.error(authResponse.getDesignError().getTitle());
		} else {
			TalsatraRPALocalizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());
			// Each missing field name becomes its own localized message, e.g. an empty key gives
			// ["apiKey"] and so one message.
			List<String> missingFields = validationResult.getMissingFields().stream().map(localizer::getCsValidationError).collect(Collectors.toList());
			return TestConnectionResult.error(missingFields);
		}
	}
}
