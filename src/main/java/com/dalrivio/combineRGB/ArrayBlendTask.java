/*
 * Blends six single-channel float layers into an interleaved three-channel float output for one
 * contiguous range of flat pixel indices, so several instances can split one image between
 * threads. The constructor maps the mode string to a number from 0 to 4 and keeps references to
 * the caller's arrays. run derives the per-layer factors once and then walks the range. For each
 * pixel it scales the six inputs, gets each layer's red, green, blue and luminance contribution
 * from ColorMath, and sums them with the base luma. It may then apply the chroma adjustment, and
 * it clamps the result into [0, maxValue] before storing it at index*3.
 */
package com.dalrivio.combineRGB;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

/**
 * startRow and endRow are flat pixel indices, not image rows: run handles one pixel per index and
 * never uses a width.
 */
public class ArrayBlendTask implements Runnable{
	final private int startRow, endRow, mode;
	final private boolean applyCorrection;
	/**
	 * Each input layer is read one float per index, so it needs at least endRow entries.
	 * outputArray receives three floats per index, so it needs at least endRow*3.
	 */
	final private float[] layer1, layer2, layer3, layer4, layer5, layer6, outputArray;
	/**
	 * defaultLuma is the base level for every mode except 0. scale feeds the per-layer factors and
	 * both filters, limit is passed only to the chroma adjustment, and maxValue is the upper clamp
	 * bound.
	 */
	final private float defaultLuma, scale, limit, maxValue;
	/**
	 * Six blocks of eight, one per layer (01-08 for layer1, 09-16 for layer2, and so on). Within a
	 * block, positions 1 and 2 multiply into the input scale. Position 2 also divides luma and is
	 * averaged in mode 0. Position 3 divides scale, positions 4 to 6 weight the red, green and
	 * blue outputs, position 7 goes to scaleAboveOffset, and position 8 weights the layer's
	 * luminance for the chroma adjustment.
	 */
	final float blendCoef01, blendCoef02, blendCoef03, blendCoef04, blendCoef05, blendCoef06, blendCoef07, blendCoef08
	, blendCoef09, blendCoef10, blendCoef11, blendCoef12, blendCoef13, blendCoef14, blendCoef15, blendCoef16
	, blendCoef17, blendCoef18, blendCoef19, blendCoef20, blendCoef21, blendCoef22, blendCoef23, blendCoef24
	, blendCoef25, blendCoef26, blendCoef27, blendCoef28, blendCoef29, blendCoef30, blendCoef31, blendCoef32
	, blendCoef33, blendCoef34, blendCoef35, blendCoef36, blendCoef37, blendCoef38, blendCoef39, blendCoef40
	, blendCoef41, blendCoef42, blendCoef43, blendCoef44, blendCoef45, blendCoef46, blendCoef47, blendCoef48;

	public ArrayBlendTask(final int startRow
			, final int endRow
			, final String mode
			,final boolean applyCorrection
			,final float[] layer1
			,final float[] layer2
			,final float[] layer3
			,final float[] layer4
			,final float[] layer5
			,final float[] layer6
			,final float[] arrayPixels
			,final float defaultLuma
			,final float scale
			,final float limit
			,final float maxValue
			,final float blendCoef01
			,final float blendCoef02
			,final float blendCoef03
			,final float blendCoef04
			,final float blendCoef05
			,final float blendCoef06
			,final float blendCoef07
			,final float blendCoef08
			,final float blendCoef09
			,final float blendCoef10
			,final float blendCoef11
			,final float blendCoef12
			,final float blendCoef13
			,final float blendCoef14
			,final float blendCoef15
			,final float blendCoef16
			,final float blendCoef17
			,final float blendCoef18
			,final float blendCoef19
			,final float blendCoef20
			,final float blendCoef21
			,final float blendCoef22
			,final float blendCoef23
			,final float blendCoef24
			,final float blendCoef25
			,final float blendCoef26
			,final float blendCoef27
			,final float blendCoef28
			,final float blendCoef29
			,final float blendCoef30
			,final float blendCoef31
			,final float blendCoef32
			,final float blendCoef33
			,final float blendCoef34
			,final float blendCoef35
			,final float blendCoef36
			,final float blendCoef37
			,final float blendCoef38
			,final float blendCoef39
			,final float blendCoef40
			,final float blendCoef41
			,final float blendCoef42
			,final float blendCoef43
			,final float blendCoef44
			,final float blendCoef45
			,final float blendCoef46
			,final float blendCoef47
			,final float blendCoef48){
		this.startRow = startRow;
		this.endRow = endRow;
		// Compares the string by equality with the first four entries of combineModes; any other
		// string becomes mode 4. A null mode throws NullPointerException here.
		if(mode.equals(AstroPixelProcessor.combineModes[0]))this.mode = 0;
		else if(mode.equals(AstroPixelProcessor.combineModes[1]))this.mode = 1;
		else if(mode.equals(AstroPixelProcessor.combineModes[2]))this.mode = 2;
		else if(mode.equals(AstroPixelProcessor.combineModes[3]))this.mode = 3;
		else this.mode = 4;
		this.applyCorrection = applyCorrection;
		this.layer1 = layer1;
		this.layer2 = layer2;
		this.layer3 = layer3;
		this.layer4 = layer4;
		this.layer5 = layer5;
		this.layer6 = layer6;
		// Only the reference is kept, so run writes straight into the caller's array.
		this.outputArray = arrayPixels;
		this.defaultLuma = defaultLuma;
		this.scale = scale;
		this.limit = limit;
		this.maxValue = maxValue;
		this.blendCoef01 = blendCoef01;
		this.blendCoef02 = blendCoef02;
		this.blendCoef03 = blendCoef03;
		this.blendCoef04 = blendCoef04;
		this.blendCoef05 = blendCoef05;
		this.blendCoef06 = blendCoef06;
		this.blendCoef07 = blendCoef07;
		this.blendCoef08 = blendCoef08;
		this.blendCoef09 = blendCoef09;
		this.blendCoef10 = blendCoef10;
		this.blendCoef11 = blendCoef11;
		this.blendCoef12 = blendCoef12;
		this.blendCoef13 = blendCoef13;
		this.blendCoef14 = blendCoef14;
		this.blendCoef15 = blendCoef15;
		this.blendCoef16 = blendCoef16;
		this.blendCoef17 = blendCoef17;
		this.blendCoef18 = blendCoef18;
		this.blendCoef19 = blendCoef19;
		this.blendCoef20 = blendCoef20;
		this.blendCoef21 = blendCoef21;
		this.blendCoef22 = blendCoef22;
		this.blendCoef23 = blendCoef23;
		this.blendCoef24 = blendCoef24;
		this.blendCoef25 = blendCoef25;
		this.blendCoef26 = blendCoef26;
		this.blendCoef27 = blendCoef27;
		this.blendCoef28 = blendCoef28;
		this.blendCoef29 = blendCoef29;
		this.blendCoef30 = blendCoef30;
		this.blendCoef31 = blendCoef31;
		this.blendCoef32 = blendCoef32;
		this.blendCoef33 = blendCoef33;
		this.blendCoef34 = blendCoef34;
		this.blendCoef35 = blendCoef35;
		this.blendCoef36 = blendCoef36;
		this.blendCoef37 = blendCoef37;
		this.blendCoef38 = blendCoef38;
		this.blendCoef39 = blendCoef39;
		this.blendCoef40 = blendCoef40;
		this.blendCoef41 = blendCoef41;
		this.blendCoef42 = blendCoef42;
		this.blendCoef43 = blendCoef43;
		this.blendCoef44 = blendCoef44;
		this.blendCoef45 = blendCoef45;
		this.blendCoef46 = blendCoef46;
		this.blendCoef47 = blendCoef47;
		this.blendCoef48 = blendCoef48;
	}

	/**
	 * Precomputes everything that is the same for every pixel, then loops over [startRow, endRow).
	 * An interruption makes it return early and leaves the later pixels unwritten.
	 */
	@Override
	public void run() {
		// In mode 0 the base level is the mean of the six position-2 coefficients. For example,
		// 0.1, 0.2, 0.3, 0.1, 0.2 and 0.3 give 0.2.
		final float luma;
		if(mode == 0) 
			luma = ((blendCoef02 + blendCoef10 + blendCoef18 + blendCoef26 + blendCoef34 + blendCoef42)/6);
		else
			luma = defaultLuma;
		// These are float divisions, so a zero coefficient gives Infinity or NaN rather than an
		// exception.
		final float scaledInput1 = blendCoef01 * blendCoef02, scaledInput2 = blendCoef09 * blendCoef10, scaledInput3 = blendCoef17 * blendCoef18
				, scaledInput4 = blendCoef25 * blendCoef26, scaledInput5 = blendCoef33 * blendCoef34, scaledInput6 = blendCoef41 * blendCoef42
				, redFactor1 = scale / blendCoef03, greenFactor1 = scale / blendCoef11, blueFactor1 = scale / blendCoef19
				, redFactor2 = scale / blendCoef27, greenFactor2 = scale / blendCoef35, blueFactor2 = scale / blendCoef43
				, redRatio1 = luma / blendCoef02, greenRatio1 = luma / blendCoef10, blueRatio1 = luma / blendCoef18
				, redRatio2 = luma / blendCoef26, greenRatio2 = luma / blendCoef34, blueRatio2 = luma / blendCoef42;
		// A three-slot scratch array reused for every pixel. It shadows the field of the same
		// name, which is why the final writes go through this.outputArray.
		final float[] outputArray = new float[3];
		final float lowFilter;
		final float highFilter;
		// Interruption is polled once per 100000 indices rather than per pixel. With startRow 0
		// the checks fall at indices 100000, 200000 and so on.
		int checkInterruption = startRow + 100000;
		// Mode 4 sets both flags, mode 3 sets only CDExcess and mode 2 sets only CD. Modes 0 and 1
		// set neither and differ only in how luma is chosen.
		final boolean CDExcess = (mode == 3 || mode == 4);
		final boolean CD = (mode == 2 || mode == 4);
		// Both filters are floored at zero, and the high one is first lowered by 8*scale. Luma 0.1
		// with scale 0.01 gives lowFilter 0.1 and highFilter 0.02; with scale 0.05, highFilter
		// becomes 0.
		if(luma < 0) lowFilter = 0;
		else lowFilter = luma;
		if(luma-8*scale < 0 ) highFilter = 0;
		else highFilter = luma-8*scale;
		for(int row = startRow; row < endRow; row++) {
			if(row >= checkInterruption) {
				// Thread.interrupted clears the flag as it reads it, so the flag is no longer set
				// after the task returns.
				if(Thread.interrupted()) return;
				else checkInterruption += 100000;
			}
			final float blueSource1 = layer1[row], greenSource1 = layer2[row]
					, redSource1 = layer3[row], blueSource2 = layer4[row]
					, greenSource2 = layer5[row], redSource2 = layer6[row];
			// A pixel whose six inputs are all exactly zero is skipped, and its three output slots
			// keep whatever they held.
			if(blueSource1 == 0 && greenSource1 == 0 && redSource1 == 0 
					&& blueSource2 == 0 && greenSource2 == 0 && redSource2 == 0) continue;
			// adjusting input values based on offset and scale input vs output factor
			final float source1 = ColorMath.scaleAboveOffset(blueSource1, scaledInput1, blendCoef07);
			final float source2 = ColorMath.scaleAboveOffset(greenSource1, scaledInput2, blendCoef15);
			final float source3 = ColorMath.scaleAboveOffset(redSource1, scaledInput3, blendCoef23);
			final float source4 = ColorMath.scaleAboveOffset(blueSource2, scaledInput4, blendCoef31);
			final float source5 = ColorMath.scaleAboveOffset(greenSource2, scaledInput5, blendCoef39);
			final float source6 = ColorMath.scaleAboveOffset(redSource2, scaledInput6, blendCoef47);
			// contribution of each layer to the three output channels and to the luminance
			final float layer1Red = ColorMath.applyScaleAndOffset(source1, blendCoef04, CDExcess, redFactor1, CD, redRatio1, blendCoef02, luma)
					, layer1Green = ColorMath.applyScaleAndOffset(source1, blendCoef05, CDExcess, redFactor1, CD, redRatio1, blendCoef02, luma)
					, layer1Blue = ColorMath.applyScaleAndOffset(source1, blendCoef06, CDExcess, redFactor1, CD, redRatio1, blendCoef02, luma)
					, layer1Luminance = ColorMath.applyScaleAndOffsetShort(source1, CDExcess, redFactor1, CD, redRatio1, blendCoef02, luma);
			final float layer2Red = ColorMath.applyScaleAndOffset(source2, blendCoef12, CDExcess, greenFactor1, CD, greenRatio1, blendCoef10, luma)
					, layer2Green = ColorMath.applyScaleAndOffset(source2, blendCoef13, CDExcess, greenFactor1, CD, greenRatio1, blendCoef10, luma)
					, layer2Blue = ColorMath.applyScaleAndOffset(source2, blendCoef14, CDExcess, greenFactor1, CD, greenRatio1, blendCoef10, luma)
					, layer2Luminance = ColorMath.applyScaleAndOffsetShort(source2, CDExcess, greenFactor1, CD, greenRatio1, blendCoef10, luma);
			final float layer3Red = ColorMath.applyScaleAndOffset(source3, blendCoef20, CDExcess, blueFactor1, CD, blueRatio1, blendCoef18, luma)
					, layer3Green = ColorMath.applyScaleAndOffset(source3, blendCoef21, CDExcess, blueFactor1, CD, blueRatio1, blendCoef18, luma)
					, layer3Blue = ColorMath.applyScaleAndOffset(source3, blendCoef22, CDExcess, blueFactor1, CD, blueRatio1, blendCoef18, luma)
					, layer3Luminance = ColorMath.applyScaleAndOffsetShort(source3, CDExcess, blueFactor1, CD, blueRatio1, blendCoef18, luma);
			final float layer4Red = ColorMath.applyScaleAndOffset(source4, blendCoef28, CDExcess, redFactor2, CD, redRatio2, blendCoef26, luma)
					, layer4Green = ColorMath.applyScaleAndOffset(source4, blendCoef29, CDExcess, redFactor2, CD, redRatio2, blendCoef26, luma)
					, layer4Blue = ColorMath.applyScaleAndOffset(source4, blendCoef30, CDExcess, redFactor2, CD, redRatio2, blendCoef26, luma)
					, layer4Luminance = ColorMath.applyScaleAndOffsetShort(source4, CDExcess, redFactor2, CD, redRatio2, blendCoef26, luma);
			final float layer5Red = ColorMath.applyScaleAndOffset(source5, blendCoef36, CDExcess, greenFactor2, CD, greenRatio2, blendCoef34, luma)
					, layer5Green = ColorMath.applyScaleAndOffset(source5, blendCoef37, CDExcess, greenFactor2, CD, greenRatio2, blendCoef34, luma)
					, layer5Blue = ColorMath.applyScaleAndOffset(source5, blendCoef38, CDExcess, greenFactor2, CD, greenRatio2, blendCoef34, luma)
					, layer5Luminance = ColorMath.applyScaleAndOffsetShort(source5, CDExcess, greenFactor2, CD, greenRatio2, blendCoef34, luma);
			final float layer6Red = ColorMath.applyScaleAndOffset(source6, blendCoef44, CDExcess, blueFactor2, CD, blueRatio2, blendCoef42, luma)
					, layer6Green = ColorMath.applyScaleAndOffset(source6, blendCoef45, CDExcess, blueFactor2, CD, blueRatio2, blendCoef42, luma)
					, layer6Blue = ColorMath.applyScaleAndOffset(source6, blendCoef46, CDExcess, blueFactor2, CD, blueRatio2, blendCoef42, luma)
					, layer6Luminance = ColorMath.applyScaleAndOffsetShort(source6, CDExcess, blueFactor2, CD, blueRatio2, blendCoef42, luma);
			// Each channel is the six layer contributions plus the base level, so if all
			// contributions are zero every channel equals luma.
			outputArray[0] = layer1Red + layer2Red + layer3Red + layer4Red + layer5Red + layer6Red + luma;
			outputArray[1] = layer1Green + layer2Green + layer3Green + layer4Green + layer5Green + layer6Green + luma;
			outputArray[2] = layer1Blue + layer2Blue + layer3Blue + layer4Blue + layer5Blue + layer6Blue + luma;
			// The luminance argument weights each layer's luminance plus luma by that layer's
			// position-8 coefficient. The scratch array is clamped only after this call.
			if(applyCorrection) ColorMath.adjustChroma(outputArray
					, (layer1Luminance + luma) * blendCoef08 + (layer2Luminance + luma) * blendCoef16 + (layer3Luminance + luma) * blendCoef24
					+ (layer4Luminance + luma) * blendCoef32 + (layer5Luminance + luma) * blendCoef40 + (layer6Luminance + luma) * blendCoef48
					, limit, lowFilter, highFilter, scale
					);
			// The output is interleaved, so index 5 writes slots 15, 16 and 17. Tasks with
			// non-overlapping ranges therefore write disjoint slots.
			final int pixelToWrite = row*3;
			this.outputArray[pixelToWrite] = clamp(outputArray[0], maxValue);
			this.outputArray[pixelToWrite+1] = clamp(outputArray[1], maxValue);
			this.outputArray[pixelToWrite+2] = clamp(outputArray[2], maxValue);
		}
	}
	
	/**
	 * The zero check runs last, so a negative maxValue yields 0. NaN fails both comparisons and is
	 * returned unchanged.
	 */
	private float clamp(float value, float maxValue) {
        if (value > maxValue) {
            value = maxValue;
        }
        if (value < 0) {
            value = 0;
        }
        return value;
    }
}
