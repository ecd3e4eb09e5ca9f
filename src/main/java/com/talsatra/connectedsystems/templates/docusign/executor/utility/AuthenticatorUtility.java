package com.talsatra.connectedsystems.templates.docusign.executor.utility;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templates.docusign.DocuSignAuthInputs;
import com.talsatra.connectedsystems.templates.docusign.docusignbasicauth.BasicAuthInputs;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Map;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;

/**
 * This class is responsible to get the Authentication header based on the Docusign authorization type.
 * <p>
 * Whenever a new Authorization type introduced this class needs to be update to add the authorization header.
 */
public class AuthenticatorUtility {

  /**
   * Key names in the X-DocuSign-Authentication JSON. updateAuthorizationHeader uses PASSWORD to
   * find the value to mask, so both methods must keep the same key.
   */
  private static final String PASSWORD = "Password";
  private static final String INTEGRATIONKEY = "IntegratorKey";


  /**
   * Static helpers only, so the class cannot be instantiated.
   */
  private AuthenticatorUtility() {

  }

    /**
    * Basic Authentication header structure shown below
    * key : "X-DocuSign-Authentication"
    * Value : {
    * "Username" : "",
    * "Password" : "",
    * "IntegratorKey": ""
    * }
    *
    * @param httpRequestBase httpcall like POST, GET, PUT, DELETE
    * @param baseAuthInputs docusign application auth input
    */
  public static void getAuthHeader(final HttpRequestBase httpRequestBase, final BasicAuthInputs baseAuthInputs) throws JsonProcessingException{
    // Content-Type is always set to JSON, whatever the auth type, because DocuSign request bodies
    // are sent as JSON.
    httpRequestBase.setHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
    // No on-behalf-of user here, so the header JSON never has a SendOnBehalfOf key.
    httpRequestBase.setHeader("X-DocuSign-Authentication", getXDocuSignAuthValue(baseAuthInputs, null));
  }

  /**
    * Basic authentication uses the "X-DocuSign-Authentication" header, otherwise the
    * Oauth2 Authentication header structure shown below
    * key : "Authorization"
    * Value : "Bearer <access_token>"
    *
    * @param httpRequestBase httpcall like POST, GET, PUT, DELETE
    * @param docuSignAuthInputs docusign application auth input
    */
  public static void getAuthHeader(final HttpRequestBase httpRequestBase,
                                   final DocuSignAuthInputs docuSignAuthInputs,
                                   final ExecutionContext context) throws JsonProcessingException {
    httpRequestBase.setHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
    // Any input that is not BasicAuthInputs is treated as OAuth and takes its bearer token from
    // the execution context, not from the inputs.
    if (docuSignAuthInputs instanceof BasicAuthInputs) {

      final BasicAuthInputs baseAuthInputs = (BasicAuthInputs) docuSignAuthInputs;
      httpRequestBase.setHeader("X-DocuSign-Authentication", getXDocuSignAuthValue(baseAuthInputs, null));

      } else {

        httpRequestBase.setHeader("Authorization", "Bearer " + context.getAccessToken().get());

      }
  }

  /**
   * Same as the overload above, but the basic-auth header may also name a user to send on behalf
   * of. onBehalfOf has no effect on the OAuth branch.
   */
  public static void getAuthHeader(final HttpRequestBase httpRequestBase,
                                   final DocuSignAuthInputs docuSignAuthInputs,
                                   final String onBehalfOf,
                                   final ExecutionContext context) throws JsonProcessingException {
    httpRequestBase.setHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
    if (docuSignAuthInputs instanceof BasicAuthInputs) {

      final BasicAuthInputs baseAuthInputs = (BasicAuthInputs) docuSignAuthInputs;
      httpRequestBase.setHeader("X-DocuSign-Authentication", getXDocuSignAuthValue(baseAuthInputs, onBehalfOf));

    } else {

      httpRequestBase.setHeader("Authorization", "Bearer " + context.getAccessToken().get());

    }
  }


  /**
    * function prepares the application input and return as a String
    * @param baseAuthInputs docusign Application Auth Input
    * @param onBehalfOf optional user to send on behalf of
    * @return JSON value of the "X-DocuSign-Authentication" header
    */
  private static String getXDocuSignAuthValue(final BasicAuthInputs baseAuthInputs, final String onBehalfOf) throws JsonProcessingException {
    // Example output: {"Username":"u","Password":"p","IntegratorKey":"k"}, plus
    // "SendOnBehalfOf":"x" when onBehalfOf is given. Keys come out in insertion order.
    final ObjectMapper objectMapperWrite = new ObjectMapper();
    final ObjectNode rootNode = objectMapperWrite.createObjectNode();
    rootNode.put("Username", baseAuthInputs.getUserID());
    rootNode.put(PASSWORD, baseAuthInputs.getPassword());
    rootNode.put(INTEGRATIONKEY, baseAuthInputs.getIntegrationKey());
    // A null or empty onBehalfOf leaves the key out entirely rather than sending an empty value.
    if(null != onBehalfOf && !onBehalfOf.isEmpty()){
      rootNode.put("SendOnBehalfOf", onBehalfOf);
    }
    return objectMapperWrite.writeValueAsString(rootNode);
  }

  /**
    * Masked authentication header value.
    *
    * @param requestHeaders request headers map
    * @param docuSignAuthInputs docusign application auth input
    */
  public static void updateAuthorizationHeader(Map<String,Object> requestHeaders, final DocuSignAuthInputs docuSignAuthInputs) throws IOException {

    // The auth type must match the one used to build the headers. Otherwise the expected header is
    // missing or left unmasked.
    if (docuSignAuthInputs instanceof BasicAuthInputs) {
      final String authenticationJson = (String)requestHeaders.get("X-DocuSign-Authentication");

      final ObjectMapper mapper = new ObjectMapper();
      // The header JSON is parsed back so only Password is replaced. Username, IntegratorKey and
      // any SendOnBehalfOf stay readable.
      final Map<String, String> authenticationMap =
          mapper.readValue(authenticationJson, Map.class);

      authenticationMap.put(PASSWORD, "****");

      final ObjectNode rootNode = mapper.createObjectNode();

      authenticationMap.forEach((key, value) -> {
        rootNode.put(key, value);
      });

      requestHeaders.put("X-DocuSign-Authentication", mapper.writeValueAsString(rootNode));

    } else {

      // Under OAuth the whole Authorization value, "Bearer" included, becomes "****".
      requestHeaders.put("Authorization", "****");

    }
  }
}
