/*
 * Builds the HTTP request that deletes one record, identified by an entity id that the user
 * supplies. The designer gains a required, expressionable entityId field, and entityId is also
 * added to the keys the framework treats as required. Before the request is built, the id is
 * checked with validateEntityIDValue. That request then carries the access token, the instance
 * URL, the entity name and the id. Only status 204 is accepted as success.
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
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.exceptions.ClientCredentialsBaseException;
import com.talsatra.connectedsystems.templates.sharepoint.diagnostics.FormattedHttpResponse;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Registered under the given template id; it relies on the shared Dynamics template for
 * authentication and execution.
 */
@TemplateId(name = "DeleteEntityRecordIntegration")
public class DeleteEntityRecordIntegration extends DynamicsIntegrationTemplate {

    /**
     * isValidHttpStatusCode accepts this code and nothing else, so a 200 reply to the delete is
     * reported as not valid.
     */
    private static final int HTTP_NO_CONTENT = 204;

    /**
     * The no-argument constructor relies on superclass defaults; the other one takes the
     * authenticator and request service explicitly.
     */
    public DeleteEntityRecordIntegration() {
        super();
    }

    public DeleteEntityRecordIntegration(
        final ClientCredentialsAuthenticator clientCredentialsAuthenticator,
        final DynamicsClientRequestService clientRequestService) {
        super(clientCredentialsAuthenticator, clientRequestService);
    }

    @Override
    protected List<PropertyDescriptor> getIntegrationSpecificDescriptors(
        final ExecutionContext executionContext,
        final SimpleConfiguration connectedSystemConfiguration,
        final SimpleConfiguration integrationConfiguration,
        final List<PropertyDescriptor> propertyDescriptors,
        final Localizer localizer,
        final boolean readOnlyFlag)
        throws ClientCredentialsBaseException, IOException, URISyntaxException {

        // The field is required and expressionable, so the id can come from a rule expression; the
        // placeholder only shows the expected shape.
        propertyDescriptors.add(
            textProperty("entityId")
                .label(localizer.getText("integration.dynamicsEntityIntegration.entity.id"))
                .isRequired(true)
                .isExpressionable(true)
                .placeholder("00000000-0000-0000-0000-000000000001")
                .build());
        // The caller's list is mutated in place and returned, with entityId added after any
        // descriptors already present.
        return propertyDescriptors;
    }

    @Override
    protected HttpRequestBase createHttpRequest(
        final SimpleConfiguration integrationConfiguration,
        final SimpleConfiguration connectedSystemConfiguration,
        final AuthorizationResponse authResponse,
        final ExecutionContext executionContext)
        throws URISyntaxException, JsonProcessingException, InvalidEntityIdFormatException {
        final String entityId = integrationConfiguration.getValue("entityId");
        // validateEntityIDValue runs before any request is built, and the method declares
        // InvalidEntityIdFormatException for the format check.
        validateEntityIDValue(entityId);
        // Argument order is token, instance URL from the connected system, entity name, and then
        // the record id.
        return clientRequestService.getDeleteEntityRecordRequest(
            authResponse.getAccessToken(),
            connectedSystemConfiguration.getValue("instanceUrl"),
            integrationConfiguration.getValue("entityName"),
            integrationConfiguration.getValue("entityId"));
    }

    @Override
    public boolean isValidHttpStatusCode(final FormattedHttpResponse formattedHttpResponse) {
        return (formattedHttpResponse.getStatusLine().getStatusCode())
            == HTTP_NO_CONTENT;
    }

    @java.lang.Override
    protected List<java.lang.String> getRequiredIntegrationFieldKeys(final SimpleConfiguration integrationConfiguration) {

        // The superclass list is copied before entityId is appended, so the superclass's own list
        // is left unchanged. A list of n keys becomes n+1 with entityId last, and no duplicate
        // check is done.
        final List<String> requiredIntegrationFieldKeys =
            new ArrayList<String>(super.getRequiredIntegrationFieldKeys(integrationConfiguration));
        requiredIntegrationFieldKeys.add("entityId");
        return requiredIntegrationFieldKeys;
    }
}
