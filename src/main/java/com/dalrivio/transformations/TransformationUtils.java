/*
 * Static helpers for registering and reprojecting images: named constants for projections and
 * transformation kinds, accessors that read a positional Object[] of transform parameters and
 * substitute defaults for null slots, a bounding box built by pushing each image's border pixels
 * through a forward mapping, point-set error and spread statistics, and plausibility checks and a
 * scale estimate for 3x3 matrices. The only shared state is the static constants. The identity
 * default returned by the matrix accessors is one shared array. The accessors fix the slot layout:
 * 0 type string, 3 radial coefficients, 4 main matrix, 5 offsets, 12 scale, and 8 to 11 and 13
 * further matrices.
 */
package com.dalrivio.transformations;

import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionMath;

public class TransformationUtils {
	/**
	 * Display names of map projections; nothing in this class reads them.
	 */
	public final static String rectilinearProjection = "Gnomonic/Rectilinear";
	public final static String equirectangularProjection = "Equirectangular";
	public final static String mercatorProjection = "Mercator";
	public final static String sinusoidalProjection = "Sinusoidal";
	public final static String hammerAitoffProjection = "Hammer-Aitoff";
	public final static String cylindricalProjection = "Cylindrical";
	public final static String millerCylindricalProjection = "Miller cylindrical";
	public final static String stereographicProjection = "Stereographic";
	public final static String orthographicProjection = "Orthographic";
	public final static String gallStereographicProjection = "Gall stereographic";
	public final static String braunStereographicProjection = "Braun stereographic";
	
	/**
	 * One array returned by every accessor below that falls back to the identity, and also passed
	 * by computeDistortionScale; whatever a caller writes into a returned default is seen by all
	 * later callers.
	 */
	public final static double[][] identityMatrix3 = MatrixUtils2.identity(3);

	public final static double halfPi = Math.PI / 2.0;
	public final static double quarterPi = Math.PI / 4.0;
	public final static double oneEightPi = 3.5342917352885173;
	public final static double sqrtTwo = Math.sqrt(2.0);
	public final static double gallStereographicFactor = 1.0 + (Math.sqrt(2.0) / 2.0);
	public final static double hammerAitoffFactor = 2.0 * Math.sqrt(2.0);

	public final static double radiansToDegrees = 180.0 / Math.PI;
	public final static double degreesToRadians = Math.PI / 180.0;
	
	/**
	 * computeOutputBounds tests type strings with contains, so these tokens are matched as
	 * substrings inside the composite strings below.
	 */
	public final static String polynomialTransformation = "pol";
	public final static String projectiveTransformation = "projective";
	public final static String calibratedProjectiveTransformation = "calibratedProjective";
	public final static String undistortionTransformation = "undistortionTransformation";
	public final static String opticalUndistortionString = "optical distortion correction";
	public final static String calibratedProjectiveTransformationForMetadata = "calibrated projective";
	public final static String radialUndistortion = "radialUndistortion";
	public final static String polynomialUndistortion = "polynomialUndistortion";
	/**
	 * Composites join a base kind, an undistortion kind and undistortionTransformation with
	 * spaces, for example "pol radialUndistortion undistortionTransformation", so each part can be
	 * found by a substring test.
	 */
	public final static String polynomialTransformationWithRadialUndistortion = 
		polynomialTransformation+" "+radialUndistortion+" "+undistortionTransformation;
	public final static String projectiveTransformationWithRadialUndistortion = 
		projectiveTransformation+" "+radialUndistortion+" "+undistortionTransformation;
	public final static String calibratedProjectiveTransformationWithRadialUndistortion = 
		calibratedProjectiveTransformation+" "+radialUndistortion+" "+undistortionTransformation;
	public final static String polynomialTransformationWithPolUndistortion = 
		polynomialTransformation+" "+polynomialUndistortion+" "+undistortionTransformation;
	public final static String projectiveTransformationWithPolUndistortion = 
		projectiveTransformation+" "+polynomialUndistortion+" "+undistortionTransformation;
	public final static String calibratedProjectiveTransformationWithPolUndistortion = 
		calibratedProjectiveTransformation+" "+polynomialUndistortion+" "+undistortionTransformation;
	public final static String noUndistortionModel = "noUndistortionModel";
	public final static String undistortionModelOne = "UndistortionModelOne";
	public final static String undistortionModelTwo = "UndistortionModelTwo";
	public final static String undistortionModelThree = "UndistortionModelThree";
	public final static String undistortionModelFour = "UndistortionModelFour";
	public final static String undistortionModelFive = "UndistortionModelFive";
	/**
	 * Negative infinity compares below any finite coordinate, so it cannot be mistaken for a real
	 * position.
	 */
	public final static double outsideProjectionLimit = Double.NEGATIVE_INFINITY;
	
	/**
	 * Sine of a small fixed angle in radians; isValidTransformation compares the absolute
	 * off-diagonal matrix terms against it.
	 */
	private static final double rotationLimit = Math.sin(0.15707963267948966192313216916398);
	private static final double translationLimitFactor = 0.05;  //fraction of the larger image dimension
																																		
	//static methods						
	public static String getTransformationType(Object[] transformParams) {
		// A null slot means projectiveTransformation, and a non-String value fails the cast with
		// ClassCastException. Each accessor needs the array to be long enough for its index.
		return (transformParams[0] != null) ? (String)transformParams[0] : projectiveTransformation;
	}
	
	public static double[] getRadialModelParams(Object[] transformParams) {
		// A null slot 3 falls back to the radial identity coefficients from RadialDistortionMath.
		return (transformParams[3] != null) ? (double[])transformParams[3] : RadialDistortionMath.identityCoeffsLong;
	}
	
	public static double[][] getTransformMatrix(Object[] transformParams) {
		return (transformParams[4] != null) ? (double[][])transformParams[4] : identityMatrix3;
	}
	
	public static double[] getOffsetVector(Object[] transformParams) {
		return (transformParams[5] != null) ? (double[])transformParams[5] : PolynomialFit.defaultOffset;
	}
	
	public static double[][] getMatrixParam8(Object[] transformParams) {
		return (transformParams[8] != null) ? (double[][])transformParams[8] : identityMatrix3;
	}
	
	public static double[][] getMatrixParam9(Object[] transformParams) {
		return (transformParams[9] != null) ? (double[][])transformParams[9] : identityMatrix3;
	}
	
	public static double[][] getMatrixParam10(Object[] transformParams) {
		return (transformParams[10] != null) ? (double[][])transformParams[10] : identityMatrix3;
	}
	
	public static double[][] getMatrixParam11(Object[] transformParams) {
		return (transformParams[11] != null) ? (double[][])transformParams[11] : identityMatrix3;
	}
	
	public static double getScaleParam(Object[] transformParams) {
		// Slot 12 must hold a Double, which is unboxed; null gives a neutral scale of 1.0.
		return (transformParams[12] != null) ? (Double)transformParams[12] : 1.0;
	}
	
	public static double[][] getMatrixParam13(Object[] transformParams) {
		return (transformParams[13] != null) ? (double[][])transformParams[13] : identityMatrix3;
	}
	
	/**
	 * Only row 0, slot 4 is read, so later images never change the result; a null matrix leaves
	 * distortionScale at 1.0 and the result is just 1/imageScale.
	 */
	public static double computePixelScale(Object[][] transformParams, double imageScale, int imageWidth, int imageHeight) {
		//uses the first image's parameters
		double distortionScale = 1.0;
		double[][] distortionMatrix = (double[][])transformParams[0][4];
		if (distortionMatrix != null)
			distortionScale = computeDistortionScale(distortionMatrix, imageWidth, imageHeight);
		
		// Rounds the reciprocal to five decimals: distortionScale 1.0 and imageScale 3.0 give
		// 33333.33, rounded to 33333, returned as 0.33333.
		int tempPixelScale = (int)Math.round((1.0 / (distortionScale*imageScale)) * 100000.0);
		return (double)(tempPixelScale) / 100000.0;
	}
	
	/**
	 * Returns {minX, maxX, minY, maxY} over all images. Maxima start at 0, so they never fall
	 * below 0; minima start at Double.MAX_VALUE, so an empty transformParams returns MAX_VALUE for
	 * both minima.
	 */
	public static double[] computeOutputBounds(Object[][] transformParams, String transformationType,
												int imageWidth, int imageHeight, double[][] distortionMatrix, double[] distortionOffsets) {
		double maxX = 0.0, maxY = 0.0, minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
		
		double[] source = new double[2];
		double[] dest = new double[2];
		double[] results = null;
		for (int i = 0; i < transformParams.length; i++) {
			// Images whose type carries undistortionTransformation are mapped pixel by pixel. The
			// copy replaces slot 0 with just the undistortion kind, radial taking precedence, and
			// leaves it null when neither kind appears; slots 1 onward refer to the same objects
			// as the original.
			if (((String)transformParams[i][0]).contains(undistortionTransformation)) {
				Object[] tempParams = new Object[transformParams[i].length];
				if (((String)transformParams[i][0]).contains(radialUndistortion))
					tempParams[0] = radialUndistortion;
				else if (((String)transformParams[i][0]).contains(polynomialUndistortion))
					tempParams[0] = polynomialUndistortion;
				for (int j = 1; j < tempParams.length; j++)
					tempParams[j] = transformParams[i][j];
				
				ForwardMapping t = TransformationBuilder.buildForwardMapping(tempParams, transformationType, 
					distortionMatrix, distortionOffsets, false, true, 1.0, 0.0, 0.0);
				
				// The four loops walk the top row, bottom row, left column and right column over
				// pixel indices 0 to width-1 and 0 to height-1. Corners are visited twice, which
				// leaves the extremes unchanged, and each image costs 2×(width+height) mappings.
				for (int j = 0; j < imageWidth; j++) {
					source[0] = j;
					source[1] = 0;
					t.apply(source, dest);
					if (dest[0] > maxX)
						maxX = dest[0];
					if (dest[1] > maxY)
						maxY = dest[1];
					if (dest[0] < minX)
						minX = dest[0];
					if (dest[1] < minY)
						minY = dest[1];
				}
				for (int j = 0; j < imageWidth; j++) {
					source[0] = j;
					source[1] = imageHeight - 1;
					t.apply(source, dest);
					if (dest[0] > maxX)
						maxX = dest[0];
					if (dest[1] > maxY)
						maxY = dest[1];
					if (dest[0] < minX)
						minX = dest[0];
					if (dest[1] < minY)
						minY = dest[1];
				}
				for (int j = 0; j < imageHeight; j++) {
					source[0] = 0;
					source[1] = j;
					t.apply(source, dest);
					if (dest[0] > maxX)
						maxX = dest[0];
					if (dest[1] > maxY)
						maxY = dest[1];
					if (dest[0] < minX)
						minX = dest[0];
					if (dest[1] < minY)
						minY = dest[1];
				}
				for (int j = 0; j < imageHeight; j++) {
					source[0] = imageWidth - 1;
					source[1] = j;
					t.apply(source, dest);
					if (dest[0] > maxX)
						maxX = dest[0];
					if (dest[1] > maxY)
						maxY = dest[1];
					if (dest[0] < minX)
						minX = dest[0];
					if (dest[1] < minY)
						minY = dest[1];
				}
				t = null;
			}
			else {
				// Images without undistortion only widen the box to [0,width]×[0,height], reaching
				// one past the last pixel index that the border loops use.
				if (imageWidth > maxX)
					maxX = imageWidth;
				if (0 < minX)
					minX = 0;
				if (imageHeight > maxY)
					maxY = imageHeight;
				if (0.0 < minY)
					minY = 0;
			}
		}
		
		source = null;
		dest = null;
		results = new double[4];
		results[0] = minX;
		results[1] = maxX;
		results[2] = minY;
		results[3] = maxY;
		
		return results;
	}
	
	/**
	 * Root of the mean squared distance between paired points: offsets (3,4) and (0,0) give
	 * (25+0)/2 = 12.5 and a result of about 3.54. All four arrays need at least numMatchPoints
	 * entries, and zero points gives 0/0, which is NaN.
	 */
	public static double computeRmsError(int numMatchPoints, double[] inPointsX, double[] inPointsY, double[] outPointsX, double[] outPointsY) {
		double distanceSquaredSum = 0.0;
		for (int i = 0; i < numMatchPoints; i++) {
			double dx = outPointsX[i] - inPointsX[i];
			double dy = outPointsY[i] - inPointsY[i];
			distanceSquaredSum += (dx*dx) + (dy*dy);
		}
		return Math.sqrt(distanceSquaredSum / (double)numMatchPoints);
	}
	
	public static double computeRmsErrorPairs(double[][] inPoints, double[][] outPoints) {
		double distanceSquaredSum = 0.0;
		// The count comes from inPoints, so outPoints must be at least as long; each row holds x
		// at [0] and y at [1].
		int numMatchPoints = inPoints.length;
		for (int i = 0; i < numMatchPoints; i++) {
			double dx = outPoints[i][0] - inPoints[i][0];
			double dy = outPoints[i][1] - inPoints[i][1];
			distanceSquaredSum += (dx*dx) + (dy*dy);
		}
		return Math.sqrt(distanceSquaredSum / (double)numMatchPoints);
	}
	
	public static double computeHalfDiagonal(int imageWidth, int imageHeight) {
		// Distance from the centre to a corner: 640×480 gives sqrt(320²+240²) = 400.
		double widthDiff = imageWidth * 0.5, heightDiff = imageHeight * 0.5;
		return Math.sqrt(widthDiff * widthDiff + heightDiff * heightDiff);
	}
	
	public static double[] computeCentroid(double[][] inPoints) {
		int numPoints = inPoints.length;
		double sumX = 0.0, sumY = 0.0;
		for (int i = 0; i < numPoints; i++) {
			sumX += inPoints[i][0];
			sumY += inPoints[i][1];
		}
		double[] results = new double[2];
		// An empty array divides by zero and yields NaN for both coordinates.
		results[0] = sumX / (double)numPoints;
		results[1] = sumY / (double)numPoints;
		return results;
	}
	
	/**
	 * Mean of plain Euclidean distances, not a root mean square: points at distance 1 and 3 from
	 * the centroid give 2.0. Empty input returns NaN.
	 */
	public static double computeMeanDistance(double[][] inPoints, double[] centroid) {
		double sum = 0.0;
		for (int i = 0; i < inPoints.length; i++) {
			double diffX = inPoints[i][0] - centroid[0];
			double diffY = inPoints[i][1] - centroid[1];
			sum += Math.sqrt(diffX * diffX + diffY * diffY);
		}
		return sum / (double)inPoints.length;
	}
	
	public static boolean fillGrid(int width, int height, double[] inPointsX, double[] inPointsY) {
		// Only inPointsX's length is checked, so inPointsY must also hold at least 10000 entries
		// or the loop throws.
		int numOfPointsX = 100, numOfPointsY = 100, numPoints = 100 * 100;
		if (inPointsX.length != numPoints)
			return false;
		// Spacing divides by the point count rather than the number of intervals, so the last
		// column stops one spacing short of the edge: width 640 gives spacing 6.4 and x values
		// from 0 to 633.6.
		double spacingX = (double)width / (double)(numOfPointsX);
		double spacingY = (double)height / (double)(numOfPointsY);
		int numAdded = 0;
		for (int row = 0; row < numOfPointsY; row++)
			for (int col = 0; col < numOfPointsX; col++) {
				//points are stored row by row
				int index =  row * numOfPointsX + col;
				// Row 2, column 5 lands at index 205.
				inPointsX[index] = col * spacingX;
				inPointsY[index] = row * spacingY;
				numAdded++;
			}
		if (numAdded != numPoints)
			return false;
		return true;
	}
	
	/**
	 * True when the homography moves no corner of a width x height frame by a pixel or more: the
	 * two frames are so alike that a distortion model can't be told from the registration.
	 */
	public static boolean isNearIdentity(double[][] matrix, int width, int height) {
		double[] corner = new double[2];
		double[] mapped = new double[2];
		for (int i = 0; i < 4; i++) {
			// Bit 0 of i picks x and bit 1 picks y, so i = 0 to 3 visits (0,0), (width,0),
			// (0,height) and (width,height), the frame edges rather than the last pixel indices.
			corner[0] = (i & 1) * width;
			corner[1] = (i >> 1) * height;
			HomographyEstimator.projectPoint(matrix, corner, mapped);
			// The negated comparison also rejects a NaN distance, so a degenerate projection never
			// counts as near identity.
			if (!(Math.hypot(mapped[0] - corner[0], mapped[1] - corner[1]) < 1.0))
				return false;
		}
		return true;
	}

	/**
	 * The check treats the matrix as affine. The translation must be near (0,0) or near
	 * (width,height).
	 */
	public static boolean isValidTransformation(double[][] matrix, int width, int height) {
		//approximate based on affine
		double minLimitX = width * translationLimitFactor;
		// The limit is 5% of the larger side: 1000×800 gives 50, so translations of (30,-20) or
		// (980,790) pass and (100,0) fails.
		if (height > width)
			minLimitX = height * translationLimitFactor;
		//check translation
		boolean shiftTest = false;
		if ((Math.abs(matrix[0][2]) < minLimitX && Math.abs(matrix[1][2]) < minLimitX) ||
			(Math.abs(matrix[0][2]-width) < minLimitX && Math.abs(matrix[1][2]-height) < minLimitX))
			shiftTest = true;
		//check rotation
		boolean rotTest = false;
		// Both off-diagonal terms must stay below rotationLimit in absolute value, which bounds
		// rotation and shear together.
		if (Math.abs(matrix[0][1]) < rotationLimit && Math.abs(matrix[1][0]) < rotationLimit)
			rotTest = true;
		//check for reflection
		boolean reflectionTest = false;
		// The flag is set only when both diagonal terms are within 0.1 of -1; flipping a single
		// axis leaves reflectionTest false.
		if (Math.abs(matrix[0][0]+1.0) < 0.1 && Math.abs(matrix[1][1]+1.0) < 0.1)
			reflectionTest = true;
		if (shiftTest && rotTest && !reflectionTest)
			return true;
		else
			return false;
	}
	
	/**
	 * Samples a grid of about 64×64 unit diagonals and returns the scale from the sample where the
	 * larger of the forward and inverse stretch is smallest.
	 */
	public static double computeDistortionScale(double[][] matrix, int imageWidth, int imageHeight) {
		double[][] inDiag = new double[2][2];
		double[][] matrixDestDiag = new double[2][2];
		double[][] invDestDiag = new double[2][2];
		double minScale = Double.MAX_VALUE;
  	boolean shrinkFlag = true;
  	double globalMinDiagForward = Double.MAX_VALUE;
    double vXP = 0.0, vYP = 0.0, vXI = 0.0, vYI = 0.0, invDiagLength, ratio;
    
  	double[][] inverseTransform = MatrixUtils2.invert(matrix);
  	
  	//sample image and find minimal scale factor
  	int gridSize = 64;
  	// Steps are at least one pixel, so images narrower than 64 are sampled at every column. A zero
  	// width or height skips the loop and returns Double.MAX_VALUE.
  	int block = Math.max(1, imageWidth / gridSize);
  	int dy = Math.max(1, imageHeight / gridSize);
    for (int y = 0; y < imageHeight; y += dy)
    	for (int x = 0; x < imageWidth; x += block) {
				inDiag[0][0] = x;
				inDiag[0][1] = y;
				inDiag[1][0] = x+1;
				inDiag[1][1] = y+1;
				HomographyEstimator.projectPointsAffine(matrix, inDiag, matrixDestDiag, identityMatrix3);
				vXP = matrixDestDiag[1][0] - matrixDestDiag[0][0];
				vYP = matrixDestDiag[1][1] - matrixDestDiag[0][1];
				double minDiagForward = Math.sqrt(vXP*vXP + vYP*vYP);
				// The input diagonal from (x,y) to (x+1,y+1) has length √2, so this ratio is the
				// forward stretch.
				double scaleForward = minDiagForward / sqrtTwo;
				HomographyEstimator.projectPointsAffine(inverseTransform, matrixDestDiag, invDestDiag, identityMatrix3);
				vXI = invDestDiag[1][0] - invDestDiag[0][0];
				vYI = invDestDiag[1][1] - invDestDiag[0][1];
				invDiagLength = Math.sqrt(vXI*vXI + vYI*vYI);	
				// The diagonal mapped back through the inverse, relative to its forward length,
				// gives the inverse stretch.
				double scaleInverse = invDiagLength / minDiagForward;
				
				// The larger stretch of the two is kept, and the smallest kept value over all
				// samples wins. With a uniform scale of 2, forward gives 2 and inverse 0.5, so 2
				// is kept from the forward side. With a scale of 0.5, forward gives 0.5 and
				// inverse 2, so 2 is kept from the inverse side.
				ratio = scaleForward;
				boolean forwardFlag = true;
				if (scaleInverse > scaleForward) {
					forwardFlag = false;
					ratio = scaleInverse;
				}
				
				if (ratio < globalMinDiagForward) { //keep track of minimum scale
					globalMinDiagForward = ratio;
					minScale = (forwardFlag) ? scaleForward : scaleInverse;
					shrinkFlag = forwardFlag;
				}
      }
	
	// A minimum from the inverse side is turned back into a forward scale, so the scale-0.5 case
	// returns 1/2 = 0.5 while the scale-2 case returns 2.
	if (!shrinkFlag)
    	minScale = 1.0 / minScale;
	
	//remove references
	inDiag = null;
	matrixDestDiag = null;
	invDestDiag = null;
	inverseTransform = null;
	
	return minScale;
	}
}
