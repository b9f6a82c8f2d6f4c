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
import console.ConsoleDispatcher;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.imageLoaders.BayerCropBounds;
import java.beans.PropertyChangeEvent;
import java.util.Iterator;
import java.util.concurrent.Future;
import com.dalrivio.deepSky.MainPanel;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.exceptionHandlers.WarningDialog;
import com.dalrivio.imageChannelReadWriteOperations.ByteChannelLoader;
import com.dalrivio.imageChannelReadWriteOperations.FloatChannelLoader;
import com.dalrivio.imageChannelReadWriteOperations.IntChannelLoader;
import com.dalrivio.imageChannelReadWriteOperations.ShortChannelLoader;
import com.dalrivio.localNormalizationCorrection.LncPixelCorrector;
import com.dalrivio.statistics.Statistics;
import com.dalrivio.tools.PowerUtil;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import javax.swing.JOptionPane;
import nom.tam.fits.Header;



/**
 * Raw SwingWorker: doInBackground() hands back the Object[] built by integrate(), or null after
 * any early stop, and done() retrieves it through get(). As a PropertyChangeListener it can mirror
 * the worker's progress on the shared progress bar. Per-run settings and working arrays are
 * instance fields, while image geometry, colour model parts and the five FrameBuffers are static
 * and therefore hold the values of the most recent run of any instance.
 */
public class IntegrationTask2 extends SwingWorker implements PropertyChangeListener {
    /**
     * One static single-thread executor shared by every instance: channel loaders, WeightRowWorker
     * tasks and PixelReader tasks submitted to it run strictly one after another. During the
     * passes this is what limits reading to one reader at a time, with at most one more waiting in
     * its queue.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(AstroPixelProcessor.threadFactory);
    /**
     * (2^8 − 1) narrowed to short, i.e. 255; the upper clamp used by toByte and toScaledByte
     * before they narrow to byte.
     */
    private static final short byteMax = (short) (int) (Math.pow(2.0d, 8.0d) - 1.0d);
    /**
     * 512 MiB (2^29 bytes). integrate() caps the integration buffer with a literal of the same
     * value (bufferLimit), so changing this constant alone does not change the cap.
     */
    public static final long freeMemoryAvailableForStackBuffer = 536870912;
    /**
     * Lower bound of pixels per thread in one pass (2^14). integrate() applies the same value as a
     * literal when it raises pixelsPerPass to at least tasks × 16384.
     */
    public static final int minimumPixelsPerCpu = 16384;
    /**
     * Upper bound of pixels per thread in one pass (2^19). integrate() uses the same value as a
     * literal, both to compute maxTotalPixels and to clamp pixelsPerPass to tasks × 524288.
     */
    public static final int maximumPixelsPerCpu = 524288;
    /**
     * Granularity of the pass size: pixelsPerPass is rounded down to a multiple of tasks × 4096,
     * so every thread's chunk is a whole multiple of 4096 pixels.
     */
    public static final int fourKiloBytes = 4096;
    /**
     * Shown through WarningDialog whenever a FrameBuffer reports mapped == false; the task then
     * cancels itself and returns null.
     */
    private static final JTextArea fileMappingWarning = new JTextArea("The file system is set to Read-Only or" + System.lineSeparator() + "the OS security manager doesn't allow" + System.lineSeparator() + "Astro Pixel Processor to use file mapping" + System.lineSeparator() + System.lineSeparator() + "Please fix this issue by " + System.lineSeparator() + System.lineSeparator() + "1 - adjusting the Working Directory to a location" + System.lineSeparator() + "    where APP is allowed to write temporary files or" + System.lineSeparator() + "2 - using another file system/partition or" + System.lineSeparator() + "3 - setting the file system to Read/Write mode.");
    /**
     * One loader per frame, index 0 being the first frame. Each is submitted to the primary
     * executor, polled with isDone(), read with get() and then set to null so its output can be
     * collected; the whole array is dropped after the loading loop.
     */
    private ImageFrame[] frameLoaders;
    /**
     * Percentage last sent through setProgress during the passes. The formula there keeps it
     * between 25 and about 95, leaving 98 and 100 for the end of integrate().
     */
    private int progress = 0;
    /**
     * Scratch arrays for weighted integration, indexed by task first: frameData and alphaPlanes
     * are [tasks][frameCount][2], channelData is [tasks][frameCount][4] and normalizationCoeffs is
     * [tasks][4]. integrate() allocates them per data-type branch and nulls them after the passes;
     * nothing else in this class reads them.
     */
    float[][][] frameData;
    float[][][] channelData;
    float[][] normalizationCoeffs;
    float[][][] alphaPlanes;
    /**
     * Scratch rows for unweighted integration, each [tasks][frameCount]; in that case
     * normalizationCoeffs is [tasks][3] instead of [tasks][4].
     */
    float[][] auxBuffer;
    float[][] blurBuffer;
    float[][] lumaRows;
    /**
     * One row per task whose length is chunkSize times (1 + 1 for the rejection map + 1 for the
     * weight map when hasWeights + 1 for the normalization map). Rejection plus normalization
     * without weights gives 3 × chunkSize; the weight map flag is ignored in this sizing when
     * hasWeights is false.
     */
    float[][] chromaRows;
    /**
     * Result of LncRejectionWorker, or null when analysisRequested is false; it is reset to null
     * before each analysis and passed into LncPixelCorrector.loadParameters.
     */
    private Object[] lncAnalysis;
    /**
     * Futures of PixelCalculator tasks. Each band inserts new futures at index t, which pushes the
     * older ones right, so get(t) returns the future just submitted for this band. The list grows
     * by tasks entries per band and is never cleared within a run.
     */
    private List calculatorFutures;
    /**
     * PixelReader futures in submission order. After the first step, index futurePointer holds the
     * reader for the band being reduced and index futurePointer + 1 the reader queued ahead for
     * the next band or pass.
     */
    private List activeFutures;
    /**
     * Per-frame copy of the reader output for the current band, [frameCount][totalPixels]. The
     * calculators receive this array, not accumulator, which the already-queued reader for the
     * next band writes into.
     */
    private float[][] buffer;
    /**
     * Copy of quantizedRows handed to the calculators; only allocated when frameWeights is
     * non-null, otherwise the calculators get null.
     */
    private short[][] maskRows;
    /**
     * Set to false in the constructor and again before every batch of calculators is submitted.
     */
    boolean mappedFileUsed;
    /**
     * Destination array of PixelReader: one row per frame, totalPixels long, holding the samples
     * of one band for the current pass.
     */
    private float[][] accumulator;
    /**
     * Per-frame short weights filled by PixelReader next to accumulator; null when no frame
     * weights were given.
     */
    private short[][] quantizedRows;
    /**
     * Static map buffers: A holds the rejection map, B the weight map and C the normalization map,
     * each one plane of pixelCount samples. Each is closed and recreated when its map is
     * requested; integrate() and done() do not close them, so they stay open after the run.
     */
    public static FrameBuffer frameBufferA;
    public static FrameBuffer frameBufferB;
    public static FrameBuffer frameBufferC;
    /**
     * D holds every frame's samples, with the zero-based frame index as the last argument of each
     * write; E holds the per-pixel short weights. Both are closed at the end of integrate() and in
     * done() unless calibrated is true.
     */
    public static FrameBuffer frameBufferD;
    public static FrameBuffer frameBufferE;
    /**
     * Samples per frame, pixelCount2 × bandCount, where pixelCount2 is width × height. A 6000 ×
     * 4000 RGB frame gives pixelCount2 = 24,000,000 and pixelCount = 72,000,000. All of these are
     * reset to 0 at the start of integrate().
     */
    public static int pixelCount = 0;
    public static int imageWidth = 0;
    public static int imageHeight = 0;
    public static int pixelCount2;
    public static int bandCount = 0;
    /**
     * Identity band order 0..bandCount − 1, used as band offsets for every
     * PixelInterleavedSampleModel built here.
     */
    public static int[] bandIndices;
    /**
     * Colour model parts copied from the first frame or from frameInfo and reused to build the
     * result image's ComponentColorModel.
     */
    public static ColorSpace colorSpace;
    public static boolean hasAlpha;
    public static boolean alphaPremultiplied;
    /**
     * Filled from ColorModel.getTransparency() and passed as the transparency argument of
     * ComponentColorModel, so it carries a transparency constant, not a bit count.
     */
    public static int bitDepth;
    public static ColorModel colorModel;
    /**
     * Holds the integration-mode string: the constructor matches it against integrationModes and
     * the log prints it as the integration mode.
     */
    private final String cacheDirectory;
    /**
     * 0, 1 or 2 by position in integrationModes; an unmatched string falls back to 0.
     */
    final int integrationModeIndex;
    /**
     * frameLoaders.length, or the Integer in frameInfo slot 2 when a prebuilt description is
     * supplied; every per-frame array in integrate() is sized from it.
     */
    int frameCount;
    /**
     * Chooses the output sample type per data type: byte frames give a USHORT result scaled by 256
     * instead of bytes, INT frames give floats instead of ints, USHORT/SHORT frames give floats
     * divided by 65535 instead of shorts. FLOAT and DOUBLE frames ignore it.
     */
    private boolean calibrate;
    /**
     * Lower and upper rejection thresholds; within this class they are only stored and logged.
     */
    float kappaLow;
    float kappaHigh;
    /**
     * When true, LncRejectionWorker runs over frameBufferD before the passes and its result
     * parameterises the LncPixelCorrector handed to every calculator.
     */
    boolean analysisRequested;
    /**
     * 0 for "none", otherwise the parsed integer; within this class it is only set here.
     */
    int diffractionProtection;
    private String frameType;
    /**
     * Static and reassigned by each constructor call, so every instance logs with the prefix of
     * the most recently constructed task. It keeps its previous value, or null for the first task,
     * when frameType matches none of the five checked types.
     */
    static String logPrefix;
    private final String rejectionFilter;
    /**
     * Encodes rejectionFilter as its index 0–4 in rejectionFilters, with 0 for an unknown name.
     */
    final int channelCount;
    private String formatName;
    /**
     * One short weight per frame. When non-null the buffer sizing reserves 2 extra bytes per frame
     * and pixel, readers fill quantizedRows, and calculators receive maskRows.
     */
    short[] frameWeights;
    boolean hasWeights;
    boolean flipHorizontal;
    public boolean cancelRequested;
    public boolean done;
    public long bufferBytes;
    boolean createRejectionMap;
    boolean createWeightMap;
    boolean createNormalizationMap;
    /**
     * When true, a centroid is computed for each frame while loading and LncIterationTask runs
     * over frameBufferD before the passes; its result lands in slot 27 of the output.
     */
    boolean localNormalization;
    int rejectionIterations;
    /**
     * Passed to LncPixelCorrector.loadParameters together with lncAnalysis; never assigned in this
     * class, so they stay null unless set through these package fields.
     */
    double[] lncOffsets;
    double[] lncScales;
    private final String lncFilterName;
    /**
     * Passed to LncIterationTask and printed in the summary as the number of Local Normalization
     * Correction iterations.
     */
    private final int bufferSize;
    /**
     * Maximum image value of the first frame (Statistics.maxImageValue) or frameInfo slot 18;
     * reset to 0 at the start of each run and exposed through getScale().
     */
    double normalizationValue;
    /**
     * When true, frameBufferD and frameBufferE are left open at the end of integrate() and in
     * done().
     */
    private boolean calibrated;
    /**
     * Optional description of frames already written to the frame buffer. When non-null no loaders
     * run, and the slots read are 1 data type, 2 frame count, 4 per-pixel weight flag, 8
     * dimensions, 9–12 width, height, pixels and bands, 13–17 colour model parts, 18 normalization
     * value, 19 weights and 20 statistics.
     */
    private Object[] frameInfo;
    private String errorMessage;
    private int[] dimensions;
    private double[][] frameStatistics;
    private boolean enabled;
    /**
     * Passed unchanged to the FrameBuffer created for the frames; enabled above travels with it.
     */
    private Object[][] mapperHeaders;
    private boolean aborted;
    /**
     * Passed unchanged, together with aborted, to the FrameBuffer created for the per-pixel
     * weights.
     */
    private Object[][] cacheTable;
    /**
     * Stored into slot 48 of the result array at the end of integrate().
     */
    private double dropletSize;

    /**
     * Returns normalizationValue; before integrate() runs it still holds 0.0 from its default, and
     * integrate() resets it to 0.0 before filling it.
     */
    public double getScale() {
        return this.normalizationValue;
    }

    /**
     * Returns frameStatistics: per frame the centroid x, centroid y and lit-sample count. The
     * array is recreated as zeros in every run and rows are filled only when local normalization
     * is on while frames are loaded.
     */
    public double[][] getWeights() {
        return this.frameStatistics;
    }











    /**
     * Copies the options into fields, converts the mode, diffraction and rejection-filter strings
     * into ints, sets the static logPrefix from frameType, and finally logs a multi-line settings
     * summary. cacheDirectory, diffraction, frameType and filter are dereferenced with equals, so
     * none of them may be null, and a non-null frameInfo must hold an Integer in slot 2. For light
     * frames the summary also reads the current selections of many UI combos and check boxes, so
     * those appear in the log rather than constructor arguments.
     */
    public IntegrationTask2(ImageFrame[] frameLoaders, boolean calibrated, Object[] frameInfo, String cacheDirectory, boolean calibrate, float kappaLow, float kappaHigh, boolean analysisRequested, String diffraction, String frameType, String filter, String format, short[] weights, boolean flipHorizontal, boolean createRejectionMap, boolean createWeightMap, boolean createNormaliationMap, boolean localNormalization, int rejectionIterations, String lncFilterName, int bufferSize, String errorMessage, boolean enabled, Object[][] mapperHeaders, boolean aborted, Object[][] cacheTable, double dropletSize) {

        this.calibrated = calibrated;

        this.frameInfo = frameInfo;
        this.errorMessage = errorMessage;

        mappedFileUsed = false;
        cancelRequested = false;
        done = false;

        this.frameLoaders = frameLoaders;
        this.cacheDirectory = cacheDirectory;

        // Exact string equality against the first three integration mode names; anything else gets
        // index 0, the same as the first mode.
        if (this.cacheDirectory.equals(AstroPixelProcessor.integrationModes[0])) {
            this.integrationModeIndex = 0;
        } else if (this.cacheDirectory.equals(AstroPixelProcessor.integrationModes[1])) {
            this.integrationModeIndex = 1;
        } else if (this.cacheDirectory.equals(AstroPixelProcessor.integrationModes[2])) {
            this.integrationModeIndex = 2;
        } else {
            this.integrationModeIndex = 0;
        }

        // Without frameInfo every loader is one frame; with it, frame loading is skipped in
        // integrate() and slot 2 supplies the count instead.
        if (this.frameInfo == null) {
            this.frameCount = this.frameLoaders.length;
        } else {
            this.frameCount = (int) this.frameInfo[2];
        }

        this.calibrate = calibrate;
        this.kappaLow = kappaLow;
        this.kappaHigh = kappaHigh;
        this.analysisRequested = analysisRequested;

        // Only the exact text "none" maps to 0; any other value goes through Integer.parseInt, so
        // "3" gives 3 and non-numeric text throws NumberFormatException out of the constructor.
        if (diffraction.equals("none")) {
            this.diffractionProtection = 0;
        } else {
            this.diffractionProtection = Integer.parseInt(diffraction);
        }

        this.frameType = frameType;
        // The prefix is picked by position in frameTypes: 0, 1, 2, 3 and 11, logged as light,
        // flat, dark, bias and dark flat frames. The same five positions select the summary
        // branches below.
        if (this.frameType.equals(AstroPixelProcessor.frameTypes[0])) {
            logPrefix = "6) INTEGRATE: integrate light frames:";
        } else if (this.frameType.equals(AstroPixelProcessor.frameTypes[1])) {
            logPrefix = "2) CALIBRATE: integrate flat frames:";
        } else if (this.frameType.equals(AstroPixelProcessor.frameTypes[2])) {
            logPrefix = "2) CALIBRATE: integrate dark frames:";
        } else if (this.frameType.equals(AstroPixelProcessor.frameTypes[3])) {
            logPrefix = "2) CALIBRATE: integrate bias frames:";
        } else if (this.frameType.equals(AstroPixelProcessor.frameTypes[11])) {
            logPrefix = "2) CALIBRATE: integrate dark flat frames:";
        }

        this.rejectionFilter = filter;
        // Position of the rejection filter in rejectionFilters (0–4); an unknown name falls back
        // to 0, the same value as the first entry.
        if (this.rejectionFilter.equals(AstroPixelProcessor.rejectionFilters[0])) {
            this.channelCount = 0;
        } else if (this.rejectionFilter.equals(AstroPixelProcessor.rejectionFilters[1])) {
            this.channelCount = 1;
        } else if (this.rejectionFilter.equals(AstroPixelProcessor.rejectionFilters[2])) {
            this.channelCount = 2;
        } else if (this.rejectionFilter.equals(AstroPixelProcessor.rejectionFilters[3])) {
            this.channelCount = 3;
        } else if (this.rejectionFilter.equals(AstroPixelProcessor.rejectionFilters[4])) {
            this.channelCount = 4;
        } else {
            this.channelCount = 0;
        }

        this.frameWeights = weights;
        // A null weights array switches off weighted integration; integrate() may later replace
        // both fields from frameInfo slot 19.
        if (frameWeights == null) {
            this.hasWeights = false;
        } else {
            this.hasWeights = true;
        }

        this.formatName = format;

        this.flipHorizontal = flipHorizontal;

        this.createRejectionMap = createRejectionMap;
        this.createWeightMap = createWeightMap;

        this.localNormalization = localNormalization;
        this.createNormalizationMap = createNormaliationMap;
        this.rejectionIterations = rejectionIterations;
        this.bufferSize = bufferSize;

        // Null becomes "none" so the log and LncIterationTask always receive a string.
        if (lncFilterName == null) {
            this.lncFilterName = "none";
        } else {
            this.lncFilterName = lncFilterName;
        }

        this.enabled = enabled;
        this.mapperHeaders = mapperHeaders;
        this.aborted = aborted;
        this.cacheTable = cacheTable;
        this.dropletSize = dropletSize;

        // Build the summary of the integration settings that is written to the console.
        String message = null;
        // Collects one line per frame weight; only used in the light-frame summary.
        String strCalV = null;

        // Light frames get the full summary; the other four types only report mode, CFA handling,
        // rejection settings and frame count.
        if (this.frameType.equals(AstroPixelProcessor.frameTypes[0])) {
            // Composition, projection, scale, demosaic, normalization and drizzle values are read
            // from the UI combos at construction time; getItemAt is cast to String or to a number,
            // so each combo's item type must match these casts.
            String compModeStr = logPrefix + " composition: " + (String) AstroPixelProcessor.compositionCombo.getItemAt(AstroPixelProcessor.compositionCombo.getSelectedIndex()) + System.lineSeparator();
            String weightStr = logPrefix + " integration weights: " + formatName + System.lineSeparator();
            String strP = (String) AstroPixelProcessor.projectionCombo.getItemAt(AstroPixelProcessor.projectionCombo.getSelectedIndex());
            String strPr = null;

            // Only the first projection is shown plainly; every other projection is logged with a
            // note that it needs calibrated projective registration.
            if (strP.equals(AstroPixelProcessor.projections[0])) {
                strPr = logPrefix + " projection of data: " + strP + System.lineSeparator();
            } else {
                strPr = logPrefix + " projection of data: " + strP + "(only possible in calibrated projective registration mode)" + System.lineSeparator();
            }

            String strBnn = null;

            if (AstroPixelProcessor.backgroundNeutralizationCheck.isSelected()) {
                strBnn = logPrefix + " applying background neutralization in normalization" + System.lineSeparator();
            } else {
                strBnn = logPrefix + " NOT applying background neutralization in normalization" + System.lineSeparator();
            }

            String strInt = null;
            // Rounds the selected scale toward zero to three decimals for display: 1.4999 → 1499.9
            // → 1499 → 1.499. The combo item must be a Float for this cast.
            int resInt = (int) (1000.0f * (float) AstroPixelProcessor.scaleCombo.getItemAt(AstroPixelProcessor.scaleCombo.getSelectedIndex()));
            float resR = resInt / 1000.0f;
            String resStr = null;

            String demAlg = (String) AstroPixelProcessor.demosaicAlgorithmCombo.getItemAt(AstroPixelProcessor.demosaicAlgorithmCombo.getSelectedIndex());
            String demPat = (String) AstroPixelProcessor.demosaicPatternCombo.getItemAt(AstroPixelProcessor.demosaicPatternCombo.getSelectedIndex());
            String demCfa = null;
            String strNrmMode = null;

            // Default CFA wording for regular and Drizzle integration; the Bayer Drizzle case
            // below replaces it with Bayer-specific wording.
            if (AstroPixelProcessor.forceCfaCheck.isSelected()) {
                demCfa = "Force CFA enabled: forcing demosaicing of frames";
            } else {
                demCfa = "Force CFA disabled: only demosaicing frames if frames contain relevant metadata";
            }

            String strIntMod = (String) AstroPixelProcessor.integrationTypeCombo.getItemAt(AstroPixelProcessor.integrationTypeCombo.getSelectedIndex());
            String strIntPrefix = null;

            // integrationTypes[0] is logged as regular integration, [1] as Drizzle and [2] as
            // Bayer Drizzle; the three cases differ only in prefix, scale line and demosaic
            // wording.
            if (strIntMod.equals(AstroPixelProcessor.integrationTypes[0])) {
                String strFiltRes = (String) AstroPixelProcessor.resamplingFilterCombo.getItemAt(AstroPixelProcessor.resamplingFilterCombo.getSelectedIndex());
                String strNuos = "";

                if (AstroPixelProcessor.nuosCheck.isSelected()) {
                    strNuos = "-NUOS";
                }

                // The NUOS suffix is appended only when the resampling filter is neither of the
                // first two entries; for those two the NUOS check box is ignored.
                if (strFiltRes.equals(AstroPixelProcessor.resamplingFilters[0]) | strFiltRes.equals(AstroPixelProcessor.resamplingFilters[1])) {
                    strIntPrefix = logPrefix + " regular integration/no Drizzle: data resampling filter: " + strFiltRes + System.lineSeparator();
                } else {
                    strIntPrefix = logPrefix + " regular integration/no Drizzle: data resampling filter: " + strFiltRes + strNuos + System.lineSeparator();
                }

                resStr = logPrefix + " scaling integration/increasing resolution: " + resR + "x" + System.lineSeparator();
                strInt = logPrefix + " " + demCfa + System.lineSeparator() + logPrefix + " demosaic algorithm: " + demAlg + System.lineSeparator() + logPrefix + " demosaic pattern: " + demPat + System.lineSeparator();
            } else {
                // The droplet size item is read as a Double and rounded toward zero to three
                // decimals for the log, e.g. 0.6667 → 666 → 0.666.
                int dpRes = (int) (1000.0 * (double) AstroPixelProcessor.dropletSizeCombo.getItemAt(AstroPixelProcessor.dropletSizeCombo.getSelectedIndex()));

                float dR = dpRes / 1000.0f;
                String kernel = (String) AstroPixelProcessor.drizzleKernelCombo.getItemAt(AstroPixelProcessor.drizzleKernelCombo.getSelectedIndex());

                if (strIntMod.equals(AstroPixelProcessor.integrationTypes[1])) {
                    strIntPrefix = logPrefix + " Drizzle integration: kernel: " + kernel + System.lineSeparator() + logPrefix + " Drizzle integration: droplet size: " + dR + "x pixel" + System.lineSeparator();
                    resStr = logPrefix + " Drizzle integration: scaling integration/increasing resolution: " + resR + "x" + System.lineSeparator();
                    strInt = logPrefix + " " + demCfa + System.lineSeparator() + logPrefix + " demosaic algorithm: " + demAlg + System.lineSeparator() + logPrefix + " demosaic pattern: " + demPat + System.lineSeparator();
                } else if (strIntMod.equals(AstroPixelProcessor.integrationTypes[2])) {
                    strIntPrefix = logPrefix + " Bayer Drizzle integration: kernel: " + kernel + System.lineSeparator() + logPrefix + " Bayer Drizzle integration: droplet size: " + dR + "x pixel" + System.lineSeparator();
                    resStr = logPrefix + " Bayer Drizzle integration: scaling integration/increasing resolution: " + resR + "x" + System.lineSeparator();
                    // For Bayer Drizzle the logged algorithm name is replaced by the one
                    // BayerCropBounds reports, and the log states that no demosaicing happens.
                    demAlg = BayerCropBounds.bayerDrizzleAlgorithm(demAlg);

                    if (AstroPixelProcessor.forceCfaCheck.isSelected()) {
                        demCfa = "Force CFA enabled: forcing Bayer CFA processing";
                    } else {
                        demCfa = "Force CFA disabled: only processing Bayer CFA frames if frames contain relevant metadata";
                    }

                    strInt = logPrefix + " " + demCfa + System.lineSeparator() + logPrefix + " NOT demosaicing (Bayer Drizzle)" + System.lineSeparator() + logPrefix + " demosaic algorithm: " + demAlg + System.lineSeparator() + logPrefix + " demosaic pattern: " + demPat + System.lineSeparator();
                }
            }

            String fltStr = null;

            // With the first rejection filter a single line is logged; any other filter also lists
            // local normalization of the rejection, both kappas, diffraction protection and the
            // rejection map flag.
            if (rejectionFilter.equals(AstroPixelProcessor.rejectionFilters[0])) {
                fltStr = logPrefix + " outlier rejection filter: " + rejectionFilter + System.lineSeparator();
            } else {
                String strDiff = diffraction;

                // A diffraction setting of "0" is displayed as "none", the inverse of the
                // constructor mapping "none" to 0.
                if (strDiff.equals("0")) {
                    strDiff = "none";
                }

                fltStr = logPrefix + " outlier rejection local normalization: " + analysisRequested + System.lineSeparator() + logPrefix + " outlier rejection filter: " + rejectionFilter + System.lineSeparator() + logPrefix + " outlier rejection kappa low: " + this.kappaLow + System.lineSeparator() + logPrefix + " outlier rejection kappa high: " + this.kappaHigh + System.lineSeparator() + logPrefix + " outlier rejection diffraction protection: " + strDiff + System.lineSeparator() + logPrefix + " create rejection map: " + this.createRejectionMap + System.lineSeparator();
            }

            String strLnc = null;

            // With Local Normalization Correction on, the degree (lncFilterName) and the iteration
            // count (bufferSize) are added.
            if (localNormalization) {
                strLnc = logPrefix + " use Local Normalization Correction: " + localNormalization + System.lineSeparator() + logPrefix + " Local Normalization Correction degree: " + this.lncFilterName + System.lineSeparator() + logPrefix + " Local Normalization Correction iterations: " + bufferSize + System.lineSeparator();
            } else {
                strLnc = logPrefix + " use Local Normalization Correction: " + localNormalization + System.lineSeparator();
            }

            String strAlloc = logPrefix + " integration mode: " + cacheDirectory + System.lineSeparator();

            // Any drizzle type adds a note to the mode line; the mode value itself is not changed
            // here.
            if (!strIntMod.equals(AstroPixelProcessor.integrationTypes[0])) {
                strAlloc = logPrefix + " integration mode: " + cacheDirectory + "(" + strIntMod + " so forcing " + cacheDirectory + " integration mode for flux conservation of drizzle integration)" + System.lineSeparator();
            }

            String strNrm = (String) AstroPixelProcessor.normalizationModeCombo.getItemAt(AstroPixelProcessor.normalizationModeCombo.getSelectedIndex());
            String strNrmMet = (String) AstroPixelProcessor.normalizationMethodCombo.getItemAt(AstroPixelProcessor.normalizationMethodCombo.getSelectedIndex());
            strNrmMode = logPrefix + " normalization mode: " + strNrm + System.lineSeparator() + logPrefix + " normalization method: " + strNrmMet + System.lineSeparator();

            // One line per frame weight, frames numbered from 1, so 3 weights add 3 lines after
            // the header line.
            if (hasWeights) {
                strCalV = logPrefix + " integrating with the following weights per frame: " + System.lineSeparator();

                for (int i = 0; i < frameWeights.length; i++) {
                    strCalV += logPrefix + " frame: " + (i + 1) + " weight: " + frameWeights[i] + System.lineSeparator();
                }
            } else {
                strCalV = logPrefix + " no integration weights per frame " + System.lineSeparator();
            }

            // The light-frame summary order is: start line, composition, weights, per-frame
            // weights, projection, mode, resampling or drizzle, scale, CFA and demosaic,
            // normalization, background neutralization, frame count and type, rejection settings,
            // weight and normalization map flags, then Local Normalization Correction.
            message = logPrefix + " starting integration task..." + System.lineSeparator() + compModeStr + weightStr + strCalV + strPr + strAlloc + strIntPrefix + resStr + strInt + strNrmMode + strBnn + logPrefix + " number of frames: " + frameCount + System.lineSeparator() + logPrefix + " frame type: " + this.frameType + System.lineSeparator() + fltStr + logPrefix + " create weight map (MBB and/or Drizzle): " + createWeightMap + System.lineSeparator() + logPrefix + " create normalization map: " + createNormalizationMap + System.lineSeparator() + strLnc;

        } else if (this.frameType.equals(AstroPixelProcessor.frameTypes[1])) {
            // Flat frames log their own normalization method and blur choice; like darks and bias
            // they state that calibration works on CFA pixels without demosaicing.
            String strAlloc = this.cacheDirectory;
            String strNrmBlu = (String) AstroPixelProcessor.flatBlurCombo.getItemAt(AstroPixelProcessor.flatBlurCombo.getSelectedIndex());
            String strNorm = (String) AstroPixelProcessor.flatNormalizationMethodCombo.getItemAt(AstroPixelProcessor.flatNormalizationMethodCombo.getSelectedIndex());
            String fltStr = logPrefix + " normalization mode: " + "regular" + System.lineSeparator() + logPrefix + " normalization method: " + strNorm + System.lineSeparator() + logPrefix + " blur method: " + strNrmBlu + System.lineSeparator();
            String strRcjMap = null;

            if (rejectionFilter.equals(AstroPixelProcessor.rejectionFilters[0])) {
                strRcjMap = logPrefix + " outlier rejection filter: " + rejectionFilter + System.lineSeparator();
            } else {
                strRcjMap = logPrefix + " outlier rejection filter: " + rejectionFilter + System.lineSeparator() + logPrefix + " outlier rejection kappa low : " + this.kappaLow + System.lineSeparator() + logPrefix + " outlier rejection kappa high: " + this.kappaHigh + System.lineSeparator() + logPrefix + " create rejection map: " + this.createRejectionMap + System.lineSeparator();
            }

            String strAll = logPrefix + " integration mode: " + strAlloc + System.lineSeparator();
            String resStr = logPrefix + " regular integration/no Drizzle: data resampling filter: not applicable" + System.lineSeparator();
            String demAlg = (String) AstroPixelProcessor.demosaicAlgorithmCombo.getItemAt(AstroPixelProcessor.demosaicAlgorithmCombo.getSelectedIndex());
            String demPat = (String) AstroPixelProcessor.demosaicPatternCombo.getItemAt(AstroPixelProcessor.demosaicPatternCombo.getSelectedIndex());
            String demCfa = null;

            if (AstroPixelProcessor.forceCfaCheck.isSelected()) {
                demCfa = "Force CFA enabled: forcing Bayer CFA processing of frames";
            } else {
                demCfa = "Force CFA disabled: only Bayer CFA processing of frames if frames contain relevant metadata";
            }

            String strInt = logPrefix + " " + demCfa + System.lineSeparator() + logPrefix + " NOT demosaicing (calibration on CFA pixels)" + System.lineSeparator() + logPrefix + " demosaic algorithm: " + demAlg + System.lineSeparator() + logPrefix + " demosaic pattern: " + demPat + System.lineSeparator();
            message = logPrefix + " starting integration task..." + System.lineSeparator() + strAll + resStr + strInt + fltStr + logPrefix + " number of frames: " + frameCount + System.lineSeparator() + logPrefix + " frame type: " + this.frameType + System.lineSeparator() + strRcjMap;
        } else if (this.frameType.equals(AstroPixelProcessor.frameTypes[2])) {
            String strAlloc = this.cacheDirectory;
            String fltStr = null;

            if (this.rejectionFilter.equals(AstroPixelProcessor.rejectionFilters[0])) {
                fltStr = logPrefix + " outlier rejection filter: " + this.rejectionFilter + System.lineSeparator();
            } else {
                fltStr = logPrefix + " outlier rejection filter: " + this.rejectionFilter + System.lineSeparator() + logPrefix + " outlier rejection kappa low : " + this.kappaLow + System.lineSeparator() + logPrefix + " outlier rejection kappa high: " + this.kappaHigh + System.lineSeparator() + logPrefix + " create rejection map: " + this.createRejectionMap + System.lineSeparator();
            }

            String strAll = logPrefix + " integration mode: " + strAlloc + System.lineSeparator();
            String resStr = logPrefix + " regular integration/no Drizzle: data resampling filter: not applicable" + System.lineSeparator();
            String demAlg = (String) AstroPixelProcessor.demosaicAlgorithmCombo.getItemAt(AstroPixelProcessor.demosaicAlgorithmCombo.getSelectedIndex());
            String demPat = (String) AstroPixelProcessor.demosaicPatternCombo.getItemAt(AstroPixelProcessor.demosaicPatternCombo.getSelectedIndex());
            String demCfa = null;

            if (AstroPixelProcessor.forceCfaCheck.isSelected()) {
                demCfa = "Force CFA enabled: forcing Bayer CFA processing of frames";
            } else {
                demCfa = "Force CFA disabled: only Bayer CFA processing of frames if frames contain relevant metadata";
            }

            String strInt = logPrefix + " " + demCfa + System.lineSeparator() + logPrefix + " NOT demosaicing (calibration on CFA pixels)" + System.lineSeparator() + logPrefix + " demosaic algorithm: " + demAlg + System.lineSeparator() + logPrefix + " demosaic pattern: " + demPat + System.lineSeparator();
            message = logPrefix + " starting integration task..." + System.lineSeparator() + strAll + resStr + strInt + logPrefix + " number of frames: " + frameCount + System.lineSeparator() + logPrefix + " frame type: " + this.frameType + System.lineSeparator() + fltStr;
        } else if (this.frameType.equals(AstroPixelProcessor.frameTypes[3])) {
            String strAlloc = this.cacheDirectory;
            String fltStr = null;

            if (this.rejectionFilter.equals(AstroPixelProcessor.rejectionFilters[0])) {
                fltStr = logPrefix + " outlier rejection filter: " + this.rejectionFilter + System.lineSeparator();
            } else {
                fltStr = logPrefix + " outlier rejection filter: " + this.rejectionFilter + System.lineSeparator() + logPrefix + " outlier rejection kappa low : " + this.kappaLow + System.lineSeparator() + logPrefix + " outlier rejection kappa high: " + this.kappaHigh + System.lineSeparator() + logPrefix + " create rejection map: " + this.createRejectionMap + System.lineSeparator();
            }

            String strAll = logPrefix + " integration mode: " + strAlloc + System.lineSeparator();
            String resStr = logPrefix + " regular integration/no Drizzle: data resampling filter: not applicable" + System.lineSeparator();
            String demAlg = (String) AstroPixelProcessor.demosaicAlgorithmCombo.getItemAt(AstroPixelProcessor.demosaicAlgorithmCombo.getSelectedIndex());
            String demPat = (String) AstroPixelProcessor.demosaicPatternCombo.getItemAt(AstroPixelProcessor.demosaicPatternCombo.getSelectedIndex());
            String demCfa = null;

            if (AstroPixelProcessor.forceCfaCheck.isSelected()) {
                demCfa = "Force CFA enabled: forcing Bayer CFA processing of frames";
            } else {
                demCfa = "Force CFA disabled: only Bayer CFA processing of frames if frames contain relevant metadata";
            }

            String strInt = logPrefix + " " + demCfa + System.lineSeparator() + logPrefix + " NOT demosaicing (calibration on CFA pixels)" + System.lineSeparator() + logPrefix + " demosaic algorithm: " + demAlg + System.lineSeparator() + logPrefix + " demosaic pattern: " + demPat + System.lineSeparator();
            message = logPrefix + " starting integration task..." + System.lineSeparator() + strAll + resStr + strInt + logPrefix + " number of frames: " + frameCount + System.lineSeparator() + logPrefix + " frame type: " + this.frameType + System.lineSeparator() + fltStr;
        } else if (this.frameType.equals(AstroPixelProcessor.frameTypes[11])) {
            String strAlloc = this.cacheDirectory;
            String fltStr = null;

            if (this.rejectionFilter.equals(AstroPixelProcessor.rejectionFilters[0])) {
                fltStr = logPrefix + " outlier rejection filter: " + this.rejectionFilter + System.lineSeparator();
            } else {
                fltStr = logPrefix + " outlier rejection filter: " + this.rejectionFilter + System.lineSeparator() + logPrefix + " outlier rejection kappa low : " + this.kappaLow + System.lineSeparator() + logPrefix + " outlier rejection kappa high: " + this.kappaHigh + System.lineSeparator() + logPrefix + " create rejection map: " + this.createRejectionMap + System.lineSeparator();
            }

            String strAll = logPrefix + " integration mode: " + strAlloc + System.lineSeparator();
            String resStr = logPrefix + " regular integration/no Drizzle: data resampling filter: not applicable" + System.lineSeparator();
            String demAlg = (String) AstroPixelProcessor.demosaicAlgorithmCombo.getItemAt(AstroPixelProcessor.demosaicAlgorithmCombo.getSelectedIndex());
            String demPat = (String) AstroPixelProcessor.demosaicPatternCombo.getItemAt(AstroPixelProcessor.demosaicPatternCombo.getSelectedIndex());
            String demCfa = null;

            if (AstroPixelProcessor.forceCfaCheck.isSelected()) {
                demCfa = "Force CFA enabled: forcing Bayer CFA processing of frames";
            } else {
                demCfa = "Force CFA disabled: only Bayer CFA processing of frames if frames contain relevant metadata";
            }

            String strInt = logPrefix + " " + demCfa + System.lineSeparator() + logPrefix + " NOT demosaicing (calibration on CFA pixels)" + System.lineSeparator() + logPrefix + " demosaic algorithm: " + demAlg + System.lineSeparator() + logPrefix + " demosaic pattern: " + demPat + System.lineSeparator();
            message = logPrefix + " starting integration task..." + System.lineSeparator() + strAll + resStr + strInt + logPrefix + " number of frames: " + frameCount + System.lineSeparator() + logPrefix + " frame type: " + this.frameType + System.lineSeparator() + fltStr;
        }

        // Written once to the local console panel and once through the dispatcher; message stays
        // null when frameType matched none of the five checked types.
        ConsolePanel.writeLine(message);
        ConsoleDispatcher.dispatch("writeLineToConsoleString", 0, 0, message, null, 0, 0);
    }



	/**
	 * Mirrors this worker's "progress" events on the shared progress bar; all other property names
	 * are ignored.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if ( "progress" == evt.getPropertyName() ) {
			int progress = (Integer) evt.getNewValue();
			AstroPixelProcessor.progressBar.setValue(progress);
		}
	}
	public int getFrameCount() { return frameCount; }
	/**
	 * Dimensions copied from slot 15 of the first frame or slot 8 of frameInfo; null before
	 * integrate() sets them.
	 */
	public int[] getDimensions() {return dimensions;}
	 /**
	  * Logs the frame size rounded to MiB and returns bufferBytes in GiB. For 144,000,000 bytes it
	  * logs 137 MegaBytes and returns about 0.134.
	  */
	 public double getFrameSizeGigabytes(){
		 ConsolePanel.writeLine(logPrefix + " got size of 1 frame: " + (int)Math.round(bufferBytes/1048576d) + " MegaBytes");
			ConsoleDispatcher.instance.dispatch("writeLineToConsoleString",0,0,logPrefix + " got size of 1 frame: " + (int)Math.round(bufferBytes/1048576d) + " MegaBytes",null,0,0);
		return bufferBytes/1073741824d;}
	 /**
	  * Divides the sample count pixelCount, not a byte count, by 2^30. For 72,000,000 samples it
	  * logs 69 and returns about 0.067.
	  */
	 public double getPixelDataGigabytes(){
		 ConsolePanel.writeLine(logPrefix + " got datasize (# of pixels * # of channels) of 1 frame: " + (int)Math.round(pixelCount/1048576d) + " Mega Pixels");
		ConsoleDispatcher.instance.dispatch("writeLineToConsoleString",0,0,logPrefix + " got datasize (# of pixels * # of channels) of 1 frame: " + (int)Math.round(pixelCount/1048576d) + " Mega Pixels",null,0,0);
		return pixelCount/1073741824d;}
	 /**
	  * Static, so it logs and returns whatever the most recent integrate() run of any instance
	  * left in pixelCount, or 0 before any run.
	  */
	 public static int getPixelCount(){
		 ConsolePanel.writeLine(logPrefix + " got datasize (# of pixels * # of channels) of 1 frame: " + pixelCount + " pixels " );
		ConsoleDispatcher.instance.dispatch("writeLineToConsoleString",0,0,logPrefix + " got datasize (# of pixels * # of channels) of 1 frame: " + pixelCount + " pixels ",null,0,0);
		 return pixelCount;}
	

	/**
	 * Clamps only from above to 255, then narrows: the double is truncated toward zero to int and
	 * the low 8 bits kept. 200.7 becomes the byte −56 (bit pattern 0xC8) and 300 becomes 0xFF;
	 * negative inputs are not clamped.
	 */
	private static byte toByte(double f){
		  f = f > byteMax ? byteMax : f;
		  return (byte)f;  
	  }
	
	/**
	 * Scales by 6.5535 / 256 before clamping, so 10000 maps to 255.996 → 255 and 5000 to 127.998 →
	 * 127. Results above 127 are stored as negative bytes with the same bit pattern, as in toByte.
	 */
	private static byte toScaledByte(double f){
		f = (f * 6.5535d)/256;
		  f = f > byteMax ? byteMax : f;
		
	  return (byte)f;  
	  }
	


	
	/**
	 * Cancels, with interruption, each loader still running and nulls every slot, so no loader can
	 * be reused afterwards; it does nothing when frameLoaders is already null, as it is once all
	 * frames were loaded.
	 */
	private void cancelLoaders(){
		if (frameLoaders != null){
			for (int i = 0; i < frameLoaders.length;i++){
				if (frameLoaders[i] != null){
					if (!frameLoaders[i].isDone()){
						frameLoaders[i].cancel(true);
					}
					frameLoaders[i] = null;
				}
				}
		}
	}
	
	/**
	 * Cancels with interruption each unfinished reader future and then each unfinished calculator
	 * future; finished futures are skipped by the isDone check.
	 */
	private void cancelFutures(){
		if (activeFutures != null){
			// The list itself is not cleared, so repeated calls revisit the same entries, which
			// are then already done or cancelled.
			for (Iterator iter = activeFutures.iterator(); iter.hasNext();){
				Future future = (Future)iter.next();
				if (future != null) {
					if (!future.isDone()) future.cancel(true);
					future = null;
				}
			}
		}
		  if (calculatorFutures != null){
				for (Iterator iter = calculatorFutures.iterator(); iter.hasNext();){
					Future future = (Future)iter.next();
					if (future != null) {
						if (!future.isDone()) future.cancel(true);
						future = null;
					}
				}
			}
	}

	

// Background worker that writes a stack of frames to file-mapped buffers, integrates them per pixel
// and builds the integrated image.

    private String baseName;
    /**
     * Set to true just before the doneLoading wait in integrate(); only written in this class.
     */
    public boolean cancel0;
    /**
     * Read by the wait loop after the first frame: integrate() sets it to false and then polls
     * until it turns true or the task is cancelled; this class never sets it to true.
     */
    public boolean doneLoading;
    /**
     * Appended to baseName to name the frame and weights buffers and used in status messages; not
     * assigned in this class, as baseName is not either.
     */
    private String integrationId;

    // Runs the complete integration: load the reference frame, set up the frame/weight file mappers,
    // write every frame to the mapper, optionally apply Local Normalization Correction, then reduce the stack
    // per pixel and build the integrated BufferedImage result.
    protected Object[] integrate() {
        // A cancellation that arrives before any work still cancels loaders and futures so no
        // frame loads keep running.
        if (isCancelled()) {
            cancelLoaders();
            cancelFutures();
            return null;
        }
        // Progress milestones: 1% at start, frame loading up to 25%, the passes from 25% to about
        // 95%, then 98% and 100%.
        setProgress(1);
        Object[] frameOutputs = null;
        Header header = null;
        // The static geometry is reset so the values used below come from this run, whether from
        // the first frame or from frameInfo.
        imageWidth = 0;
        imageHeight = 0;
        pixelCount2 = 0;
        bandCount = 0;
        pixelCount = 0;
        int dataType = 0;
        normalizationValue = 0.0;
        dimensions = null;
        // Frame sizes below which two (mem0) or four (mem1) frames are buffered while loading
        long mem0;
        long mem1;
        // Size thresholds for read-ahead scale with the configured maximum memory: below 4000 MB
        // mem0 is about 256 MiB and mem1 about 128 MiB; from 8000 MB up they reach about 1 GiB and
        // 512 MiB.
        if (AstroPixelProcessor.maxMemoryInMBytes < 4000.0) {
            mem0 = 268435455L;
            mem1 = 134217727L;
        } else if (AstroPixelProcessor.maxMemoryInMBytes >= 4000.0 && AstroPixelProcessor.maxMemoryInMBytes < 5000.0) {
            mem0 = 536870911L;
            mem1 = 268435455L;
        } else if (AstroPixelProcessor.maxMemoryInMBytes >= 5000.0 && AstroPixelProcessor.maxMemoryInMBytes < 6000.0) {
            mem0 = 671088639L;
            mem1 = 335544319L;
        } else if (AstroPixelProcessor.maxMemoryInMBytes >= 6000.0 && AstroPixelProcessor.maxMemoryInMBytes < 7000.0) {
            mem0 = 805306367L;
            mem1 = 402653183L;
        } else if (AstroPixelProcessor.maxMemoryInMBytes >= 7000.0 && AstroPixelProcessor.maxMemoryInMBytes < 8000.0) {
            mem0 = 939524095L;
            mem1 = 469762047L;
        } else {
            mem0 = 1073741823L;
            mem1 = 536870911L;
        }
        // frameIndex stays 1 until the loading loops below, so every frameIndex == 1 check before
        // them holds on both paths.
        boolean loadAllFrames = false;
        int frameIndex = 1;
        boolean bufferTwoFrames = false;
        boolean bufferFourFrames = false;

        // Without frameInfo the first frame is loaded now to learn geometry, data type and colour
        // model before any buffer is sized.
        if (frameInfo == null) {
            ConsolePanel.writeLine(logPrefix + " loading 1st frame");
            // The status line is only updated when baseName equals the first integration name.
            if (AstroPixelProcessor.integrationNames[0].equals(baseName)) {
                ConsoleDispatcher.instance.setStatus(logPrefix + " loading frames of integration" + integrationId + " ...");
            }
            ConsoleDispatcher.instance.dispatch("writeLineToConsoleString", 0, 0, logPrefix + " loading 1st frame", null, 0, 0);
            try {
                // Submitted to the primary executor and polled every millisecond instead of
                // blocking on get(), so a cancel is noticed within about a millisecond.
                AstroPixelProcessor.primaryExecutor.submit(frameLoaders[0]);
                while (!frameLoaders[0].isDone()) {
                    if (isCancelled()) {
                        cancelLoaders();
                        cancelFutures();
                        return null;
                    }
                    Thread.sleep(1L);
                }
                // The loader's result is an Object[] whose slots used here are 1 (the
                // BufferedImage), 10 (per-pixel weights), 15 (dimensions), 42 (alignment
                // statistics) and 51 (the header).
                frameOutputs = (Object[]) frameLoaders[0].get();
                // Slot 51 holds a nom.tam.fits Header; the CBG-1, CBG-2 and CBG-3 keys are deleted
                // from it, and the same header object is stored back into slot 51 of the result at
                // the end.
                if (frameOutputs[51] != null) {
                    header = (Header) frameOutputs[51];
                    if (header.containsKey("CBG-1")) {
                        header.deleteKey("CBG-1");
                    }
                    if (header.containsKey("CBG-2")) {
                        header.deleteKey("CBG-2");
                    }
                    if (header.containsKey("CBG-3")) {
                        header.deleteKey("CBG-3");
                    }
                }
                // Alignment statistics of the loaded frame are cached in the shared frame table,
                // column 10, so they are kept after the loader is dropped.
                if (frameLoaders[0].hasAlignmentData()) {
                    // Cache alignment statistics...
                    double[] aligningStatistics = null;
                    if (frameOutputs[42] != null) {
                        aligningStatistics = (double[]) frameOutputs[42];
                    }
                    File frameFile = frameLoaders[0].getFile();
                    // Linear scan of the frame table by path string; only the first row whose
                    // column 0 matches is updated, and it gets null when slot 42 is empty.
                    int len = MainPanel.frameTable.length;
                    for (int row = 0; row < len; row++) {
                        File listedFile = (File) MainPanel.frameTable[row][0];
                        if (frameFile.toString().equals(listedFile.toString())) {
                            MainPanel.frameTable[row][10] = aligningStatistics;
                            break;
                        }
                    }
                }
                // Dropping the loader reference lets it be collected once frameOutputs no longer
                // needs it.
                frameLoaders[0] = null;
            } catch (InterruptedException ex) {
                // Each failure only calls cancel(true); the isCancelled() check after the try is
                // what turns it into an early null return, after cancelling loaders and futures.
                cancel(true);
            } catch (ExecutionException ex) {
                ModuleErrorDialog.showModuleError(ex, new String("GeneralImageLoader"));
                cancel(true);
            } catch (CancellationException ex) {
                cancel(true);
            }
            if (isCancelled()) {
                cancelLoaders();
                cancelFutures();
                return null;
            }
            ConsolePanel.writeLine(logPrefix + " got frame details, setting up integration task...");
            ConsoleDispatcher.instance.dispatch("writeLineToConsoleString", 0, 0, logPrefix + " got frame details, setting up integration task...", null, 0, 0);
            if (frameIndex == 1) {
                // Geometry comes from the first frame's image; later frames must match it,
                // otherwise the band writes overflow and the dimension-mismatch dialog below
                // cancels the task.
                imageWidth = ((BufferedImage) frameOutputs[1]).getWidth();
                imageHeight = ((BufferedImage) frameOutputs[1]).getHeight();
                pixelCount2 = imageWidth * imageHeight;
                bandCount = ((BufferedImage) frameOutputs[1]).getRaster().getNumBands();
                dataType = ((BufferedImage) frameOutputs[1]).getRaster().getDataBuffer().getDataType();
                // Total samples per frame: 4000 × 3000 with 3 bands gives pixelCount2 = 12,000,000
                // and pixelCount = 36,000,000.
                pixelCount = pixelCount2 * bandCount;
                bandIndices = new int[bandCount];
                for (int i = 0; i < bandCount; i++) {
                    bandIndices[i] = i;
                }
                colorSpace = ((BufferedImage) frameOutputs[1]).getColorModel().getColorSpace();
                hasAlpha = ((BufferedImage) frameOutputs[1]).getColorModel().hasAlpha();
                alphaPremultiplied = ((BufferedImage) frameOutputs[1]).getColorModel().isAlphaPremultiplied();
                bitDepth = ((BufferedImage) frameOutputs[1]).getColorModel().getTransparency();
                // The colour model used while loading is rebuilt from the first frame's parts with
                // the frame's own data type.
                colorModel = new ComponentColorModel(colorSpace, hasAlpha, alphaPremultiplied, bitDepth, dataType);
                dimensions = (int[]) frameOutputs[15];
                // Statistics.maxImageValue receives the full output array; its result is what
                // getScale() returns.
                normalizationValue = Statistics.maxImageValue(frameOutputs);
                // Bytes per frame from the sample type: 1 for byte, 2 for both short types, 4 for
                // int and float, 8 for double and anything else. A 6000 × 4000 × 3 USHORT frame
                // needs 144,000,000 bytes.
                if (dataType == DataBuffer.TYPE_BYTE) {
                    bufferBytes = pixelCount;
                } else if (dataType == DataBuffer.TYPE_USHORT | dataType == DataBuffer.TYPE_SHORT) {
                    bufferBytes = pixelCount * 2L;
                } else if (dataType == DataBuffer.TYPE_INT | dataType == DataBuffer.TYPE_FLOAT) {
                    bufferBytes = pixelCount * 4L;
                } else if (dataType == DataBuffer.TYPE_DOUBLE) {
                    bufferBytes = pixelCount * 8L;
                } else {
                    bufferBytes = pixelCount * 8L;
                }
                // A floor of 1 MiB so tiny frames count as at least that much in the buffering
                // decision below.
                if (bufferBytes < 1048576L) {
                    bufferBytes = 1048576L;
                }
                // Chooses how far loading runs ahead: below mem1 four frames, strictly between
                // mem1 and mem0 two, otherwise one. With under 4000 MB configured, 144,000,000
                // bytes lies between 134,217,727 and 268,435,455, so two frames are buffered; a
                // size exactly equal to mem1 falls to the single-frame case.
                if (bufferBytes < mem1) {
                    bufferFourFrames = true;
                    bufferTwoFrames = false;
                } else if (bufferBytes > mem1 && bufferBytes < mem0) {
                    bufferFourFrames = false;
                    bufferTwoFrames = true;
                } else {
                    bufferTwoFrames = false;
                    bufferFourFrames = false;
                }
                // loadAllFrames is true when the first frame carries no per-pixel weights in slot
                // 10; then no weights buffer is created and readers are told so.
                if ((short[]) frameOutputs[10] != null) {
                    loadAllFrames = false;
                } else {
                    loadAllFrames = true;
                }
            }
            // Spins in 1 ms sleeps until doneLoading becomes true or the task is cancelled; an
            // interrupted sleep requests cancellation, which the next check acts on.
            cancel0 = true;
            doneLoading = false;
            while (!doneLoading) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException ex) {
                    cancel(true);
                }
                if (isCancelled()) {
                    cancelLoaders();
                    cancelFutures();
                    return null;
                }
            }
        } else {
            // With frameInfo the geometry and colour model come from fixed slots; each cast
            // unboxes, so an empty or wrongly typed slot throws here.
            imageWidth = (Integer) frameInfo[9];
            imageHeight = (Integer) frameInfo[10];
            pixelCount2 = (Integer) frameInfo[11];
            bandCount = (Integer) frameInfo[12];
            pixelCount = pixelCount2 * bandCount;
            bandIndices = new int[bandCount];
            for (int i = 0; i < bandCount; i++) {
                bandIndices[i] = i;
            }
            // Data type as a DataBuffer.TYPE_* constant; it selects the branch and the byte size
            // below exactly as on the loader path.
            dataType = (Integer) frameInfo[1];
            colorSpace = (ColorSpace) frameInfo[13];
            hasAlpha = (Boolean) frameInfo[14];
            alphaPremultiplied = (Boolean) frameInfo[15];
            bitDepth = (Integer) frameInfo[16];
            colorModel = (ColorModel) frameInfo[17];
            dimensions = (int[]) frameInfo[8];
            normalizationValue = (Double) frameInfo[18];
            // A null slot 19 switches weighting off even if weights were passed to the
            // constructor.
            if (frameInfo[19] == null) {
                frameWeights = null;
                hasWeights = false;
            } else {
                frameWeights = (short[]) frameInfo[19];
                hasWeights = true;
            }
            // Read from slot 20 but replaced by a new zeroed array before the loading step, which
            // this path skips.
            frameStatistics = (double[][]) frameInfo[20];
            if (dataType == DataBuffer.TYPE_BYTE) {
                bufferBytes = pixelCount;
            } else if (dataType == DataBuffer.TYPE_USHORT | dataType == DataBuffer.TYPE_SHORT) {
                bufferBytes = pixelCount * 2L;
            } else if (dataType == DataBuffer.TYPE_INT | dataType == DataBuffer.TYPE_FLOAT) {
                bufferBytes = pixelCount * 4L;
            } else if (dataType == DataBuffer.TYPE_DOUBLE) {
                bufferBytes = pixelCount * 8L;
            } else {
                bufferBytes = pixelCount * 8L;
            }
            if (bufferBytes < 1048576L) {
                bufferBytes = 1048576L;
            }
            // Slot 4 plays the role of the per-pixel weight check on the loader path: true means
            // per-pixel weights exist, so loadAllFrames becomes false.
            if ((Boolean) frameInfo[4]) {
                loadAllFrames = false;
            } else {
                loadAllFrames = true;
            }
            // A fresh 52-slot result array; slots 1, 15, 27, 48 and 51 are filled later in
            // integrate().
            frameOutputs = new Object[52];
            // All frames already reside in the mapped file; an empty image only supplies the geometry
            if (localNormalization || analysisRequested) {
                // The empty raster matches the stored data type; types other than the five handled
                // get a float raster.
                if (dataType == DataBuffer.TYPE_BYTE) {
                    byte[] data = new byte[pixelCount];
                    DataBufferByte dbb = new DataBufferByte(data, pixelCount);
                    // Interleaved layout: scanline stride width × bands, pixel stride bands, band
                    // offsets 0..bands − 1; every raster built in this class uses this layout.
                    WritableRaster raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, imageWidth,
                            imageHeight, bandCount, imageWidth * bandCount, bandIndices), dbb, null);
                    frameOutputs[1] = new BufferedImage(colorModel, raster, false, new Properties());
                } else if (dataType == DataBuffer.TYPE_USHORT | dataType == DataBuffer.TYPE_SHORT) {
                    short[] data = new short[pixelCount];
                    DataBufferUShort dbus = new DataBufferUShort(data, pixelCount);
                    WritableRaster raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, imageWidth,
                            imageHeight, bandCount, imageWidth * bandCount, bandIndices), dbus, null);
                    frameOutputs[1] = new BufferedImage(colorModel, raster, false, new Properties());
                } else if (dataType == DataBuffer.TYPE_INT) {
                    int[] data = new int[pixelCount];
                    DataBufferInt dbi = new DataBufferInt(data, pixelCount);
                    WritableRaster raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_INT, imageWidth,
                            imageHeight, bandCount, imageWidth * bandCount, bandIndices), dbi, null);
                    frameOutputs[1] = new BufferedImage(colorModel, raster, false, new Properties());
                } else if (dataType == DataBuffer.TYPE_FLOAT) {
                    float[] data = new float[pixelCount];
                    DataBufferFloat dbf = new DataBufferFloat(data, pixelCount);
                    WritableRaster raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, imageWidth,
                            imageHeight, bandCount, imageWidth * bandCount, bandIndices), dbf, null);
                    frameOutputs[1] = new BufferedImage(colorModel, raster, false, new Properties());
                } else if (dataType == DataBuffer.TYPE_DOUBLE) {
                    double[] data = new double[pixelCount];
                    DataBufferDouble dbd = new DataBufferDouble(data, pixelCount);
                    WritableRaster raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_DOUBLE, imageWidth,
                            imageHeight, bandCount, imageWidth * bandCount, bandIndices), dbd, null);
                    frameOutputs[1] = new BufferedImage(colorModel, raster, false, new Properties());
                } else {
                    float[] data = new float[pixelCount];
                    DataBufferFloat dbf = new DataBufferFloat(data, pixelCount);
                    WritableRaster raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, imageWidth,
                            imageHeight, bandCount, imageWidth * bandCount, bandIndices), dbf, null);
                    frameOutputs[1] = new BufferedImage(colorModel, raster, false, new Properties());
                }
            }
        }
        if (isCancelled()) {
            cancelLoaders();
            cancelFutures();
            return null;
        }
        // Thread count of the shared configuration; chunk sizes and calculator counts below are
        // all multiples of it.
        int tasks = AstroPixelProcessor.threadCount;
        // Upper bound of pixels in one pass, 524288 per thread: 4,194,304 for 8 threads.
        long maxTotalPixels = 524288L * tasks;
        long bufferLimit = 536870912L;
        long neededBufferSize;
        long pixelsPerPass;
        // Cost per pixel position across the stack: 4 bytes per frame for types up to TYPE_FLOAT,
        // 8 for double, plus 2 per frame when weighted, all doubled, matching the paired arrays
        // accumulator/buffer and quantizedRows/maskRows. The budget is that cost times
        // maxTotalPixels, capped at 512 MiB, and pixelsPerPass is the budget divided by the cost.
        if (frameWeights != null) {
            if (dataType <= DataBuffer.TYPE_FLOAT) {
                // Weighted example with 8 threads, 20 frames and floats: cost 2 × (80 + 40) = 240
                // bytes, 240 × 4,194,304 exceeds 512 MiB, so pixelsPerPass = 536,870,912 / 240 =
                // 2,236,962.
                neededBufferSize = 2L * (frameCount * 4L + frameCount * 2L) * maxTotalPixels;
                if (neededBufferSize > bufferLimit) {
                    neededBufferSize = bufferLimit;
                }
                pixelsPerPass = neededBufferSize / (2L * (frameCount * 4L + frameCount * 2L));
            } else {
                neededBufferSize = 2L * (frameCount * 8L + frameCount * 2L) * maxTotalPixels;
                if (neededBufferSize > bufferLimit) {
                    neededBufferSize = bufferLimit;
                }
                pixelsPerPass = neededBufferSize / (2L * (frameCount * 8L + frameCount * 2L));
            }
        } else if (dataType <= DataBuffer.TYPE_FLOAT) {
            // Unweighted example with 8 threads, 20 frames and floats: cost 160 bytes, 160 ×
            // 4,194,304 = 671,088,640 exceeds the cap, so pixelsPerPass = 536,870,912 / 160 =
            // 3,355,443. With 2 frames the cost is 16 bytes and the full 4,194,304 fits.
            neededBufferSize = 2L * (frameCount * 4L) * maxTotalPixels;
            if (neededBufferSize > bufferLimit) {
                neededBufferSize = bufferLimit;
            }
            pixelsPerPass = neededBufferSize / (2L * (frameCount * 4L));
        } else {
            // Double data costs 8 bytes per frame, so the same cap yields half as many pixels per
            // pass as for floats.
            neededBufferSize = 2L * (frameCount * 8L) * maxTotalPixels;
            if (neededBufferSize > bufferLimit) {
                neededBufferSize = bufferLimit;
            }
            pixelsPerPass = neededBufferSize / (2L * (frameCount * 8L));
        }
        // A pass never covers more than one image plane: with 2 frames and a 1000 × 1000 image,
        // 4,194,304 is cut to 1,000,000.
        if (pixelsPerPass > pixelCount2) {
            pixelsPerPass = pixelCount2;
        }
        // Upper clamp at 524288 pixels per thread.
        if (pixelsPerPass > tasks * 524288L) {
            pixelsPerPass = tasks * 524288L;
        }
        // Lower clamp at 16384 pixels per thread: a 100 × 100 image cut to 10,000 is raised again
        // to 131,072 with 8 threads, larger than the image itself.
        if (pixelsPerPass < tasks * 16384L) {
            pixelsPerPass = tasks * 16384L;
        }
        // Rounds down to a multiple of tasks × 4096, then splits by thread. 3,355,443 with 8
        // threads: 3,355,443 / 32,768 = 102, × 32,768 = 3,342,336, / 8 = 417,792 per thread. For
        // 1,000,000 pixels: 30 × 32,768 = 983,040, giving 122,880 per thread.
        int chunkSize = (int) (pixelsPerPass / (tasks * 4096) * (tasks * 4096)) / tasks; // Per thread
        // Offsets into each calculator result: pixel values occupy [0, chunkSize), then up to
        // three map sections of chunkSize each.
        int chunkSizeTwo = 2 * chunkSize;
        int chunkSizeThree = 3 * chunkSize;
        int chunkSizeFour = 4 * chunkSize;
        // 417,792 × 8 = 3,342,336 pixels per pass in the 20-frame example; 983,040 for the 1000 ×
        // 1000 example, which therefore needs two passes.
        int totalPixels = chunkSize * tasks; // Pixels processed per pass
        // Same cost formula applied to the rounded pass size: 3,342,336 × 160 = 534,773,760 bytes,
        // logged as 510 MegaBytes.
        long integrationBufferBytes;
        if (frameWeights != null) {
            if (dataType <= DataBuffer.TYPE_FLOAT) {
                integrationBufferBytes = totalPixels * (2L * (frameCount * 4L + frameCount * 2L));
            } else {
                integrationBufferBytes = totalPixels * (2L * (frameCount * 8L + frameCount * 2L));
            }
        } else if (dataType <= DataBuffer.TYPE_FLOAT) {
            integrationBufferBytes = totalPixels * (2L * (frameCount * 4L));
        } else {
            integrationBufferBytes = totalPixels * (2L * (frameCount * 8L));
        }
        // The per-thread and total sizes are divided by 1024 before printing: 417,792 prints as
        // 408 and 3,342,336 as 3264.
        String Mystr = logPrefix + " using buffer per thread of " + (int) Math.round(chunkSize / 1024.0) + " pixels"
                + System.lineSeparator() + logPrefix + " using total buffer of " + (int) Math.round(totalPixels / 1024.0) + " pixels"
                + System.lineSeparator() + logPrefix + " integration buffer consumes " + (int) Math.round(integrationBufferBytes / 1.048576E06)
                + " MegaBytes of RAM memory";
        // The read-ahead line is only added when frames will actually be loaded.
        if (frameInfo == null) {
            if (bufferFourFrames) {
                Mystr = Mystr + System.lineSeparator() + logPrefix + " loading 4 frames while writing them to file mapper...";
            } else if (bufferTwoFrames) {
                Mystr = Mystr + System.lineSeparator() + logPrefix + " loading 2 frames while writing them to file mapper...";
            } else {
                Mystr = Mystr + System.lineSeparator() + logPrefix + " loading 1 frame at a time and writing it to the file mapper...";
            }
        }
        ConsolePanel.writeLine(Mystr);
        ConsoleDispatcher.instance.dispatch("writeLineToConsoleString", 0, 0, Mystr, null, 0, 0);
        // Creates the frame buffer for frameCount frames of pixelCount samples of dataType; a
        // failed mapping shows the warning and ends the run with null.
        if (frameIndex == 1) {
            frameBufferD = new FrameBuffer(baseName + integrationId, frameCount, pixelCount, dataType, enabled, mapperHeaders, 1048576, false);
            if (!frameBufferD.mapped) {
                new WarningDialog().showWarningArea(fileMappingWarning);
                cancel(true);
                if (isCancelled()) {
                    cancelLoaders();
                    cancelFutures();
                    return null;
                }
            }
            ConsolePanel.writeLine(logPrefix + " created memory to file mapper for main integration task");
            ConsoleDispatcher.instance.dispatch("writeLineToConsoleString", 0, 0, logPrefix + " created memory to file mapper for main integration task",
                    null, 0, 0);
            // Per-pixel weights get their own short buffer only when frame weights exist and the
            // first frame carried per-pixel weights; otherwise frameBufferE keeps whatever the
            // static field held.
            if (frameWeights != null & !loadAllFrames) {
                String weightsName = baseName + "-weights";
                frameBufferE = new FrameBuffer(weightsName + integrationId, frameCount, pixelCount, 1, aborted, cacheTable, 1048576, true);
                if (!frameBufferE.mapped) {
                    new WarningDialog().showWarningArea(fileMappingWarning);
                    cancel(true);
                    if (isCancelled()) {
                        cancelLoaders();
                        cancelFutures();
                        return null;
                    }
                }
                ConsolePanel.writeLine(logPrefix + " created memory to file mapper for integration with weights per pixel");
                ConsoleDispatcher.instance.dispatch("writeLineToConsoleString", 0, 0,
                        logPrefix + " created memory to file mapper for integration with weights per pixel", null, 0, 0);
            }
        }
        if (isCancelled()) {
            cancelLoaders();
            cancelFutures();
            return null;
        }
        // Map arrays hold one pass worth of interleaved samples and are flushed to their buffers
        // after each pass.
        byte[] rejectionMap = null;
        byte[] weightMap = null;
        float[] normalizationMap = null;
        // Replaced in both branches, so every row stays zero unless computeCentroid fills it in
        // the loading loops.
        frameStatistics = new double[frameCount][3]; // Centroid x, centroid y and lit pixel count per frame
        Object[] LNCObjects = null;
        // Each map buffer holds one plane of pixelCount samples; the in-memory array holds
        // totalPixels × bandCount samples and is written at offset i0 × bandCount after every
        // pass.
        if (createRejectionMap) {
            // A map buffer left from an earlier run is closed first because the static field is
            // about to be replaced.
            if (frameBufferA != null) {
                frameBufferA.close();
                frameBufferA = null;
            }
            // Rejection and weight maps are byte buffers (type 0, TYPE_BYTE), the normalization
            // map a float buffer.
            frameBufferA = new FrameBuffer("rejectionMap", 1, pixelCount, 0, false, null, 1048576, false);
            // One pass of interleaved samples: 983,040 × 3 = 2,949,120 bytes for the 1000 × 1000
            // RGB example.
            rejectionMap = new byte[totalPixels * bandCount];
            frameBufferA.setReadChunk(rejectionMap.length, false);
            frameBufferA.setWriteChunk(rejectionMap.length, false);
            ConsolePanel.writeLine(logPrefix + " created memory to file mapper for rejection map");
            ConsoleDispatcher.instance.dispatch("writeLineToConsoleString", 0, 0, logPrefix + " created memory to file mapper for rejection map", null, 0,
                    0);
        }
        if (createWeightMap) {
            if (frameBufferB != null) {
                frameBufferB.close();
                frameBufferB = null;
            }
            frameBufferB = new FrameBuffer("weightMap", 1, pixelCount, 0, false, null, 1048576, false);
            weightMap = new byte[totalPixels * bandCount];
            frameBufferB.setReadChunk(weightMap.length, false);
            frameBufferB.setWriteChunk(weightMap.length, false);
            ConsolePanel.writeLine(logPrefix + " created memory to file mapper for drizzle/MBB weight map");
            ConsoleDispatcher.instance.dispatch("writeLineToConsoleString", 0, 0, logPrefix + " created memory to file mapper for drizzle/MBB weight map",
                    null, 0, 0);
        }
        if (createNormalizationMap) {
            if (frameBufferC != null) {
                frameBufferC.close();
                frameBufferC = null;
            }
            frameBufferC = new FrameBuffer("normalizationMap", 1, pixelCount, DataBuffer.TYPE_FLOAT, false, null, 1048576, false);
            normalizationMap = new float[totalPixels * bandCount];
            frameBufferC.setReadChunk(normalizationMap.length, false);
            frameBufferC.setWriteChunk(normalizationMap.length, false);
            ConsolePanel.writeLine(logPrefix + " created memory to file mapper for normalization map");
            ConsoleDispatcher.instance.dispatch("writeLineToConsoleString", 0, 0, logPrefix + " created memory to file mapper for normalization map", null,
                    0, 0);
        }
        // Progress factors: 1 / bands and 1 / pixels per plane, combined in each band step as a
        // fraction of the whole image.
        double factor1 = 1.0 / bandCount;
        double factor0 = 1.0 / pixelCount2;
        // Each data type has its own branch of the same shape: allocate scratch, write all frames
        // to frameBufferD, run local normalization and analysis, then integrate pass by pass. Byte
        // data comes first; the last branch handles USHORT and SHORT.
        if (dataType == DataBuffer.TYPE_BYTE) {
            // While loading, chunks are one band plane (pixelCount2 samples), matching each band
            // write below.
            frameBufferD.setReadChunk(pixelCount2, false);
            frameBufferD.setWriteChunk(pixelCount2, false);
            // The weights buffer uses the same plane-sized chunks; the true flag is passed only
            // for this buffer.
            if (frameWeights != null & !loadAllFrames) {
                frameBufferE.setReadChunk(pixelCount2, true);
                frameBufferE.setWriteChunk(pixelCount2, true);
            }
            // Calculator futures accumulate here for the whole run; the initial capacity is only a
            // hint.
            calculatorFutures = new ArrayList<>(tasks);
            // Allocates the weighted or the unweighted scratch set, never both, so the other set
            // stays null.
            if (hasWeights) {
                frameData = new float[tasks][frameCount][2];
                channelData = new float[tasks][frameCount][4];
                normalizationCoeffs = new float[tasks][4];
                alphaPlanes = new float[tasks][frameCount][2];
            } else {
                auxBuffer = new float[tasks][frameCount];
                blurBuffer = new float[tasks][frameCount];
                lumaRows = new float[tasks][frameCount];
                normalizationCoeffs = new float[tasks][3];
            }
            // chromaRows per task follow the rule on the field: here, with rejection and
            // normalization maps but no weights, each row is 3 × chunkSize.
            if (!createRejectionMap) {
                if (hasWeights) {
                    if (!createWeightMap) {
                        if (!createNormalizationMap) {
                            chromaRows = new float[tasks][chunkSize];
                        } else {
                            chromaRows = new float[tasks][chunkSizeTwo];
                        }
                    } else if (!createNormalizationMap) {
                        chromaRows = new float[tasks][chunkSizeTwo];
                    } else {
                        chromaRows = new float[tasks][chunkSizeThree];
                    }
                } else if (!createNormalizationMap) {
                    chromaRows = new float[tasks][chunkSize];
                } else {
                    chromaRows = new float[tasks][chunkSizeTwo];
                }
            } else if (hasWeights) {
                if (!createWeightMap) {
                    if (!createNormalizationMap) {
                        chromaRows = new float[tasks][chunkSizeTwo];
                    } else {
                        chromaRows = new float[tasks][chunkSizeThree];
                    }
                } else if (!createNormalizationMap) {
                    chromaRows = new float[tasks][chunkSizeThree];
                } else {
                    chromaRows = new float[tasks][chunkSizeFour];
                }
            } else if (!createNormalizationMap) {
                chromaRows = new float[tasks][chunkSizeTwo];
            } else {
                chromaRows = new float[tasks][chunkSizeThree];
            }
            // Frame loading only happens without frameInfo; with it, frameBufferD already holds
            // the frames.
            if (frameInfo == null) {
                byte[] pixelByteAll = null;
                short[] weightsAll = null;
                // frameIndex runs 1..frameCount; frame 1 reuses frameOutputs from the earlier
                // first-frame load, so nothing is waited on for it.
                for (; frameIndex <= frameCount; frameIndex++) {
                    // Four-frame read-ahead for 6 frames: at frame 1 loaders 1, 2 and 3 start; at
                    // frame 2 loader 4 starts and loader 1 is awaited; at frame 3 loader 5 starts
                    // and loader 2 is awaited; frames 4–6 only await loaders 3–5.
                    if (bufferFourFrames) {
                        if (frameIndex != 1) {
                            // Stays three loaders ahead of the one awaited; the bound keeps the
                            // index below frameCount.
                            if (frameIndex + 2 < frameCount) {
                                AstroPixelProcessor.primaryExecutor.submit(frameLoaders[frameIndex + 2]);
                            }
                            try {
                                // Polls the loader for this frame every millisecond so
                                // cancellation is noticed while it loads.
                                while (!frameLoaders[frameIndex - 1].isDone()) {
                                    if (isCancelled()) {
                                        cancelLoaders();
                                        cancelFutures();
                                        return null;
                                    }
                                    Thread.sleep(1L);
                                }
                                // Replaces the previous frame's outputs; everything written below
                                // comes from this frame.
                                frameOutputs = (Object[]) frameLoaders[frameIndex - 1].get();
                                if (frameLoaders[frameIndex - 1].hasAlignmentData()) {
                                    double[] aligningStatistics = null;
                                    if (frameOutputs[42] != null) {
                                        aligningStatistics = (double[]) frameOutputs[42];
                                    }
                                    File frameFile = frameLoaders[frameIndex - 1].getFile();
                                    int len = MainPanel.frameTable.length;
                                    for (int row = 0; row < len; row++) {
                                        File listedFile = (File) MainPanel.frameTable[row][0];
                                        if (frameFile.toString().equals(listedFile.toString())) {
                                            MainPanel.frameTable[row][10] = aligningStatistics;
                                            break;
                                        }
                                    }
                                }
                                // The loader slot is cleared so cancelLoaders skips it and its
                                // memory can be reclaimed.
                                frameLoaders[frameIndex - 1] = null;
                                ConsolePanel.writeLine(logPrefix + " loaded frame " + frameIndex + " of " + frameCount + " frames");
                                ConsoleDispatcher.instance.dispatch("writeLineToConsoleString", 0, 0,
                                        logPrefix + " loaded frame " + frameIndex + " of " + frameCount + " frames", null, 0, 0);
                            } catch (InterruptedException ex) {
                                cancel(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, new String("GeneralImageLoader"));
                                cancel(true);
                            } catch (CancellationException ex) {
                                cancel(true);
                            }
                        } else {
                            // Frame 1 primes the pipeline by starting the next three loaders, each
                            // only if that frame exists.
                            if (frameIndex < frameCount) {
                                AstroPixelProcessor.primaryExecutor.submit(frameLoaders[frameIndex]);
                            }
                            if (frameIndex + 1 < frameCount) {
                                AstroPixelProcessor.primaryExecutor.submit(frameLoaders[frameIndex + 1]);
                            }
                            if (frameIndex + 2 < frameCount) {
                                AstroPixelProcessor.primaryExecutor.submit(frameLoaders[frameIndex + 2]);
                            }
                        }
                    } else if (bufferTwoFrames) {
                        // Two-frame read-ahead: at frame k, loader k starts and loader k − 1 is
                        // awaited, so one loader works while the previous result is written. Frame
                        // 1 only starts loader 1.
                        if (frameIndex != 1) {
                            if (frameIndex < frameCount) {
                                AstroPixelProcessor.primaryExecutor.submit(frameLoaders[frameIndex]);
                            }
                            try {
                                while (!frameLoaders[frameIndex - 1].isDone()) {
                                    if (isCancelled()) {
                                        cancelLoaders();
                                        cancelFutures();
                                        return null;
                                    }
                                    Thread.sleep(1L);
                                }
                                frameOutputs = (Object[]) frameLoaders[frameIndex - 1].get();
                                if (frameLoaders[frameIndex - 1].hasAlignmentData()) {
                                    double[] aligningStatistics = null;
                                    if (frameOutputs[42] != null) {
                                        aligningStatistics = (double[]) frameOutputs[42];
                                    }
                                    File frameFile = frameLoaders[frameIndex - 1].getFile();
                                    int len = MainPanel.frameTable.length;
                                    for (int row = 0; row < len; row++) {
                                        File listedFile = (File) MainPanel.frameTable[row][0];
                                        if (frameFile.toString().equals(listedFile.toString())) {
                                            MainPanel.frameTable[row][10] = aligningStatistics;
                                            break;
                                        }
                                    }
                                }
                                frameLoaders[frameIndex - 1] = null;
                                ConsolePanel.writeLine(logPrefix + " loaded frame " + frameIndex + " of " + frameCount + " frames");
                                ConsoleDispatcher.instance.dispatch("writeLineToConsoleString", 0, 0,
                                        logPrefix + " loaded frame " + frameIndex + " of " + frameCount + " frames", null, 0, 0);
                            } catch (InterruptedException ex) {
                                cancel(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, new String("GeneralImageLoader"));
                                cancel(true);
                            } catch (CancellationException ex) {
                                cancel(true);
                            }
                        } else if (frameIndex < frameCount) {
                            AstroPixelProcessor.primaryExecutor.submit(frameLoaders[frameIndex]);
                        }
                    } else if (frameIndex != 1) {
                        try {
                            if (frameIndex <= frameCount) {
                                AstroPixelProcessor.primaryExecutor.submit(frameLoaders[frameIndex - 1]);
                            }
                            while (!frameLoaders[frameIndex - 1].isDone()) {
                                if (isCancelled()) {
                                    cancelLoaders();
                                    cancelFutures();
                                    return null;
                                }
                                Thread.sleep(1L);
                            }
                            frameOutputs = (Object[]) frameLoaders[frameIndex - 1].get();
                            if (frameLoaders[frameIndex - 1].hasAlignmentData()) {
                                double[] aligningStatistics = null;
                                if (frameOutputs[42] != null) {
                                    aligningStatistics = (double[]) frameOutputs[42];
                                }
                                File frameFile = frameLoaders[frameIndex - 1].getFile();
                                int len = MainPanel.frameTable.length;
                                for (int row = 0; row < len; row++) {
                                    File listedFile = (File) MainPanel.frameTable[row][0];
                                    if (frameFile.toString().equals(listedFile.toString())) {
                                        MainPanel.frameTable[row][10] = aligningStatistics;
                                        break;
                                    }
                                }
                            }
                            frameLoaders[frameIndex - 1] = null;
                            ConsolePanel.writeLine(logPrefix + " loaded frame " + frameIndex + " of " + frameCount + " frames");
                            ConsoleDispatcher.instance.dispatch("writeLineToConsoleString", 0, 0,
                                    logPrefix + " loaded frame " + frameIndex + " of " + frameCount + " frames", null, 0, 0);
                        } catch (InterruptedException ex) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("GeneralImageLoader"));
                            cancel(true);
                        } catch (CancellationException ex) {
                            cancel(true);
                        }
                    }
                    // The centroid is taken from this frame's image before it is written, while
                    // slot 1 still holds it.
                    if (localNormalization) {
                        frameStatistics[frameIndex - 1] = computeCentroid(frameOutputs);
                    }
                    if (isCancelled()) {
                        cancelLoaders();
                        cancelFutures();
                        return null;
                    }
                    // pixelByteAll is allocated once with one plane of samples and reused for
                    // every band of every frame.
                    if (frameIndex == 1) {
                        pixelByteAll = new byte[pixelCount2];
                    }
                    try {
                        // Each band goes through the single-thread executor: ByteChannelLoader
                        // fills pixelByteAll with band k, and the plane is written at offset k ×
                        // pixelCount2 of frame frameIndex − 1. For 3 bands of a 1000 × 1000 frame,
                        // band 2 lands at offset 2,000,000.
                        for (int k = 0; k < bandCount; k++) {
                            ByteChannelLoader byteLoader = new ByteChannelLoader(k, pixelByteAll, frameOutputs);
                            executor.submit(byteLoader);
                            // Polled with 1 ms sleeps; an interrupted sleep cancels both the
                            // channel loader and the task.
                            while (!byteLoader.isDone()) {
                                try {
                                    Thread.sleep(1L);
                                } catch (InterruptedException ex) {
                                    byteLoader.cancel(true);
                                    cancel(true);
                                }
                            }
                            try {
                                // A failed channel load only requests cancellation; the check
                                // right after stops the run.
                                pixelByteAll = (byte[]) byteLoader.get();
                            } catch (InterruptedException ex) {
                                cancel(true);
                            } catch (ExecutionException ex) {
                                cancel(true);
                            } catch (CancellationException ex) {
                                cancel(true);
                            }
                            if (isCancelled()) {
                                cancelLoaders();
                                cancelFutures();
                                return null;
                            }
                            // Frame index is zero-based in the buffer, one-based in the loop.
                            frameBufferD.writeBytes(k * pixelCount2, pixelByteAll.length, pixelByteAll, frameIndex - 1);
                            if (isCancelled()) {
                                cancelLoaders();
                                cancelFutures();
                                return null;
                            }
                        }
                        ConsolePanel.writeLine(logPrefix + " wrote frame: " + frameIndex + " to file mapper");
                        ConsoleDispatcher.instance.dispatch("writeLineToConsoleString", 0, 0, logPrefix + " wrote frame: " + frameIndex + " to file mapper", null,
                                0, 0);
                        // Per-pixel weights are written only for frames that carry them and only
                        // when a weights buffer exists.
                        if (frameWeights != null) {
                            short[] perPixelWeightsAll = (short[]) frameOutputs[10];
                            if (perPixelWeightsAll != null & !loadAllFrames) {
                                // weightsAll is allocated at frame 1 and reused; a first frame
                                // without per-pixel weights keeps it null, but then loadAllFrames
                                // is true and this block is skipped.
                                if (frameIndex == 1) {
                                    weightsAll = new short[pixelCount2];
                                }
                                for (int k = 0; k < bandCount; k++) {
                                    // WeightRowWorker builds band k's weights for this frame from
                                    // frameWeights and the frame's per-pixel weights, returning
                                    // the array that is then written at offset k × pixelCount2.
                                    Future perPixelWeight = executor.submit(new WeightRowWorker(imageHeight, imageWidth, bandCount, k, frameIndex - 1, weightsAll, frameWeights, perPixelWeightsAll));
                                    try {
                                        weightsAll = (short[]) perPixelWeight.get();
                                    } catch (InterruptedException | CancellationException | ExecutionException ex) {
                                        cancel(true);
                                    }
                                    if (isCancelled()) {
                                        cancelLoaders();
                                        cancelFutures();
                                        return null;
                                    }
                                    frameBufferE.writeShorts(k * pixelCount2, weightsAll.length, weightsAll, frameIndex - 1);
                                    if (isCancelled()) {
                                        cancelLoaders();
                                        cancelFutures();
                                        return null;
                                    }
                                }
                                ConsolePanel.writeLine(logPrefix + " wrote weights of frame: " + frameIndex + " to file mapper");
                                ConsoleDispatcher.instance.dispatch("writeLineToConsoleString", 0, 0,
                                        logPrefix + " wrote weights of frame: " + frameIndex + " to file mapper", null, 0, 0);
                            }
                        }
                    } catch (ArrayIndexOutOfBoundsException ex) {
                        String sTitle = "Frames can't be integrated";
                        String msg = "These frames don't have the same image dimensions," + System.lineSeparator()
                                + "so these frames can't and shouldn't be integrated." + System.lineSeparator()
                                + System.lineSeparator() + "APP will cancel this integration task...";
                        JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, msg, sTitle, JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.warningIcon);
                        cancel(true);
                    }
                    // Stops after any failure in the write step above.
                    if (isCancelled()) {
                        return null;
                    }
                    // Frame 5 of 20 reports (5 / 20) × 24 + 1 = 7%.
                    setProgress((int) ((double) frameIndex / frameCount * 24.0 + 1.0)); // 1-25%
                    // All but the last frame's outputs are released; the last one stays as the
                    // base of the result array.
                    if (frameIndex < frameCount) {
                        frameOutputs[1] = null;
                        frameOutputs = null;
                    }
                }
                frameLoaders = null;
            }
            if (isCancelled()) {
                cancelLoaders();
                cancelFutures();
                return null;
            }
            // Loading is complete or was skipped because frameInfo was supplied.
            setProgress(25);
            // Requests a collection after the frame images are dropped, before the large pass
            // arrays are allocated.
            System.gc();
            // Local Normalization Correction runs over frameBufferD with band-plane chunks;
            // LncIterationTask receives the last frame's outputs, the centroid table and
            // bufferSize, and its Object[] result goes into slot 27 of the output.
            if (localNormalization) {
                frameBufferD.setReadChunk(pixelCount2, false);
                frameBufferD.setWriteChunk(pixelCount2, false);
                ConsoleDispatcher.instance.setStatus(logPrefix + " performing Local Normalization Correction " + lncFilterName + " on frames of integration" + integrationId
                        + " ...");
                ConsolePanel.writeLine(logPrefix + " " + lncFilterName + ": starting Local Normalization Correction ...");
                ConsoleDispatcher.instance.dispatch("writeLineToConsoleString", 0, 0,
                        logPrefix + " " + lncFilterName + ": starting Local Normalization Correction ...", null, 0, 0);
                LncIterationTask pixelLNC = new LncIterationTask(this, frameOutputs, frameStatistics, frameBufferD, lncFilterName, bufferSize);
                Future Fut0 = AstroPixelProcessor.primaryExecutor.submit(pixelLNC);
                LNCObjects = null;
                try {
                    // Blocks until the correction finishes; any failure cancels the task and the
                    // check below returns null.
                    LNCObjects = (Object[]) Fut0.get();
                } catch (InterruptedException | CancellationException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    ModuleErrorDialog.showModuleError(ex, "LNCWorker");
                    cancel(true);
                }
                if (isCancelled()) {
                    return null;
                }
            }
            // Without analysis lncAnalysis stays null and LncPixelCorrector gets null for it.
            lncAnalysis = null;
            if (analysisRequested) {
                frameBufferD.setReadChunk(pixelCount2, false);
                frameBufferD.setWriteChunk(pixelCount2, false);
                ConsoleDispatcher.instance.setStatus(logPrefix + " analysing frames of integration" + integrationId + " for Local Normalization Correction");
                // The analysis reads the frames from frameBufferD with band-plane chunks, just
                // like the correction above.
                LncRejectionWorker fastRejectionAnalysis = new LncRejectionWorker(this, frameOutputs, frameBufferD);
                Future Fut0 = AstroPixelProcessor.primaryExecutor.submit(fastRejectionAnalysis);
                try {
                    lncAnalysis = (Object[]) Fut0.get();
                } catch (InterruptedException | CancellationException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    ModuleErrorDialog.showModuleError(ex, "LNCRejectionWorker");
                    cancel(true);
                }
                if (isCancelled()) {
                    return null;
                }
                System.gc();
            }
            // Releases the last frame's image; slot 1 receives the integrated image later.
            frameOutputs[1] = null;
            int integerTotalPixels = totalPixels;
            // From here on, every buffer read covers one pass of totalPixels samples.
            frameBufferD.setReadChunk(integerTotalPixels, false);
            frameBufferD.setWriteChunk(integerTotalPixels, false);
            if (frameWeights != null & !loadAllFrames) {
                frameBufferE.setReadChunk(integerTotalPixels, true);
                frameBufferE.setWriteChunk(integerTotalPixels, true);
            }
            // Pass arrays: readers fill accumulator and quantizedRows, calculators read the buffer
            // and maskRows copies.
            accumulator = new float[frameCount][integerTotalPixels];
            quantizedRows = null;
            if (frameWeights != null) {
                quantizedRows = new short[frameCount][integerTotalPixels];
            }
            buffer = new float[frameCount][integerTotalPixels];
            if (frameWeights != null) {
                maskRows = new short[frameCount][integerTotalPixels];
            }
            // Capacity estimate of one reader per band per pass, plus one pass of slack: 1,000,000
            // pixels, 983,040 per pass and 3 bands give (1 + 1) × 3 = 6.
            int baseLength = (pixelCount2 / integerTotalPixels + 1) * bandCount;
            activeFutures = new ArrayList<>(baseLength);
            // Counts band steps across all passes; it is the index of the reader awaited in
            // activeFutures.
            int futurePointer = -1;
            if (isCancelled()) {
                cancelLoaders();
                cancelFutures();
                return null;
            }
            // The status line only changes for the first integration name, as during loading.
            if (AstroPixelProcessor.integrationNames[0].equals(baseName)) {
                ConsoleDispatcher.instance.setStatus(logPrefix + " integrating " + frameCount + " frames of integration" + integrationId + " ... ");
            }
            ConsolePanel.writeLineAndMarkStart(logPrefix + " starting actual integration...");
            ConsoleDispatcher.instance.dispatch("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, logPrefix + " starting actual integration...", null,
                    0, 0);
            // One corrector shared by all calculators of the run, loaded with the analysis result
            // and the LNC offsets and scales; reset after the passes.
            LncPixelCorrector lncPixelCorrector = new LncPixelCorrector();
            lncPixelCorrector.loadParameters(lncAnalysis, lncOffsets, lncScales);
            int range = 0;
            int startPixel = 0;
            int usedPixels = 0;
            // Uncalibrated byte data integrates back into bytes; the calibrated case below
            // produces a USHORT image.
            if (!calibrate) {
                // The whole interleaved result lives in memory: pixelCount bytes.
                byte[] ristampaAll = new byte[pixelCount];
                float[] buffer2 = null;
                // One pass per totalPixels pixels: for 1,000,000 pixels and 983,040 per pass, i0
                // takes 0 and 983,040.
                for (int i0 = 0; i0 < pixelCount2; i0 += integerTotalPixels) {
                    // Only for the progress text: a full pass shows i0 + totalPixels + 1 as its
                    // end, the last partial pass shows pixelCount2.
                    int j1 = i0 + integerTotalPixels + 1;
                    if (pixelCount2 - i0 < integerTotalPixels) {
                        j1 = pixelCount2;
                    }
                    ConsolePanel.replaceLastLine(logPrefix + " integrating pixels " + (i0 + 1) + " to " + j1 + " of " + pixelCount2);
                    ConsoleDispatcher.instance.dispatch("replaceLastLineOfConsoleString", 0, 0,
                            logPrefix + " integrating pixels " + (i0 + 1) + " to " + j1 + " of " + pixelCount2, null, 0, 0);
                    // Bands are reduced one at a time within a pass; band steps and passes share
                    // one pipeline of readers.
                    for (int i1 = 0; i1 < bandCount; i1++) {
                        futurePointer++;
                        if (isCancelled()) {
                            cancelLoaders();
                            cancelFutures();
                            return null;
                        }
                        // Keep one reader ahead: the next band, or the first band of the next pass
                        if (futurePointer == 0) {
                            // The very first step submits two readers, this band's and the next
                            // one, so one read is always queued while the current band is reduced.
                            activeFutures.add(futurePointer, executor.submit(new PixelReader(this, i0, i1, integerTotalPixels, loadAllFrames, dataType, accumulator, quantizedRows, frameWeights, frameBufferD, frameBufferE)));
                            if (i1 + 1 < bandCount) {
                                activeFutures.add(futurePointer + 1,
                                        executor.submit(new PixelReader(this, i0, i1 + 1, integerTotalPixels, loadAllFrames, dataType, accumulator, quantizedRows, frameWeights, frameBufferD, frameBufferE)));
                            } else if (i0 + integerTotalPixels < pixelCount2) {
                                activeFutures.add(futurePointer + 1,
                                        executor.submit(new PixelReader(this, i0 + integerTotalPixels, 0, integerTotalPixels, loadAllFrames, dataType, accumulator, quantizedRows, frameWeights, frameBufferD, frameBufferE)));
                            }
                        } else if (i1 + 1 < bandCount) {
                            // Later steps add only the reader after the current one, at index
                            // futurePointer + 1.
                            activeFutures.add(futurePointer + 1, executor.submit(new PixelReader(this, i0, i1 + 1, integerTotalPixels, loadAllFrames, dataType, accumulator, quantizedRows, frameWeights, frameBufferD, frameBufferE)));
                        } else if (i0 + integerTotalPixels < pixelCount2) {
                            activeFutures.add(futurePointer + 1, executor.submit(new PixelReader(this, i0 + integerTotalPixels, 0, integerTotalPixels, loadAllFrames, dataType, accumulator, quantizedRows, frameWeights, frameBufferD, frameBufferE)));
                        }
                        try {
                            // Blocks until this band's reader finishes. readerResult carries range
                            // (samples per frame copied below), startPixel and usedPixels, the
                            // last two handed to every calculator.
                            int[] readerResult = (int[]) ((Future) activeFutures.get(futurePointer)).get();
                            range = readerResult[0];
                            startPixel = readerResult[1];
                            usedPixels = readerResult[2];
                        } catch (InterruptedException | CancellationException ex) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("FloatPixelReader"));
                            cancel(true);
                        }
                        if (isCancelled()) {
                            cancelLoaders();
                            cancelFutures();
                            return null;
                        }
                        // Copies range samples per frame from accumulator into buffer, and the
                        // weights into maskRows, so the queued reader can write accumulator while
                        // the calculators work.
                        for (int y = 0; y < frameCount; y++) {
                            System.arraycopy(accumulator[y], 0, buffer[y], 0, range);
                            if (frameWeights != null) {
                                System.arraycopy(quantizedRows[y], 0, maskRows[y], 0, range);
                            }
                        }
                        mappedFileUsed = false;
                        // One PixelCalculator per thread on the primary executor; each gets its
                        // task index, chunkSize, the reader's startPixel and usedPixels, the
                        // copied rows and the shared corrector.
                        for (int t = 0; t < tasks; t++) {
                            calculatorFutures.add(t,
                                    AstroPixelProcessor.primaryExecutor.submit(new PixelCalculator(this, t, chunkSize, usedPixels, startPixel, buffer, maskRows, lncPixelCorrector)));
                        }
                        // Progress halfway through this band. With 3 bands and a first pass of
                        // 983,040 of 1,000,000 pixels (assuming range equals the pass size), band
                        // 0 reports 36% and band 2 reports 82%.
                        double progressFactor = factor1 * (range * factor0);
                        progress = (int) ((0.5 * progressFactor + i1 * progressFactor + i0 * factor0) * 70.0 + 25.0);
                        setProgress(progress);
                        // Results are collected in task order; a failure requests cancellation and
                        // the check below stops the run.
                        for (int t = 0; t < tasks; t++) {
                            try {
                                buffer2 = (float[]) ((Future) calculatorFutures.get(t)).get();
                            } catch (InterruptedException ex) {
                                cancel(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, "FloatPixelCalculator");
                                cancel(true);
                            }
                            if (isCancelled()) {
                                cancelLoaders();
                                cancelFutures();
                                return null;
                            }
                            // Thread t covers pixels [i0 + t × chunkSize, i0 + (t + 1) ×
                            // chunkSize) of the plane.
                            int kpixel = t * chunkSize;
                            int pixelStart = i0 + kpixel;
                            int nopixels = chunkSize;
                            int lastPixel = pixelStart + nopixels - 1;
                            // Clamp for the last pass: with 1,000,000 pixels, chunkSize 122,880
                            // and i0 = 983,040, thread 0 copies 16,960 pixels, and thread 1 gets a
                            // negative count so its loop does not run.
                            int planeSize = pixelCount / bandCount;
                            if (lastPixel >= planeSize) {
                                nopixels = planeSize - pixelStart;
                            }
                            for (int j = 0; j < nopixels; j++) {
                                // Interleaved index band + pixel × bands: pixel 10, band 2 of 3 →
                                // 32. (byte)(int) truncates and keeps the low 8 bits, so 255.7
                                // becomes 0xFF.
                                ristampaAll[i1 + (pixelStart + j) * bandCount] = (byte) (int) buffer2[j];
                                // Each calculator result holds the pixel values followed by the optional map values
                                if (createRejectionMap) {
                                    // With the rejection map on, its values start at chunkSize,
                                    // followed by the weight map and then the normalization map at
                                    // the next chunkSize offsets. Map arrays are indexed within
                                    // the pass: thread 1, pixel 5, band 2 of 3 with chunkSize
                                    // 122,880 gives (122,885) × 3 + 2 = 368,657.
                                    int mapIndex = i1 + (kpixel + j) * bandCount;
                                    rejectionMap[mapIndex] = toByte(buffer2[chunkSize + j]);
                                    if (createWeightMap) {
                                        // Weight map values go through toScaledByte, rejection
                                        // values through toByte, normalization values are stored
                                        // as floats.
                                        weightMap[mapIndex] = toScaledByte(buffer2[2 * chunkSize + j]);
                                        if (createNormalizationMap) {
                                            normalizationMap[mapIndex] = buffer2[3 * chunkSize + j];
                                        }
                                    } else if (createNormalizationMap) {
                                        normalizationMap[mapIndex] = buffer2[2 * chunkSize + j];
                                    }
                                } else if (createWeightMap) {
                                    int mapIndex = i1 + (kpixel + j) * bandCount;
                                    // Without a rejection map the weight map section starts right
                                    // after the pixel values.
                                    weightMap[mapIndex] = toScaledByte(buffer2[chunkSize + j]);
                                    if (createNormalizationMap) {
                                        normalizationMap[mapIndex] = buffer2[2 * chunkSize + j];
                                    }
                                } else if (createNormalizationMap) {
                                    // With only the normalization map it follows the pixel values
                                    // directly.
                                    normalizationMap[i1 + (kpixel + j) * bandCount] = buffer2[chunkSize + j];
                                }
                            }
                        }
                    }
                    // After all bands of a pass, each map array is written at offset i0 × bands,
                    // e.g. 983,040 × 3 = 2,949,120 for the second pass. The whole array is written
                    // even on the last, shorter pass.
                    if (createRejectionMap | createWeightMap | createNormalizationMap) {
                        int mapOffset = i0 * bandCount;
                        if (createRejectionMap) {
                            frameBufferA.writeBytes(mapOffset, rejectionMap.length, rejectionMap, 0);
                        }
                        if (createWeightMap) {
                            frameBufferB.writeBytes(mapOffset, weightMap.length, weightMap, 0);
                        }
                        if (createNormalizationMap) {
                            frameBufferC.writeFloats(mapOffset, normalizationMap.length, normalizationMap, 0);
                        }
                    }
                }
                // Releases the pass arrays before the result image is built.
                accumulator = null;
                quantizedRows = null;
                buffer = null;
                maskRows = null;
                ConsolePanel.writeLine(logPrefix + " constructing integration result");
                ConsoleDispatcher.instance.dispatch("writeLineToConsoleString", 0, 0, logPrefix + " constructing integration result", null, 0, 0);
                // Wraps the in-memory result without copying it; the image shares ristampaAll.
                DataBufferByte dbb = new DataBufferByte(ristampaAll, pixelCount);
                WritableRaster raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, imageWidth, imageHeight,
                        bandCount, imageWidth * bandCount, bandIndices), dbb, null);
                // The result colour model uses this raster's data type, which may differ from the
                // frames' type in the calibrated branches.
                ComponentColorModel model = new ComponentColorModel(colorSpace, hasAlpha, alphaPremultiplied, bitDepth,
                        raster.getDataBuffer().getDataType());
                frameOutputs[1] = new BufferedImage(model, raster, false, new Properties());
                // Slot 27 carries the Local Normalization Correction result, or null when it did
                // not run.
                frameOutputs[27] = LNCObjects;
            } else {
                // Calibrated byte data is stored as USHORT scaled by 256: 200 becomes 51,200.
                float coeff = (float) Math.pow(2.0, 8.0);
                // The calibrated result needs two bytes per sample: pixelCount shorts.
                short[] ristampaAll = new short[pixelCount];
                float[] buffer2 = null;
                for (int i0 = 0; i0 < pixelCount2; i0 += integerTotalPixels) {
                    int j1 = i0 + integerTotalPixels + 1;
                    if (pixelCount2 - i0 < integerTotalPixels) {
                        j1 = pixelCount2;
                    }
                    ConsolePanel.replaceLastLine(logPrefix + " integrating pixels " + (i0 + 1) + " to " + j1 + " of " + pixelCount2);
                    ConsoleDispatcher.instance.dispatch("replaceLastLineOfConsoleString", 0, 0,
                            logPrefix + " integrating pixels " + (i0 + 1) + " to " + j1 + " of " + pixelCount2, null, 0, 0);
                    for (int i1 = 0; i1 < bandCount; i1++) {
                        futurePointer++;
                        if (isCancelled()) {
                            cancelLoaders();
                            cancelFutures();
                            return null;
                        }
                        if (futurePointer == 0) {
                            activeFutures.add(futurePointer, executor.submit(new PixelReader(this, i0, i1, integerTotalPixels, loadAllFrames, dataType, accumulator, quantizedRows, frameWeights, frameBufferD, frameBufferE)));
                            if (i1 + 1 < bandCount) {
                                activeFutures.add(futurePointer + 1,
                                        executor.submit(new PixelReader(this, i0, i1 + 1, integerTotalPixels, loadAllFrames, dataType, accumulator, quantizedRows, frameWeights, frameBufferD, frameBufferE)));
                            } else if (i0 + integerTotalPixels < pixelCount2) {
                                activeFutures.add(futurePointer + 1,
                                        executor.submit(new PixelReader(this, i0 + integerTotalPixels, 0, integerTotalPixels, loadAllFrames, dataType, accumulator, quantizedRows, frameWeights, frameBufferD, frameBufferE)));
                            }
                        } else if (i1 + 1 < bandCount) {
                            activeFutures.add(futurePointer + 1, executor.submit(new PixelReader(this, i0, i1 + 1, integerTotalPixels, loadAllFrames, dataType, accumulator, quantizedRows, frameWeights, frameBufferD, frameBufferE)));
                        } else if (i0 + integerTotalPixels < pixelCount2) {
                            activeFutures.add(futurePointer + 1, executor.submit(new PixelReader(this, i0 + integerTotalPixels, 0, integerTotalPixels, loadAllFrames, dataType, accumulator, quantizedRows, frameWeights, frameBufferD, frameBufferE)));
                        }
                        try {
                            int[] readerResult = (int[]) ((Future) activeFutures.get(futurePointer)).get();
                            range = readerResult[0];
                            startPixel = readerResult[1];
                            usedPixels = readerResult[2];
                        } catch (InterruptedException ex) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, "FloatPixelReader");
                            cancel(true);
                        }
                        if (isCancelled()) {
                            cancelLoaders();
                            cancelFutures();
                            return null;
                        }
                        for (int y = 0; y < frameCount; y++) {
                            System.arraycopy(accumulator[y], 0, buffer[y], 0, range);
                            if (frameWeights != null) {
                                System.arraycopy(quantizedRows[y], 0, maskRows[y], 0, range);
                            }
                        }
                        mappedFileUsed = false;
                        for (int t = 0; t < tasks; t++) {
                            calculatorFutures.add(t,
                                    AstroPixelProcessor.primaryExecutor.submit(new PixelCalculator(this, t, chunkSize, usedPixels, startPixel, buffer, maskRows, lncPixelCorrector)));
                        }
                        double progressFactor = factor1 * (range * factor0);
                        progress = (int) ((0.5 * progressFactor + i1 * progressFactor + i0 * factor0) * 70.0 + 25.0);
                        setProgress(progress);
                        for (int t = 0; t < tasks; t++) {
                            try {
                                buffer2 = (float[]) ((Future) calculatorFutures.get(t)).get();
                            } catch (InterruptedException ex) {
                                cancel(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, "FloatPixelCalculator");
                                cancel(true);
                            }
                            if (isCancelled()) {
                                cancelLoaders();
                                cancelFutures();
                                return null;
                            }
                            int kpixel = t * chunkSize;
                            int pixelStart = i0 + kpixel;
                            int nopixels = chunkSize;
                            int lastPixel = pixelStart + nopixels - 1;
                            int planeSize = pixelCount / bandCount;
                            if (lastPixel >= planeSize) {
                                nopixels = planeSize - pixelStart;
                            }
                            for (int j = 0; j < nopixels; j++) {
                                // (short)(int) keeps the low 16 bits of the scaled value, so the
                                // 8-bit range maps onto 0..65,280.
                                ristampaAll[i1 + (pixelStart + j) * bandCount] = (short) (int) (coeff * buffer2[j]);
                                if (createRejectionMap) {
                                    int mapIndex = i1 + (kpixel + j) * bandCount;
                                    rejectionMap[mapIndex] = toByte(buffer2[chunkSize + j]);
                                    if (createWeightMap) {
                                        // Same map layout as in the uncalibrated byte branch, with
                                        // the named offsets.
                                        weightMap[mapIndex] = toScaledByte(buffer2[chunkSizeTwo + j]);
                                        if (createNormalizationMap) {
                                            normalizationMap[mapIndex] = buffer2[chunkSizeThree + j];
                                        }
                                    } else if (createNormalizationMap) {
                                        normalizationMap[mapIndex] = buffer2[chunkSizeTwo + j];
                                    }
                                } else if (createWeightMap) {
                                    int mapIndex = i1 + (kpixel + j) * bandCount;
                                    weightMap[mapIndex] = toScaledByte(buffer2[chunkSize + j]);
                                    if (createNormalizationMap) {
                                        normalizationMap[mapIndex] = buffer2[chunkSizeTwo + j];
                                    }
                                } else if (createNormalizationMap) {
                                    normalizationMap[i1 + (kpixel + j) * bandCount] = buffer2[chunkSize + j];
                                }
                            }
                        }
                    }
                    if (createRejectionMap | createWeightMap | createNormalizationMap) {
                        int mapOffset = i0 * bandCount;
                        if (createRejectionMap) {
                            frameBufferA.writeBytes(mapOffset, rejectionMap.length, rejectionMap, 0);
                        }
                        if (createWeightMap) {
                            frameBufferB.writeBytes(mapOffset, weightMap.length, weightMap, 0);
                        }
                        if (createNormalizationMap) {
                            frameBufferC.writeFloats(mapOffset, normalizationMap.length, normalizationMap, 0);
                        }
                    }
                }
                accumulator = null;
                quantizedRows = null;
                buffer = null;
                maskRows = null;
                ConsolePanel.writeLine(logPrefix + " constructing integration result");
                ConsoleDispatcher.instance.dispatch("writeLineToConsoleString", 0, 0, logPrefix + " constructing integration result", null, 0, 0);
                DataBufferUShort dbus = new DataBufferUShort(ristampaAll, pixelCount);
                WritableRaster raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, imageWidth, imageHeight,
                        bandCount, imageWidth * bandCount, bandIndices), dbus, null);
                ComponentColorModel model = new ComponentColorModel(colorSpace, hasAlpha, alphaPremultiplied, bitDepth,
                        raster.getDataBuffer().getDataType());
                // Byte input calibrated: the result image is USHORT.
                frameOutputs[1] = new BufferedImage(model, raster, false, new Properties());
                frameOutputs[27] = LNCObjects;
            }
            // Clears the corrector and drops the per-task scratch arrays before the closing steps.
            lncPixelCorrector.reset();
            frameData = null;
            channelData = null;
            alphaPlanes = null;
            auxBuffer = null;
            blurBuffer = null;
            lumaRows = null;
            normalizationCoeffs = null;
            chromaRows = null;
            // Thread.interrupted() also clears the interrupt flag; an interrupt that arrived
            // during the passes ends the run with null.
            if (Thread.interrupted()) {
                return null;
            }
            // Passes done for byte data.
            setProgress(98);
        } else if (dataType != DataBuffer.TYPE_USHORT && dataType != DataBuffer.TYPE_SHORT) {
            // INT data: the same steps as the byte branch, with int planes while loading.
            if (dataType == DataBuffer.TYPE_INT) {
                // Calculator futures start empty for this run.
                calculatorFutures = new ArrayList<>(tasks);
                if (hasWeights) {
                    frameData = new float[tasks][frameCount][2];
                    channelData = new float[tasks][frameCount][4];
                    normalizationCoeffs = new float[tasks][4];
                    alphaPlanes = new float[tasks][frameCount][2];
                } else {
                    auxBuffer = new float[tasks][frameCount];
                    blurBuffer = new float[tasks][frameCount];
                    lumaRows = new float[tasks][frameCount];
                    normalizationCoeffs = new float[tasks][3];
                }
                // Same chromaRows sizing rule as in the byte branch.
                if (!createRejectionMap) {
                    if (hasWeights) {
                        if (!createWeightMap) {
                            if (!createNormalizationMap) {
                                chromaRows = new float[tasks][chunkSize];
                            } else {
                                chromaRows = new float[tasks][chunkSizeTwo];
                            }
                        } else if (!createNormalizationMap) {
                            chromaRows = new float[tasks][chunkSizeTwo];
                        } else {
                            chromaRows = new float[tasks][chunkSizeThree];
                        }
                    } else if (!createNormalizationMap) {
                        chromaRows = new float[tasks][chunkSize];
                    } else {
                        chromaRows = new float[tasks][chunkSizeTwo];
                    }
                } else if (hasWeights) {
                    if (!createWeightMap) {
                        if (!createNormalizationMap) {
                            chromaRows = new float[tasks][chunkSizeTwo];
                        } else {
                            chromaRows = new float[tasks][chunkSizeThree];
                        }
                    } else if (!createNormalizationMap) {
                        chromaRows = new float[tasks][chunkSizeThree];
                    } else {
                        chromaRows = new float[tasks][chunkSizeFour];
                    }
                } else if (!createNormalizationMap) {
                    chromaRows = new float[tasks][chunkSizeTwo];
                } else {
                    chromaRows = new float[tasks][chunkSizeThree];
                }
                // Band-plane chunks while loading, as in the byte branch.
                frameBufferD.setReadChunk(pixelCount2, false);
                frameBufferD.setWriteChunk(pixelCount2, false);
                if (frameWeights != null & !loadAllFrames) {
                    frameBufferE.setReadChunk(pixelCount2, true);
                    frameBufferE.setWriteChunk(pixelCount2, true);
                }
                // Frames are loaded and written only when frameInfo was not supplied.
                if (frameInfo == null) {
                    int[] pixelIntAll = null;
                    short[] weightsAll = null;
                    // Same frame loop as in the byte branch; frame 1 uses the outputs of the
                    // earlier first-frame load.
                    for (; frameIndex <= frameCount; frameIndex++) {
                        // Four-frame read-ahead, identical to the byte branch: three loaders ahead
                        // of the one awaited.
                        if (bufferFourFrames) {
                            if (frameIndex != 1) {
                                if (frameIndex + 2 < frameCount) {
                                    AstroPixelProcessor.primaryExecutor.submit(frameLoaders[frameIndex + 2]);
                                }
                                try {
                                    while (!frameLoaders[frameIndex - 1].isDone()) {
                                        if (isCancelled()) {
                                            cancelLoaders();
                                            cancelFutures();
                                            return null;
                                        }
                                        Thread.sleep(1L);
                                    }
                                    frameOutputs = (Object[]) frameLoaders[frameIndex - 1].get();
                                    if (frameLoaders[frameIndex - 1].hasAlignmentData()) {
                                        double[] aligningStatistics = null;
                                        if (frameOutputs[42] != null) {
                                            aligningStatistics = (double[]) frameOutputs[42];
                                        }
                                        File frameFile = frameLoaders[frameIndex - 1].getFile();
                                        int len = MainPanel.frameTable.length;
                                        for (int row = 0; row < len; row++) {
                                            File listedFile = (File) MainPanel.frameTable[row][0];
                                            if (frameFile.toString().equals(listedFile.toString())) {
                                                MainPanel.frameTable[row][10] = aligningStatistics;
                                                break;
                                            }
                                        }
                                    }
                                    frameLoaders[frameIndex - 1] = null;
                                    ConsolePanel.writeLine(logPrefix + " loaded frame " + frameIndex + " of " + frameCount + " frames");
                                    ConsoleDispatcher.instance.dispatch("writeLineToConsoleString", 0, 0,
                                            logPrefix + " loaded frame " + frameIndex + " of " + frameCount + " frames", null, 0, 0);
                                } catch (InterruptedException ex) {
                                    cancel(true);
                                } catch (ExecutionException ex) {
                                    ModuleErrorDialog.showModuleError(ex, new String("GeneralImageLoader"));
                                    cancel(true);
                                } catch (CancellationException ex) {
                                    cancel(true);
                                }
                            } else {
                                if (frameIndex < frameCount) {
                                    AstroPixelProcessor.primaryExecutor.submit(frameLoaders[frameIndex]);
                                }
                                if (frameIndex + 1 < frameCount) {
                                    AstroPixelProcessor.primaryExecutor.submit(frameLoaders[frameIndex + 1]);
                                }
                                if (frameIndex + 2 < frameCount) {
                                    AstroPixelProcessor.primaryExecutor.submit(frameLoaders[frameIndex + 2]);
                                }
                            }
                        } else if (bufferTwoFrames) {
                            // Two-frame read-ahead: one loader ahead of the one awaited.
                            if (frameIndex != 1) {
                                if (frameIndex < frameCount) {
                                    AstroPixelProcessor.primaryExecutor.submit(frameLoaders[frameIndex]);
                                }
                                try {
                                    while (!frameLoaders[frameIndex - 1].isDone()) {
                                        if (isCancelled()) {
                                            cancelLoaders();
                                            cancelFutures();
                                            return null;
                                        }
                                        Thread.sleep(1L);
                                    }
                                    frameOutputs = (Object[]) frameLoaders[frameIndex - 1].get();
                                    if (frameLoaders[frameIndex - 1].hasAlignmentData()) {
                                        double[] aligningStatistics = null;
                                        if (frameOutputs[42] != null) {
                                            aligningStatistics = (double[]) frameOutputs[42];
                                        }
                                        File frameFile = frameLoaders[frameIndex - 1].getFile();
                                        int len = MainPanel.frameTable.length;
                                        for (int row = 0; row < len; row++) {
                                            File listedFile = (File) MainPanel.frameTable[row][0];
                                            if (frameFile.toString().equals(listedFile.toString())) {
                                                MainPanel.frameTable[row][10] = aligningStatistics;
                                                break;
                                            }
                                        }
                                    }
                                    frameLoaders[frameIndex - 1] = null;
                                    ConsolePanel.writeLine(logPrefix + " loaded frame " + frameIndex + " of " + frameCount + " frames");
                                    ConsoleDispatcher.instance.dispatch("writeLineToConsoleString", 0, 0,
                                            logPrefix + " loaded frame " + frameIndex + " of " + frameCount + " frames", null, 0, 0);
                                } catch (InterruptedException ex) {
                                    cancel(true);
                                } catch (ExecutionException ex) {
                                    ModuleErrorDialog.showModuleError(ex, new String("GeneralImageLoader"));
                                    cancel(true);
                                } catch (CancellationException ex) {
                                    cancel(true);
                                }
                            } else if (frameIndex < frameCount) {
                                AstroPixelProcessor.primaryExecutor.submit(frameLoaders[frameIndex]);
                            }
                        } else if (frameIndex != 1) {
                            try {
                                if (frameIndex <= frameCount) {
                                    AstroPixelProcessor.primaryExecutor.submit(frameLoaders[frameIndex - 1]);
                                }
                                while (!frameLoaders[frameIndex - 1].isDone()) {
                                    if (isCancelled()) {
                                        cancelLoaders();
                                        cancelFutures();
                                        return null;
                                    }
                                    Thread.sleep(1L);
                                }
                                frameOutputs = (Object[]) frameLoaders[frameIndex - 1].get();
                                if (frameLoaders[frameIndex - 1].hasAlignmentData()) {
                                    double[] aligningStatistics = null;
                                    if (frameOutputs[42] != null) {
                                        aligningStatistics = (double[]) frameOutputs[42];
                                    }
                                    File frameFile = frameLoaders[frameIndex - 1].getFile();
                                    int len = MainPanel.frameTable.length;
                                    for (int row = 0; row < len; row++) {
                                        File listedFile = (File) MainPanel.frameTable[row][0];
                                        if (frameFile.toString().equals(listedFile.toString())) {
                                            MainPanel.frameTable[row][10] = aligningStatistics;
                                            break;
                                        }
                                    }
                                }
                                frameLoaders[frameIndex - 1] = null;
                                ConsolePanel.writeLine(logPrefix + " loaded frame " + frameIndex + " of " + frameCount + " frames");
                                ConsoleDispatcher.instance.dispatch("writeLineToConsoleString", 0, 0,
                                        logPrefix + " loaded frame " + frameIndex + " of " + frameCount + " frames", null, 0, 0);
                            } catch (InterruptedException ex) {
                                cancel(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, new String("GeneralImageLoader"));
                                cancel(true);
                            } catch (CancellationException ex) {
                                cancel(true);
                            }
                        }
                        // Centroid of this frame while its image is still held in slot 1.
                        if (localNormalization) {
                            frameStatistics[frameIndex - 1] = computeCentroid(frameOutputs);
                        }
                        if (isCancelled()) {
                            cancelLoaders();
                            cancelFutures();
                            return null;
                        }
                        // One int plane reused for all bands and frames.
                        if (frameIndex == 1) {
                            pixelIntAll = new int[pixelCount2];
                        }
                        try {
                            // IntChannelLoader extracts band k into pixelIntAll and the plane is
                            // written at offset k × pixelCount2 of the zero-based frame.
                            for (int k = 0; k < bandCount; k++) {
                                // Submitted to the single-thread executor and polled directly, as
                                // for bytes.
                                IntChannelLoader intLoader = new IntChannelLoader(k, pixelIntAll, frameOutputs);
                                executor.submit(intLoader);
                                while (!intLoader.isDone()) {
                                    try {
                                        Thread.sleep(1L);
                                    } catch (InterruptedException ex) {
                                        intLoader.cancel(true);
                                        cancel(true);
                                    }
                                }
                                try {
                                    pixelIntAll = (int[]) intLoader.get();
                                } catch (InterruptedException ex) {
                                    cancel(true);
                                } catch (ExecutionException ex) {
                                    cancel(true);
                                } catch (CancellationException ex) {
                                    cancel(true);
                                }
                                if (isCancelled()) {
                                    cancelLoaders();
                                    cancelFutures();
                                    return null;
                                }
                                // writeInts stores the plane; a cancellation requested during the
                                // write is checked right after.
                                frameBufferD.writeInts(k * pixelCount2, pixelIntAll.length, pixelIntAll, frameIndex - 1);
                                if (isCancelled()) {
                                    cancelLoaders();
                                    cancelFutures();
                                    return null;
                                }
                            }
                            ConsolePanel.writeLine(logPrefix + " wrote frame: " + frameIndex + " to file mapper");
                            ConsoleDispatcher.instance.dispatch("writeLineToConsoleString", 0, 0, logPrefix + " wrote frame: " + frameIndex + " to file mapper",
                                    null, 0, 0);
                            // Per-pixel weights, exactly as in the byte branch.
                            if (frameWeights != null) {
                                short[] perPixelWeightsAll = (short[]) frameOutputs[10];
                                if (perPixelWeightsAll != null & !loadAllFrames) {
                                    if (frameIndex == 1) {
                                        weightsAll = new short[pixelCount2];
                                    }
                                    for (int k = 0; k < bandCount; k++) {
                                        // WeightRowWorker returns the weights for band k, which
                                        // replace weightsAll before being written.
                                        Future perPixelWeight = executor.submit(new WeightRowWorker(imageHeight, imageWidth, bandCount, k, frameIndex - 1, weightsAll, frameWeights, perPixelWeightsAll));
                                        try {
                                            weightsAll = (short[]) perPixelWeight.get();
                                        } catch (InterruptedException | CancellationException | ExecutionException ex) {
                                            cancel(true);
                                        }
                                        if (isCancelled()) {
                                            cancelLoaders();
                                            cancelFutures();
                                            return null;
                                        }
                                        frameBufferE.writeShorts(k * pixelCount2, weightsAll.length, weightsAll, frameIndex - 1);
                                        if (isCancelled()) {
                                            cancelLoaders();
                                            cancelFutures();
                                            return null;
                                        }
                                    }
                                    ConsolePanel.writeLine(logPrefix + " wrote weights of frame: " + frameIndex + " to file mapper");
                                    ConsoleDispatcher.instance.dispatch("writeLineToConsoleString", 0, 0,
                                            logPrefix + " wrote weights of frame: " + frameIndex + " to file mapper", null, 0, 0);
                                }
                            }
                        } catch (ArrayIndexOutOfBoundsException ex) {
                            String sTitle = "Frames can't be integrated";
                            String msg = "These frames don't have the same image dimensions," + System.lineSeparator()
                                    + "so these frames can't and shouldn't be integrated." + System.lineSeparator()
                                    + System.lineSeparator() + "APP will cancel this integration task...";
                            JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, msg, sTitle, JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.warningIcon);
                            cancel(true);
                        }
                        if (isCancelled()) {
                            return null;
                        }
                        // Frame 10 of 40 reports 7%; outputs of every frame but the last are
                        // released.
                        setProgress((int) ((double) frameIndex / frameCount * 24.0 + 1.0)); // 1-25%
                        if (frameIndex < frameCount) {
                            frameOutputs[1] = null;
                            frameOutputs = null;
                        }
                    }
                    frameLoaders = null;
                }
                // Loading finished; progress is set before the cancellation check here, unlike the
                // byte branch.
                setProgress(25);
                if (isCancelled()) {
                    cancelLoaders();
                    cancelFutures();
                    return null;
                }
                System.gc();
                // Local Normalization Correction over the int frames, same inputs as in the byte
                // branch.
                if (localNormalization) {
                    frameBufferD.setReadChunk(pixelCount2, false);
                    frameBufferD.setWriteChunk(pixelCount2, false);
                    ConsoleDispatcher.instance.setStatus(logPrefix + " performing Local Normalization Correction " + lncFilterName + "  on frames of integration" + integrationId
                            + " ...");
                    ConsolePanel.writeLine(logPrefix + " " + lncFilterName + ": starting Local Normalization Correction ...");
                    ConsoleDispatcher.instance.dispatch("writeLineToConsoleString", 0, 0,
                            logPrefix + " " + lncFilterName + ": starting Local Normalization Correction ...", null, 0, 0);
                    LncIterationTask pixelLNC = new LncIterationTask(this, frameOutputs, frameStatistics, frameBufferD, lncFilterName, bufferSize);
                    Future Fut0 = AstroPixelProcessor.primaryExecutor.submit(pixelLNC);
                    LNCObjects = null;
                    try {
                        LNCObjects = (Object[]) Fut0.get();
                    } catch (InterruptedException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        ModuleErrorDialog.showModuleError(ex, new String("LNCWorker"));
                        cancel(true);
                    } catch (CancellationException ex) {
                        cancel(true);
                    }
                    if (isCancelled()) {
                        return null;
                    }
                }
                lncAnalysis = null;
                // Optional analysis for the corrector, reading band-plane chunks.
                if (analysisRequested) {
                    frameBufferD.setReadChunk(pixelCount2, false);
                    frameBufferD.setWriteChunk(pixelCount2, false);
                    ConsoleDispatcher.instance.setStatus(logPrefix + " analysing frames of integration" + integrationId + " for Local Normalization Correction");
                    LncRejectionWorker fastRejectionAnalysis = new LncRejectionWorker(this, frameOutputs, frameBufferD);
                    Future Fut0 = AstroPixelProcessor.primaryExecutor.submit(fastRejectionAnalysis);
                    try {
                        lncAnalysis = (Object[]) Fut0.get();
                    } catch (InterruptedException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        ModuleErrorDialog.showModuleError(ex, new String("LNCRejectionWorker"));
                        cancel(true);
                    } catch (CancellationException ex) {
                        cancel(true);
                    }
                    if (isCancelled()) {
                        return null;
                    }
                    System.gc();
                }
                // Releases the last frame's image before the pass arrays are allocated.
                frameOutputs[1] = null;
                int integerTotalPixels = totalPixels;
                // Pass arrays as in the byte branch, sized frameCount × totalPixels.
                accumulator = new float[frameCount][integerTotalPixels];
                quantizedRows = null;
                if (frameWeights != null) {
                    quantizedRows = new short[frameCount][integerTotalPixels];
                }
                buffer = new float[frameCount][integerTotalPixels];
                if (frameWeights != null) {
                    maskRows = new short[frameCount][integerTotalPixels];
                }
                // Capacity estimate for the reader futures, one per band per pass plus one pass.
                int baseLength = (pixelCount2 / integerTotalPixels + 1) * bandCount;
                activeFutures = new ArrayList<>(baseLength);
                int futurePointer = -1;
                if (isCancelled()) {
                    cancelLoaders();
                    cancelFutures();
                    return null;
                }
                if (AstroPixelProcessor.integrationNames[0].equals(baseName)) {
                    ConsoleDispatcher.instance.setStatus(logPrefix + " integrating " + frameCount + " frames of integration" + integrationId + " ... ");
                }
                ConsolePanel.writeLineAndMarkStart(logPrefix + " starting actual integration...");
                ConsoleDispatcher.instance.dispatch("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, logPrefix + " starting actual integration...",
                        null, 0, 0);
                // One corrector per run, shared by all calculators.
                LncPixelCorrector lncPixelCorrector = new LncPixelCorrector();
                lncPixelCorrector.loadParameters(lncAnalysis, lncOffsets, lncScales);
                int range = 0;
                int startPixel = 0;
                int usedPixels = 0;
                // Here the chunk size switches to one pass after the corrector is set up; no reads
                // happen in between.
                frameBufferD.setReadChunk(integerTotalPixels, false);
                frameBufferD.setWriteChunk(integerTotalPixels, false);
                if (frameWeights != null & !loadAllFrames) {
                    frameBufferE.setReadChunk(integerTotalPixels, true);
                    frameBufferE.setWriteChunk(integerTotalPixels, true);
                }
                // Uncalibrated INT data keeps an int result.
                if (!calibrate) {
                    // One int per interleaved sample of the result.
                    int[] intarray = new int[pixelCount];
                    float[] buffer2 = null;
                    // Pass loop, identical in structure to the byte branch.
                    for (int i0 = 0; i0 < pixelCount2; i0 += integerTotalPixels) {
                        int j1 = i0 + integerTotalPixels + 1;
                        if (pixelCount2 - i0 < integerTotalPixels) {
                            j1 = pixelCount2;
                        }
                        ConsolePanel.replaceLastLine(logPrefix + " integrating pixels " + (i0 + 1) + " to " + j1 + " of " + pixelCount2);
                        ConsoleDispatcher.instance.dispatch("replaceLastLineOfConsoleString", 0, 0,
                                logPrefix + " integrating pixels " + (i0 + 1) + " to " + j1 + " of " + pixelCount2, null, 0, 0);
                        for (int i1 = 0; i1 < bandCount; i1++) {
                            futurePointer++;
                            if (isCancelled()) {
                                cancelLoaders();
                                cancelFutures();
                                return null;
                            }
                            // First step submits this band's reader and the one after; later steps
                            // add only the next.
                            if (futurePointer == 0) {
                                activeFutures.add(futurePointer, executor.submit(new PixelReader(this, i0, i1, integerTotalPixels, loadAllFrames, dataType, accumulator, quantizedRows, frameWeights, frameBufferD, frameBufferE)));
                                if (i1 + 1 < bandCount) {
                                    activeFutures.add(futurePointer + 1,
                                            executor.submit(new PixelReader(this, i0, i1 + 1, integerTotalPixels, loadAllFrames, dataType, accumulator, quantizedRows, frameWeights, frameBufferD, frameBufferE)));
                                } else if (i0 + integerTotalPixels < pixelCount2) {
                                    activeFutures.add(futurePointer + 1,
                                            executor.submit(new PixelReader(this, i0 + integerTotalPixels, 0, integerTotalPixels, loadAllFrames, dataType, accumulator, quantizedRows, frameWeights, frameBufferD, frameBufferE)));
                                }
                            } else if (i1 + 1 < bandCount) {
                                activeFutures.add(futurePointer + 1,
                                        executor.submit(new PixelReader(this, i0, i1 + 1, integerTotalPixels, loadAllFrames, dataType, accumulator, quantizedRows, frameWeights, frameBufferD, frameBufferE)));
                            } else if (i0 + integerTotalPixels < pixelCount2) {
                                activeFutures.add(futurePointer + 1,
                                        executor.submit(new PixelReader(this, i0 + integerTotalPixels, 0, integerTotalPixels, loadAllFrames, dataType, accumulator, quantizedRows, frameWeights, frameBufferD, frameBufferE)));
                            }
                            try {
                                // Waits for the current reader; range, startPixel and usedPixels
                                // come back as an int[].
                                int[] readerResult = (int[]) ((Future) activeFutures.get(futurePointer)).get();
                                range = readerResult[0];
                                startPixel = readerResult[1];
                                usedPixels = readerResult[2];
                            } catch (InterruptedException ex) {
                                cancel(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, "FloatPixelReader");
                                cancel(true);
                            }
                            if (isCancelled()) {
                                cancelLoaders();
                                cancelFutures();
                                return null;
                            }
                            // Copies the reader output so the next reader can refill accumulator.
                            for (int y = 0; y < frameCount; y++) {
                                System.arraycopy(accumulator[y], 0, buffer[y], 0, range);
                                if (frameWeights != null) {
                                    System.arraycopy(quantizedRows[y], 0, maskRows[y], 0, range);
                                }
                            }
                            mappedFileUsed = false;
                            // One calculator per thread, inserted at index t so get(t) below
                            // returns it.
                            for (int t = 0; t < tasks; t++) {
                                calculatorFutures.add(t,
                                        AstroPixelProcessor.primaryExecutor.submit(new PixelCalculator(this, t, chunkSize, usedPixels, startPixel, buffer, maskRows, lncPixelCorrector)));
                            }
                            // Progress halfway through this band, between 25 and about 95.
                            double progressFactor = factor1 * (range * factor0);
                            progress = (int) ((0.5 * progressFactor + i1 * progressFactor + i0 * factor0) * 70.0 + 25.0);
                            setProgress(progress);
                            for (int t = 0; t < tasks; t++) {
                                try {
                                    buffer2 = (float[]) ((Future) calculatorFutures.get(t)).get();
                                } catch (InterruptedException ex) {
                                    cancel(true);
                                } catch (ExecutionException ex) {
                                    ModuleErrorDialog.showModuleError(ex, "FloatPixelCalculator");
                                    cancel(true);
                                }
                                if (isCancelled()) {
                                    cancelLoaders();
                                    cancelFutures();
                                    return null;
                                }
                                // Start of thread t's slice in the plane and the clamp for the
                                // last, partial pass.
                                int kpixel = t * chunkSize;
                                int pixelStart = i0 + kpixel;
                                int nopixels = chunkSize;
                                int lastPixel = pixelStart + nopixels - 1;
                                int planeSize = pixelCount / bandCount;
                                if (lastPixel >= planeSize) {
                                    nopixels = planeSize - pixelStart;
                                }
                                for (int j = 0; j < nopixels; j++) {
                                    // (int) truncates toward zero: 1234.9 → 1234, −0.7 → 0.
                                    intarray[i1 + (pixelStart + j) * bandCount] = (int) buffer2[j];
                                    // Rejection, weight and normalization values follow the pixel
                                    // values in that order, each section chunkSize long.
                                    if (createRejectionMap) {
                                        int mapIndex = i1 + (kpixel + j) * bandCount;
                                        rejectionMap[mapIndex] = toByte(buffer2[chunkSize + j]);
                                        if (createWeightMap) {
                                            weightMap[mapIndex] = toScaledByte(buffer2[chunkSizeTwo + j]);
                                            if (createNormalizationMap) {
                                                normalizationMap[mapIndex] = buffer2[chunkSizeThree + j];
                                            }
                                        } else if (createNormalizationMap) {
                                            normalizationMap[mapIndex] = buffer2[chunkSizeTwo + j];
                                        }
                                    } else if (createWeightMap) {
                                        int mapIndex = i1 + (kpixel + j) * bandCount;
                                        weightMap[mapIndex] = toScaledByte(buffer2[chunkSize + j]);
                                        if (createNormalizationMap) {
                                            normalizationMap[mapIndex] = buffer2[chunkSizeTwo + j];
                                        }
                                    } else if (createNormalizationMap) {
                                        normalizationMap[i1 + (kpixel + j) * bandCount] = buffer2[chunkSize + j];
                                    }
                                }
                            }
                        }
                        // Flushes the pass worth of map samples at offset i0 × bands.
                        if (createRejectionMap | createWeightMap | createNormalizationMap) {
                            int mapOffset = i0 * bandCount;
                            if (createRejectionMap) {
                                frameBufferA.writeBytes(mapOffset, rejectionMap.length, rejectionMap, 0);
                            }
                            if (createWeightMap) {
                                frameBufferB.writeBytes(mapOffset, weightMap.length, weightMap, 0);
                            }
                            if (createNormalizationMap) {
                                frameBufferC.writeFloats(mapOffset, normalizationMap.length, normalizationMap, 0);
                            }
                        }
                    }
                    accumulator = null;
                    quantizedRows = null;
                    buffer = null;
                    maskRows = null;
                    ConsolePanel.writeLine(logPrefix + " constructing integration result");
                    ConsoleDispatcher.instance.dispatch("writeLineToConsoleString", 0, 0, logPrefix + " constructing integration result", null, 0, 0);
                    // Wraps the int result in an interleaved TYPE_INT raster of the frame
                    // geometry.
                    DataBufferInt dbi = new DataBufferInt(intarray, pixelCount);
                    WritableRaster raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_INT, imageWidth,
                            imageHeight, bandCount, imageWidth * bandCount, bandIndices), dbi, null);
                    ComponentColorModel model = new ComponentColorModel(colorSpace, hasAlpha, alphaPremultiplied, bitDepth,
                            raster.getDataBuffer().getDataType());
                    frameOutputs[1] = new BufferedImage(model, raster, false, new Properties());
                    frameOutputs[27] = LNCObjects;
                } else {
                    // Calibrated INT data produces a float image holding the calculator values
                    // unchanged.
                    float[] result = new float[pixelCount];
                    float[] buffer2 = null;
                    // Same pass loop as the uncalibrated INT branch; only the result array type
                    // differs.
                    for (int i0 = 0; i0 < pixelCount2; i0 += integerTotalPixels) {
                        int j1 = i0 + integerTotalPixels + 1;
                        if (pixelCount2 - i0 < integerTotalPixels) {
                            j1 = pixelCount2;
                        }
                        ConsolePanel.replaceLastLine(logPrefix + " integrating pixels " + (i0 + 1) + " to " + j1 + " of " + pixelCount2);
                        ConsoleDispatcher.instance.dispatch("replaceLastLineOfConsoleString", 0, 0,
                                logPrefix + " integrating pixels " + (i0 + 1) + " to " + j1 + " of " + pixelCount2, null, 0, 0);
                        for (int i1 = 0; i1 < bandCount; i1++) {
                            futurePointer++;
                            if (isCancelled()) {
                                cancelLoaders();
                                cancelFutures();
                                return null;
                            }
                            if (futurePointer == 0) {
                                activeFutures.add(futurePointer, executor.submit(new PixelReader(this, i0, i1, integerTotalPixels, loadAllFrames, dataType, accumulator, quantizedRows, frameWeights, frameBufferD, frameBufferE)));
                                if (i1 + 1 < bandCount) {
                                    activeFutures.add(futurePointer + 1,
                                            executor.submit(new PixelReader(this, i0, i1 + 1, integerTotalPixels, loadAllFrames, dataType, accumulator, quantizedRows, frameWeights, frameBufferD, frameBufferE)));
                                } else if (i0 + integerTotalPixels < pixelCount2) {
                                    activeFutures.add(futurePointer + 1,
                                            executor.submit(new PixelReader(this, i0 + integerTotalPixels, 0, integerTotalPixels, loadAllFrames, dataType, accumulator, quantizedRows, frameWeights, frameBufferD, frameBufferE)));
                                }
                            } else if (i1 + 1 < bandCount) {
                                activeFutures.add(futurePointer + 1,
                                        executor.submit(new PixelReader(this, i0, i1 + 1, integerTotalPixels, loadAllFrames, dataType, accumulator, quantizedRows, frameWeights, frameBufferD, frameBufferE)));
                            } else if (i0 + integerTotalPixels < pixelCount2) {
                                activeFutures.add(futurePointer + 1,
                                        executor.submit(new PixelReader(this, i0 + integerTotalPixels, 0, integerTotalPixels, loadAllFrames, dataType, accumulator, quantizedRows, frameWeights, frameBufferD, frameBufferE)));
                            }
                            try {
                                // This wait also treats a cancelled reader as a reason to cancel
                                // the task.
                                int[] readerResult = (int[]) ((Future) activeFutures.get(futurePointer)).get();
                                range = readerResult[0];
                                startPixel = readerResult[1];
                                usedPixels = readerResult[2];
                            } catch (InterruptedException ex) {
                                cancel(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, "FloatPixelReader");
                                cancel(true);
                            } catch (CancellationException ex) {
                                cancel(true);
                            }
                            if (isCancelled()) {
                                cancelLoaders();
                                cancelFutures();
                                return null;
                            }
                            for (int y = 0; y < frameCount; y++) {
                                System.arraycopy(accumulator[y], 0, buffer[y], 0, range);
                                if (frameWeights != null) {
                                    System.arraycopy(quantizedRows[y], 0, maskRows[y], 0, range);
                                }
                            }
                            mappedFileUsed = false;
                            for (int t = 0; t < tasks; t++) {
                                calculatorFutures.add(t,
                                        AstroPixelProcessor.primaryExecutor.submit(new PixelCalculator(this, t, chunkSize, usedPixels, startPixel, buffer, maskRows, lncPixelCorrector)));
                            }
                            double progressFactor = factor1 * (range * factor0);
                            progress = (int) ((0.5 * progressFactor + i1 * progressFactor + i0 * factor0) * 70.0 + 25.0);
                            setProgress(progress);
                            for (int t = 0; t < tasks; t++) {
                                try {
                                    buffer2 = (float[]) ((Future) calculatorFutures.get(t)).get();
                                } catch (InterruptedException ex) {
                                    cancel(true);
                                } catch (ExecutionException ex) {
                                    ModuleErrorDialog.showModuleError(ex, "FloatPixelCalculator");
                                    cancel(true);
                                }
                                if (isCancelled()) {
                                    cancelLoaders();
                                    cancelFutures();
                                    return null;
                                }
                                int kpixel = t * chunkSize;
                                int pixelStart = i0 + kpixel;
                                int nopixels = chunkSize;
                                int lastPixel = pixelStart + nopixels - 1;
                                int planeSize = pixelCount / bandCount;
                                if (lastPixel >= planeSize) {
                                    nopixels = planeSize - pixelStart;
                                }
                                for (int j = 0; j < nopixels; j++) {
                                    // Calculator values are stored as they are, without scaling.
                                    result[i1 + (pixelStart + j) * bandCount] = buffer2[j];
                                    if (createRejectionMap) {
                                        int mapIndex = i1 + (kpixel + j) * bandCount;
                                        rejectionMap[mapIndex] = toByte(buffer2[chunkSize + j]);
                                        if (createWeightMap) {
                                            weightMap[mapIndex] = toScaledByte(buffer2[chunkSizeTwo + j]);
                                            if (createNormalizationMap) {
                                                normalizationMap[mapIndex] = buffer2[chunkSizeThree + j];
                                            }
                                        } else if (createNormalizationMap) {
                                            normalizationMap[mapIndex] = buffer2[chunkSizeTwo + j];
                                        }
                                    } else if (createWeightMap) {
                                        int mapIndex = i1 + (kpixel + j) * bandCount;
                                        weightMap[mapIndex] = toScaledByte(buffer2[chunkSize + j]);
                                        if (createNormalizationMap) {
                                            normalizationMap[mapIndex] = buffer2[chunkSizeTwo + j];
                                        }
                                    } else if (createNormalizationMap) {
                                        normalizationMap[i1 + (kpixel + j) * bandCount] = buffer2[chunkSize + j];
                                    }
                                }
                            }
                        }
                        if (createRejectionMap | createWeightMap | createNormalizationMap) {
                            int mapOffset = i0 * bandCount;
                            if (createRejectionMap) {
                                frameBufferA.writeBytes(mapOffset, rejectionMap.length, rejectionMap, 0);
                            }
                            if (createWeightMap) {
                                frameBufferB.writeBytes(mapOffset, weightMap.length, weightMap, 0);
                            }
                            if (createNormalizationMap) {
                                frameBufferC.writeFloats(mapOffset, normalizationMap.length, normalizationMap, 0);
                            }
                        }
                    }
                    accumulator = null;
                    quantizedRows = null;
                    buffer = null;
                    maskRows = null;
                    ConsolePanel.writeLine(logPrefix + " constructing integration result");
                    ConsoleDispatcher.instance.dispatch("writeLineToConsoleString", 0, 0, logPrefix + " constructing integration result", null, 0, 0);
                    // Float raster for the calibrated INT result.
                    DataBufferFloat dbf = new DataBufferFloat(result, pixelCount);
                    WritableRaster raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, imageWidth,
                            imageHeight, bandCount, imageWidth * bandCount, bandIndices), dbf, null);
                    ComponentColorModel model = new ComponentColorModel(colorSpace, hasAlpha, alphaPremultiplied, bitDepth,
                            raster.getDataBuffer().getDataType());
                    frameOutputs[1] = new BufferedImage(model, raster, false, new Properties());
                    frameOutputs[27] = LNCObjects;
                }
                // Corrector and scratch released as in the other branches.
                lncPixelCorrector.reset();
                frameData = null;
                channelData = null;
                alphaPlanes = null;
                auxBuffer = null;
                blurBuffer = null;
                lumaRows = null;
                normalizationCoeffs = null;
                chromaRows = null;
                // An interrupt pending after the passes ends the run with null and clears the
                // flag.
                if (Thread.interrupted()) {
                    return null;
                }
                // Passes done for INT data.
                setProgress(98);
            } else if (dataType == DataBuffer.TYPE_FLOAT | dataType == DataBuffer.TYPE_DOUBLE) {
                // FLOAT and DOUBLE frames (written to the mapper as floats) always produce a float
                // result; calibrate makes no difference here.
                calculatorFutures = new ArrayList<>(tasks);
                // Scratch sets as in the other branches: weighted or unweighted, not both.
                if (hasWeights) {
                    frameData = new float[tasks][frameCount][2];
                    channelData = new float[tasks][frameCount][4];
                    normalizationCoeffs = new float[tasks][4];
                    alphaPlanes = new float[tasks][frameCount][2];
                } else {
                    auxBuffer = new float[tasks][frameCount];
                    blurBuffer = new float[tasks][frameCount];
                    lumaRows = new float[tasks][frameCount];
                    normalizationCoeffs = new float[tasks][3];
                }
                // Same chromaRows sizing rule as in the byte branch.
                if (!createRejectionMap) {
                    if (hasWeights) {
                        if (!createWeightMap) {
                            if (!createNormalizationMap) {
                                chromaRows = new float[tasks][chunkSize];
                            } else {
                                chromaRows = new float[tasks][chunkSizeTwo];
                            }
                        } else if (!createNormalizationMap) {
                            chromaRows = new float[tasks][chunkSizeTwo];
                        } else {
                            chromaRows = new float[tasks][chunkSizeThree];
                        }
                    } else if (!createNormalizationMap) {
                        chromaRows = new float[tasks][chunkSize];
                    } else {
                        chromaRows = new float[tasks][chunkSizeTwo];
                    }
                } else if (hasWeights) {
                    if (!createWeightMap) {
                        if (!createNormalizationMap) {
                            chromaRows = new float[tasks][chunkSizeTwo];
                        } else {
                            chromaRows = new float[tasks][chunkSizeThree];
                        }
                    } else if (!createNormalizationMap) {
                        chromaRows = new float[tasks][chunkSizeThree];
                    } else {
                        chromaRows = new float[tasks][chunkSizeFour];
                    }
                } else if (!createNormalizationMap) {
                    chromaRows = new float[tasks][chunkSizeTwo];
                } else {
                    chromaRows = new float[tasks][chunkSizeThree];
                }
                // Band-plane chunks while loading.
                frameBufferD.setReadChunk(pixelCount2, false);
                frameBufferD.setWriteChunk(pixelCount2, false);
                if (frameWeights != null & !loadAllFrames) {
                    frameBufferE.setReadChunk(pixelCount2, true);
                    frameBufferE.setWriteChunk(pixelCount2, true);
                }
                // Frames are only loaded when frameInfo is absent.
                if (frameInfo == null) {
                    float[] pixelFloatAll = null;
                    short[] weightsAll = null;
                    // Frame loop; frame 1 reuses the first-frame outputs.
                    for (; frameIndex <= frameCount; frameIndex++) {
                        // Four-frame read-ahead, three loaders ahead.
                        if (bufferFourFrames) {
                            if (frameIndex != 1) {
                                if (frameIndex + 2 < frameCount) {
                                    AstroPixelProcessor.primaryExecutor.submit(frameLoaders[frameIndex + 2]);
                                }
                                try {
                                    while (!frameLoaders[frameIndex - 1].isDone()) {
                                        if (isCancelled()) {
                                            cancelLoaders();
                                            cancelFutures();
                                            return null;
                                        }
                                        Thread.sleep(1L);
                                    }
                                    frameOutputs = (Object[]) frameLoaders[frameIndex - 1].get();
                                    if (frameLoaders[frameIndex - 1].hasAlignmentData()) {
                                        double[] aligningStatistics = null;
                                        if (frameOutputs[42] != null) {
                                            aligningStatistics = (double[]) frameOutputs[42];
                                        }
                                        File frameFile = frameLoaders[frameIndex - 1].getFile();
                                        int len = MainPanel.frameTable.length;
                                        for (int row = 0; row < len; row++) {
                                            File listedFile = (File) MainPanel.frameTable[row][0];
                                            if (frameFile.toString().equals(listedFile.toString())) {
                                                MainPanel.frameTable[row][10] = aligningStatistics;
                                                break;
                                            }
                                        }
                                    }
                                    frameLoaders[frameIndex - 1] = null;
                                    ConsolePanel.writeLine(logPrefix + " loaded frame " + frameIndex + " of " + frameCount + " frames");
                                    ConsoleDispatcher.instance.dispatch("writeLineToConsoleString", 0, 0,
                                            logPrefix + " loaded frame " + frameIndex + " of " + frameCount + " frames", null, 0, 0);
                                } catch (InterruptedException ex) {
                                    cancel(true);
                                } catch (ExecutionException ex) {
                                    ModuleErrorDialog.showModuleError(ex, new String("GeneralImageLoader"));
                                    cancel(true);
                                } catch (CancellationException ex) {
                                    cancel(true);
                                }
                            } else {
                                if (frameIndex < frameCount) {
                                    AstroPixelProcessor.primaryExecutor.submit(frameLoaders[frameIndex]);
                                }
                                if (frameIndex + 1 < frameCount) {
                                    AstroPixelProcessor.primaryExecutor.submit(frameLoaders[frameIndex + 1]);
                                }
                                if (frameIndex + 2 < frameCount) {
                                    AstroPixelProcessor.primaryExecutor.submit(frameLoaders[frameIndex + 2]);
                                }
                            }
                        } else if (bufferTwoFrames) {
                            // Two-frame read-ahead, one loader ahead.
                            if (frameIndex != 1) {
                                if (frameIndex < frameCount) {
                                    AstroPixelProcessor.primaryExecutor.submit(frameLoaders[frameIndex]);
                                }
                                try {
                                    while (!frameLoaders[frameIndex - 1].isDone()) {
                                        if (isCancelled()) {
                                            cancelLoaders();
                                            cancelFutures();
                                            return null;
                                        }
                                        Thread.sleep(1L);
                                    }
                                    frameOutputs = (Object[]) frameLoaders[frameIndex - 1].get();
                                    if (frameLoaders[frameIndex - 1].hasAlignmentData()) {
                                        double[] aligningStatistics = null;
                                        if (frameOutputs[42] != null) {
                                            aligningStatistics = (double[]) frameOutputs[42];
                                        }
                                        File frameFile = frameLoaders[frameIndex - 1].getFile();
                                        int len = MainPanel.frameTable.length;
                                        for (int row = 0; row < len; row++) {
                                            File listedFile = (File) MainPanel.frameTable[row][0];
                                            if (frameFile.toString().equals(listedFile.toString())) {
                                                MainPanel.frameTable[row][10] = aligningStatistics;
                                                break;
                                            }
                                        }
                                    }
                                    frameLoaders[frameIndex - 1] = null;
                                    ConsolePanel.writeLine(logPrefix + " loaded frame " + frameIndex + " of " + frameCount + " frames");
                                    ConsoleDispatcher.instance.dispatch("writeLineToConsoleString", 0, 0,
                                            logPrefix + " loaded frame " + frameIndex + " of " + frameCount + " frames", null, 0, 0);
                                } catch (InterruptedException ex) {
                                    cancel(true);
                                } catch (ExecutionException ex) {
                                    ModuleErrorDialog.showModuleError(ex, new String("GeneralImageLoader"));
                                    cancel(true);
                                } catch (CancellationException ex) {
                                    cancel(true);
                                }
                            } else if (frameIndex < frameCount) {
                                AstroPixelProcessor.primaryExecutor.submit(frameLoaders[frameIndex]);
                            }
                        } else if (frameIndex != 1) {
                            try {
                                if (frameIndex <= frameCount) {
                                    AstroPixelProcessor.primaryExecutor.submit(frameLoaders[frameIndex - 1]);
                                }
                                while (!frameLoaders[frameIndex - 1].isDone()) {
                                    if (isCancelled()) {
                                        cancelLoaders();
                                        cancelFutures();
                                        return null;
                                    }
                                    Thread.sleep(1L);
                                }
                                frameOutputs = (Object[]) frameLoaders[frameIndex - 1].get();
                                if (frameLoaders[frameIndex - 1].hasAlignmentData()) {
                                    double[] aligningStatistics = null;
                                    if (frameOutputs[42] != null) {
                                        aligningStatistics = (double[]) frameOutputs[42];
                                    }
                                    File frameFile = frameLoaders[frameIndex - 1].getFile();
                                    int len = MainPanel.frameTable.length;
                                    for (int row = 0; row < len; row++) {
                                        File listedFile = (File) MainPanel.frameTable[row][0];
                                        if (frameFile.toString().equals(listedFile.toString())) {
                                            MainPanel.frameTable[row][10] = aligningStatistics;
                                            break;
                                        }
                                    }
                                }
                                frameLoaders[frameIndex - 1] = null;
                                ConsolePanel.writeLine(logPrefix + " loaded frame " + frameIndex + " of " + frameCount + " frames");
                                ConsoleDispatcher.instance.dispatch("writeLineToConsoleString", 0, 0,
                                        logPrefix + " loaded frame " + frameIndex + " of " + frameCount + " frames", null, 0, 0);
                            } catch (InterruptedException ex) {
                                cancel(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, new String("GeneralImageLoader"));
                                cancel(true);
                            } catch (CancellationException ex) {
                                cancel(true);
                            }
                        }
                        // Centroid from this frame's image before its planes are written.
                        if (localNormalization) {
                            frameStatistics[frameIndex - 1] = computeCentroid(frameOutputs);
                        }
                        if (isCancelled()) {
                            cancelLoaders();
                            cancelFutures();
                            return null;
                        }
                        // One float plane reused for all bands and frames.
                        if (frameIndex == 1) {
                            pixelFloatAll = new float[pixelCount2];
                        }
                        try {
                            for (int k = 0; k < bandCount; k++) {
                                // The float loader is submitted as a Future and awaited with
                                // get(). Failures set the thread's interrupt flag instead of
                                // calling cancel(true), and the isInterrupted() check then cancels
                                // the loader and stops the run.
                                Future floatLoader = executor.submit(new FloatChannelLoader(k, pixelFloatAll, frameOutputs));
                                try {
                                    floatLoader.get();
                                } catch (InterruptedException | CancellationException ex) {
                                    // Re-asserting the interrupt flag is the only failure signal
                                    // on this path.
                                    Thread.currentThread().interrupt();
                                } catch (ExecutionException ex) {
                                    ModuleErrorDialog.showModuleError(ex, "LoadImageChannelToOneDFloatArray");
                                    Thread.currentThread().interrupt();
                                }
                                // isInterrupted() leaves the flag set; the final
                                // Thread.interrupted() checks in this method would also see it.
                                if (Thread.currentThread().isInterrupted()) {
                                    floatLoader.cancel(true);
                                    cancelLoaders();
                                    cancelFutures();
                                    return null;
                                }
                                // Float planes are written with writeFloats at offset k ×
                                // pixelCount2 of the zero-based frame.
                                frameBufferD.writeFloats(k * pixelCount2, pixelFloatAll.length, pixelFloatAll, frameIndex - 1);
                                if (isCancelled()) {
                                    cancelLoaders();
                                    cancelFutures();
                                    return null;
                                }
                            }
                            ConsolePanel.writeLine(logPrefix + " wrote frame: " + frameIndex + " to file mapper");
                            ConsoleDispatcher.instance.dispatch("writeLineToConsoleString", 0, 0, logPrefix + " wrote frame: " + frameIndex + " to file mapper",
                                    null, 0, 0);
                            // Per-pixel weights, as in the other branches.
                            if (frameWeights != null) {
                                short[] perPixelWeightsAll = (short[]) frameOutputs[10];
                                if (perPixelWeightsAll != null & !loadAllFrames) {
                                    if (frameIndex == 1) {
                                        weightsAll = new short[pixelCount2];
                                    }
                                    for (int k = 0; k < bandCount; k++) {
                                        // WeightRowWorker returns band k's weights for this frame,
                                        // then they are written to the weights buffer.
                                        Future perPixelWeight = executor.submit(new WeightRowWorker(imageHeight, imageWidth, bandCount, k, frameIndex - 1, weightsAll, frameWeights, perPixelWeightsAll));
                                        try {
                                            weightsAll = (short[]) perPixelWeight.get();
                                        } catch (InterruptedException | CancellationException | ExecutionException ex) {
                                            cancel(true);
                                        }
                                        if (isCancelled()) {
                                            cancelLoaders();
                                            cancelFutures();
                                            return null;
                                        }
                                        frameBufferE.writeShorts(k * pixelCount2, weightsAll.length, weightsAll, frameIndex - 1);
                                        if (isCancelled()) {
                                            cancelLoaders();
                                            cancelFutures();
                                            return null;
                                        }
                                    }
                                    ConsolePanel.writeLine(logPrefix + " wrote weights of frame: " + frameIndex + " to file mapper");
                                    ConsoleDispatcher.instance.dispatch("writeLineToConsoleString", 0, 0,
                                            logPrefix + " wrote weights of frame: " + frameIndex + " to file mapper", null, 0, 0);
                                }
                            }
                        } catch (ArrayIndexOutOfBoundsException ex) {
                            String sTitle = "Frames can't be integrated";
                            String msg = "These frames don't have the same image dimensions," + System.lineSeparator()
                                    + "so these frames can't and shouldn't be integrated." + System.lineSeparator()
                                    + System.lineSeparator() + "APP will cancel this integration task...";
                            JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, msg, sTitle, JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.warningIcon);
                            cancel(true);
                        }
                        // Stops after a failure in the write step.
                        if (isCancelled()) {
                            return null;
                        }
                        // Loading fills progress up to 25%.
                        setProgress((int) ((double) frameIndex / frameCount * 24.0 + 1.0)); // 1-25%
                        if (frameIndex < frameCount) {
                            frameOutputs[1] = null;
                            frameOutputs = null;
                        }
                    }
                    frameLoaders = null;
                }
                // Loading finished or skipped.
                setProgress(25);
                if (isCancelled()) {
                    cancelLoaders();
                    cancelFutures();
                    return null;
                }
                System.gc();
                // Local Normalization Correction over the float frames.
                if (localNormalization) {
                    frameBufferD.setReadChunk(pixelCount2, false);
                    frameBufferD.setWriteChunk(pixelCount2, false);
                    ConsoleDispatcher.instance.setStatus(logPrefix + " performing Local Normalization Correction " + lncFilterName + "  on frames of integration" + integrationId
                            + " ...");
                    ConsolePanel.writeLine(logPrefix + " " + lncFilterName + ": starting Local Normalization Correction ...");
                    ConsoleDispatcher.instance.dispatch("writeLineToConsoleString", 0, 0,
                            logPrefix + " " + lncFilterName + ": starting Local Normalization Correction ...", null, 0, 0);
                    LncIterationTask pixelLNC = new LncIterationTask(this, frameOutputs, frameStatistics, frameBufferD, lncFilterName, bufferSize);
                    Future Fut0 = AstroPixelProcessor.primaryExecutor.submit(pixelLNC);
                    LNCObjects = null;
                    try {
                        LNCObjects = (Object[]) Fut0.get();
                    } catch (InterruptedException | CancellationException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        ModuleErrorDialog.showModuleError(ex, "LNCWorker");
                        cancel(true);
                    }
                    if (isCancelled()) {
                        return null;
                    }
                }
                lncAnalysis = null;
                // Optional analysis of the frames for the corrector.
                if (analysisRequested) {
                    frameBufferD.setReadChunk(pixelCount2, false);
                    frameBufferD.setWriteChunk(pixelCount2, false);
                    ConsoleDispatcher.instance.setStatus(logPrefix + " analysing frames of integration" + integrationId + " for Local Normalization Correction");
                    LncRejectionWorker fastRejectionAnalysis = new LncRejectionWorker(this, frameOutputs, frameBufferD);
                    Future Fut0 = AstroPixelProcessor.primaryExecutor.submit(fastRejectionAnalysis);
                    try {
                        lncAnalysis = (Object[]) Fut0.get();
                    } catch (InterruptedException | CancellationException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        ModuleErrorDialog.showModuleError(ex, "LNCRejectionWorker");
                        cancel(true);
                    }
                    if (isCancelled()) {
                        return null;
                    }
                    System.gc();
                }
                // Releases the last frame's image before the pass arrays.
                frameOutputs[1] = null;
                int integerTotalPixels = totalPixels;
                // Pass arrays sized frameCount × totalPixels, as in the other branches.
                accumulator = new float[frameCount][integerTotalPixels];
                quantizedRows = null;
                if (frameWeights != null) {
                    quantizedRows = new short[frameCount][integerTotalPixels];
                }
                buffer = new float[frameCount][integerTotalPixels];
                if (frameWeights != null) {
                    maskRows = new short[frameCount][integerTotalPixels];
                }
                // Capacity estimate for the reader futures.
                int baseLength = (pixelCount2 / integerTotalPixels + 1) * bandCount;
                activeFutures = new ArrayList<>(baseLength);
                int futurePointer = -1;
                if (isCancelled()) {
                    cancelLoaders();
                    cancelFutures();
                    return null;
                }
                if (AstroPixelProcessor.integrationNames[0].equals(baseName)) {
                    ConsoleDispatcher.instance.setStatus(logPrefix + " integrating " + frameCount + " frames of integration" + integrationId + " ... ");
                }
                ConsolePanel.writeLineAndMarkStart(logPrefix + " starting actual integration...");
                ConsoleDispatcher.instance.dispatch("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, logPrefix + " starting actual integration...",
                        null, 0, 0);
                // FLOAT and DOUBLE frames both produce one float per interleaved sample.
                float[] ristampaAll = new float[pixelCount];
                float[] buffer2 = null;
                // One pass of samples per buffer read from here on.
                frameBufferD.setReadChunk(integerTotalPixels, false);
                frameBufferD.setWriteChunk(integerTotalPixels, false);
                if (frameWeights != null & !loadAllFrames) {
                    frameBufferE.setReadChunk(integerTotalPixels, true);
                    frameBufferE.setWriteChunk(integerTotalPixels, true);
                }
                // Corrector loaded once and shared by all calculators.
                LncPixelCorrector lncPixelCorrector = new LncPixelCorrector();
                lncPixelCorrector.loadParameters(lncAnalysis, lncOffsets, lncScales);
                int range = 0;
                int startPixel = 0;
                int usedPixels = 0;
                // Pass loop over the plane, totalPixels pixels at a time.
                for (int i0 = 0; i0 < pixelCount2; i0 += integerTotalPixels) {
                    // This branch prints the pass as j0 to min(j0 + totalPixels, pixels): for
                    // 1,000,000 pixels and 983,040 per pass, 1 to 983,041, then 983,041 to
                    // 1,000,000.
                    int j0 = i0 + 1;
                    int j1 = Math.min(j0 + integerTotalPixels, pixelCount2);
                    String progressLine = logPrefix + " integrating pixels " + j0 + " to " + j1 + " of " + pixelCount2;
                    ConsolePanel.replaceLastLine(progressLine);
                    ConsoleDispatcher.instance.dispatch("replaceLastLineOfConsoleString", 0, 0, progressLine, null, 0, 0);
                    for (int i1 = 0; i1 < bandCount; i1++) {
                        futurePointer++;
                        if (isCancelled()) {
                            cancelLoaders();
                            cancelFutures();
                            return null;
                        }
                        // Same one-ahead reader pipeline as the other branches.
                        if (futurePointer == 0) {
                            activeFutures.add(futurePointer, executor.submit(new PixelReader(this, i0, i1, integerTotalPixels, loadAllFrames, dataType, accumulator, quantizedRows, frameWeights, frameBufferD, frameBufferE)));
                            if (i1 + 1 < bandCount) {
                                activeFutures.add(futurePointer + 1,
                                        executor.submit(new PixelReader(this, i0, i1 + 1, integerTotalPixels, loadAllFrames, dataType, accumulator, quantizedRows, frameWeights, frameBufferD, frameBufferE)));
                            } else if (i0 + integerTotalPixels < pixelCount2) {
                                activeFutures.add(futurePointer + 1,
                                        executor.submit(new PixelReader(this, i0 + integerTotalPixels, 0, integerTotalPixels, loadAllFrames, dataType, accumulator, quantizedRows, frameWeights, frameBufferD, frameBufferE)));
                            }
                        } else if (i1 + 1 < bandCount) {
                            activeFutures.add(futurePointer + 1, executor.submit(new PixelReader(this, i0, i1 + 1, integerTotalPixels, loadAllFrames, dataType, accumulator, quantizedRows, frameWeights, frameBufferD, frameBufferE)));
                        } else if (i0 + integerTotalPixels < pixelCount2) {
                            activeFutures.add(futurePointer + 1, executor.submit(new PixelReader(this, i0 + integerTotalPixels, 0, integerTotalPixels, loadAllFrames, dataType, accumulator, quantizedRows, frameWeights, frameBufferD, frameBufferE)));
                        }
                        try {
                            // Waits for the current band's reader; a cancelled reader also cancels
                            // the task here.
                            int[] readerResult = (int[]) ((Future) activeFutures.get(futurePointer)).get();
                            range = readerResult[0];
                            startPixel = readerResult[1];
                            usedPixels = readerResult[2];
                        } catch (InterruptedException | CancellationException ex) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, "FloatPixelReader");
                            cancel(true);
                        }
                        if (isCancelled()) {
                            cancelLoaders();
                            cancelFutures();
                            return null;
                        }
                        // Copies reader output into the calculator input rows.
                        for (int y = 0; y < frameCount; y++) {
                            System.arraycopy(accumulator[y], 0, buffer[y], 0, range);
                            if (frameWeights != null) {
                                System.arraycopy(quantizedRows[y], 0, maskRows[y], 0, range);
                            }
                        }
                        mappedFileUsed = false;
                        // One calculator per thread on the primary executor.
                        for (int t = 0; t < tasks; t++) {
                            calculatorFutures.add(t,
                                    AstroPixelProcessor.primaryExecutor.submit(new PixelCalculator(this, t, chunkSize, usedPixels, startPixel, buffer, maskRows, lncPixelCorrector)));
                        }
                        // Progress halfway through this band.
                        double progressFactor = factor1 * (range * factor0);
                        progress = (int) ((0.5 * progressFactor + i1 * progressFactor + i0 * factor0) * 70.0 + 25.0);
                        setProgress(progress);
                        for (int t = 0; t < tasks; t++) {
                            try {
                                buffer2 = (float[]) ((Future) calculatorFutures.get(t)).get();
                            } catch (InterruptedException | CancellationException ex) {
                                cancel(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, "FloatPixelCalculator");
                                cancel(true);
                            }
                            if (isCancelled()) {
                                cancelLoaders();
                                cancelFutures();
                                return null;
                            }
                            // Thread slice position and the clamp for the last, partial pass.
                            int kpixel = t * chunkSize;
                            int pixelStart = i0 + kpixel;
                            int nopixels = chunkSize;
                            int lastPixel = pixelStart + nopixels - 1;
                            int planeSize = pixelCount / bandCount;
                            if (lastPixel >= planeSize) {
                                nopixels = planeSize - pixelStart;
                            }
                            for (int j = 0; j < nopixels; j++) {
                                // Same interleaved index as in the other branches, written as
                                // pixel × bands + band; values are stored unscaled.
                                ristampaAll[(pixelStart + j) * bandCount + i1] = buffer2[j];
                                if (createRejectionMap) {
                                    // Map index within the pass, thread slice offset included.
                                    int mapIndex = (kpixel + j) * bandCount + i1;
                                    rejectionMap[mapIndex] = toByte(buffer2[chunkSize + j]);
                                    if (createWeightMap) {
                                        weightMap[mapIndex] = toScaledByte(buffer2[chunkSizeTwo + j]);
                                        if (createNormalizationMap) {
                                            normalizationMap[mapIndex] = buffer2[chunkSizeThree + j];
                                        }
                                    } else if (createNormalizationMap) {
                                        normalizationMap[mapIndex] = buffer2[chunkSizeTwo + j];
                                    }
                                } else if (createWeightMap) {
                                    int mapIndex = (kpixel + j) * bandCount + i1;
                                    weightMap[mapIndex] = toScaledByte(buffer2[chunkSize + j]);
                                    if (createNormalizationMap) {
                                        normalizationMap[mapIndex] = buffer2[chunkSizeTwo + j];
                                    }
                                } else if (createNormalizationMap) {
                                    normalizationMap[(kpixel + j) * bandCount + i1] = buffer2[chunkSize + j];
                                }
                            }
                        }
                    }
                    // Flushes the pass worth of map samples at offset i0 × bands.
                    if (createRejectionMap | createWeightMap | createNormalizationMap) {
                        int mapOffset = i0 * bandCount;
                        if (createRejectionMap) {
                            frameBufferA.writeBytes(mapOffset, rejectionMap.length, rejectionMap, 0);
                        }
                        if (createWeightMap) {
                            frameBufferB.writeBytes(mapOffset, weightMap.length, weightMap, 0);
                        }
                        if (createNormalizationMap) {
                            frameBufferC.writeFloats(mapOffset, normalizationMap.length, normalizationMap, 0);
                        }
                    }
                }
                // Here the corrector is reset before the pass arrays are dropped; the order has no
                // effect on the result.
                lncPixelCorrector.reset();
                accumulator = null;
                quantizedRows = null;
                buffer = null;
                maskRows = null;
                ConsolePanel.writeLine(logPrefix + " constructing integration result");
                ConsoleDispatcher.instance.dispatch("writeLineToConsoleString", 0, 0, logPrefix + " constructing integration result", null, 0, 0);
                // Float raster holding the integrated FLOAT or DOUBLE data.
                DataBufferFloat dbf = new DataBufferFloat(ristampaAll, pixelCount);
                WritableRaster raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, imageWidth, imageHeight,
                        bandCount, imageWidth * bandCount, bandIndices), dbf, null);
                ComponentColorModel model = new ComponentColorModel(colorSpace, hasAlpha, alphaPremultiplied, bitDepth,
                        raster.getDataBuffer().getDataType());
                // Slot 1 receives the integrated image; slot 27 below the correction result.
                frameOutputs[1] = new BufferedImage(model, raster, false, new Properties());
                frameOutputs[27] = LNCObjects;
                frameData = null;
                channelData = null;
                alphaPlanes = null;
                auxBuffer = null;
                blurBuffer = null;
                lumaRows = null;
                normalizationCoeffs = null;
                chromaRows = null;
                // A pending interrupt ends the run with null.
                if (Thread.interrupted()) {
                    return null;
                }
                // Passes done for FLOAT and DOUBLE data.
                setProgress(98);
            }
        } else {
            // USHORT and SHORT data; chunk sizes are set before the scratch arrays here, with the
            // same effect.
            calculatorFutures = new ArrayList<>(tasks);
            // Band-plane chunks while loading.
            frameBufferD.setReadChunk(pixelCount2, false);
            frameBufferD.setWriteChunk(pixelCount2, false);
            if (frameWeights != null & !loadAllFrames) {
                frameBufferE.setReadChunk(pixelCount2, true);
                frameBufferE.setWriteChunk(pixelCount2, true);
            }
            // Weighted or unweighted scratch set.
            if (hasWeights) {
                frameData = new float[tasks][frameCount][2];
                channelData = new float[tasks][frameCount][4];
                normalizationCoeffs = new float[tasks][4];
                alphaPlanes = new float[tasks][frameCount][2];
            } else {
                auxBuffer = new float[tasks][frameCount];
                blurBuffer = new float[tasks][frameCount];
                lumaRows = new float[tasks][frameCount];
                normalizationCoeffs = new float[tasks][3];
            }
            // Same chromaRows sizing rule as in the byte branch.
            if (!createRejectionMap) {
                if (hasWeights) {
                    if (!createWeightMap) {
                        if (!createNormalizationMap) {
                            chromaRows = new float[tasks][chunkSize];
                        } else {
                            chromaRows = new float[tasks][chunkSizeTwo];
                        }
                    } else if (!createNormalizationMap) {
                        chromaRows = new float[tasks][chunkSizeTwo];
                    } else {
                        chromaRows = new float[tasks][chunkSizeThree];
                    }
                } else if (!createNormalizationMap) {
                    chromaRows = new float[tasks][chunkSize];
                } else {
                    chromaRows = new float[tasks][chunkSizeTwo];
                }
            } else if (hasWeights) {
                if (!createWeightMap) {
                    if (!createNormalizationMap) {
                        chromaRows = new float[tasks][chunkSizeTwo];
                    } else {
                        chromaRows = new float[tasks][chunkSizeThree];
                    }
                } else if (!createNormalizationMap) {
                    chromaRows = new float[tasks][chunkSizeThree];
                } else {
                    chromaRows = new float[tasks][chunkSizeFour];
                }
            } else if (!createNormalizationMap) {
                chromaRows = new float[tasks][chunkSizeTwo];
            } else {
                chromaRows = new float[tasks][chunkSizeThree];
            }
            // Frames are only loaded when frameInfo is absent.
            if (frameInfo == null) {
                short[] pixelShortAll = null;
                // Frame loop; frame 1 reuses the first-frame outputs.
                for (; frameIndex <= frameCount; frameIndex++) {
                    // Four-frame read-ahead, three loaders ahead of the one awaited.
                    if (bufferFourFrames) {
                        if (frameIndex != 1) {
                            if (frameIndex + 2 < frameCount) {
                                AstroPixelProcessor.primaryExecutor.submit(frameLoaders[frameIndex + 2]);
                            }
                            try {
                                while (!frameLoaders[frameIndex - 1].isDone()) {
                                    if (isCancelled()) {
                                        cancelLoaders();
                                        cancelFutures();
                                        return null;
                                    }
                                    Thread.sleep(1L);
                                }
                                frameOutputs = (Object[]) frameLoaders[frameIndex - 1].get();
                                if (frameLoaders[frameIndex - 1].hasAlignmentData()) {
                                    double[] aligningStatistics = null;
                                    if (frameOutputs[42] != null) {
                                        aligningStatistics = (double[]) frameOutputs[42];
                                    }
                                    File frameFile = frameLoaders[frameIndex - 1].getFile();
                                    int len = MainPanel.frameTable.length;
                                    for (int row = 0; row < len; row++) {
                                        File listedFile = (File) MainPanel.frameTable[row][0];
                                        if (frameFile.toString().equals(listedFile.toString())) {
                                            MainPanel.frameTable[row][10] = aligningStatistics;
                                            break;
                                        }
                                    }
                                }
                                frameLoaders[frameIndex - 1] = null;
                                ConsolePanel.writeLine(logPrefix + " loaded frame " + frameIndex + " of " + frameCount + " frames");
                                ConsoleDispatcher.instance.dispatch("writeLineToConsoleString", 0, 0,
                                        logPrefix + " loaded frame " + frameIndex + " of " + frameCount + " frames", null, 0, 0);
                            } catch (InterruptedException ex) {
                                cancel(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, new String("GeneralImageLoader"));
                                cancel(true);
                            } catch (CancellationException ex) {
                                cancel(true);
                            }
                        } else {
                            if (frameIndex < frameCount) {
                                AstroPixelProcessor.primaryExecutor.submit(frameLoaders[frameIndex]);
                            }
                            if (frameIndex + 1 < frameCount) {
                                AstroPixelProcessor.primaryExecutor.submit(frameLoaders[frameIndex + 1]);
                            }
                            if (frameIndex + 2 < frameCount) {
                                AstroPixelProcessor.primaryExecutor.submit(frameLoaders[frameIndex + 2]);
                            }
                        }
                    } else if (bufferTwoFrames) {
                        if (frameIndex != 1) {
                            if (frameIndex < frameCount) {
                                AstroPixelProcessor.primaryExecutor.submit(frameLoaders[frameIndex]);
                            }
                            try {
                                while (!frameLoaders[frameIndex - 1].isDone()) {
                                    if (isCancelled()) {
                                        cancelLoaders();
                                        cancelFutures();
                                        return null;
                                    }
                                    Thread.sleep(1L);
                                }
                                frameOutputs = (Object[]) frameLoaders[frameIndex - 1].get();
                                if (frameLoaders[frameIndex - 1].hasAlignmentData()) {
                                    double[] aligningStatistics = null;
                                    if (frameOutputs[42] != null) {
                                        aligningStatistics = (double[]) frameOutputs[42];
                                    }
                                    File frameFile = frameLoaders[frameIndex - 1].getFile();
                                    int len = MainPanel.frameTable.length;
                                    for (int row = 0; row < len; row++) {
                                        File listedFile = (File) MainPanel.frameTable[row][0];
                                        if (frameFile.toString().equals(listedFile.toString())) {
                                            MainPanel.frameTable[row][10] = aligningStatistics;
                                            break;
                                        }
                                    }
                                }
                                frameLoaders[frameIndex - 1] = null;
                                ConsolePanel.writeLine(logPrefix + " loaded frame " + frameIndex + " of " + frameCount + " frames");
                                ConsoleDispatcher.instance.dispatch("writeLineToConsoleString", 0, 0,
                                        logPrefix + " loaded frame " + frameIndex + " of " + frameCount + " frames", null, 0, 0);
                            } catch (InterruptedException ex) {
                                cancel(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, new String("GeneralImageLoader"));
                                cancel(true);
                            } catch (CancellationException ex) {
                                cancel(true);
                            }
                        } else if (frameIndex < frameCount) {
                            AstroPixelProcessor.primaryExecutor.submit(frameLoaders[frameIndex]);
                        }
                    } else if (frameIndex != 1) {
                        try {
                            if (frameIndex <= frameCount) {
                                AstroPixelProcessor.primaryExecutor.submit(frameLoaders[frameIndex - 1]);
                            }
                            while (!frameLoaders[frameIndex - 1].isDone()) {
                                if (isCancelled()) {
                                    cancelLoaders();
                                    cancelFutures();
                                    return null;
                                }
                                Thread.sleep(1L);
                            }
                            frameOutputs = (Object[]) frameLoaders[frameIndex - 1].get();
                            if (frameLoaders[frameIndex - 1].hasAlignmentData()) {
                                double[] aligningStatistics = null;
                                if (frameOutputs[42] != null) {
                                    aligningStatistics = (double[]) frameOutputs[42];
                                }
                                File frameFile = frameLoaders[frameIndex - 1].getFile();
                                int len = MainPanel.frameTable.length;
                                for (int row = 0; row < len; row++) {
                                    File listedFile = (File) MainPanel.frameTable[row][0];
                                    if (frameFile.toString().equals(listedFile.toString())) {
                                        MainPanel.frameTable[row][10] = aligningStatistics;
                                        break;
                                    }
                                }
                            }
                            frameLoaders[frameIndex - 1] = null;
                            ConsolePanel.writeLine(logPrefix + " loaded frame " + frameIndex + " of " + frameCount + " frames");
                            ConsoleDispatcher.instance.dispatch("writeLineToConsoleString", 0, 0,
                                    logPrefix + " loaded frame " + frameIndex + " of " + frameCount + " frames", null, 0, 0);
                        } catch (InterruptedException ex) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("GeneralImageLoader"));
                            cancel(true);
                        } catch (CancellationException ex) {
                            cancel(true);
                        }
                    }
                    // Centroid from this frame's image while it is still held.
                    if (localNormalization) {
                        frameStatistics[frameIndex - 1] = computeCentroid(frameOutputs);
                    }
                    if (isCancelled()) {
                        cancelLoaders();
                        cancelFutures();
                        return null;
                    }
                    // One short plane reused for all bands, and also for the weights below.
                    if (frameIndex == 1) {
                        pixelShortAll = new short[pixelCount2];
                    }
                    try {
                        // Each band goes through ShortChannelLoader on the single-thread executor,
                        // then into frameBufferD at offset k × pixelCount2.
                        for (int k = 0; k < bandCount; k++) {
                            // Polled directly, like the byte and int channel loaders.
                            ShortChannelLoader shortChannel = new ShortChannelLoader(k, pixelShortAll, frameOutputs);
                            executor.submit(shortChannel);
                            while (!shortChannel.isDone()) {
                                try {
                                    Thread.sleep(1L);
                                } catch (InterruptedException ex) {
                                    shortChannel.cancel(true);
                                    cancel(true);
                                }
                            }
                            try {
                                pixelShortAll = (short[]) shortChannel.get();
                            } catch (InterruptedException ex) {
                                cancel(true);
                            } catch (ExecutionException ex) {
                                cancel(true);
                            } catch (CancellationException ex) {
                                cancel(true);
                            }
                            if (isCancelled()) {
                                cancelLoaders();
                                cancelFutures();
                                return null;
                            }
                            // writeShorts stores band k of the zero-based frame.
                            frameBufferD.writeShorts(k * pixelCount2, pixelShortAll.length, pixelShortAll, frameIndex - 1);
                            if (isCancelled()) {
                                cancelLoaders();
                                cancelFutures();
                                return null;
                            }
                        }
                        ConsolePanel.writeLine(logPrefix + " wrote frame: " + frameIndex + " to file mapper");
                        ConsoleDispatcher.instance.dispatch("writeLineToConsoleString", 0, 0, logPrefix + " wrote frame: " + frameIndex + " to file mapper", null,
                                0, 0);
                        // Per-pixel weights only when frame weights exist and the weights buffer
                        // was created.
                        if (frameWeights != null) {
                            short[] perPixelWeightsAll = (short[]) frameOutputs[10];
                            if (perPixelWeightsAll != null & !loadAllFrames) {
                                // The pixel buffer is reused for the weights once the frame has been written
                                for (int k = 0; k < bandCount; k++) {
                                    // WeightRowWorker receives the pixel plane as its weights
                                    // array, so after this the plane holds weights; the next
                                    // frame's channel loader refills it.
                                    Future perPixelWeight = executor.submit(new WeightRowWorker(imageHeight, imageWidth, bandCount, k, frameIndex - 1, pixelShortAll, frameWeights, perPixelWeightsAll));
                                    try {
                                        pixelShortAll = (short[]) perPixelWeight.get();
                                    } catch (InterruptedException | CancellationException | ExecutionException ex) {
                                        cancel(true);
                                    }
                                    if (isCancelled()) {
                                        cancelLoaders();
                                        cancelFutures();
                                        return null;
                                    }
                                    // Band k's weights are written to the weights buffer at the
                                    // same offset as the pixels.
                                    frameBufferE.writeShorts(k * pixelCount2, pixelShortAll.length, pixelShortAll, frameIndex - 1);
                                    if (isCancelled()) {
                                        cancelLoaders();
                                        cancelFutures();
                                        return null;
                                    }
                                }
                                ConsolePanel.writeLine(logPrefix + " wrote weights of frame: " + frameIndex + " to file mapper");
                                ConsoleDispatcher.instance.dispatch("writeLineToConsoleString", 0, 0,
                                        logPrefix + " wrote weights of frame: " + frameIndex + " to file mapper", null, 0, 0);
                            }
                        }
                    } catch (ArrayIndexOutOfBoundsException ex) {
                        String sTitle = "Frames can't be integrated";
                        String msg = "These frames don't have the same image dimensions," + System.lineSeparator()
                                + "so these frames can't and shouldn't be integrated." + System.lineSeparator()
                                + System.lineSeparator() + "APP will cancel this integration task...";
                        JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, msg, sTitle, JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.warningIcon);
                        cancel(true);
                    }
                    if (isCancelled()) {
                        return null;
                    }
                    // Progress from 1% to 25% while loading.
                    setProgress((int) ((double) frameIndex / frameCount * 24.0 + 1.0)); // 1-25%
                    if (frameIndex < frameCount) {
                        frameOutputs[1] = null;
                        frameOutputs = null;
                    }
                }
                frameLoaders = null;
            }
            // Loading finished or skipped.
            setProgress(25);
            if (isCancelled()) {
                cancelLoaders();
                cancelFutures();
                return null;
            }
            System.gc();
            // Local Normalization Correction over the short frames.
            if (localNormalization) {
                frameBufferD.setReadChunk(pixelCount2, false);
                frameBufferD.setWriteChunk(pixelCount2, false);
                ConsoleDispatcher.instance.setStatus(logPrefix + " performing Local Normalization Correction " + lncFilterName + " on frames of integration" + integrationId
                        + " ...");
                ConsolePanel.writeLine(logPrefix + " " + lncFilterName + ": starting Local Normalization Correction ...");
                ConsoleDispatcher.instance.dispatch("writeLineToConsoleString", 0, 0,
                        logPrefix + " " + lncFilterName + ": starting Local Normalization Correction ...", null, 0, 0);
                LncIterationTask pixelLNC = new LncIterationTask(this, frameOutputs, frameStatistics, frameBufferD, lncFilterName, bufferSize);
                Future Fut0 = AstroPixelProcessor.primaryExecutor.submit(pixelLNC);
                LNCObjects = null;
                try {
                    LNCObjects = (Object[]) Fut0.get();
                } catch (InterruptedException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    ModuleErrorDialog.showModuleError(ex, new String("LNCWorker"));
                    cancel(true);
                } catch (CancellationException ex) {
                    cancel(true);
                }
                if (isCancelled()) {
                    return null;
                }
            }
            lncAnalysis = null;
            // Optional analysis for the corrector.
            if (analysisRequested) {
                frameBufferD.setReadChunk(pixelCount2, false);
                frameBufferD.setWriteChunk(pixelCount2, false);
                ConsoleDispatcher.instance.setStatus(logPrefix + " analysing frames of integration" + integrationId + " for Local Normalization Correction");
                LncRejectionWorker fastRejectionAnalysis = new LncRejectionWorker(this, frameOutputs, frameBufferD);
                Future Fut0 = AstroPixelProcessor.primaryExecutor.submit(fastRejectionAnalysis);
                try {
                    lncAnalysis = (Object[]) Fut0.get();
                } catch (InterruptedException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    ModuleErrorDialog.showModuleError(ex, new String("LNCRejectionWorker"));
                    cancel(true);
                } catch (CancellationException ex) {
                    cancel(true);
                }
                if (isCancelled()) {
                    return null;
                }
                System.gc();
            }
            // Releases the last frame's image.
            frameOutputs[1] = null;
            int integerTotalPixels = totalPixels;
            accumulator = new float[frameCount][integerTotalPixels];
            quantizedRows = null;
            if (frameWeights != null) {
                quantizedRows = new short[frameCount][integerTotalPixels];
            }
            buffer = new float[frameCount][integerTotalPixels];
            if (frameWeights != null) {
                maskRows = new short[frameCount][integerTotalPixels];
            }
            // Capacity estimate for the reader futures.
            int baseLength = (pixelCount2 / integerTotalPixels + 1) * bandCount;
            activeFutures = new ArrayList<>(baseLength);
            int futurePointer = -1;
            if (isCancelled()) {
                cancelLoaders();
                cancelFutures();
                return null;
            }
            if (AstroPixelProcessor.integrationNames[0].equals(baseName)) {
                ConsoleDispatcher.instance.setStatus(logPrefix + " integrating " + frameCount + " frames of integration" + integrationId + " ... ");
            }
            ConsolePanel.writeLineAndMarkStart(logPrefix + " starting actual integration...");
            ConsoleDispatcher.instance.dispatch("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, logPrefix + " starting actual integration...", null,
                    0, 0);
            // One corrector per run, shared by all calculators.
            LncPixelCorrector lncPixelCorrector = new LncPixelCorrector();
            lncPixelCorrector.loadParameters(lncAnalysis, lncOffsets, lncScales);
            int range = 0;
            int startPixel = 0;
            int usedPixels = 0;
            // Switches to one-pass chunks before the pass loop.
            frameBufferD.setReadChunk(integerTotalPixels, false);
            frameBufferD.setWriteChunk(integerTotalPixels, false);
            if (frameWeights != null & !loadAllFrames) {
                frameBufferE.setReadChunk(integerTotalPixels, true);
                frameBufferE.setWriteChunk(integerTotalPixels, true);
            }
            // Uncalibrated short data keeps a USHORT result.
            if (!calibrate) {
                // One short per interleaved sample.
                short[] ristampaAll = new short[pixelCount];
                float[] buffer2 = null;
                for (int i0 = 0; i0 < pixelCount2; i0 += integerTotalPixels) {
                    int j1 = i0 + integerTotalPixels + 1;
                    if (pixelCount2 - i0 < integerTotalPixels) {
                        j1 = pixelCount2;
                    }
                    ConsolePanel.replaceLastLine(logPrefix + " integrating pixels " + (i0 + 1) + " to " + j1 + " of " + pixelCount2);
                    ConsoleDispatcher.instance.dispatch("replaceLastLineOfConsoleString", 0, 0,
                            logPrefix + " integrating pixels " + (i0 + 1) + " to " + j1 + " of " + pixelCount2, null, 0, 0);
                    for (int i1 = 0; i1 < bandCount; i1++) {
                        futurePointer++;
                        if (isCancelled()) {
                            cancelLoaders();
                            cancelFutures();
                            return null;
                        }
                        // Same one-ahead reader pipeline as the other branches.
                        if (futurePointer == 0) {
                            activeFutures.add(futurePointer, executor.submit(new PixelReader(this, i0, i1, integerTotalPixels, loadAllFrames, dataType, accumulator, quantizedRows, frameWeights, frameBufferD, frameBufferE)));
                            if (i1 + 1 < bandCount) {
                                activeFutures.add(futurePointer + 1,
                                        executor.submit(new PixelReader(this, i0, i1 + 1, integerTotalPixels, loadAllFrames, dataType, accumulator, quantizedRows, frameWeights, frameBufferD, frameBufferE)));
                            } else if (i0 + integerTotalPixels < pixelCount2) {
                                activeFutures.add(futurePointer + 1,
                                        executor.submit(new PixelReader(this, i0 + integerTotalPixels, 0, integerTotalPixels, loadAllFrames, dataType, accumulator, quantizedRows, frameWeights, frameBufferD, frameBufferE)));
                            }
                        } else if (i1 + 1 < bandCount) {
                            activeFutures.add(futurePointer + 1, executor.submit(new PixelReader(this, i0, i1 + 1, integerTotalPixels, loadAllFrames, dataType, accumulator, quantizedRows, frameWeights, frameBufferD, frameBufferE)));
                        } else if (i0 + integerTotalPixels < pixelCount2) {
                            activeFutures.add(futurePointer + 1, executor.submit(new PixelReader(this, i0 + integerTotalPixels, 0, integerTotalPixels, loadAllFrames, dataType, accumulator, quantizedRows, frameWeights, frameBufferD, frameBufferE)));
                        }
                        try {
                            // Waits for the current band's reader.
                            int[] readerResult = (int[]) ((Future) activeFutures.get(futurePointer)).get();
                            range = readerResult[0];
                            startPixel = readerResult[1];
                            usedPixels = readerResult[2];
                        } catch (InterruptedException ex) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, "FloatPixelReader");
                            cancel(true);
                        }
                        if (isCancelled()) {
                            cancelLoaders();
                            cancelFutures();
                            return null;
                        }
                        // Copies reader output into the calculator input rows.
                        for (int y = 0; y < frameCount; y++) {
                            System.arraycopy(accumulator[y], 0, buffer[y], 0, range);
                            if (frameWeights != null) {
                                System.arraycopy(quantizedRows[y], 0, maskRows[y], 0, range);
                            }
                        }
                        mappedFileUsed = false;
                        // One calculator per thread.
                        for (int t = 0; t < tasks; t++) {
                            calculatorFutures.add(t,
                                    AstroPixelProcessor.primaryExecutor.submit(new PixelCalculator(this, t, chunkSize, usedPixels, startPixel, buffer, maskRows, lncPixelCorrector)));
                        }
                        // Progress halfway through this band.
                        double progressFactor = factor1 * (range * factor0);
                        progress = (int) ((0.5 * progressFactor + i1 * progressFactor + i0 * factor0) * 70.0 + 25.0);
                        setProgress(progress);
                        for (int t = 0; t < tasks; t++) {
                            try {
                                buffer2 = (float[]) ((Future) calculatorFutures.get(t)).get();
                            } catch (InterruptedException ex) {
                                cancel(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, "FloatPixelCalculator");
                                cancel(true);
                            }
                            if (isCancelled()) {
                                cancelLoaders();
                                cancelFutures();
                                return null;
                            }
                            // Thread slice position and last-pass clamp.
                            int kpixel = t * chunkSize;
                            int pixelStart = i0 + kpixel;
                            int nopixels = chunkSize;
                            int lastPixel = pixelStart + nopixels - 1;
                            int planeSize = pixelCount / bandCount;
                            if (lastPixel >= planeSize) {
                                nopixels = planeSize - pixelStart;
                            }
                            for (int j = 0; j < nopixels; j++) {
                                // (short)(int) keeps the low 16 bits: 40,000.0 is stored as the
                                // short −25,536, which a USHORT raster reads back as 40,000.
                                ristampaAll[(pixelStart + j) * bandCount + i1] = (short) (int) buffer2[j];
                                // Map sections follow the pixel values in the order rejection,
                                // weight, normalization.
                                if (createRejectionMap) {
                                    int mapIndex = (kpixel + j) * bandCount + i1;
                                    rejectionMap[mapIndex] = toByte(buffer2[chunkSize + j]);
                                    if (createWeightMap) {
                                        weightMap[mapIndex] = toScaledByte(buffer2[chunkSizeTwo + j]);
                                        if (createNormalizationMap) {
                                            normalizationMap[mapIndex] = buffer2[chunkSizeThree + j];
                                        }
                                    } else if (createNormalizationMap) {
                                        normalizationMap[mapIndex] = buffer2[chunkSizeTwo + j];
                                    }
                                } else if (createWeightMap) {
                                    int mapIndex = (kpixel + j) * bandCount + i1;
                                    weightMap[mapIndex] = toScaledByte(buffer2[chunkSize + j]);
                                    if (createNormalizationMap) {
                                        normalizationMap[mapIndex] = buffer2[chunkSizeTwo + j];
                                    }
                                } else if (createNormalizationMap) {
                                    normalizationMap[(kpixel + j) * bandCount + i1] = buffer2[chunkSize + j];
                                }
                            }
                        }
                    }
                    // Flushes the pass worth of map samples.
                    if (createRejectionMap | createWeightMap | createNormalizationMap) {
                        int mapOffset = i0 * bandCount;
                        if (createRejectionMap) {
                            frameBufferA.writeBytes(mapOffset, rejectionMap.length, rejectionMap, 0);
                        }
                        if (createWeightMap) {
                            frameBufferB.writeBytes(mapOffset, weightMap.length, weightMap, 0);
                        }
                        if (createNormalizationMap) {
                            frameBufferC.writeFloats(mapOffset, normalizationMap.length, normalizationMap, 0);
                        }
                    }
                }
                accumulator = null;
                quantizedRows = null;
                buffer = null;
                maskRows = null;
                ConsolePanel.writeLine(logPrefix + " constructing integration result");
                ConsoleDispatcher.instance.dispatch("writeLineToConsoleString", 0, 0, logPrefix + " constructing integration result", null, 0, 0);
                // USHORT raster for the uncalibrated short result.
                DataBufferUShort dbus = new DataBufferUShort(ristampaAll, pixelCount);
                WritableRaster raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, imageWidth, imageHeight,
                        bandCount, imageWidth * bandCount, bandIndices), dbus, null);
                ComponentColorModel model = new ComponentColorModel(colorSpace, hasAlpha, alphaPremultiplied, bitDepth,
                        raster.getDataBuffer().getDataType());
                frameOutputs[1] = new BufferedImage(model, raster, false, new Properties());
                frameOutputs[27] = LNCObjects;
            } else {
                // PowerUtil.power(2, 16) − 1 = 65,535; the calibrated result is divided by it, so
                // 65,535 → 1.0 and 32,767.5 → 0.5.
                float coeff = (float) (PowerUtil.power(2.0, 16.0) - 1.0) / 1.0F;
                // Calibrated short data produces a float image.
                float[] ristampaAll = new float[pixelCount];
                float[] buffer2 = null;
                for (int i0 = 0; i0 < pixelCount2; i0 += integerTotalPixels) {
                    int j1 = i0 + integerTotalPixels + 1;
                    if (pixelCount2 - i0 < integerTotalPixels) {
                        j1 = pixelCount2;
                    }
                    ConsolePanel.replaceLastLine(logPrefix + " integrating pixels " + (i0 + 1) + " to " + j1 + " of " + pixelCount2);
                    ConsoleDispatcher.instance.dispatch("replaceLastLineOfConsoleString", 0, 0,
                            logPrefix + " integrating pixels " + (i0 + 1) + " to " + j1 + " of " + pixelCount2, null, 0, 0);
                    for (int i1 = 0; i1 < bandCount; i1++) {
                        futurePointer++;
                        if (isCancelled()) {
                            cancelLoaders();
                            cancelFutures();
                            return null;
                        }
                        if (futurePointer == 0) {
                            activeFutures.add(futurePointer, executor.submit(new PixelReader(this, i0, i1, integerTotalPixels, loadAllFrames, dataType, accumulator, quantizedRows, frameWeights, frameBufferD, frameBufferE)));
                            if (i1 + 1 < bandCount) {
                                activeFutures.add(futurePointer + 1,
                                        executor.submit(new PixelReader(this, i0, i1 + 1, integerTotalPixels, loadAllFrames, dataType, accumulator, quantizedRows, frameWeights, frameBufferD, frameBufferE)));
                            } else if (i0 + integerTotalPixels < pixelCount2) {
                                activeFutures.add(futurePointer + 1,
                                        executor.submit(new PixelReader(this, i0 + integerTotalPixels, 0, integerTotalPixels, loadAllFrames, dataType, accumulator, quantizedRows, frameWeights, frameBufferD, frameBufferE)));
                            }
                        } else if (i1 + 1 < bandCount) {
                            activeFutures.add(futurePointer + 1, executor.submit(new PixelReader(this, i0, i1 + 1, integerTotalPixels, loadAllFrames, dataType, accumulator, quantizedRows, frameWeights, frameBufferD, frameBufferE)));
                        } else if (i0 + integerTotalPixels < pixelCount2) {
                            activeFutures.add(futurePointer + 1, executor.submit(new PixelReader(this, i0 + integerTotalPixels, 0, integerTotalPixels, loadAllFrames, dataType, accumulator, quantizedRows, frameWeights, frameBufferD, frameBufferE)));
                        }
                        try {
                            int[] readerResult = (int[]) ((Future) activeFutures.get(futurePointer)).get();
                            range = readerResult[0];
                            startPixel = readerResult[1];
                            usedPixels = readerResult[2];
                        } catch (InterruptedException ex) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, "FloatPixelReader");
                            cancel(true);
                        }
                        if (isCancelled()) {
                            cancelLoaders();
                            cancelFutures();
                            return null;
                        }
                        for (int y = 0; y < frameCount; y++) {
                            System.arraycopy(accumulator[y], 0, buffer[y], 0, range);
                            if (frameWeights != null) {
                                System.arraycopy(quantizedRows[y], 0, maskRows[y], 0, range);
                            }
                        }
                        mappedFileUsed = false;
                        for (int t = 0; t < tasks; t++) {
                            calculatorFutures.add(t,
                                    AstroPixelProcessor.primaryExecutor.submit(new PixelCalculator(this, t, chunkSize, usedPixels, startPixel, buffer, maskRows, lncPixelCorrector)));
                        }
                        double progressFactor = factor1 * (range * factor0);
                        progress = (int) ((0.5 * progressFactor + i1 * progressFactor + i0 * factor0) * 70.0 + 25.0);
                        setProgress(progress);
                        for (int t = 0; t < tasks; t++) {
                            try {
                                buffer2 = (float[]) ((Future) calculatorFutures.get(t)).get();
                            } catch (InterruptedException ex) {
                                cancel(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, "FloatPixelCalculator");
                                cancel(true);
                            }
                            if (isCancelled()) {
                                cancelLoaders();
                                cancelFutures();
                                return null;
                            }
                            int kpixel = t * chunkSize;
                            int pixelStart = i0 + kpixel;
                            int nopixels = chunkSize;
                            int lastPixel = pixelStart + nopixels - 1;
                            int planeSize = pixelCount / bandCount;
                            if (lastPixel >= planeSize) {
                                nopixels = planeSize - pixelStart;
                            }
                            for (int j = 0; j < nopixels; j++) {
                                // Each calculator value is divided by 65,535 before it is stored.
                                ristampaAll[(pixelStart + j) * bandCount + i1] = buffer2[j] / coeff;
                                if (createRejectionMap) {
                                    int mapIndex = (kpixel + j) * bandCount + i1;
                                    rejectionMap[mapIndex] = toByte(buffer2[chunkSize + j]);
                                    if (createWeightMap) {
                                        weightMap[mapIndex] = toScaledByte(buffer2[chunkSizeTwo + j]);
                                        if (createNormalizationMap) {
                                            normalizationMap[mapIndex] = buffer2[chunkSizeThree + j];
                                        }
                                    } else if (createNormalizationMap) {
                                        normalizationMap[mapIndex] = buffer2[chunkSizeTwo + j];
                                    }
                                } else if (createWeightMap) {
                                    int mapIndex = (kpixel + j) * bandCount + i1;
                                    weightMap[mapIndex] = toScaledByte(buffer2[chunkSize + j]);
                                    if (createNormalizationMap) {
                                        normalizationMap[mapIndex] = buffer2[chunkSizeTwo + j];
                                    }
                                } else if (createNormalizationMap) {
                                    normalizationMap[(kpixel + j) * bandCount + i1] = buffer2[chunkSize + j];
                                }
                            }
                        }
                    }
                    if (createRejectionMap | createWeightMap | createNormalizationMap) {
                        int mapOffset = i0 * bandCount;
                        if (createRejectionMap) {
                            frameBufferA.writeBytes(mapOffset, rejectionMap.length, rejectionMap, 0);
                        }
                        if (createWeightMap) {
                            frameBufferB.writeBytes(mapOffset, weightMap.length, weightMap, 0);
                        }
                        if (createNormalizationMap) {
                            frameBufferC.writeFloats(mapOffset, normalizationMap.length, normalizationMap, 0);
                        }
                    }
                }
                accumulator = null;
                quantizedRows = null;
                buffer = null;
                maskRows = null;
                ConsolePanel.writeLine(logPrefix + " constructing integration result");
                ConsoleDispatcher.instance.dispatch("writeLineToConsoleString", 0, 0, logPrefix + " constructing integration result", null, 0, 0);
                // Float raster for the calibrated short result.
                DataBufferFloat dbf = new DataBufferFloat(ristampaAll, pixelCount);
                WritableRaster raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, imageWidth, imageHeight,
                        bandCount, imageWidth * bandCount, bandIndices), dbf, null);
                ComponentColorModel model = new ComponentColorModel(colorSpace, hasAlpha, alphaPremultiplied, bitDepth,
                        raster.getDataBuffer().getDataType());
                frameOutputs[1] = new BufferedImage(model, raster, false, new Properties());
                frameOutputs[27] = LNCObjects;
            }
            // Corrector and scratch released as in the other branches.
            lncPixelCorrector.reset();
            frameData = null;
            channelData = null;
            alphaPlanes = null;
            auxBuffer = null;
            blurBuffer = null;
            lumaRows = null;
            normalizationCoeffs = null;
            chromaRows = null;
            // A pending interrupt ends the run with null.
            if (Thread.interrupted()) {
                return null;
            }
            // Passes done for short data.
            setProgress(98);
        }
        // Unless calibrated, the frame and weights buffers are closed here; done() checks for null
        // because they may already be closed.
        if (!calibrated) {
            frameBufferD.close();
            frameBufferD = null;
            if (frameBufferE != null) {
                frameBufferE.close();
                frameBufferE = null;
            }
        }
        // Cancels any reader or calculator future still pending; normally all are done by now.
        cancelFutures();
        // Result slots written last: 48 droplet size, 15 dimensions, 51 the first frame's header
        // (null when frameInfo was supplied).
        frameOutputs[48] = dropletSize;
        frameOutputs[15] = dimensions;
        frameOutputs[51] = header;
        // An interrupt still pending here ends the run with null instead of returning the result.
        if (Thread.interrupted()) {
            return null;
        }
        // 100% is set only when a complete result is returned.
        setProgress(100);
        return frameOutputs;
    }

    /**
     * SwingWorker calls done() on the event dispatch thread after integrate() returns or the
     * worker is cancelled. It reports the outcome, shows an error dialog only for an exception
     * thrown out of integrate(), closes the frame buffers unless calibrated, cancels leftover work
     * and drops the large arrays.
     */
    @Override
    public void done() {
        try {
            get();
            ConsolePanel.writeLine(logPrefix + " integration task has completed");
        } catch (InterruptedException | CancellationException ex) {
            ConsolePanel.writeLine(logPrefix + " integration task was cancelled");
        } catch (ExecutionException ex) {
            ConsolePanel.writeLine(logPrefix + " integration task encountered an execution exception");
            ModuleErrorDialog.showModuleError(ex, "Integrator");
        }
        // The null checks matter because integrate() may already have closed and nulled these
        // static buffers.
        if (!calibrated) {
            if (frameBufferD != null) {
                frameBufferD.close();
                frameBufferD = null;
            }
            if (frameBufferE != null) {
                frameBufferE.close();
                frameBufferE = null;
            }
        }
        // Cancels any loader or future still pending, whatever ended the run.
        cancelLoaders();
        cancelFutures();
        // Drops the references to the weights and pass arrays so they can be reclaimed even while
        // this worker object is still referenced.
        frameWeights = null;
        buffer = null;
        accumulator = null;
        quantizedRows = null;
        maskRows = null;
        cancelFutures();
        ConsolePanel.writeLine(logPrefix + " integration task finished");
        // Requests a collection once the large arrays are released.
        System.gc();
    }

    // Estimates the frame centroid as the centre of the bounding box of all pixels above zero;
    // the third value is the number of such pixels per band.
    private static double[] computeCentroid(Object[] frameOutputs) {
        // Bounds start inverted so the first positive sample sets them; a frame with no positive
        // sample keeps x0 and y0 at Integer.MAX_VALUE and x1, y1 at 0, giving a centre of about
        // 1.07e9 and a count of 0.
        long Count = 0L;
        double CenterX0 = Integer.MAX_VALUE;
        double CenterX1 = 0.0;
        double CenterY0 = Integer.MAX_VALUE;
        double CenterY1 = 0.0;
        // Reads the frame image from slot 1, so this must run before that slot is cleared.
        WritableRaster raster = ((BufferedImage) frameOutputs[1]).getRaster();
        int width = raster.getWidth();
        int height = raster.getHeight();
        int bandCount = raster.getNumBands();
        // Every band is scanned, so the work is width × height × bands samples.
        for (int k = 0; k < bandCount; k++) {
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    // A pixel positive in several bands is counted once per band; dividing by
                    // bands below gives an average per band.
                    if (raster.getSampleFloat(j, i, k) > 0.0F) {
                        Count += 1L;
                        if (j < CenterX0) {
                            CenterX0 = j;
                        }
                        if (j > CenterX1) {
                            CenterX1 = j;
                        }
                        if (i < CenterY0) {
                            CenterY0 = i;
                        }
                        if (i > CenterY1) {
                            CenterY1 = i;
                        }
                    }
                }
            }
        }
        // Centre of the bounding box, not a weighted centroid: positive samples spanning x 10..90
        // give x = 10 + 80 / 2 = 50.
        double CenterX = CenterX0 + (CenterX1 - CenterX0) / 2.0;
        double CenterY = CenterY0 + (CenterY1 - CenterY0) / 2.0;
        double[] result = new double[3];
        result[0] = CenterX;
        result[1] = CenterY;
        // Count divided by bands: 3,000 positive samples over 3 bands give 1000.
        result[2] = (double) Count / bandCount;
        return result;
    }

    // Entry point invoked by the SwingWorker framework; delegates to integrate().
    @Override
    protected Object doInBackground() {
        // A null result means the run stopped early through cancellation, an interrupt or a failed
        // step; done() and any other caller of get() must handle it.
        return integrate();
    }
}
