/*
 * Signals a missing MIME type; mapped to error.mimeTypeNotProvided.
 */
package com.talsatra.connectedsystems.googledrive.shared;

public class MimeTypeNotProvidedException extends Exception {}
