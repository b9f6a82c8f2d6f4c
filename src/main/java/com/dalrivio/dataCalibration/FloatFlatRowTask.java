/*
 * Flat-field corrects a range of rows directly in the target image's interleaved float array,
 * reading from the calibration frame's float array. The dispatcher supplies width, height, band
 * counts, float weights and the clamp limit. Several tasks share the same arrays and write
 * disjoint rows. Each corrected sample becomes source * weight / model, clamped to [0, scale]. The
 * thread's interrupt flag, which is set when the dispatcher cancels the task's Future, is checked
 * after each row.
 */
package com.dalrivio.dataCalibration;

import java.util.Objects;

class FloatFlatRowTask implements Runnable
{
	private final int startRow;
	private final int endRow;
	private final float[] targetPixels;
	private final float[] calibPixels;
	private final FlatFieldDispatcher mDispatcher;

	@SuppressWarnings("exports")
	FloatFlatRowTask(FlatFieldDispatcher pDispatcher, int pStartRow, int pEndRow, float[] sharedSource, float[] sharedModel)
	{
		mDispatcher = Objects.requireNonNull(pDispatcher);

		this.startRow = pStartRow;
		// Clamped against height, which the dispatcher has already set; a start past height leaves
		// an empty loop.
		this.endRow = Math.min(pEndRow, mDispatcher.height);
		this.targetPixels = sharedSource;
		this.calibPixels = sharedModel;
	}

	@Override
	public void run()
	{
		final float scale = (float) mDispatcher.scale;
		final float[] weights = mDispatcher.floatWeights;
		float sourceValue;
		int targetIdx, calibIdx, pixelSrcIdx;
		float modelValue;

		// Single-band arrays index a pixel as row * width + col. Example: width 4000, row 2, col
		// 10 gives 8010.
		if (mDispatcher.bandsTarget == 1 && mDispatcher.bandsCalibration == 1)
		{
			for (int row = startRow; row < endRow; row++)
			{
				int rowOffset = row * mDispatcher.width;
				for (int col = 0; col < mDispatcher.width; col++)
				{
		            calibIdx = rowOffset + col;

		            modelValue = calibPixels[calibIdx];
		            // Zero model samples are skipped to avoid dividing by zero, so those pixels
		            // keep their values.
		            if (modelValue == 0.0)
		            	continue;
		            targetIdx = calibIdx; // same layout
		            sourceValue = targetPixels[targetIdx];
		            targetPixels[targetIdx] = clamp(sourceValue * (weights[0] / modelValue), scale);
				}
				if (Thread.currentThread().isInterrupted())
					return;
			}
		}
		else if (mDispatcher.bandsTarget == 1 && mDispatcher.bandsCalibration == 3)
		{
			// Single-band target with three-band calibration: only the calibration's first band,
			// at 3 times the pixel index, is used.
			for (int row = startRow; row < endRow; row++)
			{
				int rowOffset = row * mDispatcher.width;
				for (int col = 0; col < mDispatcher.width; col++)
				{
					// first band of the calibration pixel
					calibIdx = 3 * (rowOffset + col);
					modelValue = calibPixels[calibIdx];
					if (modelValue == 0.0)
						continue;
					// Source pixel
					targetIdx = (rowOffset + col);
					sourceValue = targetPixels[targetIdx];
					targetPixels[targetIdx] = clamp(sourceValue * (weights[0] / modelValue), scale);
				}
				if (Thread.currentThread().isInterrupted())
					return;
			}
		}
		else if (mDispatcher.bandsTarget == 3 && mDispatcher.bandsCalibration == 1)
		{
			// Per pixel, only the first of R, G and B with a nonzero value is scaled by its
			// weight; the others are left as they are. Example: R 0, G 500, B 0, model 0.5 and
			// weights[1] 1.0 set G to 1000 and leave R and B at 0.
			for (int row = startRow; row < endRow; row++)
			{
				int rowOffset = row * mDispatcher.width;
				for (int col = 0; col < mDispatcher.width; col++)
				{
					calibIdx = (rowOffset + col);
					pixelSrcIdx = 3 * calibIdx;
					// Each break leaves the pixel once one band is corrected or the model is zero.
					safetyCheck:
					{
						modelValue = calibPixels[calibIdx];
						if (modelValue == 0.0)
							break safetyCheck;
						// Source pixel
						targetIdx=pixelSrcIdx;
						sourceValue = targetPixels[targetIdx];
						// Branch 1. red value is != 0
						if (sourceValue != 0.0)
						{
							targetPixels[targetIdx] = clamp(sourceValue * (weights[0] / modelValue), scale);
							break safetyCheck;
						}
						// Branch 2. green value is != 0
						targetIdx = targetIdx+1;
						sourceValue = targetPixels[targetIdx];
						if (sourceValue != 0.0)
						{
							targetPixels[targetIdx] = clamp(sourceValue * (weights[1] / modelValue), scale);
							break safetyCheck;
						}
						//Branch 3. blue value is != 0
						targetIdx=targetIdx+1;
						sourceValue = targetPixels[targetIdx];
						if (sourceValue != 0.0)
							targetPixels[targetIdx] = clamp(sourceValue * (weights[2] / modelValue), scale);
					}
				}
				if (Thread.currentThread().isInterrupted())
					return;
			}
		}
		else if (mDispatcher.bandsTarget==3 && mDispatcher.bandsCalibration == 3)
		{
			// The first band whose model and source are both nonzero is the only one corrected; a
			// zero in either passes on to the next band. Example: model (0, 0.5, 0.5) and source
			// (300, 200, 100) correct only G.
			for (int row = startRow; row < endRow; row++)
			{
				int rowOffset = row * mDispatcher.width;
				for (int col = 0; col < mDispatcher.width; col++)
				{
					calibIdx = 3 * (rowOffset + col);
					modelValue = calibPixels[calibIdx];
					targetIdx = calibIdx;
					
					if (modelValue != 0.0 && !((sourceValue = targetPixels[targetIdx]) == 0))
					{
						targetPixels[targetIdx] = clamp(sourceValue * (weights[0] / modelValue), scale);
						continue;
					}
					calibIdx++;
					modelValue = calibPixels[calibIdx];
					targetIdx = calibIdx;
					
					if (modelValue != 0 && !((sourceValue = targetPixels[targetIdx]) == 0))
					{
						targetPixels[targetIdx] = clamp(sourceValue * (weights[1] / modelValue), scale);
						continue;
					}
					calibIdx++;
					modelValue = calibPixels[calibIdx];
					targetIdx = calibIdx;

					if (modelValue != 0 && !((sourceValue = targetPixels[targetIdx]) == 0))
						targetPixels[targetIdx] = clamp(sourceValue * (weights[2] / modelValue), scale);
				}
				if (Thread.currentThread().isInterrupted())
					return;
			}
		}
	}

	/**
	 * Limits a value to [0, scale]. A NaN fails both tests and is returned unchanged.
	 */
	private static float clamp(float value, float scale)
	{
		if (value < 0.0f)
			return 0;
		if (value > scale)
			return scale;
		return value;
	}
}
