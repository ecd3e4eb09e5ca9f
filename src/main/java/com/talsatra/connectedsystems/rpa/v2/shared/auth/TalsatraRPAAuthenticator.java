/*
 * Checks an RPA API key by calling the robot list endpoint of the configured host with the key as
 * a bearer token. A 200 response whose parsed body equals OK in any case yields a success carrying
 * that parsed text; other status codes, other bodies and I/O or URI failures are turned into a
 * localized IntegrationError by TalsatraRPAExceptionMapper. The HTTP client comes from the
 * injected factory for the context's proxy settings and is closed when the call ends.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.auth;

import com.talsatra.auth.AuthorizationResponse;
import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.connectedsystems.rpa.v2.shared.TalsatraRPALocalizer;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.Authenticator;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.HttpClientFactory;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.Parser;
import com.talsatra.connectedsystems.rpa.v2.shared.exceptions.TalsatraRPAException;
import com.talsatra.connectedsystems.rpa.v2.shared.exceptions.HttpInvocationResultException;
import com.talsatra.connectedsystems.rpa.v2.shared.exceptions.HttpStatusCodeException;
import com.talsatra.connectedsystems.rpa.v2.shared.mappers.TalsatraRPAExceptionMapper;
import com.talsatra.connectedsystems.rpa.v2.templates.TalsatraRPAConnectedSystem;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.invocation.interfaces.ExceptionMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;

public class TalsatraRPAAuthenticator implements Authenticator<String> {

    private final HttpClientFactory clientFactory;
    private final Parser<String> authParser;

    public TalsatraRPAAuthenticator(HttpClientFactory clientFactory, Parser<String> authParser) {
        this.clientFactory = clientFactory;
        this.authParser = authParser;
    }

    @Override
    public AuthorizationResponse<IntegrationError> authenticate(String apiKey, ExecutionContext executionContext) {
        String invocationResult;
        // try-with-resources closes the client on every path, including before a mapped error is
        // returned.
        try (InternalHttpClient httpClient = clientFactory.getHttpClient(executionContext.getProxyConfigurationData()))
        {
            String host = TalsatraRPAConnectedSystem.getRpaHostAddress(executionContext);
            String endpoint = host + "/rpa/rest/robot/list";
            URI uri = new URIBuilder(endpoint).build();

            // With a proxy enabled, a URI that has no host, such as a host value given without a
            // scheme, is reported as an unknown host.
            if(executionContext.getProxyConfigurationData().isEnabled() && uri.getHost() == null) {
                throw new UnknownHostException();
            }

            HttpGet httpRequest = new HttpGet(uri);
            httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
            httpRequest.setHeader("Authorization", "Bearer " + apiKey);

            HttpResponse response = httpClient.execute(httpRequest);
            StatusLine statusLine = response.getStatusLine();

            // Only exactly 200 counts; redirects and other 2xx codes fail with their status code.
            if(200 != statusLine.getStatusCode()) {
                throw new HttpStatusCodeException(statusLine.getStatusCode());
            }

            invocationResult = authParser.parse(response.getEntity());

            // The body must read OK; any other text is carried in the exception.
            if(!"OK".equalsIgnoreCase(invocationResult)) {
                throw new HttpInvocationResultException(invocationResult);
            }

            // The success value is the parsed body, not the API key.
            return AuthorizationResponse.success(invocationResult);
        } catch (TalsatraRPAException|IOException|URISyntaxException e) {
            ExceptionMapper exceptionMapper = new TalsatraRPAExceptionMapper(executionContext, TalsatraRPALocalizer::createInstance);
            return AuthorizationResponse.error(exceptionMapper.mapException(e));
        }
    }
}
