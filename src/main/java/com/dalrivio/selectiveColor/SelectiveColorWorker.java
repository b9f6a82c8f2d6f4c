/*
 * Loads an RGB image from a file, or copies image data handed in, prepares it and opens the
 * selective color panel on it. The constructor runs on the event thread, suspends frame selection
 * and clears the viewer. doInBackground then, on the worker thread, converts the data to float
 * when needed and writes background location, noise sigma, average chroma of dim pixels and the
 * maximum value into slots 6, 9, 36 and 23 of the image data array. It then shows a copy in the
 * viewer and blocks until the panel is ready. Each heavy step is submitted to
 * AstroPixelProcessor.primaryExecutor and awaited on its future, and done() reports errors and
 * restores the viewer, preview and busy state.
 */
package com.dalrivio.selectiveColor;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.backgroundAnalysis.GaussianNoiseEstimator;
import com.dalrivio.backgroundAnalysis.LocationAndScaleCalculator;
import com.dalrivio.calibration.CalibrationTaskPanel;
import com.dalrivio.colorConversion.HclColorSpace;
import com.dalrivio.deepSky.BusyStateSwitcher;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.exceptionHandlers.WarningDialog;
import com.dalrivio.frameDetails.ImageFileUtils;
import com.dalrivio.imageLoaders.FrameLoader;
import com.dalrivio.imageLoaders.ImageLoadTask2;
import com.dalrivio.imageObjectConversionNew.ImageObjectConverter;
import com.dalrivio.imageViewer.ImageViewerUtil;
import com.dalrivio.previewFilter.PreviewFilter;
import com.dalrivio.statistics.Statistics;
import com.dalrivio.tools.ImageDataCloner;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.File;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Raw SwingWorker. doInBackground returns processImage's result, which is null on every path, so
 * get() in done() serves only to surface exceptions or cancellation.
 */
class SelectiveColorWorker extends SwingWorker {

    /**
     * The two shown callers pass exactly one of imageFile and importData: a file from the chooser,
     * or the listener's copy of the viewer data.
     */
    private File imageFile;
    private Object[] importData;
    final SelectiveColorActionListener owner;

    /**
     * Touches Swing components directly; both callers run it on the event thread. WorkerStartTask
     * is posted rather than run, so the busy-state switch happens after this constructor's viewer
     * clearing.
     */
    SelectiveColorWorker(SelectiveColorActionListener owner,
            File imageFile, Object[] importData) {
        super();
        Objects.requireNonNull(owner);
        this.owner = owner;
        SwingUtilities.invokeLater(new WorkerStartTask(this));

        this.imageFile = imageFile;
        this.importData = importData;
        // The selection listener is removed before the selected row is cleared, so clearing the
        // row triggers no frame-selection handling.
        MainWindow.frameSelectionModel
                .removeListSelectionListener(MainWindow.frameSelectionListener);
        int index;
        index = MainWindow.frameList.getSelectedRow();
        if (index != -1) {
            MainWindow.frameList
                    .removeRowSelectionInterval(index, index);
        }
        MainWindow.selectionSuspended = true;
        // With the OpenGL viewer active, only its canvas is cleared (the detached or the embedded
        // one); otherwise the whole viewer is reset.
        if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) {
            if (AstroPixelProcessor.imageViewerDetached) {
                MainWindow.imageViewerCanvas.clearImages();
            } else {
                MainWindow.imageCanvas.clearImage();
            }
        } else {
            MainWindow.resetViewer();
        }
        PreviewFilter.setPreviewVisible(false);
        MainWindow.clearFrameSelection();
    }

    /**
     * Runs on the worker thread. Failures end it through cancellation, an error dialog or an early
     * return, never through a result value.
     */
    protected Void processImage() {

        Object[] imageData = null;
        if (imageFile != null && importData == null) {

            AstroPixelProcessor.consoleArea
                    .append("Please wait, loading image "
                            + imageFile.getName() + System.lineSeparator());

            CalibrationTaskPanel.resetScrollPosition();

            double redWeight;
            // Slider positions are in thousandths: a position of 1000 gives a weight of 1.0.
            redWeight = MainWindow.rgbSliderPanel.redSlider.getValue() / 1000.0;

            double greenWeight;
            greenWeight = MainWindow.rgbSliderPanel.greenSlider.getValue() / 1000.0;

            double blueWeight;
            blueWeight = MainWindow.rgbSliderPanel.blueSlider.getValue() / 1000.0;

            boolean debayer;
            debayer = AstroPixelProcessor.debayerCheckBox.isSelected();

            boolean whiteBalance;
            whiteBalance = AstroPixelProcessor.whiteBalanceCheckBox.isSelected();

            boolean crop;
            crop = AstroPixelProcessor.cropCheckBox.isSelected();

            String demosaicAlgorithm;
            demosaicAlgorithm = AstroPixelProcessor.demosaicComboBox
                    .getItemAt(AstroPixelProcessor.demosaicComboBox
                            .getSelectedIndex());

            String cfaPattern;
            cfaPattern = AstroPixelProcessor.cfaPatternComboBox
                    .getItemAt(AstroPixelProcessor.cfaPatternComboBox
                            .getSelectedIndex());

            String imageType;
            imageType = ImageFileUtils.detectImageType(imageFile);

            // The same unit 3x3 matrix is passed for both matrix arguments of the loader.
            double[][] identity;
            identity = new double[3][3];
            identity[0][0] = 1.0;
            identity[1][1] = 1.0;
            identity[2][2] = 1.0;

            FrameLoader frameLoader;
            frameLoader = new FrameLoader(imageType, "linearImage",
                    false, imageFile, redWeight, greenWeight, blueWeight,
                    debayer, demosaicAlgorithm, cfaPattern,
                    crop, false, false, null, null, false, null, null,
                    false, null, null, false, null, null, false, null, 0,
                    null, AstroPixelProcessor.normalizationMethods[0], null,
                    false, false, false, 1.0, 1.0, null, false,
                    MainWindow.noBlurString, null, null, null,
                    "getComposition", false, 0.0, null, false, null,
                    false, identity, identity, false, 1.0, false, 1.0,
                    false, 1.0, whiteBalance);

            Future frameLoaderTaskFuture;
            frameLoaderTaskFuture = AstroPixelProcessor.primaryExecutor
                    .submit(frameLoader);

            Object[] imageData2 = null;
            // Polls every millisecond instead of blocking in get(). An interrupt of this thread,
            // for example from cancel(true), then lands in the sleep, which cancels the loader and
            // ends the task.
            while (!frameLoaderTaskFuture.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException interruptedException) {
                    frameLoaderTaskFuture.cancel(true);
                    frameLoader = null;
                    frameLoaderTaskFuture = null;
                    return null;
                }
            }

            try {
                imageData2 = (Object[]) frameLoaderTaskFuture.get();
                // When the loader reports the frame as calibrated, the array in result slot 42
                // goes into column 10 of the first lightCalibrationDetails row whose file path
                // string equals the loader's file. With no matching row, it is dropped.
                if (frameLoader.isCalibrated()) {
                    double[] noiseEstimate2 = null;
                    if (imageData2[42] != null) {
                        noiseEstimate2 = (double[]) imageData2[42];
                    }
                    File tempFile;
                    tempFile = frameLoader.getImageFile();

                    for (int c = 0, length = MainWindow.lightCalibrationDetails.length; c < length; c++) {
                        File listFile;
                        listFile = (File) MainWindow.lightCalibrationDetails[c][0];
                        String tempString1;
                        tempString1 = tempFile.toString();
                        String tempString2;
                        tempString2 = listFile.toString();

                        if (tempString1.equals(tempString2)) {
                            MainWindow.lightCalibrationDetails[c][10] = noiseEstimate2;
                            noiseEstimate2 = null;
                            break;
                        }
                    }
                }
                imageData = imageData2;
                imageData2 = null;
            } catch (InterruptedException ie) {
                ;
            } catch (ExecutionException ex) {
                ModuleErrorDialog.showModuleError(ex,
                        new String("GeneralImageLoader"));
            } catch (CancellationException ce) {
                ;
            }

            frameLoaderTaskFuture = null;
            // Interruption and cancellation leave imageData null and end the task here. An
            // execution failure does the same after showing an error dialog.
            if (imageData == null) {
                return null;
            }

        } else if (imageFile == null && importData != null) {

            String importName;
            // Slot 16 of the import data holds a File; only its name is used, for the console
            // message.
            importName = ((File) importData[16]).getName();

            AstroPixelProcessor.consoleArea.append("Please wait, importing image "
                    + "in tool: " + importName
                    + System.lineSeparator());

            CalibrationTaskPanel.resetScrollPosition();

            // Later slot writes go to this copy, not to the array the listener handed in. The
            // reference to that array is dropped right after copying.
            imageData = ImageDataCloner.cloneAndCrop(importData, false);
            importData = null;
        }

        // Only data with three colour components goes on; anything else, such as a one-channel
        // image, gets the warning at the end.
        if (((BufferedImage) imageData[1]).getColorModel()
                .getNumColorComponents() == 3) {

            /**
             * Convert the image to float type if it isn't float data or
             * if its values exceed 1.0.
             */
            int dataType;
            dataType = ((BufferedImage) imageData[1]).getRaster()
                    .getDataBuffer()
                    .getDataType();

            boolean convert;
            convert = false;
            // Examples: 16-bit integer data is always converted, float data with a maximum of 2.5
            // is converted too, and float data peaking at 0.8 is kept as it is.
            if (dataType != DataBuffer.TYPE_FLOAT) {
                convert = true;
            } else if (Statistics
                    .maxImageValue(imageData) > 1.0) {
                convert = true;
            }

            if (convert) {
                Future task1Future;
                ImageObjectConverter task1;
                task1 = new ImageObjectConverter(imageData,
                        DataBuffer.TYPE_FLOAT,
                        1.0, true, true);
                task1Future = AstroPixelProcessor.primaryExecutor
                        .submit(task1);
                task1 = null;
                try {
                    // The future's value is not read; the later steps read imageData, which the
                    // converter was given.
                    task1Future.get();
                } catch (InterruptedException | CancellationException ex) {
                    this.cancel(true);
                } catch (ExecutionException ex) {
                    ModuleErrorDialog.showModuleError(ex,
                            new String("ImageObjectConverterWorkerNew"));
                    this.cancel(true);
                }
                task1Future = null;
                // Interruption, cancellation or a converter error all cancel the worker, so this
                // return comes before any statistics are computed.
                if (this.isCancelled()) {
                    return null;
                }
            }

            /**
             * Calculate location and robust scale and store the
             * location in the imageData array at offset 6.
             */
            String locationEstimator;
            // Entry 1 of each estimator list is used, fixed rather than taken from the UI.
            locationEstimator = AstroPixelProcessor.locationEstimators[1];

            String scaleEstimator;
            scaleEstimator = AstroPixelProcessor.scaleEstimators[1];

            LocationAndScaleCalculator lsCalculator;
            lsCalculator = new LocationAndScaleCalculator(imageData,
                    locationEstimator, scaleEstimator, true);
            Future lsCalculatorFuture;
            lsCalculatorFuture = AstroPixelProcessor.primaryExecutor
                    .submit(lsCalculator);
            lsCalculator = null;

            double[][] locationAndScale = null;
            try {
                locationAndScale = (double[][]) lsCalculatorFuture.get();
            } catch (InterruptedException | CancellationException ex) {
                this.cancel(true);
            } catch (ExecutionException ex) {
                ModuleErrorDialog.showModuleError(ex,
                        "LokationAndScaleCalculator");
                this.cancel(true);
            }
            lsCalculatorFuture = null;

            // This return must stay before the median below, which goes into slot 6: after a
            // failed get(), locationAndScale is still null.
            if (this.isCancelled()) {
                return null;
            }

            /**
             * Store location values in image data array.
             */
            imageData[6] = Statistics.median(locationAndScale[0], false);
            locationAndScale = null;

            Future gnFuture;
            GaussianNoiseEstimator gnEstimator;
            // Runs on the data that is now in float form, after the location has been stored in
            // slot 6.
            gnEstimator = new GaussianNoiseEstimator
                    (imageData, null, 0, 0, true);
            gnFuture = AstroPixelProcessor.primaryExecutor
                    .submit(gnEstimator);
            gnEstimator = null;

            Object[] gnResult2 = null;
            try {
                gnResult2 = (Object[]) gnFuture.get();
            } catch (InterruptedException | CancellationException ex) {
                this.cancel(true);
            } catch (ExecutionException ex) {
                ModuleErrorDialog.showModuleError(ex,
                        new String("MultiResolutionSupportGaussian"
                                + "NoiseEstimateWorker"));
                this.cancel(true);
            }
            gnFuture = null;

            // gnResult2 stays null after a failed get(), so this return must come before its slot
            // 0 is read.
            if (this.isCancelled()) {
                return null;
            }

            // Slot 0 of the estimator result holds the noise levels; their median becomes slot 9,
            // which the pixel bound below reads.
            double[] backgroundNoiseLevels;
            backgroundNoiseLevels = (double[]) gnResult2[0];
            gnResult2 = null;

            /**
             * Store noise sigma values in image data array.
             */
            imageData[9] = Statistics.median(backgroundNoiseLevels, false);

            /**
             * Get the average chroma of the pixels whose mean value lies
             * above zero and below the sky level plus three noise sigma.
             */
            int imageHeight;
            imageHeight = ((BufferedImage) imageData[1]).getHeight();

            int imageWidth;
            imageWidth = ((BufferedImage) imageData[1]).getWidth();

            /**
             * Lower and upper limits of image area considered for
             * calculating average Chroma (to be stored in element 36 of
             * the image data array).
             */
            double meanValue;
            double[] rgbCoordinate;
            rgbCoordinate = new double[3];
            double[] hcl;
            hcl = new double[6];
            double[] tempVector;
            tempVector = new double[3];
            double chromaSum;
            chromaSum = 0.0;
            long count;
            count = 0;

            int lowerLimitRow;
            lowerLimitRow = 0;

            int upperLimitRow;
            // The raster is read as (i, j) = (column, row).
            upperLimitRow = imageHeight;

            int lowerLimitColumn;
            lowerLimitColumn = 0;

            int upperLimitColumn;
            upperLimitColumn = imageWidth;

            /**
             * Calculate HCL colors within the image boundaries.
             */
            for (int j = lowerLimitRow; j < upperLimitRow; j++) {
                for (int i = lowerLimitColumn; i < upperLimitColumn; i++) {
                    // Cancellation is checked for each pixel, so cancel(true) stops the scan
                    // promptly even on large images.
                    if (this.isCancelled()) {
                        return null;
                    }
                    rgbCoordinate[0] = ((BufferedImage) imageData[1])
                            .getRaster().getSampleDouble(i, j, 0);
                    rgbCoordinate[1] = ((BufferedImage) imageData[1])
                            .getRaster().getSampleDouble(i, j, 1);
                    rgbCoordinate[2] = ((BufferedImage) imageData[1])
                            .getRaster().getSampleDouble(i, j, 2);

                    if (this.isCancelled()) {
                        return null;
                    }

                    meanValue = (rgbCoordinate[0] + rgbCoordinate[1]
                            + rgbCoordinate[2]) / 3.0;

                    // A pixel counts when its RGB mean lies strictly between 0 and location plus
                    // three sigma. Example: location 0.10 and sigma 0.01 give a bound of 0.13, so
                    // pixel (0.10, 0.12, 0.14) with mean 0.12 counts. Pixel (0.2, 0.2, 0.2) does
                    // not count, and neither does a black pixel.
                    if (meanValue > 0.0
                            && meanValue < ((double) imageData[6]
                            + 3.0 * (double) imageData[9])) {
                        // tempVector is scratch space; only hcl[1] is summed.
                        HclColorSpace.toHcl(rgbCoordinate, tempVector, hcl);
                        chromaSum += hcl[1];
                        count++;
                    }
                }
            }
            rgbCoordinate = null;
            tempVector = null;
            hcl = null;

            double averageChroma;
            // If no pixel qualified, count is zero and the double division gives NaN, which is
            // stored as it is.
            averageChroma = chromaSum / ((double) count);

            /**
             * Store the average chroma in image data element 36. If the
             * image data array already had an existing value for the
             * image average Chroma, it is overriden.
             */
            imageData[36] = averageChroma;

            /**
             * Store the maximum image value in image data element 23.
             */
            imageData[23] = Statistics.maxImageValue(imageData);

            /**
             * Hand a copy of the image data to the image viewer and wait
             * until the preview filter reports it is finished.
             */
            Object[] viewerData;
            // The viewer receives its own copy; imageData itself is handed to the panel below.
            viewerData = ImageDataCloner.cloneAndCrop(imageData, false);

            // Reset before submitting, so a finished flag left over from an earlier preview cannot
            // end the wait at once.
            PreviewFilter.finished = false;

            ImageLoadTask2.submitAndShowPanel(viewerData);

            while (!PreviewFilter.finished) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException interruptedException) {
                    // An interrupt during this wait returns without creating the panel.
                    return null;
                }
            }

            // The panel is published through the listener's static field. The worker thread then
            // blocks until the panel sets ready, which holds off done() and its busy-state reset
            // until then.
            SelectiveColorActionListener.currentPanel = new SelectiveColorPanel(imageData);
            imageData = null;

            while (!SelectiveColorActionListener.currentPanel.ready) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                }
            }
            SelectiveColorActionListener.currentPanel = null;
        } else {

            // Not a three-component image, so a warning is shown and no panel is opened.
            JTextArea textArea;
            textArea = new JTextArea();
            textArea.append("    " + System.lineSeparator());
            textArea.append("    The selected image file isn't    "
                    + System.lineSeparator());
            textArea.append("       a supported color image!             "
                    + System.lineSeparator());
            textArea.append("     " + System.lineSeparator());
            textArea.append("    Please load a RGB image file...    "
                    + System.lineSeparator());
            textArea.append("     " + System.lineSeparator());
            new WarningDialog().showWarningArea(textArea);
            textArea = null;
            imageData = null;
        }

        return null;
    }

    /**
     * Runs on the event thread after processImage ends. get() only rethrows: an execution failure
     * shows the error dialog, and cancellation cancels pending tasks. The remaining steps run in
     * every case: refresh the viewer, drop the data references (including the listener's copy),
     * show the preview again and reset the busy state.
     */
    @Override
    public void done() {
        try {
            get();
        } catch (InterruptedException ie) {
            ;
        } catch (ExecutionException ee) {
            ModuleErrorDialog.showModuleError(ee,
                    new String("LaunchSelectiveColorOnRGBImagePanel"));
        } catch (CancellationException ce) {
            MainWindow.cancelPendingTasks();
        }
        ImageViewerUtil.refreshViewer();
        importData = null;
        owner.currentImageData = null;
        PreviewFilter.setPreviewVisible(true);
        imageFile = null;
        BusyStateSwitcher
                .setBusyState(true, false, true, true, false);
    }

    @Override
    protected Object doInBackground() {
        return processImage();
    }
}
