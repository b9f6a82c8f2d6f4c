/*
 * Builds a background (light pollution) model for the image held in calibrationData and shows a
 * result in the image viewer. With useBackgroundAreas it samples the owner's selection boxes, runs
 * NormalizationCalculator on the primary executor to get per-box centers and per-channel scales,
 * and feeds them to BackgroundModelBuilder; otherwise it reuses owner.resultData. If the owner's
 * toggle is selected, the model is subtracted from a cropped clone, the background neutralized and
 * the clone displayed; otherwise the model itself is displayed. done() prints per-channel
 * statistics, scores each box's residual in sigma units, redraws the viewer and re-enables the
 * controls the constructor disabled.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.backgroundAnalysis.BackgroundModelBuilder;
import com.dalrivio.backgroundAnalysis.NormalizationCalculator;
import com.dalrivio.dataCalibration.LightPollutionCalibrationWorker;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.imageLoaders.ImageLoadTask2;
import com.dalrivio.previewFilter.PreviewFilter;
import com.dalrivio.statistics.SigmaClipping;
import com.dalrivio.statistics.Statistics;
import com.dalrivio.tools.ImageDataCloner;
import com.dalrivio.tools.ImageOps;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

class LightPollutionModelWorker extends SwingWorker<Object[], Void> {

    final CalibrationTaskPanel owner;
    /**
     * Image data array; slot 1 holds the BufferedImage that the model is built from. Cleared in
     * done().
     */
    private Object[] calibrationData;
    /**
     * Passed unchanged to BackgroundModelBuilder.
     */
    private int flexibility;
    /**
     * Chooses between building a new model from the boxes and reusing owner.resultData.
     */
    private boolean useBackgroundAreas;

    /**
     * Runs on the caller's thread: hides the preview and disables four controls that only done()
     * re-enables, so a constructed worker has to be executed or the panel stays locked.
     */
    LightPollutionModelWorker(CalibrationTaskPanel panel, Object[] calibrationData, int flexibility, boolean useBackgroundAreas) {
        super();
        this.owner = Objects.requireNonNull(panel);
        this.calibrationData = calibrationData;
        this.flexibility = flexibility;
        this.useBackgroundAreas = useBackgroundAreas;

        PreviewFilter.setPreviewVisible(false);
        MainWindow.onTaskStarted();

        panel.showModelToggle.setEnabled(false);
        panel.showModelToggle.setForeground(Color.LIGHT_GRAY);
        panel.calculateButton.setEnabled(false);
        panel.calculateButton.setForeground(Color.LIGHT_GRAY);
        panel.okButton.setEnabled(false);
        panel.okButton.setForeground(Color.LIGHT_GRAY);
        panel.cancelButton.setEnabled(false);
        panel.cancelButton.setForeground(Color.LIGHT_GRAY);
    }

    protected Object[] calibrate() {
        Object[] modelData;
        boolean abort;
        Future<?> calculationTask;
        NormalizationCalculator modelCalculatorTask;
        Object[] modelResultData;
        int[][] centers;
        int[][] areaCorners;
        double[][] scales;
        double[][][] modelCalculationData;
        BackgroundModelBuilder modelBuilder;
        BufferedImage imageCopy;
        Object[] cloneData;

        // Progress moves through fixed milestones 1, 5, 10, 10–39 during the build, 40, 45, 55,
        // 60, 75 and 100; Math.min keeps each within SwingWorker's 0–100 range.
        setProgress(Math.min(1, 100));

        if (useBackgroundAreas) {
            areaCorners = owner.buildSampledBoxes();

            SwingUtilities.invokeLater(new BackgroundDataMessenger(this));
            centers = null;
            scales = null;
            // The second entry of each estimator list is used for the box statistics.
            String locationEstimator = AstroPixelProcessor.locationEstimators[1];
            String scaleEstimator = AstroPixelProcessor.scaleEstimators[1];
            modelCalculatorTask = new NormalizationCalculator(calibrationData, null, locationEstimator, scaleEstimator, true, -1, -1, -1, true, 0, areaCorners, abort = false);
            calculationTask = AstroPixelProcessor.primaryExecutor.submit(modelCalculatorTask);
            try {
                // Any failure of the calculator cancels this worker, and the isCancelled check
                // below then returns null.
                calculationTask.get();
            } catch (InterruptedException e) {
                cancel(true);
            } catch (ExecutionException e) {
                ModuleErrorDialog.showModuleError(e, new String("LokationAndScaleEstimateWorker"));
                cancel(true);
            } catch (CancellationException e) {
                cancel(true);
            }
            if (isCancelled()) {
                return null;
            }
            
            modelResultData = modelCalculatorTask.getResults();
            
            // Slot 0 holds box centers indexed [area][x or y]; slot 1 holds scales indexed
            // [channel][area].
            centers = (int[][]) modelResultData[0];
            scales = (double[][]) modelResultData[1];
            modelCalculatorTask = null;
            
            // Packs one (x, y, scale) triple per channel and box; with 3 bands and 20 boxes that
            // is a 3×20×3 array whose x and y repeat for each channel.
            modelCalculationData = new double[owner.numBands][areaCorners.length][3];
            for (int ch = 0; ch < owner.numBands; ch++) {
                for (int area = 0; area < areaCorners.length; area++) {
                    if (isCancelled()) {
                        return null;
                    }
                    modelCalculationData[ch][area][0] = centers[area][0];
                    modelCalculationData[ch][area][1] = centers[area][1];
                    modelCalculationData[ch][area][2] = scales[ch][area];
                }
            }

            centers = null;
            scales = null;
            areaCorners = null;

            if (isCancelled()) {
                return null;
            }

            setProgress(Math.min(5, 100));

            // The builder gets a copy, leaving the image in calibrationData[1] untouched.
            imageCopy = ImageOps.copyImage((BufferedImage) calibrationData[1], false);

            if (isCancelled()) {
                return null;
            }

            setProgress(Math.min(10, 100));

            SwingUtilities.invokeLater(new ModelCalculationMessenger(this));

            modelBuilder = new BackgroundModelBuilder(imageCopy, modelCalculationData, abort = false, true, flexibility);
            // The builder is itself a SwingWorker; this thread polls it every 1 ms instead of
            // blocking, so progress can be relayed.
            modelBuilder.execute();

           
            imageCopy = null;
            modelCalculationData = null;

            while (!modelBuilder.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return null;
                }
                // Maps the builder's 0–100 into 10–39: at 50 it gives 10 + 0.5 × 29 = 24.5,
                // truncated to 24.
                setProgress(Math.min((int) (10.0d + (modelBuilder.getProgress() / 100.0d) * (double) (40 - 10 - 1)), 100));
            }
            try {
                modelData = (Object[]) modelBuilder.get();
            } catch (InterruptedException e) {
                modelData = null;
                cancel(true);
            } catch (ExecutionException e) {
                modelData = null;
                ModuleErrorDialog.showModuleError(e, new String("CreateBackgroundModelObject"));
                cancel(true);
            } catch (CancellationException e) {
                modelData = null;
                cancel(true);
            }
            modelBuilder = null;

            if (isCancelled()) {
                return null;
            }

            setProgress(Math.min(40, 100));
        } else {
            // This is the owner's own array, so the writes in the model branch below change
            // owner.resultData itself.
            modelData = owner.resultData;
        }

        // Selected toggle: subtract, neutralize and show the corrected clone; otherwise show the
        // model array.
        if (owner.showModelToggle.isSelected()) {
            cloneData = ImageDataCloner.cloneAndCrop(calibrationData, false);

            if (isCancelled()) {
                return null;
            }

            setProgress(Math.min(45, 100));

            SwingUtilities.invokeLater(new SubtractionMessenger(this));

            // Works on the cropped clone, so calibrationData itself is not altered.
            LightPollutionCalibrationWorker modelSubtractor = new LightPollutionCalibrationWorker(modelData, cloneData);

            
            AstroPixelProcessor.primaryExecutor.submit(modelSubtractor);

            while (!modelSubtractor.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                }
                // An interrupt only cuts the sleep short; the loop ends on completion or when this
                // worker is cancelled, which also cancels the subtractor.
                if (isCancelled()) {
                    modelSubtractor.cancel(true);
                    cloneData = null;
                    return null;
                }
            }
            try {
                modelSubtractor.get();
            } catch (InterruptedException e) {
                cancel(true);
            } catch (ExecutionException e) {
                ModuleErrorDialog.showModuleError(e, new String("LightPollutionModelCalibration"));
                cancel(true);
            } catch (CancellationException e) {
                cancel(true);
            }
            modelSubtractor = null;

            if (isCancelled()) {
                return null;
            }

            setProgress(Math.min(55, 100));

            if (isCancelled()) {
                return null;
            }

            setProgress(Math.min(60, 100));

            SwingUtilities.invokeLater(new BackgroundCalibrationMessenger(this));

            // Slot 5 of the model holds the per-channel background values that done() later prints
            // as "bg".
            BackgroundNeutralizer backGroundCalibrator = new BackgroundNeutralizer(cloneData, (double[]) modelData[5]);

            Future<?> calibratorTask = AstroPixelProcessor.primaryExecutor.submit(backGroundCalibrator);

            while (!calibratorTask.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                }
                if (isCancelled()) {
                    calibratorTask.cancel(true);
                    backGroundCalibrator = null;
                    cloneData = null;
                    return null;
                }
            }
            try {
                calibratorTask.get();
            } catch (InterruptedException ignored) {
                cancel(true);
            } catch (ExecutionException e) {
                ModuleErrorDialog.showModuleError(e, "BackGroundCalibraterWorker");
                cancel(true);
            } catch (CancellationException ignored) {
                cancel(true);
            }
            calibratorTask = null;
            backGroundCalibrator = null;

            cloneData[30] = cloneData[28];

            if (isCancelled()) {
                return null;
            }

            setProgress(Math.min(75, 100));

            SwingUtilities.invokeLater(new ViewerSendMessenger(this));

            // Reset before submitting so the wait below tracks this display rather than an earlier
            // one.
            PreviewFilter.finished = false;

            ImageLoadTask2.submitAndShowPanel(cloneData);

            cloneData = null;
            while (!PreviewFilter.finished) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return null;
                }
            }
        } else {
            // These writes tag the model array itself before display; when boxes are not used this
            // is owner.resultData.
            modelData[2] = 0;
            modelData[16] = new File("current light pollution model");
            modelData[24] = AstroPixelProcessor.frameTypes[5];
            PreviewFilter.finished = false;

            ImageLoadTask2.submitAndShowPanel(modelData);
            while (!PreviewFilter.finished) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return null;
                }
            }
        }
        setProgress(Math.min(100, 100));
        // The model array, not the clone, is returned, so done() always reads model statistics.
        return modelData;
    }

    @Override
    protected Object[] doInBackground() {
        return calibrate();
    }

    @Override
    public void done() {
        Object[] resultData = null;
        try {
            // Uses model slots 5 (background), 12 (RMS), 13 (model type) and 14 (residuals).
            resultData = this.get();
            double[] background, rms;
            String[] modelType;
            background = (double[]) resultData[5];
            rms = (double[]) resultData[12];
            modelType = (String[]) resultData[13];

            AstroPixelProcessor.consoleArea.append("model type: " + modelType[0] + System.lineSeparator());
            for (int i = 0; i < rms.length; i++) {
                // RMS/bg is a percentage: background 0.1 and RMS 0.002 print as 2 %.
                AstroPixelProcessor.consoleArea.append("ch = " + (i + 1) + " bg = " + com.dalrivio.tools.NumberFormatter.format(background[i], 9) + " RMS " + com.dalrivio.tools.NumberFormatter.format(rms[i], 9) + " RMS/bg = " + com.dalrivio.tools.NumberFormatter.format(rms[i] / background[i] * 100.0d, 9) + " %" + System.lineSeparator());

            }
            CalibrationTaskPanel.resetScrollPosition();

            double[][] residuals;
            residuals = (double[][]) resultData[14];

            double[] dataPoints;
            if (useBackgroundAreas) {
                // Column 8 of every box is zeroed first, since the loop below only raises it to a
                // maximum.
                for (int i = 0; i < MainWindow.selectionBoxes.size(); i++) {
                    dataPoints = (double[]) MainWindow.selectionBoxes.get(i);
                    dataPoints[8] = 0.0d;
                    dataPoints = null;
                }

                // store each box's largest residual deviation in sigma units
                for (int i = 0; i < residuals.length; i++) {
                    // Median comes from the sigma-clipped residuals, but the spread is taken about
                    // it over all residuals; for residual 0.03, median 0.01 and spread 0.005 the
                    // box scores 4.0.
                    double[] data = SigmaClipping.clipByMethod(AstroPixelProcessor.rejectionFilters[1], residuals[i], 3, 2.0d, 2.0d, false);
                    double median = Statistics.median(data, false);
                    data = null;
                    double rmsNew = Statistics.standardDeviationAbout(residuals[i], median, false);
                    for (int j = 0; j < residuals[i].length; j++) {
                        // Residual j is matched to selection box j, so each residual row must be
                        // no longer than the box list.
                        dataPoints = (double[]) MainWindow.selectionBoxes.get(j);
                        double sigmaDev = Math.abs((residuals[i][j] - median) / rmsNew);
                        if (sigmaDev > dataPoints[8]) {
                            dataPoints[8] = sigmaDev;
                        }
                        dataPoints = null;
                    }
                }

            }

            // Redraws whichever viewer is active: the OpenGL canvas, detached or docked, or the
            // plain panel.
            if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) {
                if (AstroPixelProcessor.imageViewerDetached) {
                    MainWindow.imageViewerCanvas.display();
                } else {
                    MainWindow.imageCanvas.display();
                }
            } else {
                MainWindow.imagePanel.repaint();
            }
            dataPoints = null;
            background = null;
            rms = null;
            modelType = null;
            residuals = null;
            resultData = null;
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
            // The error dialog is shown only for an ExecutionException; an interrupt or
            // cancellation passes silently.
            resultData = null;
            ModuleErrorDialog.showModuleError(e, new String("CreateLightPollutionModelAndShowResultTask"));
        } catch (CancellationException e) {
            resultData = null;
        }

        // Controls are restored on every outcome; the toggle's label and colors follow its current
        // selection.
        owner.showModelToggle.setEnabled(true);
        if (owner.showModelToggle.isSelected()) {
            owner.showModelToggle.setText("SHOW MODEL");
            owner.showModelToggle.setForeground(Color.WHITE);
            owner.showModelToggle.setBackground(new Color(25, 100, 25));
        } else {
            owner.showModelToggle.setText("SHOW CORRECTED IMAGE");
            owner.showModelToggle.setForeground(new Color(25, 100, 25));
            owner.showModelToggle.setBackground(Color.WHITE);
        }
        owner.calculateButton.setEnabled(true);
        owner.calculateButton.setForeground(Color.BLACK);
        owner.okButton.setEnabled(true);
        owner.okButton.setForeground(Color.BLACK);
        owner.cancelButton.setEnabled(true);
        owner.cancelButton.setForeground(Color.BLACK);

        resultData = null;
        calibrationData = null;

        // Restores the info text and color only when the owner saved some.
        if (owner.savedInfoText != null) {
            owner.infoArea.setText(owner.savedInfoText);
            owner.infoArea.setForeground(owner.savedForeground);
        }

        CalibrationTaskPanel.resetScrollPosition();
        System.gc();
    }
}
