/*
 * Fits per-image camera parameters for a pair of views with a trust-region dogleg least-squares
 * loop, using the point pairs of the first view entry and the radial distortion coefficients in
 * the two parameter arrays. solve maps images to parameter blocks of four values (a scale and
 * three rotation angles) and seeds the rotations from a bounded homography between the distorted
 * grids. It then repeatedly builds residuals and a central-difference Jacobian, forms normal
 * equations, and tries Cauchy, Gauss-Newton or blended steps until the error stops improving.
 * projectPoint is the model: it reads indexA and indexB and writes shared fields (the model
 * homography and predicted coordinates) that the error and Jacobian helpers read back. The result
 * is one 3x3 matrix per image plus the final RMS error and the feature count.
 */
package com.dalrivio.registrationMultipleView;

import com.dalrivio.algebra.CholeskySolver;
import com.dalrivio.algebra.MatrixInverter;
import com.dalrivio.algebra.MatrixOperations;
import com.dalrivio.algebra.MatrixUtils;
import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.algebra.SolverMath;
import com.dalrivio.algebra.VectorMath;
import com.dalrivio.projections.ProjectionMatrix;
import com.dalrivio.registration.FrameRegistrar;
import com.dalrivio.registration.HomographySolver;
import com.dalrivio.registrationDistortionModelling.DistortionMath;
import com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionMath;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * solve mutates the scratch matrices, indices and trust radius held as instance fields, so
 * concurrent calls on one instance would share them.
 */
public class MultiViewDistortionSolver implements Callable {
    private final Object[][] views;
    private final int viewIndex;
    private final double[][] initialMatrixA, initialMatrixB;
    private final double[]paramsA, paramsB;
    /**
     * Current trust-region radius: it halves on each rejected step and grows on good ones, and as
     * a field it carries over if solve runs again on the same instance.
     */
    private double trustRadius=0.001;
    /**
     * Inverse squared normalising radius from params[2], so a point whose distance from the centre
     * equals params[2] gets r2 = 1 in projectPoint.
     */
    final double invScaleSqA;
    final double invScaleSqB;
    /**
     * Set in solve; numericJacobian skips any parameter index at or beyond paramCount.
     */
    private int paramCount;
    private int blockSize;
    /**
     * Zero-based parameter blocks of the two images named in views[0]; projectPoint reads them, so
     * every error helper reassigns them first.
     */
    private int indexA,indexB;
    /**
     * Outputs of projectPoint, overwritten on every call.
     */
    private double predictedX, predictedY;
    private final double[][] scaleMatrix=new double[3][3];
    private final double[][] translationMatrix=new double[3][3];
    private final double[][] translationInverse=new double[3][3];
    private final double[][] rotationXMatrix=new double[3][3];
    private final double[][] rotationYMatrix=new double[3][3];
    private final double[][] rotationZMatrix=new double[3][3];
    private final double[][] combinedRotation=new double[3][3];
    /**
     * Written by the homography solver in solve and read once to seed rotations, then overwritten
     * by every projectPoint call with the current model homography.
     */
    private final double[][] jacobianMatrix=new double[3][3];
    private double[]centerB,centerA;
    private double centerBX,centerBY,centerAX,centerAY;
    /**
     * Coefficients come from indices 5 and 7, and baseWeight = 1 - k1 - k2 makes the factor
     * baseWeight + k1·r2 + k2·r2² equal 1 at r2 = 1; for k1 = 0.1, k2 = 0.02 it is 0.88 + 0.1 +
     * 0.02 = 1.0.
     */
    private final double radialK1A, radialK2A, radialK1B, radialK2B;
    private final double baseWeightA,baseWeightB;

    public MultiViewDistortionSolver(Object[][]views,int viewIndex, double[][]initialMatrixA,double[][]initialMatrixB, double[]paramsA, double[]paramsB) {
        this.views=views;
        this.viewIndex=viewIndex;
        this.initialMatrixA=initialMatrixA;
        this.initialMatrixB=initialMatrixB;
        this.paramsA=paramsA;
        this.paramsB=paramsB;
        radialK1A = this.paramsA[5];
        radialK2A = this.paramsA[7];
        radialK1B = this.paramsB[5];
        radialK2B = this.paramsB[7];
        baseWeightA = 1.0 - radialK1A - radialK2A;
        baseWeightB = 1.0 - radialK1B - radialK2B;
        // Only the fixed entries are set here; projectPoint fills the varying ones each call and
        // the rest stay zero.
        scaleMatrix[2][2]=1;
        translationMatrix[2][2]=1;
        rotationXMatrix[0][0]=1;
        rotationYMatrix[1][1]=1;
        rotationZMatrix[2][2]=1;
        invScaleSqA = 1.0/(this.paramsA[2]*this.paramsA[2]);
        invScaleSqB = 1.0/(this.paramsB[2]*this.paramsB[2]);
    }

    public Object[] solve() {
        // imgToParamIdx gives each image a one-based parameter block, 0 meaning no free block; the
        // loops below cover images 0..numImages.
        Object[] indexMap = FrameRegistrar.computeFrameIndexMapping(views, viewIndex);
        int[] imgToParamIdx = (int[]) indexMap[0];
        int numFreeParams = (Integer) indexMap[1];
        int numImages = (Integer) indexMap[2];
        int numFeatures=0;

        // Any view with fewer than 7 pairs ends the solve at once with identity coefficients and a
        // sentinel error of 99999.0; the count returned then covers only the views summed so far.
        for(int i=0;i<views.length;i++) {
            numFeatures+=((double[][])views[i][6]).length;
            if(((double[][])views[i][6]).length<7){
                double[][] coeffs=new double[numImages+1][];
                for(int k=0;k<=numImages;k++)coeffs[k]=RadialDistortionMath.identityCoeffsShort;
                return new Object[]{coeffs,null,null,99999.0,numFeatures};
            }
        }

        blockSize=4;
        // Blocks hold four values, but the count is trimmed to (numFreeParams-1)*4+1, e.g. 2 free
        // blocks give 5 parameters, so the highest block keeps only its scale in range.
        paramCount=(numFreeParams-1)*blockSize+1;

        double[] params, rhs, hessianGrad, p, q, paramsDelta, step, hessianStep, doglegDiff;
        double[][] AtA;

        rhs=new double[paramCount];
        AtA=new double[paramCount][paramCount];
        hessianGrad=new double[paramCount];
        p=new double[paramCount];
        q=new double[paramCount];
        paramsDelta=new double[paramCount];
        step=new double[paramCount];
        hessianStep=new double[paramCount];
        doglegDiff=new double[paramCount];

        // Needs more features than parameters; otherwise the same five-entry fallback is returned.
        if(numFeatures<=paramCount){
            double[][] coeffs=new double[numImages+1][];
            for(int k=0;k<=numImages;k++)coeffs[k]=RadialDistortionMath.identityCoeffsShort;
            return new Object[]{coeffs,null,null,99999.0,numFeatures};
        }

        params=new double[paramCount];
        // Only views[0] supplies the points and image sizes used in the fit; other views only
        // count toward numFeatures.
        double[][] gridA=(double[][])views[0][6],gridBRef=(double[][])views[0][7];
        indexA=imgToParamIdx[(Integer)views[0][1]]-1;
        indexB=imgToParamIdx[(Integer)views[0][0]]-1;

        centerA=DistortionMath.halfSize((Integer)views[0][2],(Integer)views[0][3]);
        centerB=DistortionMath.halfSize((Integer)views[0][4],(Integer)views[0][5]);
        int n = gridA.length;

        // Two residual rows (x and y) per pair; J and dq are sized for all features, but only the
        // first 2n rows are filled and accumulated.
        int measurements=2*n;
        centerAX=centerA[0]; centerAY=centerA[1]; centerBX=centerB[0]; centerBY=centerB[1];
        double[] px=new double[n],py=new double[n],qx=new double[n],qy=new double[n];
        for(int i = 0; i < n; i++) {
            px[i] = gridA[i][0];
            py[i] = gridA[i][1];
            qx[i] = gridBRef[i][0];
            qy[i] = gridBRef[i][1];
        }
        double[] px2=new double[n],py2=new double[n],qx2=new double[n],qy2=new double[n];
        // Grid A points get paramsB distortion and grid B points get paramsA, the same pairing
        // projectPoint uses.
        RadialDistortionMath.distortPoints(n, paramsB, px, py, px2, py2);
        RadialDistortionMath.distortPoints(n, paramsA, qx, qy, qx2, qy2);

        double[] dq = new double[numFeatures*2];
        double[][] J = new double[numFeatures*2][paramCount];

        double[][] homographyRowsA=new double[n*2][8];
        double[] homographyRhsA=new double[n*2];
        double[][] homographyRowsB=new double[n*2][8];
        double[] homographyRhsB=new double[n*2];
        double[] homographySolution=new double[8];
        int[] homographyPivots=new int[8];
        double[] candidateParams=new double[8];
        // A false result ends the solve with null; on success jacobianMatrix is consumed below to
        // derive the initial rotation.
        boolean fallback=HomographySolver.solveBoundedHomographyRows(n, px2, py2, qx2, qy2, homographyRowsA, homographyRhsA, jacobianMatrix, candidateParams, homographyRowsB, homographyRhsB, homographySolution, homographyPivots);
        if (!fallback) return null;

        double[][] XBufA =new double[3][6];
        // invLeft ends as the inverse of initialMatrixA, and the rotation estimate is invLeft
        // times the homography times initialMatrixB.
        double[][] invLeft=MatrixUtils2.invert(initialMatrixA);
        MatrixInverter.invertGaussJordan(initialMatrixA,XBufA,invLeft);
        double[][] XMatrixBuffer=new double[3][3];
        MatrixOperations.multiply3x3Into(invLeft,jacobianMatrix,initialMatrixB,XMatrixBuffer);
        // The viewIndex block gets only its scale, or twice views[0][4] without a matrix; every
        // other block gets angles from the projected estimate and a scale from initialMatrixB or
        // twice views[0][2].
        for(int imgIdx=0;imgIdx<imgToParamIdx.length;imgIdx++){
            int pIdx=imgToParamIdx[imgIdx]-1;
            if(pIdx>=0){
                double[][] pts=null,raw=null;

                if(imgIdx==viewIndex){
                    if(initialMatrixA==null)params[blockSize*pIdx]=2*(Integer)views[0][4];
                    else params[blockSize*pIdx]= initialMatrixA[0][0];
                }else{
                    double[] rProj;
                    if(XMatrixBuffer==null){
                        XMatrixBuffer= MatrixUtils2.identity(3);
                        rProj= ProjectionMatrix.project(MatrixUtils2.identity(3),true);
                    }
                    else{
                        rProj= ProjectionMatrix.project(XMatrixBuffer,true);
                    }
                    params[1+blockSize*pIdx]=rProj[0];
                    params[2+blockSize*pIdx]=rProj[1];
                    params[3+blockSize*pIdx]=rProj[2];

                    if(initialMatrixB==null){
                        params[0+blockSize*pIdx]=2*(Integer)views[0][2];
                    }else params[0+blockSize*pIdx]= initialMatrixB[0][0];
                }
                pts=null; raw=null;
            }
        }

        // Baseline RMS for the first acceptance test and the convergence check.
        double rmsErrorPrevious=rmsError(n,px,py,qx,qy,params,views,imgToParamIdx);
        double[][] qr_Q=new double[paramCount][paramCount];
        double[] cholWorkA=new double[paramCount];
        double[] cholWorkB=new double[paramCount];
        double[] XIntoGradNeg=new double[paramCount];
        double[] paramsReduced=new double[paramCount];
        double[][] AtAReduced=new double[paramCount][paramCount];
        double[] xGNoGrad=new double[paramCount];
        double[] model=new double[paramCount];
        double[] results=new double[2];

        double pNorm,qNorm, curvature, coeffA;
        int iterations=0;

        // Each pass relinearises after an accepted step; iterations counts only those, so rejected
        // trial steps do not use up the 10000 limit.
        iterationLoop:
        while (iterations<10000) {
            // Interruption abandons the fit and returns null.
            if (Thread.currentThread().isInterrupted()) return null;
            double previous=rmsErrorPrevious;
            int rowOffset=0;
            indexA=imgToParamIdx[(Integer)views[0][1]]-1;
            indexB=imgToParamIdx[(Integer)views[0][0]]-1;

            // Residuals are observed minus predicted for each of the n pairs.
            for(int offset=0;offset<n;offset++) {
                int loc = 2 * (rowOffset + offset);
                dq[loc] = 0;
                dq[loc +1] = 0;
                Arrays.fill(J[loc],0);
                Arrays.fill(J[loc +1],0);
                projectPoint(px[offset], py[offset], qx[offset], qy[offset],params);
                dq[loc] = qx[offset] - predictedX;
                dq[loc +1] = qy[offset] - predictedY;
            }
            rowOffset+=n;

            int offset1=0;
            indexA=imgToParamIdx[(Integer)views[0][1]]-1;
            indexB=imgToParamIdx[(Integer)views[0][0]]-1;
            // Only the columns of the two images' blocks are filled; columns past paramCount are
            // skipped inside numericJacobian.
            for(int feature=0;feature<n;feature++) {
                int loc1=2*(offset1+feature);
                for(int block=0;block<blockSize;block++){
                    numericJacobian(loc1,block+indexA*blockSize,px[feature], py[feature], qx[feature], qy[feature],params,J);
                    numericJacobian(loc1,block+indexB*blockSize,px[feature], py[feature], qx[feature], qy[feature],params,J);
                }
            }
            offset1+=n;

            MatrixUtils.accumulateNormalEquations(measurements,paramCount,J,dq,AtA,rhs);

            // Cauchy step along the gradient
            pNorm=VectorMath.dot(rhs,rhs);
            VectorMath.multiply(AtA,rhs,hessianGrad);
            curvature=VectorMath.dot(rhs,hessianGrad);
            qNorm=0;
            // Zero curvature leaves the Cauchy step and qNorm at zero.
            if(curvature==0){
                Arrays.fill(p,0);
                Arrays.fill(q,0);
            }
            else{
                // coeffA = g·g / gᵀAg minimises the quadratic model along rhs, and q equals AtA·p;
                // signs are negated because trial parameters are params - step. For rhs (1,0) and
                // AtA diag(2,1): coeffA 0.5, p (-0.5,0), q (-1,0), qNorm 0.5.
                coeffA=pNorm/curvature;
                for(int index=0;index<paramCount;index++){
                    p[index]=-coeffA*rhs[index];
                    q[index]=-coeffA*hessianGrad[index];
                }
                // For coeffA >= 0 this equals the norm of p without another pass; negative
                // curvature uses DistortionMath.norm instead.
                if(coeffA>=0)qNorm=coeffA*Math.sqrt(pNorm);
                else qNorm=DistortionMath.norm(p);
            }

            // paramsReduced is multiplied into the solution later to bring it back to parameter
            // units.
            SolverMath.buildJacobiPreconditioner(paramCount,AtA,rhs,paramsReduced,AtAReduced,xGNoGrad);

            for(int i=0;i<paramCount;i++){
                XIntoGradNeg[i]=-xGNoGrad[i];
            }
            // When the Cholesky solve fails, the inner loop uses only the Cauchy step.
            boolean successful= CholeskySolver.solveNormalEquations(AtAReduced,XIntoGradNeg,qr_Q,cholWorkA,cholWorkB,model);

            // Half sum of squared residuals at the current parameters; the actual reduction is
            // measured against it.
            double objectiveOld =halfSquaredError(n,px,py,qx,qy,params,views,imgToParamIdx);
            double modelNorm=Double.MAX_VALUE;
            // Starting at 0 lets the first pass into the step code; once a step is accepted (ratio
            // >= 0.25), the next pass relinearises instead.
            double previousConvergence=0;

            while(true){
                if(!(previousConvergence<0.25)){
                    iterations++;
                    continue iterationLoop;
                }
                // dogleg step inside the trust region
                if(successful) {
                    for(int index3=0;index3<paramCount;index3++){
                        paramsDelta[index3]= model[index3]*paramsReduced[index3];
                    }
                    modelNorm=DistortionMath.norm(paramsDelta);
                    // The full Gauss-Newton step fits inside the radius; -rhs stands for AtA times
                    // this step in the model reduction.
                    if(modelNorm<=trustRadius){
                        System.arraycopy(paramsDelta,0,step,0,paramCount);
                        for(int i=0;i<paramCount;i++){
                            hessianStep[i]=-rhs[i];
                        }
                    }
                    else if (qNorm>=trustRadius){
                        double stepScale=trustRadius/qNorm;
                        for(int index1=0;index1<paramCount;index1++){
                            step[index1]=stepScale*p[index1];
                            hessianStep[index1]=stepScale*q[index1];
                        }
                    }
                    else{
                        for(int i=0;i<paramCount;i++){
                            doglegDiff[i]=paramsDelta[i]-p[i];
                        }
                        double blend =SolverMath.lineSearchStep(p,doglegDiff,trustRadius);
                        for(int index1=0;index1<paramCount;index1++){
                            step[index1]=(1- blend)*p[index1]+ blend *paramsDelta[index1];
                            hessianStep[index1]=(1- blend)*q[index1]- blend *rhs[index1];
                        }
                    }
                }
                else{
                    // Without a Gauss-Newton step it uses the Cauchy step, shortened to the radius
                    // only when longer.
                    double id3=1;
                    if(qNorm>trustRadius){
                        id3=trustRadius/qNorm;
                    }
                    for(int index2=0;index2<paramCount;index2++){
                        step[index2]=id3*p[index2];
                        hessianStep[index2]=id3*q[index2];
                    }
                }
                // Predicted reduction of the quadratic model for an update of -step: -step·rhs - ½
                // step·(AtA·step).
                double modelDerivativeAtStep=-VectorMath.dot(step,rhs)-0.5*VectorMath.dot(step,hessianStep);
                for(int i=0;i<paramCount;i++){
                    candidateParams[i]=params[i]-step[i];
                }
                computeErrors(n,px,py,qx,qy,candidateParams,views,imgToParamIdx,results);
                double objectiveNew=results[0];
                double rmsErrorNew=results[1];

                // ratio of actual to predicted reduction
                previousConvergence =(objectiveOld -objectiveNew)/(modelDerivativeAtStep);

                // Rejected when the model predicted poorly, the RMS did not strictly drop, or it
                // is NaN. From 0.001, seven straight rejections push the radius below 1e-5 and
                // stop the whole solve.
                if(previousConvergence<0.25||rmsErrorNew>=rmsErrorPrevious||Double.isNaN(rmsErrorNew)){
                    trustRadius/=2;
                    if(trustRadius<0.00001)break;
                    continue;
                }
                rmsErrorPrevious=rmsErrorNew;

                // Good agreement grows the radius by 2, 3 or 4, capped by 1024 and by the
                // Gauss-Newton step length (no cap when that solve failed); ratio 0.92, radius
                // 0.01, modelNorm 0.5 give 0.03.
                if(previousConvergence>0.75){
                    double factor;
                    if(previousConvergence>0.95)factor=4;
                    else if (previousConvergence>0.9)factor=3;
                    else factor=2;
                    trustRadius= Math.min(1024,Math.min(modelNorm, trustRadius*factor));
                }
                else{
                    // A moderate ratio keeps the radius, though it can still shrink to modelNorm.
                    trustRadius= Math.min(1024,Math.min(modelNorm, trustRadius));
                }

                System.arraycopy(candidateParams,0,params,0,paramCount);
                objectiveOld =objectiveNew;
                // Change relative to the RMS at the start of this outer pass; 2.0 to 1.9999 gives
                // about -5e-5, under 1e-4, so the fit ends.
                double relativeError=(rmsErrorPrevious-previous)/ rmsErrorPrevious;
                if(Math.abs(relativeError)<0.0001)break;
            }
            // Reached only by breaking out of the inner loop (converged or radius collapsed), so
            // the outer loop ends too.
            break;
        }

        double finalError =rmsError(n,px,py,qx,qy,params,views,imgToParamIdx);
        Object[] data=new Object[3];
        // Images without a free block reuse initialMatrixA; the others get the fitted scale on the
        // diagonal and a principal point from centerA for block 0, centerB otherwise. Fitted
        // angles are not copied in.
        double[][][]mats=new double[numImages+1][3][3];
        for(int imgIdx=0;imgIdx<=numImages;imgIdx++){
            if(imgToParamIdx[imgIdx]==0)mats[imgIdx]=initialMatrixA;
            else{
                int pIdx=imgToParamIdx[imgIdx]-1;
                mats[imgIdx][0][0]=params[0+pIdx*blockSize];
                mats[imgIdx][1][1]=params[0+pIdx*blockSize];
                mats[imgIdx][2][2]=1;
                if(pIdx==0){
                    mats[imgIdx][0][2]=centerA[0];
                    mats[imgIdx][1][2]=centerA[1];
                }
                else{
                    mats[imgIdx][0][2]=centerB[0];
                    mats[imgIdx][1][2]=centerB[1];
                }
            }
        }
        // A null initialMatrixA leaves null entries, which become zero matrices here.
        for(int i=0;i<mats.length;i++){
            if(mats[i]==null)mats[i]=new double[3][3];
        }
        // The normal result has three entries (matrices, RMS, feature count), unlike the
        // five-entry early exits where the error sits at index 3.
        data[0]=mats;
        data[1]= finalError;
        data[2]=numFeatures;
        return data;
    }

    /**
     * RMS per point pair: the square root of the summed squared x and y residuals over n, so one
     * pair with residual (3,4) gives 5.
     */
    private double rmsError(int n, double[] px, double[] py, double[] qx, double[] qy, double[] params, Object[][]views, int[]imgToParamIdx){
        double error =0;
        indexA=imgToParamIdx[(Integer)views[0][1]]-1;
        indexB=imgToParamIdx[(Integer)views[0][0]]-1;

        for(int feature=0;feature<n;feature++) {
            projectPoint(px[feature], py[feature],qx[feature], qy[feature],params);
            double variance1=qx[feature]-predictedX;
            double variance2=qy[feature]-predictedY;
            error +=variance1*variance1+variance2*variance2;
        }
        return Math.sqrt(error /n);
    }
    /**
     * Half the same sum, the objective whose drop is compared with the model's prediction.
     */
    private double halfSquaredError(int n, double[] px, double[] py, double[] qx, double[] qy, double[] params, Object[][]views, int[]imgToParamIdx){
        double error =0;
        indexA=imgToParamIdx[(Integer)views[0][1]]-1;
        indexB=imgToParamIdx[(Integer)views[0][0]]-1;
        for(int feature=0;feature<n;feature++) {
            projectPoint(px[feature], py[feature],qx[feature], qy[feature],params);
            double variance1=qx[feature]-predictedX;
            double variance2=qy[feature]-predictedY;
            error =error+variance1*variance1+variance2*variance2;
        }
        return 0.5* error;
    }

    /**
     * Both values come from one pass of projectPoint: results[0] is half the squared sum and
     * results[1] the RMS.
     */
    private void computeErrors(int n, double[] px, double[] py, double[] qx, double[] qy, double[] params, Object[][]views, int[]imgToParamIdx, double[]results){
        double error =0;
        indexA=imgToParamIdx[(Integer)views[0][1]]-1;
        indexB=imgToParamIdx[(Integer)views[0][0]]-1;
        for(int feature=0;feature<n;feature++) {
            projectPoint(px[feature], py[feature],qx[feature], qy[feature],params);
            double variance1=qx[feature]-predictedX;
            double variance2=qy[feature]-predictedY;
            error +=variance1*variance1+variance2*variance2;
        }
        results[0] =0.5* error;
        results[1] =Math.sqrt(error /n);
    }

    /**
     * Central difference (f(v+h) - f(v-h)) / 2h with h = v·1e-5·max(1, |v|), or 1e-5 when that is
     * 0. For v = 2, h = 4e-5.
     * Indices at or beyond paramCount are skipped. The parameter is perturbed in place, so it is
     * restored before returning.
     */
    private void numericJacobian(int feature,int param,double px, double py, double qx,double qy,double[]paramsNow, double[][]finalJ){
        if(param<paramCount){
            double step2=paramsNow[param];
            double rel=step2*1e-5*Math.max(1.0,Math.abs(step2));
            if(rel==0)rel=1e-5;

            paramsNow[param]=step2+rel;
            projectPoint(px,py,qx,qy,paramsNow);
            // Saved because the second projectPoint call overwrites predictedX and predictedY.
            double plus1=predictedX,plus2=predictedY;
            paramsNow[param]=step2-rel;
            projectPoint(px,py,qx,qy,paramsNow);
            double dfdx=0.5/rel;
            // feature is the point's x row and feature+1 its y row, matching the 2*feature index
            // solve passes.
            finalJ[feature][param]=(plus1-predictedX)*dfdx;
            finalJ[feature+1][param]=(plus2-predictedY)*dfdx;
            paramsNow[param]=step2;
        }
    }

    /**
     * Predicts where a grid A point lands among grid B points under the current parameters and
     * leaves it in predictedX/predictedY; qx and qy only set the inverse radial factor.
     */
    private void projectPoint(double px, double py, double qx, double qy, double[]params){
        // The first scale comes from block indexA; the angles and second scale come from block
        // indexB.
        int loc1=indexA*blockSize,loc2=indexB*blockSize;
        int locR0=1+loc2,locR1=2+loc2,locR2=3+loc2;
        double scale=params[loc1];
        scaleMatrix[0][0]=scale;
        scaleMatrix[1][1]=scale;
        scaleMatrix[0][2]=centerBX;
        scaleMatrix[1][2]=centerBY;

        scale=params[loc2];
        translationMatrix[0][0]=scale;
        translationMatrix[1][1]=scale;
        translationMatrix[0][2]=centerAX;
        translationMatrix[1][2]=centerAY;

        double angleX=params[locR0],sinX=Math.sin(angleX),cosX=Math.cos(angleX);
        rotationXMatrix[1][1]=cosX;
        rotationXMatrix[2][2]=cosX;
        rotationXMatrix[1][2]=sinX;
        rotationXMatrix[2][1]=-sinX;

        double angleY=params[locR1],sinY=Math.sin(angleY),cosY=Math.cos(angleY);
        rotationYMatrix[0][0]=cosY;
        rotationYMatrix[2][2]=cosY;
        rotationYMatrix[0][2]=-sinY;
        rotationYMatrix[2][0]=sinY;

        double angleZ=params[locR2],sinZ=Math.sin(angleZ),cosZ=Math.cos(angleZ);
        rotationZMatrix[0][0]=cosZ;
        rotationZMatrix[1][1]=cosZ;
        rotationZMatrix[0][1]=sinZ;
        rotationZMatrix[1][0]=-sinZ;

        // The model homography is the indexA scale matrix offset by centerB, times the combined
        // rotation, times the inverse of the indexB scale matrix offset by centerA.
        MatrixOperations.multiply3x3Into(rotationZMatrix,rotationXMatrix, rotationYMatrix, combinedRotation);
        MatrixInverter.invert3x3(translationMatrix,translationInverse);
        MatrixOperations.multiply3x3Into(scaleMatrix,combinedRotation,translationInverse,jacobianMatrix);


        // The view B factor about centerA is baseWeightB + k1·r2 + k2·r2², which equals
        // baseWeightB at the centre and 1 at r2 = 1.
        double u1=(px-centerAX),v1=(py-centerAY);
        double r2=(u1*u1+v1*v1)*invScaleSqB;
        double r4=radialK1B*r2, r6=radialK2B*r2*r2;
        double correction=baseWeightB+r4+r6;
        double u=correction*u1+centerAX,v=correction*v1+centerAY;
        u1=qx-centerBX;
        v1=qy-centerBY;
        r2=(u1*u1+v1*v1)*invScaleSqA;
        r4=radialK1A*r2; r6=radialK2A*r2*r2;
        // The view A factor is inverted and evaluated at the observed point q, not at the
        // projected one.
        correction=1.0/(baseWeightA+r4+r6);
        // Perspective divide by the third homogeneous coordinate; a zero denominator gives
        // infinity.
        double w=1.0/(jacobianMatrix[2][0]*u+jacobianMatrix[2][1]*v+jacobianMatrix[2][2]);
        double x1=(jacobianMatrix[0][0]*u+jacobianMatrix[0][1]*v+jacobianMatrix[0][2])*w;
        double y1=(jacobianMatrix[1][0]*u+jacobianMatrix[1][1]*v+jacobianMatrix[1][2])*w;
        predictedX =(x1-centerBX)*correction+centerBX;
        predictedY =(y1-centerBY)*correction+centerBY;
    }

    /**
     * Runs solve so the fit can be submitted as a task; the result may be null.
     */
    @Override
    public Object call() {
        return solve();
    }
}
