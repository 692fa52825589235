package com.jalvedex.analytics;

import com.jalvedex.utils.LogUtils;

/**
 * Logs every uncaught exception, then passes it on to the handler that was set before.
 */
public class ExceptionWrapper implements Thread.UncaughtExceptionHandler {

	private final Thread.UncaughtExceptionHandler previous;

	private ExceptionWrapper(Thread.UncaughtExceptionHandler previous) {
		this.previous = previous;
	}

	/** Hooks uncaught exceptions once; a later call finds the hook in place and leaves it. */
	public static void register() {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Without this check a second register would wrap the wrapper and log each exception
		// twice.
		if (!(current instanceof ExceptionWrapper))
			Thread.setDefaultUncaughtExceptionHandler(new ExceptionWrapper(current));
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		LogUtils.e(e, "Uncaught exception in thread %s", thread.getName());
		// With no earlier handler the exception is only logged.
		if (previous != null)
			previous.uncaughtException(thread, e);
	}
}
