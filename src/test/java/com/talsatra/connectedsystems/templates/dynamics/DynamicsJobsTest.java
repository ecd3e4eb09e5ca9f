/*
 * Each test runs the Dynamics connected system, and optionally one of its integrations, through
 * PluginHost.run as a job map, then reads the nested output maps. A job carries the connected
 * system class name and its values, plus either an integration class name with its values or the
 * testConnection flag. The helpers success, error, request and field dig into the output's
 * execute, diagnostic and descriptor sections, and the first two assert the outcome on the way.
 * Records created in one test are used again in the same test by the id the create result returns,
 * because the host keeps record state between jobs.
 */
package com.talsatra.connectedsystems.templates.dynamics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatra.auth.AuthorizationResponse;
import com.talsatra.bootstrap.http.SizeLimitedInternalHttpClient;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.talsatra.connectedsystems.templates.common.ClientCredentialsInputs;
import com.talsatra.connectedsystems.templates.common.exceptions.IllegalFilterParameterException;
import com.talsatra.connectedsystems.templates.dynamics.authenticator.DynamicsClientCredentialAuthenticator;
import com.talsatra.connectedsystems.templates.dynamics.integrations.CreateEntityRecordIntegration;
import com.talsatra.connectedsystems.templates.dynamics.integrations.DeleteEntityRecordIntegration;
import com.talsatra.connectedsystems.templates.dynamics.integrations.DescribeEntityIntegration;
import com.talsatra.connectedsystems.templates.dynamics.integrations.QueryEntityRecordsIntegration;
import com.talsatra.connectedsystems.templates.dynamics.integrations.RetrieveEntityRecordIntegration;
import com.talsatra.connectedsystems.templates.dynamics.integrations.UpdateEntityRecordIntegration;
import com.talsatra.connectedsystems.templates.shared.ProxyDataConverter;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.ResponseParser;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.http.client.methods.HttpRequestBase;
import org.junit.jupiter.api.Test;

import stubs.host.HostDocuments;
import stubs.host.HostExecutionContext;
import stubs.host.PluginHost;
import stubs.servers.Tokens;

/**
 * The Dynamics connected system and integrations run as the platform runs them, against the
 * Microsoft sign-in and Dynamics Web API stand-ins.
 */
class DynamicsJobsTest {

  /**
   * Id of an existing account record that retrieve and query expect to find; the assertions below
   * show its name.
   */
  private static final String FABRIKAM = "a3f07c92-1b4e-4d85-8e36-5c9a2d1f7b40";
  /**
   * Id of an existing contact record: create binds it as a lookup, and retrieve reports it back as
   * a bare GUID.
   */
  private static final String YVONNE = "7b2e9c05-4d1a-4e63-a8f7-2c5d0b9e6a14";

  /**
   * Returns a new mutable LinkedHashMap on each call, so a test can remove keys or pass a null
   * secret without affecting other tests.
   */
  private static Map<String, Object> connectedSystemValues(final String clientSecret) {
    return map("instanceUrl", "https://contoso.crm.dynamics.com",
        "applicationId", "4a9e6b13-8d2c-47f5-a0e1-c3b7d5f29e86",
        "directoryId", "2e4b8d61-3f7a-4c05-9e12-b6a0d9c4f378",
        "clientSecret", clientSecret);
  }

  @Test
  void testConnectionGetsTokenAndServiceDocument() {
    // The connection test succeeds only with this secret, the same one run() sends; success is
    // true and the error list is empty, not absent.
    assertEquals(map("success", true, "errors", List.of()), testConnection(connectedSystemValues("Dyn~talsatra.stand-in.secret")));
  }

  @Test
  void testConnectionReportsWrongSecretAndMissingFields() {
    // A refused secret yields one error string made of a title, a detail and advice joined by
    // newlines, ending in a space.
    assertEquals(List.of("Invalid client secret\nMicrosoft refused the client secret (error code 7000215).\n"
        + "Check the Client Secret and that it has not expired. "), testConnection(connectedSystemValues("wrong")).get("errors"));
    // A null secret counts as missing, and after removing applicationId both missing fields are
    // reported in one list, application ID first.
    final Map<String, Object> values = connectedSystemValues(null);
    values.remove("applicationId");
    assertEquals(List.of("Application (Client) ID is required", "Client Secret is required"),
        testConnection(values).get("errors"));
  }

  @Test
  void createMakesRecordWithLookupAndPicklistFromEntityChoices() {
    // Attribute values go under "props/<attribute>" keys in mixed forms: a double, the string
    // "true" for a boolean, the string "27" for a picklist, and "entityset(guid)" for a lookup.
    final Map<String, Object> output = run(CreateEntityRecordIntegration.class, "entityName", "accounts",
        "props/name", "Tailspin Toys", "props/revenue", 2500.5, "props/creditonhold", "true",
        "props/industrycode", "27", "props/primarycontactid", "contacts(" + YVONNE + ")");
    // The entityName field offers each entity with its display name and its entity-set name as the
    // value.
    final Map<String, Object> entityName = field(output, "entityName");
    assertEquals(List.of(map("name", "Account", "value", "accounts"), map("name", "Contact", "value", "contacts")),
        entityName.get("choices"));
    final Map<String, Object> result = success(output);
    // The create result holds only the new record's primary key.
    assertEquals(List.of("accountid"), List.copyOf(result.keySet()));
    // The diagnostic request body shows that the lookup is sent as an @odata.bind property rather
    // than as a plain attribute.
    assertTrue(String.valueOf(request(output).get("Body")).contains("\"primarycontactid@odata.bind\" : \"contacts(" + YVONNE + ")\""));

    // The retrieve shows that the string inputs were stored as typed values: creditonhold comes
    // back as true and industrycode as 27. The lookup is read back through
    // _primarycontactid_value.
    final Map<String, Object> record = success(run(RetrieveEntityRecordIntegration.class, "entityName", "accounts",
        "entityId", result.get("accountid"), "columnSet", "name,creditonhold,industrycode,_primarycontactid_value"));
    // Map equality ignores order, so this checks for exactly these five entries and no others.
    assertEquals(map("accountid", result.get("accountid"), "name", "Tailspin Toys", "creditonhold", true,
        "industrycode", 27, "_primarycontactid_value", YVONNE), new LinkedHashMap<>(record));
  }

  @Test
  void createFormHasOneFieldPerCreatableAttribute() {
    // Here the descriptors are built directly instead of through PluginHost, so the form's
    // reaction to a changed property can be inspected.
    final ExecutionContext context = new HostExecutionContext(Optional.empty(), 1, Map.of(), new HostDocuments());
    ConfigurationDescriptor connectedSystem =
        new DynamicsClientCredentialsConnectedSystem().getConfigurationDescriptor(null, null, context);
    // Each connected system value is set at the root of its own property path.
    for (Map.Entry<String, Object> value : connectedSystemValues("Dyn~talsatra.stand-in.secret").entrySet()) {
      connectedSystem.getRootState().getPropertyStateAtPath(new PropertyPath(value.getKey()))
          .setValueAtPath(new PropertyPath(), value.getValue());
    }
    // The descriptor is rebuilt with a template key before the integration reads it.
    connectedSystem = connectedSystem.toBuilder()
        .withConnectedSystemTemplateKey("DynamicsClientCredentialsConnectedSystem").build();
    final CreateEntityRecordIntegration create = new CreateEntityRecordIntegration();
    // The first call, with no previous form, builds the initial form. After entityName is set to
    // "contacts", the second call receives the previous form and the changed property's path,
    // which is the root type name plus "entityName", and returns a form that holds the entity's
    // attributes.
    ConfigurationDescriptor form = create.getConfigurationDescriptor(null, connectedSystem, null, context);
    form.getRootState().getPropertyStateAtPath(new PropertyPath("entityName")).setValueAtPath(new PropertyPath(), "contacts");
    form = create.getConfigurationDescriptor(form, connectedSystem,
        new PropertyPath(form.getRootState().getType().getUnqualifiedTypeName(), "entityName"), context);

    // Picks the first local type that has a "lastname" property and keys its properties by key in
    // declared order; on a duplicate key the first property is kept.
    final Map<String, PropertyDescriptor> fields = form.getTypes().values().stream()
        .filter(type -> type.getProperties().stream().anyMatch(property -> "lastname".equals(property.getKey())))
        .map(LocalTypeDescriptor::getProperties).findFirst().orElseThrow().stream()
        .collect(Collectors.toMap(PropertyDescriptor::getKey, property -> property, (a, b) -> a, LinkedHashMap::new));
    // One field for each creatable contact attribute, seven in all, in this order.
    assertEquals(List.of("contactid", "firstname", "lastname", "emailaddress1", "birthdate", "gendercode",
        "parentcustomerid"), List.copyOf(fields.keySet()));
    // Labels combine the display name with the logical name in parentheses.
    assertEquals("Last Name (lastname)", fields.get("lastname").getLabel());
    // Picklist options become text choices named by the option label, with the option's number as
    // a string value.
    assertEquals(List.of(Choice.builder().name("Male").value("1").build(), Choice.builder().name("Female").value("2").build()),
        ((TextPropertyDescriptor) fields.get("gendercode")).getChoices());
    // A lookup field's placeholder shows the "entityset(guid)" form that the value must take.
    assertEquals("account(s)(00000000-0000-0000-0000-000000000001)", fields.get("parentcustomerid").getPlaceholder());
    // A property keyed "lookupField" carries, in its label, a JSON map from each lookup attribute
    // to its target entities' logical names.
    assertEquals("{\"parentcustomerid\":[\"account\",\"contact\"]}", form.getTypes().values().stream()
        .flatMap(type -> type.getProperties().stream()).filter(property -> "lookupField".equals(property.getKey()))
        .findFirst().orElseThrow().getLabel());
  }

  @Test
  void retrieveWithAndWithoutColumnSet() {
    // Without a columnSet every column comes back, with OData annotations such as @odata.etag
    // removed.
    final Map<String, Object> all = success(run(RetrieveEntityRecordIntegration.class, "entityName", "accounts",
        "entityId", FABRIKAM));
    assertEquals("Fabrikam Inc", all.get("name"));
    assertTrue(all.containsKey("numberofemployees"));
    assertFalse(all.containsKey("@odata.etag"));
    // With columnSet "name" the result holds the primary key and name only.
    assertEquals(map("accountid", FABRIKAM, "name", "Fabrikam Inc"), new LinkedHashMap<>(success(run(
        RetrieveEntityRecordIntegration.class, "entityName", "accounts", "entityId", FABRIKAM, "columnSet", "name"))));
  }

  @Test
  void updateWithAndWithoutPreferHeader() {
    final Object id = success(run(CreateEntityRecordIntegration.class, "entityName", "accounts",
        "props/name", "Wingtip", "props/numberofemployees", 5)).get("accountid");
    // Without usePreferHeader the update returns an empty result and sends If-Match "*". Under
    // HTTP conditional rules, that header makes the PATCH apply only to an existing record.
    final Map<String, Object> updated = run(UpdateEntityRecordIntegration.class, "entityName", "accounts",
        "entityId", id, "props/name", "Wingtip Toys", "props/numberofemployees", 7);
    assertEquals(Map.of(), success(updated));
    assertEquals("*", request(updated).get("If-Match"));
    // With usePreferHeader true the result contains the updated record, so its name can be read
    // back.
    assertEquals("Wingtip Toys", success(run(UpdateEntityRecordIntegration.class, "entityName", "accounts",
        "entityId", id, "usePreferHeader", true, "props/name", "Wingtip Toys", "props/numberofemployees", 8))
        .get("name"));
    // The retrieve confirms that the second update, setting numberofemployees to 8, was stored.
    assertEquals(map("accountid", id, "numberofemployees", 8), new LinkedHashMap<>(success(run(
        RetrieveEntityRecordIntegration.class, "entityName", "accounts", "entityId", id, "columnSet", "numberofemployees"))));
  }

  @Test
  void deleteRemovesRecord() {
    final Object id = success(run(CreateEntityRecordIntegration.class, "entityName", "contacts",
        "props/lastname", "Short-lived")).get("contactid");
    // A successful delete returns an empty result.
    assertEquals(Map.of(), success(run(DeleteEntityRecordIntegration.class, "entityName", "contacts", "entityId", id)));
    // A second delete of the same id fails. The error puts the HTTP status in the title, the
    // Dynamics error code in the message and the server's text in the detail.
    assertEquals(map("title", "Request failed with status 404", "message", "Error code: 0x80040217",
        "detail", "contact With Id = " + id + " Does Not Exist"),
        error(run(DeleteEntityRecordIntegration.class, "entityName", "contacts", "entityId", id)));
  }

  @Test
  void queryFiltersAndPagesWithNextLink() {
    // The second page is requested with the same filter as the first, together with the next link.
    final String filter = "$select=name&$filter=contains(accountnumber,'-00')&$orderby=accountnumber";
    // $select limits the rows to the primary key plus name.
    assertEquals(List.of(map("accountid", FABRIKAM, "name", "Fabrikam Inc")), success(run(QueryEntityRecordsIntegration.class,
        "entityName", "accounts", "filter", "$select=name&$filter=accountnumber eq 'FAB-002'")).get("value"));
    // Four accounts match (compare the unpaged query below), so pageSize 3 gives a first page of 3
    // with a next link and a second page of 1 with none.
    final Map<String, Object> first = success(run(QueryEntityRecordsIntegration.class, "entityName", "accounts",
        "filter", filter, "paging", true, "pageSize", 3));
    assertEquals(3, ((List<?>) first.get("value")).size());
    final String next = (String) first.get("@odata.nextLink");
    // The next link is absolute: the instance URL, then the v9.0 Web API path and the entity set.
    assertTrue(next.startsWith("https://contoso.crm.dynamics.com/api/data/v9.0/accounts?"), next);
    final Map<String, Object> second = success(run(QueryEntityRecordsIntegration.class, "entityName", "accounts",
        "filter", filter, "paging", true, "pageSize", 3, "nextPageLink", next));
    assertEquals(List.of(map("accountid", "d91b4f6a-2e7c-4a38-9f05-6b8c3d2e1a97", "name", "Northwind Traders")),
        second.get("value"));
    assertNull(second.get("@odata.nextLink"));
  }

  @Test
  void pagingWithoutPageSizeSendsNoMaxPageSize() {
    // With paging on but no pageSize, all four matches come back in one page and no Prefer header
    // is sent.
    final Map<String, Object> output = run(QueryEntityRecordsIntegration.class, "entityName", "accounts",
        "filter", "$filter=contains(accountnumber,'-00')", "paging", true);
    assertEquals(4, ((List<?>) success(output).get("value")).size());
    assertFalse(request(output).containsKey("Prefer"));
  }

  @Test
  void describeReadsEntityDefinition() {
    // $expand of Attributes brings back all 11 attribute definitions of contacts.
    final Map<String, Object> result = success(run(DescribeEntityIntegration.class, "entityName", "contacts",
        "filter", "$select=LogicalName,PrimaryIdAttribute&$expand=Attributes($select=LogicalName)"));
    assertEquals("contactid", result.get("PrimaryIdAttribute"));
    assertEquals(11, ((List<?>) result.get("Attributes")).size());
  }

  @Test
  void queryOptionsMustBeDollarOrAliasPairs() throws Exception {
    // The test only builds requests and never sends them, so the service is given null as its
    // client factory.
    final DynamicsClientRequestService service = new DynamicsClientRequestService(null);
    // Options are split on "&", and an empty trailing pair is dropped. Each key and value is
    // form-encoded, so $ becomes %24, @ becomes %40, a space becomes + and ' becomes %27.
    final HttpRequestBase request = service.getQueryEntityRecordsRequest("t", "https://contoso.crm.dynamics.com",
        "accounts", "$filter=name eq @p&@p='O''Brien'&");
    assertEquals("/api/data/v9.0/accounts?%24filter=name+eq+%40p&%40p=%27O%27%27Brien%27", request.getURI().getRawPath()
        + "?" + request.getURI().getRawQuery());
    // Each of these is rejected: a pair with no "=", a key with no value, an empty pair between
    // two ampersands, and a key that starts with neither $ nor @.
    for (String filter : new String[] {"name eq 'x'", "$top", "$top=1&&$select=name", "$select=a&b"}) {
      assertThrows(IllegalFilterParameterException.class,
          () -> service.getQueryEntityRecordsRequest("t", "https://contoso.crm.dynamics.com", "accounts", filter), filter);
    }
    // Through the host, the same check surfaces as an error titled "Invalid query options".
    assertEquals("Invalid query options", error(run(DescribeEntityIntegration.class, "entityName", "contacts",
        "filter", "select=LogicalName")).get("title"));
  }

  @Test
  void recordIdMustBeGuidAndRequiredFieldsSet() {
    // A non-GUID record id is rejected with an example of the expected form, even though
    // usePreferHeader is set.
    assertEquals(map("title", "Invalid record ID", "message", "\"5e8b2a41\" is not a GUID.",
        "detail", "A record ID looks like 00000000-0000-0000-0000-000000000001."),
        error(run(UpdateEntityRecordIntegration.class, "entityName", "accounts", "entityId", "5e8b2a41",
            "usePreferHeader", false)));
    // A missing entityId is reported by its field label, "Record ID".
    assertEquals(map("title", "Missing required fields", "message", "Enter a value for: Record ID",
        "detail", "The integration does not run without these fields."),
        error(run(RetrieveEntityRecordIntegration.class, "entityName", "accounts")));
  }

  @Test
  void createRefusedForLookupToMissingRecord() {
    // A lookup to a contact that does not exist fails, and the server's text is passed through as
    // the detail.
    assertEquals("contact With Id = 00000000-0000-0000-0000-0000000000aa Does Not Exist", error(run(
        CreateEntityRecordIntegration.class, "entityName", "accounts", "props/name", "X",
        "props/primarycontactid", "contacts(00000000-0000-0000-0000-0000000000aa)")).get("detail"));
  }

  @Test
  void unauthorizedReplyIsExpiredTokenSignal() {
    // When the server refuses the expired token, the output reports ExpiredTokenException under
    // "expiredToken" instead of an execution error.
    final Map<String, Object> output = run(ExpiredTokenRetrieve.class, "entityName", "accounts", "entityId", FABRIKAM);
    assertEquals("com.talsatra.connectedsystems.templateframework.sdk.oauth.ExpiredTokenException",
        ((Map<?, ?>) output.get("expiredToken")).get("exception"));
  }

  /**
   * Retrieve whose client-credentials tokens expire as soon as they are issued.
   */
  public static final class ExpiredTokenRetrieve extends RetrieveEntityRecordIntegration {

    /**
     * The authenticator and the request service both create SizeLimitedInternalHttpClient
     * instances from the converted proxy settings. Only getAccessToken is overridden.
     */
    public ExpiredTokenRetrieve() {
      super(new DynamicsClientCredentialAuthenticator(
              proxy -> new SizeLimitedInternalHttpClient(ProxyDataConverter.convert(proxy)), new ResponseParser()) {
            @Override
            public AuthorizationResponse<IntegrationError> getAccessToken(final ClientCredentialsInputs inputs,
                final ExecutionContext executionContext) {
              // A real token is obtained first and then expired at the token issuer, so the first
              // API call made with it is refused.
              final AuthorizationResponse<IntegrationError> response = super.getAccessToken(inputs, executionContext);
              Tokens.expire(response.getAccessToken());
              return response;
            }
          },
          new DynamicsClientRequestService(proxy -> new SizeLimitedInternalHttpClient(ProxyDataConverter.convert(proxy))));
    }
  }

  /**
   * Sends a job with no integration and returns only its testConnection section.
   */
  private static Map<String, Object> testConnection(final Map<String, Object> values) {
    final Map<String, Object> job = map("connectedSystem", DynamicsClientCredentialsConnectedSystem.class.getName(),
        "connectedSystemValues", values, "testConnection", true);
    return cast(PluginHost.run(job).get("testConnection"));
  }

  /**
   * The varargs become the integration values as key and value pairs. The connected system always
   * uses the accepted secret.
   */
  private static Map<String, Object> run(final Class<?> integration, final Object... values) {
    final Map<String, Object> job = map("connectedSystem", DynamicsClientCredentialsConnectedSystem.class.getName(),
        "connectedSystemValues", connectedSystemValues("Dyn~talsatra.stand-in.secret"),
        "integration", integration.getName(), "integrationValues", map(values));
    return PluginHost.run(job);
  }

  /**
   * The first assert fails with the host's top-level error when there is no execute section. The
   * second fails with the execution error when success is not true.
   */
  private static Map<String, Object> success(final Map<String, Object> output) {
    final Map<String, Object> execute = cast(output.get("execute"));
    assertNotNull(execute, String.valueOf(output.get("error")));
    assertEquals(true, execute.get("success"), String.valueOf(execute.get("error")));
    return cast(execute.get("result"));
  }

  /**
   * Expects an execute section whose success is false, and returns its error map of title, message
   * and detail.
   */
  private static Map<String, Object> error(final Map<String, Object> output) {
    final Map<String, Object> execute = cast(output.get("execute"));
    assertEquals(false, execute.get("success"));
    return cast(execute.get("error"));
  }

  /**
   * Returns the request the execution recorded in its diagnostic, which holds headers such as
   * If-Match and Prefer and the "Body" text.
   */
  private static Map<String, Object> request(final Map<String, Object> output) {
    final Map<String, Object> execute = cast(output.get("execute"));
    return cast(cast(execute.get("diagnostic")).get("request"));
  }

  /**
   * Looks up a field by key in the integration's descriptor; orElseThrow fails the test if no
   * field has that key.
   */
  private static Map<String, Object> field(final Map<String, Object> output, final String key) {
    final Map<String, Object> descriptor = cast(((Map<?, ?>) output.get("integration")).get("descriptor"));
    return ((List<?>) descriptor.get("fields")).stream().map(DynamicsJobsTest::cast)
        .filter(field -> key.equals(field.get("key"))).findFirst().orElseThrow();
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> cast(final Object map) {
    return (Map<String, Object>) map;
  }

  /**
   * Keys and values alternate and insertion order is kept; a repeated key keeps its last value,
   * and an odd count throws ArrayIndexOutOfBoundsException.
   */
  private static Map<String, Object> map(final Object... keysAndValues) {
    final Map<String, Object> map = new LinkedHashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }
}
