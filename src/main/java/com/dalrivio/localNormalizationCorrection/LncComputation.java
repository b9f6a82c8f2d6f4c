/*
 * Fits, for each epoch separately, a second-degree correction surface for every sample plus one
 * shared polynomial of degrees one to eight over the image, by weighted linear least squares. Each
 * epoch picks strided pixels per sample and derives robust weights from the median and the upper
 * and lower median absolute deviations of those values. It then builds rows that tie each sample
 * to up to ten other samples at the same pixel index and to the reference sample's level for that
 * epoch, plus rows that damp every unknown. A counting pass sizes the matrix and a fill pass must
 * visit exactly the same pixels and pairs; after solving, a third pass computes the weighted RMS
 * residual. An empty epoch, a null or NaN solution, or an interrupt seen at one of the checks
 * makes the whole call return null.
 */
package com.dalrivio.localNormalizationCorrection;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import com.dalrivio.algebra.MatrixSolver;
import com.dalrivio.statistics.Statistics;
import com.dalrivio.statistics.median.DoubleMedian;

/**
 * Implemented against the raw Callable type, so call returns a plain Object; callers get either
 * null or the three-element array built at the end of compute and must cast its entries.
 */
public class LncComputation implements Callable{
	
	/**
	 * One entry per sample; null marks a missing sample that gets no unknowns. A non-null entry
	 * must hold an int[][] of per-pixel x,y at index 0, a double[][] indexed by epoch then pixel
	 * at index 1, and a double[] of per-epoch values at index 11; the reference entry also needs
	 * an Integer at index 3. A pixel value of exactly zero is treated as no data throughout
	 * compute.
	 */
	private final Object[][] samples;
	/**
	 * Index into samples of the sample whose level anchors the fit; its entry must be non-null
	 * because compute reads it unconditionally before the epoch loop.
	 */
	private final int referenceIndex;
	/**
	 * Per-sample origin as x at 0 and y at 1, in pixel units. It needs a row for every sample,
	 * null ones included, because the output loop copies the origin for all of them.
	 */
	private final double[][] coordinates;
	/**
	 * Number of epochs solved; each sample's value array and index-11 array must have at least
	 * this many entries.
	 */
	private final int epochCount;
	/**
	 * Image size is used only to derive the coordinate scale and the image center for the shared
	 * polynomial.
	 */
	private final int imageWidth;
	private final int imageHeight;
	
	/**
	 * Keeps the given arrays by reference without copying, so they are read as they stand when
	 * compute runs.
	 */
	protected LncComputation(Object[][] samples, 
							 int referenceIndex, 
							 double[][] coordinates, 
							 int epochCount, 
							 int imageWidth, 
							 int imageHeight){
		
		this.samples = samples;
		this.referenceIndex = referenceIndex;
		this.coordinates = coordinates;
		this.epochCount = epochCount;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
	}
	
	/**
	 * Returns {coefficients, weightedRMSE, label} once every epoch succeeds, or null as soon as
	 * one epoch fails or an interrupt is seen; results of earlier epochs are then dropped.
	 * coefficients is indexed by sample, epoch, then nine values; weightedRMSE by epoch.
	 */
	public Object[] compute() {
		
		// Only non-null samples get unknowns, so their count sizes the parameter vector and the
		// operation budget below.
		final int SAMPLE_COUNT = this.samples.length;
		int validSampleCount = 0;
		for (int s = 0; s < SAMPLE_COUNT; s++){
			if (this.samples[s] == null) continue;
			validSampleCount++;
		}
		
		// Unknown layout: six local coefficients per non-null sample, in compact-index order,
		// followed by the 44 shared polynomial terms. With three non-null samples the vector has
		// 18 + 44 = 62 entries and the shared block starts at 18.
		final int SECOND_DEGREE_PARAMETER_COUNT = 6;
		final int PARAMETER_COUNT = 44;//global terms of degree 1 to 8
		final int TOTAL_PARAMETER_COUNT = (SECOND_DEGREE_PARAMETER_COUNT*validSampleCount + PARAMETER_COUNT);
		
		// Inverse of half the image diagonal, so an image corner lies at distance 1 from the image
		// center in scaled units. For a 600 by 800 image the half sides are 300 and 400, the half
		// diagonal 500, and the factor 0.002.
		final float DISPERSION = (float)(1/(Math.sqrt(0.5*this.imageWidth*0.5*this.imageWidth + 0.5*this.imageHeight*0.5*this.imageHeight)));
		final double CENTER_X = 0.5*this.imageWidth;
		final double CENTER_Y = 0.5*this.imageHeight;

		int index = 0;
		// Maps each sample to its compact position among non-null samples, or -1 when it is null.
		// For samples {A, null, B} this gives {0, -1, 1}, so B's local coefficients occupy
		// unknowns 6 to 11.
		int[] Indices = new int[SAMPLE_COUNT];
		for (int s = 0; s < SAMPLE_COUNT; s++){
			if (this.samples[s] == null) {
				Indices[s] = -1;
				continue;
			}
			Indices[s] = index; index++;	
		}
		
		// Half the reference entry's index-3 value, truncated; the pixel stride is capped at one
		// less than this. A value of 10 gives 5 and a stride of at most 4; values below 4 make the
		// cap zero or less, after which the floor of 1 wins and every pixel is used.
		final int INTERACTION_PRECISION = (int)(0.5*(((Integer)this.samples[this.referenceIndex][3]).intValue()));
		// Only the first ten other samples with data at a pixel form pair rows for it; the cyclic
		// scan stops when it finds the eleventh.
		final int NEIGHBOR_COUNT = 10;
		
		// Nine values per sample and epoch: origin x, origin y, scale factor, then the six local
		// coefficients.
		double[][][] coefficients = new double[SAMPLE_COUNT][this.epochCount][9];
		double[] weightedRMSE = new double[this.epochCount];
		
		int[][][] pixelCoordinates = new int[SAMPLE_COUNT][][];
		double[][][] samplesData = new double[SAMPLE_COUNT][][];
		boolean[] isValidSample = new boolean[SAMPLE_COUNT];
		// Replaced each epoch by the reference sample's index-11 value for that epoch; it is the
		// target level in the reference rows and their residuals.
		double tmpData = 0.1;
		
		// Each epoch builds and solves its own system; only the output arrays carry anything from
		// one epoch to the next.
		for (int e = 0; e < this.epochCount; e++){
			for (int s = 0; s < SAMPLE_COUNT; s++){
				if (this.samples[s] == null) continue;
				// isValidSample mirrors the non-null test so the later passes can skip missing
				// samples without touching samples again.
				isValidSample[s] = true;
				Object[] workingSample = this.samples[s];
				pixelCoordinates[s] = (int[][])workingSample[0];
				//epochs x pixels values
				samplesData[s] = (double[][])workingSample[1];
				// Cast for every non-null sample, so each must hold a double[] here, though only
				// the reference sample's value is kept.
				double[] refData = (double[])workingSample[11];
				if (s == this.referenceIndex){
					tmpData = refData[e];
				}
			}
			
			//count, per sample, how many neighbor samples share its pixels
			int[] dominantSamples = new int[SAMPLE_COUNT];
			// The count feeds the pixel stride: a sample whose pixels overlap many others gets a
			// larger stride, which keeps the number of rows bounded.
			for (int s = 0; s < SAMPLE_COUNT; s++){
				if (!isValidSample[s]) continue;
				int[][] sampleCoordinates = pixelCoordinates[s];//[0]x[1]y
				double[][] sampleData2D = samplesData[s];
				int interactions = 0;
				// Pixel index i is looked up directly in every other sample's value array, so all
				// samples must share the same pixel indexing and have arrays at least as long as
				// this sample's coordinate list.
				for (int i = 0; i < sampleCoordinates.length; i++){
					if (sampleData2D[e][i] == 0) continue;
					int neighbor = 0;
					//neighbors are visited cyclically, starting after s
					int start = s + 1; int end = SAMPLE_COUNT;
					if (s == SAMPLE_COUNT-1) {start = 0; end = s;}
					for (int n = start; n < end; n++){
						if (isValidSample[n]){
							if (samplesData[n][e][i] == 0){
								// The wrap test is repeated here because continue skips the one at
								// the bottom; setting n to -1 lets the increment restart at 0, and
								// end = s stops before s itself.
								if (n == SAMPLE_COUNT - 1){
									end = s;
									n = -1;
								}
								continue;
							}
							neighbor++;
							if (neighbor > NEIGHBOR_COUNT) break;
						}
						if (n == SAMPLE_COUNT - 1){
							end = s;
							n = -1;
						}
					}
					// Sum over the sample's nonzero pixels of the overlapping samples found, each
					// pixel adding at most eleven because the count is raised before the break
					// test.
					interactions += neighbor;
				}
				dominantSamples[s] = interactions;
			}
			
			int CPU_MAX_OP_COUNT = 100000;
			// Splits a fixed operation budget among the non-null samples; with four of them each
			// gets 25000. At least one non-null sample is required, otherwise this integer
			// division throws ArithmeticException.
			int MAX_PIXEL_SELECTION = (CPU_MAX_OP_COUNT/validSampleCount);
				
			double overalMaximum = 0.0;
			double overalMinimum = Double.POSITIVE_INFINITY;
			ArrayList<Double> pixelsOnEpoch = new ArrayList<Double>();
			
			for (int s = 0; s < SAMPLE_COUNT; s++){
				if (!isValidSample[s]) continue;
				int[][] sampleCoordinates = pixelCoordinates[s];
				double[][] sampleData2D = samplesData[s];
				
				// Stride through the sample's pixels, capped at INTERACTION_PRECISION - 1 and then
				// floored at 1. With a budget of 25000 and 60000 interactions the stride is 2.
				// Every later pass recomputes it the same way so all passes visit identical
				// pixels.
				int pixelInteractionRank = dominantSamples[s] / MAX_PIXEL_SELECTION;
				if (pixelInteractionRank >= INTERACTION_PRECISION) pixelInteractionRank = INTERACTION_PRECISION - 1;
				if (pixelInteractionRank < 1) pixelInteractionRank = 1;
				
				for (int i = 0; i < sampleCoordinates.length; i += pixelInteractionRank){
					double valueDP = sampleData2D[e][i];
					if (valueDP == 0) continue;
					// Extremes over the selected nonzero values feed the thresholds and slopes
					// computed after the median.
					if (valueDP > overalMaximum) overalMaximum = valueDP;
					if (valueDP < overalMinimum) overalMinimum = valueDP;
					
					pixelsOnEpoch.add(valueDP);
					int neighbor = 0;
					int start = s + 1; int end = SAMPLE_COUNT;
					if (s == SAMPLE_COUNT-1) {start = 0; end = s;}
					for (int n = start; n < end; n++){
						if (isValidSample[n]){
							if (samplesData[n][e][i] == 0){
								if (n == SAMPLE_COUNT - 1){
									end = s;
									n = -1;
								}
								continue;
							}
							neighbor++;
							if (neighbor > NEIGHBOR_COUNT) break;
						}
						if (n == SAMPLE_COUNT - 1){
							end = s;
							n = -1;
						}
					}
				}
			}
			
			// No usable pixel in this epoch: the epoch is marked failed and the whole call returns
			// null.
			if (pixelsOnEpoch.size() == 0){
				for (int s = 0; s < SAMPLE_COUNT; s++){
					coefficients[s][e] = null;
				}
				weightedRMSE[e] = Float.MAX_VALUE;
				return null;
			}
			
			int pixelCount = pixelsOnEpoch.size();
			double[] samplesData1D = new double[pixelCount];
			for (int d = 0; d < pixelCount; d++){
				samplesData1D[d] = pixelsOnEpoch.get(d);
			}
			// The median and the one-sided deviations are taken over every selected value of every
			// sample in this epoch, so one robust scale is shared by all rows.
			double median = DoubleMedian.median(samplesData1D, 0, samplesData1D.length -1);
			double upperMAD = Statistics.upperMedianAbsoluteDeviation(samplesData1D, median);
			double lowerMAD = Statistics.lowerMedianAbsoluteDeviation(samplesData1D, median);
			// Thresholds feed the pair weights and slopes feed the reference weights; LncWeights
			// derives both from the observed extremes, the median and the deviation on the
			// matching side.
			double upperThresholdMAD = LncWeights.clampAbove(overalMaximum, median, upperMAD);
			double lowerThresholdMAD = LncWeights.clampBelow(overalMinimum, median, lowerMAD);
			double upperSlope = LncWeights.clampAboveGradient(overalMaximum, median, upperMAD);
			double lowerSlope = LncWeights.clampBelowGradient(overalMinimum, median, lowerMAD);
			double[] samplesDataDP1D = new double[SAMPLE_COUNT];
			
			//first pass: weight sums and row counts of the system
			double pairWeightSum = 0.0;
			double referenceWeightSum = 0.0;
			// This pass must apply exactly the same stride, skips and weight tests as the fill
			// pass, because rowCount sizes the matrix and the fill pass writes one row per counted
			// item.
			int pairLineCount = 0;
			int regularizationLineCount = 0;
			int referenceLineCount = 0;
			
			for (int s = 0; s < SAMPLE_COUNT; s++){
				if (!isValidSample[s]) continue;
				int[][] sampleCoordinates = pixelCoordinates[s];
				double[][] sampleData2D = samplesData[s];
				// Six damping rows per sample are reserved, matching the rows written after the
				// fill loops.
				regularizationLineCount += SECOND_DEGREE_PARAMETER_COUNT;
				
				int pixelInteractionRank = dominantSamples[s] / MAX_PIXEL_SELECTION;
				if (pixelInteractionRank >= INTERACTION_PRECISION) pixelInteractionRank = INTERACTION_PRECISION - 1;
				if (pixelInteractionRank < 1) pixelInteractionRank = 1;
	
				for (int i = 0; i < sampleCoordinates.length; i += pixelInteractionRank){
					double valueDP = sampleData2D[e][i];
					if (valueDP == 0) continue;
					
					// A reference row exists only where this weight is nonzero; a zero weight
					// drops the pixel from the reference rows but not from the pair rows.
					double weightDP = LncWeights.computeWeight(valueDP, median, lowerSlope, upperSlope);
					if (weightDP != 0){
						referenceLineCount++;
						referenceWeightSum += weightDP;
					}
					
					int neighbor = 0;
					int start = s + 1; int end = SAMPLE_COUNT;
					if (s == SAMPLE_COUNT-1) {start = 0; end = s;}
					for (int n = start; n < end; n++){
						if (isValidSample[n]){
							double neighborValue = samplesData[n][e][i];
							if (neighborValue == 0){
								if (n == SAMPLE_COUNT - 1){
									end = s;
									n = -1;
								}
								continue;
							}
							neighbor++;
							if (neighbor > NEIGHBOR_COUNT) break;
							// The pair weight is computed from the smaller of the two pixel
							// values, with the MAD thresholds instead of the slopes.
							double minimumValue = valueDP;
							if (neighborValue < minimumValue) minimumValue = neighborValue;
							double weightPair = LncWeights.computeWeight(minimumValue, median, lowerThresholdMAD, upperThresholdMAD);
							if (weightPair != 0){
								pairWeightSum += weightPair;
								samplesDataDP1D[s] += weightPair;
								pairLineCount++;
							}
						}
						if (n == SAMPLE_COUNT - 1){
							end = s;
							n = -1;
						}
					}
				}
			}
			
			// One row per weighted pair, six per sample, 44 for the shared polynomial and one per
			// weighted reference pixel. For example 300 pairs, 3 samples and 100 reference pixels
			// give 300 + 18 + 44 + 100 = 462 rows.
			int rowCount = pairLineCount + (regularizationLineCount + PARAMETER_COUNT) + referenceLineCount;
			// Divided by the full sample count, null entries included.
			double meanPairWeight = pairWeightSum / SAMPLE_COUNT;
			// Scales reference rows so their total weight is a thousandth of the pair total. With
			// pair weights summing to 5000 and reference weights to 200 the factor is 0.025 and
			// the scaled reference total is 5. It is only used when some reference weight is
			// nonzero, so that sum is then positive.
			double referenceScale = 0.001 * (pairWeightSum / referenceWeightSum);
			double[] dominantPixelValues = new double[SAMPLE_COUNT];
			double solvePairWeightSum = 0.0;
			double solveReferenceWeightSum = 0.0;
			// Java zero-fills the matrix, so each row writes only its nonzero columns.
			double[][] designMatrix = new double[rowCount][TOTAL_PARAMETER_COUNT];
			double[] observations = new double[rowCount];
			int row = 0;
			
			// Fill pass: mirrors the counting pass pixel for pixel; a change to one must be made
			// to the other or the row index no longer matches rowCount.
			for (int s = 0; s < SAMPLE_COUNT; s++){
				if (!isValidSample[s]) continue;
				int[][] sampleCoordinates = pixelCoordinates[s];
				double[][] sampleData2D = samplesData[s];
				int paramIndex = Indices[s] * SECOND_DEGREE_PARAMETER_COUNT;
				double originX = this.coordinates[s][0];
				double originY = this.coordinates[s][1];
				
				int pixelInteractionRank = dominantSamples[s] / MAX_PIXEL_SELECTION;
				if (pixelInteractionRank >= INTERACTION_PRECISION) pixelInteractionRank = INTERACTION_PRECISION - 1;
				if (pixelInteractionRank < 1) pixelInteractionRank = 1;
				
				for (int i = 0; i < sampleCoordinates.length; i += pixelInteractionRank){
					double valueDP = sampleData2D[e][i];
					if (valueDP == 0) continue;
					
					int x = sampleCoordinates[i][0];
					int y = sampleCoordinates[i][1];
					// Local terms use offsets from the sample's own origin; the shared polynomial
					// uses offsets from the image center.
					double coordX = x - originX;
					double coordY = y - originY;
					double normalizedCoord_x1 = DISPERSION * coordX;
					double normalizedCoord_y1 = DISPERSION * coordY;
					double normalizedCoord_x1_sq = normalizedCoord_x1 * normalizedCoord_x1;
					double normalizedCoord_x1_3p = normalizedCoord_x1_sq * normalizedCoord_x1;
					double normalizedCoord_x1_4p = normalizedCoord_x1_3p * normalizedCoord_x1;
					double normalizedCoord_x1_5p = normalizedCoord_x1_4p * normalizedCoord_x1;
					double normalizedCoord_x1_6p = normalizedCoord_x1_5p * normalizedCoord_x1;
					double normalizedCoord_x1_7p = normalizedCoord_x1_6p * normalizedCoord_x1;
					double normalizedCoord_x1_8p = normalizedCoord_x1_7p * normalizedCoord_x1;
					double normalizedCoord_y1_sq = normalizedCoord_y1 * normalizedCoord_y1;
					double normalizedCoord_y1_3p = normalizedCoord_y1_sq * normalizedCoord_y1;
					double normalizedCoord_y1_4p = normalizedCoord_y1_3p * normalizedCoord_y1;
					double normalizedCoord_y1_5p = normalizedCoord_y1_4p * normalizedCoord_y1;
					double normalizedCoord_y1_6p = normalizedCoord_y1_5p * normalizedCoord_y1;
					double normalizedCoord_y1_7p = normalizedCoord_y1_6p * normalizedCoord_y1;
					double normalizedCoord_y1_8p = normalizedCoord_y1_7p * normalizedCoord_y1;
					
					double weightDP = LncWeights.computeWeight(valueDP, median, lowerSlope, upperSlope);
					if (weightDP != 0){
						//row tying the sample model to the global polynomial and the reference level
						double scaledWeight = referenceScale * weightDP;
						solveReferenceWeightSum += scaledWeight;
						// Multiplying a row and its observation by the square root of its weight
						// makes the least-squares fit minimize the weighted squared residual.
						double sqrt = Math.sqrt(scaledWeight);
						designMatrix[row][paramIndex] = sqrt;
						designMatrix[row][paramIndex + 1] = normalizedCoord_x1 * sqrt;
						designMatrix[row][paramIndex + 2] = normalizedCoord_y1 * sqrt;
						designMatrix[row][paramIndex + 3] = normalizedCoord_x1_sq * sqrt;
						designMatrix[row][paramIndex + 4] = normalizedCoord_x1 * normalizedCoord_y1 * sqrt;
						designMatrix[row][paramIndex + 5] = normalizedCoord_y1_sq * sqrt;
						// The reference sample's constant column is zeroed in every data row, so
						// its offset is set only by its damping row, which pins the overall level.
						if (s == this.referenceIndex){
							designMatrix[row][paramIndex] = 0.0;
						}
						// The coordinate variables are overwritten here with center-relative
						// values for the shared columns, then restored after the row is written.
						double centeredX = x - CENTER_X;
						double centeredY = y - CENTER_Y;
						normalizedCoord_x1 = DISPERSION * centeredX;
						normalizedCoord_y1 = DISPERSION * centeredY;
						normalizedCoord_x1_sq = normalizedCoord_x1 * normalizedCoord_x1;
						normalizedCoord_x1_3p = normalizedCoord_x1_sq * normalizedCoord_x1;
						normalizedCoord_x1_4p = normalizedCoord_x1_3p * normalizedCoord_x1;
						normalizedCoord_x1_5p = normalizedCoord_x1_4p * normalizedCoord_x1;
						normalizedCoord_x1_6p = normalizedCoord_x1_5p * normalizedCoord_x1;
						normalizedCoord_x1_7p = normalizedCoord_x1_6p * normalizedCoord_x1;
						normalizedCoord_x1_8p = normalizedCoord_x1_7p * normalizedCoord_x1;
						normalizedCoord_y1_sq = normalizedCoord_y1 * normalizedCoord_y1;
						normalizedCoord_y1_3p = normalizedCoord_y1_sq * normalizedCoord_y1;
						normalizedCoord_y1_4p = normalizedCoord_y1_3p * normalizedCoord_y1;
						normalizedCoord_y1_5p = normalizedCoord_y1_4p * normalizedCoord_y1;
						normalizedCoord_y1_6p = normalizedCoord_y1_5p * normalizedCoord_y1;
						normalizedCoord_y1_7p = normalizedCoord_y1_6p * normalizedCoord_y1;
						normalizedCoord_y1_8p = normalizedCoord_y1_7p * normalizedCoord_y1;
						// Shared columns are negated since the shared surface sits on the other
						// side of the equation. They run by degree from 1 to 8 and, within a
						// degree, by falling power of x: 2 + 3 + ... + 9 = 44 terms. These literal
						// offsets assume PARAMETER_COUNT is 44.
						designMatrix[row][TOTAL_PARAMETER_COUNT - 44] = -normalizedCoord_x1 * sqrt;
						designMatrix[row][TOTAL_PARAMETER_COUNT - 43] = -normalizedCoord_y1 * sqrt;
						designMatrix[row][TOTAL_PARAMETER_COUNT - 42] = -normalizedCoord_x1_sq * sqrt;
						designMatrix[row][TOTAL_PARAMETER_COUNT - 41] = -normalizedCoord_x1 * normalizedCoord_y1 * sqrt;
						designMatrix[row][TOTAL_PARAMETER_COUNT - 40] = -normalizedCoord_y1_sq * sqrt;
						designMatrix[row][TOTAL_PARAMETER_COUNT - 39] = -normalizedCoord_x1_3p * sqrt;
						designMatrix[row][TOTAL_PARAMETER_COUNT - 38] = -normalizedCoord_x1_sq * normalizedCoord_y1 * sqrt;
						designMatrix[row][TOTAL_PARAMETER_COUNT - 37] = -normalizedCoord_x1 * normalizedCoord_y1_sq * sqrt;
						designMatrix[row][TOTAL_PARAMETER_COUNT - 36] = -normalizedCoord_y1_3p * sqrt;
						designMatrix[row][TOTAL_PARAMETER_COUNT - 35] = -normalizedCoord_x1_4p * sqrt;
						designMatrix[row][TOTAL_PARAMETER_COUNT - 34] = -normalizedCoord_x1_3p * normalizedCoord_y1 * sqrt;
						designMatrix[row][TOTAL_PARAMETER_COUNT - 33] = -normalizedCoord_x1_sq * normalizedCoord_y1_sq * sqrt;
						designMatrix[row][TOTAL_PARAMETER_COUNT - 32] = -normalizedCoord_x1 * normalizedCoord_y1_3p * sqrt;
						designMatrix[row][TOTAL_PARAMETER_COUNT - 31] = -normalizedCoord_y1_4p * sqrt;
						designMatrix[row][TOTAL_PARAMETER_COUNT - 30] = -normalizedCoord_x1_5p * sqrt;
						designMatrix[row][TOTAL_PARAMETER_COUNT - 29] = -normalizedCoord_x1_4p * normalizedCoord_y1 * sqrt;
						designMatrix[row][TOTAL_PARAMETER_COUNT - 28] = -normalizedCoord_x1_3p * normalizedCoord_y1_sq * sqrt;
						designMatrix[row][TOTAL_PARAMETER_COUNT - 27] = -normalizedCoord_x1_sq * normalizedCoord_y1_3p * sqrt;
						designMatrix[row][TOTAL_PARAMETER_COUNT - 26] = -normalizedCoord_x1 * normalizedCoord_y1_4p * sqrt;
						designMatrix[row][TOTAL_PARAMETER_COUNT - 25] = -normalizedCoord_y1_5p * sqrt;
						designMatrix[row][TOTAL_PARAMETER_COUNT - 24] = -normalizedCoord_x1_6p * sqrt;
						designMatrix[row][TOTAL_PARAMETER_COUNT - 23] = -normalizedCoord_x1_5p * normalizedCoord_y1 * sqrt;
						designMatrix[row][TOTAL_PARAMETER_COUNT - 22] = -normalizedCoord_x1_4p * normalizedCoord_y1_sq * sqrt;
						designMatrix[row][TOTAL_PARAMETER_COUNT - 21] = -normalizedCoord_x1_3p * normalizedCoord_y1_3p * sqrt;
						designMatrix[row][TOTAL_PARAMETER_COUNT - 20] = -normalizedCoord_x1_sq * normalizedCoord_y1_4p * sqrt;
						designMatrix[row][TOTAL_PARAMETER_COUNT - 19] = -normalizedCoord_x1 * normalizedCoord_y1_5p * sqrt;
						designMatrix[row][TOTAL_PARAMETER_COUNT - 18] = -normalizedCoord_y1_6p * sqrt;
						designMatrix[row][TOTAL_PARAMETER_COUNT - 17] = -normalizedCoord_x1_7p * sqrt;
						designMatrix[row][TOTAL_PARAMETER_COUNT - 16] = -normalizedCoord_x1_6p * normalizedCoord_y1 * sqrt;
						designMatrix[row][TOTAL_PARAMETER_COUNT - 15] = -normalizedCoord_x1_5p * normalizedCoord_y1_sq * sqrt;
						designMatrix[row][TOTAL_PARAMETER_COUNT - 14] = -normalizedCoord_x1_4p * normalizedCoord_y1_3p * sqrt;
						designMatrix[row][TOTAL_PARAMETER_COUNT - 13] = -normalizedCoord_x1_3p * normalizedCoord_y1_4p * sqrt;
						designMatrix[row][TOTAL_PARAMETER_COUNT - 12] = -normalizedCoord_x1_sq * normalizedCoord_y1_5p * sqrt;
						designMatrix[row][TOTAL_PARAMETER_COUNT - 11] = -normalizedCoord_x1 * normalizedCoord_y1_6p * sqrt;
						designMatrix[row][TOTAL_PARAMETER_COUNT - 10] = -normalizedCoord_y1_7p * sqrt;
						designMatrix[row][TOTAL_PARAMETER_COUNT - 9] = -normalizedCoord_x1_8p * sqrt;
						designMatrix[row][TOTAL_PARAMETER_COUNT - 8] = -normalizedCoord_x1_7p * normalizedCoord_y1 * sqrt;
						designMatrix[row][TOTAL_PARAMETER_COUNT - 7] = -normalizedCoord_x1_6p * normalizedCoord_y1_sq * sqrt;
						designMatrix[row][TOTAL_PARAMETER_COUNT - 6] = -normalizedCoord_x1_5p * normalizedCoord_y1_3p * sqrt;
						designMatrix[row][TOTAL_PARAMETER_COUNT - 5] = -normalizedCoord_x1_4p * normalizedCoord_y1_4p * sqrt;
						designMatrix[row][TOTAL_PARAMETER_COUNT - 4] = -normalizedCoord_x1_3p * normalizedCoord_y1_5p * sqrt;
						designMatrix[row][TOTAL_PARAMETER_COUNT - 3] = -normalizedCoord_x1_sq * normalizedCoord_y1_6p * sqrt;
						designMatrix[row][TOTAL_PARAMETER_COUNT - 2] = -normalizedCoord_x1 * normalizedCoord_y1_7p * sqrt;
						designMatrix[row][TOTAL_PARAMETER_COUNT - 1] = -normalizedCoord_y1_8p * sqrt;
						// The target is the reference level minus this pixel's value, weighted
						// like the row.
						observations[row] = (tmpData - valueDP) * sqrt;
						row++;
						// Restores the sample-relative linear and square terms, which the pair
						// rows below use; the higher powers are not needed there.
						normalizedCoord_x1 = DISPERSION * coordX;
						normalizedCoord_y1 = DISPERSION * coordY;
						normalizedCoord_x1_sq = normalizedCoord_x1 * normalizedCoord_x1;
						normalizedCoord_y1_sq = normalizedCoord_y1 * normalizedCoord_y1;
					}
					
					int neighbor = 0;
					int start = s + 1; int end = SAMPLE_COUNT;
					if (s == SAMPLE_COUNT-1) {start = 0; end = s;}
					for (int n = start; n < end; n++){
						if (isValidSample[n]){
							double neighborValue = samplesData[n][e][i];
							if (neighborValue == 0){
								if (n == SAMPLE_COUNT - 1){
									end = s;
									n = -1;
								}
								continue;
							}
							neighbor++;
							if (neighbor > NEIGHBOR_COUNT) break;
							// The same pixel is expressed relative to the neighbor's origin for
							// the neighbor's local terms.
							double neighborCoordX = x - this.coordinates[n][0];
							double neighborCoordY = y - this.coordinates[n][1];
							double normalizedCoord_x2 = DISPERSION * neighborCoordX;
							double normalizedCoord_y2 = DISPERSION * neighborCoordY;
							double normalizedCoord_x2_sq = normalizedCoord_x2 * normalizedCoord_x2;
							double normalizedCoord_y2_sq = normalizedCoord_y2 * normalizedCoord_y2;
							int neighborParamIndex = Indices[n] * SECOND_DEGREE_PARAMETER_COUNT;
							double minimumValue = valueDP;
							if (neighborValue < minimumValue) minimumValue = neighborValue;
							double weightPair = LncWeights.computeWeight(minimumValue, median, lowerThresholdMAD, upperThresholdMAD);
							// The row states value + local(s) = neighborValue + local(n), with the
							// neighbor's columns negated and the observation their difference.
							if (weightPair != 0){
								//row tying the sample model to the neighbor's model
								solvePairWeightSum += weightPair;
								// Per-sample sum of pair weights, used later to size that sample's
								// damping.
								dominantPixelValues[s] += weightPair;
								double sqrt = Math.sqrt(weightPair);
								designMatrix[row][paramIndex] = sqrt;
								designMatrix[row][paramIndex + 1] = normalizedCoord_x1 * sqrt;
								designMatrix[row][paramIndex + 2] = normalizedCoord_y1 * sqrt;
								designMatrix[row][paramIndex + 3] = normalizedCoord_x1_sq * sqrt;
								designMatrix[row][paramIndex + 4] = normalizedCoord_x1 * normalizedCoord_y1 * sqrt;
								designMatrix[row][paramIndex + 5] = normalizedCoord_y1_sq * sqrt;
								designMatrix[row][neighborParamIndex] = -sqrt;
								designMatrix[row][neighborParamIndex + 1] = -normalizedCoord_x2 * sqrt;
								designMatrix[row][neighborParamIndex + 2] = -normalizedCoord_y2 * sqrt;
								designMatrix[row][neighborParamIndex + 3] = -normalizedCoord_x2_sq * sqrt;
								designMatrix[row][neighborParamIndex + 4] = -normalizedCoord_x2 * normalizedCoord_y2 * sqrt;
								designMatrix[row][neighborParamIndex + 5] = -normalizedCoord_y2_sq * sqrt;
								// Whichever side is the reference sample loses its constant term,
								// as in the reference rows.
								if (s == this.referenceIndex){
									designMatrix[row][paramIndex] = 0.0;
								} else if (n == this.referenceIndex){
									designMatrix[row][neighborParamIndex] = 0.0;
								}
								observations[row] = (neighborValue - valueDP) * sqrt;
								row++;
							}
						}
						if (n == SAMPLE_COUNT - 1){
							end = s;
							n = -1;
						}
					}
				}
			}
			
			//regularization rows for the global polynomial
			double regularizationWeight = Math.sqrt(solveReferenceWeightSum + solvePairWeightSum);
			// One row per shared coefficient, each with a single entry equal to the square root of
			// all weights used above, so the penalty on the shared surface grows with the total
			// data weight. The two loops write 1 + 43 = 44 rows, matching rowCount.
			for (int k = 0; k < PARAMETER_COUNT; k++){
				designMatrix[row][TOTAL_PARAMETER_COUNT - PARAMETER_COUNT + k] = 0.0;
			}
			designMatrix[row][TOTAL_PARAMETER_COUNT - PARAMETER_COUNT] = regularizationWeight;
			designMatrix[row][TOTAL_PARAMETER_COUNT - PARAMETER_COUNT + 1] = 0.0;
			observations[row] = 0.0;
			row++;
			for (int k = 1; k < PARAMETER_COUNT; k++){
				designMatrix[row][TOTAL_PARAMETER_COUNT - PARAMETER_COUNT + k - 1] = 0.0;
				designMatrix[row][TOTAL_PARAMETER_COUNT - PARAMETER_COUNT + k] = regularizationWeight;
				observations[row] = 0.0;
				row++;
			}
			
			//regularization rows for each sample model
			double lineCountRatio = LncWeights.computeScale(referenceLineCount, pairLineCount);
			for (int s = 0; s < SAMPLE_COUNT; s++){
				if (!isValidSample[s]) continue;
				int paramIndex = Indices[s] * SECOND_DEGREE_PARAMETER_COUNT;
				// Damping is 1e-8 times the squared mean pair weight over this sample's pair
				// weight, floored at 1 and, when not floored, capped at a tenth of that pair
				// weight. With a mean of 1e7 and a sample total of 1e5 it is 1e-8 * 100 * 1e7 =
				// 10, inside [1, 1e4]. A sample with no pair rows has a total of 0: the quotient
				// is infinite for a positive mean and the cap sets damping to 0.
				double damping = 1e-08 * (meanPairWeight / dominantPixelValues[s] * meanPairWeight);
				if (damping < 1.0){
					damping = 1.0;
				} else if (damping > 0.1 * dominantPixelValues[s]){
					damping = 0.1 * dominantPixelValues[s];
				}
				double dampingSqrt = Math.sqrt(damping);
				for (int k = 0; k < SECOND_DEGREE_PARAMETER_COUNT; k++){
					designMatrix[row][paramIndex + k] = 0.0;
				}
				// The constant term gets the plain damping weight and the other five get it scaled
				// by lineCountRatio; each row pulls one coefficient toward zero.
				designMatrix[row][paramIndex] = dampingSqrt;
				observations[row] = 0.0;
				row++;
				for (int k = 1; k < SECOND_DEGREE_PARAMETER_COUNT; k++){
					designMatrix[row][paramIndex + k - 1] = 0.0;
					designMatrix[row][paramIndex + k] = lineCountRatio * dampingSqrt;
					observations[row] = 0.0;
					row++;
				}
			}
			
			// Cancellation check before the costly solve; isInterrupted leaves the flag set for
			// the caller to see.
			if (Thread.currentThread().isInterrupted()){
				return null;
			}
			
			// A null result from the solver is handled as a failed epoch, and so is any NaN in the
			// solution below.
			double[] solution = MatrixSolver.solveWithInverse(designMatrix, observations, null, null, null);
			if (solution == null){
				for (int s = 0; s < SAMPLE_COUNT; s++){
					coefficients[s][e] = null;
				}
				weightedRMSE[e] = Float.MAX_VALUE;
				return null;
			}
			
			boolean hasNaN = false;
			for (int k = 0; k < solution.length; k++){
				if (Double.isNaN(solution[k])){
					hasNaN = true;
					break;
				}
			}
			if (hasNaN){
				for (int s = 0; s < SAMPLE_COUNT; s++){
					coefficients[s][e] = null;
				}
				weightedRMSE[e] = Float.MAX_VALUE;
				return null;
			}
			
			if (Thread.currentThread().isInterrupted()){
				return null;
			}
			
			//weighted residuals of the solved system
			double weightedSquaredResidualSum = 0.0;
			double weightSum = 0.0;
			// Residual pass: same pixels, pairs and weights as the fill pass, evaluating each
			// row's equation with the solved unknowns.
			for (int s = 0; s < SAMPLE_COUNT; s++){
				if (!isValidSample[s]) continue;
				int[][] sampleCoordinates = pixelCoordinates[s];
				double[][] sampleData2D = samplesData[s];
				
				int pixelInteractionRank = dominantSamples[s] / MAX_PIXEL_SELECTION;
				if (pixelInteractionRank >= INTERACTION_PRECISION) pixelInteractionRank = INTERACTION_PRECISION - 1;
				if (pixelInteractionRank < 1) pixelInteractionRank = 1;
				
				for (int i = 0; i < sampleCoordinates.length; i += pixelInteractionRank){
					double valueDP = sampleData2D[e][i];
					if (valueDP == 0) continue;
					
					float originX = (float)this.coordinates[s][0];
					float originY = (float)this.coordinates[s][1];
					int paramIndex = Indices[s] * SECOND_DEGREE_PARAMETER_COUNT;
					int x = sampleCoordinates[i][0];
					int y = sampleCoordinates[i][1];
					double coordX = x - originX;
					double coordY = y - originY;
					double normalizedCoord_x1 = DISPERSION * coordX;
					double normalizedCoord_y1 = DISPERSION * coordY;
					double normalizedCoord_x1_sq = normalizedCoord_x1 * normalizedCoord_x1;
					double normalizedCoord_x1_3p = normalizedCoord_x1_sq * normalizedCoord_x1;
					double normalizedCoord_x1_4p = normalizedCoord_x1_3p * normalizedCoord_x1;
					double normalizedCoord_x1_5p = normalizedCoord_x1_4p * normalizedCoord_x1;
					double normalizedCoord_x1_6p = normalizedCoord_x1_5p * normalizedCoord_x1;
					double normalizedCoord_x1_7p = normalizedCoord_x1_6p * normalizedCoord_x1;
					double normalizedCoord_x1_8p = normalizedCoord_x1_7p * normalizedCoord_x1;
					double normalizedCoord_y1_sq = normalizedCoord_y1 * normalizedCoord_y1;
					double normalizedCoord_y1_3p = normalizedCoord_y1_sq * normalizedCoord_y1;
					double normalizedCoord_y1_4p = normalizedCoord_y1_3p * normalizedCoord_y1;
					double normalizedCoord_y1_5p = normalizedCoord_y1_4p * normalizedCoord_y1;
					double normalizedCoord_y1_6p = normalizedCoord_y1_5p * normalizedCoord_y1;
					double normalizedCoord_y1_7p = normalizedCoord_y1_6p * normalizedCoord_y1;
					double normalizedCoord_y1_8p = normalizedCoord_y1_7p * normalizedCoord_y1;
					
					double weightDP = LncWeights.computeWeight(valueDP, median, lowerSlope, upperSlope);
					if (weightDP != 0){
						// The reference residual is weighted by the same scaled weight as its row.
						double scaledWeight = referenceScale * weightDP;
						double offset = solution[paramIndex];
						double linearTerm = solution[paramIndex + 1] * normalizedCoord_x1 + solution[paramIndex + 2] * normalizedCoord_y1;
						double quadraticTerm = solution[paramIndex + 3] * normalizedCoord_x1_sq + solution[paramIndex + 4] * normalizedCoord_x1 * normalizedCoord_y1 + solution[paramIndex + 5] * normalizedCoord_y1_sq;
						double centeredX = x - CENTER_X;
						double centeredY = y - CENTER_Y;
						normalizedCoord_x1 = DISPERSION * centeredX;
						normalizedCoord_y1 = DISPERSION * centeredY;
						normalizedCoord_x1_sq = normalizedCoord_x1 * normalizedCoord_x1;
						normalizedCoord_x1_3p = normalizedCoord_x1_sq * normalizedCoord_x1;
						normalizedCoord_x1_4p = normalizedCoord_x1_3p * normalizedCoord_x1;
						normalizedCoord_x1_5p = normalizedCoord_x1_4p * normalizedCoord_x1;
						normalizedCoord_x1_6p = normalizedCoord_x1_5p * normalizedCoord_x1;
						normalizedCoord_x1_7p = normalizedCoord_x1_6p * normalizedCoord_x1;
						normalizedCoord_x1_8p = normalizedCoord_x1_7p * normalizedCoord_x1;
						normalizedCoord_y1_sq = normalizedCoord_y1 * normalizedCoord_y1;
						normalizedCoord_y1_3p = normalizedCoord_y1_sq * normalizedCoord_y1;
						normalizedCoord_y1_4p = normalizedCoord_y1_3p * normalizedCoord_y1;
						normalizedCoord_y1_5p = normalizedCoord_y1_4p * normalizedCoord_y1;
						normalizedCoord_y1_6p = normalizedCoord_y1_5p * normalizedCoord_y1;
						normalizedCoord_y1_7p = normalizedCoord_y1_6p * normalizedCoord_y1;
						normalizedCoord_y1_8p = normalizedCoord_y1_7p * normalizedCoord_y1;
						// Residual of the reference equation: the corrected value minus the
						// reference level plus the shared surface at center-relative coordinates.
						double residual = valueDP + offset + linearTerm + quadraticTerm - (tmpData + (solution[TOTAL_PARAMETER_COUNT - 44] * normalizedCoord_x1 + solution[TOTAL_PARAMETER_COUNT - 43] * normalizedCoord_y1)
								+ (solution[TOTAL_PARAMETER_COUNT - 42] * normalizedCoord_x1_sq + solution[TOTAL_PARAMETER_COUNT - 41] * normalizedCoord_x1 * normalizedCoord_y1 + solution[TOTAL_PARAMETER_COUNT - 40] * normalizedCoord_y1_sq)
								+ (solution[TOTAL_PARAMETER_COUNT - 39] * normalizedCoord_x1_3p + solution[TOTAL_PARAMETER_COUNT - 38] * normalizedCoord_x1_sq * normalizedCoord_y1 + solution[TOTAL_PARAMETER_COUNT - 37] * normalizedCoord_x1 * normalizedCoord_y1_sq
								+ solution[TOTAL_PARAMETER_COUNT - 36] * normalizedCoord_y1_3p)
								+ (solution[TOTAL_PARAMETER_COUNT - 35] * normalizedCoord_x1_4p + solution[TOTAL_PARAMETER_COUNT - 34] * normalizedCoord_x1_3p * normalizedCoord_y1
								+ solution[TOTAL_PARAMETER_COUNT - 33] * normalizedCoord_x1_sq * normalizedCoord_y1_sq + solution[TOTAL_PARAMETER_COUNT - 32] * normalizedCoord_x1 * normalizedCoord_y1_3p + solution[TOTAL_PARAMETER_COUNT - 31] * normalizedCoord_y1_4p)
								+ (solution[TOTAL_PARAMETER_COUNT - 30] * normalizedCoord_x1_5p + solution[TOTAL_PARAMETER_COUNT - 29] * normalizedCoord_x1_4p * normalizedCoord_y1 + solution[TOTAL_PARAMETER_COUNT - 28] * normalizedCoord_x1_3p * normalizedCoord_y1_sq
								+ solution[TOTAL_PARAMETER_COUNT - 27] * normalizedCoord_x1_sq * normalizedCoord_y1_3p + solution[TOTAL_PARAMETER_COUNT - 26] * normalizedCoord_x1 * normalizedCoord_y1_4p + solution[TOTAL_PARAMETER_COUNT - 25] * normalizedCoord_y1_5p)
								+ (solution[TOTAL_PARAMETER_COUNT - 24] * normalizedCoord_x1_6p + solution[TOTAL_PARAMETER_COUNT - 23] * normalizedCoord_x1_5p * normalizedCoord_y1 + solution[TOTAL_PARAMETER_COUNT - 22] * normalizedCoord_x1_4p * normalizedCoord_y1_sq
								+ solution[TOTAL_PARAMETER_COUNT - 21] * normalizedCoord_x1_3p * normalizedCoord_y1_3p + solution[TOTAL_PARAMETER_COUNT - 20] * normalizedCoord_x1_sq * normalizedCoord_y1_4p + solution[TOTAL_PARAMETER_COUNT - 19] * normalizedCoord_x1 * normalizedCoord_y1_5p
								+ solution[TOTAL_PARAMETER_COUNT - 18] * normalizedCoord_y1_6p) + (solution[TOTAL_PARAMETER_COUNT - 17] * normalizedCoord_x1_7p + solution[TOTAL_PARAMETER_COUNT - 16] * normalizedCoord_x1_6p * normalizedCoord_y1
								+ solution[TOTAL_PARAMETER_COUNT - 15] * normalizedCoord_x1_5p * normalizedCoord_y1_sq + solution[TOTAL_PARAMETER_COUNT - 14] * normalizedCoord_x1_4p * normalizedCoord_y1_3p + solution[TOTAL_PARAMETER_COUNT - 13] * normalizedCoord_x1_3p * normalizedCoord_y1_4p
								+ solution[TOTAL_PARAMETER_COUNT - 12] * normalizedCoord_x1_sq * normalizedCoord_y1_5p + solution[TOTAL_PARAMETER_COUNT - 11] * normalizedCoord_x1 * normalizedCoord_y1_6p + solution[TOTAL_PARAMETER_COUNT - 10] * normalizedCoord_y1_7p)
								+ (solution[TOTAL_PARAMETER_COUNT - 9] * normalizedCoord_x1_8p + solution[TOTAL_PARAMETER_COUNT - 8] * normalizedCoord_x1_7p * normalizedCoord_y1 + solution[TOTAL_PARAMETER_COUNT - 7] * normalizedCoord_x1_6p * normalizedCoord_y1_sq
								+ solution[TOTAL_PARAMETER_COUNT - 6] * normalizedCoord_x1_5p * normalizedCoord_y1_3p + solution[TOTAL_PARAMETER_COUNT - 5] * normalizedCoord_x1_4p * normalizedCoord_y1_4p + solution[TOTAL_PARAMETER_COUNT - 4] * normalizedCoord_x1_3p * normalizedCoord_y1_5p
								+ solution[TOTAL_PARAMETER_COUNT - 3] * normalizedCoord_x1_sq * normalizedCoord_y1_6p + solution[TOTAL_PARAMETER_COUNT - 2] * normalizedCoord_x1 * normalizedCoord_y1_7p + solution[TOTAL_PARAMETER_COUNT - 1] * normalizedCoord_y1_8p));
						weightedSquaredResidualSum += scaledWeight * (residual * residual);
						weightSum += scaledWeight;
						// Restores sample-relative terms for the pair residuals below.
						normalizedCoord_x1 = DISPERSION * coordX;
						normalizedCoord_y1 = DISPERSION * coordY;
						normalizedCoord_x1_sq = normalizedCoord_x1 * normalizedCoord_x1;
						normalizedCoord_y1_sq = normalizedCoord_y1 * normalizedCoord_y1;
					}
					
					int neighbor = 0;
					int start = s + 1; int end = SAMPLE_COUNT;
					if (s == SAMPLE_COUNT-1) {start = 0; end = s;}
					for (int n = start; n < end; n++){
						if (isValidSample[n]){
							double neighborValue = samplesData[n][e][i];
							if (neighborValue == 0){
								if (n == SAMPLE_COUNT - 1){
									end = s;
									n = -1;
								}
								continue;
							}
							neighbor++;
							if (neighbor > NEIGHBOR_COUNT) break;
							float neighborCoordX = (float)x - (float)this.coordinates[n][0];
							float neighborCoordY = (float)y - (float)this.coordinates[n][1];
							float normalizedCoord_x2 = DISPERSION * neighborCoordX;
							float normalizedCoord_y2 = DISPERSION * neighborCoordY;
							double normalizedCoord_x2_sq = normalizedCoord_x2 * normalizedCoord_x2;
							double normalizedCoord_y2_sq = normalizedCoord_y2 * normalizedCoord_y2;
							int neighborParamIndex = Indices[n] * SECOND_DEGREE_PARAMETER_COUNT;
							double minimumValue = valueDP;
							if (neighborValue < minimumValue) minimumValue = neighborValue;
							double weightPair = LncWeights.computeWeight(minimumValue, median, lowerThresholdMAD, upperThresholdMAD);
							if (weightPair != 0){
								// Pair residual: difference between the two corrected values at
								// this pixel, each with its own local quadratic.
								double residual = valueDP + solution[paramIndex] + (solution[paramIndex + 1] * normalizedCoord_x1 + solution[paramIndex + 2] * normalizedCoord_y1)
										+ (solution[paramIndex + 3] * normalizedCoord_x1_sq + solution[paramIndex + 4] * normalizedCoord_x1 * normalizedCoord_y1 + solution[paramIndex + 5] * normalizedCoord_y1_sq)
										- (neighborValue + solution[neighborParamIndex] + (solution[neighborParamIndex + 1] * normalizedCoord_x2 + solution[neighborParamIndex + 2] * normalizedCoord_y2)
										+ (solution[neighborParamIndex + 3] * normalizedCoord_x2_sq + solution[neighborParamIndex + 4] * normalizedCoord_x2 * normalizedCoord_y2 + solution[neighborParamIndex + 5] * normalizedCoord_y2_sq));
								weightedSquaredResidualSum += weightPair * (residual * residual);
								weightSum += weightPair;
							}
						}
						if (n == SAMPLE_COUNT - 1){
							end = s;
							n = -1;
						}
					}
				}
			}
			// Weighted root mean square over all residuals, sqrt(sum w·r² / sum w). With weights 1
			// and 3 and residuals 2 and 0 this gives sqrt(4 / 4) = 1.
			weightedRMSE[e] = Math.sqrt(weightedSquaredResidualSum / weightSum);
			
			if (Thread.currentThread().isInterrupted()){
				return null;
			}
			
			//per sample: origin, dispersion and the six model coefficients (identity for missing samples)
			for (int s = 0; s < SAMPLE_COUNT; s++){
				// Missing samples get fixed values instead: 1 for the constant slot and zeros for
				// the other five.
				int sampleIndex = Indices[s];
				// Origin and scale are stored with the coefficients so a caller can rebuild each
				// sample's normalized coordinates.
				coefficients[s][e][0] = this.coordinates[s][0];
				coefficients[s][e][1] = this.coordinates[s][1];
				coefficients[s][e][2] = DISPERSION;
				if (sampleIndex != -1){
					coefficients[s][e][3] = solution[sampleIndex * SECOND_DEGREE_PARAMETER_COUNT];
					coefficients[s][e][4] = solution[sampleIndex * SECOND_DEGREE_PARAMETER_COUNT + 1];
					coefficients[s][e][5] = solution[sampleIndex * SECOND_DEGREE_PARAMETER_COUNT + 2];
					coefficients[s][e][6] = solution[sampleIndex * SECOND_DEGREE_PARAMETER_COUNT + 3];
					coefficients[s][e][7] = solution[sampleIndex * SECOND_DEGREE_PARAMETER_COUNT + 4];
					coefficients[s][e][8] = solution[sampleIndex * SECOND_DEGREE_PARAMETER_COUNT + 5];
				} else {
					coefficients[s][e][3] = 1.0;
					coefficients[s][e][4] = 0.0;
					coefficients[s][e][5] = 0.0;
					coefficients[s][e][6] = 0.0;
					coefficients[s][e][7] = 0.0;
					coefficients[s][e][8] = 0.0;
				}
			}
		}
		
		// The third entry is a fixed label string.
		Object[] results = new Object[3];
		results[0] = coefficients;
		results[1] = weightedRMSE;
		results[2] = "2nd degree LNC";
		return results;
	}
	
	@Override
	public Object call(){
		// Runs the whole computation on the calling thread, so that thread's interrupt status is
		// what the checks in compute observe.
		return this.compute();
	}
}
