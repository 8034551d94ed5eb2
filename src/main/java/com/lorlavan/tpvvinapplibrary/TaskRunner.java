package com.lorlavan.tpvvinapplibrary;

/**
 * Executes tasks and delivers their results to callbacks.
 *
 */
public interface TaskRunner {
    <T extends UseCase.ResponseValues> void notifySuccess(T response, UseCase.ResultCallback<T> callback);
    void execute(Runnable action);
    <T extends UseCase.ResponseValues> void notifyError(T response, UseCase.ResultCallback<T> callback);
}
