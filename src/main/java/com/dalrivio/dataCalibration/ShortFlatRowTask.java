/*
 * Unsigned 16-bit counterpart of the float row task. It corrects a range of rows in place in the
 * target's interleaved short array, using the calibration frame's short array. It handles the same
 * four band layouts and applies the same first-nonzero-band rule for three-band targets. Samples
 * are read as 0..65535 by masking with 0xFFFF, the product source * weight / model is computed in
 * float, and the result is clamped to [0, scale] and stored back as a short. The interrupt flag is
 * checked after each row, so a cancelled task leaves the later rows of its range untouched.
 */
package com.dalrivio.dataCalibration;

import java.util.Objects;

class ShortFlatRowTask implements Runnable
{
	private final int startRow;
	private final int endRow;
	private final short[] targetPixels;
	private final short[] calibPixels;
	private final FlatFieldDispatcher mDispatcher;
	/**
	 * Java shorts are signed, so a stored 0xFFFF reads as -1 without this mask and as 65535 with
	 * it.
	 */
	private static final int SHORT_MASK = 0xFFFF;

	@SuppressWarnings("exports")
	ShortFlatRowTask(FlatFieldDispatcher pDispatcher, int pStartRow, int pEndRow, short[] sharedSource, short[] sharedModel)
	{
		mDispatcher = Objects.requireNonNull(pDispatcher);

		this.startRow = pStartRow;
		// Clamped to the dispatcher's height, which run() sets before building tasks.
		this.endRow = Math.min(pEndRow, mDispatcher.height);
		this.targetPixels = sharedSource;
		this.calibPixels = sharedModel;
	}

	@Override
	public void run()
	{
		final float scale = (float) mDispatcher.scale;
		final float[] weights = mDispatcher.floatWeights;
		int sourceValue, calibIdx, pixelSrcIdx, pixelCalibIdx, modelValue, targetIdx;

		if (mDispatcher.bandsTarget == 1 && mDispatcher.bandsCalibration == 1)
		{
			for (int row = startRow; row < endRow; row++)
			{
				int rowOffset = row * mDispatcher.width;
				for (int col = 0; col < mDispatcher.width; col++)
				{
		            calibIdx = rowOffset + col;

		            // Example: model 20000, source 30000 and weight 1.0 give 30000 * (1.0 / 20000)
		            // = 1.5, which is stored as 1 after truncation.
		            modelValue = calibPixels[calibIdx] & SHORT_MASK;
		            if (modelValue == 0)
		            	continue;
		            pixelSrcIdx = calibIdx; // same layout
		            sourceValue = targetPixels[pixelSrcIdx] & SHORT_MASK;
		            targetPixels[pixelSrcIdx] = clamp(sourceValue * (weights[0] / modelValue), scale);
				}
				if (Thread.currentThread().isInterrupted())
					return;
			}
		}
		else if (mDispatcher.bandsTarget == 1 && mDispatcher.bandsCalibration == 3)
		{
			for (int row = startRow; row < endRow; row++)
			{
				int rowOffset = row * mDispatcher.width;
				for (int col = 0; col < mDispatcher.width; col++)
				{
					// first band of the calibration pixel
					pixelCalibIdx = 3 * (rowOffset + col);
					modelValue = calibPixels[pixelCalibIdx] & SHORT_MASK;
					if (modelValue == 0)
						continue;
					// Source pixel
					pixelSrcIdx = rowOffset + col;
					sourceValue = targetPixels[pixelSrcIdx] & SHORT_MASK;
					targetPixels[pixelSrcIdx] = clamp(sourceValue * (weights[0] / modelValue), scale);
				}
				if (Thread.currentThread().isInterrupted())
					return;
			}
		}
		else if (mDispatcher.bandsTarget == 3 && mDispatcher.bandsCalibration == 1)
		{
			for (int row = startRow; row < endRow; row++)
			{
				int rowOffset = row * mDispatcher.width;
				for (int col = 0; col < mDispatcher.width; col++)
				{
					calibIdx = rowOffset + col;
					pixelCalibIdx = calibIdx;
					pixelSrcIdx = 3 * pixelCalibIdx;
					safetyCheck:
					{
						modelValue = calibPixels[pixelCalibIdx] & SHORT_MASK;
						if (modelValue == 0)
							break safetyCheck;
						// Source pixel
						targetIdx=pixelSrcIdx;
						sourceValue = targetPixels[targetIdx] & SHORT_MASK;
						// Branch 1. red value is != 0
						if (sourceValue != 0)
						{
							targetPixels[targetIdx] = clamp(sourceValue * (weights[0] / modelValue), scale);
							break safetyCheck;
						}
						// Branch 2. green value is != 0
						targetIdx = targetIdx+1;
						sourceValue = targetPixels[targetIdx] & SHORT_MASK;
						if (sourceValue != 0)
						{
							targetPixels[targetIdx] = clamp(sourceValue * (weights[1] / modelValue), scale);
							break safetyCheck;
						}
						//Branch 3. blue value is != 0
						targetIdx=targetIdx+1;
						sourceValue = targetPixels[targetIdx] & SHORT_MASK;
						if (sourceValue != 0)
							targetPixels[targetIdx] = clamp(sourceValue * (weights[2] / modelValue), scale);
					}
				}
				if (Thread.currentThread().isInterrupted())
					return;
			}
		}
		else if (mDispatcher.bandsTarget==3 && mDispatcher.bandsCalibration == 3)
		{
			for (int row = startRow; row < endRow; row++)
			{
				int rowOffset = row * mDispatcher.width;
				for (int col = 0; col < mDispatcher.width; col++)
				{
					targetIdx = calibIdx = 3 * (rowOffset + col);
					modelValue = calibPixels[calibIdx] & SHORT_MASK;
					if (modelValue != 0 && !((sourceValue = targetPixels[calibIdx] & SHORT_MASK) == 0))
					{
						targetPixels[targetIdx] = clamp(sourceValue * (weights[0] / modelValue), scale);
						continue;
					}
					calibIdx++;
					modelValue = calibPixels[calibIdx] & SHORT_MASK ;
					targetIdx = calibIdx;
					if (modelValue != 0 && !((sourceValue = targetPixels[targetIdx] & SHORT_MASK) == 0))
					{
						targetPixels[targetIdx] = clamp(sourceValue * (weights[1] / modelValue), scale);
						continue;
					}
					targetIdx = ++calibIdx;
					modelValue = calibPixels[calibIdx] & SHORT_MASK ;
					targetIdx = calibIdx;
					if (modelValue != 0 && !((sourceValue = targetPixels[targetIdx] & SHORT_MASK) == 0))
						targetPixels[targetIdx] = clamp(sourceValue * (weights[2] / modelValue), scale);
				}
				if (Thread.currentThread().isInterrupted())
					return;
			}
		}
	}

	/**
	 * The cast keeps the low 16 bits, so values above 32767 still read back correctly through the
	 * mask. Example: 40000.7f becomes int 40000, then short -25536, which reads back as 40000; a
	 * scale of 65535 is stored as -1 and reads back as 65535. Fractions are truncated toward zero.
	 */
	private static short clamp(float value, float scale)
	{
		if (value < 0.0f)
			return 0;
		if (value > scale)
			return (short)scale;
		return (short)value;
	}
}
