/*
 * Estimates per-frame camera matrices, radial distortion seeds and rotations from pairwise frame
 * correspondences. calibrate first builds a starting camera matrix and coefficient row for every
 * frame named in a correspondence row. It then starts one FocalLengthSearchWorker per row on the
 * shared executor. It waits on them in row order, adds the two focal lengths each returns to
 * per-frame totals, and logs progress to the console panel and, when present, the registration
 * console. Averaged focal lengths replace the starting values, and each non-reference frame's
 * rotation is then derived from its initial matrix and the calibrated camera matrices of one pair
 * it belongs to.
 */
package com.dalrivio.registrationMultipleView;

import com.dalrivio.algebra.MatrixOps;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.registration.RegistrationContext;
import com.dalrivio.registrationDistortionModelling.DistortionUtils;
import com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionMath;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class TwoCameraCalibrationWorker extends SwingWorker {

    private static final String consoleStartString = "4) REGISTER: calibrated projective mosaic DDC: 2-view camera calibration: ";

    private String statusMessage = null;
    /**
     * Each row describes one frame pair. Column 0 is the target frame index and column 1 the
     * reference frame index. Columns 2 and 3 hold the target image's two dimensions and columns 4
     * and 5 the reference image's, as passed to DistortionUtils.centerPoint.
     */
    private Object [][] correspondences = null;
    private int referenceFrame;
    /**
     * One matrix per frame, indexed by frame number; its length sets how many frames get
     * coefficient, camera and rotation entries.
     */
    private double[][][] initialMatrices = null;

    public TwoCameraCalibrationWorker(Object [][] im, int ref, double [][][]crs) {
        correspondences = im;
        referenceFrame = ref;
        initialMatrices = crs;
    }

    protected Object[] calibrate() {
        int top = 0;

        //image centre of the current frame
        double[] centre = null;

        double [][] k = null;

        //last slot of each coefficient row holds the frame index
        double [][] coefficients = new double[initialMatrices.length][];
        for (int i=0;i<initialMatrices.length;i++) {
            // Rows are zero apart from the slots set below, which reach index 7, so the identity
            // coefficient array must hold at least eight entries.
            coefficients[i] = new double[RadialDistortionMath.identityCoefficients.length + 1];
            coefficients[i][RadialDistortionMath.identityCoefficients.length] = i;
        }

        double [][][] cmMatrices = new double[initialMatrices.length][3][3];
        double [][][] rotations = new double[initialMatrices.length][3][3];

        //average image dimension, taken from the reference frame when present
        top = (((Integer)correspondences[0][4]) + ((Integer)correspondences[0][5]))/2;

        for (int i=0;i<correspondences.length;i++) {
            // When several rows name the reference frame, the last one wins; for example,
            // dimensions 6000 and 4000 give top 5000.
            if (((Integer)correspondences[i][1]) == referenceFrame)
                top = (((Integer)correspondences[i][4]) + ((Integer)correspondences[i][5]))/2;

            //for camera A
            //pick radial distortion centre - default to image centre
            centre = DistortionUtils.centerPoint(((Integer)correspondences[i][4]), ((Integer)correspondences[i][5]));

            k = new double[3][3];
            // The starting focal length is twice the first dimension, for example 12000 pixels for
            // 6000, with the principal point at the image centre. A frame seen in several rows
            // keeps the values from the last row that names it.
            k[0][0] = 2* ((Integer)correspondences[i][4]);
            k[1][1] = 2* ((Integer)correspondences[i][4]);
            k[0][2] = centre[0];
            k[1][2] = centre[1];
            k[2][2] = 1;
            //set camera radial distortion parameters
            coefficients[((Integer)correspondences[i][1])][0] = centre[0];
            coefficients[((Integer)correspondences[i][1])][1] = centre[1];
            coefficients[((Integer)correspondences[i][1])][2] = DistortionUtils.centerDistance(((Integer)correspondences[i][4]), ((Integer)correspondences[i][5]));
            coefficients[((Integer)correspondences[i][1])][3] = 1;
            coefficients[((Integer)correspondences[i][1])][5] = 0.0001;
            coefficients[((Integer)correspondences[i][1])][7] = -0.0001;
            cmMatrices[((Integer)correspondences[i][1])] = k;
            k = null;

            //for camera B
            //pick radial distortion centre - default to image centre
            centre = DistortionUtils.centerPoint(((Integer)correspondences[i][2]), ((Integer)correspondences[i][3]));

            k = new double[3][3];
            k[0][0] = 2* ((Integer)correspondences[i][2]);
            k[1][1] = 2* ((Integer)correspondences[i][2]);
            k[0][2] = centre[0];
            k[1][2] = centre[1];
            k[2][2] = 1;
            //set camera radial distortion parameters
            coefficients[((Integer)correspondences[i][0])][0] = centre[0];
            coefficients[((Integer)correspondences[i][0])][1] = centre[1];
            coefficients[((Integer)correspondences[i][0])][2] = DistortionUtils.centerDistance(((Integer)correspondences[i][2]), ((Integer)correspondences[i][3]));
            coefficients[((Integer)correspondences[i][0])][3] = 1;
            coefficients[((Integer)correspondences[i][0])][5] = 0.0001;
            coefficients[((Integer)correspondences[i][0])][7] = -0.0001;
            centre = null;
            cmMatrices[((Integer)correspondences[i][0])] = k;
            k = null;
        }

        //per frame: summed focal length estimates and their count
        int [][] focalLengthEstimate = new int[cmMatrices.length][2];

        //launch calibration workers
        FocalLengthSearchWorker [] focalLengthSearch = new FocalLengthSearchWorker[correspondences.length];

        for (int i=0;i<correspondences.length;i++) {

            int referenceFrame = (Integer)correspondences[i][1];
            int targetFrame = (Integer)correspondences[i][0];

            //re-index the pair as frames 0 and 1
            Object[][] flipped = new Object[1][correspondences[0].length];
            flipped[0] = MatrixOps.copyRow(correspondences[i]);

            flipped[0][0] = 0;
            flipped[0][1] = 1;

            // The reference camera goes in as matrix A and the target as B, each with its own
            // coefficient row as centre data.
            focalLengthSearch[i] = new FocalLengthSearchWorker(this, flipped, cmMatrices[referenceFrame], cmMatrices[targetFrame], coefficients[referenceFrame], coefficients[targetFrame]);
            AstroPixelProcessor.primaryExecutor.execute(focalLengthSearch[i]);
        }

        for (int i=0;i<correspondences.length;i++) {

            int referenceFrame = (Integer)correspondences[i][1];
            int targetFrame = (Integer)correspondences[i][0];

            // Polls every millisecond instead of blocking, so an interrupt here cancels every
            // search still running before this worker cancels itself and returns null.
            while (!focalLengthSearch[i].isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    for (int j=0;j<focalLengthSearch.length;j++) {
                        if (focalLengthSearch[j] != null) {
                            if (!focalLengthSearch[j].isDone())
                                focalLengthSearch[j].cancel(true);
                            focalLengthSearch[j] = null;
                        }
                    }

                    focalLengthSearch = null;
                    this.cancel(true);
                    if (this.isCancelled())
                        return null;
                }
            }

            Object [] result = null;
            try {
                result = (Object[])focalLengthSearch[i].get();
            } catch (InterruptedException | CancellationException e) {
                this.cancel(true);
            } catch (ExecutionException e) {
                ModuleErrorDialog.showModuleError(e, new String("TwoCameraCalibrationWorker"));
                this.cancel(true);
            }

            focalLengthSearch[i] = null;

            // After any failure the remaining searches are cancelled and null is returned, so no
            // partial calibration is produced.
            if (this.isCancelled()) {
                for (int j=0;j<focalLengthSearch.length;j++) {
                    if (focalLengthSearch[j] != null) {
                        if (!focalLengthSearch[j].isDone())
                            focalLengthSearch[j].cancel(true);
                        focalLengthSearch[j] = null;
                    }
                }

                return null;
            }

            double [][][]m = (double [][][])result[0];
            result = null;

            // Totals are integers, and each estimate is rounded before it is added; a frame in
            // several pairs gets one estimate per pair.
            focalLengthEstimate[referenceFrame][0] =focalLengthEstimate[referenceFrame][0] + (int)Math.round(m[1][0][0]);
            ++focalLengthEstimate[referenceFrame][1];

            focalLengthEstimate[targetFrame][0] =focalLengthEstimate[targetFrame][0] + (int)Math.round(m[0][0][0]);
            ++focalLengthEstimate[targetFrame][1];

            statusMessage = consoleStartString + (i+1) + " of " + correspondences.length + " frames "
                             + AstroPixelProcessor.numberFormat.format((referenceFrame+1))
                             + ", " + AstroPixelProcessor.numberFormat.format((targetFrame+1)) + " focal lengths "
                             + (int)Math.round(m[1][0][0]) + ", " + (int)Math.round(m[0][0][0]) + " pixels";
            ConsolePanel.writeLine(statusMessage);
            if (RegistrationContext.console != null)
                RegistrationContext.console.sendCommand("writeLineToConsoleString", 0, 0, statusMessage, null, 0, 0);
            m = null;
        }

        statusMessage = "" + System.lineSeparator();

        long value = 0;
        int count = 0;
        for (int i=0;i<focalLengthEstimate.length;i++) {
            if (focalLengthEstimate[i][1] > 0) {

                // Integer division truncates the mean before it becomes a double: a total of 6001
                // over 2 estimates gives 3000.0.
                double v = focalLengthEstimate[i][0]/focalLengthEstimate[i][1];

                cmMatrices[i][0][0] = v;
                cmMatrices[i][1][1] = v;

                statusMessage += consoleStartString + "frame " + (i+1) + " of " + focalLengthEstimate.length
                                 + " calibrated focal length: " + AstroPixelProcessor.decimalFormat.format(v)
                                 + " pixels " + System.lineSeparator();
                value += (long)(int)Math.round(v);
                ++count;
            }
        }

        // Averages the rounded per-frame values over frames that had estimates; if none did, 0/0
        // in float gives NaN and the test below stays false.
        float averageFocalLength = (float)value/count;
        boolean observationsRestricted = false;
        // Flags the result when the mean focal length exceeds eight times the reference dimension;
        // for example, 45000 over 5000 is 9.
        if ((averageFocalLength / (float)top) > 8)
            observationsRestricted = true;

        ConsolePanel.writeLine(statusMessage);
        if (RegistrationContext.console != null)
            RegistrationContext.console.sendCommand("writeLineToConsoleString", 0, 0, statusMessage, null, 0, 0);

        // Frames named in no correspondence row are skipped here and keep an all-zero rotation.
        for (int i=0;i<initialMatrices.length;i++) {
            if (i != referenceFrame) {
                int reference = -1, target = -1;
                // Uses the first row naming frame i, checking the target column before the
                // reference column; the other frame of that row becomes the reference for the
                // rotation.
                for (int j=0;j<correspondences.length;j++) {
                    int fa = (Integer)correspondences[j][1];
                    int fb = (Integer)correspondences[j][0];
                    if (fb == i) {
                        target = fb;
                        reference = fa;
                        break;
                    } else {
                        if (fa == i) {
                            target = fa;
                            reference = fb;
                            break;
                        }
                    }
                }

                if ((target == -1) || (reference == -1))
                    continue;

                // The rotation is the inverse of the reference camera matrix times the product of
                // the frame's initial matrix and its own calibrated camera matrix.
                rotations[i] = MatrixOps.multiply(MatrixOps.inverse(cmMatrices[reference]), MatrixOps.multiply(initialMatrices[i], cmMatrices[target], null, false, false, false), null, false, false, false);
            } else { //reference frame assumed rotation identity
                rotations[i] = MatrixOps.identity(3);
            }
        }

        // Returns the distortion coefficient rows, calibrated camera matrices and rotations, all
        // indexed by frame, plus the restriction flag.
        return new Object[]{coefficients, cmMatrices, rotations, observationsRestricted};
    }

    @Override
    protected Object doInBackground() {
        return calibrate();
    }

}
