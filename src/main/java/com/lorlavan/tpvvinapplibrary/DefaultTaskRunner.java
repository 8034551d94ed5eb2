/*
 * Queues tasks on a one-thread pool with an unbounded queue, so they run one at a time in
 * submission order. It posts each success or error result back through a Handler to the thread
 * that built the runner.
 */
package com.lorlavan.tpvvinapplibrary;

import android.os.Handler;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks using a {@link ThreadPoolExecutor} and notifies clients through an
 * {@link android.os.Handler} bound to the thread that created this runner.
 *
 */
public final class DefaultTaskRunner implements TaskRunner {
/**
 * A no-argument Handler binds to the creating thread's Looper, so this runner has to be
 * constructed on a thread that has one.
 */
private final Handler mainHandler = new Handler();
ThreadPoolExecutor backgroundExecutor = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue());
    @Override
    public final <V extends UseCase.ResponseValues> void notifySuccess(final V response, final UseCase.ResultCallback<V> callback) {
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                callback.onSuccess(response);
            }
        });
    }

    @Override
    public final void execute(Runnable task) {
        backgroundExecutor.execute(task);
    }

    @Override
    public final <V extends UseCase.ResponseValues> void notifyError(final V response, final UseCase.ResultCallback<V> callback) {
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                callback.onError(response);
            }
        });
    }
}
