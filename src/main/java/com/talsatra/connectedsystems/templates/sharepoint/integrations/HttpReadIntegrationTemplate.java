/*
 * Defines an integration that sends a GET to a SharePoint REST path the designer types in.
 * getOAuthConfiguration declares a read-only method field pinned to "GET" and a required path
 * field that accepts expressions. getMissingFieldKeys checks only the path. getRequestSteps
 * returns a single ReadRequestStep built from the request factory. The METHOD and PATH constants
 * keep the descriptor keys and the value lookups in step.
 */
package com.talsatra.connectedsystems.templates.sharepoint.integrations;

import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templates.sharepoint.SharePointLocalizer;
import com.talsatra.connectedsystems.templates.sharepoint.SharePointRequestFactory;
import com.talsatra.connectedsystems.templates.sharepoint.SharePointResponseMapper;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.CredentialsAuthenticatorFactory;
import com.talsatra.connectedsystems.templates.sharepoint.requeststep.ReadRequestStep;
import com.talsatra.connectedsystems.templates.sharepoint.requeststep.RequestStep;
import com.talsatra.connectedsystems.templates.sharepoint.requeststep.RequestStepContext;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.function.Function;

/**
 * This template creates a new request for executing an HTTP GET requests
 */
@TemplateId(name = "HttpReadIntegrationTemplate")
public class HttpReadIntegrationTemplate extends AbstractIntegrationTemplate {

  /**
   * Key of the read-only method field, whose value getOAuthConfiguration resets to "GET".
   */
  public static final String METHOD = "getMethod";
  /**
   * Key of the request path; getMissingFieldKeys reads it back under the same name.
   */
  public static final String PATH = "path";

  public HttpReadIntegrationTemplate() {
    super();
  }

  /**
   * Passes the mapper, the HTTP client and request factory builders, and the authenticator factory
   * straight to the parent constructor.
   */
  public HttpReadIntegrationTemplate(SharePointResponseMapper sharePointResponseMapper,
      Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
      Function<ExecutionContext, SharePointRequestFactory> requestFactoryFunction,
      CredentialsAuthenticatorFactory credentialsAuthenticatorFactory) {
    super(sharePointResponseMapper, httpClientFactory, requestFactoryFunction, credentialsAuthenticatorFactory);
  }

  @Override
  protected SimpleConfiguration getOAuthConfiguration(SimpleConfiguration integrationConfiguration,
      SimpleConfiguration connectedSystemConfiguration, PropertyPath updatedProperty,
      ExecutionContext executionContext) {
    // The designer's locale picks the label and description texts.
    SharePointLocalizer localizer = new SharePointLocalizer(executionContext.getDesignerLocale());
    // setValue is chained on the configuration that setProperties returns. That way the method
    // field shows "GET" every time the form is rebuilt, and because it is read-only the designer
    // cannot change it.
    return integrationConfiguration
        .setProperties(
            textProperty(METHOD).label(localizer.getText("integration.method.label"))
                .isReadOnly(true)
                .build(),
            textProperty(PATH)
                .label(localizer.getText("integration.path.label"))
                .placeholder(String.format("_api/web/GetFolderByServerRelativeUrl('%s')", "Shared%20Documents"))
                .description(localizer.getText("integration.path.description"))
                .isRequired(true)
                .isExpressionable(true)
                .build())
        .setValue(METHOD, "GET");
  }

  @Override
  protected List<RequestStep<RequestStepContext, RequestStepContext>> getRequestSteps(
      SharePointRequestFactory requestFactory) {
    // Unlike the write template, the flow is one immutable ReadRequestStep with no digest step
    // before it.
    return ImmutableList.of(new ReadRequestStep(requestFactory));
  }

  @Override
  protected List<String> getMissingFieldKeys(SimpleConfiguration integrationConfiguration) {
    // A null or empty path yields ["path"]. Any other value, including one made only of spaces,
    // yields an empty list.
    String path = integrationConfiguration.getValue(PATH);
    return path != null && !path.isEmpty() ? ImmutableList.of() : ImmutableList.of(PATH);
  }

}
