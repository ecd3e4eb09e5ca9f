/*
 * Defines an integration that reads the metadata of one SharePoint folder. While the form is
 * designed, getOAuthConfiguration declares a subsite checkbox, a subsite text field and a required
 * folderPath field. getMissingFieldKeys reports which of these are still empty. At run time
 * getRequestSteps supplies a single GetFolderMetadataRequestStep built from the request factory.
 * The "folderPath" key must be spelled the same in the descriptor and in the missing-field check.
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
import com.talsatra.connectedsystems.templates.sharepoint.requeststep.GetFolderMetadataRequestStep;
import com.talsatra.connectedsystems.templates.sharepoint.requeststep.RequestStep;
import com.talsatra.connectedsystems.templates.sharepoint.requeststep.RequestStepContext;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

@TemplateId(name = "GetFolderMetadataIntegrationTemplate")
public class GetFolderMetadataIntegrationTemplate extends AbstractIntegrationTemplate {

  /**
   * Leaves every collaborator to the parent's no-argument constructor.
   */
  public GetFolderMetadataIntegrationTemplate() {
    super();
  }

  /**
   * Takes the response mapper, a function that builds an HTTP client from proxy settings, a
   * function that builds the request factory from the execution context, and the authenticator
   * factory, and passes all four unchanged to the parent.
   */
  public GetFolderMetadataIntegrationTemplate(SharePointResponseMapper sharePointResponseMapper,
      Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
      Function<ExecutionContext, SharePointRequestFactory> requestFactoryFunction,
      CredentialsAuthenticatorFactory credentialsAuthenticatorFactory) {
    super(sharePointResponseMapper, httpClientFactory, requestFactoryFunction, credentialsAuthenticatorFactory);
  }

  @Override
  protected SimpleConfiguration getOAuthConfiguration(SimpleConfiguration integrationConfiguration,
      SimpleConfiguration connectedSystemConfiguration, PropertyPath updatedProperty,
      ExecutionContext executionContext) {
    // Labels are looked up in the designer's locale.
    SharePointLocalizer localizer = new SharePointLocalizer(executionContext.getDesignerLocale());

    // Fields appear in this order: subsite checkbox, subsite text, folder path. The subsite text
    // descriptor also gets the current configuration. The placeholder is a plain path with a
    // literal space, unlike the percent-encoded paths in the HTTP templates.
    return integrationConfiguration.setProperties(
        getSubsiteCheckbox(localizer), getSubsiteTextDescriptor(integrationConfiguration, localizer),
        textProperty("folderPath").label(localizer.getText("integration.folderPath.label")).placeholder(
            "Shared Documents/MyFolder").isRequired(true).isExpressionable(true).build());
  }

  @Override
  protected List<String> getMissingFieldKeys(SimpleConfiguration integrationConfiguration) {
    // Subsite keys are collected before folderPath, so the list follows the form order. An empty
    // result means every required field has a value.
    List<String> missingKeys = new ArrayList<>();
    missingKeys.addAll(getMissingSubsite(integrationConfiguration));
    missingKeys.addAll(getMissingTextField("folderPath", integrationConfiguration));
    return missingKeys;
  }

  @Override
  protected List<RequestStep<RequestStepContext, RequestStepContext>> getRequestSteps(
      SharePointRequestFactory requestFactory) {
    // An immutable one-element list, so the flow has exactly one request and callers cannot append
    // to it.
    return ImmutableList.of(new GetFolderMetadataRequestStep(requestFactory));
  }

}
