package com.dalrivio.lightPollutionModelling;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.util.Objects;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Processing Thread Worker to allow the processing of a subset of the surface rows.
 * It operates on data owned by the 'parent' SurfaceEvaluationWorker.
 */
class SurfaceRowWorker extends SwingWorker {
    /**
     * Start row for subset.
     */
    private int startRow;

    /**
     * End row for subset.
     */
    private int endRow;

    /**
     * Instance of the parent SurfaceEvaluationWorker processing the surface.
     */
    final SurfaceEvaluationWorker owner;

    /**
     * The rows are offsets from yStart, with endRow excluded. If startRow >= endRow, nothing is
     * computed.
     */
    SurfaceRowWorker(SurfaceEvaluationWorker owner,
                            int startRow,
                            int endRow)
    {
        super();
        this.owner = Objects.requireNonNull(owner);
        this.startRow = startRow;
        this.endRow = endRow;
    }
    /**Compute image on background thread
     * @return Object
     */
    @Override
    protected Object doInBackground() {
        return this.computeRows();
    }

    protected Void computeRows()
    {
        int rowWidth;
        int y, x, offset;

        this.setProgress(1);
        if (this.isCancelled()) {return null;}

        // A single coordinate array is reused for every point. evaluateAt reads it only during the
        // call.
        double[] coordinateArray = new double[2];

        for (y = startRow; y < endRow; y++) {
            if (this.isCancelled()) {return null;}
            // y is already relative to yStart, so y * width is the index of this row's first
            // element in the owner's surface.
            rowWidth = y * owner.width;
            coordinateArray[1] = y + owner.yStart;
            for (x = 0; x < owner.width; x++) {
                offset = x + rowWidth;
                coordinateArray[0] = x + owner.xStart;
                // This reads the owner's fields on every call. The owner's done() nulls them,
                // which is only safe because the owner's computeSurface waits for every row worker
                // before it returns.
                owner.surface[offset] =
                        ThinPlateSplineModelWorker.evaluateAt(owner.weights,
                                coordinateArray,
                                owner.points,
                                owner.baseLevel);
            }
            // Progress counts the rows finished before this one, scaled onto 1-99. A 10-row band
            // reports 1, 10, 20, ..., 89, and then 100 after the loop. It stays within the 0-100
            // range that setProgress requires.
            this.setProgress((int)(1 + (((double)y - (double)startRow) /
                    ((double)endRow - (double)startRow)) * 98));
        }
        coordinateArray = null;

        this.setProgress(100);
        if (this.isCancelled()) {return null;}

        return null;
    }

    /**
     * Actions for when this worker is done.
     * Reports any error raised during the computation.
     */
    @Override
    public void done() {
        try {get();}
        catch (InterruptedException ce) {
        }		catch (ExecutionException ee) {
            ModuleErrorDialog
                .showModuleError(ee,
                                 new String("FitForXYCoordinatesInCropWorker"));
        } catch (java.util.concurrent.CancellationException cec) {}
    }
}
