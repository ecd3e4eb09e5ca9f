/*
 * Checks DocuSign credentials by sending one GET to the account's users endpoint and turning the
 * outcome into a BasicAuthResponse. Each call builds a fresh HTTP client from the execution's
 * proxy data and closes it on exit. Before sending, it validates the inputs, builds the URI from
 * the instance URL and account ID, and lets a utility attach the auth header. A 200 status with a
 * non-empty users array is success. URI, IO and connected-system exceptions become paired
 * execution and designer errors through the exception mapper.
 */
package com.talsatra.connectedsystems.templates.docusign.docusignbasicauth;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templates.docusign.DocuSignAuthInputs;
import com.talsatra.connectedsystems.templates.docusign.DocuSignExceptionToIntegrationErrorMapper;
import com.talsatra.connectedsystems.templates.docusign.executor.utility.AuthenticatorUtility;
import com.talsatra.connectedsystems.templates.docusign.executor.utility.ValidateInputUtility;
import com.talsatra.connectedsystems.templates.shared.BasicAuthResponse;
import com.talsatra.connectedsystems.templates.shared.DocuSignAuthenticator;
import com.talsatra.connectedsystems.templates.shared.ErrorBuilder;
import com.talsatra.connectedsystems.templates.shared.exceptions.ConnectedSystemBaseException;
import com.talsatra.connectedsystems.templates.shared.exceptions.DocuSignFailureExceptionHelper;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.function.Function;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;

/**
 * DocuSign basic authenticator
 */
public class DocuSignBasicAuthenticator implements DocuSignAuthenticator {

    /**
     * Applied once per getAuthResponse call with that execution's proxy data; that call owns and
     * closes the client it gets.
     */
    private final Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory;
    private final ResponseParser responseParser;
    private final Function<Locale, Localizer> localizerFactory;

    /**
     * Constructor
     * @param httpClientFactory Http client factory
     * @param responseParser Response parser
     * @param localizerFactory Localizer factory
     */
    public DocuSignBasicAuthenticator(
            Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
            ResponseParser responseParser,
            Function<Locale, Localizer> localizerFactory) {
        this.httpClientFactory = httpClientFactory;
        this.responseParser = responseParser;
        this.localizerFactory = localizerFactory;
    }

    @Override
    public BasicAuthResponse<IntegrationError> getAuthResponse(DocuSignAuthInputs inputs, ExecutionContext executionContext) {
        // try-with-resources closes the client on every path, and it does so before the catch
        // block runs.
        try (InternalHttpClient httpClient = httpClientFactory.apply(executionContext.getProxyConfigurationData())) {
            Localizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());

            // check required fields
            ValidateInputUtility.validateConnectedSystemInputFields(localizer, inputs);

            // generates the endpoint
            URI uri = (new URIBuilder((String.format("%s/restapi/v2.1/accounts/%s/users", inputs.getInstanceURL(), inputs.getAccountID())))).build();

            // This type check runs after the URI is built, so a malformed URI is reported first.
            // IllegalArgumentException is outside the catch list, so it leaves this method
            // uncaught.
            if (!(inputs instanceof BasicAuthInputs)) {
                throw new IllegalArgumentException("Invalid basic auth inputs");
            }

            HttpResponse response = httpClient.execute(getBasicAuthRequest(uri, (BasicAuthInputs) inputs));
            int statusCode = response.getStatusLine().getStatusCode();
            // Only status 200 goes on to the body check. Any other status, including 201 or 204,
            // throws the exception the helper builds from the response and the designer localizer.
            if (statusCode != HttpStatus.SC_OK) {
                throw DocuSignFailureExceptionHelper.createDocuSignFailureException(response, localizer);
            }

            // A 200 yields success when the account lists users; without users it yields the
            // no-users error, so the caller always has a design error to show.
            if (!responseParser.isUsersList(response)) {
                // The no-users error is built with an execution-locale localizer as well as the
                // designer-locale one used elsewhere in this method.
                return BasicAuthResponse.error(new ErrorTuple<>("error.noUsers", ErrorBuilder.getInstance(),
                        localizerFactory.apply(executionContext.getExecutionLocale()), localizer));
            }
            return BasicAuthResponse.success(true);
        } catch (URISyntaxException | ConnectedSystemBaseException | IOException e) {
            // A new mapper for each failure turns the caught exception into an ErrorTuple. Its
            // execution and designer errors are passed separately into the response.
            DocuSignExceptionToIntegrationErrorMapper mapper = new DocuSignExceptionToIntegrationErrorMapper(executionContext, localizerFactory);
            ErrorTuple<IntegrationError> errors = mapper.mapException(e);
            return BasicAuthResponse.error(errors.getExecutionError(), errors.getDesignerError());
        }
    }

    /**
     * Builds the GET and lets AuthenticatorUtility add the authentication header from the inputs.
     * The JsonProcessingException it declares is a Jackson subtype of IOException, so
     * getAuthResponse catches it.
     */
    private HttpGet getBasicAuthRequest(URI uri, BasicAuthInputs inputs) throws JsonProcessingException {
        HttpGet httpGet = new HttpGet(uri);

        AuthenticatorUtility.getAuthHeader(httpGet, inputs);

        return httpGet;
    }
}
