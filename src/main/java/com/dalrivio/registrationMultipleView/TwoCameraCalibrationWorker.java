/*
 * Estimates camera intrinsics for a set of views from pairwise image matches, as a background
 * SwingWorker. It first seeds each view's distortion coefficients and intrinsic matrix from its
 * image size. It then runs one FocalLengthSearchTask per image pair in parallel and averages each
 * view's found focal lengths. Finally it derives each non-reference view's relative matrix from
 * its view matrix and the calibrated intrinsics. Progress is written to the console panel, and the
 * progress monitor when present. A cancellation or task failure stops all pending tasks and yields
 * null.
 */
package com.dalrivio.registrationMultipleView;

import com.dalrivio.algebra.MatrixOperations;
import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.registration.RegistrationPanel;
import com.dalrivio.registrationDistortionModelling.DistortionMath;
import com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionMath;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.SwingWorker;

public class TwoCameraCalibrationWorker extends SwingWorker{
	
	private String statusMessage;
	
	private static final String consoleStartString = "4) REGISTER: calibrated projective mosaic DDC: 2-view camera calibration: ";
	
	/**
	 * Each row is one image pair. Columns 0 and 1 are view indices; columns 2 and 3 give the image
	 * size of the column-0 view, and columns 4 and 5 that of the column-1 view.
	 */
	private Object[][] frames; 
	private int referenceFrame;
	/**
	 * One 3x3 matrix per view; its length sets the number of views.
	 */
	private double[][][] viewMatrices;
	
	public TwoCameraCalibrationWorker(final Object[][] frames
											,final int referenceFrame
											,final double[][][] viewMatrices
											)
	{
		super();
		this.frames=	frames; 
		this.referenceFrame=	referenceFrame;
		this.viewMatrices=	viewMatrices;

	}
	
	
	protected Object[] calibrate() {
		
		// initialize the intrinsics and distortion parameters
		double[][] distortion= new double[viewMatrices.length][];
		for(int k=	0; k < viewMatrices.length; k++) {
			// The extra last slot stores the view's own index after the coefficients.
			distortion[k]=	new double[RadialDistortionMath.identityCoeffsShort.length + 1];
			distortion[k][RadialDistortionMath.identityCoeffsShort.length]=	k;
		}

		double[][][] matrices = new double[viewMatrices.length][3][3];
		double[][][] relativeViewMatrices = new double[viewMatrices.length][3][3];
		
		// Mean of width and height, e.g. 4000 by 3000 gives 3500; a row whose column-1 view is the
		// reference frame overrides the first row's value.
		int maximumHalfSize=	(((Integer)frames[0][4]) + ((Integer)frames[0][5]))/2;
		
		for(int view1Index=	0; view1Index < frames.length; view1Index++) {
			if(((Integer)frames[view1Index][1])	== referenceFrame)
				maximumHalfSize=	(((Integer)frames[view1Index][4]) + ((Integer)frames[view1Index][5]))/2;

			// near the centre of the 1st image 
			double[] halfSize = DistortionMath.halfSize((Integer)frames[view1Index][4], (Integer)frames[view1Index][5]);
			double[][] view1DiagonalMatrix= new double[3][3];
			// guess focal length of 2 * (1st dimension of one image)
			view1DiagonalMatrix[0][0]  = 2* (Integer)frames[view1Index][4];
			view1DiagonalMatrix[1][1]= 2 * (Integer)frames[view1Index][4];
			// principal point
			view1DiagonalMatrix[0][2] = halfSize[0];
			view1DiagonalMatrix[1][2] = halfSize[1];
	       view1DiagonalMatrix[2][2] = 1.0;
			
	        // default initial values for the distortion parameters
			distortion[(int) frames[view1Index][1]] [0]	=	halfSize[0]; 
			distortion[(int) frames[view1Index][1]] [1]	=	halfSize[1]; 
			distortion[(int) frames[view1Index][1]] [2]	=	DistortionMath.halfDiagonal((Integer)frames[view1Index][4], (Integer)frames[view1Index][5]) ; 
			distortion[(int) frames[view1Index][1]] [3]	=	1.0;
			distortion[(int) frames[view1Index][1]] [5]	=	1.0e-4;
			distortion[(int) frames[view1Index][1]] [7]	=	-1.0e-4;
			halfSize = null;

			matrices[(int) frames[view1Index][1]] = view1DiagonalMatrix;
			view1DiagonalMatrix = null;

			// near the centre of the 2nd image 
			halfSize = DistortionMath.halfSize((Integer)frames[view1Index][2], (Integer)frames[view1Index][3]);
			double[][] view2DiagonalMatrix= new double[3][3];
			// guess focal length of 2 * (1st dimension of other image)
			view2DiagonalMatrix[0][0]  = 2* (Integer)frames[view1Index][2];
			view2DiagonalMatrix[1][1]= 2 * (Integer)frames[view1Index][2];
			// principal point
			view2DiagonalMatrix[0][2] = halfSize[0];
			view2DiagonalMatrix[1][2] = halfSize[1];
	       view2DiagonalMatrix[2][2] = 1.0;
			
	        // default initial values for the distortion parameters
			distortion[(int) frames[view1Index][0]] [0]	=	halfSize[0]; 
			distortion[(int) frames[view1Index][0]] [1]	=	halfSize[1]; 
			distortion[(int) frames[view1Index][0]] [2]	=	DistortionMath.halfDiagonal((Integer)frames[view1Index][2], (Integer)frames[view1Index][3]) ; 
			distortion[(int) frames[view1Index][0]] [3]	=	1.0;
			distortion[(int) frames[view1Index][0]] [5]	=	1.0e-4;
			distortion[(int) frames[view1Index][0]] [7]	=	-1.0e-4;
			
			
			matrices[(int) frames[view1Index][0]] = view2DiagonalMatrix;
			halfSize = null;
			view2DiagonalMatrix = null;
		}
		
		// per view: sum of found focal lengths and number of contributions
		int[][] allFocalLengths =   new int[matrices.length][2];
		FocalLengthSearchTask[] focalLengthSearchTasks = new FocalLengthSearchTask[frames.length];
		Future [] runningFLTasks = new Future[frames.length];
		for(int fRow=	0; fRow < frames.length; fRow++) {
			int j=	(int)frames[fRow][1];
			int sourceVertex=	(int)frames[fRow][0];
			// Renumbering the pair as views 0 and 1 lets the solver treat it as a standalone
			// two-view dataset.
			Object[][] frame= new Object[1][frames[0].length]; // calibrate in the context of a 2-view dataset
			frame[0]= MatrixUtils2.copyObjectArray(frames[fRow]);
			frame[0][0] = 0;
			frame[0][1] = 1;
			// The task copies both matrices, so its trial values never touch the shared matrices.
			focalLengthSearchTasks[fRow]= new FocalLengthSearchTask(this, frame, matrices[j], matrices[sourceVertex], distortion[j], distortion[sourceVertex]);
			runningFLTasks[fRow]=	AstroPixelProcessor.primaryExecutor.submit(focalLengthSearchTasks[fRow]);
		}
		
		for(int fRow=	0; fRow < frames.length; fRow++) {
			int view1Index=	(int)frames[fRow][1];
			int view2Index=	(int)frames[fRow][0];
			Object[] row= null;
			try {
				// Results are collected in submission order; a slow early pair delays reporting of
				// later ones.
				row= (Object[]) runningFLTasks[fRow].get();	
				}	catch (InterruptedException | CancellationException ex) {
					cancel(true);
				} catch (ExecutionException ex) {
					ModuleErrorDialog.showModuleError(ex, new String("TwoCameraCalibrationWorker"));
					cancel(true);
				}
					
			 focalLengthSearchTasks[fRow]= null; // release memory
			 
			// don't report these frames on the ConsolePanel
			if (isCancelled()) {
				// Stops every unfinished task so that none keeps running after this method returns
				// null.
				for(int ri=	0; ri < runningFLTasks.length; ri++) {
		  				if(runningFLTasks[ri] != null) {
			       			if(!runningFLTasks[ri].isDone())
			       				runningFLTasks[ri].cancel(true);
			       			runningFLTasks[ri]= null;
			       			focalLengthSearchTasks[fRow]= null;
		  				}
				}
				return null;	
			}
			
			
			// Index 1 holds the pair's column-1 view, because of the renumbering above, and index
			// 0 its column-0 view.
			double[][][] frame= (double[][][])row[0];
			Object[] discard= null;
				
        	allFocalLengths[view1Index][0]=   allFocalLengths[view1Index][0] + (int) Math.round(frame[1][0][0]);
        	allFocalLengths[view1Index][1]=   allFocalLengths[view1Index][1] + 1;
        	allFocalLengths[view2Index][0]=   allFocalLengths[view2Index][0] + (int) Math.round(frame[0][0][0]);
        	allFocalLengths[view2Index][1]=   allFocalLengths[view2Index][1] + 1;
        	
        	
        	this.statusMessage = this.consoleStartString + (fRow+1) + " of " + frames.length 
	    			 		+ " frames "
							+ AstroPixelProcessor.frameNumberFormat.format(view1Index+1) + ", "
							+ AstroPixelProcessor.frameNumberFormat.format(view2Index+1)
							+ " focal lengths "
							+ (int) Math.round(frame[1][0][0]) + ", "
							+ (int) Math.round(frame[0][0][0]) + " pixels"
									;
        	ConsolePanel.writeLine(this.statusMessage);
            if (RegistrationPanel.progressMonitor != null)
           	 RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0,0,this.statusMessage,null, 0,0);
            row = null;	// free memory	
		}
         	focalLengthSearchTasks = null;	// free memory
         	runningFLTasks = null;
         	statusMessage= "" + System.lineSeparator();
         	
        	long availableRows=   0L;
        	int rowsUsed=   0;
        	for (int allFocalRowIndex=   0; allFocalRowIndex < allFocalLengths.length; allFocalRowIndex++) {
        		if(allFocalLengths[allFocalRowIndex][1] > 0) {
        			// Integer division truncates, e.g. 3000 and 3001 average to 3000.
        			double allFocalRowIndexAverageFocalLength=   allFocalLengths[allFocalRowIndex][0] / allFocalLengths[allFocalRowIndex][1];
            		matrices[allFocalRowIndex][0][0] = allFocalRowIndexAverageFocalLength;
            		matrices[allFocalRowIndex][1][1]= allFocalRowIndexAverageFocalLength;
                    this.statusMessage= this.statusMessage + this.consoleStartString + "frame " + (allFocalRowIndex+1) + " of " + allFocalLengths.length 
		            		 + " calibrated focal length: " 
		            		 + AstroPixelProcessor.focalLengthFormat.format(allFocalRowIndexAverageFocalLength)
		            		 + " pixels "
		            		 + System.lineSeparator();
       	        	availableRows +=   (int) Math.round(allFocalRowIndexAverageFocalLength);	
       	        	rowsUsed++;
        		}
        	}
        	// With no contributing view this is 0/0, which gives NaN, so the deviation test below
        	// is false.
        	float averageFocalLength=   (float) availableRows / rowsUsed;
          boolean deviation= false;
           // Flags focal lengths far above image size, e.g. an average of 30000 over 3500 gives
           // 8.57 and sets the flag.
           if(averageFocalLength / maximumHalfSize > 8.0F)
     	   	deviation= true;
           ConsolePanel.writeLine(this.statusMessage);
            if (RegistrationPanel.progressMonitor != null)
           	 RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0,0,this.statusMessage,null, 0,0);
				
		// relative rotation matrices
        for(int rRR=	0; rRR < viewMatrices.length; rRR++) {
        	
 		   // The reference view gets the identity matrix instead.
 		   if(rRR != referenceFrame) {

				int aV=	-1;
				int rV=	-1;
		
				// Only the first row that contains this view is used.
				for(int idx=	0; idx < frames.length; idx++) {
	   				int view1Index=	(int)frames[idx][1];
	   				int view2Index=	(int)frames[idx][0];
	   				if(view2Index == rRR) {
	   					rV= view2Index;
	   					aV=	view1Index;
	   					break;
	   				}
	   				if(view1Index == rRR) {
	   					rV= view1Index;
	   					aV=	view2Index;
	   					break;
	   				}
				}
	
				// A view found in no row keeps the zero matrix it was allocated with.
				if(aV != -1 && rV != -1){
					// inverse(K[aV]) * (viewMatrix * K[rV])
					relativeViewMatrices[rRR]= MatrixOperations.multiplyChecked(MatrixUtils2.invert(matrices[aV]),(MatrixOperations.multiplyChecked(viewMatrices[rRR], matrices[rV], null, false, false, false)), null, false, false, false);
	      		}
		   }
		   else
			   relativeViewMatrices[rRR] =	MatrixUtils2.identity(3);
        }

		// Element 0 holds the distortion arrays, 1 the calibrated intrinsics, 2 the relative
		// matrices and 3 the deviation flag.
		Object[] ret= new Object[4];
		ret[0]= distortion;
		ret[1]= matrices;
		ret[2]= relativeViewMatrices;
		ret[3]= deviation;
		
		return ret;
		
	}

	/* (non-Javadoc)
	 * @see javax.swing.SwingWorker#doInBackground()
	 */
	@Override
	protected Object doInBackground()  {
		
		// Runs the whole calibration on the worker thread, so the result is null whenever it was
		// cancelled.
		return calibrate();
	}

}
