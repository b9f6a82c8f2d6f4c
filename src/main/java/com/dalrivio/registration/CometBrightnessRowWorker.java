package com.dalrivio.registration;

import java.util.Objects;

import javax.swing.SwingWorker;

/**
 * Scans rows from rowStart (inclusive) to rowEnd (exclusive) for its owner.
 */
class CometBrightnessRowWorker extends SwingWorker<Void, Void> {
	private int rowStart, rowEnd;
	final CometBrightnessAnalyserWorker owner;
	CometBrightnessRowWorker(final CometBrightnessAnalyserWorker owner,int rowStart,int rowEnd){
		super();
		this.owner = Objects.requireNonNull(owner);
		this.rowStart = rowStart;
		this.rowEnd = rowEnd;
	}

	@Override
	protected Void doInBackground(){
		return scanRows();
	}

	protected Void scanRows(){
		int xAt, yAt;
		// For every pixel at all possible X
			for (int i = rowStart; i < rowEnd; i++){
			// Columns stop radius short of both edges so the box stays inside the image.
			for (int j = owner.originX + owner.radius; j <= owner.maxX - owner.radius; j++) {
				if (isCancelled()){
					return null;
				}
				//////The box is (x-radius to x+radius) in the horizontal, (y-radius to Y + radius) in the vertical. 
				//[x, y] = [j,i]
				double sum = 0;
				for (int ii = -owner.radius; ii <= owner.radius; ii++) {
					// image is indexed relative to the origin: row 0 is originY and column 0 is
					// originX. A box of radius r covers (2r+1)^2 pixels, e.g. 25 for radius 2.
					yAt = i - owner.originY + ii;
					for (int jj = -owner.radius; jj <= owner.radius; jj++) {
						xAt = j - owner.originX + jj;
						sum = sum + (owner.image[yAt][xAt] - owner.background);
					}
				}
				// The row workers run in parallel and share the owner's results
				if (owner.findBrightest){
					// Test and update happen under one lock, so two bands cannot each replace a
					// lower best. On equal sums the first to arrive is kept.
					synchronized (owner){
						if (sum > owner.bestSum) {
							owner.bestSum = sum;
							owner.bestX = j;
							owner.bestY = i;
							owner.bestValue = (owner.image[i-owner.originY][j-owner.originX] - owner.background);
						}
					}
				}else{
					// Counts box centres whose sum exceeds 95% of the reference, e.g. above 950
					// for a reference of 1000.
					if (sum > 0.95 * owner.reference){
						synchronized (owner){
							owner.count++;
						}
					}
				}
			}
		}
		return null;
	}
}
