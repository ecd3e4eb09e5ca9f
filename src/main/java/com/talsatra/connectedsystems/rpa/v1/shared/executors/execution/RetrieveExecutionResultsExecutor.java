/*
 * Builds the authenticated GET that fetches the detailed result of one robot execution, identified
 * by the execution id in a RetrieveExecutionResultRequest. Which constructor is used decides
 * whether RetrieveExecutionResultsHttpResponseAdapter or an injected mapper reads the reply.
 */
package com.talsatra.connectedsystems.rpa.v1.shared.executors.execution;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.AdaptedHttpResponse;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.HttpClientFactory;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.HttpResponseMapper;
import com.talsatra.connectedsystems.rpa.v1.shared.mappers.execution.RetrieveExecutionResultsHttpResponseAdapter;
import com.talsatra.connectedsystems.rpa.v1.shared.model.PojoResponse;
import com.talsatra.connectedsystems.rpa.v1.shared.model.RetrieveExecutionResultRequest;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.google.common.annotations.VisibleForTesting;

import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Locale;
import java.util.function.Function;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Executor used to retrieve the execution report.
 */
public class RetrieveExecutionResultsExecutor extends HttpResponseBaseExecutor {

  private final RetrieveExecutionResultRequest request;

  @VisibleForTesting
  public RetrieveExecutionResultsExecutor(HttpClientFactory httpClientFactory, ExecutionContext executionContext,
      Function<Locale, Localizer> localizerFactory,
      HttpResponseMapper<PojoResponse<AdaptedHttpResponse>> responseMapper,
      RetrieveExecutionResultRequest request) {
    super(httpClientFactory, executionContext, localizerFactory, responseMapper);
    this.request = request;
  }

  /**
   * This is the constructor for normal use; the other accepts a mapper for tests.
   */
  public RetrieveExecutionResultsExecutor(HttpClientFactory httpClientFactory, ExecutionContext executionContext,
      Function<Locale, Localizer> localizerFactory, RetrieveExecutionResultRequest request) {
    super(httpClientFactory, executionContext, localizerFactory, new RetrieveExecutionResultsHttpResponseAdapter());
    this.request = request;
  }

  @Override
  protected HttpRequestBase createRequestBase() throws URISyntaxException {
    // The execution id goes to buildEndpoint as the only query parameter, executionId. Unlike the
    // robot-run request, no body or Content-Type header is set.
    String endpoint = buildEndpoint(request.getHost(), "/rpa/rest/robot/detailedResult", Collections.singletonMap("executionId", request.getExecutionId()));
    HttpGet get = new HttpGet(endpoint);

    // The bearer token is the raw API key; getRequestDetails shows it masked.
    get.setHeader("Authorization", "Bearer " + request.getApiKey());
    return get;
  }
}
