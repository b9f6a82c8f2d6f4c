/*
 * Demosaics a three-banded interleaved raster by splitting its rows into overlapping bands. Each
 * band goes to a row worker of the class matching the raster's data buffer type, and every worker
 * is submitted to the shared primary executor. demosaic() first fills the fields the row workers
 * are built around: trimmed height, width, row stride, the four Bayer-cell offsets and the
 * buffer's backing array. It then waits on the workers in order, forwards the first one's
 * progress, and on interruption, failure or cancellation cancels itself and every unfinished
 * worker. done() reports errors and drops all references, and the static clamp helpers bound
 * doubles to each sample type's range.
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

/**
 * Raw SwingWorker, so doInBackground returns Object and get() yields the null that demosaic
 * returns.
 */
public class AdaptiveAiryDiscDemosaicWorker extends SwingWorker
{
    private static final double beta = 1.0d;
    private static final double upper = 1.0d;
    private static final double lower = 0.0d;         // We don't work in the negative range

    /**
     * ANDing a signed value with these masks gives its unsigned value, e.g. (byte)-56 & 0xff is
     * 200.
     */
    private static final short BYTE_MASK = 0xff;
    /**
     * Top of each unsigned range: 255, 65535 and 4294967295. The integer clamp helpers cap at
     * these, while FLOAT_LEVEL and DOUBLE_LEVEL are 1.
     */
    private static final short BYTE_LEVEL = (short)(Math.pow(2d,  8d) - 1);
    private static final int   SHORT_MASK = 0xffff;
    private static final int   SHORT_LEVEL = (int)  (Math.pow(2d, 16d) - 1);
    private static final long  INTEGER_MASK = 0xffffffffL;
    private static final long  INTEGER_LEVEL = (long) (Math.pow(2d, 32d) - 1);
    private static final float FLOAT_LEVEL = 1f;
    private static final double DOUBLE_LEVEL = 1d;
    private static final double alphaByte = 1.0d;
    private static final double alphaShort = 16.0d;
    /**
     * Package-visible, unlike the other alpha constants; it evaluates to 2^32 / 4000, about
     * 1073741.824.
     */
    final static double alphaInteger = Math.pow(2d, 32d) / 4000d;
    private static final double alphaFloat = 1.0d / 4000d;
    private static final double alphaDouble = 1.0d / 4000d;

    /**
     * Set by the constructor, read by demosaic and cleared in done.
     */
    private WritableRaster raster;
    private String bayerPattern;
    private int width;
    /**
     * Raster height, rounded down to even in demosaic; like the band count, stride, offsets and
     * data arrays, it is package-visible.
     */
    int height;
    private int dataType;
    /**
     * bandCount is fixed at 3 and rowStride is 3 * width, the number of array elements per image
     * row in the interleaved buffer; e.g. width 4000 gives 12000.
     */
    int bandCount, rowStride;
    /**
     * Backing arrays of the raster's data buffer. demosaic sets only the one matching the buffer
     * type, with shortData serving both USHORT and SHORT, and all of them are nulled on success
     * and again in done.
     */
    byte[] byteData;
    short[] shortData;
    int[] intData;
    float[] floatData;
    double[] doubleData;

    // Offsets of the four Bayer cells within a 2x2 block of the three-banded buffer
    int bayerOffset2 = 0, bayerOffset0 = 0, bayerOffset1 = 0, bayerOffset3 = 0;

    /***************************************************************************
    Constructs a new demosaic worker for the given raster and Bayer pattern
    ****************************************************************************/
    public AdaptiveAiryDiscDemosaicWorker(
            final WritableRaster raster,
            final String bayerPattern)
    {
        // Only references are stored here; dimensions and buffer are read later in demosaic on the
        // background thread.
        this.raster = raster;
        this.bayerPattern = bayerPattern;
    }

    /**
     * Always returns null and signals failure by cancelling itself, so callers must check
     * isCancelled rather than the result.
     */
    protected Void demosaic()
    {
        if (isCancelled()) return null;
        // Progress starts at 1, moves through 35..95 while the row workers run, and reaches 100
        // only on a completed run.
        setProgress(1);
        width = raster.getWidth();
        height = raster.getHeight();
        // An odd last row is dropped so that row pairs form whole 2x2 Bayer blocks; e.g. height
        // 1001 becomes 1000.
        if ((height % 2) ==  1)  // If odd
            height--;
        bandCount = 3; // NumChannels
        rowStride = (bandCount * width); // Offset to the next row in the BufferImage

        // Normalize the bayer pattern, defaulting to RGGB
        String bayerChannelSettings = "RGGB";
        // Any string other than the four recognised patterns falls back to RGGB, and a null
        // pattern throws NullPointerException from equals.
        if      (bayerPattern.equals("RGGB")) bayerChannelSettings = "RGGB";
        else if (bayerPattern.equals("GBRG")) bayerChannelSettings = "GBRG";
        else if (bayerPattern.equals("BGGR")) bayerChannelSettings = "BGGR";
        else if (bayerPattern.equals("GRBG")) bayerChannelSettings = "GRBG";
            // Each offset is rowInBlock * rowStride + colInBlock * bandCount + band, locating one
            // cell of a 2x2 block in the interleaved buffer. In every pattern offset0 targets band
            // 0, offset1 and offset2 target band 1, and offset3 targets band 2. For example, RGGB
            // with width 4 (rowStride 12) gives offsets 0, 4, 13 and 17. This chain runs after the
            // normalising chain above, whichever branch of it matched.
            if (bayerChannelSettings.equals("RGGB"))
            { // RGGB
                bayerOffset0 = 0;
                bayerOffset1 = bandCount + 1;
                bayerOffset2 = rowStride + 1;
                bayerOffset3 = rowStride + bandCount + 2;
            }
            else if (bayerChannelSettings.equals("GBRG"))
            { // GBRG
                bayerOffset0 = rowStride;
                bayerOffset1 = rowStride + bandCount + 1;
                bayerOffset2 = 1;
                bayerOffset3 = bandCount + 2;
            }
            else if (bayerChannelSettings.equals("BGGR"))
            { // BGGR
                bayerOffset0 = rowStride + bandCount;
                bayerOffset1 = rowStride + 1;
                bayerOffset2 = bandCount + 1;
                bayerOffset3 = 2;
            }
            else if (bayerChannelSettings.equals("GRBG"))
            { // GRBG
                bayerOffset0 = bandCount;
                bayerOffset1 = 1;
                bayerOffset2 = rowStride + bandCount + 1;
                bayerOffset3 = rowStride + 2;
            }
        // Selects which typed array and row-worker class are used below.
        dataType = raster.getDataBuffer().getDataType();
        // One band of rows is made per executor thread.
        final int cores = AstroPixelProcessor.threadCount;
        // Band height is height / cores + 1, bumped to even so every band starts on an even row
        // and hence at the same Bayer phase. E.g. height 1000 with 8 cores gives 125 + 1 = 126,
        // and 8 * 126 = 1008 covers all rows.
        int deltev = height / cores + 1; // Make sure everyone gets _some_ rows
        if ((deltev % 2) != 0)
            deltev++;
        final int[][] rowVals = new int[cores][2];
        for (int n = 0; n < rowVals.length; n++)
        {
            // Each range extends 2 rows past both ends, so neighbouring ranges overlap by 4 rows.
            // With the numbers above, worker 0 gets -2..128 and worker 7 gets 880..1010, so the
            // first and last ranges reach outside the image and are handed on unclamped.
            rowVals[n][0] = (n * deltev) - 2; // Expanded for overlap on either end - makes smooth edges
            rowVals[n][1] = ((n + 1) * deltev) + 2;
        }

        if (dataType == DataBuffer.TYPE_BYTE)
        {
            // getData returns the buffer's backing array, so this is the raster's own storage, not
            // a copy.
            byteData = ((DataBufferByte)raster.getDataBuffer()).getData();
            ByteAdaptiveAiryDiscDemosaicWorker[] rowWorkers = new ByteAdaptiveAiryDiscDemosaicWorker[cores];
            for (int i = 0; i < cores; i++)
            {
                rowWorkers[i] = new ByteAdaptiveAiryDiscDemosaicWorker(this,
                    rowVals[i][0] /* startRow */, rowVals[i][1] /* endRow */);
                // A SwingWorker is a RunnableFuture, so the executor runs it, and isDone, get and
                // cancel below act on that run.
                AstroPixelProcessor.primaryExecutor.submit(rowWorkers[i]);
            }
            for (int i = 0; i < cores; i++)
            {
                // Workers are awaited in index order by polling every millisecond instead of
                // blocking in get, so that worker 0's progress can be forwarded while it runs.
                while (!rowWorkers[i].isDone())
                {
                    try
                    {
                        Thread.sleep(1);
                    }
                    catch (InterruptedException e)
                    {
                        // If this thread is interrupted, each unfinished worker is cancelled with
                        // interruption and the method returns without reaching 100 percent.
                        if (rowWorkers != null)
                        {
                            for (int j = 0; j < cores; j++)
                            {
                                if (rowWorkers[j] != null)
                                {
                                    if (!rowWorkers[j].isDone()) rowWorkers[j].cancel(true);
                                    rowWorkers[j] = null;
                                }
                            }
                            rowWorkers = null;
                        }
                        return null;
                    }
                    // Maps worker 0's 0..100 progress onto 35..95; e.g. 50 gives 35 + 30 = 65.
                    if (i == 0) // Only update progress bar on one of the threads
                        setProgress((int)(35 + (0.6 * rowWorkers[i].getProgress())));
                }
                try
                {
                    // get rethrows a worker's exception wrapped in ExecutionException, or throws
                    // CancellationException if that worker was cancelled; each case cancels this
                    // worker.
                    rowWorkers[i].get();
                    rowWorkers[i] = null;
                }
                catch (final InterruptedException ie)
                {
                    cancel(true);
                }
                catch (final ExecutionException ee)
                {
                    // The dialog names the failing row worker, and cancelling this worker makes
                    // the check below stop the remaining ones.
                    ModuleErrorDialog.showModuleError(ee, new String("ByteAdaptiveAiryDiscDemosaicWorker"));
                    cancel(true);
                }
                catch (final CancellationException ce)
                {
                    cancel(true);
                }
                // Once cancelled, whether from a catch above or from outside, this cancels every
                // remaining worker and returns before later bands are awaited.
                if (isCancelled())
                {
                    if (rowWorkers != null)
                    {
                        for (int j = 0; j < cores; j++)
                        {
                            if (rowWorkers[j] != null)
                            {
                                if (!rowWorkers[j].isDone()) rowWorkers[j].cancel(true);
                                rowWorkers[j] = null;
                            }
                        }
                        rowWorkers = null;
                    }
                    return null;
                }
            }
            // Drops the worker array once every band has finished.
            rowWorkers = null;
        }
        else if (dataType == DataBuffer.TYPE_USHORT | dataType == DataBuffer.TYPE_SHORT)
        {
            /**** USHORT ***/
            if (dataType == DataBuffer.TYPE_USHORT)
            {
                // USHORT and SHORT both fill shortData; the rest of this branch repeats the byte
                // branch's submit, wait and cancel sequence with the short row worker.
                shortData = ((DataBufferUShort)raster.getDataBuffer()).getData();
            }
            /**** SHORT ***/
            else if (dataType == DataBuffer.TYPE_SHORT)
            {
                shortData = ((DataBufferShort)raster.getDataBuffer()).getData();
            }
            ShortAdaptiveAiryDiscDemosaicWorker[] rowWorkers = new ShortAdaptiveAiryDiscDemosaicWorker[cores];
            for (int i = 0; i < cores; i++)
            {
                rowWorkers[i] = new ShortAdaptiveAiryDiscDemosaicWorker(this,
                    rowVals[i][0] /* startRow */, rowVals[i][1] /* endRow */);
                AstroPixelProcessor.primaryExecutor.submit(rowWorkers[i]);
            }
            for (int i = 0; i < cores; i++)
            {
                while (!rowWorkers[i].isDone())
                {
                    try
                    {
                        Thread.sleep(1);
                    }
                    catch (InterruptedException e)
                    {
                        if (rowWorkers != null)
                        {
                            for (int j = 0; j < cores; j++)
                            {
                                if (rowWorkers[j] != null)
                                {
                                    if (!rowWorkers[j].isDone()) rowWorkers[j].cancel(true);
                                    rowWorkers[j] = null;
                                }
                            }
                            rowWorkers = null;
                        }
                        return null;
                    }
                    if (i == 0) // Only update progress bar on one of the threads
                        setProgress((int)(35 + (0.6 * rowWorkers[i].getProgress())));
                }
                try
                {
                    rowWorkers[i].get();
                    rowWorkers[i] = null;
                }
                catch (final InterruptedException ie)
                {
                    cancel(true);
                }
                catch (final ExecutionException ee)
                {
                    ModuleErrorDialog.showModuleError(ee, new String("ShortAdaptiveAiryDiscDemosaicWorker"));
                    cancel(true);
                }
                catch (final CancellationException ce)
                {
                    cancel(true);
                }
                if (isCancelled())
                {
                    if (rowWorkers != null)
                    {
                        for (int j = 0; j < cores; j++)
                        {
                            if (rowWorkers[j] != null)
                            {
                                if (!rowWorkers[j].isDone()) rowWorkers[j].cancel(true);
                                rowWorkers[j] = null;
                            }
                        }
                        rowWorkers = null;
                    }
                    return null;
                }
            }
            rowWorkers = null;
        }
        else if (dataType == DataBuffer.TYPE_INT)
        {
            // Same sequence as the byte branch, using intData and the integer row worker.
            intData = ((DataBufferInt)raster.getDataBuffer()).getData();
            IntegerAdaptiveAiryDiscDemosaicWorker[] rowWorkers = new IntegerAdaptiveAiryDiscDemosaicWorker[cores];
            for (int i = 0; i < cores; i++)
            {
                rowWorkers[i] = new IntegerAdaptiveAiryDiscDemosaicWorker(this,
                    rowVals[i][0] /* startRow */, rowVals[i][1] /* endRow */);
                AstroPixelProcessor.primaryExecutor.submit(rowWorkers[i]);
            }
            for (int i = 0; i < cores; i++)
            {
                while (!rowWorkers[i].isDone())
                {
                    try
                    {
                        Thread.sleep(1);
                    }
                    catch (InterruptedException e)
                    {
                        if (rowWorkers != null)
                        {
                            for (int j = 0; j < cores; j++)
                            {
                                if (rowWorkers[j] != null)
                                {
                                    if (!rowWorkers[j].isDone()) rowWorkers[j].cancel(true);
                                    rowWorkers[j] = null;
                                }
                            }
                            rowWorkers = null;
                        }
                        return null;
                    }
                    if (i == 0) // Only update progress bar on one of the threads
                        setProgress((int)(35 + (0.6 * rowWorkers[i].getProgress())));
                }
                try
                {
                    rowWorkers[i].get();
                    rowWorkers[i] = null;
                }
                catch (final InterruptedException ie)
                {
                    cancel(true);
                }
                catch (final ExecutionException ee)
                {
                    ModuleErrorDialog.showModuleError(ee, new String("IntegerAdaptiveAiryDiscDemosaicWorker"));
                    cancel(true);
                }
                catch (final CancellationException ce)
                {
                    cancel(true);
                }
                if (isCancelled())
                {
                    if (rowWorkers != null)
                    {
                        for (int j = 0; j < cores; j++)
                        {
                            if (rowWorkers[j] != null)
                            {
                                if (!rowWorkers[j].isDone()) rowWorkers[j].cancel(true);
                                rowWorkers[j] = null;
                            }
                        }
                        rowWorkers = null;
                    }
                    return null;
                }
            }
            rowWorkers = null;
        }
        else if (dataType == DataBuffer.TYPE_FLOAT)
        {
            // Same sequence as the byte branch, using floatData and the float row worker.
            floatData = ((DataBufferFloat)raster.getDataBuffer()).getData();
            FloatAdaptiveAiryDiscDemosaicWorker[] rowWorkers = new FloatAdaptiveAiryDiscDemosaicWorker[cores];
            for (int i = 0; i < cores; i++)
            {
                rowWorkers[i] = new FloatAdaptiveAiryDiscDemosaicWorker(this,
            rowVals[i][0] /* startRow */, rowVals[i][1] /* endRow */);
                AstroPixelProcessor.primaryExecutor.submit(rowWorkers[i]);
            }
            for (int i = 0; i < cores; i++)
            {
                while (!rowWorkers[i].isDone())
                {
                    try
                    {
                        Thread.sleep(1);
                    }
                    catch (InterruptedException e)
                    {
                        if (rowWorkers != null)
                        {
                            for (int j = 0; j < cores; j++)
                            {
                                if (rowWorkers[j] != null)
                                {
                                    if (!rowWorkers[j].isDone()) rowWorkers[j].cancel(true);
                                    rowWorkers[j] = null;
                                }
                            }
                            rowWorkers = null;
                        }
                        return null;
                    }
                    if (i == 0) // Only update progress bar on one of the threads
                        setProgress((int)(35 + (0.6 * rowWorkers[i].getProgress())));
                }
                try
                {
                    rowWorkers[i].get();
                    rowWorkers[i] = null;
                }
                catch (final InterruptedException ie)
                {
                    cancel(true);
                }
                catch (final ExecutionException ee)
                {
                    ModuleErrorDialog.showModuleError(ee, new String("FloatAdaptiveAiryDiscDemosaicWorker"));
                    cancel(true);
                }
                catch (final CancellationException ce)
                {
                    cancel(true);
                }
                if (isCancelled())
                {
                    if (rowWorkers != null)
                    {
                        for (int j = 0; j < cores; j++)
                        {
                            if (rowWorkers[j] != null)
                            {
                                if (!rowWorkers[j].isDone()) rowWorkers[j].cancel(true);
                                rowWorkers[j] = null;
                            }
                        }
                        rowWorkers = null;
                    }
                    return null;
                }
            }
            rowWorkers = null;
        }
        else if (dataType == DataBuffer.TYPE_DOUBLE)
        {
            // Same sequence as the byte branch, using doubleData and the double row worker.
            doubleData = ((DataBufferDouble)raster.getDataBuffer()).getData();
            DoubleAdaptiveAiryDiscDemosaicWorker[] rowWorkers = new DoubleAdaptiveAiryDiscDemosaicWorker[cores];
            for (int i = 0; i < cores; i++)
            {
                rowWorkers[i] = new DoubleAdaptiveAiryDiscDemosaicWorker(this,
                    rowVals[i][0] /* startRow */, rowVals[i][1] /* endRow */);
                AstroPixelProcessor.primaryExecutor.submit(rowWorkers[i]);
            }
            for (int i = 0; i < cores; i++)
            {
                while (!rowWorkers[i].isDone())
                {
                    try
                    {
                        Thread.sleep(1);
                    }
                    catch (InterruptedException e)
                    {
                        if (rowWorkers != null)
                        {
                            for (int j = 0; j < cores; j++)
                            {
                                if (rowWorkers[j] != null)
                                {
                                    if (!rowWorkers[j].isDone()) rowWorkers[j].cancel(true);
                                    rowWorkers[j] = null;
                                }
                            }
                            rowWorkers = null;
                        }
                        return null;
                    }
                    if (i == 0) // Only update progress bar on one of the threads
                        setProgress((int)(35 + (0.6 * rowWorkers[i].getProgress())));
                }
                try
                {
                    rowWorkers[i].get();
                    rowWorkers[i] = null;
                }
                catch (final InterruptedException ie)
                {
                    cancel(true);
                }
                catch (final ExecutionException ee)
                {
                    ModuleErrorDialog.showModuleError(ee, new String("DoubleAdaptiveAiryDiscDemosaicWorker"));
                    cancel(true);
                }
                catch (final CancellationException ce)
                {
                    cancel(true);
                }
                if (isCancelled())
                {
                    if (rowWorkers != null)
                    {
                        for (int j = 0; j < cores; j++)
                        {
                            if (rowWorkers[j] != null)
                            {
                                if (!rowWorkers[j].isDone()) rowWorkers[j].cancel(true);
                                rowWorkers[j] = null;
                            }
                        }
                        rowWorkers = null;
                    }
                    return null;
                }
            }
            rowWorkers = null;
        }
        else
        {
            // Any other buffer type is not demosaiced; the cancellation makes get() in done throw
            // CancellationException, which is ignored.
            cancel(true);
        }

        // Reached once all workers have finished; the typed-array references are released so this
        // object no longer holds the raster's storage.
        if (isCancelled()) return null;
        byteData = null;
        shortData = null;
        intData = null;
        floatData = null;
        doubleData = null;

        if (isCancelled()) return null;
        // Set only when no cancellation occurred.
        setProgress(100);
        return null;
    }
    /**
     * Runs on the event dispatch thread after doInBackground ends, so get() returns at once and
     * surfaces any exception thrown by demosaic itself.
     */
    @Override
    public void done()
    {
        try
        {
            get();
        }
        catch (final InterruptedException ie)
        {
            // do nothing
        }
        catch (final ExecutionException ee)
        {
            // Only an exception escaping demosaic reaches here; row-worker failures were already
            // reported inside demosaic.
            ModuleErrorDialog.showModuleError(ee, new String("DemosaicAdaptiveAiryDisc"));
        }
        catch (final CancellationException ce)
        {
            // do nothing
        }
        // Released whatever the outcome, so a retained worker does not keep the raster or its
        // arrays reachable.
        raster = null;
        bayerPattern = null;
        shortData = null;
        byteData = null;
        intData = null;
        floatData = null;
        doubleData = null;
    }

    /**** clampToByte(double) **********************************************************/
    static byte clampToByte(double value)
    {
        // Caps at 255, floors at 0 and truncates the fraction. Values 128..255 wrap to negative
        // bytes, e.g. 200.7 becomes (byte)200 = -56, and & BYTE_MASK gives 200 again. NaN passes
        // both tests and casts to 0.
        if (value > BYTE_LEVEL) value = BYTE_LEVEL;
        if (value < 0d) value = 0d;
        return (byte)value;
    }

    /**** clampToShort(double) *********************************************************/
    static short clampToShort(double value)
    {
        // Same scheme for 16 bits: 65535.0 is stored as (short)-1, and & SHORT_MASK gives 65535
        // back.
        if (value > SHORT_LEVEL) value = SHORT_LEVEL;
        if (value < 0d) value = 0d;
        return (short)value;
    }

    /**** clampToInt(double) ***********************************************************/
    static int clampToInt(double value)
    {
        // Casting through long keeps the low 32 bits, so 3000000000.0 becomes -1294967296, which &
        // INTEGER_MASK restores; a direct (int) cast would saturate at 2147483647.
        if (value > INTEGER_LEVEL) value = INTEGER_LEVEL;
        if (value < 0d) value = 0d;
        return (int)(long)value;
    }

    /**** clampToFloat(double, double) *************************************************/
    static float clampToFloat(double value, double floatLevel)
    {
        // Bounds to 0..floatLevel using a level supplied by the caller; NaN fails both comparisons
        // and is returned as NaN.
        if (value > floatLevel) value = floatLevel;
        if (value < 0d) value = 0d;
        return (float)value;
    }

    /**** clampToDouble(double, double) ************************************************/
    static double clampToDouble(double value, double doubleLevel)
    {
        // Same bounds as clampToFloat, without narrowing.
        if (value > doubleLevel) value = doubleLevel;
        if (value < 0d) value = 0d;
        return value;
    }

    /**
     * Entry point when the worker runs; all the work happens in demosaic.
     */
    @Override
    protected Object doInBackground()
    {
        return demosaic();
    }
}
