/*
 * Handles up and down arrow presses by submitting a PreviewDrawWorker with amount 2 to the shared
 * executor, forward for up and backward for down, after cancelling the worker held in imageViewer.
 * A key release cancels and drops any held worker.
 */
package com.dalrivio.batchTools;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Objects;

class ArrowKeyShiftListener implements KeyListener {
	final AdjustPanel owner;
	ArrowKeyShiftListener(AdjustPanel owner) {
		this.owner = Objects.requireNonNull(owner);
	}
	public void keyTyped(KeyEvent e) {	
	}
	public void keyPressed(KeyEvent e) {
		if(e.getKeyCode() == KeyEvent.VK_UP) {
			if(!com.dalrivio.deepSky.MainWindow.imageMouseHandler.dragged) {
				// Up is acted on only while the panel is unlocked, so a repeat that arrives before
				// a previous worker's done() clears locked is dropped. The down branch below has
				// no such check and replaces the worker whenever no drag is active.
				if(!owner.locked) {
					owner.locked = true;
					owner.dirty = true;
					if(owner.imageViewer != null) {
						if(!owner.imageViewer.isDone()) {
							owner.imageViewer.cancel(true);
						}
						owner.imageViewer = null;
					}
					owner.imageViewer = new PreviewDrawWorker(owner,2,true,0,1);
					AstroPixelProcessor.primaryExecutor.submit(owner.imageViewer);
				}
			}
		}
		if(e.getKeyCode() == KeyEvent.VK_DOWN) {
			if(!com.dalrivio.deepSky.MainWindow.imageMouseHandler.dragged) {
				owner.locked = true;
				owner.dirty = true;
				if(owner.imageViewer != null) {
					if(!owner.imageViewer.isDone()) {
						owner.imageViewer.cancel(true);
					}
					owner.imageViewer = null;
				}
				owner.imageViewer = new PreviewDrawWorker(owner,2,false,0,1);
				AstroPixelProcessor.primaryExecutor.submit(owner.imageViewer);
			}
		}
	}
	public void keyReleased(KeyEvent e) {
		// Release cancels an unfinished worker, so its done() leaves locked set.
		if(owner.imageViewer != null) {
			if(!owner.imageViewer.isDone()) {
				owner.imageViewer.cancel(true);
			}
			owner.imageViewer = null;
		}
	}
}
