package com.talsatra.integration.sharepoint.function;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.appiancorp.security.external.SecureCredentialsStoreInternal;
import com.appiancorp.suiteapi.type.TypedValue;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The Dagger object graph of the older SharePoint functions.
 */
class SharePointInvokeGraphTest {

  @Test
  void graphInjectsTheServiceFactoryWhichReadsTheStorePassedPerCall() throws Exception {
    final SecureCredentialsStoreInternal store = new SecureCredentialsStoreInternal(
        Map.of("SP", Map.of("username", "bob", "password", "pw", "domain", "CORP")), "administrator");
    // The handler refuses the method before sending anything, after the service got its credentials.
    final TypedValue result = new SharePointInvoke().sharepointinvoke_talsatra_internal(null, store, null, "SP",
        "https://contoso.sharepoint.com", "/sites/team", 443, "/_api/web", "PATCH", 1000, 1, null, false);
    final Map<?, ?> error = (Map<?, ?>) ((Map<TypedValue, TypedValue>) result.getValue()).get(new TypedValue(3L, "error")).getValue();
    assertEquals(new TypedValue(3L, "Unsupported HTTP request method"), error.get(new TypedValue(3L, "message")));
  }
}
