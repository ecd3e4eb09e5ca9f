// Stand-in: the Talsatra platform's API (the platform is not available).
package com.appiancorp.suiteapi.common.exceptions;

/**
 * An error code made of a category, a namespace and a detail number.
 */
public final class ErrorCode {

  public static final ErrorCode GENERIC_ERROR = new ErrorCode(0, 0, 1);

  private final int category;
  private final int namespace;
  private final int detail;

  public ErrorCode(final int category, final int namespace, final int detail) {
    this.category = category;
    this.namespace = namespace;
    this.detail = detail;
  }

  public int getCategory() {
    return category;
  }

  public int getNamespace() {
    return namespace;
  }

  public int getDetail() {
    return detail;
  }
}
