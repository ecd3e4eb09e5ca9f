/*
 * Gets an access token by the JWT bearer grant. getAuthResponse checks the inputs, createAssertion
 * builds the JWT and signs it with the key getPrivateKey reads from PEM text, and the signed JWT
 * is posted as a form. A 200 answer yields the access_token value. A non-200 answer or a caught
 * exception is mapped into an execution error and a designer error. The HTTP client and the
 * localizer come from the injected factories on each call.
 */
package com.talsatra.connectedsystems.templates.docusign.docusignjwt;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templates.docusign.DocuSignAuthInputs;
import com.talsatra.connectedsystems.templates.docusign.DocuSignConstant;
import com.talsatra.connectedsystems.templates.docusign.DocuSignExceptionToIntegrationErrorMapper;
import com.talsatra.connectedsystems.templates.docusign.executor.utility.ValidateInputUtility;
import com.talsatra.connectedsystems.templates.shared.DocuSignAuthenticator;
import com.talsatra.connectedsystems.templates.shared.HttpResponseParser;
import com.talsatra.connectedsystems.templates.shared.JWTGrantAuthResponse;
import com.talsatra.connectedsystems.templates.shared.exceptions.ConnectedSystemBaseException;
import com.talsatra.connectedsystems.templates.shared.exceptions.DocuSignFailureExceptionHelper;
import com.talsatra.connectedsystems.templates.shared.exceptions.JWTGrantFormationException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.io.IOException;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.function.Function;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * DocuSign JWT grant authenticator: signs a JWT with the integration key's private RSA key and
 * exchanges it for an access token at the account server.
 */
public class DocuSignJWTGrantAuthenticator implements DocuSignAuthenticator {

  /**
   * The grant_type value that tells the token endpoint the assertion field holds a JWT.
   */
  private static final String JWT_BEARER_GRANT_TYPE = "urn:ietf:params:oauth:grant-type:jwt-bearer";
  /**
   * The grant asks for the signature scope and for impersonation of the user the token acts for.
   */
  private static final String JWT_SCOPE = DocuSignConstant.ConnectedSystem.SCOPE + " impersonation";
  /**
   * One hour: 60 * 60 * 1000 = 3,600,000 ms, which fits in int arithmetic before it is widened to
   * long.
   */
  private static final long JWT_LIFETIME_MILLIS = 60 * 60 * 1000;

  /**
   * Builds a client from each execution's own proxy settings.
   */
  private final Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory;
  private final Function<Locale, Localizer> localizerFactory;

  /**
   * Constructor
   * @param httpClientFactory Http client factory
   * @param localizerFactory Localizer factory
   */
  public DocuSignJWTGrantAuthenticator(
          Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
          Function<Locale, Localizer> localizerFactory) {
    this.httpClientFactory = httpClientFactory;
    this.localizerFactory = localizerFactory;
  }

  /**
   * The inputs must be JWTGrantInputs. A non-200 answer of the account server is mapped like the
   * basic auth test's, so its error and error_description are shown.
   */
  @Override
  public JWTGrantAuthResponse<IntegrationError> getAuthResponse(DocuSignAuthInputs inputs, ExecutionContext executionContext) {
    // The client is closed when the try block ends, so the response must be read inside it. The
    // designer locale picks the language of every message.
    try (InternalHttpClient httpClient = httpClientFactory.apply(executionContext.getProxyConfigurationData())) {
      Localizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());

      // check required fields
      ValidateInputUtility.validateConnectedSystemInputFields(localizer, inputs);

      // An IllegalArgumentException is not among the caught types, so it reaches the caller
      // instead of becoming an error response.
      if (!(inputs instanceof JWTGrantInputs)) {
        throw new IllegalArgumentException("Invalid JWT grant inputs");
      }
      JWTGrantInputs jwtInputs = (JWTGrantInputs) inputs;

      // The environment value fills the placeholder of the token URL format, and createAssertion
      // uses the same value as the audience.
      HttpPost post = new HttpPost(String.format(DocuSignConstant.URL.JWT_TOKEN_BASE_URL, jwtInputs.getEnvironment()));
      // The assertion is built and signed before the request exists, so an unreadable key fails
      // before any network call.
      post.setEntity(new UrlEncodedFormEntity(Arrays.asList(
              new BasicNameValuePair("grant_type", JWT_BEARER_GRANT_TYPE),
              new BasicNameValuePair("assertion", createAssertion(jwtInputs))), StandardCharsets.UTF_8));

      HttpResponse response = httpClient.execute(post);
      // Only status 200 counts as success. Any other code, even another 2xx, goes to the failure
      // helper.
      if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
        throw DocuSignFailureExceptionHelper.createDocuSignFailureException(response, localizer);
      }
      // Only the access_token entry of the parsed body is used.
      Object accessToken = new HttpResponseParser().parseHttpResponse(response, localizer).getResponseMap().get("access_token");
      return JWTGrantAuthResponse.success((String) accessToken);
    } catch (URISyntaxException | ConnectedSystemBaseException | IOException e) {
      // URI, IO and connected-system exceptions all end here and become one error for the
      // execution and one for Designer.
      DocuSignExceptionToIntegrationErrorMapper mapper = new DocuSignExceptionToIntegrationErrorMapper(executionContext, localizerFactory);
      ErrorTuple<IntegrationError> errors = mapper.mapException(e);
      return JWTGrantAuthResponse.error(errors.getExecutionError(), errors.getDesignerError());
    }
  }

  /**
   * Claims: iss is the integration key, sub the user, aud the account server's domain; the JWT is
   * good for one hour and signed with RS256.
   */
  private String createAssertion(JWTGrantInputs inputs) throws JWTGrantFormationException {
    // One timestamp feeds both iat and exp, so exp is exactly JWT_LIFETIME_MILLIS later: a now of
    // 1,000 ms gives an exp of 3,601,000 ms.
    long now = System.currentTimeMillis();
    JWTClaimsSet claims = new JWTClaimsSet.Builder()
            .issuer(inputs.getIntegrationKey())
            .subject(inputs.getUserID())
            .audience(inputs.getEnvironment())
            .issueTime(new Date(now))
            .expirationTime(new Date(now + JWT_LIFETIME_MILLIS))
            .claim("scope", JWT_SCOPE)
            .build();
    // The header names RS256, so the signer must be given an RSA private key.
    SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.RS256), claims);
    try {
      jwt.sign(new RSASSASigner(getPrivateKey(inputs.getPrivateRsaKey())));
    } catch (JOSEException e) {
      throw new JWTGrantFormationException(e.getMessage());
    }
    // Compact form: the header, claims and signature, each Base64URL-encoded and joined by dots.
    return jwt.serialize();
  }

  /**
   * Reads a PEM private key, PKCS#1 ("BEGIN RSA PRIVATE KEY") as DocuSign gives it or PKCS#8.
   */
  private PrivateKey getPrivateKey(String privateRsaKey) throws JWTGrantFormationException {
    // A null key becomes empty text, surrounding whitespace is trimmed, and only the first PEM
    // object is read.
    try (PEMParser pemParser = new PEMParser(new StringReader(privateRsaKey == null ? "" : privateRsaKey.trim()))) {
      Object object = pemParser.readObject();
      JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
      // Both branches yield a JCA private key. No object, or an object of another kind, falls
      // through to the exception below.
      if (object instanceof PEMKeyPair) {
        return converter.getKeyPair((PEMKeyPair) object).getPrivate();
      } else if (object instanceof PrivateKeyInfo) {
        return converter.getPrivateKey((PrivateKeyInfo) object);
      }
      throw new JWTGrantFormationException("No private RSA key found in the given text");
    } catch (IOException e) {
      // Read errors become a formation error with the same message.
      throw new JWTGrantFormationException(e.getMessage());
    }
  }
}
