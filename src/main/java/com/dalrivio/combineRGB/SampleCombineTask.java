/*
 * Combines band 0 of a source BufferedImage into bands 0 to 2 of a target BufferedImage over rows
 * [startRow, endRow). Each sample goes through ColorMath.scaleAboveOffset, three
 * applyScaleAndOffset calls, one applyScaleAndOffsetShort call, an optional ColorMath.adjustChroma
 * and a clamp into [0, outputCeiling]. Samples are read and written through each image's
 * SampleModel and DataBuffer, so the target image is modified in place. Zero samples leave the
 * target untouched.
 */
package com.dalrivio.combineRGB;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.SampleModel;

public class SampleCombineTask implements Runnable
	{
	private final int startRow;
	private final int endRow;
	private final int channelCount;
	private final int modeIndex;
	private final boolean applyCurve;

	/**
	 * Taken from the images once in the constructor, so run works on raw samples without going
	 * back to the images for each one.
	 */
	private final SampleModel sourceModel;
	private final SampleModel targetModel;
	private final DataBuffer sourceBuffer;
	private final DataBuffer targetBuffer;

	private final float fallbackLevel;
	private final float scaleFactor;
	private final float curveLimit;
	private final float outputCeiling;

	final float weightA;
	final float weightB;
	final float weightC;
	final float weightD;
	final float weightE;
	final float weightF;
	final float weightG;
	final float weightH;

	public SampleCombineTask(int startRow, int endRow, int channelCount, String mode, boolean applyCurve, Object[] sources, BufferedImage image, float fallbackLevel, float scaleFactor, float curveLimit, float outputCeiling, float weightA, float weightB, float weightC, float weightD, float weightE, float weightF, float weightG, float weightH)
		{
		this.startRow = startRow;
		this.endRow = endRow;
		this.channelCount = channelCount;

		// map the mode name to its index, unknown names fall through to the last mode
		if (mode.equals(AstroPixelProcessor.combineModes[0]))
			{
			modeIndex = 0;
			}
		else if (mode.equals(AstroPixelProcessor.combineModes[1]))
			{
			modeIndex = 1;
			}
		else if (mode.equals(AstroPixelProcessor.combineModes[2]))
			{
			modeIndex = 2;
			}
		else if (mode.equals(AstroPixelProcessor.combineModes[3]))
			{
			modeIndex = 3;
			}
		else
			{
			modeIndex = 4;
			}

		this.applyCurve = applyCurve;
		// Only sources[1] is used. It must be a BufferedImage, or the cast throws
		// ClassCastException here.
		this.sourceModel = ((BufferedImage) sources[1]).getSampleModel();
		this.sourceBuffer = ((BufferedImage) sources[1]).getRaster().getDataBuffer();
		// The target needs at least three bands, since run writes bands 0, 1 and 2.
		this.targetModel = image.getSampleModel();
		this.targetBuffer = image.getRaster().getDataBuffer();

		this.fallbackLevel = fallbackLevel;
		this.scaleFactor = scaleFactor;
		this.curveLimit = curveLimit;
		this.outputCeiling = outputCeiling;

		this.weightA = weightA;
		this.weightB = weightB;
		this.weightC = weightC;
		this.weightD = weightD;
		this.weightE = weightE;
		this.weightF = weightF;
		this.weightG = weightG;
		this.weightH = weightH;
		}

	@Override
	public void run()
		{
		float originTarget;

		// Mode 0 uses weightB as the origin, and every other mode uses fallbackLevel. Further
		// down, mode 2 sets only useMid, mode 3 only useHigh and mode 4 both.
		if (modeIndex == 0)
			{
			originTarget = weightB;
			}
		else
			{
			originTarget = fallbackLevel;
			}

		float baseProduct = weightA * weightB;
		float scaleRatio = scaleFactor / weightC;
		float offsetRatio = originTarget / weightB;
		float[] rgb = new float[3];
		float channel;

		// The row y, not a sample count, is compared with nextCheck. The first check happens once
		// y reaches startRow + 100000, and each check raises the threshold by 50.
		int nextCheck = startRow + 100000;
		boolean useHigh = modeIndex == 3 || modeIndex == 4;
		boolean useMid = modeIndex == 2 || modeIndex == 4;

		float clampFloor = originTarget < 0 ? 0 : originTarget;
		float clampLow = originTarget - (8 * scaleFactor) < 0 ? 0 : originTarget - (8 * scaleFactor);

		for (int y = startRow; y < endRow; y++)
			{
			// x runs from 0 to channelCount - 1 and serves as the column coordinate in both
			// images, so both need at least channelCount columns.
			for (int x = 0; x < channelCount; x++)
				{
				// check for cancellation only now and then
				if (y >= nextCheck)
					{
					if (Thread.interrupted())
						{
						return;
						}

					nextCheck += 50;
					}

				// Reads band 0 as a float and processes it only when it is nonzero; the assignment
				// inside the test keeps the sample in channel for the steps below.
				if ((channel = sourceModel.getSampleFloat(x, y, 0, sourceBuffer)) != 0)
					{
					float weightedBase = ColorMath.scaleAboveOffset(channel, baseProduct, weightG);
					float targetRed = ColorMath.applyScaleAndOffset(weightedBase, weightD, useHigh, scaleRatio, useMid, offsetRatio, weightB, originTarget);
					float targetGreen = ColorMath.applyScaleAndOffset(weightedBase, weightE, useHigh, scaleRatio, useMid, offsetRatio, weightB, originTarget);
					float targetBlue = ColorMath.applyScaleAndOffset(weightedBase, weightF, useHigh, scaleRatio, useMid, offsetRatio, weightB, originTarget);
					float curveSignal = ColorMath.applyScaleAndOffsetShort(weightedBase, useHigh, scaleRatio, useMid, offsetRatio, weightB, originTarget);

					rgb[0] = targetRed + originTarget;
					rgb[1] = targetGreen + originTarget;
					rgb[2] = targetBlue + originTarget;

					if (applyCurve)
						{
						ColorMath.adjustChroma(rgb, (curveSignal + originTarget) * weightH, curveLimit, clampFloor, clampLow, scaleFactor);
						}

					// Each clamped channel is written to the same (x, y) in bands 0, 1 and 2 of
					// the target.
					targetModel.setSample(x, y, 0, clampValue(rgb[0], outputCeiling), targetBuffer);
					targetModel.setSample(x, y, 1, clampValue(rgb[1], outputCeiling), targetBuffer);
					targetModel.setSample(x, y, 2, clampValue(rgb[2], outputCeiling), targetBuffer);
					}
				}
			}
		}

	/**
	 * Ceiling first, then the zero floor: with ceiling 1, the value 2.5 becomes 1 and -0.5 becomes
	 * 0.
	 */
	private float clampValue(float value, float ceiling)
		{
		if (value > ceiling) value = ceiling;
		if (value < 0) value = 0;
		return value;
		}
	}
