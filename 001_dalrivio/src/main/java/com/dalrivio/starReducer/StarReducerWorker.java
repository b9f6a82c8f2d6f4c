/*
 * Runs the star-reduction step off the Swing event thread and saves its result as a FITS file. The
 * constructor copies the chosen slider pair into the static lower and upper levels, detaches the
 * frame-table selection listener and clears the selected row. doInBackground calls saveResults,
 * which runs a StarReducerCalculator on either the file or the params. It then hands
 * context.resultData to a BackgroundLoader on primaryExecutor and polls it until it is done.
 * done() then re-attaches the listener, clears the shared state on context and submits a
 * FrameDetailsTask to refresh the queue.
 */
package com.dalrivio.starReducer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.deepSky.MainPanel;
import com.dalrivio.deepSky.PreviewFilterTask;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.frameDetails.FrameDetailsTask;
import com.dalrivio.frameDetails.FrameFileTypes;
import com.dalrivio.imageSavers.BackgroundLoader;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import nom.tam.fits.Header;

/**
 * Raw SwingWorker, so the Object returned by doInBackground is cast back to Object[] in done().
 */
class StarReducerWorker extends SwingWorker
{
    /**
     * Either file or params drives the calculator; file wins when both are set, and done() nulls
     * both.
     */
    private File file;
    private Object[] params;

    /**
     * Shared with the calculator; saveResults reads context.resultData only after calculate()
     * returns true.
     */
    final StarReducer context;
    
    /**
     * Runs on the thread that creates the worker, before execution; requireNonNull fails at once
     * with a NullPointerException on a null context.
     */
    StarReducerWorker(StarReducer context, File file, Object[] params)
    {
        super();
        this.context = Objects.requireNonNull(context);
        this.file = file;
        this.params = params;
        
        // The alternate pair is used only when it is enabled, shown and selected; every other
        // combination falls back to the main sliders.
        if (AstroPixelProcessor.alternateSlidersEnabled && AstroPixelProcessor.alternateSlidersShown)
        {
            if (AstroPixelProcessor.alternateSlidersSelected)
            {
                AstroPixelProcessor.lowerLevel = AstroPixelProcessor.alternateLowerSlider.getValue();
                AstroPixelProcessor.upperLevel = AstroPixelProcessor.alternateUpperSlider.getValue();
            }
            else
            {
                AstroPixelProcessor.lowerLevel = AstroPixelProcessor.lowerSlider.getValue();
                AstroPixelProcessor.upperLevel = AstroPixelProcessor.upperSlider.getValue();
            } 
        }
        else
        {
            AstroPixelProcessor.lowerLevel = AstroPixelProcessor.lowerSlider.getValue();
            AstroPixelProcessor.upperLevel = AstroPixelProcessor.upperSlider.getValue();
        }

        // The listener is removed before the row is deselected, so that deselection never reaches
        // frameSelectionListener; only done() adds it back.
        MainPanel.frameSelectionModel.removeListSelectionListener(MainPanel.frameSelectionListener);
        int startIndex = MainPanel.frameTable.getSelectedRow();

        // getSelectedRow returns -1 when no row is selected, in which case there is nothing to
        // deselect.
        if (startIndex != -1)
        {
            MainPanel.frameTable.removeRowSelectionInterval(startIndex, startIndex);
        }             

        PreviewFilterTask.setBusy(false);
    }
    
    /**
     * Returns {saved file, resultData[43], resultData[44]}, or null on a failed calculation, a
     * null resultData or cancellation.
     */
    protected Object[] saveResults()
    {
        setProgress(Math.min(1,100));

        StarReducerCalculator calcTask;

        // With a file the calculator gets null params; without one it gets the params array and a
        // null file.
        if (file != null)
        {
            calcTask = new StarReducerCalculator(context, file, null);
        }
        else
        {
            calcTask = new StarReducerCalculator(context, null, params);
        }

        if (calcTask.calculate())
        {
            //SAVE THE RESULT IN A BACKGROUND TASK
               if (context.resultData != null)
               {
                BackgroundLoader backgroundLoad;
                
                MainPanel.setPanelsEnabled(false,false);
                
                context.previewImage = MainPanel.currentPreviewImage;

                // Cancellation is checked between steps so a cancelled worker returns null before
                // the loader is built.
                if (isCancelled())
                    return null;
   
                boolean headerBuild = false;
                boolean applyExposureTime = true;
                boolean applyDateTime = true; 
                boolean addFileExtension = true; 
                boolean addDebayerData = true; 
                boolean addDeBayeredImages = true; 
                boolean averageExposure = true; 
                boolean averageStarFWHMValues = true; 
                boolean averageTelescopeFocus = true; 

                String draftName;
                Object[] resultsObjectArray = new Object[3];
                String newColorFileType = "FITS";
                int newQuality = 100;
                String newCompression = null;
                String newBitDepth = "32 bits floats";
                int newRadiixImagePixelSpacing = 72;

                if (isCancelled())
                    return null;

                //EXTRACT NAME FOR SAVING
                draftName = FrameFileTypes.getBaseName(((File) context.resultData[16]).getName());

                // This is only the proposed name; after saving it is replaced by
                // getSavedFileName() for the console line.
                draftName = draftName + "-sr";

                //EXTRACT STRETCHING FUNCTION STRINGS
                double startStretch = (double) context.resultData[17];
                String prefixStretchLevelString = (String) context.resultData[20];
                String postfixStretchLevelString = (String) context.resultData[19];
                double endStretch = (double) context.resultData[18];

                //EXTRACT OPTION SELECTION STRINGS
                String[] camColorCoordinates1 = (String[]) context.resultData[43];
                String[] camColorCoordinates2 = (String[]) context.resultData[44];

                Header starReductionHeader = null;

                // Slot 51 is optional; when present its CBG-1 to CBG-3 keys are removed in place,
                // and each delete is guarded so absent keys are skipped.
                if (context.resultData[51] != null)
                {
                    starReductionHeader = (Header)context.resultData[51];
                    
                    if(starReductionHeader.containsKey("CBG-1"))
                        starReductionHeader.deleteKey("CBG-1");
                    
                    if(starReductionHeader.containsKey("CBG-2"))
                        starReductionHeader.deleteKey("CBG-2");
                    
                    if(starReductionHeader.containsKey("CBG-3"))
                        starReductionHeader.deleteKey("CBG-3");
                }

                // Output is fixed to FITS, 32-bit floats, quality 100, and the frame type is
                // frameTypes[4], the same type done() passes to FrameDetailsTask.
                backgroundLoad = new BackgroundLoader(headerBuild, applyExposureTime,
                        applyDateTime, context.previewImage, addFileExtension, draftName, 
                        addDebayerData, newColorFileType, addDeBayeredImages, 
                        newBitDepth, averageExposure, newQuality,  
                        averageStarFWHMValues, newCompression, averageTelescopeFocus, 
                        newRadiixImagePixelSpacing, true, 
                        context.resultData, AstroPixelProcessor.frameTypes[4], "no", "", 
                        prefixStretchLevelString,  startStretch, postfixStretchLevelString, endStretch, 
                        null, null, null, null, null, null, null, null, null, null, null, null,
                        camColorCoordinates1, camColorCoordinates2, null, false, true, starReductionHeader);

                // The loader is registered as a listener of its own property changes and is
                // removed again after it finishes.
                backgroundLoad.addPropertyChangeListener(backgroundLoad);

                //RELEASE THE RESULT DATA
                context.resultData = null;

                // context.resultData was cleared just before this call, so only the loader still
                // holds the result array passed to its constructor.
                AstroPixelProcessor.primaryExecutor.submit(backgroundLoad);

                //DISPLAY SUCCESS UPDATE
                ConsolePanel.writeLine("STAR REDUCER TOOL: saving results...");
   
                //POLL THREAD UNTIL COMPLETE OR CANCELLED
                while(!backgroundLoad.isDone())
                {
                    // Sleeps 1 ms per check; an interrupt is swallowed and the loop keeps polling.
                    try
                    {
                        Thread.sleep(1);
                    } 
                    catch (InterruptedException ignore){}

                    // Cancelling this worker cancels the loader with interruption and ends the
                    // save with a null result.
                    if (isCancelled())
                    {
                        backgroundLoad.cancel(true);

                        backgroundLoad = null;

                        return null;
                    }
                }

                // get() cannot block here because isDone() was true. Each failure calls
                // cancel(true), so the isCancelled check below returns null.
                try
                {
                    //TRANSFER DATA    
                    resultsObjectArray[0] =  backgroundLoad.get();
                    resultsObjectArray[1] = camColorCoordinates1;
                    resultsObjectArray[2] = camColorCoordinates2;
                }
                catch (InterruptedException ignore){cancel(true);} 
                catch (ExecutionException e){ModuleErrorDialog.showModuleError(e, new String("GeneralImageSaver")); cancel(true);}
                catch (CancellationException g){cancel(true);}
                
                //CHECK IF CANCELLED IMMEDIATELY
                if (isCancelled())
                    return null;

                //SAVE DATA AFTER TASK IS DONE
                backgroundLoad.getOutputFolder();
                // The loader's preview image replaces the one copied from MainPanel before saving.
                context.previewImage = backgroundLoad.getPreviewImage();
                backgroundLoad.getApplyHCB();
                backgroundLoad.getAddElapsedTime();
                backgroundLoad.getAddCorrectionToID();
                backgroundLoad.getAverageTelescopeFocus();
                backgroundLoad.getAlgorithm();
                // From here draftName holds the name the loader actually saved under.
                draftName = backgroundLoad.getSavedFileName();
                backgroundLoad.getSaveOptions();
                backgroundLoad.removePropertyChangeListener(backgroundLoad);
                backgroundLoad = null;

                //CHECK IF CANCELLED IMMEDIATELY
                if (isCancelled())
                    return null;

                //RESET MEMORY TO FREE RAM
                prefixStretchLevelString = null;
                postfixStretchLevelString = null;
                camColorCoordinates1 = null;
                camColorCoordinates2 = null;
                
                //DISPLAY SUCCESS UPDATE
                ConsolePanel.writeLine("STAR REDUCER TOOL: processed - " + draftName);

               //RESET MEMORY TO SAVE SPACE         
               draftName = null;
               
               // Progress goes from 1 at the start to 95 here.
               setProgress(Math.min(95,100));

                return resultsObjectArray;
            }
        }

        return null;
    }

    @Override
    public void done()
    {
        // Stays null when get() throws, so a failed or cancelled run takes the else branch below.
        Object[] resultsObjectArray = null;

        try
        {
            // On the event thread the background work is already finished. A cancelled worker
            // throws CancellationException here instead of returning.
            resultsObjectArray = (Object[]) get();
        }
        catch (InterruptedException ignore){}
        catch (ExecutionException e){ModuleErrorDialog.showModuleError(e, new String("StarReducerTask"));}
        catch (CancellationException ignored){}
        
        // This clearing and the listener re-attach below run on every outcome, including failure
        // and cancellation.
        file = null;
        params = null;
        context.pendingParams = null;
        context.resultData = null;
        
        //ENABLE LIST SELECTION LISTENER
        MainPanel.frameSelectionModel.addListSelectionListener(MainPanel.frameSelectionListener);
        
        // The array holds triplets of file, options1 and options2. With saveResults' length of 3,
        // iterations is 1 and one refresh task is submitted.
        if(resultsObjectArray != null)
        {
            //REFRESH QUEUE TO BOTH SHOW NEW FILE AND CALCULATE PROPERTY CHANGES
            int iterations = resultsObjectArray.length / 3;
            
            for (int i = 0; i < iterations; i++)
            {
                //ADD END RESULT IMAGES FOR PROCESSING
                File[] printFileSpecial = new File[1];
                String[] selectedOptions1 = null;
                String[] selectedOptions2 = null;
                
                //EXTRACT FILE
                if(resultsObjectArray[0 + (i * 3)] != null)
                    printFileSpecial[0] = (File) resultsObjectArray[0 + (i * 3)];

                //EXTRACT STRING
                if(resultsObjectArray[1 + (i * 3)] != null)
                    selectedOptions1 = (String[]) resultsObjectArray[1 + (i * 3)];

                //EXTRACT STRING
                if(resultsObjectArray[2 + (i * 3)] != null)
                    selectedOptions2 = (String[]) resultsObjectArray[2 + (i * 3)];

                //MARK THE LAST ITERATION
                boolean lastIteration = false;

                // With one iteration, i is 0 and equals iterations-1, so that single task is
                // flagged as the last.
                if(i == iterations - 1)//-1 BECAUSE ZERO IS THE FIRST NUMBER
                {
                    lastIteration = true;
                }

                //REFRESH QUEUE
                FrameDetailsTask refreshQueueTask = new FrameDetailsTask(
                        false, 
                        printFileSpecial, 
                        AstroPixelProcessor.frameTypes[4], 
                        true,
                        true, 
                        false, 
                        lastIteration, 
                        selectedOptions1,
                        selectedOptions2,
                        false);

                //BEGIN TASK
                refreshQueueTask.addPropertyChangeListener(refreshQueueTask);
                // Each task listens to itself and runs on the same primaryExecutor as the loader.
                AstroPixelProcessor.primaryExecutor.submit(refreshQueueTask);
                
                //RESET MEMORY TO SAVE SPACE         
                printFileSpecial = null;
                selectedOptions1 = null;
                selectedOptions2 = null;
                refreshQueueTask = null;
            }
            
            //RESET MEMORY TO SAVE SPACE
            resultsObjectArray = null;
        }
        else
        {
            //REFRESH QUEUE TO SHOW NEW FILE AND
            //CALCULATE PROPERTY CHANGES
            FrameDetailsTask refreshQueueTask = new FrameDetailsTask(
                        false, 
                        null, 
                        null, 
                        true,
                        true, 
                        false, 
                        true, 
                        null,
                        null,
                        false);

            //BEGIN TASK
            refreshQueueTask.addPropertyChangeListener(refreshQueueTask);
            // Without a result the refresh still runs, with no file, no frame type and
            // lastIteration true.
            AstroPixelProcessor.primaryExecutor.submit(refreshQueueTask);

            //RESET MEMORY TO SAVE SPACE
            refreshQueueTask = null;
        }
    }

    /**
     * Runs on a worker thread; the returned array or null is what done() receives from get().
     */
    @Override
    protected Object doInBackground()
    {
        return saveResults();
    }
}
