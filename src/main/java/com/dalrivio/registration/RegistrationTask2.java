package com.dalrivio.registration;

import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.frameDetails.FrameListPanel;
import com.dalrivio.frameDetails.FrameListUpdater;
import com.dalrivio.previewFilter.PreviewFilter;
import com.dalrivio.starAnalysis.StarAnalysisPanel;
import com.dalrivio.algebra.MatrixOperations;
import com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionMath;
import com.dalrivio.registrationMultipleView.CalibratedProjectiveMosaicWorker;
import com.dalrivio.registrationMultipleView.MosaicRegistrationTask;
import com.dalrivio.registrationMultipleView.ProjectiveMosaicDdcTask;
import com.dalrivio.registrationMultipleView.ProjectiveNormalDdcWorker;
import com.dalrivio.registrationMultipleView.TwoCameraCalibrationWorker;
import com.dalrivio.transformations.HomographyEstimator;
import com.dalrivio.transformations.ForwardMapping;
import com.dalrivio.transformations.TransformationBuilder;
import com.dalrivio.transformations.TransformationUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Step 4: registers every selected light that has star analysis results onto the reference
 * frame. The reference frame's star patterns are built once (RegistrationTask), every other
 * frame is matched against them (in mosaic mode every frame against every other), and a
 * projective transformation is fitted to the matched stars. The tab's model then decides the
 * rest: with dynamic distortion correction, ProjectiveNormalDdcWorker (normal mode) or
 * ProjectiveMosaicDdcTask (mosaic mode) add the distortion models; the calibrated projective
 * model calibrates the cameras (TwoCameraCalibrationWorker) and fits the mosaic
 * (CalibratedProjectiveMosaicWorker); mosaic mode without distortion correction fits the
 * homographies of all matched pairs at once (MosaicRegistrationTask). The result is the registration table in MainWindow.registrationTarget: one row per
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
    protected Object doInBackground() throws InterruptedException {
        if (panel.distortionPromptDeclined) {
            return null;
        }
        // waits for the star analysis that the panel started before it, then for the frame list it reloads
        while (!StarAnalysisPanel.skipRegistration || AstroPixelProcessor.primaryExecutor.getQueue().size() > 0) {
            Thread.sleep(100);
        }
        Thread.sleep(100);
        while (FrameListUpdater.isRunning || !FrameListPanel.enabled || FrameListPanel.getCount() != 0) {
            Thread.sleep(100);
        }
        if (StarAnalysisPanel.analysisFailed) {
            return null;
        }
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

        // the tab's pattern recognition; automatic follows the smallest star count, as in the channel aligner
        String pattern = (String) AstroPixelProcessor.descriptorComboBox.getSelectedItem();
        if (RegistrationDescriptorCreator.automaticDescriptorString.equals(pattern)) {
            pattern = fewestStars < 250 ? RegistrationDescriptorCreator.triangleDescriptorsString
                    : fewestStars < 6000 ? RegistrationDescriptorCreator.quadrilateralDescriptorsString
                    : RegistrationDescriptorCreator.pentagonDescriptorsString;
        }
        boolean registrationOff = AstroPixelProcessor.registrationModeNames.length > 3
                && panel.registrationModel.equals(AstroPixelProcessor.registrationModeNames[3]);

        boolean mosaic = panel.registrationModel.equals(AstroPixelProcessor.registrationModeNames[1]);
        boolean calibrated = !registrationOff && panel.distortionCorrectionOn
                && AstroPixelProcessor.registrationModels[1].equals(panel.distortionProfile);
        boolean distortionCorrection = !registrationOff && panel.distortionCorrectionOn;

        Object[] descriptors = new Object[frames.length];
        if (!registrationOff) {
            descriptors[reference] = runTask(new RegistrationTask(stars[reference], true, null, null, null, null, null, null, null, null,
                    false, pattern, referenceFile.getName(), referenceFile.getName(), false));
            if (descriptors[reference] == null) {
                RegistrationPanel.registrationFailed = true;
                return null;
            }
        }

        int referenceWidth = (Integer) stars[reference][4];
        int referenceHeight = (Integer) stars[reference][5];
        Object[][][] table = new Object[frames.length][1][];
        // the inputs of the distortion and mosaic workers: per frame {.., .., .., .., width, height, registered},
        // per matched pair {frame a, frame b, stars} with the stars of a and b in distortionData[a][b][0][0] and [0][1]
        Object[][] frameInfo = new Object[frames.length][7];
        Object[][][][] distortionData = new Object[frames.length][frames.length][][];
        ArrayList<int[]> registrationPairs = new ArrayList<>();
        double[][][] homographies = new double[frames.length][][]; // frame to reference
        for (int i = 0; i < frames.length; i++) {
            Object[] row = new Object[RegistrationPanel.transformationObjectLength];
            row[2] = RegistrationPanel.notRegisteredString;
            row[3] = frames[i][2];
            row[4] = false;
            // the frame list's placeholders for a frame left out: RMS, quality score, shift and matched star count
            row[5] = "N/A";
            row[6] = 0;
            row[7] = 0;
            row[12] = -1.0;
            row[13] = new double[] {-1.0, -1.0};
            row[14] = -1;
            row[15] = frames[i][2];
            table[i][0] = row;
            frameInfo[i][4] = stars.length > i && stars[i] != null ? stars[i][4] : 0;
            frameInfo[i][5] = stars.length > i && stars[i] != null ? stars[i][5] : 0;
            frameInfo[i][6] = false;
        }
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
            if (frame == reference || registrationOff) {
                homographies[frame] = MatrixUtils2.identity(3);
                frameInfo[frame][6] = true;
            } else {
                distortionData[reference][frame] = new Object[][] {{null, null, null, null, false}};
                Object[] match = match(stars[frame], descriptors[reference], pattern, frame, reference, frames);
                if (match != null) {
                    double[][] framePositions = (double[][]) match[0];
                    homographies[frame] = (double[][]) match[2];
                    frameInfo[frame][6] = true;
                    registrationPairs.add(new int[] {reference, frame, framePositions.length});
                    distortionData[reference][frame][0] = new Object[] {match[1], framePositions, null, null, true};
                    row[0] = framePositions;
                    row[1] = match[1];
                }
            }
            SwingUtilities.invokeLater(new FrameStatusUpdater(this, k + 1, lights.size()));
            setProgress(Math.min(100, (int) (100.0 * (k + 1) / lights.size() / (mosaic ? 2 : 1))));
        }
        if (mosaic && !registrationOff) {
            // every light is matched with every other light; a light that does not overlap the reference
            // gets its first homography through a light that does
            for (int a = 0; a < lights.size(); a++) {
                int other = lights.get(a);
                if (other == reference || isCancelled()) {
                    continue;
                }
                for (int b = a + 1; b < lights.size(); b++) {
                    int frame = lights.get(b);
                    if (frame == reference) {
                        continue;
                    }
                    if (descriptors[other] == null) {
                        File file = (File) frames[other][2];
                        descriptors[other] = runTask(new RegistrationTask(stars[other], true, null, null, null, null, null, null, null, null,
                                false, pattern, file.getName(), file.getName(), false));
                    }
                    Object[] match = match(stars[frame], descriptors[other], pattern, frame, other, frames);
                    if (match == null) {
                        continue;
                    }
                    registrationPairs.add(new int[] {other, frame, ((double[][]) match[0]).length});
                    distortionData[other][frame] = new Object[][] {{match[1], match[0], null, null, true}};
                    int known = homographies[other] != null ? other : homographies[frame] != null ? frame : -1;
                    if (known >= 0 && homographies[known == other ? frame : other] == null) {
                        double[][] step = known == other ? (double[][]) match[2] : MatrixUtils2.invert((double[][]) match[2]);
                        homographies[known == other ? frame : other] = MatrixOperations.multiply(homographies[known], step);
                        frameInfo[known == other ? frame : other][6] = true;
                    }
                }
                setProgress(Math.min(100, 50 + (int) (50.0 * (a + 1) / lights.size())));
            }
        }

        Object[] transformations = new Object[frames.length];
        for (int frame : lights) {
            if (homographies[frame] != null) {
                transformations[frame] = transformation(homographies[frame], referenceWidth, referenceHeight);
            }
        }
        int[][] pairs = registrationPairs.toArray(new int[0][]);
        if (calibrated && !registrationPairs.isEmpty()) {
            ConsolePanel.writeLine("4) REGISTER: calibrated projective registration model");
            Object[][] transformPairs = FrameRegistrar.buildTransformPairs(FrameRegistrar.selectFramePairs(pairs, 8), distortionData, frameInfo, reference);
            for (int frame = 0; frame < frames.length; frame++) {
                if (homographies[frame] == null) {
                    homographies[frame] = MatrixUtils2.identity(3);
                }
            }
            Object[] calibration = (Object[]) runWorker(new TwoCameraCalibrationWorker(transformPairs, reference, homographies));
            for (int frame : calibration == null ? new ArrayList<Integer>() : lights) {
                // the fit starts every light from the one camera of the lights (the reference's), each pair's own focal length search
                // being too loose on a narrow field; the rotation is the light's homography through that camera
                double[][] camera = ((double[][][]) calibration[1])[reference];
                ((double[][][]) calibration[1])[frame] = camera;
                ((double[][][]) calibration[2])[frame] = MatrixOperations.multiply(MatrixUtils2.invert(camera), MatrixOperations.multiply(homographies[frame], camera));
            }
            Object[] result = calibration == null ? null : (Object[]) runWorker(new CalibratedProjectiveMosaicWorker(transformPairs, frames, frameInfo, reference,
                    (double[][][]) calibration[1], (double[][][]) calibration[2], (double[][]) calibration[0]));
            if (result == null) {
                return null;
            }
            double[][][] cameraMatrices = (double[][][]) result[0];
            double[][] distortionParams = (double[][]) result[1];
            double[][][] rotationMatrices = (double[][][]) result[5];
            double[][] referenceCamera = cameraMatrices[reference];
            for (int frame : lights) {
                if (transformations[frame] == null || distortionParams[frame] == null) {
                    continue;
                }
                // pixel to camera ray through the one camera of the lights (the reference camera), rotation into the reference camera, reference camera to pixels
                Object[] transformation = (Object[]) transformations[frame];
                transformation[0] = TransformationUtils.calibratedProjectiveTransformationWithRadialUndistortion;
                transformation[3] = distortionParams[frame];
                transformation[9] = MatrixUtils2.invert(referenceCamera);
                transformation[10] = rotationMatrices[frame];
                transformation[11] = referenceCamera;
                transformation[12] = referenceCamera[0][0] * TransformationUtils.degreesToRadians;
                transformation[4] = MatrixOperations.multiply(referenceCamera, MatrixOperations.multiply(rotationMatrices[frame], (double[][]) transformation[9]));
            }
        } else if (mosaic && distortionCorrection && !registrationPairs.isEmpty()) {
            double[][][] referenceToFrame = new double[frames.length][][];
            for (int frame = 0; frame < frames.length; frame++) {
                referenceToFrame[frame] = homographies[frame] == null ? null : MatrixUtils2.invert(homographies[frame]);
            }
            Object[] result = (Object[]) runWorker(new ProjectiveMosaicDdcTask(pairs, frames, frameInfo, distortionData, reference, referenceToFrame));
            if (result == null) {
                return null;
            }
            double[][] distortionParams = (double[][]) result[1];
            double[][][] registered = (double[][][]) result[2];
            for (int frame : lights) {
                if (transformations[frame] != null && distortionParams[frame] != null) {
                    Object[] transformation = (Object[]) transformations[frame];
                    transformation[0] = TransformationUtils.projectiveTransformationWithRadialUndistortion;
                    transformation[3] = distortionParams[frame];
                    if (registered[frame] != null) {
                        transformation[4] = MatrixUtils2.invert(registered[frame]);
                    }
                }
            }
        } else if (mosaic && !registrationOff && !registrationPairs.isEmpty()) {
            // mosaic without distortion correction: the homographies fitted over every matched pair at once
            double[][][] referenceToFrame = new double[frames.length][][];
            for (int frame = 0; frame < frames.length; frame++) {
                referenceToFrame[frame] = homographies[frame] == null ? null : MatrixUtils2.invert(homographies[frame]);
            }
            Object[] output = (Object[]) runWorker(new MosaicRegistrationTask(FrameRegistrar.buildTransformPairs(
                    FrameRegistrar.selectFramePairs(pairs, 8), distortionData, frameInfo, reference), reference, referenceToFrame));
            if (output == null) {
                return null;
            }
            if ((double) output[1] != 99999) {
                double[][] result = (double[][]) output[0];
                double[][][] registered = (double[][][]) output[3];
                for (int k = 0; k < result.length; k++) {
                    int frame = (int) Math.round(result[k][RadialDistortionMath.identityCoeffsShort.length]);
                    if (transformations[frame] != null && registered[k] != null) {
                        ((Object[]) transformations[frame])[4] = MatrixUtils2.invert(registered[k]);
                    }
                }
            }
        } else if (distortionCorrection && !registrationPairs.isEmpty()) {
            Object[] result = (Object[]) runWorker(new ProjectiveNormalDdcWorker(pairs, frames, frameInfo, distortionData, reference));
            if (result == null) {
                return null;
            }
            double[][] distortionParams = (double[][]) result[1];
            for (int frame : lights) {
                if (transformations[frame] != null && distortionParams[frame] != null) {
                    Object[] transformation = (Object[]) transformations[frame];
                    transformation[0] = TransformationUtils.projectiveTransformationWithRadialUndistortion;
                    transformation[3] = distortionParams[frame];
                }
            }
            // the homographies join the undistorted stars of each frame to the undistorted stars of the reference
            for (int frame : lights) {
                Object[] row = table[frame][0];
                if (frame != reference && row[0] != null && distortionParams[frame] != null) {
                    double[][] homography = new double[3][3];
                    if (HomographyEstimator.estimateHomography(undistort(distortionParams[frame], (double[][]) row[0]),
                            undistort(distortionParams[reference], (double[][]) row[1]), homography, null, null, null, new double[8])) {
                        ((Object[]) transformations[frame])[4] = homography;
                    }
                }
            }
        }

        double sumRms = 0;
        int registered = 0;
        for (int frame : lights) {
            Object[] row = table[frame][0];
            if (transformations[frame] == null) {
                ConsolePanel.writeLine("4) REGISTER: could not register " + ((File) frames[frame][2]).getName());
                continue;
            }
            row[4] = true;
            row[8] = transformations[frame];
            ((Object[]) row[8])[14] = panel.registrationModel;
            double[][] homography = (double[][]) ((Object[]) row[8])[4];
            row[9] = transformation(MatrixUtils2.invert(homography), referenceWidth, referenceHeight);
            if (TransformationUtils.calibratedProjectiveTransformationWithRadialUndistortion.equals(((Object[]) row[8])[0])) {
                // the inverse that the saved frames' resampler reads is the same model backwards: reference pixel to ray through the one camera, the rotation back, ray to light pixel, the light's inverse distortion
                Object[] forward = (Object[]) row[8], inverse = (Object[]) row[9];
                inverse[0] = forward[0];
                inverse[3] = forward[3];
                inverse[13] = forward[9];
                inverse[10] = MatrixUtils2.invert((double[][]) forward[10]);
                inverse[8] = forward[11];
                inverse[12] = forward[12];
            }
            if (frame == reference || registrationOff) {
                row[2] = frame == reference ? RegistrationPanel.referenceFrameString : RegistrationPanel.registerFrameString;
                row[5] = frame == reference ? RegistrationPanel.refRMSString : RegistrationPanel.noRegistrationModeRMSString;
            } else {
                row[2] = RegistrationPanel.registerFrameString;
                row[13] = new double[] {homography[0][2] / homography[2][2], homography[1][2] / homography[2][2]};
                double rms = 0;
                if (row[0] != null) {
                    // the matched stars of the frame and of the reference, both through their own transformation
                    rms = TransformationUtils.computeRmsErrorPairs(map((Object[]) row[8], (double[][]) row[0]),
                            map((Object[]) transformations[reference], (double[][]) row[1]));
                    row[14] = ((double[][]) row[0]).length;
                }
                sumRms += rms;
                registered++;
                row[5] = AstroPixelProcessor.rmsFormat.format(rms);
                ConsolePanel.writeLine("4) REGISTER: " + ((File) frames[frame][2]).getName() + ": " + row[14] + " stars, RMS " + row[5]);
            }
        }
        panel.sumRms = sumRms;
        if (registered > 0) {
            ConsolePanel.writeLine("4) REGISTER: average RMS " + AstroPixelProcessor.rmsFormat.format(sumRms / registered));
        }
        if (panel.registrationModel.equals(AstroPixelProcessor.registrationModeNames[2]) && !registerComet(table, lights, reference, frames)) {
            return null;
        }
        MainWindow.registrationTarget = table;
        MainWindow.registrationReference = referenceFile;
        return table;
    }

    /**
     * Matches the stars of a frame with the descriptors of another frame: {stars in the frame, the same
     * stars in the other frame, homography from the frame to the other frame}, or null.
     */
    private Object[] match(Object[] frameStars, Object descriptors, String pattern, int frame, int other, Object[][] frames) {
        File file = (File) frames[frame][2];
        Object result = runTask(new RegistrationTask(frameStars, false, null, null, null, null, null, null, null,
                (Object[]) descriptors, false, pattern, file.getName(), ((File) frames[other][2]).getName(), false));
        if (result == null || !Boolean.TRUE.equals(((Object[]) result)[4])) {
            return null;
        }
        double[][] framePositions = (double[][]) ((Object[]) result)[0];
        double[][] otherPositions = (double[][]) ((Object[]) result)[1];
        // the pairs that RANSAC keeps, with the distortion models when distortion correction is on
        double[][][] kept = RegistrationHypothesis.test(frameStars, MainWindow.starResults[other], framePositions, otherPositions,
                panel.distortionCorrectionOn, file.getName(), ((File) frames[other][2]).getName());
        if (kept == null) {
            return null;
        }
        framePositions = kept[0];
        otherPositions = kept[1];
        double[][] homography = new double[3][3];
        if (!HomographyEstimator.estimateHomography(framePositions, otherPositions, homography, null, null, null, new double[8])) {
            return null;
        }
        return new Object[] {framePositions, otherPositions, homography};
    }

    /**
     * Comet mode: each registered light is shown and the user clicks on the comet nucleus in it; the
     * brightest spot of the box round the click is the comet. Its offset from the comet of the reference,
     * in reference pixels, goes with every transformation at [15]: {dx, dy, found} per frame (the frame
     * list shows the comet's movement, the negated offset).
     */
    private boolean registerComet(Object[][][] table, ArrayList<Integer> lights, int reference, Object[][] frames) throws InterruptedException {
        ArrayList<Integer> registered = new ArrayList<>();
        for (int frame : lights) {
            if ((Boolean) table[frame][0][4]) {
                registered.add(frame);
            }
        }
        double[][] comet = new double[frames.length][];
        for (int k = 0; k < registered.size(); k++) {
            int frame = registered.get(k);
            PreviewFilter.finished = false;
            SwingUtilities.invokeLater(() -> {
                MainWindow.selectedFrameIndex = frame;
                MainWindow.submitImageLoad((File) frames[frame][2], String.valueOf(frames[frame][19]));
            });
            while (!PreviewFilter.finished && !isCancelled()) {
                Thread.sleep(10);
            }
            MainWindow.cometSelected = false;
            MainWindow.cometMode = true;
            MainWindow.trackingEnabled = true;
            SwingUtilities.invokeLater(new ShowClickPrompt(this, k + 1, registered.size()));
            while (!MainWindow.cometSelected && !isCancelled()) {
                Thread.sleep(10);
            }
            MainWindow.cometMode = false;
            MainWindow.trackingEnabled = false;
            if (isCancelled()) {
                return false;
            }
            // the box round the click in the frame's own data, the median its background
            BufferedImage image = (BufferedImage) PreviewFilter.imageData[1];
            int minX = Math.max(0, MainWindow.cometMinX), maxX = Math.min(image.getWidth() - 1, MainWindow.cometMaxX);
            int minY = Math.max(0, MainWindow.cometMinY), maxY = Math.min(image.getHeight() - 1, MainWindow.cometMaxY);
            double[][] box = new double[maxY - minY + 1][maxX - minX + 1];
            double[] values = new double[box.length * box[0].length];
            for (int y = 0; y < box.length; y++) {
                for (int x = 0; x < box[y].length; x++) {
                    for (int band = 0; band < image.getRaster().getNumBands(); band++) {
                        box[y][x] += image.getRaster().getSampleDouble(minX + x, minY + y, band);
                    }
                    values[y * box[y].length + x] = box[y][x];
                }
            }
            Arrays.sort(values);
            Object[] brightest = (Object[]) runWorker(new CometBrightnessAnalyserWorker(box, values[values.length / 2], minX, maxX, minY, maxY,
                    RegistrationPanel.cometProfileFilterRadius, true, 0));
            if (brightest != null && (Integer) brightest[1] >= 0) {
                comet[frame] = map((Object[]) table[frame][0][8], new double[][] {{(Integer) brightest[1], (Integer) brightest[2]}})[0];
                ConsolePanel.writeLine("4) REGISTER: " + ((File) frames[frame][2]).getName() + ": comet at " + brightest[1] + ", " + brightest[2]);
            }
        }
        Object[][] offsets = new Object[frames.length][];
        for (int frame = 0; frame < frames.length; frame++) {
            boolean found = comet[frame] != null && comet[reference] != null;
            offsets[frame] = new Object[] {found ? comet[reference][0] - comet[frame][0] : 0.0, found ? comet[reference][1] - comet[frame][1] : 0.0, found};
        }
        for (int frame : registered) {
            ((Object[]) table[frame][0][8])[15] = offsets;
        }
        return true;
    }

    /** The points through the forward mapping of a transformation entry. */
    private static double[][] map(Object[] transformation, double[][] points) {
        ForwardMapping mapping = TransformationBuilder.buildForwardMapping(transformation, TransformationUtils.rectilinearProjection,
                TransformationUtils.identityMatrix3, new double[3], false, false, 1.0, 0.0, 0.0);
        double[][] mapped = new double[points.length][2];
        for (int p = 0; p < points.length; p++) {
            mapping.apply(points[p], mapped[p]);
        }
        return mapped;
    }

    /** The points through the forward half of a distortion correction. */
    private static double[][] undistort(double[] distortionParams, double[][] points) {
        Object[] transformation = new Object[RegistrationPanel.transformationObjectLength];
        transformation[0] = TransformationUtils.radialUndistortion;
        transformation[3] = distortionParams;
        return map(transformation, points);
    }

    /** Runs a model worker on the primary executor and waits for its result. */
    private Object runWorker(SwingWorker<?, ?> worker) {
        AstroPixelProcessor.primaryExecutor.execute(worker);
        try {
            return worker.get();
        } catch (InterruptedException | CancellationException e) {
            worker.cancel(true);
            return null;
        } catch (ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, worker.getClass().getSimpleName());
            return null;
        }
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
            if (get() != null) {
                RegistrationPanel.updateResultLabels();
            } else if (!panel.distortionPromptDeclined) { // a declined prompt keeps the earlier registration
                RegistrationPanel.registrationFailed = true;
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
                    AstroPixelProcessor.registeredScaleComboBox.getItemAt(AstroPixelProcessor.registeredScaleComboBox.getSelectedIndex())).execute();
        }
        // set last, as star analysis sets skipRegistration: normalization and the registered frames' saver wait for it
        RegistrationPanel.registrationStarted = true;
    }
}
