/*
 * Demosaics an interleaved three-channel raster as a Swing background task by handing the raster's
 * backing array to per-type range workers. demosaic, called from doInBackground, normalises the
 * Bayer pattern name and works out where the red, green and blue samples sit in each 2x2 block. It
 * then splits the rows into overlapping, even-aligned ranges and builds one worker per range from
 * this object, whose package-visible fields carry the shared state. It waits on the workers in
 * order, turning the first one's progress into this task's progress and cancelling the others once
 * one fails or this task is cancelled. done reports any failure and drops every reference.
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
 * A SwingWorker class to handle the work to debayer color data.
 * The raster is split into row ranges that are demosaiced in parallel
 * by one bilinear worker per range.
 */
public class DemosaicBilinearWorker extends SwingWorker<Void,Void> {

    /**
     * Top sample levels per buffer type: 255 for bytes, 65535 for shorts, 4294967295 for ints, and
     * 1 for float and double; each mask is the matching unsigned bit mask.
     */
    private static final short BYTE_MASK = 0xFF;
    final static short BYTE_LEVEL = (short)(Math.pow(2, 8)-1);
    private static final int SHORT_MASK = 0xFFFF;
    final static int SHORT_LEVEL = (int)(Math.pow(2, 16)-1);
    private static final long INTEGER_MASK = 0xFFFFFFFFL;
    final static long INTEGER_LEVEL = (long)(Math.pow(2, 32)-1);
    private static final float FLOAT_LEVEL = 1;
    private static final double DOUBLE_LEVEL = 1;

    private WritableRaster raster;
    private String pattern;
    private int width;
    /**
     * height, channelCount, stride, the data arrays and the offsets are package-visible and are
     * all set before any range worker is constructed with this object.
     */
    int height;
    private int dataType;
    int channelCount;
    int stride;
    /**
     * At most one of these five arrays is non-null during a run, the one matching the buffer's
     * data type; none is set for an unsupported type.
     */
    byte[] byteData;
    short[] shortData;
    int[] intData;
    float[] floatData;
    double[] doubleData;
    /**
     * Array index distances from the first sample of a 2x2 block, computed as pixel position times
     * channelCount plus channel index; they stay 0 until demosaic sets them from the pattern.
     */
    int bottomLeftOffset = 0;
    int topLeftOffset = 0;
    int topRightOffset = 0;
    int bottomRightOffset = 0;

    /**
     * Only stores the raster and the pattern name; sizes and buffer are read when the task runs. A
     * null pattern makes demosaic throw NullPointerException, which done reports.
     */
    public DemosaicBilinearWorker(WritableRaster WR, String pat)
    {
        super();
        raster = WR;
        pattern = pat;
    }

    /*
     * Currently debayer is hard coded for RGB images.
     */
    protected Void demosaic()
    {

	if(isCancelled()) return null;
        // Progress 1 marks the start; it jumps to at least 35 once the first worker is polled.
        setProgress(1);
	width = raster.getWidth();
	height = raster.getHeight();
	// Use an even number of rows for the Bayer matrix; an odd last row is dropped.
	if(height%2 == 1) --height;
	// We are expecting only RGB (3-channels) at this point.  Take this into
	// account when manipulating the data.
        channelCount = 3;
        // Index distance between a sample and the same channel one row down, e.g. width 100 gives
        // 300.
        stride = width * channelCount;

        // Unknown patterns fall back to RGGB.
        String pat = "RGGB";
        // Only these four names are recognised; any other non-null string, including a lowercase
        // form, leaves pat as RGGB.
        if(pattern.equals("RGGB"))
        {
            pat = "RGGB";
        }else if(pattern.equals("GBRG"))
            {
                pat = "GBRG";
            }else if(pattern.equals("BGGR"))
                {
                    pat = "BGGR";
                }else if(pattern.equals("GRBG"))
                    {
                        pat = "GRBG";
                    }

        // Offsets of each Bayer position within a 2x2 block, relative to the
        // pixel being updated.
        if(pat.equals("RGGB"))
        {
            // With channelCount 3: 0 is red at the block's first pixel, 4 is green at its right
            // neighbour, stride+1 is green below, stride+5 is blue on the diagonal. In all four
            // layouts topLeftOffset lands on a red sample (channel 0), bottomRightOffset on blue
            // (channel 2) and the other two on greens (channel 1), whatever their names say.
            bottomLeftOffset = stride + 1;
            topLeftOffset = 0;
            topRightOffset = channelCount + 1;
            bottomRightOffset = stride + channelCount+2;
        }else if(pat.equals("GBRG"))
        {
            // Green at the first pixel (1), blue beside it (5), red below it (stride), green on
            // the diagonal (stride+4).
            bottomLeftOffset = 1;
            topLeftOffset = stride;
            topRightOffset = stride + channelCount + 1;
            bottomRightOffset = channelCount+2;
        }else if(pat.equals("BGGR"))
        {
            // Blue at the first pixel (2), green beside it (4), green below it (stride+1), red on
            // the diagonal (stride+3).
            bottomLeftOffset = channelCount + 1;
            topLeftOffset = stride + channelCount;
            topRightOffset = stride+1;
            bottomRightOffset = 2;
        }else if(pat.equals("GRBG"))
        {
            // Green at the first pixel (1), red beside it (3), blue below it (stride+2), green on
            // the diagonal (stride+4).
            bottomLeftOffset = stride + channelCount + 1;
            topLeftOffset = channelCount;
            topRightOffset = 1;
            bottomRightOffset = stride + 2;
        }

	dataType = raster.getDataBuffer().getDataType();
	// threadCount must be at least 1; zero makes the next division throw ArithmeticException,
	// which done shows in the error dialog.
	int CPUs = AstroPixelProcessor.threadCount;
	// Adding 1 before the even rounding makes the ranges together cover every row, e.g. height
	// 1000 on 4 threads gives 251, rounded up to 252.
	int rangeHeight = (height/CPUs)+1;
        // Neighbouring ranges overlap by this many rows so no gaps are left between them.
        int HORIZ_OFFSET_PIXELS = 2;
        int[][] ranges;
        // Make the range height an even number to keep the Bayer Matrix positions correct.
        if(rangeHeight % 2 != 0)
        {
            rangeHeight=rangeHeight+1;
        }
        ranges = new int[CPUs][2];
	// Column 0 is a range's first row, column 1 its end. For height 1000 on 4 threads the bounds
	// are -2..254, 250..506, 502..758 and 754..1010, so the first starts below 0 and the last ends
	// past height. Each start stays even because rangeHeight is even and the widening is 2.
	for(int y = 0; y < CPUs; y++)
	{
            ranges[y][0] = (y*(rangeHeight))-HORIZ_OFFSET_PIXELS;
            ranges[y][1] = ((y+1)*(rangeHeight))+HORIZ_OFFSET_PIXELS;
	}
	if(dataType == DataBuffer.TYPE_BYTE)
	{
            // getData returns the buffer's own array, not a copy, so this array aliases the
            // raster's samples.
            byteData = ((DataBufferByte)raster.getDataBuffer()).getData();
            ByteBilinearDemosaicWorker[] worker = new ByteBilinearDemosaicWorker[CPUs];
            for(int i = 0; i < CPUs; i++)
            {
                worker[i] = new ByteBilinearDemosaicWorker(this, ranges[i][0], ranges[i][1]);
                // All workers are submitted before any is waited on, so they can run concurrently
                // as far as the executor allows.
                AstroPixelProcessor.primaryExecutor.submit(worker[i]);
            }
            for(int i = 0; i < CPUs; i++)
            {
                // Polls once a millisecond instead of blocking in get so progress can be updated;
                // workers are joined in index order and only worker 0's progress is shown.
                while(!worker[i].isDone())
                {
                    try {
			Thread.sleep(1L);
                    } catch (InterruptedException e) {
			// An interrupt while sleeping cancels every worker still running and returns at once
			// without marking this task cancelled, so done sees a normal finish.
			if(worker != null)
                        {
                            for(int f=0;f<CPUs;f++)
                            {
                                if(worker[f]!=null)
                                {
                                    if(!worker[f].isDone())
                                    {
                                        worker[f].cancel(true);
                                    }
                                    worker[f] = null;
                                }
                            }
                            worker = null;
                        }
			return null;
                    }
                    // Maps worker 0's progress of 0 to 100 onto 35 to 95, e.g. 50 gives 65.
                    if(i==0) setProgress((int)((worker[i].getProgress()*0.6)+35));
                }
                // Call get() to surface any exception from the worker.
                try {
                    worker[i].get();
                    worker[i] = null;
                } catch (InterruptedException e) {
                    // Any failure of get cancels this task itself, so the isCancelled check below
                    // stops the remaining workers.
                    cancel(true);
                } catch (ExecutionException e) {
                    // Shows the wrapped worker error under the worker's type name before
                    // cancelling.
                    ModuleErrorDialog.showModuleError(e, new String("ByteBilinearDemosaicWorker"));
                    cancel(true);
                } catch(CancellationException e) { 
                    cancel(true);
                }
		// Also catches outside cancellation of this task, checked once per joined worker.
		if(isCancelled())
                {
                    if(worker != null)
                    {
                        for(int f=0;f<CPUs;f++)
                        {
                            if(worker[f]!=null)
                            {
                                if(!worker[f].isDone())
                                {
                                    worker[f].cancel(true);
                                }
                                worker[f] = null;
                            }
                        }
                        worker = null;
                    }
                    return null;
                }
            }
            worker = null;
	}else if (dataType==DataBuffer.TYPE_SHORT | dataType==DataBuffer.TYPE_USHORT)
	{
            // Signed and unsigned 16-bit buffers both land in shortData and go to the same worker
            // type.
            if(dataType == DataBuffer.TYPE_USHORT)
            {
                short[] holder = ((DataBufferUShort) raster.getDataBuffer()).getData();
                shortData = holder;
                holder = null;
            }else if(dataType == DataBuffer.TYPE_SHORT)
            {
                shortData = ((DataBufferShort) raster.getDataBuffer()).getData();
            }
            // Same submit, poll, join and cancel sequence as the byte branch, with progress again
            // taken from worker 0 only.
            ShortBilinearDemosaicWorker[] worker = new ShortBilinearDemosaicWorker[CPUs];
            for(int i = 0; i < CPUs; i++)
            {
                worker[i] = new ShortBilinearDemosaicWorker(this, ranges[i][0], ranges[i][1]);
                AstroPixelProcessor.primaryExecutor.submit(worker[i]);
            }
            for(int i = 0; i < CPUs; i++)
            {
                while(!worker[i].isDone())
                {
                    try {
			Thread.sleep(1L);
                    } catch (InterruptedException e) {
			if(worker != null)
                        {
                            for(int f=0;f<CPUs;f++)
                            {
                                if(worker[f]!=null)
                                {
                                    if(!worker[f].isDone())
                                    {
                                        worker[f].cancel(true);
                                    }
                                    worker[f] = null;
                                }
                            }
                            worker = null;
                        }
			return null;
                    }
                    if(i==0) setProgress((int)((worker[i].getProgress()*0.6)+35));
                }
                // Call get() to surface any exception from the worker.
                try {
                    worker[i].get();
                    worker[i] = null;
                } catch (InterruptedException e) {
                    cancel(true);
                } catch (ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, new String("ShortBilinearDemosaicWorker"));
                    cancel(true);
                } catch(CancellationException e) { 
                    cancel(true);
                }
		if(isCancelled())
                {
                    if(worker != null)
                    {
                        for(int f=0;f<CPUs;f++)
                        {
                            if(worker[f]!=null)
                            {
                                if(!worker[f].isDone())
                                {
                                    worker[f].cancel(true);
                                }
                                worker[f] = null;
                            }
                        }
                        worker = null;
                    }
                    return null;
                }
            }
            worker = null;
        }else if(dataType==DataBuffer.TYPE_INT)
	{
            // 32-bit samples; the sequence below matches the byte branch.
            intData = ((DataBufferInt) raster.getDataBuffer()).getData();
            IntegerBilinearDemosaicWorker[] worker = new IntegerBilinearDemosaicWorker[CPUs];
            for(int i = 0; i < CPUs; i++)
            {
                worker[i] = new IntegerBilinearDemosaicWorker(this, ranges[i][0], ranges[i][1]);
                AstroPixelProcessor.primaryExecutor.submit(worker[i]);
            }
            for(int i = 0; i < CPUs; i++)
            {
                while(!worker[i].isDone())
                {
                    try {
			Thread.sleep(1L);
                    } catch (InterruptedException e) {
			if(worker != null)
                        {
                            for(int f=0;f<CPUs;f++)
                            {
                                if(worker[f]!=null)
                                {
                                    if(!worker[f].isDone())
                                    {
                                        worker[f].cancel(true);
                                    }
                                    worker[f] = null;
                                }
                            }
                            worker = null;
                        }
			return null;
                    }
                    if(i==0) setProgress((int)((worker[i].getProgress()*0.6)+35));
                }
                // Call get() to surface any exception from the worker.
                try {
                    worker[i].get();
                    worker[i] = null;
                } catch (InterruptedException e) {
                    cancel(true);
                } catch (ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, new String("IntegerBilinearDemosaicWorker"));
                    cancel(true);
                } catch(CancellationException e) { 
                    cancel(true);
                }
		if(isCancelled())
                {
                    if(worker != null)
                    {
                        for(int f=0;f<CPUs;f++)
                        {
                            if(worker[f]!=null)
                            {
                                if(!worker[f].isDone())
                                {
                                    worker[f].cancel(true);
                                }
                                worker[f] = null;
                            }
                        }
                        worker = null;
                    }
                    return null;
                }
            }
            worker = null;
	}else if(dataType==DataBuffer.TYPE_FLOAT)
	{
            // Float samples; the sequence below matches the byte branch.
            floatData = ((DataBufferFloat) raster.getDataBuffer()).getData();
            FloatBilinearDemosaicWorker[] worker = new FloatBilinearDemosaicWorker[CPUs];
            for(int i = 0; i < CPUs; i++)
            {
                worker[i] = new FloatBilinearDemosaicWorker(this, ranges[i][0], ranges[i][1]);
                AstroPixelProcessor.primaryExecutor.submit(worker[i]);
            }
            for(int i = 0; i < CPUs; i++)
            {
                while(!worker[i].isDone())
                {
                    try {
			Thread.sleep(1L);
                    } catch (InterruptedException e) {
			if(worker != null)
                        {
                            for(int f=0;f<CPUs;f++)
                            {
                                if(worker[f]!=null)
                                {
                                    if(!worker[f].isDone())
                                    {
                                        worker[f].cancel(true);
                                    }
                                    worker[f] = null;
                                }
                            }
                            worker = null;
                        }
			return null;
                    }
                    if(i==0) setProgress((int)((worker[i].getProgress()*0.6)+35));
                }
                // Call get() to surface any exception from the worker.
                try {
                    worker[i].get();
                    worker[i] = null;
                } catch (InterruptedException e) {
                    cancel(true);
                } catch (ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, new String("FloatBilinearDemosaicWorker"));
                    cancel(true);
                } catch(CancellationException e) { 
                    cancel(true);
                }
		if(isCancelled())
                {
                    if(worker != null)
                    {
                        for(int f=0;f<CPUs;f++)
                        {
                            if(worker[f]!=null)
                            {
                                if(!worker[f].isDone())
                                {
                                    worker[f].cancel(true);
                                }
                                worker[f] = null;
                            }
                        }
                        worker = null;
                    }
                    return null;
                }
            }
            worker = null;
	}else if(dataType==DataBuffer.TYPE_DOUBLE)
	{
            // Double samples; the sequence below matches the byte branch.
            doubleData = ((DataBufferDouble) raster.getDataBuffer()).getData();
            DoubleBilinearDemosaicWorker[] worker = new DoubleBilinearDemosaicWorker[CPUs];
            for(int i = 0; i < CPUs; i++)
            {
                worker[i] = new DoubleBilinearDemosaicWorker(this, ranges[i][0], ranges[i][1]);
                AstroPixelProcessor.primaryExecutor.submit(worker[i]);
            }
            for(int i = 0; i < CPUs; i++)
            {
                while(!worker[i].isDone())
                {
                    try {
			Thread.sleep(1L);
                    } catch (InterruptedException e) {
			if(worker != null)
                        {
                            for(int f=0;f<CPUs;f++)
                            {
                                if(worker[f]!=null)
                                {
                                    if(!worker[f].isDone())
                                    {
                                        worker[f].cancel(true);
                                    }
                                    worker[f] = null;
                                }
                            }
                            worker = null;
                        }
			return null;
                    }
                    if(i==0) setProgress((int)((worker[i].getProgress()*0.6)+35));
                }
                // Call get() to surface any exception from the worker.
                try {
                    worker[i].get();
                    worker[i] = null;
                } catch (InterruptedException e) {
                    cancel(true);
                } catch (ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, new String("DoubleBilinearDemosaicWorker"));
                    cancel(true);
                } catch(CancellationException e) { 
                    cancel(true);
                }
		if(isCancelled())
                {
                    if(worker != null)
                    {
                        for(int f=0;f<CPUs;f++)
                        {
                            if(worker[f]!=null)
                            {
                                if(!worker[f].isDone())
                                {
                                    worker[f].cancel(true);
                                }
                                worker[f] = null;
                            }
                        }
                        worker = null;
                    }
                    return null;
                }
            }
            worker = null;
	}else{
            // Unsupported data type.
            cancel(true);
        } if(isCancelled()) return null;
	// Array references are released only after every worker has been joined; the data itself stays
	// in the raster's buffer.
	byteData = null;
	shortData = null;
	intData = null;
	floatData = null;
	doubleData = null;
        if(isCancelled()) return null;
	// Reached only when every worker finished without error and nothing was cancelled.
	setProgress(100);
        return null;
    }

    @Override 
    public void done () { 
        // done runs on the Swing event thread after doInBackground; get rethrows a failure of
        // demosaic wrapped in ExecutionException, which goes to the error dialog, while the
        // CancellationException of a cancelled task is ignored.
        try { 
            get(); 
        } catch(InterruptedException ignore) { 

        } catch(java.util.concurrent.ExecutionException e) { 
            ModuleErrorDialog.showModuleError(e, new String("DemosaicBilinear"));

        } catch(java.util.concurrent.CancellationException e) { 
        } 
	// References are cleared whatever the outcome, so the finished task does not keep the raster
	// reachable.
	raster = null;
	pattern = null;
	byteData = null;
	shortData = null;
	intData = null;
	floatData = null;
	doubleData = null;
    }

    /**
     * Limits p to 0..max before narrowing; with max 255, 300 becomes 255 and is stored as byte -1,
     * the two's-complement form of unsigned 255, and -5 becomes 0.
     */
    private static byte clampToByte(int p, short max)
    {
        if(p > max)
        {
            p = max;	
        }
        if(p < 0) p=0;
        return (byte) p;
    }
    /**
     * Same as clampToByte for 16 bits: 70000 with max 65535 becomes 65535, stored as short -1.
     */
    private static short clampToShort(int p, int max)
    {
        if(p > max)
        {
            p = max;	
        }
        if(p < 0) p=0;
        return (short) p;
    }
    /**
     * Takes a long so values above Integer.MAX_VALUE can be limited to the unsigned 32-bit top
     * 4294967295, which narrows to int -1.
     */
    private static int clampToInt(long p, long max)
    {
        if(p > max)
        {
            p = max;
        }
        if(p < 0) p=0;
        return (int) p;
    }
    /**
     * Compares against a double max but returns float; NaN fails both tests and is returned
     * unchanged.
     */
    private static float clampToFloat(float p, double max)
    {
        if(p > max)
        {
            p = (float) max;
        }
        if(p < 0) p=0;
        return p;
    }
    /**
     * As in clampToFloat, NaN passes through unchanged because both comparisons are false.
     */
    private static double clampToDouble(double p, double max)
    {
        if(p > max)
        {
            p = max;
        }
        if(p < 0) p=0;
        return p;
    }

    @Override
    protected Void doInBackground()
    {
	// The whole job runs on the SwingWorker background thread, so any exception from demosaic
	// reaches done through get.
	return demosaic();
    }

}
