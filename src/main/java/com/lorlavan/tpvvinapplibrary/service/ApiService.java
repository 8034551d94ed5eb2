/*
 * Asynchronous request contract: endpoint and data go in, and one callback receives either the
 * response or the error.
 */
package com.lorlavan.tpvvinapplibrary.service;

public interface ApiService<S, T, R, E> {
    void request(S endpoint, T data, final Callback<R, E> callback);

    interface Callback<V, E> {
        void onSuccess(V response);
        void onError(E response);
    }
}
