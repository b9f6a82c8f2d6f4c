/*
 * Combines two single-channel float arrays into one interleaved three-channel float array, one
 * pixel index at a time, as a Runnable so that callers can split the index range across threads.
 * For each index where either source is nonzero, each sample is first reshaped by
 * ColorMath.scaleAboveOffset. It is then spread into red, green and blue contributions through
 * ColorMath.applyScaleAndOffset with per-channel coefficients, and those contributions plus a
 * shared background level form the pixel. With applyHighlight set, a weighted sum of two further
 * terms feeds ColorMath.adjustChroma, and each channel is then clamped to 0..limitHigh and written
 * to three consecutive target slots.
 */
package com.dalrivio.combineRGB;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

public class DualArrayRgbCombiner implements Runnable
{
	private final int startIndex;
	private final int endIndex;
	/**
	 * Mode index from 0 to 4. Mode 0 selects the averaged-base background in run, and modes 2 to 4
	 * switch on the normalization and blend flags passed to ColorMath.
	 */
	private final int mode;
	private final boolean applyHighlight;

	private final float[] sourceArrayA;
	private final float[] sourceArrayB;
	/**
	 * Holds three floats per source index: index i of the sources maps to slots 3i, 3i+1 and 3i+2,
	 * so it must hold at least 3*endIndex values. Slots of skipped all-zero pixels are left as
	 * they were.
	 */
	private final float[] targetArray;

	private final float fallbackLevel;
	private final float scale;
	private final float limitLow;
	private final float limitHigh;

	final float redGain;
	final float redBase;
	final float redDivisor;
	final float redOffset;

	final float greenOffset;
	final float greenTarget;
	final float greenCurve;
	final float greenWeight;

	final float blueGain;
	final float blueBase;
	final float blueDivisor;
	final float blueOffsetA;
	final float blueOffsetB;
	final float blueOffsetC;
	final float blueCurve;
	final float blueWeight;

	public DualArrayRgbCombiner(int startIndex, int endIndex, String normalization, boolean applyHighlight,
									float[] sourceArrayA, float[] sourceArrayB, float[] newArray, float fallbackLevel,
									float scale, float limitLow, float limitHigh,
									float redGain, float redBase, float redDivisor, float redOffset,
									float greenOffset, float greenTarget, float greenCurve, float greenWeight,
									float blueGain, float blueBase, float blueDivisor, 
									float blueOffsetA, float blueOffsetB, float blueOffsetC, float blueCurve, float blueWeight)
	{
		this.startIndex = startIndex; 
		this.endIndex = endIndex;
		
		// Only the first four combineModes entries are matched; anything else becomes mode
		// 4, and null throws NullPointerException.
		if (normalization.equals(AstroPixelProcessor.combineModes[0]))
		{
			mode = 0;
		}
		else if (normalization.equals(AstroPixelProcessor.combineModes[1]))
		{
			mode = 1;
		}
		else if (normalization.equals(AstroPixelProcessor.combineModes[2]))
		{
			mode = 2;
		}
		else if (normalization.equals(AstroPixelProcessor.combineModes[3]))
		{
			mode = 3;
		}
		else 
		{
			mode = 4;
		}
		this.applyHighlight = applyHighlight;

		// Keep references to the source and target arrays.
		this.sourceArrayA = sourceArrayA;
		this.sourceArrayB = sourceArrayB;
		this.targetArray = newArray; 

		// Store the processing parameters.
		this.fallbackLevel = fallbackLevel;
		this.scale = scale;
		this.limitLow = limitLow;
		this.limitHigh = limitHigh;

		this.redGain = redGain;
		this.redBase = redBase;
		this.redDivisor = redDivisor;
		this.redOffset = redOffset;
		this.greenOffset = greenOffset;
		this.greenTarget = greenTarget;
		this.greenCurve = greenCurve;
		this.greenWeight = greenWeight;
		this.blueGain = blueGain;
		this.blueBase = blueBase;
		this.blueDivisor = blueDivisor;
		this.blueOffsetA = blueOffsetA;
		this.blueOffsetB = blueOffsetB;
		this.blueOffsetC = blueOffsetC;
		this.blueCurve = blueCurve;
		this.blueWeight = blueWeight;
	}
	
	@Override 
	public void run()
	{
		float background;

		// Determine the background value that all pixels are derived from. 
		if (mode == 0)
		{
			// For example, redBase 0.2 and blueBase 0.4 give a background of 0.3. Every other mode
			// ignores the bases here and uses fallbackLevel.
			background = (redBase+blueBase)/2.0f;
		}
		else 
		{
			background = fallbackLevel;
		}

		// Precompute following loop to save time.
		float redMultiplier = redGain * redBase;
		float greenMultiplier = blueGain * blueBase;

		// These and the next two lines are float divisions, so a zero divisor or zero base yields
		// Infinity or NaN rather than an exception, and that value then flows into every pixel.
		float scaleRed = scale/redDivisor;
		float scaleGreen = scale/blueDivisor;

		float offsetRed = background/redBase;
		float offsetGreen = background/blueBase;

		float[] rgbPixels = new float[3];

		// Threading
		// Check every 100k pixels if thread should die
		int threadPoll = startIndex+100000;

		// Mode 1 sets neither flag, mode 2 sets blend only, mode 3 sets normalization only, and
		// mode 4 sets both. Mode 0 also sets neither, but differs from mode 1 in its background.
		boolean isNormalization = (mode == 3 || mode == 4);
		boolean isBlend = (mode == 2 || mode == 4); 
		float darkFloor = (background<0)? 0 : background;
		// Background lowered by eight times scale and floored at zero. For example, background 0.1
		// with scale 0.01 gives 0.02, while scale 0.02 gives 0.
		float headroom = (background-8.0f*scale<0)? 0 : background - 8.0f*scale;

		for (int i=startIndex; i<endIndex; i++) 
		{
			// Check for cancel every 100k pixels of scanning.
			if (i >= threadPoll)
			{
				// Thread.interrupted clears the interrupt flag. Returning here leaves the pixels
				// already written in the target and the rest untouched.
				if (Thread.interrupted()) return;
				threadPoll+=100000;
			}

			float redSample = sourceArrayA[i];
			float greenSample = sourceArrayB[i];

			// Skip pixels that are zero in every source.
			if (redSample != 0 || greenSample != 0)
			{
				// Prepare the samples for calculation of all needed color values.
				redSample = ColorMath.scaleAboveOffset(redSample, redMultiplier, greenCurve);
				greenSample = ColorMath.scaleAboveOffset(greenSample, greenMultiplier, blueCurve);

				// Precompute possiblities of normalization and/or blend mode usage.
				float redRed = ColorMath.applyScaleAndOffset(redSample, redOffset, isNormalization, scaleRed, isBlend, offsetRed, redBase, background);
				float redGreen = ColorMath.applyScaleAndOffset(redSample, greenOffset, isNormalization, scaleRed, isBlend, offsetRed, redBase, background);
				float redBlue = ColorMath.applyScaleAndOffset(redSample, greenTarget, isNormalization, scaleRed, isBlend, offsetRed, redBase, background);
				float redAlpha = ColorMath.applyScaleAndOffsetShort(redSample, isNormalization, scaleRed, isBlend, offsetRed, redBase, background);

				float greenRed = ColorMath.applyScaleAndOffset(greenSample, blueOffsetA, isNormalization, scaleGreen, isBlend, offsetGreen, blueBase, background);
				float greenGreen = ColorMath.applyScaleAndOffset(greenSample, blueOffsetB, isNormalization, scaleGreen, isBlend, offsetGreen, blueBase, background);
				float greenBlue = ColorMath.applyScaleAndOffset(greenSample, blueOffsetC, isNormalization, scaleGreen, isBlend, offsetGreen, blueBase, background); 
				float greenAlpha = ColorMath.applyScaleAndOffsetShort(greenSample, isNormalization, scaleGreen, isBlend, offsetGreen, blueBase, background);

				float r = redRed + greenRed + background;
				float g = redGreen + greenGreen + background;
				float b = redBlue + greenBlue + background;

				rgbPixels[0] = r;
				rgbPixels[1] = g;
				rgbPixels[2] = b;

				// Adjust for new RGB needed.
				if (applyHighlight)
				{
					float a = (redAlpha + background)*greenWeight + (greenAlpha + background)*blueWeight;
					ColorMath.adjustChroma(rgbPixels, a, limitLow, darkFloor, headroom, scale);
				}
				// Temporarily turns the pixel index into its first target slot, then divides it
				// back so the loop counter resumes at the same pixel. 3*i must stay within int
				// range.
				i*=3;
				targetArray[i] = clamp(rgbPixels[0], limitHigh);	
				targetArray[i+1] = clamp(rgbPixels[1], limitHigh);
				targetArray[i+2] = clamp(rgbPixels[2], limitHigh);
				i/=3;
			}
		}
	}

	/**
	 * Caps at limitHigh first and then raises negatives to 0, so a negative limitHigh gives 0. NaN
	 * fails both tests and is returned unchanged.
	 */
	private float clamp(float v, float limitHigh)
	{
		if (v > limitHigh) v = limitHigh;
		if (v < 0) v = 0; 
		return v;
	}
}
