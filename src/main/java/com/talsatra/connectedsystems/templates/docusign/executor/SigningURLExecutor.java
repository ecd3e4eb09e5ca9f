/*
 * Requests a signing URL for an existing envelope by POSTing the signer, serialized as JSON, to
 * the signing-URL endpoint for the account and envelope. createHttpRequestBase validates the
 * envelope ID and connection inputs and fills the SIGNING_URL template. It then records the body
 * through setRequestBody and attaches it together with the auth header. The body is rebuilt from
 * the signer each time it is needed, not cached. Only status 201 is treated as valid.
 */
package com.talsatra.connectedsystems.templates.docusign.executor;

import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templates.docusign.DocuSignAuthInputs;
import com.talsatra.connectedsystems.templates.docusign.DocuSignConstant;
import com.talsatra.connectedsystems.templates.docusign.executor.data.SigningURLConfigurationData;
import com.talsatra.connectedsystems.templates.docusign.executor.utility.AuthenticatorUtility;
import com.talsatra.connectedsystems.templates.docusign.executor.utility.ValidateInputUtility;
import com.talsatra.connectedsystems.templates.docusign.interfaces.InputValidator;
import com.talsatra.connectedsystems.templates.shared.exceptions.ConnectedSystemBaseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.function.Function;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;

/**
 * Generates the signing URL for a document
 */
public class SigningURLExecutor extends HttpRequestExecutor implements InputValidator {
    /**
     * Holds the connection inputs, the envelope ID and the signer; this class only reads it.
     */
    private SigningURLConfigurationData configurationData;

    private SigningURLExecutor(Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
                               SigningURLConfigurationData configurationData,
                               ExecutionContext executionContext,
                               Function<Locale, Localizer> localizerFactory) {
        super(httpClientFactory, executionContext, localizerFactory);
        this.configurationData = configurationData;
    }

    public static SigningURLExecutor create(Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
                                            SigningURLConfigurationData configurationData, ExecutionContext executionContext,
                                            Function<Locale, Localizer> localizerFactory) {
        return new SigningURLExecutor(httpClientFactory, configurationData, executionContext, localizerFactory);
    }

    @Override
    public HttpRequestBase createHttpRequestBase() throws URISyntaxException, IOException, ConnectedSystemBaseException {
        DocuSignAuthInputs inputs = configurationData.getInputs();
        // Validation covers the envelope ID as well as the connection inputs. It runs before the
        // template is formatted, so bad values stop the request before a URL is built.
        validateInput();
        // SIGNING_URL is filled in order with instance URL, account ID and envelope ID.
        URI uri = new URIBuilder(String.format(DocuSignConstant.URL.SIGNING_URL, inputs.getInstanceURL(), inputs.getAccountID(),
                        configurationData.getEnvelopeID())).build();

        // The signer is serialized twice, once for the recorded body and once for the entity. Both
        // come from the same signer, so they match unless it changes between the two calls.
        setRequestBody(this.createPostBody());
        HttpPost post = new HttpPost(uri);
        post.setEntity(new StringEntity(this.createPostBody(), StandardCharsets.UTF_8));
        AuthenticatorUtility.getAuthHeader(post, inputs, executionContext);
        return post;
    }

    //Generates the request body
    private String createPostBody() throws JsonProcessingException {
        // Only the signer is serialized, not the whole configuration, and a new ObjectMapper is
        // used on each call.
        return new ObjectMapper().writeValueAsString(configurationData.getSigner());
    }

    @Override
    public boolean isValidHttpStatus(int statusCode) {
        return statusCode == 201;
    }

    @Override
    public void validateInput() throws ConnectedSystemBaseException, URISyntaxException, MalformedURLException {
        Localizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());
        // Unlike the send-document check, this one also validates the envelope ID.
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
