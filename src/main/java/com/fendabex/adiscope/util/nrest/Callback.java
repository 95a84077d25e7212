/*
 * Two-way result of an async call; both methods receive the Executor, so it can be sent again, for
 * example to retry.
 */
package com.fendabex.adiscope.util.nrest;

/**
 * Result of Executor.executeAsync, delivered on the main thread. An HTTP error status arrives in
 * onResponse; onFailure gets transport and conversion errors.
 */
public interface Callback<T> {
    void onResponse(Executor<T> executor, Response<T> response);

    void onFailure(Executor<T> executor, Throwable t);
}
