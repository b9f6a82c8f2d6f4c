package com.dalrivio.combineRGB;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.SampleModel;

/**
 * Combines nine single-band layers into the three bands of the output image, for rows startRow
 * (inclusive) to endRow (exclusive) across the full width. Several tasks writing one output should
 * be given non-overlapping row ranges, because each writes its rows directly.
 */
public class RgbCombineTask implements Runnable {
	private final int startRow;
	private final int endRow;
	private final int width;
	private final int modeIndex;
	private final boolean blendEnabled;
	private final SampleModel layer0Model;
	private final SampleModel layer1Model;
	private final SampleModel layer2Model;
	private final SampleModel layer3Model;
	private final SampleModel layer4Model;
	private final SampleModel layer5Model;
	private final SampleModel layer6Model;
	private final SampleModel layer7Model;
	private final SampleModel layer8Model;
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
	private final float baseValue;
	private final float scaleValue;
	private final float blendValue;
	private final float maxValue;
	final float ch0Param0;
	final float ch0Param1;
	final float ch0Divisor;
	final float ch0Param2;
	final float ch0Param3;
	final float ch0Param4;
	final float ch0Param5;
	final float ch0Weight;
	final float ch1Param0;
	final float ch1Divisor;
	final float ch1Param1;
	final float ch1Param2;
	final float ch1Param3;
	final float ch1Param4;
	final float ch1Weight;
	final float ch1Weight2;
	final float ch2Param0;
	final float ch2Divisor;
	final float ch2Param1;
	final float ch2Param2;
	final float ch2Param3;
	final float ch2Param4;
	final float ch2Weight;
	final float ch2Weight2;
	final float ch2Param5;
	final float ch2Param6;
	final float ch3Param0;
	final float ch3Param1;
	final float ch3Param2;
	final float ch3Param3;
	final float ch3Weight;
	final float ch3Weight2;
	final float ch4Param0;
	final float ch4Divisor;
	final float ch4Param1;
	final float ch4Param2;
	final float ch4Param3;
	final float ch4Param4;
	final float ch4Weight;
	final float ch4Weight2;
	final float ch5Param0;
	final float ch5Divisor;
	final float ch5Param1;
	final float ch5Param2;
	final float ch5Param3;
	final float ch5Param4;
	final float ch5Weight;
	final float ch5Weight2;
	final float ch6Param0;
	final float ch6Divisor;
	final float ch6Param1;
	final float ch6Param2;
	final float ch6Param3;
	final float ch6Param4;
	final float ch6Weight;
	final float ch6Weight2;
	final float ch7Param0;
	final float ch7Divisor;
	final float ch7Param1;
	final float ch7Param2;
	final float ch7Param3;
	final float ch7Param4;
	final float ch7Weight;
	final float ch7Weight2;
	final float ch8Param0;
	final float ch8Divisor;
	final float ch8Param1;
	final float ch8Param2;
	final float ch8Param3;
	final float ch8Param4;
	final float ch8Weight;
	final float ch8Weight2;

	/**
	 * Element 1 of each layer array must be a BufferedImage, or the cast throws
	 * ClassCastException. The data buffers are taken from the images' rasters, so run() writes
	 * straight into outputImage.
	 */
	public RgbCombineTask(int startRow, int endRow, int width, String modeName, boolean blendEnabled, Object[] layer0,
			Object[] layer1, Object[] layer2, Object[] layer3,
			Object[] layer4, Object[] layer5, Object[] layer6, Object[] layer7, Object[] layer8, BufferedImage outputImage, float baseValue,
			float scaleValue, float blendValue, float maxValue, float ch0Param0, float ch0Param1, float ch0Divisor, float ch0Param2, float ch0Param3, float ch0Param4, float ch0Param5,
			float ch0Weight, float ch1Param0, float ch1Divisor, float ch1Param1, float ch1Param2, float ch1Param3, float ch1Param4, float ch1Weight, float ch1Weight2, float ch2Param0, float ch2Divisor,
			float ch2Param1, float ch2Param2, float ch2Param3, float ch2Param4, float ch2Weight, float ch2Weight2, float ch2Param5, float ch2Param6, float ch3Param0, float ch3Param1, float ch3Param2,
			float ch3Param3, float ch3Weight, float ch3Weight2, float ch4Param0, float ch4Divisor, float ch4Param1, float ch4Param2, float ch4Param3, float ch4Param4, float ch4Weight,
			float ch4Weight2, float ch5Param0, float ch5Divisor, float ch5Param1, float ch5Param2, float ch5Param3, float ch5Param4, float ch5Weight, float ch5Weight2, float ch6Param0, float ch6Divisor,
			float ch6Param1, float ch6Param2, float ch6Param3, float ch6Param4, float ch6Weight, float ch6Weight2, float ch7Param0, float ch7Divisor, float ch7Param1, float ch7Param2,
			float ch7Param3, float ch7Param4, float ch7Weight, float ch7Weight2, float ch8Param0, float ch8Divisor, float ch8Param1, float ch8Param2, float ch8Param3, float ch8Param4,
			float ch8Weight, float ch8Weight2) {
		this.startRow = startRow;
		this.endRow = endRow;
		this.width = width;
		// Any name that matches none of the first four mode names, spelling or case included,
		// falls through to mode 4. A null modeName throws NullPointerException here.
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
		this.outputModel = outputImage.getSampleModel();
		this.outputBuffer = outputImage.getRaster().getDataBuffer();
		this.baseValue = baseValue;
		this.scaleValue = scaleValue;
		this.blendValue = blendValue;
		this.maxValue = maxValue;
		this.ch0Param0 = ch0Param0;
		this.ch0Param1 = ch0Param1;
		this.ch0Divisor = ch0Divisor;
		this.ch0Param2 = ch0Param2;
		this.ch0Param3 = ch0Param3;
		this.ch0Param4 = ch0Param4;
		this.ch0Param5 = ch0Param5;
		this.ch0Weight = ch0Weight;
		this.ch1Param0 = ch1Param0;
		this.ch1Divisor = ch1Divisor;
		this.ch1Param1 = ch1Param1;
		this.ch1Param2 = ch1Param2;
		this.ch1Param3 = ch1Param3;
		this.ch1Param4 = ch1Param4;
		this.ch1Weight = ch1Weight;
		this.ch1Weight2 = ch1Weight2;
		this.ch2Param0 = ch2Param0;
		this.ch2Divisor = ch2Divisor;
		this.ch2Param1 = ch2Param1;
		this.ch2Param2 = ch2Param2;
		this.ch2Param3 = ch2Param3;
		this.ch2Param4 = ch2Param4;
		this.ch2Weight = ch2Weight;
		this.ch2Weight2 = ch2Weight2;
		this.ch2Param5 = ch2Param5;
		this.ch2Param6 = ch2Param6;
		this.ch3Param0 = ch3Param0;
		this.ch3Param1 = ch3Param1;
		this.ch3Param2 = ch3Param2;
		this.ch3Param3 = ch3Param3;
		this.ch3Weight = ch3Weight;
		this.ch3Weight2 = ch3Weight2;
		this.ch4Param0 = ch4Param0;
		this.ch4Divisor = ch4Divisor;
		this.ch4Param1 = ch4Param1;
		this.ch4Param2 = ch4Param2;
		this.ch4Param3 = ch4Param3;
		this.ch4Param4 = ch4Param4;
		this.ch4Weight = ch4Weight;
		this.ch4Weight2 = ch4Weight2;
		this.ch5Param0 = ch5Param0;
		this.ch5Divisor = ch5Divisor;
		this.ch5Param1 = ch5Param1;
		this.ch5Param2 = ch5Param2;
		this.ch5Param3 = ch5Param3;
		this.ch5Param4 = ch5Param4;
		this.ch5Weight = ch5Weight;
		this.ch5Weight2 = ch5Weight2;
		this.ch6Param0 = ch6Param0;
		this.ch6Divisor = ch6Divisor;
		this.ch6Param1 = ch6Param1;
		this.ch6Param2 = ch6Param2;
		this.ch6Param3 = ch6Param3;
		this.ch6Param4 = ch6Param4;
		this.ch6Weight = ch6Weight;
		this.ch6Weight2 = ch6Weight2;
		this.ch7Param0 = ch7Param0;
		this.ch7Divisor = ch7Divisor;
		this.ch7Param1 = ch7Param1;
		this.ch7Param2 = ch7Param2;
		this.ch7Param3 = ch7Param3;
		this.ch7Param4 = ch7Param4;
		this.ch7Weight = ch7Weight;
		this.ch7Weight2 = ch7Weight2;
		this.ch8Param0 = ch8Param0;
		this.ch8Divisor = ch8Divisor;
		this.ch8Param1 = ch8Param1;
		this.ch8Param2 = ch8Param2;
		this.ch8Param3 = ch8Param3;
		this.ch8Param4 = ch8Param4;
		this.ch8Weight = ch8Weight;
		this.ch8Weight2 = ch8Weight2;
	}

	@Override
	public void run() {
		float param0;
		// Mode 0 derives the offset as the plain mean of the nine per-channel base values: all set
		// to 100 gives 100; eight at 100 and one at 190 gives 110. Every other mode uses
		// baseValue.
		if (this.modeIndex == 0)
			param0 = (this.ch0Param1 + this.ch1Divisor + this.ch2Divisor + this.ch2Param6 + this.ch4Divisor + this.ch5Divisor + this.ch6Divisor + this.ch7Divisor + this.ch8Divisor) / 9.0F;
		else {
			param0 = this.baseValue;
		}
		float ch0Factor = this.ch0Param0 * this.ch0Param1;
		float ch1Factor = this.ch1Param0 * this.ch1Divisor;
		float ch2Factor = this.ch2Param0 * this.ch2Divisor;
		// Channel 3 takes its factor from ch2Param5 and ch2Param6, and ch2Param6 is also its base
		// divisor and offset argument below. Channel 0 likewise pairs ch0Param0 with ch0Param1 and
		// uses ch0Divisor only for its scale ratio. Keep these pairings the same in the factor,
		// ratio and per-pixel lines when editing any one of them.
		float ch3Factor = this.ch2Param5 * this.ch2Param6;
		float ch4Factor = this.ch4Param0 * this.ch4Divisor;
		float ch5Factor = this.ch5Param0 * this.ch5Divisor;
		float ch6Factor = this.ch6Param0 * this.ch6Divisor;
		float ch7Factor = this.ch7Param0 * this.ch7Divisor;
		float ch8Factor = this.ch8Param0 * this.ch8Divisor;
		// Float division: a zero divisor gives infinity or NaN, not an exception. These ratios are
		// computed in every mode, even when the flags below keep them out of use.
		float ch0ScaleRatio = this.scaleValue / this.ch0Divisor;
		float ch1ScaleRatio = this.scaleValue / this.ch1Param1;
		float ch2ScaleRatio = this.scaleValue / this.ch2Param1;
		float ch3ScaleRatio = this.scaleValue / this.ch3Param0;
		float ch4ScaleRatio = this.scaleValue / this.ch4Param1;
		float ch5ScaleRatio = this.scaleValue / this.ch5Param1;
		float ch6ScaleRatio = this.scaleValue / this.ch6Param1;
		float ch7ScaleRatio = this.scaleValue / this.ch7Param1;
		float ch8ScaleRatio = this.scaleValue / this.ch8Param1;
		float ch0BaseRatio = param0 / this.ch0Param1;
		float ch1BaseRatio = param0 / this.ch1Divisor;
		float ch2BaseRatio = param0 / this.ch2Divisor;
		float ch3BaseRatio = param0 / this.ch2Param6;
		float ch4BaseRatio = param0 / this.ch4Divisor;
		float ch5BaseRatio = param0 / this.ch5Divisor;
		float ch6BaseRatio = param0 / this.ch6Divisor;
		float ch7BaseRatio = param0 / this.ch7Divisor;
		float ch8BaseRatio = param0 / this.ch8Divisor;
		// Reused for every pixel. All three elements are overwritten before use, so nothing
		// carries over from the previous pixel.
		float[] rgb = new float[3];
		// rows at which the thread is checked for interruption
		int nextCheckRow = this.startRow + 50;
		// Mode-to-flag table: modes 0 and 1 use neither ratio, 2 only the base ratio, 3 only the
		// scale ratio, 4 both. Any unrecognised mode name also lands on 4.
		boolean applyScaleRatio = this.modeIndex == 3 || this.modeIndex == 4;
		boolean applyBaseRatio = this.modeIndex == 2 || this.modeIndex == 4;
		float baseFloor;
		// baseFloor is param0 clamped at zero from below, e.g. -5 becomes 0 and 40 stays 40.
		if (param0 < 0.0F) {
			baseFloor = 0.0F;
		} else
			baseFloor = param0;
		float reducedBaseFloor;
		// reducedBaseFloor = max(param0 - 8 * scaleValue, 0). For example, param0 100 and
		// scaleValue 10 give 20; param0 50 with the same scale gives 0.
		if (param0 - 8.0F * this.scaleValue < 0.0F) {
			reducedBaseFloor = 0.0F;
		} else
			reducedBaseFloor = param0 - 8.0F * this.scaleValue;
		int row = this.startRow;
		// Nothing runs when startRow >= endRow.
		while (row < this.endRow) {
			int col = 0;
			while (col < this.width) {
				// Checked per pixel, but it fires only when a row reaches the next 50-row mark,
				// i.e. once per 50 rows starting at startRow + 50. A range shorter than 50 rows is
				// never checked. Thread.interrupted() clears the flag. Returning leaves already
				// written rows in the output and later rows unwritten.
				if (row >= nextCheckRow) {
					if (Thread.interrupted()) {
						return;
					}
					nextCheckRow += 50;
				}
				// Only band 0 of each layer is read. Every layer must be at least width wide and
				// cover rows up to endRow - 1.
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
					// Channel 0 passes ch0Param5 as its third argument while the other channels
					// pass their chNWeight. The chNWeight2 fields are used only for the luminance
					// sum.
					sample0 = ColorMath.scaleAboveOffset(sample0, ch0Factor, this.ch0Param5);
					sample1 = ColorMath.scaleAboveOffset(sample1, ch1Factor, this.ch1Weight);
					sample2 = ColorMath.scaleAboveOffset(sample2, ch2Factor, this.ch2Weight);
					sample3 = ColorMath.scaleAboveOffset(sample3, ch3Factor, this.ch3Weight);
					sample4 = ColorMath.scaleAboveOffset(sample4, ch4Factor, this.ch4Weight);
					sample5 = ColorMath.scaleAboveOffset(sample5, ch5Factor, this.ch5Weight);
					sample6 = ColorMath.scaleAboveOffset(sample6, ch6Factor, this.ch6Weight);
					sample7 = ColorMath.scaleAboveOffset(sample7, ch7Factor, this.ch7Weight);
					sample8 = ColorMath.scaleAboveOffset(sample8, ch8Factor, this.ch8Weight);
					// Each layer yields a red, green and blue contribution from its three colour
					// parameters, plus a luminance term that uses no colour parameter.
					float ch0Red = ColorMath.applyScaleAndOffset(sample0, this.ch0Param2, applyScaleRatio, ch0ScaleRatio, applyBaseRatio, ch0BaseRatio, this.ch0Param1, param0);
					float ch0Green = ColorMath.applyScaleAndOffset(sample0, this.ch0Param3, applyScaleRatio, ch0ScaleRatio, applyBaseRatio, ch0BaseRatio, this.ch0Param1, param0);
					float ch0Blue = ColorMath.applyScaleAndOffset(sample0, this.ch0Param4, applyScaleRatio, ch0ScaleRatio, applyBaseRatio, ch0BaseRatio, this.ch0Param1, param0);
					float ch0Lum = ColorMath.applyScaleAndOffsetShort(sample0, applyScaleRatio, ch0ScaleRatio, applyBaseRatio, ch0BaseRatio, this.ch0Param1, param0);
					float ch1Red = ColorMath.applyScaleAndOffset(sample1, this.ch1Param2, applyScaleRatio, ch1ScaleRatio, applyBaseRatio, ch1BaseRatio, this.ch1Divisor, param0);
					float ch1Green = ColorMath.applyScaleAndOffset(sample1, this.ch1Param3, applyScaleRatio, ch1ScaleRatio, applyBaseRatio, ch1BaseRatio, this.ch1Divisor, param0);
					float ch1Blue = ColorMath.applyScaleAndOffset(sample1, this.ch1Param4, applyScaleRatio, ch1ScaleRatio, applyBaseRatio, ch1BaseRatio, this.ch1Divisor, param0);
					float ch1Lum = ColorMath.applyScaleAndOffsetShort(sample1, applyScaleRatio, ch1ScaleRatio, applyBaseRatio, ch1BaseRatio, this.ch1Divisor, param0);
					float ch2Red = ColorMath.applyScaleAndOffset(sample2, this.ch2Param2, applyScaleRatio, ch2ScaleRatio, applyBaseRatio, ch2BaseRatio, this.ch2Divisor, param0);
					float ch2Green = ColorMath.applyScaleAndOffset(sample2, this.ch2Param3, applyScaleRatio, ch2ScaleRatio, applyBaseRatio, ch2BaseRatio, this.ch2Divisor, param0);
					float ch2Blue = ColorMath.applyScaleAndOffset(sample2, this.ch2Param4, applyScaleRatio, ch2ScaleRatio, applyBaseRatio, ch2BaseRatio, this.ch2Divisor, param0);
					float ch2Lum = ColorMath.applyScaleAndOffsetShort(sample2, applyScaleRatio, ch2ScaleRatio, applyBaseRatio, ch2BaseRatio, this.ch2Divisor, param0);
					float ch3Red = ColorMath.applyScaleAndOffset(sample3, this.ch3Param1, applyScaleRatio, ch3ScaleRatio, applyBaseRatio, ch3BaseRatio, this.ch2Param6, param0);
					float ch3Green = ColorMath.applyScaleAndOffset(sample3, this.ch3Param2, applyScaleRatio, ch3ScaleRatio, applyBaseRatio, ch3BaseRatio, this.ch2Param6, param0);
					float ch3Blue = ColorMath.applyScaleAndOffset(sample3, this.ch3Param3, applyScaleRatio, ch3ScaleRatio, applyBaseRatio, ch3BaseRatio, this.ch2Param6, param0);
					float ch3Lum = ColorMath.applyScaleAndOffsetShort(sample3, applyScaleRatio, ch3ScaleRatio, applyBaseRatio, ch3BaseRatio, this.ch2Param6, param0);
					float ch4Red = ColorMath.applyScaleAndOffset(sample4, this.ch4Param2, applyScaleRatio, ch4ScaleRatio, applyBaseRatio, ch4BaseRatio, this.ch4Divisor, param0);
					float ch4Green = ColorMath.applyScaleAndOffset(sample4, this.ch4Param3, applyScaleRatio, ch4ScaleRatio, applyBaseRatio, ch4BaseRatio, this.ch4Divisor, param0);
					float ch4Blue = ColorMath.applyScaleAndOffset(sample4, this.ch4Param4, applyScaleRatio, ch4ScaleRatio, applyBaseRatio, ch4BaseRatio, this.ch4Divisor, param0);
					float ch4Lum = ColorMath.applyScaleAndOffsetShort(sample4, applyScaleRatio, ch4ScaleRatio, applyBaseRatio, ch4BaseRatio, this.ch4Divisor, param0);
					float ch5Red = ColorMath.applyScaleAndOffset(sample5, this.ch5Param2, applyScaleRatio, ch5ScaleRatio, applyBaseRatio, ch5BaseRatio, this.ch5Divisor, param0);
					float ch5Green = ColorMath.applyScaleAndOffset(sample5, this.ch5Param3, applyScaleRatio, ch5ScaleRatio, applyBaseRatio, ch5BaseRatio, this.ch5Divisor, param0);
					float ch5Blue = ColorMath.applyScaleAndOffset(sample5, this.ch5Param4, applyScaleRatio, ch5ScaleRatio, applyBaseRatio, ch5BaseRatio, this.ch5Divisor, param0);
					float ch5Lum = ColorMath.applyScaleAndOffsetShort(sample5, applyScaleRatio, ch5ScaleRatio, applyBaseRatio, ch5BaseRatio, this.ch5Divisor, param0);
					float ch6Red = ColorMath.applyScaleAndOffset(sample6, this.ch6Param2, applyScaleRatio, ch6ScaleRatio, applyBaseRatio, ch6BaseRatio, this.ch6Divisor, param0);
					float ch6Green = ColorMath.applyScaleAndOffset(sample6, this.ch6Param3, applyScaleRatio, ch6ScaleRatio, applyBaseRatio, ch6BaseRatio, this.ch6Divisor, param0);
					float ch6Blue = ColorMath.applyScaleAndOffset(sample6, this.ch6Param4, applyScaleRatio, ch6ScaleRatio, applyBaseRatio, ch6BaseRatio, this.ch6Divisor, param0);
					float ch6Lum = ColorMath.applyScaleAndOffsetShort(sample6, applyScaleRatio, ch6ScaleRatio, applyBaseRatio, ch6BaseRatio, this.ch6Divisor, param0);
					float ch7Red = ColorMath.applyScaleAndOffset(sample7, this.ch7Param2, applyScaleRatio, ch7ScaleRatio, applyBaseRatio, ch7BaseRatio, this.ch7Divisor, param0);
					float ch7Green = ColorMath.applyScaleAndOffset(sample7, this.ch7Param3, applyScaleRatio, ch7ScaleRatio, applyBaseRatio, ch7BaseRatio, this.ch7Divisor, param0);
					float ch7Blue = ColorMath.applyScaleAndOffset(sample7, this.ch7Param4, applyScaleRatio, ch7ScaleRatio, applyBaseRatio, ch7BaseRatio, this.ch7Divisor, param0);
					float ch7Lum = ColorMath.applyScaleAndOffsetShort(sample7, applyScaleRatio, ch7ScaleRatio, applyBaseRatio, ch7BaseRatio, this.ch7Divisor, param0);
					float ch8Red = ColorMath.applyScaleAndOffset(sample8, this.ch8Param2, applyScaleRatio, ch8ScaleRatio, applyBaseRatio, ch8BaseRatio, this.ch8Divisor, param0);
					float ch8Green = ColorMath.applyScaleAndOffset(sample8, this.ch8Param3, applyScaleRatio, ch8ScaleRatio, applyBaseRatio, ch8BaseRatio, this.ch8Divisor, param0);
					float ch8Blue = ColorMath.applyScaleAndOffset(sample8, this.ch8Param4, applyScaleRatio, ch8ScaleRatio, applyBaseRatio, ch8BaseRatio, this.ch8Divisor, param0);
					float ch8Lum = ColorMath.applyScaleAndOffsetShort(sample8, applyScaleRatio, ch8ScaleRatio, applyBaseRatio, ch8BaseRatio, this.ch8Divisor, param0);
					// The offset param0 is added once to the sum of the nine contributions, not
					// once per layer.
					rgb[0] = ch0Red + ch1Red + ch2Red + ch3Red + ch4Red + ch5Red + ch6Red + ch7Red + ch8Red + param0;
					rgb[1] = ch0Green + ch1Green + ch2Green + ch3Green + ch4Green + ch5Green + ch6Green + ch7Green + ch8Green + param0;
					rgb[2] = ch0Blue + ch1Blue + ch2Blue + ch3Blue + ch4Blue + ch5Blue + ch6Blue + ch7Blue + ch8Blue + param0;
					// The luminance is computed only when blending is on. Without blending the
					// summed colours go straight to clamping.
					if (this.blendEnabled) {
						// Each term adds param0 before weighting, so the weights' sum scales the
						// offset. Weights summing to 1 contribute exactly one param0; weights
						// summing to 2 contribute two.
						float luminance = (ch0Lum + param0) * this.ch0Weight + (ch1Lum + param0) * this.ch1Weight2 + (ch2Lum + param0) * this.ch2Weight2 + (ch3Lum + param0) * this.ch3Weight2 + (ch4Lum + param0) * this.ch4Weight2
								+ (ch5Lum + param0) * this.ch5Weight2 + (ch6Lum + param0) * this.ch6Weight2 + (ch7Lum + param0) * this.ch7Weight2 + (ch8Lum + param0) * this.ch8Weight2;
						ColorMath.adjustChroma(rgb, luminance, this.blendValue, baseFloor, reducedBaseFloor, this.scaleValue);
					}
					// Each band is clamped to the range 0 to maxValue before storage. For example,
					// with maxValue 65535, a value of 70000 is stored as 65535 and -3 as 0.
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
	 * Upper bound is applied before the lower one, so a negative maxValue yields 0. NaN fails both
	 * comparisons and is returned unchanged.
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
