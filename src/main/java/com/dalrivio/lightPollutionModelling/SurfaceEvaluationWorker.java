package com.dalrivio.lightPollutionModelling;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * SwingWorker which computes a thin plate spline surface in the background.
 * It spawns one SurfaceRowWorker per configured processing thread, each handling a band of rows.
 * All progress is first synthetically incremented to five percent, then proportionally to the percentage complete of the indiviual
 * SurfaceRowWorkers.
 */
public class SurfaceEvaluationWorker extends SwingWorker {

    /**
     * X start of the context
     */
    int xStart;

    /**
     * X end of the context
     */
    private int xEnd;

    /**
     * Y start of the context
     */
    int yStart;

    /**
     * Y end of the context
     */
    private int yEnd;

    /**
     * double array of weights for the thin plate spline model.
     * The last three elements of the array are the affine terms (constant, X and Y), and preceding those are
     * data point weights.
     */
    double[] weights;

    /**
     * List of points defining the thin plate spline model - x-coordinate, y-coordinate and value (for instance, intensity).
     */
    double[][] points;

    /**
     * Base value for the thin plate spline model.
     */
    double baseLevel;

    /**
     * Fitted surface.
     */
    double[] surface;

    /**
     * Width of the surface.
     */
    int width;

    /**
     * Height of the surface.
     */
    private int height;

    /**
     * The surface covers x in [xStart, xEnd) and y in [yStart, yEnd), with the end values
     * excluded. The weights and points arrays are stored as given and read by the row workers.
     */
    protected SurfaceEvaluationWorker (int xStartValue,
                                    int xEndValue,
                                    int yStartValue,
                                    int yEndValue,
                                    double[] weights,
                                    double[][] points,
                                    double baseLevel)
    {
        this.xStart = xStartValue;
        this.xEnd = xEndValue;
        this.yStart = yStartValue;
        this.yEnd = yEndValue;
        this.weights = weights;
        this.points = points;
        this.baseLevel = baseLevel;
    }

    /**Compute image on background thread
    * @return Object
    */
    @Override
    protected Object doInBackground() {
        return this.computeSurface();
    }

    protected double[] computeSurface()
    {
        SurfaceRowWorker[] surfaceRowWorker;

        int processorCount, rowsPerRecord;

        this.setProgress(1);
        if (this.isCancelled()) {return null;}

        // If a start is greater than its end, the size is negative and the allocation below
        // throws.
        height = yEnd - yStart;
        width = xEnd - xStart;

        // The layout is row-major. The index is (y - yStart) * width + (x - xStart).
        surface = new double[width*(height)];

        processorCount = AstroPixelProcessor.threadCount;

        // The +1 rounds up so the bands cover every row. Height 10 with 4 threads gives [0,3),
        // [3,6), [6,9), [9,10). Later bands can end up empty, or start beyond the height, and
        // their row loops then do nothing. threadCount must be positive, because zero divides by
        // zero here.
        rowsPerRecord = height / processorCount + 1;
        int[][] rows = new int[processorCount][2];
        for (int i = 0; i < processorCount; i++) {
            rows[i][0] = i * rowsPerRecord;
            rows[i][1] = i * rowsPerRecord + rowsPerRecord;
            if (rows[i][1] > height) {rows[i][1] = height;}
        }

        this.setProgress(5);
        if (this.isCancelled()) {return null;}

        surfaceRowWorker = new SurfaceRowWorker[processorCount];
        // Create and submit all SurfaceRowWorkers.
        for (int i = 0; i < processorCount; i++) {
            // The bands do not overlap, so no two row workers write the same element of the
            // surface.
            surfaceRowWorker[i] = new SurfaceRowWorker (this, rows[i][0], rows[i][1]);
            AstroPixelProcessor.primaryExecutor.submit(surfaceRowWorker[i]);
        }
        // Monitor progress of all
        for (int i = 0; i < processorCount; i++) {
            // This polls every 1 ms. If this thread is interrupted, for example by cancel(true),
            // every unfinished row worker is cancelled and null is returned.
            while (!surfaceRowWorker[i].isDone()) {
                try {Thread.sleep(1);}
                catch (InterruptedException it)
                {
                    if (surfaceRowWorker != null) {
                        for (int f = 0; f < processorCount; f++) {
                            if (surfaceRowWorker[f] != null)
                            {
                                if (!surfaceRowWorker[f].isDone()) {surfaceRowWorker[f].cancel(true);}
                                surfaceRowWorker[f] = null;
                            }
                        }
                        surfaceRowWorker = null;
                    }
                    return null;}
                // Only the first SurfaceRowWorker reports progress.
                if (i == 0) {
                    // Only worker 0's progress drives the overall figure, mapped from 1-100 onto
                    // 5-95. Once worker 0 is done, waiting on the other bands adds no progress
                    // updates.
                    this.setProgress((int)(5 + surfaceRowWorker[i].getProgress() * 0.9));
                }
            }
            try {
                // get() rethrows a failure from the band. This worker then cancels itself and
                // returns null at the check below.
                surfaceRowWorker[i].get();
                surfaceRowWorker[i] = null;}
            catch (InterruptedException it) {cancel(true);}
            catch (ExecutionException in) {
                ModuleErrorDialog
                        .showModuleError(in,
                                         new String("FitForXYCoordinatesInCropWorker"));
                cancel(true);
                }
            catch (java.util.concurrent.CancellationException cc) {cancel(true);}
            if (this.isCancelled()) {return null;}
        }
         surfaceRowWorker = null;
        this.setProgress(100);
        if (this.isCancelled()) {return null;}

        return surface;
    }

    /**
     * Actions for when this worker is done.
     * All temporary objects are then set to null.
     */
    @Override
    public void done() {
        try {
            get();}
        catch (InterruptedException it) {
        }		catch (ExecutionException ee) {
            ModuleErrorDialog
                    .showModuleError(ee,
                            new String("ThinPlateSplineLPModelConstructorWorker"));
        } catch (java.util.concurrent.CancellationException cec) {}
        weights = null;
        points = null;
        this.surface = null;
    }

}
