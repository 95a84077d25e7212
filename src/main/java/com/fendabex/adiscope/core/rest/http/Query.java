/*
 * Parameter annotation kept at run time, naming the URL query parameter that its argument
 * supplies.
 */
package com.fendabex.adiscope.core.rest.http;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Appends value=argument to the URL query; a null argument is left out.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Query {
    String value();
}
