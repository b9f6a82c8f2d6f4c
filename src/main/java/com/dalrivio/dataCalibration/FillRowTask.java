/*
 * Fills the masked pixels of a FlatFieldCalibrator's unsigned-short image, for rows startRow up to
 * endRow. A pixel whose mask byte is -1 or 0 is replaced, band by band, by a weighted mean of the
 * first valid neighbour found left, right, up and down, where valid means mask 127 and a non-zero
 * value. Only mask -1/0 pixels are written and only mask 127 pixels are read, and the mask is
 * never changed, so a filled value never feeds another pixel's mean.
 */
package com.dalrivio.dataCalibration;

import java.util.Objects;

class FillRowTask implements Runnable {
	
	private final int startRow;

	private final int endRow;

	final FlatFieldCalibrator context;

	
	
	FillRowTask(FlatFieldCalibrator flatFieldCalibrator, int startRow, int endRow) {
		this.context = (Objects.requireNonNull(flatFieldCalibrator));
		this.startRow = startRow;
		// Only endRow is clamped to the image height; startRow is used as given.
		this.endRow = Math.min(endRow, flatFieldCalibrator.height);
	}
	
	
	
	@Override
	public void run() {
		int vecInterval, pixInterval;
		float correction, weight, sum1, sum0, value;
		
		int width = context.width;
		int height = context.height;
		byte[] mask0 = context.bytePixels;
		short[] data0 = context.shortPixels;
		
		// One band means one sample per pixel and neighbours at every step. Otherwise each pixel
		// spans three interleaved samples and the search steps two pixels at a time, so for x = 10
		// the left candidates are 8, 6, 4 and so on.
		if (context.numBands == 1) {
			vecInterval = 1;
			pixInterval = 1;
		} else {
			vecInterval = 2;
			pixInterval = 3;
		}
		
		int kernelRadius = context.kernelRadius;
		// The indices kernelRadius ± k for k up to kernelRadius need kernelWeights to hold at
		// least 2*kernelRadius + 1 entries.
		float centerWeight = context.kernelWeights[context.kernelRadius];
		int xMost = width - 1;
		
		for (int y = startRow; y < endRow; y++) {
			int col = width * y;
			for (int x = 0; x < width; x++) {
				int i = col + x;
				byte maskValue = mask0[i];
				// Pixels with any other mask value are left unchanged.
				if (!(maskValue == -1 || maskValue == 0)) continue;
				int j = i * pixInterval;
				// replace the pixel by a weighted mean of the nearest valid neighbour in each direction
				for (int band = 0; band < context.numBands; band++) { // bands
					sum0 = (sum1 = 0.0f);
					for (int k = 1; k <= kernelRadius; k++) {
						// A step past the edge is clamped to column 0, and the break below stops
						// after that column is tried: x = 3 with step 2 tries column 1, then
						// column 0, then stops.
						int pos = x - k * vecInterval;
						if (pos < 0) {
							pos = 0;
						}
						int n = col + pos;
						value = data0[n * pixInterval + band] & 0xFFFF;
						// n != i skips the pixel itself, which a clamped position can reach, such
						// as x = 0 searching left.
						if (n != i && mask0[n] == 127 && value != 0.0f) {
							weight = context.kernelWeights[context.kernelRadius - k] * centerWeight;
							sum0 += value * weight;
							sum1 += weight;
							break;
						}
						if (pos == 0) break; 
					}
					for (int k = 1; k <= kernelRadius; k++) {
						int pos = x + k * vecInterval;
						if (pos > xMost) {
							pos = xMost;
						}
						int n = col + pos;
						value = data0[n * pixInterval + band] & 0xFFFF;
						if (n != i && mask0[n] == 127 && value != 0.0f) {
							weight = context.kernelWeights[context.kernelRadius + k] * centerWeight;
							sum0 += value * weight;
							sum1 += weight;
							break;
						}
						if (pos == xMost) break;
					}
					for (int k = 1; k <= kernelRadius; k++) {
						// The vertical searches use the same step, measured in rows and indexed as
						// row*width + x.
						int pos = y - k * vecInterval;
						if (pos < 0) {
							pos = 0;
						}
						int n = pos * width + x;
						value = data0[n * pixInterval + band] & 0xFFFF;
						if (n != i && mask0[n] == 127 && value != 0.0f) {
							weight = centerWeight * context.kernelWeights[context.kernelRadius - k];
							sum0 += value * weight;
							sum1 += weight;
							break;
						}
						if (pos == 0) break;
					}
					for (int k = 1; k <= kernelRadius; k++) {
						int pos = y + k * vecInterval;
						if (pos > (height - 1)) {
							pos = (height - 1);
						}
						int n = pos * width + x;
						value = data0[n * pixInterval + band] & 0xFFFF;
						if (n != i && mask0[n] == 127 && value != 0.0f) {
							weight = centerWeight * context.kernelWeights[context.kernelRadius + k];
							sum0 += value * weight;
							sum1 += weight;
							break;
						}
						if (pos == (height - 1)) break;
					}
					// With no valid neighbour in any direction the pixel becomes 0. Equal weights
					// with values 100 and 200 give 150. The cast truncates the fraction, and
					// values above 32767 keep their unsigned bits, so 40000 reads back as 40000
					// after & 0xFFFF.
					correction = (sum1 != 0.0f) ? (sum0 / sum1) : 0.0f;
					data0[j + band] = (short)correction;
				} // band
			} // x
			// Interruption is checked once per row, so rows already filled stay written when the
			// task stops early.
			if (Thread.currentThread().isInterrupted()) return;
		} // y
	} // run(void)
	
}
