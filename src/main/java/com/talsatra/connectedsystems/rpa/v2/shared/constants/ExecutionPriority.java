/*
 * Seven priority levels, declared highest first: ordinal 0 is HIGHEST and ordinal 6 is LOWEST.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.constants;

/**
 * Execution Priority values
 */
public enum ExecutionPriority {
        HIGHEST,
        HIGHER,
        HIGH,
        NORMAL,
        LOW,
        LOWER,
        LOWEST;
}
