/*
 * Reads the HTTP response body as UTF-8 JSON into a private holder via jsonParser() and returns
 * its invocationResult string. A response without that value ends in an IOException rather than a
 * null or empty result.
 */
package com.talsatra.connectedsystems.rpa.v1.shared.parsers;

import com.talsatra.connectedsystems.rpa.v1.shared.contracts.Parser;
import com.google.common.base.Strings;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;

/**
 * This parses a HTTP response to get the invocation result
 */
public class AuthParser implements Parser<String> {

  private static final Type TOKEN_TYPE = new TypeToken<AccessToken>() {}.getType();

  @Override
  public String parse(final HttpEntity entity) throws IOException {
    final Reader reader = new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8);
    final AccessToken token = jsonParser().fromJson(reader, TOKEN_TYPE);

    // A null token, which Gson gives when the body holds no JSON value, and an empty string are
    // both treated as a missing field.
    if (token != null && !Strings.isNullOrEmpty(token.invocationResult)) {
      return token.invocationResult;
    } else {
      throw new IOException("invocation result field not found!");
    }
  }

  /**
   * Gson fills the field by reflection from the JSON key of the same name, so it has no setter or
   * reader here.
   */
  @SuppressWarnings("unused")
  private static class AccessToken {
    String invocationResult;
  }
}
