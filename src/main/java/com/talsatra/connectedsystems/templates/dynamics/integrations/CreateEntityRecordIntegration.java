/*
 * Builds the HTTP request that creates one record of the configured entity, and shapes how that
 * call's outcome is reported. createHttpRequest combines the access token, the instance URL from
 * the connected system, the entity name, and a JSON body built from the integration configuration.
 * The designer fields are the superclass descriptors plus the entity's attribute fields, and those
 * fields are rebuilt whenever the entity name changes. A call succeeds only on status 201. The
 * returned map drops the creation timestamp and OData metadata keys, and the request tab also
 * shows the body that was sent.
 */
package com.talsatra.connectedsystems.templates.dynamics.integrations;

import com.talsatra.auth.AuthorizationResponse;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templates.common.ClientCredentialsAuthenticator;
import com.talsatra.connectedsystems.templates.dynamics.DynamicsClientRequestService;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.exceptions.ClientCredentialsBaseException;
import com.talsatra.connectedsystems.templates.sharepoint.diagnostics.FormattedHttpResponse;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Registered under the given template id; besides the shared Dynamics template behaviour, it
 * supplies the per-attribute filter from EntityAttributeValidator.
 */
@TemplateId(name = "CreateEntityRecordIntegration")
public class CreateEntityRecordIntegration extends DynamicsIntegrationTemplate implements EntityAttributeValidator {

    /**
     * isValidHttpStatusCode compares against this value alone, so a 200 or 204 from the service
     * counts as not valid here.
     */
    private static final int HTTP_CREATED = 201;
    /**
     * The no-argument constructor uses the superclass defaults; the two-argument one lets the
     * caller supply the authenticator and request service used by createHttpRequest.
     */
    public CreateEntityRecordIntegration() {
        super();
    }

    public CreateEntityRecordIntegration(
        final ClientCredentialsAuthenticator clientCredentialsAuthenticator,
        final DynamicsClientRequestService clientRequestService) {
        super(clientCredentialsAuthenticator, clientRequestService);
    }

    @Override
    protected HttpRequestBase createHttpRequest(
        final SimpleConfiguration integrationConfiguration,
        final SimpleConfiguration connectedSystemConfiguration,
        final AuthorizationResponse authResponse,
        final ExecutionContext executionContext)
        throws URISyntaxException, IOException {
        // The body comes from createPropertiesJson over the whole integration configuration, while
        // the entity name only selects the target collection.
        return clientRequestService.getCreateEntityRequest(authResponse.getAccessToken(),
            connectedSystemConfiguration.getValue("instanceUrl"),
            integrationConfiguration.getValue("entityName"),
            createPropertiesJson(integrationConfiguration));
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
        // The attribute descriptors are appended after whatever the caller already put in the
        // list, and the same list object is mutated and returned.
        propertyDescriptors.addAll(
            createEntityAttributesLocalType(
                executionContext,
                integrationConfiguration,
                connectedSystemConfiguration,
                localizer));
        return propertyDescriptors;
    }

    @Override
    protected boolean isRefreshRequiredOnEntityNameChange() {
        // The attribute fields are derived from the integration configuration, which holds
        // entityName, so picking another entity has to rebuild them.
        return true;
    }

    /*
     * Checks both that the superclass is happy and that the field is valid for create.
     */
    @Override
    public boolean isValidEntityAttribute(final JsonNode jsonNode) {
        // path() yields a missing node when IsValidForCreate is absent, and asBoolean() on that is
        // false, so such an attribute is rejected even when the superclass accepts it.
        return (super.isValidEntityAttribute(jsonNode))
            && (jsonNode.path("IsValidForCreate").asBoolean());
    }

    @Override
    protected Map<String, Object> buildResultMap(
        final Map<String, Object> responseMap,
        final Localizer localizer) {
        // Copying into a new HashMap keeps the removals below from touching the superclass map;
        // for example {accountid, createdon, @odata.etag} ends up as {accountid}.
        final Map<String, Object> resultMap =
            new HashMap<String, Object>(super.buildResultMap(responseMap, localizer));
        resultMap.remove("createdon");
        resultMap.remove("@odata.context");
        resultMap.remove("@odata.etag");
        return resultMap;
    }

    @Override
    public boolean isValidHttpStatusCode(final FormattedHttpResponse formattedHttpResponse) {
        return (formattedHttpResponse.getStatusLine().getStatusCode())
            == HTTP_CREATED;
    }

    /**
     * Null values are not allowed in this integration.
     */
    @Override
    protected boolean isNullAllowed() {
        return false;
    }

    /**
     * Add the request body to the request tab.
     */
    @Override
    protected Map<String, Object> createRequestTab(final HttpRequest httpRequest, final Localizer localizer) throws IOException {
        // The superclass tab is built first and passed in, so the body is added on top of the
        // standard request details taken from the same httpRequest.
        return addBodyInRequestTab(
            super.createRequestTab(httpRequest, localizer),
            localizer,
            httpRequest);
    }
}
