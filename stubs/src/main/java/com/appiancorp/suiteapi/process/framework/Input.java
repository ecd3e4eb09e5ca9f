// Stand-in: the Talsatra platform's API (the platform is not available).
package com.appiancorp.suiteapi.process.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a smart service's input setter, whether the input must be given, and the text of the value
 * used when it is not.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Input {

  Required required() default Required.OPTIONAL;

  String defaultValue() default "";
}
