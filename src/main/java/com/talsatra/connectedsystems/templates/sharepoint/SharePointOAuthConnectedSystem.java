/*
 * Defines an OAuth SharePoint connected system whose form collects an instance URL, application
 * ID, directory ID and client secret, and turns the saved values into OAuth endpoint settings.
 * getConfiguration builds the localized form, and getOAuthConfiguration later reads the saved
 * values back under the same key constants to build the authorization and token URLs. A key
 * renamed in one method must be renamed in the other, or the stored value is read back under the
 * wrong key.
 */
package com.talsatra.connectedsystems.templates.sharepoint;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.simplified.sdk.oauth.SimpleOAuthConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.EncryptedTextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConfigurationData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Same four fields as the client-credentials template, but here the values feed
 * OAuthConfigurationData rather than a direct credential check.
 */
@TemplateId(name = "SharePointConnectedSystem")
public class SharePointOAuthConnectedSystem extends SimpleOAuthConnectedSystemTemplate {

  /**
   * These key strings match the keys used by the client-credentials template, so both forms store
   * the same field names.
   */
  public static final String APPLICATION_ID_KEY = "applicationId";
  public static final String CLIENT_SECRET_KEY = "clientSecret";
  public static final String DIRECTORY_ID_KEY = "directoryId";
  public static final String INSTANCE_URL_KEY = "instanceUrl";
  /**
   * The first %s takes the directory ID and the second takes the resource, which is the encoded
   * instance URL; for the placeholder instance URL the resource becomes
   * "https%3A%2F%2FyourInstance.sharepoint.com".
   */
  public static final String AUTH_URL_TEMPLATE = "https://login.microsoftonline.com/%s/oauth2/" +
                  "authorize?resource=%s";
  /**
   * Only the directory ID is filled in here, so the token endpoint does not depend on the instance
   * URL.
   */
  public static final String TOKEN_URL_TEMPLATE = "https://login.microsoftonline.com/%s/oauth2/token";

  @Override
  protected SimpleConfiguration getConfiguration(SimpleConfiguration configuration, ExecutionContext executionContext) {

    // Labels come from SharePointLocalizer for the designer locale, the same localizer the
    // client-credentials template uses for its missing-field messages.
    SharePointLocalizer localizer = new SharePointLocalizer(executionContext.getDesignerLocale());

    // All four fields are required and import-customizable, and only the client secret is an
    // encrypted property; here the directory ID comes before the secret.
    return configuration.setProperties(
                    textProperty(INSTANCE_URL_KEY)
                            .label(localizer.getText("connectedSystem.instanceUrl.label"))
                            .placeholder("https://yourInstance.sharepoint.com")
                            .isImportCustomizable(true)
                            .isRequired(true)
                            .build(),
                    textProperty(APPLICATION_ID_KEY)
                            .label(localizer.getText("connectedSystem.applicationId.label"))
                            .instructionText(localizer.getText("connectedSystem.applicationId.instructions"))
                            .isImportCustomizable(true)
                            .isRequired(true)
                            .build(),
                    textProperty(DIRECTORY_ID_KEY)
                            .label(localizer.getText("connectedSystem.directoryId.label"))
                            .instructionText(localizer.getText("connectedSystem.directoryId.instructions"))
                            .isImportCustomizable(true)
                            .isRequired(true)
                            .build(),
                    encryptedTextProperty(CLIENT_SECRET_KEY)
                            .label(localizer.getText("connectedSystem.clientSecret.label"))
                            .instructionText(localizer.getText("connectedSystem.clientSecret.instructions"))
                            .isImportCustomizable(true)
                            .isRequired(true)
                            .build()
            );
  }

  @Override
  protected OAuthConfigurationData getOAuthConfiguration(SimpleConfiguration configuration) {
    // The directory ID goes into both URL paths unencoded. A null value is formatted as the text
    // "null".
    String directoryIdKey = configuration.getValue(DIRECTORY_ID_KEY);
    String instanceUrl = configuration.getValue(INSTANCE_URL_KEY);
    // UTF-8 is always available in Java, so the UnsupportedEncodingException branch is never
    // reached.
    try{
      // Only a non-empty URL is encoded, since it becomes a query parameter. A null URL is
      // formatted as "null" and an empty URL leaves the resource value blank.
      if(instanceUrl != null && !instanceUrl.isEmpty()){
        // URLEncoder turns ':' into %3A and '/' into %2F, so the URL stays a single query value.
        instanceUrl = URLEncoder.encode(configuration.getValue(INSTANCE_URL_KEY), StandardCharsets.UTF_8.name());
      }
    } catch (UnsupportedEncodingException ignored) {
    }
    // The application ID becomes the OAuth client ID, and the secret is passed on as stored.
    return OAuthConfigurationData.builder()
            .authUrl(String.format(AUTH_URL_TEMPLATE, directoryIdKey, instanceUrl))
            .tokenUrl(String.format(TOKEN_URL_TEMPLATE, directoryIdKey))
            .clientId(configuration.getValue(APPLICATION_ID_KEY))
            .clientSecret(configuration.getValue(CLIENT_SECRET_KEY))
            .build();
  }



}
