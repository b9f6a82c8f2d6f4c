package com.dalrivio.batchTools;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.deepSky.BusyStateSwitcher;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.frameDetails.FrameListUpdater;
import com.dalrivio.frameDetails.ImageFileUtils;
import com.dalrivio.imageSavers.ImageSaverWorker;
import com.dalrivio.myProgressMonitor.ProgressDialog;
import com.dalrivio.previewFilter.PreviewFilter;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import nom.tam.fits.Header;

/**
 * Background job for the batch rotate/resize tool. It works either on files, each loaded,
 * rotated/resized and saved in turn, or on one in-memory image when files is null. A successful
 * run returns three slots per saved frame: the saved file, the header values and the header keys.
 * A cancelled, declined or failed run returns null.
 */
class RotateResizeWorker extends SwingWorker <Object[], String>
{
    /**
     * Exactly one of files and images should be non-null. If both are set, the reference dialog
     * runs on files, but neither processing branch matches, so null is returned without saving
     * anything.
     */
    private File[] files;
    private Object[] images;
    
    final BatchRotateResizeTool owner;
    
    /**
     * Runs on the thread that creates the worker and changes shared GUI state there. It restores
     * the splitter, removes the main table selection listener and replaces the owner's progress
     * dialog. done() adds the listener back and closes the dialog, so every constructed worker
     * must also be executed, or the table stays without its listener.
     */
    RotateResizeWorker(BatchRotateResizeTool owner, File[] files, Object[] images) 
    {
        super();

        // verify a valid object reference is
        // being passed to constructor.
        Objects.requireNonNull(owner);
        this.owner = owner;
        
        // restore the saved splitter location.
        if (!AstroPixelProcessor.useAltLayout)
        {
           // JSplitPane.setDividerLocation(double) throws IllegalArgumentException for values
           // outside 0.0 to 1.0. A saved position outside that range is therefore skipped rather
           // than applied.
           if ((BusyStateSwitcher.savedSplitPosition >= 0.0d) &&
               (BusyStateSwitcher.savedSplitPosition <= 1.0d))
           {
               // set divider location.
               AstroPixelProcessor.mainSplitPane.setDividerLocation
                       (BusyStateSwitcher.savedSplitPosition);
           }         
        }
        
        // save file reference.
        this.files = files;
        
        // save image reference.
        this.images = images;
        
        // The alternate spinners are read only when the layout is remembered, a layout was saved
        // and the alternate layout is active. Every other combination reads the standard spinners.
        if (AstroPixelProcessor.rememberLayout)
        {
            if (AstroPixelProcessor.layoutSaved)
            {
                // update split pane.
                if (AstroPixelProcessor.useAltLayout)
                {
                    // set split pane width and height.
                    AstroPixelProcessor.splitWidthValue = 
                            AstroPixelProcessor.widthSpinnerAlt.getValue();            
                    AstroPixelProcessor.splitHeightValue = 
                            AstroPixelProcessor.heightSpinnerAlt.getValue();
                }
                else
                {
                    // set split pane width and height.
                    AstroPixelProcessor.splitWidthValue = 
                            AstroPixelProcessor.widthSpinner.getValue();            
                    AstroPixelProcessor.splitHeightValue = 
                            AstroPixelProcessor.heightSpinner.getValue();
                }
            }
            else
            {
                // set split pane width and height.
                AstroPixelProcessor.splitWidthValue = 
                        AstroPixelProcessor.widthSpinner.getValue();            
                AstroPixelProcessor.splitHeightValue = 
                        AstroPixelProcessor.heightSpinner.getValue();
            }
        }
        else
        {
            // set split pane width and height.
            AstroPixelProcessor.splitWidthValue = 
                    AstroPixelProcessor.widthSpinner.getValue();            
            AstroPixelProcessor.splitHeightValue = 
                    AstroPixelProcessor.heightSpinner.getValue();
        }

        // remove selection listener.
        MainWindow.frameSelectionModel.removeListSelectionListener
            (MainWindow.frameSelectionListener);
        
        // clear any selection in selection table.
        int row = MainWindow.frameList.getSelectedRow();
        
        // getSelectedRow() returns -1 when nothing is selected, and only a real row is deselected.
        if (row != -1)
        {            
            MainWindow.frameList.removeRowSelectionInterval
                    (row, row);            
        }
        
        // remove previous image from preview.
        PreviewFilter.setPreviewVisible(false);

        // create dialog
        owner.progressMonitor = new ProgressDialog(
            AstroPixelProcessor.mainFrame,
            // title
            "Batch rotate/resize tool",
            // label
            "Batch rotate/resize tool",
            // cancellation allowed?
            true,
            // icon
            AstroPixelProcessor.progressIcon);
    }
           
    /**
     * Asks for a reference frame and the rotate/resize settings, then loads, transforms and saves
     * each frame, waiting for every step to finish before the next one starts. If the reference
     * selection is cancelled, the settings are not confirmed, or files and images are both null,
     * the method falls through and returns null. Progress starts at 1. In batch mode, after frame
     * i of n it becomes 2 + 93*i/n, truncated: with 4 frames that gives 25, 48, 71 and 95, and the
     * last frame always reaches 95. The single-image path goes straight to 95.
     */
    protected Object[] processFrames() 
    {
        // set progress
        setProgress(Math.min(1,100));

        // index of data in files[].
        int index = 0;

        // chosen flag
        boolean chosen = false;
        
        // check for list if files selected.
        if (files != null)
        {
            // ask for file selection.
            FileSelectionDialog frameSelection = 
                new FileSelectionDialog(
                        AstroPixelProcessor.mainFrame, 
                        files,
                        // message
                        "Choose the reference for rotate/resize",
                        // higlight button text
                        "Use as rotate/resize reference",
                        // cancel button ext
                        "Cancel");

            // refresh preview panel if needed
            frameSelection.refreshPreview(true);  

            // highlight button
            frameSelection.setSelectionEnabled(true);

            // display frame selection dialog.
            frameSelection.setVisible(true);

            // check for cancellation.
            if (frameSelection.isCancelled())
            {
                // cancel flag
                cancel(true);
            }
            else
            {
                // get index of selected file.                    
                index = frameSelection.getSelectedIndex();

                // reference chosen
                chosen = true;
            }        
        }
        else if (images != null)
        {
            // image data given, nothing to choose
            chosen = true;
        }

        // check if chosen.
        if (chosen)
        {
            // rotate resize dialog
            RotateResizeSettings rotateDialog;

            // check if files is available.
            if (files != null)
            {
                // create new dialog
                rotateDialog =
                    new RotateResizeSettings(
                        // this listener
                        owner,
                        // image file
                        files[index],
                        // no image data
                        null);
            }
            else
            {
                // create new dialog
                rotateDialog =
                    new RotateResizeSettings(
                        // this listener
                        owner,
                        // no image file
                        null,
                        // image data
                        images);            
            }

            // confirmation flag.
            boolean confirmed = rotateDialog.getAccepted();  

            // rotation angle in degrees
            int rotationDegrees = rotateDialog.getAngle();

            // rotation direction string.
            String rotationDirection = rotateDialog.getDirection();

            // output scale
            float scale = rotateDialog.getResizeFactor();

            // interpolation type.
            String interpolation = rotateDialog.getAlgorithm();

            // alternate names option selected flag.
            boolean altNames = rotateDialog.getNuos();            

            // get flipX flag
            boolean flipX = rotateDialog.getFlipX();

            // get flipY flag
            boolean flipY = rotateDialog.getFlipY();

            // release dialog reference.
            rotateDialog = null;                            

            // set progress
            setProgress(Math.min(1,100));

            // if confirmed
            if (confirmed)
            {
                // disable controls
                MainWindow.setControlsEnabled(false, true);

                // saving starts in the working directory.
                owner.selectedFile = MainWindow.workDirectory;

                // clear reset request flag.
                BatchRotateResizeTool.cancelRequested = false;

                // show the label.
                owner.progressMonitor.refreshLayout(false);

                // display progress message.
                owner.progressMonitor.updateConsole("writeLineToConsoleString", 
                        0, 0, "Batch rotate/resize tool: starting...", null, 0, 0);
                // write to console
                ConsolePanel.writeLine("Batch rotate/resize tool: starting...");

                // check for cancel requested.
                if (BatchRotateResizeTool.cancelRequested)
                {
                    // cancel requested.
                    cancel(true);
                }               

                 // check for cancellation.
                if (isCancelled())
                {                    
                    // return immediately.
                    return null; 
                }

                // check for processing run frames.
                if ((files != null) &
                    (images == null)  )
                {
                    // allocate space for results.
                    Object[] results = new Object[3 * files.length];

                    // filetype
                    String fileType = "FITS";

                    // jpeg quality
                    int quality = 100;

                    // color profile
                    String colorProfile = null;

                    // bit depth
                    String bitDepth = "32 bits floats";

                    // resolution (dpi)
                    int resolution = 72;

                    // metadata written flag
                    boolean metadataWritten = false;

                    // askOverwrite
                    boolean askOverwrite = true;

                    // askSaveDirectory                        
                    boolean askSaveDirectory = true;

                    // askFileFormat
                    boolean askFileFormat = true;

                    // askBitDepth
                    boolean askBitDepth = true;

                    // askColorProfile
                    boolean askColorProfile = true;                        

                    // askResolution
                    boolean askResolution = true;

                    // askCompression
                    boolean askCompression = true;                        

                    // file name of saved frame
                    String name = null;

                    // loop
                    for (int i=0; i<files.length; i++)
                    {
                         // display progress message.
                        owner.progressMonitor.updateConsole("writeLineToConsoleString", 
                            0, 0, "Batch rotate/resize tool: processing frame " + 
                            (i + 1) + " of " + files.length + " frames...", null, 0, 0);
                         // write to console
                        ConsolePanel.writeLine("Batch rotate/resize tool: processing frame " + 
                                (i + 1) + " of " + files.length + " frames...");

                        // stop and null worker if in use.
                        if (owner.deepSkyController != null)
                        {
                            // A loader left over from an earlier frame or run is cancelled if it
                            // is still running. Only then is the owner's reference replaced, so
                            // only one loader is tied to the owner at a time.
                            if (!owner.deepSkyController.isDone())
                            {
                                owner.deepSkyController.cancel(true);
                            }

                            // clear reference.
                            owner.deepSkyController = null;
                        }

                        // allocate image loader.
                        owner.deepSkyController = new RotatedAndResizedImageLoader(owner,
                            // files
                            files[i],
                            // image data
                            null,
                            // get complete data
                            false,
                            // degrees
                            rotationDegrees,
                            // direction
                            rotationDirection,
                            // scale
                            scale,
                            // interpolation type.
                            interpolation,
                            // flipX
                            flipX,
                            // flipY
                            flipY,
                            // split on save
                            false);

                        // submit worker
                        AstroPixelProcessor.primaryExecutor.submit(owner.deepSkyController);

                        // wait for it to complete
                        while (!owner.deepSkyController.isDone())
                        {
                            // check if a cancellation is requested.
                            if (owner.progressMonitor.isCancelled())
                            {
                                // issue a cancel request of the script task.
                                cancel(true);
                            }

                            // cancel(true) above interrupts this worker's own thread. The next
                            // sleep then throws InterruptedException and the method returns null.
                            // A dialog cancel therefore ends the wait within about one tick.
                            try 
                            {
                                // slow it down!.
                                Thread.sleep(1);
                            } 
                            catch (InterruptedException ex) {
                                // return immediately.
                                return null; 
                            }
                        }

                        // temporary data
                        Object [] tmpData = null;

                        // get the results.
                        try 
                        {
                            // get result data.
                            tmpData = owner.deepSkyController.get();
                        }
                        catch (InterruptedException ignore) 
                        {
                            // return immediately.
                            return null;                             
                        }
                        catch (ExecutionException ex) 
                        {
                            // show a module error dialog.
                            ModuleErrorDialog.showModuleError(ex, 
                                new String("RotatedAndResizedImageLoader"));   

                            // return immediately.
                            return null;                             
                        }
                        catch (CancellationException consumed) 
                        {
                            // return immediately.
                            return null; 
                        }

                        // null image loader.
                        owner.deepSkyController = null;

                        // check for cancellation.
                        if (owner.progressMonitor.isCancelled())
                        {
                            // cancel worker and thread
                            cancel(true);                    
                        }

                        // check for cancel.
                        if (isCancelled())
                        {                    
                            // return immediately.
                            return null; 
                        }                                            

                        // original file name.
                        String fileName = ImageFileUtils.stripExtension(
                                ( (File)tmpData[16]).getName());

                        // The output name is the source name without its extension, followed by
                        // flip, rotation, scale and interpolation parts. Example: M31.fits with
                        // flipX, 90 degrees clockwise and scale 0.5 becomes M31-fx-90degCW-0.5x-
                        // plus the interpolation name. With neither flip it becomes
                        // M31--90degCW-0.5x-... Float.toString writes a scale of 1 as 1.0.
                        String degrees = Integer.toString(rotationDegrees);
                        String outputScale = Float.toString(scale);

                        // direction
                        String directionString;

                        // This is an exact, case-sensitive match. Any other direction value is
                        // written as CCW.
                        if (rotationDirection.equals("clockwise"))
                        {
                            directionString = "CW";
                        }
                        else
                        {
                            directionString = "CCW";
                        }

                        // interpolation type
                        String interpolationString = null;

                        // appropriate interpolationName array will be used
                        if (altNames)
                        {
                            // The keys and names arrays are parallel, so the names array must be
                            // at least as long as the keys array. The loop does not stop at a
                            // match, so with duplicate keys the last one wins. With no match the
                            // name stays null, and string concatenation then writes the text null
                            // into the file name.
                            for (int q=0; q<AstroPixelProcessor.altInterpolationKeys.length; q++)
                            {
                                if (interpolation.equals
                                        (AstroPixelProcessor.altInterpolationKeys[q]))
                                {
                                    // interpolation found.
                                    interpolationString = 
                                            AstroPixelProcessor.altInterpolationNames[q];
                                }
                            }
                        }
                        else
                        {
                            // loop
                            for (int q=0; q<AstroPixelProcessor.interpolationKeys.length; q++)
                            {
                                // Same parallel lookup, over the standard key and name arrays.
                                if (interpolation.equals
                                        (AstroPixelProcessor.interpolationKeys[q]))
                                {
                                    // interpolation found.
                                    interpolationString = 
                                            AstroPixelProcessor.interpolationNames[q];
                                }
                            }            
                        }                                            

                        // flipX string
                        String flipXString = "";

                        if (flipX)
                        {
                            flipXString = "fx";
                        }

                        // flipY string
                        String flipYString = "";

                        if (flipY)
                        {
                            flipYString = "fy";
                        }

                        // join name string.
                        String joinString = "";

                        // output file name.
                        joinString += 
                            // flip flags.
                            "-" + flipXString + flipYString + 
                            // rotation factor.
                            "-" + degrees + "deg" + directionString +
                            // scale factor.
                            "-" + outputScale + "x" + 
                            // interpolation factor.
                            "-" + interpolationString;

                        // actual name of output file.
                        String fileNameString = fileName + joinString;

                        // clear string references.
                        fileName = null;
                        degrees = null;
                        outputScale = null;
                        directionString = null;
                        interpolationString = null;
                        joinString = null;

                        // image info
                        double gain = (double)tmpData[17];
                        // The loader result uses fixed slots: 16 source File, 17 gain, 18 exposure
                        // time, 19 instrument, 20 observation date, 43 header values, 44
                        // header keys, 51 header. Slots 17 and 18 are unboxed to double, so they
                        // must hold non-null Double values, or the cast fails.
                        String observationDate = (String)tmpData[20];
                        String instrument = (String)tmpData[19];
                        double exposureTime = (double)tmpData[18];

                        // image info values.
                        String [] newHeaderInfo = (String[])tmpData[43];

                        // image info keys.
                        String [] headerKeys = (String [])tmpData[44];

                        // header object, without the CBG keywords.
                        Header header = null;

                        // The CBG-1, CBG-2 and CBG-3 keywords are deleted from the very Header
                        // object in tmpData[51]. The saver receives both tmpData and this header,
                        // so neither route carries those keywords into the output. Each key is
                        // deleted only when present.
                        if (tmpData[51] != null)
                        {
                            header = (Header)tmpData[51];

                            if (header.containsKey("CBG-1"))
                            {
                                header.deleteKey("CBG-1");
                            }

                            if (header.containsKey("CBG-2"))
                            {
                                header.deleteKey("CBG-2");
                            }

                            if (header.containsKey("CBG-3"))
                            {
                                header.deleteKey("CBG-3");
                            }
                        }

                        // save file to disk.
                        ImageSaverWorker imageSaver = 
                            new ImageSaverWorker(
                                // metadata written flag.
                                metadataWritten,
                                askOverwrite,
                                askSaveDirectory,
                                // last saved file
                                owner.selectedFile,
                                false,
                                // output file name.
                                fileNameString,
                                askFileFormat,
                                // fileType
                                fileType,
                                askBitDepth,
                                // bitDepth
                                bitDepth,
                                askCompression,
                                // jpeg quality.
                                quality,
                                askColorProfile,
                                // color profile.
                                colorProfile,
                                askResolution,
                                // resolution (dpi)
                                resolution,
                                true,
                                // image data
                                tmpData,
                                // default frame type
                                AstroPixelProcessor.frameTypes[4],
                                "no",
                                "",
                                // observation date.
                                observationDate,
                                // gain
                                gain,
                                // instrument.
                                instrument,
                                // exposure time.
                                exposureTime,
                                null, null, null, null, null, null,
                                null, null, null, null, null, null,
                                // header info values
                                newHeaderInfo,
                                // header info keys
                                headerKeys,
                                null,
                                true,
                                false,
                                // header object 
                                header);    

                        // clear reference.
                        fileNameString = null;

                        // Fire property changes in GUI thread.
                        imageSaver.addPropertyChangeListener(imageSaver);    

                        // start thread.
                        AstroPixelProcessor.primaryExecutor.submit(imageSaver);

                        // wait for it to complete
                        while(!imageSaver.isDone())
                        {
                            // Unlike the loader wait, this loop swallows the interrupt.
                            // Cancellation is noticed through isCancelled() on the next tick,
                            // which cancels the saver and returns null. The progress dialog is not
                            // polled while a save is running.
                            try
                            {
                                 // slow down
                                Thread.sleep(1);
                            }
                            catch(InterruptedException ignore){}

                            // check if a cancellation is requested.
                            if (isCancelled())
                            {
                                // cancel imageSaver
                                imageSaver.cancel(true);

                                // clear reference.
                                imageSaver = null;

                                // return immediately.
                                return null;
                            }
                        }            

                        // Frame i uses result slots 3i to 3i+2. For example, frame 2 of a 4-file
                        // run fills slots 6, 7 and 8 of 12. Any failure to get the saver result
                        // cancels this worker and leaves that frame's slots null. The
                        // isCancelled() check below then returns null for the whole run.
                        try 
                        {
                            // get results 
                            results[i * 3] = imageSaver.get();

                            // get values
                            results[(i * 3) + 1] = newHeaderInfo;

                            // get keys
                            results[(i * 3) + 2] = headerKeys;
                        }
                        catch (InterruptedException ignore) 
                        {
                            // cancel process
                            cancel(true);               
                        }
                        catch (ExecutionException ex) 
                        {
                            // show a module error dialog.
                            ModuleErrorDialog.showModuleError(ex, 
                                new String("GeneralImageSaver"));   

                            // cancel process
                            cancel(true);                                  
                        }
                        catch (CancellationException consumed) 
                        {
                            // cancel process
                            cancel(true); 
                        }        

                        // check for cancel.
                        if (isCancelled())
                        {
                            // return immediately.
                            return null; 
                        }

                        // check for cancellation.
                        if (owner.progressMonitor.isCancelled())
                        {
                            // cancel worker and thread
                            cancel(true);                    
                        }

                        // check for cancel.
                        if (isCancelled())
                        {                    
                            // return immediately.
                            return null; 
                        }    

                        // clear flags.
                        askOverwrite = false;
                        // Only the first save gets the flags set to true, together with the
                        // starting options: FITS, quality 100, 32 bits floats, 72. From the second
                        // frame on, the flags are false and the options passed in are the ones the
                        // previous saver reports below. Every later frame is therefore saved with
                        // the choices made for the first.
                        askSaveDirectory = false;
                        askFileFormat = false;
                        askBitDepth = false;
                        askColorProfile = false;
                        askResolution = false;
                        askCompression = false;

                        // set metadata saved flag.
                        metadataWritten = imageSaver.getOverwrite();

                        // set newly saved file.
                        owner.selectedFile = imageSaver.getSavedFile();

                        // set files filetype
                        fileType = imageSaver.getFileType();

                        // set cbpp option.
                        bitDepth = imageSaver.getBitDepthConversion();

                        // set icc Profile.
                        colorProfile = imageSaver.getColorProfile();

                        // set jpeg quality.
                        quality = imageSaver.getCompressionLevel();

                        // set resolution
                        resolution = imageSaver.getResolution();            

                        // get image name
                        name = imageSaver.getFileName();            

                        // perform clean-up.
                        imageSaver.clearResults();    
                        // Detaches the saver from itself, undoing the self-registration made
                        // before it was submitted.
                        imageSaver.removePropertyChangeListener(imageSaver);
                        imageSaver = null;

                        // if stopped, return null.
                        if (isCancelled())
                        {
                            // Cancellation may have arrived while the options were being read
                            // back, so it is checked once more before the frame is reported as
                            // processed.
                            return null;
                        } 

                        // cleanup
                        tmpData = null;               
                        newHeaderInfo = null; 
                        headerKeys = null;                

                        // display progress message.
                        owner.progressMonitor.updateConsole("writeLineToConsoleString", 
                            0, 0, "Batch rotate/resize tool: processed frame " + 
                            (i + 1) + " of " + files.length + " frames - " + name, null, 0, 0);
                         // write to console
                        ConsolePanel.writeLine("Batch rotate/resize tool: processed frame " + 
                                (i + 1) + " of " + files.length + " frames - " + name);

                        // update progress bar
                        setProgress
                           (Math.min((int)(2 + (93 * ((double)(i+1) / files.length))), 100));
                    }

                    // check for cancellation.
                    if (owner.progressMonitor.isCancelled())
                    {
                        // cancel worker and thread
                        cancel(true);                    
                    }

                    // check for cancel.
                    if (isCancelled())
                    {                    
                        // return immediately.
                        return null; 
                    }         

                   // return image frame info data.
                   return results;   
                }
                // check for single frames processing.
                else  if ((files == null) &
                          (images != null)  )
                {
                    // allocate space for results.
                    Object[] results = new Object[3];

                     // display progress message.
                    owner.progressMonitor.updateConsole("writeLineToConsoleString", 
                        0, 0, "Batch rotate/resize tool: processing...", null, 0, 0);
                     // write to console
                    ConsolePanel.writeLine("Batch rotate/resize tool: processing...");

                    // filetype
                    String fileType = "FITS";

                    // jpeg quality
                    int quality = 100;

                    // color profile
                    String colorProfile = null;

                    // bit depth
                    String bitDepth = "32 bits floats";

                    // resolution (dpi)
                    int resolution = 72;

                    // metadata written flag
                    boolean metadataWritten = false;

                    // askOverwrite
                    boolean askOverwrite = true;

                    // askSaveDirectory                        
                    boolean askSaveDirectory = true;

                    // askFileFormat
                    boolean askFileFormat = true;

                    // askBitDepth
                    boolean askBitDepth = true;

                    // askColorProfile
                    boolean askColorProfile = true;                        

                    // askResolution
                    boolean askResolution = true;

                    // askCompression
                    boolean askCompression = true;                        

                    // file name of saved frame
                    String name = null;

                     // display progress message.
                    owner.progressMonitor.updateConsole("writeLineToConsoleString", 
                        0, 0, "Batch rotate/resize tool: processing...", null, 0, 0);
                     // write to console
                    ConsolePanel.writeLine("Batch rotate/resize tool: processing...");

                   // stop and null worker if in use.
                   if (owner.deepSkyController != null)
                   {
                       // A loader still running from an earlier use is cancelled before the
                       // owner's reference is replaced.
                       if (!owner.deepSkyController.isDone())
                       {
                           owner.deepSkyController.cancel(true);
                       }

                       // clear reference.
                       owner.deepSkyController = null;
                   }

                   // allocate image loader.
                   owner.deepSkyController = new RotatedAndResizedImageLoader(owner,
                           // files
                           null,
                           // image data
                           images,
                           // get complete data
                           false,
                           // degrees
                           rotationDegrees,
                           // direction
                           rotationDirection,
                           // scale
                           scale,
                           // interpolation type.
                           interpolation,
                           // flipX
                           flipX,
                           // flipY
                           flipY,
                           // split on save
                           false);

                   // submit worker
                   AstroPixelProcessor.primaryExecutor.submit(owner.deepSkyController);

                   // wait for it to complete
                   while (!owner.deepSkyController.isDone())
                   {
                       // This wait does not poll the progress dialog. Only an interrupt of this
                       // thread ends it early.
                       try 
                       {
                           // slow it down!.
                           Thread.sleep(1);
                       } 
                       catch (InterruptedException ex) {
                           // return immediately.
                           return null; 
                       }
                   }

                   // temporary data
                   Object [] tmpData = null;

                   // get the results.
                   try 
                   {
                       // get result data.
                       tmpData = owner.deepSkyController.get();
                   }
                   catch (InterruptedException ignore) 
                   {
                       // return immediately.
                       return null;                             
                   }
                   catch (ExecutionException ex) 
                   {
                       // show a module error dialog.
                       ModuleErrorDialog.showModuleError(ex, 
                            new String("RotatedAndResizedImageLoader"));   

                        // return immediately.
                        return null;                             
                    }
                    catch (CancellationException consumed) 
                    {
                        // return immediately.
                        return null; 
                    }

                   // null image loader.
                   owner.deepSkyController = null;               

                    // original file name.
                    String fileName = ImageFileUtils.stripExtension(
                            ( (File)tmpData[16]).getName());

                    // Same naming rule as the batch loop. For example, a flipY, 180 degrees
                    // counter-clockwise, 2x run appends -fy-180degCCW-2.0x- and the interpolation
                    // name.
                    String degrees = Integer.toString(rotationDegrees);
                    String outputScale = Float.toString(scale);

                    // direction
                    String directionString;

                    if (rotationDirection.equals("clockwise"))
                    {
                        directionString = "CW";
                    }
                    else
                    {
                        directionString = "CCW";
                    }

                    // interpolation type
                    String interpolationString = null;

                    // appropriate interpolationName array will be used
                    if (altNames)
                    {
                        // Same parallel key and name lookup as the batch loop, including its
                        // last-match and null rules.
                        for (int q=0; q<AstroPixelProcessor.altInterpolationKeys.length; q++)
                        {
                            if (interpolation.equals
                                    (AstroPixelProcessor.altInterpolationKeys[q]))
                            {
                                // interpolation found.
                                interpolationString = 
                                        AstroPixelProcessor.altInterpolationNames[q];
                            }
                        }
                    }
                    else
                    {
                        // loop
                        for (int q=0; q<AstroPixelProcessor.interpolationKeys.length; q++)
                        {
                            if (interpolation.equals
                                    (AstroPixelProcessor.interpolationKeys[q]))
                            {
                                // interpolation found.
                                interpolationString = 
                                        AstroPixelProcessor.interpolationNames[q];
                            }
                        }            
                    }                                            

                    // flipX string
                    String flipXString = "";

                    if (flipX)
                    {
                        flipXString = "fx";
                    }

                    // flipY string
                    String flipYString = "";

                    if (flipY)
                    {
                        flipYString = "fy";
                    }

                    // join name string.
                    String joinString = "";

                    // output file name.
                    joinString += 
                        // flip flags.
                        "-" + flipXString + flipYString + 
                        // rotation factor.
                        "-" + degrees + "deg" + directionString +
                        // scale factor.
                        "-" + outputScale + "x" + 
                        // interpolation factor.
                        "-" + interpolationString;

                    // actual name of output file.
                    String fileNameString = fileName + joinString;

                    // clear string references.
                    fileName = null;
                    degrees = null;
                    outputScale = null;
                    directionString = null;
                    interpolationString = null;
                    joinString = null;

                    // image info
                    double gain = (double)tmpData[17];
                    String observationDate = (String)tmpData[20];
                    String instrument = (String)tmpData[19];
                    double exposureTime = (double)tmpData[18];

                    // image info values.
                    String [] newHeaderInfo = (String[])tmpData[43];

                    // image info keys.
                    String [] headerKeys = (String [])tmpData[44];

                    // header object, without the CBG keywords.
                    Header header = null;

                    // The same CBG keyword removal as in the batch loop, applied to the single
                    // image's header.
                    if (tmpData[51] != null)
                    {
                        header = (Header)tmpData[51];

                        if (header.containsKey("CBG-1"))
                        {
                            header.deleteKey("CBG-1");
                        }

                        if (header.containsKey("CBG-2"))
                        {
                            header.deleteKey("CBG-2");
                        }

                        if (header.containsKey("CBG-3"))
                        {
                            header.deleteKey("CBG-3");
                        }
                    }

                    // save file to disk.
                    ImageSaverWorker imageSaver = 
                        new ImageSaverWorker(
                            // metadata written flag.
                            metadataWritten,
                            askOverwrite,
                            askSaveDirectory,
                            // last saved file
                            owner.selectedFile,
                            false,
                            // output file name.
                            fileNameString,
                            askFileFormat,
                            // fileType
                            fileType,
                            askBitDepth,
                            // bitDepth
                            bitDepth,
                            askCompression,
                            // jpeg quality.
                            quality,
                            askColorProfile,
                            // color profile.
                            colorProfile,
                            askResolution,
                            // resolution (dpi)
                            resolution,
                            true,
                            // image data
                            tmpData,
                            // default frame type
                            AstroPixelProcessor.frameTypes[4],
                            "no",
                            "",
                            // observation date.
                            observationDate,
                            // gain
                            gain,
                            // instrument.
                            instrument,
                            // exposure time.
                            exposureTime,
                            null, null, null, null, null, null,
                            null, null, null, null, null, null,
                            // header info values
                            newHeaderInfo,
                            // header info keys
                            headerKeys,
                            null,
                            false,
                            false,
                            // header object 
                            header);    

                    // clear reference.
                    fileNameString = null;

                    // Fire property changes in GUI thread.
                    imageSaver.addPropertyChangeListener(imageSaver);    

                    // start thread.
                    AstroPixelProcessor.primaryExecutor.submit(imageSaver);

                    // wait for it to complete
                    while(!imageSaver.isDone())
                    {
                        // As in the batch loop, an interrupt is swallowed, and only isCancelled()
                        // ends the wait early.
                        try
                        {
                             // slow down
                            Thread.sleep(1);
                        }
                        catch(InterruptedException ignore){}

                        // check if a cancellation is requested.
                        if (isCancelled())
                        {
                            // cancel imageSaver
                            imageSaver.cancel(true);

                            // clear reference.
                            imageSaver = null;

                            // return immediately.
                            return null;
                        }
                    }            

                    // The single image fills slots 0 to 2, which is the layout done() expects for
                    // one frame.
                    try 
                    {
                        // get results 
                        results[0] = imageSaver.get();

                        // get values
                        results[1] = newHeaderInfo;

                        // get keys
                        results[2] = headerKeys;
                    }
                    catch (InterruptedException ignore) 
                    {
                        // cancel process
                        cancel(true);               
                    }
                    catch (ExecutionException ex) 
                    {
                        // show a module error dialog.
                        ModuleErrorDialog.showModuleError(ex, 
                            new String("GeneralImageSaver"));   

                        // cancel process
                        cancel(true);                                  
                    }
                    catch (CancellationException consumed) 
                    {
                        // cancel process
                        cancel(true); 
                    }        

                    // check for cancellation.
                    if (owner.progressMonitor.isCancelled())
                    {
                        // cancel worker and thread
                        cancel(true);                    
                    }

                    // check for cancel.
                    if (isCancelled())
                    {                    
                        // return immediately.
                        return null; 
                    }        

                    // clear flags.
                    askOverwrite = false;
                    askSaveDirectory = false;
                    askFileFormat = false;
                    askBitDepth = false;
                    askColorProfile = false;
                    askResolution = false;
                    askCompression = false;

                    // set metadata saved flag.
                    metadataWritten = imageSaver.getOverwrite();

                    // set newly saved file.
                    owner.selectedFile = imageSaver.getSavedFile();

                    // set files filetype
                    fileType = imageSaver.getFileType();

                    // set cbpp option.
                    bitDepth = imageSaver.getBitDepthConversion();

                    // set icc Profile.
                    colorProfile = imageSaver.getColorProfile();

                    // set jpeg quality.
                    quality = imageSaver.getCompressionLevel();

                    // set resolution
                    resolution = imageSaver.getResolution();            

                    // get image name
                    name = imageSaver.getFileName();            

                    // perform clean-up.
                    imageSaver.clearResults();   
                    imageSaver.removePropertyChangeListener(imageSaver);
                    imageSaver = null;

                    // if stopped, return null.
                    if (isCancelled())
                    {
                        return null;
                    } 

                    // cleanup
                    tmpData = null;               
                    newHeaderInfo = null; 
                    headerKeys = null;                

                    // display progress message.
                    owner.progressMonitor.updateConsole("writeLineToConsoleString", 
                        0, 0, "Batch rotate/resize tool: processed - " + name, null, 0, 0);
                     // write to console
                    ConsolePanel.writeLine("Batch rotate/resize tool: processed - " + name);

                    // update progress bar
                    setProgress(Math.min(95, 100));

                   // return image frame info data.
                   return results;
                }   
            }  
        }

        // return immediately.
        return null; 
    }                      

    /**
     * Runs on the event thread after processFrames ends. get() throws CancellationException for a
     * cancelled run, which leaves results null. An ExecutionException is shown as a module error.
     * In every case the dialog is closed and the selection listener removed in the constructor is
     * added back.
     */
    @Override
    public void done() 
    {              
        Object [] results = null;

        // get results.
        try 
        {
            // get result file names.
            results = get();
        }
        catch (InterruptedException ignore) 
        {}
        catch (ExecutionException ex) 
        {
            // show a module error dialog.
            ModuleErrorDialog.showModuleError(ex, 
                 new String("RotateResizerTask"));                              
        }
        catch (CancellationException ignore) 
        {}  

        // clear reference.
        owner.progressMonitor.close();
        // The owner's dialog, files, images and owner.currentFrames are released whether or not the
        // run succeeded.
        owner.progressMonitor = null;
        files = null;
        images = null;
        owner.currentFrames = null;

        // add selection listener.
        MainWindow.frameSelectionModel.addListSelectionListener
            (MainWindow.frameSelectionListener);

        // Each saved frame's triple goes to its own FrameListUpdater. Without results, one updater
        // is still submitted, with no files and the last-file flag set.
        if (results != null)
        {
            // allocate frame update worker and file list for calibration 
            FrameListUpdater frameUpdater;

            // These are reset on every pass, so one frame's metadata never carries over to the
            // next updater.
            File [] savedFiles;
            String [] fileMetaData;
            String [] infoKeys;

            // number of saved files; each one has a file,
            // a values and a keys entry in the results.
            int elementCount = results.length / 3;

            // elementCount is results.length / 3. A 12-slot batch result gives 4 updaters, and the
            // single image gives 1.
            for (int i=0; i<elementCount; i++)
            {            
                // create savedFiles object array.
                savedFiles = new File[1];

                // clear reference.
                fileMetaData = null;
                infoKeys = null;

                // A null slot leaves savedFiles[0] or the metadata arrays null for that updater
                // instead of throwing.
                if (results[(i * 3)] != null)
                {
                    // get it.
                    savedFiles[0] = ((File)results[(i * 3)]);
                }

                if (results[(i * 3) + 1] != null)
                {
                    // set the metadata command.
                    fileMetaData = ((String[])results[(i * 3) + 1]);
                }

                if (results[(i * 3) + 2] != null)
                {
                    // set the info keys metadata command.
                    infoKeys = ((String[])results[(i * 3) + 2]);
                }

                // last file flag
                boolean lastFileFlag = false;

                // check for final run
                if (i == (elementCount - 1))
                {
                    // Only the final updater gets the last-file flag. With a single frame, that is
                    // the first and only one.
                    lastFileFlag = true;
                }

                // new frame object.
                frameUpdater = new FrameListUpdater(
                   false,
                   // saved files.
                   savedFiles, 
                   // default frame type.
                   AstroPixelProcessor.frameTypes[4],
                   // new updater set.             
                   true,
                   // autosave set
                   true,
                   // frame table in use.
                   true,
                   // last file flag.
                   lastFileFlag,
                   // metadata[]
                   fileMetaData, 
                   // infoKeys metadata[]
                   infoKeys,             
                   // no header object
                   false);

                // clear reference.
                savedFiles = null;

                // fire property changes in GUI thread.
                frameUpdater.addPropertyChangeListener(frameUpdater);

                 // submit thread to thread pool.
                 AstroPixelProcessor.primaryExecutor.submit
                     (frameUpdater);
            }            

            // cleanup.            
            savedFiles = null;
            fileMetaData = null;
            infoKeys = null;                            
        }   
        else
        {
            // no results: perform simple clean-up.
            FrameListUpdater frameUpdater = 
            new FrameListUpdater(
               // no file chooser
               false,
               // saved file 
               null,
               // default frame type.
               null,
               // new updater set.
               true,
               // autosave set.
               true,
               // frame table in use.                      
               true,
               // final word.
               true,
               // no save metadata.
               null,
               // no info keys metadata.
               null,
               // no header object
               false);

            // fire property changes in GUI thread.
            frameUpdater.addPropertyChangeListener(frameUpdater);

            // submit to thread.                    
            AstroPixelProcessor.primaryExecutor.submit(frameUpdater);
        }   

        // invoke garbage collector.
        System.gc();             
    }

    /**
     * All of processFrames runs here on the worker thread, including the reference and settings
     * dialogs it opens.
     */
    @Override
    protected Object[] doInBackground() 
    {
        return processFrames();
    }
}
