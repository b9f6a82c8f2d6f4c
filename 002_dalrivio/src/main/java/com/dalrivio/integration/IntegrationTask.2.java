package com.dalrivio.integration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsoleLog;
import com.dalrivio.imageLoaders.DrizzleHelper;
import com.dalrivio.imageLoaders.FrameLoader;
import com.dalrivio.progresslistener.ConsoleProgressListener;
import com.dalrivio.progresslistener.ProgressReporter;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Holds the settings for integrating one stack of frames and writes a report of them to the
 * console when it is built. A null frameType, integrationMode, diffractionProtection or
 * rejectionFilter throws NullPointerException in the constructor.
 */
public class IntegrationTask implements Callable {
    /**
     * Static, so it is shared by every task. Each constructor overwrites it, and the most recently
     * built task's label applies to all. A frame type with no matching branch leaves the previous
     * value in place, which is null if no task has set it yet.
     */
    static String frameLabel;
    final int integrationModeIndex;
    final int rejectionFilterIndex;
    final int frameCount;
    final float kappaLow;
    final float kappaHigh;
    final boolean gammaCorrect;
    final int diffractionProtection;
    final boolean createRejectionMap;
    final boolean createWeightMap;
    final boolean antiAlias;
    final boolean forceCfa;
    final int localNormalizationScale;
    final public ProgressReporter progressListener;
    private final FrameLoader[] frameLoaders;
    /**
     * One slot per frame loader, at the same index. The array is empty when there are no loaders.
     */
    private final Future[] frameLoadFutures;
    private final String frameType;
    private final String outputPath;
    private final String projectionName;
    private final String lncLabel;
    private final int lncWindowSize;
    private final boolean previewOnly;
    private final Object[][] metadata;
    private final Object[] frameInfo;
    private final boolean hasAlpha2;
    private final Object[][] paramsB;
    private final double flux;
    private final boolean hasDrizzle;
    private final boolean keepFiles;
    private boolean cancelled = false;
    boolean aborted;
    public boolean processed;
    public boolean showProgress;
    boolean dithered;
    short[] frameWeights;
    boolean localNormalization;

    /**
     * If frameInfo is null, frameLoaders must not be null, because the frame count then comes from
     * its length. diffractionProtection must be "none" or a decimal integer.
     */
    public IntegrationTask(FrameLoader[] frameLoaders, boolean keepFiles, Object[] frameInfo, String integrationMode, boolean hasDrizzle, float kappaLow, float kappaHigh, boolean gammaCorrect, String diffractionProtection, String frameType, String rejectionFilter, String outputPath, short[] frameWeights, boolean forceCfa, boolean createRejectionMap, boolean createWeightMap, boolean antiAlias, boolean localNormalization, int localNormalizationScale, String lncLabel, int lncWindowSize, String projectionName, boolean previewOnly, Object[][] metadata, boolean hasAlpha2, Object[][] paramsB, double flux) {

        // Every task reports progress to the same static console, so output from tasks running at
        // the same time goes to one place.
        progressListener = new ProgressReporter(new ConsoleProgressListener(AstroPixelProcessor.progressConsole));

        this.keepFiles = keepFiles;
        this.frameInfo = frameInfo;
        this.projectionName = projectionName;
        aborted = false;
        processed = false;
        showProgress = false;

        this.frameLoaders = frameLoaders;
        // A null loader array still gets an empty futures array, so later code can rely on
        // frameLoadFutures being non-null.
        if(this.frameLoaders != null) {
            this.frameLoadFutures = new Future[this.frameLoaders.length];
        } else {
            this.frameLoadFutures = new Future[0];
        }

        // Matched by string equality against the shared mode table. An unrecognised name quietly
        // becomes mode 0 instead of failing.
        if (integrationMode.equals(AstroPixelProcessor.integrationModes[0])) {
            integrationModeIndex = 0;
        } else if (integrationMode.equals(AstroPixelProcessor.integrationModes[1])) {
            integrationModeIndex = 1;
        } else if (integrationMode.equals(AstroPixelProcessor.integrationModes[2])) {
            integrationModeIndex = 2;
        } else {
            integrationModeIndex = 0;
        }

        if (frameInfo == null) {
            frameCount = frameLoaders.length;
        } else {
            // frameInfo[2] must be a boxed Integer. Any other type throws ClassCastException, and
            // null throws NullPointerException when unboxed.
            frameCount = (Integer) frameInfo[2]; // get frame count from frame info
        }


        //set the task driz mode
        this.hasDrizzle = hasDrizzle;


        this.kappaLow = kappaLow;
        this.kappaHigh = kappaHigh;
        this.gammaCorrect = gammaCorrect;
        // "none" is stored as 0. Anything else goes through Integer.parseInt, so text such as
        // "5px" throws NumberFormatException and the task is never built.
        if (diffractionProtection.equals("none")) {
            this.diffractionProtection = 0;
        } else {
            this.diffractionProtection = Integer.parseInt(diffractionProtection);
        }
        this.frameType = frameType;
        // Index 11 of frameTypes is dark flat. The indexes in between match no branch here and
        // leave frameLabel as it was.
        if (frameType.equals(AstroPixelProcessor.frameTypes[0])) {
            frameLabel = "6) INTEGRATE: integrate light frames:";
        } else if (frameType.equals(AstroPixelProcessor.frameTypes[1])) {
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

        this.createRejectionMap = createRejectionMap;
        this.createWeightMap = createWeightMap;
        this.antiAlias = antiAlias;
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
        this.previewOnly = previewOnly;
        this.metadata = metadata;
        this.hasAlpha2 = hasAlpha2;
        this.paramsB = paramsB;
        this.flux = flux;


        // report the integration settings
        String writeLine = null;

        // panel output
        if (frameType.equals(AstroPixelProcessor.frameTypes[0])) {   // integration light frames
            // The light-frame report reads the current Swing selections, not the constructor
            // arguments. The UI components must already exist, and the report shows what the panel
            // holds at construction time.
            String writeLine0 = frameLabel + " composition: " + (String) AstroPixelProcessor.compositionCombo.getItemAt(AstroPixelProcessor.compositionCombo.getSelectedIndex()) + System.lineSeparator();
            String writeLine1 = frameLabel + " integration weights: " + outputPath + System.lineSeparator();


            String s = (String) AstroPixelProcessor.projectionCombo.getItemAt(AstroPixelProcessor.projectionCombo.getSelectedIndex());
            String writeLine10;
            // Any projection other than the first gets a note that it needs calibrated projective
            // registration.
            if (s.equals(AstroPixelProcessor.projections[0])) {
                writeLine10 = frameLabel + " projection of data: " + s + System.lineSeparator();
            } else {
                writeLine10 = frameLabel + " projection of data: " + s + "(only possible in calibrated projective registration mode)" + System.lineSeparator();
            }

            String writeLine11 = null;
            if (AstroPixelProcessor.backgroundNeutralizationCheck.isSelected()) {
                writeLine11 = frameLabel + " applying background neutralization in normalization" + System.lineSeparator();
            } else {
                writeLine11 = frameLabel + " NOT applying background neutralization in normalization" + System.lineSeparator();
            }

            // The item must be a Float for the cast to unbox. It is truncated, not rounded, to
            // three decimals: 1.23456 becomes (int) 1234.56 = 1234, and 1234 / 1000f = 1.234.
            float scale = ((int) (1000 * ((float) AstroPixelProcessor.scaleCombo.getItemAt(AstroPixelProcessor.scaleCombo.getSelectedIndex())))) / 1000f;
            String writeLine12 = null;

            String da = (String) AstroPixelProcessor.demosaicAlgorithmCombo.getItemAt(AstroPixelProcessor.demosaicAlgorithmCombo.getSelectedIndex());
            String db = (String) AstroPixelProcessor.demosaicPatternCombo.getItemAt(AstroPixelProcessor.demosaicPatternCombo.getSelectedIndex());
            String writeLineDx = null;
            String forceMessage = null;
            // This reads the check box, not this.forceCfa, so the printed setting follows the UI.
            if (AstroPixelProcessor.forceCfaCheck.isSelected()) {
                forceMessage = "Force CFA enabled: forcing demosaicing of frames";
            } else {
                forceMessage = "Force CFA disabled: only demosaicing frames if frames contain relevant metadata";
            }

            String tInteg = (String) AstroPixelProcessor.integrationTypeCombo.getItemAt(AstroPixelProcessor.integrationTypeCombo.getSelectedIndex());

            String writeLine13 = null;
            if (tInteg.equals(AstroPixelProcessor.integrationTypes[0])) {   // regular integration
                String d0 = (String) AstroPixelProcessor.resamplingFilterCombo.getItemAt(AstroPixelProcessor.resamplingFilterCombo.getSelectedIndex());
                String n0 = "";
                if(AstroPixelProcessor.nuosCheck.isSelected()) {
                    n0 ="-NUOS";
                }
                // Resampling filters 0 and 1 never get the -NUOS suffix, even when NUOS is
                // checked. Both comparisons always run because the operator is the
                // non-short-circuit |.
                if ((d0.equals(AstroPixelProcessor.resamplingFilters[0])) | (d0.equals(AstroPixelProcessor.resamplingFilters[1]))) {
                    writeLine13 = frameLabel + " regular integration/no Drizzle: data resampling filter: " + d0 + System.lineSeparator();
                } else{
                    writeLine13 = frameLabel + " regular integration/no Drizzle: data resampling filter: " + d0 + n0 + System.lineSeparator();
                }
                writeLine12 = frameLabel + " scaling integration/increasing resolution: " + scale + "x" + System.lineSeparator();
                writeLineDx = frameLabel + " " + forceMessage + System.lineSeparator() + frameLabel + " demosaic algorithm: " + da + System.lineSeparator() + frameLabel + " demosaic pattern: " + db + System.lineSeparator();
            } else {   // drizzle integration
                // Unlike scale, this item must be a Double to unbox. It is truncated to three
                // decimals the same way.
                float s1 = ((int) (1000 * ((double) AstroPixelProcessor.dropletSizeCombo.getItemAt(AstroPixelProcessor.dropletSizeCombo.getSelectedIndex())))) / 1000f;
                String d0 = (String) AstroPixelProcessor.drizzleKernelCombo.getItemAt(AstroPixelProcessor.drizzleKernelCombo.getSelectedIndex());

                // If tInteg is neither type 1 nor type 2, writeLine12, writeLine13 and writeLineDx
                // stay null and appear as the text "null" in the final report.
                if (tInteg.equals(AstroPixelProcessor.integrationTypes[1])) {   // DRIZZLE mode
                    writeLine13 = frameLabel + " Drizzle integration: kernel: " + d0 + System.lineSeparator() + frameLabel + " Drizzle integration: droplet size: " + s1 + "x pixel" + System.lineSeparator();
                    writeLine12 = frameLabel + " Drizzle integration: scaling integration/increasing resolution: " + scale + "x" + System.lineSeparator();
                    writeLineDx = frameLabel + " " + forceMessage + System.lineSeparator() + frameLabel + " demosaic algorithm: " + da + System.lineSeparator() + frameLabel + " demosaic pattern: " + db + System.lineSeparator();
                } else  if (tInteg.equals(AstroPixelProcessor.integrationTypes[2])) {   // Bayer DRIZZLE mode
                    writeLine13 = frameLabel + " Bayer Drizzle integration: kernel: " + d0 + System.lineSeparator() + frameLabel + " Bayer Drizzle integration: droplet size: " + s1 + "x pixel" + System.lineSeparator();
                    writeLine12 = frameLabel + " Bayer Drizzle integration: scaling integration/increasing resolution: " + scale + "x" + System.lineSeparator();
                    // Bayer drizzle does not demosaic, so it reports the label DrizzleHelper
                    // derives from the algorithm rather than the algorithm itself.
                    String bd = com.dalrivio.imageLoaders.DrizzleHelper.drizzleModeLabel(da);
                    // The message set above is replaced with wording about Bayer CFA processing
                    // instead of demosaicing.
                    forceMessage = null;
                    if (AstroPixelProcessor.forceCfaCheck.isSelected()) {
                        forceMessage = "Force CFA enabled: forcing Bayer CFA processing";
                    } else {
                        forceMessage = "Force CFA disabled: only processing Bayer CFA frames if frames contain relevant metadata";
                    }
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
                writeLine15 =
                        frameLabel + " use Local Normalization Correction: " + localNormalization + System.lineSeparator() +
                                frameLabel + " Local Normalization Correction degree: " + lncLabel + System.lineSeparator() +
                                frameLabel + " Local Normalization Correction iterations: " + lncWindowSize + System.lineSeparator();
            } else {
                writeLine15 = frameLabel + " use Local Normalization Correction: " + localNormalization + System.lineSeparator();
            }

            String writeLine2 = frameLabel + " integration mode: " + integrationMode + System.lineSeparator();

            // Only the wording changes: any non-regular integration type gets a flux conservation
            // note. The mode value itself is not changed here.
            if(!tInteg.equals(AstroPixelProcessor.integrationTypes[0])) {
                writeLine2 = frameLabel + " integration mode: " + integrationMode + "(" + tInteg + " so forcing " + integrationMode +" integration mode for flux conservation of drizzle integration)"+ System.lineSeparator();
            }


            String z0 = (String) AstroPixelProcessor.normalizationModeCombo.getItemAt(AstroPixelProcessor.normalizationModeCombo.getSelectedIndex());
            String z1 = (String) AstroPixelProcessor.normalizationMethodCombo.getItemAt(AstroPixelProcessor.normalizationMethodCombo.getSelectedIndex());
            String writeLine3 = frameLabel + " normalization mode: " + z0 + System.lineSeparator() + frameLabel + " normalization method: " + z1 + System.lineSeparator();

            String writeLine4 = null;
            if (dithered) {
                writeLine4 = frameLabel + " integrating with the following weights per frame: " + System.lineSeparator();
                for (int i = 0; i < frameWeights.length; i++) {
                    // Frames are numbered from 1 in the report, while the weight array is read
                    // from index 0.
                    String line = frameLabel + " frame: " + (i + 1) + " weight: " + frameWeights[i] + System.lineSeparator();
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

            float kLow = kappaLow;
            float kHigh = kappaHigh;
            String filter = rejectionFilter;

            String x0 = (String) AstroPixelProcessor.flatBlurMethodCombo.getItemAt(AstroPixelProcessor.flatBlurMethodCombo.getSelectedIndex());
            String x1 = (String) AstroPixelProcessor.flatNormalizationMethodCombo.getItemAt(AstroPixelProcessor.flatNormalizationMethodCombo.getSelectedIndex());
            // Only flats report normalization and blur. The mode is always printed as "regular",
            // whatever the light-frame normalization combo holds.
            String writeLine3 = frameLabel + " normalization mode: " + "regular" + System.lineSeparator() + frameLabel + " normalization method: " + x1 + System.lineSeparator() + frameLabel + " blur method: " + x0 + System.lineSeparator();

            String writeLine14 = null;
            if (filter.equals(AstroPixelProcessor.rejectionFilters[0])) {   // none
                writeLine14 = frameLabel + " outlier rejection filter: " + filter + System.lineSeparator();
            } else {
                writeLine14 = frameLabel + " outlier rejection filter: " + filter + System.lineSeparator() + frameLabel + " outlier rejection kappa low : " + kLow + System.lineSeparator() + frameLabel + " outlier rejection kappa high: " + kHigh + System.lineSeparator() + frameLabel + " create rejection map: " + createRejectionMap + System.lineSeparator();
            }

            String writeLine2 = frameLabel + " integration mode: " + integrationMode0 + System.lineSeparator();

            // Calibration frames are never resampled, so the filter is always reported as not
            // applicable.
            String writeLine13 = frameLabel + " regular integration/no Drizzle: data resampling filter: not applicable" + System.lineSeparator();


            String da = (String) AstroPixelProcessor.demosaicAlgorithmCombo.getItemAt(AstroPixelProcessor.demosaicAlgorithmCombo.getSelectedIndex());
            String db = (String) AstroPixelProcessor.demosaicPatternCombo.getItemAt(AstroPixelProcessor.demosaicPatternCombo.getSelectedIndex());
            String writeLineDx = null;
            String forceMessage = null;
            if (AstroPixelProcessor.forceCfaCheck.isSelected()) {
                forceMessage = "Force CFA enabled: forcing Bayer CFA processing of frames";
            } else {
                forceMessage = "Force CFA disabled: only Bayer CFA processing of frames if frames contain relevant metadata";
            }
            // Calibration works on raw CFA pixels, so the demosaic settings are printed for
            // reference only.
            writeLineDx = frameLabel + " " + forceMessage + System.lineSeparator() + frameLabel + " NOT demosaicing (calibration on CFA pixels)" + System.lineSeparator() + frameLabel + " demosaic algorithm: " + da + System.lineSeparator() + frameLabel + " demosaic pattern: " + db + System.lineSeparator();



            writeLine = frameLabel + " starting integration task..." + System.lineSeparator() + writeLine2 + writeLine13 + writeLineDx + writeLine3 + frameLabel + " number of frames: " + frameCount + System.lineSeparator() + frameLabel + " frame type: " + frameType + System.lineSeparator() + writeLine14;
        } else if (frameType.equals(AstroPixelProcessor.frameTypes[2])) {   // integration dark frames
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

            String da = (String) AstroPixelProcessor.demosaicAlgorithmCombo.getItemAt(AstroPixelProcessor.demosaicAlgorithmCombo.getSelectedIndex());
            String db = (String) AstroPixelProcessor.demosaicPatternCombo.getItemAt(AstroPixelProcessor.demosaicPatternCombo.getSelectedIndex());
            String writeLineDx = null;
            String forceMessage = null;
            if (AstroPixelProcessor.forceCfaCheck.isSelected()) {
                forceMessage = "Force CFA enabled: forcing Bayer CFA processing of frames";
            } else {
                forceMessage = "Force CFA disabled: only Bayer CFA processing of frames if frames contain relevant metadata";
            }
            writeLineDx = frameLabel + " " + forceMessage + System.lineSeparator() + frameLabel + " NOT demosaicing (calibration on CFA pixels)" + System.lineSeparator() + frameLabel + " demosaic algorithm: " + da + System.lineSeparator() + frameLabel + " demosaic pattern: " + db + System.lineSeparator();


            // Darks, bias and dark flats have no writeLine3, so no normalization lines appear.
            writeLine = frameLabel + " starting integration task..." + System.lineSeparator() + writeLine2 + writeLine13 + writeLineDx + frameLabel + " number of frames: " + frameCount + System.lineSeparator() + frameLabel + " frame type: " + frameType + System.lineSeparator() + writeLine14;
        } else if (frameType.equals(AstroPixelProcessor.frameTypes[3])) {   // integration bias frames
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

            String da = (String) AstroPixelProcessor.demosaicAlgorithmCombo.getItemAt(AstroPixelProcessor.demosaicAlgorithmCombo.getSelectedIndex());
            String db = (String) AstroPixelProcessor.demosaicPatternCombo.getItemAt(AstroPixelProcessor.demosaicPatternCombo.getSelectedIndex());
            String writeLineDx = null;
            String forceMessage = null;
            if (AstroPixelProcessor.forceCfaCheck.isSelected()) {
                forceMessage = "Force CFA enabled: forcing Bayer CFA processing of frames";
            } else {
                forceMessage = "Force CFA disabled: only Bayer CFA processing of frames if frames contain relevant metadata";
            }
            writeLineDx = frameLabel + " " + forceMessage + System.lineSeparator() + frameLabel + " NOT demosaicing (calibration on CFA pixels)" + System.lineSeparator() + frameLabel + " demosaic algorithm: " + da + System.lineSeparator() + frameLabel + " demosaic pattern: " + db + System.lineSeparator();



            writeLine = frameLabel + " starting integration task..." + System.lineSeparator() + writeLine2 + writeLine13 + writeLineDx + frameLabel + " number of frames: " + frameCount + System.lineSeparator() + frameLabel + " frame type: " + frameType + System.lineSeparator() + writeLine14;
        } else if (frameType.equals(AstroPixelProcessor.frameTypes[11])) {   // integration dark_flat frames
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
            String da = (String) AstroPixelProcessor.demosaicAlgorithmCombo.getItemAt(AstroPixelProcessor.demosaicAlgorithmCombo.getSelectedIndex());
            String db = (String) AstroPixelProcessor.demosaicPatternCombo.getItemAt(AstroPixelProcessor.demosaicPatternCombo.getSelectedIndex());
            String writeLineDx = null;
            String forceMessage = null;
            if (AstroPixelProcessor.forceCfaCheck.isSelected()) {
                forceMessage = "Force CFA enabled: forcing Bayer CFA processing of frames";
            } else {
                forceMessage = "Force CFA disabled: only Bayer CFA processing of frames if frames contain relevant metadata";
            }
            writeLineDx = frameLabel + " " + forceMessage + System.lineSeparator() + frameLabel + " NOT demosaicing (calibration on CFA pixels)" + System.lineSeparator() + frameLabel + " demosaic algorithm: " + da + System.lineSeparator() + frameLabel + " demosaic pattern: " + db + System.lineSeparator();



            writeLine = frameLabel + " starting integration task..." + System.lineSeparator() + writeLine2 + writeLine13 + writeLineDx + frameLabel + " number of frames: " + frameCount + System.lineSeparator() + frameLabel + " frame type: " + frameType + System.lineSeparator() + writeLine14;
        }
        // A frame type that matches no branch leaves writeLine null, and null is what gets written
        // and dispatched.
        ConsoleLog.writeLine(writeLine);
        // The same text also goes out as a console event, so any console listening for
        // "writeLineToConsoleString" shows it too. The unused numeric and object slots are passed
        // as 0 and null.
        ConsoleEvents.dispatcher.dispatch("writeLineToConsoleString",0,0, writeLine,null,0,0);
    }
}
