/*
 * Runs a use case on the task runner's background thread and routes its result back through the
 * same runner. execute stores the request values and a wrapping callback on the use case before
 * queueing it. The wrapper forwards each onSuccess or onError to notifySuccess or notifyError,
 * which reach the caller's callback on the Handler's thread.
 */
package com.lorlavan.tpvvinapplibrary;

/**
 * Runs {@link UseCase}s using a {@link DefaultTaskRunner} and delivers the callbacks through
 * its Handler.
 *
 */

public final class UseCaseHandler {
    final TaskRunner taskRunner;
    private UseCaseHandler(TaskRunner taskRunner) {
        this.taskRunner = taskRunner;
    }
    private static UseCaseHandler instance;
    /**
     * Built lazily on the first call, so the DefaultTaskRunner and its Handler belong to whichever
     * thread calls this first.
     */
    public static UseCaseHandler getInstance() {
        if (instance == null) {
            instance = new UseCaseHandler(new DefaultTaskRunner());
        }
        return instance;
    }
    public final <T extends UseCase.RequestValues, R extends UseCase.ResponseValues> void execute(final UseCase<T, R> useCase, T values, UseCase.ResultCallback<R> callback) {
        useCase.requestValues = values;
        useCase.callback = new CallbackWrapper<>(callback, this);
        taskRunner.execute(new Runnable() {
            @Override
            public final void run() {
                useCase.run();
            }
        });
    }
    static final class CallbackWrapper<V extends UseCase.ResponseValues> implements UseCase.ResultCallback {
        private final UseCase.ResultCallback<V> callback;
        private final UseCaseHandler handler;
        public CallbackWrapper(UseCase.ResultCallback<V> callback, UseCaseHandler useCaseHandler) {
            this.callback = callback;
            this.handler = useCaseHandler;
        }
        @Override
        public final void onSuccess(Object o) {
            // The wrapper implements the raw callback type, so the response is cast back to V here
            // before delivery.
            V response = (V) o;
            handler.taskRunner.notifySuccess(response, callback);
        }
        @Override
        public final void onError(Object o) {
            V response = (V) o;
            handler.taskRunner.notifyError(response, callback);
        }
    }
}
