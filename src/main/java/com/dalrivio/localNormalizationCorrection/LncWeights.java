package com.dalrivio.localNormalizationCorrection;

import com.dalrivio.tools.PowerUtil;

public class LncWeights
{
	private static final double	epsilon						= 1.0e-7;	//must not be zero but tiny
	private static final double	maxWeight					= 1.0e6;
	
	public static final double	offsetOfFrameParametersWeight	= 1.0/(double)100000000;
	
	public static final double	gradientWeightFactor			= (double)1/(double)1000;

	public static final double	samplePointsKappaLowMatching	= 32;
	public static final double	samplePointsKappaHighMatching	= 32;
	
	public static final double	samplePointsKappaLowGradient	= 32;
	public static final double	samplePointsKappaHighGradient	= 32;
	
	
	/**
	 * Returns min(kappaHigh, oneMinusKappaSigma + 32 * avgOneMinusZ_i); for example 5, 1 and 0.1
	 * give 4.2.
	 */
	public static double clampAbove(double kappaHigh, double oneMinusKappaSigma, double avgOneMinusZ_i) 
	{	double clippedHigh = kappaHigh;
		double val         = samplePointsKappaHighMatching * avgOneMinusZ_i;
		if (clippedHigh > oneMinusKappaSigma + val)
			clippedHigh     = oneMinusKappaSigma + val;
		return clippedHigh;
	}
  
	/**
	 * Returns max(kappaLow, oneMinusKappaSigma - 32 * avgOneMinusZ_i).
	 */
	public static double clampBelow(double kappaLow,  double oneMinusKappaSigma, double avgOneMinusZ_i) 
	{	double clippedLow  = kappaLow;
		double val         = samplePointsKappaLowMatching * avgOneMinusZ_i;
		if (clippedLow < oneMinusKappaSigma - val)
			clippedLow     = oneMinusKappaSigma - val;
		return clippedLow;
	}
 
	//kappa high for gradient:
	public static double clampAboveGradient(double kappaHigh, double oneMinusKappaSigma, double avgOneMinusZ_i) 
	{	double clippedHigh = kappaHigh;
		double val         = samplePointsKappaHighGradient * avgOneMinusZ_i;
		if (clippedHigh > oneMinusKappaSigma + val)
			clippedHigh     = oneMinusKappaSigma + val;
		return clippedHigh;
	}
  
	//kappa low for gradient:
	public static double clampBelowGradient(double kappaLow,  double oneMinusKappaSigma, double avgOneMinusZ_i) 
	{	double clippedLow  = kappaLow;
		double val         = samplePointsKappaLowGradient * avgOneMinusZ_i;
		if (clippedLow < oneMinusKappaSigma - val)
			clippedLow     = oneMinusKappaSigma - val;
		return clippedLow;
	}
     
	
	//set scale factor as function of the ratio, clamped to [1, 10]
	public static double computeScale(int num, int den) 
	{	double sqrtAve = (double)num / (double)den;
		double s       = 3.16 / sqrtAve;
		if (s < 1)
		   s         = 1;
		else if (s > 10)
			s         = 10;
		return s;
	}  

	//piecewise linear weight around zE_nanc, raised to the 8th power and clamped
	public static double computeWeight(double z, double zE_nanc, double wgt_i_low, double wgt_i_high)
	{
		double wgt;
		// wgt is 1 at zE_nanc and reaches 0 at wgt_i_high; halfway between them it is 0.5 before
		// the power.
		if (z <= zE_nanc)	//LOW side
			wgt     = 1.0 + (zE_nanc - z) / (zE_nanc - wgt_i_low);
		else       //HIGH side
		{	wgt     = 1.0 - (z - zE_nanc) / (wgt_i_high - zE_nanc);
    
			// Only this branch returns an exact 0; all other results are clamped to [epsilon,
			// maxWeight].
			if (wgt < epsilon)//go to 0 weight if it's negative
				return (0.0);
		}
    
		//now raise the weight to a power:
		double wPow = PowerUtil.power       (wgt, 8.0);
		if (wPow > maxWeight) 
		        wPow   = maxWeight;      
		else if (wPow < epsilon)
			wPow = epsilon;	//don't clamp it to zero
		return (wPow);      
	}
	
}
