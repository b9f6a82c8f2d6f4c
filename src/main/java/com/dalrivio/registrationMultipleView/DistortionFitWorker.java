/*
 * Fits a combined radial lens-distortion and planar projective model that maps source points onto
 * destination points, running as a SwingWorker background task. Both point sets are scaled by one
 * uniform factor, and a linear homography is fitted to radially pre-corrected points to seed the
 * parameters. A trust-region loop then refines eight homography entries and two radial
 * coefficients, using a numerical Jacobian and a blend of gradient and Gauss-Newton steps.
 * projectPoint is the single model evaluation behind the error, cost and Jacobian code, and it
 * writes its result and intermediates into shared fields. At the end the scale is undone and the
 * radial coefficients are returned together with the RMS error in the original coordinates.
 */
package com.dalrivio.registrationMultipleView;

import javax.swing.SwingWorker;

import org.ejml.data.SingularMatrixException;
import org.ejml.simple.SimpleMatrix;

import com.dalrivio.algebra.MatrixOperations;
import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.registrationDistortionModelling.DistortionMath;
import com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionMath;
import com.dalrivio.transformations.HomographyEstimator;

public class DistortionFitWorker extends SwingWorker{
    private double[][] srcPoints;
    private double[][] dstPoints;
    private int imageWidth;
    private int imageHeight;
    private int refWidth;
    private int refHeight;

    /**
     * Trust-region radius: it bounds the length of each trial step, is halved on every rejected
     * step, and is doubled after a very good step only while below 50, so it stays under 100.
     */
    private double damping=0.001;
    /**
     * Target spread of the destination points after scaling; ss is this value divided by the mean
     * distance.
     */
    private final double unitWeight=1.0;
    /**
     * Both counts are set to 10 in fitDistortion, so the j<paramCount guard in fillJacobianEntry
     * always passes for the loop that calls it.
     */
    private int paramCount;
    private int basisCount;

    /**
     * Per-iteration scratch matrices, reassigned on each pass of the fit and released in done().
     */
    private double[][] residuals;
    private double[][] jacobian;
    private double[][] jacobianTranspose;
    private double[][] jtResidual;
    private double[][] stepTranspose;
    private double[][] stepDotJtResidual;
    private double[][] hessian;
    private double[][] curvature;
    private double[][] gaustNewtonStep;
    private double[][] hessianInverse;
    private double[][] trialStep;
    private double[][] negatedStep;
    private double[][] stepDifference;
    private double[][] trialStepTranspose;
    private double[][] linearTerm;
    private double[][] quadraticTerm;
    private double[][] candidateParams;
    /**
     * Model outputs for a parameter nudged up and down, used by the central difference in
     * fillJacobianEntry.
     */
    private double plusX;
    private double plusY;
    private double minusX;
    private double minusY;
    /**
     * Shared output of projectPoint, overwritten on every call, so each caller reads both
     * coordinates before projecting again.
     */
    private double[] projectedPoint=new double[2];
    private double deltaX;
    private double deltaY;
    private double radialBase;
    private double radialTermK1;
    private double radialTermK2;
    private double radialScale;
    private double normalizedRadius;
    private double undistortedX;
    private double undistortedY;
    private double projectiveDenominator;
    /**
     * Image centre and half-diagonal, in scaled units during the fit and divided back to pixel
     * units before the final error is computed.
     */
    private double centerXScaled;
    private double centerYScaled;
    private double radiusScaled;
    /**
     * Bottom-right homography entry, copied from the linear fit and held fixed, since it is not
     * one of the ten optimised parameters.
     */
    private double projectiveScale;
    private int frameNumber;

    /**
     * Source and destination rows pair by index, each row needs x and y in its first two entries,
     * and dstPoints must have at least as many rows as srcPoints.
     */
    public DistortionFitWorker(double[][] srcPoints,double[][] dstPoints,int imageWidth,int imageHeight,int refWidth,int refHeight,int frameNumber){
        this.srcPoints=srcPoints;
        this.dstPoints=dstPoints;
        this.refWidth=refWidth;
        this.refHeight=refHeight;
        this.imageWidth=imageWidth;
        this.imageHeight=imageHeight;
        this.frameNumber=frameNumber;
    }

    /**
     * Returns {forward coefficients, a second array of the same length that is never assigned and
     * so holds zeros, {RMS error}}, or null on cancellation, a singular scale matrix or a failed
     * linear homography.
     */
    protected double[][] fitDistortion() {

        // With seven or fewer points, identity coefficients and a large error are returned. Eight
        // points are the minimum accepted, giving 16 residual rows for ten parameters.
        if(srcPoints.length<=7){
            return new double[][]{RadialDistortionMath.identityCoeffsShort,RadialDistortionMath.identityCoeffsShort,new double[]{99999}};//some fairly high number
        }

        // Indices 0 to 7 hold the homography entries in row-major order without the fixed
        // bottom-right one, and 8 and 9 hold the radial coefficients.
        basisCount=10;//8 + 2 radial coefficients
        paramCount=basisCount;
        double[][] params=new double[paramCount][1];
        //create scale transform:
        double ss=unitWeight/DistortionMath.meanDistance2D(dstPoints,DistortionMath.halfSize(refWidth, refHeight));
        double[] imageHalfSize=DistortionMath.halfSize(imageWidth, imageHeight);

        // Kept as a matrix so the fitted homography can be conjugated back into original
        // coordinates at the end.
        SimpleMatrix s=new SimpleMatrix(new double[][]{
                {ss,  0,   0},
                {0,   ss,  0},
                {0,   0,   1.0}
        });

        double[][] srcHomogeneous=new double[srcPoints.length][3];
        for(int i=0;i<srcPoints.length;i++){
            srcHomogeneous[i][0]=srcPoints[i][0];
            srcHomogeneous[i][1]=srcPoints[i][1];
            srcHomogeneous[i][2]=1.0;
        }
                // Homogeneous rows are passed through the scale matrix, so rows keep three
                // entries, which rmsError and costFunction rely on when they count entries.
                double[][] srcScaled = MatrixUtils2.multiplyRowsByMatrix(new double[][]{
                    {ss,0.0,0.0},
                    {0.0,ss,0.0},
                    {0.0,0.0,1.0}
                },
                        srcHomogeneous);

        SimpleMatrix src=null;

        SimpleMatrix dst=null;

            // Centre and radius are scaled with the points, so the normalised radius of each point
            // is unchanged by ss.
            centerXScaled=ss*imageHalfSize[0];
            centerYScaled=ss*imageHalfSize[1];
            radiusScaled=ss*DistortionMath.halfDiagonal(imageWidth, imageHeight);



        SimpleMatrix sInverse;
        // A zero ss makes s singular, and the fit then returns null.
        try {
            sInverse = s.invert();
        }catch(SingularMatrixException ex){
            return null;
        }

        double[][] dstHomogeneous=new double[dstPoints.length][3];
        for(int i=0;i<dstPoints.length;i++){
            dstHomogeneous[i][0]=dstPoints[i][0];
            dstHomogeneous[i][1]=dstPoints[i][1];
            dstHomogeneous[i][2]=1.0;
        }
        double[][] dstScaled = MatrixUtils2.multiplyRowsByMatrix(new double[][]{
                        {ss,0.0,0.0},
                        {0.0,ss,0.0},
                        {0.0,0.0,1.0}
                },
                dstHomogeneous);

        //initial radial coefficients
        params[8][0]=0.0001;
        params[9][0]=-0.0001;
        // With k1=0.0001 and k2=-0.0001 the base is 1.0. At normalised radius 1 the scale is
        // 1+0.0001-0.0001=1, and at radius 0.5 it is 1+0.000025-0.00000625=1.00001875, so the seed
        // distortion is nearly identity.
        radialBase=1.0-params[8][0]-params[9][0];

        //pre-correct the distortion:

        double[][] srcLinear=new double[srcPoints.length][2];
        double[][] dstLinear=new double[dstPoints.length][2];
        // Loops over the source count for both arrays, applying the seed radial correction so the
        // linear homography starts from the same model projectPoint evaluates.
        for(int i=0;i<srcPoints.length;i++){
            deltaX=srcScaled[i][0]-centerXScaled;
            deltaY=srcScaled[i][1]-centerYScaled;
            normalizedRadius=Math.sqrt(deltaX*deltaX+deltaY*deltaY)/radiusScaled;
            radialTermK1=params[8][0]*normalizedRadius*normalizedRadius;
            radialTermK2=params[9][0]*normalizedRadius*normalizedRadius*normalizedRadius*normalizedRadius;
            radialScale=radialBase+radialTermK1+radialTermK2;
            srcLinear[i][0]=radialScale*deltaX+centerXScaled;
            srcLinear[i][1]=radialScale*deltaY+centerYScaled;
            dstLinear[i][0]=dstScaled[i][0];
            dstLinear[i][1]=dstScaled[i][1];
        }

        double[][] h=new double[3][3];
        // Without a linear estimate there is no starting point for the nonlinear fit, so the
        // method returns null.
        if(!HomographyEstimator.estimateHomography(srcLinear,dstLinear,h,null,null,null,new double[8])){
            return null;
        }
        srcLinear=null;
        dstLinear=null;

        //assign initial values from linear fit:

        params[0][0]=h[0][0];
        params[1][0]=h[0][1];
        params[2][0]=h[0][2];
        params[3][0]=h[1][0];
        params[4][0]=h[1][1];
        params[5][0]=h[1][2];
        params[6][0]=h[2][0];
        params[7][0]=h[2][1];
        projectiveScale=h[2][2];
       h=null;

        //trust region minimization:
        double newError=rmsError(srcScaled,dstScaled,params);
        if(isCancelled()){
            return null;
        }
        int iterationCount=0;
        fitLoop:
        while(iterationCount<10000){
            if(isCancelled()){
                return null;
            }
            double oldError=newError;
            //  compute error vector
            residuals=new double[srcScaled.length*2][1];
            for(int i=0;i<srcScaled.length;i++){
                //    r[k] = y[k] - f(t[k]; p[k])
                projectPoint(i,srcScaled,params);//projectedPoint is a double array of 2 values: x and y
                residuals[i*2][0]=dstScaled[i][0]-projectedPoint[0];
                residuals[i*2+1][0]=dstScaled[i][1]-projectedPoint[1];
            }

            if(isCancelled()){
                return null;
            }
            // compute Jacobian
            jacobian=new double[srcScaled.length*2][paramCount];
            for(int i=0;i<srcScaled.length;i++){
                if(isCancelled()){
                    return null;
                }
                int ri=i*2;
                // Each point contributes rows ri and ri+1 for every parameter column.
                for(int j=0;j<basisCount;j++){
                    fillJacobianEntry(ri,j,i,srcScaled,params);
               }
            }
            if(isCancelled()){
                return null;
            }
            jacobianTranspose=MatrixUtils2.transpose(jacobian);

            // jtResidual is the Jacobian-transpose times residual vector, g, that drives every
            // step below.
            jtResidual=MatrixOperations.multiplyChecked(jacobianTranspose,residuals,null,false,false,true);

            stepTranspose=MatrixUtils2.transpose(jtResidual);
            // g'g is the numerator of the step length along g.
            stepDotJtResidual=MatrixOperations.multiplyChecked(stepTranspose, jtResidual, null, false, false, true);

            //compute approximate Hessian
            hessian=MatrixOperations.multiplyChecked(jacobian,null,jacobianTranspose,true,false,true);
            //curvature along the gradient
            curvature=MatrixOperations.multiplyChecked(stepTranspose, MatrixOperations.multiplyChecked(hessian,jtResidual,null,false,false,true), null, false, false, true);
            //find minimum distance hStep to the valley of the cost function as determined by the first two terms of a Taylor series
            gaustNewtonStep=new double[params.length][1];
            for(int i=0;i<params.length;i++) {
                // The step length along g is g'g divided by the curvature g'Hg, the minimiser of
                // the quadratic model along that line. For example, g'g=4 and g'Hg=8 give a step
                // of -0.5*g.
                gaustNewtonStep[i][0]=-(stepDotJtResidual[0][0]/curvature[0][0])*jtResidual[i][0];
                //no curvature along the gradient: take no step
                if(curvature[0][0]==0.){
                    gaustNewtonStep[i][0]=0.;
                }
            }
            //Trust Region Subproblem Concept:
            double stepNorm=DistortionMath.norm2D(gaustNewtonStep);

            boolean spdHessian=true;
            //Find an inverse for the approximate Hessian:
            hessianInverse=MatrixUtils2.invert(hessian);
            if(hessianInverse==null){
                spdHessian=false;
            }
            trialStep=new double[params.length][1];

            double reductionRatio=0.;
            // Repeats with a shrinking radius only while the ratio stays below 0.25. A rejection
            // with a ratio at or above 0.25 leaves this loop, and the outer loop recomputes at the
            // same parameters with the smaller radius.
            while(reductionRatio<0.25) {
                if(spdHessian) {
                    // determine Gauss-Newton step
                    negatedStep=MatrixOperations.multiplyChecked(hessianInverse,jtResidual,null,false,false,true);
                    for(int i=0;i<params.length;i++){
                        negatedStep[i][0]=-negatedStep[i][0];
                    }

                    if(isCancelled()){
                        return null;
                    }
                    // When the gradient step alone is at least as long as the radius, it is scaled
                    // down to length damping, for example stepNorm 0.004 and damping 0.001 give
                    // factor 0.25.
                    if(stepNorm>=damping){
                        double factor=damping/stepNorm;
                        for(int i=0;i<params.length;i++){
                            trialStep[i][0]=factor*gaustNewtonStep[i][0];
                        }
                    }else{

                        stepDifference= new double[params.length][1];
                        for(int i=0;i<params.length;i++){
                            stepDifference[i][0]=negatedStep[i][0]-gaustNewtonStep[i][0];
                        }
                        double dot2 = DistortionMath.norm2D(stepDifference);
                        // The step moves from the gradient step towards the Gauss-Newton step in
                        // proportion to the spare radius. With damping 0.001, stepNorm 0.0004 and
                        // dot2 0.002 the factor is 1.3, adding 0.3 of the difference. The cap at 2
                        // stops at the Gauss-Newton step itself.
                        double factor=1.0+(damping-stepNorm)/dot2;
                        if (factor > 2.0) {
                            factor = 2.0;
                        }
                        for(int i=0;i<params.length;i++){
                            trialStep[i][0]=gaustNewtonStep[i][0]+(factor-1.0)*stepDifference[i][0];
                        }
                    }
                }else{
                    //no Hessian inverse: use the gradient step only

                    if(isCancelled()){
                        return null;
                    }

                    if(stepNorm>=damping){
                        double fakdam=damping/stepNorm;
                        for(int i=0;i<params.length;i++){
                            trialStep[i][0]=fakdam*gaustNewtonStep[i][0];
                        }
                    }else{
                        // Inside the radius and without a Hessian inverse, the full gradient step
                        // is taken.
                        double factor=1.;
                        for(int i=0;i<params.length;i++){
                            trialStep[i][0]=factor*gaustNewtonStep[i][0];
                        }
                    }
                }
                // compute predicted reduction -step'*g-0.5*step'*H*step
                trialStepTranspose=MatrixUtils2.transpose(trialStep);
                linearTerm=MatrixOperations.multiplyChecked(trialStepTranspose,jtResidual,null,false,false,true);
                quadraticTerm=MatrixOperations.multiplyChecked(trialStepTranspose,MatrixOperations.multiplyChecked(hessian,trialStep,null,false,false,true),null,false,false,true);
                // The quadratic model's predicted decrease is the denominator of the reduction
                // ratio.
                double predictionError = -linearTerm[0][0]-0.5*quadraticTerm[0][0];
                candidateParams=new double[params.length][params[0].length];
                for(int i=0;i<trialStep.length;i++){
                    // Steps are subtracted, matching the sign convention of the residuals as
                    // measured minus projected.
                    candidateParams[i][0]=params[i][0]-trialStep[i][0];
                }
                if(isCancelled()){
                    return null;
                }
                // Ratio of actual to predicted cost decrease. Values near 1 mean the quadratic
                // model is trusted over this radius.
                reductionRatio=(costFunction(srcScaled,dstScaled,params)-costFunction(srcScaled,dstScaled,candidateParams))/predictionError;
                double candidateError = rmsError(srcScaled,dstScaled,candidateParams);
                // A step is rejected for a poor ratio, no RMS improvement or NaN error. From 0.001
                // it takes seven halvings, reaching 0.0000078125, to fall below 0.00001 and end
                // the fit.
                if( reductionRatio<0.25 || candidateError >= newError || Double.isNaN(candidateError)) {
                    damping /= 2;
                    if (damping < 0.00001) {
                        break fitLoop;
                    }
                }else{
                    newError=candidateError;
                    //enlarge the trust region after a very good step:
                    if(reductionRatio>0.75&&damping<50.0){
                        damping*=2.0;
                    }
                    params=candidateParams;
                    // Stops once an accepted step changes the RMS error by less than 0.01 percent
                    // of the new error.
                    double absError = Math.abs((newError-oldError)/newError);
                    if(absError<0.0001){
                        break fitLoop;
                    }

                }
            }

            iterationCount++;
        }

        double[][] P=new double[3][3];

        P[0][0]=params[0][0];
        P[0][1]=params[1][0];
        P[0][2]=params[2][0];
        P[1][0]=params[3][0];
        P[1][1]=params[4][0];
        P[1][2]=params[5][0];
        P[2][0]=params[6][0];
        P[2][1]=params[7][0];
        P[2][2]=projectiveScale;

        //done - remove scale transform
        SimpleMatrix xformG=sInverse.mult(new SimpleMatrix(P)).mult(s);
        sInverse=null;//clear scratch value
        sInverse=null;

        double[][] newParams=MatrixUtils2.toDoubleArray2D(xformG);


        double[][] unscaledParams=new double[params.length][1];
        unscaledParams[0][0]=newParams[0][0];
        unscaledParams[1][0]=newParams[0][1];
        unscaledParams[2][0]=newParams[0][2];
        unscaledParams[3][0]=newParams[1][0];
        unscaledParams[4][0]=newParams[1][1];
        unscaledParams[5][0]=newParams[1][2];
        unscaledParams[6][0]=newParams[2][0];
        unscaledParams[7][0]=newParams[2][1];
        projectiveScale=newParams[2][2];
        // These divisions must precede the final rmsError call, which reads the same fields
        // through projectPoint.
        centerXScaled/=ss;
        centerYScaled/=ss;
        radiusScaled/=ss;
        // The radial coefficients carry over unchanged because the normalised radius is a ratio of
        // lengths and is unaffected by uniform scaling.
        unscaledParams[8][0]=params[8][0];
        unscaledParams[9][0]=params[9][0];

        // Evaluated on the original points with the unscaled homography and pixel-unit centre and
        // radius, so the error is in input coordinate units.
        double finalError = rmsError(srcPoints,dstPoints,unscaledParams);

        srcPoints =null;
        dstPoints=null;
        int paramLen=RadialDistortionMath.identityCoeffsShort.length;
        double[] finalParams=new double[paramLen];
        double[] finalParamsInverse=new double[paramLen];
        // Centre x, centre y and radius come first, followed by the polynomial terms, and the
        // array length comes from the identity coefficient layout.
        finalParams[0]=centerXScaled;
        finalParams[1]=centerYScaled;
        finalParams[2]=radiusScaled;

        // The constant term keeps the radial scale at 1 at normalised radius 1, as in
        // projectPoint.
        finalParams[3]=1.0-unscaledParams[8][0]-unscaledParams[9][0];
        finalParams[4]=0.0;
        finalParams[5]=unscaledParams[8][0];
        finalParams[6]=0.0;
        finalParams[7]=unscaledParams[9][0];
        finalParams[8]=0.0;
        finalParams[9]=0.0;
        finalParams[10]=0.0;
        finalParams[11] = 0.0;
        params=null;
        return new double[][]{finalParams,finalParamsInverse,new double[]{finalError}};
    }

    /**
     * Each point's squared distance is added once per entry in its row, and n grows by the same
     * count, so the repetition cancels. With three-entry rows, d^2 is added three times while n
     * rises by three.
     */
    private double rmsError(double[][] srcPointsScaled,double[][] dstPointsScaled,double[][] params){
        double rmsError=0.0;
        int n = 0;
        for( int i = 0; i < srcPointsScaled.length; i++ ){
            for(int j=0;j<srcPointsScaled[i].length;j++){
                projectPoint(i,srcPointsScaled,params);
                double dx = dstPointsScaled[i][0]-projectedPoint[0];
                double dy = dstPointsScaled[i][1]-projectedPoint[1];
                rmsError += dx*dx+dy*dy;
            }
            n+=srcPointsScaled[i].length;
        }

        // An empty point set gives n=0 and a NaN result. fitDistortion rejects such input before
        // calling this.
        return Math.sqrt(rmsError/n);
    }
    /**
     * Half the summed squared residuals, with each point counted once.
     */
    private double costFunction(double[][] srcPointsScaled,double[][] dstPointsScaled,double[][] params){
        double f = 0.0;
        for( int i = 0; i < srcPointsScaled.length; i++ ){
            for(int j=0;j<srcPointsScaled[i].length;j++){
                projectPoint(i,srcPointsScaled,params);
                double dx = dstPointsScaled[i][0]-projectedPoint[0];
                double dy = dstPointsScaled[i][1]-projectedPoint[1];
                f += (dx*dx+dy*dy)/srcPointsScaled[i].length;
            }
        }
        return 0.5 * f;
    }

    /**
     * Fills rows i and i+1 of column j by central differences for the point at i1. It temporarily
     * changes params in place and restores the entry before returning.
     */
    private void fillJacobianEntry(int i, int j,int i1,double[][] srcPointsScaled,double[][] params){
        if(j<paramCount) {
            // The relative step is 0.00001 of the parameter, for example 2e-5 for a value of 2.0.
            // A zero parameter falls back to an absolute step, and a negative parameter gives a
            // negative step that the division handles.
            double step=params[j][0]*0.00001;
            if (step == 0.) {
                step=0.00001;
            }
            double param=params[j][0];
            params[j][0]=params[j][0]+step;
            projectPoint(i1,srcPointsScaled,params);
            plusX = projectedPoint[0];
            plusY = projectedPoint[1];
            params[j][0]=param-step;
            projectPoint(i1,srcPointsScaled,params);
            minusX = projectedPoint[0];
            minusY =projectedPoint[1];
            jacobian[i][j]=(plusX-minusX)/(2.0*step);
            jacobian[i+1][j]=(plusY-minusY)/(2.0*step);
            params[j][0]=param;
        }
    }
    //transfer
    private void projectPoint(int index,double[][] srcPointsScaled,double[][] params){
        radialBase=1.0-params[8][0]-params[9][0];
        deltaX=(srcPointsScaled[index][0]-centerXScaled);
        deltaY=(srcPointsScaled[index][1]-centerYScaled);
        normalizedRadius=Math.sqrt(deltaX*deltaX+deltaY*deltaY)/radiusScaled;
        radialTermK1=params[8][0]*normalizedRadius*normalizedRadius;
        radialTermK2=params[9][0]*normalizedRadius*normalizedRadius*normalizedRadius*normalizedRadius;
        radialScale=radialBase+radialTermK1+radialTermK2;
        undistortedX = radialScale*deltaX+centerXScaled;
        undistortedY = radialScale*deltaY+centerYScaled;
        // A denominator of zero gives infinite or NaN coordinates, which the NaN check in the fit
        // loop rejects.
        projectiveDenominator = params[6][0]*undistortedX+params[7][0]*undistortedY+projectiveScale;
        projectedPoint[0] = (params[0][0]*undistortedX+params[1][0]*undistortedY+params[2][0])/projectiveDenominator;
        projectedPoint[1] = (params[3][0]*undistortedX+params[4][0]*undistortedY+params[5][0])/projectiveDenominator;

    }

/**
 * SwingWorker calls this on the event dispatch thread after the background fit ends, and it drops
 * the scratch matrices so they can be reclaimed while the worker is still referenced.
 */
@Override
    public void done(){
        jacobian=null;
        residuals=null;
        jacobianTranspose=null;
        jtResidual=null;
        stepTranspose=null;
        stepDotJtResidual=null;
        hessian=null;
        curvature=null;
        gaustNewtonStep=null;
        hessianInverse=null;
        trialStep=null;
        negatedStep=null;
        stepDifference=null;
        trialStepTranspose=null;
        linearTerm=null;
        quadraticTerm=null;
        candidateParams=null;
    }

    /**
     * Runs on the worker thread, and the array or null it returns is what SwingWorker.get()
     * yields.
     */
    @Override
    protected Object doInBackground(){
        return fitDistortion();
    }
}
