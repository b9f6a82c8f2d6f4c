/*
 * Calibrates rows startRow up to endRow of a row-major frame of width pixels per row, computing
 * for each sample value minus reference minus applyCurve(raw minus reference) plus offset and
 * passing it through clampAndCount. run picks one of eight loops from lightBands, biasBands and
 * darkBands, each 1 or 3, and does nothing for any other value. Three-band arrays are interleaved,
 * so channel c of pixel xi sits at xi*3 + c. Besides values, the only state written is
 * calibration.clippedCount, which is incremented while holding a lock on the calibrator.
 */
package com.dalrivio.dataCalibration;

import java.util.Objects;

/*
 * Calibrates a range of rows: subtracts the reference and the curved raw frame,
 * adds the offset and clamps to [0, ceiling]. Negative pixels inside the
 * calibrator's region are counted; results are only stored when writeBack is set.
 */
class CalibrationRowTask2 implements Runnable {
	private final int startRow;
	private final int endRow;
	private final float[] values;
	private final float[] reference;
	private final float[] raw;
	final BiasDarkCalibrator calibration;

	CalibrationRowTask2(final BiasDarkCalibrator calibration, final int startRow, final int endRow,
			final float[] values, final float[] reference, final float[] raw) {
		this.calibration = Objects.requireNonNull(calibration);
		this.startRow = startRow;
		// Capping at height keeps a chunk end from running past the frame: with height 100 and
		// endRow 120, the last row processed is 99. startRow is not checked, so a start at or past
		// height runs no rows.
		this.endRow = Math.min(endRow, calibration.height);
		this.values = values;
		this.reference = reference;
		this.raw = raw;
	}

	@Override
	public void run() {
		// Ceiling and offset are narrowed to float once, so the inner loops do only float
		// arithmetic.
		final float ceiling = (float) calibration.ceiling;
		final float offset = (float) calibration.offset;
		if (calibration.lightBands == 1) {
			if (calibration.biasBands == 1) {
				if (calibration.darkBands == 1) {
					// Mono light, bias and dark: every array holds one sample per pixel, all read
					// at xi.
					for (int i, y = startRow; y < endRow; y++) {
						i = calibration.width * y;

						// The comparisons are strict: with minY 10 and maxY 20, only rows 11 to 19
						// can add to the clipped count. Rows outside that band are still
						// calibrated.
						final boolean rowInBounds = (y > calibration.minY && y < calibration.maxY);

						for (int x = 0; x < calibration.width; x++) {
							final int xi = i + x;

							final float val = values[xi];

							final float bias = reference[xi];

							// With val 100, bias 10, raw 15, offset 5 and a curve gain of 2 below
							// the first breakpoint, the sum is 100 - 10 - 2*(15 - 10) + 5 = 85,
							// which is then clamped.
							if (calibration.writeBack) {
								values[xi] = clampAndCount(
										val - bias - applyCurve(raw[xi] - bias) + offset, ceiling, x,
										rowInBounds);
							} else {
								// The result is discarded, but the call still runs so negative
								// samples are counted while values stays unchanged.
								clampAndCount(val - bias - applyCurve(raw[xi] - bias) + offset, ceiling, x,
										rowInBounds);
							}
						}

						// Interruption is checked once per finished row, so a cancelled task stops
						// at a row boundary and leaves the later rows of its range untouched.
						if (Thread.currentThread().isInterrupted()) {
							return;
						}
					}
				} else if (calibration.darkBands == 3) {
					// Mono light with three-band dark uses only the first channel of the
					// interleaved dark frame, raw[xi*3].
					for (int i, y = startRow; y < endRow; y++) {
						i = calibration.width * y;

						final boolean rowInBounds = (y > calibration.minY && y < calibration.maxY);

						for (int x = 0; x < calibration.width; x++) {
							final int xi = i + x;

							final float val = values[xi];

							final float bias = reference[xi];

							if (calibration.writeBack) {
								values[xi] = clampAndCount(val - bias - applyCurve(raw[xi * 3] - bias) + offset,
										ceiling, x, rowInBounds);
							} else {
								clampAndCount(val - bias - applyCurve(raw[xi * 3] - bias) + offset, ceiling, x,
										rowInBounds);
							}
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

						final boolean rowInBounds = (y > calibration.minY && y < calibration.maxY);

						for (int x = 0; x < calibration.width; x++) {
							final int xi = i + x;

							final float val = values[xi];

							// Mono light with three-band bias uses only the first bias channel,
							// reference[xi*3].
							final float bias = reference[xi * 3];

							if (calibration.writeBack) {
								values[xi] = clampAndCount(
										val - bias - applyCurve(raw[xi] - bias) + offset, ceiling, x,
										rowInBounds);
							} else {
								clampAndCount(val - bias - applyCurve(raw[xi] - bias) + offset, ceiling, x,
										rowInBounds);
							}
						}

						if (Thread.currentThread().isInterrupted()) {
							return;
						}
					}
				} else if (calibration.darkBands == 3) {
					for (int i, y = startRow; y < endRow; y++) {
						i = calibration.width * y;

						final boolean rowInBounds = (y > calibration.minY && y < calibration.maxY);

						for (int x = 0; x < calibration.width; x++) {
							final int xi = i + x;

							// Bias and dark are both interleaved here, so the same index xi*3
							// reaches the first channel of each.
							final int xi3 = xi * 3;

							final float val = values[xi];

							final float bias = reference[xi3];

							if (calibration.writeBack) {
								values[xi] = clampAndCount(val - bias - applyCurve(raw[xi3] - bias) + offset,
										ceiling, x, rowInBounds);
							} else {
								clampAndCount(val - bias - applyCurve(raw[xi3] - bias) + offset, ceiling, x,
										rowInBounds);
							}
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

						final boolean rowInBounds = (y > calibration.minY && y < calibration.maxY);

						for (int x = 0; x < calibration.width; x++) {
							final int xi = i + x;

							final int xi3 = xi * 3;

							final float bias = reference[xi];

							// The curve term depends only on the mono bias and dark, so it is
							// computed once per pixel and subtracted from all three light
							// channels.
							final float cal = applyCurve(raw[xi] - bias);

							// A light channel that is exactly 0 is skipped: it is neither
							// rewritten nor counted, so it stays 0 even with a positive offset.
							// Each nonzero channel that goes negative inside the region adds one,
							// so a single pixel can add up to three.
							if (values[xi3] != 0f) {

								if (calibration.writeBack) {
									values[xi3] = clampAndCount(values[xi3] - bias - cal + offset, ceiling, x,
											rowInBounds);
								} else {
									clampAndCount(values[xi3] - bias - cal + offset, ceiling, x, rowInBounds);
								}
							}

							if (values[xi3 + 1] != 0f) {

								if (calibration.writeBack) {
									values[xi3 + 1] = clampAndCount(values[xi3 + 1] - bias - cal + offset, ceiling,
											x, rowInBounds);
								} else {
									clampAndCount(values[xi3 + 1] - bias - cal + offset, ceiling, x, rowInBounds);
								}
							}

							if (values[xi3 + 2] != 0f) {

								if (calibration.writeBack) {
									values[xi3 + 2] = clampAndCount(values[xi3 + 2] - bias - cal + offset, ceiling,
											x, rowInBounds);
								} else {
									clampAndCount(values[xi3 + 2] - bias - cal + offset, ceiling, x, rowInBounds);
								}
							}
						}

						if (Thread.currentThread().isInterrupted()) {
							return;
						}
					}
				} else if (calibration.darkBands == 3) {
					for (int i, y = startRow; y < endRow; y++) {
						i = calibration.width * y;

						final boolean rowInBounds = (y > calibration.minY && y < calibration.maxY);

						for (int x = 0; x < calibration.width; x++) {
							final int xi = i + x;

							final int xi3 = xi * 3;

							// One mono bias value serves all three channels, while each channel
							// takes its own dark sample raw[xi3 + c].
							final float bias = reference[xi];

							if (values[xi3] != 0f) {

								if (calibration.writeBack) {
									values[xi3] = clampAndCount(values[xi3] - bias - applyCurve(raw[xi3] - bias) + offset,
											ceiling, x, rowInBounds);
								} else {
									clampAndCount(values[xi3] - bias - applyCurve(raw[xi3] - bias) + offset, ceiling, x,
											rowInBounds);
								}
							}

							if (values[xi3 + 1] != 0f) {

								if (calibration.writeBack) {
									values[xi3 + 1] = clampAndCount(
											values[xi3 + 1] - bias - applyCurve(raw[xi3 + 1] - bias) + offset, ceiling,
											x, rowInBounds);
								} else {
									clampAndCount(values[xi3 + 1] - bias - applyCurve(raw[xi3 + 1] - bias) + offset,
											ceiling, x, rowInBounds);
								}
							}

							if (values[xi3 + 2] != 0f) {
								if (calibration.writeBack) {
									values[xi3 + 2] = clampAndCount(
											values[xi3 + 2] - bias - applyCurve(raw[xi3 + 2] - bias) + offset, ceiling,
											x, rowInBounds);
								} else {
									clampAndCount(values[xi3 + 2] - bias - applyCurve(raw[xi3 + 2] - bias) + offset,
											ceiling, x, rowInBounds);
								}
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

						final boolean rowInBounds = (y > calibration.minY && y < calibration.maxY);

						for (int x = 0; x < calibration.width; x++) {
							final int xi = i + x;

							// i3 is recomputed for each pixel. Each channel reads its own bias,
							// but all of them use the mono dark raw[xi], so applyCurve runs once
							// per nonzero channel.
							i3 = xi * 3;

							if (values[i3] != 0f) {
								final float bias = reference[i3];

								if (calibration.writeBack) {
									values[i3] = clampAndCount(
											values[i3] - bias - applyCurve(raw[xi] - bias) + offset, ceiling, x,
											rowInBounds);
								} else {
									clampAndCount(values[i3] - bias - applyCurve(raw[xi] - bias) + offset, ceiling, x,
											rowInBounds);
								}
							}

							if (values[i3 + 1] != 0f) {
								final float bias = reference[i3 + 1];

								if (calibration.writeBack) {
									values[i3 + 1] = clampAndCount(
											values[i3 + 1] - bias - applyCurve(raw[xi] - bias) + offset, ceiling, x,
											rowInBounds);
								} else {
									clampAndCount(values[i3 + 1] - bias - applyCurve(raw[xi] - bias) + offset, ceiling,
											x, rowInBounds);
								}
							}

							if (values[i3 + 2] != 0f) {
								final float bias = reference[i3 + 2];

								if (calibration.writeBack) {
									values[i3 + 2] = clampAndCount(
											values[i3 + 2] - bias - applyCurve(raw[xi] - bias) + offset, ceiling, x,
											rowInBounds);
								} else {
									clampAndCount(values[i3 + 2] - bias - applyCurve(raw[xi] - bias) + offset, ceiling,
											x, rowInBounds);
								}
							}
						}

						if (Thread.currentThread().isInterrupted()) {
							return;
						}
					}
				} else if (calibration.darkBands == 3) {
					for (int i, i3, y = startRow; y < endRow; y++) {
						i = calibration.width * y;

						final boolean rowInBounds = (y > calibration.minY && y < calibration.maxY);

						for (int x = 0; x < calibration.width; x++) {
							final int xi = i + x;

							i3 = xi * 3;

							// In the fully three-band case, light, bias and dark all read channel
							// c at i3 + c.
							if (values[i3] != 0f) {
								final float bias = reference[i3];

								if (calibration.writeBack) {
									values[i3] = clampAndCount(values[i3] - bias - applyCurve(raw[i3] - bias) + offset,
											ceiling, x, rowInBounds);
								} else {
									clampAndCount(values[i3] - bias - applyCurve(raw[i3] - bias) + offset, ceiling, x,
											rowInBounds);
								}
							}

							if (values[i3 + 1] != 0f) {
								final float bias = reference[i3 + 1];

								if (calibration.writeBack) {
									values[i3 + 1] = clampAndCount(
											values[i3 + 1] - bias - applyCurve(raw[i3 + 1] - bias) + offset, ceiling, x,
											rowInBounds);
								} else {
									clampAndCount(values[i3 + 1] - bias - applyCurve(raw[i3 + 1] - bias) + offset,
											ceiling, x, rowInBounds);
								}
							}

							if (values[i3 + 2] != 0f) {
								final float bias = reference[i3 + 2];

								if (calibration.writeBack) {
									values[i3 + 2] = clampAndCount(
											values[i3 + 2] - bias - applyCurve(raw[i3 + 2] - bias) + offset, ceiling, x,
											rowInBounds);
								} else {
									clampAndCount(values[i3 + 2] - bias - applyCurve(raw[i3 + 2] - bias) + offset,
											ceiling, x, rowInBounds);
								}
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
	 * Returns a piecewise response. Up to curve[2] it is linear with gain curve[0]. Up to curve[3]
	 * it adds curve[1]*(val - curve[2])^2. Beyond curve[3] it continues with slope tailSlope. The
	 * pieces meet at both breakpoints. Example with curve {2, 0.5, 10, 20} and tailSlope 3: 5
	 * gives 10, 14 gives 28 + 8 = 36, and 25 gives 40 + 50 + 15 = 105. Indexes 0 to 3 are read, so
	 * curve needs at least four entries.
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
	 * Returns the sample pinned to [0, ceiling]. Only a negative result is counted, and only when
	 * x is strictly between minX and maxX in a row already found inside the Y band. Values above
	 * ceiling are capped without counting. With ceiling 1000, -3 gives 0, 1500 gives 1000 and 42
	 * stays 42. NaN fails both tests and is returned unchanged.
	 */
	private float clampAndCount(final float val, final float ceiling, final int x, final boolean rowInBounds) {
		if (val < 0f) {
			if (rowInBounds) {
				if (x > calibration.minX && x < calibration.maxX)
					synchronized (calibration) {
						calibration.clippedCount++;
					}
			}

			return 0f;
		} else if (val > ceiling) {
			return ceiling;
		} else {
			return val;
		}
	}
}
