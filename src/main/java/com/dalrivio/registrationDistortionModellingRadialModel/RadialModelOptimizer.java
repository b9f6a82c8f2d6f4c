/*
 * Fits the eight coefficients of a radial polynomial model that carries the source points onto the
 * target points, using a trust-region loop that mixes steepest-descent and Gauss-Newton steps. run
 * normalizes the points, starts from the negated forward coefficients in initialParams, then
 * repeatedly builds residuals and a finite-difference Jacobian, forms normal equations, picks a
 * step inside the current radius, and accepts it or shrinks the radius depending on how well the
 * quadratic model predicted the error drop. The fit is converted back to pixels and written to
 * result[0..11]. projectModel passes its output through the modelX and modelY fields, so callers
 * read them right after each call.
 */
package com.dalrivio.registrationDistortionModellingRadialModel;

import com.dalrivio.algebra.MatrixUtils;
import com.dalrivio.algebra.PivotedQrSolver;
import com.dalrivio.algebra.PointNormalizer;
import com.dalrivio.algebra.SolverMath;
import com.dalrivio.algebra.VectorMath;
import com.dalrivio.registrationDistortionModelling.DistortionMath;

import java.util.Arrays;

public class RadialModelOptimizer implements Runnable
{
    private final int sampleCount;
    private final double[] sourceX;
    private final double[] sourceY;
    private final double[] targetX;
    private final double[] targetY;
    private final PointNormalizer projection;
    private final double[] initialParams;
    /**
     * result receives the fitted layout: centre x, centre y, scale, constant term, then the eight
     * coefficients.
     */
    private final double[] result;
    private double[] residuals;
    private double[][] jacobianMatrix;
    /**
     * Acts as the trust-region radius: it starts at 0.1, halves on each refused step and grows on
     * good ones, capped at 1024.
     */
    private double dampingLambda = 0.1;
    private final double unitScale = 1.0;

    public static final int numParam = 8;
    
    /**
     * bestParams and the buffers below are static, so all instances share them; bestParams holds
     * the current eight coefficients between iterations.
     */
    final static double[] bestParams = new double[numParam];
    private static final double[][] normalMatrix = new double[numParam][numParam];
    private static final double[] gradient = new double[numParam];
    private static final double[] step = new double[numParam];
    private static final double[] scaledStep = new double[numParam];
    private static final double[] scaledDirection = new double[numParam];
    private static final double[] candidate = new double[numParam];
    private static final double[] trialStep = new double[numParam];
    private static final double[] trialDirection = new double[numParam];
    private static final double[] difference = new double[numParam];

    // Scratch buffers.
    final static double[][] jacobianScratch = new double[numParam][numParam];
    final static double[] pivotScratch = new double[numParam];
    final static double[] rhsScratch = new double[numParam];
    final static int[] pivotIndex = new int[numParam];
    final static double[] gradientScratch = new double[numParam];
    final static double[] stepScratch = new double[numParam];

    final static double[] errorPair = new double[2];

    // Scratch fields.
    private double modelX;
    private double modelY;
    /**
     * Centre and scale start in pixels from initialParams[0..2]; run rescales them to normalized
     * units and back, and invScale is set only in run, so projectModel relies on run having set
     * it.
     */
    private double centerX;
    private double centerY;
    private double scale;
    private double invScale;

    public RadialModelOptimizer(int sampleCount, double[] sourceX, double[] sourceY, 
                                double[] targetX, double[] targetY, PointNormalizer projection, 
                                double[] initialParams, double[] result, 
                                double[][] jacobianMatrix, double[] residuals)
    {
        this.sampleCount = sampleCount;
        this.sourceX = sourceX;
        this.sourceY = sourceY;
        this.targetX = targetX;
        this.targetY = targetY;
        this.projection = projection;
        this.initialParams = initialParams;
        this.result = result;
        this.jacobianMatrix = jacobianMatrix;
        this.residuals = residuals;
        this.centerX = initialParams[0];
        this.centerY = initialParams[1];
        this.scale = initialParams[2];
    }

    @Override
    public void run()
    {
        // Two residuals per sample, x and y, matching Jacobian rows 2·sample and 2·sample+1.
        int residualCount = sampleCount * 2;

        // Normalize coordinates about the centre, using field offsets directly.
        projection.normalizeWithOffsets(sampleCount, sourceX, sourceY, targetX, targetY, centerX, centerY);

        double[] normSourceX = projection.getXFirst();
        double[] normSourceY = projection.getYFirst();
        double[] normTargetX = projection.getXSecond();
        double[] normTargetY = projection.getYSecond();
        double scale1 = projection.getScale1();

        // Adapt center and scale to the normalized coordinate space.
        scale *= scale1;
        // With a scale of 2500 pixels and a scale1 of 0.001, scale becomes 2.5 and invScale 0.4,
        // so radius is 1 at 2.5 normalized units from the centre.
        invScale = 1.0 / scale;
        centerX *= scale1;
        centerY *= scale1;

        // Start from the negated forward coefficients as the initial guess
        // for the inverse mapping from target to source.
        bestParams[0] = -initialParams[4];
        bestParams[1] = -initialParams[5];
        bestParams[2] = -initialParams[6];
        bestParams[3] = -initialParams[7];
        bestParams[4] = -initialParams[8];
        bestParams[5] = -initialParams[9];
        bestParams[6] = -initialParams[10];
        bestParams[7] = -initialParams[11];

        // currentError is the RMS residual used for acceptance and convergence; errNot below is
        // the half sum of squares that rho uses.
        double currentError = rmsError(sampleCount, normSourceX, normSourceY, normTargetX, normTargetY, bestParams);

        // Trust-region optimization loop.
        optimization:
        for(int frame = 0; frame < 10000; frame++)
        {
            // Checked once per outer pass; returning here leaves result unwritten.
            if(Thread.currentThread().isInterrupted())
                return;

            // previousError keeps the RMS from the start of this pass for the 1% convergence test.
            double previousError = currentError;
            
            // Compute residuals and numerical partial derivatives (Jacobian).
            for(int sample = 0; sample < sampleCount; sample++)
            {
                int row = 2 * sample;
                residuals[row] = 0.0;
                residuals[row + 1] = 0.0;
                Arrays.fill(jacobianMatrix[row], 0.0);
                Arrays.fill(jacobianMatrix[row + 1], 0.0);

                // The residuals must be read from modelX and modelY before fillJacobianColumn
                // runs, because it overwrites those fields.
                projectModel(normSourceX[sample], normSourceY[sample], bestParams);
                residuals[row] = normTargetX[sample] - modelX;
                residuals[row + 1] = normTargetY[sample] - modelY;
                for(int param = 0; param < numParam; param++)
                    fillJacobianColumn(row, param, normSourceX[sample], normSourceY[sample], bestParams);
            }

            // Normal equations from the Jacobian and the residuals.
            MatrixUtils.accumulateNormalEquations(residualCount, numParam, jacobianMatrix, residuals, normalMatrix, gradient);

            // Steepest descent step.
            double gradDotGrad = VectorMath.dot(gradient, gradient); // dot product of gradient
            VectorMath.multiply(normalMatrix, gradient, step); // step = normalMatrix * gradient
            double gradDotNFG = VectorMath.dot(gradient, step); // dot product of gradient and normalMatrix * gradient
            double steepestDistance = 0.0;
            // Zero curvature along the gradient leaves no steepest-descent step, so both vectors
            // are zeroed and steepestDistance stays 0.
            if(gradDotNFG == 0.0)
            {
                Arrays.fill(scaledStep, 0.0);
                Arrays.fill(scaledDirection, 0.0);
            }
            else
            {
                // Cauchy step length t = g·g / g·(N·g); scaledStep is −t·g and scaledDirection is
                // N times scaledStep, so each trial direction equals normalMatrix times its step
                // without another matrix product.
                double stepScaleSteepest = gradDotGrad / (gradDotNFG);
                for(int x = 0; x < numParam; x++)
                {
                    scaledStep[x] = -stepScaleSteepest * gradient[x];
                    scaledDirection[x] = -stepScaleSteepest * step[x];
                }
                // Both branches give the length of scaledStep; the shortcut t·|g| holds only for
                // non-negative t.
                if(stepScaleSteepest >= 0.0)
                    steepestDistance = stepScaleSteepest * Math.sqrt(gradDotGrad);
                else
                    steepestDistance = DistortionMath.norm(scaledStep);
            }

            // Solve for Gauss-Newton step: normalMatrix * x = -gradient.
            for(int x = 0; x < numParam; x++)
                gradientScratch[x] = -gradient[x];
            // A rank of zero or below is treated later as no usable Gauss-Newton step, and
            // candidate is then ignored.
            int rank = PivotedQrSolver.solveLeastSquares(numParam, numParam, normalMatrix, gradientScratch,
                jacobianScratch, pivotScratch, candidate, rhsScratch, pivotIndex);

            // Adjust step to fit within trust region.  Get f from f = .5*(x transpose)*hess*x+grad*x+errorNot.
            double errNot = halfSumSquares(sampleCount, normSourceX, normSourceY, normTargetX, normTargetY, bestParams);
            // Stays at Double.MAX_VALUE when only steepest-descent steps are taken, so the radius
            // update is then capped by 1024 alone.
            double newton1Distance = Double.MAX_VALUE;
            double rho = 0.0;

            do
            {
                // Choose step within trust region.
                if(rank <= 0)
                {
                    // No Gauss-Newton solution: scale steepest descent step to trust region radius.
                    double scale1local = 1.0;
                    // A steepestDistance of 0.4 with radius 0.1 scales the step by 0.25, putting
                    // it on the boundary.
                    if(steepestDistance > dampingLambda)
                        scale1local = dampingLambda / steepestDistance;
                    for(int x = 0; x < numParam; x++)
                    {
                        trialStep[x] = scale1local * scaledStep[x];
                        trialDirection[x] = scale1local * scaledDirection[x];
                    }
                }
                else
                {
                    newton1Distance = DistortionMath.norm(candidate);
                    if(newton1Distance <= dampingLambda)
                    {
                        // Gauss-Newton step is within trust region.
                        System.arraycopy(candidate, 0, trialStep, 0, numParam);
                        // Since candidate solves normalMatrix·x = −gradient, its Hessian product
                        // is simply −gradient.
                        for(int x = 0; x < numParam; x++)
                            trialDirection[x] = -gradient[x];
                    }
                    else if(steepestDistance >= dampingLambda)
                    {
                        // Steepest descent exceeds trust region: use trust region boundary.
                        double scale1local = dampingLambda / steepestDistance;
                        for(int i = 0; i < numParam; i++)
                        {
                            trialStep[i] = scale1local * scaledStep[i];
                            trialDirection[i] = scale1local * scaledDirection[i];
                        }
                    }
                    else
                    {
                        // Intermediate: line search between steepest descent and Gauss-Newton.
                        for(int i = 0; i < numParam; i++)
                            difference[i] = candidate[i] - scaledStep[i];
                        // lambda comes from SolverMath.lineSearchStep with the radius; both trial
                        // vectors are blended with the same weight, which keeps trialDirection
                        // equal to normalMatrix times trialStep.
                        double lambda = SolverMath.lineSearchStep(scaledStep, difference, dampingLambda);
                        for(int i = 0; i < numParam; i++)
                        {
                            trialStep[i] = (1.0 - lambda) * scaledStep[i] + lambda * candidate[i];
                            trialDirection[i] = (1.0 - lambda) * scaledDirection[i] - lambda * gradient[i];
                        }
                    }
                }

                // Predicted error reduction from quadratic model: -grad*p - 0.5*p*Hess*p.
                double errorGuess = -VectorMath.dot(trialStep, gradient) -
                    .5 * VectorMath.dot(trialStep, trialDirection);

                // Evaluate actual error at new point.
                for(int i = 0; i < numParam; i++)
                    stepScratch[i] = bestParams[i] - trialStep[i];
                        
                // The trial point subtracts trialStep from bestParams; errorPair returns its half
                // sum of squares and its RMS from one pass.
                evaluateError(sampleCount, normSourceX, normSourceY, normTargetX, normTargetY, stepScratch, errorPair);                 
                double newError = errorPair[0];
                double newRMSError = errorPair[1];
                
                // Compute rho: ratio of actual to predicted improvement.
                rho = (errNot - newError) / errorGuess;
                // A step is refused if the model predicted poorly, the RMS did not fall, or the
                // RMS is NaN. Only rho below 0.25 repeats the inner loop; a refusal with rho of at
                // least 0.25 exits it, and the next outer pass rebuilds the same Jacobian with the
                // smaller radius.
                if(rho < 0.25 || newRMSError >= currentError || Double.isNaN(newRMSError))
                {
                    // Step not acceptable: shrink trust region and retry.
                    dampingLambda = dampingLambda / 2.0;
                    // Starting from 0.1, the fourth straight refusal (0.05, 0.025, 0.0125,
                    // 0.00625) ends the whole fit with the last accepted parameters.
                    if(dampingLambda < .01)
                        break optimization;
                }
                else
                {
                    // Step acceptable: update parameters and adjust trust region.
                    currentError = newRMSError;
                    if(rho > 0.75)
                    {
                        double gain;
                        if(rho > .95)
                            gain = 4.0;
                        else if(rho > .9)
                            gain = 3.0;
                        else
                            gain = 2.0;
                        // With rho 0.97 and radius 0.1 this gives min(1024, newton1Distance, 0.4).
                        dampingLambda = Math.min(1024.0, Math.min(newton1Distance, gain * dampingLambda));
                    }
                    else
                        dampingLambda = Math.min(1024.0, Math.min(newton1Distance, dampingLambda));
                    
                    // bestParams changes only here, so refused trials never alter it.
                    System.arraycopy(stepScratch, 0, bestParams, 0, numParam);
                    errNot = newError;

                    // A relative RMS change under 1% ends the fit; going from 2.00 to 1.99 gives
                    // about 0.005.
                    if(Math.abs((currentError - previousError) / currentError) < 0.01)
                        break optimization;
                }
            } while(rho < 0.25);
        }

        // Convert from normalized coordinate space back to absolute pixel space.
        scale /= scale1;
        centerX /= scale1;
        centerY /= scale1;

        // Assemble result parameters: center, scale, identity offset, and optimized coefficients.
        result[0] = centerX;
        result[1] = centerY;
        result[2] = scale;
        // The constant term mirrors identityTerm in projectModel, so the stored set is complete
        // without recomputing it.
        result[3] = 1.0 - bestParams[0] - bestParams[1] - bestParams[2] - bestParams[3] - bestParams[4] - bestParams[5] - bestParams[6] - bestParams[7];
        result[4] = bestParams[0];
        result[5] = bestParams[1];
        result[6] = bestParams[2];
        result[7] = bestParams[3];
        result[8] = bestParams[4];
        result[9] = bestParams[5];
        result[10] = bestParams[6];
        result[11] = bestParams[7];
    }

    /**
     * Root mean square of the point distances between model output and target; only the starting
     * error uses it.
     */
    private double rmsError(int sampleCount, double[] sourceX, double[] sourceY,
                            double[] targetX, double[] targetY, double[] params)
    {
        double sumSquares = 0.0;
        for(int sample = 0; sample < sampleCount; sample++)
        {
            projectModel(sourceX[sample], sourceY[sample], params);
            double deltaX = targetX[sample] - modelX;
            double deltaY = targetY[sample] - modelY;
            sumSquares += deltaX * deltaX + deltaY * deltaY;
        }
        return Math.sqrt(sumSquares / sampleCount);
    }

    /**
     * Computes the same sum as rmsError and halfSumSquares in one pass: output[0] gets half the
     * sum and output[1] the RMS. With 2 samples and a sum of 8, that is 4 and 2.
     */
    private void evaluateError(int sampleCount, double[] sourceX, double[] sourceY,
                               double[] targetX, double[] targetY, double[] params, double[] output)
    {
        double sumSquares = 0.0;
        for(int sample = 0; sample < sampleCount; sample++)
        {
            projectModel(sourceX[sample], sourceY[sample], params);
            double deltaX = targetX[sample] - modelX;
            double deltaY = targetY[sample] - modelY;
            sumSquares += deltaX * deltaX + deltaY * deltaY;
        }
        output[0] = .5 * sumSquares;
        output[1] = Math.sqrt(sumSquares / sampleCount);
    }

    /**
     * Half sum of squared residuals, the quantity rho compares with the quadratic prediction.
     */
    private double halfSumSquares(int sampleCount, double[] sourceX, double[] sourceY,
                                  double[] targetX, double[] targetY, double[] params)
    {
        double sumSquares = 0.0;
        for(int sample = 0; sample < sampleCount; sample++)
        {
            projectModel(sourceX[sample], sourceY[sample], params);
            double deltaX = targetX[sample] - modelX;
            double deltaY = targetY[sample] - modelY;
            sumSquares += deltaX * deltaX + deltaY * deltaY;
        }
        return .5 * sumSquares;
    }

    /**
     * Fills one column of the sample's two Jacobian rows by central differences. It changes params
     * in place and restores the entry before returning, and it reads modelX and modelY straight
     * after each projectModel call.
     */
    private void fillJacobianColumn(int row, int paramNumber, double sourceX, double sourceY, double[] params)
    {
        if(paramNumber < numParam)
        {
            // Numerical differentiation via two-sided finite differences.
            double original = params[paramNumber];
            // The step is relative, so a coefficient of 0.2 is probed at 0.2002 and 0.1998; a zero
            // coefficient uses ±0.001 instead.
            double delta = original * 0.001;
            if(delta == 0.0)
                delta = 0.001;
            params[paramNumber] = original + delta;
            projectModel(sourceX, sourceY, params);
            double modelXPlus = modelX;
            double modelYPlus = modelY;
            params[paramNumber] = original - delta;
            projectModel(sourceX, sourceY, params);
            // Holds 1/(2·delta), not twice delta; modelX and modelY now hold the minus-side
            // projection.
            double twiceDelta = 0.5 / delta;
            jacobianMatrix[row][paramNumber] = twiceDelta * (modelXPlus - modelX);
            jacobianMatrix[row + 1][paramNumber] = twiceDelta * (modelYPlus - modelY);
            params[paramNumber] = original;
        }
    }

    /**
     * Project a source point through the current radial model.
     * The model is: result = centre + (source - centre) * (c0 + u1*r + u2*r^2 + ... + u8*r^8)
     * where c0 = 1 - (u1 + ... + u8) and r = sqrt((x-cx)^2 + (y-cy)^2) / scale.
     * Sets {@link #modelX} and {@link #modelY} to the projected coordinates.
     */
    private void projectModel(double sourceX, double sourceY, double[] params)
    {
        double u1 = params[0];
        double u2 = params[1];
        double u3 = params[2];
        double u4 = params[3];
        double u5 = params[4];
        double u6 = params[5];
        double u7 = params[6];
        double u8 = params[7];
        
        // The coefficients plus identityTerm sum to 1, so scaleFactor is 1 at radius 1: points at
        // distance scale from the centre stay fixed, and the centre maps to itself.
        double identityTerm = 1.0 - u1 - u2 - u3 - u4 - u5 - u6 - u7 - u8;
        double deltaX = sourceX - centerX;
        double deltaY = sourceY - centerY;
        // invScale must already be set; run does so before any projection.
        double radius = Math.sqrt(deltaX * deltaX + deltaY * deltaY) * invScale;
        double radius2 = radius * radius;
        double radius4 = radius2 * radius2;
        
        double scaleFactor = identityTerm + u1 * radius + u2 * radius2 + u3 * radius2 * radius + u4 * radius4 + u5 * radius4 * radius + u6 * radius4 * radius2 + u7 * radius4 * radius2 * radius + u8 * radius4 * radius4;
        
        modelX = scaleFactor * deltaX + centerX;
        modelY = scaleFactor * deltaY + centerY;
    }
}
