/*
 * Fits, on a SwingWorker background thread, a magnification per image and three rotation angles
 * per image except the last. The fit maps record 0's left points onto its right points under fixed
 * radial distortion coefficients, then returns one 3x3 matrix per viewport together with the final
 * RMS error. computeFit checks point counts and seeds the parameters from a homography and the two
 * supplied matrices. It then runs a dogleg-style trust-region loop whose Jacobian comes from
 * central differences. updatePredictedPoint is the model that every other method calls: it reads
 * the shared fields image1, image2, CaCenter and CbCenter and writes its answer into the
 * predictedPoint field. Callers must therefore set those fields first and read the result before
 * the next call. done() drops the working arrays.
 */
package com.dalrivio.registrationMultipleView;

import com.dalrivio.algebra.MatrixOps;
import com.dalrivio.projections.RotationProjections;
import com.dalrivio.registration.RegistrationSetup;
import com.dalrivio.registrationDistortionModelling.DistortionUtils;
import com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionMath;
import com.dalrivio.transformations.HomographyEstimator;

import javax.swing.SwingWorker;

import org.ejml.simple.SimpleMatrix;

/**
 * SwingWorker that fits the magnification and rotation parameters of an image pair
 * with a trust-region least squares optimization under a radial distortion model.
 *
 * <p>If there are too few point correspondences, identity parameters and a very large
 * error value are returned instead.
 */
public class DistortionFitWorker extends SwingWorker
{
    /**
     * One row per correspondence record. Entries 0 and 1 are positions in the image index array
     * that select image2 and image1. Entries 2–3 and 4–5 are passed to centerPoint for the A and B
     * centers, and entries 6 and 7 hold the left and right point arrays. Only row 0 supplies
     * points and centers, but every row must have at least 7 points.
     */
    private Object[][] m_records;
    /**
     * Position in the image index array whose image is seeded with a magnification only; its
     * rotation slots stay at zero.
     */
    private int m_reference;
    /**
     * Inverted on the left of the homography to seed the rotation angles. Its [0][0] seeds the
     * reference magnification, and the same array is returned for any viewport whose index entry
     * is 0.
     */
    private double[][] m_lookAtMatrix;
    /**
     * Multiplied on the right of the homography; its [0][0] seeds the magnification of every
     * non-reference image.
     */
    private double[][] m_shiftMatrix;
    /**
     * Radial coefficients of image B: entry 2 normalizes the radius, and entries 5 and 7 weight
     * its second and fourth powers.
     */
    private double[] m_BTransDistort;
    /**
     * Radial coefficients of image A, laid out the same way as m_BTransDistort.
     */
    private double[] m_ATransDistort;
    /**
     * Kept as a field, so the radius carries over from one outer iteration to the next instead of
     * restarting at 0.001.
     */
    private double m_trustRadius = 0.001;
    private final double m_UNITY = 1.0;
    /**
     * When image1 equals this index, updatePredictedPoint treats image1's rotation as the
     * identity.
     */
    private int m_firstImage;
    private double BScale;
    private double AScale;
    /**
     * Four slots per image, except the last image, which keeps only its magnification slot. The
     * length is (imageSize - 1) * 4 + 1, so three images give 9 slots.
     */
    private int parameterSize;
    private int effectParameterSize;
    /**
     * Parameter block indices of record 0's two images. computeFit, rmsError and costValue set
     * them before each run of updatePredictedPoint calls.
     */
    private int image1;
    private int image2;
    /**
     * Both are rebuilt every outer iteration with two rows per correspondence across all records.
     * Only record 0's rows get filled; the rest stay zero and add nothing to the gradient.
     */
    private double[][] Residual;
    private double[][] Jacobian;
    private double[][] JacobianTranspose;
    /**
     * Holds the gradient g = Jᵀr, a column with one entry per parameter.
     */
    private double[][] Scalar1;
    private double[][] Scalar1Transpose;
    /**
     * The 1x1 value gᵀg, the numerator of the Cauchy step length.
     */
    private double[][] Scalar2;
    /**
     * Matrix B built from the Jacobian and its transpose; it supplies the curvature term of the
     * quadratic model.
     */
    private double[][] JTJ;
    /**
     * Despite its name, this holds the 1x1 product gᵀBg, the curvature of the model along the
     * gradient.
     */
    private double[][] Scalar2Inverse;
    private double[][] ProblemCauchy;
    /**
     * Inverse of JTJ. A null value switches every step of that outer iteration to the Cauchy step
     * alone.
     */
    private double[][] JQJInverse;
    /**
     * The step actually tried; it is subtracted from the current parameters.
     */
    private double[][] VectorBold;
    /**
     * Gauss-Newton step, the negative of JTJ's inverse times g.
     */
    private double[][] VectorNew;
    private double[][] VectorNewAndBold;
    private double[][] VectorBoldTranspose;
    private double[][] VectorNewTransposeVectorBold;
    private double[][] VectorBoldTransposeJQJVectorBold;
    /**
     * Candidate parameter vector; it replaces compositeParameters only when the step is accepted.
     */
    private double[][] ParameterOldPlus;
    /**
     * Predicted coordinates at parameter + dL and − dL, used for one Jacobian column.
     */
    private double Xplus;
    private double Yplus;
    private double Xminus;
    private double Yminus;
    /**
     * Output buffer of updatePredictedPoint, overwritten by each call.
     */
    private double[] predictedPoint = new double[2];
    /**
     * Reused buffers in which each call writes only the diagonal and the last column, so the other
     * entries keep their initial zeros.
     */
    private double[][] PLeft = new double[3][3];
    private double[][] PRight = new double[3][3];
    /**
     * Temporaries used to invert PRight through EJML and convert the result back to a plain array.
     */
    private SimpleMatrix qP2;
    private SimpleMatrix qP2Inverse;
    private double[][] qP2InverseDouble;
    private double XLtmp;
    private double YLtmp;
    private double XRtmp;
    private double YRtmp;
    private double rTL;
    private double rTR;
    /**
     * Set to 1 − k5 − k7, which makes the radial factor exactly 1 at normalized radius 1.
     */
    private double AOffset;
    private double BOffset;
    private double rTLsquare;
    private double rRHsquare;
    private double rTRsquare;
    private double rTRfourth;
    /**
     * Radial scale factors applied around the A center and the B center.
     */
    private double QLeft;
    private double QRight;
    private double[] backToNaturalPoint = new double[2];
    private double[] combinedPoint = new double[2];
    /**
     * Reused rotation buffers. Every call writes the same entries, so the never-written ones (such
     * as RAx[0][1]) stay zero and the matrices remain rotations about x, y and z.
     */
    private double[][] RAx = new double[3][3];
    private double[][] RAy = new double[3][3];
    private double[][] RAz = new double[3][3];
    /**
     * Relative rotation between the two images, placed between PLeft and the inverse of PRight.
     */
    private double[][] QQ;
    private double[][] RARAyRAx;
    private double[][] RARAyRAxInverse;
    /**
     * Full left-to-right mapping used for the current point.
     */
    private double[][] PCombined;
    /**
     * Centers computed from record 0's entries 4–5 (B) and 2–3 (A).
     */
    private double[] CbCenter;
    private double[] CaCenter;

    /**
     * Stores the caller's arrays by reference, without copying. Changes the caller makes during
     * the run are seen by the fit, and done() clears these fields afterwards.
     */
    public DistortionFitWorker(Object[][] records, int references, double[][] lookAtMatrix, double[][] shiftMatrix,
                               double[] BTransition, double[] ATransition)
    {
        m_records = records;
        m_reference = references;
        m_lookAtMatrix = lookAtMatrix;
        m_shiftMatrix = shiftMatrix;
        m_BTransDistort = BTransition;
        m_ATransDistort = ATransition;
    }

    /**
     * Performs initialization and optimization for parameter calculation.
     * <p>
     * Runs on the worker thread through {@link #doInBackground()}.
     */
    protected Object[] computeFit()
    {
        int imageSize;
        int viewports;
        int[] suppIndras1Inds;

        // The result holds the 1-based image index array (0 means the viewport has no fitted
        // image), the image count, the viewport count and the first image index.
        Object[] miscParameters = RegistrationSetup.computeImageIndices(m_records, m_reference);
        suppIndras1Inds = (int[])miscParameters[0];
        imageSize = (Integer)miscParameters[1];
        viewports = (Integer)miscParameters[2];
        m_firstImage = (Integer)miscParameters[3];

        int leastResiduals = 0;
        // Counts correspondences across records while checking each one. The first record with
        // fewer than 7 points returns at once, and its own count is already included: records of
        // 10 and then 5 points return a count of 15.
        for(int i = 0; i < m_records.length; i++)
        {
            leastResiduals += ((double[][])m_records[i][6]).length;
            // too few correspondences: return identity parameters
            if(((double[][])m_records[i][6]).length < 7)
            {
                Object[] earlyCalcRet = new Object[5];
                // Each of the viewports + 1 entries points to the same identityCoefficients array.
                double[][] identityParameter = new double[viewports + 1][];
                for(int a = 0; a <= viewports; a++)
                    identityParameter[a] = RadialDistortionMath.identityCoefficients;
                earlyCalcRet[0] = identityParameter;
                earlyCalcRet[1] = null;
                earlyCalcRet[2] = null;
                // 99999 marks a failed fit and slot 4 carries the correspondence count. This early
                // result has 5 entries, while a completed fit returns 3.
                earlyCalcRet[3] = 99999d;
                earlyCalcRet[4] = leastResiduals;
                return earlyCalcRet;
            }
        }
        effectParameterSize = 4;				// magnification and three rotation angles per image
        // Two images give (2 − 1) * 4 + 1 = 5 parameters.
        parameterSize = (imageSize - 1)*effectParameterSize + 1;
        // Requires more correspondences than parameters. With three images (9 parameters), a
        // single record of 8 points passes the 7-point check but exits here.
        if(leastResiduals <= parameterSize)
        {
            Object[] earlyCalcRet = new Object[5];
            double[][] identityParameter = new double[viewports + 1][];
            for(int a = 0; a <= viewports; a++)
                identityParameter[a] = RadialDistortionMath.identityCoefficients;
            earlyCalcRet[0] = identityParameter;
            earlyCalcRet[1] = null;
            earlyCalcRet[2] = null;
            earlyCalcRet[3] = 99999d;
            earlyCalcRet[4] = leastResiduals;
            return earlyCalcRet;
        }
        double[][] compositeParameters = new double[parameterSize][1];
        // Homogeneous copies with a third coordinate of 1; updatePredictedPoint reads only the
        // first two coordinates.
        double[][] pointsLeft = (double[][])m_records[0][6];
        double[][] pointsLeftHomog = new double[pointsLeft.length][3];
        for(int a = 0;a < pointsLeft.length;a++)
        {
            pointsLeftHomog[a][0] = pointsLeft[a][0];
            pointsLeftHomog[a][1] = pointsLeft[a][1];
            pointsLeftHomog[a][2] = m_UNITY;
        }
        double[][] pointsRight = (double[][])m_records[0][7];
        double[][] pointsRightHomog = new double[pointsRight.length][3];
        for(int a = 0;a < pointsRight.length;a++)
        {
            pointsRightHomog[a][0] = pointsRight[a][0];
            pointsRightHomog[a][1] = pointsRight[a][1];
            pointsRightHomog[a][2] = m_UNITY;
        }
        BScale = m_BTransDistort[2];
        AScale = m_ATransDistort[2];
        double[][] correctedLeft = new double[pointsLeft.length][2];
        double[][] correctedRight = new double[pointsRight.length][2];
        // The corrected sets serve only the initial homography. The fit itself reapplies the
        // coefficients per point in updatePredictedPoint.
        RadialDistortionMath.distortPoints(m_ATransDistort, pointsLeft, correctedLeft);
        RadialDistortionMath.distortPoints(m_BTransDistort, pointsRight, correctedRight);
        // initial rotation estimate from a homography between the corrected point sets
        double[][] listRimSVD = new double[3][3];
        // A failed estimate cancels the worker, and the check below then returns null, which is
        // what get() yields.
        if(!HomographyEstimator.estimate(correctedLeft,correctedRight,listRimSVD,null,null,null, new double[8]))
            this.cancel(true);
        if(this.isCancelled())
            return null;
        pointsLeft = null;
        pointsRight = null;
        // Rotation seed equal to the inverse of m_lookAtMatrix times the homography times
        // m_shiftMatrix.
        double[][] roData = MatrixOps.multiply(MatrixOps.invert(m_lookAtMatrix),MatrixOps.multiply(listRimSVD,m_shiftMatrix, null, false, false, false), null, false, false, false);
        // Fills each image's block: slot 0 is the magnification and slots 1–3 are the angles.
        // Entries with index 0 have no block and are skipped.
        for (int a = 0; a < suppIndras1Inds.length; a++)
        {
            int imageIndex = suppIndras1Inds[a]-1;
            if(imageIndex < 0)
                continue;
            double[] resultVect = null;
            // These values depend only on record 0, so every pass assigns the same values; they
            // must be set before rmsError and the loop below run.
            image1 = suppIndras1Inds[(Integer)m_records[0][1]] - 1;
            image2 = suppIndras1Inds[(Integer)m_records[0][0]] - 1;
            CaCenter = DistortionUtils.centerPoint((Integer)m_records[0][2],(Integer)m_records[0][3]);
            CbCenter = DistortionUtils.centerPoint((Integer)m_records[0][4],(Integer)m_records[0][5]);
            // The reference image gets only a magnification; its angle slots keep the zeros from
            // allocation.
            if(a == m_reference)
            {
                if(m_lookAtMatrix == null)
                    compositeParameters[0+imageIndex*effectParameterSize][0] = 2*(Integer)m_records[0][4];
                else
                    compositeParameters[0+imageIndex*effectParameterSize][0] = m_lookAtMatrix[0][0];
                // rotation of the reference image remains zero
            }
            else
            {
                // If the seed matrix is null, it is replaced by the identity, giving angles from
                // the identity rotation.
                if(roData == null)
                {
                    roData = MatrixOps.identity(3);
                    resultVect = RotationProjections.toAngles(MatrixOps.identity(3),true);
                }
                else
                    resultVect = RotationProjections.toAngles(roData,true);
                // Every non-reference image receives the same seed angles, because roData does not
                // change inside this loop.
                compositeParameters[1+imageIndex*effectParameterSize][0] = resultVect[0];
                compositeParameters[2+imageIndex*effectParameterSize][0] = resultVect[1];
                compositeParameters[3+imageIndex*effectParameterSize][0] = resultVect[2];

                if(m_shiftMatrix == null)
                    compositeParameters[0+imageIndex*effectParameterSize][0] = 2*(Integer)m_records[0][2];
                else
                    compositeParameters[0+imageIndex*effectParameterSize][0] = m_shiftMatrix[0][0];
            }
        }

        // The starting RMS error becomes the baseline that a candidate step must not exceed to be
        // accepted.
        double Cost1 = rmsError(pointsLeftHomog,pointsRightHomog,compositeParameters,m_records,suppIndras1Inds);
        if(this.isCancelled())
            return null;
        // Optimization section
        optimization:
        for(int b = 0; b < 10000; b++)  // iteration limit
        {
            if(this.isCancelled())
                return null;
            double CostOld = Cost1;

            // strpoint stays 0 because only record 0 contributes; rows 2a and 2a+1 hold the x and
            // y residuals of point a.
            int strpoint = 0;
            Residual = new double[leastResiduals*2][1];

            image1 = suppIndras1Inds[(Integer)m_records[0][1]] - 1;
            image2 = suppIndras1Inds[(Integer)m_records[0][0]] - 1;
            for(int a = 0; a < pointsLeftHomog.length; a++)
            {

                if(this.isCancelled())
                    return null;
                updatePredictedPoint(a,pointsLeftHomog,pointsRightHomog, compositeParameters);
                // Residual is the observed right point minus the predicted point.
                Residual[(strpoint+a)*2][0]=pointsRightHomog[a][0]-predictedPoint[0];
                Residual[(strpoint+a)*2+1][0]=pointsRightHomog[a][1]-predictedPoint[1];
            }
            strpoint += pointsLeftHomog.length;
            // numerical Jacobian of the predicted points
            Jacobian=new double[leastResiduals*2][parameterSize];
            strpoint = 0;
            if(this.isCancelled())
                return null;

            image1 = suppIndras1Inds[(Integer)m_records[0][1]] - 1;
            image2 = suppIndras1Inds[(Integer)m_records[0][0]] - 1;
            // Only the columns of image1's and image2's slots get central differences. The other
            // columns stay zero, so those parameters receive no step from this pair.
            for(int a = 0; a < pointsLeftHomog.length; a++)
            {
                int jloc = (strpoint+a)*2;

                for(int c = 0; c < effectParameterSize; c++)
                {
                    // The perturbation happens in place in compositeParameters and is undone
                    // inside the call.
                    computeNumericalJacobian(jloc,c+image1*effectParameterSize,a,pointsLeftHomog,pointsRightHomog, compositeParameters);
                    computeNumericalJacobian(jloc,c+image2*effectParameterSize,a,pointsLeftHomog,pointsRightHomog, compositeParameters);
                }
            }
            strpoint += pointsLeftHomog.length;

            // Calculate intermediate variables
            if(this.isCancelled())
                return null;
            JacobianTranspose = MatrixOps.transpose(Jacobian);
            // g = Jᵀr.
            Scalar1=MatrixOps.multiply(JacobianTranspose,Residual, null, false, false, true);
            Scalar1Transpose= MatrixOps.transpose(Scalar1);
            Scalar2=MatrixOps.multiply(Scalar1Transpose,Scalar1, null, false, false, true);
            JTJ = MatrixOps.multiply(Jacobian,null,JacobianTranspose,true,false, true);
            // gᵀBg, the curvature of the model along g.
            Scalar2Inverse = MatrixOps.multiply(Scalar1Transpose,MatrixOps.multiply(JTJ,Scalar1,null, false, false, true), null, false, false, true);
            // Cauchy point step
            ProblemCauchy = new double[compositeParameters.length][1];
            for(int a=0;a<compositeParameters.length;a++)
            {
                ProblemCauchy[a][0]=-(Scalar2[0][0]/Scalar2Inverse[0][0])*Scalar1[a][0];
                if(Scalar2Inverse[0][0]==0)
                    ProblemCauchy[a][0]=0;
            }
            // The length of the Cauchy step decides whether it is clipped to the trust radius.
            double stepsize=DistortionUtils.columnNorm(ProblemCauchy);

            boolean approved=true;
            JQJInverse=MatrixOps.invert(JTJ);

            if(JQJInverse==null)
                approved = false;

            VectorBold = new double[compositeParameters.length][1];
            // gainRatio starts at 0, so the body runs at least once. The loop ends as soon as a
            // step's gain ratio reaches 0.25, even if the RMS test then rejects that step; the
            // outer loop then rebuilds everything.
            for(double gainRatio=0;gainRatio<0.25;)		// Repeat until the gain ratio is acceptable
            {

                if(approved)
                {
                    // Recomputed on every inner pass from unchanged inputs, so it has the same
                    // value each time.
                    VectorNew=MatrixOps.multiply(JQJInverse,Scalar1, null, false, false, true);
                    for(int a=0;a<compositeParameters.length;a++)
                        VectorNew[a][0]=-VectorNew[a][0];

                    if(this.isCancelled())
                        return null;
                    // A Cauchy step longer than the radius is scaled down to the radius: a length
                    // of 0.004 with radius 0.001 gives a factor of 0.25.
                    if(stepsize>=m_trustRadius)
                    {
                        double layerTwo1 = m_trustRadius / stepsize;
                        for(int a = 0; a < compositeParameters.length; a++)
                            VectorBold[a][0] = layerTwo1 * ProblemCauchy[a][0];
                    } else
                    {
                        VectorNewAndBold = new double[compositeParameters.length][1];
                        for (int a = 0; a < compositeParameters.length; a++)
                            VectorNewAndBold[a][0] = VectorNew[a][0] - ProblemCauchy[a][0];
                        double verbose = DistortionUtils.columnNorm(VectorNewAndBold);
                        // x − 1 is the fraction of the way from the Cauchy step toward the
                        // Gauss-Newton step. With radius 0.001, Cauchy length 0.0004 and a gap of
                        // 0.002, x is 1.3 and the step is pC + 0.3(pGN − pC). At most x − 1
                        // reaches 1, which lands exactly on the Gauss-Newton step.
                        double x = ((m_trustRadius - stepsize) / verbose) + 1;
                        if (x > 2.0)		// Truncated at 2.0 to prevent the step from jumping too much
                            x = 2.0;
                        for (int a = 0; a < compositeParameters.length; a++)
                            VectorBold[a][0] = ProblemCauchy[a][0] + (x - 1.0) * VectorNewAndBold[a][0];
                    }
                }
                else
                {
                    if(this.isCancelled())
                        return null;
                    // Without an inverse of JTJ only the Cauchy step is used, clipped to the
                    // radius when it is longer.
                    if(stepsize>=m_trustRadius)
                    {
                        double layerTwo = m_trustRadius / stepsize;
                        for(int a = 0; a < compositeParameters.length; a++)
                            VectorBold[a][0] = layerTwo * ProblemCauchy[a][0];
                    } else
                    {
                        double layerTwo = 1.0;
                        for(int a = 0; a < compositeParameters.length; a++)
                            VectorBold[a][0] = layerTwo * ProblemCauchy[a][0];
                    }
                }
                VectorBoldTranspose=MatrixOps.transpose(VectorBold);
                // vᵀg, the linear term of the predicted reduction.
                VectorNewTransposeVectorBold= MatrixOps.multiply(VectorBoldTranspose,Scalar1, null, false, false, true);
                // vᵀBv, the quadratic term of the predicted reduction.
                VectorBoldTransposeJQJVectorBold=MatrixOps.multiply(VectorBoldTranspose,MatrixOps.multiply(JTJ,VectorBold,null, false, false, true), null, false, false, true);

                // new estimate parameters = old estimate - step
                ParameterOldPlus=new double[compositeParameters.length][compositeParameters[0].length];
                for(int c=0;c<VectorBold.length;c++)
                    ParameterOldPlus[c][0]=compositeParameters[c][0]-VectorBold[c][0];

                if(this.isCancelled())
                    return null;
                // Calculate the predicted reduction of the error
                double mRedu1=-VectorNewTransposeVectorBold[0][0]-0.5*VectorBoldTransposeJQJVectorBold[0][0];

                // Calculate the actual reduction of error
                double Cost2=costValue(pointsLeftHomog,pointsRightHomog,compositeParameters,m_records,suppIndras1Inds)-costValue(pointsLeftHomog,pointsRightHomog,ParameterOldPlus,m_records,suppIndras1Inds);
                gainRatio=Cost2/mRedu1;

                // calculate RMS error of equation fit
                Cost2=rmsError(pointsLeftHomog,pointsRightHomog,ParameterOldPlus,m_records,suppIndras1Inds);

                // Acceptance needs a gain of at least 0.25, an RMS error no higher than the
                // current one, and a value that is not NaN. A gain of 0.8 with lower RMS is
                // accepted and doubles the radius while it is below 50.
                if(!(gainRatio<0.25)&&!(Cost2>=Cost1)&&!Double.isNaN(Cost2))
                {
                    // Accept iteration
                    Cost1=Cost2;
                    if(gainRatio>0.75)
                        if(m_trustRadius<50)
                            m_trustRadius=2*m_trustRadius;

                    // update parameters
                    compositeParameters=ParameterOldPlus;
                    // Stops on a relative RMS change under 0.0001 since the start of this outer
                    // iteration. Going from 2.0000 to 1.9999 gives about 5e-5 and ends the fit.
                    if(Math.abs((Cost1-CostOld)/Cost1)<0.0001)
                        break optimization;
                }
                else
                {
                    // reject iteration and shrink the trust region
                    m_trustRadius=m_trustRadius/2;
                    if(m_trustRadius<0.00001)
                        break optimization;
                }
            }
        }
        // Copies the magnification of every image and the angles of every image but the last into
        // a fresh vector. The last image's magnification sits at slot parameterSize − 1.
        double[][] compositeParametersIntegrate = new double[compositeParameters.length][1];
        for(int a = 0; a < imageSize; a++)
        {
            compositeParametersIntegrate[0+a*effectParameterSize][0] = compositeParameters[0+a*effectParameterSize][0];		// magnification
            if(a != imageSize - 1)
            {
                compositeParametersIntegrate[1+a*effectParameterSize][0] = compositeParameters[1+a*effectParameterSize][0]; // rotate x
                compositeParametersIntegrate[2+a*effectParameterSize][0] = compositeParameters[2+a*effectParameterSize][0]; // rotate y
                compositeParametersIntegrate[3+a*effectParameterSize][0] = compositeParameters[3+a*effectParameterSize][0]; // rotate z
            }
        }

        // The final RMS error uses record 0's original point arrays, because the model reads only
        // the first two coordinates.
        pointsLeft = (double[][])m_records[0][6];
        pointsRight = (double[][])m_records[0][7];
        pointsLeftHomog = null;
        pointsRightHomog = null;
        Cost1=rmsError(pointsLeft,pointsRight,compositeParametersIntegrate,m_records,suppIndras1Inds);
        pointsLeft = null;
        pointsRight = null;
        Object[] actualReturn = new Object[3];
        // One 3x3 matrix per viewport, all allocated here.
        double[][][] ret = new double[viewports+1][3][3];

        for(int a = 0; a <= viewports; a++)
        {
            // This viewport shares the m_lookAtMatrix array itself.
            if(suppIndras1Inds[a] == 0)
                ret[a] = m_lookAtMatrix;
            else
            {
                int imageIndex = suppIndras1Inds[a]-1;
                // Each matrix holds the magnification twice on the diagonal, 1 in the corner and a
                // center as translation. Image 0 gets CaCenter and every other image gets
                // CbCenter; the fitted angles are not placed in these matrices.
                ret[a][0][0] = compositeParametersIntegrate[0+imageIndex*effectParameterSize][0];
                ret[a][1][1] = compositeParametersIntegrate[0+imageIndex*effectParameterSize][0];
                ret[a][2][2] = m_UNITY;
                if(imageIndex == 0)
                {
                    ret[a][0][2] = CaCenter[0];			// translate from origin to image center
                    ret[a][1][2] = CaCenter[1];
                }
                else
                {
                    ret[a][0][2] = CbCenter[0];
                    ret[a][1][2] = CbCenter[1];
                }
            }
        }

        // make sure display works for all flows
        {
            // The only entries that can be null are viewports assigned m_lookAtMatrix while it is
            // null; they become zero matrices.
            for (int i = 0; i < ret.length; i++)
                if (ret[i] == null)
                    ret[i] = new double[3][3];
        }
        // The result holds the matrices, the final RMS error and the correspondence count.
        actualReturn[0] = ret;
        actualReturn[1] = Cost1;
        actualReturn[2] = leastResiduals;
        return actualReturn;
    }

    //
    // RMS distance between the right points and the predicted points
    //
    private double rmsError(double[][] pointsLeftHomog, double[][] pointsRightHomog, double[][] compositeParameters,
                            Object[][] records, int[] suppIndras1Inds)
    {
        // stPtz stays 0, so the divisor is the point count: residuals (3,4) and (0,0) give
        // sqrt(25/2) ≈ 3.54. The method also overwrites image1 and image2.
        int stPtz = 0;
        double Cost1 = 0;

        image1 = suppIndras1Inds[(Integer)records[0][1]] - 1;
        image2 = suppIndras1Inds[(Integer)records[0][0]] - 1;

        for(int a = 0; a < pointsLeftHomog.length; a++)
        {

            updatePredictedPoint(a,pointsLeftHomog,pointsRightHomog, compositeParameters);
            double Xtmp=pointsRightHomog[a][0]-predictedPoint[0];
            double Ytmp=pointsRightHomog[a][1]-predictedPoint[1];
            Cost1=Cost1+Xtmp*Xtmp+Ytmp*Ytmp;
        }
        Cost1=Math.sqrt(Cost1/(stPtz+pointsLeftHomog.length));
        return Cost1;
    }

    //
    // half the sum of squared distances between the right points and the predicted points
    //
    private double costValue(double[][] pointsLeftHomog, double[][] pointsRightHomog, double[][] compositeParameters,
                             Object[][] records, int[] suppIndras1Inds)
    {
        // Half the squared error, on the same scale as the model's predicted reduction; residuals
        // (3,4) and (0,0) give 12.5.
        double Cost2 = 0;

        image1 = suppIndras1Inds[(Integer)records[0][1]] - 1;
        image2 = suppIndras1Inds[(Integer)records[0][0]] - 1;
        for(int a = 0; a < pointsLeftHomog.length; a++)
        {
            updatePredictedPoint(a,pointsLeftHomog,pointsRightHomog, compositeParameters);
            double Xtmp=pointsRightHomog[a][0]-predictedPoint[0];
            double Ytmp=pointsRightHomog[a][1]-predictedPoint[1];
            Cost2=Cost2+Xtmp*Xtmp+Ytmp*Ytmp;
        }
        return Cost2*0.5;
    }

    //
    // central difference derivative of the predicted point with respect to parameter c
    //
    private void computeNumericalJacobian(int jloc, int c, int a, double[][] pointsLeftHomog, double[][] pointsRightHomog, double[][] compositeParameters)
    {
        // Slots at or beyond parameterSize are ignored, so the last image's angle slots never get
        // a column.
        if(c < parameterSize)
        {
            // The step is 1e-5 of the parameter's value, or an absolute 1e-5 when the value is
            // zero. For 2.0 the step is 2e-5; for a negative value dL is negative, and the sign
            // cancels in the division.
            double dL = compositeParameters[c][0]*0.00001;
            if(dL == 0)
                dL = 0.00001;
            double Param = compositeParameters[c][0];
            compositeParameters[c][0] = compositeParameters[c][0]+dL;
            updatePredictedPoint(a,pointsLeftHomog,pointsRightHomog, compositeParameters);
            Xplus = predictedPoint[0];
            Yplus = predictedPoint[1];
            compositeParameters[c][0] = Param - dL;
            updatePredictedPoint(a,pointsLeftHomog,pointsRightHomog, compositeParameters);
            Xminus = predictedPoint[0];
            Yminus = predictedPoint[1];
            // Central difference: (f(p + dL) − f(p − dL)) / (2dL) for x and y, written into rows
            // jloc and jloc+1.
            Jacobian[jloc][c] = (Xplus - Xminus)/(2*dL);
            Jacobian[jloc+1][c] = (Yplus - Yminus)/(2*dL);
            // Restores the exact original value. compositeParameters is the live vector, so
            // leaving it changed would shift every later column and the fit itself.
            compositeParameters[c][0] = Param;
        }
    }

    //
    // predicts the position of left point a in the right image for the given parameters
    //
    private void updatePredictedPoint(int a, double[][] pointsLeftHomog, double[][] pointsRightHomog, double[][] compositeParameters)
    {
        // With k5 = 0.1 and k7 = 0.02 the offset is 0.88, and at normalized radius 1 the factor is
        // 0.88 + 0.1 + 0.02 = 1.
        BOffset=1-m_BTransDistort[5]-m_BTransDistort[7];
        AOffset=1-m_ATransDistort[5]-m_ATransDistort[7];

        // RA is the rotation matrix of image 1 and
        // RB is the rotation matrix of image 2
        if(image1 != m_firstImage)
        {
            // PLeft uses image1's magnification with the B center as translation; PRight uses
            // image2's magnification with the A center.
            PLeft[0][0] = compositeParameters[0+image1*effectParameterSize][0];
            PLeft[1][1] = compositeParameters[0+image1*effectParameterSize][0];
            PLeft[2][2] = m_UNITY;
            PLeft[0][2] = CbCenter[0];
            PLeft[1][2] = CbCenter[1];
            PRight[0][0] = compositeParameters[0+image2*effectParameterSize][0];
            PRight[1][1] = compositeParameters[0+image2*effectParameterSize][0];
            PRight[2][2] = m_UNITY;
            PRight[0][2] = CaCenter[0];
            PRight[1][2] = CaCenter[1];
            RAx[0][0] = 1;
            RAx[1][1] = (double)Math.cos(compositeParameters[1+image1*effectParameterSize][0]);
            RAx[2][2] = (double)Math.cos(compositeParameters[1+image1*effectParameterSize][0]);
            RAx[1][2] = (double)Math.sin(compositeParameters[1+image1*effectParameterSize][0]);
            RAx[2][1] = (double)-Math.sin(compositeParameters[1+image1*effectParameterSize][0]);
            RAy[1][1] = 1;
            RAy[0][0] = (double)Math.cos(compositeParameters[2+image1*effectParameterSize][0]);
            RAy[2][2] = (double)Math.cos(compositeParameters[2+image1*effectParameterSize][0]);
            RAy[0][2] = -(double)Math.sin(compositeParameters[2+image1*effectParameterSize][0]);
            RAy[2][0] = (double)Math.sin(compositeParameters[2+image1*effectParameterSize][0]);
            RAz[2][2] = 1;
            RAz[0][0] = (double)Math.cos(compositeParameters[3+image1*effectParameterSize][0]);
            RAz[1][1] = (double)Math.cos(compositeParameters[3+image1*effectParameterSize][0]);
            RAz[0][1] = (double)Math.sin(compositeParameters[3+image1*effectParameterSize][0]);
            RAz[1][0] = -(double)Math.sin(compositeParameters[3+image1*effectParameterSize][0]);
            RARAyRAx = MatrixOps.multiply(RAz,MatrixOps.multiply(RAx, RAy, null, false, false, true), null, false, false, true);
            // Image1's inverse rotation must be saved here, because the next lines overwrite the
            // same buffers with image2's angles.
            RARAyRAxInverse = MatrixOps.invert(RARAyRAx);
            RARAyRAx = null;
            RAx[0][0] = 1;
            RAx[1][1] = (double)Math.cos(compositeParameters[1+image2*effectParameterSize][0]);
            RAx[2][2] = (double)Math.cos(compositeParameters[1+image2*effectParameterSize][0]);
            RAx[1][2] = (double)Math.sin(compositeParameters[1+image2*effectParameterSize][0]);
            RAx[2][1] = (double)-Math.sin(compositeParameters[1+image2*effectParameterSize][0]);
            RAy[1][1] = 1;
            RAy[0][0] = (double)Math.cos(compositeParameters[2+image2*effectParameterSize][0]);
            RAy[2][2] = (double)Math.cos(compositeParameters[2+image2*effectParameterSize][0]);
            RAy[0][2] = -(double)Math.sin(compositeParameters[2+image2*effectParameterSize][0]);
            RAy[2][0] = (double)Math.sin(compositeParameters[2+image2*effectParameterSize][0]);
            RAz[2][2] = 1;
            RAz[0][0] = (double)Math.cos(compositeParameters[3+image2*effectParameterSize][0]);
            RAz[1][1] = (double)Math.cos(compositeParameters[3+image2*effectParameterSize][0]);
            RAz[0][1] = (double)Math.sin(compositeParameters[3+image2*effectParameterSize][0]);
            RAz[1][0] = -(double)Math.sin(compositeParameters[3+image2*effectParameterSize][0]);
            RARAyRAx = MatrixOps.multiply(RAz,MatrixOps.multiply(RAx, RAy, null, false, false, true), null, false, false, true);
            QQ = MatrixOps.multiply(RARAyRAxInverse,RARAyRAx, null, false, false, true);
        }
        else
        {
            PLeft[0][0] = compositeParameters[0+image1*effectParameterSize][0];
            PLeft[1][1] = compositeParameters[0+image1*effectParameterSize][0];
            PLeft[2][2] = m_UNITY;
            PLeft[0][2] = CbCenter[0];
            PLeft[1][2] = CbCenter[1];
            PRight[0][0] = compositeParameters[0+image2*effectParameterSize][0];
            PRight[1][1] = compositeParameters[0+image2*effectParameterSize][0];
            PRight[2][2] = m_UNITY;
            PRight[0][2] = CaCenter[0];
            PRight[1][2] = CaCenter[1];
            RAx[0][0] = 1;
            RAx[1][1] = (double)Math.cos(compositeParameters[1+image2*effectParameterSize][0]);
            RAx[2][2] = (double)Math.cos(compositeParameters[1+image2*effectParameterSize][0]);
            RAx[1][2] = (double)Math.sin(compositeParameters[1+image2*effectParameterSize][0]);
            RAx[2][1] = (double)-Math.sin(compositeParameters[1+image2*effectParameterSize][0]);
            RAy[1][1] = 1;
            RAy[0][0] = (double)Math.cos(compositeParameters[2+image2*effectParameterSize][0]);
            RAy[2][2] = (double)Math.cos(compositeParameters[2+image2*effectParameterSize][0]);
            RAy[0][2] = -(double)Math.sin(compositeParameters[2+image2*effectParameterSize][0]);
            RAy[2][0] = (double)Math.sin(compositeParameters[2+image2*effectParameterSize][0]);
            RAz[2][2] = 1;
            RAz[0][0] = (double)Math.cos(compositeParameters[3+image2*effectParameterSize][0]);
            RAz[1][1] = (double)Math.cos(compositeParameters[3+image2*effectParameterSize][0]);
            RAz[0][1] = (double)Math.sin(compositeParameters[3+image2*effectParameterSize][0]);
            RAz[1][0] = -(double)Math.sin(compositeParameters[3+image2*effectParameterSize][0]);
            QQ = MatrixOps.multiply(RAz,MatrixOps.multiply(RAx, RAy, null, false, false, true), null, false, false, true);
        }
        // map left points to right points
        qP2 = new SimpleMatrix(PRight);
        qP2Inverse = qP2.invert();
        qP2 = null;
        qP2InverseDouble = MatrixOps.toArray(qP2Inverse);
        qP2Inverse = null;

        // PCombined is PLeft times QQ times the inverse of PRight.
        PCombined=MatrixOps.multiply(PLeft,MatrixOps.multiply(QQ,qP2InverseDouble, null, false, false, true), null, false, false, true);
        QQ = null;
        qP2InverseDouble = null;

        // distortion around the center of image A
        XLtmp = pointsLeftHomog[a][0]-CaCenter[0];
        YLtmp = pointsLeftHomog[a][1]-CaCenter[1];

        rTL=(double)Math.sqrt((XLtmp*XLtmp+YLtmp*YLtmp))/AScale;
        rTLsquare=m_ATransDistort[5]*rTL*rTL;
        rRHsquare=m_ATransDistort[7]*rTL*rTL*rTL*rTL; // fourth order term
        QLeft = AOffset+rTLsquare+rRHsquare;
        combinedPoint[0]=QLeft*XLtmp+CaCenter[0];
        combinedPoint[1]=QLeft*YLtmp+CaCenter[1];

        // distortion around the center of image B
        XRtmp = pointsRightHomog[a][0]-CbCenter[0];
        YRtmp = pointsRightHomog[a][1]-CbCenter[1];

        rTR=(double)Math.sqrt((XRtmp*XRtmp+YRtmp*YRtmp))/BScale;
        rTRsquare=m_BTransDistort[5]*rTR*rTR;
        rTRfourth=m_BTransDistort[7]*rTR*rTR*rTR*rTR;
        QRight = BOffset+rTRsquare+rTRfourth;

        // Applies PCombined to the radially scaled left point, giving backToNaturalPoint.
        HomographyEstimator.transformPoint(PCombined,combinedPoint,backToNaturalPoint);
        // remove the distortion of image B around its center
        predictedPoint[0] = (backToNaturalPoint[0]-CbCenter[0])/QRight + CbCenter[0];
        predictedPoint[1] = (backToNaturalPoint[1]-CbCenter[1])/QRight + CbCenter[1];
    }

    @Override
    public void done()
    {
        // Runs on the event dispatch thread and clears the worker's references. A SwingWorker
        // executes only once, so nothing reads these fields afterwards.
        m_records = null;
        m_lookAtMatrix = null;
        m_shiftMatrix = null;
        m_BTransDistort = null;
        m_ATransDistort = null;
        Jacobian = null;
        Residual = null;
        JacobianTranspose = null;
        Scalar1 = null;
        Scalar1Transpose = null;
        Scalar2 = null;
        JTJ = null;
        Scalar2Inverse = null;
        ProblemCauchy = null;
        JQJInverse = null;
        VectorBold = null;
        VectorNew = null;
        VectorNewAndBold = null;
        VectorBoldTranspose = null;
        VectorNewTransposeVectorBold = null;
        VectorBoldTransposeJQJVectorBold = null;
        ParameterOldPlus = null;
        PLeft=null;
        PRight=null;
        qP2=null;
        qP2Inverse=null;
        qP2InverseDouble=null;
        backToNaturalPoint=null;
        combinedPoint=null;
        RAx=null;
        RAy=null;
        RAz=null;
        QQ=null;
        RARAyRAx=null;
        RARAyRAxInverse=null;
        PCombined=null;
    }

    /**
     * Invoked automatically when {@link #execute()} is called.
     * This method runs {@link #computeFit()} in a separate thread.
     *
     * @return The result of {@link #computeFit()}, which is available through {@link #get()}.
     */
    @Override
    protected Object doInBackground()
    {
        // The array from computeFit, or null when the fit was cancelled.
        return computeFit();
    }
}
