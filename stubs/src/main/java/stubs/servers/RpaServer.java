// Stand-in: the Talsatra RPA server's REST API (/rpa/rest/...) on rpa.talsatra.test.
package stubs.servers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The API keys, nodes and robots of stubs/rpa.json, and the executions started here, in memory.
 * Every call needs "Authorization: Bearer" with a known API key. Answers are 200 with JSON
 * {"invocationResult": "OK", "result": ...}; a refused call (unknown key, robot, node, execution,
 * or a parameter value that does not fit) is 200 with another invocationResult and no result.
 * <ul>
 *   <li>GET /rpa/rest/robot/list: the robots, [{id, name}]</li>
 *   <li>POST /rpa/rest/oo/robot/nodes {robotName: robot id}: the robot's nodes by state</li>
 *   <li>POST /rpa/rest/oo/robot/workflowVarParams {robotId}: the robot's workflow variables</li>
 *   <li>POST /rpa/rest/oo/robot/runWithVariables {robotName, node, description, priority,
 *   instructions: [{name, value: "{\"#t\": type, \"#v\": value}", fileNameValue}]}: runs the robot,
 *   {robotExecutionId: "name#n"}. On a free node (the given one, or else the robot's first free
 *   node) it runs to COMPLETED and its workflow variables hold the values given; on a busy or
 *   offline node it stays QUEUED.</li>
 *   <li>POST /rpa/rest/oo/robot/resultWithVars {executionId}: {result: status, workflowVariables}</li>
 * </ul>
 */
public final class RpaServer implements StubService {

  private static final String DATA = "stubs/rpa.json";

  private static final List<String> PRIORITIES = Arrays.asList("HIGHEST", "HIGHER", "HIGH", "NORMAL", "LOW", "LOWER", "LOWEST");

  private static final JsonNodeFactory NODES = JsonNodeFactory.instance;

  private final JsonNode data = load();

  private final Map<String, ObjectNode> executions = new ConcurrentHashMap<>();

  private final AtomicInteger executionCount = new AtomicInteger();

  @Override
  public void handle(final HttpExchange exchange) throws IOException {
    final String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
    final JsonNode body = "POST".equals(exchange.getRequestMethod()) ? Http.json(exchange) : NODES.objectNode();
    final JsonNode result;
    if (!data.path("apiKeys").has(String.valueOf(Http.bearer(exchange)))) {
      result = refused("INVALID_API_KEY");
    } else if (call.equals("GET /rpa/rest/robot/list")) {
      result = robots();
    } else if (call.equals("POST /rpa/rest/oo/robot/nodes")) {
      result = nodes(body.path("robotName").asText());
    } else if (call.equals("POST /rpa/rest/oo/robot/workflowVarParams")) {
      result = parameters(body.path("robotId").asText());
    } else if (call.equals("POST /rpa/rest/oo/robot/runWithVariables")) {
      result = run(body);
    } else if (call.equals("POST /rpa/rest/oo/robot/resultWithVars")) {
      result = executionResult(body.path("executionId").asText());
    } else {
      Http.sendText(exchange, 404, "Not Found");
      return;
    }
    Http.sendJson(exchange, 200, result);
  }

  private JsonNode robots() {
    final ArrayNode robots = NODES.arrayNode();
    data.path("robots").forEach(robot -> robots.addObject().put("id", robot.path("id").asText())
        .put("name", robot.path("name").asText()));
    return ok(robots);
  }

  private JsonNode nodes(final String robotId) {
    final JsonNode robot = robot(robotId);
    if (robot == null) {
      return refused("ROBOT_NOT_FOUND");
    }
    final ObjectNode byState = NODES.objectNode();
    final ArrayNode free = byState.putArray("CONNECTED_COMPATIBLE_AND_FREE");
    final ArrayNode busy = byState.putArray("CONNECTED_COMPATIBLE_AND_BUSY");
    final ArrayNode offline = byState.putArray("UNCONNECTED_AND_COMPATIBLE");
    for (final JsonNode nodeName : robot.path("nodes")) {
      final JsonNode node = node(nodeName.asText());
      final String state = node.path("state").asText();
      final ArrayNode list = "FREE".equals(state) ? free : "BUSY".equals(state) ? busy : offline;
      list.addObject().put("nodeCustomName", node.path("nodeCustomName").asText()).put("nodeName", node.path("nodeName").asText());
    }
    return ok(NODES.objectNode().set("result", byState));
  }

  private JsonNode parameters(final String robotId) {
    final JsonNode robot = robot(robotId);
    if (robot == null) {
      return refused("ROBOT_NOT_FOUND");
    }
    final ArrayNode variables = NODES.arrayNode();
    for (final JsonNode parameter : robot.path("parameters")) {
      final String type = parameter.path("type").asText();
      final ObjectNode variable = variables.addObject();
      variable.put("name", parameter.path("name").asText()).put("description", parameter.path("description").asText());
      variable.putObject("variableType").put("uuid", "rpa:" + type.toLowerCase()).put("name", type)
          .put("typeCategory", "PRIMITIVE_TYPE").put("type", type);
      variable.put("initialValue", parameter.path("initialValue").asText(""))
          .put("required", parameter.path("required").asBoolean()).put("multiple", false);
    }
    final ObjectNode result = NODES.objectNode().put("errorMessage", "").put("exceptionThrownText", "");
    result.set("workflowVariables", variables);
    return ok(result);
  }

  private JsonNode run(final JsonNode request) {
    final JsonNode robot = robot(request.path("robotName").asText());
    if (robot == null) {
      return refused("ROBOT_NOT_FOUND");
    }
    final String priority = request.path("priority").asText("NORMAL");
    if (!PRIORITIES.contains(priority)) {
      return refused("INVALID_PRIORITY");
    }
    final String nodeName = request.path("node").asText("");
    JsonNode node = null;
    for (final JsonNode compatible : robot.path("nodes")) {
      final JsonNode candidate = node(compatible.asText());
      final boolean chosen = nodeName.isEmpty() ? "FREE".equals(candidate.path("state").asText())
          : nodeName.equals(compatible.asText());
      if (chosen && node == null) {
        node = candidate;
      }
    }
    if (node == null && !nodeName.isEmpty()) {
      return refused("NODE_NOT_FOUND");
    }
    final ObjectNode variables = NODES.objectNode();
    for (final JsonNode instruction : request.path("instructions")) {
      final String name = instruction.path("name").asText();
      final JsonNode parameter = parameter(robot, name);
      final JsonNode value = parameter == null ? null : value(parameter, instruction);
      if (value == null) {
        return refused("INVALID_PARAMETER " + name);
      }
      variables.set(name, value);
    }
    for (final JsonNode parameter : robot.path("parameters")) {
      final String name = parameter.path("name").asText();
      if (parameter.path("required").asBoolean() && !variables.hasNonNull(name)) {
        return refused("MISSING_PARAMETER " + name);
      }
    }
    final String id = robot.path("name").asText() + "#" + executionCount.incrementAndGet();
    final ObjectNode execution = NODES.objectNode().put("robotId", robot.path("id").asText())
        .put("node", node == null ? null : node.path("nodeName").asText())
        .put("description", request.path("description").asText(null)).put("priority", priority);
    if (node != null && "FREE".equals(node.path("state").asText())) {
      execution.put("result", "COMPLETED").set("workflowVariables", variables);
    } else {
      execution.put("result", "QUEUED").set("workflowVariables", NODES.objectNode());
    }
    executions.put(id, execution);
    return ok(NODES.objectNode().put("robotExecutionId", id));
  }

  /**
   * @return the instruction's value as the parameter's workflow variable holds it (a file as
   *     {fileName, size}), JSON null for no value, or null when the value does not fit the type
   */
  private static JsonNode value(final JsonNode parameter, final JsonNode instruction) {
    final JsonNode typed;
    try {
      typed = Http.JSON.readTree(instruction.path("value").asText());
    } catch (IOException e) {
      return null;
    }
    final JsonNode value = typed.path("#v");
    final String type = parameter.path("type").asText();
    final String tag = type.equals("INTEGER") ? "integer" : type.equals("DOUBLE") ? "decimal"
        : type.equals("BOOLEAN") ? "boolean" : "string";
    if (!tag.equals(typed.path("#t").asText()) || value.isMissingNode()) {
      return null;
    }
    if (value.isNull()) {
      return value;
    }
    switch (type) {
      case "INTEGER":
        return value.isIntegralNumber() ? value : null;
      case "DOUBLE":
        return value.isNumber() ? value : null;
      case "BOOLEAN":
        return value.isBoolean() ? value : null;
      case "COMBO":
        return Arrays.asList(parameter.path("initialValue").asText().split(",")).contains(value.asText()) ? value : null;
      case "FILE":
        try {
          final byte[] content = Base64.getDecoder().decode(value.asText());
          return NODES.objectNode().put("fileName", instruction.path("fileNameValue").asText()).put("size", content.length);
        } catch (IllegalArgumentException e) {
          return null;
        }
      default:
        return value.isTextual() ? value : null;
    }
  }

  private JsonNode executionResult(final String executionId) {
    final ObjectNode execution = executions.get(executionId);
    if (execution == null) {
      return refused("EXECUTION_NOT_FOUND");
    }
    final ObjectNode result = NODES.objectNode().put("result", execution.path("result").asText());
    result.set("workflowVariables", execution.path("workflowVariables"));
    return ok(result);
  }

  private JsonNode robot(final String id) {
    for (final JsonNode robot : data.path("robots")) {
      if (robot.path("id").asText().equals(id)) {
        return robot;
      }
    }
    return null;
  }

  private static JsonNode parameter(final JsonNode robot, final String name) {
    for (final JsonNode parameter : robot.path("parameters")) {
      if (parameter.path("name").asText().equals(name)) {
        return parameter;
      }
    }
    return null;
  }

  private JsonNode node(final String nodeName) {
    for (final JsonNode node : data.path("nodes")) {
      if (node.path("nodeName").asText().equals(nodeName)) {
        return node;
      }
    }
    throw new IllegalStateException(DATA + " names no node " + nodeName);
  }

  private static JsonNode ok(final JsonNode result) {
    return NODES.objectNode().put("invocationResult", "OK").set("result", result);
  }

  private static JsonNode refused(final String invocationResult) {
    return NODES.objectNode().put("invocationResult", invocationResult);
  }

  private static JsonNode load() {
    try (InputStream in = RpaServer.class.getClassLoader().getResourceAsStream(DATA)) {
      if (in == null) {
        throw new IllegalStateException("Missing " + DATA);
      }
      return Http.JSON.readTree(in);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
