package com.talsatra.connectedsystems.rpa.v2.shared.exceptions;

/**
 * The base exception class to be inherited from, allowing for exceptions to be linked to possible object
 * mapping.  ErrorMappable objects can provide error tuples on demand.
 */
public class TalsatraRPAException extends Exception {
}
