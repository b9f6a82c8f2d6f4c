package com.dalrivio.astropixelprocessor;

/**
 * Lets progress bars and status texts be updated at most every few milliseconds, so that
 * workers reporting from many threads do not flood the event queue.
 */
public class ProgressThrottle {

	private static final long INTERVAL_NANOS = 100_000_000L;

	private long lastUpdate = System.nanoTime() - INTERVAL_NANOS;

	/** True when the last allowed update lies at least the interval back; that update is then now. */
	public synchronized boolean allowUpdate() {
		long now = System.nanoTime();
		if (now - lastUpdate >= INTERVAL_NANOS) {
			lastUpdate = now;
			return true;
		}
		return false;
	}
}
