/*
 * Asks the RPA API for the nodes of one named robot. createRequestBase builds a POST to a fixed
 * path on the request's host, with the request's API key as a bearer token and a JSON body holding
 * only the robot name. BaseExecutor.execute sends it, and NodesMapper, unless a test supplies
 * another mapper, turns the response into a NodeResult.
 */
package com.talsatra.connectedsystems.rpa.v1.shared.executors.configuration;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.HttpClientFactory;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.HttpResponseMapper;
import com.talsatra.connectedsystems.rpa.v1.shared.executors.BaseExecutor;
import com.talsatra.connectedsystems.rpa.v1.shared.mappers.configuration.NodesMapper;
import com.talsatra.connectedsystems.rpa.v1.shared.model.GetNodeRequest;
import com.talsatra.connectedsystems.rpa.v1.shared.model.NodeResult;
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

import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public class GetNodesExecutor extends BaseExecutor<NodeResult> {

  private static final String ROBOT_NAME_KEY = "robotName";

  private final GetNodeRequest request;

  /**
   * Shared by all instances, since one Gson instance can be used from several threads.
   */
  private static final Gson JSON_SERIALIZER = new Gson();

  /**
   * Takes the mapper explicitly so tests can replace the response parsing.
   */
  @VisibleForTesting
  public GetNodesExecutor(
      HttpClientFactory httpClientFactory,
      ExecutionContext executionContext,
      Function<Locale, Localizer> localizerFactory,
      HttpResponseMapper<PojoResponse<NodeResult>> responseMapper,
      GetNodeRequest request
  ) {
    super(httpClientFactory, executionContext, localizerFactory, responseMapper);
    this.request = request;
  }

  public GetNodesExecutor(
      HttpClientFactory httpClientFactory,
      ExecutionContext executionContext,
      Function<Locale, Localizer> localizerFactory,
      GetNodeRequest request
  ) {
    // Supplies a new NodesMapper for each executor.
    this(httpClientFactory, executionContext, localizerFactory, new NodesMapper(), request);
  }

  @Override
  protected HttpRequestBase createRequestBase() throws URISyntaxException {

    // Null params leaves the URL without a query string, because the robot name travels in the
    // body instead.
    final String endpoint = buildEndpoint(request.getHost(), "/rpa/rest/oo/robot/nodes", null);

    final HttpPost post = new HttpPost(endpoint);

    post.setHeader("Authorization", "Bearer " + request.getApiKey());
    post.setHeader(HttpHeaders.CONTENT_TYPE, ContentType.APPLICATION_JSON.getMimeType());

    final Map<String, Object> bodyMap = Maps.newHashMap();

    bodyMap.put(ROBOT_NAME_KEY, request.getRobotName());

    // Produces an object with the single robotName key; for example, a robot named R1 gives
    // {"robotName":"R1"}.
    final String bodyEntity = JSON_SERIALIZER.toJson(bodyMap);

    // The JSON text is encoded as UTF-8 bytes, and the Content-Type header set above declares it
    // as JSON.
    post.setEntity(new StringEntity(bodyEntity, StandardCharsets.UTF_8));

    return post;
  }
}
