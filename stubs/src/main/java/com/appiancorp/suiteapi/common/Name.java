// Stand-in: the Talsatra platform's API (the platform is not available).
package com.appiancorp.suiteapi.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The name under which a smart service's setter takes an input or its getter gives an output.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface Name {

  String value();
}
