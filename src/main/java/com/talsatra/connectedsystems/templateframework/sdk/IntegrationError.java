package com.talsatra.connectedsystems.templateframework.sdk;

/**
 * An expected error of an integration or connected system, shown to the user as a title, a
 * message and a detail.
 */
public final class IntegrationError {

  private final String title;
  private final String message;
  private final String detail;

  private IntegrationError(final IntegrationErrorBuilder builder) {
    this.title = builder.title;
    this.message = builder.message;
    this.detail = builder.detail;
  }

  public static IntegrationErrorBuilder builder() {
    return new IntegrationErrorBuilder();
  }

  public String getTitle() {
    return title;
  }

  public String getMessage() {
    return message;
  }

  public String getDetail() {
    return detail;
  }

  @Override
  public String toString() {
    return title + ": " + message + (detail == null ? "" : " (" + detail + ")");
  }

  /**
   * This class is used to create a new {@link IntegrationError}.
   */
  public static final class IntegrationErrorBuilder {

    private String title;
    private String message;
    private String detail;

    private IntegrationErrorBuilder() {
    }

    public IntegrationErrorBuilder title(final String title) {
      this.title = title;
      return this;
    }

    public IntegrationErrorBuilder message(final String message) {
      this.message = message;
      return this;
    }

    public IntegrationErrorBuilder detail(final String detail) {
      this.detail = detail;
      return this;
    }

    public IntegrationError build() {
      return new IntegrationError(this);
    }
  }
}
