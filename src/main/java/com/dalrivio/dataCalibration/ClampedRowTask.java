/*
 * Calibrates rows startRow up to endRow of a row-major frame, writing value minus reference minus
 * applyCurve(raw minus reference) plus offset back into values after clamping it to [0, ceiling].
 * run selects one of eight loops from lightBands, biasBands and darkBands, each 1 or 3, and does
 * nothing for other values. Three-band arrays are interleaved as xi*3 + channel. No clipped count
 * is kept, so the task writes nothing on the calibrator and changes only the rows of its own range
 * in values.
 */
package com.dalrivio.dataCalibration;

import java.util.Objects;

/*
 * Calibrates a range of rows in place: subtracts the reference and the curved
 * raw frame, adds the offset and clamps to [0, ceiling].
 */
class ClampedRowTask implements Runnable {
	private final int startRow;
	private final int endRow;
	private final float[] values;
	private final float[] reference;
	private final float[] raw;
	final BiasDarkCalibrator calibration;

	ClampedRowTask(final BiasDarkCalibrator calibration, final int startRow, final int endRow, final float[] values,
			final float[] reference, final float[] raw) {
		this.calibration = Objects.requireNonNull(calibration);
		this.startRow = startRow;
		// Capping at height lets a caller pass a chunk end past the last row: with height 50 and
		// endRow 64, processing stops after row 49.
		this.endRow = Math.min(endRow, calibration.height);
		this.values = values;
		this.reference = reference;
		this.raw = raw;
	}

	@Override
	public void run() {
		// Narrowed to float once, outside all loops.
		final float ceiling = (float) calibration.ceiling;
		final float offset = (float) calibration.offset;
		if (calibration.lightBands == 1) {
			if (calibration.biasBands == 1) {
				if (calibration.darkBands == 1) {
					for (int i, y = startRow; y < endRow; y++) {
						i = calibration.width * y;

						for (int x = 0; x < calibration.width; x++) {
							final int xi = i + x;

							final float val = values[xi];

							final float bias = reference[xi];

							// With val 200, bias 20, raw 30, offset 0 and curve {1, 0, 50, 100},
							// the result is 200 - 20 - 1*10 = 170, which is stored unchanged if
							// ceiling is at least 170.
							values[xi] = clamp(val - bias - applyCurve(raw[xi] - bias) + offset, ceiling);
						}

						// Checked after each full row, so cancellation leaves whole rows either
						// done or untouched.
						if (Thread.currentThread().isInterrupted()) {
							return;
						}
					}
				} else if (calibration.darkBands == 3) {
					for (int i, y = startRow; y < endRow; y++) {
						i = calibration.width * y;

						for (int x = 0; x < calibration.width; x++) {
							final int xi = i + x;

							final float val = values[xi];

							final float bias = reference[xi];

							// Only the first channel of the interleaved dark frame is used for
							// mono light.
							values[xi] = clamp(val - bias - applyCurve(raw[xi * 3] - bias) + offset, ceiling);
						}

						if (Thread.currentThread().isInterrupted()) {
							return;
						}
					}
				}
			} else if (calibration.biasBands == 3) {
				if (calibration.darkBands == 1) {
					for (int i, y = startRow; y < endRow; y++) {
						i = calibration.width * y;

						for (int x = 0; x < calibration.width; x++) {
							final int xi = i + x;

							final float val = values[xi];

							// Only the first channel of the interleaved bias frame is used for
							// mono light.
							final float bias = reference[xi * 3];

							values[xi] = clamp(val - bias - applyCurve(raw[xi] - bias) + offset, ceiling);
						}

						if (Thread.currentThread().isInterrupted()) {
							return;
						}
					}
				} else if (calibration.darkBands == 3) {
					for (int i, y = startRow; y < endRow; y++) {
						i = calibration.width * y;

						for (int x = 0; x < calibration.width; x++) {
							final int xi = i + x;

							final int xi3 = xi * 3;

							final float val = values[xi];

							final float bias = reference[xi3];

							values[xi] = clamp(val - bias - applyCurve(raw[xi3] - bias) + offset, ceiling);
						}

						if (Thread.currentThread().isInterrupted()) {
							return;
						}
					}
				}
			}
		} else if (calibration.lightBands == 3) {
			if (calibration.biasBands == 1) {
				if (calibration.darkBands == 1) {
					for (int i, y = startRow; y < endRow; y++) {
						i = calibration.width * y;

						for (int x = 0; x < calibration.width; x++) {
							final int xi = i + x;

							final int xi3 = xi * 3;

							final float bias = reference[xi];

							// Computed once per pixel because the mono bias and dark are shared by
							// all three light channels.
							final float cal = applyCurve(raw[xi] - bias);

							// A channel that is exactly 0 is left as it is, even when offset is
							// positive.
							if (values[xi3] != 0f) {
								values[xi3] = clamp(values[xi3] - bias - cal + offset, ceiling);
							}

							if (values[xi3 + 1] != 0f) {
								values[xi3 + 1] = clamp(values[xi3 + 1] - bias - cal + offset, ceiling);
							}

							if (values[xi3 + 2] != 0f) {
								values[xi3 + 2] = clamp(values[xi3 + 2] - bias - cal + offset, ceiling);
							}
						}

						if (Thread.currentThread().isInterrupted()) {
							return;
						}
					}
				} else if (calibration.darkBands == 3) {
					for (int i, y = startRow; y < endRow; y++) {
						i = calibration.width * y;

						for (int x = 0; x < calibration.width; x++) {
							final int xi = i + x;

							final int xi3 = xi * 3;

							// One mono bias value serves all three channels, while each channel
							// reads its own dark sample at xi3 + c.
							final float bias = reference[xi];

							if (values[xi3] != 0f) {
								values[xi3] = clamp(values[xi3] - bias - applyCurve(raw[xi3] - bias) + offset, ceiling);
							}

							if (values[xi3 + 1] != 0f) {
								values[xi3 + 1] = clamp(
										values[xi3 + 1] - bias - applyCurve(raw[xi3 + 1] - bias) + offset, ceiling);
							}

							if (values[xi3 + 2] != 0f) {
								values[xi3 + 2] = clamp(
										values[xi3 + 2] - bias - applyCurve(raw[xi3 + 2] - bias) + offset, ceiling);
							}
						}

						if (Thread.currentThread().isInterrupted()) {
							return;
						}
					}
				}
			} else if (calibration.biasBands == 3) {
				if (calibration.darkBands == 1) {
					for (int i, i3, y = startRow; y < endRow; y++) {
						i = calibration.width * y;

						for (int x = 0; x < calibration.width; x++) {
							final int xi = i + x;

							i3 = xi * 3;

							// Each channel reads its own bias, but all three use the mono dark
							// raw[xi].
							if (values[i3] != 0f) {
								final float bias = reference[i3];

								values[i3] = clamp(values[i3] - bias - applyCurve(raw[xi] - bias) + offset, ceiling);
							}

							if (values[i3 + 1] != 0f) {
								final float bias = reference[i3 + 1];

								values[i3 + 1] = clamp(values[i3 + 1] - bias - applyCurve(raw[xi] - bias) + offset,
										ceiling);
							}

							if (values[i3 + 2] != 0f) {
								final float bias = reference[i3 + 2];

								values[i3 + 2] = clamp(values[i3 + 2] - bias - applyCurve(raw[xi] - bias) + offset,
										ceiling);
							}
						}

						if (Thread.currentThread().isInterrupted()) {
							return;
						}
					}
				} else if (calibration.darkBands == 3) {
					for (int i, i3, y = startRow; y < endRow; y++) {
						i = calibration.width * y;

						for (int x = 0; x < calibration.width; x++) {
							final int xi = i + x;

							i3 = xi * 3;

							// Light, bias and dark are all three-band and are read at the same
							// interleaved index.
							if (values[i3] != 0f) {
								final float bias = reference[i3];

								values[i3] = clamp(values[i3] - bias - applyCurve(raw[i3] - bias) + offset, ceiling);
							}

							if (values[i3 + 1] != 0f) {
								final float bias = reference[i3 + 1];

								values[i3 + 1] = clamp(values[i3 + 1] - bias - applyCurve(raw[i3 + 1] - bias) + offset,
										ceiling);
							}

							if (values[i3 + 2] != 0f) {
								final float bias = reference[i3 + 2];

								values[i3 + 2] = clamp(values[i3 + 2] - bias - applyCurve(raw[i3 + 2] - bias) + offset,
										ceiling);
							}
						}

						if (Thread.currentThread().isInterrupted()) {
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Linear with gain curve[0] up to curve[2], plus curve[1]*(val - curve[2])^2 up to curve[3],
	 * then slope tailSlope, continuous at both breakpoints. For curve {1, 2, 4, 6} and tailSlope
	 * 0.5: 3 gives 3, 5 gives 5 + 2 = 7, and 8 gives 6 + 8 + 1 = 15.
	 */
	private float applyCurve(final float val) {
		if (val <= calibration.curve[2]) {
			return (float) calibration.curve[0] * val;
		} else if (val > calibration.curve[2] && val <= calibration.curve[3]) {
			return (float) calibration.curve[0] * val
					+ (float) calibration.curve[1] * (val - (float) calibration.curve[2])
							* (val - (float) calibration.curve[2]);
		} else {
			return (float) calibration.curve[0] * (float) calibration.curve[3]
					+ (float) calibration.curve[1]
							* ((float) calibration.curve[3] - (float) calibration.curve[2])
							* ((float) calibration.curve[3]
									- (float) calibration.curve[2])
					+ (float) calibration.tailSlope
							* (val - (float) calibration.curve[3]);
		}
	}

	/**
	 * Reads no calibrator state. With ceiling 255, -1 gives 0 and 300 gives 255. NaN fails both
	 * tests and passes through unchanged.
	 */
	private static float clamp(final float val, final float ceiling) {
		if (val < 0f) {
			return 0f;
		} else if (val > ceiling) {
			return ceiling;
		} else {
			return val;
		}
	}
}
