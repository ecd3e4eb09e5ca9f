package com.talsatra.connectedsystems.templateframework.sdk;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A descriptor for the connected system plugin or integration templates.
 * Required by both connected systems and integrations.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface TemplateId {

  /**
   * The name of your connected system or integration.
   * Required.
   */
  String name();

  /**
   * The major version of your connected system or integration. Defaults to 1.
   */
  int majorVersion() default 1;
}
