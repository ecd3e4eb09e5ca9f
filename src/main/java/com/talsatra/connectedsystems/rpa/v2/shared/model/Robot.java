package com.talsatra.connectedsystems.rpa.v2.shared.model;

/**
 * One entry of the robot list. Robots sort by name.
 */
public class Robot implements Comparable<Robot> {
  private String id;
  private String name;

  public Robot(String id, String name) {
    this.id = id;
    this.name = name;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  @Override
  public int compareTo(final Robot other) {
    return name.compareTo(other.name);
  }
}
