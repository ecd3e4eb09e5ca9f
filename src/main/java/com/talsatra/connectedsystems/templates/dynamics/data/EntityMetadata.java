package com.talsatra.connectedsystems.templates.dynamics.data;

import java.util.List;
import java.util.Map;

/**
 * Metadata for one entity. The list and map are kept as passed, without copying.
 */
public final class EntityMetadata {
  /**
   * the properties field shown to the user
   */
  private final List<EntityAttribute> entityAttributes;


  /**
   * For lookup fields in the properties collection,
   * a map from the field's name to the list of logical entity names the field can target.
   */
  private final Map<String, List<String>> lookupFieldToTarget;

  public EntityMetadata(List<EntityAttribute> entityAttributes, Map<String, List<String>> lookupFieldToTarget) {
    this.entityAttributes = entityAttributes;
    this.lookupFieldToTarget = lookupFieldToTarget;
  }

  public List<EntityAttribute> getEntityAttributes() {
    return entityAttributes;
  }

  public Map<String, List<String>> getLookupFieldToTarget() {
    return lookupFieldToTarget;
  }
}
