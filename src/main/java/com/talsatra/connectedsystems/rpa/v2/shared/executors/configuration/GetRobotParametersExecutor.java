package com.talsatra.connectedsystems.rpa.v2.shared.executors.configuration;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.HttpClientFactory;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.HttpResponseMapper;
import com.talsatra.connectedsystems.rpa.v2.shared.executors.BaseExecutor;
import com.talsatra.connectedsystems.rpa.v2.shared.mappers.configuration.RobotParametersMapper;
import com.talsatra.connectedsystems.rpa.v2.shared.model.GetRobotWorkflowParametersRequest;
import com.talsatra.connectedsystems.rpa.v2.shared.model.PojoResponse;
import com.talsatra.connectedsystems.rpa.v2.shared.model.RetrieveWorkflowVariablesResult;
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
 * Executor that creates an http request to the robot workflowVarParams endpoint.
 *
 * It parses the http entity body response to a {@link RetrieveWorkflowVariablesResult}.
 */
public class GetRobotParametersExecutor extends BaseExecutor<RetrieveWorkflowVariablesResult> {
  /**
   * JSON field name the workflowVarParams endpoint reads the robot id from.
   */
  private static final String ROBOT_ID_KEY = "robotId";
  /**
   * Unlike the other executors, each instance creates its own Gson; the output is the same either
   * way.
   */
  private final Gson gson = new Gson();
  /**
   * Holds the host, API key and robot id used to build every request.
   */
  private final GetRobotWorkflowParametersRequest request;

  /**
   * Creates a GetRobotParametersExecutor object with the given response mapper
   */
  @VisibleForTesting
  public GetRobotParametersExecutor(
      final HttpClientFactory httpClientFactory, final ExecutionContext executionContext, final Function<Locale, Localizer> localizerFactory,
      final HttpResponseMapper<PojoResponse<RetrieveWorkflowVariablesResult>> responseMapper,
      final GetRobotWorkflowParametersRequest request) {
    // Lets tests inject their own response mapper in place of RobotParametersMapper.
    super(httpClientFactory, executionContext, localizerFactory, responseMapper);
    this.request = request;
  }

  /**
   * Creates a GetRobotParametersExecutor object
   *
   * @param httpClientFactory Factory to create an HttpClient to execute the request
   * @param executionContext  Context used for execution of template
   * @param localizerFactory  Factory that builds a Localizer for a locale
   * @param request           The BPM connector's GetRobotWorkflowParametersRequest model
   */
  public GetRobotParametersExecutor(
      final HttpClientFactory httpClientFactory, final ExecutionContext executionContext, final Function<Locale, Localizer> localizerFactory,
      final GetRobotWorkflowParametersRequest request) {
    // The normal path maps responses with RobotParametersMapper.
    this(httpClientFactory, executionContext, localizerFactory, new RobotParametersMapper(), request);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected HttpRequestBase createRequestBase() throws URISyntaxException {
    // No query parameters are added, so the robot id travels only in the JSON body.
    final String endpoint = buildEndpoint(request.getHost(), "/rpa/rest/oo/robot/workflowVarParams", null);

    // Create POST request
    final HttpPost post = new HttpPost(endpoint);
    // The API key goes out as a bearer token; a null key is sent as the text "Bearer null".
    post.setHeader("Authorization", "Bearer " + request.getApiKey());
    post.setHeader("Content-Type", ContentType.APPLICATION_JSON.getMimeType());

    // Create entity body
    final Map<String, String> bodyMap = Maps.newHashMap();
    // The map holds only strings. Gson leaves out a null value by default, so a missing robot id
    // sends "{}".
    bodyMap.put(ROBOT_ID_KEY, request.getRobotId());
    // Make request body into String
    final String payload = gson.toJson(bodyMap);

    // Add entity to Post object
    post.setEntity(new StringEntity(payload, StandardCharsets.UTF_8));

    // Each call builds a new request object, so repeated calls never share headers or entity
    // state.
    return post;
  }
}
