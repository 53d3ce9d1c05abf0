/*
 * Two outcomes of one request: the response body as a string, or the error object.
 */
package com.ixrator.http;

/**
 * Receives the answer of one StreamZTVAPI request on the main thread.
 */
public interface VolleyCallback {
    void onSuccess(String result);

    void onError(Object error);
}
