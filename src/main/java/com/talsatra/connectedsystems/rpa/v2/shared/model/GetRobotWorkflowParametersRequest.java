/*
 * Identifies a robot by id rather than by name, together with the host and API key taken from an
 * AuthInfo when its Builder builds it.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.model;

public class GetRobotWorkflowParametersRequest {
  private final String host;
  private final String apiKey;
  private final String robotId;

  public String getHost() {
    return host;
  }

  public String getApiKey() {
    return apiKey;
  }

  public String getRobotId() {
    return robotId;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * authInfo must be non-null; host and apiKey are read from it once, here.
   */
  private GetRobotWorkflowParametersRequest(AuthInfo authInfo, String robotId) {
    this.host = authInfo.getHost();
    this.apiKey = authInfo.getApiKey();
    this.robotId = robotId;
  }

  public static class Builder {
    private AuthInfo authInfo;
    private String robotId;

    public Builder authInfo(AuthInfo authInfo) {
      this.authInfo = authInfo;
      return this;
    }

    public Builder robotId(String robotId) {
      this.robotId = robotId;
      return this;
    }

    /**
     * Each build makes a new request from the builder's current values, and a missing robotId
     * stays null.
     */
    public GetRobotWorkflowParametersRequest build() {
      return new GetRobotWorkflowParametersRequest(authInfo, robotId);
    }
  }
}
