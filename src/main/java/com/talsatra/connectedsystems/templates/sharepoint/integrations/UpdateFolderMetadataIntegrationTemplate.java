/*
 * Builds the designer form and request sequence for updating the properties of one folder, located
 * by folder path alone. Unlike the document variant, it has no file name field, so neither the
 * form nor the missing-field check refers to one. The property list is rebuilt on every call, and
 * the ETag text field is present only when shouldUseETag reports true. At run time a digest fetch
 * precedes the folder metadata update, and both steps share one request factory.
 */
package com.talsatra.connectedsystems.templates.sharepoint.integrations;

import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.DisplayHint;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templates.sharepoint.SharePointLocalizer;
import com.talsatra.connectedsystems.templates.sharepoint.SharePointRequestFactory;
import com.talsatra.connectedsystems.templates.sharepoint.SharePointResponseMapper;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.CredentialsAuthenticatorFactory;
import com.talsatra.connectedsystems.templates.sharepoint.requeststep.FetchDigestRequestStep;
import com.talsatra.connectedsystems.templates.sharepoint.requeststep.RequestStep;
import com.talsatra.connectedsystems.templates.sharepoint.requeststep.RequestStepContext;
import com.talsatra.connectedsystems.templates.sharepoint.requeststep.UpdateFolderMetadataRequestStep;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.function.Function;

/**
 * Update Folder Properties integration template class
 */
@TemplateId(name = "UpdateFolderMetadataIntegrationTemplate")
public class UpdateFolderMetadataIntegrationTemplate extends AbstractEtagIntegrationTemplate {

  /**
   * Passed to eTagCheckbox along with the localizer; it holds the same text as the TemplateId
   * name.
   */
  public static final String UPDATE_FOLDER_METADATA_INTEGRATION_TEMPLATE = "UpdateFolderMetadataIntegrationTemplate";

  @Override
  protected SimpleConfiguration getOAuthConfiguration(SimpleConfiguration integrationConfiguration,
                                                      SimpleConfiguration connectedSystemConfiguration,
                                                      PropertyPath updatedProperty, ExecutionContext executionContext) {
    // Labels and instructions come from the designer locale of the execution context.
    SharePointLocalizer localizer = new SharePointLocalizer(executionContext.getDesignerLocale());
    // Mutable because the optional ETag field and the metadata field are appended below; the
    // subsite text descriptor is built from the current configuration.
    List<PropertyDescriptor> propertyDescriptors = Lists.newArrayList(
            getSubsiteCheckbox(localizer),
            getSubsiteTextDescriptor(integrationConfiguration, localizer),
            textProperty("folderPath")
                    .label(localizer.getText("integration.folderPath.label"))
                    .placeholder("Shared Documents/MyFolder")
                    .isRequired(true)
                    .isExpressionable(true)
                    .build(),
            eTagCheckbox(localizer, UPDATE_FOLDER_METADATA_INTEGRATION_TEMPLATE)
    );

    // Keeps the ETag text field directly after its checkbox, and only while the configuration asks
    // for it.
    if (shouldUseETag(integrationConfiguration)) {
      propertyDescriptors.add(eTagTextField(localizer));
    }

    // The localized placeholder is formatted into the example expression, which becomes an
    // argument of the instructions message.
    String exampleJsonMetadata =
        String.format("=a!toJson({ \"__metadata\": { \"type\": \"SP.ListItem\" }, \"Title\":\"%s\" })",
                localizer.getText("integration.fileName.placeholder"));

    // Metadata stays the last field, so it comes after the ETag field whether or not that field is
    // shown.
    propertyDescriptors.add(
        textProperty("metadata")
            .label(localizer.getText("integration.metadata.label"))
            .instructionText(localizer.getText("integration.metadata.instructions", exampleJsonMetadata))
            .isExpressionable(true)
            .displayHint(DisplayHint.EXPRESSION)
            .isRequired(true)
            .build()
    );
    // Field order on screen follows the array order.
    return integrationConfiguration.setProperties(propertyDescriptors.toArray(new PropertyDescriptor[0]));
  }

  @Override
  protected List<String> getMissingFieldKeys(SimpleConfiguration integrationConfiguration) {
    // Keys are gathered in form order: subsite, folder path, eTag when needed, then metadata.
    final List<String> missingFieldKeys = Lists.newArrayList();
    missingFieldKeys.addAll(getMissingSubsite(integrationConfiguration));
    missingFieldKeys.addAll(getMissingTextField("folderPath", integrationConfiguration));
    // eTag counts as missing only if the ETag option is on and its value is absent.
    if (etagNeededAndNotProvided(integrationConfiguration)) {
      missingFieldKeys.add("eTag");
    }
    missingFieldKeys.addAll(getMissingTextField("metadata", integrationConfiguration));
    return missingFieldKeys;
  }

  @Override
  protected List<RequestStep<RequestStepContext, RequestStepContext>> getRequestSteps(SharePointRequestFactory requestFactory) {
    // Order matters here: the digest fetch is listed before the folder metadata update.
    return ImmutableList.of(new FetchDigestRequestStep(requestFactory), new UpdateFolderMetadataRequestStep(requestFactory));
  }

  /**
   * No-argument form; it sets nothing itself.
   */
  public UpdateFolderMetadataIntegrationTemplate() {
  }

  /**
   * Hands all four collaborators to the superclass unchanged.
   */
  public UpdateFolderMetadataIntegrationTemplate(
          SharePointResponseMapper sharePointResponseMapper,
          Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
          Function<ExecutionContext, SharePointRequestFactory> requestFactoryFunction,
          CredentialsAuthenticatorFactory credentialsAuthenticatorFactory) {
    super(sharePointResponseMapper, httpClientFactory, requestFactoryFunction, credentialsAuthenticatorFactory);
  }
}
