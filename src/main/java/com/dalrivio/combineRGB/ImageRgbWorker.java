package com.dalrivio.combineRGB;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.SampleModel;

/*
 * One of the worker threads that combine five single channel images
 * into an RGB output image, row by row.
 */
public class ImageRgbWorker implements Runnable {
	/**
	 * startIndex and endIndex are rows (y, end exclusive), and channelCount is used as the column
	 * count (x). mode holds 0 to 4 after the constructor maps the name.
	 */
	private final int startIndex, endIndex, channelCount, mode;
	private final boolean applyOverlay;
	private final SampleModel inputModel1, inputModel2, inputModel3;
	private final SampleModel inputModel4, inputModel5, outputModel;
	private final DataBuffer inputBuffer1, inputBuffer2, inputBuffer3;
	private final DataBuffer inputBuffer4, inputBuffer5, outputBuffer;
	private final float fallbackLevel, scale, overlayStrength, maxLevel;
	/**
	 * Forty coefficients in five blocks of eight, in declaration order, one block per input:
	 * coeffRedA to coeffGreenB, coeffGreenC to coeffBlueB, coeffBlueC to coeffCyanB, coeffCyanC to
	 * coeffBlackA, and coeffBlackB to coeffLumaE. Positions have the same roles as in
	 * FloatRgbWorker. Positions 1 and 2 form the input factor, 2 also divides the level, 3 divides
	 * scale, 4 to 6 weight R, G and B, 7 goes with the input factor, and 8 weights luminance.
	 */
	final float coeffRedA, coeffRedB, coeffRedC, coeffRedD, coeffRedE, coeffRedF,
		coeffGreenA, coeffGreenB, coeffGreenC, coeffGreenD, coeffGreenE, coeffGreenF, coeffGreenG, coeffGreenH,
		coeffBlueA, coeffBlueB, coeffBlueC, coeffBlueD, coeffBlueE, coeffBlueF, coeffBlueG, coeffBlueH,
		coeffCyanA, coeffCyanB, coeffCyanC, coeffCyanD, coeffCyanE, coeffMagentaA, coeffMagentaB, coeffMagentaC,
		coeffMagentaD, coeffBlackA, coeffBlackB, coeffBlackC, coeffBlackD, coeffLumaA, coeffLumaB, coeffLumaC,
		coeffLumaD, coeffLumaE;


	/*
	 * Parameters:
	 *
	 * startIndex > First row handled by this thread.
	 * endIndex > Row after the last one handled by this thread.
	 * channelCount > The number of columns processed in each row.
	 * mode > The mode name, matched against AstroPixelProcessor.combineModes.
	 * applyOverlay > If true, apply the chroma adjustment to the combined color.
	 * redInput ... magentaInput > Arrays holding the single channel input image at index 1.
	 * outputImage > Result image; bands 0, 1 and 2 are written.
	 * fallbackLevel > the level used when mode is not 0.
	 * scale > divided by each input's fifth coefficient; also passed to the chroma adjustment.
	 * overlayStrength > the strength passed to the chroma adjustment (applied when applyOverlay == true)
	 * maxLevel > the upper limit of the output values
	 *
	 * Individual contributor coefficients, eight per input, in input order.
	 */
	public ImageRgbWorker(int startIndex, int endIndex, int channelCount, String mode, boolean applyOverlay,
			Object[] redInput, Object[] greenInput, Object[] blueInput, Object[] cyanInput,
			Object[] magentaInput, BufferedImage outputImage, float fallbackLevel, float scale,
			float overlayStrength, float maxLevel, float coeffRedA, float coeffRedB,
			float coeffRedC, float coeffRedD, float coeffRedE, float coeffRedF,
			float coeffGreenA, float coeffGreenB, float coeffGreenC, float coeffGreenD,
			float coeffGreenE, float coeffGreenF, float coeffGreenG, float coeffGreenH,
			float coeffBlueA, float coeffBlueB, float coeffBlueC, float coeffBlueD,
			float coeffBlueE, float coeffBlueF, float coeffBlueG, float coeffBlueH,
			float coeffCyanA, float coeffCyanB, float coeffCyanC, float coeffCyanD,
			float coeffCyanE, float coeffMagentaA, float coeffMagentaB, float coeffMagentaC,
			float coeffMagentaD, float coeffBlackA, float coeffBlackB, float coeffBlackC,
			float coeffBlackD, float coeffLumaA, float coeffLumaB, float coeffLumaC,
			float coeffLumaD, float coeffLumaE) {
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.channelCount = channelCount;

		// Any name other than the first four entries maps to mode 4. A null mode throws
		// NullPointerException.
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
		// Get the models and the buffer data of the five input images.
		this.inputModel1 = ((BufferedImage)redInput[1]).getSampleModel();
		this.inputBuffer1 = ((BufferedImage)redInput[1]).getRaster().getDataBuffer();
		this.inputModel2 = ((BufferedImage)greenInput[1]).getSampleModel();
		this.inputBuffer2 = ((BufferedImage)greenInput[1]).getRaster().getDataBuffer();
		this.inputModel3 = ((BufferedImage)blueInput[1]).getSampleModel();
		this.inputBuffer3 = ((BufferedImage)blueInput[1]).getRaster().getDataBuffer();
		this.inputModel4 = ((BufferedImage)cyanInput[1]).getSampleModel();
		this.inputBuffer4 = ((BufferedImage)cyanInput[1]).getRaster().getDataBuffer();
		this.inputModel5 = ((BufferedImage)magentaInput[1]).getSampleModel();
		this.inputBuffer5 = ((BufferedImage)magentaInput[1]).getRaster().getDataBuffer();

		// Get the sample model and the data buffer of the output image.
		this.outputModel = outputImage.getSampleModel();
		// Results go straight into this buffer through the sample model, so workers with disjoint
		// row ranges touch disjoint samples. The output needs at least three bands, since band 2
		// is written.
		this.outputBuffer = outputImage.getRaster().getDataBuffer();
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

		this.coeffGreenA = coeffGreenA;
		this.coeffGreenB = coeffGreenB;
		this.coeffGreenC = coeffGreenC;
		this.coeffGreenD = coeffGreenD;
		this.coeffGreenE = coeffGreenE;
		this.coeffGreenF = coeffGreenF;
		this.coeffGreenG = coeffGreenG;
		this.coeffGreenH = coeffGreenH;

		this.coeffBlueA = coeffBlueA;
		this.coeffBlueB = coeffBlueB;
		this.coeffBlueC = coeffBlueC;
		this.coeffBlueD = coeffBlueD;
		this.coeffBlueE = coeffBlueE;
		this.coeffBlueF = coeffBlueF;
		this.coeffBlueG = coeffBlueG;
		this.coeffBlueH = coeffBlueH;

		this.coeffCyanA = coeffCyanA;
		this.coeffCyanB = coeffCyanB;
		this.coeffCyanC = coeffCyanC;
		this.coeffCyanD = coeffCyanD;
		this.coeffCyanE = coeffCyanE;

		this.coeffMagentaA = coeffMagentaA;
		this.coeffMagentaB = coeffMagentaB;
		this.coeffMagentaC = coeffMagentaC;
		this.coeffMagentaD = coeffMagentaD;

		this.coeffBlackA = coeffBlackA;
		this.coeffBlackB = coeffBlackB;
		this.coeffBlackC = coeffBlackC;
		this.coeffBlackD = coeffBlackD;

		this.coeffLumaA = coeffLumaA;
		this.coeffLumaB = coeffLumaB;
		this.coeffLumaC = coeffLumaC;
		this.coeffLumaD = coeffLumaD;
		this.coeffLumaE = coeffLumaE;
	}	// ImageRgbWorker constructor

	@Override
	public void run() {
		float colorScale, redContrib, greenContrib, blueContrib, cyanContrib, magentaContrib;
		float appliedRed, appliedGreen, appliedBlue, appliedCyan, appliedMagenta;
		float rawScaleRed, rawScaleGreen, rawScaleBlue, rawScaleCyan, rawScaleMagenta;
		float rawOffRed, rawOffGreen, rawOffBlue, rawOffCyan, rawOffMagenta, maxChroma, minChroma;
		float redR, redG, redB, redLum, greenR, greenG, greenB, greenLum, blueR, blueG, blueB, blueLum;
		float cyanR, cyanG, cyanB, cyanLum, magentaR, magentaG, magentaB, magentaLum;
		// Reused for every pixel. All three entries are rewritten before each use.
		float[] outColor = new float[3];
		int counter;
		boolean applyLowScale, applyHighScale;

		// Mode 0 uses the mean of the inputs' second coefficients, the other modes the fallback level.
		if (mode == 0) {
			// The literal 5 is promoted, so this is float division of the five position 2 values.
			// For example, 0.1, 0.2, 0.3, 0.2 and 0.2 give a level of 0.2.
			colorScale = (coeffRedB + coeffGreenD + coeffBlueD + coeffCyanD + coeffBlackC) / 5;
		} else {
			colorScale = fallbackLevel;	// fallback data value
		}

		// Combine coefficients to eliminate constant multiplications.
		redContrib = coeffRedA * coeffRedB;
		greenContrib = coeffGreenC * coeffGreenD;
		blueContrib = coeffBlueC * coeffBlueD;
		cyanContrib = coeffCyanC * coeffCyanD;
		magentaContrib = coeffBlackB * coeffBlackC;
		// A zero divisor gives infinity or NaN instead of an exception.
		rawScaleRed = scale / coeffRedC;
		rawScaleGreen = scale / coeffGreenE;
		rawScaleBlue = scale / coeffBlueE;
		rawScaleCyan = scale / coeffCyanE;
		rawScaleMagenta = scale / coeffBlackD;
		rawOffRed = colorScale / coeffRedB;
		rawOffGreen = colorScale / coeffGreenD;
		rawOffBlue = colorScale / coeffBlueD;
		rawOffCyan = colorScale / coeffCyanD;
		rawOffMagenta = colorScale / coeffBlackC;

		// The interval counts rows, not pixels. The check fires once every 50 rows, at the first
		// column of that row, and never for ranges of 50 rows or fewer.
		counter = startIndex + 50;
		applyLowScale = (mode == 3 || mode == 4);
		applyHighScale = (mode == 2 || mode == 4);
		// Same bounds as in FloatRgbWorker. For example, level 0.2 and scale 0.01 give maxChroma
		// 0.2 and minChroma 0.12.
		maxChroma = (colorScale < 0) ? 0 : colorScale;
		minChroma = ((colorScale - scale * 8.0f) < 0) ? 0 : (colorScale - scale * 8.0f);

		for (int ix = startIndex ; ix < endIndex; ix++) {
			for (int jx = 0 ; jx < channelCount; jx++) {
				// Check if the specific worker thread must be interrupted.
				if (ix >= counter) {
					// Thread.interrupted clears the interrupt status. Returning leaves this and
					// all later rows of the range unwritten.
					if (Thread.interrupted())
						return;
					counter += 50;	// next interval
				}

				// Get the data value for the input (specific color channel) image.
				appliedRed = inputModel1.getSampleFloat(jx, ix, 0, inputBuffer1);
				appliedGreen = inputModel2.getSampleFloat(jx, ix, 0, inputBuffer2);
				appliedBlue = inputModel3.getSampleFloat(jx, ix, 0, inputBuffer3);
				appliedCyan = inputModel4.getSampleFloat(jx, ix, 0, inputBuffer4);
				appliedMagenta = inputModel5.getSampleFloat(jx, ix, 0, inputBuffer5);

				// If all five samples are zero, the pixel is skipped and its output samples keep
				// their prior values. NaN counts as non-zero.
				if ((appliedRed != 0.0f) || (appliedGreen != 0.0f) || (appliedBlue != 0.0f) ||
						(appliedCyan != 0.0f) || (appliedMagenta != 0.0f)) {
					// Scale each input value.
					appliedRed = ColorMath.scaleAboveOffset(appliedRed, redContrib, coeffGreenA);
					appliedGreen = ColorMath.scaleAboveOffset(appliedGreen, greenContrib, coeffBlueA);
					appliedBlue = ColorMath.scaleAboveOffset(appliedBlue, blueContrib, coeffCyanA);
					appliedCyan = ColorMath.scaleAboveOffset(appliedCyan, cyanContrib, coeffMagentaD);
					appliedMagenta = ColorMath.scaleAboveOffset(appliedMagenta, magentaContrib, coeffLumaD);

					// Contributions of the first input to R, G, B and luminance.
					redR = ColorMath.applyScaleAndOffset(appliedRed, coeffRedD, applyLowScale, rawScaleRed,
						applyHighScale, rawOffRed, coeffRedB, colorScale);
					redG = ColorMath.applyScaleAndOffset(appliedRed, coeffRedE, applyLowScale, rawScaleRed,
						applyHighScale, rawOffRed, coeffRedB, colorScale);
					redB = ColorMath.applyScaleAndOffset(appliedRed, coeffRedF, applyLowScale, rawScaleRed,
						applyHighScale, rawOffRed, coeffRedB, colorScale);
					// The luminance call takes no channel weight. Block position 8 weights it in
					// the chroma step below.
					redLum = ColorMath.applyScaleAndOffsetShort(appliedRed, applyLowScale, rawScaleRed,
							applyHighScale, rawOffRed, coeffRedB, colorScale);

					// Contributions of the second input to R, G, B and luminance.
					greenR = ColorMath.applyScaleAndOffset(appliedGreen, coeffGreenF, applyLowScale,
						rawScaleGreen, applyHighScale, rawOffGreen, coeffGreenD, colorScale);
					greenG = ColorMath.applyScaleAndOffset(appliedGreen, coeffGreenG, applyLowScale,
						rawScaleGreen, applyHighScale, rawOffGreen, coeffGreenD, colorScale);
					greenB = ColorMath.applyScaleAndOffset(appliedGreen, coeffGreenH, applyLowScale,
						rawScaleGreen, applyHighScale, rawOffGreen, coeffGreenD, colorScale);
					greenLum = ColorMath.applyScaleAndOffsetShort(appliedGreen, applyLowScale, rawScaleGreen,
						applyHighScale, rawOffGreen, coeffGreenD, colorScale);

					// Contributions of the third input to R, G, B and luminance.
					blueR = ColorMath.applyScaleAndOffset(appliedBlue, coeffBlueF, applyLowScale, rawScaleBlue,
						applyHighScale, rawOffBlue, coeffBlueD, colorScale);
					blueG = ColorMath.applyScaleAndOffset(appliedBlue, coeffBlueG, applyLowScale, rawScaleBlue,
						applyHighScale, rawOffBlue, coeffBlueD, colorScale);
					blueB = ColorMath.applyScaleAndOffset(appliedBlue, coeffBlueH, applyLowScale, rawScaleBlue,
						applyHighScale, rawOffBlue, coeffBlueD, colorScale);
					blueLum = ColorMath.applyScaleAndOffsetShort(appliedBlue, applyLowScale, rawScaleBlue,
						applyHighScale, rawOffBlue, coeffBlueD, colorScale);

					// Contributions of the fourth input to R, G, B and luminance.
					cyanR = ColorMath.applyScaleAndOffset(appliedCyan, coeffMagentaA, applyLowScale,
						rawScaleCyan, applyHighScale, rawOffCyan, coeffCyanD, colorScale);
					cyanG = ColorMath.applyScaleAndOffset(appliedCyan, coeffMagentaB, applyLowScale,
						rawScaleCyan, applyHighScale, rawOffCyan, coeffCyanD, colorScale);
					cyanB = ColorMath.applyScaleAndOffset(appliedCyan, coeffMagentaC, applyLowScale,
						rawScaleCyan, applyHighScale, rawOffCyan, coeffCyanD, colorScale);
					cyanLum = ColorMath.applyScaleAndOffsetShort(appliedCyan, applyLowScale, rawScaleCyan,
						applyHighScale, rawOffCyan, coeffCyanD, colorScale);

					// Contributions of the fifth input to R, G, B and luminance.
					magentaR = ColorMath.applyScaleAndOffset(appliedMagenta, coeffLumaA, applyLowScale,
						rawScaleMagenta, applyHighScale, rawOffMagenta, coeffBlackC, colorScale);
					magentaG = ColorMath.applyScaleAndOffset(appliedMagenta, coeffLumaB, applyLowScale,
						rawScaleMagenta, applyHighScale, rawOffMagenta, coeffBlackC, colorScale);
					magentaB = ColorMath.applyScaleAndOffset(appliedMagenta, coeffLumaC, applyLowScale,
						rawScaleMagenta, applyHighScale, rawOffMagenta, coeffBlackC, colorScale);
					magentaLum = ColorMath.applyScaleAndOffsetShort(appliedMagenta, applyLowScale, rawScaleMagenta,
						applyHighScale, rawOffMagenta, coeffBlackC, colorScale);

					// Each output channel is the sum of all input contributions plus the level.

					// Red color channel
					outColor[0] = redR + greenR + blueR + cyanR + magentaR + colorScale;

					// Green color channel
					outColor[1] = redG + greenG + blueG + cyanG + magentaG + colorScale;

					// Blue color channel
					outColor[2] = redB + greenB + blueB + cyanB + magentaB + colorScale;

					// apply the chroma overlay, if necessary
					if (applyOverlay)
						ColorMath.adjustChroma(outColor, (redLum + colorScale) * coeffGreenB + (greenLum + colorScale) * coeffBlueB +
								 (blueLum + colorScale) * coeffCyanB + (cyanLum + colorScale) * coeffBlackA +
								 (magentaLum + colorScale) * coeffLumaE, overlayStrength,
								maxChroma, minChroma, scale);	// Adjust chromaticity

					// Check if the max. value (white) is exceeded and ensure it is not lower than black.
					outputModel.setSample(jx, ix, 0, clampValue(outColor[0], maxLevel), outputBuffer);
					// Integer-typed output buffers cast the float sample to int, so after clamping
					// the fraction is dropped.
					outputModel.setSample(jx, ix, 1, clampValue(outColor[1], maxLevel), outputBuffer);
					outputModel.setSample(jx, ix, 2, clampValue(outColor[2], maxLevel), outputBuffer);

				}	// end if at least one value is relevant (non-zero)
			}	// end for jx: for each column
		}	// end for ix: traverse the assigned rows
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
		// This runs after the upper check, so a negative rMax turns every value into 0. NaN fails
		// both tests and is returned unchanged.
		if (imageData < 0.0f)
			imageData = 0.0f;	// logical minimum (black) -> set to zero

		return imageData;
	}	// clampValue

}	// ImageRgbWorker class
