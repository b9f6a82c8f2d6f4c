/*
 * Removes the pixels flagged in a byte mask from the image in images[1], in place. It picks a path
 * by raster layout. Pixel-interleaved float or unsigned-short rasters go to
 * BadPixelMapFloatCalibratorWorker or BadPixelMapShortCalibratorWorker, with floatData or
 * shortData pointing at the raster buffer. For any other raster, each band is loaded into the
 * double array corrected through DoubleChannelLoader, repaired by BadPixelMapCalibratorWorker
 * instances over row ranges, and written back with setSamples. The package-private fields form the
 * shared state those workers read. They must all be set before the first worker is created and are
 * cleared when correction ends.
 */
package com.dalrivio.dataCalibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.imageChannelReadWriteOperations.DoubleChannelLoader;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Repairs pixels flagged in a bad-pixel map by interpolating them from valid neighbours. It edits
 * the raster of images[1] in place and returns the same images array. Row ranges are spread over
 * AstroPixelProcessor.primaryExecutor, and the results are joined in worker order.
 */
public class BadPixelMapCorrector extends SwingWorker {
    /**
     * These match the mask bytes the workers test: 127 marks a pixel usable as a neighbour, and 0
     * or -1 marks a pixel to repair.
     */
    private static final byte LL = 127;
    private static final byte CL = 0;
    private static final byte HL = -1;
    private static final int SHORT_MASK = 65535;
    private Object[] images;
    private Object[] auxiliaryImages;
    private byte[] byteData;
    /**
     * Read by the workers; it must hold one byte per pixel in row-major order, since workers index
     * it as width*y + x for every band.
     */
    byte[] mask;
    short[] shortData;
    float[] floatData;
    /**
     * Holds one band as doubles, pixelCount long and indexed width*y + x; workers read neighbours
     * from it and overwrite the flagged entries.
     */
    double[] corrected;
    /**
     * Tabulated triangle weights, with kernelResolution entries per unit of distance, indexed by
     * the workers as slot*kernelResolution.
     */
    double[] kernel;
    private double kernelHalfWidth;
    double kernelResolution;
    int kernelSize;
    int kernelCenter;
    private double radius;
    int numBands;
    private int bands;
    int width;
    int height;
    private int pixelCount;

    /**
     * Only stores the references; a non-null byteData is used as the mask in place of the raster
     * of auxiliaryImages[1], and all work happens in doInBackground.
     */
    public BadPixelMapCorrector(Object[] images, Object[] auxiliaryImages, byte[] byteData) {
        super();
        this.images = images;
        this.auxiliaryImages = auxiliaryImages;
        this.byteData = byteData;
    }

    /**
     * Fills kernel with cutoff - |z| for z = -kernelHalfWidth + k/1000, and 0 where |z| is not
     * below cutoff; kernelHalfWidth must be set first. With half width 5 and cutoff 5 the array
     * has ceil(10001) = 10001 entries, with kernel[5000] = 5, kernel[4000] = 4 and kernel[0] = 0.
     */
    private void buildKernel(double cutoff) {
        this.kernelResolution = 1000.0D;
        this.kernel = new double[(int)Math.ceil((this.kernelHalfWidth * 2.0D * this.kernelResolution) + 1.0D)];
        for (int k = 0; k < this.kernel.length; ++k) {
            double z = -this.kernelHalfWidth + (k / this.kernelResolution);
            if (Math.abs(z) < cutoff) {
                this.kernel[k] = cutoff - Math.abs(z);
            } else {
                this.kernel[k] = 0.0D;
            }
        }
    }

    /**
     * Returns the same images array once every band or buffer is repaired, or null after an
     * interrupt, a cancellation or a failing loader or worker.
     */
    protected Object[] correct() {
        int step = 1;
        this.bands = 1;
        // The auxiliary mask raster must be byte-backed for this cast to work; its band count is
        // stored in bands.
        if (this.byteData != null) {
            this.mask = byteData;
        } else {
            this.mask = ((DataBufferByte) ((BufferedImage) this.auxiliaryImages[1]).getRaster().getDataBuffer()).getData();
            this.bands = ((BufferedImage) this.auxiliaryImages[1]).getRaster().getNumBands();
        }
        // Radius 5 gives ceil(10) = 10 slots, bumped to 11 so that there is a single centre slot;
        // half width and centre are then both 5.
        this.radius = 5.0D;
        this.kernelSize = (int)Math.ceil(2.0D*this.radius);
        if((this.kernelSize & 0x01) == 0) this.kernelSize++;
        this.kernelHalfWidth = (double) ((this.kernelSize - 1)/2);
        this.kernelCenter = (this.kernelSize - 1)/2;
        buildKernel(this.radius);
        if(this.isCancelled()) return null;
        // DataBuffer type codes: 4 is TYPE_FLOAT and 1 is TYPE_USHORT; the flag below is true only
        // when the raster uses a PixelInterleavedSampleModel.
        int storageType = ((BufferedImage) this.images[1]).getRaster().getDataBuffer().getDataType();
        boolean isTransparent = ((BufferedImage) this.images[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel;
        this.width = ((BufferedImage) this.images[1]).getSampleModel().getWidth();
        this.height = ((BufferedImage) this.images[1]).getSampleModel().getHeight();
        this.pixelCount = this.width * this.height;
        this.numBands = ((BufferedImage)this.images[1]).getRaster().getNumBands();
        int totalWorkers = AstroPixelProcessor.numberOfWorkers;
        // Adding 1 makes the ranges cover every row when height does not divide evenly: height
        // 1000 with 8 workers gives 126 rows each, with the last range 882 to 1008 clamped to
        // 1000. Height 10 with 8 workers gives size 2, so ranges from worker 5 on start at or past
        // 10 and do nothing.
        int workSize = this.height/totalWorkers + 1;
        int[][] workLimits = new int[totalWorkers][2];
        for(int k = 0; k<totalWorkers; k++) {
            workLimits[k][0] = k*workSize;
            workLimits[k][1] = k*workSize + workSize;
            if(workLimits[k][1] > this.height) workLimits[k][1] = this.height;
        }
        if (storageType == 4 && isTransparent) {
            // The float worker is handed the raster's own float buffer, so any change it makes
            // lands directly in images[1].
            this.floatData = ((DataBufferFloat) ((BufferedImage) this.images[1]).getRaster().getDataBuffer()).getData();
            BadPixelMapFloatCalibratorWorker[] works = new BadPixelMapFloatCalibratorWorker[totalWorkers];
            for (int k = 0; k < totalWorkers; k++) {
                works[k] = new BadPixelMapFloatCalibratorWorker(this, workLimits[k][0], workLimits[k][1]);
                AstroPixelProcessor.primaryExecutor.submit(works[k]);
            }
            // Waits for the workers in submission order, polling every millisecond; only worker 0
            // drives progress, e.g. its progress 50 gives 0.05 + 47 = 47.05, reported as 47.
            for (int k = 0; k < totalWorkers; k++) {
                while (!works[k].isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ErrorException) {
                        if (works != null) {
                            for (int m = 0; m < totalWorkers; m++) {
                                if (works[m] != null) {
                                    if (!works[m].isDone())
                                        works[m].cancel(true);
                                    works[m] = null;
                                }
                            }
                            works = null;
                        }
                        return null;
                    }
                    if(k == 0) this.setProgress((int)(0.05 + ((double)works[k].getProgress())*0.94));
                }
                // Any failure or cancellation of a worker cancels this corrector, and the check
                // that follows then cancels the remaining workers and returns null.
                try {
                    works[k].get();
                    works[k] = null;
                } catch (InterruptedException ErrorException) {
                    this.cancel(true);
                } catch (ExecutionException ErrorException) {
                    this.cancel(true);
                } catch (CancellationException ErrorException) {
                    this.cancel(true);
                }
                if (this.isCancelled()) {
                    if (works != null) {
                        for (int m = 0; m < totalWorkers; m++) {
                            if (works[m] != null) {
                                if (!works[m].isDone())
                                    works[m].cancel(true);
                                works[m] = null;
                            }
                        }
                        works = null;
                    }
                    return null;
                }
            }
            works = null;
        } else if (storageType == 1 && isTransparent) {
            // Same submit-and-join steps as the float path, with the raster's unsigned-short
            // buffer shared through shortData.
            this.shortData = ((DataBufferUShort) ((BufferedImage) this.images[1]).getRaster().getDataBuffer()).getData();
            BadPixelMapShortCalibratorWorker[] works = new BadPixelMapShortCalibratorWorker[totalWorkers];
            for (int k = 0; k < totalWorkers; k++) {
                works[k] = new BadPixelMapShortCalibratorWorker(this, workLimits[k][0], workLimits[k][1]);
                AstroPixelProcessor.primaryExecutor.submit(works[k]);
            }
            for (int k = 0; k < totalWorkers; k++) {
                while (!works[k].isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ErrorException) {
                        if (works != null) {
                            for (int m = 0; m < totalWorkers; m++) {
                                if (works[m] != null) {
                                    if (!works[m].isDone())
                                        works[m].cancel(true);
                                    works[m] = null;
                                }
                            }
                            works = null;
                        }
                        return null;
                    }
                    if(k == 0) this.setProgress((int)(0.05 + ((double)works[k].getProgress())*0.94));
                }
                try {
                    works[k].get();
                    works[k] = null;
                } catch (InterruptedException ErrorException) {
                    this.cancel(true);
                } catch (ExecutionException ErrorException) {
                    this.cancel(true);
                } catch (CancellationException ErrorException) {
                    this.cancel(true);
                }
                if (this.isCancelled()) {
                    if (works != null) {
                        for (int m = 0; m < totalWorkers; m++) {
                            if (works[m] != null) {
                                if (!works[m].isDone())
                                    works[m].cancel(true);
                                works[m] = null;
                            }
                        }
                        works = null;
                    }
                    return null;
                }
            }
            works = null;
        }
        else if(this.numBands == 1) {
            // Band 0 is loaded into a fresh double array on the executor before any worker starts,
            // because the workers read neighbours from corrected.
            this.corrected = new double[this.pixelCount];
            DoubleChannelLoader readInputChannels = new DoubleChannelLoader(0, this.corrected, this.images);
            AstroPixelProcessor.primaryExecutor.submit(readInputChannels);
            // An interrupt here cancels the loader and this corrector, but polling goes on until
            // the loader reports done; get then throws, and the cancelled check returns null.
            while(!readInputChannels.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ErrorException) {
                    readInputChannels.cancel(true);
                    this.cancel(true);
                }
            }
            try {
                // The loader's result replaces the array passed in, and the workers are created
                // only afterwards, so they see the loaded data.
                this.corrected = (double[])readInputChannels.get();
            } catch (InterruptedException ErrorException) {
                this.cancel(true);
            } catch (ExecutionException ErrorException) {
                this.cancel(true);
            } catch (CancellationException ErrorException) {
                this.cancel(true);
            }
            readInputChannels = null;
            if(this.isCancelled()) return null;
            // Workers read and write this.corrected concurrently on disjoint row ranges; the join
            // below follows the same protocol as the buffer paths.
            BadPixelMapCalibratorWorker[] works = new BadPixelMapCalibratorWorker[totalWorkers];
            for (int k = 0; k < totalWorkers; k++) {
                works[k] = new BadPixelMapCalibratorWorker(this, workLimits[k][0], workLimits[k][1]);
                AstroPixelProcessor.primaryExecutor.submit(works[k]);
            }
            for (int k = 0; k < totalWorkers; k++) {
                while (!works[k].isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ErrorException) {
                        if (works != null) {
                            for (int m = 0; m < totalWorkers; m++) {
                                if (works[m] != null) {
                                    if (!works[m].isDone())
                                        works[m].cancel(true);
                                    works[m] = null;
                                }
                            }
                            works = null;
                        }
                        return null;
                    }
                    if(k == 0) this.setProgress((int)(0.05 + ((double)works[k].getProgress())*0.94));
                }
                try {
                    works[k].get();
                    works[k] = null;
                } catch (InterruptedException ErrorException) {
                    this.cancel(true);
                } catch (ExecutionException ErrorException) {
                    this.cancel(true);
                } catch (CancellationException ErrorException) {
                    this.cancel(true);
                }
                if (this.isCancelled()) {
                    if (works != null) {
                        for (int m = 0; m < totalWorkers; m++) {
                            if (works[m] != null) {
                                if (!works[m].isDone())
                                    works[m].cancel(true);
                                works[m] = null;
                            }
                        }
                        works = null;
                    }
                    return null;
                }
            }
            // Only after every worker has finished is band 0 of the raster overwritten with the
            // repaired doubles.
            works = null;
            ((BufferedImage)this.images[1]).getRaster().setSamples(0, 0, this.width, this.height, 0, this.corrected);
            this.corrected = null;
        } else {
            // Each band is loaded, repaired and written back before the next one starts, so
            // corrected holds one band at a time, and the same per-pixel mask applies to every
            // band.
            for(int bnd = 0; bnd<this.numBands; bnd++) {
                this.corrected = new double[this.pixelCount];
                DoubleChannelLoader readInputChannels = new DoubleChannelLoader(bnd, this.corrected, this.images);
                AstroPixelProcessor.primaryExecutor.submit(readInputChannels);
                while(!readInputChannels.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ErrorException) {
                        readInputChannels.cancel(true);
                        this.cancel(true);
                    }
                }
                try {
                    this.corrected = (double[])readInputChannels.get();
                } catch (InterruptedException ErrorException) {
                    this.cancel(true);
                } catch (ExecutionException ErrorException) {
                    this.cancel(true);
                } catch (CancellationException ErrorException) {
                    this.cancel(true);
                }
                readInputChannels = null;
                if(this.isCancelled()) return null;
                BadPixelMapCalibratorWorker[] works = new BadPixelMapCalibratorWorker[totalWorkers];
                for (int k = 0; k < totalWorkers; k++) {
                    works[k] = new BadPixelMapCalibratorWorker(this, workLimits[k][0], workLimits[k][1]);
                    AstroPixelProcessor.primaryExecutor.submit(works[k]);
                }
                for (int k = 0; k < totalWorkers; k++) {
                    while (!works[k].isDone()) {
                        try { Thread.sleep(1); } catch (InterruptedException ErrorException) {
                            if (works != null) {
                                for (int m = 0; m < totalWorkers; m++) {
                                    if (works[m] != null) {
                                        if (!works[m].isDone())
                                            works[m].cancel(true);
                                        works[m] = null;
                                    }
                                }
                                works = null;
                            }
                            return null;
                        }
                        // Example: with 3 bands, band 0 and worker progress 50, the value is 0 +
                        // 50*(1/3)*0.7 + 25, about 36.67, reported as 36; band 2 at progress 100
                        // gives about 0.47 + 70 + 25, reported as 95.
                        if(k == 0) this.setProgress((int)(((double)bnd/(double)this.numBands)*0.7 + ( ((double)works[k].getProgress()) * ((bnd + 1.0) / (double)this.numBands) )*0.7 + 25.0));
                    }
                    try {
                        works[k].get();
                        works[k] = null;
                    } catch (InterruptedException ErrorException) {
                        this.cancel(true);
                    } catch (ExecutionException ErrorException) {
                        this.cancel(true);
                    } catch (CancellationException ErrorException) {
                        this.cancel(true);
                    }
                    if (this.isCancelled()) {
                        if (works != null) {
                            for (int m = 0; m < totalWorkers; m++) {
                                if (works[m] != null) {
                                    if (!works[m].isDone())
                                        works[m].cancel(true);
                                    works[m] = null;
                                }
                            }
                            works = null;
                        }
                        return null;
                    }
                }
                works = null;
                ((BufferedImage)this.images[1]).getRaster().setSamples(0, 0, this.width, this.height, bnd, this.corrected);
                this.corrected = null;
            }
        }
        // Clearing these arrays stops the corrector from holding image-sized buffers after it
        // returns; a later call to correct sets them again.
        this.corrected = null;
        this.floatData = null;
        this.shortData = null;
        this.mask = null;
        this.kernel = null;
        // Progress ends at 100 on success only; the cancelled and interrupted paths return null
        // without reaching it.
        this.setProgress(100);
        return this.images;
    }

    /**
     * Runs on the event dispatch thread; get rethrows a failure from correct, which is reported
     * through ModuleErrorDialog, while interruption and cancellation are ignored.
     */
    @Override
    public void done() {
        try {
            this.get();
        } catch (InterruptedException e) {

        } catch (ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, new String("BadPixelMapCorrector"));
        } catch (CancellationException e) {

        }
    }

    /**
     * Runs the whole correction on a background thread; the result is the images array, or null if
     * the correction stopped early.
     */
    @Override
    protected Object doInBackground() {
        return correct();
    }
}
