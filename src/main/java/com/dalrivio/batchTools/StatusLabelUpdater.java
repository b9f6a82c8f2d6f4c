/*
 * Copies the panel's four margins, crop size and width:height ratio into its text fields and
 * labels, formatting the ratio with the shared number format. For example, a 1200 by 800 crop
 * shows "[1200,800]".
 */
package com.dalrivio.batchTools;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

class StatusLabelUpdater implements Runnable {
	final AdjustPanel owner;
	StatusLabelUpdater(AdjustPanel owner) {
		this.owner = Objects.requireNonNull(owner);
	}
	
	public void run() {
		// dirty stays true while the fields are rewritten so that the document listeners in this
		// package, which act only when dirty is false, ignore these edits; it is reset afterwards.
		owner.dirty = true;
		owner.leftField.setText(Integer.toString(owner.leftMargin));
		owner.rightField.setText(Integer.toString(owner.rightMargin));
		owner.topField.setText(Integer.toString(owner.topMargin));
		owner.bottomField.setText(Integer.toString(owner.bottomMargin));
		owner.dimensionsValue.setText("[" + Integer.toString(owner.cropWidth) + "," + Integer.toString(owner.cropHeight) + "]");
		owner.aspectRatioValue.setText(AstroPixelProcessor.numberFormat.format(owner.widthRatio) + ":" + AstroPixelProcessor.numberFormat.format(owner.heightRatio));
		owner.dirty = false;
	}

}
