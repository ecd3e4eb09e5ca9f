/*
 * Builds the HTTP request that queries the records of an entity, with optional paging.
 * createHttpRequest uses the paging toggle and the nextPageLink value to pick one of three request
 * builders. Both the designer fields and the request choice read the toggle through
 * isPagingEnabled, so what the user sees matches what gets sent. The page-size and next-link
 * fields stay hidden until paging is switched on. In the response, the etag is stripped from every
 * record in the value list.
 */
package com.talsatra.connectedsystems.templates.dynamics.integrations;

import com.talsatra.auth.AuthorizationResponse;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.BooleanDisplayMode;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.RefreshPolicy;
import com.talsatra.connectedsystems.templates.common.ClientCredentialsAuthenticator;
import com.talsatra.connectedsystems.templates.dynamics.DynamicsClientRequestService;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.exceptions.ClientCredentialsBaseException;
import com.talsatra.connectedsystems.templates.sharepoint.diagnostics.FormattedHttpResponse;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Registered under the given template id; authentication and execution come from the shared
 * Dynamics template.
 */
@TemplateId(name = "QueryEntityRecordsIntegration")
public class QueryEntityRecordsIntegration extends DynamicsIntegrationTemplate {

    /**
     * The no-argument constructor relies on superclass defaults; the other one injects the
     * authenticator and request service.
     */
    public QueryEntityRecordsIntegration() {
        super();
    }

    public QueryEntityRecordsIntegration(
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
        throws URISyntaxException, ClientCredentialsBaseException {

        // The four values are read once up front because more than one branch below uses them.
        String accessToken = authResponse.getAccessToken();
        String hostUrl = connectedSystemConfiguration.getValue("instanceUrl");
        String entityName = integrationConfiguration.getValue("entityName");
        String queryFilter = integrationConfiguration.getValue("filter");
        boolean isPagingEnabled = isPagingEnabled(integrationConfiguration);

        // With paging off, pageSize and nextPageLink are ignored even if they still hold values
        // from an earlier configuration.
        if (!isPagingEnabled) {
            return clientRequestService.getQueryEntityRecordsRequest(accessToken, hostUrl,
                                                                     entityName, queryFilter);
        }

        // check if pagination data exists
        String nextPage = integrationConfiguration.getValue("nextPageLink");
        Object pageSizeObj = integrationConfiguration.getValue("pageSize");
        // An empty pageSize field becomes -1 and is still passed on. For example, paging on with
        // no size and no link calls the page-size builder with -1.
        int pageSize = (pageSizeObj == null) ? -1 : (int) pageSizeObj;

        // A null link and an empty-string link are handled the same way, and both start from the
        // first page using the host URL, entity name and filter.
        boolean noLinkProvided = (nextPage == null || "".equals(nextPage));
        if (noLinkProvided) {
            return clientRequestService.getQueryEntityRecordsRequestWithPageSize(accessToken,
                                                                                 hostUrl,
                                                                                 entityName,
                                                                                 queryFilter,
                                                                                 pageSize);
        } else {
            // The follow-up request receives only the token, the link and the page size, so the
            // host URL, entity name and filter are not sent separately.
            return clientRequestService.getQueryEntityRecordsRequestWithNextPageLink(accessToken,
                                                                                     nextPage,
                                                                                     pageSize);
        }
    }

    @Override
    protected List<PropertyDescriptor> getIntegrationSpecificDescriptors(
        final ExecutionContext executionContext,
        final SimpleConfiguration connectedSystemConfiguration,
        final SimpleConfiguration integrationConfiguration,
        final List<PropertyDescriptor> propertyDescriptors,
        final Localizer localizer,
        final boolean readOnlyFlag) {

        // The same sample query string is used for the instruction text and the placeholder. The
        // paging checkbox added next has refresh ALWAYS, so toggling it rebuilds these
        // descriptors.
        propertyDescriptors.add(
            textProperty("filter")
                .label(localizer.getText("integration.queryEntityRecordsIntegration.filter.label"))
                .instructionText(localizer.getText("integration.queryEntityRecordsIntegration.filter.instructions",
                                                   "$select=name,revenue&$top=3&$filter=revenue gt 100000"))
                .isExpressionable(true)
                .placeholder("$select=name,revenue&$top=3&$filter=revenue gt 100000")
                .build());

        // paging toggle
        propertyDescriptors.add(
            booleanProperty("paging")
                .label(localizer.getText("integration.queryEntityRecordsIntegration.pagingConfig.label"))
                .instructionText(localizer.getText("integration.queryEntityRecordsIntegration.pagingConfig.instructions"))
                .displayMode(BooleanDisplayMode.CHECKBOX)
                .isRequired(false)
                .isExpressionable(false)
                .refresh(RefreshPolicy.ALWAYS)
                .build());

        // page size, shown only when paging is enabled
        boolean isPagingEnabled = isPagingEnabled(integrationConfiguration);
        // Both this field and the next-page-link field after it are hidden when paging is off.
        // Because the checkbox triggers a refresh, they reappear as soon as it is ticked.
        propertyDescriptors.add(
            integerProperty("pageSize")
                .label(localizer.getText("integration.queryEntityRecordsIntegration.pageSize.label"))
                .instructionText(localizer.getText("integration.queryEntityRecordsIntegration.pageSize.instructions"))
                .placeholder("50")
                .isRequired(false)
                .isExpressionable(true)
                .refresh(RefreshPolicy.ALWAYS)
                .isHidden(!isPagingEnabled)
                .build());

        // next page link, shown only when paging is enabled
        propertyDescriptors.add(
            textProperty("nextPageLink")
                .label(localizer.getText("integration.queryEntityRecordsIntegration.nextPageLink.label"))
                .instructionText(localizer.getText("integration.queryEntityRecordsIntegration.nextPageLink.instructions"))
                .description(localizer.getText("integration.queryEntityRecordsIntegration.nextPageLink.helpToolTip"))
                .placeholder("https://company-name.crm.dynamics.com/api/data/v9.0/accounts?$select=name&$skiptoken=%3Ccookie...")
                .isRequired(false)
                .isExpressionable(true)
                .refresh(RefreshPolicy.ALWAYS)
                .isHidden(!isPagingEnabled)
                .build());

        // The caller's list is mutated and returned with four fields appended in a fixed order:
        // filter, paging, pageSize, nextPageLink.
        return propertyDescriptors;
    }

    /**
     * Used both when building the designer fields and when choosing the request, so the two always
     * agree on whether paging is on.
     */
    private boolean isPagingEnabled(final SimpleConfiguration integrationConfiguration) {
        // An unset toggle (null) counts as false; any other value is cast to boolean.
        return integrationConfiguration.getValue("paging") == null ?
            false : (boolean) integrationConfiguration.getValue("paging");
    }

    @Override
    public boolean isValidHttpStatusCode(final FormattedHttpResponse formattedHttpResponse) {
        // Only 200 is accepted as success; any other code is treated as not valid.
        return (formattedHttpResponse.getStatusLine().getStatusCode())
            == 200;
    }

    @Override
    protected Map<String, Object> buildResultMap(final Map<String, Object> responseMap, final Localizer localizer) {
        // Copying keeps the superclass map unchanged; only the value entry is replaced below, and
        // the top-level keys are left as returned.
        Map<String, Object> resultMap = new HashMap<String, Object>(super.buildResultMap(responseMap, localizer));
        Object value = resultMap.get("value");
        // When the response has no value entry, the map is returned without any per-record
        // processing.
        if (null == value) {
            return resultMap;
        }
        // Each record is copied before its etag is removed, so the original record maps stay
        // untouched. For example, [{name:A, @odata.etag:x}] becomes [{name:A}].
        List<Map<String, Object>> valueUpdated = new ArrayList<>();
        ((List<Map>) value).forEach((map) -> {
            Map<String, Object> mapToUpdate = new HashMap<String, Object>(map);
            mapToUpdate.remove("@odata.etag");
            valueUpdated.add(mapToUpdate);
        });
        // The cleaned list replaces the original one under the same key, keeping the records in
        // their original order.
        resultMap.put("value", valueUpdated);

        return resultMap;
    }

}
