package com.lorlavan.tpvvinapplibrary.service;

public final class ApiServiceProvider {
    public final ApiService service;
    private ApiServiceProvider(ApiService service) {
        this.service = service;
    }
    private static ApiServiceProvider instance;
    public static ApiServiceProvider getInstance(ApiService service) {
        if (instance == null) {
            instance = new ApiServiceProvider(service);
        }
        return instance;
    }
    public interface ResultListener<T, E> {

        void onSuccess(T response);
        void onError(E response);
    }

    public interface ResponseListener<T, E> {
        void onSuccess(T response);
        void onError(E response) ;
    }
}
