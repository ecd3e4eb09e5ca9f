// Stand-in: the platform's run of a connected system and an integration, from Designer to execution.
package stubs.host;

import com.talsatra.connectedsystems.simplified.sdk.oauth.SimpleOAuthConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestableConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.ExpiredTokenException;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConfigurationData;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Supplier;

/**
 * Runs a job as the platform would: the connected system's form filled in one value at a time,
 * its connection test, the OAuth sign-in, the integration's form, then the execution (once more
 * with a new token and the next attempt number when the token has expired).
 */
final class TemplateJob {

  private final Map<String, Object> job;
  private final Map<String, Object> output = new LinkedHashMap<>();
  private final HostDocuments documents = new HostDocuments();
  private final Map<String, Object> pluginProperties;
  private Optional<String> accessToken;
  private int attemptNumber = 1;

  @SuppressWarnings("unchecked")
  TemplateJob(final Map<String, Object> job) {
    this.job = job;
    this.pluginProperties = (Map<String, Object>) job.getOrDefault("pluginProperties", Collections.emptyMap());
    this.accessToken = Optional.ofNullable((String) job.get("accessToken"));
  }

  Map<String, Object> run() {
    try {
      runSteps();
    } catch (Stop stop) {
      output.put("error", stop.details);
    }
    return output;
  }

  private void runSteps() {
    final String csClass = (String) job.get("connectedSystem");
    if (csClass == null) {
      throw new Stop(Output.failure("connectedSystem", "The job names no connectedSystem"));
    }
    final ConnectedSystemTemplate connectedSystem = instantiate("connectedSystem", csClass, ConnectedSystemTemplate.class);
    final Map<String, Object> csOutput = new LinkedHashMap<>();
    csOutput.put("class", csClass);
    csOutput.put("templateKey", templateKey(connectedSystem.getClass()));
    output.put("connectedSystem", csOutput);
    final ConfigurationDescriptor csDescriptor = configure("connectedSystemValues", csOutput,
        (descriptor, path) -> connectedSystem.getConfigurationDescriptor(descriptor, path, context()));

    if (Boolean.TRUE.equals(job.get("testConnection"))) {
      if (!(connectedSystem instanceof TestableConnectedSystemTemplate)) {
        throw new Stop(Output.failure("testConnection", csClass + " is not a TestableConnectedSystemTemplate"));
      }
      final TestConnectionResult result = call("testConnection",
          () -> ((TestableConnectedSystemTemplate) connectedSystem).testConnection(csDescriptor, context()));
      final Map<String, Object> shown = new LinkedHashMap<>();
      shown.put("success", result.isSuccess());
      shown.put("errors", result.getErrors());
      output.put("testConnection", shown);
    }

    if (connectedSystem instanceof SimpleOAuthConnectedSystemTemplate) {
      signIn((SimpleOAuthConnectedSystemTemplate) connectedSystem, csDescriptor, accessToken.isPresent());
    }

    final String integrationClass = (String) job.get("integration");
    if (integrationClass == null) {
      return;
    }
    final IntegrationTemplate integration = instantiate("integration", integrationClass, IntegrationTemplate.class);
    final ConfigurationDescriptor connectedSystemForIntegration =
        csDescriptor.toBuilder().withConnectedSystemTemplateKey(templateKey(connectedSystem.getClass())).build();
    final Map<String, Object> integrationOutput = new LinkedHashMap<>();
    integrationOutput.put("class", integrationClass);
    output.put("integration", integrationOutput);
    // The integration's descriptor goes first, the connected system's second.
    final ConfigurationDescriptor integrationDescriptor = configure("integrationValues", integrationOutput,
        (descriptor, path) -> integration.getConfigurationDescriptor(descriptor, connectedSystemForIntegration, path,
            context()));

    if (Boolean.FALSE.equals(job.get("execute"))) {
      return;
    }
    IntegrationResponse response;
    try {
      response = execute(integration, integrationDescriptor, connectedSystemForIntegration);
    } catch (ExpiredTokenException expired) {
      output.put("expiredToken", Output.exception("execute", expired));
      attemptNumber++;
      if (connectedSystem instanceof SimpleOAuthConnectedSystemTemplate) {
        signIn((SimpleOAuthConnectedSystemTemplate) connectedSystem, csDescriptor, false);
      }
      response = execute(integration, integrationDescriptor, connectedSystemForIntegration);
    }
    final Map<String, Object> shown = new LinkedHashMap<>();
    shown.put("attempt", attemptNumber);
    shown.put("success", response.isSuccess());
    shown.put("result", Output.plain(response.getResult()));
    final IntegrationError error = response.getError();
    if (error != null) {
      final Map<String, Object> shownError = new LinkedHashMap<>();
      shownError.put("title", error.getTitle());
      shownError.put("message", error.getMessage());
      shownError.put("detail", error.getDetail());
      shown.put("error", shownError);
    }
    shown.put("diagnostic", response.getIntegrationDesignerDiagnostic() == null
        ? null : Output.plain(response.getIntegrationDesignerDiagnostic().getData()));
    output.put("execute", shown);
  }

  /**
   * Gets the template's first form, then enters the job's values in order, getting the form again
   * after each with the path of the changed property. The latest form is shown in the output.
   */
  @SuppressWarnings("unchecked")
  private ConfigurationDescriptor configure(final String valuesKey, final Map<String, Object> shown,
                                            final BiFunction<ConfigurationDescriptor, PropertyPath, ConfigurationDescriptor> refresh) {
    ConfigurationDescriptor descriptor = call(valuesKey, () -> refresh.apply(null, null));
    shown.put("descriptor", Forms.describe(descriptor));
    final Map<String, Object> values = (Map<String, Object>) job.getOrDefault(valuesKey, Collections.emptyMap());
    for (final Map.Entry<String, Object> value : values.entrySet()) {
      final PropertyPath path;
      try {
        path = Forms.set(descriptor, value.getKey(), value.getValue(), documents);
      } catch (IllegalArgumentException e) {
        throw new Stop(Output.failure(valuesKey + "/" + value.getKey(), e.getMessage()));
      }
      final ConfigurationDescriptor current = descriptor;
      descriptor = call(valuesKey + "/" + value.getKey(), () -> refresh.apply(current, path));
      shown.put("descriptor", Forms.describe(descriptor));
    }
    return descriptor;
  }

  /**
   * Shows the template's OAuth settings (not the secret) and, unless the token is given, signs in.
   */
  private void signIn(final SimpleOAuthConnectedSystemTemplate connectedSystem, final ConfigurationDescriptor descriptor,
                      final boolean tokenGiven) {
    final OAuthConfigurationData data = call("oauth", () -> connectedSystem.getOAuthConfiguration(descriptor, context()));
    final Map<String, Object> shown = new LinkedHashMap<>();
    shown.put("authUrl", data.getAuthUrl());
    shown.put("tokenUrl", data.getTokenUrl());
    shown.put("clientId", data.getClientId());
    shown.put("scope", data.getScope());
    output.put("oauth", shown);
    if (tokenGiven) {
      shown.put("accessToken", "given by the job");
      return;
    }
    try {
      accessToken = Optional.of(OAuthFlow.accessToken(data));
    } catch (OAuthFlow.Failure failure) {
      throw new Stop(failure.getDetails());
    } catch (IOException | RuntimeException e) {
      throw new Stop(Output.exception("oauth", e));
    }
    shown.put("accessToken", accessToken.get());
  }

  private IntegrationResponse execute(final IntegrationTemplate integration, final ConfigurationDescriptor integrationDescriptor,
                                      final ConfigurationDescriptor connectedSystemDescriptor) {
    Forms.fillDocuments(integrationDescriptor, documents);
    Forms.fillDocuments(connectedSystemDescriptor, documents);
    try {
      return integration.execute(integrationDescriptor, connectedSystemDescriptor, context());
    } catch (ExpiredTokenException expired) {
      if (attemptNumber > 1) {
        throw new Stop(Output.exception("execute", expired));
      }
      throw expired;
    } catch (RuntimeException | Error e) {
      throw new Stop(Output.exception("execute", e));
    }
  }

  private HostExecutionContext context() {
    return new HostExecutionContext(accessToken, attemptNumber, pluginProperties, documents);
  }

  /**
   * Runs a template call; what it throws stops the job and is shown.
   */
  private static <T> T call(final String step, final Supplier<T> templateCall) {
    try {
      return templateCall.get();
    } catch (RuntimeException | Error e) {
      throw new Stop(Output.exception(step, e));
    }
  }

  private static <T> T instantiate(final String step, final String className, final Class<T> kind) {
    final Object template;
    try {
      template = Class.forName(className).getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
      throw new Stop(Output.exception(step, e));
    }
    if (!kind.isInstance(template)) {
      throw new Stop(Output.failure(step, className + " is not a " + kind.getSimpleName()));
    }
    return kind.cast(template);
  }

  /**
   * @return the name of the class's @TemplateId, or its simple name when it has none
   */
  static String templateKey(final Class<?> templateClass) {
    final TemplateId id = templateClass.getAnnotation(TemplateId.class);
    return id != null ? id.name() : templateClass.getSimpleName();
  }

  /**
   * Ends the job; the details go into the output's "error".
   */
  private static final class Stop extends RuntimeException {

    private final Map<String, Object> details;

    Stop(final Map<String, Object> details) {
      super(String.valueOf(details.get("message")), null, false, false);
      this.details = details;
    }
  }
}
