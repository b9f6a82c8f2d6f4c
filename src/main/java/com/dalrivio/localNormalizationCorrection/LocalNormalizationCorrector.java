/*
 * Holds one interpolation grid of per-frame, per-channel coefficient pairs and remaps pixel values
 * with it. setup stores the grid sizes, node positions and coefficient arrays, or falls back to
 * reset when given null. applyCorrection then finds the grid node nearest one pixel, weights its 3
 * x 3 neighborhood with a tabulated triangle filter, and averages the x and y coefficients of the
 * nodes in use. It rescales each channel value to the frame's base and scale, and it writes only
 * to the destination array, leaving the fields as setup last stored them.
 */
package com.dalrivio.localNormalizationCorrection;

/*
** Applies a local normalization correction to image pixels using precomputed grid coefficients.
*/
public class LocalNormalizationCorrector {
	/**
	 * Grid node counts along x and y, not image size; the coefficient arrays are indexed as row *
	 * width + column over this grid.
	 */
	private int width;
	private int height;
	private int maxXIndex;
	private int maxYIndex;
	/**
	 * Pixels per grid step; applyCorrection multiplies by its inverse to turn pixel offsets from
	 * the center into grid units.
	 */
	private int upsampleX;
	private int upsampleY;
	private double invScaleX;
	private double invScaleY;
	/** The rectangle the correction covers, edges included. */
	public int minX, maxX, minY, maxY;
	public int centerX;
	public int centerY;
	public int sampleGridX;
	public int sampleGridY;
	/**
	 * Grid node positions in pixel coordinates, searched linearly for the node nearest a pixel.
	 */
	private double[] gridXPositions;
	private double[] gridYPositions;
	/**
	 * Indexed [frame][channel][row * width + column]; a zero x coefficient keeps a node out of the
	 * interpolation.
	 */
	private double[][][] xCoefficients;
	private double[][][] yCoefficients;
	/**
	 * Indexed by frame: the offset and scale that each corrected value is mapped to.
	 */
	private double[] baseValues;
	private double[] scaleValues;

	// build the look-up table of the linear (triangle) interpolation filter.
	private static final double filterLUTPrecision = 100000;
	/**
	 * Samples the unit triangle over [-filterRange, filterRange] in steps of 1/filterLUTPrecision:
	 * with the values here the table has 200001 entries, entry i standing for position -1 +
	 * i/100000, so entries 0 and 200000 are 0 and entry 100000 is 1.
	 */
	private static double[] buildFilterLut() {
		double[] lut = new double[(int) Math.ceil(2 * filterRange * filterLUTPrecision + 1)];
		for (int i = 0; i < lut.length; ++i) {
			double position = -filterRange + i / filterLUTPrecision;
			if (Math.abs(position) < 1)
				lut[i] = 1 - Math.abs(position);
			else
				lut[i] = 0;
		}
		return lut;
	}

	private static final int sampleSize = 3;
	private static final double filterRange = 1;
	private static final double filterRangeTwo = 2;
	/**
	 * Built when the class is initialized; filterRange and filterLUTPrecision are compile-time
	 * constants, so their values are in place although filterRange is declared after the method
	 * that reads it.
	 */
	private static final double[] filterLut = buildFilterLut();

	// initializes/overwrites the correction coefficients; resets them when no data is given
	public void setup(Object[] dataFromLNC2BatchFITSSave, double[] baseValues, double[] scaleValues) {
		if (dataFromLNC2BatchFITSSave != null) {
			int[] coefficientArraySizes = (int[]) dataFromLNC2BatchFITSSave[0];
			width = coefficientArraySizes[0];
			height = coefficientArraySizes[1];
			upsampleX = coefficientArraySizes[2];
			upsampleY = coefficientArraySizes[3];
			centerX = coefficientArraySizes[4];
			centerY = coefficientArraySizes[5];
			sampleGridX = coefficientArraySizes[6];
			sampleGridY = coefficientArraySizes[7];
			coefficientArraySizes = null;
			invScaleX = 1 / (double) upsampleX;
			invScaleY = 1 / (double) upsampleY;
			maxXIndex = width - 1;
			maxX = width - 1;
			maxY = height - 1;
			maxYIndex = height - 1;

			gridXPositions = (double[]) dataFromLNC2BatchFITSSave[1];
			gridYPositions = (double[]) dataFromLNC2BatchFITSSave[2];
			xCoefficients = (double[][][]) dataFromLNC2BatchFITSSave[3];
			yCoefficients = (double[][][]) dataFromLNC2BatchFITSSave[4];
			this.baseValues = baseValues;
			this.scaleValues = scaleValues;

		} else reset();
	}

	/**
	 * Zeroes the sizes and drops the per-frame base and scale arrays; the node position and
	 * coefficient arrays keep their references.
	 */
	public void reset() {
		width = 0;
		height = 0;
		maxXIndex = 0;
		maxX = 0;
		maxY = 0;
		maxYIndex = 0;
		upsampleX = 0;
		upsampleY = 0;
		invScaleX = 0;
		invScaleY = 0;
		centerX = 0;
		centerY = 0;
		sampleGridX = 0;
		sampleGridY = 0;
		baseValues = null;
		scaleValues = null;
	}

	// applies the correction of one image pixel.
	public void applyCorrection(int columnIndex, int rowIndex, int nChannelsOfImage, int frameIndex, float[] destinationPixelValues, float[] sourcePixelValues) {
		//find the image pixel's nearest grid neighbor
		double distance = 2147483647;
		int nearestGridX = -1;
		// With strict < the lower index wins a tie, and gridXPositions needs at least width
		// entries.
		for (int x = 0; x < this.width; x++) {
			double newDistance = Math.abs(columnIndex - this.gridXPositions[x]);
			if (newDistance < distance) {
				distance = newDistance;
				nearestGridX = x;
			}
		}
		distance = 2147483647;
		int nearestGridY = -1;
		for (int y = 0; y < this.height; y++) {
			double newDistance = Math.abs(rowIndex - this.gridYPositions[y]);
			if (newDistance < distance) {
				distance = newDistance;
				nearestGridY = y;
			}
		}

		// get the neighboring grid coordinates
		int index1X = Math.max(0, nearestGridX - 1);
		int index0X = nearestGridX;
		int index2X = Math.min(this.maxXIndex, nearestGridX + 1);

		int index2Y = Math.max(0, nearestGridY - 1);
		int index0Y = nearestGridY;
		int index3Y = Math.min(this.maxYIndex, nearestGridY + 1);

		// get the pixel deviation from the grid
		double dx = ((double) columnIndex - centerX) * invScaleX - (nearestGridX + 0.5);
		double dy = ((double) rowIndex - centerY) * invScaleY - (nearestGridY + 0.5);

		float base = (float) baseValues[frameIndex];
		float scale = (float) scaleValues[frameIndex];
		double[][] xCoeffsFrame = xCoefficients[frameIndex];
		double[][] yCoeffsFrame = yCoefficients[frameIndex];

		// interpolate the correction coefficients with the filter look-up table
		int row0CenterX = index0Y * width;
		int row0LookupX = index2Y * width;
		int row0RightX = index3Y * width;
		double wy0 = 0;
		// Each lookup reads the triangle at (value - 1), so wy0, wy1 and wy2 weight the row
		// before, at and after the nearest node. For dy = 0.3, top = -0.3 gives 0, offset 0.7
		// reads entry 70000 for about 0.7, and bottom 1.7 reads entry 170000 for about 0.3. The
		// [0, 2] check keeps the index inside the 200001-entry table.
		double top = -dy;
		if (top >= 0 && top <= filterRangeTwo)
			wy0 = filterLut[(int) (top * filterLUTPrecision)];
		double wy1 = 0;
		double offset = 1 - dy;
		if (offset >= 0 && offset <= filterRangeTwo)
			wy1 = filterLut[(int) (offset * filterLUTPrecision)];
		double wy2 = 0;
		double bottom = 2 - dy;
		if (bottom >= 0 && bottom <= filterRangeTwo)
			wy2 = filterLut[(int) (bottom * filterLUTPrecision)];
		double wx0 = 0;
		// wx0, wx1 and wx2 weight the column before, at and after the nearest node, in the same
		// way as the row weights.
		double left = -dx;
		if (left >= 0 && left <= filterRangeTwo)
			wx0 = filterLut[(int) (left * filterLUTPrecision)];
		double wx1 = 0;
		double center = 1 - dx;
		if (center >= 0 && center <= filterRangeTwo)
			wx1 = filterLut[(int) (center * filterLUTPrecision)];
		double wx2 = 0;
		double right = 2 - dx;
		if (right >= 0 && right <= filterRangeTwo)
			wx2 = filterLut[(int) (right * filterLUTPrecision)];

		// In each name, the first digit picks the x weight and the second the y weight of one of
		// the nine nodes.
		double Wxy00 = wx0 * wy0;
		double Wxy01 = wx0 * wy1;
		double Wxy02 = wx0 * wy2;
		double Wxy10 = wx1 * wy0;
		double Wxy11 = wx1 * wy1;
		double Wxy12 = wx1 * wy2;
		double Wxy20 = wx2 * wy0;
		double Wxy21 = wx2 * wy1;
		double Wxy22 = wx2 * wy2;

		// Flat indices of the nine nodes: the Y-suffixed ones lie in the nearest row, the
		// X-suffixed ones in the row before, and the R-suffixed ones in the row after.
		int x2Y = row0CenterX + index2X;
		int x0Y = row0CenterX + index0X;
		int x1Y = row0CenterX + index1X;

		int x2X = row0LookupX + index2X;
		int x0X = row0LookupX + index0X;
		int x1X = row0LookupX + index1X;

		int x2R = row0RightX + index2X;
		int x0R = row0RightX + index0X;
		int x1R = row0RightX + index1X;

		for (int i = 0; i < nChannelsOfImage; i++) {
			// A zero source value stays zero rather than being corrected.
			if (sourcePixelValues[i] == 0)
				destinationPixelValues[i] = 0;
			else {
				double[] xCoeffs = xCoeffsFrame[i];
				double[] yCoeffs = yCoeffsFrame[i];

				double Wx = 0;
				double Wxx = 0;
				double Wxy = 0;

				// A node adds its weight to Wx and its weighted coefficients to Wxx and Wxy only
				// when its x coefficient is nonzero, so skipped nodes drop out and the rest are
				// renormalized by Wx below.
				double coeffX = xCoeffs[x1X];
				double coeffY = yCoeffs[x1X];
				if (coeffX != 0) {
					Wx += Wxy00;
					Wxx += coeffX * Wxy00;
					Wxy += coeffY * Wxy00;
				}

				coeffX = xCoeffs[x0X];
				coeffY = yCoeffs[x0X];
				if (coeffX != 0) {
					Wx += Wxy10;
					Wxx += coeffX * Wxy10;
					Wxy += coeffY * Wxy10;
				}

				coeffX = xCoeffs[x2X];
				coeffY = yCoeffs[x2X];
				if (coeffX != 0) {
					Wx += Wxy20;
					Wxx += coeffX * Wxy20;
					Wxy += coeffY * Wxy20;
				}

				coeffX = xCoeffs[x1Y];
				coeffY = yCoeffs[x1Y];
				if (coeffX != 0) {
					Wx += Wxy01;
					Wxx += coeffX * Wxy01;
					Wxy += coeffY * Wxy01;
				}

				coeffX = xCoeffs[x0Y];
				coeffY = yCoeffs[x0Y];
				if (coeffX != 0) {
					Wx += Wxy11;
					Wxx += coeffX * Wxy11;
					Wxy += coeffY * Wxy11;
				}

				coeffX = xCoeffs[x2Y];
				coeffY = yCoeffs[x2Y];
				if (coeffX != 0) {
					Wx += Wxy21;
					Wxx += coeffX * Wxy21;
					Wxy += coeffY * Wxy21;
				}

				coeffX = xCoeffs[x1R];
				coeffY = yCoeffs[x1R];
				if (coeffX != 0) {
					Wx += Wxy02;
					Wxx += coeffX * Wxy02;
					Wxy += coeffY * Wxy02;
				}

				coeffX = xCoeffs[x0R];
				coeffY = yCoeffs[x0R];
				if (coeffX != 0) {
					Wx += Wxy12;
					Wxx += coeffX * Wxy12;
					Wxy += coeffY * Wxy12;
				}

				coeffX = xCoeffs[x2R];
				coeffY = yCoeffs[x2R];
				if (coeffX != 0) {
					Wx += Wxy22;
					Wxx += coeffX * Wxy22;
					Wxy += coeffY * Wxy22;
				}

				// When no node around the pixel is in use, the value passes through unchanged.
				if (Wx == 0)
					destinationPixelValues[i] = sourcePixelValues[i];
				else {
					double invWx = 1 / Wx;
					// Subtracts the interpolated x coefficient, divides by the interpolated y
					// coefficient, scales and adds the base: with base 0.1, scale 0.2,
					// interpolated x 0.05 and y 0.4, a source of 0.25 becomes 0.1 + (0.25 - 0.05)
					// * 0.2 / 0.4 = 0.2.
					destinationPixelValues[i] = base + (sourcePixelValues[i] - (float) (Wxx * invWx)) * (scale / (float) (Wxy * invWx));
				}
			}
		}
	}
}
