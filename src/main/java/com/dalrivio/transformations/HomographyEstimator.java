package com.dalrivio.transformations;

import com.dalrivio.algebra.MatrixMultiplierBlockedGEMM;
import com.dalrivio.algebra.MatrixSolver;
import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.registrationDistortionModelling.DistortionMath;

/**
 * DLT homography estimation from point correspondences.
 *
 * Points p: from_points (x,y)
 * Targets p': to_points (x',y')
 *
 * Estimates a 3x3 H such that:
 * [x', y', 1]^T ~ H * [x, y, 1]^T
 */
public class HomographyEstimator {

	/**
	 * Compute homography from the correspondences by solving the DLT system directly.
	 * The solution is written to normb and copied into H.
	 */
	private static boolean computeHomographyLinear(double[][] p, double[][] q, double[][] H, double[][] normA, double[] normb) {
    	//p: nx2
		//q: nx2 ; contains xq, yq
		//H: 3x3
		
		final int nRows = p.length;
		// Two equations per correspondence and 8 unknowns, since H[2][2] is fixed at 1. A unique
		// solution needs at least 4 points, and q must have at least as many rows as p.
		final int n = 2 * nRows;
		
		//initialize all values to zero.
	    double[][] A = new double[n][8];
	    double[] b = new double[n]; 

		for (int i = 0; i < nRows; i++) {
			double x = p[i][0];
			double y = p[i][1];
			double xq = q[i][0];
			double yq = q[i][1];

			final int rowIdx0 = 2*i;
			final int rowIdx1 = 2*i+1;
			
			A[rowIdx0][0] = x;
			A[rowIdx0][1] = y;
			A[rowIdx0][2] = 1;
			A[rowIdx0][6] = -x * xq;
			A[rowIdx0][7] = -y * xq;
			b[rowIdx0] = xq;

			A[rowIdx1][3] = x;
			A[rowIdx1][4] = y;
			A[rowIdx1][5] = 1;
			A[rowIdx1][6] = -x * yq;
			A[rowIdx1][7] = -y * yq;					
			b[rowIdx1] = yq;
		}
		
		// The solution is read from normb, not from b.
		boolean didSolve = MatrixSolver.solveInPlace(A, b, normA, normb);
		if (!didSolve) {
			return false;
		}
		//Now rows are h1,h2, and h3, where h1 and h2 are the projective x' and y' 
		final int x_h_row_offset = 0;
		H[x_h_row_offset][0] = normb[0];
		H[x_h_row_offset][1] = normb[1];
		H[x_h_row_offset][2] = normb[2];

		final int y_h_row_offset = 1;
		H[y_h_row_offset][0] = normb[3];
		H[y_h_row_offset][1] = normb[4];
		H[y_h_row_offset][2] = normb[5];

		final int normalization_row_offset = 2;
		H[normalization_row_offset][0] = normb[6];
		H[normalization_row_offset][1] = normb[7];
		// Fixing the bottom-right entry at 1 sets the overall scale; this form cannot represent a
		// homography whose true H[2][2] is 0.
		H[normalization_row_offset][2] = 1;

		return true;
	}
	
	
	/**
	 * Estimate homography from N correspondences using DLT.
	 * Fewer than 256 equations are solved directly into solution,
	 * larger sets are solved with Hartley normalization.
	 *
	 * Writes a 3x3 homography matrix into H such that:
	 * [x_, y_, 1]^T ~ H * [x, y, 1]^T
	 * <p>
	 * Parameters
	 * ----------
	 * p : correspond to from_points
	 * q : correspond to to_points
	 * <p>
	 * p[i] = [x,y] for each feature
	 * q[i] = [x',y'] for each target
	 * <p>
	 * Notes
	 * -----
	 * We solve:
	 * <p>
	 * [  x,  y,  1,  0,  0,  0, -x*u,  -y*u] h = u
	 * [  0,  0,  0,  x,  y,  1, -x*v,  -y*v] h = v
	 * <p>
	 * h = [h0,h1,h2,h3,h4,h5,h6,h7]^T, h8=1
	 * <p>
	 * with u = x_i (target x), v = y_i (target y)
	 */
	public static boolean estimateHomography(double[][] p, double[][] q, double[][] H, 
					 double[][] normA, double[] normb, 
					 double[] normAinv, double[] solution) {

		// n < 4 rejects fewer than 2 points. With 2 or 3 points the 8 unknowns are still
		// underdetermined.
		if (p == null) {
			return false;
		}
		final int nRows = p.length;
		final int n = 2 * nRows;
		if (n < 4) {
			return false;
		}
		if ((H == null)) {
			return false;
		}
		if (solution == null) {
			return false;
		}
		// Fewer than 128 points are solved directly into solution, leaving normb
		// and normAinv unused. 128 or more points use the normalized path.
		if (n < 256) {
			return computeHomographyLinear(p, q, H, normA, solution);
		} else {
			return estimateHomographyNormalized(p, q, H, normA, normb, normAinv);
		}
	}
	
	/**
	 * Hartley normalization: each point set is shifted to its centroid and scaled before solving,
	 * then the result is mapped back to raw coordinates.
	 */
	private static boolean estimateHomographyNormalized(double[][] p, double[][] q, double[][] H, 
			 double[][] normA, double[] normb,  
			 double[] normAinv) {
		// Hartley normalization
		//p: mx2
		//q: mx2
		//H: 3x3
		final int nRows = p.length;
		final int n = 2 * nRows;
		
		double[] p0 = TransformationUtils.computeCentroid(p);
		double meanDist = DistortionMath.meanDistance2D(p, p0);
		// Scales so the mean distance from the centroid becomes sqrt(2), e.g. a mean distance of
		// 100 gives a scale of about 0.01414. A mean distance of 0 gives an infinite scale.
		double scale = Math.sqrt(2.0) / meanDist;

		// Tnorm = [[s,0,-s*cx],[0,s,-s*cy],[0,0,1]] maps the centroid to the origin. With centroid
		// (500,300) and s = 0.01, the point (600,300) maps to (1,0).
		double[][] Tnorm = new double[3][3];
		double[] T0 = Tnorm[0];
		T0[0] = scale;
		T0[2] = -scale * p0[0];
		T0[1] = 0;

		double[] T1 = Tnorm[1];
		T1[1] = scale;
		T1[2] = -scale * p0[1];
		T1[0] = 0;

		double[] T2 = Tnorm[2];
		T2[2] = 1;
		T2[0] = 0;
		T2[1] = 0;

		double[][] p_homogeneous = new double[nRows][3];
		
	   for (int i = 0; i < nRows; i++) {
			double[] p_i = p_homogeneous[i];
			p_i[0] = p[i][0];
			p_i[1] = p[i][1];
			p_i[2] = 1;
		}
	   
	   double[][] normalized_p = MatrixUtils2.multiplyRowsByMatrix(Tnorm, p_homogeneous);

		double[] q0 = TransformationUtils.computeCentroid(q);
		meanDist = DistortionMath.meanDistance2D(q, q0);
		scale = Math.sqrt(2.0) / meanDist;

		double[][] Tnorm_prime = new double[3][3];

		double[] T0_prime = Tnorm_prime[0];
		T0_prime[0] = scale;
		T0_prime[2] = -scale * q0[0];
		T0_prime[1] = 0;


		double[] T1_prime = Tnorm_prime[1];
		T1_prime[1] = scale;
		T1_prime[2] = -scale * q0[1];
		T1_prime[0] = 0;


		double[] T2_prime = Tnorm_prime[2];
		T2_prime[2] = 1;
		T2_prime[0] = 0;
		T2_prime[1] = 0;

		// For coordinate unnormalization
		double[][] Tinv = MatrixUtils2.invert(Tnorm_prime);

		// This uses q.length while the equations use p.length rows, so q needs at least as many
		// rows as p.
		double[][] q_homogeneous = new double[q.length][3];
		
	   for (int i = 0; i < q.length; i++) {
			double[] q_i = q_homogeneous[i];
			q_i[0] = q[i][0];
			q_i[1] = q[i][1];
			q_i[2] = 1;
		}

	   double[][] normalized_q = MatrixUtils2.multiplyRowsByMatrix(Tnorm_prime, q_homogeneous);

		//initialize all values to zero.
		double[][] A = new double[n][8];
		double[] b = new double[n];
			
		for (int i = 0; i < nRows; i++) {
			double[] p_i = normalized_p[i];
			double x = p_i[0];
			double y = p_i[1];
			double[] q_i = normalized_q[i];
			double xq = q_i[0];
			double yq = q_i[1];
			
			final int rowIdx0 = 2*i;
			final int rowIdx1 = 2*i + 1;
			
			A[rowIdx0][0] = x;
			A[rowIdx0][1] = y;
			A[rowIdx0][2] = 1;
			A[rowIdx0][3] = 0;
			A[rowIdx0][4] = 0;
			A[rowIdx0][5] = 0;
			A[rowIdx0][6] = -x * xq;
			A[rowIdx0][7] = -y * xq;
			b[rowIdx0] = xq;

			
			A[rowIdx1][0] = 0;
			A[rowIdx1][1] = 0;
			A[rowIdx1][2] = 0;
			A[rowIdx1][3] = x;
			A[rowIdx1][4] = y;
			A[rowIdx1][5] = 1;
			A[rowIdx1][6] = -x * yq;
			A[rowIdx1][7] = -y * yq;
			b[rowIdx1] = yq;

		}
		
		//Results 
		double[] h_transpose = MatrixSolver.solveWithInverse(A, b, normA, normb, normAinv);
		// A null result means the solver failed, and H is left untouched.
		if (h_transpose == null) {
			return false;
		}

		double[][] H_norm = new double[3][3];
		H_norm[0][0] = h_transpose[0];
		H_norm[0][1] = h_transpose[1];
		H_norm[0][2] = h_transpose[2];
		H_norm[1][0] = h_transpose[3];
		H_norm[1][1] = h_transpose[4];
		H_norm[1][2] = h_transpose[5];
		H_norm[2][0] = h_transpose[6];
		H_norm[2][1] = h_transpose[7];
		H_norm[2][2] = 1;
		
		//Then just use the inverse normalization matrix Tinv
						
		//Unnormalize:
		// H = Tinv * H_norm * Tnorm
		double[][] temp_H = MatrixMultiplierBlockedGEMM.multiplyBlocked(H_norm, Tnorm);
		// H = Tinv * (H_norm * Tnorm): normalize the input, apply H_norm, then undo only the
		// target normalization. The result maps raw p to raw q.
		double[][] H_result = MatrixMultiplierBlockedGEMM.multiplyBlocked(Tinv, temp_H);

		// Unlike the direct path, H[2][2] is generally not 1 here; projection divides by w, so
		// only ratios between entries matter.
		H[0][0] = H_result[0][0];
		H[0][1] = H_result[0][1];
		H[0][2] = H_result[0][2];
		H[1][0] = H_result[1][0];
		H[1][1] = H_result[1][1];
		H[1][2] = H_result[1][2];
		H[2][0] = H_result[2][0];
		H[2][1] = H_result[2][1];
		H[2][2] = H_result[2][2];
		
		return true;
	}


	/**
	 * Projective mapping (homography):
	 * <p>
	 * h1 = H[0,0]*x + H[0,1]*y + H[0,2]
	 * h2 = H[1,0]*x + H[1,1]*y + H[1,2]
	 * h3 = H[2,0]*x + H[2,1]*y + H[2,2]
	 * u = h1 / h3
	 * v = h2 / h3
	 * <p>
	 * p_x, p_y: input x and y of the first nRows points
	 * H: in shape (3,3)
	 * Writes u and v to out_u and out_v
	 */
	public static void projectPoints(final int nRows, double[][] H, final double[] p_x, final double[] p_y, 
			final double[] out_u, final double[] out_v) {
			//input: x and y arrays
			//input: a (3,3) Homography array
			//output: ou
			//output: ov

			final double H_0_0 = H[0][0];
			final double H_0_1 = H[0][1];
			final double H_0_2 = H[0][2];
			final double H_1_0 = H[1][0];
			final double H_1_1 = H[1][1];
			final double H_1_2 = H[1][2];
			final double H_2_0 = H[2][0];
			final double H_2_1 = H[2][1];
			final double H_2_2 = H[2][2];

			// Only the first nRows points are used, and all four arrays need at least that many
			// entries.
			for (int i = 0; i < nRows; i++) {
				final double x = p_x[i];
				final double y = p_y[i];
				// Computing the reciprocal once turns two divisions into multiplications. A zero
				// denominator gives infinite or NaN output.
				final double w_i = 1.0 / (H_2_0 * x + H_2_1 * y + H_2_2);
				out_u[i] = (H_0_0 * x + H_0_1 * y + H_0_2) * w_i;
				out_v[i] = (H_1_0 * x + H_1_1 * y + H_1_2) * w_i;
			}
	}
	
	/**
	 * Each output row needs at least 2 entries. out may be the same array as p, because x and y
	 * are read before the row is written.
	 */
	public static void projectPointsMatrix(double[][] H, double[][] p, 
			double[][] out) {
			// Y = H X

			final double H_0_0 = H[0][0];
			final double H_0_1 = H[0][1];
			final double H_0_2 = H[0][2];
			final double H_1_0 = H[1][0];
			final double H_1_1 = H[1][1];
			final double H_1_2 = H[1][2];
			final double H_2_0 = H[2][0];
			final double H_2_1 = H[2][1];
			final double H_2_2 = H[2][2];
			
			final int nrof_points = p.length;
			
			for (int i = 0; i < nrof_points; i++) {
				final double x = p[i][0];
				final double y = p[i][1];
				final double w_i = 1.0 / (H_2_0 * x + H_2_1 * y + H_2_2);
				out[i][0] = (H_0_0 * x + H_0_1 * y + H_0_2) * w_i;
				out[i][1] = (H_1_0 * x + H_1_1 * y + H_1_2) * w_i;
			}
					
			
	}
	
	
	/**
	 * Applies H with a perspective divide, then the 2x3 affine part of Affine; only Affine rows 0
	 * and 1 are read. out may alias p.
	 */
	public static void projectPointsAffine(double[][] H, double[][] p, 
			double[][] out, 
			double[][] Affine) {
			// Y = H X, followed by the affine transform
			
			final int nrof_points = p.length;
			
			for (int i = 0; i < nrof_points; i++) {
			    //Compute homo_u and homo_v
				double w = H[2][0]*p[i][0] + H[2][1]*p[i][1] + H[2][2];
				double homo_u = (H[0][0]*p[i][0] + H[0][1]*p[i][1] + H[0][2])/w;
				double homo_v = (H[1][0]*p[i][0] + H[1][1]*p[i][1] + H[1][2])/w;
				out[i][0] = Affine[0][0] * homo_u + Affine[0][1] * homo_v + Affine[0][2];
				out[i][1] = Affine[1][0] * homo_u + Affine[1][1] * homo_v + Affine[1][2];
				
			}
					
			
	}
	
	/**
	 * out may be the same array as p, because x and y are read first.
	 */
	public static void projectPoint(double[][] H, double[] p, double[] out) {
        final double H_0_0 = H[0][0];
        final double H_0_1 = H[0][1];
        final double H_0_2 = H[0][2];
        final double H_1_0 = H[1][0];
        final double H_1_1 = H[1][1];
        final double H_1_2 = H[1][2];
        final double H_2_0 = H[2][0];
        final double H_2_1 = H[2][1];
        final double H_2_2 = H[2][2];

        double x = p[0];
        double y = p[1];
        double w_i = 1.0 / (x * H_2_0 + y * H_2_1 + H_2_2);
        out[0] = (H_0_0 * x + H_0_1 * y + H_0_2) * w_i; // u
        out[1] = (H_1_0 * x + H_1_1 * y + H_1_2)* w_i; // v
	  }
	
	public static void projectPointComposed(double H_0_0, double H_0_1, double H_0_2, 
			  double H_1_0, double H_1_1, double H_1_2, double H_2_0, double H_2_1, double H_2_2, 
			  double[] p, double[] out, 
			  double H_CC_0_0, double H_CC_0_1, double H_CC_0_2, double H_CC_1_0, 
			  double H_CC_1_1, double H_CC_1_2) {
			// applies the affine H_CC first, then the homography H

			double x = p[0];
			double y = p[1];
			
			double x_h =  H_CC_0_0 * x + H_CC_0_1 * y + H_CC_0_2;  
			double y_h =  H_CC_1_0 * x + H_CC_1_1 * y + H_CC_1_2;

			// Here H acts on the affine-mapped point, not on p; a zero w gives infinite or NaN
			// output.
			double w_i = H_2_0 * x_h + H_2_1 * y_h + H_2_2;
			out[0]  = (H_0_0 * x_h + H_0_1 * y_h + H_0_2) / w_i;
			out[1] = (H_1_0 * x_h + H_1_1 * y_h + H_1_2) / w_i;
			  
		}
	
	/**
	 * This reverses the order of the same two maps. In general that does not undo
	 * projectPointComposed.
	 */
	public static void projectPointComposedInverse(double H_0_0, double H_0_1, double H_0_2, 
			  double H_1_0, double H_1_1, double H_1_2, double H_2_0, double H_2_1, double H_2_2, 
			  double[] p, double[] out, 
			  double H_CC_0_0, double H_CC_0_1, double H_CC_0_2, double H_CC_1_0, 
			  double H_CC_1_1, double H_CC_1_2) {
			// applies the homography H first, then the affine H_CC

			double x = p[0];
			double y = p[1];

			double w_i = H_2_0 * x + H_2_1 * y + H_2_2;
			double x_h = (H_0_0 * x + H_0_1 * y + H_0_2) / w_i;
			double y_h = (H_1_0 * x + H_1_1 * y + H_1_2) / w_i;
			
			out[0] = H_CC_0_0 * x_h + H_CC_0_1 * y_h + H_CC_0_2;  
			out[1] = H_CC_1_0 * x_h + H_CC_1_1 * y_h + H_CC_1_2;
		}


}
