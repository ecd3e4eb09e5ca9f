/*
 * Gets a Microsoft identity platform access token for SharePoint through the OAuth 2.0
 * client-credentials grant, proving identity with a certificate-signed JWT assertion instead of a
 * secret. Both public entry points run one private flow: build the tenant token endpoint,
 * form-encode the grant request with an assertion from JWTHelper, and hand it to
 * AuthenticatorHelper together with the shared ResponseParser. Validation also calls the instance
 * URL with the new token. URI, I/O and authenticator exceptions are caught and mapped to an error
 * response, not thrown to the caller.
 */
package com.talsatra.connectedsystems.templates.sharepoint.authenticator.certcreds;

import com.talsatra.auth.AuthorizationResponse;
import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templates.sharepoint.CertificateCredentialsExceptionMapper;
import com.talsatra.connectedsystems.templates.sharepoint.ExecutionContextImpl;
import com.talsatra.connectedsystems.templates.sharepoint.SharePointCertificateCredentialsConnectedSystem;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.AbstractClientCredentialInputs;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.AuthenticatorHelper;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.CredentialsAuthenticator;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.ResponseParser;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.exceptions.ClientCredentialsBaseException;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.exceptions.InvalidPrivateKeyException;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.exceptions.InvalidThumbprintException;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.exceptions.InvalidUrlException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateCredentialsAuthenticator implements CredentialsAuthenticator {

    private final ResponseParser responseParser;
    private final Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory;

    /**
     * Log output appears under the SharePointCertificateCredentialsConnectedSystem logger name
     * rather than this class's name.
     */
    Logger logger = LoggerFactory.getLogger(SharePointCertificateCredentialsConnectedSystem.class);

    /**
     * The client factory is applied once per token request, with that request's proxy settings, so
     * no HTTP client outlives a call.
     */
    public CertificateCredentialsAuthenticator(Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory, ResponseParser responseParser) {
        this.httpClientFactory = httpClientFactory;
        this.responseParser = responseParser;
    }

    @Override
    public AuthorizationResponse<IntegrationError> getAccessToken(AbstractClientCredentialInputs inputs, ExecutionContext executionContext) {
        // Plain token fetch: the instance URL is used only to derive the scope, never contacted.
        return getAccessToken(inputs, executionContext, false);
    }

    @Override
    public AuthorizationResponse<IntegrationError> validateCredentials(AbstractClientCredentialInputs inputs, ExecutionContext executionContext) {
        // Same as getAccessToken, except that after a successful token it also makes a request to
        // the instance URL.
        return getAccessToken(inputs, executionContext, true);
    }

    private AuthorizationResponse<IntegrationError> getAccessToken(AbstractClientCredentialInputs inputs, ExecutionContext executionContext, boolean shouldValidateEndpoint) {
        AuthorizationResponse<IntegrationError> authResponse;

        // try-with-resources keeps one client open for both the token request and the optional
        // validation call, then closes it even when either throws.
        try (InternalHttpClient httpClient = httpClientFactory.apply(executionContext.getProxyConfigurationData());) {
            // The directory ID is the tenant segment of the v2.0 token path; JWTHelper puts the
            // same formatted string in the assertion's audience, so the two must stay in sync.
            final String endpoint = String.format("https://login.microsoftonline.com/%s/oauth2/v2.0/token", inputs.getDirectoryId());
            final HttpEntity httpEntity = createHttpEntity(inputs);

            authResponse = AuthenticatorHelper.getAuthResponse(inputs, endpoint, httpClient, httpEntity, this.responseParser);

            // A failed token response is returned unchanged. If validateEndpoint throws, the catch
            // below replaces the successful response with a mapped error.
            if (authResponse.isSuccess() && shouldValidateEndpoint) {
                // The wrapper context carries the new access token, so the validation request is
                // authorized with it.
                AuthenticatorHelper.validateEndpoint(inputs.getInstanceUrl(), new ExecutionContextImpl(executionContext, authResponse.getAccessToken()), httpClient, this.responseParser);
            }

        } catch (URISyntaxException | IOException | ClientCredentialsBaseException e) {
            // Every caught failure, from a bad URL to a rejected assertion, becomes an error
            // response through the certificate-specific mapper.
            authResponse = AuthenticatorHelper.handleException(logger, e, new CertificateCredentialsExceptionMapper(executionContext));
        }

        return authResponse;
    }

    private HttpEntity createHttpEntity(AbstractClientCredentialInputs inputs) throws InvalidPrivateKeyException, InvalidThumbprintException, UnsupportedEncodingException, InvalidUrlException {
        final List<NameValuePair> nameValuePairList = new ArrayList<>();
        final String tenantUrl = getBaseUrl(inputs.getInstanceUrl());

        nameValuePairList.add(new BasicNameValuePair("grant_type", "client_credentials"));
        nameValuePairList.add(new BasicNameValuePair("client_id", inputs.getApplicationId()));
        nameValuePairList.add(new BasicNameValuePair("scope", tenantUrl + "/.default"));
        nameValuePairList.add(new BasicNameValuePair("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer"));
        // The assertion is signed here, before any network call, so a bad thumbprint or private
        // key fails without contacting the token endpoint.
        nameValuePairList.add(new BasicNameValuePair("client_assertion", JWTHelper.createClientAssertion(inputs)));

        return new UrlEncodedFormEntity(nameValuePairList);
    }

    private String getBaseUrl(String url) throws InvalidUrlException {
        try {
            final URI uri = new URI(url);

            String baseUrl = uri.getScheme() + "://" + uri.getHost();
            if (uri.getPort() != -1) {
                baseUrl += ":" + uri.getPort();
            }

            return baseUrl;
        } catch (URISyntaxException e) {
            // The syntax error is wrapped so the caller sees the authenticator's URL error type.
            throw new InvalidUrlException(e);
        }
    }
}
