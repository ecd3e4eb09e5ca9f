package com.talsatra.connectedsystems.templateframework.sdk;

/**
 * Responsible for creating a test instance of the {@link IntegrationTemplate} to be used during testing.
 *
 * @param <T> A class that implements {@link IntegrationTemplate}
 */
public interface IntegrationTemplateTestInstanceFactory<T extends IntegrationTemplate> {

  /**
   * Returns an instance of the {@link IntegrationTemplate} to be used in testing.
   *
   * @return a test instance of the {@link IntegrationTemplate}
   */
  T getTestInstance() throws Exception;
}
