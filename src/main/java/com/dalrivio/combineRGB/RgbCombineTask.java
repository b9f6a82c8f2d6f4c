/*
 * Turns nine single-band layer images into the three bands of an output image, for one horizontal
 * strip of rows, as a Runnable that can run on its own thread. The constructor maps the mode name
 * to an index, caches each layer's SampleModel and DataBuffer, and stores eight parameters per
 * layer. run derives per-layer factors and ratios once, then visits every pixel of rows startRow
 * to endRow-1 and reads band 0 of each layer. Each pixel that is non-zero in some layer goes
 * through ColorMath per layer and colour, is summed with the background, is optionally passed to
 * ColorMath.adjustChroma with a weighted luminance, and is clamped into output bands 0 to 2.
 */
package com.dalrivio.combineRGB;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.SampleModel;

/**
 * Holds no mutable state besides the output buffer it writes into, and it writes only rows
 * startRow to endRow-1 of that buffer.
 */
public class RgbCombineTask implements Runnable {
	/**
	 * Rows form the half-open range startRow to endRow-1, so equal values do no work. Columns
	 * always start at 0 and end at width-1, so width must not exceed the width of any layer or of
	 * the output, or the sample model calls may throw.
	 */
	private final int startRow;
	private final int endRow;
	private final int width;
	/**
	 * 0 to 4, fixed in the constructor. 0 averages the layer bases into the background, 2 and 4
	 * turn on the base ratio, and 3 and 4 turn on the scale ratio.
	 */
	private final int modeIndex;
	private final boolean blendEnabled;
	/**
	 * Each model is paired with the buffer of the same image below, and run always reads both
	 * together. Caching them lets each pixel read go straight through SampleModel.getSampleFloat.
	 */
	private final SampleModel layer0Model;
	private final SampleModel layer1Model;
	private final SampleModel layer2Model;
	private final SampleModel layer3Model;
	private final SampleModel layer4Model;
	private final SampleModel layer5Model;
	private final SampleModel layer6Model;
	private final SampleModel layer7Model;
	private final SampleModel layer8Model;
	/**
	 * Taken from the output image's raster, so setSample in run writes straight into that image.
	 */
	private final SampleModel outputModel;
	private final DataBuffer layer0Buffer;
	private final DataBuffer layer1Buffer;
	private final DataBuffer layer2Buffer;
	private final DataBuffer layer3Buffer;
	private final DataBuffer layer4Buffer;
	private final DataBuffer layer5Buffer;
	private final DataBuffer layer6Buffer;
	private final DataBuffer layer7Buffer;
	private final DataBuffer layer8Buffer;
	private final DataBuffer outputBuffer;
	/**
	 * baseValue is the background in every mode except 0. scaleValue is divided by each layer's
	 * ScaleDivisor and also feeds the reduced floor. blendValue reaches only adjustChroma.
	 * maxValue is the upper clamp for every written sample.
	 */
	private final float baseValue;
	private final float scaleValue;
	private final float blendValue;
	private final float maxValue;
	/**
	 * Eight values per layer. Background times Base gives the offset passed to scaleAboveOffset,
	 * Base also divides the background for the base ratio, Red, Green and Blue weight that layer's
	 * three colour calls, Stretch goes to scaleAboveOffset, and LuminanceWeight is used only in
	 * the blend sum.
	 */
	final float ch0Background;
	final float ch0Base;
	final float ch0ScaleDivisor;
	final float ch0Red;
	final float ch0Green;
	final float ch0Blue;
	final float ch0Stretch;
	final float ch0LuminanceWeight;
	final float ch1Background;
	final float ch1Base;
	final float ch1ScaleDivisor;
	final float ch1Red;
	final float ch1Green;
	final float ch1Blue;
	final float ch1Stretch;
	final float ch1LuminanceWeight;
	final float ch2Background;
	final float ch2Base;
	final float ch2ScaleDivisor;
	final float ch2Red;
	final float ch2Green;
	final float ch2Blue;
	final float ch2Stretch;
	final float ch2LuminanceWeight;
	final float ch3Background;
	final float ch3Base;
	final float ch3ScaleDivisor;
	final float ch3Red;
	final float ch3Green;
	final float ch3Blue;
	final float ch3Stretch;
	final float ch3LuminanceWeight;
	final float ch4Background;
	final float ch4Base;
	final float ch4ScaleDivisor;
	final float ch4Red;
	final float ch4Green;
	final float ch4Blue;
	final float ch4Stretch;
	final float ch4LuminanceWeight;
	final float ch5Background;
	final float ch5Base;
	final float ch5ScaleDivisor;
	final float ch5Red;
	final float ch5Green;
	final float ch5Blue;
	final float ch5Stretch;
	final float ch5LuminanceWeight;
	final float ch6Background;
	final float ch6Base;
	final float ch6ScaleDivisor;
	final float ch6Red;
	final float ch6Green;
	final float ch6Blue;
	final float ch6Stretch;
	final float ch6LuminanceWeight;
	final float ch7Background;
	final float ch7Base;
	final float ch7ScaleDivisor;
	final float ch7Red;
	final float ch7Green;
	final float ch7Blue;
	final float ch7Stretch;
	final float ch7LuminanceWeight;
	final float ch8Background;
	final float ch8Base;
	final float ch8ScaleDivisor;
	final float ch8Red;
	final float ch8Green;
	final float ch8Blue;
	final float ch8Stretch;
	final float ch8LuminanceWeight;

	/**
	 * Every layer argument is an array whose element 1 must be a BufferedImage, or the cast throws
	 * ClassCastException. modeName must not be null, because equals is called on it.
	 */
	public RgbCombineTask(int startRow, int endRow, int width, String modeName, boolean blendEnabled, Object[] layer0,
			Object[] layer1, Object[] layer2, Object[] layer3,
			Object[] layer4, Object[] layer5, Object[] layer6, Object[] layer7, Object[] layer8, BufferedImage outputImage, float baseValue,
			float scaleValue, float blendValue, float maxValue, float ch0Background, float ch0Base, float ch0ScaleDivisor, float ch0Red, float ch0Green, float ch0Blue, float ch0Stretch,
			float ch0LuminanceWeight, float ch1Background, float ch1Base, float ch1ScaleDivisor, float ch1Red, float ch1Green, float ch1Blue, float ch1Stretch, float ch1LuminanceWeight, float ch2Background, float ch2Base,
			float ch2ScaleDivisor, float ch2Red, float ch2Green, float ch2Blue, float ch2Stretch, float ch2LuminanceWeight, float ch3Background, float ch3Base, float ch3ScaleDivisor, float ch3Red, float ch3Green,
			float ch3Blue, float ch3Stretch, float ch3LuminanceWeight, float ch4Background, float ch4Base, float ch4ScaleDivisor, float ch4Red, float ch4Green, float ch4Blue, float ch4Stretch,
			float ch4LuminanceWeight, float ch5Background, float ch5Base, float ch5ScaleDivisor, float ch5Red, float ch5Green, float ch5Blue, float ch5Stretch, float ch5LuminanceWeight, float ch6Background, float ch6Base,
			float ch6ScaleDivisor, float ch6Red, float ch6Green, float ch6Blue, float ch6Stretch, float ch6LuminanceWeight, float ch7Background, float ch7Base, float ch7ScaleDivisor, float ch7Red,
			float ch7Green, float ch7Blue, float ch7Stretch, float ch7LuminanceWeight, float ch8Background, float ch8Base, float ch8ScaleDivisor, float ch8Red, float ch8Green, float ch8Blue,
			float ch8Stretch, float ch8LuminanceWeight) {
		this.startRow = startRow;
		this.endRow = endRow;
		this.width = width;
		// The name is matched by equals against the first four entries of combineModes in order.
		// Any other string, a misspelled one included, gives index 4 and does not throw.
		if (modeName.equals(AstroPixelProcessor.combineModes[0])) {
			this.modeIndex = 0;
		} else if (modeName.equals(AstroPixelProcessor.combineModes[1])) {
			this.modeIndex = 1;
		} else if (modeName.equals(AstroPixelProcessor.combineModes[2])) {
			this.modeIndex = 2;
		} else if (modeName.equals(AstroPixelProcessor.combineModes[3])) {
			this.modeIndex = 3;
		} else {
			this.modeIndex = 4;
		}
		this.blendEnabled = blendEnabled;
		// Only element 1 of each layer array is read. The raster's DataBuffer is the image's own
		// storage, so later changes to the layer image show up in what run reads.
		this.layer0Model = ((BufferedImage) layer0[1]).getSampleModel();
		this.layer0Buffer = ((BufferedImage) layer0[1]).getRaster().getDataBuffer();
		this.layer1Model = ((BufferedImage) layer1[1]).getSampleModel();
		this.layer1Buffer = ((BufferedImage) layer1[1]).getRaster().getDataBuffer();
		this.layer2Model = ((BufferedImage) layer2[1]).getSampleModel();
		this.layer2Buffer = ((BufferedImage) layer2[1]).getRaster().getDataBuffer();
		this.layer3Model = ((BufferedImage) layer3[1]).getSampleModel();
		this.layer3Buffer = ((BufferedImage) layer3[1]).getRaster().getDataBuffer();
		this.layer4Model = ((BufferedImage) layer4[1]).getSampleModel();
		this.layer4Buffer = ((BufferedImage) layer4[1]).getRaster().getDataBuffer();
		this.layer5Model = ((BufferedImage) layer5[1]).getSampleModel();
		this.layer5Buffer = ((BufferedImage) layer5[1]).getRaster().getDataBuffer();
		this.layer6Model = ((BufferedImage) layer6[1]).getSampleModel();
		this.layer6Buffer = ((BufferedImage) layer6[1]).getRaster().getDataBuffer();
		this.layer7Model = ((BufferedImage) layer7[1]).getSampleModel();
		this.layer7Buffer = ((BufferedImage) layer7[1]).getRaster().getDataBuffer();
		this.layer8Model = ((BufferedImage) layer8[1]).getSampleModel();
		this.layer8Buffer = ((BufferedImage) layer8[1]).getRaster().getDataBuffer();
		// Writes through this model and buffer land in outputImage itself. A pixel that is zero in
		// all nine layers is never written, so it keeps whatever the output image already held.
		this.outputModel = outputImage.getSampleModel();
		this.outputBuffer = outputImage.getRaster().getDataBuffer();
		this.baseValue = baseValue;
		this.scaleValue = scaleValue;
		this.blendValue = blendValue;
		this.maxValue = maxValue;
		this.ch0Background = ch0Background;
		this.ch0Base = ch0Base;
		this.ch0ScaleDivisor = ch0ScaleDivisor;
		this.ch0Red = ch0Red;
		this.ch0Green = ch0Green;
		this.ch0Blue = ch0Blue;
		this.ch0Stretch = ch0Stretch;
		this.ch0LuminanceWeight = ch0LuminanceWeight;
		this.ch1Background = ch1Background;
		this.ch1Base = ch1Base;
		this.ch1ScaleDivisor = ch1ScaleDivisor;
		this.ch1Red = ch1Red;
		this.ch1Green = ch1Green;
		this.ch1Blue = ch1Blue;
		this.ch1Stretch = ch1Stretch;
		this.ch1LuminanceWeight = ch1LuminanceWeight;
		this.ch2Background = ch2Background;
		this.ch2Base = ch2Base;
		this.ch2ScaleDivisor = ch2ScaleDivisor;
		this.ch2Red = ch2Red;
		this.ch2Green = ch2Green;
		this.ch2Blue = ch2Blue;
		this.ch2Stretch = ch2Stretch;
		this.ch2LuminanceWeight = ch2LuminanceWeight;
		this.ch3Background = ch3Background;
		this.ch3Base = ch3Base;
		this.ch3ScaleDivisor = ch3ScaleDivisor;
		this.ch3Red = ch3Red;
		this.ch3Green = ch3Green;
		this.ch3Blue = ch3Blue;
		this.ch3Stretch = ch3Stretch;
		this.ch3LuminanceWeight = ch3LuminanceWeight;
		this.ch4Background = ch4Background;
		this.ch4Base = ch4Base;
		this.ch4ScaleDivisor = ch4ScaleDivisor;
		this.ch4Red = ch4Red;
		this.ch4Green = ch4Green;
		this.ch4Blue = ch4Blue;
		this.ch4Stretch = ch4Stretch;
		this.ch4LuminanceWeight = ch4LuminanceWeight;
		this.ch5Background = ch5Background;
		this.ch5Base = ch5Base;
		this.ch5ScaleDivisor = ch5ScaleDivisor;
		this.ch5Red = ch5Red;
		this.ch5Green = ch5Green;
		this.ch5Blue = ch5Blue;
		this.ch5Stretch = ch5Stretch;
		this.ch5LuminanceWeight = ch5LuminanceWeight;
		this.ch6Background = ch6Background;
		this.ch6Base = ch6Base;
		this.ch6ScaleDivisor = ch6ScaleDivisor;
		this.ch6Red = ch6Red;
		this.ch6Green = ch6Green;
		this.ch6Blue = ch6Blue;
		this.ch6Stretch = ch6Stretch;
		this.ch6LuminanceWeight = ch6LuminanceWeight;
		this.ch7Background = ch7Background;
		this.ch7Base = ch7Base;
		this.ch7ScaleDivisor = ch7ScaleDivisor;
		this.ch7Red = ch7Red;
		this.ch7Green = ch7Green;
		this.ch7Blue = ch7Blue;
		this.ch7Stretch = ch7Stretch;
		this.ch7LuminanceWeight = ch7LuminanceWeight;
		this.ch8Background = ch8Background;
		this.ch8Base = ch8Base;
		this.ch8ScaleDivisor = ch8ScaleDivisor;
		this.ch8Red = ch8Red;
		this.ch8Green = ch8Green;
		this.ch8Blue = ch8Blue;
		this.ch8Stretch = ch8Stretch;
		this.ch8LuminanceWeight = ch8LuminanceWeight;
	}

	/**
	 * Does all work on the calling thread and returns either after the last row or early on
	 * interruption. Values that do not change per pixel are computed once before the loops.
	 */
	@Override
	public void run() {
		float background;
		// The mean of the nine bases. For example, bases 10, 20, up to 90 sum to 450, and 450 / 9
		// gives a background of 50.
		if (this.modeIndex == 0)
			background = (this.ch0Base + this.ch1Base + this.ch2Base + this.ch3Base + this.ch4Base + this.ch5Base + this.ch6Base + this.ch7Base + this.ch8Base) / 9.0F;
		else {
			background = this.baseValue;
		}
		// Offset per layer for scaleAboveOffset, e.g. ch0Background 0.5 and ch0Base 100 give 50.
		float ch0Factor = this.ch0Background * this.ch0Base;
		float ch1Factor = this.ch1Background * this.ch1Base;
		float ch2Factor = this.ch2Background * this.ch2Base;
		float ch3Factor = this.ch3Background * this.ch3Base;
		float ch4Factor = this.ch4Background * this.ch4Base;
		float ch5Factor = this.ch5Background * this.ch5Base;
		float ch6Factor = this.ch6Background * this.ch6Base;
		float ch7Factor = this.ch7Background * this.ch7Base;
		float ch8Factor = this.ch8Background * this.ch8Base;
		// Float division, so a zero divisor gives Infinity or NaN instead of throwing. For
		// example, scaleValue 2 and divisor 4 give 0.5.
		float ch0ScaleRatio = this.scaleValue / this.ch0ScaleDivisor;
		float ch1ScaleRatio = this.scaleValue / this.ch1ScaleDivisor;
		float ch2ScaleRatio = this.scaleValue / this.ch2ScaleDivisor;
		float ch3ScaleRatio = this.scaleValue / this.ch3ScaleDivisor;
		float ch4ScaleRatio = this.scaleValue / this.ch4ScaleDivisor;
		float ch5ScaleRatio = this.scaleValue / this.ch5ScaleDivisor;
		float ch6ScaleRatio = this.scaleValue / this.ch6ScaleDivisor;
		float ch7ScaleRatio = this.scaleValue / this.ch7ScaleDivisor;
		float ch8ScaleRatio = this.scaleValue / this.ch8ScaleDivisor;
		// Same float rule as above, so a zero base gives Infinity or NaN. For example, background
		// 50 and ch0Base 25 give a ratio of 2.
		float ch0BaseRatio = background / this.ch0Base;
		float ch1BaseRatio = background / this.ch1Base;
		float ch2BaseRatio = background / this.ch2Base;
		float ch3BaseRatio = background / this.ch3Base;
		float ch4BaseRatio = background / this.ch4Base;
		float ch5BaseRatio = background / this.ch5Base;
		float ch6BaseRatio = background / this.ch6Base;
		float ch7BaseRatio = background / this.ch7Base;
		float ch8BaseRatio = background / this.ch8Base;
		// Reused for every pixel. All three entries are overwritten before each use, so no value
		// carries over from one pixel to the next.
		float[] rgb = new float[3];
		// rows at which the thread is checked for interruption
		int nextCheckRow = this.startRow + 50;
		// Modes 0 and 1 set neither flag, 2 sets only the base flag, 3 sets only the scale flag,
		// and 4 sets both. Mode 0 differs from mode 1 only in how the background is chosen.
		boolean applyScaleRatio = this.modeIndex == 3 || this.modeIndex == 4;
		boolean applyBaseRatio = this.modeIndex == 2 || this.modeIndex == 4;
		float baseFloor;
		// baseFloor is background clamped at zero from below, e.g. -5 becomes 0 and 40 stays 40.
		if (background < 0.0F) {
			baseFloor = 0.0F;
		} else
			baseFloor = background;
		float reducedBaseFloor;
		// reducedBaseFloor = max(background - 8 * scaleValue, 0). For example, background 100 and
		// scaleValue 10 give 20; background 50 with the same scale gives 0.
		if (background - 8.0F * this.scaleValue < 0.0F) {
			reducedBaseFloor = 0.0F;
		} else
			reducedBaseFloor = background - 8.0F * this.scaleValue;
		int row = this.startRow;
		while (row < this.endRow) {
			int col = 0;
			while (col < this.width) {
				// True only on the first column of every 50th row, because nextCheckRow moves
				// ahead 50 rows right after the check. Thread.interrupted clears the flag, and
				// returning leaves the rest of the strip unwritten, with no sign of it to the
				// caller.
				if (row >= nextCheckRow) {
					if (Thread.interrupted()) {
						return;
					}
					nextCheckRow += 50;
				}
				// Band 0 is read from every layer, so any further bands in a layer image are
				// ignored. getSampleFloat converts from the buffer's data type to float.
				float sample0 = this.layer0Model.getSampleFloat(col, row, 0, this.layer0Buffer);
				float sample1 = this.layer1Model.getSampleFloat(col, row, 0, this.layer1Buffer);
				float sample2 = this.layer2Model.getSampleFloat(col, row, 0, this.layer2Buffer);
				float sample3 = this.layer3Model.getSampleFloat(col, row, 0, this.layer3Buffer);
				float sample4 = this.layer4Model.getSampleFloat(col, row, 0, this.layer4Buffer);
				float sample5 = this.layer5Model.getSampleFloat(col, row, 0, this.layer5Buffer);
				float sample6 = this.layer6Model.getSampleFloat(col, row, 0, this.layer6Buffer);
				float sample7 = this.layer7Model.getSampleFloat(col, row, 0, this.layer7Buffer);
				float sample8 = this.layer8Model.getSampleFloat(col, row, 0, this.layer8Buffer);
				// pixels that are empty in every layer are left untouched
				if (sample0 != 0.0F || sample1 != 0.0F || sample2 != 0.0F || sample3 != 0.0F || sample4 != 0.0F || sample5 != 0.0F || sample6 != 0.0F || sample7 != 0.0F || sample8 != 0.0F) {
					// Each layer is stretched above its offset. The chNLuminanceWeight fields are used only
					// for the luminance sum.
					sample0 = ColorMath.scaleAboveOffset(sample0, ch0Factor, this.ch0Stretch);
					sample1 = ColorMath.scaleAboveOffset(sample1, ch1Factor, this.ch1Stretch);
					sample2 = ColorMath.scaleAboveOffset(sample2, ch2Factor, this.ch2Stretch);
					sample3 = ColorMath.scaleAboveOffset(sample3, ch3Factor, this.ch3Stretch);
					sample4 = ColorMath.scaleAboveOffset(sample4, ch4Factor, this.ch4Stretch);
					sample5 = ColorMath.scaleAboveOffset(sample5, ch5Factor, this.ch5Stretch);
					sample6 = ColorMath.scaleAboveOffset(sample6, ch6Factor, this.ch6Stretch);
					sample7 = ColorMath.scaleAboveOffset(sample7, ch7Factor, this.ch7Stretch);
					sample8 = ColorMath.scaleAboveOffset(sample8, ch8Factor, this.ch8Stretch);
					// The same scale and base flags, ratios, base and background go into all three
					// colour calls of a layer. Only the colour weight differs, so a weight set the
					// same for red, green and blue passes the same arguments to each call.
					float ch0Red = ColorMath.applyScaleAndOffset(sample0, this.ch0Red, applyScaleRatio, ch0ScaleRatio, applyBaseRatio, ch0BaseRatio, this.ch0Base, background);
					float ch0Green = ColorMath.applyScaleAndOffset(sample0, this.ch0Green, applyScaleRatio, ch0ScaleRatio, applyBaseRatio, ch0BaseRatio, this.ch0Base, background);
					float ch0Blue = ColorMath.applyScaleAndOffset(sample0, this.ch0Blue, applyScaleRatio, ch0ScaleRatio, applyBaseRatio, ch0BaseRatio, this.ch0Base, background);
					// The luminance term uses applyScaleAndOffsetShort, which takes no colour
					// weight. It is only used when blending is on.
					float ch0Lum = ColorMath.applyScaleAndOffsetShort(sample0, applyScaleRatio, ch0ScaleRatio, applyBaseRatio, ch0BaseRatio, this.ch0Base, background);
					float ch1Red = ColorMath.applyScaleAndOffset(sample1, this.ch1Red, applyScaleRatio, ch1ScaleRatio, applyBaseRatio, ch1BaseRatio, this.ch1Base, background);
					float ch1Green = ColorMath.applyScaleAndOffset(sample1, this.ch1Green, applyScaleRatio, ch1ScaleRatio, applyBaseRatio, ch1BaseRatio, this.ch1Base, background);
					float ch1Blue = ColorMath.applyScaleAndOffset(sample1, this.ch1Blue, applyScaleRatio, ch1ScaleRatio, applyBaseRatio, ch1BaseRatio, this.ch1Base, background);
					float ch1Lum = ColorMath.applyScaleAndOffsetShort(sample1, applyScaleRatio, ch1ScaleRatio, applyBaseRatio, ch1BaseRatio, this.ch1Base, background);
					float ch2Red = ColorMath.applyScaleAndOffset(sample2, this.ch2Red, applyScaleRatio, ch2ScaleRatio, applyBaseRatio, ch2BaseRatio, this.ch2Base, background);
					float ch2Green = ColorMath.applyScaleAndOffset(sample2, this.ch2Green, applyScaleRatio, ch2ScaleRatio, applyBaseRatio, ch2BaseRatio, this.ch2Base, background);
					float ch2Blue = ColorMath.applyScaleAndOffset(sample2, this.ch2Blue, applyScaleRatio, ch2ScaleRatio, applyBaseRatio, ch2BaseRatio, this.ch2Base, background);
					float ch2Lum = ColorMath.applyScaleAndOffsetShort(sample2, applyScaleRatio, ch2ScaleRatio, applyBaseRatio, ch2BaseRatio, this.ch2Base, background);
					float ch3Red = ColorMath.applyScaleAndOffset(sample3, this.ch3Red, applyScaleRatio, ch3ScaleRatio, applyBaseRatio, ch3BaseRatio, this.ch3Base, background);
					float ch3Green = ColorMath.applyScaleAndOffset(sample3, this.ch3Green, applyScaleRatio, ch3ScaleRatio, applyBaseRatio, ch3BaseRatio, this.ch3Base, background);
					float ch3Blue = ColorMath.applyScaleAndOffset(sample3, this.ch3Blue, applyScaleRatio, ch3ScaleRatio, applyBaseRatio, ch3BaseRatio, this.ch3Base, background);
					float ch3Lum = ColorMath.applyScaleAndOffsetShort(sample3, applyScaleRatio, ch3ScaleRatio, applyBaseRatio, ch3BaseRatio, this.ch3Base, background);
					float ch4Red = ColorMath.applyScaleAndOffset(sample4, this.ch4Red, applyScaleRatio, ch4ScaleRatio, applyBaseRatio, ch4BaseRatio, this.ch4Base, background);
					float ch4Green = ColorMath.applyScaleAndOffset(sample4, this.ch4Green, applyScaleRatio, ch4ScaleRatio, applyBaseRatio, ch4BaseRatio, this.ch4Base, background);
					float ch4Blue = ColorMath.applyScaleAndOffset(sample4, this.ch4Blue, applyScaleRatio, ch4ScaleRatio, applyBaseRatio, ch4BaseRatio, this.ch4Base, background);
					float ch4Lum = ColorMath.applyScaleAndOffsetShort(sample4, applyScaleRatio, ch4ScaleRatio, applyBaseRatio, ch4BaseRatio, this.ch4Base, background);
					float ch5Red = ColorMath.applyScaleAndOffset(sample5, this.ch5Red, applyScaleRatio, ch5ScaleRatio, applyBaseRatio, ch5BaseRatio, this.ch5Base, background);
					float ch5Green = ColorMath.applyScaleAndOffset(sample5, this.ch5Green, applyScaleRatio, ch5ScaleRatio, applyBaseRatio, ch5BaseRatio, this.ch5Base, background);
					float ch5Blue = ColorMath.applyScaleAndOffset(sample5, this.ch5Blue, applyScaleRatio, ch5ScaleRatio, applyBaseRatio, ch5BaseRatio, this.ch5Base, background);
					float ch5Lum = ColorMath.applyScaleAndOffsetShort(sample5, applyScaleRatio, ch5ScaleRatio, applyBaseRatio, ch5BaseRatio, this.ch5Base, background);
					float ch6Red = ColorMath.applyScaleAndOffset(sample6, this.ch6Red, applyScaleRatio, ch6ScaleRatio, applyBaseRatio, ch6BaseRatio, this.ch6Base, background);
					float ch6Green = ColorMath.applyScaleAndOffset(sample6, this.ch6Green, applyScaleRatio, ch6ScaleRatio, applyBaseRatio, ch6BaseRatio, this.ch6Base, background);
					float ch6Blue = ColorMath.applyScaleAndOffset(sample6, this.ch6Blue, applyScaleRatio, ch6ScaleRatio, applyBaseRatio, ch6BaseRatio, this.ch6Base, background);
					float ch6Lum = ColorMath.applyScaleAndOffsetShort(sample6, applyScaleRatio, ch6ScaleRatio, applyBaseRatio, ch6BaseRatio, this.ch6Base, background);
					float ch7Red = ColorMath.applyScaleAndOffset(sample7, this.ch7Red, applyScaleRatio, ch7ScaleRatio, applyBaseRatio, ch7BaseRatio, this.ch7Base, background);
					float ch7Green = ColorMath.applyScaleAndOffset(sample7, this.ch7Green, applyScaleRatio, ch7ScaleRatio, applyBaseRatio, ch7BaseRatio, this.ch7Base, background);
					float ch7Blue = ColorMath.applyScaleAndOffset(sample7, this.ch7Blue, applyScaleRatio, ch7ScaleRatio, applyBaseRatio, ch7BaseRatio, this.ch7Base, background);
					float ch7Lum = ColorMath.applyScaleAndOffsetShort(sample7, applyScaleRatio, ch7ScaleRatio, applyBaseRatio, ch7BaseRatio, this.ch7Base, background);
					float ch8Red = ColorMath.applyScaleAndOffset(sample8, this.ch8Red, applyScaleRatio, ch8ScaleRatio, applyBaseRatio, ch8BaseRatio, this.ch8Base, background);
					float ch8Green = ColorMath.applyScaleAndOffset(sample8, this.ch8Green, applyScaleRatio, ch8ScaleRatio, applyBaseRatio, ch8BaseRatio, this.ch8Base, background);
					float ch8Blue = ColorMath.applyScaleAndOffset(sample8, this.ch8Blue, applyScaleRatio, ch8ScaleRatio, applyBaseRatio, ch8BaseRatio, this.ch8Base, background);
					float ch8Lum = ColorMath.applyScaleAndOffsetShort(sample8, applyScaleRatio, ch8ScaleRatio, applyBaseRatio, ch8BaseRatio, this.ch8Base, background);
					// The offset background is added once to the sum of the nine contributions, not
					// once per layer.
					rgb[0] = ch0Red + ch1Red + ch2Red + ch3Red + ch4Red + ch5Red + ch6Red + ch7Red + ch8Red + background;
					rgb[1] = ch0Green + ch1Green + ch2Green + ch3Green + ch4Green + ch5Green + ch6Green + ch7Green + ch8Green + background;
					rgb[2] = ch0Blue + ch1Blue + ch2Blue + ch3Blue + ch4Blue + ch5Blue + ch6Blue + ch7Blue + ch8Blue + background;
					// With blending off, the plain sums go straight to the clamp and adjustChroma
					// is never called.
					if (this.blendEnabled) {
						// Each term adds background before weighting, so the weights' sum scales the
						// offset. Weights summing to 1 contribute exactly one background; weights
						// summing to 2 contribute two.
						float luminance = (ch0Lum + background) * this.ch0LuminanceWeight + (ch1Lum + background) * this.ch1LuminanceWeight + (ch2Lum + background) * this.ch2LuminanceWeight + (ch3Lum + background) * this.ch3LuminanceWeight + (ch4Lum + background) * this.ch4LuminanceWeight
								+ (ch5Lum + background) * this.ch5LuminanceWeight + (ch6Lum + background) * this.ch6LuminanceWeight + (ch7Lum + background) * this.ch7LuminanceWeight + (ch8Lum + background) * this.ch8LuminanceWeight;
						// The written values are read from rgb after this call, so any change
						// adjustChroma makes to the array reaches the output. The two floors and
						// scaleValue come from values computed once per run.
						ColorMath.adjustChroma(rgb, luminance, this.blendValue, baseFloor, reducedBaseFloor, this.scaleValue);
					}
					// Each band is clamped on its own, so one band hitting maxValue does not
					// change the other two. For example, sums of 70000, 300 and -4 with maxValue
					// 65535 become 65535, 300 and 0.
					this.outputModel.setSample(col, row, 0, this.clampToLimit(rgb[0], this.maxValue), this.outputBuffer);
					this.outputModel.setSample(col, row, 1, this.clampToLimit(rgb[1], this.maxValue), this.outputBuffer);
					this.outputModel.setSample(col, row, 2, this.clampToLimit(rgb[2], this.maxValue), this.outputBuffer);
				}
				++col;
			}
			++row;
		}
	}

	/**
	 * Tests the upper limit first and zero second, so a negative maxValue always yields 0. NaN
	 * fails both comparisons and is returned unchanged. For example, 12.5 with maxValue 10 gives
	 * 10, and -3 gives 0.
	 */
	private float clampToLimit(float value, float maxValue) {
		if (value > maxValue) {
			value = maxValue;
		}
		if (value < 0.0F) {
			value = 0.0F;
		}
		return value;
	}
}
