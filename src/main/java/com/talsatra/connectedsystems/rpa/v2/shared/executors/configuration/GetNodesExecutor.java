package com.talsatra.connectedsystems.rpa.v2.shared.executors.configuration;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.HttpClientFactory;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.HttpResponseMapper;
import com.talsatra.connectedsystems.rpa.v2.shared.executors.BaseExecutor;
import com.talsatra.connectedsystems.rpa.v2.shared.mappers.configuration.NodesMapper;
import com.talsatra.connectedsystems.rpa.v2.shared.model.GetNodeRequest;
import com.talsatra.connectedsystems.rpa.v2.shared.model.NodeResult;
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
 * Executor that creates an http request to the robot nodes endpoint. It parses the http entity body response to a {@link NodeResult}.
 */
public class GetNodesExecutor extends BaseExecutor<NodeResult> {
  /**
   * JSON field name the nodes endpoint reads the robot name from.
   */
  private static final String ROBOT_NAME_KEY = "robotName";
  private final GetNodeRequest request;
  /**
   * Gson instances can be shared across threads, so one static serializer serves every executor.
   */
  private static final Gson JSON_SERIALIZER = new Gson();

  /**
   * Creates a GetNodesExecutor object with the given response mapper
   */
  @VisibleForTesting
  public GetNodesExecutor(
      final HttpClientFactory httpClientFactory, final ExecutionContext executionContext, final Function<Locale, Localizer> localizerFactory,
      final HttpResponseMapper<PojoResponse<NodeResult>> responseMapper, final GetNodeRequest request) {
    // Lets tests inject their own response mapper in place of NodesMapper.
    super(httpClientFactory, executionContext, localizerFactory, responseMapper);
    this.request = request;
  }

  /**
   * Creates a GetNodesExecutor object
   *
   * @param httpClientFactory Factory to create an HttpClient to execute the request
   * @param executionContext  Context used for execution of template
   * @param localizerFactory  Factory that builds a Localizer for a locale
   * @param request           The BPM connector's GetNodeRequest model
   */
  public GetNodesExecutor(
      final HttpClientFactory httpClientFactory, final ExecutionContext executionContext, final Function<Locale, Localizer> localizerFactory,
      final GetNodeRequest request) {
    // The normal path maps responses with NodesMapper.
    this(httpClientFactory, executionContext, localizerFactory, new NodesMapper(), request);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected HttpRequestBase createRequestBase() throws URISyntaxException {
    // Create the POST request
    final String endpoint = buildEndpoint(request.getHost(), "/rpa/rest/oo/robot/nodes", null);
    // The endpoint keeps only the scheme, host and port of the configured host, so a path stored
    // with the host is not sent.
    final HttpPost post = new HttpPost(endpoint);

    // The API key goes out as a bearer token; a null key is sent as the text "Bearer null".
    post.setHeader("Authorization", "Bearer " + request.getApiKey());
    post.setHeader("Content-Type", ContentType.APPLICATION_JSON.getMimeType());

    // Create the entity body
    final Map<String, Object> bodyMap = Maps.newHashMap();
    // Gson leaves out map entries whose value is null by default, so a null robot name sends "{}".
    bodyMap.put(ROBOT_NAME_KEY, request.getRobotName());

    // Create JSON string from the map
    final String bodyEntity = JSON_SERIALIZER.toJson(bodyMap);

    // Add entity to http post object
    post.setEntity(new StringEntity(bodyEntity, StandardCharsets.UTF_8));

    // The body is encoded as UTF-8, and the Content-Type header set above carries no charset
    // parameter.
    return post;
  }
}
