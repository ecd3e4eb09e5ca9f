package com.talsatra.connectedsystems.templates.docusign;

import static com.talsatra.connectedsystems.templates.docusign.DocuSignJobs.basic;
import static com.talsatra.connectedsystems.templates.docusign.DocuSignJobs.document;
import static com.talsatra.connectedsystems.templates.docusign.DocuSignJobs.execute;
import static com.talsatra.connectedsystems.templates.docusign.DocuSignJobs.jwt;
import static com.talsatra.connectedsystems.templates.docusign.DocuSignJobs.oauth;
import static com.talsatra.connectedsystems.templates.docusign.DocuSignJobs.registeredKey;
import static com.talsatra.connectedsystems.templates.docusign.DocuSignJobs.result;
import static com.talsatra.connectedsystems.templates.docusign.DocuSignJobs.run;
import static com.talsatra.connectedsystems.templates.docusign.DocuSignJobs.sendDocument;
import static com.talsatra.connectedsystems.templates.docusign.DocuSignJobs.sendEnvelope;
import static com.talsatra.connectedsystems.templates.docusign.DocuSignJobs.testConnectionErrors;
import static com.talsatra.connectedsystems.templates.docusign.DocuSignJobs.with;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templates.docusign.integrations.ListEnvelopesIntegration;
import com.talsatra.connectedsystems.templates.docusign.testharness.DocuSignMockedJwtGrantConnectedSystemTemplateFactory;
import com.talsatra.connectedsystems.templates.docusign.testharness.DocuSignMockedListEnvelopesIntegrationTemplateFactory;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test per DocuSign job, run as the platform would.
 */
class DocuSignJobsTest {

  @TempDir
  static Path folder;

  private static Path contract;
  private static Path annex;

  @BeforeAll
  static void files() throws IOException {
    contract = DocuSignJobs.file(folder, "contract.pdf", "%PDF-1.4 contract\n%%EOF\n");
    annex = DocuSignJobs.file(folder, "annex.txt", "Annex A: terms of delivery.\n");
  }

  @Test
  void basicAuthTestConnection() {
    assertEquals(List.of(), testConnectionErrors(basic()));
  }

  @Test
  @SuppressWarnings("unchecked")
  void oauthSendDocument() {
    final Map<String, Object> output = run(sendDocument(oauth(), contract));
    final Map<String, Object> oauth = (Map<String, Object>) output.get("oauth");
    assertEquals("https://account-d.docusign.com/oauth/auth", oauth.get("authUrl"));
    assertEquals("https://account-d.docusign.com/oauth/token", oauth.get("tokenUrl"));
    assertEquals("signature", oauth.get("scope"));
    final List<Map<String, Object>> fields = (List<Map<String, Object>>) ((Map<String, Object>)
        ((Map<String, Object>) output.get("connectedSystem")).get("descriptor")).get("fields");
    final Map<String, Object> environment = fields.stream().filter(field -> field.get("key").equals("environmentKey"))
        .findFirst().orElseThrow();
    assertEquals("Development (https://account-d.docusign.com)",
        ((List<Map<String, Object>>) environment.get("choices")).get(0).get("name"));
    final Map<String, Object> execute = (Map<String, Object>) output.get("execute");
    assertEquals("sent", ((Map<String, Object>) execute.get("result")).get("status"));
  }

  @Test
  void oauthListEnvelopes() {
    final String envelopeId = sendEnvelope(contract);
    assertTrue(envelopeIds(result(with(oauth(), "ListEnvelopesIntegration", "filters", "envelope_ids=" + envelopeId)))
        .contains(envelopeId));
  }

  @Test
  void jwtGrantTestConnection() {
    assertEquals(List.of(), testConnectionErrors(jwt(registeredKey())));
  }

  @Test
  void jwtSendDocument() {
    assertEquals("sent", result(sendDocument(jwt(registeredKey()), contract)).get("status"));
  }

  @Test
  void jwtListEnvelopes() {
    final String envelopeId = sendEnvelope(contract);
    assertTrue(envelopeIds(result(with(jwt(registeredKey()), "ListEnvelopesIntegration",
        "filters", "from_date=2020-01-01&status=sent"))).contains(envelopeId));
  }

  @Test
  @SuppressWarnings("unchecked")
  void basicSendDocument() throws IOException {
    final Path offer = DocuSignJobs.file(folder, "offer.pdf", "%PDF-1.4\n" + "0".repeat(2991));
    final Map<String, Object> execute = execute(sendDocument(basic(), offer));
    assertEquals("sent", ((Map<String, Object>) execute.get("result")).get("status"));
    final Map<String, Object> request = (Map<String, Object>) ((Map<String, Object>) execute.get("diagnostic")).get("request");
    assertTrue(((String) request.get("X-DocuSign-Authentication")).contains("\"Password\":\"****\""));
    assertTrue(((String) request.get("Body")).contains("<content of offer.pdf not shown: 3.91 KB>"));
  }

  @Test
  @SuppressWarnings("unchecked")
  void basicRetrieveEnvelope() {
    final String envelopeId = sendEnvelope(contract);
    final Map<String, Object> envelope = result(with(basic(), "RetrieveEnvelopeIntegration",
        "envelopeIDKey", envelopeId, "include", "recipients, documents"));
    assertEquals("Please sign the contract", envelope.get("emailSubject"));
    final List<Map<String, Object>> signers = (List<Map<String, Object>>)
        ((Map<String, Object>) envelope.get("recipients")).get("signers");
    assertEquals("sam.signer@contoso.com", signers.get(0).get("email"));
    assertEquals("contract.pdf", ((List<Map<String, Object>>) envelope.get("envelopeDocuments")).get(0).get("name"));
  }

  @Test
  void basicUpdateEnvelopeVoids() {
    final String envelopeId = sendEnvelope(contract);
    assertEquals(envelopeId, result(with(basic(), "UpdateEnvelopeIntegration", "envelopeIDKey", envelopeId,
        "definitionkey", "{\"status\":\"voided\",\"voidedReason\":\"Wrong signer\"}")).get("envelopeId"));
    final Map<String, Object> envelope = result(with(basic(), "RetrieveEnvelopeIntegration", "envelopeIDKey", envelopeId));
    assertEquals("voided", envelope.get("status"));
    assertEquals("Wrong signer", envelope.get("voidedReason"));
  }

  @Test
  void basicSigningUrl() {
    final String envelopeId = sendEnvelope(contract);
    final String url = (String) result(with(basic(), "SigningURLIntegration", "envelopeIDKey", envelopeId,
        "recipientName", "Sam Signer", "recipientEmail", "sam.signer@contoso.com", "recipientID", "1",
        "clientID", "1001", "returnURL", "https://talsatra.test/signed")).get("url");
    assertTrue(url.startsWith("https://demo.docusign.net/Signing/"), url);
  }

  @Test
  @SuppressWarnings("unchecked")
  void basicAddDocumentOneAndList() {
    final String envelopeId = sendEnvelope(contract);
    final Map<String, Object> one = result(with(basic(), "AddDocumentIntegration", "envelopeIDKey", envelopeId,
        "envelopeDocument/documentId", 2, "envelopeDocument/name", "Annex A",
        "envelopeDocument/talsatraDocument", document(annex)));
    assertEquals(List.of("contract.pdf", "Annex A.txt"), names((List<Map<String, Object>>) one.get("envelopeDocuments")));
    final Map<String, Object> list = result(with(basic(), "AddDocumentIntegration", "envelopeIDKey", envelopeId,
        "isListOfDocuments", true,
        "documentList/documents/0/documentId", 3, "documentList/documents/0/talsatraDocument", document(annex),
        "documentList/documents/1/documentId", 2, "documentList/documents/1/name", "Annex B",
        "documentList/documents/1/talsatraDocument", document(annex)));
    assertEquals(List.of("contract.pdf", "Annex B.txt", "annex.txt"),
        names((List<Map<String, Object>>) list.get("envelopeDocuments")));
  }

  @Test
  void basicListEnvelopes() {
    final String envelopeId = sendEnvelope(contract);
    assertTrue(envelopeIds(result(with(basic(), "ListEnvelopesIntegration", "filters", "from_date=2020-01-01&status=sent")))
        .contains(envelopeId));
  }

  @Test
  void harnessFactoriesGiveWorkingTemplates() throws Exception {
    final ExecutionContext context = mock(ExecutionContext.class);
    when(context.getDesignerLocale()).thenReturn(Locale.US);
    final ConfigurationDescriptor connectedSystem = new DocuSignMockedJwtGrantConnectedSystemTemplateFactory()
        .getTestInstance().getConfigurationDescriptor(null, null, context);
    assertNotNull(connectedSystem.getRootState());
    final ListEnvelopesIntegration listEnvelopes = new DocuSignMockedListEnvelopesIntegrationTemplateFactory()
        .getTestInstance();
    final ConfigurationDescriptor integration = listEnvelopes.getConfigurationDescriptor(null, connectedSystem, null, context);
    assertNotNull(integration.getRootState());
    assertFalse(listEnvelopes.execute(integration, connectedSystem, context).isSuccess());
  }

  @SuppressWarnings("unchecked")
  private static List<String> envelopeIds(final Map<String, Object> result) {
    return ((List<Map<String, Object>>) result.get("envelopes")).stream()
        .map(envelope -> (String) envelope.get("envelopeId")).collect(Collectors.toList());
  }

  private static List<String> names(final List<Map<String, Object>> documents) {
    return documents.stream().map(document -> (String) document.get("name")).collect(Collectors.toList());
  }
}
