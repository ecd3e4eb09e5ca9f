/*
 * Fetches the parameter list of one named robot from the RPA API. createRequestBase builds a GET
 * to a fixed path on the request's host, with the robot name as the robotName query parameter and
 * the API key as a bearer token. BaseExecutor.execute sends it, and the mapper, a
 * RobotParametersMapper by default, yields a list of Parameter.
 */
package com.talsatra.connectedsystems.rpa.v1.shared.executors.configuration;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.HttpClientFactory;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.HttpResponseMapper;
import com.talsatra.connectedsystems.rpa.v1.shared.executors.BaseExecutor;
import com.talsatra.connectedsystems.rpa.v1.shared.mappers.configuration.RobotParametersMapper;
import com.talsatra.connectedsystems.rpa.v1.shared.model.GetRobotParametersRequest;
import com.talsatra.connectedsystems.rpa.v1.shared.model.Parameter;
import com.talsatra.connectedsystems.rpa.v1.shared.model.PojoResponse;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.google.common.annotations.VisibleForTesting;

import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class GetRobotParametersExecutor extends BaseExecutor<List<Parameter>> {

  private final GetRobotParametersRequest request;

  /**
   * Takes the mapper explicitly so tests can replace the response parsing.
   */
  @VisibleForTesting
  public GetRobotParametersExecutor(
      HttpClientFactory httpClientFactory,
      ExecutionContext executionContext,
      Function<Locale, Localizer> localizerFactory,
      HttpResponseMapper<PojoResponse<List<Parameter>>> responseMapper,
      GetRobotParametersRequest request
  ) {
    super(httpClientFactory, executionContext, localizerFactory, responseMapper);
    this.request = request;
  }

  public GetRobotParametersExecutor(
      HttpClientFactory httpClientFactory,
      ExecutionContext executionContext,
      Function<Locale, Localizer> localizerFactory,
      GetRobotParametersRequest request
  ) {
    this(httpClientFactory, executionContext, localizerFactory, new RobotParametersMapper(), request);
  }

  @Override
  protected HttpRequestBase createRequestBase() throws URISyntaxException {

    // Unlike the nodes call, the robot name goes in the query string, which URIBuilder encodes;
    // for example, a robot named R1 gives a URL ending in /rpa/rest/robot/params?robotName=R1.
    final String endpoint = buildEndpoint(
        request.getHost(),
        "/rpa/rest/robot/params",
        Collections.singletonMap("robotName", request.getRobotName())
    );

    final HttpGet httpGet = new HttpGet(endpoint);
    // No Content-Type is set because this GET carries no body.
    httpGet.setHeader("Authorization",  "Bearer " + request.getApiKey());

    return httpGet;
  }
}
