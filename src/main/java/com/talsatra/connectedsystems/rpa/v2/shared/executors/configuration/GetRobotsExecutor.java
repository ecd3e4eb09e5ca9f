package com.talsatra.connectedsystems.rpa.v2.shared.executors.configuration;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.HttpClientFactory;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.HttpResponseMapper;
import com.talsatra.connectedsystems.rpa.v2.shared.executors.BaseExecutor;
import com.talsatra.connectedsystems.rpa.v2.shared.mappers.configuration.RobotsMapper;
import com.talsatra.connectedsystems.rpa.v2.shared.model.AuthInfo;
import com.talsatra.connectedsystems.rpa.v2.shared.model.PojoResponse;
import com.talsatra.connectedsystems.rpa.v2.shared.model.Robot;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.google.common.annotations.VisibleForTesting;

import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Lists robots with a bodiless GET and maps the result to a list of Robot.
 */
public class GetRobotsExecutor extends BaseExecutor<List<Robot>> {
  /**
   * Only the host and API key are read from this.
   */
  private final AuthInfo request;

  /**
   * Creates a GetRobotsExecutor object with the given response mapper
   */
  @VisibleForTesting
  public GetRobotsExecutor(
      final HttpClientFactory httpClientFactory, final ExecutionContext executionContext, final Function<Locale, Localizer> localizerFactory,
      final HttpResponseMapper<PojoResponse<List<Robot>>> responseMapper, final AuthInfo request) {
    // Lets tests inject their own response mapper in place of RobotsMapper.
    super(httpClientFactory, executionContext, localizerFactory, responseMapper);
    this.request = request;
  }

  /**
   * Creates a GetRobotsExecutor object
   *
   * @param httpClientFactory Factory to create an HttpClient to execute the request
   * @param executionContext  Context used for execution of template
   * @param localizerFactory  Factory that builds a Localizer for a locale
   * @param request           The BPM connector's AuthInfo model
   */
  public GetRobotsExecutor(
      final HttpClientFactory httpClientFactory, final ExecutionContext executionContext, final Function<Locale, Localizer> localizerFactory,
      final AuthInfo request) {
    // The normal path maps responses with RobotsMapper.
    this(httpClientFactory, executionContext, localizerFactory, new RobotsMapper(), request);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected HttpRequestBase createRequestBase() throws URISyntaxException {
    // The path has no "/oo" segment, unlike the other robot endpoints here.
    final String endpoint = buildEndpoint(request.getHost(), "/rpa/rest/robot/list", null);

    // A GET has no entity, so no Content-Type header is set.
    final HttpGet httpGet = new HttpGet(endpoint);
    // The API key goes out as a bearer token; a null key is sent as the text "Bearer null".
    httpGet.setHeader("Authorization", "Bearer " + request.getApiKey());

    return httpGet;
  }
}
