/*
 * Estimates three rotation angles (radians, about x, y and z) so that the homography
 * A·Rz·Rx·Ry·inv(Ref) maps the source points onto their matched target points, where A is the
 * camera matrix and Ref the reference matrix. The fit runs on a SwingWorker background thread:
 * doInBackground calls optimizeAngles. optimizeAngles scales both point sets and both matrices by
 * one factor. It then runs a trust-region dogleg iteration with a central-difference Jacobian,
 * scoring candidate steps with costFunction and tracking convergence with residualError. The
 * constructor stores the inputs in fields, and done clears them once the worker finishes, so each
 * instance serves one run.
 */
package com.dalrivio.registration;

import javax.swing.SwingWorker;

import org.ejml.simple.SimpleMatrix;

import com.dalrivio.algebra.MatrixOperations;
import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.registrationDistortionModelling.DistortionMath;
import com.dalrivio.transformations.HomographyEstimator;
import com.dalrivio.transformations.TransformationUtils;

/**
 * Declared with the raw SwingWorker type, so get() returns Object and callers cast it to double[];
 * it yields null when the run was cancelled.
 */
public class RotationAngleFitter extends SwingWorker {

   /**
    * Matched point lists: row i holds x and y in columns 0 and 1, and target row i is the match of
    * source row i. targetPoints therefore needs at least as many rows as sourcePoints.
    */
   private double[][] sourcePoints;
   private double[][] targetPoints;
   /**
    * Image size, used only to find the point from which the mean source-point distance is measured
    * for normalization.
    */
   private int width;
   private int height;
   /**
    * Both 3x3 matrices are read only at [0][0], [0][1], [0][2], [1][1] and [1][2]. Their scaled
    * copies get zeros below the diagonal and 1 at [2][2].
    */
   private double[][] cameraSystemMatrix;
   private double[][] referenceImageMatrix;
   /**
    * Optional starting angles in radians, ordered x, y, z; null starts every angle at 1e-3.
    */
   private double[] initEulerAngles;

   public RotationAngleFitter(double[][] sourcePoints, double[][] targetPoints, int width, int height,
                             double[][] referenceImageMatrix, double[][] cameraSystemMatrix, double[] initEulerAngles) {
      this.sourcePoints = sourcePoints;
      this.targetPoints = targetPoints;
      this.width = width;
      this.height = height;
      this.referenceImageMatrix = referenceImageMatrix;
      this.cameraSystemMatrix = cameraSystemMatrix;
      this.initEulerAngles = initEulerAngles;
   }


   /**
    * Returns the fitted angles as {x, y, z} in radians. It returns null as soon as a cancellation
    * check sees the worker cancelled; checks sit between costly stages and inside the per-point
    * Jacobian loop, so a cancel takes effect quickly.
    */
   protected double[] optimizeAngles() {
      if (isCancelled()) return null;

      // p is a 3x1 column so it can enter the matrix products directly; row k holds angle k.
      int numParams = 3;
      // rotation angles (x, y, z) in radians
      double[][] p = new double[numParams][1];

      double scaleLimit = 1.0;
      double[] normalizationCenter = DistortionMath.halfSize(width, height);
      // One factor for everything: 1 divided by the mean distance of the source points from the
      // point DistortionMath.halfSize gives for the image. For example, a mean distance of 250
      // gives norm0to1 = 0.004. The same factor scales the targets and both matrices, so the whole
      // model works in the same units.
      double norm0to1 = scaleLimit / DistortionMath.meanDistance2D(sourcePoints, normalizationCenter);
      // Pure scaling with zero translation: x and y are multiplied by norm0to1 and the homogeneous
      // 1 is kept, so points are scaled but not recentred.
      double[][] scaleT50 = new double[3][3];
      scaleT50[0][0] = norm0to1;
      scaleT50[1][1] = norm0to1;
      scaleT50[2][2] = 1.0;
      scaleT50[0][2] = 0;
      scaleT50[1][2] = 0;

      // Lift each source point to homogeneous form (x, y, 1) so the 3x3 matrices can act on it.
      double[][] sourceExtra = new double[sourcePoints.length][3];

      for (int i = 0; i < sourcePoints.length; i++) {
         sourceExtra[i][0] = sourcePoints[i][0];
         sourceExtra[i][1] = sourcePoints[i][1];
         sourceExtra[i][2] = 1.0;
      }

      // normalized x
      double[][] sourceFull = MatrixUtils2.multiplyRowsByMatrix(scaleT50, sourceExtra);

      if (isCancelled()) return null;

      // The target scaling uses the factor derived from the source points, so both sets end up in
      // one coordinate frame.
      double[][] scaleT0 = new double[3][3];
      scaleT0[0][0] = norm0to1;
      scaleT0[1][1] = norm0to1;
      scaleT0[2][2] = 1.0;
      scaleT0[0][2] = 0;
      scaleT0[1][2] = 0;

      double[][] targetFull = new double[targetPoints.length][3];

      for (int i = 0; i < targetPoints.length; i++) {
         targetFull[i][0] = targetPoints[i][0];
         targetFull[i][1] = targetPoints[i][1];
         targetFull[i][2] = 1.0;
      }


      // normalized x'
      targetFull = MatrixUtils2.multiplyRowsByMatrix(scaleT0, targetFull);

      if (isCancelled()) return null;

      //Initial alignment guess
      if (initEulerAngles != null) {
         p[0][0] = initEulerAngles[0];
         p[1][0] = initEulerAngles[1];
         p[2][0] = initEulerAngles[2];
      } else {
         p[0][0] = 1 * 1e-3;
         p[1][0] = 1 * 1e-3;
         p[2][0] = 1 * 1e-3;
      }


      // camera matrix scaled into the normalized coordinates
      double[][] sT2D_x_ = new double[3][3];
      sT2D_x_[0][0] = cameraSystemMatrix[0][0] * norm0to1;
      sT2D_x_[1][1] = cameraSystemMatrix[1][1] * norm0to1;
      sT2D_x_[2][2] = 1.0;
      sT2D_x_[0][1] = cameraSystemMatrix[0][1] * norm0to1;
      sT2D_x_[0][2] = cameraSystemMatrix[0][2] * norm0to1;
      sT2D_x_[1][2] = cameraSystemMatrix[1][2] * norm0to1;

      // reference matrix scaled into the normalized coordinates
      double[][] scaledReference = new double[3][3];
      scaledReference[0][0] = referenceImageMatrix[0][0] * norm0to1;
      scaledReference[1][1] = referenceImageMatrix[1][1] * norm0to1;
      scaledReference[2][2] = 1.0;
      scaledReference[0][1] = referenceImageMatrix[0][1] * norm0to1;
      scaledReference[0][2] = referenceImageMatrix[0][2] * norm0to1;
      scaledReference[1][2] = referenceImageMatrix[1][2] * norm0to1;

      // Inverted once with EJML; the inverse stays fixed for the whole fit and is passed into both
      // cost functions.
      SimpleMatrix referenceInverseMatrix = new SimpleMatrix(scaledReference).invert();
      double[][] referenceInverse = MatrixUtils2.toDoubleArray2D(referenceInverseMatrix);

      if (isCancelled()) return null;

      // Elementary rotations for the current angles: rX about x with +sin at [1][2], rY about y
      // with -sin at [0][2], rZ about z with +sin at [0][1]. These arrays are reused and
      // overwritten throughout the loop, so each stage rebuilds them from p before use.
      double[][] rX = new double[3][3];
      rX[0][0] = 1;
      rX[1][1] = Math.cos(p[0][0]);
      rX[2][2] = Math.cos(p[0][0]);
      rX[1][2] = Math.sin(p[0][0]);
      rX[2][1] = -Math.sin(p[0][0]);
      double[][] rY = new double[3][3];
      rY[0][0] = Math.cos(p[1][0]);
      rY[2][2] = Math.cos(p[1][0]);
      rY[0][2] = -Math.sin(p[1][0]);
      rY[2][0] = Math.sin(p[1][0]);
      rY[1][1] = 1;
      double[][] rZ = new double[3][3];
      rZ[0][0] = Math.cos(p[2][0]);
      rZ[1][1] = Math.cos(p[2][0]);
      rZ[0][1] = Math.sin(p[2][0]);
      rZ[1][0] = -Math.sin(p[2][0]);
      rZ[2][2] = 1;

      if (isCancelled()) return null;

      // H = A * (Rz * Rx * Ry) * inv(Ref)
      double[][] h_init = MatrixOperations.multiplyChecked(sT2D_x_,
            MatrixOperations.multiplyChecked(MatrixOperations.multiplyChecked(rZ,
                  MatrixOperations.multiplyChecked(rX, rY, null, false, false, true), null, false, false, true),
                  referenceInverse, null, false, false, true), null, false, false, true);

      double[][] predicted2Arr = new double[sourceFull.length][2];

      HomographyEstimator.projectPointsMatrix(h_init, sourceFull, predicted2Arr);

      if (isCancelled()) return null;

      double[] temp = new double[2];

      double rms = TransformationUtils.computeRmsErrorPairs(predicted2Arr, targetFull);

      // epsLM is the relative finite-difference step. lambda is the trust-region radius in angle
      // units, adapted by the ratio test at the end of each iteration.
      double epsLM = 1e-5;
      // trust region radius
      double lambda = 0.001;

      double offsetX;
      double offsetY;

      if (isCancelled()) return null;

      // Capped at 10000 iterations. The loop ends early when an accepted step changes the RMS by a
      // relative amount below 1e-7, or when the radius drops below 1e-10.
      for (int iter = 0; iter < 10000; iter++) {

         if (isCancelled()) return null;

         double prevRMS = rms;
         // Residuals are interleaved: row 2i holds target x minus predicted x for point i, and row
         // 2i+1 holds the y difference.
         double[][] residualError = new double[sourceFull.length * 2][1];

         rX[0][0] = 1;
         rX[1][1] = Math.cos(p[0][0]);
         rX[2][2] = Math.cos(p[0][0]);
         rX[1][2] = Math.sin(p[0][0]);
         rX[2][1] = -Math.sin(p[0][0]);
         rY[0][0] = Math.cos(p[1][0]);
         rY[2][2] = Math.cos(p[1][0]);
         rY[0][2] = -Math.sin(p[1][0]);
         rY[2][0] = Math.sin(p[1][0]);
         rY[1][1] = 1;
         rZ[0][0] = Math.cos(p[2][0]);
         rZ[1][1] = Math.cos(p[2][0]);
         rZ[0][1] = Math.sin(p[2][0]);
         rZ[1][0] = -Math.sin(p[2][0]);
         rZ[2][2] = 1;


         // #rZ * rX * rY
         HomographyEstimator.projectPointsMatrix(MatrixOperations.multiplyChecked(sT2D_x_,
               MatrixOperations.multiplyChecked(MatrixOperations.multiplyChecked(rZ, MatrixOperations.multiplyChecked(rX, rY,
                     null, false, false, true), null, false, false, true), referenceInverse, null, false, false, true), null, false, false, true), sourceFull, predicted2Arr);

         for (int i = 0; i < sourceFull.length; i++) {
            residualError[i * 2][0] = targetFull[i][0] - predicted2Arr[i][0];
            residualError[i * 2 + 1][0] = targetFull[i][1] - predicted2Arr[i][1];
         }

         if (isCancelled()) return null;

         // Jacobian by central differences
         double[][] dxdy_dp = new double[sourceFull.length * 2][numParams];

         for (int ipt = 0; ipt < sourceFull.length; ipt++) {

            if (isCancelled()) return null;

            // Restore all three rotations from p, because the previous point left rZ perturbed.
            rX[0][0] = 1;
            rX[1][1] = Math.cos(p[0][0]);
            rX[2][2] = Math.cos(p[0][0]);
            rX[1][2] = Math.sin(p[0][0]);
            rX[2][1] = -Math.sin(p[0][0]);
            rY[0][0] = Math.cos(p[1][0]);
            rY[2][2] = Math.cos(p[1][0]);
            rY[0][2] = -Math.sin(p[1][0]);
            rY[2][0] = Math.sin(p[1][0]);
            rY[1][1] = 1;
            rZ[0][0] = Math.cos(p[2][0]);
            rZ[1][1] = Math.cos(p[2][0]);
            rZ[0][1] = Math.sin(p[2][0]);
            rZ[1][0] = -Math.sin(p[2][0]);
            rZ[2][2] = 1;

            double eps;
            // -- angle 0
            eps = p[0][0] * epsLM;
            if (eps == 0) eps = epsLM / scaleLimit;
            // -- angle 0
            rX[1][1] = Math.cos(p[0][0] + eps);
            rX[2][2] = Math.cos(p[0][0] + eps);
            rX[1][2] = Math.sin(p[0][0] + eps);
            rX[2][1] = -Math.sin(p[0][0] + eps);
            HomographyEstimator.projectPoint(MatrixOperations.multiplyChecked(sT2D_x_,
                  MatrixOperations.multiplyChecked(MatrixOperations.multiplyChecked(rZ, MatrixOperations.multiplyChecked(rX, rY,
                        null, false, false, true), null, false, false, true), referenceInverse, null, false, false, true), null, false, false, true), sourceFull[ipt], temp);

            // Keep the +eps projection before the -eps projection overwrites temp.
            offsetX = temp[0];
            offsetY = temp[1];
            // -- angle 0
            rX[1][1] = Math.cos(p[0][0] - eps);
            rX[2][2] = Math.cos(p[0][0] - eps);
            rX[1][2] = Math.sin(p[0][0] - eps);
            rX[2][1] = -Math.sin(p[0][0] - eps);
            HomographyEstimator.projectPoint(MatrixOperations.multiplyChecked(sT2D_x_,
                  MatrixOperations.multiplyChecked(MatrixOperations.multiplyChecked(rZ, MatrixOperations.multiplyChecked(rX, rY,
                        null, false, false, true), null, false, false, true), referenceInverse, null, false, false, true), null, false, false, true), sourceFull[ipt], temp);

            dxdy_dp[ipt * 2][0] = (offsetX - temp[0]) / (2.0 * eps);
            dxdy_dp[ipt * 2 + 1][0] = (offsetY - temp[1]) / (2.0 * eps);

            // -- angle 1
            eps = p[1][0] * epsLM;
            if (eps == 0) eps = epsLM / scaleLimit;
            // -- reset angle 0
            rX[1][1] = Math.cos(p[0][0]);
            rX[2][2] = Math.cos(p[0][0]);
            rX[1][2] = Math.sin(p[0][0]);
            rX[2][1] = -Math.sin(p[0][0]);
            // -- angle 1
            rY[0][0] = Math.cos(p[1][0] + eps);
            rY[2][2] = Math.cos(p[1][0] + eps);
            rY[0][2] = -Math.sin(p[1][0] + eps);
            rY[2][0] = Math.sin(p[1][0] + eps);
            HomographyEstimator.projectPoint(MatrixOperations.multiplyChecked(sT2D_x_,
                  MatrixOperations.multiplyChecked(MatrixOperations.multiplyChecked(rZ, MatrixOperations.multiplyChecked(rX, rY,
                        null, false, false, true), null, false, false, true), referenceInverse, null, false, false, true), null, false, false, true), sourceFull[ipt], temp);
            offsetX = temp[0];
            offsetY = temp[1];
            // -- angle 1
            rY[0][0] = Math.cos(p[1][0] - eps);
            rY[2][2] = Math.cos(p[1][0] - eps);
            rY[0][2] = -Math.sin(p[1][0] - eps);
            rY[2][0] = Math.sin(p[1][0] - eps);
            HomographyEstimator.projectPoint(MatrixOperations.multiplyChecked(sT2D_x_,
                  MatrixOperations.multiplyChecked(MatrixOperations.multiplyChecked(rZ, MatrixOperations.multiplyChecked(rX, rY,
                        null, false, false, true), null, false, false, true), referenceInverse, null, false, false, true), null, false, false, true), sourceFull[ipt], temp);

            dxdy_dp[ipt * 2][1] = (offsetX - temp[0]) / (2.0 * eps);
            dxdy_dp[ipt * 2 + 1][1] = (offsetY - temp[1]) / (2.0 * eps);

            // -- angle 2
            eps = p[2][0] * epsLM;
            if (eps == 0) eps = epsLM / scaleLimit;
            // -- reset angle 1
            rY[0][0] = Math.cos(p[1][0]);
            rY[2][2] = Math.cos(p[1][0]);
            rY[0][2] = -Math.sin(p[1][0]);
            rY[2][0] = Math.sin(p[1][0]);
            // -- angle 2
            rZ[0][0] = Math.cos(p[2][0] + eps);
            rZ[1][1] = Math.cos(p[2][0] + eps);
            rZ[0][1] = Math.sin(p[2][0] + eps);
            rZ[1][0] = -Math.sin(p[2][0] + eps);
            HomographyEstimator.projectPoint(MatrixOperations.multiplyChecked(sT2D_x_,
                  MatrixOperations.multiplyChecked(MatrixOperations.multiplyChecked(rZ, MatrixOperations.multiplyChecked(rX, rY,
                        null, false, false, true), null, false, false, true), referenceInverse, null, false, false, true), null, false, false, true), sourceFull[ipt], temp);

            offsetX = temp[0];
            offsetY = temp[1];
            // -- angle 2
            rZ[0][0] = Math.cos(p[2][0] - eps);
            rZ[1][1] = Math.cos(p[2][0] - eps);
            rZ[0][1] = Math.sin(p[2][0] - eps);
            rZ[1][0] = -Math.sin(p[2][0] - eps);
            HomographyEstimator.projectPoint(MatrixOperations.multiplyChecked(sT2D_x_,
                  MatrixOperations.multiplyChecked(MatrixOperations.multiplyChecked(rZ, MatrixOperations.multiplyChecked(rX, rY,
                        null, false, false, true), null, false, false, true), referenceInverse, null, false, false, true), null, false, false, true), sourceFull[ipt], temp);

            dxdy_dp[ipt * 2][2] = (offsetX - temp[0]) / (2.0 * eps);
            dxdy_dp[ipt * 2 + 1][2] = (offsetY - temp[1]) / (2.0 * eps);
         }

         if (isCancelled()) return null;


         // g = J'·r, a 3x1 column; because J belongs to the prediction, moving p along +g lowers
         // the error.
         double[][] dxdy_dp_t_ = MatrixUtils2.transpose(dxdy_dp);
         // gradient = J' * r
         double[][] dXdP_tResidualError = MatrixOperations.multiplyChecked(dxdy_dp_t_, residualError, null, false, false, true);

         double[][] dXdP_tResidualError_t_ = MatrixUtils2.transpose(dXdP_tResidualError);
         // g'g as a 1x1 matrix, the numerator of the steepest-descent length.
         double[][] denom1 = MatrixOperations.multiplyChecked(dXdP_tResidualError_t_, dXdP_tResidualError, null, false, false, true);

         // Hessian = J'*J
         double[][] jTj = MatrixOperations.multiplyChecked(dxdy_dp, null, dxdy_dp_t_, true, false, true);
         // g'·(J'J)·g, the curvature of the quadratic model along g.
         double[][] jTjJpDeltaK = MatrixOperations.multiplyChecked(dXdP_tResidualError_t_, MatrixOperations.multiplyChecked(jTj, dXdP_tResidualError,
               null, false, false, true), null, false, false, true);
         double[][] lambdaSteepestDescent = new double[p.length][1];
         // Cauchy step: the minimiser of the quadratic model along g, stored negated because the
         // update later subtracts the step from p.
         for (int i = 0; i < p.length; i++) {
            // steepest descent step: -(g'g / g'Hg) * g
            lambdaSteepestDescent[i][0] = -(denom1[0][0] / jTjJpDeltaK[0][0]) * dXdP_tResidualError[i][0];
         }

         // Length of the Cauchy step as measured by DistortionMath.norm2D, compared with the
         // radius lambda.
         double gradient0mag = DistortionMath.norm2D(lambdaSteepestDescent);

         boolean isSingular = false;

         // A null from MatrixUtils2.invert marks J'J as singular and selects the branch that uses
         // the Cauchy step alone.
         double[][] jDt = MatrixUtils2.invert(jTj);
         if (jDt == null) isSingular = true;
         double[][] deltaArrLM = new double[p.length][1];

         // dogleg step within the trust region
         if (!isSingular) {
            // Gauss-Newton step
            double[][] deltaArrLM_ = MatrixOperations.multiplyChecked(jDt, dXdP_tResidualError, null, false, false, true);
            for (int i = 0; i < p.length; i++) {
               deltaArrLM_[i][0] = -deltaArrLM_[i][0];
            }
            if (isCancelled()) return null;
            // If the Cauchy step reaches the radius, shorten it to length lambda in the same
            // direction.
            if (gradient0mag >= lambda) {
               double scale = lambda / gradient0mag;
               for (int i = 0; i < p.length; i++) {
                  deltaArrLM[i][0] = scale * lambdaSteepestDescent[i][0];
               }
            } else {
               // Otherwise move from the Cauchy point toward the Gauss-Newton point: gamma - 1 =
               // (lambda - |sd|) / |gn - sd|, capped at 1 so the step never passes the
               // Gauss-Newton point. For example, lambda = 0.001, |sd| = 0.0004 and |gn - sd| =
               // 0.002 give gamma = 1.3 and a step of sd + 0.3·(gn - sd).
               double[][] doglegDirection = new double[p.length][1];
               for (int i = 0; i < p.length; i++) {
                  doglegDirection[i][0] = deltaArrLM_[i][0] - lambdaSteepestDescent[i][0];
               }
               double gamma = (lambda - gradient0mag) / DistortionMath.norm2D(doglegDirection) + 1.0;
               if (gamma > 2.0) gamma = 2.0;
               for (int i = 0; i < p.length; i++) {
                  deltaArrLM[i][0] = lambdaSteepestDescent[i][0] + (gamma - 1.0) * doglegDirection[i][0];
               }
            }
         } else {
            // Without a Gauss-Newton step only the Cauchy step remains: it is clipped to lambda
            // when longer and used whole otherwise.
            if (isCancelled()) return null;

            if (gradient0mag >= lambda) {
               double scale = lambda / gradient0mag;
               for (int i = 0; i < p.length; i++) {
                  deltaArrLM[i][0] = scale * lambdaSteepestDescent[i][0];
               }
            } else {
               double scale = 1;
               for (int i = 0; i < p.length; i++) {
                  deltaArrLM[i][0] = scale * lambdaSteepestDescent[i][0];
               }
            }
         }

         // predicted reduction of the quadratic model
         double[][] deltaArrLM_t_ = MatrixUtils2.transpose(deltaArrLM);
         // Reduction the quadratic model predicts for the update p - delta: -delta'g -
         // 0.5·delta'(J'J)delta, on the same half-sum-of-squares scale as costFunction.
         double[][] dDTjDTj = MatrixOperations.multiplyChecked(deltaArrLM_t_, dXdP_tResidualError, null, false, false, true);
         double[][] tempX = MatrixOperations.multiplyChecked(deltaArrLM_t_,
               MatrixOperations.multiplyChecked(jTj, deltaArrLM, null, false, false, true), null, false, false, true);
         double deltaL = -dDTjDTj[0][0] - 0.5 * tempX[0][0];
         // Subtracting undoes the negated convention, so newP moves along +g or toward the
         // Gauss-Newton solution.
         double[][] newP = new double[p.length][p[0].length];
         for (int i = 0; i < deltaArrLM.length; i++) {
            newP[i][0] = p[i][0] - deltaArrLM[i][0];
         }

         if (isCancelled()) return null;

         // actual vs predicted reduction in error
         double ratio = (costFunction(sourceFull, targetFull, p, sT2D_x_, referenceInverse)
               - costFunction(sourceFull, targetFull, newP, sT2D_x_, referenceInverse)) / deltaL;
         // ratio is the actual drop in costFunction divided by deltaL. Above 0.25 the step is
         // accepted, above 0.75 the radius also doubles, and between the two it stays; otherwise
         // the step is rejected and the radius halves. A NaN ratio fails the test and counts as a
         // rejection.
         if (ratio > 0.25) {
            // rms is the RMS error from TransformationUtils, not the cost, and changes only on
            // acceptance. The convergence test therefore compares successive accepted points.
            rms = residualError(sourceFull, targetFull, newP, sT2D_x_, referenceInverse);
            if (ratio > 0.75) lambda *= 2.0;
            p = newP;
            // Relative change test: prevRMS = 0.01 and rms = 0.0099999995 give about 5e-8, so the
            // loop stops.
            if (Math.abs((rms - prevRMS) / rms) < 1e-7) {
               break;
            }
         } else {
            lambda /= 2.0;
            if (lambda < 1e-10) {
               break;
            }
         }
      }

      if (isCancelled()) return null;

      // Copy the final p into a plain array in x, y, z order; one more cancellation check lets a
      // cancelled worker still yield null.
      double[][] angles = new double[numParams][1];

      angles[0][0] = p[0][0];
      angles[1][0] = p[1][0];
      angles[2][0] = p[2][0];

      if (isCancelled()) return null;

      double[] alignmentAngles = new double[angles.length];
      for (int i = 0; i < angles.length; i++) alignmentAngles[i] = angles[i][0];

      return alignmentAngles;

   }

   /**
    * Builds the same H as optimizeAngles for the 3x1 angle column alpha_opt_try and projects the
    * homogeneous rows of Zr. It returns the RMS error against Zh from TransformationUtils, the
    * value behind the convergence test.
    */
   private double residualError(double[][] Zr, double[][] Zh, double[][] alpha_opt_try, double[][] sT2D_x_, double[][] referenceInverse) {
      double[][] rX = new double[3][3];
      rX[0][0] = 1;
      rX[1][1] = Math.cos(alpha_opt_try[0][0]);
      rX[2][2] = Math.cos(alpha_opt_try[0][0]);
      rX[1][2] = Math.sin(alpha_opt_try[0][0]);
      rX[2][1] = -Math.sin(alpha_opt_try[0][0]);

      double[][] rY = new double[3][3];
      rY[0][0] = Math.cos(alpha_opt_try[1][0]);
      rY[2][2] = Math.cos(alpha_opt_try[1][0]);
      rY[0][2] = -Math.sin(alpha_opt_try[1][0]);
      rY[2][0] = Math.sin(alpha_opt_try[1][0]);
      rY[1][1] = 1;

      double[][] rZ = new double[3][3];
      rZ[0][0] = Math.cos(alpha_opt_try[2][0]);
      rZ[1][1] = Math.cos(alpha_opt_try[2][0]);
      rZ[0][1] = Math.sin(alpha_opt_try[2][0]);
      rZ[1][0] = -Math.sin(alpha_opt_try[2][0]);
      rZ[2][2] = 1;

      // The order Rz·(Rx·Ry) must match optimizeAngles and costFunction; changing it in one place
      // only would make the measures disagree with the fitted model.
      double[][] rotationMatrix = MatrixOperations.multiplyChecked(rZ, MatrixOperations.multiplyChecked(rX, rY, null, false, false, true), null, false, false, true);

      double[][] H_estimate = MatrixOperations.multiplyChecked(sT2D_x_,
            MatrixOperations.multiplyChecked(rotationMatrix, referenceInverse, null, false, false, true), null, false, false, true);

      double[][] predict_Z = new double[Zr.length][2];
      HomographyEstimator.projectPointsMatrix(H_estimate, Zr, predict_Z);

      return TransformationUtils.computeRmsErrorPairs(predict_Z, Zh);
   }

   /**
    * Same projection as residualError, but returns half the sum of squared x and y differences,
    * the quantity deltaL predicts, so the ratio test compares like with like.
    */
   private double costFunction(double[][] Zr, double[][] Zh, double[][] alpha_opt_try, double[][] sT2D_x_, double[][] referenceInverse) {
      double[][] rX = new double[3][3];
      rX[0][0] = 1;
      rX[1][1] = Math.cos(alpha_opt_try[0][0]);
      rX[2][2] = Math.cos(alpha_opt_try[0][0]);
      rX[1][2] = Math.sin(alpha_opt_try[0][0]);
      rX[2][1] = -Math.sin(alpha_opt_try[0][0]);

      double[][] rY = new double[3][3];
      rY[0][0] = Math.cos(alpha_opt_try[1][0]);
      rY[2][2] = Math.cos(alpha_opt_try[1][0]);
      rY[0][2] = -Math.sin(alpha_opt_try[1][0]);
      rY[2][0] = Math.sin(alpha_opt_try[1][0]);
      rY[1][1] = 1;

      double[][] rZ = new double[3][3];
      rZ[0][0] = Math.cos(alpha_opt_try[2][0]);
      rZ[1][1] = Math.cos(alpha_opt_try[2][0]);
      rZ[0][1] = Math.sin(alpha_opt_try[2][0]);
      rZ[1][0] = -Math.sin(alpha_opt_try[2][0]);
      rZ[2][2] = 1;

      double[][] rotationMatrix = MatrixOperations.multiplyChecked(rZ, MatrixOperations.multiplyChecked(rX, rY, null, false, false, true), null, false, false, true);

      double[][] H_estimate = MatrixOperations.multiplyChecked(sT2D_x_,
            MatrixOperations.multiplyChecked(rotationMatrix, referenceInverse, null, false, false, true), null, false, false, true);
      double[][] predict_Z2 = new double[Zr.length][2];
      HomographyEstimator.projectPointsMatrix(H_estimate, Zr, predict_Z2);
      double sum = 0.0;

      // Walks Zr's rows, so Zh needs at least as many rows.
      for (int i = 0; i < Zr.length; i++) {
         double residualX = Zh[i][0] - predict_Z2[i][0];
         double residualY = Zh[i][1] - predict_Z2[i][1];
         sum = sum + residualX * residualX + residualY * residualY;
      }

      return 0.5 * sum;
   }

   /**
    * Runs after the background work ends, on cancellation too, and drops the input references; a
    * SwingWorker runs only once, so the instance is not reused.
    */
   @Override
   public void done() {
      sourcePoints = null;
      targetPoints = null;
      cameraSystemMatrix = null;
      referenceImageMatrix = null;
      initEulerAngles = null;
   }

   /**
    * Runs off the event thread; the returned double[], or null if cancelled, is what get() yields.
    */
   @Override
   protected Object doInBackground() {
      return optimizeAngles();
   }
}
