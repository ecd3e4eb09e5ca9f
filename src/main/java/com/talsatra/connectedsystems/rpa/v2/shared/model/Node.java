/*
 * One node entry with a custom name and a system name; as a RobotNodes list element, its fields
 * map by name to the JSON keys nodeCustomName and nodeName.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.model;

public class Node {
  private String nodeCustomName;
  private String nodeName;

  public Node(String nodeCustomName, String nodeName) {
    this.nodeCustomName = nodeCustomName;
    this.nodeName = nodeName;
  }

  public String getNodeCustomName() {
    return nodeCustomName;
  }

  public String getNodeName() {
    return nodeName;
  }
}
