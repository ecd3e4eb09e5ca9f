/*
 * Normalizes path text by trimming spaces and outer slashes, and percent-encodes it for a URI
 * path, also turning each single quote into a doubled encoded quote.
 */
package com.talsatra.connectedsystems.templates.sharepoint;

import com.google.common.collect.ImmutableMap;

import java.net.URISyntaxException;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;

/**
 * URI Path Encoder Utility Class for Trimming, Strip Leading/Trailing '/', and ENCODE
 *
 */
public class PathEncoder {

  /**
   * Applied after URI encoding, so each apostrophe becomes "%27%27", e.g. "a'b" turns into
   * "a%27%27b".
   */
  private static Map<String, String> encodingMap = ImmutableMap.of("'", "%27%27");

  /**
   * Encode and replace all paths
   */
  public static String encodeAndReplace(String field) throws URISyntaxException {
    if (field == null) {
      return null;
    }
    field = trimAndStrip(field);

    URIBuilder builder = new URIBuilder();
    builder.setPath(field);

    String encodedStr = builder.build().toASCIIString();
    for (Map.Entry<String, String> entry : encodingMap.entrySet()) {
      encodedStr = encodedStr.replace(entry.getKey(), entry.getValue());
    }

    return trimAndStrip(encodedStr);
  }

  /**
   * Trim whitespace and leading/trailing '/'
   */
  public static String trimAndStrip(String field) {
    field = field.trim();
    // Removes all leading slashes, not just one; a null field fails at trim with
    // NullPointerException.
    field = field.replaceAll("^/*", ""); // leading
    field = field.replaceAll("/*$", ""); // trailing
    return field;
  }
}
