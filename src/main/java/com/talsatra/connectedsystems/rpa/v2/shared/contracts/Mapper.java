/*
 * Generic one-way conversion from T to U that may throw IOException.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.contracts;

import java.io.IOException;

public interface Mapper<T, U> {

    U map(T input) throws IOException;
}
