package com.talsatra.invocation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.error.ExceptionErrorMapper;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.ExpiredTokenException;
import com.talsatra.connectedsystems.templates.shared.ErrorBuilder;
import com.talsatra.invocation.exceptions.InvocationException;
import com.talsatra.invocation.generics.GenericResponseDetailsProvider;
import com.talsatra.invocation.generics.GenericSuccessMapper;
import com.talsatra.invocation.interfaces.ExceptionMapper;

import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import stubs.host.HostExecutionContext;

class IntegrationInvokerTest {

  private static final Localizer LOCALIZER = new Localizer(Locale.US, "com/talsatra/bootstrap/test");

  private Exception mapped;

  private final ExceptionMapper mapper = new ExceptionMapper() {
    @Override
    public ErrorTuple<IntegrationError> mapException(final Exception exception) {
      mapped = exception;
      return new ExceptionErrorMapper<>(LOCALIZER, LOCALIZER, false, ErrorBuilder.getInstance())
          .getErrorForException(exception);
    }

    @Override
    public boolean isExpiredTokenException(final Exception exception) {
      return "expired".equals(exception.getMessage());
    }
  };

  private IntegrationResponse invoke(final Map<String, Object> result, final Exception failure) {
    return new IntegrationInvoker<Map<String, Object>>(
        new HostExecutionContext(Optional.empty(), 1, Collections.emptyMap(), null)).invoke(() -> {
      if (failure != null) {
        throw new InvocationException(failure);
      }
      return result;
    }, () -> Collections.singletonMap("url", "https://example.test/files"),
        new GenericResponseDetailsProvider<>(LOCALIZER), new GenericSuccessMapper<>(), mapper);
  }

  @Test
  void successGivesTheResultAndTheRequestAndResponseDetails() {
    final IntegrationResponse response = invoke(Collections.singletonMap("id", "42"), null);

    assertTrue(response.isSuccess());
    assertEquals("42", response.getResult().get("id"));
    final Map<String, Object> data = response.getIntegrationDesignerDiagnostic().getData();
    assertEquals(Collections.singletonMap("url", "https://example.test/files"), data.get("request"));
    assertTrue(((Map<?, ?>) data.get("response")).get("Response").toString().contains("\"id\" : \"42\""));
    assertTrue(data.containsKey("executionTime"));
  }

  @Test
  void failureHandsTheCauseToTheMapper() {
    final UnknownHostException cause = new UnknownHostException("files.example.test");

    final IntegrationResponse response = invoke(null, cause);

    assertSame(cause, mapped);
    assertFalse(response.isSuccess());
    assertEquals("Unknown host", response.getError().getTitle());
    final Map<String, Object> data = response.getIntegrationDesignerDiagnostic().getData();
    assertEquals("Check the address", ((Map<?, ?>) data.get("error")).get("errorDetail"));
    assertEquals(UnknownHostException.class.getName(), ((Map<?, ?>) data.get("response")).get("Exception"));
  }

  @Test
  void expiredTokenIsThrownForThePlatform() {
    assertThrows(ExpiredTokenException.class, () -> invoke(null, new IllegalStateException("expired")));
  }
}
