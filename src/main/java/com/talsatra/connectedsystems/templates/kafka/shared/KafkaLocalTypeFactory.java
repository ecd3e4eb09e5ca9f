/*
 * Builds the property descriptors for the Kafka connection form: bootstrap servers, SSL truststore
 * and keystore secrets, and the SASL mechanism, username and password. Each field takes its label
 * and other texts from the localizer, under the field's KafkaConstants key. The SASL username and
 * password fields read the chosen mechanism from the shared SimpleConfiguration. They are shown
 * and required only when PLAIN is selected. The mechanism field is built with an ALWAYS refresh
 * policy.
 */
package com.talsatra.connectedsystems.templates.kafka.shared;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.EncryptedTextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ParagraphHeight;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ParagraphPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.RefreshPolicy;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;

/**
 * Factory class for creating local type descriptors for the Kafka template.
 */
public class KafkaLocalTypeFactory {
  protected final AbstractKafkaLocalizer localizer;
  /**
   * getSaslMechanism reads this configuration. Its current value decides how saslUsernameField and
   * saslPasswordField are built.
   */
  protected final SimpleConfiguration simpleConfiguration;

  public KafkaLocalTypeFactory(AbstractKafkaLocalizer localizer,
                               SimpleConfiguration simpleConfiguration) {
    this.localizer = localizer;
    this.simpleConfiguration = simpleConfiguration;
  }

  /**
   * This field is required. KafkaPropertiesValidator rejects any space in its value and splits the
   * value on commas, so it holds a comma-separated list such as "a:9092,b:9093".
   */
  public ParagraphPropertyDescriptor bootstrapServerField() {
    return ParagraphPropertyDescriptor.builder()
        .height(ParagraphHeight.SHORT)
        .key(KafkaConstants.BOOTSTRAP_SERVERS_KEY)
        .label(localizer.getLabel(KafkaConstants.BOOTSTRAP_SERVERS_KEY))
        .placeholder(localizer.getPlaceholder(KafkaConstants.BOOTSTRAP_SERVERS_KEY))
        .instructionText(localizer.getInstructions(KafkaConstants.BOOTSTRAP_SERVERS_KEY))
        .description(localizer.getDescription(KafkaConstants.BOOTSTRAP_SERVERS_KEY))
        .isImportCustomizable(true)
        .isRequired(true)
        .build();
  }

  /**
   * The truststore file is the only required SSL field. Its password and all keystore entries are
   * optional. All of them are stored as encrypted text.
   */
  public EncryptedTextPropertyDescriptor truststoreFileField() {
    return EncryptedTextPropertyDescriptor.builder()
        .key(KafkaConstants.TRUSTSTORE_FILE_KEY)
        .label(localizer.getLabel(KafkaConstants.TRUSTSTORE_FILE_KEY))
        .instructionText(localizer.getInstructions(KafkaConstants.TRUSTSTORE_FILE_KEY))
        .isImportCustomizable(true)
        .isRequired(true)
        .build();
  }

  public EncryptedTextPropertyDescriptor truststorePasswordField() {
    return EncryptedTextPropertyDescriptor.builder()
        .key(KafkaConstants.TRUSTSTORE_PASSWORD_KEY)
        .label(localizer.getLabel(KafkaConstants.TRUSTSTORE_PASSWORD_KEY))
        .instructionText(localizer.getInstructions(KafkaConstants.TRUSTSTORE_PASSWORD_KEY))
        .isImportCustomizable(true)
        .isRequired(false)
        .build();
  }

  public EncryptedTextPropertyDescriptor keystoreFileField() {
    return EncryptedTextPropertyDescriptor.builder()
        .key(KafkaConstants.KEYSTORE_FILE_KEY)
        .label(localizer.getLabel(KafkaConstants.KEYSTORE_FILE_KEY))
        .instructionText(localizer.getInstructions(KafkaConstants.KEYSTORE_FILE_KEY))
        .isImportCustomizable(true)
        .isRequired(false)
        .build();
  }

  public EncryptedTextPropertyDescriptor keystorePasswordField() {
    return EncryptedTextPropertyDescriptor.builder()
        .key(KafkaConstants.KEYSTORE_PASSWORD_KEY)
        .label(localizer.getLabel(KafkaConstants.KEYSTORE_PASSWORD_KEY))
        .instructionText(localizer.getInstructions(KafkaConstants.KEYSTORE_PASSWORD_KEY))
        .isImportCustomizable(true)
        .isRequired(false)
        .build();
  }

  public EncryptedTextPropertyDescriptor keyPasswordField() {
    return EncryptedTextPropertyDescriptor.builder()
        .key(KafkaConstants.KEY_PASSWORD_KEY)
        .label(localizer.getLabel(KafkaConstants.KEY_PASSWORD_KEY))
        .instructionText(localizer.getInstructions(KafkaConstants.KEY_PASSWORD_KEY))
        .isImportCustomizable(true)
        .isRequired(false)
        .build();
  }

  /**
   * The choices come only from SaslMechanism.getSupportedMechanisms, which returns just PLAIN. The
   * stored value is the mechanism name, for example "PLAIN", and getSaslMechanism maps it back to
   * the enum.
   */
  public TextPropertyDescriptor saslMechanismField() {
    return TextPropertyDescriptor.builder()
        .key(KafkaConstants.SASL_MECHANISM_KEY)
        .label(localizer.getLabel(KafkaConstants.SASL_MECHANISM_KEY))
        .choices(saslMechanismChoices())
        .refresh(RefreshPolicy.ALWAYS)
        .isImportCustomizable(true)
        .isRequired(true)
        .build();
  }

  /**
   * Each choice shows the localized name for the mechanism's key and stores its Kafka name. For
   * example, PLAIN shows the text for "saslMechanismPlain.name" and stores "PLAIN".
   */
  private Choice[] saslMechanismChoices() {
    return SaslMechanism.getSupportedMechanisms()
        .stream()
        .map(mechanism -> Choice.builder().name(localizer.getName(mechanism.getLocalizationKey())).value(mechanism.getMechanismName()).build())
        .toArray(Choice[]::new);
  }

  /**
   * The field is hidden and not required unless the chosen mechanism is PLAIN. With no root state,
   * no chosen value, or an unknown name, the mechanism is null, so the field stays hidden.
   */
  public TextPropertyDescriptor saslUsernameField() {
    final SaslMechanism saslMechanism = getSaslMechanism();

    return TextPropertyDescriptor.builder()
        .key(KafkaConstants.SASL_USERNAME_KEY)
        .label(localizer.getLabel(KafkaConstants.SASL_USERNAME_KEY))
        .isImportCustomizable(true)
        .isHidden(SaslMechanism.PLAIN != saslMechanism)
        .isRequired(SaslMechanism.PLAIN == saslMechanism)
        .build();
  }

  /**
   * This follows the same visibility and required rule as saslUsernameField, but the secret is
   * kept as encrypted text.
   */
  public EncryptedTextPropertyDescriptor saslPasswordField() {
    final SaslMechanism saslMechanism = getSaslMechanism();

    return EncryptedTextPropertyDescriptor.builder()
        .key(KafkaConstants.SASL_PASSWORD_KEY)
        .label(localizer.getLabel(KafkaConstants.SASL_PASSWORD_KEY))
        .isImportCustomizable(true)
        .isHidden(SaslMechanism.PLAIN != saslMechanism)
        .isRequired(SaslMechanism.PLAIN == saslMechanism)
        .build();
  }

  /**
   * Returns null in three cases: the configuration has no root state yet, no mechanism has been
   * chosen, or the stored name matches no SaslMechanism.
   */
  private SaslMechanism getSaslMechanism() {
    // This check runs before getValue. Without a root state, nothing has been chosen yet, and the
    // SASL fields are treated as having no mechanism.
    if (simpleConfiguration.toConfiguration().getRootState() == null) {
      return null;
    }

    final String value = simpleConfiguration.getValue(KafkaConstants.SASL_MECHANISM_KEY);

    // fromMechanismName is called only with a non-null name. An unknown name such as "FOO" still
    // yields null and leaves both credential fields hidden.
    return value != null ? SaslMechanism.fromMechanismName(value) : null;
  }
}
