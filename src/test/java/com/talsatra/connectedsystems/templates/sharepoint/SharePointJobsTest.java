package com.talsatra.connectedsystems.templates.sharepoint;

import static com.talsatra.connectedsystems.templates.sharepoint.SharePointJobs.CERTIFICATE;
import static com.talsatra.connectedsystems.templates.sharepoint.SharePointJobs.CLIENT_SECRET;
import static com.talsatra.connectedsystems.templates.sharepoint.SharePointJobs.KEY_PASSWORD;
import static com.talsatra.connectedsystems.templates.sharepoint.SharePointJobs.OAUTH;
import static com.talsatra.connectedsystems.templates.sharepoint.SharePointJobs.SITE;
import static com.talsatra.connectedsystems.templates.sharepoint.SharePointJobs.TENANT;
import static com.talsatra.connectedsystems.templates.sharepoint.SharePointJobs.at;
import static com.talsatra.connectedsystems.templates.sharepoint.SharePointJobs.certificate;
import static com.talsatra.connectedsystems.templates.sharepoint.SharePointJobs.clientSecret;
import static com.talsatra.connectedsystems.templates.sharepoint.SharePointJobs.error;
import static com.talsatra.connectedsystems.templates.sharepoint.SharePointJobs.execute;
import static com.talsatra.connectedsystems.templates.sharepoint.SharePointJobs.job;
import static com.talsatra.connectedsystems.templates.sharepoint.SharePointJobs.names;
import static com.talsatra.connectedsystems.templates.sharepoint.SharePointJobs.oauth;
import static com.talsatra.connectedsystems.templates.sharepoint.SharePointJobs.run;
import static com.talsatra.connectedsystems.templates.sharepoint.SharePointJobs.succeeded;
import static com.talsatra.connectedsystems.templates.sharepoint.SharePointJobs.testConnection;
import static com.talsatra.connectedsystems.templates.sharepoint.SharePointJobs.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The SharePoint connected systems and integrations as the platform runs them, against the
 * SharePoint, ACS and Entra ID stand-ins.
 */
class SharePointJobsTest {

  @TempDir
  Path folder;

  @Test
  void oauthConnectedSystemSignsInAndListsAFolder() {
    final Map<String, Object> output = run(job(OAUTH, oauth(), "ListFolderContentsIntegrationTemplate",
        "folderPath", "/Shared Documents/"));

    assertEquals("https://login.microsoftonline.com/" + TENANT + "/oauth2/authorize?resource=https%3A%2F%2Fcontoso.sharepoint.com",
        at(output, "oauth", "authUrl"));
    assertEquals("https://login.microsoftonline.com/" + TENANT + "/oauth2/token", at(output, "oauth", "tokenUrl"));
    final Map<String, Object> result = at(output, "execute", "result");
    assertTrue(names(result, "Folders").contains("Reports"), String.valueOf(result));
    assertTrue(names(result, "Files").contains("Welcome.txt"), String.valueOf(result));
  }

  @Test
  void clientCredentialsTestConnection() {
    assertEquals(Map.of("success", true, "errors", List.of()), testConnection(CLIENT_SECRET, clientSecret()));

    final Map<String, Object> wrongSecret = clientSecret();
    wrongSecret.put("clientSecret", "wrong");
    assertEquals(List.of("Invalid client secret\nError codes: 7000215\nAADSTS7000215: Invalid client secret provided."),
        testConnection(CLIENT_SECRET, wrongSecret).get("errors"));

    final Map<String, Object> missing = clientSecret();
    missing.remove("directoryId");
    missing.put("clientSecret", "");
    assertEquals(List.of("Directory (Tenant) ID is required", "Client Secret is required"),
        testConnection(CLIENT_SECRET, missing).get("errors"));
  }

  @ParameterizedTest
  @CsvSource({"app-key.pem,", "app-key-encrypted.pem," + KEY_PASSWORD})
  void certificateTestConnection(final String keyFile, final String password) {
    assertEquals(Map.of("success", true, "errors", List.of()), testConnection(CERTIFICATE, certificate(keyFile, password)));
  }

  @Test
  void certificateKeyProblemsAreNamed() {
    assertEquals(List.of("Private Key Password is required for an encrypted private key"),
        testConnection(CERTIFICATE, certificate("app-key-encrypted.pem", null)).get("errors"));
    assertEquals(List.of("Invalid private key\nThe private key could not be read (PKCSException).\n"
        + "Give the private key in PEM form, with its password when it is encrypted."),
        testConnection(CERTIFICATE, certificate("app-key-encrypted.pem", "wrong")).get("errors"));
    final Map<String, Object> otherCertificate = certificate("app-key.pem", null);
    otherCertificate.put("thumbprint", "00112233445566778899AABBCCDDEEFF00112233");
    assertEquals(List.of("Microsoft sign-in failed\nError codes: 700027\n"
        + "AADSTS700027: Client assertion contains an invalid signature."),
        testConnection(CERTIFICATE, otherCertificate).get("errors"));
  }

  @Test
  void createFolderInASubsiteThenListIt() {
    final String name = unique("O'Brien");
    final Map<String, Object> execute = execute(job(CLIENT_SECRET, clientSecret(), "CreateFolderIntegrationTemplate",
        "subsiteCheckbox", true, "subsite", "Engineering", "parentFolderUrl", "/Shared Documents/", "folderName", name));

    assertEquals("/Engineering/Shared Documents/" + name, at(execute, "result", "d", "ServerRelativeUrl"));
    assertEquals(SITE + "/Engineering/_api/web/GetFolderByServerRelativePath(decodedurl='Shared%20Documents')"
        + "/Folders/AddUsingPath(decodedurl='" + name.replace("'", "%27%27").replace(" ", "%20") + "')",
        at(execute, "diagnostic", "request", "URI"));
    assertNull(at(execute, "diagnostic", "request", "Authorization"));
    assertTrue(names(succeeded(job(CLIENT_SECRET, clientSecret(), "ListFolderContentsIntegrationTemplate",
        "subsiteCheckbox", true, "subsite", "Engineering", "folderPath", "Shared Documents")), "Folders").contains(name));
  }

  @Test
  void addDocumentWithAndWithoutOverwrite() throws IOException {
    final String name = unique("Review");
    final Path document = Files.writeString(folder.resolve("notes.txt"), "first");
    final Map<String, Object> certificate = certificate("app-key.pem", null);
    assertEquals("1.0", at(add(certificate, document, name, false), "d", "UIVersionLabel"));

    final Map<String, Object> refused = error(job(CERTIFICATE, certificate, "AddDocumentIntegrationTemplate",
        "subsiteCheckbox", true, "subsite", "Engineering", "folderUrl", "Shared Documents/Specs",
        "file", Map.of("document", document.toString()), "fileName", name));
    assertEquals("SharePoint returned an error (status 400)", refused.get("title"));
    assertTrue(((String) refused.get("detail")).startsWith("A file with the name 'Engineering/Shared Documents/Specs/"
        + name + ".txt' already exists."), String.valueOf(refused));

    Files.writeString(document, "second version");
    assertEquals("2.0", at(add(certificate, document, name, true), "d", "UIVersionLabel"));
    final Map<String, Object> read = succeeded(job(CERTIFICATE, certificate, "GetDocumentMetadataIntegrationTemplate",
        "subsiteCheckbox", true, "subsite", "Engineering", "folderPath", "Shared Documents/Specs", "fileName", name + ".txt"));
    assertEquals("14", at(read, "d", "Length"));
    assertEquals("/Engineering/Shared Documents/Specs/" + name + ".txt", at(read, "d", "ListItemAllFields", "FileRef"));
  }

  private static Map<String, Object> add(final Map<String, Object> certificate, final Path document, final String name,
                                         final boolean overwrite) {
    return succeeded(job(CERTIFICATE, certificate, "AddDocumentIntegrationTemplate", "subsiteCheckbox", true,
        "subsite", "Engineering", "folderUrl", "Shared Documents/Specs", "file", Map.of("document", document.toString()),
        "fileName", name, "overwrite", overwrite));
  }

  @Test
  void getFolderMetadataOrItsError() {
    final Map<String, Object> result = succeeded(job(CLIENT_SECRET, clientSecret(), "GetFolderMetadataIntegrationTemplate",
        "folderPath", "Shared Documents/Reports"));
    assertEquals("/Shared Documents/Reports", at(result, "d", "ServerRelativeUrl"));
    assertEquals(1, (Integer) at(result, "d", "ListItemAllFields", "FileSystemObjectType"));

    assertEquals(Map.of("title", "SharePoint returned an error (status 404)",
        "message", "Error code: -2147024894, System.IO.FileNotFoundException", "detail", "File Not Found."),
        error(job(CLIENT_SECRET, clientSecret(), "GetFolderMetadataIntegrationTemplate",
            "folderPath", "Shared Documents/No Such Folder")));
  }

  @Test
  void getDocumentMetadataOfASubsite() {
    final Map<String, Object> result = succeeded(job(CERTIFICATE, certificate("app-key.pem", null),
        "GetDocumentMetadataIntegrationTemplate", "subsiteCheckbox", true, "subsite", "/Engineering/",
        "folderPath", "Shared Documents/Specs", "fileName", "Design.txt"));

    assertEquals("/Engineering/Shared Documents/Specs/Design.txt", at(result, "d", "ServerRelativeUrl"));
    assertEquals("Engineering", at(result, "d", "ListItemAllFields", "Department"));
  }

  @Test
  void downloadFileIntoAFolder() throws IOException {
    final Map<String, Object> result = succeeded(job(CLIENT_SECRET, clientSecret(), "DownloadFileIntegrationTemplate",
        "folderPath", "Shared Documents/Reports", "fileName", "Q1.csv", "saveDocFolder", 42));

    assertEquals("Q1.csv", at(result, "document", "fileName"));
    assertEquals("quarter,revenue\nQ1,1200\n", Files.readString(Paths.get("target", "documents", "42", "Q1.csv")));
  }

  @Test
  void updateDocumentMetadataWithAnETag() throws IOException {
    final String name = unique("Budget");
    succeeded(job(OAUTH, oauth(), "AddDocumentIntegrationTemplate", "folderUrl", "Shared Documents",
        "file", Map.of("document", Files.writeString(folder.resolve("budget.csv"), "a,b\n").toString()), "fileName", name));
    final Map<String, Object> update = job(OAUTH, oauth(), "UpdateDocumentMetadataIntegrationTemplate",
        "folderPath", "Shared Documents", "fileName", name + ".csv", "shouldUseETag", true, "eTag", "1",
        "metadata", "{\"Title\": \"Budget\", \"Department\": \"Finance\"}");
    succeeded(update);

    assertEquals("The request ETag value '\"1\"' does not match the object's ETag value '\"2\"'.", error(update).get("detail"));
    final Map<String, Object> item = at(succeeded(job(OAUTH, oauth(), "GetDocumentMetadataIntegrationTemplate",
        "folderPath", "Shared Documents", "fileName", name + ".csv")), "d", "ListItemAllFields");
    assertEquals(List.of("Budget", "Finance", "\"2\""), List.of(item.get("Title"), item.get("Department"),
        at(item, "__metadata", "etag")));
  }

  @Test
  void updateFolderMetadataWithoutAnETag() {
    final String name = unique("Plans");
    succeeded(job(CLIENT_SECRET, clientSecret(), "CreateFolderIntegrationTemplate", "parentFolderUrl", "Shared Documents",
        "folderName", name));
    final Map<String, Object> execute = execute(job(CLIENT_SECRET, clientSecret(), "UpdateFolderMetadataIntegrationTemplate",
        "folderPath", "Shared Documents/" + name, "metadata", "{\"Department\": \"Finance\"}"));

    assertEquals("*", at(execute, "diagnostic", "request", "If-Match"));
    assertEquals("Finance", at(succeeded(job(CLIENT_SECRET, clientSecret(), "GetFolderMetadataIntegrationTemplate",
        "folderPath", "Shared Documents/" + name)), "d", "ListItemAllFields", "Department"));
  }

  @Test
  void httpReadOfAnAbsolutePath() {
    final Map<String, Object> execute = execute(job(CLIENT_SECRET, clientSecret(), "HttpReadIntegrationTemplate",
        "path", SITE + "/Engineering/_api/web/lists"));

    assertEquals(SITE + "/Engineering/_api/web/lists", at(execute, "diagnostic", "request", "URI"));
    assertEquals("Documents", at(SharePointJobs.<List<Map<String, Object>>>at(execute, "result", "d", "results").get(0),
        "Title"));
  }

  @Test
  void httpWriteMergesListItemFields() {
    final String name = unique("Minutes");
    succeeded(job(CLIENT_SECRET, clientSecret(), "CreateFolderIntegrationTemplate", "parentFolderUrl", "Shared Documents",
        "folderName", name));
    succeeded(job(CLIENT_SECRET, clientSecret(), "HttpWriteIntegrationTemplate", "method", "MERGE",
        "path", "_api/web/GetFolderByServerRelativeUrl('Shared%20Documents/" + name.replace(" ", "%20") + "')/ListItemAllFields",
        "body", "{\"__metadata\": {\"type\": \"SP.Data.Shared_x0020_DocumentsItem\"}, \"Title\": \"Minutes\"}"));

    assertEquals("Minutes", at(succeeded(job(CLIENT_SECRET, clientSecret(), "GetFolderMetadataIntegrationTemplate",
        "folderPath", "Shared Documents/" + name)), "d", "ListItemAllFields", "Title"));
  }
}
