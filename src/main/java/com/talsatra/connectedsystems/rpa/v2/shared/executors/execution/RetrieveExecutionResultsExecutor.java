package com.talsatra.connectedsystems.rpa.v2.shared.executors.execution;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.AdaptedHttpResponse;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.HttpClientFactory;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.HttpResponseMapper;
import com.talsatra.connectedsystems.rpa.v2.shared.mappers.execution.RetrieveExecutionResultsHttpResponseAdapter;
import com.talsatra.connectedsystems.rpa.v2.shared.model.PojoResponse;
import com.talsatra.connectedsystems.rpa.v2.shared.model.RetrieveExecutionResultRequest;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;
import com.google.gson.Gson;

import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * Executor that creates an http request to the robot resultWithVars endpoint. It parses the http entity body response to a
 * {@link AdaptedHttpResponse}.
 */
public class RetrieveExecutionResultsExecutor extends HttpResponseBaseExecutor {
  /**
   * Holds the host, API key and execution id used to build every request.
   */
  private final RetrieveExecutionResultRequest request;
  /**
   * Despite its lower-case name, this is the JSON field name "executionId" sent in the body.
   */
  private static final String executionId = "executionId";
  /**
   * Gson instances can be shared across threads, so one static serializer serves every executor.
   */
  private static final Gson JSON_SERIALIZER = new Gson();

  /**
   * Constructor for RetrieveExecutionResultsExecutor with the given response mapper
   */
  @VisibleForTesting
  public RetrieveExecutionResultsExecutor(
      final HttpClientFactory httpClientFactory, final ExecutionContext executionContext, final Function<Locale, Localizer> localizerFactory,
      final HttpResponseMapper<PojoResponse<AdaptedHttpResponse>> responseMapper, final RetrieveExecutionResultRequest request) {
    // Lets tests inject their own response adapter in place of
    // RetrieveExecutionResultsHttpResponseAdapter.
    super(httpClientFactory, executionContext, localizerFactory, responseMapper);
    this.request = request;
  }

  /**
   * Constructor for RetrieveExecutionResultsExecutor
   * @param httpClientFactory Factory to create an HttpClient to execute the request
   * @param executionContext Context used for execution of template
   * @param localizerFactory Factory that builds a Localizer for a locale
   * @param request The BPM connector's RetrieveExecutionResultRequest model
   */
  public RetrieveExecutionResultsExecutor(
      final HttpClientFactory httpClientFactory, final ExecutionContext executionContext, final Function<Locale, Localizer> localizerFactory,
      final RetrieveExecutionResultRequest request) {
    // Calls super directly rather than this(...), with the same effect as the test constructor
    // given the default adapter.
    super(httpClientFactory, executionContext, localizerFactory, new RetrieveExecutionResultsHttpResponseAdapter());
    this.request = request;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected HttpRequestBase createRequestBase() throws URISyntaxException {
    // getRequestDetails calls this method too, so building the request must have no side effects.
    final String endpoint = buildEndpoint(request.getHost(), "/rpa/rest/oo/robot/resultWithVars", null);
    final HttpPost resultPost = new HttpPost(endpoint);

    // Set request headers
    resultPost.setHeader("Content-Type", ContentType.APPLICATION_JSON.getMimeType());
    // The API key goes out as a bearer token; getRequestDetails replaces this header value with a
    // mask.
    resultPost.setHeader("Authorization", "Bearer " + request.getApiKey());

    // Create body entity
    final Map<String, Object> bodyMap = Maps.newHashMap();
    // Gson leaves out null values by default, so a null execution id sends "{}".
    bodyMap.put(executionId, request.getExecutionId());

    // Translate the map to a string
    final String bodyEntity = JSON_SERIALIZER.toJson(bodyMap);

    // Add entity to post object
    resultPost.setEntity(new StringEntity(bodyEntity, StandardCharsets.UTF_8));

    // The UTF-8 entity set above is a StringEntity, so getRequestDetails can read it back as the
    // displayed Body.
    return resultPost;
  }
}
