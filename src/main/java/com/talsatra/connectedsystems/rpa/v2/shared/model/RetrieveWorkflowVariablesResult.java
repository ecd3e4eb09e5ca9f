/*
 * Holds the error message, variable list and exception text of a workflow variables lookup, filled
 * either by its public constructors or reflectively.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.model;

import java.util.List;

/**
 * This class represents the "result" content in the following JSON:
 * {
 *     "result" : {
 *         "errorMessage": "...",
 *         "workflowVariables": [<listOfWorkflowVariables>],
 *         "exceptionThrownText": "..."
 *     }
 * }
 */
public class RetrieveWorkflowVariablesResult {
  private String errorMessage;
  private List<WorkflowParameter> workflowVariables;
  private String exceptionThrownText;

  /**
   * Leaves every field null; from outside the class, only reflection can reach it.
   */
  private RetrieveWorkflowVariablesResult() {

  }

  public RetrieveWorkflowVariablesResult(List<WorkflowParameter> workflowVariables) {
    // Fills both text fields with empty strings rather than null, so their getters do not return
    // null for objects built this way.
    this("", workflowVariables, "");
  }

  public RetrieveWorkflowVariablesResult(String errorMessage, List<WorkflowParameter> workflowVariables, String exceptionThrownText) {
    this.errorMessage = errorMessage;
    this.workflowVariables = workflowVariables;
    this.exceptionThrownText = exceptionThrownText;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public List<WorkflowParameter> getWorkflowVariables() {
    return workflowVariables;
  }

  public String getExceptionThrownText() {
    return exceptionThrownText;
  }
}
