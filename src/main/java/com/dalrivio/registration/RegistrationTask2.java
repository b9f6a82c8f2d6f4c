package com.dalrivio.registration;

import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.frameDetails.FrameListUpdater;
import com.dalrivio.transformations.HomographyEstimator;
import com.dalrivio.transformations.TransformationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Step 4: registers every selected light that has star analysis results onto the reference
 * frame. The reference frame's star patterns are built once (RegistrationTask), every other
 * frame is matched against them, and a projective transformation is fitted to the matched
 * stars. The result is the registration table in MainWindow.registrationTarget: one row per
 * frame table row, laid out as RegistrationPanel.transformationObjectLength slots {frame
 * positions, reference positions, reference or register mark, file, registered, RMS or "ref",
 * width, height, forward transformation, inverse transformation, ..., file}.
 */
public class RegistrationTask2 extends SwingWorker<Object, Object> {

    final RegistrationPanel panel;

    public RegistrationTask2(RegistrationPanel panel) {
        this.panel = panel;
    }

    @Override
    protected Object doInBackground() {
        RegistrationPanel.registrationStarted = true;
        RegistrationPanel.registrationInProgress = true;
        SwingUtilities.invokeLater(new DisableButtonTask(this));
        SwingUtilities.invokeLater(new ShowStatusLabel(this));
        panel.selectedRegistrationMode = panel.registrationModel;

        Object[][] frames = MainWindow.frameTable;
        Object[][] stars = MainWindow.starResults;
        if (frames == null || stars == null) {
            RegistrationPanel.registrationFailed = true;
            return null;
        }
        ArrayList<Integer> lights = new ArrayList<>();
        int reference = -1;
        float bestQuality = -Float.MAX_VALUE;
        int fewestStars = Integer.MAX_VALUE;
        for (int i = 0; i < frames.length && i < stars.length; i++) {
            if (((String) frames[i][1]).contains(AstroPixelProcessor.frameTypes[0]) && (Boolean) frames[i][0]
                    && stars[i] != null && (Boolean) stars[i][6] && !Boolean.TRUE.equals(stars[i][8])) {
                lights.add(i);
                fewestStars = Math.min(fewestStars, (Integer) stars[i][0]);
                if (frames[i][2].equals(MainWindow.referenceFile)) {
                    reference = i;
                    bestQuality = Float.MAX_VALUE;
                } else if ((Float) stars[i][1] > bestQuality) {
                    bestQuality = (Float) stars[i][1];
                    reference = i;
                }
            }
        }
        if (reference < 0) {
            RegistrationPanel.registrationFailed = true;
            return null;
        }
        File referenceFile = (File) frames[reference][2];
        ConsolePanel.writeLine("4) REGISTER: reference frame " + referenceFile.getName());

        // the pattern follows the smallest star count, as in the channel aligner
        String pattern = fewestStars < 250 ? RegistrationDescriptorCreator.triangleDescriptorsString
                : fewestStars < 6000 ? RegistrationDescriptorCreator.quadrilateralDescriptorsString
                : RegistrationDescriptorCreator.pentagonDescriptorsString;
        boolean registrationOff = AstroPixelProcessor.registrationModeNames.length > 3
                && panel.registrationModel.equals(AstroPixelProcessor.registrationModeNames[3]);

        Object descriptors = null;
        if (!registrationOff) {
            descriptors = runTask(new RegistrationTask(stars[reference], true, null, null, null, null, null, null, null, null,
                    false, pattern, referenceFile.getName(), referenceFile.getName(), false));
            if (descriptors == null) {
                RegistrationPanel.registrationFailed = true;
                return null;
            }
        }

        int referenceWidth = (Integer) stars[reference][4];
        int referenceHeight = (Integer) stars[reference][5];
        Object[][][] table = new Object[frames.length][1][];
        for (int i = 0; i < frames.length; i++) {
            Object[] row = new Object[RegistrationPanel.transformationObjectLength];
            row[2] = RegistrationPanel.notRegisteredString;
            row[3] = frames[i][2];
            row[4] = false;
            row[6] = 0;
            row[7] = 0;
            row[15] = frames[i][2];
            table[i][0] = row;
        }
        double sumRms = 0;
        int registered = 0;
        for (int k = 0; k < lights.size(); k++) {
            if (isCancelled()) {
                return null;
            }
            int frame = lights.get(k);
            Object[] row = table[frame][0];
            row[6] = stars[frame][4];
            row[7] = stars[frame][5];
            // quality score, shift and matched star count, as the frame list and the reference choice read them
            row[12] = (double) (Float) stars[frame][1];
            row[13] = new double[] {0, 0};
            row[14] = stars[frame][0];
            double[][] homography = MatrixUtils2.identity(3);
            if (frame == reference || registrationOff) {
                row[2] = frame == reference ? RegistrationPanel.referenceFrameString : RegistrationPanel.registerFrameString;
                row[5] = frame == reference ? RegistrationPanel.refRMSString : RegistrationPanel.noRegistrationModeRMSString;
            } else {
                File file = (File) frames[frame][2];
                Object result = runTask(new RegistrationTask(stars[frame], false, null, null, null, null, null, null, null,
                        (Object[]) descriptors, false, pattern, file.getName(), referenceFile.getName(), false));
                if (result == null || !Boolean.TRUE.equals(((Object[]) result)[4])) {
                    ConsolePanel.writeLine("4) REGISTER: could not register " + file.getName());
                    continue;
                }
                double[][] framePositions = (double[][]) ((Object[]) result)[0];
                double[][] referencePositions = (double[][]) ((Object[]) result)[1];
                if (!HomographyEstimator.estimateHomography(framePositions, referencePositions, homography, null, null, null, new double[8])) {
                    ConsolePanel.writeLine("4) REGISTER: could not register " + file.getName());
                    continue;
                }
                double[][] projected = new double[framePositions.length][2];
                for (int p = 0; p < framePositions.length; p++) {
                    HomographyEstimator.projectPoint(homography, framePositions[p], projected[p]);
                }
                double rms = TransformationUtils.computeRmsErrorPairs(projected, referencePositions);
                sumRms += rms;
                registered++;
                row[0] = framePositions;
                row[1] = referencePositions;
                row[2] = RegistrationPanel.registerFrameString;
                row[5] = AstroPixelProcessor.rmsFormat.format(rms);
                row[13] = new double[] {homography[0][2], homography[1][2]};
                row[14] = framePositions.length;
                ConsolePanel.writeLine("4) REGISTER: " + file.getName() + ": " + framePositions.length + " stars, RMS " + row[5]);
            }
            row[4] = true;
            row[8] = transformation(homography, referenceWidth, referenceHeight);
            row[9] = transformation(MatrixUtils2.invert(homography), referenceWidth, referenceHeight);
            ((Object[]) row[8])[14] = panel.registrationModel;
            SwingUtilities.invokeLater(new FrameStatusUpdater(this, k + 1, lights.size()));
            setProgress(Math.min(100, (int) (100.0 * (k + 1) / lights.size())));
        }
        panel.sumRms = sumRms;
        if (registered > 0) {
            ConsolePanel.writeLine("4) REGISTER: average RMS " + AstroPixelProcessor.rmsFormat.format(sumRms / registered));
        }
        MainWindow.registrationTarget = table;
        MainWindow.registrationReference = referenceFile;
        return table;
    }

    /** A projective transformation entry as TransformationBuilder reads it. */
    private static Object[] transformation(double[][] homography, int referenceWidth, int referenceHeight) {
        Object[] transformation = new Object[RegistrationPanel.transformationObjectLength];
        transformation[0] = TransformationUtils.projectiveTransformation;
        transformation[1] = referenceWidth;
        transformation[2] = referenceHeight;
        transformation[4] = homography;
        return transformation;
    }

    /** Runs a descriptor task on the primary executor and waits for its result. */
    private Object runTask(RegistrationTask task) {
        AstroPixelProcessor.primaryExecutor.execute(task);
        try {
            return task.get();
        } catch (InterruptedException | CancellationException e) {
            task.cancel(true);
            return null;
        } catch (ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, "RegistrationTask");
            return null;
        }
    }

    @Override
    protected void done() {
        RegistrationPanel.registrationInProgress = false;
        SwingUtilities.invokeLater(new EnableButtonTask(this));
        SwingUtilities.invokeLater(new ResetControlsTask(this));
        SwingUtilities.invokeLater(new ViewRefresherTask(this));
        try {
            if (get() == null) {
                RegistrationPanel.registrationFailed = true;
            } else {
                RegistrationPanel.updateResultLabels();
            }
        } catch (InterruptedException | CancellationException e) {
            RegistrationPanel.registrationFailed = true;
        } catch (ExecutionException e) {
            RegistrationPanel.registrationFailed = true;
            ModuleErrorDialog.showModuleError(e, "RegistrationTask2");
        }
        // as star analysis does on every outcome: reload the frame list, close the monitor, show the end
        FrameListUpdater loadFrameList = new FrameListUpdater(false, null, null, panel.dynamicDistortionEnabled, false, false, true, null, null, false);
        loadFrameList.addPropertyChangeListener(loadFrameList);
        AstroPixelProcessor.primaryExecutor.submit(loadFrameList);
        RegistrationPanel.progressMonitor.close();
        MainWindow.showStatus("4) REGISTER: finished...");
        if (!RegistrationPanel.registrationFailed && AstroPixelProcessor.registeredScaleComboBox.getItemCount() > 0) {
            new FieldOfViewWorker(MainWindow.registrationTarget,
                    (Float) AstroPixelProcessor.registeredScaleComboBox.getItemAt(AstroPixelProcessor.registeredScaleComboBox.getSelectedIndex())).execute();
        }
    }
}
