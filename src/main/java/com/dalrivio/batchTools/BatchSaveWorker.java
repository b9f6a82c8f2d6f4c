/*
 * Saves either a list of image files or one frame already held in memory to new files through
 * ImageSaverWorker, then refreshes the frame list with what was written. The constructor prepares
 * the window and puts a progress dialog on the owner. doInBackground calls runBatch, which loads
 * each file with FrameLoader on the shared primaryExecutor, can stretch it with PreviewFilter,
 * saves it, and polls every submitted task until it is done. runBatch returns saved files and
 * their source name lists as triplets, and done() turns each triplet into a FrameListUpdater. The
 * frame selection listener is detached in the constructor and reattached only in done(), so the
 * two must stay paired.
 */
package com.dalrivio.batchTools;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.deepSky.BusyStateSwitcher;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.deepSky.RgbSliderPanel;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.frameDetails.FrameListUpdater;
import com.dalrivio.frameDetails.ImageFileUtils;
import com.dalrivio.imageLoaders.FrameLoader;
import com.dalrivio.imageLoaders.ImageLoadTask2;
import com.dalrivio.imageSavers.ImageSaverWorker;
import com.dalrivio.myProgressMonitor.ProgressDialog;
import com.dalrivio.previewFilter.PreviewFilter;
import com.dalrivio.tools.ImageDataCloner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.SwingWorker;

import nom.tam.fits.Header;

/**
 * Background worker whose result is a flat array of triplets: saved file, original image names,
 * calibrated image names. A null result means nothing was saved, or the run was cancelled or
 * failed before returning its array.
 */
class BatchSaveWorker extends SwingWorker<Object[], Void>
{
    /**
     * Source for batch mode, used when loadedFrames is null. The preview load reads files[0], so
     * in that mode the array must hold at least one file.
     */
    private File[] files;
    /**
     * Source for single mode, used when files is null. Slot 0 holds the image name that goes into
     * the name field. Both this field and files are cleared in done().
     */
    private Object[] loadedFrames;
    /**
     * Shares progressMonitor and tempFile with this worker. requireNonNull throws a
     * NullPointerException for a null owner before any window state is touched.
     */
    final BatchSaveAction owner;
    
    /**
     * Must run before execute(). It leaves owner.progressMonitor set, which runBatch writes to and
     * done() closes and nulls.
     */
    BatchSaveWorker(BatchSaveAction owner, final File[] files, final Object[] loadedFrames)
    {
        this.owner = Objects.requireNonNull(owner);

        // The saved position is applied only when it lies between 0.0 and 1.0, the proportion
        // range that JSplitPane.setDividerLocation(double) accepts. A value such as -1.0 is
        // skipped rather than passed on, because setDividerLocation(double) would throw for it.
        if (!AstroPixelProcessor.compactLayout && 
                BusyStateSwitcher.savedSplitPosition >= 0.0d && 
                BusyStateSwitcher.savedSplitPosition <= 1.0d)
            AstroPixelProcessor.mainSplitPane.setDividerLocation(BusyStateSwitcher.savedSplitPosition);
        
        this.files = files;
        this.loadedFrames = loadedFrames;
        // The listener is removed first, so clearing the selected row below triggers no selection
        // handling. It stays detached until done() adds it back.
        MainWindow.frameSelectionModel.removeListSelectionListener(MainWindow.frameSelectionListener);
        final int selectedRow = MainWindow.frameList.getSelectedRow();
        // getSelectedRow gives -1 when no row is selected, so an interval is removed only for a
        // real row.
        if (selectedRow != -1)
            MainWindow.frameList.removeRowSelectionInterval(selectedRow, selectedRow);
        PreviewFilter.setPreviewVisible(false);
        owner.progressMonitor = new ProgressDialog(AstroPixelProcessor.mainFrame, "Batch save tool", "Batch save tool", true, 
                AstroPixelProcessor.progressIcon);

    }
    
    /**
     * Does the whole job on the worker thread. The mode depends on which of files and loadedFrames
     * is set. When both or neither are set, no frame is loaded and channels stays 0, so the
     * options panel is offered for a colour image, nothing is saved, and null comes back.
     */
    protected Object[] runBatch()
    {
        // Math.min(1, 100) evaluates to 1, a first small step on the 0 to 100 scale that
        // setProgress accepts.
        setProgress(Math.min(1, 100));
        boolean success = true;
        if (success)
        {
            // These loader settings are read once from the main window controls and then reused
            // for every file in the batch. Changing the controls while the run is going has no
            // effect on it.
            double redSlider = 0.0d;
            double greenSlider = 0.0d;
            double blueSlider = 0.0d;
            boolean forceCfa = false;
            boolean calibrated = false;
            boolean syncSe = false;
            String demosaicAlgorithm = null;
            String selectedCfaPattern = null;
            int channels = 0;
            Object[] loaded = null;
            if (files != null && loadedFrames == null)
            {
                // Each slider value is divided by 1000. A slider at 1000 gives a factor of 1.0,
                // and one at 1250 gives 1.25.
                redSlider = RgbSliderPanel.redSlider.getValue();
                redSlider = redSlider / 1000.0d;
                greenSlider = RgbSliderPanel.greenSlider.getValue();
                greenSlider = greenSlider / 1000.0d;
                blueSlider = RgbSliderPanel.blueSlider.getValue();
                blueSlider = blueSlider / 1000.0d;
                if (AstroPixelProcessor.forceCfaBox.isSelected())
                    forceCfa = true;
                else
                    forceCfa = false;
                if (AstroPixelProcessor.calibratedCheckBox.isSelected())
                    calibrated = true;
                else
                    calibrated = false;
                if (AstroPixelProcessor.syncSeCheckBox.isSelected())
                    syncSe = true;
                else
                    syncSe = false;
                
                demosaicAlgorithm = AstroPixelProcessor.demosaicComboBox.getItemAt(
                        AstroPixelProcessor.demosaicComboBox.getSelectedIndex());
                selectedCfaPattern = AstroPixelProcessor.cfaPatternComboBox.getItemAt(
                        AstroPixelProcessor.cfaPatternComboBox.getSelectedIndex());
                
                // Lists the files for confirmation with selection disabled. Answering Cancel calls
                // cancel(true), which marks the worker cancelled and interrupts this thread. A
                // later Thread.sleep in a polling loop then throws, or the isCancelled check
                // before saving returns null.
                FileSelectionDialog confirmDialog = new FileSelectionDialog(AstroPixelProcessor.mainFrame, files, 
                        "Do you want to save these files?", "Batch save files", "Cancel");
                confirmDialog.setSelectionEnabled(false);
                confirmDialog.refreshPreview(false);
                confirmDialog.setVisible(true);
                if (confirmDialog.isCancelled())
                {
                    cancel(true);
                }
                
                // Only the first file is loaded here. It provides the on-screen preview and the
                // channel count that decides which options the panel shows.
                final String imageType = ImageFileUtils.detectImageType(files[0]);
                
                // Loads the file as a linear image with the captured colour, CFA, SE-sync and
                // calibrated settings. The remaining arguments carry neutral values identical to
                // the loader built for each file in the loop below, so files[0] is loaded twice in
                // batch mode.
                final FrameLoader previewEngine = new FrameLoader
                                (
                                    imageType,
                                    "linearImage",
                                    false,
                                    files[0],
                                    redSlider,
                                    greenSlider,
                                    blueSlider,
                                    forceCfa,
                                    demosaicAlgorithm,
                                    selectedCfaPattern,
                                    syncSe,
                                    false,
                                    false,
                                    null,
                                    null,
                                    false,
                                    null,
                                    null,
                                    false,
                                    null,
                                    null,
                                    false,
                                    null,
                                    null,
                                    false,
                                    null,
                                    0,
                                    null,
                                    AstroPixelProcessor.normalizationMethods[0],
                                    null,
                                    false,
                                    false,
                                    false,
                                    1.0d,
                                    1.0d,
                                    null,
                                    false,
                                    MainWindow.noBlurString,
                                    null,
                                    null,
                                    null,
                                    "getComposition",
                                    false,
                                    0.0d,
                                    null,
                                    false,
                                    null,
                                    false,
                                    AstroPixelProcessor.defaultLoaderSetting,
                                    AstroPixelProcessor.defaultLoaderSetting,
                                    false,
                                    1.0d,
                                    false,
                                    1.0d,
                                    false,
                                    1.0d,
                                    calibrated
                                );
                // The load runs on the shared primaryExecutor and is polled every 10 ms. An
                // interrupt, for example from cancel(true), cancels the load and ends the run with
                // null.
                final Future previewTask = AstroPixelProcessor.primaryExecutor.submit(previewEngine);
                Object[] result2 = null;
                while (!previewTask.isDone())
                {
                    try
                    {
                        Thread.sleep(10L);
                    }
                    catch (final InterruptedException ex)
                    {
                        previewTask.cancel(true);

                        result2 = null;
                        loaded = null;
                        return null;
                    }
                }
                loaded = null;
                try
                {
                    // The loader returns an Object[]. This class reads these slots from it: 1 for
                    // the BufferedImage, 16 for the source File, 17 to 20 for gain, exposure,
                    // instrument and date, 42 for calibration data, 43 and 44 for the name lists,
                    // and 51 for the FITS Header.
                    loaded = (Object[])previewTask.get();
                    // For a calibrated load, slot 42 is stored in column 10 of the first
                    // frameTable row whose column 0 path string equals the loaded file's path. If
                    // no row matches, nothing is stored. If slot 42 is null, null is written to
                    // the matching row.
                    if (previewEngine.isCalibrated() == true)
                    {
                        double[] calibrationData = null;
                        if (loaded[42] != null)
                            calibrationData = (double[])loaded[42];
                        final File loadedFile = previewEngine.getImageFile();
                        final int tempLength = MainWindow.frameTable.length;
                        for (int i = 0; i < tempLength; i++)
                        {
                            final File rowFile = (File)MainWindow.frameTable[i][0];
                            if (loadedFile.toString().equals(rowFile.toString()) == true)
                            {
                                MainWindow.frameTable[i][10] = calibrationData;
                                calibrationData = null;
                                break;
                            }
                        }
                        calibrationData = null;
                    }

                }
                catch (final InterruptedException ignore)
                {
                    
                    return null;
                }
                catch (final ExecutionException e)
                {
                    // A loader failure is shown under this module name and ends the run. done()
                    // then receives null and only refreshes the frame list.
                    ModuleErrorDialog.showModuleError(e, new String("GeneralImageLoader"));

                    return null;
                }
                catch (final CancellationException ex)
                {
                    
                    return null;
                }
                
                // The band count of the first image decides mono. For example, 1 band means mono
                // and 3 bands of an RGB image mean colour. Every later file is saved with the
                // options chosen for this first one.
                channels = ((BufferedImage)loaded[1]).getRaster().getNumBands();

                // The flag is reset before the panel is shown, then polled every 1 ms. This class
                // never sets it back to true, so the wait ends only when code behind
                // submitAndShowPanel sets it, or when the thread is interrupted.
                PreviewFilter.finished = false;
                ImageLoadTask2.submitAndShowPanel(loaded);
                loaded = null;
                while (!PreviewFilter.finished)
                {
                    try
                    {
                        Thread.sleep(1L);
                    }
                    catch (final InterruptedException ignore)
                    {
                        
                        return null;
                    }
                }
            }
            else if (files == null && loadedFrames != null)
            {
                // In single mode, loaded comes from ImageDataCloner.cloneAndCrop applied to
                // loadedFrames. Its slot 1 image gives the channel count, and slot 0 of
                // loadedFrames gives the text for the image name field.
                loaded = ImageDataCloner.cloneAndCrop(loadedFrames, true);
                channels = ((BufferedImage)loaded[1]).getRaster().getNumBands();
                MainWindow.imageNameField.setText((String)loadedFrames[0]);
            }
            
            // One of three viewers is chosen by the flags: the detached OpenGL viewer, the
            // embedded OpenGL canvas, or the plain image panel. Each listener is removed before
            // being added back, so a component registered once does not end up registered twice.
            // The chosen viewer is then redrawn.
            if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive)
            {
                if (AstroPixelProcessor.imageViewerDetached)
                {
                    MainWindow.imageViewerCanvas.removeMouseListener(MainWindow.imageViewerCanvas);
                    MainWindow.imageViewerCanvas.removeMouseMotionListener(MainWindow.imageViewerCanvas);
                    MainWindow.imageViewerCanvas.removeMouseWheelListener(MainWindow.imageViewerCanvas);
                    MainWindow.imageViewerCanvas.addMouseListener(MainWindow.imageViewerCanvas);
                    MainWindow.imageViewerCanvas.addMouseMotionListener(MainWindow.imageViewerCanvas);
                    MainWindow.imageViewerCanvas.addMouseWheelListener(MainWindow.imageViewerCanvas);
                    MainWindow.imageViewerCanvas.display();
                }
                else
                {
                    MainWindow.imageCanvas.removeMouseListener(MainWindow.imageCanvas);
                    MainWindow.imageCanvas.removeMouseMotionListener(MainWindow.imageCanvas);
                    MainWindow.imageCanvas.removeMouseWheelListener(MainWindow.imageCanvas);
                    MainWindow.imageCanvas.addMouseListener(MainWindow.imageCanvas);
                    MainWindow.imageCanvas.addMouseMotionListener(MainWindow.imageCanvas);
                    MainWindow.imageCanvas.addMouseWheelListener(MainWindow.imageCanvas);
                    MainWindow.imageCanvas.display();
                }
            }
            else
            {
                MainWindow.imagePanel.removeMouseListener(MainWindow.imagePanel);
                MainWindow.imagePanel.removeMouseMotionListener(MainWindow.imagePanel);
                MainWindow.imagePanel.removeMouseWheelListener(MainWindow.imagePanel);
                MainWindow.imagePanel.addMouseListener(MainWindow.imagePanel);
                MainWindow.imagePanel.addMouseMotionListener(MainWindow.imagePanel);
                MainWindow.imagePanel.addMouseWheelListener(MainWindow.imagePanel);
                MainWindow.imagePanel.repaint();
            }
            
            // Progress stays at 1 while the save options panel is open.
            setProgress(Math.min(1, 100));
            int counter = 0;
            boolean mono;
            
            if (channels == 1)
                mono = true;
            else
                mono = false;

            // The panel is built for a mono or colour image according to mono. If the user does
            // not confirm, the else branch at the end releases the panel and the run returns null
            // without saving anything.
            SaveOptionsPanel saveOptionsPanel = new SaveOptionsPanel(owner, mono);
            if (saveOptionsPanel.isConfirmed())
            {
                // All chosen settings are read before releaseComponents, because the panel is
                // dropped right after.
                final String fileType = saveOptionsPanel.getFileType();
                final String bitDepthConversion = saveOptionsPanel.getBitDepth();
                final String colorProfile = saveOptionsPanel.getIccProfile();
                final int compressionLevel = saveOptionsPanel.getJpegQuality();
                final int dpi = saveOptionsPanel.getDpi();
                final boolean stretch = saveOptionsPanel.getStretchWithPreview();
                saveOptionsPanel.releaseComponents();
                saveOptionsPanel = null;
                MainWindow.setupEmbedded(false, true);

                // tempFile starts as the work directory. In batch mode it is replaced after every
                // save by the saver's saved file, and that value is passed to the next
                // ImageSaverWorker.
                owner.tempFile = MainWindow.workDirectory;

                BatchSaveAction.selectedFlag = false;

                owner.progressMonitor.refreshLayout(false);
                // Every status message goes both to the progress dialog and to the console panel,
                // and the messages below keep that pairing.
                owner.progressMonitor.updateConsole("writeLineToConsoleString", 0, 
                    0, "Batch save tool: starting...", null, 0, 0);
                ConsolePanel.writeLine("Batch save tool: starting...");

                if (BatchSaveAction.selectedFlag)
                {
                    cancel(true);
                }
                // This check runs before any file is written. A cancel from the confirm dialog
                // stops the run here at the latest.
                if (isCancelled())
                    return null;

                if (files != null && loadedFrames == null)
                {
                    // Holds three slots per file. For 4 files the array has 12 entries, and file i
                    // fills i*3, i*3+1 and i*3+2. Every save error calls cancel(true), so a
                    // returned array has the slots of every file written.
                    final Object[] result1 = new Object[files.length * 3];
                    // These start as the panel choices. From the second file on, they hold
                    // whatever settings the previous save ended with.
                    String saveFileType = fileType;
                    int saveJpegQuality = compressionLevel;
                    String saveColorProfile = colorProfile;
                    String saveBitDepth = bitDepthConversion;
                    int saveResolution = dpi;

                    Object[] result2 = null;
                    
                    // initialize first save values:
                    boolean metadataWritten = false;
                    boolean askResolution = false;
                    // Only the first save runs with askOverwrite set. After each save every ask*
                    // flag is cleared and the settings the saver ended with are fed into the next
                    // frame.
                    boolean askOverwrite = true;
                    boolean askSaveDirectory = false;
                    boolean askFileFormat = false;
                    boolean askBitDepth = false;
                    boolean askColorProfile = false;
                    boolean askCompression = false;
                    
                    // start main loop aka batch save loop:
                    for (int i = 0; i < files.length; i++)
                    {
                        // Each file gets its own type detection and its own loader, with the same
                        // settings as the preview load of files[0].
                        final String imageType = ImageFileUtils.detectImageType(files[i]);
                        
                        final FrameLoader previewEngine = new FrameLoader
                                (
                                    imageType,
                                    "linearImage",
                                    false,
                                    files[i],
                                    redSlider,
                                    greenSlider,
                                    blueSlider,
                                    forceCfa,
                                    demosaicAlgorithm,
                                    selectedCfaPattern,
                                    syncSe,
                                    false,
                                    false,
                                    null,
                                    null,
                                    false,
                                    null,
                                    null,
                                    false,
                                    null,
                                    null,
                                    false,
                                    null,
                                    null,
                                    false,
                                    null,
                                    0,
                                    null,
                                    AstroPixelProcessor.normalizationMethods[0],
                                    null,
                                    false,
                                    false,
                                    false,
                                    1.0d,
                                    1.0d,
                                    null,
                                    false,
                                    MainWindow.noBlurString,
                                    null,
                                    null,
                                    null,
                                    "getComposition",
                                    false,
                                    0.0d,
                                    null,
                                    false,
                                    null,
                                    false,
                                    AstroPixelProcessor.defaultLoaderSetting,
                                    AstroPixelProcessor.defaultLoaderSetting,
                                    false,
                                    1.0d,
                                    false,
                                    1.0d,
                                    false,
                                    1.0d,
                                    calibrated
                                );

                        // The load is polled every 1 ms. A cancel in the progress dialog becomes
                        // cancel(true), whose interrupt makes the next sleep throw, so the load is
                        // cancelled and null is returned.
                        final Future previewTask = AstroPixelProcessor.primaryExecutor.submit(previewEngine);
                        
                        
                        loaded = null;
                        result2 = null;
                        owner.progressMonitor.updateConsole("writeLineToConsoleString", 0, 
                            0, "Batch save tool: processing frame " + (i + 1) + " of " + 
                            files.length + " frames...", null, 0, 0);
                        ConsolePanel.writeLine("Batch save tool: processing frame " + (i + 1) + 
                            " of " + files.length + " frames...");
                        
                        while (!previewTask.isDone())
                        {
                            if (owner.progressMonitor.isCancelled() == true)
                            {
                                cancel(true);
                            }
                            try
                            {
                                Thread.sleep(1L);
                            }
                            catch (final InterruptedException ex)
                            {
                                previewTask.cancel(true);
                                result2 = null;
                                loaded = null;
                                
                                return null;
                            }
                        }
                        result2 = null;
                        loaded = null;
                        try
                        {
                            // Same calibration bookkeeping as the preview load: slot 42 goes into
                            // column 10 of the first frameTable row with a matching file path.
                            loaded = (Object[])previewTask.get();
                            if (previewEngine.isCalibrated() == true)
                            {
                                double[] calibrationData = null;
                                if (loaded[42] != null)
                                    calibrationData = (double[])loaded[42];
                                final File loadedFile = previewEngine.getImageFile();
                                final int tempLength = MainWindow.frameTable.length;
                                for (int i2 = 0; i2 < tempLength; i2++)
                                {
                                    final File rowFile = (File)MainWindow.frameTable[i2][0];
                                    if (loadedFile.toString().equals(rowFile.toString()) == true)
                                    {
                                        MainWindow.frameTable[i2][10] = calibrationData;
                                        calibrationData = null;
                                        break;
                                    }
                                }
                                calibrationData = null;
                            }

                        }
                        catch (final InterruptedException ignore)
                        {
                            
                            return null;
                        }
                        catch (final ExecutionException e)
                        {
                            ModuleErrorDialog.showModuleError(e, new String("GeneralImageLoader"));
                            
                            return null;
                        }
                        catch (final CancellationException ex)
                        {
                            
                            return null;
                        }

                        
                        result2 = null;
                        // Checked again after the load finishes, so a cancel pressed during the
                        // load stops the run before this file is written.
                        if (owner.progressMonitor.isCancelled() == true)
                        {
                           cancel(true);
                        }
                        if (isCancelled())
                            return null;

                        // The output name starts from the source file in slot 16. If
                        // stripExtension turns light_001.fits into light_001, the base becomes
                        // light_001-bst, or light_001-bst-stretch when stretching is chosen.
                        String baseFileName = ImageFileUtils.stripExtension(
                                ((File)loaded[16]).getName());
                        baseFileName += "-bst";
                        if (stretch == true)
                        {
                            baseFileName += "-stretch";
                            // The stretch runs as a PreviewFilter stored in
                            // MainWindow.previewTask, the same slot the main window uses. A task
                            // still running there is cancelled first, so only this file's result
                            // is read back.
                            if (MainWindow.previewTask == null)
                                MainWindow.previewTask = AstroPixelProcessor.primaryExecutor.submit(
                                        new PreviewFilter(loaded, false, files[i], true));
                            else if (MainWindow.previewTask.isDone())
                            {
                                MainWindow.previewTask = AstroPixelProcessor.primaryExecutor.submit(
                                        new PreviewFilter(loaded, false, files[i], true));
                            }
                            else if (!MainWindow.previewTask.isDone())
                            {
                                MainWindow.previewTask.cancel(true);
                                MainWindow.previewTask = AstroPixelProcessor.primaryExecutor.submit(
                                        new PreviewFilter(loaded, false, files[i], true));
                            }
                            
                            // Waited for like the loader, with the same cancel and interrupt
                            // handling. The result replaces loaded, so the saver receives the
                            // stretched frame.
                            while (!MainWindow.previewTask.isDone())
                            {
                                if (owner.progressMonitor.isCancelled() == true)
                                {
                                    cancel(true);
                                }
                                try
                                {
                                    Thread.sleep(1L);
                                }
                                catch (final InterruptedException ex)
                                {
                                    MainWindow.previewTask.cancel(true);
                                    MainWindow.previewTask = null;
                                    return null;
                                }
                            }
                            
                            try
                            {
                                loaded = (Object[])MainWindow.previewTask.get();
                            }
                            catch (final InterruptedException ignore)
                            {
                                
                                return null;
                            }
                            catch (final ExecutionException e)
                            {
                                // A stretch failure is reported under this module name and ends
                                // the run with null.
                                ModuleErrorDialog.showModuleError(e, new String("DeepSky.previewFilterTask"));
                                
                                return null;
                            }
                            catch (final CancellationException ex)
                            {
                                
                                return null;
                            }
                            
                        }
                        // Metadata for the saver comes from fixed slots. Slots 17 and 18 are
                        // unboxed from Double, so if either is null or has another type the worker
                        // throws, and done() reports it as an ExecutionException.
                        final double exposureTime = (Double)loaded[18];
                        final String observationDate = (String)loaded[20];
                        final String instrument = (String)loaded[19];
                        final double gain = (Double)loaded[17];

                        final String[] originalImages = (String[])loaded[43];
                        final String[] calibratedImages = (String[])loaded[44];
                        
                        // Every frame is saved as the frame type at index 4 of frameTypes, with
                        // CFA pattern "no" and an empty pattern string.
                        String defaultCfaPattern = "no";
                        String cfaPattern = "";
                        
                        Header header = null;
                    
                        // CBG-1 to CBG-3 are deleted from the Header object held in slot 51
                        // itself, so the saver receives the header without those keys.
                        if (loaded[51] != null)
                        {
                            header = (Header)loaded[51];
                            if (header.containsKey("CBG-1"))
                                header.deleteKey("CBG-1");
                            if (header.containsKey("CBG-2"))
                                header.deleteKey("CBG-2");
                            if (header.containsKey("CBG-3"))
                                header.deleteKey("CBG-3");
                        }

                        // The saver receives the frame, its metadata, the carried-over settings
                        // and owner.tempFile. metadataWritten is false for the first file and
                        // afterwards takes the getOverwrite value of the previous save.
                        final ImageSaverWorker saveSingle = new ImageSaverWorker(metadataWritten, askOverwrite, 
                                askSaveDirectory, owner.tempFile, 
                            false, baseFileName, askFileFormat, 
                            saveFileType, askBitDepth, 
                            saveBitDepth, askCompression, saveJpegQuality, askColorProfile, 
                            saveColorProfile, askResolution, saveResolution, true, loaded, 
                            AstroPixelProcessor.frameTypes[4], defaultCfaPattern, cfaPattern,
                            observationDate, gain, instrument, exposureTime, null, null, 
                            null, null, null, null, null, null, null, null, null, 
                            null, originalImages, calibratedImages, null, true, 
                            false, header);

                        // The saver listens to its own property changes while it runs. The
                        // listener is removed again after its results have been read.
                        saveSingle.addPropertyChangeListener(saveSingle);

                        // The returned Future is not kept; the worker itself is polled with
                        // isDone. An interrupt during this wait is swallowed, so the loop ends
                        // only when the save finishes or isCancelled is true. In the second case
                        // the save is cancelled and null is returned.
                        AstroPixelProcessor.primaryExecutor.submit(saveSingle);
                        while (!saveSingle.isDone())
                        {
                            try
                            {
                                Thread.sleep(1L);
                            }
                            catch (final InterruptedException ex)
                            {
                            }
                            if (isCancelled())
                            {
                                saveSingle.cancel(true);
                                result2 = null;
                                
                                return null;
                            }
                        }
                        
                        try
                        {
                            // get returns the saved file, which is stored together with the two
                            // name lists for done().
                            result1[i * 3] =  saveSingle.get();
                            result1[i * 3 + 1] = originalImages;
                            result1[i * 3 + 2] = calibratedImages;
                        }
                        catch (final InterruptedException ignore)
                        {
                            // Any failure to obtain the save result cancels the whole run. No
                            // later file is saved, and the isCancelled check right below returns
                            // null.
                            cancel(true);
                        }
                        catch (final ExecutionException e)
                        {
                            ModuleErrorDialog.showModuleError(e, new String("GeneralImageSaver"));
                            cancel(true);
                        }
                        catch (final CancellationException ex)
                        {
                            cancel(true);
                        }
                        
                        if (isCancelled())
                            return null;
                        
                        // A cancel pressed in the dialog during the save is turned into a worker
                        // cancel here.
                        if (owner.progressMonitor.isCancelled() == true)
                        {
                           cancel(true);
                        }
                        if (isCancelled())
                            return null;
                        
                        // From the second frame on no ask* step is requested again. The following
                        // frames reuse whatever the first save settled on.
                        askResolution = false;
                        askOverwrite = false;
                        askSaveDirectory = false;
                        askFileFormat = false;
                        askBitDepth = false;
                        askColorProfile = false;
                        askCompression = false;

                        // carry the saver's settings over to the next frame:
                        metadataWritten = saveSingle.getOverwrite();

                        // The file written by this save becomes the location argument of the next
                        // save.
                        owner.tempFile = saveSingle.getSavedFile();
                        saveFileType = saveSingle.getFileType();
                        saveBitDepth = saveSingle.getBitDepthConversion();
                        saveColorProfile = saveSingle.getColorProfile();
                        saveJpegQuality = saveSingle.getCompressionLevel();
                        saveResolution = saveSingle.getResolution();
                        // The file name is read before clearResults, which runs right after, and
                        // is then used in the processed message.
                        final String fileName = saveSingle.getFileName();
                        
                        saveSingle.clearResults();
                        saveSingle.removePropertyChangeListener(saveSingle);

                        if (isCancelled())
                            return null;

                        result2 = null;
                        loaded = null;
                        owner.progressMonitor.updateConsole("writeLineToConsoleString", 0, 
                            0, "Batch save tool: processed frame " + (i + 1) + " of " + 
                            files.length + " frames - " + fileName, 
                            null, 0, 0);
                        
                        ConsolePanel.writeLine("Batch save tool: processed frame " + (i + 1) 
                                + " of " + files.length + " frames - " + fileName);

                        // Progress goes from 2 to 95 in proportion to the files done. For 4 files,
                        // the first finished file gives 2 + 93 * 0.25 = 25.25, truncated to 25,
                        // and the last gives exactly 95. Math.min keeps the value within
                        // setProgress's upper bound of 100.
                        setProgress(Math.min((int)((2.0d + 93.0d * ((double)(i + 1) / 
                                                                     (double)files.length))), 100));

                        
                    }

                    // A cancel pressed during the last save is caught here, so a batch that
                    // processed every file still returns null when the dialog was cancelled.
                    if (owner.progressMonitor.isCancelled() == true)
                    {
                       cancel(true);
                    }
                    if (isCancelled())
                        return null;
                    
                    saveOptionsPanel = null;
                    
                    // This array reaches done() through get().
                    return result1;
                }
                else if (files == null && loadedFrames != null)
                {
                    // loadedFrames is dropped here; every later step uses loaded, which was built
                    // from it before the options panel opened.
                    loadedFrames = null;
                    // Holds a single triplet, so done() sees resultCount 1 and marks its one
                    // update as the last.
                    final Object[] result1 = new Object[3];
                    owner.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, "Batch save tool: processing...", 
                        null, 0, 0);
                    
                    ConsolePanel.writeLine("Batch save tool: processing...");
                    
                    final String saveFileType = fileType;
                    final int saveJpegQuality = compressionLevel;
                    final String saveColorProfile = colorProfile;
                    final String saveBitDepth = bitDepthConversion;
                    // In single-frame mode dpi is fixed at 72 instead of taken from the
                    // options panel.
                    final int saveResolution = 72;
                    
                    boolean metadataWritten = false;
                    // The single save requests every ask* step, unlike the batch loop, where only
                    // the first frame gets askOverwrite.
                    boolean askResolution = true;
                    boolean askOverwrite = true;
                    boolean askSaveDirectory = true;
                    boolean askFileFormat = true;
                    boolean askBitDepth = true;
                    boolean askColorProfile = true;
                    boolean askCompression = true;
                    
                    Object[] result2 = null;
                    // Named from the source file in loaded slot 16, with the same -bst and
                    // -stretch suffixes as in batch mode.
                    String baseFileName = ImageFileUtils.stripExtension(
                            ((File)loaded[16]).getName());
                    baseFileName += "-bst";
                    if (stretch == true)
                    {
                        baseFileName += "-stretch";
                        // Same replacement of MainWindow.previewTask as in batch mode, using slot
                        // 16's file as the source.
                        if (MainWindow.previewTask == null)
                            MainWindow.previewTask = AstroPixelProcessor.primaryExecutor.submit(
                                    new PreviewFilter(loaded, false, (File)loaded[16], true));
                        else if (MainWindow.previewTask.isDone())
                        {
                            MainWindow.previewTask = AstroPixelProcessor.primaryExecutor.submit(
                                    new PreviewFilter(loaded, false, (File)loaded[16], true));
                        }
                        else if (!MainWindow.previewTask.isDone())
                        {
                            MainWindow.previewTask.cancel(true);
                            MainWindow.previewTask = AstroPixelProcessor.primaryExecutor.submit(
                                    new PreviewFilter(loaded, false, (File)loaded[16], true));
                        }
                        
                        while (!MainWindow.previewTask.isDone())
                        {
                            if (owner.progressMonitor.isCancelled() == true)
                            {
                                cancel(true);
                            }
                            try
                            {
                                Thread.sleep(1L);
                            }
                            catch (final InterruptedException ex)
                            {
                                MainWindow.previewTask.cancel(true);
                                MainWindow.previewTask = null;
                                return null;
                            }
                        }
                        result2 = null;
                        try
                        {
                            result2 = (Object[])MainWindow.previewTask.get();
                        }
                        catch (final InterruptedException ignore)
                        {
                            
                            return null;
                        }
                        catch (final ExecutionException e)
                        {
                            ModuleErrorDialog.showModuleError(e, new String("DeepSky.previewFilterTask"));
                            
                            return null;
                        }
                        catch (final CancellationException ex)
                        {
                            
                            return null;
                        }
                        
                        // The stretched result replaces loaded only after get succeeds; on every
                        // error path the method has already returned null.
                        loaded = result2;
                        result2 = null;
                    }
                    // Same slot reads as in batch mode, with the same need for non-null Double
                    // values in slots 17 and 18.
                    final double exposureTime = (Double)loaded[18];
                    final String observationDate = (String)loaded[20];
                    final String instrument = (String)loaded[19];
                    final double gain = (Double)loaded[17];

                    final String[] originalImages = (String[])loaded[43];
                    final String[] calibratedImages = (String[])loaded[44];
                    
                    String defaultCfaPattern = "no";
                    String cfaPattern = "";
                    
                    Header header = null;
                    
                    if (loaded[51] != null)
                    {
                        header = (Header)loaded[51];
                        if (header.containsKey("CBG-1"))
                            header.deleteKey("CBG-1");
                        if (header.containsKey("CBG-2"))
                            header.deleteKey("CBG-2");
                        if (header.containsKey("CBG-3"))
                            header.deleteKey("CBG-3");
                    }
                    

                    // Compared with the batch call, every ask* flag is true, resolution is fixed
                    // at 72, and the argument before the name lists is false. owner.tempFile still
                    // holds the work directory set above.
                    final ImageSaverWorker saveSingle = new ImageSaverWorker(metadataWritten, askOverwrite, 
                            askSaveDirectory, owner.tempFile, 
                        false, baseFileName, askFileFormat, 
                        saveFileType, askBitDepth, 
                        saveBitDepth, askCompression, saveJpegQuality, askColorProfile, 
                        saveColorProfile, askResolution, saveResolution, true, loaded, 
                        AstroPixelProcessor.frameTypes[4], defaultCfaPattern, cfaPattern,
                        observationDate, gain, instrument, exposureTime, null, null, 
                        null, null, null, null, null, null, null, null, null, 
                        null, originalImages, calibratedImages, null, false, 
                        false, header);

                    saveSingle.addPropertyChangeListener(saveSingle);

                    AstroPixelProcessor.primaryExecutor.submit(saveSingle);
                    // Same wait as in batch mode: interrupts are swallowed, and only completion or
                    // isCancelled ends the loop.
                    while (!saveSingle.isDone())
                    {
                        try
                        {
                            Thread.sleep(1L);
                        }
                        catch (final InterruptedException ex)
                        {
                        }
                        if (isCancelled())
                        {
                            saveSingle.cancel(true);
                            result2 = null;
                            return null;
                        }
                    }
                    
                    try
                    {
                        // result1[0] is null when the saver returns no file. done() then passes a
                        // savedFiles array holding a single null.
                        result1[0] =  saveSingle.get();
                        result1[1] = originalImages;
                        result1[2] = calibratedImages;
                    }
                    catch (final InterruptedException ignore)
                    {
                        cancel(true);
                    }
                    catch (final ExecutionException e)
                    {
                        ModuleErrorDialog.showModuleError(e, new String("GeneralImageSaver"));
                        cancel(true);
                    }
                    catch (final CancellationException ex)
                    {
                        cancel(true);
                    }
                    
                    if (owner.progressMonitor.isCancelled() == true)
                    {
                       cancel(true);
                    }
                    if (isCancelled())
                        return null;

                    
                    saveSingle.getOverwrite();

                    // owner.tempFile keeps the saved file after the single save.
                    owner.tempFile = saveSingle.getSavedFile();
                    saveSingle.getFileType();
                    saveSingle.getBitDepthConversion();
                    saveSingle.getColorProfile();
                    saveSingle.getCompressionLevel();
                    saveSingle.getResolution();
                    final String fileName = saveSingle.getFileName();

                    saveSingle.clearResults();
                    saveSingle.removePropertyChangeListener(saveSingle);
                    
                    owner.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, "Batch save tool: processed - " + fileName, 
                        null, 0, 0);
                    
                    ConsolePanel.writeLine("Batch save tool: processed - " + fileName);
                    
                    // Math.min(95, 100) is 95, the same value the batch formula reaches after its
                    // last file.
                    setProgress(Math.min(95, 100));

                    result2 = null;
                    loaded = null;
                    return result1;
                }
            }
            else
            {
                saveOptionsPanel.releaseComponents();
                saveOptionsPanel = null;
                return null;
            }
            
        }
        // Reached when the options were confirmed but neither mode matched, so the result is null.
        return null;
    }
    
    /**
     * Runs on the event dispatch thread once runBatch has ended, whether normally, by cancellation
     * or by an exception. On every path through the catches it closes the progress dialog and
     * reattaches the selection listener before refreshing the frame list.
     */
    @Override
    public void done()
    {
        Object[] results = null;
        try
        {
            // After a cancellation get() throws CancellationException, so results stays null and the
            // frame list is refreshed without any saved files.
            results = get();
        }
        catch (final InterruptedException ignore)
        {

        }
        catch (final ExecutionException e)
        {
            // An exception thrown inside runBatch arrives here wrapped, is shown under this module
            // name, and leaves results null.
            ModuleErrorDialog.showModuleError(e, new String("BatchModifyActionListenerTask"));
        }
        catch (final CancellationException ex)
        {
            
        }


        // progressMonitor is nulled, so a new worker, whose constructor creates a fresh dialog, is
        // needed for another run.
        owner.progressMonitor.close();
        owner.progressMonitor = null;

        files = null;
        loadedFrames = null;
        owner.currentImages = null;

        // The listener goes back before the updaters are submitted, so their changes to the list
        // reach the selection handling again.
        MainWindow.frameSelectionModel.addListSelectionListener(MainWindow.frameSelectionListener);
        if (results != null)
        {
            //update the frame list with results from save operations:
            final int resultCount = results.length / 3;
            // For example, a batch of 3 files gives 9 entries and resultCount 3, and only the
            // updater for i = 2 gets isLast true.
            for (int i = 0; i < resultCount; i++)
            {
                // A null saved file leaves savedFiles[0] null; the array is never empty.
                File[] savedFiles = new File[1];
                if (results[i * 3] != null)
                    savedFiles[0] = (File)results[i * 3];
                String[] originalImages = null;
                if (results[i * 3 + 1] != null)
                    originalImages = (String[])results[i * 3 + 1];
                String[] calibratedImages = null;
                if (results[i * 3 + 2] != null)
                    calibratedImages = (String[])results[i * 3 + 2];
                boolean isLast = false;
                if (i == resultCount - 1)
                    isLast = true;

                // Each saved file is added as the frame type at index 4 of frameTypes, together
                // with its original and calibrated name lists.
                final FrameListUpdater updateFrameEngine = new FrameListUpdater(false,
                        savedFiles, AstroPixelProcessor.frameTypes[4], true, true, true, isLast, 
                        originalImages, calibratedImages, false);

                updateFrameEngine.addPropertyChangeListener(updateFrameEngine);

                // Updaters are submitted without waiting, and the order in which they finish
                // depends on primaryExecutor.
                AstroPixelProcessor.primaryExecutor.submit(updateFrameEngine);

                savedFiles = null;
                originalImages = null;
                calibratedImages = null;
            }
            results = null;
        }
        else
        {
            // With no results, a single updater with no files and isLast true still runs, so the
            // list is refreshed after a cancel or failure too.
            final FrameListUpdater updateFrameEngine = new FrameListUpdater(false,
                    null, null, true, true, 
                    true, true, null, null, 
                    false);

            updateFrameEngine.addPropertyChangeListener(updateFrameEngine);

            AstroPixelProcessor.primaryExecutor.submit(updateFrameEngine);
        }

        // Requests a collection once the frame arrays and results have been released.
        System.gc();
    }

    /**
     * SwingWorker calls this on a worker thread, and all the work is delegated to runBatch.
     */
    @Override
    protected Object[] doInBackground()
    {
        return runBatch();
    } 
}
