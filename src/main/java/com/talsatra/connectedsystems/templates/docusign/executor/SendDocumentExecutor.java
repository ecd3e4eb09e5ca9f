/*
 * Creates an envelope by POSTing a JSON envelope definition to the account's envelopes endpoint,
 * with every uploaded document embedded as Base64. createHttpRequestBase validates the connection
 * inputs, builds the URL, and attaches the body and the auth header. The same body string is also
 * recorded through setRequestBody, and displayBodyInRequest returns true. The body is built lazily
 * once and cached in requestEntity, so repeated calls reuse it. Only status 201 is accepted.
 */
package com.talsatra.connectedsystems.templates.docusign.executor;

import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Document;
import com.talsatra.connectedsystems.templates.docusign.DocuSignAuthInputs;
import com.talsatra.connectedsystems.templates.docusign.executor.data.EnvelopeDocument;
import com.talsatra.connectedsystems.templates.docusign.executor.utility.AuthenticatorUtility;
import com.talsatra.connectedsystems.templates.docusign.executor.utility.EnvelopeDocumentUtility;
import com.talsatra.connectedsystems.templates.docusign.executor.utility.ValidateInputUtility;
import com.talsatra.connectedsystems.templates.docusign.integrations.data.EnvelopeDefinition;
import com.talsatra.connectedsystems.templates.docusign.interfaces.InputValidator;
import com.talsatra.connectedsystems.templates.shared.exceptions.ConnectedSystemBaseException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;

/**
 * Sends the document for signature
 */
public class SendDocumentExecutor extends HttpRequestExecutor implements InputValidator {

    /**
     * The definition is both the source of the inputs and the object serialized as the body.
     * createPostBody writes Base64 content into its documents, so building a request changes it.
     */
    private final EnvelopeDefinition configurationData;
    /**
     * Turns each uploaded document into Base64; one instance is created per executor.
     */
    private EnvelopeDocumentUtility documentUtility;
    /**
     * Cached JSON body. It is null until the first getResponseEntity call and is then reused for
     * this executor, even if configurationData changes later.
     */
    private String requestEntity;

    private SendDocumentExecutor(Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
                    EnvelopeDefinition configurationData,
                    ExecutionContext executionContext,
                    Function<Locale, Localizer> localizerFactory) {
        super(httpClientFactory, executionContext, localizerFactory);
        this.configurationData = configurationData;
        this.documentUtility = new EnvelopeDocumentUtility();
    }

    public static SendDocumentExecutor create(Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
                                              EnvelopeDefinition configurationData,
                                              ExecutionContext executionContext, Function<Locale, Localizer> localizerFactory) {
        return new SendDocumentExecutor(httpClientFactory, configurationData, executionContext, localizerFactory);
    }

    @Override
    public HttpRequestBase createHttpRequestBase() throws URISyntaxException, IOException, ConnectedSystemBaseException {
        DocuSignAuthInputs inputs = configurationData.getInputs();
        validateInput();
        URI uri = new URIBuilder(String.format("%s/restapi/v2.1/accounts/%s/envelopes", inputs.getInstanceURL(), inputs.getAccountID())).build();
        HttpPost post = new HttpPost(uri);
        // The first getResponseEntity call encodes the documents and serializes the definition;
        // the call two lines below returns the cached string, so documents are read only once.
        post.setEntity(new StringEntity(this.getResponseEntity(), StandardCharsets.UTF_8));
        AuthenticatorUtility.getAuthHeader(post, inputs, executionContext);
        setRequestBody(this.getResponseEntity());
        return post;
    }

    private String getResponseEntity() throws IOException, ConnectedSystemBaseException {
        // The null check means encoding happens at most once per successful build. A failure
        // leaves the field null, so a later call tries again.
        if (requestEntity == null) {
            requestEntity = createPostBody();
        }
        return requestEntity;
    }

    //Generates the request body
    private String createPostBody() throws IOException {
        List<EnvelopeDocument> envelopeDocuments = configurationData.getEnvelopeDocuments();
        // Each document's Base64 content is set on the definition itself before serialization.
        // With no documents the loop is skipped and the definition is serialized as it is.
        for (int i = 0; i < envelopeDocuments.size(); i++) {
            EnvelopeDocument envelopeDocument = envelopeDocuments.get(i);
            Document uploadedDocument = envelopeDocument.getUploadedDocument();
            envelopeDocument.setDocumentBase64(documentUtility.getDocumentAsBase64(uploadedDocument));
        }
        // A fresh ObjectMapper serializes the whole definition, so the JSON holds whatever fields
        // Jackson exposes on it, including the Base64 strings just set.
        return new ObjectMapper().writeValueAsString(configurationData);
    }

    @Override
    public boolean isValidHttpStatus(int statusCode) {
        return statusCode == 201;
    }

    @Override
    public boolean displayBodyInRequest() {
        return true;
    }

    @Override
    public void validateInput() throws ConnectedSystemBaseException, URISyntaxException, MalformedURLException {
        Localizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());
        // Only the connected-system fields are checked, since a new envelope has no envelope ID
        // yet.
        ValidateInputUtility.validateConnectedSystemInputFields(localizer, configurationData.getInputs());
    }

    @Override
    public DocuSignAuthInputs getAuthenticatorInputs() {
        return configurationData.getInputs();
    }
}
