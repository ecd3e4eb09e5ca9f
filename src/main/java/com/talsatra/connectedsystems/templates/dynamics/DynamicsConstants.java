package com.talsatra.connectedsystems.templates.dynamics;

/**
 * Paths, request parameters and defaults of the Dynamics 365 Web API requests.
 */
public final class DynamicsConstants {

  private DynamicsConstants() {
  }

  /**
   * Path formats. The first argument is the Web API root, e.g. "/api/data/v9.0".
   */
  public static final class UriPath {

    /**
     * Instance URL, Web API root, entity set name and record id, e.g.
     * "https://company-name.crm.dynamics.com/api/data/v9.0/accounts(00000000-0000-0000-0000-000000000001)".
     */
    public static final String UPDATE_RESOURCE_FORMAT_S_S_S_S = "%s%s/%s(%s)";

    /**
     * Web API root and entity logical name.
     */
    public static final String ENTITY_DEFINITIONS_BY_LOGICAL_NAME_FORMAT_S_S = "%s/EntityDefinitions(LogicalName='%s')";

    /**
     * The picklist attributes of an entity, with their option sets.
     */
    public static final String PICKLIST_OPTION =
        ENTITY_DEFINITIONS_BY_LOGICAL_NAME_FORMAT_S_S + "/Attributes/Microsoft.Dynamics.CRM.PicklistAttributeMetadata";

    /**
     * The lookup attributes of an entity, with the entities they can point to.
     */
    public static final String LOOKUP_OPTIONS =
        ENTITY_DEFINITIONS_BY_LOGICAL_NAME_FORMAT_S_S + "/Attributes/Microsoft.Dynamics.CRM.LookupAttributeMetadata";

    private UriPath() {
    }
  }

  /**
   * Query parameter values.
   */
  public static final class RequestParam {

    /**
     * Expands each attribute of an entity definition to the fields its form property is built from.
     */
    public static final String EXPAND_PARAM_VALUE =
        "Attributes($select=LogicalName,AttributeType,DisplayName,RequiredLevel,IsValidForCreate,IsValidForUpdate)";

    private RequestParam() {
    }
  }

  /**
   * Values used when the server leaves a field out.
   */
  public static final class Default {

    /**
     * The logical name of an attribute that has none; null, so such an attribute is not offered.
     */
    public static final String ENTITY_ATTRIBUTE = null;

    private Default() {
    }
  }
}
