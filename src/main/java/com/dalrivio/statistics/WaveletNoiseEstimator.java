/*
 * Estimates the noise standard deviation of a width-by-height float image by smoothing it again
 * and again with a dilated 1-4-6-4-1 kernel at scales 1, 2, 4 and 8, then clipping at three sigma,
 * over and over, the difference between the pixels and the smoothed plane. The caller supplies
 * every work array, each holding at least width*height entries. The constructor copies the input
 * into workBuffer and clears the mask. estimate then alternates between
 * buildSmoothedPlaneAndBorderMask, which fills coarse, smoothed and residual, and refineResiduals
 * and measureResiduals, which grow the shared mask and leave their count and RMS in
 * significantCount and sigma. The first plane also yields a starting estimate from the median
 * absolute deviation, and a result is a four-slot array of sigma, kept-pixel count, kept
 * percentage and number of planes used.
 */
package com.dalrivio.statistics;

import com.dalrivio.statistics.median.RadixSelector;

import java.util.Arrays;

public class WaveletNoiseEstimator {
	/**
	 * Floor for the denominators of the relative changes, so a zero sigma cannot divide by zero.
	 */
	private static final float epsilon = 1.0e-30f;
	/**
	 * Relative change below which sigma counts as converged, both between clipping steps and
	 * between the values reported for successive planes.
	 */
	private final static float precision = 0.005f;
	private static final float firsWaveletImageNoiseEstimateGain = 1.1173185f;
	/**
	 * Multiplied with the first plane's MAD-based sigma to seed the clipping threshold of planes
	 * 2, 3 and 4.
	 */
	private static final float secondWaveletNoiseEstimateGain    = 0.205f;
	private static final float thirdWaveletNoiseEstimateGain     = 0.089f;
	private static final float fourthWaveletNoiseEstimateGain    = 0.0425f;
	/**
	 * Applied to the converged RMS of planes 1 to 4 before it is reported.
	 */
	private static final float firstWaveletImageNoiseGain        = 1.1223345f;
	private static final float secondWaveletImageNoiseGain       = 1.0335917f;
	private static final float thirdWaveletImageNoiseGain        = 1.0205123f;
	private static final float fourthWaveletImageNoiseGain       = 1.0175010f;
	private static final int numberOfWaveletPlanes       = 4;
	/**
	 * Both the first clipping pass and every convergence step abandon a plane when fewer pixels
	 * than this survive.
	 */
	private static final int minimumInsignificantPixels  = 20000;
	private static final int[] scales    = {1, 2, 4, 8};
	private static final int   radius = 2;

	private final float[] input;
	private final float[] smoothed;
	private final float[] residual;
	/**
	 * Holds the image being smoothed at the current plane: first the copy of input, then the
	 * previous plane's smoothed values; during plane 1 it is reused for residuals and their
	 * absolute deviations.
	 */
	private final float[] workBuffer;
	/**
	 * Output of the row pass, read by the column pass.
	 */
	private final float[] coarse;
	/**
	 * A 1 excludes a pixel; nothing in estimate resets an entry to 0, so exclusions from one plane
	 * carry into the next.
	 */
	private final byte[]  mask;

	private final int width;
	private final int height;

	/**
	 * scale is read by buildSmoothedPlaneAndBorderMask, so estimate sets it before each call;
	 * significantCount and sigma hold the outputs of the latest refineResiduals or
	 * measureResiduals call.
	 */
	private int   scale;
	private int   significantCount;
	private float sigma;

	private final RadixSelector selector;

	/**
	 * Same four-slot layout as a real result with every slot zero, so a plane count of 0 marks
	 * failure.
	 */
	public static Object[] emptyResult() {
		return new Object[]{0.0f, 0, 0.0f, 0};
	}
	/**
	 * Keeps references to the caller's arrays; only workBuffer and mask are written here, and
	 * estimate starts from exactly this state.
	 */
	public WaveletNoiseEstimator(float[] input,
	                             int width, int height,
	                             float[] smoothed, float[] residual,
	                             float[] workBuffer, float[] coarse, byte[] mask,
	                             RadixSelector selector
	) {
		this.input      = input;
		this.width      = width;
		this.height     = height;
		int length = input.length;

		this.smoothed     = smoothed;
		this.residual     = residual;
		this.workBuffer   = workBuffer;
		System.arraycopy(input, 0, this.workBuffer, 0, length);

		this.coarse = coarse;

		Arrays.fill(mask, (byte) 0);
		this.mask  = mask;

		this.selector = selector;
	}
	/*
		mad = median(abs(values - median(values)));
		sd  = (1.4826 * 1.1173185) * median(abs(values - median(values)));
	 */

	public Object[] estimate() {
		// results[k] is filled when plane k ends, with its converged values or with emptyResult;
		// last picks the entry returned.
		Object[][] results = new Object[4][];
		int 	 last = -1;
		float lastSigma = Float.MAX_VALUE;
		float sd = 0.0f;
		int      previousBorder = 0;
		iteration:
		for (int iteration = 0; iteration < numberOfWaveletPlanes; iteration++) {
			int border;
			scale = scales[iteration];
			// The border grows by radius*scale per plane, giving 2, 6, 14 and 30 pixels, enough
			// for the kernel taps of every plane so far.
			border = previousBorder + radius*scale;
			if (iteration > 0) {
				// From plane 2 on, the previous smoothed plane becomes the image to smooth, so
				// each plane is coarser than the last.
				System.arraycopy(smoothed, 0, workBuffer, 0, workBuffer.length);
			}
			buildSmoothedPlaneAndBorderMask(previousBorder, border);
			previousBorder = border;
			if (iteration == 0) {
				// Overwriting workBuffer here is harmless because smoothed is already built and
				// later planes reload workBuffer from smoothed.
				int residualCount = collectResiduals(border, workBuffer);
				if (residualCount == 0) {
					// No residual data
					return emptyResult();
				}
				// RadixSelector orders by magnitude, so shifting every residual to be non-negative
				// makes its result the ordinary median. Example: residuals -3, 1, 2 become 0, 4, 5
				// with median 4, and removing the shift gives 1.
				float offset = -Statistics.min(workBuffer, residualCount);
				for (int i = 0; i < residualCount; i++) {
					workBuffer[i] += offset;
				}
				float modeValue = selector.median(workBuffer, residualCount) - offset;
				for (int i = 0; i < residualCount; i++) {
					// Undoes the shift and stores the absolute deviation from the median; the
					// median of these is the MAD.
					float value = workBuffer[i] - offset;
					workBuffer[i] = Math.abs(value - modeValue);
				}
				sd = selector.median(workBuffer, residualCount);
				sd = Statistics.madToSigmaFloat * sd * firsWaveletImageNoiseEstimateGain;
			}
			// Plane 1 uses the MAD sigma as is; later planes scale it down, e.g. 0.205*sd for
			// plane 2, and three times the result is the clipping threshold.
			float sigmaEstimate = switch (iteration) {
				case 0 -> sd;
				case 1 -> (secondWaveletNoiseEstimateGain    * sd);
				case 2 -> (thirdWaveletNoiseEstimateGain     * sd);
				default-> (fourthWaveletNoiseEstimateGain    * sd);
			};

			// First clipping pass for this plane; it also replaces the kept residuals with input
			// minus smoothed.
			if (!refineResiduals(3.0f*sigmaEstimate, border)) {
				// Failing on plane 1 or 2 gives no result; on a later plane the previous converged
				// plane is returned.
				if (iteration < 2) {
					// Less than three wavelet planes completed. Not enough data.
					return emptyResult();
				}
				results[iteration] = emptyResult();
				// Reaching this plane required the previous one to converge, so results[last] is
				// set.
				last = iteration - 1;
				break;
			}
			if (significantCount < minimumInsignificantPixels)  {
				if (iteration < 2) {
					// Less than three wavelet planes completed. Not enough data.
					return emptyResult();
				}
				results[iteration] = emptyResult();
				last = iteration - 1;
				break;
			}
			float previousSigma = sigma;
			// Clips at three times the previous RMS until the RMS changes by less than precision;
			// at most eleven measurements run, because an unconverged step numbered 10 ends the
			// plane as failed.
			for (int iteration2 = 0; iteration2 <= 11; iteration2++) {

				if (!measureResiduals(3.0f*previousSigma, border)) {
					// Too few insignificant pixels found
					if (iteration < 2) {
						return emptyResult();
					}
					results[iteration] = emptyResult();
					last = iteration - 1;
					break iteration;
				}
				int significantCount2 = significantCount;

				if (significantCount2 < minimumInsignificantPixels)  {
					// Less than minimum number of insignificant pixels
					if (iteration < 2) {
						return emptyResult();
					}
					results[iteration] = emptyResult();
					last = iteration - 1;
					break iteration;
				}
				float currentSigma = sigma;
				// Example: RMS going from 2.00 to 1.995 gives 0.005/1.995, about 0.0025, under
				// 0.005, so it has converged.
				float sigmaChange  = Math.abs(currentSigma - previousSigma) /
						                     Math.max(currentSigma, epsilon);
				if (sigmaChange < precision) {
					float sigmaEstimate2 = switch (iteration) {
						case 0 -> currentSigma * firstWaveletImageNoiseGain;
						case 1 -> currentSigma * secondWaveletImageNoiseGain;
						case 2 -> currentSigma * thirdWaveletImageNoiseGain;
						default -> currentSigma * fourthWaveletImageNoiseGain;
					};
					last = iteration;
					// Share of the area inside the border that survived. Example: 500000 kept
					// pixels in a 1000x1000 image at border 2, whose area is 996*996 = 992016,
					// gives about 50.4.
					float percentInsignificant = 100.0f * significantCount2 / ((width - 2 * border)*(height - 2 * border));
					results[iteration] = new Object[]{ sigmaEstimate2, significantCount2, percentInsignificant, iteration + 1};
					// From plane 3 on, a reported sigma within precision of the previous plane's
					// ends the search, with last pointing at this plane.
					if (Math.abs(lastSigma - sigmaEstimate2) /  Math.max(lastSigma, epsilon) < precision && iteration >= 2) {
						break iteration;
					}
					lastSigma = sigmaEstimate2;
					// Moving on from convergence is the only way estimate reaches the next plane.
					continue iteration;
				}
				// Convergence is imperfect
				if (iteration2 >= 10) {
					// Convergence failed
					if (iteration < 2) {
						return emptyResult();
					}
					results[iteration] = emptyResult();
					last = iteration - 1;
					break iteration;
				}
				// The next step clips with the latest RMS.
				previousSigma = currentSigma;
			}
		}
		return results[last];
	}

	/**
	 * Applies the 1-4-6-4-1 kernel divided by 16, with taps scale pixels apart, first along rows
	 * into coarse, then along columns into smoothed. Because the weights sum to 1, a flat region
	 * gives a zero residual.
	 */
	private void buildSmoothedPlaneAndBorderMask(int previousBorder, int border) {
		int scale = this.scale;
		int yEnd     = height - previousBorder;
		int xEnd     = width  -   border;
		int yEndB     = height - border;
		int   offset = 2*scale;

		// Rows start at previousBorder because the column pass at row border reads coarse 2*scale
		// rows above it, and border = previousBorder + 2*scale. The column limits likewise keep
		// every read inside the area the previous plane filled.
		for (int y = previousBorder; y < yEnd; y++) {
			int index   = y *   width + border;
			int endIndex   = y *   width + xEnd;
			for (; index < endIndex; index++) {
				float leftCurrent   = workBuffer[index];
				float centerLeft2   = workBuffer[index - offset];
				float centerRight2  = workBuffer[index + offset];
				float centerLeft1   = workBuffer[index - scale];
				float centerRight1  = workBuffer[index + scale];
				coarse[index] = ONE_SIXTEENTH * ((centerLeft2 + centerRight2) +
					                                  4.0f*(centerLeft1 + centerRight1) +
					                                  6.0f*leftCurrent
				);
			}
		}
		int offsetB = scale * width;
		offset = 2 * offsetB;
		for (int y = border; y < yEndB; y++) {
			int index   = y *   width + border;
			int endIndex   = y *   width + xEnd;
			for (; index < endIndex; index++) {
				float leftCurrent   = coarse[index];
				float centerLeft2   = coarse[index - offset];
				float centerRight2  = coarse[index + offset];
				float centerLeft1   = coarse[index - offsetB];
				float centerRight1  = coarse[index + offsetB];
				smoothed[index] = ONE_SIXTEENTH * ((centerLeft2 + centerRight2) +
					                                        4.0f*(centerLeft1 + centerRight1) +
					                                        6.0f*leftCurrent
				);
				// Difference between this plane's input and its smoothing.
				residual[index] = workBuffer[index] - smoothed[index];
			}
		}

		// Set the border region of the mask to 1 so those pixels are skipped
		if (border <= 0) {
			return;
		}
		// Marks the top and bottom bands, and the loop marks the left and right bands; border only
		// grows, so each plane's band contains the previous one.
		Arrays.fill(mask, 0, border * width, (byte) 1);
		Arrays.fill(mask, yEndB * width, height * width, (byte) 1);
		for (int y = border; y < yEndB; y++) {
			int offsetY = y * width;
			Arrays.fill(mask, offsetY, offsetY + border, (byte) 1);
			Arrays.fill(mask, offsetY + xEnd, offsetY + width, (byte) 1);
		}
	}

	/**
	 * Copies to the front of output, in row order, the finite residuals inside the border whose
	 * input pixel is nonzero, and returns how many were copied.
	 */
	private int collectResiduals(int border, float[] output) {
		int count = 0;
		int yEnd = height - border;
		int xEnd = width - border;
		for (int y = border; y < yEnd; y++) {
			int index = y * width + border;
			int endIndex = y * width + xEnd;
			for (; index < endIndex; index++) {
				float residual = this.residual[index];
				if (!Float.isFinite(residual)) {
					continue;
				}
				if (input[index] == 0.0f) {
					continue;
				}
				output[count++] = residual;
			}
		}
		return count;
	}

	// Returns true if more than four unmasked pixels remain
	// Stores their count in significantCount and their RMS in sigma
	private boolean refineResiduals(float threshold, int border) {
		double sumSquares = 0.0;
		int    count      = 0;
		int    yEnd       = height -   border;
		int    xEnd       = width  -   border;
		for (int y = border; y < yEnd; y++) {
			int index = y *   width + border;
			int endIndex = y *   width + xEnd;
			for (; index < endIndex; index++) {
				if (mask[index] == 1) {
					continue;
				}
				float input     = this.input[index];
				float residual  = this.residual[index];

				// A pixel leaves for good if its input is zero or non-finite, or if its current
				// residual is outside plus or minus threshold.
				if (input == 0.0f
					    || !Float.isFinite(input)
					    || !Float.isFinite(residual)
					    || residual < -threshold
					    || residual >  threshold) {
					mask[index] = 1;
					continue;
				}
				// Kept pixels get their residual recomputed as input minus the current smoothed
				// plane, and later measureResiduals calls clip that value.
				residual = input - smoothed[index];
				if (!Float.isFinite(residual)) {
					mask[index] = 1;
					continue;
				}

				this.residual[index] = residual;
				sumSquares += (double) residual * residual;
				count++;
			}
		}
		significantCount = count;
		// Four or fewer survivors set sigma to -1 and report failure.
		if (count <= 4) {
			sigma = -1.0f;
			return false;
		}
		sigma = (float) Math.sqrt(sumSquares / count);
		return true;
	}

	// Returns true if more than four unmasked pixels remain
	// Stores their count in significantCount and their RMS in sigma
	private boolean measureResiduals(float threshold, int border) {
		// Unlike refineResiduals it leaves residuals unchanged, so repeated calls only add
		// exclusions to the mask.
		double sumSquares = 0.0;
		int    count      = 0;
		int    yEnd       = height -   border;
		int    xEnd       = width  -   border;
		for (int y = border; y < yEnd; y++) {
			int index = y *   width + border;
			int endIndex = y *   width + xEnd;
			for (; index < endIndex; index++) {
				if (mask[index] == 1) {
					continue;
				}
				float residual = this.residual[index];
				if (!Float.isFinite(residual)
					    || residual < -threshold
					    || residual >  threshold){
					mask[index] = 1;
					continue;
				}
				sumSquares += (double) residual * residual;
				count++;
			}
		}
		significantCount = count;
		if (count <= 4) {
			sigma = -1.0f;
			return false;
		}
		sigma = (float) Math.sqrt(sumSquares / count);
		return true;
	}

	private static final float ONE_SIXTEENTH = 0.0625f;
}
