/*
 * Defines the designer form and request flow for creating a folder under a parent folder in
 * SharePoint. The parent folder URL and folder name keys name two required text fields in
 * getOAuthConfiguration and are checked again in getMissingFieldKeys. getRequestSteps returns a
 * digest fetch followed by the folder creation step, both built from the given
 * SharePointRequestFactory.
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
import com.talsatra.connectedsystems.templates.sharepoint.requeststep.CreateFolderRequestStep;
import com.talsatra.connectedsystems.templates.sharepoint.requeststep.FetchDigestRequestStep;
import com.talsatra.connectedsystems.templates.sharepoint.requeststep.RequestStep;
import com.talsatra.connectedsystems.templates.sharepoint.requeststep.RequestStepContext;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

@SuppressWarnings("unused")
@TemplateId(name = "CreateFolderIntegrationTemplate")
public class CreateFolderIntegrationTemplate extends AbstractIntegrationTemplate {

  /**
   * Both keys name required form fields and are validated through getMissingTextField, so each
   * must stay identical in the descriptor and in the check.
   */
  public static final String PARENT_FOLDER_URL = "parentFolderUrl";
  public static final String FOLDER_NAME = "folderName";

  /**
   * Defers entirely to the base class's no-argument constructor.
   */
  public CreateFolderIntegrationTemplate() {
    super();
  }

  /**
   * Passes the injected mapper, client factory, request factory function and authenticator factory
   * to the base class unchanged.
   */
  public CreateFolderIntegrationTemplate(SharePointResponseMapper sharePointResponseMapper,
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

    // Labels and the description come from the designer's locale; the two placeholders are fixed
    // example strings.
    SharePointLocalizer localizer = new SharePointLocalizer(executionContext.getDesignerLocale());
    // Fields are supplied as subsite checkbox, subsite text, parent folder URL, then folder name;
    // both folder fields are required and accept expressions.
    return integrationConfiguration.setProperties(
        getSubsiteCheckbox(localizer),
        getSubsiteTextDescriptor(integrationConfiguration, localizer),
        textProperty(PARENT_FOLDER_URL)
            .label(localizer.getText("integration.parentFolderUrl.label"))
            .description(localizer.getText("integration.parentFolderUrl.description"))
            .placeholder("Shared Documents/MyFolder")
            .isRequired(true)
            .isExpressionable(true)
            .build(),
        textProperty(FOLDER_NAME)
            .label(localizer.getText("integration.folderName.label"))
            .placeholder("Cases")
            .isExpressionable(true)
            .isRequired(true)
            .build()
    );
  }

  @Override
  protected List<String> getMissingFieldKeys(SimpleConfiguration integrationConfiguration) {
    List<String> missingKeys = new ArrayList<>();

    // Keys are collected in form order, subsite first, then parent folder URL, then folder name;
    // the result is the concatenation of what each helper returns.
    missingKeys.addAll(getMissingSubsite(integrationConfiguration));
    missingKeys.addAll(getMissingTextField(PARENT_FOLDER_URL, integrationConfiguration));
    missingKeys.addAll(getMissingTextField(FOLDER_NAME, integrationConfiguration));

    return missingKeys;
  }

  @Override
  protected List<RequestStep<RequestStepContext, RequestStepContext>> getRequestSteps(SharePointRequestFactory requestFactory) {
    // ImmutableList.of yields an unmodifiable list in the given order, digest fetch first, so
    // callers cannot add or remove steps from it.
    return ImmutableList.of(
        new FetchDigestRequestStep(requestFactory),
        new CreateFolderRequestStep(requestFactory)
    );
  }
}
