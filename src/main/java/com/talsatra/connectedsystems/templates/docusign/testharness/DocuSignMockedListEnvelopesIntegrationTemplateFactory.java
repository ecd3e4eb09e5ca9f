package com.talsatra.connectedsystems.templates.docusign.testharness;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplateTestInstanceFactory;
import com.talsatra.connectedsystems.templates.docusign.DocuSignClient;
import com.talsatra.connectedsystems.templates.docusign.docusignjwt.DocuSignJWTGrantAuthenticator;
import com.talsatra.connectedsystems.templates.docusign.executor.ListEnvelopesExecutor;
import com.talsatra.connectedsystems.templates.docusign.executor.data.ListEnvelopesConfigurationData;
import com.talsatra.connectedsystems.templates.docusign.integrations.DocuSignIntegrationTemplateHandler;
import com.talsatra.connectedsystems.templates.docusign.integrations.DocuSignIntegrationTemplateHandlerFactory;
import com.talsatra.connectedsystems.templates.docusign.integrations.JwtDocuSignIntegrationTemplateHandlerImpl;
import com.talsatra.connectedsystems.templates.docusign.integrations.ListEnvelopesIntegration;
import com.talsatra.connectedsystems.templates.shared.JWTGrantAuthResponse;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

/**
 * Will allow our ListEnvelopesIntegration to function if used within the connected systems UI in the design mode of Talsatra.
 */
public class DocuSignMockedListEnvelopesIntegrationTemplateFactory implements IntegrationTemplateTestInstanceFactory<ListEnvelopesIntegration> {
  @Override
  public ListEnvelopesIntegration getTestInstance() throws Exception {
    //Initialize Talsatra data
    Function<Locale, Localizer> localizerFactory = locale -> mock(Localizer.class);
    // Every request made through this client returns the same one-envelope list, whatever its URL
    // or method.
    InternalHttpClient client = mockHttpClientForIntegrationGetConfiguration(getObjectFields());
    DocuSignIntegrationTemplateHandlerFactory handlerFactory = mock(DocuSignIntegrationTemplateHandlerFactory.class);


    // The authenticator is mocked, so no token request is made. It returns a mocked auth response
    // for any arguments, and that response's methods give Mockito defaults.
    DocuSignJWTGrantAuthenticator authenticator = mock(DocuSignJWTGrantAuthenticator.class);
    JWTGrantAuthResponse<IntegrationError> authResponse = mock(JWTGrantAuthResponse.class);
    when(authenticator.getAuthResponse(any(), any())).thenReturn(authResponse);

    // A real handler is built on the mocked authenticator, so handler logic runs while
    // authentication is stubbed.
    JwtDocuSignIntegrationTemplateHandlerImpl handler = new JwtDocuSignIntegrationTemplateHandlerImpl(authenticator);
    Optional<DocuSignIntegrationTemplateHandler> jwtOptional = Optional.of(handler);
    // Any argument gets the JWT handler, so getHandler never returns an empty Optional here.
    when(handlerFactory.getHandler(any())).thenReturn(jwtOptional);

    //Initialize Connected System mocks
    DocuSignClient<ListEnvelopesConfigurationData, ListEnvelopesExecutor> clientFactory = mock(DocuSignClient.class);

    //Return the integration template;
    return new ListEnvelopesIntegration(localizerFactory, (t)->client, clientFactory, handlerFactory);
  }

  /** Creates a mocked HTTP client that answers every request with the list envelopes response.
   * The response holds the list of one Envelope from the list of fields passed through.
   * @param fields a list of fields that will be returned by the HTTP.
   * @return the mocked HTTP client.
   * @throws IOException if the response body cannot be serialized
   */
  private InternalHttpClient mockHttpClientForIntegrationGetConfiguration(List<Map<String, Object>> fields) throws IOException {
    InternalHttpClient client = mock(InternalHttpClient.class);
    Map<String, Object> listEnvelopesObjectMap = new HashMap<>();
    listEnvelopesObjectMap.put("fields", fields);
    // Serialized once, up front. The body has the shape {"fields":[{...}]}, with one object in the
    // array.
    String listEnvelopesStr = new ObjectMapper().writeValueAsString(listEnvelopesObjectMap);
    //Every request returns the serialized list envelope fields
    when(client.execute(any())).thenAnswer(new Answer<HttpResponse>() {
      @Override
      public HttpResponse answer(InvocationOnMock invocation) throws Throwable {
        // A new response is built for each call, so requests share no response or entity state.
        return mockHttpResponse(listEnvelopesStr);
      }
    });

    return client;
  }
  /**
   * Creates a mock http response with a valid body and status code as per
   * our needs.
   */
  private static HttpResponse mockHttpResponse(String toReturn) throws UnsupportedEncodingException {
    // Status 200 with the reason phrase "success".
    BasicStatusLine success = new BasicStatusLine(HttpVersion.HTTP_1_1, HttpStatus.SC_OK, "success");
    HttpResponse httpResponse = new BasicHttpResponse(success);
    // StringEntity(String) encodes as ISO-8859-1 text/plain, so characters outside that set would
    // not survive in the body.
    httpResponse.setEntity(new StringEntity(toReturn));
    // The response carries no headers; only the entity holds a content type.
    httpResponse.setHeaders(new Header[0]);
    return httpResponse;
  }
  /**
   * Constructs a mocked envelope that contains some fields from a real envelope response
   * @return a list holding the one mocked envelope
   */
  private static List<Map<String, Object>> getObjectFields(){
    // Every value is a string, flags and numbers included, such as "true" and "120". "anySigner"
    // holds the text "null", not a JSON null.
    Map<String, Object> field = new HashMap<>();
    field.put("envelopeIdStamping","true");
    field.put("envelopeLocation","not_specified");
    field.put("lastModifiedDateTime","2022-02-22T21:19:30.8830000Z");
    field.put("notificationUri","/envelopes/ac628a39-1968-4770-a29a-05477c6fa459/notification");
    field.put("certificateUri","/envelopes/ac628a39-1968-4770-a29a-05477c6fa459/documents/certificate");
    field.put("autoNavigation","true");
    field.put("createdDateTime","2022-02-22T21:19:30.8830000Z");
    field.put("allowMarkup","false");
    field.put("emailSubject","test");
    field.put("statusChangedDateTime","2022-02-22T21:19:31.5730000Z");
    field.put("templatesUri","/envelopes/ac628a39-1968-4770-a29a-05477c6fa459/templates");
    field.put("envelopeId","ac628a39-1968-4770-a29a-05477c6fa459");
    field.put("purgeState","unpurged");
    field.put("isSignatureProviderEnvelope","false");
    field.put("attachmentsUri","/envelopes/ac628a39-1968-4770-a29a-05477c6fa459/attachments");
    field.put("sentDateTime","2022-02-22T21:19:31.5730000Z");
    field.put("expireEnabled","true");
    field.put("customFieldsUri","/envelopes/ac628a39-1968-4770-a29a-05477c6fa459/custom_fields");
    field.put("documentsUri","/envelopes/ac628a39-1968-4770-a29a-05477c6fa459/documents");
    field.put("expireAfter","120");
    field.put("anySigner","null");
    field.put("envelopeUri","/envelopes/ac628a39-1968-4770-a29a-05477c6fa459");
    field.put("signingLocation","online");
    field.put("documentsCombinedUr","/envelopes/ac628a39-1968-4770-a29a-05477c6fa459/documents/combined");
    field.put("recipientsUri","/envelopes/ac628a39-1968-4770-a29a-05477c6fa459/recipients");
    field.put("status","sent");

    // The single envelope is wrapped in a list to match the "fields" array the client returns.
    List<Map<String, Object>> ret = new ArrayList<>();
    ret.add(field);
    return ret;
  }
}
