/*
 * Builds a pair of radial distortion parameter sets for an image size: the forward set passed in,
 * and an inverse fitted to it. It samples a grid over the image, distorts it with the forward
 * parameters, then hands the distorted and original grids to RadialModelOptimizer on the secondary
 * executor and waits, so the fitted model maps distorted points back onto the grid. Sample,
 * Jacobian, residual and parameter buffers are static, so every instance works in the same arrays.
 * Failure or an unknown model type is reported by setting the calling thread's interrupt flag and
 * returning null.
 */
package com.dalrivio.registrationDistortionModelling;

import com.dalrivio.algebra.PointNormalizer;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionMath;
import com.dalrivio.registrationDistortionModellingRadialModel.RadialModelOptimizer;
import com.dalrivio.transformations.TransformationUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class DistortionModelTask implements Callable
{
	private final double[] initialParams;
	private final int width;
	private final int height;
	private final String modelType;

	private static final int numberOfSamples = 10000;
	private static final double[] sampleX = new double[numberOfSamples];
	private static final double[] sampleY = new double[numberOfSamples];
	private static final double[] distortedX = new double[numberOfSamples];
	private static final double[] distortedY = new double[numberOfSamples];
	private static final PointNormalizer workspace = new PointNormalizer(new double[numberOfSamples], new double[numberOfSamples], new double[numberOfSamples], new double[numberOfSamples], new double[3][3], new double[3][3], new double[3][6]);
	private static final int jacobianLength = numberOfSamples * 2;
	/**
	 * One row per x and per y residual of each sample, and one column per coefficient fitted by
	 * RadialModelOptimizer.
	 */
	private static final double[][] jacobian = new double[jacobianLength][8];
	private static final double[] residuals = new double[jacobianLength];
	private static final int paramLength = RadialDistortionMath.identityCoeffsShort.length;
	private static final int doubledParamLength = paramLength * 2;
	/**
	 * Receives the optimizer's fitted parameters, which are then copied into the second half of
	 * the returned array.
	 */
	private static final double[] paramBuffer = new double[paramLength];

	public DistortionModelTask(double[] initialParams, int width, int height, String modelType)
	{
		this.initialParams = initialParams;
		this.width = width;
		this.height = height;
		this.modelType = modelType;
	}

	public double[] computeParameters()
	{

		double halfWidth = width / 2.0;
		double halfHeight = height / 2.0;

		// Buffer for model parameters: start with identity transform
		System.arraycopy(RadialDistortionMath.identityCoeffsShort, 0, paramBuffer, 0, paramLength);
		paramBuffer[0] = halfWidth;
		paramBuffer[1] = halfHeight;
		double halfDiagonal = TransformationUtils.computeHalfDiagonal(width, height);
		paramBuffer[2] = halfDiagonal;
		paramBuffer[3] = 1.0;

		// With no undistortion, both halves of the result are the identity coefficients, so
		// neither grid nor solver is needed.
		if(modelType.equals("noUndistortionModel"))
		{
			double[] src = RadialDistortionMath.identityCoeffsShort;
			double[] forwardParams = new double[doubledParamLength];
			
			for(int i = 0; i < paramLength; i++)
			{
				forwardParams[i] = src[i];
				forwardParams[i + src.length] = src[i];	
			}
			
			return forwardParams;
		}

		boolean filled = TransformationUtils.fillGrid(width, height, sampleX, sampleY);
		if(!filled)
		{
			// Setting the interrupt flag before returning null leaves the failure visible to
			// whoever runs this task.
			Thread.currentThread().interrupt();
			if(Thread.currentThread().isInterrupted())
				return null;
		}

		// Synthesize a distorted grid from the initial parameters
		if(modelType.equals("radialUndistortion"))
			RadialDistortionMath.distortPoints(numberOfSamples, initialParams, sampleX, sampleY, distortedX, distortedY);
		else
		{
			Thread.currentThread().interrupt();
			if(Thread.currentThread().isInterrupted())
				return null;
		}

		// Reset parameters to identity for the solver
		System.arraycopy(RadialDistortionMath.identityCoeffsShort, 0, paramBuffer, 0, paramLength);

		if(modelType.equals("radialUndistortion"))
		{
			// Blocks until the optimizer has written its fit into paramBuffer; an interruption, a
			// cancellation or a thrown error all end with the flag set and null returned.
			Future future = AstroPixelProcessor.secondaryExecutor.submit(new RadialModelOptimizer(numberOfSamples, distortedX, distortedY, sampleX, sampleY, workspace, initialParams, paramBuffer, jacobian, residuals));

			try
			{
				future.get();
			}
			catch(InterruptedException | CancellationException ie)
			{
				Thread.currentThread().interrupt();
			}
			catch(ExecutionException ee)
			{
				ModuleErrorDialog.showModuleError(ee, "RadialModelInverse");
				Thread.currentThread().interrupt();
			}

			future = null;

			if(Thread.currentThread().isInterrupted())
				return null;
		}

		// Indices below paramLength hold the forward initialParams and the rest hold the fitted
		// inverse; initialParams must have at least paramLength entries.
		double[] finalParams = new double[doubledParamLength];
		
		for(int x = 0; x < paramLength; x++)
		{
			finalParams[x] = initialParams[x];
			finalParams[x + paramLength] = paramBuffer[x];
		}

		return finalParams;
	}

	@Override
	public Object call()
	{
		return computeParameters();
	}
}
