/*
 * Static helpers for a weighted least-squares solve: a bounded step length, Jacobi scaling of
 * normal equations, weighted diagonal accumulation, squared scaled residuals and a size-dependent
 * scale.
 */
package com.dalrivio.algebra;

public class SolverMath {

	/**
	 * Returns the larger root of |p + alpha*ap|^2 = radius^2, clamped to [0, 1]; pAp sums ap
	 * squared and pr is p·ap. Example: p={1,0}, ap={1,0} and radius 3 give (-1+3)/1 = 2, which is
	 * clamped to 1.
	 */
	public static double lineSearchStep(double[] p, double[] ap, double radius) {
		double pAp = 0.0;
		double pr = 0.0;
		double rr = 0.0;
		int length = p.length;
		for (int index = 0; index < length; index++) {
			double residual = p[index];
			double direction = ap[index];
			pAp += direction * direction;
			pr += residual * direction;
			rr += residual * residual;
		}
		if (!(pAp > 0.0)) {
			return 0.0;
		}
		double alpha = (-pr + Math.sqrt(Math.max(0.0, pr * pr - pAp * (rr - radius * radius)))) / pAp;
		if (alpha < 0.0) {
			alpha = 0.0;
		} else if (alpha > 1.0) {
			alpha = 1.0;
		}
		return alpha;
	}

	/**
	 * Yields D^-1/2 A D^-1/2 and D^-1/2 b for the diagonal D; inverseScale entries from lastIndex
	 * onward are read here but not written.
	 */
	public static void buildJacobiPreconditioner(int lastIndex, double[][] normal, double[] vector, double[] inverseScale, double[][] scaledNormal, double[] scaledVector) {
		for (int index = 0; index < lastIndex; index++) {
			double scale = Math.sqrt(Math.max(normal[index][index], 0.0));
			inverseScale[index] = (Double.isFinite(scale) && scale > 1e-15) ? 1.0 / scale : 1.0;
		}
		int unknowns = vector.length;
		for (int row = 0; row < unknowns; row++) {
			double rowScale = inverseScale[row];
			scaledVector[row] = vector[row] * rowScale;
			double[] sourceRow = normal[row];
			double[] destinationRow = scaledNormal[row];
			for (int column = 0; column < unknowns; column++) {
				destinationRow[column] = sourceRow[column] * (rowScale * inverseScale[column]);
			}
		}
	}

	/**
	 * The weight is 1/sigma², so sigma 2 adds 0.25.
	 */
	public static void accumulateNormalEquation(double[][] normal, double[] vector, double[] current, int index, double observed, double sigma) {
		double weight = 1.0 / sigma;
		weight *= weight;
		normal[index][index] += weight;
		vector[index] += (observed - current[index]) * weight;
	}

	public static double squaredResidual(double[] current, int index, double observed, double scale) {
		double residual = (observed - current[index]) / scale;
		return residual * residual;
	}

	/**
	 * Log-interpolates from 0.25 at size 50 to 400 at size 600; size 100 gives about 1.96.
	 */
	public static double scaleForSize(int size) {
		double residualScale;
		if (size <= 50) {
			residualScale = 0.25;
		} else if (size >= 600) {
			residualScale = 400.0;
		} else {
			residualScale = 0.25 * Math.pow(1600.0, Math.log(size / 50.0) / Math.log(12.0));
		}
		return residualScale;
	}
}
