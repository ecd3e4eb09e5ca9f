package com.talsatra.connectedsystems.rpa.v1.shared.exceptions;

/**
 * A base class for exceptions thrown by the RPA Integrations connected system.
 */
public class TalsatraRPAException extends Exception {
}
