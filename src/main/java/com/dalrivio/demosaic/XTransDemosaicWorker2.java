/*
 * Demosaics a three-sample-per-pixel X-Trans raster on a background SwingWorker thread. demosaic()
 * reads the raster geometry, sets 28 flat sample offsets for one of three accepted pattern
 * strings, and cuts the even-truncated height into overlapping row ranges. It then stores the
 * raster's backing array for its buffer type in one of five package-visible fields and submits one
 * worker per processor to a shared executor. Because each worker receives this instance, every
 * offset, stride and array field must be set before the first submit. The calling thread waits on
 * the workers in index order, forwards worker 0's progress, and cancels the rest on any
 * interruption or failure, after which done() reports errors and drops the image references.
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
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Demosaics an X-Trans raster in place, splitting rows across one ByteXTransWorker,
 * ShortXTransWorker, IntXTransWorker, FloatXTransWorker or DoubleXTransWorker per processor; each
 * gets this instance and reads its fields.
 */
public class XTransDemosaicWorker2 extends SwingWorker {
    /**
     * Each mask has every bit of its type set, so ANDing a signed element with it gives the
     * unsigned value, e.g. (byte) -1 & 0xFF = 255.
     */
    private static final short BYTE_MASK = (short) 0xFF;
    /**
     * Largest unsigned value per type: 2^8 - 1 = 255 here, 65535 for short, 4294967295 for int
     * (needs a long); float and double use 1.0.
     */
    static final short BYTE_LEVEL = (short) ((java.lang.Math.pow(2, 8*Byte.BYTES)) - 1.0);
    private static final int SHORT_MASK = 0xFFFF;
    /**
     * pow returns an exact double for these powers of two, so the cast loses nothing: 2^16 - 1 =
     * 65535.0 becomes 65535.
     */
    static final int SHORT_LEVEL = (int) ((java.lang.Math.pow(2, 8*Short.BYTES)) - 1.0);
    private static final long INTEGER_MASK = 0xFFFFFFFFL;
    /**
     * 2^32 - 1 = 4294967295 is above Integer.MAX_VALUE, which is why this level and its mask are
     * long rather than int.
     */
    static final long INTEGER_LEVEL = (long) ((java.lang.Math.pow(2, 8*Integer.BYTES)) - 1.0);
    /**
     * Floating-point samples use a top level of 1.0 instead of a bit-width maximum.
     */
    private static final float FLOAT_LEVEL = (float) 1.0;
    private static final double DOUBLE_LEVEL = 1.0;

    /**
     * Read in demosaic() for size, buffer type and backing array; done() sets it to null.
     */
    private WritableRaster raster;
    /**
     * Matched by exact String.equals against three literals in demosaic(); any other value throws
     * there.
     */
    private String pattern;

    /**
     * Only used to derive rowStride.
     */
    private int width;
    /**
     * After demosaic() this holds the even-truncated row count, which can be one less than the
     * raster's height.
     */
    int height;
    /**
     * Decides which array field is filled and which worker class is started.
     */
    private int dataType;
    /**
     * Samples per pixel in the flat array, so one pixel step to the right adds unitSize to an
     * offset.
     */
    int unitSize;
    /**
     * Samples per row, so one row step down adds rowStride to an offset.
     */
    int rowStride;

    /**
     * At most one of these arrays is set during a run, matching dataType. DataBuffer getData()
     * returns the buffer's own array, so what the workers write lands directly in the raster.
     */
    byte[] byteData;
    /**
     * Filled for both TYPE_USHORT and TYPE_SHORT buffers; the element bits are the same and only
     * the DataBuffer subclass differs.
     */
    short[] shortData;
    int[] intData;
    float[] floatData;
    double[] doubleData;

    /**
     * Flat offsets of the form column*unitSize + row*rowStride + band, with column and row in
     * 0..5. They stay 0 unless demosaic() matches the pattern.
     */
    int cfaNeighbor1 = 0;
    int cfaNeighbor2 = 0;
    int cfaNeighbor3 = 0;
    int cfaNeighbor4 = 0;
    int cfaNeighbor5 = 0;
    int cfaNeighbor6 = 0;
    int cfaNeighbor7 = 0;
    int cfaNeighbor8 = 0;
    int cfaNeighbor9 = 0;
    int cfaNeighbor10 = 0;
    int cfaNeighbor11 = 0;
    int cfaNeighbor12 = 0;
    int cfaNeighbor13 = 0;
    int cfaNeighbor14 = 0;
    int cfaNeighbor15 = 0;
    int cfaNeighbor16 = 0;
    int cfaNeighbor17 = 0;
    int cfaNeighbor18 = 0;
    int cfaNeighbor19 = 0;
    int cfaNeighbor20 = 0;
    int cfaNeighbor21 = 0;
    int cfaNeighbor22 = 0;
    int cfaNeighbor23 = 0;
    int cfaNeighbor24 = 0;
    int cfaNeighbor25 = 0;
    int cfaNeighbor26 = 0;
    int cfaNeighbor27 = 0;
    int cfaNeighbor28 = 0;

    /**
     * Only stores the two references; nothing is read or checked until demosaic(), so a bad
     * pattern or buffer type only shows up on the background thread.
     */
    public XTransDemosaicWorker2(WritableRaster raster, String pattern) {
        this.raster = raster;
        this.pattern = pattern;
    }

    /**
     * Reached only through doInBackground(), and returns null on every path, including each early
     * exit after cancellation, interruption or failure.
     */
    protected Void demosaic() {
        // A run cancelled before it starts returns here, leaving the raster and progress
        // untouched.
        if (isCancelled()) {
            return null;
        }
        // Progress starts at 1; the workers' phase is reported in the 35..95 range below.
        setProgress(1);

        // Geometry is read fresh from the raster on each run.
        width = raster.getWidth();
        height = raster.getHeight();
        // Chunking works on an even row count, so an odd last row is dropped from it; e.g. 4001
        // rows become 4000.
        if (((height % 2) == 1)) {
            height -= 1;
        }
        // The sample arrays must hold three interleaved samples per pixel, or every offset below
        // is wrong; width 6000 gives rowStride 18000.
        unitSize = 3;
        rowStride = unitSize * width;

        // A null pattern throws NullPointerException here. Neighbors 1-20 read band 1 and 21-28
        // band 2; e.g. with rowStride 18000, cfaNeighbor1 = 4*3 + 5*18000 + 1 = 90013.
        if (pattern.equals("RBGGGGBRGGGGRBGG")) {
            cfaNeighbor1 = (4 * unitSize) + ((5 * rowStride) + 1);
            cfaNeighbor2 = (0 * unitSize) + ((5 * rowStride) + 1);
            cfaNeighbor3 = (1 * unitSize) + ((5 * rowStride) + 1);
            cfaNeighbor4 = (3 * unitSize) + ((5 * rowStride) + 1);
            cfaNeighbor5 = (5 * unitSize) + ((0 * rowStride) + 1);
            cfaNeighbor6 = (2 * unitSize) + ((0 * rowStride) + 1);
            cfaNeighbor7 = (4 * unitSize) + ((1 * rowStride) + 1);
            cfaNeighbor8 = (0 * unitSize) + ((1 * rowStride) + 1);
            cfaNeighbor9 = (1 * unitSize) + ((1 * rowStride) + 1);
            cfaNeighbor10 = (3 * unitSize) + ((1 * rowStride) + 1);
            cfaNeighbor11 = (4 * unitSize) + ((2 * rowStride) + 1);
            cfaNeighbor12 = (0 * unitSize) + ((2 * rowStride) + 1);
            cfaNeighbor13 = (1 * unitSize) + ((2 * rowStride) + 1);
            cfaNeighbor14 = (3 * unitSize) + ((2 * rowStride) + 1);
            cfaNeighbor15 = (5 * unitSize) + ((3 * rowStride) + 1);
            cfaNeighbor16 = (2 * unitSize) + ((3 * rowStride) + 1);
            cfaNeighbor17 = (4 * unitSize) + ((4 * rowStride) + 1);
            cfaNeighbor18 = (0 * unitSize) + ((4 * rowStride) + 1);
            cfaNeighbor19 = (1 * unitSize) + ((4 * rowStride) + 1);
            cfaNeighbor20 = (3 * unitSize) + ((4 * rowStride) + 1);
            cfaNeighbor21 = (5 * unitSize) + ((5 * rowStride) + 2);
            cfaNeighbor22 = (1 * unitSize) + ((0 * rowStride) + 2);
            cfaNeighbor23 = (3 * unitSize) + ((0 * rowStride) + 2);
            cfaNeighbor24 = (5 * unitSize) + ((1 * rowStride) + 2);
            cfaNeighbor25 = (2 * unitSize) + ((2 * rowStride) + 2);
            cfaNeighbor26 = (4 * unitSize) + ((3 * rowStride) + 2);
            cfaNeighbor27 = (0 * unitSize) + ((3 * rowStride) + 2);
            cfaNeighbor28 = (2 * unitSize) + ((4 * rowStride) + 2);
        } else if (pattern.equals("GBRGGBGRBGGRGBRG")) {
            // Column 0, row 0 reduces to the band index alone, so this slot is just 1.
            cfaNeighbor1 = 1;
            cfaNeighbor2 = (2 * unitSize) + 1;
            cfaNeighbor3 = (3 * unitSize) + 1;
            cfaNeighbor4 = (5 * unitSize) + 1;
            cfaNeighbor5 = (1 * unitSize) + ((1 * rowStride) + 1);
            cfaNeighbor6 = (4 * unitSize) + ((1 * rowStride) + 1);
            cfaNeighbor7 = (0 * unitSize) + ((2 * rowStride) + 1);
            cfaNeighbor8 = (2 * unitSize) + ((2 * rowStride) + 1);
            cfaNeighbor9 = (3 * unitSize) + ((2 * rowStride) + 1);
            cfaNeighbor10 = (5 * unitSize) + ((2 * rowStride) + 1);
            cfaNeighbor11 = (0 * unitSize) + ((3 * rowStride) + 1);
            cfaNeighbor12 = (2 * unitSize) + ((3 * rowStride) + 1);
            cfaNeighbor13 = (3 * unitSize) + ((3 * rowStride) + 1);
            cfaNeighbor14 = (5 * unitSize) + ((3 * rowStride) + 1);
            cfaNeighbor15 = (1 * unitSize) + ((4 * rowStride) + 1);
            cfaNeighbor16 = (4 * unitSize) + ((4 * rowStride) + 1);
            cfaNeighbor17 = (0 * unitSize) + ((5 * rowStride) + 1);
            cfaNeighbor18 = (2 * unitSize) + ((5 * rowStride) + 1);
            cfaNeighbor19 = (3 * unitSize) + ((5 * rowStride) + 1);
            cfaNeighbor20 = (5 * unitSize) + ((5 * rowStride) + 1);
            cfaNeighbor21 = (1 * unitSize) + ((0 * rowStride) + 2);
            cfaNeighbor22 = (3 * unitSize) + ((1 * rowStride) + 2);
            cfaNeighbor23 = (5 * unitSize) + ((1 * rowStride) + 2);
            cfaNeighbor24 = (1 * unitSize) + ((2 * rowStride) + 2);
            cfaNeighbor25 = (4 * unitSize) + ((3 * rowStride) + 2);
            cfaNeighbor26 = (0 * unitSize) + ((4 * rowStride) + 2);
            cfaNeighbor27 = (2 * unitSize) + ((4 * rowStride) + 2);
            cfaNeighbor28 = (4 * unitSize) + ((5 * rowStride) + 2);
        } else if (pattern.equals("GGGGBRGGGGRBGGGG")) {
            // The columns match the first pattern's, and each row index is one less modulo 6: row
            // 5 there is row 4 here and row 0 there is row 5 here, e.g. cfaNeighbor5 moves from
            // (5, 0) to (5, 5).
            cfaNeighbor1 = ((4 * unitSize) + (4 * rowStride)) + 1;
            cfaNeighbor2 = ((0 * unitSize) + (4 * rowStride)) + 1;
            cfaNeighbor3 = (1 * unitSize) + ((4 * rowStride) + 1);
            cfaNeighbor4 = (3 * unitSize) + ((4 * rowStride) + 1);
            cfaNeighbor5 = (5 * unitSize) + ((5 * rowStride) + 1);
            cfaNeighbor6 = (2 * unitSize) + ((5 * rowStride) + 1);
            cfaNeighbor7 = (4 * unitSize) + ((0 * rowStride) + 1);
            cfaNeighbor8 = (0 * unitSize) + ((0 * rowStride) + 1);
            cfaNeighbor9 = (1 * unitSize) + ((0 * rowStride) + 1);
            cfaNeighbor10 = (3 * unitSize) + ((0 * rowStride) + 1);
            cfaNeighbor11 = (4 * unitSize) + ((1 * rowStride) + 1);
            cfaNeighbor12 = (0 * unitSize) + ((1 * rowStride) + 1);
            cfaNeighbor13 = (1 * unitSize) + ((1 * rowStride) + 1);
            cfaNeighbor14 = (3 * unitSize) + ((1 * rowStride) + 1);
            cfaNeighbor15 = (5 * unitSize) + ((2 * rowStride) + 1);
            cfaNeighbor16 = (2 * unitSize) + ((2 * rowStride) + 1);
            cfaNeighbor17 = (4 * unitSize) + ((3 * rowStride) + 1);
            cfaNeighbor18 = (0 * unitSize) + ((3 * rowStride) + 1);
            cfaNeighbor19 = (1 * unitSize) + ((3 * rowStride) + 1);
            cfaNeighbor20 = (3 * unitSize) + ((3 * rowStride) + 1);
            cfaNeighbor21 = (5 * unitSize) + ((4 * rowStride) + 2);
            cfaNeighbor22 = (1 * unitSize) + ((5 * rowStride) + 2);
            cfaNeighbor23 = (3 * unitSize) + ((5 * rowStride) + 2);
            cfaNeighbor24 = (5 * unitSize) + ((0 * rowStride) + 2);
            cfaNeighbor25 = (2 * unitSize) + ((1 * rowStride) + 2);
            cfaNeighbor26 = (4 * unitSize) + ((2 * rowStride) + 2);
            cfaNeighbor27 = (0 * unitSize) + ((2 * rowStride) + 2);
            cfaNeighbor28 = (2 * unitSize) + ((3 * rowStride) + 2);
        } else {
            // Thrown before any array is taken or any worker started. It leaves doInBackground(),
            // so get() in done() sees it wrapped in an ExecutionException and the dialog is shown.
            throw new IllegalArgumentException("Unsupported XTrans CFA pattern: " + pattern);
        }

        // Read only after a pattern matched, so an unsupported pattern never reaches the buffer
        // branches.
        dataType = raster.getDataBuffer().getDataType();
        //For row-wise cache efficiency, send rows to be worked on
        final int numProcessors = AstroPixelProcessor.noProcAvailable;
        // Rows per worker, rounded up to a multiple of 6 so each chunk starts on the same phase of
        // the 6-row offset tile; e.g. 4000 rows on 8 processors: 4000/8 + 1 = 501, plus 3 gives
        // 504.
        int dataAmount = ((height / numProcessors) + 1);
        // Needs at least one processor, since the row division above throws ArithmeticException at
        // zero. Another trace: 4000 rows on 7 processors gives 571 + 1 = 572, remainder 2, so 4 is
        // added to make 576.
        if (dataAmount % (2 * 3) != 0) {
            dataAmount += (2*3) - dataAmount % (2 * 3);
        }
        // One start and stop pair per worker, passed through each worker's constructor.
        int[][] yz = new int[numProcessors][2];
        // y is start, z is stop
        for (int i = 0; i < numProcessors; i++) {
            // Ranges are widened by 6 rows on each side, so neighbouring chunks overlap. With 504
            // rows per chunk the first range starts at -6 and the last can stop past height (8*504
            // + 6 = 4038 > 4000); nothing here clips them.
            yz[i][0] = (i * dataAmount) - (2 * 3);
            // Neighbouring ranges share 12 rows: with 504 rows per chunk, chunk 0 stops at 510 and
            // chunk 1 starts at 498.
            yz[i][1] = ((i + 1) * dataAmount) + (2 * 3);
        }

        // Each branch below repeats one submit, wait and cancel sequence for a single element
        // type; only the array field, the worker class and the dialog name differ.
        if (dataType == DataBuffer.TYPE_BYTE) {
            // Taken before any worker is built, since workers read byteData from this instance.
            byteData = ((DataBufferByte) raster.getDataBuffer()).getData();

            // Workers go to the shared executor, so they may start and finish in any order; the
            // loop below still waits for them in index order.
            ByteXTransWorker[] rw = new ByteXTransWorker[numProcessors];
            for (int i = 0; i < numProcessors; i++) {
                // Passing this instance is how the worker sees the offsets, rowStride, height and
                // the array field set above.
                rw[i]
                        = new ByteXTransWorker(this, yz[i][0], yz[i][1]);
                AstroPixelProcessor.primaryExecutor.submit(rw[i]);
            }

            for (int i = 0; i < numProcessors; i++) {
                // Polls every millisecond instead of blocking in get(), so progress can be updated
                // while waiting.
                while (!rw[i].isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException err) {
                        // Interrupted while waiting: every unfinished worker is cancelled and the
                        // method returns without reaching progress 100.
                        if (rw != null) {
                            for (int t = 0; t < numProcessors; t++) {
                                if (rw[t] != null) {
                                    if (rw[t].isDone() == false) {
                                        // With true, a worker that is already running is also
                                        // interrupted rather than only marked cancelled.
                                        rw[t].cancel(true);
                                    }
                                    // Cleared slots are skipped by any later pass over the array.
                                    rw[t] = null;
                                }
                            }
                            rw = null;
                        }
                        return null;
                    }
                    if (i == 0) {
                        // Only worker 0 reports progress, mapped from 0..100 to 35..95; e.g. 50
                        // gives 65.
                        setProgress((int) (rw[i].getProgress() * .60 + 35));
                    }
                }
                try {
                    // get() rethrows a worker failure. An ExecutionException shows the error
                    // dialog under the given name; any failure cancels this worker.
                    rw[i].get();
                    // A finished slot is cleared so the cancel pass below leaves it alone.
                    rw[i] = null;
                } catch (InterruptedException err) {
                    // An interrupt of this thread during get() is treated as cancelling the whole
                    // run.
                    cancel(true);
                } catch (ExecutionException err) {
                    ModuleErrorDialog.showModuleError(err, new String("ByteHaXTransDemosaicWorker"));
                    cancel(true);
                } catch (java.util.concurrent.CancellationException err) {
                    // A worker cancelled from elsewhere also cancels this run, and with it the
                    // remaining workers.
                    cancel(true);
                }
                // After a failure or outside cancel, the remaining workers are cancelled too, so
                // none keeps writing into the raster.
                if (isCancelled()) {
                    if (rw != null) {
                        for (int t = 0; t < numProcessors; t++) {
                            if (rw[t] != null) {
                                if (rw[t].isDone() == false) {
                                    rw[t].cancel(true);
                                }
                                rw[t] = null;
                            }
                        }
                        rw = null;
                    }
                    return null;
                }
            }
            // Reached only when every byte worker's get() returned normally.
            rw = null;
        } else if (dataType == DataBuffer.TYPE_USHORT | dataType == DataBuffer.TYPE_SHORT) {
            if (dataType == DataBuffer.TYPE_USHORT) {
                shortData = ((DataBufferUShort) raster.getDataBuffer()).getData();
            } else if (dataType == DataBuffer.TYPE_SHORT) {
                shortData = ((DataBufferShort) raster.getDataBuffer()).getData();
            }

            // Same sequence as the byte branch, with the short array and worker class.
            ShortXTransWorker[] rw = new ShortXTransWorker[numProcessors];
            for (int i = 0; i < numProcessors; i++) {
                rw[i]
                        = new ShortXTransWorker(this, yz[i][0], yz[i][1]);
                AstroPixelProcessor.primaryExecutor.submit(rw[i]);
            }

            for (int i = 0; i < numProcessors; i++) {
                while (!rw[i].isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException err) {
                        if (rw != null) {
                            for (int t = 0; t < numProcessors; t++) {
                                if (rw[t] != null) {
                                    if (rw[t].isDone() == false) {
                                        rw[t].cancel(true);
                                    }
                                    rw[t] = null;
                                }
                            }
                            rw = null;
                        }
                        return null;
                    }
                    // Once worker 0 is done, progress stays at its last value while the later
                    // workers are awaited.
                    if (i == 0) {
                        setProgress((int) (rw[i].getProgress() * .60 + 35));
                    }
                }
                try {
                    rw[i].get();
                    rw[i] = null;
                } catch (InterruptedException err) {
                    cancel(true);
                } catch (ExecutionException err) {
                    // The dialog name tells which element-type branch failed.
                    ModuleErrorDialog.showModuleError(err, new String("ShortHaXTransDemosaicWorker"));
                    cancel(true);
                } catch (java.util.concurrent.CancellationException err) {
                    cancel(true);
                }
                if (isCancelled()) {
                    if (rw != null) {
                        for (int t = 0; t < numProcessors; t++) {
                            if (rw[t] != null) {
                                if (rw[t].isDone() == false) {
                                    rw[t].cancel(true);
                                }
                                rw[t] = null;
                            }
                        }
                        rw = null;
                    }
                    return null;
                }
            }
            rw = null;
        } else if (dataType == DataBuffer.TYPE_INT) {
            // 32-bit integer buffers follow the same sequence with the int array and worker class.
            intData = ((DataBufferInt) raster.getDataBuffer()).getData();

            IntXTransWorker[] rw = new IntXTransWorker[numProcessors];
            for (int i = 0; i < numProcessors; i++) {
                rw[i]
                        = new IntXTransWorker(this, yz[i][0], yz[i][1]);
                AstroPixelProcessor.primaryExecutor.submit(rw[i]);
            }

            for (int i = 0; i < numProcessors; i++) {
                while (!rw[i].isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException err) {
                        if (rw != null) {
                            for (int t = 0; t < numProcessors; t++) {
                                if (rw[t] != null) {
                                    if (rw[t].isDone() == false) {
                                        rw[t].cancel(true);
                                    }
                                    rw[t] = null;
                                }
                            }
                            rw = null;
                        }
                        return null;
                    }
                    if (i == 0) {
                        setProgress((int) (rw[i].getProgress() * .60 + 35));
                    }
                }
                try {
                    rw[i].get();
                    rw[i] = null;
                } catch (InterruptedException err) {
                    cancel(true);
                } catch (ExecutionException err) {
                    ModuleErrorDialog.showModuleError(err, new String("IntegerHaXTransDemosaicWorker"));
                    cancel(true);
                } catch (java.util.concurrent.CancellationException err) {
                    cancel(true);
                }
                if (isCancelled()) {
                    if (rw != null) {
                        for (int t = 0; t < numProcessors; t++) {
                            if (rw[t] != null) {
                                if (rw[t].isDone() == false) {
                                    rw[t].cancel(true);
                                }
                                rw[t] = null;
                            }
                        }
                        rw = null;
                    }
                    return null;
                }
            }
            rw = null;
        } else if (dataType == DataBuffer.TYPE_FLOAT) {
            // Float buffers follow the same sequence with the float array and worker class.
            floatData = ((DataBufferFloat) raster.getDataBuffer()).getData();

            FloatXTransWorker[] rw = new FloatXTransWorker[numProcessors];
            for (int i = 0; i < numProcessors; i++) {
                rw[i]
                        = new FloatXTransWorker(this, yz[i][0], yz[i][1]);
                AstroPixelProcessor.primaryExecutor.submit(rw[i]);
            }

            for (int i = 0; i < numProcessors; i++) {
                while (!rw[i].isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException err) {
                        if (rw != null) {
                            for (int t = 0; t < numProcessors; t++) {
                                if (rw[t] != null) {
                                    if (rw[t].isDone() == false) {
                                        rw[t].cancel(true);
                                    }
                                    rw[t] = null;
                                }
                            }
                            rw = null;
                        }
                        return null;
                    }
                    if (i == 0) {
                        setProgress((int) (rw[i].getProgress() * .60 + 35));
                    }
                }
                try {
                    rw[i].get();
                    rw[i] = null;
                } catch (InterruptedException err) {
                    cancel(true);
                } catch (ExecutionException err) {
                    ModuleErrorDialog.showModuleError(err, new String("FloatHaXTransDemosaicWorker"));
                    cancel(true);
                } catch (java.util.concurrent.CancellationException err) {
                    cancel(true);
                }
                if (isCancelled()) {
                    if (rw != null) {
                        for (int t = 0; t < numProcessors; t++) {
                            if (rw[t] != null) {
                                if (rw[t].isDone() == false) {
                                    rw[t].cancel(true);
                                }
                                rw[t] = null;
                            }
                        }
                        rw = null;
                    }
                    return null;
                }
            }
            rw = null;
        } else if (dataType == DataBuffer.TYPE_DOUBLE) {
            // Double buffers follow the same sequence with the double array and worker class.
            doubleData = ((DataBufferDouble) raster.getDataBuffer()).getData();

            DoubleXTransWorker[] rw = new DoubleXTransWorker[numProcessors];
            for (int i = 0; i < numProcessors; i++) {
                rw[i]
                        = new DoubleXTransWorker(this, yz[i][0], yz[i][1]);
                AstroPixelProcessor.primaryExecutor.submit(rw[i]);
            }

            for (int i = 0; i < numProcessors; i++) {
                while (!rw[i].isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException err) {
                        if (rw != null) {
                            for (int t = 0; t < numProcessors; t++) {
                                if (rw[t] != null) {
                                    if (rw[t].isDone() == false) {
                                        rw[t].cancel(true);
                                    }
                                    rw[t] = null;
                                }
                            }
                            rw = null;
                        }
                        return null;
                    }
                    if (i == 0) {
                        setProgress((int) (rw[i].getProgress() * .60 + 35));
                    }
                }
                try {
                    rw[i].get();
                    rw[i] = null;
                } catch (InterruptedException err) {
                    cancel(true);
                } catch (ExecutionException err) {
                    ModuleErrorDialog.showModuleError(err, new String("DoubleHaXTransDemosaicWorker"));
                    cancel(true);
                } catch (java.util.concurrent.CancellationException err) {
                    cancel(true);
                }
                if (isCancelled()) {
                    if (rw != null) {
                        for (int t = 0; t < numProcessors; t++) {
                            if (rw[t] != null) {
                                if (rw[t].isDone() == false) {
                                    rw[t].cancel(true);
                                }
                                rw[t] = null;
                            }
                        }
                        rw = null;
                    }
                    return null;
                }
            }
            rw = null;
        } else {
            // Any other buffer type starts no workers and ends the run cancelled.
            cancel(true);
        }
        // Reached cancelled only from the unsupported-type branch or a cancel that arrived after
        // the last check in the loop; either way progress stays below 100.
        if (isCancelled()) {
            return null;
        }
        // Drops the references to the raster's sample array once all workers have finished; done()
        // repeats this for runs that returned early.
        byteData = null;
        shortData = null;
        intData = null;
        floatData = null;
        doubleData = null;
        // A cancel arriving between the two checks still keeps progress below 100.
        if (isCancelled()) {
            return null;
        }
        // Set only when every worker's get() returned normally and no cancel was seen.
        setProgress(100);
        return null;
    }

    @Override
    public void done() {
        // get() here only collects the outcome: a cancelled run throws CancellationException and
        // an interrupt throws InterruptedException, both ignored, while an exception from
        // demosaic() arrives as an ExecutionException and is shown in the dialog.
        try {
            get();
        } catch (InterruptedException err) {
        } catch (ExecutionException err) {
            ModuleErrorDialog.showModuleError(err, new String("DemosaicBilinearXtrans"));
        } catch (java.util.concurrent.CancellationException err) {
        }
        // Released on every outcome so the finished worker holds no image data.
        raster = null;
        pattern = null;
        shortData = null;
        byteData = null;
        intData = null;
        floatData = null;
        doubleData = null;
    }

    /**
     * Limits val to 0..maxVal, then narrows. With maxVal 255 the top value comes out as (byte) -1;
     * e.g. 300 gives -1 and -5 gives 0.
     */
    private static byte clampToByte(int val, short maxVal) {
        if (val > maxVal) {
            val = maxVal;
        }
        // Checked after the upper bound, so for any maxVal of zero or more the value ends in
        // 0..maxVal.
        if (val < 0) {
            val = 0;
        }
        // The cast keeps the low 8 bits, so 128..255 are stored as negative bytes; e.g. 200
        // becomes -56.
        return (byte) val;
    }

    /**
     * Same rule for 16 bits: 70000 is clamped to 65535 and stored as (short) -1.
     */
    private static short clampToShort(int val, int maxVal) {
        if (val > maxVal) {
            val = maxVal;
        }
        if (val < 0) {
            val = 0;
        }
        // The cast keeps the low 16 bits; e.g. 40000 becomes -25536.
        return (short) val;
    }

    /**
     * With maxVal 4294967295 the top value is stored as (int) -1; read it back masked with
     * 0xFFFFFFFFL.
     */
    private static int clampToInt(long val, long maxVal) {
        // The comparison runs in long, so values up to 4294967295 pass the clamp before the cast
        // wraps them; e.g. 3000000000 becomes -1294967296.
        if (val > maxVal) {
            val = maxVal;
        }
        if (val < 0) {
            val = 0;
        }
        return (int) val;
    }

    /**
     * NaN fails both comparisons and is returned unchanged.
     */
    private static float clampToFloat(float val, double maxVal) {
        // val is widened to double for the comparison; with FLOAT_LEVEL 1.0, 1.5f comes back as
        // 1.0f.
        if (val > maxVal) {
            val = (float) maxVal;
        }
        // -0.0f is not less than 0.0, so it comes back as -0.0f.
        if (val < 0.0) {
            val = 0;
        }
        return val;
    }

    /**
     * As for float: limits to 0..maxVal, and NaN passes through unchanged.
     */
    private static double clampToDouble(double val, double maxVal) {
        // Positive infinity becomes maxVal and negative infinity becomes 0.
        if (val > maxVal) {
            val = maxVal;
        }
        if (val < 0.0) {
            val = 0;
        }
        return val;
    }

    /**
     * A SwingWorker instance runs only once, so each raster needs a new instance of this class.
     */
    @Override
    protected Object doInBackground() {
        // Runs on a background thread; the result is always null, and outcomes are seen through
        // cancellation and progress.
        return demosaic();
    }
}
