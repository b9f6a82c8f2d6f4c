package com.dalrivio.astropixelprocessor;

import java.io.File;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

/**
 * Holds the user preference nodes, the preference keys and the cached values
 * and defaults read from the Java Preferences API.
 * <p>
 * As this is a global class, the class variables are static.
 */
public class PreferenceSaver {
    public static String emptyText = "";
    public static String logPrefix = "USER PREFERENCES : ";
    /**
     * Every node here hangs off the current user's root under the relative name
     * "astropixelprocessor", so each OS account keeps separate settings. These lookups run in the
     * static initializer the first time any member of the class is touched, so the user preference
     * store is reached before anything else in this class runs. Renaming this node or any child
     * node leaves values saved earlier behind under the old name.
     */
    private static final Preferences appPrefs = Preferences.userRoot().node("astropixelprocessor");
    /**
     * Each tab's settings live in their own child node, so the same key string used in two tabs
     * does not collide. The Java field names switch between Node and Prefs, but the child names
     * all follow one Tab pattern, plus TabTools.
     */
    private static final Preferences tab0Node = appPrefs.node("Tab0");
    private static final Preferences tab1Prefs = appPrefs.node("Tab1");
    private static final Preferences tab2Node = appPrefs.node("Tab2");
    private static final Preferences tab3Prefs = appPrefs.node("Tab3");
    private static final Preferences tab4Prefs = appPrefs.node("Tab4");
    private static final Preferences tab5Node = appPrefs.node("Tab5");
    private static final Preferences tab6Prefs = appPrefs.node("Tab6");
    private static final Preferences toolsTabPrefs = appPrefs.node("TabTools");

    /**
     * The key strings are what gets persisted, not the Java field names. Changing a key's text,
     * spelling and case included, makes the value saved under the old text unreachable, and the
     * setting then reads as its default. Keys must stay within Preferences.MAX_KEY_LENGTH, 80
     * characters. "imageViewerSplitPane.divider.ratioLocation" needs 42.
     */
    private static final String BACKING_STORE_AVAIL = "backing.store.available";
    private static final String WORKING_DIRECTORY_ID = "working.directory";
    /**
     * Public and not assigned here, so it stays null until other code sets it. Anything that
     * builds a File or path from it must run after that assignment.
     */
    public static String defaultWorkingDir;
    private static String savedDirectoryPath;

    /**
     * Null until assigned. Calls on it before then throw NullPointerException.
     */
    public static File userDataDirectory;
    /**
     * Set to false here, so unlike the uninitialized Boolean fields below, this one never unboxes
     * from null.
     */
    public static Boolean filesystemAccessible = false;

    private static final String appMainFrameScreenID = "app.main.frame.screenID";
    /**
     * Each key constant is followed by two cache fields of the type the setting is stored as. The
     * names do not place the default field consistently: in some pairs it comes first, in others
     * second, and a few pairs carry no Default suffix at all. Check how a pair is read before
     * swapping or merging its fields. Until assigned, ints hold 0, doubles 0.0, and Strings and
     * Booleans null.
     */
    private static int appMainFrameScreenIDValue;
    private static int appMainFrameScreenIDDefault;

    private static final String appMainFrameLocationX = "app.main.frame.location.x";
    private static int appMainFrameLocationXValue;
    private static int appMainFrameLocationXDefault;

    private static final String appMainFrameLocationY = "app.main.frame.location.y";
    private static int appMainFrameLocationYValue;
    private static int appMainFrameLocationYDefault;

    private static final String appMainFrameWidth = "app.main.frame.width";
    private static int appMainFrameWidthValue;
    private static int appMainFrameWidthDefault;

    private static final String appMainFrameHeight = "app.main.frame.height";
    private static int appMainFrameHeightValue;
    private static int appMainFrameHeightDefault;

    private static final String frameListFrameScreenID = "frame.list.frame.screenID";
    private static int defaultFrameListScreenId;
    private static int frameListFrameScreenIDDefault;

    private static final String frameListFrameLocationX = "frame.list.frame.location.x";
    private static int defaultFrameListX;
    private static int frameListFrameLocationXDefault;

    private static final String frameListFrameLocationY = "frame.list.frame.location.y";
    private static int defaultFrameListY;
    private static int frameListFrameLocationYDefault;

    private static final String frameListFrameWidth = "frame.list.frame.width";
    private static int defaultFrameListWidth;
    private static int frameListFrameWidthDefault;

    private static final String frameListFrameHeight = "frame.list.frame.height";
    private static int defaultFrameListHeight;
    private static int frameListFrameHeightDefault;

    /**
     * Both cache fields under this key are primitive booleans, so each reads false until assigned,
     * never null.
     */
    private static final String consoleFrameDetachedID = "console.frame.detached";
    private static boolean autoLoadFlagA;
    private static boolean consoleFrameDetached;


    private static final String imageViewerFrameMode = "image.viewer.frame.mode";
    private static int defaultImageViewerMode;
    private static int imageViewerFrameModeDefault;

    private static final String imageViewerFrameScreenID = "image.viewer.frame.screenID";
    private static int defaultImageViewerScreenId;
    private static int imageViewerFrameScreenIDDefault;

    private static final String imageViewerFrameLocationX = "image.viewer.frame.location.x";
    private static int defaultImageViewerX;
    private static int imageViewerFrameLocationXDefault;

    private static final String imageViewerFrameLocationY = "image.viewer.frame.location.y";
    private static int defaultImageViewerY;
    private static int imageViewerFrameLocationYDefault;

    private static final String imageViewerFrameWidth = "image.viewer.frame.width";
    private static int defaultImageViewerWidth;
    private static int imageViewerFrameWidthDefault;

    private static final String imageViewerFrameHeight = "image.viewer.frame.height";
    private static int defaultImageViewerHeight;
    private static int imageViewerFrameHeightDefault;

    private static final String consoleFrameScreenID = "app.console.frame.screenID";
    private static int consoleFrameScreenIDValue;
    private static int consoleFrameScreenIDDefault;

    private static final String consoleFrameLocationX = "app.console.frame.location.x";
    private static int consoleFrameLocationXValue;
    private static int consoleFrameLocationXDefault;

    private static final String consoleFrameLocationY = "app.console.frame.location.y";
    private static int consoleFrameLocationYValue;
    private static int consoleFrameLocationYDefault;

    private static final String consoleFrameWidth = "app.console.frame.width";
    private static int consoleFrameWidthValue;
    private static int consoleFrameWidthDefault;

    private static final String consoleFrameHeight = "app.console.frame.height";
    private static int consoleFrameHeightValue;
    private static int consoleFrameHeightDefault;

    private static final String continueOnErrorsMode = "continue.on.errors.mode";
    private static boolean continueOnErrorsModeValue;
    private static boolean continueOnErrors;


    private static final String toolTipsMode = "tooltips.mode";
    private static boolean defaultTooltips;
    private static boolean toolTips;

    private static final String consoleMode = "console.mode";
    private static boolean consoleModeValue;
    private static boolean consoleMode2;


    private static final String soundOnProcessCompletionMode = "sound.on.process.completion.mode";
    private static boolean defaultSoundOnCompletion;
    private static boolean soundOnCompletion;

    /**
     * The setting is kept as text. The Preferences API returns whatever string was saved, with no
     * check that it matches an entry in tuneNames.
     */
    private static final String soundOnProcessCompletionTune = "sound.on.process.completion.tune";
    private static String defaultSoundName;
    private static String soundName;

    private static final String detachFrameListPanelMode = "detach.framelist.mode";
    private static boolean defaultDetachFrameList;
    private static boolean detachFrameList;

    private static final String topBottomSplitPaneDividerLocation = "topBottomSplitPane.divider.location";
    private static int defaultTopBottomSplitLocation;
    private static int topBottomSplitLocation;

    /**
     * This is the only double-valued setting. Its type, stored value and cache fields must agree,
     * because the Preferences API parses the stored text as a double and falls back to the
     * supplied default if parsing fails.
     */
    private static final String imageViewerSplitPaneDividerRatioLocation = "imageViewerSplitPane.divider.ratioLocation";
    private static double defaultImageViewerSplitRatio;
    private static double imageViewerSplitPaneDividerRatio;

    private static final String detachImageViewerMode = "detach.imageviewer.mode";
    private static boolean defaultDetachImageViewer;
    private static boolean detachImageViewer;

    /**
     * Holds 0 until a stored or default value is assigned, so code that sizes work from it must
     * not read it before then.
     */
    private static final String numberOfCpuThreadsToUse = "number.cpu.threads";
    private static int defaultCpuThreads;
    private static int cpuThreadCount;

    private static final String frameListColumnOrder = "framelist.column.order";
    /**
     * This is a public array reference, so any holder can change its elements, and every reader of
     * the field sees the change. The private field below is a separate reference and stays
     * independent only if it is assigned its own array.
     */
    public static byte[] defaultFrameListColumnOrder;
    private static byte[] frameListColumnOrder2;


    private static final String analyticalChartType = "analytical.chart.type";
    private static String analyticalChartTypeValue;
    private static String analyticalChartType2;

    private static final String CFAPattern = "cfa.pattern";
    private static String cfaPatternValue;
    private static String cfaPattern;

    private static final String demosaicAlgorithm = "demosaic.algorithm";
    private static String defaultDemosaicAlgorithm;
    private static String demosaicAlgorithm2;

    private static final String forceCFAPatternIsActive = "force.cfa.patternactive";
    /**
     * Boxed Boolean fields with no initializer, like this one and most Boolean pairs below, start
     * as null, not false. Auto-unboxing one in a condition or a boolean expression before it has
     * been assigned throws NullPointerException. The primitive boolean fields above start false
     * and cannot fail that way.
     */
    private static Boolean defaultForceCfaPattern;
    private static Boolean forceCFAPatternIsActiveDefault;

    private static final String useCameraWhiteBalanceIsActive = "use.camera.white.balanceactive";
    private static Boolean defaultUseCameraWhiteBalance;
    private static Boolean useCameraWhiteBalance;

    private static final String useCameraColorMatrixIsActive = "use.camera.color.matrixactive";
    private static Boolean defaultUseCameraColorMatrix;
    private static Boolean useCameraColorMatrix;

    private static final String rgbMultipliersRed = "rgb.multipliers.red";
    private static int defaultRedMultiplier;
    private static int redMultiplier;

    private static final String rgbMultipliersGreen = "rgb.multipliers.green";
    private static int defaultGreenMultiplier;
    private static int greenMultiplier;

    private static final String rgbMultipliersBlue = "rgb.multipliers.blue";
    private static int defaultBlueMultiplier;
    private static int blueMultiplier;

    private static final String multiChannelFilterProcessingIsActive = "multi.channel.processingactive";
    private static Boolean defaultMultiChannel;
    private static Boolean multiChannel;

    private static final String multiSessionProcessingIsActive = "multi.session.processingactive";
    private static Boolean defaultMultiSession;
    private static Boolean multiSession;

    private static final String autoDetectMastersIsActive = "auto.detect.mastersactive";
    private static Boolean autoDetectMastersIsActiveValue;
    private static Boolean autoDetectMasters;

    private static final String sortFramesButtonIsActive = "sort.frames.buttonactive";
    private static Boolean defaultSortFrames;
    private static Boolean sortFrames;
    /**
     * Values under the .index keys are stored as plain ints. Nothing here checks them against a
     * range, so a saved number is returned as stored even if it no longer fits the choices it is
     * used against.
     */
    private static final String sortComboBoxIndex = "sort.combobox.index";
    private static int defaultSortComboIndex;
    private static int sortComboIndex;
    private static final String masterBiasIntegrateComboBoxIndex = "masterbias.integrate.index";
    /**
     * Protected works here only as package access. The private constructor means no class outside
     * this file can extend PreferenceSaver, so these fields are open to the whole package and to
     * nothing beyond it.
     */
    protected static int defaultMasterBiasIntegrate;
    private static int masterBiasIntegrate;

    private static final String masterBiasOutlierRejectionComboBoxIndex = "masterbias.outlierrejection.index";
    protected static int defaultMasterBiasOutlier;
    private static int masterBiasOutlier;

    private static final String masterBiasKappaLowComboBoxIndex = "masterbias.kappalow.index";
    protected static int defaultMasterBiasKappaLow;
    private static int masterBiasKappaLow;

    private static final String masterBiasKappaHighComboBoxIndex = "masterbias.kappahigh.index";
    protected static int defaultMasterBiasKappaHigh;
    private static int masterBiasKappaHigh;

    private static final String masterBiasRejectionMapIsActive = "master.bias.rejectionmapactive";
    protected static Boolean defaultMasterBiasRejectionMap;
    private static Boolean masterBiasRejectionMap;

    private static final String masterDarkFlatIntegrateComboBoxIndex = "masterdarkflat.integrate.index";
    protected static int darkFlatIntegrateIndex;
    private static int masterDarkFlatIntegrate;

    private static final String masterDarkFlatOutlierRejectionComboBoxIndex = "masterdarkflat.outlierrejection.index";
    protected static int darkFlatOutlierIndex;
    private static int masterDarkFlatOutlier;

    private static final String masterDarkFlatKappaLowComboBoxIndex = "masterdarkflat.kappalow.index";
    protected static int darkFlatKappaLowIndex;
    private static int masterDarkFlatKappaLow;

    private static final String masterDarkFlatKappaHighComboBoxIndex = "masterdarkflat.kappahigh.index";
    protected static int darkFlatKappaHighIndex;
    private static int masterDarkFlatKappaHigh;

    private static final String masterDarkFlatRejectionMapIsActive = "master.darkflat.rejectionmapactive";
    private static Boolean defaultMasterDarkFlatRejectionMap;
    private static Boolean masterDarkFlatRejectionMap;

    private static final String masterDarkIntegrateComboBoxIndex = "masterdark.integrate.index";
    protected static int defaultMasterDarkIntegrate;
    private static int masterDarkIntegrate;

    private static final String masterDarkOutlierRejectionComboBoxIndex = "masterdark.outlierrejection.index";
    protected static int defaultMasterDarkOutlier;
    private static int masterDarkOutlier;

    private static final String masterDarkKappaLowComboBoxIndex = "masterdark.kappalow.index";
    protected static int defaultMasterDarkKappaLow;
    private static int masterDarkKappaLow;

    private static final String masterDarkKappaHighComboBoxIndex = "masterdark.kappahigh.index";
    protected static int defaultMasterDarkKappaHigh;
    private static int masterDarkKappaHigh;

    private static final String masterDarkRejectionMapIsActive = "master.dark.rejectionmapactive";
    private static Boolean defaultMasterDarkRejectionMap;
    private static Boolean masterDarkRejectionMap;

    private static final String masterFlatIntegrateComboBoxIndex = "masterflat.integrate.index";
    protected static int defaultMasterFlatIntegrate;
    private static int masterFlatIntegrate;

    private static final String masterFlatOutlierRejectionComboBoxIndex = "masterflat.outlierrejection.index";
    protected static int defaultMasterFlatOutlier;
    private static int masterFlatOutlier;

    private static final String masterFlatKappaLowComboBoxIndex = "masterflat.kappalow.index";
    protected static int defaultMasterFlatKappaLow;
    private static int masterFlatKappaLow;

    private static final String masterFlatKappaHighComboBoxIndex = "masterflat.kappahigh.index";
    protected static int defaultMasterFlatKappaHigh;
    private static int masterFlatKappaHigh;

    private static final String masterFlatRejectionMapIsActive = "master.flat.rejectionmapactive";
    private static Boolean defaultMasterFlatRejectionMap;
    private static Boolean masterFlatRejectionMap;

    private static final String masterFlatNormalizeComboBoxIndex = "masterflat.normalize.index";
    protected static int defaultMasterFlatNormalize;
    private static int masterFlatNormalize;

    private static final String masterFlatBlurComboBoxIndex = "masterflat.blur.index";
    protected static int defaultMasterFlatBlur;
    private static int masterFlatBlur;

    /**
     * From here on, the key constants are declared without final, so code that can see them can
     * reassign them. A reassignment points every later read and write for that setting at a
     * different stored key, and the value under the old key stays where it was.
     */
    private static String badPixelMapCreateBpmIndex = "badpixelmap.createbpm.index";
    protected static int badPixelMapCreateBpmIndexValue;
    private static int badPixelMapCreateBpmIndexDefault;

    private static String badPixelMapHotPixKappaIndex = "badpixelmap.hotpixkappa.index";
    protected static int badPixelMapHotPixKappaIndexValue;
    private static int badPixelMapHotPixKappaIndexDefault;

    private static String badPixelMapColdPixPercIndex = "badpixelmap.coldpixperc.index";
    protected static int badPixelMapColdPixPercIndexValue;
    private static int badPixelMapColdPixPercIndexDefault;

    private static String hotPixActiveKey = "cosmetic.correction.hotpixactive";
    private static Boolean hotPixActiveValue;
    private static Boolean hotPixActiveDefault;
    private static String cosmeticCorrectionHotPixKappaIndex = "cosmeticcorrection.hotpixkappa.index";
    protected static int cosmeticCorrectionHotPixKappaIndexValue;
    private static int cosmeticCorrectionHotPixKappaIndexDefault;
    private static String coldColKappaActiveKey = "cosmetic.correction.coldcolkappactive";
    private static Boolean coldColKappaActiveValue;
    private static Boolean coldColKappaActiveDefault;

    private static String coldColKappaIndexKey = "cosmeticcorrection.coldcolkappa.index";
    protected static int coldColumnKappaIndex;
    private static int cosmeticCorrectionColdColKappaIndexDefault;

    private static String cosmeticCorrectionHotColKappaActive = "cosmetic.correction.hotcolkappactive";
    private static Boolean hotColKappaActiveValue;
    private static Boolean cosmeticCorrectionHotColKappaActiveDefault;
    private static String cosmeticCorrectionHotColKappaIndex = "cosmeticcorrection.hotcolkappa.index";
    protected static int cosmeticCorrectionHotColKappaIndexValue;
    private static int cosmeticCorrectionHotColKappaIndexDefault;

    private static String create32BitMastersActive = "create.32bit.mastersactive";
    private static Boolean create32BitMastersActiveValue;
    protected static Boolean create32BitMastersActiveDefault;

    private static String separateDarksActive = "separate.darksactive";
    private static Boolean separateDarksActiveValue;

    /**
     * Declared protected while its partner value field is private, so package code can reach the
     * default but not the cached value directly.
     */
    protected static Boolean separateDarksActiveDefault;

    private static String createMasterBdfActive = "create.masterbdfactive";
    private static Boolean createMasterBdfActiveValue;
    protected static Boolean createMasterBdfActiveDefault;

    private static String scaleMasterDarkFlatActive = "scale.masterdarkflatactive";
    private static Boolean scaleMasterDarkFlatActiveValue;

    private static Boolean scaleMasterDarkFlatActiveDefault;

    private static String scaleMasterDarkActive = "scale.masterdarkactive";
    private static Boolean scaleMasterDarkActiveValue;
    private static Boolean scaleMasterDarkActiveDefault;

    private static String adaptivePedestalActive = "adaptive.pedestalactive";
    private static Boolean adaptivePedestalActiveValue;
    private static Boolean adaptivePedestalActiveDefault;

    private static String calibrationWarningsActive = "calibration.warningsactive";
    private static Boolean calibrationWarningsActiveValue;
    private static Boolean calibrationWarningsActiveDefault;

    private static String alignChannelsActive = "align.channelsactive";
    private static Boolean alignChannelsActiveValue;
    private static Boolean alignChannelsActiveDefault;

    private static String splitChannelsActive = "split.channelsactive";
    private static Boolean splitChannelsActiveValue;
    private static Boolean splitChannelsActiveDefault;

    private static String removeLightPollutionActive = "remove.light.pollutionactive";
    private static Boolean removeLightPollutionActiveValue;
    private static Boolean removeLightPollutionActiveDefault;

    private static String demosaicBayerXTransCfaActive = "demosaic.bayerxtrans.cfaactive";
    private static Boolean demosaicBayerXTransCfaActiveValue;
    private static Boolean demosaicBayerXTransCfaActiveDefault;

    private static String disableStarAnalysisActive = "disable.staranalysis.active";
    private static Boolean disableStarAnalysisActiveValue;
    private static Boolean disableStarAnalysisActiveDefault;

    private static String cosmicRayNoiseReducerActive = "cosmicray.noisereducer.active";
    private static Boolean cosmicRayNoiseReducerActiveValue;
    private static Boolean cosmicRayNoiseReducerActiveDefault;

    private static String lowerLimitAreaSizeIndex = "lowerlimit.areasize.index";
    protected static int lowerLimitAreaSizeIndexValue;
    private static int lowerLimitAreaSizeIndexDefault;

    private static String automaticStarsTargetActive = "automatic.starstarget.active";
    private static Boolean automaticStarsTargetActiveValue;
    private static Boolean automaticStarsTargetActiveDefault;

    private static String automaticStarNumberIndex = "automatic.starnumber.index";
    protected static int automaticStarNumberIndexValue;
    /**
     * This is the only Default field declared public, so code outside the package can read and
     * change it. A change alters what every later fallback uses.
     */
    public static int automaticStarNumberIndexDefault;

    private static String disableRegistrationActive = "disable.registration.active";
    private static Boolean disableRegistrationActiveValue;
    private static Boolean disableRegistrationActiveDefault;

    private static String patternRecognitionDescriptorsKey = "pattern.recognitionsdescr.index";
    protected static int patternRecognitionIndex;
    private static int patternRecognitionsDescrIndexDefault;

    private static String useDynamicDistortionActive = "use.dynamicdistortion.active";
    private static Boolean useDynamicDistortionActiveValue;
    private static Boolean useDynamicDistortionActiveDefault;

    private static String registrationModeIndex2 = "registration.mode.index";
    protected static int registrationModeIndex;
    private static int registrationModeIndexDefault;

    private static String registrationModelIndex2 = "registration.model.index";
    protected static int registrationModelIndex;
    private static int registrationModelIndexDefault;

    private static String projectionMethodIndex = "projection.method.index";
    protected static int projectionMethodIndexValue;
    private static int projectionMethodIndexDefault;

    private static String registeredFramesScaleIndex = "registered.framesscale.index";
    protected static int registeredFramesScaleIndexValue;
    private static int registeredFramesScaleIndexDefault;

    private static String interpolationMethodIndex2 = "interpolation.method.index";
    protected static int interpolationMethodIndex;
    private static int interpolationMethodIndexDefault;

    private static String noUnderOvershootActive = "no.underovershoot.active";
    private static Boolean noUnderOvershootActiveValue;
    private static Boolean noUnderOvershootActiveDefault;

    private static String disableNormalizationActive = "disable.normalization.active";
    private static Boolean disableNormalizationActiveValue;
    private static Boolean disableNormalizationActiveDefault;

    private static String normalizationModeIndex2 = "normalization.mode.index";
    protected static int normalizationModeIndex;
    private static int normalizationModeIndexDefault;

    private static String normalizationMethodIndex2 = "normalization.method.index";
    protected static int normalizationMethodIndex;
    private static int normalizationMethodIndexDefault;

    private static String normalizationScaleIndex2 = "normalization.scale.index";
    protected static int normalizationScaleIndex;
    private static int normalizationScaleIndexDefault;

    private static String neutralizeBackgroundActive = "neutralize.background.active";
    private static Boolean neutralizeBackgroundActiveValue;
    private static Boolean neutralizeBackgroundActiveDefault;

    private static String saveNormalizedFramesScaleIndex = "savenormalized.framesscale.index";
    protected static int saveNormalizationScaleIndex;
    private static int saveNormalizedFramesScaleIndexDefault;

    private static String saveNormalizedInterpolationIndex = "savenormalized.interpolation.index";
    protected static int normalizationInterpolationIndex;
    private static int saveNormalizedInterpolationIndexDefault;

    private static String normalizationUnderOvershootActive = "normalization.underovershoot.active";
    private static Boolean normalizationUnderOvershootActiveValue;
    private static Boolean normalizationUnderOvershootActiveDefault;

    private static String applyRegistrationKey = "apply.registration.active";
    private static Boolean applyRegistrationActiveValue;
    private static Boolean applyRegistrationActiveDefault;

    private static String integrateMultiChannelIndex = "integrate.multichannel.index";
    protected static int integrateMultiChannelIndexValue;
    private static int integrateMultiChannelIndexDefault;

    private static String integrateMultiSessionIndex = "integrate.multisession.index";
    protected static int integrateMultiSessionIndexValue;
    private static int integrateMultiSessionIndexDefault;

    private static String integrateMethodIndex2 = "integrate.method.index";
    protected static int integrateMethodIndex;
    private static int integrateMethodIndexDefault;

    private static String integrateWeightsIndex2 = "integrate.weights.index";
    protected static int integrateWeightsIndex;
    private static int integrateWeightsIndexDefault;

    private static String integrateLocalNormActive = "integrate.localnorm.active";
    private static Boolean integrateLocalNormActiveValue;
    private static Boolean integrateLocalNormActiveDefault;

    private static String outlierRejectionFilterIndex = "outlier.rejectionfilter.index";
    protected static int outlierRejectionFilterIndexValue;
    private static int outlierRejectionFilterIndexDefault;

    private static String outlierRejKappaLowIndex = "outlier.rejkappalow.index";
    protected static int outlierKappaLowIndex;
    private static int outlierRejKappaLowIndexDefault;

    private static String outlierRejKappaHighIndex = "outlier.rejkappahigh.index";
    protected static int outlierKappaHighIndex;
    private static int outlierRejKappaHighIndexDefault;

    private static String outlierDiffractionIndex = "outlier.diffraction.index";
    protected static int diffractionProtectionIndex;
    private static int outlierDiffractionIndexDefault;

    private static String compositionModeIndex2 = "composition.mode.index";
    protected static int compositionModeIndex;
    private static int compositionModeIndexDefault;

    private static String lncDegreeIndex2 = "lnc.degree.index";
    protected static int lncDegreeIndex;
    private static int lncDegreeIndexDefault;

    /**
     * The key is matched character for character, so values already saved are found only under
     * this exact text. Keep it as written, even where it reads unusually.
     */
    private static String lncIterationsIndex2 = "lnc.interations.index";
    protected static int lncIterationsIndex;
    private static int lncIterationsIndexDefault;

    private static String enableMbbActive = "enable.mbb.active";
    private static Boolean enableMbbActiveValue;
    private static Boolean enableMbbActiveDefault;

    private static String mbbPercentage = "mbb.percentage";
    private static int mbbPercentageValue;
    private static int mbbPercentageDefault;

    private static String createDrizzleMapActive = "create.drizzlemap.active";
    private static Boolean createDrizzleMapActiveValue;
    private static Boolean createDrizzleMapActiveDefault;

    private static String createOutlierMapActive = "create.outliermap.active";
    private static Boolean createOutlierMapActiveValue;
    private static Boolean createOutlierMapActiveDefault;

    private static String createNormalizationMapActive = "create.normalizationmap.active";
    private static Boolean createNormalizationMapActiveValue;
    private static Boolean createNormalizationMapActiveDefault;

    private static String pixelInterpolationIndex = "pixel.interpolation.index";
    protected static int pixelInterpolationFilterIndex;
    private static int pixelInterpolationIndexDefault;

    private static String integrateNoUnderOvershootActive = "integrate.nounderovershoot.active";
    private static Boolean integrateNoUnderOvershootActiveValue;
    private static Boolean integrateNoUnderOvershootActiveDefault;

    private static String drizzleKernelIndex2 = "drizzle.kernel.index";
    protected static int drizzleKernelIndex;
    private static int drizzleKernelIndexDefault;

    private static String drizzleDropletSizeIndex = "drizzle.dropletsize.index";
    protected static int drizzleDropSizeIndex;
    private static int drizzleDropletSizeIndexDefault;

    private static String integrateModeIndex2 = "integrate.mode.index";
    protected static int integrateModeIndex;
    private static int integrateModeIndexDefault;

    private static String integrateScaleIndex2 = "integrate.scale.index";
    protected static int integrateScaleIndex;
    private static int integrateScaleIndexDefault;

    /**
     * Only this tune constant is public, so outside code can name it directly. The others are
     * reachable from outside only through tuneNames.
     */
    public static final String gongTune= "Gong";
    private static final String sweepTune = "Sweep";
    private static final String alarm1Tune = "Alarm 1";
    private static final String alarm2Tune = "Alarm 2";
    private static final String arcadeTune = "Arcade";
    private static final String dogTune = "Dog";
    private static final String littleBirdTune = "Little Bird";
    private static final String fluteTune = "Flute";
    private static final String retrogameTune = "Retro Game";
    private static final String applauseTune = "Applause";
    private static final String futuristicTune = "Futuristic";
    private static final String trumpetsTune = "Trumpets";
    private static final String lionTune = "Lion";

    /**
     * The entries are listed alphabetically by display name, not in the order the constants are
     * declared above, so a position in this array does not follow declaration order. Adding a tune
     * in the middle shifts the position of every later name. final fixes only the array reference:
     * because the array is public, any caller can still reassign its slots.
     */
    public static final String[] tuneNames = new String[]{alarm1Tune, alarm2Tune, applauseTune, arcadeTune, dogTune,
            fluteTune, futuristicTune, gongTune, lionTune, littleBirdTune, retrogameTune, sweepTune, trumpetsTune};

    /**
     * Starts at false rather than null, so testing it before any preference load is safe from
     * unboxing errors.
     */
    private static Boolean autoSaveEnabled = false;

    /**
     * The logger is named after this class's fully qualified name, so levels and handlers can be
     * set for this class alone through the logging configuration.
     */
    private static final Logger logger = Logger.getLogger(PreferenceSaver.class.getName());

    // not instantiated
    private PreferenceSaver() {
    }

	// ---- framelist ----
	/** Stores the chart type chosen in the analytical chart dialog for the next session. */
	public static void saveAnalyticalChartType() {
		appPrefs.put(analyticalChartType, AstroPixelProcessor.analyticalChartType);
	}

	// ---- settings ----
	// The settings dialog saves each of its settings through these, under the keys above.

	private static void saveSetting(String key, String name, Object value) {
		try {
			if (value instanceof Boolean b) appPrefs.putBoolean(key, b);
			else if (value instanceof Integer i) appPrefs.putInt(key, i);
			else if (value instanceof Double d) appPrefs.putDouble(key, d);
			else appPrefs.put(key, String.valueOf(value));
			appPrefs.flush();
			ConsolePanel.writeLine(logPrefix + " the " + name + ": " + value + " is saved for a next Astro Pixel Processor session.");
		} catch (IllegalStateException | IllegalArgumentException | java.util.prefs.BackingStoreException e) {
			ConsolePanel.writeLine(logPrefix + " we could NOT save the " + name + ": " + value + " for a next Astro Pixel Processor session.");
		}
	}

	public static void savePopupMenusSetting() {
		saveSetting(toolTipsMode, "ToolTip mode", AstroPixelProcessor.toolTipsMode);
	}

	public static void saveContinueOnErrorsSetting() {
		saveSetting(continueOnErrorsMode, "Continue On Errors mode", AstroPixelProcessor.continueOnErrors);
	}

	public static void saveConsoleOutputSetting() {
		saveSetting(consoleMode, "Console mode", AstroPixelProcessor.consoleEnabled);
	}

	public static void saveConsoleWindowSetting() {
		saveSetting(consoleFrameDetachedID, "console window detached status", AstroPixelProcessor.consoleDetached);
	}

	public static void saveSoundSetting() {
		saveSetting(soundOnProcessCompletionMode, "Sound On Process Completion mode", AstroPixelProcessor.soundOnCompletionMode);
	}

	public static void saveTuneSetting() {
		saveSetting(soundOnProcessCompletionTune, "Sound On Process Completion Tune", AstroPixelProcessor.soundName);
	}

	public static void saveFrameListWindowSetting() {
		saveSetting(detachFrameListPanelMode, "detach frame list panel mode", AstroPixelProcessor.frameListDetached);
	}

	public static void saveImageViewerWindowSetting() {
		saveSetting(detachImageViewerMode, "detach image viewer mode", AstroPixelProcessor.imageViewerDetached);
	}

	public static void saveChartTypeSetting() {
		saveSetting(analyticalChartType, "analytical chart type", AstroPixelProcessor.analyticalChartType);
	}

	public static void saveFrameListDividerLocation() {
		saveSetting(topBottomSplitPaneDividerLocation, "top/bottom splitpane divider location", AstroPixelProcessor.topBottomSplitLocation);
	}

	public static void saveImageViewerDivider() {
		saveSetting(imageViewerSplitPaneDividerRatioLocation, "image viewer splitpane divider ratio location", AstroPixelProcessor.imageViewerSplitRatio);
	}

	/** Puts the frame list columns back in their default order and saves that order. */
	public static void resetFrameListColumnOrder() {
		AstroPixelProcessor.frameListColumnOrder = defaultFrameListColumnOrder;
		try {
			appPrefs.putByteArray(frameListColumnOrder, defaultFrameListColumnOrder);
			appPrefs.flush();
			ConsolePanel.writeLine(logPrefix + " the frame list column order is saved for a next Astro Pixel Processor session.");
		} catch (IllegalStateException | IllegalArgumentException | java.util.prefs.BackingStoreException e) {
			ConsolePanel.writeLine(logPrefix + " we could NOT save the frame list column order for a next Astro Pixel Processor session.");
		}
	}

	/** Drops the stored window positions and sizes, so the next start lays the windows out anew. */
	public static void resetStoredLayout() {
		String[] keys = {appMainFrameScreenID, appMainFrameLocationX, appMainFrameLocationY, appMainFrameWidth, appMainFrameHeight,
				frameListFrameScreenID, frameListFrameLocationX, frameListFrameLocationY, frameListFrameWidth, frameListFrameHeight,
				imageViewerFrameScreenID, imageViewerFrameLocationX, imageViewerFrameLocationY, imageViewerFrameWidth, imageViewerFrameHeight,
				consoleFrameScreenID, consoleFrameLocationX, consoleFrameLocationY, consoleFrameWidth, consoleFrameHeight};
		for (String key : keys) {
			appPrefs.remove(key);
		}
		ConsolePanel.writeLine(logPrefix + " the stored window layout is reset.");
	}

	/**
	 * Lays the windows out again on the primary monitor for the chosen placement of the frame list
	 * and the image viewer; a panel is moved only when its own placement changed.
	 */
	public static void applyWindowLayout(boolean listFrameVisible, boolean imageViewerVisible, boolean previousListFrameVisible, boolean previousImageViewerVisible) {
		WindowLayout.screenBounds = null;
		WindowLayout.computeLayout(listFrameVisible, imageViewerVisible);
		if (listFrameVisible != previousListFrameVisible) {
			WindowLayout.toggleListFrame(listFrameVisible);
		}
		if (imageViewerVisible != previousImageViewerVisible) {
			WindowLayout.switchImageViewer(imageViewerVisible);
		}
		WindowLayout.applyLayout(listFrameVisible, imageViewerVisible);
	}
}
