/*
 * Fetches a request digest and turns it into a RequiresDigestStepContext for the write steps that
 * follow. createRequest asks the factory for a POST against the context's resource URL.
 * mapResponse takes the FormDigestValue out of the parsed JSON result. It wraps that value in a
 * new context together with the incoming URL, configuration and execution context.
 */
package com.talsatra.connectedsystems.templates.sharepoint.requeststep;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templates.sharepoint.SharePointLocalizer;
import com.talsatra.connectedsystems.templates.sharepoint.SharePointRequestFactory;
import com.talsatra.connectedsystems.templates.sharepoint.requeststep.requesttab.RequestTabFormatter;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;

public class FetchDigestRequestStep implements RequestStep<RequestStepContext, RequestStepContext> {
    private SharePointRequestFactory requestFactory;
    private final RequestTabFormatter requestTabFormatter;

    public FetchDigestRequestStep(SharePointRequestFactory requestFactory) {
        this.requestFactory = requestFactory;
        this.requestTabFormatter = new RequestTabFormatter<>();
    }

    @Override
    public Request createRequest(RequestStepContext context) throws MalformedURLException, URISyntaxException {
        // Only the resource URL shapes this request; no integration configuration value is read.
        HttpPost request = requestFactory.createFetchDigestRequest(context.getResourceUrl());
        Map<String, Object> requestTab = this.requestTabFormatter.createRequestTab(request,
                new SharePointLocalizer(context.getExecutionContext().getDesignerLocale()));
        return new Request(request, requestTab);
    }

    @Override
    public RequestStepContext mapResponse(RequestStepContext context, IntegrationResponse response) {
        // A fresh context object is returned, and the incoming one is left as it was.
        String digest = getFormDigestValueFromResponse(response.getResult());
        return new RequiresDigestStepContext(digest, context);
    }

    /**
     * Expects a result shaped as {"d": {"GetContextWebInformation": {"FormDigestValue": ...}}}.
     * Each level is cast to a Map, and the innermost value is cast to String.
     */
    private String getFormDigestValueFromResponse(Map<String, Object> jsonResponseBody) {
        Map<String, Object> d = (Map) jsonResponseBody.get("d");
        Map<String, Object> getContextWebInformation = (Map) d.get("GetContextWebInformation");
        return (String) getContextWebInformation.get("FormDigestValue");
    }
}
