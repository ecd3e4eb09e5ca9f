package com.talsatra.microsoft;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Picks the error key for an error code of Microsoft's sign-in service (the number of an
 * "AADSTS" error, as in its "error_codes" list).
 */
public class ErrorCodeMapper {

  private static final Map<String, String> ERROR_KEYS = ImmutableMap.of(
      "7000215", "error.microsoft.invalidClientSecret",
      "700016", "error.microsoft.invalidApplicationId",
      "90002", "error.microsoft.invalidDirectoryId");

  /**
   * @param errorCode the code, or null
   * @param defaultKey the key of a code that has none of its own
   * @return the key
   */
  public String mapErrorCode(final String errorCode, final String defaultKey) {
    return errorCode == null ? defaultKey : ERROR_KEYS.getOrDefault(errorCode, defaultKey);
  }
}
