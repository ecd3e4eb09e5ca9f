/*
 * Adds optional ETag support to SharePoint integration templates. A checkbox stored under USE_ETAG
 * turns ETag use on or off, and a required, expressionable text field stored under ETAG holds the
 * value. Subclasses place both descriptors in their configuration and call
 * etagNeededAndNotProvided to catch the case where the box is ticked but no usable value was
 * entered. Because shouldUseETag is static, the toggle can be read without an instance.
 */
package com.talsatra.connectedsystems.templates.sharepoint.integrations;

import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.BooleanDisplayMode;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.BooleanPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.RefreshPolicy;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.talsatra.connectedsystems.templates.sharepoint.SharePointLocalizer;
import com.talsatra.connectedsystems.templates.sharepoint.SharePointRequestFactory;
import com.talsatra.connectedsystems.templates.sharepoint.SharePointResponseMapper;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.CredentialsAuthenticatorFactory;

import java.util.function.Function;

public abstract class AbstractEtagIntegrationTemplate extends AbstractIntegrationTemplate {

  public static final String USE_ETAG = "shouldUseETag";
  public static final String ETAG = "eTag";

  protected AbstractEtagIntegrationTemplate() {}

  protected AbstractEtagIntegrationTemplate(
      SharePointResponseMapper sharePointResponseMapper,
      Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
      Function<ExecutionContext, SharePointRequestFactory> requestFactoryFunction,
      CredentialsAuthenticatorFactory credentialsAuthenticatorFactory) {
    super(
        sharePointResponseMapper,
        httpClientFactory,
        requestFactoryFunction,
        credentialsAuthenticatorFactory);
  }

  public static boolean shouldUseETag(SimpleConfiguration integrationConfiguration) {
    Boolean shouldUseETag = integrationConfiguration.getValue(USE_ETAG);
    // An unset checkbox gives null, which counts as unchecked, so the Boolean is never unboxed
    // while null.
    return shouldUseETag != null && shouldUseETag;
  }

  protected BooleanPropertyDescriptor eTagCheckbox(SharePointLocalizer localizer, String operation) {
    // Label and instruction keys end with the operation name, so operation "delete" looks up
    // "integration.setETag.label.delete". ALWAYS refresh lets the form re-evaluate when the box is
    // toggled.
    return booleanProperty(USE_ETAG)
        .label(localizer.getText("integration.setETag.label." + operation))
        .instructionText(localizer.getText("integration.setETag.instructions." + operation))
        .displayMode(BooleanDisplayMode.CHECKBOX)
        .refresh(RefreshPolicy.ALWAYS).build();
  }

  protected TextPropertyDescriptor eTagTextField(SharePointLocalizer localizer) {
    return textProperty(ETAG)
        .label(localizer.getText("integration.ETag.label"))
        .isRequired(true)
        .isExpressionable(true).build();
  }

  protected boolean etagNeededAndNotProvided(SimpleConfiguration integrationConfiguration) {
    if (shouldUseETag(integrationConfiguration)) {
      String setETag =
          integrationConfiguration.getValue(ETAG);

      // Whitespace-only input counts as missing: "  " trims to "" and yields true.
      return setETag == null || setETag.trim().isEmpty();
    }

    // With the checkbox off or unset, the ETag text is never considered missing, whatever it
    // holds.
    return false;
  }
}
