package com.dalrivio.astropixelprocessor;

import java.io.File;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

// This excerpt is one part of the preferences class. It holds the stored working directory,
// the saved window layout values, and the routines that copy those values to the
// application and save them. Members used here but declared in other excerpts:
//   private static String savedDirectoryPath
//   private static Boolean alignChannelsActiveValue
//   private static Boolean alignChannelsActiveDefault
//   private static Boolean splitChannelsActiveValue
//   private static Boolean splitChannelsActiveDefault
//   private static Boolean removeLightPollutionActiveValue
//   private static Boolean removeLightPollutionActiveDefault
//   private static Boolean demosaicBayerXTransCfaActiveValue
//   private static Boolean demosaicBayerXTransCfaActiveDefault
//   private static Boolean disableStarAnalysisActiveValue
//   private static Boolean disableStarAnalysisActiveDefault
//   private static Boolean cosmicRayNoiseReducerActiveValue
//   private static Boolean cosmicRayNoiseReducerActiveDefault
//   protected static int lowerLimitAreaSizeIndexValue
//   private static Boolean automaticStarsTargetActiveValue
//   private static Boolean automaticStarsTargetActiveDefault
//   protected static int automaticStarNumberIndexValue
//   public static int automaticStarNumberIndexDefault
//   private static Boolean disableRegistrationActiveValue
//   private static Boolean disableRegistrationActiveDefault
//   protected static int patternRecognitionIndex
//   private static int patternRecognitionsDescrIndexDefault
//   private static Boolean useDynamicDistortionActiveValue
//   private static Boolean useDynamicDistortionActiveDefault
//   protected static int registrationModeIndex
//   private static int registrationModeIndexDefault
//   protected static int registrationModelIndex
//   private static int registrationModelIndexDefault
//   protected static int projectionMethodIndexValue
//   private static int projectionMethodIndexDefault
//   protected static int registeredFramesScaleIndexValue
//   private static int registeredFramesScaleIndexDefault
//   protected static int interpolationMethodIndex
//   private static int interpolationMethodIndexDefault
//   private static Boolean noUnderOvershootActiveValue
//   private static Boolean noUnderOvershootActiveDefault
//   private static Boolean disableNormalizationActiveValue
//   private static Boolean disableNormalizationActiveDefault
//   protected static int normalizationModeIndex
//   private static int normalizationModeIndexDefault
//   protected static int normalizationMethodIndex
//   private static int normalizationMethodIndexDefault
//   protected static int normalizationScaleIndex
//   private static int normalizationScaleIndexDefault
//   private static Boolean neutralizeBackgroundActiveValue
//   private static Boolean neutralizeBackgroundActiveDefault
//   protected static int saveNormalizationScaleIndex
//   private static int saveNormalizedFramesScaleIndexDefault
//   protected static int normalizationInterpolationIndex
//   private static int saveNormalizedInterpolationIndexDefault
//   private static Boolean normalizationUnderOvershootActiveValue
//   private static Boolean normalizationUnderOvershootActiveDefault
//   private static Boolean applyRegistrationActiveValue
//   private static Boolean applyRegistrationActiveDefault
//   protected static int integrateMultiChannelIndexValue
//   private static int integrateMultiChannelIndexDefault
//   protected static int integrateMultiSessionIndexValue
//   private static int integrateMultiSessionIndexDefault
//   protected static int integrateMethodIndex
//   private static int integrateMethodIndexDefault
//   protected static int integrateWeightsIndex
//   private static int integrateWeightsIndexDefault
//   private static Boolean integrateLocalNormActiveValue
//   private static Boolean integrateLocalNormActiveDefault
//   protected static int outlierRejectionFilterIndexValue
//   private static int outlierRejectionFilterIndexDefault
//   protected static int outlierKappaLowIndex
//   private static int outlierRejKappaLowIndexDefault
//   protected static int outlierKappaHighIndex
//   private static int outlierRejKappaHighIndexDefault
//   protected static int diffractionProtectionIndex
//   private static int outlierDiffractionIndexDefault
//   protected static int compositionModeIndex
//   private static int compositionModeIndexDefault
//   protected static int lncDegreeIndex
//   private static int lncDegreeIndexDefault
//   protected static int lncIterationsIndex
//   private static int lncIterationsIndexDefault
//   private static Boolean enableMbbActiveValue
//   private static Boolean enableMbbActiveDefault
//   private static int defaultMultichannelIndex
//   private static int mbbPercentageDefault
//   private static Boolean createDrizzleMapActiveValue
//   private static Boolean createDrizzleMapActiveDefault
//   private static Boolean createOutlierMapActiveValue
//   private static Boolean createOutlierMapActiveDefault
//   private static Boolean createNormalizationMapActiveValue
//   private static Boolean createNormalizationMapActiveDefault
//   private static Boolean integrateNoUnderOvershootActiveValue
//   private static Boolean integrateNoUnderOvershootActiveDefault
//   protected static int pixelInterpolationFilterIndex
//   private static int pixelInterpolationIndexDefault
//   protected static int drizzleKernelIndex
//   private static int drizzleKernelIndexDefault
//   protected static int drizzleDropSizeIndex
//   private static int drizzleDropletSizeIndexDefault
//   protected static int integrateModeIndex
//   private static int integrateModeIndexDefault
//   protected static int integrateScaleIndex
//   private static int integrateScaleIndexDefault
//   public static void loadPreferences()
//   public static void saveFrameListColumnOrder()
//   public static void saveAnalyticalChartType()
public class PreferenceSaver {
    /**
     * Log text gathered while preferences are read, before it is shown anywhere. checkBackingStore
     * and resolveWorkingDirectory only ever append to it, and each message ends with
     * System.lineSeparator().
     */
    public static String emptyText = "";
    /**
     * The prefix ends with a space and every message starts with one, so a logged line reads "USER
     * PREFERENCES :  the stored ...", with two spaces after the colon.
     */
    public static String logPrefix = "USER PREFERENCES : ";
    /**
     * Name of the node under Preferences.userRoot() that holds every setting. Changing it moves
     * all reads and writes to a new node, so values saved under the old name are no longer found.
     */
    private static final String APP_MAIN_FRAME_NODE = "astropixelprocessor";
    private static final String TAB1_NODE = "Tab1";
    private static final String TAB2_NODE = "Tab2";
    private static final String TAB3_NODE = "Tab3";
    private static final String TAB4_NODE = "Tab4";
    private static final String TAB5_NODE = "Tab5";
    private static final String TAB6_NODE = "Tab6";
    private static final String TOOLS_TAB_NODE = "TabTools";
    /**
     * Keys are looked up by exact string on appPrefs. Renaming one makes get calls return their
     * defaults and leaves the old entry behind in the store.
     */
    private static final String LAST_WORKING_DIRECTORY_KEY = "working.directory";
    /**
     * The value stored under this key carries no setting. checkBackingStore flips it on each call
     * to prove that a write succeeds.
     */
    protected static final String BACKING_STORE_ACCESSIBLE_KEY = "backing.store.available";
    protected static final String TOOLTIP_MODE_KEY = "tooltips.mode";
    protected static final String CONSOLE_MODE_KEY = "console.mode";
    protected static final String CONTINUE_ON_ERRORS_MODE_KEY = "continue.on.errors.mode";
    /**
     * Preferences.node creates the node when it is absent, so these fields are usable from class
     * initialisation on, even on a first run.
     */
    private static final Preferences appPrefs = Preferences.userRoot().node(APP_MAIN_FRAME_NODE);
    /**
     * Child nodes of appPrefs. For example, TAB1_NODE resolves to the path
     * astropixelprocessor/Tab1 under the user root.
     */
    private static final Preferences tab1Prefs = PreferenceSaver.appPrefs.node(TAB1_NODE);
    private static final Preferences tab2Prefs = PreferenceSaver.appPrefs.node(TAB2_NODE);
    private static final Preferences tab3Prefs = PreferenceSaver.appPrefs.node(TAB3_NODE);
    private static final Preferences tab4Prefs = PreferenceSaver.appPrefs.node(TAB4_NODE);
    private static final Preferences tab5Prefs = PreferenceSaver.appPrefs.node(TAB5_NODE);
    private static final Preferences tab6Prefs = PreferenceSaver.appPrefs.node(TAB6_NODE);
    private static final Preferences toolsTabPrefs = PreferenceSaver.appPrefs.node(TOOLS_TAB_NODE);
    public static String defaultWorkingDir;
    public static File userDataDirectory;
    /**
     * Starts FALSE. applySettings sets it to TRUE.
     */
    public static Boolean filesystemAccessible = Boolean.FALSE;
    /**
     * The *Value window fields below receive geometry read back from WindowLayout. After
     * applySettings or applySettingsWithModes, each matching *Default field holds the same number.
     */
    private static int appMainFrameScreenIDValue;
    private static int appMainFrameScreenIDDefault;
    private static int appMainFrameLocationXValue;
    private static int appMainFrameLocationXDefault;
    private static int appMainFrameLocationYValue;
    private static int appMainFrameLocationYDefault;
    private static int appMainFrameWidthValue;
    private static int appMainFrameWidthDefault;
    private static int appMainFrameHeightValue;
    private static int appMainFrameHeightDefault;
    private static int defaultFrameListScreenId;
    private static int frameListFrameScreenIDDefault;
    private static int defaultFrameListX;
    private static int frameListFrameLocationXDefault;
    private static int defaultFrameListY;
    private static int frameListFrameLocationYDefault;
    private static int defaultFrameListWidth;
    private static int frameListFrameWidthDefault;
    private static int defaultFrameListHeight;
    private static int frameListFrameHeightDefault;
    private static int defaultImageViewerMode;
    private static int imageViewerFrameModeDefault;
    private static int defaultImageViewerScreenId;
    private static int imageViewerFrameScreenIDDefault;
    private static boolean consoleFrameDetachedValue;
    private static boolean consoleFrameDetached;
    private static int defaultImageViewerX;
    private static int imageViewerFrameLocationXDefault;
    private static int defaultImageViewerY;
    private static int imageViewerFrameLocationYDefault;
    private static int defaultImageViewerWidth;
    private static int imageViewerFrameWidthDefault;
    private static int defaultImageViewerHeight;
    private static int imageViewerFrameHeightDefault;
    private static int consoleFrameScreenIDValue;
    private static int consoleFrameScreenIDDefault;
    private static int consoleFrameLocationXValue;
    private static int consoleFrameLocationXDefault;
    private static int consoleFrameLocationYValue;
    private static int consoleFrameLocationYDefault;
    private static int consoleFrameWidthValue;
    private static int consoleFrameWidthDefault;
    private static int consoleFrameHeightValue;
    private static int consoleFrameHeightDefault;
    private static boolean continueOnErrorsModeValue;
    private static boolean continueOnErrors;
    private static boolean defaultTooltips;
    private static boolean tooltipsMode;
    private static boolean consoleModeValue;
    private static boolean consoleMode;
    private static boolean defaultSoundOnCompletion;
    private static boolean soundOnCompletion;
    private static String defaultSoundName;
    private static String soundName;
    private static boolean defaultDetachFrameList;
    private static boolean detachFrameList;
    private static int defaultTopBottomSplitLocation;
    private static int topBottomSplitLocation;
    private static double defaultImageViewerSplitRatio;
    private static double imageViewerSplitPaneDividerRatio;
    private static boolean defaultDetachImageViewer;
    private static boolean detachImageViewer;
    private static int defaultCpuThreads;
    private static int cpuThreadCount;
    /**
     * This array is shared by reference, not copied. After applySettings or resetImageData, this
     * field, frameListColumnOrder and AstroPixelProcessor.frameListColumnOrder point to one
     * instance, so writing an element through any of them changes all three.
     */
    public static byte[] defaultFrameListColumnOrder;
    private static byte[] frameListColumnOrder;
    private static String analyticalChartTypeValue;
    private static String analyticalChartType;
    private static String cfaPatternValue;
    private static String cfaPattern;
    private static String defaultDemosaicAlgorithm;
    private static String demosaicAlgorithm;
    private static Boolean defaultForceCfaPattern;
    private static Boolean forceCFAPatternIsActiveDefault;
    private static Boolean defaultUseCameraWhiteBalance;
    private static Boolean useCameraWhiteBalance;
    private static Boolean defaultUseCameraColorMatrix;
    private static Boolean useCameraColorMatrix;
    private static int defaultRedMultiplier;
    private static int redMultiplier;
    private static int defaultGreenMultiplier;
    private static int greenMultiplier;
    private static int defaultBlueMultiplier;
    private static int blueMultiplier;
    private static Boolean defaultMultiChannel;
    private static Boolean multiChannel;
    private static Boolean defaultMultiSession;
    private static Boolean multiSession;
    private static Boolean autoDetectMastersIsActiveValue;
    private static Boolean autoDetectMasters;
    private static Boolean defaultSortFrames;
    private static Boolean sortFrames;
    private static int defaultSortComboIndex;
    private static int sortComboIndex;
    protected static int defaultMasterBiasIntegrate;
    private static int masterBiasIntegrate;
    protected static int defaultMasterBiasOutlier;
    private static int masterBiasOutlier;
    protected static int defaultMasterBiasKappaLow;
    private static int masterBiasKappaLow;
    protected static int defaultMasterBiasKappaHigh;
    private static int masterBiasKappaHigh;
    protected static Boolean defaultMasterBiasRejectionMap;
    private static Boolean masterBiasRejectionMap;
    protected static int darkFlatIntegrateIndex;
    private static int masterDarkFlatIntegrate;
    protected static int darkFlatOutlierIndex;
    private static int masterDarkFlatOutlier;
    protected static int darkFlatKappaLowIndex;
    private static int masterDarkFlatKappaLow;
    protected static int darkFlatKappaHighIndex;
    private static int masterDarkFlatKappaHigh;
    private static Boolean defaultMasterDarkFlatRejectionMap;
    private static Boolean masterDarkFlatRejectionMap;
    protected static int defaultMasterDarkIntegrate;
    private static int masterDarkIntegrate;
    protected static int defaultMasterDarkOutlier;
    private static int masterDarkOutlier;
    protected static int defaultMasterDarkKappaLow;
    private static int masterDarkKappaLow;
    protected static int defaultMasterDarkKappaHigh;
    private static int masterDarkKappaHigh;
    private static Boolean defaultMasterDarkRejectionMap;
    private static Boolean masterDarkRejectionMap;
    protected static int defaultMasterFlatIntegrate;
    private static int masterFlatIntegrate;
    protected static int defaultMasterFlatOutlier;
    private static int masterFlatOutlier;
    protected static int defaultMasterFlatKappaLow;
    private static int masterFlatKappaLow;
    protected static int defaultMasterFlatKappaHigh;
    private static int masterFlatKappaHigh;
    private static Boolean defaultMasterFlatRejectionMap;
    private static Boolean masterFlatRejectionMap;
    protected static int defaultMasterFlatNormalize;
    private static int masterFlatNormalize;
    protected static int defaultMasterFlatBlur;
    private static int masterFlatBlur;
    protected static int badPixelMapCreateBpmIndexValue;
    private static int badPixelMapCreateBpmIndexDefault;
    protected static int badPixelMapHotPixKappaIndexValue;
    private static int badPixelMapHotPixKappaIndexDefault;
    protected static int badPixelMapColdPixPercIndexValue;
    private static int badPixelMapColdPixPercIndexDefault;
    private static Boolean cosmeticCorrectionHotPixActiveValue;
    private static Boolean cosmeticCorrectionHotPixActiveDefault;
    protected static int cosmeticCorrectionHotPixKappaIndexValue;
    private static int cosmeticCorrectionHotPixKappaIndexDefault;
    private static Boolean cosmeticCorrectionColdColActiveValue;
    private static Boolean cosmeticCorrectionColdColActiveDefault;
    protected static int coldColumnKappaIndex;
    private static int cosmeticCorrectionColdColKappaIndexDefault;
    private static Boolean cosmeticCorrectionHotColKappaActiveValue;
    private static Boolean cosmeticCorrectionHotColKappaActiveDefault;
    protected static int cosmeticCorrectionHotColKappaIndexValue;
    private static int cosmeticCorrectionHotColKappaIndexDefault;
    private static Boolean create32BitMastersActiveValue;
    protected static Boolean create32BitMastersActiveDefault;
    private static Boolean masterDefinitionFileActiveValue;
    protected static Boolean masterDefinitionFileActiveDefault;
    private static Boolean createMasterBdfActiveValue;
    protected static Boolean createMasterBdfActiveDefault;
    private static Boolean keepIntermediateActiveValue;
    private static Boolean keepIntermediateActiveDefault;
    private static Boolean calibrationOptionActiveValue;
    private static Boolean calibrationOptionActiveDefault;
    private static Boolean adaptivePedestalActiveValue;
    private static Boolean adaptivePedestalActiveDefault;
    private static Boolean calibrationWarningsActiveValue;
    private static Boolean calibrationWarningsActiveDefault;
    private static int lowerLimitAreaSizeIndexDefault;


    // Toggles a stored test value to check that the preferences store can be written.
    private static Boolean checkBackingStore() {
        boolean storeAvailable;
        try {
            // Storing the negation means each call writes a value different from the one already
            // stored, never the same value again. Across successive runs, the stored flag
            // alternates between true and false.
            storeAvailable = PreferenceSaver.appPrefs.getBoolean(BACKING_STORE_ACCESSIBLE_KEY, false);
            appPrefs.putBoolean(BACKING_STORE_ACCESSIBLE_KEY, ! storeAvailable);
            // flush pushes the change to the backing store. A store that cannot be written raises
            // BackingStoreException here, and that is what turns the result into false.
            appPrefs.flush();
            emptyText += logPrefix + " the stored user preferences can be accessed." + System.lineSeparator();
        } catch (NullPointerException | BackingStoreException ex) {
            emptyText += logPrefix + " the stored user preferences can not be accessed!" + System.lineSeparator();
            return false;
        }
        return true;
    }

    /**
     * Copies every loaded setting into the application's static fields, then recomputes and stores
     * the window geometry. defaultWorkingDir and savedDirectoryPath must both be non-null before
     * this runs, because each is passed to a File constructor, which throws NullPointerException
     * on a null path.
     */
    public static void applySettings() {
        userDataDirectory = new File(defaultWorkingDir);
        // The result of resolveWorkingDirectory replaces the File built on the previous line.
        userDataDirectory = resolveWorkingDirectory();
        // Whatever resolveWorkingDirectory set, filesystemAccessible is TRUE on every path through
        // this method from here on.
        filesystemAccessible = Boolean.TRUE;
        // Each setting follows the same two steps: the loaded or default value goes into this
        // class's own field first, and then that field is copied to AstroPixelProcessor. Keeping
        // that order leaves both sides holding the same value.
        tooltipsMode = defaultTooltips;
        AstroPixelProcessor.toolTipsMode = tooltipsMode;
        continueOnErrors = continueOnErrorsModeValue;
        AstroPixelProcessor.continueOnErrorsMode = continueOnErrors;
        consoleMode = consoleModeValue;
        AstroPixelProcessor.consoleMode = consoleMode;
        soundOnCompletion = defaultSoundOnCompletion;
        AstroPixelProcessor.soundOnCompletionMode = soundOnCompletion;
        soundName = defaultSoundName;
        AstroPixelProcessor.soundName = soundName;
        detachFrameList = defaultDetachFrameList;
        AstroPixelProcessor.detachFrameList = detachFrameList;
        topBottomSplitLocation = defaultTopBottomSplitLocation;
        AstroPixelProcessor.topBottomSplitLocation = topBottomSplitLocation;
        imageViewerSplitPaneDividerRatio = defaultImageViewerSplitRatio;
        AstroPixelProcessor.imageViewerSplitPaneDividerRatio = imageViewerSplitPaneDividerRatio;
        detachImageViewer = defaultDetachImageViewer;
        AstroPixelProcessor.detachImageViewer = detachImageViewer;
        consoleFrameDetached = consoleFrameDetachedValue;
        AstroPixelProcessor.consoleFrameDetached = consoleFrameDetached;
        cpuThreadCount = defaultCpuThreads;
        AstroPixelProcessor.threadCount = cpuThreadCount;
        // This assigns the array reference, not a copy. The application and this class share one
        // array from here on.
        frameListColumnOrder = defaultFrameListColumnOrder;
        AstroPixelProcessor.frameListColumnOrder = frameListColumnOrder;
        analyticalChartType = analyticalChartTypeValue;
        AstroPixelProcessor.analyticalChartType = analyticalChartType;
        cfaPattern = cfaPatternValue;
        AstroPixelProcessor.cfaPattern = cfaPattern;
        demosaicAlgorithm = defaultDemosaicAlgorithm;
        AstroPixelProcessor.demosaicAlgorithm = demosaicAlgorithm;
        // Chained assignments run right to left. defaultForceCfaPattern is stored in
        // forceCFAPatternIsActiveDefault, and that same reference then goes to the application
        // field. For Boolean fields, a null source stays null on both sides.
        AstroPixelProcessor.forceCfaPatternActive = forceCFAPatternIsActiveDefault = defaultForceCfaPattern;
        AstroPixelProcessor.useCameraWhiteBalance = useCameraWhiteBalance = defaultUseCameraWhiteBalance;
        AstroPixelProcessor.useCameraColorMatrix = useCameraColorMatrix = defaultUseCameraColorMatrix;
        redMultiplier = defaultRedMultiplier;
        AstroPixelProcessor.redMultiplier = redMultiplier;
        greenMultiplier = defaultGreenMultiplier;
        AstroPixelProcessor.greenMultiplier = greenMultiplier;
        blueMultiplier = defaultBlueMultiplier;
        AstroPixelProcessor.blueMultiplier = blueMultiplier;
        multiChannel = defaultMultiChannel;
        AstroPixelProcessor.multiChannelMode = multiChannel;
        multiSession = defaultMultiSession;
        AstroPixelProcessor.multiSessionMode = multiSession;
        autoDetectMasters = autoDetectMastersIsActiveValue;
        AstroPixelProcessor.autoDetectMasters = autoDetectMasters;
        sortFrames = defaultSortFrames;
        AstroPixelProcessor.sortFramesOnLoad = sortFrames;
        sortComboIndex = defaultSortComboIndex;
        AstroPixelProcessor.sortComboIndex = sortComboIndex;
        masterBiasIntegrate = defaultMasterBiasIntegrate;
        AstroPixelProcessor.masterBiasIntegrate = masterBiasIntegrate;
        masterBiasOutlier = defaultMasterBiasOutlier;
        AstroPixelProcessor.masterBiasOutlier = masterBiasOutlier;
        masterBiasKappaLow = defaultMasterBiasKappaLow;
        AstroPixelProcessor.masterBiasKappaLow = masterBiasKappaLow;
        masterBiasKappaHigh = defaultMasterBiasKappaHigh;
        AstroPixelProcessor.masterBiasKappaHigh = masterBiasKappaHigh;
        masterBiasRejectionMap = defaultMasterBiasRejectionMap;
        AstroPixelProcessor.masterBiasRejectionMap = masterBiasRejectionMap;
        masterDarkFlatIntegrate = darkFlatIntegrateIndex;
        AstroPixelProcessor.masterDarkFlatIntegrate = masterDarkFlatIntegrate;
        masterDarkFlatOutlier = darkFlatOutlierIndex;
        AstroPixelProcessor.masterDarkFlatOutlier = masterDarkFlatOutlier;
        masterDarkFlatKappaLow = darkFlatKappaLowIndex;
        AstroPixelProcessor.masterDarkFlatKappaLow = masterDarkFlatKappaLow;
        masterDarkFlatKappaHigh = darkFlatKappaHighIndex;
        AstroPixelProcessor.masterDarkFlatKappaHigh = masterDarkFlatKappaHigh;
        masterDarkFlatRejectionMap = defaultMasterDarkFlatRejectionMap;
        AstroPixelProcessor.masterDarkFlatRejectionMap = masterDarkFlatRejectionMap;
        masterDarkIntegrate = defaultMasterDarkIntegrate;
        AstroPixelProcessor.masterDarkIntegrate = masterDarkIntegrate;
        masterDarkOutlier = defaultMasterDarkOutlier;
        AstroPixelProcessor.masterDarkOutlier = masterDarkOutlier;
        masterDarkKappaLow = defaultMasterDarkKappaLow;
        AstroPixelProcessor.masterDarkKappaLow = masterDarkKappaLow;
        masterDarkKappaHigh = defaultMasterDarkKappaHigh;
        AstroPixelProcessor.masterDarkKappaHigh = masterDarkKappaHigh;
        masterDarkRejectionMap = defaultMasterDarkRejectionMap;
        AstroPixelProcessor.masterDarkRejectionMap = masterDarkRejectionMap;
        masterFlatIntegrate = defaultMasterFlatIntegrate;
        AstroPixelProcessor.masterFlatIntegrate = masterFlatIntegrate;
        masterFlatOutlier = defaultMasterFlatOutlier;
        AstroPixelProcessor.masterFlatOutlier = masterFlatOutlier;
        masterFlatKappaLow = defaultMasterFlatKappaLow;
        AstroPixelProcessor.masterFlatKappaLow = masterFlatKappaLow;
        masterFlatKappaHigh = defaultMasterFlatKappaHigh;
        AstroPixelProcessor.masterFlatKappaHigh = masterFlatKappaHigh;
        masterFlatRejectionMap = defaultMasterFlatRejectionMap;
        AstroPixelProcessor.masterFlatRejectionMap = masterFlatRejectionMap;
        masterFlatNormalize = defaultMasterFlatNormalize;
        AstroPixelProcessor.masterFlatNormalize = masterFlatNormalize;
        masterFlatBlur = defaultMasterFlatBlur;
        AstroPixelProcessor.masterFlatBlur = masterFlatBlur;
        // From here on the direction is reversed compared with the block above. Each *Default
        // field is overwritten with the matching loaded value before that value reaches the
        // application. After this method, these *Default fields hold the loaded settings, not the
        // original defaults.
        AstroPixelProcessor.badPixelMapCreateIndex = badPixelMapCreateBpmIndexDefault = badPixelMapCreateBpmIndexValue;
        AstroPixelProcessor.badPixelMapHotPixKappaIndex = badPixelMapHotPixKappaIndexDefault = badPixelMapHotPixKappaIndexValue;
        AstroPixelProcessor.badPixelMapColdPixPercIndex = badPixelMapColdPixPercIndexDefault = badPixelMapColdPixPercIndexValue;
        AstroPixelProcessor.cosmeticCorrectionHotPixActive = cosmeticCorrectionHotPixActiveDefault = cosmeticCorrectionHotPixActiveValue;
        AstroPixelProcessor.cosmeticCorrectionHotPixKappaIndex = cosmeticCorrectionHotPixKappaIndexDefault = cosmeticCorrectionHotPixKappaIndexValue;
        AstroPixelProcessor.cosmeticCorrectionColdColActive = cosmeticCorrectionColdColActiveDefault = cosmeticCorrectionColdColActiveValue;
        // coldColumnKappaIndex fills cosmeticCorrectionColdColKappaIndexDefault and then the
        // application field, in that right-to-left order.
        AstroPixelProcessor.cosmeticCorrectionColdColKappaIndex = cosmeticCorrectionColdColKappaIndexDefault = coldColumnKappaIndex;
        AstroPixelProcessor.cosmeticCorrectionHotColActive = cosmeticCorrectionHotColKappaActiveDefault = cosmeticCorrectionHotColKappaActiveValue;
        AstroPixelProcessor.cosmeticCorrectionHotColKappaIndex = cosmeticCorrectionHotColKappaIndexDefault = cosmeticCorrectionHotColKappaIndexValue;
        AstroPixelProcessor.create32BitMastersActive = create32BitMastersActiveDefault = create32BitMastersActiveValue;
        AstroPixelProcessor.masterDefinitionFileActive = masterDefinitionFileActiveDefault = masterDefinitionFileActiveValue;
        AstroPixelProcessor.createMasterBdfActive = createMasterBdfActiveDefault = createMasterBdfActiveValue;
        AstroPixelProcessor.keepIntermediateActive = keepIntermediateActiveDefault = keepIntermediateActiveValue;
        AstroPixelProcessor.calibrationOptionActive = calibrationOptionActiveDefault = calibrationOptionActiveValue;
        AstroPixelProcessor.adaptivePedestalActive = adaptivePedestalActiveDefault = adaptivePedestalActiveValue;
        AstroPixelProcessor.calibrationWarningsActive = calibrationWarningsActiveDefault = calibrationWarningsActiveValue;
        AstroPixelProcessor.alignChannelsActive = alignChannelsActiveDefault = alignChannelsActiveValue;
        AstroPixelProcessor.splitChannelsActive = splitChannelsActiveDefault = splitChannelsActiveValue;
        AstroPixelProcessor.removeLightPollutionActive = removeLightPollutionActiveDefault = removeLightPollutionActiveValue;
        AstroPixelProcessor.demosaicBayerXTransCfaActive = demosaicBayerXTransCfaActiveDefault = demosaicBayerXTransCfaActiveValue;
        AstroPixelProcessor.disableStarAnalysisActive = disableStarAnalysisActiveDefault = disableStarAnalysisActiveValue;
        AstroPixelProcessor.cosmicRayNoiseReducerActive = cosmicRayNoiseReducerActiveDefault = cosmicRayNoiseReducerActiveValue;
        AstroPixelProcessor.lowerLimitAreaSizeIndex = lowerLimitAreaSizeIndexDefault = lowerLimitAreaSizeIndexValue;
        AstroPixelProcessor.automaticStarsTargetActive = automaticStarsTargetActiveDefault = automaticStarsTargetActiveValue;
        AstroPixelProcessor.automaticStarNumberIndex = automaticStarNumberIndexDefault = automaticStarNumberIndexValue;
        AstroPixelProcessor.disableRegistrationActive = disableRegistrationActiveDefault = disableRegistrationActiveValue;
        AstroPixelProcessor.patternRecognitionIndex = patternRecognitionsDescrIndexDefault = patternRecognitionIndex;
        AstroPixelProcessor.useDynamicDistortionActive = useDynamicDistortionActiveDefault = useDynamicDistortionActiveValue;
        AstroPixelProcessor.registrationModeIndex = registrationModeIndexDefault = registrationModeIndex;
        AstroPixelProcessor.registrationModelIndex = registrationModelIndexDefault = registrationModelIndex;
        AstroPixelProcessor.projectionMethodIndex = projectionMethodIndexDefault = projectionMethodIndexValue;
        AstroPixelProcessor.registeredFramesScaleIndex = registeredFramesScaleIndexDefault = registeredFramesScaleIndexValue;
        AstroPixelProcessor.interpolationMethodIndex = interpolationMethodIndexDefault = interpolationMethodIndex;
        AstroPixelProcessor.noUnderOvershootActive = noUnderOvershootActiveDefault = noUnderOvershootActiveValue;
        AstroPixelProcessor.disableNormalizationActive = disableNormalizationActiveDefault = disableNormalizationActiveValue;
        AstroPixelProcessor.normalizationModeIndex = normalizationModeIndexDefault = normalizationModeIndex;
        AstroPixelProcessor.normalizationMethodIndex = normalizationMethodIndexDefault = normalizationMethodIndex;
        AstroPixelProcessor.normalizationScaleIndex = normalizationScaleIndexDefault = normalizationScaleIndex;
        AstroPixelProcessor.neutralizeBackgroundActive = neutralizeBackgroundActiveDefault = neutralizeBackgroundActiveValue;
        AstroPixelProcessor.saveNormalizedScaleIndex = saveNormalizedFramesScaleIndexDefault = saveNormalizationScaleIndex;
        AstroPixelProcessor.saveNormalizedInterpolationIndex = saveNormalizedInterpolationIndexDefault = normalizationInterpolationIndex;
        AstroPixelProcessor.normalizationNoUnderOvershootActive = normalizationUnderOvershootActiveDefault = normalizationUnderOvershootActiveValue;
        AstroPixelProcessor.applyRegistrationActive = applyRegistrationActiveDefault = applyRegistrationActiveValue;
        AstroPixelProcessor.integrateMultiChannelIndex = integrateMultiChannelIndexDefault = integrateMultiChannelIndexValue;
        AstroPixelProcessor.integrateMultiSessionIndex = integrateMultiSessionIndexDefault = integrateMultiSessionIndexValue;
        AstroPixelProcessor.integrateMethodIndex = integrateMethodIndexDefault = integrateMethodIndex;
        AstroPixelProcessor.integrateWeightsIndex = integrateWeightsIndexDefault = integrateWeightsIndex;
        AstroPixelProcessor.integrateLocalNormActive = integrateLocalNormActiveDefault = integrateLocalNormActiveValue;
        AstroPixelProcessor.outlierRejectionFilterIndex = outlierRejectionFilterIndexDefault = outlierRejectionFilterIndexValue;
        AstroPixelProcessor.outlierKappaLowIndex = outlierRejKappaLowIndexDefault = outlierKappaLowIndex;
        AstroPixelProcessor.outlierKappaHighIndex = outlierRejKappaHighIndexDefault = outlierKappaHighIndex;
        AstroPixelProcessor.diffractionProtectionIndex = outlierDiffractionIndexDefault = diffractionProtectionIndex;
        AstroPixelProcessor.compositionModeIndex = compositionModeIndexDefault = compositionModeIndex;
        AstroPixelProcessor.lncDegreeIndex = lncDegreeIndexDefault = lncDegreeIndex;
        AstroPixelProcessor.lncIterationsIndex = lncIterationsIndexDefault = lncIterationsIndex;
        AstroPixelProcessor.enableMbbActive = enableMbbActiveDefault = enableMbbActiveValue;
        // mbbPercentage receives defaultMultichannelIndex by way of mbbPercentageDefault.
        AstroPixelProcessor.mbbPercentage = mbbPercentageDefault = defaultMultichannelIndex;
        AstroPixelProcessor.createDrizzleMapActive = createDrizzleMapActiveDefault = createDrizzleMapActiveValue;
        AstroPixelProcessor.createOutlierMapActive = createOutlierMapActiveDefault = createOutlierMapActiveValue;
        AstroPixelProcessor.createNormalizationMapActive = createNormalizationMapActiveDefault = createNormalizationMapActiveValue;
        AstroPixelProcessor.integrateNoUnderOvershootActive = integrateNoUnderOvershootActiveDefault = integrateNoUnderOvershootActiveValue;
        AstroPixelProcessor.pixelInterpolationIndex = pixelInterpolationIndexDefault = pixelInterpolationFilterIndex;
        AstroPixelProcessor.drizzleKernelIndex = drizzleKernelIndexDefault = drizzleKernelIndex;
        AstroPixelProcessor.drizzleDropletSizeIndex = drizzleDropletSizeIndexDefault = drizzleDropSizeIndex;
        AstroPixelProcessor.integrateModeIndex = integrateModeIndexDefault = integrateModeIndex;
        AstroPixelProcessor.integrateScaleIndex = integrateScaleIndexDefault = integrateScaleIndex;
        // Must come after detachImageViewer is assigned a few lines earlier, so the layout uses
        // the value just applied. Must also come before the WindowLayout fields are read below,
        // because those reads take whatever computeLayout produced.
        WindowLayout.computeLayout(defaultDetachFrameList, detachImageViewer);
        // Screen ids are always reset to 0 here instead of being taken from WindowLayout. Only the
        // positions and sizes come from the computed layout.
        appMainFrameScreenIDValue = 0;
        appMainFrameLocationXValue = WindowLayout.mainFrameX;
        appMainFrameLocationYValue = WindowLayout.mainFrameY;
        appMainFrameWidthValue = WindowLayout.mainFrameWidth;
        appMainFrameHeightValue = WindowLayout.mainFrameHeight;
        defaultFrameListScreenId = 0;
        defaultFrameListX = WindowLayout.listFrameX ;
        defaultFrameListY = WindowLayout.listFrameY ;
        defaultFrameListWidth = WindowLayout.listFrameWidth ;
        defaultFrameListHeight = WindowLayout.listFrameHeight ;
        defaultImageViewerScreenId = 0;
        defaultImageViewerX = WindowLayout.viewerX;
        defaultImageViewerY = WindowLayout.viewerY;
        defaultImageViewerWidth = WindowLayout.viewerWidth;
        defaultImageViewerHeight = WindowLayout.viewerHeight;
        consoleFrameScreenIDValue = 0;
        consoleFrameLocationXValue = WindowLayout.frameX;
        consoleFrameLocationYValue = WindowLayout.frameY;
        consoleFrameWidthValue = WindowLayout.frameWidth ;
        consoleFrameHeightValue = WindowLayout.frameHeight ;
        // Each chain writes the value just read back into WindowLayout and into the *Default
        // field. If computeLayout set mainFrameX to 120, then appMainFrameLocationXValue,
        // appMainFrameLocationXDefault and WindowLayout.mainFrameX all end at 120. The only field
        // these chains change in WindowLayout is the screen id, which becomes 0.
        WindowLayout.mainFrameScreen = appMainFrameScreenIDDefault = appMainFrameScreenIDValue;
        WindowLayout.mainFrameX = appMainFrameLocationXDefault = appMainFrameLocationXValue;
        WindowLayout.mainFrameY = appMainFrameLocationYDefault = appMainFrameLocationYValue;
        WindowLayout.mainFrameWidth = appMainFrameWidthDefault = appMainFrameWidthValue;
        WindowLayout.mainFrameHeight = appMainFrameHeightDefault = appMainFrameHeightValue;
        WindowLayout.listFrameScreen = frameListFrameScreenIDDefault = defaultFrameListScreenId;
        WindowLayout.listFrameX = frameListFrameLocationXDefault = defaultFrameListX;
        WindowLayout.listFrameY = frameListFrameLocationYDefault = defaultFrameListY;
        WindowLayout.listFrameWidth = frameListFrameWidthDefault = defaultFrameListWidth;
        WindowLayout.listFrameHeight = frameListFrameHeightDefault = defaultFrameListHeight;
        // viewerType is set from defaultImageViewerMode here. applySettingsWithModes does not
        // touch viewerType.
        WindowLayout.viewerType = imageViewerFrameModeDefault = defaultImageViewerMode;
        WindowLayout.viewerScreen = imageViewerFrameScreenIDDefault = defaultImageViewerScreenId;
        WindowLayout.viewerX = imageViewerFrameLocationXDefault = defaultImageViewerX;
        WindowLayout.viewerY = imageViewerFrameLocationYDefault = defaultImageViewerY;
        WindowLayout.viewerWidth = imageViewerFrameWidthDefault = defaultImageViewerWidth;
        WindowLayout.viewerHeight = imageViewerFrameHeightDefault = defaultImageViewerHeight;
        WindowLayout.frameScreen = consoleFrameScreenIDDefault = consoleFrameScreenIDValue;
        WindowLayout.frameX = consoleFrameLocationXDefault = consoleFrameLocationXValue;
        WindowLayout.frameY = consoleFrameLocationYDefault = consoleFrameLocationYValue;
        WindowLayout.frameWidth = consoleFrameWidthDefault = consoleFrameWidthValue;
        WindowLayout.frameHeight = consoleFrameHeightDefault = consoleFrameHeightValue;
    }

    /**
     * Puts the analytical chart type back to analyticalChartTypeValue, both in this class and in
     * the application, and then saves it through saveAnalyticalChartType.
     */
    public static void resetDirectoryState() {
        analyticalChartType = analyticalChartTypeValue;
        AstroPixelProcessor.analyticalChartType = analyticalChartType;
        saveAnalyticalChartType();
    }

    /**
     * Restores the frame list column order. The application field, this class's field and
     * defaultFrameListColumnOrder all end up referring to the same array. The table is then
     * refreshed and the order saved.
     */
    public static void resetImageData() {
        AstroPixelProcessor.frameListColumnOrder = frameListColumnOrder = defaultFrameListColumnOrder;
        com.dalrivio.deepSky.MainWindow.frameListTable.refresh();
        saveFrameListColumnOrder();
    }

    /**
     * Recomputes the window layout for the requested visibility of the list frame and image
     * viewer. The two previous* arguments are compared with the new ones, so a frame is switched
     * only when its own visibility changed.
     */
    public static void applySettingsWithModes(boolean listFrameVisible, boolean imageViewerVisible, boolean previousListFrameVisible, boolean previousImageViewerVisible) {
        // screenBounds is cleared right before computeLayout runs, so the bounds from an earlier
        // layout are not carried into this one.
        WindowLayout.screenBounds = null;
        WindowLayout.computeLayout(listFrameVisible, imageViewerVisible);
        // The same read-back and write-back as in applySettings, with every screen id set to 0.
        appMainFrameScreenIDValue = 0;
        appMainFrameLocationXValue = WindowLayout.mainFrameX;
        appMainFrameLocationYValue = WindowLayout.mainFrameY;
        appMainFrameWidthValue = WindowLayout.mainFrameWidth;
        appMainFrameHeightValue = WindowLayout.mainFrameHeight;
        defaultFrameListScreenId = 0;
        defaultFrameListX = WindowLayout.listFrameX;
        defaultFrameListY = WindowLayout.listFrameY;
        defaultFrameListWidth = WindowLayout.listFrameWidth ;
        defaultFrameListHeight = WindowLayout.listFrameHeight ;
        defaultImageViewerScreenId = 0;
        defaultImageViewerX = WindowLayout.viewerX ;
        defaultImageViewerY = WindowLayout.viewerY ;
        defaultImageViewerWidth = WindowLayout.viewerWidth ;
        defaultImageViewerHeight = WindowLayout.viewerHeight ;
        consoleFrameScreenIDValue = 0;
        consoleFrameLocationXValue = WindowLayout.frameX;
        consoleFrameLocationYValue = WindowLayout.frameY;
        consoleFrameWidthValue = WindowLayout.frameWidth ;
        consoleFrameHeightValue = WindowLayout.frameHeight ;
        WindowLayout.mainFrameScreen = appMainFrameScreenIDDefault = appMainFrameScreenIDValue;
        WindowLayout.mainFrameX = appMainFrameLocationXDefault = appMainFrameLocationXValue;
        WindowLayout.mainFrameY = appMainFrameLocationYDefault = appMainFrameLocationYValue;
        WindowLayout.mainFrameWidth = appMainFrameWidthDefault = appMainFrameWidthValue;
        WindowLayout.mainFrameHeight = appMainFrameHeightDefault = appMainFrameHeightValue;
        WindowLayout.listFrameScreen = frameListFrameScreenIDDefault = defaultFrameListScreenId;
        WindowLayout.listFrameX = frameListFrameLocationXDefault = defaultFrameListX;
        WindowLayout.listFrameY = frameListFrameLocationYDefault = defaultFrameListY;
        WindowLayout.listFrameWidth = frameListFrameWidthDefault = defaultFrameListWidth;
        WindowLayout.listFrameHeight = frameListFrameHeightDefault = defaultFrameListHeight;
        WindowLayout.viewerScreen = imageViewerFrameScreenIDDefault = defaultImageViewerScreenId;
        WindowLayout.viewerX = imageViewerFrameLocationXDefault = defaultImageViewerX;
        WindowLayout.viewerY = imageViewerFrameLocationYDefault = defaultImageViewerY;
        WindowLayout.viewerWidth = imageViewerFrameWidthDefault = defaultImageViewerWidth;
        WindowLayout.viewerHeight = imageViewerFrameHeightDefault = defaultImageViewerHeight;
        WindowLayout.frameScreen = consoleFrameScreenIDDefault = consoleFrameScreenIDValue;
        WindowLayout.frameX = consoleFrameLocationXDefault = consoleFrameLocationXValue;
        WindowLayout.frameY = consoleFrameLocationYDefault = consoleFrameLocationYValue;
        WindowLayout.frameWidth = consoleFrameWidthDefault = consoleFrameWidthValue;
        WindowLayout.frameHeight = consoleFrameHeightDefault = consoleFrameHeightValue;
        // The toggle runs only on a change. Calling it again with an unchanged value is avoided.
        if (listFrameVisible != previousListFrameVisible) { // the Image List Frame mode has changed
            WindowLayout.toggleListFrame(listFrameVisible);
        }
        if (imageViewerVisible != previousImageViewerVisible) { // the Image Viewer mode has changed
            WindowLayout.switchImageViewer(imageViewerVisible);
        }
        // Runs whether or not either frame was toggled, so the positions just computed are applied
        // in both cases.
        WindowLayout.applyLayout(listFrameVisible, imageViewerVisible);
        com.dalrivio.imageViewer.ImageViewerUtil.refreshViewer();
        // Stored preferences are loaded again as the last step, after the layout has been applied
        // and the viewer refreshed.
        loadPreferences();
    }

    /**
     * Returns the stored working directory if it exists on disk; otherwise returns
     * defaultWorkingDir. savedDirectoryPath must be non-null, because new File(null) throws
     * NullPointerException.
     */
    private static File resolveWorkingDirectory() {
        File file = new File(savedDirectoryPath);
        if (file.exists()) {
            emptyText += logPrefix + " the stored Working Directory: " + savedDirectoryPath + " still exists so will be used." + System.lineSeparator();
            // This is an exact string comparison. The same folder written with and without a
            // trailing separator does not match, so filesystemAccessible is left as it was.
            if (savedDirectoryPath.equals(defaultWorkingDir)) {
                // When the stored path exists but differs from defaultWorkingDir,
                // filesystemAccessible keeps its previous value.
                filesystemAccessible = true;
            }
            return file;
        }    
        emptyText += logPrefix + " the stored Working Directory: " + savedDirectoryPath + " no longer exists!" + System.lineSeparator();
        // The fallback path is returned without checking that defaultWorkingDir exists.
        filesystemAccessible = true;
        return new File(defaultWorkingDir);
    }

    /**
     * Saves the main window's current working directory for the next session. Failures are logged
     * to the console and not thrown.
     */
    public static void saveWorkingDirectory() {
        // The in-memory path is updated before the save is attempted, so it changes even when the
        // save fails.
        savedDirectoryPath = com.dalrivio.deepSky.MainWindow.workDirectory.getAbsolutePath();
        try {
            // Preferences.put rejects values longer than Preferences.MAX_VALUE_LENGTH (8192
            // characters) with IllegalArgumentException. A path that long lands in the catch block
            // below and is not saved.
            appPrefs.put(LAST_WORKING_DIRECTORY_KEY, savedDirectoryPath);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix + " the current Working Directory: " + savedDirectoryPath + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException ex) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the current Working Directory: " + savedDirectoryPath + " for a next Astro Pixel Processor session.");
        }
    }

    /**
     * Takes the current application value, stores it under TOOLTIP_MODE_KEY and flushes it. The
     * field in this class is updated even when the save fails, and a failure is only reported on
     * the console.
     */
    public static void saveToolTipMode() {
        tooltipsMode = AstroPixelProcessor.toolTipsMode;
        try {
            appPrefs.putBoolean(TOOLTIP_MODE_KEY, tooltipsMode);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix + " the ToolTip mode: " + tooltipsMode + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException ex) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the Tool Tip mode: " + tooltipsMode + " for a next Astro Pixel Processor session.");
        }
    }

    /**
     * Same pattern as saveToolTipMode, under CONTINUE_ON_ERRORS_MODE_KEY.
     */
    public static void saveContinueOnErrorsMode() {
        continueOnErrors = AstroPixelProcessor.continueOnErrorsMode;
        try {
            appPrefs.putBoolean(CONTINUE_ON_ERRORS_MODE_KEY, continueOnErrors);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix + " the Continue On Errors mode: " + continueOnErrors + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException ex) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the Continue On Errors mode: " + continueOnErrors + " for a next Astro Pixel Processor session.");
        }
    }

    /**
     * Same pattern as saveToolTipMode, under CONSOLE_MODE_KEY.
     */
    public static void saveConsoleMode() {
        consoleMode = AstroPixelProcessor.consoleMode;
        try {
            appPrefs.putBoolean(CONSOLE_MODE_KEY, consoleMode);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix + " the Console mode: " + consoleMode + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException ex) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the Console mode: " + consoleMode + " for a next Astro Pixel Processor session.");
        }
    }

}
