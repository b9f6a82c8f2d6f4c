/*
 * Combines seven single-channel float layers into one interleaved RGB float array, working on a
 * slice of pixel indices so several instances can run side by side as Runnables. The constructor
 * turns the mode name into an integer and stores every layer array and coefficient. run computes
 * per-layer constants once. For each pixel that is non-zero in some layer, it scales every layer
 * value, weights it per channel through ColorMath, sums the channels with the midpoint, can pass
 * them to ColorMath.adjustChroma, and clamps them into zero to ceiling before storing them.
 */
package com.dalrivio.combineRGB;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

public class CombineRgbArrayWorker implements Runnable {

	/**
	 * startRow and endRow bound a half-open range of flat pixel indices, not image rows: each
	 * index reads one element from every layer array and writes three consecutive output elements.
	 */
	private final int startRow, endRow, mode;
	private final boolean applyCorrection;

	/**
	 * The seven layers share one index space and outputData holds three floats per pixel. Layer
	 * arrays need at least endRow elements and outputData at least endRow*3, or the loop throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private final float[] layerData0, layerData1, layerData2, layerData3, layerData4, layerData5, layerData6, outputData;
	private final float baseValue, spread, offset, ceiling;

	/**
	 * Each layer uses its own group of these values: a pair multiplied for scaleAboveOffset, that
	 * call's third argument, a spread divisor, a midpoint divisor, three channel weights and a
	 * correction weight. For layer 0 these are layerScale0*layerScale1, layerScale6, layerScale2,
	 * layerScale1, layerScale3 to layerScale5 and layerScale7.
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

	public CombineRgbArrayWorker(int startRow, int endRow, String whichMode, boolean applyCorrection,
			final float[] layerData0, final float[] layerData1, final float[] layerData2, final float[] layerData3,
			final float[] layerData4, final float[] layerData5, final float[] layerData6, final float[] outputData,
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

		// equals is called on whichMode, so a null name throws NullPointerException; any other
		// string not among the first four combineModes entries becomes mode 4.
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

		this.layerData0 = layerData0;
		this.layerData1 = layerData1;
		this.layerData2 = layerData2;
		this.layerData3 = layerData3;
		this.layerData4 = layerData4;
		this.layerData5 = layerData5;
		this.layerData6 = layerData6;
		this.outputData = outputData;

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

		// Mode 0 takes the midpoint as the mean of the seven per-layer midpoint divisors, e.g. six
		// values of 0.1 and one of 0.2 give 0.8 / 7 ≈ 0.114; other modes use baseValue.
		if (mode == 0) {
			final float centerScale = ((layerScale1 + coefJ + coefR + coefZ + coefAltH + coefAltP + coefAltX2) / 7f);
			midPoint = centerScale;
		} else {
			midPoint = this.baseValue;
		}

		// These values depend only on coefficients, so run computes them once rather than per
		// pixel.
		final float midPoint_x_layerScale1 = layerScale0 * layerScale1;
		final float coefI_x_coefJ = coefI * coefJ;
		final float coefQ_x_coefR = coefQ * coefR;
		final float coefY_x_coefZ = coefY * coefZ;
		final float coefAltG_x_coefAltH = coefAltG * coefAltH;
		final float coefAltO_x_coefAltP = coefAltO * coefAltP;
		final float coefAltW_x_coefAltX2 = coefAltW * coefAltX2;

		// Float division does not throw: a zero divisor yields Infinity or NaN, which is then
		// passed into every pixel's calls for that layer. Example: spread 0.02 over 0.5 gives
		// 0.04.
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

		// Used to return RGB
		final float[] result = new float[3];

		// floor is midPoint raised to zero when negative. overallShadowsLimit is midPoint less
		// eight spreads, also raised to zero, e.g. midPoint 0.1 and spread 0.02 give 0.1 − 0.16 =
		// −0.06, which becomes 0. Only adjustChroma receives these two values.
		float floor = midPoint;
		if(midPoint<0.0f) {
			floor=0.0f;
		}
		float overallShadowsLimit=midPoint - 8f*spread;	
		if(overallShadowsLimit<0.0f) {
			overallShadowsLimit=0.0f;
		}
		
		// Prepare to check for 'stop worker thread' at intervals
		int countCheck = this.startRow + 100000;

		// While processing layers, use these flags
		final boolean modeEitherGeMode3 = (mode == 3 || mode == 4);
		// Mode 4 sets both flags, mode 3 and mode 2 one each, and modes 0 and 1 neither, so modes
		// 0 and 1 differ only in how midPoint is chosen.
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

		// An interrupt seen at a check returns at once: indices already written keep their results
		// and later ones are not touched.
		for (int row = this.startRow; row < this.endRow; ++row) {

				// Check if thread must stop
				if (row >= countCheck) {
					// The first check happens at startRow + 100000 and then every 100000 indices,
					// so a shorter slice is never checked. Thread.interrupted also clears the
					// thread's interrupt flag.
					if (Thread.interrupted())
						return;
					countCheck += 100000;
				}			
			
			lxy0 = layerData0[row];
			lxy1 = layerData1[row];
			lxy2 = layerData2[row];
			lxy3 = layerData3[row];
			lxy4 = layerData4[row];
			lxy5 = layerData5[row];
			lxy6 = layerData6[row];
			

					// Pixels that are zero in every layer are left untouched
					if (lxy0 == 0.0f && lxy1 == 0.0f && lxy2 == 0.0f && lxy3 == 0.0f && lxy4 == 0.0f && lxy5 == 0.0f
							&& lxy6 == 0.0f) {
					} else {
						// Every layer value goes through scaleAboveOffset with its precomputed
						// product and third coefficient before weighting. Pixels skipped by the
						// zero test above get no write, so their output elements keep whatever
						// they held.
						shadowFlattenLxy0 = ColorMath.scaleAboveOffset(lxy0,midPoint_x_layerScale1,layerScale6);
						shadowFlattenLxy1 = ColorMath.scaleAboveOffset(lxy1,coefI_x_coefJ,coefO);
						shadowFlattenLxy2 = ColorMath.scaleAboveOffset(lxy2,coefQ_x_coefR,coefW);
						shadowFlattenLxy3 = ColorMath.scaleAboveOffset(lxy3,coefY_x_coefZ,coefAltE);
						shadowFlattenLxy4 = ColorMath.scaleAboveOffset(lxy4,coefAltG_x_coefAltH,coefAltM);
						shadowFlattenLxy5 = ColorMath.scaleAboveOffset(lxy5,coefAltO_x_coefAltP,coefAltU);
						shadowFlattenLxy6 = ColorMath.scaleAboveOffset(lxy6,coefAltW_x_coefAltX2,coefAc);

						// a, a1 and a2 differ only in the channel weight (layerScale3, 4, 5). z
						// uses the short variant with the same flags and divisors but no weight.
						// Layers 1 to 6 repeat this four-call pattern as b to g and z1 to z6.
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

						// Each channel is the seven layer contributions for that channel plus one
						// midPoint, e.g. seven contributions of 0.01 with midPoint 0.1 give 0.17
						// before correction and clamping.
						result[0] = a + b + c + d + e + f + g + midPoint;						
						result[1] = a1 + b1 + c1 + d1 + e1 + f1 + g1 + midPoint;																		
						result[2] = a2 + b2 + c2 + d2 + e2 + f2 + g2 + midPoint;		
						
						
						// The second argument shifts each layer's z by midPoint, multiplies it by
						// that layer's correction weight and sums all seven. result is passed as
						// the array itself, so whatever it holds after the call is what gets
						// clamped.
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
						final int outIndex = row * 3;
						// Output is interleaved: index 5 writes elements 15, 16 and 17, so workers
						// with disjoint index ranges over one outputData never write the same
						// element.
						outputData[outIndex] = clampFloat(result[0],ceiling);
						outputData[outIndex + 1] = clampFloat(result[1],ceiling);
						outputData[outIndex + 2] = clampFloat(result[2],ceiling);
					}
		}
	}

	/**
	 * The upper bound is tested first, so with a negative ceiling every value ends at 0. For
	 * example, ceiling 1 turns 1.3 into 1 and −0.2 into 0. NaN fails both comparisons and comes
	 * back unchanged.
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
