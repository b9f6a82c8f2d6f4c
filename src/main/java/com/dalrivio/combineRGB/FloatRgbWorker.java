package com.dalrivio.combineRGB;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

/*
 * One of the worker threads that combine eight single channel float rasters
 * into interleaved RGB output data.
 */
public class FloatRgbWorker implements Runnable {
	/**
	 * startIndex is inclusive and endIndex exclusive. The inputs are read at ix and the output at
	 * ix * 3, so each input needs at least endIndex elements and outputData at least 3 * endIndex.
	 * An empty or reversed range writes nothing.
	 */
	private final int startIndex, endIndex, mode;
	private final boolean applyOverlay;
	private final float[] redInput, greenInput, blueInput, cyanInput, magentaInput, yellowInput, blackInput,
			lumaInput, outputData;
	private final float fallbackLevel, scale, overlayStrength, maxLevel;
	/**
	 * The coefficient names do not line up with the inputs. The 64 values form eight blocks of
	 * eight in declaration order, one block per input: red, green, blue, cyan, magenta, yellow,
	 * black, luminosity. For example, the green block runs from coeffRedI to coeffGreenG, and the
	 * black block is coeffYellowF to coeffBlackC plus coeffLumaA and coeffLumaB. Within a block,
	 * positions 1 and 2 are multiplied into the input factor. Position 2 also divides the level,
	 * and position 3 divides scale. Positions 4 to 6 weight R, G and B, position 7 is passed with
	 * the input factor, and position 8 weights the luminance term.
	 */
	final float coeffRedA, coeffRedB, coeffRedC, coeffRedD, coeffRedE, coeffRedF, coeffRedG, coeffRedH, coeffRedI,
			coeffGreenA, coeffGreenB, coeffGreenC, coeffGreenD, coeffGreenE, coeffGreenF, coeffGreenG, coeffGreenH,
			coeffGreenI, coeffBlueA, coeffBlueB, coeffBlueC, coeffBlueD, coeffBlueE, coeffBlueF, coeffBlueG,
			coeffBlueH, coeffBlueI, coeffCyanA, coeffCyanB, coeffCyanC, coeffCyanD, coeffCyanE, coeffCyanF, coeffCyanG,
			coeffCyanH, coeffMagentaA, coeffMagentaB, coeffMagentaC, coeffMagentaD, coeffMagentaE, coeffMagentaF,
			coeffMagentaG, coeffMagentaH, coeffYellowA, coeffYellowB, coeffYellowC, coeffYellowD, coeffYellowE,
			coeffYellowF, coeffYellowG, coeffYellowH, coeffBlackA, coeffBlackB, coeffBlackC, coeffLumaA, coeffLumaB,
			coeffLumaC, coeffLumaD, coeffLumaE, coeffLumaF, coeffLumaG, coeffLumaH, coeffLumaI, coeffLumaJ;


	/*
	 * Parameters:
	 *
	 * startIndex > First pixel index handled by this thread.
	 * endIndex > Pixel index after the last one handled by this thread.
	 * mode > The mode name, matched against AstroPixelProcessor.combineModes.
	 * applyOverlay > If true, apply the chroma adjustment to the combined color.
	 * redInput ... lumaInput > Single channel float data of the eight inputs.
	 * outputData > Pixel buffer storing RGB data, interleaved (e.g. R, G, B, R, G, B, R, ...).
	 * fallbackLevel > the level used when mode is not 0.
	 * scale > divided by each input's third coefficient; also passed to the chroma adjustment.
	 * overlayStrength > the strength passed to the chroma adjustment (applied when applyOverlay == true)
	 * maxLevel > the upper limit of the output values
	 * coeff%% > eight coefficients per input, in input order.
	 */
	public FloatRgbWorker(int startIndex, int endIndex, String mode, boolean applyOverlay,
			float[] redInput, float[] greenInput, float[] blueInput, float[] cyanInput, float[] magentaInput,
			float[] yellowInput, float[] blackInput, float[] lumaInput, float[] outputData, float fallbackLevel,
			float scale, float overlayStrength, float maxLevel,
			float coeffRedA, float coeffRedB, float coeffRedC, float coeffRedD, float coeffRedE,
			float coeffRedF, float coeffRedG, float coeffRedH, float coeffRedI,
			float coeffGreenA, float coeffGreenB, float coeffGreenC, float coeffGreenD,
			float coeffGreenE, float coeffGreenF, float coeffGreenG, float coeffGreenH,
			float coeffGreenI, float coeffBlueA, float coeffBlueB, float coeffBlueC,
			float coeffBlueD, float coeffBlueE, float coeffBlueF, float coeffBlueG,
			float coeffBlueH, float coeffBlueI, float coeffCyanA, float coeffCyanB,
			float coeffCyanC, float coeffCyanD, float coeffCyanE, float coeffCyanF,
			float coeffCyanG, float coeffCyanH, float coeffMagentaA, float coeffMagentaB,
			float coeffMagentaC, float coeffMagentaD, float coeffMagentaE, float coeffMagentaF,
			float coeffMagentaG, float coeffMagentaH, float coeffYellowA, float coeffYellowB,
			float coeffYellowC, float coeffYellowD, float coeffYellowE, float coeffYellowF,
			float coeffYellowG, float coeffYellowH, float coeffBlackA, float coeffBlackB,
			float coeffBlackC, float coeffLumaA, float coeffLumaB, float coeffLumaC,
			float coeffLumaD, float coeffLumaE, float coeffLumaF, float coeffLumaG,
			float coeffLumaH, float coeffLumaI, float coeffLumaJ) {
		this.startIndex = startIndex;
		this.endIndex = endIndex;

		// Any name other than the first four entries, including the fifth, maps to mode 4. A null
		// mode throws NullPointerException here, because equals is called on it.
		if (mode.equals(AstroPixelProcessor.combineModes[0]))
			this.mode = 0;
		else if (mode.equals(AstroPixelProcessor.combineModes[1]))
			this.mode = 1;
		else if (mode.equals(AstroPixelProcessor.combineModes[2]))
			this.mode = 2;
		else if (mode.equals(AstroPixelProcessor.combineModes[3]))
			this.mode = 3;
		else
			this.mode = 4;

		this.applyOverlay = applyOverlay;
		this.redInput = redInput;
		this.greenInput = greenInput;
		this.blueInput = blueInput;
		this.cyanInput = cyanInput;
		this.magentaInput = magentaInput;
		this.yellowInput = yellowInput;
		this.blackInput = blackInput;
		this.lumaInput = lumaInput;
		this.outputData = outputData;
		this.fallbackLevel = fallbackLevel;
		this.scale = scale;
		this.overlayStrength = overlayStrength;
		this.maxLevel = maxLevel;

		// Get the coefficients
		this.coeffRedA = coeffRedA;
		this.coeffRedB = coeffRedB;
		this.coeffRedC = coeffRedC;
		this.coeffRedD = coeffRedD;
		this.coeffRedE = coeffRedE;
		this.coeffRedF = coeffRedF;
		this.coeffRedG = coeffRedG;
		this.coeffRedH = coeffRedH;
		this.coeffRedI = coeffRedI;

		this.coeffGreenA = coeffGreenA;
		this.coeffGreenB = coeffGreenB;
		this.coeffGreenC = coeffGreenC;
		this.coeffGreenD = coeffGreenD;
		this.coeffGreenE = coeffGreenE;
		this.coeffGreenF = coeffGreenF;
		this.coeffGreenG = coeffGreenG;
		this.coeffGreenH = coeffGreenH;
		this.coeffGreenI = coeffGreenI;

		this.coeffBlueA = coeffBlueA;
		this.coeffBlueB = coeffBlueB;
		this.coeffBlueC = coeffBlueC;
		this.coeffBlueD = coeffBlueD;
		this.coeffBlueE = coeffBlueE;
		this.coeffBlueF = coeffBlueF;
		this.coeffBlueG = coeffBlueG;
		this.coeffBlueH = coeffBlueH;
		this.coeffBlueI = coeffBlueI;

		this.coeffCyanA = coeffCyanA;
		this.coeffCyanB = coeffCyanB;
		this.coeffCyanC = coeffCyanC;
		this.coeffCyanD = coeffCyanD;
		this.coeffCyanE = coeffCyanE;
		this.coeffCyanF = coeffCyanF;
		this.coeffCyanG = coeffCyanG;
		this.coeffCyanH = coeffCyanH;

		this.coeffMagentaA = coeffMagentaA;
		this.coeffMagentaB = coeffMagentaB;
		this.coeffMagentaC = coeffMagentaC;
		this.coeffMagentaD = coeffMagentaD;
		this.coeffMagentaE = coeffMagentaE;
		this.coeffMagentaF = coeffMagentaF;
		this.coeffMagentaG = coeffMagentaG;
		this.coeffMagentaH = coeffMagentaH;

		this.coeffYellowA = coeffYellowA;
		this.coeffYellowB = coeffYellowB;
		this.coeffYellowC = coeffYellowC;
		this.coeffYellowD = coeffYellowD;
		this.coeffYellowE = coeffYellowE;
		this.coeffYellowF = coeffYellowF;
		this.coeffYellowG = coeffYellowG;
		this.coeffYellowH = coeffYellowH;

		this.coeffBlackA = coeffBlackA;
		this.coeffBlackB = coeffBlackB;
		this.coeffBlackC = coeffBlackC;

		this.coeffLumaA = coeffLumaA;
		this.coeffLumaB = coeffLumaB;
		this.coeffLumaC = coeffLumaC;
		this.coeffLumaD = coeffLumaD;
		this.coeffLumaE = coeffLumaE;
		this.coeffLumaF = coeffLumaF;
		this.coeffLumaG = coeffLumaG;
		this.coeffLumaH = coeffLumaH;
		this.coeffLumaI = coeffLumaI;
		this.coeffLumaJ = coeffLumaJ;
	}	// FloatRgbWorker constructor

	@Override
	public void run() {
		float colorScale, redContrib, greenContrib, blueContrib, cyanContrib, magentaContrib, yellowContrib;
		float blackContrib, lumaContrib;
		float appliedRed, appliedGreen, appliedBlue, appliedCyan, appliedMagenta, appliedYellow, appliedBlack;
		float appliedLuma, rawScaleRed, rawScaleGreen, rawScaleBlue, rawScaleCyan, rawScaleMagenta, rawScaleYellow;
		float rawScaleBlack, rawScaleLuma, rawOffRed, rawOffGreen, rawOffBlue, rawOffCyan, rawOffMagenta, rawOffYellow;
		float rawOffBlack, rawOffLuma, maxChroma, minChroma;
		float redR, redG, redB, redLum, greenR, greenG, greenB, greenLum, blueR, blueG, blueB, blueLum;
		float cyanR, cyanG, cyanB, cyanLum, magentaR, magentaG, magentaB, magentaLum;
		float yellowR, yellowG, yellowB, yellowLum, blackR, blackG, blackB, blackLum;
		float lumaR, lumaG, lumaB, lumaLum;
		// Allocated once per run and reused for every pixel. All three entries are rewritten
		// before each use, so nothing carries over from the previous pixel.
		float[] outColor = new float[3];
		int counter;
		boolean applyLowScale, applyHighScale;

		// Mode 0 uses the mean of the inputs' second coefficients, the other modes the fallback level.
		if (mode == 0) {
			// Each summed value is position 2 of one block, e.g. coeffGreenA for green and
			// coeffLumaD for luminosity. For example, eight values of 0.1 give a level of 0.1.
			colorScale = (coeffRedB + coeffGreenA + coeffGreenI + coeffBlueH + coeffCyanG + coeffMagentaG +
				coeffYellowG + coeffLumaD) / 8.0f;
		} else {
			colorScale = fallbackLevel;
		}

		// Combine coefficients to eliminate constant multiplications.
		redContrib = coeffRedA * coeffRedB;
		greenContrib = coeffRedI * coeffGreenA;
		blueContrib = coeffGreenH * coeffGreenI;
		cyanContrib = coeffBlueG * coeffBlueH;
		magentaContrib = coeffCyanF * coeffCyanG;
		yellowContrib = coeffMagentaF * coeffMagentaG;
		blackContrib = coeffYellowF * coeffYellowG;
		lumaContrib = coeffLumaC * coeffLumaD;
		// This is float division, so a zero divisor gives infinity or NaN instead of an exception,
		// and that value then reaches every pixel of the input.
		rawScaleRed = scale / coeffRedC;
		rawScaleGreen = scale / coeffGreenB;
		rawScaleBlue = scale / coeffBlueA;
		rawScaleCyan = scale / coeffBlueI;
		rawScaleMagenta = scale / coeffCyanH;
		rawScaleYellow = scale / coeffMagentaH;
		rawScaleBlack = scale / coeffYellowH;
		rawScaleLuma = scale / coeffLumaE;
		// For example, a level of 0.1 with coeffRedB 0.2 gives rawOffRed 0.5.
		rawOffRed = colorScale / coeffRedB;
		rawOffGreen = colorScale / coeffGreenA;
		rawOffBlue = colorScale / coeffGreenI;
		rawOffCyan = colorScale / coeffBlueH;
		rawOffMagenta = colorScale / coeffCyanG;
		rawOffYellow = colorScale / coeffMagentaG;
		rawOffBlack = colorScale / coeffYellowG;
		rawOffLuma = colorScale / coeffLumaD;

		// The first interrupt check comes only after 100000 pixels, so a range of 100000 pixels or
		// fewer is never checked.
		counter = startIndex + 100000;
		// Modes 0 and 1 set neither flag and differ only in the level chosen above. Mode 4, which
		// also covers unknown names, sets both.
		applyLowScale = (mode == 3 || mode == 4);
		applyHighScale = (mode == 2 || mode == 4);
		// Both chroma bounds are floored at zero and go only to the chroma step. For example,
		// level 0.1 and scale 0.01 give maxChroma 0.1 and minChroma 0.1 - 0.08 = 0.02. With scale
		// 0.02, minChroma would be 0.
		maxChroma = (colorScale < 0) ? 0 : colorScale;
		minChroma = ((colorScale - scale * 8.0f) < 0) ? 0 : (colorScale - scale * 8.0f);

		// A pixel whose eight inputs are all zero is skipped, and its three output entries keep
		// whatever outputData already held. -0.0f counts as zero and NaN as non-zero. Workers
		// given disjoint ranges write disjoint triples of the shared output array.
		for (int ix = startIndex ; ix < endIndex; ix++) {
			// Check periodically if the worker thread must be interrupted.
			if (ix >= counter) {
				// Thread.interrupted clears the thread's interrupt status. Returning leaves the
				// output for ix up to endIndex - 1 unwritten.
				if (Thread.interrupted())
					return;
				counter += 100000;	// next interval
			}

			// Only pixels with at least one non-zero input value are processed.
			if ((redInput[ix] != 0.0f) || (greenInput[ix] != 0.0f) || (blueInput[ix] != 0.0f) ||
					(cyanInput[ix] != 0.0f) || (magentaInput[ix] != 0.0f) || (yellowInput[ix] != 0.0f) ||
					(blackInput[ix] != 0.0f) || (lumaInput[ix] != 0.0f)) {
				// Scale each input value.
				appliedRed = ColorMath.scaleAboveOffset(redInput[ix], redContrib, coeffRedG);
				appliedGreen = ColorMath.scaleAboveOffset(greenInput[ix], greenContrib, coeffGreenF);
				appliedBlue = ColorMath.scaleAboveOffset(blueInput[ix], blueContrib, coeffBlueE);
				appliedCyan = ColorMath.scaleAboveOffset(cyanInput[ix], cyanContrib, coeffCyanD);
				appliedMagenta = ColorMath.scaleAboveOffset(magentaInput[ix], magentaContrib, coeffMagentaD);
				appliedYellow = ColorMath.scaleAboveOffset(yellowInput[ix], yellowContrib, coeffYellowD);
				appliedBlack = ColorMath.scaleAboveOffset(blackInput[ix], blackContrib, coeffLumaA);
				appliedLuma = ColorMath.scaleAboveOffset(lumaInput[ix], lumaContrib, coeffLumaI);

				// Contributions of the red input to R, G, B and luminance.
				redR = ColorMath.applyScaleAndOffset(appliedRed, coeffRedD, applyLowScale, rawScaleRed,
					applyHighScale, rawOffRed, coeffRedB, colorScale);
				redG = ColorMath.applyScaleAndOffset(appliedRed, coeffRedE, applyLowScale, rawScaleRed,
					applyHighScale, rawOffRed, coeffRedB, colorScale);
				redB = ColorMath.applyScaleAndOffset(appliedRed, coeffRedF, applyLowScale, rawScaleRed,
					applyHighScale, rawOffRed, coeffRedB, colorScale);
				// The luminance call takes no channel weight. Its result is weighted by block
				// position 8 only in the chroma step, after colorScale is added.
				redLum = ColorMath.applyScaleAndOffsetShort(appliedRed, applyLowScale, rawScaleRed, applyHighScale,
					rawOffRed, coeffRedB, colorScale);

				// Contributions of the green input to R, G, B and luminance.
				greenR = ColorMath.applyScaleAndOffset(appliedGreen, coeffGreenC, applyLowScale, rawScaleGreen,
					applyHighScale, rawOffGreen, coeffGreenA, colorScale);
				greenG = ColorMath.applyScaleAndOffset(appliedGreen, coeffGreenD, applyLowScale, rawScaleGreen,
					applyHighScale, rawOffGreen, coeffGreenA, colorScale);
				greenB = ColorMath.applyScaleAndOffset(appliedGreen, coeffGreenE, applyLowScale, rawScaleGreen,
					applyHighScale, rawOffGreen, coeffGreenA, colorScale);
				greenLum = ColorMath.applyScaleAndOffsetShort(appliedGreen, applyLowScale, rawScaleGreen,
					applyHighScale, rawOffGreen, coeffGreenA, colorScale);

				// Contributions of the blue input to R, G, B and luminance.
				blueR = ColorMath.applyScaleAndOffset(appliedBlue, coeffBlueB, applyLowScale, rawScaleBlue,
					applyHighScale, rawOffBlue, coeffGreenI, colorScale);
				blueG = ColorMath.applyScaleAndOffset(appliedBlue, coeffBlueC, applyLowScale, rawScaleBlue,
					applyHighScale, rawOffBlue, coeffGreenI, colorScale);
				blueB = ColorMath.applyScaleAndOffset(appliedBlue, coeffBlueD, applyLowScale, rawScaleBlue,
					applyHighScale, rawOffBlue, coeffGreenI, colorScale);
				blueLum = ColorMath.applyScaleAndOffsetShort(appliedBlue, applyLowScale, rawScaleBlue,
					applyHighScale, rawOffBlue, coeffGreenI, colorScale);

				// Contributions of the cyan input to R, G, B and luminance.
				cyanR = ColorMath.applyScaleAndOffset(appliedCyan, coeffCyanA, applyLowScale, rawScaleCyan,
					applyHighScale, rawOffCyan, coeffBlueH, colorScale);
				cyanG = ColorMath.applyScaleAndOffset(appliedCyan, coeffCyanB, applyLowScale, rawScaleCyan,
					applyHighScale, rawOffCyan, coeffBlueH, colorScale);
				cyanB = ColorMath.applyScaleAndOffset(appliedCyan, coeffCyanC, applyLowScale, rawScaleCyan,
					applyHighScale, rawOffCyan, coeffBlueH, colorScale);
				cyanLum = ColorMath.applyScaleAndOffsetShort(appliedCyan, applyLowScale, rawScaleCyan,
					applyHighScale, rawOffCyan, coeffBlueH, colorScale);

				// Contributions of the magenta input to R, G, B and luminance.
				magentaR = ColorMath.applyScaleAndOffset(appliedMagenta, coeffMagentaA, applyLowScale, rawScaleMagenta,
					applyHighScale, rawOffMagenta, coeffCyanG, colorScale);
				magentaG = ColorMath.applyScaleAndOffset(appliedMagenta, coeffMagentaB, applyLowScale, rawScaleMagenta,
					applyHighScale, rawOffMagenta, coeffCyanG, colorScale);
				magentaB = ColorMath.applyScaleAndOffset(appliedMagenta, coeffMagentaC, applyLowScale, rawScaleMagenta,
					applyHighScale, rawOffMagenta, coeffCyanG, colorScale);
				magentaLum = ColorMath.applyScaleAndOffsetShort(appliedMagenta, applyLowScale, rawScaleMagenta,
					applyHighScale, rawOffMagenta, coeffCyanG, colorScale);

				// Contributions of the yellow input to R, G, B and luminance.
				yellowR = ColorMath.applyScaleAndOffset(appliedYellow, coeffYellowA, applyLowScale, rawScaleYellow,
					applyHighScale, rawOffYellow, coeffMagentaG, colorScale);
				yellowG = ColorMath.applyScaleAndOffset(appliedYellow, coeffYellowB, applyLowScale, rawScaleYellow,
					applyHighScale, rawOffYellow, coeffMagentaG, colorScale);
				yellowB = ColorMath.applyScaleAndOffset(appliedYellow, coeffYellowC, applyLowScale, rawScaleYellow,
					applyHighScale, rawOffYellow, coeffMagentaG, colorScale);
				yellowLum = ColorMath.applyScaleAndOffsetShort(appliedYellow, applyLowScale, rawScaleYellow,
					applyHighScale, rawOffYellow, coeffMagentaG, colorScale);

				// Contributions of the black input to R, G, B and luminance.
				blackR = ColorMath.applyScaleAndOffset(appliedBlack, coeffBlackA, applyLowScale, rawScaleBlack,
					applyHighScale, rawOffBlack, coeffYellowG, colorScale);
				blackG = ColorMath.applyScaleAndOffset(appliedBlack, coeffBlackB, applyLowScale, rawScaleBlack,
					applyHighScale, rawOffBlack, coeffYellowG, colorScale);
				blackB = ColorMath.applyScaleAndOffset(appliedBlack, coeffBlackC, applyLowScale, rawScaleBlack,
					applyHighScale, rawOffBlack, coeffYellowG, colorScale);
				blackLum = ColorMath.applyScaleAndOffsetShort(appliedBlack, applyLowScale, rawScaleBlack,
					applyHighScale, rawOffBlack, coeffYellowG, colorScale);

				// Contributions of the luminosity input to R, G, B and luminance.
				lumaR = ColorMath.applyScaleAndOffset(appliedLuma, coeffLumaF, applyLowScale, rawScaleLuma,
					applyHighScale, rawOffLuma, coeffLumaD, colorScale);
				lumaG = ColorMath.applyScaleAndOffset(appliedLuma, coeffLumaG, applyLowScale, rawScaleLuma,
					applyHighScale, rawOffLuma, coeffLumaD, colorScale);
				lumaB = ColorMath.applyScaleAndOffset(appliedLuma, coeffLumaH, applyLowScale, rawScaleLuma,
					applyHighScale, rawOffLuma, coeffLumaD, colorScale);
				lumaLum = ColorMath.applyScaleAndOffsetShort(appliedLuma, applyLowScale, rawScaleLuma,
					applyHighScale, rawOffLuma, coeffLumaD, colorScale);

				// Each output channel is the sum of all input contributions plus the level.

				// Red color channel
				outColor[0] = redR + greenR + blueR + cyanR + magentaR + yellowR + blackR + lumaR + colorScale;

				// Green color channel
				outColor[1] = redG + greenG + blueG + cyanG + magentaG + yellowG + blackG + lumaG + colorScale;

				// Blue color channel
				outColor[2] = redB + greenB + blueB + cyanB + magentaB + yellowB + blackB + lumaB + colorScale;

				// apply the chroma overlay, if necessary
				if (applyOverlay)
					ColorMath.adjustChroma(outColor, (redLum + colorScale) * coeffRedH + (greenLum + colorScale) * coeffGreenG +
							 (blueLum + colorScale) * coeffBlueF + (cyanLum + colorScale) * coeffCyanE +
							 (magentaLum + colorScale) * coeffMagentaE + (yellowLum + colorScale) * coeffYellowE +
							 (blackLum + colorScale) * coeffLumaB + (lumaLum + colorScale) * coeffLumaJ, overlayStrength,
							maxChroma, minChroma, scale);	// Adjust chromaticity

				// Check if the max. value (white) is exceeded and ensure it is not lower than black.
				outputData[ix * 3] = clampValue(outColor[0], maxLevel);
				// ix * 3 overflows int once ix exceeds 715827882, which bounds the usable pixel
				// count. The chroma step has already run on outColor, so clamping applies last.
				outputData[ix * 3 + 1] = clampValue(outColor[1], maxLevel);
				outputData[ix * 3 + 2] = clampValue(outColor[2], maxLevel);
			}	// end if at least one value is relevant (non-zero)
		}	// end for ix: traverse the assigned pixels
	}	// end run (worker thread)

	/*
	 * Check if the specified value is greater than the maximum allowed limit or less than zero.
	 *
	 * Parameters:
	 * imageData > the color intensity value
	 * rMax > the maximum data value allowed
	 */
	private float clampValue(float imageData, float rMax) {
		// Check if the maximum (white) is exceeded or the value is below zero.
		if (imageData > rMax)
			imageData = rMax;
		// This runs after the upper check, so when rMax is negative every value ends at 0. NaN
		// fails both comparisons and is returned as NaN.
		if (imageData < 0.0f)
			imageData = 0.0f;	// logical minimum (black) -> set to zero

		// For example, with rMax 1.0, 1.3 becomes 1.0, -0.2 becomes 0 and 0.5 is returned as is.
		return imageData;
	}	// clampValue

}	// FloatRgbWorker class
