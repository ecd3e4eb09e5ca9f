package com.talsatra.connectedsystems.templateframework.sdk.configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * The base of every property descriptor builder. Each setter returns the builder's own type, so
 * calls can be chained; the settings are kept in {@link #data} under the keys below.
 *
 * @param <B> the concrete builder
 */
public abstract class PropertyDescriptorBuilder<B extends PropertyDescriptorBuilder<B>> {

  static final String KEY = "key";
  static final String TYPE = "type";
  static final String LABEL = "label";
  static final String INSTRUCTION_TEXT = "instructionText";
  static final String DESCRIPTION = "description";
  static final String PLACEHOLDER = "placeholder";
  static final String IS_REQUIRED = "isRequired";
  static final String IS_READ_ONLY = "isReadOnly";
  static final String IS_HIDDEN = "isHidden";
  static final String IS_EXPRESSIONABLE = "isExpressionable";
  static final String IS_IMPORT_CUSTOMIZABLE = "isImportCustomizable";
  static final String DISPLAY_HINT = "displayHint";
  static final String REFRESH = "refresh";

  protected final Map<String, Object> data = new HashMap<>();

  /**
   * The flags start false, the display hint NORMAL and the refresh policy NEVER.
   */
  protected PropertyDescriptorBuilder() {
    data.put(IS_REQUIRED, false);
    data.put(IS_READ_ONLY, false);
    data.put(IS_HIDDEN, false);
    data.put(IS_EXPRESSIONABLE, false);
    data.put(IS_IMPORT_CUSTOMIZABLE, false);
    data.put(DISPLAY_HINT, DisplayHint.NORMAL);
    data.put(REFRESH, RefreshPolicy.NEVER);
  }

  public B key(final String key) {
    return set(KEY, key);
  }

  public B label(final String label) {
    return set(LABEL, label);
  }

  public B instructionText(final String instructionText) {
    return set(INSTRUCTION_TEXT, instructionText);
  }

  public B description(final String description) {
    return set(DESCRIPTION, description);
  }

  public B placeholder(final String placeholder) {
    return set(PLACEHOLDER, placeholder);
  }

  public B isRequired(final boolean isRequired) {
    return set(IS_REQUIRED, isRequired);
  }

  public B isReadOnly(final boolean isReadOnly) {
    return set(IS_READ_ONLY, isReadOnly);
  }

  public B isHidden(final boolean isHidden) {
    return set(IS_HIDDEN, isHidden);
  }

  public B isExpressionable(final boolean isExpressionable) {
    return set(IS_EXPRESSIONABLE, isExpressionable);
  }

  public B isImportCustomizable(final boolean isImportCustomizable) {
    return set(IS_IMPORT_CUSTOMIZABLE, isImportCustomizable);
  }

  public B displayHint(final DisplayHint displayHint) {
    return set(DISPLAY_HINT, displayHint);
  }

  /**
   * @param refreshPolicy {@link RefreshPolicy#ALWAYS} makes a change of this property re-run the
   *     template's configuration
   * @return this builder
   */
  public B refresh(final RefreshPolicy refreshPolicy) {
    return set(REFRESH, refreshPolicy);
  }

  protected B type(final SystemType systemType) {
    return type(TypeReference.from(systemType));
  }

  protected B type(final TypeReference typeReference) {
    return set(TYPE, typeReference);
  }

  public abstract PropertyDescriptor build();

  /**
   * The checks every descriptor shares: it has a key and a type. The descriptor's constructor runs
   * them, so a subclass that overrides this must call it.
   */
  protected void checkValidState() {
    final Object key = data.get(KEY);
    if (key == null || "".equals(key)) {
      throw new IllegalStateException("Property descriptors must have a key");
    }
    if (data.get(TYPE) == null) {
      throw new IllegalStateException("Property descriptor " + key + " must have a type");
    }
  }

  @SuppressWarnings("unchecked")
  private B set(final String name, final Object value) {
    data.put(name, value);
    return (B) this;
  }
}
