package com.pelnobex.campusm.util;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Runs a task once calls for its key stop coming: each call puts the key's run off until the delay after it. */
public class Debouncer {
	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	private final HashMap<Object, ScheduledFuture<?>> pending = new HashMap<Object, ScheduledFuture<?>>();

	/**
	 * Synchronized so that the look-up, cancel and replace for one key cannot interleave between
	 * callers.
	 */
	public synchronized void debounce(Object key, Runnable runnable, long delay, TimeUnit unit) {
		ScheduledFuture<?> previous = pending.get(key);
		if (previous != null) {
			// false lets a run that has already started finish. Only a run still waiting is
			// dropped.
			previous.cancel(false);
		}
		// Entries stay after running. The one thread runs tasks one at a time.
		pending.put(key, scheduler.schedule(runnable, delay, unit));
	}
}
