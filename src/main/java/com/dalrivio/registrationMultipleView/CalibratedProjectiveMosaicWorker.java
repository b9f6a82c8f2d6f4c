/*
 * Calibrates cameras for a projective mosaic on a SwingWorker background thread. It first fits a
 * simple distortion model across the registration frames. Unless that fit reports 99999 or an RMS
 * below 0.35, it then runs a complex fit seeded with the simple results and keeps whichever has
 * the strictly lower RMS. The adopted coefficients, camera matrices and rotation matrices are
 * scattered into arrays indexed by frame ID, and executor tasks then build inverse undistortion
 * models: one shared model in the no-distortion path, otherwise one per flagged frame. Each stage
 * logs to the console panel and, when present, the progress monitor, and any cancellation or task
 * failure makes the worker return null.
 */
package com.dalrivio.registrationMultipleView;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.registration.RegistrationPanel;
import com.dalrivio.registrationDistortionModelling.DistortionModelTask;
import com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionMath;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.SwingWorker;

/**
 * Holds its inputs from construction and produces its result in calibrate, which doInBackground
 * calls; the array calibrate returns is what get() on this worker yields.
 */
public class CalibratedProjectiveMosaicWorker extends SwingWorker<Object[], Void> {

    /**
     * Prefix of every console line written here; calibrate copies it into s and puts it before
     * each line.
     */
    private static final String consoleStartString = "4) REGISTER: calibrated projective mosaic DDC: ";
    /**
     * Buffer for the current console text; each logging block overwrites it before writing to the
     * console panel and the progress monitor.
     */
    private String message;
    public static final int wideFieldSmallFieldSeperator = 8;
    /**
     * Rows are per registration frame; the whole array is passed to both fitters, and calibrate
     * reads column 6 as a camera matrix and column 7 as a rotation matrix.
     */
    private Object[][] registrationFrames;
    /**
     * Only its length is used: it sizes every output array and bounds the per-frame loops, so
     * indexes up to length minus one must exist in frameInfo and, in the no-distortion path, in
     * cameraMatrices and rotationMatrices.
     */
    private Object[][] mosaicFrames;
    /**
     * Per-frame metadata: column 4 is image width, column 5 image height and column 6 a Boolean
     * flag; in the distortion path, frames whose flag is false get no inverse model.
     */
    private Object[][] frameInfo;
    /**
     * Row of frameInfo for the reference frame; its size sets the shared no-distortion model, and
     * the index is also passed to both fitters.
     */
    private int referenceFrameIndex;
    /**
     * Starting camera matrices per frame; entry [0][0] is logged as focal length and [0][2],
     * [1][2] as principal point. They become the final matrices when the simple fit reports 99999.
     */
    private double[][][] cameraMatrices;
    /**
     * Starting rotation matrices per frame, passed to the simple fit and used unchanged in the
     * no-distortion path.
     */
    private double[][][] rotationMatrices;
    /**
     * Starting coefficients for the simple fit; calibrate declares a local array of the same name,
     * so inside calibrate the unqualified name means the local result array, not this field.
     */
    private double[][] distortionParameters;

    /**
     * Stores the references without copying; in the no-distortion path rows of the caller's
     * cameraMatrices and rotationMatrices end up in the result.
     */
    public CalibratedProjectiveMosaicWorker(Object[][] registrationFrames, Object[][] mosaicFrames, Object[][] frameInfo, int referenceFrameIndex, double[][][] cameraMatrices, double[][][] rotationMatrices, double[][] distortionParameters) {
        this.registrationFrames = registrationFrames;
        this.mosaicFrames = mosaicFrames;
        this.frameInfo = frameInfo;
        this.referenceFrameIndex = referenceFrameIndex;
        this.cameraMatrices = cameraMatrices;
        this.rotationMatrices = rotationMatrices;
        this.distortionParameters = distortionParameters;
    }

    /**
     * Runs the whole calibration on the calling thread, blocking on executor tasks, and returns
     * null as soon as the worker is found cancelled; otherwise it returns the six-slot array built
     * at its end.
     */
    protected Object[] calibrate() {
        if (isCancelled()) {
            return null;
        }
        double[][][] outCameraMatrices = new double[mosaicFrames.length][][];
        double[][] outInverseUndistortionParamaters = new double[mosaicFrames.length][];
        double[][][] outRotationMatrices = new double[mosaicFrames.length][][];
        // Both stay -1 in the no-distortion path, since only the branches that adopt a fit result
        // assign them.
        double rmsRegistrationErrorsFull = -1;
        int numberOfAlignmentPointsUsed = -1;

        // Read from the reference frame and used only for the shared model in the no-distortion
        // path.
        int referenceImageWidth = (int) frameInfo[referenceFrameIndex][4];
        int referenceImageHeight = (int) frameInfo[referenceFrameIndex][5];
        String s = consoleStartString;
        message = s + " Focal length (mm): the focal length in mm can be found by multiplying the focal length in pixels with the pixel size" + System.lineSeparator()
                + s + " for instance, with a focal length of 3000 pixels and pixels of 5 micron, we will have a focal length of 15000 micron, or 15mm." + System.lineSeparator()
                + s + " Principal Point: the principal point is the pixel coordinate on the camera's sensor where the optical axis hits the sensor." + System.lineSeparator();
        // Logs the starting estimate per frame, rounding to whole pixels; for example a focal
        // entry of 2999.6 prints as 3000.
        for (int i = 0; i < cameraMatrices.length; i++) {
            int fL = (int) Math.round(cameraMatrices[i][0][0]);
            int pPX = (int) Math.round(cameraMatrices[i][0][2]);
            int pPY = (int) Math.round(cameraMatrices[i][1][2]);
            message += s + "frame " + i + ": focal length: " + fL + " pixels & principal point: [x, y] = [" + pPX + ", " + pPY + "]" + System.lineSeparator();
        }
        // Each console message goes to the console panel and is mirrored to the progress monitor
        // only when that static reference is not null.
        ConsolePanel.writeLine(message);
        if (RegistrationPanel.progressMonitor != null) {
            RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
        }

        // Reports the registration frame count, which comes from a different array than the mosaic
        // frame count that sizes the outputs.
        message = s + "frames to register = " + registrationFrames.length;
        ConsolePanel.writeLine(message);
        if (RegistrationPanel.progressMonitor != null) {
            RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
        }
        double[][][] registrationCameraMatrices = new double[registrationFrames.length][][];
        double[][][] registrationRotationMatrices = new double[registrationFrames.length][][];
        for (int i = 0; i < registrationFrames.length; i++) {
            double[][] cameraMatrix = (double[][]) registrationFrames[i][6];
            double[][] R = (double[][]) registrationFrames[i][7];
            registrationCameraMatrices[i] = cameraMatrix;
            registrationRotationMatrices[i] = R;
        }

        // Local result slots indexed by frame ID, distinct from the field of the same name; an
        // entry stays null for any frame the chosen fit does not return.
        double[][] distortionParameters = new double[mosaicFrames.length][];
        // Zero-filled 3x3 matrices; the copy loops fill only [0][0], [1][1], [2][2] and the
        // principal point, so [0][1], [1][0], [2][0] and [2][1] stay 0.
        double[][][] cameraMatricesMosaicFrames = new double[mosaicFrames.length][3][3];
        double[][][] rotationMatricesMosaicFrames = new double[mosaicFrames.length][3][3];
        // Model name given to DistortionModelTask for frames with fitted coefficients; frames
        // without them get the no-undistortion model.
        String undistortionModel = "radialUndistortion";

        Object[] outSimpleCalibrationFuture = null;
        // The result, going by the casts below, holds coefficient rows in slot 0, camera matrices
        // in 1, rotation matrices in 2, RMS as a Double in 3 and the point count as an Integer in
        // 4.
        Future<Object[]> futureSimpleDDCCalibration = AstroPixelProcessor.primaryExecutor.submit(new MosaicDistortionFitter(registrationFrames, referenceFrameIndex, cameraMatrices, rotationMatrices, this.distortionParameters));
        // Polls instead of blocking in get, so an interrupt of this worker thread, which
        // cancel(true) on a SwingWorker causes, lands in sleep and also cancels the fitter task.
        while (!futureSimpleDDCCalibration.isDone()) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException ex) {
                futureSimpleDDCCalibration.cancel(true);
                return null;
            }
        }

        try {
            // The task is done here, so get returns at once or throws; a failure shows a module
            // error dialog and cancels this worker, which the next check turns into a null return.
            outSimpleCalibrationFuture = futureSimpleDDCCalibration.get();
        } catch (InterruptedException | CancellationException e) {
            cancel(true);
        } catch (ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, "MultipleViewCalibratedProjectiveMosaicSimpleDDC");
            cancel(true);
        }
        //<editor-fold defaultstate="collapsed" desc="Check if cancelled">
        if (isCancelled()) {
            return null;
        }
        //</editor-fold >

        double rmsRegistrationErrorsSimpleDC = (double) outSimpleCalibrationFuture[3];
        double[][] outDistortionParametersSimpleUndistortion = (double[][]) outSimpleCalibrationFuture[0];
        double[][][] outCameraMatricesSimpleUndistortion = (double[][][]) outSimpleCalibrationFuture[1];
        double[][][] outRotationMatricesSimpleUndistortion = (double[][][]) outSimpleCalibrationFuture[2];

        // Set only when the simple fit reports 99999; it selects the single shared model path
        // further down.
        boolean fallbackToNoDistortion = false;

        // An RMS of exactly 99999 is the simple fit's sign of too few alignment points; then no
        // fitted values are used and the starting matrices pass through with no distortion model.
        if (rmsRegistrationErrorsSimpleDC == 99999) {
            message = s + "simple DDC full mosaic is not possible"
                    + ", too little alignment points"
                    + ", making mosaic without DDC...";
            ConsolePanel.writeLine(message);
            if (RegistrationPanel.progressMonitor != null) {
                RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
            }
            fallbackToNoDistortion = true;
            // These now alias the input arrays, so the result shares rows with the caller's
            // cameraMatrices and rotationMatrices.
            cameraMatricesMosaicFrames = cameraMatrices;
            rotationMatricesMosaicFrames = rotationMatrices;
        } else {
            // An RMS below 0.35 is accepted without the complex fit; for example 0.30 skips it,
            // while 0.35 or more runs it.
            if (rmsRegistrationErrorsSimpleDC < 0.35) {
                message = s + "simple DDC full mosaic has very low RMS"
                        + ", not starting complex DDC full mosaic";
                ConsolePanel.writeLine(message);
                if (RegistrationPanel.progressMonitor != null) {
                    RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                }

                // Each result row i is scattered to the slot of its frame ID, stored after the
                // coefficients at index identityCoeffsShort.length; rounding turns a stored
                // 2.9999999 into frame 3.
                for (int i = 0; i < outDistortionParametersSimpleUndistortion.length; i++) {
                    //id of frame
                    int frameID = (int) Math.round(outDistortionParametersSimpleUndistortion[i][RadialDistortionMath.identityCoeffsShort.length]);
                    // Copies coefficients 0 to 11 and drops the ID, so identityCoeffsShort.length
                    // must be at least 12 for these writes to fit.
                    distortionParameters[frameID] = new double[RadialDistortionMath.identityCoeffsShort.length];
                    distortionParameters[frameID][0] = outDistortionParametersSimpleUndistortion[i][0];
                    distortionParameters[frameID][1] = outDistortionParametersSimpleUndistortion[i][1];
                    distortionParameters[frameID][2] = outDistortionParametersSimpleUndistortion[i][2];
                    distortionParameters[frameID][3] = outDistortionParametersSimpleUndistortion[i][3];
                    distortionParameters[frameID][4] = outDistortionParametersSimpleUndistortion[i][4];
                    distortionParameters[frameID][5] = outDistortionParametersSimpleUndistortion[i][5];
                    distortionParameters[frameID][6] = outDistortionParametersSimpleUndistortion[i][6];
                    distortionParameters[frameID][7] = outDistortionParametersSimpleUndistortion[i][7];
                    distortionParameters[frameID][8] = outDistortionParametersSimpleUndistortion[i][8];
                    distortionParameters[frameID][9] = outDistortionParametersSimpleUndistortion[i][9];
                    distortionParameters[frameID][10] = outDistortionParametersSimpleUndistortion[i][10];
                    distortionParameters[frameID][11] = outDistortionParametersSimpleUndistortion[i][11];

                    //camera matrix focal length
                    cameraMatricesMosaicFrames[frameID][0][0] = outCameraMatricesSimpleUndistortion[i][0][0];
                    cameraMatricesMosaicFrames[frameID][1][1] = outCameraMatricesSimpleUndistortion[i][1][1];
                    cameraMatricesMosaicFrames[frameID][2][2] = outCameraMatricesSimpleUndistortion[i][2][2];
                    //camera matrix principal point
                    cameraMatricesMosaicFrames[frameID][0][2] = outCameraMatricesSimpleUndistortion[i][0][2];
                    cameraMatricesMosaicFrames[frameID][1][2] = outCameraMatricesSimpleUndistortion[i][1][2];

                    //rotation matrix
                    rotationMatricesMosaicFrames[frameID][0][0] = outRotationMatricesSimpleUndistortion[i][0][0];
                    rotationMatricesMosaicFrames[frameID][0][1] = outRotationMatricesSimpleUndistortion[i][0][1];
                    rotationMatricesMosaicFrames[frameID][0][2] = outRotationMatricesSimpleUndistortion[i][0][2];
                    rotationMatricesMosaicFrames[frameID][1][0] = outRotationMatricesSimpleUndistortion[i][1][0];
                    rotationMatricesMosaicFrames[frameID][1][1] = outRotationMatricesSimpleUndistortion[i][1][1];
                    rotationMatricesMosaicFrames[frameID][1][2] = outRotationMatricesSimpleUndistortion[i][1][2];
                    rotationMatricesMosaicFrames[frameID][2][0] = outRotationMatricesSimpleUndistortion[i][2][0];
                    rotationMatricesMosaicFrames[frameID][2][1] = outRotationMatricesSimpleUndistortion[i][2][1];
                    rotationMatricesMosaicFrames[frameID][2][2] = outRotationMatricesSimpleUndistortion[i][2][2];
                }
                // The reported RMS and point count come from the same fit whose parameters were
                // adopted.
                rmsRegistrationErrorsFull = (double) outSimpleCalibrationFuture[3];
                numberOfAlignmentPointsUsed = (int) outSimpleCalibrationFuture[4];

                // Clearing these locals lets the fit results be collected once nothing else holds
                // them; the simple data is not read again on this path.
                outSimpleCalibrationFuture = null;
                outDistortionParametersSimpleUndistortion = null;
                outCameraMatricesSimpleUndistortion = null;
                outRotationMatricesSimpleUndistortion = null;

            } else {
                //starting complex DDC

                Object[] outComplexDistortionFuture = null;
                //<editor-fold defaultstate="collapsed" desc="Fit complex distortion model with complex DDC">
                Future<Object[]> futureComplexCalibration = AstroPixelProcessor.primaryExecutor.submit(new ProjectiveMosaicSolver(registrationFrames, referenceFrameIndex, outCameraMatricesSimpleUndistortion, outRotationMatricesSimpleUndistortion, outDistortionParametersSimpleUndistortion));
                // Polls for the same reason as the simple fit, cancelling the solver task if this
                // thread is interrupted.
                while (!futureComplexCalibration.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {
                        futureComplexCalibration.cancel(true);
                        return null;
                    }
                }

                try {
                    // Errors are reported under their own module tag and cancel the worker just as
                    // for the simple fit.
                    outComplexDistortionFuture = futureComplexCalibration.get();
                } catch (InterruptedException | CancellationException e) {
                    cancel(true);
                } catch (ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, "MViewCCNotSameCameraComplexDC");
                    cancel(true);
                }
                //</editor-fold >
                //<editor-fold defaultstate="collapsed" desc="Check if cancelled">
                if (isCancelled()) {
                    return null;
                }
                //</editor-fold >

                double rmsRegistrationErrorsComplexDC = (double) outComplexDistortionFuture[3];
                double[][] outDistortionParametersComplexDistortion = (double[][]) outComplexDistortionFuture[0];
                double[][][] outCameraMatricesComplexDistortion = (double[][][]) outComplexDistortionFuture[1];
                double[][][] outRotationMatricesComplextDistortion = (double[][][]) outComplexDistortionFuture[2];

                // A strictly lower RMS is needed, so a tie keeps the simple fit; for example
                // complex 0.41 against simple 0.42 adopts the complex result.
                if (rmsRegistrationErrorsComplexDC < rmsRegistrationErrorsSimpleDC) {
                    //complex DDC has lower RMS then simple DDC
                    message = s + "complex DDC full mosaic has lower RMS then simple DDC full mosaic, using complex DDC" + System.lineSeparator()
                            + s + "saving complex DDC full mosaic";
                    ConsolePanel.writeLine(message);
                    if (RegistrationPanel.progressMonitor != null) {
                        RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                    }

                    for (int i = 0; i < outDistortionParametersComplexDistortion.length; i++) {
                        //id of frame
                        int frameID = (int) Math.round(outDistortionParametersSimpleUndistortion[i][RadialDistortionMath.identityCoeffsShort.length]);
                        distortionParameters[frameID] = new double[RadialDistortionMath.identityCoeffsShort.length];
                        distortionParameters[frameID][0] = outDistortionParametersComplexDistortion[i][0];
                        distortionParameters[frameID][1] = outDistortionParametersComplexDistortion[i][1];
                        distortionParameters[frameID][2] = outDistortionParametersComplexDistortion[i][2];
                        distortionParameters[frameID][3] = outDistortionParametersComplexDistortion[i][3];
                        distortionParameters[frameID][4] = outDistortionParametersComplexDistortion[i][4];
                        distortionParameters[frameID][5] = outDistortionParametersComplexDistortion[i][5];
                        distortionParameters[frameID][6] = outDistortionParametersComplexDistortion[i][6];
                        distortionParameters[frameID][7] = outDistortionParametersComplexDistortion[i][7];
                        distortionParameters[frameID][8] = outDistortionParametersComplexDistortion[i][8];
                        distortionParameters[frameID][9] = outDistortionParametersComplexDistortion[i][9];
                        distortionParameters[frameID][10] = outDistortionParametersComplexDistortion[i][10];
                        distortionParameters[frameID][11] = outDistortionParametersComplexDistortion[i][11];

                        //camera matrix focal length
                        cameraMatricesMosaicFrames[frameID][0][0] = outCameraMatricesComplexDistortion[i][0][0];
                        cameraMatricesMosaicFrames[frameID][1][1] = outCameraMatricesComplexDistortion[i][1][1];
                        cameraMatricesMosaicFrames[frameID][2][2] = outCameraMatricesComplexDistortion[i][2][2];
                        //camera matrix principal point
                        cameraMatricesMosaicFrames[frameID][0][2] = outCameraMatricesComplexDistortion[i][0][2];
                        cameraMatricesMosaicFrames[frameID][1][2] = outCameraMatricesComplexDistortion[i][1][2];

                        //rotation matrix
                        rotationMatricesMosaicFrames[frameID][0][0] = outRotationMatricesComplextDistortion[i][0][0];
                        rotationMatricesMosaicFrames[frameID][0][1] = outRotationMatricesComplextDistortion[i][0][1];
                        rotationMatricesMosaicFrames[frameID][0][2] = outRotationMatricesComplextDistortion[i][0][2];
                        rotationMatricesMosaicFrames[frameID][1][0] = outRotationMatricesComplextDistortion[i][1][0];
                        rotationMatricesMosaicFrames[frameID][1][1] = outRotationMatricesComplextDistortion[i][1][1];
                        rotationMatricesMosaicFrames[frameID][1][2] = outRotationMatricesComplextDistortion[i][1][2];
                        rotationMatricesMosaicFrames[frameID][2][0] = outRotationMatricesComplextDistortion[i][2][0];
                        rotationMatricesMosaicFrames[frameID][2][1] = outRotationMatricesComplextDistortion[i][2][1];
                        rotationMatricesMosaicFrames[frameID][2][2] = outRotationMatricesComplextDistortion[i][2][2];
                    }
                    // RMS and point count are taken from the complex result to match the adopted
                    // parameters.
                    rmsRegistrationErrorsFull = (double) outComplexDistortionFuture[3];
                    numberOfAlignmentPointsUsed = (int) outComplexDistortionFuture[4];

                } else {
                    //simple DDC has lower RMS then complex DDC
                    message = s + "simple DDC full mosaic has lower RMS then complex DDC full mosaic, using simple DDC" + System.lineSeparator()
                            + s
                            + "saving simple DDC full mosaic";
                    ConsolePanel.writeLine(message);
                    if (RegistrationPanel.progressMonitor != null) {
                        RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                    }

                    // Same scatter as for a low-RMS simple fit, reached when the complex fit did
                    // not lower the RMS.
                    for (int i = 0; i < outDistortionParametersSimpleUndistortion.length; i++) {
                        //id of frame
                        int frameID = (int) Math.round(outDistortionParametersSimpleUndistortion[i][RadialDistortionMath.identityCoeffsShort.length]);
                        distortionParameters[frameID] = new double[RadialDistortionMath.identityCoeffsShort.length];
                        distortionParameters[frameID][0] = outDistortionParametersSimpleUndistortion[i][0];
                        distortionParameters[frameID][1] = outDistortionParametersSimpleUndistortion[i][1];
                        distortionParameters[frameID][2] = outDistortionParametersSimpleUndistortion[i][2];
                        distortionParameters[frameID][3] = outDistortionParametersSimpleUndistortion[i][3];
                        distortionParameters[frameID][4] = outDistortionParametersSimpleUndistortion[i][4];
                        distortionParameters[frameID][5] = outDistortionParametersSimpleUndistortion[i][5];
                        distortionParameters[frameID][6] = outDistortionParametersSimpleUndistortion[i][6];
                        distortionParameters[frameID][7] = outDistortionParametersSimpleUndistortion[i][7];
                        distortionParameters[frameID][8] = outDistortionParametersSimpleUndistortion[i][8];
                        distortionParameters[frameID][9] = outDistortionParametersSimpleUndistortion[i][9];
                        distortionParameters[frameID][10] = outDistortionParametersSimpleUndistortion[i][10];
                        distortionParameters[frameID][11] = outDistortionParametersSimpleUndistortion[i][11];

                        //camera matrix focal length
                        cameraMatricesMosaicFrames[frameID][0][0] = outCameraMatricesSimpleUndistortion[i][0][0];
                        cameraMatricesMosaicFrames[frameID][1][1] = outCameraMatricesSimpleUndistortion[i][1][1];
                        cameraMatricesMosaicFrames[frameID][2][2] = outCameraMatricesSimpleUndistortion[i][2][2];
                        //camera matrix principal point
                        cameraMatricesMosaicFrames[frameID][0][2] = outCameraMatricesSimpleUndistortion[i][0][2];
                        cameraMatricesMosaicFrames[frameID][1][2] = outCameraMatricesSimpleUndistortion[i][1][2];

                        //rotation matrix
                        rotationMatricesMosaicFrames[frameID][0][0] = outRotationMatricesSimpleUndistortion[i][0][0];
                        rotationMatricesMosaicFrames[frameID][0][1] = outRotationMatricesSimpleUndistortion[i][0][1];
                        rotationMatricesMosaicFrames[frameID][0][2] = outRotationMatricesSimpleUndistortion[i][0][2];
                        rotationMatricesMosaicFrames[frameID][1][0] = outRotationMatricesSimpleUndistortion[i][1][0];
                        rotationMatricesMosaicFrames[frameID][1][1] = outRotationMatricesSimpleUndistortion[i][1][1];
                        rotationMatricesMosaicFrames[frameID][1][2] = outRotationMatricesSimpleUndistortion[i][1][2];
                        rotationMatricesMosaicFrames[frameID][2][0] = outRotationMatricesSimpleUndistortion[i][2][0];
                        rotationMatricesMosaicFrames[frameID][2][1] = outRotationMatricesSimpleUndistortion[i][2][1];
                        rotationMatricesMosaicFrames[frameID][2][2] = outRotationMatricesSimpleUndistortion[i][2][2];
                    }
                    // The reported figures come from the simple result, matching the adopted
                    // parameters.
                    rmsRegistrationErrorsFull = (double) outSimpleCalibrationFuture[3];
                    numberOfAlignmentPointsUsed = (int) outSimpleCalibrationFuture[4];
                }

                // Clears the complex results once they have been copied or rejected.
                outComplexDistortionFuture = null;
                outDistortionParametersComplexDistortion = null;
                outCameraMatricesComplexDistortion = null;
                outRotationMatricesComplextDistortion = null;
            }
            outSimpleCalibrationFuture = null;
            outDistortionParametersSimpleUndistortion = null;
            outCameraMatricesSimpleUndistortion = null;
            outRotationMatricesSimpleUndistortion = null;
        }
        //<editor-fold defaultstate="collapsed" desc="Calculate noist / distortion parameters">
        if (fallbackToNoDistortion) {
            //<editor-fold defaultstate="collapsed" desc="Calculate none distortion parameters">
            message = s + "calculating inverse DDC for image resampling";
            ConsolePanel.writeLine(message);
            if (RegistrationPanel.progressMonitor != null) {
                RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
            }

            //<editor-fold defaultstate="collapsed" desc="Check if cancelled">
            if (isCancelled()) {
                return null;
            }
            //</editor-fold >
            double[] inverseUndistortionParameters = null;
            // One no-undistortion model is built at the reference frame's size, and the same array
            // is stored for every mosaic frame whatever its own size or flag. Unlike the fitters,
            // get blocks directly here.
            Future<double[]> futureInverseUndistortionParameters = AstroPixelProcessor.primaryExecutor.submit(new DistortionModelTask(null, referenceImageWidth, referenceImageHeight, "noUndistortionModel"));
            try {
                // If the task fails, cancel(true) leaves the parameters null; the cancel check
                // after this branch returns null before they are used.
                inverseUndistortionParameters = futureInverseUndistortionParameters.get();
            } catch (InterruptedException | CancellationException e) {
                cancel(true);
            } catch (ExecutionException e) {
                ModuleErrorDialog.showModuleError(e, "ForwardAndInverseUndistortionParameterWorker");
                cancel(true);
            }
            futureInverseUndistortionParameters = null;
            //</editor-fold >

            //<editor-fold defaultstate="collapsed" desc="Set no-distortion values">
            for (int i = 0; i < mosaicFrames.length; i++) {
                outInverseUndistortionParamaters[i] = inverseUndistortionParameters;
                outCameraMatrices[i] = cameraMatricesMosaicFrames[i];
                outRotationMatrices[i] = rotationMatricesMosaicFrames[i];
            }
            //</editor-fold >
        } else {
            //<editor-fold defaultstate="collapsed" desc="Calculate distortion parameters">
            int numberOfFrames = 0;
            for (int i = 0; i < mosaicFrames.length; i++) {
                if (!(boolean) frameInfo[i][6]) {
                    continue;
                }
                if (distortionParameters[i] != null) {
                    numberOfFrames += 1;
                } else {
                    numberOfFrames += 1;
                }
            }
            // Running index shown in the progress line; it advances once per flagged frame and
            // ends equal to numberOfFrames.
            int numberOfFramesCompleted = 0;
            //<editor-fold defaultstate="collapsed" desc="Forward and inverse distortion modelling">

            message = s + "calculating forward & inverse DDC for image resampling";
            // Marks the start of this line so each per-frame update below replaces it instead of
            // appending.
            ConsolePanel.writeLineAndMarkStart(message);
            if (RegistrationPanel.progressMonitor != null) {
                RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, message, null, 0, 0);
            }

            // Every frame gets its matrices even when unflagged, but an unflagged frame keeps a
            // null inverse model entry.
            for (int i = 0; i < mosaicFrames.length; i++) {
                outInverseUndistortionParamaters[i] = null;
                outCameraMatrices[i] = cameraMatricesMosaicFrames[i];
                outRotationMatrices[i] = rotationMatricesMosaicFrames[i];

                if (!(boolean) frameInfo[i][6]) {
                    continue;
                }

                // A frame with fitted coefficients gets a radial inverse model; a frame the fit
                // did not return takes the else branch with the no-undistortion model.
                if (distortionParameters[i] != null) {
                    numberOfFramesCompleted += 1;

                    // With three flagged frames the line reads frame 1 of 3, then 2 of 3, then 3
                    // of 3, each replacing the previous one.
                    message = s + "calculating forward & inverse DDC for registration of frame " + numberOfFramesCompleted + " of " + numberOfFrames + " with reference frame";
                    ConsolePanel.replaceLastLine(message);
                    if (RegistrationPanel.progressMonitor != null) {
                        RegistrationPanel.progressMonitor.updateConsole("replaceLastLineOfConsoleString", 0, 0, message, null, 0, 0);
                    }

                    //<editor-fold defaultstate="collapsed" desc="Check if cancelled">
                    if (isCancelled()) {
                        return null;
                    }
                    //</editor-fold >
                    int imageWidth = (int) frameInfo[i][4];
                    int imageHeight = (int) frameInfo[i][5];

                    double[] inverseUndistortionParameters = null;
                    // Tasks run one frame at a time, each awaited before the next is submitted, so
                    // models are built in frame order.
                    Future<double[]> futureInverseUndistortionParameters = AstroPixelProcessor.primaryExecutor.submit(new DistortionModelTask(distortionParameters[i], imageWidth, imageHeight, undistortionModel));
                    try {
                        // A failure logs a line, shows a dialog for execution errors, then cancels
                        // the worker; the check after it returns null before a null model is
                        // stored.
                        inverseUndistortionParameters = futureInverseUndistortionParameters.get();
                    } catch (InterruptedException | CancellationException e) {
                        message = s + "inverse DDC for image resampling was cancelled";
                        ConsolePanel.writeLine(message);
                        if (RegistrationPanel.progressMonitor != null) {
                            RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                        }
                        cancel(true);
                    } catch (ExecutionException e) {
                        message = s + "inverse DDC for image resampling encountered an execution exception";
                        ConsolePanel.writeLine(message);
                        if (RegistrationPanel.progressMonitor != null) {
                            RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                        }
                        ModuleErrorDialog.showModuleError(e, "ForwardAndInverseUndistortionParameterWorker");
                        cancel(true);
                    }
                    futureInverseUndistortionParameters = null;
                    //<editor-fold defaultstate="collapsed" desc="Check if cancelled">
                    if (isCancelled()) {
                        return null;
                    }
                    //</editor-fold >
                    outInverseUndistortionParamaters[i] = inverseUndistortionParameters;
                } else {
                    numberOfFramesCompleted += 1;

                    message = s + "calculating forward & inverse DDC for registration of frame " + numberOfFramesCompleted + " of " + numberOfFrames + " with reference frame";
                    ConsolePanel.replaceLastLine(message);
                    if (RegistrationPanel.progressMonitor != null) {
                        RegistrationPanel.progressMonitor.updateConsole("replaceLastLineOfConsoleString", 0, 0, message, null, 0, 0);
                    }
                    //<editor-fold defaultstate="collapsed" desc="Check if cancelled">
                    if (isCancelled()) {
                        return null;
                    }
                    //</editor-fold >
                    double[] inverseUndistortionParameters = null;
                    int imageWidth = (int) frameInfo[i][4];
                    int imageHeight = (int) frameInfo[i][5];
                    // Frames the fit did not return get the no-undistortion model at their own
                    // size, not the reference size used in the no-distortion path.
                    Future<double[]> futureInverseUndistortionParameters = AstroPixelProcessor.primaryExecutor.submit(new DistortionModelTask(null, imageWidth, imageHeight, "noUndistortionModel"));
                    try {
                        inverseUndistortionParameters = futureInverseUndistortionParameters.get();
                    } catch (InterruptedException | CancellationException e) {
                        message = s + "inverse DDC for image resampling was cancelled";
                        ConsolePanel.writeLine(message);
                        if (RegistrationPanel.progressMonitor != null) {
                            RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                        }
                        cancel(true);
                    } catch (ExecutionException e) {
                        message = s + "inverse DDC for image resampling encountered an execution exception";
                        ConsolePanel.writeLine(message);
                        if (RegistrationPanel.progressMonitor != null) {
                            RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                        }
                        ModuleErrorDialog.showModuleError(e, "ForwardAndInverseUndistortionParameterWorker");
                        cancel(true);
                    }
                    futureInverseUndistortionParameters = null;
                    //<editor-fold defaultstate="collapsed" desc="Check if cancelled">
                    if (isCancelled()) {
                        return null;
                    }
                    //</editor-fold >
                    outInverseUndistortionParamaters[i] = inverseUndistortionParameters;
                }
            }
            //</editor-fold >
            //</editor-fold >
        }
        //</editor-fold >
        //<editor-fold defaultstate="collapsed" desc="Check if cancelled">
        if (isCancelled()) {
            // Final cancellation check; it also covers the no-distortion path, whose model task
            // failure is not checked inside that branch.
            return null;
        }
        //</editor-fold >

        s = consoleStartString;
        // Logs the adopted camera matrices with the same rounding as the starting log; in the
        // no-distortion path they equal the starting values.
        message = s + "final calibrated camera parameters: " + System.lineSeparator();
        for (int i = 0; i < outCameraMatrices.length; i++) {
            int fL = (int) Math.round(outCameraMatrices[i][0][0]);
            int pPX = (int) Math.round(outCameraMatrices[i][0][2]);
            int pPY = (int) Math.round(outCameraMatrices[i][1][2]);
            message += s + "frame " + i + ": focal length: " + fL + " pixels & principal point: [x, y] = [" + pPX + ", " + pPY + "]" + System.lineSeparator();
        }
        ConsolePanel.writeLine(message);
        if (RegistrationPanel.progressMonitor != null) {
            RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
        }

        // Slot 0 holds camera matrices, 1 inverse undistortion parameters, 2 stays null, 3 the RMS
        // as a Double, 4 the point count as an Integer and 5 rotation matrices; arrays in 0, 1 and
        // 5 are indexed by mosaic frame, and slots 3 and 4 are -1 in the no-distortion path.
        Object[] outObjects = new Object[6];
        //camera matrices
        outObjects[0] = outCameraMatrices;
        //distortion parameters
        outObjects[1] = outInverseUndistortionParamaters;
        outObjects[2] = null;
        //rms registration errors
        outObjects[3] = rmsRegistrationErrorsFull;
        //number of alignment points used
        outObjects[4] = numberOfAlignmentPointsUsed;
        //rotation matrices
        outObjects[5] = outRotationMatrices;

        // Clearing the locals does not affect outObjects, which keeps its own references to the
        // arrays.
        outInverseUndistortionParamaters = null;
        outCameraMatrices = null;
        outRotationMatrices = null;
        return outObjects;

    }

    @Override
    protected Object[] doInBackground() {
        // Runs on the SwingWorker background thread; a null result means the work was cancelled or
        // a task failed.
        return calibrate();
    }

}
