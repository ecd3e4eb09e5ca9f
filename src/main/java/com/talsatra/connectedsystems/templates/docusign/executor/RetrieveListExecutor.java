/*
 * Builds an authenticated GET request for a list endpoint whose URL template comes from the
 * configuration data. Instances come only from create, since the constructor is private.
 * createHttpRequestBase checks the inputs, fills the URL template with the connection values and
 * the envelope ID, and adds the auth header. It returns the request without sending it.
 */
package com.talsatra.connectedsystems.templates.docusign.executor;

import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templates.docusign.DocuSignAuthInputs;
import com.talsatra.connectedsystems.templates.docusign.executor.data.ConfigurationData;
import com.talsatra.connectedsystems.templates.docusign.executor.utility.AuthenticatorUtility;
import com.talsatra.connectedsystems.templates.shared.exceptions.ConnectedSystemBaseException;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.function.Function;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;

/**
 * Retrieves a list from the resource URL of the configurationData
 */
public class RetrieveListExecutor extends DocuSignHttpGetRequestExecutor {

    private RetrieveListExecutor(Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
                    ConfigurationData configurationData,
                    ExecutionContext executionContext, Function<Locale, Localizer> localizerFactory) {
        super(httpClientFactory, configurationData, executionContext, localizerFactory);
    }

    public static RetrieveListExecutor create(Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
                                              ConfigurationData configurationData, ExecutionContext executionContext,
                                              Function<Locale, Localizer> localizerFactory) {
        return new RetrieveListExecutor(httpClientFactory, configurationData, executionContext, localizerFactory);
    }

    @Override
    public HttpGet createHttpRequestBase() throws URISyntaxException, JsonProcessingException,
                    ConnectedSystemBaseException, MalformedURLException {
        // Validation runs first, so missing or invalid connection inputs stop the call before any
        // URL is built or header added.
        validateInput();
        DocuSignAuthInputs inputs = configurationData.getInputs();
        // The resource URL is a format template filled in order with instance URL, account ID and
        // envelope ID. String.format ignores surplus arguments, so a template with only two
        // placeholders still works and simply drops the envelope ID.
        URI uri = new URIBuilder(String.format(configurationData.getResourceUrl(), inputs.getInstanceURL(),
                        inputs.getAccountID(), configurationData.getEnvelopeID())).build();
        HttpGet httpGet = new HttpGet(uri);
        // The header is set directly on httpGet, which is then returned as the finished request.
        AuthenticatorUtility.getAuthHeader(httpGet, inputs, executionContext);
        return httpGet;
    }
}
