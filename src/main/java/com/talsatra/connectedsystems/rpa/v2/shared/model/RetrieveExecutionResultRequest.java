/*
 * Asks for the outcome of one run by execution id, with host and API key copied from an AuthInfo
 * at build time; ExecuteRobotHttpResponseAdapter returns such an id under executionId.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.model;

public final class RetrieveExecutionResultRequest {
  private final String host;
  private final String apiKey;
  private final String executionId;

  public String getHost() {
    return host;
  }

  public String getApiKey() {
    return apiKey;
  }

  public String getExecutionId() {
    return executionId;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * authInfo must be non-null, or this throws NullPointerException.
   */
  private RetrieveExecutionResultRequest(AuthInfo authInfo, String executionId) {
    this.host = authInfo.getHost();
    this.apiKey = authInfo.getApiKey();
    this.executionId = executionId;
  }

  public static class Builder {
    private AuthInfo authInfo;
    private String executionId;

    public Builder authInfo(AuthInfo authInfo) {
      this.authInfo = authInfo;
      return this;
    }

    public Builder executionId(String executionId) {
      this.executionId = executionId;
      return this;
    }

    /**
     * Values are not checked, so an unset executionId stays null.
     */
    public RetrieveExecutionResultRequest build() {
      return new RetrieveExecutionResultRequest(authInfo, executionId);
    }
  }
}
