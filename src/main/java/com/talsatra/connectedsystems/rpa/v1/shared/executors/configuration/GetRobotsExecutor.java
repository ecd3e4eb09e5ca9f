/*
 * Lists the robots available on the RPA API for the given credentials. createRequestBase builds a
 * GET to a fixed list path on the AuthInfo's host, with no query parameters and the API key as a
 * bearer token. BaseExecutor.execute sends it, and the mapper, a RobotsMapper unless a test passes
 * another, yields the list of Robot.
 */
package com.talsatra.connectedsystems.rpa.v1.shared.executors.configuration;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.HttpClientFactory;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.HttpResponseMapper;
import com.talsatra.connectedsystems.rpa.v1.shared.executors.BaseExecutor;
import com.talsatra.connectedsystems.rpa.v1.shared.mappers.configuration.RobotsMapper;
import com.talsatra.connectedsystems.rpa.v1.shared.model.AuthInfo;
import com.talsatra.connectedsystems.rpa.v1.shared.model.PojoResponse;
import com.talsatra.connectedsystems.rpa.v1.shared.model.Robot;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.google.common.annotations.VisibleForTesting;

import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class GetRobotsExecutor extends BaseExecutor<List<Robot>> {

  /**
   * Only the host and the API key are read from it.
   */
  private final AuthInfo request;

  @VisibleForTesting
  public GetRobotsExecutor(
      HttpClientFactory httpClientFactory,
      ExecutionContext executionContext,
      Function<Locale, Localizer> localizerFactory,
      HttpResponseMapper<PojoResponse<List<Robot>>> responseMapper,
      AuthInfo request
  ) {
    super(httpClientFactory, executionContext, localizerFactory, responseMapper);
    this.request = request;
  }

  public GetRobotsExecutor(
      HttpClientFactory httpClientFactory,
      ExecutionContext executionContext,
      Function<Locale, Localizer> localizerFactory,
      AuthInfo request
  ) {
    this(httpClientFactory, executionContext, localizerFactory, new RobotsMapper(), request);
  }

  @Override
  protected HttpRequestBase createRequestBase() throws URISyntaxException {

    // Any path in the configured host is discarded, so the list path is always resolved from the
    // server root.
    final String endpoint = buildEndpoint(request.getHost(), "/rpa/rest/robot/list", null);

    final HttpGet httpGet = new HttpGet(endpoint);
    // Uses the same bearer format as the other executors: the word Bearer and a space, followed by
    // the key.
    httpGet.setHeader("Authorization",  "Bearer " + request.getApiKey());

    return httpGet;
  }
}
