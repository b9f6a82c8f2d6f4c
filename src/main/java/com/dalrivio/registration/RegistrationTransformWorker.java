package com.dalrivio.registration;

import com.dalrivio.algebra.MatrixOperations;
import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.projections.ProjectionMatrix;
import com.dalrivio.transformations.HomographyEstimator;

import javax.swing.SwingWorker;

import org.ejml.simple.SimpleMatrix;

/**
 * Computes inverse(transformation) · homography · projection and returns it flattened. Returns
 * null when cancelled or when the homography estimate fails.
 */
public class RegistrationTransformWorker extends SwingWorker
{
	private double[][] sourcePoints;
	private double[][] targetPoints;
	private double[][] projectionMatrix;
	private double[][] transfomationMatrix;

	public RegistrationTransformWorker(double[][] sourcePoints, double[][] targetPoints, 
			double[][] projectionMatrix, double[][] transfomationMatrix)
	{
		this.sourcePoints = sourcePoints;
		this.targetPoints = targetPoints;
		this.projectionMatrix = projectionMatrix;
		this.transfomationMatrix = transfomationMatrix;
	}
	
	//computes the combined transform and returns it flattened to a vector
	protected double[] computeTransform()
	{
		if (isCancelled())
			return null;

		if (isCancelled())
			return null;
			      	    	     
		//estimate the homography matrix between the two point sets
		double[][] homography = new double[3][3];
		double[] init = new double[8];
		
        // When estimation fails, the worker cancels itself and the next check returns null.
        boolean result = HomographyEstimator.estimateHomography(sourcePoints,targetPoints,homography,null,null,null,init);
        if(!result)
        {
        	//cancel this worker
        	cancel(true);
        }
        
		if (isCancelled())
			return null;
			      	    	     
        //get the matrix inverse of the transformation matrix

	    SimpleMatrix transfomationMatrixSimple = new SimpleMatrix(transfomationMatrix);

	    // The transformation matrix must be square and invertible.
	    SimpleMatrix inverse = transfomationMatrixSimple.invert();
    
	    transfomationMatrixSimple = null;
	    
	    //convert it to 2D double
	    double[][] inverseArray = MatrixUtils2.toDoubleArray2D(inverse);
	    inverse = null;

		if (isCancelled())
			return null;
			      	    	     
	    //multiply homography matrix with projection matrix
	    double[][] step1Result = MatrixOperations.multiplyChecked(homography, projectionMatrix, null, false, false, false);
	    
	    //multiply inverse transformation matrix with the result
	    double[][] step2Result = MatrixOperations.multiplyChecked(inverseArray, step1Result, null, false, false, false);
			      	    	     
	    //free step1Result and inverseArray
	    step1Result = null;
	    inverseArray = null;

		if (isCancelled())
			return null;

		//flatten the result
	    double[] doubleVector = ProjectionMatrix.flattenToVector(step2Result, true);

	    //free store
	    step2Result = null;

		if (isCancelled())
			return null;
	    
	    return doubleVector;   
	}
	
	//Main task of swing worker
	@Override
	protected Object doInBackground()
	{
		return computeTransform();
	}
	
	//Executed in Swing's Event Dispatching thread
	//Always called when doInBackground() is done execution for any reason including cancel...
	@Override
	public void done()
	{ 
		// Runs on the event thread even after cancellation. Clearing the inputs lets the point
		// sets and matrices be collected.
		sourcePoints = null;
		targetPoints = null;
		projectionMatrix = null;
		transfomationMatrix = null;
	}
}
