package com.dalrivio.registrationDistortionModellingRadialModel;

/**
 * Low-level math routines for evaluating a radial distortion on points.
 *
 * <p>The radial model maps each point {@code (x, y)} through a polynomial of degree eight in
 * {@code r = sqrt(dx^2 + dy^2) / scale}, where {@code (dx, dy) = (x - cx, y - cy)}:
 *
 * <pre>
 *   factor = k0 + k1*r + k2*r^2 + ... + k8*r^8
 *   out = (cx, cy) + factor * (dx, dy)
 * </pre>
 *
 * <p>The coefficient array layout is {@code [cx, cy, scale, k0, ..., k8]}. When {@code cx == 0} the
 * transform is treated as the identity.
 */
public class RadialDistortionMath
{
	/** Sentinel RMS used to flag a fatally bad fit. */
	public static final double unstableComplexRegressionRMS = 99999;

	// Short identity: [cx, cy, scale, k0..k8]
	public static final double[] identityCoeffsShort = //Identity Transform
			{
					0, 0, 1,
					0, 0, 0, 0, 0, 0, 0, 0, 0 // Factor
			};

	// Long identity: [cx, cy, scale, k0..k8, cx, cy, scale, k0..k8] (initial + final model)
	public static final double[] identityCoeffsLong = //Identity Transform
			{
					0, 0, 1,
					0, 0, 0, 0, 0, 0, 0, 0, 0, // Initial model
					0, 0, 1,
					0, 0, 0, 0, 0, 0, 0, 0, 0 // Final model
			};

	/**
	 * Applies the radial distortion model to a single point.
	 * @param cx Distortion center X in the point's pre-distortion space.
	 * @param cy Distortion center Y in the point's pre-distortion space.
	 * @param scale Normalization scale of the radius.
	 * @param k0 Coefficient 0 (constant term).
	 * @param k1 Coefficient of r.
	 * @param k2 Coefficient of r^2.
	 * @param k3 Coefficient of r^3.
	 * @param k4 Coefficient of r^4.
	 * @param k5 Coefficient of r^5.
	 * @param k6 Coefficient of r^6.
	 * @param k7 Coefficient of r^7.
	 * @param k8 Coefficient of r^8.
	 * @param orig The input point {@code (x, y)}.
	 * @param result Receives the distorted point {@code (x, y)}.
	 */
	public static void distortPoint(double cx, double cy, double scale,  //Distortion Parameters
									double k0, double k1, double k2, double k3, double k4,
									double k5, double k6, double k7, double k8, // Factor
									double[] orig, double[] result) //Points
	{
		double x = orig[0];
		double y = orig[1];

		// Identity is signalled only by a centre x of exactly 0, whatever k0..k8 hold. The
		// identity arrays carry k0 = 0, so they act as identity through this branch alone.
		if (cx == 0)
		{
			result[0] = x;
			result[1] = y;
			return;
		}

		double dx = x - cx;
		double dy = y - cy;

		// r is the radius in units of scale. A scale of 0 makes r infinite, or NaN for a point
		// exactly at the centre.
		double r = Math.sqrt(dx * dx + dy * dy) / scale;

		// Horner form of k0 + k1*r + ... + k8*r^8. With k0 = 1, k2 = 0.1 and the rest 0, r = 2
		// gives factor 1.4, so a point 2*scale from the centre ends up 2.8*scale from it.
		double factor = k0 + (k1 + (k2 + (k3 + (k4 + (k5 + (k6 + (k7 + k8 * r) * r) * r) * r) * r) * r) * r) * r;

		// Only the offset from the centre is scaled, so a finite factor leaves the centre in place
		// and a factor of 1 leaves any point unchanged.
		result[0] = cx + factor * dx;
		result[1] = cy + factor * dy;
	}

	/**
	 * Distorts a batch of points stored in parallel X/Y arrays.
	 * @param len Number of points to distort.
	 * @param coeffs Coefficient array {@code [cx, cy, scale, k0..k8]}; when {@code cx == 0}
	 *               the input is copied through unchanged.
	 * @param origX Input X coordinates.
	 * @param origY Input Y coordinates.
	 * @param newX Output X coordinates.
	 * @param newY Output Y coordinates.
	 */
	public static void distortPoints(int len, double[] coeffs, double[] origX, double[] origY, double[] newX, double[] newY) // array format
	{
		double cx = coeffs[0];

		if (cx == 0)
		{
			// Copies exactly len entries, so every array must hold at least len of them.
			System.arraycopy(origX, 0, newX, 0, len);
			System.arraycopy(origY, 0, newY, 0, len);
			return;
		}

		// Create aliases to coeffs for increased readability
		double cy = coeffs[1];
		double scale = coeffs[2];
		double k0 = coeffs[3];
		double k1 = coeffs[4];
		double k2 = coeffs[5];
		double k3 = coeffs[6];
		double k4 = coeffs[7];
		double k5 = coeffs[8];
		double k6 = coeffs[9];
		double k7 = coeffs[10];
		double k8 = coeffs[11];

		// Each index is read before it is written, so newX and newY may be the same arrays as
		// origX and origY.
		for (int i = 0; i < len; ++i)
		{
			double x = origX[i];
			double y = origY[i];

			double dx = x - cx;
			double dy = y - cy;

			double r = Math.sqrt(dx * dx + dy * dy) / scale;

			double factor = k0 + (k1 + (k2 + (k3 + (k4 + (k5 + (k6 + (k7 + k8 * r) * r) * r) * r) * r) * r) * r) * r;

			newX[i] = cx + factor * dx;
			newY[i] = cy + factor * dy;
		}
	}

	/**
	 * Distorts a batch of points stored as {@code (x, y)} pairs.
	 * @param coeffs Coefficient array {@code [cx, cy, scale, k0..k8]}; when {@code cx == 0}
	 *               the input is copied through unchanged.
	 * @param origin Input points, one {@code double[2]} per point.
	 * @param result Output points, one {@code double[2]} per point.
	 */
	public static void distortPointGrid(double[] coeffs, double[][] origin, double[][] result)
	{
		double cx = coeffs[0];

		int len = origin.length;

		if (cx == 0)
		{
			// Each result[i] must already be allocated with at least two entries, and result needs
			// at least origin.length rows.
			for (int i = 0; i < len; ++i)
			{
				double[] orig = origin[i];
				double[] res = result[i];
				res[0] = orig[0];
				res[1] = orig[1];
			}
			return;
		}

		// Create aliases to coeffs for increased readability
		double cy = coeffs[1];
		double scale = coeffs[2];
		double k0 = coeffs[3];
		double k1 = coeffs[4];
		double k2 = coeffs[5];
		double k3 = coeffs[6];
		double k4 = coeffs[7];
		double k5 = coeffs[8];
		double k6 = coeffs[9];
		double k7 = coeffs[10];
		double k8 = coeffs[11];

		for (int i = 0; i < len; ++i)
		{
			double[] orig = origin[i];
			double[] res = result[i];
			double x = orig[0];
			double y = orig[1];

			double dx = x - cx;
			double dy = y - cy;

			double r = Math.sqrt(dx * dx + dy * dy) / scale;

			double factor = k0 + (k1 + (k2 + (k3 + (k4 + (k5 + (k6 + (k7 + k8 * r) * r) * r) * r) * r) * r) * r) * r;

			res[0] = cx + factor * dx;
			res[1] = cy + factor * dy;
		}
	}

	/**
	 * Distorts a single point if it lies within the supplied bounds.
	 * Points outside the bounds are flagged with {@code Double.MAX_VALUE} in the result.
	 * @param cx Distortion center X.
	 * @param cy Distortion center Y.
	 * @param scale Normalization scale.
	 * @param k0 Coefficient 0 (constant term).
	 * @param k1 Coefficient of r.
	 * @param k2 Coefficient of r^2.
	 * @param k3 Coefficient of r^3.
	 * @param k4 Coefficient of r^4.
	 * @param k5 Coefficient of r^5.
	 * @param k6 Coefficient of r^6.
	 * @param k7 Coefficient of r^7.
	 * @param k8 Coefficient of r^8.
	 * @param orig The input point {@code (x, y)}.
	 * @param minX Lower X bound (inclusive).
	 * @param maxX Upper X bound (inclusive).
	 * @param minY Lower Y bound (inclusive).
	 * @param maxY Upper Y bound (inclusive).
	 * @param result Receives the distorted point, or {@code Double.MAX_VALUE} on each axis when out of bounds.
	 */
	public static void distortPointBounded(double cx, double cy, double scale,  //Distortion Parameters
									double k0, double k1, double k2, double k3, double k4,
									double k5, double k6, double k7, double k8, // Factor
									double[] orig, //Points
											   double minX, double maxX, double minY, double maxY, //Bounds
									double[] result) //Calculations
	{
		double x = orig[0];
		double y = orig[1];

		// The identity check runs first, so with cx == 0 an out-of-bounds point is returned
		// unchanged rather than flagged.
		if (cx == 0)
		{
			result[0] = x;
			result[1] = y;
			return;
		}

		// Bounds apply to the input point, not the distorted one. A NaN coordinate fails every
		// comparison and is therefore distorted rather than flagged.
		if (x < minX || x > maxX || y < minY || y > maxY) //Out of bounds
		{
			result[0] = Double.MAX_VALUE;
			result[1] = Double.MAX_VALUE;
			return;
		}

		double dx = x - cx;
		double dy = y - cy;

		double r = Math.sqrt(dx * dx + dy * dy) / scale;

		double factor = k0 + (k1 + (k2 + (k3 + (k4 + (k5 + (k6 + (k7 + k8 * r) * r) * r) * r) * r) * r) * r) * r;

		result[0] = cx + factor * dx;
		result[1] = cy + factor * dy;
	}
}
