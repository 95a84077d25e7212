/*
 * Method annotation kept at run time, so reflection on an interface method can read its POST path
 * template.
 */
package com.fendabex.adiscope.core.rest.http;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an HTTP POST request. The value is the path after the base URL, with {name} placeholders.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Post {
    String value();
}
