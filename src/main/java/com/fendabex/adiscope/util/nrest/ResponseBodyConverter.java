package com.fendabex.adiscope.util.nrest;

/**
 * Turns a non-empty response body into the type argument of the method's Executor.
 */
public interface ResponseBodyConverter {
    <T> T convert(Class<T> type, String string);
}
