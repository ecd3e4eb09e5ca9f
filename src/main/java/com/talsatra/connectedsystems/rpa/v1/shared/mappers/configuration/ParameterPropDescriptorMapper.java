/*
 * Turns one parameter description into a form field descriptor. The parameter's type picks the
 * builder variant, then name, description and required flag are applied the same way to every
 * variant, and every field accepts expressions.
 */
package com.talsatra.connectedsystems.rpa.v1.shared.mappers.configuration;

import com.talsatra.connectedsystems.rpa.v1.shared.contracts.Mapper;
import com.talsatra.connectedsystems.rpa.v1.shared.model.Parameter;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.BooleanDisplayMode;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.BooleanPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.DocumentPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptorBuilder;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;

import java.util.stream.Stream;

/**
 * Maps a {@link Parameter} from Blueprism into a {@link PropertyDescriptor}.  
 */
public class ParameterPropDescriptorMapper implements Mapper<Parameter, PropertyDescriptor> {

  @Override
  public PropertyDescriptor map(Parameter robotParam) {
    
    final String key = robotParam.getName();

    PropertyDescriptorBuilder  builder;
    switch (robotParam.getType()) {
      case PASSWORD:
      {
        // Password parameters become read-only text fields.
        builder = TextPropertyDescriptor.builder().isReadOnly(true);
        break;
      }
      case BOOLEAN:
      {
        builder = BooleanPropertyDescriptor.builder().displayMode(BooleanDisplayMode.RADIO_BUTTON);
        break;
      }
      case FILE:
      {
        builder = DocumentPropertyDescriptor.builder();
        break;
      }
      case COMBO:       // the acceptable values are carried comma-separated in the default value
      {
        // Example: a default value of "a,b,c" gives three choices, each using the raw segment as
        // both name and value. Segments are not trimmed, so "a, b" yields " b" as the second
        // choice.
        Choice[] choices = Stream.of(robotParam.getDefaultValue().split(","))
            .map(val -> Choice.builder().name(val).value(val).build())
            .toArray(Choice[]::new);
        builder = TextPropertyDescriptor.builder().choices(choices);
        break;
      }
      default:
        // Any type not listed above gets a plain text field.
        builder = TextPropertyDescriptor.builder();
        break;

    }

    // The parameter name serves as both storage key and visible label, so two parameters with the
    // same name map to the same key.
    return builder.key(key)
        .label(key)
        .instructionText(robotParam.getDescription())
        .isRequired(robotParam.isRequired())
        .isExpressionable(true)
        .build();
  }

}
