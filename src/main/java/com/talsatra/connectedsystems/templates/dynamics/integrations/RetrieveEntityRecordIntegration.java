/*
 * Builds a request that reads a single Dynamics record from an entity name, an entity ID and an
 * optional column list, and shapes what comes back. Each method overrides a hook of the base
 * template. The request is built only after the entity ID passes validation, and the form gains an
 * entity ID field and a column-set field. Only HTTP 200 counts as success, and two OData metadata
 * keys are removed from the result map. The entity ID is also added to the base template's
 * required field keys.
 */
package com.talsatra.connectedsystems.templates.dynamics.integrations;

import com.talsatra.auth.AuthorizationResponse;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templates.common.ClientCredentialsAuthenticator;
import com.talsatra.connectedsystems.templates.common.exceptions.InvalidEntityIdFormatException;
import com.talsatra.connectedsystems.templates.dynamics.DynamicsClientRequestService;
import com.talsatra.connectedsystems.templates.sharepoint.diagnostics.FormattedHttpResponse;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Retrieves record details based on a given entity name and ID.
 * A query parameter can also be provided to only retrieve certain columns of the entity.
 *
 */
@TemplateId(name = "RetrieveEntityRecordIntegration")
public class RetrieveEntityRecordIntegration extends DynamicsIntegrationTemplate {

  public RetrieveEntityRecordIntegration(final ClientCredentialsAuthenticator clientCredentialsAuthenticator,
                                         final DynamicsClientRequestService clientRequestService) {
    super(clientCredentialsAuthenticator, clientRequestService);
  }

  public RetrieveEntityRecordIntegration() {
    super();
  }

  /**
   * Validation comes first, so a malformed ID raises InvalidEntityIdFormatException before the
   * request service is called. The column set is not a required field, so whatever value it holds,
   * possibly none, is passed through unchanged.
   */
  @Override
  protected HttpRequestBase createHttpRequest(SimpleConfiguration integrationConfiguration,
      SimpleConfiguration connectedSystemConfiguration,
      AuthorizationResponse authResponse,
      ExecutionContext executionContext)
      throws URISyntaxException, InvalidEntityIdFormatException {
    validateEntityIDValue(integrationConfiguration.getValue("entityId"));
    return clientRequestService.getRetrieveEntityDetailsRequest(authResponse.getAccessToken(),
        connectedSystemConfiguration.getValue("instanceUrl"), integrationConfiguration.getValue("entityName"),
        integrationConfiguration.getValue("entityId"),
        integrationConfiguration.getValue("columnSet"));
  }

  /**
   * Appends to the list it is given and returns that same list, so the new fields come after any
   * descriptors already in it.
   */
  @Override
  protected List<PropertyDescriptor> getIntegrationSpecificDescriptors(
      ExecutionContext executionContext,
      SimpleConfiguration connectedSystemConfiguration,
      SimpleConfiguration integrationConfiguration,
      List<PropertyDescriptor> propertyDescriptor, Localizer localizer,
      boolean readOnlyFlag) {
    // Entity ID field is required for the integration
    propertyDescriptor.add(textProperty("entityId")
        .label(localizer.getText("integration.dynamicsEntityIntegration.entity.id"))
        .isExpressionable(true)
        .isRequired(true)
        .isReadOnly(readOnlyFlag)
        .placeholder("00000000-0000-0000-0000-000000000001")
        .build());
    // Not marked required, unlike entityId; the placeholder shows the expected shape, a
    // comma-separated list of column names.
    propertyDescriptor.add(textProperty("columnSet")
        .label(localizer.getText("integration.retrieveEntityRecordIntegration.columnset.label"))
        .isReadOnly(readOnlyFlag)
        .instructionText(localizer.getText("integration.retrieveEntityRecordIntegration.columnset.instructions"))
        .placeholder("name,revenue")
        .description(localizer.getText("integration.retrieveEntityRecordIntegration.columnset.helpToolTip"))
        .build());
    return propertyDescriptor;
  }

  @Override
  public boolean isValidHttpStatusCode(FormattedHttpResponse formattedHttpResponse) {
    // Only 200 is accepted; any other status, including other 2xx codes such as 204, is reported
    // as invalid.
    return formattedHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
  }

  @Override
  protected Map<String, Object> buildResultMap(Map<String, Object> responseMap, Localizer localizer) {
    // Copies the map from super into a new HashMap, so the removals below act on this copy.
    final Map<String, Object> resultMap = new HashMap<>(super.buildResultMap(responseMap, localizer));
    //Removing all "metadata" fields from HttpResponseBody to only show record details
    resultMap.remove("@odata.context");
    // Removing a key that is absent leaves the map unchanged, so responses without these fields
    // pass through as they are.
    resultMap.remove("@odata.etag");
    return resultMap;
  }

  @Override
  protected List<String> getRequiredIntegrationFieldKeys(SimpleConfiguration integrationConfiguration) {
    // Copies the base list before adding to it, so the list returned by super is not modified.
    List<String> requiredIntegrationFieldKeys = new ArrayList<>(super.getRequiredIntegrationFieldKeys(integrationConfiguration));
    requiredIntegrationFieldKeys.add("entityId");
    return requiredIntegrationFieldKeys;
  }

}
