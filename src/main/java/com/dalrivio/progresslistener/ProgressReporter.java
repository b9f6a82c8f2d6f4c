package com.dalrivio.progresslistener;

/**
 * Holds the progress (0-100) of one task. The task sets it while it runs; the task's owner
 * reads it to compute its own progress, and the listener shows it.
 */
public class ProgressReporter {

	private final ConsoleProgressListener listener;
	private volatile int progress;

	public ProgressReporter(final ConsoleProgressListener listener) {
		this.listener = listener;
	}

	public void setProgress(final int value) {
		if (value != progress) {
			progress = value;
			listener.progressChanged(value);
		}
	}

	public int getProgress() {
		return progress;
	}
}
