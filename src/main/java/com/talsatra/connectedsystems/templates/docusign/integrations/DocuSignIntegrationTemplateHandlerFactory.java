package com.talsatra.connectedsystems.templates.docusign.integrations;

import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templates.docusign.DocuSignConstant;
import com.talsatra.connectedsystems.templates.docusign.docusignjwt.DocuSignJWTGrantAuthenticator;

import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;

/**
 * Picks the handler for a connected system type. Only the JWT grant connected system has one; the
 * basic auth and OAuth ones run the integration directly.
 */
public class DocuSignIntegrationTemplateHandlerFactory {

  private final Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory;
  private final Function<Locale, Localizer> localizerFactory;

  public DocuSignIntegrationTemplateHandlerFactory(
      final Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
      final Function<Locale, Localizer> localizerFactory) {
    this.httpClientFactory = httpClientFactory;
    this.localizerFactory = localizerFactory;
  }

  /**
   * @param connectedSystemTemplateKey the template ID of the integration's connected system
   * @return the handler for that connected system, or empty when it needs none
   */
  public Optional<DocuSignIntegrationTemplateHandler> getHandler(final String connectedSystemTemplateKey) {
    if (DocuSignConstant.ConnectedSystem.JWT_GRANT_CONNECTED_SYSTEM_TEMPLATE_KEY.equals(connectedSystemTemplateKey)) {
      return Optional.of(new JwtDocuSignIntegrationTemplateHandlerImpl(
          new DocuSignJWTGrantAuthenticator(httpClientFactory, localizerFactory)));
    }
    return Optional.empty();
  }
}
