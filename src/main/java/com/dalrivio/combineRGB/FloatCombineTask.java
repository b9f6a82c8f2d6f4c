/*
 * Combines nine float planes per pixel, three colour inputs and six mask planes, into interleaved
 * RGB output for the index range [startIndex, endIndex), so the image can be split across threads.
 * Each plane has its own set of eight weights, and run precomputes the per-plane constants once.
 * Each pixel that is not zero in all nine planes goes through four steps. Every plane passes
 * through ColorMath.scaleAboveOffset and four ColorMath scale-and-offset calls. The nine red,
 * green and blue contributions are summed on top of a shared origin. The result is optionally
 * adjusted by ColorMath.adjustChroma using a weighted tone sum. Finally each channel is clamped
 * into [0, outputCeiling].
 */
package com.dalrivio.combineRGB;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

public class FloatCombineTask implements Runnable
	{
	private final int startIndex;
	private final int endIndex;
	private final int modeIndex;
	private final boolean applyCurve;

	/**
	 * The nine source planes are all read at the same pixel index i, so each must hold at least
	 * endIndex values.
	 */
	private final float[] redInput;
	private final float[] greenInput;
	private final float[] blueInput;
	private final float[] maskRed;
	private final float[] maskGreen;
	private final float[] maskBlue;
	private final float[] maskLuma;
	private final float[] maskChroma;
	private final float[] maskSat;
	/**
	 * Receives three interleaved floats per pixel, so it needs at least 3 * endIndex entries.
	 */
	private final float[] outputArray;

	private final float fallbackLevel;
	private final float scaleFactor;
	private final float curveLimit;
	private final float outputCeiling;

	/**
	 * Eight weights per plane, numbered by role. 1 times 2 gives the base product for
	 * scaleAboveOffset. 2 also divides the origin and joins the mode 0 average. 3 divides
	 * scaleFactor. 4, 5 and 6 weight the red, green and blue contributions. 7 is passed to
	 * scaleAboveOffset, and 8 weights the plane's tone term in the curve sum.
	 */
	final float weightRed1;
	final float weightRed2;
	final float weightRed3;
	final float weightRed4;
	final float weightRed5;
	final float weightRed6;
	final float weightRed7;
	final float weightRed8;
	final float weightGreen1;
	final float weightGreen2;
	final float weightGreen3;
	final float weightGreen4;
	final float weightGreen5;
	final float weightGreen6;
	final float weightGreen7;
	final float weightGreen8;
	final float weightBlue1;
	final float weightBlue2;
	final float weightBlue3;
	final float weightBlue4;
	final float weightBlue5;
	final float weightBlue6;
	final float weightBlue7;
	final float weightBlue8;
	final float weightMix1;
	final float weightMix2;
	final float weightMix3;
	final float weightMix4;
	final float weightMix5;
	final float weightMix6;
	final float weightMix7;
	final float weightMix8;
	final float weightSat1;
	final float weightSat2;
	final float weightSat3;
	final float weightSat4;
	final float weightSat5;
	final float weightSat6;
	final float weightSat7;
	final float weightSat8;
	final float weightLuma1;
	final float weightLuma2;
	final float weightLuma3;
	final float weightLuma4;
	final float weightLuma5;
	final float weightLuma6;
	final float weightLuma7;
	final float weightLuma8;
	final float weightHue1;
	final float weightHue2;
	final float weightHue3;
	final float weightHue4;
	final float weightHue5;
	final float weightHue6;
	final float weightHue7;
	final float weightHue8;
	final float weightTone1;
	final float weightTone2;
	final float weightTone3;
	final float weightTone4;
	final float weightTone5;
	final float weightTone6;
	final float weightTone7;
	final float weightTone8;
	final float weightShade1;
	final float weightShade2;
	final float weightShade3;
	final float weightShade4;
	final float weightShade5;
	final float weightShade6;
	final float weightShade7;
	final float weightShade8;

	/**
	 * Stores every argument as given; the array fields hold the caller's references, so the task
	 * writes straight into the caller's outputArray. The only computation here is resolving mode
	 * to modeIndex.
	 */
	public FloatCombineTask(int startIndex, int endIndex, String mode, boolean applyCurve, float[] redInput, float[] greenInput, float[] blueInput, float[] maskRed, float[] maskGreen, float[] maskBlue, float[] maskLuma, float[] maskChroma, float[] maskSat, float[] outputArray, float fallbackLevel, float scaleFactor, float curveLimit, float outputCeiling, float weightRed1, float weightRed2, float weightRed3, float weightRed4, float weightRed5, float weightRed6, float weightRed7, float weightRed8, float weightGreen1, float weightGreen2, float weightGreen3, float weightGreen4, float weightGreen5, float weightGreen6, float weightGreen7, float weightGreen8, float weightBlue1, float weightBlue2, float weightBlue3, float weightBlue4, float weightBlue5, float weightBlue6, float weightBlue7, float weightBlue8, float weightMix1, float weightMix2, float weightMix3, float weightMix4, float weightMix5, float weightMix6, float weightMix7, float weightMix8, float weightSat1, float weightSat2, float weightSat3, float weightSat4, float weightSat5, float weightSat6, float weightSat7, float weightSat8, float weightLuma1, float weightLuma2, float weightLuma3, float weightLuma4, float weightLuma5, float weightLuma6, float weightLuma7, float weightLuma8, float weightHue1, float weightHue2, float weightHue3, float weightHue4, float weightHue5, float weightHue6, float weightHue7, float weightHue8, float weightTone1, float weightTone2, float weightTone3, float weightTone4, float weightTone5, float weightTone6, float weightTone7, float weightTone8, float weightShade1, float weightShade2, float weightShade3, float weightShade4, float weightShade5, float weightShade6, float weightShade7, float weightShade8)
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

		this.redInput = redInput;
		this.greenInput = greenInput;
		this.blueInput = blueInput;
		this.maskRed = maskRed;
		this.maskGreen = maskGreen;
		this.maskBlue = maskBlue;
		this.maskLuma = maskLuma;
		this.maskChroma = maskChroma;
		this.maskSat = maskSat;
		this.outputArray = outputArray;

		this.fallbackLevel = fallbackLevel;
		this.scaleFactor = scaleFactor;
		this.curveLimit = curveLimit;
		this.outputCeiling = outputCeiling;

		this.weightRed1 = weightRed1;
		this.weightRed2 = weightRed2;
		this.weightRed3 = weightRed3;
		this.weightRed4 = weightRed4;
		this.weightRed5 = weightRed5;
		this.weightRed6 = weightRed6;
		this.weightRed7 = weightRed7;
		this.weightRed8 = weightRed8;
		this.weightGreen1 = weightGreen1;
		this.weightGreen2 = weightGreen2;
		this.weightGreen3 = weightGreen3;
		this.weightGreen4 = weightGreen4;
		this.weightGreen5 = weightGreen5;
		this.weightGreen6 = weightGreen6;
		this.weightGreen7 = weightGreen7;
		this.weightGreen8 = weightGreen8;
		this.weightBlue1 = weightBlue1;
		this.weightBlue2 = weightBlue2;
		this.weightBlue3 = weightBlue3;
		this.weightBlue4 = weightBlue4;
		this.weightBlue5 = weightBlue5;
		this.weightBlue6 = weightBlue6;
		this.weightBlue7 = weightBlue7;
		this.weightBlue8 = weightBlue8;
		this.weightMix1 = weightMix1;
		this.weightMix2 = weightMix2;
		this.weightMix3 = weightMix3;
		this.weightMix4 = weightMix4;
		this.weightMix5 = weightMix5;
		this.weightMix6 = weightMix6;
		this.weightMix7 = weightMix7;
		this.weightMix8 = weightMix8;
		this.weightSat1 = weightSat1;
		this.weightSat2 = weightSat2;
		this.weightSat3 = weightSat3;
		this.weightSat4 = weightSat4;
		this.weightSat5 = weightSat5;
		this.weightSat6 = weightSat6;
		this.weightSat7 = weightSat7;
		this.weightSat8 = weightSat8;
		this.weightLuma1 = weightLuma1;
		this.weightLuma2 = weightLuma2;
		this.weightLuma3 = weightLuma3;
		this.weightLuma4 = weightLuma4;
		this.weightLuma5 = weightLuma5;
		this.weightLuma6 = weightLuma6;
		this.weightLuma7 = weightLuma7;
		this.weightLuma8 = weightLuma8;
		this.weightHue1 = weightHue1;
		this.weightHue2 = weightHue2;
		this.weightHue3 = weightHue3;
		this.weightHue4 = weightHue4;
		this.weightHue5 = weightHue5;
		this.weightHue6 = weightHue6;
		this.weightHue7 = weightHue7;
		this.weightHue8 = weightHue8;
		this.weightTone1 = weightTone1;
		this.weightTone2 = weightTone2;
		this.weightTone3 = weightTone3;
		this.weightTone4 = weightTone4;
		this.weightTone5 = weightTone5;
		this.weightTone6 = weightTone6;
		this.weightTone7 = weightTone7;
		this.weightTone8 = weightTone8;
		this.weightShade1 = weightShade1;
		this.weightShade2 = weightShade2;
		this.weightShade3 = weightShade3;
		this.weightShade4 = weightShade4;
		this.weightShade5 = weightShade5;
		this.weightShade6 = weightShade6;
		this.weightShade7 = weightShade7;
		this.weightShade8 = weightShade8;
		}

	/**
	 * Derives the per-plane constants once and then walks the index range. An interrupt seen at a
	 * check ends the method early, leaving the later pixels unwritten.
	 */
	@Override
	public void run()
		{
		float originTarget;

		// Mode 0 uses the mean of the nine weight-2 values as the origin; for example, all nine
		// equal to 0.1 give 0.9 / 9 = 0.1. Every other mode uses fallbackLevel.
		if (modeIndex == 0)
			{
			originTarget = (weightRed2 + weightGreen2 + weightBlue2 + weightMix2 + weightSat2 + weightLuma2 + weightHue2 + weightTone2 + weightShade2) / 9;
			}
		else
			{
			originTarget = fallbackLevel;
			}

		// Base products passed to scaleAboveOffset, one per plane, computed outside the loop
		// because they do not change per pixel.
		float baseRedProduct = weightRed1 * weightRed2;
		float baseGreenProduct = weightGreen1 * weightGreen2;
		float baseBlueProduct = weightBlue1 * weightBlue2;
		float baseMixProduct = weightMix1 * weightMix2;
		float baseSatProduct = weightSat1 * weightSat2;
		float baseLumaProduct = weightLuma1 * weightLuma2;
		float baseHueProduct = weightHue1 * weightHue2;
		float baseToneProduct = weightTone1 * weightTone2;
		float baseShadeProduct = weightShade1 * weightShade2;

		// scaleFactor divided by each plane's weight 3. Under float rules a zero weight 3 yields
		// an infinite or NaN ratio rather than an exception.
		float redScaleRatio = scaleFactor / weightRed3;
		float greenScaleRatio = scaleFactor / weightGreen3;
		float blueScaleRatio = scaleFactor / weightBlue3;
		float mixScaleRatio = scaleFactor / weightMix3;
		float satScaleRatio = scaleFactor / weightSat3;
		float lumaScaleRatio = scaleFactor / weightLuma3;
		float hueScaleRatio = scaleFactor / weightHue3;
		float toneScaleRatio = scaleFactor / weightTone3;
		float shadeScaleRatio = scaleFactor / weightShade3;

		// The origin divided by each plane's weight 2; for example, origin 0.1 and weight 0.5 give
		// 0.2.
		float redOffsetRatio = originTarget / weightRed2;
		float greenOffsetRatio = originTarget / weightGreen2;
		float blueOffsetRatio = originTarget / weightBlue2;
		float mixOffsetRatio = originTarget / weightMix2;
		float satOffsetRatio = originTarget / weightSat2;
		float lumaOffsetRatio = originTarget / weightLuma2;
		float hueOffsetRatio = originTarget / weightHue2;
		float toneOffsetRatio = originTarget / weightTone2;
		float shadeOffsetRatio = originTarget / weightShade2;

		// Scratch buffer for one pixel's red, green and blue, reused across pixels so no array is
		// allocated per pixel.
		float[] rgb = new float[3];
		// The first interrupt check comes 100000 indices past startIndex and later ones every
		// 100000. A range of 100000 indices or fewer is therefore never checked.
		int nextCheck = startIndex + 100000;
		// Mode 2 sets only useMid, mode 3 only useHigh and mode 4 both; modes 0 and 1 set neither.
		boolean useHigh = modeIndex == 3 || modeIndex == 4;
		boolean useMid = modeIndex == 2 || modeIndex == 4;

		// Both bounds are floored at zero and handed to adjustChroma. With origin 0.05 and
		// scaleFactor 0.01, clampFloor is 0.05, while clampLow is 0.05 - 0.08 = -0.03, which is
		// floored to 0.
		float clampFloor = originTarget < 0 ? 0 : originTarget;
		float clampLow = originTarget - (8 * scaleFactor) < 0 ? 0 : originTarget - (8 * scaleFactor);

		for (int i = startIndex; i < endIndex; i++)
			{
			// check for cancellation only every so many pixels
			if (i >= nextCheck)
				{
				// Thread.interrupted clears the interrupt flag as it reads it.
				if (Thread.interrupted())
					{
					return;
					}

				nextCheck += 100000;
				}

			// All nine planes are read before the zero test, so every plane is accessed even for
			// pixels that end up skipped.
			float red = redInput[i];
			float green = greenInput[i];
			float blue = blueInput[i];
			float mixRed = maskRed[i];
			float mixGreen = maskGreen[i];
			float mixBlue = maskBlue[i];
			float luma = maskLuma[i];
			float chroma = maskChroma[i];
			float sat = maskSat[i];

			// A pixel is skipped only when all nine planes are zero, and its three output slots
			// keep whatever outputArray already held. A single nonzero plane is enough for the
			// pixel to be processed.
			if (red == 0 && green == 0 && blue == 0 && mixRed == 0 && mixGreen == 0 && mixBlue == 0 && luma == 0 && chroma == 0 && sat == 0)
				{
				continue;
				}

			// Each plane goes through scaleAboveOffset with its own base product and weight 7. The
			// mask planes map to weight sets in order: maskRed to Mix, maskGreen to Sat, maskBlue
			// to Luma, maskLuma to Hue, maskChroma to Tone and maskSat to Shade.
			float weightedRed = ColorMath.scaleAboveOffset(red, baseRedProduct, weightRed7);
			float weightedGreen = ColorMath.scaleAboveOffset(green, baseGreenProduct, weightGreen7);
			float weightedBlue = ColorMath.scaleAboveOffset(blue, baseBlueProduct, weightBlue7);
			float weightedMix = ColorMath.scaleAboveOffset(mixRed, baseMixProduct, weightMix7);
			float weightedSat = ColorMath.scaleAboveOffset(mixGreen, baseSatProduct, weightSat7);
			float weightedLuma = ColorMath.scaleAboveOffset(mixBlue, baseLumaProduct, weightLuma7);
			float weightedHue = ColorMath.scaleAboveOffset(luma, baseHueProduct, weightHue7);
			float weightedTone = ColorMath.scaleAboveOffset(chroma, baseToneProduct, weightTone7);
			float weightedShade = ColorMath.scaleAboveOffset(sat, baseShadeProduct, weightShade7);

			// For each plane, three applyScaleAndOffset calls with weights 4, 5 and 6 give its
			// red, green and blue contributions, and one applyScaleAndOffsetShort call gives its
			// tone term. All four calls share the plane's scale ratio, offset ratio, weight 2, the
			// origin and the two mode flags.
			float redRed = ColorMath.applyScaleAndOffset(weightedRed, weightRed4, useHigh, redScaleRatio, useMid, redOffsetRatio, weightRed2, originTarget);
			float redGreen = ColorMath.applyScaleAndOffset(weightedRed, weightRed5, useHigh, redScaleRatio, useMid, redOffsetRatio, weightRed2, originTarget);
			float redBlue = ColorMath.applyScaleAndOffset(weightedRed, weightRed6, useHigh, redScaleRatio, useMid, redOffsetRatio, weightRed2, originTarget);
			float redTone = ColorMath.applyScaleAndOffsetShort(weightedRed, useHigh, redScaleRatio, useMid, redOffsetRatio, weightRed2, originTarget);
			float greenRed = ColorMath.applyScaleAndOffset(weightedGreen, weightGreen4, useHigh, greenScaleRatio, useMid, greenOffsetRatio, weightGreen2, originTarget);
			float greenGreen = ColorMath.applyScaleAndOffset(weightedGreen, weightGreen5, useHigh, greenScaleRatio, useMid, greenOffsetRatio, weightGreen2, originTarget);
			float greenBlue = ColorMath.applyScaleAndOffset(weightedGreen, weightGreen6, useHigh, greenScaleRatio, useMid, greenOffsetRatio, weightGreen2, originTarget);
			float greenTone = ColorMath.applyScaleAndOffsetShort(weightedGreen, useHigh, greenScaleRatio, useMid, greenOffsetRatio, weightGreen2, originTarget);
			float blueRed = ColorMath.applyScaleAndOffset(weightedBlue, weightBlue4, useHigh, blueScaleRatio, useMid, blueOffsetRatio, weightBlue2, originTarget);
			float blueGreen = ColorMath.applyScaleAndOffset(weightedBlue, weightBlue5, useHigh, blueScaleRatio, useMid, blueOffsetRatio, weightBlue2, originTarget);
			float blueBlue = ColorMath.applyScaleAndOffset(weightedBlue, weightBlue6, useHigh, blueScaleRatio, useMid, blueOffsetRatio, weightBlue2, originTarget);
			float blueTone = ColorMath.applyScaleAndOffsetShort(weightedBlue, useHigh, blueScaleRatio, useMid, blueOffsetRatio, weightBlue2, originTarget);
			float mixRedVal = ColorMath.applyScaleAndOffset(weightedMix, weightMix4, useHigh, mixScaleRatio, useMid, mixOffsetRatio, weightMix2, originTarget);
			float mixGreenVal = ColorMath.applyScaleAndOffset(weightedMix, weightMix5, useHigh, mixScaleRatio, useMid, mixOffsetRatio, weightMix2, originTarget);
			float mixBlueVal = ColorMath.applyScaleAndOffset(weightedMix, weightMix6, useHigh, mixScaleRatio, useMid, mixOffsetRatio, weightMix2, originTarget);
			float mixToneVal = ColorMath.applyScaleAndOffsetShort(weightedMix, useHigh, mixScaleRatio, useMid, mixOffsetRatio, weightMix2, originTarget);
			float satRedVal = ColorMath.applyScaleAndOffset(weightedSat, weightSat4, useHigh, satScaleRatio, useMid, satOffsetRatio, weightSat2, originTarget);
			float satGreenVal = ColorMath.applyScaleAndOffset(weightedSat, weightSat5, useHigh, satScaleRatio, useMid, satOffsetRatio, weightSat2, originTarget);
			float satBlueVal = ColorMath.applyScaleAndOffset(weightedSat, weightSat6, useHigh, satScaleRatio, useMid, satOffsetRatio, weightSat2, originTarget);
			float satToneVal = ColorMath.applyScaleAndOffsetShort(weightedSat, useHigh, satScaleRatio, useMid, satOffsetRatio, weightSat2, originTarget);
			float lumaRedVal = ColorMath.applyScaleAndOffset(weightedLuma, weightLuma4, useHigh, lumaScaleRatio, useMid, lumaOffsetRatio, weightLuma2, originTarget);
			float lumaGreenVal = ColorMath.applyScaleAndOffset(weightedLuma, weightLuma5, useHigh, lumaScaleRatio, useMid, lumaOffsetRatio, weightLuma2, originTarget);
			float lumaBlueVal = ColorMath.applyScaleAndOffset(weightedLuma, weightLuma6, useHigh, lumaScaleRatio, useMid, lumaOffsetRatio, weightLuma2, originTarget);
			float lumaToneVal = ColorMath.applyScaleAndOffsetShort(weightedLuma, useHigh, lumaScaleRatio, useMid, lumaOffsetRatio, weightLuma2, originTarget);
			float hueRedVal = ColorMath.applyScaleAndOffset(weightedHue, weightHue4, useHigh, hueScaleRatio, useMid, hueOffsetRatio, weightHue2, originTarget);
			float hueGreenVal = ColorMath.applyScaleAndOffset(weightedHue, weightHue5, useHigh, hueScaleRatio, useMid, hueOffsetRatio, weightHue2, originTarget);
			float hueBlueVal = ColorMath.applyScaleAndOffset(weightedHue, weightHue6, useHigh, hueScaleRatio, useMid, hueOffsetRatio, weightHue2, originTarget);
			float hueToneVal = ColorMath.applyScaleAndOffsetShort(weightedHue, useHigh, hueScaleRatio, useMid, hueOffsetRatio, weightHue2, originTarget);
			float toneRedVal = ColorMath.applyScaleAndOffset(weightedTone, weightTone4, useHigh, toneScaleRatio, useMid, toneOffsetRatio, weightTone2, originTarget);
			float toneGreenVal = ColorMath.applyScaleAndOffset(weightedTone, weightTone5, useHigh, toneScaleRatio, useMid, toneOffsetRatio, weightTone2, originTarget);
			float toneBlueVal = ColorMath.applyScaleAndOffset(weightedTone, weightTone6, useHigh, toneScaleRatio, useMid, toneOffsetRatio, weightTone2, originTarget);
			float toneToneVal = ColorMath.applyScaleAndOffsetShort(weightedTone, useHigh, toneScaleRatio, useMid, toneOffsetRatio, weightTone2, originTarget);
			float shadeRedVal = ColorMath.applyScaleAndOffset(weightedShade, weightShade4, useHigh, shadeScaleRatio, useMid, shadeOffsetRatio, weightShade2, originTarget);
			float shadeGreenVal = ColorMath.applyScaleAndOffset(weightedShade, weightShade5, useHigh, shadeScaleRatio, useMid, shadeOffsetRatio, weightShade2, originTarget);
			float shadeBlueVal = ColorMath.applyScaleAndOffset(weightedShade, weightShade6, useHigh, shadeScaleRatio, useMid, shadeOffsetRatio, weightShade2, originTarget);
			float shadeToneVal = ColorMath.applyScaleAndOffsetShort(weightedShade, useHigh, shadeScaleRatio, useMid, shadeOffsetRatio, weightShade2, originTarget);

			// Each output channel sums the nine plane contributions and adds the origin once, so a
			// pixel whose contributions are all zero comes out at originTarget before clamping.
			rgb[0] = redRed + greenRed + blueRed + mixRedVal + satRedVal + lumaRedVal + hueRedVal + toneRedVal + shadeRedVal + originTarget;
			rgb[1] = redGreen + greenGreen + blueGreen + mixGreenVal + satGreenVal + lumaGreenVal + hueGreenVal + toneGreenVal + shadeGreenVal + originTarget;
			rgb[2] = redBlue + greenBlue + blueBlue + mixBlueVal + satBlueVal + lumaBlueVal + hueBlueVal + toneBlueVal + shadeBlueVal + originTarget;

			if (applyCurve)
				{
				// Each tone term gets the origin added before it is weighted by the plane's weight
				// 8. For example, tone 0.2, origin 0.1 and weight 0.5 add (0.2 + 0.1) * 0.5 = 0.15
				// to the sum.
				float toneSum = (redTone + originTarget) * weightRed8 + (greenTone + originTarget) * weightGreen8 + (blueTone + originTarget) * weightBlue8 + (mixToneVal + originTarget) * weightMix8 + (satToneVal + originTarget) * weightSat8 + (lumaToneVal + originTarget) * weightLuma8 + (hueToneVal + originTarget) * weightHue8 + (toneToneVal + originTarget) * weightTone8 + (shadeToneVal + originTarget) * weightShade8;
				// adjustChroma receives the rgb buffer itself, and the clamping below reads rgb
				// afterwards, so any change it makes there reaches the output.
				ColorMath.adjustChroma(rgb, toneSum, curveLimit, clampFloor, clampLow, scaleFactor);
				}

			// Red, green and blue are written interleaved; index i = 4 fills slots 12, 13 and 14.
			int outPos = i * 3;
			outputArray[outPos] = clampValue(rgb[0], outputCeiling);
			outputArray[outPos + 1] = clampValue(rgb[1], outputCeiling);
			outputArray[outPos + 2] = clampValue(rgb[2], outputCeiling);
			}
		}

	/**
	 * Caps at the ceiling first and floors at zero second, so with ceiling 1 the value 1.4 becomes
	 * 1 and -0.3 becomes 0. With a negative ceiling the floor wins and 0 is returned. NaN passes
	 * through because both comparisons fail.
	 */
	private float clampValue(float value, float ceiling)
		{
		if (value > ceiling) value = ceiling;
		if (value < 0) value = 0;
		return value;
		}
	}
