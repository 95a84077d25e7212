/*
 * Parameter annotation kept at run time; its value names the placeholder, without braces, that the
 * argument replaces.
 */
package com.fendabex.adiscope.core.rest.http;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Replaces the {value} placeholder of the path.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Path {
    String value();
}
