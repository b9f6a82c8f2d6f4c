package com.dalrivio.batchTools;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Objects;

/**
 * Same press gating as the pan listener. Only the last PanTask argument differs, here 2.
 */
class MouseRotateStartListener extends MouseAdapter {
	final AdjustPanel owner;
	MouseRotateStartListener(AdjustPanel owner) {
		super();
		this.owner = Objects.requireNonNull(owner);
	}
	public void mousePressed(MouseEvent e) {
		if(com.dalrivio.deepSky.MainWindow.altDown && (!com.dalrivio.deepSky.MainWindow.ctrlDown) && com.dalrivio.deepSky.MainWindow.panelActive) {
			if(!com.dalrivio.deepSky.MainWindow.viewState.locked) {
				owner.dragging = true;
				owner.updating = true;
				// The previous drag task is interrupted and dropped first, so at most one is
				// referenced by the panel.
				if(owner.dragFuture != null) {
					if(!owner.dragFuture.isDone()) {
						owner.dragFuture.cancel(true);
					}
					owner.dragFuture = null;
				}
				owner.dragFuture = new PanTask(owner,0,false,2);
				AstroPixelProcessor.primaryExecutor.submit(owner.dragFuture);
			}
		}
	}
	/**
	 * Release cancels the task only. It does not reset dragging or updating.
	 */
	public void mouseReleased(MouseEvent e) {
		if(owner.dragFuture != null) {
			if(!owner.dragFuture.isDone()) {
				owner.dragFuture.cancel(true);
			}
			owner.dragFuture = null;
		}
	}
}
