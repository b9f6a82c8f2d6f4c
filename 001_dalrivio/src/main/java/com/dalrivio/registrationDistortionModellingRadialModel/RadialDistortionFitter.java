package com.dalrivio.registrationDistortionModellingRadialModel;

import java.util.Arrays;

import javax.swing.SwingWorker;

import org.ejml.data.SingularMatrixException;
import org.ejml.simple.SimpleMatrix;

import com.dalrivio.algebra.GramMatrixBuilder;
import com.dalrivio.algebra.MatrixInverter;
import com.dalrivio.algebra.MatrixOps;
import com.dalrivio.registrationDistortionModelling.DistortionUtils;
import com.dalrivio.transformations.HomographyEstimator;

/**
 * Fits a homography plus a four-term radial correction on each side to matched point pairs, on a
 * background thread. The 20 parameters are: 0-7 homography entries (the [2][2] entry is held in
 * homographyCorner and is not fitted), 8-9 reference center, 10-13 reference coefficients a-d,
 * 14-15 target center, 16-19 target coefficients p-s. Fields are scratch state shared by
 * projectPoint, so one instance runs one fit on one thread.
 */
public class RadialDistortionFitter extends SwingWorker
{
    private double[][] sourcePoints;                  // Source coordinates
    private double[][] targetPoints;                  // Target coordinates
    private int refCenterX;
    private int refCenterY;
    private int targetCenterX;
    private int targetCenterY;
    /**
     * Trust-region radius for the dogleg step: halved on each rejected step, doubled on good ones
     * while below 50, so it never exceeds 100.
     */
    private double damping = 0.001;                   // Step bound, adapted during the iteration
    /**
     * Target mean distance from the target center after normalization.
     */
    private final double unit = 1; // length
    private int paramCount; // number of parameters
    private double[][] residuals; // residuals vector for each dimension
    private double[][] jacobian; // Jacobian matrix
    private double[][] jacobianT;                       // Transposed Jacobian
    private double[][] step; // step = JT.residuals
    private double[][] gradient; // gradient = step.transpose
    private double[][] gradientDotStep; // = gradient.step
    private double[][] hessian; // = JacobianTranspose.Jacobian
    private double[][] denominator; // denominator = gradient.hessian.step
    private double[][] deltaStep; // steepest descent step
    private double[][] hessianInverse; // hessianInverse = hessian^-1
    private double[][] trialStep; // trialStep
    private double[][] newtonStep; // newton step
    private double[][] stepDiff; // (newton step - steepest descent step)
    private double[][] gradientT;
    private double[][] linearTerm;
    private double[][] quadraticTerm;
    private double projX;
    private double projY;
    private double projXPerturbed;
    private double projYPerturbed;
    /**
     * Output of projectPoint, overwritten on every call; read it before the next call.
     */
    private double[] projected = new double[2];

    // state used by projectPoint
    private double dxRef,dyRef, dxTarget,dyTarget,
            normalizedRadiusRef,normalizedRadiusTarget,
            radialScaleRef,radialScaleTarget,
            scaleRef,radialTermRef1,radialTermRef2, radialTermRef3,radialTermRef4,
            scaleTarget,radialTermTarget1,radialTermTarget2, radialTermTarget3,radialTermTarget4,
            projectiveDenom, mappedX,mappedY,homographyCorner,
            refRadius,targetRadius;

    /**
     * Point arrays are rows of [x, y] and are used by index in pairs, so targetPoints needs at
     * least as many rows as sourcePoints. They are kept by reference and must not change while the
     * worker runs.
     */
    public RadialDistortionFitter(double[][] sourcePoints, double[][] targetPoints,int refCenterX,int refCenterY,
                                  int targetCenterX,int targetCenterY)
    {
        this.sourcePoints = sourcePoints; // No copy needed since using pointer references
        this.targetPoints = targetPoints;
        this.refCenterX = refCenterX;
        this.refCenterY = refCenterY;
        this.targetCenterX = targetCenterX;
        this.targetCenterY = targetCenterY;

    }

    protected double[][] fitModel()
    {
        // Every return of null means cancelled or failed; the caller gets that as the worker
        // result.
        if (isCancelled())
        {
            return null;
        }
        paramCount = 20; // total number of parameters
        // Needs more than 4 * 20 = 80 pairs. With fewer, the identity model is returned for both
        // sides, with 99999 in place of an rms error.
        if(sourcePoints.length <= 4*paramCount)
        {
            return new double[][]{RegistrationAlgorithm.identityCoefficients,RegistrationAlgorithm.identityCoefficients,{99999}};
        }
        double[][] params = new double[paramCount][1];      // Current parameter vector

        // scale coordinates so that the mean distance of the target points from the target center is 1
        double scale = 1;

        double[] centerPoint;
        centerPoint = DistortionUtils.centerPoint(targetCenterX, targetCenterY);
        // Example: a mean target distance of 250 px gives scale 0.004. Target points must not all
        // sit on the center, since that mean is the divisor.
        scale = unit / DistortionUtils.meanDistanceToPoint(targetPoints, centerPoint);

        // normalize reference coordinates
        double[] refCenter = DistortionUtils.centerPoint(refCenterX, refCenterY);
        // The reference side uses the target-derived scale too, so both point sets share one unit.
        double[][] normalizingMatrixRef = {{scale, 0, 0}, {0, scale, 0}, {0, 0, 1}};
        SimpleMatrix osRef = new SimpleMatrix(normalizingMatrixRef);

        double[][] sourcePointsMatrix = new double[sourcePoints.length][3];
        for (int i = 0; i < sourcePoints.length; i++)
        {
            sourcePointsMatrix[i][0] = sourcePoints[i][0];
            sourcePointsMatrix[i][1] = sourcePoints[i][1];
            sourcePointsMatrix[i][2] =  1;
        }
        double[][]correctedSourcePoints = MatrixOps.transformPoints(normalizingMatrixRef,sourcePointsMatrix);
        sourcePointsMatrix = null;

        double[][] invPixelsMatrix = null;
        double[][] normalizingMatrixTarget = new double[][]{{scale, 0, 0}, {0, scale, 0}, {0, 0, 1}};
        SimpleMatrix osTarget = new SimpleMatrix(normalizingMatrixTarget);

        try
        {
            // Inverse of diag(scale, scale, 1), used at the end to map the homography back to
            // pixels. It is singular only when scale is 0.
            osTarget = osTarget.invert();    // inverse - must be non zero
        }
        catch (SingularMatrixException e)
        {
            return null;
        }

        double[][] targetPointsMatrix = new double[targetPoints.length][3];
        for (int i = 0; i < targetPoints.length; i++)
        {
            targetPointsMatrix[i][0] = targetPoints[i][0];
            targetPointsMatrix[i][1] = targetPoints[i][1];
            targetPointsMatrix[i][2] =  1;
        }
        double[][]correctedTargetPoints = MatrixOps.transformPoints(normalizingMatrixTarget,targetPointsMatrix);
        targetPointsMatrix = null;

        double[][]points = null;
        normalizingMatrixRef = null;
        normalizingMatrixTarget = null;

        // initialize parameters of radial distortion model
        refRadius = scale * DistortionUtils.centerDistance(refCenterX,refCenterY);
        targetRadius = scale * DistortionUtils.centerDistance(targetCenterX,targetCenterY);

        params[8][0] = scale * refCenter[0];    // x-coordinate of radial symmetry of h
        params[9][0] = scale * refCenter[1];    // y-coordinate of radial symmetry of h
        params[10][0] = 0.0001; // radialCoefficient1 = a  : small number so that initially correction is small
        params[11][0] = -0.0001; // radialCoefficient2 = b
        params[12][0] = 0.0001; // radialCoefficient3 = c
        params[13][0] = -0.0001; // radialCoefficient4 = d
        params[14][0] = scale * centerPoint[0];    // x-coordinate of radial symmetry of target
        params[15][0] = scale * centerPoint[1];    // y-coordinate of radial symmetry of target
        params[16][0] = 0.0001; // radialCoefficient1 = p  : small number so that initially correction is small
        params[17][0] = -0.0001; // radialCoefficient2 = q
        params[18][0] = 0.0001; // radialCoefficient3 = r
        params[19][0] = -0.0001; // radialCoefficient4 = s

        // initialize homography
        // apply the initial radial correction to the points
        double[][] normalizedSourcePoints =new double[correctedSourcePoints.length][2];
        double[][] normalizedTargetPoints = new double[correctedTargetPoints.length][2];

        // correction factor is (1 - (a+b+c+d)) + a * radius^2 + b * radius^4 + c * radius^6 + d * radius^8
        scaleRef = 1 - params[10][0] - params[11][0] - params[12][0] - params[13][0];
        scaleTarget = 1 - params[16][0] - params[17][0] - params[18][0] - params[19][0];

        // compute radial correction for each point
        for (int i = 0; i < correctedSourcePoints.length; i++)
        {
            // correct source coordinates
            dxRef = correctedSourcePoints[i][0] - params[8][0];
            dyRef = correctedSourcePoints[i][1] - params[9][0];

            // calculate radius for point x,y
            normalizedRadiusRef = Math.sqrt(dxRef * dxRef + dyRef * dyRef) / refRadius;

            radialTermRef1 = params[10][0] * normalizedRadiusRef * normalizedRadiusRef; // radialCoefficient1 = a
            radialTermRef2 = params[11][0] * normalizedRadiusRef * normalizedRadiusRef * normalizedRadiusRef * normalizedRadiusRef; // radialCoefficient2 = b
            radialTermRef3 = params[12][0] * normalizedRadiusRef * normalizedRadiusRef * normalizedRadiusRef * normalizedRadiusRef * normalizedRadiusRef * normalizedRadiusRef; // radialCoefficient3 = c
            radialTermRef4 = params[13][0] * normalizedRadiusRef * normalizedRadiusRef * normalizedRadiusRef * normalizedRadiusRef * normalizedRadiusRef * normalizedRadiusRef * normalizedRadiusRef * normalizedRadiusRef; // radialCoefficient4 = d
            radialScaleRef = scaleRef + radialTermRef1 + radialTermRef2 + radialTermRef3 + radialTermRef4;

            // correct source points
            normalizedSourcePoints[i][0] = radialScaleRef * dxRef + params[8][0];
            normalizedSourcePoints[i][1] = radialScaleRef * dyRef + params[9][0];

            // correct target coordinates
            dxTarget = correctedTargetPoints[i][0] - params[14][0];
            dyTarget = correctedTargetPoints[i][1] - params[15][0];

            // calculate radius for point x,y
            normalizedRadiusTarget = Math.sqrt(dxTarget * dxTarget + dyTarget * dyTarget) / targetRadius;

            radialTermTarget1 = params[16][0] * normalizedRadiusTarget * normalizedRadiusTarget; // radialCoefficient1 = p
            radialTermTarget2 = params[17][0] * normalizedRadiusTarget * normalizedRadiusTarget* normalizedRadiusTarget * normalizedRadiusTarget; // radialCoefficient2 = q
            radialTermTarget3 = params[18][0] * normalizedRadiusTarget * normalizedRadiusTarget* normalizedRadiusTarget * normalizedRadiusTarget* normalizedRadiusTarget* normalizedRadiusTarget; // radialCoefficient3 = r
            radialTermTarget4 = params[19][0] * normalizedRadiusTarget * normalizedRadiusTarget* normalizedRadiusTarget * normalizedRadiusTarget* normalizedRadiusTarget* normalizedRadiusTarget* normalizedRadiusTarget* normalizedRadiusTarget; // radialCoefficient4 = s
            radialScaleTarget = scaleTarget + radialTermTarget1 + radialTermTarget2 + radialTermTarget3 + radialTermTarget4;

            // correct target points
            normalizedTargetPoints[i][0] = radialScaleTarget * dxTarget + params[14][0];
            normalizedTargetPoints[i][1] = radialScaleTarget * dyTarget + params[15][0];
        }

        // estimating homogeneous transform
        double[][] tModel = new double[3][3];
        double[] cost = new double[8];
        // The initial homography is estimated from the slightly corrected points; if that fails
        // the fit returns null.
        if(!HomographyEstimator.estimate(normalizedSourcePoints, normalizedTargetPoints, tModel, null, null, null, cost))
        {
            return null;
        }
        normalizedSourcePoints = null;
        normalizedTargetPoints = null;
        // homography [ a b c;d  e  f;g  h  i ]: x' = (a x + b y + c) / (g x + h y + i), y' = (d x + e y + f) / (g x + h y + i)

        // initialize parameters
        params[0][0] = tModel[0][0];
        params[1][0] = tModel[0][1];
        params[2][0] = tModel[0][2];
        params[3][0] = tModel[1][0];
        params[4][0] = tModel[1][1];
        params[5][0] = tModel[1][2];
        params[6][0] = tModel[2][0];
        params[7][0] = tModel[2][1];
        // Fixing this entry removes the overall scale ambiguity of the homography. projectPoint
        // reads this field, not params.
        homographyCorner = tModel[2][2];
        tModel = null;
        cost = null;

        // estimate homography and radial distortion parameters iteratively

        double epsilon   = 1e-4; // Termination threshold
        int    maxIters  = 10000;                  // Maximum number of iterations

        double oldCost;
        int i, j, iter, subIter;
        double stepScale, rho, epsilonRequired;
        // Error in normalized units; later comparisons stay in these units.
        double rms = rmsError(correctedSourcePoints, correctedTargetPoints, params);
        residuals = new double[correctedSourcePoints.length*2][1];
        // Allocate matrices
        jacobian = new double[correctedSourcePoints.length*2][paramCount];
        jacobianT = new double[paramCount][correctedSourcePoints.length*2];
        gradient = new double[1][paramCount];
        hessian     = new double[paramCount][paramCount];
        hessianInverse   = new double[paramCount][paramCount];
        double[][] temp = new double[paramCount][paramCount*2];
        deltaStep   = new double[paramCount][1];
        trialStep = new double[paramCount][1];
        stepDiff = new double[paramCount][1];
        double[][] newHessianInverse;
        gradientT = new double[1][paramCount];

        // Main loop
        iter = 0;
        mainLoop:
        while (iter < maxIters)
        {
            if (isCancelled())
            {
                return null;
            }

            oldCost = rms;

            // Calculate residuals
             for (i = 0; i < correctedSourcePoints.length; i++)
            {
                 // Rows 2i and 2i + 1 of the residual vector and Jacobian belong to point i (x,
                 // then y).
                 j = i * 2;
                // Calculate residual
                residuals[j][0] = 0;residuals[j + 1][0] = 0;
                // Every entry is rewritten by computeJacobianColumn below; the reset only clears
                // old values first.
                Arrays.fill(jacobian[j],0); // reset jacobian
                Arrays.fill(jacobian[j + 1],0); // reset jacobian
                projectPoint(i, correctedSourcePoints, correctedTargetPoints, params);
                residuals[j][0] = correctedTargetPoints[i][0] - projected[0];
                residuals[j + 1][0] = correctedTargetPoints[i][1] - projected[1];
            }

            if(isCancelled())
            {
                return null;
            }

            // build Jacobian
            for (i = 0; i < correctedSourcePoints.length; i++)
            {
                if(isCancelled())
                {
                    return null;
                }
                j = i * 2;
                for (subIter = 0; subIter < paramCount; ++subIter)
                {
                    computeJacobianColumn(j,subIter, i, correctedSourcePoints, correctedTargetPoints, params);
                }
            }

            if(isCancelled())
            {
                return null;
            }

            // The Jacobian holds derivatives of the projection, i.e. of minus the residual. So
            // step = J^T * residuals is the negative gradient, and every trial step below is
            // subtracted from params.
            MatrixOps.transpose(jacobian,jacobianT); // compute Jacobian Transpose
            // compute step = J^T * residuals
            step = MatrixOps.multiply(jacobianT, residuals, null, false, false, true);
            // compute gradient
            MatrixOps.transpose(step,gradient);
            // compute gradient.step
            gradientDotStep = MatrixOps.multiply(gradient, step, null, false, false, true);
            // approximate hessian = J^T * J
            GramMatrixBuilder.build(jacobian,hessian);
            // s^T H s, the curvature along the gradient direction, used for the optimal step
            // length.
            denominator = MatrixOps.multiply(gradient, MatrixOps.multiply(hessian, step, null, false, false, true), null, false, false, true);
            // steepest descent step scaled by the optimal step length along the gradient
            for (i =0;i < params.length;i++)
            {
                // Cauchy step -(s.s / s^T H s) * s; subtracting it moves along s, downhill. A zero
                // curvature would make the quotient infinite or NaN, so the value is overwritten
                // with 0 afterwards.
                deltaStep[i][0] = - (gradientDotStep[0][0] / denominator[0][0]) * step[i][0];
                if(denominator[0][0] == 0)
                {
                    deltaStep[i][0] = 0;
                }
            }
            // Length of the Cauchy step, compared with the trust radius below.
            double Fs = DistortionUtils.columnNorm(deltaStep);

            // invert hessian
            boolean invertible = MatrixInverter.invert(hessian, temp, hessianInverse, null, null, paramCount);
            // Retries with a smaller radius until a step gives rho >= 0.25. The only other exits
            // are the two breaks out of mainLoop.
            rho = 0;
            while(rho < 0.25)
            {
                if(invertible)
                {
                    // newton step = - h^-1 * J^T * residuals
                    newHessianInverse = hessianInverse;
                    newtonStep = MatrixOps.multiply(newHessianInverse, step, null, false, false, true);

                    for (i =0;i < params.length;i++)
                    {
                        newtonStep[i][0] = -newtonStep[i][0];
                    }

                    if(isCancelled())
                    {
                        return null;
                    }

                    // Cauchy step outside the radius: shorten it to the radius. Example: Fs =
                    // 0.004 and damping = 0.001 give stepScale 0.25.
                    if (Fs >= damping)
                    {
                     stepScale = damping / Fs;
                        for (i = 0; i < params.length; i++)
                        {
                            trialStep[i][0] = stepScale * deltaStep[i][0];
                        }
                    }
                    else
                    {
                        for (i = 0; i < params.length; i++)
                        {
                            stepDiff[i][0] = newtonStep[i][0] - deltaStep[i][0]; // newton step - steepest descent step
                        }
                        double Fm = DistortionUtils.columnNorm(stepDiff);
                        // Cauchy step inside the radius: move from it toward the Newton step.
                        // Example: damping 0.001, Fs 0.0004 and Fm 0.002 give stepScale 1.3, i.e.
                        // Cauchy + 0.3 * (Newton - Cauchy). The cap of 2 stops at the Newton step.
                        stepScale = 1 + ((damping - Fs) / Fm);
                        if(stepScale > 2) stepScale = 2; // limit factor to 2
                        for (i = 0; i < params.length; i++)
                        {
                            trialStep[i][0] = deltaStep[i][0] + (stepScale - 1) * (stepDiff[i][0]);
                        }
                    }
                }
                else // hessian is singular
                {
                    if(isCancelled())
                    {
                        return null;
                    }
                    if (Fs >= damping)
                    {
                        stepScale = damping / Fs;
                        for (i = 0; i < params.length; i++)
                        {
                            trialStep[i][0] = stepScale * deltaStep[i][0];
                        }
                    }
                    else
                    {
                        // Without an inverse there is no Newton step, so the whole Cauchy step is
                        // used.
                        stepScale = 1;
                        for (i = 0; i < params.length; i++)
                        {
                            trialStep[i][0] = stepScale * deltaStep[i][0];
                        }
                    }
                }
                // rho = actual cost reduction / cost reduction predicted by the quadratic model
                MatrixOps.transpose(trialStep, gradientT); // transpose trial step

                // linear term = dm^T * J^T * residuals = dm^T * step
                linearTerm = MatrixOps.multiply(gradientT, step, null, false, false, true);

                // quadratic term = dm^T * h * dm
                quadraticTerm = MatrixOps.multiply(gradientT, MatrixOps.multiply(hessian, trialStep,null, false, false, true), null, false, false, true);

                // Reduction predicted by the quadratic model for a parameter change of -trialStep:
                // s.dm - 0.5 * dm^T H dm with signs following the stored step.
                epsilonRequired = - linearTerm[0][0] - 0.5 * quadraticTerm[0][0];
                double[][]paramsNext = new double[paramCount][1];
                for (i = 0; i < trialStep.length; i++)
                {
                    paramsNext[i][0] = params[i][0] -  trialStep[i][0]; // model parameters for next step
                }

                if(isCancelled())
                {
                    return null;
                }
                // Ratio of actual to predicted reduction of half the squared error. Values near 1
                // mean the quadratic model fits well.
                rho = (halfSquaredError(correctedSourcePoints, correctedTargetPoints, params) - halfSquaredError(correctedSourcePoints, correctedTargetPoints, paramsNext)) / epsilonRequired;

                double rmsNext = rmsError(correctedSourcePoints, correctedTargetPoints, paramsNext);
                // The step is also rejected if rms does not fall or is NaN (e.g. a zero projective
                // or radial denominator). From the start value, seven rejections in a row (0.001 /
                // 2^7 is about 7.8e-6) end the fit.
                if (rho < 0.25 || rmsNext >= rms || Double.isNaN(rmsNext))
                {
                    // step rejected
                    damping /= 2;
                    if (damping < 1e-5)
                    {
                        // no gain -> stop iteration
                        break mainLoop;
                    }
                }
                else
                {
                    // step accepted
                    rms = rmsNext;
                    // A good fit of the model widens the radius for the next step.
                    if (rho > 0.75 && damping < 50)
                    {
                        damping *= 2;
                    }
                    params = paramsNext; // new model parameters
                    // if relative rms difference < epsilon stop iteration - convergence reached
                    if (Math.abs((rms - oldCost) / rms) < epsilon)
                    {
                        // convergence
                        break mainLoop;
                    }
                }
            }
            iter++;
        }
        // After the loop params holds the last accepted values, or the initial ones if no step was
        // accepted.
        newHessianInverse=null;
        double[][]homography = new double[3][3];
        homography[0][0] = params[0][0];
        homography[0][1] = params[1][0];
        homography[0][2] = params[2][0];
        homography[1][0] = params[3][0];
        homography[1][1] = params[4][0];
        homography[1][2] = params[5][0];
        homography[2][0] = params[6][0];
        homography[2][1] = params[7][0];
        homography[2][2] = homographyCorner;

        // denormalize h
        SimpleMatrix dmMatrix = (SimpleMatrix) (osTarget.mult(new SimpleMatrix(homography))).mult(osRef);
        osTarget = null;
        osRef = null;
        homography = MatrixOps.toArray(dmMatrix);
        double[][]paramsDenormalized = new double[params.length][1];
        paramsDenormalized[0][0] = homography[0][0];
        paramsDenormalized[1][0] = homography[0][1];
        paramsDenormalized[2][0] = homography[0][2];
        paramsDenormalized[3][0] = homography[1][0];
        paramsDenormalized[4][0] = homography[1][1];
        paramsDenormalized[5][0] = homography[1][2];
        paramsDenormalized[6][0] = homography[2][0];
        paramsDenormalized[7][0] = homography[2][1];
        // The [2][2] entry comes out unchanged, since the third diagonal entries of S are 1.
        homographyCorner = homography[2][2];
        paramsDenormalized[8][0] = params[8][0] / scale;    // x-coordinate of radial symmetry of h
        paramsDenormalized[9][0] = params[9][0] / scale;    // y-coordinate of radial symmetry of h
        // Radii go back to pixels here. rmsError below reads refRadius, targetRadius and
        // homographyCorner, so these must be updated before it runs.
        refRadius = refRadius / scale;
        paramsDenormalized[10][0] = params[10][0]; // radialCoefficient1 = a
        paramsDenormalized[11][0] = params[11][0]; // radialCoefficient2 = b
        paramsDenormalized[12][0] = params[12][0]; // radialCoefficient3 = c
        paramsDenormalized[13][0] = params[13][0]; // radialCoefficient4 = d
        paramsDenormalized[14][0] = params[14][0] / scale;    // x-coordinate of radial symmetry of target
        paramsDenormalized[15][0] = params[15][0] / scale;    // y-coordinate of radial symmetry of target
        targetRadius = targetRadius / scale;
        paramsDenormalized[16][0] = params[16][0]; // radialCoefficient1 = p
        paramsDenormalized[17][0] = params[17][0]; // radialCoefficient2 = q
        paramsDenormalized[18][0] = params[18][0]; // radialCoefficient3 = r
        paramsDenormalized[19][0] = params[19][0]; // radialCoefficient4 = s

        correctedSourcePoints = null;
        correctedTargetPoints = null;
        params = null;
        // Final error in pixels, from the raw points and the denormalized parameters.
        double finalCost = rmsError(sourcePoints, targetPoints, paramsDenormalized);
        // Store result: radial model of the reference, radial model of the target, rms error
        double[][] resultModel = new double[3][];
        resultModel[0] = new double[RegistrationAlgorithm.identityCoefficients.length];
        resultModel[1] = new double[RegistrationAlgorithm.identityCoefficients.length];
        resultModel[2] = new double[1];
        resultModel[2][0] = finalCost;

        resultModel[0][0] = paramsDenormalized[8][0]; // x center m_0
        resultModel[0][1] = paramsDenormalized[9][0]; // y center m_0
        resultModel[0][2] = refRadius;
        resultModel[0][3] = 1 - paramsDenormalized[10][0] - paramsDenormalized[11][0] - paramsDenormalized[12][0] - paramsDenormalized[13][0];
        resultModel[0][4] = 0;
        resultModel[0][5] = paramsDenormalized[10][0]; // radialCoefficient1
        resultModel[0][6] = 0;
        resultModel[0][7] = paramsDenormalized[11][0]; // radialCoefficient2
        resultModel[0][8] = 0;
        resultModel[0][9] = paramsDenormalized[12][0]; // radialCoefficient3
        resultModel[0][10] = 0;
        resultModel[0][11] = paramsDenormalized[13][0]; // radialCoefficient4

        resultModel[1][0] = paramsDenormalized[14][0]; // x center m_0
        resultModel[1][1] = paramsDenormalized[15][0]; // y center m_0
        resultModel[1][2] = targetRadius;
        resultModel[1][3] = 1 - paramsDenormalized[16][0] - paramsDenormalized[17][0] - paramsDenormalized[18][0] - paramsDenormalized[19][0];
        resultModel[1][4] = 0;
        resultModel[1][5] = paramsDenormalized[16][0]; // radialCoefficient1
        resultModel[1][6] = 0;
        resultModel[1][7] = paramsDenormalized[17][0]; // radialCoefficient2
        resultModel[1][8] = 0;
        resultModel[1][9] = paramsDenormalized[18][0]; // radialCoefficient3
        resultModel[1][10] = 0;
        resultModel[1][11] = paramsDenormalized[19][0]; // radialCoefficient4

        paramsDenormalized = null;
        return resultModel;
    }

    /**
     * Compute root mean square error
     */
    private double rmsError(double[][] sourcePoints, double[][] targetPoints, double[][] params)
    {
        double cost = 0;
        int i,j;
        i=j=0;
        while (i < sourcePoints.length)
        {
            projectPoint(i, sourcePoints, targetPoints, params);
            double residualX = targetPoints[i][0] - projected[0];
            double residualY = targetPoints[i][1] - projected[1];
            cost += residualX * residualX + residualY * residualY;
            ++i;
        }
        return Math.sqrt(cost / (j + sourcePoints.length));
    }
    /**
     * Half the summed squared residuals: the cost whose change feeds rho.
     */
    private double halfSquaredError(double[][] sourcePoints, double[][] targetPoints, double[][] params)
    {
        double cost = 0;
        int i;
        for (i = 0; i < sourcePoints.length; ++i)
        {
            projectPoint(i, sourcePoints, targetPoints, params);
            double residualX = (targetPoints[i][0] - projected[0]);
            double residualY = (targetPoints[i][1] - projected[1]);
            cost += residualX * residualX + residualY * residualY;
        }
        return 0.5 * cost;
    }

    /**
     * Writes Jacobian rows i and i + 1 for parameter m at point j, using central differences with
     * a relative increment of 1e-5 * p. For p = 0.0001 this is 1e-9; p = 0 uses 1e-5. A negative p
     * gives a negative increment, which cancels in the quotient.
     */
    private void computeJacobianColumn(int i,int m,int j, double[][] sourcePoints, double[][] targetPoints, double[][] params)
    {
        if (m < paramCount)
        {
            double increment = params[m][0] * 0.00001; // relative increment
            // ensure minimum increment
            if (increment == 0)
            {
                increment = 0.00001;
            }
            // save current parameter value
            double save = params[m][0];

            // F(p+dp)
            params[m][0] += increment;
            projectPoint(j, sourcePoints, targetPoints, params);
            projX = projected[0];
            projY = projected[1];
            // F(p-dp)
            params[m][0] = save - increment;
            projectPoint(j, sourcePoints, targetPoints, params);
            projXPerturbed = projected[0];
            projYPerturbed = projected[1];
            // central differences for x and y
            jacobian[i][m] = (projX - projXPerturbed) / (2 * increment);
            jacobian[i+1][m] = (projY - projYPerturbed) / (2 * increment);

            // Restoring the value matters because params is the live parameter vector used for
            // later columns.
            params[m][0] = save;
        }
    }
    /**
     * Calculate projected point position given sourcePointX, sourcePointY and parameter values.
     */
    private void projectPoint(int j, double[][] sourcePoints, double[][] targetPoints, double[][] params)
    {
        scaleRef = 1 - params[10][0] - params[11][0] - params[12][0] - params[13][0];
        scaleTarget = 1 - params[16][0] - params[17][0] - params[18][0] - params[19][0];

        // calculate distance from the center of symmetry [x0, y0]
        dxRef = sourcePoints[j][0] - params[8][0];
        dyRef = sourcePoints[j][1] - params[9][0];

        // calculate radius/radial position of source point (x,y) relative to center of symmetry (x0,y0)
        normalizedRadiusRef = Math.sqrt(dxRef * dxRef + dyRef * dyRef) / refRadius;

        // a * dRho^2
        radialTermRef1 = params[10][0] * normalizedRadiusRef * normalizedRadiusRef; // radialCoefficient1 = a
        // b * dRho^4
        radialTermRef2 = params[11][0] * normalizedRadiusRef * normalizedRadiusRef * normalizedRadiusRef * normalizedRadiusRef; // radialCoefficient2 = b
        // c * dRho^6
        radialTermRef3 = params[12][0] * normalizedRadiusRef * normalizedRadiusRef * normalizedRadiusRef * normalizedRadiusRef * normalizedRadiusRef * normalizedRadiusRef; // radialCoefficient3 = c
        // d * dRho^8
        radialTermRef4 = params[13][0] * normalizedRadiusRef * normalizedRadiusRef * normalizedRadiusRef * normalizedRadiusRef * normalizedRadiusRef * normalizedRadiusRef * normalizedRadiusRef * normalizedRadiusRef; // radialCoefficient4 = d

        // L(dRho) = (1 - (a+b+c+d)) + a * dRho^2 + b * dRho^4 + c * dRho^6 + d * dRho^8
        radialScaleRef = scaleRef + radialTermRef1 + radialTermRef2 + radialTermRef3 + radialTermRef4;

        // corrected coordinates = radial correction factor * (coordinates relative to center) + center coordinates
        mappedX = radialScaleRef * dxRef + params[8][0];
        mappedY= radialScaleRef * dyRef + params[9][0];

        // radial correction factor of the target coordinates
        dxTarget = targetPoints[j][0] - params[14][0];
        dyTarget = targetPoints[j][1] - params[15][0];
        normalizedRadiusTarget = Math.sqrt(dxTarget * dxTarget + dyTarget * dyTarget) / targetRadius;
        radialTermTarget1 = params[16][0] * normalizedRadiusTarget * normalizedRadiusTarget; // radialCoefficient1 = p
        radialTermTarget2 = params[17][0] * normalizedRadiusTarget * normalizedRadiusTarget* normalizedRadiusTarget * normalizedRadiusTarget; // radialCoefficient2 = q
        radialTermTarget3 = params[18][0] * normalizedRadiusTarget * normalizedRadiusTarget* normalizedRadiusTarget * normalizedRadiusTarget* normalizedRadiusTarget* normalizedRadiusTarget; // radialCoefficient3 = r
        radialTermTarget4 = params[19][0] * normalizedRadiusTarget * normalizedRadiusTarget* normalizedRadiusTarget * normalizedRadiusTarget* normalizedRadiusTarget* normalizedRadiusTarget* normalizedRadiusTarget* normalizedRadiusTarget; // radialCoefficient4 = s
        radialScaleTarget = scaleTarget + radialTermTarget1 + radialTermTarget2 + radialTermTarget3 + radialTermTarget4;

        // calculate homographic transform
        projectiveDenom = params[6][0] * mappedX + params[7][0] * mappedY + homographyCorner;

        // target coordinates: homography result with the target radial correction removed
        projected[0] = ((params[0][0] * mappedX + params[1][0] * mappedY + params[2][0]) / projectiveDenom
                - params[14][0]) / radialScaleTarget + params[14][0];
        projected[1] = ((params[3][0] * mappedX + params[4][0] * mappedY + params[5][0]) / projectiveDenom
                - params[15][0]) / radialScaleTarget + params[15][0];
    }

    @Override
    public void done()
    {
        sourcePoints = null;
        targetPoints = null;
        jacobian = null;
        residuals = null;
        jacobianT = null;
        step = null;
        gradient = null;
        gradientDotStep = null;
        hessian = null;
        denominator = null;
        deltaStep = null;
        hessianInverse = null;
        trialStep = null;
        newtonStep = null;
        stepDiff = null;
        gradientT = null;
        linearTerm = null;
        quadraticTerm = null;
    }

    @Override
    protected Object doInBackground()
    {
        return fitModel();
    }
}
