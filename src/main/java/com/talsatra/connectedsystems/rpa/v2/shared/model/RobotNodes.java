/*
 * Groups a robot's nodes into three lists by state (free, busy and offline), with field names
 * mapped to the JSON keys by SerializedName.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * This class represents the "result" content in the following JSON:
 * {
 *     "result" : {
 *         CONNECTED_COMPATIBLE_AND_FREE: [...],
 *         CONNECTED_COMPATIBLE_AND_BUSY: [...],
 *         UNCONNECTED_AND_COMPATIBLE: [...]
 *     }
 * }
 */
public class RobotNodes {
  /**
   * When Gson builds this object, a key absent from the JSON leaves its list null rather than
   * empty.
   */
  @SerializedName("CONNECTED_COMPATIBLE_AND_FREE")
  private List<Node> onlineFree;

  @SerializedName("CONNECTED_COMPATIBLE_AND_BUSY")
  private List<Node> onlineBusy;

  @SerializedName("UNCONNECTED_AND_COMPATIBLE")
  private List<Node> offline;

  /**
   * Lists are stored as passed, without copying.
   */
  public RobotNodes(List<Node> onlineFree, List<Node> onlineBusy, List<Node> offline) {
    this.onlineFree = onlineFree;
    this.onlineBusy = onlineBusy;
    this.offline = offline;
  }

  public List<Node> getOnlineFree() {
    return onlineFree;
  }

  public List<Node> getOnlineBusy() {
    return onlineBusy;
  }

  public List<Node> getOffline() {
    return offline;
  }
}
