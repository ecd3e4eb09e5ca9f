package com.talsatra.integration.sharepoint.function;

import static com.talsatra.integration.sap.SapJobsTest.at;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.PluginHost;

/**
 * The older SharePoint expression functions as the platform calls them, against the SharePoint
 * stand-in's team site. The stand-in lives as long as the test JVM, so each test works in a
 * folder of its own.
 */
public class SharePointJobsTest {

  public static final String SITE = "https://contoso.sharepoint.com";
  static final String FUNCTION = "com.talsatra.integration.sharepoint.function.";
  static final String INVOKE = "SharePointInvoke#sharepointinvoke_talsatra_internal";
  static final Map<String, Object> CREDENTIALS = Map.of(
      "SP_TEAM", Map.of("username", "sp.integration", "password", "Spring-2026-integration", "domain", "contoso"),
      "SP_BAD", Map.of("username", "sp.integration", "password", "wrong-password", "domain", "contoso"));

  @TempDir
  Path temp;

  /** Runs the function with its {@code @Parameter} arguments in order, plus the job's other keys. */
  public static Map<String, Object> run(final Map<String, Object> job, final String function, final Object... arguments) {
    final Map<String, Object> all = new LinkedHashMap<String, Object>(job);
    all.put("function", FUNCTION + function);
    all.put("arguments", Arrays.asList(arguments));
    all.putIfAbsent("credentials", CREDENTIALS);
    return PluginHost.run(all);
  }

  static Map<String, Object> invoke(final String key, final String method, final String queryUrl, final Object params) {
    return run(Map.of(), INVOKE, key, SITE, "/sites/team", 443, queryUrl, method, 10000, 3, params);
  }

  static String folder(final String name) {
    return "/_api/web/GetFolderByServerRelativeUrl('Shared%20Documents/" + name + "')";
  }

  static Map<String, Object> newFolder(final String function, final String name) {
    return run(Map.of(), function, "SP_TEAM", SITE, "/sites/team", 443, "/_api/web/folders", "POST", 10000, 3,
        Map.of("__metadata", Map.of("type", "SP.Folder"), "ServerRelativeUrl", "Shared Documents/" + name));
  }

  @Test
  void invokeGetsAndWritesThroughTheSite() {
    final String name = UUID.randomUUID().toString();
    final Map<String, Object> created = newFolder(INVOKE, name);
    assertEquals("/sites/team/Shared Documents/" + name, at(created, "result", "result", "d", "ServerRelativeUrl"));

    final Map<String, Object> merged = invoke("SP_TEAM", "merge", folder(name) + "/ListItemAllFields",
        Map.of("__metadata", Map.of("type", "SP.Data.Shared_x0020_DocumentsItem"), "Title", "Minutes", "Owner", "alice"));
    assertEquals(Arrays.asList(true, null), Arrays.asList(at(merged, "result", "success"), at(merged, "result", "result")));
    final Map<String, Object> item = invoke("SP_TEAM", "GET", folder(name) + "/ListItemAllFields?$select=Title,Owner", null);
    assertEquals(List.of("Minutes", "alice"), List.of(at(item, "result", "result", "d", "Title"), at(item, "result", "result", "d", "Owner")));

    assertEquals(true, at(invoke("SP_TEAM", "DELETE", folder(name), null), "result", "success"));
    final Map<String, Object> gone = invoke("SP_TEAM", "GET", folder(name), null);
    final String message = at(gone, "result", "error", "message");
    assertTrue(message.startsWith("HTTP/1.1 404 Not Found , ") && message.contains("File Not Found."), message);
  }

  @Test
  void invokeWriterRunsTheCallWhenExecuted() {
    final String name = UUID.randomUUID().toString();
    assertEquals("executed", newFolder("SharePointInvokeWriter#sharepointinvokewriter_talsatra_internal", name).get("writer"));
    assertEquals(name, at(invoke("SP_TEAM", "GET", folder(name), null), "result", "result", "d", "Name"));
  }

  @Test
  void uploadSendsThePlatformDocumentToTheFolder() throws Exception {
    final String name = UUID.randomUUID().toString();
    newFolder(INVOKE, name);
    final Path document = Files.writeString(temp.resolve("minutes.txt"), "Decisions: ship 2.4 on Friday.\n");
    final Map<String, Object> uploaded = run(Map.of("documents", Map.of("7001", document.toString())),
        "SharePointUploadFile#sharepointuploadfile_talsatra_internal", "SP_TEAM", SITE, "/sites/team", 443, 10000, 3,
        folder(name) + "/Files/add(url='minutes.txt',overwrite=true)", "7001");
    assertEquals("executed", uploaded.get("writer"));
    final Map<String, Object> file = invoke("SP_TEAM", "GET", "/_api/web/GetFileByServerRelativeUrl('/sites/team/Shared%20Documents/"
        + name + "/minutes.txt')", null);
    assertEquals("31", at(file, "result", "result", "d", "Length"));
  }

  @Test
  void downloadSavesTheFileIntoThePlatformFolder() throws Exception {
    final Map<String, Object> downloaded = run(Map.of("contentRoot", temp.toString()),
        "SharePointDownloadFile#sharepointdownloadfile_talsatra_internal", "SP_TEAM", SITE, 443, 10000, 3,
        "/sites/team/_api/web/GetFileByServerRelativeUrl('/sites/team/Shared%20Documents/Agenda.txt')/$value", "42", "Agenda.txt");
    assertEquals(Map.of("id", 1L, "folder", 42L, "fileName", "Agenda.txt", "file", temp.resolve("42/1/Agenda.txt").toString()),
        at(downloaded, "documents", 0));
    assertEquals("Weekly meeting agenda.\n", Files.readString(temp.resolve("42/1/Agenda.txt"), StandardCharsets.UTF_8));
  }

  @Test
  void aWrongPasswordIsTheErrorResultOrThrownFromTheWriter() {
    final Map<String, Object> read = invoke("SP_BAD", "GET", "/_api/web", null);
    assertEquals(false, at(read, "result", "success"));
    assertEquals("HTTP/1.1 401 Unauthorized , 401 UNAUTHORIZED", at(read, "result", "error", "message"));
    final Map<String, Object> download = run(Map.of("contentRoot", temp.toString()),
        "SharePointDownloadFile#sharepointdownloadfile_talsatra_internal", "SP_BAD", SITE, 443, 10000, 3,
        "/sites/team/_api/web/GetFileByServerRelativeUrl('/sites/team/Shared%20Documents/Agenda.txt')/$value", "42", "Agenda.txt");
    assertEquals("HTTP/1.1 401 Unauthorized , Attempting to retrieve file: Agenda.txt", at(download, "error", "message"));
    assertNull(download.get("documents"));
  }
}
