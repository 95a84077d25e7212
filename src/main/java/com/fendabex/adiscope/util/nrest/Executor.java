/*
 * Binds a proxy method call's Method and arguments to its NRest, so execute or executeAsync can
 * build and send the HTTP request later. NRest.create returns one per interface call, and nothing
 * goes out until one of the two is called.
 */
package com.fendabex.adiscope.util.nrest;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.lang.reflect.Method;

/**
 * One API call. Every execution opens a new connection with the headers current at that moment,
 * so the same executor can be sent again.
 */
public class Executor<T> {
    private final NRest rest;
    private final Method method;
    /**
     * The array is kept as passed, so changes to a mutable argument before sending show up in the
     * request.
     */
    private final Object[] args;

    Executor(NRest rest, Method method, Object[] args) {
        this.rest = rest;
        this.method = method;
        this.args = args;
    }

    /**
     * Blocks the calling thread. Throws only when the request cannot be made; an HTTP error
     * status is returned as a Response.
     */
    public Response<T> execute() throws IOException {
        return rest.send(method, args);
    }

    /**
     * Runs on a pool thread and calls back on the main thread.
     */
    public void executeAsync(final Callback<T> callback) {
        // Bound to the main looper, so callbacks always run on the main thread whatever thread
        // called executeAsync.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Response<T> response = execute();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(Executor.this, response);
                        }
                    });
                } catch (final Throwable t) {
                    // Catching Throwable also routes runtime errors, such as a failed body
                    // conversion, to onFailure instead of ending the pool thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(Executor.this, t);
                        }
                    });
                }
            }
        });
    }
}
