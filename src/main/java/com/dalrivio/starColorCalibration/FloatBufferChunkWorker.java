package com.dalrivio.starColorCalibration;

import javax.swing.SwingWorker;

/**
 * Applies the owner's colour matrix to one chunk of an interleaved RGB float buffer, the
 * samples from start up to end (three to a pixel): each channel becomes the matrix row times
 * the background-subtracted pixel, plus its background and its offset (a fraction of the scale),
 * kept within 0 and the scale.
 */
class FloatBufferChunkWorker extends SwingWorker<Object, Object> {

	final ImageConversionWorker owner;
	final int start;
	final int end;

	FloatBufferChunkWorker(final ImageConversionWorker owner, final int start, final int end) {
		this.owner = owner;
		this.start = start;
		this.end = end;
	}

	@Override
	protected Object doInBackground() {
		final float[] data = owner.floatData;
		final double[][] m = owner.coefficients;
		final int pixels = (end - start) / 3;
		for (int i = start, done = 0; i < end; i += 3, done++) {
			final double r = data[i] - owner.backgrounds[0];
			final double g = data[i + 1] - owner.backgrounds[1];
			final double b = data[i + 2] - owner.backgrounds[2];
			for (int c = 0; c < 3; c++) {
				final double value = m[c][0] * r + m[c][1] * g + m[c][2] * b + owner.backgrounds[c] + owner.offsets[c] * owner.scale;
				data[i + c] = (float) Math.max(0.0, Math.min(owner.scale, value));
			}
			if ((done & 0xFFFF) == 0) {
				if (isCancelled()) return null;
				setProgress((int) (100.0 * done / Math.max(1, pixels)));
			}
		}
		setProgress(100);
		return null;
	}
}
