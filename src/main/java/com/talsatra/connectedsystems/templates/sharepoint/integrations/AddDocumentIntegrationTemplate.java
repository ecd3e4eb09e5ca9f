/*
 * Defines the designer form and request flow for uploading a document into a SharePoint folder. It
 * overrides three hooks of AbstractIntegrationTemplate. getOAuthConfiguration declares the fields
 * with localized text, and getMissingFieldKeys reports which required values are absent.
 * getRequestSteps lists a digest fetch followed by document creation, both built from the same
 * SharePointRequestFactory. The key constants tie these together, since a field declared under a
 * key is read back under that same key.
 */
package com.talsatra.connectedsystems.templates.sharepoint.integrations;

import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.BooleanDisplayMode;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Document;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templates.sharepoint.SharePointLocalizer;
import com.talsatra.connectedsystems.templates.sharepoint.SharePointRequestFactory;
import com.talsatra.connectedsystems.templates.sharepoint.SharePointResponseMapper;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.CredentialsAuthenticatorFactory;
import com.talsatra.connectedsystems.templates.sharepoint.requeststep.CreateDocumentRequestStep;
import com.talsatra.connectedsystems.templates.sharepoint.requeststep.FetchDigestRequestStep;
import com.talsatra.connectedsystems.templates.sharepoint.requeststep.RequestStep;
import com.talsatra.connectedsystems.templates.sharepoint.requeststep.RequestStepContext;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Integration template to add a file to a document library in SharePoint
 */
@SuppressWarnings("unused")
@TemplateId(name = "AddDocumentIntegrationTemplate")
public class AddDocumentIntegrationTemplate extends AbstractIntegrationTemplate {

  /**
   * FOLDER_URL_KEY and FILE_KEY name form fields and are also read back in getMissingFieldKeys.
   * FILE_NAME_KEY and SHOULD_OVERWRITE_KEY only name fields here and are not validated by this
   * class.
   */
  public static final String FOLDER_URL_KEY = "folderUrl";
  public static final String FILE_NAME_KEY = "fileName";
  public static final String SHOULD_OVERWRITE_KEY = "overwrite";
  public static final String FILE_KEY = "file";

  /**
   * Defers entirely to the base class's no-argument constructor.
   */
  public AddDocumentIntegrationTemplate() {
    super();
  }

  /**
   * Hands the supplied response mapper, HTTP client factory, per-execution request factory
   * function and authenticator factory straight to the base class without checking them.
   */
  public AddDocumentIntegrationTemplate(SharePointResponseMapper sharePointResponseMapper,
                                        Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
                                        Function<ExecutionContext, SharePointRequestFactory> requestFactoryFunction,
                                        CredentialsAuthenticatorFactory credentialsAuthenticatorFactory) {
    super(sharePointResponseMapper, httpClientFactory, requestFactoryFunction, credentialsAuthenticatorFactory);
  }

  @Override
  protected SimpleConfiguration getOAuthConfiguration(SimpleConfiguration integrationConfiguration,
                                                      SimpleConfiguration connectedSystemConfiguration, PropertyPath updatedProperty,
                                                      ExecutionContext executionContext) {
    // Labels, descriptions and the file picker placeholder are looked up for the designer's
    // locale; the folder and file name placeholders are fixed literals and are not localized.
    SharePointLocalizer localizer = new SharePointLocalizer(executionContext.getDesignerLocale());
    // Properties are supplied in this order: subsite checkbox, subsite text, folder URL, file,
    // file name, overwrite. Folder URL and file are marked required, while file name and overwrite
    // are not, matching getMissingFieldKeys checking only the first two.
    return integrationConfiguration.setProperties(
        getSubsiteCheckbox(localizer),
        getSubsiteTextDescriptor(integrationConfiguration, localizer),
        textProperty(FOLDER_URL_KEY)
            .label(localizer.getText("integration.folderUrl.label"))
            .placeholder("Shared Documents/MyFolder")
            .description(localizer.getText("integration.folderUrl.description"))
            .isRequired(true)
            .isExpressionable(true)
            .build(),
        documentProperty(FILE_KEY)
            .label(localizer.getText("integration.file.label"))
            .placeholder(localizer.getText("integration.documentPicker.placeholder"))
            .isExpressionable(true)
            .isRequired(true)
            .build(),
        textProperty(FILE_NAME_KEY)
            .label(localizer.getText("integration.fileName.label"))
            .placeholder("QuarterlyReport")
            .description(localizer.getText("integration.fileName.description"))
            .isExpressionable(true)
            .build(),
        booleanProperty(SHOULD_OVERWRITE_KEY)
            .label(localizer.getText("integration.overwrite.label"))
            .instructionText(localizer.getText("integration.overwrite.instructions"))
            .displayMode(BooleanDisplayMode.CHECKBOX)
            .build()
    );
  }

  /**
   * Builds a fresh mutable list on each call, with the digest fetch placed before the document
   * creation step; both steps share the given request factory.
   */
  @Override
  protected List<RequestStep<RequestStepContext, RequestStepContext>> getRequestSteps(SharePointRequestFactory requestFactory) {
    List<RequestStep<RequestStepContext, RequestStepContext>> flow = new ArrayList<>();

    flow.add(new FetchDigestRequestStep(requestFactory));
    flow.add(new CreateDocumentRequestStep(requestFactory));

    return flow;
  }

  @Override
  protected List<String> getMissingFieldKeys(SimpleConfiguration integrationConfiguration) {
    List<String> missingFields = new ArrayList<>();

    // Subsite keys come first, then the folder URL, then the file, so the reported keys follow the
    // form's order.
    missingFields.addAll(getMissingSubsite(integrationConfiguration));
    missingFields.addAll(getMissingTextField(FOLDER_URL_KEY, integrationConfiguration));

    // Missing Document
    Document document = integrationConfiguration.getValue(FILE_KEY);
    // Only null counts as a missing document; any non-null Document passes this check.
    if (document == null) {
      missingFields.add(FILE_KEY);
    }

    // An empty list means none of the checked fields was found missing.
    return missingFields;
  }
}
