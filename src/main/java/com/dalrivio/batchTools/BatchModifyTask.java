/*
 * Runs a batch tool off the Swing event thread that rewrites FITS header metadata and can switch
 * frames between colour tagging and CFA form, either for a list of files or for one image already
 * held in memory. The constructor prepares the main window and creates the host's progress dialog,
 * and doInBackground hands control to processInBackground. That method shows a preview, reads
 * options from a CfaMetadataPanel, then loads, changes and saves each frame through executor tasks
 * that it polls. It returns a flat array of saved-file, keyword and value triples, and done reads
 * that array on the event thread to queue frame list updates and restore the listener removed at
 * construction.
 */
package com.dalrivio.batchTools;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.deepSky.BusyStateSwitcher;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.deepSky.RgbSliderPanel;
import com.dalrivio.demosaic.CfaImageCreator;
import com.dalrivio.demosaic.CfaLayout;
import com.dalrivio.demosaic.DemosaicWorker;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.frameDetails.FrameListUpdater;
import com.dalrivio.frameDetails.ImageFileUtils;
import com.dalrivio.imageLoaders.FrameLoader;
import com.dalrivio.imageLoaders.ImageLoadTask2;
import com.dalrivio.imageSavers.ImageSaverWorker;
import com.dalrivio.myProgressMonitor.ProgressDialog;
import com.dalrivio.previewFilter.PreviewFilter;
import com.dalrivio.tools.ImageDataCloner;
import com.dalrivio.tools.ImageOps;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.SwingWorker;

import nom.tam.fits.Header;

/**
 * One run of the tool. The two branches of processInBackground run only when exactly one of files
 * and params is non-null. When both or neither are set, no image is loaded, isRGB stays false and
 * an accepted dialog still returns null. The shared host carries the progress dialog, the current
 * save location and the header targets between this task and its caller, and done clears them.
 */
class BatchModifyTask extends SwingWorker
{
    /**
     * Frames for batch mode, null in single-image mode. Only files[0] is loaded for the preview;
     * every entry is loaded again in the processing loop. done sets this to null.
     */
    private File[] files;
    /**
     * Image data for single-image mode, with a label string in slot 0, and null in batch mode. The
     * single-image branch works on the array returned by cloneAndCrop and sets this field to null
     * once processing starts.
     */
    private Object[] params;
    
    /**
     * Shared with the caller. progressMonitor is created by the constructor, polled for
     * cancellation during processing, and closed in done. currentFile carries the save location
     * from one saver to the next, and done sets headerTargets to null.
     */
    final HeaderModifyAction host;
    
    /**
     * Changes the split pane, the frame list selection and the preview, so it needs the event
     * dispatch thread like any other Swing access. requireNonNull throws for a null host before
     * any of the window state is touched.
     */
    BatchModifyTask(final HeaderModifyAction host, final File[] files, final Object[] params) 
    {
        this.host = Objects.requireNonNull(host);
        
        if(AstroPixelProcessor.compactLayout == false)
        {
            // JSplitPane.setDividerLocation(double) takes a proportion and throws
            // IllegalArgumentException for values outside 0.0 to 1.0. A saved position outside
            // that range is therefore skipped, and the divider stays where it is.
            if(BusyStateSwitcher.savedSplitPosition >= 0.0 && BusyStateSwitcher.savedSplitPosition <= 1.0) AstroPixelProcessor.mainSplitPane.setDividerLocation(BusyStateSwitcher.savedSplitPosition);
        }
        
        this.files = files;
        this.params = params;
        
        //stop the file list from responding to selection events while the task runs
        MainWindow.frameSelectionModel.removeListSelectionListener(MainWindow.frameSelectionListener);
        //deselect any file that is selected in the file list
        final int selectedIndex = MainWindow.frameList.getSelectedRow();
        // getSelectedRow returns -1 when nothing is selected, and that case is skipped. Otherwise
        // only the lowest selected row, which is the one getSelectedRow reports, is removed from
        // the selection.
        if(selectedIndex != -1) MainWindow.frameList.removeRowSelectionInterval(selectedIndex, selectedIndex);
        //make sure the preview frame is not visible
        PreviewFilter.setPreviewVisible(false);
        
        // Created before the worker starts, so the background loops can poll isCancelled on it
        // from the first frame onwards. done closes it and sets the host field back to null,
        // whatever the outcome of the run.
        host.progressMonitor = new ProgressDialog(AstroPixelProcessor.mainFrame, "Batch modify FITS metadata/CFA tool", "Batch modify FITS metadata/CFA tool", true,
            AstroPixelProcessor.progressIcon);
    }//end constructor
    
    /**
     * Returns one triple of saved file, keyword array and value array per processed frame, or
     * null. Null comes back when the metadata dialog is not accepted, on any interrupt or
     * cancellation, and when a load, CFA step or save fails (after an error dialog). Control runs
     * in this order: read the loader settings, show the preview, reattach the viewer listeners,
     * ask for options, then process and save.
     */
    protected Object[] processInBackground()
    {
        // The calibration flags and colour multipliers are filled only in batch mode, where every
        // FrameLoader receives them. In single-image mode they stay false and zero, and no loader
        // is built there.
        boolean useDark = false;
        boolean useFlat = false;
        boolean useBias = false;
        boolean isRGB = false;
        String method = null;
        String pattern = null;
        double redMult = 0.0;
        double greenMult = 0.0;
        double blueMult = 0.0;
        
        Object[] imageData = null;
        BufferedImage displayImage = null;
        
        // SwingWorker progress runs from 0 to 100 and fires a property change when the value
        // changes. It is set to 1 here so the dialog shows activity before the first frame loads.
        setProgress(1);
        
        if(1 == 1)
        {
            // Batch mode reads the loader settings from the main window once. The preview load and
            // every frame load in the loop then use the same multipliers, calibration flags,
            // demosaic method and pattern.
            if(files != null && params == null)
            {
                // Each slider value is scaled by 1/1000. For example, a slider at 1000 gives a
                // multiplier of 1.0, and one at 1250 gives 1.25.
                redMult = RgbSliderPanel.redSlider.getValue() / 1000.0;
                greenMult = RgbSliderPanel.greenSlider.getValue() / 1000.0;
                blueMult = RgbSliderPanel.blueSlider.getValue() / 1000.0;
                
                if(AstroPixelProcessor.darkCheckBox.isSelected()) useDark = true; else useDark = false;
                if(AstroPixelProcessor.flatCheckBox.isSelected()) useFlat = true; else useFlat = false;
                if(AstroPixelProcessor.biasCheckBox.isSelected()) useBias = true; else useBias = false;
                // getItemAt with the selected index returns the visible choice, or null when the
                // combo box has no selection (index -1). That value goes to every loader
                // unchanged.
                method = AstroPixelProcessor.demosaicComboBox.getItemAt(AstroPixelProcessor.demosaicComboBox.getSelectedIndex());
                pattern = AstroPixelProcessor.cfaPatternComboBox.getItemAt(AstroPixelProcessor.cfaPatternComboBox.getSelectedIndex());
                
                final FileSelectionDialog dialog = new FileSelectionDialog(AstroPixelProcessor.mainFrame, files, 
                    "Do you want to modify the FITS header for these files?", "Modify FITS header", "Cancel");
                // With selection disabled, the dialog only confirms or cancels the whole list; the
                // user cannot drop files from it.
                dialog.setSelectionEnabled(false);
                dialog.refreshPreview(false);
                dialog.setVisible(true);
                // cancel(true) marks the task cancelled and interrupts its thread, but execution
                // carries on past this line. The pending interrupt makes a later Thread.sleep in a
                // wait loop throw, and the method then returns null, as the isCancelled check
                // after acceptance also does.
                if(dialog.isCancelled()) this.cancel(true);

                //load the first frame
                String type = ImageFileUtils.detectImageType(files[0]);
                // Only files[0] is loaded at this point. Its image feeds the preview panel, and
                // its band count decides which options the metadata dialog offers for the whole
                // batch.
                FrameLoader loader = new FrameLoader(type, "linearImage", false, files[0],
                    redMult, greenMult, blueMult, useDark, method, pattern, useBias, false, false, null, null, false, null, null, false, null, null, false, null, null,
                    false, null, 0, null, AstroPixelProcessor.normalizationMethods[0], null, false, false, false, 1.0, 1.0,
                    null, false, MainWindow.noBlurString, null, null, null, "getComposition", false,
                    0.0, null, false, null, false, AstroPixelProcessor.defaultLoaderSetting, AstroPixelProcessor.defaultLoaderSetting, 
                    false, 1.0, false, 1.0, false, 1.0, useFlat);

                Future future = null;
                // The loader runs on the shared primaryExecutor. The loop below polls isDone every
                // 10 ms instead of blocking in get, so an interrupt of this thread cancels the
                // loader and returns null.
                future = AstroPixelProcessor.primaryExecutor.submit(loader);
                
                while(future.isDone() == false)
                {
                    try{ Thread.sleep(10); }
                    catch(InterruptedException exc)
                    {
                        future.cancel(true);
                        future = null;
                        displayImage = null;
                        return null;
                    }
                }//end while(future.isDone() == false
                
                try
                {
                    // isDone is already true here, so get returns at once. It either yields the
                    // loader's Object[] or throws the loader's failure wrapped in
                    // ExecutionException.
                    imageData = (Object[])future.get();

                    //store the calibration medians with the matching cached file entry
                    if(loader.isCalibrated())
                    {
                        double[] medians = null;
                        File item = null;
                        File single = null;

                        if(imageData[42] != null) medians = (double[])imageData[42];
                        single = loader.getImageFile();

                        for (int i = 0, j = MainWindow.imageCache.length; i < j; i++) 
                        {
                            item = (File) MainWindow.imageCache[i][0];

                            if (single.toString().equals(item.toString())) 
                            {
                                MainWindow.imageCache[i][10] = medians;
                                item = null;
                                break;
                            }//end if (single.toString().equals(item.toString())) 
                        }//end for (i = 0, j = imageCache.length; i < j; i++) 

                        single = null;
                        medians = null; item = null;
                    }//end if(loader.isCalibrated())
                    
                }//end try
                catch(InterruptedException exc) { return null; }
                catch(ExecutionException exc)   
                {
                    // The loader failure is reported under this module name, and the null return
                    // leads done to a plain frame list refresh.
                    ModuleErrorDialog.showModuleError(exc, new String("GeneralImageLoader"));
                    return null;
                }//end catch(ExecutionException exc) 
                catch(CancellationException exc) { return null; }
                
                loader = null; future = null;

                //check whether the loaded image is RGB
                displayImage = (BufferedImage)imageData[1];
                // A raster with three bands counts as RGB. Any other count, for example a
                // single-band mono or CFA frame, sets isRGB to false.
                if(displayImage.getRaster().getNumBands() == 3) isRGB = true; else isRGB = false;

                // The flag is cleared before the panel is submitted, so a true value left over
                // from an earlier preview cannot end the wait below straight away.
                PreviewFilter.finished = false;
                ImageLoadTask2.submitAndShowPanel(imageData);
                displayImage = null;
                imageData = null;
                
                //wait until the preview has finished
                while(PreviewFilter.finished == false)
                {
                    try{ Thread.sleep(10); }   
                    catch(InterruptedException exc){ return null; }
                }//end while(PreviewFilter.finished == false)
                
            }//end if(files != null && params == null)
            else if(files == null && params != null)
            {
                // Single-image mode uses the array returned by cloneAndCrop; the loops below
                // replace its image and padding slots. Slot 0 of params is shown as text on the
                // batch label.
                imageData = ImageDataCloner.cloneAndCrop(params, true);
                MainWindow.batchLabel.setText((String)params[0]);
                
                // The same three-band rule as in batch mode decides isRGB from the image in slot
                // 1.
                if(((BufferedImage)imageData[1]).getRaster().getNumBands() == 3) isRGB = true; else isRGB = false;
            }//end else if(files == null && params != null)
            
             // Picks whichever viewer is in use: the detached viewer canvas or the image canvas
             // when the OpenGL viewer is available and active, or else the plain image panel. Each
             // component is its own mouse, motion and wheel listener.
             if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive)
            {
                //register the panel again as its own mouse listener and display it
                if(AstroPixelProcessor.imageViewerDetached)
                {
                    // Each listener is removed before it is added again. AWT keeps duplicate
                    // registrations, so adding without removing would deliver every mouse event
                    // twice; removing first leaves exactly one registration.
                    MainWindow.imageViewerCanvas.removeMouseListener(MainWindow.imageViewerCanvas);
                    MainWindow.imageViewerCanvas.removeMouseMotionListener(MainWindow.imageViewerCanvas);
                    MainWindow.imageViewerCanvas.removeMouseWheelListener(MainWindow.imageViewerCanvas);
                    MainWindow.imageViewerCanvas.addMouseListener(MainWindow.imageViewerCanvas);
                    MainWindow.imageViewerCanvas.addMouseMotionListener(MainWindow.imageViewerCanvas);
                    MainWindow.imageViewerCanvas.addMouseWheelListener(MainWindow.imageViewerCanvas);  
                    MainWindow.imageViewerCanvas.display();
                }//end if(AstroPixelProcessor.useHighResPanel)
                else
                {
                    MainWindow.imageCanvas.removeMouseListener(MainWindow.imageCanvas);
                    MainWindow.imageCanvas.removeMouseMotionListener(MainWindow.imageCanvas);
                    MainWindow.imageCanvas.removeMouseWheelListener(MainWindow.imageCanvas);
                    MainWindow.imageCanvas.addMouseListener(MainWindow.imageCanvas);
                    MainWindow.imageCanvas.addMouseMotionListener(MainWindow.imageCanvas);
                    MainWindow.imageCanvas.addMouseWheelListener(MainWindow.imageCanvas); 
                    MainWindow.imageCanvas.display();
                }//end else
            }//end if(previewEnabled && stretchAvailable)
            else
            {
                // The same remove-then-add step for the plain panel, followed by repaint instead
                // of display.
                MainWindow.imagePanel.removeMouseListener(MainWindow.imagePanel);
                MainWindow.imagePanel.removeMouseMotionListener(MainWindow.imagePanel);
                MainWindow.imagePanel.removeMouseWheelListener(MainWindow.imagePanel);
                MainWindow.imagePanel.addMouseListener(MainWindow.imagePanel);
                MainWindow.imagePanel.addMouseMotionListener(MainWindow.imagePanel);
                MainWindow.imagePanel.addMouseWheelListener(MainWindow.imagePanel);
                MainWindow.imagePanel.repaint();
            }//end else
            
            // Progress is set to 1 again; the value is unchanged, so SwingWorker fires no new
            // progress event.
            setProgress(1);

            //ask the user how the headers should be modified
            CfaMetadataPanel dialog = new CfaMetadataPanel(host, isRGB);
            final boolean accepted = dialog.isModified();
            final String mode = dialog.getHeaderMode();
            Object[] accumulatedInfo = null;;
            // Option slots as read below: [0] gain as Double, [1] exposure time as Double, [2]
            // instrument, [3] and [4] Booleans that pick the RGB tagging or the CFA branch, [5] a
            // pattern string, [6] and [7] replacement keyword and value arrays. A null entry keeps
            // the value from the image.
            if(mode != null && mode.equals("manipulateHeaderModeString")) accumulatedInfo = dialog.getHeaderParams();
            // getHeaderParams is called before clearHeaderParams, so the options are taken before
            // the panel clears them.
            dialog.clearHeaderParams();
            dialog = null;
            
            // A declined dialog skips all processing and reaches the final return null, which
            // makes done refresh the frame list without updating any file.
            if(accepted)
            {
                MainWindow.setInteractionEnabled(false, true);

                // The first saver receives the working directory. Each later saver receives
                // the file saved for the frame before it.
                host.currentFile = MainWindow.workDirectory;
                // The flag is cleared at the start. If it is set again by the time of the check a
                // few steps later, the task cancels itself before any frame is loaded.
                HeaderModifyAction.pending = false;
                host.progressMonitor.refreshLayout(false);
                host.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0,
                    "Batch modify FITS metadata/CFA tool: starting...", null, 0, 0);         
                ConsolePanel.writeLine("Batch modify FITS metadata/CFA tool: starting...");

                if(HeaderModifyAction.pending) this.cancel(true);
                if(this.isCancelled()) return null;
                
                // header persists across iterations of the frame loop. It takes the loaded header
                // whenever slot 51 is non-null and is handed to each saver.
                Future future = null;
                Object[] imageArray = null;
                Header header = null;
                if(files != null && params == null)
                {
                    // Three slots per frame, holding the saved file, the keyword array and the
                    // value array. For example, 4 files give 12 slots, and frame 2 fills slots 6,
                    // 7 and 8.
                    imageArray = new Object[files.length * 3];
                    // Save settings for the first frame. After each save they are replaced by what
                    // that saver reports, so later frames reuse the format, bit depth, profile,
                    // quality and resolution without asking again.
                    String fileType = "FITS";
                    int quality = 100;
                    String colorProfile = null;
                    String bitDepth = "32 bits floats";
                    int resolution = 72;
                    
                    //set all options enabled, then disable them after the first image is processed
                    boolean metadataWritten = false;
                    boolean askOverwrite = true;
                    boolean askSaveDirectory = true;
                    // askFileFormat starts false and stays false, so the saver is never asked to
                    // prompt for a format. The first frame is saved with fileType "FITS".
                    boolean askFileFormat = false;
                    boolean askBitDepth = true;
                    boolean askColorProfile = true;
                    boolean askResolution = true;
                    boolean askCompression = true;
                    //now process each of the files 
                    for (int i = 0; i < files.length; i++) 
                    {
                        // type holds the detected image type only until the loader is built. Later
                        // in the iteration it is reused for the output name.
                        String type = ImageFileUtils.detectImageType(files[i]);

                        // Built with the same settings as the preview load, so each frame is
                        // loaded with identical calibration and colour options.
                        FrameLoader loader = new FrameLoader(type, "linearImage", false, files[i],
                            redMult, greenMult, blueMult, useDark, method, pattern, useBias, false, false, null, null, false, null, null, false, null, null, false, null, null,
                            false, null, 0, null, AstroPixelProcessor.normalizationMethods[0], null, false, false, false, 1.0, 1.0,
                            null, false, MainWindow.noBlurString, null, null, null, "getComposition", false,
                            0.0, null, false, null, false, AstroPixelProcessor.defaultLoaderSetting, AstroPixelProcessor.defaultLoaderSetting, 
                            false, 1.0, false, 1.0, false, 1.0, useFlat);

                        //load the frame
                        future = AstroPixelProcessor.primaryExecutor.submit(loader);
                        
                        host.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, 
                            "Batch modify FITS metadata/CFA tool: processing frame " + (i + 1) + " of " + files.length + " frames...", null, 0, 0);
                        ConsolePanel.writeLine("Batch modify FITS metadata/CFA tool: processing frame " + (i + 1) + " of " + files.length + " frames...");

                        // Polls every 1 ms. Each pass also checks the progress dialog, so the
                        // Cancel button cancels the task; the pending interrupt then makes sleep
                        // throw, which cancels the loader and returns null.
                        while(future.isDone() == false)
                        {
                            //let the user cancel while the frame loads
                            if(host.progressMonitor.isCancelled()) this.cancel(true);

                            try{ Thread.sleep(1); }
                            catch(InterruptedException exc)
                            {
                                future.cancel(true);
                                future = null;
                                displayImage = null;
                                return null;
                            }//end catch(InterruptedException exc)
                        }//end while(future.isDone() == false)

                        displayImage = null;
                        
                        try
                        {
                            imageData = (Object[])future.get();
                            
                            // Slot 51 holds the frame's Header. The keyword deletions change that
                            // Header object, which is later passed to the saver.
                            if(imageData[51] != null)
                            {
                                header = (Header)imageData[51];
                                
                                //remove the color balance keywords from the header
                                if(header.containsKey("CBG-1")) header.deleteKey("CBG-1");
                                if(header.containsKey("CBG-2")) header.deleteKey("CBG-2");
                                if(header.containsKey("CBG-3")) header.deleteKey("CBG-3");
                            }//end if(imageData[51] != null)
                            
                            //store the calibration medians with the matching cached file entry
                            if(loader.isCalibrated())
                            {
                                double[] medians = null;
                                File item = null;
                                File single = null;
                                
                                if(imageData[42] != null) medians = (double[])imageData[42];
                                single = loader.getImageFile();
                                
                                for (int k = 0, l = MainWindow.imageCache.length; k < l; k++) 
                                {
                                    item = (File) MainWindow.imageCache[k][0];
                                    
                                    if (single.toString().equals(item.toString())) 
                                    {
                                        MainWindow.imageCache[k][10] = medians;
                                        item = null;
                                        break;
                                    }//end if (single.toString().equals(item.toString())) 
                                }//end for (k = 0, l = imageCache.length; k < l; k++) 
                                
                                single = null;
                                medians = null; item = null;
                            }//end if(loader.isCalibrated())
                        }//end try    
                        catch(InterruptedException exc) { return null; }
                        catch(ExecutionException exc)   
                        { 
                            ModuleErrorDialog.showModuleError(exc, new String("GeneralImageLoader"));
                            return null;
                        }//end catch(ExecutionException exc) 
                        catch(CancellationException exc) { return null; }
                        
                        loader = null; future = null;
                        
                        // Checked once the frame has loaded, so a Cancel press during the load
                        // stops the run before anything is written for this frame.
                        if(host.progressMonitor.isCancelled()) this.cancel(true);
                        if(this.isCancelled()) return null;
                        
                        // type now becomes the output name: the name of the File in slot 16,
                        // passed through stripExtension, with "-meta" appended. Gain, exposure
                        // time, instrument and observation date are read from slots 17, 18, 19 and
                        // 20.
                        type = ImageFileUtils.stripExtension(((File)imageData[16]).getName()) + "-meta";
                        double gain = ((Double)imageData[17]).doubleValue();
                        String observationDate = (String)imageData[20];
                        String instrument = (String)imageData[19];
                        double exposureTime = ((Double)imageData[18]).doubleValue();
                        
                        // Non-null dialog values replace the loaded gain, exposure time and instrument,
                        // the same for every frame.
                        if(accumulatedInfo[0] != null) gain = ((Double)accumulatedInfo[0]).doubleValue();
                        if(accumulatedInfo[1] != null) exposureTime = ((Double)accumulatedInfo[1]).doubleValue();
                        if(accumulatedInfo[2] != null) instrument = (String)accumulatedInfo[2];
                        
                        // Slots 43 and 44 hold the keyword and value arrays, and slot 22 holds the
                        // pattern string. The branches below may replace the keyword array and the
                        // pattern before saving.
                        String[] keywordArray = (String[])imageData[43];
                        String[] valueArray = (String[])imageData[44];
                        String bayerPattern = (String)imageData[22];
                        // cfaPattern is passed to the saver as an empty string. Pattern changes
                        // travel in bayerPattern instead.
                        String cfaPattern = "";
                        
                        // Slot 3 selects the RGB tagging path. It changes only frames whose
                        // bayerPattern equals "no". There, a non-null slot 5 replaces "no" with
                        // the chosen pattern; a frame that already has another pattern passes
                        // through unchanged.
                        if(((Boolean)accumulatedInfo[3]).booleanValue())
                        {
                            if(bayerPattern.equals("no")) 
                            {
                                if((String)accumulatedInfo[5] != null) bayerPattern = (String)accumulatedInfo[5];
                                if(keywordArray != null)
                                {   
                                    // Rule for the RGB tag: a single keyword containing
                                    // filterNames[9], [10] or [11] (case-insensitive) is kept.
                                    // Any other single keyword, a null entry or more than one
                                    // keyword becomes the one keyword RGB. A null array stays
                                    // null.
                                    if(keywordArray.length == 1)
                                    {
                                        // Example: a keyword array of two entries such as {"Red",
                                        // "Green"} is not of length 1, so it becomes {"RGB"}.
                                        if(keywordArray[0] != null)
                                        {
                                            String buff = keywordArray[0];
                                            if(buff.toLowerCase().contains(MainWindow.filterNames[9].toLowerCase()) == false
                                            && buff.toLowerCase().contains(MainWindow.filterNames[10].toLowerCase()) == false
                                            && buff.toLowerCase().contains(MainWindow.filterNames[11].toLowerCase()) == false)
                                            {
                                                keywordArray = new String[1];
                                                keywordArray[0] = "RGB";
                                            }//end if not one of the previous keywords
                                        }//end if(keywordArray[0] != null)
                                        else 
                                        {
                                            keywordArray = new String[1];
                                            keywordArray[0] = "RGB";
                                        }//end else
                                    }//end if(keywordArray.length == 1)
                                    else 
                                    {
                                        keywordArray = new String[1];
                                        keywordArray[0] = "RGB";
                                    }//end else
                                }//end if(keywordArray != null)
                            }//end if(bayerPattern.equals("no")) 
                        }//end if(((Boolean)accumulatedInfo[3]).booleanValue())
                        else if(((Boolean)accumulatedInfo[4]).booleanValue())
                        {
                            // performDemosaic acts as a 0/1 flag. It becomes 1 only for frames
                            // whose pattern is not "no", and only those frames go through
                            // CfaLayout and CfaImageCreator.
                            int performDemosaic = 0;
                            String cfaString = bayerPattern;
                            
                            // Only frames that carry a pattern are changed here. bayerPattern
                            // becomes "no", and the CFA steps below are run. The pattern from slot
                            // 5 replaces the frame's own, unless slot 5 is null or equals
                            // cfaPatternsWithSupported[0].
                            if(bayerPattern.equals("no") == false)
                            {
                                bayerPattern = "no";
                                if(header != null && header.containsKey("BAYERPAT")) header.deleteKey("BAYERPAT");
                                // Worked cases: slot 5 null leaves cfaString as the frame's own
                                // pattern. Slot 5 equal to cfaPatternsWithSupported[0] also leaves
                                // the frame's pattern. Any other slot 5 string replaces it.
                                if(((String)accumulatedInfo[5]) != null && ((String)accumulatedInfo[5]).equals(DemosaicWorker.cfaPatternsWithSupported[0]) == false) 
                                    cfaString = (String)accumulatedInfo[5];
                                performDemosaic = 1;

                                if(keywordArray != null)
                                {
                                    // The keyword is kept when it matches a known filter name.
                                    // Single letters r, g, b and l must match exactly, ignoring
                                    // case, and the other names and spellings may appear anywhere
                                    // in it. For example, "Halpha" contains "ha" and is kept. An
                                    // array of two keywords, or {null}, becomes {"MONO"}, while a
                                    // null array stays null.
                                    if(keywordArray.length == 1)
                                    {
                                        if(keywordArray[0] != null)
                                        {
                                            String buff = keywordArray[0];
                                            if(buff.toLowerCase().contains(MainWindow.filterNames[1].toLowerCase()) == false
                                            && buff.toLowerCase().equals("r") == false
                                            && buff.toLowerCase().contains(MainWindow.filterNames[2].toLowerCase()) == false
                                            && buff.toLowerCase().equals("g") == false
                                            && buff.toLowerCase().contains(MainWindow.filterNames[3].toLowerCase()) == false
                                            && buff.toLowerCase().equals("b") == false
                                            && buff.toLowerCase().contains(MainWindow.filterNames[4].toLowerCase()) == false
                                            //Hydrogen-alpha
                                            && buff.toLowerCase().contains("h-alpha") == false
                                            && buff.toLowerCase().contains("ha") == false
                                            && buff.toLowerCase().contains("h a") == false
                                            && buff.toLowerCase().contains("h-a") == false
                                            && (buff.toLowerCase().contains("hydrogen-alfa") | buff.toLowerCase().contains("hydrogen-a") | buff.toLowerCase().contains("hydrogen alpha")
                                            | buff.toLowerCase().contains("hydrogen alfa") | buff.toLowerCase().contains("hydrogen a")) == false
                                            //end hydrogen alpha checks
                                            && buff.toLowerCase().contains(MainWindow.filterNames[6].toLowerCase()) == false
                                            //sulfur-ii
                                            && (buff.toLowerCase().contains("sulphurii") | buff.toLowerCase().contains("sii") | buff.toLowerCase().contains("s ii")
                                            | buff.toLowerCase().contains("s2") | buff.toLowerCase().contains("sulphur-ii") | buff.toLowerCase().contains("sulphur ii")
                                            | buff.toLowerCase().contains("sulfurii") | buff.toLowerCase().contains("sulfur-ii") | buff.toLowerCase().contains("sulfur ii")) == false
                                            && buff.toLowerCase().contains(MainWindow.filterNames[7].toLowerCase()) == false
                                            //oxygen-iii
                                            && (buff.toLowerCase().contains("oxygeniii") | buff.toLowerCase().contains("oiii") 
                                            | buff.toLowerCase().contains("o iii") | buff.toLowerCase().contains("o3") 
                                            | buff.toLowerCase().contains("oxygen-iii") | buff.toLowerCase().contains("oxygen iii")
                                            | buff.toLowerCase().contains("oxygen 3") | buff.toLowerCase().contains("oxygen3")) == false
                                            && buff.toLowerCase().contains(MainWindow.filterNames[0].toLowerCase()) == false
                                            && (buff.toLowerCase().contains("luminance") | buff.toLowerCase().equals("l") | buff.toLowerCase().contains("lum")) == false
                                            && buff.toLowerCase().contains(MainWindow.filterNames[5].toLowerCase()) == false
                                            //hydrogen-b
                                            && (buff.toLowerCase().contains("h-beta") | buff.toLowerCase().contains("hb") | buff.toLowerCase().contains("h b")
                                            | buff.toLowerCase().contains("h-b") | buff.toLowerCase().contains("hydrogen-beta") | buff.toLowerCase().contains("hydrogen-b") 
                                            | buff.toLowerCase().contains("hydrogen beta") | buff.toLowerCase().contains("hydrogen b")) == false
                                            && buff.toLowerCase().contains(MainWindow.filterNames[8].toLowerCase()) == false
                                            //nitrogen-ii
                                            && buff.toLowerCase().contains("nitrogenii") == false
                                            && (buff.toLowerCase().contains("nitrogen2") | buff.toLowerCase().contains("nii") | buff.toLowerCase().contains("n ii") 
                                            | buff.toLowerCase().contains("n2") | buff.toLowerCase().contains("nitrogen-ii") | buff.toLowerCase().contains("nitrogen ii")
                                            | buff.toLowerCase().contains("nitrogen-2") | buff.toLowerCase().contains("nitrogen 2")) == false
                                            //end nitrogen-ii
                                            )
                                            {
                                                keywordArray = new String[1];
                                                keywordArray[0] = "MONO";
                                            }//end if not one of the previous keywords
                                        }//end if(keywordArray[0] != null)
                                        else 
                                        {
                                            keywordArray = new String[1];
                                            keywordArray[0] = "MONO";
                                        }//end else
                                    }//end if(keywordArray.length == 1)
                                    else 
                                    {
                                        keywordArray = new String[1];
                                        keywordArray[0] = "MONO";
                                    }//end else
                                }//end if(keywordArray != null)
                                
                            }//end if(bayerPattern.equals("no") == false) 
                            
                            // The padding values come from slot 15, or are four zeros when that
                            // slot is null, and ImageOps.pad applies them to the image in slot 1.
                            // This step runs for every frame on the CFA path, even when
                            // performDemosaic is 0.
                            int[] padded = new int[4];
                            if(imageData[15] != null) padded = (int[])imageData[15];
                            BufferedImage buff = ImageOps.pad((BufferedImage)imageData[1], padded);
                            imageData[1] = null;
                            imageData[1] = buff;
                            buff = null;
                            // Once the padded image replaces slot 1, slot 15 is reset to a fresh
                            // four-zero array.
                            imageData[15] = new int[4];
                            padded = null;

                            buff = null;

                            // Checked between padding and the CFA steps, so a Cancel press skips
                            // both executor tasks.
                            if(host.progressMonitor.isCancelled()) this.cancel(true);
                            if(this.isCancelled()) return null;

                            if(performDemosaic != 0)
                            {
                                // Takes the pattern chosen above and the padded image. The result
                                // replaces slot 1 and is the input to CfaImageCreator, so the two
                                // tasks must run in this order.
                                CfaLayout cfaLayout = new CfaLayout(cfaString, (BufferedImage)imageData[1], 3);
                                AstroPixelProcessor.primaryExecutor.submit(cfaLayout);

                                // Polled every 1 ms. An interrupt cancels the CfaLayout task and
                                // returns null.
                                while(cfaLayout.isDone() == false)
                                {
                                    try{ Thread.sleep(1); }
                                    catch(InterruptedException exc)
                                    {
                                        cfaLayout.cancel(true);
                                        future = null;
                                        displayImage = null;
                                        return null;
                                    }//end catch(InterruptedException exc)
                                }//end while(cfaLayout.isDone() == false)

                                // Any failure from get cancels the task instead of returning at
                                // once. imageData[1] keeps its previous image, and the isCancelled
                                // check after it returns null.
                                try{ imageData[1] = cfaLayout.get(); }
                                catch(InterruptedException exc){ this.cancel(true); }
                                catch(ExecutionException exc)
                                {
                                    ModuleErrorDialog.showModuleError(exc, new String("CFAHoleFixxer"));
                                    this.cancel(true);
                                } //end catch(ExecutionException exc)   
                                catch(CancellationException exc){this.cancel(true);}

                                cfaLayout = null;

                                if(host.progressMonitor.isCancelled()) this.cancel(true);
                                if(this.isCancelled()) return null;

                                // The second step of the conversion, working on the image that
                                // CfaLayout produced. Its result again replaces slot 1.
                                CfaImageCreator imageCreator = new CfaImageCreator((BufferedImage)imageData[1]);
                                AstroPixelProcessor.primaryExecutor.submit(imageCreator);

                                while(imageCreator.isDone() == false)
                                {
                                    try{ Thread.sleep(1); }
                                    catch(InterruptedException exc)
                                    {
                                        imageCreator.cancel(true);
                                        future = null;
                                        displayImage = null;
                                        return null;
                                    }//end catch(InterruptedException exc)
                                }//end while(imageCreator.isDone() == false)

                                // As with CfaLayout, a failure cancels the task, and the check
                                // after it returns null, so no save follows a failed conversion.
                                try{ imageData[1] = imageCreator.get(); }   
                                catch(InterruptedException exc){this.cancel(true);}
                                catch(ExecutionException exc)
                                {
                                    ModuleErrorDialog.showModuleError(exc, new String("CFAImageCreator"));
                                    this.cancel(true);
                                } //end catch(ExecutionException exc)   
                                catch(CancellationException exc){this.cancel(true);}

                                imageCreator = null;

                                // Slot 15 is set to zeros again after the conversion. This matches
                                // the reset done right after padding.
                                padded = new int[4];
                                padded[0] = 0; padded[1] = 0; padded[2] = 0; padded[3] = 0;
                                imageData[15] = padded;

                                padded = null;
                            }//end if(performDemosaic != 0) 
                            
                            // The final cancellation check on the CFA path before the keyword
                            // replacement and the save.
                            if(host.progressMonitor.isCancelled()) this.cancel(true);
                            if(this.isCancelled()) return null;

                        }//end else if(((Boolean)accumulatedInfo[4]).booleanValue())

                        //see if there are keyword replacement options
                        if(accumulatedInfo[6] != null) keywordArray = (String[])accumulatedInfo[6];
                        // These replacements come after the RGB or MONO tagging, so a non-null
                        // slot 6 overrides the tag just set. Slots 6 and 7 are applied
                        // independently of each other; a null slot keeps the frame's own array.
                        if(accumulatedInfo[7] != null) valueArray = (String[])accumulatedInfo[7];

                        // Only the first frame's saver asks about overwriting, the save directory, bit depth,
                        // compression, colour profile and resolution. Later frames get these cleared, along
                        // with the formats returned by the previous save.
                        ImageSaverWorker saver = new ImageSaverWorker(metadataWritten, askOverwrite, askSaveDirectory, 
                                host.currentFile, false, type, askFileFormat, fileType, 
                                askBitDepth, bitDepth, askCompression, quality,
                                askColorProfile, colorProfile,
                                askResolution, resolution, true, imageData, 
                                AstroPixelProcessor.frameTypes[4], bayerPattern, cfaPattern, observationDate, gain, instrument, exposureTime, null, null,
                                null, null, null, null, null, null, null, null, null, null, keywordArray, valueArray, null, true, false, header);
                        // The saver is registered as its own property change listener and then run
                        // on the executor. It is polled rather than waited on, so the task's
                        // cancellation is seen while the save is in progress.
                        saver.addPropertyChangeListener(saver);
                        AstroPixelProcessor.primaryExecutor.submit(saver);

                        while(saver.isDone() == false)
                        {
                            // An interrupt during this sleep is swallowed. Cancellation is
                            // detected instead through isCancelled, which cancels the saver and
                            // returns null.
                            try { Thread.sleep(1); }   
                            catch(InterruptedException exc){ }

                            if(this.isCancelled())
                            {
                                saver.cancel(true);
                                saver = null; future = null;
                                return null;
                            }//end if(this.isCancelled())
                        }//end while(saver.isDone() == false)

                        try
                        {
                            // Stores the frame's triple at i*3, i*3+1 and i*3+2. These are the
                            // keyword and value arrays as finally passed to the saver, which done
                            // gives to FrameListUpdater.
                            imageArray[i * 3] = saver.get();
                            imageArray[(i * 3) + 1] = keywordArray;
                            imageArray[(i * 3) + 2] = valueArray;
                        }//end try
                        catch(InterruptedException exc) { this.cancel(true); }
                        catch(ExecutionException exc) 
                        { 
                            // A save failure shows the error dialog and cancels the task, so the
                            // check just after returns null and no later frame is processed.
                            ModuleErrorDialog.showModuleError(exc, new String("GeneralImageSaver"));
                            this.cancel(true);
                        } //end catch
                        catch(CancellationException exc)  { this.cancel(true); }

                        if(host.progressMonitor.isCancelled()) this.cancel(true);
                        if(this.isCancelled()) return null;

                        //disable the options after the first image
                        askOverwrite = false; askSaveDirectory = false; askFileFormat = false; askBitDepth = false; askColorProfile = false; askResolution = false; askCompression = false;

                        // The settings the saver ended with carry over to the next frame.
                        // host.currentFile becomes the file just saved, and it is the location
                        // handed to the next saver.
                        metadataWritten = saver.getOverwrite();
                        host.currentFile = saver.getSavedFile();
                        fileType = saver.getFileType();
                        bitDepth = saver.getBitDepthConversion();
                        colorProfile = saver.getColorProfile();
                        quality = saver.getCompressionLevel();
                        resolution = saver.getResolution();
                        String resultText = saver.getFileName();
                        // Every result, including the file name for the console line, is read
                        // before clearResults is called and the listener is removed.
                        saver.clearResults();
                        saver.removePropertyChangeListener(saver);
                        saver = null; type = null; 
                        
                        
                        if(this.isCancelled()) return null;
                        
                        type = null; future = null; saver = null;
                        host.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, 
                            "Batch modify FITS metadata/CFA tool: processed frame " + (i + 1) + " of " + files.length + " frames - " + resultText, null, 0, 0);
                        ConsolePanel.writeLine("Batch modify FITS metadata/CFA tool: processed frame " + (i + 1) + " of " + files.length + " frames - " + resultText);

                        //progress runs from 2% to 95% over the frames
                        final int newProgress = Math.min((int)(2 + (93 * ((double)(i + 1) / files.length))), 100);
                        // Worked example with 4 files: the frames give 2 + 93 × 0.25 = 25.25 → 25,
                        // then 48, 71 and finally 2 + 93 = 95. The cap at 100 is never reached,
                        // because the last frame gives exactly 95.
                        setProgress(newProgress);
                    }//end for (int i = 0; i < files.length; i++)
                    
                    // A Cancel press after the last save still turns the result into null. done
                    // then skips the per-file updates and only refreshes the frame list.
                    if(host.progressMonitor.isCancelled()) this.cancel(true);
                    if(this.isCancelled()) return null;
                }//end if(files != null && params == null)
                else if(files == null && params != null)
                {
                    // A single triple for the one in-memory image, laid out the same way as in
                    // batch mode.
                    imageArray = new Object[3];
                    
                    // The field is cleared here; the copy made earlier by cloneAndCrop is what the
                    // rest of this branch uses.
                    params = null;
                    
                    host.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, 
                        "Batch modify FITS metadata/CFA tool: processing...", null, 0, 0);                                
                    ConsolePanel.writeLine("Batch modify FITS metadata/CFA tool: processing...");
                    
                    // The same first-save settings as in batch mode. Because only one save
                    // happens, every prompt that batch mode enables for its first frame is enabled
                    // here.
                    String fileType = "FITS";
                    int quality = 100;
                    String colorProfile = null;
                    String bitDepth = "32 bits floats";
                    int resolution = 72;
                    
                    //set all options enabled
                    boolean metadataWritten = false;
                    boolean askOverwrite = true;
                    boolean askSaveDirectory = true;
                    boolean askFileFormat = false;
                    boolean askBitDepth = true;
                    boolean askColorProfile = true;
                    boolean askResolution = true;
                    boolean askCompression = true;
                    
                    // The output name and the metadata come from the same slots as in batch mode.
                    // Dialog values in slots 0 to 2 override gain, exposure time and instrument.
                    String type = ImageFileUtils.stripExtension(((File)imageData[16]).getName()) + "-meta";
                    double gain = ((Double)imageData[17]).doubleValue();
                    String observationDate = (String)imageData[20];
                    String instrument = (String)imageData[19];
                    double exposureTime = ((Double)imageData[18]).doubleValue();
                    
                    if(accumulatedInfo[0] != null) gain = ((Double)accumulatedInfo[0]).doubleValue();
                    if(accumulatedInfo[1] != null) exposureTime = ((Double)accumulatedInfo[1]).doubleValue();
                    if(accumulatedInfo[2] != null) instrument = (String)accumulatedInfo[2];
                    
                    String[] keywordArray = (String[])imageData[43];
                    String[] valueArray = (String[])imageData[44];
                    String bayerPattern = (String)imageData[22];
                    String cfaPattern = "";
                        
                    // Unlike batch mode, header is set only from this image's slot 51. It stays
                    // null when that slot is null.
                    if(imageData[51] != null) 
                    {
                        header = (Header)imageData[51];
                        
                        //remove the color balance keywords from the header
                        if(header.containsKey("CBG-1")) header.deleteKey("CBG-1");
                        if(header.containsKey("CBG-2")) header.deleteKey("CBG-2");
                        if(header.containsKey("CBG-3")) header.deleteKey("CBG-3");
                    }//end if(imageData[51] != null)
                    
                    if(host.progressMonitor.isCancelled()) this.cancel(true);
                    if(this.isCancelled()) return null;

                    // The same RGB tagging rule as in batch mode. Only a pattern of "no" is
                    // replaced by slot 5, and the keyword array becomes {"RGB"} unless it holds
                    // one matching name.
                    if(((Boolean)accumulatedInfo[3]).booleanValue())
                    {
                        if(bayerPattern.equals("no")) 
                        {
                            if((String)accumulatedInfo[5] != null) bayerPattern = (String)accumulatedInfo[5];
                            if(keywordArray != null)
                            {   
                                if(keywordArray.length == 1)
                                {
                                    if(keywordArray[0] != null)
                                    {
                                        String buff = keywordArray[0];
                                        if(buff.toLowerCase().contains(MainWindow.filterNames[9].toLowerCase()) == false
                                        && buff.toLowerCase().contains(MainWindow.filterNames[10].toLowerCase()) == false
                                        && buff.toLowerCase().contains(MainWindow.filterNames[11].toLowerCase()) == false)
                                        {
                                            keywordArray = new String[1];
                                            keywordArray[0] = "RGB";
                                        }//end if not one of the previous keywords
                                    }//end if(keywordArray[0] != null)
                                    else 
                                    {
                                        keywordArray = new String[1];
                                        keywordArray[0] = "RGB";
                                    }//end else
                                }//end if(keywordArray.length == 1)
                                else 
                                {
                                    keywordArray = new String[1];
                                    keywordArray[0] = "RGB";
                                }//end else
                            }//end if(keywordArray != null)
                        }//end if(bayerPattern.equals("no")) 
                    }//end if(((Boolean)accumulatedInfo[3]).booleanValue())
                    else if(((Boolean)accumulatedInfo[4]).booleanValue())
                    {
                        // The same CFA path as in batch mode, from pattern selection and BAYERPAT
                        // removal through the MONO tagging to the two-step conversion.
                        int performDemosaic = 0;
                        String cfaString = bayerPattern;

                        if(bayerPattern.equals("no") == false)
                        {
                            bayerPattern = "no";
                            if(header != null && header.containsKey("BAYERPAT")) header.deleteKey("BAYERPAT");
                            if(((String)accumulatedInfo[5]) != null && ((String)accumulatedInfo[5]).equals(DemosaicWorker.cfaPatternsWithSupported[0]) == false) 
                                cfaString = (String)accumulatedInfo[5];
                            performDemosaic = 1;

                            if(keywordArray != null)
                            {
                                if(keywordArray.length == 1)
                                {
                                    if(keywordArray[0] != null)
                                    {
                                        String buff = keywordArray[0];
                                        if(buff.toLowerCase().contains(MainWindow.filterNames[1].toLowerCase()) == false
                                        && buff.toLowerCase().equals("r") == false
                                        && buff.toLowerCase().contains(MainWindow.filterNames[2].toLowerCase()) == false
                                        && buff.toLowerCase().equals("g") == false
                                        && buff.toLowerCase().contains(MainWindow.filterNames[3].toLowerCase()) == false
                                        && buff.toLowerCase().equals("b") == false
                                        && buff.toLowerCase().contains(MainWindow.filterNames[4].toLowerCase()) == false
                                        //Hydrogen-alpha
                                        && buff.toLowerCase().contains("h-alpha") == false
                                        && buff.toLowerCase().contains("ha") == false
                                        && buff.toLowerCase().contains("h a") == false
                                        && buff.toLowerCase().contains("h-a") == false
                                        && (buff.toLowerCase().contains("hydrogen-alfa") | buff.toLowerCase().contains("hydrogen-a") | buff.toLowerCase().contains("hydrogen alpha")
                                        | buff.toLowerCase().contains("hydrogen alfa") | buff.toLowerCase().contains("hydrogen a")) == false
                                        //end hydrogen alpha checks
                                        && buff.toLowerCase().contains(MainWindow.filterNames[6].toLowerCase()) == false
                                        //sulfur-ii
                                        && (buff.toLowerCase().contains("sulphurii") | buff.toLowerCase().contains("sii") | buff.toLowerCase().contains("s ii")
                                        | buff.toLowerCase().contains("s2") | buff.toLowerCase().contains("sulphur-ii") | buff.toLowerCase().contains("sulphur ii")
                                        | buff.toLowerCase().contains("sulfurii") | buff.toLowerCase().contains("sulfur-ii") | buff.toLowerCase().contains("sulfur ii")) == false
                                        && buff.toLowerCase().contains(MainWindow.filterNames[7].toLowerCase()) == false
                                        //oxygen-iii
                                        && (buff.toLowerCase().contains("oxygeniii") | buff.toLowerCase().contains("oiii") 
                                        | buff.toLowerCase().contains("o iii") | buff.toLowerCase().contains("o3") 
                                        | buff.toLowerCase().contains("oxygen-iii") | buff.toLowerCase().contains("oxygen iii")
                                        | buff.toLowerCase().contains("oxygen 3") | buff.toLowerCase().contains("oxygen3")) == false
                                        && buff.toLowerCase().contains(MainWindow.filterNames[0].toLowerCase()) == false
                                        && (buff.toLowerCase().contains("luminance") | buff.toLowerCase().equals("l") | buff.toLowerCase().contains("lum")) == false
                                        && buff.toLowerCase().contains(MainWindow.filterNames[5].toLowerCase()) == false
                                        //hydrogen-b
                                        && (buff.toLowerCase().contains("h-beta") | buff.toLowerCase().contains("hb") | buff.toLowerCase().contains("h b")
                                        | buff.toLowerCase().contains("h-b") | buff.toLowerCase().contains("hydrogen-beta") | buff.toLowerCase().contains("hydrogen-b") 
                                        | buff.toLowerCase().contains("hydrogen beta") | buff.toLowerCase().contains("hydrogen b")) == false
                                        && buff.toLowerCase().contains(MainWindow.filterNames[8].toLowerCase()) == false
                                        //nitrogen-ii
                                        && buff.toLowerCase().contains("nitrogenii") == false
                                        && (buff.toLowerCase().contains("nitrogen2") | buff.toLowerCase().contains("nii") | buff.toLowerCase().contains("n ii") 
                                        | buff.toLowerCase().contains("n2") | buff.toLowerCase().contains("nitrogen-ii") | buff.toLowerCase().contains("nitrogen ii")
                                        | buff.toLowerCase().contains("nitrogen-2") | buff.toLowerCase().contains("nitrogen 2")) == false
                                        //end nitrogen-ii
                                        )
                                        {
                                            keywordArray = new String[1];
                                            keywordArray[0] = "MONO";
                                        }//end if not one of the previous keywords
                                    }//end if(keywordArray[0] != null)
                                    else 
                                    {
                                        keywordArray = new String[1];
                                        keywordArray[0] = "MONO";
                                    }//end else
                                }//end if(keywordArray.length == 1)
                                else 
                                {
                                    keywordArray = new String[1];
                                    keywordArray[0] = "MONO";
                                }//end else
                            }//end if(keywordArray != null)

                        }//end if(bayerPattern.equals("no") == false) 

                        // The same padding step: slot 15 is applied and then reset to zeros,
                        // whether or not the conversion runs.
                        int[] padded = new int[4];
                        if(imageData[15] != null) padded = (int[])imageData[15];
                        BufferedImage buff = ImageOps.pad((BufferedImage)imageData[1], padded);
                        imageData[1] = null;
                        imageData[1] = buff;
                        buff = null;
                        imageData[15] = new int[4];
                        padded = null;

                        buff = null;

                        if(host.progressMonitor.isCancelled()) this.cancel(true);
                        if(this.isCancelled()) return null;

                        // Runs CfaLayout and then CfaImageCreator, polling each one and cancelling
                        // the task on any failure, as in batch mode.
                        if(performDemosaic != 0)
                        {
                            CfaLayout cfaLayout = new CfaLayout(cfaString, (BufferedImage)imageData[1], 3);
                            AstroPixelProcessor.primaryExecutor.submit(cfaLayout);

                            while(cfaLayout.isDone() == false)
                            {
                                try{ Thread.sleep(1); }
                                catch(InterruptedException exc)
                                {
                                    cfaLayout.cancel(true);
                                    future = null;
                                    displayImage = null;
                                    return null;
                                }//end catch(InterruptedException exc)
                            }//end while(cfaLayout.isDone() == false)

                            try{ imageData[1] = cfaLayout.get(); }
                            catch(InterruptedException exc){ this.cancel(true); }
                            catch(ExecutionException exc)
                            {
                                ModuleErrorDialog.showModuleError(exc, new String("CFAHoleFixxer"));
                                this.cancel(true);
                            } //end catch(ExecutionException exc)   
                            catch(CancellationException exc){this.cancel(true);}

                            cfaLayout = null;

                            if(host.progressMonitor.isCancelled()) this.cancel(true);
                            if(this.isCancelled()) return null;

                            CfaImageCreator imageCreator = new CfaImageCreator((BufferedImage)imageData[1]);
                            AstroPixelProcessor.primaryExecutor.submit(imageCreator);

                            while(imageCreator.isDone() == false)
                            {
                                try{ Thread.sleep(1); }
                                catch(InterruptedException exc)
                                {
                                    imageCreator.cancel(true);
                                    future = null;
                                    displayImage = null;
                                    return null;
                                }//end catch(InterruptedException exc)
                            }//end while(imageCreator.isDone() == false)

                            try{ imageData[1] = imageCreator.get(); }   
                            catch(InterruptedException exc){this.cancel(true);}
                            catch(ExecutionException exc)
                            {
                                ModuleErrorDialog.showModuleError(exc, new String("CFAImageCreator"));
                                this.cancel(true);
                            } //end catch(ExecutionException exc)   
                            catch(CancellationException exc){this.cancel(true);}

                            imageCreator = null;

                            padded = new int[4];
                            padded[0] = 0; padded[1] = 0; padded[2] = 0; padded[3] = 0;
                            imageData[15] = padded;

                            padded = null;
                        }//end if(performDemosaic != 0) 

                        if(host.progressMonitor.isCancelled()) this.cancel(true);
                        if(this.isCancelled()) return null;

                    }//end else if(((Boolean)accumulatedInfo[4]).booleanValue())

                    //see if there are keyword replacement options
                    if(accumulatedInfo[6] != null) keywordArray = (String[])accumulatedInfo[6];
                    if(accumulatedInfo[7] != null) valueArray = (String[])accumulatedInfo[7];

                    // Built like the batch saver, except that the flag third from the end is false
                    // here and true in the batch loop.
                    ImageSaverWorker saver = new ImageSaverWorker(metadataWritten, askOverwrite, askSaveDirectory, 
                            host.currentFile, false, type, askFileFormat, fileType, 
                            askBitDepth, bitDepth, askCompression, quality,
                            askColorProfile, colorProfile,
                            askResolution, resolution, true, imageData, 
                            AstroPixelProcessor.frameTypes[4], bayerPattern, cfaPattern, observationDate, gain, instrument, exposureTime, null, null,
                            null, null, null, null, null, null, null, null, null, null, keywordArray, valueArray, null, 
                            false, false, header);
                    saver.addPropertyChangeListener(saver);
                    AstroPixelProcessor.primaryExecutor.submit(saver);

                    // The same polling as in batch mode. Interrupts are swallowed, and only
                    // isCancelled stops the saver.
                    while(saver.isDone() == false)
                    {
                        try { Thread.sleep(1); }   
                        catch(InterruptedException exc){ }

                        if(this.isCancelled())
                        {
                            saver.cancel(true);
                            saver = null; future = null;
                            return null;
                        }//end if(this.isCancelled())
                    }//end while(saver.isDone() == false)

                    try
                    {
                        // The single triple sits in slots 0 to 2, so done sees exactly one
                        // element.
                        imageArray[0] = saver.get();
                        imageArray[1] = keywordArray;
                        imageArray[2] = valueArray;
                    }//end try
                    catch(InterruptedException exc) { this.cancel(true); }
                    catch(ExecutionException exc) 
                    { 
                        ModuleErrorDialog.showModuleError(exc, new String("GeneralImageSaver"));
                        this.cancel(true);
                    } //end catch
                    catch(CancellationException exc)  { this.cancel(true); }

                    if(host.progressMonitor.isCancelled()) this.cancel(true);
                    if(this.isCancelled()) return null;

                    askOverwrite = false; askSaveDirectory = false; askFileFormat = false; askBitDepth = false; askColorProfile = false; askResolution = false; askCompression = false;

                    metadataWritten = saver.getOverwrite();
                    // host.currentFile records the file just saved, as in batch mode. The other
                    // settings read here are not used again in this branch.
                    host.currentFile = saver.getSavedFile();
                    fileType = saver.getFileType();
                    bitDepth = saver.getBitDepthConversion();
                    colorProfile = saver.getColorProfile();
                    quality = saver.getCompressionLevel();
                    resolution = saver.getResolution();
                    String resultText = saver.getFileName();
                    saver.clearResults();
                    saver.removePropertyChangeListener(saver);
                    saver = null; type = null; 

                    type = null; future = null; saver = null;
                    host.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, 
                        "Batch modify FITS metadata/CFA tool: processed - " + resultText, null, 0, 0);
                    ConsolePanel.writeLine("Batch modify FITS metadata/CFA tool: processed - " + resultText);

                    // Progress ends at 95, the same end value as the batch loop. Math.min(95, 100)
                    // is simply 95.
                    setProgress(Math.min(95, 100));
                }//end else if(files == null && params != null)
                
                // Returned only when the dialog was accepted and no cancellation or failure
                // happened. done turns it into frame list updates.
                return imageArray;
            }//end if(accepted)
        }//end if(1 == 1)
        
        // Reached when the dialog was declined, and in that case done does only a plain refresh.
        return null;
    }//end processInBackground

    @Override
    public void done()
    {
        Object[] imageArray = null;
        int numElements = 0;
        String[] keywordArray = null;
        String[] valueArray = null;
        File[] files = null;
        boolean updateMainViewer = false;
        
        try{ imageArray = (Object[])get(); }
        catch(InterruptedException exc) { }
        catch(ExecutionException exc) 
        { 
            ModuleErrorDialog.showModuleError(exc, new String("BatchModifyActionListenerTask"));
        } //end catch
        catch(CancellationException exc) {  }

        // These clean-up steps run whatever the result. Adding the selection listener back
        // balances its removal in the constructor, so the frame list responds to clicks again.
        host.progressMonitor.close();
        host.progressMonitor = null;
        this.files = null;
        params = null;
        host.headerTargets = null;
        MainWindow.frameSelectionModel.addListSelectionListener(MainWindow.frameSelectionListener);
        
        if(imageArray != null)
        {
            // Each triple becomes one update. For example, a 6-slot array gives 2 updates, and a
            // single-image result gives 1.
            numElements = imageArray.length / 3;
            
            for(int i = 0; i < numElements; i++)
            {
                files = new File[1];
                // files[0] is left null when the saver returned no file for that slot.
                if(imageArray[i * 3] != null) files[0] = (File)imageArray[i * 3];
                
                keywordArray = null;
                if(imageArray[(i * 3) + 1] != null) keywordArray = (String[])imageArray[(i * 3) + 1];
                
                valueArray = null;
                if(imageArray[(i * 3) + 2] != null) valueArray = (String[])imageArray[(i * 3) + 2];
                
                updateMainViewer = false;
                // Only the last triple sets updateMainViewer. For example, with 3 elements only i
                // = 2 refreshes the main viewer, so the viewer is updated once rather than after
                // every file.
                if(i == (numElements - 1)) updateMainViewer = true;
                
                //now update the frame list
                FrameListUpdater refreshFrameList = new FrameListUpdater(false, files, AstroPixelProcessor.frameTypes[4], true, true, true, updateMainViewer, keywordArray, valueArray, false);
                // Like the saver, each updater is its own property change listener. It is
                // submitted to the same primaryExecutor as the background work.
                refreshFrameList.addPropertyChangeListener(refreshFrameList);
                AstroPixelProcessor.primaryExecutor.submit(refreshFrameList);
                refreshFrameList = null;
                
                keywordArray = null;
                valueArray = null;
            }//end for(int i = 0; i < numElements; i++)
        }//end if(imageArray != null)
        else
        {
            //just refresh the frame list
            FrameListUpdater refreshFrameList = new FrameListUpdater(false, null, null, true, true, true, true, null, null, false);
            // With no result, a refresh without files, frame type or keywords is queued, still
            // with the main viewer update enabled.
            refreshFrameList.addPropertyChangeListener(refreshFrameList);
            AstroPixelProcessor.primaryExecutor.submit(refreshFrameList);
            refreshFrameList = null;
        }//end else
        
        numElements = 0;
        keywordArray = null;
        valueArray = null;
        files = null;
        imageArray = null;

        // System.gc only asks the JVM to collect; it may skip the request. It follows the clearing
        // of the local image references above.
        System.gc();
    }//end done
    
    @Override
    protected Object doInBackground()
    {
        // The background work is all in processInBackground. Its result is what get returns in
        // done.
        return processInBackground();
    }//end doInBackground
    
}//end class BatchModifyTask
