package com.talsatra.connectedsystems.templates.dynamics;

import com.talsatra.microsoft.localization.MicrosoftLocalizer;

import java.util.Locale;

/**
 * Localizer of the Dynamics connected system and integrations.
 */
public class DynamicsLocalizer extends MicrosoftLocalizer {

  private static final String TEXT_BUNDLE = "com/talsatra/connectedsystems/templates/dynamics/resources";

  /**
   * @param targetLocale The locale the designer or the execution asks the texts in
   */
  public DynamicsLocalizer(Locale targetLocale) {
    super(targetLocale, TEXT_BUNDLE);
  }
}
