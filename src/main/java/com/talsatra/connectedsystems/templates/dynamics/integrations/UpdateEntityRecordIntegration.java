/*
 * Builds a request that updates one Dynamics record, together with the form that configures it.
 * Before anything is built, the entity ID is validated. createHttpRequest then hands the request
 * service the instance URL, the entity name, the ID, a JSON body from createPropertiesJson and the
 * state of the prefer-header checkbox. The form adds the entity ID, that checkbox and the
 * attribute fields from createEntityAttributesLocalType, and the class reports that a change of
 * entity name needs a refresh. isValidEntityAttribute also requires the IsValidForUpdate flag.
 * Responses of 200 or 204 count as success, and the debug request tab shows the body that was
 * sent.
 */
package com.talsatra.connectedsystems.templates.dynamics.integrations;

import com.talsatra.auth.AuthorizationResponse;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.BooleanDisplayMode;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templates.common.ClientCredentialsAuthenticator;
import com.talsatra.connectedsystems.templates.common.exceptions.InvalidEntityIdFormatException;
import com.talsatra.connectedsystems.templates.dynamics.DynamicsClientRequestService;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.exceptions.ClientCredentialsBaseException;
import com.talsatra.connectedsystems.templates.sharepoint.diagnostics.FormattedHttpResponse;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Shared Update Entity Integration Template for any entity in Microsoft Dynamics
 */
@TemplateId(name = "UpdateEntityRecordIntegration")
public class UpdateEntityRecordIntegration extends DynamicsIntegrationTemplate implements EntityAttributeValidator {
  /**
   * Localization key for the prefer-header checkbox label.
   */
  private static final String PREFER_LABEL = "integration.updateEntityIntegration.preferHeader.label";
  /**
   * Configuration key under which the checkbox value is both stored and read; package-private, so
   * other classes in this package can use it.
   */
  static final String USE_PREFER_HEADER = "usePreferHeader";

  public UpdateEntityRecordIntegration(final ClientCredentialsAuthenticator clientCredentialsAuthenticator,
                                       final DynamicsClientRequestService clientRequestService) {
    super(clientCredentialsAuthenticator, clientRequestService);
  }

  public UpdateEntityRecordIntegration() {
    super();
  }

  @Override
  protected HttpRequestBase createHttpRequest(SimpleConfiguration integrationConfiguration,
                                              SimpleConfiguration connectedSystemConfiguration,
                                              AuthorizationResponse authResponse,
                                              ExecutionContext executionContext)
      throws URISyntaxException, IOException, InvalidEntityIdFormatException {
    validateEntityIDValue(integrationConfiguration.getValue("entityId"));
    return clientRequestService.getUpdateEntityRequest(authResponse.getAccessToken(),
        connectedSystemConfiguration.getValue("instanceUrl"), integrationConfiguration.getValue("entityName"),
        integrationConfiguration.getValue("entityId"),
        createPropertiesJson(integrationConfiguration),
        Boolean.TRUE.equals(integrationConfiguration.getValue(USE_PREFER_HEADER)));
  }

  /**
   * Returns the list it was given, with the entity ID, the checkbox and then the attribute
   * descriptors appended in that order.
   */
  @Override
  protected List<PropertyDescriptor> getIntegrationSpecificDescriptors(ExecutionContext executionContext,
                                                                       SimpleConfiguration connectedSystemConfiguration,
                                                                       SimpleConfiguration integrationConfiguration,
                                                                       List<PropertyDescriptor> propertyDescriptors,
                                                                       Localizer localizer,
                                                                       boolean readOnlyFlag)
      throws ClientCredentialsBaseException, IOException, URISyntaxException  {
    // Entity ID field is required for the integration
    propertyDescriptors.add(textProperty("entityId")
        .label(localizer.getText("integration.dynamicsEntityIntegration.entity.id"))
        .isExpressionable(true)
        .isRequired(true)
        .placeholder("00000000-0000-0000-0000-000000000001")
        .build());
    propertyDescriptors.add(booleanProperty(USE_PREFER_HEADER)
        .label(localizer.getText(PREFER_LABEL))
        .instructionText(localizer.getText("integration.describeEntityIntegration.preferHeader.instructions"))
        .displayMode(BooleanDisplayMode.CHECKBOX).build());
    // The attribute fields depend on the configured entity, and they follow the fixed fields.
    propertyDescriptors.addAll(createEntityAttributesLocalType(executionContext, integrationConfiguration, connectedSystemConfiguration, localizer));

    return propertyDescriptors;
  }

  @Override
  protected boolean isRefreshRequiredOnEntityNameChange() {
    return true;
  }

  @Override
  public boolean isValidEntityAttribute(JsonNode jsonNode) {
    // path returns a missing node when IsValidForUpdate is absent, and asBoolean on that gives
    // false, so such attributes are rejected. The && short-circuits, so the flag is checked only
    // when the base test passes.
    return super.isValidEntityAttribute(jsonNode)
        && jsonNode.path("IsValidForUpdate").asBoolean();
  }

  @Override
  protected boolean displayLocalTypeGrid() {
    return false;
  }

  @Override
  public boolean isValidHttpStatusCode(FormattedHttpResponse formattedHttpResponse) {
    int statusCode = formattedHttpResponse.getStatusLine().getStatusCode();
    // Both 204 (no content) and 200 are accepted; any other status, for example 201, is reported
    // as invalid.
    return (statusCode == HttpStatus.SC_NO_CONTENT) || (statusCode == HttpStatus.SC_OK);
  }

  /**
   * Parses http request and adds it to UiComponent of Debug Tab
   * @param httpRequest the request to display
   * @param localizer Handles i18n Stuff
   * @return debugTabUiComponent displayed by Talsatra
   */
  @Override
  protected Map<String, Object> createRequestTab(HttpRequest httpRequest, Localizer localizer) throws IOException {
    Map<String, Object> debugTabUiComponent = super.createRequestTab(httpRequest, localizer);
    // The body is added to the component that super built, so super must run first; the
    // reassignment keeps whatever map addBodyInRequestTab returns.
    debugTabUiComponent =
        addBodyInRequestTab(debugTabUiComponent, localizer, httpRequest);
    return debugTabUiComponent;
  }

  @Override
  protected List<String> getRequiredIntegrationFieldKeys(SimpleConfiguration integrationConfiguration) {
    // Copies the base list before adding entityId, so the list returned by super stays unmodified.
    List<String> requiredIntegrationFieldKeys = new ArrayList<>(super.getRequiredIntegrationFieldKeys(integrationConfiguration));
    requiredIntegrationFieldKeys.add("entityId");
    return requiredIntegrationFieldKeys;
  }
}
