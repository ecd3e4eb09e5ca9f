package com.talsatra.connectedsystems.templateframework.sdk;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>Used to define a test instance factory for an {@link IntegrationTemplate}.
 * This annotation allows a test runner to resolve the test instance for use in the framework tests.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface IntegrationTemplateTestHarness {
  // The factory class named here is read at runtime, which the RUNTIME retention allows, and must
  // create an IntegrationTemplate.
  Class<? extends IntegrationTemplateTestInstanceFactory> value();
}
