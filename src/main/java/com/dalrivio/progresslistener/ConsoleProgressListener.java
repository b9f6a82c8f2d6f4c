package com.dalrivio.progresslistener;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Receives the progress values of a {@link ProgressReporter} and shows them on a progress bar,
 * when it was given one. Without a bar the values are only kept by the reporter, whose owner
 * reads them.
 */
public class ConsoleProgressListener {

	private final JProgressBar progressBar;

	public ConsoleProgressListener() {
		this(null);
	}

	public ConsoleProgressListener(final JProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	/**
	 * Called by the reporter with each new value (0-100).
	 */
	public void progressChanged(final int value) {
		if (progressBar != null) {
			SwingUtilities.invokeLater(() -> progressBar.setValue(value));
		}
	}
}
