/*
 * Builds and sends Dynamics 365 Web API requests under the "/api/data/v9.0" path of a trimmed host
 * URI, and every request carries a bearer token and a no-cache header. The public builders return
 * create, update, retrieve, query, paged-query, describe and delete requests for the caller to
 * send through executeHttpRequest. That method opens a fresh client from the factory for the
 * context's proxy settings and closes it after parsing. Metadata lookups go through
 * executeGetHttpRequest, which raises HttpErrorCodeException for any status other than 200.
 * getAllEntityAttributes chains them: logical name first, then the picklist and lookup maps, then
 * the attribute definitions mapped using both. Caller query filters are checked against a pattern
 * before being split into parameters.
 */
package com.talsatra.connectedsystems.templates.dynamics;

import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templates.common.HttpResponseParser;
import com.talsatra.connectedsystems.templates.common.exceptions.HttpErrorCodeException;
import com.talsatra.connectedsystems.templates.common.exceptions.IllegalFilterParameterException;
import com.talsatra.connectedsystems.templates.common.exceptions.NextLinkUriSyntaxException;
import com.talsatra.connectedsystems.templates.dynamics.data.EntityAttribute;
import com.talsatra.connectedsystems.templates.dynamics.data.EntityMetadata;
import com.talsatra.connectedsystems.templates.dynamics.integrations.EntityAttributeValidator;
import com.talsatra.connectedsystems.templates.dynamics.integrations.EntityValidator;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.exceptions.ClientCredentialsBaseException;
import com.talsatra.connectedsystems.templates.sharepoint.diagnostics.FormattedHttpResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * A domain-specific service responsible for creating and building requests for Dynamics 365.
 */
public class DynamicsClientRequestService {

  /**
   * Called once per executeHttpRequest, so no client is shared between requests.
   */
  private final Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory;

  public DynamicsClientRequestService(
      Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory) {
    this.httpClientFactory = httpClientFactory;
  }

  /**
   * Plain GET with only the common headers; used both for returned request builders and for
   * internal metadata lookups.
   */
  private HttpGet getHttpGetWithHeaders(String accessToken, URI uri) {
    final HttpGet get = new HttpGet(uri);
    setCommonHeaders(accessToken, get);
    return get;
  }

  /**
   * "If-Match: *" makes the PATCH apply only when the record already exists, so it cannot create a
   * record. When usePreferHeader is false, no Prefer header is set and the server is not asked to
   * return the updated record.
   */
  private HttpPatch getHttpPatchWithHeaders(String accessToken, URI uri, HttpEntity httpEntity,
      boolean usePreferHeader) {
    final HttpPatch patch = new HttpPatch(uri);

    patch.setHeader("Content-Type", ContentType.APPLICATION_JSON.getMimeType());
    patch.setHeader("If-Match", "*");

    if (usePreferHeader) {
      patch.setHeader("Prefer", "return=representation");
    }

    setCommonHeaders(accessToken, patch);
    patch.setEntity(httpEntity);

    return patch;
  }

  public HttpRequestBase getCreateEntityRequest(String token, String hostUri, String selectedEntity,
      String body) throws URISyntaxException {
    return getHttpPostWithHeaders(token,
        new URIBuilder(
            String.format("%s%s/%s", hostUri.trim(), "/api/data/v9.0",
                selectedEntity)).
            // Always return core metadata for created entry
                     setParameter("$select", "createdon").build(),
        new StringEntity(body, StandardCharsets.UTF_8));
  }

  /**
   * Prefer return=representation is always set here, so the created record, limited by the $select
   * above, is returned in the response body.
   */
  private HttpPost getHttpPostWithHeaders(String token, URI uri, HttpEntity httpEntity) {
    final HttpPost post = new HttpPost(uri);

    post.setHeader("Content-Type", ContentType.APPLICATION_JSON.getMimeType());
    post.setHeader("Prefer", "return=representation");

    setCommonHeaders(token, post);
    post.setEntity(httpEntity);
    return post;
  }

  /**
   * The trimmed host, API path, entity and record ID are passed to UPDATE_RESOURCE_FORMAT in that
   * order.
   */
  public HttpRequestBase getUpdateEntityRequest(String accessToken, String uri, String entity,
      String entityId, String body, boolean usePreferHeader) throws URISyntaxException {

    String updateResourceFormat = String.format(
        DynamicsConstants.UriPath.UPDATE_RESOURCE_FORMAT_S_S_S_S, uri.trim(),
        "/api/data/v9.0", entity, entityId);

    return getHttpPatchWithHeaders(accessToken, new URIBuilder(updateResourceFormat).build(),
        new StringEntity(body, StandardCharsets.UTF_8), usePreferHeader);
  }

  /**
   * setHeader replaces any Authorization or Cache-Control value already on the request rather than
   * adding a second one.
   */
  private void setCommonHeaders(String accessToken, HttpRequestBase httpRequestBase) {
    final Header authHeader = new BasicHeader("Authorization",
        String.format("Bearer %s", accessToken));

    httpRequestBase.setHeader(authHeader);
    httpRequestBase.setHeader("Cache-Control", "no-cache");
  }

  /**
   * setPath replaces any path in hostUri. For example, set "accounts" and ID "123" give
   * "/api/data/v9.0/accounts(123)". $select is added only when columnSet is non-empty; otherwise
   * the query carries no column restriction.
   */
  public HttpRequestBase getRetrieveEntityDetailsRequest(String accessToken, String hostUri,
      String entitySetName, String entityID, String columnSet) throws URISyntaxException {

    URIBuilder uriBuilder = new URIBuilder(hostUri.trim());
    uriBuilder.setPath(
        String.format("%s/%s(%s)", "/api/data/v9.0", entitySetName,
            entityID));
    if (columnSet != null && !columnSet.isEmpty()) {
      uriBuilder.addParameter("$select", columnSet);
    }
    return getHttpGetWithHeaders(accessToken, uriBuilder.build());
  }

  /**
   * Lists entity definitions with their set name, display name and ownership type. The body and
   * the validator go to the mapper, which produces the choices.
   */
  public List<Choice> getEntityChoices(String accessToken, String hostUri,
      ExecutionContext executionContext, EntityValidator entityValidator)
      throws ClientCredentialsBaseException, IOException, URISyntaxException {
    URI uri = new URIBuilder(hostUri.trim()).setPath(
        String.format("%s/%s", "/api/data/v9.0",
            "EntityDefinitions")).setParameter("$select",
                "EntitySetName,DisplayName,OwnershipType").
                                        build();
    FormattedHttpResponse formattedHttpResponse = executeGetHttpRequest(accessToken, uri,
        executionContext);
    return DynamicsResponseMapper.retrieveEntityChoicesFromJson(
        formattedHttpResponse.getFormattedResponseBody(), entityValidator);
  }

  public EntityMetadata getAllEntityAttributes(String accessToken, String entityName, String hostUri,
      ExecutionContext executionContext, EntityAttributeValidator validator)
      throws ClientCredentialsBaseException, IOException, URISyntaxException {

    // The logical name must come first because the picklist, lookup and attribute URIs are all
    // keyed by it, which makes four GET requests in total.
    String logicalName = fetchLogicalName(executionContext, hostUri, entityName, accessToken);
    Map<String, List<Choice>> picklistChoicesMap = getPicklistChoices(executionContext, hostUri,
        accessToken, logicalName);
    Map<String, List<String>> lookupFields = getLookupFields(executionContext, hostUri, accessToken,
        logicalName);

    URI uri = new URIBuilder(hostUri.trim()).setPath(
        String.format(DynamicsConstants.UriPath.ENTITY_DEFINITIONS_BY_LOGICAL_NAME_FORMAT_S_S,
            "/api/data/v9.0", logicalName)).setParameter("$select",
                "Attributes").
                                        setParameter("$expand",
                                            DynamicsConstants.RequestParam.EXPAND_PARAM_VALUE).build();

    FormattedHttpResponse formattedHttpResponse = executeGetHttpRequest(accessToken, uri,
        executionContext);

    // lookupFields is used twice: it feeds the attribute mapping and is also returned inside
    // EntityMetadata.
    List<EntityAttribute> entityAttributes = DynamicsResponseMapper.retrieveAllEntityAttributesFromJson(
        formattedHttpResponse.getFormattedResponseBody(), validator, picklistChoicesMap,
        lookupFields);

    return new EntityMetadata(entityAttributes, lookupFields);
  }

  public String fetchLogicalName(ExecutionContext executionContext, String hostUri,
      String entityName, String accessToken)
      throws IOException, URISyntaxException, ClientCredentialsBaseException {
    // Single quotes inside an OData string literal are escaped by doubling them
    String escapedEntityName = entityName == null ? null : entityName.replace("'", "''");
    // For example, entity name "o'x" becomes the filter "EntitySetName eq 'o''x'". A null name is
    // formatted as the text 'null'.
    URI uri = new URIBuilder(hostUri.trim()).setPath(
            String.format("%s/EntityDefinitions", "/api/data/v9.0"))
        .setParameter("$select", "LogicalName").setParameter("$filter",
            String.format("EntitySetName eq '%s'", escapedEntityName)).build();

    FormattedHttpResponse formattedHttpResponse = executeGetHttpRequest(accessToken, uri,
        executionContext);
    return DynamicsResponseMapper.getLogicalName(
        formattedHttpResponse.getFormattedResponseBody());
  }

  public FormattedHttpResponse executeHttpRequest(ExecutionContext executionContext,
      HttpRequestBase requestBase) throws IOException {
    var localizer = new DynamicsLocalizer(executionContext.getDesignerLocale());

    // Try-with-resources closes the client once parsing finishes. The body is parsed inside the
    // block, before the close. The status is not checked here; callers decide what counts as
    // failure.
    try (InternalHttpClient client = httpClientFactory.apply(
        executionContext.getProxyConfigurationData())) {
      HttpResponse httpResponse = client.execute(requestBase);
      return new HttpResponseParser().parseHttpResponse(httpResponse, localizer);
    }
  }

  /**
   * DELETE carries only the common headers and no body.
   */
  private HttpDelete getHttpDeleteWithHeaders(String token, URI uri) {
    final HttpDelete delete = new HttpDelete(uri);
    setCommonHeaders(token, delete);
    return delete;
  }

  public HttpRequestBase getDeleteEntityRecordRequest(String token, String hostUri,
      String entitySetName, String recordID) throws URISyntaxException {
    // Uses the same "{set}({id})" path shape as the retrieve request, replacing any path in
    // hostUri.
    return getHttpDeleteWithHeaders(token, new URIBuilder(hostUri.trim())
        .setPath(String.format("%s/%s(%s)", "/api/data/v9.0", entitySetName,
            recordID)).build());
  }

  /**
   * Builds an {@link HttpErrorCodeException} from a failed {@link FormattedHttpResponse}.
   *
   * @param formattedHttpResponse HTTP response that does not have a 200 status code.
   * @return an {@link HttpErrorCodeException} with the status code and exception details from the
   * http response
   */
  public HttpErrorCodeException buildHttpErrorCodeException(
      FormattedHttpResponse formattedHttpResponse) {
    // When the body has no "error" object, the exception keeps only the status code, with empty
    // code and message. If the object lacks "code" or "message", Objects.toString turns the
    // missing value into "null".
    var errorMap = (Map) formattedHttpResponse.getResponseMap().get("error");
    if (errorMap == null) {
      return new HttpErrorCodeException(formattedHttpResponse.getStatusLine().getStatusCode(), "",
          "");
    }
    final String errorCode = Objects.toString(errorMap.get("code"));
    final String errorMessage = Objects.toString(errorMap.get("message"));
    return new HttpErrorCodeException(formattedHttpResponse.getStatusLine().getStatusCode(),
        errorCode, errorMessage);
  }

  public HttpRequestBase getDescribeEntityRequest(ExecutionContext executionContext, String token,
      String hostUri, String entityName, String queryFilter)
      throws URISyntaxException, ClientCredentialsBaseException, IOException {

    // Costs an extra round trip to resolve the logical name before the request itself is built.
    String logicalName = fetchLogicalName(executionContext, hostUri, entityName, token);
    URIBuilder uriBuilder = new URIBuilder(hostUri.trim()).setPath(
        String.format(DynamicsConstants.UriPath.ENTITY_DEFINITIONS_BY_LOGICAL_NAME_FORMAT_S_S,
            "/api/data/v9.0", logicalName));
    return getFilterRequest(queryFilter, token, uriBuilder);
  }

  public HttpRequestBase getQueryEntityRecordsRequest(String token, String hostUri,
      String entitySetName, String queryFilter)
      throws URISyntaxException, ClientCredentialsBaseException {
    URIBuilder uriBuilder = new URIBuilder(hostUri.trim()).setPath(
        String.format("%s/%s", "/api/data/v9.0", entitySetName));
    return getFilterRequest(queryFilter, token, uriBuilder);
  }

  /**
   * A null or empty filter gives a bare GET. A valid filter's pairs replace any existing query
   * parameters on the builder. Anything that fails the pattern raises
   * IllegalFilterParameterException carrying the filter text.
   */
  private HttpRequestBase getFilterRequest(String queryFilter, String token, URIBuilder uriBuilder)
      throws IllegalFilterParameterException, URISyntaxException {
    if (queryFilter != null && !queryFilter.isEmpty()) {
      if (isValidQueryFilter(queryFilter)) {
        uriBuilder.setParameters(buildQueryParameters(queryFilter));
        return getHttpGetWithHeaders(token, uriBuilder.build());
      } else {
        throw new IllegalFilterParameterException(queryFilter);
      }
    }
    return getHttpGetWithHeaders(token, uriBuilder.build());
  }

  /**
   * Applies the same filter rules as getFilterRequest, but the result carries the paging Prefer
   * header.
   */
  public HttpRequestBase getQueryEntityRecordsRequestWithPageSize(String token, String hostUri,
      String entitySetName, String queryFilter, int pageSize)
      throws URISyntaxException, ClientCredentialsBaseException {
    URIBuilder uriBuilder = new URIBuilder(hostUri.trim()).setPath(
        String.format("%s/%s", "/api/data/v9.0", entitySetName));
    if (queryFilter != null && !queryFilter.isEmpty()) {
      if (isValidQueryFilter(queryFilter)) {
        uriBuilder.setParameters(buildQueryParameters(queryFilter));
        return getHttpGetWithPagingHeaders(token, uriBuilder.build(), pageSize);
      } else {
        throw new IllegalFilterParameterException(queryFilter);
      }
    }
    return getHttpGetWithPagingHeaders(token, uriBuilder.build(), pageSize);
  }

  /**
   * The next-page link is used exactly as given, not rebuilt against hostUri. A malformed link is
   * rethrown as NextLinkUriSyntaxException.
   */
  public HttpRequestBase getQueryEntityRecordsRequestWithNextPageLink(String token, String nextPage,
      int pageSize) throws NextLinkUriSyntaxException {

    URI uri;
    try {
      uri = new URI(nextPage);
    } catch (URISyntaxException e) {
      throw new NextLinkUriSyntaxException();
    }

    return getHttpGetWithPagingHeaders(token, uri, pageSize);
  }

  private HttpGet getHttpGetWithPagingHeaders(String accessToken, URI uri, int pageSize) {
    final HttpGet httpGetWithHeaders = getHttpGetWithHeaders(accessToken, uri);

    // For example, pageSize 50 gives "Prefer: odata.maxpagesize=50". This is a preference to the
    // server, and setHeader replaces any earlier Prefer value.
    // A page size of -1 means none was given: no Prefer header, the server's own page size applies.
    if (pageSize != -1) {
      String preferValue = String.format("odata.maxpagesize=%s", pageSize);
      httpGetWithHeaders.setHeader("Prefer", preferValue);
    }

    return httpGetWithHeaders;
  }

  // Parse the attribute filters into new name value pairs that can be used to safely reconstruct the URI
  private List<NameValuePair> buildQueryParameters(String queryFilter) {
    List<NameValuePair> queryParameters = new ArrayList<>();
    // Runs only after isValidQueryFilter has passed, which guarantees each segment contains "=".
    // Trailing empty segments from a final "&" are dropped by split.
    Arrays.stream(queryFilter.split("&")).forEach(keyValue -> {
      // The limit of 2 keeps later "=" signs in the value. For example, "$filter=name eq 'a=b'"
      // gives the key "$filter" and the value "name eq 'a=b'".
      String[] keyValueArray = keyValue.split("=", 2);
      queryParameters.add(new BasicNameValuePair(keyValueArray[0].trim(), keyValueArray[1].trim()));
    });
    return queryParameters;
  }

  private boolean isValidQueryFilter(String input) {
    // Requires one or more segments. Each starts with "$" or "@", then word characters, "=", and a
    // non-empty value without "&", and ends at "&" or the end of the input. For example,
    // "$top=5&$select=name" and "$top=5&" pass, while "top=5" and "$top=" fail.
    String regex = "^(?:(\\$|@)\\w*=[^&]+(?:&|$))+$";
    return Pattern.matches(regex, input);
  }

  public Map<String, List<Choice>> getPicklistChoices(ExecutionContext executionContext,
      String hostUri, String accessToken, String entityLogicalName)
      throws IOException, URISyntaxException, ClientCredentialsBaseException {
    DynamicsLocalizer localizer = new DynamicsLocalizer(executionContext.getDesignerLocale());
    // Selects each picklist attribute's logical name and expands its global option set's options.
    // The mapper uses the localizer when building the choice map.
    URI uri = new URIBuilder(hostUri.trim()).setPath(
            String.format(DynamicsConstants.UriPath.PICKLIST_OPTION,
                "/api/data/v9.0", entityLogicalName))
        .setParameter("$select", "LogicalName")
        .setParameter("$expand", "GlobalOptionSet($select=Options)").build();
    FormattedHttpResponse formattedHttpResponse = executeGetHttpRequest(accessToken, uri,
        executionContext);

    return DynamicsResponseMapper.getChoiceMapFromJson(
        formattedHttpResponse.getFormattedResponseBody(), localizer);
  }

  public Map<String, List<String>> getLookupFields(ExecutionContext executionContext, String hostUri,
      String accessToken, String entityLogicalName)
      throws IOException, URISyntaxException, ClientCredentialsBaseException {
    // Requests each lookup attribute's logical name and targets, which the mapper turns into a map
    // from logical name to target entity names.
    URI uri = new URIBuilder(hostUri.trim()).setPath(
        String.format(DynamicsConstants.UriPath.LOOKUP_OPTIONS,
            "/api/data/v9.0", entityLogicalName)).setParameter("$select",
                "LogicalName,Targets").
                                        build();
    FormattedHttpResponse formattedHttpResponse = executeGetHttpRequest(accessToken, uri,
        executionContext);
    return DynamicsResponseMapper.logicalIdToTargetsMap(formattedHttpResponse.getFormattedResponseBody());
  }


  private boolean isValidHttpResponse(FormattedHttpResponse formattedHttpResponse) {
    // Only exactly 200 counts as success, so any other status, including other 2xx codes, makes
    // executeGetHttpRequest throw.
    return formattedHttpResponse.getStatusLine().getStatusCode() == 200;
  }

  private FormattedHttpResponse executeGetHttpRequest(String accessToken, URI uri,
      ExecutionContext executionContext) throws HttpErrorCodeException, IOException {

    FormattedHttpResponse formattedHttpResponse = executeHttpRequest(executionContext,
        getHttpGetWithHeaders(accessToken, uri));
    if (isValidHttpResponse(formattedHttpResponse)) {
      return formattedHttpResponse;
    } else {
      // The built exception is thrown rather than returned, so metadata callers never see a failed
      // response object.
      throw buildHttpErrorCodeException(formattedHttpResponse);
    }
  }

}
