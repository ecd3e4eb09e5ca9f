/*
 * Defines the designer form and single-step request flow for fetching a file's contents from a
 * SharePoint folder into a chosen save folder. getOAuthConfiguration declares the folder path,
 * file name and save folder fields, and getMissingFieldKeys checks those same keys inline.
 * getRequestSteps returns only the file contents step, and getParser swaps in
 * HttpDocumentResponseParser, which receives the execution context and the integration
 * configuration.
 */
package com.talsatra.connectedsystems.templates.sharepoint.integrations;

import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.bootstrap.http.InternalHttpClientBase;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.FolderPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templates.shared.ProxyDataConverter;
import com.talsatra.connectedsystems.templates.sharepoint.SharePointLocalizer;
import com.talsatra.connectedsystems.templates.sharepoint.SharePointRequestFactory;
import com.talsatra.connectedsystems.templates.sharepoint.SharePointResponseMapper;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.CredentialsAuthenticatorFactory;
import com.talsatra.connectedsystems.templates.sharepoint.diagnostics.HttpDocumentResponseParser;
import com.talsatra.connectedsystems.templates.sharepoint.diagnostics.HttpResponseParser;
import com.talsatra.connectedsystems.templates.sharepoint.requeststep.GetFileContentsRequestStep;
import com.talsatra.connectedsystems.templates.sharepoint.requeststep.RequestStep;
import com.talsatra.connectedsystems.templates.sharepoint.requeststep.RequestStepContext;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Integration Template to download a file from SharePoint
 */
@SuppressWarnings("unused")
@TemplateId(name = "DownloadFileIntegrationTemplate")
public class DownloadFileIntegrationTemplate extends AbstractIntegrationTemplate {

  /**
   * Key of the save folder field; its value is read back as a Long in getMissingFieldKeys. The
   * folderPath and fileName keys are plain literals repeated in both methods, so each pair must be
   * edited together.
   */
  public static final String SAVE_DOC_FOLDER = "saveDocFolder";

  /**
   * Unlike a plain no-argument call, this supplies an HTTP client factory that converts the proxy
   * configuration with ProxyDataConverter and wraps it in a new InternalHttpClientBase each time
   * the factory is applied.
   */
  public DownloadFileIntegrationTemplate() {
    super(proxyConfigurationData -> new InternalHttpClientBase(ProxyDataConverter.convert(proxyConfigurationData)));
  }

  /**
   * Takes the client factory from the caller instead of building the default one above, and passes
   * all four collaborators to the base class.
   */
  public DownloadFileIntegrationTemplate(SharePointResponseMapper responseMapper, Function<ProxyConfigurationData,
      InternalHttpClient> httpClientFactory, Function<ExecutionContext, SharePointRequestFactory> requestFactoryFunction,
                                         CredentialsAuthenticatorFactory credentialsAuthenticatorFactory) {
    super(responseMapper, httpClientFactory, requestFactoryFunction, credentialsAuthenticatorFactory);
  }

  @Override
  protected SimpleConfiguration getOAuthConfiguration(SimpleConfiguration integrationConfiguration,
                                                      SimpleConfiguration connectedSystemConfiguration, PropertyPath updatedProperty,
                                                      ExecutionContext executionContext) {

    // Labels and instruction text are localized; the placeholders are fixed example strings, and
    // the file name field reuses the integration.file.label text.
    SharePointLocalizer localizer = new SharePointLocalizer(executionContext.getDesignerLocale());
    // All three non-subsite fields are required and accept expressions. The save folder is built
    // with FolderPropertyDescriptor directly rather than a text helper, and its value is later
    // read as a Long.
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
            .build(),
        FolderPropertyDescriptor.builder()
            .key(SAVE_DOC_FOLDER)
            .label(localizer.getText("integration.saveIn.label"))
            .instructionText(localizer.getText("integration.saveIn.instructions"))
            .isRequired(true)
            .isExpressionable(true)
            .build()
    );
  }

  /**
   * Returns a new HttpDocumentResponseParser on each call, built from this execution's context and
   * configuration, in place of whatever parser the base class returns.
   */
  @Override
  public HttpResponseParser getParser(ExecutionContext context, SimpleConfiguration integrationConfiguration) {
    return new HttpDocumentResponseParser(context, integrationConfiguration);
  }

  /**
   * No digest fetch is listed; the flow consists only of the file contents step.
   */
  @Override
  protected List<RequestStep<RequestStepContext, RequestStepContext>> getRequestSteps(SharePointRequestFactory requestFactory) {
    return ImmutableList.of(new GetFileContentsRequestStep(requestFactory));
  }

  @Override
  protected List<String> getMissingFieldKeys(SimpleConfiguration integrationConfiguration) {
    List<String> missingKeys = new ArrayList<>();
    missingKeys.addAll(getMissingSubsite(integrationConfiguration));

    String folderPath = integrationConfiguration.getValue("folderPath");
    // Null and the empty string count as missing, but a value of only spaces is not empty and
    // passes. For example, "" adds "folderPath", while " " adds nothing.
    if(folderPath == null || folderPath.isEmpty()) {
      missingKeys.add("folderPath");
    }

    String fileName = integrationConfiguration.getValue("fileName");
    if(fileName == null || fileName.isEmpty()) {
      missingKeys.add("fileName");
    }

    // The save folder is checked only for null, since its value is a Long rather than text.
    Long folderId = integrationConfiguration.getValue(SAVE_DOC_FOLDER);
    if(folderId == null) {
      missingKeys.add(SAVE_DOC_FOLDER);
    }

    // Keys appear in form order: subsite, folderPath, fileName, saveDocFolder.
    return missingKeys;
  }
}
