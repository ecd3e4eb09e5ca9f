/*
 * Fetches the active users of an account and turns each one into a choice whose value is the email
 * and whose label is the user name followed by the email. getUsersChoice drives the flow: it opens
 * a client from the factory with the proxy settings, sends the GET built by createHttpRequestBase,
 * parses the response with the designer's localizer, and maps the "users" array.
 * createHttpRequestBase picks token or basic-auth inputs from the connected system's template key,
 * validates them and attaches the auth header. URI, request-building and I/O failures are wrapped
 * in InvocationException.
 */
package com.talsatra.connectedsystems.templates.docusign.executor;

import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templates.docusign.DocuSignAuthInputs;
import com.talsatra.connectedsystems.templates.docusign.DocuSignConstant;
import com.talsatra.connectedsystems.templates.docusign.docusignbasicauth.BasicAuthInputs;
import com.talsatra.connectedsystems.templates.docusign.executor.utility.AuthenticatorUtility;
import com.talsatra.connectedsystems.templates.docusign.executor.utility.ValidateInputUtility;
import com.talsatra.connectedsystems.templates.shared.FormattedHttpResponse;
import com.talsatra.connectedsystems.templates.shared.HttpResponseParser;
import com.talsatra.connectedsystems.templates.shared.exceptions.ConnectedSystemBaseException;
import com.talsatra.connectedsystems.templates.shared.exceptions.HttpStatusCodeException;
import com.talsatra.invocation.exceptions.InvocationException;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;

/**
 * Retrieves the active users of an account as choices
 */
public class RetrieveUsersListExecutor {

    protected final ExecutionContext executionContext;
    private final Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory;
    /**
     * Read again on every call to build and authenticate the request, so nothing from an earlier
     * call is cached.
     */
    private final SimpleConfiguration connectedSystemConfiguration;


    protected final Function<Locale, Localizer> localizerFactory;

    private RetrieveUsersListExecutor(Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
                                      ExecutionContext executionContext,
                                      SimpleConfiguration connectedSystemConfiguration,
                                      Function<Locale, Localizer> localizerFactory) {
        this.executionContext = executionContext;
        this.localizerFactory = localizerFactory;
        this.httpClientFactory = httpClientFactory;
        this.connectedSystemConfiguration = connectedSystemConfiguration;
    }

    public static RetrieveUsersListExecutor create(Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
                                                   ExecutionContext executionContext,
                                                   SimpleConfiguration connectedSystemConfiguration,
                                                   Function<Locale, Localizer> localizerFactory) {
        return new RetrieveUsersListExecutor(httpClientFactory, executionContext, connectedSystemConfiguration, localizerFactory);
    }

    public List<Choice> getUsersChoice() throws InvocationException {

        // try-with-resources closes the client once the response is parsed or an exception leaves
        // the block, so a client never outlives one call.
        try (InternalHttpClient client = this.httpClientFactory.apply(executionContext.getProxyConfigurationData())) {
            HttpResponse httpResponse = client.execute(this.createHttpRequestBase());
            // The localizer is made for the designer's locale, taken from the execution context on
            // each call.
            FormattedHttpResponse response = new HttpResponseParser().parseHttpResponse(httpResponse, localizerFactory.apply(executionContext.getDesignerLocale()));

            int statusCode = response.getStatusLine().getStatusCode();
            // Only 200 counts as success; any other status, including other 2xx codes, raises
            // HttpStatusCodeException carrying that code.
            if (200 != statusCode) {
                throw new HttpStatusCodeException(statusCode);
            }
            // The cast is unchecked and assumes the "users" entry is a list of string maps. If the
            // key is absent, users is null and the forEach below throws NullPointerException,
            // which the catch clause does not wrap.
            List<Map<String, String>> users = (List<Map<String, String>>) (response.getResponseMap().get("users"));
            List<Choice> choiceList = new ArrayList<>();
            // Each user becomes one choice, in response order. For userName Ann and email E the
            // label is "Ann (E)" and the value is E. A missing field is formatted as the text
            // null, and an empty list yields an empty result.
            users.forEach(user -> choiceList.add(Choice.builder()
                            .value(user.get("email"))
                            .name(String.format("%s (%s)", user.get("userName"), user.get("email")))
                            .build()));
            return choiceList;
        } catch (URISyntaxException | ConnectedSystemBaseException | IOException e) {
            throw new InvocationException(e);
        }
    }

    /**
     * Chooses the inputs type by template key. The keys "DocuSignOAuthConnectedSystem" and
     * "DocuSignJWTGrantConnectedSystem" use token inputs. Any other key, including null, falls
     * through to basic auth without throwing.
     */
    private HttpGet createHttpRequestBase() throws URISyntaxException, JsonProcessingException,
                    ConnectedSystemBaseException, MalformedURLException {
        String connectedSystemTemplateKey = connectedSystemConfiguration.toConfiguration().getConnectedSystemTemplateKey();
        if ("DocuSignOAuthConnectedSystem".equals(connectedSystemTemplateKey)
                || "DocuSignJWTGrantConnectedSystem".equals(connectedSystemTemplateKey)) {
            // The token branch and the basic branch differ only in which inputs type is read from
            // the configuration; validation and the auth header follow the same steps.
            DocuSignAuthInputs inputs = DocuSignAuthInputs.fromConnectedSystem(connectedSystemConfiguration);
            ValidateInputUtility.validateConnectedSystemInputFields(localizerFactory.apply(executionContext.getDesignerLocale()), inputs);
            HttpGet httpGet = new HttpGet(getURI(inputs));
            AuthenticatorUtility.getAuthHeader(httpGet, inputs, executionContext);
            return httpGet;
        } else {
            BasicAuthInputs inputs = BasicAuthInputs.fromConnectedSystem(connectedSystemConfiguration);
            ValidateInputUtility.validateConnectedSystemInputFields(localizerFactory.apply(executionContext.getDesignerLocale()), inputs);
            // getURI takes DocuSignAuthInputs, so BasicAuthInputs is passed as one, and both
            // branches build the same users URL.
            HttpGet httpGet = new HttpGet(getURI(inputs));
            AuthenticatorUtility.getAuthHeader(httpGet, inputs, executionContext);
            return httpGet;
        }
    }

    private URI getURI(DocuSignAuthInputs inputs) throws URISyntaxException {
        // LIST_USERS is filled with instance URL and then account ID. status=Active is added as a
        // query parameter to request only active users, and URIBuilder encodes it.
        return new URIBuilder(String.format(DocuSignConstant.URL.LIST_USERS, inputs.getInstanceURL(), inputs.getAccountID()))
                        .addParameter("status", "Active").build();
    }
}
