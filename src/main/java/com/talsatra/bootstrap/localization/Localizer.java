package com.talsatra.bootstrap.localization;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Reads the texts of one resource bundle in one locale. Every text is formatted with
 * {@link MessageFormat}, so {0} takes the first argument and a quote is written twice.
 */
public class Localizer {

  private final Locale targetLocale;

  private final ResourceBundle bundle;

  /**
   * @param targetLocale the locale the texts are read in
   * @param textBundle the bundle's base name, dotted or with slashes
   */
  public Localizer(final Locale targetLocale, final String textBundle) {
    this.targetLocale = targetLocale;
    this.bundle = ResourceBundle.getBundle(textBundle, targetLocale);
  }

  public Locale getTargetLocale() {
    return targetLocale;
  }

  /**
   * @param key the text's key; a key the bundle lacks throws MissingResourceException
   * @param args the values of the text's placeholders
   * @return the formatted text
   */
  public String getText(final String key, final Object... args) {
    return new MessageFormat(bundle.getString(key), targetLocale).format(args);
  }

  /**
   * The texts of an error or a field are kept under its key with a suffix, e.g. "error.generic.title".
   */
  public String getTitle(final String key, final Object... args) {
    return getText(key + ".title", args);
  }

  public String getMessage(final String key, final Object... args) {
    return getText(key + ".message", args);
  }

  public String getDetail(final String key, final Object... args) {
    return getText(key + ".detail", args);
  }

  public String getLabel(final String key, final Object... args) {
    return getText(key + ".label", args);
  }

  public String getDescription(final String key, final Object... args) {
    return getText(key + ".description", args);
  }

  public String getInstructions(final String key, final Object... args) {
    return getText(key + ".instructions", args);
  }

  public String getPlaceholder(final String key, final Object... args) {
    return getText(key + ".placeholder", args);
  }
}
