// Stand-in: the Google Drive API v3 on www.googleapis.com (/drive/v3, /upload/drive/v3, /download/drive/v3).
package stubs.servers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Each user's files in memory, with ids, names, MIME types, parents and content: files.list (q,
 * spaces, fields, pageSize, pageToken), files.create (metadata only, or with content uploaded as
 * media, multipart or resumable), files.copy, files.update (metadata, addParents, removeParents),
 * files.get (metadata, or the content with alt=media) and files.export of Google Docs (see
 * {@link GoogleDriveExport}). Every call needs a Bearer token that {@link GoogleSignIn} issued; the
 * user it stands for owns the files. Errors have Drive's body
 * {"error":{"code","message","errors":[{"domain","reason","message","location","locationType"}]}}.
 */
public final class GoogleDrive implements StubService {

  static final String FOLDER = "application/vnd.google-apps.folder";

  static final String DOCUMENT = "application/vnd.google-apps.document";

  private static final String GOOGLE_APPS = "application/vnd.google-apps.";

  private static final String DEFAULT_FILE_FIELDS = "kind,id,name,mimeType";

  private static final String DEFAULT_LIST_FIELDS = "kind,nextPageToken,incompleteSearch,files(" + DEFAULT_FILE_FIELDS + ")";

  /**
   * The metadata a request body may set; any other field is refused as not writable.
   */
  private static final Set<String> WRITABLE = Set.of("name", "mimeType", "parents", "description", "starred",
      "trashed", "properties", "appProperties", "originalFilename", "folderColorRgb", "contentHints", "modifiedTime",
      "writersCanShare", "copyRequiresWriterPermission");

  private static final Pattern FILE = Pattern.compile("/(?:download/)?drive/v3/files/([^/]*)");

  private static final Pattern EXPORT = Pattern.compile("/(?:download/)?drive/v3/files/([^/]*)/export");

  private static final Pattern COPY = Pattern.compile("/drive/v3/files/([^/]*)/copy");

  private static final DateTimeFormatter RFC_3339 =
      DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

  private static final SecureRandom RANDOM = new SecureRandom();

  private final Map<String, Store> stores = new HashMap<>();

  private final Map<String, Upload> uploads = new HashMap<>();

  @Override
  public synchronized void handle(final HttpExchange exchange) throws IOException {
    final String token = Http.bearer(exchange);
    final String user = Tokens.subject(GoogleSignIn.API_AUDIENCE, token);
    if (user == null) {
      unauthorized(exchange, token == null);
      return;
    }
    // Each user's store is private: no call ever lists or finds another user's files, whereas in
    // Drive a user can also reach files that others have shared with them.
    final Store store = stores.computeIfAbsent(user, owner -> new Store());
    final String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
    final String method = "POST".equals(exchange.getRequestMethod()) && override != null
        ? override.toUpperCase(Locale.ROOT) : exchange.getRequestMethod();
    final String path = exchange.getRequestURI().getPath();
    final Map<String, String> query = Http.query(exchange);
    try {
      Matcher matcher;
      if (path.equals("/drive/v3/files") && method.equals("GET")) {
        list(exchange, store, query);
      } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
        sendFile(exchange, store.create(metadata(exchange), null, null), query);
      } else if (path.equals("/upload/drive/v3/files") && method.equals("POST")) {
        upload(exchange, store, user, query);
      } else if (path.equals("/upload/drive/v3/files") && method.equals("PUT")) {
        resume(exchange, user, query);
      } else if ((matcher = COPY.matcher(path)).matches() && method.equals("POST")) {
        sendFile(exchange, store.copy(Http.decode(matcher.group(1)), metadata(exchange)), query);
      } else if ((matcher = EXPORT.matcher(path)).matches() && method.equals("GET")) {
        export(exchange, store.find(Http.decode(matcher.group(1))), query.get("mimeType"));
      } else if ((matcher = FILE.matcher(path)).matches() && method.equals("GET")) {
        final DriveFile file = store.find(Http.decode(matcher.group(1)));
        if ("media".equals(query.get("alt"))) {
          download(exchange, file);
        } else {
          sendFile(exchange, file, query);
        }
      } else if ((matcher = FILE.matcher(path)).matches() && method.equals("PATCH")) {
        sendFile(exchange, store.update(Http.decode(matcher.group(1)), metadata(exchange),
            ids(query.get("addParents")), ids(query.get("removeParents"))), query);
      } else {
        // Any other path or method ends here with a plain-text 404. That includes DELETE of a file
        // and content updates sent to /upload/drive/v3/files/{id}, which Drive supports as
        // files.delete and files.update with media.
        Http.sendText(exchange, 404, "Not Found");
      }
    } catch (DriveError e) {
      e.send(exchange);
    }
  }

  private void list(final HttpExchange exchange, final Store store, final Map<String, String> query)
      throws IOException, DriveError {
    final String q = query.getOrDefault("q", "");
    final Predicate<DriveFile> matches = q.isBlank() ? file -> true : GoogleDriveQuery.parse(q, store::resolve);
    final Set<String> spaces = new LinkedHashSet<>(ids(query.getOrDefault("spaces", "drive")));
    if (!Set.of("drive", "appDataFolder", "photos").containsAll(spaces)) {
      throw DriveError.invalid("spaces", "Invalid Value");
    }
    final int pageSize = pageSize(query.get("pageSize"));
    final String search = q + "\n" + spaces + "\n" + query.getOrDefault("corpora", "user");
    final int offset = offset(query.get("pageToken"), search);
    // Files come back in the order they were created, and any orderBy parameter is ignored, where
    // Drive sorts by orderBy. The corpora parameter only feeds the page-token digest and never
    // narrows the results.
    final List<DriveFile> found = store.files.values().stream()
        .filter(file -> file != store.root && file != store.appData)
        .filter(file -> spaces.contains(file.parents().contains(store.appData.id) ? "appDataFolder" : "drive"))
        .filter(matches)
        .collect(Collectors.toList());
    final ObjectNode page = Http.JSON.createObjectNode().put("kind", "drive#fileList");
    if (offset + pageSize < found.size()) {
      page.put("nextPageToken", pageToken(offset + pageSize, search));
    }
    page.put("incompleteSearch", false);
    final ArrayNode files = page.putArray("files");
    found.stream().skip(offset).limit(pageSize).forEach(file -> files.add(file.metadata.deepCopy()));
    Http.sendJson(exchange, 200, select(page, query.getOrDefault("fields", DEFAULT_LIST_FIELDS)));
  }

  private static int pageSize(final String value) throws DriveError {
    if (value == null) {
      return 100;
    }
    final int size = value.matches("\\d{1,4}") ? Integer.parseInt(value) : 0;
    if (size < 1 || size > 1000) {
      throw DriveError.invalid("pageSize", "Invalid value '" + value + "'. Values must be within the range: [1, 1000]");
    }
    return size;
  }

  /**
   * A page token holds where the next page starts and a digest of the search it belongs to.
   */
  private static String pageToken(final int offset, final String search) {
    final String token = offset + ":" + HexFormat.of().formatHex(digest("SHA-256", search.getBytes(StandardCharsets.UTF_8)));
    return "~!!~" + Base64.getUrlEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8));
  }

  private static int offset(final String pageToken, final String search) throws DriveError {
    if (pageToken == null || pageToken.isEmpty()) {
      return 0;
    }
    try {
      final String token = new String(Base64.getUrlDecoder().decode(pageToken.replaceFirst("^~!!~", "")), StandardCharsets.UTF_8);
      final int colon = token.indexOf(':');
      if (colon > 0 && pageToken(Integer.parseInt(token.substring(0, colon)), search).equals(pageToken)) {
        return Integer.parseInt(token.substring(0, colon));
      }
    } catch (IllegalArgumentException e) {
      throw DriveError.invalid("pageToken", "Invalid Value");
    }
    throw DriveError.invalid("pageToken", "Invalid Value");
  }

  private void upload(final HttpExchange exchange, final Store store, final String user, final Map<String, String> query)
      throws IOException, DriveError {
    final String uploadType = query.getOrDefault("uploadType", "");
    final String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
    if (uploadType.equals("media")) {
      sendFile(exchange, store.create(Http.JSON.createObjectNode(), Http.bytes(exchange), contentType), query);
    } else if (uploadType.equals("multipart")) {
      final List<Part> parts = Part.parse(Http.bytes(exchange), contentType);
      if (parts.size() != 2) {
        throw new DriveError(400, "badContent", "Bad Request", null, null);
      }
      sendFile(exchange, store.create(object(parts.get(0).body), parts.get(1).body,
          parts.get(1).headers.get("content-type")), query);
    } else if (uploadType.equals("resumable")) {
      final String uploadId = randomId(40);
      // A session stays in this map until its content is complete, with no expiry, unlike Drive,
      // whose resumable session URIs stop working after a week.
      uploads.put(uploadId, new Upload(user, metadata(exchange),
          exchange.getRequestHeaders().getFirst("X-Upload-Content-Type"), query.get("fields")));
      exchange.getResponseHeaders().set("Location", "https://" + exchange.getRequestHeaders().getFirst("Host")
          + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
      Http.sendEmpty(exchange, 200);
    } else {
      throw DriveError.invalid("uploadType", "Invalid Value");
    }
  }

  /**
   * One chunk of a resumable upload; "Content-Range: bytes first-last/total" (total "*" while
   * unknown) places it. Until the content is complete the answer is 308 with the Range received.
   */
  private void resume(final HttpExchange exchange, final String user, final Map<String, String> query)
      throws IOException, DriveError {
    final Upload upload = uploads.get(query.getOrDefault("upload_id", ""));
    if (upload == null || !upload.user.equals(user)) {
      throw new DriveError(404, "notFound", "Invalid upload id.", "upload_id", "parameter");
    }
    final byte[] chunk = Http.bytes(exchange);
    final String range = exchange.getRequestHeaders().getFirst("Content-Range");
    final Matcher matcher = Pattern.compile("bytes (?:(\\d+)-\\d+|\\*)/(\\d+|\\*)").matcher(range == null ? "" : range);
    long total = chunk.length;
    if (matcher.matches()) {
      if (matcher.group(1) != null) {
        final byte[] received = upload.content.toByteArray();
        upload.content.reset();
        upload.content.write(received, 0, (int) Math.min(received.length, Long.parseLong(matcher.group(1))));
      }
      total = matcher.group(2).equals("*") ? -1 : Long.parseLong(matcher.group(2));
    } else {
      upload.content.reset();
    }
    upload.content.write(chunk);
    if (upload.content.size() != total) {
      if (upload.content.size() > 0) {
        exchange.getResponseHeaders().set("Range", "bytes=0-" + (upload.content.size() - 1));
      }
      Http.sendEmpty(exchange, 308);
      return;
    }
    uploads.values().remove(upload);
    final Map<String, String> fields = new HashMap<>();
    if (upload.fields != null) {
      fields.put("fields", upload.fields);
    }
    sendFile(exchange, stores.get(user).create(upload.metadata, upload.content.toByteArray(),
        upload.contentType == null ? exchange.getRequestHeaders().getFirst("Content-Type") : upload.contentType), fields);
  }

  private static void download(final HttpExchange exchange, final DriveFile file) throws IOException, DriveError {
    if (file.content == null || file.mimeType().startsWith(GOOGLE_APPS)) {
      throw new DriveError(403, "fileNotDownloadable",
          "Only files with binary content can be downloaded. Use Export with Docs Editors files.", "alt", "parameter");
    }
    Http.send(exchange, 200, file.mimeType(), file.content);
  }

  private static void export(final HttpExchange exchange, final DriveFile file, final String mimeType)
      throws IOException, DriveError {
    if (mimeType == null || mimeType.isEmpty()) {
      throw new DriveError(400, "required", "Required parameter: mimeType", "mimeType", "parameter");
    }
    if (!file.mimeType().startsWith(GOOGLE_APPS) || file.mimeType().equals(FOLDER)) {
      throw new DriveError(403, "fileNotExportable", "Export only supports Docs Editors files.", null, null);
    }
    // Only Google Docs can be exported here, so other Google types such as Sheets, Slides and
    // Drawings fall through to the unsupported-conversion error, even though Drive can export
    // them.
    final byte[] exported = file.mimeType().equals(DOCUMENT)
        ? GoogleDriveExport.export(file.name(), new String(file.content, StandardCharsets.UTF_8), mimeType) : null;
    if (exported == null) {
      throw new DriveError(400, "badRequest", "The requested conversion is not supported.", "convertTo", "parameter");
    }
    Http.send(exchange, 200, mimeType, exported);
  }

  private static void sendFile(final HttpExchange exchange, final DriveFile file, final Map<String, String> query)
      throws IOException, DriveError {
    Http.sendJson(exchange, 200, select(file.metadata, query.getOrDefault("fields", DEFAULT_FILE_FIELDS)));
  }

  private static void unauthorized(final HttpExchange exchange, final boolean missing) throws IOException {
    exchange.getResponseHeaders().set("WWW-Authenticate",
        missing ? "Bearer realm=\"https://accounts.google.com/\"" : "Bearer realm=\"https://accounts.google.com/\", error=\"invalid_token\"");
    final String see = " Expected OAuth 2 access token, login cookie or other valid authentication credential."
        + " See https://developers.google.com/identity/sign-in/web/devconsole-project.";
    new DriveError(401, missing ? "required" : "authError", missing ? "Login Required." : "Invalid Credentials",
        "Authorization", "header").send(exchange, missing ? "Request is missing required authentication credential." + see
            : "Request had invalid authentication credentials." + see);
  }

  /**
   * @return the request body's metadata; an empty body is empty metadata
   */
  private static ObjectNode metadata(final HttpExchange exchange) throws IOException, DriveError {
    final byte[] body = Http.bytes(exchange);
    return body.length == 0 ? Http.JSON.createObjectNode() : object(body);
  }

  private static ObjectNode object(final byte[] json) throws DriveError {
    JsonNode node;
    try {
      node = Http.JSON.readTree(json);
    } catch (IOException e) {
      node = null;
    }
    if (!(node instanceof ObjectNode)) {
      throw new DriveError(400, "parseError", "Parse Error", null, null);
    }
    for (final String field : (Iterable<String>) node::fieldNames) {
      if (!WRITABLE.contains(field)) {
        throw new DriveError(403, "fieldNotWritable", "The resource body includes fields which are not directly writable.",
            null, null);
      }
    }
    return (ObjectNode) node;
  }

  /**
   * @return the comma-separated ids of a parameter, without empty ones
   */
  private static List<String> ids(final String value) {
    return value == null ? List.of() : Arrays.stream(value.split(",")).map(String::trim).filter(id -> !id.isEmpty())
        .collect(Collectors.toList());
  }

  /**
   * Keeps the fields a fields parameter selects, such as "nextPageToken, files(id, name)",
   * "id,parents", "owners/emailAddress" or "*".
   */
  private static JsonNode select(final JsonNode node, final String fields) throws DriveError {
    final String mask = fields.replace(" ", "");
    final Map<String, Object> selection = new LinkedHashMap<>();
    if (parseFields(mask, 0, selection) != mask.length()) {
      throw new DriveError(400, "invalidParameter", "Invalid field selection " + fields, "fields", "parameter");
    }
    return select(node, selection);
  }

  @SuppressWarnings("unchecked")
  private static JsonNode select(final JsonNode node, final Map<String, Object> selection) {
    if (selection.containsKey("*") || !(node.isObject() || node.isArray())) {
      return node;
    }
    if (node.isArray()) {
      final ArrayNode array = Http.JSON.createArrayNode();
      node.forEach(element -> array.add(select(element, selection)));
      return array;
    }
    final ObjectNode selected = Http.JSON.createObjectNode();
    selection.forEach((name, inner) -> {
      // A requested field that is missing from the stored metadata is simply left out. That covers
      // fields such as owners, which this stub never records but Drive does return.
      if (node.has(name)) {
        selected.set(name, inner == null ? node.get(name) : select(node.get(name), (Map<String, Object>) inner));
      }
    });
    return selected;
  }

  /**
   * Reads the comma-separated fields from the index into the selection: a name to null for the
   * whole value, or to the selection within it ("a/b", "a(b,c)").
   *
   * @return the index after them
   */
  @SuppressWarnings("unchecked")
  private static int parseFields(final String mask, final int start, final Map<String, Object> selection)
      throws DriveError {
    int index = start - 1;
    do {
      final Matcher name = Pattern.compile("\\*|[A-Za-z][A-Za-z0-9_]*").matcher(mask).region(index + 1, mask.length());
      if (!name.lookingAt()) {
        return -1;
      }
      index = name.end();
      final char next = index < mask.length() ? mask.charAt(index) : ',';
      if (next == '/' || next == '(') {
        final Object found = selection.get(name.group());
        final Map<String, Object> inner = found instanceof Map ? (Map<String, Object>) found : new LinkedHashMap<>();
        index = next == '/' ? parseFields(mask.substring(0, mask.indexOf(',', index) < 0 ? mask.length()
            : mask.indexOf(',', index)), index + 1, inner) : parseFields(mask, index + 1, inner);
        if (index < 0 || next == '(' && (index >= mask.length() || mask.charAt(index++) != ')')) {
          return -1;
        }
        if (!selection.containsKey(name.group()) || found != null) {
          selection.put(name.group(), inner);
        }
      } else {
        selection.put(name.group(), null);
      }
    } while (index < mask.length() && mask.charAt(index) == ',');
    return index;
  }

  private static String randomId(final int length) {
    final byte[] bytes = new byte[length];
    RANDOM.nextBytes(bytes);
    return "1" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes).substring(0, length - 1);
  }

  private static byte[] digest(final String algorithm, final byte[] bytes) {
    try {
      return MessageDigest.getInstance(algorithm).digest(bytes);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String now() {
    return RFC_3339.format(Instant.now());
  }

  /**
   * One user's Drive: the files by id, "My Drive" (alias root) and the application data folder
   * (alias appDataFolder) among them.
   */
  private static final class Store {

    private final Map<String, DriveFile> files = new LinkedHashMap<>();

    private final DriveFile root = folder("My Drive");

    private final DriveFile appData = folder("Application Data");

    private DriveFile folder(final String name) {
      final DriveFile folder = new DriveFile(Http.JSON.createObjectNode().put("kind", "drive#file").put("id", randomId(19))
          .put("name", name).put("mimeType", FOLDER), null);
      files.put(folder.id, folder);
      return folder;
    }

    /**
     * @return the id that a parent alias stands for
     */
    private String resolve(final String id) {
      return id.equals("root") ? root.id : id.equals("appDataFolder") ? appData.id : id;
    }

    private DriveFile find(final String id) throws DriveError {
      final DriveFile file = files.get(resolve(id));
      if (file == null) {
        throw new DriveError(404, "notFound", "File not found: " + id + ".", "fileId", "parameter");
      }
      return file;
    }

    private String parent(final String id) throws DriveError {
      final DriveFile parent = find(id);
      if (!parent.mimeType().equals(FOLDER)) {
        throw new DriveError(400, "badRequest", "The specified parent is not a folder.", "parents", "body");
      }
      return parent.id;
    }

    /**
     * Creates a file from the metadata; uploaded content with a Google MIME type in the metadata
     * is converted: text becomes a Google Doc.
     *
     * @param content the content, or null for none
     * @param mediaType the type the content was uploaded with, or null
     */
    private DriveFile create(final ObjectNode requested, final byte[] content, final String mediaType)
        throws DriveError {
      final ObjectNode metadata = Http.JSON.createObjectNode().put("kind", "drive#file").put("id", randomId(33));
      final String name = requested.path("name").asText("Untitled");
      final String sent = mediaType == null ? null : mediaType.split(";")[0].trim().toLowerCase(Locale.ROOT);
      final String guessed = URLConnection.guessContentTypeFromName(name);
      final String given = sent != null && !sent.isEmpty() ? sent : guessed != null ? guessed : "application/octet-stream";
      final String mimeType = requested.path("mimeType").asText(content == null ? "application/octet-stream" : given);
      // The only conversion accepted is plain text, or content with no type, into a Google Doc.
      // Drive also converts other uploads, such as HTML or Word files into Docs and CSV into
      // Sheets.
      if (content != null && mimeType.startsWith(GOOGLE_APPS)
          && !(mimeType.equals(DOCUMENT) && (sent == null || sent.isEmpty() || sent.startsWith("text/plain")))) {
        throw new DriveError(400, "badRequest", "The requested conversion is not supported.", "convertTo", "parameter");
      }
      metadata.setAll(requested);
      metadata.put("name", name).put("mimeType", mimeType);
      final List<String> parents = new ArrayList<>();
      for (final JsonNode parent : requested.path("parents")) {
        parents.add(parent(parent.asText()));
      }
      if (parents.size() > 1) {
        throw new DriveError(403, "cannotAddParent", "Increasing the number of parents is not allowed.", null, null);
      }
      metadata.set("parents", Http.JSON.valueToTree(parents.isEmpty() ? List.of(root.id) : parents));
      final String time = now();
      metadata.put("createdTime", time).put("modifiedTime", requested.path("modifiedTime").asText(time)).put("version", "1");
      final String id = metadata.get("id").asText();
      metadata.put("webViewLink", mimeType.equals(FOLDER) ? "https://drive.google.com/drive/folders/" + id
          : mimeType.equals(DOCUMENT) ? "https://docs.google.com/document/d/" + id + "/edit?usp=drivesdk"
          : "https://drive.google.com/file/d/" + id + "/view?usp=drivesdk");
      final boolean binary = !mimeType.startsWith(GOOGLE_APPS);
      final byte[] stored = binary || mimeType.equals(DOCUMENT) ? (content == null ? new byte[0] : content) : null;
      if (binary) {
        metadata.put("size", String.valueOf(stored.length))
            .put("md5Checksum", HexFormat.of().formatHex(digest("MD5", stored)));
      }
      final DriveFile file = new DriveFile(metadata, stored);
      files.put(file.id, file);
      return file;
    }

    private DriveFile copy(final String id, final ObjectNode requested) throws DriveError {
      final DriveFile source = find(id);
      if (source.mimeType().equals(FOLDER)) {
        throw new DriveError(403, "cannotCopyFile", "This file cannot be copied by the user.", null, null);
      }
      final ObjectNode metadata = Http.JSON.createObjectNode();
      source.metadata.fields().forEachRemaining(field -> {
        if (WRITABLE.contains(field.getKey()) && !field.getKey().equals("modifiedTime")) {
          metadata.set(field.getKey(), field.getValue());
        }
      });
      metadata.put("name", "Copy of " + source.name());
      metadata.setAll(requested);
      return create(metadata, source.content, null);
    }

    private DriveFile update(final String id, final ObjectNode requested, final List<String> addParents,
        final List<String> removeParents) throws DriveError {
      final DriveFile file = find(id);
      if (requested.has("parents")) {
        throw new DriveError(403, "fieldNotWritable", "The parents field is not directly writable in update requests."
            + " Use the addParents and removeParents parameters instead.", null, null);
      }
      final Set<String> parents = new LinkedHashSet<>(file.parents());
      for (final String parent : removeParents) {
        parents.remove(resolve(parent));
      }
      final int kept = parents.size();
      for (final String parent : addParents) {
        parents.add(parent(parent));
      }
      if (parents.size() > 1 && parents.size() > kept) {
        throw new DriveError(403, "cannotAddParent", "Increasing the number of parents is not allowed.", null, null);
      }
      file.metadata.setAll(requested);
      file.metadata.set("parents", Http.JSON.valueToTree(parents));
      file.metadata.put("modifiedTime", requested.path("modifiedTime").asText(now()))
          .put("version", String.valueOf(file.metadata.path("version").asLong() + 1));
      return file;
    }
  }

  /**
   * A file: its metadata as Drive shows it, and its content (for a Google Doc, its text in UTF-8;
   * none for a folder).
   */
  static final class DriveFile {

    final ObjectNode metadata;

    final byte[] content;

    private final String id;

    DriveFile(final ObjectNode metadata, final byte[] content) {
      this.metadata = metadata;
      this.content = content;
      this.id = metadata.get("id").asText();
    }

    String name() {
      return metadata.path("name").asText();
    }

    String mimeType() {
      return metadata.path("mimeType").asText();
    }

    List<String> parents() {
      final List<String> parents = new ArrayList<>();
      metadata.path("parents").forEach(parent -> parents.add(parent.asText()));
      return parents;
    }

    /**
     * @return the text that full-text search reads: the name, the description and a text content
     */
    String fullText() {
      final boolean text = mimeType().equals(DOCUMENT) || mimeType().startsWith("text/");
      return name() + "\n" + metadata.path("description").asText("") + "\n"
          + (text && content != null ? new String(content, StandardCharsets.UTF_8) : "");
    }
  }

  /**
   * A resumable upload's session: the metadata sent to start it and the content received so far.
   */
  private static final class Upload {

    private final String user;
    private final ObjectNode metadata;
    private final String contentType;
    private final String fields;
    private final ByteArrayOutputStream content = new ByteArrayOutputStream();

    private Upload(final String user, final ObjectNode metadata, final String contentType, final String fields) {
      this.user = user;
      this.metadata = metadata;
      this.contentType = contentType;
      this.fields = fields;
    }
  }

  /**
   * One part of a multipart/related body.
   */
  private static final class Part {

    private final Map<String, String> headers = new HashMap<>();

    private byte[] body;

    /**
     * @return the parts between the boundaries that the content type names
     */
    private static List<Part> parse(final byte[] body, final String contentType) throws DriveError {
      final Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
      if (!boundary.find()) {
        throw new DriveError(400, "badContent", "Bad Request", null, null);
      }
      final String text = new String(body, StandardCharsets.ISO_8859_1);
      final String delimiter = "--" + boundary.group(1);
      final List<Part> parts = new ArrayList<>();
      int start = text.indexOf(delimiter);
      while (start >= 0 && !text.startsWith("--", start + delimiter.length())) {
        final int headersStart = text.indexOf("\r\n", start) + 2;
        final int next = text.indexOf("\r\n" + delimiter, headersStart);
        final int headersEnd = text.indexOf("\r\n\r\n", headersStart - 2);
        if (next < 0 || headersEnd < 0 || headersEnd > next) {
          throw new DriveError(400, "badContent", "Bad Request", null, null);
        }
        final Part part = new Part();
        for (final String line : text.substring(headersStart, Math.max(headersStart, headersEnd)).split("\r\n")) {
          final int colon = line.indexOf(':');
          if (colon > 0) {
            part.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
          }
        }
        part.body = Arrays.copyOfRange(body, headersEnd + 4, next);
        parts.add(part);
        start = next + 2;
      }
      return parts;
    }
  }

  /**
   * A Drive error, sent with Drive's error body.
   */
  static final class DriveError extends Exception {

    private final int code;
    private final String reason;
    private final String location;
    private final String locationType;

    DriveError(final int code, final String reason, final String message, final String location,
        final String locationType) {
      super(message);
      this.code = code;
      this.reason = reason;
      this.location = location;
      this.locationType = locationType;
    }

    static DriveError invalid(final String parameter, final String message) {
      return new DriveError(400, "invalid", message, parameter, "parameter");
    }

    private void send(final HttpExchange exchange) throws IOException {
      send(exchange, getMessage());
    }

    private void send(final HttpExchange exchange, final String message) throws IOException {
      final Map<String, Object> error = Http.map("message", getMessage(), "domain", "global", "reason", reason);
      if (location != null) {
        error.put("location", location);
        error.put("locationType", locationType);
      }
      Http.sendJson(exchange, code, Http.map("error", Http.map("code", code, "message", message, "errors", List.of(error))));
    }
  }
}
