package com.talsatra.connectedsystems.templates.docusign.integrations;

import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.bootstrap.http.SizeLimitedInternalHttpClient;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.simplified.sdk.SimpleIntegrationTemplate;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.talsatra.connectedsystems.templates.docusign.DocuSignAuthInputs;
import com.talsatra.connectedsystems.templates.docusign.DocuSignConstant;
import com.talsatra.connectedsystems.templates.docusign.DocuSignLocalizer;
import com.talsatra.connectedsystems.templates.docusign.docusignbasicauth.BasicAuthInputs;
import com.talsatra.connectedsystems.templates.shared.ProxyDataConverter;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;

/**
 * Base of the DocuSign integration templates. It builds the form from the subclass's property
 * descriptors, reads the connected system's inputs by its type and runs the subclass's
 * executeIntegration, through the connected system's handler when it has one.
 */
public abstract class DocuSignIntegrationTemplate extends SimpleIntegrationTemplate {

  protected final Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory;
  protected final Function<Locale, Localizer> localizerFactory;
  private final DocuSignIntegrationTemplateHandlerFactory integrationTemplateHandlerFactory;

  /**
   * Production wiring: each request gets a new size-limited client for that execution's proxy
   * settings, and texts come from DocuSignLocalizer.
   */
  protected DocuSignIntegrationTemplate() {
    this(proxyConfigurationData -> new SizeLimitedInternalHttpClient(ProxyDataConverter.convert(proxyConfigurationData)),
        DocuSignLocalizer::new);
  }

  private DocuSignIntegrationTemplate(final Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
      final Function<Locale, Localizer> localizerFactory) {
    this(httpClientFactory, localizerFactory,
        new DocuSignIntegrationTemplateHandlerFactory(httpClientFactory, localizerFactory));
  }

  protected DocuSignIntegrationTemplate(final Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
      final Function<Locale, Localizer> localizerFactory,
      final DocuSignIntegrationTemplateHandlerFactory integrationTemplateHandlerFactory) {
    this.httpClientFactory = httpClientFactory;
    this.localizerFactory = localizerFactory;
    this.integrationTemplateHandlerFactory = integrationTemplateHandlerFactory;
  }

  /**
   * @param localizer A {@link Localizer} that is scoped to the designer's {@link Locale}
   * @return the integration's properties in the order of the form
   */
  protected abstract PropertyDescriptor[] getPropertyDescriptors(Localizer localizer);

  /**
   * @param integrationConfiguration Configuration as it is saved on an integration
   * @param connectedSystemConfiguration Configuration as it is saved on the configured Connected System
   * @param executionContext An execution context, holding the access token for OAuth and JWT grant
   * @return Response data to pass back to Talsatra
   */
  public abstract IntegrationResponse executeIntegration(SimpleConfiguration integrationConfiguration,
      SimpleConfiguration connectedSystemConfiguration, ExecutionContext executionContext);

  /**
   * The connected system's missing fields are shown as errors of the integration's form.
   */
  @Override
  protected SimpleConfiguration getConfiguration(final SimpleConfiguration integrationConfiguration,
      final SimpleConfiguration connectedSystemConfiguration, final PropertyPath updatedProperty,
      final ExecutionContext executionContext) {
    final Localizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());
    return integrationConfiguration.setProperties(getPropertyDescriptors(localizer))
        .setErrors(validateConnectedSystem(connectedSystemConfiguration, executionContext));
  }

  @Override
  protected IntegrationResponse execute(final SimpleConfiguration integrationConfiguration,
      final SimpleConfiguration connectedSystemConfiguration, final ExecutionContext executionContext) {
    final Optional<DocuSignIntegrationTemplateHandler> handler = integrationTemplateHandlerFactory.getHandler(
        connectedSystemConfiguration.toConfiguration().getConnectedSystemTemplateKey());
    if (handler.isPresent()) {
      return handler.get().execute(this, integrationConfiguration, connectedSystemConfiguration, executionContext);
    }
    return executeIntegration(integrationConfiguration, connectedSystemConfiguration, executionContext);
  }

  /**
   * Basic auth connected systems give BasicAuthInputs, whose requests carry the
   * X-DocuSign-Authentication header; every other type gives DocuSignAuthInputs, whose requests
   * carry the context's access token.
   *
   * @param connectedSystemConfiguration configuration of the connected system
   * @return the inputs the executors authenticate with
   */
  protected DocuSignAuthInputs getAuthenticatorInput(final SimpleConfiguration connectedSystemConfiguration) {
    if (DocuSignConstant.ConnectedSystem.BASIC_AUTH_CONNECTED_SYSTEM_TEMPLATE_KEY.equals(
        connectedSystemConfiguration.toConfiguration().getConnectedSystemTemplateKey())) {
      return BasicAuthInputs.fromConnectedSystem(connectedSystemConfiguration);
    }
    return DocuSignAuthInputs.fromConnectedSystem(connectedSystemConfiguration);
  }

  /**
   * Returns one localized message per missing connected system field, in this order: instance URL,
   * account, integration key, then for basic auth password and user. An empty list means none is
   * missing.
   */
  protected List<String> validateConnectedSystem(final SimpleConfiguration connectedSystemConfiguration,
      final ExecutionContext executionContext) {
    final Localizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());
    final DocuSignAuthInputs inputs = getAuthenticatorInput(connectedSystemConfiguration);
    final List<String> errorList = new ArrayList<>();

    if (Strings.isNullOrEmpty(inputs.getInstanceURL())) {
      errorList.add(localizer.getText("connectedsystem.validationError.instanceurl"));
    }
    if (Strings.isNullOrEmpty(inputs.getAccountID())) {
      errorList.add(localizer.getText("connectedsystem.validationError.accountid"));
    }
    if (Strings.isNullOrEmpty(inputs.getIntegrationKey())) {
      errorList.add(localizer.getText("connectedsystem.validationError.integrationkey"));
    }
    if (inputs instanceof BasicAuthInputs) {
      if (Strings.isNullOrEmpty(((BasicAuthInputs) inputs).getPassword())) {
        errorList.add(localizer.getText("connectedsystem.validationError.password"));
      }
      if (Strings.isNullOrEmpty(((BasicAuthInputs) inputs).getUserID())) {
        errorList.add(localizer.getText("connectedsystem.validationError.userid"));
      }
    }
    return errorList;
  }

  /**
   * The envelope ID field shared by the templates that act on an existing envelope.
   *
   * @param localizer Localizer for human readable property
   * @return {@link TextPropertyDescriptor}
   */
  protected TextPropertyDescriptor getEnvelopeIdDescriptor(final Localizer localizer) {
    return textProperty(DocuSignConstant.IntegrationConfiguration.ENVELOPE_ID_KEY)
        .label(localizer.getText("common.integration.envelopeid.label"))
        .placeholder(DocuSignConstant.IntegrationConfiguration.ENVELOPE_ID_PLACEHOLDER)
        .isExpressionable(true)
        .isRequired(true)
        .build();
  }

  /**
   * Templates that send documents override this with the properties of one document.
   *
   * @param localizer localizer for the labels
   * @param isRequired whether the document fields are required
   * @return list of PropertyDescriptor, empty here
   */
  public List<PropertyDescriptor> getDocumentProperties(final Localizer localizer, final boolean isRequired) {
    return new ArrayList<>();
  }
}
