package com.dalrivio.integration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.io.MemoryToFileMapper;
import com.dalrivio.imageLoaders.FrameLoader;
import com.dalrivio.progresslistener.ProgressReporter;
import com.dalrivio.statistics.sort.FloatBlockSort;
import com.dalrivio.statistics.sort.KeyValueCombinedHistogramSorter;
import com.dalrivio.statistics.sort.TripleArrayCombinedHistogramSorter;

import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import javax.swing.JTextArea;

public class IntegrationTask implements Callable {

    private boolean cancelled;
    /**
     * A single single-thread executor is shared by every task, so jobs submitted to it run one at
     * a time in submission order.
     */
    private static final ExecutorService executor;

    public final ProgressReporter progressListener;

    // 512 MiB
    public static final long freeMemoryAvailableForStackBuffer;
    public static final int minimumPixelsPerCpu, maximumPixelsPerCpu, fourKiloBytes;

    static {
        executor = Executors.newSingleThreadExecutor(AstroPixelProcessor.threadFactory);
        // Bounds on each CPU's pixel share: 16,384 = 2^14 and 524,288 = 2^19, a 32-fold range.
        minimumPixelsPerCpu = 16_384;
        maximumPixelsPerCpu = 524_288;
        fourKiloBytes = 4_096;
        // 512 × 1,024 × 1,024 bytes, written as a long literal.
        freeMemoryAvailableForStackBuffer = 536_870_912L;
    }

    /**
     * Built once and shared by all tasks, since the field is static.
     */
    private final static JTextArea readOnlyWarning = new JTextArea(
            "The file system is set to Read-Only or" + System.lineSeparator() +
            "the OS security manager doesn't allow" + System.lineSeparator() +
            "Astro Pixel Processor to use file mapping" + System.lineSeparator() + System.lineSeparator() +
            "Please fix this issue by " + System.lineSeparator() + System.lineSeparator() +
            "1 - adjusting the Working Directory to a location" + System.lineSeparator() +
            "    where APP is allowed to write temporary files or" + System.lineSeparator() +
            "2 - using another file system/partition or" + System.lineSeparator() +
            "3 - setting the file system to Read/Write mode.");


    private final FrameLoader[] frameLoaders;
    private final Future[] frameLoadFutures;
    private int progress;
    float[][] frameBuffer;
    float[][] targetRows;
    float[][] scratchA, kernelRows, outputRows, bufferRows;
    /**
     * 2^8 - 1 = 255, the largest unsigned 8-bit value. It is held in a short because Java's signed
     * byte only reaches 127.
     */
    private static final short byteMax = (short)(Math.pow(2, 8) - 1);
    float[][] sampleBuffers;
    private Object[] lncResults;

    private Future[] pendingTasks;

    private FloatBlockSort[] primarySorters;
    private KeyValueCombinedHistogramSorter[] secondarySorters;
    private TripleArrayCombinedHistogramSorter[] sortColumns;
    private float[][] luminanceRows, alphaRows, chromaRows;

    private Future[] channelFutures;
    private float[][] frameWindow;
    private short[][] frameWindowWeights;
    boolean aborted;
    private float[][] blendRows;
    private short[][] frameWindowRawWeights;

    /**
     * These mappers are static and shared by every task. The cleanup methods close and null the
     * integration and sharedBufferE mappers for all tasks at once.
     */
    public static MemoryToFileMapper rejectionFileMapper;
    public static MemoryToFileMapper sharedBufferB;
    public static MemoryToFileMapper normalizationFileMapper;
    public static MemoryToFileMapper integrationFileMapper;
    public static MemoryToFileMapper sharedBufferE;

    public static int activeTasks = 0;
    public static int completedTasks = 0;
    public static int failedTasks = 0;
    public static int pixelsPerChannel;
    public static int channelCount = 0;
    public static int[] bandIndices;
    public static ColorSpace colorSpace;
    public static boolean hasAlpha, alphaPremultiplied;
    public static int threadCount;
    public static ColorModel colorModel;

    final int integrationModeIndex;
    final int frameCount;
    private final boolean hasDrizzle;
    final float sigmaLow, sigmaHigh;
    final boolean gammaCorrect;
    final int sigmaMode;
    private final String projectionLabel;
    static String frameLabel;
    final int rejectMethod;
    private final String outputPath;
    short[] frameWeights;
    boolean dithered;
    final boolean forceCfa;
    public boolean showStatus, showProgress;
    public long bufferBytes;
    final boolean createRejectionMap, createWeightMap, antiAlias;
    boolean localNormalization;
    final int localNormalizationScale;

    double[] timings;
    double[] weights;
    private final String lncLabel;
    private final int lncWindowSize;
    double elapsedTime;
    private final boolean keepFiles;
    private final Object[] frameInfo;
    private final String projectionName;
    private int[] dimensions;

    private double[][] centroidCoords;
    private final boolean previewOnly;
    private final Object[][] metadata;
    private final boolean hasAlpha2;
    private final Object[][] paramsB;
    private final double flux;


    /**
     * The null check before each close makes a repeated cleanup call harmless. With keepFiles set,
     * both mapped files stay open. The rejection, sharedBufferB and normalization mappers are
     * never touched here.
     */
    private void cleanupAfterCancel() {
        if(!keepFiles) {
            if(IntegrationTask.integrationFileMapper != null) {
                IntegrationTask.integrationFileMapper.close();
                IntegrationTask.integrationFileMapper = null;
            }

            if(IntegrationTask.sharedBufferE != null) {
                IntegrationTask.sharedBufferE.close();
                IntegrationTask.sharedBufferE = null;
            }
        }

        releaseLoaders();
        cancelFutures();

        releaseSorters();

        // Dropping these references lets the large arrays be garbage collected while the task
        // object itself is still reachable.
        this.frameWeights = null;
        this.dimensions = null;
        this.timings = null;
        this.weights = null;
        this.frameWindow = null;


        this.luminanceRows = null;
        this.alphaRows = null;
        this.chromaRows = null;
        this.blendRows = null;

        this.frameWindowRawWeights = null;
        this.frameWindowWeights = null;
        this.frameBuffer = null;
        this.targetRows = null;
        this.scratchA = null;
        this.kernelRows = null;
        this.outputRows = null;
        this.bufferRows = null;
        this.sampleBuffers = null;
        this.lncResults = null;

        // frameLabel is static, so the message carries whatever label any task set last.
        ConsolePanel.writeLine(IntegrationTask.frameLabel + " integration task was cancelled");
    }

    /**
     * Same release steps as after a cancel, but this path also nulls the three sorter arrays.
     */
    private void cleanupAfterFinish() {
        if(!keepFiles) {
            if(IntegrationTask.integrationFileMapper != null) {
                IntegrationTask.integrationFileMapper.close();
                IntegrationTask.integrationFileMapper = null;
            }

            if(IntegrationTask.sharedBufferE != null) {
                IntegrationTask.sharedBufferE.close();
                IntegrationTask.sharedBufferE = null;
            }
        }

        releaseLoaders();
        cancelFutures();
        releaseSorters();

        this.frameWeights = null;
        this.dimensions = null;
        this.timings = null;
        this.weights = null;
        this.frameWindow = null;

        this.primarySorters = null;
        this.secondarySorters = null;
        this.sortColumns = null;

        this.luminanceRows = null;
        this.alphaRows = null;
        this.chromaRows = null;
        this.blendRows = null;

        this.frameWindowRawWeights = null;
        this.frameWindowWeights = null;
        this.frameBuffer = null;
        this.targetRows = null;
        this.scratchA = null;
        this.kernelRows = null;
        this.outputRows = null;
        this.bufferRows = null;
        this.sampleBuffers = null;
        this.lncResults = null;

        ConsolePanel.writeLine(IntegrationTask.frameLabel + " integration task finished");
    }

    public double getElapsedTime() {
        return this.elapsedTime;
    }

    /**
     * Returns the field itself, not a copy, so callers share this task's array. It is null if it
     * was never assigned.
     */
    public double[][] getResultMatrix() {
        return this.centroidCoords;
    }


}
