// Stand-in: the Talsatra platform's API (the platform is not available).
package com.appiancorp.suiteapi.process.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The order in which a smart service's inputs and outputs are shown and set.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Order {

  String[] value();
}
