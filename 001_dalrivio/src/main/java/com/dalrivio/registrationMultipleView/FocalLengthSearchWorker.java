/*
 * Searches for one focal length shared by two cameras by trying values that grow by a fixed factor
 * and running a distortion fit for each one. search writes each trial value into the focal entries
 * of both camera matrices. It then runs a DistortionFitWorker on the shared executor, blocks on
 * its result and keeps the trial with the lowest error. doInBackground only calls search, so the
 * whole loop runs on whichever thread executes this worker.
 */
package com.dalrivio.registrationMultipleView;

import com.dalrivio.algebra.MatrixOps;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class FocalLengthSearchWorker extends SwingWorker {

    private Object [][] coordinates = null;
    private double [][] cmA = null;
    private double [][] cmB = null;
    private double [] queryCentre = null;
    private double [] referenceCentre = null;

    FocalLengthSearchWorker(TwoCameraCalibrationWorker parent, Object[][] coordinates, double[][] cmMatrixA, double[][] cmMatrixB, double[]rc, double[]qc) {
        this.coordinates = coordinates;
        this.cmA = MatrixOps.copy(cmMatrixA);
        this.cmB = MatrixOps.copy(cmMatrixB);
        this.referenceCentre = rc;
        this.queryCentre = qc;
    }

    protected Object[] search() {

        int increment = 500;

        //growth factor of the trial focal length per iteration
        double scale = 1.33;

        double v = (double)increment;

        //run calibration
        DistortionFitWorker calibrate = null;
        Object [] result = null, bestResult = null;

        int iterations = 1000;
        double bestError = Double.MAX_VALUE;
        double lastError = Double.MAX_VALUE;

        int bestFocalLength = -1;

        // Starts one step below the seed so the first pass lands near 500: (int)(500/1.33) is 375
        // and (int)(375*1.33) is 498, then 662, 880 and so on, truncated each time.
        int px = (int)(v/scale);

        int localWorsening = 0;
        for (int i=1;i<iterations;i++) {
            px = (int)((double)px*scale);

            // The same two matrices are overwritten on every pass, and both cameras get an equal
            // focal length in x and y.
            cmB[0][0] = px;
            cmB[1][1] = px;
            cmA[0][0] = px;
            cmA[1][1] = px;

            calibrate = new DistortionFitWorker(coordinates, 1, cmA, cmB, referenceCentre, queryCentre);
            result = null;
            AstroPixelProcessor.primaryExecutor.execute(calibrate);
            try {
                result = (Object[])calibrate.get();
            } catch (InterruptedException | CancellationException e) {
                calibrate = null;
                result = null;
                this.cancel(true);
            }  catch (ExecutionException e) {
                calibrate = null;
                result = null;
                ModuleErrorDialog.showModuleError(e, "MultipleViewCalibratedProjectiveTwoCameraCalibration");
                this.cancel(true);
            }

            // Any interruption, cancellation or failed fit ends the whole search with null rather
            // than a partial best.
            if (this.isCancelled()) {
                calibrate = null;
                result = null;
                return null;
            }

            double errorValue = ((Double)result[1]).doubleValue();
            if (errorValue < bestError) {
                bestError = errorValue;
                bestResult = result;
                bestFocalLength = px;
            }

            calibrate = null;
            result = null;

            // A pass counts as progress only if it cuts the error by more than 10% from the
            // previous pass. Six such passes in a row without progress stop the loop, as does a
            // focal length above 250000 or 999 passes in all.
            if (errorValue < (lastError*0.9)) {
                localWorsening = 0;
            } else {
                //check if we've stalled
                ++localWorsening;
                if (localWorsening > 5)
                    break;
            }

            lastError = errorValue;

            if (px > 250000)
                break;
        }

        // Returns the first element of the best fit's result together with that fit's error and
        // its trial focal length.
        return new Object[]{bestResult[0], bestError, bestFocalLength};
    }

    @Override
    protected Object doInBackground() {
        return search();
    }
}
