// Stand-in: the Talsatra platform's API (the platform is not available).
package com.appiancorp.suiteapi.process.framework;

/**
 * Whether a smart service input must be given.
 */
public enum Required {
  ALWAYS,
  OPTIONAL
}
