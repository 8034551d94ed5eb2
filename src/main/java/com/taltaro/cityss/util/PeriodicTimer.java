package com.taltaro.cityss.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

// Runs a task on a background thread, now or after the period; the caller re-arms it after each run
public class PeriodicTimer {
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	private final int seconds;
	private final Runnable task;
	private ScheduledFuture<?> pending;

	public PeriodicTimer(int seconds, Runnable task) {
		this.seconds = seconds;
		this.task = task;
	}

	// runNow: run at once instead of after the period; replace: drop a run still pending (else keep it)
	public synchronized void schedule(boolean runNow, boolean replace) {
		if (executor.isShutdown()) return;
		if (pending != null && !pending.isDone()) {
			if (!replace) return;
			pending.cancel(false);
		}
		pending = executor.schedule(task, runNow ? 0 : seconds, TimeUnit.SECONDS);
	}

	public synchronized void cancel(boolean mayInterrupt) {
		if (pending != null) pending.cancel(mayInterrupt);
	}

	public void release() {
		executor.shutdownNow();
	}
}
