/*
 * Resamples an interleaved float image into a byte buffer for output rows from startRow up to, but
 * not including, endRow. Each output pixel is placed in source space by scaling its column and row
 * by sampleStep, adding the origin and applying the inverse mapping. Points outside the source
 * become zero, as do points that fail the round-trip test for the one matching transformation
 * type. The rest go to accumulatePixel, which weights a clamped kernel neighbourhood with values
 * from the lookup table. Tasks given disjoint row ranges write disjoint parts of output.
 */
package com.dalrivio.imageResampling;

import com.dalrivio.transformations.ForwardMapping;
import com.dalrivio.transformations.InverseMapping;
import com.dalrivio.transformations.TransformationFactory;
import com.dalrivio.transformations.TransformationNames;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.Callable;

class ByteResampleTask implements Callable {

	final int startRow;
	final int endRow;
	final float[] source;
	final byte[] output;
	final ResampleContext context;
	final float kernelScale;
	/**
	 * A mapped point exactly equal to these last valid indices still passes the bounds test, and
	 * it is sampled with a zero fraction.
	 */
	final int maxX;
	final int maxY;
	final int outRowStride;
	final int srcRowStride;

	ByteResampleTask(ResampleContext resampleContext, int rowStart, int rowEnd, float scale,
					 float[] srcInput, byte[] dstOutput) {
		context = Objects.requireNonNull(resampleContext);
		maxX = context.sourceWidth - 1;
		maxY = context.sourceHeight - 1;
		outRowStride = context.outputWidth * context.channels;
		srcRowStride = context.sourceWidth * context.channels;
		kernelScale = scale;
		startRow = rowStart;
		endRow = rowEnd;
		source = srcInput;
		output = dstOutput;
	}

	public Void resampleRows() {
		double[] srcCoord = new double[2];
		double[] dstCoord = new double[2];
		double[] reprojCoord = new double[2];
		double[] tempVec3 = new double[3];
		int[] kernelOffsets = new int[context.kernelSize];

		// Fills kernelOffsets[i] with i - kernelCenter; with kernelSize 5 and kernelCenter 2 the
		// offsets are -2, -1, 0, 1, 2.
		kernelOffsets[context.kernelCenter] = 0;
		for (int i = context.kernelCenter - 1; i >= 0; --i) {
			kernelOffsets[i] = kernelOffsets[i + 1] - 1;
		}
		for (int i = context.kernelCenter + 1; i < context.kernelSize; ++i) {
			kernelOffsets[i] = kernelOffsets[i - 1] + 1;
		}

		int[] yIndices = new int[context.kernelSize];
		int[] xIndices = new int[context.kernelSize];
		float[] xWeights = new float[context.kernelSize];
		float[] yWeights = new float[context.kernelSize];
		ForwardMapping forwardMap = TransformationFactory.createForwardTransform(
			context.transformationNames[0], context.matrix, context.forwardParams, tempVec3, false, false, 0.0, 0.0, 1.0);
		InverseMapping inverseMap = TransformationFactory.createInverseTransform(
			context.inverseNames[0], context.matrix, context.inverseParams, context.inverseVector, tempVec3);
		boolean usesCalibProj = TransformationNames.parseTransformationType(context.transformationNames[0])
			.equals("calibratedProjective radialUndistortion undistortionTransformation");

		for (int outY = startRow; outY < endRow; ++outY) {
			// Interruption is polled only on rows whose index is a multiple of 1024.
			// Thread.interrupted clears the flag, and this row and all later ones in the band stay
			// unwritten.
			if ((outY & 0x3FF) == 0 && Thread.interrupted()) return null;
			int outRowOffset = outY * outRowStride;
			srcCoord[1] = outY * context.sampleStep + context.originY;

			for (int outX = 0; outX < context.outputWidth; ++outX) {
				int outIndex = outRowOffset + outX * context.channels;
				srcCoord[0] = outX * context.sampleStep + context.originX;
				// Adding 0.5 before truncating rounds non-negative coordinates to the nearest
				// integer, for comparison with the reprojected point.
				int roundedSrcX = (int) (srcCoord[0] + 0.5);
				int roundedSrcY = (int) (srcCoord[1] + 0.5);
				inverseMap.apply(srcCoord, dstCoord);
				double mappedX = dstCoord[0];
				double mappedY = dstCoord[1];

				if (mappedX < 0.0 || mappedX > maxX || mappedY < 0.0 || mappedY > maxY) {
					Arrays.fill(output, outIndex, outIndex + context.channels, (byte) 0);
					continue;
				}

				// Reject pixels whose source point does not map back onto the same output pixel
				if (usesCalibProj) {
					forwardMap.apply(dstCoord, reprojCoord);
					int roundedReprojX = (int) (reprojCoord[0] + 0.5);
					int roundedReprojY = (int) (reprojCoord[1] + 0.5);
					if (roundedSrcX != roundedReprojX || roundedSrcY != roundedReprojY) {
						Arrays.fill(output, outIndex, outIndex + context.channels, (byte) 0);
						continue;
					}
				}

				int intSrcX = (int) mappedX;
				int intSrcY = (int) mappedY;
				double fracX = mappedX - intSrcX;
				double fracY = mappedY - intSrcY;
				accumulatePixel(intSrcX, intSrcY, fracX, fracY,
								kernelOffsets, xIndices, yIndices, xWeights, yWeights, outIndex);
			}
		}
		return null;
	}

	/**
	 * Writes every channel of one output pixel as a separable weighted sum over taps 1 to
	 * kernelSize - 1, overwriting the caller's index and weight arrays.
	 */
	private void accumulatePixel(int srcX, int srcY, double fracX, double fracY,
								 int[] kernelOffsets, int[] xIndices, int[] yIndices,
								 float[] xWeights, float[] yWeights, int outIndex) {
		int srcYOffset = srcY * srcRowStride;
		int srcXOffset = srcX * context.channels;
		for (int k = 1; k < context.kernelSize; ++k) {
			// Example: k 1, fracY 0.25 and kernelScale 100 give table index 75. The index can
			// reach (kernelSize - 1) * kernelScale, so lookup must be longer than that.
			yWeights[k] = context.lookup[(int) ((k - fracY) * kernelScale)];
			int ky = kernelOffsets[k];
			// Clamps the offset so srcY + safeKY stays in 0..sourceHeight - 1, which repeats edge
			// rows; at srcY 0 an offset of -2 becomes 0.
			int safeKY = Math.min(Math.max(ky, -srcY), context.sourceHeight - 1 - srcY);
			yIndices[k] = srcYOffset + safeKY * srcRowStride + srcXOffset;
		}
		for (int k = 1; k < context.kernelSize; ++k) {
			xWeights[k] = context.lookup[(int) ((k - fracX) * kernelScale)];
			int kx = kernelOffsets[k];
			int safeKX = Math.min(Math.max(kx, -srcX), context.sourceWidth - 1 - srcX);
			xIndices[k] = safeKX * context.channels;
		}
		for (int ch = 0; ch < context.channels; ++ch) {
			float weightedSum = 0.0f;
			float weightSum = 0.0f;
			for (int ky = 1; ky < context.kernelSize; ++ky) {
				int yIdx = yIndices[ky] + ch;
				float wy = yWeights[ky];
				for (int kx = 1; kx < context.kernelSize; ++kx) {
					float val = source[yIdx + xIndices[kx]];
					float weight = wy * xWeights[kx];
					weightedSum += val * weight;
					// Zero samples are treated as missing and excluded from normalisation
					weightSum += (val != 0.0f ? 1.0f : 0.0f) * weight;
				}
			}
			if (weightSum == 0.0f) {
				output[outIndex + ch] = 0;
			} else {
				float channelVal = weightedSum / weightSum;
				// Clamps to 0..maxValue and truncates. The byte cast keeps the low eight bits, so
				// 200 is stored as -56 and reads back as 200 when treated as unsigned.
				output[outIndex + ch] = (byte) (int) (channelVal < 0.0f ? 0.0f
						: channelVal > context.maxValue ? context.maxValue : channelVal);
			}
		}
	}

	@Override
	public Object call() {
		return resampleRows();
	}
}
