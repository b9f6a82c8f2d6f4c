package com.dalrivio.starColorCalibration;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import javax.swing.SwingWorker;

/**
 * Applies the owner's colour matrix to the rows from startRow up to endRow of frames[1]: each
 * channel becomes the matrix row times the background-subtracted pixel, plus its background and
 * offset, kept within 0 and the scale.
 */
class PixelChunkWorker extends SwingWorker<Object, Object> {

	final ImageConversionWorker owner;
	final int startRow;
	final int endRow;

	PixelChunkWorker(final ImageConversionWorker owner, final int startRow, final int endRow) {
		this.owner = owner;
		this.startRow = startRow;
		this.endRow = endRow;
	}

	@Override
	protected Object doInBackground() {
		final WritableRaster raster = ((BufferedImage) owner.frames[1]).getRaster();
		final double[][] m = owner.coefficients;
		final double[] rgb = new double[3];
		for (int y = startRow; y < endRow; y++) {
			if (isCancelled()) return null;
			for (int x = 0; x < owner.width; x++) {
				for (int c = 0; c < 3; c++) rgb[c] = raster.getSampleDouble(x, y, c) - owner.backgrounds[c];
				for (int c = 0; c < 3; c++) {
					final double value = m[c][0] * rgb[0] + m[c][1] * rgb[1] + m[c][2] * rgb[2] + owner.backgrounds[c] + owner.offsets[c] * owner.scale;
					raster.setSample(x, y, c, Math.max(0.0, Math.min(owner.scale, value)));
				}
			}
			setProgress((int) (100.0 * (y - startRow + 1) / Math.max(1, endRow - startRow)));
		}
		return null;
	}
}
