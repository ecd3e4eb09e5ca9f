package com.talsatra.bootstrap.error;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.bootstrap.utils.TriFunction;

/**
 * An error in two languages: one for the execution's locale and one for the designer's. The texts
 * are read from "key.title", "key.message" and "key.detail"; flags choose which of them the error
 * has.
 *
 * @param <T> the error type the builder makes, such as IntegrationError
 */
public class ErrorTuple<T> {

  /**
   * Flags of the parts read from the bundle; a part not flagged stays null.
   */
  public static final int TITLE = 1;
  public static final int MESSAGE = 2;
  public static final int DETAIL = 4;
  public static final int ALL = TITLE | MESSAGE | DETAIL;

  private final T executionError;

  private final T designerError;

  public ErrorTuple(final T executionError, final T designerError) {
    this.executionError = executionError;
    this.designerError = designerError;
  }

  public ErrorTuple(final String key, final TriFunction<String, String, String, T> errorBuilder,
      final Localizer executionLocalizer, final Localizer designerLocalizer) {
    this(key, errorBuilder, executionLocalizer, designerLocalizer, createErrorParameters(), ALL);
  }

  public ErrorTuple(final String key, final TriFunction<String, String, String, T> errorBuilder,
      final Localizer executionLocalizer, final Localizer designerLocalizer, final ErrorParameters parameters) {
    this(key, errorBuilder, executionLocalizer, designerLocalizer, parameters, ALL);
  }

  public ErrorTuple(final String key, final TriFunction<String, String, String, T> errorBuilder,
      final Localizer executionLocalizer, final Localizer designerLocalizer, final int flags) {
    this(key, errorBuilder, executionLocalizer, designerLocalizer, createErrorParameters(), flags);
  }

  /**
   * @param key the key the texts are kept under
   * @param errorBuilder makes an error of a title, a message and a detail
   * @param executionLocalizer reads the texts for the execution
   * @param designerLocalizer reads the texts for the designer
   * @param parameters the values of the texts' placeholders
   * @param flags the parts to read: a sum of {@link #TITLE}, {@link #MESSAGE} and {@link #DETAIL}
   */
  public ErrorTuple(final String key, final TriFunction<String, String, String, T> errorBuilder,
      final Localizer executionLocalizer, final Localizer designerLocalizer, final ErrorParameters parameters,
      final int flags) {
    this.executionError = build(key, errorBuilder, executionLocalizer, parameters, flags);
    this.designerError = build(key, errorBuilder, designerLocalizer, parameters, flags);
  }

  public static ErrorParameters createErrorParameters() {
    return new ErrorParameters();
  }

  public T getExecutionError() {
    return executionError;
  }

  public T getDesignerError() {
    return designerError;
  }

  private static <T> T build(final String key, final TriFunction<String, String, String, T> errorBuilder,
      final Localizer localizer, final ErrorParameters parameters, final int flags) {
    return errorBuilder.apply(
        (flags & TITLE) == 0 ? null : localizer.getTitle(key, parameters.titleParameters),
        (flags & MESSAGE) == 0 ? null : localizer.getMessage(key, parameters.messageParameters),
        (flags & DETAIL) == 0 ? null : localizer.getDetail(key, parameters.detailParameters));
  }

  /**
   * The values of an error's placeholders, for its title, message and detail.
   */
  public static final class ErrorParameters {

    private Object[] titleParameters = new Object[0];
    private Object[] messageParameters = new Object[0];
    private Object[] detailParameters = new Object[0];

    public ErrorParameters() {
    }

    public ErrorParameters titleParameters(final Object... parameters) {
      this.titleParameters = parameters;
      return this;
    }

    public ErrorParameters messageParameters(final Object... parameters) {
      this.messageParameters = parameters;
      return this;
    }

    public ErrorParameters detailParameters(final Object... parameters) {
      this.detailParameters = parameters;
      return this;
    }
  }
}
