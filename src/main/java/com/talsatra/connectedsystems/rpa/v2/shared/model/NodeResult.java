package com.talsatra.connectedsystems.rpa.v2.shared.model;

/**
 * This class represents JSON of the following form:
 * {
 *     "result" : {
 *         CONNECTED_COMPATIBLE_AND_FREE: [...],
 *         CONNECTED_COMPATIBLE_AND_BUSY: [...],
 *         UNCONNECTED_AND_COMPATIBLE: [...]
 *     }
 * }
 */
public class NodeResult {
  private RobotNodes result;

  /**
   * The no-arg constructor lets Gson create the wrapper while deserializing.
   */
  private NodeResult() {

  }

  public NodeResult(RobotNodes result) {
    this.result = result;
  }

  public RobotNodes getResult() {
    return result;
  }
}
