package com.talsatra.invocation;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.diagnostics.IntegrationDesignerDiagnostic;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.ExpiredTokenException;
import com.talsatra.invocation.exceptions.InvocationException;
import com.talsatra.invocation.exceptions.InvocationResponseException;
import com.talsatra.invocation.interfaces.ExceptionMapper;
import com.talsatra.invocation.interfaces.InvokerDelegate;
import com.talsatra.invocation.interfaces.RequestDetailsProvider;
import com.talsatra.invocation.interfaces.ResponseDetailsProvider;
import com.talsatra.invocation.interfaces.SuccessMapper;

import java.util.Map;

/**
 * Runs one call of an integration and turns its outcome into the integration's response: the
 * mapped result on success, the mapped error on failure, and in both cases a diagnostic with the
 * request, the response and the execution time.
 *
 * @param <T> the call's result
 */
public class IntegrationInvoker<T> {

  private final ExecutionContext executionContext;

  public IntegrationInvoker(final ExecutionContext executionContext) {
    this.executionContext = executionContext;
  }

  /**
   * The exception mapper gets the cause of an {@link InvocationException} or
   * {@link InvocationResponseException}, or a runtime exception itself. An expired token is not
   * mapped but thrown as {@link ExpiredTokenException}, so the platform can get a new token.
   *
   * @param delegate the call
   * @param requestDetailsProvider describes the request
   * @param responseDetailsProvider describes the response
   * @param successMapper turns the call's result into the integration's result
   * @param exceptionMapper turns a failure into an error
   * @return the integration's response
   */
  public IntegrationResponse invoke(final InvokerDelegate<T> delegate, final RequestDetailsProvider requestDetailsProvider,
      final ResponseDetailsProvider<T> responseDetailsProvider, final SuccessMapper<T> successMapper,
      final ExceptionMapper exceptionMapper) {
    final long start = System.currentTimeMillis();
    T response = null;
    Exception failure;
    try {
      response = delegate.invoke();
      final Map<String, Object> result = successMapper.map(response);
      return IntegrationResponse.forSuccess(result)
          .withDiagnostic(diagnostic(requestDetailsProvider, responseDetailsProvider.getResponseDetails(response), start)
              .build())
          .build();
    } catch (InvocationException | InvocationResponseException e) {
      failure = e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
    } catch (ExpiredTokenException e) {
      throw e;
    } catch (RuntimeException e) {
      failure = e;
    }
    if (exceptionMapper.isExpiredTokenException(failure)) {
      throw new ExpiredTokenException();
    }
    final ErrorTuple<IntegrationError> error = exceptionMapper.mapException(failure);
    return IntegrationResponse.forError(error.getExecutionError())
        .withDiagnostic(diagnostic(requestDetailsProvider, responseDetailsProvider.getResponseDetails(response, failure), start)
            .addErrorDiagnostic(error.getDesignerError())
            .build())
        .build();
  }

  /**
   * The request and response are shown only when the context enables diagnostics; the execution
   * time always is.
   */
  private IntegrationDesignerDiagnostic.IntegrationDesignerDiagnosticBuilder diagnostic(
      final RequestDetailsProvider requestDetailsProvider, final Map<String, Object> responseDetails, final long start) {
    final IntegrationDesignerDiagnostic.IntegrationDesignerDiagnosticBuilder builder = IntegrationDesignerDiagnostic.builder();
    if (executionContext.isDiagnosticsEnabled()) {
      builder.addRequestDiagnostic(requestDetailsProvider.getRequestDetails()).addResponseDiagnostic(responseDetails);
    }
    return builder.addExecutionTimeDiagnostic(System.currentTimeMillis() - start);
  }
}
