package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.backgroundAnalysis.NormalizationCalculator;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.imageLoaders.ImageLoadTask2;
import com.dalrivio.previewFilter.PreviewFilter;
import com.dalrivio.tools.ImageDataCloner;

import java.awt.Color;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Computes normalization data from the select boxes, neutralizes a cropped clone of the image,
 * shows it in the viewer and returns another clone. The constructor disables the calibrate button
 * and done re-enables it.
 */
class CalibrateBackgroundWorker
extends SwingWorker < Object[] , Void >
{
	final CalibrationTaskPanel calibrationFrame;
	private Object[] imageData;


	CalibrateBackgroundWorker
	( 
	 final CalibrationTaskPanel parent ,
	 Object[] imageData
	)
	{
        super ( );
        
        if ( parent == null ) throw new NullPointerException ( );

		this.calibrationFrame = parent;

		this.imageData = imageData;

		// The constructor runs on the creating thread, before doInBackground starts.
		PreviewFilter.setPreviewVisible ( false );
        
        MainWindow.clearStats ( );
        
        // disable calibrate button
        calibrationFrame.calculateButton.
		setEnabled ( false );
        calibrationFrame.calculateButton.
		setForeground ( Color.LIGHT_GRAY );
	}


    /*
     * background calibration task
     */
    protected Object[] calibrateInBackground ( )
    {
    	Object[] scaledResultPixels = null;

        // initial progress
        setProgress ( Math.min ( 1 , 100 ) );

        // local variables
        int[][] selectBounds = null;
		String scaleEstimator = null;
		String locationEstimator  = null;
        NormalizationCalculator normalizationCalculator = null;
        Future future = null;
        double[][] result = null;
        double[] normalizationData = null;
        BackgroundNeutralizer neutralizer = null;

        // get select box bounds
		selectBounds = calibrationFrame.buildSampledBoxes ( );

    	// invoke later in event dispatch thread
        SwingUtilities.invokeLater ( new FetchBackgroundDataNotice ( this ) );

    	// Always uses the second location and scale estimators, whatever the panel settings are.
    	locationEstimator = AstroPixelProcessor.locationEstimators[ 1 ];
    	scaleEstimator = AstroPixelProcessor.scaleEstimators[ 1 ];

        // run background normalization calculations on background thread

        // create expensive operation
		normalizationCalculator = new NormalizationCalculator
						     (
						      imageData ,
						      null ,
						      locationEstimator ,
						      scaleEstimator ,
						      false ,
						      -1 ,
						      -1 ,
						      -1 ,
						      true ,
						      0, 	
						      selectBounds ,
						      false
		 				     );

		// perform expensive operation on background thread
		// get future result from background thread
		future = AstroPixelProcessor.primaryExecutor.submit ( normalizationCalculator );

		// Blocks this worker thread until the calculator finishes. Every failure path calls
		// cancel, so the check below returns null before result is read.
		try
		{
			// get the result
			result = ( double[][] ) future.get ( );
		}
		catch ( InterruptedException ignore )
		{
			// notify background threads & exit
			cancel ( true );
		}
		catch ( ExecutionException ex )
		{
			// display error message
			ModuleErrorDialog.showModuleError
			( 
			 ex ,
			 new String 
			 (
		 	  "LokationAndScaleEstimateWorker"
			 )
			);

			// notify background threads & exit
			cancel ( true );
		}
		catch ( CancellationException ignore )
		{
			// notify background threads & exit
			cancel ( true );
		}

		// check cancelled
		if ( isCancelled ( ) )
		{
			return null;
		}

		// de-reference
		future = null;
		// Drops references early so the calculator can be collected during the long neutralizing
		// step.
		normalizationCalculator = null;

		// store result
		normalizationData = result [ 0 ];

		// de-reference
		result = null;

		// check cancelled
		if ( isCancelled ( ) )
		{
			return null;
		}
		
		// update progress
        setProgress ( Math.min ( 5 , 100 ) );

		// create cropped cloned image
		scaledResultPixels =
	    ImageDataCloner.cloneAndCrop
		(
	     this.imageData ,
         false
        );

		// de-reference
		this.imageData = null;

		// check cancelled
		if ( isCancelled ( ) )
		{
			// imageData is already null at this point, so this worker cannot be run again from its
			// own data.
			return null;
		}

		// update progress
        setProgress ( Math.min ( 15 , 100 ) );

		// inform
        SwingUtilities.invokeLater
	    ( 
	     new CreateCalibratedImageNotice ( this )
	    );

		// create expensive operation
		neutralizer =
		new BackgroundNeutralizer
		( 
	  	  scaledResultPixels,
		  normalizationData
		);

		// perform expensive operation on background thread
		// get future result from background thread
		future =
		AstroPixelProcessor.primaryExecutor.submit ( neutralizer );

		// wait for completion
		while ( !future.isDone ( ) )
		{
			// Polls every millisecond so a worker cancel can be passed on to the neutralizer
			// future. Progress maps 0 to 100 percent onto 15 to 84; for example, 50 percent gives
			// 15 + 34.5, which is 49.
			try
			{
				// let other threads run
				Thread.sleep ( 1 );
			}
			catch ( InterruptedException ignore )
			{
			}
			// check isCancelled
			if ( isCancelled ( ) )
			{
				// notify background threads
				future.cancel ( true );

				// de-reference
				future = null;
				// Clears the references before returning null.
				result = null;
				
				// exit
    			return null;
			}

			// update progress
			setProgress
		    (
			 Math.min
			 ( 
			  ( int ) ( 15.0 + ( 0.69 * neutralizer.progress.getProgress ( ) ) ) ,
			  100
		     )
			);

		}

		// check for errors
		try
		{
			// Called only so that an exception thrown by the neutralizer reaches the handlers
			// below. The returned value is not used.
			future.get ( ); // ignore result
		}
		catch ( InterruptedException | CancellationException ignore )
		{
			// notify background threads & exit
			cancel ( true );
		}
		catch ( ExecutionException ex )
		{
			// display error message
			ModuleErrorDialog.showModuleError
			( 
			 ex ,
			 "BackGroundCalibraterWorker"
			);

			// notify background threads & exit
			cancel ( true );
		}

		// de-reference
		future = null;
		neutralizer = null;
		normalizationData = null;

		// check cancelled
		if ( isCancelled ( ) )
		{
			return null;
		}

		// update progress
		setProgress ( Math.min ( 84 , 100 ) );

		// After this, slot 30 holds the same object as slot 28. It is a shared reference, not a
		// copy. This is done before both the clone and the display.
		scaledResultPixels
		[
		 30
		] =
	    scaledResultPixels
	    [
		 28
	    ];

		// inform
        SwingUtilities.invokeLater
	    ( 
	     new SendImageToViewerNotice ( this )
	    );

		// clone returned as the result
		Object[] tmpPixels =
		ImageDataCloner.cloneAndCrop
		(
	     scaledResultPixels ,
         false
		);

		// display on main image viewer
		PreviewFilter.finished = false;

		// finished is cleared just before this call, so the loop below waits for this display and
		// not for an earlier one. tmpPixels was taken before the viewer received the array.
		ImageLoadTask2.
		submitAndShowPanel
		(
		 scaledResultPixels
		);

		// de-reference
		scaledResultPixels = null;

		// wait until the viewer has finished
		while ( !PreviewFilter.finished )
		{
			// Has no timeout and does not check isCancelled. Only an interrupt, such as the one
			// from cancel, ends the wait early.
			try
			{
				Thread.sleep ( 1 );
			}
			catch ( InterruptedException ignore )
			{
				// An interrupt here returns null, so done sees the cancellation and not a partial
				// result.
				return null;
			}
		}
		
		// update progress
		setProgress ( Math.min ( 100 , 100 ) );

	    return tmpPixels;
    }


 	/*
     *  in event dispatch thread
     *  get results from doInBackground ( ) 
     *  and set them where no chance of -
     *  concurrency issues
     * @see javax.swing.SwingWorker#done ( )
     */
    @Override
    public void done ( )
    {
    	// get rethrows any failure from the worker. Interruption and cancellation are ignored
    	// quietly, and the button is re-enabled after the try block, so that happens on every
    	// path.
    	try
    	{
    		// get info returned by the worker
    		get ( );

    		// Redraws the detached or embedded OpenGL viewer when the OpenGL viewer is enabled and
    		// ready. Otherwise the CPU image panel is repainted.
    		if ( AstroPixelProcessor.openGlAvailable
    			 &&
    			 AstroPixelProcessor.openGlViewerActive
    		   )
    		{
                 if ( AstroPixelProcessor.imageViewerDetached )
                 {
                 	MainWindow.imageViewerCanvas.display ( );
                 }
                 else
                 {
                 	MainWindow.imageCanvas.display ( );
                 }
    		}
    		else
    		{
        		MainWindow.imagePanel.repaint ( );
    		}
        }
        catch ( final InterruptedException ex )
        {
        }
        catch ( final ExecutionException ex )
        {
        	// display error message
			ModuleErrorDialog.showModuleError 
			( 
			 ex ,
			 new String 
			 (
		  	  "CalibrateBackgroundAndShowResultTask"
			 )
			);
        }
        catch ( final CancellationException ex )
        {
        }

        // re-enable calibrate button
        calibrationFrame.calculateButton.
		setEnabled ( true );
        calibrationFrame.calculateButton.
 		setForeground ( Color.BLACK );

        // de-reference
        imageData = null;
        
        // error message flag
        if ( calibrationFrame.savedInfoText != null )
        {
        	// pendingMessage is not cleared here, so it is shown again after each later run until
        	// something else resets it.
        	calibrationFrame.infoArea.
        	setText
        	( calibrationFrame.savedInfoText );
        	calibrationFrame.infoArea.
        	setForeground
         	( calibrationFrame.savedForeground );
        }
        
        // so message will be shown
        CalibrationTaskPanel.resetScrollPosition();        

        // suggest garbage collection
        System.gc ( );
    }

	
	/*
	 * (non-Javadoc)
	 * @see javax.swing.SwingWorker#
	 * doInBackground()
	 */
	@Override
	protected Object[] doInBackground()
	{
		// A null result means the run was cancelled or interrupted.
		return calibrateInBackground ( );
	}

}
