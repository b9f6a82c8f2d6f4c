/*
 * Reacts to any edit of a watched document by replacing the panel's cropModel worker with a fresh
 * PreviewDrawWorker (amount, mode and direction zero or false, stride 1) on the shared executor.
 * Edits are skipped while dirty is set, during an image drag, or while the panel is locked.
 */
package com.dalrivio.batchTools;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class SearchTextListener implements DocumentListener {
	final AdjustPanel owner;
	SearchTextListener(AdjustPanel owner) {
		this.owner = Objects.requireNonNull(owner);
	}
	
	private void scheduleUpdate() {
		if(!com.dalrivio.deepSky.MainWindow.imageMouseHandler.dragged && !owner.locked) {
			owner.dirty = true;
			// This uses cropModel rather than imageViewer, so text-driven redraws and key or mouse
			// redraws do not cancel each other.
			if(owner.cropModel != null) {
				if(!owner.cropModel.isDone()) {
					owner.cropModel.cancel(true);
				}
				owner.cropModel = null;
			}
			owner.cropModel = new PreviewDrawWorker(owner,/*amount*/0,/*forward*/false,/*mode*/0,/*stride*/1);
			AstroPixelProcessor.primaryExecutor.submit(owner.cropModel);
		}
	}
	public void insertUpdate(DocumentEvent e) {
		// Text set while dirty is true, as StatusLabelUpdater does, does not schedule a redraw.
		if(!owner.dirty) {
			scheduleUpdate();
		}
	}
	public void removeUpdate(DocumentEvent e) {
		if(!owner.dirty) {
			scheduleUpdate();
		}
	}
	public void changedUpdate(DocumentEvent e) {
		if(!owner.dirty) {
			scheduleUpdate();
		}
	}
}
