/*
 * Supplies localized text for the client-credentials SharePoint template by binding the shared
 * Microsoft localizer to this template's own resource bundle.
 */
package com.talsatra.connectedsystems.templates.sharepoint;

import com.talsatra.microsoft.localization.MicrosoftLocalizer;

import java.util.Locale;

public class SharePointClientCredentialsLocalizer extends MicrosoftLocalizer {

  public static final String TEXT_BUNDLE = "com.talsatra.connectedsystems.templates.sharepoint.resources_cc";

  public SharePointClientCredentialsLocalizer(Locale targetLocale) {
    super(targetLocale, TEXT_BUNDLE);
  }
}
