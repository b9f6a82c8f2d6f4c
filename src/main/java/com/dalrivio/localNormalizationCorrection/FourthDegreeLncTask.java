/*
 * Fits, for each time step, an intensity correction for every site that has data, using one
 * weighted linear least-squares solve per step. Each present site gets a 4th-degree 2D polynomial
 * offset measured from its own position, and one shared polynomial of degrees 1 to 8, measured
 * from the grid centre, is fitted alongside them. Rows come from sampled cells, where a corrected
 * intensity should match the reference site's per-step mean plus the shared polynomial, and from
 * pairs of sites at the same cell index, whose corrected intensities should agree; ridge rows keep
 * the system determined. Within a step the passes run in a fixed order: neighbour counting,
 * sampling statistics, row counting, matrix building, solving, weighted residual, copying out. The
 * result is the per-site coefficients plus one residual per step, or null if any step fails or the
 * thread is interrupted.
 */
package com.dalrivio.localNormalizationCorrection;

import com.dalrivio.algebra.MatrixSolver;
import com.dalrivio.statistics.Statistics;
import com.dalrivio.statistics.median.DoubleMedian;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * The raw Callable yields an Object, which is either the three-element array built by compute() or
 * null.
 */
public class FourthDegreeLncTask implements Callable
{
	/**
	 * One row per site index, and a null row marks a site without data. Entries read here: [0]
	 * int[][] cell (x, y) coordinates, [1] double[][] intensities indexed [time step][cell], [3]
	 * an Integer cell count read only for the reference row, and [11] a double[] of per-step means
	 * read only for the reference row.
	 */
	private final Object[][] sites;
	/**
	 * Must point at a non-null row, because its count is unboxed and its per-step mean becomes the
	 * fit target; its constant offset column is kept out of every data row.
	 */
	private final int referenceIndex;
	/**
	 * Holds (x, y) for every site index, null sites included, because the result copies a position
	 * for each index; a site's polynomial offsets are measured from this point.
	 */
	private final double[][] positions;
	/**
	 * Each step is fitted independently with a fresh matrix, so the cost grows linearly with this
	 * count.
	 */
	private final int timeSteps;
	/**
	 * Width and height set both the grid centre used by the shared polynomial and the scale
	 * applied to every offset.
	 */
	private final int gridWidth;
	private final int gridHeight;

	/**
	 * Stores references to the caller's arrays without copying or validating them, so any mismatch
	 * in array lengths only surfaces as an exception inside compute().
	 */
	protected FourthDegreeLncTask(Object[][] sites, int referenceIndex, double[][] positions, int timeSteps,
								int gridWidth, int gridHeight)
	{
		this.sites = sites;
		this.referenceIndex = referenceIndex;
		this.positions = positions;
		this.timeSteps = timeSteps;
		this.gridWidth = gridWidth;
		this.gridHeight = gridHeight;
	}
	
	/**
	 * Repeats the same pipeline for each time step and returns null as soon as one step cannot be
	 * solved, so a partial result is never returned.
	 */
	public Object[] compute()
	{
		// Counts the non-null rows. This count sizes the columns of the design matrix and the
		// sampling divider.
		int siteCount = 0;
		int arraySize = sites.length;
		for (int site = 0; site < arraySize; site++)
			if (sites[site] != null)
				siteCount++;

		// 15 = 1+2+3+4+5, which is the number of monomials x^a*y^b with a+b from 0 to 4.
		final int regressionCoefficients = 15; //4th degree 2D polynomial
		// 44 = 2+3+...+9, which covers the monomials of degrees 1 to 8; the constant term is left
		// out and referenceIntensity is added in its place when the correction is evaluated.
		final int normalizationTerms = 44; //8th degree 2D polynomial without constant term
		// Column layout: present site k (dense index) owns columns 15k to 15k+14, and the 44
		// shared columns follow them. For example, 3 present sites give 45 + 44 = 89 columns.
		final int normalizationCoefficients = regressionCoefficients * siteCount + normalizationTerms;

		// Reciprocal of the half-diagonal, so any offset from the centre scales to length at most
		// 1. For a 200 x 100 grid: sqrt(100² + 50²) ≈ 111.8, giving about 0.00894. Offsets from a
		// site position can still exceed 1 if the site lies off-centre.
		float normalizer = (float)(1.0/Math.sqrt(
				0.5 * gridWidth * 0.5 * gridWidth + 0.5 * gridHeight * 0.5 * gridHeight)); //max distance is 1.0
		double halfWidth = 0.5 * gridWidth;
		double halfHeight = 0.5 * gridHeight;
		int[] siteStart = new int[arraySize];
		// Maps site indices to dense indices that skip null rows. For example, rows [A, null, B]
		// give [0, -1, 1], so B's columns start at 15. The -1 marks sites that get default
		// coefficients at the end.
		for (int i = 0, site = 0; site < arraySize; site++)
			if (sites[site] != null)
			{
				siteStart[site] = i;
				i++;
			}
			else
				siteStart[site] = -1;
		// Reading the reference row's count requires that row to be non-null and to hold an
		// Integer at index 3; otherwise the cast or the unboxing throws.
		final int referenceCellsPresent = (Integer)sites[referenceIndex][3];
		double[] referenceCorrectionCell = null;
		// Half the reference count, truncated; e.g. 301 gives 150. One less than this value caps
		// the cell stride further down.
		final int neighborAmount = (int)(0.50 * referenceCellsPresent);

		//Object[]: [site][timeSteps][18] coefficients, residuals[timeSteps], "4th degree LNC"
		double[][][] resultCorrectionCells = new double[arraySize][timeSteps][18];

		// One weighted RMS residual per step, filled in only when that step's solve succeeds.
		double[] residuals = new double[timeSteps];
		int[][][] siteCoordinates = new int[arraySize][][];
		double[][][] siteSignalIntensities = new double[arraySize][][];
		// Set once a row is seen to be non-null. Because the site rows never change, the flags
		// stay valid for every step.
		boolean[] sitePresent = new boolean[arraySize]; //site has data

		// Each per-cell neighbour scan breaks as soon as the count exceeds this value, so at most
		// 11 neighbours are counted per cell.
		int qualityExclusionThreshold = 10;
		double median = 0;
		double lowerTrimmedMad;
		double upperTrimmedMad;
		double lncLowerAsymmetryCutoff;
		double lncUpperAsymmetryCutoff;
		double lncLowerGradient;
		double lncUpperGradient;

		// Only a starting value; each step overwrites it with the reference row's mean for that
		// step, before any row is built.
		double referenceIntensity = 0.10;

		double lambda;

		// Every step rebuilds the statistics, the weights and the matrix from scratch; apart from
		// sitePresent and the positions, nothing carries over from one step to the next.
		for (int tick = 0; tick < timeSteps; tick++) //compute per time step
		{
			//retrieve data
			for (int site = 0; site < arraySize; site++)
			{
				// The same cell index is later read from every present site, so each site's
				// intensity rows must cover at least as many cells as any other site's coordinate
				// list.
				if (sites[site] != null)
				{
					sitePresent[site] = true;
					siteCoordinates[site] = (int[][])sites[site][0];
					siteSignalIntensities[site] = ((double[][])sites[site][1]);
					double[] ROIMeans = (double[])sites[site][11];
					// Sets the target intensity for this step.
					if (site == referenceIndex)
						referenceIntensity = ROIMeans[tick];
				}
			}
			//count neighbouring signals per site
			int[] neighbourhoodSize = new int[arraySize];
			// For each site, sums over its nonzero cells the number of other sites that also have
			// a nonzero value at that cell index (capped per cell). The sum sets how sparsely the
			// site is sampled below.
			for (int site = 0; site < arraySize; site++)
				if (sitePresent[site])
				{
					int[][] cellCoords = siteCoordinates[site];
					double[][] intensities = siteSignalIntensities[site];
					int positiveIntensitiesPresent = 0;
					int neighbouringSignals;
					for (int cell = 0; cell < cellCoords.length; cell++)
						if (intensities[tick][cell] != 0.0)
						{
							neighbouringSignals = 0;
							// Scans the other sites cyclically, starting after this one. With 5
							// sites, site 2 visits 3, 4, 0, 1; the last site starts at 0 and stops
							// before itself. The same scan is repeated in every later pass.
							int startingNeighbor = site + 1;
							int endingNeighbor = arraySize;
							if (site == arraySize - 1)
							{
								startingNeighbor = 0;
								endingNeighbor = site;
							}
							for (int neighbor = startingNeighbor; neighbor < endingNeighbor; neighbor++)
							{
								if (sitePresent[neighbor])
								{
									// A zero neighbour value is skipped, but the wrap check is
									// repeated before the continue, because continue would jump
									// past the wrap check at the bottom of the loop and end the
									// scan early.
									if (siteSignalIntensities[neighbor][tick][cell] == 0.0)
									{
										if (neighbor == arraySize - 1)
										{
											endingNeighbor = site;
											neighbor = -1;
										}
										continue;
									}
									neighbouringSignals++;
									// Stops once the cap is exceeded, which bounds the work per
									// cell.
									if (neighbouringSignals > qualityExclusionThreshold)
										break;
								}
								//wrap around to the first site
								if (neighbor == arraySize - 1)
								{
									endingNeighbor = site;
									neighbor = -1;
								}
							}
							// Adds the capped count for this cell; cells that are zero at this
							// step add nothing.
							positiveIntensitiesPresent += neighbouringSignals;
						}
					neighbourhoodSize[site] = positiveIntensitiesPresent;
				}

			// Integer division. siteCount is at least 1 here because the reference row has already
			// been read. With 4 sites the divider is 25000.
			int windowSizeDivider = 100000 / siteCount;
			double maxSignalIntensity = 0.0;
			double minSignalIntensity = Double.POSITIVE_INFINITY;
			//collect sampled intensities for outlier statistics
			ArrayList<Double> allData = new ArrayList<>();
			for (int site = 0; site < arraySize; site++)
				if (sitePresent[site])
				{
					int[][] cellCoords = siteCoordinates[site];
					double[][] intensities = siteSignalIntensities[site];
					// Cell stride: sites with more shared signal are sampled more sparsely. For
					// example, 120000 / 25000 = 4; with neighborAmount 3 it is capped to 2. The
					// floor of 1 is applied last, so it wins when neighborAmount is 1 or less.
					int neighborhoodIncrement = neighbourhoodSize[site] / windowSizeDivider;
					// This stride rule is copied into each later pass and must stay identical in
					// all of them, because the rows counted in one pass are filled in by another.
					if (neighborhoodIncrement >= neighborAmount)
						neighborhoodIncrement = neighborAmount - 1;
					if (neighborhoodIncrement < 1)
						neighborhoodIncrement = 1;

					// Only strided cells with a nonzero value feed the median, the MADs and the
					// extremes.
					for (int cell = 0; cell < cellCoords.length; cell += neighborhoodIncrement)
						if (intensities[tick][cell] != 0.0)
						{
							// Extremes over the sampled cells, passed to the cutoff and gradient
							// helpers below.
							if (intensities[tick][cell] > maxSignalIntensity)
								maxSignalIntensity = intensities[tick][cell];
							if (intensities[tick][cell] < minSignalIntensity)
								minSignalIntensity = intensities[tick][cell];
							allData.add(intensities[tick][cell]);

							int neighbours = 0;
							int startingNeighbor = site + 1;
							int endingNeighbor = arraySize;
							if (site == arraySize - 1)
							{
								startingNeighbor = 0;
								endingNeighbor = site;
							}
							for (int neighbor = startingNeighbor; neighbor < endingNeighbor; neighbor++)
							{
								if (sitePresent[neighbor])
								{
									if (siteSignalIntensities[neighbor][tick][cell] == 0.0)
									{
										if (neighbor == arraySize - 1)
										{
											endingNeighbor = site;
											neighbor = -1;
										}
										continue;
									}
									neighbours++;
									if (neighbours > qualityExclusionThreshold)
										break;
								}
								//wrap around to the first site
								if (neighbor == arraySize - 1)
								{
									endingNeighbor = site;
									neighbor = -1;
								}
							}
						}
				}
			//catch all-zero samples
			if (allData.size() == 0)
			{
				// With no nonzero sample there is nothing to take a median of, so the whole task
				// returns null and the results of earlier steps are dropped.
				resultCorrectionCells = null;
				residuals[tick] = Float.MAX_VALUE;
				return null;
			}

			// Copies the boxed samples into a primitive array for the statistics helpers.
			double[] allIntensities = new double[allData.size()];
			for (int i = 0; i < allData.size(); i++)
				allIntensities[i] = allData.get(i);
			allData = null;
			// The last index, not the length, is passed as the upper bound, covering the whole
			// array.
			median = DoubleMedian.median(allIntensities, 0, allIntensities.length - 1);

			// Deviation is measured separately above and below the median, so the two sides can
			// have different spreads.
			upperTrimmedMad = Statistics.upperMedianAbsoluteDeviation(allIntensities, median);
			lowerTrimmedMad = Statistics.lowerMedianAbsoluteDeviation(allIntensities, median);
			// The two cutoffs feed only the pair weights; the two gradients computed next feed
			// only the per-cell weights.
			lncUpperAsymmetryCutoff = LncWeights.clampAbove(maxSignalIntensity, median, upperTrimmedMad);
			lncLowerAsymmetryCutoff = LncWeights.clampBelow(minSignalIntensity, median, lowerTrimmedMad);
			lncUpperGradient = LncWeights.clampAboveGradient(maxSignalIntensity, median, upperTrimmedMad);
			lncLowerGradient = LncWeights.clampBelowGradient(minSignalIntensity, median, lowerTrimmedMad);

			//accumulate regression weights
			//Weights to network
			double[] siteWeights = new double[arraySize];
			// Total of all nonzero pair weights; it sets lambda and networkNormalWeight.
			double weightsSum = 0;
			//Weights to normalizer
			double normalizerWeight = 0;
			// These three counters record exactly how many rows the build pass will write: one per
			// cell with a nonzero weight, one per pair with a nonzero weight, and 15 ridge rows
			// per present site.
			int neighborsRetained = 0;
			int weightsRetained = 0;
			int pixelsRetained = 0;
			for (int site = 0; site < arraySize; site++)
				if (sitePresent[site])
				{
					int[][] cellCoords = siteCoordinates[site];
					double[][] intensities = siteSignalIntensities[site];
					// Adds the site's 15 ridge rows, one per coefficient.
					weightsRetained += regressionCoefficients;
					int neighborhoodIncrement = neighbourhoodSize[site] / windowSizeDivider;
					if (neighborhoodIncrement >= neighborAmount)
						neighborhoodIncrement = neighborAmount - 1;
					if (neighborhoodIncrement < 1)
						neighborhoodIncrement = 1;

					for (int cell = 0; cell < cellCoords.length; cell += neighborhoodIncrement)
						if (intensities[tick][cell] != 0.0)
						{
							// Uses the same function and arguments as the build pass, so the count
							// here equals the number of cell rows written later.
							double weight = LncWeights.computeWeight(intensities[tick][cell], median, lncLowerGradient, lncUpperGradient);
							if (weight != 0.0)
							{
								// Only nonzero weights are counted, matching the rows that are
								// actually written.
								pixelsRetained++;
								normalizerWeight += weight;
							}

							int neighbours = 0;
							int startingNeighbor = site + 1;
							int endingNeighbor = arraySize;
							if (site == arraySize - 1)
							{
								startingNeighbor = 0;
								endingNeighbor = site;
							}
							for (int neighbor = startingNeighbor; neighbor < endingNeighbor; neighbor++)
							{
								if (sitePresent[neighbor])
								{
									double neighbourIntensity = siteSignalIntensities[neighbor][tick][cell];
									if (neighbourIntensity == 0.0)
									{
										if (neighbor == arraySize - 1)
										{
											endingNeighbor = site;
											neighbor = -1;
										}
										continue;
									}
									neighbours++;
									if (neighbours > qualityExclusionThreshold)
										break;
									double minimumCommonIntensity = intensities[tick][cell];
									if (neighbourIntensity < minimumCommonIntensity)
										minimumCommonIntensity = neighbourIntensity;
									// The pair weight comes from the smaller of the two
									// intensities, so a pair is only as trusted as its weaker
									// member. The build pass repeats this same choice.
									double weightForThisSite = LncWeights.computeWeight(minimumCommonIntensity, median, lncLowerAsymmetryCutoff, lncUpperAsymmetryCutoff);
									if (weightForThisSite != 0.0)
									{
										weightsSum += weightForThisSite;
										siteWeights[site] += weightForThisSite;
										neighborsRetained++;
									}
								}
								//wrap around to the first site
								if (neighbor == arraySize - 1)
								{
									endingNeighbor = site;
									neighbor = -1;
								}
							}
						}
				}
			// Exact row count: pair rows + 15 per site + 44 shared-prior rows + cell rows. If any
			// weight test here and in the build pass differed, the row cursor would overrun the
			// array or leave rows of zeros.
			int totalCoefficientsNeeded = neighborsRetained + (weightsRetained + normalizationTerms) + pixelsRetained;

			// Divides by the full array length, null sites included.
			double networkNormalWeight = weightsSum / arraySize;
			// Scales the cell rows so that their combined weight is one thousandth of the pair
			// weight. For example, weightsSum 5000 and normalizerWeight 200 give lambda 0.025, and
			// the cell rows then total 0.025 * 200 = 5 = 0.001 * 5000.
			lambda = 0.001 * (weightsSum / normalizerWeight);
			// Pair weight per site, which sets the strength of that site's ridge rows.
			double[] polynomialWeights = new double[arraySize];
			double neighborWeightSum = 0;
			double normalizerWeightSum = 0;
			double weightedPolynomial;
			// Row cursor shared by the cell, pair, prior and ridge sections, in that order.
			int i = 0;
			// A fresh matrix for each step; untouched entries stay zero.
			double[][] terms = new double[totalCoefficientsNeeded][normalizationCoefficients];
			double[] yData = new double[totalCoefficientsNeeded];
			for (int site = 0; site < arraySize; site++)
				if (sitePresent[site])
				{
					int[][] cellCoords = siteCoordinates[site];
					double[][] intensities = siteSignalIntensities[site];
					// First column of this site's 15 coefficients.
					int siteStartingIndex = siteStart[site] * regressionCoefficients;
					double bx = positions[site][0];
					double by = positions[site][1];
					int neighborhoodIncrement = neighbourhoodSize[site] / windowSizeDivider;
					if (neighborhoodIncrement >= neighborAmount)
						neighborhoodIncrement = neighborAmount - 1;
					if (neighborhoodIncrement < 1)
						neighborhoodIncrement = 1;

					for (int cell = 0; cell < cellCoords.length; cell += neighborhoodIncrement)
						if (intensities[tick][cell] != 0.0)
						{
							int cx = cellCoords[cell][0];
							int cy = cellCoords[cell][1];
							// Offsets from the site's own position, scaled by the same factor used
							// for the centre offsets.
							double normX = cx - bx;
							double normY = cy - by;
							normX *= normalizer;
							normY *= normalizer;
							double normXSquared = normX * normX;
							double normXCubed = normXSquared * normX;
							double normXQuartic = normXCubed * normX;
							double normXQuintic = normXQuartic * normX;
							double normXSextic = normXQuintic * normX;
							double normXSeptic = normXSextic * normX;
							double normXOctic = normXSeptic * normX;
							double normYSquared = normY * normY;
							double normYCubed = normYSquared * normY;
							double normYQuartic = normYCubed * normY;
							double normYQuintic = normYQuartic * normY;
							double normYSextic = normYQuintic * normY;
							double normYSeptic = normYSextic * normY;
							double normYOctic = normYSeptic * normY;

							//Regression
							double weight = LncWeights.computeWeight(intensities[tick][cell], median, lncLowerGradient, lncUpperGradient);
							// Same test as the counting pass, which keeps the row count exact.
							if (weight != 0.0)
							{
								// Each row and its target are multiplied by the square root of the
								// weight, so that least squares minimises the weighted sum of
								// squared errors.
								weightedPolynomial = lambda * weight;
								normalizerWeightSum += weightedPolynomial;
								weightedPolynomial = Math.sqrt(weightedPolynomial);
								int cellStartingIndex = siteStartingIndex;
								// This row asks: intensity + site polynomial - shared polynomial =
								// referenceIntensity.
								terms[i][cellStartingIndex] = weightedPolynomial;
								terms[i][cellStartingIndex + 1] = normX * weightedPolynomial;
								terms[i][cellStartingIndex + 2] = normY * weightedPolynomial;
								terms[i][cellStartingIndex + 3] = normXSquared * weightedPolynomial;
								terms[i][cellStartingIndex + 4] = normX * normY * weightedPolynomial;
								terms[i][cellStartingIndex + 5] = normYSquared * weightedPolynomial;
								terms[i][cellStartingIndex + 6] = normXCubed * weightedPolynomial;
								terms[i][cellStartingIndex + 7] = normXSquared * normY * weightedPolynomial;
								terms[i][cellStartingIndex + 8] = normX * normYSquared * weightedPolynomial;
								terms[i][cellStartingIndex + 9] = normYCubed * weightedPolynomial;
								terms[i][cellStartingIndex + 10] = normXQuartic * weightedPolynomial;
								terms[i][cellStartingIndex + 11] = normXCubed * normY * weightedPolynomial;
								terms[i][cellStartingIndex + 12] = normXSquared * normYSquared * weightedPolynomial;
								terms[i][cellStartingIndex + 13] = normX * normYCubed * weightedPolynomial;
								terms[i][cellStartingIndex + 14] = normYQuartic * weightedPolynomial;
								// The reference site's constant column is zeroed in every data
								// row. Only its ridge row touches it, so that coefficient solves
								// to zero and anchors the network's offset.
								if (site == referenceIndex)
									terms[i][cellStartingIndex] = 0;
								// The shared polynomial is measured from the grid centre, not from
								// the site, so the powers are rebuilt here.
								normX = cx - halfWidth;
								normY = cy - halfHeight;
								normX *= normalizer;
								normY *= normalizer;
								normXSquared = normX * normX;
								normXCubed = normXSquared * normX;
								normXQuartic = normXCubed * normX;
								normXQuintic = normXQuartic * normX;
								normXSextic = normXQuintic * normX;
								normXSeptic = normXSextic * normX;
								normXOctic = normXSeptic * normX;
								normYSquared = normY * normY;
								normYCubed = normYSquared * normY;
								normYQuartic = normYCubed * normY;
								normYQuintic = normYQuartic * normY;
								normYSextic = normYQuintic * normY;
								normYSeptic = normYSextic * normY;
								normYOctic = normYSeptic * normY;

								// The shared coefficients start right after the last site's block.
								int testingTerm = normalizationCoefficients - normalizationTerms;
								// Negated, because the shared polynomial is subtracted from the
								// corrected intensity, in the same order as the degree groups in
								// the residual formula.
								terms[i][testingTerm] = -normX * weightedPolynomial;
								terms[i][testingTerm + 1] = -normY * weightedPolynomial;
								terms[i][testingTerm + 2] = -normXSquared * weightedPolynomial;
								terms[i][testingTerm + 3] = -normX * normY * weightedPolynomial;
								terms[i][testingTerm + 4] = -normYSquared * weightedPolynomial;
								terms[i][testingTerm + 5] = -normXCubed * weightedPolynomial;
								terms[i][testingTerm + 6] = -normXSquared * normY * weightedPolynomial;
								terms[i][testingTerm + 7] = -normX * normYSquared * weightedPolynomial;
								terms[i][testingTerm + 8] = -normYCubed * weightedPolynomial;
								terms[i][testingTerm + 9] = -normXQuartic * weightedPolynomial;
								terms[i][testingTerm + 10] = -normXCubed * normY * weightedPolynomial;
								terms[i][testingTerm + 11] = -normXSquared * normYSquared * weightedPolynomial;
								terms[i][testingTerm + 12] = -normX * normYCubed * weightedPolynomial;
								terms[i][testingTerm + 13] = -normYQuartic * weightedPolynomial;
								terms[i][testingTerm + 14] = -normXQuintic * weightedPolynomial;
								terms[i][testingTerm + 15] = -normXQuartic * normY * weightedPolynomial;
								terms[i][testingTerm + 16] = -normXCubed * normYSquared * weightedPolynomial;
								terms[i][testingTerm + 17] = -normXSquared * normYCubed * weightedPolynomial;
								terms[i][testingTerm + 18] = -normX * normYQuartic * weightedPolynomial;
								terms[i][testingTerm + 19] = -normYQuintic * weightedPolynomial;
								terms[i][testingTerm + 20] = -normXSextic * weightedPolynomial;
								terms[i][testingTerm + 21] = -normXQuintic * normY * weightedPolynomial;
								terms[i][testingTerm + 22] = -normXQuartic * normYSquared * weightedPolynomial;
								terms[i][testingTerm + 23] = -normXCubed * normYCubed * weightedPolynomial;
								terms[i][testingTerm + 24] = -normXSquared * normYQuartic * weightedPolynomial;
								terms[i][testingTerm + 25] = -normX * normYQuintic * weightedPolynomial;
								terms[i][testingTerm + 26] = -normYSextic * weightedPolynomial;
								terms[i][testingTerm + 27] = -normXSeptic * weightedPolynomial;
								terms[i][testingTerm + 28] = -normXSextic * normY * weightedPolynomial;
								terms[i][testingTerm + 29] = -normXQuintic * normYSquared * weightedPolynomial;
								terms[i][testingTerm + 30] = -normXQuartic * normYCubed * weightedPolynomial;
								terms[i][testingTerm + 31] = -normXCubed * normYQuartic * weightedPolynomial;
								terms[i][testingTerm + 32] = -normXSquared * normYQuintic * weightedPolynomial;
								terms[i][testingTerm + 33] = -normX * normYSextic * weightedPolynomial;
								terms[i][testingTerm + 34] = -normYSeptic * weightedPolynomial;
								terms[i][testingTerm + 35] = -normXOctic * weightedPolynomial;
								terms[i][testingTerm + 36] = -normXSeptic * normY * weightedPolynomial;
								terms[i][testingTerm + 37] = -normXSextic * normYSquared * weightedPolynomial;
								terms[i][testingTerm + 38] = -normXQuintic * normYCubed * weightedPolynomial;
								terms[i][testingTerm + 39] = -normXQuartic * normYQuartic * weightedPolynomial;
								terms[i][testingTerm + 40] = -normXCubed * normYQuintic * weightedPolynomial;
								terms[i][testingTerm + 41] = -normXSquared * normYSextic * weightedPolynomial;
								terms[i][testingTerm + 42] = -normX * normYSeptic * weightedPolynomial;
								terms[i][testingTerm + 43] = -normYOctic * weightedPolynomial;
								// Target of the equation, multiplied by the same square-root
								// weight as the row.
								yData[i] = ((referenceIntensity - intensities[tick][cell]) * weightedPolynomial);
								// Restores the site-relative powers up to degree 4, because the
								// pair rows below reuse them for this site's half of each
								// equation.
								normX = (cx - bx) * normalizer;
								normY = (cy - by) * normalizer;
								normXSquared = normX * normX;
								normXCubed = normXSquared * normX;
								normXQuartic = normXCubed * normX;
								normYSquared = normY * normY;
								normYCubed = normYSquared * normY;
								normYQuartic = normYCubed * normY;
								// Advances only when a row was written, matching the
								// pixelsRetained count.
								i++;
							}
							//accept lower intensity at corresponding position
							int neighbours = 0;
							int startingNeighbor = site + 1;
							int endingNeighbor = arraySize;
							if (site == arraySize - 1)
							{
								startingNeighbor = 0;
								endingNeighbor = site;
							}
							for (int neighbor = startingNeighbor; neighbor < endingNeighbor; neighbor++)
							{
								if (sitePresent[neighbor])
								{
									double neighbourIntensity = siteSignalIntensities[neighbor][tick][cell];
									if (neighbourIntensity == 0.0)
									{
										if (neighbor == arraySize - 1)
										{
											endingNeighbor = site;
											neighbor = -1;
										}
										continue;
									}
									neighbours++;
									if (neighbours > qualityExclusionThreshold)
										break;
									// The same cell coordinates, now measured from the neighbour's
									// position, because each site's polynomial lives in its own
									// frame.
									double normXOther = cx - positions[neighbor][0];
									double normYOther = cy - positions[neighbor][1];
									normXOther *= normalizer;
									normYOther *= normalizer;
									double normXSquaredOther = normXOther * normXOther;
									double normYSquaredOther = normYOther * normYOther;
									double normXCubedOther = normXSquaredOther * normXOther;
									double normYCubedOther = normYSquaredOther * normYOther;
									double normXQuarticOther = normXCubedOther * normXOther;
									double normYQuarticOther = normYCubedOther * normYOther;
									// Block start of the neighbour; a present neighbour always has
									// a dense index of 0 or more.
									int otherSiteStartingIndex = siteStart[neighbor] * regressionCoefficients;
									double minimumCommonIntensity = intensities[tick][cell];
									if (neighbourIntensity < minimumCommonIntensity)
										minimumCommonIntensity = neighbourIntensity;
									// Uses the same weight as the counting pass (based on the
									// smaller intensity), which keeps neighborsRetained exact.
									weight = LncWeights.computeWeight(minimumCommonIntensity, median, lncLowerAsymmetryCutoff, lncUpperAsymmetryCutoff);
									if (weight != 0.0)
									{
										// Running pair-weight totals: the global total feeds
										// strengthWeight and the per-site total feeds elasticK.
										neighborWeightSum += weight;
										polynomialWeights[site] += weight;
										// Square-root weighting again, as for the cell rows.
										weight = Math.sqrt(weight);
										int cellStartingIndex = siteStartingIndex;
										//pulls site1 toward site2
										terms[i][cellStartingIndex] = weight;
										terms[i][cellStartingIndex + 1] = normX * weight;
										terms[i][cellStartingIndex + 2] = normY * weight;
										terms[i][cellStartingIndex + 3] = normXSquared * weight;
										terms[i][cellStartingIndex + 4] = normX * normY * weight;
										terms[i][cellStartingIndex + 5] = normYSquared * weight;
										terms[i][cellStartingIndex + 6] = normXCubed * weight;
										terms[i][cellStartingIndex + 7] = normXSquared * normY * weight;
										terms[i][cellStartingIndex + 8] = normX * normYSquared * weight;
										terms[i][cellStartingIndex + 9] = normYCubed * weight;
										terms[i][cellStartingIndex + 10] = normXQuartic * weight;
										terms[i][cellStartingIndex + 11] = normXCubed * normY * weight;
										terms[i][cellStartingIndex + 12] = normXSquared * normYSquared * weight;
										terms[i][cellStartingIndex + 13] = normX * normYCubed * weight;
										terms[i][cellStartingIndex + 14] = normYQuartic * weight;

										//neighbour site terms
										terms[i][otherSiteStartingIndex] = -weight;
										// The neighbour's polynomial enters with a negative sign,
										// so the solver moves both sites toward each other.
										terms[i][otherSiteStartingIndex + 1] = -normXOther * weight;
										terms[i][otherSiteStartingIndex + 2] = -normYOther * weight;
										terms[i][otherSiteStartingIndex + 3] = -normXSquaredOther * weight;
										terms[i][otherSiteStartingIndex + 4] = -normXOther * normYOther * weight;
										terms[i][otherSiteStartingIndex + 5] = -normYSquaredOther * weight;
										terms[i][otherSiteStartingIndex + 6] = -normXCubedOther * weight;
										terms[i][otherSiteStartingIndex + 7] = -normXSquaredOther * normYOther * weight;
										terms[i][otherSiteStartingIndex + 8] = -normXOther * normYSquaredOther * weight;
										terms[i][otherSiteStartingIndex + 9] = -normYCubedOther * weight;
										terms[i][otherSiteStartingIndex + 10] = -normXQuarticOther * weight;
										terms[i][otherSiteStartingIndex + 11] = -normXCubedOther * normYOther * weight;
										terms[i][otherSiteStartingIndex + 12] = -normXSquaredOther * normYSquaredOther * weight;
										terms[i][otherSiteStartingIndex + 13] = -normXOther * normYCubedOther * weight;
										terms[i][otherSiteStartingIndex + 14] = -normYQuarticOther * weight;
										if (site == referenceIndex)
											terms[i][cellStartingIndex] = 0;
										else if (neighbor == referenceIndex)
											terms[i][otherSiteStartingIndex] = 0;
										// Target: neighbour value minus this site's value,
										// weighted.
										yData[i] = ((neighbourIntensity - intensities[tick][cell]) * weight);
										i++;
									}
								}
								//wrap around to the first site
								if (neighbor == arraySize - 1)
								{
									endingNeighbor = site;
									neighbor = -1;
								}
							}
						}
				}
			// Prior strength, from the total weight actually put into cell and pair rows.
			double strengthWeight = Math.sqrt(normalizerWeightSum + neighborWeightSum);

			//priors for the normalizer coefficients
			//values are zeroed
			for (int k = 0; k < normalizationTerms; k++)
			{
				// The first prior row pins the first shared coefficient toward zero with weight
				// strengthWeight.
				terms[i][normalizationCoefficients - normalizationTerms + k] = 0;
			}
			// Each prior row holds strengthWeight in exactly one shared column with target 0,
			// which adds strengthWeight² * c² to the cost.
			terms[i][normalizationCoefficients - normalizationTerms] = strengthWeight;
			terms[i][normalizationCoefficients - normalizationTerms + 1] = 0;
			yData[i] = 0;
			i++;
			// One row for each remaining shared coefficient, so all 44 columns get a row.
			for (int k = 1; k < normalizationTerms; k++)
			{
				terms[i][normalizationCoefficients - normalizationTerms + k - 1] = 0;
				terms[i][normalizationCoefficients - normalizationTerms + k] = strengthWeight;
				yData[i] = 0;
				i++;
			}
			// Relative strength of the higher-order ridge rows, derived from the cell and pair row
			// counts.
			double strongPriorRatio = LncWeights.computeScale(pixelsRetained, neighborsRetained);
			for (int site = 0; site < arraySize; site++)
				if (sitePresent[site])
				{
					int siteStartingIndex = siteStart[site] * regressionCoefficients;
					// elasticK = 1e-8 * networkNormalWeight² / polynomialWeights. For example,
					// 1000 and 50 give 2e-4, which is raised to 1.0. When the value is 1 or more
					// it is instead capped at a tenth of the site's own pair weight, e.g. 1e4 with
					// weight 1 becomes 0.1.
					double elasticK = 1E-8 * (networkNormalWeight / polynomialWeights[site] * networkNormalWeight);
					if (elasticK < 1.0)
						elasticK = 1.0;
					else if (elasticK > 0.1 * polynomialWeights[site])
						elasticK = 0.1 * polynomialWeights[site]; //scale hugely contributing regions
					// Square root, because the ridge row's squared residual is what enters the
					// cost.
					double elasticWeight = Math.sqrt(elasticK);
					//Ridge regularisation
					//values are zeroed
					for (int k_ = 0; k_ < regressionCoefficients; k_++)
					{
						terms[i][siteStartingIndex + k_] = 0;
					}
					// Ridge row for the constant offset, at full elastic weight.
					terms[i][siteStartingIndex] = elasticWeight;
					yData[i] = 0;
					i++;
					// The remaining 14 coefficients each get a row scaled by strongPriorRatio.
					for (int k_ = 1; k_ < regressionCoefficients; k_++)
					{
						terms[i][siteStartingIndex + k_ - 1] = 0;
						terms[i][siteStartingIndex + k_] = strongPriorRatio * elasticWeight;
						yData[i] = 0;
						i++;
					}
				}

			// Checked before the expensive solve; the task returns null and leaves the interrupt
			// flag set.
			if (Thread.currentThread().isInterrupted())
				return null;

			// Solves the over-determined system in the least-squares sense. A null return means no
			// usable solution, and the whole task then returns null.
			double[] solution = MatrixSolver.solveWithInverse(terms, yData, null, null, null);
			if (solution == null)
			{
				resultCorrectionCells = null;
				residuals[tick] = Float.MAX_VALUE;
				return null;
			}
			// Any NaN in the coefficients rejects the step, and with it the whole task.
			boolean nanPresent = false;
			for (int k = 0; k < solution.length; k++)
				if (Double.isNaN(solution[k]))
				{
					nanPresent = true;
					break;
				}
			if (nanPresent)
			{
				resultCorrectionCells = null;
				residuals[tick] = Float.MAX_VALUE;
				return null;
			}

			if (Thread.currentThread().isInterrupted())
				return null;

			//weighted residual of the fit
			double meanErrorSum = 0;
			// Sum of the weights applied to the squared errors, so the residual is a weighted
			// mean.
			double errorWeightSum = 0;
			for (int site = 0; site < arraySize; site++)
				if (sitePresent[site])
				{
					int[][] cellCoords = siteCoordinates[site];
					double[][] intensities = siteSignalIntensities[site];
					int neighborhoodIncrement = neighbourhoodSize[site] / windowSizeDivider;
					if (neighborhoodIncrement >= neighborAmount)
						neighborhoodIncrement = neighborAmount - 1;
					if (neighborhoodIncrement < 1)
						neighborhoodIncrement = 1;

					for (int cell = 0; cell < cellCoords.length; cell += neighborhoodIncrement)
						if (intensities[tick][cell] != 0.0)
						{
							// The site position is rounded to float here, while the build pass
							// used it as a double.
							float bx_ = (float)positions[site][0];
							float by_ = (float)positions[site][1];
							int siteStartingIndex = siteStart[site] * regressionCoefficients;
							int cx = cellCoords[cell][0];
							int cy = cellCoords[cell][1];
							double normX = cx - bx_;
							double normY = cy - by_;
							normX *= normalizer;
							normY *= normalizer;
							double normXSquared = normX * normX;
							double normXCubed = normXSquared * normX;
							double normXQuartic = normXCubed * normX;
							double normXQuintic = normXQuartic * normX;
							double normXSextic = normXQuintic * normX;
							double normXSeptic = normXSextic * normX;
							double normXOctic = normXSeptic * normX;
							double normYSquared = normY * normY;
							double normYCubed = normYSquared * normY;
							double normYQuartic = normYCubed * normY;
							double normYQuintic = normYQuartic * normY;
							double normYSextic = normYQuintic * normY;
							double normYSeptic = normYSextic * normY;
							double normYOctic = normYSeptic * normY;
							double weight = LncWeights.computeWeight(intensities[tick][cell], median, lncLowerGradient, lncUpperGradient);
							if (weight != 0.0)
							{
								// The same lambda * weight used when building the matrix, but
								// without the square root, because the error below is squared
								// directly.
								weightedPolynomial = lambda * weight;
								//A(x) + B(x) + C(x) +...
								double x1 = solution[siteStartingIndex];
								// The site polynomial evaluated term by term, grouped by degree 1
								// to 4 (x1 is the constant).
								double x2 = solution[siteStartingIndex + 1] * normX + solution[siteStartingIndex + 2] * normY;
								double x3 = solution[siteStartingIndex + 3] * normXSquared + solution[siteStartingIndex + 4] * normX * normY + solution[siteStartingIndex + 5] * normYSquared;
								double x4 = solution[siteStartingIndex + 6] * normXCubed + solution[siteStartingIndex + 7] * normXSquared * normY + solution[siteStartingIndex + 8] * normX * normYSquared + solution[siteStartingIndex + 9] * normYCubed;
								double x5 = solution[siteStartingIndex + 10] * normXQuartic + solution[siteStartingIndex + 11] * normXCubed * normY + solution[siteStartingIndex + 12] * normXSquared * normYSquared + solution[siteStartingIndex + 13] * normX * normYCubed + solution[siteStartingIndex + 14] * normYQuartic;
								// The shared polynomial is evaluated around the centre, as in the
								// build pass.
								normX = cx - halfWidth;
								normY = cy - halfHeight;
								normX *= normalizer;
								normY *= normalizer;
								normXSquared = normX * normX;
								normXCubed = normXSquared * normX;
								normXQuartic = normXCubed * normX;
								normXQuintic = normXQuartic * normX;
								normXSextic = normXQuintic * normX;
								normXSeptic = normXSextic * normX;
								normXOctic = normXSeptic * normX;
								normYSquared = normY * normY;
								normYCubed = normYSquared * normY;
								normYQuartic = normYCubed * normY;
								normYQuintic = normYQuartic * normY;
								normYSextic = normYQuintic * normY;
								normYSeptic = normYSextic * normY;
								normYOctic = normYSeptic * normY;
								//Normalizer
								int testingTerm = normalizationCoefficients - normalizationTerms;
								// Target plus the shared polynomial, with its 44 coefficients in
								// the same order as their columns.
								double correction = referenceIntensity
										+ (solution[testingTerm] * normX + solution[testingTerm + 1] * normY)
										+ (solution[testingTerm + 2] * normXSquared + solution[testingTerm + 3] * normX * normY + solution[testingTerm + 4] * normYSquared)
										+ (solution[testingTerm + 5] * normXCubed + solution[testingTerm + 6] * normXSquared * normY + solution[testingTerm + 7] * normX * normYSquared
										+ solution[testingTerm + 8] * normYCubed)
										+ (solution[testingTerm + 9] * normXQuartic + solution[testingTerm + 10] * normXCubed * normY
										+ solution[testingTerm + 11] * normXSquared * normYSquared + solution[testingTerm + 12] * normX * normYCubed + solution[testingTerm + 13] * normYQuartic)
										+ (solution[testingTerm + 14] * normXQuintic + solution[testingTerm + 15] * normXQuartic * normY + solution[testingTerm + 16] * normXCubed * normYSquared
										+ solution[testingTerm + 17] * normXSquared * normYCubed + solution[testingTerm + 18] * normX * normYQuartic + solution[testingTerm + 19] * normYQuintic)
										+ (solution[testingTerm + 20] * normXSextic + solution[testingTerm + 21] * normXQuintic * normY + solution[testingTerm + 22] * normXQuartic * normYSquared
										+ solution[testingTerm + 23] * normXCubed * normYCubed + solution[testingTerm + 24] * normXSquared * normYQuartic + solution[testingTerm + 25] * normX * normYQuintic
										+ solution[testingTerm + 26] * normYSextic)
										+ (solution[testingTerm + 27] * normXSeptic + solution[testingTerm + 28] * normXSextic * normY
										+ solution[testingTerm + 29] * normXQuintic * normYSquared + solution[testingTerm + 30] * normXQuartic * normYCubed + solution[testingTerm + 31] * normXCubed * normYQuartic
										+ solution[testingTerm + 32] * normXSquared * normYQuintic + solution[testingTerm + 33] * normX * normYSextic + solution[testingTerm + 34] * normYSeptic)
										+ (solution[testingTerm + 35] * normXOctic + solution[testingTerm + 36] * normXSeptic * normY + solution[testingTerm + 37] * normXSextic * normYSquared
										+ solution[testingTerm + 38] * normXQuintic * normYCubed + solution[testingTerm + 39] * normXQuartic * normYQuartic + solution[testingTerm + 40] * normXCubed * normYQuintic
										+ solution[testingTerm + 41] * normXSquared * normYSextic + solution[testingTerm + 42] * normX * normYSeptic + solution[testingTerm + 43] * normYOctic);

								// The residual of the cell equation: corrected intensity minus
								// (reference + shared polynomial); zero means a perfect fit.
								double estimatedGroundTruth = intensities[tick][cell] + x1 + x2 + x3 + x4 + x5 - correction;
								// Adds the weighted squared error.
								meanErrorSum += weightedPolynomial * (estimatedGroundTruth * estimatedGroundTruth);
								errorWeightSum += weightedPolynomial;
								// Restores the site-relative powers for the pair residuals below.
								normX = (double) (cx - bx_) * normalizer;
								normY = (double) (cy - by_) * normalizer;
								normXSquared = normX * normX;
								normXCubed = normXSquared * normX;
								normXQuartic = normXCubed * normX;
								normYSquared = normY * normY;
								normYCubed = normYSquared * normY;
								normYQuartic = normYCubed * normY;
							}

							int neighbours = 0;
							int startingNeighbor = site + 1;
							int endingNeighbor = arraySize;
							if (site == arraySize - 1)
							{
								startingNeighbor = 0;
								endingNeighbor = site;
							}
							for (int neighbor = startingNeighbor; neighbor < endingNeighbor; neighbor++)
							{
								if (sitePresent[neighbor])
								{
									double neighbourIntensity = siteSignalIntensities[neighbor][tick][cell];
									if (neighbourIntensity == 0.0)
									{
										if (neighbor == arraySize - 1)
										{
											endingNeighbor = site;
											neighbor = -1;
										}
										continue;
									}
									neighbours++;
									if (neighbours > qualityExclusionThreshold)
										break;
									// Neighbour offsets are formed in float here.
									float normXOther = (float)cx - (float)positions[neighbor][0];
									float normYOther = (float)cy - (float)positions[neighbor][1];
									normXOther *= normalizer;
									normYOther *= normalizer;
									double normXSquaredOther = normXOther * normXOther;
									double normYSquaredOther = normYOther * normYOther;
									double normXCubedOther = normXSquaredOther * normXOther;
									double normYCubedOther = normYSquaredOther * normYOther;
									double normXQuarticOther = normXCubedOther * normXOther;
									double normYQuarticOther = normYCubedOther * normYOther;
									int siteStartingIndexOther = siteStart[neighbor] * regressionCoefficients;

									double minimumCommonIntensity = intensities[tick][cell];
									if (neighbourIntensity < minimumCommonIntensity)
										minimumCommonIntensity = neighbourIntensity;
									// Uses the same weight as the build pass, but unrooted, as a
									// direct multiplier on the squared error.
									double neighbourWeight = LncWeights.computeWeight(minimumCommonIntensity, median, lncLowerAsymmetryCutoff, lncUpperAsymmetryCutoff);
									if (neighbourWeight != 0.0)
									{
										//difference between corrected site and neighbour intensities
										double localNeighbourIntensity = intensities[tick][cell] + solution[siteStartingIndex]
												+ (solution[siteStartingIndex + 1] * normX + solution[siteStartingIndex + 2] * normY)
												+ (solution[siteStartingIndex + 3] * normXSquared + solution[siteStartingIndex + 4] * normX * normY + solution[siteStartingIndex + 5] * normYSquared)
												+ (solution[siteStartingIndex + 6] * normXCubed + solution[siteStartingIndex + 7] * normXSquared * normY
												+ solution[siteStartingIndex + 8] * normX * normYSquared + solution[siteStartingIndex + 9] * normYCubed)
												+ (solution[siteStartingIndex + 10] * normXQuartic + solution[siteStartingIndex + 11] * normXCubed * normY
												+ solution[siteStartingIndex + 12] * normXSquared * normYSquared + solution[siteStartingIndex + 13] * normX * normYCubed
												+ solution[siteStartingIndex + 14] * normYQuartic)
												- (neighbourIntensity + solution[siteStartingIndexOther]
												+ (solution[siteStartingIndexOther + 1] * normXOther + solution[siteStartingIndexOther + 2] * normYOther)
												+ (solution[siteStartingIndexOther + 3] * normXSquaredOther + solution[siteStartingIndexOther + 4] * normXOther * normYOther
												+ solution[siteStartingIndexOther + 5] * normYSquaredOther)
												+ (solution[siteStartingIndexOther + 6] * normXCubedOther + solution[siteStartingIndexOther + 7] * normXSquaredOther * normYOther
												+ solution[siteStartingIndexOther + 8] * normXOther * normYSquaredOther + solution[siteStartingIndexOther + 9] * normYCubedOther)
												+ (solution[siteStartingIndexOther + 10] * normXQuarticOther + solution[siteStartingIndexOther + 11] * normXCubedOther * normYOther
												+ solution[siteStartingIndexOther + 12] * normXSquaredOther * normYSquaredOther + solution[siteStartingIndexOther + 13] * normXOther * normYCubedOther
												+ solution[siteStartingIndexOther + 14] * normYQuarticOther));

										// Adds the weighted squared disagreement between the two
										// corrected intensities.
										meanErrorSum += neighbourWeight * (localNeighbourIntensity * localNeighbourIntensity);
										errorWeightSum += neighbourWeight;
									}
								}
								//wrap around to the first site
								if (neighbor == arraySize - 1)
								{
									endingNeighbor = site;
									neighbor = -1;
								}
							}
						}
				}
			// Weighted RMS over all cell and pair residuals. If nothing contributed, this is 0/0
			// and the result is NaN.
			residuals[tick] = Math.sqrt(meanErrorSum / errorWeightSum);

			if (Thread.currentThread().isInterrupted())
				return null;
			//Fill in cells into summaries
			for (int site = 0; site < arraySize; site++)
			{
				// -1 for a site without data; its block offset is computed but only used when the
				// index is valid.
				int siteIndex = siteStart[site];
				int siteStartingIndex = siteIndex * regressionCoefficients;
				// Slots 0 to 2 hold the frame (position and scale) needed to evaluate the
				// polynomial, and are written for every site index.
				resultCorrectionCells[site][tick][0] = positions[site][0];
				resultCorrectionCells[site][tick][1] = positions[site][1];
				resultCorrectionCells[site][tick][2] = normalizer;
				// Slots 3 to 17 hold the 15 site coefficients. The 44 shared coefficients are used
				// only for the residual and are not copied out.
				if (siteIndex != -1)
				{
					resultCorrectionCells[site][tick][3] = solution[siteStartingIndex];
					resultCorrectionCells[site][tick][4] = solution[siteStartingIndex + 1];
					resultCorrectionCells[site][tick][5] = solution[siteStartingIndex + 2];
					resultCorrectionCells[site][tick][6] = solution[siteStartingIndex + 3];
					resultCorrectionCells[site][tick][7] = solution[siteStartingIndex + 4];
					resultCorrectionCells[site][tick][8] = solution[siteStartingIndex + 5];
					resultCorrectionCells[site][tick][9] = solution[siteStartingIndex + 6];
					resultCorrectionCells[site][tick][10] = solution[siteStartingIndex + 7];
					resultCorrectionCells[site][tick][11] = solution[siteStartingIndex + 8];
					resultCorrectionCells[site][tick][12] = solution[siteStartingIndex + 9];
					resultCorrectionCells[site][tick][13] = solution[siteStartingIndex + 10];
					resultCorrectionCells[site][tick][14] = solution[siteStartingIndex + 11];
					resultCorrectionCells[site][tick][15] = solution[siteStartingIndex + 12];
					resultCorrectionCells[site][tick][16] = solution[siteStartingIndex + 13];
					resultCorrectionCells[site][tick][17] = solution[siteStartingIndex + 14];
				}
				else
				{ //site without data
					// A site without data gets a 1.0 constant and zeros for all other
					// coefficients.
					resultCorrectionCells[site][tick][3] = 1.0;
					resultCorrectionCells[site][tick][4] = 0;
					resultCorrectionCells[site][tick][5] = 0;
					resultCorrectionCells[site][tick][6] = 0;
					resultCorrectionCells[site][tick][7] = 0;
					resultCorrectionCells[site][tick][8] = 0;
					resultCorrectionCells[site][tick][9] = 0;
					resultCorrectionCells[site][tick][10] = 0;
					resultCorrectionCells[site][tick][11] = 0;
					resultCorrectionCells[site][tick][12] = 0;
					resultCorrectionCells[site][tick][13] = 0;
					resultCorrectionCells[site][tick][14] = 0;
					resultCorrectionCells[site][tick][15] = 0;
					resultCorrectionCells[site][tick][16] = 0;
					resultCorrectionCells[site][tick][17] = 0;
				}
			}
		}
		// Element 0 is indexed [site][step][18], element 1 holds one residual per step, and
		// element 2 is a fixed label.
		return new Object[] { resultCorrectionCells, residuals, "4th degree LNC" };
	}

	/**
	 * Lets the task run on an executor; it returns exactly what compute() returns, including null
	 * on failure or interruption.
	 */
	@Override
	public Object call()
	{
		return compute();
	}
}
