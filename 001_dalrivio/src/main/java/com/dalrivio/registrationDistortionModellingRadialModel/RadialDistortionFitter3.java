/*
 * Fits, on a SwingWorker thread, a projective transform plus one radial coefficient shared by
 * source and target, so that source points map onto target points in the least-squares sense. fit
 * rescales the points, centers and radii by one factor. It seeds the eight free projective
 * coefficients from HomographyEstimator on radially corrected points, then refines all nine in a
 * trust-region loop. projectPoint is the single model evaluation behind the residuals, the
 * numerical Jacobian and both error functions, and it passes results through mutable fields, so
 * calls on one instance must run one at a time. Afterwards the results go back to pixel units and
 * are packed as two radial parameter rows plus the RMS error.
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

public class RadialDistortionFitter3 extends SwingWorker{
	/**
	 * Both arrays are indexed by the same point number throughout, so targetPoints needs at least
	 * as many rows as sourcePoints.
	 */
	private double[][] sourcePoints,targetPoints;
	private int refWidth,refHeight,imgWidth,imgHeight;
	/**
	 * Acts as the trust radius, the longest step the inner loop may take. It is halved on each
	 * rejected step and doubled on each very good one.
	 */
	private double damping=0.001;
	/**
	 * Mean distance of the target points from the image center after scaling.
	 */
	private final double unitWeight = 1.0;
	private int paramCount;

	public RadialDistortionFitter3(double[][] sourcePoints,
			double[][] targetPoints, int refWidth, int refHeight, int imgWidth,
			int imgHeight) {
		super();
		this.sourcePoints = sourcePoints;
		this.targetPoints = targetPoints;
		this.refWidth = refWidth;
		this.refHeight = refHeight;
		this.imgWidth = imgWidth;
		this.imgHeight = imgHeight;
	}


	protected double[][] fit(){
		if(isCancelled())
		{
			return null;
		}
		//[0-7] projective coefficients, [8] radial coefficient
		paramCount = 9;
		// With paramCount 9 the fit needs more than 13.5 points, so 13 or fewer return the
		// identity coefficients for both sides and 99999 in the error slot.
		if(sourcePoints.length<=paramCount*1.5) return new double[][] {RadialDistortionMath.identityCoefficients,RadialDistortionMath.identityCoefficients,{99999}};
				
		double[][] params = new double[paramCount][1];	
		
		//we scale all coordinates so that the mean distance of the target points from the image center becomes 1
		final double[] targetCenter = DistortionUtils.centerPoint(imgWidth, imgHeight);
		// For example, a mean target distance of 500 pixels gives bTar = 0.002.
		double bTar = unitWeight / DistortionUtils.meanDistanceToPoint(targetPoints, targetCenter);
		
		double[][] scaleMatrix = null;
		final double[] originalRefPoint = DistortionUtils.centerPoint(refWidth,refHeight);
		//instead of moving the center to the origin we'll just keep it  fixed
		{
			scaleMatrix = new double[][]{
					{bTar,0	,0},
					{0	,bTar,0},
					{0	,0	,1}
			};	
		}		
		
		SimpleMatrix scaleMatrixSimple = new SimpleMatrix(scaleMatrix);
		double[][] startPointsResolutionScaled=new double[sourcePoints.length][3];
		for(int i=0;i<sourcePoints.length;++i)
		{
			startPointsResolutionScaled[i][0]=sourcePoints[i][0];
			startPointsResolutionScaled[i][1]=sourcePoints[i][1];
			startPointsResolutionScaled[i][2]=1;
		}
		startPointsResolutionScaled = MatrixOps.multiply(scaleMatrix,startPointsResolutionScaled);
		
		double[][] inverseScaleMatrix = null;
		{
			// Holds the same diagonal as scaleMatrix. The target points are multiplied by it
			// directly, and its inverse, diag(1/bTar, 1/bTar, 1), is kept to unscale the fitted
			// transform at the end.
			inverseScaleMatrix = new double[][]{
					{bTar,0	,0},
					{0	,bTar,0},
					{0	,0	,1}
			};	
		}
		SimpleMatrix inverseScaleMatrixSimple;
		try {
			// If the inversion throws, fit gives up and returns null.
			inverseScaleMatrixSimple = new SimpleMatrix(inverseScaleMatrix).invert();
		}catch(SingularMatrixException sme) {
			return null;
		}
		double[][] endPointsResolutionScaled = new double[targetPoints.length][3];
		for(int i=0;i<targetPoints.length;++i)
		{
			endPointsResolutionScaled[i][0]=targetPoints[i][0];
			endPointsResolutionScaled[i][1]=targetPoints[i][1];
			endPointsResolutionScaled[i][2]=1;
		}
		endPointsResolutionScaled = MatrixOps.multiply(inverseScaleMatrix,endPointsResolutionScaled);
		
		double[][] sourcePointsResolutionScaled = startPointsResolutionScaled;
		double[][] targetPointsResolutionScaled = endPointsResolutionScaled;
		startPointsResolutionScaled = null;
		endPointsResolutionScaled = null;
		
		// Centers and normalising radii are moved into the scaled units so that projectPoint can
		// work entirely in scaled coordinates during the loop.
		centerSourceX = bTar*originalRefPoint[0];
		centerSourceY = bTar*originalRefPoint[1];
		centerTargetX = bTar*targetCenter[0];
		centerTargetY = bTar*targetCenter[1];
		radiusSource = bTar*DistortionUtils.centerDistance(refWidth, refHeight);
		radiusTargetScale = bTar*DistortionUtils.centerDistance(imgWidth, imgHeight);
		
		// A small nonzero start for the radial coefficient also gives the numerical Jacobian a
		// relative step of 1e-9 instead of the fixed fallback.
		params[8][0]=1e-4;

		double[][] sourcePointsAfterRadialCorrection = new double[sourcePointsResolutionScaled.length][2];
		double[][] targetPointsAfterRadialCorrection = new double[targetPointsResolutionScaled.length][2];
		// The radial scale is 1 - k + k*r^2, with r the distance from the center divided by the
		// normalising radius. A point at r = 1 is unchanged. With k = 1e-4 and r = 0.5, the scale
		// is 0.9999 + 0.000025 = 0.999925.
		baseScale = (1-params[8][0]);
		baseScaleTarget = (1-params[8][0]);
		for(int i=0;i<sourcePointsResolutionScaled.length;++i)
		{	
			//compute the radial scaling using deltas from the center
			dx = sourcePointsResolutionScaled[i][0]-centerSourceX;
			dy = sourcePointsResolutionScaled[i][1]-centerSourceY;
			radius = Math.sqrt(dx*dx+dy*dy)/radiusSource;
			radialTerm = params[8][0]*radius*radius;
			radialScale = baseScale + radialTerm;
			sourcePointsAfterRadialCorrection[i][0] = centerSourceX+radialScale*dx;
			sourcePointsAfterRadialCorrection[i][1] = centerSourceY+radialScale*dy;
			//same for target
			dxTarget = targetPointsResolutionScaled[i][0]-centerTargetX;
			dyTarget = targetPointsResolutionScaled[i][1]-centerTargetY;
			radiusTarget = Math.sqrt(dxTarget*dxTarget+dyTarget*dyTarget)/radiusTargetScale;
			radialTermTarget = params[8][0]*radiusTarget*radiusTarget;
			radialScaleTarget = baseScaleTarget + radialTermTarget;
			targetPointsAfterRadialCorrection[i][0] = centerTargetX+radialScaleTarget*dxTarget;
			targetPointsAfterRadialCorrection[i][1] = centerTargetY+radialScaleTarget*dyTarget;
		}

		//initial projective transform between the radially corrected point sets
		double[][] annealedProjection = new double[3][3];
		// Fills annealedProjection row by row from the two corrected sets. A false return ends the
		// fit with null.
		if(!HomographyEstimator.estimate(sourcePointsAfterRadialCorrection, targetPointsAfterRadialCorrection,
				annealedProjection, null, null, null, 
				new double[8])) {
			//failed to estimate the initial projection
			return null;
		}
		sourcePointsAfterRadialCorrection = null;
		targetPointsAfterRadialCorrection = null;

		params[0][0]=annealedProjection[0][0];
		params[1][0]=annealedProjection[0][1];
		params[2][0]=annealedProjection[0][2];
		params[3][0]=annealedProjection[1][0];
		params[4][0]=annealedProjection[1][1];
		params[5][0]=annealedProjection[1][2];
		params[6][0]=annealedProjection[2][0];
		params[7][0]=annealedProjection[2][1];
		//the homogeneous coefficient is kept fixed during the fit
		projectedW=annealedProjection[2][2];
		annealedProjection = null;


		// The error at the seed gives the baseline that each trial step must beat.
		double currentError = rmsError(sourcePointsResolutionScaled,targetPointsResolutionScaled,params);

		residuals = new double [sourcePointsResolutionScaled.length*2][1];
		jacobian = new double[sourcePointsResolutionScaled.length*2][paramCount];
		jacobianTransposed = new double[paramCount][sourcePointsResolutionScaled.length*2];

		gradientRow = new double[1][paramCount];
		hessian = new double[paramCount][paramCount];
		hessianFactor = new double[paramCount][paramCount];
		// Width is 2*paramCount, as MatrixInverter.invert is given it.
		double[][] hessianInverse = new double[paramCount][2*paramCount];
		newtonStep = new double[paramCount][1];

		trialStep = new double[paramCount][1];
		stepDiff = new double[paramCount][1];

		trialStepRow = new double[1][paramCount];//transposed trial step


		//Levenberg-Marquardt style trust region loop

		int rr = 0;
		double[][] trialParams;
		boolean hessianCalculable;
		events:
			for(;rr<10000;++rr)
			{
				if(this.isCancelled())return null;
				double previousError = currentError;


				//compute residuals
				for(int point=0;point<sourcePointsResolutionScaled.length;++point)
				{
					int startResidual = point*2;

					//reset residual
					residuals[startResidual][0]=0;
					residuals[startResidual+1][0]=0;

					Arrays.fill(jacobian[startResidual+0], 0);
					Arrays.fill(jacobian[startResidual+1], 0);

					//compute the mapped point for this point pair
					projectPoint(point,sourcePointsResolutionScaled,targetPointsResolutionScaled, params);
					// Residual is target minus model, so J^T r below points against the gradient
					// of halfSquaredError.
					residuals[startResidual+0][0]=targetPointsResolutionScaled[point][0]-mappedPoint[0];
					residuals[startResidual+1][0]=targetPointsResolutionScaled[point][1]-mappedPoint[1];
				}

				if(this.isCancelled())return null;

				//compute change in error from each of these variables
				for(int point=0;point<sourcePointsResolutionScaled.length;++point)
				{
					if(this.isCancelled())return null;
					int tiresomeApprantlyNotRedundantAndComplainsItIsNot = point*2;

					// All nine columns for the two residual rows of this point are filled by
					// central differences.
					for(int var=0;var<paramCount;++var)
					{
						numericalJacobianEntry(tiresomeApprantlyNotRedundantAndComplainsItIsNot, var, point,sourcePointsResolutionScaled,targetPointsResolutionScaled, params);
					}
				}
				if(this.isCancelled())return null;



				//compute gradient.
				//gradient of the error is transpose of jacobian times residuals

				MatrixOps.transpose(jacobian,jacobianTransposed);
				// step holds J^T r, the negated gradient of the half squared error.
				step = MatrixOps.multiply(jacobianTransposed, residuals,null,false,false,true);

				MatrixOps.transpose(step, gradientRow);

				//matrix is 1x1 containing the squared magnitude of the gradient
				predictedGain = MatrixOps.multiply(gradientRow, step,null,false,false,true);

				//approximate the Hessian from the Jacobian
				GramMatrixBuilder.buildGram(jacobian, hessian);

				//curvature along the gradient: g^T H g
				curvature = (MatrixOps.multiply(gradientRow, MatrixOps.multiply(hessian, step,null,false,false,true),null,false,false,true));

				//steepest descent step with optimal length along the gradient
				for(int p=0;p<params.length;++p)
				{
					// Cauchy step: the gradient scaled by |g|^2 / (g^T H g), the minimiser of the
					// quadratic model along that line. Zero curvature would divide by zero, so the
					// step is zeroed instead.
					newtonStep [p][0] = -step[p][0]*(predictedGain[0][0]/curvature[0][0]);
					if(curvature[0][0]==0)
					{
						newtonStep[p][0]=0;
					}
				}
				double trustRegion = DistortionUtils.columnNorm(newtonStep);

				// A false return marks the Hessian as not invertible here. The inner loop then
				// never uses hessianFactor.
				hessianCalculable = MatrixInverter.invert(hessian,hessianInverse,hessianFactor,null,null,paramCount);

				double gain = 0;
				while (gain < 0.25)
				{



					//update trialStep
					if(hessianCalculable)
					{
						// Negated to match newtonStep's sign convention, so both are later
						// subtracted from params in the same way.
						steepStep=MatrixOps.multiply(hessianFactor,step,null,false,false,true);

						for(int p=0;p<params.length;++p) steepStep[p][0] = -steepStep[p][0];

						if(this.isCancelled())return null;

						// If even the Cauchy step is longer than the trust radius, that step is
						// shortened to exactly length damping.
						if(trustRegion>=damping)
						{
							double multiplyTS = damping/trustRegion;

							for(int p=0;p<params.length;++p) trialStep[p][0] = multiplyTS * newtonStep[p][0];
						}else
						{
							//dogleg step between the steepest descent step and the Gauss-Newton step
							for(int p=0;p<params.length;++p) stepDiff[p][0] = steepStep[p][0] - newtonStep[p][0];
							double stepDiffNorm = DistortionUtils.columnNorm(stepDiff);

							// The fraction of stepDiff added grows with the spare radius. For
							// trustRegion 0.002, damping 0.004 and |stepDiff| 0.01, multiplyTS is
							// 1.2, so the step moves 20% of the way toward steepStep. The cap at 2
							// makes the step equal steepStep.
							double multiplyTS = (damping-trustRegion)/stepDiffNorm+1;

							//the step goes at most up to the Gauss-Newton step
							multiplyTS = multiplyTS>2? 2:multiplyTS;


							for(int p=0;p<params.length;++p) trialStep[p][0] = newtonStep[p][0] + (multiplyTS-1)*stepDiff[p][0];

						}	
					}else {
						//if hessian inverse is not calculable we just do a simple steepstep
						if(this.isCancelled())return null;

						if(trustRegion>=damping)
						{
							double multiplyTS = damping/trustRegion;

							for(int p=0;p<params.length;++p) trialStep[p][0] = multiplyTS * newtonStep[p][0];
						}else
						{
							double multiplyTS = 1;

							for(int p=0;p<params.length;++p) trialStep[p][0] = multiplyTS * newtonStep[p][0];
						}	
					}

					MatrixOps.transpose(trialStep, trialStepRow);
					linearTerm = MatrixOps.multiply(trialStepRow, step,null,false,false,true);
					quadraticTerm = MatrixOps.multiply(trialStepRow, MatrixOps.multiply(hessian, trialStep,null,false,false,true),null,false,false,true);
					// Decrease predicted by the quadratic model g·d + 0.5 d^T H d for the move d =
					// -trialStep. The 0.5 matches halfSquaredError.
					double predictedDecrease = - linearTerm[0][0]- 0.5 * quadraticTerm[0][0];

					trialParams = new double[paramCount][1];

					// Subtracting is what makes these steps descend, since newtonStep points along
					// the gradient.
					for(int p=0;p<trialStep.length;++p)trialParams[p][0] = params[p][0] - trialStep[p][0];

					if(this.isCancelled())return null;

					//ratio of actual to predicted decrease
					gain = (halfSquaredError(sourcePointsResolutionScaled,targetPointsResolutionScaled,params) - halfSquaredError(sourcePointsResolutionScaled,targetPointsResolutionScaled,trialParams))  / predictedDecrease;
					double newError = rmsError(sourcePointsResolutionScaled,targetPointsResolutionScaled,trialParams);

					// A NaN error, for example from a zero projective denominator, also counts as
					// a rejection. Starting from 0.001, seven rejections in a row without any
					// doubling bring damping below 1e-5 (0.001/128 ≈ 7.8e-6) and end the whole
					// fit.
					if (gain<0.25||newError>=currentError||Double.isNaN(newError))
					{
						damping/=2;
						if(damping<1e-5)
						{
							break events;
						}

					}
					else
					{
						currentError = newError;

						if(gain>0.75 && damping<50)
						{
							damping*=2;
						}

						// An accepted step has gain of at least 0.25, so the inner loop ends and
						// the next outer iteration relinearises at the new params.
						params = trialParams;

						// Stops once the relative change in RMS error falls under 1e-4.
						if(Math.abs(((currentError-previousError)/currentError))<1e-4)
						{
							break events;
						}
					}

				}
			}
		
		//undo the scaling and convert back to matrix
		double[][] paramsScaledMatrix = null;
		{
			paramsScaledMatrix = new double[][]{
					{params[0][0],params[1][0],params[2][0]},
					{params[3][0],params[4][0],params[5][0]},
					{params[6][0],params[7][0],projectedW}
			};	
		}
		// Computes S^-1 M S with S = diag(bTar, bTar, 1), so the transform now acts on pixel
		// coordinates: scale, apply the fitted map, then unscale.
		paramsScaledMatrix = MatrixOps.toArray(inverseScaleMatrixSimple.mult(new SimpleMatrix(paramsScaledMatrix)).mult(scaleMatrixSimple));
		{
			params[0][0]=paramsScaledMatrix[0][0];
			params[1][0]=paramsScaledMatrix[0][1];
			params[2][0]=paramsScaledMatrix[0][2];
			params[3][0]=paramsScaledMatrix[1][0];
			params[4][0]=paramsScaledMatrix[1][1];
			params[5][0]=paramsScaledMatrix[1][2];
			params[6][0]=paramsScaledMatrix[2][0];
			params[7][0]=paramsScaledMatrix[2][1];
			projectedW=paramsScaledMatrix[2][2];
			paramsScaledMatrix=null;
			// The radial coefficient needs no rescaling, since projectPoint always divides
			// distances by these radii, which cancels the scale.
			centerSourceX=centerSourceX/bTar;
			centerSourceY=centerSourceY/bTar;
			radiusSource=radiusSource/bTar;
			centerTargetX=centerTargetX/bTar;
			centerTargetY=centerTargetY/bTar;
			radiusTargetScale=radiusTargetScale/bTar;
		}
		
		scaleMatrix=null;
		scaleMatrixSimple=null;
		inverseScaleMatrix=null;
		inverseScaleMatrixSimple=null;
		sourcePointsResolutionScaled=null;
		targetPointsResolutionScaled=null;
		
		// Recomputed on the unscaled inputs, so the reported error is in pixels.
		double paramsError = this.rmsError(sourcePoints, targetPoints, params);
		//populate one user friendly array
		double[][] fittedParams = new double[3][];
		// Each row needs at least 12 slots, because indices up to 11 are written below.
		fittedParams[0] = new double[RadialDistortionMath.identityCoefficients.length];//ref centers
		fittedParams[1] = new double[RadialDistortionMath.identityCoefficients.length];//target centers
		fittedParams[2] = new double[1];
		fittedParams[2][0]=paramsError;
		{
			fittedParams[0][0]=centerSourceX;
			fittedParams[0][1]=centerSourceY;
			fittedParams[0][2]=radiusSource;
			// Indices 3 and 5 carry the constant 1-k and the k that projectPoint uses in its
			// radial scale.
			fittedParams[0][3]=(1-params[8][0]);
			fittedParams[0][4]=0;
			fittedParams[0][5]=params[8][0];
			fittedParams[0][6]=0;
			fittedParams[0][7]=0;
			fittedParams[0][8]=0;
			fittedParams[0][9]=0;
			fittedParams[0][10]=0;
			fittedParams[0][11]=0;
		}
		{
			fittedParams[1][0]=centerTargetX;
			fittedParams[1][1]=centerTargetY;
			fittedParams[1][2]=radiusTargetScale;
			fittedParams[1][3]=(1-params[8][0]);
			fittedParams[1][4]=0;
			fittedParams[1][5]=params[8][0];
			fittedParams[1][6]=0;
			fittedParams[1][7]=0;
			fittedParams[1][8]=0;
			fittedParams[1][9]=0;
			fittedParams[1][10]=0;
			fittedParams[1][11]=0;
		}
		
		return fittedParams;
	
	}
	
	/**
	 * Output of projectPoint, overwritten on every call, so callers read it straight after the
	 * call.
	 */
	private double[] mappedPoint = new double[2];
	
	/**
	 * Work matrices allocated or assigned in fit and released in done.
	 */
	private double[][] residuals,jacobian,jacobianTransposed,step,gradientRow,predictedGain,hessian,curvature,newtonStep,hessianFactor,
						trialStep,steepStep,stepDiff,trialStepRow,linearTerm,quadraticTerm;

	/**
	 * The count stays zero, so the divisor is the number of points. For example, squared distances
	 * summing to 8 over 2 points give sqrt(4) = 2.
	 */
	private double rmsError(double[][] sourcePoints, double[][] targetPoints,
			double[][] params) {
	double err=0;
	int count=0;
	for(int i=0;i<sourcePoints.length;++i)
	{
		//compute projection of ith source point
		projectPoint(i,sourcePoints,targetPoints,params);				
		double distX = targetPoints[i][0]-mappedPoint[0];
		double distY = targetPoints[i][1]-mappedPoint[1];
		err+=distX*distX+distY*distY;
	}

	err = Math.sqrt(err/(count+sourcePoints.length));
	return err;

}

/**
 * This is the objective whose change is compared with predictedDecrease in the gain ratio.
 */
private double halfSquaredError(double[][] sourcePoints,
		double[][] targetPoints, double[][] params) {
	final int dimensions=2;
	double err=0;
	for(int i=0;i<sourcePoints.length;++i)
	{
		//compute projection of ith source point
		projectPoint(i,sourcePoints,targetPoints,params);				
		//compute error in each coordinate
		for(int d=0;d<dimensions;++d)
		{
			double distTo = targetPoints[i][d]-mappedPoint[d];
			err+=distTo*distTo;
		}
	}

	return 0.5*err;
}

private double aUpper,aLower,bUpper,bLower;
/**
 * Temporarily perturbs the parameter in place and restores it at the end, so an early exit between
 * the two evaluations would leave it shifted. For a value of 2.0 the step is 2e-5, and each
 * derivative is the difference of the two projections divided by 4e-5. A negative value gives a
 * negative step, which the division by 2*stepSize still handles correctly.
 */
private void numericalJacobianEntry(int startResidual,
		int var, int point, double[][] sourcePoints, double[][] targetPoints,
		double[][] weights) {
		if(var<paramCount)
		{
			//central difference with a step relative to the parameter itself
			double stepSize = weights[var][0]*1e-5;
			if(stepSize==0) stepSize = 1e-5;
			
			double sia =weights[var][0];
			weights[var][0] += stepSize;
			projectPoint(point,sourcePoints,targetPoints,weights);
			
			aUpper = mappedPoint[0];
			bUpper = mappedPoint[1];
			
			weights[var][0] = sia - stepSize;
			
			projectPoint(point,sourcePoints,targetPoints,weights);
			
			aLower = mappedPoint[0];
			bLower = mappedPoint[1];
			
			jacobian[startResidual][var] = (aUpper-aLower)/(2*(stepSize));
			jacobian[startResidual+1][var] = (bUpper-bLower)/(2*(stepSize));
			
			weights[var][0] = sia ;
		}
	}
	
	private double sourcePointAfterRadialCorrectionX,sourcePointAfterRadialCorrectionY;
	/**
	 * Corrects the source point radially and applies the projective map with the fixed projectedW.
	 * It then divides the result's offset from the target center by the target point's own radial
	 * scale. This puts the prediction in the target's uncorrected space, so it can be compared
	 * with the raw target point, and is why targetPoints is passed in.
	 */
	private void projectPoint(int point, double[][] sourcePoints, double[][] targetPoints,
			double[][] weights) {
		//correct radial distortion of the source point
		
		baseScale = (1-weights[8][0]);
		baseScaleTarget = (1-weights[8][0]);
		dx = sourcePoints[point][0]-centerSourceX;
		dy = sourcePoints[point][1]-centerSourceY;
		radius = Math.sqrt(dx*dx+dy*dy)/radiusSource;
		radialTerm = weights[8][0]*radius*radius;
		radialScale = baseScale + radialTerm;
		sourcePointAfterRadialCorrectionX = centerSourceX+radialScale*dx;
		sourcePointAfterRadialCorrectionY = centerSourceY+radialScale*dy;
		//same again for target
		dxTarget = targetPoints[point][0]-centerTargetX;
		dyTarget = targetPoints[point][1]-centerTargetY;
		radiusTarget = Math.sqrt(dxTarget*dxTarget+dyTarget*dyTarget)/radiusTargetScale;
		radialTermTarget = weights[8][0]*radiusTarget*radiusTarget;
		radialScaleTarget = baseScaleTarget + radialTermTarget;
		
		//denominator of transform
		denominator = (weights[6][0]*sourcePointAfterRadialCorrectionX +weights[7][0]*sourcePointAfterRadialCorrectionY + projectedW);
		
		//project, then undo the radial scaling of the target
		mappedPoint[0] = ((weights[0][0]*sourcePointAfterRadialCorrectionX +weights[1][0]*sourcePointAfterRadialCorrectionY + weights[2][0]) /(denominator)-centerTargetX)/(radialScaleTarget)+centerTargetX;
		mappedPoint[1] = ((weights[3][0]*sourcePointAfterRadialCorrectionX +weights[4][0]*sourcePointAfterRadialCorrectionY + weights[5][0])  /(denominator)-centerTargetY)/(radialScaleTarget)+centerTargetY;
	}

/**
 * Shared scratch values and geometry. Centers and radii are in scaled units while the loop runs
 * and in pixel units after fit unscales them.
 */
private double projectedW,dx,dy,radius,radialScale,baseScale,dxTarget,dyTarget,radiusTarget,radialScaleTarget,baseScaleTarget,radialTermTarget,centerSourceX,centerSourceY,radiusSource,radiusTargetScale,centerTargetX,centerTargetY,radialTerm,denominator;
	@Override
	public void done(){
		sourcePoints=null;
		targetPoints=null;
		jacobian=null;
		residuals=null;
		jacobianTransposed=null;
		step=null;
		gradientRow = null;
		predictedGain = null;
		hessian = null;
		curvature = null;
		newtonStep = null;
		hessianFactor = null;
		trialStep = null;
		steepStep = null;
		stepDiff = null;
		trialStepRow = null;
		linearTerm = null;
		quadraticTerm = null;
	}
	@Override
	protected Object doInBackground() {
		return fit();
	}
	
}
