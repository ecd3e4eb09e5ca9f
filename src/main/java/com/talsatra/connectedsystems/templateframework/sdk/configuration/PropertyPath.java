package com.talsatra.connectedsystems.templateframework.sdk.configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The path from a state to one of its nested properties: property keys, and indexes into lists.
 * For example, {@code new PropertyPath("documents", 0, "name")}.
 */
public final class PropertyPath implements Iterable<Object> {

  private final List<Object> elements;

  public PropertyPath(final Object... elements) {
    this(Arrays.asList(elements));
  }

  public PropertyPath(final List<Object> elements) {
    this.elements = Collections.unmodifiableList(new ArrayList<>(elements));
  }

  @Override
  public Iterator<Object> iterator() {
    return elements.iterator();
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof PropertyPath && elements.equals(((PropertyPath) o).elements);
  }

  @Override
  public int hashCode() {
    return elements.hashCode();
  }

  @Override
  public String toString() {
    return elements.toString();
  }
}
