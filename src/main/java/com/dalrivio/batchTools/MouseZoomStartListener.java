/*
 * On a mouse press, while a crop is active and not pending and the tool panel is shown, replaces
 * the panel's held preview worker with a new PreviewDrawWorker in mode 3 (amount 0, stride 1) on
 * the shared executor. Mouse release cancels and drops it.
 */
package com.dalrivio.batchTools;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Objects;

class MouseZoomStartListener extends MouseAdapter {
	final AdjustPanel owner;
	MouseZoomStartListener(AdjustPanel owner) {
		super();
		this.owner = Objects.requireNonNull(owner);
	}
	public void mousePressed(MouseEvent e) {
		// The press does nothing unless all three static conditions hold and no image drag is
		// running.
		if(com.dalrivio.deepSky.MainWindow.cropActive && (!com.dalrivio.deepSky.MainWindow.cropPending) && AstroPixelProcessor.toolPanelShown) {
			if(!com.dalrivio.deepSky.MainWindow.imageMouseHandler.dragged) {
				owner.locked = true;
				owner.dirty = true;
				if(owner.imageViewer != null) {
					if(!owner.imageViewer.isDone()) {
						owner.imageViewer.cancel(true);
					}
					owner.imageViewer = null;
				}
				owner.imageViewer = new PreviewDrawWorker(owner,0,false,3,1);
				AstroPixelProcessor.primaryExecutor.submit(owner.imageViewer);
			}
		}
	}
	public void mouseReleased(MouseEvent e) {
		// An unfinished worker is cancelled here, so its done() does not clear dirty or locked.
		if(owner.imageViewer != null) {
			if(!owner.imageViewer.isDone()) {
				owner.imageViewer.cancel(true);
			}
			owner.imageViewer = null;
		}
	}
}
