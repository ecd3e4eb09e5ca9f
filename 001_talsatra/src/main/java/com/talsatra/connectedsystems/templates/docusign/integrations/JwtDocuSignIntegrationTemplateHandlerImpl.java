package com.talsatra.connectedsystems.templates.docusign.integrations;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.PluginConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.diagnostics.IntegrationDesignerDiagnostic;
import com.talsatra.connectedsystems.templateframework.sdk.services.DocumentDownloadService;
import com.talsatra.connectedsystems.templates.docusign.docusignjwt.DocuSignJWTGrantAuthenticator;
import com.talsatra.connectedsystems.templates.docusign.docusignjwt.JWTGrantInputs;
import com.talsatra.connectedsystems.templates.shared.JWTGrantAuthResponse;

import java.util.Locale;
import java.util.Optional;

/**
 * Gets an access token by the JWT grant before each run and hands it to the integration as the
 * context's access token, where the OAuth connected system has the platform's token.
 */
public class JwtDocuSignIntegrationTemplateHandlerImpl implements DocuSignIntegrationTemplateHandler {

  private final DocuSignJWTGrantAuthenticator authenticator;

  public JwtDocuSignIntegrationTemplateHandlerImpl(final DocuSignJWTGrantAuthenticator authenticator) {
    this.authenticator = authenticator;
  }

  /**
   * A failed grant ends the run with the grant's error; the integration is not called.
   */
  @Override
  public IntegrationResponse execute(final DocuSignIntegrationTemplate template,
      final SimpleConfiguration integrationConfiguration, final SimpleConfiguration connectedSystemConfiguration,
      final ExecutionContext executionContext) {
    final JWTGrantAuthResponse<IntegrationError> authResponse = authenticator.getAuthResponse(
        JWTGrantInputs.fromConnectedSystem(connectedSystemConfiguration), executionContext);
    if (!authResponse.isSuccess()) {
      return IntegrationResponse.forError(authResponse.getExecutionError())
          .withDiagnostic(IntegrationDesignerDiagnostic.builder().addErrorDiagnostic(authResponse.getDesignError()).build())
          .build();
    }
    return template.executeIntegration(integrationConfiguration, connectedSystemConfiguration,
        new JwtExecutionContext(executionContext, authResponse.getAccessToken()));
  }

  /**
   * The platform's context with the token of the JWT grant as its access token.
   */
  private static final class JwtExecutionContext implements ExecutionContext {

    private final ExecutionContext executionContext;
    private final String accessToken;

    private JwtExecutionContext(final ExecutionContext executionContext, final String accessToken) {
      this.executionContext = executionContext;
      this.accessToken = accessToken;
    }

    @Override
    public Locale getDesignerLocale() {
      return executionContext.getDesignerLocale();
    }

    @Override
    public Locale getExecutionLocale() {
      return executionContext.getExecutionLocale();
    }

    @Override
    public boolean isDiagnosticsEnabled() {
      return executionContext.isDiagnosticsEnabled();
    }

    @Override
    public boolean hasAccessToConnectedSystem() {
      return executionContext.hasAccessToConnectedSystem();
    }

    @Override
    public ProxyConfigurationData getProxyConfigurationData() {
      return executionContext.getProxyConfigurationData();
    }

    @Override
    public Optional<String> getAccessToken() {
      return Optional.ofNullable(accessToken);
    }

    @Override
    public int getAttemptNumber() {
      return executionContext.getAttemptNumber();
    }

    @Override
    public DocumentDownloadService getDocumentDownloadService() {
      return executionContext.getDocumentDownloadService();
    }

    @Override
    public PluginConfiguration getPluginConfiguration() {
      return executionContext.getPluginConfiguration();
    }
  }
}
