/*
 * Declares one validation step that checks an implementation's inputs and reports bad input by
 * throwing rather than by returning a result.
 */
package com.talsatra.connectedsystems.templates.docusign.interfaces;

import com.talsatra.connectedsystems.templates.shared.exceptions.ConnectedSystemBaseException;

import java.net.MalformedURLException;
import java.net.URISyntaxException;

public interface InputValidator {
  void validateInput() throws ConnectedSystemBaseException, URISyntaxException, MalformedURLException;
}
