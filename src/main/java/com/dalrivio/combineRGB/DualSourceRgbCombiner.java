/*
 * Combines two single-band images into the first three bands of a target BufferedImage, scanning a
 * block of rows so that several Runnables can each take a separate row range. Each pixel where
 * either source sample is nonzero goes through the same chain as the array combiners.
 * ColorMath.scaleAboveOffset reshapes each sample, and ColorMath.applyScaleAndOffset turns it into
 * three channel contributions. These are summed with a background level, optionally passed through
 * ColorMath.adjustChroma, then clamped to 0..limitHigh. All reads and writes go through cached
 * SampleModel and DataBuffer pairs rather than through the images.
 */
package com.dalrivio.combineRGB;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.SampleModel;

public class DualSourceRgbCombiner
implements Runnable
{
	private final int startRow;
	private final int endRow;
	private final int width;
	private final int mode;
	private final boolean applyHighlight;

	private final SampleModel sourceModelA;
	private final SampleModel sourceModelB;
	/**
	 * The target is written through this model in bands 0, 1 and 2, so the target image needs at
	 * least three bands. Each source is read only from band 0.
	 */
	private final SampleModel targetModel;

	private final DataBuffer sourceBufferA;
	private final DataBuffer sourceBufferB;
	private final DataBuffer targetBuffer;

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

	public DualSourceRgbCombiner(int startRow, int endRow, int width, String normalization, boolean applyHighlight,
									Object[] sourceA, Object[] sourceB, BufferedImage newRgb, float fallbackLevel,
									float scale, float limitLow, float limitHigh,
									float redGain, float redBase, float redDivisor, float redOffset,
									float greenOffset, float greenTarget, float greenCurve, float greenWeight,
									float blueGain, float blueBase, float blueDivisor, 
									float blueOffsetA, float blueOffsetB, float blueOffsetC, float blueCurve, float blueWeight)
	{
		this.startRow = startRow; 
		this.endRow = endRow;
		// Columns 0 to width-1 are scanned for every row in startRow..endRow-1, so width and the
		// row range must fit inside all three images.
		this.width = width;
		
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

		// Cache the sample models and data buffers of the sources and the target.
		sourceModelA = ((BufferedImage)sourceA[1]).getSampleModel();
		sourceBufferA = ((BufferedImage)sourceA[1]).getRaster().getDataBuffer();

		sourceModelB = ((BufferedImage)sourceB[1]).getSampleModel();
		sourceBufferB = ((BufferedImage)sourceB[1]).getRaster().getDataBuffer();

		targetModel = newRgb.getSampleModel(); 
		targetBuffer = newRgb.getRaster().getDataBuffer(); 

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
			// In mode 0 the background is the mean of the two bases; for example, 0.2 and 0.4 give
			// 0.3. All other modes take fallbackLevel as given.
			background = (redBase+blueBase)/2.0f;
		}
		else 
		{
			background = fallbackLevel;
		}

		// Precompute following loop to save time.
		float redMultiplier = redGain * redBase;
		float greenMultiplier = blueGain * blueBase;

		float scaleRed = scale/redDivisor;
		// Float division: a zero divisor here, or a zero base in the offsets below, produces
		// Infinity or NaN instead of throwing, and that value reaches every written pixel.
		float scaleGreen = scale/blueDivisor;

		float offsetRed = background/redBase;
		float offsetGreen = background/blueBase;

		float[] rgbPixels = new float[3];

		// Threading
		// Check every 50 rows if thread should die
		int threadPoll = startRow+50;

		boolean isNormalization = (mode == 3 || mode == 4);
		// Modes 3 and 4 enable normalization, and modes 2 and 4 enable blending. Modes 0 and 1
		// enable neither and differ only in how the background was chosen.
		boolean isBlend = (mode == 2 || mode == 4); 
		float darkFloor = (background<0)? 0 : background;
		// Example: background 0.3 and scale 0.025 give 0.3 - 0.2 = 0.1. Any scale above
		// background/8 floors this at 0.
		float headroom = (background-8.0f*scale<0)? 0 : background - 8.0f*scale;

		for (int y=startRow; y<endRow; y++)
		{
			for (int x=0; x<width; x++) 
			{
				// Check for cancel every 50 rows of scanning.
				if (y >= threadPoll)
				{
					// Thread.interrupted clears the flag. Rows finished before the return keep
					// their written values.
					if (Thread.interrupted()) return;
					threadPoll+=50;
				}

				float redSample = sourceModelA.getSampleFloat(x, y, 0, sourceBufferA);
				float greenSample = sourceModelB.getSampleFloat(x, y, 0, sourceBufferB);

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
						// Each alpha term has background added back before its weight. The
						// contents of rgbPixels after adjustChroma are what get clamped and
						// stored.
						float a = (redAlpha + background)*greenWeight + (greenAlpha + background)*blueWeight;
						ColorMath.adjustChroma(rgbPixels, a, limitLow, darkFloor, headroom, scale);
					}
					// Pixels skipped for being zero in both sources are never written, so the
					// target keeps whatever those pixels held before.
					targetModel.setSample(x, y, 0, clamp(rgbPixels[0], limitHigh), targetBuffer);	
					targetModel.setSample(x, y, 1, clamp(rgbPixels[1], limitHigh), targetBuffer);
					targetModel.setSample(x, y, 2, clamp(rgbPixels[2], limitHigh), targetBuffer);
				}
			}
		}
	}

	/**
	 * Upper bound applied before the lower one, so a negative limitHigh yields 0. A NaN input
	 * passes both comparisons and comes back as NaN.
	 */
	private float clamp(float v, float limitHigh)
	{
		if (v > limitHigh) v = limitHigh;
		if (v < 0) v = 0; 
		return v;
	}

}
