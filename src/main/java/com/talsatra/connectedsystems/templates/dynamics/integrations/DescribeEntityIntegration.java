/*
 * Builds the HTTP request that fetches the metadata of the configured entity. An optional query
 * string from the filter field is passed through unchanged. The designer gains one expressionable
 * filter field, and its placeholder and instruction text both use a sample query. That sample
 * selects the attributes with their logical name, display name and IsValidForCreate flag. Only
 * status 200 is accepted as success.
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
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Registered under the given template id; authentication and execution come from the shared
 * Dynamics template.
 */
@TemplateId(name = "DescribeEntityIntegration")
public class DescribeEntityIntegration extends DynamicsIntegrationTemplate {

    /**
     * This sample OData query is used both as the field placeholder and as the argument to the
     * localized instruction text. It asks for IsValidForCreate, the same attribute property that
     * the create integration's validator reads.
     */
    private static final String PLACEHOLDER = "$select=Attributes"
        + "&$expand=Attributes($select=LogicalName,DisplayName,IsValidForCreate)";

    /**
     * The no-argument constructor relies on superclass defaults; the other one injects the
     * authenticator and request service.
     */
    public DescribeEntityIntegration() {
        super();
    }

    public DescribeEntityIntegration(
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
        throws URISyntaxException, JsonProcessingException, ClientCredentialsBaseException, IOException {
        // Unlike the other request builders, this one also receives the execution context. The
        // filter is passed exactly as configured, and it is null when the user left the field
        // empty.
        return clientRequestService.getDescribeEntityRequest(
            executionContext,
            authResponse.getAccessToken(),
            connectedSystemConfiguration.getValue("instanceUrl"),
            integrationConfiguration.getValue("entityName"),
            integrationConfiguration.getValue("filter"));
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

        // The localized instruction text receives PLACEHOLDER as a parameter, so the sample shown
        // in the hint and the one in the input stay identical.
        propertyDescriptors.add(
            textProperty("filter")
                .label(localizer.getText("integration.describeEntityIntegration.filter.label"))
                .instructionText(localizer.getText("integration.describeEntityIntegration.filter.instructions",
                                                                                                                                   PLACEHOLDER))
                .isExpressionable(true)
                .placeholder(PLACEHOLDER)
                .build());
        // The caller's list is mutated and returned with the filter field appended.
        return propertyDescriptors;
    }

    @Override
    public boolean isValidHttpStatusCode(final FormattedHttpResponse formattedHttpResponse) {
        // The literal 200 is the only accepted code; any other status, including 204, is treated
        // as not valid.
        return (formattedHttpResponse.getStatusLine().getStatusCode())
            == 200;
    }
}
