/*
 * Runs as a SwingWorker that splits the raster into overlapping horizontal bands and gives each
 * band to a worker class chosen by the raster's data type (byte, short, int, float or double).
 * First it works out height, rowStride and three sample offsets from the Bayer pattern. It then
 * takes the raster's typed backing array and submits every band worker to the shared executor,
 * passing this instance so those fields and the array are reachable from each worker. The bands
 * are collected in index order, and an interruption or failure cancels every band still running.
 * done() reports execution errors and releases all references.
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

public class DemosaicWorker2 extends SwingWorker {

    /**
     * BYTE_LEVEL is 2^8 - 1 = 255, the largest unsigned 8-bit sample; the 16- and 32-bit mask and
     * level pairs below follow the same pattern.
     */
    private static final short BYTE_MASK = 0xFF;
    static final short BYTE_LEVEL = (short)(Math.pow(2, 8) - 1);

    private static final int SHORT_MASK = 0xFFFF;
    static final int SHORT_LEVEL = (int)(Math.pow(2, 16) - 1);

    private static final long INTEGER_MASK = 0xFFFFFFFFL;
    /**
     * 2^32 - 1 = 4294967295 does not fit in an int, so this level is a long, matching the long
     * bounds of clampToInteger.
     */
    static final long INTEGER_LEVEL = (long)(Math.pow(2, 32) - 1);

    /**
     * Float and double samples use 1 as their full-scale level rather than a bit-depth maximum.
     */
    private static final float FLOAT_LEVEL = 1f;

    private static final double DOUBLE_LEVEL = 1.0;

    /**
     * Sample offsets counted from the start of a 2x2 Bayer cell, set in demosaic from the pattern;
     * they are package-visible, as are the geometry fields and arrays below, and the band workers
     * receive this instance.
     */
    int firstOffset = 0;
    int secondOffset = 0;
    int thirdOffset = 0;

    private WritableRaster raster;

    private String bayerPattern;

    private int width;
    /**
     * height is reduced to an even count in demosaic before the bands are sized from it.
     */
    int height;
    private int dataType;
    int channels;
    int rowStride;

    /**
     * demosaic sets only the array matching the raster's data type; all of them are cleared once
     * the bands finish, and again in done.
     */
    byte[] byteData;
    short[] shortData;
    int[] intData;
    float[] floatData;
    double[] doubleData;


    /**
     * Only stores its arguments; the raster's size and buffer are read later, when demosaic runs
     * on the background thread.
     */
    public DemosaicWorker2(WritableRaster raster, String bayerPattern) {

        this.raster = raster;
        this.bayerPattern = bayerPattern;
    }

    /**
     * Always returns null, so callers learn the outcome only from the cancellation state and
     * progress.
     */
    protected Void demosaic() {

        // An already-cancelled worker leaves before touching the raster.
        if (isCancelled()) {
            return null;
        }

        setProgress(1);

        width = raster.getWidth();
        height = raster.getHeight();

        // An odd height drops the last row so that height covers whole 2-row cells, e.g. 1001 rows
        // become 1000.
        if (height % 2 == 1) {
            height--;
        }

        // Samples are interleaved 3 per pixel, so sample (x, y, c) sits at y * rowStride + x * 3 +
        // c.
        channels = 3;
        rowStride = channels * width;

        // An unrecognised pattern string falls back to RGGB, since only the four exact,
        // case-sensitive names change this value.
        String toEvaluate = "RGGB";

        if (bayerPattern.equals("RGGB")) {
            toEvaluate = "RGGB";
        } else if (bayerPattern.equals("GBRG")) {
            toEvaluate = "GBRG";
        } else if (bayerPattern.equals("BGGR")) {
            toEvaluate = "BGGR";
        } else if (bayerPattern.equals("GRBG")) {
            toEvaluate = "GRBG";
        }

        // Each offset points at one sample inside a 2x2 cell. For RGGB with width 4, rowStride is
        // 12: secondOffset 4 is pixel (1,0) channel 1, firstOffset 13 is pixel (0,1) channel 1,
        // and thirdOffset 17 is pixel (1,1) channel 2.
        if (toEvaluate.equals("RGGB")) {
            secondOffset = channels + 1;
            firstOffset = rowStride + 1;
            thirdOffset = rowStride + channels + 2;
        } else if (toEvaluate.equals("GBRG")) {
            secondOffset = rowStride + channels + 1;
            firstOffset = 1;
            thirdOffset = channels + 2;
        } else if (toEvaluate.equals("BGGR")) {
            secondOffset = rowStride + 1;
            firstOffset = channels + 1;
            thirdOffset = 2;
        } else if (toEvaluate.equals("GRBG")) {
            secondOffset = 1;
            firstOffset = rowStride + channels + 1;
            thirdOffset = rowStride + 2;
        }

        // The data type picks which typed backing array and which worker class are used below.
        dataType = raster.getDataBuffer().getDataType();

        // One band per configured thread; the same count sizes the subsection table and every
        // worker array.
        int numThreads = AstroPixelProcessor.threadCount;

        // numRows is kept even so that each partition begins on the same Bayer row.
        int numRows = (height / numThreads) + 1;

        // Adding one before rounding up keeps numThreads * numRows above height: with height 1000
        // and 8 threads, 1000 / 8 + 1 = 126, which is already even.
        if (numRows % 2 != 0) {
            numRows++;
        }

        // The band limits are not clipped here. With 126 rows per band, band 0 spans -2 to 128 and
        // band 7 spans 880 to 1010, so the first start is negative and the last end passes height.
        int[][] imageSubsections = new int[numThreads][2];

        for (int i = 0; i < numThreads; i++) {
            imageSubsections[i][0] = i * numRows - 2; // Includes a 2-row buffer from the top.
            imageSubsections[i][1] = (i + 1) * numRows + 2; // Includes a 2-row buffer from the bottom.
        }

        if (dataType == DataBuffer.TYPE_BYTE) {

            // getData returns the buffer's own array rather than a copy, so byteData and the
            // raster share storage.
            byteData = ((DataBufferByte)raster.getDataBuffer()).getData();
            ByteDemosaicWorker3[] sws = new ByteDemosaicWorker3[numThreads];

            for (int i = 0; i < numThreads; i++) {

                // Every worker is submitted before any is waited on, so the bands can run in
                // parallel on the shared executor.
                sws[i] = new ByteDemosaicWorker3(this, imageSubsections[i][0], imageSubsections[i][1]);
                AstroPixelProcessor.primaryExecutor.submit(sws[i]);
            }

            for (int i = 0; i < numThreads; i++) {

                // Workers are awaited in index order by polling every millisecond; a later band
                // that finishes early just waits to be collected.
                while (!sws[i].isDone()) {

                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {

                        // An interruption while sleeping cancels each band not yet done and
                        // returns, without cancelling this worker itself.
                        if (sws != null) {

                            for (int j = 0; j < numThreads; j++) {

                                if (sws[j] != null) {

                                    if (!sws[j].isDone()) {
                                        sws[j].cancel(true);
                                    }

                                    sws[j] = null;
                                }
                            }

                            sws = null;
                        }

                        return null;
                    }

                    // Only the first band's progress is reported, mapped onto 35..95: a band at 50
                    // gives 35 + 30 = 65.
                    if (i == 0) {

                        setProgress((int) (35.0 + 0.6 * sws[i].getProgress()));
                    }
                }

                // Collect the partition's result; any failure cancels this worker.
                try {
                    sws[i].get();
                    // Clearing the slot marks the band as collected, so the cancellation sweeps
                    // below skip it.
                    sws[i] = null;
                } catch (InterruptedException e) {

                    cancel(true);
                } catch (ExecutionException e) {

                    ModuleErrorDialog.showModuleError(e, new String("ByteHaSIIDemosaicWorker"));

                    cancel(true);
                } catch(CancellationException e) {

                    cancel(true);
                }

                // A failure in any band cancels this worker; every band still running is then
                // cancelled, and no later band is collected.
                if (isCancelled()) {

                    if (sws != null) {

                        for (int j = 0; j < numThreads; j++) {

                            if (sws[j] != null) {

                                if (!sws[j].isDone()) {
                                    sws[j].cancel(true);
                                }

                                sws[j] = null;
                            }
                        }

                        sws = null;
                    }

                    return null;
                }
            }

            sws = null;

        } else if (dataType == DataBuffer.TYPE_USHORT | dataType == DataBuffer.TYPE_SHORT) {

            // Both 16-bit buffer types yield a short[], so one worker class serves signed and
            // unsigned rasters alike.
            if (dataType == DataBuffer.TYPE_USHORT) {

                shortData = ((DataBufferUShort)raster.getDataBuffer()).getData();

            } else if (dataType == DataBuffer.TYPE_SHORT) {

                shortData = ((DataBufferShort)raster.getDataBuffer()).getData();
            }

            ShortDemosaicWorker3[] sws = new ShortDemosaicWorker3[numThreads];

            for (int i = 0; i < numThreads; i++) {

                sws[i] = new ShortDemosaicWorker3(this, imageSubsections[i][0], imageSubsections[i][1]);
                AstroPixelProcessor.primaryExecutor.submit(sws[i]);
            }

            for (int i = 0; i < numThreads; i++) {

                while (!sws[i].isDone()) {

                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {

                        if (sws != null) {

                            for (int j = 0; j < numThreads; j++) {

                                if (sws[j] != null) {

                                    if (!sws[j].isDone()) {
                                        sws[j].cancel(true);
                                    }

                                    sws[j] = null;
                                }
                            }

                            sws = null;
                        }

                        return null;
                    }

                    if (i == 0) {

                        setProgress((int) (35.0 + 0.6 * sws[i].getProgress()));
                    }
                }

                // Collect the partition's result; any failure cancels this worker.
                try {
                    sws[i].get();
                    sws[i] = null;
                } catch (InterruptedException e) {

                    cancel(true);
                } catch (ExecutionException e) {

                    ModuleErrorDialog.showModuleError(e, new String("ShortHaSIIDemosaicWorker"));

                    cancel(true);
                } catch (CancellationException e) {
                    cancel(true);
                }

                if (isCancelled()) {

                    if (sws != null) {

                        for (int j = 0; j < numThreads; j++) {

                            if (sws[j] != null) {

                                if (!sws[j].isDone()) {
                                    sws[j].cancel(true);
                                }

                                sws[j] = null;
                            }
                        }

                        sws = null;
                    }

                    return null;
                }
            }

            sws = null;

        } else if (dataType == DataBuffer.TYPE_INT) {

            // 32-bit integer rasters follow the same band, polling and cancellation sequence as
            // the byte branch.
            intData = ((DataBufferInt)raster.getDataBuffer()).getData();

            IntegerDemosaicWorker3[] sws = new IntegerDemosaicWorker3[numThreads];

            for (int i = 0; i < numThreads; i++) {

                sws[i] = new IntegerDemosaicWorker3(this, imageSubsections[i][0], imageSubsections[i][1]);
                AstroPixelProcessor.primaryExecutor.submit(sws[i]);
            }

            for (int i = 0; i < numThreads; i++) {

                while (!sws[i].isDone()) {

                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {

                        if (sws != null) {

                            for (int j = 0; j < numThreads; j++) {

                                if (sws[j] != null) {

                                    if (!sws[j].isDone()) {
                                        sws[j].cancel(true);
                                    }

                                    sws[j] = null;
                                }
                            }

                            sws = null;
                        }

                        return null;
                    }

                    if (i == 0) {

                        setProgress((int) (35.0 + 0.6 * sws[i].getProgress()));
                    }
                }

                // Collect the partition's result; any failure cancels this worker.
                try {
                    sws[i].get();
                    sws[i] = null;
                } catch (InterruptedException e) {

                    cancel(true);
                } catch (ExecutionException e) {

                    ModuleErrorDialog.showModuleError(e, new String("IntegerHaSIIDemosaicWorker"));

                    cancel(true);
                } catch (CancellationException e) {
                    cancel(true);
                }

                if (isCancelled()) {

                    if (sws != null) {

                        for (int j = 0; j < numThreads; j++) {

                            if (sws[j] != null) {

                                if (!sws[j].isDone()) {
                                    sws[j].cancel(true);
                                }

                                sws[j] = null;
                            }
                        }

                        sws = null;
                    }

                    return null;
                }
            }

            sws = null;

        } else if (dataType == DataBuffer.TYPE_FLOAT) {

            // Float rasters follow the same sequence, with their own worker class and error label.
            floatData = ((DataBufferFloat)raster.getDataBuffer()).getData();

            FloatDemosaicWorker3[] sws = new FloatDemosaicWorker3[numThreads];

            for (int i = 0; i < numThreads; i++) {

                sws[i] = new FloatDemosaicWorker3(this, imageSubsections[i][0], imageSubsections[i][1]);
                AstroPixelProcessor.primaryExecutor.submit(sws[i]);
            }

            for (int i = 0; i < numThreads; i++) {

                while (!sws[i].isDone()) {

                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {

                        if (sws != null) {

                            for (int j = 0; j < numThreads; j++) {

                                if (sws[j] != null) {

                                    if (!sws[j].isDone()) {
                                        sws[j].cancel(true);
                                    }

                                    sws[j] = null;
                                }
                            }

                            sws = null;
                        }

                        return null;
                    }

                    if (i == 0) {

                        setProgress((int) (35.0 + 0.6 * sws[i].getProgress()));
                    }
                }

                // Collect the partition's result; any failure cancels this worker.
                try {
                    sws[i].get();
                    sws[i] = null;
                } catch (InterruptedException e) {

                    cancel(true);
                } catch (ExecutionException e) {

                    ModuleErrorDialog.showModuleError(e, new String("FloatHaSIIDemosaicWorker"));

                    cancel(true);
                } catch (CancellationException e) {
                    cancel(true);
                }

                if (isCancelled()) {

                    if (sws != null) {

                        for (int j = 0; j < numThreads; j++) {

                            if (sws[j] != null) {

                                if (!sws[j].isDone()) {
                                    sws[j].cancel(true);
                                }

                                sws[j] = null;
                            }
                        }

                        sws = null;
                    }

                    return null;
                }
            }

            sws = null;

        } else if (dataType == DataBuffer.TYPE_DOUBLE) {

            // Double rasters follow the same sequence as the other types.
            doubleData = ((DataBufferDouble)raster.getDataBuffer()).getData();

            DoubleDemosaicWorker3[] sws = new DoubleDemosaicWorker3[numThreads];

            for (int i = 0; i < numThreads; i++) {

                sws[i] = new DoubleDemosaicWorker3(this, imageSubsections[i][0], imageSubsections[i][1]);
                AstroPixelProcessor.primaryExecutor.submit(sws[i]);
            }

            for (int i = 0; i < numThreads; i++) {

                while (!sws[i].isDone()) {

                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {

                        if (sws != null) {

                            for (int j = 0; j < numThreads; j++) {

                                if (sws[j] != null) {

                                    if (!sws[j].isDone()) {
                                        sws[j].cancel(true);
                                    }

                                    sws[j] = null;
                                }
                            }

                            sws = null;
                        }

                        return null;
                    }

                    if (i == 0) {

                        setProgress((int) (35.0 + 0.6 * sws[i].getProgress()));
                    }
                }

                // Collect the partition's result; any failure cancels this worker.
                try {
                    sws[i].get();
                    sws[i] = null;
                } catch (InterruptedException e) {

                    cancel(true);
                } catch (ExecutionException e) {

                    ModuleErrorDialog.showModuleError(e, new String("DoubleHaSIIDemosaicWorker"));

                    cancel(true);
                } catch (CancellationException e) {
                    cancel(true);
                }

                if (isCancelled()) {

                    if (sws != null) {

                        for (int j = 0; j < numThreads; j++) {

                            if (sws[j] != null) {

                                if (!sws[j].isDone()) {
                                    sws[j].cancel(true);
                                }

                                sws[j] = null;
                            }
                        }

                        sws = null;
                    }

                    return null;
                }
            }

            sws = null;

        } else {

            // Any other data type has no worker class, so the whole job is cancelled and no band
            // runs.
            cancel(true);
        }

        // A cancelled run returns here before the arrays are released; done clears them in that
        // case.
        if (isCancelled()) {
            return null;
        }

        // Drops this worker's references to the typed array once every band is collected; the
        // raster keeps its own buffer.
        byteData = null;
        shortData = null;
        intData = null;
        floatData = null;
        doubleData = null;

        if (isCancelled()) {
            return null;
        }

        // Full progress is set only after every band has been collected without cancellation.
        setProgress(100);

        return null;
    }

    /**
     * Runs on the event dispatch thread after the background work ends. get rethrows any exception
     * from demosaic so it can be shown in a dialog, while interruption and cancellation are
     * ignored. All references are then cleared, whatever the outcome.
     */
    @Override
    public void done() {

        try {
            get();
        } catch(InterruptedException e) {
        } catch(ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, new String("DemosaicHaSIINII"));
        } catch (CancellationException e) {
        }

        raster = null;

        bayerPattern = null;

        shortData = null;
        byteData = null;

        intData = null;

        floatData = null;

        doubleData = null;
    }

    /**
     * Clamps to [0, max] before the narrowing cast: with max 255, 300 becomes 255 and is stored as
     * byte -1, which reads back as 255 when masked with 0xFF.
     */
    private static byte clampToByte(int value, short max) {

        byte result;

        if (value > max)
            value = max;
        if (value < 0)
            value = 0;

        result = (byte) value;

        return result;
    }

    /**
     * The same clamp for 16-bit samples: with max 65535, 70000 becomes 65535 and is stored as
     * short -1.
     */
    private static short clampToShort(int value, int max) {

        short result;

        if (value > max)
            value = max;
        if (value < 0)
            value = 0;

        result = (short) value;

        return result;
    }

    /**
     * Clamps a long into [0, max] before the cast, so values up to 4294967295 survive as their
     * unsigned 32-bit bit pattern inside an int.
     */
    private static int clampToInteger(long value, long max) {

        int result;

        if (value > max)
            value = max;
        if (value < 0)
            value = 0;

        result = (int) value;

        return result;
    }

    /**
     * Compares against a double limit; a NaN input fails both comparisons and is returned
     * unchanged.
     */
    private static float clampToFloat(float value, double max) {

        if (value > max)
            value = (float) max;
        if (value < 0f)
            value = 0f;

        return value;
    }

    /**
     * Double version of the same clamp, with the same NaN pass-through.
     */
    private static double clampToDouble(double value, double max) {

        if (value > max)
            value = max;
        if (value < 0.0)
            value = 0.0;

        return value;
    }

    /**
     * SwingWorker entry point on a background thread; it only delegates to demosaic.
     */
    @Override
    protected Object doInBackground() {

        return demosaic();
    }
}
