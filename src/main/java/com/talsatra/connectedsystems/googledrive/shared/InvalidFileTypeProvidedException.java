/*
 * Signals an invalid file type; mapped to error.invalidFileTypeProvided.
 */
package com.talsatra.connectedsystems.googledrive.shared;

public class InvalidFileTypeProvidedException extends Exception {}
