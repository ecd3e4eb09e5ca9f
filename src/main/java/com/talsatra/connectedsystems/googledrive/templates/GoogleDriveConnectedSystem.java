/*
 * Defines the Google Drive connected system, which holds a client ID and secret and supplies the
 * OAuth settings used to authorize Drive calls. The form from getConfiguration shows a read-only
 * instructions field, a required client ID and a required encrypted client secret, with text
 * localized for the designer. The OAuth settings from getOAuthConfiguration combine fixed Google
 * endpoints and scopes with the ID and secret read from the saved configuration.
 */
package com.talsatra.connectedsystems.googledrive.templates;

import com.talsatra.connectedsystems.googledrive.shared.GoogleDriveLocalizer;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.simplified.sdk.oauth.SimpleOAuthConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConfigurationData;
import com.google.common.annotations.VisibleForTesting;

import java.util.Locale;
import java.util.function.Function;

/**
 * Defines the Google Drive connected system
 */
@TemplateId(name = "GoogleDriveConnectedSystem")
public class GoogleDriveConnectedSystem extends SimpleOAuthConnectedSystemTemplate {
  
  /**
   * These keys name the stored values and also index the localized labels.
   */
  static final String CLIENT_ID_KEY = "clientID";
  static final String INSTRUCTIONS_KEY = "instructions";
  static final String CLIENT_SECRET_KEY = "clientSecret";
  
  /**
   * The prompt=consent parameter asks Google to show the consent screen each time authorization is
   * requested.
   */
  static final String AUTH_URL = "https://accounts.google.com/o/oauth2/v2/auth?prompt=consent";
  static final String TOKEN_URL = "https://www.googleapis.com/oauth2/v4/token";
  /**
   * The three Drive scopes are joined with single spaces, since OAuth expects scope values
   * separated by spaces.
   */
  static final String SCOPE = String.join(
      " ",
      "https://www.googleapis.com/auth/drive",
      "https://www.googleapis.com/auth/drive.appdata",
      "https://www.googleapis.com/auth/drive.metadata"
  );

  /**
   * Supplies the localizer for the designer's locale; tests can replace it through the
   * package-private constructor.
   */
  private final Function<Locale, GoogleDriveLocalizer> localizerFactory;

  public GoogleDriveConnectedSystem() {
    localizerFactory = GoogleDriveLocalizer::createInstance;
  }

  @VisibleForTesting
  GoogleDriveConnectedSystem(Function<Locale, GoogleDriveLocalizer> localizerFactory) {
    this.localizerFactory = localizerFactory;
  }

  @Override
  protected SimpleConfiguration getConfiguration(final SimpleConfiguration configuration, final ExecutionContext executionContext) {
    GoogleDriveLocalizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());
    // The instructions field is read-only, and its text is filled in through setValue on the
    // configuration that setProperties returns. Both credentials can be overridden on import, and
    // the secret uses an encrypted property.
    return configuration.setProperties(
        textProperty(INSTRUCTIONS_KEY)
            .label(localizer.getCsLabel(INSTRUCTIONS_KEY))
            .isReadOnly(true)
            .build(),
        textProperty(CLIENT_ID_KEY)
            .label(localizer.getCsLabel(CLIENT_ID_KEY))
            .isRequired(true)
            .isImportCustomizable(true)
            .build(),
        encryptedTextProperty(CLIENT_SECRET_KEY)
            .label(localizer.getCsLabel(CLIENT_SECRET_KEY))
            .isRequired(true)
            .isImportCustomizable(true)
            .build()
    ).setValue(INSTRUCTIONS_KEY, localizer.getCsInstructions(INSTRUCTIONS_KEY));
  }

  @Override
  protected OAuthConfigurationData getOAuthConfiguration(final SimpleConfiguration globalConfig) {
    // The client ID and secret are read from the same keys the form uses, so renaming a key must
    // be done in both places.
    return OAuthConfigurationData.builder()
        .authUrl(AUTH_URL)
        .tokenUrl(TOKEN_URL)
        .clientId(globalConfig.getValue(CLIENT_ID_KEY))
        .clientSecret(globalConfig.getValue(CLIENT_SECRET_KEY))
        .scope(SCOPE)
        .build();
  }
}
