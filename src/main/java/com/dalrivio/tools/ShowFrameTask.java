/*
 * Runnable that opens the preview window held in the given worker's window field.
 */
package com.dalrivio.tools;

import java.util.Objects;

class ShowFrameTask implements Runnable {
	
	final PreviewFilterHelpWorker loader; 
	
	ShowFrameTask(final PreviewFilterHelpWorker loader) {
		this.loader = Objects.requireNonNull(loader);
	}

	@Override
	public void run() {	
		loader.window.showWindow();
	}

}
