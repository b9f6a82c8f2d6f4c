/*
 * Applies a per-pixel calibration to rows of an image stored in flat float arrays, writing results
 * back into the pixel array. The row bounds let one image be split across several tasks that share
 * a CalibrationRunner. For each pixel, run computes (pixel − offset − applyResponse(measured −
 * offset)) × weight / scale + pedestal. It picks one of sixteen loops according to whether each of
 * the four buffers holds one or three interleaved values per pixel. Each result goes through
 * clampToRange, which caps it to [0, maxValue] and counts some negative results into the runner's
 * progress field while holding the runner's lock.
 */
package com.dalrivio.dataCalibration;

import java.util.Objects;

class CalibrationTask implements Runnable {

	/**
	 * Shared source of image size, band counts, weights, response coefficients, clamp limits and
	 * the progress counter. run and both helpers read it on every pixel.
	 */
	final CalibrationRunner settings;
	/**
	 * Rows run from firstRow inclusive up to lastRow exclusive. If firstRow is not below lastRow,
	 * run does no work.
	 */
	private final int firstRow;
	private final int lastRow;
	/**
	 * Input and output buffer. Band count is settings.bandsA. Calibrated values overwrite entries
	 * in place, so the caller's array is changed.
	 */
	private final float[] pixels;
	/**
	 * Band count is settings.bandsB. The same offset is subtracted from both the pixel and the
	 * measured value.
	 */
	private final float[] offsets;
	/**
	 * Band count is settings.bandsC. After its offset is removed, each value goes through
	 * applyResponse.
	 */
	private final float[] measured;
	/**
	 * Band count is settings.bandsD. A zero entry skips the pixel or channel, which also keeps
	 * weights[c] / scale from dividing by zero.
	 */
	private final float[] scales;

	/**
	 * The four arrays are kept by reference, not copied and not null-checked. Only settings must
	 * be non-null, and requireNonNull throws NullPointerException otherwise.
	 */
	CalibrationTask(CalibrationRunner fromSettings, int firstRow, int lastRow, float[] pixelsRef, float[] offsetsRef, float[] measuredRef, float[] scalesRef) {
		settings = Objects.requireNonNull(fromSettings);
		this.firstRow = firstRow;
		// Trims a range that runs past the image. For example, height 100 with lastRow 120 stops
		// at row 100. firstRow is not adjusted.
		this.lastRow = Math.min(lastRow, settings.height);
		pixels = pixelsRef;
		offsets = offsetsRef;
		measured = measuredRef;
		scales = scalesRef;
	}


	/**
	 * Only one branch of the if-chain runs. A band count other than 1 or 3 matches no branch, and
	 * run then returns without touching pixels. The buffers are row-major: pixel (i, j) is index
	 * width*i + j in a one-band array, and entries 3k, 3k+1, 3k+2 in a three-band array.
	 */
	@Override
	public void run() {
		// maxValue is the upper clamp limit and pedestal is added after weighting. Both are read
		// once per run, so changes to settings during a run are not seen.
		final float baseline = (float) settings.maxValue;
		final float threshold = (float) settings.pedestal;
		// One-band pixel loops use only weights[0]. Three-band pixel loops use weights[c] for
		// channel c, so the array needs at least three entries there.
		final float[] weights =  settings.floatWeights;
		float weightApplied;
		float scale;

		// One branch per combination of single-band (1) and three-band (3) buffers
		if (settings.bandsA == 1 && settings.bandsB == 1 && settings.bandsC == 1 && settings.bandsD == 1) {
			float m_measured;
			for (int i = firstRow; i < lastRow; i++) {
				// Start index of row i. For example, width 640 and row 2 give w = 1280.
				final int w = settings.width * i;
				// True only for rows strictly between minY and maxY. It is passed on as
				// the secondPass flag of clampToRange.
				boolean fresh = i > settings.minY && i < settings.maxY;
				for (int j = 0; j < settings.width; j++) {
					int k = w + j;
					// With one-band scales, scale is the pixel's own entry. Branches with
					// three-band buffers but one-band pixels read only the first channel, at k *
					// 3.
					scale = scales[k];
					if (scale != 0) {
						m_measured = measured[k] - offsets[k];
						// Worked example: pixel 100, offset 10, measured 30 gives m = 20. With a
						// linear response of slope 1 the response is 20. The difference is 100 −
						// 10 − 20 = 70. With weights[0] = 0.5 and scale 2, 70 × 0.25 = 17.5, and
						// pedestal 5 makes 22.5 before clamping.
						weightApplied = (pixels[k] - offsets[k] - applyResponse(m_measured)) * (weights[0] / scale) + threshold;
						final float val = clampToRange(weightApplied, baseline, j, fresh);
						// The clamped value is stored only when settings.storeResult is set. The clamp
						// still runs and can bump the progress counter either way.
						if (settings.storeResult) pixels[k] = val;
					}
				}
				// Interruption is checked only between rows. Rows already done keep their new
				// values, later rows stay unchanged, and the interrupt flag is left set.
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
			}
		} else if (settings.bandsA == 1 && settings.bandsB == 1 && settings.bandsC == 1 && settings.bandsD == 3) {
			float m_measured;
			for (int i = firstRow; i < lastRow; i++) {
				final int w = settings.width * i;
				boolean fresh = i > settings.minY && i < settings.maxY;
				for (int j = 0; j < settings.width; j++) {
					int k = w + j;
					// Three-band scales with one-band pixels: only channel 0 of the scale, at k *
					// 3, is used.
					scale = scales[k * 3];
					if (scale != 0) {
						m_measured = measured[k] - offsets[k];
						weightApplied = (pixels[k] - offsets[k] - applyResponse(m_measured)) * (weights[0] / scale) + threshold;
						final float val = clampToRange(weightApplied, baseline, j, fresh);
						if (settings.storeResult) pixels[k] = val;
					}
				}
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
			}
		} else if (settings.bandsA == 1 && settings.bandsB == 1 && settings.bandsC == 3 && settings.bandsD == 1) {
			float m_measured;
			for (int i = firstRow; i < lastRow; i++) {
				final int w = settings.width * i;
				boolean fresh = i > settings.minY && i < settings.maxY;
				for (int j = 0; j < settings.width; j++) {
					int k = w + j;
					scale = scales[k];
					if (scale != 0) {
						// Three-band measured with one-band pixels: only channel 0 of measured is
						// read.
						m_measured = measured[k * 3] - offsets[k];
						weightApplied = (pixels[k] - offsets[k] - applyResponse(m_measured)) * (weights[0] / scale) + threshold;
						final float val = clampToRange(weightApplied, baseline, j, fresh);
						if (settings.storeResult) pixels[k] = val;
					}
				}
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
			}
		} else if (settings.bandsA == 1 && settings.bandsB == 1 && settings.bandsC == 3 && settings.bandsD == 3) {
			float m_measured;
			for (int i = firstRow; i < lastRow; i++) {
				final int w = settings.width * i;
				boolean fresh = i > settings.minY && i < settings.maxY;
				for (int j = 0; j < settings.width; j++) {
					int k = w + j;
					scale = scales[k * 3];
					if (scale != 0) {
						m_measured = measured[k * 3] - offsets[k];
						weightApplied = (pixels[k] - offsets[k] - applyResponse(m_measured)) * (weights[0] / scale) + threshold;
						final float val = clampToRange(weightApplied, baseline, j, fresh);
						if (settings.storeResult) pixels[k] = val;
					}
				}
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
			}
		} else if (settings.bandsA == 1 && settings.bandsB == 3 && settings.bandsC == 1 && settings.bandsD == 1) {
			float m_measured;
			for (int i = firstRow; i < lastRow; i++) {
				final int w = settings.width * i;
				boolean fresh = i > settings.minY && i < settings.maxY;
				for (int j = 0; j < settings.width; j++) {
					int k = w + j;
					scale = scales[k];
					if (scale != 0) {
						// Three-band offsets with one-band pixels: channel 0 of the offset is
						// subtracted from both measured and pixel.
						m_measured = measured[k] - offsets[k * 3];
						weightApplied = (pixels[k] - offsets[k * 3] - applyResponse(m_measured)) * (weights[0] / scale) + threshold;
						final float val = clampToRange(weightApplied, baseline, j, fresh);
						if (settings.storeResult) pixels[k] = val;
					}
				}
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
			}
		} else if (settings.bandsA == 1 && settings.bandsB == 3 && settings.bandsC == 1 && settings.bandsD == 3) {
			float m_measured;
			for (int i = firstRow; i < lastRow; i++) {
				final int w = settings.width * i;
				boolean fresh = i > settings.minY && i < settings.maxY;
				for (int j = 0; j < settings.width; j++) {
					int k = w + j;
					scale = scales[k * 3];
					if (scale != 0) {
						m_measured = measured[k] - offsets[k * 3];
						weightApplied = (pixels[k] - offsets[k * 3] - applyResponse(m_measured)) * (weights[0] / scale) + threshold;
						final float val = clampToRange(weightApplied, baseline, j, fresh);
						if (settings.storeResult) pixels[k] = val;
					}
				}
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
			}
		} else if (settings.bandsA == 1 && settings.bandsB == 3 && settings.bandsC == 3 && settings.bandsD == 1) {
			float m_measured;
			for (int i = firstRow; i < lastRow; i++) {
				final int w = settings.width * i;
				boolean fresh = i > settings.minY && i < settings.maxY;
				for (int j = 0; j < settings.width; j++) {
					int k = w + j;
					scale = scales[k];
					if (scale != 0) {
						m_measured = measured[k * 3] - offsets[k * 3];
						weightApplied = (pixels[k] - offsets[k * 3] - applyResponse(m_measured)) * (weights[0] / scale) + threshold;
						final float val = clampToRange(weightApplied, baseline, j, fresh);
						if (settings.storeResult) pixels[k] = val;
					}
				}
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
			}
		} else if (settings.bandsA == 1 && settings.bandsB == 3 && settings.bandsC == 3 && settings.bandsD == 3) {
			float m_measured;
			for (int i = firstRow; i < lastRow; i++) {
				final int w = settings.width * i;
				boolean fresh = i > settings.minY && i < settings.maxY;
				for (int j = 0; j < settings.width; j++) {
					int k = w + j;
					scale = scales[k * 3];
					if (scale != 0) {
						m_measured = measured[k * 3] - offsets[k * 3];
						weightApplied = (pixels[k] - offsets[k * 3] - applyResponse(m_measured)) * (weights[0] / scale) + threshold;
						final float val = clampToRange(weightApplied, baseline, j, fresh);
						if (settings.storeResult) pixels[k] = val;
					}
				}
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
			}
		} else if (settings.bandsA == 3 && settings.bandsB == 1 && settings.bandsC == 1 && settings.bandsD == 1) {
			// Unlike the one-band pixel loops, the three-band pixel loops also skip any channel
			// whose pixel value is exactly 0, so such entries stay 0 and never reach clampToRange.
			for (int i = firstRow; i < lastRow; i++) {
				final int w = settings.width * i;
				boolean fresh = i > settings.minY && i < settings.maxY;
				for (int j = 0; j < settings.width; j++) {
					final int k1 = w + j;
					final int k3 = k1 * 3;
					scale = scales[k1];
					if (scale != 0) {
						// Measured and offset have one band here, so the response is computed once
						// and reused for all three channels.
						final float out1 = applyResponse(measured[k1] - offsets[k1]);
						// The one-band scale decides for all three channels at once, and each
						// channel then has its own zero check on the pixel.
						if (pixels[k3] != 0) {
							weightApplied = (pixels[k3] - offsets[k1] - out1) * (weights[0] / scale) + threshold;
							final float val = clampToRange(weightApplied, baseline, j, fresh);
							if (settings.storeResult) pixels[k3] = val;
						}
						if (pixels[k3 + 1] != 0) {
							weightApplied = (pixels[k3 + 1] - offsets[k1] - out1) * (weights[1] / scale) + threshold;
							final float val = clampToRange(weightApplied, baseline, j, fresh);
							if (settings.storeResult) pixels[k3 + 1] = val;
						}
						if (pixels[k3 + 2] != 0) {
							weightApplied = (pixels[k3 + 2] - offsets[k1] - out1) * (weights[2] / scale) + threshold;
							final float val = clampToRange(weightApplied, baseline, j, fresh);
							if (settings.storeResult) pixels[k3 + 2] = val;
						}
					}
				}
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
			}
		} else if (settings.bandsA == 3 && settings.bandsB == 1 && settings.bandsC == 1 && settings.bandsD == 3) {
			float m_measured;
			for (int i = firstRow; i < lastRow; i++) {
				final int w = settings.width * i;
				boolean fresh = i > settings.minY && i < settings.maxY;
				for (int j = 0; j < settings.width; j++) {
					final int k1 = w + j;
					int k3 = k1 * 3;
					// The response is computed before any scale check because it is shared by all
					// three channels. Each channel then divides by its own scale entry.
					m_measured = measured[k1] - offsets[k1];
					final float out1 = applyResponse(m_measured);
					if (scales[k3] != 0) {
						if (pixels[k3] != 0) {
							weightApplied = (pixels[k3] - offsets[k1] - out1) * (weights[0] / scales[k3]) + threshold;
							final float val = clampToRange(weightApplied, baseline, j, fresh);
							if (settings.storeResult) pixels[k3] = val;
						}
					}
					if (scales[k3 + 1] != 0) {
						if (pixels[k3 + 1] != 0) {
							weightApplied = (pixels[k3 + 1] - offsets[k1] - out1) * (weights[1] / scales[k3 + 1]) + threshold;
							final float val = clampToRange(weightApplied, baseline, j, fresh);
							if (settings.storeResult) pixels[k3 + 1] = val;
						}
					}
					if (scales[k3 + 2] != 0) {
						if (pixels[k3 + 2] != 0) {
							weightApplied = (pixels[k3 + 2] - offsets[k1] - out1) * (weights[2] / scales[k3 + 2]) + threshold;
							final float val = clampToRange(weightApplied, baseline, j, fresh);
							if (settings.storeResult) pixels[k3 + 2] = val;
						}
					}
				}
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
			}
		} else if (settings.bandsA == 3 && settings.bandsB == 1 && settings.bandsC == 3 && settings.bandsD == 1) {
			float m_measured;
			for (int i = firstRow; i < lastRow; i++) {
				final int w = settings.width * i;
				boolean fresh = i > settings.minY && i < settings.maxY;
				for (int j = 0; j < settings.width; j++) {
					final int k1 = w + j;
					final int k3 = k1 * 3;
					scale = scales[k1];
					if (scale != 0) {
						if (pixels[k3] != 0) {
							m_measured = measured[k3] - offsets[k1];
							weightApplied = (pixels[k3] - offsets[k1] - applyResponse(m_measured)) * (weights[0] / scale) + threshold;
							final float val = clampToRange(weightApplied, baseline, j, fresh);
							if (settings.storeResult) pixels[k3] = val;
						}
						if (pixels[k3 + 1] != 0) {
							m_measured = measured[k3 + 1] - offsets[k1];
							weightApplied = (pixels[k3 + 1] - offsets[k1] - applyResponse(m_measured)) * (weights[1] / scale) + threshold;
							final float val = clampToRange(weightApplied, baseline, j, fresh);
							if (settings.storeResult) pixels[k3 + 1] = val;
						}
						if (pixels[k3 + 2] != 0) {
							m_measured = measured[k3 + 2] - offsets[k1];
							weightApplied = (pixels[k3 + 2] - offsets[k1] - applyResponse(m_measured)) * (weights[2] / scale) + threshold;
							final float val = clampToRange(weightApplied, baseline, j, fresh);
							if (settings.storeResult) pixels[k3 + 2] = val;
						}
					}
				}
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
			}
		} else if (settings.bandsA == 3 && settings.bandsB == 1 && settings.bandsC == 3 && settings.bandsD == 3) {
			float m_measured;
			for (int i = firstRow; i < lastRow; i++) {
				final int w = settings.width * i;
				boolean fresh = i > settings.minY && i < settings.maxY;
				for (int j = 0; j < settings.width; j++) {
					final int k1 = w + j;
					final int k3 = k1 * 3;
					// The response from channel 0 is used only for channel 0. Channels 1 and 2
					// recompute it from their own measured values.
					m_measured = measured[k3] - offsets[k1];
					final float out1 = applyResponse(m_measured);
					if (scales[k3] != 0) {
						if (pixels[k3] != 0) {
							weightApplied = (pixels[k3] - offsets[k1] - out1) * (weights[0] / scales[k3]) + threshold;
							final float val = clampToRange(weightApplied, baseline, j, fresh);
							if (settings.storeResult) pixels[k3] = val;
						}
					}
					if (scales[k3 + 1] != 0) {
						if (pixels[k3 + 1] != 0) {
							m_measured = measured[k3 + 1] - offsets[k1];
							weightApplied = (pixels[k3 + 1] - offsets[k1] - applyResponse(m_measured)) * (weights[1] / scales[k3 + 1]) + threshold;
							final float val = clampToRange(weightApplied, baseline, j, fresh);
							if (settings.storeResult) pixels[k3 + 1] = val;
						}
					}
					if (scales[k3 + 2] != 0) {
						if (pixels[k3 + 2] != 0) {
							m_measured = measured[k3 + 2] - offsets[k1];
							weightApplied = (pixels[k3 + 2] - offsets[k1] - applyResponse(m_measured)) * (weights[2] / scales[k3 + 2]) + threshold;
							final float val = clampToRange(weightApplied, baseline, j, fresh);
							if (settings.storeResult) pixels[k3 + 2] = val;
						}
					}
				}
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
			}
		} else if (settings.bandsA == 3 && settings.bandsB == 3 && settings.bandsC == 1 && settings.bandsD == 1) {
			float m_measured;
			for (int i = firstRow; i < lastRow; i++) {
				final int w = settings.width * i;
				boolean fresh = i > settings.minY && i < settings.maxY;
				for (int j = 0; j < settings.width; j++) {
					final int k = w + j;
					final int k3 = k * 3;
					if (scales[k] != 0) {
						if (pixels[k3] != 0) {
							// Three-band offsets with one-band measured: each channel subtracts
							// its own offset from the same measured value, so the response differs
							// per channel.
							m_measured = measured[k] - offsets[k3];
							weightApplied = (pixels[k3] - offsets[k3] - applyResponse(m_measured)) * (weights[0] / scales[k]) + threshold;
							final float val = clampToRange(weightApplied, baseline, j, fresh);
							if (settings.storeResult) pixels[k3] = val;
						}
						if (pixels[k3 + 1] != 0) {
							m_measured = measured[k] - offsets[k3 + 1];
							weightApplied = (pixels[k3 + 1] - offsets[k3 + 1] - applyResponse(m_measured)) * (weights[1] / scales[k]) + threshold;
							final float val = clampToRange(weightApplied, baseline, j, fresh);
							if (settings.storeResult) pixels[k3 + 1] = val;
						}
						if (pixels[k3 + 2] != 0) {
							m_measured = measured[k] - offsets[k3 + 2];
							weightApplied = (pixels[k3 + 2] - offsets[k3 + 2] - applyResponse(m_measured)) * (weights[2] / scales[k]) + threshold;
							final float val = clampToRange(weightApplied, baseline, j, fresh);
							if (settings.storeResult) pixels[k3 + 2] = val;
						}
					}
				}
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
			}
		} else if (settings.bandsA == 3 && settings.bandsB == 3 && settings.bandsC == 1 && settings.bandsD == 3) {
			float m_measured;
			for (int i = firstRow; i < lastRow; i++) {
				final int w = settings.width * i;
				boolean fresh = i > settings.minY && i < settings.maxY;
				for (int j = 0; j < settings.width; j++) {
					int k = w + j;
					int k3 = k * 3;
					if (scales[k3] != 0) {
						if (pixels[k3] != 0) {
							m_measured = measured[k] - offsets[k3];
							weightApplied = (pixels[k3] - offsets[k3] - applyResponse(m_measured)) * (weights[0] / scales[k3]) + threshold;
							final float val = clampToRange(weightApplied, baseline, j, fresh);
							if (settings.storeResult) pixels[k3] = val;
						}
					}
					if (scales[k3 + 1] != 0) {
						if (pixels[k3 + 1] != 0) {
							m_measured = measured[k] - offsets[k3 + 1];
							weightApplied = (pixels[k3 + 1] - offsets[k3 + 1] - applyResponse(m_measured)) * (weights[1] / scales[k3 + 1]) + threshold;
							final float val = clampToRange(weightApplied, baseline, j, fresh);
							if (settings.storeResult) pixels[k3 + 1] = val;
						}
					}
					if (scales[k3 + 2] != 0) {
						if (pixels[k3 + 2] != 0) {
							m_measured = measured[k] - offsets[k3 + 2];
							weightApplied = (pixels[k3 + 2] - offsets[k3 + 2] - applyResponse(m_measured)) * (weights[2] / scales[k3 + 2]) + threshold;
							final float val = clampToRange(weightApplied, baseline, j, fresh);
							if (settings.storeResult) pixels[k3 + 2] = val;
						}
					}
				}
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
			}
		} else if (settings.bandsA == 3 && settings.bandsB == 3 && settings.bandsC == 3 && settings.bandsD == 1) {
			float m_measured;
			for (int i = firstRow; i < lastRow; i++) {
				final int w = settings.width * i;
				boolean fresh = i > settings.minY && i < settings.maxY;
				for (int j = 0; j < settings.width; j++) {
					final int k = w + j;
					final int k3 = k * 3;
					scale = scales[k];
					if (scale != 0) {
						if (pixels[k3] != 0) {
							m_measured = measured[k3] - offsets[k3];
							weightApplied = (pixels[k3] - offsets[k3] - applyResponse(m_measured)) * (weights[0] / scale) + threshold;
							final float val = clampToRange(weightApplied, baseline, j, fresh);
							if (settings.storeResult) pixels[k3] = val;
						}
						if (pixels[k3 + 1] != 0) {
							m_measured = measured[k3 + 1] - offsets[k3 + 1];
							weightApplied = (pixels[k3 + 1] - offsets[k3 + 1] - applyResponse(m_measured)) * (weights[1] / scale) + threshold;
							final float val = clampToRange(weightApplied, baseline, j, fresh);
							if (settings.storeResult) pixels[k3 + 1] = val;
						}
						if (pixels[k3 + 2] != 0) {
							m_measured = measured[k3 + 2] - offsets[k3 + 2];
							weightApplied = (pixels[k3 + 2] - offsets[k3 + 2] - applyResponse(m_measured)) * (weights[2] / scale) + threshold;
							final float val = clampToRange(weightApplied, baseline, j, fresh);
							if (settings.storeResult) pixels[k3 + 2] = val;
						}
					}
				}
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
			}
		} else if (settings.bandsA == 3 && settings.bandsB == 3 && settings.bandsC == 3 && settings.bandsD == 3) {
			float m_measured;
			for (int i = firstRow; i < lastRow; i++) {
				final int w = settings.width * i;
				boolean fresh = i > settings.minY && i < settings.maxY;
				for (int j = 0; j < settings.width; j++) {
					// Every buffer is three-band, so one base index serves all arrays, and channel
					// c reads the same slot c in each.
					int k = (w + j) * 3;
					if (scales[k] != 0) {
						if (pixels[k] != 0) {
							m_measured = measured[k] - offsets[k];
							weightApplied = (pixels[k] - offsets[k] - applyResponse(m_measured)) * (weights[0] / scales[k]) + threshold;
							final float val = clampToRange(weightApplied, baseline, j, fresh);
							if (settings.storeResult) pixels[k] = val;
						}
					}
					if (scales[k + 1] != 0) {
						if (pixels[k + 1] != 0) {
							m_measured = measured[k + 1] - offsets[k + 1];
							weightApplied = (pixels[k + 1] - offsets[k + 1] - applyResponse(m_measured)) * (weights[1] / scales[k + 1]) + threshold;
							final float val = clampToRange(weightApplied, baseline, j, fresh);
							if (settings.storeResult) pixels[k + 1] = val;
						}
					}
					if (scales[k + 2] != 0) {
						if (pixels[k + 2] != 0) {
							m_measured = measured[k + 2] - offsets[k + 2];
							weightApplied = (pixels[k + 2] - offsets[k + 2] - applyResponse(m_measured)) * (weights[2] / scales[k + 2]) + threshold;
							final float val = clampToRange(weightApplied, baseline, j, fresh);
							if (settings.storeResult) pixels[k + 2] = val;
						}
					}
				}
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
			}
		}
	}


	/**
	 * Piecewise response with knots matrix[2] and matrix[3]. At or below matrix[2] it is linear
	 * with slope matrix[0]. Up to matrix[3] a quadratic term with coefficient matrix[1] is added.
	 * Beyond matrix[3] it continues from the value reached at matrix[3] with slope matrixNorm, so
	 * the curve is continuous at both knots. NaN fails both comparisons and comes out as NaN.
	 * Example: matrix = {1, 0.5, 2, 4}, matrixNorm 3. Input 3 gives 3 + 0.5×1 = 3.5. Input 5 gives
	 * 4 + 0.5×4 + 3×1 = 9.
	 */
	private float applyResponse(final float value) {
		float out;
		if (value <= settings.matrix[2]) out = (float) settings.matrix[0] * value;
		else if (value > settings.matrix[2] && value <= settings.matrix[3])
			out = (float) settings.matrix[0] * value + (float) settings.matrix[1] * (value - (float) settings.matrix[2]) * (value - (float) settings.matrix[2]);
		else
			out = (float) settings.matrix[0] * (float) settings.matrix[3] + (float) settings.matrix[1]
					* ((float) settings.matrix[3] - (float) settings.matrix[2]) * ((float) settings.matrix[3] - (float) settings.matrix[2])
					+ (float) settings.matrixNorm * (value - (float) settings.matrix[3]);

		// The result is subtracted from the offset-corrected pixel in every branch of run.
		return out;
	}


	/**
	 * Clamps to [0, max]. A negative value also bumps settings.progress, but only when the row was
	 * flagged and the column lies strictly between minX and maxX. NaN passes through unchanged
	 * because both comparisons are false.
	 */
	private float clampToRange(float value, float max, int column, boolean secondPass) {
        // The negative-result count uses strict bounds on both axes. For example, minX 0 and maxX
        // 10 count columns 1 to 9, and the row test in run excludes minY and maxY in the same way.
        if (value < 0) {
            if (secondPass && column > settings.minX && column < settings.maxX) {
                // The increment is a read-modify-write. Tasks that lock the same settings object,
                // and any other code that locks it, cannot lose each other's counts.
                synchronized (settings) {
                    settings.progress++;
                }
            }
            // A negative result is stored as 0 whether or not it was counted.
            return 0f;
        }
        // Values above max become max. The counter changes only for negative values, never for
        // values above max.
        if (value > max) {
            return max;
        }
        return value;
	}

}
