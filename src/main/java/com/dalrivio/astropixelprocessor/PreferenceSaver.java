/*
 * Loads, applies and saves the user's settings through java.util.prefs, under one root node with a
 * child node for each processing tab. loadSavedDefaults computes every default first: window
 * geometry through WindowLayout, and combo box positions found by the item each box should show,
 * with fixed fallback indexes. loadPreferences2 then reads each key with those defaults, copies
 * the result into the static fields of AstroPixelProcessor and WindowLayout, and appends one log
 * line per setting to emptyText. When the store cannot be reached, or a read throws, applySettings
 * copies the defaults into the same fields instead. The save methods run the other way: they read
 * the live GUI or AstroPixelProcessor state, put it under the keys the loader reads, and flush.
 * All state is static and shared, so loadSavedDefaults must run before loadPreferences2 or
 * applySettings.
 */
package com.dalrivio.astropixelprocessor;

import java.io.File;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.frameList.ResultsGraphDialog;
import com.dalrivio.demosaic.DemosaicWorker;
import com.dalrivio.deepSky.RgbSliderPanel;
import com.dalrivio.exceptionHandlers.ItemNotFoundException;
import com.dalrivio.tools.ComboBoxTools;
import java.util.prefs.BackingStoreException;

/**
 * Holds the user preference nodes, the preference keys and the cached values
 * and defaults read from the Java Preferences API.
 * <p>
 * As this is a global class, the class variables are static.
 */
public class PreferenceSaver {
    /**
     * Startup log text that grows with each step. checkBackingStore, resolveWorkingDirectory and
     * loadPreferences2 each append lines that start with logPrefix and end with
     * System.lineSeparator(). Nothing in this class prints or clears it, so each further load call
     * adds its lines after the earlier ones.
     */
    public static String emptyText = "";
    /**
     * Prefix put in front of each log and console line this class writes. The column order log
     * text also inserts it after every fifth column name, so the wrapped lines start the same way
     * as the other log lines.
     */
    public static String logPrefix = "USER PREFERENCES : ";
    /**
     * Root of every setting this class reads or writes. The path has no leading slash, so
     * Preferences resolves it as a child of the per-user root node. Keys that belong to no tab
     * live directly here: the working directory, the global modes, the divider positions, the
     * frame list column order, the chart type and the geometry of all four windows.
     */
    private static final Preferences appPrefs = Preferences.userRoot().node("astropixelprocessor");
    /**
     * Node for the tab 0 settings: the CFA pattern and demosaic algorithm as item text, the force
     * CFA, camera white balance and camera color matrix check boxes, and the three RGB multiplier
     * slider values. loadPreferences2 reads these keys and saveTabZeroPreferences writes them.
     */
    private static final Preferences tab0Node = appPrefs.node("Tab0");
    /**
     * Node for the tab 1 settings: the multi channel, multi session and auto detect masters check
     * boxes, the sort frames button and the sort combo box index. loadPreferences2 reads them and
     * saveTabOnePreferences writes them.
     */
    private static final Preferences tab1Prefs = appPrefs.node("Tab1");
    /**
     * Node for the tab 2 calibration settings: master bias, dark flat, dark and flat combo
     * indexes, bad pixel map and cosmetic correction options, and the calibration check boxes.
     * loadPreferences2 reads them and saveSettings writes them.
     */
    private static final Preferences tab2Node = appPrefs.node("Tab2");
    /**
     * Node for the tab 3 star analysis settings, read by loadPreferences2 and written by
     * saveTabThree.
     */
    private static final Preferences tab3Prefs = appPrefs.node("Tab3");
    /**
     * Node for the tab 4 registration settings, read by loadPreferences2 and written by
     * saveTabFour.
     */
    private static final Preferences tab4Prefs = appPrefs.node("Tab4");
    /**
     * Node for the tab 5 normalization settings, read by loadPreferences2 and written by
     * saveTabFive.
     */
    private static final Preferences tab5Node = appPrefs.node("Tab5");
    /**
     * Node for the tab 6 integration settings, read by loadPreferences2 and written by
     * savePreferences.
     */
    private static final Preferences tab6Prefs = appPrefs.node("Tab6");
    private static final Preferences toolsTabPrefs = appPrefs.node("TabTools");

    private static final String BACKING_STORE_AVAIL = "backing.store.available";
    private static final String WORKING_DIRECTORY_ID = "working.directory";
    /**
     * Fallback working directory. loadSavedDefaults sets it to the user.home system property.
     * loadPreferences2 passes it as the default when it reads the stored working directory, and
     * resolveWorkingDirectory returns a File for it when the stored path no longer exists on disk.
     */
    public static String defaultWorkingDir;
    /**
     * Working directory path last read from the store or last saved. resolveWorkingDirectory
     * builds a File from it, and new File with a null path throws NullPointerException, so it must
     * be set first; applySettings replaces null with defaultWorkingDir before it resolves.
     */
    private static String savedDirectoryPath;

    /**
     * Directory chosen at startup: the stored working directory when it still exists, otherwise
     * the defaultWorkingDir directory. resolveWorkingDirectory supplies the value on both the load
     * path and the default path.
     */
    public static File userDataDirectory;
    /**
     * Boxed flag that starts as false. resolveWorkingDirectory sets it to true when it falls back
     * to the default directory or when the existing stored path equals the default, and
     * applySettings sets it to true unconditionally.
     */
    public static Boolean filesystemAccessible = false;

    /**
     * Main window geometry keys in appPrefs. For this window, and for the console window further
     * down, the *Value fields hold the geometry computed through WindowLayout by loadSavedDefaults
     * and applySettings, while the *Default fields receive what loadPreferences2 read from the
     * store. The fallback branch of loadPreferences2 copies each *Value over its *Default.
     */
    private static final String appMainFrameScreenID = "app.main.frame.screenID";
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

    /**
     * Frame list window geometry keys. Here the naming runs the other way round: the
     * defaultFrameList* fields hold the geometry computed through WindowLayout, and the
     * frameListFrame*Default fields hold the values loadPreferences2 read from the store.
     */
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

    private static final String consoleFrameDetachedID = "console.frame.detached";
    private static boolean autoLoadFlagA;
    private static boolean consoleFrameDetached;


    /**
     * Image viewer type key. Both loadPreferences2 and the save methods label a value of 1 as the
     * CPU viewer and any other value as OpenGL. defaultImageViewerMode holds the default, 0, and
     * imageViewerFrameModeDefault the value read from the store.
     */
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

    /**
     * Console window geometry keys, with the same naming as the main window: the *Value fields
     * hold the computed geometry, the *Default fields the values read from the store.
     */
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

    /**
     * Continue-on-errors mode key. continueOnErrorsModeValue holds the default, false from
     * loadSavedDefaults, and continueOnErrors the value read by loadPreferences2 or taken from
     * AstroPixelProcessor by saveContinueOnErrorsMode.
     */
    private static final String continueOnErrorsMode = "continue.on.errors.mode";
    private static boolean continueOnErrorsModeValue;
    private static boolean continueOnErrors;


    private static final String toolTipsMode = "tooltips.mode";
    private static boolean defaultTooltips;
    private static boolean toolTips;

    /**
     * Console mode key. consoleModeValue holds the default, true. saveConsoleMode writes through
     * CONSOLE_MODE_KEY, which holds this same key text, and loadPreferences2 reads it as a
     * literal; the three texts must stay equal for a saved mode to come back.
     */
    private static final String consoleModeKey = "console.mode";
    private static boolean consoleModeValue;
    private static boolean consoleMode2;


    /**
     * Sound on process completion key, default true. saveSoundOnCompletionMode writes the live
     * AstroPixelProcessor value under the same text.
     */
    private static final String soundOnProcessCompletionMode = "sound.on.process.completion.mode";
    private static boolean defaultSoundOnCompletion;
    private static boolean soundOnCompletion;

    /**
     * Completion tune key. The default is the text Gong, equal to gongTune and one of the entries
     * in tuneNames; the stored value is any string the save method was given.
     */
    private static final String soundOnProcessCompletionTune = "sound.on.process.completion.tune";
    private static String defaultSoundName;
    private static String soundName;

    private static final String detachFrameListPanelMode = "detach.framelist.mode";
    private static boolean defaultDetachFrameList;
    private static boolean detachFrameList;

    /**
     * Divider position of the top/bottom split pane, in pixels. The default is 80% of the default
     * main window height, truncated by the int cast: a height of 1037 gives 829.6 and so 829. A
     * stored value is used as it is, with no range check.
     */
    private static final String topBottomSplitPaneDividerLocation = "topBottomSplitPane.divider.location";
    private static int defaultTopBottomSplitLocation;
    private static int topBottomSplitLocation;

    /**
     * Divider position of the image viewer split pane, kept as a ratio rather than pixels. The
     * default is 0.33. A ratio above 0.95 is replaced by 0.5 both when it is read and when it is
     * saved.
     */
    private static final String imageViewerSplitPaneDividerRatioLocation = "imageViewerSplitPane.divider.ratioLocation";
    private static double defaultImageViewerSplitRatio;
    private static double imageViewerSplitPaneDividerRatio;

    private static final String detachImageViewerMode = "detach.imageviewer.mode";
    private static boolean defaultDetachImageViewer;
    private static boolean detachImageViewer;

    /**
     * Number of CPU threads. The default is one less than AstroPixelProcessor.noProcAvailable, so
     * 8 available gives 7. loadPreferences2 bounds the value it hands on to 1..noProcAvailable.
     */
    private static final String numberOfCpuThreadsToUse = "number.cpu.threads";
    private static int defaultCpuThreads;
    private static int cpuThreadCount;

    /**
     * Frame list column order, stored as a byte array in appPrefs. Each byte is used as an index
     * into AstroPixelProcessor.frameListColumns, and the log lists the names in array order. The
     * default holds 21 entries, and a stored array of any other length is replaced by it on load.
     */
    private static final String frameListColumnOrderKey = "framelist.column.order";
    public static byte[] defaultFrameListColumnOrder;
    private static byte[] frameListColumnOrder2;


    /**
     * Analytical chart type, stored as the chart name string, not an index. The default is the
     * first entry of ResultsGraphDialog.CHART_TYPES.
     */
    private static final String analyticalChartTypeKey = "analytical.chart.type";
    private static String analyticalChartTypeValue;
    private static String analyticalChartType2;

    /**
     * CFA pattern, stored as the item text in tab0Node. The default is the first entry of
     * DemosaicWorker.cfaPatternsWithSupported.
     */
    private static final String CFAPattern = "cfa.pattern";
    private static String cfaPatternValue;
    private static String cfaPattern;

    /**
     * Demosaic algorithm, stored as the item text in tab0Node. The default is the fourth entry of
     * DemosaicWorker.demosaicModes.
     */
    private static final String demosaicAlgorithmKey = "demosaic.algorithm";
    private static String defaultDemosaicAlgorithm;
    private static String demosaicAlgorithm2;

    /**
     * These flags are boxed Booleans. Passing one to getBoolean unboxes it, so a field still null
     * at that point throws NullPointerException. loadSavedDefaults assigns each default before the
     * read; in loadPreferences2 that exception would be caught and lead to applySettings.
     */
    private static final String forceCFAPatternIsActive = "force.cfa.patternactive";
    private static Boolean defaultForceCfaPattern;
    private static Boolean forceCFAPatternIsActiveDefault;

    private static final String useCameraWhiteBalanceIsActive = "use.camera.white.balanceactive";
    private static Boolean defaultUseCameraWhiteBalance;
    private static Boolean useCameraWhiteBalance;

    private static final String useCameraColorMatrixIsActive = "use.camera.color.matrixactive";
    private static Boolean defaultUseCameraColorMatrix;
    private static Boolean useCameraColorMatrix;

    /**
     * RGB multiplier slider values, stored as ints in tab0Node. Each default is 1000;
     * loadPreferences2 hands the stored values to the *MultiplierSetting fields of
     * AstroPixelProcessor.
     */
    private static final String rgbMultipliersRed = "rgb.multipliers.red";
    private static int defaultRedMultiplier;
    private static int redMultiplier;

    private static final String rgbMultipliersGreen = "rgb.multipliers.green";
    private static int defaultGreenMultiplier;
    private static int greenMultiplier;

    private static final String rgbMultipliersBlue = "rgb.multipliers.blue";
    private static int defaultBlueMultiplier;
    private static int blueMultiplier;

    /**
     * Multi channel processing flag for tab 1, default true.
     */
    private static final String multiChannelFilterProcessingIsActive = "multi.channel.processingactive";
    private static Boolean defaultMultiChannel;
    private static Boolean multiChannel;

    private static final String multiSessionProcessingIsActive = "multi.session.processingactive";
    private static Boolean defaultMultiSession;
    private static Boolean multiSession;

    /**
     * Auto detect masters flag for tab 1. Here autoDetectMastersIsActiveValue holds the default,
     * true, and autoDetectMasters the value read.
     */
    private static final String autoDetectMastersIsActive = "auto.detect.mastersactive";
    private static Boolean autoDetectMastersIsActiveValue;
    private static Boolean autoDetectMasters;

    /**
     * Sort frames flag and sort combo index for tab 1. The sort index default is the position of
     * sortOptions[5] in the sort box, or 4 when that item is not found.
     */
    private static final String sortFramesButtonIsActive = "sort.frames.buttonactive";
    private static Boolean defaultSortFrames;
    private static Boolean sortFrames;
    private static final String sortComboBoxIndex = "sort.combobox.index";
    private static int defaultSortComboIndex;
    private static int sortComboIndex;
    /**
     * Master bias settings. The four combo box settings are stored as item positions, not item
     * values: saveSettings looks the selected item up with ComboBoxTools.findIndex and stores its
     * position, and loadPreferences2 hands that position back to AstroPixelProcessor. Reordering
     * the items in a box therefore changes what a stored index selects.
     */
    private static final String masterBiasIntegrateComboBoxIndex = "masterbias.integrate.index";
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

    /**
     * Master bias rejection map flag, default false. Like the other boxed flags, its default must
     * be set before the read unboxes it.
     */
    private static final String masterBiasRejectionMapIsActive = "master.bias.rejectionmapactive";
    protected static Boolean defaultMasterBiasRejectionMap;
    private static Boolean masterBiasRejectionMap;

    /**
     * Master dark flat settings, with the same shape as the master bias ones. The default indexes
     * live in the darkFlat*Index fields filled by loadSavedDefaults, and masterDarkFlat* hold the
     * values read from tab2Node.
     */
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

    /**
     * Master dark settings: integrate method, outlier rejection and the two kappa indexes, plus
     * the rejection map flag, all read from tab2Node.
     */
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

    /**
     * Master flat settings: the same four combo indexes as the other masters, plus the rejection
     * map flag and the normalize and blur combo indexes.
     */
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
     * Bad pixel map keys. These key texts are String fields that loadPreferences2 and saveSettings
     * both pass, so the read and the write always use one text. The *Value fields hold the
     * defaults from loadSavedDefaults, and the *Default fields the values read from the store.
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

    /**
     * Cosmetic correction hot pixel keys: a repair flag and a kappa combo index, both shared by
     * loadPreferences2 and saveSettings. The flag default is defaultCosmeticHotPixActive, false;
     * the kappa index default is the position of the Double 3.0, or 29.
     */
    private static String hotPixActiveKey = "cosmetic.correction.hotpixactive";
    private static Boolean hotPixActiveValue;
    private static Boolean hotPixActiveDefault;
    private static String cosmeticCorrectionHotPixKappaIndex = "cosmeticcorrection.hotpixkappa.index";
    protected static int cosmeticCorrectionHotPixKappaIndexValue;
    private static int cosmeticCorrectionHotPixKappaIndexDefault;
    private static String coldColKappaActiveKey = "cosmetic.correction.coldcolkappactive";
    private static Boolean coldColKappaActiveValue;
    private static Boolean coldColKappaActiveDefault;

    /**
     * Cold column kappa index key. Its default is coldColumnKappaIndex, the position of the Double
     * 8.0 in the cold column box, or 79 when that item is missing.
     */
    private static String coldColKappaIndexKey = "cosmeticcorrection.coldcolkappa.index";
    protected static int coldColumnKappaIndex;
    private static int cosmeticCorrectionColdColKappaIndexDefault;

    /**
     * Hot column kappa flag and index keys. The flag default is
     * cosmeticCorrectionHotColKappaActiveDefault, false; the index default is the position of the
     * Double 8.0 in the hot column box, or 79.
     */
    private static String cosmeticCorrectionHotColKappaActive = "cosmetic.correction.hotcolkappactive";
    private static Boolean hotColKappaActiveValue;
    private static Boolean cosmeticCorrectionHotColKappaActiveDefault;
    private static String cosmeticCorrectionHotColKappaIndex = "cosmeticcorrection.hotcolkappa.index";
    protected static int cosmeticCorrectionHotColKappaIndexValue;
    private static int cosmeticCorrectionHotColKappaIndexDefault;

    /**
     * Calibration option flags stored in tab2Node. For these the *Value fields carry the defaults
     * from loadSavedDefaults, and the *Default fields receive the stored state read by
     * loadPreferences2 and then copied to AstroPixelProcessor.
     */
    private static String create32BitMastersActive = "create.32bit.mastersactive";
    private static Boolean create32BitMastersActiveValue;
    protected static Boolean create32BitMastersActiveDefault;

    private static String separateDarksActive = "separate.darksactive";
    private static Boolean separateDarksActiveValue;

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

    /**
     * Disable star analysis flag for tab 3. Unlike its neighbours, the default sits in
     * disableStarAnalysisActiveDefault, false, and loadPreferences2 reads the stored value into
     * disableStarAnalysisActiveValue.
     */
    private static String disableStarAnalysisActive = "disable.staranalysis.active";
    private static Boolean disableStarAnalysisActiveValue;
    private static Boolean disableStarAnalysisActiveDefault;

    /**
     * Cosmic ray and noise reducer flag for tab 3; the default, false, is in the *Value field.
     */
    private static String cosmicRayNoiseReducerActive = "cosmicray.noisereducer.active";
    private static Boolean cosmicRayNoiseReducerActiveValue;
    private static Boolean cosmicRayNoiseReducerActiveDefault;

    /**
     * Lower limit area size index for tab 3. The default is the fixed index 0, set without a
     * lookup in the box.
     */
    private static String lowerLimitAreaSizeIndex = "lowerlimit.areasize.index";
    protected static int lowerLimitAreaSizeIndexValue;
    private static int lowerLimitAreaSizeIndexDefault;

    /**
     * Automatic stars target flag for tab 3, default true.
     */
    private static String automaticStarsTargetActive = "automatic.starstarget.active";
    private static Boolean automaticStarsTargetActiveValue;
    private static Boolean automaticStarsTargetActiveDefault;

    /**
     * Automatic star number index for tab 3. The default is the fixed index 27, set without a
     * lookup. The field that receives the stored value is public.
     */
    private static String automaticStarNumberIndex = "automatic.starnumber.index";
    protected static int automaticStarNumberIndexValue;
    public static int automaticStarNumberIndexDefault;

    /**
     * Disable registration flag for tab 4, default false.
     */
    private static String disableRegistrationActive = "disable.registration.active";
    private static Boolean disableRegistrationActiveValue;
    private static Boolean disableRegistrationActiveDefault;

    /**
     * Pattern recognition descriptors index for tab 4. patternRecognitionIndex holds the default,
     * the position of automatic in the descriptor box or 0, and
     * patternRecognitionsDescrIndexDefault the value read.
     */
    private static String patternRecognitionDescriptorsKey = "pattern.recognitionsdescr.index";
    protected static int patternRecognitionIndex;
    private static int patternRecognitionsDescrIndexDefault;

    /**
     * Dynamic distortion correction flag for tab 4, default false.
     */
    private static String useDynamicDistortionActive = "use.dynamicdistortion.active";
    private static Boolean useDynamicDistortionActiveValue;
    private static Boolean useDynamicDistortionActiveDefault;

    /**
     * Registration mode index for tab 4. The *2 String fields hold the key text; the plain
     * protected int fields hold the defaults found by loadSavedDefaults; the *Default fields
     * receive the stored values.
     */
    private static String registrationModeIndex2 = "registration.mode.index";
    protected static int registrationModeIndex;
    private static int registrationModeIndexDefault;

    private static String registrationModelIndex2 = "registration.model.index";
    protected static int registrationModelIndex;
    private static int registrationModelIndexDefault;

    /**
     * Projection method index for tab 4, with the default in projectionMethodIndexValue and the
     * stored value in projectionMethodIndexDefault.
     */
    private static String projectionMethodIndex = "projection.method.index";
    protected static int projectionMethodIndexValue;
    private static int projectionMethodIndexDefault;

    /**
     * Registered frames scale index for tab 4. The default is the position of the Float 1.0f in
     * the scale box, or 9.
     */
    private static String registeredFramesScaleIndex = "registered.framesscale.index";
    protected static int registeredFramesScaleIndexValue;
    private static int registeredFramesScaleIndexDefault;

    /**
     * Registration interpolation method index for tab 4. The default is the position of lanczos-3,
     * or 5.
     */
    private static String interpolationMethodIndex2 = "interpolation.method.index";
    protected static int interpolationMethodIndex;
    private static int interpolationMethodIndexDefault;

    /**
     * No under/overshoot flag for registration, default true.
     */
    private static String noUnderOvershootActive = "no.underovershoot.active";
    private static Boolean noUnderOvershootActiveValue;
    private static Boolean noUnderOvershootActiveDefault;

    /**
     * Disable normalization flag for tab 5, default false.
     */
    private static String disableNormalizationActive = "disable.normalization.active";
    private static Boolean disableNormalizationActiveValue;
    private static Boolean disableNormalizationActiveDefault;

    /**
     * Normalization mode, method and scale indexes for tab 5, each with a *2 key field, a default
     * field and a field that receives the stored value.
     */
    private static String normalizationModeIndex2 = "normalization.mode.index";
    protected static int normalizationModeIndex;
    private static int normalizationModeIndexDefault;

    private static String normalizationMethodIndex2 = "normalization.method.index";
    protected static int normalizationMethodIndex;
    private static int normalizationMethodIndexDefault;

    private static String normalizationScaleIndex2 = "normalization.scale.index";
    protected static int normalizationScaleIndex;
    private static int normalizationScaleIndexDefault;

    /**
     * Neutralize background flag for tab 5, default true.
     */
    private static String neutralizeBackgroundActive = "neutralize.background.active";
    private static Boolean neutralizeBackgroundActiveValue;
    private static Boolean neutralizeBackgroundActiveDefault;

    /**
     * Save normalized frames scale index; the default is the position of the Float 1.0f, or 9.
     */
    private static String saveNormalizedFramesScaleIndex = "savenormalized.framesscale.index";
    protected static int saveNormalizationScaleIndex;
    private static int saveNormalizedFramesScaleIndexDefault;

    /**
     * Save normalized interpolation index; the default is the position of lanczos-3, or 5.
     */
    private static String saveNormalizedInterpolationIndex = "savenormalized.interpolation.index";
    protected static int normalizationInterpolationIndex;
    private static int saveNormalizedInterpolationIndexDefault;

    /**
     * Normalization no under/overshoot flag, default true.
     */
    private static String normalizationUnderOvershootActive = "normalization.underovershoot.active";
    private static Boolean normalizationUnderOvershootActiveValue;
    private static Boolean normalizationUnderOvershootActiveDefault;

    /**
     * Apply registration flag for tab 5, default true.
     */
    private static String applyRegistrationKey = "apply.registration.active";
    private static Boolean applyRegistrationActiveValue;
    private static Boolean applyRegistrationActiveDefault;

    /**
     * Tab 6 multi channel option index. The default is the position of integrate per channel, or
     * 0.
     */
    private static String integrateMultiChannelIndex = "integrate.multichannel.index";
    protected static int integrateMultiChannelIndexValue;
    private static int integrateMultiChannelIndexDefault;

    /**
     * Tab 6 multi session option index. The default is the position of integrate all, or 1.
     */
    private static String integrateMultiSessionIndex = "integrate.multisession.index";
    protected static int integrateMultiSessionIndexValue;
    private static int integrateMultiSessionIndexDefault;

    /**
     * Integrate method index. savePreferences writes it through integrateMethodIndexKey, which
     * holds the same text as this key field.
     */
    private static String integrateMethodIndex2 = "integrate.method.index";
    protected static int integrateMethodIndex;
    private static int integrateMethodIndexDefault;

    /**
     * Integrate weights index. The default is the position of quality, or 2; the write goes
     * through integrateWeightsIndexKey, which holds the same text.
     */
    private static String integrateWeightsIndex2 = "integrate.weights.index";
    protected static int integrateWeightsIndex;
    private static int integrateWeightsIndexDefault;

    /**
     * Local normalization rejection flag for tab 6, default false.
     */
    private static String integrateLocalNormActive = "integrate.localnorm.active";
    private static Boolean integrateLocalNormActiveValue;
    private static Boolean integrateLocalNormActiveDefault;

    /**
     * Outlier rejection filter index. The default is the position of no rejection, or 0.
     */
    private static String outlierRejectionFilterIndex = "outlier.rejectionfilter.index";
    protected static int outlierRejectionFilterIndexValue;
    private static int outlierRejectionFilterIndexDefault;

    /**
     * Outlier kappa low index. The default is the position of the Float 6.0f in the light kappa
     * low box, or 50.
     */
    private static String outlierRejKappaLowIndex = "outlier.rejkappalow.index";
    protected static int outlierKappaLowIndex;
    private static int outlierRejKappaLowIndexDefault;

    /**
     * Outlier kappa high index. The default is the position of the Float 3.0f, or 20.
     */
    private static String outlierRejKappaHighIndex = "outlier.rejkappahigh.index";
    protected static int outlierKappaHighIndex;
    private static int outlierRejKappaHighIndexDefault;

    /**
     * Diffraction protection index. The default is the position of none, or 2.
     */
    private static String outlierDiffractionIndex = "outlier.diffraction.index";
    protected static int diffractionProtectionIndex;
    private static int outlierDiffractionIndexDefault;

    /**
     * Composition mode index. The default is the position of full, or 0; a stored index of 2 is
     * replaced by this default on load.
     */
    private static String compositionModeIndex2 = "composition.mode.index";
    protected static int compositionModeIndex;
    private static int compositionModeIndexDefault;

    /**
     * LNC degree index. The default is the position of no LNC, or 0.
     */
    private static String lncDegreeIndex2 = "lnc.degree.index";
    protected static int lncDegreeIndex;
    private static int lncDegreeIndexDefault;

    /**
     * LNC iterations index. The default is the position of the Integer 3, or 2; savePreferences
     * writes through lncIterationsIndexKey, which holds this same key text.
     */
    private static String lncIterationsIndex2 = "lnc.interations.index";
    protected static int lncIterationsIndex;
    private static int lncIterationsIndexDefault;

    /**
     * Enable MBB flag for tab 6, default false.
     */
    private static String enableMbbActive = "enable.mbb.active";
    private static Boolean enableMbbActiveValue;
    private static Boolean enableMbbActiveDefault;

    /**
     * MBB percentage, stored as the slider value rather than a combo index. Its load default is
     * defaultMultichannelIndex, which is 5.
     */
    private static String mbbPercentage = "mbb.percentage";
    private static int mbbPercentageValue;
    private static int mbbPercentageDefault;

    /**
     * Drizzle weight map flag; this one and the outlier and normalization map flags below all
     * default to false.
     */
    private static String createDrizzleMapActive = "create.drizzlemap.active";
    private static Boolean createDrizzleMapActiveValue;
    private static Boolean createDrizzleMapActiveDefault;

    private static String createOutlierMapActive = "create.outliermap.active";
    private static Boolean createOutlierMapActiveValue;
    private static Boolean createOutlierMapActiveDefault;

    private static String createNormalizationMapActive = "create.normalizationmap.active";
    private static Boolean createNormalizationMapActiveValue;
    private static Boolean createNormalizationMapActiveDefault;

    /**
     * Pixel interpolation index for tab 6. The default is the position of lanczos-3 in
     * registrationInterpolationComboBox, or 5.
     */
    private static String pixelInterpolationIndex = "pixel.interpolation.index";
    protected static int pixelInterpolationFilterIndex;
    private static int pixelInterpolationIndexDefault;

    /**
     * No under/overshoot flag for integration, default true.
     */
    private static String integrateNoUnderOvershootActive = "integrate.nounderovershoot.active";
    private static Boolean integrateNoUnderOvershootActiveValue;
    private static Boolean integrateNoUnderOvershootActiveDefault;

    /**
     * Drizzle kernel index. The default is the position of gauss, or 2.
     */
    private static String drizzleKernelIndex2 = "drizzle.kernel.index";
    protected static int drizzleKernelIndex;
    private static int drizzleKernelIndexDefault;

    /**
     * Drizzle droplet size index. The default is the position of the Double 1.0, or 90.
     */
    private static String drizzleDropletSizeIndex = "drizzle.dropletsize.index";
    protected static int drizzleDropSizeIndex;
    private static int drizzleDropletSizeIndexDefault;

    /**
     * Integrate mode index. The default is the position of interpolation, or 0.
     */
    private static String integrateModeIndex2 = "integrate.mode.index";
    protected static int integrateModeIndex;
    private static int integrateModeIndexDefault;

    /**
     * Integrate scale index. The default is the position of the Float 1.0f, or 9.
     */
    private static String integrateScaleIndex2 = "integrate.scale.index";
    protected static int integrateScaleIndex;
    private static int integrateScaleIndexDefault;

    /**
     * The only public tune name; its text equals the literal Gong that loadSavedDefaults uses as
     * the default tune.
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
     * Tune names in alphabetical order, so Gong, the default, sits at index 7. loadPreferences2
     * accepts any stored tune string and does not check it against this list.
     */
    public static final String[] tuneNames = new String[]{alarm1Tune, alarm2Tune, applauseTune, arcadeTune, dogTune,
            fluteTune, futuristicTune, gongTune, lionTune, littleBirdTune, retrogameTune, sweepTune, trumpetsTune};

    /**
     * Set to true at the end of a completed loadPreferences2 read. While it is true,
     * loadPreferences2 skips the stored values, logs the store as unreachable and applies the
     * defaults.
     */
    private static Boolean autoSaveEnabled = false;

    /**
     * Logger for warnings from failed reads and flushes, and for info lines when a combo box
     * default item is not found and a fixed index is used.
     */
    private static final Logger logger = Logger.getLogger(PreferenceSaver.class.getName());

    // not instantiated
    private PreferenceSaver() {
    }

    // Image Viewer Frame Prefs
    private static boolean defaultAutoLoad;


    private static boolean generateImageInfoValue;
    private static boolean defaultLockImageViewerToContainer;
    private static Boolean multiChannelValue;
    private static Boolean multiSessionValue;
    private static Boolean autoDetectMastersValue;

    // MASTER DARKFLAT
    private static Boolean masterBiasRejectionMapValue;

    // MASTER DARK
    private static Boolean masterDarkFlatRejectionMapValue;






    private static Boolean calibrationOptionActiveValue;







    private static int defaultMultichannelIndex;




	/**
	 * Console frame detached: default and stored value.
	 */
	private static boolean defaultConsoleFrameDetached;
	/**
	 * Values loadPreferences2 reads for the global modes and a save method writes back; each
	 * mirrors the matching AstroPixelProcessor field.
	 */
	private static boolean tooltipsMode;
	private static boolean consoleMode;
	private static String soundOnCompletionTune;
	private static byte[] frameListColumnOrder;
	private static String analyticalChartType;

	private static String demosaicAlgorithm;
	private static Boolean forceCfaPatternActive;
	private static Boolean defaultCosmeticHotPixActive;
	private static Boolean cosmeticHotPixActive;
	private static Boolean defaultCosmeticColdColKappaActive;
	private static Boolean cosmeticColdColKappaActive;
	private static Boolean cosmeticHotColKappaActive;
	private static int integrateFilterIndexDefault;
	private static int integrateKappaLowIndexDefault;
	private static int integrateKappaHighIndexDefault;

    public static void loadSavedDefaults() {

        // Fills every default in a static field. loadPreferences2 passes these as the getX
        // defaults, and applySettings copies them into AstroPixelProcessor, so this method has to
        // run before either one. The combo box lookups read the boxes held by AstroPixelProcessor,
        // so those boxes must already hold their items.
        defaultWorkingDir = System.getProperty("user.home");

        // Both detach modes start off, and computeLayout below lays out the default window
        // geometry for that case. applySettings later calls computeLayout again with the detach
        // frame list default and the image viewer detach value it has just set.
        defaultDetachFrameList = false;
        defaultDetachImageViewer = false;
        defaultAutoLoad = true;

        // Lay out the default window geometry for the chosen detach settings
        WindowLayout.computeLayout(defaultDetachFrameList, defaultDetachImageViewer);

        // APPLICATION MAIN FRAME

        appMainFrameScreenIDValue = 0;
        // These copies must come after computeLayout, since they read the WindowLayout fields it
        // sets. The main window default screen is 0, the first screen.
        appMainFrameLocationXValue = WindowLayout.mainFrameX;
        appMainFrameLocationYValue = WindowLayout.mainFrameY;
        appMainFrameWidthValue = WindowLayout.mainFrameWidth;
        appMainFrameHeightValue = WindowLayout.mainFrameHeight;

        // WORKER FRAME
        defaultFrameListScreenId = 0;
        // Frame list default geometry, read from WindowLayout after the same computeLayout call.
        defaultFrameListX = WindowLayout.listFrameX;
        defaultFrameListY = WindowLayout.listFrameY;
        defaultFrameListWidth = WindowLayout.listFrameWidth;
        defaultFrameListHeight = WindowLayout.listFrameHeight;

        // IMAGE VIEWER FRAME
        defaultImageViewerMode = 0;
        // Image viewer defaults: mode 0, logged as OpenGL, on screen 0, with position and size
        // taken from WindowLayout.
        defaultImageViewerScreenId = 0;

        defaultImageViewerX = WindowLayout.viewerX;
        defaultImageViewerY = WindowLayout.viewerY;
        defaultImageViewerWidth = WindowLayout.viewerWidth;
        defaultImageViewerHeight = WindowLayout.viewerHeight;

        // CONSOLE FRAME
        consoleFrameScreenIDValue = 0;
        // Console default geometry, taken from the WindowLayout frame fields after computeLayout.
        consoleFrameLocationXValue = WindowLayout.frameX;
        consoleFrameLocationYValue = WindowLayout.frameY;
        consoleFrameWidthValue = WindowLayout.frameWidth;
        consoleFrameHeightValue = WindowLayout.frameHeight;
        // Tool tips start on and continue on errors starts off.
        defaultTooltips = true;
        continueOnErrorsModeValue = false;

        // GLOBAL PREFERENCES
        defaultCpuThreads = AstroPixelProcessor.noProcAvailable - 1;

        // Console mode starts on.
        consoleModeValue = true;
        // The split divider default uses the main window default height just computed: a height of
        // 1000 gives 800 pixels.
        defaultTopBottomSplitLocation = (int) (0.8 * appMainFrameHeightValue);
        // The viewer divider default is a ratio. A stored ratio above 0.95 is later replaced by
        // 0.5, not by this 0.33.
        defaultImageViewerSplitRatio = 0.33;

        // Sound on completion starts on, with the Gong tune.
        defaultSoundOnCompletion = true;
        defaultSoundName = "Gong";

        // LOAD IMAGE TAB
        // FRAME LIST COLUMN DISPLAY ORDER
        defaultFrameListColumnOrder = new byte[]{1, 2, 3, 4, 5, 6, 11, 12, 0, 13, 14, 7, 8, 9, 10, 15, 16, 17, 18, 19, 20};

        // The chart type default is the name at index 0 of CHART_TYPES; the store keeps the name
        // string, so it survives a reordering of that list.
        analyticalChartTypeValue = ResultsGraphDialog.CHART_TYPES[0];


        // The CFA default is the first supported pattern text; like the demosaic algorithm, it is
        // kept as text rather than as an index.
        cfaPatternValue = DemosaicWorker.cfaPatternsWithSupported[0];
        // The demosaic default is the fourth entry of demosaicModes.
        defaultDemosaicAlgorithm = DemosaicWorker.demosaicModes[3];
        defaultForceCfaPattern = false;
        defaultUseCameraWhiteBalance = false;
        defaultUseCameraColorMatrix = false;
        // All three RGB multiplier defaults are 1000; saveTabZeroPreferences stores the slider
        // values under the rgb.multipliers keys.
        defaultRedMultiplier = 1000;
        defaultGreenMultiplier = 1000;
        defaultBlueMultiplier = 1000;
        // Multi channel and multi session processing start on; auto detect masters starts on; sort
        // frames starts off.
        defaultMultiChannel = true;
        defaultMultiSession = true;
        autoDetectMastersIsActiveValue = true;
        defaultSortFrames = false;
        try {
            // Each combo box default is found by the item it should show, so adding or moving
            // items keeps the default on the same choice. When findIndex throws
            // ItemNotFoundException, the fixed index in the catch is used instead and an info line
            // is logged. Here the item is sortOptions[5], with index 4 as the fallback.
            defaultSortComboIndex = ComboBoxTools.findIndex(AstroPixelProcessor.sortColumnComboBox, AstroPixelProcessor.sortOptions[5]);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the sort combobox, using index 4.");
            defaultSortComboIndex = 4;
        }

        // MASTER BIAS
        try {
            // Master bias defaults: integrate method automatic, fallback index 3. Every default
            // below follows the same lookup-then-fallback pattern.
            defaultMasterBiasIntegrate = ComboBoxTools.findIndex(AstroPixelProcessor.biasIntegrationComboBox, "automatic");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the MasterBias Integrate combobox, using index 3.");
            defaultMasterBiasIntegrate = 3;
        }
        try {
            // The default outlier rule is no rejection, fallback index 0.
            defaultMasterBiasOutlier = ComboBoxTools.findIndex(AstroPixelProcessor.biasRejectionComboBox, "no rejection");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the MasterBias Outlier Rejection combobox, using index 0.");
            defaultMasterBiasOutlier = 0;
        }
        try {
            // The kappa lookups pass Float literals, 6.0f low and 3.0f high, matching the Float
            // type check saveSettings applies to these boxes; the fallbacks are indexes 50 and 20.
            defaultMasterBiasKappaLow = ComboBoxTools.findIndex(AstroPixelProcessor.biasKappaLowComboBox, 6.0f);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the MasterBias Kappa Low combobox, using index 50.");
            defaultMasterBiasKappaLow = 50;
        }
        try {
            defaultMasterBiasKappaHigh = ComboBoxTools.findIndex(AstroPixelProcessor.biasKappaHighComboBox, 3.0f);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the MasterBias Kappa High combobox, using index 20.");
            defaultMasterBiasKappaHigh = 20;
        }

        // The bias rejection map starts off.
        defaultMasterBiasRejectionMap = false;

        // MASTER DARKFLAT
        try {
            // Dark flat defaults repeat the bias choices: automatic, no rejection, 6.0f and 3.0f,
            // with fallbacks 3, 0, 50 and 20. They land in the darkFlat*Index fields that
            // loadPreferences2 passes as its defaults.
            darkFlatIntegrateIndex = ComboBoxTools.findIndex(AstroPixelProcessor.darkFlatIntegrationComboBox, "automatic");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the Master DarkFlat integrate combobox, using index 3.");
            darkFlatIntegrateIndex = 3;
        }
        try {
            darkFlatOutlierIndex = ComboBoxTools.findIndex(AstroPixelProcessor.darkFlatRejectionComboBox, "no rejection");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the Master DarkFlat outlier rejection combobox, using index 0.");
            darkFlatOutlierIndex = 0;
        }
        try {
            darkFlatKappaLowIndex = ComboBoxTools.findIndex(AstroPixelProcessor.darkFlatKappaLowComboBox, 6.0f);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the Master DarkFlat kappa low combobox, using index 50.");
            darkFlatKappaLowIndex = 50;
        }
        try {
            darkFlatKappaHighIndex = ComboBoxTools.findIndex(AstroPixelProcessor.darkFlatKappaHighComboBox, 3.0f);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the Master DarkFlat kappa high combobox, using index 20.");
            darkFlatKappaHighIndex = 20;
        }

        defaultMasterDarkFlatRejectionMap = false;

        // MASTER DARK
        try {
            // Master dark defaults follow the same four choices and fallbacks as the bias and dark
            // flat ones.
            defaultMasterDarkIntegrate = ComboBoxTools.findIndex(AstroPixelProcessor.darkIntegrationComboBox, "automatic");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the Master Dark integrate combobox, using index 3.");
            defaultMasterDarkIntegrate = 3;
        }
        try {
            defaultMasterDarkOutlier = ComboBoxTools.findIndex(AstroPixelProcessor.darkRejectionComboBox, "no rejection");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the Master Dark outlier rejection combobox, using index 0.");
            defaultMasterDarkOutlier = 0;
        }

        try {
            defaultMasterDarkKappaLow = ComboBoxTools.findIndex(AstroPixelProcessor.darkKappaLowComboBox, 6.0f);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the Master Dark kappa low combobox, using index 50.");
            defaultMasterDarkKappaLow = 50;
        }
        try {
            defaultMasterDarkKappaHigh = ComboBoxTools.findIndex(AstroPixelProcessor.darkKappaHighComboBox, 3.0f);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the Master Dark kappa high combobox, using index 20.");
            defaultMasterDarkKappaHigh = 20;
        }
        defaultMasterDarkRejectionMap = false;

        // MASTER FLAT
        try {
            // Master flat defaults: the same four choices, then normalization and blur further
            // down.
            defaultMasterFlatIntegrate = ComboBoxTools.findIndex(AstroPixelProcessor.flatIntegrationComboBox, "automatic");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the Master Flat integrate combobox, using index 3.");
            defaultMasterFlatIntegrate = 3;
        }
        try {
            defaultMasterFlatOutlier = ComboBoxTools.findIndex(AstroPixelProcessor.flatRejectionComboBox, "no rejection");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the Master Flat outlier rejection combobox, using index 0.");
            defaultMasterFlatOutlier = 0;
        }
        try {
            defaultMasterFlatKappaLow = ComboBoxTools.findIndex(AstroPixelProcessor.flatKappaLowComboBox, 6.0f);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the Master Flat kappa low combobox, using index 50.");
            defaultMasterFlatKappaLow = 50;
        }
        try {
            defaultMasterFlatKappaHigh = ComboBoxTools.findIndex(AstroPixelProcessor.flatKappaHighComboBox, 3.0f);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the Master Flat kappa high combobox, using index 20.");
            defaultMasterFlatKappaHigh = 20;
        }
        defaultMasterFlatRejectionMap = false;
        try {
            // The flat normalization default is multiply-scale, fallback index 4.
            defaultMasterFlatNormalize = ComboBoxTools.findIndex(AstroPixelProcessor.flatNormalizationMethodComboBox, "multiply-scale");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the Master Flat normalize combobox, using index 4.");
            defaultMasterFlatNormalize = 4;
        }
        try {
            // The flat blur default is no blur, fallback index 0.
            defaultMasterFlatBlur = ComboBoxTools.findIndex(AstroPixelProcessor.flatBlurComboBox, "no blur");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the Master Flat blur combobox, using index 0.");
            defaultMasterFlatBlur = 0;
        }

        // BAD PIXEL MAP
        badPixelMapCreateBpmIndexValue = 2;
        try {
            // The bad pixel map create option default is the fixed index 2, set just before this
            // try without a lookup. The hot pixel kappa box is searched with the Double 3.0 rather
            // than a Float, matching the Double check in saveSettings; the fallback is 29.
            badPixelMapHotPixKappaIndexValue = ComboBoxTools.findIndex(AstroPixelProcessor.hotPixelKappaComboBox, 3.0);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the BPM hotpixel Kappa combobox, using index 29.");
            badPixelMapHotPixKappaIndexValue = 29;
        }
        try {
            // The cold pixel percentage box holds Integer items and is searched with 10; the
            // fallback is 9.
            badPixelMapColdPixPercIndexValue = ComboBoxTools.findIndex(AstroPixelProcessor.coldPixelPercentComboBox, 10);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the BPM cold pixel % combobox, using index 9.");
            badPixelMapColdPixPercIndexValue = 9;
        }
        // Hot pixel repair starts off; its kappa default is the Double 3.0, fallback 29.
        defaultCosmeticHotPixActive = false;
        try {
            cosmeticCorrectionHotPixKappaIndexValue = ComboBoxTools.findIndex(AstroPixelProcessor.hotPixelCorrectionKappaComboBox, 3.0);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the hot pixel kappa combobox, using index 29.");
            cosmeticCorrectionHotPixKappaIndexValue = 29;
        }

        // Cold column repair starts off; its kappa default is the Double 8.0, fallback 79.
        defaultCosmeticColdColKappaActive = false;
        try {
            coldColumnKappaIndex = ComboBoxTools.findIndex(AstroPixelProcessor.coldColumnKappaComboBox, 8.0);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the cold column kappa combobox, using index 79.");
            coldColumnKappaIndex = 79;
        }

        // Hot column repair starts off; its kappa default is also the Double 8.0, fallback 79.
        cosmeticCorrectionHotColKappaActiveDefault = false;
        try {
            cosmeticCorrectionHotColKappaIndexValue = ComboBoxTools.findIndex(AstroPixelProcessor.hotColumnKappaComboBox, 8.0);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the hot column kappa combobox, using index 79.");
            cosmeticCorrectionHotColKappaIndexValue = 79;
        }

        // Calibration flags: 32-bit masters, separate darks and master BDF start on.
        create32BitMastersActiveValue = true;
        separateDarksActiveValue = true;

        createMasterBdfActiveValue = true;

        // Scaling of the master dark flat and the master dark starts off; adaptive pedestal and
        // calibration warnings start on; align, split channels and light pollution removal start
        // off.
        scaleMasterDarkFlatActiveValue = false;

        scaleMasterDarkActiveValue = false;
        adaptivePedestalActiveValue = true;
        calibrationWarningsActiveValue = true;
        alignChannelsActiveValue = false;
        splitChannelsActiveValue = false;
        removeLightPollutionActiveValue = false;

        // PREPROCESS TAB
        demosaicBayerXTransCfaActiveValue = false;
        // For disable star analysis the default is written into the *Default field, the reverse of
        // the flags around it, because loadPreferences2 reads that field as the default here.
        disableStarAnalysisActiveDefault = false;
        cosmicRayNoiseReducerActiveValue = false;
        lowerLimitAreaSizeIndexValue = 0;

        automaticStarsTargetActiveValue = true;
        // The automatic star number default is the fixed index 27, set without a lookup in the
        // box.
        automaticStarNumberIndexValue = 27;
        disableRegistrationActiveValue = false;

        useDynamicDistortionActiveValue = false;
        noUnderOvershootActiveValue = true;

        try {
            // Registration defaults: descriptors automatic, mode normal and model projective, each
            // falling back to index 0 when the item is missing.
            patternRecognitionIndex = ComboBoxTools.findIndex(AstroPixelProcessor.descriptorComboBox, "automatic");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the pattern recognition descriptors combobox, using index 0.");
            patternRecognitionIndex = 0;
        }
        try {
            registrationModeIndex = ComboBoxTools.findIndex(AstroPixelProcessor.registrationModeComboBox, "normal");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the registration mode combobox, using index 0.");
            registrationModeIndex = 0;
        }
        try {
            registrationModelIndex = ComboBoxTools.findIndex(AstroPixelProcessor.registrationModelComboBox, "projective");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the registration model combobox, using index 0.");
            registrationModelIndex = 0;
        }
        try {
            // The registered frames scale box holds Float items; the default is 1.0f, fallback 9.
            registeredFramesScaleIndexValue = ComboBoxTools.findIndex(AstroPixelProcessor.registeredScaleComboBox, 1.0f);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the save registered frame scale combobox, using index 9.");
            registeredFramesScaleIndexValue = 9;
        }
        try {
            // The registration interpolation default is lanczos-3, fallback 5.
            interpolationMethodIndex = ComboBoxTools.findIndex(AstroPixelProcessor.registeredInterpolationComboBox, "lanczos-3");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the interpolation method combobox, using index 5.");
            interpolationMethodIndex = 5;
        }

        // Normalization flags: disable normalization off, neutralize background on, no
        // under/overshoot on, apply registration on.
        disableNormalizationActiveValue = false;
        neutralizeBackgroundActiveValue = true;
        normalizationUnderOvershootActiveValue = true;
        applyRegistrationActiveValue = true;
        try {
            // The normalization mode default is the first entry of normalizationModes, looked up
            // in the box rather than assumed to sit at index 0; the fallback is 0.
            normalizationModeIndex = ComboBoxTools.findIndex(AstroPixelProcessor.normalizationModeComboBox, AstroPixelProcessor.normalizationModes[0]);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the normalization mode combobox, using index 0.");
            normalizationModeIndex = 0;
        }
        try {
            // The normalization method default is normalizationMethods[4], looked up the same way;
            // the fallback is 4.
            normalizationMethodIndex = ComboBoxTools.findIndex(AstroPixelProcessor.normalizationMethodComboBox, AstroPixelProcessor.normalizationMethods[4]);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the normalization method combobox, using index 4.");
            normalizationMethodIndex = 4;
        }
        try {
            // The normalization scale default is BWMV, fallback 1.
            normalizationScaleIndex = ComboBoxTools.findIndex(AstroPixelProcessor.scaleMethodComboBox, "BWMV");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the normalization scale combobox, using index 1.");
            normalizationScaleIndex = 1;
        }
        try {
            // The normalized frames scale default is the Float 1.0f, fallback 9.
            saveNormalizationScaleIndex = ComboBoxTools.findIndex(AstroPixelProcessor.normalizedScaleComboBox, 1.0f);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the save normalization scale combobox, using index 9.");
            saveNormalizationScaleIndex = 9;
        }
        try {
            // The normalized frames interpolation default is lanczos-3, fallback 5.
            normalizationInterpolationIndex = ComboBoxTools.findIndex(AstroPixelProcessor.normalizedInterpolationComboBox, "lanczos-3");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the normalization interpolation method combobox, using index 5.");
            normalizationInterpolationIndex = 5;
        }
        integrateLocalNormActiveValue = false;

        // INTEGRATION TAB
        enableMbbActiveValue = false;
        // The drizzle weight, outlier and normalization maps start off; the integration no
        // under/overshoot flag starts on.
        createDrizzleMapActiveValue = false;
        createOutlierMapActiveValue = false;
        createNormalizationMapActiveValue = false;

        integrateNoUnderOvershootActiveValue = true;
        // This value serves as the MBB percentage default in loadPreferences2 and applySettings,
        // so 5 is a slider value, not a combo index.
        defaultMultichannelIndex = 5;

        try {
            // Integration defaults start here: integrate per channel, fallback 0.
            integrateMultiChannelIndexValue = ComboBoxTools.findIndex(AstroPixelProcessor.channelIntegrationComboBox, "integrate per channel");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the multichannel options combobox, using index 0.");
            integrateMultiChannelIndexValue = 0;
        }

        try {
            // The multi session default is integrate all, fallback 1.
            integrateMultiSessionIndexValue = ComboBoxTools.findIndex(AstroPixelProcessor.sessionIntegrationComboBox, "integrate all");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the multisession options combobox, using index 1.");
            integrateMultiSessionIndexValue = 1;
        }

        try {
            // The integrate method default is automatic, fallback 3.
            integrateMethodIndex = ComboBoxTools.findIndex(AstroPixelProcessor.lightIntegrationComboBox, "automatic");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the integrate method combobox, using index 3.");
            integrateMethodIndex = 3;
        }

        try {
            // The integrate weights default is quality, fallback 2.
            integrateWeightsIndex = ComboBoxTools.findIndex(AstroPixelProcessor.weightsComboBox, "quality");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the integrate weights combobox, using index 2.");
            integrateWeightsIndex = 2;
        }
        try {
            // The light frame outlier rejection default is no rejection, then the Float kappas
            // 6.0f and 3.0f, with fallbacks 0, 50 and 20.
            outlierRejectionFilterIndexValue = ComboBoxTools.findIndex(AstroPixelProcessor.lightRejectionComboBox, "no rejection");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the outlier rejection combobox, using index 0.");
            outlierRejectionFilterIndexValue = 0;
        }
        try {
            outlierKappaLowIndex = ComboBoxTools.findIndex(AstroPixelProcessor.lightKappaLowComboBox, 6.0f);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the outlier rejection kappa low combobox, using index 50.");
            outlierKappaLowIndex = 50;
        }
        try {
            outlierKappaHighIndex = ComboBoxTools.findIndex(AstroPixelProcessor.lightKappaHighComboBox, 3.0f);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the outlier rejection kappa high combobox, using index 20.");
            outlierKappaHighIndex = 20;
        }
        try {
            // The diffraction protection default is none, fallback 2.
            diffractionProtectionIndex = ComboBoxTools.findIndex(AstroPixelProcessor.diffractionProtectionComboBox, "none");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the diffraction protection combobox, using index 2.");
            diffractionProtectionIndex = 2;
        }
        try {
            // The composition default is full, fallback 0; this same value also replaces a stored
            // composition index of 2 on load.
            compositionModeIndex = ComboBoxTools.findIndex(AstroPixelProcessor.compositionComboBox, "full");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the composition mode combobox, using index 0.");
            compositionModeIndex = 0;
        }
        try {
            // The LNC degree default is no LNC, fallback 0.
            lncDegreeIndex = ComboBoxTools.findIndex(AstroPixelProcessor.lncDegreeComboBox, "no LNC");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the LNC degree combobox, using index 0.");
            lncDegreeIndex = 0;
        }
        try {
            // The LNC iterations box holds Integer items and is searched with 3; the fallback is
            // 2.
            lncIterationsIndex = ComboBoxTools.findIndex(AstroPixelProcessor.lncIterationsComboBox, 3);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the LNC iterations combobox, using index 2.");
            lncIterationsIndex = 2;
        }
        try {
            // The pixel interpolation default for integration is looked up in
            // registrationInterpolationComboBox with lanczos-3, fallback 5.
            pixelInterpolationFilterIndex = ComboBoxTools.findIndex(AstroPixelProcessor.registrationInterpolationComboBox, "lanczos-3");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the pixel interpolation filter combobox, using index 5.");
            pixelInterpolationFilterIndex = 5;
        }
        try {
            // The drizzle kernel default is gauss, fallback 2.
            drizzleKernelIndex = ComboBoxTools.findIndex(AstroPixelProcessor.drizzleKernelComboBox, "gauss");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the drizzle kernel combobox, using index 2.");
            drizzleKernelIndex = 2;
        }
        try {
            // The droplet size box holds Double items and is searched with 1.0; the fallback is
            // 90.
            drizzleDropSizeIndex = ComboBoxTools.findIndex(AstroPixelProcessor.dropSizeComboBox, 1.0);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the drizzle drople size combobox, using index 90.");
            drizzleDropSizeIndex = 90;
        }
        try {
            // The integrate mode default is interpolation, fallback 0.
            integrateModeIndex = ComboBoxTools.findIndex(AstroPixelProcessor.integrationModeComboBox, "interpolation");
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the integrate mode combobox, using index 0.");
            integrateModeIndex = 0;
        }
        try {
            // The integrate scale box holds Float items and is searched with 1.0f; the fallback is
            // 9.
            integrateScaleIndex = ComboBoxTools.findIndex(AstroPixelProcessor.integrationScaleComboBox, 1.0f);
        } catch (ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the integrate scale combobox, using index 9.");
            integrateScaleIndex = 9;
        }

    }
 // end loadSavedDefaults

	public static void loadPreferences2() {
		// Reads every stored setting and hands it to AstroPixelProcessor and WindowLayout.
		// checkBackingStore runs first on each call and flips its probe flag even when
		// autoSaveEnabled is already true. The stored values are read only while autoSaveEnabled
		// is false, and it is set to true when the read completes.
		if (checkBackingStore() && autoSaveEnabled == false) {

			// Every read passes the default from loadSavedDefaults, and Preferences returns that
			// default when a key is missing or its text cannot be parsed as the requested int,
			// double, boolean or byte array, so such cases yield defaults rather than errors. Only
			// IllegalStateException, IllegalArgumentException and NullPointerException reach the
			// catch below.
			try {

				/**
				 * Load setting for Working Directory.
				 */
				savedDirectoryPath = appPrefs.get("working.directory", defaultWorkingDir);

				// Load setting for resolved Working Directory.
				userDataDirectory = resolveWorkingDirectory();

				/**
				 * TAB0
				 */

				/**
				 * Load setting for Tool Tip Mode.
				 */
				tooltipsMode = appPrefs.getBoolean("tooltips.mode", defaultTooltips);
				// Each setting follows one pattern: read into the private field with its default,
				// copy it to the matching AstroPixelProcessor field, then append one line to
				// emptyText. A save method writes the value under the same key text, so renaming a
				// key on only one side loses the stored setting.
				AstroPixelProcessor.toolTipsMode = tooltipsMode;
				emptyText += logPrefix + " the stored Tool Tip mode is: " + tooltipsMode + System.lineSeparator();

				/**
				 * Load setting for Continue On Errors mode.
				 */

				continueOnErrors = appPrefs.getBoolean("continue.on.errors.mode", continueOnErrorsModeValue);
				// This literal equals CONTINUE_ON_ERRORS_MODE_KEY, the key
				// saveContinueOnErrorsMode writes through.
				AstroPixelProcessor.continueOnErrors = continueOnErrors;
				emptyText += logPrefix + " the stored Continue On Errors mode is: " + continueOnErrors
						+ System.lineSeparator();

				/**
				 * Load setting for Console Mode.
				 */

				consoleMode = appPrefs.getBoolean("console.mode", consoleModeValue);
				// This literal equals CONSOLE_MODE_KEY, which saveConsoleMode writes through.
				AstroPixelProcessor.consoleEnabled = consoleMode;
				emptyText += logPrefix + " the stored Console mode is: " + consoleMode + System.lineSeparator();

				/**
				 * Load setting for Sound On Process Completion Mode Default Boolean
				 */

				soundOnCompletion = appPrefs.getBoolean("sound.on.process.completion.mode", defaultSoundOnCompletion);
				// saveSoundOnCompletionMode writes this key with the same literal text.
				AstroPixelProcessor.soundOnCompletionMode = soundOnCompletion;
				emptyText += logPrefix + " the stored Sound On Process Completion mode is: " + soundOnCompletion
						+ System.lineSeparator();

				/**
				 * Load setting for storedSoundOnCompletionTune Default String
				 */

				soundOnCompletionTune = appPrefs.get("sound.on.process.completion.tune", defaultSoundName);
				// Any stored string becomes the tune name; it is not checked against tuneNames
				// here.
				AstroPixelProcessor.soundName = soundOnCompletionTune;
				emptyText += logPrefix + " the stored Sound On Process Completion Tune is: " + soundOnCompletionTune
						+ System.lineSeparator();

				/**
				 * Load setting for Detach frame list Mode.
				 */

				detachFrameList = appPrefs.getBoolean("detach.framelist.mode", defaultDetachFrameList);
				// The detach mode is read here, but loadSavedDefaults has already laid out the
				// default geometry for attached windows; the stored geometry read later replaces
				// those WindowLayout values.
				AstroPixelProcessor.frameListDetached = detachFrameList;
				emptyText += logPrefix + " the stored detach frame list panel mode is: " + detachFrameList
						+ System.lineSeparator();

				/**
				 * Load setting for FrameList to ImageViewer splitpane divider location.
				 */

				topBottomSplitLocation = appPrefs.getInt("topBottomSplitPane.divider.location",
						defaultTopBottomSplitLocation);
				// The stored divider location is in pixels and is taken as it is; the 80% height
				// value serves only as the default.
				AstroPixelProcessor.topBottomSplitLocation = topBottomSplitLocation;
				emptyText += logPrefix + " the stored top/bottom splitpane divider location is: "
						+ topBottomSplitLocation + System.lineSeparator();

				/**
				 * Load setting for ImageViewer splitPane divider.
				 */

				imageViewerSplitPaneDividerRatio = appPrefs.getDouble("imageViewerSplitPane.divider.ratioLocation",
						defaultImageViewerSplitRatio);
				AstroPixelProcessor.imageViewerSplitRatio = imageViewerSplitPaneDividerRatio;
				// The raw ratio has already been copied; both the private field and the
				// AstroPixelProcessor field are reset when it is above 0.95. A stored 0.97 becomes
				// 0.5, while 0.95 itself is kept. The reset value 0.5 is not the 0.33 default.
				if (imageViewerSplitPaneDividerRatio > 0.95) {
					// re-set back to default.
					imageViewerSplitPaneDividerRatio = 0.5;
					AstroPixelProcessor.imageViewerSplitRatio = 0.5;
				}
				emptyText += logPrefix + " the stored image viewer splitpane divider ratio location is: "
						+ imageViewerSplitPaneDividerRatio + System.lineSeparator();

				/**
				 * Load setting for Detach imageviewer panel Mode.
				 */
				detachImageViewer = appPrefs.getBoolean("detach.imageviewer.mode", defaultDetachImageViewer);
				AstroPixelProcessor.imageViewerDetached = detachImageViewer;
				emptyText += logPrefix + " the stored detach image viewer mode is: " + detachImageViewer
						+ System.lineSeparator();

				// saveConsoleDetachedState writes this key; the same detached flag decides whether
				// saveConsoleWindowState writes the console geometry.
				consoleFrameDetached = appPrefs.getBoolean("console.frame.detached", defaultConsoleFrameDetached);
				AstroPixelProcessor.consoleDetached = consoleFrameDetached;
				emptyText += logPrefix + " the stored detach console mode is: " + consoleFrameDetached
						+ System.lineSeparator();

				/**
				 * Load setting for Number of CPU threads to use.
				 */

				cpuThreadCount = appPrefs.getInt("number.cpu.threads", defaultCpuThreads);
				AstroPixelProcessor.threadCount = cpuThreadCount;
				// The clamp acts only on AstroPixelProcessor.threadCount. The local
				// cpuThreadCount and the log line keep the value as stored. With noProcAvailable
				// at 8, a stored 0 becomes 1 and a stored 32 becomes 8, while the log still prints
				// 0 or 32.
				if (AstroPixelProcessor.threadCount < 1) {
					AstroPixelProcessor.threadCount = 1;
				} else if (AstroPixelProcessor.threadCount > AstroPixelProcessor.noProcAvailable) {
					AstroPixelProcessor.threadCount = AstroPixelProcessor.noProcAvailable;
				}
				emptyText += logPrefix + " the stored number of CPU threads to use is: " + cpuThreadCount
						+ System.lineSeparator();

				/**
				 * Load setting for Frame List column order.
				 */

				frameListColumnOrder = appPrefs.getByteArray("framelist.column.order", defaultFrameListColumnOrder);
				AstroPixelProcessor.frameListColumnOrder = frameListColumnOrder;
				// The AstroPixelProcessor field first takes the stored array, then the default
				// when the lengths differ: a stored 20-byte array against the 21-byte default is
				// dropped. The private field keeps the stored array either way.
				if (frameListColumnOrder.length != defaultFrameListColumnOrder.length) {
					// reset to default value:
					AstroPixelProcessor.frameListColumnOrder = defaultFrameListColumnOrder;
				}
				// Builds the log text from the column names in array order. Each byte is used as
				// an index into frameListColumns, so every byte must be a valid index there. The
				// first name starts the text; after the 5th, 10th, 15th and 20th names a line
				// break and logPrefix are added, so the 21 default columns print as four lines of
				// five and one of one.
				String columnOrderText = "";
				for (int i = 1; i <= AstroPixelProcessor.frameListColumnOrder.length; i++) {
					if (i == 1) {
						columnOrderText = "   "
								+ AstroPixelProcessor.frameListColumns[AstroPixelProcessor.frameListColumnOrder[i - 1]];

					} else {
						columnOrderText += "   "
								+ AstroPixelProcessor.frameListColumns[AstroPixelProcessor.frameListColumnOrder[i - 1]];
						if (i % 5 == 0) {
							columnOrderText += System.lineSeparator() + logPrefix;
						}
					}
				}
				emptyText += logPrefix + " the stored frame list column order is : " + System.lineSeparator()
						+ logPrefix + columnOrderText + System.lineSeparator();

				/**
				 * Load setting for analytical chart type.
				 */
				Object placeholder = null;

				// The chart type is read from appPrefs, not a tab node; saveAnalyticalChartType
				// and resetDirectoryState write it there under the same key.
				analyticalChartType = appPrefs.get("analytical.chart.type", analyticalChartTypeValue);
				AstroPixelProcessor.analyticalChartType = analyticalChartType;
				emptyText += logPrefix + " the stored analytical chart type is : " + analyticalChartType
						+ System.lineSeparator();

				/**
				 * Load setting for cfa choice box.
				 */


				cfaPattern = tab0Node.get("cfa.pattern", cfaPatternValue);
				// From here the tab 0 keys come from tab0Node, the node saveTabZeroPreferences
				// writes. The CFA pattern is item text, so a stored text that is no longer among
				// the patterns still comes back unchanged.
				AstroPixelProcessor.cfaPatternSetting = cfaPattern;
				emptyText += logPrefix + " the stored bayer pattern selection is: " + cfaPattern + System.lineSeparator();

				/**
				 * Load setting for demosaic algorithm.
				 */


				demosaicAlgorithm = tab0Node.get("demosaic.algorithm", defaultDemosaicAlgorithm);
				AstroPixelProcessor.demosaicAlgorithmSetting = demosaicAlgorithm;
				emptyText += logPrefix + " the stored demosaic algorithm is: " + demosaicAlgorithm + System.lineSeparator();

				/**
				 * Load setting for force CFA Boolean.
				 */

				forceCfaPatternActive = tab0Node.getBoolean("force.cfa.patternactive", defaultForceCfaPattern);
				// defaultForceCfaPattern is a Boolean unboxed for getBoolean, so loadSavedDefaults
				// must have set it; a null here throws NullPointerException, which the catch turns
				// into applySettings.
				AstroPixelProcessor.forceCfaPatternActive = forceCfaPatternActive;
				emptyText += logPrefix + " the stored CFA checkbox selection is: " + forceCfaPatternActive
						+ System.lineSeparator();

				/**
				 * Load setting for useCameraWhiteBalance Boolean.
				 */

				useCameraWhiteBalance = tab0Node.getBoolean("use.camera.white.balanceactive", defaultUseCameraWhiteBalance);
				AstroPixelProcessor.useCameraWhiteBalanceActive = useCameraWhiteBalance;
				emptyText += logPrefix + " the stored camera white balance checkbox selection is: " + useCameraWhiteBalance
						+ System.lineSeparator();

				/**
				 * Load setting for use Camera photometric Color Matrix Boolean.
				 */
				useCameraColorMatrix = tab0Node.getBoolean("use.camera.color.matrixactive", defaultUseCameraColorMatrix);
				AstroPixelProcessor.useCameraColorMatrixActive = useCameraColorMatrix;
				emptyText += logPrefix + " the stored camera model matrix checkbox selection is: " + useCameraColorMatrix
						+ System.lineSeparator();

				/**
				 * Load setting for red multiplier value
				 */

				redMultiplier = tab0Node.getInt("rgb.multipliers.red", defaultRedMultiplier);
				// The multiplier sliders are stored as ints, default 1000 each, and passed on to
				// the *MultiplierSetting fields.
				AstroPixelProcessor.redMultiplierSetting = redMultiplier;
				emptyText += logPrefix + " the stored Red multiplier value is: " + redMultiplier + System.lineSeparator();

				/**
				 * Load setting for green multiplier value
				 */
				greenMultiplier = tab0Node.getInt("rgb.multipliers.green", defaultGreenMultiplier);
				AstroPixelProcessor.greenMultiplierSetting = greenMultiplier;
				emptyText += logPrefix + " the stored Green multiplier value is: " + greenMultiplier
						+ System.lineSeparator();
				/**
				 * Load setting for Blue multiplier value
				 */
				blueMultiplier = tab0Node.getInt("rgb.multipliers.blue", defaultBlueMultiplier);
				AstroPixelProcessor.blueMultiplierSetting = blueMultiplier;
				emptyText += logPrefix + " the stored Blue multiplier value is: " + blueMultiplier
						+ System.lineSeparator();

				/**
				 * TAB1
				 */

				/**
				 * Load setting for multi channel active checkBox Boolean
				 */
				multiChannel = tab1Prefs.getBoolean("multi.channel.processingactive", defaultMultiChannel);
				// Tab 1 keys come from tab1Prefs, the node saveTabOnePreferences writes.
				AstroPixelProcessor.multiChannelActive = multiChannel;
				emptyText += logPrefix + " the stored multichannel checkbox selection is: " + multiChannel
						+ System.lineSeparator();

				/**
				 * Load setting for multiSession active checkBox Boolean
				 */
				multiSession = tab1Prefs.getBoolean("multi.session.processingactive", defaultMultiSession);
				AstroPixelProcessor.multiSessionActive = multiSession;
				emptyText += logPrefix + " the stored multisession checkbox selection is: " + multiSession
						+ System.lineSeparator();

				/**
				 * Load setting for autoDetectMasters checkBox Boolean
				 */
				autoDetectMasters = tab1Prefs.getBoolean("auto.detect.mastersactive", autoDetectMastersIsActiveValue);
				AstroPixelProcessor.autoDetectMastersActive = autoDetectMasters;
				emptyText += logPrefix + " the stored autodetect masters checkbox selection is: " + autoDetectMasters
						+ System.lineSeparator();

				/**
				 * Load setting for sortFrames checkBox Boolean
				 */
				sortFrames = tab1Prefs.getBoolean("sort.frames.buttonactive", defaultSortFrames);
				AstroPixelProcessor.sortFramesActive = sortFrames;
				emptyText += logPrefix + " the stored sorting order selection is: " + sortFrames
						+ System.lineSeparator();

				/**
				 * Load sort Frames combo box position
				 */
				sortComboIndex = tab1Prefs.getInt("sort.combobox.index", defaultSortComboIndex);
				// saveTabOnePreferences stores the sort box's selected index directly, so the
				// value is handed on without a lookup.
				AstroPixelProcessor.sortComboIndex = sortComboIndex;
				emptyText += logPrefix + " the stored sorting combobox index is: " + sortComboIndex
						+ System.lineSeparator();

				/**
				 * TAB2
				 */

				/**
				 * Load setting for masterBias method combo box position
				 */

				masterBiasIntegrate = tab2Node.getInt("masterbias.integrate.index", defaultMasterBiasIntegrate);
				// Tab 2 combo settings are positions that saveSettings produced with
				// ComboBoxTools.findIndex; they are handed to AstroPixelProcessor as read, with no
				// range check against the current boxes.
				AstroPixelProcessor.masterBiasIntegrateIndex = masterBiasIntegrate;
				emptyText += logPrefix + " the stored masterbias method combobox index is: " + masterBiasIntegrate
						+ System.lineSeparator();

				/**
				 * Load setting for masterBias pixel rejection combo box position
				 */

				masterBiasOutlier = tab2Node.getInt("masterbias.outlierrejection.index", defaultMasterBiasOutlier);
				AstroPixelProcessor.masterBiasOutlierIndex = masterBiasOutlier;
				emptyText += logPrefix + " the stored masterbias pixel rejection combobox index is: "
						+ masterBiasOutlier + System.lineSeparator();

				/**
				 * Load setting for masterBias kappa low combo box position
				 */

				masterBiasKappaLow = tab2Node.getInt("masterbias.kappalow.index", defaultMasterBiasKappaLow);
				AstroPixelProcessor.masterBiasKappaLowIndex = masterBiasKappaLow;
				emptyText += logPrefix + " the stored masterbias sigma kappa low combobox index is: "
						+ masterBiasKappaLow + System.lineSeparator();

				/**
				 * Load setting for masterBias kappa high combo box position
				 */

				masterBiasKappaHigh = tab2Node.getInt("masterbias.kappahigh.index", defaultMasterBiasKappaHigh);
				AstroPixelProcessor.masterBiasKappaHighIndex = masterBiasKappaHigh;
				emptyText += logPrefix + " the stored masterbias sigma kappa high combobox index is: "
						+ masterBiasKappaHigh + System.lineSeparator();

				/**
				 * Load setting for master bias create rejection map checkbox Boolean
				 */

				masterBiasRejectionMap = tab2Node.getBoolean("master.bias.rejectionmapactive", defaultMasterBiasRejectionMap);
				AstroPixelProcessor.masterBiasRejectionMapActive = masterBiasRejectionMap;
				emptyText += logPrefix + " the stored masterbias rejectionmap value is: " + masterBiasRejectionMap
						+ System.lineSeparator();

				/**
				 * Load setting for masterDarkFlat method combo box position
				 */

				masterDarkFlatIntegrate = tab2Node.getInt("masterdarkflat.integrate.index", darkFlatIntegrateIndex);
				// The dark flat reads take the darkFlat*Index fields as defaults, since
				// loadSavedDefaults put the dark flat lookups there.
				AstroPixelProcessor.masterDarkFlatIntegrateIndex = masterDarkFlatIntegrate;
				emptyText += logPrefix + " the stored masterDarkFlat method index is: " + masterDarkFlatIntegrate
						+ System.lineSeparator();

				/**
				 * Load setting for masterDarkFlat pixel rejection combo box position
				 */

				masterDarkFlatOutlier = tab2Node.getInt("masterdarkflat.outlierrejection.index", darkFlatOutlierIndex);
				AstroPixelProcessor.masterDarkFlatOutlierIndex = masterDarkFlatOutlier;
				emptyText += logPrefix + " the stored masterDarkFlat pixel rejection index is: "
						+ masterDarkFlatOutlier + System.lineSeparator();

				/**
				 * Load setting for masterDarkFlat kappa low combo box position
				 */

				masterDarkFlatKappaLow = tab2Node.getInt("masterdarkflat.kappalow.index", darkFlatKappaLowIndex);
				AstroPixelProcessor.masterDarkFlatKappaLowIndex = masterDarkFlatKappaLow;
				emptyText += logPrefix + " the stored masterDarkFlat kappa low index is: " + masterDarkFlatKappaLow
						+ System.lineSeparator();

				/**
				 * Load setting for masterDarkFlat kappa high combo box position
				 */

				masterDarkFlatKappaHigh = tab2Node.getInt("masterdarkflat.kappahigh.index", darkFlatKappaHighIndex);
				AstroPixelProcessor.masterDarkFlatKappaHighIndex = masterDarkFlatKappaHigh;
				emptyText += logPrefix + " the stored masterDarkFlat kappa high index is: " + masterDarkFlatKappaHigh
						+ System.lineSeparator();

				/**
				 * Load setting for master DarkFlat create rejection map checkbox Boolean
				 */

				masterDarkFlatRejectionMap = tab2Node.getBoolean("master.darkflat.rejectionmapactive",
						defaultMasterDarkFlatRejectionMap);
				AstroPixelProcessor.masterDarkFlatRejectionMapActive = masterDarkFlatRejectionMap;
				emptyText += logPrefix + " the stored masterDarkFlat rejectionmap checkbox value is: "
						+ masterDarkFlatRejectionMap + System.lineSeparator();

				/**
				 * Load setting for masterDark method combo box position
				 */

				masterDarkIntegrate = tab2Node.getInt("masterdark.integrate.index", defaultMasterDarkIntegrate);
				AstroPixelProcessor.masterDarkIntegrateIndex = masterDarkIntegrate;
				emptyText += logPrefix + " the stored masterDark method index: " + masterDarkIntegrate
						+ System.lineSeparator();

				/**
				 * Load setting for masterDark pixel rejection combo box position
				 */

				masterDarkOutlier = tab2Node.getInt("masterdark.outlierrejection.index", defaultMasterDarkOutlier);
				AstroPixelProcessor.masterDarkOutlierIndex = masterDarkOutlier;
				emptyText += logPrefix + " the stored masterDark pixel rejection index: " + masterDarkOutlier
						+ System.lineSeparator();

				/**
				 * Load setting for masterDark kappa low combo box position
				 */

				masterDarkKappaLow = tab2Node.getInt("masterdark.kappalow.index", defaultMasterDarkKappaLow);
				AstroPixelProcessor.masterDarkKappaLowIndex = masterDarkKappaLow;
				emptyText += logPrefix + " the stored masterDark kappa low index: " + masterDarkKappaLow
						+ System.lineSeparator();

				/**
				 * Load setting for masterDark kappa high combo box position
				 */

				masterDarkKappaHigh = tab2Node.getInt("masterdark.kappahigh.index", defaultMasterDarkKappaHigh);
				AstroPixelProcessor.masterDarkKappaHighIndex = masterDarkKappaHigh;
				emptyText += logPrefix + " the stored masterDark kappa high index: " + masterDarkKappaHigh
						+ System.lineSeparator();

				/**
				 * Load setting for master Dark create rejection map checkbox Boolean
				 */

				masterDarkRejectionMap = tab2Node.getBoolean("master.dark.rejectionmapactive", defaultMasterDarkRejectionMap);
				AstroPixelProcessor.masterDarkRejectionMapActive = masterDarkRejectionMap;
				emptyText += logPrefix + " the stored masterDark rejectionmap checkbox value is: "
						+ masterDarkRejectionMap + System.lineSeparator();

				/**
				 * Load setting for masterFlat method combo box position
				 */

				masterFlatIntegrate = tab2Node.getInt("masterflat.integrate.index", defaultMasterFlatIntegrate);
				AstroPixelProcessor.masterFlatIntegrateIndex = masterFlatIntegrate;
				emptyText += logPrefix + " the stored masterFlat method index: " + masterFlatIntegrate
						+ System.lineSeparator();

				/**
				 * Load setting for masterFlat pixel rejection combo box position
				 */

				masterFlatOutlier = tab2Node.getInt("masterflat.outlierrejection.index", defaultMasterFlatOutlier);
				AstroPixelProcessor.masterFlatOutlierIndex = masterFlatOutlier;
				emptyText += logPrefix + " the stored masterFlat pixel rejection index: " + masterFlatOutlier
						+ System.lineSeparator();

				/**
				 * Load setting for masterFlat kappa low combo box position
				 */

				masterFlatKappaLow = tab2Node.getInt("masterflat.kappalow.index", defaultMasterFlatKappaLow);
				AstroPixelProcessor.masterFlatKappaLowIndex = masterFlatKappaLow;
				emptyText += logPrefix + " the stored masterFlat kappa low index: " + masterFlatKappaLow
						+ System.lineSeparator();

				/**
				 * Load setting for masterFlat kappa High combo box position
				 */

				masterFlatKappaHigh = tab2Node.getInt("masterflat.kappahigh.index", defaultMasterFlatKappaHigh);
				AstroPixelProcessor.masterFlatKappaHighIndex = masterFlatKappaHigh;
				emptyText += logPrefix + " the stored masterFlat kappa High index: " + masterFlatKappaHigh
						+ System.lineSeparator();

				/**
				 * Load setting for master Flat create rejection map checkbox Boolean
				 */

				masterFlatRejectionMap = tab2Node.getBoolean("master.flat.rejectionmapactive", defaultMasterFlatRejectionMap);
				AstroPixelProcessor.masterFlatRejectionMapActive = masterFlatRejectionMap;
				emptyText += logPrefix + " the stored masterFlat rejectionmap checkbox value is: " + masterFlatRejectionMap
						+ System.lineSeparator();

				/**
				 * Load setting for masterFlat normalize combo box position
				 */

				masterFlatNormalize = tab2Node.getInt("masterflat.normalize.index", defaultMasterFlatNormalize);
				AstroPixelProcessor.masterFlatNormalizeIndex = masterFlatNormalize;
				emptyText += logPrefix + " the stored masterFlat normalize combobox index is: " + masterFlatNormalize
						+ System.lineSeparator();

				/**
				 * Load setting for masterFlat blur combo box position
				 */

				masterFlatBlur = tab2Node.getInt("masterflat.blur.index", defaultMasterFlatBlur);
				AstroPixelProcessor.masterFlatBlurIndex = masterFlatBlur;
				emptyText += logPrefix + " the stored masterFlat blur combobox index is: " + masterFlatBlur
						+ System.lineSeparator();

				/**
				 * Load setting for badPixelMap create BPM combo box position
				 */

				badPixelMapCreateBpmIndexDefault = tab2Node.getInt(badPixelMapCreateBpmIndex,
						badPixelMapCreateBpmIndexValue);
				// From here the tab 2 keys are String fields that saveSettings writes through as
				// well, and the values read go into the *Default fields.
				AstroPixelProcessor.badPixelMapCreateBpmIndex = badPixelMapCreateBpmIndexDefault;
				emptyText += logPrefix + " the stored badPixelMap create BPM combobox index is: "
						+ badPixelMapCreateBpmIndexDefault + System.lineSeparator();

				/**
				 * Load setting for badPixelMap hot pixel correction kappa combo box position
				 */

				badPixelMapHotPixKappaIndexDefault = tab2Node.getInt(badPixelMapHotPixKappaIndex,
						badPixelMapHotPixKappaIndexValue);
				AstroPixelProcessor.badPixelMapHotPixKappaIndex = badPixelMapHotPixKappaIndexDefault;
				emptyText += logPrefix + " the stored badPixelMap hot pixel kappa combobox index is: "
						+ badPixelMapHotPixKappaIndexDefault + System.lineSeparator();

				/**
				 * Load setting for badPixelMap cold pixel correction percentage combo box
				 * position
				 */

				badPixelMapColdPixPercIndexDefault = tab2Node.getInt(badPixelMapColdPixPercIndex,
						badPixelMapColdPixPercIndexValue);
				AstroPixelProcessor.badPixelMapColdPixPercIndex = badPixelMapColdPixPercIndexDefault;
				emptyText += logPrefix + " the stored badPixelMap cold pixel percentage combobox index is: "
						+ badPixelMapColdPixPercIndexDefault + System.lineSeparator();

				/**
				 * Load setting for cosmetic correction hot pixel repair
				 */
				cosmeticHotPixActive = tab2Node.getBoolean(hotPixActiveKey, defaultCosmeticHotPixActive);
				// hotPixActiveKey is shared with saveSettings; the default is
				// defaultCosmeticHotPixActive, false.
				AstroPixelProcessor.cosmeticHotPixKappaActive = cosmeticHotPixActive;
				emptyText += logPrefix + " the stored cosmetic correction hot pixel kappa is active: " + cosmeticHotPixActive
						+ System.lineSeparator();

				/**
				 * Load setting for cosmeticCorrectionHotPixKappa combo box position
				 */

				cosmeticCorrectionHotPixKappaIndexDefault = tab2Node.getInt(cosmeticCorrectionHotPixKappaIndex,
						cosmeticCorrectionHotPixKappaIndexValue);
				AstroPixelProcessor.cosmeticCorrectionHotPixKappaIndex = cosmeticCorrectionHotPixKappaIndexDefault;
				emptyText += logPrefix + " the stored cosmetic correction hot pixel kappa combobox index is: "
						+ cosmeticCorrectionHotPixKappaIndexDefault + System.lineSeparator();

				/**
				 * cosmetic correction cold column repair
				 */
				cosmeticColdColKappaActive = tab2Node.getBoolean(coldColKappaActiveKey, defaultCosmeticColdColKappaActive);
				AstroPixelProcessor.cosmeticColdColKappaActive = cosmeticColdColKappaActive;
				emptyText += logPrefix + " the stored cosmetic correction cold column kappa is active: "
						+ cosmeticColdColKappaActive + System.lineSeparator();

				/**
				 * Load setting for cosmeticCorrectionColdColKappa combo box position
				 */

				cosmeticCorrectionColdColKappaIndexDefault = tab2Node.getInt(coldColKappaIndexKey,
						coldColumnKappaIndex);
				// The cold column kappa default is coldColumnKappaIndex, the Double 8.0 position
				// or 79.
				AstroPixelProcessor.cosmeticColdColKappaIndex = cosmeticCorrectionColdColKappaIndexDefault;
				emptyText += logPrefix + " the stored cosmetic correction cold column kappa combobox index is: "
						+ cosmeticCorrectionColdColKappaIndexDefault + System.lineSeparator();

				/*
				 * Load setting for cosmetic correction hot column repair
				 */
				cosmeticHotColKappaActive = tab2Node.getBoolean(cosmeticCorrectionHotColKappaActive,
						cosmeticCorrectionHotColKappaActiveDefault);
				// The hot column flag default is cosmeticCorrectionHotColKappaActiveDefault,
				// false, set in loadSavedDefaults.
				AstroPixelProcessor.cosmeticHotColKappaActive = cosmeticHotColKappaActive;
				emptyText += logPrefix + " the stored cosmetic correction hot column kappa is active: "
						+ cosmeticHotColKappaActive + System.lineSeparator();

				/**
				 * Load setting for cosmeticCorrectionHotColKappa combo box position
				 */

				cosmeticCorrectionHotColKappaIndexDefault = tab2Node.getInt(cosmeticCorrectionHotColKappaIndex,
						cosmeticCorrectionHotColKappaIndexValue);
				AstroPixelProcessor.cosmeticHotColKappaIndex = cosmeticCorrectionHotColKappaIndexDefault;
				emptyText += logPrefix + " the stored cosmetic correction hot column kappa combobox index is: "
						+ cosmeticCorrectionHotColKappaIndexDefault + System.lineSeparator();

				/**
				 * Load setting for create 32 bit masters Boolean
				 */
				create32BitMastersActiveDefault = tab2Node.getBoolean(create32BitMastersActive,
						create32BitMastersActiveValue);
				// The calibration flags that follow read from tab2Node with the *Value fields as
				// defaults and keep the stored state in the *Default fields.
				AstroPixelProcessor.create32BitMastersActive = create32BitMastersActiveDefault;
				emptyText += logPrefix + " the stored create 32 bit masters is active: "
						+ create32BitMastersActiveDefault + System.lineSeparator();

				/**
				 * Load setting for separate darks Boolean
				 */
				separateDarksActiveDefault = tab2Node.getBoolean(separateDarksActive, separateDarksActiveValue);
				AstroPixelProcessor.separateDarksActive = separateDarksActiveDefault;
				emptyText += logPrefix + " the stored separate darks is active: " + separateDarksActiveDefault
						+ System.lineSeparator();

				/**
				 * Load setting for create master BDF Boolean
				 */
				createMasterBdfActiveDefault = tab2Node.getBoolean(createMasterBdfActive, createMasterBdfActiveValue);
				AstroPixelProcessor.createMasterBdfActive = createMasterBdfActiveDefault;
				emptyText += logPrefix + " the stored create master BDF is active: " + createMasterBdfActiveDefault
						+ System.lineSeparator();

				/**
				 * Load setting for scaleMasterDarkFlat Boolean
				 */
				scaleMasterDarkFlatActiveDefault = tab2Node.getBoolean(scaleMasterDarkFlatActive,
						scaleMasterDarkFlatActiveValue);
				AstroPixelProcessor.scaleMasterDarkFlatActive = scaleMasterDarkFlatActiveDefault;
				emptyText += logPrefix + " the stored scale master dark flat is active: "
						+ scaleMasterDarkFlatActiveDefault + System.lineSeparator();

				/**
				 * Load setting for scaleMasterDark Boolean
				 */
				scaleMasterDarkActiveDefault = tab2Node.getBoolean(scaleMasterDarkActive, scaleMasterDarkActiveValue);
				AstroPixelProcessor.scaleMasterDarkActive = scaleMasterDarkActiveDefault;
				emptyText += logPrefix + " the stored scale master dark is active: " + scaleMasterDarkActiveDefault
						+ System.lineSeparator();

				/**
				 * Load setting for adaptive pedestal Boolean
				 */
				adaptivePedestalActiveDefault = tab2Node.getBoolean(adaptivePedestalActive, adaptivePedestalActiveValue);
				AstroPixelProcessor.adaptivePedestalActive = adaptivePedestalActiveDefault;
				emptyText += logPrefix + " the stored adaptive pedestal is active: "
						+ adaptivePedestalActiveDefault + System.lineSeparator();

				/**
				 * Load setting for calibration warnings Boolean
				 */
				calibrationWarningsActiveDefault = tab2Node.getBoolean(calibrationWarningsActive,
						calibrationWarningsActiveValue);
				AstroPixelProcessor.calibrationWarningsActive = calibrationWarningsActiveDefault;
				emptyText += logPrefix + " the stored calibration warnings is active: "
						+ calibrationWarningsActiveDefault + System.lineSeparator();

				/**
				 * Load setting for align channels Boolean
				 */
				alignChannelsActiveDefault = tab2Node.getBoolean(alignChannelsActive, alignChannelsActiveValue);
				AstroPixelProcessor.alignChannelsActive = alignChannelsActiveDefault;
				emptyText += logPrefix + " the stored align channels is active: " + alignChannelsActiveDefault
						+ System.lineSeparator();

				/**
				 * Load setting for split channels Boolean
				 */
				splitChannelsActiveDefault = tab2Node.getBoolean(splitChannelsActive, splitChannelsActiveValue);
				AstroPixelProcessor.splitChannelsActive = splitChannelsActiveDefault;
				emptyText += logPrefix + " the stored split channels is active: " + splitChannelsActiveDefault
						+ System.lineSeparator();

				/**
				 * Load setting for remove light pollution Boolean
				 */
				removeLightPollutionActiveDefault = tab2Node.getBoolean(removeLightPollutionActive,
						removeLightPollutionActiveValue);
				AstroPixelProcessor.removeLightPollutionActive = removeLightPollutionActiveDefault;
				emptyText += logPrefix + " the stored remove light pollution is active: "
						+ removeLightPollutionActiveDefault + System.lineSeparator();

				/**
				 * Load setting for demosaic Bayer / XTrans CFA Boolean
				 */
				demosaicBayerXTransCfaActiveDefault = tab2Node.getBoolean(demosaicBayerXTransCfaActive,
						demosaicBayerXTransCfaActiveValue);
				AstroPixelProcessor.demosaicBayerXTransCfaActive = demosaicBayerXTransCfaActiveDefault;
				emptyText += logPrefix + " the stored demosaic Bayer XTrans CFA is active: "
						+ demosaicBayerXTransCfaActiveDefault + System.lineSeparator();

				/**
				 * TAB3
				 */

				/**
				 * Load setting for disable star analysis Boolean
				 */
				disableStarAnalysisActiveValue = tab3Prefs.getBoolean(disableStarAnalysisActive,
						disableStarAnalysisActiveDefault);
				// Tab 3 reads come from tab3Prefs, which saveTabThree writes. For disable star
				// analysis the default is the *Default field and the stored value goes to the
				// *Value field.
				AstroPixelProcessor.disableStarAnalysisActive = disableStarAnalysisActiveValue;
				emptyText += logPrefix + " the stored disable star analysis is active: "
						+ disableStarAnalysisActiveValue + System.lineSeparator();

				/**
				 * Load setting for cosmic Ray and noise reducer Boolean
				 */
				cosmicRayNoiseReducerActiveDefault = tab3Prefs.getBoolean(cosmicRayNoiseReducerActive,
						cosmicRayNoiseReducerActiveValue);
				AstroPixelProcessor.cosmicRayNoiseReducerActive = cosmicRayNoiseReducerActiveDefault;
				emptyText += logPrefix + " the stored cosmic ray and noise reducer is active: "
						+ cosmicRayNoiseReducerActiveDefault + System.lineSeparator();

				/**
				 * Load setting for cosmic Ray and Noise reducer Lower Size Limit Percentage
				 * value
				 */

				lowerLimitAreaSizeIndexDefault = tab3Prefs.getInt(lowerLimitAreaSizeIndex,
						lowerLimitAreaSizeIndexValue);
				// The lower limit area index defaults to 0 and is stored by saveTabThree as a box
				// position.
				AstroPixelProcessor.lowerLimitAreaSizeIndex = lowerLimitAreaSizeIndexDefault;
				emptyText += logPrefix + " the stored lower limit areasize combobox index is: "
						+ lowerLimitAreaSizeIndexDefault + System.lineSeparator();

				/**
				 * Load setting for cosmic Ray and noise reducer automatic number of stars
				 * target value
				 */
				automaticStarsTargetActiveDefault = tab3Prefs.getBoolean(automaticStarsTargetActive,
						automaticStarsTargetActiveValue);
				AstroPixelProcessor.automaticStarsTargetActive = automaticStarsTargetActiveDefault;
				emptyText += logPrefix + " the stored automatic stars target is active: "
						+ automaticStarsTargetActiveDefault + System.lineSeparator();

				/**
				 * Load setting for Automatic Number of Stars
				 */

				automaticStarNumberIndexDefault = tab3Prefs.getInt(automaticStarNumberIndex,
						automaticStarNumberIndexValue);
				// The automatic star number index defaults to 27; the field that receives it is
				// public.
				AstroPixelProcessor.automaticStarNumberIndex = automaticStarNumberIndexDefault;
				emptyText += logPrefix + " the stored automatic star number combobox index is: "
						+ automaticStarNumberIndexDefault + System.lineSeparator();

				/**
				 * TAB4
				 */

				/**
				 * Load setting for disable registration Boolean
				 */
				disableRegistrationActiveDefault = tab4Prefs.getBoolean(disableRegistrationActive,
						disableRegistrationActiveValue);
				// Tab 4 reads come from tab4Prefs, which saveTabFour writes.
				AstroPixelProcessor.disableRegistrationActive = disableRegistrationActiveDefault;
				emptyText += logPrefix + " the stored disable registration is active: "
						+ disableRegistrationActiveDefault + System.lineSeparator();

				/**
				 * Load setting for Pattern recognition Descriptors number
				 */

				patternRecognitionsDescrIndexDefault = tab4Prefs.getInt(patternRecognitionDescriptorsKey,
						patternRecognitionIndex);
				AstroPixelProcessor.patternRecognitionDescriptorsIndex = patternRecognitionsDescrIndexDefault;
				emptyText += logPrefix + " the stored pattern recognition descriptors combobox index is: "
						+ patternRecognitionsDescrIndexDefault + System.lineSeparator();

				/**
				 * Load setting for registration Use dynamic distortion correction Boolean
				 */
				useDynamicDistortionActiveDefault = tab4Prefs.getBoolean(useDynamicDistortionActive,
						useDynamicDistortionActiveValue);
				AstroPixelProcessor.useDynamicDistortionActive = useDynamicDistortionActiveDefault;
				emptyText += logPrefix + " the stored use dynamic distortion correction is active: "
						+ useDynamicDistortionActiveDefault + System.lineSeparator();

				/**
				 * Load setting for Registration mode
				 */

				registrationModeIndexDefault = tab4Prefs.getInt(registrationModeIndex2, registrationModeIndex);
				// Registration mode is read through registrationModeIndex2 with
				// registrationModeIndex as the default; saveTabFour writes through the same key
				// field.
				AstroPixelProcessor.registrationModeIndex = registrationModeIndexDefault;
				emptyText += logPrefix + " the stored registration mode combobox index is: "
						+ registrationModeIndexDefault + System.lineSeparator();

				/**
				 * Load setting for Registration model
				 */

				registrationModelIndexDefault = tab4Prefs.getInt(registrationModelIndex2, registrationModelIndex);
				AstroPixelProcessor.registrationModelIndex = registrationModelIndexDefault;
				emptyText += logPrefix + " the stored registration model combobox index is: "
						+ registrationModelIndexDefault + System.lineSeparator();

				/**
				 * Load setting for Projection method
				 */

				projectionMethodIndexDefault = tab4Prefs.getInt(projectionMethodIndex, projectionMethodIndexValue);
				// The projection method is read with projectionMethodIndexValue as the default.
				AstroPixelProcessor.projectionMethodIndex = projectionMethodIndexDefault;
				emptyText += logPrefix + " the stored projection method combobox index is: "
						+ projectionMethodIndexDefault + System.lineSeparator();

				/**
				 * Load setting for Save Registered Frames Scale
				 */

				registeredFramesScaleIndexDefault = tab4Prefs.getInt(registeredFramesScaleIndex,
						registeredFramesScaleIndexValue);
				AstroPixelProcessor.registeredFramesScaleIndex = registeredFramesScaleIndexDefault;
				emptyText += logPrefix + " the stored save registered frames scale combobox index is: "
						+ registeredFramesScaleIndexDefault + System.lineSeparator();

				/**
				 * Load setting for Interpolation method
				 */

				interpolationMethodIndexDefault = tab4Prefs.getInt(interpolationMethodIndex2, interpolationMethodIndex);
				AstroPixelProcessor.interpolationMethodIndex = interpolationMethodIndexDefault;
				emptyText += logPrefix + " the stored interpolation method combobox index is: "
						+ interpolationMethodIndexDefault + System.lineSeparator();

				/**
				 * Load setting for No under/overshoot Boolean
				 */
				noUnderOvershootActiveDefault = tab4Prefs.getBoolean(noUnderOvershootActive, noUnderOvershootActiveValue);
				AstroPixelProcessor.noUnderOvershootActive = noUnderOvershootActiveDefault;
				emptyText += logPrefix + " the stored no under/overshoot is active: "
						+ noUnderOvershootActiveDefault + System.lineSeparator();

				/**
				 * TAB5
				 */

				/**
				 * Load setting for TAB5 Disable Normalization Boolean
				 */
				disableNormalizationActiveDefault = tab5Node.getBoolean(disableNormalizationActive,
						disableNormalizationActiveValue);
				// Tab 5 reads come from tab5Node, which saveTabFive writes; tab5Prefs names a node
				// at the same path.
				AstroPixelProcessor.disableNormalizationActive = disableNormalizationActiveDefault;
				emptyText += logPrefix + " the stored no disable normalization is active: "
						+ disableNormalizationActiveDefault + System.lineSeparator();

				/**
				 * Load setting for TAB5 Normalization mode
				 */

				normalizationModeIndexDefault = tab5Node.getInt(normalizationModeIndex2, normalizationModeIndex);
				AstroPixelProcessor.normalizationModeIndex = normalizationModeIndexDefault;
				emptyText += logPrefix + " the stored normalization mode index: " + normalizationModeIndexDefault
						+ System.lineSeparator();

				/**
				 * Load setting for TAB5 Normalization method
				 */

				normalizationMethodIndexDefault = tab5Node.getInt(normalizationMethodIndex2, normalizationMethodIndex);
				AstroPixelProcessor.normalizationMethodIndex = normalizationMethodIndexDefault;
				emptyText += logPrefix + " the stored normalization method index: " + normalizationMethodIndexDefault
						+ System.lineSeparator();

				/**
				 * Load setting for TAB5 Normalization Scale
				 */

				normalizationScaleIndexDefault = tab5Node.getInt(normalizationScaleIndex2, normalizationScaleIndex);
				AstroPixelProcessor.normalizationScaleIndex = normalizationScaleIndexDefault;
				emptyText += logPrefix + " the stored normalization scale index: " + normalizationScaleIndexDefault
						+ System.lineSeparator();

				/**
				 * Load setting for TAB5 Neutralize Backgrounds Boolean
				 */
				neutralizeBackgroundActiveDefault = tab5Node.getBoolean(neutralizeBackgroundActive,
						neutralizeBackgroundActiveValue);
				AstroPixelProcessor.neutralizeBackgroundActive = neutralizeBackgroundActiveDefault;
				emptyText += logPrefix + " the stored neutralize background is active: "
						+ neutralizeBackgroundActiveDefault + System.lineSeparator();

				/**
				 * Load setting for TAB5 Save Normalized Frames Scale
				 */

				saveNormalizedFramesScaleIndexDefault = tab5Node.getInt(saveNormalizedFramesScaleIndex,
						saveNormalizationScaleIndex);
				AstroPixelProcessor.saveNormalizedFramesScaleIndex = saveNormalizedFramesScaleIndexDefault;
				emptyText += logPrefix + " the stored save normalized frames scale index: "
						+ saveNormalizedFramesScaleIndexDefault + System.lineSeparator();

				/**
				 * Load setting for TAB5 Save Normalized Interpolation method
				 */

				saveNormalizedInterpolationIndexDefault = tab5Node.getInt(saveNormalizedInterpolationIndex,
						normalizationInterpolationIndex);
				AstroPixelProcessor.saveNormalizedInterpolationIndex = saveNormalizedInterpolationIndexDefault;
				emptyText += logPrefix + " the stored normalized frames interpolation method index: "
						+ saveNormalizedInterpolationIndexDefault + System.lineSeparator();

				/**
				 * Load setting for TAB5 Normalization No under/overshoot Boolean
				 */
				normalizationUnderOvershootActiveDefault = tab5Node.getBoolean(normalizationUnderOvershootActive,
						normalizationUnderOvershootActiveValue);
				AstroPixelProcessor.normalizationNoUnderOvershootActive = normalizationUnderOvershootActiveDefault;
				emptyText += logPrefix + " the stored normalization no under/overshoot is active: "
						+ normalizationUnderOvershootActiveDefault + System.lineSeparator();

				/**
				 * Load setting for TAB5 apply registration Boolean
				 */
				applyRegistrationActiveDefault = tab5Node.getBoolean(applyRegistrationKey, applyRegistrationActiveValue);
				AstroPixelProcessor.applyRegistrationActive = applyRegistrationActiveDefault;
				emptyText += logPrefix + " the stored apply registration is active: "
						+ applyRegistrationActiveDefault + System.lineSeparator();

				/**
				 * TAB6
				 */
				/**
				 * Load setting for TAB6 Multichannel Filter option index
				 */
				integrateMultiChannelIndexDefault = tab6Prefs.getInt(integrateMultiChannelIndex,
						integrateMultiChannelIndexValue);
				// Tab 6 reads come from tab6Prefs, which savePreferences writes. Several keys are
				// read through *2 or plain key fields here and written through *Key fields there;
				// each pair holds the same text.
				AstroPixelProcessor.multiChannelFilterIndex = integrateMultiChannelIndexDefault;
				emptyText += logPrefix + " the stored multichannel filter options index: "
						+ integrateMultiChannelIndexDefault + System.lineSeparator();

				/**
				 * Load setting for TAB6 Multisession Options index
				 */
				integrateMultiSessionIndexDefault = tab6Prefs.getInt(integrateMultiSessionIndex,
						integrateMultiSessionIndexValue);
				AstroPixelProcessor.multiSessionOptionsIndex = integrateMultiSessionIndexDefault;
				emptyText += logPrefix + " the stored multisession options index: " + integrateMultiSessionIndexDefault
						+ System.lineSeparator();

				/**
				 * Load setting for TAB6 Integrate Method index
				 */

				integrateMethodIndexDefault = tab6Prefs.getInt(integrateMethodIndex2, integrateMethodIndex);
				AstroPixelProcessor.integrateMethodIndexSetting = integrateMethodIndexDefault;
				emptyText += logPrefix + " the stored integrate method index: " + integrateMethodIndexDefault
						+ System.lineSeparator();

				/**
				 * Load setting for TAB6 integrate Weights index
				 */

				integrateWeightsIndexDefault = tab6Prefs.getInt(integrateWeightsIndex2, integrateWeightsIndex);
				AstroPixelProcessor.integrateWeightsIndexSetting = integrateWeightsIndexDefault;
				emptyText += logPrefix + " the stored integrate weights index: " + integrateWeightsIndexDefault
						+ System.lineSeparator();

				/**
				 * Load setting for TAB6 Local Normalization Rejection
				 */
				integrateLocalNormActiveDefault = tab6Prefs.getBoolean(integrateLocalNormActive,
						integrateLocalNormActiveValue);
				AstroPixelProcessor.integrateLocalNormActive = integrateLocalNormActiveDefault;
				emptyText += logPrefix + " the stored local normalization rejection is active: "
						+ integrateLocalNormActiveDefault + System.lineSeparator();

				/**
				 * Load setting for TAB6 Outlier Rejection filter index
				 */

				integrateFilterIndexDefault = tab6Prefs.getInt(outlierRejectionFilterIndex, outlierRejectionFilterIndexValue);
				// The outlier filter key field is shared with savePreferences; the default is the
				// no rejection position.
				AstroPixelProcessor.integrateFilterIndex = integrateFilterIndexDefault;
				emptyText += logPrefix + " the stored integrate filter index: " + integrateFilterIndexDefault
						+ System.lineSeparator();

				/**
				 * Load setting for TAB6 Outlier Rejection Kappa low index
				 */
				integrateKappaLowIndexDefault = tab6Prefs.getInt(outlierRejKappaLowIndex, outlierKappaLowIndex);
				AstroPixelProcessor.integrateKappaLowIndex = integrateKappaLowIndexDefault;
				emptyText += logPrefix + " the stored integrate kappa low index: " + integrateKappaLowIndexDefault
						+ System.lineSeparator();

				/**
				 * Load setting for TAB6 Outlier Rejection Kappa high index
				 */
				integrateKappaHighIndexDefault = tab6Prefs.getInt(outlierRejKappaHighIndex, outlierKappaHighIndex);
				AstroPixelProcessor.integrateKappaHighIndex = integrateKappaHighIndexDefault;
				emptyText += logPrefix + " the stored integrate kappa high index: " + integrateKappaHighIndexDefault
						+ System.lineSeparator();

				/**
				 * Load setting for TAB6 Diffraction protection index
				 */
				outlierDiffractionIndexDefault = tab6Prefs.getInt(outlierDiffractionIndex, diffractionProtectionIndex);
				AstroPixelProcessor.diffractionProtectionIndexSetting = outlierDiffractionIndexDefault;
				emptyText += logPrefix + " the stored diffraction protection index: " + outlierDiffractionIndexDefault
						+ System.lineSeparator();

				/**
				 * Load setting for TAB6 composition mode index
				 */
				compositionModeIndexDefault = tab6Prefs.getInt(compositionModeIndex2, compositionModeIndex);
				// A stored composition index of 2 is never used; it is swapped for the looked-up
				// default. With full at index 0, a stored 2 becomes 0; any other stored index
				// passes through.
				if (compositionModeIndexDefault == 2) {
					compositionModeIndexDefault = compositionModeIndex; // index 2 falls back to the default.
				}
				AstroPixelProcessor.compositionModeIndexSetting = compositionModeIndexDefault;
				emptyText += logPrefix + " the stored composition mode index: " + compositionModeIndexDefault
						+ System.lineSeparator();

				/**
				 * Load setting for TAB6 LNC polynomial degree index
				 */
				lncDegreeIndexDefault = tab6Prefs.getInt(lncDegreeIndex2, lncDegreeIndex);
				AstroPixelProcessor.lncDegreeIndexSetting = lncDegreeIndexDefault;
				emptyText += logPrefix + " the stored LNC degree index: " + lncDegreeIndexDefault
						+ System.lineSeparator();

				/**
				 * Load setting for TAB6 LNC polynomial iterations index
				 */
				lncIterationsIndexDefault = tab6Prefs.getInt(lncIterationsIndex2, lncIterationsIndex);
				AstroPixelProcessor.lncIterationsIndexSetting = lncIterationsIndexDefault;
				emptyText += logPrefix + " the stored LNC iterations index: " + lncIterationsIndexDefault
						+ System.lineSeparator();

				/**
				 * Load setting for TAB6 enable MBB Boolean
				 */
				enableMbbActiveDefault = tab6Prefs.getBoolean(enableMbbActive, enableMbbActiveValue);
				AstroPixelProcessor.enableMbbActive = enableMbbActiveDefault;
				emptyText += logPrefix + " the stored enable MBB is active: " + enableMbbActiveDefault
						+ System.lineSeparator();

				/**
				 * Load setting for TAB6 MBB % index
				 */
				mbbPercentageDefault = tab6Prefs.getInt(mbbPercentage, defaultMultichannelIndex);
				// The MBB percentage falls back to defaultMultichannelIndex, which is 5;
				// savePreferences stores the slider value under the same key.
				AstroPixelProcessor.mbbPercentage = mbbPercentageDefault;
				emptyText += logPrefix + " the stored MBB percentage is: " + mbbPercentageDefault
						+ System.lineSeparator();

				/**
				 * Load setting for TAB6 create drizzle weights map Boolean
				 */
				createDrizzleMapActiveDefault = tab6Prefs.getBoolean(createDrizzleMapActive, createDrizzleMapActiveValue);
				AstroPixelProcessor.createDrizzleMapActive = createDrizzleMapActiveDefault;
				emptyText += logPrefix + " the stored create drizzle weights map is active: "
						+ createDrizzleMapActiveDefault + System.lineSeparator();

				/**
				 * Load setting for TAB6 create outlier rejection map Boolean
				 */
				createOutlierMapActiveDefault = tab6Prefs.getBoolean(createOutlierMapActive,
						createOutlierMapActiveValue);
				AstroPixelProcessor.createOutlierMapActive = createOutlierMapActiveDefault;
				emptyText += logPrefix + " the stored create outlier rejection map is active: "
						+ createOutlierMapActiveDefault + System.lineSeparator();

				/**
				 * Load setting for TAB6 create normalization map Boolean
				 */
				createNormalizationMapActiveDefault = tab6Prefs.getBoolean(createNormalizationMapActive,
						createNormalizationMapActiveValue);
				AstroPixelProcessor.createNormalizationMapActive = createNormalizationMapActiveDefault;
				emptyText += logPrefix + " the stored create normalization map is active: "
						+ createNormalizationMapActiveDefault + System.lineSeparator();

				/**
				 * Load setting for TAB6 Integrate No under/overshoot Boolean
				 */
				integrateNoUnderOvershootActiveDefault = tab6Prefs.getBoolean(integrateNoUnderOvershootActive,
						integrateNoUnderOvershootActiveValue);
				AstroPixelProcessor.integrateNoUnderOvershootActive = integrateNoUnderOvershootActiveDefault;
				emptyText += logPrefix + " the stored integrate no under/overshoot is active: "
						+ integrateNoUnderOvershootActiveDefault + System.lineSeparator();

				/**
				 * Load setting for TAB6 integrate Pixel Interpolation method index
				 */

				pixelInterpolationIndexDefault = tab6Prefs.getInt(pixelInterpolationIndex, pixelInterpolationFilterIndex);
				AstroPixelProcessor.pixelInterpolationFilterIndex = pixelInterpolationIndexDefault;
				emptyText += logPrefix + " the stored pixel interpolation filter index: "
						+ pixelInterpolationIndexDefault + System.lineSeparator();

				/**
				 * Load setting for TAB6 integrate Drizzle Integration Kernel index
				 */

				drizzleKernelIndexDefault = tab6Prefs.getInt(drizzleKernelIndex2, drizzleKernelIndex);
				AstroPixelProcessor.drizzleKernelIndex = drizzleKernelIndexDefault;
				emptyText += logPrefix + " the stored drizzle integration kernel index: " + drizzleKernelIndexDefault
						+ System.lineSeparator();

				/**
				 * Load setting for TAB6 integrate Drizzle Droplet size index
				 */

				drizzleDropletSizeIndexDefault = tab6Prefs.getInt(drizzleDropletSizeIndex, drizzleDropSizeIndex);
				AstroPixelProcessor.drizzleDropletSizeIndex = drizzleDropletSizeIndexDefault;
				emptyText += logPrefix + " the stored drizzle integration droplet size index: "
						+ drizzleDropletSizeIndexDefault + System.lineSeparator();

				/**
				 * Load setting for TAB6 integrate Option Integrate Mode index
				 */

				integrateModeIndexDefault = tab6Prefs.getInt(integrateModeIndex2, integrateModeIndex);
				AstroPixelProcessor.integrateModeIndex = integrateModeIndexDefault;
				emptyText += logPrefix + " the stored integrate mode index: " + integrateModeIndexDefault
						+ System.lineSeparator();

				/**
				 * Load setting for TAB6 integrate Option Integrate scale index
				 */

				integrateScaleIndexDefault = tab6Prefs.getInt(integrateScaleIndex2, integrateScaleIndex);
				AstroPixelProcessor.integrateScaleIndex = integrateScaleIndexDefault;
				emptyText += logPrefix + " the stored integrate scale index: " + integrateScaleIndexDefault
						+ System.lineSeparator();

				/*
				 * load the stored startup Frame Coordinates...
				 */

				/**
				 * Loading the stored startUp main Frame Screen ID.
				 */
				appMainFrameScreenIDDefault = appPrefs.getInt("app.main.frame.screenID", appMainFrameScreenIDValue);
				// Window geometry reads start here, from appPrefs. Each stored value goes straight
				// into WindowLayout, replacing the computed default, before any check; the screen
				// ID test further down can put the defaults back.
				WindowLayout.mainFrameScreen = appMainFrameScreenIDDefault;

				/**
				 * Loading the stored startUp main Frame Location x.
				 */
				appMainFrameLocationXDefault = appPrefs.getInt("app.main.frame.location.x", appMainFrameLocationXValue);
				WindowLayout.mainFrameX = appMainFrameLocationXDefault;

				/**
				 * Loading the stored startUp main Frame Location y.
				 */
				appMainFrameLocationYDefault = appPrefs.getInt("app.main.frame.location.y", appMainFrameLocationYValue);
				WindowLayout.mainFrameY = appMainFrameLocationYDefault;

				/**
				 * Loading the stored startUp main Frame Width.
				 */
				appMainFrameWidthDefault = appPrefs.getInt("app.main.frame.width", appMainFrameWidthValue);
				WindowLayout.mainFrameWidth = appMainFrameWidthDefault;

				/**
				 * Loading the stored startUp main Frame Height.
				 */
				appMainFrameHeightDefault = appPrefs.getInt("app.main.frame.height", appMainFrameHeightValue);
				WindowLayout.mainFrameHeight = appMainFrameHeightDefault;

				frameListFrameScreenIDDefault = appPrefs.getInt("frame.list.frame.screenID", defaultFrameListScreenId);
				// The frame list geometry is only saved while the list is detached, so these keys
				// may still hold values from an earlier detached session.
				WindowLayout.listFrameScreen = frameListFrameScreenIDDefault;

				/**
				 * Loading the stored startUp FrameList Frame Location x.
				 */
				frameListFrameLocationXDefault = appPrefs.getInt("frame.list.frame.location.x", defaultFrameListX);
				WindowLayout.listFrameX = frameListFrameLocationXDefault;

				/**
				 * Loading the stored startUp FrameList Frame Location y.
				 */
				frameListFrameLocationYDefault = appPrefs.getInt("frame.list.frame.location.y", defaultFrameListY);
				WindowLayout.listFrameY = frameListFrameLocationYDefault;

				/**
				 * Loading the stored startUp FrameList Frame Width.
				 */
				frameListFrameWidthDefault = appPrefs.getInt("frame.list.frame.width", defaultFrameListWidth);
				WindowLayout.listFrameWidth = frameListFrameWidthDefault;

				/**
				 * Loading the stored startUp FrameList Frame Height.
				 */
				frameListFrameHeightDefault = appPrefs.getInt("frame.list.frame.height", defaultFrameListHeight);
				WindowLayout.listFrameHeight = frameListFrameHeightDefault;

				/**
				 * Loading the stored startUp Image Viewer Frame Mode.
				 */

				imageViewerFrameModeDefault = appPrefs.getInt("image.viewer.frame.mode", defaultImageViewerMode);
				// The viewer type goes to WindowLayout.viewerType; the label in the log is derived
				// from it below.
				WindowLayout.viewerType = imageViewerFrameModeDefault;

				/**
				 * Loading the stored startUp Image Viewer Frame Screen ID.
				 */

				imageViewerFrameScreenIDDefault = appPrefs.getInt("image.viewer.frame.screenID", defaultImageViewerScreenId);
				WindowLayout.viewerScreen = imageViewerFrameScreenIDDefault;

				/**
				 * Loading the stored startUp Image Viewer Frame Location x
				 */

				imageViewerFrameLocationXDefault = appPrefs.getInt("image.viewer.frame.location.x", defaultImageViewerX);
				WindowLayout.viewerX = imageViewerFrameLocationXDefault;

				/**
				 * Loading the stored startUp Image Viewer Frame Location y.
				 */

				imageViewerFrameLocationYDefault = appPrefs.getInt("image.viewer.frame.location.y", defaultImageViewerY);
				WindowLayout.viewerY = imageViewerFrameLocationYDefault;

				/**
				 * Loading the stored startUp Image Viewer Frame Width
				 */

				imageViewerFrameWidthDefault = appPrefs.getInt("image.viewer.frame.width", defaultImageViewerWidth);
				WindowLayout.viewerWidth = imageViewerFrameWidthDefault;

				/**
				 * Loading the stored startUp Image Viewer Frame Height
				 */

				imageViewerFrameHeightDefault = appPrefs.getInt("image.viewer.frame.height", defaultImageViewerHeight);
				WindowLayout.viewerHeight = imageViewerFrameHeightDefault;

				/**
				 * Loading the stored startUp Console window Screen ID.
				 */
				consoleFrameScreenIDDefault = appPrefs.getInt("app.console.frame.screenID", consoleFrameScreenIDValue);
				// The console geometry is likewise only saved while the console is detached.
				WindowLayout.frameScreen = consoleFrameScreenIDDefault;

				/**
				 * Loading the stored startUp Console window Location x.
				 */
				consoleFrameLocationXDefault = appPrefs.getInt("app.console.frame.location.x", consoleFrameLocationXValue);
				WindowLayout.frameX = consoleFrameLocationXDefault;

				/**
				 * Loading the stored startUp Console window Location y.
				 */
				consoleFrameLocationYDefault = appPrefs.getInt("app.console.frame.location.y", consoleFrameLocationYValue);
				WindowLayout.frameY = consoleFrameLocationYDefault;

				/**
				 * Loading the stored startUp Console window Width.
				 */
				consoleFrameWidthDefault = appPrefs.getInt("app.console.frame.width", consoleFrameWidthValue);
				WindowLayout.frameWidth = consoleFrameWidthDefault;

				/**
				 * Loading the stored startUp Console window Height.
				 */
				consoleFrameHeightDefault = appPrefs.getInt("app.console.frame.height", consoleFrameHeightValue);
				WindowLayout.frameHeight = consoleFrameHeightDefault;

				/**
				 * Check the validity of the stored values.
				 */
				String activeImageViewerFrameMode = "OpenGL";
				// The mode label is only used in the log: 1 reads as CPU and any other value as
				// OpenGL, matching the save methods.
				if (imageViewerFrameModeDefault == 1) {
					activeImageViewerFrameMode = "CPU";
				}

				// Only the four screen IDs decide whether the stored layout is kept: each must be
				// below WindowLayout.screenCount. Positions and sizes are logged against
				// allScreensBounds in the fallback branch, but they are not tested. With one
				// screen, a stored main window screen ID of 1 sends every window, not just the
				// main one, back to the defaults.
				if ((appMainFrameScreenIDDefault < WindowLayout.screenCount)
						&& (frameListFrameScreenIDDefault < WindowLayout.screenCount)
						&& (imageViewerFrameScreenIDDefault < WindowLayout.screenCount)
						&& (consoleFrameScreenIDDefault < WindowLayout.screenCount)) {
					// stored values used:
					emptyText += logPrefix + " the stored main window screen ID: " + appMainFrameScreenIDDefault
							+ System.lineSeparator();
					emptyText += logPrefix + " the stored main window x-location: " + appMainFrameLocationXDefault
							+ System.lineSeparator();
					emptyText += logPrefix + " the stored main window y-location: " + appMainFrameLocationYDefault
							+ System.lineSeparator();
					emptyText += logPrefix + " the stored main window width: " + appMainFrameWidthDefault
							+ System.lineSeparator();
					emptyText += logPrefix + " the stored main window height: " + appMainFrameHeightDefault
							+ System.lineSeparator();
					emptyText += logPrefix + " the stored frame list window screen ID: "
							+ frameListFrameScreenIDDefault + System.lineSeparator();
					emptyText += logPrefix + " the stored frame list window x-location: "
							+ frameListFrameLocationXDefault + System.lineSeparator();
					emptyText += logPrefix + " the stored frame list window y-location: "
							+ frameListFrameLocationYDefault + System.lineSeparator();
					emptyText += logPrefix + " the stored frame list window width: " + frameListFrameWidthDefault
							+ System.lineSeparator();
					emptyText += logPrefix + " the stored frame list window height: " + frameListFrameHeightDefault
							+ System.lineSeparator();
					emptyText += logPrefix + " the stored image viewer mode: " + activeImageViewerFrameMode
							+ System.lineSeparator();
					emptyText += logPrefix + " the stored image viewer window screen ID: "
							+ imageViewerFrameScreenIDDefault + System.lineSeparator();
					emptyText += logPrefix + " the stored image viewer window x-location: "
							+ imageViewerFrameLocationXDefault + System.lineSeparator();
					emptyText += logPrefix + " the stored image viewer window y-location: "
							+ imageViewerFrameLocationYDefault + System.lineSeparator();
					emptyText += logPrefix + " the stored image viewer window width: "
							+ imageViewerFrameWidthDefault + System.lineSeparator();
					emptyText += logPrefix + " the stored image viewer window height: "
							+ imageViewerFrameHeightDefault + System.lineSeparator();
					emptyText += logPrefix + " the stored console window screen ID: " + consoleFrameScreenIDDefault
							+ System.lineSeparator();
					emptyText += logPrefix + " the stored console window x-location: "
							+ consoleFrameLocationXDefault + System.lineSeparator();
					emptyText += logPrefix + " the stored console window y-location: "
							+ consoleFrameLocationYDefault + System.lineSeparator();
					emptyText += logPrefix + " the stored console window width: " + consoleFrameWidthDefault
							+ System.lineSeparator();
					emptyText += logPrefix + " the stored console window height: " + consoleFrameHeightDefault
							+ System.lineSeparator();

				} else {
					// Fallback path: logs each stored screen ID against the screen count, and each
					// stored position and far edge (position plus size) against the virtual screen
					// bounds, to show why the layout was dropped, then copies every default back.
					emptyText += logPrefix
							+ " the stored window screen IDs and coordinates are not possible, falling back to default window setup with OpenGL."
							+ System.lineSeparator();
					emptyText += logPrefix + " activeAPPMainFrameScreenID " + appMainFrameScreenIDDefault
							+ " WindowManager.numberOfScreens " + WindowLayout.screenCount + System.lineSeparator();
					emptyText += logPrefix + " activeAPPMainFrameLocationX " + appMainFrameLocationXDefault
							+ " WindowManager.virtualBounds.width " + WindowLayout.allScreensBounds.width
							+ System.lineSeparator();
					emptyText += logPrefix + " activeAPPMainFrameLocationY " + appMainFrameLocationYDefault
							+ " WindowManager.virtualBounds.height " + WindowLayout.allScreensBounds.height
							+ System.lineSeparator();
					emptyText += logPrefix + " activeAPPMainFrameLocationX + activeAPPMainFrameWidth "
							+ (appMainFrameLocationXDefault + appMainFrameWidthDefault)
							+ " WindowManager.virtualBounds.width " + WindowLayout.allScreensBounds.width
							+ System.lineSeparator();
					emptyText += logPrefix + " activeAPPMainFrameLocationY + activeAPPMainFrameHeight "
							+ (appMainFrameLocationYDefault + appMainFrameHeightDefault)
							+ " WindowManager.virtualBounds.height " + WindowLayout.allScreensBounds.height
							+ System.lineSeparator();

					emptyText += logPrefix + " activeFrameListFrameScreenID " + frameListFrameScreenIDDefault
							+ " WindowManager.numberOfScreens " + WindowLayout.screenCount + System.lineSeparator();
					emptyText += logPrefix + " activeFrameListFrameLocationX " + frameListFrameLocationXDefault
							+ " WindowManager.virtualBounds.width " + WindowLayout.allScreensBounds.width
							+ System.lineSeparator();
					emptyText += logPrefix + " activeFrameListFrameLocationY " + frameListFrameLocationYDefault
							+ " WindowManager.virtualBounds.height " + WindowLayout.allScreensBounds.height
							+ System.lineSeparator();
					emptyText += logPrefix + " activeFrameListFrameLocationX + activeFrameListFrameWidth "
							+ (frameListFrameLocationXDefault + frameListFrameWidthDefault)
							+ " WindowManager.virtualBounds.width " + WindowLayout.allScreensBounds.width
							+ System.lineSeparator();
					emptyText += logPrefix + " activeFrameListFrameLocationY + activeFrameListFrameHeight "
							+ (frameListFrameLocationYDefault + frameListFrameHeightDefault)
							+ " WindowManager.virtualBounds.height " + WindowLayout.allScreensBounds.height
							+ System.lineSeparator();

					emptyText += logPrefix + " imageViewerFrameMode " + activeImageViewerFrameMode;
					emptyText += logPrefix + " activeImageViewerFrameScreenID " + imageViewerFrameScreenIDDefault
							+ " WindowManager.numberOfScreens " + WindowLayout.screenCount + System.lineSeparator();
					emptyText += logPrefix + " activeImageViewerFrameLocationX " + imageViewerFrameLocationXDefault
							+ " WindowManager.virtualBounds.width " + WindowLayout.allScreensBounds.width
							+ System.lineSeparator();
					emptyText += logPrefix + " activeImageViewerFrameLocationY " + imageViewerFrameLocationYDefault
							+ " WindowManager.virtualBounds.height " + WindowLayout.allScreensBounds.height
							+ System.lineSeparator();
					emptyText += logPrefix + " activeImageViewerFrameLocationX + activeImageViewerFrameWidth "
							+ (imageViewerFrameLocationXDefault + imageViewerFrameWidthDefault)
							+ " WindowManager.virtualBounds.width " + WindowLayout.allScreensBounds.width
							+ System.lineSeparator();
					emptyText += logPrefix + " activeImageViewerFrameLocationY + activeImageViewerFrameHeight "
							+ (imageViewerFrameLocationYDefault + imageViewerFrameHeightDefault)
							+ " WindowManager.virtualBounds.height " + WindowLayout.allScreensBounds.height
							+ System.lineSeparator();

					emptyText += logPrefix + " activeConsoleFrameScreenID " + consoleFrameScreenIDDefault
							+ " WindowManager.numberOfScreens " + WindowLayout.screenCount + System.lineSeparator();
					emptyText += logPrefix + " activeConsoleFrameLocationX " + consoleFrameLocationXDefault
							+ " WindowManager.virtualBounds.width " + WindowLayout.allScreensBounds.width
							+ System.lineSeparator();
					emptyText += logPrefix + " activeConsoleFrameLocationY " + consoleFrameLocationYDefault
							+ " WindowManager.virtualBounds.height " + WindowLayout.allScreensBounds.height
							+ System.lineSeparator();
					emptyText += logPrefix + " activeConsoleFrameLocationX + activeConsoleFrameWidth "
							+ (consoleFrameLocationXDefault + consoleFrameWidthDefault)
							+ " WindowManager.virtualBounds.width " + WindowLayout.allScreensBounds.width
							+ System.lineSeparator();
					emptyText += logPrefix + " activeConsoleFrameLocationY + activeConsoleFrameHeight "
							+ (consoleFrameLocationYDefault + consoleFrameHeightDefault)
							+ " WindowManager.virtualBounds.height " + WindowLayout.allScreensBounds.height
							+ System.lineSeparator();

					// set to default values:

					WindowLayout.mainFrameScreen = appMainFrameScreenIDDefault = appMainFrameScreenIDValue;

					// Each chained assignment runs right to left: the computed default is copied
					// into the stored-value field and then into WindowLayout, so both agree. The
					// viewer type is reset as well, to defaultImageViewerMode.
					WindowLayout.mainFrameX = appMainFrameLocationXDefault = appMainFrameLocationXValue;

					WindowLayout.mainFrameY = appMainFrameLocationYDefault = appMainFrameLocationYValue;

					WindowLayout.mainFrameWidth = appMainFrameWidthDefault = appMainFrameWidthValue;

					WindowLayout.mainFrameHeight = appMainFrameHeightDefault = appMainFrameHeightValue;

					WindowLayout.listFrameScreen = frameListFrameScreenIDDefault = defaultFrameListScreenId;

					WindowLayout.listFrameX = frameListFrameLocationXDefault = defaultFrameListX;

					WindowLayout.listFrameY = frameListFrameLocationYDefault = defaultFrameListY;

					WindowLayout.listFrameWidth = frameListFrameWidthDefault = defaultFrameListWidth;

					WindowLayout.listFrameHeight = frameListFrameHeightDefault = defaultFrameListHeight;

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

					// autoSaveEnabled is set just after this, on both the kept-layout and the
					// fallback path, but not when an exception leaves the try block early.
					WindowLayout.frameHeight = consoleFrameHeightDefault = consoleFrameHeightValue;
				}

				// preferences have been loaded:
				autoSaveEnabled = true;

			}

			catch (IllegalStateException | IllegalArgumentException | NullPointerException ex) {
				// An exception leaves the settings read before it in place; applySettings then
				// writes the defaults over the fields it covers. The warning goes to the logger
				// and a shorter line to emptyText.
				logger.warning(
						"There was an exception raised in the setup of the preferences" + System.lineSeparator() + ex);
				emptyText += logPrefix + " There was an exception raised in the setup of the preferences. Using defaults."
						+ System.lineSeparator();
				// Using default values for proceeding in the correct way.
				applySettings();
			}

		}

		else {
			// Reached when checkBackingStore returns false or when autoSaveEnabled is already
			// true; in both cases the same warning is logged and applySettings supplies the
			// defaults.
			logger.warning("Could not access the filesystem to retrieve/store preferences.");
			emptyText += logPrefix + " Could not access the filesystem to retrieve/store preferences." + System.lineSeparator();
			// Using default values for proceeding in the correct way.
			applySettings();
		}

	}

    /**
     * Node names as constants; each holds the same text as the literal used for appPrefs and the
     * tab nodes declared at the top.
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
     * Same text as the literal working.directory that loadPreferences2 reads; saveWorkingDirectory
     * writes through this constant.
     */
    private static final String LAST_WORKING_DIRECTORY_KEY = "working.directory";
    /**
     * Key of the probe flag that checkBackingStore reads and inverts on each call.
     */
    protected static final String BACKING_STORE_ACCESSIBLE_KEY = "backing.store.available";
    /**
     * These three hold the same texts as the literals loadPreferences2 reads for the tool tip,
     * console and continue-on-errors modes.
     */
    protected static final String TOOLTIP_MODE_KEY = "tooltips.mode";
    protected static final String CONSOLE_MODE_KEY = "console.mode";
    protected static final String CONTINUE_ON_ERRORS_MODE_KEY = "continue.on.errors.mode";
    /**
     * Static fields initialize in textual order, and appPrefs is declared near the top, so it is
     * already set when these nodes are created. Their paths are the same as those of tab2Node and
     * tab5Node.
     */
    private static final Preferences tab2Prefs = PreferenceSaver.appPrefs.node(TAB2_NODE);
    private static final Preferences tab5Prefs = PreferenceSaver.appPrefs.node(TAB5_NODE);
    private static boolean consoleFrameDetachedValue;
    private static Boolean cosmeticCorrectionHotPixActiveValue;
    private static Boolean cosmeticCorrectionHotPixActiveDefault;
    private static Boolean cosmeticCorrectionColdColActiveValue;
    private static Boolean cosmeticCorrectionColdColActiveDefault;
    private static Boolean cosmeticCorrectionHotColKappaActiveValue;
    private static Boolean masterDefinitionFileActiveValue;
    protected static Boolean masterDefinitionFileActiveDefault;
    private static Boolean keepIntermediateActiveValue;
    private static Boolean keepIntermediateActiveDefault;
    private static Boolean calibrationOptionActiveDefault;


    /**
     * Puts the frame list back to the default column order and stores it. After the chained
     * assignment, the default, the private field and the AstroPixelProcessor field refer to one
     * array object. applyColumnOrder runs first because the save captures the order from
     * MainWindow.frameList, so the list must already show the default order.
     */
    public static void resetImageData() {
        AstroPixelProcessor.frameListColumnOrder = frameListColumnOrder = defaultFrameListColumnOrder;
        com.dalrivio.deepSky.MainWindow.frameList.applyColumnOrder();
        saveFrameListColumnOrder();
    }

    /**
     * Recomputes the default layout for new visibility modes and applies it to the running
     * windows. The computed geometry is copied into both the default fields and the stored-value
     * fields, so later fallbacks use it. The list frame and viewer are switched only when their
     * mode changed, then applyLayout places the windows, and loadPreferences, which saves window
     * state, writes the new geometry to the store.
     */
    public static void applySettingsWithModes(boolean listFrameVisible, boolean imageViewerVisible, boolean previousListFrameVisible, boolean previousImageViewerVisible) {
        WindowLayout.screenBounds = null;
        WindowLayout.computeLayout(listFrameVisible, imageViewerVisible);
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
        // The same right-to-left chain as the load fallback; unlike applySettings and the load
        // fallback, WindowLayout.viewerType is not reset, so the current viewer type is kept.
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
        if (listFrameVisible != previousListFrameVisible) { // the Image List Frame mode has changed
            WindowLayout.toggleListFrame(listFrameVisible);
        }
        if (imageViewerVisible != previousImageViewerVisible) { // the Image Viewer mode has changed
            WindowLayout.switchImageViewer(imageViewerVisible);
        }
        WindowLayout.applyLayout(listFrameVisible, imageViewerVisible);
        // switchImageViewer applied the viewer divider's ratio against the main window's former
        // width: it is applied again (or the divider hidden) once the window has its size
        AstroPixelProcessor.mainFrame.validate();
        // run() is called directly, so the divider restore executes on the calling thread, before
        // refreshViewer and the save below.
        new com.dalrivio.imageViewer.DividerRestoreTask().run();
        com.dalrivio.imageViewer.ImageViewerUtil.refreshViewer();
        // Despite its name this saves: the main window and viewer states are written, and the list
        // frame and console geometry only while they are detached.
        loadPreferences();
    }

    /**
     * captureColumnOrder runs before the read, so the stored order is the one the frame list shows
     * at call time. putByteArray stores the bytes Base64-encoded, and flush writes them at once. A
     * removed node, a rejected value or a failed flush is reported on the console rather than
     * thrown.
     */
    public static void saveFrameListColumnOrder() {
        MainWindow.frameList.captureColumnOrder();
        frameListColumnOrder = AstroPixelProcessor.frameListColumnOrder;
        try {
            appPrefs.putByteArray("framelist.column.order", frameListColumnOrder);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix + " the frame list column order is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the frame list column order for a next Astro Pixel Processor session.");
        }
    }

    // Toggles a stored test value to check that the preferences store can be written.
    private static Boolean checkBackingStore() {
        boolean storeAvailable;
        try {
            // With the flag absent the read gives false and true is written. Because the stored
            // value changes on each call, the flush always has a pending change to write. Only
            // NullPointerException and BackingStoreException make this return false.
            storeAvailable = PreferenceSaver.appPrefs.getBoolean(BACKING_STORE_ACCESSIBLE_KEY, false);
            appPrefs.putBoolean(BACKING_STORE_ACCESSIBLE_KEY, ! storeAvailable);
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
     * the window geometry. defaultWorkingDir must be non-null before this runs, because it is
     * passed to a File constructor, which throws NullPointerException on a null path. A null
     * savedDirectoryPath is replaced by defaultWorkingDir.
     */
    public static void applySettings() {
        // Runs on the fallback paths of loadPreferences2. Each setting goes from its
        // loadSavedDefaults field into the private field the loader would have filled, then into
        // one or more AstroPixelProcessor fields.
        if (savedDirectoryPath == null) {
            savedDirectoryPath = defaultWorkingDir;
        }
        // resolveWorkingDirectory replaces this File; it uses savedDirectoryPath, which holds the
        // stored path if loadPreferences2 read it before failing, and defaultWorkingDir otherwise.
        userDataDirectory = new File(defaultWorkingDir);
        userDataDirectory = resolveWorkingDirectory();
        // On this path the flag is set to true regardless of what resolveWorkingDirectory decided.
        filesystemAccessible = Boolean.TRUE;
        tooltipsMode = defaultTooltips;
        AstroPixelProcessor.toolTipsMode = tooltipsMode;
        continueOnErrors = continueOnErrorsModeValue;
        AstroPixelProcessor.continueOnErrors = continueOnErrors;
        consoleMode = consoleModeValue;
        AstroPixelProcessor.consoleEnabled = consoleMode;
        soundOnCompletion = defaultSoundOnCompletion;
        AstroPixelProcessor.soundOnCompletionMode = soundOnCompletion;
        soundName = defaultSoundName;
        AstroPixelProcessor.soundName = soundName;
        detachFrameList = defaultDetachFrameList;
        AstroPixelProcessor.frameListDetached = detachFrameList;
        topBottomSplitLocation = defaultTopBottomSplitLocation;
        AstroPixelProcessor.topBottomSplitLocation = topBottomSplitLocation;
        imageViewerSplitPaneDividerRatio = defaultImageViewerSplitRatio;
        AstroPixelProcessor.imageViewerSplitRatio = imageViewerSplitPaneDividerRatio;
        detachImageViewer = defaultDetachImageViewer;
        AstroPixelProcessor.imageViewerDetached = detachImageViewer;
        consoleFrameDetached = consoleFrameDetachedValue;
        AstroPixelProcessor.consoleDetached = consoleFrameDetached;
        // The thread count default is passed on without the 1..noProcAvailable bounds that
        // loadPreferences2 applies to stored values.
        cpuThreadCount = defaultCpuThreads;
        AstroPixelProcessor.threadCount = cpuThreadCount;
        // After these two lines the default, the private field and the AstroPixelProcessor field
        // all refer to the same array object.
        frameListColumnOrder = defaultFrameListColumnOrder;
        AstroPixelProcessor.frameListColumnOrder = frameListColumnOrder;
        analyticalChartType = analyticalChartTypeValue;
        AstroPixelProcessor.analyticalChartType = analyticalChartType;
        cfaPattern = cfaPatternValue;
        AstroPixelProcessor.cfaPattern = cfaPattern;
        demosaicAlgorithm = defaultDemosaicAlgorithm;
        AstroPixelProcessor.demosaicAlgorithm = demosaicAlgorithm;
        // Some chains write one default into two AstroPixelProcessor fields, for example
        // useCameraWhiteBalanceActive and useCameraWhiteBalance; the value moves right to left
        // through the private field into both.
        AstroPixelProcessor.forceCfaPatternActive = forceCFAPatternIsActiveDefault = defaultForceCfaPattern;
        AstroPixelProcessor.useCameraWhiteBalanceActive = AstroPixelProcessor.useCameraWhiteBalance = useCameraWhiteBalance = defaultUseCameraWhiteBalance;
        AstroPixelProcessor.useCameraColorMatrixActive = useCameraColorMatrix = defaultUseCameraColorMatrix;
        redMultiplier = defaultRedMultiplier;
        AstroPixelProcessor.redMultiplierSetting = AstroPixelProcessor.redMultiplier = redMultiplier;
        greenMultiplier = defaultGreenMultiplier;
        AstroPixelProcessor.greenMultiplierSetting = AstroPixelProcessor.greenMultiplier = greenMultiplier;
        blueMultiplier = defaultBlueMultiplier;
        AstroPixelProcessor.blueMultiplierSetting = AstroPixelProcessor.blueMultiplier = blueMultiplier;
        multiChannel = defaultMultiChannel;
        AstroPixelProcessor.multiChannelActive = AstroPixelProcessor.multiChannelMode = multiChannel;
        multiSession = defaultMultiSession;
        AstroPixelProcessor.multiSessionActive = AstroPixelProcessor.multiSessionMode = multiSession;
        autoDetectMasters = autoDetectMastersIsActiveValue;
        AstroPixelProcessor.autoDetectMastersActive = AstroPixelProcessor.autoDetectMasters = autoDetectMasters;
        sortFrames = defaultSortFrames;
        AstroPixelProcessor.sortFramesActive = AstroPixelProcessor.sortFramesOnLoad = sortFrames;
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
        AstroPixelProcessor.masterBiasRejectionMapActive = AstroPixelProcessor.masterBiasRejectionMap = masterBiasRejectionMap;
        masterDarkFlatIntegrate = darkFlatIntegrateIndex;
        AstroPixelProcessor.masterDarkFlatIntegrate = masterDarkFlatIntegrate;
        masterDarkFlatOutlier = darkFlatOutlierIndex;
        AstroPixelProcessor.masterDarkFlatOutlier = masterDarkFlatOutlier;
        masterDarkFlatKappaLow = darkFlatKappaLowIndex;
        AstroPixelProcessor.masterDarkFlatKappaLow = masterDarkFlatKappaLow;
        masterDarkFlatKappaHigh = darkFlatKappaHighIndex;
        AstroPixelProcessor.masterDarkFlatKappaHigh = masterDarkFlatKappaHigh;
        masterDarkFlatRejectionMap = defaultMasterDarkFlatRejectionMap;
        AstroPixelProcessor.masterDarkFlatRejectionMapActive = AstroPixelProcessor.masterDarkFlatRejectionMap = masterDarkFlatRejectionMap;
        masterDarkIntegrate = defaultMasterDarkIntegrate;
        AstroPixelProcessor.masterDarkIntegrate = masterDarkIntegrate;
        masterDarkOutlier = defaultMasterDarkOutlier;
        AstroPixelProcessor.masterDarkOutlier = masterDarkOutlier;
        masterDarkKappaLow = defaultMasterDarkKappaLow;
        AstroPixelProcessor.masterDarkKappaLow = masterDarkKappaLow;
        masterDarkKappaHigh = defaultMasterDarkKappaHigh;
        AstroPixelProcessor.masterDarkKappaHigh = masterDarkKappaHigh;
        masterDarkRejectionMap = defaultMasterDarkRejectionMap;
        AstroPixelProcessor.masterDarkRejectionMapActive = AstroPixelProcessor.masterDarkRejectionMap = masterDarkRejectionMap;
        masterFlatIntegrate = defaultMasterFlatIntegrate;
        AstroPixelProcessor.masterFlatIntegrate = masterFlatIntegrate;
        masterFlatOutlier = defaultMasterFlatOutlier;
        AstroPixelProcessor.masterFlatOutlier = masterFlatOutlier;
        masterFlatKappaLow = defaultMasterFlatKappaLow;
        AstroPixelProcessor.masterFlatKappaLow = masterFlatKappaLow;
        masterFlatKappaHigh = defaultMasterFlatKappaHigh;
        AstroPixelProcessor.masterFlatKappaHigh = masterFlatKappaHigh;
        masterFlatRejectionMap = defaultMasterFlatRejectionMap;
        AstroPixelProcessor.masterFlatRejectionMapActive = AstroPixelProcessor.masterFlatRejectionMap = masterFlatRejectionMap;
        masterFlatNormalize = defaultMasterFlatNormalize;
        AstroPixelProcessor.masterFlatNormalize = masterFlatNormalize;
        masterFlatBlur = defaultMasterFlatBlur;
        AstroPixelProcessor.masterFlatBlur = masterFlatBlur;
        // From here each line is one chain: the loadSavedDefaults value is copied into the field
        // loadPreferences2 would have filled, then into AstroPixelProcessor.
        AstroPixelProcessor.badPixelMapCreateIndex = badPixelMapCreateBpmIndexDefault = badPixelMapCreateBpmIndexValue;
        AstroPixelProcessor.badPixelMapHotPixKappaIndex = badPixelMapHotPixKappaIndexDefault = badPixelMapHotPixKappaIndexValue;
        AstroPixelProcessor.badPixelMapColdPixPercIndex = badPixelMapColdPixPercIndexDefault = badPixelMapColdPixPercIndexValue;
        AstroPixelProcessor.cosmeticCorrectionHotPixActive = cosmeticCorrectionHotPixActiveDefault = defaultCosmeticHotPixActive;
        AstroPixelProcessor.cosmeticCorrectionHotPixKappaIndex = cosmeticCorrectionHotPixKappaIndexDefault = cosmeticCorrectionHotPixKappaIndexValue;
        AstroPixelProcessor.cosmeticCorrectionColdColActive = cosmeticCorrectionColdColActiveDefault = defaultCosmeticColdColKappaActive;
        AstroPixelProcessor.cosmeticCorrectionColdColKappaIndex = cosmeticCorrectionColdColKappaIndexDefault = coldColumnKappaIndex;
        AstroPixelProcessor.cosmeticCorrectionHotColActive = cosmeticCorrectionHotColKappaActiveDefault;
        AstroPixelProcessor.cosmeticCorrectionHotColKappaIndex = cosmeticCorrectionHotColKappaIndexDefault = cosmeticCorrectionHotColKappaIndexValue;
        AstroPixelProcessor.create32BitMastersActive = create32BitMastersActiveDefault = create32BitMastersActiveValue;
        AstroPixelProcessor.separateDarksActive = separateDarksActiveDefault = separateDarksActiveValue;
        AstroPixelProcessor.scaleMasterDarkFlatActive = scaleMasterDarkFlatActiveDefault = scaleMasterDarkFlatActiveValue;
        AstroPixelProcessor.scaleMasterDarkActive = scaleMasterDarkActiveDefault = scaleMasterDarkActiveValue;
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
        AstroPixelProcessor.disableStarAnalysisActive = disableStarAnalysisActiveValue = disableStarAnalysisActiveDefault;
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
        AstroPixelProcessor.integrateMethodIndexSetting = integrateMethodIndexDefault = integrateMethodIndex;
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
        // computeLayout runs again with defaultDetachFrameList and detachImageViewer, which was
        // set to defaultDetachImageViewer above. The resulting WindowLayout values are copied into
        // the default fields and then back, as in the load fallback.
        WindowLayout.computeLayout(defaultDetachFrameList, detachImageViewer);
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
        // These chains also reset WindowLayout.viewerType to defaultImageViewerMode.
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
     * Restores the chart type default and stores it at once. saveAnalyticalChartType reads the
     * value from AstroPixelProcessor, so that field must be set before the call.
     */
    public static void resetDirectoryState() {
        analyticalChartType = analyticalChartTypeValue;
        AstroPixelProcessor.analyticalChartType = analyticalChartType;
        saveAnalyticalChartType();
    }

    /**
     * Returns the stored working directory when it exists on disk, otherwise a File for
     * defaultWorkingDir, whose existence is not checked. Both outcomes log a line. A stored path
     * that was deleted logs that it no longer exists and returns the user.home directory. A null
     * savedDirectoryPath makes new File throw NullPointerException.
     */
    private static File resolveWorkingDirectory() {
        File file = new File(savedDirectoryPath);
        if (file.exists()) {
            emptyText += logPrefix + " the stored Working Directory: " + savedDirectoryPath + " still exists so will be used." + System.lineSeparator();
            // String.equals compares the texts, so a path that names the same place but is written
            // differently, such as with a trailing separator, does not count as the default.
            if (savedDirectoryPath.equals(defaultWorkingDir)) {
                filesystemAccessible = true;
            }
            return file;
        }    
        emptyText += logPrefix + " the stored Working Directory: " + savedDirectoryPath + " no longer exists!" + System.lineSeparator();
        filesystemAccessible = true;
        return new File(defaultWorkingDir);
    }

    /**
     * Stores the absolute path of MainWindow.workDirectory and flushes at once. savedDirectoryPath
     * is updated before the write, so it holds the new path even when the write fails.
     */
    public static void saveWorkingDirectory() {
        savedDirectoryPath = com.dalrivio.deepSky.MainWindow.workDirectory.getAbsolutePath();
        try {
            appPrefs.put(LAST_WORKING_DIRECTORY_KEY, savedDirectoryPath);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix + " the current Working Directory: " + savedDirectoryPath + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException ex) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the current Working Directory: " + savedDirectoryPath + " for a next Astro Pixel Processor session.");
        }
    }

    /**
     * Each single-setting save follows one pattern: copy the live AstroPixelProcessor value into
     * the private field, put it, flush at once, then report on the console. The private field
     * changes even when the put or flush fails. IllegalStateException from a removed node,
     * IllegalArgumentException and BackingStoreException from flush are caught.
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
     * Writes through CONTINUE_ON_ERRORS_MODE_KEY, the text loadPreferences2 reads as a literal.
     */
    public static void saveContinueOnErrorsMode() {
        continueOnErrors = AstroPixelProcessor.continueOnErrors;
        try {
            appPrefs.putBoolean(CONTINUE_ON_ERRORS_MODE_KEY, continueOnErrors);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix + " the Continue On Errors mode: " + continueOnErrors + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException ex) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the Continue On Errors mode: " + continueOnErrors + " for a next Astro Pixel Processor session.");
        }
    }

    /**
     * Writes through CONSOLE_MODE_KEY, the text loadPreferences2 reads as a literal.
     */
    public static void saveConsoleMode() {
        consoleMode = AstroPixelProcessor.consoleEnabled;
        try {
            appPrefs.putBoolean(CONSOLE_MODE_KEY, consoleMode);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix + " the Console mode: " + consoleMode + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException ex) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the Console mode: " + consoleMode + " for a next Astro Pixel Processor session.");
        }
    }

    private static boolean soundOnCompletionMode;
    private static int topBottomDividerLocation;
    private static Boolean useRejectMedianMap;
    private static Boolean pendingRejectionMap;
    private static Boolean rejectionMapActive;

    /**
     * Uses the same literal key as loadPreferences2. The live detach flag also decides whether
     * saveFrameListWindowState writes the list geometry.
     */
    public static void saveDetachFrameListMode() {
        detachFrameList = AstroPixelProcessor.frameListDetached;
        try {
            appPrefs.putBoolean("detach.framelist.mode", detachFrameList);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix + " the detach frame list panel mode: " + detachFrameList +
                    " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            //If it is an IllegalArgumentException, the value is bogus and something is wrong in the program
            //If it is an IllegalStateException, the node has been removed. This should not happen unless tampered with
            ConsolePanel.writeLine(logPrefix + " we could NOT save the detach frame list panel mode: " +
                    detachFrameList + " for a next Astro Pixel Processor session.");
        }
    }

    /**
     * The divider location is stored in pixels, as read from AstroPixelProcessor, with no range
     * check.
     */
    public static void saveTopBottomSplitLocation() {
        topBottomDividerLocation = AstroPixelProcessor.topBottomSplitLocation;
        try {
            appPrefs.putInt("topBottomSplitPane.divider.location", topBottomDividerLocation);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix + " the top/bottom splitpane divider location: " + topBottomDividerLocation +
                    " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            //If it is an IllegalArgumentException, the value is bogus and something is wrong in the program
            //If it is an IllegalStateException, the node has been removed. This should not happen unless tampered with
            ConsolePanel.writeLine(logPrefix + " we could NOT save the top/bottom splitpane divider location: " +
                    topBottomDividerLocation + " for a next Astro Pixel Processor session.");
        }
    }

    /**
     * The bound changes AstroPixelProcessor.imageViewerSplitRatio itself, not only the stored
     * copy: a live 0.97 becomes 0.5 in the running session too. loadPreferences2 applies the same
     * 0.95 limit on read.
     */
    public static void saveImageViewerSplitRatio() {
        if (AstroPixelProcessor.imageViewerSplitRatio > 0.95) {
            AstroPixelProcessor.imageViewerSplitRatio = 0.5;
        }
        imageViewerSplitPaneDividerRatio = AstroPixelProcessor.imageViewerSplitRatio;
        try {
            appPrefs.putDouble("imageViewerSplitPane.divider.ratioLocation", imageViewerSplitPaneDividerRatio);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix + " the image viewer splitpane divider ratio location: " +
                    imageViewerSplitPaneDividerRatio +
                    " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            //If it is an IllegalArgumentException, the value is bogus and something is wrong in the program
            //If it is an IllegalStateException, the node has been removed. This should not happen unless tampered with
            ConsolePanel.writeLine(logPrefix + " we could NOT save the image viewer splitpane divider ratio location: " +
                    imageViewerSplitPaneDividerRatio + " for a next Astro Pixel Processor session.");
        }
    }

    /**
     * Uses the same literal key as loadPreferences2, which hands it to
     * AstroPixelProcessor.imageViewerDetached.
     */
    public static void saveDetachImageViewerMode() {
        detachImageViewer = AstroPixelProcessor.imageViewerDetached;
        try {
            appPrefs.putBoolean("detach.imageviewer.mode", detachImageViewer);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix + " the detach image viewer mode: " + detachImageViewer +
                    " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            //If it is an IllegalArgumentException, the value is bogus and something is wrong in the program
            //If it is an IllegalStateException, the node has been removed. This should not happen unless tampered with
            ConsolePanel.writeLine(logPrefix + " we could NOT save the detach image viewer mode: " +
                    detachImageViewer + " for a next Astro Pixel Processor session.");
        }
    }

    /**
     * Writes the live completion mode under the literal key that loadPreferences2 reads.
     */
    public static void saveSoundOnCompletionMode() {
        soundOnCompletionMode = AstroPixelProcessor.soundOnCompletionMode;
        try {
            appPrefs.putBoolean("sound.on.process.completion.mode", soundOnCompletionMode);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix + " the Sound On Process Completion mode: " + soundOnCompletionMode +
                    " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            //If it is an IllegalArgumentException, the value is bogus and something is wrong in the program
            //If it is an IllegalStateException, the node has been removed. This should not happen unless tampered with
            ConsolePanel.writeLine(logPrefix + " we could NOT save the Sound On Process Completion mode: " +
                    soundOnCompletionMode + " for a next Astro Pixel Processor session.");
        }
    }

    /**
     * Writes the tune name as a plain string; a name longer than Preferences.MAX_VALUE_LENGTH
     * would make put throw IllegalArgumentException, reported on the console as not saved.
     */
    public static void saveSoundOnCompletionTune() {
        soundOnCompletionTune = AstroPixelProcessor.soundName;
        try {
            appPrefs.put("sound.on.process.completion.tune", soundOnCompletionTune);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix + " the Sound On Process Completion Tune: " + soundOnCompletionTune +
                    " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the Sound On Process Completion Tune: " +
                    soundOnCompletionTune + " for a next Astro Pixel Processor session.");
        }
    }

    /**
     * Stores only the viewer type, after WindowLayout.loadWindowStates() has run; the console
     * label is CPU for 1 and OpenGL for any other value. saveImageViewerWindowState writes the
     * same key together with the geometry.
     */
    public static void saveImageViewerWindowMode() {
        WindowLayout.loadWindowStates();
        String modeName = "OpenGL";
        if (WindowLayout.viewerType == 1) {
            modeName = "CPU";
        }

        try {
            appPrefs.putInt("image.viewer.frame.mode", WindowLayout.viewerType);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix + " the current APP image viewer window mode: " +
                    modeName + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the current APP image viewer window mode: " +
                    modeName + " for a next Astro Pixel Processor session.");
        }
    }
    /**
     * Writes to number.cpu.threads in appPrefs and flushes at once; on the next start
     * loadPreferences2 bounds the value it reads before using it.
     */
    public static void saveCpuThreadCount() {
        // The thread count is stored without any range check. Whatever
        // AstroPixelProcessor.threadCount holds, including zero or a negative number, is written.
        cpuThreadCount = AstroPixelProcessor.threadCount;
        try {
            appPrefs.putInt("number.cpu.threads", cpuThreadCount);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix + " the number of CPU Threads to use: " + cpuThreadCount +
                    " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the number of CPU Threads to use: " +
                    cpuThreadCount + " for a next Astro Pixel Processor session.");
        }
    }

    /**
     * Writes the chart name string to appPrefs, the node loadPreferences2 reads it from.
     */
    public static void saveAnalyticalChartType() {
        analyticalChartType = AstroPixelProcessor.analyticalChartType;
        try {
            appPrefs.put("analytical.chart.type", analyticalChartType);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix + " the analytical chart type: " + analyticalChartType +
                    " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the analytical chart type: " +
                    analyticalChartType + " for a next Astro Pixel Processor session.");
        }
    }
    /**
     * Stores the tab 0 controls in tab0Node with one flush at the end. Each put only updates the
     * node in memory, and the saved messages are printed before the flush; a failed flush is
     * reported only through the logger.
     */
    public static void saveTabZeroPreferences() {
        //Tab 0 persistent content
        Object selectedPattern = AstroPixelProcessor.cfaPatternComboBox.getSelectedItem();
        Object selectedAlgorithm = AstroPixelProcessor.demosaicComboBox.getSelectedItem();

        //Bayer pattern
        if (selectedPattern instanceof String) {
            // The CFA pattern and demosaic algorithm are stored as item text. instanceof is false
            // for null, so a selection that is not a String, including no selection, leaves the
            // stored value as it was.
            try {
                tab0Node.put("cfa.pattern", (String) selectedPattern);
                ConsolePanel.writeLine(logPrefix + " the bayer pattern: " + (String) selectedPattern + " is " +
                        "saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException e) {
                ConsolePanel.writeLine(logPrefix + " we could NOT save the bayer pattern: " + (String) selectedPattern +
                        " for a next Astro Pixel Processor session.");
            }
        }

        //Demosaic algorithm
        if (selectedAlgorithm instanceof String) {
            try {
                tab0Node.put("demosaic.algorithm", (String) selectedAlgorithm);
                ConsolePanel.writeLine(logPrefix + " the demosaic algorithm: " + (String) selectedAlgorithm + " is " +
                        "saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException e) {
                ConsolePanel.writeLine(logPrefix + " we could NOT save the demosaic algorithm: " + (String) selectedAlgorithm +
                        " for a next Astro Pixel Processor session.");
            }
        }

        //Check Boxes
        try {
            // Check box states are stored as booleans; loadPreferences2 reads them back with false
            // as the default.
            tab0Node.putBoolean("force.cfa.patternactive", AstroPixelProcessor.forceCfaBox.isSelected());
            ConsolePanel.writeLine(logPrefix + " the force CFA selection: " + AstroPixelProcessor.forceCfaBox.isSelected() +
                    " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the force CFA selection: " +
                    AstroPixelProcessor.forceCfaBox.isSelected() + " for a next Astro Pixel Processor session.");
        }

        try {
            tab0Node.putBoolean("use.camera.white.balanceactive", AstroPixelProcessor.cameraWhiteBalanceBox.isSelected());
            ConsolePanel.writeLine(logPrefix + " the camera white balance selection: " + AstroPixelProcessor.cameraWhiteBalanceBox.isSelected() +
                    " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the camera white balance selection: " +
                    AstroPixelProcessor.cameraWhiteBalanceBox.isSelected() + " for a next Astro Pixel Processor session.");
        }

        try {
            tab0Node.putBoolean("use.camera.color.matrixactive", AstroPixelProcessor.cameraColorMatrixBox.isSelected());
            ConsolePanel.writeLine(logPrefix + " the camera color matrix selection: " + AstroPixelProcessor.cameraColorMatrixBox.isSelected() +
                    " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the camera color matrix selection: " +
                    AstroPixelProcessor.cameraColorMatrixBox.isSelected() + " for a next Astro Pixel Processor session.");
        }

        //Multiplier values
        try {
            // The slider values are stored as ints; getValue is called again for each log line, so
            // the line shows the value at that moment.
            tab0Node.putInt("rgb.multipliers.red", RgbSliderPanel.getRedSlider().getValue());
            ConsolePanel.writeLine(logPrefix + " the red multiplier value: " + RgbSliderPanel.getRedSlider().getValue() +
                    " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the red multiplier value: " +
                    RgbSliderPanel.getRedSlider().getValue() + " for a next Astro Pixel Processor session.");
        }

        try {
            tab0Node.putInt("rgb.multipliers.green", RgbSliderPanel.getGreenSlider().getValue());
            ConsolePanel.writeLine(logPrefix + " the green multiplier value: " + RgbSliderPanel.getGreenSlider().getValue() +
                    " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the green multiplier value: " +
                   RgbSliderPanel.getGreenSlider().getValue() + " for a next Astro Pixel Processor session.");
        }

        try {
            tab0Node.putInt("rgb.multipliers.blue", RgbSliderPanel.getBlueSlider().getValue());
            ConsolePanel.writeLine(logPrefix + " the blue multiplier value: " + RgbSliderPanel.getBlueSlider().getValue() +
                    " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the blue multiplier value: " +
                    RgbSliderPanel.getBlueSlider().getValue() + " for a next Astro Pixel Processor session.");
        }

        //Flush the tab0Node values
        try {
            // One flush writes every tab 0 change made above.
            tab0Node.flush();
        } catch (BackingStoreException e) {
            logger.warning("There was an issue with saving the preferences to disk, flush() method for TabZero" + e);
        }
    }
    public static void saveTabOnePreferences() {
        //Check Boxes
        try {
            // Stores the tab 1 check boxes and sort controls in tab1Prefs, with one flush at the
            // end.
            tab1Prefs.putBoolean("multi.channel.processingactive", AstroPixelProcessor.multiChannelCheckBox.isSelected());
            ConsolePanel.writeLine(logPrefix + " the multi channel selection: " + AstroPixelProcessor.multiChannelCheckBox.isSelected() +
                    " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the multi channel selection: " +
                    AstroPixelProcessor.multiChannelCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
        }

        try {
            tab1Prefs.putBoolean("multi.session.processingactive", AstroPixelProcessor.multiSessionCheckBox.isSelected());
            ConsolePanel.writeLine(logPrefix + " the multi session selection: " + AstroPixelProcessor.multiSessionCheckBox.isSelected() +
                    " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the multi session selection: " +
                    AstroPixelProcessor.multiSessionCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
        }

        try {
            tab1Prefs.putBoolean("auto.detect.mastersactive", AstroPixelProcessor.autoDetectMastersBox.isSelected());
            ConsolePanel.writeLine(logPrefix + " the autodetect masters selection: " + AstroPixelProcessor.autoDetectMastersBox.isSelected() +
                    " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the autodetect masters selection: " +
                    AstroPixelProcessor.autoDetectMastersBox.isSelected() + " for a next Astro Pixel Processor session.");
        }

        //Sort section buttons
        try {
            tab1Prefs.putBoolean("sort.frames.buttonactive", AstroPixelProcessor.sortFramesButton.isSelected());
            ConsolePanel.writeLine(logPrefix + " the sorting frames selection: " + AstroPixelProcessor.sortFramesButton.isSelected() +
                    " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the sorting frames selection: " +
                    AstroPixelProcessor.sortFramesButton.isSelected() + " for a next Astro Pixel Processor session.");
        }

        try {
            // The sort box is stored by its selected index directly, not through findIndex, and
            // loadPreferences2 hands it back unchanged.
            tab1Prefs.putInt("sort.combobox.index", AstroPixelProcessor.sortColumnComboBox.getSelectedIndex());
            ConsolePanel.writeLine(logPrefix + " the sort combobox index: " + AstroPixelProcessor.sortColumnComboBox.getSelectedIndex() +
                    " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the sort combobox index: " +
                    AstroPixelProcessor.sortColumnComboBox.getSelectedIndex() + " for a next Astro Pixel Processor session.");
        }

        //Flush the tab1Prefs values
        try {
            tab1Prefs.flush();
        } catch (BackingStoreException e) {
            logger.warning("There was an issue with saving the preferences to disk, flush() method for TabOne" + e);
        }
    }

	private static Boolean stateFlag;

	public static void saveSettings() {
		// Stores the tab 2 calibration controls in tab2Node. All selected items are read first;
		// each combo box is stored as the position findIndex returns for its item, guarded by a
		// type check: String, Float for the master kappas, Double for the pixel and column kappas,
		// Integer for the cold pixel percentage. A selection of another type, or none, keeps the
		// earlier stored index. The variable o holds the item being stored, so the catch can name
		// it.
		Object o;
		Object oGenerateBiasMaster = AstroPixelProcessor.biasIntegrationComboBox.getSelectedItem();
		Object oBiasPixelRejection = AstroPixelProcessor.biasRejectionComboBox.getSelectedItem();
		Object oBiasKappaLow = AstroPixelProcessor.biasKappaLowComboBox.getSelectedItem();
		Object oBiasKappaHigh = AstroPixelProcessor.biasKappaHighComboBox.getSelectedItem();
		Object oGenerateDarkFlatMaster = AstroPixelProcessor.darkFlatIntegrationComboBox.getSelectedItem();
		Object oDarkFlatPixelRejection = AstroPixelProcessor.darkFlatRejectionComboBox.getSelectedItem();
		Object oDarkFlatKappaLow = AstroPixelProcessor.darkFlatKappaLowComboBox.getSelectedItem();
		Object oDarkFlatKappaHigh = AstroPixelProcessor.darkFlatKappaHighComboBox.getSelectedItem();
		Object oGenerateDarkMaster = AstroPixelProcessor.darkIntegrationComboBox.getSelectedItem();
		Object oDarkPixelRejection = AstroPixelProcessor.darkRejectionComboBox.getSelectedItem();
		Object oDarkKappaLow = AstroPixelProcessor.darkKappaLowComboBox.getSelectedItem();
		Object oDarkKappaHigh = AstroPixelProcessor.darkKappaHighComboBox.getSelectedItem();
		Object oGenerateFlatMaster = AstroPixelProcessor.flatIntegrationComboBox.getSelectedItem();
		Object oFlatPixelRejection = AstroPixelProcessor.flatRejectionComboBox.getSelectedItem();
		Object oFlatKappaLow = AstroPixelProcessor.flatKappaLowComboBox.getSelectedItem();
		Object oFlatKappaHigh = AstroPixelProcessor.flatKappaHighComboBox.getSelectedItem();
		Object oFlatNormalize = AstroPixelProcessor.flatNormalizationMethodComboBox.getSelectedItem();
		Object oCreateFlatBPM = AstroPixelProcessor.createBpmCombo.getSelectedItem();
		Object oGenerateFlatBlur = AstroPixelProcessor.flatBlurComboBox.getSelectedItem();

		Object oCosmeticCorrectionBadPixelMapHotPixelKappa = AstroPixelProcessor.hotPixelKappaComboBox.getSelectedItem();
		Object oCosmeticCorrectionBadPixelMapColdPixelPercentage = AstroPixelProcessor.coldPixelPercentComboBox.getSelectedItem();
		Object oCosmeticCorrectionHotPixelKappa = AstroPixelProcessor.hotPixelCorrectionKappaComboBox.getSelectedItem();
		Object oCosmeticCorrectionColdColumnKappa = AstroPixelProcessor.coldColumnKappaComboBox.getSelectedItem();
		Object oCosmeticCorrectionHotColumnKappa = AstroPixelProcessor.hotColumnKappaComboBox.getSelectedItem();

		// generateBiasMaster
		if (oGenerateBiasMaster instanceof String) {
			// instanceof is false for null, so a box with no selection is skipped. findIndex maps
			// the item back to its position, and that position is what loadPreferences2 later
			// restores.
			o = oGenerateBiasMaster;
			try {
				tab2Node.putInt("masterbias.integrate.index",
						ComboBoxTools.findIndex(AstroPixelProcessor.biasIntegrationComboBox, (String) o));
				ConsolePanel.writeLine(logPrefix + " the masterbias integrate method: " + (String) o + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the masterbias integrate method: " + (String) o + " for a next Astro Pixel Processor session.");
			}
		}

		// biasPixelRejection
		if (oBiasPixelRejection instanceof String) {
			o = oBiasPixelRejection;
			try {
				tab2Node.putInt("masterbias.outlierrejection.index",
						ComboBoxTools.findIndex(AstroPixelProcessor.biasRejectionComboBox, (String) o));
				ConsolePanel.writeLine(logPrefix + " the bias pixel rejection value: " + (String) o + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the bias pixel rejection value: " + (String) o + " for a next Astro Pixel Processor session.");
			}
		}

		// biasKappaLow
		if (oBiasKappaLow instanceof Float) {
			// Kappa items are Float in the bias, dark flat, dark and flat boxes; loadSavedDefaults
			// searches them with 6.0f and 3.0f.
			o = oBiasKappaLow;
			try {
				tab2Node.putInt("masterbias.kappalow.index",
						ComboBoxTools.findIndex(AstroPixelProcessor.biasKappaLowComboBox, (Float) o));
				ConsolePanel.writeLine(logPrefix + " the bias sigma clip kappa low value: " + (Float) o + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the bias sigma clip kappa low value: " + (Float) o + " for a next Astro Pixel Processor session.");
			}
		}

		// biasKappaHigh
		if (oBiasKappaHigh instanceof Float) {
			o = oBiasKappaHigh;
			try {
				tab2Node.putInt("masterbias.kappahigh.index",
						ComboBoxTools.findIndex(AstroPixelProcessor.biasKappaHighComboBox, (Float) o));
				ConsolePanel.writeLine(logPrefix + " the bias sigma clip kappa high value: " + (Float) o + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the bias sigma clip kappa high value: " + (Float) o + " for a next Astro Pixel Processor session.");
			}
		}

		// generateDarkFlatMaster
		if (oGenerateDarkFlatMaster instanceof String) {
			// Dark flat settings follow the same pattern, with the same keys that loadPreferences2
			// reads into the masterDarkFlat* fields.
			o = oGenerateDarkFlatMaster;
			try {
				tab2Node.putInt("masterdarkflat.integrate.index",
						ComboBoxTools.findIndex(AstroPixelProcessor.darkFlatIntegrationComboBox, (String) o));
				ConsolePanel.writeLine(logPrefix + " the master dark flat method: " + (String) o + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the master dark flat method: " + (String) o + " for a next Astro Pixel Processor session.");
			}
		}

		// darkFlatPixelRejection
		if (oDarkFlatPixelRejection instanceof String) {
			o = oDarkFlatPixelRejection;
			try {
				tab2Node.putInt("masterdarkflat.outlierrejection.index",
						ComboBoxTools.findIndex(AstroPixelProcessor.darkFlatRejectionComboBox, (String) o));
				ConsolePanel.writeLine(logPrefix + " the dark flat pixel rejection method: " + (String) o + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the dark flat pixel rejection method: " + (String) o + " for a next Astro Pixel Processor session.");
			}
		}

		// darkFlatKappaLow
		if (oDarkFlatKappaLow instanceof Float) {
			o = oDarkFlatKappaLow;
			try {
				tab2Node.putInt("masterdarkflat.kappalow.index",
						ComboBoxTools.findIndex(AstroPixelProcessor.darkFlatKappaLowComboBox, (Float) o));
				ConsolePanel.writeLine(logPrefix + " the dark flat sigma clip kappa low value: " + (Float) o + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the dark flat sigma clip kappa low value: " + (Float) o + " for a next Astro Pixel Processor session.");
			}
		}

		// darkFlatKappaHigh
		if (oDarkFlatKappaHigh instanceof Float) {
			o = oDarkFlatKappaHigh;
			try {
				tab2Node.putInt("masterdarkflat.kappahigh.index",
						ComboBoxTools.findIndex(AstroPixelProcessor.darkFlatKappaHighComboBox, (Float) o));
				ConsolePanel.writeLine(logPrefix + " the dark flat sigma clip kappa high value: " + (Float) o + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the dark flat sigma clip kappa high value: " + (Float) o + " for a next Astro Pixel Processor session.");
			}
		}
		// generateDarkMaster
		if (oGenerateDarkMaster instanceof String) {
			// Master dark settings, stored under the masterdark keys.
			o = oGenerateDarkMaster;
			try {
				tab2Node.putInt("masterdark.integrate.index",
						ComboBoxTools.findIndex(AstroPixelProcessor.darkIntegrationComboBox, (String) o));
				ConsolePanel.writeLine(logPrefix + " the master dark method: " + (String) o + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the master dark method: " + (String) o + " for a next Astro Pixel Processor session.");
			}
		}

		// darkPixelRejection
		if (oDarkPixelRejection instanceof String) {
			o = oDarkPixelRejection;
			try {
				tab2Node.putInt("masterdark.outlierrejection.index",
						ComboBoxTools.findIndex(AstroPixelProcessor.darkRejectionComboBox, (String) o));
				ConsolePanel.writeLine(logPrefix + " the dark pixel rejection method: " + (String) o + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the dark pixel rejection method: " + (String) o + " for a next Astro Pixel Processor session.");
			}
		}

		// darkKappaLow
		if (oDarkKappaLow instanceof Float) {
			o = oDarkKappaLow;
			try {
				tab2Node.putInt("masterdark.kappalow.index",
						ComboBoxTools.findIndex(AstroPixelProcessor.darkKappaLowComboBox, (Float) o));
				// From here several log lines print the Object rather than the cast value; string
				// concatenation gives the same text either way.
				ConsolePanel.writeLine(logPrefix + " the dark sigmaclip kappaLow value: " + oDarkKappaLow + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the dark sigmaclip kappaLow value: " + oDarkKappaLow + " for a next Astro Pixel Processor session.");
			}
		}

		// darkKappaHigh
		if (oDarkKappaHigh instanceof Float) {
			o = oDarkKappaHigh;
			try {
				tab2Node.putInt("masterdark.kappahigh.index",
						ComboBoxTools.findIndex(AstroPixelProcessor.darkKappaHighComboBox, (Float) o));
				ConsolePanel.writeLine(logPrefix + " the dark sigmaclip kappa high value: " + oDarkKappaHigh + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save dark sigmaclip kappa high value: " + oDarkKappaHigh + " for a next Astro Pixel Processor session.");
			}
		}

		// generateFlatMaster
		if (oGenerateFlatMaster instanceof String) {
			// Master flat settings, including normalization and blur further down.
			o = oGenerateFlatMaster;
			try {
				tab2Node.putInt("masterflat.integrate.index",
						ComboBoxTools.findIndex(AstroPixelProcessor.flatIntegrationComboBox, (String) o));
				ConsolePanel.writeLine(logPrefix + " the masterFlatMethod: " + oGenerateFlatMaster + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the masterFlatMethod: " + oGenerateFlatMaster + " for a next Astro Pixel Processor session.");
			}
		}

		// flatPixelRejection
		if (oFlatPixelRejection instanceof String) {
			o = oFlatPixelRejection;
			try {
				tab2Node.putInt("masterflat.outlierrejection.index",
						ComboBoxTools.findIndex(AstroPixelProcessor.flatRejectionComboBox, (String) o));
				ConsolePanel.writeLine(logPrefix + " the flatPixelRejection: " + oFlatPixelRejection + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the flatPixelRejection: " + oFlatPixelRejection + " for a next Astro Pixel Processor session.");
			}
		}
		// flatKappaLow
		if (oFlatKappaLow instanceof Float) {
			o = oFlatKappaLow;
			try {
				tab2Node.putInt("masterflat.kappalow.index",
						ComboBoxTools.findIndex(AstroPixelProcessor.flatKappaLowComboBox, (Float) o));
				ConsolePanel.writeLine(logPrefix + " the flatSigmaClipKappaLow: " + oFlatKappaLow + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the flatSigmaClipKappaLow: " + oFlatKappaLow + " for a next Astro Pixel Processor session.");
			}
		}

		// flatKappaHigh
		if (oFlatKappaHigh instanceof Float) {
			o = oFlatKappaHigh;
			try {
				tab2Node.putInt("masterflat.kappahigh.index",
						ComboBoxTools.findIndex(AstroPixelProcessor.flatKappaHighComboBox, (Float) o));
				ConsolePanel.writeLine(logPrefix + " the flatSigmaClipKappaHigh: " + oFlatKappaHigh + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the flatSigmaClipKappaHigh: " + oFlatKappaHigh + " for a next Astro Pixel Processor session.");
			}
		}

		// flatNormalize
		if (oFlatNormalize instanceof String) {
			o = oFlatNormalize;
			try {
				tab2Node.putInt("masterflat.normalize.index",
						ComboBoxTools.findIndex(AstroPixelProcessor.flatNormalizationMethodComboBox, (String) o));
				ConsolePanel.writeLine(logPrefix + " the normalizeFlats: " + oFlatNormalize + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the normalizeFlats: " + oFlatNormalize + " for a next Astro Pixel Processor session.");
			}
		}

		// createFlatBPM
		if (oCreateFlatBPM instanceof String) {
			o = oCreateFlatBPM;
			try {
				// The create BPM setting uses the shared badPixelMapCreateBpmIndex key field;
				// loadPreferences2 reads it with the fixed index 2 as default.
				tab2Node.putInt(badPixelMapCreateBpmIndex,
						ComboBoxTools.findIndex(AstroPixelProcessor.createBpmCombo, (String) o));
				ConsolePanel.writeLine(logPrefix + " the createBPM: " + oCreateFlatBPM + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the createBPM: " + oCreateFlatBPM + " for a next Astro Pixel Processor session.");
			}
		}

		// generateFlatBlur
		if (oGenerateFlatBlur instanceof String) {
			o = oGenerateFlatBlur;
			try {
				tab2Node.putInt("masterflat.blur.index",
						ComboBoxTools.findIndex(AstroPixelProcessor.flatBlurComboBox, (String) o));
				ConsolePanel.writeLine(logPrefix + " the blurFlat: " + oGenerateFlatBlur + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the blurFlat: " + oGenerateFlatBlur + " for a next Astro Pixel Processor session.");
			}
		}

		// bad pixel map - hot pixel kappa and cold pixel percentage
		if (oCosmeticCorrectionBadPixelMapHotPixelKappa instanceof Double) {
			// The bad pixel map hot pixel kappa box holds Double items; its load default is the
			// Double 3.0 position or 29.
			o = oCosmeticCorrectionBadPixelMapHotPixelKappa;
			try {
				tab2Node.putInt(badPixelMapHotPixKappaIndex,
						ComboBoxTools.findIndex(AstroPixelProcessor.hotPixelKappaComboBox, (Double) o));
				ConsolePanel.writeLine(logPrefix + " the hotPixelKappa: " + oCosmeticCorrectionBadPixelMapHotPixelKappa + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the hotPixelKappa: " + oCosmeticCorrectionBadPixelMapHotPixelKappa + " for a next Astro Pixel Processor session.");
			}
		}
		if (oCosmeticCorrectionBadPixelMapColdPixelPercentage instanceof Integer) {
			// The cold pixel percentage box holds Integer items; its load default is the Integer
			// 10 position or 9.
			o = oCosmeticCorrectionBadPixelMapColdPixelPercentage;
			try {
				tab2Node.putInt(badPixelMapColdPixPercIndex,
						ComboBoxTools.findIndex(AstroPixelProcessor.coldPixelPercentComboBox, (Integer) o));
				ConsolePanel.writeLine(logPrefix + " the coldPixelPercentage: " + oCosmeticCorrectionBadPixelMapColdPixelPercentage + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the coldPixelPercentage: " + oCosmeticCorrectionBadPixelMapColdPixelPercentage + " for a next Astro Pixel Processor session.");
			}
		}

		// Cosmetic Correction
		if (oCosmeticCorrectionHotPixelKappa instanceof Double) {
			// The cosmetic correction kappa boxes hold Double items and use key fields shared with
			// loadPreferences2.
			o = oCosmeticCorrectionHotPixelKappa;
			try {
				tab2Node.putInt(cosmeticCorrectionHotPixKappaIndex,
						ComboBoxTools.findIndex(AstroPixelProcessor.hotPixelCorrectionKappaComboBox, (Double) o));
				ConsolePanel.writeLine(logPrefix + " the cosmeticCorrectionHotPixelKappa: " + oCosmeticCorrectionHotPixelKappa + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the cosmeticCorrectionHotPixelKappa: " + oCosmeticCorrectionHotPixelKappa + " for a next Astro Pixel Processor session.");
			}
		}

		if (oCosmeticCorrectionColdColumnKappa instanceof Double) {
			o = oCosmeticCorrectionColdColumnKappa;
			try {
				tab2Node.putInt(coldColKappaIndexKey,
						ComboBoxTools.findIndex(AstroPixelProcessor.coldColumnKappaComboBox, (Double) o));
				ConsolePanel.writeLine(logPrefix + " the cosmeticCorrectionColdColumnKappa: " + oCosmeticCorrectionColdColumnKappa + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the cosmeticCorrectionColdColumnKappa: " + oCosmeticCorrectionColdColumnKappa + " for a next Astro Pixel Processor session.");
			}
		}

		if (oCosmeticCorrectionHotColumnKappa instanceof Double) {
			o = oCosmeticCorrectionHotColumnKappa;
			try {
				tab2Node.putInt(cosmeticCorrectionHotColKappaIndex,
						ComboBoxTools.findIndex(AstroPixelProcessor.hotColumnKappaComboBox, (Double) o));
				ConsolePanel.writeLine(logPrefix + " the cosmeticCorrectionHotColumnKappa: " + oCosmeticCorrectionHotColumnKappa + " is saved for a next Astro Pixel Processor session.");
			} catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ex1) {
				ConsolePanel.writeLine(logPrefix + " we could NOT save the cosmeticCorrectionHotColumnKappa: " + oCosmeticCorrectionHotColumnKappa + " for a next Astro Pixel Processor session.");
			}
		}

		// save the checkboxes
		try {
			// The check box states are stored without a type check; each put sits in its own try,
			// so one failure does not stop the rest.
			tab2Node.putBoolean("master.bias.rejectionmapactive", AstroPixelProcessor.biasRejectionMapCheckBox.isSelected());
			ConsolePanel.writeLine(logPrefix + " the bias rejection checkbox value: " + AstroPixelProcessor.biasRejectionMapCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
		} catch (IllegalStateException | IllegalArgumentException ex1) {
			ConsolePanel.writeLine(logPrefix + " we could NOT save the bias rejection checkbox value: " + AstroPixelProcessor.biasRejectionMapCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
		}

		try {
			tab2Node.putBoolean("master.darkflat.rejectionmapactive", AstroPixelProcessor.darkFlatRejectionMapCheckBox.isSelected());
			ConsolePanel.writeLine(logPrefix + " the darkflat rejection checkbox value: " + AstroPixelProcessor.darkFlatRejectionMapCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
		} catch (IllegalStateException | IllegalArgumentException ex1) {
			ConsolePanel.writeLine(logPrefix + " we could NOT save the darkflat rejection checkbox value: " + AstroPixelProcessor.darkFlatRejectionMapCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
		}

		try {
			tab2Node.putBoolean("master.dark.rejectionmapactive", AstroPixelProcessor.darkRejectionMapCheckBox.isSelected());
			ConsolePanel.writeLine(logPrefix + " the dark rejection checkbox value: " + AstroPixelProcessor.darkRejectionMapCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
		} catch (IllegalStateException | IllegalArgumentException ex1) {
			ConsolePanel.writeLine(logPrefix + " we could NOT save the dark rejection checkbox value: " + AstroPixelProcessor.darkRejectionMapCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
		}

		try {
			tab2Node.putBoolean("master.flat.rejectionmapactive", AstroPixelProcessor.flatRejectionMapCheckBox.isSelected());
			ConsolePanel.writeLine(logPrefix + " the flat rejection checkbox value: " + AstroPixelProcessor.flatRejectionMapCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
		} catch (IllegalStateException | IllegalArgumentException ex1) {
			ConsolePanel.writeLine(logPrefix + " we could NOT save the flat rejection checkbox value: " + AstroPixelProcessor.flatRejectionMapCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
		}

		try {
			// The cosmetic repair flags use key fields shared with loadPreferences2.
			tab2Node.putBoolean(hotPixActiveKey, AstroPixelProcessor.cosmeticHotPixelCheckBox.isSelected());
			ConsolePanel.writeLine(logPrefix + " the cosmetic correction hotpixel kappa checkbox value: " + AstroPixelProcessor.cosmeticHotPixelCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
		} catch (IllegalStateException | IllegalArgumentException ex1) {
			ConsolePanel.writeLine(logPrefix + " we could NOT save the cosmetic correction hotpixel kappa checkbox value: " + AstroPixelProcessor.cosmeticHotPixelCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
		}

		try {
			tab2Node.putBoolean(coldColKappaActiveKey, AstroPixelProcessor.cosmeticColdColumnCheckBox.isSelected());
			ConsolePanel.writeLine(logPrefix + " the cosmetic correction coldcolumn kappa checkbox value: " + AstroPixelProcessor.cosmeticColdColumnCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
		} catch (IllegalStateException | IllegalArgumentException ex1) {
			ConsolePanel.writeLine(logPrefix + " we could NOT save the cosmetic correction coldcolumn kappa checkbox value: " + AstroPixelProcessor.cosmeticColdColumnCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
		}

		try {
			tab2Node.putBoolean(cosmeticCorrectionHotColKappaActive, AstroPixelProcessor.cosmeticHotColumnCheckBox.isSelected());
			ConsolePanel.writeLine(logPrefix + " the cosmetic correction hotcolumn kappa checkbox value: " + AstroPixelProcessor.cosmeticHotColumnCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
		} catch (IllegalStateException | IllegalArgumentException ex1) {
			ConsolePanel.writeLine(logPrefix + " we could NOT save the cosmetic correction hotcolumn kappa checkbox value: " + AstroPixelProcessor.cosmeticHotColumnCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
		}

		try {
			// The calibration check boxes that follow each map to one key field read by
			// loadPreferences2.
			tab2Node.putBoolean(create32BitMastersActive, AstroPixelProcessor.create32BitMastersCheckBox.isSelected());
			ConsolePanel.writeLine(logPrefix + " the create 32 bits masters checkbox value: " + AstroPixelProcessor.create32BitMastersCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
		} catch (IllegalStateException | IllegalArgumentException ex1) {
			ConsolePanel.writeLine(logPrefix + " we could NOT save the create 32 bits masters checkbox value: " + AstroPixelProcessor.create32BitMastersCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
		}

		try {
			tab2Node.putBoolean(separateDarksActive, AstroPixelProcessor.separateDarksCheckBox.isSelected());
			ConsolePanel.writeLine(logPrefix + " the separate darks on exp time checkbox value: " + AstroPixelProcessor.separateDarksCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
		} catch (IllegalStateException | IllegalArgumentException ex1) {
			ConsolePanel.writeLine(logPrefix + " we could NOT save the separate darks on exp time checkbox value: " + AstroPixelProcessor.separateDarksCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
		}

		try {
			tab2Node.putBoolean(separateDarksActive, AstroPixelProcessor.separateDarksCheckBox.isSelected());
			ConsolePanel.writeLine(logPrefix + " the separate darks on exp time checkbox value: " + AstroPixelProcessor.separateDarksCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
		} catch (IllegalStateException | IllegalArgumentException ex1) {
			ConsolePanel.writeLine(logPrefix + " we could NOT save the separate darks on exp time checkbox value: " + AstroPixelProcessor.separateDarksCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
		}

		try {
			tab2Node.putBoolean(createMasterBdfActive, AstroPixelProcessor.createMasterBdfCheckBox.isSelected());
			ConsolePanel.writeLine(logPrefix + " the create M, D, F checkbox value: " + AstroPixelProcessor.createMasterBdfCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
		} catch (IllegalStateException | IllegalArgumentException ex1) {
			ConsolePanel.writeLine(logPrefix + " we could NOT save the create M, D, F checkbox value: " + AstroPixelProcessor.createMasterBdfCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
		}

		try {
			tab2Node.putBoolean(scaleMasterDarkActive, AstroPixelProcessor.scaleDarkCheckBox.isSelected());
			ConsolePanel.writeLine(logPrefix + " the scale dark checkbox value: " + AstroPixelProcessor.scaleDarkCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
		} catch (IllegalStateException | IllegalArgumentException ex1) {
			ConsolePanel.writeLine(logPrefix + " we could NOT save the scale dark checkbox value: " + AstroPixelProcessor.scaleDarkCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
		}

		try {
			tab2Node.putBoolean(scaleMasterDarkFlatActive, AstroPixelProcessor.scaleDarkFlatCheckBox.isSelected());
			ConsolePanel.writeLine(logPrefix + " the scale darkflat checkbox value: " + AstroPixelProcessor.scaleDarkFlatCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
		} catch (IllegalStateException | IllegalArgumentException ex1) {
			ConsolePanel.writeLine(logPrefix + " we could NOT save the scale darkflat checkbox value: " + AstroPixelProcessor.scaleDarkFlatCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
		}

		try {
			tab2Node.putBoolean(adaptivePedestalActive, AstroPixelProcessor.adaptivePedestalCheckBox.isSelected());
			ConsolePanel.writeLine(logPrefix + " the adaptive pedestal checkbox value: " + AstroPixelProcessor.adaptivePedestalCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
		} catch (IllegalStateException | IllegalArgumentException ex1) {
			ConsolePanel.writeLine(logPrefix + " we could NOT save the adaptive pedestal checkbox value: " + AstroPixelProcessor.adaptivePedestalCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
		}

		try {
			tab2Node.putBoolean(alignChannelsActive, AstroPixelProcessor.alignChannelsCheckBox.isSelected());
			ConsolePanel.writeLine(logPrefix + " the align channels checkbox value: " + AstroPixelProcessor.alignChannelsCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
		} catch (IllegalStateException | IllegalArgumentException ex1) {
			ConsolePanel.writeLine(logPrefix + " we could NOT save the align channels checkbox value: " + AstroPixelProcessor.alignChannelsCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
		}

		try {
			tab2Node.putBoolean(splitChannelsActive, AstroPixelProcessor.splitChannelsCheckBox.isSelected());
			ConsolePanel.writeLine(logPrefix + " the split channels checkbox value: " + AstroPixelProcessor.splitChannelsCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
		} catch (IllegalStateException | IllegalArgumentException ex1) {
			ConsolePanel.writeLine(logPrefix + " we could NOT save the split channels checkbox value: " + AstroPixelProcessor.splitChannelsCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
		}

		try {
			tab2Node.putBoolean(removeLightPollutionActive, AstroPixelProcessor.removeLightPollutionCheckBox.isSelected());
			ConsolePanel.writeLine(logPrefix + " the remove lightpollution checkbox value: " + AstroPixelProcessor.removeLightPollutionCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
		} catch (IllegalStateException | IllegalArgumentException ex1) {
			ConsolePanel.writeLine(logPrefix + " we could NOT save the remove lightpollution checkbox value: " + AstroPixelProcessor.removeLightPollutionCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
		}

		try {
			// The demosaic check box is stored in tab2Node, together with the other calibration
			// flags.
			tab2Node.putBoolean(demosaicBayerXTransCfaActive, AstroPixelProcessor.demosaicCheckBox.isSelected());
			ConsolePanel.writeLine(logPrefix + " the demosaic checkbox value: " + AstroPixelProcessor.demosaicCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
		} catch (IllegalStateException | IllegalArgumentException ex1) {
			ConsolePanel.writeLine(logPrefix + " we could NOT save the demosaic checkbox value: " + AstroPixelProcessor.demosaicCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
		}

		try {
			tab2Node.putBoolean(calibrationWarningsActive, AstroPixelProcessor.calibrationWarningsCheckBox.isSelected());
			ConsolePanel.writeLine(logPrefix + " the calibration warning checkbox value: " + AstroPixelProcessor.calibrationWarningsCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
		} catch (IllegalStateException | IllegalArgumentException ex1) {
			ConsolePanel.writeLine(logPrefix + " we could NOT save the calibration warning checkbox value: " + AstroPixelProcessor.calibrationWarningsCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
		}

		// write to disk
		try {
			// A single flush writes every tab 2 change made above; if it fails only the logger
			// reports it, after the console has already listed each setting as saved.
			tab2Node.flush();
		} catch (BackingStoreException e) {
			logger.warning("There was an issue with saving the preferences to disk, flush() method for TabTwo" + e);
		}
	}

	


	/**
	 * Stores the tab 3 star analysis controls in tab3Prefs: two check boxes, the lower limit area
	 * and maximum star target boxes as positions, both holding Integer items, and the automatic
	 * target check box, then one flush.
	 */
	public static void saveTabThree() {

        // Retrieve values from GUI components
        Object lowerLimitAreaSizeValue = AstroPixelProcessor.lowerLimitAreaSizeComboBox.getSelectedItem();
        Object maximumStarTargetValue = AstroPixelProcessor.maximumStarTargetComboBox.getSelectedItem();

        try {
            tab3Prefs.putBoolean(disableStarAnalysisActive, AstroPixelProcessor.skipStarAnalysisCheckBox.isSelected());
            ConsolePanel.writeLine(logPrefix + " the skip star analysis checkbox value: " + AstroPixelProcessor.skipStarAnalysisCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the skip star analysis checkbox value: " + AstroPixelProcessor.skipStarAnalysisCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
        }
        
        try {
            tab3Prefs.putBoolean(cosmicRayNoiseReducerActive, AstroPixelProcessor.cosmicRayReducerCheckBox.isSelected());
            ConsolePanel.writeLine(logPrefix + " the cosmic ray reducer checkbox value: " + AstroPixelProcessor.cosmicRayReducerCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException e) {
        	ConsolePanel.writeLine(logPrefix + " we could NOT save the cosmic ray reducer checkbox value: " + AstroPixelProcessor.cosmicRayReducerCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
        }

        // Check if the item is an Integer before casting
        if (lowerLimitAreaSizeValue instanceof Integer) {
            try {
            	// findIndex turns the Integer item back into its position; that index goes under
            	// lowerLimitAreaSizeIndex, which loadPreferences2 reads with 0 as the default.
            	int indexLowerLimitArea = ComboBoxTools.findIndex(AstroPixelProcessor.lowerLimitAreaSizeComboBox, (Integer) lowerLimitAreaSizeValue);
                tab3Prefs.putInt(lowerLimitAreaSizeIndex, indexLowerLimitArea);
                
                ConsolePanel.writeLine(logPrefix + " the lower limit areasize value: " + lowerLimitAreaSizeValue + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException e) {
            	ConsolePanel.writeLine(logPrefix + " we could NOT save the lower limit areasize value: " + lowerLimitAreaSizeValue + " for a next Astro Pixel Processor session.");
            }
        }

            try {
                tab3Prefs.putBoolean(automaticStarsTargetActive, AstroPixelProcessor.automaticStarsTargetCheckBox.isSelected());
                ConsolePanel.writeLine(logPrefix + " the automatic stars target checkbox value: " + AstroPixelProcessor.automaticStarsTargetCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException e) {
                ConsolePanel.writeLine(logPrefix + " we could NOT save the automatic stars target checkbox value: " + AstroPixelProcessor.automaticStarsTargetCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
            }
        

        // Check if the item is an Integer before casting
        if (maximumStarTargetValue instanceof Integer) {
            try {
            	// The maximum star target position goes under automaticStarNumberIndex; its load
            	// default is the fixed index 27.
            	int indexMaximumStarTarget = ComboBoxTools.findIndex(AstroPixelProcessor.maximumStarTargetComboBox, (Integer) maximumStarTargetValue);
            	
                tab3Prefs.putInt(automaticStarNumberIndex, indexMaximumStarTarget);
                
                ConsolePanel.writeLine(logPrefix + " the maximum star detection target value: " + maximumStarTargetValue + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException e) {
                ConsolePanel.writeLine(logPrefix + " we could NOT save the maximum star detection target value: " + maximumStarTargetValue + " for a next Astro Pixel Processor session.");
            }
        }
		try {
			// One flush writes all tab 3 changes; a failure is reported only through the logger.
			tab3Prefs.flush();
		} catch (BackingStoreException e) {
			logger.warning("There was an issue with saving the preferences to disk, flush() method for TabThree" + e);
		}
	}
	
	
	/**
	 * Stores the tab 4 registration controls in tab4Prefs. Five combo boxes are stored as
	 * positions: four hold String items and the registered frames scale holds Float items. Three
	 * check boxes are stored as booleans, and the node is flushed once at the end.
	 */
	public static void saveTabFour() {
        
        // Retrieve values from GUI components
        Object patternRecognitionDescriptorsValue = AstroPixelProcessor.descriptorComboBox.getSelectedItem();
        
        Object registrationModeValue = AstroPixelProcessor.registrationModeComboBox.getSelectedItem();
        Object registrationModelValue = AstroPixelProcessor.registrationModelComboBox.getSelectedItem();
        Object projectionMethodValue = AstroPixelProcessor.projectionComboBox.getSelectedItem();
        Object saveRegisteredFramesScaleValue = AstroPixelProcessor.registeredScaleComboBox.getSelectedItem();
        Object registerInterpolationMethodValue = AstroPixelProcessor.registeredInterpolationComboBox.getSelectedItem();
        
        
        try {
            tab4Prefs.putBoolean(disableRegistrationActive, AstroPixelProcessor.disableRegistrationCheckBox.isSelected());
            ConsolePanel.writeLine(logPrefix + " the disable registration checkbox value: " + AstroPixelProcessor.disableRegistrationCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the disable registration checkbox value: " + AstroPixelProcessor.disableRegistrationCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
        }
        
        
     // Check if the item is an String before casting
        if (patternRecognitionDescriptorsValue instanceof String) {
            try {
            	// The descriptor position is stored under patternRecognitionDescriptorsKey, read
            	// back with the automatic position as the default.
            	int indexPatternRecognitionDescriptors = ComboBoxTools.findIndex(AstroPixelProcessor.descriptorComboBox, (String) patternRecognitionDescriptorsValue);
            	
                tab4Prefs.putInt(patternRecognitionDescriptorsKey, indexPatternRecognitionDescriptors);
                
                ConsolePanel.writeLine(logPrefix + " the pattern recognition descriptors combobox index: " + patternRecognitionDescriptorsValue + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException e) {
                ConsolePanel.writeLine(logPrefix + " we could NOT save the pattern recognition descriptors combobox index: " + patternRecognitionDescriptorsValue + " for a next Astro Pixel Processor session.");
            }
        }
        
        try {
            tab4Prefs.putBoolean(useDynamicDistortionActive, AstroPixelProcessor.distortionCorrectionBox.isSelected());
            ConsolePanel.writeLine(logPrefix + " the use dynamic distortion checkbox value: " + AstroPixelProcessor.distortionCorrectionBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the use dynamic distortion checkbox value: " + AstroPixelProcessor.distortionCorrectionBox.isSelected() + " for a next Astro Pixel Processor session.");
        }
        
        
        
     // Check if the item is an String before casting
        if (registrationModeValue instanceof String) {
            try {
            	// Stored under registrationModeIndex2, the key field loadPreferences2 reads.
            	int indexregistrationMode = ComboBoxTools.findIndex(AstroPixelProcessor.registrationModeComboBox, (String) registrationModeValue);
            	
            	 tab4Prefs.putInt(registrationModeIndex2, indexregistrationMode);
                
                ConsolePanel.writeLine(logPrefix + " the registration mode combobox index: " + registrationModeValue + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException e) {
                ConsolePanel.writeLine(logPrefix + " we could NOT save the registration mode combobox index: " + registrationModeValue + " for a next Astro Pixel Processor session.");
            }
        }
        
        
     // Check if the item is an String before casting
        if (registrationModelValue instanceof String) {
            try {
            	int indexRegistrationModel = ComboBoxTools.findIndex(AstroPixelProcessor.registrationModelComboBox, (String) registrationModelValue);
            	
                tab4Prefs.putInt(registrationModelIndex2, indexRegistrationModel);
                
                ConsolePanel.writeLine(logPrefix + " the registration model combobox index: " + registrationModelValue + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException e) {
                ConsolePanel.writeLine(logPrefix + " we could NOT save the registration model combobox index: " + registrationModelValue + " for a next Astro Pixel Processor session.");
            }
        }
        
     // Check if the item is an String before casting
        if (projectionMethodValue instanceof String) {
            try {
            	// The projection box position is stored under projectionMethodIndex, the key field
            	// loadPreferences2 reads.
            	int indexProjectionMethod = ComboBoxTools.findIndex(AstroPixelProcessor.projectionComboBox, (String) projectionMethodValue);

                tab4Prefs.putInt(projectionMethodIndex, indexProjectionMethod);
                ConsolePanel.writeLine(logPrefix + " the projection method combobox index: " + projectionMethodValue + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException e) {
                ConsolePanel.writeLine(logPrefix + " we could NOT save the projection method combobox index: " + projectionMethodValue + " for a next Astro Pixel Processor session.");
            }
        }
        
     // Check if the item is an Float before casting
        if (saveRegisteredFramesScaleValue instanceof Float) {
            try {
            	// The scale box holds Float items, the same type loadSavedDefaults searches with
            	// 1.0f.
            	int indexSavedRegisteredFramesScale  = ComboBoxTools.findIndex(AstroPixelProcessor.registeredScaleComboBox, (Float) saveRegisteredFramesScaleValue);

                tab4Prefs.putInt(registeredFramesScaleIndex, indexSavedRegisteredFramesScale);
                
                ConsolePanel.writeLine(logPrefix + " the save registered frames scale combobox index: " + saveRegisteredFramesScaleValue + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException e) {
                ConsolePanel.writeLine(logPrefix + " we could NOT save the save registered frames scale combobox index: " + saveRegisteredFramesScaleValue + " for a next Astro Pixel Processor session.");
            }
        }
        
      // Check if the item is an String before casting
        if (registerInterpolationMethodValue instanceof String) {
            try {
            	// Stored under interpolationMethodIndex2, which loadPreferences2 reads with the
            	// lanczos-3 position as the default.
            	int indexSaveInterpolationMethod  = ComboBoxTools.findIndex(AstroPixelProcessor.registeredInterpolationComboBox, (String) registerInterpolationMethodValue);

                tab4Prefs.putInt(interpolationMethodIndex2, indexSaveInterpolationMethod);
                ConsolePanel.writeLine(logPrefix + " the save register interpolation method combobox index: " + registerInterpolationMethodValue + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException e) {
                ConsolePanel.writeLine(logPrefix + " we could NOT save the register interpolation method combobox index: " + registerInterpolationMethodValue + " for a next Astro Pixel Processor session.");
            }
        }
        
        try {
            tab4Prefs.putBoolean(noUnderOvershootActive, AstroPixelProcessor.registerNoUnderOvershootCheckBox.isSelected());
            ConsolePanel.writeLine(logPrefix + " the register no under/overshoot checkbox value: " + AstroPixelProcessor.registerNoUnderOvershootCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the register no under/overshoot checkbox value: " + AstroPixelProcessor.registerNoUnderOvershootCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
        }

		try {		
			// One flush writes all tab 4 changes.
			tab4Prefs.flush();
		} catch (BackingStoreException e) {
			logger.warning("There was an issue with saving the preferences to disk, flush() method for TabFour" + e);
		}
	}
	
	/**
	 * Stores the tab 5 normalization controls in tab5Node: three String combo boxes and the Float
	 * scale box as positions, three check boxes as booleans, then one flush.
	 */
	public static void saveTabFive() {
        // Retrieve values from GUI components
        Object normalizationModeValue = AstroPixelProcessor.normalizationModeComboBox.getSelectedItem();
        Object normalizationMethodValue = AstroPixelProcessor.normalizationMethodComboBox.getSelectedItem();
        Object normalizationScaleValue = AstroPixelProcessor.scaleMethodComboBox.getSelectedItem();
        Object saveNormalizedFramesScaleValue = AstroPixelProcessor.normalizedScaleComboBox.getSelectedItem();
        Object normalizationInterpolationMethodValue = AstroPixelProcessor.normalizedInterpolationComboBox.getSelectedItem();
        
        try {
            tab5Node.putBoolean(disableNormalizationActive, AstroPixelProcessor.disableNormalizationCheckBox.isSelected());
            ConsolePanel.writeLine(logPrefix + " the disable normalization checkbox value: " + AstroPixelProcessor.disableNormalizationCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the disable normalization checkbox value: " + AstroPixelProcessor.disableNormalizationCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
        }
        
     // Check if the item is an String before casting
        if (normalizationModeValue instanceof String) {
            try {
            	// Each position is found from the selected item and written under the *2 key
            	// fields that loadPreferences2 reads.
            	int indexNormalizationMode = ComboBoxTools.findIndex(AstroPixelProcessor.normalizationModeComboBox, (String) normalizationModeValue);
                tab5Node.putInt(normalizationModeIndex2, indexNormalizationMode);
                
                ConsolePanel.writeLine(logPrefix + " the normalization mode index: " + normalizationModeValue + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException e) {
                ConsolePanel.writeLine(logPrefix + " we could NOT save the normalization mode index: " + normalizationModeValue + " for a next Astro Pixel Processor session.");
            }
        }
        
     // Check if the item is an String before casting
        if (normalizationMethodValue instanceof String) {
            try {
            	int indexNormalizationMethod = ComboBoxTools.findIndex(AstroPixelProcessor.normalizationMethodComboBox, (String) normalizationMethodValue);
            	tab5Node.putInt(normalizationMethodIndex2, indexNormalizationMethod);
                
                ConsolePanel.writeLine(logPrefix + " the normalization method index: " + normalizationMethodValue + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException e) {
                ConsolePanel.writeLine(logPrefix + " we could NOT save the normalization method index: " + normalizationMethodValue + " for a next Astro Pixel Processor session.");
            }
        }
        
        // Check if the item is an String before casting
        if (normalizationScaleValue instanceof String) {
            try {
            	int indexNormalizationScale = ComboBoxTools.findIndex(AstroPixelProcessor.scaleMethodComboBox, (String) normalizationScaleValue);

                tab5Node.putInt(normalizationScaleIndex2, indexNormalizationScale);
                
                ConsolePanel.writeLine(logPrefix + " the normalization scale index: " + normalizationScaleValue + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException e) {
                ConsolePanel.writeLine(logPrefix + " we could NOT save the normalization scale index: " + normalizationScaleValue + " for a next Astro Pixel Processor session.");
            }
        }
        
        try {
            tab5Node.putBoolean(neutralizeBackgroundActive, AstroPixelProcessor.neutralizeBackgroundCheckBox.isSelected());
            ConsolePanel.writeLine(logPrefix + " the neutralize background checkbox value: " + AstroPixelProcessor.neutralizeBackgroundCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the neutralize background checkbox value: " + AstroPixelProcessor.neutralizeBackgroundCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
        }
        
     // Check if the item is an Float before casting
        if (saveNormalizedFramesScaleValue instanceof Float) {
            try {
            	// The normalized scale box holds Float items; its load default is the 1.0f
            	// position or 9.
            	int indexSaveNormalizedFramesScale  = ComboBoxTools.findIndex(AstroPixelProcessor.normalizedScaleComboBox, (Float) saveNormalizedFramesScaleValue);

                tab5Node.putInt(saveNormalizedFramesScaleIndex, indexSaveNormalizedFramesScale);
                
                ConsolePanel.writeLine(logPrefix + " the save normalized frames scale index: " + saveNormalizedFramesScaleValue + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException e) {
                ConsolePanel.writeLine(logPrefix + " we could NOT save the normalized frames scale index: " + saveNormalizedFramesScaleValue + " for a next Astro Pixel Processor session.");
            }
        }
        
     // Check if the item is an String before casting
        if (normalizationInterpolationMethodValue instanceof String) {
            try {
            	// Stored under saveNormalizedInterpolationIndex, which loadPreferences2 reads with
            	// the lanczos-3 position as the default.
            	int indexNormalizationInterpolationMethod = ComboBoxTools.findIndex(AstroPixelProcessor.normalizedInterpolationComboBox, (String) normalizationInterpolationMethodValue);

                tab5Node.putInt(saveNormalizedInterpolationIndex, indexNormalizationInterpolationMethod);
                
                ConsolePanel.writeLine(logPrefix + " the interpolation method index: " + normalizationInterpolationMethodValue + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException e) {
                ConsolePanel.writeLine(logPrefix + " we could NOT save the interpolation method index: " + normalizationInterpolationMethodValue + " for a next Astro Pixel Processor session.");
            }
        }
        
        try {
            tab5Node.putBoolean(normalizationUnderOvershootActive, AstroPixelProcessor.normalizationNoUnderOvershootCheckBox.isSelected());
            ConsolePanel.writeLine(logPrefix + " the normalization no under/overshoot checkbox value: " + AstroPixelProcessor.normalizationNoUnderOvershootCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the normalization no under/overshoot checkbox value: " + AstroPixelProcessor.normalizationNoUnderOvershootCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
        }
        
        try {
            tab5Node.putBoolean(applyRegistrationKey, AstroPixelProcessor.applyRegistrationCheckBox.isSelected());
            ConsolePanel.writeLine(logPrefix + " the apply registration checkbox value: " + AstroPixelProcessor.applyRegistrationCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the apply registration checkbox value: " + AstroPixelProcessor.applyRegistrationCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
        }

		try {		
			// One flush writes all tab 5 changes.
			tab5Node.flush();
		} catch (BackingStoreException e) {
			logger.warning("There was an issue with saving the preferences to disk, flush() method for TabFive" + e);
		}
	}


    private static Boolean cachedFlag1;
    private static Boolean cachedFlag2;
    private static Boolean cachedFlag3;
    private static Boolean cachedFlag4;
    private static Boolean cachedFlag5;
    private static Boolean cachedFlag6;
    /**
     * Key fields used by savePreferences; each holds the same text as the key field
     * loadPreferences2 reads, for example integrateMethodIndexKey and integrateMethodIndex2.
     * Keeping each pair equal keeps the saved values readable.
     */
    private static String integrateMethodIndexKey = "integrate.method.index";
    private static String integrateWeightsIndexKey = "integrate.weights.index";
    private static String compositionModeIndexKey = "composition.mode.index";
    private static String lncDegreeIndexKey = "lnc.degree.index";
    /**
     * Holds the same key text as lncIterationsIndex2, so the stored iterations position is found
     * on load.
     */
    private static String lncIterationsIndexKey = "lnc.interations.index";
    private static String drizzleKernelIndexKey = "drizzle.kernel.index";
    private static String integrateModeIndexKey = "integrate.mode.index" ;
    private static String integrateScaleIndexKey = "integrate.scale.index";

    /**
     * Save the current Tab6 settings. For the combo boxes the index of the selected item is stored,
     * for the checkboxes their selected state and for the slider its value.
    */
    public static void savePreferences() 
    {
        // Read the selected items first, so their types can be checked before their indexes are stored
        Object multiChannelCopy = AstroPixelProcessor.channelIntegrationComboBox.getSelectedItem();
        Object multiSessionCopy = AstroPixelProcessor.sessionIntegrationComboBox.getSelectedItem();
        Object integrateMethodCopy = AstroPixelProcessor.lightIntegrationComboBox.getSelectedItem();
        Object integrateWeightsCopy = AstroPixelProcessor.weightsComboBox.getSelectedItem();
        Object outlierFilterCopy = AstroPixelProcessor.lightRejectionComboBox.getSelectedItem();
        Object outlierKappaLowCopy = AstroPixelProcessor.lightKappaLowComboBox.getSelectedItem();
        Object outlierKappaHighCopy = AstroPixelProcessor.lightKappaHighComboBox.getSelectedItem();
        Object outlierDiffractionCopy = AstroPixelProcessor.diffractionProtectionComboBox.getSelectedItem();
        Object compositionModeCopy = AstroPixelProcessor.compositionComboBox.getSelectedItem();
        Object lncDegreeCopy = AstroPixelProcessor.lncDegreeComboBox.getSelectedItem();
        Object lncIterationsCopy = AstroPixelProcessor.lncIterationsComboBox.getSelectedItem();
        Object pixelInterpolationCopy = AstroPixelProcessor.registrationInterpolationComboBox.getSelectedItem();
        Object drizzleKernelCopy = AstroPixelProcessor.drizzleKernelComboBox.getSelectedItem();
        Object drizzleDropletSizeCopy = AstroPixelProcessor.dropSizeComboBox.getSelectedItem();
        Object drizzleIntegrateModeCopy = AstroPixelProcessor.integrationModeComboBox.getSelectedItem();
        Object drizzleScaleCopy = AstroPixelProcessor.integrationScaleComboBox.getSelectedItem();

        // Each combo block checks the selected item type first; instanceof is false for null, so
        // an empty selection leaves the stored position as it was.
        if (multiChannelCopy instanceof String)
        {
            try
            {
                // The multi channel position goes under integrateMultiChannelIndex, read back into
                // multiChannelFilterIndex.
                tab6Prefs.putInt(integrateMultiChannelIndex, ComboBoxTools.findIndex(AstroPixelProcessor.channelIntegrationComboBox, (String)multiChannelCopy)); 
                ConsolePanel.writeLine(logPrefix + " the multichannel options index: " + multiChannelCopy + " is saved for a next Astro Pixel Processor session.");
            }
            catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ins)
            {
                ConsolePanel.writeLine(logPrefix + " we could NOT save the multichannel options index: " + multiChannelCopy + " for a next Astro Pixel Processor session.");
            }
        }

        if (multiSessionCopy instanceof String)
        {
            try
            {
                // The multi session position goes under integrateMultiSessionIndex, read back into
                // multiSessionOptionsIndex.
                tab6Prefs.putInt(integrateMultiSessionIndex, ComboBoxTools.findIndex(AstroPixelProcessor.sessionIntegrationComboBox, (String)multiSessionCopy));  
                ConsolePanel.writeLine(logPrefix + " the multisession options index: " + multiSessionCopy + " is saved for a next Astro Pixel Processor session.");
            }
            catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ins)
            {
                ConsolePanel.writeLine(logPrefix + " we could NOT save the multisession options index: " + multiSessionCopy + " for a next Astro Pixel Processor session.");
            }
        }

        if (integrateMethodCopy instanceof String)
        {
            try
            {
                // Written through integrateMethodIndexKey and read back through
                // integrateMethodIndex2 into integrateMethodIndexSetting.
                tab6Prefs.putInt(integrateMethodIndexKey, ComboBoxTools.findIndex(AstroPixelProcessor.lightIntegrationComboBox, (String)integrateMethodCopy));
                ConsolePanel.writeLine(logPrefix + " the integrate method index: " + integrateMethodCopy + " is saved for a next Astro Pixel Processor session.");
            }
            catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ins)
            {
                ConsolePanel.writeLine(logPrefix + " we could NOT save the integrate method index: " + integrateMethodCopy + " for a next Astro Pixel Processor session.");
            }
        }

        if (integrateWeightsCopy instanceof String)
        {
            try
            {
                tab6Prefs.putInt(integrateWeightsIndexKey, ComboBoxTools.findIndex(AstroPixelProcessor.weightsComboBox, (String)integrateWeightsCopy));
                ConsolePanel.writeLine(logPrefix + " the integrate weights index: " + integrateWeightsCopy + " is saved for a next Astro Pixel Processor session.");
            }
            catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ins)
            {
                ConsolePanel.writeLine(logPrefix + " we could NOT save the integrate weights index: " + integrateWeightsCopy + " for a next Astro Pixel Processor session.");
            }
        }

        try
        {
            // The local normalization check box is stored as a boolean, default false on load.
            tab6Prefs.putBoolean(integrateLocalNormActive, AstroPixelProcessor.localNormalizationCheckBox.isSelected());
            ConsolePanel.writeLine(logPrefix + " the local normalization rejection checkbox value: " + AstroPixelProcessor.localNormalizationCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
        }
        catch (IllegalStateException | IllegalArgumentException ins)
        {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the local normalization rejection checkbox value: " + AstroPixelProcessor.localNormalizationCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
        }

        if (outlierFilterCopy instanceof String)
        {
            try
            {
                // The outlier filter position uses a key field shared with loadPreferences2.
                tab6Prefs.putInt(outlierRejectionFilterIndex, ComboBoxTools.findIndex(AstroPixelProcessor.lightRejectionComboBox, (String)outlierFilterCopy)); 
                ConsolePanel.writeLine(logPrefix + " the outlier rejection filter index: " + outlierFilterCopy + " is saved for a next Astro Pixel Processor session.");
            }
            catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ins)
            {
                ConsolePanel.writeLine(logPrefix + " we could NOT save the outlier rejection filter index: " + outlierFilterCopy + " for a next Astro Pixel Processor session.");
            }
        }

        if (outlierKappaLowCopy instanceof Float)
        {
            try
            {
                // The light kappa boxes hold Float items, searched on load with 6.0f and 3.0f.
                tab6Prefs.putInt(outlierRejKappaLowIndex, ComboBoxTools.findIndex(AstroPixelProcessor.lightKappaLowComboBox, (Float)outlierKappaLowCopy));  
                ConsolePanel.writeLine(logPrefix + " the outlier rejection kappa low index: " + outlierKappaLowCopy + " is saved for a next Astro Pixel Processor session.");
            }
            catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ins)
            {
                ConsolePanel.writeLine(logPrefix + " we could NOT save the outlier rejection kappa low index: " + outlierKappaLowCopy + " for a next Astro Pixel Processor session.");
            }
        }

        if (outlierKappaHighCopy instanceof Float)
        {
            try
            {
                tab6Prefs.putInt(outlierRejKappaHighIndex, ComboBoxTools.findIndex(AstroPixelProcessor.lightKappaHighComboBox, (Float)outlierKappaHighCopy));
                ConsolePanel.writeLine(logPrefix + " the outlier rejection kappa high index: " + outlierKappaHighCopy + " is saved for a next Astro Pixel Processor session.");
            }
            catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ins)
            {
                ConsolePanel.writeLine(logPrefix + " we could NOT save the outlier rejection kappa high index: " + outlierKappaHighCopy + " for a next Astro Pixel Processor session.");
            }
        }

        if (outlierDiffractionCopy instanceof String)
        {
            try
            {
                // The diffraction protection position is read back with the none position as the
                // default.
                tab6Prefs.putInt(outlierDiffractionIndex, ComboBoxTools.findIndex(AstroPixelProcessor.diffractionProtectionComboBox, (String)outlierDiffractionCopy));  
                ConsolePanel.writeLine(logPrefix + " the diffraction protection index: " + outlierDiffractionCopy + " is saved for a next Astro Pixel Processor session.");
            }
            catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ins)
            {
                ConsolePanel.writeLine(logPrefix + " we could NOT save the diffraction protection index: " + outlierDiffractionCopy + " for a next Astro Pixel Processor session.");
            }
        }

        if (compositionModeCopy instanceof String)
        {
            try
            {
                // A composition position of 2 is written like any other here, but loadPreferences2
                // replaces it with the default on the next start.
                tab6Prefs.putInt(compositionModeIndexKey, ComboBoxTools.findIndex(AstroPixelProcessor.compositionComboBox, (String)compositionModeCopy)); 
                ConsolePanel.writeLine(logPrefix + " the composition mode index: " + compositionModeCopy + " is saved for a next Astro Pixel Processor session.");
            }
            catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ins)
            {
                ConsolePanel.writeLine(logPrefix + " we could NOT save the composition mode index: " + compositionModeCopy + " for a next Astro Pixel Processor session.");
            }
        }

        if (lncDegreeCopy instanceof String)
        {
            try
            {
                tab6Prefs.putInt(lncDegreeIndexKey, ComboBoxTools.findIndex(AstroPixelProcessor.lncDegreeComboBox, (String)lncDegreeCopy));  
                ConsolePanel.writeLine(logPrefix + " the LNC degree index: " + lncDegreeCopy + " is saved for a next Astro Pixel Processor session.");
            }
            catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ins)
            {
                ConsolePanel.writeLine(logPrefix + " we could NOT save the LNC degree index: " + lncDegreeCopy + " for a next Astro Pixel Processor session.");
            }
        }

        if (lncIterationsCopy instanceof Integer)
        {
            try
            {
                // The LNC iterations box holds Integer items.
                tab6Prefs.putInt(lncIterationsIndexKey, ComboBoxTools.findIndex(AstroPixelProcessor.lncIterationsComboBox, (Integer)lncIterationsCopy));
                ConsolePanel.writeLine(logPrefix + " the LNC iterations index: " + lncIterationsCopy + " is saved for a next Astro Pixel Processor session.");
            }
            catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ins)
            {
                ConsolePanel.writeLine(logPrefix + " we could NOT save the LNC iterations index: " + lncIterationsCopy + " for a next Astro Pixel Processor session.");
            }
        }

        try
        {
            // The MBB check box is stored as a boolean, default false on load.
            tab6Prefs.putBoolean(enableMbbActive, AstroPixelProcessor.enableMbbCheckBox.isSelected());
            ConsolePanel.writeLine(logPrefix + " the enable MBB checkbox value: " + AstroPixelProcessor.enableMbbCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
        }
        catch (IllegalStateException | IllegalArgumentException ins)
        {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the enable MBB checkbox value: " + AstroPixelProcessor.enableMbbCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
        }

        try
        {
            // The slider value is stored as it is, not as a combo position; its load default is 5.
            tab6Prefs.putInt(mbbPercentage, AstroPixelProcessor.calibrationSlider.getValue());
            ConsolePanel.writeLine(logPrefix + " the MBB percentage value: " + AstroPixelProcessor.calibrationSlider.getValue() + " is saved for a next Astro Pixel Processor session.");
        }
        catch (IllegalStateException | IllegalArgumentException ins)
        {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the MBB percentage value: " + AstroPixelProcessor.calibrationSlider.getValue() + " for a next Astro Pixel Processor session.");
        }

        try
        {
            // The three map check boxes are stored as booleans, each defaulting to false on load.
            tab6Prefs.putBoolean(createDrizzleMapActive, AstroPixelProcessor.createDrizzleMapCheckBox.isSelected());
            ConsolePanel.writeLine(logPrefix + " the create drizzle weight map checkbox value: " + AstroPixelProcessor.createDrizzleMapCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
        }
        catch (IllegalStateException | IllegalArgumentException ins)
        {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the create drizzle weight map checkbox value: " + AstroPixelProcessor.createDrizzleMapCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
        }

        try
        {
            tab6Prefs.putBoolean(createOutlierMapActive, AstroPixelProcessor.createOutlierMapCheckBox.isSelected());
            ConsolePanel.writeLine(logPrefix + " the create outlier rejection map checkbox value: " + AstroPixelProcessor.createOutlierMapCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
        }
        catch (IllegalStateException | IllegalArgumentException ins)
        {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the create outlier rejection map checkbox value: " + AstroPixelProcessor.createOutlierMapCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
        }

        try
        {
            tab6Prefs.putBoolean(createNormalizationMapActive, AstroPixelProcessor.createNormalizationMapCheckBox.isSelected());
            ConsolePanel.writeLine(logPrefix + " the create normalization map checkbox value: " + AstroPixelProcessor.createNormalizationMapCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
        }
        catch (IllegalStateException | IllegalArgumentException ins)
        {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the create normalization map checkbox value: " + AstroPixelProcessor.createNormalizationMapCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
        }

        if (pixelInterpolationCopy instanceof String)
        {
            try
            {
                // Read from registrationInterpolationComboBox and stored under
                // pixelInterpolationIndex, which loadPreferences2 reads into
                // AstroPixelProcessor.pixelInterpolationFilterIndex.
                tab6Prefs.putInt(pixelInterpolationIndex, ComboBoxTools.findIndex(AstroPixelProcessor.registrationInterpolationComboBox, (String)pixelInterpolationCopy));  
                ConsolePanel.writeLine(logPrefix + " the pixel interpolation filter index: " + pixelInterpolationCopy + " is saved for a next Astro Pixel Processor session.");
            }
            catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ins)
            {
                ConsolePanel.writeLine(logPrefix + " we could NOT save the pixel interpolation filter index: " + pixelInterpolationCopy + " for a next Astro Pixel Processor session.");
            }
        }

        try
        {
            tab6Prefs.putBoolean(integrateNoUnderOvershootActive, AstroPixelProcessor.pixelNoUnderOvershootCheckBox.isSelected());
            ConsolePanel.writeLine(logPrefix + " the pixel interpolation no under/overshoot checkbox value: " + AstroPixelProcessor.pixelNoUnderOvershootCheckBox.isSelected() + " is saved for a next Astro Pixel Processor session.");
        }
        catch (IllegalStateException | IllegalArgumentException exc)
        {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the pixel interpolation no under/overshoot checkbox value: " + AstroPixelProcessor.pixelNoUnderOvershootCheckBox.isSelected() + " for a next Astro Pixel Processor session.");
        }

        if (drizzleKernelCopy instanceof String)
        {
            try
            {
                // The drizzle kernel position is read back with the gauss position as the default.
                tab6Prefs.putInt(drizzleKernelIndexKey, ComboBoxTools.findIndex(AstroPixelProcessor.drizzleKernelComboBox, (String)drizzleKernelCopy));  
                ConsolePanel.writeLine(logPrefix + " the drizzle kernel index: " + drizzleKernelCopy + " is saved for a next Astro Pixel Processor session.");
            }
            catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ins)
            {
                ConsolePanel.writeLine(logPrefix + " we could NOT save the drizzle kernel index: " + drizzleKernelCopy + " for a next Astro Pixel Processor session.");
            }
        }

        if (drizzleDropletSizeCopy instanceof Double)
        {
            try
            {
                // The droplet size box holds Double items, searched on load with 1.0.
                tab6Prefs.putInt(drizzleDropletSizeIndex, ComboBoxTools.findIndex(AstroPixelProcessor.dropSizeComboBox, (Double)drizzleDropletSizeCopy));  
                ConsolePanel.writeLine(logPrefix + " the drizzle droplet size index: " + drizzleDropletSizeCopy + " is saved for a next Astro Pixel Processor session.");
            }
            catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ins)
            {
                ConsolePanel.writeLine(logPrefix + " we could NOT save the drizzle droplet size index: " + drizzleDropletSizeCopy + " for a next Astro Pixel Processor session.");
            }
        }

        if (drizzleIntegrateModeCopy instanceof String)
        {
            try
            {
                // The integrate mode position is read back with the interpolation position as the
                // default.
                tab6Prefs.putInt(integrateModeIndexKey, ComboBoxTools.findIndex(AstroPixelProcessor.integrationModeComboBox, (String)drizzleIntegrateModeCopy));
                ConsolePanel.writeLine(logPrefix + " the drizzle integrate mode index: " + drizzleIntegrateModeCopy + " is saved for a next Astro Pixel Processor session.");
            }
            catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ins)
            {
                ConsolePanel.writeLine(logPrefix + " we could NOT save the drizzle integrate mode index: " + drizzleIntegrateModeCopy + " for a next Astro Pixel Processor session.");
            }
        }

         // The scale combo holds Float items, and its index is stored under integrateScaleIndexKey.
         if (drizzleScaleCopy instanceof Float)
        {
            try
            {
                tab6Prefs.putInt(integrateScaleIndexKey, ComboBoxTools.findIndex(AstroPixelProcessor.integrationScaleComboBox, (Float)drizzleScaleCopy));    
                ConsolePanel.writeLine(logPrefix + " the integrate scale index: " + drizzleScaleCopy + " is saved for a next Astro Pixel Processor session.");
            }
            catch (IllegalStateException | IllegalArgumentException | ItemNotFoundException ins)
            {
                ConsolePanel.writeLine(logPrefix + " we could NOT save the integrate scale index: " + drizzleScaleCopy + " for a next Astro Pixel Processor session.");
            }
        }

        // Flush the Tab6 preferences to the backing store
        try
        {
            // One flush writes all tab 6 changes.
            tab6Prefs.flush();
        }
        catch (BackingStoreException exc)
        {
            logger.warning("There was an issue with saving the preferences to disk, flush() method for TabSix" + exc);
        }
    }

    /**
     * Saves the states of the main window, the frame list, the image viewer and the console.
    */
    public static void loadPreferences()
    {
        // The four saves run in this order, each calling WindowLayout.loadWindowStates() first,
        // the frame list and console ones only while detached, and each flushing after every key.
        saveMainWindowState();
        saveFrameListWindowState();
        saveImageViewerWindowState();
        saveConsoleWindowState();
    } // end loadPreferences()

    
    private static int cachedIntSetting;

    // save the current app main window state (screen/x/y/width/height) parameters
    // for a new session restore
    public static void saveMainWindowState() {
        // The values written below are those WindowLayout holds after loadWindowStates. Every key
        // has its own put, flush and try, so one failure does not stop the others.
        // loadPreferences2 keeps these values on the next start only when all four screen IDs are
        // below the screen count.
        WindowLayout.loadWindowStates();
        
        try {
            appPrefs.putInt("app.main.frame.screenID", WindowLayout.mainFrameScreen);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix
                    + " the current APP main window screen ID: "
                    + WindowLayout.mainFrameScreen
                    + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix
                    + " we could NOT save the current APP main window screen ID: "
                    + WindowLayout.mainFrameScreen
                    + " for a next Astro Pixel Processor session.");
        }
        
        try {
            appPrefs.putInt("app.main.frame.location.x", WindowLayout.mainFrameX);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix
                    + " the current APP main window x-location: "
                    + WindowLayout.mainFrameX
                    + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix
                    + " we could NOT save the current APP main window x-location: "
                    + WindowLayout.mainFrameX
                    + " for a next Astro Pixel Processor session.");
        }
        
        try {
            appPrefs.putInt("app.main.frame.location.y", WindowLayout.mainFrameY);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix
                    + " the current APP main window y-location: "
                    + WindowLayout.mainFrameY
                    + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix
                    + " we could NOT save the current APP main window y-location: "
                    + WindowLayout.mainFrameY
                    + " for a next Astro Pixel Processor session.");
        }
        
        try {
            appPrefs.putInt("app.main.frame.width", WindowLayout.mainFrameWidth);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix
                    + " the current APP main window width: "
                    + WindowLayout.mainFrameWidth
                    + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix
                    + " we could NOT save the current APP main window width: "
                    + WindowLayout.mainFrameWidth
                    + " for a next Astro Pixel Processor session.");
        }
        
        try {
            appPrefs.putInt("app.main.frame.height", WindowLayout.mainFrameHeight);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix
                    + " the current APP main window height: "
                    + WindowLayout.mainFrameHeight
                    + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix
                    + " we could NOT save the current APP main window height: "
                    + WindowLayout.mainFrameHeight
                    + " for a next Astro Pixel Processor session.");
        }
        
    }
    
    // save the current APP frame list window state (screen/x/y/width/height) parameters
    // for a new session restore
    public static void saveFrameListWindowState() {
        // Nothing is written while the frame list is attached, so the stored geometry stays as
        // last saved in detached mode; loadPreferences2 still applies it to WindowLayout on the
        // next start.
        if (AstroPixelProcessor.frameListDetached) {
            WindowLayout.loadWindowStates();
            
            try {
                appPrefs.putInt("frame.list.frame.screenID", WindowLayout.listFrameScreen);
                appPrefs.flush();
                ConsolePanel.writeLine(logPrefix
                        + " the current APP frame list window screen ID: "
                        + WindowLayout.listFrameScreen
                        + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
                ConsolePanel.writeLine(logPrefix
                        + " we could NOT save the current APP frame list window screen ID: "
                        + WindowLayout.listFrameScreen
                        + " for a next Astro Pixel Processor session.");
            }

            try {
                appPrefs.putInt("frame.list.frame.location.x", WindowLayout.listFrameX);
                appPrefs.flush();
                ConsolePanel.writeLine(logPrefix
                        + " the current APP frame list window x-location: "
                        + WindowLayout.listFrameX
                        + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
                ConsolePanel.writeLine(logPrefix
                        + " we could NOT save the current APP frame list window x-location: "
                        + WindowLayout.listFrameX
                        + " for a next Astro Pixel Processor session.");
            }

            try {
                appPrefs.putInt("frame.list.frame.location.y", WindowLayout.listFrameY);
                appPrefs.flush();
                ConsolePanel.writeLine(logPrefix
                        + " the current APP frame list window y-location: "
                        + WindowLayout.listFrameY
                        + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
                ConsolePanel.writeLine(logPrefix
                        + " we could NOT save the current APP frame list window y-location: "
                        + WindowLayout.listFrameY
                        + " for a next Astro Pixel Processor session.");
            }

            try {
                appPrefs.putInt("frame.list.frame.width", WindowLayout.listFrameWidth);
                appPrefs.flush();
                ConsolePanel.writeLine(logPrefix
                        + " the current APP frame list window width: "
                        + WindowLayout.listFrameWidth
                        + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
                ConsolePanel.writeLine(logPrefix
                        + " we could NOT save the current APP frame list window width: "
                        + WindowLayout.listFrameWidth
                        + " for a next Astro Pixel Processor session.");
            }

            try {
                appPrefs.putInt("frame.list.frame.height", WindowLayout.listFrameHeight);
                appPrefs.flush();
                ConsolePanel.writeLine(logPrefix
                        + " the current APP frame list window height: "
                        + WindowLayout.listFrameHeight
                        + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
                ConsolePanel.writeLine(logPrefix
                        + " we could NOT save the current APP frame list window height: "
                        + WindowLayout.listFrameHeight
                        + " for a next Astro Pixel Processor session.");
            }
        }
    }
    
    // save the current APP console window state (screen/x/y/width/height) parameters
    // for a new session restore
    public static void saveConsoleWindowState() {
        // Nothing is written while the console is attached; the stored console geometry then keeps
        // its last detached values.
        if (AstroPixelProcessor.consoleDetached) {
            WindowLayout.loadWindowStates();

            try {
                appPrefs.putInt("app.console.frame.screenID", WindowLayout.frameScreen);
                appPrefs.flush();
                ConsolePanel.writeLine(logPrefix
                        + " the current APP console window screen ID: "
                        + WindowLayout.frameScreen
                        + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
                ConsolePanel.writeLine(logPrefix
                        + " we could NOT save the current APP console window screen ID: "
                        + WindowLayout.frameScreen
                        + " for a next Astro Pixel Processor session.");
            }

            try {
                appPrefs.putInt("app.console.frame.location.x", WindowLayout.frameX);
                appPrefs.flush();
                ConsolePanel.writeLine(logPrefix
                        + " the current APP console window x-location: "
                        + WindowLayout.frameX
                        + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
                ConsolePanel.writeLine(logPrefix
                        + " we could NOT save the current APP console window x-location: "
                        + WindowLayout.frameX
                        + " for a next Astro Pixel Processor session.");
            }

            try {
                appPrefs.putInt("app.console.frame.location.y", WindowLayout.frameY);
                appPrefs.flush();
                ConsolePanel.writeLine(logPrefix
                        + " the current APP console window y-location: "
                        + WindowLayout.frameY
                        + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
                ConsolePanel.writeLine(logPrefix
                        + " we could NOT save the current APP console window y-location: "
                        + WindowLayout.frameY
                        + " for a next Astro Pixel Processor session.");
            }

            try {
                appPrefs.putInt("app.console.frame.width", WindowLayout.frameWidth);
                appPrefs.flush();
                ConsolePanel.writeLine(logPrefix
                        + " the current APP console window width: "
                        + WindowLayout.frameWidth
                        + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
                ConsolePanel.writeLine(logPrefix
                        + " we could NOT save the current APP console window width: "
                        + WindowLayout.frameWidth
                        + " for a next Astro Pixel Processor session.");
            }

            try {
                appPrefs.putInt("app.console.frame.height", WindowLayout.frameHeight);
                appPrefs.flush();
                ConsolePanel.writeLine(logPrefix
                        + " the current APP console window height: "
                        + WindowLayout.frameHeight
                        + " is saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
                ConsolePanel.writeLine(logPrefix
                        + " we could NOT save the current APP console window height: "
                        + WindowLayout.frameHeight
                        + " for a next Astro Pixel Processor session.");
            }
        }
    }
    
    // save the current APP image viewer window state (viewertype/screen/x/y/width/height) parameters
    // for a new session restore. A viewer type of 1 is logged as the CPU viewer, any other as OpenGL.
    public static void saveImageViewerWindowState() {
        // Writes the viewer type and geometry on each call, detached or not, after
        // loadWindowStates has run.
        WindowLayout.loadWindowStates();
            
        String viewerType = "OpenGL";
        if (WindowLayout.viewerType == 1) {
            viewerType = "CPU";
        }
        
        try {
            // This is the same key saveImageViewerWindowMode writes, so the later of the two calls
            // decides the stored type.
            appPrefs.putInt("image.viewer.frame.mode", WindowLayout.viewerType);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix
                    + " the current APP image viewer window mode: "
                    + viewerType
                    + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix
                    + " we could NOT save the current APP image viewer window mode: "
                    + viewerType
                    + " for a next Astro Pixel Processor session.");
        }

        try {
            appPrefs.putInt("image.viewer.frame.screenID", WindowLayout.viewerScreen);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix
                    + " the current APP image viewer window screen ID: "
                    + WindowLayout.viewerScreen
                    + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix
                    + " we could NOT save the current APP image viewer window screen ID: "
                    + WindowLayout.viewerScreen
                    + " for a next Astro Pixel Processor session.");
        }

        try {
            appPrefs.putInt("image.viewer.frame.location.x", WindowLayout.viewerX);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix
                    + " the current APP image viewer window x-location: "
                    + WindowLayout.viewerX
                    + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix
                    + " we could NOT save the current APP image viewer window x-location: "
                    + WindowLayout.viewerX
                    + " for a next Astro Pixel Processor session.");
        }

        try {
            appPrefs.putInt("image.viewer.frame.location.y", WindowLayout.viewerY);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix
                    + " the current APP image viewer window y-location: "
                    + WindowLayout.viewerY
                    + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix
                    + " we could NOT save the current APP image viewer window y-location: "
                    + WindowLayout.viewerY
                    + " for a next Astro Pixel Processor session.");
        }

        try {
            appPrefs.putInt("image.viewer.frame.width", WindowLayout.viewerWidth);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix
                    + " the current APP image viewer window width: "
                    + WindowLayout.viewerWidth
                    + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix
                    + " we could NOT save the current APP image viewer window width: "
                    + WindowLayout.viewerWidth
                    + " for a next Astro Pixel Processor session.");
        }

        try {
            appPrefs.putInt("image.viewer.frame.height", WindowLayout.viewerHeight);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix
                    + " the current APP image viewer window height: "
                    + WindowLayout.viewerHeight
                    + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix
                    + " we could NOT save the current APP image viewer window height: "
                    + WindowLayout.viewerHeight
                    + " for a next Astro Pixel Processor session.");
        }
    }

    // saving the "detached" state or not of the console window.
    public static void saveConsoleDetachedState() {
        // Writes the live AstroPixelProcessor.consoleDetached straight to the store, with no
        // private copy; loadPreferences2 reads it back into consoleFrameDetached, and the same
        // flag decides whether saveConsoleWindowState writes the console geometry.
        try {
            appPrefs.putBoolean("console.frame.detached", AstroPixelProcessor.consoleDetached);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix
                    + " the current console window detached status: "
                    + AstroPixelProcessor.consoleDetached
                    + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix
                    + " we could NOT save the current console window detached status: "
                    + AstroPixelProcessor.consoleDetached
                    + " for a next Astro Pixel Processor session.");
        }
    }

}
