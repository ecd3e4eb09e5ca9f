/*
 * Tests how SimpleConfiguration reads and writes values at nested property paths and what
 * setProperties keeps when it rebuilds the form. Every test starts from form(), which holds a text
 * property, a local-type property of the Address type and a list of Address items. The rebuild
 * tests first set a value, an error or an expression, then call setProperties and check what is
 * left. A value stays only when its key returns with the same type, and errors at a path or at the
 * root stay too. The last test checks that descriptor builders refuse incomplete input with
 * IllegalStateException.
 */
package com.talsatra.connectedsystems.simplified.sdk.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.DocumentPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TalsatraValuePropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SimpleConfigurationTest {

  /**
   * JUnit makes a new instance for each test, so no test sees another test's template or Address
   * type.
   */
  private final ConfigurableTemplate template = new ConfigurableTemplate();

  private final LocalTypeDescriptor address = template.localType("Address")
      .properties(template.textProperty("city").build(), template.integerProperty("zip").build())
      .build();

  private SimpleConfiguration form() {
    return SimpleConfiguration.from(null, template.typePropertyFactory, null)
        .setProperties(template.textProperty("name").build(), template.localTypeProperty(address, "home").build(),
            template.listTypeProperty("items").itemType(TypeReference.from(address)).build());
  }

  @Test
  void valuesAtNestedPathsAndMissingSteps() {
    // setValue returns the configuration, so calls can be chained on the result of form().
    final SimpleConfiguration config = form().setValue(new PropertyPath("home", "zip"), 1234);

    assertEquals(Integer.valueOf(1234), config.getValue(new PropertyPath("home", "zip")));
    // Reading a step the type lacks gives null, but setting a key the form lacks throws.
    assertNull(config.getValue(new PropertyPath("home", "street")));
    assertNull(config.getValue("missing"));
    // A list that was never set reads as an empty list of states, not as null.
    assertTrue(config.<List<PropertyState>>getValue("items").isEmpty());
    assertThrows(IllegalArgumentException.class, () -> config.setValue("missing", "x"));
  }

  @Test
  void setPropertiesCarriesValuesOfTheSameTypeAndDropsTheRest() {
    final SimpleConfiguration config = form().setValue("name", "Ada").setValue(new PropertyPath("home", "city"), "Oslo");

    // name changes from text to integer, so its value is dropped; home keeps its type, so Oslo
    // carries over; items is left out, so it reads as null.
    config.setProperties(template.integerProperty("name").build(), template.localTypeProperty(address, "home").build(),
        template.textProperty("extra").build());

    assertNull(config.getValue("name"));
    assertEquals("Oslo", config.getValue(new PropertyPath("home", "city")));
    assertNull(config.getValue("items"));
  }

  @Test
  void anExpressionEnteredForALocalTypeSurvivesARebuild() {
    final SimpleConfiguration config = form();
    // Puts an expression state under home in place of its Address value by writing into the root
    // state's map.
    config.toConfiguration().getRootState().<Map<String, PropertyState>>getValue()
        .put("home", new PropertyState(TypeReference.from(SystemType.EXPRESSION), "=rule!homeAddress()"));

    config.setProperties(template.localTypeProperty(address, "home").build());

    assertEquals("=rule!homeAddress()", config.getValue("home"));
  }

  @Test
  void errorsAtAPathAndAtTheRootSurviveARebuild() {
    final SimpleConfiguration config = form()
        .setErrors(new PropertyPath("home", "city"), Collections.singletonList("City is required"))
        .setErrors("missing", Collections.singletonList("ignored"))
        .setErrors(Collections.singletonList("Sign-in failed"));

    config.setProperties(template.textProperty("name").build(), template.localTypeProperty(address, "home").build());

    final PropertyState root = config.toConfiguration().getRootState();
    assertEquals(List.of("Sign-in failed"), root.getErrors());
    assertEquals(List.of("City is required"), root.getPropertyStateAtPath(new PropertyPath("home", "city")).getErrors());
    // Clearing the root also clears the errors of nested states.
    root.clearErrors();
    assertTrue(root.getPropertyStateAtPath(new PropertyPath("home", "city")).getErrors().isEmpty());
  }

  @Test
  void descriptorChecks() {
    final IllegalStateException noTypeName = assertThrows(IllegalStateException.class,
        () -> TalsatraValuePropertyDescriptor.builder().key("value").build());
    assertEquals("TalsatraValue property descriptors must have a qualified type name", noTypeName.getMessage());
    assertThrows(IllegalStateException.class,
        () -> DocumentPropertyDescriptor.builder().key("doc").isImportCustomizable(true).build());
    assertThrows(IllegalStateException.class, () -> Choice.builder().name("No value").build());
    // A null key is refused when the property is built.
    assertThrows(IllegalStateException.class, () -> template.textProperty(null).build());
  }
}
