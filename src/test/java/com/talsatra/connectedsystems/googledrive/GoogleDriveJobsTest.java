/*
 * Runs each Google Drive integration end to end through PluginHost, feeding it jobs built as maps
 * of connected-system and integration values and reading the execute section of the output. The
 * helpers build on each other: job builds the map, execute runs it and requires that the output
 * has no top-level error, run also requires success and returns the result, and error requires
 * failure and returns the error. Builders such as folder, doc, upload, list and download chain
 * these runs to set up Drive content, so tests make fresh folders and assert only on what they
 * created.
 */
package com.talsatra.connectedsystems.googledrive;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.PluginHost;

/**
 * Runs each Google Drive job through the platform stand-in against the Drive stand-in. Jobs share
 * one Drive, so each test makes its own folders and files.
 */
class GoogleDriveJobsTest {

  private static final String TEMPLATES = "com.talsatra.connectedsystems.googledrive.templates.";
  private static final String DOC_TEXT = "Quarterly report\nRevenue grew 12% in Q2.";
  /**
   * Number of the folder under target/documents where downloads are saved; download rebuilds paths
   * from it.
   */
  private static final long FOLDER = 7;

  @TempDir
  Path temp;

  @Test
  void connectedSystemSignsInWithItsClient() {
    // Removing the integration keys leaves a job for the connected system alone, and the test then
    // reads only its oauth and descriptor sections.
    final Map<String, Object> job = new LinkedHashMap<>(job("CreateFolderIntegration", Collections.emptyMap()));
    job.remove("integration");
    job.remove("integrationValues");
    final Map<String, Object> output = PluginHost.run(job);
    final Map<String, Object> oauth = map(output, "oauth");
    assertEquals("604218791730-talsatra.apps.googleusercontent.com", oauth.get("clientId"));
    assertEquals("https://www.googleapis.com/oauth2/v4/token", oauth.get("tokenUrl"));
    assertNotNull(oauth.get("accessToken"));
    final List<Map<String, Object>> fields = list(map(map(output, "connectedSystem"), "descriptor"), "fields");
    assertEquals("Client ID", fields.get(1).get("label"));
  }

  @Test
  void createFolderPutsItInTheParent() {
    final String parent = folder("root");
    final Map<String, Object> created = run("CreateFolderIntegration", Map.of("parentIdForFolder", parent, "folderName", "Reports"));
    assertEquals("application/vnd.google-apps.folder", created.get("mimeType"));
    // A fresh parent makes the listing contain exactly the one created folder.
    assertEquals(List.of(created.get("id")), ids(list(parent, null, null)));
  }

  @Test
  void requestDetailsDoNotShowTheAccessToken() {
    final Map<String, Object> output = PluginHost.run(job("CreateFolderIntegration", Map.of("folderName", "Reports")));
    final Map<String, Object> request = map(map(map(output, "execute"), "diagnostic"), "request");
    assertEquals("Google Drive v3", request.get("API"));
    // The access token must not appear as any value of the request diagnostic, while the API name
    // does.
    assertFalse(request.containsValue(map(output, "oauth").get("accessToken")));
  }

  @Test
  void createGoogleDocConvertsTheText() {
    final String folder = folder("root");
    final Map<String, Object> doc = doc(folder, "Summary");
    assertEquals("application/vnd.google-apps.document", doc.get("mimeType"));
    // Exporting the new doc as txt gives back DOC_TEXT exactly, newline included.
    assertEquals(DOC_TEXT, text(download(doc.get("id"), "txt")));
  }

  @Test
  void uploadFileKeepsTheDocumentsName() throws IOException {
    // upload always writes a file called revenue.csv, so both the name and the text/csv type come
    // from that file.
    final Map<String, Object> file = upload(folder("root"), "North,120\n".getBytes(StandardCharsets.UTF_8));
    assertEquals("revenue.csv", file.get("name"));
    assertEquals("text/csv", file.get("mimeType"));
  }

  @Test
  void queryRunsTheRawQueryWithTheFieldsAsked() {
    final String folder = folder("root");
    // Putting the folder ID in the name makes the query match only this doc, even though all tests
    // share one Drive.
    final Object id = doc(folder, "Budget " + folder).get("id");
    final Map<String, Object> result = run("QueryIntegration",
        Map.of("query", "name = 'Budget " + folder + "' and trashed = false", "fileMetadata", "id, parents"));
    // fileMetadata limits each returned file to its id and parents fields.
    assertEquals(List.of(Map.of("id", id, "parents", List.of(folder))), result.get("files"));
  }

  @Test
  void findFileSearchesTheFullTextWithQuotesEscaped() {
    // The apostrophe checks that quotes in the search text are escaped, and the random suffix
    // limits the matches to this one doc.
    final String word = "o'clock-" + UUID.randomUUID();
    final String folder = folder("root");
    run("CreateGoogleDocIntegration", Map.of("inputText", "Meeting at ten " + word, "docFileName", "Notes", "parentId", folder));
    assertEquals(List.of("Notes"), list(run("FindFileIntegration", Map.of("fullText", word)), "files").stream()
        .map(file -> file.get("name")).collect(Collectors.toList()));
  }

  @Test
  void listFolderContentsPagesThroughTheFolder() {
    final String folder = folder("root");
    doc(folder, "A");
    doc(folder, "B");
    doc(folder, "C");
    // A page size of 2 over three docs gives a full first page and a token; the second page holds
    // only C and has no further token.
    final Map<String, Object> first = list(folder, 2, null);
    assertEquals(2, list(first, "files").size());
    final Map<String, Object> second = list(folder, 2, (String) first.get("nextPageToken"));
    assertEquals(List.of("C"), list(second, "files").stream().map(file -> file.get("name")).collect(Collectors.toList()));
    assertNull(second.get("nextPageToken"));
  }

  @Test
  void copyFilePlacesTheNamedCopyInTheFolder() {
    final Object original = doc(folder("root"), "Plan").get("id");
    final String target = folder("root");
    final Map<String, Object> copy = run("CopyFileIntegration",
        Map.of("fileIdCopy", original, "fileNameCopy", "Plan v2", "folderIdCopy", target));
    assertEquals("Plan v2", copy.get("name"));
    assertEquals(List.of(copy.get("id")), ids(list(target, null, null)));
    // The copy keeps the original's content.
    assertEquals(DOC_TEXT, text(download(copy.get("id"), "txt")));
  }

  @Test
  void manageFileLocationMovesTheFile() {
    final String from = folder("root");
    final String to = folder("root");
    final Object id = doc(from, "Moving").get("id");
    run("ManageFileLocationIntegration", Map.of("fileId", id, "parentFoldersIds", from, "destinationFoldersIds", to));
    // The move takes the file out of the old parent and puts it in the new one.
    assertEquals(List.of(), ids(list(from, null, null)));
    assertEquals(List.of(id), ids(list(to, null, null)));

    // The same file with neither folder list given must fail instead of succeeding.
    final Map<String, Object> error = error(execute("ManageFileLocationIntegration", Map.of("fileId", id)));
    assertEquals("No folder IDs", error.get("title"));
  }

  @Test
  void downloadFileSavesFilesAndExportsDocs() throws IOException {
    final byte[] content = "North,120\n".getBytes(StandardCharsets.UTF_8);
    // Without a fileType, an uploaded file downloads byte for byte as it was uploaded.
    assertArrayEquals(content, Files.readAllBytes(download(upload(folder("root"), content).get("id"), null)));

    final Object doc = doc(folder("root"), "Export " + UUID.randomUUID()).get("id");
    final Path docx = download(doc, null);
    // A Google Doc with no fileType is exported as .docx, and a first zip entry of
    // [Content_Types].xml shows that it is an Office Open XML package.
    assertTrue(docx.toString().endsWith(".docx"));
    try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(docx))) {
      assertEquals("[Content_Types].xml", zip.getNextEntry().getName());
    }
    // The fileType is accepted in upper case, and the RTF export ends the paragraph with the \par
    // control word.
    assertTrue(text(download(doc, "RTF")).contains("Revenue grew 12% in Q2.\\par"));
  }

  @Test
  void driveErrorsBecomeTheMappedIntegrationErrors() {
    // For an ID that Drive does not know, the 404 status and reason form the message and Drive's
    // own explanation appears in the detail.
    Map<String, Object> error = error(execute("DownloadFileIntegration", Map.of("fileId", "1NoSuchFile", "folder", FOLDER)));
    assertEquals("Google Drive answered with status 404: Not Found.", error.get("message"));
    assertTrue(((String) error.get("detail")).contains("File not found: 1NoSuchFile."));

    // A folder ID is refused as not a file.
    error = error(execute("DownloadFileIntegration", Map.of("fileId", folder("root"), "folder", FOLDER)));
    assertEquals("Not a file", error.get("title"));

    final Object doc = doc(folder("root"), "Sheet").get("id");
    // bmp fails as an invalid file type, while XLSX fails with the conversion message in the
    // detail.
    error = error(execute("DownloadFileIntegration", Map.of("fileId", doc, "fileType", "bmp", "folder", FOLDER)));
    assertEquals("Invalid file type", error.get("title"));
    error = error(execute("DownloadFileIntegration", Map.of("fileId", doc, "fileType", "XLSX", "folder", FOLDER)));
    assertTrue(((String) error.get("detail")).contains("The requested conversion is not supported."));
  }

  @Test
  void anInvalidTokenIsRenewedAndTheJobRunAgain() {
    final Map<String, Object> job = new LinkedHashMap<>(job("CreateFolderIntegration", Map.of("folderName", "Again")));
    // A refused token must make the platform renew it and run the job again, which shows as an
    // attempt count of 2.
    job.put("accessToken", "ya29.revoked");
    final Map<String, Object> execute = map(PluginHost.run(job), "execute");
    assertEquals(2, execute.get("attempt"));
    assertEquals(true, execute.get("success"));
  }

  @Test
  void onlyTheDownloadReadsResponsesOverTenMegabytes() throws IOException {
    // Uses 11 MB of filler, one megabyte over the 10 MB ceiling of ordinary responses.
    final byte[] large = new byte[11 * 1024 * 1024];
    Arrays.fill(large, (byte) 'a');
    final Object id = upload(folder("root"), large).get("id");
    // The download returns the whole file, so the 10 MB ceiling does not apply to it.
    assertEquals(large.length, Files.size(download(id, null)));

    // ISO-8859-1 turns each byte into one character, so the copy's name is 11 MB long; it comes
    // back in the copy's metadata and pushes that response over 10 MB.
    final Map<String, Object> error = error(execute("CopyFileIntegration",
        Map.of("fileIdCopy", id, "fileNameCopy", new String(large, StandardCharsets.ISO_8859_1))));
    assertEquals("The response from Google Drive is larger than 10 MB.", error.get("message"));
  }

  private String folder(final String parent) {
    // Every folder gets the name Folder, so callers tell folders apart only by the returned ID.
    return (String) run("CreateFolderIntegration", Map.of("parentIdForFolder", parent, "folderName", "Folder")).get("id");
  }

  private Map<String, Object> doc(final String parent, final String name) {
    return run("CreateGoogleDocIntegration", Map.of("inputText", DOC_TEXT, "docFileName", name, "parentId", parent));
  }

  private Map<String, Object> upload(final String parent, final byte[] content) throws IOException {
    // A new random directory for each upload lets every file be named revenue.csv without
    // clashing.
    final Path file = Files.createDirectories(temp.resolve(UUID.randomUUID().toString())).resolve("revenue.csv");
    Files.write(file, content);
    return run("UploadFileIntegration", Map.of("parentId", parent, "file", Map.of("document", file.toString())));
  }

  private Map<String, Object> list(final String folder, final Integer pageSize, final String pageToken) {
    // Paging values are added only when a pageSize is given, and a pageToken only together with a
    // pageSize; list(folder, null, null) sends no paging configuration.
    final Map<String, Object> values = new LinkedHashMap<>(Map.of("folderId", folder));
    if (pageSize != null) {
      values.put("pagingConfig", true);
      values.put("pageSize", pageSize);
      if (pageToken != null) {
        values.put("pageToken", pageToken);
      }
    }
    return run("ListFolderContentsIntegration", values);
  }

  private Path download(final Object fileId, final String fileType) {
    final Map<String, Object> values = new LinkedHashMap<>(Map.of("fileId", fileId, "folder", FOLDER));
    if (fileType != null) {
      values.put("fileType", fileType);
    }
    final Map<String, Object> document = map(run("DownloadFileIntegration", values), "document");
    // The integration reports only the saved file's name, so the path under
    // target/documents/FOLDER is rebuilt here.
    return Paths.get("target", "documents", String.valueOf(FOLDER), (String) document.get("fileName"));
  }

  private static String text(final Path file) {
    try {
      return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    } catch (IOException e) {
      // An unreadable file fails the test as an AssertionError, so callers do not have to handle a
      // checked exception.
      throw new AssertionError(e);
    }
  }

  private static List<Object> ids(final Map<String, Object> fileList) {
    return list(fileList, "files").stream().map(file -> file.get("id")).collect(Collectors.toList());
  }

  private static Map<String, Object> run(final String integration, final Map<String, Object> values) {
    final Map<String, Object> execute = execute(integration, values);
    // The failure message shows the execute error, so a failed setup step says why it failed.
    assertEquals(true, execute.get("success"), () -> String.valueOf(execute.get("error")));
    return map(execute, "result");
  }

  private static Map<String, Object> execute(final String integration, final Map<String, Object> values) {
    final Map<String, Object> output = PluginHost.run(job(integration, values));
    assertFalse(output.containsKey("error"), () -> String.valueOf(output.get("error")));
    return map(output, "execute");
  }

  private static Map<String, Object> error(final Map<String, Object> execute) {
    assertEquals(false, execute.get("success"));
    return map(execute, "error");
  }

  /**
   * Each job names the connected system template and its client credentials, and the integration's
   * class name is its simple name appended to TEMPLATES.
   */
  private static Map<String, Object> job(final String integration, final Map<String, Object> values) {
    final Map<String, Object> job = new LinkedHashMap<>();
    job.put("connectedSystem", TEMPLATES + "GoogleDriveConnectedSystem");
    final Map<String, Object> connectedSystemValues = new LinkedHashMap<>();
    connectedSystemValues.put("clientID", "604218791730-talsatra.apps.googleusercontent.com");
    connectedSystemValues.put("clientSecret", "GOCSPX-talsatra-drive-secret");
    job.put("connectedSystemValues", connectedSystemValues);
    job.put("integration", TEMPLATES + integration);
    job.put("integrationValues", values);
    return job;
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> map(final Map<String, Object> map, final String key) {
    // These are unchecked casts of the loosely typed output, and a missing key gives null.
    return (Map<String, Object>) map.get(key);
  }

  @SuppressWarnings("unchecked")
  private static List<Map<String, Object>> list(final Map<String, Object> map, final String key) {
    return (List<Map<String, Object>>) map.get(key);
  }
}
