/*
 * Fits, for each frame on its own, a first-order intensity correction for every active sequence
 * (an offset plus x and y slopes about that sequence's centre) together with one shared
 * frame-centred polynomial of degrees 1 to 8, by building a weighted least-squares system and
 * passing it to MatrixSolver. Sequences share positions by index p, so each sampled position of
 * one sequence is paired with the same index in up to ten other active sequences, visited in
 * wrap-around order after it. The row-counting pass and the matrix-filling pass must use the same
 * sampling step and the same weight tests, because the first sizes the matrix that the second
 * fills exactly. compute does the whole job and call wraps it for an executor; the result holds
 * per-sequence coefficients per frame, a weighted RMS residual per frame and a label.
 */
package com.dalrivio.localNormalizationCorrection;

import com.dalrivio.statistics.Statistics;
import com.dalrivio.statistics.median.DoubleMedian;
import com.dalrivio.algebra.MatrixSolver;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Keeps its inputs unchanged; compute allocates all working arrays itself and writes only to
 * locals.
 */
public class LocalNormalizationCorrection implements Callable
{
/**
 * One Object[] per sequence, null when inactive: slot 0 is an int[][] of positions with x at
 * [p][0] and y at [p][1], slot 1 a double[][] of values indexed [frame][p] where zero means no
 * data, slot 11 a double[] of per-frame backgrounds, and slot 3 of the reference sequence an
 * Integer position count.
 */
private final Object[][] sequences;
/**
 * Per sequence, the x at [0] and y at [1] about which that sequence's slopes are measured; also
 * copied into the results.
 */
private final double[][] centers;
/**
 * Sequence whose offset column is zeroed in every row, so its offset stays zero and the others are
 * solved relative to it; it also supplies the background and the position count that caps the
 * sampling step.
 */
private final int referenceIndex;
private final int frameCount;
/**
 * Frame size, used for the frame centre and the coordinate scale.
 */
private final int width;
private final int height;

/**
 * Keeps references to the caller's arrays; compute reads them but never writes into them.
 */
protected LocalNormalizationCorrection(Object[][] argSequences, int argReferenceIndex, double[][] argCenters, int nbrImages, int argWidth, int argHeight)
   {
   sequences = argSequences;
   referenceIndex = argReferenceIndex;
   centers = argCenters;
   frameCount = nbrImages;
   width = argWidth;
   height = argHeight;
   }

/**
 * Returns null, dropping every frame, if a frame has no nonzero sampled value, if the solver
 * returns null or any NaN, or if the thread is interrupted at one of the checks.
 */
public Object [] compute()
   {
   int nbrActiveSequences = 0;
   final int NBR_SEQUENCES = sequences.length;
   for(int c =0; c < NBR_SEQUENCES; ++c)
   	if (sequences[c] != null)
      	++nbrActiveSequences;
   final int NBR_LNC_COEFFICIENTS = 3; //offset plus first order x and y coefficients per sequence
   final int NBR_DEGREE_COEFICIENTS = 44; //frame-centered polynomial terms of degree 1 to 8
   // Three columns per active sequence in lookup order, then the 44 polynomial columns last.
   // Example: 4 active sequences give 12 + 44 = 56 columns.
   int nbrEquationMatrixColumns = (nbrActiveSequences * NBR_LNC_COEFFICIENTS) + NBR_DEGREE_COEFICIENTS;
   // Reciprocal of the half-diagonal, so a frame corner lies at distance 1 from the centre.
   // Example: 640 by 480 gives sqrt(320² + 240²) = 400, so the factor is 0.0025.
   float NORMALIZATION_SCALE_FACTOR = (float) (1d / Math.sqrt((0.5*width * 0.5*width)+(0.5*height * 0.5*height)));
   double halfwidth = 0.5 * (double) width;
   double halfheight = 0.5 * (double) height;
   // Maps a sequence index to its column block number among active sequences, or -1 for a null
   // one. Example: null, A, null, B give -1, 0, -1, 1, so B's columns start at 3.
   int[] reconstructLnActiveIndexLookUp = new int[NBR_SEQUENCES];
   int counter = 0;
   for(int s = 0; s < NBR_SEQUENCES; ++s)
   	{
		if (sequences[s] != null)
			{
			reconstructLnActiveIndexLookUp[s] = counter;
			++counter;
			}
		else
			{
			reconstructLnActiveIndexLookUp[s] = -1;
			}
		}
	// The reference sequence must be non-null here; half of its position count bounds the sampling
	// step below.
	int nbrTruePositions = (int)sequences[referenceIndex][3];
	int zeroH = (int)(0.5 * (double)nbrTruePositions);
	// results[s][frame] holds centre x, centre y, scale factor, offset, x slope and y slope.
	double[][][] results = new double[NBR_SEQUENCES][frameCount][6];
	double[] rmsErr = new double[frameCount];
	int[][][] allActivePositionsSurveySampleSizes = new int[NBR_SEQUENCES][][];
	double[][][] allActiveSequencesFrames = new double[NBR_SEQUENCES][][];
	boolean[] activeSequenceFlag = new boolean[NBR_SEQUENCES];
	final int MAX_CELL_SURVEY_SAMPLE_SIZE = 100000;
	// Replaced each frame by the reference's background, the level that position rows pull
	// corrected values towards.
	double referenceBackground = 0.1;
	for(int frame = 0; frame < frameCount; ++frame)
		{
		// Reloads each active sequence's arrays; the flags stay set across frames since the same
		// entries are non-null every time.
		for(int c = 0; c < NBR_SEQUENCES; ++c)
			{
			if (sequences[c] != null)
				{
				activeSequenceFlag[c] = true;
				Object[] dataSequence = sequences[c];
				allActivePositionsSurveySampleSizes[c] = (int[][])dataSequence[0];
				allActiveSequencesFrames[c] = (double[][])dataSequence[1];
				double[] backgrounds = (double[])dataSequence[11];
				if (c == referenceIndex)
					referenceBackground = backgrounds[frame];
				backgrounds = null;
				dataSequence = null;
				}
			}
		// For each active sequence, sums over its nonzero positions how many other active
		// sequences also hold a nonzero value at index p, at most 11 per position; this total sets
		// the sampling step.
		int[] surveySampleCellConstraints = new int[NBR_SEQUENCES];
		for(int c =0; c < NBR_SEQUENCES; ++c)
			{
			if (activeSequenceFlag[c] == false)
				continue;
			int[][] alSctvPos = allActivePositionsSurveySampleSizes[c];
			double[][] alSctvSqncs = allActiveSequencesFrames[c];
			int maxSurveySize = 0;
			for(int p = 0; p < alSctvPos.length; ++p)
				{
				if (alSctvSqncs[frame][p] == 0d)
					continue;
				int sctv = 0;
				// Neighbours run from c+1 to the last sequence, then, by resetting i to -1 and
				// iEnd to c at the last index, from 0 to c-1, so each other sequence is seen once.
				// Example with 4 sequences and c = 1: i runs 2, 3, 0. For the last sequence the
				// loop starts at 0 and ends at c directly.
				int iStart = c+1;
				int iEnd = NBR_SEQUENCES;
				if (c == NBR_SEQUENCES -1)
					{iEnd = c; iStart = 0;}
				for(int i = iStart; i< iEnd; ++i)
					{
					if (activeSequenceFlag[i] == false)
							{
								// Every branch leaving the body at the last index must do this
								// wrap, or the lower-numbered sequences would be skipped.
								if (i == NBR_SEQUENCES-1)
									{iEnd = c; i = 0 -1;}
				            	continue;
				            	}
					if(allActiveSequencesFrames[i][frame][p] != 0)
						++sctv;
					else
						{
						if (i == NBR_SEQUENCES-1)
							{iEnd = c; i = 0 -1;}
						continue;
			     		}
					// The count rises before this test, so it can reach 11 here; the pair passes
					// break at the same point before using the 11th neighbour, giving at most 10
					// pair rows per position.
					if (sctv >10)
					   break;
					if (i == NBR_SEQUENCES-1)
						{iEnd = c; i = 0 -1;}
					}
				maxSurveySize += sctv;
				}
            surveySampleCellConstraints[c] = maxSurveySize;
			}
		// Example: 100000 over 4 active sequences gives 25000 samples per sequence.
		final int MAX_CELL_SURVEY = MAX_CELL_SURVEY_SAMPLE_SIZE/ nbrActiveSequences;
		double maxIntens = 0d;
		double minIntens = Double.POSITIVE_INFINITY;
		ArrayList<Double> sqncVals = new ArrayList<>();
		for(int c =0; c < NBR_SEQUENCES; ++c)
			{
			if (activeSequenceFlag[c] == false)
				continue;
			int[][] alSctvPos = allActivePositionsSurveySampleSizes[c];
			double[][] alSctvSqncs = allActiveSequencesFrames[c];
			// The survey total divided by the per-sequence cap, then limited to zeroH - 1 and
			// raised to at least 1. Example: 260000 over 25000 gives 10; with zeroH = 6 that is
			// cut to 5.
			int surveyStep = surveySampleCellConstraints[c] / MAX_CELL_SURVEY;
			if (surveyStep >= zeroH)
			   surveyStep = zeroH -1;
			if (surveyStep < 1) //need at least 1
				surveyStep = 1;
			// Sampled nonzero values of all active sequences together give the median and spread
			// that set the weight bounds.
			for(int p =0; p < alSctvPos.length; p = p + surveyStep)
				{
				double posVal = alSctvSqncs[frame][p];
				if (posVal == 0d)
					continue;
				if(posVal > maxIntens)
					maxIntens = posVal;
				if (posVal < minIntens)
					minIntens = posVal;
				sqncVals.add(posVal);
				int sctv = 0;
				int iStart = c+1;
				int iEnd = NBR_SEQUENCES;
				if (c == NBR_SEQUENCES -1)
					{iEnd = c; iStart = 0;}
				for(int i = iStart; i< iEnd; ++i)
					{
					if (activeSequenceFlag[i] == false)
							{
				   		if (i == NBR_SEQUENCES-1)
								{iEnd = c; i = 0 -1;}
			    				continue;
		    				}
					if (allActiveSequencesFrames[i][frame][p] != 0)
						++sctv;
					else
						{
						if (i == NBR_SEQUENCES-1)
							{iEnd = c; i = 0 -1;}
						continue;
			     		}
					if (sctv >10)
						break;
					if (i == NBR_SEQUENCES-1)
						{iEnd = c; i = 0 -1;}
					}
	
				}
			}
		// No sampled nonzero value in this frame: compute returns null, so no frame's results are
		// returned.
		if (sqncVals.size() == 0)
			{
			for(int s = 0; s < NBR_SEQUENCES; ++s)
				results[s][frame] = null;
			rmsErr[frame] = Float.MAX_VALUE;
			return null;
			}
		double fSctvVals[] = new double[sqncVals.size()];
		for(int l = 0; l < sqncVals.size(); ++l)
		fSctvVals[l] = sqncVals.get(l);
		sqncVals = null;
		// Median over indices 0 to length-1, then the deviations above and below it, taken
		// separately.
		double med = DoubleMedian.median(fSctvVals, 0, fSctvVals.length -1);
		double maxSD = Statistics.upperMedianAbsoluteDeviation(fSctvVals, med); 
		double minSD = Statistics.lowerMedianAbsoluteDeviation(fSctvVals, med);
		// Two pairs of bounds from LncWeights: the relative pair weights pair rows between
		// sequences, the smoothed pair weights position rows against the background.
		double relativeMax = LncWeights.clampAbove(maxIntens, med, maxSD);
		double relativeMin = LncWeights.clampBelow(minIntens, med, minSD);
		double smoothedMax = LncWeights.clampAboveGradient(maxIntens, med, maxSD);
		double smoothedMin = LncWeights.clampBelowGradient(minIntens, med, minSD);
		// startWeight totals pair weights and endWeight position weights; both feed the scaling
		// and regularisation below.
		double startWeight = 0d;
		double endWeight = 0d;
		int rowIndex = 0; 
		int nbrNonZeroPositions = 0;
		// Reserves three regularisation rows per active sequence.
		int nnlIndexBlock = 0;
		double[] nnlRowWeights =new double[NBR_SEQUENCES];
		for(int c =0; c < NBR_SEQUENCES; ++c) //build position weights and matrix row count.
			{
			if (activeSequenceFlag[c] == false)
				continue;
			int[][] alSctvPos = allActivePositionsSurveySampleSizes[c];
			double[][] alSctvSqncs = allActiveSequencesFrames[c];
			nnlIndexBlock += NBR_LNC_COEFFICIENTS;
			int surveyStep = surveySampleCellConstraints[c] / MAX_CELL_SURVEY;
			if (surveyStep >= zeroH)
			   surveyStep = zeroH -1;
			if (surveyStep < 1) //need at least 1
				surveyStep = 1;
			for(int p =0; p < alSctvPos.length; p = p + surveyStep)
				{
				double posIntens = alSctvSqncs[frame][p];
				if (posIntens == 0d)
					continue; //positions with intens of zero do not enter the equation set
				// Same weight call and bounds as the position row built later, so a row is
				// reserved exactly when one will be written.
				double  wt = LncWeights.computeWeight(posIntens, med, smoothedMin, smoothedMax);
				if(wt != 0d)
					{
					++nbrNonZeroPositions;
					endWeight += wt;
					}
				int sctv = 0;
				int iStart = c+1;
				int iEnd = NBR_SEQUENCES;
				if (c == NBR_SEQUENCES -1)
					{iEnd = c; iStart = 0;}
				for(int i = iStart; i< iEnd; ++i)
					{
					if (activeSequenceFlag[i] == false)
							{
				   		if (i == NBR_SEQUENCES-1)
								{iEnd = c; i = 0 -1;}
				   			continue;
		    				}
					double neighborValue = allActiveSequencesFrames[i][frame][p];
					if (neighborValue != 0)
						++sctv;
					else
						{
						if (i == NBR_SEQUENCES-1)
							{iEnd = c; i = 0 -1;}
						continue;
						}
					if (sctv >10)
					   break;
					// The pair weight uses the smaller of the two intensities, as in the matrix
					// and residual passes.
					double pairIntens = posIntens;
					if(neighborValue < pairIntens)
						pairIntens = neighborValue;
					wt = LncWeights.computeWeight(pairIntens, med, relativeMin, relativeMax);
					if(wt != 0d)
						{
						++rowIndex;
						startWeight += wt;
						nnlRowWeights[c] += wt;
						}
						
					if (i == NBR_SEQUENCES-1)
						{iEnd = c; i = 0 -1;}
					}
				}
			}
		// One row per weighted pair, one per weighted position, three per active sequence and 44
		// smoothness rows; the filling pass must write exactly this many. Example: 500 pairs, 200
		// positions and 4 active sequences give 500 + 200 + 12 + 44 = 756 rows.
		int nbrRows =  rowIndex + nbrNonZeroPositions + nnlIndexBlock + NBR_DEGREE_COEFICIENTS;
		// Pair weight per sequence slot, counting null slots too; used in the offset
		// regularisation.
		double increment = (startWeight / (double)NBR_SEQUENCES);
		// Scales every position weight so their total becomes 0.001 of the pair total: the sum of
		// wt times offset is endWeight times 0.001 times startWeight over endWeight. Pair rows
		// thus carry 1000 times the total weight.
		double offset = (0.001d * (startWeight /endWeight));
		double[] nnlMatrixMemberSum = new double[NBR_SEQUENCES];
		double nnlMatrixRowsSum = 0d;
		double nnlRhsColumnMatrixSum = 0d;
		// Right-hand side, one entry per matrix row.
		double[] nnlReferenceIndexR = new double[nbrRows];
		double[][] constraintMatrix = new double[nbrRows][nbrEquationMatrixColumns];
		int rowCounter = 0;
      for(int c =0; c < NBR_SEQUENCES; ++c)
      	{
			if (activeSequenceFlag[c] == false)
				continue;
         int[][] alSctvPos = allActivePositionsSurveySampleSizes[c];
         double[][] alSctvSqncs = allActiveSequencesFrames[c];
		   // First column of this sequence's block: offset, then x slope, then y slope.
		   int laDegLnColumnIndex = reconstructLnActiveIndexLookUp[c] * NBR_LNC_COEFFICIENTS;			
			double xUsrCntr = centers[c][0];
			double yUsrCntr = centers[c][1];
			int surveyStep = surveySampleCellConstraints[c] / MAX_CELL_SURVEY;
			if (surveyStep >= zeroH)
			   surveyStep = zeroH -1;
			if (surveyStep < 1) //need at least 1
				surveyStep = 1;
			for(int p =0; p < alSctvPos.length; p = p + surveyStep)
				{
				double posIntens = alSctvSqncs[frame][p];
				if (posIntens == 0d)
					continue; //positions with intens of zero do not enter the equation set
				int xCell = alSctvPos[p][0];
				int yCell = alSctvPos[p][1];
				// Offsets from the sequence's own centre, scaled like all coordinates.
				double xDelta = (double)xCell - xUsrCntr;
				double yDelta = (double)yCell - yUsrCntr;
				xDelta *= NORMALIZATION_SCALE_FACTOR;
				yDelta *= NORMALIZATION_SCALE_FACTOR;
				//powers of the frame-centered offsets
				double xFrmDelta = ((double)xCell - halfwidth) * NORMALIZATION_SCALE_FACTOR;
				double yFrmDelta = ((double)yCell - halfheight) * NORMALIZATION_SCALE_FACTOR;
				double xD2 = xFrmDelta*xFrmDelta;
				double xD3 = xD2 * xFrmDelta;
				double xD4 = xD3 * xFrmDelta;
				double xD5 = xD4 * xFrmDelta;
				double xD6 = xD5 * xFrmDelta;
				double xD7 = xD6 * xFrmDelta;
				double xD8 = xD7 * xFrmDelta;
				double yD2 = yFrmDelta*yFrmDelta;
				double yD3 = yD2 * yFrmDelta;
				double yD4 = yD3 * yFrmDelta;
				double yD5 = yD4 * yFrmDelta;
				double yD6 = yD5 * yFrmDelta;
				double yD7 = yD6 * yFrmDelta;
				double yD8 = yD7 * yFrmDelta;
				// Position row, written only for a nonzero weight as counted earlier: offset +
				// slope terms - polynomial = background - value, so value plus the sequence
				// correction is pulled to background plus polynomial. Coefficients and right-hand
				// side are multiplied by the square root of the weight so the squared residual
				// carries the weight itself.
				double wt = LncWeights.computeWeight(posIntens, med, smoothedMin, smoothedMax);
				double sqWt = 0d;
				if(wt != 0d)
					{
					wt *= offset;
					nnlRhsColumnMatrixSum += wt;
		         sqWt =  Math.sqrt(wt);
		         constraintMatrix[rowCounter][laDegLnColumnIndex] = sqWt;
		         constraintMatrix[rowCounter][laDegLnColumnIndex + 1] = xDelta * sqWt;
		         constraintMatrix[rowCounter][laDegLnColumnIndex + 2] = yDelta * sqWt;
		         nnlReferenceIndexR[rowCounter] = (referenceBackground - posIntens) * sqWt;
		         if (c == referenceIndex)
		         	constraintMatrix[rowCounter][laDegLnColumnIndex] = 0d; //reference sequence offset is fixed
		         // xDelta and yDelta are reused for the frame-centred offsets, equal to xFrmDelta
		         // and yFrmDelta.
		         xDelta = (double)xCell - halfwidth;
		         yDelta = (double)yCell - halfheight;
		         xDelta *= NORMALIZATION_SCALE_FACTOR;
		         yDelta *= NORMALIZATION_SCALE_FACTOR;
					// Negated polynomial terms in degree order 1 to 8, with d + 1 terms per degree
					// (2 + 3 + ... + 9 = 44); within a degree the x power falls as the y power
					// rises.
					constraintMatrix[rowCounter][nbrEquationMatrixColumns - 44] = -xDelta * sqWt;
					constraintMatrix[rowCounter][nbrEquationMatrixColumns - 43] = -yDelta * sqWt;
					constraintMatrix[rowCounter][nbrEquationMatrixColumns - 42] = -xD2 * sqWt;
					constraintMatrix[rowCounter][nbrEquationMatrixColumns - 41] = -xDelta*yDelta * sqWt;
					constraintMatrix[rowCounter][nbrEquationMatrixColumns - 40] = -yD2 * sqWt;
					constraintMatrix[rowCounter][nbrEquationMatrixColumns - 39] = -xD3 * sqWt;
					constraintMatrix[rowCounter][nbrEquationMatrixColumns - 38] = -xD2 * yDelta * sqWt;
					constraintMatrix[rowCounter][nbrEquationMatrixColumns - 37] = -xDelta * yD2 * sqWt;
					constraintMatrix[rowCounter][nbrEquationMatrixColumns - 36] = -yD3 * sqWt;
					constraintMatrix[rowCounter][nbrEquationMatrixColumns - 35] = -xD4 * sqWt;
					constraintMatrix[rowCounter][nbrEquationMatrixColumns - 34] = -xD3 * yDelta * sqWt;
					constraintMatrix[rowCounter][nbrEquationMatrixColumns - 33] = -xD2 * yD2 * sqWt;
					constraintMatrix[rowCounter][nbrEquationMatrixColumns - 32] = -xDelta * yD3 * sqWt;
					constraintMatrix[rowCounter][nbrEquationMatrixColumns - 31] = -yD4 * sqWt;
					constraintMatrix[rowCounter][nbrEquationMatrixColumns - 30] = -xD5 * sqWt;
					constraintMatrix[rowCounter][nbrEquationMatrixColumns - 29] = -xD4 * yDelta * sqWt;
					constraintMatrix[rowCounter][nbrEquationMatrixColumns - 28] = -xD3 * yD2 * sqWt;
					constraintMatrix[rowCounter][nbrEquationMatrixColumns - 27] = -xD2 * yD3 * sqWt;
					constraintMatrix[rowCounter][nbrEquationMatrixColumns - 26] = -xDelta * yD4 * sqWt;
					constraintMatrix[rowCounter][nbrEquationMatrixColumns - 25] = -yD5 * sqWt;
					constraintMatrix[rowCounter][nbrEquationMatrixColumns - 24] = -xD6 * sqWt;
					constraintMatrix[rowCounter][nbrEquationMatrixColumns - 23] = -xD5 * yDelta * sqWt;
					constraintMatrix[rowCounter][nbrEquationMatrixColumns - 22] = -xD4 * yD2 * sqWt;
					constraintMatrix[rowCounter][nbrEquationMatrixColumns - 21] = -xD3 * yD3 * sqWt;
					constraintMatrix[rowCounter][nbrEquationMatrixColumns - 20] = -xD2 * yD4 * sqWt;
					constraintMatrix[rowCounter][nbrEquationMatrixColumns - 19] = -xDelta * yD5 * sqWt;
					constraintMatrix[rowCounter][nbrEquationMatrixColumns - 18] = -yD6 * sqWt;
					constraintMatrix[rowCounter][nbrEquationMatrixColumns - 17] = -xD7 * sqWt;
					constraintMatrix[rowCounter][nbrEquationMatrixColumns - 16] = -xD6 * yDelta * sqWt;
					constraintMatrix[rowCounter][nbrEquationMatrixColumns - 15] = -xD5 * yD2 * sqWt;
					constraintMatrix[rowCounter][nbrEquationMatrixColumns - 14] = -xD4 * yD3 * sqWt;
					constraintMatrix[rowCounter][nbrEquationMatrixColumns - 13] = -xD3 * yD4 * sqWt;
					constraintMatrix[rowCounter][nbrEquationMatrixColumns - 12] = -xD2 * yD5 * sqWt;
					constraintMatrix[rowCounter][nbrEquationMatrixColumns - 11] = -xDelta * yD6 * sqWt;
					constraintMatrix[rowCounter][nbrEquationMatrixColumns - 10] = -yD7 * sqWt;
					constraintMatrix[rowCounter][nbrEquationMatrixColumns - 9] = -xD8  * sqWt;
					constraintMatrix[rowCounter][nbrEquationMatrixColumns - 8] = -xD7 * yDelta * sqWt;
					constraintMatrix[rowCounter][nbrEquationMatrixColumns - 7] = -xD6 * yD2 * sqWt;
					constraintMatrix[rowCounter][nbrEquationMatrixColumns - 6] = -xD5 * yD3 * sqWt;
					constraintMatrix[rowCounter][nbrEquationMatrixColumns - 5] = -xD4 * yD4 * sqWt;
					constraintMatrix[rowCounter][nbrEquationMatrixColumns - 4] = -xD3 * yD5 * sqWt;
					constraintMatrix[rowCounter][nbrEquationMatrixColumns - 3] = -xD2 * yD6 * sqWt;
					constraintMatrix[rowCounter][nbrEquationMatrixColumns - 2] = -xDelta * yD7 * sqWt;
					constraintMatrix[rowCounter][nbrEquationMatrixColumns - 1] = -yD8 * sqWt;
			         ++rowCounter;
					}
				
				// Pair rows against neighbours found in the same wrap-around order and with the
				// same cap as in the counting pass.
				int sctv = 0;
				int iStart = c+1;
				int iEnd = NBR_SEQUENCES;
				if (c == NBR_SEQUENCES -1)
					{iEnd = c; iStart = 0;}
				for(int m = iStart; m< iEnd; ++m)
					{
					if (activeSequenceFlag[m] == false)
							{
				   		if (m == NBR_SEQUENCES-1)
				   			{iEnd = c; m = 0 -1;}
				   		continue;
		    				}
					double nborIntens = allActiveSequencesFrames[m][frame][p];
					if (nborIntens != 0)
						++sctv;
					else
						{
						if (m == NBR_SEQUENCES-1)
							{iEnd = c; m = 0 -1;}
						continue;
			     		}
			     	if (sctv >10)
			     	   break;
					double posP2 = nborIntens;
					if(nborIntens > posIntens)
						posP2 = posIntens;
					// Pair row: correction of c at p minus correction of m at p, each with slopes
					// about its own centre, equals nborIntens - posIntens, pulling both corrected
					// values together. Unlike position rows, this weight is not scaled by offset.
					wt = LncWeights.computeWeight(posP2, med, relativeMin, relativeMax);
					// m is active here, so its lookup entry is never -1.
					int lnDegIndFrst = reconstructLnActiveIndexLookUp[m] * NBR_LNC_COEFFICIENTS;
					if(wt != 0d)
					   {
					   nnlMatrixRowsSum += wt;
			         nnlMatrixMemberSum[c] += wt;
					   sqWt =  Math.sqrt(wt);
					   constraintMatrix[rowCounter][laDegLnColumnIndex] = sqWt;
			         constraintMatrix[rowCounter][laDegLnColumnIndex + 1] = ((double)xCell - xUsrCntr) * NORMALIZATION_SCALE_FACTOR * sqWt;
			         constraintMatrix[rowCounter][laDegLnColumnIndex + 2] = ((double)yCell - yUsrCntr) * NORMALIZATION_SCALE_FACTOR * sqWt;
					   constraintMatrix[rowCounter][lnDegIndFrst] = -sqWt;
			         constraintMatrix[rowCounter][lnDegIndFrst + 1] = -((double)xCell -  centers[m][0])  * NORMALIZATION_SCALE_FACTOR * sqWt;
			         constraintMatrix[rowCounter][lnDegIndFrst + 2] = -((double)yCell -  centers[m][1])  * NORMALIZATION_SCALE_FACTOR * sqWt;
			         // Only the reference side's offset is zeroed; m always differs from c, so at
			         // most one side is the reference.
			         if (c == referenceIndex)
			        		constraintMatrix[rowCounter][laDegLnColumnIndex] = 0d;
			         else if (m == referenceIndex)
			        		constraintMatrix[rowCounter][lnDegIndFrst] = 0d;
					   nnlReferenceIndexR[rowCounter] = (nborIntens - posIntens) * sqWt;
					   ++rowCounter;
					   }
					if (m == NBR_SEQUENCES-1)
						{iEnd = c; m = 0 -1;}
					}
		    	}
			}
		//smoothness rows for the polynomial coefficients
		double degreeWt =  Math.sqrt(nnlRhsColumnMatrixSum + nnlMatrixRowsSum);
      for(int d = 0; d < NBR_DEGREE_COEFICIENTS; ++d)
			constraintMatrix[rowCounter][nbrEquationMatrixColumns - NBR_DEGREE_COEFICIENTS + d] = 0d;
		constraintMatrix[rowCounter][nbrEquationMatrixColumns - NBR_DEGREE_COEFICIENTS] = degreeWt;
		constraintMatrix[rowCounter][nbrEquationMatrixColumns - NBR_DEGREE_COEFICIENTS + 1] = 0d;
		nnlReferenceIndexR[rowCounter] = 0d; 
		++rowCounter;
		for(int d = 1; d < NBR_DEGREE_COEFICIENTS; ++d)
			{
			constraintMatrix[rowCounter][nbrEquationMatrixColumns - NBR_DEGREE_COEFICIENTS + d - 1] = 0d;
			constraintMatrix[rowCounter][nbrEquationMatrixColumns - NBR_DEGREE_COEFICIENTS + d] = degreeWt;
			nnlReferenceIndexR[rowCounter] = 0d;
			++rowCounter;
			}        
		// Scale for the slope regularisation rows, from the counts of weighted positions and
		// pairs.
		double slopeScale = LncWeights.computeScale(nbrNonZeroPositions, rowIndex);
		//regularization rows for the per sequence coefficients
		for(int c =0; c < NBR_SEQUENCES; ++c)
			{
			if (activeSequenceFlag[c] == false)
				continue;
            int laDegLnColumnIndex = reconstructLnActiveIndexLookUp[c] * NBR_LNC_COEFFICIENTS;			
			// 1e-8 times increment squared over this sequence's pair weight total, raised to at
			// least 1; a value above 1 is capped at a tenth of that total. Example: increment 1e6
			// and total 1e3 give 10, under the cap of 100, so lncWt is about 3.16.
			double avgAdjustedMrgStrtR = 1e-8 * (increment / nnlMatrixMemberSum[c] * increment);
			if (avgAdjustedMrgStrtR < 1d)
				avgAdjustedMrgStrtR = 1d;				
			else
				{
				if (avgAdjustedMrgStrtR > 0.1 * nnlMatrixMemberSum[c])
					avgAdjustedMrgStrtR = 0.1 * nnlMatrixMemberSum[c];
				}
			double lncWt = Math.sqrt(avgAdjustedMrgStrtR);
			// One row on the offset with lncWt and one on each slope with slopeScale times lncWt,
			// all with zero right-hand side, filling the three rows reserved per active sequence.
			for(int v = 0; v < NBR_LNC_COEFFICIENTS; ++v)
				constraintMatrix[rowCounter][laDegLnColumnIndex + v] = 0d;
			constraintMatrix[rowCounter][laDegLnColumnIndex] = lncWt;
			nnlReferenceIndexR[rowCounter] = 0d; 
			++rowCounter;
			for(int v = 1; v < NBR_LNC_COEFFICIENTS; ++v) 
				{
				constraintMatrix[rowCounter][laDegLnColumnIndex + v - 1] = 0d;
				constraintMatrix[rowCounter][laDegLnColumnIndex + v] = slopeScale * lncWt;
				nnlReferenceIndexR[rowCounter] = 0d; 
				++rowCounter;
				}
			}
		double[] solutions = null;
		// Returning null here drops all frames; isInterrupted leaves the flag set for the caller.
		if (Thread.currentThread().isInterrupted()) 
		   return null;
		// Solves the stacked weighted system for all coefficients; a null return or any NaN below
		// ends compute with null.
		solutions = MatrixSolver.solveWithInverse(constraintMatrix, nnlReferenceIndexR, null, null, null);
		if (solutions == null)
			{
			for(int s = 0; s < NBR_SEQUENCES; ++s)
				results[s][frame] = null;
			rmsErr[frame] = Float.MAX_VALUE;
			return null;
			}
		for(int c =0; c < solutions.length; ++c)
			{
			if( Double.isNaN(solutions[c]))
				{
				for(int s = 0; s < NBR_SEQUENCES; ++s)
					results[s][frame] = null;
				rmsErr[frame] = Float.MAX_VALUE;
				return null;
				}
			}
		if (Thread.currentThread().isInterrupted()) 
		   return null;
		// Start of the 44 polynomial coefficients in solutions.
		int nnlOffset = nbrEquationMatrixColumns - NBR_DEGREE_COEFICIENTS;
		// Weighted sums for the RMS residual over the same rows and weights as the fit.
		double rwAvgRmsT = 0d;
		double rmsWtSumTtl = 0d;
		for(int c =0; c < NBR_SEQUENCES; ++c)
			{
			if (activeSequenceFlag[c] == false)
				continue;
			int[][] alSctvPos = allActivePositionsSurveySampleSizes[c];
			double[][] alSctvSqncs = allActiveSequencesFrames[c];			
			int surveyStep = surveySampleCellConstraints[c] / MAX_CELL_SURVEY;
			if (surveyStep >= zeroH)
			   surveyStep = zeroH -1;
			if (surveyStep < 1) //need at least 1
				surveyStep = 1;
			for(int p =0; p < alSctvPos.length; p = p + surveyStep)
				{
				double posIntens = alSctvSqncs[frame][p];
				if (posIntens == 0d)
					continue; //positions with intens of zero do not enter the equation set
				float xUsrCntr = (float)centers[c][0];
				float yUsrCntr = (float)centers[c][1];
				int laDegLnColumnIndex = reconstructLnActiveIndexLookUp[c] * NBR_LNC_COEFFICIENTS;			
				int xCell = alSctvPos[p][0];
				int yCell = alSctvPos[p][1];
				double xDelta = xCell - xUsrCntr;
				double yDelta = yCell - yUsrCntr;
				xDelta *= NORMALIZATION_SCALE_FACTOR;
			   yDelta *= NORMALIZATION_SCALE_FACTOR;
				double xFrmDelta = ((double)xCell - halfwidth) * NORMALIZATION_SCALE_FACTOR;
				double yFrmDelta = ((double)yCell - halfheight) * NORMALIZATION_SCALE_FACTOR;
				double xD2 = xFrmDelta*xFrmDelta;
				double xD3 = xD2 * xFrmDelta;
				double xD4 = xD3 * xFrmDelta;
				double xD5 = xD4 * xFrmDelta;
				double xD6 = xD5 * xFrmDelta;
				double xD7 = xD6 * xFrmDelta;
				double xD8 = xD7 * xFrmDelta;
				double yD2 = yFrmDelta*yFrmDelta;
				double yD3 = yD2 * yFrmDelta;
				double yD4 = yD3 * yFrmDelta;
				double yD5 = yD4 * yFrmDelta;
				double yD6 = yD5 * yFrmDelta;
				double yD7 = yD6 * yFrmDelta;
				double yD8 = yD7 * yFrmDelta;
				double wt = LncWeights.computeWeight(posIntens, med, smoothedMin, smoothedMax);
				if(wt != 0d)
					{
					wt = offset * wt;
					double dscret = solutions[laDegLnColumnIndex];
					double slope = solutions[laDegLnColumnIndex + 1] * xDelta + solutions[laDegLnColumnIndex + 2] * yDelta;
					xDelta = (double)xCell - halfwidth; //Note centered at nominal frame center
					yDelta = (double)yCell - halfheight;
					xDelta *= NORMALIZATION_SCALE_FACTOR;
				   yDelta *= NORMALIZATION_SCALE_FACTOR;
					// Position residual: corrected value minus background plus polynomial, the
					// quantity the position row minimised, with the same offset-scaled weight.
					double transformedR = posIntens + dscret + slope - (referenceBackground
                           + (solutions[nnlOffset] * xDelta + solutions[nnlOffset + 1] * yDelta)
                           + (solutions[nnlOffset + 2] * xD2 + solutions[nnlOffset + 3] * xDelta * yDelta + solutions[nnlOffset + 4] * yD2)
                           + (solutions[nnlOffset + 5] * xD3 + solutions[nnlOffset + 6] * xD2 * yDelta + solutions[nnlOffset + 7] * xDelta * yD2
                           + solutions[nnlOffset + 8] * yD3)
                           + (solutions[nnlOffset + 9] * xD4 + solutions[nnlOffset + 10] * xD3 * yDelta + solutions[nnlOffset + 11] * xD2 * yD2
                           + solutions[nnlOffset + 12] * xDelta * yD3 + solutions[nnlOffset + 13] * yD4)
                           + (solutions[nnlOffset + 14] * xD5 + solutions[nnlOffset + 15] * xD4 * yDelta + solutions[nnlOffset + 16] * xD3 * yD2
                           + solutions[nnlOffset + 17] * xD2 * yD3 + solutions[nnlOffset + 18] * xDelta * yD4 + solutions[nnlOffset + 19] * yD5)
                           + (solutions[nnlOffset + 20] * xD6 + solutions[nnlOffset + 21] * xD5 * yDelta + solutions[nnlOffset + 22] * xD4 * yD2
                           + solutions[nnlOffset + 23] * xD3 * yD3 + solutions[nnlOffset + 24] * xD2 * yD4 + solutions[nnlOffset + 25] * xDelta * yD5
                           + solutions[nnlOffset + 26] * yD6)
                           + (solutions[nnlOffset + 27] * xD7 + solutions[nnlOffset + 28] * xD6 * yDelta + solutions[nnlOffset + 29] * xD5 * yD2
                           + solutions[nnlOffset + 30] * xD4 * yD3 + solutions[nnlOffset + 31] * xD3 * yD4 + solutions[nnlOffset + 32] * xD2 * yD5
                           + solutions[nnlOffset + 33] * xDelta * yD6 + solutions[nnlOffset + 34] * yD7)
                           + (solutions[nnlOffset + 35] * xD8 + solutions[nnlOffset + 36] * xD7 * yDelta + solutions[nnlOffset + 37] * xD6 * yD2
                           + solutions[nnlOffset + 38] * xD5 * yD3 + solutions[nnlOffset + 39] * xD4 * yD4 + solutions[nnlOffset + 40] * xD3 * yD5
                           + solutions[nnlOffset + 41] * xD2 * yD6 + solutions[nnlOffset + 42] * xDelta * yD7 + solutions[nnlOffset + 43] * yD8));
					rwAvgRmsT += wt * (transformedR * transformedR);
					rmsWtSumTtl += wt;
					}
				int sctv = 0;
				int iStart = c+1;
				int iEnd = NBR_SEQUENCES;
				if (c == NBR_SEQUENCES -1)
					{iEnd = c; iStart = 0;}
				for(int j = iStart; j< iEnd; ++j)
					{
					if (activeSequenceFlag[j] == false)
							{
				   		if (j == NBR_SEQUENCES-1)
				   			{iEnd = c; j = 0 -1;}
				   		continue;
		    				}
					double nghbrIntens = allActiveSequencesFrames[j][frame][p];
					if (nghbrIntens != 0)
						++sctv;
					else
						{
						if (j == NBR_SEQUENCES-1)
							{iEnd = c; j = 0 -1;}
						continue;
			     		}
					if (sctv >10)
					   break;
					float xOneDelta =  (float)xCell - (float)centers[j][0];
					float yOneDelta =  (float)yCell - (float)centers[j][1];
					xOneDelta *= NORMALIZATION_SCALE_FACTOR;
					yOneDelta *= NORMALIZATION_SCALE_FACTOR;
					int lnDegIndFrst = reconstructLnActiveIndexLookUp[j] * NBR_LNC_COEFFICIENTS;
					double wk = posIntens;
					if (nghbrIntens < wk)
						wk = nghbrIntens;
					double wtBmjv = LncWeights.computeWeight(wk, med, relativeMin, relativeMax);
					if(wtBmjv != 0d)
						{
						// Pair residual: corrected value of c minus corrected value of j, each
						// with slopes about its own centre, weighted as in the pair row.
						double chisq = posIntens + solutions[laDegLnColumnIndex] + (solutions[laDegLnColumnIndex + 1] * ((double)(xCell - xUsrCntr) * NORMALIZATION_SCALE_FACTOR) + solutions[laDegLnColumnIndex + 2] * ((double)(yCell - yUsrCntr) * NORMALIZATION_SCALE_FACTOR))
								- (nghbrIntens + solutions[lnDegIndFrst] + (solutions[lnDegIndFrst+1]*xOneDelta + solutions[lnDegIndFrst+2]*yOneDelta));
						rwAvgRmsT += wtBmjv * (chisq * chisq);
						rmsWtSumTtl += wtBmjv;
						}
					if (j == NBR_SEQUENCES-1)
						{iEnd = c; j = 0 -1;}
					}
		    	}
			}
		// Weighted RMS is sqrt of the sum of w times r squared over the sum of w. Example:
		// residuals 1 and 3 with weights 3 and 1 give sqrt((3 + 9) / 4) = sqrt(3), about 1.73.
		rwAvgRmsT /= rmsWtSumTtl;
		rwAvgRmsT = Math.sqrt(rwAvgRmsT);
		rmsErr[frame] = rwAvgRmsT;
		
		if (Thread.currentThread().isInterrupted()) 
		   return null;
		// Every sequence gets an entry; null sequences get offset 1 and zero slopes. The
		// polynomial coefficients stay out of the results.
		for(int c =0; c < NBR_SEQUENCES; ++c) 
			{
			int idxTrnsfrmOfSqnc = reconstructLnActiveIndexLookUp[c];
			results[c][frame][0] = centers[c][0];
			results[c][frame][1] = centers[c][1];
         results[c][frame][2] = NORMALIZATION_SCALE_FACTOR;
         if(idxTrnsfrmOfSqnc != -1)
            {
				results[c][frame][3] = solutions[idxTrnsfrmOfSqnc * NBR_LNC_COEFFICIENTS];
				results[c][frame][4] = solutions[idxTrnsfrmOfSqnc * NBR_LNC_COEFFICIENTS + 1];
				results[c][frame][5] = solutions[idxTrnsfrmOfSqnc * NBR_LNC_COEFFICIENTS + 2];
            }
         else
            {
            results[c][frame][3] = 1d;
            results[c][frame][4] = 0d;
            results[c][frame][5] = 0;
            }
			}
		}
	// Results, the per-frame RMS and a fixed label string.
	return (new Object[] {results, rmsErr, "1st degree LNC"});
	}

	/**
	 * Runs compute on the calling thread so an executor can submit this object; the interrupt
	 * checks inside compute let cancellation end it early with null.
	 */
	@Override
	public Object call()
		{
		return compute();
		}
}
