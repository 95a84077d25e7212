/*
 * Hook to adjust each HttpURLConnection, such as headers or timeouts, before NRest writes the
 * request.
 */
package com.fendabex.adiscope.util.nrest;

import java.net.HttpURLConnection;

/**
 * Called for every connection after the default headers are set and before anything is sent.
 */
public interface ConnectionInterceptor {
    void intercept(HttpURLConnection urlConnection);
}
