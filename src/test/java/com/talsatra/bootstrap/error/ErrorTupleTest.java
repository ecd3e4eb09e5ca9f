/*
 * Checks that a Localizer reads labels and formatted messages from a test bundle, and that an
 * ErrorTuple builds its errors from one key: filled with parameters in one case, and with flags
 * choosing which parts appear in the other.
 */
package com.talsatra.bootstrap.error;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templates.shared.ErrorBuilder;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class ErrorTupleTest {

  /**
   * One localizer serves as both localizer arguments of each tuple below.
   */
  private final Localizer localizer = new Localizer(Locale.US, "com/talsatra/bootstrap/test");

  @Test
  void readsTheKeyFormsAndFormatsTheirParameters() {
    assertEquals("Name", localizer.getLabel("name"));
    assertEquals("The server answered 404: Not Found", localizer.getMessage("error.http", 404, "Not Found"));

    // The title parameters fill the title's {0} and the message parameters fill the message's
    // placeholders, so the execution error shows finished text.
    final ErrorTuple<IntegrationError> tuple = new ErrorTuple<>("error.http", ErrorBuilder.getInstance(), localizer,
        localizer, ErrorTuple.createErrorParameters().titleParameters(404).messageParameters(404, "Not Found"));

    final IntegrationError error = tuple.getExecutionError();
    assertEquals("Request failed (404)", error.getTitle());
    assertEquals("The server answered 404: Not Found", error.getMessage());
    assertEquals("Don't send it again", error.getDetail());
  }

  @Test
  void flagsChooseTheParts() {
    final IntegrationError error = new ErrorTuple<>("error.http", ErrorBuilder.getInstance(), localizer, localizer,
        ErrorTuple.TITLE | ErrorTuple.DETAIL).getDesignerError();

    // No parameters were given, so the title keeps its raw placeholder, and the message is null
    // because its flag is not set.
    assertEquals("Request failed ({0})", error.getTitle());
    assertNull(error.getMessage());
    assertEquals("Don't send it again", error.getDetail());
  }
}
