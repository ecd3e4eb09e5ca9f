// Stand-in: the Talsatra platform's API (the platform is not available).
package com.appiancorp.type.json.parsers;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Parses JSON text into plain Java values, objects as {@code LinkedHashMap<String, Object>} in
 * document order and arrays as lists.
 */
public final class JsonParserAdapter {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private JsonParserAdapter() {
  }

  public static Object fromJson(final String json) throws IOException {
    return MAPPER.readValue(json, Object.class);
  }
}
