/*
 * Turns one single-channel float plane into interleaved three-channel output for the index range
 * [startIndex, endIndex), so several instances can split one image between threads. The
 * constructor resolves the mode name to an index once. For each nonzero input value, run chains
 * ColorMath.scaleAboveOffset, three ColorMath.applyScaleAndOffset calls and one
 * applyScaleAndOffsetShort call, optionally passes the result through ColorMath.adjustChroma, and
 * clamps each channel into [0, outputCeiling]. Input values equal to zero are skipped, and their
 * three output slots are left untouched.
 */
package com.dalrivio.combineRGB;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

public class ArrayCombineTask implements Runnable
	{
	private final int startIndex;
	private final int endIndex;
	private final int modeIndex;
	private final boolean applyCurve;

	private final float[] inputArray;
	private final float[] outputArray;

	private final float fallbackLevel;
	private final float scaleFactor;
	private final float curveLimit;
	private final float outputCeiling;

	/**
	 * Eight per-task weights with fixed roles. A times B forms the base product, C divides
	 * scaleFactor, and B also divides the origin. D, E and F feed the red, green and blue calls, G
	 * goes to scaleAboveOffset, and H scales the curve signal.
	 */
	final float weightA;
	final float weightB;
	final float weightC;
	final float weightD;
	final float weightE;
	final float weightF;
	final float weightG;
	final float weightH;

	public ArrayCombineTask(int startIndex, int endIndex, String mode, boolean applyCurve, float[] inputArray, float[] outputArray, float fallbackLevel, float scaleFactor, float curveLimit, float outputCeiling, float weightA, float weightB, float weightC, float weightD, float weightE, float weightF, float weightG, float weightH)
		{
		this.startIndex = startIndex;
		this.endIndex = endIndex;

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
		this.inputArray = inputArray;
		this.outputArray = outputArray;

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

		// Mode 0 uses weightB as the origin added back to every channel; every other mode uses
		// fallbackLevel.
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

		// The first interrupt check comes 50 indices in and later ones every 100000, so with
		// startIndex 1000 the checks fall at 1050, 101050, and so on. Returning on interrupt
		// leaves the rest of the range unwritten.
		int nextCheck = startIndex + 50;
		// Mode 2 sets only useMid, mode 3 only useHigh and mode 4 both; modes 0 and 1 set neither.
		boolean useHigh = modeIndex == 3 || modeIndex == 4;
		boolean useMid = modeIndex == 2 || modeIndex == 4;

		float clampFloor = originTarget < 0 ? 0 : originTarget;
		// Both bounds are floored at zero. For example, originTarget 0.1 and scaleFactor 0.02 give
		// 0.1 - 0.16 = -0.06, so clampLow becomes 0.
		float clampLow = originTarget - (8 * scaleFactor) < 0 ? 0 : originTarget - (8 * scaleFactor);

		for (int i = startIndex; i < endIndex; i++)
			{
			// check for cancellation only now and then
			if (i >= nextCheck)
				{
				if (Thread.interrupted())
					{
					return;
					}

				nextCheck += 100000;
				}

			float pixel = inputArray[i];

			if (pixel == 0)
				{
				continue;
				}

			float weightedBase = ColorMath.scaleAboveOffset(pixel, baseProduct, weightG);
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

			// Output is interleaved, so outputArray must hold at least 3 * endIndex values; i = 5
			// writes slots 15, 16 and 17.
			int outPos = i * 3;
			outputArray[outPos] = clampValue(rgb[0], outputCeiling);
			outputArray[outPos + 1] = clampValue(rgb[1], outputCeiling);
			outputArray[outPos + 2] = clampValue(rgb[2], outputCeiling);
			}
		}

	/**
	 * Applies the ceiling first and the zero floor second, so with ceiling 1 the value 1.3 becomes
	 * 1 and -0.2 becomes 0. NaN passes through unchanged because both comparisons are false.
	 */
	private float clampValue(float value, float ceiling)
		{
		if (value > ceiling) value = ceiling;
		if (value < 0) value = 0;
		return value;
		}
	}
