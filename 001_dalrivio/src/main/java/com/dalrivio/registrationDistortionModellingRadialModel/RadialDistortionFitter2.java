/*
 * Fits a model between two matched point sets s and t. Each set has its own one-coefficient radial
 * distortion about its own centre, and a planar homography links the undistorted source to the
 * undistorted target. As a SwingWorker, doInBackground runs fitModel off the event thread.
 * fitModel scales both sets, warps them with small starting coefficients and seeds the homography
 * from HomographyEstimator. It then refines ten parameters with a trust-region dogleg loop whose
 * Jacobian comes from central differences. projectPoint is the one forward model used by the
 * residual, error and Jacobian code, and it writes its result and intermediates to instance
 * fields, so calls stay on one thread and each result must be read before the next call.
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
 * Uses the raw SwingWorker type; get() yields the double[][] built by fitModel, or null when
 * cancelled or when the scaling inverse or homography estimate fails.
 */
public class RadialDistortionFitter2  extends SwingWorker
{
	/**
	 * Matched pairs: row a of s corresponds to row a of t, each row holding x then y; t needs at
	 * least as many rows as s because the loops index t by the row count of s.
	 */
	private double[][] s;
	private double[][] t;
	private int centerX;
	private int centerY;
	private int width;
	private int height;
	/**
	 * Trust-region radius for the dogleg step: doubled on very good steps while under 50 and
	 * halved on rejected ones, and the fit stops once it falls below 0.00001. As a field it keeps
	 * its value between calls of fitModel.
	 */
	private double lambda = 0.001;
	private final double unit = 1.0;
	//  Number of parameters 
	 
	private int N;
		
	/**
	 * Work arrays for one outer iteration: residuals and jacobianData have two rows per point (x
	 * then y), the others are N-long vectors or N by N matrices.
	 */
	private double residuals[][];	
	private double jacobianData[][];
	private double jacobianDataT[][];
	private double step[][];
	private double gradient[][];
	private double gradientDotStep[][];
	private double JtJdamped[][];
	private double denominator[][];
	private double daprime[][];
	private double JtJdampedInv[][];
	private double dapprimeprime[][];
	private double newtonStep[][];
	private double diff[][];
	private double gradientT[][];
	private double q[][];
	private double r[][];
	/**
	 * Projections at the parameter plus and minus the difference step, held between the two
	 * projectPoint calls in fillJacobianEntry.
	 */
	private double plusProjX;
	private double plusProjY;
	private double minusProjX;
	private double minusProjY;
	/**
	 * Output of projectPoint, overwritten by every call.
	 */
	private double[] projectedPoint = new double[2]; 
	//internals
	private double dX;
	/**
	 * Scratch values written by projectPoint and by the initial warp loop; they carry no meaning
	 * between calls.
	 */
	private double dY;
	private double tdX;
	private double tdY;
	private double r2;
	private double q2;
	private double wXi;
	private double wi;
	private double sConst;
	private double sRadial;
	private double tConst;
	private double tRadial;
	private double denom;
	private double Xp;
	private double Yp;
	/**
	 * Bottom-right homography entry, taken from the initial estimate and held fixed, so only eight
	 * homography entries are optimised.
	 */
	private double w1;
	/**
	 * Centres and normalising radii of the source (1) and target (2) models, in scaled coordinates
	 * during the fit and divided back to pixels before the result is built.
	 */
	private double cx1;
	private double cy1;
	private double cx2;
	private double cy2;
	private double cMag1;
	private double cMag2;
	
	public RadialDistortionFitter2(double s[][],double t[][],int centerX,int centerY,int width,int height){
		this.s = s;
		this.t = t;
		this.centerX = centerX;
		this.centerY = centerY;
		this.width = width;
		this.height = height;
	}
	
	/**
	 * Returns three rows: source radial coefficients, target radial coefficients, and one element
	 * with the RMS error of the final model on the unscaled points. Parameters 0 to 7 are the
	 * homography without its last entry; 8 and 9 are the source and target radial coefficients.
	 */
	protected double[][] fitModel ()
	{			
		if(isCancelled())return null;
		
		// Scale the points so that the mean distance of the target points from the image centre is one

		N = 10;
		
		// With 15 or fewer pairs (1.5 times the ten parameters) no fit is attempted and identity
		// coefficients come back with 99999 as the error.
		if(s.length<=1.5*N){
			return new double[][]{RadialDistortionMath.identityCoefficients,RadialDistortionMath.identityCoefficients,new double[]{99999}};
		}
		
		double parameters[][] = new double[N][1];

		double[] tPrimeTemp = DistortionUtils.centerPoint(width, height);
		double scale = unit/DistortionUtils.meanDistanceToPoint(t,tPrimeTemp);
		double[] sPrimeTemp = DistortionUtils.centerPoint(centerX, centerY);		
		// Ppinv is diag(scale, scale, unit); the same scale is applied to s as well, so both sets
		// and both centres share one frame during the fit.
		double[][] Ppinv = new double[][]{{scale,0,0},{0,scale,0},{0,0,unit}};		
		SimpleMatrix tempsos = new SimpleMatrix(Ppinv);
		
		double spp[][] = new double[s.length][];
		for(int a = 0; a<s.length; a++){
			spp[a] = new double[]{s[a][0],s[a][1],1};
		}
		spp = MatrixOps.transformPoints(Ppinv,spp);
		Ppinv = null;
		Ppinv = new double[][]{{scale,0,0},{0,scale,0},{0,0,unit}};
		// The inverse of this scaling maps the fitted homography back to pixel coordinates at the
		// end; a singular matrix ends the fit with null.
		SimpleMatrix tempstp = new SimpleMatrix(Ppinv);
		SimpleMatrix tempstpInv;
		try{
			tempstpInv = tempstp.invert();
		}catch(SingularMatrixException e){
			return null;
		}
		
		double tpp[][] = new double[t.length][];
		for(int a = 0; a<t.length; a++){
			tpp[a] = new double[]{t[a][0],t[a][1],1};
		}
		tpp = MatrixOps.transformPoints(Ppinv,tpp);
		
		cx1= scale*sPrimeTemp[0];
		cy1= scale*sPrimeTemp[1];
		cx2= scale*tPrimeTemp[0];
		cy2= scale*tPrimeTemp[1];
		// Radii are divided by cMag, so the radial term depends only on r/cMag, which scaling
		// leaves unchanged; that is why coefficients 8 and 9 are later copied over without
		// conversion.
		cMag1 = scale*DistortionUtils.centerDistance(centerX, centerY);
		cMag2 = scale*DistortionUtils.centerDistance(width, height);
		// initial radial distortion coefficients
		parameters[8][0]=0.0001;
		parameters[9][0]=0.0001;
		double[][] spaprimeprime = new double[spp.length][2];
		double[][] tpaprimeprime = new double[tpp.length][2];
		sConst = unit - parameters[8][0];
		tConst = unit - parameters[9][0];
		// Warps each point by x' = w(x - c) + c with w = (1 - k) + k(r/cMag)^2; e.g. dX=3, dY=4,
		// cMag=10 gives r/cMag=0.5, and k=0.2 gives w = 0.8 + 0.05 = 0.85.
		for(int a = 0; a<spp.length;a++){
			dX = spp[a][0] - cx1;
			dY = spp[a][1] - cy1;
			r2 =Math.sqrt(dX*dX + dY*dY)/cMag1;
			sRadial = parameters[8][0]*r2*r2;
			wXi = sConst + sRadial;
			spaprimeprime[a][0] = wXi*dX+cx1;
			spaprimeprime[a][1] = wXi*dY+cy1;
			tdX = tpp[a][0] - cx2;
			tdY = tpp[a][1] - cy2;
			q2 =Math.sqrt(tdX*tdX + tdY*tdY)/cMag2;
			tRadial = parameters[9][0]*q2*q2;
			wi = tConst + tRadial;
			tpaprimeprime[a][0] = wi*tdX+cx2;
			tpaprimeprime[a][1] = wi*tdY+cy2;
		}
		
		double Pa[][] = new double[3][3];
		// The starting homography is estimated between the two warped sets; failure returns null.
		if(!HomographyEstimator.estimate(spaprimeprime, tpaprimeprime, Pa, null, null, null, new double[8])){
			return null;
		}
		Ppinv = null;
		//Load Pa into parameter vector:
		parameters[0][0] = Pa[0][0];
		parameters[1][0] = Pa[0][1];
		parameters[2][0] = Pa[0][2];
		parameters[3][0] = Pa[1][0];
		parameters[4][0] = Pa[1][1];
		parameters[5][0] = Pa[1][2];
		parameters[6][0] = Pa[2][0];
		parameters[7][0] = Pa[2][1];	
		w1 = Pa[2][2];
		// Error of the starting model in scaled units; a trial step must beat it to be accepted.
		double startError = rmsError(spp,tpp,parameters);

		residuals = new double[spp.length*2][1];
		jacobianData = new double[spp.length*2][N];
		jacobianDataT = new double[N][spp.length*2];
		gradient = new double[1][N];
		JtJdamped = new double[N][N];
		JtJdampedInv = new double[N][N];
		double[][] SVD = new double[N][2*N];
		daprime = new double[N][1];
		dapprimeprime = new double[N][1];
		diff = new double[N][1];
		gradientT = new double[1][N];
		double newError = 0;
		double oldError = 0;
		outer:
		for(int a3 = 0; a3<10000; a3++){
			if(isCancelled())return null;
			oldError=startError;
			for(int a4 = 0; a4 < spp.length; a4++){
				int o = a4*2;
				residuals[o][0]=0;//reset those data:
				residuals[o+1][0]=0;//reset those data:
				int last = o+1;
				Arrays.fill(jacobianData[o],0);
				Arrays.fill(jacobianData[last], 0);
				projectPoint( a4, spp, tpp, parameters);
				// Residual is target minus projection while jacobianData holds derivatives of the
				// projection, so moving the parameters along J^T r lowers the error.
				residuals[o][0] = tpp[a4][0] - projectedPoint[0];
				residuals[o+1][0] = tpp[a4][1] - projectedPoint[1];
			}
						
			if(isCancelled())return null;
			// numerical Jacobian of the projected points with respect to every parameter
			for(int a4 = 0; a4 < spp.length; a4++){
				if(isCancelled())return null;
				int o = a4*2;

				for(int b = 0; b < N; b++){
					fillJacobianEntry( o, b, a4,spp, tpp, parameters);
				}
			

			}
					
			
			if(isCancelled())return null;
			MatrixOps.transpose(jacobianData,jacobianDataT);			
			// step is J^T r, the negated gradient of the half squared error; gradient is its row
			// form and gradientDotStep its squared norm.
			step = MatrixOps.multiply(jacobianDataT, residuals, null,false,false,true);
			MatrixOps.transpose(step,gradient);
			gradientDotStep = MatrixOps.multiply(gradient, step, null,false,false,true);
			GramMatrixBuilder.buildGram(jacobianData,JtJdamped);
			
			// Curvature along the gradient, g^T (JtJ) g, which sets the length of the Cauchy step.
			denominator = MatrixOps.multiply(gradient, MatrixOps.multiply(JtJdamped,step,null,false,false,true), null,false,false,true);
			// daprime is the steepest-descent (Cauchy) step with length factor |g|^2 / (g^T JtJ
			// g); it is set to zero when that curvature is zero.
			for(int a = 0; a < parameters.length; a++){
				daprime[a][0] = -(gradientDotStep[0][0]/denominator[0][0])*step[a][0];
				if(denominator[0][0] == 0)daprime[a][0] = 0;
			}
			double daprimnorm = DistortionUtils.columnNorm(daprime);
			// Inverted once per outer iteration for the Gauss-Newton step; without an inverse only
			// the Cauchy step, clipped to the radius, is used.
			boolean inverted = MatrixInverter.invert(JtJdamped, SVD, JtJdampedInv, null, null, N);
			double roh = 0;
			while(roh <0.25){
				if(inverted){
					newtonStep = MatrixOps.multiply(JtJdampedInv, step, null,false,false,true);
					for(int a = 0; a < parameters.length; a++){
						newtonStep[a][0] = -newtonStep[a][0];
					}					
					if(isCancelled())return null;
					// Dogleg choice: a Cauchy step already as long as the radius is shortened to
					// length lambda; otherwise the step moves from the Cauchy point toward the
					// Gauss-Newton point.
					if(daprimnorm >= lambda){
						double sli = (lambda)/daprimnorm;
						for(int a = 0; a < parameters.length; a++){
							dapprimeprime[a][0] = sli*daprime[a][0];
						}
					}else{
						for(int a = 0; a < parameters.length; a++){
							diff[a][0] = newtonStep[a][0]-daprime[a][0];
						}
						double diffNorm = DistortionUtils.columnNorm(diff);
						// sli - 1 is the fraction of the way from Cauchy to Newton point, capped
						// at 1 so it never passes the Newton point; e.g. lambda=0.01, Cauchy norm
						// 0.004, diff norm 0.012 gives sli = 1.5, halfway.
						double sli = (lambda - daprimnorm)/diffNorm + 1;
						if(sli > 2d) sli = 2d;
						for(int a2 = 0; a2 < parameters.length; a2++){
							dapprimeprime[a2][0] = daprime[a2][0] +(sli-1)*diff[a2][0];
						}
					}
				}else{
					if(isCancelled())return null;
					if(daprimnorm >= lambda){
						double sli = (lambda)/daprimnorm;
						for(int a = 0; a < parameters.length; a++){
							dapprimeprime[a][0] = sli*daprime[a][0];
						}
					}else{
						double sli = 1d;
						for(int a2 = 0; a2 < parameters.length; a2++){
							dapprimeprime[a2][0] = sli*daprime[a2][0];
						}
					}
				}		
				MatrixOps.transpose(dapprimeprime,gradientT);
				q = MatrixOps.multiply(gradientT, step, null, false, false,true);
				r = MatrixOps.multiply(gradientT, MatrixOps.multiply(JtJdamped, dapprimeprime, null,false,false,true),null, false,false,true);
				// Predicted drop of the half squared error under the linearised model for the
				// update parameters minus d: -(d·J^T r) - 0.5 d^T JtJ d.
				double denominator = -q[0][0] -0.5*r[0][0];
				double[][] paramtemp = new double[N][1];

				for(int a = 0; a < dapprimeprime.length; a++){
					paramtemp[a][0] = (parameters[a][0]-dapprimeprime[a][0]);
				}
				if(isCancelled())return null;
				// roh compares the actual drop with the predicted one; a step is accepted only
				// with roh at least 0.25, an RMS error below the current one and a non-NaN error.
				roh = (halfSquaredError(spp,tpp,parameters) - halfSquaredError(spp,tpp,paramtemp))/denominator;
				newError = rmsError(spp,tpp,paramtemp);
				if(!(roh < 0.25) && !(newError >= startError) && !Double.isNaN(newError)){
					//accept:
					startError = newError;
					// Close agreement (roh above 0.75) doubles the radius while it is under 50.
					if(roh > 0.75){
						if(lambda < 50){
							lambda*=2;
						}
					}
					parameters = paramtemp;
					// Stops when the accepted step changes the RMS error by less than 0.01%
					// relative to its value at the start of this outer iteration.
					if((Math.abs((startError - oldError)/startError)<0.0001)){
						paramtemp = null;
						break outer;
					}

				}else{
					// A rejected step halves the radius and the inner loop retries while roh is
					// below 0.25; once the radius drops under 0.00001 the fit ends with the last
					// accepted parameters.
					lambda/=2;
					if(lambda<0.00001)break outer;
				}

				paramtemp = null;
			}

		}
		
		Ppinv = null;
		Pa = null;
		
		// The fitted homography is conjugated as inverse(Ppinv) times Pa times Ppinv so it acts on
		// pixel coordinates; entry [2][2] stays w1 because the last diagonal entry of the scaling
		// is unit.
		Pa =new double[][]{{parameters[0][0],parameters[1][0],parameters[2][0]},{parameters[3][0],parameters[4][0],parameters[5][0]},{parameters[6][0],parameters[7][0],w1}};
		tempstp = tempstpInv.mult(new SimpleMatrix(Pa));
		tempstp = tempstp.mult(tempsos);
		Pa = null;
		double[][] Pbprime = null;
		
		Pbprime = MatrixOps.toArray(tempstp);		
		double[][] parametersfinal = new double[N][1];
		parametersfinal[0][0] = Pbprime[0][0];
		parametersfinal[1][0] = Pbprime[0][1];
		parametersfinal[2][0] = Pbprime[0][2];
		parametersfinal[3][0] = Pbprime[1][0];
		parametersfinal[4][0] = Pbprime[1][1];
		parametersfinal[5][0] = Pbprime[1][2];
		parametersfinal[6][0] = Pbprime[2][0];
		parametersfinal[7][0] = Pbprime[2][1];
		w1 = Pbprime[2][2];
		
		// Centres and radii go back to pixels; the coefficients need no change since they act on
		// r/cMag.
		cx1 = cx1/scale;
		cy1 = cy1/scale;
		cMag1 = cMag1/scale;
		parametersfinal[8][0] = parameters[8][0];
		cx2 = cx2/scale;
		cy2 = cy2/scale;
		cMag2 = cMag2/scale;
		parametersfinal[9][0] = parameters[9][0];
		
		Pbprime = null;
		Pa = null;
		parameters = null;
		spaprimeprime = null;
		tpaprimeprime = null;
		tempstp = null;
		tempsos = null;
		// Final RMS error is measured on the original, unscaled s and t.
		double finError = rmsError(s,t,parametersfinal);
		double[][] twoTrans = new double[][]{new double[RadialDistortionMath.identityCoefficients.length],new double[RadialDistortionMath.identityCoefficients.length],new double[]{finError}};
		// Each radial row holds centre x, centre y, normalising radius, constant weight 1 - k,
		// zero, k, then zeros through index 11; the homography itself is not in the returned
		// array.
		twoTrans[0][0] = cx1;
		twoTrans[0][1] = cy1;
		twoTrans[0][2] = cMag1;
		twoTrans[0][3] = unit - parametersfinal[8][0];
		twoTrans[0][4] = 0;
		twoTrans[0][5] = parametersfinal[8][0];
		twoTrans[0][6] = 0;
		twoTrans[0][7] = 0;
		twoTrans[0][8] = 0;
		twoTrans[0][9] = 0;
		twoTrans[0][10] = 0;
		twoTrans[0][11] = 0;
		twoTrans[1][0] = cx2;
		twoTrans[1][1] = cy2;
		twoTrans[1][2] = cMag2;
		twoTrans[1][3] = unit - parametersfinal[9][0];
		twoTrans[1][4] = 0;
		twoTrans[1][5] = parametersfinal[9][0];
		twoTrans[1][6] = 0;
		twoTrans[1][7] = 0;
		twoTrans[1][8] = 0;
		twoTrans[1][9] = 0;
		twoTrans[1][10] = 0;
		twoTrans[1][11] = 0;
		parametersfinal = null;

		return twoTrans;
	}
	
	/**
	 * Square root of the mean, over all points, of the squared distance between each target and
	 * its projected source.
	 */
	private double rmsError(double[][] source,double[][] target,double[][] paramu){		
		double ret = 0;
		int count = 0;
		for(int a = 0; a<source.length; a++){
			projectPoint( a, source, target, paramu);
			double diffX = target[a][0] - projectedPoint[0];
			double diffY = target[a][1] - projectedPoint[1];
			ret+=diffX*diffX + diffY*diffY;
		}
		ret = ret/(count+source.length);
		return Math.sqrt(ret);
	}
	
	/**
	 * Half the sum of squared x and y residuals; roh measures the drop in this quantity.
	 */
	private double halfSquaredError(double[][] source,double[][] target,double[][] paramu){		
		double ret = 0;
		for(int a = 0; a<source.length; a++){
			projectPoint( a, source, target, paramu);
			double tempVal = target[a][0] - projectedPoint[0];
			ret+=tempVal*tempVal;
			tempVal = target[a][1] - projectedPoint[1];
			ret+=tempVal*tempVal;
		}
		return 0.5*ret;
	}
	
	// central-difference derivative of the projected point with respect to one parameter
	private void fillJacobianEntry(int o,int parameterToFillAt,int aprime,double[][] spaprimeprime, double[][] tpaprimeprime,double[][] paru) {
		if(parameterToFillAt < N){
	        // h is 0.00001 times the parameter (2.0 gives 0.00002), or 0.00001 when the parameter
	        // is zero; the value is restored at the end, so paru is altered only during the call.
	        double h = paru[parameterToFillAt][0]*0.00001;
	        if (h == 0) {
	            h = 0.00001;
	        }
	        double v = paru[parameterToFillAt][0];
	        paru[parameterToFillAt][0] = v + h;
	        projectPoint(aprime, spaprimeprime, tpaprimeprime, paru);
			plusProjX = projectedPoint[0];
			plusProjY =projectedPoint[1];
	        paru[parameterToFillAt][0] = v - h;
	        projectPoint(aprime, spaprimeprime, tpaprimeprime, paru);
			minusProjX =projectedPoint[0];
			minusProjY =projectedPoint[1];
			
			jacobianData[o][parameterToFillAt] = (plusProjX -minusProjX)/(2d*h);
			jacobianData[o+1][parameterToFillAt] = (plusProjY -minusProjY)/(2d*h);
			paru[parameterToFillAt][0] = v;
		}
	} 
	
	// applies the source radial model, the homography and the inverse target radial model to point aprime; result in projectedPoint
	private void projectPoint(int aprime, double[][] spaprimeprime, double[][] tpaprimeprime, double[][] paru) {
		sConst = unit - paru[8][0];
		tConst = unit - paru[9][0];
		dX = spaprimeprime[aprime][0] - cx1;
		dY = spaprimeprime[aprime][1] - cy1;
		// r2 holds the normalised radius itself; it is squared when forming sRadial.
		r2 =Math.sqrt(dX*dX + dY*dY);
		r2/=cMag1;
		sRadial = paru[8][0]*r2*r2;
		wXi = sConst + sRadial;
		Xp = wXi*dX + cx1;
		Yp = wXi*dY + cy1;

		tdX = tpaprimeprime[aprime][0] - cx2;
		tdY = tpaprimeprime[aprime][1] - cy2;
		q2 =Math.sqrt(tdX*tdX + tdY*tdY);
		q2/=cMag2;
		tRadial = paru[9][0]*q2*q2;
		wi = tConst + tRadial;
		// The target weight wi is taken at the observed target point, so matching projectedPoint
		// to t amounts to matching the homography output to the warped target point.
		denom = paru[6][0]*Xp + paru[7][0]*Yp + w1;
		projectedPoint[0] = ((paru[0][0]*Xp + paru[1][0]*Yp + paru[2][0])/denom - cx2)/wi + cx2;
		projectedPoint[1] = ((paru[3][0]*Xp + paru[4][0]*Yp + paru[5][0])/denom - cy2)/wi + cy2;
	}
	
	@Override
	public void done(){
		// Runs on the event thread after the worker finishes and drops the large arrays; the value
		// already returned for get() is not affected.
		this.s = null;
		this.t = null;
		this.jacobianData = null;
		this.residuals = null;
		this.jacobianDataT = null;
		this.step = null;
		this.gradient = null;
		this.gradientDotStep = null;
		this.JtJdamped = null;
		this.denominator = null;
		this.daprime = null;
		this.JtJdampedInv = null;
		this.dapprimeprime = null;
		this.newtonStep = null;
		this.diff = null;
		this.gradientT = null;
		this.q = null;
		this.r = null;
	}

	@Override
	protected Object doInBackground() {
		return fitModel();
	}
	
}
