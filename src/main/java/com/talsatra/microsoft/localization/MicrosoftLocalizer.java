package com.talsatra.microsoft.localization;

import com.talsatra.bootstrap.localization.Localizer;

import java.util.Locale;

/**
 * The {@link Localizer} of the Microsoft connectors (SharePoint, Dynamics).
 */
public class MicrosoftLocalizer extends Localizer {

  public MicrosoftLocalizer(final Locale targetLocale, final String textBundle) {
    super(targetLocale, textBundle);
  }
}
