package com.dalrivio.imageObjectConversion;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import javax.swing.SwingWorker;

/**
 * The rows from startRow up to endRow of the owner's image: each sample multiplies by the factor of the owner, kept
 * within 0 and the image's maximum value.
 */
class MultiplyInBlockTask extends SwingWorker<Object, Object> {

	final DataMultiplier owner;
	final int startRow;
	final int endRow;

	MultiplyInBlockTask(DataMultiplier owner, int startRow, int endRow) {
		this.owner = owner;
		this.startRow = startRow;
		this.endRow = endRow;
	}

	@Override
	protected Object doInBackground() {
		final WritableRaster raster = ((BufferedImage) owner.imageData[1]).getRaster();
		for (int y = startRow; y < endRow; y++) {
			if (isCancelled()) return null;
			for (int x = 0; x < owner.width; x++) {
				for (int band = 0; band < owner.numBands; band++) {
					double sample = raster.getSampleDouble(x, y, band);
					raster.setSample(x, y, band, Math.max(0.0, Math.min(owner.meanValue, sample * owner.scale)));
				}
			}
			setProgress((int) (100.0 * (y - startRow + 1) / Math.max(1, endRow - startRow)));
		}
		return null;
	}
}
