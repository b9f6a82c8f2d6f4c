package com.dalrivio.integration;

import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.alignment.AlignmentTask;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.backgroundAnalysis.NormalizationPanel;
import com.dalrivio.dataCalibration.LightFrameCalibrator;
import com.dalrivio.deepSky.LightsToStackWorker;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.frameDetails.FrameListPanel;
import com.dalrivio.frameDetails.FrameListUpdater;
import com.dalrivio.imageLoaders.FrameLoader;
import com.dalrivio.imageSavers.ImageSaverWorker;
import com.dalrivio.myProgressMonitor.ProgressDialog;
import com.dalrivio.registration.FrameRegistrar;
import com.dalrivio.starAnalysis.PairStats;
import com.dalrivio.statistics.Statistics;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import nom.tam.fits.Header;

/**
 * Step 6) INTEGRATE, started by {@link IntegrationPanel} with the settings it read: loads the
 * selected lights marked for integration (registered and normalized, through {@link FrameLoader}),
 * stacks them with {@link IntegrationTask}, fills the drizzle holes ({@link IntegrationWorker}),
 * and saves the stack and its rejection, weight and normalization maps in the integration
 * directory. The saved files are added to the frame list.
 */
public class IntegrationWorker2 extends SwingWorker<Object[], Object> {

    final IntegrationPanel owner;

    public IntegrationWorker2(IntegrationPanel owner) {
        this.owner = owner;
    }

    private void report(String line) {
        ConsolePanel.writeLine(line);
        IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, line, null, 0, 0);
        IntegrationPanel.progressMonitor.setStatus(line);
    }

    @Override
    protected Object[] doInBackground() throws InterruptedException {
        IntegrationPanel.integrationStarted = true;
        IntegrationPanel.integrationFinished = false;
        IntegrationPanel.integrationFailed = false;
        if (owner.integrationAborted || owner.integrationCancelled || !owner.lightsAvailable) {
            return null;
        }
        // waits for the normalization that the panel started before it, then for the frame list it reloads and the
        // lights-to-stack pass that marks the lights to integrate
        while (!NormalizationPanel.overrideA || AstroPixelProcessor.primaryExecutor.getQueue().size() > 0) {
            Thread.sleep(100);
        }
        Thread.sleep(100);
        while (FrameListUpdater.isRunning || !FrameListPanel.enabled || FrameListPanel.getCount() != 0 || LightsToStackWorker.running) {
            Thread.sleep(100);
        }
        if (NormalizationPanel.overrideB) {
            return null;
        }
        IntegrationPanel.progressMonitor = new ProgressDialog(AstroPixelProcessor.mainFrame, "6) INTEGRATE",
                "6) INTEGRATE: integrating lights...", true, AstroPixelProcessor.progressIcon);
        setProgress(1);
        report("6) INTEGRATE: starting...");

        // the lights to stack: selected, registered lights that the lights % slider marked for integration
        double[][][] matrices = FrameRegistrar.computeProjectionMatrices((float) owner.integrationScale);
        Object[][] lightsCopy = MatrixUtils2.copyObjectArray2D(MainWindow.frameTable);
        Object[][] flagsCopy = MatrixUtils2.copyObjectArray2D(MainWindow.starResults);
        Object[][][] registeredCopy = MatrixUtils2.copyObjectArray3D(MainWindow.registrationTarget);
        Object[] configCopy = MatrixUtils2.copyObjectArray(MainWindow.normalizationResults);
        ArrayList<Integer> rows = new ArrayList<>();
        for (int idx = 0; idx < lightsCopy.length; idx++) {
            if (((String) lightsCopy[idx][1]).contains(AstroPixelProcessor.frameTypes[0]) && ((boolean) lightsCopy[idx][0])
                    && ((boolean) flagsCopy[idx][6]) && ((boolean) registeredCopy[idx][0][4])
                    && ((String) lightsCopy[idx][13]).contains(MainWindow.stackMark)) {
                rows.add(idx);
            }
        }
        if (rows.isEmpty()) {
            report("6) INTEGRATE: no lights marked for integration");
            return null;
        }
        // in multi-channel or multi-session mode each channel's or session's lights are stacked apart, as the
        // integrate tab's channel and session boxes say (per channel or session, all together, or both)
        ArrayList<ArrayList<Integer>> groups = new ArrayList<>();
        ArrayList<String> keys = new ArrayList<>();
        boolean perChannel = MainWindow.stackKeys != null && !owner.multiChannelChoice.equals(AstroPixelProcessor.channelIntegrationOptions[1]);
        boolean perSession = AstroPixelProcessor.multiSessionCheckBox.isSelected() && !owner.multiSessionChoice.equals(AstroPixelProcessor.sessionIntegrationOptions[1]);
        for (int idx : perChannel || perSession ? rows : new ArrayList<Integer>()) {
            File light = (File) lightsCopy[idx][2];
            String key = (perChannel ? MainWindow.filterLabelFor(light, MainWindow.secondaryRows) : "")
                    + (perSession ? " " + MainWindow.sessionLabelFor(light, MainWindow.secondaryRows) : "");
            if (!keys.contains(key)) {
                keys.add(key);
                groups.add(new ArrayList<>());
            }
            groups.get(keys.indexOf(key)).add(idx);
        }
        if (groups.isEmpty() || owner.multiChannelChoice.equals(AstroPixelProcessor.channelIntegrationOptions[2])
                || owner.multiSessionChoice.equals(AstroPixelProcessor.sessionIntegrationOptions[2])) {
            groups.add(rows);
            keys.add(null);
        }
        ArrayList<Object> saved = new ArrayList<>();
        for (int g = 0; g < groups.size(); g++) {
            Object[] stack = integrate(groups.get(g), keys.get(g), lightsCopy, registeredCopy, configCopy, matrices);
            if (stack == null) {
                return null;
            }
            saved.addAll(java.util.Arrays.asList(stack));
        }
        return saved.toArray();
    }

    /** Stacks the given lights and saves the stack and its maps, named with the channel or session key when there is one. */
    private Object[] integrate(ArrayList<Integer> rows, String key, Object[][] lightsCopy, Object[][][] registeredCopy, Object[] configCopy,
            double[][][] matrices) {
        String prefix = key == null ? owner.sanitizedObjectName : owner.sanitizedObjectName + "-" + key.trim().replace(' ', '-');
        report("6) INTEGRATE: " + rows.size() + " lights to integrate, creating image loaders...");

        String projection = AstroPixelProcessor.projectionComboBox.getItemAt(AstroPixelProcessor.projectionComboBox.getSelectedIndex());
        // the lights are normalized with the normalize tab's method and scale estimator, as the normalized frame saver loads them
        String scaleMethod = AstroPixelProcessor.scaleMethodComboBox.getItemAt(AstroPixelProcessor.scaleMethodComboBox.getSelectedIndex());
        // the reference frame supplies the local normalization reference
        int referenceIndex = 0;
        for (int i = 0; i < rows.size(); i++) {
            if (((String) lightsCopy[rows.get(i)][13]).contains(MainWindow.referenceMark)) {
                referenceIndex = i;
            }
        }
        // drizzle (droplet size and kernel of the tab) and multi-band blending (its blend width) per frame as it is aligned
        String drizzleKernel = AstroPixelProcessor.drizzleKernelComboBox.getItemAt(AstroPixelProcessor.drizzleKernelComboBox.getSelectedIndex());
        FrameLoader[] loaders = new FrameLoader[rows.size()];
        for (int i = 0; i < loaders.length; i++) {
            int idx = rows.get(i);
            File lightFile = (File) lightsCopy[idx][2];
            // calibration masters recorded for this light
            boolean useBias = false, useDark = false, useFlat = false, useBadPixelMap = false, scaleDark = false;
            File bias = null, dark = null, flat = null, badPixelMap = null;
            String biasName = null, darkName = null, flatName = null, badPixelMapName = null;
            double[] darkScale = null;
            Object[] calDetails = LightFrameCalibrator.findCalibrationDetails(lightFile);
            if (calDetails != null) {
                if (calDetails[1] != null) {
                    bias = (File) calDetails[1];
                    biasName = (String) calDetails[2];
                    useBias = true;
                }
                if (calDetails[3] != null) {
                    dark = (File) calDetails[3];
                    darkName = (String) calDetails[4];
                    scaleDark = (boolean) calDetails[9];
                    darkScale = (double[]) calDetails[10];
                    useDark = true;
                }
                if (calDetails[5] != null) {
                    flat = (File) calDetails[5];
                    flatName = (String) calDetails[6];
                    useFlat = true;
                }
                if (calDetails[7] != null) {
                    badPixelMap = (File) calDetails[7];
                    badPixelMapName = (String) calDetails[8];
                    useBadPixelMap = true;
                }
            }
            int registrationRow = 0;
            for (int row = 0; row < registeredCopy.length; row++) {
                if ((File) registeredCopy[row][0][3] == lightFile) {
                    registrationRow = row;
                }
            }
            loaders[i] = new FrameLoader((String) lightsCopy[idx][19], "linearImage", false, lightFile, owner.redScale,
                    owner.greenScale, owner.blueScale, owner.useMultiChannelOption, owner.demosaicAlgorithm, owner.rejectionAlgorithm,
                    owner.useNoiseReduction, false, useDark, dark, darkName, useBadPixelMap, badPixelMap, badPixelMapName, useBias, bias,
                    biasName, useFlat, flat, flatName, true, registeredCopy, registrationRow, configCopy, owner.normalizationMethod,
                    scaleMethod, true, owner.drizzleMode, owner.bayerDrizzleMode, (float) owner.pixelFraction, owner.dropSizeValue, drizzleKernel, true, MainWindow.noBlurString,
                    owner.compositionChoice, owner.debayerChoice, projection, "getStackCompositionString", owner.useCalibration, owner.calibrationValue,
                    AstroPixelProcessor.frameTypes[0], scaleDark, darkScale, owner.useBayerDrizzle, matrices[0], matrices[1],
                    owner.useWeightOption, owner.dropletSize, owner.useSuperPixel, owner.kernelSize, owner.useScaleOption,
                    owner.integrationScale, owner.useHighQualityOption);
        }
        AlignmentTask.cachedComposition = null;
        if (isCancelled()) {
            return null;
        }
        setProgress(5);

        // rejection filter with kappa low and high, local normalization rejection and diffraction protection as the tab sets them
        String diffractionProtection = AstroPixelProcessor.diffractionProtectionComboBox.getItemAt(
                AstroPixelProcessor.diffractionProtectionComboBox.getSelectedIndex());
        IntegrationTask task = new IntegrationTask(loaders, false, null, owner.stackingMethod, owner.drizzleMode,
                owner.lowSigma, owner.highSigma, owner.useLocalNormalization, diffractionProtection, AstroPixelProcessor.frameTypes[0],
                owner.colorCombination, owner.weightingMode, frameWeights(rows, lightsCopy, configCopy, owner.weightingMode), owner.bayerDrizzleMode, owner.useOutlierOption,
                owner.useDrizzleWeights, AstroPixelProcessor.createNormalizationMapCheckBox.isSelected(), owner.useLocalNormalizationCorrection, referenceIndex, owner.lncDegreeChoice,
                owner.lncIterationCount, projection, false, null, false, null, owner.calibrationValue);
        Future future = AstroPixelProcessor.secondaryExecutor.submit(task);
        Object[] result = null;
        try {
            while (!future.isDone()) {
                // once the first frame is read, the stack, one frame at a time on disk, needs about the size of all
                // frames; the engine goes on when that is known
                if (task.processed && !task.showProgress) {
                    owner.offsetValue = task.getByteSizeGb() * loaders.length;
                    SwingUtilities.invokeLater(new FreeSpaceLabelUpdater(this));
                    task.showProgress = true;
                }
                if (IntegrationPanel.progressMonitor.isCancelled()) {
                    cancel(true);
                }
                if (isCancelled()) {
                    task.setCancelled(true);
                    future.cancel(true);
                    return null;
                }
                setProgress(Math.max(5, Math.min(90, task.progressListener.getProgress())));
                Thread.sleep(100L);
            }
            result = (Object[]) future.get();
        } catch (InterruptedException | CancellationException e) {
            return null;
        } catch (ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, "IntegrationTask");
            return null;
        }
        if (result == null) {
            return null;
        }
        SwingUtilities.invokeLater(new FreeSpaceLabelRefresher(this));

        // drizzle leaves holes where no droplet fell
        if (owner.drizzleMode) {
            report("6) INTEGRATE: filling drizzle holes...");
            IntegrationWorker holeFiller = new IntegrationWorker(result);
            holeFiller.run();
            try {
                result = (Object[]) holeFiller.get();
            } catch (InterruptedException | ExecutionException | CancellationException e) {
                return null;
            }
        }
        setProgress(92);

        // the stack and its maps, each saved in the integration directory
        ArrayList<Object[]> images = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        // the frame type each is saved as
        ArrayList<String> types = new ArrayList<>();
        images.add(result);
        names.add(prefix + "-" + loaders.length + "-lights-integration");
        types.add(AstroPixelProcessor.frameTypes[10]);
        if (IntegrationTask.rejectionFileMapper != null) {
            images.add(withImage(result, ImageFactory.createByteImage()));
            names.add(prefix + "-rejection-map");
            types.add(AstroPixelProcessor.frameTypes[13]);
        }
        if (IntegrationTask.sharedBufferB != null) {
            images.add(withImage(result, ImageFactory.createSecondByteImage()));
            names.add(prefix + "-weight-map");
            types.add(AstroPixelProcessor.frameTypes[15]);
        }
        if (IntegrationTask.normalizationFileMapper != null) {
            images.add(withImage(result, ImageFactory.createFloatImage()));
            names.add(prefix + "-normalization-map");
            types.add(AstroPixelProcessor.frameTypes[14]);
        }
        File directory = IntegrationPanel.integrationSourceDirectory != null ? IntegrationPanel.integrationSourceDirectory
                : IntegrationPanel.saveDirectory;
        Object[] saved = new Object[images.size()];
        for (int i = 0; i < saved.length; i++) {
            Object[] image = images.get(i);
            Header header = (Header) image[51];
            // saved as they are (no bit depth conversion), with no profile, without asking
            ImageSaverWorker saver = new ImageSaverWorker(false, true, false, directory, false, names.get(i), false, "FITS", false,
                    null, false, 100, false, "no profile/linear data", false, 72, true, image, types.get(i), "no", "",
                    (String) image[20], (double) image[17], (String) image[19], (double) image[18], null, null, null, null, null, null,
                    null, null, null, null, null, null, (String[]) image[43], (String[]) image[44], null, true, false, header);
            saver.addPropertyChangeListener(saver);
            saver.run();
            try {
                saved[i] = saver.get();
                directory = ((File) saved[i]).getParentFile();
                report("6) INTEGRATE: saved " + saved[i]);
            } catch (InterruptedException | ExecutionException | CancellationException e) {
                report("6) INTEGRATE: saving " + names.get(i) + " failed");
                saver.removePropertyChangeListener(saver);
                return null;
            }
            saver.removePropertyChangeListener(saver);
        }
        // the stack is shown in the viewer once the frame list holds it (LightsToStackWorker)
        IntegrationPanel.saveDirectory = (File) saved[0];
        IntegrationPanel.clearSaveDirectory = saved[0] != null;
        setProgress(100);
        return saved;
    }

    /**
     * The weight of each light in the tab's weights mode, from the measures the normalize step leaves per frame (quality,
     * SNR and noise per band, the star sizes) and the exposure in the frame list: the best light 100, as the engine
     * multiplies them with the per-pixel blend weights (0 to 100) and reads 10000 as a full weight in its weight map.
     */
    static short[] frameWeights(ArrayList<Integer> rows, Object[][] lights, Object[] normalization, String mode) {
        double[] weights = new double[rows.size()];
        double max = 0;
        Object[][] quality = normalization == null ? null : (Object[][]) normalization[1];
        for (int i = 0; i < weights.length; i++) {
            Object[] measures = quality == null ? null : (Object[]) quality[rows.get(i)][0];
            weights[i] = 1;
            if (mode.equals(AstroPixelProcessor.weightOptions[1]) && lights[rows.get(i)][4] instanceof Double exposure) {
                weights[i] = Math.sqrt(exposure);
            } else if (measures == null) {
                weights[i] = 1;
            } else if (mode.equals(AstroPixelProcessor.weightOptions[2])) {
                weights[i] = (double) measures[0];
            } else if (mode.equals(AstroPixelProcessor.weightOptions[3])) {
                weights[i] = Statistics.mean((double[]) measures[3]);
            } else if (mode.equals(AstroPixelProcessor.weightOptions[4])) {
                double noise = Statistics.mean((double[]) measures[4]);
                weights[i] = 1 / (noise * noise);
            } else if (mode.equals(AstroPixelProcessor.weightOptions[5]) && measures[1] instanceof double[] starSizes) {
                weights[i] = PairStats.normalizedRatio(starSizes);
            }
            max = Math.max(max, weights[i]);
        }
        short[] frameWeights = new short[weights.length];
        for (int i = 0; i < weights.length; i++) {
            frameWeights[i] = (short) Math.max(1, Math.round(100 * weights[i] / max));
        }
        return frameWeights;
    }

    // a copy of the integration result that holds another image, so it is saved with the same details
    private static Object[] withImage(Object[] result, BufferedImage image) {
        Object[] copy = result.clone();
        copy[1] = image;
        return copy;
    }

    @Override
    protected void done() {
        Object[] saved = null;
        try {
            saved = get();
        } catch (ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, "IntegrationWorker2");
            saved = null;
        } catch (InterruptedException | CancellationException e) {
            saved = null;
        }
        IntegrationPanel.integrationFinished = true;
        IntegrationPanel.integrationFailed = saved == null;
        ConsolePanel.writeLine(saved == null ? "6) INTEGRATE: integration was not completed" : "6) INTEGRATE: finished");
        if (IntegrationPanel.progressMonitor != null) {
            IntegrationPanel.progressMonitor.close();
        }
        // the frame list's lights-to-stack pass then loads the stack into the viewer
        LightsToStackWorker.integrateOnDone = saved != null;
        File[] files = new File[saved == null ? 0 : saved.length];
        for (int i = 0; i < files.length; i++) {
            files[i] = (File) saved[i];
        }
        FrameListUpdater updater = new FrameListUpdater(false, files.length == 0 ? null : files,
                files.length == 0 ? null : AstroPixelProcessor.frameTypes[4], owner.integrationSucceeded, false, false, true, null, null, false);
        updater.addPropertyChangeListener(updater);
        AstroPixelProcessor.primaryExecutor.submit(updater);
    }
}
