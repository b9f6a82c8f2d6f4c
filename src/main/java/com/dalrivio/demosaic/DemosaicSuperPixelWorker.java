/*
 * Builds a half-width, half-height three-band image by merging each 2x2 cell of a
 * pixel-interleaved raster that has three samples per pixel. doInBackground calls demosaicRaster,
 * which trims the size to even, cuts the rows into overlapping bands and clones the source samples
 * into the matching *Copy field. It then allocates the output raster, whose array it keeps in the
 * matching *Data field, and submits one row worker per band to the shared executor. The workers
 * are built with this instance, so they can reach those package-private fields. It polls the
 * workers in order and cancels the rest on interruption, failure or cancellation. done reports
 * errors and drops every array reference.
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
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Raw SwingWorker: the background result is the new WritableRaster, or null when the run stops
 * early.
 */
public class DemosaicSuperPixelWorker extends SwingWorker
{
    private static final short BYTE_MASK = 0x000000FF;
    /**
     * Full-scale value for 8-bit samples: 2^8 - 1 = 255; package-private, so other classes in this
     * package can read it.
     */
    static final short BYTE_LEVEL = (short) (Math.pow(2, 8) - 1);
    private static final int SHORT_MASK = 0x0000FFFF;
    /**
     * Full-scale value for 16-bit samples: 65535.
     */
    static final int SHORT_LEVEL = (int) (Math.pow(2, 16) - 1);
    private static final long INTEGER_MASK = 0xFFFFFFFFL;
    /**
     * Full-scale value for 32-bit samples: 4294967295, which does not fit an int and so is a long.
     */
    static final long INTEGER_LEVEL = (long) (Math.pow(2, 32) - 1);
    private static final float FLOAT_LEVEL = 1.0f;
    private static final double DOUBLE_LEVEL = 1.0;

    /**
     * Holds the source raster on entry; demosaicRaster replaces it with the half-size output
     * raster, which is what it returns.
     */
    private WritableRaster raster;
    private int dataType;
    /**
     * Source width in pixels, rounded down to even so that every 2x2 cell is complete.
     */
    private int evenWidth;
    int evenHeight;
    int channels;
    /**
     * Samples per source row, taken from the untrimmed width: for width 101 it is 303, while
     * evenRowStride is 300.
     */
    int rowStride;
    int evenRowStride;
    /**
     * Samples per output row: 3 * (evenWidth / 2), e.g. 150 for an even width of 100.
     */
    int outRowStride;

    /**
     * After allocation these point at the output raster's own backing array; only the one matching
     * dataType is set.
     */
    byte [] byteData;
    short [] shortData;
    int [] intData;
    float [] floatData;
    double [] doubleData;

    /**
     * Clones of the source samples, read while the *Data array of the same type is being filled.
     */
    byte [] byteCopy;
    short [] shortCopy;
    int [] intCopy;
    float [] floatCopy;
    double [] doubleCopy;

    /**
     * Stores the raster only; no work is done until the worker is executed.
     */
    public DemosaicSuperPixelWorker(WritableRaster raster)
    {
        this.raster = raster;
    }

    /**
     * Returns the binned raster, or null if the worker is cancelled or interrupted, a row worker
     * fails, or the data type has no branch.
     */
    protected WritableRaster demosaicRaster()
    {
        if(isCancelled()) return null;
        setProgress(1);
        /* Since sample model is multi-banded (i.e. more than one sample per pixel),
         the width returned by the raster is the width in pixels and not the total
         number of bytes, shorts, etc in the image.
        */
        evenWidth = raster.getWidth();
        evenHeight = raster.getHeight();
        // Force width and height to be even so every 2x2 cell is complete
        if(evenHeight%2 == 1) evenHeight--;
        channels = 3;
        // Computed before the width is trimmed on the next line, so it stays the real length of a
        // source row in samples.
        rowStride = channels*evenWidth;
        if(evenWidth%2 == 1) evenWidth--;
        evenRowStride = channels*evenWidth;
        // Band offsets for the output sample model: samples 0, 1 and 2 of each pixel are bands 0,
        // 1 and 2.
        int [] mosaicPatternIndicies = {0,1,2};

        // The buffer's data type chooses which branch below copies, allocates and runs the
        // workers.
        dataType = raster.getDataBuffer().getDataType();
        /* One output pixel is created for every four Bayer matrix pixels it replaces,
         so the image height and width will each be half as big as the source image.
        */

        int cores =  AstroPixelProcessor.threadCount;
        // Rows per worker, rounded up and kept even
        int plusTwoRows = ((evenHeight/cores) + 1);
        // Rounds an odd row count up to even so that each band starts on a cell boundary. For
        // evenHeight 3000 and 7 cores, 3000/7 + 1 = 429, which becomes 430.
        if(plusTwoRows%2 != 0) plusTwoRows++;
        int startEndRows[][] = new int [cores][2];

        // Each band overlaps its neighbours by two rows on either side
        int offsetMin = -2;
        // Because of these offsets, the limits given to the workers can fall outside
        // 0..evenHeight: core 0 starts at row -2.
        int offsetMax = 2;

        for(int core = 0; core < cores; core++)
        {
            // For 430 rows per band, core 1 gets rows -2 + 430 = 428 up to 2*430 + 2 = 862. The
            // last of 7 cores ends at 3012, past a height of 3000.
            startEndRows[core][0] = (core*plusTwoRows) + offsetMin; // start/min
            startEndRows[core][1] = ((core+1)*plusTwoRows) + offsetMax; // end/max
        }
        outRowStride = channels*(evenWidth/2);

        // Determine which binning process to apply based on data type
        if(dataType == DataBuffer.TYPE_BYTE)
        {
            // Every branch follows the same order: read the source array, clone it, then swap in
            // the output raster and take its array.
            byteData = ((DataBufferByte)(raster.getDataBuffer())).getData();
            // The clone keeps the source samples readable as byteCopy after byteData is repointed
            // at the output array.
            byteCopy = byteData.clone();
            // Release the source raster
            byteData = null;
            raster = null;
            // Pixel stride 3 and scanline stride outRowStride. The buffer is evaluated left to
            // right as ((evenHeight/2)*evenWidth)/2*3; for 3000x4000 that gives 1500*2000*3 =
            // 9,000,000 samples.
            raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel
                            (DataBuffer.TYPE_BYTE, evenWidth/2, evenHeight/2,
                                    channels, outRowStride, mosaicPatternIndicies),
                    new DataBufferByte(evenHeight/2*evenWidth/2*channels), null);
            // From here byteData is the output raster's array, so samples written to it appear in
            // the returned raster.
            byteData = ((DataBufferByte)(raster.getDataBuffer())).getData();
            ByteSoftwareBinning2x2DemosaicWorker [] byteWorkers = new ByteSoftwareBinning2x2DemosaicWorker[cores];
            for(int core = 0; core < cores; core++)
            {
                // Each worker gets this instance, for the shared fields, plus its own start and
                // end rows.
                byteWorkers[core] = new ByteSoftwareBinning2x2DemosaicWorker(this,
                        startEndRows[core][0], startEndRows[core][1]);
                AstroPixelProcessor.primaryExecutor.submit(byteWorkers[core]);
            }
            // Waits for the workers in index order, checking every millisecond; a later worker is
            // only checked once the earlier ones are done.
            for(int core = 0; core < cores; core++)
            {
                while(!byteWorkers[core].isDone())
                {
                    // If this thread is interrupted, any unfinished workers are cancelled and null
                    // is returned without marking this worker as cancelled.
                    try{Thread.sleep(1);}catch(InterruptedException e)
                    {
                        if(byteWorkers != null)
                        {
                            for (int c = 0; c < cores; c++)
                            {
                                if(byteWorkers[c] != null)
                                {
                                    if(!byteWorkers[c].isDone()) byteWorkers[c].cancel(true);
                                    byteWorkers[c] = null;
                                }
                            }
                            byteWorkers = null;
                        }
                        return null;
                    }
                    // Only worker 0's progress is shown, mapped into 35..95: a worker progress of
                    // 50 gives 35 + 30 = 65.
                    if(core == 0) setProgress((int)(35 + (0.6 * byteWorkers[core].getProgress())));
                }
                try
                {
                    // get rethrows a worker's failure. Each catch cancels this worker, so the
                    // isCancelled check below stops the run.
                    byteWorkers[core].get();
                    byteWorkers[core] = null;
                } catch (InterruptedException e) {
                    cancel(true);
                } catch(ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, new String("ByteSoftwareBinning2x2DemosaicWorker"));
                    cancel(true);
                } catch(CancellationException e)
                { cancel(true); }

                // After a failure or cancellation, the workers not yet collected are cancelled
                // before returning null.
                if(isCancelled())
                {
                    if(byteWorkers != null)
                    {
                        for (int c = 0; c < cores; c++)
                        {
                            if(byteWorkers[c] != null)
                            {
                                if(!byteWorkers[c].isDone()) byteWorkers[c].cancel(true);
                                byteWorkers[c] = null;
                            }
                        }
                        byteWorkers = null;
                    }
                    return null;
                }
            }
            byteWorkers = null;
        }
        else if((dataType == DataBuffer.TYPE_USHORT) | (dataType == DataBuffer.TYPE_SHORT))
        {
            // Signed and unsigned 16-bit sources both end up as clones in shortCopy.
            if(dataType == DataBuffer.TYPE_USHORT)
            {
                shortData = ((DataBufferUShort)(raster.getDataBuffer())).getData();
                shortCopy = shortData.clone();
                // Release the source raster
                shortData = null;
                raster = null;
            }
            else if(dataType == DataBuffer.TYPE_SHORT)
            {
                shortData = ((DataBufferShort)(raster.getDataBuffer())).getData();
                shortCopy = shortData.clone();
                // Release the source raster
                shortData = null;
                raster = null;
            }
            // The output is always TYPE_USHORT, even when the source is signed TYPE_SHORT.
            raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel
                            (DataBuffer.TYPE_USHORT, evenWidth/2, evenHeight/2,
                                    channels, outRowStride, mosaicPatternIndicies),
                    new DataBufferUShort(evenHeight/2*evenWidth/2*channels), null);
            shortData = ((DataBufferUShort)(raster.getDataBuffer())).getData();
            // The same submit, poll, collect and cancel steps as the byte branch, with 16-bit row
            // workers.
            ShortSoftwareBinning2x2DemosaicWorker [] shortWorkers = new ShortSoftwareBinning2x2DemosaicWorker[cores];
            for(int core = 0; core < cores; core++)
            {
                shortWorkers[core] = new ShortSoftwareBinning2x2DemosaicWorker(this,
                        startEndRows[core][0], startEndRows[core][1]);
                AstroPixelProcessor.primaryExecutor.submit(shortWorkers[core]);
            }
            for(int core = 0; core < cores; core++)
            {
                while(!shortWorkers[core].isDone())
                {
                    try{Thread.sleep(1);}catch(InterruptedException e)
                    {
                        if(shortWorkers != null)
                        {
                            for (int c = 0; c < cores; c++)
                            {
                                if(shortWorkers[c] != null)
                                {
                                    if(!shortWorkers[c].isDone()) shortWorkers[c].cancel(true);
                                    shortWorkers[c] = null;
                                }
                            }
                            shortWorkers = null;
                        }
                        return null;
                    }
                    // Worker 0's progress is mapped into 35..95 here as well.
                    if(core == 0) setProgress((int)(35 + (0.6 * shortWorkers[core].getProgress())));
                }
                try
                {
                    shortWorkers[core].get();
                    shortWorkers[core] = null;
                } catch (InterruptedException e) {
                    cancel(true);
                } catch(ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, new String("ShortSoftwareBinning2x2DemosaicWorker"));
                    cancel(true);
                } catch(CancellationException e)
                { cancel(true); }

                // Any failure, interruption or cancellation of a worker ends the run with null.
                if(isCancelled())
                {
                    if(shortWorkers != null)
                    {
                        for (int c = 0; c < cores; c++)
                        {
                            if(shortWorkers[c] != null)
                            {
                                if(!shortWorkers[c].isDone()) shortWorkers[c].cancel(true);
                                shortWorkers[c] = null;
                            }
                        }
                        shortWorkers = null;
                    }
                    return null;
                }
            }
            shortWorkers = null;
        }
        else if(dataType == DataBuffer.TYPE_INT)
        {
            intData = ((DataBufferInt)(raster.getDataBuffer())).getData();
            // The 32-bit source is cloned into intCopy before intData is repointed at the output
            // array.
            intCopy = intData.clone();
            // Release the source raster
            intData = null;
            raster = null;
            // The output buffer is TYPE_INT, with the same half-size layout as the other branches.
            raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel
                            (DataBuffer.TYPE_INT, evenWidth/2, evenHeight/2,
                                    channels, outRowStride, mosaicPatternIndicies),
                    new DataBufferInt(evenHeight/2*evenWidth/2*channels), null);
            intData = ((DataBufferInt)(raster.getDataBuffer())).getData();
            IntegerSoftwareBinning2x2DemosaicWorker [] intWorkers = new IntegerSoftwareBinning2x2DemosaicWorker[cores];
            for(int core = 0; core < cores; core++)
            {
                intWorkers[core] = new IntegerSoftwareBinning2x2DemosaicWorker(this,
                        startEndRows[core][0], startEndRows[core][1]);
                AstroPixelProcessor.primaryExecutor.submit(intWorkers[core]);
            }
            for(int core = 0; core < cores; core++)
            {
                while(!intWorkers[core].isDone())
                {
                    try{Thread.sleep(1);}catch(InterruptedException e)
                    {
                        if(intWorkers != null)
                        {
                            for (int c = 0; c < cores; c++)
                            {
                                if(intWorkers[c] != null)
                                {
                                    if(!intWorkers[c].isDone()) intWorkers[c].cancel(true);
                                    intWorkers[c] = null;
                                }
                            }
                            intWorkers = null;
                        }
                        return null;
                    }
                    // Worker 0's progress is mapped into 35..95 here as well.
                    if(core == 0) setProgress((int)(35 + (0.6 * intWorkers[core].getProgress())));
                }
                try
                {
                    intWorkers[core].get();
                    intWorkers[core] = null;
                } catch (InterruptedException e) {
                    cancel(true);
                } catch(ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, new String("IntegerSoftwareBinning2x2DemosaicWorker"));
                    cancel(true);
                } catch(CancellationException e)
                { cancel(true); }

                if(isCancelled())
                {
                    if(intWorkers != null)
                    {
                        for (int c = 0; c < cores; c++)
                        {
                            if(intWorkers[c] != null)
                            {
                                if(!intWorkers[c].isDone()) intWorkers[c].cancel(true);
                                intWorkers[c] = null;
                            }
                        }
                        intWorkers = null;
                    }
                    return null;
                }
            }
            intWorkers = null;
        }
        else if(dataType == DataBuffer.TYPE_FLOAT)
        {
            floatData = ((DataBufferFloat)(raster.getDataBuffer())).getData();
            // The float source is cloned into floatCopy; floatData is repointed at the output
            // array a few lines below.
            floatCopy = floatData.clone();
            // Release the source raster
            intData = null;
            raster = null;
            raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel
                            (DataBuffer.TYPE_FLOAT, evenWidth/2, evenHeight/2,
                                    channels, outRowStride, mosaicPatternIndicies),
                    new DataBufferFloat(evenHeight/2*evenWidth/2*channels), null);
            // From here floatData is the output raster's array.
            floatData = ((DataBufferFloat)(raster.getDataBuffer())).getData();
            FloatSoftwareBinning2x2DemosaicWorker [] floatWorkers = new FloatSoftwareBinning2x2DemosaicWorker[cores];
            for(int core = 0; core < cores; core++)
            {
                floatWorkers[core] = new FloatSoftwareBinning2x2DemosaicWorker(this,
                        startEndRows[core][0], startEndRows[core][1]);
                AstroPixelProcessor.primaryExecutor.submit(floatWorkers[core]);
            }
            for(int core = 0; core < cores; core++)
            {
                while(!floatWorkers[core].isDone())
                {
                    try{Thread.sleep(1);}catch(InterruptedException e)
                    {
                        if(floatWorkers != null)
                        {
                            for (int c = 0; c < cores; c++)
                            {
                                if(floatWorkers[c] != null)
                                {
                                    if(!floatWorkers[c].isDone()) floatWorkers[c].cancel(true);
                                    floatWorkers[c] = null;
                                }
                            }
                            floatWorkers = null;
                        }
                        return null;
                    }
                    // Worker 0's progress is mapped into 35..95 here as well.
                    if(core == 0) setProgress((int)(35 + (0.6 * floatWorkers[core].getProgress())));
                }
                try
                {
                    floatWorkers[core].get();
                    floatWorkers[core] = null;
                } catch (InterruptedException e) {
                    cancel(true);
                } catch(ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, new String("FloatSoftwareBinning2x2DemosaicWorker"));
                    cancel(true);
                } catch(CancellationException e)
                { cancel(true); }

                if(isCancelled())
                {
                    if(floatWorkers != null)
                    {
                        for (int c = 0; c < cores; c++)
                        {
                            if(floatWorkers[c] != null)
                            {
                                if(!floatWorkers[c].isDone()) floatWorkers[c].cancel(true);
                                floatWorkers[c] = null;
                            }
                        }
                        floatWorkers = null;
                    }
                    return null;
                }
            }
            floatWorkers = null;
        }
        else if(dataType == DataBuffer.TYPE_DOUBLE)
        {
            doubleData = ((DataBufferDouble)(raster.getDataBuffer())).getData();
            // The double source is cloned into doubleCopy before the output raster replaces it.
            doubleCopy = doubleData.clone();
            // Release the source raster
            doubleData = null;
            raster = null;
            raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel
                            (DataBuffer.TYPE_DOUBLE, evenWidth/2, evenHeight/2,
                                    channels, outRowStride, mosaicPatternIndicies),
                    new DataBufferDouble(evenHeight/2*evenWidth/2*channels), null);
            doubleData = ((DataBufferDouble)(raster.getDataBuffer())).getData();
            DoubleSoftwareBinning2x2DemosaicWorker [] doubleWorkers = new DoubleSoftwareBinning2x2DemosaicWorker[cores];
            for(int core = 0; core < cores; core++)
            {
                doubleWorkers[core] = new DoubleSoftwareBinning2x2DemosaicWorker(this,
                        startEndRows[core][0], startEndRows[core][1]);
                AstroPixelProcessor.primaryExecutor.submit(doubleWorkers[core]);
            }
            for(int core = 0; core < cores; core++)
            {
                while(!doubleWorkers[core].isDone())
                {
                    try{Thread.sleep(1);}catch(InterruptedException e)
                    {
                        if(doubleWorkers != null)
                        {
                            for (int c = 0; c < cores; c++)
                            {
                                if(doubleWorkers[c] != null)
                                {
                                    if(!doubleWorkers[c].isDone()) doubleWorkers[c].cancel(true);
                                    doubleWorkers[c] = null;
                                }
                            }
                            doubleWorkers = null;
                        }
                        return null;
                    }
                    // Worker 0's progress is mapped into 35..95 here as well.
                    if(core == 0) setProgress((int)(35 + (0.6 * doubleWorkers[core].getProgress())));
                }
                try
                {
                    doubleWorkers[core].get();
                    doubleWorkers[core] = null;
                } catch (InterruptedException e) {
                    cancel(true);
                } catch(ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, new String("DoubleSoftwareBinning2x2DemosaicWorker"));
                    cancel(true);
                } catch(CancellationException e)
                { cancel(true); }

                if(isCancelled())
                {
                    if(doubleWorkers != null)
                    {
                        for (int c = 0; c < cores; c++)
                        {
                            if(doubleWorkers[c] != null)
                            {
                                if(!doubleWorkers[c].isDone()) doubleWorkers[c].cancel(true);
                                doubleWorkers[c] = null;
                            }
                        }
                        doubleWorkers = null;
                    }
                    return null;
                }
            }
            doubleWorkers = null;
        }
        else
        {
            // Any other buffer type cancels the worker, so the check below returns null.
            cancel(true);
        }
        if(isCancelled()) return null;
        // The output raster keeps its own buffer, so dropping these references leaves the result
        // intact.
        byteData = null;
        shortData = null;
        intData = null;
        floatData = null;
        doubleData = null;

        byteCopy = null;
        shortCopy = null;
        intCopy = null;
        floatCopy = null;
        doubleCopy = null;

        if(isCancelled()) return null;
        setProgress(100);
        return raster;
    }

    /**
     * Runs on the event dispatch thread after the background work ends. get() brings out any
     * exception from demosaicRaster, which is shown in an error dialog; interruption and
     * cancellation are ignored.
     */
    @Override
    public void done()
    {
        try
        {
            get();
        } catch (InterruptedException e) {
        } catch(ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, new String("DemosaicSuperPixel"));
        } catch(java.util.concurrent.CancellationException e){}

        // Clearing these fields does not affect the value that get() returns, because SwingWorker
        // keeps the result itself.
        raster = null;
        shortData = null;
        byteData = null;
        intData = null;
        floatData = null;
        doubleData = null;

        byteCopy = null;
        shortCopy = null;
        intCopy = null;
        floatCopy = null;
        doubleCopy = null;
    }


    // Clamp helpers: limit a value to the range [0, max] and narrow it to the target type.
    private static byte clampToByte(int value, short max)
    {
        if (value > max) {
            value = max;
        }
        if (value < 0) {
            value = 0;
        }
        return (byte)value;
    }
    private static short clampToShort(int value, int max)
    {
        if (value > max) {
            value = max;
        }
        if (value < 0) {
            value = 0;
        }
        return (short) value;
    }
    private static int clampToInt(long value, long max)
    {
        if (value > max) {
            value = max;
        }
        if (value < 0) {
            value = 0;
        }
        return (int) value;
    }
    private static float clampToFloat(float value, double max)
    {
        if (value > max) {
            value = (float)max;
        }
        if (value < 0) {
            value = 0;
        }
        return value;
    }
    private static double clampToDouble(double value, double max)
    {
        if (value > max) {
            value = max;
        }
        if (value < 0) {
            value = 0;
        }
        return value;
    }

    /**
     * Runs on the SwingWorker background thread; its return value is what get() and done() see.
     */
    @Override
    protected Object doInBackground()
    {
        return demosaicRaster();
    }
}
