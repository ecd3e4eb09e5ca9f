package com.talsatra.connectedsystems.rpa.v2.shared.executors.execution;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.AdaptedHttpResponse;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.HttpClientFactory;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.HttpResponseMapper;
import com.talsatra.connectedsystems.rpa.v2.shared.mappers.execution.ExecuteRobotHttpResponseAdapter;
import com.talsatra.connectedsystems.rpa.v2.shared.model.ExecuteRobotRequest;
import com.talsatra.connectedsystems.rpa.v2.shared.model.PojoResponse;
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
 * Executor that creates an http request to the robot runWithVariables endpoint. It parses the http entity body response to a
 * {@link AdaptedHttpResponse}.
 */
public class ExecuteRobotExecutor extends HttpResponseBaseExecutor {
  /**
   * JSON field names expected by runWithVariables; renaming one changes the request the server
   * receives.
   */
  private static final String ROBOT_NAME_EXECUTE_KEY = "robotName";
  private static final String NODE_EXECUTE_KEY = "node";
  private static final String DESCRIPTION_EXECUTE_KEY = "description";
  private static final String PRIORITY_EXECUTE_KEY = "priority";
  private static final String INSTRUCTIONS_EXECUTE_KEY = "instructions";
  /**
   * Gson instances can be shared across threads, so one static serializer serves every executor.
   */
  private static final Gson JSON_SERIALIZER = new Gson();
  private final ExecuteRobotRequest request;

  /**
   * Creates an ExecuteRobotExecutor object with the given response mapper
   */
  @VisibleForTesting
  public ExecuteRobotExecutor(
      final HttpClientFactory httpClientFactory, final ExecutionContext executionContext, final Function<Locale, Localizer> localizerFactory,
      final HttpResponseMapper<PojoResponse<AdaptedHttpResponse>> responseMapper, final ExecuteRobotRequest request) {
    // Lets tests inject their own response adapter in place of ExecuteRobotHttpResponseAdapter.
    super(httpClientFactory, executionContext, localizerFactory, responseMapper);
    this.request = request;
  }

  /**
   * Creates an ExecuteRobotExecutor object
   *
   * @param httpClientFactory Factory to create an HttpClient to execute the request
   * @param executionContext  Context used for execution of template
   * @param localizerFactory  Factory that builds a Localizer for a locale
   * @param request           The BPM connector's ExecuteRobotRequest model
   */
  public ExecuteRobotExecutor(
      final HttpClientFactory httpClientFactory, final ExecutionContext executionContext, final Function<Locale, Localizer> localizerFactory,
      final ExecuteRobotRequest request) {
    // Calls super directly rather than this(...), with the same effect as the test constructor
    // given the default adapter.
    super(httpClientFactory, executionContext, localizerFactory, new ExecuteRobotHttpResponseAdapter());
    this.request = request;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected HttpRequestBase createRequestBase() throws URISyntaxException {
    // getRequestDetails and execute each call this method, so it must build the same request every
    // time and have no side effects.
    final String endpoint = buildEndpoint(request.getHost(), "/rpa/rest/oo/robot/runWithVariables", null);
    final HttpPost execPost = new HttpPost(endpoint);

    // Set headers of request
    execPost.setHeader("Content-Type", ContentType.APPLICATION_JSON.getMimeType());
    // The API key goes out as a bearer token; getRequestDetails replaces this header value with a
    // mask.
    execPost.setHeader("Authorization", "Bearer " + request.getApiKey());

    // Create body entity
    final Map<String, Object> bodyMap = Maps.newHashMap();

    // Gson leaves out null values by default, so an unset field is omitted from the body, not sent
    // as null.
    bodyMap.put(ROBOT_NAME_EXECUTE_KEY, request.getRobotName());
    bodyMap.put(NODE_EXECUTE_KEY, request.getNode());
    bodyMap.put(DESCRIPTION_EXECUTE_KEY, request.getRunDescription());
    bodyMap.put(PRIORITY_EXECUTE_KEY, request.getPriority());
    // The instruction list is serialized by Gson's reflection, so its field names become the JSON
    // keys.
    bodyMap.put(INSTRUCTIONS_EXECUTE_KEY, request.getInstructionList());

    // Translate Map to a String for the entity body
    final String bodyEntity = JSON_SERIALIZER.toJson(bodyMap);
    // The body is encoded as UTF-8, and the Content-Type header set above carries no charset
    // parameter.
    execPost.setEntity(new StringEntity(bodyEntity, StandardCharsets.UTF_8));

    return execPost;
  }
}
