/*
 * Names itself in its own test harness annotation. Each getTestInstance call returns a new
 * DocuSignJWTGrantConnectedSystem built with the no-argument constructor, with no mocks or other
 * setup.
 */
package com.talsatra.connectedsystems.templates.docusign.testharness;

import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplateTestHarness;
import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplateTestInstanceFactory;
import com.talsatra.connectedsystems.templates.docusign.docusignjwt.DocuSignJWTGrantConnectedSystem;

/**
 * Will allow our DocuSignJWTGrantConnectedSystem to function within the connected system UI
 */
@ConnectedSystemTemplateTestHarness(DocuSignMockedJwtGrantConnectedSystemTemplateFactory.class)
public class DocuSignMockedJwtGrantConnectedSystemTemplateFactory implements ConnectedSystemTemplateTestInstanceFactory {
  @Override
  public ConnectedSystemTemplate getTestInstance() throws Exception {
    return new DocuSignJWTGrantConnectedSystem();
  }
}
