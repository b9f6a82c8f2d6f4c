/*
 * Calibrates a light frame against bias, dark and flat frames by splitting the image rows into one
 * block per available processor and running one row worker per block on the shared primary
 * executor. calibrateFrame reads size and band counts from each frame's BufferedImage at index 1
 * and chooses a worker kind: a float fast path, an unsigned-short fast path, or a generic worker
 * for any other storage. The fast paths put the raw pixel arrays in fields of this object, which
 * every worker is handed, and clear them once all workers have joined. The coordinating thread
 * polls the workers in order, forwards the first one's progress, and stops all of them on
 * interruption, cancellation or failure. On success the light frame array is the result.
 */
package com.dalrivio.dataCalibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Settings and pixel arrays are package-level fields, reachable by the workers through the
 * calibrator reference each one gets, and they are all assigned before any worker is submitted.
 */
public class BiasDarkFlatCalibrator extends SwingWorker<Object[], Void>
{
    private final static int SHORT_MASK =0xFFFF;
    /**
     * Each frame array holds its image as a BufferedImage at index 1; the flat frame also carries
     * a double[] at index 5, kept as biasOffsets.
     */
    Object[] lightFrame, biasFrame, darkFrame, flatFrame;
    /**
     * Backing arrays of the four rasters, set only on the matching fast path and set to null just
     * before the normal return.
     */
    float[] lightFloats, biasFloats, darkFloats, flatFloats;
    short[] lightShorts, biasShorts, darkShorts, flatShorts;
    /**
     * Width and height come from the light frame only; band counts are read per frame.
     */
    int width, height, lightBands, biasBands, darkBands, flatBands;
    double pivotLevel;
    double[] biasOffsets;
    int clipXMax, clipYMin, clipYMax, clippedCount;
    boolean enableCurve, writeResult;
    /**
     * Reset to zero at the start of each calibrateFrame call and returned by getProcessedCount.
     */
    int processedCount;
    double maxPixel;
    private boolean hasCustomCurve;
    double[] curveParams;
    double curveTailSlope;

    public BiasDarkFlatCalibrator(Object[] lightFrame, Object[] biasFrame, Object[] darkFrame, Object[] flatFrame, boolean hasCustomCurve, double[] curveParams, boolean enableCurve, boolean writeResult, double maxPixel, double pivotLevel, int clipXMax, int clipYMin, int clipYMax, int clippedCount)
    {
        this.lightFrame = lightFrame;
        this.biasFrame = biasFrame;
        this.darkFrame = darkFrame;
        this.flatFrame = flatFrame;
        this.enableCurve = enableCurve;
        this.writeResult = writeResult;
        this.maxPixel = maxPixel;
        this.pivotLevel=pivotLevel;
        // The flat frame must carry a double[] at index 5; any other type there makes this cast
        // throw ClassCastException before any work starts.
        this.biasOffsets =(double[]) this.flatFrame[5];
        this.clipXMax = clipXMax;
        this.clipYMin = clipYMin;
        this.clipYMax = clipYMax;
        this.clippedCount = clippedCount;
        this.hasCustomCurve=hasCustomCurve;
        // Without a custom curve, or when the custom array is null, the defaults {1.0, 0.0,
        // pivotLevel, pivotLevel} give a line of slope 1 with both knees at the pivot, so the
        // quadratic part is empty and curveTailSlope comes out as 1.0.
        if(this.hasCustomCurve)
        {
            this.curveParams=curveParams;
            if(this.curveParams==null)
            {
                this.curveParams = new double[4];
                this.curveParams[0] = 1.0;
                this.curveParams[1] = 0.0;
                this.curveParams[2] = this.pivotLevel;
                this.curveParams[3] = this.pivotLevel;
            }
        }
        else
        {
            this.curveParams = new double[4];
            this.curveParams[0] = 1.0;
            this.curveParams[1] = 0.0;
            this.curveParams[2] = this.pivotLevel;
            this.curveParams[3] = this.pivotLevel;
        }
        // Slope of the curve at its upper knee, used for the linear tail
        this.curveTailSlope=this.curveParams[0]+2.0*this.curveParams[1]*(this.curveParams[3]-this.curveParams[2]);
    }

    public int getProcessedCount()
    {
        return processedCount;
    }

    protected Object[] calibrateFrame()
    {
        FlatFieldCalibrationWorker[] flatFieldWorkers;
        CalibrationShortWorker[] shortWorkers;
        GenericRowWorker[] genericRowWorkers;
        int i, dataBufferType, processorCount;
        boolean lightInterleaved, biasInterleaved, darkInterleaved, flatInterleaved, sameBufferType;
        // Holds the cause of a worker's exception; the coordinator stops at that worker, cancels
        // the rest and rethrows the cause wrapped in a RuntimeException.
        Throwable workerFailure = null;
        // Buffer type and size come from the light frame. The fast paths cast every frame's
        // buffer to that same type, so they are only taken when every frame is stored that way.
        dataBufferType=((BufferedImage) lightFrame[1]).getRaster().getDataBuffer().getDataType();
        // Width and height are never compared between frames; only buffer type, sample model and
        // band count are read from each one.
        sameBufferType=((BufferedImage) biasFrame[1]).getRaster().getDataBuffer().getDataType()==dataBufferType
                &&((BufferedImage) darkFrame[1]).getRaster().getDataBuffer().getDataType()==dataBufferType
                &&((BufferedImage) flatFrame[1]).getRaster().getDataBuffer().getDataType()==dataBufferType;
        // A pixel-interleaved sample model keeps all bands of a pixel next to each other in one
        // array, which is the layout the fast paths are given.
        lightInterleaved=((BufferedImage) lightFrame[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel;
        biasInterleaved=((BufferedImage) biasFrame[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel;
        darkInterleaved=((BufferedImage) darkFrame[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel;
        flatInterleaved=((BufferedImage) flatFrame[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel;
        width=((BufferedImage) lightFrame[1]).getSampleModel().getWidth();
        height=((BufferedImage) lightFrame[1]).getSampleModel().getHeight();
        lightBands=((BufferedImage) lightFrame[1]).getRaster().getNumBands();
        biasBands=((BufferedImage) biasFrame[1]).getRaster().getNumBands();
        darkBands=((BufferedImage) darkFrame[1]).getRaster().getNumBands();
        flatBands=((BufferedImage) flatFrame[1]).getRaster().getNumBands();
        processedCount=0;
        // One worker per processor reported by AstroPixelProcessor; the row split below divides by
        // this count, so it must be at least 1.
        processorCount = AstroPixelProcessor.noProcAvailable;
        // Split the rows into one block per worker
        int rowBlock= height/processorCount +1;
        int[][] rowSplits=new int[processorCount][2];
        for (i = 0; i< processorCount; i++)
        {
            rowSplits[i][0]=i*rowBlock;
            rowSplits[i][1]=i*rowBlock+rowBlock;
            // With more processors than rows, trailing blocks can start past the height, e.g.
            // height 2 over 4 processors gives 0-1, 1-2, 2-2 and 3-2, so those workers get an
            // empty range.
            if(rowSplits[i][1]>height)
                rowSplits[i][1]=height;
        }
        // Float fast path, taken only when the light buffer is float, all four buffers share that
        // type and all four rasters are pixel-interleaved.
        if(dataBufferType == DataBuffer.TYPE_FLOAT&&sameBufferType&&lightInterleaved&&biasInterleaved&&darkInterleaved&&flatInterleaved)
        {
            // DataBufferFloat.getData returns the buffer's own array, so these fields point at the
            // live raster storage of each frame.
            lightFloats = ((DataBufferFloat) ((BufferedImage) lightFrame[1]).getRaster().getDataBuffer()).getData();
            flatFloats = ((DataBufferFloat) ((BufferedImage) flatFrame[1]).getRaster().getDataBuffer()).getData();
            darkFloats = ((DataBufferFloat) ((BufferedImage) darkFrame[1]).getRaster().getDataBuffer()).getData();
            biasFloats = ((DataBufferFloat) ((BufferedImage) biasFrame[1]).getRaster().getDataBuffer()).getData();
            flatFieldWorkers = new FlatFieldCalibrationWorker[processorCount];
            for (i = 0; i < processorCount; i++)
            {
                flatFieldWorkers[i] = new FlatFieldCalibrationWorker(this, rowSplits[i][0], rowSplits[i][1]);
                AstroPixelProcessor.primaryExecutor.submit(flatFieldWorkers[i]);
            }
            for (i = 0; i < processorCount; i++)
            {
                // Waits in 1 ms sleeps and joins the workers strictly in submission order; a later
                // worker that finishes first is only examined when its turn comes.
                while (!flatFieldWorkers[i].isDone())
                {
                    try
                    {
                        Thread.sleep(1);
                    }
                    catch (InterruptedException ignore)
                    {
                        // If the coordinating thread is interrupted while sleeping, each
                        // unfinished worker is cancelled with interruption and the method returns
                        // null, leaving the pixel array fields set.
                        if(flatFieldWorkers!=null)
                        {
                            for (int j = 0; j < flatFieldWorkers.length; j++)
                                if(flatFieldWorkers[j]!=null)
                                {
                                    if(!flatFieldWorkers[j].isDone())
                                        flatFieldWorkers[j].cancel(true);
                                    flatFieldWorkers[j] = null;
                                }
                            flatFieldWorkers = null;
                        }
                        return null;
                    }
                    // Only the first worker's progress is forwarded, scaled by 0.94: worker
                    // progress 50 gives 0.05+47 = 47.05, reported as 47.
                    if (i == 0)
                        setProgress((int) (0.05 + (0.94*flatFieldWorkers[i].getProgress())));
                }
                // get() surfaces a worker's exception or cancellation. Cancellation cancels this
                // calibrator and an exception is kept; the block below then cancels the remaining workers.
                try
                {
                    flatFieldWorkers[i].get();
                    flatFieldWorkers[i] = null;
                }
                catch (InterruptedException e)
                {
                    cancel(true);
                }
                catch (ExecutionException e)
                {
                    workerFailure = e.getCause();
                }
                catch (CancellationException e)
                {
                    cancel(true);
                }
                if (isCancelled() || workerFailure != null)
                {
                    if(flatFieldWorkers!=null)
                    {
                        for (int j = 0; j < flatFieldWorkers.length; j++)
                            if(flatFieldWorkers[j]!=null)
                            {
                                if(!flatFieldWorkers[j].isDone())
                                    flatFieldWorkers[j].cancel(true);
                                flatFieldWorkers[j] = null;
                            }
                        flatFieldWorkers = null;
                    }
                    // Wrapping the worker's cause makes it reach done() inside an
                    // ExecutionException, where it is shown in the module error dialog.
                    if (workerFailure != null)
                        throw new RuntimeException(workerFailure);
                    return null;
                }
            }
            flatFieldWorkers=null;
        }
        else if(dataBufferType == DataBuffer.TYPE_USHORT&&sameBufferType&&lightInterleaved&&biasInterleaved&&darkInterleaved&&flatInterleaved)
        {
            // Unsigned-short fast path, with the same checks as the float path; each raster's
            // short array is taken as is and holds unsigned 16-bit samples.
            lightShorts = ((DataBufferUShort) ((BufferedImage) lightFrame[1]).getRaster().getDataBuffer()).getData();
            flatShorts = ((DataBufferUShort) ((BufferedImage) flatFrame[1]).getRaster().getDataBuffer()).getData();
            darkShorts = ((DataBufferUShort) ((BufferedImage) darkFrame[1]).getRaster().getDataBuffer()).getData();
            biasShorts = ((DataBufferUShort) ((BufferedImage) biasFrame[1]).getRaster().getDataBuffer()).getData();
            shortWorkers = new CalibrationShortWorker[processorCount];
            for (i = 0; i < processorCount; i++)
            {
                // Each short worker gets this calibrator and its block of rows; the join, progress
                // and cancel handling below follow the float path step for step.
                shortWorkers[i] = new CalibrationShortWorker(this, rowSplits[i][0], rowSplits[i][1]);
                AstroPixelProcessor.primaryExecutor.submit(shortWorkers[i]);
            }
            for (i = 0; i < processorCount; i++)
            {
                while (!shortWorkers[i].isDone())
                {
                    try
                    {
                        Thread.sleep(1);
                    }
                    catch (InterruptedException ignore)
                    {
                        if(shortWorkers!=null)
                        {
                            for (int j = 0; j < shortWorkers.length; j++)
                                if(shortWorkers[j]!=null)
                                {
                                    if(!shortWorkers[j].isDone())
                                        shortWorkers[j].cancel(true);
                                    shortWorkers[j] = null;
                                }
                            shortWorkers = null;
                        }
                        return null;
                    }
                    if (i == 0)
                        setProgress((int) (0.05 + (0.94*shortWorkers[i].getProgress())));
                }
                try
                {
                    shortWorkers[i].get();
                    shortWorkers[i] = null;
                }
                catch (InterruptedException e)
                {
                    cancel(true);
                }
                catch (ExecutionException e)
                {
                    workerFailure = e.getCause();
                }
                catch (CancellationException e)
                {
                    cancel(true);
                }
                if (isCancelled() || workerFailure != null)
                {
                    if(shortWorkers!=null)
                    {
                        for (int j = 0; j < shortWorkers.length; j++)
                            if(shortWorkers[j]!=null)
                            {
                                if(!shortWorkers[j].isDone())
                                    shortWorkers[j].cancel(true);
                                shortWorkers[j] = null;
                            }
                        shortWorkers = null;
                    }
                    if (workerFailure != null)
                        throw new RuntimeException(workerFailure);
                    return null;
                }
            }
            shortWorkers=null;
        }
        else
        {
            // Generic path for mixed buffer types, other data types or non-interleaved rasters; no
            // pixel array fields are set, so these workers get only this calibrator and their
            // rows.
            genericRowWorkers = new GenericRowWorker[processorCount];
            for (i = 0; i < processorCount; i++)
            {
                genericRowWorkers[i] = new GenericRowWorker(this, rowSplits[i][0], rowSplits[i][1]);
                AstroPixelProcessor.primaryExecutor.submit(genericRowWorkers[i]);
            }
            for (i = 0; i < processorCount; i++)
            {
                while (!genericRowWorkers[i].isDone())
                {
                    try
                    {
                        Thread.sleep(1);
                    }
                    catch (InterruptedException ignore)
                    {
                        if(genericRowWorkers!=null)
                        {
                            for (int j = 0; j < genericRowWorkers.length; j++)
                                if(genericRowWorkers[j]!=null)
                                {
                                    if(!genericRowWorkers[j].isDone())
                                        genericRowWorkers[j].cancel(true);
                                    genericRowWorkers[j] = null;
                                }
                            genericRowWorkers = null;
                        }
                        return null;
                    }
                    // Generic progress is reported between 30 and 70: worker progress 100 gives 30
                    // + 40 = 70.
                    if (i == 0)
                        setProgress((int) (30 + (genericRowWorkers[i].getProgress()*.40)));
                }
                try
                {
                    genericRowWorkers[i].get();
                    genericRowWorkers[i] = null;
                }
                catch (InterruptedException e)
                {
                    cancel(true);
                }
                catch (ExecutionException e)
                {
                    workerFailure = e.getCause();
                }
                catch (CancellationException e)
                {
                    cancel(true);
                }
                if (isCancelled() || workerFailure != null)
                {
                    if(genericRowWorkers!=null)
                    {
                        for (int j = 0; j < genericRowWorkers.length; j++)
                            if(genericRowWorkers[j]!=null)
                            {
                                if(!genericRowWorkers[j].isDone())
                                    genericRowWorkers[j].cancel(true);
                                genericRowWorkers[j] = null;
                            }
                        genericRowWorkers = null;
                    }
                    if (workerFailure != null)
                        throw new RuntimeException(workerFailure);
                    return null;
                }
            }
            genericRowWorkers=null;
        }
        // Dropping the array references once every worker has joined stops this object from
        // holding the rasters' storage; this runs only on the normal path.
        biasFloats = lightFloats = darkFloats = flatFloats = null;
        biasShorts = lightShorts = darkShorts = flatShorts = null;
        setProgress(100);
        // The light frame array is the result here; the interrupted and cancelled paths return
        // null and a worker failure throws instead.
        return lightFrame;
    }

    @Override
    public void done()
    {
        // get() rethrows a failure from calibrateFrame, including a wrapped worker failure, as an
        // ExecutionException shown in the module error dialog; cancellation and interruption are
        // ignored.
        try
        {
            get();
        }
        catch (InterruptedException ignore) {}
        catch (java.util.concurrent.ExecutionException e)
        {
            ModuleErrorDialog.showModuleError(e, new String("BiasDarkFlatCalibrator"));
        }
        catch(CancellationException ignore){}
    }

    @Override
    protected Object[] doInBackground()
    {
        // Runs on whatever thread executes this SwingWorker; the returned array becomes the value
        // of get().
        return calibrateFrame();
    }
}
