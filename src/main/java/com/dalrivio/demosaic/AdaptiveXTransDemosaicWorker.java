/*
 * Runs an X-Trans demosaic in place on a raster's interleaved three-sample data as a background
 * SwingWorker, in two parallel phases. demosaic() first sets 36 array offsets for one 6x6 tile,
 * takes the raster's backing array for its sample type and splits the rows into overlapping bands
 * aligned to six rows. One green worker per band is submitted to the shared executor, and all of
 * them are joined before one red/blue worker per band is submitted and joined the same way. Each
 * worker gets this object, whose package-visible geometry, offsets and array are set before any
 * worker exists. Progress climbs from 1 to 40, then to 99, then to 100. A failed or cancelled
 * worker cancels the rest, and done() reports errors and drops the arrays.
 */
package com.dalrivio.demosaic;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/** Demosaics an image in byte, short, int, float, or double format with an X-Trans RBGGGGBRGGGGRBGG, GBRGGBGRBGGRGBRG or GGGGBRGGGGRBGGGG pattern,
 * first the green channel and then red and blue, split over several workers.
 */
public class AdaptiveXTransDemosaicWorker extends SwingWorker<Void, Void> {

    /**
     * The raster is both input and output: the workers operate on its backing array, so results
     * appear in this same raster. done() releases the reference afterwards.
     */
    private WritableRaster raster;
    /**
     * Compared against three exact strings in demosaic(). Any other value throws there, not in the
     * constructor.
     */
    private String pattern;

    /**
     * Stores both references without checks. Nothing is read from the raster until doInBackground
     * runs, so an unsupported pattern surfaces only later, through done().
     */
    public AdaptiveXTransDemosaicWorker(WritableRaster raster, String pattern) {
        this.raster = raster;
        this.pattern = pattern;
    }

    private int width;
    /**
     * Package-visible, like the strides, arrays and offsets below. All of them are set in
     * demosaic() before any worker is created with a reference to this object.
     */
    int height;
    private int dataType;

    /**
     * Elements per pixel (fixed at 3) and per row (3 × width) in the interleaved array. Offsets
     * and band limits are expressed with these.
     */
    int pixelStride;
    int rowStride;

    /**
     * During a run, at most one of these is non-null: the one matching the buffer type. Signed and
     * unsigned 16-bit buffers both land in shortData. They are cleared after a successful run and
     * again in done().
     */
    byte[] byteData;
    short[] shortData;
    int[] intData;
    float[] floatData;
    double[] doubleData;

    /**
     * Each is zero until demosaic() assigns all 36 for the chosen pattern. Each is an element
     * index relative to the first sample of a tile's top-left pixel.
     */
    int patternOffset1 = 0;
    int patternOffset2 = 0;
    int patternOffset3 = 0;
    int patternOffset4 = 0;
    int patternOffset5 = 0;
    int patternOffset6 = 0;
    int patternOffset7 = 0;
    int patternOffset8 = 0;
    int patternOffset9 = 0;
    int patternOffset10 = 0;
    int patternOffset11 = 0;
    int patternOffset12 = 0;
    int patternOffset13 = 0;
    int patternOffset14 = 0;
    int patternOffset15 = 0;
    int patternOffset16 = 0;
    int patternOffset17 = 0;
    int patternOffset18 = 0;
    int patternOffset19 = 0;
    int patternOffset20 = 0;
    int patternOffset21 = 0;
    int patternOffset22 = 0;
    int patternOffset23 = 0;
    int patternOffset24 = 0;
    int patternOffset25 = 0;
    int patternOffset26 = 0;
    int patternOffset27 = 0;
    int patternOffset28 = 0;
    int patternOffset29 = 0;
    int patternOffset30 = 0;
    int patternOffset31 = 0;
    int patternOffset32 = 0;
    int patternOffset33 = 0;
    int patternOffset34 = 0;
    int patternOffset35 = 0;
    int patternOffset36 = 0;

    /**
     * Does the whole job on the background thread and always returns null, because results are
     * written straight into the raster. Order matters: geometry, offsets and the data array must
     * be set before the workers are built, and the green phase must fully end before red/blue
     * starts.
     */
    protected Void demosaic() {
        // Checked before any field is set, so a worker cancelled before it started leaves the
        // raster untouched.
        if (isCancelled()) return null;
        // Progress starts at 1 so that the green phase can map its work onto the range 1 to 40.
        setProgress(1);

        width = raster.getWidth();
        height = raster.getHeight();
        // An odd height is rounded down to even, e.g. 4001 becomes 4000. That even value is both
        // stored in the field and used for the band split below.
        if (height % 2 == 1) height -= 1;
        // The sample layout is fixed here rather than read from the raster: three interleaved
        // samples per pixel, with rows packed end to end. For width 6000, one row spans 18000
        // array elements.
        pixelStride = 3;
        rowStride = pixelStride * width;

        String pattern = this.pattern;

        // Offsets into the interleaved RGB data within one 6x6 X-Trans tile
        if (pattern.equals("RBGGGGBRGGGGRBGG")) {
            // In every branch, offsets 1–20 point at a pixel's middle (green) sample (+1), 21–28
            // at its first (red) sample (+0), and 29–36 at its last (blue) sample (+2). These 20,
            // 8 and 8 positions fill the tile's 36 pixels. For width 6000, rowStride is 18000, so
            // offset 1 here is 4·3 + 5·18000 + 1 = 90013: the green sample at column 4, row 5 of
            // the tile.
            patternOffset1 = 4 * pixelStride + 5 * rowStride + 1;
            patternOffset2 = 5 * rowStride + 1;
            patternOffset3 = 1 * pixelStride + 5 * rowStride + 1;
            patternOffset4 = 3 * pixelStride + 5 * rowStride + 1;
            patternOffset5 = 5 * pixelStride + 1;
            patternOffset6 = 2 * pixelStride + 1;
            patternOffset7 = 4 * pixelStride + 1 * rowStride + 1;
            patternOffset8 = 1 * rowStride + 1;
            patternOffset9 = 1 * pixelStride + 1 * rowStride + 1;
            patternOffset10 = 3 * pixelStride + 1 * rowStride + 1;
            patternOffset11 = 4 * pixelStride + 2 * rowStride + 1;
            patternOffset12 = 2 * rowStride + 1;
            patternOffset13 = 1 * pixelStride + 2 * rowStride + 1;
            patternOffset14 = 3 * pixelStride + 2 * rowStride + 1;
            patternOffset15 = 5 * pixelStride + 3 * rowStride + 1;
            patternOffset16 = 2 * pixelStride + 3 * rowStride + 1;
            patternOffset17 = 4 * pixelStride + 4 * rowStride + 1;
            patternOffset18 = 4 * rowStride + 1;
            patternOffset19 = 1 * pixelStride + 4 * rowStride + 1;
            patternOffset20 = 3 * pixelStride + 4 * rowStride + 1;
            patternOffset21 = 2 * pixelStride + 5 * rowStride;
            patternOffset22 = 4 * pixelStride;
            patternOffset23 = 0;
            patternOffset24 = 2 * pixelStride + 1 * rowStride;
            patternOffset25 = 5 * pixelStride + 2 * rowStride;
            patternOffset26 = 1 * pixelStride + 3 * rowStride;
            patternOffset27 = 3 * pixelStride + 3 * rowStride;
            patternOffset28 = 5 * pixelStride + 4 * rowStride;
            patternOffset29 = 5 * pixelStride + 5 * rowStride + 2;
            patternOffset30 = 1 * pixelStride + 2;
            patternOffset31 = 3 * pixelStride + 2;
            patternOffset32 = 5 * pixelStride + 1 * rowStride + 2;
            patternOffset33 = 2 * pixelStride + 2 * rowStride + 2;
            patternOffset34 = 4 * pixelStride + 3 * rowStride + 2;
            patternOffset35 = 3 * rowStride + 2;
            patternOffset36 = 2 * pixelStride + 4 * rowStride + 2;
        } else if (pattern.equals("GBRGGBGRBGGRGBRG")) {
            // Same 20/8/8 grouping as the first pattern, laid out for the second one. A leading 0
            // + marks column 0 of the tile.
            patternOffset1 = 0 + 1;
            patternOffset2 = 2 * pixelStride + 1;
            patternOffset3 = 3 * pixelStride + 1;
            patternOffset4 = 5 * pixelStride + 1;
            patternOffset5 = 1 * pixelStride + 1 * rowStride + 1;
            patternOffset6 = 4 * pixelStride + 1 * rowStride + 1;
            patternOffset7 = 0 + 2 * rowStride + 1;
            patternOffset8 = 2 * pixelStride + 2 * rowStride + 1;
            patternOffset9 = 3 * pixelStride + 2 * rowStride + 1;
            patternOffset10 = 5 * pixelStride + 2 * rowStride + 1;
            patternOffset11 = 0 + 3 * rowStride + 1;
            patternOffset12 = 2 * pixelStride + 3 * rowStride + 1;
            patternOffset13 = 3 * pixelStride + 3 * rowStride + 1;
            patternOffset14 = 5 * pixelStride + 3 * rowStride + 1;
            patternOffset15 = 1 * pixelStride + 4 * rowStride + 1;
            patternOffset16 = 4 * pixelStride + 4 * rowStride + 1;
            patternOffset17 = 0 + 5 * rowStride + 1;
            patternOffset18 = 2 * pixelStride + 5 * rowStride + 1;
            patternOffset19 = 3 * pixelStride + 5 * rowStride + 1;
            patternOffset20 = 5 * pixelStride + 5 * rowStride + 1;
            patternOffset21 = 4 * pixelStride;
            patternOffset22 = 1 * rowStride;
            patternOffset23 = 2 * pixelStride + 1 * rowStride;
            patternOffset24 = 4 * pixelStride + 2 * rowStride;
            patternOffset25 = 1 * pixelStride + 3 * rowStride;
            patternOffset26 = 3 * pixelStride + 4 * rowStride;
            patternOffset27 = 5 * pixelStride + 4 * rowStride;
            patternOffset28 = 1 * pixelStride + 5 * rowStride;
            patternOffset29 = 1 * pixelStride + 2;
            patternOffset30 = 3 * pixelStride + 1 * rowStride + 2;
            patternOffset31 = 5 * pixelStride + 1 * rowStride + 2;
            patternOffset32 = 1 * pixelStride + 2 * rowStride + 2;
            patternOffset33 = 4 * pixelStride + 3 * rowStride + 2;
            patternOffset34 = 0 + 4 * rowStride + 2;
            patternOffset35 = 2 * pixelStride + 4 * rowStride + 2;
            patternOffset36 = 4 * pixelStride + 5 * rowStride + 2;
        } else if (pattern.equals("GGGGBRGGGGRBGGGG")) {
            // Every position here is the first pattern's position moved up one row, with row 0
            // wrapping to row 5; columns stay the same. For example, offset 1 is column 4, row 4
            // here against column 4, row 5 there, and offset 5 moves from row 0 to row 5.
            patternOffset1 = 4 * pixelStride + 4 * rowStride + 1;
            patternOffset2 = 4 * rowStride + 1;
            patternOffset3 = 1 * pixelStride + 4 * rowStride + 1;
            patternOffset4 = 3 * pixelStride + 4 * rowStride + 1;
            patternOffset5 = 5 * pixelStride + 5 * rowStride + 1;
            patternOffset6 = 2 * pixelStride + 5 * rowStride + 1;
            patternOffset7 = 4 * pixelStride + 1;
            patternOffset8 = 1;
            patternOffset9 = 1 * pixelStride + 1;
            patternOffset10 = 3 * pixelStride + 1;
            patternOffset11 = 4 * pixelStride + 1 * rowStride + 1;
            patternOffset12 = 1 * rowStride + 1;
            patternOffset13 = 1 * pixelStride + 1 * rowStride + 1;
            patternOffset14 = 3 * pixelStride + 1 * rowStride + 1;
            patternOffset15 = 5 * pixelStride + 2 * rowStride + 1;
            patternOffset16 = 2 * pixelStride + 2 * rowStride + 1;
            patternOffset17 = 4 * pixelStride + 3 * rowStride + 1;
            patternOffset18 = 3 * rowStride + 1;
            patternOffset19 = 1 * pixelStride + 3 * rowStride + 1;
            patternOffset20 = 3 * pixelStride + 3 * rowStride + 1;
            patternOffset21 = 2 * pixelStride + 4 * rowStride;
            patternOffset22 = 4 * pixelStride + 5 * rowStride;
            patternOffset23 = 5 * rowStride;
            patternOffset24 = 2 * pixelStride;
            patternOffset25 = 5 * pixelStride + 1 * rowStride;
            patternOffset26 = 1 * pixelStride + 2 * rowStride;
            patternOffset27 = 3 * pixelStride + 2 * rowStride;
            patternOffset28 = 5 * pixelStride + 3 * rowStride;
            patternOffset29 = 5 * pixelStride + 4 * rowStride + 2;
            patternOffset30 = 1 * pixelStride + 5 * rowStride + 2;
            patternOffset31 = 3 * pixelStride + 5 * rowStride + 2;
            patternOffset32 = 5 * pixelStride + 2;
            patternOffset33 = 2 * pixelStride + 1 * rowStride + 2;
            patternOffset34 = 4 * pixelStride + 2 * rowStride + 2;
            patternOffset35 = 2 * rowStride + 2;
            patternOffset36 = 2 * pixelStride + 3 * rowStride + 2;
        } else {
            // Thrown inside doInBackground before any worker starts. It therefore reaches done()
            // as an ExecutionException and is shown through the module error dialog.
            throw new IllegalArgumentException("Unsupported XTrans CFA pattern: " + pattern);
        }

        // Selects which typed array, and which pair of worker classes, the branches below use.
        dataType = raster.getDataBuffer().getDataType();

        // A thread count of zero would make the division below throw ArithmeticException. That
        // ends the run through done(), the same way as the pattern error.
        int c = AstroPixelProcessor.threadCount;
        // With height 4000 and 8 threads: 4000/8 + 1 = 501, rounded up to 504. Eight bands of 504
        // rows then cover 4032 ≥ 4000 rows. The +1 makes the bands exceed the height even when the
        // division leaves a remainder.
        int i = height / c + 1;//number of rows per worker
        if (i % 6 != 0) {
            i += 6 - i % 6; //Rounds so 'i' is divisible by 6
        }
        // Each entry holds one band's start and end row. Both phases reuse the same bands, so
        // worker j of each phase covers the same rows.
        int[][] rowNum = new int[c][2];

        for (int j = 0; j < c; j++) {
            // Each band is widened by six rows (one tile) on both sides. Neighbouring bands
            // therefore overlap by twelve rows, and every start stays a multiple of six. With i =
            // 504, band 0 runs from -6 to 510, band 1 from 498 to 1014, and band 7 from 3522 to
            // 4038. These values are passed on as they are.
            rowNum[j][0] = j * i - 6;
            rowNum[j][1] = (j + 1) * i + 6;
        }


        // getData() returns the buffer's own array rather than a copy, so anything written to it
        // changes the raster.
        if (dataType == DataBuffer.TYPE_BYTE) {
            byteData = ((DataBufferByte) raster.getDataBuffer()).getData();

            // All green workers are submitted at once and run concurrently on the shared executor.
            // Each holds this object and its band limits.
            final ByteAdaptiveXTransGreenDemosaicWorker[] greenWorkers = new ByteAdaptiveXTransGreenDemosaicWorker[c];
            for (int j = 0; j < c; j++) {
                greenWorkers[j] = new ByteAdaptiveXTransGreenDemosaicWorker(this, rowNum[j][0], rowNum[j][1]);
                AstroPixelProcessor.primaryExecutor.submit(greenWorkers[j]);
            }
            // Workers are joined in index order. While waiting, this thread polls isDone() roughly
            // every millisecond.
            for (int j = 0; j < c; j++) {
                while (greenWorkers[j].isDone() == false) {
                    try {
                        // The sleep is where interruption is noticed. If this thread is
                        // interrupted, every unfinished green worker is cancelled with
                        // interruption, and the method returns without setting further progress.
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        if (greenWorkers != null) {
                            for (int k = 0; k < c; k++) {
                                if (greenWorkers[k] != null) {
                                    // cancel(true) interrupts a worker that is still running. Each
                                    // entry is nulled so the array no longer holds that worker.
                                    if (greenWorkers[k].isDone() == false) greenWorkers[k].cancel(true);
                                    greenWorkers[k] = null;
                                }
                            }
                        }
                        return null;
                    }
                    // Only worker 0's progress is shown: its 0–100 maps to 1–40 (0·0.39 + 1 = 1,
                    // 100·0.39 + 1 = 40). Progress stays where it is while later workers are
                    // waited on.
                    if (j == 0) {
                        setProgress((int) (greenWorkers[j].getProgress() * 0.39 + 1));
                    }
                }
                try {
                    // get() rethrows a worker's exception wrapped in ExecutionException. The error
                    // is shown and this worker cancels itself, which the check below turns into
                    // cancelling the remaining workers.
                    greenWorkers[j].get();
                    // A finished worker is nulled so the cleanup loop below, which only touches
                    // non-null entries, skips it.
                    greenWorkers[j] = null;
                } catch (InterruptedException e) {
                    cancel(true);
                } catch (ExecutionException e) {
                    // The name passed to the dialog tells which phase and sample type failed.
                    ModuleErrorDialog.showModuleError(e, new String("ByteAdaptiveXTransGreenDemosaicWorker"));
                    cancel(true);
                } catch (CancellationException e) {
                    cancel(true);
                }
                // Also true when this worker was cancelled from another thread during the wait.
                // Any green worker still running is cancelled, and the red/blue phase never
                // starts.
                if (isCancelled()) {
                    if (greenWorkers != null) {
                        for (int k = 0; k < c; k++) {
                            if (greenWorkers[k] != null) {
                                if (greenWorkers[k].isDone() == false) greenWorkers[k].cancel(true);
                                greenWorkers[k] = null;
                            }
                        }
                    }
                    return null;
                }
            }
            // Red/blue workers are created only after every green worker has finished. None of
            // them runs while a green worker could still be writing the shared array, including in
            // the overlapping rows.
            final ByteAdaptiveXTransRedBlueDemosaicWorker[] redBlueWorkers = new ByteAdaptiveXTransRedBlueDemosaicWorker[c];
            for (int j = 0; j < c; j++) {
                redBlueWorkers[j] = new ByteAdaptiveXTransRedBlueDemosaicWorker(this, rowNum[j][0], rowNum[j][1]);
                AstroPixelProcessor.primaryExecutor.submit(redBlueWorkers[j]);
            }
            for (int j = 0; j < c; j++) {
                // Same polling join as the green phase, with the same cancellation path on
                // interruption.
                while (redBlueWorkers[j].isDone() == false) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        if (redBlueWorkers != null) {
                            for (int k = 0; k < c; k++) {
                                if (redBlueWorkers[k] != null) {
                                    if (redBlueWorkers[k].isDone() == false) redBlueWorkers[k].cancel(true);
                                    redBlueWorkers[k] = null;
                                }
                            }
                        }
                        return null;
                    }
                    if (j == 0) {
                        // The second phase maps worker 0's progress onto 40–99: 0·0.59 + 40 = 40,
                        // and 100·0.59 + 40 = 99.
                        setProgress((int) (redBlueWorkers[j].getProgress() * 0.59 + 40));
                    }
                }
                try {
                    redBlueWorkers[j].get();
                    redBlueWorkers[j] = null;
                } catch (InterruptedException e) {
                    // An interrupted get() is handled as a cancellation of this whole run.
                    cancel(true);
                } catch (ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, new String("ByteAdaptiveXTransRedBlueDemosaicWorker"));
                    cancel(true);
                } catch (CancellationException e) {
                    // A worker cancelled from elsewhere also cancels this worker and, through the
                    // check below, its siblings.
                    cancel(true);
                }
                if (isCancelled()) {
                    if (redBlueWorkers != null) {
                        for (int k = 0; k < c; k++) {
                            if (redBlueWorkers[k] != null) {
                                if (redBlueWorkers[k].isDone() == false) redBlueWorkers[k].cancel(true);
                                redBlueWorkers[k] = null;
                            }
                        }
                    }
                    return null;
                }
            }
        } else if ((dataType == DataBuffer.TYPE_SHORT) | (dataType == DataBuffer.TYPE_USHORT)) {
            // Signed and unsigned 16-bit buffers share shortData and the same Short worker
            // classes. Only the buffer class in the cast differs.
            if (dataType == DataBuffer.TYPE_USHORT) {
                shortData = ((DataBufferUShort) raster.getDataBuffer()).getData();
            } else if (dataType == DataBuffer.TYPE_SHORT) {
                shortData = ((DataBufferShort) raster.getDataBuffer()).getData();
            }
            // Same submit, join and cancel sequence as the byte branch, on the 16-bit array.
            final ShortAdaptiveXTransGreenDemosaicWorker[] greenWorkers = new ShortAdaptiveXTransGreenDemosaicWorker[c];
            for (int j = 0; j < c; j++) {
                greenWorkers[j] = new ShortAdaptiveXTransGreenDemosaicWorker(this, rowNum[j][0], rowNum[j][1]);
                AstroPixelProcessor.primaryExecutor.submit(greenWorkers[j]);
            }
            for (int j = 0; j < c; j++) {
                while (greenWorkers[j].isDone() == false) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        if (greenWorkers != null) {
                            for (int k = 0; k < c; k++) {
                                if (greenWorkers[k] != null) {
                                    if (greenWorkers[k].isDone() == false) greenWorkers[k].cancel(true);
                                    greenWorkers[k] = null;
                                }
                            }
                        }
                        return null;
                    }
                    if (j == 0) {
                        setProgress((int) (greenWorkers[j].getProgress() * 0.39 + 1));
                    }
                }
                try {
                    greenWorkers[j].get();
                    greenWorkers[j] = null;
                } catch (InterruptedException e) {
                    cancel(true);
                } catch (ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, new String("ShortAdaptiveXTransGreenDemosaicWorker"));
                    cancel(true);
                } catch (CancellationException e) {
                    cancel(true);
                }
                if (isCancelled()) {
                    if (greenWorkers != null) {
                        for (int k = 0; k < c; k++) {
                            if (greenWorkers[k] != null) {
                                if (greenWorkers[k].isDone() == false) greenWorkers[k].cancel(true);
                                greenWorkers[k] = null;
                            }
                        }
                    }
                    return null;
                }
            }
            // Again created only after every Short green worker has been joined.
            final ShortAdaptiveXTransRedBlueDemosaicWorker[] redBlueWorkers = new ShortAdaptiveXTransRedBlueDemosaicWorker[c];
            for (int j = 0; j < c; j++) {
                redBlueWorkers[j] = new ShortAdaptiveXTransRedBlueDemosaicWorker(this, rowNum[j][0], rowNum[j][1]);
                AstroPixelProcessor.primaryExecutor.submit(redBlueWorkers[j]);
            }
            for (int j = 0; j < c; j++) {
                while (redBlueWorkers[j].isDone() == false) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        if (redBlueWorkers != null) {
                            for (int k = 0; k < c; k++) {
                                if (redBlueWorkers[k] != null) {
                                    if (redBlueWorkers[k].isDone() == false) redBlueWorkers[k].cancel(true);
                                    redBlueWorkers[k] = null;
                                }
                            }
                        }
                        return null;
                    }
                    if (j == 0) {
                        setProgress((int) (redBlueWorkers[j].getProgress() * 0.59 + 40));
                    }
                }
                try {
                    redBlueWorkers[j].get();
                    redBlueWorkers[j] = null;
                } catch (InterruptedException e) {
                    cancel(true);
                } catch (ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, new String("ShortAdaptiveXTransRedBlueDemosaicWorker"));
                    cancel(true);
                } catch (CancellationException e) {
                    cancel(true);
                }
                if (isCancelled()) {
                    if (redBlueWorkers != null) {
                        for (int k = 0; k < c; k++) {
                            if (redBlueWorkers[k] != null) {
                                if (redBlueWorkers[k].isDone() == false) redBlueWorkers[k].cancel(true);
                                redBlueWorkers[k] = null;
                            }
                        }
                    }
                    return null;
                }
            }
        } else if (dataType == DataBuffer.TYPE_INT) {
            // 32-bit samples. The int clamp helpers below treat values up to INTEGER_LEVEL as
            // unsigned.
            intData = ((DataBufferInt) raster.getDataBuffer()).getData();

            // Same two-phase sequence as the byte branch, on the int array.
            final IntegerAdaptiveXTransGreenDemosaicWorker[] greenWorkers = new IntegerAdaptiveXTransGreenDemosaicWorker[c];
            for (int j = 0; j < c; j++) {
                greenWorkers[j] = new IntegerAdaptiveXTransGreenDemosaicWorker(this, rowNum[j][0], rowNum[j][1]);
                AstroPixelProcessor.primaryExecutor.submit(greenWorkers[j]);
            }
            for (int j = 0; j < c; j++) {
                while (greenWorkers[j].isDone() == false) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        if (greenWorkers != null) {
                            for (int k = 0; k < c; k++) {
                                if (greenWorkers[k] != null) {
                                    if (greenWorkers[k].isDone() == false) greenWorkers[k].cancel(true);
                                    greenWorkers[k] = null;
                                }
                            }
                        }
                        return null;
                    }
                    if (j == 0) {
                        setProgress((int) (greenWorkers[j].getProgress() * 0.39 + 1));
                    }
                }
                try {
                    greenWorkers[j].get();
                    greenWorkers[j] = null;
                } catch (InterruptedException e) {
                    cancel(true);
                } catch (ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, new String("IntegerAdaptiveXTransGreenDemosaicWorker"));
                    cancel(true);
                } catch (CancellationException e) {
                    cancel(true);
                }
                if (isCancelled()) {
                    if (greenWorkers != null) {
                        for (int k = 0; k < c; k++) {
                            if (greenWorkers[k] != null) {
                                if (greenWorkers[k].isDone() == false) greenWorkers[k].cancel(true);
                                greenWorkers[k] = null;
                            }
                        }
                    }
                    return null;
                }
            }

            final IntegerAdaptiveXTransRedBlueDemosaicWorker[] redBlueWorkers = new IntegerAdaptiveXTransRedBlueDemosaicWorker[c];
            for (int j = 0; j < c; j++) {
                redBlueWorkers[j] = new IntegerAdaptiveXTransRedBlueDemosaicWorker(this, rowNum[j][0], rowNum[j][1]);
                AstroPixelProcessor.primaryExecutor.submit(redBlueWorkers[j]);
            }
            for (int j = 0; j < c; j++) {
                while (redBlueWorkers[j].isDone() == false) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        if (redBlueWorkers != null) {
                            for (int k = 0; k < c; k++) {
                                if (redBlueWorkers[k] != null) {
                                    if (redBlueWorkers[k].isDone() == false) redBlueWorkers[k].cancel(true);
                                    redBlueWorkers[k] = null;
                                }
                            }
                        }
                        return null;
                    }
                    if (j == 0) {
                        setProgress((int) (redBlueWorkers[j].getProgress() * 0.59 + 40));
                    }
                }
                try {
                    redBlueWorkers[j].get();
                    redBlueWorkers[j] = null;
                } catch (InterruptedException e) {
                    cancel(true);
                } catch (ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, new String("IntegerAdaptiveXTransRedBlueDemosaicWorker"));
                    cancel(true);
                } catch (CancellationException e) {
                    cancel(true);
                }
                if (isCancelled()) {
                    if (redBlueWorkers != null) {
                        for (int k = 0; k < c; k++) {
                            if (redBlueWorkers[k] != null) {
                                if (redBlueWorkers[k].isDone() == false) redBlueWorkers[k].cancel(true);
                                redBlueWorkers[k] = null;
                            }
                        }
                    }
                    return null;
                }
            }
        } else if (dataType == DataBuffer.TYPE_FLOAT) {
            // Float samples. The one-argument float clamp below bounds values to the range 0 to
            // FLOAT_LEVEL.
            floatData = ((DataBufferFloat) raster.getDataBuffer()).getData();

            // Same two-phase sequence as the byte branch, on the float array.
            final FloatAdaptiveXTransGreenDemosaicWorker[] greenWorkers = new FloatAdaptiveXTransGreenDemosaicWorker[c];
            for (int j = 0; j < c; j++) {
                greenWorkers[j] = new FloatAdaptiveXTransGreenDemosaicWorker(this, rowNum[j][0], rowNum[j][1]);
                AstroPixelProcessor.primaryExecutor.submit(greenWorkers[j]);
            }
            for (int j = 0; j < c; j++) {
                while (greenWorkers[j].isDone() == false) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        if (greenWorkers != null) {
                            for (int k = 0; k < c; k++) {
                                if (greenWorkers[k] != null) {
                                    if (greenWorkers[k].isDone() == false) greenWorkers[k].cancel(true);
                                    greenWorkers[k] = null;
                                }
                            }
                        }
                        return null;
                    }
                    if (j == 0) {
                        setProgress((int) (greenWorkers[j].getProgress() * 0.39 + 1));
                    }
                }
                try {
                    greenWorkers[j].get();
                    greenWorkers[j] = null;
                } catch (InterruptedException e) {
                    cancel(true);
                } catch (ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, new String("FloatAdaptiveXTransGreenDemosaicWorker"));
                    cancel(true);
                } catch (CancellationException e) {
                    cancel(true);
                }
                if (isCancelled()) {
                    if (greenWorkers != null) {
                        for (int k = 0; k < c; k++) {
                            if (greenWorkers[k] != null) {
                                if (greenWorkers[k].isDone() == false) greenWorkers[k].cancel(true);
                                greenWorkers[k] = null;
                            }
                        }
                    }
                    return null;
                }
            }

            final FloatAdaptiveXTransRedBlueDemosaicWorker[] redBlueWorkers = new FloatAdaptiveXTransRedBlueDemosaicWorker[c];
            for (int j = 0; j < c; j++) {
                redBlueWorkers[j] = new FloatAdaptiveXTransRedBlueDemosaicWorker(this, rowNum[j][0], rowNum[j][1]);
                AstroPixelProcessor.primaryExecutor.submit(redBlueWorkers[j]);
            }
            for (int j = 0; j < c; j++) {
                while (redBlueWorkers[j].isDone() == false) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        if (redBlueWorkers != null) {
                            for (int k = 0; k < c; k++) {
                                if (redBlueWorkers[k] != null) {
                                    if (redBlueWorkers[k].isDone() == false) redBlueWorkers[k].cancel(true);
                                    redBlueWorkers[k] = null;
                                }
                            }
                        }
                        return null;
                    }
                    if (j == 0) {
                        setProgress((int) (redBlueWorkers[j].getProgress() * 0.59 + 40));
                    }
                }
                try {
                    redBlueWorkers[j].get();
                    redBlueWorkers[j] = null;
                } catch (InterruptedException e) {
                    cancel(true);
                } catch (ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, new String("FloatAdaptiveXTransRedBlueDemosaicWorker"));
                    cancel(true);
                } catch (CancellationException e) {
                    cancel(true);
                }
                if (isCancelled()) {
                    if (redBlueWorkers != null) {
                        for (int k = 0; k < c; k++) {
                            if (redBlueWorkers[k] != null) {
                                if (redBlueWorkers[k].isDone() == false) redBlueWorkers[k].cancel(true);
                                redBlueWorkers[k] = null;
                            }
                        }
                    }
                    return null;
                }
            }
        } else if (dataType == DataBuffer.TYPE_DOUBLE) {
            // Double samples. The one-argument double clamp bounds values to the range 0 to
            // DOUBLE_LEVEL.
            doubleData = ((DataBufferDouble) raster.getDataBuffer()).getData();
            final DoubleAdaptiveXTransGreenDemosaicWorker[] greenWorkers = new DoubleAdaptiveXTransGreenDemosaicWorker[c];
            for (int j = 0; j < c; j++) {
                greenWorkers[j] = new DoubleAdaptiveXTransGreenDemosaicWorker(this, rowNum[j][0], rowNum[j][1]);
                AstroPixelProcessor.primaryExecutor.submit(greenWorkers[j]);
            }
            for (int j = 0; j < c; j++) {
                while (greenWorkers[j].isDone() == false) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        if (greenWorkers != null) {
                            for (int k = 0; k < c; k++) {
                                if (greenWorkers[k] != null) {
                                    if (greenWorkers[k].isDone() == false) greenWorkers[k].cancel(true);
                                    greenWorkers[k] = null;
                                }
                            }
                        }
                        return null;
                    }
                    if (j == 0) {
                        setProgress((int) (greenWorkers[j].getProgress() * 0.39 + 1));
                    }
                }
                try {
                    greenWorkers[j].get();
                    greenWorkers[j] = null;
                } catch (InterruptedException e) {
                    cancel(true);
                } catch (ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, new String("DoubleAdaptiveXTransGreenDemosaicWorker"));
                    cancel(true);
                } catch (CancellationException e) {
                    cancel(true);
                }
                if (isCancelled()) {
                    if (greenWorkers != null) {
                        for (int k = 0; k < c; k++) {
                            if (greenWorkers[k] != null) {
                                if (greenWorkers[k].isDone() == false) greenWorkers[k].cancel(true);
                                greenWorkers[k] = null;
                            }
                        }
                    }
                    return null;
                }
            }

            // Last red/blue phase. After it, only the final checks and progress 100 remain.
            final DoubleAdaptiveXTransRedBlueDemosaicWorker[] redBlueWorkers = new DoubleAdaptiveXTransRedBlueDemosaicWorker[c];
            for (int j = 0; j < c; j++) {
                redBlueWorkers[j] = new DoubleAdaptiveXTransRedBlueDemosaicWorker(this, rowNum[j][0], rowNum[j][1]);
                AstroPixelProcessor.primaryExecutor.submit(redBlueWorkers[j]);
            }
            for (int j = 0; j < c; j++) {
                while (redBlueWorkers[j].isDone() == false) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        if (redBlueWorkers != null) {
                            for (int k = 0; k < c; k++) {
                                if (redBlueWorkers[k] != null) {
                                    if (redBlueWorkers[k].isDone() == false) redBlueWorkers[k].cancel(true);
                                    redBlueWorkers[k] = null;
                                }
                            }
                        }
                        return null;
                    }
                    if (j == 0) {
                        setProgress((int) (redBlueWorkers[j].getProgress() * 0.59 + 40));
                    }
                }
                try {
                    redBlueWorkers[j].get();
                    redBlueWorkers[j] = null;
                } catch (InterruptedException e) {
                    cancel(true);
                } catch (ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, new String("DoubleAdaptiveXTransRedBlueDemosaicWorker"));
                    cancel(true);
                } catch (CancellationException e) {
                    cancel(true);
                }
                if (isCancelled()) {
                    if (redBlueWorkers != null) {
                        for (int k = 0; k < c; k++) {
                            if (redBlueWorkers[k] != null) {
                                if (redBlueWorkers[k].isDone() == false) redBlueWorkers[k].cancel(true);
                                redBlueWorkers[k] = null;
                            }
                        }
                    }
                    return null;
                }
            }
        } else {
            // Any other buffer type cancels the run without starting a worker. done() then gets a
            // CancellationException and shows no message.
            cancel(true);
        }

        // Every cancelled path returns before progress 100, so a listener sees completion only
        // after both phases finished for all bands.
        if (isCancelled()) return null;
        // Success drops the typed array references here. done() clears them again, together with
        // the raster and pattern.
        byteData = null;
        shortData = null;
        intData = null;
        floatData = null;
        doubleData = null;
        if (isCancelled()) return null;
        // Reached only after every worker of both phases returned without error.
        setProgress(100);
        return null;
    }

    /**
     * Runs after doInBackground ends, so get() returns at once. A pattern or worker error arrives
     * as ExecutionException and is reported; interruption and cancellation are dropped without a
     * message. The references are cleared in every case, so the large arrays can be collected even
     * if this worker object is kept.
     */
    @Override
    public void done() {
        try {
            get();
        } catch (InterruptedException e) {

        } catch (ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, new String("DemosaicAdaptiveXTrans"));
        } catch (CancellationException e) {

        }
        raster = null;
        pattern = null;
        byteData = null;
        shortData = null;
        intData = null;
        floatData = null;
        doubleData = null;
    }

    /**
     * Entry point on the SwingWorker background thread; all the work is in demosaic().
     */
    @Override
    protected Void doInBackground() {
        return demosaic();
    }

    /**
     * Upper bound of 1 for float and double samples in the one-argument clamps.
     */
    private static final float FLOAT_LEVEL = 1;
    private static final double DOUBLE_LEVEL = 1;

    /**
     * Clamps to 0..byteLevel, then keeps the low 8 bits. With level 255, 300 becomes 255 and is
     * stored as byte -1, which reads as 255 unsigned. -5 becomes 0.
     */
    private static byte clampToByte(int xValue, short byteLevel) {
        if (xValue > byteLevel) xValue = byteLevel;
        if (xValue < 0) xValue = 0;//Zero instead of (byteLevel + 1)
        return (byte) xValue;
    }

    /**
     * Same clamp with BYTE_LEVEL fixed. The double is narrowed through int first: 255.0 becomes
     * 255 and then byte -1 (0xFF), while 127.9 truncates to 127.
     */
    static byte clampToByte(double xValue) {
        if (xValue > BYTE_LEVEL) xValue = BYTE_LEVEL;
        if (xValue < 0) xValue = 0;//Zero instead of (byteLevel + 1)
        return (byte) xValue;
    }

    /**
     * Clamps to 0..shortLevel, then keeps the low 16 bits. With level 65535, 70000 is capped at
     * 65535 and stored as short -1, which an unsigned 16-bit reader sees as 65535.
     */
    private static short clampToShort(int xValue, int shortLevel) {
        if (xValue > shortLevel) xValue = shortLevel;
        if (xValue < 0) xValue = 0;//Zero instead of (shortLevel + 1)
        return (short) xValue;
    }

    /**
     * Double form with SHORT_LEVEL fixed. The fraction is truncated, so 1000.7 gives 1000, and
     * 65535.0 gives short -1 (0xFFFF).
     */
    static short clampToShort(double xValue) {
        if (xValue > SHORT_LEVEL) xValue = SHORT_LEVEL;
        if (xValue < 0) xValue = 0;//Zero instead of (shortLevel + 1)
        return (short) xValue;
    }

    /**
     * Takes long so the whole unsigned 32-bit range fits. With level 4294967295, 5000000000 is
     * capped there and stored as int -1, whose bit pattern is 0xFFFFFFFF.
     */
    private static int clampToInt(long xValue, long intLevel) {
        if (xValue > intLevel) xValue = intLevel;
        if (xValue < 0) xValue = 0;//Zero instead of (intLevel + 1)
        return (int) xValue;
    }

    /**
     * Casts through long because a direct double-to-int cast saturates at 2147483647. Going
     * through long, 4294967295.0 becomes long 4294967295 and then int -1, keeping the unsigned bit
     * pattern. Likewise, 3000000000.0 becomes int -1294967296.
     */
    static int clampToInt(double xValue) {
        if (xValue > INTEGER_LEVEL) xValue = INTEGER_LEVEL;
        if (xValue < 0) xValue = 0;//Zero instead of (intLevel + 1)
        return (int) (long) xValue;
    }

    /**
     * Caps at floatLevel (compared in double) and floors at 0. NaN fails both comparisons and
     * passes through unchanged.
     */
    private static float clampToFloat(float xValue, double floatLevel) {
        if (xValue > floatLevel) xValue = (float) floatLevel;
        if (xValue < 0) xValue = 0;
        return xValue;
    }

    /**
     * Bounds to the range 0..FLOAT_LEVEL, i.e. 0 to 1, before narrowing to float. 1.5 gives 1.0f
     * and -0.2 gives 0.0f.
     */
    static float clampToFloat(double xValue) {
        if (xValue > FLOAT_LEVEL) xValue = FLOAT_LEVEL;
        if (xValue < 0) xValue = 0;
        return (float) xValue;
    }

    /**
     * Same rules as the two-argument float clamp, with no narrowing step.
     */
    private static double clampToDouble(double xValue, double doubleLevel) {
        if (xValue > doubleLevel) xValue = doubleLevel;
        if (xValue < 0) xValue = 0;
        return xValue;
    }

    /**
     * Bounds to the range 0..DOUBLE_LEVEL (1). Values already inside the range come back
     * unchanged, and NaN passes through.
     */
    static double clampToDouble(double xValue) {
        if (xValue > DOUBLE_LEVEL) xValue = DOUBLE_LEVEL;
        if (xValue < 0) xValue = 0;
        return xValue;
    }

    private static final double beta = 1;

    private static final double upper = 1, lower = 0;
    private static final double alphaByte = 1;
    private static final double alphaShort = 16;
    /**
     * Package-visible, unlike the other alpha values. 2^32 / 4000 evaluates to about 1073741.82.
     */
    static final double alphaInteger = Math.pow(2, 32) / 4000;
    private static final double alphaFloat = 0.00025;
    private static final double alphaDouble = 0.00025;

    //Masks and maximum values of unsigned byte, short and integer samples
    private static final short BYTE_MASK = (short) 0xFF;
    /**
     * Computed in double and then cast: 2^8 − 1 = 255, the largest unsigned byte. It is the cap in
     * clampToByte(double).
     */
    final static short BYTE_LEVEL = (short) (Math.pow(2, 8) - 1);

    private static final int SHORT_MASK = 0xFFFF;
    /**
     * 65535, the largest unsigned 16-bit value and the cap in clampToShort(double).
     */
    final static int SHORT_LEVEL = (int) (Math.pow(2, 16) - 1);

    private static final long INTEGER_MASK = 0xffffffffL;
    /**
     * Held as long because this value does not fit in an int. It is the cap in clampToInt(double).
     */
    final static long INTEGER_LEVEL = (long) (Math.pow(2, 32) - 1); //Maximum unsigned integer, 4294967295

}
