package com.talsatra.connectedsystems.templateframework.sdk.configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the state of a local type: new, with default values, or rebuilt from an existing state
 * after the type's properties changed.
 */
public final class StateGenerator {

  private final Map<String, LocalTypeDescriptor> types = new HashMap<>();

  /**
   * @param types the local types that properties may name; they are found by name
   */
  public StateGenerator(final Collection<LocalTypeDescriptor> types) {
    types.forEach(type -> this.types.put(type.getName(), type));
  }

  public StateGenerator(final LocalTypeDescriptor... types) {
    this(Arrays.asList(types));
  }

  /**
   * @return a state with one child per property of the type, each holding its default: null for
   *     a system type, an empty list for a list, and the default state of a nested local type
   */
  public PropertyState generateDefaultState(final LocalTypeDescriptor type) {
    return generateFromExistingState(type, null);
  }

  /**
   * Rebuilds the state of the type, one child per property in declaration order. A child of the
   * existing state keeps its value and errors when its type is still the property's type, or when
   * the user entered it as an expression; other children start anew, and keys the type no longer
   * declares are dropped. The existing state's own errors are kept.
   *
   * @param type the type whose state is built
   * @param existing the state to carry values from, or null for the default state
   * @return the new state
   */
  public PropertyState generateFromExistingState(final LocalTypeDescriptor type, final PropertyState existing) {
    final Map<String, PropertyState> children = new LinkedHashMap<>();
    for (final PropertyDescriptor property : type.getProperties()) {
      final PropertyState old = existing == null ? null : existing.getPropertyStateAtPath(new PropertyPath(property.getKey()));
      children.put(property.getKey(), generate(property.getTypeRef(), old));
    }
    final PropertyState state = new PropertyState(TypeReference.from(type), children);
    if (existing != null) {
      state.setErrors(existing.getErrors());
    }
    return state;
  }

  private PropertyState generate(final TypeReference typeRef, final PropertyState old) {
    final boolean carried = old != null
        && (typeRef.equals(old.getType()) || old.getType().toSystemType() == SystemType.EXPRESSION);
    final LocalTypeDescriptor localType = typeRef.isLocalType() ? types.get(typeRef.getLocalTypeName()) : null;
    if (localType != null && (!carried || typeRef.equals(old.getType()))) {
      return generateFromExistingState(localType, carried ? old : null);
    }
    if (carried) {
      final PropertyState state = new PropertyState(old.getType(), old.getValue());
      state.setErrors(old.getErrors());
      return state;
    }
    if (typeRef.isList()) {
      return new PropertyState(typeRef, new ArrayList<PropertyState>());
    }
    return new PropertyState(typeRef, typeRef.isLocalType() ? null : typeRef.toSystemType().getDefault());
  }
}
