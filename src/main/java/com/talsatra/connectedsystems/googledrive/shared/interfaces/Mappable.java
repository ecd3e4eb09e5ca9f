package com.talsatra.connectedsystems.googledrive.shared.interfaces;

import java.util.Map;

/**
 * Defines a class that can be turned into a Map of consistent representation types
 */
public interface Mappable<K, V> {

  /**
   * Returns this object's contents as a map of consistent representation types.
   */
  Map<K, V> asMap();
}
