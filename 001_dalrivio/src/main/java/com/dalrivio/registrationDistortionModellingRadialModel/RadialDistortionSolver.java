/*
 * Fits a radial distortion model on each side, plus a homography, between paired source and target
 * points, as a Swing background task. solve scales both point sets by the reciprocal of the target
 * points' mean distance to the target centre. It seeds the radial parameters with small fixed
 * values, estimates a starting homography from the undistorted points, then refines all sixteen
 * parameters with a damped dogleg loop. projectSample is the one model evaluation behind the
 * residuals, the numeric Jacobian and both error measures. It passes results through mutable
 * fields such as projectedPoint, so calls must not overlap. The fit is converted back to pixel
 * units and returned as two coefficient rows and an RMS error.
 */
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
 * Runs solve on the worker thread through doInBackground; because the SwingWorker type is raw, the
 * result reaches callers as an Object that must be cast to double[][].
 */
public class RadialDistortionSolver extends SwingWorker
{
    private double[][] sourcePoints;
    private double[][] targetPoints;
    private int sourceCenterX;
    private int sourceCenterY;
    private int targetCenterX;
    private int targetCenterY;
    /**
     * Trust radius for each trial step in normalized units: halved on each rejected step, doubled
     * on very good ones only while under 50, and the fit stops once it drops below 0.00001.
     */
    private double damping = 0.001;
    private final double unit = 1.0d;
    /**
     * Length of the parameter column: entries 0 to 7 are homography terms, 8 and 9 the source
     * centre, 10 and 11 the source k1 and k2, and 12 to 15 the same four values for the target.
     */
    private int paramCount;
    /**
     * Work arrays for one refinement pass; residuals and jacobian have two rows per point pair, x
     * first and then y.
     */
    private double[][] residuals;
    private double[][] jacobian;
    private double[][] jacobianTranspose;
    /**
     * Column J^T r, rebuilt each outer iteration; the steepest descent step is this column scaled
     * and negated.
     */
    private double[][] gradientStep; //JTerror
    private double[][] gradientRow; //JTerrorT
    /**
     * 1x1 product g^T g of the gradient column with itself.
     */
    private double[][] predictedGain; //predictedChange
    private double[][] normalMatrix;
    /**
     * 1x1 product g^T N g, the curvature along the gradient; when it is zero the descent step is
     * set to zero.
     */
    private double[][] curvature;
    private double[][] descentStep; //steepest descent step
    private double[][] normalInverse;
    private double[][] trialStep; //damped step
    private double[][] correctedStep; //Gauss-Newton step
    private double[][] correctionDiff; //Gauss-Newton step minus steepest descent step
    private double[][] trialRow; //damped step transposed
    private double[][] trialGradient; //actualChange
    private double[][] trialCurvature; //predictedChange2
    /**
     * Projections at the parameter plus and minus delta, held only between the two projectSample
     * calls inside fillJacobianEntries.
     */
    private double plusX;
    private double plusY;
    private double minusX;
    private double minusY;
    /**
     * Output of projectSample, overwritten on every call, so callers read both entries before the
     * next projection.
     */
    private double[] projectedPoint = new double[2];
    /**
     * Scratch values from the latest projectSample call or from the seeding loop in solve; they
     * describe only the last point evaluated.
     */
    private double deltaX;
    private double deltaY;
    private double deltaXTarget;
    private double deltaYTarget;
    private double radius;
    private double radiusTarget;
    private double radialScale;
    private double radialScaleTarget;
    private double baseScale;
    private double radialTerm2;
    private double radialTerm4;
    private double baseScaleTarget;
    private double radialTerm2Target;
    private double radialTerm4Target;
    private double homogeneousW;
    private double distortedX;
    private double distortedY;
    /**
     * Entry H[2][2], held fixed during refinement rather than being one of the sixteen parameters;
     * projectSample adds it as the constant term of the homogeneous divisor.
     */
    private double homographyScale;
    /**
     * Radius units for the two radial models: a point's distance from its centre is divided by
     * these before k1 and k2 apply. They are normalized during refinement and rescaled to pixels
     * at the end of solve.
     */
    private double sourceScale;
    private double targetScale;

    /**
     * Stores the array references; each row is x then y, and target row i is the partner of source
     * row i. The centres seed the distortion centres and, through DistortionUtils.centerDistance,
     * the radius units.
     */
    public RadialDistortionSolver(double[][] sourcePoints, double[][] targetPoints, int sourceCenterX, int sourceCenterY, int targetCenterX, int targetCenterY)
    {
        this.sourcePoints = sourcePoints;
        this.targetPoints = targetPoints;
        this.sourceCenterX = sourceCenterX;
        this.sourceCenterY = sourceCenterY;
        this.targetCenterX = targetCenterX;
        this.targetCenterY = targetCenterY;
    }
    
    /**
     * Returns null on cancellation, when the normalization cannot be inverted or when the
     * homography estimate fails; otherwise rows 0 and 1 are the source and target coefficients and
     * row 2 holds the pixel RMS error.
     */
    protected double[][] solve()
    {

        if (isCancelled()){
            return null;
        }
      
        paramCount = 16;//homography (8), then xc yc k1 k2 for source and the same for target

        //too few points: identity model with a large error
        if (sourcePoints.length <= 3*paramCount){
            // More than 48 pairs are needed, three per parameter; with 48 or fewer both sides get
            // the identity coefficients and the error slot holds 99999.
            return new double[][]{RadialDistortionMath.identityCoefficients,RadialDistortionMath.identityCoefficients, new double[]{99999d}};
        }

        double[][] parameters = new double[paramCount][1];

        //normalize points: scale with mean distance to the target centre
        double norm = unit;
        // Example: if target points lie on average 500 pixels from the target centre, norm is
        // 0.002, and every coordinate below is multiplied by it, so typical distances come out
        // near 1.
        double[] targetCentrePointNorm = DistortionUtils.centerPoint(targetCenterX,targetCenterY);
        norm = norm/DistortionUtils.meanDistanceToPoint(targetPoints,targetCentrePointNorm);
        double[] sourceCentrePointNorm = DistortionUtils.centerPoint(sourceCenterX,sourceCenterY);
        // Pure scaling with zero translation, so points and centres scale alike and a centre
        // coordinate c becomes norm*c.
        double[][] TfromNorm = new double[3][3];
        TfromNorm[0][0] = norm;
        TfromNorm[1][1] = norm;
        TfromNorm[2][2] = unit;
        TfromNorm[0][2] = 0;
        TfromNorm[1][2] = 0;
        SimpleMatrix TfromNormSM = new SimpleMatrix(TfromNorm);
        
        double[][] sourceHomPointsT = new double[sourcePoints.length][3];
        for (int i=0;i<sourcePoints.length;i++){
            sourceHomPointsT[i][0] = sourcePoints[i][0];
            sourceHomPointsT[i][1] = sourcePoints[i][1];
            sourceHomPointsT[i][2] = unit;
        }

        double[][] sourcePointsNorm = MatrixOps.transformRows(TfromNorm,sourceHomPointsT);
        sourceHomPointsT = null;
        
        // Same matrix as TfromNorm; its inverse goes on the left of the refined homography at the
        // end so the result works on pixel coordinates.
        double[][] TfromNorm2 = new double[3][3];
        TfromNorm2[0][0] = norm;
        TfromNorm2[1][1] = norm;
        TfromNorm2[2][2] = unit;
        TfromNorm2[0][2] = 0;
        TfromNorm2[1][2] = 0;
        SimpleMatrix TfromNormSM2 = new SimpleMatrix(TfromNorm2);
        SimpleMatrix TfromNormSM2Inv;
        try{
            // This diagonal matrix fails to invert only when norm is zero, in which case solve
            // ends with null.
            TfromNormSM2Inv = (SimpleMatrix)TfromNormSM2.invert();
        }
        catch(SingularMatrixException e){
            return null;
        }

        double[][] targetHomPointsT = new double[targetPoints.length][3];
        for (int i=0;i<targetPoints.length;i++){
            targetHomPointsT[i][0] = targetPoints[i][0];
            targetHomPointsT[i][1] = targetPoints[i][1];
            targetHomPointsT[i][2] = unit;
        }

        double[][] targetPointsNorm = MatrixOps.transformRows(TfromNorm2,targetHomPointsT);
        targetHomPointsT = null;
        
        TfromNorm = null;
        
        // Both the radius unit and the point distances scale by norm, so the dimensionless radius,
        // and with it k1 and k2, is the same in pixel and normalized units.
        sourceScale = norm*DistortionUtils.centerDistance(sourceCenterX,sourceCenterY);
        targetScale = norm*DistortionUtils.centerDistance(targetCenterX,targetCenterY);
        
        parameters[8][0] = norm*sourceCentrePointNorm[0];
        parameters[9][0] = norm*sourceCentrePointNorm[1];
        // Starting k1 and k2 of opposite sign make the constant term 1 - k1 - k2 equal 1. At
        // radius 1 the factor 1 - k1 - k2 + k1 + k2 is 1 for any k1 and k2, so a point one radius
        // unit from its centre is never moved.
        parameters[10][0] = 0.0001d;
        parameters[11][0] = -0.0001d;
        parameters[12][0] = norm*targetCentrePointNorm[0];
        parameters[13][0] = norm*targetCentrePointNorm[1];
        parameters[14][0] = 0.0001d;
        parameters[15][0] = -0.0001d;
        
        double[][] undistortedP1FromPrincipalCenter = new double[sourcePointsNorm.length][2];
        double[][] undistortedP2FromPrincipalCenter = new double[targetPointsNorm.length][2];
        baseScale = unit - parameters[10][0] - parameters[11][0];
        baseScaleTarget = unit - parameters[14][0] - parameters[15][0];

        // Applies the starting radial models so the homography is estimated from undistorted
        // points, each moved along its ray from the centre by radialScale. The target array is
        // read at the source index, so it must be at least as long.
        for (int i=0;i<sourcePointsNorm.length;i++){
            deltaX = sourcePointsNorm[i][0] - parameters[8][0];
            deltaY = sourcePointsNorm[i][1] - parameters[9][0];
            radius = Math.sqrt((deltaX*deltaX)+(deltaY*deltaY))/sourceScale; //u_d
            radialTerm2 = parameters[10][0]*radius*radius;
            radialTerm4 = parameters[11][0]*radius*radius*radius*radius;
            radialScale = baseScale + radialTerm2 + radialTerm4; //u_u/u_d
            undistortedP1FromPrincipalCenter[i][0] = radialScale*deltaX + parameters[8][0];
            undistortedP1FromPrincipalCenter[i][1] = radialScale*deltaY + parameters[9][0];

            deltaXTarget = targetPointsNorm[i][0] - parameters[12][0];
            deltaYTarget = targetPointsNorm[i][1] - parameters[13][0];
            radiusTarget = Math.sqrt((deltaXTarget*deltaXTarget)+(deltaYTarget*deltaYTarget))/targetScale; //u_d
            radialTerm2Target = parameters[14][0]*radiusTarget*radiusTarget;
            radialTerm4Target = parameters[15][0]*radiusTarget*radiusTarget*radiusTarget*radiusTarget;
            radialScaleTarget = baseScaleTarget + radialTerm2Target + radialTerm4Target;; //u_u/u_d
            undistortedP2FromPrincipalCenter[i][0] = radialScaleTarget*deltaXTarget + parameters[12][0];
            undistortedP2FromPrincipalCenter[i][1] = radialScaleTarget*deltaYTarget + parameters[13][0];
            
        }

        double[][] H = new double[3][3];
        // On failure the whole solve ends with null; on success H holds the 3x3 homography from
        // undistorted source to undistorted target points.
        if(!HomographyEstimator.estimate(undistortedP1FromPrincipalCenter,undistortedP2FromPrincipalCenter,H,null,null,null,new double[8])){
            undistortedP1FromPrincipalCenter = null;
            undistortedP2FromPrincipalCenter = null;
            H = null;
            return null;
        }
        undistortedP1FromPrincipalCenter = null;
        undistortedP2FromPrincipalCenter = null;

        // Only the first eight entries of H become free parameters; H[2][2] is stored apart as
        // homographyScale.
        parameters[0][0] = H[0][0];
        parameters[1][0] = H[0][1];
        parameters[2][0] = H[0][2];
        parameters[3][0] = H[1][0];
        parameters[4][0] = H[1][1];
        parameters[5][0] = H[1][2];
        parameters[6][0] = H[2][0];
        parameters[7][0] = H[2][1];
        
        homographyScale = H[2][2];
        H = null;
        
        // Starting RMS error in normalized units; a trial step is accepted only if it lowers the
        // current value.
        double error = rmsError(sourcePointsNorm, targetPointsNorm, parameters);
        //now Levenberg-Marquardt refinement with a dogleg step limited by damping
        
        residuals = new double[sourcePointsNorm.length*2][1];
        jacobian = new double[sourcePointsNorm.length*2][paramCount];
        jacobianTranspose = new double[paramCount][sourcePointsNorm.length*2];
        gradientRow = new double[1][paramCount];
        normalMatrix = new double[paramCount][paramCount];
        normalInverse = new double[paramCount][paramCount];
        // Work space for MatrixInverter, twice as wide as the normal matrix.
        double[][] sym_work_inv = new double[paramCount][2*paramCount];
        descentStep = new double[paramCount][1];
        trialStep = new double[paramCount][1];
        correctionDiff = new double[paramCount][1];
        trialRow = new double[1][paramCount];
        // At most 10000 outer iterations; the label lets the inner step loop end the whole fit
        // when damping collapses or the error stops changing.
        iterations:
        for (int i=0;i<10000;i++){
            
            if (isCancelled()){
                return null;
            }
            
            double prevrms = error;
            
            //first update residuals:
            for (int s=0;s<sourcePointsNorm.length;s++){
                int k = s*2;
                residuals[k][0] = 0;
                residuals[k+1][0] = 0;
                //also jacobian:
                Arrays.fill(jacobian[k], 0);
                Arrays.fill(jacobian[k+1], 0);
                // Fills projectedPoint for pair s under the current parameters; residual rows k
                // and k+1 then hold target minus prediction for x and y.
                projectSample(s,sourcePointsNorm,targetPointsNorm,parameters);
                residuals[k][0] = targetPointsNorm[s][0] - projectedPoint[0];
                residuals[k+1][0] = targetPointsNorm[s][1] - projectedPoint[1];
            }

            if (isCancelled()){
                return null;
            }
            
            //then the jacobian, two rows per sample point
            for (int s=0;s<sourcePointsNorm.length;s++){

                if (isCancelled()){
                    return null;
                }

                // Rows 2s and 2s+1 belong to pair s; each of the sixteen columns needs two extra
                // projections, so each point costs 32 projectSample calls.
                int k = s*2;
                for (int k1=0;k1<paramCount;k1++){
                    fillJacobianEntries(k, k1, s, sourcePointsNorm, targetPointsNorm, parameters);
                }
            }

            if (isCancelled()){
                return null;
            }

            MatrixOps.transposeInto(jacobian,jacobianTranspose);
            // gradientStep is J^T r as a paramCount by 1 column; gradientRow is its transpose so
            // 1x1 products can be formed with MatrixOps.multiply.
            gradientStep = MatrixOps.multiply(jacobianTranspose,residuals,null,false,false,true);
            MatrixOps.transposeInto(gradientStep,gradientRow);
            predictedGain = MatrixOps.multiply(gradientRow,gradientStep,null,false,false,true);

            // buildGram fills normalMatrix from the Jacobian; it serves as the curvature matrix of
            // the quadratic model and, once inverted, for the Gauss-Newton step.
            GramMatrixBuilder.buildGram(jacobian, normalMatrix);
            curvature = MatrixOps.multiply(gradientRow, MatrixOps.multiply(normalMatrix,gradientStep,null,false,false,true), null, false, false, true);

            //steepest descent step, zero when the curvature vanishes:
            for (int p=0;p<parameters.length;p++) {
                // Cauchy step along the negative gradient; example: g^T g = 4 and g^T N g = 8 give
                // descentStep = -0.5 times the gradient column.
                descentStep[p][0] = (-predictedGain[0][0]/curvature[0][0])*gradientStep[p][0];
                // With zero curvature the division above yields an infinity or NaN, so the entry
                // is overwritten with 0 afterwards.
                if (curvature[0][0] == 0){
                    descentStep[p][0] = 0;
                }
            }
                              
            double stepnorm = DistortionUtils.columnNorm(descentStep);//norm(delta)
            // invertible selects the branch that builds the trial step; normalInverse is used only
            // when it is true.
            boolean invertible = MatrixInverter.invert(normalMatrix,sym_work_inv,normalInverse,null,null,paramCount);
            double pt5actual = 0;
            // Retries with smaller damping, without rebuilding the Jacobian, until the gain ratio
            // reaches 0.25. It also exits when a step with a ratio of at least 0.25 is rejected
            // for not lowering the error; the next outer iteration then rebuilds everything with
            // the halved damping.
            while (pt5actual < 0.25){
                if (invertible){
                    // Gauss-Newton step, the negated product of normalInverse and the gradient;
                    // trial steps lie on the path from the descent step toward it.
                    correctedStep = MatrixOps.multiply(normalInverse,gradientStep,null,false,false,true);
                    for (int p=0;p<parameters.length;p++){
                        correctedStep[p][0] = -correctedStep[p][0];
                    }

                    if (isCancelled()){
                        return null;
                    }

                    if (stepnorm >= damping){
                        //scale the descent step to the damping radius
                        double t = damping/stepnorm;
                        // Example: stepnorm 0.004 with damping 0.001 gives t = 0.25, cutting the
                        // descent step to a length of exactly damping.
                        for (int p=0;p<parameters.length;p++){
                            trialStep[p][0] = t*descentStep[p][0];
                        }
                    }
                    else{
                        //move from the descent step towards the Gauss-Newton step
                        for (int p=0;p<parameters.length;p++){
                            correctionDiff[p][0] = correctedStep[p][0] - descentStep[p][0];
                        }
                        double e2norm = DistortionUtils.columnNorm(correctionDiff);
                        // Moves from the descent step along correctionDiff by the leftover radius
                        // damping - stepnorm. Example: stepnorm 0.0004, damping 0.001 and a
                        // correctionDiff norm of 0.003 give t = 1.2, so trialStep = descentStep +
                        // 0.2 * correctionDiff, no longer than 0.001.
                        double t = (damping - stepnorm)/e2norm + unit;
                        if (t > 2.0){ //at most the full Gauss-Newton step
                            t = 2.0;
                        }
                        for (int p=0;p<parameters.length;p++){
                            trialStep[p][0] = descentStep[p][0] + (t - unit)*correctionDiff[p][0];
                        } 
                    }
                }
                else{
                    if (isCancelled()){
                        return null;
                    }

                    if (stepnorm >= damping){
                        double t = damping/stepnorm;
                        for (int p=0;p<parameters.length;p++){
                            trialStep[p][0] = t*descentStep[p][0];
                        }
                    }
                    else{
                        // Without an inverse only the descent direction is available, and when it
                        // is already shorter than the radius it is used whole.
                        double t = unit;
                        for (int p=0;p<parameters.length;p++){
                            trialStep[p][0] = t*descentStep[p][0];
                        }
                    }
                }

                MatrixOps.transposeInto(trialStep,trialRow);

                trialGradient = MatrixOps.multiply(trialRow, gradientStep, null, false, false, true);
                trialCurvature = MatrixOps.multiply(trialRow, MatrixOps.multiply(normalMatrix,trialStep,null,false,false,true), null, false, false, true);
                // Reduction of the half squared residual sum that the quadratic model predicts for
                // this step, -s^T g - s^T N s / 2.
                double predictedReduction = -trialGradient[0][0] - (0.5*trialCurvature[0][0]);
                double[][] trialParameters = new double[paramCount][1];
                for (int p=0;p<trialStep.length;p++){
                    // The step is subtracted: residuals are target minus prediction, so removing
                    // the negative-gradient step moves predictions toward the targets.
                    trialParameters[p][0] = parameters[p][0] - trialStep[p][0];
                }
                
                if (isCancelled()){
                    return null;
                }
                
                //ratio of actual to predicted reduction
                pt5actual = (halfSumSquares(sourcePointsNorm, targetPointsNorm, parameters) - halfSumSquares(sourcePointsNorm, targetPointsNorm, trialParameters))/predictedReduction;
                // A trial step must reach a gain ratio of at least 0.25 and an RMS error strictly
                // below the current one; a NaN error also rejects it.
                double rms1 = rmsError(sourcePointsNorm, targetPointsNorm, trialParameters);
                if ((pt5actual < 0.25) || rms1>=error || Double.isNaN(rms1)){
                    damping /= 2.0;
                    // Each rejection halves damping; from 0.001, seven rejections in a row push it
                    // below 0.00001 and end the fit with the last accepted parameters.
                    if (damping < 0.00001){
                        break iterations;
                    }
                }
                else{
                    error = rms1;
                    // A ratio above 0.75 shows the quadratic model fits well, so the radius
                    // doubles, only while under 50, so it never exceeds 100.
                    if (pt5actual > 0.75 && damping < 50.0){
                        damping *= 2.0;
                    }
                    // The accepted trial array becomes the parameter column; the previous array is
                    // left as it was.
                    parameters = trialParameters;
                    // Stops once an accepted step changes the error by under 0.01 percent of its
                    // new value; example: 0.5 to 0.49999 is a relative change of 0.00002. prevrms
                    // is taken at the start of the outer iteration.
                    if (Math.abs((error-prevrms)/error) < 0.0001){
                        break iterations;
                    }
                }
            }//endwhile
        }//for

        double[][] H1 = new double[3][3];
        H1[0][0] = parameters[0][0];
        H1[0][1] = parameters[1][0];
        H1[0][2] = parameters[2][0];
        H1[1][0] = parameters[3][0];
        H1[1][1] = parameters[4][0];
        H1[1][2] = parameters[5][0];
        H1[2][0] = parameters[6][0];
        H1[2][1] = parameters[7][0];
        H1[2][2] = homographyScale;
        SimpleMatrix H1SM = new SimpleMatrix(H1);
        H1 = null;
        //back from normalized coordinates
        H1SM = TfromNormSM2Inv.mult(H1SM);
        // With the line above this forms T^-1 H T: the right factor scales pixel source points
        // into normalized units and the left factor scales the mapped point back to pixels.
        H1SM = H1SM.mult(TfromNormSM);
        double[][] H1out = MatrixOps.toArray(H1SM);
        H1SM = null;
        double[][] pixelParameters = new double[parameters.length][1];
        pixelParameters[0][0] = H1out[0][0];
        pixelParameters[1][0] = H1out[0][1];
        pixelParameters[2][0] = H1out[0][2];
        pixelParameters[3][0] = H1out[1][0];
        pixelParameters[4][0] = H1out[1][1];
        pixelParameters[5][0] = H1out[1][2];
        pixelParameters[6][0] = H1out[2][0];
        pixelParameters[7][0] = H1out[2][1];
        // homographyScale, sourceScale and targetScale must hold pixel values before the final
        // rmsError call, because projectSample reads them from these fields.
        homographyScale = H1out[2][2];
        
        pixelParameters[8][0] = parameters[8][0]/norm;
        pixelParameters[9][0] = parameters[9][0]/norm;
        sourceScale = sourceScale/norm;
        // k1 and k2 are copied unchanged, since the radius they multiply is a ratio of two
        // distances that scale alike.
        pixelParameters[10][0] = parameters[10][0];
        pixelParameters[11][0] = parameters[11][0];
        pixelParameters[12][0] = parameters[12][0]/norm;
        pixelParameters[13][0] = parameters[13][0]/norm;
        targetScale = targetScale/norm;
        pixelParameters[14][0] = parameters[14][0];
        pixelParameters[15][0] = parameters[15][0];

        sourcePointsNorm = null;
        targetPointsNorm = null;
        
        // Final error in pixels, computed on the original point arrays with the pixel parameters.
        error = rmsError(sourcePoints, targetPoints, pixelParameters);

        double[][] result = new double[3][];
        // Each row is sized like RadialDistortionMath.identityCoefficients and needs at least
        // twelve slots: the centre goes to slots 0 and 1 and the radius unit to slot 2. The
        // constant term, k1 and k2 go to slots 3, 5 and 7; every other slot is zero.
        result[0] = new double[RadialDistortionMath.identityCoefficients.length];
        result[0][0] = pixelParameters[8][0];
        result[0][1] = pixelParameters[9][0];
        result[0][2] = sourceScale;
        result[0][3] = 1 - pixelParameters[10][0] - pixelParameters[11][0];//1-k1-k2
        result[0][4] = 0.0d;
        result[0][5] = pixelParameters[10][0];
        result[0][6] = 0.0d;
        result[0][7] = pixelParameters[11][0];
        result[0][8] = 0.0d;
        result[0][9] = 0.0d;
        result[0][10] = 0.0d;
        result[0][11] = 0.0d;
        result[1] = new double[RadialDistortionMath.identityCoefficients.length];
        result[1][0] = pixelParameters[12][0];
        result[1][1] = pixelParameters[13][0];
        result[1][2] = targetScale;
        result[1][3] = 1 - pixelParameters[14][0] - pixelParameters[15][0];
        result[1][4] = 0.0d;
        result[1][5] = pixelParameters[14][0];
        result[1][6] = 0.0d;
        result[1][7] = pixelParameters[15][0];
        result[1][8] = 0.0d;
        result[1][9] = 0.0d;
        result[1][10] = 0.0d;
        result[1][11] = 0.0d;
        // Row 2 has a single entry, the pixel RMS error.
        result[2] = new double[]{error};
        
        return result;

    }
    
    /** compute RMS residuals for given parameters (no allocations) */
    private double rmsError(double[][] pointsp1, double[][] pointsp2, double[][] params) {
        // Divides the summed squared x and y residuals by the number of points, not coordinates,
        // so a uniform one-pixel offset in x gives 1. With no points the result is NaN. Each
        // projection overwrites the shared scratch fields.
        double sumSq = 0;
        int i = 0;
        for (int s=0;s<pointsp1.length;s++){
            projectSample(s, pointsp1, pointsp2, params);
            double rx = pointsp2[s][0] - projectedPoint[0];
            double ry = pointsp2[s][1] - projectedPoint[1];
            sumSq += rx*rx + ry*ry;
        }
        return Math.sqrt(sumSq / (i + pointsp1.length));
    }

    /** 0.5 * sum of squared reprojection residuals (scratch-free) */
    private double halfSumSquares(double[][] pointsp1, double[][] pointsp2, double[][] params) {
        // Half the squared residual sum, the cost whose actual change solve compares with
        // predictedReduction.
        double sumSq = 0;
        for (int s=0; s<pointsp1.length;s++){
            projectSample(s, pointsp1,pointsp2,params);
            double rx = pointsp2[s][0] - projectedPoint[0];
            double ry = pointsp2[s][1] - projectedPoint[1];
            sumSq = sumSq + rx*rx + ry*ry;
        }
        return 0.5d * sumSq;
    }
    
    /** fill jacobian entries for sample s, parameter p via central differences */
    private void fillJacobianEntries(int row, int p, int s,
                                    double[][] pointsp1, double[][] pointsp2, double[][] params) {
        
            // Central difference with a step relative to the parameter: a value of 200 gets delta
            // 0.002 and a zero value falls back to 1e-5. A negative value gives a negative delta,
            // which the division by 2*delta absorbs.
            if (p < paramCount) {
                double delta = params[p][0] * 1e-5;
                if (delta == 0) delta = 1e-5;
                double saved = params[p][0];

                // params is the live parameter array; the entry is perturbed in place and restored
                // below before any other column is computed.
                params[p][0] = saved + delta;
                projectSample(s,pointsp1,pointsp2,params);
                plusX = projectedPoint[0];
                plusY = projectedPoint[1];

                params[p][0] = saved - delta;
                projectSample(s,pointsp1,pointsp2,params);
                minusX = projectedPoint[0];
                minusY = projectedPoint[1];

                // Writes rows row and row+1 of the shared jacobian: the x and y derivatives of the
                // prediction for pair s.
                jacobian[row][p] = (plusX - minusX) / (2 * delta);
                jacobian[(row)+1][p] = (plusY - minusY) / (2 * delta);
                params[p][0] = saved;
            }
    }
    
    /**
    * Maps source point s through the source radial model and the homography,
    * then removes the target radial scale of target point s; the result is
    * stored in projectedPoint.
    */
    private void projectSample(int s, double[][] pointsp1, double[][] pointsp2, double[][] params){
        
        // Recomputes the constant terms from params on each call, so perturbed k1 and k2 from
        // fillJacobianEntries take effect.
        baseScale = unit - params[10][0] - params[11][0];
        baseScaleTarget = unit - params[14][0] - params[15][0];

        // Source side: the offset from the source centre is scaled by the polynomial in the
        // dimensionless radius, moving the point along its ray.
        deltaX = pointsp1[s][0] - params[8][0];
        deltaY = pointsp1[s][1] - params[9][0];
        radius = Math.sqrt((deltaX*deltaX)+(deltaY*deltaY))/sourceScale; //u_d
        radialTerm2 = params[10][0]*radius*radius;
        radialTerm4 = params[11][0]*radius*radius*radius*radius;
        radialScale = baseScale + radialTerm2 + radialTerm4; //u_u/u_d
        distortedX = radialScale*deltaX + params[8][0];
        distortedY = radialScale*deltaY + params[9][0];
           
            // Target side: the radial factor comes from the observed target point s itself, not
            // from the projected point.
            deltaXTarget = pointsp2[s][0] - params[12][0];
            deltaYTarget = pointsp2[s][1] - params[13][0];
            radiusTarget = Math.sqrt((deltaXTarget*deltaXTarget)+(deltaYTarget*deltaYTarget))/targetScale; //u_d
            radialTerm2Target = params[14][0]*radiusTarget*radiusTarget;
            radialTerm4Target = params[15][0]*radiusTarget*radiusTarget*radiusTarget*radiusTarget;
            radialScaleTarget = baseScaleTarget + radialTerm2Target + radialTerm4Target; //u_u/u_d
        
        // Homogeneous divisor for the corrected source point; a zero here makes projectedPoint
        // infinite or NaN.
        homogeneousW = params[6][0]*distortedX + params[7][0]*distortedY + homographyScale;
        // Divides the offset from the target centre by the target factor, the inverse of the
        // correction applied to target points in the seeding loop; example: a factor of 1.01 turns
        // an offset of 101 into 100.
        projectedPoint[0] = ((((params[0][0]*distortedX + params[1][0]*distortedY + params[2][0])/(homogeneousW)) - params[12][0])/radialScaleTarget) + params[12][0];
        projectedPoint[1] = ((((params[3][0]*distortedX + params[4][0]*distortedY + params[5][0])/(homogeneousW) - params[13][0])/radialScaleTarget) + params[13][0]);
        
    }
    
    /**
     * Runs on the event dispatch thread after doInBackground finishes and drops the input and work
     * arrays, so the instance holds no point data afterwards.
     */
    @Override
    public void done(){
        sourcePoints = null;
        targetPoints = null;
        jacobian = null;
        residuals = null;
        jacobianTranspose = null;
        gradientStep = null;
        gradientRow = null;
        predictedGain = null;
        normalMatrix = null;
        curvature = null;
        descentStep = null;
        normalInverse = null;
        trialStep = null;
        correctedStep = null;
        correctionDiff = null;
        trialRow = null;
        trialGradient = null;
        trialCurvature = null;
    }

    /**
     * Entry point on the worker thread; solve's result, null included, becomes the value returned
     * by get().
     */
    @Override
    protected Object doInBackground(){
        return solve();
    }
}
