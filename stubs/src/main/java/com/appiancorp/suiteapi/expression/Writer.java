// Stand-in: the Talsatra platform's API (the platform is not available).
package com.appiancorp.suiteapi.expression;

/**
 * What an expression function returns when its work is a write; the platform runs
 * {@link #execute()} when the write is to happen.
 */
public interface Writer {

  void execute();
}
