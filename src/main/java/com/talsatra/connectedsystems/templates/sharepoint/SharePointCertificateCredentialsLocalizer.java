/*
 * Loads SharePoint certificate-credentials texts for one locale from their own resource bundle
 * through the shared Microsoft localizer base; the designer form and the exception mappers each
 * create one per locale they need.
 */
package com.talsatra.connectedsystems.templates.sharepoint;

import com.talsatra.microsoft.localization.MicrosoftLocalizer;

import java.util.Locale;

/**
 * Localizer for the SharePoint Client Certificate Credentials integration.
 *
 */
public class SharePointCertificateCredentialsLocalizer extends MicrosoftLocalizer {

  private static final String TEXT_BUNDLE = "com.talsatra.connectedsystems.templates.sharepoint.resources_clientcredentials_certificate";

  public SharePointCertificateCredentialsLocalizer(final Locale targetLocale) {
    super(targetLocale, TEXT_BUNDLE);
  }
}
