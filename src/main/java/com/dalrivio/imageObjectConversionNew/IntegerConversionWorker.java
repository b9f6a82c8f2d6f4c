package com.dalrivio.imageObjectConversionNew;

import java.awt.image.WritableRaster;
import java.util.Objects;

/**
 * Converts a range of rows of the source raster into 32bits integer samples of the target raster:
 * each sample is divided by the scale factor, clamped to 0..2^32-1 and stored as unsigned bits.
 */
class IntegerConversionWorker implements Runnable {
	private final int startRow, endRow, numBands, width;
	final WritableRaster sourceRaster, targetRaster;
	private final double scaleFactor;

	IntegerConversionWorker(IntegerConversionTask owner, int startRow, int endRow, WritableRaster sourceRaster,
			WritableRaster targetRaster, int numBands, int width, double scaleFactor) {
		Objects.requireNonNull(owner);
		this.startRow = startRow;
		this.endRow = endRow;
		this.sourceRaster = sourceRaster;
		this.targetRaster = targetRaster;
		this.numBands = numBands;
		this.width = width;
		this.scaleFactor = scaleFactor;
	}

	@Override
	public void run() {
		double[] samples = new double[width];
		int[] converted = new int[width];
		for (int y = startRow; y < endRow; y++) {
			if ((y & 1023) == 0 && Thread.interrupted()) {
				return;
			}
			for (int b = 0; b < numBands; b++) {
				sourceRaster.getSamples(0, y, width, 1, b, samples);
				for (int x = 0; x < width; x++) {
					double value = samples[x] / scaleFactor;
					value = value < 0.0 ? 0.0 : value > IntegerConversionTask.integerLevel ? IntegerConversionTask.integerLevel : value;
					converted[x] = (int) (long) value;
				}
				targetRaster.setSamples(0, y, width, 1, b, converted);
			}
		}
	}
}
