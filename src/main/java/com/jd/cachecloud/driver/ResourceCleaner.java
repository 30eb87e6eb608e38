/*
 * Defers closing: clean queues a resource in waiting and schedules its close on a single thread,
 * and destroy closes whatever is still queued. The waiting list, guarded by its own lock, decides
 * who closes each entry. A resource handed over once is therefore closed by its task or by
 * destroy, never both.
 */
package com.jd.cachecloud.driver;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Closes the resources handed to it after a short fixed delay, on one daemon thread, so that calls
 * that started on a client just replaced can finish.
 */
public class ResourceCleaner {
	private static final long DELAY_SECONDS = 5;

	private final List<Closeable> waiting = new ArrayList<Closeable>();
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "ResourceCleaner");
			// Daemon, so a pending close never keeps the JVM alive.
			thread.setDaemon(true);
			return thread;
		}
	});

	public void clean(final Closeable resource) {
		synchronized (waiting) {
			waiting.add(resource);
		}
		executor.schedule(new Runnable() {
			@Override
			public void run() {
				synchronized (waiting) {
					// Returns when destroy has already taken the entry. A resource queued twice is
					// removed once per task.
					if (!waiting.remove(resource))
						return;
				}
				close(resource);
			}
		}, DELAY_SECONDS, TimeUnit.SECONDS);
	}

	/**
	 * Closes at once whatever still waits, and stops.
	 */
	public void destroy() {
		// Drops delayed closes not yet started; their resources are closed below from waiting
		// instead.
		executor.shutdownNow();
		List<Closeable> left;
		synchronized (waiting) {
			left = new ArrayList<Closeable>(waiting);
			waiting.clear();
		}
		for (Closeable resource : left) {
			close(resource);
		}
	}

	private static void close(Closeable resource) {
		try {
			resource.close();
		} catch (Exception e) {
			// a resource that fails to close is left to the garbage collector
		}
	}
}
