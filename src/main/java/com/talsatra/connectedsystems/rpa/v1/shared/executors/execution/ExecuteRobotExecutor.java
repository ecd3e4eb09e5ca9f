/*
 * Builds the HTTP POST that starts a robot run from an ExecuteRobotRequest. The host and API key
 * give the endpoint and the bearer header, and four request fields become a JSON body. The
 * inherited getRequestDetails calls createRequestBase to describe the same request. The response
 * mapper passed up in the constructor turns replies into PojoResponse values.
 */
package com.talsatra.connectedsystems.rpa.v1.shared.executors.execution;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.AdaptedHttpResponse;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.HttpClientFactory;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.HttpResponseMapper;
import com.talsatra.connectedsystems.rpa.v1.shared.mappers.execution.ExecuteRobotHttpResponseAdapter;
import com.talsatra.connectedsystems.rpa.v1.shared.model.ExecuteRobotRequest;
import com.talsatra.connectedsystems.rpa.v1.shared.model.PojoResponse;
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
 * Executor used to start robot executions.
 */
public class ExecuteRobotExecutor extends HttpResponseBaseExecutor {

  /**
   * These are the JSON property names of the body, so renaming one changes what is sent on the
   * wire.
   */
  private static final String ROBOT_NAME_EXECUTE_KEY = "robotName";
  private static final String NODE_EXECUTE_KEY = "node";
  private static final String DESCRIPTION_EXECUTE_KEY = "description";
  private static final String INSTRUCTIONS_EXECUTE_KEY = "instructions";

  /**
   * Gson instances can be shared across threads, so one static serializer serves every executor.
   */
  private static final Gson JSON_SERIALIZER = new Gson();

  private final ExecuteRobotRequest request;

  @VisibleForTesting
  public ExecuteRobotExecutor(HttpClientFactory httpClientFactory, ExecutionContext executionContext,
      Function<Locale, Localizer> localizerFactory,
      HttpResponseMapper<PojoResponse<AdaptedHttpResponse>> responseMapper, ExecuteRobotRequest request) {
    super(httpClientFactory, executionContext, localizerFactory, responseMapper);
    this.request = request;
  }

  /**
   * This production constructor fixes the mapper to ExecuteRobotHttpResponseAdapter, while the
   * other constructor lets tests inject one.
   */
  public ExecuteRobotExecutor(HttpClientFactory httpClientFactory, ExecutionContext executionContext,
      Function<Locale, Localizer> localizerFactory, ExecuteRobotRequest request) {
    super(httpClientFactory, executionContext, localizerFactory, new ExecuteRobotHttpResponseAdapter());
    this.request = request;
  }

  @Override
  protected HttpRequestBase createRequestBase() throws URISyntaxException {
    String endpoint = buildEndpoint(request.getHost(), "/rpa/rest/oo/robot/runWithParams", null);
    HttpPost post = new HttpPost(endpoint);

    post.setHeader("Content-Type", ContentType.APPLICATION_JSON.getMimeType());
    post.setHeader("Authorization", "Bearer " + request.getApiKey());

    // A HashMap keeps no key order, so the JSON fields may come out in any order. Gson skips null
    // values by default, so a missing description or instruction list is left out. For example,
    // robot R1 on node N1 with nothing else set gives a body with only robotName and node.
    Map<String, Object> bodyMap = Maps.newHashMap();
    bodyMap.put(ROBOT_NAME_EXECUTE_KEY, request.getRobotName());
    bodyMap.put(NODE_EXECUTE_KEY, request.getNode());
    bodyMap.put(DESCRIPTION_EXECUTE_KEY, request.getRunDescription());
    bodyMap.put(INSTRUCTIONS_EXECUTE_KEY, request.getInstructionList());
    String bodyEntity = JSON_SERIALIZER.toJson(bodyMap);
    // The body is encoded as UTF-8 explicitly, because the Content-Type header set above carries
    // only the MIME type and no charset.
    post.setEntity(new StringEntity(bodyEntity, StandardCharsets.UTF_8));

    return post;
  }
}
