// Stand-in: Microsoft Dynamics 365 Web API v9.0 of one organization (contoso.crm.dynamics.com), in memory.
package stubs.servers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Serves the Web API under /api/data/v9.0 with the entities, option sets and first records of
 * stubs/dynamics.json:
 * <ul>
 *   <li>the service document at the root;</li>
 *   <li>EntityDefinitions: all, one by (LogicalName='...') or MetadataId, and its Attributes, all
 *   or of one type (e.g. /Microsoft.Dynamics.CRM.PicklistAttributeMetadata), with $select,
 *   $filter and $expand of Attributes and of the option sets;</li>
 *   <li>the records of each entity set: create (POST), retrieve (GET, $select), update (PATCH;
 *   If-Match "*" or an ETag, an upsert without it), delete; queries with $select, $filter,
 *   $orderby, $top, $count and "Prefer: odata.maxpagesize", whose next page is the absolute
 *   @odata.nextLink. "Prefer: return=representation" returns the record written.</li>
 * </ul>
 * Lookups are written as "name@odata.bind": "/set(id)" ("name_target@odata.bind" when the lookup
 * has several targets) and read as "_name_value". Every request needs a bearer token that the
 * Microsoft sign-in stand-in issued for this host, else 401 with WWW-Authenticate and no body.
 * Errors have the body {"error": {"code": "0x...", "message": "..."}}.
 */
public final class DynamicsWebApi implements StubService {

  /**
   * Answers Web API requests from records held in memory. handle checks the path prefix and the
   * bearer token, then sends requests under EntityDefinitions to metadata and all other requests
   * to records, and it turns an ApiError or an IllegalArgumentException into the JSON error body.
   * The constructor runs load, which builds the option sets, then one Entity per source entity,
   * then writes each seeded record through write. Seeded rows therefore get the same id handling,
   * conversions, timestamps and version numbers as posted ones. All record state lives in the
   * Entity maps and the shared version counter, and handle is synchronized, so one request at a
   * time reads or changes them.
   */
  static final String HOST = "contoso.crm.dynamics.com";

  private static final String ROOT = "/api/data/v9.0";
  private static final String BASE_URL = "https://" + HOST + ROOT;
  private static final String CONTENT_TYPE = "application/json; odata.metadata=minimal";
  private static final String NAMESPACE = "Microsoft.Dynamics.CRM.";
  private static final String DATA = "stubs/dynamics.json";

  private static final String QUERY_ERROR = "0x80060888";
  private static final String PAYLOAD_ERROR = "0x80048d19";
  private static final String NOT_FOUND = "0x80040217";
  private static final String DUPLICATE = "0x80040237";

  private static final Pattern SEGMENT = Pattern.compile("([A-Za-z_][\\w.]*)(?:\\((.*)\\))?");
  private static final Pattern GUID = Pattern.compile("[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}");
  private static final Pattern BIND = Pattern.compile("(?:.*/)?([A-Za-z_]\\w*)\\(([^)]*)\\)");
  private static final Pattern SKIP = Pattern.compile("skip=\"(\\d+)\"");
  private static final Set<String> LOOKUP_TYPES = Set.of("Lookup", "Customer", "Owner");
  private static final Set<String> ATTRIBUTE_PROPERTIES = Set.of("@odata.type", "MetadataId", "LogicalName",
      "SchemaName", "EntityLogicalName", "AttributeType", "DisplayName", "RequiredLevel", "IsValidForCreate",
      "IsValidForUpdate", "IsValidForRead", "IsPrimaryId", "IsPrimaryName");

  private final Map<String, Entity> entitiesBySet = new LinkedHashMap<>();
  private final Map<String, Entity> entitiesByName = new LinkedHashMap<>();
  private final Map<String, Map<String, Object>> optionSets = new LinkedHashMap<>();
  private long version = 1_000_000;

  public DynamicsWebApi() {
    load();
  }

  @Override
  public synchronized void handle(final HttpExchange exchange) throws IOException {
    exchange.getResponseHeaders().set("OData-Version", "4.0");
    final String path = exchange.getRequestURI().getPath();
    if (!path.equals(ROOT) && !path.startsWith(ROOT + "/")) {
      error(exchange, 404, QUERY_ERROR, "Resource not found for the segment '" + path + "'.");
      return;
    }
    if (Tokens.subject(HOST, Http.bearer(exchange)) == null) {
      exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\", error_description=\"Error "
          + "during token validation!\", authorization_uri=https://login.microsoftonline.com/common/oauth2/authorize, "
          + "resource_id=https://" + HOST + "/");
      Http.sendEmpty(exchange, 401);
      return;
    }
    final List<String> segments = Arrays.stream(path.substring(ROOT.length()).split("/"))
        .filter(segment -> !segment.isEmpty()).collect(Collectors.toList());
    final Map<String, String> query = Http.query(exchange);
    try {
      if (segments.isEmpty()) {
        requireMethod(exchange, "GET");
        serviceDocument(exchange);
      } else if (segments.get(0).startsWith("EntityDefinitions")) {
        requireMethod(exchange, "GET");
        metadata(exchange, segments, query);
      } else {
        records(exchange, segments, query);
      }
    } catch (ApiError e) {
      error(exchange, e.status, e.code, e.getMessage());
    } catch (IllegalArgumentException e) {
      error(exchange, 400, QUERY_ERROR, e.getMessage());
    }
  }

  private void serviceDocument(final HttpExchange exchange) throws IOException {
    final List<Object> sets = new ArrayList<>();
    entitiesBySet.keySet().forEach(set -> sets.add(Http.map("name", set, "kind", "EntitySet", "url", set)));
    sets.add(Http.map("name", "EntityDefinitions", "kind", "EntitySet", "url", "EntityDefinitions"));
    Http.sendJson(exchange, 200, CONTENT_TYPE, Http.map("@odata.context", BASE_URL + "/$metadata", "value", sets));
  }

  // ---- metadata

  private void metadata(final HttpExchange exchange, final List<String> segments, final Map<String, String> query)
      throws IOException {
    final Matcher definitions = segment(segments.get(0), "EntityDefinitions");
    if (definitions.group(2) == null) {
      if (segments.size() > 1) {
        throw notFoundSegment(segments.get(1));
      }
      allow(query, "$select", "$filter", "$expand");
      final List<Map<String, Object>> rows = entitiesBySet.values().stream()
          .map(entity -> entity.definition).collect(Collectors.toList());
      Http.sendJson(exchange, 200, CONTENT_TYPE, Http.map("@odata.context",
          BASE_URL + "/$metadata#EntityDefinitions" + selection(query), "value",
          shapeAll(rows, query, NAMESPACE + "EntityMetadata")));
      return;
    }
    final Entity entity = definition(definitions.group(2));
    final String context = BASE_URL + "/$metadata#EntityDefinitions('" + entity.logicalName + "')";
    if (segments.size() == 1) {
      allow(query, "$select", "$expand");
      final Map<String, Object> body = new LinkedHashMap<>();
      body.put("@odata.context", BASE_URL + "/$metadata#EntityDefinitions" + selection(query) + "/$entity");
      body.putAll(shape(entity.definition, query, knownKeys(Collections.singletonList(entity.definition), ""),
          NAMESPACE + "EntityMetadata"));
      Http.sendJson(exchange, 200, CONTENT_TYPE, body);
      return;
    }
    if (!"Attributes".equals(segments.get(1)) || segments.size() > 3) {
      throw notFoundSegment(segments.get(segments.size() - 1));
    }
    List<Map<String, Object>> attributes = entity.attributes;
    String type = NAMESPACE + "AttributeMetadata";
    if (segments.size() == 3) {
      type = segments.get(2);
      final String odataType = "#" + type;
      if (!type.startsWith(NAMESPACE) || !type.endsWith("AttributeMetadata")) {
        throw notFoundSegment(type);
      }
      attributes = attributes.stream().filter(attribute -> odataType.equals(attribute.get("@odata.type")))
          .collect(Collectors.toList());
    }
    allow(query, "$select", "$filter", "$expand");
    Http.sendJson(exchange, 200, CONTENT_TYPE, Http.map("@odata.context",
        context + "/Attributes" + (segments.size() == 3 ? "/" + type : "") + selection(query), "value",
        shapeAll(attributes, query, type)));
  }

  /**
   * @param key "LogicalName='account'" or a MetadataId
   */
  private Entity definition(final String key) {
    final Matcher byName = Pattern.compile("LogicalName='([^']*)'").matcher(key);
    final Entity entity;
    if (byName.matches()) {
      entity = entitiesByName.get(byName.group(1));
    } else if (GUID.matcher(key).matches()) {
      entity = entitiesByName.values().stream()
          .filter(candidate -> key.equalsIgnoreCase((String) candidate.definition.get("MetadataId")))
          .findFirst().orElse(null);
    } else {
      throw new ApiError(400, QUERY_ERROR, "Bad Request - Error in query syntax.");
    }
    if (entity == null) {
      throw new ApiError(404, NOT_FOUND, "Could not find entity with name or id '" + key + "'.");
    }
    return entity;
  }

  /**
   * $filter, then $select and $expand of each row.
   */
  private List<Map<String, Object>> shapeAll(final List<Map<String, Object>> rows, final Map<String, String> options,
                                             final String type) {
    final Set<String> known = knownKeys(rows, type);
    List<Map<String, Object>> selected = rows;
    final String filter = options.get("$filter");
    if (filter != null) {
      final Predicate<Map<String, Object>> test =
          ODataFilter.parse(filter, name -> known.contains(name.split("/")[0]), type, options);
      selected = rows.stream().filter(test).collect(Collectors.toList());
    }
    return selected.stream().map(row -> shape(row, options, known, type)).collect(Collectors.toList());
  }

  /**
   * @return the metadata row with only the selected properties (MetadataId and @odata.type always)
   *     and the expanded ones: Attributes of an entity, OptionSet or GlobalOptionSet of a picklist
   */
  private Map<String, Object> shape(final Map<String, Object> row, final Map<String, String> options,
                                    final Set<String> known, final String type) {
    final Map<String, Object> shaped = new LinkedHashMap<>();
    final String select = options.get("$select");
    final Set<String> names = select == null ? null : names(select);
    if (names != null) {
      names.stream().filter(name -> !known.contains(name) && !isExpandable(row, name)).findFirst().ifPresent(name -> {
        throw unknownProperty(name, type);
      });
    }
    row.forEach((name, value) -> {
      if (!isExpandable(row, name) && (names == null || names.contains(name) || "MetadataId".equals(name)
          || "@odata.type".equals(name))) {
        shaped.put(name, value);
      }
    });
    for (final Map.Entry<String, String> expand : expansions(options.get("$expand")).entrySet()) {
      final String name = expand.getKey();
      if (!isExpandable(row, name)) {
        throw unknownProperty(name, type);
      }
      final Map<String, String> nested = Http.parseForm(expand.getValue().replace(';', '&'));
      allow(nested, "$select", "$filter");
      final Object value = row.get(name);
      if (value instanceof List) {
        @SuppressWarnings("unchecked")
        final List<Map<String, Object>> items = (List<Map<String, Object>>) value;
        shaped.put(name, shapeAll(items, nested, NAMESPACE + "AttributeMetadata"));
      } else {
        @SuppressWarnings("unchecked")
        final Map<String, Object> item = (Map<String, Object>) value;
        shaped.put(name, item == null ? null
            : shape(item, nested, knownKeys(Collections.singletonList(item), ""), NAMESPACE + "OptionSetMetadata"));
      }
    }
    return shaped;
  }

  private static boolean isExpandable(final Map<String, Object> row, final String name) {
    return "Attributes".equals(name) && row.containsKey(name)
        || ("OptionSet".equals(name) || "GlobalOptionSet".equals(name)) && row.containsKey("AttributeType");
  }

  /**
   * @return the properties the rows have; for attributes also those of every attribute type
   */
  private static Set<String> knownKeys(final List<Map<String, Object>> rows, final String type) {
    final Set<String> known = new LinkedHashSet<>(type.endsWith("AttributeMetadata") ? ATTRIBUTE_PROPERTIES : Set.of());
    rows.forEach(row -> known.addAll(row.keySet()));
    known.removeAll(Set.of("Attributes", "OptionSet", "GlobalOptionSet"));
    return known;
  }

  /**
   * @param expand "Attributes($select=LogicalName;$filter=...),GlobalOptionSet"
   * @return each expanded name with its options, "" for none
   */
  private static Map<String, String> expansions(final String expand) {
    final Map<String, String> expansions = new LinkedHashMap<>();
    if (expand == null) {
      return expansions;
    }
    int depth = 0;
    int start = 0;
    for (int i = 0; i <= expand.length(); i++) {
      final char c = i < expand.length() ? expand.charAt(i) : ',';
      depth += c == '(' ? 1 : c == ')' ? -1 : 0;
      if (c == ',' && depth == 0) {
        final Matcher item = SEGMENT.matcher(expand.substring(start, i).trim());
        if (!item.matches()) {
          throw new IllegalArgumentException("Syntax error in $expand '" + expand + "'.");
        }
        expansions.put(item.group(1), item.group(2) == null ? "" : item.group(2));
        start = i + 1;
      }
    }
    return expansions;
  }

  // ---- records

  private void records(final HttpExchange exchange, final List<String> segments, final Map<String, String> query)
      throws IOException {
    final Matcher target = SEGMENT.matcher(segments.get(0));
    final Entity entity = target.matches() ? entitiesBySet.get(target.group(1)) : null;
    if (entity == null || segments.size() > 1) {
      throw notFoundSegment(entity == null ? segments.get(0) : segments.get(1));
    }
    final String method = exchange.getRequestMethod();
    if (target.group(2) == null) {
      if ("GET".equals(method)) {
        query(exchange, entity, query);
      } else if ("POST".equals(method)) {
        create(exchange, entity, query);
      } else {
        throw notAllowed(method);
      }
      return;
    }
    final String id = target.group(2).toLowerCase(Locale.ROOT);
    if (!GUID.matcher(id).matches()) {
      throw new ApiError(400, QUERY_ERROR, "Bad Request - Error in query syntax.");
    }
    switch (method) {
      case "GET":
        // A single-record GET here accepts only $select and answers $expand with 400, unlike the
        // real Web API, which accepts $expand when retrieving one record.
        allow(query, "$select");
        final Map<String, Object> body = new LinkedHashMap<>();
        body.put("@odata.context", BASE_URL + "/$metadata#" + entity.setName + selection(query) + "/$entity");
        body.putAll(representation(entity, existing(entity, id), columns(entity, query.get("$select"))));
        Http.sendJson(exchange, 200, CONTENT_TYPE, body);
        break;
      case "PATCH":
        update(exchange, entity, id, query);
        break;
      case "DELETE":
        existing(entity, id);
        delete(entity, id);
        Http.sendEmpty(exchange, 204);
        break;
      default:
        throw notAllowed(method);
    }
  }

  private void query(final HttpExchange exchange, final Entity entity, final Map<String, String> query)
      throws IOException {
    // Only these options pass; $expand and $apply, which the real Web API accepts on entity-set
    // queries, are answered with 400 here.
    allow(query, "$select", "$filter", "$orderby", "$top", "$count", "$skiptoken");
    final Set<String> columns = columns(entity, query.get("$select"));
    List<Map<String, Object>> rows = new ArrayList<>(entity.records.values());
    if (query.containsKey("$filter")) {
      rows = rows.stream().filter(ODataFilter.parse(query.get("$filter"), entity.columns::contains,
          NAMESPACE + entity.logicalName, query)).collect(Collectors.toList());
    }
    if (query.containsKey("$orderby")) {
      rows.sort(order(entity, query.get("$orderby")));
    }
    final int count = rows.size();
    final Integer top = query.containsKey("$top") ? number(query.get("$top"), "$top") : null;
    if (top != null) {
      rows = rows.subList(0, Math.min(top, rows.size()));
    }
    // Without $top or a Prefer odata.maxpagesize, every matching row goes into one response here;
    // the real Web API returns at most 5,000 rows per page and adds @odata.nextLink for the rest.
    final Integer pageSize = top == null ? preferredPageSize(exchange) : null;
    int skip = 0;
    if (query.containsKey("$skiptoken")) {
      final Matcher skipToken = SKIP.matcher(query.get("$skiptoken"));
      if (!skipToken.find()) {
        throw new ApiError(400, QUERY_ERROR, "The $skiptoken is not valid.");
      }
      skip = Math.min(Integer.parseInt(skipToken.group(1)), rows.size());
    }
    final int end = pageSize == null ? rows.size() : Math.min(rows.size(), skip + pageSize);
    final Map<String, Object> body = new LinkedHashMap<>();
    body.put("@odata.context", BASE_URL + "/$metadata#" + entity.setName + selection(query));
    if ("true".equals(query.get("$count"))) {
      body.put("@odata.count", count);
    }
    body.put("value", rows.subList(skip, end).stream().map(row -> representation(entity, row, columns))
        .collect(Collectors.toList()));
    if (pageSize != null) {
      exchange.getResponseHeaders().set("Preference-Applied", "odata.maxpagesize=" + pageSize);
      if (end < rows.size()) {
        body.put("@odata.nextLink", nextLink(entity, query, end, pageSize));
      }
    }
    Http.sendJson(exchange, 200, CONTENT_TYPE, body);
  }

  private static String nextLink(final Entity entity, final Map<String, String> query, final int skip,
                                 final int pageSize) {
    final StringBuilder link = new StringBuilder(BASE_URL + "/" + entity.setName + "?");
    query.forEach((name, value) -> {
      if (!"$skiptoken".equals(name)) {
        link.append(name).append('=').append(Http.encode(value).replace("+", "%20")).append('&');
      }
    });
    final String cookie = "<cookie pagenumber=\"" + (skip / pageSize + 1) + "\" istracking=\"False\" skip=\""
        + skip + "\" />";
    return link.append("$skiptoken=").append(Http.encode(cookie).replace("+", "%20")).toString();
  }

  private Comparator<Map<String, Object>> order(final Entity entity, final String orderBy) {
    Comparator<Map<String, Object>> order = null;
    for (final String item : orderBy.split(",")) {
      final String[] parts = item.trim().split("\\s+");
      if (!entity.columns.contains(parts[0]) || parts.length > 2
          || parts.length == 2 && !parts[1].equals("asc") && !parts[1].equals("desc")) {
        throw unknownProperty(parts[0], NAMESPACE + entity.logicalName);
      }
      Comparator<Map<String, Object>> next = (left, right) -> compareValues(left.get(parts[0]), right.get(parts[0]));
      if (parts.length == 2 && parts[1].equals("desc")) {
        next = next.reversed();
      }
      order = order == null ? next : order.thenComparing(next);
    }
    return order;
  }

  /**
   * Nulls first, numbers by value, text without regard to case.
   */
  private static int compareValues(final Object left, final Object right) {
    if (left == null || right == null) {
      return left == null ? (right == null ? 0 : -1) : 1;
    }
    if (left instanceof Number && right instanceof Number) {
      return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
    }
    return String.valueOf(left).compareToIgnoreCase(String.valueOf(right));
  }

  private void create(final HttpExchange exchange, final Entity entity, final Map<String, String> query)
      throws IOException {
    final Map<String, Object> row = write(entity, null, body(exchange, entity));
    final Set<String> prefer = prefer(exchange);
    if (prefer.contains("return=representation")) {
      allow(query, "$select");
      final Map<String, Object> body = new LinkedHashMap<>();
      body.put("@odata.context", BASE_URL + "/$metadata#" + entity.setName + selection(query) + "/$entity");
      body.putAll(representation(entity, row, columns(entity, query.get("$select"))));
      Http.sendJson(exchange, 201, CONTENT_TYPE, body);
    } else {
      exchange.getResponseHeaders().set("OData-EntityId", BASE_URL + "/" + entity.setName + "(" + row.get(entity.primaryId) + ")");
      Http.sendEmpty(exchange, 204);
    }
  }

  private void update(final HttpExchange exchange, final Entity entity, final String id, final Map<String, String> query)
      throws IOException {
    final Map<String, Object> row = entity.records.get(id);
    final String ifMatch = exchange.getRequestHeaders().getFirst("If-Match");
    final String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
    if (ifMatch != null && row == null) {
      existing(entity, id);
    }
    if (ifMatch != null && !"*".equals(ifMatch.trim()) && !ifMatch.trim().equals(etag(row))) {
      throw new ApiError(412, "0x80060882", "The version of the existing record doesn't match the RowVersion property provided.");
    }
    if ("*".equals(ifNoneMatch) && row != null) {
      throw new ApiError(412, DUPLICATE, "A record with matching key values already exists.");
    }
    final JsonNode body = body(exchange, entity);
    final JsonNode bodyId = body.get(entity.primaryId);
    if (bodyId != null && !id.equalsIgnoreCase(bodyId.asText())) {
      throw payload(entity, "The key in the request body does not match the key in the URL.");
    }
    final Map<String, Object> written = write(entity, row == null ? id : row, body);
    if (prefer(exchange).contains("return=representation")) {
      allow(query, "$select");
      final Map<String, Object> representation = new LinkedHashMap<>();
      representation.put("@odata.context", BASE_URL + "/$metadata#" + entity.setName + selection(query) + "/$entity");
      representation.putAll(representation(entity, written, columns(entity, query.get("$select"))));
      Http.sendJson(exchange, row == null ? 201 : 200, CONTENT_TYPE, representation);
    } else {
      exchange.getResponseHeaders().set("OData-EntityId", BASE_URL + "/" + entity.setName + "(" + id + ")");
      Http.sendEmpty(exchange, 204);
    }
  }

  /**
   * Writes the body's values into a copy of the record (a new one when {@code existing} is its id or
   * null), keeping nothing of a body that fails, then stores it.
   */
  private Map<String, Object> write(final Entity entity, final Object existing, final JsonNode body) {
    final boolean creating = !(existing instanceof Map);
    @SuppressWarnings("unchecked")
    final Map<String, Object> row = creating ? newRow(entity) : new LinkedHashMap<>((Map<String, Object>) existing);
    final String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    if (creating) {
      final JsonNode bodyId = body.get(entity.primaryId);
      final String id = bodyId != null && !bodyId.isNull() ? (String) convert(entity, entity.attribute(entity.primaryId), bodyId)
          : existing != null ? (String) existing : UUID.randomUUID().toString();
      if (entity.records.containsKey(id)) {
        throw new ApiError(412, DUPLICATE, "A record with matching key values already exists.");
      }
      row.put(entity.primaryId, id);
      putIfColumn(entity, row, "createdon", now);
    }
    for (final Iterator<Map.Entry<String, JsonNode>> fields = body.fields(); fields.hasNext(); ) {
      final Map.Entry<String, JsonNode> field = fields.next();
      final String name = field.getKey();
      if (name.endsWith("@odata.bind")) {
        bind(entity, row, name.substring(0, name.length() - "@odata.bind".length()), field.getValue(), creating);
      } else if (!name.contains("@") && !name.equals(entity.primaryId)) {
        final Map<String, Object> attribute = entity.attribute(name);
        if (attribute == null || LOOKUP_TYPES.contains(attribute.get("AttributeType"))) {
          throw payload(entity, "The property '" + name + "' does not exist on type '" + NAMESPACE + entity.logicalName
              + "'. Make sure to only use property names that are defined by the type.");
        }
        requireWritable(entity, attribute, creating);
        row.put(name, convert(entity, attribute, field.getValue()));
      }
    }
    // fullname is set to firstname and lastname joined by one space; the real service builds it
    // from the organization's full-name format setting.
    if (entity.columns.contains("fullname")) {
      row.put("fullname", Arrays.asList(row.get("firstname"), row.get("lastname")).stream()
          .filter(part -> part != null).map(String::valueOf).collect(Collectors.joining(" ")));
    }
    putIfColumn(entity, row, "modifiedon", now);
    row.put("versionnumber", ++version);
    entity.records.put((String) row.get(entity.primaryId), row);
    return row;
  }

  /**
   * Sets a lookup from "name@odata.bind" (or "name_target@odata.bind" for one of several targets).
   */
  private void bind(final Entity entity, final Map<String, Object> row, final String property, final JsonNode value,
                    final boolean creating) {
    Map<String, Object> attribute = entity.attribute(property);
    String typed = null;
    if (attribute == null && property.lastIndexOf('_') > 0) {
      attribute = entity.attribute(property.substring(0, property.lastIndexOf('_')));
      typed = property.substring(property.lastIndexOf('_') + 1);
    }
    @SuppressWarnings("unchecked")
    final List<String> targets = attribute == null ? Collections.emptyList() : (List<String>) attribute.get("Targets");
    if (targets == null || targets.isEmpty() || typed != null && !targets.contains(typed)
        || typed == null && targets.size() > 1) {
      throw payload(entity, "An undeclared property '" + property + "' which only has property annotations in the "
          + "payload but no property value was found in the payload. In OData, only declared navigation properties "
          + "and declared named streams can be represented as properties without values.");
    }
    requireWritable(entity, attribute, creating);
    final String column = entity.column(attribute);
    if (value == null || value.isNull()) {
      row.put(column, null);
      return;
    }
    final Matcher reference = BIND.matcher(value.asText());
    final Entity target = reference.matches() ? entitiesBySet.get(reference.group(1)) : null;
    if (target == null || !targets.contains(target.logicalName) || typed != null && !typed.equals(target.logicalName)) {
      throw payload(entity, "The value '" + value.asText() + "' of '" + property + "@odata.bind' is not a record of "
          + String.join(" or ", targets) + ".");
    }
    final String id = reference.group(2).toLowerCase(Locale.ROOT);
    if (!target.records.containsKey(id)) {
      throw new ApiError(404, NOT_FOUND, target.logicalName + " With Id = " + id + " Does Not Exist");
    }
    row.put(column, id);
  }

  private void requireWritable(final Entity entity, final Map<String, Object> attribute, final boolean creating) {
    if (!Boolean.TRUE.equals(attribute.get(creating ? "IsValidForCreate" : "IsValidForUpdate"))) {
      throw payload(entity, "The attribute '" + attribute.get("LogicalName") + "' cannot be set on "
          + (creating ? "create" : "update") + ".");
    }
  }

  /**
   * @return the JSON value as the attribute's type stores it
   */
  private Object convert(final Entity entity, final Map<String, Object> attribute, final JsonNode value) {
    if (value.isNull()) {
      return null;
    }
    final String type = (String) attribute.get("AttributeType");
    final String text = value.asText();
    switch (type) {
      case "Integer":
      case "BigInt":
      case "Picklist":
        if (value.isIntegralNumber() || value.isTextual() && text.matches("-?\\d{1,18}")) {
          final long number = Long.parseLong(text);
          if ("Picklist".equals(type) && !entity.optionValues(attribute).contains(number)) {
            throw new ApiError(400, "0x8004431a", "A validation error occurred. The value " + number + " of '"
                + attribute.get("LogicalName") + "' on record of type '" + entity.logicalName
                + "' is outside the valid range.");
          }
          return number;
        }
        break;
      case "Money":
      case "Decimal":
      case "Double":
        if (value.isNumber() || value.isTextual() && text.matches("-?\\d+(\\.\\d+)?")) {
          return new BigDecimal(text);
        }
        break;
      case "Boolean":
        if (value.isBoolean() || value.isTextual() && ("true".equals(text) || "false".equals(text))) {
          return Boolean.valueOf(text);
        }
        break;
      case "DateTime":
        if (value.isTextual()) {
          try {
            return text.length() == 10 ? LocalDate.parse(text).atStartOfDay().toInstant(ZoneOffset.UTC).toString()
                : OffsetDateTime.parse(text).toInstant().truncatedTo(ChronoUnit.SECONDS).toString();
          } catch (DateTimeParseException e) {
            break;
          }
        }
        break;
      case "Uniqueidentifier":
        if (value.isTextual() && GUID.matcher(text).matches()) {
          return text.toLowerCase(Locale.ROOT);
        }
        break;
      default:
        if (value.isTextual()) {
          return text;
        }
    }
    throw payload(entity, "Cannot convert the literal '" + text + "' to the expected type '" + edmType(type) + "'.");
  }

  private static String edmType(final String attributeType) {
    switch (attributeType) {
      case "Integer":
      case "Picklist":
        return "Edm.Int32";
      case "BigInt":
        return "Edm.Int64";
      case "Money":
      case "Decimal":
        return "Edm.Decimal";
      case "Double":
        return "Edm.Double";
      case "Boolean":
        return "Edm.Boolean";
      case "DateTime":
        return "Edm.DateTimeOffset";
      case "Uniqueidentifier":
        return "Edm.Guid";
      default:
        return "Edm.String";
    }
  }

  /**
   * Removes the record and clears the lookups that point to it.
   */
  private void delete(final Entity entity, final String id) {
    entity.records.remove(id);
    for (final Entity other : entitiesBySet.values()) {
      for (final Map<String, Object> attribute : other.attributes) {
        final Object targets = attribute.get("Targets");
        // Lookups that point to the deleted record are set to null here, whatever the
        // relationship. The real service applies each relationship's configured cascade behavior,
        // which can also delete the related rows or refuse the delete.
        if (targets instanceof List && ((List<?>) targets).contains(entity.logicalName)) {
          final String column = other.column(attribute);
          other.records.values().stream().filter(row -> id.equals(row.get(column))).forEach(row -> {
            row.put(column, null);
            row.put("versionnumber", ++version);
          });
        }
      }
    }
  }

  private static Map<String, Object> existing(final Entity entity, final String id) {
    final Map<String, Object> row = entity.records.get(id);
    if (row == null) {
      throw new ApiError(404, NOT_FOUND, entity.logicalName + " With Id = " + id + " Does Not Exist");
    }
    return row;
  }

  private static Map<String, Object> representation(final Entity entity, final Map<String, Object> row,
                                                    final Set<String> columns) {
    final Map<String, Object> shown = new LinkedHashMap<>();
    shown.put("@odata.etag", etag(row));
    row.forEach((column, value) -> {
      if (columns.contains(column)) {
        shown.put(column, value);
      }
    });
    return shown;
  }

  private static String etag(final Map<String, Object> row) {
    return "W/\"" + row.get("versionnumber") + "\"";
  }

  /**
   * @return the selected columns and the primary id, or all columns without $select
   */
  private static Set<String> columns(final Entity entity, final String select) {
    if (select == null) {
      return entity.columns;
    }
    final Set<String> columns = names(select);
    columns.stream().filter(column -> !entity.columns.contains(column)).findFirst().ifPresent(column -> {
      throw unknownProperty(column, NAMESPACE + entity.logicalName);
    });
    columns.add(entity.primaryId);
    return columns;
  }

  private static Map<String, Object> newRow(final Entity entity) {
    final Map<String, Object> row = new LinkedHashMap<>();
    entity.columns.forEach(column -> row.put(column, null));
    return row;
  }

  private static void putIfColumn(final Entity entity, final Map<String, Object> row, final String column,
                                  final Object value) {
    if (entity.columns.contains(column)) {
      row.put(column, value);
    }
  }

  private static JsonNode body(final HttpExchange exchange, final Entity entity) throws IOException {
    final String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
    if (contentType == null || !contentType.contains("application/json")) {
      throw new ApiError(415, QUERY_ERROR, "The request's Content-Type '" + contentType + "' is not supported; "
          + "send application/json.");
    }
    final JsonNode body;
    try {
      body = Http.json(exchange);
    } catch (IOException e) {
      throw payload(entity, "Invalid JSON. " + e.getMessage());
    }
    if (body == null || !body.isObject()) {
      throw payload(entity, "The request body must be a JSON object.");
    }
    return body;
  }

  // ---- request helpers

  private static Set<String> prefer(final HttpExchange exchange) {
    final Set<String> preferences = new LinkedHashSet<>();
    final List<String> headers = exchange.getRequestHeaders().get("Prefer");
    if (headers != null) {
      headers.forEach(header -> Arrays.stream(header.split(",")).map(String::trim).forEach(preferences::add));
    }
    return preferences;
  }

  private static Integer preferredPageSize(final HttpExchange exchange) {
    for (final String preference : prefer(exchange)) {
      if (preference.startsWith("odata.maxpagesize=")) {
        final int size = number(preference.substring("odata.maxpagesize=".length()), "odata.maxpagesize");
        if (size == 0) {
          throw new ApiError(400, QUERY_ERROR, "The value of odata.maxpagesize must be greater than 0.");
        }
        return size;
      }
    }
    return null;
  }

  private static int number(final String text, final String option) {
    if (text == null || !text.trim().matches("\\d{1,9}")) {
      throw new ApiError(400, QUERY_ERROR, "Invalid value '" + text + "' for " + option + ".");
    }
    return Integer.parseInt(text.trim());
  }

  /**
   * Refuses a query option ($...) the request does not support; other parameters are aliases.
   */
  private static void allow(final Map<String, String> query, final String... options) {
    final List<String> allowed = Arrays.asList(options);
    query.keySet().stream().filter(name -> name.startsWith("$") && !allowed.contains(name)).findFirst()
        .ifPresent(name -> {
          throw new ApiError(400, QUERY_ERROR, "The query parameter " + name + " is not supported for this request.");
        });
  }

  private static Set<String> names(final String list) {
    return Arrays.stream(list.split(",")).map(String::trim).filter(name -> !name.isEmpty())
        .collect(Collectors.toCollection(LinkedHashSet::new));
  }

  private static String selection(final Map<String, String> query) {
    return query.containsKey("$select") ? "(" + query.get("$select") + ")" : "";
  }

  private static Matcher segment(final String segment, final String name) {
    final Matcher matcher = SEGMENT.matcher(segment);
    if (!matcher.matches() || !name.equals(matcher.group(1))) {
      throw notFoundSegment(segment);
    }
    return matcher;
  }

  private static void requireMethod(final HttpExchange exchange, final String method) {
    if (!method.equals(exchange.getRequestMethod())) {
      throw notAllowed(exchange.getRequestMethod());
    }
  }

  private static ApiError notAllowed(final String method) {
    return new ApiError(405, QUERY_ERROR, "The HTTP method '" + method + "' is not allowed for this resource.");
  }

  private static ApiError notFoundSegment(final String segment) {
    return new ApiError(404, QUERY_ERROR, "Resource not found for the segment '" + segment + "'.");
  }

  private static ApiError unknownProperty(final String name, final String type) {
    return new ApiError(400, QUERY_ERROR, "Could not find a property named '" + name + "' on type '" + type + "'.");
  }

  private static ApiError payload(final Entity entity, final String detail) {
    return new ApiError(400, PAYLOAD_ERROR, "Error identified in Payload provided by the user for Entity :'"
        + entity.setName + "'. " + detail);
  }

  private static void error(final HttpExchange exchange, final int status, final String code, final String message)
      throws IOException {
    Http.sendJson(exchange, status, CONTENT_TYPE, Http.map("error", Http.map("code", code, "message", message)));
  }

  // ---- the organization's data

  private void load() {
    final Map<String, Object> data;
    try (InputStream in = DynamicsWebApi.class.getClassLoader().getResourceAsStream(DATA)) {
      if (in == null) {
        throw new IllegalStateException("Missing " + DATA);
      }
      data = Http.JSON.readValue(in, new TypeReference<Map<String, Object>>() { });
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    @SuppressWarnings("unchecked")
    final Map<String, List<Map<String, Object>>> options = (Map<String, List<Map<String, Object>>>) data.get("optionSets");
    options.forEach((name, values) -> optionSets.put(name, Http.map(
        "@odata.type", "#" + NAMESPACE + "OptionSetMetadata", "MetadataId", metadataId("optionset", name), "Name", name,
        "IsGlobal", true, "OptionSetType", "Picklist",
        "Options", values.stream().map(option -> Http.map("Value", option.get("Value"), "Label",
            label((String) option.get("Label")))).collect(Collectors.toList()))));
    @SuppressWarnings("unchecked")
    final List<Map<String, Object>> entities = (List<Map<String, Object>>) data.get("entities");
    entities.forEach(source -> {
      final Entity entity = new Entity(source, this);
      entitiesBySet.put(entity.setName, entity);
      entitiesByName.put(entity.logicalName, entity);
    });
    entities.forEach(source -> {
      @SuppressWarnings("unchecked")
      final List<Map<String, Object>> records = (List<Map<String, Object>>) source.get("records");
      final Entity entity = entitiesByName.get((String) source.get("LogicalName"));
      records.forEach(record -> write(entity, null, Http.JSON.valueToTree(record)));
    });
  }

  private static String metadataId(final String kind, final String name) {
    return UUID.nameUUIDFromBytes((kind + ":" + name).getBytes(StandardCharsets.UTF_8)).toString();
  }

  private static Map<String, Object> label(final String text) {
    final Map<String, Object> localized = Http.map("Label", text, "LanguageCode", 1033, "IsManaged", true);
    return Http.map("LocalizedLabels", Collections.singletonList(localized), "UserLocalizedLabel", localized);
  }

  /**
   * An entity: its metadata as served (the definition holds its Attributes), its columns and its
   * records by id.
   */
  private static final class Entity {

    private final String logicalName;
    private final String setName;
    private final String primaryId;
    private final Map<String, Object> definition = new LinkedHashMap<>();
    private final List<Map<String, Object>> attributes = new ArrayList<>();
    private final Set<String> columns = new LinkedHashSet<>();
    private final Map<String, Map<String, Object>> records = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    Entity(final Map<String, Object> source, final DynamicsWebApi api) {
      logicalName = (String) source.get("LogicalName");
      setName = (String) source.get("EntitySetName");
      primaryId = (String) source.get("PrimaryIdAttribute");
      definition.put("@odata.type", "#" + NAMESPACE + "EntityMetadata");
      definition.put("MetadataId", metadataId("entity", logicalName));
      source.forEach((key, value) -> {
        if (!"records".equals(key) && !"Attributes".equals(key)) {
          definition.put(key, "DisplayName".equals(key) ? label((String) value) : value);
        }
      });
      final List<Map<String, Object>> sourceAttributes = new ArrayList<>((List<Map<String, Object>>) source.get("Attributes"));
      sourceAttributes.add(Http.map("LogicalName", "versionnumber", "AttributeType", "BigInt", "DisplayName",
          "Version Number", "IsValidForCreate", false, "IsValidForUpdate", false));
      for (final Map<String, Object> attribute : sourceAttributes) {
        final String name = (String) attribute.get("LogicalName");
        final String type = (String) attribute.get("AttributeType");
        final Map<String, Object> served = Http.map(
            "@odata.type", "#" + NAMESPACE + metadataType(type), "MetadataId", metadataId("attribute", logicalName + "." + name),
            "LogicalName", name, "SchemaName", name, "EntityLogicalName", logicalName, "AttributeType", type,
            "DisplayName", label((String) attribute.get("DisplayName")),
            "RequiredLevel", Http.map("Value", attribute.getOrDefault("RequiredLevel", "None"), "CanBeChanged", true,
                "ManagedPropertyLogicalName", "canmodifyrequirementlevelsettings"),
            "IsValidForCreate", attribute.getOrDefault("IsValidForCreate", true),
            "IsValidForUpdate", attribute.getOrDefault("IsValidForUpdate", true),
            "IsValidForRead", true, "IsPrimaryId", name.equals(primaryId),
            "IsPrimaryName", name.equals(source.get("PrimaryNameAttribute")));
        if (attribute.containsKey("Targets")) {
          served.put("Targets", attribute.get("Targets"));
        }
        if (attribute.containsKey("OptionSet")) {
          final Map<String, Object> optionSet = api.optionSets.get((String) attribute.get("OptionSet"));
          served.put("OptionSet", optionSet);
          served.put("GlobalOptionSet", optionSet);
        }
        attributes.add(served);
        columns.add(column(served));
      }
      definition.put("Attributes", attributes);
    }

    Map<String, Object> attribute(final String name) {
      return attributes.stream().filter(attribute -> name.equals(attribute.get("LogicalName"))).findFirst().orElse(null);
    }

    String column(final Map<String, Object> attribute) {
      final String name = (String) attribute.get("LogicalName");
      return LOOKUP_TYPES.contains(attribute.get("AttributeType")) ? "_" + name + "_value" : name;
    }

    @SuppressWarnings("unchecked")
    Set<Long> optionValues(final Map<String, Object> attribute) {
      final Map<String, Object> optionSet = (Map<String, Object>) attribute.get("OptionSet");
      return optionSet == null ? Collections.emptySet() : ((List<Map<String, Object>>) optionSet.get("Options")).stream()
          .map(option -> ((Number) option.get("Value")).longValue()).collect(Collectors.toSet());
    }

    private static String metadataType(final String attributeType) {
      if (LOOKUP_TYPES.contains(attributeType)) {
        return "LookupAttributeMetadata";
      }
      return ("Uniqueidentifier".equals(attributeType) ? "UniqueIdentifier" : attributeType) + "AttributeMetadata";
    }
  }

  /**
   * An error answer of the Web API.
   */
  private static final class ApiError extends RuntimeException {

    private final int status;
    private final String code;

    ApiError(final int status, final String code, final String message) {
      super(message, null, false, false);
      this.status = status;
      this.code = code;
    }
  }
}
