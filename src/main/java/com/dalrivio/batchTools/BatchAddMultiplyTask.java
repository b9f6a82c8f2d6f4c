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
import com.dalrivio.imageObjectConversion.DataAdder;
import com.dalrivio.imageObjectConversion.DataMultiplier;
import com.dalrivio.imageSavers.ImageSaverWorker;
import com.dalrivio.myProgressMonitor.ProgressDialog;
import com.dalrivio.previewFilter.PreviewFilter;
import com.dalrivio.tools.ImageDataCloner;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.SwingWorker;

import nom.tam.fits.Header;

/**
 * Add/multiply task.
 *
 */
class BatchAddMultiplyTask extends SwingWorker {

    /**
     * The BatchAddMultiplyListener object associated with this task.
     */
    final BatchAddMultiplyListener owner;

    /**
     * The files to process.
     */
    private File[] files;

    /**
     * The Object[] containing the data to process.
     */
    private Object[] inputData;

    /**
     * Constructs a BatchAddMultiplyTask object.
     *
     * @param owner the BatchAddMultiplyListener object associated with this
     * task
     * @param files the files to process, if applicable (null otherwise)
     * @param inputData the Object[] containing the data to process, if applicable
     * (null otherwise)
     *
     */
    BatchAddMultiplyTask(BatchAddMultiplyListener owner, File[] files, Object[] inputData) {

        super();

        // The owner is checked before any UI state is changed. The frame selection listener
        // detached below is reattached only in done(), so a task that is built but never executed
        // leaves it detached.
        Objects.requireNonNull(owner);
        this.owner = owner;

        if (!AstroPixelProcessor.compactLayout) {
            // JSplitPane.setDividerLocation(double) takes a proportion and rejects values outside
            // 0 to 1, so other saved positions are skipped.
            if (BusyStateSwitcher.savedSplitPosition >= 0 && BusyStateSwitcher.savedSplitPosition <= 1) {
                AstroPixelProcessor.mainSplitPane.setDividerLocation(BusyStateSwitcher.savedSplitPosition);
            }
        }

        this.files = files;
        this.inputData = inputData;

        // disable the frame list selection listener
        MainWindow.frameSelectionModel.removeListSelectionListener(MainWindow.frameSelectionListener);

        // disable the current frame row selection in the frame table
        int returnedSelectedRow = MainWindow.frameList.getSelectedRow();
        // getSelectedRow returns -1 when no row is selected, and there is nothing to clear.
        if (returnedSelectedRow != -1) {
            MainWindow.frameList.removeRowSelectionInterval(returnedSelectedRow, returnedSelectedRow);
        }

        // make sure the preview panel is not visible
        PreviewFilter.setPreviewVisible(false);

        // create the progress dialog
        owner.progressMonitor = new ProgressDialog(AstroPixelProcessor.mainFrame, "Batch add/multiply tool", "Batch add/multiply tool", true, AstroPixelProcessor.progressIcon);

    }

    /**
     * Executes the batch add/multiply tool on selected files of frame list.
     *
     * @return an array holding the saved file, keywords and keyword values of
     * each processed frame
     */
    protected Object[] processBatch() {

        // set progress value
        setProgress(Math.min(1, 100));

        // Runs the whole batch on the worker thread. It returns three slots per saved frame (saved
        // file, keyword rows, keyword values), or null if the user declines, cancels, is
        // interrupted or hits an error. done() treats a null result as "refresh the frame list
        // only".
        boolean continueProcessing = true;

        if (continueProcessing) {
            // initialize the calibration variables
            // values
            double redExposureScalingFactor = 0.0;
            double greenExposureScalingFactor = 0.0;
            double blueExposureScalingFactor = 0.0;
            // states
            boolean calibrateWithBias = false;
            boolean calibrateWithDark = false;
            boolean calibrateWithFlat = false;

            // select method of deblurring
            String deBlurMethod = null;
            String currentDeBayerMethod = null;

            // initialize the array which will store the loaded file(s) data
            Object[] loadedImageData = null;

            // Exactly one source must be given. Files alone means load each file from disk.
            // inputData alone means work on one in-memory frame whose slot 0 is the frame name.
            // With both or neither, no branch below runs, nothing is saved and null is returned.
            // In file mode the array must hold at least one file, because the first one is loaded
            // for the preview.
            if (files != null && inputData == null) {
                // there are image files to process

                // get the exposure scaling factor values
                redExposureScalingFactor = (double)RgbSliderPanel.redSlider.getValue() / 1000d;
                // Slider values are in thousandths: 1000 gives a factor of 1.0 and 1250 gives
                // 1.25. The red slider above follows the same rule.
                greenExposureScalingFactor = (double)RgbSliderPanel.greenSlider.getValue() / 1000d;
                blueExposureScalingFactor = (double)RgbSliderPanel.blueSlider.getValue() / 1000d;

                // get the calibration states
                if (AstroPixelProcessor.biasCheckBox.isSelected()) {
                    calibrateWithBias = true;
                } else {
                    calibrateWithBias = false;
                }
                if (AstroPixelProcessor.darkCheckBox.isSelected()) {
                    calibrateWithDark = true;
                }
                else {
                    calibrateWithDark = false;
                }
                if (AstroPixelProcessor.flatCheckBox.isSelected()) {
                    calibrateWithFlat = true;
                }
                else {
                    calibrateWithFlat = false;
                }

                // select method of deblurring
                deBlurMethod = AstroPixelProcessor.demosaicComboBox.getItemAt(AstroPixelProcessor.demosaicComboBox.getSelectedIndex());

                // get the de-bayering method
                currentDeBayerMethod = AstroPixelProcessor.cfaPatternComboBox.getItemAt(AstroPixelProcessor.cfaPatternComboBox.getSelectedIndex());

                // open a confirmation dialog listing the files
                FileSelectionDialog selectionDialog = new FileSelectionDialog(AstroPixelProcessor.mainFrame, files, "Do you want to add/multiply these files?", "Add/Multiply files", "Cancel");
                // The dialog only confirms the list; selection is disabled, so every file passed
                // in is processed.
                selectionDialog.setSelectionEnabled(false);
                selectionDialog.refreshPreview(false);
                selectionDialog.setVisible(true);
                // check cancel state
                if (selectionDialog.isCancelled()) {
                    // cancel processing
                    cancel(true);
                }

                // get the image file type
                String currentType = ImageFileUtils.detectImageType(files[0]);

                // load frame
                FrameLoader imageLoader =
                    new FrameLoader(
                        currentType, "linearImage", false,
                        files[0],
                        redExposureScalingFactor, greenExposureScalingFactor, blueExposureScalingFactor,
                        calibrateWithBias,
                        deBlurMethod,
                        currentDeBayerMethod,
                        calibrateWithFlat,
                        false, false,
                        null, null, false,
                        null, null, false,
                        null, null, false,
                        null, null, false,
                        null, 0, null, AstroPixelProcessor.normalizationMethods[0], null, false, false, false, 1d, 1d, null, false, MainWindow.noBlurString, null, null, null, "getComposition", false, 0d, null, false, null, false, AstroPixelProcessor.defaultLoaderSetting, AstroPixelProcessor.defaultLoaderSetting, false, 1d, false, 1d, false, 1d, calibrateWithDark
                );
                // submit and execute the task
                Future futureImageLoader =
                    AstroPixelProcessor.primaryExecutor.submit(imageLoader);
                // monitor progress
                Object[] calibrationData = null;
                // A cancel chosen in the confirmation dialog takes effect through the interrupt
                // that cancel(true) raises on this worker thread. The next Thread.sleep, here or
                // in the preview wait below, throws and the method ends with null.
                while (!futureImageLoader.isDone()) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        // Cancelling the loader frees its pool thread before this worker gives up.
                        futureImageLoader.cancel(true);
                        // release resources occupied by calibration data
                        calibrationData = null;
                        // release memory
                        calibrationData = null;
                        return null;
                    }
                }
                // initialize the work result
                calibrationData = null;
                try {
                    // get the work result
                    calibrationData = (Object[]) futureImageLoader.get();
                    // get the calibration data used if 'calibrate' is selected
                    if (imageLoader.isCalibrated()) {
                        // initialize the array of calibration data
                        double[] calibrationValuesToSave = null;
                        // A null slot 42 stores null as the frame's calibration values.
                        if (calibrationData[42] != null) {
                            calibrationValuesToSave = (double[])calibrationData[42];
                        }
                        // save calibration data
                        File nextFile = imageLoader.getImageFile();
                        // frameRows is read on this worker thread while the table belongs to the
                        // UI.
                        int nFiles = MainWindow.frameTable.length;
                        for (int k = 0; k < nFiles; k++) {
                            File newFile = (File)MainWindow.frameTable[k][0];
                            // Frames are matched by path string, and only the first matching row
                            // gets the values in column 10. Column 0 of every row checked must
                            // hold a non-null File.
                            if (nextFile.toString().equals(newFile.toString())) {
                                // assign the calibration data to the corresponding frame entry
                                MainWindow.frameTable[k][10] = calibrationValuesToSave;
                                // release memory
                                calibrationValuesToSave = null;
                                break;
                            }
                            newFile = null;
                        }
                        // release resources occupied by calibration data
                        calibrationValuesToSave = null;
                        nextFile = null;
                    }
                } catch (InterruptedException e) {
                    return null;
                } catch (ExecutionException e) {
                    // Returning null makes done() fall back to a plain frame list refresh.
                    ModuleErrorDialog.showModuleError(e, new String("GeneralImageLoader"));
                    return null;
                } catch (CancellationException e) {
                    return null;
                }
                // update preview panels
                PreviewFilter.finished = false;
                // signal to display pixel data properly
                ImageLoadTask2.submitAndShowPanel(calibrationData);
                // wait for preview panel update
                while (!PreviewFilter.finished) {
                    // PreviewFilter.finished is cleared before the submit so that a true left over
                    // from an earlier preview cannot end this wait early. The loop polls every 10
                    // ms until the flag turns true.
                    try {
                        // check every 10 milliseconds
                        Thread.sleep(10);
                    } catch (InterruptedException ex) {
                        // An interrupt while waiting for the preview ends the task without
                        // processing.
                        return null;
                    }
                }

            } else if (files == null && inputData != null) {
                // clone the supplied image data
                loadedImageData = ImageDataCloner.cloneAndCrop(inputData, true);
                // set the frame name field with the new frame name
                MainWindow.nameField.setText((String)inputData[0]);
            }

            // enable the pixel listener for the image panels
            if (!AstroPixelProcessor.openGlAvailable || !AstroPixelProcessor.openGlViewerActive) {
                // enable the pixel listener for the image panel
                MainWindow.imagePanel.removeMouseListener(MainWindow.imagePanel);
                MainWindow.imagePanel.removeMouseMotionListener(MainWindow.imagePanel);
                MainWindow.imagePanel.removeMouseWheelListener(MainWindow.imagePanel);
                // The listeners are removed first so each is registered exactly once. AWT keeps
                // duplicate registrations, so adding alone on every run would deliver each mouse
                // event several times.
                MainWindow.imagePanel.addMouseListener(MainWindow.imagePanel);
                MainWindow.imagePanel.addMouseMotionListener(MainWindow.imagePanel);
                MainWindow.imagePanel.addMouseWheelListener(MainWindow.imagePanel);
                MainWindow.imagePanel.repaint();
            } else {
                // With the alternate view active and ready, useViewPanelA picks which of the two
                // view panels gets the listeners and is redisplayed.
                if (AstroPixelProcessor.imageViewerDetached) {
                    // enable the pixel listener for the image view panel
                    MainWindow.imageViewerCanvas.removeMouseListener(MainWindow.imageViewerCanvas);
                    MainWindow.imageViewerCanvas.removeMouseMotionListener(MainWindow.imageViewerCanvas);
                    MainWindow.imageViewerCanvas.removeMouseWheelListener(MainWindow.imageViewerCanvas);
                    // Same remove-then-add order as for imagePanel, so that imageViewerCanvas holds each
                    // listener once.
                    MainWindow.imageViewerCanvas.addMouseListener(MainWindow.imageViewerCanvas);
                    MainWindow.imageViewerCanvas.addMouseMotionListener(MainWindow.imageViewerCanvas);
                    MainWindow.imageViewerCanvas.addMouseWheelListener(MainWindow.imageViewerCanvas);
                    MainWindow.imageViewerCanvas.display();
                } else {
                    // enable the pixel listener for the image view panel
                    MainWindow.imageCanvas.removeMouseListener(MainWindow.imageCanvas);
                    MainWindow.imageCanvas.removeMouseMotionListener(MainWindow.imageCanvas);
                    MainWindow.imageCanvas.removeMouseWheelListener(MainWindow.imageCanvas);
                    // Same remove-then-add order, so that viewPanelB holds each listener once.
                    MainWindow.imageCanvas.addMouseListener(MainWindow.imageCanvas);
                    MainWindow.imageCanvas.addMouseMotionListener(MainWindow.imageCanvas);
                    MainWindow.imageCanvas.addMouseWheelListener(MainWindow.imageCanvas);
                    MainWindow.imageCanvas.display();
                }
            }

            // set progress bar
            setProgress(Math.min(1, 100));

            continueProcessing = true;

            // ask the user for the add/multiply settings
            BatchValuePanel saveImageConfigDialog = new BatchValuePanel(owner);
            // get the confirmation state
            boolean deconvolve = saveImageConfigDialog.isConfirmed();
            // check exit state
            if (!deconvolve) {
                // cancel processing
                continueProcessing = false;
            }
            // get the data mode
            String dataMode = saveImageConfigDialog.getMode();
            // check if the multiply data mode is enabled
            double multiplyValue = 1d;
            // The mode not chosen keeps its neutral value, 1 for multiply and 0 for add. A
            // dataMode that matches neither string leaves the data unchanged before saving.
            if (dataMode != null && dataMode.equals("multiplyDataModeString")) {
                // get multiply factor value
                multiplyValue = saveImageConfigDialog.getMultiplyFactor();
            }
            // check if the add data mode is enabled
            double summingValue = 0d;
            if (dataMode != null && dataMode.equals("addDataModeString")) {
                // get add factor value
                summingValue = saveImageConfigDialog.getAddValue();
            }
            // All settings are read before the dialog is closed.
            saveImageConfigDialog.clearMode();

            // If the settings dialog was declined, no file is touched and the method falls through
            // to return null.
            if (continueProcessing) {

                // disable user interaction during processing
                MainWindow.setControlsEnabled(false, true);

                // reset cancel state
                owner.selectedFile = MainWindow.selectedFile;
                // BatchAddMultiplyListener.busy acts as a cancel request. It is cleared here and
                // checked once after the progress dialog is shown.
                BatchAddMultiplyListener.busy = false;

                // show progress dialog
                owner.progressMonitor.refreshLayout(false);

                // write feedback message
                owner.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, "Batch add/multiply tool: starting...", null, 0, 0);

                // write feedback message to console
                ConsolePanel.writeLine("Batch add/multiply tool: starting...");

                // check cancel state
                if (BatchAddMultiplyListener.busy) {
                    // cancel processing
                    cancel(true);
                }

                // check cancel state
                if (isCancelled()) {
                    return null;
                }

                // process the files
                if (files != null && inputData == null) {

                    // initialize the array of saved files, keywords and keyword values to return
                    Object[] results = new Object[3 * files.length];

                    // initialize the configuration variables
                    String saveFormat = "FITS";
                    // Starting save settings for the first frame; after each save they are
                    // replaced by what the saver reports.
                    int quality = 100;
                    String colorProfile = null;
                    String bitDepth = "32 bits floats";
                    int resolution = 72;
                    boolean metadataWritten = false;
                    boolean askOverwrite = true;
                    boolean askSaveDirectory = true;
                    boolean askFileFormat = true;
                    boolean askBitDepth = true;
                    boolean askCompression = true;
                    boolean askColorProfile = true;
                    boolean askResolution = true;

                    // save files
                    for (int i = 0; i < files.length; i++) {

                        // check cancel
                        if (owner.progressMonitor.isCancelled()) {
                            // cancel processing
                            cancel(true);
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        // get the image file type
                        String currentType = ImageFileUtils.detectImageType(files[i]);

                        // load frame
                        FrameLoader imageLoader = new FrameLoader(currentType, "linearImage", false,
                                files[i],
                                redExposureScalingFactor, greenExposureScalingFactor, blueExposureScalingFactor,
                                calibrateWithBias,
                                deBlurMethod,
                                currentDeBayerMethod,
                                calibrateWithFlat,
                                false, false,
                                null, null, false,
                                null, null, false,
                                null, null, false,
                                null, null, false,
                                null, 0, null, AstroPixelProcessor.normalizationMethods[0], null, false, false, false, 1d, 1d, null, false, MainWindow.noBlurString, null, null, null, "getComposition", false, 0d, null, false, null, false, AstroPixelProcessor.defaultLoaderSetting, AstroPixelProcessor.defaultLoaderSetting, false, 1d, false, 1d, false, 1d, calibrateWithDark);
                        // submit and execute the task
                        Future futureImageLoader = AstroPixelProcessor.primaryExecutor.submit(imageLoader);
                        // monitor progress
                        Object[] calibrationData = null;

                        // write feedback message
                        owner.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, "Batch add/multiply tool: processing frame " + (i + 1) + " of " + files.length + " frames...", null, 0, 0);

                        // write feedback message to console
                        ConsolePanel.writeLine("Batch add/multiply tool: processing frame " + (i + 1) + " of " + files.length + " frames...");

                        // wait for thread completion
                        while (!futureImageLoader.isDone()) {
                            // check cancel
                            if (owner.progressMonitor.isCancelled()) {
                                // cancel processing
                                cancel(true);
                            }
                            // sleep 1 millisecond
                            try {
                                // If cancel(true) just ran, it interrupted this worker thread.
                                // This sleep then throws at once, and the catch cancels the loader
                                // and returns null instead of waiting for the frame.
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                                futureImageLoader.cancel(true);
                                // release resources occupied by calibration data
                                calibrationData = null;
                                // release memory
                                calibrationData = null;
                                return null;
                            }
                        }
                        // get the returned calibration data if 'calibrate' is selected
                        // initialize the work result
                        calibrationData = null;
                        try {
                            // get the work result
                            calibrationData = (Object[]) futureImageLoader.get();
                            // get the calibration data used if 'calibrate' is selected
                            if (imageLoader.isCalibrated()) {
                                // initialize the array of calibration data
                                double[] calibrationValuesToSave = null;
                                if (calibrationData[42] != null) {
                                    calibrationValuesToSave = (double[])calibrationData[42];
                                }
                                // save calibration data
                                File nextFile = imageLoader.getImageFile();
                                int nFiles = MainWindow.frameTable.length;
                                for (int k = 0; k < nFiles; k++) {
                                    File newFile = (File)MainWindow.frameTable[k][0];
                                    if (nextFile.toString().equals(newFile.toString())) {
                                        // assign the calibration data to the corresponding frame entry
                                        MainWindow.frameTable[k][10] = calibrationValuesToSave;
                                        // release memory
                                        calibrationValuesToSave = null;
                                        break;
                                    }
                                    newFile = null;
                                }
                                // release resources occupied by calibration data
                                calibrationValuesToSave = null;
                                nextFile = null;
                            }
                        } catch (InterruptedException e) {
                            return null;
                        } catch (ExecutionException e) {
                            ModuleErrorDialog.showModuleError(e, new String("GeneralImageLoader"));
                            return null;
                        } catch (CancellationException e) {
                            return null;
                        }
                        // release resources
                        futureImageLoader = null;
                        imageLoader = null;

                        // check whether to perform multiplication/add or not
                        if (dataMode.equals("multiplyDataModeString")) {
                            // multiply by value
                            DataMultiplier imageDataMultiplier = new DataMultiplier(calibrationData, multiplyValue);

                            // execute DataMultiplier
                            AstroPixelProcessor.primaryExecutor.submit(imageDataMultiplier);
                            // monitor progress
                            while (!imageDataMultiplier.isDone()) {
                                // sleep 1 millisecond
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException e) {
                                    // The multiplier is cancelled so it does not keep running in
                                    // the conversion pool after this worker returns.
                                    imageDataMultiplier.cancel(true);
                                    // release the image data
                                    calibrationData = null;
                                    return null;
                                }
                            }
                            // A failure in the multiplier only marks this worker cancelled and
                            // leaves calibrationData as it was. The isCancelled check below then
                            // returns null before that data can be saved.
                            try {
                                // get the updated image data
                                calibrationData = (Object[]) imageDataMultiplier.get();
                            } catch (InterruptedException e) {
                                cancel(true);
                            } catch (ExecutionException e) {
                                ModuleErrorDialog.showModuleError(e, new String("DataMultiplier"));
                                cancel(true);
                            } catch (CancellationException e) {
                                cancel(true);
                            }
                            // release resources
                            imageDataMultiplier = null;

                            // check cancel
                            if (owner.progressMonitor.isCancelled()) {
                                // cancel processing
                                cancel(true);
                            }

                            // check cancel state
                            if (isCancelled()) {
                                return null;
                            }
                        } else if (dataMode.equals("addDataModeString")) {
                            // add value
                            DataAdder imageDataAdder = new DataAdder(calibrationData, summingValue);

                            // execute DataAdder
                            AstroPixelProcessor.primaryExecutor.submit(imageDataAdder);
                            // monitor progress
                            while (!imageDataAdder.isDone()) {
                                // sleep 1 millisecond
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException e) {
                                    // The adder is cancelled so it does not keep running in the
                                    // conversion pool after this worker returns.
                                    imageDataAdder.cancel(true);
                                    // release the image data
                                    calibrationData = null;
                                    return null;
                                }
                            }
                            // Same as the multiply branch: a failed or cancelled adder marks this
                            // worker cancelled and the check below returns before saving.
                            try {
                                // get the updated image data
                                calibrationData = (Object[]) imageDataAdder.get();
                            } catch (InterruptedException e) {
                                cancel(true);
                            } catch (ExecutionException e) {
                                ModuleErrorDialog.showModuleError(e, new String("DataAdder"));
                                cancel(true);
                            } catch (CancellationException e) {
                                cancel(true);
                            }
                            // release resources
                            imageDataAdder = null;

                            // check cancel
                            if (owner.progressMonitor.isCancelled()) {
                                // cancel processing
                                cancel(true);
                            }

                            // check cancel state
                            if (isCancelled()) {
                                return null;
                            }
                        }

                        // check cancel
                        if (owner.progressMonitor.isCancelled()) {
                            // cancel processing
                            cancel(true);
                        }

                        // check cancel state
                        if (isCancelled()) {
                            return null;
                        }

                        // get new file info
                        String modifiedFileName = ImageFileUtils.stripExtension(((File)calibrationData[16]).getName()) + "-am";
                        // Fixed slots of the loaded frame: 16 source File, 17 gain, 18 exposure
                        // time, 19 instrument, 20 observation date, 43 keyword rows, 44
                        // keyword values, 51 optional FITS Header. Slots 17 and 18 are unboxed, so
                        // they must hold non-null Doubles. The output name is the source name
                        // without extension plus "-am", e.g. "M31_001.fits" gives "M31_001-am".
                        double gain = (double)calibrationData[17];
                        String observationDate = (String)calibrationData[20];
                        String instrument = (String)calibrationData[19];
                        double exposureTime = (double)calibrationData[18];
                        String[] rows = (String[])calibrationData[43];
                        String[] values = (String[])calibrationData[44];
                        String defaultCfaPattern = "no";
                        String cfaPattern = "";
                        // image header (if any)
                        Header toSave = null;
                        // The header is the object held in the frame's data array, so the CBG
                        // keywords are deleted in place. They are then absent from what the saver
                        // writes.
                        if (calibrationData[51] != null) {
                            toSave = (Header)calibrationData[51];
                            // remove CBG keywords (if any)
                            if (toSave.containsKey("CBG-1")) {
                                toSave.deleteKey("CBG-1");
                            }
                            if (toSave.containsKey("CBG-2")) {
                                toSave.deleteKey("CBG-2");
                            }
                            if (toSave.containsKey("CBG-3")) {
                                toSave.deleteKey("CBG-3");
                            }
                        }

                        // create the saver task
                        ImageSaverWorker imageSaverWorker =
                                new ImageSaverWorker(
                                metadataWritten, askOverwrite, askSaveDirectory,
                                owner.selectedFile,
                                false,
                                modifiedFileName,
                                askFileFormat, saveFormat, askBitDepth, bitDepth, askCompression, quality, askColorProfile, colorProfile, askResolution, resolution, true, calibrationData,
                                AstroPixelProcessor.frameTypes[4],
                                defaultCfaPattern, cfaPattern,
                                observationDate,
                                gain,
                                instrument,
                                exposureTime,
                                null, null, null, null, null, null, null, null, null, null, null, null,
                                rows,
                                values,
                                null,
                                true,
                                false,
                                toSave
                        );
                        // register the saver task as its own property change listener
                        imageSaverWorker.addPropertyChangeListener(imageSaverWorker);
                        // Clearing the local reference does not affect the saver, which received
                        // the header in its constructor.
                        toSave = null;
                        // submit task for thread execution
                        AstroPixelProcessor.primaryExecutor.submit(imageSaverWorker);
                        // monitor thread progress
                        while (!imageSaverWorker.isDone()) {
                            // Only this worker's own cancel flag is checked while saving. A cancel
                            // in the progress dialog is noticed only after the save has finished.
                            // An interrupt here is ignored because the isCancelled check that
                            // follows covers it.
                            try {
                                // wait for 1 millisecond
                                Thread.sleep(1);
                            } catch (InterruptedException ignore) {}
                            // check cancel state
                            if (isCancelled()) {
                                imageSaverWorker.cancel(true);
                                calibrationData = null;
                                return null;
                            }
                        }
                        // Frame i fills slots 3i, 3i+1 and 3i+2. With 4 files the array has 12
                        // slots, and frame 2 (i = 1) uses 3, 4 and 5.
                        try {
                            // put the results in the array
                            results[3 * i] = imageSaverWorker.get();
                            results[3 * i + 1] = rows;
                            results[3 * i + 2] = values;
                        } catch (InterruptedException e) {
                            // On a failed save the slots for this frame stay null and the worker
                            // is marked cancelled, so the check below returns null.
                            cancel(true);
                        } catch (ExecutionException e) {
                            ModuleErrorDialog.showModuleError(e, new String("GeneralImageSaver"));
                            cancel(true);
                        } catch (CancellationException e) {
                            cancel(true);
                        }

                        // check cancel
                        if (owner.progressMonitor.isCancelled()) {
                            // cancel processing
                            cancel(true);
                        }

                        // check cancel state
                        if (isCancelled()) {
                            return null;
                        }

                        // prepare for next file
                        askOverwrite = false;
                        // These flags hold only for the first save of the batch; every later frame
                        // is saved with them off.
                        askSaveDirectory = false;
                        askFileFormat = false;
                        askBitDepth = false;
                        askColorProfile = false;
                        askResolution = false;
                        askCompression = false;

                        // get the metadata state from the saver task
                        metadataWritten = imageSaverWorker.getOverwrite();

                        // get the actual file and format used before saving
                        owner.selectedFile = imageSaverWorker.getSavedFile();
                        // Later frames reuse the format, bit depth, colour profile, quality and
                        // resolution that the previous save actually used. The target file and
                        // metadata state also carry over, so the first save decides them for the
                        // rest of the batch.
                        String actualFormatUsed = imageSaverWorker.getFileType();
                        String actualBitDepthUsed = imageSaverWorker.getBitDepthConversion();
                        String theActualIccFile = imageSaverWorker.getColorProfile();
                        int theActualQualityUsed = imageSaverWorker.getCompressionLevel();
                        int theActualResolutionUsed = imageSaverWorker.getResolution();

                        // update file
                        String shortName = imageSaverWorker.getFileName();

                        // update configuration variable
                        saveFormat = actualFormatUsed;
                        bitDepth = actualBitDepthUsed;
                        colorProfile = theActualIccFile;
                        quality = theActualQualityUsed;
                        resolution = theActualResolutionUsed;

                        // prepare for next save frame operation
                        imageSaverWorker.clearResults();
                        imageSaverWorker.removePropertyChangeListener(imageSaverWorker);
                        imageSaverWorker = null;

                        // check cancel state
                        if (owner.progressMonitor.isCancelled()) {
                            cancel(true);
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        // release memory
                        calibrationData = null;
                        // Progress then maps frame i of n to 2 + (i+1)/n × 93 per cent, truncated.
                        // With 4 files, frame 1 gives 2 + 23 = 25 and the last frame gives 95, the
                        // same final value as the single-frame path.
                        cfaPattern = null;
                        toSave = null;

                        // write feedback message
                        owner.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, "Batch add/multiply tool: processed frame " + (i + 1) + " of " + files.length + " frames - " + shortName, null, 0, 0);

                        // write feedback message to console
                        ConsolePanel.writeLine("Batch add/multiply tool: processed frame " + (i + 1) + " of " + files.length + " frames - " + shortName);

                        // update progress bar
                        setProgress(Math.min(2 + (int)((double)(i + 1) / (double)files.length * (95d - 2d)), 100));
                    }

                    // check cancel state
                    if (owner.progressMonitor.isCancelled()) {
                        // cancel processing
                        cancel(true);
                    }

                    if (isCancelled()) {
                        return null;
                    }

                    // return the result
                    loadedImageData = null;
                    // Every frame has been saved, so each triple holds the saver's returned file
                    // and that frame's keyword rows and values.
                    return results;

                } else if (files == null && inputData != null) {

                    // process data here
                    inputData = null;
                    // this array will hold the output
                    Object[] results = new Object[3];

                    // write feedback message
                    owner.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, "Batch add/multiply tool: processing...", null, 0, 0);

                    // write feedback message to console
                    ConsolePanel.writeLine("Batch add/multiply tool: processing...");

                    // The in-memory path multiplies or adds on loadedImageData, the array returned
                    // by cloneAndCrop, and not on inputData. The field has already been cleared.
                    if (dataMode.equals("multiplyDataModeString")) {
                        // multiply by value
                        DataMultiplier imageDataMultiplier = new DataMultiplier(loadedImageData, multiplyValue);

                        // execute DataMultiplier
                        AstroPixelProcessor.primaryExecutor.submit(imageDataMultiplier);
                        // monitor progress
                        while (!imageDataMultiplier.isDone()) {
                            // sleep 1 millisecond
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                                imageDataMultiplier.cancel(true);
                                // release the image data
                                loadedImageData = null;
                                return null;
                            }
                        }
                        try {
                            // get the updated image data
                            loadedImageData = (Object[]) imageDataMultiplier.get();
                        } catch (InterruptedException e) {
                            cancel(true);
                        } catch (ExecutionException e) {
                            ModuleErrorDialog.showModuleError(e, new String("DataMultiplier"));
                            cancel(true);
                        } catch (CancellationException e) {
                            cancel(true);
                        }
                        // release resources
                        imageDataMultiplier = null;

                        // check cancel
                        if (owner.progressMonitor.isCancelled()) {
                            // cancel processing
                            cancel(true);
                        }

                        // check cancel state
                        if (isCancelled()) {
                            return null;
                        }
                    } else if (dataMode.equals("addDataModeString")) {
                        // add value
                        DataAdder imageDataAdder = new DataAdder(loadedImageData, summingValue);

                        // execute DataAdder
                        AstroPixelProcessor.primaryExecutor.submit(imageDataAdder);
                        // monitor progress
                        while (!imageDataAdder.isDone()) {
                            // sleep 1 millisecond
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                                imageDataAdder.cancel(true);
                                // release the image data
                                loadedImageData = null;
                                return null;
                            }
                        }
                        try {
                            // get the updated image data
                            loadedImageData = (Object[]) imageDataAdder.get();
                        } catch (InterruptedException e) {
                            cancel(true);
                        } catch (ExecutionException e) {
                            ModuleErrorDialog.showModuleError(e, new String("DataAdder"));
                            cancel(true);
                        } catch (CancellationException e) {
                            cancel(true);
                        }
                        // release resources
                        imageDataAdder = null;

                        // check cancel
                        if (owner.progressMonitor.isCancelled()) {
                            // cancel processing
                            cancel(true);
                        }

                        // check cancel state
                        if (isCancelled()) {
                            return null;
                        }
                    }

                    // initialize the configuration variables
                    String saveFormat = "FITS";
                    int quality = 100;
                    String colorProfile = null;
                    String bitDepth = "32 bits floats";
                    int resolution = 72;
                    boolean metadataWritten = false;
                    boolean askOverwrite = true;
                    boolean askSaveDirectory = true;
                    boolean askFileFormat = true;
                    boolean askBitDepth = true;
                    boolean askCompression = true;
                    boolean askColorProfile = true;
                    boolean askResolution = true;


                    // get new file info
                    String modifiedFileName = ImageFileUtils.stripExtension(
                            ((File)loadedImageData[16]).getName()) + "-am";
                    // Same slot layout as in file mode; slots 17 and 18 must hold non-null
                    // Doubles.
                    double gain = (double)loadedImageData[17];
                    String observationDate = (String)loadedImageData[20];
                    String instrument = (String)loadedImageData[19];
                    double exposureTime = (double)loadedImageData[18];
                    String[] rows = (String[])loadedImageData[43];
                    String[] values = (String[])loadedImageData[44];
                    String defaultCfaPattern = "no";
                    String cfaPattern = "";
                    // image header (if any)
                    Header toSave = null;
                    // The CBG keywords are removed in place from the header referenced by
                    // loadedImageData before saving.
                    if (loadedImageData[51] != null) {
                        toSave = (Header)loadedImageData[51];
                        // remove CBG keywords (if any)
                        if (toSave.containsKey("CBG-1")) {
                            toSave.deleteKey("CBG-1");
                        }
                        if (toSave.containsKey("CBG-2")) {
                            toSave.deleteKey("CBG-2");
                        }
                        if (toSave.containsKey("CBG-3")) {
                            toSave.deleteKey("CBG-3");
                        }
                    }

                    // save file
                    // create the saver task
                    ImageSaverWorker imageSaverWorker =
                            new ImageSaverWorker(
                            metadataWritten, askOverwrite, askSaveDirectory,
                            owner.selectedFile,
                            false,
                            modifiedFileName,
                            askFileFormat, saveFormat, askBitDepth, bitDepth, askCompression, quality, askColorProfile, colorProfile, askResolution, resolution, true, loadedImageData,
                            AstroPixelProcessor.frameTypes[4],
                            defaultCfaPattern, cfaPattern,
                            observationDate,
                            gain,
                            instrument,
                            exposureTime,
                            null, null, null, null, null, null, null, null, null, null, null, null,
                            rows,
                            values,
                            null,
                            false,
                            false,
                            toSave
                    );
                    // register the saver task as its own property change listener
                    imageSaverWorker.addPropertyChangeListener(imageSaverWorker);
                    toSave = null;
                    // submit task for thread execution
                    AstroPixelProcessor.primaryExecutor.submit(imageSaverWorker);
                    // monitor thread progress
                    while (!imageSaverWorker.isDone()) {
                        // As in file mode, only isCancelled is checked during the save, and an
                        // interrupt is ignored in favour of that check.
                        try {
                            // wait for 1 millisecond
                            Thread.sleep(1);
                        } catch (InterruptedException ignore) {}
                        // check cancel state
                        if (isCancelled()) {
                            imageSaverWorker.cancel(true);
                            loadedImageData = null;
                            return null;
                        }
                    }
                    // A single frame uses just slots 0 to 2. done() reads this as one frame (3 /
                    // 3) and triggers the frame list update for it.
                    try {
                        // put the results in the array
                        results[0] = imageSaverWorker.get();
                        results[1] = rows;
                        results[2] = values;
                    } catch (InterruptedException e) {
                        cancel(true);
                    } catch (ExecutionException e) {
                        ModuleErrorDialog.showModuleError(e, new String("GeneralImageSaver"));
                        cancel(true);
                    } catch (CancellationException e) {
                        cancel(true);
                    }

                    // check cancel
                    if (owner.progressMonitor.isCancelled()) {
                        // cancel processing
                        cancel(true);
                    }

                    // check cancel state
                    if (isCancelled()) {
                        return null;
                    }

                    // reset configuration variables
                    askOverwrite = false;
                    askSaveDirectory = false;
                    askFileFormat = false;
                    askBitDepth = false;
                    askColorProfile = false;
                    askResolution = false;
                    askCompression = false;

                    // get the metadata state from the saver task
                    metadataWritten = imageSaverWorker.getOverwrite();

                    // get the actual file and format used before saving
                    owner.selectedFile = imageSaverWorker.getSavedFile();
                    String actualFormatUsed = imageSaverWorker.getFileType();
                    String actualBitDepthUsed = imageSaverWorker.getBitDepthConversion();
                    String theActualIccFile = imageSaverWorker.getColorProfile();
                    int theActualQualityUsed = imageSaverWorker.getCompressionLevel();
                    int theActualResolutionUsed = imageSaverWorker.getResolution();

                    // update file
                    String shortName = imageSaverWorker.getFileName();

                    // update configuration parameters
                    saveFormat = actualFormatUsed;
                    bitDepth = actualBitDepthUsed;
                    colorProfile = theActualIccFile;
                    quality = theActualQualityUsed;
                    resolution = theActualResolutionUsed;

                    // prepare for next save frame operation
                    imageSaverWorker.clearResults();
                    imageSaverWorker.removePropertyChangeListener(imageSaverWorker);
                    imageSaverWorker = null;
                    // release memory
                    cfaPattern = null;
                    toSave = null;

                    // write feedback message
                    owner.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, "Batch add/multiply tool: processed - " + shortName, null, 0, 0);

                    // write feedback message to console
                    ConsolePanel.writeLine("Batch add/multiply tool: processed - " + shortName);

                    // update progress bar
                    setProgress(Math.min(95, 100));

                    // return the result
                    return results;
                }
            }

        }

        return null;
    }

    /**
     * Updates the frame list once processing has finished.
     */
    @Override
    public void done() {

        // array of output results
        Object[] results = null;
        // get the returned data
        try {
            // Runs after doInBackground ends or the task is cancelled. get() throws
            // CancellationException for a cancelled task, so results stays null and only the plain
            // frame list refresh below runs.
            results = (Object[]) get();
        } catch (InterruptedException e) {
            // ignored
        } catch (ExecutionException e) {
            // A failure inside processBatch is reported here; results stays null.
            ModuleErrorDialog.showModuleError(e, new String("BatchModifyActionListenerTask"));
        } catch (CancellationException e) {
            // ignored
        }

        // The progress dialog is created in the constructor and closed and dropped here, so each
        // task uses its own dialog.
        owner.progressMonitor.close();
        // release resources
        owner.progressMonitor = null;
        files = null;
        inputData = null;
        owner.currentImages = null;
        // re-enable the frame list selection listener
        MainWindow.frameSelectionModel.addListSelectionListener(MainWindow.frameSelectionListener);

        // add the saved files to the frame list
        if (results != null) {
            // Three slots per frame: 12 slots give 4 frames and 4 list updaters.
            int nFiles = results.length / 3;
            for (int i = 0; i < nFiles; i++) {
                File[] newFilesToSave1 = new File[1];
                // A null saved file leaves a one-element array holding null for the updater.
                if (results[3 * i] != null) {
                    // set the saved file
                    newFilesToSave1[0] = (File)results[3 * i];
                }
                // initialize the array of keywords
                String[] rows1 = null;
                if (results[3 * i + 1] != null) {
                    rows1 = (String[])results[3 * i + 1];
                }
                // initialize the array of keyword values
                String[] values1 = null;
                if (results[3 * i + 2] != null) {
                    values1 = (String[])results[3 * i + 2];
                }
                // only the last file triggers the frame list update
                boolean updateFrameListAfterSaving1 = false;
                // Only the last updater refreshes the list, so the refresh happens once per batch.
                if (i == nFiles - 1) {
                    updateFrameListAfterSaving1 = true;
                }

                // hand over the work to the FrameListUpdater class
                FrameListUpdater frameListUpdater1 =
                    new FrameListUpdater(
                        false,
                        newFilesToSave1,
                        AstroPixelProcessor.frameTypes[4],
                        true,
                        true,
                        true,
                        updateFrameListAfterSaving1,
                        rows1,
                        values1,
                        false
                    );
                // register the updater as its own property change listener
                frameListUpdater1.addPropertyChangeListener(frameListUpdater1);
                // submit task for thread execution
                AstroPixelProcessor.primaryExecutor.submit(frameListUpdater1);

                // release resources
                newFilesToSave1 = null;
                rows1 = null;
                values1 = null;
            }
            // release resources
            results = null;
        } else {
            // at least update the frame list
            FrameListUpdater frameListUpdater1 =
                new FrameListUpdater(
                    false,
                    null,
                    null,
                    true,
                    true,
                    true,
                    true,
                    null,
                    null,
                    false
                );
            // register the updater as its own property change listener
            frameListUpdater1.addPropertyChangeListener(frameListUpdater1);
            // submit task for thread execution
            AstroPixelProcessor.primaryExecutor.submit(frameListUpdater1);
            // release resources
            frameListUpdater1 = null;
        }

        // schedule the garbage collector for execution
        System.gc();
    }

    /**
     * Executes batch processing.
     *
     * @return the array of results
     */
    @Override
    protected Object doInBackground() {
        // process files
        return processBatch();
    }

}
