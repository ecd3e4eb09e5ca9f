/*
 * Names the robot whose nodes are wanted, with the host and API key copied from an AuthInfo when
 * the Builder builds it.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.model;

public class GetNodeRequest {
  private final String host;
  private final String apiKey;
  private final String robotName;

  /**
   * A null authInfo throws NullPointerException here, so Builder.authInfo must be called before
   * build.
   */
  private GetNodeRequest(AuthInfo authInfo, String robotName) {
    this.host = authInfo.getHost();
    this.apiKey = authInfo.getApiKey();
    this.robotName = robotName;
  }

  public String getHost() {
    return host;
  }

  public String getApiKey() {
    return apiKey;
  }

  public String getRobotName() {
    return robotName;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    private AuthInfo authInfo;
    private String robotName;

    public Builder authInfo(AuthInfo authInfo) {
      this.authInfo = authInfo;
      return this;
    }

    /**
     * If it is never set, the robot name stays null; nothing is validated.
     */
    public Builder robotName(String robotName) {
      this.robotName = robotName;
      return this;
    }

    public GetNodeRequest build() {
      return new GetNodeRequest(authInfo, robotName);
    }
  }
}
