/*
 * Combines seven single-band images into the first three bands of an output BufferedImage,
 * covering rows startRow up to endRow across width columns so the image can be split over several
 * Runnables. The constructor maps the mode name to an integer and takes each layer's SampleModel
 * and DataBuffer from the BufferedImage in element 1 of its Object array. run computes per-layer
 * constants once. For every pixel that is non-zero in some layer, it scales each layer value and
 * weights it per channel through ColorMath, sums the channels with the midpoint, can pass them to
 * ColorMath.adjustChroma, and clamps them before writing.
 */
package com.dalrivio.combineRGB;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.SampleModel;

public class CombineRgbWorker implements Runnable {

	/**
	 * Unlike CombineRgbArrayWorker, startRow and endRow here are y coordinates, and each row is
	 * visited from column 0 up to width.
	 */
	private final int startRow, endRow, width, mode;
	private final boolean applyCorrection;

	/**
	 * Every layer and the output are read and written through a SampleModel paired with its own
	 * DataBuffer. Reads take band 0 of each layer and writes fill bands 0, 1 and 2, so the output
	 * image needs at least three bands.
	 */
	private final SampleModel layerModel0, layerModel1, layerModel2, layerModel3, layerModel4, layerModel5, layerModel6, outputModel;
	private final DataBuffer layerBuffer0, layerBuffer1, layerBuffer2, layerBuffer3, layerBuffer4, layerBuffer5, layerBuffer6, outputBuffer;
	private final float baseValue, spread, offset, ceiling;

	/**
	 * Each layer uses its own group of these values: a pair multiplied for scaleAboveOffset, that
	 * call's third argument, a spread divisor, a midpoint divisor, three channel weights and a
	 * correction weight. For layer 6 these are coefAltW*coefAltX2, coefAc, coefAltY, coefAltX2,
	 * coefAltZ, coefAa, coefAb and coefAd.
	 */
	final float layerScale0, layerScale1, layerScale2, layerScale3, layerScale4, layerScale5, layerScale6, layerScale7;

	final float coefI, coefJ, coefK, coefL, coefM, coefN, coefO, coefP;
	final float coefQ, coefR, coefS, coefT, coefU, coefV, coefW, coefX;
	final float coefY, coefZ;
	final float coefAltA, coefAltB, coefAltC, coefAltD, coefAltE, coefAltF, coefAltG, coefAltH;
	final float coefAltI, coefAltJ, coefAltK, coefAltL, coefAltM, coefAltN, coefAltO, coefAltP;
	final float coefAltQ, coefAltR, coefAltS, coefAltT, coefAltU, coefAltV, coefAltW, coefAltX2;
	final float coefAltY, coefAltZ;
	final float coefAa, coefAb, coefAc, coefAd;

	public CombineRgbWorker(int startRow, int endRow, int width, String whichMode, boolean applyCorrection,
			Object[] layer0Array, Object[] layer1Array, Object[] layer2Array,
			Object[] layer3Array, Object[] layer4Array,
			Object[] layer5Array, Object[] layer6Array, BufferedImage imageOutput,
			float baseValue, float spread, float offset, float ceiling,
			float layerScale0, float layerScale1, float layerScale2, float layerScale3, float layerScale4,
			float layerScale5, float layerScale6, float layerScale7,
			float coefI, float coefJ, float coefK, float coefL, float coefM, float coefN, float coefO,
			float coefP, float coefQ, float coefR, float coefS, float coefT, float coefU, float coefV,
			float coefW, float coefX, float coefY, float coefZ, float coefAltA, float coefAltB, float coefAltC,
			float coefAltD, float coefAltE, float coefAltF, float coefAltG, float coefAltH, float coefAltI,
			float coefAltJ, float coefAltK, float coefAltL, float coefAltM, float coefAltN, float coefAltO,
			float coefAltP, float coefAltQ, float coefAltR, float coefAltS, float coefAltT, float coefAltU,
			float coefAltV, float coefAltW, float coefAltX1, float coefAltY, float coefAltZ,
			float coefAa, float coefAb,float coefAc,float coefAd
			) {
		
		this.startRow = startRow;
		this.endRow = endRow;
		this.width = width;

		// Names 0 to 3 of combineModes map to modes 0 to 3. Every other string becomes mode 4.
		if (whichMode.equals(AstroPixelProcessor.combineModes[0]))
			this.mode = 0;
		else if (whichMode.equals(AstroPixelProcessor.combineModes[1]))
			this.mode = 1;
		else if (whichMode.equals(AstroPixelProcessor.combineModes[2]))
			this.mode = 2;
		else if (whichMode.equals(AstroPixelProcessor.combineModes[3]))
			this.mode = 3;
		else
			this.mode = 4;

		this.applyCorrection = applyCorrection;
		
		// Element 1 of each layer array must be a BufferedImage, or the cast throws
		// ClassCastException; no other element is read. getDataBuffer returns the raster's own
		// buffer, so writes through outputBuffer change imageOutput.
		this.layerModel0 = ((BufferedImage) layer0Array[1]).getSampleModel();
		this.layerBuffer0 = ((BufferedImage) layer0Array[1]).getRaster().getDataBuffer();
		this.layerModel1 = ((BufferedImage) layer1Array[1]).getSampleModel();
		this.layerBuffer1 = ((BufferedImage) layer1Array[1]).getRaster().getDataBuffer();
		this.layerModel2 = ((BufferedImage) layer2Array[1]).getSampleModel();
		this.layerBuffer2 = ((BufferedImage) layer2Array[1]).getRaster().getDataBuffer();
		this.layerModel3 = ((BufferedImage) layer3Array[1]).getSampleModel();
		this.layerBuffer3 = ((BufferedImage) layer3Array[1]).getRaster().getDataBuffer();
		this.layerModel4 = ((BufferedImage) layer4Array[1]).getSampleModel();
		this.layerBuffer4 = ((BufferedImage) layer4Array[1]).getRaster().getDataBuffer();
		this.layerModel5 = ((BufferedImage) layer5Array[1]).getSampleModel();
		this.layerBuffer5 = ((BufferedImage) layer5Array[1]).getRaster().getDataBuffer();
		this.layerModel6 = ((BufferedImage) layer6Array[1]).getSampleModel();
		this.layerBuffer6 = ((BufferedImage) layer6Array[1]).getRaster().getDataBuffer();
		this.outputModel = imageOutput.getSampleModel();
		this.outputBuffer = imageOutput.getRaster().getDataBuffer();

		this.baseValue = baseValue;
		this.spread = spread;
		this.offset = offset;
		this.ceiling = ceiling;

		this.layerScale0 = layerScale0;
		this.layerScale1 = layerScale1;
		this.layerScale2 = layerScale2;
		this.layerScale3 = layerScale3;
		this.layerScale4 = layerScale4;
		this.layerScale5 = layerScale5;
		this.layerScale6 = layerScale6;
		this.layerScale7 = layerScale7;

		this.coefI = coefI;
		this.coefJ = coefJ;
		this.coefK = coefK;
		this.coefL = coefL;
		this.coefM = coefM;
		this.coefN = coefN;
		this.coefO = coefO;
		this.coefP = coefP;
		this.coefQ = coefQ;
		this.coefR = coefR;
		this.coefS = coefS;
		this.coefT = coefT;
		this.coefU = coefU;
		this.coefV = coefV;
		this.coefW = coefW;
		this.coefX = coefX;
		this.coefY = coefY;
		this.coefZ = coefZ;

		this.coefAltA = coefAltA;
		this.coefAltB = coefAltB;
		this.coefAltC = coefAltC;
		this.coefAltD = coefAltD;
		this.coefAltE = coefAltE;
		this.coefAltF = coefAltF;
		this.coefAltG = coefAltG;
		this.coefAltH = coefAltH;
		this.coefAltI = coefAltI;
		this.coefAltJ = coefAltJ;
		this.coefAltK = coefAltK;
		this.coefAltL = coefAltL;
		this.coefAltM = coefAltM;
		this.coefAltN = coefAltN;
		this.coefAltO = coefAltO;
		this.coefAltP = coefAltP;
		this.coefAltQ = coefAltQ;
		this.coefAltR = coefAltR;
		this.coefAltS = coefAltS;
		this.coefAltT = coefAltT;
		this.coefAltU = coefAltU;
		this.coefAltV = coefAltV;
		this.coefAltW = coefAltW;
		// The coefAltX2 field takes its value from the parameter named coefAltX1.
		this.coefAltX2 = coefAltX1;
		this.coefAltY = coefAltY;
		this.coefAltZ = coefAltZ;
		
		this.coefAa = coefAa;
		this.coefAb = coefAb;
		this.coefAc=coefAc;
		this.coefAd=coefAd;
	}

	@Override
	public void run() {

		final float midPoint;

		// In mode 0 the midpoint is the mean of the seven per-layer midpoint divisors; seven
		// values of 0.2 give 1.4 / 7 = 0.2. Other modes use baseValue.
		if (mode == 0) {
			final float centerScale = ((layerScale1 + coefJ + coefR + coefZ + coefAltH + coefAltP + coefAltX2) / 7f);
			midPoint = centerScale;
		} else {
			midPoint = this.baseValue;
		}

		// These products and quotients depend only on coefficients, so they are computed once per
		// run instead of once per pixel.
		final float midPoint_x_layerScale1 = layerScale0 * layerScale1;
		final float coefI_x_coefJ = coefI * coefJ;
		final float coefQ_x_coefR = coefQ * coefR;
		final float coefY_x_coefZ = coefY * coefZ;
		final float coefAltG_x_coefAltH = coefAltG * coefAltH;
		final float coefAltO_x_coefAltP = coefAltO * coefAltP;
		final float coefAltW_x_coefAltX2 = coefAltW * coefAltX2;

		// A zero divisor here gives Infinity or NaN instead of an exception, and that value
		// reaches every pixel's calls for the layer. Example: spread 0.01 over 0.25 gives 0.04.
		final float spread_div_layerScale2 = spread / layerScale2;
		final float spread_div_coefK = spread / coefK;
		final float spread_div_coefS = spread / coefS;
		final float spread_div_coefAltA = spread / coefAltA;
		final float spread_div_coefAltI = spread / coefAltI;
		final float spread_div_coefAltQ = spread / coefAltQ;
		final float spread_div_coefAltY = spread / coefAltY;

		final float midPoint_div_layerScale1 = midPoint / layerScale1;
		final float midPoint_div_coefJ = midPoint / coefJ;
		final float midPoint_div_coefR = midPoint / coefR;
		final float midPoint_div_coefZ = midPoint / coefZ;
		final float midPoint_div_coefAltH = midPoint / coefAltH;
		final float midPoint_div_coefAltP = midPoint / coefAltP;
		final float midPoint_div_coefAltX2 = midPoint / coefAltX2;
		
		final float[] result = new float[3];
		
		// Both limits are floored at zero: midPoint 0.3 with spread 0.01 gives floor 0.3 and limit
		// 0.3 − 0.08 = 0.22, while midPoint −0.05 makes both 0. Only adjustChroma receives them.
		float floor = midPoint;
		if(midPoint<0.0f) {
			floor=0.0f;
		}
		float overallShadowsLimit=midPoint - 8f*spread;	
		if(overallShadowsLimit<0.0f) {
			overallShadowsLimit=0.0f;
		}
		
		// The first interrupt check is at row startRow + 50 and then every 50 rows. The test sits
		// in the column loop, so it fires at column 0 of such a row, and a band of 50 rows or
		// fewer is never checked.
		int countCheck = this.startRow + 50;
		// Mode 4 sets both flags and modes 0 and 1 set neither, so those two modes differ only in
		// the midpoint.
		final boolean modeEitherGeMode3 = (mode == 3 || mode == 4);
		final boolean modeEitherGeMode2 = (mode == 2 || mode == 4);

		// Pixel layer values (col, row)
		float lxy0;
		float lxy1;
		float lxy2;
		float lxy3;
		float lxy4;
		float lxy5;
		float lxy6;

		// Scaled layer values (col, row);
		float shadowFlattenLxy0;
		float shadowFlattenLxy1;
		float shadowFlattenLxy2;
		float shadowFlattenLxy3;
		float shadowFlattenLxy4;
		float shadowFlattenLxy5;
		float shadowFlattenLxy6;

		// row is the y coordinate and col the x coordinate for every read and write below.
		for (int row = this.startRow; row < this.endRow; ++row) {

			for (int col = 0; col < this.width; ++col) {

				if (row >= countCheck) {
					// Because the check fires at column 0, returning here leaves earlier rows
					// complete and this row and later ones unwritten. Thread.interrupted also
					// clears the interrupt flag.
					if (Thread.interrupted())
						return;
					countCheck += 50;
				}

				// All seven images are sampled at the same (col, row), so each must cover at least
				// width columns and endRow rows.
				lxy0 = layerModel0.getSampleFloat(col, row, 0, layerBuffer0);
				lxy1 = layerModel1.getSampleFloat(col, row, 0, layerBuffer1);
				lxy2 = layerModel2.getSampleFloat(col, row, 0, layerBuffer2);
				lxy3 = layerModel3.getSampleFloat(col, row, 0, layerBuffer3);
				lxy4 = layerModel4.getSampleFloat(col, row, 0, layerBuffer4);
				lxy5 = layerModel5.getSampleFloat(col, row, 0, layerBuffer5);
				lxy6 = layerModel6.getSampleFloat(col, row, 0, layerBuffer6);
				
				// Pixels that are zero in every layer are left untouched
				if (lxy0 == 0.0f && lxy1 == 0.0f && lxy2 == 0.0f && lxy3 == 0.0f && lxy4 == 0.0f && lxy5 == 0.0f
						&& lxy6 == 0.0f) {
						
				} else {
					// Every layer value goes through scaleAboveOffset with its precomputed product
					// and own third argument. Pixels skipped by the zero test get no write, so
					// those output pixels keep what they held.
					shadowFlattenLxy0 = ColorMath.scaleAboveOffset(lxy0,midPoint_x_layerScale1,layerScale6);
					shadowFlattenLxy1 = ColorMath.scaleAboveOffset(lxy1,coefI_x_coefJ,coefO);
					shadowFlattenLxy2 = ColorMath.scaleAboveOffset(lxy2,coefQ_x_coefR,coefW);
					shadowFlattenLxy3 = ColorMath.scaleAboveOffset(lxy3,coefY_x_coefZ,coefAltE);
					shadowFlattenLxy4 = ColorMath.scaleAboveOffset(lxy4,coefAltG_x_coefAltH,coefAltM);
					shadowFlattenLxy5 = ColorMath.scaleAboveOffset(lxy5,coefAltO_x_coefAltP,coefAltU);
					shadowFlattenLxy6 = ColorMath.scaleAboveOffset(lxy6,coefAltW_x_coefAltX2,coefAc);

					// a, a1 and a2 differ only in the channel weight (layerScale3, 4, 5). z uses
					// the short call with no weight. Layers 1 to 6 repeat this pattern as b to g
					// with z1 to z6, each with its own divisors and weights.
					final float a = ColorMath.applyScaleAndOffset(shadowFlattenLxy0,layerScale3,modeEitherGeMode3,spread_div_layerScale2,modeEitherGeMode2,
							midPoint_div_layerScale1,layerScale1,midPoint);
					final float a1 = ColorMath.applyScaleAndOffset(shadowFlattenLxy0,layerScale4,modeEitherGeMode3,spread_div_layerScale2,modeEitherGeMode2,
							midPoint_div_layerScale1,layerScale1,midPoint);
					final float a2 = ColorMath.applyScaleAndOffset(shadowFlattenLxy0,layerScale5,modeEitherGeMode3,spread_div_layerScale2,modeEitherGeMode2,
							midPoint_div_layerScale1,layerScale1,midPoint);
					final float z = ColorMath.applyScaleAndOffsetShort(shadowFlattenLxy0,modeEitherGeMode3,spread_div_layerScale2,modeEitherGeMode2,
							midPoint_div_layerScale1,layerScale1,midPoint);

					final float b = ColorMath.applyScaleAndOffset(shadowFlattenLxy1,coefL,modeEitherGeMode3,spread_div_coefK,modeEitherGeMode2,
							midPoint_div_coefJ,coefJ,midPoint);
					final float b1 = ColorMath.applyScaleAndOffset(shadowFlattenLxy1,coefM,modeEitherGeMode3,spread_div_coefK,modeEitherGeMode2,
							midPoint_div_coefJ,coefJ,midPoint);
					final float b2 = ColorMath.applyScaleAndOffset(shadowFlattenLxy1,coefN,modeEitherGeMode3,spread_div_coefK,modeEitherGeMode2,
							midPoint_div_coefJ,coefJ,midPoint);
					final float z1 = ColorMath.applyScaleAndOffsetShort(shadowFlattenLxy1,modeEitherGeMode3,spread_div_coefK,
							modeEitherGeMode2,midPoint_div_coefJ,coefJ,midPoint);

					final float c = ColorMath.applyScaleAndOffset(shadowFlattenLxy2,coefT,modeEitherGeMode3,spread_div_coefS,modeEitherGeMode2,
							midPoint_div_coefR,coefR,midPoint);
					final float c1 = ColorMath.applyScaleAndOffset(shadowFlattenLxy2,coefU,modeEitherGeMode3,spread_div_coefS,modeEitherGeMode2,
							midPoint_div_coefR,coefR,midPoint);
					final float c2 = ColorMath.applyScaleAndOffset(shadowFlattenLxy2,coefV,modeEitherGeMode3,spread_div_coefS,modeEitherGeMode2,
							midPoint_div_coefR,coefR,midPoint);
					final float z2 = ColorMath.applyScaleAndOffsetShort(shadowFlattenLxy2,modeEitherGeMode3,spread_div_coefS,modeEitherGeMode2,
							midPoint_div_coefR,coefR,midPoint);

					final float d = ColorMath.applyScaleAndOffset(shadowFlattenLxy3,coefAltB,modeEitherGeMode3,spread_div_coefAltA,modeEitherGeMode2,
							midPoint_div_coefZ,coefZ,midPoint);
					final float d1 = ColorMath.applyScaleAndOffset(shadowFlattenLxy3,coefAltC,modeEitherGeMode3,spread_div_coefAltA,modeEitherGeMode2,
							midPoint_div_coefZ,coefZ,midPoint);
					final float d2 = ColorMath.applyScaleAndOffset(shadowFlattenLxy3,coefAltD,modeEitherGeMode3,spread_div_coefAltA,modeEitherGeMode2,
							midPoint_div_coefZ,coefZ,midPoint);
					final float z3 = ColorMath.applyScaleAndOffsetShort(shadowFlattenLxy3,modeEitherGeMode3,spread_div_coefAltA,modeEitherGeMode2,
							midPoint_div_coefZ,coefZ,midPoint);
					
					final float e = ColorMath.applyScaleAndOffset(shadowFlattenLxy4,coefAltJ,modeEitherGeMode3,spread_div_coefAltI,modeEitherGeMode2,
							midPoint_div_coefAltH,coefAltH,midPoint);
					final float e1 = ColorMath.applyScaleAndOffset(shadowFlattenLxy4,coefAltK,modeEitherGeMode3,spread_div_coefAltI,modeEitherGeMode2,
							midPoint_div_coefAltH,coefAltH,midPoint);
					final float e2 = ColorMath.applyScaleAndOffset(shadowFlattenLxy4,coefAltL,modeEitherGeMode3,spread_div_coefAltI,modeEitherGeMode2,
							midPoint_div_coefAltH,coefAltH,midPoint);
					final float z4 = ColorMath.applyScaleAndOffsetShort(shadowFlattenLxy4,modeEitherGeMode3,spread_div_coefAltI,modeEitherGeMode2,
							midPoint_div_coefAltH,coefAltH,midPoint);

					final float f = ColorMath.applyScaleAndOffset(shadowFlattenLxy5,coefAltR,modeEitherGeMode3,spread_div_coefAltQ,modeEitherGeMode2,
							midPoint_div_coefAltP,coefAltP,midPoint);
					final float f1 = ColorMath.applyScaleAndOffset(shadowFlattenLxy5,coefAltS,modeEitherGeMode3,spread_div_coefAltQ,modeEitherGeMode2,
							midPoint_div_coefAltP,coefAltP,midPoint);
					final float f2 = ColorMath.applyScaleAndOffset(shadowFlattenLxy5,coefAltT,modeEitherGeMode3,spread_div_coefAltQ,modeEitherGeMode2,
							midPoint_div_coefAltP,coefAltP,midPoint);
					final float z5 = ColorMath.applyScaleAndOffsetShort(shadowFlattenLxy5,modeEitherGeMode3,spread_div_coefAltQ,modeEitherGeMode2,
							midPoint_div_coefAltP,coefAltP,midPoint);
					
					final float g = ColorMath.applyScaleAndOffset(shadowFlattenLxy6,coefAltZ,modeEitherGeMode3,spread_div_coefAltY,modeEitherGeMode2,
							midPoint_div_coefAltX2,coefAltX2,midPoint);
					final float g1 = ColorMath.applyScaleAndOffset(shadowFlattenLxy6,coefAa,modeEitherGeMode3,spread_div_coefAltY,modeEitherGeMode2,
							midPoint_div_coefAltX2,coefAltX2,midPoint);
					final float g2 = ColorMath.applyScaleAndOffset(shadowFlattenLxy6,coefAb,modeEitherGeMode3,spread_div_coefAltY,modeEitherGeMode2,
							midPoint_div_coefAltX2,coefAltX2,midPoint);
					final float z6 = ColorMath.applyScaleAndOffsetShort(shadowFlattenLxy6,modeEitherGeMode3,spread_div_coefAltY,modeEitherGeMode2,
							midPoint_div_coefAltX2,coefAltX2,midPoint);

					// Each channel sums the seven layer contributions for that channel and one
					// midPoint, e.g. seven 0.02 values with midPoint 0.1 give 0.24.
					result[0] = a + b + c + d + e + f + g + midPoint;						
					result[1] = a1 + b1 + c1 + d1 + e1 + f1 + g1 + midPoint;
					result[2] = a2 + b2 + c2 + d2 + e2 + f2 + g2 + midPoint;
					
					// The correction input is each layer's z plus midPoint, times that layer's
					// correction weight, summed over seven layers. result is passed as the array
					// itself, so its contents after the call are what gets clamped.
					if(applyCorrection)
						ColorMath.adjustChroma(result, (z +  midPoint)* layerScale7
								+(z1 +  midPoint)* coefP 
								+(z2 +  midPoint)*coefX
								+(z3 +  midPoint)*coefAltF
								+(z4 +  midPoint)*coefAltN
								+(z5 +  midPoint)*coefAltV
								+(z6 +  midPoint)*coefAd,
								offset, floor,overallShadowsLimit, spread);	
					
					// Output
					outputModel.setSample(col, row, 0, clampFloat(result[0],ceiling), outputBuffer);
					// Band 0 above takes the first channel and bands 1 and 2 take the second and
					// third, each clamped to zero to ceiling independently.
					outputModel.setSample(col, row, 1, clampFloat(result[1],ceiling), outputBuffer);
					outputModel.setSample(col, row, 2, clampFloat(result[2],ceiling), outputBuffer);

				}

			}

		}

	}
	
	/**
	 * The upper bound is tested before the lower, so a negative ceiling turns every value into 0.
	 * For example, ceiling 1 maps 1.3 to 1 and −0.2 to 0. NaN passes both tests unchanged.
	 */
	private float clampFloat(float result,float ceiling) {
		if (result > ceiling) {
			result = ceiling;
		}
		if (result < 0.0f) {
			result = 0.0f;
		}
		return result;
	}

}
