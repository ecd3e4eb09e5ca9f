/*
 * Defines an integration that sends a POST, PUT, MERGE or DELETE to a SharePoint REST path.
 * getOAuthConfiguration builds the form through getPropertyDescriptors, which places an ETag text
 * field after the ETag checkbox when shouldUseETag holds. getMissingFieldKeys applies the same
 * condition, so the form and the validation stay in step. getRequestSteps runs a
 * FetchDigestRequestStep first and then the WriteRequestStep, both built from one request factory.
 */
package com.talsatra.connectedsystems.templates.sharepoint.integrations;

import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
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
import com.talsatra.connectedsystems.templates.sharepoint.requeststep.WriteRequestStep;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * This template creates a new request for executing an HTTP Write (create , update, delete) request
 */
@TemplateId(name = "HttpWriteIntegrationTemplate")
public class HttpWriteIntegrationTemplate extends AbstractEtagIntegrationTemplate {

  public static final String METHOD = "method";
  public static final String PATH = "path";
  public static final String BODY = "body";
  /**
   * Passed to eTagCheckbox to identify this template; it matches the name in the TemplateId
   * annotation.
   */
  public static final String HTTP_WRITE_INTEGRATION_TEMPLATE = "HttpWriteIntegrationTemplate";

  /**
   * An immutable dropdown list in which each entry's name and value are the same HTTP verb string,
   * so the stored value is the verb itself.
   */
  public static final List<Choice> METHOD_CHOICES = ImmutableList.of(
      choiceForMethod("POST"),
      choiceForMethod("PUT"),
      choiceForMethod("MERGE"),
      choiceForMethod("DELETE")
  );

  public HttpWriteIntegrationTemplate() {
    super();
  }

  /**
   * Forwards the mapper, the HTTP client and request factory builders, and the authenticator
   * factory unchanged to the parent.
   */
  public HttpWriteIntegrationTemplate(SharePointResponseMapper sharePointResponseMapper,
      Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
      Function<ExecutionContext, SharePointRequestFactory> requestFactoryFunction,
      CredentialsAuthenticatorFactory credentialsAuthenticatorFactory) {
    super(sharePointResponseMapper, httpClientFactory, requestFactoryFunction, credentialsAuthenticatorFactory);
  }

  @Override
  protected SimpleConfiguration getOAuthConfiguration(SimpleConfiguration integrationConfiguration,
      SimpleConfiguration connectedSystemConfiguration, PropertyPath updatedProperty,
      ExecutionContext executionContext) {
    SharePointLocalizer localizer = new SharePointLocalizer(executionContext.getDesignerLocale());
    // The current configuration is passed in so the ETag field can appear or disappear depending
    // on its values.
    List<PropertyDescriptor> propertyDescriptors = getPropertyDescriptors(localizer, integrationConfiguration);

    // The list is copied into an array because setProperties takes the descriptors as varargs.
    return integrationConfiguration
        .setProperties(propertyDescriptors.toArray(new PropertyDescriptor[0]));
  }

  private List<PropertyDescriptor> getPropertyDescriptors(SharePointLocalizer localizer,
      SimpleConfiguration integrationConfiguration) {

    // Builds an example JSON body as an expression. The localized file-name placeholder fills %s,
    // and the result is inserted into the body instructions.
    String sampleJsonBody = String.format(
        "=a!toJson({ \"__metadata\":{ \"type\": \"SP.ListItem\" }, \"Title\": \"%s\" })",
        localizer.getText("integration.fileName.placeholder"));

    // Lists.newArrayList returns a mutable list, which the add at index 2 below needs; an
    // immutable list would throw there.
    List<PropertyDescriptor> propertyDescriptors = Lists
        .newArrayList(
            dropdownProperty(METHOD, METHOD_CHOICES)
                .label(localizer.getText("integration.method.label"))
                .isRequired(true)
                .build(),
            eTagCheckbox(localizer, HTTP_WRITE_INTEGRATION_TEMPLATE),
            textProperty(PATH)
                .label(localizer.getText("integration.path.label"))
                .placeholder(
                    String.format("_api/web/GetFolderByServerRelativeUrl('%s')/ListItemAllFields", "Shared%20Documents"))
                .description(localizer.getText("integration.path.description"))
                .isRequired(true)
                .isExpressionable(true)
                .build(),
            textProperty(BODY)
                .label(localizer.getText("integration.body.label"))
                .instructionText(localizer.getText("integration.body.instructions", sampleJsonBody))
                .displayHint(DisplayHint.EXPRESSION)
                .isExpressionable(true)
                .build()
        );

    // Add ETag field if conditions apply
    if (shouldUseETag(integrationConfiguration)) {
      // The base order is method (0), ETag checkbox (1), path (2), body (3). Inserting at index 2
      // puts the ETag field right after its checkbox and moves path to 3 and body to 4.
      propertyDescriptors.add(2, eTagTextField(localizer));
    }

    return propertyDescriptors;
  }

  @Override
  protected List<RequestStep<RequestStepContext, RequestStepContext>> getRequestSteps(
      SharePointRequestFactory requestFactory) {
    // A mutable ArrayList whose order sets the execution sequence: digest first, then the write.
    ArrayList<RequestStep<RequestStepContext, RequestStepContext>> flow = new ArrayList<>();
    // Add digest request step to be executed beforehand
    flow.add(new FetchDigestRequestStep(requestFactory));
    flow.add(new WriteRequestStep(requestFactory));
    return flow;
  }

  @Override
  protected List<String> getMissingFieldKeys(SimpleConfiguration integrationConfiguration) {
    List<String> missingFields = new ArrayList<>();
    // Validation checks method, then ETag, then path, and adds keys to the list in that order.
    String value = integrationConfiguration.getValue(METHOD);
    if (value == null || value.isEmpty()) {
      missingFields.add(METHOD);
    }

    // Under the same condition that shows the ETag field, its value must be present. Here a blank
    // value such as "   " counts as missing because of trim, whereas method and path are checked
    // only for null or empty.
    if (shouldUseETag(integrationConfiguration)) {
      String setETag = integrationConfiguration.getValue("eTag");
      if (setETag == null || setETag.trim().isEmpty()) {
        missingFields.add("eTag");
      }
    }

    String path = integrationConfiguration.getValue(PATH);
    if (path == null || path.isEmpty()) {
      missingFields.add(PATH);
    }
    return missingFields;
  }

  /**
   * Builds a dropdown choice whose label and stored value are both the verb; for example "MERGE"
   * is shown and saved as "MERGE".
   */
  private static Choice choiceForMethod(String method) {
    return Choice.builder()
        .name(method)
        .value(method)
        .build();
  }

}
