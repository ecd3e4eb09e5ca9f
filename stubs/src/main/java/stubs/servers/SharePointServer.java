// Stand-in: SharePoint Online's REST API (/_api/...) on contoso.sharepoint.com, its sites, folders, files and list items.
package stubs.servers;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The webs (sites and subsites), document libraries, folders, files and list items of
 * stubs/sharepoint.json, held and changed in memory. A request names its web by the path before
 * "/_api/", such as "/Engineering/_api/web"; a GET of a file's own URL answers its content.
 * <ul>
 *   <li>Sign-in: "Authorization: Bearer" with a token the sign-in stand-ins issued for this host
 *   (an unknown, expired or other host's token is answered 401 with x-ms-diagnostics 3000006,
 *   3000002 or 3000003), or "Basic" as DOMAIN\\user of the data file.</li>
 *   <li>{@code POST /_api/contextinfo}: a form digest, good for 30 minutes for the signed-in
 *   principal in the web's site collection; every other request but GET must carry it as
 *   X-RequestDigest (403 otherwise).</li>
 *   <li>{@code web}, {@code web/webs}, {@code web/lists}, {@code web/lists/GetByTitle('t')},
 *   {@code .../items}, {@code .../items(n)}; {@code web/folders} (POST {ServerRelativeUrl}).</li>
 *   <li>{@code web/GetFolderByServerRelativePath(decodedurl='p')} or
 *   {@code GetFolderByServerRelativeUrl('p')}, then nothing, {@code Folders},
 *   {@code Folders/AddUsingPath(decodedurl='n')} or {@code Folders/add(url='n')}, {@code Files},
 *   {@code Files/AddUsingPath(decodedurl='n',overwrite=b)} or {@code Files/add(url='n',overwrite=b)}
 *   (the body is the file), {@code ListItemAllFields}.</li>
 *   <li>{@code web/GetFileByServerRelativePath(decodedurl='p')} or
 *   {@code GetFileByServerRelativeUrl('p')}, then nothing, {@code $value} (the bytes, as
 *   application/octet-stream) or {@code ListItemAllFields}.</li>
 * </ul>
 * A path starting with "/" is server-relative, any other is relative to the web, and it must lie
 * in that web. POST with X-HTTP-Method MERGE or PUT updates a list item (If-Match "*" or its ETag,
 * else 412; only the library's columns), DELETE deletes a file, folder or item. $select and
 * $expand are honoured. Answers are verbose OData ({"d": ...}, collections as "results") when the
 * Accept header asks for odata=verbose, else without metadata ("value" arrays); errors are
 * {"error": {"code", "message": {"lang", "value"}}} ("odata.error" without verbose).
 */
public final class SharePointServer implements StubService {

  private static final String DATA = "stubs/sharepoint.json";

  private static final long DIGEST_LIFETIME_SECONDS = 1800;

  private static final DateTimeFormatter DIGEST_TIME =
      DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm:ss '-0000'", Locale.ROOT).withZone(ZoneOffset.UTC);

  private static final String FILE_NOT_FOUND = "-2147024894, System.IO.FileNotFoundException";

  private static final String INVALID_QUERY = "-1, Microsoft.SharePoint.Client.InvalidClientQueryException";

  private static final SecureRandom RANDOM = new SecureRandom();

  private final String realm;

  /**
   * Logins (DOMAIN\\user) by lower-case login, and their passwords.
   */
  private final Map<String, String> logins = new LinkedHashMap<>();

  private final Map<String, String> passwords = new LinkedHashMap<>();

  /**
   * Webs by lower-case server-relative URL.
   */
  private final Map<String, Web> webs = new TreeMap<>();

  /**
   * Folders and files by lower-case server-relative URL, sorted so that a folder's children follow it.
   */
  private final Map<String, Item> items = new TreeMap<>();

  private final Map<String, Digest> digests = new ConcurrentHashMap<>();

  public SharePointServer() {
    final JsonNode data = load();
    realm = data.path("realm").asText();
    for (final JsonNode user : data.path("users")) {
      final String login = user.path("login").asText();
      logins.put(login.toLowerCase(Locale.ROOT), login);
      passwords.put(login, user.path("password").asText());
    }
    for (final JsonNode webData : data.path("webs")) {
      final Web web = new Web(webData.path("url").asText(), webData.path("title").asText());
      webs.put(key(web.url), web);
      put(new Item(web.url, true, null));
      for (final JsonNode libraryData : webData.path("libraries")) {
        final List<String> columns = new ArrayList<>();
        libraryData.path("columns").forEach(column -> columns.add(column.asText()));
        final Library library = new Library(libraryData.path("title").asText(),
            join(web.url, libraryData.path("url").asText()), columns);
        web.libraries.add(library);
        put(new Item(library.rootUrl, true, null));
      }
      webData.path("folders").forEach(folder -> create(join(web.url, folder.asText()), true, null));
      for (final JsonNode file : webData.path("files")) {
        final Item created = create(join(web.url, file.path("path").asText()), false,
            file.path("text").asText().getBytes(StandardCharsets.UTF_8));
        file.path("fields").fields().forEachRemaining(field -> created.fields.set(field.getKey(), field.getValue()));
      }
    }
  }

  @Override
  public synchronized void handle(final HttpExchange exchange) throws IOException {
    final Call call = new Call(exchange);
    final String path = exchange.getRequestURI().getPath();
    final int api = path.toLowerCase(Locale.ROOT).indexOf("/_api/");
    final Web web = api < 0 ? null : webs.get(key(path.substring(0, api)));
    if (api >= 0 && web == null) {
      call.error(404, FILE_NOT_FOUND, "File Not Found.");
      return;
    }
    final String principal = signedIn(call);
    if (principal == null) {
      return;
    }
    if (api < 0) {
      final Item file = items.get(key(path));
      if (file == null || file.folder || !"GET".equals(call.method)) {
        Http.sendText(exchange, 404, "404 FILE NOT FOUND");
        return;
      }
      final String type = URLConnection.guessContentTypeFromName(file.name());
      Http.send(exchange, 200, type == null ? "application/octet-stream" : type, file.content);
      return;
    }
    final List<String> segments = segments(path.substring(api + "/_api/".length()));
    if (segments.size() == 1 && "contextinfo".equalsIgnoreCase(segments.get(0)) && "POST".equals(call.method)) {
      contextInfo(call, web, principal);
      return;
    }
    // Every request but GET must carry a valid X-RequestDigest here, including one signed in with
    // a Bearer token. SharePoint does not ask OAuth-signed requests for a form digest, so a client
    // that skips contextinfo when it uses tokens is refused 403 by this stub but not by
    // SharePoint.
    if (!"GET".equals(call.method) && !validDigest(call, web, principal)) {
      call.error(403, "-2130575251, Microsoft.SharePoint.SPException", "The security validation for this page is "
          + "invalid and might be corrupted. Please use your web browser's Back button to try your operation again.");
      return;
    }
    try {
      route(call, web, segments);
    } catch (Refusal refusal) {
      call.error(refusal.status, refusal.code, refusal.getMessage());
    }
  }

  /**
   * @return the principal signed in by the request's Bearer token or Basic credentials, or null
   *     when the request is refused (and answered 401)
   */
  private String signedIn(final Call call) throws IOException {
    // Basic credentials are checked against the logins and passwords of the data file. SharePoint
    // Online does not sign anyone in with Basic credentials, so a client that succeeds this way
    // here would be refused by the real service.
    final String[] basic = Http.basic(call.exchange);
    if (basic != null) {
      final String login = logins.get(basic[0].toLowerCase(Locale.ROOT));
      if (login != null && passwords.get(login).equals(basic[1])) {
        return login;
      }
      call.exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"" + call.host + "\"");
      Http.sendText(call.exchange, 401, "401 UNAUTHORIZED");
      return null;
    }
    final String token = Http.bearer(call.exchange);
    final Tokens.Token found = Tokens.find(token);
    final String diagnostics;
    final String description;
    if (found == null) {
      diagnostics = "3000006;reason=\"Token contains invalid signature.\";category=\"invalid_client\"";
      description = token == null ? "Unsupported security token." : "Invalid JWT token. Could not resolve issuer token.";
    } else if (!found.getAudience().equalsIgnoreCase(call.host)) {
      diagnostics = "3000003;reason=\"Invalid audience Uri '" + found.getAudience() + "'.\";category=\"invalid_client\"";
      description = "Invalid audience Uri '" + found.getAudience() + "'.";
    } else if (found.isExpired()) {
      diagnostics = "3000002;reason=\"The token has expired.\";category=\"invalid_client\"";
      description = "Invalid JWT token. The token is expired.";
    } else {
      return found.getSubject();
    }
    call.exchange.getResponseHeaders().add("x-ms-diagnostics", diagnostics);
    call.exchange.getResponseHeaders().add("WWW-Authenticate", "Bearer realm=\"" + realm
        + "\",client_id=\"00000003-0000-0ff1-ce00-000000000000\"");
    Http.sendJson(call.exchange, 401, Http.map("error_description", description));
    return null;
  }

  private void contextInfo(final Call call, final Web web, final String principal) throws IOException {
    final byte[] bytes = new byte[64];
    RANDOM.nextBytes(bytes);
    final StringBuilder value = new StringBuilder("0x");
    for (final byte b : bytes) {
      value.append(String.format("%02X", b));
    }
    final Instant now = Instant.now();
    value.append(',').append(DIGEST_TIME.format(now));
    digests.put(value.toString(), new Digest(principal, siteCollection(web.url), now.plusSeconds(DIGEST_LIFETIME_SECONDS)));
    // LibraryVersion is always the same fixed string in this stub. SharePoint reports the build of
    // the farm that answers, and that build changes over time.
    final Entity info = new Entity("SP.ContextWebInformation", null, null)
        .put("FormDigestTimeoutSeconds", DIGEST_LIFETIME_SECONDS)
        .put("FormDigestValue", value.toString())
        .put("LibraryVersion", "16.0.26.0")
        .put("SiteFullUrl", call.absolute(siteCollection(web.url)))
        .put("WebFullUrl", call.absolute(web.url));
    call.send(200, "GetContextWebInformation", info);
  }

  private boolean validDigest(final Call call, final Web web, final String principal) {
    final String value = call.exchange.getRequestHeaders().getFirst("X-RequestDigest");
    final Digest digest = value == null ? null : digests.get(value);
    return digest != null && digest.principal.equals(principal) && digest.siteCollection.equals(siteCollection(web.url))
        && Instant.now().isBefore(digest.expiresAt);
  }

  private void route(final Call call, final Web web, final List<String> segments) throws IOException {
    if (segments.isEmpty() || !"web".equalsIgnoreCase(segments.get(0))) {
      throw invalidExpression(segments);
    }
    if (segments.size() == 1) {
      call.expectGet("SP.Web");
      call.send(200, null, web(call, web));
      return;
    }
    final Function function = new Function(segments.get(1));
    final List<String> rest = segments.subList(2, segments.size());
    switch (function.name) {
      case "webs":
        requireEnd(rest, segments);
        call.expectGet("SP.WebCollection");
        final List<Entity> children = new ArrayList<>();
        for (final Web child : webs.values()) {
          if (parentWeb(child.url) == web) {
            children.add(web(call, child));
          }
        }
        call.sendCollection(children);
        break;
      case "lists":
        lists(call, web, rest, segments);
        break;
      case "folders":
        requireEnd(rest, segments);
        call.expectMethod("POST", "SP.FolderCollection");
        final String url = call.json().path("ServerRelativeUrl").asText(null);
        if (url == null) {
          throw new Refusal(400, INVALID_QUERY, "The parameter ServerRelativeUrl does not exist in method Add.");
        }
        call.send(201, null, folder(call, addFolder(web, resolve(web, url)), call.expand));
        break;
      case "getfolderbyserverrelativepath":
      case "getfolderbyserverrelativeurl":
        folderCall(call, web, existing(resolve(web, function.pathArgument()), true), rest, segments);
        break;
      case "getfilebyserverrelativepath":
      case "getfilebyserverrelativeurl":
        fileCall(call, web, existing(resolve(web, function.pathArgument()), false), rest, segments);
        break;
      default:
        throw invalidExpression(segments);
    }
  }

  private void lists(final Call call, final Web web, final List<String> rest, final List<String> segments)
      throws IOException {
    if (rest.isEmpty()) {
      call.expectGet("SP.ListCollection");
      final List<Entity> lists = new ArrayList<>();
      // Only the document libraries of the data file are listed, in file order. SharePoint's
      // web/lists also returns other lists, including hidden and system ones, unless a $filter
      // leaves them out.
      web.libraries.forEach(library -> lists.add(list(call, web, library)));
      call.sendCollection(lists);
      return;
    }
    final Function getByTitle = new Function(rest.get(0));
    if (!"getbytitle".equals(getByTitle.name)) {
      throw invalidExpression(segments);
    }
    final String title = getByTitle.argument(0, "title");
    final Library library = web.libraries.stream().filter(found -> found.title.equalsIgnoreCase(title)).findFirst()
        .orElseThrow(() -> new Refusal(404, "-1, System.ArgumentException", "List '" + title
            + "' does not exist at site with URL '" + call.absolute(web.url) + "'."));
    if (rest.size() == 1) {
      call.expectGet("SP.List");
      call.send(200, null, list(call, web, library));
      return;
    }
    final Function itemsCall = new Function(rest.get(1));
    if (!"items".equals(itemsCall.name) || rest.size() > 2) {
      throw invalidExpression(segments);
    }
    if (itemsCall.arguments.isEmpty()) {
      call.expectGet("SP.ListItemCollection");
      final List<Entity> listItems = new ArrayList<>();
      // All of a library's items come back in a single answer, in URL order, and no "__next" or
      // "odata.nextLink" link is ever written. SharePoint pages list items, returning 100 by
      // default, so a client that never follows the next link sees everything here but only the
      // first page there.
      for (final Item item : items.values()) {
        if (item.library() == library) {
          listItems.add(listItem(call, item));
        }
      }
      call.sendCollection(listItems);
      return;
    }
    final String id = itemsCall.argument(0, "id");
    final Item item = items.values().stream()
        .filter(found -> found.library() == library && String.valueOf(found.itemId).equals(id)).findFirst()
        .orElseThrow(() -> new Refusal(400, "-2147024809, System.ArgumentException",
            "Item does not exist. It may have been deleted by another user."));
    listItemCall(call, item);
  }

  private void folderCall(final Call call, final Web web, final Item folder, final List<String> rest,
                          final List<String> segments) throws IOException {
    if (rest.isEmpty()) {
      if ("DELETE".equals(call.method)) {
        delete(folder);
        call.sendEmpty(200);
        return;
      }
      call.expectGet("SP.Folder");
      call.send(200, null, folder(call, folder, call.expand));
      return;
    }
    final String property = rest.get(0).toLowerCase(Locale.ROOT);
    if ("listitemallfields".equals(property) && rest.size() == 1) {
      listItemCall(call, folder);
      return;
    }
    if (!"folders".equals(property) && !"files".equals(property)) {
      throw invalidExpression(segments);
    }
    final boolean folders = "folders".equals(property);
    if (rest.size() == 1) {
      call.expectGet(folders ? "SP.FolderCollection" : "SP.FileCollection");
      final List<Entity> children = new ArrayList<>();
      for (final Item child : children(folder)) {
        if (child.folder == folders) {
          children.add(folders ? folder(call, child, call.expand) : file(call, child, call.expand));
        }
      }
      call.sendCollection(children);
      return;
    }
    final Function add = new Function(rest.get(1));
    if (rest.size() > 2 || !("add".equals(add.name) || "addusingpath".equals(add.name))) {
      throw invalidExpression(segments);
    }
    call.expectMethod("POST", folders ? "SP.FolderCollection" : "SP.FileCollection");
    final String name = add.argument(0, "addusingpath".equals(add.name) ? "decodedurl" : "url");
    final String target = name.startsWith("/") ? normalize(name) : join(folder.url, name);
    if (folders) {
      call.send(200, null, folder(call, addFolder(web, target), call.expand));
    } else {
      call.send(200, null, file(call, addFile(web, target, Boolean.parseBoolean(add.named("overwrite")),
          call.body()), call.expand));
    }
  }

  private void fileCall(final Call call, final Web web, final Item file, final List<String> rest,
                        final List<String> segments) throws IOException {
    if (rest.isEmpty()) {
      if ("DELETE".equals(call.method)) {
        checkETag(call, file.eTag());
        delete(file);
        call.sendEmpty(200);
        return;
      }
      call.expectGet("SP.File");
      call.send(200, null, file(call, file, call.expand));
    } else if (rest.size() == 1 && "$value".equalsIgnoreCase(rest.get(0))) {
      call.expectGet("SP.File");
      call.exchange.getResponseHeaders().set("ETag", file.eTag());
      Http.send(call.exchange, 200, "application/octet-stream", file.content);
    } else if (rest.size() == 1 && "listitemallfields".equalsIgnoreCase(rest.get(0))) {
      listItemCall(call, file);
    } else {
      throw invalidExpression(segments);
    }
  }

  /**
   * GET, MERGE (set the given columns), PUT (set the given columns, clear the others) or DELETE
   * the list item of a file or folder.
   */
  private void listItemCall(final Call call, final Item item) throws IOException {
    final Library library = item.library();
    if ("GET".equals(call.method)) {
      call.send(200, null, library == null ? new Entity("SP.ListItem", null, null) : listItem(call, item));
      return;
    }
    if (library == null) {
      throw new Refusal(400, "-2146232832, Microsoft.SharePoint.SPException", "The object is not in a list.");
    }
    if ("DELETE".equals(call.method)) {
      checkETag(call, item.itemETag());
      delete(item);
      call.sendEmpty(200);
      return;
    }
    if (!"MERGE".equals(call.method) && !"PUT".equals(call.method)) {
      throw new Refusal(400, INVALID_QUERY, "The type " + library.itemType() + " does not support HTTP "
          + call.method + " method.");
    }
    final JsonNode body = call.json();
    if (!body.isObject()) {
      throw new Refusal(400, INVALID_QUERY, "Invalid JSON. A token was not recognized in the JSON content.");
    }
    final ObjectNode changes = Http.JSON.createObjectNode();
    for (final Map.Entry<String, JsonNode> field : (Iterable<Map.Entry<String, JsonNode>>) body::fields) {
      if ("__metadata".equals(field.getKey())) {
        continue;
      }
      if (!library.columns.contains(field.getKey())) {
        throw new Refusal(400, INVALID_QUERY, "The property '" + field.getKey() + "' does not exist on type '"
            + library.itemType() + "'. Make sure to only use property names that are defined by the type.");
      }
      changes.set(field.getKey(), field.getValue());
    }
    checkETag(call, item.itemETag());
    if ("PUT".equals(call.method)) {
      item.fields.removeAll();
    }
    item.fields.setAll(changes);
    item.itemVersion++;
    item.modified = Instant.now();
    call.exchange.getResponseHeaders().set("ETag", item.itemETag());
    call.sendEmpty(204);
  }

  /**
   * Refuses with 412 unless If-Match is absent, "*" or the object's ETag.
   */
  private static void checkETag(final Call call, final String eTag) {
    final String ifMatch = call.exchange.getRequestHeaders().getFirst("If-Match");
    if (ifMatch != null && !"*".equals(ifMatch.trim()) && !ifMatch.trim().equals(eTag)) {
      throw new Refusal(412, "-1, Microsoft.SharePoint.Client.ClientServiceException", "The request ETag value '"
          + ifMatch.trim() + "' does not match the object's ETag value '" + eTag + "'.");
    }
  }

  private Item addFolder(final Web web, final String url) {
    inWeb(web, url);
    parentFolder(url);
    if (items.containsKey(key(url))) {
      throw new Refusal(400, "-2130245363, Microsoft.SharePoint.SPException", "A file or folder with the name "
          + url + " already exists.");
    }
    return create(url, true, null);
  }

  private Item addFile(final Web web, final String url, final boolean overwrite, final byte[] content) {
    inWeb(web, url);
    parentFolder(url);
    final Item existing = items.get(key(url));
    if (existing != null && (existing.folder || !overwrite)) {
      throw new Refusal(400, "-2130575257, Microsoft.SharePoint.SPException", "A file with the name '"
          + url.substring(1) + "' already exists. It was last modified by SHAREPOINT\\system on "
          + time(existing.modified) + ".");
    }
    if (existing == null) {
      return create(url, false, content);
    }
    existing.content = content;
    existing.version++;
    existing.itemVersion++;
    existing.modified = Instant.now();
    return existing;
  }

  private void parentFolder(final String url) {
    final Item parent = items.get(key(url.substring(0, Math.max(1, url.lastIndexOf('/')))));
    if (parent == null || !parent.folder) {
      throw new Refusal(404, FILE_NOT_FOUND, "File Not Found.");
    }
  }

  private Item create(final String url, final boolean folder, final byte[] content) {
    final Item item = new Item(url, folder, content);
    final Library library = libraryOf(url);
    if (library != null) {
      item.itemId = library.nextItemId++;
      library.columns.forEach(column -> item.fields.putNull(column));
    }
    put(item);
    return item;
  }

  private void put(final Item item) {
    items.put(key(item.url), item);
  }

  private void delete(final Item item) {
    if (webs.containsKey(key(item.url)) || webs.values().stream()
        .anyMatch(web -> web.libraries.stream().anyMatch(library -> key(library.rootUrl).equals(key(item.url))))) {
      throw new Refusal(400, "-2130575330, Microsoft.SharePoint.SPException", "Cannot delete the root folder of a "
          + "site or list.");
    }
    items.keySet().removeIf(path -> path.equals(key(item.url)) || path.startsWith(key(item.url) + "/"));
  }

  /**
   * @return the folder or file at the URL
   * @throws Refusal 404 as SharePoint answers for a missing folder or file
   */
  private Item existing(final String url, final boolean folder) {
    final Item item = items.get(key(url));
    if (item == null || item.folder != folder) {
      throw folder ? new Refusal(404, FILE_NOT_FOUND, "File Not Found.")
          : new Refusal(404, "-2130575338, Microsoft.SharePoint.SPException", "The file " + url + " does not exist.");
    }
    return item;
  }

  /**
   * @return the server-relative URL of a path given to a web: as it is when it starts with "/",
   *     else under the web's URL; it must lie in that web, not in one of its subsites
   */
  private String resolve(final Web web, final String path) {
    final String url = path.startsWith("/") ? normalize(path) : join(web.url, path);
    inWeb(web, url);
    return url;
  }

  private void inWeb(final Web web, final String url) {
    if (webOf(url) != web) {
      throw new Refusal(400, "-2147024809, System.ArgumentException", "Value does not fall within the expected range.");
    }
  }

  private List<Item> children(final Item folder) {
    final List<Item> children = new ArrayList<>();
    final String prefix = "/".equals(folder.url) ? "/" : key(folder.url) + "/";
    for (final Map.Entry<String, Item> entry : items.entrySet()) {
      final String path = entry.getKey();
      if (path.startsWith(prefix) && path.length() > prefix.length() && path.indexOf('/', prefix.length()) < 0
          && webs.get(path) == null) {
        children.add(entry.getValue());
      }
    }
    return children;
  }

  /**
   * @return the web a server-relative URL lies in: the web with the longest URL it starts with
   */
  private Web webOf(final String url) {
    Web found = webs.get("/");
    for (final Web web : webs.values()) {
      if (key(url).equals(key(web.url)) || key(url).startsWith(key(web.url) + "/")) {
        if (found == null || web.url.length() > found.url.length()) {
          found = web;
        }
      }
    }
    return found;
  }

  /**
   * @return the web a subsite lies in, or null for the root web of a site collection
   */
  private Web parentWeb(final String url) {
    return siteCollection(url).equals(url) ? null : webOf(url.substring(0, Math.max(1, url.lastIndexOf('/'))));
  }

  private Library libraryOf(final String url) {
    for (final Library library : webOf(url).libraries) {
      if (key(url).startsWith(key(library.rootUrl) + "/")) {
        return library;
      }
    }
    return null;
  }

  /**
   * @return "/" for the webs of the root site collection, else the site collection's URL such as "/sites/team"
   */
  private static String siteCollection(final String webUrl) {
    final String[] parts = webUrl.split("/");
    return parts.length > 2 && ("sites".equalsIgnoreCase(parts[1]) || "teams".equalsIgnoreCase(parts[1]))
        ? "/" + parts[1] + "/" + parts[2] : "/";
  }

  private Entity web(final Call call, final Web web) {
    return new Entity("SP.Web", call.api(web.url) + "Web", null)
        .deferred("Lists").deferred("RootFolder").deferred("Webs")
        .put("Created", time(web.created))
        .put("Description", "")
        .put("Id", web.id.toString())
        .put("ServerRelativeUrl", web.url)
        .put("Title", web.title)
        .put("Url", call.absolute(web.url))
        .put("WebTemplate", "STS");
  }

  private Entity list(final Call call, final Web web, final Library library) {
    final long count = items.values().stream().filter(item -> item.library() == library).count();
    return new Entity("SP.List", call.api(web.url) + "Web/Lists(guid'" + library.id + "')", null)
        .deferred("Fields").deferred("Items").deferred("RootFolder")
        .put("BaseTemplate", 101)
        .put("Created", time(library.created))
        .put("EntityTypeName", library.entityTypeName())
        .put("Id", library.id.toString())
        .put("ItemCount", count)
        .put("ListItemEntityTypeFullName", library.itemType())
        .put("Title", library.title);
  }

  private Entity folder(final Call call, final Item folder, final Set<String> expand) {
    final Entity entity = new Entity("SP.Folder", call.api(webOf(folder.url).url)
        + "Web/GetFolderByServerRelativePath(decodedurl='" + folder.url.replace("'", "''") + "')", null);
    expandable(entity, expand, "Files", nested -> collection(children(folder), false, call, nested));
    expandable(entity, expand, "Folders", nested -> collection(children(folder), true, call, nested));
    expandable(entity, expand, "ListItemAllFields", nested -> folder.library() == null
        ? new Entity("SP.ListItem", null, null) : listItem(call, folder));
    return entity.deferred("ParentFolder")
        .put("Exists", true)
        .put("ItemCount", children(folder).size())
        .put("Name", folder.name())
        .put("ServerRelativeUrl", folder.url)
        .put("TimeCreated", time(folder.created))
        .put("TimeLastModified", time(folder.modified))
        .put("UniqueId", folder.uniqueId.toString())
        .put("WelcomePage", "");
  }

  private Entity file(final Call call, final Item file, final Set<String> expand) {
    final Entity entity = new Entity("SP.File", call.api(webOf(file.url).url)
        + "Web/GetFileByServerRelativePath(decodedurl='" + file.url.replace("'", "''") + "')", null);
    expandable(entity, expand, "ListItemAllFields", nested -> file.library() == null
        ? new Entity("SP.ListItem", null, null) : listItem(call, file));
    return entity
        .put("CheckInComment", "")
        .put("CheckOutType", 2)
        .put("ETag", file.eTag())
        .put("Exists", true)
        .put("Length", String.valueOf(file.content.length))
        .put("Level", 1)
        .put("MajorVersion", file.version)
        .put("MinorVersion", 0)
        .put("Name", file.name())
        .put("ServerRelativeUrl", file.url)
        .put("TimeCreated", time(file.created))
        .put("TimeLastModified", time(file.modified))
        .put("Title", file.fields.path("Title").asText(null))
        .put("UIVersion", file.version * 512)
        .put("UIVersionLabel", file.version + ".0")
        .put("UniqueId", file.uniqueId.toString());
  }

  private Entity listItem(final Call call, final Item item) {
    final Library library = item.library();
    final Entity entity = new Entity(library.itemType(), call.api(webOf(item.url).url) + "Web/Lists(guid'"
        + library.id + "')/Items(" + item.itemId + ")", item.itemETag())
        .deferred(item.folder ? "Folder" : "File")
        .put("FileSystemObjectType", item.folder ? 1 : 0)
        .put("Id", item.itemId)
        .put("ContentTypeId", item.folder ? "0x0120" : "0x0101");
    item.fields.fields().forEachRemaining(field -> entity.put(field.getKey(), field.getValue()));
    return entity
        .put("ID", item.itemId)
        .put("Created", time(item.created))
        .put("Modified", time(item.modified))
        .put("GUID", item.itemGuid.toString())
        .put("FileLeafRef", item.name())
        .put("FileRef", item.url);
  }

  private List<Entity> collection(final List<Item> children, final boolean folders, final Call call,
                                  final Set<String> expand) {
    final List<Entity> entities = new ArrayList<>();
    for (final Item child : children) {
      if (child.folder == folders) {
        entities.add(folders ? folder(call, child, expand) : file(call, child, expand));
      }
    }
    return entities;
  }

  /**
   * Puts the property expanded, with the $expand paths under it, when $expand names it; else deferred.
   */
  private static void expandable(final Entity entity, final Set<String> expand, final String name,
                                 final java.util.function.Function<Set<String>, Object> value) {
    final Set<String> nested = new LinkedHashSet<>();
    boolean expanded = false;
    for (final String path : expand) {
      if (path.equalsIgnoreCase(name)) {
        expanded = true;
      } else if (path.toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT) + "/")) {
        expanded = true;
        nested.add(path.substring(name.length() + 1));
      }
    }
    if (expanded) {
      entity.put(name, value.apply(nested));
    } else {
      entity.deferred(name);
    }
  }

  private static Refusal invalidExpression(final List<String> segments) {
    return new Refusal(400, INVALID_QUERY, "The expression \"" + String.join("/", segments) + "\" is not valid.");
  }

  private static void requireEnd(final List<String> rest, final List<String> segments) {
    if (!rest.isEmpty()) {
      throw invalidExpression(segments);
    }
  }

  /**
   * Splits "web/GetFolderByServerRelativePath(decodedurl='a/b')/Files" at the slashes outside quotes.
   */
  private static List<String> segments(final String path) {
    final List<String> segments = new ArrayList<>();
    final StringBuilder segment = new StringBuilder();
    boolean quoted = false;
    for (final char c : path.toCharArray()) {
      if (c == '\'') {
        quoted = !quoted;
      }
      if (c == '/' && !quoted) {
        segments.add(segment.toString());
        segment.setLength(0);
      } else {
        segment.append(c);
      }
    }
    if (segment.length() > 0) {
      segments.add(segment.toString());
    }
    return segments;
  }

  private static String key(final String url) {
    return normalize(url).toLowerCase(Locale.ROOT);
  }

  /**
   * @return the URL with one slash between its parts, a leading one and no trailing one
   */
  private static String normalize(final String url) {
    final String joined = ("/" + url.trim()).replaceAll("/+", "/");
    return joined.length() > 1 && joined.endsWith("/") ? joined.substring(0, joined.length() - 1) : joined;
  }

  private static String join(final String base, final String path) {
    return normalize(base + "/" + path);
  }

  private static String time(final Instant instant) {
    return DateTimeFormatter.ISO_INSTANT.format(instant.truncatedTo(ChronoUnit.SECONDS));
  }

  private static JsonNode load() {
    try (InputStream in = SharePointServer.class.getClassLoader().getResourceAsStream(DATA)) {
      if (in == null) {
        throw new IllegalStateException("Missing " + DATA);
      }
      return Http.JSON.readTree(in);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * One request: its method (X-HTTP-Method of a POST counts), host, body, $select and $expand, and
   * the OData form its Accept header asks for.
   */
  private static final class Call {

    private final HttpExchange exchange;
    private final String method;
    private final String host;
    private final boolean verbose;
    private final Set<String> select = new LinkedHashSet<>();
    private final Set<String> expand = new LinkedHashSet<>();
    private byte[] body;

    Call(final HttpExchange exchange) {
      this.exchange = exchange;
      final String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method");
      final String requested = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
      this.method = "POST".equals(requested) && override != null ? override.trim().toUpperCase(Locale.ROOT) : requested;
      final String hostHeader = exchange.getRequestHeaders().getFirst("Host");
      this.host = hostHeader == null ? "" : hostHeader.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
      final String accept = exchange.getRequestHeaders().getFirst("Accept");
      // An Accept header without odata=verbose is answered in the nometadata form. That includes
      // application/json and odata=minimalmetadata, which is SharePoint Online's default and
      // carries odata.type, odata.id and odata.editLink properties that this stub never writes.
      this.verbose = accept != null && accept.toLowerCase(Locale.ROOT).contains("odata=verbose");
      // $select and $expand are the only query options read. $filter, $top, $orderby, $skiptoken
      // and the other OData options that SharePoint honours are ignored, so a filtered or limited
      // query gets the full, unsorted result here.
      final Map<String, String> query = Http.query(exchange);
      list(query.get("$select"), select);
      list(query.get("$expand"), expand);
    }

    private static void list(final String value, final Set<String> into) {
      if (value != null) {
        for (final String part : value.split(",")) {
          if (!part.trim().isEmpty()) {
            into.add(part.trim());
          }
        }
      }
    }

    byte[] body() throws IOException {
      if (body == null) {
        body = Http.bytes(exchange);
      }
      return body;
    }

    JsonNode json() throws IOException {
      final byte[] bytes = body();
      try {
        // SharePoint also takes JSON written with single quotes.
        return bytes.length == 0 ? Http.JSON.createObjectNode()
            : Http.JSON.reader().with(JsonReadFeature.ALLOW_SINGLE_QUOTES.mappedFeature()).readTree(bytes);
      } catch (IOException e) {
        throw new Refusal(400, INVALID_QUERY, "Invalid JSON. A token was not recognized in the JSON content.");
      }
    }

    String absolute(final String url) {
      return "https://" + host + ("/".equals(url) ? "" : url);
    }

    String api(final String webUrl) {
      return absolute(webUrl) + "/_api/";
    }

    void expectGet(final String type) {
      expectMethod("GET", type);
    }

    void expectMethod(final String expected, final String type) {
      if (!expected.equals(method)) {
        throw new Refusal(400, INVALID_QUERY, "The type " + type + " does not support HTTP " + method + " method.");
      }
    }

    /**
     * Sends one entity, verbose as {"d": {...}} (or {"d": {wrapper: {...}}}), else as it is.
     */
    void send(final int status, final String wrapper, final Entity entity) throws IOException {
      ObjectNode body = entity.render(verbose, select);
      if (wrapper != null && verbose) {
        body = Http.JSON.createObjectNode().set(wrapper, body);
      }
      sendBody(status, verbose ? Http.JSON.createObjectNode().set("d", body) : body);
    }

    void sendCollection(final List<Entity> entities) throws IOException {
      final ArrayNode array = Http.JSON.createArrayNode();
      entities.forEach(entity -> array.add(entity.render(verbose, select)));
      sendBody(200, verbose ? Http.JSON.createObjectNode().set("d", Http.JSON.createObjectNode().set("results", array))
          : Http.JSON.createObjectNode().set("value", array));
    }

    void sendEmpty(final int status) throws IOException {
      Http.sendEmpty(exchange, status);
    }

    void error(final int status, final String code, final String message) throws IOException {
      final Map<String, Object> error = Http.map("code", code, "message", Http.map("lang", "en-US", "value", message));
      sendBody(status, Http.map(verbose ? "error" : "odata.error", error));
    }

    private void sendBody(final int status, final Object body) throws IOException {
      Http.sendJson(exchange, status, verbose ? "application/json;odata=verbose;charset=utf-8"
          : "application/json;odata=nometadata;streaming=true;charset=utf-8", body);
    }
  }

  /**
   * An OData function or property segment such as "AddUsingPath(decodedurl='a''b',overwrite=true)":
   * its lower-case name and its arguments, unquoted.
   */
  private static final class Function {

    private final String name;
    private final List<String> arguments = new ArrayList<>();
    private final Map<String, String> named = new LinkedHashMap<>();

    Function(final String segment) {
      final int open = segment.indexOf('(');
      if (open < 0 || !segment.endsWith(")")) {
        name = segment.toLowerCase(Locale.ROOT);
        return;
      }
      name = segment.substring(0, open).toLowerCase(Locale.ROOT);
      final String inside = segment.substring(open + 1, segment.length() - 1);
      final StringBuilder argument = new StringBuilder();
      boolean quoted = false;
      for (int i = 0; i <= inside.length(); i++) {
        final char c = i < inside.length() ? inside.charAt(i) : ',';
        if (c == '\'') {
          quoted = !quoted;
        }
        if (c == ',' && !quoted) {
          if (argument.length() > 0) {
            add(argument.toString().trim());
          }
          argument.setLength(0);
        } else {
          argument.append(c);
        }
      }
    }

    private void add(final String argument) {
      final int equals = argument.indexOf('=');
      final boolean isNamed = equals > 0 && !argument.startsWith("'");
      final String value = unquote(isNamed ? argument.substring(equals + 1).trim() : argument);
      if (isNamed) {
        named.put(argument.substring(0, equals).trim().toLowerCase(Locale.ROOT), value);
      }
      arguments.add(value);
    }

    private static String unquote(final String literal) {
      if (literal.length() >= 2 && literal.startsWith("'") && literal.endsWith("'")) {
        return literal.substring(1, literal.length() - 1).replace("''", "'");
      }
      if (literal.startsWith("guid'") && literal.endsWith("'")) {
        return literal.substring(5, literal.length() - 1);
      }
      return literal;
    }

    String named(final String parameter) {
      return named.get(parameter);
    }

    /**
     * @return the named argument, else the one at the position
     */
    String argument(final int position, final String parameter) {
      final String value = named.containsKey(parameter) ? named.get(parameter)
          : position < arguments.size() ? arguments.get(position) : null;
      if (value == null) {
        throw new Refusal(400, INVALID_QUERY, "The parameter " + parameter + " does not exist in method " + name + ".");
      }
      return value;
    }

    String pathArgument() {
      return argument(0, name.endsWith("path") ? "decodedurl" : "serverrelativeurl");
    }
  }

  /**
   * An entity as SharePoint's OData writes it: type, URI, ETag, and properties that are values,
   * entities, lists of entities or deferred (a link, only in the verbose form).
   */
  private static final class Entity {

    private static final Object DEFERRED = new Object();

    private final String type;
    private final String uri;
    private final String eTag;
    private final Map<String, Object> properties = new LinkedHashMap<>();

    Entity(final String type, final String uri, final String eTag) {
      this.type = type;
      this.uri = uri;
      this.eTag = eTag;
    }

    Entity put(final String name, final Object value) {
      properties.put(name, value);
      return this;
    }

    Entity deferred(final String name) {
      properties.put(name, DEFERRED);
      return this;
    }

    ObjectNode render(final boolean verbose, final Set<String> select) {
      final ObjectNode node = Http.JSON.createObjectNode();
      if (verbose) {
        final ObjectNode metadata = node.putObject("__metadata");
        if (uri != null) {
          metadata.put("id", uri).put("uri", uri);
        }
        if (eTag != null) {
          metadata.put("etag", eTag);
        }
        metadata.put("type", type);
      }
      for (final Map.Entry<String, Object> property : properties.entrySet()) {
        final String name = property.getKey();
        final Object value = property.getValue();
        // A $select entry matches a property only by its whole name. A path such as "Files/Name",
        // which SharePoint uses together with $expand=Files to pick properties of the expanded
        // entity, matches nothing here: the Files property is left out entirely, and expanded
        // entities always render all of their own properties.
        if (!select.isEmpty() && select.stream().noneMatch(name::equalsIgnoreCase)) {
          continue;
        }
        if (value == DEFERRED) {
          if (verbose && uri != null) {
            node.putObject(name).putObject("__deferred").put("uri", uri + "/" + name);
          }
        } else if (value instanceof Entity) {
          node.set(name, ((Entity) value).render(verbose, Collections.emptySet()));
        } else if (value instanceof List) {
          final ArrayNode array = Http.JSON.createArrayNode();
          for (final Object item : (List<?>) value) {
            array.add(((Entity) item).render(verbose, Collections.emptySet()));
          }
          if (verbose) {
            node.putObject(name).set("results", array);
          } else {
            node.set(name, array);
          }
        } else {
          node.set(name, Http.JSON.valueToTree(value));
        }
      }
      return node;
    }
  }

  private static final class Web {

    private final String url;
    private final String title;
    /**
     * Ids, GUIDs and creation times of webs, libraries and items are made anew each time the stub
     * starts. They therefore differ from run to run, while SharePoint keeps them with the object
     * for its whole life.
     */
    private final UUID id = UUID.randomUUID();
    private final Instant created = Instant.now();
    private final List<Library> libraries = new ArrayList<>();

    Web(final String url, final String title) {
      this.url = normalize(url);
      this.title = title;
    }
  }

  /**
   * A document library: its list title, its root folder's URL, and the columns of its items.
   */
  private static final class Library {

    private final String title;
    private final String rootUrl;
    private final List<String> columns;
    private final UUID id = UUID.randomUUID();
    private final Instant created = Instant.now();
    private int nextItemId = 1;

    Library(final String title, final String rootUrl, final List<String> columns) {
      this.title = title;
      this.rootUrl = rootUrl;
      this.columns = columns;
    }

    /**
     * @return the name SharePoint gives the list's entity type, such as "Shared_x0020_Documents"
     */
    String entityTypeName() {
      return rootUrl.substring(rootUrl.lastIndexOf('/') + 1).replace(" ", "_x0020_");
    }

    String itemType() {
      return "SP.Data." + entityTypeName() + "Item";
    }
  }

  /**
   * A folder or file, with its list item when it lies in a library.
   */
  private final class Item {

    private final String url;
    private final boolean folder;
    private final UUID uniqueId = UUID.randomUUID();
    private final UUID itemGuid = UUID.randomUUID();
    private final Instant created = Instant.now();
    private final ObjectNode fields = Http.JSON.createObjectNode();
    private Instant modified = created;
    private byte[] content;
    private int version = 1;
    private int itemId;
    private int itemVersion = 1;

    Item(final String url, final boolean folder, final byte[] content) {
      this.url = normalize(url);
      this.folder = folder;
      this.content = content;
    }

    String name() {
      return "/".equals(url) ? "" : url.substring(url.lastIndexOf('/') + 1);
    }

    Library library() {
      return libraryOf(url);
    }

    String eTag() {
      return "\"{" + uniqueId.toString().toUpperCase(Locale.ROOT) + "}," + version + "\"";
    }

    String itemETag() {
      return "\"" + itemVersion + "\"";
    }
  }

  private static final class Digest {

    private final String principal;
    private final String siteCollection;
    private final Instant expiresAt;

    Digest(final String principal, final String siteCollection, final Instant expiresAt) {
      this.principal = principal;
      this.siteCollection = siteCollection;
      this.expiresAt = expiresAt;
    }
  }

  /**
   * A request SharePoint refuses: the status and the error's code and message.
   */
  private static final class Refusal extends RuntimeException {

    private final int status;
    private final String code;

    Refusal(final int status, final String code, final String message) {
      // Stack traces and suppression are turned off. A Refusal only carries the status, code and
      // message that handle turns into SharePoint's JSON error form.
      super(message, null, false, false);
      this.status = status;
      this.code = code;
    }
  }
}
