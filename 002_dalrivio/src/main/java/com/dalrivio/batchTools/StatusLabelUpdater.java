package com.dalrivio.batchTools;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

/**
 * Copies the panel's numeric values into its text fields.
 */
class StatusLabelUpdater implements Runnable {
	final AdjustPanel owner;
	StatusLabelUpdater(AdjustPanel owner) {
		this.owner = Objects.requireNonNull(owner);
	}
	
	public void run() {
		// Raised so the document listeners skip these setText calls. It is lowered again at the
		// end.
		owner.updating = true;
		owner.amountField.setText(Integer.toString(owner.amount));
		owner.radiusField.setText(Integer.toString(owner.radius));
		owner.offsetField.setText(Integer.toString(owner.offset));
		owner.scaleField.setText(Integer.toString(owner.scale));
		// For example, pointX 12 and pointY 40 show as "[12,40]".
		owner.pointField.setText("[" + Integer.toString(owner.pointX) + "," + Integer.toString(owner.pointY) + "]");
		owner.rangeField.setText(AstroPixelProcessor.numberFormat.format(owner.rangeStart) + ":" + AstroPixelProcessor.numberFormat.format(owner.rangeEnd));
		owner.updating = false;
	}

}
