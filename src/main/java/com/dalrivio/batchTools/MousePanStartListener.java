package com.dalrivio.batchTools;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Objects;

/**
 * Starts a drag task on a mouse press while a batch crop is active and not pending, the panel shown and the view
 * unlocked.
 */
class MousePanStartListener extends MouseAdapter {
	final AdjustPanel owner;
	MousePanStartListener(AdjustPanel owner) {
		super();
		this.owner = Objects.requireNonNull(owner);
	}
	public void mousePressed(MouseEvent e) {
		if(com.dalrivio.deepSky.MainWindow.cropActive && (!com.dalrivio.deepSky.MainWindow.cropPending) && AstroPixelProcessor.toolPanelShown) {
			if(!com.dalrivio.deepSky.MainWindow.imageMouseHandler.dragged) {
				owner.locked = true;
				owner.dirty = true;
				// Only one drag task runs per panel: the previous one is interrupted and dropped
				// before the new one is submitted.
				if(owner.imageViewer != null) {
					if(!owner.imageViewer.isDone()) {
						owner.imageViewer.cancel(true);
					}
					owner.imageViewer = null;
				}
				owner.imageViewer = new PreviewDrawWorker(owner,0,false,1,1);
				AstroPixelProcessor.primaryExecutor.submit(owner.imageViewer);
			}
		}
	}
	public void mouseReleased(MouseEvent e) {
		// Release only cancels the task. It leaves dragging and updating as they are.
		if(owner.imageViewer != null) {
			if(!owner.imageViewer.isDone()) {
				owner.imageViewer.cancel(true);
			}
			owner.imageViewer = null;
		}
	}
}
