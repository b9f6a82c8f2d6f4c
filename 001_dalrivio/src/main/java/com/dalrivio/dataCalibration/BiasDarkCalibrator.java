/*
 * The constructor only stores the frames and settings and builds curve and curveScale; the work
 * happens when doInBackground calls calibrateImages. For float or unsigned-short images whose
 * rasters are all interleaved, the backing arrays are placed in fields before the workers start.
 * Each worker receives this instance and its own row range. calibrateImages waits on the workers
 * in order, reports progress from the first, cancels them all on interruption or failure, and
 * returns target or null.
 */
package com.dalrivio.dataCalibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;

import javax.swing.SwingWorker;

/**
 * Calibrates target[1] against bias[1] and dark[1] by splitting its rows across
 * AstroPixelProcessor.primaryExecutor. The worker type follows the target's data type and the sample
 * layouts.
 */
public class BiasDarkCalibrator extends SwingWorker
{
    // ~ Static fields/initializers
    // --------------------------------------------------------------------------------------------
    private static final int SHORT_MASK = 65535;

    // ~ Instance fields
    // ------------------------------------------------------------------------------------------------------
    Object[] target; // target to be calibrated and returned
    /**
     * Like target, index 1 must hold a BufferedImage; calibrateImages reads only that element of
     * bias and dark.
     */
    Object[] bias;
    Object[] dark;

    /**
     * Backing arrays of the three buffers, set only on the float or unsigned-short paths and
     * cleared after a run that completes.
     */
    float[]targetFloats, biasFloats, darkFloats; // pixel data arrays;
    short[]targetShorts, biasShorts, darkShorts; // pixel data arrays;

    /**
     * Set from target[1] at the start of each calibrateImages run, not in the constructor.
     */
    int width, height; // dimensions of target
    int targetBands, darkBands, biasBands; // # bands in sources

    int roiX0, roiY0, roiY1; // ROI bounding rectangle
    int clampedCount;
    boolean countClamps;
    boolean applyResult;
    /**
     * Reset to zero at the start of each calibrateImages run and read through getClampedTotal.
     */
    int clampedTotal;
    double offset, maxValue;

    private boolean useCurve;
    double []curve;
    double curveScale;

    // ~ Constructors
    // -----------------------------------------------------------------------------------------------------

    /**
     * Construct the calibrator for a target image with its bias and dark frames.
     */
    public BiasDarkCalibrator (Object[]image, Object[]bias, Object[]dark,	boolean useCurve, double[]curve, boolean countClamps, boolean applyResult,
            double offset, double maxValue, int roiX0, int roiY0, int roiY1, int clampedCount)
    {
        // Frames and settings are stored by reference; no image is inspected until calibrateImages
        // runs.
        this.target = image;
        this.bias = bias;
        this.dark = dark;
        this.countClamps = countClamps;
        this.applyResult = applyResult;
        this.offset = offset;
        this.maxValue = maxValue;
        this.roiX0 = roiX0;
        this.roiY0 = roiY0;
        this.roiY1 = roiY1;
        this.clampedCount = clampedCount;



        this.useCurve = useCurve;

        // Without useCurve, or with a null curve, curve falls back to {1, 0, maxValue, maxValue};
        // a supplied array is stored as the same reference.
        if (this.useCurve)
        {
            this.curve = curve;

            if (this.curve == null)
            {
                this.curve = new double[4];
                this.curve[0] = 1;
                this.curve[1] = 0;
                this.curve[2] = maxValue;
                this.curve[3] = maxValue;
            }
        }
        else
        {
            this.curve = new double[4];
            this.curve[0] = 1;
            this.curve[1] = 0;
            this.curve[2] = maxValue;
            this.curve[3] = maxValue;
        }

        // The default curve gives 1 + 2 * 0 * 0 = 1, while {1, 0.5, 100, 200} gives 1 + 2 * 0.5 *
        // 100 = 101.
        curveScale = this.curve[0] + 2.0 * this.curve[1] * (this.curve[3] - this.curve[2]);

    } // constructor

    public int getClampedTotal(){ return clampedTotal; }

    /**
     * Calibrate the target image with the bias and dark frames.
     * @return calibrated image, or null when cancelled.
     */
    protected Object[] calibrateImages()
    {
        int data_type = ((BufferedImage)(target[1])).getRaster().getDataBuffer().getDataType();
        // instanceof also accepts subclasses of PixelInterleavedSampleModel; any other sample
        // model sends the run down the fallback path.
        boolean targetInterleaved = ((BufferedImage)target[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel;
        boolean biasInterleaved = ((BufferedImage) bias[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel;
        boolean darkInterleaved = ((BufferedImage) dark[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel;

        // Width and height come from target[1] only; bias and dark contribute just their band
        // counts.
        width = ((BufferedImage) target[1]).getSampleModel ().getWidth ();
        height = ((BufferedImage) target[1]).getSampleModel ().getHeight ();
        targetBands = ((BufferedImage) target[1]).getRaster ().getNumBands ();
        biasBands = ((BufferedImage) bias[1]).getRaster ().getNumBands ();
        darkBands = ((BufferedImage) dark[1]).getRaster ().getNumBands ();

        clampedTotal = 0;

        // threadCount must be at least 1, since height is divided by it next.
        int numThreads = AstroPixelProcessor.threadCount;  // number of worker threads


        // The +1 rounds up so the chunks cover every row: height 1000 with 8 threads gives 126
        // rows each, and the last chunk, 882..1008, is cut to 882..1000.
        int chunkSize = height / numThreads + 1; // process chunkSize rows;
        int startRow = 0;
        int rows[][] = new int[numThreads][2];
        int r;

        // For small heights the later starts can pass height: height 10 with 8 threads gives
        // chunks of 2, so r = 6 starts at 12 with its end cut to 10, an empty range.
        for (r = 0; r < numThreads; r++, startRow += chunkSize)
        {
            rows[r][0] = startRow;  // start row for this process
            rows[r][1] = startRow + chunkSize;
            if (rows[r][1] > height)
            {
                rows[r][1] = height; // fix last chunk
            }
        } // for r


        // Offset added to every progress report, so reporting starts at 5.
        double fractionDone = 0.05;

        if(data_type == DataBuffer.TYPE_FLOAT && targetInterleaved == true && darkInterleaved == true && biasInterleaved == true)
        {
            // getData returns each buffer's own array, so any write through these fields changes
            // the images directly.
            targetFloats = ((DataBufferFloat) ((BufferedImage) target[1]).getRaster().getDataBuffer()).getData();
            biasFloats = ((DataBufferFloat) ((BufferedImage) bias[1]).getRaster().getDataBuffer()).getData();
            darkFloats = ((DataBufferFloat) ((BufferedImage) dark[1]).getRaster().getDataBuffer()).getData();

            // initiate processor for each section, return when done

            FloatBiasDarkWorker mathProcessor[] = new FloatBiasDarkWorker[numThreads];

            for (r = 0; r < numThreads; r++)
            {
                mathProcessor[r] = new FloatBiasDarkWorker(this, rows[r][0], rows[r][1]);
                // All workers are submitted before any is waited on, so the chunks run in parallel
                // as far as the executor allows.
                AstroPixelProcessor.primaryExecutor.submit(mathProcessor[r]);
            } // for r

            // Workers are awaited in index order by polling isDone every millisecond; this
            // calibrator's progress follows only worker 0, which holds the chunk starting at row
            // 0.
            for (r = 0; r < numThreads; r++)
            {
                // isDone is true for a worker that finished, failed or was cancelled, so a
                // cancelled worker ends this wait.
                while (!mathProcessor[r].isDone())
                {
                    try
                    {
                        Thread.sleep (1L);
                    }
                    catch (InterruptedException ignore)
                    {
                        // An interrupt while sleeping cancels every unfinished worker, drops the
                        // references and returns null as the cancelled result.
                        if (mathProcessor != null)
                        {
                            for (int t = 0; t < numThreads; t++)
                            {
                                if (mathProcessor[t] != null)
                                {
                                    if (! mathProcessor[t].isDone ())
                                    {
                                        mathProcessor[t].cancel (true);
                                    }
                                    mathProcessor[t] = null;
                                }
                            }
                            // Dropping the array lets the workers be collected while this
                            // calibrator object lives on.
                            mathProcessor = null;
                        }
                        return null;
                    }
                    if (r ==0)
                    {
                        // Worker progress 1..100 maps to (int)(5 + 0.94 * p), so 50 gives 52
                        // and this path shows 5..99 until 100 is set below.
                        this.setProgress ((int) (fractionDone * 100 + 0.94 *
                                mathProcessor[r].getProgress ()));

                    }
                } // while

                try
                {
                    // get rethrows a worker's failure or cancellation, and any of these cancels
                    // this calibrator.
                    mathProcessor[r].get ();
                    mathProcessor[r] = null;
                }
                catch (InterruptedException ignore)
                {
                    this.cancel (true);
                }
                catch (java.util.concurrent.ExecutionException e)
                {
                    this.cancel (true);
                }
                catch (java.util.concurrent.CancellationException e)
                {
                    this.cancel (true);
                }
                // Checked after each get, so a worker failure or a cancel requested from outside
                // stops the wait and cancels every worker still running before returning null.
                if (this.isCancelled ())
                {
                    if (mathProcessor != null)
                    {
                        for (int t = 0; t < numThreads; t++)
                        {
                            if (mathProcessor[t] != null)
                            {
                                if (! mathProcessor[t].isDone ())
                                {
                                    mathProcessor[t].cancel (true);
                                }
                                mathProcessor[t] = null;
                            }
                        }
                        mathProcessor = null;
                    }
                    return null;
                }
            } // for r
            // Reached only when every worker finished normally.
            mathProcessor = null;  // clear for gc

        }
        else if(data_type == DataBuffer.TYPE_USHORT && targetInterleaved == true && darkInterleaved == true && biasInterleaved == true
                && ((BufferedImage) bias[1]).getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_USHORT)
        {
            // The target, dark and bias layouts and the bias data type are tested for this path.
            targetShorts = ((DataBufferUShort) ((BufferedImage) target[1]).getRaster().getDataBuffer()).getData();
            biasShorts = ((DataBufferUShort) ((BufferedImage) bias[1]).getRaster().getDataBuffer()).getData();
            darkShorts = ((DataBufferUShort) ((BufferedImage) dark[1]).getRaster().getDataBuffer()).getData();

            // initiate processor for each section, return when done

            BiasDarkCalibratorShortWorker mathProcessor[] = new BiasDarkCalibratorShortWorker[numThreads];

            // Same submit-then-poll scheme as the float path, with the unsigned-short worker on
            // the same row chunks.
            for (r = 0; r < numThreads; r++)
            {
                mathProcessor[r] = new BiasDarkCalibratorShortWorker(this, rows[r][0], rows[r][1]);
                AstroPixelProcessor.primaryExecutor.submit(mathProcessor[r]);
            } // for r

            for (r = 0; r < numThreads; r++)
            {
                while (!mathProcessor[r].isDone())
                {
                    try
                    {
                        Thread.sleep (1L);
                    }
                    catch (InterruptedException ignore)
                    {
                        if (mathProcessor != null)
                        {
                            for (int t = 0; t < numThreads; t++)
                            {
                                if (mathProcessor[t] != null)
                                {
                                    if (! mathProcessor[t].isDone ())
                                    {
                                        mathProcessor[t].cancel (true);
                                    }
                                    mathProcessor[t] = null;
                                }
                            }
                            mathProcessor = null;
                        }
                        return null;
                    }
                    if (r ==0)
                    {
                        this.setProgress ((int) (fractionDone * 100 + 0.94 *
                                mathProcessor[r].getProgress ()));

                    }
                } // while

                try
                {
                    mathProcessor[r].get ();
                    mathProcessor[r] = null;
                }
                catch (InterruptedException ignore)
                {
                    this.cancel (true);
                }
                catch (java.util.concurrent.ExecutionException e)
                {
                    this.cancel (true);
                }
                catch (java.util.concurrent.CancellationException e)
                {
                    this.cancel (true);
                }
                if (this.isCancelled ())
                {
                    if (mathProcessor != null)
                    {
                        for (int t = 0; t < numThreads; t++)
                        {
                            if (mathProcessor[t] != null)
                            {
                                if (! mathProcessor[t].isDone ())
                                {
                                    mathProcessor[t].cancel (true);
                                }
                                mathProcessor[t] = null;
                            }
                        }
                        mathProcessor = null;
                    }
                    return null;
                }
            } // for r
            mathProcessor = null;  // clear for gc

        }
        else
        {
            // initiate processor for each section, return when done

            BufferedImageBiasDarkWorker mathProcessor[] = new BufferedImageBiasDarkWorker[numThreads];

            // Any other data type, or any raster that is not interleaved, lands here; this path
            // leaves the array fields unset, and each worker still receives this instance and its
            // row range.
            for (r = 0; r < numThreads; r++)
            {
                mathProcessor[r] = new BufferedImageBiasDarkWorker(this, rows[r][0], rows[r][1]);
                AstroPixelProcessor.primaryExecutor.submit(mathProcessor[r]);
            } // for r

            for (r = 0; r < numThreads; r++)
            {
                while (!mathProcessor[r].isDone())
                {
                    try
                    {
                        Thread.sleep (1L);
                    }
                    catch (InterruptedException ignore)
                    {
                        if (mathProcessor != null)
                        {
                            for (int t = 0; t < numThreads; t++)
                            {
                                if (mathProcessor[t] != null)
                                {
                                    if (! mathProcessor[t].isDone ())
                                    {
                                        mathProcessor[t].cancel (true);
                                    }
                                    mathProcessor[t] = null;
                                }
                            }
                            mathProcessor = null;
                        }
                        return null;
                    }
                    if (r ==0)
                    {
                        this.setProgress ((int) (fractionDone * 100 + 0.94 *
                                mathProcessor[r].getProgress ())); // set progress display x *100 % done

                    }
                } // while

                try
                {
                    mathProcessor[r].get ();
                    mathProcessor[r] = null;
                }
                catch (InterruptedException ignore)
                {
                    this.cancel (true);
                }
                catch (java.util.concurrent.ExecutionException e)
                {
                    this.cancel (true);
                }
                catch (java.util.concurrent.CancellationException e)
                {
                    this.cancel (true);
                }
                if (this.isCancelled ())
                {
                    if (mathProcessor != null)
                    {
                        for (int t = 0; t < numThreads; t++)
                        {
                            if (mathProcessor[t] != null)
                            {
                                if (! mathProcessor[t].isDone ())
                                {
                                    mathProcessor[t].cancel (true);
                                }
                                mathProcessor[t] = null;
                            }
                        }
                        mathProcessor = null;
                    }
                    return null;
                }
            } // for r
            mathProcessor = null;  // clear for gc
        }



        // The pixel arrays are released only after a completed run; the cancel and interrupt paths
        // return before this and leave them set.
        targetFloats = null;
        darkFloats = null;
        biasFloats = null;

        targetShorts = null;
        biasShorts = null;
        darkShorts = null;

        // Progress can reach at most 5 + 0.94 * 100 = 99 from worker 0, so 100 is reported only
        // here, after every worker returned.
        this.setProgress (100);  // set progress display 100% done

        // Returns the same target array passed to the constructor, not a copy.
        return target;
    } // calibrateImages method

    /**
     * get rethrows a failure from calibrateImages as ExecutionException, which is shown in a
     * module error dialog; cancellation and interruption are ignored, and the returned array is
     * not read here.
     */
    public void done()
    {
        try
        {
            this.get ();
        }
        catch (InterruptedException ignore)
        {
        }
        catch (java.util.concurrent.ExecutionException e)
        {
            ModuleErrorDialog.showModuleError (e, new String ("BiasDarkCalibrator"));
        }
        catch (java.util.concurrent.CancellationException e)
        {
        }

    } // done method

    /**
     * Its result, target or null, becomes the value get returns once this worker ends.
     */
    protected Object doInBackground() throws Exception
    {
        return calibrateImages ();
    } // doInBackground method

} // BiasDarkCalibrator class
