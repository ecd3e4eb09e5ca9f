/*
 * Defines the designer form and single-step request flow for reading a SharePoint file's metadata.
 * getOAuthConfiguration declares a required folder path and file name next to the subsite fields,
 * and getMissingFieldKeys checks those two keys with getMissingTextField. getRequestSteps returns
 * only the file metadata step built from the given request factory. No response parser is
 * overridden, so the inherited getParser applies.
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
import com.talsatra.connectedsystems.templates.sharepoint.requeststep.GetFileMetadataRequestStep;
import com.talsatra.connectedsystems.templates.sharepoint.requeststep.RequestStep;
import com.talsatra.connectedsystems.templates.sharepoint.requeststep.RequestStepContext;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Get information about a file
 */
@SuppressWarnings("unused")
@TemplateId(name = "GetDocumentMetadataIntegrationTemplate")
public class GetDocumentMetadataIntegrationTemplate extends AbstractIntegrationTemplate {

  /**
   * Defers entirely to the base class's no-argument constructor.
   */
  public GetDocumentMetadataIntegrationTemplate() {
    super();
  }

  /**
   * Hands the injected collaborators to the base class unchanged.
   */
  public GetDocumentMetadataIntegrationTemplate(SharePointResponseMapper sharePointResponseMapper,
                                                Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
                                                Function<ExecutionContext, SharePointRequestFactory> requestFactoryFunction,
                                                CredentialsAuthenticatorFactory credentialsAuthenticatorFactory) {
    super(sharePointResponseMapper, httpClientFactory, requestFactoryFunction, credentialsAuthenticatorFactory);
  }


  @Override
  protected SimpleConfiguration getOAuthConfiguration(SimpleConfiguration integrationConfiguration,
                                                      SimpleConfiguration connectedSystemConfiguration,
                                                      PropertyPath updatedProperty,
                                                      ExecutionContext executionContext) {

    // Labels are localized for the designer; the placeholders are fixed literals, and the file
    // name field shares the integration.file.label text.
    SharePointLocalizer localizer = new SharePointLocalizer(executionContext.getDesignerLocale());
    // The literal keys folderPath and fileName here must match the literals checked in
    // getMissingFieldKeys, or a filled field would still be reported missing.
    return integrationConfiguration.setProperties(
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
            .build()
    );
  }

  @Override
  protected List<String> getMissingFieldKeys(SimpleConfiguration integrationConfiguration) {
    List<String> missingKeys = new ArrayList<>();
    // Keys come back in form order: subsite, then folderPath, then fileName.
    missingKeys.addAll(getMissingSubsite(integrationConfiguration));
    missingKeys.addAll(getMissingTextField("folderPath", integrationConfiguration));
    missingKeys.addAll(getMissingTextField("fileName", integrationConfiguration));
    return missingKeys;
  }

  @Override
  protected List<RequestStep<RequestStepContext, RequestStepContext>> getRequestSteps(SharePointRequestFactory requestFactory) {
    // No digest fetch is listed, only the metadata step, and the returned list is unmodifiable.
    return ImmutableList.of(new GetFileMetadataRequestStep(requestFactory));
  }
}
