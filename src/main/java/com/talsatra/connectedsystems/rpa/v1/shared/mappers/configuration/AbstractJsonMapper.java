package com.talsatra.connectedsystems.rpa.v1.shared.mappers.configuration;

import com.talsatra.connectedsystems.rpa.v1.shared.contracts.HttpResponseMapper;
import com.talsatra.connectedsystems.rpa.v1.shared.model.PojoResponse;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;

/**
 * A basic mapper that reads a JSON body into a {@link PojoResponse} via Gson.
 * {@link #getType()} returns the called concrete type of the objects for reflection.
 *
 * @param <T> The generic type of the expected Objects
 */
public abstract class AbstractJsonMapper<T> implements HttpResponseMapper<PojoResponse<T>> {

  /**
   * One Gson instance is shared by all subclasses; Gson is thread-safe once built.
   */
  private static final Gson GSON_MAPPER = new Gson();

  /**
   * This method instructs concrete implementation to provide the specific object type expect from the endpoint
   * @return the specific Object type used in the generic for the mapped {@link PojoResponse} object.
   */
  protected abstract Type getType();

  @Override
  public PojoResponse<T> map(HttpResponse in) throws IOException {
    // The body is decoded as UTF-8 whatever charset the response declares.
    final InputStreamReader reader = new InputStreamReader(in.getEntity().getContent(), StandardCharsets.UTF_8);
    // getType() must give the full PojoResponse<T> type, since T is erased at runtime.
    PojoResponse<T> mapResult = GSON_MAPPER.fromJson(reader, getType());
    return mapResult;
  }
}
