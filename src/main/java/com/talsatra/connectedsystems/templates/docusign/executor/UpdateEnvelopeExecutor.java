/*
 * Updates an existing envelope by sending a caller-supplied JSON definition with PUT to the
 * account's envelope URL. createHttpRequestBase validates the envelope ID and connection inputs
 * and fills the UPDATE_ENVELOPE_URL template. It records the definition through setRequestBody and
 * attaches it as the entity together with the auth header. The definition string is sent as given,
 * with no serialization or content check. Only status 200 is accepted.
 */
package com.talsatra.connectedsystems.templates.docusign.executor;

import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templates.docusign.DocuSignAuthInputs;
import com.talsatra.connectedsystems.templates.docusign.DocuSignConstant;
import com.talsatra.connectedsystems.templates.docusign.executor.data.UpdateConfigurationData;
import com.talsatra.connectedsystems.templates.docusign.executor.utility.AuthenticatorUtility;
import com.talsatra.connectedsystems.templates.docusign.executor.utility.ValidateInputUtility;
import com.talsatra.connectedsystems.templates.docusign.interfaces.InputValidator;
import com.talsatra.connectedsystems.templates.shared.exceptions.ConnectedSystemBaseException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.function.Function;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

/**
 * Updates an envelope based on the request body of configurationData
 */
public class UpdateEnvelopeExecutor extends HttpRequestExecutor implements InputValidator {
    /**
     * Supplies the inputs, the envelope ID and the raw definition string; this class only reads
     * it.
     */
    private UpdateConfigurationData configurationData;

    private UpdateEnvelopeExecutor(Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
                                   UpdateConfigurationData configurationData,
                                   ExecutionContext executionContext,
                                   Function<Locale, Localizer> localizerFactory) {
        super(httpClientFactory, executionContext, localizerFactory);
        this.configurationData = configurationData;
    }

    public static UpdateEnvelopeExecutor create(Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
                                                UpdateConfigurationData configurationData, ExecutionContext executionContext,
                                                Function<Locale, Localizer> localizerFactory) {
        return new UpdateEnvelopeExecutor(httpClientFactory, configurationData, executionContext, localizerFactory);
    }

    @Override
    public HttpRequestBase createHttpRequestBase() throws URISyntaxException, IOException, ConnectedSystemBaseException {
        // Validation comes before URL formatting, so a bad envelope ID or bad inputs stop the
        // request here.
        validateInput();
        DocuSignAuthInputs inputs = configurationData.getInputs();
        // The URL stays a String. HttpPut's String constructor parses it with URI.create, so a
        // malformed result surfaces as IllegalArgumentException rather than URISyntaxException.
        String uri = String.format(DocuSignConstant.URL.UPDATE_ENVELOPE_URL, inputs.getInstanceURL(), inputs.getAccountID(),
                        configurationData.getEnvelopeID());
        // The recorded body and the entity both read getDefinition, so the displayed body is the
        // text that is sent.
        setRequestBody(configurationData.getDefinition());
        // StringEntity(String, Charset) labels the body text/plain with UTF-8; no JSON content
        // type is set in this method.
        StringEntity updateEntity = new StringEntity(configurationData.getDefinition(), StandardCharsets.UTF_8);
        HttpPut put = new HttpPut(uri);
        put.setEntity(updateEntity);
        AuthenticatorUtility.getAuthHeader(put, inputs, executionContext);
        return put;
    }

    @Override
    public boolean isValidHttpStatus(int statusCode) {
        // Only 200 is accepted; an update answered with any other code counts as invalid.
        return statusCode == 200;
    }

    @Override
    public void validateInput() throws ConnectedSystemBaseException, URISyntaxException, MalformedURLException {
        Localizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());
        ValidateInputUtility.validateInputFields(localizer, configurationData.getEnvelopeID(), configurationData.getInputs());
    }

    @Override
    public boolean displayBodyInRequest() {
        return true;
    }

    @Override
    public DocuSignAuthInputs getAuthenticatorInputs() {
        return configurationData.getInputs();
    }
}
