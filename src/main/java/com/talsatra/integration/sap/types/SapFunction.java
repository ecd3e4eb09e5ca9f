package com.talsatra.integration.sap.types;

import com.google.common.collect.ImmutableList;

/**
 * This class represents a SAP function call. Instances of this class are used to
 * pass information back to Talsatra about the processed contents of a SAP function
 */
public class SapFunction {
  
  protected final String name;
  protected final String description;
  protected final ImmutableList<SapField> inputs;
  protected final ImmutableList<SapField> outputs;
  protected final ImmutableList<SapTable> tables;
  
  /**
   * The lists are stored as given. ImmutableList keeps them unmodifiable, but null is accepted,
   * and GenericConverterUtil turns a null list into an empty array.
   */
  public SapFunction(
    String name,
    String description,
    ImmutableList<SapField> inputs,
    ImmutableList<SapField> outputs,
    ImmutableList<SapTable> tables
  ) {
    this.name = name;
    this.description = description;
    this.inputs = inputs;
    this.outputs = outputs;
    this.tables = tables;
  }
  
  public String getName() {
    return name;
  }
  
  public String getDescription() {
    return description;
  }
  
  public ImmutableList<SapField> getInputs() {
    return inputs;
  }
  
  public ImmutableList<SapField> getOutputs() {
    return outputs;
  }
  
  public ImmutableList<SapTable> getTables() {
    return tables;
  }
  
  @Override
  public String toString() {
    return "SapFunction [name=" + name + ", description=" + description + ", inputs="
        + inputs + ", outputs=" + outputs + ", tables=" + tables + "]";
  }

}
