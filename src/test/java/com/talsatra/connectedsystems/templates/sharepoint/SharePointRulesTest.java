package com.talsatra.connectedsystems.templates.sharepoint;

import static com.talsatra.connectedsystems.templates.sharepoint.SharePointJobs.APPLICATION;
import static com.talsatra.connectedsystems.templates.sharepoint.SharePointJobs.CLIENT_SECRET;
import static com.talsatra.connectedsystems.templates.sharepoint.SharePointJobs.OAUTH;
import static com.talsatra.connectedsystems.templates.sharepoint.SharePointJobs.TENANT;
import static com.talsatra.connectedsystems.templates.sharepoint.SharePointJobs.THUMBPRINT;
import static com.talsatra.connectedsystems.templates.sharepoint.SharePointJobs.at;
import static com.talsatra.connectedsystems.templates.sharepoint.SharePointJobs.clientSecret;
import static com.talsatra.connectedsystems.templates.sharepoint.SharePointJobs.error;
import static com.talsatra.connectedsystems.templates.sharepoint.SharePointJobs.execute;
import static com.talsatra.connectedsystems.templates.sharepoint.SharePointJobs.job;
import static com.talsatra.connectedsystems.templates.sharepoint.SharePointJobs.oauth;
import static com.talsatra.connectedsystems.templates.sharepoint.SharePointJobs.run;
import static com.talsatra.connectedsystems.templates.sharepoint.SharePointJobs.values;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.talsatra.auth.AuthorizationResponse;
import com.talsatra.bootstrap.http.SizeLimitedInternalHttpClient;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templates.shared.ProxyDataConverter;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.AbstractClientCredentialInputs;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.ClientCredentialsAuthenticator;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.CredentialsAuthenticator;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.CredentialsAuthenticatorFactory;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.ResponseParser;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.certcreds.CertificateCredentialsInput;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.certcreds.JWTHelper;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.exceptions.InvalidThumbprintException;
import com.talsatra.connectedsystems.templates.sharepoint.diagnostics.HttpResponseParserImpl;
import com.talsatra.connectedsystems.templates.sharepoint.integrations.GetFolderMetadataIntegrationTemplate;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.interfaces.RSAPublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.MethodSource;

import stubs.host.HostDocuments;
import stubs.host.HostExecutionContext;
import stubs.servers.StubServers;
import stubs.servers.Tokens;

/**
 * The rules the SharePoint jobs rest on: paths, ETags, missing fields, SharePoint's errors, the
 * certificate assertion and the retry on an expired token.
 */
@SuppressWarnings("unchecked")
class SharePointRulesTest {

  @ParameterizedTest
  @CsvSource(delimiter = '|', quoteCharacter = '"', value = {
      "\" /Shared Documents/O'Brien/ \"|Shared%20Documents/O%27%27Brien",
      "//Reports 100%//|Reports%20100%25",
      "a#b?c|a%23b%3Fc"})
  void pathsAreTrimmedStrippedAndEncoded(final String path, final String encoded) throws Exception {
    assertEquals(encoded, PathEncoder.encodeAndReplace(path));
  }

  @ParameterizedTest
  @CsvSource(delimiter = '|', value = {"|*", "*|*", "3|\"3\"", "\"3\"|\"3\"", "' 4 '|\"4\"", "' * '|\"*\""})
  void eTagsAreSentQuoted(final String eTag, final String ifMatch) {
    final Map<String, Object> values = values("method", "MERGE", "path",
        "_api/web/GetFolderByServerRelativePath(decodedurl='Shared%20Documents/Reports')/ListItemAllFields", "body", "{}");
    if (eTag != null) {
      values.put("shouldUseETag", true);
      values.put("eTag", eTag);
    }
    final Map<String, Object> job = job(CLIENT_SECRET, clientSecret(), "HttpWriteIntegrationTemplate");
    job.put("integrationValues", values);

    assertEquals(ifMatch, at(execute(job), "diagnostic", "request", "If-Match"));
  }

  static Stream<Arguments> missingFields() {
    return Stream.of(
        Arguments.of("UpdateFolderMetadataIntegrationTemplate", new Object[] {"folderPath", "Shared Documents",
            "shouldUseETag", true, "metadata", "{}"}, "ETag is required", "The field ETag has no value."),
        Arguments.of("DownloadFileIntegrationTemplate", new Object[] {}, "Required fields are missing",
            "These fields have no value: Folder Path, File Name, Save In."),
        Arguments.of("DownloadFileIntegrationTemplate", new Object[] {"subsiteCheckbox", true, "folderPath", "a",
            "fileName", "b", "saveDocFolder", 1}, "Subsite is required", "The field Subsite has no value."),
        Arguments.of("AddDocumentIntegrationTemplate", new Object[] {"folderUrl", " "}, "Required fields are missing",
            "These fields have no value: Folder Path, File."),
        Arguments.of("HttpWriteIntegrationTemplate", new Object[] {}, "Required fields are missing",
            "These fields have no value: Method, Path."));
  }

  @ParameterizedTest
  @MethodSource("missingFields")
  void missingFieldsAreNamedByTheirLabels(final String integration, final Object[] values, final String title,
                                          final String message) {
    final Map<String, Object> error = error(job(CLIENT_SECRET, clientSecret(), integration, values));

    assertEquals(List.of(title, message), List.of(error.get("title"), error.get("message")));
  }

  @ParameterizedTest
  @CsvSource(delimiter = '|', quoteCharacter = '"', value = {
      "_api/web/GetFileByServerRelativeUrl('/Shared%20Documents/Welcome.txt')/$value|Unexpected binary response"
          + "|SharePoint answered with binary content where JSON was expected.",
      "Shared%20Documents/Welcome.txt|Unexpected response|SharePoint answered with content of type text/plain.",
      "Shared%20Documents/Nothing.txt|Not found|SharePoint found nothing at the requested path.",
      "_api/web/nothing|SharePoint returned an error (status 400)"
          + "|Error code: -1, Microsoft.SharePoint.Client.InvalidClientQueryException"})
  void sharePointAnswersAreMappedToErrors(final String path, final String title, final String message) {
    final Map<String, Object> error = error(job(CLIENT_SECRET, clientSecret(), "HttpReadIntegrationTemplate", "path", path));

    assertEquals(List.of(title, message), List.of(error.get("title"), error.get("message")));
  }

  @Test
  void refusedTokensAreMappedAndAnExpiredOneIsRenewed() {
    final Map<String, Object> otherAudience = oauthJob(Tokens.issue("contoso.crm.dynamics.com", "someone"));
    assertEquals("Invalid audience", error(otherAudience).get("title"));
    assertEquals("SharePoint refused the access token: {\"error_description\":\"Invalid JWT token. Could not resolve "
        + "issuer token.\"}", error(oauthJob("never-issued")).get("message"));

    final String expired = Tokens.issue("contoso.sharepoint.com", "someone");
    Tokens.expire(expired);
    final Map<String, Object> output = run(oauthJob(expired));
    assertNotNull(output.get("expiredToken"));
    assertEquals(List.of(2, true), List.of(at(output, "execute", "attempt"), at(output, "execute", "success")));
  }

  private static Map<String, Object> oauthJob(final String accessToken) {
    final Map<String, Object> job = job(OAUTH, oauth(), "GetFolderMetadataIntegrationTemplate", "folderPath", "Shared Documents");
    job.put("accessToken", accessToken);
    return job;
  }

  @ParameterizedTest
  @CsvSource({"app-key.pem,,false", "app-key-encrypted.pem,talsatra-key-pass,false", "app-key.pem,,true",
      "app-key.pem,talsatra-key-pass,true"})
  void theClientAssertionIsSignedByTheCertificateKey(final String keyFile, final String password, final boolean pkcs1OnOneLine)
      throws Exception {
    String key = SharePointJobs.key(keyFile);
    if (pkcs1OnOneLine) {
      key = pkcs1(key, password).replace("\n", " ");
    }
    final SignedJWT jwt = SignedJWT.parse(JWTHelper.createClientAssertion(new CertificateCredentialsInput()
        .setApplicationId(APPLICATION).setDirectoryId(TENANT).setThumbprint(THUMBPRINT).setPrivateKey(key)
        .setPassword(password)));

    assertEquals(JWSAlgorithm.RS256, jwt.getHeader().getAlgorithm());
    @SuppressWarnings("deprecation")
    final byte[] x5t = jwt.getHeader().getX509CertThumbprint().decode();
    assertArrayEquals(Hex.decodeHex(THUMBPRINT), x5t);
    assertTrue(jwt.verify(new RSASSAVerifier((RSAPublicKey) certificate().getPublicKey())));
    final JWTClaimsSet claims = jwt.getJWTClaimsSet();
    assertEquals(List.of("https://login.microsoftonline.com/" + TENANT + "/oauth2/v2.0/token"), claims.getAudience());
    assertEquals(List.of(APPLICATION, APPLICATION), List.of(claims.getIssuer(), claims.getSubject()));
    assertEquals(600_000, claims.getExpirationTime().getTime() - claims.getNotBeforeTime().getTime());
    assertNotNull(claims.getJWTID());
    assertThrows(InvalidThumbprintException.class, () -> JWTHelper.createClientAssertion(new CertificateCredentialsInput()
        .setApplicationId(APPLICATION).setDirectoryId(TENANT).setThumbprint("33:9F").setPrivateKey(SharePointJobs.key(keyFile))));
  }

  /**
   * @return the key rewritten as PKCS#1 ("BEGIN RSA PRIVATE KEY"), encrypted with its
   *     "Proc-Type: 4,ENCRYPTED" header when a password is given
   */
  private static String pkcs1(final String pkcs8, final String password) throws Exception {
    final String pem = pkcs8.substring(pkcs8.indexOf("-----BEGIN"));
    final StringWriter out = new StringWriter();
    try (PEMParser parser = new PEMParser(new StringReader(pem)); JcaPEMWriter writer = new JcaPEMWriter(out)) {
      writer.writeObject(new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) parser.readObject()),
          password == null ? null : new JcePEMEncryptorBuilder("AES-128-CBC").build(password.toCharArray()));
    }
    assertTrue(out.toString().startsWith("-----BEGIN RSA PRIVATE KEY-----"));
    return out.toString();
  }

  private static X509Certificate certificate() throws Exception {
    return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
        new ByteArrayInputStream(SharePointJobs.key("app-cert.pem").getBytes(StandardCharsets.UTF_8)));
  }

  @ParameterizedTest
  @CsvSource({"1,true,", "2,false,Access token expired"})
  void clientCredentialsRetryOnceOnAnExpiredToken(final int expiredTokens, final boolean success, final String title) {
    StubServers.start();
    final ClientCredentialsAuthenticator authenticator = new ClientCredentialsAuthenticator(
        proxy -> new SizeLimitedInternalHttpClient(ProxyDataConverter.convert(proxy)), new ResponseParser());
    final AtomicInteger toExpire = new AtomicInteger();
    final AtomicInteger fetched = new AtomicInteger();
    final CredentialsAuthenticator expiring = new CredentialsAuthenticator() {
      @Override
      public AuthorizationResponse<IntegrationError> getAccessToken(final AbstractClientCredentialInputs inputs,
                                                                     final ExecutionContext context) {
        final AuthorizationResponse<IntegrationError> token = authenticator.getAccessToken(inputs, context);
        fetched.incrementAndGet();
        if (toExpire.getAndDecrement() > 0) {
          Tokens.expire(token.getAccessToken());
        }
        return token;
      }

      @Override
      public AuthorizationResponse<IntegrationError> validateCredentials(final AbstractClientCredentialInputs inputs,
                                                                          final ExecutionContext context) {
        return authenticator.validateCredentials(inputs, context);
      }
    };
    final CredentialsAuthenticatorFactory factory = mock(CredentialsAuthenticatorFactory.class);
    when(factory.getAuthenticator(any())).thenReturn(expiring);
    final GetFolderMetadataIntegrationTemplate template = new GetFolderMetadataIntegrationTemplate(
        new SharePointResponseMapper((context, configuration) -> new HttpResponseParserImpl()),
        proxy -> new SizeLimitedInternalHttpClient(ProxyDataConverter.convert(proxy)), SharePointRequestFactory::new, factory);
    final ExecutionContext context = new HostExecutionContext(Optional.empty(), 1, Map.of(), new HostDocuments());
    final ConfigurationDescriptor form = new SharePointClientCredentialsConnectedSystem()
        .getConfigurationDescriptor(null, null, context);
    clientSecret().forEach((key, value) -> form.getRootState().setValueAtPath(new PropertyPath(key), value));
    final ConfigurationDescriptor connectedSystem =
        form.toBuilder().withConnectedSystemTemplateKey("SharePointClientCredentials").build();
    final ConfigurationDescriptor integration = template.getConfigurationDescriptor(null, connectedSystem, null, context);
    integration.getRootState().setValueAtPath(new PropertyPath("folderPath"), "Shared Documents");
    toExpire.set(expiredTokens);
    fetched.set(0);

    final IntegrationResponse response = template.execute(integration, connectedSystem, context);

    assertEquals(success, response.isSuccess());
    assertEquals(2, fetched.get());
    assertEquals(title, success ? null : response.getError().getTitle());
  }
}
