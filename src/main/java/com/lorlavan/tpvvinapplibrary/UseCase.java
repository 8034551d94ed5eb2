package com.lorlavan.tpvvinapplibrary;

/**
 * Base class for use cases run by {@link UseCaseHandler}.
 *
 */
public abstract class UseCase<Q extends UseCase.RequestValues, P extends UseCase.ResponseValues> {
    Q requestValues;
    public ResultCallback<P> callback;


    final void run() {
        executeUseCase(requestValues);
    }
    protected abstract void executeUseCase(Q requestValues);
    public interface ResultCallback<R> {
        void onSuccess(R response);
        void onError(R response);
    }
    /**
     * Data passed to a request.
     */
    public interface RequestValues {}

    /**
     * Data received from a request.
     */
    public interface ResponseValues {}
}
