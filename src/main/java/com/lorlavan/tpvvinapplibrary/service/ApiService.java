package com.lorlavan.tpvvinapplibrary.service;

public interface ApiService<S, T, R, E> {
    void request(S param1, T param2, final Callback<R, E> callback);

    interface Callback<V, E> {
        void onSuccess(V response);
        void onError(E response);
    }
}
