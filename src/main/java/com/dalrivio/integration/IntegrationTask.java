/*
 * Stacks frameCount same-sized frames into one image, working on whichever thread calls
 * integrate(). The constructor turns the mode, rejection filter and diffraction protection strings
 * into numbers and prints a settings report. integrate() then sizes read blocks from a memory
 * budget and writes each frame's channel planes into a disk-backed mapper, with an optional weight
 * mapper alongside it. It can run local normalization and rejection analysis on the mapped frames
 * next. Finally it reads the stack back block by block through a one-thread reader executor while
 * threadLimit BlockNormalizationTask instances combine each block. Each block's values are written
 * interleaved into a raster of the matching type, and the rejection, weight and normalization maps
 * are flushed to their own mappers after each block.
 */
package com.dalrivio.integration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.exceptionHandlers.WarningDialog;
import com.dalrivio.imageChannelReadWriteOperations.ByteChannelLoader;
import com.dalrivio.imageChannelReadWriteOperations.FloatChannelLoader;
import com.dalrivio.imageChannelReadWriteOperations.IntChannelLoader;
import com.dalrivio.imageChannelReadWriteOperations.ShortChannelLoader;
import com.dalrivio.imageLoaders.DrizzleHelper;
import com.dalrivio.imageLoaders.FrameLoader;
import com.dalrivio.io.MemoryToFileMapper;
import com.dalrivio.localNormalizationCorrection.LocalNormalizationCorrector;
import com.dalrivio.progresslistener.ConsoleProgressListener;
import com.dalrivio.progresslistener.ProgressReporter;
import com.dalrivio.statistics.Statistics;
import com.dalrivio.statistics.sort.FloatBlockSort;
import com.dalrivio.statistics.sort.KeyValueCombinedHistogramSorter;
import com.dalrivio.statistics.sort.TripleArrayCombinedHistogramSorter;
import com.dalrivio.tools.PowerUtil;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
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
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import nom.tam.fits.Header;

/**
 * Callable that stacks frameCount frames into one image. Frames are loaded and written plane by
 * plane into disk-backed mappers, optionally normalized, then read back block by block and
 * combined by threadLimit calculator tasks. integrate() returns the last frame's result array with
 * the combined image in slot 1, or null when the run is cancelled or any step fails.
 */
public class IntegrationTask implements Callable {
    /**
     * Built in the constructor around the shared progress console. integrate() reports progress
     * through it in three phases, and it is the only progress channel this class uses.
     */
    public final ProgressReporter progressListener;
    /**
     * Set by setCancelled, and every failure inside integrate() sets it too. The next
     * isCancelled() check after a failure runs cleanupAfterCancel and makes integrate() return
     * null.
     */
    private boolean cancelled = false;
    /**
     * One worker thread shared by every instance. Channel loads, weight extraction and block
     * readers all run one after another, in the order they are submitted. The read-ahead in the
     * integration loops relies on that order.
     */
    private static final ExecutorService executor;

    // 512 MiB
    public static final long freeMemoryAvailableForStackBuffer;
    /**
     * minimumPixelsPerCpu matches the per-thread floor and maximumPixelsPerCpu the per-thread cap
     * used when integrate() sizes its blocks. fourKiloBytes matches the step to which each
     * thread's share is rounded.
     */
    public static final int minimumPixelsPerCpu, maximumPixelsPerCpu, fourKiloBytes;

    static {
        executor = Executors.newSingleThreadExecutor(AstroPixelProcessor.threadFactory);
        // Bounds on each CPU's pixel share: 16,384 = 2^14 and 524,288 = 2^19, a 32-fold range.
        minimumPixelsPerCpu = 16_384;
        // The cap is the same 524,288 that integrate() multiplies by threadLimit to get
        // pixelBudget. With 8 threads that allows at most 4,194,304 pixel positions per block.
        maximumPixelsPerCpu = 524_288;
        // Each thread's share of a block is rounded down to a multiple of this value. With
        // threadLimit 8, every block length is therefore a multiple of 32,768 pixels.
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

    /**
     * One loader per frame, indexed frame - 1. Entries are nulled as soon as their frame has been
     * read, so the array ends up holding only frames not yet consumed. Because the field holds the
     * caller's own array, the caller sees those entries cleared as well.
     */
    private final FrameLoader[] frameLoaders;
    /**
     * Parallel to frameLoaders. A slot holds the future of a queued or running load until the
     * frame is consumed, and is nulled then. The read-ahead code fills slots up to three positions
     * ahead of the frame being written.
     */
    private final Future[] frameLoadFutures;
    /**
     * Holds the most recent progress value computed inside an integration loop. It only stages the
     * number before it is compared with the last sent value, and nothing else reads it.
     */
    private int progress = 0;
    /**
     * Per-thread scratch row of frameCount floats, allocated on every data-type path. It is nulled
     * once the result image is built or when either cleanup runs.
     */
    float[][] pixelBlock;
    /**
     * seedsBlock1 and seedsBlock2 get frameCount-long rows per thread only when frames are
     * dithered. seedsBlock3 and seedsBlock4 get them on every path.
     */
    float[][] seedsBlock1;
    float[][] seedsBlock2;
    float[][] seedsBlock3;
    float[][] seedsBlock4;
    /**
     * Four entries per thread for dithered frames and three otherwise, allocated next to the
     * sorters.
     */
    float[][] seedsBlock5;
    /**
     * One row per thread with one to four back-to-back slots of pixelsBlock1 floats. The number of
     * slots depends on which maps are enabled and on dithering.
     */
    float[][] outputBlock;
    /**
     * Result of LncRejectionTask when gammaCorrect is set, otherwise null. It is handed to
     * LocalNormalizationCorrector.setup before the integration loop begins.
     */
    private Object[] rejectionAnalysis;
    /**
     * One future per calculator thread for the block being processed. Each slot is nulled once its
     * result has been copied into the image and the maps.
     */
    private Future[] calculatorFutures;
    /**
     * Used only when frames are not dithered. Entry t is a FloatBlockSort built over row t of
     * sortKeys.
     */
    private FloatBlockSort[] blockSorters;
    /**
     * Used only for dithered frames. Entry t sorts row t of sortKeys together with row t of
     * sortValues.
     */
    private KeyValueCombinedHistogramSorter[] keyValueSorters;
    /**
     * Used only for dithered frames. Entry t sorts keys, values and weights from row t of the
     * three sort arrays.
     */
    private TripleArrayCombinedHistogramSorter[] tripleSorters;
    /**
     * The sort arrays are the storage the sorters are built over. Row t belongs to thread t's
     * sorters, so a thread's sorters and rows always travel together.
     */
    private float[][] sortKeys;
    private float[][] sortValues;
    private float[][] sortWeights;
    /**
     * One slot per (block, channel) read, filled one read ahead of the read being consumed. Each
     * slot is nulled right after its result is taken.
     */
    private Future[] readerFutures;
    /**
     * Snapshot of readBuffer that the calculators read from. It is refreshed once per (block,
     * channel) step, before the calculators for that step are submitted.
     */
    private float[][] frameWindow;
    /**
     * Weight snapshot parallel to frameWindow. It is allocated only when frameWeights is non-null.
     */
    private short[][] weightWindow;
    /**
     * Starts false in the constructor and is set to false again before every batch of calculator
     * tasks. Nothing in this class sets it true.
     */
    boolean readerBusy;
    /**
     * Destination of every RowTileTask read, sized [frameCount][block length]. Its rows are copied
     * into frameWindow before the calculators start.
     */
    private float[][] readBuffer;
    /**
     * Weight counterpart of readBuffer, filled by the same readers when frameWeights is non-null.
     */
    private short[][] weightReadBuffer;
    /**
     * These mappers are static and outlive the call. Only integrationFileMapper and sharedBufferE
     * are closed in this method, and only when keepFiles is false. A map mapper left from an
     * earlier run is closed before a new one replaces it.
     */
    public static MemoryToFileMapper rejectionFileMapper;
    /**
     * Weight map mapper: a single byte layer of samplesPerFrame entries, created when
     * createWeightMap is set.
     */
    public static MemoryToFileMapper sharedBufferB;
    /**
     * Normalization map mapper: a single float layer, created when antiAlias is set.
     */
    public static MemoryToFileMapper normalizationFileMapper;
    /**
     * The frame stack, with one layer per frame and the channel planes stored one after another
     * within each layer. Blocks are read back from it during integration.
     */
    public static MemoryToFileMapper integrationFileMapper;
    /**
     * Per-pixel weights stored as unsigned shorts, laid out exactly like integrationFileMapper. It
     * exists only when frames carry weights and hasWriteWarning is false.
     */
    public static MemoryToFileMapper sharedBufferE;
    /**
     * Shared image description, reset at the start of every integrate(). frameWidth is set to
     * the frame width, frameHeight to the height, samplesPerFrame to the total sample count and
     * transparency to the colour model's transparency value. Because these fields are static, runs
     * must not overlap or they overwrite each other's geometry.
     */
    public static int samplesPerFrame = 0;
    public static int frameWidth = 0;
    public static int frameHeight = 0;
    /**
     * Width × height, the length of one channel plane. It bounds every block loop and sizes every
     * plane buffer.
     */
    public static int pixelsPerChannel;
    /**
     * Number of bands, taken from the first frame or from frameInfo slot 12. It is the interleave
     * stride of the result and of every map.
     */
    public static int channelCount = 0;
    public static int[] bandIndices;
    /**
     * Copied from the first frame's colour model or from frameInfo slot 13, and reused for every
     * result colour model.
     */
    public static ColorSpace colorSpace;
    public static boolean hasAlpha;
    public static boolean alphaPremultiplied;
    public static int transparency;
    /**
     * Colour model of the input frames, used for the empty images built on the frameInfo path.
     * Result images instead get a new ComponentColorModel whose type matches the result raster.
     */
    public static ColorModel colorModel;
    /**
     * 0, 1 or 2, from the position of the integrationMode argument in
     * AstroPixelProcessor.integrationMethods.
     */
    final int integrationModeIndex;
    /**
     * 0 to 4, from the position of the rejection filter name in
     * AstroPixelProcessor.rejectionFilters.
     */
    final int rejectionFilterIndex;
    /**
     * Number of frames: the layer count of the frame mapper and the first dimension of every
     * per-frame buffer. It must be at least 1, because integrate() divides by a product that
     * contains it.
     */
    final int frameCount;
    /**
     * kappaLow and kappaHigh are stored without any range check. The constructor's report prints
     * them whenever a rejection filter other than the first is chosen.
     */
    final float kappaLow;
    final float kappaHigh;
    /**
     * 0 when the argument was "none", otherwise the integer parsed from the text.
     */
    final int diffractionProtection;
    /**
     * Holds the argument as given. The constructor's report decides its wording from the check box
     * instead.
     */
    final boolean forceCfa;
    final int localNormalizationScale;
    /**
     * Printed in the light-frame report under the integration weights label.
     */
    private final String outputPath;
    /**
     * Selects the widened result type in three paths. Byte data becomes ushort, int becomes float,
     * and short becomes float scaled to 0 to 1. The float and double path ignores it.
     */
    private final boolean hasDrizzle;
    /**
     * When set, LncRejectionTask runs after loading and its analysis is passed to the corrector.
     * On the frameInfo path it also causes an empty image to be built in slot 1.
     */
    final boolean gammaCorrect;
    /**
     * Compared with AstroPixelProcessor.frameTypes to pick the report layout. Index 0 also turns
     * on the status bar messages in integrate().
     */
    private final String frameType;
    /**
     * Static, so it is shared by every task. Each constructor overwrites it, and the most recently
     * built task's label applies to all. A frame type with no matching branch leaves the previous
     * value in place, which is null if no task has set it yet.
     */
    static String frameLabel;
    /**
     * 2^8 - 1 = 255, the largest unsigned 8-bit value. It is kept as a short because a byte cannot
     * hold 255.
     */
    private static final short byteMax = (short) (Math.pow(2, 8) - 1);
    /**
     * Per-frame weights. A non-null array enables the weight buffers and, unless hasWriteWarning
     * is set, the weight mapper. The frameInfo path replaces it with slot 19, and both cleanups
     * null it.
     */
    short[] frameWeights;
    /**
     * True exactly when frameWeights was non-null at the moment it was set. It chooses the
     * combined sorters and the larger seed rows.
     */
    boolean dithered;
    /**
     * Public handshake flag. It is false from the constructor until integrate() has read the first
     * frame's geometry, and it is not reset during the run.
     */
    public boolean processed;
    /**
     * On the loading path integrate() clears this flag, then waits until it becomes true before
     * sizing buffers. Only a cancel ends that wait otherwise.
     */
    public boolean showProgress;
    /**
     * Size of one frame in bytes over all bands, never less than 1 MiB. It chooses the read-ahead
     * depth and is reported by getByteSizeGb.
     */
    public long bufferBytes;
    /**
     * Each of these three flags adds one slot to every calculator result and one mapper that is
     * written block by block.
     */
    final boolean createRejectionMap;
    final boolean createWeightMap;
    /**
     * Enables the float normalization map. The report lists it under "create normalization map".
     */
    final boolean antiAlias;
    /**
     * Decides both whether star bounds are collected while frames load and whether
     * LocalNormalizationCorrectionTask runs afterwards.
     */
    boolean localNormalization;
    /**
     * Passed to LocalNormalizationCorrector.setup, then nulled by either cleanup. This class
     * assigns no other value to doubleFactors or doubleWeights.
     */
    double[] doubleFactors;
    double[] doubleWeights;
    private final String lncLabel;
    /**
     * Passed to LocalNormalizationCorrectionTask and printed as the correction's iteration count.
     */
    private final int lncWindowSize;
    /**
     * Holds the value Statistics.maxImageValue gives for the first frame, or frameInfo slot 18. It
     * is not a time, and getElapsedTime returns it.
     */
    double elapsedTime;
    /**
     * When true, the frame mapper and the weight mapper stay open after the run, whether it
     * finishes or is cancelled.
     */
    private final boolean keepFiles;
    /**
     * When non-null, integrate() loads no frames. It reads the geometry, weights and centroids
     * from fixed slots of this array.
     */
    private final Object[] frameInfo;
    /**
     * Appended directly, with no separator, to the frame and weight mapper names and to the status
     * messages.
     */
    private final String projectionName;
    /**
     * Dimensions from the first loader result's slot 15 or from frameInfo slot 8. They are copied
     * into slot 15 of the returned array.
     */
    private int[] dimensions;
    /**
     * Per-frame rows of [centre x, centre y, average positive-sample count]. getResultMatrix
     * returns this array.
     */
    private double[][] centroidCoords;
    /**
     * Passed only to the frame mapper constructor, together with metadata.
     */
    private final boolean previewOnly;
    private final Object[][] metadata;
    /**
     * hasAlpha2 and paramsB are passed only to the weight mapper constructor.
     */
    private final boolean hasAlpha2;
    private final Object[][] paramsB;
    /**
     * Not used in any computation. It is stored into slot 48 of the returned array.
     */
    private final double flux;

    /**
     * If frameInfo is null, frameLoaders must not be null, because the frame count then comes from
     * its length. diffractionProtection must be "none" or a decimal integer.
     */
    public IntegrationTask(FrameLoader[] frameLoaders, boolean keepFiles, Object[] frameInfo, String integrationMode, boolean hasDrizzle, float kappaLow, float kappaHigh, boolean gammaCorrect, String diffractionProtection, String frameType, String rejectionFilter, String outputPath, short[] frameWeights, boolean forceCfa, boolean createRejectionMap, boolean createWeightMap, boolean antiAlias, boolean localNormalization, int localNormalizationScale, String lncLabel, int lncWindowSize, String projectionName, boolean previewOnly, Object[][] metadata, boolean hasAlpha2, Object[][] paramsB, double flux) {

        // Every task reports progress to the same static console, so output from tasks running at
        // the same time goes to one place.
        progressListener = new ProgressReporter(new ConsoleProgressListener(AstroPixelProcessor.progressConsole));

        // The constructor only stores its arguments and writes the report. No frame is read and no
        // mapper is created until integrate().
        this.keepFiles = keepFiles;
        // A non-null frameInfo switches integrate() to the prepared path and also supplies
        // frameCount below.
        this.frameInfo = frameInfo;
        // Used as a bare suffix, so "light" with projection "-x" names the mapper "light-x".
        this.projectionName = projectionName;
        // The three handshake flags start false for each task, so a new instance never begins with
        // the wait already passed.
        readerBusy = false;
        processed = false;
        showProgress = false;

        this.frameLoaders = frameLoaders;
        // A null loader array still gets an empty futures array, so later code can rely on
        // frameLoadFutures being non-null.
        if(this.frameLoaders != null) {
            // One future slot per loader, indexed like frameLoaders, so frame f's load lives in
            // slot f - 1.
            this.frameLoadFutures = new Future[this.frameLoaders.length];
        } else {
            this.frameLoadFutures = new Future[0];
        }

        // Matched by string equality against the shared mode table. An unrecognised name quietly
        // becomes mode 0 instead of failing.
        if (integrationMode.equals(AstroPixelProcessor.integrationMethods[0])) {
            // integrationMode, frameType, rejectionFilter and diffractionProtection must all be
            // non-null, because each is dereferenced with equals() or parsed below.
            integrationModeIndex = 0;
        } else if (integrationMode.equals(AstroPixelProcessor.integrationMethods[1])) {
            integrationModeIndex = 1;
        } else if (integrationMode.equals(AstroPixelProcessor.integrationMethods[2])) {
            integrationModeIndex = 2;
        } else {
            integrationModeIndex = 0;
        }

        if (frameInfo == null) {
            // Here every loader is one frame and one mapper layer. With frameInfo set, the count
            // comes from slot 2 and may differ from the loader count.
            frameCount = frameLoaders.length;
        } else {
            // frameInfo[2] must be a boxed Integer. Any other type throws ClassCastException, and
            // null throws NullPointerException when unboxed.
            frameCount = (Integer) frameInfo[2]; // get frame count from frame info
        }


        //set the task driz mode
        this.hasDrizzle = hasDrizzle;


        // kappaLow and kappaHigh are kept as given; only the calculators that receive this task
        // use them.
        this.kappaLow = kappaLow;
        this.kappaHigh = kappaHigh;
        // gammaCorrect decides whether LncRejectionTask runs after loading and before integration.
        this.gammaCorrect = gammaCorrect;
        // "none" is stored as 0. Anything else goes through Integer.parseInt, so text such as
        // "5px" throws NumberFormatException and the task is never built.
        if (diffractionProtection.equals("none")) {
            // Example: "none" gives 0 and "3" gives 3. Negative text such as "-2" also parses and
            // is stored as -2.
            this.diffractionProtection = 0;
        } else {
            this.diffractionProtection = Integer.parseInt(diffractionProtection);
        }
        // frameType chooses both the static label set below and which report layout follows.
        this.frameType = frameType;
        // Index 11 of frameTypes is dark flat. The indexes in between match no branch here and
        // leave frameLabel as it was.
        if (frameType.equals(AstroPixelProcessor.frameTypes[0])) {
            // Index 0 is the light-frame type. Only this type gets the full settings report and
            // the status bar messages in integrate().
            frameLabel = "6) INTEGRATE: integrate light frames:";
        } else if (frameType.equals(AstroPixelProcessor.frameTypes[1])) {
            // Flat, dark, bias and dark flat frames share the CALIBRATE step prefix and differ
            // only in the frame name.
            frameLabel = "2) CALIBRATE: integrate flat frames:";
        } else if (frameType.equals(AstroPixelProcessor.frameTypes[2])) {
            frameLabel = "2) CALIBRATE: integrate dark frames:";
        } else if (frameType.equals(AstroPixelProcessor.frameTypes[3])) {
            frameLabel = "2) CALIBRATE: integrate bias frames:";
        }else if (frameType.equals(AstroPixelProcessor.frameTypes[11])) {
            frameLabel = "2) CALIBRATE: integrate dark flat frames:";
        }

        // An unrecognised filter name falls back to index 0, just like the integration mode.
        if (rejectionFilter.equals(AstroPixelProcessor.rejectionFilters[0])) {
            // Positions 0 to 4 of rejectionFilters map straight to indexes 0 to 4.
            rejectionFilterIndex = 0;
        } else if (rejectionFilter.equals(AstroPixelProcessor.rejectionFilters[1])) {
            rejectionFilterIndex = 1;
        } else if (rejectionFilter.equals(AstroPixelProcessor.rejectionFilters[2])) {
            rejectionFilterIndex = 2;
        } else if (rejectionFilter.equals(AstroPixelProcessor.rejectionFilters[3])) {
            rejectionFilterIndex = 3;
        } else if (rejectionFilter.equals(AstroPixelProcessor.rejectionFilters[4])) {
            rejectionFilterIndex = 4;
        } else {
            rejectionFilterIndex = 0;
        }
        // The array is kept by reference, not copied. integrate() may replace the field from
        // frameInfo slot 19, and cleanup nulls it.
        this.frameWeights = frameWeights;
        // Only a null weight array counts as not dithered. An empty array counts as dithered and
        // is reported as a weights header with no frame lines.
        if (frameWeights == null) {
            this.dithered = false;
        } else {
            this.dithered = true;
        }

        this.outputPath = outputPath;
        this.forceCfa = forceCfa;

        // These three flags decide which map mappers integrate() creates and how many slots each
        // calculator result carries.
        this.createRejectionMap = createRejectionMap;
        this.createWeightMap = createWeightMap;
        this.antiAlias = antiAlias;
        // localNormalization also decides whether computeStarBounds runs on every frame while it
        // is loaded.
        this.localNormalization = localNormalization;
        this.localNormalizationScale = localNormalizationScale;
        this.lncWindowSize = lncWindowSize;
        // Null is stored as "none" in the field. The report below prints the parameter, though,
        // not this field.
        if (lncLabel == null) {
            this.lncLabel = "none";
        } else {
            this.lncLabel = lncLabel;
        }
        // previewOnly and metadata are passed only to the frame mapper constructor.
        this.previewOnly = previewOnly;
        this.metadata = metadata;
        // hasAlpha2 and paramsB are passed only to the weight mapper constructor.
        this.hasAlpha2 = hasAlpha2;
        this.paramsB = paramsB;
        // flux plays no part in the stacking; it is only copied into the result.
        this.flux = flux;


        // report the integration settings
        String writeLine = null;

        // panel output
        if (frameType.equals(AstroPixelProcessor.frameTypes[0])) {   // integration light frames
            // The light-frame report reads the current Swing selections, not the constructor
            // arguments. The UI components must already exist, and the report shows what the panel
            // holds at construction time.
            String writeLine0 = frameLabel + " composition: " + AstroPixelProcessor.compositionComboBox.getItemAt(AstroPixelProcessor.compositionComboBox.getSelectedIndex()) + System.lineSeparator();
            // This line prints outputPath under the integration weights label.
            String writeLine1 = frameLabel + " integration weights: " + outputPath + System.lineSeparator();


            // The projection printed is the combo box selection. It can differ from the
            // projectionName argument that integrate() appends to mapper names.
            String s = AstroPixelProcessor.projectionComboBox.getItemAt(AstroPixelProcessor.projectionComboBox.getSelectedIndex());
            String writeLine10;
            // Any projection other than the first gets a note that it needs calibrated projective
            // registration.
            if (s.equals(AstroPixelProcessor.projectionNames[0])) {
                writeLine10 = frameLabel + " projection of data: " + s + System.lineSeparator();
            } else {
                writeLine10 = frameLabel + " projection of data: " + s + "(only possible in calibrated projective registration mode)" + System.lineSeparator();
            }

            // Background neutralization is read from its check box and only reported here;
            // integrate() in this class does not read it.
            String writeLine11 = null;
            if (AstroPixelProcessor.backgroundNeutralizationCheck.isSelected()) {
                writeLine11 = frameLabel + " applying background neutralization in normalization" + System.lineSeparator();
            } else {
                writeLine11 = frameLabel + " NOT applying background neutralization in normalization" + System.lineSeparator();
            }

            // The item must be a Float for the cast to unbox. It is truncated, not rounded, to
            // three decimals: 1.23456 becomes (int) 1234.56 = 1234, and 1234 / 1000f = 1.234.
            float scale = ((int) (1000 * ((float) AstroPixelProcessor.integrationScaleComboBox.getItemAt(AstroPixelProcessor.integrationScaleComboBox.getSelectedIndex())))) / 1000f;
            // Assigned in every branch below that recognizes the selected integration type. It
            // stays null when none matches.
            String writeLine12 = null;

            // da and db are the selected demosaic algorithm and CFA pattern. Each report branch
            // prints them.
            String da = AstroPixelProcessor.demosaicComboBox.getItemAt(AstroPixelProcessor.demosaicComboBox.getSelectedIndex());
            String db = AstroPixelProcessor.cfaPatternComboBox.getItemAt(AstroPixelProcessor.cfaPatternComboBox.getSelectedIndex());
            String writeLineDx = null;
            String forceMessage = null;
            // This reads the check box, not this.forceCfa, so the printed setting follows the UI.
            if (AstroPixelProcessor.forceCfaBox.isSelected()) {
                forceMessage = "Force CFA enabled: forcing demosaicing of frames";
            } else {
                forceMessage = "Force CFA disabled: only demosaicing frames if frames contain relevant metadata";
            }

            // Selection of the integration type combo box, separate from the integrationMode
            // argument. Both appear in the mode line built below.
            String integrationModeName = AstroPixelProcessor.integrationModeComboBox.getItemAt(AstroPixelProcessor.integrationModeComboBox.getSelectedIndex());

            String writeLine13 = null;
            // integrationModes[0] is the regular, non-drizzle type. Any other selection goes to
            // the drizzle branch.
            if (integrationModeName.equals(AstroPixelProcessor.integrationModes[0])) {   // regular integration
                // d0 is the selected registration interpolation name, printed as the resampling
                // filter.
                String d0 = AstroPixelProcessor.registrationInterpolationComboBox.getItemAt(AstroPixelProcessor.registrationInterpolationComboBox.getSelectedIndex());
                String n0 = "";
                // n0 becomes the suffix "-NUOS" when the NUOS box is checked, and stays an empty
                // suffix otherwise.
                if(AstroPixelProcessor.nuosCheck.isSelected()) {
                    n0 ="-NUOS";
                }
                // Resampling filters 0 and 1 never get the -NUOS suffix, even when NUOS is
                // checked. Both comparisons always run because the operator is the
                // non-short-circuit |.
                if ((d0.equals(AstroPixelProcessor.resamplingFilterNames[0])) | (d0.equals(AstroPixelProcessor.resamplingFilterNames[1]))) {
                    writeLine13 = frameLabel + " regular integration/no Drizzle: data resampling filter: " + d0 + System.lineSeparator();
                } else{
                    writeLine13 = frameLabel + " regular integration/no Drizzle: data resampling filter: " + d0 + n0 + System.lineSeparator();
                }
                // Regular integration reports the scale line and the demosaic settings. Kernel and
                // droplet size appear only for the drizzle types.
                writeLine12 = frameLabel + " scaling integration/increasing resolution: " + scale + "x" + System.lineSeparator();
                // Three lines, each prefixed with frameLabel: the force-CFA message, the demosaic
                // algorithm and the CFA pattern.
                writeLineDx = frameLabel + " " + forceMessage + System.lineSeparator() + frameLabel + " demosaic algorithm: " + da + System.lineSeparator() + frameLabel + " demosaic pattern: " + db + System.lineSeparator();
            } else {   // drizzle integration
                // Unlike scale, this item must be a Double to unbox. It is truncated to three
                // decimals the same way.
                float s1 = ((int) (1000 * ((double) AstroPixelProcessor.dropSizeComboBox.getItemAt(AstroPixelProcessor.dropSizeComboBox.getSelectedIndex())))) / 1000f;
                // d0 now holds the drizzle kernel name, used by both drizzle variants below.
                String d0 = AstroPixelProcessor.drizzleKernelComboBox.getItemAt(AstroPixelProcessor.drizzleKernelComboBox.getSelectedIndex());

                // If integrationModeName is neither type 1 nor type 2, writeLine12, writeLine13 and writeLineDx
                // stay null and appear as the text "null" in the final report.
                if (integrationModeName.equals(AstroPixelProcessor.integrationModes[1])) {   // DRIZZLE mode
                    // Two lines, kernel then droplet size. A droplet of 0.5 prints as "0.5x
                    // pixel".
                    writeLine13 = frameLabel + " Drizzle integration: kernel: " + d0 + System.lineSeparator() + frameLabel + " Drizzle integration: droplet size: " + s1 + "x pixel" + System.lineSeparator();
                    writeLine12 = frameLabel + " Drizzle integration: scaling integration/increasing resolution: " + scale + "x" + System.lineSeparator();
                    writeLineDx = frameLabel + " " + forceMessage + System.lineSeparator() + frameLabel + " demosaic algorithm: " + da + System.lineSeparator() + frameLabel + " demosaic pattern: " + db + System.lineSeparator();
                } else  if (integrationModeName.equals(AstroPixelProcessor.integrationModes[2])) {   // Bayer DRIZZLE mode
                    // Same layout as plain drizzle, with the Bayer Drizzle prefix on both lines.
                    writeLine13 = frameLabel + " Bayer Drizzle integration: kernel: " + d0 + System.lineSeparator() + frameLabel + " Bayer Drizzle integration: droplet size: " + s1 + "x pixel" + System.lineSeparator();
                    writeLine12 = frameLabel + " Bayer Drizzle integration: scaling integration/increasing resolution: " + scale + "x" + System.lineSeparator();
                    // Bayer drizzle does not demosaic, so it reports the label DrizzleHelper
                    // derives from the algorithm rather than the algorithm itself.
                    String bd = com.dalrivio.imageLoaders.DrizzleHelper.drizzleModeLabel(da);
                    // The message set above is replaced with wording about Bayer CFA processing
                    // instead of demosaicing.
                    forceMessage = null;
                    if (AstroPixelProcessor.forceCfaBox.isSelected()) {
                        forceMessage = "Force CFA enabled: forcing Bayer CFA processing";
                    } else {
                        forceMessage = "Force CFA disabled: only processing Bayer CFA frames if frames contain relevant metadata";
                    }
                    // Four lines for Bayer drizzle: the force message, a "NOT demosaicing" note,
                    // bd in place of the raw algorithm name, and the pattern.
                    writeLineDx = frameLabel + " " + forceMessage + System.lineSeparator() + frameLabel + " NOT demosaicing (Bayer Drizzle)" + System.lineSeparator() + frameLabel + " demosaic algorithm: " + bd + System.lineSeparator() + frameLabel + " demosaic pattern: " + db + System.lineSeparator();
                }
            }


            String writeLine14 = null;
            // With rejection filter 0, the kappa, diffraction protection and rejection map lines
            // are left out.
            if (rejectionFilter.equals(AstroPixelProcessor.rejectionFilters[0])) {
                writeLine14 = frameLabel + " outlier rejection filter: " + rejectionFilter + System.lineSeparator();
            } else {
                // Built from the string argument, so "0" and "none" both print as none, and any
                // other text is printed unchanged.
                String gg = String.valueOf(diffractionProtection);
                if (gg.equals("0")) {
                    gg = "none";
                }

                // The "local normalization" entry in this block prints gammaCorrect.
                writeLine14 = frameLabel + " outlier rejection local normalization: " + gammaCorrect + System.lineSeparator() + frameLabel + " outlier rejection filter: " + rejectionFilter + System.lineSeparator() + frameLabel + " outlier rejection kappa low: " + kappaLow + System.lineSeparator() + frameLabel + " outlier rejection kappa high: " + kappaHigh + System.lineSeparator() + frameLabel + " outlier rejection diffraction protection: " + gg + System.lineSeparator() + frameLabel + " create rejection map: " + createRejectionMap + System.lineSeparator();
            }

            String writeLine15 = null;
            // The degree and iteration lines appear only when local normalization is on. The
            // degree printed is the raw lncLabel argument.
            if (localNormalization) {
                // Example with lncWindowSize 3: the three lines show true, the lncLabel argument
                // and "iterations: 3".
                writeLine15 =
                        frameLabel + " use Local Normalization Correction: " + localNormalization + System.lineSeparator() +
                                frameLabel + " Local Normalization Correction degree: " + lncLabel + System.lineSeparator() +
                                frameLabel + " Local Normalization Correction iterations: " + lncWindowSize + System.lineSeparator();
            } else {
                // When local normalization is off, a single line reports false.
                writeLine15 = frameLabel + " use Local Normalization Correction: " + localNormalization + System.lineSeparator();
            }

            // Default mode line. The drizzle note below replaces it when any non-regular type is
            // selected.
            String writeLine2 = frameLabel + " integration mode: " + integrationMode + System.lineSeparator();

            // Only the wording changes: any non-regular integration type gets a flux conservation
            // note. The mode value itself is not changed here.
            if(!integrationModeName.equals(AstroPixelProcessor.integrationModes[0])) {
                // The integrationMode argument appears twice, as the mode and as the forced mode.
                // Only the wording differs from the default line.
                writeLine2 = frameLabel + " integration mode: " + integrationMode + "(" + integrationModeName + " so forcing " + integrationMode +" integration mode for flux conservation of drizzle integration)"+ System.lineSeparator();
            }


            // z0 and z1 are the light-frame normalization mode and method selections, printed
            // together in writeLine3.
            String z0 = AstroPixelProcessor.normalizationModeComboBox.getItemAt(AstroPixelProcessor.normalizationModeComboBox.getSelectedIndex());
            String z1 = AstroPixelProcessor.normalizationMethodComboBox.getItemAt(AstroPixelProcessor.normalizationMethodComboBox.getSelectedIndex());
            String writeLine3 = frameLabel + " normalization mode: " + z0 + System.lineSeparator() + frameLabel + " normalization method: " + z1 + System.lineSeparator();

            String writeLine4 = null;
            if (dithered) {
                // A header line comes first, then one line per weight entry is appended.
                writeLine4 = frameLabel + " integrating with the following weights per frame: " + System.lineSeparator();
                // The loop follows frameWeights.length, which need not equal frameCount. A weight
                // list longer or shorter than the frame count is printed as it stands.
                for (int i = 0; i < frameWeights.length; i++) {
                    // Frames are numbered from 1 in the report, while the weight array is read
                    // from index 0.
                    String line = frameLabel + " frame: " + (i + 1) + " weight: " + frameWeights[i] + System.lineSeparator();
                    // Each pass appends one line. With 3 weights the section has a header and
                    // three lines numbered 1 to 3.
                    writeLine4 += line;
                }
            } else {
                writeLine4 = frameLabel + " no integration weights per frame " + System.lineSeparator();
            }

            // The order here fixes the order of sections in the console report. Because writeLine4
            // comes third, the per-frame weight list appears before the projection and mode lines.
            writeLine = frameLabel + " starting integration task..." + System.lineSeparator() + writeLine0 + writeLine1 + writeLine4 + writeLine10 + writeLine2 + writeLine13 + writeLine12 + writeLineDx + writeLine3 + writeLine11 + frameLabel + " number of frames: " + frameCount + System.lineSeparator() + frameLabel + " frame type: " + frameType + System.lineSeparator() + writeLine14 + frameLabel + " create weight map (MBB and/or Drizzle): " + createWeightMap + System.lineSeparator() + frameLabel + " create normalization map: " + antiAlias + System.lineSeparator() + writeLine15;
        } else if (frameType.equals(AstroPixelProcessor.frameTypes[1])) {   // integration flat frames
            // The calibration branches copy the arguments into locals and build a shorter report.
            // There are no scaling, composition, projection or local normalization lines.
            String integrationMode0 = integrationMode;

            // kLow, kHigh and filter are plain copies of the arguments; the calibration reports
            // use them unchanged.
            float kLow = kappaLow;
            float kHigh = kappaHigh;
            String filter = rejectionFilter;

            // x0 and x1 are the flat-specific blur method and flat normalization method
            // selections.
            String x0 = AstroPixelProcessor.flatBlurComboBox.getItemAt(AstroPixelProcessor.flatBlurComboBox.getSelectedIndex());
            String x1 = AstroPixelProcessor.flatNormalizationMethodComboBox.getItemAt(AstroPixelProcessor.flatNormalizationMethodComboBox.getSelectedIndex());
            // Only flats report normalization and blur. The mode is always printed as "regular",
            // whatever the light-frame normalization combo holds.
            String writeLine3 = frameLabel + " normalization mode: " + "regular" + System.lineSeparator() + frameLabel + " normalization method: " + x1 + System.lineSeparator() + frameLabel + " blur method: " + x0 + System.lineSeparator();

            String writeLine14 = null;
            if (filter.equals(AstroPixelProcessor.rejectionFilters[0])) {   // none
                writeLine14 = frameLabel + " outlier rejection filter: " + filter + System.lineSeparator();
            } else {
                // With a rejection filter chosen, the flat report lists kappa low, kappa high and
                // the rejection map flag. It has no diffraction protection or local normalization
                // line.
                writeLine14 = frameLabel + " outlier rejection filter: " + filter + System.lineSeparator() + frameLabel + " outlier rejection kappa low : " + kLow + System.lineSeparator() + frameLabel + " outlier rejection kappa high: " + kHigh + System.lineSeparator() + frameLabel + " create rejection map: " + createRejectionMap + System.lineSeparator();
            }

            // Calibration frames print the mode argument with no drizzle note, whatever the
            // integration type combo box holds.
            String writeLine2 = frameLabel + " integration mode: " + integrationMode0 + System.lineSeparator();

            // Calibration frames are never resampled, so the filter is always reported as not
            // applicable.
            String writeLine13 = frameLabel + " regular integration/no Drizzle: data resampling filter: not applicable" + System.lineSeparator();


            String da = AstroPixelProcessor.demosaicComboBox.getItemAt(AstroPixelProcessor.demosaicComboBox.getSelectedIndex());
            String db = AstroPixelProcessor.cfaPatternComboBox.getItemAt(AstroPixelProcessor.cfaPatternComboBox.getSelectedIndex());
            String writeLineDx = null;
            String forceMessage = null;
            // Calibration wording speaks of Bayer CFA processing rather than demosaicing.
            if (AstroPixelProcessor.forceCfaBox.isSelected()) {
                forceMessage = "Force CFA enabled: forcing Bayer CFA processing of frames";
            } else {
                forceMessage = "Force CFA disabled: only Bayer CFA processing of frames if frames contain relevant metadata";
            }
            // Calibration works on raw CFA pixels, so the demosaic settings are printed for
            // reference only.
            writeLineDx = frameLabel + " " + forceMessage + System.lineSeparator() + frameLabel + " NOT demosaicing (calibration on CFA pixels)" + System.lineSeparator() + frameLabel + " demosaic algorithm: " + da + System.lineSeparator() + frameLabel + " demosaic pattern: " + db + System.lineSeparator();



            // Flat report order: mode, resampling note, CFA lines, normalization and blur lines,
            // frame count, frame type, rejection lines.
            writeLine = frameLabel + " starting integration task..." + System.lineSeparator() + writeLine2 + writeLine13 + writeLineDx + writeLine3 + frameLabel + " number of frames: " + frameCount + System.lineSeparator() + frameLabel + " frame type: " + frameType + System.lineSeparator() + writeLine14;
        } else if (frameType.equals(AstroPixelProcessor.frameTypes[2])) {   // integration dark frames
            // The dark report follows the flat layout without the normalization and blur lines.
            String integrationMode0 = integrationMode;

            float kLow = kappaLow;
            float kHigh = kappaHigh;
            String filter = rejectionFilter;

            String writeLine14 = null;
            if (filter.equals(AstroPixelProcessor.rejectionFilters[0])) {   // none
                writeLine14 = frameLabel + " outlier rejection filter: " + filter + System.lineSeparator();
            } else {
                // The same rejection lines as for flats: kappa values and the rejection map flag,
                // with no diffraction protection.
                writeLine14 = frameLabel + " outlier rejection filter: " + filter + System.lineSeparator() + frameLabel + " outlier rejection kappa low : " + kLow + System.lineSeparator() + frameLabel + " outlier rejection kappa high: " + kHigh + System.lineSeparator() + frameLabel + " create rejection map: " + createRejectionMap + System.lineSeparator();
            }

            String writeLine2 = frameLabel + " integration mode: " + integrationMode0 + System.lineSeparator();

            String writeLine13 = frameLabel + " regular integration/no Drizzle: data resampling filter: not applicable" + System.lineSeparator();

            String da = AstroPixelProcessor.demosaicComboBox.getItemAt(AstroPixelProcessor.demosaicComboBox.getSelectedIndex());
            String db = AstroPixelProcessor.cfaPatternComboBox.getItemAt(AstroPixelProcessor.cfaPatternComboBox.getSelectedIndex());
            String writeLineDx = null;
            String forceMessage = null;
            if (AstroPixelProcessor.forceCfaBox.isSelected()) {
                forceMessage = "Force CFA enabled: forcing Bayer CFA processing of frames";
            } else {
                forceMessage = "Force CFA disabled: only Bayer CFA processing of frames if frames contain relevant metadata";
            }
            writeLineDx = frameLabel + " " + forceMessage + System.lineSeparator() + frameLabel + " NOT demosaicing (calibration on CFA pixels)" + System.lineSeparator() + frameLabel + " demosaic algorithm: " + da + System.lineSeparator() + frameLabel + " demosaic pattern: " + db + System.lineSeparator();


            // Darks, bias and dark flats have no writeLine3, so no normalization lines appear.
            writeLine = frameLabel + " starting integration task..." + System.lineSeparator() + writeLine2 + writeLine13 + writeLineDx + frameLabel + " number of frames: " + frameCount + System.lineSeparator() + frameLabel + " frame type: " + frameType + System.lineSeparator() + writeLine14;
        } else if (frameType.equals(AstroPixelProcessor.frameTypes[3])) {   // integration bias frames
            // Bias frames use the dark layout line for line.
            String integrationMode0 = integrationMode;

            float kLow = kappaLow;
            float kHigh = kappaHigh;
            String filter = rejectionFilter;

            String writeLine14 = null;
            if (filter.equals(AstroPixelProcessor.rejectionFilters[0])) {   // none
                writeLine14 = frameLabel + " outlier rejection filter: " + filter + System.lineSeparator();
            } else {
                writeLine14 = frameLabel + " outlier rejection filter: " + filter + System.lineSeparator() + frameLabel + " outlier rejection kappa low : " + kLow + System.lineSeparator() + frameLabel + " outlier rejection kappa high: " + kHigh + System.lineSeparator() + frameLabel + " create rejection map: " + createRejectionMap + System.lineSeparator();
            }

            String writeLine2 = frameLabel + " integration mode: " + integrationMode0 + System.lineSeparator();

            String writeLine13 = frameLabel + " regular integration/no Drizzle: data resampling filter: not applicable" + System.lineSeparator();

            String da = AstroPixelProcessor.demosaicComboBox.getItemAt(AstroPixelProcessor.demosaicComboBox.getSelectedIndex());
            String db = AstroPixelProcessor.cfaPatternComboBox.getItemAt(AstroPixelProcessor.cfaPatternComboBox.getSelectedIndex());
            String writeLineDx = null;
            String forceMessage = null;
            if (AstroPixelProcessor.forceCfaBox.isSelected()) {
                forceMessage = "Force CFA enabled: forcing Bayer CFA processing of frames";
            } else {
                forceMessage = "Force CFA disabled: only Bayer CFA processing of frames if frames contain relevant metadata";
            }
            writeLineDx = frameLabel + " " + forceMessage + System.lineSeparator() + frameLabel + " NOT demosaicing (calibration on CFA pixels)" + System.lineSeparator() + frameLabel + " demosaic algorithm: " + da + System.lineSeparator() + frameLabel + " demosaic pattern: " + db + System.lineSeparator();



            writeLine = frameLabel + " starting integration task..." + System.lineSeparator() + writeLine2 + writeLine13 + writeLineDx + frameLabel + " number of frames: " + frameCount + System.lineSeparator() + frameLabel + " frame type: " + frameType + System.lineSeparator() + writeLine14;
        } else if (frameType.equals(AstroPixelProcessor.frameTypes[11])) {   // integration dark_flat frames
            // Dark flats use the dark layout as well.
            String integrationMode0 = integrationMode;

            float kLow = kappaLow;
            float kHigh = kappaHigh;
            String filter = rejectionFilter;

            String writeLine14 = null;
            if (filter.equals(AstroPixelProcessor.rejectionFilters[0])) {   // none
                writeLine14 = frameLabel + " outlier rejection filter: " + filter + System.lineSeparator();
            } else {
                writeLine14 = frameLabel + " outlier rejection filter: " + filter + System.lineSeparator() + frameLabel + " outlier rejection kappa low : " + kLow + System.lineSeparator() + frameLabel + " outlier rejection kappa high: " + kHigh + System.lineSeparator() + frameLabel + " create rejection map: " + createRejectionMap + System.lineSeparator();
            }

            String writeLine2 = frameLabel + " integration mode: " + integrationMode0 + System.lineSeparator();

            String writeLine13 = frameLabel + " regular integration/no Drizzle: data resampling filter: not applicable" + System.lineSeparator();

            //note for the de-mosaicing panel
            String da = AstroPixelProcessor.demosaicComboBox.getItemAt(AstroPixelProcessor.demosaicComboBox.getSelectedIndex());
            // db is the CFA pattern printed with the demosaic algorithm in the note below.
            String db = AstroPixelProcessor.cfaPatternComboBox.getItemAt(AstroPixelProcessor.cfaPatternComboBox.getSelectedIndex());
            String writeLineDx = null;
            String forceMessage = null;
            if (AstroPixelProcessor.forceCfaBox.isSelected()) {
                forceMessage = "Force CFA enabled: forcing Bayer CFA processing of frames";
            } else {
                forceMessage = "Force CFA disabled: only Bayer CFA processing of frames if frames contain relevant metadata";
            }
            writeLineDx = frameLabel + " " + forceMessage + System.lineSeparator() + frameLabel + " NOT demosaicing (calibration on CFA pixels)" + System.lineSeparator() + frameLabel + " demosaic algorithm: " + da + System.lineSeparator() + frameLabel + " demosaic pattern: " + db + System.lineSeparator();



            writeLine = frameLabel + " starting integration task..." + System.lineSeparator() + writeLine2 + writeLine13 + writeLineDx + frameLabel + " number of frames: " + frameCount + System.lineSeparator() + frameLabel + " frame type: " + frameType + System.lineSeparator() + writeLine14;
        }
        // A frame type that matches no branch leaves writeLine null, and null is what gets written
        // and dispatched.
        ConsolePanel.writeLine(writeLine);
        // The same text also goes out as a console event, so any console listening for
        // "writeLineToConsoleString" shows it too. The unused numeric and object slots are passed
        // as 0 and null.
        ConsoleEvents.relay.fire("writeLineToConsoleString",0,0, writeLine,null,0,0);
    }

    /**
     * The null check before each close makes a repeated cleanup call harmless. With keepFiles set,
     * both mapped files stay open. The rejection, sharedBufferB and normalization mappers are
     * never touched here.
     */
    private void cleanupAfterCancel() {
        // Only the frame mapper and the weight mapper are closed here. Both are static, so a
        // mapper left by an earlier run is closed too if this task never replaced it.
        if(!keepFiles) {
            if(IntegrationTask.integrationFileMapper != null) {
                // The mapper is closed before the field is cleared, so after this step the static
                // field never refers to a closed mapper.
                IntegrationTask.integrationFileMapper.close();
                IntegrationTask.integrationFileMapper = null;
            }

            if(IntegrationTask.sharedBufferE != null) {
                IntegrationTask.sharedBufferE.close();
                IntegrationTask.sharedBufferE = null;
            }
        }

        // Loaders and their futures are released first, then reader and calculator futures are
        // cancelled, then the sorters are dropped.
        releaseLoaders();
        // Cancelling here interrupts any read or calculation that may still touch the buffers
        // nulled below.
        cancelFutures();

        // The sorters hold references to the sortKeys, sortValues and sortWeights rows. Dropping
        // them lets those rows be collected once the fields below are nulled.
        releaseSorters();

        // Dropping these references lets the large arrays be garbage collected while the task
        // object itself is still reachable.
        this.frameWeights = null;
        this.dimensions = null;
        this.doubleFactors = null;
        this.doubleWeights = null;
        this.frameWindow = null;


        this.sortKeys = null;
        this.sortValues = null;
        this.sortWeights = null;
        // readBuffer and frameWindow are the largest allocations, frameCount × block length floats
        // each, so nulling them frees most of the memory.
        this.readBuffer = null;

        this.weightReadBuffer = null;
        this.weightWindow = null;
        // The per-thread scratch rows follow; they are small next to the read buffers.
        this.pixelBlock = null;
        this.seedsBlock1 = null;
        this.seedsBlock2 = null;
        this.seedsBlock3 = null;
        this.seedsBlock4 = null;
        this.seedsBlock5 = null;
        this.outputBlock = null;
        this.rejectionAnalysis = null;

        // frameLabel is static, so the message carries whatever label any task set last.
        ConsolePanel.writeLine(IntegrationTask.frameLabel + " integration task was cancelled");
    }

    /**
     * Same release steps as after a cancel, but this path also nulls the three sorter arrays.
     */
    private void cleanupAfterFinish() {
        // integrate() closes and nulls both mappers itself just before calling this when keepFiles
        // is false, so these checks normally find null.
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

        // On the loading path every loader entry has already been nulled. This pass only reaches
        // entries still set, such as loaders handed in with frameInfo.
        releaseLoaders();
        // Reader and calculator slots are nulled as they are consumed, so this pass only reaches
        // slots still holding a future.
        cancelFutures();
        releaseSorters();

        this.frameWeights = null;
        this.dimensions = null;
        this.doubleFactors = null;
        this.doubleWeights = null;
        this.frameWindow = null;

        this.blockSorters = null;
        this.keyValueSorters = null;
        this.tripleSorters = null;

        this.sortKeys = null;
        this.sortValues = null;
        this.sortWeights = null;
        this.readBuffer = null;

        this.weightReadBuffer = null;
        this.weightWindow = null;
        this.pixelBlock = null;
        this.seedsBlock1 = null;
        this.seedsBlock2 = null;
        this.seedsBlock3 = null;
        this.seedsBlock4 = null;
        this.seedsBlock5 = null;
        this.outputBlock = null;
        this.rejectionAnalysis = null;

        ConsolePanel.writeLine(IntegrationTask.frameLabel + " integration task finished");
    }

    /**
     * Returns elapsedTime: 0.0 before integrate() reaches setup, then the first frame's maximum
     * image value or frameInfo slot 18.
     */
    public double getElapsedTime() {
        return this.elapsedTime;
    }

    /**
     * Returns the field itself, not a copy, so callers share this task's array. It is null if it
     * was never assigned.
     */
    public double[][] getResultMatrix() {
        // Rows are [centre x, centre y, average positive-sample count] per frame. The array is
        // reallocated with zeros on every run.
        return this.centroidCoords;
    }

    /**
     * Returns frameCount, the number of frames, not the index of a particular frame.
     */
    public int getFrameIndex() {
        return frameCount;
    }

    /**
     * Both cleanups null this field, so after a finished run only slot 15 of the returned array
     * still holds the dimensions.
     */
    public int[] getDimensions() {
        return dimensions;
    }

    /**
     * Logs the frame size in MB, sends the same line as a console event, then returns the size in
     * GB.
     */
    public double getByteSizeGb() {
        // The line goes both to the console panel and to the progress monitor's console event, so
        // both show it.
        ConsolePanel.writeLine(frameLabel + " got size of 1 frame: " + (int) Math.round((double) this.bufferBytes / 1048576) + " MegaBytes");
        ConsoleEvents.relay.fire("writeLineToConsoleString",
                0, 0, frameLabel + " got size of 1 frame: " + (int) Math.round((double) this.bufferBytes / 1048576) + " MegaBytes", null, 0, 0);
        // The console shows the size in MB (divided by 1048576), while the return value is in GB
        // (divided by 1024^3). For example, 536870912 bytes logs 512 and returns 0.5.
        return (double) this.bufferBytes / (1024 * 1024 * 1024);
    }

    /**
     * Same pattern for the sample count. Example: 72,000,000 samples log as 69 Mega Pixels and
     * return about 0.067.
     */
    public double getPixelCountGb() {
        ConsolePanel.writeLine(frameLabel + " got datasize (# of pixels * # of channels) of 1 frame: " + (int) Math.round((double) samplesPerFrame / 1048576) + " Mega Pixels");
        ConsoleEvents.relay.fire("writeLineToConsoleString",
                0, 0, frameLabel + " got datasize (# of pixels * # of channels) of 1 frame: " + (int) Math.round((double) samplesPerFrame / 1048576) + " Mega Pixels", null, 0, 0);
        // 1024 × 1024 × 1024 is 1,073,741,824, which still fits in an int, so the divisor does not
        // overflow.
        return (double) samplesPerFrame / (1024 * 1024 * 1024);
    }

    /**
     * Static, so it reports whichever run last set samplesPerFrame. integrate() resets it to 0 at
     * its start.
     */
    public static int getPixelCount() {
        ConsolePanel.writeLine(frameLabel + " got datasize (# of pixels * # of channels) of 1 frame: " + samplesPerFrame + " pixels ");
        ConsoleEvents.relay.fire("writeLineToConsoleString",
                0, 0, frameLabel + " got datasize (# of pixels * # of channels) of 1 frame: " + samplesPerFrame + " pixels ", null, 0, 0);
        return samplesPerFrame;
    }

    /**
     * Values above 255 are capped at 255. The byte cast keeps the low 8 bits, so 128..255 read
     * back as negative in Java (255 becomes -1) but hold the unsigned value.
     */
    private static byte clampToByte(double value) {
        // Only the upper end is capped. The cast truncates fractions toward zero, so 12.9 becomes
        // 12.
        if (value > byteMax) {
            value = byteMax;
        }
        // Example: 200.0 becomes the byte -56, which reads as 200 when treated as unsigned.
        return (byte) value;
    }

    // scales the value down and clamps it to byteMax
    private static byte scaleToByte(double value) {
        // Multiplying by 6.5535/256 brings a 16-bit range down toward 8 bits. For example, 1000
        // gives 25.6, which becomes 25, and 10000 gives 256.0, which is capped at 255.
        double scaledValue = (value * 6.5535 / 256d);
        // 6.5535 / 256 is about 0.0256, so inputs from about 9,961 upward reach 255. Example:
        // 5,000 gives 127.998, stored as 127.
        if (scaledValue > byteMax) {
            scaledValue = byteMax;
        }
        return (byte) scaledValue;
    }

    /**
     * Loads that are still running are cancelled with interrupt before their future is dropped.
     * The arrays are final, so only their entries are cleared.
     */
    private void releaseLoaders() {
        // Entries are nulled but the array itself stays, because the field is final. Loaders
        // already cleared during loading are skipped.
        if (frameLoaders != null) {
            for (int i = 0; i < frameLoaders.length; i++) {
                if (frameLoaders[i] != null) {
                    frameLoaders[i] = null; //put back for gc
                }
            }
        }
        if (frameLoadFutures != null) {
            for (int i = 0; i < frameLoadFutures.length; i++) {
                if (frameLoadFutures[i] != null) {
                    // Finished futures are simply dropped. cancel is sent only to those still
                    // queued or running.
                    if (!frameLoadFutures[i].isDone()) {
                        // cancel(true) stops a queued load from starting and interrupts one
                        // already running.
                        frameLoadFutures[i].cancel(true);
                    }
                    frameLoadFutures[i] = null;  //put back for gc
                }
            }
        }
    }

    /**
     * Both the entries and the array fields are nulled, so later calls find null and skip.
     */
    private void releaseSorters() {
        if (blockSorters != null) {
            for (int i = 0; i < blockSorters.length; i++) {
                blockSorters[i] = null; //put back for gc
            }
            blockSorters = null;
        }
        if (keyValueSorters != null) {
            for (int i = 0; i < keyValueSorters.length; i++) {
                keyValueSorters[i] = null;
            }
            keyValueSorters = null;
        }
        if (tripleSorters != null) {
            for (int i = 0; i < tripleSorters.length; i++) {
                tripleSorters[i] = null;
            }
            tripleSorters = null;
        }
    }

    /**
     * Futures that are not done are cancelled with interrupt so their worker threads stop.
     */
    private void cancelFutures() {
        // The arrays themselves are kept, and only futures that have not finished are cancelled.
        if (readerFutures != null) {
            for (Future channelFuture : readerFutures) {
                if (channelFuture != null) {
                    if (!channelFuture.isDone()) {
                        // A cancelled reader that is still queued never runs, and one already
                        // running is interrupted.
                        channelFuture.cancel(true);
                    }
                    channelFuture = null;
                }
            }
        }
        if (calculatorFutures != null) {
            for (Future pendingTask : calculatorFutures) {
                if (pendingTask != null) {
                    if (!pendingTask.isDone()) {
                        pendingTask.cancel(true);
                    }
                    pendingTask = null;
                }
            }
        }
    }

    /**
     * integrate() checks this at almost every step, between loads, channel writes and calculator
     * batches.
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Setting false after a cleanup has run does not restore the buffers or mappers that the
     * cleanup released.
     */
    public void setCancelled(boolean value) {
        cancelled = value;
    }

    /**
     * Runs the whole integration on the calling thread and blocks until it is done. Every failure
     * path calls setCancelled(true), and the next isCancelled() check then calls cleanupAfterCancel
     * and returns null. Callers must treat null as "no result".
     */
    public Object[] integrate() {
        // A task cancelled before it starts still runs cleanup. Unless keepFiles is set, that
        // closes any frame or weight mapper left in the static fields.
        if (isCancelled()) {
            cleanupAfterCancel();
            return null;
        }
        // Progress runs from 1 to 25 while frames load and from 25 to 95 while integrating, then
        // 98 and finally 100.
        int progressValue = 1;
        // The first update is sent before any work, so the progress bar moves as soon as the run
        // begins.
        progressListener.setProgress(progressValue);
        int prevProgress = progressValue;
        // baseResults holds the first loader result, then each later frame's result in turn, and
        // finally becomes the returned array.
        Object[] baseResults = null;
        Header header = null;
        // Static geometry from a previous run is cleared before anything reads it.
        frameWidth = 0;
        // Every static geometry field is zeroed, so no value from a previous run survives into
        // this one.
        frameHeight = 0;
        pixelsPerChannel = 0;
        channelCount = 0;
        samplesPerFrame = 0;
        // A DataBuffer type code. 0 is TYPE_BYTE, so this default only stands until a path assigns
        // the real type.
        int dataType = 0;
        elapsedTime = 0.0;
        // Cleared so getDimensions returns null until this run sets its own array.
        dimensions = null;
        // frame size thresholds that decide how many frames are loaded ahead
        long twoFrameLimit;
        // fourFrameLimit is the smaller threshold. Frames under it get the deepest read-ahead.
        long fourFrameLimit;
        // Both thresholds grow with AstroPixelProcessor.maxMemoryInMBytes, and fourFrameLimit is about
        // half of twoFrameLimit. The pairs run from about 128 MiB and 256 MiB below 4000 up to about
        // 512 MiB and 1 GiB at 8000 or above. A NaN value fails every range test and gets the
        // largest pair.
        if (AstroPixelProcessor.maxMemoryInMBytes < 4000.0) {
            // Each limit is a power of two minus one: 268,435,455 is 2^28 - 1.
            twoFrameLimit = 268435455L;
            // 134,217,727 is 2^27 - 1, half the two-frame limit rounded down.
            fourFrameLimit = 134217727L;
        } else if (AstroPixelProcessor.maxMemoryInMBytes >= 4000.0 && AstroPixelProcessor.maxMemoryInMBytes < 5000.0) {
            // With 4,000 to 4,999 MB the limits are 2^29 - 1 and 2^28 - 1.
            twoFrameLimit = 536870911L;
            fourFrameLimit = 268435455L;
        } else if (AstroPixelProcessor.maxMemoryInMBytes >= 5000.0 && AstroPixelProcessor.maxMemoryInMBytes < 6000.0) {
            // 671,088,639 is 640 × 2^20 - 1, and 335,544,319 is 320 × 2^20 - 1.
            twoFrameLimit = 671088639L;
            fourFrameLimit = 335544319L;
        } else if (AstroPixelProcessor.maxMemoryInMBytes >= 6000.0 && AstroPixelProcessor.maxMemoryInMBytes < 7000.0) {
            // 768 MiB - 1 and 384 MiB - 1.
            twoFrameLimit = 805306367L;
            fourFrameLimit = 402653183L;
        } else if (AstroPixelProcessor.maxMemoryInMBytes >= 7000.0 && AstroPixelProcessor.maxMemoryInMBytes < 8000.0) {
            // 896 MiB - 1 and 448 MiB - 1.
            twoFrameLimit = 939524095L;
            fourFrameLimit = 469762047L;
        } else {
            // 1 GiB - 1 and 512 MiB - 1, used from 8,000 MB upward.
            twoFrameLimit = 1073741823L;
            fourFrameLimit = 536870911L;
        }
        // Defaults to false and is decided once below, from the first frame on the loading path or
        // from slot 4 on the frameInfo path.
        boolean hasWriteWarning = false;
        // frame counts from 1, and arrays indexed by frame use frame - 1. It stays 1 until a
        // loading loop starts, so the frame == 1 tests before those loops are always true.
        int frame = 1;
        // At most one of the two read-ahead flags is 1, and both 0 means one frame at a time. Both
        // stay 0 on the frameInfo path.
        int loadTwoFrames = 0;
        int loadFourFrames = 0;
        // Without frameInfo, the first frame is loaded on its own before anything else. Its raster
        // supplies the size, band count, data type and colour model that every buffer and mapper
        // is sized from.
        if (frameInfo == null) {
            // The console line is written before the load is queued, so it appears even if the
            // load fails.
            ConsolePanel.writeLine(frameLabel + " loading 1st frame");
            if (frameType.equals(AstroPixelProcessor.frameTypes[0])) {
                ConsoleEvents.relay.setStatus(frameLabel + " loading frames of integration" + projectionName + " ...");
            }
            ConsoleEvents.relay.fire("writeLineToConsoleString", 0, 0, frameLabel + " loading 1st frame", null, 0, 0);
            try {
                // Requires at least one loader. Loads run on the shared tertiary executor, not on
                // this class's one-thread executor.
                frameLoadFutures[0] = AstroPixelProcessor.tertiaryExecutor.submit(frameLoaders[0]);
                // Polled rather than a blocking get(), so a cancel is noticed within about a
                // millisecond.
                while (!frameLoadFutures[0].isDone()) {
                    // A cancel during the wait leaves the load running, but cleanup then cancels
                    // its future through releaseLoaders.
                    if (isCancelled()) {
                        cleanupAfterCancel();
                        return null;
                    }
                    Thread.sleep(1L);
                }
                // The loader's result array holds the frame as a BufferedImage in slot 1,
                // per-pixel weights in 10, dimensions in 15, measured channel backgrounds in 42
                // and the FITS header in 51.
                baseResults = (Object[]) frameLoadFutures[0].get();
                // The first frame's header is the one returned in slot 51 at the end, and the
                // CBG-1 to CBG-3 keys are stripped from it first. On the frameInfo path, header
                // stays null.
                if (baseResults[51] != null) {
                    // The keys are deleted from the very object held in slot 51. That same object
                    // is returned in the result.
                    header = (Header) baseResults[51];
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
                // For calibrated frames, the measured backgrounds are copied into the first
                // MainWindow.lightCalibrationDetails row whose file path string matches. The value is null
                // when slot 42 is empty, and no match leaves the table unchanged.
                if (frameLoaders[0].isCalibrated()) {
                    // Null when slot 42 is empty. The matching table row then receives null in
                    // column 10.
                    double[] measuredChannelBackgrounds = null;
                    if (baseResults[42] != null) {
                        measuredChannelBackgrounds = (double[]) baseResults[42];
                    }
                    // store the measured channel backgrounds with the matching frame entry
                    File frameFile = frameLoaders[0].getImageFile();
                    // The table is scanned from the start, and the loop stops at the first row
                    // whose path matches.
                    int entryCount = MainWindow.lightCalibrationDetails.length;
                    for (int entry = 0; entry < entryCount; entry++) {
                        // Column 0 of each row must be a non-null File. Paths are compared as
                        // strings, so two different spellings of one file do not match.
                        File inspectFile = (File) MainWindow.lightCalibrationDetails[entry][0];
                        if (frameFile.toString().equals(inspectFile.toString())) {
                            // Column 10 is overwritten, possibly with null when the loader
                            // returned no backgrounds.
                            MainWindow.lightCalibrationDetails[entry][10] = measuredChannelBackgrounds;
                            break;
                        }
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt while the first frame is fetched becomes a cancel. It is acted on
                // right after the loader slot is cleared.
                setCancelled(true);
            } catch (ExecutionException e) {
                ModuleErrorDialog.showModuleError(e, new String("GeneralImageLoader"));
                setCancelled(true);
            } catch (CancellationException e) {
                setCancelled(true);
            }
            // Dropping the loader and its future releases them as soon as the frame has been read.
            frameLoaders[0] = null;
            // Clearing the future too leaves nothing of the first load referenced except the
            // result array itself.
            frameLoadFutures[0] = null;
            if (isCancelled()) {
                cleanupAfterCancel();
                return null;
            }
            // From here the first frame's result is only read for its geometry, colour model and
            // weights.
            ConsolePanel.writeLine(frameLabel + " got frame details, setting up integration task...");
            ConsoleEvents.relay.fire("writeLineToConsoleString", 0, 0, frameLabel + " got frame details, setting up integration task...", null, 0, 0);
            if (frame == 1) {
                // Width and height of the first frame. samplesPerFrame is width × height × bands, e.g.
                // 6000 × 4000 × 3 = 72,000,000 samples.
                frameWidth = ((BufferedImage) baseResults[1]).getWidth();
                // Example: a 6000 × 4000 frame gives pixelsPerChannel 24,000,000.
                frameHeight = ((BufferedImage) baseResults[1]).getHeight();
                pixelsPerChannel = frameWidth * frameHeight;
                channelCount = ((BufferedImage) baseResults[1]).getRaster().getNumBands();
                // The data type of the first frame's buffer selects which of the four processing
                // branches runs below.
                dataType = ((BufferedImage) baseResults[1]).getRaster().getDataBuffer().getDataType();
                samplesPerFrame = pixelsPerChannel * channelCount;
                // Identity band order 0 to channelCount - 1, used by every interleaved sample
                // model built later.
                bandIndices = new int[channelCount];
                // Example with 3 bands: bandIndices becomes {0, 1, 2}, so band b sits at offset b
                // within each pixel.
                for (int band = 0; band < channelCount; band++) {
                    bandIndices[band] = band;
                }
                colorSpace = ((BufferedImage) baseResults[1]).getColorModel().getColorSpace();
                hasAlpha = ((BufferedImage) baseResults[1]).getColorModel().hasAlpha();
                alphaPremultiplied = ((BufferedImage) baseResults[1]).getColorModel().isAlphaPremultiplied();
                // The first frame's transparency is passed as the transparency argument of every
                // ComponentColorModel made here.
                transparency = ((BufferedImage) baseResults[1]).getColorModel().getTransparency();
                // colorModel describes the input frames. Result images build their own model from
                // the result raster's type.
                colorModel = new ComponentColorModel(colorSpace, hasAlpha, alphaPremultiplied, transparency, dataType);
                // Slot 15 of the first frame's result becomes dimensions, and later slot 15 of the
                // returned array.
                dimensions = (int[]) baseResults[15];
                // Computed from the whole first result array before any other frame is loaded.
                elapsedTime = Statistics.maxImageValue(baseResults);
                // bufferBytes is the frame's size in bytes over all bands; unknown types are sized
                // like double.
                if (dataType == DataBuffer.TYPE_BYTE) {
                    // Example: 24,000,000 pixels × 3 bands of byte data is 72,000,000 bytes.
                    bufferBytes = samplesPerFrame;
                } else if (dataType == DataBuffer.TYPE_USHORT | dataType == DataBuffer.TYPE_SHORT) {
                    // samplesPerFrame * 2L is evaluated in long, so large frames do not wrap.
                    bufferBytes = samplesPerFrame * 2L;
                } else if (dataType == DataBuffer.TYPE_INT | dataType == DataBuffer.TYPE_FLOAT) {
                    bufferBytes = samplesPerFrame * 4L;
                } else if (dataType == DataBuffer.TYPE_DOUBLE) {
                    bufferBytes = samplesPerFrame * 8L;
                } else {
                    bufferBytes = samplesPerFrame * 8L;
                }
                // Frames under 1 MiB count as 1 MiB. That is still below every fourFrameLimit value, so
                // tiny frames always get four-frame read-ahead.
                if (bufferBytes < 1048576L) {
                    // Example: a 500 × 500 one-band byte frame is 250,000 bytes and is counted as
                    // 1,048,576.
                    bufferBytes = 1048576L;
                }
                // Both tests are strict, so bufferBytes equal to either threshold falls to one
                // frame at a time. Example: a 6000 × 4000 three-band 16-bit frame is 144,000,000
                // bytes. With the lowest pair (134,217,727 and 268,435,455) that selects two
                // frames in flight.
                if (bufferBytes < fourFrameLimit) {
                    loadFourFrames = 1;
                    loadTwoFrames = 0;
                } else if (bufferBytes > fourFrameLimit && bufferBytes < twoFrameLimit) {
                    loadFourFrames = 0;
                    loadTwoFrames = 1;
                } else {
                    // Frames at or above twoFrameLimit load one at a time, so at most one decoded
                    // frame waits beside the one being written.
                    loadTwoFrames = 0;
                    loadFourFrames = 0;
                }
                // The first frame decides for the whole run. Without a weight array in slot 10,
                // hasWriteWarning is set and no weights are written for any frame.
                if ((short[]) baseResults[10] != null) {
                    hasWriteWarning = false;
                } else {
                    hasWriteWarning = true;
                }
            }
            // processed is published, then the method spins until showProgress is set true from
            // outside; only a cancel ends the wait early. showProgress is cleared first, so a
            // value left from an earlier run cannot skip the wait.
            processed = true;
            // Cleared immediately after processed is published, so only a write made after this
            // point can let the loop finish.
            showProgress = false;
            while (!showProgress) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                    // An interrupt during the wait becomes a cancel, which the check that follows
                    // turns into cleanup.
                    setCancelled(true);
                }
                if (isCancelled()) {
                    cleanupAfterCancel();
                    return null;
                }
            }
        } else {
            // With frameInfo, no frame is loaded here and the geometry comes from fixed slots.
            // Slot 1 is the data type, 4 whether weights may be written, 8 the dimensions and 9 to
            // 12 the width, height, pixels per channel and bands. Slots 13 to 17 are the colour
            // model parts, 18 the value the other path takes from Statistics.maxImageValue, 19 the
            // frame weights and 20 the centroid coordinates.
            frameWidth = (Integer) frameInfo[9];
            // Each slot must hold the boxed type its cast names. A mismatch throws
            // ClassCastException, and null throws on unboxing.
            frameHeight = (Integer) frameInfo[10];
            pixelsPerChannel = (Integer) frameInfo[11];
            channelCount = (Integer) frameInfo[12];
            // Computed rather than read from a slot, as on the loading path.
            samplesPerFrame = pixelsPerChannel * channelCount;
            bandIndices = new int[channelCount];
            for (int band = 0; band < channelCount; band++) {
                bandIndices[band] = band;
            }
            dataType = (Integer) frameInfo[1];
            colorSpace = (ColorSpace) frameInfo[13];
            hasAlpha = (Boolean) frameInfo[14];
            alphaPremultiplied = (Boolean) frameInfo[15];
            transparency = (Integer) frameInfo[16];
            colorModel = (ColorModel) frameInfo[17];
            dimensions = (int[]) frameInfo[8];
            // Slot 18 must hold a Double; the cast unboxes it into elapsedTime.
            elapsedTime = (Double) frameInfo[18];
            // A weight array in slot 19 is what turns the weighted, dithered path on; without it
            // both stay off.
            if (frameInfo[19] == null) {
                frameWeights = null;
                dithered = false;
            } else {
                // The slot-19 array replaces the frameWeights passed to the constructor for the
                // rest of the run.
                frameWeights = (short[]) frameInfo[19];
                dithered = true;
            }
            centroidCoords = (double[][]) frameInfo[20];
            // Same byte sizing as the loading path. No read-ahead depth is chosen, because nothing
            // is loaded here.
            if (dataType == DataBuffer.TYPE_BYTE) {
                bufferBytes = samplesPerFrame;
            } else if (dataType == DataBuffer.TYPE_USHORT | dataType == DataBuffer.TYPE_SHORT) {
                bufferBytes = samplesPerFrame * 2L;
            } else if (dataType == DataBuffer.TYPE_INT | dataType == DataBuffer.TYPE_FLOAT) {
                bufferBytes = samplesPerFrame * 4L;
            } else if (dataType == DataBuffer.TYPE_DOUBLE) {
                bufferBytes = samplesPerFrame * 8L;
            } else {
                bufferBytes = samplesPerFrame * 8L;
            }
            // On this path bufferBytes is only used by getByteSizeGb, so the floor only changes
            // that report.
            if (bufferBytes < 1048576L) {
                bufferBytes = 1048576L;
            }
            // Same rule as slot 10 on the loading path: false in slot 4 disables all weight
            // writing.
            if ((Boolean) frameInfo[4]) {
                // true in slot 4 allows weight writing, and anything else blocks it for the whole
                // run.
                hasWriteWarning = false;
            } else {
                hasWriteWarning = true;
            }
            // 52 slots, like a loader result, so the writes to slots 27, 48 and 51 at the end fit.
            baseResults = new Object[52];
            // When neither localNormalization nor gammaCorrect is set, slot 1 stays null until the
            // result image is built.
            if (localNormalization || gammaCorrect) {
                // empty image with the frame layout for the normalization workers
                if (dataType == DataBuffer.TYPE_BYTE) {
                    // Each branch allocates one zeroed array of samplesPerFrame elements and wraps
                    // it, so the image has the frame's layout and all-zero samples.
                    byte[] imageBytes = new byte[samplesPerFrame];
                    DataBufferByte dataBuffer = new DataBufferByte(imageBytes, samplesPerFrame);
                    // Pixel stride is channelCount and scanline stride is frameWidth ×
                    // channelCount, so samples are interleaved pixel by pixel.
                    WritableRaster r = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, frameWidth,
                            frameHeight, channelCount, frameWidth * channelCount, bandIndices), dataBuffer, null);
                    // The image uses colorModel from slot 17. BufferedImage rejects a model that
                    // does not fit the raster.
                    baseResults[1] = new BufferedImage(colorModel, r, false, new Properties());
                } else if (dataType == DataBuffer.TYPE_USHORT | dataType == DataBuffer.TYPE_SHORT) {
                    // Short and ushort data both get a ushort buffer here.
                    short[] imageShorts = new short[samplesPerFrame];
                    DataBufferUShort dataBuffer = new DataBufferUShort(imageShorts, samplesPerFrame);
                    WritableRaster r = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, frameWidth,
                            frameHeight, channelCount, frameWidth * channelCount, bandIndices), dataBuffer, null);
                    baseResults[1] = new BufferedImage(colorModel, r, false, new Properties());
                } else if (dataType == DataBuffer.TYPE_INT) {
                    int[] imageInts = new int[samplesPerFrame];
                    DataBufferInt dataBuffer = new DataBufferInt(imageInts, samplesPerFrame);
                    WritableRaster r = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_INT, frameWidth,
                            frameHeight, channelCount, frameWidth * channelCount, bandIndices), dataBuffer, null);
                    baseResults[1] = new BufferedImage(colorModel, r, false, new Properties());
                } else if (dataType == DataBuffer.TYPE_FLOAT) {
                    float[] imageFloats = new float[samplesPerFrame];
                    DataBufferFloat dataBuffer = new DataBufferFloat(imageFloats, samplesPerFrame);
                    WritableRaster r = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, frameWidth,
                            frameHeight, channelCount, frameWidth * channelCount, bandIndices), dataBuffer, null);
                    baseResults[1] = new BufferedImage(colorModel, r, false, new Properties());
                } else if (dataType == DataBuffer.TYPE_DOUBLE) {
                    double[] imageDoubles = new double[samplesPerFrame];
                    DataBufferDouble dataBuffer = new DataBufferDouble(imageDoubles, samplesPerFrame);
                    WritableRaster r = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_DOUBLE, frameWidth,
                            frameHeight, channelCount, frameWidth * channelCount, bandIndices), dataBuffer, null);
                    baseResults[1] = new BufferedImage(colorModel, r, false, new Properties());
                } else {
                    // Types other than the five handled ones get a float raster.
                    float[] imageFloats = new float[samplesPerFrame];
                    // A float buffer for an unlisted type still uses colorModel from slot 17,
                    // which must fit it.
                    DataBufferFloat dataBuffer = new DataBufferFloat(imageFloats, samplesPerFrame);
                    WritableRaster r = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, frameWidth,
                            frameHeight, channelCount, frameWidth * channelCount, bandIndices), dataBuffer, null);
                    baseResults[1] = new BufferedImage(colorModel, r, false, new Properties());
                }
            }
        }
        if (isCancelled()) {
            cleanupAfterCancel();
            return null;
        }
        // buffer sizes per calculation thread, limited by the available memory budget
        int threadLimit = AstroPixelProcessor.threadCount;
        // pixelBudget allows 524,288 pixel positions per thread. Each frame costs 4 bytes per
        // position (8 for double data) in readBuffer and again in frameWindow. With weights it
        // also costs 2 bytes in each of the two weight copies, hence the factor 2. DataBuffer type
        // codes up to 4 (byte, ushort, short, int, float) use the 4-byte rate.
        long pixelBudget = 524288L * threadLimit;
        // Total cap of 512 MiB for the read-side buffers, whatever threadLimit is. Many frames
        // therefore shrink the block rather than raise memory use.
        long maxBufferBytes = 536870912L;
        // bufferByteLimit is the byte budget for the read side. bufferPixels is the number of
        // pixel positions per block that the budget allows.
        long bufferByteLimit;
        long bufferPixels;
        if (frameWeights != null) {
            // Type codes 0 to 4 are byte, ushort, short, int and float. Double, code 5, and any
            // higher code use the 8-byte rate.
            if (dataType <= 4) {
                // Per position: 2 × (4 + 2) bytes per frame. With 20 weighted float frames that is
                // 240 bytes per position, multiplied by pixelBudget.
                bufferByteLimit = 2L * (frameCount * 4L + frameCount * 2L) * pixelBudget;
                if (bufferByteLimit > maxBufferBytes) {
                    bufferByteLimit = maxBufferBytes;
                }
                // Dividing the capped budget by the per-position cost gives the positions that
                // fit; without the cap this is exactly pixelBudget. frameCount must be at least 1
                // here, or the divisor is 0.
                bufferPixels = bufferByteLimit / (2L * (frameCount * 4L + frameCount * 2L));
            } else {
                // Double data with weights costs 2 × (8 + 2) = 20 bytes per frame and position.
                bufferByteLimit = 2L * (frameCount * 8L + frameCount * 2L) * pixelBudget;
                if (bufferByteLimit > maxBufferBytes) {
                    bufferByteLimit = maxBufferBytes;
                }
                bufferPixels = bufferByteLimit / (2L * (frameCount * 8L + frameCount * 2L));
            }
        } else if (dataType <= 4) {
            // Without weights, float data costs 8 bytes per frame and position: one copy in
            // readBuffer and one in frameWindow.
            bufferByteLimit = 2L * (frameCount * 4L) * pixelBudget;
            if (bufferByteLimit > maxBufferBytes) {
                bufferByteLimit = maxBufferBytes;
            }
            // Worked example: no weights, float data, 20 frames, threadLimit 8 gives 2 × 80 = 160
            // bytes per position. 160 × 4,194,304 = 671,088,640 exceeds the cap, so bufferPixels =
            // 536,870,912 / 160 = 3,355,443.
            bufferPixels = bufferByteLimit / (2L * (frameCount * 4L));
        } else {
            // Double data without weights costs 16 bytes per frame and position.
            bufferByteLimit = 2L * (frameCount * 8L) * pixelBudget;
            if (bufferByteLimit > maxBufferBytes) {
                bufferByteLimit = maxBufferBytes;
            }
            bufferPixels = bufferByteLimit / (2L * (frameCount * 8L));
        }
        // A block never holds more than one channel plane.
        if (bufferPixels > pixelsPerChannel) {
            // Example: a 1,000,000-pixel plane with the 3,355,443 worked out above is clamped to
            // 1,000,000.
            bufferPixels = pixelsPerChannel;
        }
        // This bound equals pixelBudget, so the byte cap above can only lower the count, never
        // raise it.
        if (bufferPixels > threadLimit * 524288L) {
            bufferPixels = threadLimit * 524288L;
        }
        // The floor is applied last, so it wins over the plane-size clamp. A plane smaller than
        // threadLimit × 16,384 pixels still gets a block of that size. The clipping of the last
        // block keeps the unused tail out of the result image.
        if (bufferPixels < threadLimit * 16384L) {
            bufferPixels = threadLimit * 16384L;
        }
        // Rounds bufferPixels down to a multiple of threadLimit × 4096 and splits it evenly, so
        // each thread's share is a multiple of 4096. The division is done in long because
        // bufferPixels is long. Continuing the example: 3,355,443 / 32,768 = 102, then 102 ×
        // 32,768 = 3,342,336, then / 8 = 417,792 pixels per thread.
        int pixelsBlock1 = (int) (bufferPixels / (threadLimit * 4096) * (threadLimit * 4096)) / threadLimit;
        // Slot offsets into each calculator's output: slot k starts at k × pixelsBlock1.
        int pixelsBlock2 = 2 * pixelsBlock1;
        // pixelsBlock2 to pixelsBlock4 also serve as the row lengths for two, three and four
        // output slots.
        int pixelsBlock3 = 3 * pixelsBlock1;
        int pixelsBlock4 = 4 * pixelsBlock1;
        // Pixels per block across all threads. This becomes threadedWritePixels, the step of every
        // integration loop, and the length of every map buffer per channel.
        int pixelsBlock1Extra = pixelsBlock1 * threadLimit;
        // pixelsTotal ends up in bytes. In the example, 3,342,336 × 160 = 534,773,760 bytes,
        // reported as 510 MegaBytes.
        long pixelsTotal;
        // These are the same per-position costs as in the budget, now multiplied by the rounded
        // block length.
        if (frameWeights != null) {
            if (dataType <= 4) {
                // Reports the memory the rounded block actually uses, which can be slightly below
                // bufferByteLimit.
                pixelsTotal = pixelsBlock1Extra * (2L * (frameCount * 4L + frameCount * 2L));
            } else {
                pixelsTotal = pixelsBlock1Extra * (2L * (frameCount * 8L + frameCount * 2L));
            }
        } else if (dataType <= 4) {
            pixelsTotal = pixelsBlock1Extra * (2L * (frameCount * 4L));
        } else {
            pixelsTotal = pixelsBlock1Extra * (2L * (frameCount * 8L));
        }
        // Per-thread and total block sizes are divided by 1024 before printing; pixelsTotal is
        // divided by 1,048,576.
        String memoryDivisionMessage = frameLabel + " using buffer per thread of " + (int) Math.round(pixelsBlock1 / 1024.0) + " pixels"
                + System.lineSeparator() + frameLabel + " using total buffer of " + (int) Math.round(pixelsBlock1Extra / 1024.0) + " pixels"
                + System.lineSeparator() + frameLabel + " integration buffer consumes " + (int) Math.round(pixelsTotal / 1.048576E06)
                + " MegaBytes of RAM memory";
        // The read-ahead depth is only reported when frames are actually loaded here.
        if (frameInfo == null) {
            // Four-frame read-ahead takes priority; both flags are never set together.
            if (loadFourFrames != 0) {
                memoryDivisionMessage = memoryDivisionMessage + System.lineSeparator() + frameLabel + " loading 4 frames while writing them to file mapper...";
            } else if (loadTwoFrames != 0) {
                memoryDivisionMessage = memoryDivisionMessage + System.lineSeparator() + frameLabel + " loading 2 frames while writing them to file mapper...";
            } else {
                memoryDivisionMessage = memoryDivisionMessage + System.lineSeparator() + frameLabel + " loading 1 frame at a time and writing it to the file mapper...";
            }
        }
        // Every console line goes both to ConsolePanel and, as an event, through
        // ConsoleEvents.relay.
        ConsolePanel.writeLine(memoryDivisionMessage);
        // The memory report goes out once, before any mapper exists.
        ConsoleEvents.relay.fire("writeLineToConsoleString", 0, 0, memoryDivisionMessage, null, 0, 0);
        // frame is still 1 here, so the mappers are always created. The mapper has one layer per
        // frame, each holding samplesPerFrame samples of the frames' own data type.
        if (frame == 1) {
            // The mapper name is frameType followed directly by projectionName.
            integrationFileMapper = new MemoryToFileMapper(frameType + projectionName, frameCount, samplesPerFrame, dataType, previewOnly, metadata, 1048576, false);
            // A mapper that is not ready shows readOnlyWarning and ends the run. Setting the flag
            // true is what sends the check right after it to cleanupAfterCancel.
            if (!integrationFileMapper.ready) {
                // The warning dialog is shown before the cancel, so the user sees the reason
                // first.
                WarningDialog exceptionDialog = new WarningDialog();
                exceptionDialog.showWarningArea(readOnlyWarning);
                exceptionDialog = null;
                setCancelled(true);
                if (isCancelled()) {
                    cleanupAfterCancel();
                    return null;
                }
            }
            ConsolePanel.writeLine(frameLabel + " created memory to file mapper for main integration task");
            ConsoleEvents.relay.fire("writeLineToConsoleString", 0, 0, frameLabel + " created memory to file mapper for main integration task", null, 0, 0);
            // The weight mapper exists only when frames carry weights and hasWriteWarning is
            // false. Every later direct use of sharedBufferE checks the same two conditions, and
            // the block readers receive hasWriteWarning with it.
            if (frameWeights != null & !hasWriteWarning) {
                // Example: frame type "light" with projection "-x" names this mapper
                // "light-weights-x".
                String dimensionInfo = frameType + "-weights";
                // Weights are stored as unsigned shorts with the same layer count and sample count
                // as the frame mapper, so weight and pixel offsets coincide.
                sharedBufferE = new MemoryToFileMapper(dimensionInfo + projectionName, frameCount, samplesPerFrame, DataBuffer.TYPE_USHORT, hasAlpha2, paramsB, 1048576, true);
                if (!sharedBufferE.ready) {
                    WarningDialog exceptionDialog = new WarningDialog();
                    exceptionDialog.showWarningArea(readOnlyWarning);
                    exceptionDialog = null;
                    setCancelled(true);
                    if (isCancelled()) {
                        cleanupAfterCancel();
                        return null;
                    }
                }
                ConsolePanel.writeLine(frameLabel + " created memory to file mapper for integration with weights per pixel");
                ConsoleEvents.relay.fire("writeLineToConsoleString", 0, 0, frameLabel + " created memory to file mapper for integration with weights per pixel", null, 0, 0);
            }
        }
        if (isCancelled()) {
            cleanupAfterCancel();
            return null;
        }
        // Per-block map buffers. Each stays null while its map is off, and every write to one sits
        // behind that map's own flag.
        byte[] diskBytes = null;
        byte[] diskBytes2 = null;
        float[] diskDoubles = null;
        // One row per frame, filled by computeStarBounds when localNormalization is on. This
        // replaces any array read from frameInfo slot 20.
        centroidCoords = new double[frameCount][3];
        Object[] lncResults = null;
        // A map mapper holds a single layer of samplesPerFrame samples. Its buffer holds one block of
        // interleaved samples, pixelsBlock1Extra × channelCount, and is flushed once per block.
        if (createRejectionMap) {
            // A rejection mapper from an earlier run is closed before a new one is created.
            if (rejectionFileMapper != null) {
                rejectionFileMapper.close();
                rejectionFileMapper = null;
            }
            // One layer of samplesPerFrame bytes holds the whole map, interleaved like the result
            // image.
            rejectionFileMapper = new MemoryToFileMapper("rejectionMap", 1, samplesPerFrame, DataBuffer.TYPE_BYTE, false, null, 1048576, false);
            // Example: 3,342,336 pixels per block × 3 channels gives a 10,027,008-byte buffer.
            diskBytes = new byte[pixelsBlock1Extra * channelCount];
            rejectionFileMapper.setReadBufferSize(diskBytes.length, false);
            rejectionFileMapper.setWriteBufferSize(diskBytes.length, false);
            ConsolePanel.writeLine(frameLabel + " created memory to file mapper for rejection map");
            ConsoleEvents.relay.fire("writeLineToConsoleString", 0, 0, frameLabel + " created memory to file mapper for rejection map", null, 0, 0);
        }
        // Weight map mapper, stored as bytes in one layer, sized like the rejection map.
        if (createWeightMap) {
            // Weight map mapper left from an earlier run, closed before it is replaced.
            if (sharedBufferB != null) {
                sharedBufferB.close();
                sharedBufferB = null;
            }
            sharedBufferB = new MemoryToFileMapper("weightMap", 1, samplesPerFrame, DataBuffer.TYPE_BYTE, false, null, 1048576, false);
            // Same length as the rejection buffer, since both hold one byte per sample of a block.
            diskBytes2 = new byte[pixelsBlock1Extra * channelCount];
            sharedBufferB.setReadBufferSize(diskBytes2.length, false);
            sharedBufferB.setWriteBufferSize(diskBytes2.length, false);
            ConsolePanel.writeLine(frameLabel + " created memory to file mapper for drizzle/MBB weight map");
            ConsoleEvents.relay.fire("writeLineToConsoleString", 0, 0, frameLabel + " created memory to file mapper for drizzle/MBB weight map", null, 0, 0);
        }
        // Normalization map mapper, stored as floats, for the values found in the antiAlias slot
        // of each calculator result.
        if (antiAlias) {
            // Normalization map mapper left from an earlier run, closed before it is replaced.
            if (normalizationFileMapper != null) {
                normalizationFileMapper.close();
                normalizationFileMapper = null;
            }
            normalizationFileMapper = new MemoryToFileMapper("normalizationMap", 1, samplesPerFrame, DataBuffer.TYPE_FLOAT, false, null, 1048576, false);
            // A float buffer: 4 bytes per entry, so the example block needs about 40 MB.
            diskDoubles = new float[pixelsBlock1Extra * channelCount];
            normalizationFileMapper.setReadBufferSize(diskDoubles.length, false);
            normalizationFileMapper.setWriteBufferSize(diskDoubles.length, false);
            ConsolePanel.writeLine(frameLabel + " created memory to file mapper for normalization map");
            ConsoleEvents.relay.fire("writeLineToConsoleString", 0, 0, frameLabel + " created memory to file mapper for normalization map", null, 0, 0);
        }
        // Both fractions feed the progress formula inside the integration loops.
        double channelFraction = 1.0 / channelCount;
        // Reciprocals, so the progress formula multiplies instead of dividing. With 3 channels,
        // channelFraction is 1/3.
        double pixelFraction = 1.0 / pixelsPerChannel;
        // Byte data. Each data-type branch repeats the same sequence: sorters and scratch rows,
        // frame loading into the mapper, optional normalization, block integration, then the
        // result image.
        if (dataType == DataBuffer.TYPE_BYTE) {
            // While loading, each write is one full channel plane.
            integrationFileMapper.setReadBufferSize(pixelsPerChannel, false);
            // Plane-size buffers match the single channel plane written per call while frames
            // load.
            integrationFileMapper.setWriteBufferSize(pixelsPerChannel, false);
            if (frameWeights != null & !hasWriteWarning) {
                // The weight mapper gets the same plane size, in samples, as the frame mapper.
                sharedBufferE.setReadBufferSize(pixelsPerChannel, true);
                sharedBufferE.setWriteBufferSize(pixelsPerChannel, true);
            }
            // One sorter set and one scratch row per calculator thread, so threads never share
            // sort state.
            calculatorFutures = new Future[threadLimit];
            // Each calculator thread gets the sorter at its own index. The sorter arrays are sized
            // by threadLimit even when some entries stay null.
            blockSorters = new FloatBlockSort[threadLimit];
            keyValueSorters = new KeyValueCombinedHistogramSorter[threadLimit];
            tripleSorters = new TripleArrayCombinedHistogramSorter[threadLimit];
            // pixelBlock, seedsBlock3 and seedsBlock4 get one frameCount-long row per thread on
            // every data path.
            pixelBlock = new float[threadLimit][frameCount];
            seedsBlock3 = new float[threadLimit][frameCount];
            seedsBlock4 = new float[threadLimit][frameCount];
            // Dithered frames are sorted through the combined sorters, which share the per-thread
            // sortKeys, sortValues and sortWeights rows. Otherwise only FloatBlockSort on sortKeys
            // is used, and the other sorter slots stay null when handed to the calculators.
            if (dithered) {
                sortKeys = new float[threadLimit][frameCount];
                sortValues = new float[threadLimit][frameCount];
                sortWeights = new float[threadLimit][frameCount];
                for (int threadCounter = 0; threadCounter < threadLimit; threadCounter++) {
                    // Both combined sorters for a thread are built over the same key and value
                    // rows.
                    keyValueSorters[threadCounter] = new KeyValueCombinedHistogramSorter(frameCount, sortKeys[threadCounter], sortValues[threadCounter]);
                    tripleSorters[threadCounter] = new TripleArrayCombinedHistogramSorter(frameCount, sortKeys[threadCounter], sortValues[threadCounter], sortWeights[threadCounter]);
                }
                seedsBlock1 = new float[threadLimit][frameCount];
                seedsBlock2 = new float[threadLimit][frameCount];
                seedsBlock5 = new float[threadLimit][4];
            } else {
                // Without dithering only sortKeys is allocated; sortValues and sortWeights stay
                // null.
                sortKeys = new float[threadLimit][frameCount];
                for (int threadCounter = 0; threadCounter < threadLimit; threadCounter++) {
                    blockSorters[threadCounter] = new FloatBlockSort(frameCount, sortKeys[threadCounter]);
                }
                seedsBlock5 = new float[threadLimit][3];
            }
            // Slots per thread: one for the result, one for the rejection map, one for the weight
            // map when dithered, and one for antiAlias. With all of them on and dithered frames,
            // the row needs pixelsBlock4.
            if (!createRejectionMap) {
                if (dithered) {
                    if (!createWeightMap) {
                        if (!antiAlias) {
                            // Example: no maps and no dithering leaves one slot of pixelsBlock1
                            // floats per thread.
                            outputBlock = new float[threadLimit][pixelsBlock1];
                        } else {
                            outputBlock = new float[threadLimit][pixelsBlock2];
                        }
                    } else if (!antiAlias) {
                        outputBlock = new float[threadLimit][pixelsBlock2];
                    } else {
                        outputBlock = new float[threadLimit][pixelsBlock3];
                    }
                } else if (!antiAlias) {
                    outputBlock = new float[threadLimit][pixelsBlock1];
                } else {
                    outputBlock = new float[threadLimit][pixelsBlock2];
                }
            } else if (dithered) {
                if (!createWeightMap) {
                    if (!antiAlias) {
                        outputBlock = new float[threadLimit][pixelsBlock2];
                    } else {
                        outputBlock = new float[threadLimit][pixelsBlock3];
                    }
                } else if (!antiAlias) {
                    outputBlock = new float[threadLimit][pixelsBlock3];
                } else {
                    // All four slots: 4 × pixelsBlock1, for example 4 × 417,792 = 1,671,168 floats
                    // per thread.
                    outputBlock = new float[threadLimit][pixelsBlock4];
                }
            } else if (!antiAlias) {
                outputBlock = new float[threadLimit][pixelsBlock2];
            } else {
                outputBlock = new float[threadLimit][pixelsBlock3];
            }
            // Frames are loaded and written only when frameInfo is absent.
            if (frameInfo == null) {
                // frameBytes and weightStack are allocated at frame 1 and reused for every later
                // frame.
                byte[] frameBytes = null;
                short[] weightStack = null;
                // frame starts this loop at 1. Pass 1 uses the result loaded before the loop and
                // only queues read-ahead.
                for (; frame <= frameCount; frame++) {
                    // With four-frame read-ahead, frame 1 queues the loads of frames 2, 3 and 4.
                    // Each later frame f queues frame f + 3 before waiting on its own, so up to
                    // four frames are loading or loaded at once.
                    if (loadFourFrames != 0) {
                        if (frame != 1) {
                            // These bounds keep the queue inside frameLoaders; near the end fewer
                            // loads are queued.
                            if (frame + 2 < frameCount) {
                                // Example with 10 frames: frame 2 queues index 4, the load of
                                // frame 5. At frame 8, index 10 fails the test, so nothing more is
                                // queued.
                                frameLoadFutures[frame + 2] = AstroPixelProcessor.tertiaryExecutor.submit(frameLoaders[frame + 2]);
                            }
                            try {
                                // Frame 1 was loaded before this loop, so only later frames wait
                                // here.
                                while (!frameLoadFutures[frame - 1].isDone()) {
                                    // The wait is polled, so a cancel from outside is seen within
                                    // about one sleep interval.
                                    if (isCancelled()) {
                                        cleanupAfterCancel();
                                        return null;
                                    }
                                    Thread.sleep(1L);
                                }
                                baseResults = (Object[]) frameLoadFutures[frame - 1].get();
                                // Frames after the first get the same calibration bookkeeping as
                                // the first frame.
                                if (frameLoaders[frame - 1].isCalibrated()) {
                                    double[] measuredChannelBackgrounds = null;
                                    if (baseResults[42] != null) {
                                        measuredChannelBackgrounds = (double[]) baseResults[42];
                                    }
                                    File frameFile = frameLoaders[frame - 1].getImageFile();
                                    int entryCount = MainWindow.lightCalibrationDetails.length;
                                    for (int entry = 0; entry < entryCount; entry++) {
                                        File inspectFile = (File) MainWindow.lightCalibrationDetails[entry][0];
                                        if (frameFile.toString().equals(inspectFile.toString())) {
                                            MainWindow.lightCalibrationDetails[entry][10] = measuredChannelBackgrounds;
                                            break;
                                        }
                                    }
                                }
                                ConsolePanel.writeLine(frameLabel + " loaded frame " + frame + " of " + frameCount + " frames");
                                ConsoleEvents.relay.fire("writeLineToConsoleString", 0, 0, frameLabel + " loaded frame " + frame + " of " + frameCount + " frames", null, 0, 0);
                            } catch (InterruptedException e) {
                                setCancelled(true);
                            } catch (ExecutionException e) {
                                ModuleErrorDialog.showModuleError(e, new String("GeneralImageLoader"));
                                setCancelled(true);
                            } catch (CancellationException e) {
                                setCancelled(true);
                            }
                            // Releasing each loader and future after its frame limits memory to
                            // the frames still in flight.
                            frameLoaders[frame - 1] = null;
                            // Once its frame is fetched, the future and loader slots are free for
                            // collection.
                            frameLoadFutures[frame - 1] = null;
                        } else {
                            if (frame < frameCount) {
                                // Frame 1 queues indexes 1, 2 and 3, the loads of frames 2 to 4,
                                // each only if that frame exists.
                                frameLoadFutures[frame] = AstroPixelProcessor.tertiaryExecutor.submit(frameLoaders[frame]);
                            }
                            if (frame + 1 < frameCount) {
                                frameLoadFutures[frame + 1] = AstroPixelProcessor.tertiaryExecutor.submit(frameLoaders[frame + 1]);
                            }
                            if (frame + 2 < frameCount) {
                                frameLoadFutures[frame + 2] = AstroPixelProcessor.tertiaryExecutor.submit(frameLoaders[frame + 2]);
                            }
                        }
                    } else if (loadTwoFrames != 0) {
                        // Two-frame read-ahead: each frame queues the next one before waiting on
                        // its own.
                        if (frame != 1) {
                            // Example with 5 frames: frame 2 queues index 2 (frame 3), frame 4
                            // queues index 4 (frame 5), and frame 5 queues nothing.
                            if (frame < frameCount) {
                                frameLoadFutures[frame] = AstroPixelProcessor.tertiaryExecutor.submit(frameLoaders[frame]);
                            }
                            try {
                                while (!frameLoadFutures[frame - 1].isDone()) {
                                    if (isCancelled()) {
                                        cleanupAfterCancel();
                                        return null;
                                    }
                                    Thread.sleep(1L);
                                }
                                baseResults = (Object[]) frameLoadFutures[frame - 1].get();
                                if (frameLoaders[frame - 1].isCalibrated()) {
                                    double[] measuredChannelBackgrounds = null;
                                    if (baseResults[42] != null) {
                                        measuredChannelBackgrounds = (double[]) baseResults[42];
                                    }
                                    File frameFile = frameLoaders[frame - 1].getImageFile();
                                    int entryCount = MainWindow.lightCalibrationDetails.length;
                                    for (int entry = 0; entry < entryCount; entry++) {
                                        File inspectFile = (File) MainWindow.lightCalibrationDetails[entry][0];
                                        if (frameFile.toString().equals(inspectFile.toString())) {
                                            MainWindow.lightCalibrationDetails[entry][10] = measuredChannelBackgrounds;
                                            break;
                                        }
                                    }
                                }
                                ConsolePanel.writeLine(frameLabel + " loaded frame " + frame + " of " + frameCount + " frames");
                                ConsoleEvents.relay.fire("writeLineToConsoleString", 0, 0, frameLabel + " loaded frame " + frame + " of " + frameCount + " frames", null, 0, 0);
                            } catch (InterruptedException e) {
                                setCancelled(true);
                            } catch (ExecutionException e) {
                                ModuleErrorDialog.showModuleError(e, new String("GeneralImageLoader"));
                                setCancelled(true);
                            } catch (CancellationException e) {
                                setCancelled(true);
                            }
                            frameLoaders[frame - 1] = null;
                            frameLoadFutures[frame - 1] = null;
                        } else if (frame < frameCount) {
                            // At frame 1 only the load of frame 2 is queued.
                            frameLoadFutures[frame] = AstroPixelProcessor.tertiaryExecutor.submit(frameLoaders[frame]);
                        }
                    } else if (frame != 1) {
                        // Without read-ahead, each frame's load is queued and then waited on here,
                        // so loading and writing never overlap.
                        try {
                            if (frame <= frameCount) {
                                frameLoadFutures[frame - 1] = AstroPixelProcessor.tertiaryExecutor.submit(frameLoaders[frame - 1]);
                            }
                            while (!frameLoadFutures[frame - 1].isDone()) {
                                if (isCancelled()) {
                                    cleanupAfterCancel();
                                    return null;
                                }
                                Thread.sleep(1L);
                            }
                            baseResults = (Object[]) frameLoadFutures[frame - 1].get();
                            if (frameLoaders[frame - 1].isCalibrated()) {
                                double[] measuredChannelBackgrounds = null;
                                if (baseResults[42] != null) {
                                    measuredChannelBackgrounds = (double[]) baseResults[42];
                                }
                                File frameFile = frameLoaders[frame - 1].getImageFile();
                                int entryCount = MainWindow.lightCalibrationDetails.length;
                                for (int entry = 0; entry < entryCount; entry++) {
                                    File inspectFile = (File) MainWindow.lightCalibrationDetails[entry][0];
                                    if (frameFile.toString().equals(inspectFile.toString())) {
                                        MainWindow.lightCalibrationDetails[entry][10] = measuredChannelBackgrounds;
                                        break;
                                    }
                                }
                            }
                            ConsolePanel.writeLine(frameLabel + " loaded frame " + frame + " of " + frameCount + " frames");
                            ConsoleEvents.relay.fire("writeLineToConsoleString", 0, 0, frameLabel + " loaded frame " + frame + " of " + frameCount + " frames", null, 0, 0);
                        } catch (InterruptedException e) {
                            setCancelled(true);
                        } catch (ExecutionException e) {
                            ModuleErrorDialog.showModuleError(e, new String("GeneralImageLoader"));
                            setCancelled(true);
                        } catch (CancellationException e) {
                            setCancelled(true);
                        }
                        frameLoaders[frame - 1] = null;
                        frameLoadFutures[frame - 1] = null;
                    }
                    // Star bounds are taken from each frame while its image is still held, before
                    // slot 1 is dropped.
                    if (localNormalization) {
                        // The bounds go to row frame - 1, matching the frame's mapper layer and
                        // loader index.
                        centroidCoords[frame - 1] = computeStarBounds(baseResults);
                    }
                    if (isCancelled()) {
                        cleanupAfterCancel();
                        return null;
                    }
                    // One plane-sized buffer is reused for every channel and frame. A frame with
                    // more pixels runs past it and lands in the ArrayIndexOutOfBoundsException
                    // handler below.
                    if (frame == 1) {
                        frameBytes = new byte[pixelsPerChannel];
                    }
                    try {
                        for (int channel = 0; channel < channelCount; channel++) {
                            // The loader is its own future. The future returned by submit is
                            // ignored, completion is polled on the loader, and get() returns the
                            // filled plane.
                            ByteChannelLoader channelLoader = new ByteChannelLoader(channel, frameBytes, baseResults);
                            // Channel extraction runs on the one-thread executor. No block reads
                            // are queued on it until loading ends.
                            executor.submit(channelLoader);
                            while (!channelLoader.isDone()) {
                                try {
                                    Thread.sleep(1L);
                                } catch (InterruptedException e) {
                                    // A cancelled loader counts as done, so the wait loop ends on
                                    // its next isDone() check.
                                    channelLoader.cancel(true);
                                    setCancelled(true);
                                }
                            }
                            try {
                                // get() on a cancelled loader throws CancellationException, which
                                // the catch turns into a cancel.
                                frameBytes = (byte[]) channelLoader.get();
                            } catch (InterruptedException | ExecutionException | CancellationException e) {
                                setCancelled(true);
                            }
                            if (isCancelled()) {
                                cleanupAfterCancel();
                                return null;
                            }
                            // Layer frame - 1, planar layout: channel c starts at c ×
                            // pixelsPerChannel. For example, channel 2 of a 24,000,000-pixel plane
                            // starts at 48,000,000.
                            integrationFileMapper.writeBytes(channel * pixelsPerChannel, frameBytes.length, frameBytes, frame - 1);
                            // A failed write is only seen here if the mapper or another thread has
                            // set the cancel flag.
                            if (isCancelled()) {
                                cleanupAfterCancel();
                                return null;
                            }
                        }
                        ConsolePanel.writeLine(frameLabel + " wrote frame: " + frame + " to file mapper");
                        ConsoleEvents.relay.fire("writeLineToConsoleString", 0, 0, frameLabel + " wrote frame: " + frame + " to file mapper", null, 0, 0);
                        // Weights are extracted per channel into a plane-sized buffer and written
                        // at the same offsets and layer as the pixel data.
                        if (frameWeights != null) {
                            // The frame's pixel weights come from slot 10 of its own loader
                            // result.
                            short[] mappedWeights = (short[]) baseResults[10];
                            // A frame whose slot 10 is null is skipped, and its weight layer is
                            // not written.
                            if (mappedWeights != null & !hasWriteWarning) {
                                if (frame == 1) {
                                    weightStack = new short[pixelsPerChannel];
                                }
                                for (int channel = 0; channel < channelCount; channel++) {
                                    // The weight task gets the frame index frame - 1 together with
                                    // frameWeights and the frame's pixel weights. Its future from
                                    // submit is waited on directly with get().
                                    Future frameExtractorFuture = executor.submit(new ShortWeightLayerLoader(frameHeight, frameWidth, channelCount, channel, frame - 1, weightStack, frameWeights, mappedWeights));
                                    try {
                                        weightStack = (short[]) frameExtractorFuture.get();
                                    } catch (InterruptedException | CancellationException | ExecutionException e) {
                                        setCancelled(true);
                                    }
                                    if (isCancelled()) {
                                        cleanupAfterCancel();
                                        return null;
                                    }
                                    // Same offset and layer as the pixel write, so weight sample i
                                    // matches pixel sample i.
                                    sharedBufferE.writeShorts(channel * pixelsPerChannel, weightStack.length, weightStack, frame - 1);
                                    if (isCancelled()) {
                                        cleanupAfterCancel();
                                        return null;
                                    }
                                }
                                ConsolePanel.writeLine(frameLabel + " wrote weights of frame: " + frame + " to file mapper");
                                ConsoleEvents.relay.fire("writeLineToConsoleString", 0, 0, frameLabel + " wrote weights of frame: " + frame + " to file mapper", null, 0, 0);
                            }
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        String title = "Frames can't be integrated";
                        String text = "These frames don't have the same image dimensions," + System.lineSeparator()
                                + "so these frames can't and shouldn't be integrated." + System.lineSeparator()
                                + System.lineSeparator() + "APP will cancel this integration task...";
                        // showMessageDialog blocks this thread until the dialog is closed; the
                        // cancel follows.
                        JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, text, title, JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.errorIcon);
                        setCancelled(true);
                    }
                    if (isCancelled()) {
                        cleanupAfterCancel();
                        return null;
                    }
                    // Loading fills 1 to 25; frame 10 of 40 gives 10 / 40 × 24 + 1 = 7.
                    int loadProgress = (int) ((double) frame / frameCount * 24.0 + 1.0);
                    // progressGate throttles updates, and a value is only sent when it changed.
                    if (loadProgress != prevProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                        // prevProgress changes only when a value is actually sent, so a value held
                        // back by the throttle is tried again on the next frame.
                        prevProgress = loadProgress;
                        progressListener.setProgress(loadProgress);
                    }
                    // The last frame's array is kept. It carries the frame metadata into the
                    // normalization tasks and becomes the result container.
                    if (frame < frameCount) {
                        // The previous frame's image is released before the next frame is fetched.
                        baseResults[1] = null;
                        baseResults = null;
                    }
                }
            }
            if (isCancelled()) {
                cleanupAfterCancel();
                return null;
            }
            // After the last frame the loading formula already gives 25, so this is only sent if
            // the throttle held that value back.
            int loadedProgress = 25;
            if (loadedProgress != prevProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                prevProgress = loadedProgress;
                progressListener.setProgress(loadedProgress);
            }
            // Earlier frames are unreferenced by now, so collecting here frees their images before
            // normalization.
            System.gc();
            // Normalization works on whole channel planes, so the mapper buffers return to plane
            // size.
            if (localNormalization) {
                // The buffer size is set again here because local normalization reads and writes
                // whole planes.
                integrationFileMapper.setReadBufferSize(pixelsPerChannel, false);
                integrationFileMapper.setWriteBufferSize(pixelsPerChannel, false);
                ConsoleEvents.relay.setStatus(frameLabel + " performing Local Normalization Correction " + lncLabel + " on frames of integration" + projectionName + " ...");
                ConsolePanel.writeLine(frameLabel + " " + lncLabel + ": starting Local Normalization Correction ...");
                ConsoleEvents.relay.fire("writeLineToConsoleString", 0, 0, frameLabel + " " + lncLabel + ": starting Local Normalization Correction ...", null, 0, 0);
                // The correction task receives integrationFileMapper and the per-frame
                // centroidCoords. Its result array ends up in slot 27 of the returned array.
                LocalNormalizationCorrectionTask lncW = new LocalNormalizationCorrectionTask(this, baseResults, centroidCoords, integrationFileMapper, lncLabel, lncWindowSize);
                // The correction runs on the tertiary executor while this thread blocks in get().
                Future lncWFuture = AstroPixelProcessor.tertiaryExecutor.submit(lncW);
                lncResults = null;
                try {
                    lncResults = (Object[]) lncWFuture.get();
                } catch (InterruptedException | CancellationException e) {
                    setCancelled(true);
                } catch (ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, "LNCWorker");
                    setCancelled(true);
                }
                if (isCancelled()) {
                    cleanupAfterCancel();
                    return null;
                }
            }
            // rejectionAnalysis stays null unless gammaCorrect is set;
            // LocalNormalizationCorrector.setup receives it either way.
            rejectionAnalysis = null;
            // The rejection analysis runs after local normalization, so it reads the frames as
            // corrected.
            if (gammaCorrect) {
                integrationFileMapper.setReadBufferSize(pixelsPerChannel, false);
                integrationFileMapper.setWriteBufferSize(pixelsPerChannel, false);
                ConsoleEvents.relay.setStatus(frameLabel + " analysing frames of integration" + projectionName + " for Local Normalization Correction");
                // LncRejectionTask reads the mapped frames through integrationFileMapper, using
                // the plane-size buffers just set.
                LncRejectionTask lncAT = new LncRejectionTask(this, baseResults, integrationFileMapper);
                Future lncATFuture = AstroPixelProcessor.tertiaryExecutor.submit(lncAT);
                try {
                    rejectionAnalysis = (Object[]) lncATFuture.get();
                } catch (InterruptedException | CancellationException e) {
                    setCancelled(true);
                } catch (ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, "LNCRejectionWorker");
                    setCancelled(true);
                }
                if (isCancelled()) {
                    cleanupAfterCancel();
                    return null;
                }
                System.gc();
            }
            // The last frame image is dropped before the large read buffers are allocated, so the
            // two are never held at once.
            baseResults[1] = null;
            // From here on, the mappers read one block of pixelsBlock1Extra samples per channel
            // and frame.
            int threadedWritePixels = pixelsBlock1Extra;
            // Block-size reads start here; every RowTileTask reads threadedWritePixels samples per
            // frame.
            integrationFileMapper.setReadBufferSize(threadedWritePixels, false);
            integrationFileMapper.setWriteBufferSize(threadedWritePixels, false);
            if (frameWeights != null & !hasWriteWarning) {
                sharedBufferE.setReadBufferSize(threadedWritePixels, true);
                sharedBufferE.setWriteBufferSize(threadedWritePixels, true);
            }
            // readBuffer is filled by the block readers. frameWindow is the copy the calculators
            // read, so the read already queued can fill readBuffer while they run. Both are
            // frameCount × threadedWritePixels, which is the doubling counted in the memory
            // budget.
            readBuffer = new float[frameCount][threadedWritePixels];
            // Weight buffers are allocated whenever frameWeights is set, even when hasWriteWarning
            // means there is no weight mapper.
            weightReadBuffer = null;
            if (frameWeights != null) {
                weightReadBuffer = new short[frameCount][threadedWritePixels];
            }
            frameWindow = new float[frameCount][threadedWritePixels];
            if (frameWeights != null) {
                weightWindow = new short[frameCount][threadedWritePixels];
            }
            // One future slot per (block, channel) read plus one spare block's worth, enough for
            // index backgroundStack + 1. Example: 24,000,000 pixels per plane and 3,342,336 per
            // block give (7 + 1) blocks × 3 channels = 24 slots for reads 0 to 23.
            readerFutures = new Future[(pixelsPerChannel / threadedWritePixels + 1) * channelCount];
            // Counts (block, channel) reads in loop order. It starts at -1 so the first read lands
            // in slot 0.
            int backgroundStack = -1;
            // A cancel during the large allocations above is caught before any read is queued.
            if (isCancelled()) {
                cleanupAfterCancel();
                return null;
            }
            if (frameType.equals(AstroPixelProcessor.frameTypes[0])) {
                ConsoleEvents.relay.setStatus(frameLabel + " integrating " + frameCount + " frames of integration" + projectionName + " ... ");
            }
            // Each block's range line below replaces the last console line.
            ConsolePanel.writeLineAndMarkStart(frameLabel + " starting actual integration...");
            ConsoleEvents.relay.fire("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, frameLabel + " starting actual integration...", null, 0, 0);
            // One corrector per run. It is set up with the rejection analysis and the per-frame
            // factors and weights, handed to every calculator task, and reset after the loop.
            LocalNormalizationCorrector iNC = new LocalNormalizationCorrector();
            iNC.setup(rejectionAnalysis, doubleFactors, doubleWeights);
            // done, blockOffset and blockChannel carry the latest read's counts into the
            // calculator tasks.
            int done = 0;
            int blockOffset = 0;
            int blockChannel = 0;
            // Without drizzle the byte result stays 8-bit; with drizzle it is widened to 16 bits.
            if (!hasDrizzle) {
                // Interleaved result: pixel p, channel c sits at c + p × channelCount. For 3
                // channels, pixel 10 channel 2 is index 32.
                byte[] resultBytes = new byte[samplesPerFrame];
                float[] floats = null;
                // Blocks of threadedWritePixels pixels per channel plane; the last block may be
                // shorter.
                for (int pixel = 0; pixel < pixelsPerChannel; pixel += threadedWritePixels) {
                    // endCurrentPixel only feeds the console line. The loops below clip each
                    // thread's slice instead.
                    int endCurrentPixel = pixel + threadedWritePixels;
                    if (pixelsPerChannel - pixel < threadedWritePixels) {
                        endCurrentPixel = pixelsPerChannel;
                    }
                    ConsolePanel.replaceLastLine(frameLabel + " integrating pixels " + (pixel + 1) + " to " + endCurrentPixel + " of " + pixelsPerChannel);
                    ConsoleEvents.relay.fire("replaceLastLineOfConsoleString", 0, 0, frameLabel + " integrating pixels " + (pixel + 1) + " to " + endCurrentPixel + " of " + pixelsPerChannel, null, 0, 0);
                    // Channels run inside blocks, so each block is finished for every channel
                    // before the next block starts.
                    for (int channel = 0; channel < channelCount; channel++) {
                        // backgroundStack numbers the reads 0, 1, 2 and so on in (block, channel)
                        // order, the same order in which they are queued.
                        backgroundStack++;
                        if (isCancelled()) {
                            cleanupAfterCancel();
                            return null;
                        }
                        // the reader of the next channel or pixel block is queued while this one is processed
                        if (backgroundStack == 0) {
                            // The very first step queues its own read as well as the next one.
                            // Every later step only queues the next read, because its own was
                            // queued one step earlier. The next read is the following channel of
                            // the same block, or channel 0 of the next block. Nothing is queued
                            // after the last read, and the single-thread executor finishes reads
                            // in queue order.
                            readerFutures[backgroundStack] = executor.submit(new RowTileTask(this, pixel, channel, threadedWritePixels, hasWriteWarning, dataType, readBuffer, weightReadBuffer, frameWeights, integrationFileMapper, sharedBufferE));
                            // Example with 3 channels: the first read (block 0, channel 0) queues
                            // itself and then channel 1 of block 0.
                            if (channel + 1 < channelCount) {
                                readerFutures[backgroundStack + 1] = executor.submit(new RowTileTask(this, pixel, channel + 1, threadedWritePixels, hasWriteWarning, dataType, readBuffer, weightReadBuffer, frameWeights, integrationFileMapper, sharedBufferE));
                            } else if (pixel + threadedWritePixels < pixelsPerChannel) {
                                readerFutures[backgroundStack + 1] = executor.submit(new RowTileTask(this, pixel + threadedWritePixels, 0, threadedWritePixels, hasWriteWarning, dataType, readBuffer, weightReadBuffer, frameWeights, integrationFileMapper, sharedBufferE));
                            }
                        } else if (channel + 1 < channelCount) {
                            // At read 1 (block 0, channel 1) this queues read 2, channel 2 of
                            // block 0.
                            readerFutures[backgroundStack + 1] = executor.submit(new RowTileTask(this, pixel, channel + 1, threadedWritePixels, hasWriteWarning, dataType, readBuffer, weightReadBuffer, frameWeights, integrationFileMapper, sharedBufferE));
                        } else if (pixel + threadedWritePixels < pixelsPerChannel) {
                            // At read 2, channel 2 is the last, so read 3 is channel 0 of the next
                            // block.
                            readerFutures[backgroundStack + 1] = executor.submit(new RowTileTask(this, pixel + threadedWritePixels, 0, threadedWritePixels, hasWriteWarning, dataType, readBuffer, weightReadBuffer, frameWeights, integrationFileMapper, sharedBufferE));
                        }
                        try {
                            // Blocks until this block's read finishes. readCounts holds done, the
                            // number of pixels copied per frame row, then blockOffset and blockChannel, which
                            // go unchanged to the calculators.
                            int[] readCounts = (int[]) readerFutures[backgroundStack].get();
                            // done may be less than threadedWritePixels for the last block of a
                            // plane.
                            done = readCounts[0];
                            blockOffset = readCounts[1];
                            blockChannel = readCounts[2];
                        } catch (InterruptedException | CancellationException e) {
                            setCancelled(true);
                        } catch (ExecutionException e) {
                            ModuleErrorDialog.showModuleError(e, new String("FloatPixelReader"));
                            setCancelled(true);
                        }
                        // The slot is cleared so the finished future is not held to the end of the
                        // run.
                        readerFutures[backgroundStack] = null;
                        // A failed read shows the error dialog first and is then cleaned up here.
                        if (isCancelled()) {
                            cleanupAfterCancel();
                            return null;
                        }
                        // Only the first done entries of each row are copied. For a short last
                        // block, the rest of frameWindow keeps data from the previous block.
                        for (int frameRow = 0; frameRow < frameCount; frameRow++) {
                            System.arraycopy(readBuffer[frameRow], 0, frameWindow[frameRow], 0, done);
                            if (frameWeights != null) {
                                System.arraycopy(weightReadBuffer[frameRow], 0, weightWindow[frameRow], 0, done);
                            }
                        }
                        // Cleared before each batch of calculators is submitted; those tasks
                        // receive this instance.
                        readerBusy = false;
                        // Each of the threadLimit tasks takes its own pixelsBlock1 share of the
                        // block, chosen by thread index, and uses its own sorters.
                        for (int thread = 0; thread < threadLimit; thread++) {
                            // All threadLimit tasks are submitted before any result is awaited.
                            // Each receives the shared corrector and this thread's own sorters.
                            calculatorFutures[thread] = AstroPixelProcessor.tertiaryExecutor.submit(new BlockNormalizationTask(this, thread, pixelsBlock1, blockChannel, blockOffset, frameWindow, weightWindow, iNC,
                                    blockSorters[thread], keyValueSorters[thread], tripleSorters[thread], frameCount));
                        }
                        // multiple is this read's share of all samples, and the value aims at the
                        // middle of the current step. Example: 24,000,000-pixel planes, 3
                        // channels, first block of 3,342,336 pixels, channel 1. That gives
                        // multiple ≈ 0.0464 and (0.0232 + 0.0464 + 0) × 70 + 25 ≈ 29.9, sent as
                        // 29.
                        double multiple = channelFraction * (done * pixelFraction);
                        progress = (int) ((0.5 * multiple + channel * multiple + pixel * pixelFraction) * 70.0 + 25.0);
                        int currentProgress = progress;
                        if (currentProgress != prevProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                            prevProgress = currentProgress;
                            progressListener.setProgress(currentProgress);
                        }
                        // Results are collected in thread order; each get() blocks until that
                        // thread finishes.
                        for (int thread = 0; thread < threadLimit; thread++) {
                            // A thread's result is copied out before the next thread's get(), so
                            // results come back in thread order.
                            try {
                                floats = (float[]) calculatorFutures[thread].get();
                            } catch (InterruptedException e) {
                                setCancelled(true);
                            } catch (ExecutionException e) {
                                ModuleErrorDialog.showModuleError(e, "FloatPixelCalculator");
                                setCancelled(true);
                            }
                            calculatorFutures[thread] = null;
                            if (isCancelled()) {
                                cleanupAfterCancel();
                                return null;
                            }
                            // Thread t covers plane pixels from pixel + t × pixelsBlock1 onward.
                            // planePixels is samplesPerFrame / channelCount, which equals
                            // pixelsPerChannel.
                            int pixelblockstartposition = thread * pixelsBlock1;
                            // globalpixelstartposition is the thread's first pixel within the
                            // plane; pixelblockstartposition is its first pixel within the block.
                            int globalpixelstartposition = pixel + pixelblockstartposition;
                            int pixelblockchunklength = pixelsBlock1;
                            int globalpixelendposition = globalpixelstartposition + pixelblockchunklength - 1;
                            int planePixels = samplesPerFrame / channelCount;
                            // The last block is clipped to the plane. Example: 24,000,000 pixels,
                            // block start 23,396,352, 417,792 pixels per thread. Thread 1 starts
                            // at 23,814,144 and keeps 185,856 pixels. Thread 2 starts past the
                            // end, gets a negative length and writes nothing.
                            if (globalpixelendposition >= planePixels) {
                                pixelblockchunklength = planePixels - globalpixelstartposition;
                            }
                            // Each calculator result holds back-to-back slots of pixelsBlock1
                            // floats: the result, then the rejection map, the weight map and the
                            // normalization value. Each map is present only when its flag is on,
                            // so a map's offset shifts with the maps enabled before it.
                            for (int pix = 0; pix < pixelblockchunklength; pix++) {
                                // The result is interleaved as channel + pixel × channelCount. The
                                // float is truncated and stored as a byte that the raster reads
                                // back unsigned, so 200.7 becomes 200. Values outside 0 to 255
                                // wrap rather than clamp.
                                resultBytes[channel + (globalpixelstartposition + pix) * channelCount] = (byte) (int) floats[pix];
                                // The branches follow the slot order: rejection first, then
                                // weight, then normalization.
                                if (createRejectionMap) {
                                    // Map buffers are indexed from the block start, not the plane
                                    // start.
                                    int imagecoordinate = channel + (pixelblockstartposition + pix) * channelCount;
                                    // Rejection values are capped at 255, so 300 is stored as 255.
                                    diskBytes[imagecoordinate] = clampToByte(floats[pixelsBlock1 + pix]);
                                    if (createWeightMap) {
                                        // Weight map slot, scaled by scaleToByte: 5,000 becomes
                                        // 127.
                                        diskBytes2[imagecoordinate] = scaleToByte(floats[pixelsBlock2 + pix]);
                                        if (antiAlias) {
                                            // With all three maps on, the normalization value sits
                                            // in the fourth slot, from pixelsBlock3 onward.
                                            diskDoubles[imagecoordinate] = floats[pixelsBlock3 + pix];
                                        }
                                    } else if (antiAlias) {
                                        // Without a weight map, the normalization value moves up
                                        // to the third slot.
                                        diskDoubles[imagecoordinate] = floats[pixelsBlock2 + pix];
                                    }
                                } else if (createWeightMap) {
                                    int imagecoordinate = channel + (pixelblockstartposition + pix) * channelCount;
                                    // Without rejection, the weight map takes the second slot.
                                    diskBytes2[imagecoordinate] = scaleToByte(floats[pixelsBlock1 + pix]);
                                    if (antiAlias) {
                                        diskDoubles[imagecoordinate] = floats[pixelsBlock2 + pix];
                                    }
                                } else if (antiAlias) {
                                    // With only the normalization map on, it takes the second
                                    // slot.
                                    diskDoubles[channel + (pixelblockstartposition + pix) * channelCount] = floats[pixelsBlock1 + pix];
                                }
                            }
                        }
                    }
                    // Map buffers are flushed only after every channel of the block is in. They go
                    // to layer 0 at the block's interleaved offset, pixel × channelCount.
                    if (createRejectionMap | createWeightMap | antiAlias) {
                        // Example: the second block, at pixel 3,342,336 with 3 channels, is
                        // written at offset 10,027,008.
                        int mapOffset = pixel * channelCount;
                        if (createRejectionMap) {
                            rejectionFileMapper.writeBytes(mapOffset, diskBytes.length, diskBytes, 0);
                        }
                        if (createWeightMap) {
                            sharedBufferB.writeBytes(mapOffset, diskBytes2.length, diskBytes2, 0);
                        }
                        if (antiAlias) {
                            normalizationFileMapper.writeFloats(mapOffset, diskDoubles.length, diskDoubles, 0);
                        }
                    }
                }
                // The read buffers are released before the result image is wrapped.
                readBuffer = null;
                weightReadBuffer = null;
                frameWindow = null;
                weightWindow = null;
                ConsolePanel.writeLine(frameLabel + " constructing integration result");
                ConsoleEvents.relay.fire("writeLineToConsoleString", 0, 0, frameLabel + " constructing integration result", null, 0, 0);
                // The raster wraps resultBytes directly as its storage.
                DataBufferByte dataBuffer = new DataBufferByte(resultBytes, samplesPerFrame);
                // The raster uses the same interleaved layout as the input frames.
                WritableRaster r = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, frameWidth, frameHeight,
                        channelCount, frameWidth * channelCount, bandIndices), dataBuffer, null);
                ComponentColorModel resultModel = new ComponentColorModel(colorSpace, hasAlpha, alphaPremultiplied, transparency,
                        r.getDataBuffer().getDataType());
                // Slot 1 now holds the result image, where the last frame's image was before it
                // was dropped.
                baseResults[1] = new BufferedImage(resultModel, r, false, new Properties());
                // Slot 27 carries the local normalization result, or null when it did not run.
                baseResults[27] = lncResults;
            } else {
                // Drizzle widens byte data to 16 bits by multiplying by 256, so 200 becomes
                // 51,200.
                float byteToShortFactor = (float) Math.pow(2.0, 8.0);
                // shorts is interleaved like resultBytes and later wrapped as TYPE_USHORT.
                short[] shorts = new short[samplesPerFrame];
                float[] floats = null;
                // The drizzle byte loop reads, copies and submits exactly as the non-drizzle loop
                // does; only the stored value differs.
                for (int pixel = 0; pixel < pixelsPerChannel; pixel += threadedWritePixels) {
                    int endCurrentPixel = pixel + threadedWritePixels;
                    if (pixelsPerChannel - pixel < threadedWritePixels) {
                        endCurrentPixel = pixelsPerChannel;
                    }
                    ConsolePanel.replaceLastLine(frameLabel + " integrating pixels " + (pixel + 1) + " to " + endCurrentPixel + " of " + pixelsPerChannel);
                    ConsoleEvents.relay.fire("replaceLastLineOfConsoleString", 0, 0, frameLabel + " integrating pixels " + (pixel + 1) + " to " + endCurrentPixel + " of " + pixelsPerChannel, null, 0, 0);
                    for (int channel = 0; channel < channelCount; channel++) {
                        backgroundStack++;
                        if (isCancelled()) {
                            cleanupAfterCancel();
                            return null;
                        }
                        if (backgroundStack == 0) {
                            readerFutures[backgroundStack] = executor.submit(new RowTileTask(this, pixel, channel, threadedWritePixels, hasWriteWarning, dataType, readBuffer, weightReadBuffer, frameWeights, integrationFileMapper, sharedBufferE));
                            if (channel + 1 < channelCount) {
                                readerFutures[backgroundStack + 1] = executor.submit(new RowTileTask(this, pixel, channel + 1, threadedWritePixels, hasWriteWarning, dataType, readBuffer, weightReadBuffer, frameWeights, integrationFileMapper, sharedBufferE));
                            } else if (pixel + threadedWritePixels < pixelsPerChannel) {
                                readerFutures[backgroundStack + 1] = executor.submit(new RowTileTask(this, pixel + threadedWritePixels, 0, threadedWritePixels, hasWriteWarning, dataType, readBuffer, weightReadBuffer, frameWeights, integrationFileMapper, sharedBufferE));
                            }
                        } else if (channel + 1 < channelCount) {
                            readerFutures[backgroundStack + 1] = executor.submit(new RowTileTask(this, pixel, channel + 1, threadedWritePixels, hasWriteWarning, dataType, readBuffer, weightReadBuffer, frameWeights, integrationFileMapper, sharedBufferE));
                        } else if (pixel + threadedWritePixels < pixelsPerChannel) {
                            readerFutures[backgroundStack + 1] = executor.submit(new RowTileTask(this, pixel + threadedWritePixels, 0, threadedWritePixels, hasWriteWarning, dataType, readBuffer, weightReadBuffer, frameWeights, integrationFileMapper, sharedBufferE));
                        }
                        try {
                            // Blocks until this block's read is done, as in the non-drizzle byte
                            // loop.
                            int[] readCounts = (int[]) readerFutures[backgroundStack].get();
                            done = readCounts[0];
                            blockOffset = readCounts[1];
                            blockChannel = readCounts[2];
                        } catch (InterruptedException e) {
                            setCancelled(true);
                        } catch (ExecutionException e) {
                            ModuleErrorDialog.showModuleError(e, "FloatPixelReader");
                            setCancelled(true);
                        }
                        readerFutures[backgroundStack] = null;
                        if (isCancelled()) {
                            cleanupAfterCancel();
                            return null;
                        }
                        for (int frameRow = 0; frameRow < frameCount; frameRow++) {
                            System.arraycopy(readBuffer[frameRow], 0, frameWindow[frameRow], 0, done);
                            if (frameWeights != null) {
                                System.arraycopy(weightReadBuffer[frameRow], 0, weightWindow[frameRow], 0, done);
                            }
                        }
                        readerBusy = false;
                        for (int thread = 0; thread < threadLimit; thread++) {
                            calculatorFutures[thread] = AstroPixelProcessor.tertiaryExecutor.submit(new BlockNormalizationTask(this, thread, pixelsBlock1, blockChannel, blockOffset, frameWindow, weightWindow, iNC,
                                    blockSorters[thread], keyValueSorters[thread], tripleSorters[thread], frameCount));
                        }
                        double multiple = channelFraction * (done * pixelFraction);
                        progress = (int) ((0.5 * multiple + channel * multiple + pixel * pixelFraction) * 70.0 + 25.0);
                        int currentProgress = progress;
                        if (currentProgress != prevProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                            prevProgress = currentProgress;
                            progressListener.setProgress(currentProgress);
                        }
                        for (int thread = 0; thread < threadLimit; thread++) {
                            try {
                                floats = (float[]) calculatorFutures[thread].get();
                            } catch (InterruptedException e) {
                                setCancelled(true);
                            } catch (ExecutionException e) {
                                ModuleErrorDialog.showModuleError(e, "FloatPixelCalculator");
                                setCancelled(true);
                            }
                            calculatorFutures[thread] = null;
                            if (isCancelled()) {
                                cleanupAfterCancel();
                                return null;
                            }
                            int pixelblockstartposition = thread * pixelsBlock1;
                            int globalpixelstartposition = pixel + pixelblockstartposition;
                            int pixelblockchunklength = pixelsBlock1;
                            int globalpixelendposition = globalpixelstartposition + pixelblockchunklength - 1;
                            int planePixels = samplesPerFrame / channelCount;
                            // The last block is clipped to the plane, as in the other loops.
                            if (globalpixelendposition >= planePixels) {
                                pixelblockchunklength = planePixels - globalpixelstartposition;
                            }
                            for (int pix = 0; pix < pixelblockchunklength; pix++) {
                                // Stored as an unsigned 16-bit sample; results of 256 or more
                                // exceed 16 bits and wrap.
                                shorts[channel + (globalpixelstartposition + pix) * channelCount] = (short) (int) (byteToShortFactor * floats[pix]);
                                // Maps are filled from the unscaled calculator slots; only the
                                // image value is multiplied by 256.
                                if (createRejectionMap) {
                                    int imagecoordinate = channel + (pixelblockstartposition + pix) * channelCount;
                                    diskBytes[imagecoordinate] = clampToByte(floats[pixelsBlock1 + pix]);
                                    if (createWeightMap) {
                                        diskBytes2[imagecoordinate] = scaleToByte(floats[pixelsBlock2 + pix]);
                                        if (antiAlias) {
                                            diskDoubles[imagecoordinate] = floats[pixelsBlock3 + pix];
                                        }
                                    } else if (antiAlias) {
                                        diskDoubles[imagecoordinate] = floats[pixelsBlock2 + pix];
                                    }
                                } else if (createWeightMap) {
                                    int imagecoordinate = channel + (pixelblockstartposition + pix) * channelCount;
                                    diskBytes2[imagecoordinate] = scaleToByte(floats[pixelsBlock1 + pix]);
                                    if (antiAlias) {
                                        diskDoubles[imagecoordinate] = floats[pixelsBlock2 + pix];
                                    }
                                } else if (antiAlias) {
                                    diskDoubles[channel + (pixelblockstartposition + pix) * channelCount] = floats[pixelsBlock1 + pix];
                                }
                            }
                        }
                    }
                    if (createRejectionMap | createWeightMap | antiAlias) {
                        int mapOffset = pixel * channelCount;
                        if (createRejectionMap) {
                            rejectionFileMapper.writeBytes(mapOffset, diskBytes.length, diskBytes, 0);
                        }
                        if (createWeightMap) {
                            sharedBufferB.writeBytes(mapOffset, diskBytes2.length, diskBytes2, 0);
                        }
                        if (antiAlias) {
                            normalizationFileMapper.writeFloats(mapOffset, diskDoubles.length, diskDoubles, 0);
                        }
                    }
                }
                readBuffer = null;
                weightReadBuffer = null;
                frameWindow = null;
                weightWindow = null;
                ConsolePanel.writeLine(frameLabel + " constructing integration result");
                ConsoleEvents.relay.fire("writeLineToConsoleString", 0, 0, frameLabel + " constructing integration result", null, 0, 0);
                DataBufferUShort dataBuffer = new DataBufferUShort(shorts, samplesPerFrame);
                WritableRaster r = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, frameWidth, frameHeight,
                        channelCount, frameWidth * channelCount, bandIndices), dataBuffer, null);
                // A ushort colour model is built to match the widened result rather than the byte
                // frames.
                ComponentColorModel resultModel = new ComponentColorModel(colorSpace, hasAlpha, alphaPremultiplied, transparency,
                        r.getDataBuffer().getDataType());
                // Slot 1 now holds a 16-bit image, although the frames were 8-bit.
                baseResults[1] = new BufferedImage(resultModel, r, false, new Properties());
                baseResults[27] = lncResults;
            }
            // The corrector and the per-thread scratch rows are released once the result image
            // exists.
            iNC.reset();
            // The per-thread rows are nulled here, before the mappers are closed at the end.
            pixelBlock = null;
            seedsBlock1 = null;
            seedsBlock2 = null;
            seedsBlock3 = null;
            seedsBlock4 = null;
            seedsBlock5 = null;
            outputBlock = null;
            // Thread.interrupted() clears the flag it tests.
            if (Thread.interrupted()) {
                cleanupAfterCancel();
                return null;
            }
            // Sent only when it differs from the last value; 100 follows unconditionally at the
            // end.
            int finalProgress = 98;
            // prevProgress is not updated here, since only the final 100 is sent after this.
            if (finalProgress != prevProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                progressListener.setProgress(finalProgress);
            }
        } else if (dataType != DataBuffer.TYPE_USHORT && dataType != DataBuffer.TYPE_SHORT) {
            // Int data follows the byte sequence; the result stays int, or becomes float when
            // drizzled.
            if (dataType == DataBuffer.TYPE_INT) {
                // The int branch allocates its sorters and rows before setting the mapper buffers,
                // the reverse of the byte branch. Both finish before loading starts.
                calculatorFutures = new Future[threadLimit];
                blockSorters = new FloatBlockSort[threadLimit];
                keyValueSorters = new KeyValueCombinedHistogramSorter[threadLimit];
                tripleSorters = new TripleArrayCombinedHistogramSorter[threadLimit];
                // Scratch rows as on the byte path: one frameCount-long row per thread.
                pixelBlock = new float[threadLimit][frameCount];
                seedsBlock3 = new float[threadLimit][frameCount];
                seedsBlock4 = new float[threadLimit][frameCount];
                // Dithered int frames get the same combined sorters as byte frames.
                if (dithered) {
                    sortKeys = new float[threadLimit][frameCount];
                    sortValues = new float[threadLimit][frameCount];
                    sortWeights = new float[threadLimit][frameCount];
                    for (int threadCounter = 0; threadCounter < threadLimit; threadCounter++) {
                        keyValueSorters[threadCounter] = new KeyValueCombinedHistogramSorter(frameCount, sortKeys[threadCounter], sortValues[threadCounter]);
                        tripleSorters[threadCounter] = new TripleArrayCombinedHistogramSorter(frameCount, sortKeys[threadCounter], sortValues[threadCounter], sortWeights[threadCounter]);
                    }
                    seedsBlock1 = new float[threadLimit][frameCount];
                    seedsBlock2 = new float[threadLimit][frameCount];
                    seedsBlock5 = new float[threadLimit][4];
                } else {
                    sortKeys = new float[threadLimit][frameCount];
                    for (int threadCounter = 0; threadCounter < threadLimit; threadCounter++) {
                        blockSorters[threadCounter] = new FloatBlockSort(frameCount, sortKeys[threadCounter]);
                    }
                    seedsBlock5 = new float[threadLimit][3];
                }
                // Same slot rule as the byte path: result, rejection map, weight map when
                // dithered, antiAlias.
                if (!createRejectionMap) {
                    // Output rows follow the same slot count as the byte path.
                    if (dithered) {
                        if (!createWeightMap) {
                            if (!antiAlias) {
                                outputBlock = new float[threadLimit][pixelsBlock1];
                            } else {
                                outputBlock = new float[threadLimit][pixelsBlock2];
                            }
                        } else if (!antiAlias) {
                            outputBlock = new float[threadLimit][pixelsBlock2];
                        } else {
                            outputBlock = new float[threadLimit][pixelsBlock3];
                        }
                    } else if (!antiAlias) {
                        outputBlock = new float[threadLimit][pixelsBlock1];
                    } else {
                        outputBlock = new float[threadLimit][pixelsBlock2];
                    }
                } else if (dithered) {
                    if (!createWeightMap) {
                        if (!antiAlias) {
                            outputBlock = new float[threadLimit][pixelsBlock2];
                        } else {
                            outputBlock = new float[threadLimit][pixelsBlock3];
                        }
                    } else if (!antiAlias) {
                        outputBlock = new float[threadLimit][pixelsBlock3];
                    } else {
                        outputBlock = new float[threadLimit][pixelsBlock4];
                    }
                } else if (!antiAlias) {
                    outputBlock = new float[threadLimit][pixelsBlock2];
                } else {
                    outputBlock = new float[threadLimit][pixelsBlock3];
                }
                // Plane-size buffers for the loading writes, set here before frames are read.
                integrationFileMapper.setReadBufferSize(pixelsPerChannel, false);
                // Plane-size buffers for writing one int channel plane per call.
                integrationFileMapper.setWriteBufferSize(pixelsPerChannel, false);
                if (frameWeights != null & !hasWriteWarning) {
                    sharedBufferE.setReadBufferSize(pixelsPerChannel, true);
                    sharedBufferE.setWriteBufferSize(pixelsPerChannel, true);
                }
                if (frameInfo == null) {
                    // rgbIntPixels holds one channel plane and stack one weight plane. Both are
                    // allocated at frame 1 and reused.
                    int[] rgbIntPixels = null;
                    short[] stack = null;
                    for (; frame <= frameCount; frame++) {
                        // Read-ahead depth as chosen from bufferBytes: up to four, two, or one
                        // frame in flight.
                        if (loadFourFrames != 0) {
                            if (frame != 1) {
                                // Same four-deep queue as the byte path: frame f queues index f +
                                // 2, the load of frame f + 3.
                                if (frame + 2 < frameCount) {
                                    frameLoadFutures[frame + 2] = AstroPixelProcessor.tertiaryExecutor.submit(frameLoaders[frame + 2]);
                                }
                                try {
                                    while (!frameLoadFutures[frame - 1].isDone()) {
                                        if (isCancelled()) {
                                            cleanupAfterCancel();
                                            return null;
                                        }
                                        Thread.sleep(1L);
                                    }
                                    // The loader result for this frame replaces baseResults until
                                    // the next frame.
                                    baseResults = (Object[]) frameLoadFutures[frame - 1].get();
                                    if (frameLoaders[frame - 1].isCalibrated()) {
                                        double[] measuredChannelBackgrounds = null;
                                        if (baseResults[42] != null) {
                                            measuredChannelBackgrounds = (double[]) baseResults[42];
                                        }
                                        File frameFile = frameLoaders[frame - 1].getImageFile();
                                        int entryCount = MainWindow.lightCalibrationDetails.length;
                                        for (int entry = 0; entry < entryCount; entry++) {
                                            File inspectFile = (File) MainWindow.lightCalibrationDetails[entry][0];
                                            if (frameFile.toString().equals(inspectFile.toString())) {
                                                MainWindow.lightCalibrationDetails[entry][10] = measuredChannelBackgrounds;
                                                break;
                                            }
                                        }
                                    }
                                    ConsolePanel.writeLine(frameLabel + " loaded frame " + frame + " of " + frameCount + " frames");
                                    ConsoleEvents.relay.fire("writeLineToConsoleString", 0, 0, frameLabel + " loaded frame " + frame + " of " + frameCount + " frames", null, 0, 0);
                                } catch (InterruptedException e) {
                                    setCancelled(true);
                                } catch (ExecutionException e) {
                                    ModuleErrorDialog.showModuleError(e, new String("GeneralImageLoader"));
                                    setCancelled(true);
                                } catch (CancellationException e) {
                                    setCancelled(true);
                                }
                                frameLoaders[frame - 1] = null;
                                frameLoadFutures[frame - 1] = null;
                            } else {
                                if (frame < frameCount) {
                                    frameLoadFutures[frame] = AstroPixelProcessor.tertiaryExecutor.submit(frameLoaders[frame]);
                                }
                                if (frame + 1 < frameCount) {
                                    frameLoadFutures[frame + 1] = AstroPixelProcessor.tertiaryExecutor.submit(frameLoaders[frame + 1]);
                                }
                                if (frame + 2 < frameCount) {
                                    frameLoadFutures[frame + 2] = AstroPixelProcessor.tertiaryExecutor.submit(frameLoaders[frame + 2]);
                                }
                            }
                        } else if (loadTwoFrames != 0) {
                            if (frame != 1) {
                                // Two-frame read-ahead for int data: the next frame is queued
                                // before this one is awaited.
                                if (frame < frameCount) {
                                    frameLoadFutures[frame] = AstroPixelProcessor.tertiaryExecutor.submit(frameLoaders[frame]);
                                }
                                try {
                                    while (!frameLoadFutures[frame - 1].isDone()) {
                                        if (isCancelled()) {
                                            cleanupAfterCancel();
                                            return null;
                                        }
                                        Thread.sleep(1L);
                                    }
                                    baseResults = (Object[]) frameLoadFutures[frame - 1].get();
                                    if (frameLoaders[frame - 1].isCalibrated()) {
                                        double[] measuredChannelBackgrounds = null;
                                        if (baseResults[42] != null) {
                                            measuredChannelBackgrounds = (double[]) baseResults[42];
                                        }
                                        File frameFile = frameLoaders[frame - 1].getImageFile();
                                        int entryCount = MainWindow.lightCalibrationDetails.length;
                                        for (int entry = 0; entry < entryCount; entry++) {
                                            File inspectFile = (File) MainWindow.lightCalibrationDetails[entry][0];
                                            if (frameFile.toString().equals(inspectFile.toString())) {
                                                MainWindow.lightCalibrationDetails[entry][10] = measuredChannelBackgrounds;
                                                break;
                                            }
                                        }
                                    }
                                    ConsolePanel.writeLine(frameLabel + " loaded frame " + frame + " of " + frameCount + " frames");
                                    ConsoleEvents.relay.fire("writeLineToConsoleString", 0, 0, frameLabel + " loaded frame " + frame + " of " + frameCount + " frames", null, 0, 0);
                                } catch (InterruptedException e) {
                                    setCancelled(true);
                                } catch (ExecutionException e) {
                                    ModuleErrorDialog.showModuleError(e, new String("GeneralImageLoader"));
                                    setCancelled(true);
                                } catch (CancellationException e) {
                                    setCancelled(true);
                                }
                                frameLoaders[frame - 1] = null;
                                frameLoadFutures[frame - 1] = null;
                            } else if (frame < frameCount) {
                                frameLoadFutures[frame] = AstroPixelProcessor.tertiaryExecutor.submit(frameLoaders[frame]);
                            }
                        } else if (frame != 1) {
                            try {
                                // Without read-ahead, int frames load strictly one after another.
                                if (frame <= frameCount) {
                                    frameLoadFutures[frame - 1] = AstroPixelProcessor.tertiaryExecutor.submit(frameLoaders[frame - 1]);
                                }
                                while (!frameLoadFutures[frame - 1].isDone()) {
                                    if (isCancelled()) {
                                        cleanupAfterCancel();
                                        return null;
                                    }
                                    Thread.sleep(1L);
                                }
                                baseResults = (Object[]) frameLoadFutures[frame - 1].get();
                                if (frameLoaders[frame - 1].isCalibrated()) {
                                    double[] measuredChannelBackgrounds = null;
                                    if (baseResults[42] != null) {
                                        measuredChannelBackgrounds = (double[]) baseResults[42];
                                    }
                                    File frameFile = frameLoaders[frame - 1].getImageFile();
                                    int entryCount = MainWindow.lightCalibrationDetails.length;
                                    for (int entry = 0; entry < entryCount; entry++) {
                                        File inspectFile = (File) MainWindow.lightCalibrationDetails[entry][0];
                                        if (frameFile.toString().equals(inspectFile.toString())) {
                                            MainWindow.lightCalibrationDetails[entry][10] = measuredChannelBackgrounds;
                                            break;
                                        }
                                    }
                                }
                                ConsolePanel.writeLine(frameLabel + " loaded frame " + frame + " of " + frameCount + " frames");
                                ConsoleEvents.relay.fire("writeLineToConsoleString", 0, 0, frameLabel + " loaded frame " + frame + " of " + frameCount + " frames", null, 0, 0);
                            } catch (InterruptedException e) {
                                setCancelled(true);
                            } catch (ExecutionException e) {
                                ModuleErrorDialog.showModuleError(e, new String("GeneralImageLoader"));
                                setCancelled(true);
                            } catch (CancellationException e) {
                                setCancelled(true);
                            }
                            frameLoaders[frame - 1] = null;
                            frameLoadFutures[frame - 1] = null;
                        }
                        if (localNormalization) {
                            // Star bounds for an int frame are read through getSampleFloat, like
                            // any other type.
                            centroidCoords[frame - 1] = computeStarBounds(baseResults);
                        }
                        if (isCancelled()) {
                            cleanupAfterCancel();
                            return null;
                        }
                        // One int plane buffer is reused for all channels and frames.
                        if (frame == 1) {
                            // The plane buffer is sized from the first frame. A larger frame
                            // overflows it and ends up in the dimension warning below.
                            rgbIntPixels = new int[pixelsPerChannel];
                        }
                        try {
                            for (int channel = 0; channel < channelCount; channel++) {
                                // The int loader is polled on itself and returns the filled plane.
                                IntChannelLoader channelLoader = new IntChannelLoader(channel, rgbIntPixels, baseResults);
                                executor.submit(channelLoader);
                                while (!channelLoader.isDone()) {
                                    try {
                                        Thread.sleep(1L);
                                    } catch (InterruptedException e) {
                                        channelLoader.cancel(true);
                                        setCancelled(true);
                                    }
                                }
                                try {
                                    // The filled int plane for this channel is written out before
                                    // the next channel is extracted into the same buffer.
                                    rgbIntPixels = (int[]) channelLoader.get();
                                } catch (InterruptedException | ExecutionException | CancellationException e) {
                                    setCancelled(true);
                                }
                                if (isCancelled()) {
                                    cleanupAfterCancel();
                                    return null;
                                }
                                // Planar layout: layer frame - 1, channel plane at channel ×
                                // pixelsPerChannel.
                                integrationFileMapper.writeInts(channel * pixelsPerChannel, rgbIntPixels.length, rgbIntPixels, frame - 1);
                                if (isCancelled()) {
                                    cleanupAfterCancel();
                                    return null;
                                }
                            }
                            ConsolePanel.writeLine(frameLabel + " wrote frame: " + frame + " to file mapper");
                            ConsoleEvents.relay.fire("writeLineToConsoleString", 0, 0, frameLabel + " wrote frame: " + frame + " to file mapper", null, 0, 0);
                            // Weights are skipped for a frame whose slot 10 is null, and always
                            // when hasWriteWarning is set.
                            if (frameWeights != null) {
                                short[] mappedWeights = (short[]) baseResults[10];
                                if (mappedWeights != null & !hasWriteWarning) {
                                    if (frame == 1) {
                                        stack = new short[pixelsPerChannel];
                                    }
                                    for (int channel = 0; channel < channelCount; channel++) {
                                        // The weight plane buffer is passed in and assigned back
                                        // for each channel.
                                        Future frameExtractorFuture = executor.submit(new ShortWeightLayerLoader(frameHeight, frameWidth, channelCount, channel, frame - 1, stack, frameWeights, mappedWeights));
                                        try {
                                            stack = (short[]) frameExtractorFuture.get();
                                        } catch (InterruptedException | CancellationException | ExecutionException e) {
                                            setCancelled(true);
                                        }
                                        if (isCancelled()) {
                                            cleanupAfterCancel();
                                            return null;
                                        }
                                        // Weights go to the same channel offset and layer as the
                                        // int pixels, so weight and pixel samples share positions.
                                        sharedBufferE.writeShorts(channel * pixelsPerChannel, stack.length, stack, frame - 1);
                                        if (isCancelled()) {
                                            cleanupAfterCancel();
                                            return null;
                                        }
                                    }
                                    ConsolePanel.writeLine(frameLabel + " wrote weights of frame: " + frame + " to file mapper");
                                    ConsoleEvents.relay.fire("writeLineToConsoleString", 0, 0, frameLabel + " wrote weights of frame: " + frame + " to file mapper", null, 0, 0);
                                }
                            }
                        } catch (ArrayIndexOutOfBoundsException e) {
                            String title = "Frames can't be integrated";
                            String text = "These frames don't have the same image dimensions," + System.lineSeparator()
                                    + "so these frames can't and shouldn't be integrated." + System.lineSeparator()
                                    + System.lineSeparator() + "APP will cancel this integration task...";
                            JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, text, title, JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.errorIcon);
                            setCancelled(true);
                        }
                        if (isCancelled()) {
                            cleanupAfterCancel();
                            return null;
                        }
                        // Example: frame 3 of 12 gives 3 / 12 × 24 + 1 = 7.
                        int loadProgress = (int) ((double) frame / frameCount * 24.0 + 1.0);
                        if (loadProgress != prevProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                            prevProgress = loadProgress;
                            progressListener.setProgress(loadProgress);
                        }
                        // The last frame's array is kept as the result container.
                        if (frame < frameCount) {
                            baseResults[1] = null;
                            baseResults = null;
                        }
                    }
                }
                // The int path sends 25 before its cancel check; the byte path checks first.
                int loadedProgress = 25;
                if (loadedProgress != prevProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                    prevProgress = loadedProgress;
                    progressListener.setProgress(loadedProgress);
                }
                if (isCancelled()) {
                    cleanupAfterCancel();
                    return null;
                }
                // Frees the earlier frame images before normalization.
                System.gc();
                if (localNormalization) {
                    integrationFileMapper.setReadBufferSize(pixelsPerChannel, false);
                    integrationFileMapper.setWriteBufferSize(pixelsPerChannel, false);
                    ConsoleEvents.relay.setStatus(frameLabel + " performing Local Normalization Correction " + lncLabel + "  on frames of integration" + projectionName + " ...");
                    ConsolePanel.writeLine(frameLabel + " " + lncLabel + ": starting Local Normalization Correction ...");
                    ConsoleEvents.relay.fire("writeLineToConsoleString", 0, 0, frameLabel + " " + lncLabel + ": starting Local Normalization Correction ...", null, 0, 0);
                    // The correction gets this frame's result array, the collected centroids and
                    // the frame mapper.
                    LocalNormalizationCorrectionTask lncW = new LocalNormalizationCorrectionTask(this, baseResults, centroidCoords, integrationFileMapper, lncLabel, lncWindowSize);
                    Future lncWFuture = AstroPixelProcessor.tertiaryExecutor.submit(lncW);
                    lncResults = null;
                    try {
                        lncResults = (Object[]) lncWFuture.get();
                    } catch (InterruptedException e) {
                        setCancelled(true);
                    } catch (ExecutionException e) {
                        ModuleErrorDialog.showModuleError(e, new String("LNCWorker"));
                        setCancelled(true);
                    } catch (CancellationException e) {
                        setCancelled(true);
                    }
                    if (isCancelled()) {
                        cleanupAfterCancel();
                        return null;
                    }
                }
                rejectionAnalysis = null;
                if (gammaCorrect) {
                    integrationFileMapper.setReadBufferSize(pixelsPerChannel, false);
                    integrationFileMapper.setWriteBufferSize(pixelsPerChannel, false);
                    ConsoleEvents.relay.setStatus(frameLabel + " analysing frames of integration" + projectionName + " for Local Normalization Correction");
                    // The analysis reads the mapper with the plane-size buffers set just above.
                    LncRejectionTask lncAT = new LncRejectionTask(this, baseResults, integrationFileMapper);
                    Future lncATFuture = AstroPixelProcessor.tertiaryExecutor.submit(lncAT);
                    try {
                        rejectionAnalysis = (Object[]) lncATFuture.get();
                    } catch (InterruptedException e) {
                        setCancelled(true);
                    } catch (ExecutionException e) {
                        ModuleErrorDialog.showModuleError(e, new String("LNCRejectionWorker"));
                        setCancelled(true);
                    } catch (CancellationException e) {
                        setCancelled(true);
                    }
                    if (isCancelled()) {
                        cleanupAfterCancel();
                        return null;
                    }
                    System.gc();
                }
                // The last frame image is dropped before the read buffers are allocated.
                baseResults[1] = null;
                // From here the int path integrates in blocks of pixelsBlock1Extra pixels.
                int threadedWritePixels = pixelsBlock1Extra;
                // Int frames are read into float rows, like every other data type.
                readBuffer = new float[frameCount][threadedWritePixels];
                weightReadBuffer = null;
                if (frameWeights != null) {
                    weightReadBuffer = new short[frameCount][threadedWritePixels];
                }
                frameWindow = new float[frameCount][threadedWritePixels];
                if (frameWeights != null) {
                    weightWindow = new short[frameCount][threadedWritePixels];
                }
                // One slot per (block, channel) read plus a spare block.
                readerFutures = new Future[(pixelsPerChannel / threadedWritePixels + 1) * channelCount];
                // Read numbering restarts at -1 for this path's loop.
                int backgroundStack = -1;
                if (isCancelled()) {
                    cleanupAfterCancel();
                    return null;
                }
                if (frameType.equals(AstroPixelProcessor.frameTypes[0])) {
                    ConsoleEvents.relay.setStatus(frameLabel + " integrating " + frameCount + " frames of integration" + projectionName + " ... ");
                }
                ConsolePanel.writeLineAndMarkStart(frameLabel + " starting actual integration...");
                ConsoleEvents.relay.fire("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, frameLabel + " starting actual integration...", null, 0, 0);
                LocalNormalizationCorrector iNC = new LocalNormalizationCorrector();
                iNC.setup(rejectionAnalysis, doubleFactors, doubleWeights);
                int done = 0;
                int blockOffset = 0;
                int blockChannel = 0;
                // Block-size mapper buffers are set before the first block read is queued.
                integrationFileMapper.setReadBufferSize(threadedWritePixels, false);
                // The int path sets block-size buffers only after the corrector is created, just
                // before the first read.
                integrationFileMapper.setWriteBufferSize(threadedWritePixels, false);
                if (frameWeights != null & !hasWriteWarning) {
                    sharedBufferE.setReadBufferSize(threadedWritePixels, true);
                    sharedBufferE.setWriteBufferSize(threadedWritePixels, true);
                }
                // Without drizzle the int result keeps its type; with drizzle it becomes float.
                if (!hasDrizzle) {
                    // Interleaved int result covering every sample of the frame, wrapped as
                    // TYPE_INT at the end.
                    int[] resultInts = new int[samplesPerFrame];
                    float[] floats = null;
                    for (int pixel = 0; pixel < pixelsPerChannel; pixel += threadedWritePixels) {
                        int endCurrentPixel = pixel + threadedWritePixels;
                        if (pixelsPerChannel - pixel < threadedWritePixels) {
                            endCurrentPixel = pixelsPerChannel;
                        }
                        ConsolePanel.replaceLastLine(frameLabel + " integrating pixels " + (pixel + 1) + " to " + endCurrentPixel + " of " + pixelsPerChannel);
                        ConsoleEvents.relay.fire("replaceLastLineOfConsoleString", 0, 0, frameLabel + " integrating pixels " + (pixel + 1) + " to " + endCurrentPixel + " of " + pixelsPerChannel, null, 0, 0);
                        for (int channel = 0; channel < channelCount; channel++) {
                            backgroundStack++;
                            if (isCancelled()) {
                                cleanupAfterCancel();
                                return null;
                            }
                            // Same read-ahead as the byte path: own read first, then only the next
                            // one.
                            if (backgroundStack == 0) {
                                // Same read-ahead chain as the byte path, queued on the one-thread
                                // executor.
                                readerFutures[backgroundStack] = executor.submit(new RowTileTask(this, pixel, channel, threadedWritePixels, hasWriteWarning, dataType, readBuffer, weightReadBuffer, frameWeights, integrationFileMapper, sharedBufferE));
                                if (channel + 1 < channelCount) {
                                    readerFutures[backgroundStack + 1] = executor.submit(new RowTileTask(this, pixel, channel + 1, threadedWritePixels, hasWriteWarning, dataType, readBuffer, weightReadBuffer, frameWeights, integrationFileMapper, sharedBufferE));
                                } else if (pixel + threadedWritePixels < pixelsPerChannel) {
                                    readerFutures[backgroundStack + 1] = executor.submit(new RowTileTask(this, pixel + threadedWritePixels, 0, threadedWritePixels, hasWriteWarning, dataType, readBuffer, weightReadBuffer, frameWeights, integrationFileMapper, sharedBufferE));
                                }
                            } else if (channel + 1 < channelCount) {
                                readerFutures[backgroundStack + 1] = executor.submit(new RowTileTask(this, pixel, channel + 1, threadedWritePixels, hasWriteWarning, dataType, readBuffer, weightReadBuffer, frameWeights, integrationFileMapper, sharedBufferE));
                            } else if (pixel + threadedWritePixels < pixelsPerChannel) {
                                readerFutures[backgroundStack + 1] = executor.submit(new RowTileTask(this, pixel + threadedWritePixels, 0, threadedWritePixels, hasWriteWarning, dataType, readBuffer, weightReadBuffer, frameWeights, integrationFileMapper, sharedBufferE));
                            }
                            try {
                                int[] readCounts = (int[]) readerFutures[backgroundStack].get();
                                done = readCounts[0];
                                blockOffset = readCounts[1];
                                blockChannel = readCounts[2];
                            } catch (InterruptedException e) {
                                setCancelled(true);
                            } catch (ExecutionException e) {
                                ModuleErrorDialog.showModuleError(e, "FloatPixelReader");
                                setCancelled(true);
                            }
                            readerFutures[backgroundStack] = null;
                            if (isCancelled()) {
                                cleanupAfterCancel();
                                return null;
                            }
                            for (int frameRow = 0; frameRow < frameCount; frameRow++) {
                                System.arraycopy(readBuffer[frameRow], 0, frameWindow[frameRow], 0, done);
                                if (frameWeights != null) {
                                    System.arraycopy(weightReadBuffer[frameRow], 0, weightWindow[frameRow], 0, done);
                                }
                            }
                            // Cleared before the calculators are submitted, as in the byte path.
                            readerBusy = false;
                            for (int thread = 0; thread < threadLimit; thread++) {
                                calculatorFutures[thread] = AstroPixelProcessor.tertiaryExecutor.submit(new BlockNormalizationTask(this, thread, pixelsBlock1, blockChannel, blockOffset, frameWindow, weightWindow, iNC,
                                        blockSorters[thread], keyValueSorters[thread], tripleSorters[thread], frameCount));
                            }
                            // Progress aims at the middle of the current (block, channel) step,
                            // between 25 and 95.
                            double multiple = channelFraction * (done * pixelFraction);
                            progress = (int) ((0.5 * multiple + channel * multiple + pixel * pixelFraction) * 70.0 + 25.0);
                            int currentProgress = progress;
                            if (currentProgress != prevProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                                prevProgress = currentProgress;
                                progressListener.setProgress(currentProgress);
                            }
                            for (int thread = 0; thread < threadLimit; thread++) {
                                try {
                                    floats = (float[]) calculatorFutures[thread].get();
                                } catch (InterruptedException e) {
                                    setCancelled(true);
                                } catch (ExecutionException e) {
                                    ModuleErrorDialog.showModuleError(e, "FloatPixelCalculator");
                                    setCancelled(true);
                                }
                                calculatorFutures[thread] = null;
                                if (isCancelled()) {
                                    cleanupAfterCancel();
                                    return null;
                                }
                                int pixelblockstartposition = thread * pixelsBlock1;
                                int globalpixelstartposition = pixel + pixelblockstartposition;
                                int pixelblockchunklength = pixelsBlock1;
                                int globalpixelendposition = globalpixelstartposition + pixelblockchunklength - 1;
                                int planePixels = samplesPerFrame / channelCount;
                                // Clips the last block's threads to the plane; threads past the
                                // end write nothing.
                                if (globalpixelendposition >= planePixels) {
                                    // Example: a 1,000,000-pixel plane with 8 threads gives blocks
                                    // of 983,040 pixels, 122,880 per thread. In the second block
                                    // thread 0 keeps the last 16,960 pixels and threads 1 to 7
                                    // keep none.
                                    pixelblockchunklength = planePixels - globalpixelstartposition;
                                }
                                for (int pix = 0; pix < pixelblockchunklength; pix++) {
                                    // Truncated toward zero into the interleaved int result.
                                    resultInts[channel + (globalpixelstartposition + pix) * channelCount] = (int) floats[pix];
                                    if (createRejectionMap) {
                                        int imagecoordinate = channel + (pixelblockstartposition + pix) * channelCount;
                                        // The rejection map uses the same byte clamp on every data
                                        // path.
                                        diskBytes[imagecoordinate] = clampToByte(floats[pixelsBlock1 + pix]);
                                        if (createWeightMap) {
                                            diskBytes2[imagecoordinate] = scaleToByte(floats[pixelsBlock2 + pix]);
                                            if (antiAlias) {
                                                diskDoubles[imagecoordinate] = floats[pixelsBlock3 + pix];
                                            }
                                        } else if (antiAlias) {
                                            diskDoubles[imagecoordinate] = floats[pixelsBlock2 + pix];
                                        }
                                    } else if (createWeightMap) {
                                        int imagecoordinate = channel + (pixelblockstartposition + pix) * channelCount;
                                        diskBytes2[imagecoordinate] = scaleToByte(floats[pixelsBlock1 + pix]);
                                        if (antiAlias) {
                                            diskDoubles[imagecoordinate] = floats[pixelsBlock2 + pix];
                                        }
                                    } else if (antiAlias) {
                                        diskDoubles[channel + (pixelblockstartposition + pix) * channelCount] = floats[pixelsBlock1 + pix];
                                    }
                                }
                            }
                        }
                        // Maps are flushed once per block at offset pixel × channelCount.
                        if (createRejectionMap | createWeightMap | antiAlias) {
                            // One map write per block, after every channel of that block has
                            // filled the buffers.
                            int mapOffset = pixel * channelCount;
                            if (createRejectionMap) {
                                rejectionFileMapper.writeBytes(mapOffset, diskBytes.length, diskBytes, 0);
                            }
                            if (createWeightMap) {
                                sharedBufferB.writeBytes(mapOffset, diskBytes2.length, diskBytes2, 0);
                            }
                            if (antiAlias) {
                                normalizationFileMapper.writeFloats(mapOffset, diskDoubles.length, diskDoubles, 0);
                            }
                        }
                    }
                    readBuffer = null;
                    weightReadBuffer = null;
                    frameWindow = null;
                    weightWindow = null;
                    ConsolePanel.writeLine(frameLabel + " constructing integration result");
                    ConsoleEvents.relay.fire("writeLineToConsoleString", 0, 0, frameLabel + " constructing integration result", null, 0, 0);
                    // The raster wraps resultInts directly.
                    DataBufferInt dataBuffer = new DataBufferInt(resultInts, samplesPerFrame);
                    WritableRaster r = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_INT, frameWidth, frameHeight,
                            channelCount, frameWidth * channelCount, bandIndices), dataBuffer, null);
                    ComponentColorModel resultModel = new ComponentColorModel(colorSpace, hasAlpha, alphaPremultiplied, transparency,
                            r.getDataBuffer().getDataType());
                    // Slot 1 now holds a TYPE_INT image with the original band layout.
                    baseResults[1] = new BufferedImage(resultModel, r, false, new Properties());
                    baseResults[27] = lncResults;
                } else {
                    // Drizzled int data is kept as unscaled float.
                    float[] resultFloats = new float[samplesPerFrame];
                    // Each calculator's row is read straight into resultFloats without scaling.
                    float[] floats = null;
                    for (int pixel = 0; pixel < pixelsPerChannel; pixel += threadedWritePixels) {
                        int endCurrentPixel = pixel + threadedWritePixels;
                        if (pixelsPerChannel - pixel < threadedWritePixels) {
                            endCurrentPixel = pixelsPerChannel;
                        }
                        ConsolePanel.replaceLastLine(frameLabel + " integrating pixels " + (pixel + 1) + " to " + endCurrentPixel + " of " + pixelsPerChannel);
                        ConsoleEvents.relay.fire("replaceLastLineOfConsoleString", 0, 0, frameLabel + " integrating pixels " + (pixel + 1) + " to " + endCurrentPixel + " of " + pixelsPerChannel, null, 0, 0);
                        for (int channel = 0; channel < channelCount; channel++) {
                            backgroundStack++;
                            if (isCancelled()) {
                                cleanupAfterCancel();
                                return null;
                            }
                            if (backgroundStack == 0) {
                                readerFutures[backgroundStack] = executor.submit(new RowTileTask(this, pixel, channel, threadedWritePixels, hasWriteWarning, dataType, readBuffer, weightReadBuffer, frameWeights, integrationFileMapper, sharedBufferE));
                                if (channel + 1 < channelCount) {
                                    readerFutures[backgroundStack + 1] = executor.submit(new RowTileTask(this, pixel, channel + 1, threadedWritePixels, hasWriteWarning, dataType, readBuffer, weightReadBuffer, frameWeights, integrationFileMapper, sharedBufferE));
                                } else if (pixel + threadedWritePixels < pixelsPerChannel) {
                                    readerFutures[backgroundStack + 1] = executor.submit(new RowTileTask(this, pixel + threadedWritePixels, 0, threadedWritePixels, hasWriteWarning, dataType, readBuffer, weightReadBuffer, frameWeights, integrationFileMapper, sharedBufferE));
                                }
                            } else if (channel + 1 < channelCount) {
                                readerFutures[backgroundStack + 1] = executor.submit(new RowTileTask(this, pixel, channel + 1, threadedWritePixels, hasWriteWarning, dataType, readBuffer, weightReadBuffer, frameWeights, integrationFileMapper, sharedBufferE));
                            } else if (pixel + threadedWritePixels < pixelsPerChannel) {
                                readerFutures[backgroundStack + 1] = executor.submit(new RowTileTask(this, pixel + threadedWritePixels, 0, threadedWritePixels, hasWriteWarning, dataType, readBuffer, weightReadBuffer, frameWeights, integrationFileMapper, sharedBufferE));
                            }
                            try {
                                int[] readCounts = (int[]) readerFutures[backgroundStack].get();
                                done = readCounts[0];
                                blockOffset = readCounts[1];
                                blockChannel = readCounts[2];
                            } catch (InterruptedException e) {
                                setCancelled(true);
                            } catch (ExecutionException e) {
                                ModuleErrorDialog.showModuleError(e, "FloatPixelReader");
                                setCancelled(true);
                            } catch (CancellationException e) {
                                setCancelled(true);
                            }
                            readerFutures[backgroundStack] = null;
                            if (isCancelled()) {
                                cleanupAfterCancel();
                                return null;
                            }
                            for (int frameRow = 0; frameRow < frameCount; frameRow++) {
                                System.arraycopy(readBuffer[frameRow], 0, frameWindow[frameRow], 0, done);
                                if (frameWeights != null) {
                                    System.arraycopy(weightReadBuffer[frameRow], 0, weightWindow[frameRow], 0, done);
                                }
                            }
                            readerBusy = false;
                            for (int thread = 0; thread < threadLimit; thread++) {
                                calculatorFutures[thread] = AstroPixelProcessor.tertiaryExecutor.submit(new BlockNormalizationTask(this, thread, pixelsBlock1, blockChannel, blockOffset, frameWindow, weightWindow, iNC,
                                        blockSorters[thread], keyValueSorters[thread], tripleSorters[thread], frameCount));
                            }
                            double multiple = channelFraction * (done * pixelFraction);
                            progress = (int) ((0.5 * multiple + channel * multiple + pixel * pixelFraction) * 70.0 + 25.0);
                            int currentProgress = progress;
                            if (currentProgress != prevProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                                prevProgress = currentProgress;
                                progressListener.setProgress(currentProgress);
                            }
                            for (int thread = 0; thread < threadLimit; thread++) {
                                try {
                                    floats = (float[]) calculatorFutures[thread].get();
                                } catch (InterruptedException e) {
                                    setCancelled(true);
                                } catch (ExecutionException e) {
                                    ModuleErrorDialog.showModuleError(e, "FloatPixelCalculator");
                                    setCancelled(true);
                                }
                                calculatorFutures[thread] = null;
                                if (isCancelled()) {
                                    cleanupAfterCancel();
                                    return null;
                                }
                                int pixelblockstartposition = thread * pixelsBlock1;
                                int globalpixelstartposition = pixel + pixelblockstartposition;
                                int pixelblockchunklength = pixelsBlock1;
                                int globalpixelendposition = globalpixelstartposition + pixelblockchunklength - 1;
                                int planePixels = samplesPerFrame / channelCount;
                                if (globalpixelendposition >= planePixels) {
                                    pixelblockchunklength = planePixels - globalpixelstartposition;
                                }
                                for (int pix = 0; pix < pixelblockchunklength; pix++) {
                                    // Unscaled float result, interleaved as in the other paths.
                                    resultFloats[channel + (globalpixelstartposition + pix) * channelCount] = floats[pix];
                                    if (createRejectionMap) {
                                        int imagecoordinate = channel + (pixelblockstartposition + pix) * channelCount;
                                        diskBytes[imagecoordinate] = clampToByte(floats[pixelsBlock1 + pix]);
                                        if (createWeightMap) {
                                            diskBytes2[imagecoordinate] = scaleToByte(floats[pixelsBlock2 + pix]);
                                            if (antiAlias) {
                                                diskDoubles[imagecoordinate] = floats[pixelsBlock3 + pix];
                                            }
                                        } else if (antiAlias) {
                                            diskDoubles[imagecoordinate] = floats[pixelsBlock2 + pix];
                                        }
                                    } else if (createWeightMap) {
                                        int imagecoordinate = channel + (pixelblockstartposition + pix) * channelCount;
                                        diskBytes2[imagecoordinate] = scaleToByte(floats[pixelsBlock1 + pix]);
                                        if (antiAlias) {
                                            diskDoubles[imagecoordinate] = floats[pixelsBlock2 + pix];
                                        }
                                    } else if (antiAlias) {
                                        diskDoubles[channel + (pixelblockstartposition + pix) * channelCount] = floats[pixelsBlock1 + pix];
                                    }
                                }
                            }
                        }
                        if (createRejectionMap | createWeightMap | antiAlias) {
                            int mapOffset = pixel * channelCount;
                            if (createRejectionMap) {
                                rejectionFileMapper.writeBytes(mapOffset, diskBytes.length, diskBytes, 0);
                            }
                            if (createWeightMap) {
                                sharedBufferB.writeBytes(mapOffset, diskBytes2.length, diskBytes2, 0);
                            }
                            if (antiAlias) {
                                normalizationFileMapper.writeFloats(mapOffset, diskDoubles.length, diskDoubles, 0);
                            }
                        }
                    }
                    readBuffer = null;
                    weightReadBuffer = null;
                    frameWindow = null;
                    weightWindow = null;
                    ConsolePanel.writeLine(frameLabel + " constructing integration result");
                    ConsoleEvents.relay.fire("writeLineToConsoleString", 0, 0, frameLabel + " constructing integration result", null, 0, 0);
                    // The float raster wraps resultFloats directly.
                    DataBufferFloat dataBuffer = new DataBufferFloat(resultFloats, samplesPerFrame);
                    WritableRaster r = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, frameWidth, frameHeight,
                            channelCount, frameWidth * channelCount, bandIndices), dataBuffer, null);
                    ComponentColorModel resultModel = new ComponentColorModel(colorSpace, hasAlpha, alphaPremultiplied, transparency,
                            r.getDataBuffer().getDataType());
                    // Drizzled int data is returned as a float image rather than int.
                    baseResults[1] = new BufferedImage(resultModel, r, false, new Properties());
                    baseResults[27] = lncResults;
                }
                // Per-thread scratch and the corrector are released after the result is built.
                iNC.reset();
                // The scratch rows are released once the drizzle or non-drizzle result is built.
                pixelBlock = null;
                seedsBlock1 = null;
                seedsBlock2 = null;
                seedsBlock3 = null;
                seedsBlock4 = null;
                seedsBlock5 = null;
                outputBlock = null;
                // Clears the interrupt flag as it tests it.
                if (Thread.interrupted()) {
                    cleanupAfterCancel();
                    return null;
                }
                int finalProgress = 98;
                if (finalProgress != prevProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                    progressListener.setProgress(finalProgress);
                }
            } else if (dataType == DataBuffer.TYPE_FLOAT | dataType == DataBuffer.TYPE_DOUBLE) {
                // Float and double data (the mapper stores both as floats): the result is always
                // float, with no drizzle distinction.
                calculatorFutures = new Future[threadLimit];
                // Float and double frames get the same sorter setup as the other paths.
                blockSorters = new FloatBlockSort[threadLimit];
                keyValueSorters = new KeyValueCombinedHistogramSorter[threadLimit];
                tripleSorters = new TripleArrayCombinedHistogramSorter[threadLimit];
                pixelBlock = new float[threadLimit][frameCount];
                seedsBlock3 = new float[threadLimit][frameCount];
                seedsBlock4 = new float[threadLimit][frameCount];
                if (dithered) {
                    sortKeys = new float[threadLimit][frameCount];
                    sortValues = new float[threadLimit][frameCount];
                    sortWeights = new float[threadLimit][frameCount];
                    for (int threadCounter = 0; threadCounter < threadLimit; threadCounter++) {
                        keyValueSorters[threadCounter] = new KeyValueCombinedHistogramSorter(frameCount, sortKeys[threadCounter], sortValues[threadCounter]);
                        tripleSorters[threadCounter] = new TripleArrayCombinedHistogramSorter(frameCount, sortKeys[threadCounter], sortValues[threadCounter], sortWeights[threadCounter]);
                    }
                    seedsBlock1 = new float[threadLimit][frameCount];
                    seedsBlock2 = new float[threadLimit][frameCount];
                    seedsBlock5 = new float[threadLimit][4];
                } else {
                    sortKeys = new float[threadLimit][frameCount];
                    for (int threadCounter = 0; threadCounter < threadLimit; threadCounter++) {
                        blockSorters[threadCounter] = new FloatBlockSort(frameCount, sortKeys[threadCounter]);
                    }
                    seedsBlock5 = new float[threadLimit][3];
                }
                // Same slot rule as the byte path.
                if (!createRejectionMap) {
                    // Output rows follow the same slot count as the byte path.
                    if (dithered) {
                        if (!createWeightMap) {
                            if (!antiAlias) {
                                outputBlock = new float[threadLimit][pixelsBlock1];
                            } else {
                                outputBlock = new float[threadLimit][pixelsBlock2];
                            }
                        } else if (!antiAlias) {
                            outputBlock = new float[threadLimit][pixelsBlock2];
                        } else {
                            outputBlock = new float[threadLimit][pixelsBlock3];
                        }
                    } else if (!antiAlias) {
                        outputBlock = new float[threadLimit][pixelsBlock1];
                    } else {
                        outputBlock = new float[threadLimit][pixelsBlock2];
                    }
                } else if (dithered) {
                    if (!createWeightMap) {
                        if (!antiAlias) {
                            outputBlock = new float[threadLimit][pixelsBlock2];
                        } else {
                            outputBlock = new float[threadLimit][pixelsBlock3];
                        }
                    } else if (!antiAlias) {
                        outputBlock = new float[threadLimit][pixelsBlock3];
                    } else {
                        outputBlock = new float[threadLimit][pixelsBlock4];
                    }
                } else if (!antiAlias) {
                    outputBlock = new float[threadLimit][pixelsBlock2];
                } else {
                    outputBlock = new float[threadLimit][pixelsBlock3];
                }
                // The float branch sets plane-size buffers after the rows, as the int branch does.
                integrationFileMapper.setReadBufferSize(pixelsPerChannel, false);
                integrationFileMapper.setWriteBufferSize(pixelsPerChannel, false);
                if (frameWeights != null & !hasWriteWarning) {
                    sharedBufferE.setReadBufferSize(pixelsPerChannel, true);
                    sharedBufferE.setWriteBufferSize(pixelsPerChannel, true);
                }
                // Frames are loaded and written only when frameInfo is absent.
                if (frameInfo == null) {
                    // frameFloats is one reusable float plane, and stack is the weight plane.
                    float[] frameFloats = null;
                    short[] stack = null;
                    for (; frame <= frameCount; frame++) {
                        // Read-ahead depth as chosen from bufferBytes.
                        if (loadFourFrames != 0) {
                            if (frame != 1) {
                                // Four-frame read-ahead, identical to the byte and int paths.
                                if (frame + 2 < frameCount) {
                                    frameLoadFutures[frame + 2] = AstroPixelProcessor.tertiaryExecutor.submit(frameLoaders[frame + 2]);
                                }
                                try {
                                    while (!frameLoadFutures[frame - 1].isDone()) {
                                        if (isCancelled()) {
                                            cleanupAfterCancel();
                                            return null;
                                        }
                                        Thread.sleep(1L);
                                    }
                                    baseResults = (Object[]) frameLoadFutures[frame - 1].get();
                                    if (frameLoaders[frame - 1].isCalibrated()) {
                                        double[] measuredChannelBackgrounds = null;
                                        if (baseResults[42] != null) {
                                            measuredChannelBackgrounds = (double[]) baseResults[42];
                                        }
                                        File frameFile = frameLoaders[frame - 1].getImageFile();
                                        int entryCount = MainWindow.lightCalibrationDetails.length;
                                        for (int entry = 0; entry < entryCount; entry++) {
                                            File inspectFile = (File) MainWindow.lightCalibrationDetails[entry][0];
                                            if (frameFile.toString().equals(inspectFile.toString())) {
                                                MainWindow.lightCalibrationDetails[entry][10] = measuredChannelBackgrounds;
                                                break;
                                            }
                                        }
                                    }
                                    ConsolePanel.writeLine(frameLabel + " loaded frame " + frame + " of " + frameCount + " frames");
                                    ConsoleEvents.relay.fire("writeLineToConsoleString", 0, 0, frameLabel + " loaded frame " + frame + " of " + frameCount + " frames", null, 0, 0);
                                } catch (InterruptedException e) {
                                    setCancelled(true);
                                } catch (ExecutionException e) {
                                    ModuleErrorDialog.showModuleError(e, new String("GeneralImageLoader"));
                                    setCancelled(true);
                                } catch (CancellationException e) {
                                    setCancelled(true);
                                }
                                frameLoaders[frame - 1] = null;
                                frameLoadFutures[frame - 1] = null;
                            } else {
                                if (frame < frameCount) {
                                    frameLoadFutures[frame] = AstroPixelProcessor.tertiaryExecutor.submit(frameLoaders[frame]);
                                }
                                if (frame + 1 < frameCount) {
                                    frameLoadFutures[frame + 1] = AstroPixelProcessor.tertiaryExecutor.submit(frameLoaders[frame + 1]);
                                }
                                if (frame + 2 < frameCount) {
                                    frameLoadFutures[frame + 2] = AstroPixelProcessor.tertiaryExecutor.submit(frameLoaders[frame + 2]);
                                }
                            }
                        } else if (loadTwoFrames != 0) {
                            if (frame != 1) {
                                if (frame < frameCount) {
                                    frameLoadFutures[frame] = AstroPixelProcessor.tertiaryExecutor.submit(frameLoaders[frame]);
                                }
                                try {
                                    while (!frameLoadFutures[frame - 1].isDone()) {
                                        if (isCancelled()) {
                                            cleanupAfterCancel();
                                            return null;
                                        }
                                        Thread.sleep(1L);
                                    }
                                    baseResults = (Object[]) frameLoadFutures[frame - 1].get();
                                    if (frameLoaders[frame - 1].isCalibrated()) {
                                        double[] measuredChannelBackgrounds = null;
                                        if (baseResults[42] != null) {
                                            measuredChannelBackgrounds = (double[]) baseResults[42];
                                        }
                                        File frameFile = frameLoaders[frame - 1].getImageFile();
                                        int entryCount = MainWindow.lightCalibrationDetails.length;
                                        for (int entry = 0; entry < entryCount; entry++) {
                                            File inspectFile = (File) MainWindow.lightCalibrationDetails[entry][0];
                                            if (frameFile.toString().equals(inspectFile.toString())) {
                                                MainWindow.lightCalibrationDetails[entry][10] = measuredChannelBackgrounds;
                                                break;
                                            }
                                        }
                                    }
                                    ConsolePanel.writeLine(frameLabel + " loaded frame " + frame + " of " + frameCount + " frames");
                                    ConsoleEvents.relay.fire("writeLineToConsoleString", 0, 0, frameLabel + " loaded frame " + frame + " of " + frameCount + " frames", null, 0, 0);
                                } catch (InterruptedException e) {
                                    setCancelled(true);
                                } catch (ExecutionException e) {
                                    ModuleErrorDialog.showModuleError(e, new String("GeneralImageLoader"));
                                    setCancelled(true);
                                } catch (CancellationException e) {
                                    setCancelled(true);
                                }
                                frameLoaders[frame - 1] = null;
                                frameLoadFutures[frame - 1] = null;
                            } else if (frame < frameCount) {
                                frameLoadFutures[frame] = AstroPixelProcessor.tertiaryExecutor.submit(frameLoaders[frame]);
                            }
                        } else if (frame != 1) {
                            try {
                                if (frame <= frameCount) {
                                    frameLoadFutures[frame - 1] = AstroPixelProcessor.tertiaryExecutor.submit(frameLoaders[frame - 1]);
                                }
                                while (!frameLoadFutures[frame - 1].isDone()) {
                                    if (isCancelled()) {
                                        cleanupAfterCancel();
                                        return null;
                                    }
                                    Thread.sleep(1L);
                                }
                                baseResults = (Object[]) frameLoadFutures[frame - 1].get();
                                if (frameLoaders[frame - 1].isCalibrated()) {
                                    double[] measuredChannelBackgrounds = null;
                                    if (baseResults[42] != null) {
                                        measuredChannelBackgrounds = (double[]) baseResults[42];
                                    }
                                    File frameFile = frameLoaders[frame - 1].getImageFile();
                                    int entryCount = MainWindow.lightCalibrationDetails.length;
                                    for (int entry = 0; entry < entryCount; entry++) {
                                        File inspectFile = (File) MainWindow.lightCalibrationDetails[entry][0];
                                        if (frameFile.toString().equals(inspectFile.toString())) {
                                            MainWindow.lightCalibrationDetails[entry][10] = measuredChannelBackgrounds;
                                            break;
                                        }
                                    }
                                }
                                ConsolePanel.writeLine(frameLabel + " loaded frame " + frame + " of " + frameCount + " frames");
                                ConsoleEvents.relay.fire("writeLineToConsoleString", 0, 0, frameLabel + " loaded frame " + frame + " of " + frameCount + " frames", null, 0, 0);
                            } catch (InterruptedException e) {
                                setCancelled(true);
                            } catch (ExecutionException e) {
                                ModuleErrorDialog.showModuleError(e, new String("GeneralImageLoader"));
                                setCancelled(true);
                            } catch (CancellationException e) {
                                setCancelled(true);
                            }
                            frameLoaders[frame - 1] = null;
                            frameLoadFutures[frame - 1] = null;
                        }
                        // Star bounds are taken while this frame's image is still held.
                        if (localNormalization) {
                            // Star bounds are taken before the frame's channels are copied out.
                            centroidCoords[frame - 1] = computeStarBounds(baseResults);
                        }
                        if (isCancelled()) {
                            cleanupAfterCancel();
                            return null;
                        }
                        // One float plane buffer is reused for all channels and frames.
                        if (frame == 1) {
                            // Allocated once from the first frame's plane size.
                            frameFloats = new float[pixelsPerChannel];
                        }
                        try {
                            for (int channel = 0; channel < channelCount; channel++) {
                                // the loader fills frameFloats in place
                                Future channelFuture = executor.submit(new FloatChannelLoader(channel, frameFloats, baseResults));
                                // This path signals failure through the thread's interrupt flag
                                // instead of setCancelled. Interrupted and cancelled waits restore
                                // the flag, and the isInterrupted check below cancels the channel
                                // task and ends the run.
                                try {
                                    // get() blocks until the channel has been copied. Its return
                                    // value is not used.
                                    channelFuture.get();
                                } catch (InterruptedException | CancellationException e) {
                                    Thread.currentThread().interrupt();
                                } catch (ExecutionException e) {
                                    ModuleErrorDialog.showModuleError(e, "LoadImageChannelToOneDFloatArray");
                                    Thread.currentThread().interrupt();
                                }
                                if (Thread.currentThread().isInterrupted()) {
                                    // cancel(true) on a finished future has no effect, so this
                                    // only stops a channel task still running.
                                    channelFuture.cancel(true);
                                    cleanupAfterCancel();
                                    return null;
                                }
                                // Planar layout: layer frame - 1, channel plane at channel ×
                                // pixelsPerChannel.
                                integrationFileMapper.writeFloats(channel * pixelsPerChannel, frameFloats.length, frameFloats, frame - 1);
                                // The flag is checked again after each write, as on the other
                                // paths.
                                if (isCancelled()) {
                                    cleanupAfterCancel();
                                    return null;
                                }
                            }
                            ConsolePanel.writeLine(frameLabel + " wrote frame: " + frame + " to file mapper");
                            ConsoleEvents.relay.fire("writeLineToConsoleString", 0, 0, frameLabel + " wrote frame: " + frame + " to file mapper", null, 0, 0);
                            // Weights are written only when this frame has them and
                            // hasWriteWarning is false.
                            if (frameWeights != null) {
                                // Weights for float frames use the same short weight layer as the
                                // other paths.
                                short[] mappedWeights = (short[]) baseResults[10];
                                if (mappedWeights != null & !hasWriteWarning) {
                                    if (frame == 1) {
                                        stack = new short[pixelsPerChannel];
                                    }
                                    for (int channel = 0; channel < channelCount; channel++) {
                                        Future frameExtractorFuture = executor.submit(new ShortWeightLayerLoader(frameHeight, frameWidth, channelCount, channel, frame - 1, stack, frameWeights, mappedWeights));
                                        try {
                                            stack = (short[]) frameExtractorFuture.get();
                                        } catch (InterruptedException | CancellationException | ExecutionException e) {
                                            setCancelled(true);
                                        }
                                        if (isCancelled()) {
                                            cleanupAfterCancel();
                                            return null;
                                        }
                                        sharedBufferE.writeShorts(channel * pixelsPerChannel, stack.length, stack, frame - 1);
                                        if (isCancelled()) {
                                            cleanupAfterCancel();
                                            return null;
                                        }
                                    }
                                    ConsolePanel.writeLine(frameLabel + " wrote weights of frame: " + frame + " to file mapper");
                                    ConsoleEvents.relay.fire("writeLineToConsoleString", 0, 0, frameLabel + " wrote weights of frame: " + frame + " to file mapper", null, 0, 0);
                                }
                            }
                        } catch (ArrayIndexOutOfBoundsException e) {
                            String title = "Frames can't be integrated";
                            String text = "These frames don't have the same image dimensions," + System.lineSeparator()
                                    + "so these frames can't and shouldn't be integrated." + System.lineSeparator()
                                    + System.lineSeparator() + "APP will cancel this integration task...";
                            JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, text, title, JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.errorIcon);
                            setCancelled(true);
                        }
                        if (isCancelled()) {
                            cleanupAfterCancel();
                            return null;
                        }
                        int loadProgress = (int) ((double) frame / frameCount * 24.0 + 1.0);
                        if (loadProgress != prevProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                            prevProgress = loadProgress;
                            progressListener.setProgress(loadProgress);
                        }
                        // The last frame's array is kept as the result container.
                        if (frame < frameCount) {
                            // The earlier frame arrays are released as the loop moves on.
                            baseResults[1] = null;
                            baseResults = null;
                        }
                    }
                }
                int loadedProgress = 25;
                if (loadedProgress != prevProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                    prevProgress = loadedProgress;
                    progressListener.setProgress(loadedProgress);
                }
                if (isCancelled()) {
                    cleanupAfterCancel();
                    return null;
                }
                System.gc();
                // Normalization runs on whole planes, so the buffers are back at plane size.
                if (localNormalization) {
                    // Local normalization on float data uses the same task and arguments as the
                    // other paths.
                    integrationFileMapper.setReadBufferSize(pixelsPerChannel, false);
                    integrationFileMapper.setWriteBufferSize(pixelsPerChannel, false);
                    ConsoleEvents.relay.setStatus(frameLabel + " performing Local Normalization Correction " + lncLabel + "  on frames of integration" + projectionName + " ...");
                    ConsolePanel.writeLine(frameLabel + " " + lncLabel + ": starting Local Normalization Correction ...");
                    ConsoleEvents.relay.fire("writeLineToConsoleString", 0, 0, frameLabel + " " + lncLabel + ": starting Local Normalization Correction ...", null, 0, 0);
                    LocalNormalizationCorrectionTask lncW = new LocalNormalizationCorrectionTask(this, baseResults, centroidCoords, integrationFileMapper, lncLabel, lncWindowSize);
                    Future lncWFuture = AstroPixelProcessor.tertiaryExecutor.submit(lncW);
                    lncResults = null;
                    try {
                        lncResults = (Object[]) lncWFuture.get();
                    } catch (InterruptedException | CancellationException e) {
                        setCancelled(true);
                    } catch (ExecutionException e) {
                        ModuleErrorDialog.showModuleError(e, "LNCWorker");
                        setCancelled(true);
                    }
                    if (isCancelled()) {
                        cleanupAfterCancel();
                        return null;
                    }
                }
                rejectionAnalysis = null;
                if (gammaCorrect) {
                    integrationFileMapper.setReadBufferSize(pixelsPerChannel, false);
                    integrationFileMapper.setWriteBufferSize(pixelsPerChannel, false);
                    ConsoleEvents.relay.setStatus(frameLabel + " analysing frames of integration" + projectionName + " for Local Normalization Correction");
                    LncRejectionTask lncAT = new LncRejectionTask(this, baseResults, integrationFileMapper);
                    Future lncATFuture = AstroPixelProcessor.tertiaryExecutor.submit(lncAT);
                    try {
                        rejectionAnalysis = (Object[]) lncATFuture.get();
                    } catch (InterruptedException | CancellationException e) {
                        setCancelled(true);
                    } catch (ExecutionException e) {
                        ModuleErrorDialog.showModuleError(e, "LNCRejectionWorker");
                        setCancelled(true);
                    }
                    if (isCancelled()) {
                        cleanupAfterCancel();
                        return null;
                    }
                    System.gc();
                }
                // The last frame image is dropped before the read buffers are allocated.
                baseResults[1] = null;
                // Block length for the float path, the same pixelsBlock1Extra as everywhere else.
                int threadedWritePixels = pixelsBlock1Extra;
                readBuffer = new float[frameCount][threadedWritePixels];
                weightReadBuffer = null;
                if (frameWeights != null) {
                    weightReadBuffer = new short[frameCount][threadedWritePixels];
                }
                frameWindow = new float[frameCount][threadedWritePixels];
                if (frameWeights != null) {
                    weightWindow = new short[frameCount][threadedWritePixels];
                }
                // One slot per (block, channel) read plus a spare block.
                readerFutures = new Future[(pixelsPerChannel / threadedWritePixels + 1) * channelCount];
                // Read numbering restarts at -1 for the float loop.
                int backgroundStack = -1;
                if (isCancelled()) {
                    cleanupAfterCancel();
                    return null;
                }
                if (frameType.equals(AstroPixelProcessor.frameTypes[0])) {
                    ConsoleEvents.relay.setStatus(frameLabel + " integrating " + frameCount + " frames of integration" + projectionName + " ... ");
                }
                ConsolePanel.writeLineAndMarkStart(frameLabel + " starting actual integration...");
                ConsoleEvents.relay.fire("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, frameLabel + " starting actual integration...", null, 0, 0);
                float[] resultFloats = new float[samplesPerFrame];
                float[] floats = null;
                integrationFileMapper.setReadBufferSize(threadedWritePixels, false);
                integrationFileMapper.setWriteBufferSize(threadedWritePixels, false);
                if (frameWeights != null & !hasWriteWarning) {
                    sharedBufferE.setReadBufferSize(threadedWritePixels, true);
                    sharedBufferE.setWriteBufferSize(threadedWritePixels, true);
                }
                // One corrector for the run, handed to every calculator and reset afterwards.
                LocalNormalizationCorrector iNC = new LocalNormalizationCorrector();
                // The corrector is set up after the result array is allocated and before the first
                // read.
                iNC.setup(rejectionAnalysis, doubleFactors, doubleWeights);
                int done = 0;
                int blockOffset = 0;
                int blockChannel = 0;
                for (int pixel = 0; pixel < pixelsPerChannel; pixel += threadedWritePixels) {
                    // firstPixel is the 1-based start of the block shown on the console.
                    int firstPixel = pixel + 1;
                    // Here the end index in the message is clamped to the plane with Math.min.
                    int endCurrentPixel = Math.min(pixel + threadedWritePixels, pixelsPerChannel);
                    // Example: 24,000,000-pixel planes and the last block starting at 23,396,352
                    // print "23396353 to 24000000".
                    String pixelRangeMessage = frameLabel + " integrating pixels " + firstPixel + " to " + endCurrentPixel + " of " + pixelsPerChannel;
                    ConsolePanel.replaceLastLine(pixelRangeMessage);
                    ConsoleEvents.relay.fire("replaceLastLineOfConsoleString", 0, 0, pixelRangeMessage, null, 0, 0);
                    for (int channel = 0; channel < channelCount; channel++) {
                        backgroundStack++;
                        if (isCancelled()) {
                            cleanupAfterCancel();
                            return null;
                        }
                        // Same read-ahead as the byte path.
                        if (backgroundStack == 0) {
                            // Same read-ahead chain as the byte path.
                            readerFutures[backgroundStack] = executor.submit(new RowTileTask(this, pixel, channel, threadedWritePixels, hasWriteWarning, dataType, readBuffer, weightReadBuffer, frameWeights, integrationFileMapper, sharedBufferE));
                            if (channel + 1 < channelCount) {
                                readerFutures[backgroundStack + 1] = executor.submit(new RowTileTask(this, pixel, channel + 1, threadedWritePixels, hasWriteWarning, dataType, readBuffer, weightReadBuffer, frameWeights, integrationFileMapper, sharedBufferE));
                            } else if (pixel + threadedWritePixels < pixelsPerChannel) {
                                readerFutures[backgroundStack + 1] = executor.submit(new RowTileTask(this, pixel + threadedWritePixels, 0, threadedWritePixels, hasWriteWarning, dataType, readBuffer, weightReadBuffer, frameWeights, integrationFileMapper, sharedBufferE));
                            }
                        } else if (channel + 1 < channelCount) {
                            readerFutures[backgroundStack + 1] = executor.submit(new RowTileTask(this, pixel, channel + 1, threadedWritePixels, hasWriteWarning, dataType, readBuffer, weightReadBuffer, frameWeights, integrationFileMapper, sharedBufferE));
                        } else if (pixel + threadedWritePixels < pixelsPerChannel) {
                            readerFutures[backgroundStack + 1] = executor.submit(new RowTileTask(this, pixel + threadedWritePixels, 0, threadedWritePixels, hasWriteWarning, dataType, readBuffer, weightReadBuffer, frameWeights, integrationFileMapper, sharedBufferE));
                        }
                        try {
                            int[] readCounts = (int[]) readerFutures[backgroundStack].get();
                            done = readCounts[0];
                            blockOffset = readCounts[1];
                            blockChannel = readCounts[2];
                        } catch (InterruptedException | CancellationException e) {
                            setCancelled(true);
                        } catch (ExecutionException e) {
                            ModuleErrorDialog.showModuleError(e, "FloatPixelReader");
                            setCancelled(true);
                        }
                        readerFutures[backgroundStack] = null;
                        if (isCancelled()) {
                            cleanupAfterCancel();
                            return null;
                        }
                        for (int frameRow = 0; frameRow < frameCount; frameRow++) {
                            // Only done entries are copied, as on the other paths.
                            System.arraycopy(readBuffer[frameRow], 0, frameWindow[frameRow], 0, done);
                            if (frameWeights != null) {
                                System.arraycopy(weightReadBuffer[frameRow], 0, weightWindow[frameRow], 0, done);
                            }
                        }
                        readerBusy = false;
                        for (int thread = 0; thread < threadLimit; thread++) {
                            calculatorFutures[thread] = AstroPixelProcessor.tertiaryExecutor.submit(new BlockNormalizationTask(this, thread, pixelsBlock1, blockChannel, blockOffset, frameWindow, weightWindow, iNC,
                                    blockSorters[thread], keyValueSorters[thread], tripleSorters[thread], frameCount));
                        }
                        // Progress aims at the middle of the current (block, channel) step.
                        double multiple = channelFraction * (done * pixelFraction);
                        // Same midpoint progress formula as the other paths.
                        progress = (int) ((0.5 * multiple + channel * multiple + pixel * pixelFraction) * 70.0 + 25.0);
                        int currentProgress = progress;
                        if (currentProgress != prevProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                            prevProgress = currentProgress;
                            progressListener.setProgress(currentProgress);
                        }
                        for (int thread = 0; thread < threadLimit; thread++) {
                            try {
                                floats = (float[]) calculatorFutures[thread].get();
                            } catch (InterruptedException | CancellationException e) {
                                setCancelled(true);
                            } catch (ExecutionException e) {
                                ModuleErrorDialog.showModuleError(e, "FloatPixelCalculator");
                                setCancelled(true);
                            }
                            calculatorFutures[thread] = null;
                            if (isCancelled()) {
                                cleanupAfterCancel();
                                return null;
                            }
                            int pixelblockstartposition = thread * pixelsBlock1;
                            int globalpixelstartposition = pixel + pixelblockstartposition;
                            int pixelblockchunklength = pixelsBlock1;
                            int globalpixelendposition = globalpixelstartposition + pixelblockchunklength - 1;
                            int planePixels = samplesPerFrame / channelCount;
                            // Clips the last block's threads to the plane.
                            if (globalpixelendposition >= planePixels) {
                                // Example: with 24,000,000 pixels, a thread starting at 23,814,144
                                // keeps 185,856 pixels.
                                pixelblockchunklength = planePixels - globalpixelstartposition;
                            }
                            for (int pix = 0; pix < pixelblockchunklength; pix++) {
                                // The same interleaved order, written as pixel × channelCount +
                                // channel.
                                resultFloats[(globalpixelstartposition + pix) * channelCount + channel] = floats[pix];
                                // The map index is computed the same way as the image index, but
                                // from the block start.
                                if (createRejectionMap) {
                                    int imagecoordinate = (pixelblockstartposition + pix) * channelCount + channel;
                                    diskBytes[imagecoordinate] = clampToByte(floats[pixelsBlock1 + pix]);
                                    if (createWeightMap) {
                                        diskBytes2[imagecoordinate] = scaleToByte(floats[pixelsBlock2 + pix]);
                                        if (antiAlias) {
                                            diskDoubles[imagecoordinate] = floats[pixelsBlock3 + pix];
                                        }
                                    } else if (antiAlias) {
                                        diskDoubles[imagecoordinate] = floats[pixelsBlock2 + pix];
                                    }
                                } else if (createWeightMap) {
                                    int imagecoordinate = (pixelblockstartposition + pix) * channelCount + channel;
                                    diskBytes2[imagecoordinate] = scaleToByte(floats[pixelsBlock1 + pix]);
                                    if (antiAlias) {
                                        diskDoubles[imagecoordinate] = floats[pixelsBlock2 + pix];
                                    }
                                } else if (antiAlias) {
                                    diskDoubles[(pixelblockstartposition + pix) * channelCount + channel] = floats[pixelsBlock1 + pix];
                                }
                            }
                        }
                    }
                    // Maps are flushed once per block at offset pixel × channelCount.
                    if (createRejectionMap | createWeightMap | antiAlias) {
                        // Maps are written at the block's interleaved offset in layer 0.
                        int mapOffset = pixel * channelCount;
                        if (createRejectionMap) {
                            rejectionFileMapper.writeBytes(mapOffset, diskBytes.length, diskBytes, 0);
                        }
                        if (createWeightMap) {
                            sharedBufferB.writeBytes(mapOffset, diskBytes2.length, diskBytes2, 0);
                        }
                        if (antiAlias) {
                            normalizationFileMapper.writeFloats(mapOffset, diskDoubles.length, diskDoubles, 0);
                        }
                    }
                }
                // The float branch resets the corrector before building the image; the other
                // branches reset it afterwards.
                iNC.reset();
                readBuffer = null;
                weightReadBuffer = null;
                frameWindow = null;
                weightWindow = null;
                ConsolePanel.writeLine(frameLabel + " constructing integration result");
                ConsoleEvents.relay.fire("writeLineToConsoleString", 0, 0, frameLabel + " constructing integration result", null, 0, 0);
                // The float raster wraps resultFloats directly.
                DataBufferFloat dataBuffer = new DataBufferFloat(resultFloats, samplesPerFrame);
                // Double frames also produce a TYPE_FLOAT raster here.
                WritableRaster r = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, frameWidth, frameHeight,
                        channelCount, frameWidth * channelCount, bandIndices), dataBuffer, null);
                ComponentColorModel resultModel = new ComponentColorModel(colorSpace, hasAlpha, alphaPremultiplied, transparency,
                        r.getDataBuffer().getDataType());
                // Slot 1 now holds a TYPE_FLOAT image. For double frames the result type is
                // narrower than the input.
                baseResults[1] = new BufferedImage(resultModel, r, false, new Properties());
                baseResults[27] = lncResults;
                // Per-thread scratch is released after the result is built.
                pixelBlock = null;
                seedsBlock1 = null;
                seedsBlock2 = null;
                seedsBlock3 = null;
                seedsBlock4 = null;
                seedsBlock5 = null;
                outputBlock = null;
                // Clears the interrupt flag as it tests it.
                if (Thread.interrupted()) {
                    cleanupAfterCancel();
                    return null;
                }
                int finalProgress = 98;
                if (finalProgress != prevProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                    progressListener.setProgress(finalProgress);
                }
            }
        } else {
            // Ushort and short data; the result is ushort, or float scaled to 0 to 1 when
            // drizzled.
            calculatorFutures = new Future[threadLimit];
            // Ushort and short frames get the same sorter arrays as the other paths.
            blockSorters = new FloatBlockSort[threadLimit];
            keyValueSorters = new KeyValueCombinedHistogramSorter[threadLimit];
            tripleSorters = new TripleArrayCombinedHistogramSorter[threadLimit];
            pixelBlock = new float[threadLimit][frameCount];
            seedsBlock3 = new float[threadLimit][frameCount];
            seedsBlock4 = new float[threadLimit][frameCount];
            // Plane-size buffers for the loading writes.
            integrationFileMapper.setReadBufferSize(pixelsPerChannel, false);
            // Plane-size buffers for writing one short channel plane per call.
            integrationFileMapper.setWriteBufferSize(pixelsPerChannel, false);
            if (frameWeights != null & !hasWriteWarning) {
                sharedBufferE.setReadBufferSize(pixelsPerChannel, true);
                sharedBufferE.setWriteBufferSize(pixelsPerChannel, true);
            }
            // Dithered frames use the combined sorters; others use FloatBlockSort only.
            if (dithered) {
                // Dithered short frames use the combined sorters over three rows per thread.
                sortKeys = new float[threadLimit][frameCount];
                sortValues = new float[threadLimit][frameCount];
                sortWeights = new float[threadLimit][frameCount];
                for (int threadCounter = 0; threadCounter < threadLimit; threadCounter++) {
                    keyValueSorters[threadCounter] = new KeyValueCombinedHistogramSorter(frameCount, sortKeys[threadCounter], sortValues[threadCounter]);
                    tripleSorters[threadCounter] = new TripleArrayCombinedHistogramSorter(frameCount, sortKeys[threadCounter], sortValues[threadCounter], sortWeights[threadCounter]);
                }
                seedsBlock1 = new float[threadLimit][frameCount];
                seedsBlock2 = new float[threadLimit][frameCount];
                seedsBlock5 = new float[threadLimit][4];
            } else {
                sortKeys = new float[threadLimit][frameCount];
                for (int threadCounter = 0; threadCounter < threadLimit; threadCounter++) {
                    blockSorters[threadCounter] = new FloatBlockSort(frameCount, sortKeys[threadCounter]);
                }
                seedsBlock5 = new float[threadLimit][3];
            }
            // Same slot rule as the byte path.
            if (!createRejectionMap) {
                // Output rows follow the same slot count as the byte path.
                if (dithered) {
                    if (!createWeightMap) {
                        if (!antiAlias) {
                            outputBlock = new float[threadLimit][pixelsBlock1];
                        } else {
                            outputBlock = new float[threadLimit][pixelsBlock2];
                        }
                    } else if (!antiAlias) {
                        outputBlock = new float[threadLimit][pixelsBlock2];
                    } else {
                        outputBlock = new float[threadLimit][pixelsBlock3];
                    }
                } else if (!antiAlias) {
                    outputBlock = new float[threadLimit][pixelsBlock1];
                } else {
                    outputBlock = new float[threadLimit][pixelsBlock2];
                }
            } else if (dithered) {
                if (!createWeightMap) {
                    if (!antiAlias) {
                        outputBlock = new float[threadLimit][pixelsBlock2];
                    } else {
                        outputBlock = new float[threadLimit][pixelsBlock3];
                    }
                } else if (!antiAlias) {
                    outputBlock = new float[threadLimit][pixelsBlock3];
                } else {
                    outputBlock = new float[threadLimit][pixelsBlock4];
                }
            } else if (!antiAlias) {
                outputBlock = new float[threadLimit][pixelsBlock2];
            } else {
                outputBlock = new float[threadLimit][pixelsBlock3];
            }
            // Frames are loaded and written only when frameInfo is absent.
            if (frameInfo == null) {
                // Allocated at frame 1 and shared by the pixel and weight writes of every frame.
                short[] frameShorts = null;
                for (; frame <= frameCount; frame++) {
                    // Read-ahead depth as chosen from bufferBytes.
                    if (loadFourFrames != 0) {
                        if (frame != 1) {
                            // Four-frame read-ahead for 16-bit data, identical to the other paths.
                            if (frame + 2 < frameCount) {
                                frameLoadFutures[frame + 2] = AstroPixelProcessor.tertiaryExecutor.submit(frameLoaders[frame + 2]);
                            }
                            try {
                                while (!frameLoadFutures[frame - 1].isDone()) {
                                    if (isCancelled()) {
                                        cleanupAfterCancel();
                                        return null;
                                    }
                                    Thread.sleep(1L);
                                }
                                baseResults = (Object[]) frameLoadFutures[frame - 1].get();
                                if (frameLoaders[frame - 1].isCalibrated()) {
                                    double[] measuredChannelBackgrounds = null;
                                    if (baseResults[42] != null) {
                                        measuredChannelBackgrounds = (double[]) baseResults[42];
                                    }
                                    File frameFile = frameLoaders[frame - 1].getImageFile();
                                    int entryCount = MainWindow.lightCalibrationDetails.length;
                                    for (int entry = 0; entry < entryCount; entry++) {
                                        File inspectFile = (File) MainWindow.lightCalibrationDetails[entry][0];
                                        if (frameFile.toString().equals(inspectFile.toString())) {
                                            MainWindow.lightCalibrationDetails[entry][10] = measuredChannelBackgrounds;
                                            break;
                                        }
                                    }
                                }
                                ConsolePanel.writeLine(frameLabel + " loaded frame " + frame + " of " + frameCount + " frames");
                                ConsoleEvents.relay.fire("writeLineToConsoleString", 0, 0, frameLabel + " loaded frame " + frame + " of " + frameCount + " frames", null, 0, 0);
                            } catch (InterruptedException e) {
                                setCancelled(true);
                            } catch (ExecutionException e) {
                                ModuleErrorDialog.showModuleError(e, new String("GeneralImageLoader"));
                                setCancelled(true);
                            } catch (CancellationException e) {
                                setCancelled(true);
                            }
                            frameLoaders[frame - 1] = null;
                            frameLoadFutures[frame - 1] = null;
                        } else {
                            if (frame < frameCount) {
                                frameLoadFutures[frame] = AstroPixelProcessor.tertiaryExecutor.submit(frameLoaders[frame]);
                            }
                            if (frame + 1 < frameCount) {
                                frameLoadFutures[frame + 1] = AstroPixelProcessor.tertiaryExecutor.submit(frameLoaders[frame + 1]);
                            }
                            if (frame + 2 < frameCount) {
                                frameLoadFutures[frame + 2] = AstroPixelProcessor.tertiaryExecutor.submit(frameLoaders[frame + 2]);
                            }
                        }
                    } else if (loadTwoFrames != 0) {
                        // Two-frame read-ahead for 16-bit data.
                        if (frame != 1) {
                            if (frame < frameCount) {
                                frameLoadFutures[frame] = AstroPixelProcessor.tertiaryExecutor.submit(frameLoaders[frame]);
                            }
                            try {
                                while (!frameLoadFutures[frame - 1].isDone()) {
                                    if (isCancelled()) {
                                        cleanupAfterCancel();
                                        return null;
                                    }
                                    Thread.sleep(1L);
                                }
                                baseResults = (Object[]) frameLoadFutures[frame - 1].get();
                                if (frameLoaders[frame - 1].isCalibrated()) {
                                    double[] measuredChannelBackgrounds = null;
                                    if (baseResults[42] != null) {
                                        measuredChannelBackgrounds = (double[]) baseResults[42];
                                    }
                                    File frameFile = frameLoaders[frame - 1].getImageFile();
                                    int entryCount = MainWindow.lightCalibrationDetails.length;
                                    for (int entry = 0; entry < entryCount; entry++) {
                                        File inspectFile = (File) MainWindow.lightCalibrationDetails[entry][0];
                                        if (frameFile.toString().equals(inspectFile.toString())) {
                                            MainWindow.lightCalibrationDetails[entry][10] = measuredChannelBackgrounds;
                                            break;
                                        }
                                    }
                                }
                                ConsolePanel.writeLine(frameLabel + " loaded frame " + frame + " of " + frameCount + " frames");
                                ConsoleEvents.relay.fire("writeLineToConsoleString", 0, 0, frameLabel + " loaded frame " + frame + " of " + frameCount + " frames", null, 0, 0);
                            } catch (InterruptedException e) {
                                setCancelled(true);
                            } catch (ExecutionException e) {
                                ModuleErrorDialog.showModuleError(e, new String("GeneralImageLoader"));
                                setCancelled(true);
                            } catch (CancellationException e) {
                                setCancelled(true);
                            }
                            frameLoaders[frame - 1] = null;
                            frameLoadFutures[frame - 1] = null;
                        } else if (frame < frameCount) {
                            frameLoadFutures[frame] = AstroPixelProcessor.tertiaryExecutor.submit(frameLoaders[frame]);
                        }
                    } else if (frame != 1) {
                        try {
                            // Without read-ahead, each 16-bit frame is queued and awaited in turn.
                            if (frame <= frameCount) {
                                frameLoadFutures[frame - 1] = AstroPixelProcessor.tertiaryExecutor.submit(frameLoaders[frame - 1]);
                            }
                            while (!frameLoadFutures[frame - 1].isDone()) {
                                if (isCancelled()) {
                                    cleanupAfterCancel();
                                    return null;
                                }
                                Thread.sleep(1L);
                            }
                            baseResults = (Object[]) frameLoadFutures[frame - 1].get();
                            if (frameLoaders[frame - 1].isCalibrated()) {
                                double[] measuredChannelBackgrounds = null;
                                if (baseResults[42] != null) {
                                    measuredChannelBackgrounds = (double[]) baseResults[42];
                                }
                                File frameFile = frameLoaders[frame - 1].getImageFile();
                                int entryCount = MainWindow.lightCalibrationDetails.length;
                                for (int entry = 0; entry < entryCount; entry++) {
                                    File inspectFile = (File) MainWindow.lightCalibrationDetails[entry][0];
                                    if (frameFile.toString().equals(inspectFile.toString())) {
                                        MainWindow.lightCalibrationDetails[entry][10] = measuredChannelBackgrounds;
                                        break;
                                    }
                                }
                            }
                            ConsolePanel.writeLine(frameLabel + " loaded frame " + frame + " of " + frameCount + " frames");
                            ConsoleEvents.relay.fire("writeLineToConsoleString", 0, 0, frameLabel + " loaded frame " + frame + " of " + frameCount + " frames", null, 0, 0);
                        } catch (InterruptedException e) {
                            setCancelled(true);
                        } catch (ExecutionException e) {
                            ModuleErrorDialog.showModuleError(e, new String("GeneralImageLoader"));
                            setCancelled(true);
                        } catch (CancellationException e) {
                            setCancelled(true);
                        }
                        frameLoaders[frame - 1] = null;
                        frameLoadFutures[frame - 1] = null;
                    }
                    // Star bounds are taken while this frame's image is still held.
                    if (localNormalization) {
                        // Bounds are taken before the channels are copied out and the image is
                        // released.
                        centroidCoords[frame - 1] = computeStarBounds(baseResults);
                    }
                    if (isCancelled()) {
                        cleanupAfterCancel();
                        return null;
                    }
                    // One short plane buffer holds first the pixels, then the weights of each
                    // frame.
                    if (frame == 1) {
                        frameShorts = new short[pixelsPerChannel];
                    }
                    try {
                        for (int channel = 0; channel < channelCount; channel++) {
                            // The short loader is polled on itself and returns the filled plane.
                            ShortChannelLoader channelLoader = new ShortChannelLoader(channel, frameShorts, baseResults);
                            // The short loader is submitted to the one-thread executor and polled
                            // on itself.
                            executor.submit(channelLoader);
                            while (!channelLoader.isDone()) {
                                try {
                                    Thread.sleep(1L);
                                } catch (InterruptedException e) {
                                    channelLoader.cancel(true);
                                    setCancelled(true);
                                }
                            }
                            try {
                                // The filled plane comes back through get() and replaces
                                // frameShorts.
                                frameShorts = (short[]) channelLoader.get();
                            } catch (InterruptedException | ExecutionException | CancellationException e) {
                                setCancelled(true);
                            }
                            if (isCancelled()) {
                                cleanupAfterCancel();
                                return null;
                            }
                            // Pixel data must be written before the buffer is reused for the
                            // weights below.
                            integrationFileMapper.writeShorts(channel * pixelsPerChannel, frameShorts.length, frameShorts, frame - 1);
                            if (isCancelled()) {
                                cleanupAfterCancel();
                                return null;
                            }
                        }
                        ConsolePanel.writeLine(frameLabel + " wrote frame: " + frame + " to file mapper");
                        ConsoleEvents.relay.fire("writeLineToConsoleString", 0, 0, frameLabel + " wrote frame: " + frame + " to file mapper", null, 0, 0);
                        if (frameWeights != null) {
                            short[] mappedWeights = (short[]) baseResults[10];
                            if (mappedWeights != null & !hasWriteWarning) {
                                // the frame buffer is reused for the weights once the frame has been written
                                for (int channel = 0; channel < channelCount; channel++) {
                                    // For each channel the weight task writes into frameShorts.
                                    // This is safe only because all pixel channels of the frame
                                    // were written above.
                                    Future frameExtractorFuture = executor.submit(new ShortWeightLayerLoader(frameHeight, frameWidth, channelCount, channel, frame - 1, frameShorts, frameWeights, mappedWeights));
                                    try {
                                        frameShorts = (short[]) frameExtractorFuture.get();
                                    } catch (InterruptedException | CancellationException | ExecutionException e) {
                                        setCancelled(true);
                                    }
                                    if (isCancelled()) {
                                        cleanupAfterCancel();
                                        return null;
                                    }
                                    // The weight plane is written at the same offset and layer as
                                    // the matching pixel plane.
                                    sharedBufferE.writeShorts(channel * pixelsPerChannel, frameShorts.length, frameShorts, frame - 1);
                                    if (isCancelled()) {
                                        cleanupAfterCancel();
                                        return null;
                                    }
                                }
                                ConsolePanel.writeLine(frameLabel + " wrote weights of frame: " + frame + " to file mapper");
                                ConsoleEvents.relay.fire("writeLineToConsoleString", 0, 0, frameLabel + " wrote weights of frame: " + frame + " to file mapper", null, 0, 0);
                            }
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        String title = "Frames can't be integrated";
                        String text = "These frames don't have the same image dimensions," + System.lineSeparator()
                                + "so these frames can't and shouldn't be integrated." + System.lineSeparator()
                                + System.lineSeparator() + "APP will cancel this integration task...";
                        JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, text, title, JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.errorIcon);
                        setCancelled(true);
                    }
                    if (isCancelled()) {
                        cleanupAfterCancel();
                        return null;
                    }
                    // Progress for 16-bit loading uses the same 1-to-25 formula.
                    int loadProgress = (int) ((double) frame / frameCount * 24.0 + 1.0);
                    if (loadProgress != prevProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                        prevProgress = loadProgress;
                        progressListener.setProgress(loadProgress);
                    }
                    // The last frame's array is kept as the result container.
                    if (frame < frameCount) {
                        // The last frame's array survives as the result container.
                        baseResults[1] = null;
                        baseResults = null;
                    }
                }
            }
            int loadedProgress = 25;
            if (loadedProgress != prevProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                prevProgress = loadedProgress;
                progressListener.setProgress(loadedProgress);
            }
            if (isCancelled()) {
                cleanupAfterCancel();
                return null;
            }
            // Frees the earlier frame images before normalization.
            System.gc();
            // Local normalization for 16-bit frames uses the same task and arguments.
            if (localNormalization) {
                integrationFileMapper.setReadBufferSize(pixelsPerChannel, false);
                integrationFileMapper.setWriteBufferSize(pixelsPerChannel, false);
                ConsoleEvents.relay.setStatus(frameLabel + " performing Local Normalization Correction " + lncLabel + " on frames of integration" + projectionName + " ...");
                ConsolePanel.writeLine(frameLabel + " " + lncLabel + ": starting Local Normalization Correction ...");
                ConsoleEvents.relay.fire("writeLineToConsoleString", 0, 0, frameLabel + " " + lncLabel + ": starting Local Normalization Correction ...", null, 0, 0);
                LocalNormalizationCorrectionTask lncW = new LocalNormalizationCorrectionTask(this, baseResults, centroidCoords, integrationFileMapper, lncLabel, lncWindowSize);
                Future lncWFuture = AstroPixelProcessor.tertiaryExecutor.submit(lncW);
                lncResults = null;
                try {
                    lncResults = (Object[]) lncWFuture.get();
                } catch (InterruptedException e) {
                    setCancelled(true);
                } catch (ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, new String("LNCWorker"));
                    setCancelled(true);
                } catch (CancellationException e) {
                    setCancelled(true);
                }
                if (isCancelled()) {
                    cleanupAfterCancel();
                    return null;
                }
            }
            rejectionAnalysis = null;
            if (gammaCorrect) {
                integrationFileMapper.setReadBufferSize(pixelsPerChannel, false);
                integrationFileMapper.setWriteBufferSize(pixelsPerChannel, false);
                ConsoleEvents.relay.setStatus(frameLabel + " analysing frames of integration" + projectionName + " for Local Normalization Correction");
                // The rejection analysis for 16-bit frames reads the mapper like the others.
                LncRejectionTask lncAT = new LncRejectionTask(this, baseResults, integrationFileMapper);
                Future lncATFuture = AstroPixelProcessor.tertiaryExecutor.submit(lncAT);
                try {
                    rejectionAnalysis = (Object[]) lncATFuture.get();
                } catch (InterruptedException e) {
                    setCancelled(true);
                } catch (ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, new String("LNCRejectionWorker"));
                    setCancelled(true);
                } catch (CancellationException e) {
                    setCancelled(true);
                }
                if (isCancelled()) {
                    cleanupAfterCancel();
                    return null;
                }
                System.gc();
            }
            // The last frame image is dropped before the block buffers are allocated.
            baseResults[1] = null;
            // Block size for the integration reads.
            int threadedWritePixels = pixelsBlock1Extra;
            // Read rows are float for 16-bit data too.
            readBuffer = new float[frameCount][threadedWritePixels];
            weightReadBuffer = null;
            if (frameWeights != null) {
                weightReadBuffer = new short[frameCount][threadedWritePixels];
            }
            frameWindow = new float[frameCount][threadedWritePixels];
            if (frameWeights != null) {
                weightWindow = new short[frameCount][threadedWritePixels];
            }
            // One slot per (block, channel) read plus a spare block.
            readerFutures = new Future[(pixelsPerChannel / threadedWritePixels + 1) * channelCount];
            // Read numbering restarts at -1 for the 16-bit loop.
            int backgroundStack = -1;
            if (isCancelled()) {
                cleanupAfterCancel();
                return null;
            }
            if (frameType.equals(AstroPixelProcessor.frameTypes[0])) {
                ConsoleEvents.relay.setStatus(frameLabel + " integrating " + frameCount + " frames of integration" + projectionName + " ... ");
            }
            ConsolePanel.writeLineAndMarkStart(frameLabel + " starting actual integration...");
            ConsoleEvents.relay.fire("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, frameLabel + " starting actual integration...", null, 0, 0);
            // One corrector for the run, reset after the loop.
            LocalNormalizationCorrector iNC = new LocalNormalizationCorrector();
            // One corrector for the 16-bit run, set up with the rejection analysis.
            iNC.setup(rejectionAnalysis, doubleFactors, doubleWeights);
            int done = 0;
            int blockOffset = 0;
            int blockChannel = 0;
            // Block-size mapper buffers are set before the first read is queued.
            integrationFileMapper.setReadBufferSize(threadedWritePixels, false);
            // Block-size buffers are set after the corrector, as on the int path.
            integrationFileMapper.setWriteBufferSize(threadedWritePixels, false);
            if (frameWeights != null & !hasWriteWarning) {
                sharedBufferE.setReadBufferSize(threadedWritePixels, true);
                sharedBufferE.setWriteBufferSize(threadedWritePixels, true);
            }
            // Without drizzle the result stays 16-bit.
            if (!hasDrizzle) {
                // 16-bit result, interleaved as pixel × channelCount + channel and wrapped as
                // TYPE_USHORT.
                short[] shorts = new short[samplesPerFrame];
                float[] floats = null;
                for (int pixel = 0; pixel < pixelsPerChannel; pixel += threadedWritePixels) {
                    int endCurrentPixel = pixel + threadedWritePixels;
                    if (pixelsPerChannel - pixel < threadedWritePixels) {
                        endCurrentPixel = pixelsPerChannel;
                    }
                    ConsolePanel.replaceLastLine(frameLabel + " integrating pixels " + (pixel + 1) + " to " + endCurrentPixel + " of " + pixelsPerChannel);
                    ConsoleEvents.relay.fire("replaceLastLineOfConsoleString", 0, 0, frameLabel + " integrating pixels " + (pixel + 1) + " to " + endCurrentPixel + " of " + pixelsPerChannel, null, 0, 0);
                    for (int channel = 0; channel < channelCount; channel++) {
                        backgroundStack++;
                        if (isCancelled()) {
                            cleanupAfterCancel();
                            return null;
                        }
                        // Same read-ahead as the byte path.
                        if (backgroundStack == 0) {
                            // Same read-ahead chain as the byte path.
                            readerFutures[backgroundStack] = executor.submit(new RowTileTask(this, pixel, channel, threadedWritePixels, hasWriteWarning, dataType, readBuffer, weightReadBuffer, frameWeights, integrationFileMapper, sharedBufferE));
                            if (channel + 1 < channelCount) {
                                readerFutures[backgroundStack + 1] = executor.submit(new RowTileTask(this, pixel, channel + 1, threadedWritePixels, hasWriteWarning, dataType, readBuffer, weightReadBuffer, frameWeights, integrationFileMapper, sharedBufferE));
                            } else if (pixel + threadedWritePixels < pixelsPerChannel) {
                                readerFutures[backgroundStack + 1] = executor.submit(new RowTileTask(this, pixel + threadedWritePixels, 0, threadedWritePixels, hasWriteWarning, dataType, readBuffer, weightReadBuffer, frameWeights, integrationFileMapper, sharedBufferE));
                            }
                        } else if (channel + 1 < channelCount) {
                            readerFutures[backgroundStack + 1] = executor.submit(new RowTileTask(this, pixel, channel + 1, threadedWritePixels, hasWriteWarning, dataType, readBuffer, weightReadBuffer, frameWeights, integrationFileMapper, sharedBufferE));
                        } else if (pixel + threadedWritePixels < pixelsPerChannel) {
                            readerFutures[backgroundStack + 1] = executor.submit(new RowTileTask(this, pixel + threadedWritePixels, 0, threadedWritePixels, hasWriteWarning, dataType, readBuffer, weightReadBuffer, frameWeights, integrationFileMapper, sharedBufferE));
                        }
                        try {
                            int[] readCounts = (int[]) readerFutures[backgroundStack].get();
                            done = readCounts[0];
                            blockOffset = readCounts[1];
                            blockChannel = readCounts[2];
                        } catch (InterruptedException e) {
                            setCancelled(true);
                        } catch (ExecutionException e) {
                            ModuleErrorDialog.showModuleError(e, "FloatPixelReader");
                            setCancelled(true);
                        }
                        readerFutures[backgroundStack] = null;
                        if (isCancelled()) {
                            cleanupAfterCancel();
                            return null;
                        }
                        for (int frameRow = 0; frameRow < frameCount; frameRow++) {
                            System.arraycopy(readBuffer[frameRow], 0, frameWindow[frameRow], 0, done);
                            if (frameWeights != null) {
                                System.arraycopy(weightReadBuffer[frameRow], 0, weightWindow[frameRow], 0, done);
                            }
                        }
                        // Cleared before the calculators for this step are submitted.
                        readerBusy = false;
                        for (int thread = 0; thread < threadLimit; thread++) {
                            calculatorFutures[thread] = AstroPixelProcessor.tertiaryExecutor.submit(new BlockNormalizationTask(this, thread, pixelsBlock1, blockChannel, blockOffset, frameWindow, weightWindow, iNC,
                                    blockSorters[thread], keyValueSorters[thread], tripleSorters[thread], frameCount));
                        }
                        // Progress aims at the middle of the current (block, channel) step.
                        double multiple = channelFraction * (done * pixelFraction);
                        // Same midpoint progress formula as the other paths.
                        progress = (int) ((0.5 * multiple + channel * multiple + pixel * pixelFraction) * 70.0 + 25.0);
                        int currentProgress = progress;
                        if (currentProgress != prevProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                            prevProgress = currentProgress;
                            progressListener.setProgress(currentProgress);
                        }
                        for (int thread = 0; thread < threadLimit; thread++) {
                            try {
                                floats = (float[]) calculatorFutures[thread].get();
                            } catch (InterruptedException e) {
                                setCancelled(true);
                            } catch (ExecutionException e) {
                                ModuleErrorDialog.showModuleError(e, "FloatPixelCalculator");
                                setCancelled(true);
                            }
                            calculatorFutures[thread] = null;
                            if (isCancelled()) {
                                cleanupAfterCancel();
                                return null;
                            }
                            int pixelblockstartposition = thread * pixelsBlock1;
                            int globalpixelstartposition = pixel + pixelblockstartposition;
                            int pixelblockchunklength = pixelsBlock1;
                            int globalpixelendposition = globalpixelstartposition + pixelblockchunklength - 1;
                            int planePixels = samplesPerFrame / channelCount;
                            // Clips the last block's threads to the plane.
                            if (globalpixelendposition >= planePixels) {
                                // Clipping leaves a negative length for threads that start past
                                // the plane, and the copy loop then does not run.
                                pixelblockchunklength = planePixels - globalpixelstartposition;
                            }
                            for (int pix = 0; pix < pixelblockchunklength; pix++) {
                                // Truncated and stored as an unsigned 16-bit sample, so 40,000.9
                                // becomes 40,000. Values outside 0 to 65,535 wrap.
                                shorts[(globalpixelstartposition + pix) * channelCount + channel] = (short) (int) floats[pix];
                                // Map slots are handled as on every other path; only the image
                                // value differs by type.
                                if (createRejectionMap) {
                                    int imagecoordinate = (pixelblockstartposition + pix) * channelCount + channel;
                                    diskBytes[imagecoordinate] = clampToByte(floats[pixelsBlock1 + pix]);
                                    if (createWeightMap) {
                                        diskBytes2[imagecoordinate] = scaleToByte(floats[pixelsBlock2 + pix]);
                                        if (antiAlias) {
                                            diskDoubles[imagecoordinate] = floats[pixelsBlock3 + pix];
                                        }
                                    } else if (antiAlias) {
                                        diskDoubles[imagecoordinate] = floats[pixelsBlock2 + pix];
                                    }
                                } else if (createWeightMap) {
                                    int imagecoordinate = (pixelblockstartposition + pix) * channelCount + channel;
                                    diskBytes2[imagecoordinate] = scaleToByte(floats[pixelsBlock1 + pix]);
                                    if (antiAlias) {
                                        diskDoubles[imagecoordinate] = floats[pixelsBlock2 + pix];
                                    }
                                } else if (antiAlias) {
                                    diskDoubles[(pixelblockstartposition + pix) * channelCount + channel] = floats[pixelsBlock1 + pix];
                                }
                            }
                        }
                    }
                    // Maps are flushed once per block at offset pixel × channelCount.
                    if (createRejectionMap | createWeightMap | antiAlias) {
                        // Map offset for this block: pixel × channelCount.
                        int mapOffset = pixel * channelCount;
                        if (createRejectionMap) {
                            rejectionFileMapper.writeBytes(mapOffset, diskBytes.length, diskBytes, 0);
                        }
                        if (createWeightMap) {
                            sharedBufferB.writeBytes(mapOffset, diskBytes2.length, diskBytes2, 0);
                        }
                        if (antiAlias) {
                            normalizationFileMapper.writeFloats(mapOffset, diskDoubles.length, diskDoubles, 0);
                        }
                    }
                }
                readBuffer = null;
                weightReadBuffer = null;
                frameWindow = null;
                weightWindow = null;
                ConsolePanel.writeLine(frameLabel + " constructing integration result");
                ConsoleEvents.relay.fire("writeLineToConsoleString", 0, 0, frameLabel + " constructing integration result", null, 0, 0);
                // The ushort raster wraps shorts directly.
                DataBufferUShort dataBuffer = new DataBufferUShort(shorts, samplesPerFrame);
                WritableRaster r = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, frameWidth, frameHeight,
                        channelCount, frameWidth * channelCount, bandIndices), dataBuffer, null);
                ComponentColorModel resultModel = new ComponentColorModel(colorSpace, hasAlpha, alphaPremultiplied, transparency,
                        r.getDataBuffer().getDataType());
                // Slot 1 now holds a 16-bit image, matching the input bit depth.
                baseResults[1] = new BufferedImage(resultModel, r, false, new Properties());
                baseResults[27] = lncResults;
            } else {
                // scale 16-bit values down to the 0..1 float range
                float shortRange = (float) (PowerUtil.power(2.0, 16.0) - 1.0) / 1.0F;
                // Drizzled 16-bit data becomes float after division by shortRange.
                float[] resultFloats = new float[samplesPerFrame];
                float[] floats = null;
                for (int pixel = 0; pixel < pixelsPerChannel; pixel += threadedWritePixels) {
                    int endCurrentPixel = pixel + threadedWritePixels;
                    if (pixelsPerChannel - pixel < threadedWritePixels) {
                        endCurrentPixel = pixelsPerChannel;
                    }
                    ConsolePanel.replaceLastLine(frameLabel + " integrating pixels " + (pixel + 1) + " to " + endCurrentPixel + " of " + pixelsPerChannel);
                    ConsoleEvents.relay.fire("replaceLastLineOfConsoleString", 0, 0, frameLabel + " integrating pixels " + (pixel + 1) + " to " + endCurrentPixel + " of " + pixelsPerChannel, null, 0, 0);
                    for (int channel = 0; channel < channelCount; channel++) {
                        backgroundStack++;
                        if (isCancelled()) {
                            cleanupAfterCancel();
                            return null;
                        }
                        if (backgroundStack == 0) {
                            // Same read-ahead chain for the drizzled 16-bit loop.
                            readerFutures[backgroundStack] = executor.submit(new RowTileTask(this, pixel, channel, threadedWritePixels, hasWriteWarning, dataType, readBuffer, weightReadBuffer, frameWeights, integrationFileMapper, sharedBufferE));
                            if (channel + 1 < channelCount) {
                                readerFutures[backgroundStack + 1] = executor.submit(new RowTileTask(this, pixel, channel + 1, threadedWritePixels, hasWriteWarning, dataType, readBuffer, weightReadBuffer, frameWeights, integrationFileMapper, sharedBufferE));
                            } else if (pixel + threadedWritePixels < pixelsPerChannel) {
                                readerFutures[backgroundStack + 1] = executor.submit(new RowTileTask(this, pixel + threadedWritePixels, 0, threadedWritePixels, hasWriteWarning, dataType, readBuffer, weightReadBuffer, frameWeights, integrationFileMapper, sharedBufferE));
                            }
                        } else if (channel + 1 < channelCount) {
                            readerFutures[backgroundStack + 1] = executor.submit(new RowTileTask(this, pixel, channel + 1, threadedWritePixels, hasWriteWarning, dataType, readBuffer, weightReadBuffer, frameWeights, integrationFileMapper, sharedBufferE));
                        } else if (pixel + threadedWritePixels < pixelsPerChannel) {
                            readerFutures[backgroundStack + 1] = executor.submit(new RowTileTask(this, pixel + threadedWritePixels, 0, threadedWritePixels, hasWriteWarning, dataType, readBuffer, weightReadBuffer, frameWeights, integrationFileMapper, sharedBufferE));
                        }
                        try {
                            int[] readCounts = (int[]) readerFutures[backgroundStack].get();
                            done = readCounts[0];
                            blockOffset = readCounts[1];
                            blockChannel = readCounts[2];
                        } catch (InterruptedException e) {
                            setCancelled(true);
                        } catch (ExecutionException e) {
                            ModuleErrorDialog.showModuleError(e, "FloatPixelReader");
                            setCancelled(true);
                        }
                        readerFutures[backgroundStack] = null;
                        if (isCancelled()) {
                            cleanupAfterCancel();
                            return null;
                        }
                        for (int frameRow = 0; frameRow < frameCount; frameRow++) {
                            System.arraycopy(readBuffer[frameRow], 0, frameWindow[frameRow], 0, done);
                            if (frameWeights != null) {
                                System.arraycopy(weightReadBuffer[frameRow], 0, weightWindow[frameRow], 0, done);
                            }
                        }
                        readerBusy = false;
                        for (int thread = 0; thread < threadLimit; thread++) {
                            calculatorFutures[thread] = AstroPixelProcessor.tertiaryExecutor.submit(new BlockNormalizationTask(this, thread, pixelsBlock1, blockChannel, blockOffset, frameWindow, weightWindow, iNC,
                                    blockSorters[thread], keyValueSorters[thread], tripleSorters[thread], frameCount));
                        }
                        double multiple = channelFraction * (done * pixelFraction);
                        // Same midpoint progress formula.
                        progress = (int) ((0.5 * multiple + channel * multiple + pixel * pixelFraction) * 70.0 + 25.0);
                        int currentProgress = progress;
                        if (currentProgress != prevProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                            prevProgress = currentProgress;
                            progressListener.setProgress(currentProgress);
                        }
                        for (int thread = 0; thread < threadLimit; thread++) {
                            try {
                                floats = (float[]) calculatorFutures[thread].get();
                            } catch (InterruptedException e) {
                                setCancelled(true);
                            } catch (ExecutionException e) {
                                ModuleErrorDialog.showModuleError(e, "FloatPixelCalculator");
                                setCancelled(true);
                            }
                            calculatorFutures[thread] = null;
                            if (isCancelled()) {
                                cleanupAfterCancel();
                                return null;
                            }
                            int pixelblockstartposition = thread * pixelsBlock1;
                            int globalpixelstartposition = pixel + pixelblockstartposition;
                            int pixelblockchunklength = pixelsBlock1;
                            int globalpixelendposition = globalpixelstartposition + pixelblockchunklength - 1;
                            int planePixels = samplesPerFrame / channelCount;
                            // Last-block clipping, as in the non-drizzle loop.
                            if (globalpixelendposition >= planePixels) {
                                pixelblockchunklength = planePixels - globalpixelstartposition;
                            }
                            for (int pix = 0; pix < pixelblockchunklength; pix++) {
                                // Division by 65,535 maps 65,535 to 1.0 and 32,768 to about
                                // 0.500008.
                                resultFloats[(globalpixelstartposition + pix) * channelCount + channel] = floats[pix] / shortRange;
                                if (createRejectionMap) {
                                    int imagecoordinate = (pixelblockstartposition + pix) * channelCount + channel;
                                    diskBytes[imagecoordinate] = clampToByte(floats[pixelsBlock1 + pix]);
                                    if (createWeightMap) {
                                        diskBytes2[imagecoordinate] = scaleToByte(floats[pixelsBlock2 + pix]);
                                        if (antiAlias) {
                                            diskDoubles[imagecoordinate] = floats[pixelsBlock3 + pix];
                                        }
                                    } else if (antiAlias) {
                                        diskDoubles[imagecoordinate] = floats[pixelsBlock2 + pix];
                                    }
                                } else if (createWeightMap) {
                                    int imagecoordinate = (pixelblockstartposition + pix) * channelCount + channel;
                                    diskBytes2[imagecoordinate] = scaleToByte(floats[pixelsBlock1 + pix]);
                                    if (antiAlias) {
                                        diskDoubles[imagecoordinate] = floats[pixelsBlock2 + pix];
                                    }
                                } else if (antiAlias) {
                                    diskDoubles[(pixelblockstartposition + pix) * channelCount + channel] = floats[pixelsBlock1 + pix];
                                }
                            }
                        }
                    }
                    if (createRejectionMap | createWeightMap | antiAlias) {
                        int mapOffset = pixel * channelCount;
                        if (createRejectionMap) {
                            rejectionFileMapper.writeBytes(mapOffset, diskBytes.length, diskBytes, 0);
                        }
                        if (createWeightMap) {
                            sharedBufferB.writeBytes(mapOffset, diskBytes2.length, diskBytes2, 0);
                        }
                        if (antiAlias) {
                            normalizationFileMapper.writeFloats(mapOffset, diskDoubles.length, diskDoubles, 0);
                        }
                    }
                }
                readBuffer = null;
                weightReadBuffer = null;
                frameWindow = null;
                weightWindow = null;
                ConsolePanel.writeLine(frameLabel + " constructing integration result");
                ConsoleEvents.relay.fire("writeLineToConsoleString", 0, 0, frameLabel + " constructing integration result", null, 0, 0);
                // The float raster wraps resultFloats directly.
                DataBufferFloat dataBuffer = new DataBufferFloat(resultFloats, samplesPerFrame);
                WritableRaster r = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, frameWidth, frameHeight,
                        channelCount, frameWidth * channelCount, bandIndices), dataBuffer, null);
                ComponentColorModel resultModel = new ComponentColorModel(colorSpace, hasAlpha, alphaPremultiplied, transparency,
                        r.getDataBuffer().getDataType());
                // Slot 1 now holds the 0-to-1 float image.
                baseResults[1] = new BufferedImage(resultModel, r, false, new Properties());
                baseResults[27] = lncResults;
            }
            // Per-thread scratch and the corrector are released after the result is built.
            iNC.reset();
            // Scratch rows are released once the 16-bit result is built.
            pixelBlock = null;
            seedsBlock1 = null;
            seedsBlock2 = null;
            seedsBlock3 = null;
            seedsBlock4 = null;
            seedsBlock5 = null;
            outputBlock = null;
            if (Thread.interrupted()) {
                cleanupAfterCancel();
                return null;
            }
            int finalProgress = 98;
            if (finalProgress != prevProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                progressListener.setProgress(finalProgress);
            }
        }
        // The frame mappers are closed only when keepFiles is false. The rejection, weight and
        // normalization map mappers are not closed here either way.
        if (!this.keepFiles) {
            // Closing here runs before cleanupAfterFinish, which then finds both fields null.
            integrationFileMapper.close();
            integrationFileMapper = null;
            if (sharedBufferE != null) {
                sharedBufferE.close();
                sharedBufferE = null;
            }
        }
        // Outstanding futures are cancelled before the result is handed back.
        cancelFutures();
        // Slot 48 gets flux and slot 15 the dimensions, from the first frame or frameInfo slot 8.
        // Slot 51 gets the first frame's header, overwriting what the last frame brought.
        baseResults[48] = flux;
        // Slot 15 gets the dimensions even though cleanupAfterFinish nulls the field next.
        baseResults[15] = dimensions;
        // On the frameInfo path header is null, so slot 51 is cleared.
        baseResults[51] = header;
        // 100 is sent without the throttle check, so a successful run always ends at 100.
        progressListener.setProgress(100);
        // Cleanup runs after the result slots are filled. It releases buffers and sorters but
        // leaves the returned array intact.
        cleanupAfterFinish();
        // On the loading path this is the last frame's loader array. Slots other than 1, 15, 27,
        // 48 and 51 still carry that frame's values.
        return baseResults;
    }

    // centre of the bounding box of all non-zero samples and the non-zero sample count per band
    private static double[] computeStarBounds(Object[] baseResults) {
        // minX and minY start at the largest int value, maxX and maxY at 0. A frame with no
        // positive sample keeps these starting values, giving a centre near 1.07E9 on both axes
        // and a count of 0.
        long globalSum = 0L;
        // 2.147483647E09 is Integer.MAX_VALUE written as a double.
        double minX = 2.147483647E09;
        double maxX = 0.0;
        double minY = 2.147483647E09;
        double maxY = 0.0;
        // The image must still be in slot 1. The caller calls this before it drops slot 1.
        WritableRaster r = ((BufferedImage) baseResults[1]).getRaster();
        int curErodedWidth = r.getWidth();
        int curErodedHeight = r.getHeight();
        int bands = r.getNumBands();
        // Band is the outermost loop, so the image is scanned once per band. A 3-band frame costs
        // three full passes.
        for (int band = 0; band < bands; band++) {
            for (int y = 0; y < curErodedHeight; y++) {
                for (int x = 0; x < curErodedWidth; x++) {
                    // Only strictly positive samples count, so negative values are treated like
                    // zero. Every band is scanned, so the box is the union over all bands.
                    if (r.getSampleFloat(x, y, band) > 0.0F) {
                        // globalSum counts positive samples across all bands, not pixels.
                        globalSum += 1L;
                        if (x < minX) {
                            minX = x;
                        }
                        if (x > maxX) {
                            maxX = x;
                        }
                        if (y < minY) {
                            minY = y;
                        }
                        if (y > maxY) {
                            maxY = y;
                        }
                    }
                }
            }
        }
        // Centre of the box: positive samples spanning x = 100 to 3899 give 100 + 3799 / 2 =
        // 1999.5.
        double imageCx = minX + (maxX - minX) / 2.0;
        // Example: positive samples spanning y = 50 to 2949 give a centre y of 1499.5.
        double imageCy = minY + (maxY - minY) / 2.0;
        // The result holds the centre x, the centre y and the per-band average count.
        double[] bounds = new double[3];
        bounds[0] = imageCx;
        bounds[1] = imageCy;
        // The count is averaged over bands and can be fractional: 10 positive samples over 3 bands
        // give about 3.33.
        bounds[2] = (double) globalSum / bands;
        return bounds;
    }

    /**
     * Callable entry point; a null result means the run was cancelled or failed.
     */
    @Override
    public Object call() {
        // call() forwards to integrate(), so submitting the task to an executor runs the whole
        // integration on that executor's thread.
        return integrate();
    }
}
