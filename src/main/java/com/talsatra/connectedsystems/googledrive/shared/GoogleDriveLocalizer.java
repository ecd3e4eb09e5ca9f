/*
 * Looks up display text for integrations and connected systems in one fixed resource bundle by
 * filling an id into a key template, so id myId and the label template give
 * integration.myId.label.
 */
package com.talsatra.connectedsystems.googledrive.shared;

import com.talsatra.bootstrap.localization.Localizer;

import java.util.Locale;

/**
 * {@link Localizer} implementation for the Google Drive Connected System template
 */
public class GoogleDriveLocalizer extends Localizer {

  private static final String TEXT_BUNDLE = "com.talsatra.connectedsystems.googledrive.shared.resources";

  public static final String INT_LABEL_TEMPLATE = "integration.%s.label";
  public static final String INT_DESCRIPTION_TEMPLATE = "integration.%s.description";
  public static final String INT_INSTRUCTIONS_TEMPLATE = "integration.%s.instructions";

  public static final String CS_LABEL_TEMPLATE = "connectedsystem.%s.label";
  public static final String CS_INSTRUCTIONS_TEMPLATE = "connectedsystem.%s.instructions";

  /**
   * The constructor is private, so instances come only from createInstance, each bound to one
   * locale and the bundle named above.
   */
  private GoogleDriveLocalizer(Locale targetLocale) {
    super(targetLocale, TEXT_BUNDLE);
  }

  public static GoogleDriveLocalizer createInstance(Locale targetLocale) {
    return new GoogleDriveLocalizer(targetLocale);
  }

  public String getIntLabel(String id) {
    return localizeWithId(INT_LABEL_TEMPLATE, id);
  }

  public String getIntDescription(String id) {
    return localizeWithId(INT_DESCRIPTION_TEMPLATE, id);
  }

  public String getIntInstructions(String id) {
    return localizeWithId(INT_INSTRUCTIONS_TEMPLATE, id);
  }

  public String getCsLabel(String id) {
    return localizeWithId(CS_LABEL_TEMPLATE, id);
  }

  public String getCsInstructions(String id) {
    return localizeWithId(CS_INSTRUCTIONS_TEMPLATE, id);
  }

  /**
   * The id is inserted with String.format, so a null id becomes the text null inside the key.
   */
  private String localizeWithId(String template, String id) {
    return getText(String.format(template, id));
  }
}
