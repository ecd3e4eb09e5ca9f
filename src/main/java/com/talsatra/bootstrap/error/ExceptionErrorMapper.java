package com.talsatra.bootstrap.error;

import static com.talsatra.bootstrap.error.ErrorTuple.createErrorParameters;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.bootstrap.utils.TriFunction;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.impl.execchain.TunnelRefusedException;

/**
 * Maps the exceptions every connector can meet, those of the network, to errors. Templates hand it
 * what their own mappers do not know.
 * <ul>
 *   <li>a host that cannot be found or reached: "error.unknownhost"</li>
 *   <li>a connection that timed out: "error.connectiontimeout"</li>
 *   <li>no route to the host: "error.hostroute"</li>
 *   <li>a proxy that refused the credentials, when a proxy is used: "error.invalidProxyCreds"</li>
 *   <li>anything else: "error.generic", whose detail is the exception's message</li>
 * </ul>
 *
 * @param <T> the error type the builder makes
 */
public class ExceptionErrorMapper<T> {

  private final Localizer executionLocalizer;
  private final Localizer designerLocalizer;
  private final boolean proxyEnabled;
  private final TriFunction<String, String, String, T> errorBuilder;

  public ExceptionErrorMapper(final Localizer executionLocalizer, final Localizer designerLocalizer,
      final boolean proxyEnabled, final TriFunction<String, String, String, T> errorBuilder) {
    this.executionLocalizer = executionLocalizer;
    this.designerLocalizer = designerLocalizer;
    this.proxyEnabled = proxyEnabled;
    this.errorBuilder = errorBuilder;
  }

  public ErrorTuple<T> getErrorForException(final Exception exception) {
    if (exception instanceof UnknownHostException || exception instanceof ConnectException) {
      return error("error.unknownhost");
    } else if (exception instanceof SocketTimeoutException || exception instanceof ConnectTimeoutException
        || exception instanceof ConnectionPoolTimeoutException) {
      return error("error.connectiontimeout");
    } else if (exception instanceof NoRouteToHostException) {
      return error("error.hostroute");
    } else if (proxyEnabled && exception instanceof TunnelRefusedException) {
      return error("error.invalidProxyCreds");
    }
    return new ErrorTuple<>("error.generic", errorBuilder, executionLocalizer, designerLocalizer,
        createErrorParameters().detailParameters(String.valueOf(exception.getMessage())));
  }

  private ErrorTuple<T> error(final String key) {
    return new ErrorTuple<>(key, errorBuilder, executionLocalizer, designerLocalizer);
  }
}
