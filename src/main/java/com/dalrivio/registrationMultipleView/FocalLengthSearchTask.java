/*
 * Searches for a shared focal length for one image pair by trying a growing series of values and
 * keeping the one with the smallest solver discrepancy. Each trial writes the value into the
 * diagonal of both private matrix copies, runs a MultiViewDistortionSolver on the secondary
 * executor and blocks for its result. The search ends after six steps in a row without a 10% gain
 * over the previous trial, or once the value passes 250000. The calling worker is checked for
 * cancellation after every trial.
 */
package com.dalrivio.registrationMultipleView;

import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/*
 * used for parallel searching of focal lengths of single image pairs
 */
class FocalLengthSearchTask implements Callable{
	
	/**
	 * One-row, two-view dataset handed unchanged to every solver trial.
	 */
	private final Object[][] frames; 
	private final double[][] sourceMatrix1;
	private final double[][] sourceMatrix2;
	private final double[] distortion1;	// reference
	private final double[] distortion2;	// reference
	final TwoCameraCalibrationWorker worker;
	
	FocalLengthSearchTask(final TwoCameraCalibrationWorker worker
												,final Object[][] frames
												,final double[][] sourceMatrix1
												,final double[][] sourceMatrix2
												,final double[] distortion1
												,final double[] distortion2
												)
	{
		super();
		
		Objects.requireNonNull(worker);
		this.worker= worker;
		this.frames= frames; 
		// because these are modified
		this.sourceMatrix1=	MatrixUtils2.copyDoubleArray2D(sourceMatrix1);
		this.sourceMatrix2=	MatrixUtils2.copyDoubleArray2D(sourceMatrix2);
		this.distortion1=	distortion1;
		this.distortion2=	distortion2;

	}
	
	public Object[] searchFocalLength() {
		final double focalLengthFactor= 1.33; // growth of the trial focal length per step
		// K is multiplied before its first use, so the trials run 498, 662, 880 and so on.
		int K= 375;
		double smallestDiscrepancy= Double.MAX_VALUE;
		int bestFocalLength= -1;
   		Object[] bestResult= null;
		double previousDiscrepancy=   Double.MAX_VALUE;
		int tries= 0;
		for(int k=	1; k < 1000; k++){
			
 			// The cast truncates, so each step grows by slightly less than the factor.
 			K= (int) ((double)K * focalLengthFactor);
	        this.sourceMatrix2[0][0]   = K;
	        this.sourceMatrix2[1][1]= K;
	        this.sourceMatrix1[0][0]   = K;
	        this.sourceMatrix1[1][1]= K;
    		// A new solver per trial picks up the diagonal values just written.
    		MultiViewDistortionSolver MVDSolver2= new MultiViewDistortionSolver(this.frames, 1, this.sourceMatrix1, this.sourceMatrix2, distortion1, distortion2);
			Object[] solverResult= null;
			// get() blocks, so the trials for one pair run strictly one after another.
			Future solverFuture= AstroPixelProcessor.secondaryExecutor.submit(MVDSolver2);
    		try {
    			solverResult= (Object[]) solverFuture.get();
    			}	catch (InterruptedException | CancellationException ex) {
                      Thread.currentThread().interrupt();
    			} catch (ExecutionException ex) {
   					ModuleErrorDialog.showModuleError(ex, "MultipleViewCalibratedProjectiveTwoCameraCalibration");
                      worker.cancel(true);
                      return null;
		    	}
    		if (worker.isCancelled())
    			return null;
		// Index 1 of the solver result holds the discrepancy that is minimised.
		double currentDiscrepancy=   (Double) solverResult[1];
		if(currentDiscrepancy < smallestDiscrepancy) {
			smallestDiscrepancy=   currentDiscrepancy;
			bestResult= solverResult;
			bestFocalLength= K;
		}
		// Only a drop below 90% of the previous trial resets the stall counter; a smaller gain
		// still counts as a stall.
		if(currentDiscrepancy < 0.9*previousDiscrepancy) {
			tries= 0;
		}
		else {
			tries++;
			// Six stalled trials in a row end the search.
			if(tries > 5) {
				break;
			}
		}
		previousDiscrepancy=   currentDiscrepancy;
		solverResult= null;
	   	if(K > 250000)
   			break;
		}
		
		// Element 0 is the best solver result's first element, 1 its discrepancy, 2 the focal
		// length that produced it.
		Object[] result= new Object[3];
		result[0]= bestResult[0];
		result[1]= smallestDiscrepancy;
		result[2]= bestFocalLength;
		return result;
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.Callable#call()
	 */
	@Override
	public Object call()   {
		return searchFocalLength();
	}
}
