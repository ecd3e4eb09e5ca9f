/*
 * Defines an integration that lists what a SharePoint folder contains. getOAuthConfiguration
 * declares a subsite checkbox, a subsite text field and a required folderPath field that accepts
 * expressions. getMissingFieldKeys returns the keys of those left empty. getRequestSteps returns a
 * single ListFolderContentsRequestStep built from the request factory. The form and the validation
 * share the literal "folderPath" key, so renaming one side breaks the other.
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
import com.talsatra.connectedsystems.templates.sharepoint.requeststep.ListFolderContentsRequestStep;
import com.talsatra.connectedsystems.templates.sharepoint.requeststep.RequestStep;
import com.talsatra.connectedsystems.templates.sharepoint.requeststep.RequestStepContext;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

@TemplateId(name = "ListFolderContentsIntegrationTemplate")
public class ListFolderContentsIntegrationTemplate extends AbstractIntegrationTemplate {

  /**
   * Delegates entirely to the parent's no-argument constructor.
   */
  public ListFolderContentsIntegrationTemplate() {
    super();
  }

  /**
   * Forwards the response mapper, the proxy-based HTTP client builder, the context-based request
   * factory builder and the authenticator factory unchanged to the parent.
   */
  public ListFolderContentsIntegrationTemplate(SharePointResponseMapper sharePointResponseMapper,
      Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
      Function<ExecutionContext, SharePointRequestFactory> requestFactoryFunction,
      CredentialsAuthenticatorFactory credentialsAuthenticatorFactory) {
    super(sharePointResponseMapper, httpClientFactory, requestFactoryFunction, credentialsAuthenticatorFactory);
  }

  @Override
  protected SimpleConfiguration getOAuthConfiguration(SimpleConfiguration integrationConfiguration,
      SimpleConfiguration connectedSystemConfiguration, PropertyPath updatedProperty,
      ExecutionContext executionContext) {
    // Texts are localized for the designer's locale.
    SharePointLocalizer localizer = new SharePointLocalizer(executionContext.getDesignerLocale());

    // Fields are declared as subsite checkbox, subsite text, then folder path. The subsite text
    // descriptor is given the configuration so it can reflect current values. The placeholder uses
    // an unencoded path such as "Shared Documents/MyFolder".
    return integrationConfiguration.setProperties(
        getSubsiteCheckbox(localizer), getSubsiteTextDescriptor(integrationConfiguration, localizer),
        textProperty("folderPath").label(localizer.getText("integration.folderPath.label")).placeholder(
            "Shared Documents/MyFolder").isExpressionable(true).isRequired(true).build());
  }

  @Override
  protected List<String> getMissingFieldKeys(SimpleConfiguration integrationConfiguration) {
    // Subsite keys come first, then "folderPath" if it is empty, so the order matches the form. An
    // empty list means the configuration is complete.
    List<String> missingKeys = new ArrayList<>();
    missingKeys.addAll(getMissingSubsite(integrationConfiguration));
    missingKeys.addAll(getMissingTextField("folderPath", integrationConfiguration));
    return missingKeys;
  }

  @Override
  protected List<RequestStep<RequestStepContext, RequestStepContext>> getRequestSteps(
      SharePointRequestFactory requestFactory) {
    // An immutable one-step flow; no digest request is made before the listing.
    return ImmutableList.of(new ListFolderContentsRequestStep(requestFactory));
  }

}
