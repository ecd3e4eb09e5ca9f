/*
 * Describes the DocuSign OAuth connected system that designers configure: getConfiguration builds
 * the form, and getOAuthConfiguration later turns the saved values into OAuth settings. Every
 * label and instruction text on the form is looked up through a localizer made for the designer's
 * locale. The form holds two read-only fields prefilled with instruction text, required instance
 * URL, account ID, integration key and encrypted client secret fields, and a required environment
 * dropdown. Each dropdown choice stores an environment base URL as its value, and
 * getOAuthConfiguration appends "/auth" and "/token" to that value, so the two methods depend on
 * the property keys they share.
 */
package com.talsatra.connectedsystems.templates.docusign.docusignoauth;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.simplified.sdk.oauth.SimpleOAuthConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.EncryptedTextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConfigurationData;
import com.talsatra.connectedsystems.templates.docusign.DocuSignConstant;
import com.talsatra.connectedsystems.templates.docusign.DocuSignLocalizer;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Locale;
import java.util.function.Function;

@TemplateId(name = "DocuSignOAuthConnectedSystem")
public class DocuSignOAuthConnectedSystem extends SimpleOAuthConnectedSystemTemplate {

  /**
   * Builds the Localizer for a given locale; it is applied afresh on every getConfiguration call
   * rather than cached, so each call follows the current designer locale.
   */
  private final Function<Locale, Localizer> localizerFactory;

  @VisibleForTesting
  public DocuSignOAuthConnectedSystem(final Function<Locale, Localizer> localizerFactory) {
    this.localizerFactory = localizerFactory;
  }

  /**
   * Constructor used outside tests; DocuSignLocalizer::new makes a new localizer for each locale
   * it is handed.
   */
  public DocuSignOAuthConnectedSystem() {
    this.localizerFactory = DocuSignLocalizer::new;
  }

  /**
   * Builds one dropdown choice whose shown name and stored value differ: the name is the localized
   * label followed by the environment URL in parentheses, so label text L with URL U displays as
   * "L (U)", while the value saved in the configuration is the separate base URL that
   * getOAuthConfiguration reads.
   */
  private static Choice choiceForEnviroment(
          Localizer localizer, String environmentName, String environmentURL, String value) {
    return Choice.builder()
            .name(localizer.getText(environmentName) + " (" + environmentURL + ")")
            .value(value)
            .build();
  }


  @Override
  protected SimpleConfiguration getConfiguration(SimpleConfiguration configuration,
                                                 ExecutionContext executionContext) {
    Localizer localizer = this.localizerFactory.apply(executionContext.getDesignerLocale());

    List<Choice> environmentChoices =
            ImmutableList.of(
                    choiceForEnviroment(
                            localizer,
                            "connectedsystem.dev.environment.label",
                            DocuSignConstant.URL.DEVELOPMENT_ENVIRONMENT,
                            DocuSignConstant.URL.DEVELOPMENT_ENVIRONMENT_BASE_URL),
                    choiceForEnviroment(
                            localizer,
                            "connectedsystem.prod.environment.label",
                            DocuSignConstant.URL.PRODUCTION_ENVIRONMENT,
                            DocuSignConstant.URL.PRODUCTION_ENVIRONMENT_BASE_URL));

    // The property keys set here are the same strings read back in getOAuthConfiguration, so
    // renaming a key on one side alone breaks the OAuth setup. The two setValue calls run on the
    // result of setProperties and fill the read-only info fields with their localized instruction
    // text.
    return configuration.setProperties(
            textProperty("authInfo")
                    .label(localizer.getText("connectedsystem.authInfo.label"))
                    .isReadOnly(true)
                    .build(),
            textProperty("callbackURLInstructions")
                    .label(localizer.getText("connectedsystem.callbackURLInstructions.label"))
                    .isReadOnly(true)
                    .build(),
            textProperty("instanceURL")
                    .label(localizer.getText("connectedsystem.instanceURL.label"))
                    .isRequired(true)
                    .isImportCustomizable(true)
                    .placeholder("https://demo.docusign.net")
                    .build(),
            textProperty("accountID")
                    .label(localizer.getText("connectedsystem.accountID.label"))
                    .instructionText(localizer.getText("connectedsystem.accountID.instructions"))
                    .isRequired(true)
                    .isImportCustomizable(true)
                    .build(),
            textProperty("integrationKey")
                    .label(localizer.getText("connectedsystem.integrationKey.label"))
                    .instructionText(localizer.getText("connectedsystem.integrationKey.instructions"))
                    .isImportCustomizable(true)
                    .isRequired(true)
                    .build(),
            encryptedTextProperty("clientSecretKey")
                    .label(localizer.getText("connectedsystem.clientSecretKey.label"))
                    .instructionText(localizer.getText("connectedsystem.clientSecretKey.instructions"))
                    .isImportCustomizable(true)
                    .isRequired(true)
                    .build(),
            dropdownProperty(
                    "environmentKey", environmentChoices)
                    .label(localizer.getText("connectedsystem.environmentKey.label"))
                    .placeholder(localizer.getText("connectedsystem.dropdown.placeholder"))
                    .isRequired(true)
                    .isImportCustomizable(true)
                    .build()
    ).setValue("authInfo", localizer.getText("connectedsystem.authInfo.instructions")).setValue("callbackURLInstructions", localizer.getText("connectedsystem.callbackURLInstructions.instructions"));
  }


  @Override
  protected OAuthConfigurationData getOAuthConfiguration(SimpleConfiguration configuration) {
    String clientId = configuration.getValue("integrationKey");
    String secretKey = configuration.getValue("clientSecretKey");
    // Endpoints are the chosen environment's base URL plus a suffix: a stored value B gives the
    // auth URL "B/auth" and the token URL "B/token". The client ID and secret are trimmed, so a
    // pasted value " abc " becomes "abc", and a null value is passed on as null. The scope is
    // always "signature".
    return OAuthConfigurationData.builder()
            .authUrl(String.format("%s/auth", (String) configuration.getValue("environmentKey")))
            .tokenUrl(String.format("%s/token", (String) configuration.getValue("environmentKey")))
            .clientId(clientId != null ? clientId.trim(): null)
            .clientSecret(secretKey != null ? secretKey.trim(): null)
            .scope("signature")
            .build();
  }
}
