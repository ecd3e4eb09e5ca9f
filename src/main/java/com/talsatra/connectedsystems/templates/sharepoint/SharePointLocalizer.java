package com.talsatra.connectedsystems.templates.sharepoint;

import com.talsatra.microsoft.localization.MicrosoftLocalizer;

import java.util.Locale;

public class SharePointLocalizer extends MicrosoftLocalizer {

  /**
   * Slash-separated path, unlike the dotted name in SharePointClientCredentialsLocalizer. Both are
   * handed unchanged to MicrosoftLocalizer.
   */
  private static final String TEXT_BUNDLE = "com/talsatra/connectedsystems/templates/sharepoint/resources";


  /**
   * Localizer to return designer recipe and execution exceptions in the localization the user expects
   *
   * @param targetLocale The localization that the system is running in or the designer localization is requested for
   */
  public SharePointLocalizer(Locale targetLocale) {
    super(targetLocale, TEXT_BUNDLE);

  }
}
