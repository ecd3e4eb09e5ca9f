/*
 * Lists an account's envelopes with a GET whose query string comes from a filter string written by
 * the user, such as status=sent&count=10. buildUri checks the whole string against a pattern
 * before buildQueryParameters splits it into trimmed name/value pairs. Either step throws
 * InvalidFilterParametersException on a malformed filter. Sending the request, parsing the
 * response and the request-details view come from HttpRequestExecutor. This class supplies the
 * request, declares that there is no body, and provides its auth inputs.
 */
package com.talsatra.connectedsystems.templates.docusign.executor;

import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templates.docusign.DocuSignAuthInputs;
import com.talsatra.connectedsystems.templates.docusign.DocuSignConstant;
import com.talsatra.connectedsystems.templates.docusign.executor.data.ListEnvelopesConfigurationData;
import com.talsatra.connectedsystems.templates.docusign.executor.exception.InvalidFilterParametersException;
import com.talsatra.connectedsystems.templates.docusign.executor.utility.AuthenticatorUtility;
import com.talsatra.connectedsystems.templates.shared.exceptions.ConnectedSystemBaseException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicNameValuePair;

public class ListEnvelopesExecutor extends HttpRequestExecutor {

  private ListEnvelopesConfigurationData configurationData;

  private ListEnvelopesExecutor(Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
      ListEnvelopesConfigurationData configurationData,
      ExecutionContext executionContext, Function<Locale, Localizer> localizerFactory) {
    super(httpClientFactory, executionContext, localizerFactory);
    this.configurationData = configurationData;
  }

  public static ListEnvelopesExecutor create(Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
      ListEnvelopesConfigurationData configurationData, ExecutionContext executionContext,
      Function<Locale, Localizer> localizerFactory) {
    return new ListEnvelopesExecutor(httpClientFactory, configurationData, executionContext, localizerFactory);
  }

  @Override
  public HttpRequestBase createHttpRequestBase() throws IOException, URISyntaxException, ConnectedSystemBaseException {
    HttpGet httpGet = new HttpGet(buildUri());
    AuthenticatorUtility.getAuthHeader(httpGet, configurationData.getInputs(), executionContext);
    return httpGet;
  }

  private URI buildUri() throws URISyntaxException, InvalidFilterParametersException {
    DocuSignAuthInputs inputs = configurationData.getInputs();
    URIBuilder uriBuilder =new URIBuilder(String.format(DocuSignConstant.URL.LIST_ENVELOPES, inputs.getInstanceURL(), inputs.getAccountID()));
    // The pattern rejects an empty filter and any doubled '=', such as a==b. It still accepts
    // a=b&flag, because [^=] also matches '&'; that case is caught later by the split.
    if (isValidQueryFilters(configurationData.getFilters())){
      uriBuilder.setParameters(buildQueryParameters(configurationData.getFilters()));
      return uriBuilder.build();
    } else throw new InvalidFilterParametersException(configurationData.getFilters());
  }

  /**
   * Splits on '&', skips empty pieces so that a=b&&c=d yields two pairs, and splits each piece
   * only at its first '='. Tracing a=b&flag: the piece "flag" has one part, so the whole filter is
   * rejected. Names and values are trimmed, so " status = sent " becomes status/sent.
   */
  private List<NameValuePair> buildQueryParameters(String queryFilter) throws InvalidFilterParametersException {
    List<NameValuePair> queryParameters = new ArrayList<>();
    String[] filterParameters = queryFilter.split("&");

    for (String keyValue : filterParameters) {
      if (!keyValue.isEmpty()) {
        String[] keyValueArray = keyValue.split("=", 2);
        if (keyValueArray.length != 2){
          throw new InvalidFilterParametersException(queryFilter);
        } else {
          queryParameters.add(new BasicNameValuePair(keyValueArray[0].trim(), keyValueArray[1].trim()));
        }
      }
    }
    return queryParameters;
  }

  private boolean isValidQueryFilters(String input) {
    return Pattern.matches("^([^=]+=[^=]+|&)*[^=]+(=[^=]+)?$", input);
  }

  @Override
  public boolean displayBodyInRequest() {
    return false;
  }

  @Override
  public DocuSignAuthInputs getAuthenticatorInputs() {
    return configurationData.getInputs();
  }
}
