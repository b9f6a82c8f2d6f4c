package com.dalrivio.astropixelprocessor;

import java.io.File;
import java.util.prefs.Preferences;

/**
 * The PreferenceSaver class is for saving and loading the user preferences to and from java Preferences.
 */
public class PreferenceSaver {
	/**
	 * Every entry in emptyText starts with this prefix. The frame list column listing repeats it
	 * after each line break, so wrapped lines carry it too.
	 */
	public static String logPrefix = "USER PREFERENCES : ";

	/**
	 * The root of the preferences is userRoot.node(...);
	 */
	private static final Preferences appPrefs = Preferences.userRoot().node("astropixelprocessor");
	/**
	 * initialize userTab0Prefs
	 */
	private static final Preferences tab0Node = appPrefs.node("Tab0");
	/**
	 * initialize userTab1Prefs
	 */
	private static final Preferences tab1Prefs = appPrefs.node("Tab1");
	/**
	 * initialize userTab2Prefs
	 */
	private static final Preferences tab2Node = appPrefs.node("Tab2");
	/**
	 * initialize userTab3Prefs
	 */
	private static final Preferences tab3Prefs = appPrefs.node("Tab3");
	/**
	 * initialize userTab4Prefs
	 */
	private static final Preferences tab4Prefs = appPrefs.node("Tab4");
	/**
	 * initialize userTab5Prefs
	 */
	private static final Preferences tab5Node = appPrefs.node("Tab5");
	/**
	 * initialize userTab6Prefs
	 */
	private static final Preferences tab6Prefs = appPrefs.node("Tab6");
	/**
	 * initialize userToolsTabPrefs
	 */
	private static final Preferences toolsTabPrefs = appPrefs.node("TabTools");

	/**
	 * String variable for the default Working Directory Path.
	 */
	public static String defaultWorkingDir;

	/**
	 * String variable for the use selected Working Directory Path.
	 */
	private static String savedDirectoryPath;

	public static Boolean filesystemAccessible = false;

	/**
	 * Collects the log text of each load. Entries are only ever appended and nothing in the load
	 * method clears it, so text from every call accumulates.
	 */
	public static String emptyText = "";

	/**
	 * The resolved Working Directory.
	 */
	public static File userDataDirectory;

	/**
	 * Startup window coordinates: default and stored values.
	 */
	private static int appMainFrameScreenIDValue;
	/**
	 * In each of these main window pairs the ...Value field is the fallback passed to getInt and
	 * the ...Default field receives the stored value. When the screen check fails, the ...Default
	 * field is overwritten with the ...Value one.
	 */
	private static int appMainFrameScreenIDDefault;
	private static int appMainFrameLocationXValue;
	private static int appMainFrameLocationXDefault;
	private static int appMainFrameLocationYValue;
	private static int appMainFrameLocationYDefault;
	private static int appMainFrameWidthValue;
	private static int appMainFrameWidthDefault;
	private static int appMainFrameHeightValue;
	private static int appMainFrameHeightDefault;
	/**
	 * For the frame list the roles are reversed: the default... field is the fallback and the
	 * ...Default field receives the stored value.
	 */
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

	/**
	 * Console frame detached: default and stored value.
	 */
	private static boolean defaultConsoleFrameDetached;
	/**
	 * Loaded from "console.frame.detached", falling back to defaultConsoleFrameDetached.
	 */
	private static boolean consoleFrameDetached;

	/**
	 * The image viewer fields use the frame list scheme: default... is the fallback and ...Default
	 * receives what was stored.
	 */
	private static int defaultImageViewerMode;
	private static int imageViewerFrameModeDefault;
	private static int defaultImageViewerScreenId;
	private static int imageViewerFrameScreenIDDefault;
	private static int defaultImageViewerX;
	private static int imageViewerFrameLocationXDefault;
	private static int defaultImageViewerY;
	private static int imageViewerFrameLocationYDefault;
	private static int defaultImageViewerWidth;
	private static int imageViewerFrameWidthDefault;
	private static int defaultImageViewerHeight;
	private static int imageViewerFrameHeightDefault;
	/**
	 * The console window fields use the main window scheme: ...Value is the fallback and
	 * ...Default holds the stored value.
	 */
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

	/**
	 * TAB0 settings.
	 */
	/**
	 * Tool Tip mode: default and stored value.
	 */
	private static boolean defaultTooltips;
	/**
	 * Receives "tooltips.mode"; defaultTooltips is its fallback.
	 */
	private static boolean tooltipsMode;

	/**
	 * Continue On Errors mode: default and stored value.
	 */
	private static boolean continueOnErrorsModeValue;
	/**
	 * Receives "continue.on.errors.mode"; continueOnErrorsModeValue above is the fallback despite
	 * its name.
	 */
	private static boolean continueOnErrors;

	/**
	 * Console mode: default and stored value.
	 */
	private static boolean consoleModeValue;
	/**
	 * Receives "console.mode"; consoleModeValue above is the fallback.
	 */
	private static boolean consoleMode;

	/**
	 * Sound On Process Completion mode: default and stored value.
	 */
	private static boolean defaultSoundOnCompletion;
	private static boolean soundOnCompletion;

	/**
	 * Default sound name.
	 */
	private static String defaultSoundName;
	/**
	 * Holds whatever "sound.on.process.completion.tune" contains. With the key absent it equals
	 * defaultSoundName, including when that is null.
	 */
	private static String soundOnCompletionTune;

	/**
	 * Detach frame list mode: default and stored value.
	 */
	private static boolean defaultDetachFrameList;
	private static boolean detachFrameList;

	/**
	 * FrameList to ImageViewer splitpane divider location setting.
	 */
	private static int defaultTopBottomSplitLocation;
	/**
	 * The stored divider location, passed to AstroPixelProcessor without any range check.
	 */
	private static int topBottomSplitLocation;

	/**
	 * ImageViewer splitpane divider setting.
	 */
	private static double defaultImageViewerSplitRatio;
	/**
	 * Read with getDouble, so an entry that does not parse as a double yields
	 * defaultImageViewerSplitRatio. Values above 0.95 are replaced by 0.5 after loading.
	 */
	private static double imageViewerSplitPaneDividerRatio;

	/**
	 * Detach image viewer mode: default and stored value.
	 */
	private static boolean defaultDetachImageViewer;
	private static boolean detachImageViewer;

	/**
	 * Number of CPU threads to use setting.
	 */
	private static int defaultCpuThreads;
	/**
	 * Keeps the value as stored, even outside the range 1 to noProcAvailable; only the
	 * AstroPixelProcessor copy is clamped.
	 */
	private static int cpuThreadCount;

	/**
	 * The frame list column order setting.
	 */
	public static byte[] defaultFrameListColumnOrder;
	/**
	 * Keeps the stored bytes even when their length differs from defaultFrameListColumnOrder; in
	 * that case only the AstroPixelProcessor copy is replaced.
	 */
	private static byte[] frameListColumnOrder;

	/**
	 * Analytical chart type setting.
	 */
	private static String analyticalChartTypeValue;
	/**
	 * analyticalChartTypeValue is the fallback; this field receives the stored type.
	 */
	private static String analyticalChartType;

	/**
	 * The cfa pattern values and active states.
	 */

	private static String cfaPatternValue;

	/**
	 * cfaPatternValue above is the fallback; this field receives "cfa.pattern" as read from the
	 * Tab0 node.
	 */
	private static String cfaPattern;

	private static String defaultDemosaicAlgorithm;

	private static String demosaicAlgorithm;

	/**
	 * These Boolean fallbacks are unboxed when passed to getBoolean. A null one throws
	 * NullPointerException, which the load method catches before calling applySettings().
	 */
	private static Boolean defaultForceCfaPattern;
	private static Boolean forceCfaPatternActive;
	private static Boolean defaultUseCameraWhiteBalance;
	private static Boolean useCameraWhiteBalance;
	private static Boolean defaultUseCameraColorMatrix;
	private static Boolean useCameraColorMatrix;

	/**
	 * The RGB multiplier values
	 */
	private static int defaultRedMultiplier;
	/**
	 * The multiplier fallbacks and stored values are read from the Tab0 node and passed on without
	 * a range check.
	 */
	private static int redMultiplier;

	private static int defaultGreenMultiplier;
	private static int greenMultiplier;

	private static int defaultBlueMultiplier;
	private static int blueMultiplier;

	/**
	 * TAB1 settings.
	 */
	/**
	 * Multi Channel active: default and stored value.
	 */
	private static Boolean defaultMultiChannel;
	/**
	 * The TAB1 flags are read from the Tab1 node; each default... field is the fallback for the
	 * field below it.
	 */
	private static Boolean multiChannel;
	/**
	 * Multi Session active: default and stored value.
	 */
	private static Boolean defaultMultiSession;
	private static Boolean multiSession;
	/**
	 * Auto detect masters active: default and stored value.
	 */
	private static Boolean autoDetectMastersIsActiveValue;
	/**
	 * autoDetectMastersIsActiveValue is the fallback and autoDetectMasters the stored value.
	 */
	private static Boolean autoDetectMasters;
	/**
	 * Sort frames active: default and stored value.
	 */
	private static Boolean defaultSortFrames;
	private static Boolean sortFrames;
	/**
	 * Sort combobox index: default and stored value.
	 */
	private static int defaultSortComboIndex;

	/**
	 * The stored combobox index, passed on without being checked against the number of items.
	 */
	private static int sortComboIndex;

	/**
	 * Tab2 settings
	 */
	/**
	 * MasterBias method combobox index
	 */
	protected static int defaultMasterBiasIntegrate;
	/**
	 * The protected default... fields in TAB2 are the fallbacks for the matching private fields,
	 * which receive the stored indices from the Tab2 node.
	 */
	private static int masterBiasIntegrate;

	/**
	 * MasterBias pixel rejection combobox index
	 */
	protected static int defaultMasterBiasOutlier;
	private static int masterBiasOutlier;

	/**
	 * MasterBias kappa low combobox index
	 */
	protected static int defaultMasterBiasKappaLow;
	private static int masterBiasKappaLow;

	/**
	 * MasterBias kappa high combobox index
	 */
	protected static int defaultMasterBiasKappaHigh;
	private static int masterBiasKappaHigh;

	/**
	 * MasterBias create rejection map checkbox value
	 */
	protected static Boolean defaultMasterBiasRejectionMap;
	private static Boolean masterBiasRejectionMap;

	/**
	 * MasterDarkFlat settings.
	 */

	protected static int darkFlatIntegrateIndex;
	/**
	 * The darkFlat...Index fields are the fallbacks despite their names; the masterDarkFlat fields
	 * receive the stored values.
	 */
	private static int masterDarkFlatIntegrate;

	protected static int darkFlatOutlierIndex;
	private static int masterDarkFlatOutlier;

	protected static int darkFlatKappaLowIndex;
	private static int masterDarkFlatKappaLow;

	protected static int darkFlatKappaHighIndex;
	private static int masterDarkFlatKappaHigh;

	private static Boolean defaultMasterDarkFlatRejectionMap;
	private static Boolean masterDarkFlatRejectionMap;

	/**
	 * MasterDark settings.
	 */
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

	/**
	 * MasterFlat settings.
	 */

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

	/**
	 * MasterFlat normalize combobox index
	 */
	protected static int defaultMasterFlatNormalize;
	private static int masterFlatNormalize;

	/**
	 * MasterFlat blur combobox index
	 */
	protected static int defaultMasterFlatBlur;
	private static int masterFlatBlur;

	/**
	 * Bad Pixel map combobox indices
	 */

	private static String badPixelMapCreateBpmIndex = "badpixelmap.createbpm.index";
	/**
	 * badPixelMapCreateBpmIndex above holds the key string. This protected field is the fallback,
	 * and badPixelMapCreateBpmIndexDefault receives the stored index.
	 */
	protected static int badPixelMapCreateBpmIndexValue;
	private static int badPixelMapCreateBpmIndexDefault;

	/**
	 * This string is the key under which the value is kept in the Tab2 node. Changing it leaves
	 * earlier saved values unreachable, and the fallback is read instead.
	 */
	private static String badPixelMapHotPixKappaIndex = "badpixelmap.hotpixkappa.index";
	protected static int badPixelMapHotPixKappaIndexValue;
	private static int badPixelMapHotPixKappaIndexDefault;

	/**
	 * The key for the cold pixel percentage index. Like the other key strings, changing it makes
	 * the fallback, badPixelMapColdPixPercIndexValue, take over.
	 */
	private static String badPixelMapColdPixPercIndex = "badpixelmap.coldpixperc.index";
	protected static int badPixelMapColdPixPercIndexValue;
	private static int badPixelMapColdPixPercIndexDefault;

	/**
	 * Cosmetic correction hot pixel correction kappa setting (Boolean)
	 */

	private static String hotPixActiveKey = "cosmetic.correction.hotpixactive";
	/**
	 * The fallback and the stored value for the key held in hotPixActiveKey. A null fallback makes
	 * getBoolean throw NullPointerException.
	 */
	private static Boolean defaultCosmeticHotPixActive;
	private static Boolean cosmeticHotPixActive;

	/**
	 * Cosmetic correction hot pixel kappa combobox index
	 */

	private static String cosmeticCorrectionHotPixKappaIndex = "cosmeticcorrection.hotpixkappa.index";
	/**
	 * The fallback for the key in cosmeticCorrectionHotPixKappaIndex; the stored index goes to
	 * cosmeticCorrectionHotPixKappaIndexDefault.
	 */
	protected static int cosmeticCorrectionHotPixKappaIndexValue;
	private static int cosmeticCorrectionHotPixKappaIndexDefault;

	/**
	 * Cosmetic correction cold Col correction kappa setting (Boolean)
	 */

	private static String coldColKappaActiveKey = "cosmetic.correction.coldcolkappactive";
	/**
	 * The fallback for the key in coldColKappaActiveKey. A null value here makes getBoolean throw
	 * NullPointerException.
	 */
	private static Boolean defaultCosmeticColdColKappaActive;

	/**
	 * Reads every setting from the preference nodes, copies each into AstroPixelProcessor or
	 * WindowLayout, and appends one log line per setting to emptyText. The working directory is
	 * read first, and userDataDirectory is resolved right after savedDirectoryPath has been
	 * assigned. The window coordinates come last so that the screen check sees all four windows.
	 * autoSaveEnabled is set only after everything has been read. Each getter returns its fallback
	 * when the key is absent or the stored text cannot be parsed as the requested type.
	 */
	public static void loadPreferences2() {
		// checkBackingStore() is called on every entry, before autoSaveEnabled is tested. Loading
		// runs only while autoSaveEnabled is false. The try block sets it to true as its very last
		// step, so after one complete load every later call takes the else branch and does not
		// reread the store.
		if (checkBackingStore() && autoSaveEnabled == false) {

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
				// Every setting follows the same three steps: read into the local field, copy into
				// AstroPixelProcessor, then log the local field. Where a later check adjusts only
				// the AstroPixelProcessor copy, the log shows the value as stored.
				AstroPixelProcessor.toolTipsMode = tooltipsMode;
				// Every entry ends with System.lineSeparator(), which keeps one setting per line
				// in emptyText.
				emptyText += logPrefix + " the stored Tool Tip mode is: " + tooltipsMode + System.lineSeparator();

				/**
				 * Load setting for Continue On Errors mode.
				 */

				continueOnErrors = appPrefs.getBoolean("continue.on.errors.mode", continueOnErrorsModeValue);
				AstroPixelProcessor.continueOnErrorsMode = continueOnErrors;
				emptyText += logPrefix + " the stored Continue On Errors mode is: " + continueOnErrors
						+ System.lineSeparator();

				/**
				 * Load setting for Console Mode.
				 */

				consoleMode = appPrefs.getBoolean("console.mode", consoleModeValue);
				AstroPixelProcessor.consoleModeSetting = consoleMode;
				emptyText += logPrefix + " the stored Console mode is: " + consoleMode + System.lineSeparator();

				/**
				 * Load setting for Sound On Process Completion Mode Default Boolean
				 */

				soundOnCompletion = appPrefs.getBoolean("sound.on.process.completion.mode", defaultSoundOnCompletion);
				AstroPixelProcessor.soundOnCompletionMode = soundOnCompletion;
				emptyText += logPrefix + " the stored Sound On Process Completion mode is: " + soundOnCompletion
						+ System.lineSeparator();

				/**
				 * Load setting for storedSoundOnCompletionTune Default String
				 */

				soundOnCompletionTune = appPrefs.get("sound.on.process.completion.tune", defaultSoundName);
				AstroPixelProcessor.soundOnCompletionTune = soundOnCompletionTune;
				emptyText += logPrefix + " the stored Sound On Process Completion Tune is: " + soundOnCompletionTune
						+ System.lineSeparator();

				/**
				 * Load setting for Detach frame list Mode.
				 */

				detachFrameList = appPrefs.getBoolean("detach.framelist.mode", defaultDetachFrameList);
				AstroPixelProcessor.detachFrameListMode = detachFrameList;
				emptyText += logPrefix + " the stored detach frame list panel mode is: " + detachFrameList
						+ System.lineSeparator();

				/**
				 * Load setting for FrameList to ImageViewer splitpane divider location.
				 */

				topBottomSplitLocation = appPrefs.getInt("topBottomSplitPane.divider.location",
						defaultTopBottomSplitLocation);
				// The divider location is passed on without any range check.
				AstroPixelProcessor.topBottomSplitLocation = topBottomSplitLocation;
				emptyText += logPrefix + " the stored top/bottom splitpane divider location is: "
						+ topBottomSplitLocation + System.lineSeparator();

				/**
				 * Load setting for ImageViewer splitPane divider.
				 */

				imageViewerSplitPaneDividerRatio = appPrefs.getDouble("imageViewerSplitPane.divider.ratioLocation",
						defaultImageViewerSplitRatio);
				// The value is published before the range check; when the ratio is above 0.95 both
				// copies are rewritten just below.
				AstroPixelProcessor.imageViewerSplitRatio = imageViewerSplitPaneDividerRatio;
				// Only ratios above 0.95 are replaced, by 0.5, in both the local field and
				// AstroPixelProcessor. A value of exactly 0.95, zero or a negative value passes
				// through unchanged. The log line comes after the reset, so a stored 0.98 is
				// logged as 0.5.
				if (imageViewerSplitPaneDividerRatio > 0.95) {
					// re-set back to default.
					imageViewerSplitPaneDividerRatio = 0.5;
					AstroPixelProcessor.imageViewerSplitRatio = (double) 0.5;
				}
				emptyText += logPrefix + " the stored image viewer splitpane divider ratio location is: "
						+ imageViewerSplitPaneDividerRatio + System.lineSeparator();

				/**
				 * Load setting for Detach imageviewer panel Mode.
				 */
				detachImageViewer = appPrefs.getBoolean("detach.imageviewer.mode", defaultDetachImageViewer);
				AstroPixelProcessor.detachImageViewerMode = detachImageViewer;
				emptyText += logPrefix + " the stored detach image viewer mode is: " + detachImageViewer
						+ System.lineSeparator();

				// Read from the root node like the other window state, falling back to
				// defaultConsoleFrameDetached.
				consoleFrameDetached = appPrefs.getBoolean("console.frame.detached", defaultConsoleFrameDetached);
				AstroPixelProcessor.consoleFrameDetachedSetting = consoleFrameDetached;
				emptyText += logPrefix + " the stored detach console mode is: " + consoleFrameDetached
						+ System.lineSeparator();

				/**
				 * Load setting for Number of CPU threads to use.
				 */

				cpuThreadCount = appPrefs.getInt("number.cpu.threads", defaultCpuThreads);
				// Published unclamped first; the check below then narrows only this copy to the
				// range 1 to noProcAvailable.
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
				// getByteArray decodes a Base64 string. A missing or undecodable entry yields
				// defaultFrameListColumnOrder itself.
				AstroPixelProcessor.frameListColumnOrder = frameListColumnOrder;
				// Only the length is compared. On a mismatch AstroPixelProcessor gets
				// defaultFrameListColumnOrder, while the local frameListColumnOrder keeps the
				// stored bytes. A stored array of 18 bytes against a 20-byte default is replaced;
				// one of equal length is kept whatever its contents. If either array is null,
				// reading its length throws NullPointerException, which ends up in the catch
				// below.
				if (frameListColumnOrder.length != defaultFrameListColumnOrder.length) {
					// reset to default value:
					AstroPixelProcessor.frameListColumnOrder = defaultFrameListColumnOrder;
				}
				String columnOrderText = "";
				// Each byte is used as an index into frameListColumnNames. The loop counts from 1,
				// so i is the 1-based position, and the i % 5 test after appending puts a line
				// break plus logPrefix after the fifth, tenth and so on name. Twelve entries log
				// as 5, 5 and 2 names per line. An empty array leaves columnOrderText as "".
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

				// Read from the root node like the TAB0 switches above. The CFA, demosaic and
				// multiplier settings that follow use the Tab0 child node instead. Moving a key
				// from one node to the other leaves the saved value behind, and the fallback is
				// read.
				analyticalChartType = appPrefs.get("analytical.chart.type", analyticalChartTypeValue);
				AstroPixelProcessor.analyticalChartType = analyticalChartType;
				emptyText += logPrefix + " the stored analytical chart type is : " + analyticalChartType
						+ System.lineSeparator();

				/**
				 * Load setting for cfa choice box.
				 */


				cfaPattern = tab0Node.get("cfa.pattern", cfaPatternValue);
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
				// getBoolean accepts only "true" or "false", ignoring case, as stored text.
				// Anything else returns defaultForceCfaPattern.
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
				// The multipliers are stored as ints and passed on without a range check.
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
				// The stored index is not checked against the number of combobox items.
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
				// From here the calibration settings are read from the Tab2 node.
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
				// darkFlatIntegrateIndex is the fallback despite its name; the stored index lands
				// in masterDarkFlatIntegrate.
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
				// In this group the field ending in Default receives the stored index, and the one
				// ending in Value is the fallback.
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
				AstroPixelProcessor.cosmeticColdColKappaIndex = cosmeticCorrectionColdColKappaIndexDefault;
				emptyText += logPrefix + " the stored cosmetic correction cold column kappa combobox index is: "
						+ cosmeticCorrectionColdColKappaIndexDefault + System.lineSeparator();

				/*
				 * Load setting for cosmetic correction hot column repair
				 */
				cosmeticHotColKappaActive = tab2Node.getBoolean(cosmeticCorrectionHotColKappaActive,
						cosmeticCorrectionHotColKappaActiveDefault);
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
				// Here the naming is reversed: disableStarAnalysisActiveValue receives the stored
				// flag and disableStarAnalysisActiveDefault is the fallback.
				AstroPixelProcessor.disableStarAnalysisActive = disableStarAnalysisActiveValue;
				emptyText += logPrefix + " the stored disable star analysis is active: "
						+ disableStarAnalysisActiveValue + System.lineSeparator();

				/**
				 * Load setting for cosmic Ray and noise reducer Boolean
				 */
				cosmicRayNoiseReducerActiveDefault = tab3Prefs.getBoolean(cosmicRayNoiseReducerActive,
						cosmicRayNoiseReducerActiveValue);
				// Back to the earlier scheme: the ...Default field receives the stored flag and
				// ...Value is the fallback.
				AstroPixelProcessor.cosmicRayNoiseReducerActive = cosmicRayNoiseReducerActiveDefault;
				emptyText += logPrefix + " the stored cosmic ray and noise reducer is active: "
						+ cosmicRayNoiseReducerActiveDefault + System.lineSeparator();

				/**
				 * Load setting for cosmic Ray and Noise reducer Lower Size Limit Percentage
				 * value
				 */

				lowerLimitAreaSizeIndexDefault = tab3Prefs.getInt(lowerLimitAreaSizeIndex,
						lowerLimitAreaSizeIndexValue);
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
				// The key is registrationModeIndex2 and registrationModeIndex is the fallback. The
				// same scheme, with the name ending in 2 as the key, recurs for model,
				// interpolation, normalization, integrate, composition, LNC and drizzle kernel
				// settings.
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
				// The local names differ from the AstroPixelProcessor ones, for example
				// integrateMultiChannelIndexDefault and multiChannelFilterIndex. The key string is
				// the common link when tracing a setting.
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
				AstroPixelProcessor.localNormRejectionActive = integrateLocalNormActiveDefault;
				emptyText += logPrefix + " the stored local normalization rejection is active: "
						+ integrateLocalNormActiveDefault + System.lineSeparator();

				/**
				 * Load setting for TAB6 Outlier Rejection filter index
				 */

				integrateFilterIndexDefault = tab6Prefs.getInt(outlierRejectionFilterIndex, outlierRejectionFilterIndexValue);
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
				// A stored 2 is swapped for compositionModeIndex before it is published.
				// AstroPixelProcessor.compositionModeIndexSetting therefore never receives 2 from
				// the store unless compositionModeIndex itself is 2. Stored 0, 1 or 3 are passed
				// on as they are.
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
				// The stored coordinates reach WindowLayout before the screen check further down.
				// When that check fails they are overwritten. The check therefore has to stay
				// after all four windows have been loaded, or it would judge a mix of old and new
				// values.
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

				// The frame list screen ID is one of the four IDs tested against screenCount
				// below.
				frameListFrameScreenIDDefault = appPrefs.getInt("frame.list.frame.screenID", defaultFrameListScreenId);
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
				// This number decides the "CPU" or "OpenGL" label further down.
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
				// The console window's values go to the WindowLayout.frame fields.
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
				// Only mode 1 is labelled "CPU"; every other value, an unexpected one included, is
				// labelled "OpenGL". The label is used only in the log text;
				// WindowLayout.viewerType keeps the number.
				if (imageViewerFrameModeDefault == 1) {
					activeImageViewerFrameMode = "CPU";
				}

				// Only the four screen IDs are tested, each against WindowLayout.screenCount. The
				// x, y, width and height values are never compared with allScreensBounds here;
				// they only appear in the fallback log below. A negative ID passes the test. One
				// failing ID resets all four windows: with screenCount 2 and stored IDs 0, 1, 1
				// and 2, the console ID 2 fails and every window takes its fallback values.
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
					// This branch first logs each window's screen ID against screenCount and its
					// edges against allScreensBounds. Only then are all windows reset, so the log
					// shows the rejected values.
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
					// The right edge printed here is x plus width. For example, x 1800 and width
					// 400 give 2200, printed next to a combined screen width such as 1920. The sum
					// is only logged and never tested.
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

					// Chained assignment runs right to left. The field takes the fallback value
					// first, then WindowLayout receives the same value, so both hold the same
					// numbers after the reset.
					WindowLayout.mainFrameX = appMainFrameLocationXDefault = appMainFrameLocationXValue;

					WindowLayout.mainFrameY = appMainFrameLocationYDefault = appMainFrameLocationYValue;

					WindowLayout.mainFrameWidth = appMainFrameWidthDefault = appMainFrameWidthValue;

					WindowLayout.mainFrameHeight = appMainFrameHeightDefault = appMainFrameHeightValue;

					WindowLayout.listFrameScreen = frameListFrameScreenIDDefault = defaultFrameListScreenId;

					WindowLayout.listFrameX = frameListFrameLocationXDefault = defaultFrameListX;

					WindowLayout.listFrameY = frameListFrameLocationYDefault = defaultFrameListY;

					WindowLayout.listFrameWidth = frameListFrameWidthDefault = defaultFrameListWidth;

					WindowLayout.listFrameHeight = frameListFrameHeightDefault = defaultFrameListHeight;

					// The fallback also resets the viewer mode, even though the check above looked
					// only at screen IDs.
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

				// preferences have been loaded:
				autoSaveEnabled = true;

			}

			catch (IllegalStateException | IllegalArgumentException | NullPointerException ex) {
				// Only these three exception types are caught. The Preferences getters throw
				// IllegalStateException once their node has been removed. Unboxing a null Boolean
				// fallback, such as defaultForceCfaPattern, throws NullPointerException. Settings
				// read before the failure keep their loaded values, and the assignment to
				// autoSaveEnabled at the end of the try block is skipped; this block itself does
				// not set it. After logging, applySettings() is called.
				logger.warning(
						"There was an exception raised in the setup of the preferences" + System.lineSeparator() + ex);
				// This text goes to emptyText, alongside the logger warning, so the load log
				// records that the load stopped partway.
				emptyText += logPrefix + " There was an exception raised in the setup of the preferences. Using defaults."
						+ System.lineSeparator();
				// Using default values for proceeding in the correct way.
				applySettings();
			}

		}

		else {
			// Reached both when checkBackingStore() returns false and when an earlier load has
			// already set autoSaveEnabled. In either case nothing is read from the store, this
			// warning is logged and applySettings() is called.
			logger.warning("Could not access the filesystem to retrieve/store preferences.");
			emptyText += logPrefix + " Could not access the filesystem to retrieve/store preferences." + System.lineSeparator();
			// Using default values for proceeding in the correct way.
			applySettings();
		}

	}
}
