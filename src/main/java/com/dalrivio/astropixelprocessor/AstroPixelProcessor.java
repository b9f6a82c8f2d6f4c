package com.dalrivio.astropixelprocessor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.lang.management.ManagementFactory;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import com.dalrivio.applicationListeners.MainWindowListener;
import com.dalrivio.applicationStartup.ApplicationStartupWorker;
import com.dalrivio.applicationStartup.NativeLibraryLoader2;
import com.dalrivio.applicationStartup.StartupLog;
import com.dalrivio.fileChoosers.ChooserPreloader;
import com.dalrivio.deepSky.LicenseWorker;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.deepSky.RgbSliderPanel;
import com.sun.management.OperatingSystemMXBean;
import com.jogamp.opengl.GLProfile;

/**
 * The program's main class: the state that the windows and the jobs share, and the start.
 */
public class AstroPixelProcessor {

	/**
	 * Read once when the class initializes; it is the thread slider's maximum and starting value
	 * in showMainWindows and the processor count printed in systemInfo. availableProcessors is at
	 * least 1, so the JobPools sized from threadCount always get a positive size, which
	 * ThreadPoolExecutor requires.
	 */
	public static int noProcAvailable = Runtime.getRuntime().availableProcessors();
	/**
	 * The three JobPools and workerThreadCount copy this value when the class initializes, because
	 * static fields initialize in source order and they are declared below it; assigning
	 * threadCount later does not by itself change those copies. It must stay above them, since a
	 * static initializer cannot read a field declared further down by its simple name.
	 */
	public static int threadCount = noProcAvailable;

	// ---- start ----

	public static JLabel acceptedLabel = new JLabel();
	public static Color activeForeground = Color.WHITE;
	/**
	 * Like the other Object fields ending in Active, it is read in applyStoredSettings through a
	 * cast and unboxed, as in setSelected((Boolean) adaptivePedestalActive), so it must hold a
	 * Boolean by then: null throws a NullPointerException on unboxing, another type a
	 * ClassCastException. The Object fields ending in Setting that feed the RGB sliders are cast
	 * to Integer the same way. The three cosmetic flags are the exception: they are read with
	 * Boolean.TRUE.equals and treat null as false.
	 */
	public static Object adaptivePedestalActive;
	public static JCheckBox adaptivePedestalCheckBox = new JCheckBox();
	public static Object alignChannelsActive;
	public static JCheckBox alignChannelsCheckBox = new JCheckBox();
	public static JComboBox<String> alignmentModeCombo = new JComboBox<>();
	public static String[] alignmentModes = {};
	public static JComboBox<String> alignmentTypeCombo = new JComboBox<>();
	public static String[] alignmentTypes = {};
	public static String analyticalChartType;
	public static JLabel appLabel = new JLabel();
	public static Object applyRegistrationActive;
	public static JCheckBox applyRegistrationCheckBox = new JCheckBox();
	public static String architecture = "";
	public static Object autoDetectMasters;
	public static Object autoDetectMastersActive;
	public static JCheckBox autoDetectMastersBox = new JCheckBox();
	public static JCheckBox autoSelectBox = new JCheckBox();
	public static int automaticStarNumberIndex;
	public static Object automaticStarsTargetActive;
	public static JCheckBox automaticStarsTargetCheckBox = new JCheckBox();
	public static boolean backwardSyncing;
	public static int badPixelMapColdPixPercIndex;
	public static int badPixelMapCreateBpmIndex;
	public static int badPixelMapCreateIndex;
	public static int badPixelMapHotPixKappaIndex;
	public static JLabel biasFramesLabel = new JLabel();
	public static JComboBox<String> biasIntegrationComboBox = new JComboBox<>();
	public static JComboBox<Float> biasKappaHighComboBox = new JComboBox<>();
	public static JComboBox<Float> biasKappaLowComboBox = new JComboBox<>();
	public static JComboBox<String> biasRejectionComboBox = new JComboBox<>();
	public static JCheckBox biasRejectionMapCheckBox = new JCheckBox();
	public static JSlider blackSlider = new JSlider();
	public static int[] blockSizesLarge;
	public static int[] blockSizesSmall;
	public static Object blueMultiplier;
	public static Object blueMultiplierSetting;
	public static JButton calibratedFramesDirectoryButton = new JButton();
	public static boolean calibratedPreview;
	public static JCheckBox calibratedPreviewCheckBox = new JCheckBox();
	public static boolean calibratedPreviewReady;
	/**
	 * The JComponent fields initialized with new JButton() start as plain empty buttons, so they
	 * are non-null from class initialization; declaring them as JComponent lets another kind of
	 * component be assigned later without changing the field's type.
	 */
	public static JComponent calibrationFirstItem = new JButton();
	public static JComponent calibrationFlowEighthItem = new JButton();
	public static JComponent calibrationFlowFifthItem = new JButton();
	public static JComponent calibrationFlowFirstItem = new JButton();
	public static JComponent calibrationFlowFourthItem = new JButton();
	public static JComponent calibrationFlowSecondItem = new JButton();
	public static JComponent calibrationFlowSeventhItem = new JButton();
	public static JComponent calibrationFlowSixthItem = new JButton();
	public static JComponent calibrationFlowThirdItem = new JButton();
	public static JComponent calibrationFourthItem = new JButton();
	public static boolean calibrationOn;
	public static Object calibrationOptionActive;
	public static JComponent calibrationSecondItem = new JButton();
	public static JComponent calibrationThirdItem = new JButton();
	public static Object calibrationWarningsActive;
	public static JCheckBox calibrationWarningsCheckBox = new JCheckBox();
	public static JCheckBox cameraColorMatrixBox = new JCheckBox();
	public static JCheckBox cameraWhiteBalanceBox = new JCheckBox();
	public static Object cfaPattern;
	/**
	 * Its items come from DemosaicWorker.cfaPatternsWithSupported, read here, so that class
	 * initializes first. applyStoredSettings selects cfaPatternSetting with setSelectedItem, which
	 * on a non-editable combo leaves the selection unchanged when the value equals none of these
	 * items.
	 */
	public static JComboBox<String> cfaPatternComboBox = new JComboBox<>(com.dalrivio.demosaic.DemosaicWorker.cfaPatternsWithSupported);
	public static Object cfaPatternSetting;
	public static JLabel channelCountLabel = new JLabel();
	public static JComboBox<String> channelIntegrationComboBox = new JComboBox<>();
	public static String[] channelIntegrationOptions = {"integrate per channel", "integrate all channels", "integrate both"};
	public static ChooserPreloader chooserFactory;
	public static boolean clearConfirmEnabled = true;
	public static Font clearFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	public static JCheckBox clearedForBpmBox = new JCheckBox();
	public static boolean clearingMemory;
	public static JComboBox<Double> coldColumnKappaComboBox = new JComboBox<>();
	public static JComboBox<Integer> coldPixelPercentComboBox = new JComboBox<>();
	public static Integer[] coldPixelPercentages;
	public static JComponent comboSecondary = new JButton();
	public static JComboBox<String> compositionComboBox = new JComboBox<>();
	public static int compositionModeIndex;
	public static int compositionModeIndexSetting;
	public static JTextArea consoleArea;
	public static boolean consoleDetached;
	public static int consoleOwner = 10000;
	public static ConsolePanel consolePanel;
	public static JPanel contentPanel = new JPanel();
	public static boolean continueOnErrors;
	public static JLabel copHorizontalLabel = new JLabel();
	public static JLabel copVerticalLabel = new JLabel();
	public static Object cosmeticColdColKappaActive;
	public static int cosmeticColdColKappaIndex;
	public static JCheckBox cosmeticColdColumnCheckBox = new JCheckBox();
	public static Object cosmeticCorrectionColdColActive;
	public static int cosmeticCorrectionColdColKappaIndex;
	public static Object cosmeticCorrectionHotColActive;
	public static int cosmeticCorrectionHotColKappaIndex;
	public static Object cosmeticCorrectionHotPixActive;
	public static int cosmeticCorrectionHotPixKappaIndex;
	public static Object cosmeticHotColKappaActive;
	public static int cosmeticHotColKappaIndex;
	public static JCheckBox cosmeticHotColumnCheckBox = new JCheckBox();
	public static Object cosmeticHotPixKappaActive;
	public static JCheckBox cosmeticHotPixelCheckBox = new JCheckBox();
	public static Object cosmicRayNoiseReducerActive;
	public static JCheckBox cosmicRayReducerCheckBox = new JCheckBox();
	public static JLabel countLabel = new JLabel();
	public static JFrame cpuViewerFrame;
	public static Object create32BitMastersActive;
	public static JCheckBox create32BitMastersCheckBox = new JCheckBox();
	public static JComboBox<String> createBpmCombo = new JComboBox<>();
	public static Object createDrizzleMapActive;
	public static JCheckBox createDrizzleMapCheckBox = new JCheckBox();
	public static boolean createMainPanelOnStart;
	public static Object createMasterBdfActive;
	public static JCheckBox createMasterBdfCheckBox = new JCheckBox();
	public static Object createNormalizationMapActive;
	public static JCheckBox createNormalizationMapCheckBox = new JCheckBox();
	public static Object createOutlierMapActive;
	public static JCheckBox createOutlierMapCheckBox = new JCheckBox();
	public static JComponent cropToolFifthItem = new JButton();
	public static JComponent cropToolFirstItem = new JButton();
	public static JComponent cropToolFourthItem = new JButton();
	public static JComponent cropToolSecondItem = new JButton();
	public static JComponent cropToolThirdItem = new JButton();
	public static JComboBox<String> darkFlatIntegrationComboBox = new JComboBox<>();
	public static JComboBox<Float> darkFlatKappaHighComboBox = new JComboBox<>();
	public static JComboBox<Float> darkFlatKappaLowComboBox = new JComboBox<>();
	public static JComboBox<String> darkFlatRejectionComboBox = new JComboBox<>();
	public static JCheckBox darkFlatRejectionMapCheckBox = new JCheckBox();
	public static JLabel darkFramesLabel = new JLabel();
	public static JComboBox<String> darkIntegrationComboBox = new JComboBox<>();
	public static JComboBox<Float> darkKappaHighComboBox = new JComboBox<>();
	public static JComboBox<Float> darkKappaLowComboBox = new JComboBox<>();
	public static JComboBox<String> darkRejectionComboBox = new JComboBox<>();
	public static JCheckBox darkRejectionMapCheckBox = new JCheckBox();
	public static JComponent dataDownloadItem = new JButton();
	public static JComponent dataProcessingFifthItem = new JButton();
	public static JComponent dataProcessingFirstItem = new JButton();
	public static JComponent dataProcessingFourthItem = new JButton();
	public static JComponent dataProcessingSecondItem = new JButton();
	public static JComponent dataProcessingThirdItem = new JButton();
	public static JComponent deconvolutionItem = new JButton();
	public static JComponent defFormatItem = new JButton();
	public static Font defaultFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	public static Object demosaicAlgorithm;
	public static Object demosaicAlgorithmSetting;
	public static Object demosaicBayerXTransCfaActive;
	public static JCheckBox demosaicCheckBox = new JCheckBox();
	public static JComboBox<String> demosaicComboBox = new JComboBox<>();
	public static JComboBox<String> descriptorComboBox = new JComboBox<>();
	public static String[] descriptorOptions = {"automatic", "triangles", "quadrilaterals", "pentagons"};
	public static JPanel detailPanel = new JPanel();
	/**
	 * A new 32 by 32 TYPE_INT_ARGB image starts with every pixel zero, that is fully transparent,
	 * so until something is drawn into it or the field is replaced this icon shows nothing while
	 * still taking 32 by 32 pixels of room.
	 */
	public static ImageIcon dialogIcon = new ImageIcon(new java.awt.image.BufferedImage(32, 32, java.awt.image.BufferedImage.TYPE_INT_ARGB));
	public static JComboBox<String> diffractionProtectionComboBox = new JComboBox<>();
	public static int diffractionProtectionIndex;
	public static int diffractionProtectionIndexSetting;
	public static Object disableNormalizationActive;
	public static JCheckBox disableNormalizationCheckBox = new JCheckBox();
	public static Object disableRegistrationActive;
	public static JCheckBox disableRegistrationCheckBox = new JCheckBox();
	public static Object disableStarAnalysisActive;
	public static JComboBox<String> displayModeComboBox = new JComboBox<>();
	public static String[] displayModes = {"linear", "square root", "logarithmic", "asinh", "auto stretch"};
	public static java.beans.PropertyChangeListener dividerLocationListener;
	public static int drizzleDropletSizeIndex;
	public static JComboBox<String> drizzleKernelComboBox = new JComboBox<>();
	public static int drizzleKernelIndex;
	public static String[] drizzleKernels = {"point kernel", "square kernel", "top hat kernel", "gauss kernel"};
	public static JComboBox<Double> dropSizeComboBox = new JComboBox<>();
	public static Object enableMbbActive;
	public static JCheckBox enableMbbCheckBox = new JCheckBox();
	public static Charset encoding = StandardCharsets.UTF_8;
	public static boolean fat32Warned;
	public static JComponent fieldQuaternary = new JButton();
	public static JComponent fieldTertiary = new JButton();
	public static JComboBox<String> filterComboBox = new JComboBox<>();
	public static String[] filterOptions = {"image", "calibrated by type", "calibrated", "calibrated with flags", "session"};
	public static JComponent fitsFirstItem = new JButton();
	public static JComponent fitsFourthItem = new JButton();
	public static JComponent fitsSecondItem = new JButton();
	public static JComponent fitsThirdItem = new JButton();
	public static JComboBox<String> flatBlurComboBox = new JComboBox<>();
	public static JLabel flatFramesLabel = new JLabel();
	public static JComboBox<String> flatIntegrationComboBox = new JComboBox<>();
	public static JComboBox<Float> flatKappaHighComboBox = new JComboBox<>();
	public static JComboBox<Float> flatKappaLowComboBox = new JComboBox<>();
	public static JComboBox<String> flatNormalizationMethodComboBox = new JComboBox<>();
	public static JComboBox<String> flatRejectionComboBox = new JComboBox<>();
	public static JCheckBox flatRejectionMapCheckBox = new JCheckBox();
	public static boolean flipEnabled;
	public static boolean flipped;
	public static JSlider flippedBlackSlider = new JSlider();
	public static JSlider flippedWhiteSlider = new JSlider();
	public static JCheckBox forceCfaBox = new JCheckBox();
	public static Object forceCfaPatternActive;
	public static boolean forwardSyncing;
	/**
	 * DecimalFormat "0.00" always prints two decimals and by default rounds half-even: 1.5 becomes
	 * "1.50", 0.456 becomes "0.46" and 0.125 becomes "0.12". The decimal separator follows the
	 * default locale, so some systems print "1,50". The many "0.00" formats in this class behave
	 * the same way. DecimalFormat is not synchronized, so each shared instance suits one thread at
	 * a time.
	 */
	public static DecimalFormat fovFormat = new DecimalFormat("0.00");
	public static JLabel fovHeightLabel = new JLabel();
	/**
	 * Minimum 1, maximum 100, starting at 100, like fovWidthSlider and lightsSlider. launch
	 * attaches its change listener after applyStoredSettings, which does not set it, so it keeps
	 * this start value unless other code moves it.
	 */
	public static JSlider fovHeightLimitSlider = new JSlider(1, 100, 100);
	public static JLabel fovLabel = new JLabel();
	public static JLabel fovRotationLabel = new JLabel();
	/**
	 * Range -180 to 180, starting at 0; RotationSliderListener is attached in launch.
	 */
	public static JSlider fovRotationSlider = new JSlider(-180, 180, 0);
	public static JLabel fovWidthLabel = new JLabel();
	public static JSlider fovWidthSlider = new JSlider(1, 100, 100);
	public static boolean frameListCollapsed;
	/** The frame list's column order, set when the preferences load: view position i shows column frameListColumnOrder[i]. */
	public static byte[] frameListColumnOrder;
	public static boolean frameListDetached;
	/**
	 * Null until the detached frame list window is built; showSecondaryWindows checks for that.
	 * MainWindowListener2 revalidates and repaints it on its own window events, which arrive only
	 * once the window exists.
	 */
	public static JFrame frameListFrame;
	public static JPanel frameListPlaceholder = new JPanel();
	public static JComponent frameOperationsFifthItem = new JButton();
	public static JComponent frameOperationsFirstItem = new JButton();
	public static JComponent frameOperationsFourthItem = new JButton();
	public static JComponent frameOperationsSecondItem = new JButton();
	public static JComponent frameOperationsSixthItem = new JButton();
	public static JComponent frameOperationsThirdItem = new JButton();
	public static JLabel frameRowsLabel = new JLabel();
	public static JComponent gifFirstItem = new JButton();
	public static JComponent gifSecondItem = new JButton();
	public static JComponent gifThirdItem = new JButton();
	public static Object greenMultiplier;
	public static Object greenMultiplierSetting;
	public static JLabel hddLabel = new JLabel();
	public static Color highColor = Color.WHITE;
	public static JPanel histogramChartPanel = new JPanel();
	public static JPanel histogramContainer = new JPanel();
	public static JComboBox<Double> hotColumnKappaComboBox = new JComboBox<>();
	public static JComboBox<Double> hotPixelCorrectionKappaComboBox = new JComboBox<>();
	public static JComboBox<Double> hotPixelKappaComboBox = new JComboBox<>();
	public static Double[] hotPixelKappaValues;
	public static Image iconImage;
	public static double[][] identityMatrix;
	public static JComponent imageAdjustFirstItem = new JButton();
	public static JComponent imageAdjustSecondItem = new JButton();
	public static JComponent imageAdjustThirdItem = new JButton();
	public static int imageSplitDividerPosition;
	public static JSplitPane imageSplitPane = new JSplitPane();
	public static int imageSplitPaneWidth;
	public static boolean imageViewerActive;
	public static boolean imageViewerDetached;
	public static JComponent imageViewerEighthItem = new JButton();
	public static JComponent imageViewerEleventhItem = new JButton();
	public static JComponent imageViewerFifthItem = new JButton();
	public static JComponent imageViewerFirstItem = new JButton();
	public static JComponent imageViewerFourthItem = new JButton();
	public static JComponent imageViewerNinthItem = new JButton();
	public static JPanel imageViewerPanel = new JPanel(new BorderLayout());
	public static JPanel imageViewerPlaceholder = new JPanel();
	public static JScrollPane imageViewerScrollPane = new JScrollPane();
	public static JComponent imageViewerSecondItem = new JButton();
	public static JComponent imageViewerSeventhItem = new JButton();
	public static JComponent imageViewerSixthItem = new JButton();
	public static double imageViewerSplitRatio;
	public static JComponent imageViewerTenthItem = new JButton();
	public static JComponent imageViewerThirdItem = new JButton();
	public static Color inactiveForeground = Color.WHITE;
	public static int integrateFilterIndex;
	public static int integrateKappaHighIndex;
	public static int integrateKappaLowIndex;
	public static Object integrateLocalNormActive;
	public static int integrateMethodIndexSetting;
	public static int integrateModeIndex;
	public static int integrateMultiChannelIndex;
	public static int integrateMultiSessionIndex;
	public static Object integrateNoUnderOvershootActive;
	public static int integrateScaleIndex;
	public static int integrateWeightsIndex;
	public static int integrateWeightsIndexSetting;
	public static JComboBox<String> integrationModeComboBox = new JComboBox<>();
	public static JComboBox<Float> integrationScaleComboBox = new JComboBox<>();
	public static JButton integrationsDirectoryButton = new JButton();
	public static int interpolationMethodIndex;
	public static JComponent jpegFirstItem = new JButton();
	public static JComponent jpegSecondItem = new JButton();
	public static JComponent jpegThirdItem = new JButton();
	public static String jvmInfo = "";
	public static Object keepIntermediateActive;
	public static boolean libRawLoaded;
	public static String licenseCode = "";
	public static JLabel lightFramesLabel = new JLabel();
	public static JComboBox<String> lightIntegrationComboBox = new JComboBox<>();
	public static JComboBox<Float> lightKappaHighComboBox = new JComboBox<>();
	public static JComboBox<Float> lightKappaLowComboBox = new JComboBox<>();
	public static JComboBox<String> lightRejectionComboBox = new JComboBox<>();
	public static JLabel lightsLabel = new JLabel();
	public static JSlider lightsSlider = new JSlider(1, 100, 100);
	public static JSplitPane listSplitPane = new JSplitPane();
	public static JComboBox<String> lncDegreeComboBox = new JComboBox<>();
	public static int lncDegreeIndex;
	public static int lncDegreeIndexSetting;
	public static JComboBox<Integer> lncIterationsComboBox = new JComboBox<>();
	public static int lncIterationsIndex;
	public static int lncIterationsIndexSetting;
	public static ToneCurves lookUpTables;
	public static boolean lowSpaceWarned;
	/** The smallest star area, in pixels, that star analysis keeps; 4 is the default (index 0). */
	public static JComboBox<Integer> lowerLimitAreaSizeComboBox = new JComboBox<>(java.util.stream.IntStream.rangeClosed(4, 25).boxed().toArray(Integer[]::new));
	/**
	 * Index into lowerLimitAreaSizeComboBox, whose items are 4 through 25, so index i selects an
	 * area of 4 + i pixels: 0 gives 4, 3 gives 7 and 21 gives 25. Valid values are 0 to 21, or -1
	 * for no selection.
	 */
	public static int lowerLimitAreaSizeIndex;
	public static JPanel mainContentPanel = new JPanel();
	public static JTabbedPane mainTabbedPane = new JTabbedPane();
	public static Object masterBiasIntegrate;
	public static int masterBiasIntegrateIndex;
	public static Object masterBiasKappaHigh;
	public static int masterBiasKappaHighIndex;
	public static Object masterBiasKappaLow;
	public static int masterBiasKappaLowIndex;
	public static Object masterBiasOutlier;
	public static int masterBiasOutlierIndex;
	public static Object masterBiasRejectionMap;
	public static Object masterBiasRejectionMapActive;
	public static Object masterDarkFlatIntegrate;
	public static int masterDarkFlatIntegrateIndex;
	public static Object masterDarkFlatKappaHigh;
	public static int masterDarkFlatKappaHighIndex;
	public static Object masterDarkFlatKappaLow;
	public static int masterDarkFlatKappaLowIndex;
	public static Object masterDarkFlatOutlier;
	public static int masterDarkFlatOutlierIndex;
	public static Object masterDarkFlatRejectionMap;
	public static Object masterDarkFlatRejectionMapActive;
	public static Object masterDarkIntegrate;
	public static int masterDarkIntegrateIndex;
	public static Object masterDarkKappaHigh;
	public static int masterDarkKappaHighIndex;
	public static Object masterDarkKappaLow;
	public static int masterDarkKappaLowIndex;
	public static Object masterDarkOutlier;
	public static int masterDarkOutlierIndex;
	public static Object masterDarkRejectionMap;
	public static Object masterDarkRejectionMapActive;
	public static Object masterDefinitionFileActive;
	public static Object masterFlatBlur;
	public static int masterFlatBlurIndex;
	public static Object masterFlatIntegrate;
	public static int masterFlatIntegrateIndex;
	public static Object masterFlatKappaHigh;
	public static int masterFlatKappaHighIndex;
	public static Object masterFlatKappaLow;
	public static int masterFlatKappaLowIndex;
	public static Object masterFlatNormalize;
	public static int masterFlatNormalizeIndex;
	public static Object masterFlatOutlier;
	public static int masterFlatOutlierIndex;
	public static Object masterFlatRejectionMap;
	public static Object masterFlatRejectionMapActive;
	public static JButton masterFramesDirectoryButton = new JButton();
	public static double maxHeapMb;
	/** The automatic number of stars target choices; index 27 is the default. */
	public static Integer[] starNumberOptions = java.util.stream.IntStream.rangeClosed(1, 50).map(i -> i * 100).boxed().toArray(Integer[]::new);
	/**
	 * The combo model copies starNumberOptions, 100 to 5000 in steps of 100, 50 items: index i
	 * holds (i + 1) * 100, so index 27 is 2800 and index 49 is 5000. applyStoredSettings selects
	 * among them with automaticStarNumberIndex.
	 */
	public static JComboBox<Integer> maximumStarTargetComboBox = new JComboBox<>(starNumberOptions);
	public static Object mbbPercentage;
	public static Color mediumColor = Color.WHITE;
	public static JComboBox<String> modeCombo = new JComboBox<>();
	public static boolean monitorReady;
	public static Object multiChannelActive;
	public static int multiChannelFilterIndex;
	public static Object multiChannelMode;
	public static int multiClickInterval;
	public static Object multiSessionActive;
	public static Object multiSessionMode;
	public static int multiSessionOptionsIndex;
	/**
	 * ResourceChecker only appends to it: one line per temporary directory step, copy or load,
	 * each starting with nativeLibraryLogPrefix and ending with the line separator, so the log
	 * grows with every native handled.
	 */
	public static String nativeLibraryLog = "";
	public static String nativeLibraryLogPrefix = "";
	/**
	 * Unlike nativeLibraryLog, NativeLibraryLoader.loadOpenGLLibraries assigns it afresh, so each
	 * run of that method starts it over with its two header lines and adds at most one failure
	 * line.
	 */
	public static String nativeLoadLog = "";
	public static Object neutralizeBackgroundActive;
	public static JCheckBox neutralizeBackgroundCheckBox = new JCheckBox();
	public static Color noImageColor = Color.WHITE;
	public static JLabel noImageLabel = new JLabel();
	public static Object noUnderOvershootActive;
	public static JComponent nonStaticPreviewItem = new JButton();
	public static Color normalColor = Color.WHITE;
	public static JComboBox<String> normalizationMethodComboBox = new JComboBox<>();
	public static int normalizationMethodIndex;
	public static String[] normalizationMethods = {"no normalization", "add", "multiply", "add-scale", "multiply-scale"};
	public static JComboBox<String> normalizationModeComboBox = new JComboBox<>();
	public static int normalizationModeIndex;
	public static Object normalizationNoUnderOvershootActive;
	public static JCheckBox normalizationNoUnderOvershootCheckBox = new JCheckBox();
	public static int normalizationScaleIndex;
	public static JCheckBox normalizeToggle = new JCheckBox();
	public static JButton normalizedFramesDirectoryButton = new JButton();
	public static JComboBox<String> normalizedInterpolationComboBox = new JComboBox<>();
	public static JComboBox<Float> normalizedScaleComboBox = new JComboBox<>();
	public static DecimalFormat numberFormat = new DecimalFormat("0.00");
	/**
	 * Reset to false and then set by NativeLibraryLoader.loadOpenGLLibraries: true only when every
	 * native of the matching platform was copied; an operating system name containing none of
	 * "win", "lin", "mac" or "osx" leaves it false.
	 */
	public static boolean openGlLibsAvailable;
	public static boolean openGlSelected;
	public static boolean openGlViewerActive;
	public static Frame openGlViewerFrame;
	public static JComboBox<String> optionCombo = new JComboBox<>();
	public static JComponent optionFieldA = new JButton();
	public static JComponent optionFieldB = new JButton();
	public static String osArch = "";
	public static String osArchitecture = "";
	/**
	 * The cast needs the platform bean to implement com.sun.management.OperatingSystemMXBean, as
	 * it does on HotSpot-based JVMs; that interface adds system-wide CPU and memory readings the
	 * standard java.lang.management interface lacks. The bean is fetched once, at class
	 * initialization.
	 */
	public static OperatingSystemMXBean osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
	public static JLabel osCpuLabel = new JLabel();
	public static JLabel osMemLabel = new JLabel();
	/**
	 * Empty until initialize sets it to the lowercased os.name. NativeLibraryLoader tests it with
	 * lowercase substrings, so the native check must run after initialize.
	 */
	public static String osName = "";
	public static int outlierKappaHighIndex;
	public static int outlierKappaLowIndex;
	public static int outlierRejectionFilterIndex;
	public static JComboBox<String> pairCombo = new JComboBox<>();
	public static JComponent pairDetailField = new JButton();
	public static String[] pairNames = {};
	public static int patternRecognitionDescriptorsIndex;
	public static int patternRecognitionIndex;
	public static int pixelInterpolationFilterIndex;
	public static int pixelInterpolationIndex;
	public static JCheckBox pixelNoUnderOvershootCheckBox = new JCheckBox();
	public static Color placeholderColor = Color.WHITE;
	public static JLabel placeholderLabel = new JLabel();
	public static JComponent plateSolveItem = new JButton();
	public static JComponent pngFirstItem = new JButton();
	public static JComponent pngSecondItem = new JButton();
	public static JPanel previewControlPanel = new JPanel();
	public static javax.swing.JCheckBoxMenuItem previewToggle = new javax.swing.JCheckBoxMenuItem();
	public static JComponent primaryCombo = new JButton();
	public static String productName = "";
	public static int projectionMethodIndex;
	public static boolean projectiveActive;
	public static JCheckBox projectiveToggle = new JCheckBox();
	public static JLabel ramLabel = new JLabel();
	public static String readyMessage = "";
	public static Object redMultiplier;
	public static Object redMultiplierSetting;
	public static boolean referenceDialogPending;
	public static JCheckBox registerNoUnderOvershootCheckBox = new JCheckBox();
	public static JButton registeredFramesDirectoryButton = new JButton();
	public static int registeredFramesScaleIndex;
	public static JComboBox<String> registeredInterpolationComboBox = new JComboBox<>();
	public static JComboBox<Float> registeredScaleComboBox = new JComboBox<>();
	public static JComboBox<String> registrationInterpolationComboBox = new JComboBox<>();
	public static JComboBox<String> registrationModeComboBox = new JComboBox<>();
	public static int registrationModeIndex;
	public static JComboBox<String> registrationModelComboBox = new JComboBox<>();
	public static int registrationModelIndex;
	public static String[] registrationModels = {"projective", "calibrated projective"};
	public static String[] registrationModes = {"normal", "mosaic", "comet/one-star"};
	public static boolean registrationOn;
	public static JLabel rejectedLabel = new JLabel();
	public static Object removeLightPollutionActive;
	public static JCheckBox removeLightPollutionCheckBox = new JCheckBox();
	public static JCheckBox rendererToggle = new JCheckBox();
	public static java.awt.event.ComponentListener resourceMonitorListener;
	public static ResourceMonitorTask resourceMonitorTask;
	public static boolean rotateEnabled;
	public static DecimalFormat rotationFormat = new DecimalFormat("0.00");
	public static int saveNormalizedFramesScaleIndex;
	public static int saveNormalizedInterpolationIndex;
	public static int saveNormalizedScaleIndex;
	public static int savedBlack;
	public static int savedFirstControlValue;
	public static int savedSecondControlValue;
	public static int savedWhite;
	public static JCheckBox scaleDarkCheckBox = new JCheckBox();
	public static JCheckBox scaleDarkFlatCheckBox = new JCheckBox();
	public static Object scaleMasterDarkActive;
	public static Object scaleMasterDarkFlatActive;
	public static JComboBox<String> scaleMethodComboBox = new JComboBox<>();
	public static JCheckBox scaleToFitCheckBox = new JCheckBox();
	public static JPanel secondaryPanel = new JPanel();
	public static boolean secondaryPanelVisible;
	public static DecimalFormat secondsFormat = new DecimalFormat("0.00");
	public static javax.swing.JToggleButton selectAllSecondToggle = new javax.swing.JToggleButton();
	public static javax.swing.JToggleButton selectAllToggle = new javax.swing.JToggleButton();
	public static JLabel selectedLabel = new JLabel();
	public static JCheckBox selectedMatchCheckBox = new JCheckBox();
	public static Object separateDarksActive;
	public static JCheckBox separateDarksCheckBox = new JCheckBox();
	public static JLabel sessionCountLabel = new JLabel();
	public static JComboBox<String> sessionIntegrationComboBox = new JComboBox<>();
	public static String[] sessionIntegrationOptions = {"integrate per session", "integrate all sessions", "integrate both"};
	public static boolean shuttingDown;
	public static JCheckBox skipStarAnalysisCheckBox = new JCheckBox();
	/**
	 * Index into sortColumnComboBox, whose items are sortOptions: the sortable columns 0 and 2 to
	 * 14 of frameListColumns, 14 entries. So index 0 is "file name", 1 is "file" (column 1,
	 * "type", is skipped) and 5 is "stars". applyStoredSettings skips a negative value; one above
	 * 13 makes setSelectedIndex throw IllegalArgumentException.
	 */
	public static int sortComboIndex;
	public static Object sortFramesActive;
	public static JCheckBox sortFramesButton = new JCheckBox();
	public static Object sortFramesOnLoad;
	public static boolean soundOnCompletionMode;
	public static Object splitChannelsActive;
	public static JCheckBox splitChannelsCheckBox = new JCheckBox();
	public static JComponent starDetectionFirstItem = new JButton();
	public static JComponent starDetectionSecondItem = new JButton();
	public static JComponent starDetectionThirdItem = new JButton();
	public static JComponent starStackingFirstItem = new JButton();
	public static JComponent starStackingSecondItem = new JButton();
	public static boolean startMatchScores;
	public static Color statusColor = Color.WHITE;
	public static JComponent stepControl1 = new JButton();
	public static JComponent stepControl2 = new JButton();
	public static JComponent stepControl3 = new JButton();
	public static JComponent stepControl4 = new JButton();
	public static String systemInfo = "";
	public static double systemMemoryMb;
	public static JTabbedPane tabbedPane = new JTabbedPane();
	public static JMenu tasksMenu = new JMenu();
	public static JTextField textFieldA = new JTextField();
	public static JTextField textFieldB = new JTextField();
	public static Font textFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	public static JComponent tiffFirstItem = new JButton();
	public static JComponent tiffSecondItem = new JButton();
	public static JComponent tiffThirdItem = new JButton();
	public static boolean toolTipsMode;
	public static int topBottomSplitLocation;
	public static JLabel totalFramesLabel = new JLabel();
	/**
	 * Pads to at least two digits and rounds to a whole number: 7 prints "07", 12 prints "12", 123
	 * prints "123".
	 */
	public static DecimalFormat twoDigitFormat = new DecimalFormat("00");
	public static Object useCameraColorMatrixActive;
	public static Object useCameraWhiteBalance;
	public static Object useCameraWhiteBalanceActive;
	public static Object useDynamicDistortionActive;
	public static boolean useGlViewer;
	public static JScrollBar viewerHorizontalScrollBar;
	public static JPanel viewerPanel = new JPanel();
	public static JScrollPane viewerScrollPane = new JScrollPane();
	public static JComponent viewerSecondControl;
	public static JScrollBar viewerVerticalScrollBar;
	public static String websiteName = "";
	public static String[] weightOptions = {"equal", "exposure", "quality", "SNR", "noise", "star shape"};
	public static JComboBox<String> weightsComboBox = new JComboBox<>();
	public static JSlider whiteSlider = new JSlider();
	public static JPanel workflowPanel = new JPanel();

	/** Shows how many threads the jobs use; ThreadCountListener updates it from the thread slider. */
	public JLabel threadLabel = new JLabel();

	// ---- end of start ----

	// ---- settings ----

	public static int TotalPhysMem = (int) (((com.sun.management.OperatingSystemMXBean) java.lang.management.ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize() / (1024 * 1024));
	public static JComponent advancedCheckBox = new JButton();
	public static JComboBox<String> advancedComboBox = new JComboBox<>();
	public static JComponent advancedComboBoxLabel = new JButton();
	public static JComponent advancedField = new JButton();
	public static JComponent advancedLabel = new JButton();
	public static JButton alignmentButton = new JButton();
	public static JComboBox<String> backgroundCorrectionComboBox = new JComboBox<>();
	public static JComponent backgroundCorrectionExtraField = new JButton();
	public static JComponent backgroundCorrectionExtraLabel = new JButton();
	public static JComponent backgroundCorrectionField = new JButton();
	public static JComponent backgroundCorrectionLabel = new JButton();
	public static JComboBox<String> backgroundCorrectionModelComboBox = new JComboBox<>();
	public static boolean consoleEnabled = true;
	public static Font dialogFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	public static JCheckBox disableAdvancedCheckBox = new JCheckBox();
	public static JCheckBox disableExtrasCheckBox = new JCheckBox();
	public static JComboBox<String> distortionCorrectionComboBox = new JComboBox<>();
	public static JComponent distortionCorrectionField = new JButton();
	public static JComponent distortionCorrectionLabel = new JButton();
	public static JComboBox<String> distortionCorrectionModelComboBox = new JComboBox<>();
	public static JComboBox<String> dsImageTypeComboBox = new JComboBox<>();
	public static JComponent dsImageTypeOption = new JButton();
	public static String[] dsImageTypes = {};
	public static JComponent enhanceCheckBox = new JButton();
	public static JComponent enhanceField = new JButton();
	public static JComponent enhanceLabel = new JButton();
	public static JComboBox<String> enhanceModeComboBox = new JComboBox<>();
	public static JComponent enhanceModeField = new JButton();
	public static JComponent enhanceModeLabel = new JButton();
	public static JComponent enhanceOption = new JButton();
	public static JComboBox<String> enhanceSettingComboBox = new JComboBox<>();
	public static JComponent extrasCheckBox = new JButton();
	public static JComponent extrasField = new JButton();
	public static JComponent extrasLabel = new JButton();
	public static JComponent extrasOption = new JButton();
	public static JScrollPane fileScrollPane = new JScrollPane();
	public static JComboBox<String> fineTuneComboBox = new JComboBox<>();
	public static JComponent fineTuneField = new JButton();
	public static JComponent fineTuneLabel = new JButton();
	public static JComboBox<String> fineTuneModelComboBox = new JComboBox<>();
	public static Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	public static JCheckBox lockSettingsCheckBox = new JCheckBox();
	public static JCheckBox lockableCheckBox = new JCheckBox();
	public static JComponent lockableCheckBoxOption = new JButton();
	public static JComponent lockableField = new JButton();
	public static JComponent lockableLabel = new JButton();
	public static JComboBox<String> lowPassFilterComboBox = new JComboBox<>();
	public static JComponent lowPassFilterField = new JButton();
	public static JComponent lowPassFilterLabel = new JButton();
	public static JCheckBox luminanceCheckBox = new JCheckBox();
	public static JComponent luminanceOption = new JButton();
	/**
	 * The maximum heap in whole megabytes, the byte count divided by 1048576 with the remainder
	 * dropped: a 4294967296-byte heap gives 4096. maxHeapMb and maxMemoryInMBytes hold the same
	 * quantity as doubles.
	 */
	public static int maxMemoryMB = (int) (Runtime.getRuntime().maxMemory() / (1024 * 1024));
	public static String[] modelOptions = {};
	public static JCheckBox monoCheckBox = new JCheckBox();
	public static JComponent monoOption = new JButton();
	public static JCheckBox overrideCheckBox = new JCheckBox();
	public static Image programIcon;
	public static int programName;
	public static JCheckBox redCheckBox = new JCheckBox();
	public static JComponent redOption = new JButton();
	public static String soundName;
	public static JComboBox<String> starAlignmentComboBox = new JComboBox<>();
	public static JComponent starAlignmentField = new JButton();
	public static JComponent starAlignmentLabel = new JButton();
	public static JComboBox<String> starAlignmentModelComboBox = new JComboBox<>();
	/**
	 * Both strings read their system properties once, at class initialization; versionInfo keeps
	 * os.name in its original case, unlike osName, which initialize lowercases.
	 */
	public static String versionDetail = "Java " + System.getProperty("java.version");
	public static String versionInfo = System.getProperty("os.name") + " " + System.getProperty("os.arch");
	public static boolean windowDetached;
	public static boolean windowMode;

	// ---- end of settings ----

	// ---- loading ----

	public static String[] FRAME_TYPE_NAMES = {};
	public static JCheckBox alignBox = new JCheckBox();
	public static JCheckBox autoBlackBalanceCheckBox = new JCheckBox();
	public static JCheckBox autoStretchBox = new JCheckBox();
	public static JCheckBox cosmeticBox = new JCheckBox();
	public static int[] cropSize = {0, 0, 0, 0};
	public static int[] cropSizeX2 = {0, 0, 0, 0};
	public static double[][] defaultLevel;
	public static double[][] defaultMatrix;
	public static JCheckBox denoiseCheckBox = new JCheckBox();
	public static JPanel displayPanel = new JPanel();
	public static Color errorColor = Color.WHITE;
	public static JCheckBox flipCheckBox = new JCheckBox();
	public static JCheckBox gainCheckBox = new JCheckBox();
	public static ImageIcon icon;
	public static boolean imageLoadingStarted;
	public static JPanel imagePanel = new JPanel();
	public static Color loadingColor = Color.WHITE;
	public static JLabel messageLabel = new JLabel();
	public static JPanel messagePanel = new JPanel();
	public static JCheckBox nuosCheckBox = new JCheckBox();
	// the console writers run for as long as their console or progress dialog lives: their own pool,
	// so they never hold a thread of the job pools
	public static java.util.concurrent.ExecutorService consoleExecutor = Executors.newCachedThreadPool();
	// the viewers' and the file chooser's loops run as long as the program: their own pool, so they
	// never hold a thread of the job pools
	public static java.util.concurrent.ExecutorService viewerExecutor = Executors.newCachedThreadPool();
	/**
	 * A job pool of threadCount threads. Jobs wait on the tasks they submit, and the jobs a step
	 * starts wait on each other, so while every worker is busy: a task that one of its own workers
	 * submits runs in that worker, and a job submitted from outside this pool (the window, another
	 * pool's worker) gets a thread of its own. No job then waits on work queued behind it (with two
	 * processors that would hang).
	 */
	static final class JobPool extends ThreadPoolExecutor {
		/**
		 * One slot per thread, shared by all three JobPools, holding the pool that thread works
		 * for. beforeExecute sets it in each pool worker before every task and the extra threads
		 * set it as they start, so a thread whose slot names this pool is one of this pool's own
		 * workers or extra threads. Any other thread, such as the event thread, reads null. It is
		 * never cleared; a worker only ever serves the pool that created it, so the value stays
		 * right.
		 */
		private static final ThreadLocal<JobPool> owner = new ThreadLocal<>();

		/**
		 * Core and maximum size are both threads, so the pool grows to that many workers and no
		 * further, and the unbounded LinkedBlockingQueue means the base execute never rejects for
		 * lack of room while the pool runs. With core equal to maximum, the 60-second keep-alive
		 * only matters if core threads are allowed to time out. threads must be at least 1, or the
		 * constructor throws IllegalArgumentException.
		 */
		JobPool(int threads) {
			super(threads, threads, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
		}

		/**
		 * Runs in the worker thread just before each task, so the owner mark is in place by the
		 * time the task submits work of its own.
		 */
		@Override
		protected void beforeExecute(Thread thread, Runnable task) {
			owner.set(this);
		}

		@Override
		public void execute(Runnable task) {
			// A snapshot: every thread is running a task, or tasks already wait in the queue, so a
			// new one would wait behind them. getActiveCount is approximate, so the test can miss
			// a thread that is just starting or finishing a task. Example: a pool of 4 with 4
			// active workers is busy, and so is one with 2 active workers and 1 queued task.
			boolean busy = getActiveCount() >= getMaximumPoolSize() || !getQueue().isEmpty();
			// Worked case with two processors: jobs A and B hold both workers, and A submits task
			// S and waits for it. busy is true and A's thread is marked for this pool, so S runs
			// right here in A's thread, and execute returns only after S has finished; a future
			// from submit is then already done. Queued instead, S would wait for a worker that
			// neither A nor B ever frees. An exception from S reaches the caller only through a
			// direct execute, since submit wraps tasks in a FutureTask.
			if (busy && owner.get() == this) {
				task.run();
			} else if (busy && !isShutdown()) {
				// An outside caller, such as the event thread or another pool's worker, gets a
				// fresh thread from the outer class's threadFactory field; ThreadPoolExecutor's
				// own factory field is private and not visible here. This thread is no pool
				// worker: getActiveCount does not count it, shutdownNow does not interrupt it, and
				// it ends after its one task.
				threadFactory.newThread(() -> {
					// Marks the extra thread as this pool's, so tasks it submits while the pool is
					// still busy run inline in it instead of spawning yet more threads.
					owner.set(this);
					task.run();
				}).start();
			} else {
				// Reached when the pool is not busy, where the base class starts a worker while
				// fewer than the pool size exist and queues otherwise, or when it is busy and shut
				// down. In the shut-down case the base class rejects the task with
				// RejectedExecutionException, as no rejection handler was given. A busy pool's own
				// thread still runs tasks inline after shutdown, since the first branch does not
				// test isShutdown.
				super.execute(task);
			}
		}
	}

	/**
	 * Typed as ThreadPoolExecutor, but JobPool's execute override still applies, and submit and
	 * invokeAll wrap each task and pass it to execute, so they follow the same inline and
	 * extra-thread rules. secondaryExecutor and tertiaryExecutor are separate pools of the same
	 * size; a worker of one counts as an outside caller to the others.
	 */
	public static ThreadPoolExecutor primaryExecutor = new JobPool(threadCount);
	public static JProgressBar progressBar = new JProgressBar();
	public static ProgressThrottle progressThrottle = new ProgressThrottle();
	public static boolean quickPreviewActive;
	public static boolean quickPreviewEnabled;
	public static boolean quickPreviewMode;
	public static boolean rawSupportEnabled;
	public static double[][] registrationMatrices;
	public static JCheckBox reverseCheckBox = new JCheckBox();
	public static JCheckBox saveAs16BitCheckBox = new JCheckBox();
	public static JCheckBox secondOptionBox = new JCheckBox();
	public static JCheckBox sigmaClippingCheckBox = new JCheckBox();
	public static JCheckBox sigmaIterationsCheckBox = new JCheckBox();
	public static JCheckBox sigmaKappaCheckBox = new JCheckBox();
	public static JCheckBox stackCheckBox = new JCheckBox();
	public static Color statusErrorColor = Color.WHITE;
	public static JPanel statusPanel = new JPanel();
	public static JCheckBox thresholdCheckBox = new JCheckBox();
	public static JCheckBox whiteBalanceBox = new JCheckBox();
	/**
	 * Copies threadCount's value at class initialization; a later change to either field leaves
	 * the other as it was.
	 */
	public static int workerThreadCount = threadCount;

	// ---- end of loading ----

	// ---- framelist ----

	public static JSlider alternateFirstSlider = new JSlider();
	public static JSlider alternateSecondSlider = new JSlider();
	public static boolean alternateSlidersActive;
	public static boolean alternateSlidersAvailable;
	public static JPanel analysisPlaceholder = new JPanel();
	public static Font annotationFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	public static Color borderColor = Color.WHITE;
	/**
	 * A JFreeChart ChartPanel, null until a chart is made; until then chartContainer shows
	 * analysisPlaceholder.
	 */
	public static org.jfree.chart.ChartPanel chartPanel;
	public static boolean dividerLocked;
	public static JSlider firstSlider = new JSlider();
	public static int firstSliderValue;
	/**
	 * Zero-pads to five digits: 42 prints "00042". fourDigitFormat and threeDigitFormat do the
	 * same to four and three digits, so 7 prints "0007" and "007"; wider values print in full.
	 */
	public static DecimalFormat fiveDigitFormat = new DecimalFormat("00000");
	public static DecimalFormat formatLarge = new DecimalFormat("0.00");
	public static DecimalFormat formatMedium = new DecimalFormat("0.00");
	public static DecimalFormat formatSmall = new DecimalFormat("0.00");
	public static DecimalFormat formatTiny = new DecimalFormat("0.00");
	public static DecimalFormat fourDigitFormat = new DecimalFormat("0000");
	/** The columns of a frame table row, all shown in the frame list. */
	public static String[] frameListColumns = {"file name", "type", "file", "ISO/gain", "exposure", "date", "stars", "background",
		"dispersion", "SNR", "noise", "FWHM", "star shape", "quality", "registration", "camera", "bit depth", "dimensions", "CFA",
		"filter", "file size"};
	public static JScrollPane frameTableScrollPane = new JScrollPane();
	/**
	 * The one object created by initialize. The listeners built in launch and ThreadCountListener
	 * in showMainWindows receive it, and showMainWindows reads its threadLabel, so both need
	 * initialize to have run; it is null before that.
	 */
	public static AstroPixelProcessor instance;
	/** Re-sorts the frame list when sortOrderToggle changes; FrameTable sets and registers it. */
	public static java.awt.event.ItemListener sortOrderListener;
	public static JCheckBox labelFirstBox = new JCheckBox();
	public static JCheckBox labelSecondBox = new JCheckBox();
	public static Color menuBackground = Color.WHITE;
	public static Font menuFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	public static Color menuForeground = Color.WHITE;
	/**
	 * Rounds to a whole number, half-even: 2.4 prints "2", 2.5 prints "2" and 3.5 prints "4".
	 */
	public static DecimalFormat oneDigitFormat = new DecimalFormat("0");
	public static Color panelBackground = Color.DARK_GRAY;
	public static JButton referenceButton = new JButton();
	/** Tab 1's button that clears the memory (ClearMemoryListener). */
	public static JButton clearButton = new JButton();
	public static int referenceIndex;
	public static JScrollPane scrollPane = new JScrollPane();
	public static JSlider secondSlider = new JSlider();
	public static int secondSliderValue;
	/** Sort options: the names of the sortable columns 0, 2 ... 14, in that order; a header click selects its column's option. */
	public static String[] sortOptions = {frameListColumns[0], frameListColumns[2], frameListColumns[3], frameListColumns[4], frameListColumns[5],
		frameListColumns[6], frameListColumns[7], frameListColumns[8], frameListColumns[9], frameListColumns[10], frameListColumns[11],
		frameListColumns[12], frameListColumns[13], frameListColumns[14]};
	/** The column the frame list is sorted by, one of sortOptions. */
	public static JComboBox<String> sortColumnComboBox = new JComboBox<>(sortOptions);
	/**
	 * sortOrderListener, which FrameTable registers, re-sorts the list when this toggle changes;
	 * applyStoredSettings does not set it.
	 */
	public static JCheckBox sortOrderToggle = new JCheckBox();
	public static Font tableFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	public static DecimalFormat threeDigitFormat = new DecimalFormat("000");
	public static Font titleFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	public static boolean useLibRawForAllRaw;

	/** Before a frame is loaded from the frame list: running loads and previews stop and the viewer is reset. */
	public static void prepareFrameLoad() {
		// All of the work is MainWindow.resetViewer; whatever stops loads and previews happens
		// inside that call.
		MainWindow.resetViewer();
	}

	// ---- end of framelist ----

	// ---- viewer ----

	public static JPanel alternateGlPanel = new JPanel();
	public static JPanel alternatePanel = new JPanel();
	public static JPanel auxContainer = new JPanel();
	public static JComponent auxContent;
	public static JPanel auxPanel = new JPanel();
	public static DecimalFormat byteFormat = new DecimalFormat("0.00");
	public static JPanel canvasPanel = new JPanel(new BorderLayout());
	public static JPanel chartContainer = new JPanel();
	public static String consoleLog = "";
	public static Object consoleText;
	public static JPanel controlPanel = new JPanel();
	public static DecimalFormat coordFormat = new DecimalFormat("0.00");
	public static DecimalFormat coordinateFormat = new DecimalFormat("0.00");
	public static Color cpuModeColor = Color.WHITE;
	public static JComponent customAuxComponent;
	public static boolean customLimitsEnabled;
	public static boolean customRangesEnabled;
	public static JComponent defaultAuxComponent;
	public static Color defaultStatusColor = Color.WHITE;
	public static Color defaultTextColor = Color.WHITE;
	public static JPanel detachedViewerPlaceholder = new JPanel();
	public static DecimalFormat doubleFormat = new DecimalFormat("0.00");
	public static String fileSeparator = java.io.File.separator;
	public static DecimalFormat floatFormat = new DecimalFormat("0.00");
	public static DecimalFormat formatCompact = new DecimalFormat("0.00");
	public static DecimalFormat formatPrecise = new DecimalFormat("0.00");
	public static DecimalFormat formatShort = new DecimalFormat("0.00");
	public static DecimalFormat formatStandard = new DecimalFormat("0.00");
	public static DecimalFormat fullPrecisionFormat = new DecimalFormat("0.00");
	public static DecimalFormat gammaFormat = new DecimalFormat("0.00");
	public static boolean glFailed;
	public static java.awt.Scrollbar glVerticalScrollbar;
	public static Color highlightColor = Color.WHITE;
	public static JScrollBar horizontalScrollBar;
	public static int horizontalScrollValue;
	public static JLabel infoLabel = new JLabel();
	public static JCheckBox keepOrientationCheckBox = new JCheckBox();
	public static Font labelFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	public static int lastMouseX;
	public static int lastMouseY;
	public static DecimalFormat levelFormat = new DecimalFormat("0.00");
	public static DecimalFormat levelValueFormat = new DecimalFormat("0.00");
	public static String log = "";
	public static String logText = "";
	/**
	 * Named after this class, so logging configuration for that name applies to it.
	 */
	public static Logger logger = Logger.getLogger(AstroPixelProcessor.class.getName());
	public static int lowerLimit;
	public static javax.swing.GroupLayout mainGroupLayout;
	public static JPanel mainPanel = new JPanel();
	public static JPanel mainView = new JPanel();
	public static JFrame mainWindow;
	public static int mouseX;
	public static int mouseY;
	public static boolean openGlAvailable;
	public static boolean openGlEnabled = true;
	public static Color openGlModeColor = Color.WHITE;
	public static GLProfile openGlProfile;
	public static DecimalFormat percentFormat = new DecimalFormat("0.00");
	public static String[] previewFilterModes = {"linear", "logarithmic", "linear per channel", "logarithmic per channel", "off"};
	public static JPanel previewPanel = new JPanel();
	public static JSlider primaryLowerSlider = new JSlider();
	public static JSlider primaryUpperSlider = new JSlider();
	public static JComponent registrationEnabledControl;
	public static JComponent registrationLeadingControl;
	public static JComponent registrationSecondControl;
	public static JComponent registrationThirdControl;
	public static JButton resetButton = new JButton();
	public static JCheckBox resetScaleCheckBox = new JCheckBox();
	public static JCheckBox resetZoomCheckBox = new JCheckBox();
	public static boolean restartViewer;
	public static int savedLowerValue;
	public static int savedUpperValue;
	public static JSlider secondLowerSlider = new JSlider();
	public static JSlider secondUpperSlider = new JSlider();
	public static boolean secondaryControlsActive;
	public static boolean secondaryControlsEnabled;
	public static boolean secondaryControlsSelected;
	public static JSlider secondaryLowerSlider = new JSlider();
	public static JSlider secondaryUpperSlider = new JSlider();
	public static DecimalFormat settingFormat = new DecimalFormat("0.00");
	public static DecimalFormat shortFormat = new DecimalFormat("0.00");
	public static boolean showAuxContent;
	public static DecimalFormat sliderValueFormat = new DecimalFormat("0.00");
	public static java.awt.Scrollbar glHorizontalScrollbar;
	public static StartupLog startupLog;
	public static Color statusForeground = Color.WHITE;
	public static JLabel statusLabel = new JLabel();
	public static Color textColor = Color.WHITE;
	public static Font toggleFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	public static JPanel toolbarPanel = new JPanel();
	public static JComponent trailingControl;
	public static int upperLimit;
	public static boolean useSecondRange;
	public static JScrollBar verticalScrollBar;
	public static int verticalScrollValue;
	/** The viewer's view modes; [2] and [3] show the quick projection preview. No control sets selectedViewMode to one of them, so none is named. */
	public static String[] viewModes = new String[4];
	public static java.awt.event.ComponentListener viewerComponentListener;
	public static JComponent viewerLeadingControl;
	public static JComponent viewerThirdControl;
	public static Color warningColor = Color.WHITE;
	public static DecimalFormat wideFormat = new DecimalFormat("0.00");
	public static JCheckBox zoomFitToggle = new JCheckBox();
	/**
	 * Two decimals, half-even: the smallest zoom level, 1/16 = 0.0625, prints "0.06", 1/12 prints
	 * "0.08" and 1/8 prints "0.12". zoomLevels has 17 entries with 1 at index 8, each step a
	 * factor between 4/3 and 2 from its neighbour.
	 */
	public static DecimalFormat zoomFormat = new DecimalFormat("0.00");
	/** The display scales (fit scale times zoom) that the viewers zoom to, smallest first. */
	public static double[] zoomLevels = {1 / 16., 1 / 12., 1 / 8., 1 / 6., 1 / 4., 1 / 3., 1 / 2., 2 / 3., 1, 1.5, 2, 3, 4, 6, 8, 12, 16};
	public static JCheckBox zoomResetCheckBox = new JCheckBox();

	// ---- end of viewer ----

	// ---- calibration ----

	public static DecimalFormat factorFormat = new DecimalFormat("0.00");
	public static JCheckBox verboseLoggingCheckBox = new JCheckBox();

	// ---- end of calibration ----

	// ---- registration ----

	public static String[] alignmentSettings = {};
	public static DecimalFormat angleFormat = new DecimalFormat("0.00");
	public static JCheckBox binningBox = new JCheckBox();
	public static int[] borderSize = {};
	public static JButton calibrateButton = new JButton();
	/**
	 * Range -180 to 180, and copVerticalSlider -90 to 90, both starting at 0; launch attaches
	 * their change listeners after applyStoredSettings, which does not set them.
	 */
	public static JSlider copHorizontalSlider = new JSlider(-180, 180, 0);
	public static JSlider copVerticalSlider = new JSlider(-90, 90, 0);
	public static boolean centralizeAllowed;
	public static JButton centralizeButton = new JButton();
	public static Font chartFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	/**
	 * AlignmentBounds.computeComposition enters crop mode when its mode argument equals
	 * compositionModes[2] and MainWindow.cropReferenceWidth is above zero, so "crop" must keep
	 * index 2.
	 */
	public static String[] compositionModes = {"full", "reference", "crop"};
	public static JButton controlButton = new JButton();
	public static JPanel controlsPanel = new JPanel();
	public static DecimalFormat countFormat = new DecimalFormat("0.00");
	public static JCheckBox cropBoxBox = new JCheckBox();
	public static int[] cropMargins = {};
	public static JComboBox<Object> cropRatioCombo = new JComboBox<>(new Object[] {1.0});
	public static JCheckBox darkFrameBox = new JCheckBox();
	public static DecimalFormat decimalFormat = new DecimalFormat("0.00");
	/** The transformation type whose saved frames name the rectilinear projection (a homography maps the image plane as it is), with that projection, and the integration mode a saved registered frame records. */
	public static String[] defaultNames = {com.dalrivio.transformations.TransformationUtils.projectiveTransformation};
	public static double[][] defaultPath;
	/**
	 * A 3 by 3 identity shared by reference: a caller that writes into it changes it for every
	 * later reader.
	 */
	public static double[][] defaultProjectionMatrix = {{1.0, 0.0, 0.0}, {0.0, 1.0, 0.0}, {0.0, 0.0, 1.0}};
	public static DecimalFormat degreesFormat = new DecimalFormat("0.00");
	public static JCheckBox detectTrailedCheckBox = new JCheckBox();
	public static JCheckBox distortionCorrectionBox = new JCheckBox();
	public static JSplitPane dividerPane = new JSplitPane();
	public static int dividerPosition;
	public static JCheckBox drizzleBox = new JCheckBox();
	public static JComboBox<Object> fieldOfViewCombo = new JComboBox<>(new Object[] {1.0});
	public static JCheckBox flatFieldBox = new JCheckBox();
	public static DecimalFormat focalLengthFormat = new DecimalFormat("0.00");
	public static DecimalFormat frameNumberFormat = new DecimalFormat("0.00");
	public static DecimalFormat fwhmFormat = new DecimalFormat("0.00");
	public static JCheckBox ignoreOutliersCheckBox = new JCheckBox();
	public static boolean imageLoaded;
	public static DecimalFormat indexFormat = new DecimalFormat("0.00");
	public static DecimalFormat initialRmsFormat = new DecimalFormat("0.00");
	public static DecimalFormat integerFormat = new DecimalFormat("0.00");
	public static DecimalFormat iterationFormat = new DecimalFormat("0.00");
	public static DecimalFormat kappaFormat = new DecimalFormat("0.00");
	public static JComboBox<String> modeComboBox = new JComboBox<>();
	public static JComponent movePanel = new JButton();
	public static DecimalFormat pixelCountFormat = new DecimalFormat("0.00");
	public static DecimalFormat pixelFormat = new DecimalFormat("0.00");
	public static JComboBox<Object> pixelScaleCombo = new JComboBox<>(new Object[] {1.0});
	public static DecimalFormat pixelScaleFormat = new DecimalFormat("0.00");
	public static boolean previewReady;
	public static boolean primaryViewActive;
	public static JComboBox<String> projectionBox = new JComboBox<>();
	public static JComboBox<String> projectionComboBox = new JComboBox<>();
	/**
	 * Eleven names; index 0, "Gnomonic/Rectilinear", is copied into defaultValues when the class
	 * initializes, so this array must stay above that field.
	 */
	public static String[] projectionNames = {"Gnomonic/Rectilinear", "Cylindrical", "Equirectangular", "Miller cylindrical", "Braun stereographic", "Gall stereographic", "Stereographic", "Orthographic", "Mercator", "Sinusoidal", "Hammer-Aitoff"};
	public static JComboBox<String> projectionTypeCombo = new JComboBox<>();
	public static DecimalFormat qualityFormat = new DecimalFormat("0.00");
	public static boolean quietMode;
	public static int rectilinearNotOkayDefaultProjection;
	public static JButton registrationButton = new JButton();
	public static JCheckBox registrationDisabledBox = new JCheckBox();
	/**
	 * Built from registrationModes' three names plus "registration disabled" at index 3, read when
	 * the class initializes, so it must stay below registrationModes.
	 */
	public static String[] registrationModeNames = {registrationModes[0], registrationModes[1], registrationModes[2], "registration disabled"};
	/**
	 * Eight filter names. interpolationKeys and interpolationNames are this same array, and
	 * altInterpolationKeys is derived from it at class initialization, so all of them must be
	 * declared below it.
	 */
	public static String[] resamplingFilterNames = {"box", "bilinear", "bicubic B-spline", "bicubic Mitchell-Netravali", "bicubic Catmull-Rom", "Lanczos-3", "Lanczos-4", "Lanczos-5"};
	public static DecimalFormat rmsFormat = new DecimalFormat("0.00");
	public static JCheckBox secondPassCheckBox = new JCheckBox();
	public static JCheckBox sigmaClipBox = new JCheckBox();
	public static JCheckBox skyMaskCheckBox = new JCheckBox();
	public static JCheckBox starOverlayBox = new JCheckBox();
	public static JButton startAlignmentButton = new JButton();
	public static JButton startButton = new JButton();
	public static boolean stopRequested;
	public static ThreadPoolExecutor tertiaryExecutor = new JobPool(threadCount);
	public static JCheckBox transformedFovBox = new JCheckBox();
	public static DecimalFormat valueFormat = new DecimalFormat("0.00");

	// ---- end of registration ----

	// ---- integration ----

	public static JLabel freeSpaceLabel = new JLabel();
	public static JCheckBox autoCropCheckBox = new JCheckBox();
	public static JCheckBox backgroundNeutralizationCheck = new JCheckBox();
	public static JCheckBox bayerDrizzleCheckBox = new JCheckBox();
	public static JSlider calibrationSlider = new JSlider();
	public static JSlider channelOneSetting = new JSlider();
	public static JSlider channelTwoSetting = new JSlider();
	public static JCheckBox debayerPostfixCheckBox = new JCheckBox();
	public static JCheckBox debugBBox = new JCheckBox();
	public static Color freeSpaceColor = Color.WHITE;
	public static ImageIcon errorIcon;
	public static JCheckBox fifthOptionCheckBox = new JCheckBox();
	public static JCheckBox flatCorrectionCheckBox = new JCheckBox();
	public static JCheckBox highQualityCheckBox = new JCheckBox();
	public static DecimalFormat gigabyteFormat = new DecimalFormat("0.00");
	public static String[] integrationMethods = {"average", "median", "maximum", "automatic"};
	public static String[] integrationModes = {"no drizzle", "drizzle", "Bayer/X-Trans drizzle"};
	/**
	 * Holds integrationModes[0], "no drizzle", read when the class initializes; defaultValues
	 * likewise holds projectionNames[0]. Replacing an element of the source arrays later does not
	 * change these.
	 */
	public static String[] defaultTypes = {integrationModes[0]};
	public static String[] defaultValues = {projectionNames[0]};
	public static JCheckBox interpolationSuffixCheckBox = new JCheckBox();
	public static JCheckBox keepOriginalBox = new JCheckBox();
	public static Integer[] lncIterations = {1, 2, 3, 4, 5};
	public static JCheckBox localNormalizationCheckBox = new JCheckBox();
	public static double maxMemoryInBytes = Runtime.getRuntime().maxMemory();
	/**
	 * Floating division, so fractions survive: 2147483648 bytes give 2048.0, and 1610612736 bytes
	 * give 1536.0.
	 */
	public static double maxMemoryInMBytes = maxMemoryInBytes / 1048576;
	public static boolean mosaicCheckDisabled;
	public static JCheckBox multiChannelCheckBox = new JCheckBox();
	public static JCheckBox multiSessionCheckBox = new JCheckBox();
	public static JCheckBox neutralizationCheckBox = new JCheckBox();
	public static String noLightsLoadedYet = "Please load light frames first.";
	public static JCheckBox noiseReductionCheckBox = new JCheckBox();
	public static JButton normalizeButton = new JButton();
	public static JCheckBox nuosCheck = new JCheckBox();
	public static JPanel freeSpacePanel = new JPanel();
	public static JTextField objectNameField = new JTextField();
	public static JComboBox<String> outputFormatBox = new JComboBox<>();
	/** The composition modes of a pair of frames loaded for their overlap: the frame, and the reference it is compared with. */
	public static String[] overlapModes = {"overlap", "overlap-reference"};
	public static JButton preprocessButton = new JButton();
	public static JProgressBar progressConsole;
	public static String[] rejectionFilters = {"no rejection", "sigma rejection", "winsorized rejection", "MAD rejection", "adaptive rejection"};
	public static JComboBox<String> rejectionMethodComboBox = new JComboBox<>();
	public static JCheckBox saveResultsCheckBox = new JCheckBox();
	public static JCheckBox scaleCheckBox = new JCheckBox();
	public static String[] scaleEstimators = {"MAD", "BWMV"};
	public static JCheckBox scaleOptionCheckBox = new JCheckBox();
	public static JCheckBox secondOptionCheckBox = new JCheckBox();
	public static ThreadPoolExecutor secondaryExecutor = new JobPool(threadCount);
	public static JCheckBox seventhOptionCheckBox = new JCheckBox();
	public static JCheckBox sixthOptionCheckBox = new JCheckBox();
	public static JCheckBox superPixelCheckBox = new JCheckBox();
	/**
	 * Used by JobPool.execute for its extra threads. It is declared below the three pools and so
	 * is still null while they are constructed, but it is only read when execute runs, after class
	 * initialization has finished. Executors.defaultThreadFactory makes non-daemon threads of
	 * normal priority.
	 */
	public static ThreadFactory threadFactory = Executors.defaultThreadFactory();
	public static JCheckBox useAverageBox = new JCheckBox();
	public static JCheckBox useFlatBox = new JCheckBox();
	public static JCheckBox useMedianBox = new JCheckBox();
	public static JCheckBox weightOptionCheckBox = new JCheckBox();

	// ---- end of integration ----

	// ---- tools ----

	/** The resampling algorithms that the batch rotate/resize settings return, with NUOS ticked (all but the first two get "-NUOS"), and their names in the output file names. */
	public static String[] altInterpolationKeys = java.util.stream.IntStream.range(0, resamplingFilterNames.length)
			.mapToObj(i -> i < 2 ? resamplingFilterNames[i] : resamplingFilterNames[i] + "-NUOS").toArray(String[]::new);
	/**
	 * The same array as altInterpolationKeys, not a copy: index 0 "box", 1 "bilinear", 2 "bicubic
	 * B-spline-NUOS", up to 7 "Lanczos-5-NUOS". A write through either name shows through both.
	 */
	public static String[] altInterpolationNames = altInterpolationKeys;
	public static boolean alternateSlidersEnabled;
	public static Image appIconImage;
	public static JCheckBox calibrateLiveStacksCheckBox = new JCheckBox();
	public static JCheckBox calibratedCheckBox = new JCheckBox();
	public static JPanel centerPanel = new JPanel();
	public static JButton chooseDirectoryButton = new JButton();
	public static JCheckBox coldFrameCheckBox = new JCheckBox();
	/** The combine-RGB modes: the output background is the mean of the channels' locations, or the set level; then the
	 * channels are normalized to it in location, in scale, or in both. */
	public static String[] combineModes = {"keep background", "set background", "normalize location", "normalize scale", "normalize location and scale"};
	public static boolean compactLayout;
	public static Font consoleFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	public static JCheckBox cropCheckBox = new JCheckBox();
	public static JCheckBox biasCheckBox = new JCheckBox();
	public static JCheckBox darkCheckBox = new JCheckBox();
	public static JCheckBox flatCheckBox = new JCheckBox();
	public static JCheckBox debayerCheckBox = new JCheckBox();
	public static double[][] defaultLoaderSetting = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
	public static JPanel defaultToolPanel = new JPanel();
	public static JLabel diskSpaceLabel = new JLabel();
	public static Font fileListFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	public static JCheckBox flatNormalizationCheckBox = new JCheckBox();
	/**
	 * Seven entries: index 0 is no blur, 1 to 5 that many passes, 6 the smooth model.
	 */
	public static String[] flatProcessingModes = {"no blur", "1 pass", "2 passes", "3 passes", "4 passes", "5 passes", "smooth model"};
	public static DecimalFormat formatter = new DecimalFormat("0.00");
	/** Frame types; a frame list label starts with one. Each family name is part of its combined names (Flat in MasterFlat, DarkFlat, MasterDarkFlat). */
	public static String[] frameTypes = {"Light", "Flat", "Dark", "Bias", "Processed", "Correction Model", "Bad Pixel Map",
		"MasterFlat", "MasterDark", "MasterBias", "Integration", "DarkFlat", "MasterDarkFlat", "Rejection Map", "Normalization Map",
		"Weight Map", "Selective Color Map"};
	public static double freeSpaceGb;
	public static DecimalFormat gbFormat = new DecimalFormat("0.00");
	public static Font guiFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	public static javax.swing.JSpinner heightSpinner = new javax.swing.JSpinner();
	public static javax.swing.JSpinner heightSpinnerAlt = new javax.swing.JSpinner();
	public static Font highlightFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	public static String[] hotPixelModes = {"no", "yes", "yes, where no bad pixel map is loaded"};
	public static JScrollPane imageScrollPane = new JScrollPane();
	/** The resampling algorithms that the batch rotate/resize settings return without NUOS, and their names in the output file names. */
	public static String[] interpolationKeys = resamplingFilterNames;
	/**
	 * Like interpolationKeys this is resamplingFilterNames itself, so the three fields share one
	 * eight-entry array.
	 */
	public static String[] interpolationNames = resamplingFilterNames;
	public static Font largeFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	public static boolean layoutSaved;
	public static JCheckBox linearCheckBox = new JCheckBox();
	public static String[] locationEstimators = {"mean", "median"};
	public static JSlider lowerSlider = new JSlider();
	public static JPanel mainContainer = new JPanel();
	public static Font mainFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	public static JFrame mainFrame;
	public static JSplitPane mainSplitPane = new JSplitPane();
	public static ImageIcon messageIcon;
	public static JCheckBox minMaxCheckBox = new JCheckBox();
	public static String[] modeNames = {};
	public static String noDataLoadedYet = "Load the frames in the frame list first.";
	public static String[] normalizationModes = {"regular", "advanced"};
	public static JCheckBox normalizeCheckBox = new JCheckBox();
	public static Color noticeColor = Color.WHITE;
	public static JCheckBox pixelCorrectionCheckBox = new JCheckBox();
	public static long progressIcon;
	public static boolean rememberLayout;
	public static JPanel rightPanel = new JPanel();
	public static JCheckBox saveFitsCheckBox = new JCheckBox();
	public static JCheckBox saveTiffCheckBox = new JCheckBox();
	public static JCheckBox saveWithProgressCheckBox = new JCheckBox();
	public static int savedDividerLocation;
	public static JCheckBox scaleDarksCheckBox = new JCheckBox();
	public static DecimalFormat shiftFormat = new DecimalFormat("0.00");
	public static DecimalFormat sizeFormat = new DecimalFormat("0.00");
	public static Object splitHeightValue;
	public static Object splitWidthValue;
	public static JCheckBox syncSeCheckBox = new JCheckBox();
	public static DecimalFormat thresholdFormat = new DecimalFormat("0.00");
	public static String[] toolNames = { "remove light pollution", "calibrate background", "calibrate star colors", "correct vignetting" };
	/**
	 * The combo's model copies the four tool names when built; a later change to toolNames does
	 * not reach it.
	 */
	public static JComboBox<String> toolComboBox = new JComboBox<>(toolNames);
	public static JPanel toolContainer = new JPanel();
	public static boolean toolPanelShown;
	public static JScrollPane toolScrollPane = new JScrollPane();
	public static Font uiFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	public static JSlider upperSlider = new JSlider();
	public static boolean useAltLayout;
	public static boolean useGlCanvas;
	public static JPanel viewerContainer = new JPanel();
	public static ImageIcon warningIcon;
	public static JCheckBox whiteBalanceCheckBox = new JCheckBox();
	public static javax.swing.JSpinner widthSpinner = new javax.swing.JSpinner();
	public static javax.swing.JSpinner widthSpinnerAlt = new javax.swing.JSpinner();
	public static JButton workingDirButton = new JButton();
	public static JButton workingDirectoryButton = new JButton();

	// ---- end of tools ----

	/**
	 * Starts the program: the shared state first, then the native libraries and the licence check
	 * in the background, then the main window on the event thread, and last the startup worker,
	 * which waits for all three and shows the windows.
	 */
	public static void main(String[] args) {
		// Runs first and on the calling thread, so osName, which NativeLibraryLoader tests, the
		// startup log and instance are set before the workers below start and before the window
		// code queued by launch uses them.
		initialize();
		new NativeLibraryLoader2().execute();
		new LicenseWorker(false).execute();
		// launch only queues the window building and starts ApplicationStartupWorker, so main
		// returns soon after while the event thread carries on.
		launch();
	}

	/**
	 * Fills the shared state that the start reads: system, memory and the startup log.
	 */
	static void initialize() {
		// Lowercased because NativeLibraryLoader matches lowercase substrings: "Windows 11"
		// becomes "windows 11", which contains "win", and "Mac OS X" becomes "mac os x".
		// toLowerCase here uses the default locale.
		osName = System.getProperty("os.name").toLowerCase();
		osArchitecture = System.getProperty("os.arch");
		architecture = osArchitecture;
		// Megabytes as a double from the byte count: a 4294967296-byte maximum heap gives 4096.0.
		maxHeapMb = Runtime.getRuntime().maxMemory() / (1024.0 * 1024.0);
		// TotalPhysMem was computed at class initialization as physical memory in bytes divided by
		// 1048576 with the remainder dropped, so 17179869184 bytes give 16384.
		systemMemoryMb = TotalPhysMem;
		jvmInfo = "JAVA RUNTIME: " + System.getProperty("java.vm.name") + " " + System.getProperty("java.runtime.version");
		// With 8 processors and 16384 MB the line ends ", 8 processors, 16384.00 MB memory", since
		// numberFormat always prints two decimals and groups no digits; a locale with a decimal
		// comma prints 16384,00.
		systemInfo = "OPERATING SYSTEM: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + ", " + noProcAvailable + " processors, "
				+ numberFormat.format(TotalPhysMem) + " MB memory";
		// Created before launch, whose queued block appends "main window ready" to it.
		startupLog = new StartupLog();
		instance = new AstroPixelProcessor();
	}

	/**
	 * Builds the main window on the event thread, then starts the startup worker, which waits for
	 * the native libraries, the licence check and the window, and shows the windows.
	 */
	static void launch() {
		// The block runs later on the event thread, where Swing components must be built; launch
		// returns at once, so the worker started at its end may begin before the block has run.
		SwingUtilities.invokeLater(() -> {
			// The controls are created and filled first, because the preference calls below select
			// items in them.
			new MainWindow().buildPreviewControls();
			MainWindow.buildStepTabs();
			// the saved settings: the defaults once the combos exist, then the stored values, which
			// also give the windows' places
			PreferenceSaver.loadSavedDefaults();
			PreferenceSaver.loadPreferences2();
			// Runs before any listener below is attached, which matters for the combos:
			// JComboBox.setSelectedItem and setSelectedIndex fire an ActionEvent to the listeners
			// present, such as DemosaicSelectionListener. Checkbox setSelected fires only item and
			// change events, and slider setValue only change events, to listeners not yet added
			// here.
			applyStoredSettings();
			// Needs frameListColumnOrder, which the preference load just above sets.
			MainWindow.frameList.applyColumnOrder();
			// createMainFrame must assign mainFrame; the calls after it use the field directly.
			WindowLayout.createMainFrame();
			mainFrame.setTitle(productName);
			// Closing then does nothing by itself; the window listeners added at the end of this
			// block and the exit item's confirmExit decide whether the program quits, as
			// MainWindowListener2 does for the detached frame list.
			mainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			// 0) RAW/FITS: the listeners compare against the selections they start from
			MainWindow.selectedDemosaic = (String) demosaicComboBox.getSelectedItem();
			MainWindow.cfaPatternName = (String) cfaPatternComboBox.getSelectedItem();
			MainWindow.deepSkyCheckBoxState = forceCfaBox.isSelected();
			MainWindow.deepSkyToggleState = cameraColorMatrixBox.isSelected();
			MainWindow.deepSkyXEnabled = cameraWhiteBalanceBox.isSelected();
			// Each listener receives instance, which initialize set.
			demosaicComboBox.addActionListener(new DemosaicSelectionListener(instance));
			cfaPatternComboBox.addActionListener(new DemosaicSelectionListener2(instance));
			forceCfaBox.addActionListener(new DeepSkyCheckBoxListener(instance));
			cameraColorMatrixBox.addActionListener(new DeepSkyToggleListener(instance));
			cameraWhiteBalanceBox.addActionListener(new DeepSkyXFlagListener(instance));
			// 4) REGISTER: the field of view limits and the centre of projection
			fovWidthSlider.addChangeListener(new FovWidthSliderListener(instance));
			fovHeightLimitSlider.addChangeListener(new FovLimitSliderListener(instance));
			copHorizontalSlider.addChangeListener(new HorizontalCopSliderListener(instance));
			copVerticalSlider.addChangeListener(new VerticalCopSliderListener(instance));
			fovRotationSlider.addChangeListener(new RotationSliderListener(instance));
			transformedFovBox.addActionListener(new RegistrationCheckListener(instance));
			clearButton.addActionListener(new ClearMemoryListener(instance));
			// 3) ANALYSE STARS: skipping the analysis asks before it drops the results
			skipStarAnalysisCheckBox.addActionListener(new RedoStarAnalysisListener(instance));
			// 2) CALIBRATE: the adaptive pedestal box asks before it drops the normalization
			adaptivePedestalCheckBox.addActionListener(new RedoNormalizeListener(instance));
			// the application menu: the settings, the licence information and the exit with its confirmation
			JMenu appMenu = new JMenu("APP");
			// This item has its own LicenseSettingsDialog instance as listener, while the licence
			// item below goes to the shared MainWindow.actionHandler with the command
			// "showAPPInfo".
			JMenuItem settingsItem = new JMenuItem("LICENSE & SETTINGS");
			settingsItem.setActionCommand("setSettings");
			settingsItem.addActionListener(new LicenseSettingsDialog());
			appMenu.add(settingsItem);
			JMenuItem licenseItem = new JMenuItem("LICENSE management");
			licenseItem.setActionCommand("showAPPInfo");
			licenseItem.addActionListener(MainWindow.actionHandler);
			appMenu.add(licenseItem);
			// the preview's progress and image name panel is shown until this item hides it
			previewToggle.setText("Hide preview panel");
			previewToggle.addActionListener(MainWindow.previewToggleListener);
			appMenu.add(previewToggle);
			JMenuItem exitItem = new JMenuItem("exit");
			// The same confirmExit that MainWindowListener2 calls when the detached frame list is
			// closed, so both ways of quitting end in one method.
			exitItem.addActionListener(e -> MainWindowListener.confirmExit());
			appMenu.add(exitItem);
			JMenuBar menuBar = new JMenuBar();
			menuBar.add(appMenu);
			mainFrame.setJMenuBar(menuBar);
			// Tabs get their indices in the order added: "FRAME LIST" is 0 and "ANALYTICAL
			// RESULTS" is 1.
			frameTableScrollPane.setViewportView(MainWindow.frameList);
			tabbedPane.addTab("FRAME LIST", frameTableScrollPane);
			// the analytical chart replaces the placeholder once there are results to plot
			chartContainer.setLayout(new BorderLayout());
			chartContainer.add(analysisPlaceholder, BorderLayout.CENTER);
			tabbedPane.addTab("ANALYTICAL RESULTS", chartContainer);
			WindowLayout.createMainPanel(false);
			// One object is registered as window, focus and state listener; a listener receives
			// only events fired after it is added.
			MainWindowListener mainWindowListener = new MainWindowListener();
			mainFrame.addWindowListener(mainWindowListener);
			mainFrame.addWindowFocusListener(mainWindowListener);
			mainFrame.addWindowStateListener(mainWindowListener);
			// Set last, once the frame, menu and listeners are in place.
			monitorReady = true;
			startupLog.appendLog("main window ready");
		});
		// Runs on the thread that called launch, right after the block above is queued.
		new ApplicationStartupWorker().execute();
	}

	/**
	 * Puts the settings that PreferenceSaver loaded into the step tabs' controls. Runs after the tabs
	 * are built and before their listeners are attached, so restoring a setting asks no question.
	 */
	static void applyStoredSettings() {
		// the pop-up menus with instructions are the tooltips, as the settings dialog applies them
		ToolTipManager.sharedInstance().setEnabled(toolTipsMode);
		// Uses setSelectedItem, so a stored name matching no item of the non-editable combo leaves
		// the current selection as it is instead of failing.
		demosaicComboBox.setSelectedItem(demosaicAlgorithmSetting);
		cfaPatternComboBox.setSelectedItem(cfaPatternSetting);
		// Cast and unboxing: a null or non-Boolean stored value throws here and skips the rest of
		// the method.
		forceCfaBox.setSelected((Boolean) forceCfaPatternActive);
		cameraWhiteBalanceBox.setSelected((Boolean) useCameraWhiteBalanceActive);
		cameraColorMatrixBox.setSelected((Boolean) useCameraColorMatrixActive);
		// setValue clamps into the slider's range, so an out-of-range stored multiplier becomes
		// the nearest bound; the stored value must be an Integer.
		RgbSliderPanel.getRedSlider().setValue((Integer) redMultiplierSetting);
		RgbSliderPanel.getGreenSlider().setValue((Integer) greenMultiplierSetting);
		RgbSliderPanel.getBlueSlider().setValue((Integer) blueMultiplierSetting);
		multiChannelCheckBox.setSelected((Boolean) multiChannelActive);
		multiSessionCheckBox.setSelected((Boolean) multiSessionActive);
		autoDetectMastersBox.setSelected((Boolean) autoDetectMastersActive);
		sortFramesButton.setSelected((Boolean) sortFramesActive);
		// an index stored while the box had no options (-1) names no sort column
		if (sortComboIndex >= 0) sortColumnComboBox.setSelectedIndex(sortComboIndex);
		biasRejectionMapCheckBox.setSelected((Boolean) masterBiasRejectionMapActive);
		darkFlatRejectionMapCheckBox.setSelected((Boolean) masterDarkFlatRejectionMapActive);
		darkRejectionMapCheckBox.setSelected((Boolean) masterDarkRejectionMapActive);
		flatRejectionMapCheckBox.setSelected((Boolean) masterFlatRejectionMapActive);
		create32BitMastersCheckBox.setSelected((Boolean) create32BitMastersActive);
		separateDarksCheckBox.setSelected((Boolean) separateDarksActive);
		createMasterBdfCheckBox.setSelected((Boolean) createMasterBdfActive);
		scaleDarkFlatCheckBox.setSelected((Boolean) scaleMasterDarkFlatActive);
		scaleDarkCheckBox.setSelected((Boolean) scaleMasterDarkActive);
		adaptivePedestalCheckBox.setSelected((Boolean) adaptivePedestalActive);
		calibrationWarningsCheckBox.setSelected((Boolean) calibrationWarningsActive);
		alignChannelsCheckBox.setSelected((Boolean) alignChannelsActive);
		splitChannelsCheckBox.setSelected((Boolean) splitChannelsActive);
		removeLightPollutionCheckBox.setSelected((Boolean) removeLightPollutionActive);
		demosaicCheckBox.setSelected((Boolean) demosaicBayerXTransCfaActive);
		disableRegistrationCheckBox.setSelected((Boolean) disableRegistrationActive);
		distortionCorrectionBox.setSelected((Boolean) useDynamicDistortionActive);
		registerNoUnderOvershootCheckBox.setSelected((Boolean) noUnderOvershootActive);
		disableNormalizationCheckBox.setSelected((Boolean) disableNormalizationActive);
		neutralizeBackgroundCheckBox.setSelected((Boolean) neutralizeBackgroundActive);
		normalizationNoUnderOvershootCheckBox.setSelected((Boolean) normalizationNoUnderOvershootActive);
		applyRegistrationCheckBox.setSelected((Boolean) applyRegistrationActive);
		localNormalizationCheckBox.setSelected((Boolean) integrateLocalNormActive);
		enableMbbCheckBox.setSelected((Boolean) enableMbbActive);
		createDrizzleMapCheckBox.setSelected((Boolean) createDrizzleMapActive);
		createOutlierMapCheckBox.setSelected((Boolean) createOutlierMapActive);
		createNormalizationMapCheckBox.setSelected((Boolean) createNormalizationMapActive);
		pixelNoUnderOvershootCheckBox.setSelected((Boolean) integrateNoUnderOvershootActive);
		skipStarAnalysisCheckBox.setSelected((Boolean) disableStarAnalysisActive);
		cosmicRayReducerCheckBox.setSelected((Boolean) cosmicRayNoiseReducerActive);
		lowerLimitAreaSizeComboBox.setSelectedIndex(lowerLimitAreaSizeIndex);
		automaticStarsTargetCheckBox.setSelected((Boolean) automaticStarsTargetActive);
		maximumStarTargetComboBox.setSelectedIndex(automaticStarNumberIndex);
		// From here most settings are indices; each must lie between -1 and its combo's item count
		// minus one, the combo being filled by now, or setSelectedIndex throws
		// IllegalArgumentException.
		registrationInterpolationComboBox.setSelectedIndex(pixelInterpolationFilterIndex);
		createBpmCombo.setSelectedIndex(badPixelMapCreateBpmIndex);
		coldPixelPercentComboBox.setSelectedIndex(badPixelMapColdPixPercIndex);
		hotPixelKappaComboBox.setSelectedIndex(badPixelMapHotPixKappaIndex);
		coldColumnKappaComboBox.setSelectedIndex(cosmeticColdColKappaIndex);
		hotColumnKappaComboBox.setSelectedIndex(cosmeticHotColKappaIndex);
		hotPixelCorrectionKappaComboBox.setSelectedIndex(cosmeticCorrectionHotPixKappaIndex);
		// Boolean.TRUE.equals treats null or any non-Boolean as false, so these three lines never
		// throw, unlike the casts above.
		cosmeticColdColumnCheckBox.setSelected(Boolean.TRUE.equals(cosmeticColdColKappaActive));
		cosmeticHotColumnCheckBox.setSelected(Boolean.TRUE.equals(cosmeticHotColKappaActive));
		cosmeticHotPixelCheckBox.setSelected(Boolean.TRUE.equals(cosmeticHotPixKappaActive));
		biasIntegrationComboBox.setSelectedIndex(masterBiasIntegrateIndex);
		biasKappaHighComboBox.setSelectedIndex(masterBiasKappaHighIndex);
		biasKappaLowComboBox.setSelectedIndex(masterBiasKappaLowIndex);
		biasRejectionComboBox.setSelectedIndex(masterBiasOutlierIndex);
		darkIntegrationComboBox.setSelectedIndex(masterDarkIntegrateIndex);
		darkKappaHighComboBox.setSelectedIndex(masterDarkKappaHighIndex);
		darkKappaLowComboBox.setSelectedIndex(masterDarkKappaLowIndex);
		darkRejectionComboBox.setSelectedIndex(masterDarkOutlierIndex);
		darkFlatIntegrationComboBox.setSelectedIndex(masterDarkFlatIntegrateIndex);
		darkFlatKappaHighComboBox.setSelectedIndex(masterDarkFlatKappaHighIndex);
		darkFlatKappaLowComboBox.setSelectedIndex(masterDarkFlatKappaLowIndex);
		darkFlatRejectionComboBox.setSelectedIndex(masterDarkFlatOutlierIndex);
		flatBlurComboBox.setSelectedIndex(masterFlatBlurIndex);
		flatIntegrationComboBox.setSelectedIndex(masterFlatIntegrateIndex);
		flatKappaHighComboBox.setSelectedIndex(masterFlatKappaHighIndex);
		flatKappaLowComboBox.setSelectedIndex(masterFlatKappaLowIndex);
		flatNormalizationMethodComboBox.setSelectedIndex(masterFlatNormalizeIndex);
		flatRejectionComboBox.setSelectedIndex(masterFlatOutlierIndex);
		registeredInterpolationComboBox.setSelectedIndex(interpolationMethodIndex);
		descriptorComboBox.setSelectedIndex(patternRecognitionDescriptorsIndex);
		projectionComboBox.setSelectedIndex(projectionMethodIndex);
		registeredScaleComboBox.setSelectedIndex(registeredFramesScaleIndex);
		registrationModeComboBox.setSelectedIndex(registrationModeIndex);
		registrationModelComboBox.setSelectedIndex(registrationModelIndex);
		normalizationMethodComboBox.setSelectedIndex(normalizationMethodIndex);
		normalizationModeComboBox.setSelectedIndex(normalizationModeIndex);
		scaleMethodComboBox.setSelectedIndex(normalizationScaleIndex);
		normalizedScaleComboBox.setSelectedIndex(saveNormalizedFramesScaleIndex);
		normalizedInterpolationComboBox.setSelectedIndex(saveNormalizedInterpolationIndex);
		dropSizeComboBox.setSelectedIndex(drizzleDropletSizeIndex);
		drizzleKernelComboBox.setSelectedIndex(drizzleKernelIndex);
		lightIntegrationComboBox.setSelectedIndex(integrateMethodIndexSetting);
		integrationModeComboBox.setSelectedIndex(integrateModeIndex);
		channelIntegrationComboBox.setSelectedIndex(multiChannelFilterIndex);
		sessionIntegrationComboBox.setSelectedIndex(multiSessionOptionsIndex);
		integrationScaleComboBox.setSelectedIndex(integrateScaleIndex);
		weightsComboBox.setSelectedIndex(integrateWeightsIndexSetting);
		lncDegreeComboBox.setSelectedIndex(lncDegreeIndexSetting);
		lncIterationsComboBox.setSelectedIndex(lncIterationsIndexSetting);
		diffractionProtectionComboBox.setSelectedIndex(diffractionProtectionIndexSetting);
		lightRejectionComboBox.setSelectedIndex(integrateFilterIndex);
		lightKappaHighComboBox.setSelectedIndex(integrateKappaHighIndex);
		lightKappaLowComboBox.setSelectedIndex(integrateKappaLowIndex);
		compositionComboBox.setSelectedIndex(compositionModeIndexSetting);
		// A JSlider built with no arguments ranges 0 to 100 unless code elsewhere changes that,
		// and setValue clamps into the range: a stored 120 becomes 100.
		calibrationSlider.setValue((Integer) mbbPercentage);
	}

	/**
	 * Puts the main window's parts into the main frame: the step tabs beside the image viewer
	 * above, the frame list, chart and console tabs below, and the status bar at the bottom.
	 */
	public static void showMainWindows() {
		imageSplitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		// a tool's panel takes the place of defaultToolPanel (the step tabs) in toolContainer
		defaultToolPanel.setLayout(new BorderLayout());
		defaultToolPanel.add(mainTabbedPane, BorderLayout.CENTER);
		toolContainer.setLayout(new BorderLayout());
		toolContainer.add(defaultToolPanel, BorderLayout.CENTER);
		// The tool column on the left and the viewer on the right; a tool's panel replaces
		// defaultToolPanel inside toolContainer, so the split pane keeps the same left component.
		imageSplitPane.setLeftComponent(toolContainer);
		imageSplitPane.setRightComponent(imageViewerPanel);
		rightPanel.setLayout(new BorderLayout());
		rightPanel.add(tabbedPane, BorderLayout.CENTER);
		// the image viewer manager has laid mainView out (its toolbar above imageSplitPane);
		// long jobs show their progress dialog in mainPanel in its place
		mainPanel.setLayout(new BorderLayout());
		mainPanel.add(mainView, BorderLayout.CENTER);
		mainSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		mainSplitPane.setLeftComponent(mainPanel);
		WindowLayout.arrangeListPanel();
		// Range 1 to the processor count, starting at the maximum: with 8 processors, 1 to 8 at 8.
		JSlider threadSlider = new JSlider(1, noProcAvailable, noProcAvailable);
		// The listener is added before setValue, so a threadCount that differs from the start
		// value fires it once: with 8 processors and threadCount 4 the slider moves to 4 and
		// ThreadCountListener is notified; with threadCount 8 nothing changes and no event fires.
		// setValue clamps, so a count above the processor count ends at the maximum.
		threadSlider.addChangeListener(new ThreadCountListener(instance));
		threadSlider.setValue(threadCount);
		// The label text is set directly, e.g. "using 4 threads", whether or not the event above
		// fired.
		instance.threadLabel.setText("using " + threadCount + " threads");
		statusPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		statusPanel.setBackground(Color.BLACK);
		instance.threadLabel.setForeground(Color.WHITE);
		statusLabel.setForeground(Color.WHITE);
		statusPanel.add(statusLabel);
		statusPanel.add(progressBar);
		statusPanel.add(appLabel);
		statusPanel.add(osCpuLabel);
		statusPanel.add(ramLabel);
		statusPanel.add(osMemLabel);
		statusPanel.add(hddLabel);
		statusPanel.add(threadSlider);
		statusPanel.add(instance.threadLabel);
		mainContentPanel.setLayout(new BorderLayout());
		mainContentPanel.add(mainSplitPane, BorderLayout.CENTER);
		// the bottom of the main window, where showing an image puts the status bar again (under
		// the toolbar, in MainWindow.buttonPanel)
		displayPanel.setLayout(new BorderLayout());
		// Added without a constraint, which BorderLayout places in CENTER. A component has one
		// parent, so adding statusPanel to another container later removes it from displayPanel.
		displayPanel.add(statusPanel);
		mainContentPanel.add(displayPanel, BorderLayout.SOUTH);
		// the viewer's toolbar, which goes with the viewer into its own window: the renderer toggle
		// and the options the viewers read when they show an image
		scaleToFitCheckBox.setText("scale to fit");
		resetScaleCheckBox.setText("reset scale");
		keepOrientationCheckBox.setText("keep orientation");
		toolbarPanel.setBackground(Color.BLACK);
		// All four boxes get the same font and colours; the renderer toggle is among them, so it
		// travels with toolbarPanel.
		for (JCheckBox box : new JCheckBox[] { rendererToggle, scaleToFitCheckBox, resetScaleCheckBox, keepOrientationCheckBox }) {
			box.setFont(defaultFont);
			box.setForeground(new Color(204, 255, 255));
			box.setBackground(Color.BLACK);
			toolbarPanel.add(box);
		}
		// beside the viewer: the stretch controls, the save and preview boxes, the preview's progress
		// or image name (previewPanel), the histogram
		JPanel previewColumn = new JPanel();
		// Y_AXIS stacks the children top to bottom in the order they are added.
		previewColumn.setLayout(new javax.swing.BoxLayout(previewColumn, javax.swing.BoxLayout.Y_AXIS));
		previewColumn.setBackground(Color.BLACK);
		// MainWindow.mainPanel, a different panel from this class's mainPanel filled above.
		previewColumn.add(MainWindow.mainPanel);
		previewColumn.add(previewControlPanel);
		// no gaps: the preview's progress bar takes previewPanel's size, and gaps would widen it with each preview
		previewPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		previewColumn.add(previewPanel);
		previewColumn.add(histogramContainer);
		// EAST gets its preferred width; the split pane in CENTER takes the rest.
		mainContentPanel.add(previewColumn, BorderLayout.EAST);
		// Replaces the frame's whole content pane with mainContentPanel.
		mainFrame.setContentPane(mainContentPanel);
	}

	/**
	 * Shows the detached windows: the frame list frame.
	 */
	public static void showSecondaryWindows() {
		// Both conditions, so a list that is not detached, or whose window was never built, is
		// skipped without error.
		if (frameListDetached && frameListFrame != null) {
			frameListFrame.setVisible(true);
		}
	}

	/**
	 * Stops what runs in the background before the program exits.
	 */
	public static void prepareForExit() {
		// Set first, before anything is stopped.
		shuttingDown = true;
		if (resourceMonitorTask != null) {
			// Null when no resource monitor was started, and then cancel is skipped.
			resourceMonitorTask.cancel();
		}
		// shutdownNow interrupts each pool's workers and drops tasks still queued, discarding the
		// list it returns. JobPool's extra threads are not workers and are not interrupted;
		// afterwards a busy pool's own thread still runs tasks inline, while other callers' tasks
		// are rejected.
		primaryExecutor.shutdownNow();
		secondaryExecutor.shutdownNow();
		tertiaryExecutor.shutdownNow();
	}

	/**
	 * Stores the window layout and the settings, then prepares the exit.
	 */
	public static void saveSettings() {
		// Runs before every save call below.
		WindowLayout.loadWindowStates();
		PreferenceSaver.saveCpuThreadCount();
		// the step tabs' settings, 0) RAW/FITS to 6) INTEGRATE
		PreferenceSaver.saveFrameListColumnOrder();
		PreferenceSaver.saveTabZeroPreferences();
		PreferenceSaver.saveTabOnePreferences();
		PreferenceSaver.saveSettings();
		PreferenceSaver.saveTabThree();
		PreferenceSaver.saveTabFour();
		PreferenceSaver.saveTabFive();
		PreferenceSaver.savePreferences();
		// the divider positions, and the main, frame list, image viewer and console window states
		PreferenceSaver.saveTopBottomSplitLocation();
		PreferenceSaver.saveImageViewerSplitRatio();
		PreferenceSaver.loadPreferences();
		// Last, so the job pools and the resource monitor stop only after every save call above
		// has returned.
		prepareForExit();
	}

}
