/*
 * Runnable that disposes the panel's frame and clears the field, run through invokeLater.
 */
package com.dalrivio.tools;

import java.util.Objects;

class CloseFrameTask implements Runnable {
	
	final FilterPreviewPanel panel; 
	CloseFrameTask(final FilterPreviewPanel panel) {
		this.panel = Objects.requireNonNull(panel);
	}
	
	@Override
	public void run() {
		panel.frame.dispose();
		panel.frame = null;
	}

}
