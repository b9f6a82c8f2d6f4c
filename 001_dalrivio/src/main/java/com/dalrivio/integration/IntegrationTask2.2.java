package com.dalrivio.integration;

import console.ConsoleDispatcher;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.imageLoaders.BayerCropBounds;
import com.dalrivio.imageLoaders.ImageFrame;
import java.beans.PropertyChangeListener;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.swing.SwingWorker;

/**
 * Settings holder and console reporter for one integration run. The constructor takes the run's
 * options as arguments, but parts of the summary it logs (composition, projection, scale,
 * demosaic, drizzle and normalization choices) come from the current selections of static
 * AstroPixelProcessor controls. The summary therefore reflects the UI at construction time, not
 * anything passed in.
 */
public class IntegrationTask2 extends SwingWorker implements PropertyChangeListener {

    int diffractionProtection;

    final int channelCount;
    private final int bufferSize;

    boolean flipHorizontal;
    boolean createRejectionMap;
    boolean createWeightMap;
    boolean createNormalizationMap;
    int rejectionIterations;
    private Object[][] cacheTable;

    public boolean cancelRequested;
    public boolean done;
    private boolean enabled;

    private final String cacheDirectory;
    final int integrationModeIndex;
    private boolean calibrate;
    private boolean calibrated;
    boolean analysisRequested;
    private String frameType;
    private final String rejectionFilter;
    private final String lncFilterName;
    private String formatName;
    /**
     * Static, so every instance shares it. It is set only when the frame type matches one of the
     * five handled types; otherwise it keeps whatever the previous instance left, or null if none
     * ran yet.
     */
    static String logPrefix;

    short[] frameWeights;
    boolean hasWeights;

    private ImageFrame[] frameLoaders;
    boolean mappedFileUsed;
    private float[][] buffer;
    private Object[] frameInfo;
    private Object[][] mapperHeaders;
    private double dropletSize;
    float kappaLow;
    float kappaHigh;
    private boolean aborted;
    boolean localNormalization;

    int frameCount;
    private String errorMessage;
    /**
     * One single-thread executor is shared by all instances, so anything submitted to it runs one
     * job at a time, in submission order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(AstroPixelProcessor.threadFactory);

    float[][] chromaRows;

    public IntegrationTask2(ImageFrame[] frameLoaders, boolean calibrated, Object[] frameInfo, String cacheDirectory, boolean calibrate, float kappaLow, float kappaHigh, boolean analysisRequested, String diffraction, String frameType, String filter, String format, short[] weights, boolean flipHorizontal, boolean createRejectionMap, boolean createWeightMap, boolean createNormaliationMap, boolean localNormalization, int rejectionIterations, String lncFilterName, int bufferSize, String errorMessage, boolean enabled, Object[][] mapperHeaders, boolean aborted, Object[][] cacheTable, double dropletSize) {

        this.calibrated = calibrated;

        this.frameInfo = frameInfo;
        this.errorMessage = errorMessage;

        mappedFileUsed = false;
        cancelRequested = false;
        done = false;

        this.frameLoaders = frameLoaders;
        this.cacheDirectory = cacheDirectory;

        // integrationModeIndex is final, so every branch must assign it exactly once. The lookup
        // matches against integrationModes by string equality, and any unmatched string falls back
        // to index 0. A null cacheDirectory throws here.
        if (this.cacheDirectory.equals(AstroPixelProcessor.integrationModes[0])) {
            this.integrationModeIndex = 0;
        } else if (this.cacheDirectory.equals(AstroPixelProcessor.integrationModes[1])) {
            this.integrationModeIndex = 1;
        } else if (this.cacheDirectory.equals(AstroPixelProcessor.integrationModes[2])) {
            this.integrationModeIndex = 2;
        } else {
            this.integrationModeIndex = 0;
        }

        if (this.frameInfo == null) {
            this.frameCount = this.frameLoaders.length;
        } else {
            // When frame info is supplied, its third element is the frame count and must be an
            // Integer for the unboxing cast. Only without frame info does the count come from the
            // number of loaders.
            this.frameCount = (int) this.frameInfo[2];
        }

        this.calibrate = calibrate;
        this.kappaLow = kappaLow;
        this.kappaHigh = kappaHigh;
        this.analysisRequested = analysisRequested;

        // Only the exact string "none" maps to 0. Any other value must parse as an int, or
        // Integer.parseInt throws NumberFormatException and the task is never created.
        if (diffraction.equals("none")) {
            this.diffractionProtection = 0;
        } else {
            this.diffractionProtection = Integer.parseInt(diffraction);
        }

        this.frameType = frameType;
        // Only frame types 0, 1, 2, 3 and 11 set a prefix. Light frames use the integrate step
        // label, and the others use the calibrate step label.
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
        // channelCount is final and is derived from the position of the filter in
        // rejectionFilters, 0 to 4. An unknown filter name also yields 0, the same as the first
        // filter. A null filter throws.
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
        // Weights are treated as present whenever the array is non-null. An empty array still
        // counts as weighted and logs only the header line.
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

        // Null is normalized to "none" so that later string use of this final field never sees
        // null.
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
        String strCalV = null;

        // Light frames (frameTypes[0]) get the full summary. The calibration types that follow
        // (flat, dark, bias, dark flat) share a shorter layout that reports CFA handling without
        // demosaicing. Flats also add their normalization and blur settings.
        if (this.frameType.equals(AstroPixelProcessor.frameTypes[0])) {
            String compModeStr = logPrefix + " composition: " + (String) AstroPixelProcessor.compositionCombo.getItemAt(AstroPixelProcessor.compositionCombo.getSelectedIndex()) + System.lineSeparator();
            String weightStr = logPrefix + " integration weights: " + formatName + System.lineSeparator();
            String strP = (String) AstroPixelProcessor.projectionCombo.getItemAt(AstroPixelProcessor.projectionCombo.getSelectedIndex());
            String strPr = null;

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
            // The scale item is cast to a boxed float, so the combo must hold Float values or this
            // throws ClassCastException. Multiplying by 1000 and truncating keeps three decimals
            // for display, e.g. 1.23456 becomes 1234 and prints as 1.234.
            int resInt = (int) (1000.0f * (float) AstroPixelProcessor.scaleCombo.getItemAt(AstroPixelProcessor.scaleCombo.getSelectedIndex()));
            float resR = resInt / 1000.0f;
            String resStr = null;

            String demAlg = (String) AstroPixelProcessor.demosaicAlgorithmCombo.getItemAt(AstroPixelProcessor.demosaicAlgorithmCombo.getSelectedIndex());
            String demPat = (String) AstroPixelProcessor.demosaicPatternCombo.getItemAt(AstroPixelProcessor.demosaicPatternCombo.getSelectedIndex());
            String demCfa = null;
            String strNrmMode = null;

            if (AstroPixelProcessor.forceCfaCheck.isSelected()) {
                demCfa = "Force CFA enabled: forcing demosaicing of frames";
            } else {
                demCfa = "Force CFA disabled: only demosaicing frames if frames contain relevant metadata";
            }

            String strIntMod = (String) AstroPixelProcessor.integrationTypeCombo.getItemAt(AstroPixelProcessor.integrationTypeCombo.getSelectedIndex());
            String strIntPrefix = null;

            // integrationTypes[0] is regular integration. The other types are drizzle variants
            // that read the droplet size and kernel instead of the resampling filter.
            if (strIntMod.equals(AstroPixelProcessor.integrationTypes[0])) {
                String strFiltRes = (String) AstroPixelProcessor.resamplingFilterCombo.getItemAt(AstroPixelProcessor.resamplingFilterCombo.getSelectedIndex());
                String strNuos = "";

                if (AstroPixelProcessor.nuosCheck.isSelected()) {
                    strNuos = "-NUOS";
                }

                // The first two resampling filters never get the NUOS suffix, even when the NUOS
                // box is checked. Only the other filters show it.
                if (strFiltRes.equals(AstroPixelProcessor.resamplingFilters[0]) | strFiltRes.equals(AstroPixelProcessor.resamplingFilters[1])) {
                    strIntPrefix = logPrefix + " regular integration/no Drizzle: data resampling filter: " + strFiltRes + System.lineSeparator();
                } else {
                    strIntPrefix = logPrefix + " regular integration/no Drizzle: data resampling filter: " + strFiltRes + strNuos + System.lineSeparator();
                }

                resStr = logPrefix + " scaling integration/increasing resolution: " + resR + "x" + System.lineSeparator();
                strInt = logPrefix + " " + demCfa + System.lineSeparator() + logPrefix + " demosaic algorithm: " + demAlg + System.lineSeparator() + logPrefix + " demosaic pattern: " + demPat + System.lineSeparator();
            } else {
                // Same three-decimal truncation for the droplet size, but the item is cast to a
                // boxed double, so this combo must hold Double values. For example, 0.6667 becomes
                // 666 and prints as 0.666.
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
                    // In Bayer Drizzle, the logged algorithm is the one returned for Bayer
                    // drizzle, not the raw combo selection, and the summary states that no
                    // demosaicing is done.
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

            // With the first rejection filter, only the filter name is logged. Any other filter
            // also logs the kappa limits, diffraction protection and rejection-map flag.
            if (rejectionFilter.equals(AstroPixelProcessor.rejectionFilters[0])) {
                fltStr = logPrefix + " outlier rejection filter: " + rejectionFilter + System.lineSeparator();
            } else {
                String strDiff = diffraction;

                // For display only, a diffraction setting of "0" is shown as "none", matching how
                // "none" is already stored as 0.
                if (strDiff.equals("0")) {
                    strDiff = "none";
                }

                fltStr = logPrefix + " outlier rejection local normalization: " + analysisRequested + System.lineSeparator() + logPrefix + " outlier rejection filter: " + rejectionFilter + System.lineSeparator() + logPrefix + " outlier rejection kappa low: " + this.kappaLow + System.lineSeparator() + logPrefix + " outlier rejection kappa high: " + this.kappaHigh + System.lineSeparator() + logPrefix + " outlier rejection diffraction protection: " + strDiff + System.lineSeparator() + logPrefix + " create rejection map: " + this.createRejectionMap + System.lineSeparator();
            }

            String strLnc = null;

            if (localNormalization) {
                strLnc = logPrefix + " use Local Normalization Correction: " + localNormalization + System.lineSeparator() + logPrefix + " Local Normalization Correction degree: " + this.lncFilterName + System.lineSeparator() + logPrefix + " Local Normalization Correction iterations: " + bufferSize + System.lineSeparator();
            } else {
                strLnc = logPrefix + " use Local Normalization Correction: " + localNormalization + System.lineSeparator();
            }

            String strAlloc = logPrefix + " integration mode: " + cacheDirectory + System.lineSeparator();

            // For any drizzle type, the mode line adds that this integration mode is forced for
            // flux conservation.
            if (!strIntMod.equals(AstroPixelProcessor.integrationTypes[0])) {
                strAlloc = logPrefix + " integration mode: " + cacheDirectory + "(" + strIntMod + " so forcing " + cacheDirectory + " integration mode for flux conservation of drizzle integration)" + System.lineSeparator();
            }

            String strNrm = (String) AstroPixelProcessor.normalizationModeCombo.getItemAt(AstroPixelProcessor.normalizationModeCombo.getSelectedIndex());
            String strNrmMet = (String) AstroPixelProcessor.normalizationMethodCombo.getItemAt(AstroPixelProcessor.normalizationMethodCombo.getSelectedIndex());
            strNrmMode = logPrefix + " normalization mode: " + strNrm + System.lineSeparator() + logPrefix + " normalization method: " + strNrmMet + System.lineSeparator();

            if (hasWeights) {
                strCalV = logPrefix + " integrating with the following weights per frame: " + System.lineSeparator();

                // Frames are numbered from 1 in the log, so index 0 prints as frame 1.
                for (int i = 0; i < frameWeights.length; i++) {
                    strCalV += logPrefix + " frame: " + (i + 1) + " weight: " + frameWeights[i] + System.lineSeparator();
                }
            } else {
                strCalV = logPrefix + " no integration weights per frame " + System.lineSeparator();
            }

            message = logPrefix + " starting integration task..." + System.lineSeparator() + compModeStr + weightStr + strCalV + strPr + strAlloc + strIntPrefix + resStr + strInt + strNrmMode + strBnn + logPrefix + " number of frames: " + frameCount + System.lineSeparator() + logPrefix + " frame type: " + this.frameType + System.lineSeparator() + fltStr + logPrefix + " create weight map (MBB and/or Drizzle): " + createWeightMap + System.lineSeparator() + logPrefix + " create normalization map: " + createNormalizationMap + System.lineSeparator() + strLnc;

        } else if (this.frameType.equals(AstroPixelProcessor.frameTypes[1])) {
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

        // The same summary goes both to the console panel and through the console dispatcher.
        ConsolePanel.writeLine(message);
        ConsoleDispatcher.dispatch("writeLineToConsoleString", 0, 0, message, null, 0, 0);
    }
}
