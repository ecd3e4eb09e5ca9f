/*
 * Holds the outcome of a connection test as a success flag and an error list. The constructor is
 * private, so success() always pairs true with no errors, and both error factories pair false with
 * the messages they are given.
 */
package com.talsatra.connectedsystems.templateframework.sdk.connectiontesting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The outcome of testing a connected system's connection: success, or the errors shown to the
 * user.
 */
public final class TestConnectionResult {

  private final boolean success;

  private final List<String> errors;

  private TestConnectionResult(final boolean success, final List<String> errors) {
    this.success = success;
    // Copied and then wrapped, so later changes to the caller's list do not show here and
    // getErrors cannot be changed.
    this.errors = Collections.unmodifiableList(new ArrayList<>(errors));
  }

  public static TestConnectionResult success() {
    return new TestConnectionResult(true, Collections.emptyList());
  }

  public static TestConnectionResult error(final List<String> errors) {
    return new TestConnectionResult(false, errors);
  }

  public static TestConnectionResult error(final String error) {
    return new TestConnectionResult(false, Collections.singletonList(error));
  }

  public boolean isSuccess() {
    return success;
  }

  public List<String> getErrors() {
    return errors;
  }
}
