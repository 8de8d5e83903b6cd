/*
 * Stand-in for Crosswalk's JavascriptInterface annotation (Crosswalk, a web runtime, is not
 * served): marks the methods that pages may call.
 */
package org.xwalk.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JavascriptInterface {
}
