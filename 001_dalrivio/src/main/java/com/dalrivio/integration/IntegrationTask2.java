package com.dalrivio.integration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.fileio.FrameBuffer;
import com.dalrivio.imageLoaders.ImageFrame;

import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

public class IntegrationTask2 extends SwingWorker implements PropertyChangeListener {
    /**
     * Static and single-threaded, so work submitted from every instance runs one task at a time,
     * in submission order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(AstroPixelProcessor.threadFactory);
    /**
     * 2^8 - 1 = 255, the largest unsigned 8-bit value; it fits in a short, so the
     * double-to-int-to-short cast loses nothing.
     */
    private static final short byteMax = (short) (int) (Math.pow(2.0d, 8.0d) - 1.0d);
    /**
     * 2^29 bytes = 512 MiB.
     */
    public static final long freeMemoryAvailableForStackBuffer = 536870912;
    /**
     * 2^14 = 16384; together with maximumPixelsPerCpu (2^19 = 524288) this bounds the pixels per
     * CPU.
     */
    public static final int minimumPixelsPerCpu = 16384;
    public static final int maximumPixelsPerCpu = 524288;
    public static final int fourKiloBytes = 4096;
    /**
     * Built once when the class loads and shared by all instances; System.lineSeparator keeps the
     * breaks native to the platform.
     */
    private static final JTextArea fileMappingWarning = new JTextArea("The file system is set to Read-Only or" + System.lineSeparator() + "the OS security manager doesn't allow" + System.lineSeparator() + "Astro Pixel Processor to use file mapping" + System.lineSeparator() + System.lineSeparator() + "Please fix this issue by " + System.lineSeparator() + System.lineSeparator() + "1 - adjusting the Working Directory to a location" + System.lineSeparator() + "    where APP is allowed to write temporary files or" + System.lineSeparator() + "2 - using another file system/partition or" + System.lineSeparator() + "3 - setting the file system to Read/Write mode.");
    private ImageFrame[] frameLoaders;
    private int progress = 0;
    float[][][] frameData;
    float[][][] channelData;
    float[][] normalizationCoeffs;
    float[][][] alphaPlanes;
    float[][] auxBuffer;
    float[][] blurBuffer;
    float[][] lumaRows;
    float[][] chromaRows;
    private Object[] lncAnalysis;
    private List calculatorFutures;
    private List activeFutures;
    private float[][] buffer;
    private short[][] maskRows;
    boolean mappedFileUsed;
    private float[][] accumulator;
    private short[][] quantizedRows;
    /**
     * These image-wide statics are shared by every instance, so a value set by one task is the
     * value every other task sees.
     */
    public static FrameBuffer frameBufferA;
    public static FrameBuffer frameBufferB;
    public static FrameBuffer frameBufferC;
    public static FrameBuffer frameBufferD;
    public static FrameBuffer frameBufferE;
    public static int pixelCount = 0;
    public static int imageWidth = 0;
    public static int imageHeight = 0;
    public static int pixelCount2;
    public static int bandCount = 0;
    public static int[] bandIndices;
    public static ColorSpace colorSpace;
    public static boolean hasAlpha;
    public static boolean alphaPremultiplied;
    public static int bitDepth;
    public static ColorModel colorModel;
    private final String cacheDirectory;
    final int integrationModeIndex;
    int frameCount;
    private boolean calibrate;
    float kappaLow;
    float kappaHigh;
    boolean analysisRequested;
    int diffractionProtection;
    private String frameType;
    static String logPrefix;
    private final String rejectionFilter;
    final int channelCount;
    private String formatName;
    short[] frameWeights;
    boolean hasWeights;
    boolean flipHorizontal;
    public boolean cancelRequested;
    public boolean done;
    public long bufferBytes;
    boolean createRejectionMap;
    boolean createWeightMap;
    boolean createNormalizationMap;
    boolean localNormalization;
    int rejectionIterations;
    double[] lncOffsets;
    double[] lncScales;
    private final String lncFilterName;
    private final int bufferSize;
    double normalizationValue;
    private boolean calibrated;
    private Object[] frameInfo;
    private String errorMessage;
    private int[] dimensions;
    private double[][] frameStatistics;
    private boolean enabled;
    private Object[][] mapperHeaders;
    private boolean aborted;
    private Object[][] cacheTable;
    private double dropletSize;

    public double getScale() {
        return this.normalizationValue;
    }

    /**
     * Returns frameStatistics, not frameWeights, and hands out the array itself, so callers that
     * change it change this task's data.
     */
    public double[][] getWeights() {
        return this.frameStatistics;
    }
}
