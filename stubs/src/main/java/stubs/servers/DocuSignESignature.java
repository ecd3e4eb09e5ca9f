// Stand-in: DocuSign's eSignature REST API v2.1 (demo.docusign.net/restapi/v2.1/accounts/...).
package stubs.servers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The accounts and users of stubs/docusign.properties, and the envelopes made through this API,
 * with their recipients (signers) and documents, in memory. Under /restapi/v2.1/accounts/{id}:
 * GET users, POST envelopes (created or sent, 201), GET envelopes/status with filters, GET
 * envelopes/{id} with include, PUT envelopes/{id} (send, void, subject), PUT envelopes/{id}/documents
 * and POST envelopes/{id}/views/recipient (201).
 *
 * <p>A request signs in by the X-DocuSign-Authentication header (a user's e-mail address or user
 * ID and password, with an integration key registered as "docusign" in stubs/clients.properties),
 * or by a bearer token that {@link DocuSignSignIn} issued for a user of the data file. The
 * stand-in does not check that the user is a member of the account, and it gives a signing view
 * to a signer sent by e-mail too (the real server only to embedded signers, those with a
 * clientUserId). Errors are answered as DocuSign does: {"errorCode": ..., "message": ...}.
 */
public final class DocuSignESignature implements StubService {

  /**
   * Loads accounts and users from stubs/docusign.properties once, then serves each request under
   * /restapi/v2.1/accounts/{id}. It signs the caller in, checks the account, and routes by path
   * and method to handlers that read and change envelopes held in memory. All routing and envelope
   * work runs inside one lock on the instance, so no two handlers touch the maps or an envelope at
   * the same time.
   */
  private static final String RESOURCE = "stubs/docusign.properties";

  private static final Pattern ACCOUNT_PATH = Pattern.compile("/restapi/v2\\.1/accounts/([^/]+)(/.*)?");

  private static final Pattern ENVELOPE_PATH = Pattern.compile("/envelopes/([^/]+)(/documents|/views/recipient)?");

  private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

  private static final SecureRandom RANDOM = new SecureRandom();

  private final Map<String, String> accounts = new LinkedHashMap<>();

  private final Map<String, User> users = new LinkedHashMap<>();

  private final Map<String, Envelope> envelopes = new LinkedHashMap<>();

  public DocuSignESignature() {
    load();
  }

  @Override
  public void handle(final HttpExchange exchange) throws IOException {
    final Matcher account = ACCOUNT_PATH.matcher(exchange.getRequestURI().getPath());
    if (!account.matches()) {
      error(exchange, 404, "RESOURCE_NOT_FOUND", "The URL provided does not resolve to a resource.");
      return;
    }
    final User user = signIn(exchange);
    if (user == null) {
      return;
    }
    final String accountId = account.group(1);
    if (!accounts.containsKey(accountId)) {
      error(exchange, 400, "INVALID_ACCOUNT_ID", "The account ID " + accountId + " is not valid.");
      return;
    }
    final String resource = account.group(2) == null ? "" : account.group(2);
    final String method = exchange.getRequestMethod();
    synchronized (this) {
      if (resource.equals("/users") && method.equals("GET")) {
        listUsers(exchange, accountId);
      } else if (resource.equals("/envelopes") && method.equals("POST")) {
        createEnvelope(exchange, accountId, user);
      } else if (resource.equals("/envelopes/status") && method.equals("GET")) {
        listEnvelopes(exchange, accountId);
      } else {
        final Matcher envelopePath = ENVELOPE_PATH.matcher(resource);
        if (!envelopePath.matches()) {
          error(exchange, 404, "RESOURCE_NOT_FOUND", "The URL provided does not resolve to a resource.");
          return;
        }
        final Envelope envelope = envelopes.get(envelopePath.group(1));
        if (envelope == null || !envelope.accountId.equals(accountId)) {
          error(exchange, 400, "ENVELOPE_DOES_NOT_EXIST",
              "The envelope specified either does not exist or you have no rights to it.");
          return;
        }
        final String part = envelopePath.group(2) == null ? "" : envelopePath.group(2);
        if (part.isEmpty() && method.equals("GET")) {
          Http.sendJson(exchange, 200, envelope.toJson(includes(exchange)));
        } else if (part.isEmpty() && method.equals("PUT")) {
          updateEnvelope(exchange, envelope);
        } else if (part.equals("/documents") && method.equals("PUT")) {
          addDocuments(exchange, envelope);
        } else if (part.equals("/views/recipient") && method.equals("POST")) {
          recipientView(exchange, envelope);
        } else {
          error(exchange, 405, "INVALID_REQUEST_PARAMETER", method + " is not allowed on this resource.");
        }
      }
    }
  }

  /**
   * @return the signed-in user, or null when the request was refused (the answer is sent)
   */
  private User signIn(final HttpExchange exchange) throws IOException {
    final String header = exchange.getRequestHeaders().getFirst("X-DocuSign-Authentication");
    if (header != null) {
      JsonNode credentials;
      try {
        credentials = Http.JSON.readTree(header);
      } catch (IOException e) {
        credentials = null;
      }
      if (credentials == null || !credentials.isObject()) {
        error(exchange, 401, "INVALID_AUTHENTICATION_REQUEST", "The authentication request was not in the expected format.");
        return null;
      }
      if (Clients.secret(DocuSignSignIn.SERVICE, credentials.path("IntegratorKey").asText(null)) == null) {
        error(exchange, 401, "PARTNER_AUTHENTICATION_FAILED",
            "The specified Integrator Key was not found or is disabled. An Integrator key was not specified.");
        return null;
      }
      final User user = byLogin(credentials.path("Username").asText(""));
      if (user == null || !user.password.equals(credentials.path("Password").asText(null)) || !user.isActive()) {
        error(exchange, 401, "USER_AUTHENTICATION_FAILED", "One or both of Username and Password are invalid.");
        return null;
      }
      return user;
    }
    final String token = Http.bearer(exchange);
    final String subject = Tokens.subject(DocuSignSignIn.API_AUDIENCE, token);
    final User user = subject == null ? null : users.get(subject);
    if (user == null || !user.isActive()) {
      error(exchange, 401, token == null ? "USER_AUTHENTICATION_FAILED" : "AUTHORIZATION_INVALID_TOKEN",
          token == null ? "One or both of Username and Password are invalid."
              : "The access token provided is expired, revoked or malformed.");
      return null;
    }
    return user;
  }

  private User byLogin(final String login) {
    return users.values().stream()
        .filter(user -> user.id.equalsIgnoreCase(login) || user.email.equalsIgnoreCase(login))
        .findFirst().orElse(null);
  }

  private void listUsers(final HttpExchange exchange, final String accountId) throws IOException {
    final String status = Http.query(exchange).get("status");
    final List<Map<String, Object>> listed = users.values().stream()
        .filter(user -> user.accountId.equals(accountId))
        .filter(user -> status == null || user.status.equalsIgnoreCase(status))
        .map(user -> Http.map("userName", user.name, "userId", user.id, "userStatus", user.status,
            "email", user.email, "uri", "/users/" + user.id))
        .collect(Collectors.toList());
    // Paging parameters such as start_position and count are ignored in this stub, unlike
    // DocuSign, which honours them; every matching user comes back in one page that starts at
    // position 0.
    Http.sendJson(exchange, 200, Http.map("users", listed, "resultSetSize", String.valueOf(listed.size()),
        "totalSetSize", String.valueOf(listed.size()), "startPosition", "0",
        "endPosition", String.valueOf(Math.max(listed.size() - 1, 0))));
  }

  private void createEnvelope(final HttpExchange exchange, final String accountId, final User user) throws IOException {
    final JsonNode body = body(exchange);
    if (body == null) {
      return;
    }
    final String status = body.path("status").asText("created");
    if (!status.equals("sent") && !status.equals("created")) {
      error(exchange, 400, "INVALID_REQUEST_PARAMETER", "The envelope status must be sent or created, not " + status + ".");
      return;
    }
    final Envelope envelope = new Envelope(accountId, user);
    envelope.emailSubject = body.path("emailSubject").asText(null);
    envelope.emailBlurb = body.path("emailBlurb").asText(null);
    int order = 0;
    // Only signers are read here; other recipient types, such as carbon copies, and each signer's
    // tabs are ignored, although DocuSign accepts both in an envelope definition.
    for (final JsonNode signer : body.path("recipients").path("signers")) {
      order++;
      final String name = signer.path("name").asText(signer.path("userName").asText(""));
      final String email = signer.path("email").asText("");
      final String recipientId = signer.path("recipientId").asText(String.valueOf(order));
      if (!EMAIL.matcher(email).matches()) {
        error(exchange, 400, "INVALID_EMAIL_ADDRESS_FOR_RECIPIENT",
            "The email address for the recipient is invalid. The recipient Id follows. " + recipientId);
        return;
      }
      envelope.signers.add(new Signer(recipientId, name, email, signer.path("clientUserId").asText(null)));
    }
    if (!readDocuments(exchange, body.path("documents"), envelope.documents)) {
      return;
    }
    if (status.equals("sent") && !send(exchange, envelope)) {
      return;
    }
    envelopes.put(envelope.id, envelope);
    Http.sendJson(exchange, 201, Http.map("envelopeId", envelope.id, "uri", envelope.uri(),
        "statusDateTime", envelope.statusChanged.toString(), "status", envelope.status));
  }

  /**
   * Sends a complete envelope: one that has a subject, a document and a signer.
   *
   * @return false when the envelope is incomplete (the answer is sent)
   */
  private boolean send(final HttpExchange exchange, final Envelope envelope) throws IOException {
    if (envelope.emailSubject == null || envelope.emailSubject.isEmpty() || envelope.documents.isEmpty()
        || envelope.signers.isEmpty()) {
      error(exchange, 400, "ENVELOPE_IS_INCOMPLETE", "The Envelope is not Complete. A Complete Envelope Requires "
          + "Documents, Recipients, Tabs, and a Subject Line.");
      return false;
    }
    envelope.sent = Instant.now();
    envelope.setStatus("sent");
    return true;
  }

  /**
   * Reads {documentId, name, fileExtension, documentBase64} entries into the map, replacing a
   * document of the same ID; nothing is put when one of them is refused.
   *
   * @return false when a document is refused (the answer is sent)
   */
  private boolean readDocuments(final HttpExchange exchange, final JsonNode entries, final Map<String, Document> into)
      throws IOException {
    final Map<String, Document> read = new LinkedHashMap<>();
    // Only inline documentBase64 content is taken here. A document given another way, such as a
    // remote URL or an HTML definition, decodes to nothing and is refused as having no content.
    for (final JsonNode entry : entries) {
      final String documentId = entry.path("documentId").asText("");
      if (!documentId.matches("[1-9][0-9]*")) {
        error(exchange, 400, "INVALID_DOCUMENT_ID", "The document ID \"" + documentId + "\" is not a positive integer.");
        return false;
      }
      byte[] content;
      try {
        content = Base64.getDecoder().decode(entry.path("documentBase64").asText(""));
      } catch (IllegalArgumentException e) {
        content = null;
      }
      if (content == null || content.length == 0) {
        error(exchange, 400, "UNABLE_TO_LOAD_DOCUMENT", "Unable to load the document. Document " + documentId
            + " has no content.");
        return false;
      }
      read.put(documentId, new Document(documentId, entry.path("name").asText("Document " + documentId),
          entry.path("fileExtension").asText("pdf"), content));
    }
    into.putAll(read);
    return true;
  }

  private void listEnvelopes(final HttpExchange exchange, final String accountId) throws IOException {
    final Map<String, String> query = Http.query(exchange);
    final String envelopeIds = query.get("envelope_ids");
    // Only from_date or envelope_ids passes this check. A request that filters by transaction_ids
    // alone is refused here, though the message and DocuSign accept that filter.
    if (query.get("from_date") == null && envelopeIds == null) {
      error(exchange, 400, "INVALID_REQUEST_PARAMETER", "The request contained at least one invalid parameter. "
          + "'from_date' or 'envelope_ids' or 'transaction_ids' must be specified.");
      return;
    }
    final Instant from;
    final Instant to;
    final int start;
    final int count;
    try {
      from = instant(query.get("from_date"), Instant.MIN);
      to = instant(query.get("to_date"), Instant.MAX);
      start = Integer.parseInt(query.getOrDefault("start_position", "0"));
      count = Integer.parseInt(query.getOrDefault("count", "100"));
    } catch (DateTimeParseException | NumberFormatException e) {
      error(exchange, 400, "INVALID_REQUEST_PARAMETER", "The request contained at least one invalid parameter. "
          + e.getMessage());
      return;
    }
    final Set<String> ids = envelopeIds == null ? null : words(envelopeIds);
    final Set<String> statuses = words(query.getOrDefault("status", "any"));
    final List<Envelope> found = envelopes.values().stream()
        .filter(envelope -> envelope.accountId.equals(accountId))
        .filter(envelope -> ids == null || ids.contains(envelope.id.toLowerCase(Locale.ROOT)))
        .filter(envelope -> statuses.contains("any") || statuses.contains(envelope.status))
        .filter(envelope -> !envelope.statusChanged.isBefore(from) && !envelope.statusChanged.isAfter(to))
        .sorted(Comparator.comparing(envelope -> envelope.statusChanged))
        .collect(Collectors.toList());
    final List<Map<String, Object>> page = found.stream().skip(Math.max(start, 0)).limit(Math.max(count, 0))
        .map(envelope -> (Map<String, Object>) envelope.summary()).collect(Collectors.toList());
    Http.sendJson(exchange, 200, Http.map("resultSetSize", String.valueOf(page.size()),
        "totalSetSize", String.valueOf(found.size()), "startPosition", String.valueOf(start),
        "endPosition", String.valueOf(start + Math.max(page.size() - 1, 0)), "envelopes", page));
  }

  private void updateEnvelope(final HttpExchange exchange, final Envelope envelope) throws IOException {
    final JsonNode body = body(exchange);
    if (body == null) {
      return;
    }
    if (!envelope.isOpen()) {
      error(exchange, 400, "ENVELOPE_INVALID_STATUS", "Invalid envelope status. The envelope is " + envelope.status + ".");
      return;
    }
    final String status = body.path("status").asText(null);
    if ("voided".equals(status)) {
      final String reason = body.path("voidedReason").asText("");
      if (envelope.status.equals("created")) {
        error(exchange, 400, "ENVELOPE_CANNOT_VOID_INVALID_STATE",
            "Only envelopes in the 'Sent' or 'Delivered' states may be voided.");
        return;
      }
      if (reason.isEmpty()) {
        error(exchange, 400, "INVALID_REQUEST_PARAMETER", "A voided reason is required to void an envelope.");
        return;
      }
      envelope.voidedReason = reason;
      envelope.setStatus("voided");
    } else if ("sent".equals(status)) {
      if (envelope.status.equals("created") && !send(exchange, envelope)) {
        return;
      }
    } else if (status != null) {
      error(exchange, 400, "INVALID_REQUEST_PARAMETER", "The envelope status cannot be changed to " + status + ".");
      return;
    }
    if (body.hasNonNull("emailSubject")) {
      envelope.emailSubject = body.get("emailSubject").asText();
    }
    if (body.hasNonNull("emailBlurb")) {
      envelope.emailBlurb = body.get("emailBlurb").asText();
    }
    Http.sendJson(exchange, 200, Http.map("envelopeId", envelope.id));
  }

  private void addDocuments(final HttpExchange exchange, final Envelope envelope) throws IOException {
    final JsonNode body = body(exchange);
    if (body == null) {
      return;
    }
    if (!envelope.isOpen()) {
      error(exchange, 400, "ENVELOPE_INVALID_STATUS", "Invalid envelope status. The envelope is " + envelope.status + ".");
      return;
    }
    if (!body.path("documents").isArray() || body.path("documents").isEmpty()) {
      error(exchange, 400, "INVALID_REQUEST_BODY", "The request body has no documents.");
      return;
    }
    if (readDocuments(exchange, body.path("documents"), envelope.documents)) {
      Http.sendJson(exchange, 200, Http.map("envelopeId", envelope.id, "envelopeDocuments", envelope.documentList()));
    }
  }

  /**
   * The signer is found by recipient ID, e-mail address and name; a signer with a clientUserId
   * must be asked for with the same one.
   */
  private void recipientView(final HttpExchange exchange, final Envelope envelope) throws IOException {
    final JsonNode body = body(exchange);
    if (body == null) {
      return;
    }
    if (!envelope.status.equals("sent") && !envelope.status.equals("delivered")) {
      error(exchange, 400, "ENVELOPE_INVALID_STATUS",
          "Invalid envelope status. Envelope status is not one of: sent, delivered. The envelope is " + envelope.status + ".");
      return;
    }
    final String returnUrl = body.path("returnUrl").asText("");
    if (returnUrl.isEmpty() || body.path("authenticationMethod").asText("").isEmpty()) {
      error(exchange, 400, "INVALID_REQUEST_PARAMETER", "The returnUrl and the authenticationMethod are required.");
      return;
    }
    final String name = body.path("userName").asText(body.path("name").asText(""));
    final String clientUserId = body.path("clientUserId").asText(null);
    final Signer signer = envelope.signers.stream()
        .filter(candidate -> !body.has("recipientId") || candidate.recipientId.equals(body.path("recipientId").asText()))
        .filter(candidate -> candidate.email.equalsIgnoreCase(body.path("email").asText("")))
        .filter(candidate -> candidate.name.equals(name))
        .filter(candidate -> candidate.clientUserId == null || candidate.clientUserId.equals(clientUserId))
        .findFirst().orElse(null);
    if (signer == null) {
      error(exchange, 400, "UNKNOWN_ENVELOPE_RECIPIENT",
          "The recipient you have identified is not a valid recipient of the specified envelope.");
      return;
    }
    final byte[] ticket = new byte[18];
    RANDOM.nextBytes(ticket);
    Http.sendJson(exchange, 201, Http.map("url", "https://demo.docusign.net/Signing/MTRedeem/v1/"
        + Base64.getUrlEncoder().withoutPadding().encodeToString(ticket) + "?slt=" + envelope.id + "." + signer.recipientId));
  }

  /**
   * @return the request body as a JSON object, or null when it is not one (the answer is sent)
   */
  private static JsonNode body(final HttpExchange exchange) throws IOException {
    JsonNode body;
    try {
      body = Http.json(exchange);
    } catch (IOException e) {
      body = null;
    }
    if (body == null || !body.isObject()) {
      error(exchange, 400, "INVALID_REQUEST_BODY", "The request body is missing or improperly formatted.");
      return null;
    }
    return body;
  }

  private static Set<String> includes(final HttpExchange exchange) {
    return words(Http.query(exchange).getOrDefault("include", ""));
  }

  private static Set<String> words(final String commaSeparated) {
    return Arrays.stream(commaSeparated.split(",")).map(word -> word.trim().toLowerCase(Locale.ROOT))
        .filter(word -> !word.isEmpty()).collect(Collectors.toCollection(TreeSet::new));
  }

  /**
   * @param text a date (2024-01-31, taken as its start in UTC) or a date and time with offset
   */
  private static Instant instant(final String text, final Instant none) {
    if (text == null || text.isEmpty()) {
      return none;
    }
    return text.length() == 10 ? LocalDate.parse(text).atStartOfDay(ZoneOffset.UTC).toInstant()
        : OffsetDateTime.parse(text).toInstant();
  }

  private static void error(final HttpExchange exchange, final int status, final String code, final String message)
      throws IOException {
    Http.sendJson(exchange, status, Http.map("errorCode", code, "message", message));
  }

  /**
   * account.&lt;account id&gt;=&lt;name&gt; and
   * user.&lt;user id&gt;=&lt;account id&gt;|&lt;user name&gt;|&lt;e-mail&gt;|&lt;password&gt;|&lt;status&gt;
   */
  private void load() {
    final Properties data = new Properties();
    try (InputStream in = DocuSignESignature.class.getClassLoader().getResourceAsStream(RESOURCE)) {
      if (in == null) {
        throw new IllegalStateException("Missing " + RESOURCE);
      }
      data.load(in);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    for (final String key : new TreeSet<>(data.stringPropertyNames())) {
      if (key.startsWith("account.")) {
        accounts.put(key.substring("account.".length()), data.getProperty(key));
      } else if (key.startsWith("user.")) {
        final String[] fields = data.getProperty(key).split("\\|", -1);
        final String id = key.substring("user.".length());
        users.put(id, new User(id, fields[0], fields[1], fields[2], fields[3], fields[4]));
      }
    }
  }

  private static final class User {

    private final String id;
    private final String accountId;
    private final String name;
    private final String email;
    private final String password;
    private final String status;

    private User(final String id, final String accountId, final String name, final String email, final String password,
        final String status) {
      this.id = id;
      this.accountId = accountId;
      this.name = name;
      this.email = email;
      this.password = password;
      this.status = status;
    }

    private boolean isActive() {
      return status.equalsIgnoreCase("Active");
    }
  }

  private static final class Signer {

    private final String recipientId;
    private final String name;
    private final String email;
    private final String clientUserId;

    private Signer(final String recipientId, final String name, final String email, final String clientUserId) {
      this.recipientId = recipientId;
      this.name = name;
      this.email = email;
      this.clientUserId = clientUserId;
    }
  }

  private static final class Document {

    private final String id;
    private final String name;
    private final String fileExtension;
    private final byte[] content;

    private Document(final String id, final String name, final String fileExtension, final byte[] content) {
      this.id = id;
      this.name = name;
      this.fileExtension = fileExtension;
      this.content = content;
    }
  }

  private static final class Envelope {

    private final String id = UUID.randomUUID().toString();
    private final String accountId;
    private final User sender;
    private final Instant created = Instant.now();
    private final List<Signer> signers = new ArrayList<>();
    private final Map<String, Document> documents = new LinkedHashMap<>();
    private String status = "created";
    private Instant statusChanged = created;
    private Instant sent;
    private String emailSubject;
    private String emailBlurb;
    private String voidedReason;

    private Envelope(final String accountId, final User sender) {
      this.accountId = accountId;
      this.sender = sender;
    }

    /**
     * Only created, sent and voided are ever set in this stub. An envelope here therefore never
     * reaches delivered or completed, as a DocuSign envelope does once its signers view and sign
     * it.
     */
    private void setStatus(final String status) {
      this.status = status;
      this.statusChanged = Instant.now();
    }

    /**
     * @return true while the envelope can still be changed: created (a draft), sent or delivered
     */
    private boolean isOpen() {
      return status.equals("created") || status.equals("sent") || status.equals("delivered");
    }

    private String uri() {
      return "/envelopes/" + id;
    }

    private Map<String, Object> summary() {
      final Map<String, Object> summary = Http.map("envelopeId", id, "status", status, "emailSubject", emailSubject,
          "createdDateTime", created.toString(), "statusChangedDateTime", statusChanged.toString(),
          "envelopeUri", uri(), "documentsUri", uri() + "/documents", "recipientsUri", uri() + "/recipients");
      if (sent != null) {
        summary.put("sentDateTime", sent.toString());
      }
      return summary;
    }

    private ObjectNode toJson(final Set<String> include) {
      final ObjectNode json = Http.JSON.valueToTree(summary());
      json.put("emailBlurb", emailBlurb);
      json.putObject("sender").put("userName", sender.name).put("userId", sender.id).put("email", sender.email);
      if (status.equals("voided")) {
        json.put("voidedDateTime", statusChanged.toString()).put("voidedReason", voidedReason);
      }
      if (include.contains("recipients")) {
        final ObjectNode recipients = json.putObject("recipients");
        final ArrayNode list = recipients.putArray("signers");
        for (final Signer signer : signers) {
          final ObjectNode entry = list.addObject().put("recipientId", signer.recipientId).put("name", signer.name)
              .put("email", signer.email).put("status", status.equals("created") ? "created" : "sent");
          if (signer.clientUserId != null) {
            entry.put("clientUserId", signer.clientUserId);
          }
        }
        recipients.put("recipientCount", String.valueOf(signers.size()));
      }
      if (include.contains("documents")) {
        json.set("envelopeDocuments", Http.JSON.valueToTree(documentList()));
      }
      if (include.contains("custom_fields")) {
        // This is always an empty list, because custom fields sent when an envelope is created are
        // not read; DocuSign stores them and returns them here.
        json.putObject("customFields").putArray("textCustomFields");
      }
      return json;
    }

    private List<Map<String, Object>> documentList() {
      final List<Map<String, Object>> list = new ArrayList<>();
      int order = 0;
      for (final Document document : documents.values()) {
        list.add(Http.map("documentId", document.id, "name", document.name + "." + document.fileExtension,
            "type", "content", "uri", uri() + "/documents/" + document.id, "order", String.valueOf(++order),
            "sizeBytes", String.valueOf(document.content.length)));
      }
      return list;
    }
  }
}
