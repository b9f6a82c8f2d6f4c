/*
 * Runs the calibration pipeline as a Swing background job. doInBackground calls runCalibration off
 * the event thread, and done then logs the result and restores the panel on the event thread.
 * runCalibration either builds a new background model from the panel's area select boxes, through
 * a NormalizationCalculator and then a BackgroundModelBuilder, or reuses panel.resultData. Then,
 * depending on showModelToggle, it either divides a cropped clone of the input by the model and
 * neutralizes it, or shows the model itself, and in both cases waits for the viewer to finish. The
 * constructor greys out the panel's four buttons and done re-enables them, while small Runnables
 * posted with invokeLater write the status lines.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.backgroundAnalysis.BackgroundModelBuilder;
import com.dalrivio.backgroundAnalysis.NormalizationCalculator;
import com.dalrivio.dataCalibration.VignetteCalibrationWorker;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.imageLoaders.ImageLoadTask2;
import com.dalrivio.previewFilter.PreviewFilter;
import com.dalrivio.statistics.SigmaClipping;
import com.dalrivio.statistics.Statistics;
import com.dalrivio.tools.ImageDataCloner;
import com.dalrivio.tools.ImageOps;
import com.dalrivio.tools.NumberFormatter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import static java.lang.System.lineSeparator;

/**
 * Raw SwingWorker, so get() returns Object and done casts it back to the Object[] that
 * runCalibration returns.
 */
class CalibrationWorker2 extends SwingWorker {

    /**
     * Index 1 must hold a BufferedImage when a new model is built, because it is copied as the
     * builder's image; done sets the field to null.
     */
    private Object[] inputImages;
    /**
     * Passed unchanged to BackgroundModelBuilder.
     */
    private int modelNumber;
    /**
     * True builds a new model from the boxes; done also reads it to decide whether to refresh the
     * rejection values in MainWindow.selectionBoxes.
     */
    private boolean useBackgroundModel;

    /**
     * Supplies the boxes, band count, cached model and toggle state, and holds the buttons and
     * info area that done restores.
     */
    final CalibrationTaskPanel panel;

    /**
     * Touches Swing components directly, so it belongs on the event thread; only the panel is
     * null-checked, and the images are kept by reference.
     */
    CalibrationWorker2(
            final CalibrationTaskPanel panel,
            final Object[] inputImages,
            final int modelNumber,
            final boolean useBackgroundModel) {

        super();

        this.panel = Objects.requireNonNull(panel);

        this.inputImages = inputImages;

        this.modelNumber = modelNumber;

        this.useBackgroundModel = useBackgroundModel;

        /* hide and clear the previewer */
        PreviewFilter.setPreviewVisible(false);

        MainWindow.clearStats();

        /* disable buttons during operation */
        panel.showModelToggle.setEnabled(false);

        panel.showModelToggle.setForeground(Color.LIGHT_GRAY);

        panel.calculateButton.setEnabled(false);

        panel.calculateButton.setForeground(Color.LIGHT_GRAY);

        panel.cancelButton.setEnabled(false);

        panel.cancelButton.setForeground(Color.LIGHT_GRAY);

        panel.okButton.setEnabled(false);

        panel.okButton.setForeground(Color.LIGHT_GRAY);

    }

    /**
     * Returns the model array that done reads, or null as soon as a step is cancelled or a wait is
     * interrupted.
     */
    protected Object[] runCalibration() {

        // Math.min caps each fixed mark at 100, the upper bound SwingWorker.setProgress accepts,
        // so 1 passes unchanged.
        setProgress(Math.min(1, 100));

        // Stays null until one of the two branches below fills it.
        Object[] backgroundModelObject = null;

        // True builds a fresh model from the area select boxes. False reuses panel.resultData.
        if (useBackgroundModel) {

            /* get area selection boxes */
            int[][] areaSelectionBoxes = panel.buildSampledBoxes();

            /* status */
            SwingUtilities.invokeLater(new BackgroundDataStatusTask(this));

            // Fixed choices: the second entry of each global estimator table.
            final String statisticsMode = AstroPixelProcessor.locationEstimators[1];
            final String clippingMode = AstroPixelProcessor.scaleEstimators[1];

            /* get list of background locations and scores for each area select box */
            NormalizationCalculator backgroundAnalysisWorker = new NormalizationCalculator(
                    inputImages,
                    null,
                    statisticsMode,
                    clippingMode,
                    true,
                    -1,
                    -1,
                    -1,
                    true,
                    0,
                    areaSelectionBoxes,
                    false);

            /* submit to executor */
            final Future backgroundAnalysisWorkerFuture
                    = AstroPixelProcessor.primaryExecutor.submit(backgroundAnalysisWorker);

            // get blocks this worker thread until the analysis ends; every failure path cancels
            // this worker, so the isCancelled check below returns null.
            try {
                /* wait for thread */
                backgroundAnalysisWorkerFuture.get();
            } catch (InterruptedException ex) {
                cancel(true);
            } catch (ExecutionException eex) {
                // The name string only labels the error dialog.
                ModuleErrorDialog.showModuleError(eex,
                        new String("LokationAndScaleEstimateWorker"));
                cancel(true);
            } catch (CancellationException cex) {
                cancel(true);
            }

            /* were we interrupted? */
            if (isCancelled()) {

                return null;

            }

            /* get the scores */
            Object[] backgroundLocationsAndNormalizationScores = backgroundAnalysisWorker.getResults();

            // Dropping the local reference lets the calculator be collected early; the same
            // pattern recurs for the large arrays below.
            backgroundAnalysisWorker = null;

            // Locations are [box][x, y] and scores are [channel][box]. Both must cover every box
            // and panel.numBands channels, or the loop below throws.
            int[][] backgroundLocations = (int[][]) backgroundLocationsAndNormalizationScores[0];

            double[][] backgroundNormalizationScores = (double[][]) backgroundLocationsAndNormalizationScores[1];

            backgroundLocationsAndNormalizationScores = null;

            /* samples for each area select box are stored as doubles [channel][box index][x coordinate, y coordinate, value] */
            double[][][] backgroundSamples = new double[panel.numBands][areaSelectionBoxes.length][3];

            /* for each channel and each area select box */
            for (int channel = 0; channel < panel.numBands; channel++) {

                // Cancellation is checked for each sample, so a long fill stops quickly. With 3
                // bands and 20 boxes the array is [3][20][3], and entry [1][4] gets box 4's x and
                // y and channel 1's score for box 4.
                for (int idx = 0; idx < areaSelectionBoxes.length; idx++) {

                    if (isCancelled()) {

                        return null;

                    }

                    /* x coordinate */
                    backgroundSamples[channel][idx][0] = backgroundLocations[idx][0];

                    /* y coordinate */
                    backgroundSamples[channel][idx][1] = backgroundLocations[idx][1];

                    /* background value */
                    backgroundSamples[channel][idx][2] = backgroundNormalizationScores[channel][idx];

                }

            }

            backgroundLocations = null;

            backgroundNormalizationScores = null;

            areaSelectionBoxes = null;

            if (isCancelled()) {

                return null;

            }

            setProgress(Math.min(5, 100));

            /* get copy of the input image */
            BufferedImage calibrationImageCopy = ImageOps.copyImage(((BufferedImage) inputImages[1]), false);

            if (isCancelled()) {

                return null;

            }

            setProgress(Math.min(10, 100));

            /* status */
            SwingUtilities.invokeLater(new VignetteModelStatusTask(this));

            /* create the vignette model */
            BackgroundModelBuilder calibrationWorker = new BackgroundModelBuilder(
                    calibrationImageCopy,
                    backgroundSamples,
                    true,
                    false,
                    modelNumber);

            /* start the worker */
            calibrationWorker.execute();

            // The builder was given these references before execute, so nulling them only drops
            // this method's hold on them.
            calibrationImageCopy = null;

            backgroundSamples = null;

            /* go through the cycle */
            int numericValue;

            Object[] modelObjectResult = null;

            /* vignette calibration worker is done */
            while (!calibrationWorker.isDone()) {

                try {

                    // Polls every millisecond instead of blocking on get, so the builder's
                    // progress can be relayed while it runs.
                    Thread.sleep(1);

                } catch (InterruptedException e) {

                    return null;

                }

                /* use 10-39% */
                numericValue = (int) (10.0 + calibrationWorker.getProgress() / 100.0 * 29.0);

                // Maps the builder's 0–100 progress onto 10–39: at 50 this gives 10 + 0.5 × 29 =
                // 24.5, which the int cast truncates to 24.
                setProgress(Math.min(numericValue, 100));

            }

            // The loop above has seen the builder finish, so get returns at once or throws the
            // builder's failure.
            try {

                /* get the results */
                modelObjectResult = (Object[]) calibrationWorker.get();

            } catch (InterruptedException ex) {
                cancel(true);
            } catch (ExecutionException ex) {
                ModuleErrorDialog.showModuleError(ex, new String("CreateBackgroundModelObject"));
                cancel(true);
            } catch (CancellationException e) {
                cancel(true);
            }

            calibrationWorker = null;

            // Taken even when get failed, but every failure above cancelled this worker, so the
            // check below returns null before the value is used.
            backgroundModelObject = modelObjectResult;

            modelObjectResult = null;

            if (isCancelled()) {

                return null;

            }

            setProgress(Math.min(40, 100));

        } /* end if use background */ else {

            /* use the cached background model that is already calculated */
            backgroundModelObject = panel.resultData;

        }

        // Selected means the corrected image is computed and shown; unselected shows the model
        // itself. done relabels the toggle from the same state.
        if (panel.showModelToggle.isSelected()) {

            /* divide the copy of the input image by the vignette model image */
            Object[] dividedOuputImage = ImageDataCloner.cloneAndCrop(inputImages, false);

            if (isCancelled()) {

                return null;

            }

            setProgress(Math.min(45, 100));

            /* status */
            SwingUtilities.invokeLater(new DivideVignetteStatusTask(this));

            // Only completion or failure of this worker is checked; what goes to the neutralizer
            // and the viewer afterwards is dividedOuputImage itself.
            final VignetteCalibrationWorker divideByVignetteWorker = new VignetteCalibrationWorker(backgroundModelObject, dividedOuputImage);

            /* submit to executor */
            AstroPixelProcessor.primaryExecutor.submit(divideByVignetteWorker);

            // An interrupted sleep is ignored here and only isCancelled ends the wait, which also
            // cancels the divide worker.
            while (!divideByVignetteWorker.isDone()) {

                try {

                    Thread.sleep(1);

                } catch (InterruptedException e) {
                }

                if (isCancelled()) {

                    divideByVignetteWorker.cancel(true);

                    dividedOuputImage = null;

                    return null;

                }

            }

            try {

                /* get the results */
                divideByVignetteWorker.get();

            } catch (InterruptedException ex) {
                cancel(true);
            } catch (ExecutionException eex) {
                ModuleErrorDialog.showModuleError(eex,
                        new String("VignetteModelCalibration"));
                cancel(true);
            } catch (CancellationException cex) {
                cancel(true);
            }

            if (isCancelled()) {

                return null;

            }

            setProgress(Math.min(55, 100));

            /* background neutralization */
            /* status */
            SwingUtilities.invokeLater(new NeutralizeStatusTask(this));

            /* do the work */
            BackgroundNeutralizer backgroundNeutralizerWorker = new BackgroundNeutralizer(dividedOuputImage);

            /* submit to executor */
            final Future backgroundNeutralizerWorkerFuture
                    = AstroPixelProcessor.primaryExecutor.submit(backgroundNeutralizerWorker);

            /* wait for thread */
            while (!backgroundNeutralizerWorkerFuture.isDone()) {

                try {

                    Thread.sleep(1);

                } catch (InterruptedException e) {
                }

                if (isCancelled()) {

                    backgroundNeutralizerWorkerFuture.cancel(true);

                    backgroundNeutralizerWorker = null;

                    dividedOuputImage = null;

                    return null;

                }

                // Maps the neutralizer's progress onto 55–75: a reported 60 gives 55 + 60 × 0.20 =
                // 67.
                setProgress((int) (55 + backgroundNeutralizerWorker.progress.getProgress() * 0.20));

            }

            try {

                backgroundNeutralizerWorkerFuture.get();

            } catch (InterruptedException | CancellationException ex) {
                cancel(true);
            } catch (ExecutionException eex) {
                // The name string only labels the error dialog.
                ModuleErrorDialog.showModuleError(eex, "BackgroundNeutralizerWorker");
                cancel(true);
            }

            backgroundNeutralizerWorker = null;

            if (isCancelled()) {

                return null;

            }

            setProgress(Math.min(75, 100));

            /* status */
            SwingUtilities.invokeLater(new SendToViewerStatusTask(this));

            /* show the results */
            PreviewFilter.finished = false;

            // PreviewFilter.finished was cleared before this submit, so a true value left by an
            // earlier load cannot end the wait below early.
            ImageLoadTask2.submitAndShowPanel(dividedOuputImage);

            dividedOuputImage = null;

            /* wait */
            while (!PreviewFilter.finished) {

                try {

                    Thread.sleep(1);

                } catch (InterruptedException e) {

                    return null;

                }

            }

        } /* end if model item is selected */ else {

            // When the cached model is reused, these writes change panel.resultData itself,
            // since both names refer to one array.
            backgroundModelObject[2] = 0;

            // The File only labels the array for the viewer; constructing a File does not touch
            // the disk.
            backgroundModelObject[16] = (Object) new File("current vignetting model");

            backgroundModelObject[24] = (Object) AstroPixelProcessor.frameTypes[5];

            /* show the model */
            PreviewFilter.finished = false;

            // Same handshake as the corrected branch: finished was cleared just before submitting.
            ImageLoadTask2.submitAndShowPanel(backgroundModelObject);

            /* wait */
            while (!PreviewFilter.finished) {

                try {

                    Thread.sleep(1);

                } catch (InterruptedException e) {

                    return null;

                }

            }

        }

        /* final progress */
        setProgress(Math.min(100, 100));

        // This array is what done receives from get().
        return backgroundModelObject;

    }

    /**
     * On finish.
     */
    @Override
    public void done() {

        double[] binBackgroundArray;

        double[] binBackgroundRMSArray;

        Object[] dataObject = null;

        Object[] modelResult = null;

        // get rethrows a failure of runCalibration as ExecutionException and a cancelled run as
        // CancellationException; either way control skips to the button restore below.
        try {

            modelResult = (Object[]) get();

            /* print the results to the log */
            binBackgroundArray = ((double[]) (modelResult[5]));

            // Slots 5, 12, 13, 14 and 29 are read by position, so the builder's result layout must
            // keep them there.
            binBackgroundRMSArray = ((double[]) (modelResult[12]));

            /* get the model type */
            final String[] modelType = ((String[]) (modelResult[13]));

            AstroPixelProcessor.consoleArea.append("model type: " + modelType[0] + lineSeparator());

            /* get the per channel background score lines */
            final String[] finiteBackgroundScores = ((String[]) (modelResult[29]));

            // Runs over the RMS array's length, so the level and score arrays need at least as
            // many entries. RMS/bg is printed as a percentage: bg 0.02 with RMS 0.0005 gives 0.025
            // × 100 = 2.5 %.
            for (int channel = 0; channel < binBackgroundRMSArray.length; channel++) {

                AstroPixelProcessor.consoleArea.append("ch = " + (channel + 1)
                        + " bg = " + NumberFormatter.format(binBackgroundArray[channel], 9)
                        + " RMS " + NumberFormatter.format(binBackgroundRMSArray[channel], 9)
                        + " RMS/bg = " + NumberFormatter.format(((binBackgroundRMSArray[channel] / binBackgroundArray[channel]) * 100.0), 9) + " %" + lineSeparator());

                AstroPixelProcessor.consoleArea.append(finiteBackgroundScores[channel] + lineSeparator());

            }

            AstroPixelProcessor.consoleArea.append(lineSeparator());

            CalibrationTaskPanel.resetScrollPosition();

            /* update the global min and max rejection values */
            final double[][] backgroundValues = (double[][]) modelResult[14];

            // Rejection values are refreshed only after a new model was built in this run; reusing
            // the cached model leaves them unchanged.
            if (useBackgroundModel) {

                // First sets slot 8 of every stats array in MainWindow.selectionBoxes to 0, so the
                // maximum taken below starts from zero.
                for (int channel = 0; channel < MainWindow.selectionBoxes.size(); channel++) {

                    double[] binStats = (double[]) MainWindow.selectionBoxes.get(channel);

                    /* reset the maximum rejection */
                    binStats[8] = 0.0;

                    dataObject = null;

                }

                /*
                    keep track of how many standard deviations away from the median
                    the background values are, keeping the largest per sample
                 */
                for (int channel = 0; channel < backgroundValues.length; channel++) {

                    /* sigma clip and get median */
                    final double median = Statistics.median(SigmaClipping.clipByMethod(
                            AstroPixelProcessor.rejectionFilters[1],
                            backgroundValues[channel],
                            3,
                            2.0,
                            2.0,
                            false),
                            false);

                    dataObject = null;

                    /* get sigma about this median */
                    final double sigma = Statistics.standardDeviationAbout(
                            backgroundValues[channel],
                            median,
                            false);

                    /* for each sample at this channel */
                    for (int idx = 0; idx < backgroundValues[channel].length; idx++) {

                        /* get the stats at this idx */
                        final double[] stats = (double[]) MainWindow.selectionBoxes.get(idx);

                        /* get the maximum rejection */
                        final double maxRejection = Math.abs((backgroundValues[channel][idx] - median) / sigma);

                        /* reset to this sample if it is more extreme than what we currently have */
                        if (maxRejection > stats[8]) {

                            // Keeps the largest deviation over all channels: with a median of 100
                            // and a sigma of 4, a value of 110 scores 2.5 and replaces slot 8 only
                            // if it exceeds the stored value. A sigma of 0 yields Infinity or NaN,
                            // and NaN never passes the > test.
                            stats[8] = maxRejection;

                        }

                        dataObject = null;

                    }

                }

            }

            /* update display */
            if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) {

                /* update the viewer */
                if (AstroPixelProcessor.imageViewerDetached) {

                    MainWindow.imageViewerCanvas.display();

                } else {

                    MainWindow.imageCanvas.display();

                }

            } else {

                /* repaint the main panel */
                MainWindow.imagePanel.repaint();

            }

            dataObject = null;

            binBackgroundArray = null;

            binBackgroundRMSArray = null;

            dataObject = null;

        } catch (InterruptedException ex) {
        } catch (ExecutionException eex) {
            ModuleErrorDialog.showModuleError(eex,
                    new String("CreateVignettModelAndShowResultTask"));
        } catch (CancellationException cex) {
        }

        /* re-enable buttons after operation is complete */
        panel.showModelToggle.setEnabled(true);

        // Reached after success, failure and cancellation alike. The label offers the other view:
        // after the corrected image was shown, the toggle reads SHOW MODEL.
        if (panel.showModelToggle.isSelected()) {

            panel.showModelToggle.setText("SHOW MODEL");

            panel.showModelToggle.setForeground(Color.WHITE);

            panel.showModelToggle.setBackground(new Color(25, 100, 25));

        } else {

            panel.showModelToggle.setText("SHOW CORRECTED IMAGE");

            panel.showModelToggle.setForeground(new Color(25, 100, 25));

            panel.showModelToggle.setBackground(Color.WHITE);

        }

        panel.calculateButton.setEnabled(true);

        panel.calculateButton.setForeground(Color.BLACK);

        panel.cancelButton.setEnabled(true);

        panel.cancelButton.setForeground(Color.BLACK);

        panel.okButton.setEnabled(true);

        panel.okButton.setForeground(Color.BLACK);

        /* clear the input image */
        inputImages = null;

        // The panel's saved info text and colour are put back only if some text was saved.
        if (panel.savedInfoText != null) {

            panel.infoArea.setText(panel.savedInfoText);

            panel.infoArea.setForeground(panel.savedForeground);

        }

        modelResult = null;

        CalibrationTaskPanel.resetScrollPosition();

        /* clean up */
        System.gc();

    }

    /**
     * Runs on the SwingWorker thread, so all of the heavy work in runCalibration stays off the
     * event thread.
     */
    @Override
    protected Object doInBackground() {

        return this.runCalibration();

    }
}
