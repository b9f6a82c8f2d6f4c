package com.dalrivio.imageObjectConversionNew;

import java.awt.image.WritableRaster;
import java.util.Objects;

/**
 * Converts a range of rows of a 16bits source raster into 8bits samples of the target raster:
 * with normalize set the samples are divided by max, and the result is clamped to 0..255.
 */
class ByteConvertTask implements Runnable {
	private final int startRow, endRow, numBands, width, max;
	final WritableRaster sourceRaster, targetRaster;
	private final boolean normalize;

	ByteConvertTask(ByteImageConverter owner, int startRow, int endRow, WritableRaster sourceRaster,
			WritableRaster targetRaster, int numBands, int width, int max, boolean normalize) {
		Objects.requireNonNull(owner);
		this.startRow = startRow;
		this.endRow = endRow;
		this.sourceRaster = sourceRaster;
		this.targetRaster = targetRaster;
		this.numBands = numBands;
		this.width = width;
		this.max = max;
		this.normalize = normalize;
	}

	@Override
	public void run() {
		int[] samples = new int[width];
		int[] converted = new int[width];
		for (int y = startRow; y < endRow; y++) {
			if ((y & 1023) == 0 && Thread.interrupted()) {
				return;
			}
			for (int b = 0; b < numBands; b++) {
				sourceRaster.getSamples(0, y, width, 1, b, samples);
				for (int x = 0; x < width; x++) {
					double value = samples[x];
					if (normalize) {
						value /= max;
					}
					converted[x] = (int) (value < 0.0 ? 0.0 : value > 255.0 ? 255.0 : value);
				}
				targetRaster.setSamples(0, y, width, 1, b, converted);
			}
		}
	}
}
