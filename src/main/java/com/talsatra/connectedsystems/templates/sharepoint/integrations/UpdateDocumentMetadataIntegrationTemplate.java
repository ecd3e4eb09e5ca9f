/*
 * Builds the designer form and the request sequence for updating the properties of one document,
 * located by folder path and file name. getOAuthConfiguration rebuilds the whole property list on
 * each call and adds the ETag text field only when shouldUseETag reports true, so the form follows
 * the current checkbox state. getMissingFieldKeys checks the same fields in the order the form
 * shows them. At run time getRequestSteps supplies a digest fetch followed by the file metadata
 * update, both built from the same request factory.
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
import com.talsatra.connectedsystems.templates.sharepoint.requeststep.UpdateFileMetadataRequestStep;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.function.Function;

/**
 * Update Document Properties integration template class
 */
@TemplateId(name = "UpdateDocumentMetadataIntegrationTemplate")
public class UpdateDocumentMetadataIntegrationTemplate extends AbstractEtagIntegrationTemplate {

  /**
   * Passed to eTagCheckbox along with the localizer; it holds the same text as the TemplateId
   * name.
   */
  public static final String UPDATE_DOCUMENT_METADATA_INTEGRATION_TEMPLATE = "UpdateDocumentMetadataIntegrationTemplate";

  @Override
  protected SimpleConfiguration getOAuthConfiguration(SimpleConfiguration integrationConfiguration,
                                                      SimpleConfiguration connectedSystemConfiguration,
                                                      PropertyPath updatedProperty, ExecutionContext executionContext) {
    // Every label and instruction below is looked up in the designer locale taken from the
    // execution context.
    SharePointLocalizer localizer = new SharePointLocalizer(executionContext.getDesignerLocale());
    // Built as a mutable list because the ETag field and the metadata field are appended later;
    // the subsite descriptors come first, and the subsite text descriptor is built from the
    // current configuration.
    List<PropertyDescriptor> propertyDescriptors = Lists.newArrayList(
            getSubsiteCheckbox(localizer),
            getSubsiteTextDescriptor(integrationConfiguration, localizer),
            textProperty("folderPath")
                    .label(localizer.getText("integration.folderPath.label"))
                    .placeholder("Shared Documents/MyFolder")
                    .isRequired(true)
                    .isExpressionable(true)
                    .build(),
            textProperty("fileName")
                    .label(localizer.getText("integration.file.label"))
                    .placeholder("QuarterlyReport.docx")
                    .isRequired(true)
                    .isExpressionable(true)
                    .build(),
            eTagCheckbox(localizer, UPDATE_DOCUMENT_METADATA_INTEGRATION_TEMPLATE)
    );
    // The ETag text field sits right after its checkbox and is added only when the stored
    // configuration calls for it, so clearing the checkbox drops the field on the next rebuild.
    if (shouldUseETag(integrationConfiguration)) {
      propertyDescriptors.add(eTagTextField(localizer));
    }

    // The localized placeholder text replaces %s, giving an example expression that is passed to
    // the instructions text as a message argument.
    String exampleJsonMetadata =
        String.format("=a!toJson({ \"__metadata\": { \"type\": \"SP.ListItem\" }, \"Title\":\"%s\" })",
                localizer.getText("integration.fileName.placeholder"));

    // Metadata is added last so it follows the optional ETag field; it is required and shown with
    // an expression editor.
    propertyDescriptors.add(
        textProperty("metadata")
            .label(localizer.getText("integration.metadata.label"))
            .instructionText(localizer.getText("integration.metadata.instructions", exampleJsonMetadata))
            .isExpressionable(true)
            .displayHint(DisplayHint.EXPRESSION)
            .isRequired(true)
            .build()
    );
    // The array order is the on-screen field order built above.
    return integrationConfiguration.setProperties(propertyDescriptors.toArray(new PropertyDescriptor[0]));
  }

  @Override
  protected List<String> getMissingFieldKeys(SimpleConfiguration integrationConfiguration) {
    final List<String> missingFieldKeys = Lists.newArrayList();
    missingFieldKeys.addAll(getMissingSubsite(integrationConfiguration));
    missingFieldKeys.addAll(getMissingTextField("folderPath", integrationConfiguration));
    missingFieldKeys.addAll(getMissingTextField("fileName", integrationConfiguration));
    // eTag is reported missing only when the ETag option is on and no value was given.
    if (etagNeededAndNotProvided(integrationConfiguration)) {
      missingFieldKeys.add("eTag");
    }
    missingFieldKeys.addAll(getMissingTextField("metadata", integrationConfiguration));
    return missingFieldKeys;
  }

  @Override
  protected List<RequestStep<RequestStepContext, RequestStepContext>> getRequestSteps(SharePointRequestFactory requestFactory) {
    // ImmutableList keeps this order: the digest fetch comes first and the file metadata update
    // second.
    return ImmutableList.of(new FetchDigestRequestStep(requestFactory), new UpdateFileMetadataRequestStep(requestFactory));
  }

  /**
   * No-argument form; it sets nothing itself.
   */
  public UpdateDocumentMetadataIntegrationTemplate() {
  }

  /**
   * Passes the response mapper, HTTP client factory, request factory function and authenticator
   * factory unchanged to the superclass, so callers can supply them.
   */
  public UpdateDocumentMetadataIntegrationTemplate(
          SharePointResponseMapper sharePointResponseMapper,
          Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
          Function<ExecutionContext, SharePointRequestFactory> requestFactoryFunction,
          CredentialsAuthenticatorFactory credentialsAuthenticatorFactory) {
    super(sharePointResponseMapper, httpClientFactory, requestFactoryFunction, credentialsAuthenticatorFactory);
  }
}
