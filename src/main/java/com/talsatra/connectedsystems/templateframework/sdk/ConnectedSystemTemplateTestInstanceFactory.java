package com.talsatra.connectedsystems.templateframework.sdk;

/**
 * Responsible for creating a test instance of the {@link ConnectedSystemTemplate} to be used during testing.
 *
 * @param <T> A class that implements {@link ConnectedSystemTemplate}
 */
public interface ConnectedSystemTemplateTestInstanceFactory<T extends ConnectedSystemTemplate> {

  /**
   * Returns an instance of the {@link ConnectedSystemTemplate} to be used in testing.
   *
   * @return a test instance of the {@link ConnectedSystemTemplate}
   */
  T getTestInstance() throws Exception;
}
