// Stand-in: the Talsatra platform's API (the platform is not available).
package com.appiancorp.suiteapi.process.palette;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Where the smart service is shown in the process designer's palette.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PaletteInfo {

  String paletteCategory();

  String palette();
}
