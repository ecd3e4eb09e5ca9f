package com.talsatra.connectedsystems.templates.dynamics;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templates.dynamics.data.EntityAttribute;
import com.talsatra.connectedsystems.templates.dynamics.data.LookupEntityAttribute;
import com.talsatra.connectedsystems.templates.dynamics.data.PickListEntityAttribute;
import com.talsatra.connectedsystems.templates.dynamics.integrations.EntityAttributeValidator;
import com.talsatra.connectedsystems.templates.dynamics.integrations.EntityValidator;
import com.talsatra.connectedsystems.templates.sharepoint.diagnostics.FormattedHttpResponse;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the Web API's JSON replies (entity definitions, attribute metadata, option sets and lookup
 * targets) into the values the integrations build their forms from, and builds the response tab of
 * the designer's diagnostics.
 */
public final class DynamicsResponseMapper {

  private DynamicsResponseMapper() {
  }

  /**
   * One choice per entity the validator accepts: the entity's display label as name, its entity set
   * name as value.
   *
   * @param json Reply to an EntityDefinitions request, {"value": [entity, ...]}
   * @param entityValidator Decides which entities are offered
   */
  public static List<Choice> retrieveEntityChoicesFromJson(final String json, final EntityValidator entityValidator)
      throws IOException {
    final List<Choice> choices = new ArrayList<>();
    for (JsonNode entity : readTree(json).path("value")) {
      if (entityValidator.isValidEntity(entity)) {
        choices.add(Choice.builder()
            .name(entity.path("DisplayName").path("UserLocalizedLabel").path("Label").asText())
            .value(entity.path("EntitySetName").asText())
            .build());
      }
    }
    return choices;
  }

  /**
   * The attributes the validator accepts, in the server's order. An attribute named in the picklist
   * map becomes a dropdown of its options and one named in the lookup map a reference to its targets.
   *
   * @param json Reply to an entity definition request expanded to its attributes, {"Attributes": [...]}
   * @param validator Decides which attributes are offered
   * @param picklistChoices Options of each picklist attribute, by logical name
   * @param lookupTargets Target entities of each lookup attribute, by logical name
   */
  public static List<EntityAttribute> retrieveAllEntityAttributesFromJson(final String json,
      final EntityAttributeValidator validator, final Map<String, List<Choice>> picklistChoices,
      final Map<String, List<String>> lookupTargets) throws IOException {
    final List<EntityAttribute> entityAttributes = new ArrayList<>();
    for (JsonNode attribute : readTree(json).path("Attributes")) {
      if (!validator.isValidEntityAttribute(attribute)) {
        continue;
      }
      final String logicalName = attribute.path("LogicalName").asText(DynamicsConstants.Default.ENTITY_ATTRIBUTE);
      final EntityAttribute entityAttribute;
      if (picklistChoices.containsKey(logicalName)) {
        entityAttribute = new PickListEntityAttribute(picklistChoices.get(logicalName));
      } else if (lookupTargets.containsKey(logicalName)) {
        entityAttribute = new LookupEntityAttribute(lookupTargets.get(logicalName));
      } else {
        entityAttribute = new EntityAttribute();
      }
      entityAttribute.setLogicalName(logicalName);
      entityAttribute.setLocalizedLabel(
          attribute.path("DisplayName").path("UserLocalizedLabel").path("Label").textValue());
      entityAttribute.setType(attribute.path("AttributeType").textValue());
      entityAttribute.setRequiredLevelValue(attribute.path("RequiredLevel").path("Value").textValue());
      entityAttributes.add(entityAttribute);
    }
    return entityAttributes;
  }

  /**
   * @param json Reply to an EntityDefinitions request filtered on one entity set name
   * @return The entity's logical name, or null when no entity has that set name
   */
  public static String getLogicalName(final String json) throws IOException {
    return readTree(json).path("value").path(0).path("LogicalName").textValue();
  }

  /**
   * Options of each picklist attribute, by logical name: the option's label as name and its value,
   * as text, as value. Labels come from the server in the calling user's language.
   *
   * @param json Reply to a picklist attribute request expanded to the global option sets
   * @param localizer Localizer of the designer
   */
  public static Map<String, List<Choice>> getChoiceMapFromJson(final String json, final DynamicsLocalizer localizer)
      throws IOException {
    final Map<String, List<Choice>> choiceMap = new HashMap<>();
    for (JsonNode attribute : readTree(json).path("value")) {
      final List<Choice> choices = new ArrayList<>();
      for (JsonNode option : attribute.path("GlobalOptionSet").path("Options")) {
        choices.add(Choice.builder()
            .name(option.path("Label").path("UserLocalizedLabel").path("Label").asText(option.path("Value").asText()))
            .value(option.path("Value").asText())
            .build());
      }
      choiceMap.put(attribute.path("LogicalName").asText(), choices);
    }
    return choiceMap;
  }

  /**
   * @param json Reply to a lookup attribute request, {"value": [{"LogicalName", "Targets"}, ...]}
   * @return The target entities' logical names of each lookup attribute, by logical name
   */
  public static Map<String, List<String>> logicalIdToTargetsMap(final String json) throws IOException {
    final Map<String, List<String>> targetsMap = new HashMap<>();
    for (JsonNode attribute : readTree(json).path("value")) {
      final List<String> targets = new ArrayList<>();
      attribute.path("Targets").forEach(target -> targets.add(target.asText()));
      targetsMap.put(attribute.path("LogicalName").asText(), targets);
    }
    return targetsMap;
  }

  /**
   * The status line, the headers (a repeated name keeps its last value) and the parsed body. The
   * body is the response's map, empty when the body was not JSON, so the integrations can read it
   * back as their result.
   *
   * @param formattedHttpResponse The response
   * @param localizer Localizer of the designer
   */
  public static Map<String, Object> buildResponseTab(final FormattedHttpResponse formattedHttpResponse,
      final Localizer localizer) {
    final Map<String, Object> responseTab = new LinkedHashMap<>();
    responseTab.put(localizer.getText("response.statusLine"), formattedHttpResponse.getStatusLine().toString());
    Arrays.stream(formattedHttpResponse.getHeaders()).forEach(h -> responseTab.put(h.getName(), h.getValue()));
    responseTab.put(localizer.getText("response.body"), formattedHttpResponse.getResponseMap());
    return responseTab;
  }

  private static JsonNode readTree(final String json) throws IOException {
    return new ObjectMapper().readTree(json == null ? "{}" : json);
  }
}
