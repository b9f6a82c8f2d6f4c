/*
 * Saves every selected and registered light frame as a new registered image, run as a background
 * SwingWorker after the registration step. saveRegisteredFrames first polls static flags until
 * registration and the frame list are idle, then checks the calibration masters and rematches them
 * if that check fails. It then loads each frame one at a time through a FrameLoader on the primary
 * executor, with calibration and the chosen scale matrices applied, and writes it through an
 * ImageSaverWorker. The first saver's dialog choices are carried over to every later frame. done()
 * then hands the saved files to FrameListUpdater tasks so they show up in the frame list.
 */
package com.dalrivio.registration;

import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.alignment.AlignmentTask;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.calibration.MatchCalibrationMasters;
import com.dalrivio.calibration.MasterVerificationTask;
import com.dalrivio.dataCalibration.LightFrameCalibrator;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.frameDetails.ImageFileUtils;
import com.dalrivio.frameDetails.FrameListPanel;
import com.dalrivio.frameDetails.FrameListUpdater;
import com.dalrivio.imageLoaders.FrameLoader;
import com.dalrivio.imageSavers.ImageSaverWorker;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import nom.tam.fits.Header;

/**
 * Raw SwingWorker whose background result is an Object[] holding three slots per saved frame, or
 * null when the work stops early or is cancelled.
 */
class RegistrationSaveWorker extends SwingWorker 
{
	/**
	 * Settings panel read for every option passed to the loaders and savers; its progressMonitor
	 * is closed and cleared in done(), so one panel feeds one run.
	 */
	final SaveRegisteredPanel params;
	
	/**
	 * Throws NullPointerException on a null panel before the field is set.
	 */
	public RegistrationSaveWorker(SaveRegisteredPanel params)
	{
	    params = Objects.requireNonNull(params);
		this.params = params;
	}
	
	/**
	 * Each early return gives null, which done() treats the same way as a run that saved nothing.
	 */
	protected Object[] saveRegisteredFrames()
	{
		// These three checks only mark the worker cancelled; the isCancelled test after them is
		// what stops the run, so all three are evaluated first.
		if(!params.hasLightFrames) 
		{
			cancel(true);
		}

		if(!params.allLightsRegistered) 
		{
			cancel(true);
		}

		if(SaveRegisteredPanel.saveDirIsDefault) 
		{
			cancel(true);
		}

		if (isCancelled())
			return null;
			
		//set initial value of progress bar
		setProgress(Math.min(1, 100));

		//wait until registration has started
		while(RegistrationPanel.registrationStarted == false)
		{
			try
			{
				//sleep 500ms
				Thread.sleep(500);
			}
			catch (InterruptedException ignore)
			{
				// An interrupt during any of these waits ends the run with a null result.
				return null;
			}
		}

		//now wait for registration to be done
        while(AstroPixelProcessor.primaryExecutor.getQueue().size() > 0)
        {
        	try
        	{
				//sleep 500ms
				Thread.sleep(500);
        	}
        	catch (InterruptedException ignore)
        	{
        		return null;
        	}
        }	

        //wait half a second
        try
        {
			// A fixed half-second pause between the queue emptying and the frame-list checks
			// below.
			Thread.sleep(500);
        }
        catch (InterruptedException ignore)
        {
			return null;
        }
 
        //wait for waiting tasks to be done
        while(FrameListUpdater.isRunning || FrameListPanel.enabled == false || FrameListPanel.getCount() != 0)
        {
        	try
        	{
				//sleep 500ms
				Thread.sleep(500);
        	}
        	catch (InterruptedException ignore)
        	{
        		return null;
        	}
        }	
 
		//if registration was cancelled then cancel the save registered frames task
		if(RegistrationPanel.registrationFailed) 
		{
			ConsolePanel.writeLine("4) REGISTER: cancelling the saving of registered frames because registration was cancelled");
			cancel(true);
		}

		if (isCancelled())
			return null;
	
		//next run master verification
        MasterVerificationTask verifyTask = new MasterVerificationTask();
        // The task is registered as its own property change listener and removed again on every
        // exit path below.
        verifyTask.addPropertyChangeListener(verifyTask);
        verifyTask.execute();
              
        //wait for work to be done
        while(FrameListUpdater.isRunning || MasterVerificationTask.verifyActive == false || FrameListPanel.enabled == false || FrameListPanel.getCount() != 0)
        {
        	//sleep for 1msecs before checking again
        	try
        	{
				// A 1 ms poll with the interrupt swallowed, so only cancellation of this worker
				// breaks the loop.
				Thread.sleep(1);
			}
        	catch (InterruptedException ignore)
        	{
				
			}

            // Cancelling this worker also cancels the verification task, so it does not keep
            // running on its own.
            if (isCancelled())
            {   
            	verifyTask.removePropertyChangeListener(verifyTask); 
                verifyTask.cancel(true);  
                verifyTask = null;
                return null;
            }
        }	
        	
		// Stays false if get() fails for any reason, but each failure also cancels this worker, so
		// the rematch below runs only on a real false result.
		boolean verifyResult = false;
        try
        {
     		verifyResult = (Boolean)verifyTask.get();
        }
        catch (InterruptedException ignore)
        {
        	cancel(true);
        }
        catch (ExecutionException e)
        {
        	// Shows the error under this module label, then cancels, so no frames are saved
        	// without a verification result.
        	ModuleErrorDialog.showModuleError(e,new String("VerifyCalibrationMasters"));
        	cancel(true);
        }
        catch (CancellationException ignore)
        {
        	cancel(true);
        }
            
        verifyTask.removePropertyChangeListener(verifyTask);
        verifyTask = null;
        
		if (isCancelled())
			return null;
			
		// A failed verification leads to rematching the masters, with the same start, wait and
		// cleanup pattern as verification.
		if (!verifyResult)
		{
			MatchCalibrationMasters matchTask = new MatchCalibrationMasters();
	        matchTask.addPropertyChangeListener(matchTask);
	        matchTask.execute();
	              
	        //wait for work to be done
	        while(FrameListUpdater.isRunning || MatchCalibrationMasters.matchInProgress == false || FrameListPanel.enabled == false || FrameListPanel.getCount() != 0)
	        {
	        	//sleep for 1msecs before checking again
	        	try
	        	{
					Thread.sleep(1);
				}
	        	catch (InterruptedException ignore)
	        	{
					
				}

	            if (isCancelled())
	            {   
	            	matchTask.removePropertyChangeListener(matchTask); 
	                matchTask.cancel(true);  
	                matchTask = null;
	                return null;
	            }
	        }	
	        	
	        try
	        {
	        	// Blocks until rematching finishes; only its exceptions matter here.
	        	matchTask.get();     //return value not needed
	        }
	        catch (InterruptedException ignore)
	        {
	        	cancel(true);
	        }
	        catch (ExecutionException e)
	        {
	        	ModuleErrorDialog.showModuleError(e,new String("ReMatchCalibrationMasters"));
	        	cancel(true);
	        }
	        catch (CancellationException ignore)
	        {
	        	cancel(true);
	        }
	            
	        matchTask.removePropertyChangeListener(matchTask);
	        matchTask = null;
	        
			if (isCancelled())
				return null;
        }

        //now reset the progress monitor
		params.progressMonitor.refreshLayout(false);
		// The same line goes to both the progress monitor and the console panel.
		params.progressMonitor.updateConsole("writeLineToConsoleString",0,0,"4) REGISTER: start saving registered frames...",null,0,0);
		ConsolePanel.writeLine("4) REGISTER: start saving registered frames...");
		
		//scale matrices for the selected scale
		double[][][] scaleMatrices = FrameRegistrar.computeProjectionMatrices((AstroPixelProcessor.registeredScaleComboBox.getItemAt(
				AstroPixelProcessor.registeredScaleComboBox.getSelectedIndex())).floatValue());
		// Index 0 holds the primary matrix and index 1 the secondary one; both are handed to every
		// FrameLoader.
		double[][] primaryScaleMatrix = scaleMatrices[0];
		double[][] secondaryScaleMatrix = scaleMatrices[1];

		//retrieve the table data
		Object frameTableData[][] = MatrixUtils2.copyObjectArray2D(MainWindow.frameTable);
				
		// Row i of the frame table, of starResults and of registrationTarget are read as the same
		// frame throughout this method, so the three arrays must stay row-aligned.
		Object selectionTableData[][] = MatrixUtils2.copyObjectArray2D(MainWindow.starResults);
		
		Object detailTableData[][][] = MatrixUtils2.copyObjectArray3D(MainWindow.registrationTarget);
		
		//count the selected light frames
		int size = 0;
		// A frame counts when its name contains frameTypes[0], its frame-table column 0 is
		// checked, its selection column 6 is true and its detail flag [i][0][4] is true; the
		// gathering loop below must use the exact same test or imageData rows would be left empty
		// or overflow.
		for(int i=0;i<frameTableData.length;i++) 
		{
			if(((String)frameTableData[i][1]).contains(AstroPixelProcessor.frameTypes[0])&&
					 ((Boolean)frameTableData[i][0]).booleanValue()&&
					  ((Boolean)selectionTableData[i][6]).booleanValue()&&
					   ((Boolean)detailTableData[i][0][4]).booleanValue())
			{
				size++;
				if (isCancelled())
					return null;
			}
		}

		//if size is 0 we are done 
		if(size == 0) 
		{

			// Nothing to save: done() receives null and runs its no-results branch.
			return null;
		}

		//take image type and projection type from the updated FITS keyword values of the detail table
		String imageType = null;
		String projectionTypeFinal = null;
		// Scans every selected and registered row; when several rows hold values, the last row
		// wins for both image type and projection type.
		for(int i=0;i<detailTableData.length;i++) 
		{
			if(((Boolean)selectionTableData[i][6]).booleanValue()&&
			    ((Boolean)detailTableData[i][0][4]).booleanValue())
			{
				Object[] updatedFITSKeywordValues =  (Object[])detailTableData[i][0][8];
				if(updatedFITSKeywordValues != null)
				{
					// Slot 14 of a frame's keyword array gives the image type and slot 0 the
					// projection type; these differ from the slot layout of the array built below.
					if(updatedFITSKeywordValues[14] != null)
					{
						imageType = (String)updatedFITSKeywordValues[14]; 
					}
					
					//update projection type
					if(updatedFITSKeywordValues[0] != null)
					{
			
						projectionTypeFinal = (String)updatedFITSKeywordValues[0];
					}
				}
			}
		}	

 		// One 23-slot keyword array is built once and passed to every ImageSaverWorker, so all
 		// saved frames share the same reference name, mode, types, scale and projection name.
 		final Object[] updatedFITSKeywordValues = new Object[23];
		updatedFITSKeywordValues[1] = MainWindow.referenceFile.getName().toString();
		updatedFITSKeywordValues[2] = params.compositionMode;
    	updatedFITSKeywordValues[3] = imageType;
		updatedFITSKeywordValues[4] = projectionTypeFinal;
		
		// When the projection equals the first default name, slot 17 gets the matching default
		// value instead of the panel's projection name.
		if(projectionTypeFinal.equals(AstroPixelProcessor.defaultNames[0]))
		{
			updatedFITSKeywordValues[17] = AstroPixelProcessor.defaultValues[0];
		}
		else
		{
			updatedFITSKeywordValues[17] = params.projectionName;
		}

		//scale rounded to three decimals
		float finalScale = (int)Math.round(params.scale * 1000.0) / 1000.0f;

        updatedFITSKeywordValues[12] = AstroPixelProcessor.defaultTypes[0];
        updatedFITSKeywordValues[13] = params.interpolationMethod;
        // Slots 14 and 15 are cleared explicitly for these saves.
        updatedFITSKeywordValues[14] = null;
        updatedFITSKeywordValues[15] = null;
		updatedFITSKeywordValues[16] = Float.valueOf(finalScale);
		
		//check for cancel
		if(params.progressMonitor.isCancelled())
		{
			cancel(true);
		}

		if (isCancelled())
			return null;
				    			           
		// Progress 3 marks that setup is done and counting has finished.
		setProgress(Math.min(3, 100));		
		
		params.progressMonitor.updateConsole("writeLineToConsoleString",0,0,"4) REGISTER: " + size + " registered frames to save",null,0,0);

		//get image names, files, and dimensions of light frames
		//
		//Data fields are:
		//
		//	(0) - imageName
		//	(1) - File object
		//	(2) - double imageWidth
		//	(3) - double imageHeight
		//  (4) - Bayer Matrix
		//  (5) - fully qualified paths
		Object imageData[][] = new Object[size][6];

      	// Scratch holders refilled for each matching row; only the values copied into imageData
      	// are used later.
      	String imageName = null;
      	File imageFile = null;
    	double imageWidth = 0.0;
    	double imageHeight = 0.0;
    	String fullyQualifiedPath = null;
		String bayerPattern = null;
		
		int index = 0;
    	
      	// Uses the same four-part test as the count loop, so index ends equal to size and fills
      	// imageData with no gaps.
      	for(int i=0;i<frameTableData.length;i++) 
    	{
			if(((String)frameTableData[i][1]).contains(AstroPixelProcessor.frameTypes[0])&&
				 ((Boolean)frameTableData[i][0]).booleanValue()&&
				  ((Boolean)selectionTableData[i][6]).booleanValue()&&
				   ((Boolean)detailTableData[i][0][4]).booleanValue())
			{
				
				imageName = (String)frameTableData[i][1];
				imageData[index][0] = imageName;
				
				// Columns read here: 1 name, 2 File, 3 width, 4 height, 15 Bayer pattern, 19 path.
				imageFile = (File)frameTableData[i][2];
				imageData[index][1] = imageFile;
				
				imageWidth = ((Double)frameTableData[i][3]).doubleValue();
				imageData[index][2] = imageWidth;

				imageHeight = ((Double)frameTableData[i][4]).doubleValue();
				imageData[index][3] = imageHeight;

				bayerPattern = (String)frameTableData[i][15];
				imageData[index][4] = bayerPattern;
		
				fullyQualifiedPath = (String)frameTableData[i][19];
				imageData[index][5] = fullyQualifiedPath;

				index++;

				if (isCancelled())
					return null;
			}
    	}
      	
      	final Object finalImageData[][] = imageData;
      	
		Object[] imageResultsMultiArray = null;		//image results multidimensional array

		//check for cancel
		if(params.progressMonitor.isCancelled())
		{
			cancel(true);
		}

		if (isCancelled())
			return null;
		
		// Progress 5 marks the start of loader creation; the per-frame steps later span 5 to 95.
		setProgress(Math.min(5, 100));
		
		if ((finalImageData.length) < 1)
		{
			JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, "Please supply more than 0 frames for saving", "No frames selected...", JOptionPane.WARNING_MESSAGE);	
			setProgress(Math.min(10, 100));
		}
		else
		{   				
			params.progressMonitor.updateConsole("writeLineToConsoleString",0,0,"4) REGISTER: saving registered frames: creating image loaders...",null,0,0);
			params.progressMonitor.setStatus("4) REGISTER: saving registered frames: creating image loaders...");
			
			//create array of frame loaders and array of their futures
	    	FrameLoader[] frameLoaderMultiArray = new FrameLoader[finalImageData.length];
	    	Future[] frameFutureMultiArray = new Future[finalImageData.length];
	 
	    	//set initial values that will be updated from the image savers
	    	String fileFormat = "FITS";
	    	int compressionLevel = 100;
	    	String colorProfile = null;
	    	String bitDepthImageType = "32 bits floats";
	    	int resolution = 72;
	    	boolean metadataWritten = false;
	    	boolean updateFileList = true;
	    	// Every ask flag starts true, so only the first frame's save prompts the user.
	    	boolean askSaveDirectory = true;
	    	boolean askFileFormat = true;
	    	boolean askBitDepth = true;
	    	boolean askColorProfile = true;
	    	boolean askResolution = true;
	    	boolean askCompression = true;

			// Creates all loaders before any of them run; each is submitted later, one at a time.
			for (int i = 0; i < finalImageData.length; i++)
			{
		    	if(params.progressMonitor.isCancelled())
		    	{
		    	   	cancel(true);
		    	}

				if (isCancelled())
					return null;
				
				boolean needToApplyFlatDark = false;
				File flatDarkFileToApply = null;
				String flatDarkFileName = null; 
				boolean needToApplyDark = false;
				boolean needToApplyDSLR = false;
  				double[] distortionParams = null;
				File darkFileToApply = null;
				String darkFileName = null;
				boolean needToApplyFlat = false;
				File masterFlatToApply = null;
				String masterFlatName = null; 
				boolean needToApplyCosmeticCorrection = false;
	 			File badFileToApply = null;
	 			String badFileName = null; 
				
				//fetch calibration master files if assigned
	    		Object details[] = LightFrameCalibrator.findCalibrationDetails((File)finalImageData[i][1]);
	    		// A null result means the frame has no calibration record, so every apply flag
	    		// stays false and the frame loads uncalibrated.
	    		if (details != null)
	    		{
		    		if(details[1] != null)
		    		{
		    			flatDarkFileToApply = (File)details[1];
		    			flatDarkFileName = (String)details[2];
		    			needToApplyFlatDark = true;
		    		}
	    			// Details slot layout: 1 and 2 flat-dark, 3 and 4 dark, 5 and 6 flat, 7 and 8
	    			// bad-pixel map; a master is used only when its File slot is non-null.
	    			if(details[3] != null)
		    		{
	    				darkFileToApply = (File)details[3];
		    			darkFileName = (String)details[4];
	    				
	    				// The DSLR flag and the distortion parameters in slots 9 and 10 are read
	    				// only when a dark master is present.
	    				needToApplyDSLR = (Boolean)details[9];
	    				
		    			if (details[10] != null)
		    			{
		    				distortionParams = (double[])details[10];
		    			}
		    			needToApplyDark = true;
		    		}
	    			if(details[5] != null)
		    		{
	    				masterFlatToApply = (File)details[5];
		    			masterFlatName = (String)details[6];
		    			needToApplyFlat = true;
		    		}
	    			if(details[7] != null)
		    		{
		    			badFileToApply = (File)details[7];
		    			badFileName = (String)details[8];
			 			needToApplyCosmeticCorrection = true;
		    		}
	    		}

		    	if(params.progressMonitor.isCancelled())
		    	{
		    	   	cancel(true);
		    	}

				if (isCancelled())
					return null;

				String framePath = (String)finalImageData[i][5];

				//find the detail table row of this frame
				int detailIndex = 0;
				// Matches rows by File reference identity, not by path; the last matching row
				// wins, and detailIndex stays 0 when none match.
				for (int j = 0; j < detailTableData.length; j++)
				{
					if ((File)detailTableData[j][0][3] == (File)finalImageData[i][1])
					{
						detailIndex = j;
					}
				}
                
				// The loader gets the whole detail table plus the row index, and both scale
				// matrices, so registration parameters are applied while the frame loads.
				frameLoaderMultiArray[i] = new FrameLoader(
				    framePath, "linearImage", false, (File)finalImageData[i][1], params.redWeight, params.greenWeight, params.blueWeight,
				    params.cameraWhiteBalance, params.primarySetting, params.secondarySetting, params.forceCfa, false,
				    needToApplyDark, darkFileToApply, darkFileName,
				    needToApplyCosmeticCorrection, badFileToApply, badFileName,
				    needToApplyFlatDark, flatDarkFileToApply, flatDarkFileName,
				    needToApplyFlat, masterFlatToApply, masterFlatName,
					true, detailTableData, detailIndex,
					params.savedArgs, params.defaultProjection, params.pendingPath, params.JJ,
					params.LI, params.scaleChanged, params.scale, params.scaleDefault, params.pendingNote,
					true, MainWindow.noBlurString, params.compositionMode, params.interpolationMethod, params.projectionName,
					"getStackCompositionString", false, 0.0, AstroPixelProcessor.frameTypes[0], needToApplyDSLR, distortionParams,
					params.adaptivePedestal, primaryScaleMatrix, secondaryScaleMatrix, params.ignoreOutliers, params.coldColumnKappa,
					params.lightsReduced, params.hotColumnKappa, params.writeInterpolated, params.hotPixelCorrectionKappa, params.detectTrailed);

			}
			
			// The alignment cache is cleared before loading and again once all frames are saved,
			// so no stale composition is reused.
			AlignmentTask.cachedComposition = null;

			// Three slots per frame: index i*3 holds the saved file, i*3+1 the image names and
			// i*3+2 the image file paths; done() reads them back in that order.
			imageResultsMultiArray = new Object[finalImageData.length*3];

			params.progressMonitor.updateConsole("writeLineToConsoleString",0,0,"4) REGISTER: saving registered frames: loading and applying registration parameters...",null,0,0);
			params.progressMonitor.setStatus("4) REGISTER: saving registered frames: loading and applying registration parameters...");
			
		    // Frames run strictly one after another: each loader is submitted and polled to
		    // completion before its saver starts.
		    for (int i = 0; i < finalImageData.length; i++)
		   	{
		    	if(params.progressMonitor.isCancelled())
		    	{
	  	    	   cancel(true);
		    	}

				if (isCancelled())
					return null;
		    		
				params.progressMonitor.updateConsole("writeLineToConsoleString",0,0,
						"4) REGISTER: saving registered frames: frame " + (i+1) + " of " + finalImageData.length + " frames",null,0,0);
				ConsolePanel.writeLine("4) REGISTER: saving registered frames: frame " + (i+1) + " of " + finalImageData.length + " frames");

				Object[] frameLoaderResultsArray;	//results of the frame loader
				
		    	try
		    	{
		    		// Submitted to the same executor whose queue the earlier wait watched.
		    		frameFutureMultiArray[i] = AstroPixelProcessor.primaryExecutor.submit(frameLoaderMultiArray[i]);
		    		
		    		// Polls every 1 ms so that cancellation from the progress monitor or of this
		    		// worker can cancel the running loader promptly.
		    		while(frameFutureMultiArray[i].isDone() == false)
					{
						if(params.progressMonitor.isCancelled())
				    	{
				    	   	cancel(true);
				    	}

						if (isCancelled())
						{
				    		frameFutureMultiArray[i].cancel(true);
				    		frameFutureMultiArray[i] = null;
				  	    	return null;
						}

				    	Thread.sleep(1);
					}
					    	 
					//we are done...get the results from frame loader
				    frameLoaderResultsArray = (Object[])frameFutureMultiArray[i].get();
				    
				    // For calibrated frames, result slot 42 holds the distortion coefficients,
				    // possibly null, and they are written to column 10 of the first
				    // lightCalibrationDetails row with the same path string.
				    if (frameLoaderMultiArray[i].isCalibrated())
				    {
				        //get the distortion coefficients
				    	double[] coeffs = null;
				        if (frameLoaderResultsArray[42] != null)
				        {
				        	coeffs = (double[])frameLoaderResultsArray[42];
				        }
				    	
				    	//get the file name
					    File calFile = frameLoaderMultiArray[i].getImageFile();
			        
					    //store the coefficients in the matching frame record
					    int frameRecordsLen = MainWindow.lightCalibrationDetails.length;
					    for (int y = 0; y < frameRecordsLen; y++)
					    {
					    	File frameFile = (File)MainWindow.lightCalibrationDetails[y][0];
					    	// Compared by path text, unlike the detail-table search above, which
					    	// compares File references.
					    	if (calFile.toString().equals(frameFile.toString()))
					    	{
					    		MainWindow.lightCalibrationDetails[y][10] = coeffs;
			                    break;
					    	}
				    	}						
				    }
						    
					// Clearing both entries lets the loaded frame data be collected before the
					// next frame loads.
					frameLoaderMultiArray[i] = null;
					frameFutureMultiArray[i] = null;
		    	}
		    	catch (InterruptedException ignore)
		    	{
					// An interrupted, failed or cancelled load skips only this frame; its three
					// result slots stay null and the loop moves on.
					frameLoaderMultiArray[i] = null;
					frameFutureMultiArray[i] = null;
		    		continue;	
		    	}
		    	catch (ExecutionException e)
		    	{
		    		ModuleErrorDialog.showModuleError(e,"GeneralImageLoader");
					frameLoaderMultiArray[i] = null;
					frameFutureMultiArray[i] = null;
		    		continue;
		    	}
		    	catch (CancellationException ignore)
		    	{
					frameLoaderMultiArray[i] = null;
					frameFutureMultiArray[i] = null;
					continue;
				}
		    	
				// The saved name is the source file name without its extension plus "-reg".
				String fileName = ImageFileUtils.stripExtension(((File)finalImageData[i][1]).getName()) + "-reg";
				// Loader result slots used here: 17 and 18 hold the primary and secondary values,
				// 20 and 19 their labels, 43 and 44 the image names and files, and 51 the FITS
				// header.
				double primaryValue = (Double)frameLoaderResultsArray[17];
				String primaryLabel = (String)frameLoaderResultsArray[20];
				String secondaryLabel = (String)frameLoaderResultsArray[19];
				double secondaryValue = (Double)frameLoaderResultsArray[18];
				String[] imageNames = (String[])frameLoaderResultsArray[43];
				String[] imageFiles = (String[])frameLoaderResultsArray[44];

				Header fitsHeader = null;
				// The keys CBG-1 to CBG-3 are deleted from the loader's header before it is passed
				// to the saver, so they are not written with the registered frame.
				if (frameLoaderResultsArray[51] != null)
				{
					fitsHeader = (Header)frameLoaderResultsArray[51];
					if (fitsHeader.containsKey("CBG-1"))
					{
						fitsHeader.deleteKey("CBG-1");
					}
					if (fitsHeader.containsKey("CBG-2"))
					{
						fitsHeader.deleteKey("CBG-2");
					}
					if (fitsHeader.containsKey("CBG-3"))
					{
						fitsHeader.deleteKey("CBG-3");
					}
				}

				// The saver gets the frame type frameTypes[4], the current ask flags and
				// carried-over options, the shared keyword array and the cleaned header.
				ImageSaverWorker savedImageWorker = new ImageSaverWorker(metadataWritten,
							 updateFileList, askSaveDirectory, SaveRegisteredPanel.saveDirectory, false, fileName, askFileFormat, 
		    				 fileFormat, askBitDepth, bitDepthImageType, askCompression,
		    				 compressionLevel, askColorProfile, colorProfile, askResolution, resolution, true,
		    				 frameLoaderResultsArray, AstroPixelProcessor.frameTypes[4], "no", "", primaryLabel,
		    				 primaryValue, secondaryLabel, secondaryValue, null, null, null, null, null, null, null, null, null, null, null,
		    				 null, imageNames, imageFiles, updatedFITSKeywordValues, true, false, fitsHeader);
							
		        savedImageWorker.addPropertyChangeListener(savedImageWorker);

		        // The SwingWorker is run on the primary executor instead of through execute(), and
		        // then polled until isDone().
		        AstroPixelProcessor.primaryExecutor.submit(savedImageWorker);

		        while(!savedImageWorker.isDone())
				{
		        	//sleep for 1msecs before checking again...
		        	try
		        	{
		        		Thread.sleep(1);
		        	}
		        	catch (InterruptedException ignore)
		        	{
		        		
		        	}

		        	if(params.progressMonitor.isCancelled())
		    		{
		        		cancel(true);
					}

					// Cancelling stops the saver mid-write and returns before any result for this
					// frame is recorded.
					if (isCancelled())
					{
						savedImageWorker.cancel(true);
		  	    	    savedImageWorker = null;
						return null;
					}
				}
		        
				try
				{
					// The saved file from get() and the loader's name arrays fill this frame's
					// three result slots.
					imageResultsMultiArray[i*3] = savedImageWorker.get();
					imageResultsMultiArray[i*3 + 1] = imageNames;
					imageResultsMultiArray[i*3+2] = imageFiles;
				}
				catch (InterruptedException ignore)
				{
					ConsolePanel.writeLine("4) REGISTER: saving registered frames: frame " + (i + 1) + " of " + 
							finalImageData.length + " encountered an interruption...");
					
					params.progressMonitor.updateConsole("writeLineToConsoleString",0,0,
							"4) REGISTER: saving registered frames: frame " + (i + 1) + " of " + 
							finalImageData.length + " encountered an interruption...",null,0,0);
					
					// On an interrupted or failed save the loop continues at once, skipping the
					// option carry-over below, so the ask flags stay true for the next frame.
					continue;
				}
				catch (ExecutionException e)
				{
					ModuleErrorDialog.showModuleError(e,new String("GeneralImageSaver"));
					
					ConsolePanel.writeLine("4) REGISTER: saving registered frames: frame " + (i + 1) + " of " + 
							finalImageData.length + " encountered an execution exception...");
					
					params.progressMonitor.updateConsole("writeLineToConsoleString",0,0,
							"4) REGISTER: saving registered frames: frame " + (i + 1) + " of " + 
							finalImageData.length + " encountered an execution exception...",null,0,0);
					
					continue;
				}
				catch (CancellationException ignore)
				{
					ConsolePanel.writeLine("4) REGISTER: saving registered frames: frame " + (i + 1) + " of " + 
							finalImageData.length + " was cancelled...");
					
					params.progressMonitor.updateConsole("writeLineToConsoleString",0,0,
							"4) REGISTER: saving registered frames: frame " + (i + 1) + " of " + 
							finalImageData.length + " was cancelled...",null,0,0);
					
					// After a cancelled save the carry-over below still runs, then the isCancelled
					// check after it returns null.
					cancel(true);
				}
								
				//after finish reset certain dynamic parameters for next round
				updateFileList = false;
				askSaveDirectory = false;
				askFileFormat = false;
				askBitDepth = false;
				askColorProfile = false;
				askResolution = false;
				askCompression = false;
				metadataWritten = savedImageWorker.getOverwrite();
				// This writes the static save directory on SaveRegisteredPanel, so the value
				// outlives this worker.
				SaveRegisteredPanel.saveDirectory = savedImageWorker.getSavedFile();
				fileFormat = savedImageWorker.getFileType();
				bitDepthImageType = savedImageWorker.getBitDepthConversion();
				colorProfile = savedImageWorker.getColorProfile();
				compressionLevel = savedImageWorker.getCompressionLevel();
				resolution = savedImageWorker.getResolution();

				//get the file name
				String fileNameInner = savedImageWorker.getFileName(); 

				//clear the results from the old frame saver worker
				savedImageWorker.clearResults();
				
				//remove the listener for old frame saver worker 
				savedImageWorker.removePropertyChangeListener(savedImageWorker);
				// Listener removal and dropping the reference let the finished saver be collected
				// before the next frame.
				savedImageWorker = null;

				if (isCancelled())
					return null;

				ConsolePanel.writeLine("4) REGISTER: saving registered frames: frame " + (i + 1) + " of " + 
						finalImageData.length + " was saved succesfully - " + fileNameInner);
				
				params.progressMonitor.updateConsole("writeLineToConsoleString",0,0,
						"4) REGISTER: saving registered frames: frame " + (i + 1) + " of " + 
						finalImageData.length + " was saved succesfully -" + fileNameInner,null,0,0);

				// Progress then maps frames onto 5 to 95, for example frame 1 of 4 gives 5 + 90 *
				// 0.25 = 27.5, cast to 27, and frame 4 of 4 gives 95.
				if (isCancelled())
					return null;
		   	
		    	//set transition progress bar
				setProgress(Math.min((int)(5.0 + 90.0*((double)(i+1)/finalImageData.length)), 100));
			}

	 	    // A final cancel check before the cache is cleared and progress is set to 98 and then
	 	    // 100.
	 	    if(params.progressMonitor.isCancelled())
	    	{
				cancel(true);
	    	}

			if (isCancelled())
				return null;

		    //clear cached composition since all frames have been saved
	        AlignmentTask.cachedComposition = null;
		}

		//set transition progress bar
		setProgress(Math.min(98, 100));
		
		//set it to full
		setProgress(Math.min(100, 100));
	
		// Null when no frames were selected; otherwise slots for skipped frames stay null inside
		// the array.
		return imageResultsMultiArray;		//we are done, return the results
	}
	
	//Main task of swing worker
	@Override
	protected Object doInBackground()
	{
		// Runs the whole save pipeline on the worker thread.
		return saveRegisteredFrames();
	}
	
	//Executed in Swing's Event Dispatching thread
	//Always called when doInBackground() is done execution for any reason including cancel...
	@Override
	public void done()
	{
		// Remains null when get() throws or when the background method returned null.
		Object imageResults[] = null;
        try
		{
        	// get() throws CancellationException when this worker was cancelled, even if the
        	// background method returned normally.
        	imageResults = (Object[])get();
   			ConsolePanel.writeLine("4) REGISTER: saving registered frames finished successfully");
        }
		catch (InterruptedException ignore)
		{
   			ConsolePanel.writeLine("4) REGISTER: saving registered frames encountered an interruption...");
   			MainWindow.showBackgroundTaskFailure(new String("4) REGISTER: save registered frames"));
		}
		catch (ExecutionException e)
		{
   			ConsolePanel.writeLine("4) REGISTER: saving registered frames encountered an execution exception...");
   			ModuleErrorDialog.showModuleError(e,new String("SaveRegisteredLightsActionListener"));
   			MainWindow.showBackgroundTaskFailure(new String("4) REGISTER: save registered frames"));
		}
		catch (CancellationException ignore)
		{
   			ConsolePanel.writeLine("4) REGISTER: saving registered frames was cancelled...");
   			MainWindow.showBackgroundTaskFailure(new String("4) REGISTER: save registered frames"));
		}
        
        //clear cached composition since worker has completed...
        AlignmentTask.cachedComposition = null;

        //finish the progress monitor
	   	params.progressMonitor.close();
	   	// The monitor is closed and set to null here, so it is closed once per run.
	   	params.progressMonitor = null;   	

	   	if (imageResults != null)
	   	{
			// Three slots per frame, so x is the frame count, for example an array of 12 slots
			// gives 4 frames.
			int x = imageResults.length/3;
			for (int i = 0; i < x; i++)
			{
			  	// A frame whose save failed passes a one-element array holding null to its
			  	// updater.
			  	File []saveFiles = new File[1];
			   	if(imageResults[i*3] != null)
			    	saveFiles[0] = (File)imageResults[i*3];
			   	String[] imageNames = null;
			    if (imageResults[i*3 + 1] != null)
			    	imageNames = (String[])imageResults[i*3 + 1];
			    String[] imageFiles = null;
			    if (imageResults[i*3 + 2] != null)
			    	imageFiles = (String[])imageResults[i*3 + 2];

				boolean lastImage = false;
				// Only the updater for the last frame gets lastImage true.
				if (i == (x - 1))
					lastImage = true;

				//add the saved frame to the frame list
			 	FrameListUpdater updater = new FrameListUpdater(false, saveFiles, AstroPixelProcessor.frameTypes[4], 
			 			params.lightsRegistered, false, false, lastImage, 
			 			imageNames, imageFiles, false);
		        
	     		updater.addPropertyChangeListener(updater);
	     		// One updater per frame is submitted to the executor; their run order depends on
	     		// the executor.
	     		AstroPixelProcessor.primaryExecutor.submit(updater);
			}
	   	    imageResults = null;
		}
		else
		{
			// With no results, one updater with no files and lastImage true is still submitted.
			FrameListUpdater updater = new FrameListUpdater(false, null, null, 
					params.lightsRegistered, false, false, true, null, null, false);
			updater.addPropertyChangeListener(updater);
			AstroPixelProcessor.primaryExecutor.submit(updater);
		}

		//run Gc since it may need to free up memory
		System.gc();
	}
}
