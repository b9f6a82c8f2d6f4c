/*
 * Holds the main window's shared state in static fields and builds the Swing controls that the
 * processing steps read. The constructor creates the option boxes with their defaults, the frame
 * list's selection handling and the step panels, and buildPreviewControls and buildStepTabs lay
 * them out. splitFramesByType and countSelectedFrames classify frameTable rows through
 * frameTypeOf, under the class lock that storeFrames and publishFrames also take. Loads are held
 * as Future fields that cancelPendingTasks stops and the viewer resets drop, and each
 * detachViewers call is paired with a later reattachViewers. Most short methods near the end
 * forward to those resets or to setStatus.
 */
package com.dalrivio.deepSky;

import ca.weblite.objc.Proxy;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Future;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;

/**
 * Nearly every member is static, so all code shares one copy of each table, flag, control and task
 * handle, whether or not it holds a MainWindow. An instance is still needed once. The constructor
 * and the instance initializer create the combo boxes, the frame list, the log area and most of
 * the listeners that the static methods later use. Until then, fields such as frameList,
 * frameSelectionModel and logArea stay null.
 */
public class MainWindow {

	public static Proxy nativeProxy;
	/**
	 * Each mark starts with a space. referenceMarkShort and imageViewerMarkShort hold the same
	 * text trimmed, for example " REF".trim() is "REF".
	 */
	public static final String biasMark = " MB";
	public static final String darkMark = " MD";
	public static final String darkFlatMark = " MDF";
	public static final String flatMark = " MF";
	public static final String badPixelMapMark = " BPM";
	/**
	 * Unlike the other marks, this one has no leading space and begins with an underscore, so
	 * appending it to a name joins the two with no gap.
	 */
	public static final String darkScaleMark = "_SCALE";
	public static final String calibratedMark = " CA";
	public static final String normalisedMark = " NORM";
	public static final String analysedStarsMark = " STAR";
	public static final String registeredMark = " REG";
	public static final String problemMark = " FAILED";
	/**
	 * The status phrases from here down to notAvailable carry no leading space, unlike the marks
	 * above, and are plain lowercase text.
	 */
	public static final String frameNotSelected = "not selected";
	public static final String starAnalysisProblem = "star analysis failed";
	public static final String starAnalysisDisabled = "star analysis disabled";
	public static final String registrationProblem = "registration failed";
	public static final String registrationDisabled = "registration disabled";
	public static final String normalizationProblem = "normalization failed";
	public static final String normalizationDisabled = "normalization disabled";
	public static final String notAvailable = "not available";
	/**
	 * filterLabelFor returns this when its table is null, when the file is not in the table, or
	 * when the matching row has no usable labels.
	 */
	public static final String noFilterString = "noFilter";
	/**
	 * sessionLabelFor returns this in the same cases, for the session column.
	 */
	public static final String noSessionString = "noSession";
	public static final String referenceMark = " REF";
	public static final String referenceMarkShort = " REF".trim();
	public static final String stackMark = " INTEGRATE";
	public static final String imageViewerMark = " VIEW";
	public static final String imageViewerMarkShort = " VIEW".trim();
	public static boolean ready = false;
	// public static ToolbarUpdater toolbarUpdater;
	/**
	 * In the methods shown, column 0 of a frameTable row is the selected Boolean, column 1 the
	 * type label and column 2 the File.
	 */
	public static Object[][] frameTable;
	/**
	 * storeFrames hands this to FrameDataStore.storeFrameData as the second table, right after
	 * frameTable.
	 */
	public static Object[][] secondaryRows;
	public static final int multiChannelSessionDetailsOptions = 3;
	public static ArrayList<String> pendingRows = new ArrayList<>();
	public static ArrayList<String> selectedRows = new ArrayList<>();
	/**
	 * Twelve labels, from Luminance at index 0 to LPS at index 11. Any index into this array must
	 * stay below 12.
	 */
	public static final String[] filterNames = {"Luminance", "Red", "Green", "Blue", "Hydrogen-alpha", "Hydrogen-beta",
		"Sulphur II", "Oxygen III", "Nitrogen II", "RGB", "UHC", "LPS"};
	/**
	 * Five session labels. onlyOneSessionsString below is copied from element 0 when the class is
	 * initialised, so reordering this array changes that constant too.
	 */
	public static final String[] sessionNames = {"session 1", "session 2", "session 3", "session 4", "session 5"};
	/**
	 * allChannelsString and allSessionsString are not entries of filterNames or sessionNames, so
	 * they never equal a filter or session label from those arrays.
	 */
	public static final String allChannelsString = "all channels";
	public static final String allSessionsString = "all sessions";
	/**
	 * This equals "session 1", the first entry of sessionNames.
	 */
	public static final String onlyOneSessionsString = MainWindow.sessionNames[0];
	public static int lightFilesCount;
	public static int darkFilesCount;
	public static int flatFilesCount;
	public static int biasFilesCount;
	public static int masterFilesCount;
	public static double scaleFactor = 1.0d;
	public static boolean skipPreview = false;
	public static boolean preferencesLoaded = false;
	public static boolean consoleVisible = false;
	public static boolean previewEnabled;
	public static boolean busy;
	public static boolean darkPresent = false;
	public static boolean flatPresent = false;
	/**
	 * clearViewer raises this flag when it clears the embedded image panel. No method of this
	 * class lowers it again.
	 */
	public static boolean calibrating = false;
	public static boolean biasPresent = false;
	public static boolean lightPresent = false;
	/**
	 * Has no initializer, so it starts at 0.0, while zoomLevel on the next line starts at 1.
	 */
	public static double cropScale;
	public static double zoomLevel = 1;
	public static boolean autoRefresh = false;
	public static String darkPath;
	public static String flatPath;
	public static String biasPath;
	public static String lightPath;
	/**
	 * A one-element array gives a mutable int slot that can be shared by reference.
	 */
	public static int[] indexHolder = new int[1];
	public static float noiseLevel;
	public static float sigma;
	public static float threshold;
	public static float gainValue;
	public static float lowPercent;
	public static float highPercent;
	public static float shiftX;
	public static float shiftY;
	public static float rotation;
	public static float scaleX;
	public static float scaleY;
	public static float offsetX;
	public static float offsetY;
	public static final int cometCircleLength = 1000;
	public static float[] noiseProfile;
	public static float dragX;
	public static float dragY;
	public static float zoomX;
	public static float zoomY;
	public static float alpha;
	public static float beta;
	/**
	 * Both mouse points start null. Any code that reads them must expect null until some code has
	 * stored a point.
	 */
	public static Point firstMousePoint = null;
	public static Point lastMousePoint = null;
	public static boolean panelLocked = false;
	public static boolean dragActive = false;
	public static boolean frameMarked = false;
	public static boolean inDragMode = false;
	public static boolean selectionChanged = false;
	public static boolean tableDirty = false;
	public static boolean cropMode = false;
	public static boolean cometMode = false;
	/**
	 * filterLabelFor and sessionLabelFor each declare a parameter with this same name. Inside
	 * those two methods, frameRows means the Object[][] parameter, and this int cannot be reached
	 * by its simple name.
	 */
	public static int frameRows;
	public static int dark;
	public static int flat;
	public static int bias;
	public static int light;
	/**
	 * This field and the eleven below it, down to summaryIndex, are the counters that
	 * resetCounters sets back to 0.
	 */
	public static int darkIndex;
	public static int flatIndex;
	public static int biasIndex;
	public static int lightIndex;
	public static int masterIndex;
	public static int stackIndex;
	public static int outputIndex;
	public static int calibIndex;
	public static int dataIndex;
	public static int altIndex;
	public static int auxIndex;
	public static int summaryIndex;
	public static boolean textLocked = false;
	public static boolean modeFlag = false;
	/**
	 * -1 stands for no index. selectedChannelIndex and selectedFrameIndex use the same convention,
	 * and clearFrameSelection puts selectedFrameIndex back to -1.
	 */
	public static int storedIndex = -1;
	public static int selectedRow;
	public static int selectedColumn;
	public static String statusText;
	public static String lastMessage;
	public static boolean flatNoticeShown;
	public static boolean biasNoticeShown;
	public static boolean lightNoticeShown;
	/**
	 * Created by the constructor. Its selection model becomes frameSelectionModel, and
	 * frameListMouseHandler is its mouse listener. detachViewers removes both listeners and
	 * reattachViewers adds them back.
	 */
	public static com.dalrivio.frameList.FrameTable frameList;
	public static Object[][] sessionRows;
	public static boolean frameListLocked = false;
	public static int selectedChannelIndex = -1;
	public static boolean defaultsApplied = true;
	/**
	 * null means no directory. updateWorkDirectoryLabel then shows the prompt text, and
	 * checkWorkingDirectory leaves workDirectorySet false.
	 */
	public static File workDirectory;
	/**
	 * applyWorkDirectory raises this flag without testing the directory. checkWorkingDirectory
	 * sets it from whether the directory passes FileValidator, so it can also lower it.
	 */
	public static boolean workDirectorySet = false;
	/**
	 * applyWorkDirectory copies the reference here, so this field still names the applied
	 * directory if workDirectory is later pointed elsewhere.
	 */
	public static File savedWorkDirectory;
	/**
	 * Each total from lightCount to moreCount is written by splitFramesByType. It equals the
	 * length of the matching File array, or 0 when that array is null.
	 */
	public static int lightCount;
	public static int auxCount;
	public static int flatCount;
	public static int masterFlatCount;
	public static int darkFlatCount;
	public static int masterDarkFlatCount;
	public static int darkCount;
	public static int masterDarkCount;
	public static int biasCount;
	public static int masterBiasCount;
	public static int badPixelMapCount;
	public static int dataCount;
	public static int extraCount;
	public static int otherCount;
	public static int moreCount;
	/**
	 * countSelectedFrames rewrites these selected totals. Only eleven types have one. Aux, extra,
	 * other and more frames have a total above but no selected counter, because
	 * countSelectedFrames has no branch for frameTypes[10], [13], [14] or [15].
	 */
	public static int selectedLightCount = 0;
	public static int selectedFlatCount = 0;
	public static int selectedMasterFlatCount = 0;
	public static int selectedDarkFlatCount = 0;
	public static int selectedMasterDarkFlatCount = 0;
	public static int selectedDarkCount = 0;
	public static int selectedMasterDarkCount = 0;
	public static int selectedBiasCount = 0;
	public static int selectedMasterBiasCount = 0;
	public static int selectedBadPixelMapCount = 0;
	public static int selectedDataCount = 0;
	public static boolean firstLoad = true;
	public static File sessionFolder;
	/**
	 * summaryRows is column-major, as built by splitFramesByType: row 0 holds the files and row 1
	 * the type names.
	 */
	public static Object[][] summaryRows;
	/**
	 * splitFramesByType replaces these arrays, from lightFiles to moreFiles, and never edits them
	 * in place. Each keeps its files in frame table order and is null instead of zero-length when
	 * the type has no rows. Readers must test for null before reading the length.
	 */
	public static File[] lightFiles;
	public static File[] auxFiles;
	public static File[] flatFiles;
	public static File[] masterFlatFiles;
	public static File[] darkFlatFiles;
	public static File[] masterDarkFlatFiles;
	public static File[] darkFiles;
	public static File[] masterDarkFiles;
	public static File[] biasFiles;
	public static File[] masterBiasFiles;
	public static File[] badPixelMapFiles;
	public static File[] dataFiles;
	public static File[] extraFiles;
	public static File[] otherFiles;
	public static File[] moreFiles;
	String statusHint;
	/**
	 * The constructor creates this area, read-only, with white text on dark gray. resetViewer and
	 * detachViewers empty it with setText, so they need a MainWindow to have been built first.
	 */
	public static JTextArea logArea;
	/**
	 * These Futures are cancelled by cancelPendingTasks and set back to null by resetViewer,
	 * clearViewer and detachViewers.
	 */
	public static Future lightLoadTask;
	/**
	 * Set by submitLoadForType when it loads a frameTypes[0] frame through FrameLoaderTask.
	 */
	public static Future lightFilterTask;
	/**
	 * Set by submitLoadForFrame when a light frame takes the calibrated FrameLoader2 path.
	 */
	public static Future lightTask;
	/**
	 * Set by submitFrameLoadWithFlags when a light frame takes the LinearImageLoader path.
	 */
	public static Future flatTask;
	/**
	 * Set by submitSessionLoad for frameTypes[0], [4] and [10] frames loaded through
	 * GeneralImageLoader.
	 */
	public static Future darkTask;
	public static LightsToStackWorker lightsStackWorker;
	/**
	 * Besides cancelPendingTasks, cancelPreviewTask can cancel this handle alone without touching
	 * the others.
	 */
	public static Future previewTask;
	/** The histogram task the viewers start once a shown image has settled. */
	public static Future previewFuture;
	/**
	 * Cancelled through cancelNormalizeTask, which cancelPendingTasks calls after darkTask and
	 * before previewTask.
	 */
	public static Future normalizeTask;
	public static boolean darkNoticeShown = false;
	/**
	 * Stays empty until the constructor reads the filter box.
	 */
	public static String selectedFilter = "";
	/**
	 * detachViewers and reattachViewers remove or add whatever object this field holds when they
	 * run. The field should therefore not be replaced between those two calls.
	 */
	public static FrameSelectionListener frameSelectionListener;
	/**
	 * Handled like frameSelectionListener, but on frameList's mouse listeners rather than on the
	 * selection model.
	 */
	public static FrameListMouseHandler frameListMouseHandler;
	/**
	 * Shared by the log and colors checkboxes, which both send the command
	 * histogramCheckBoxPushed.
	 */
	public static HistogramCheckBoxListener histogramListener;
	public static ScrollPositionListener scrollListener;
	public static AdjustOrientationListener orientationListener;
	public static PreviewPanelToggleListener previewToggleListener;
	public static ScaleToFitListener scaleToFitListener;
	public static OpenFileActionListener openFileListener;
	/**
	 * buildStepTabs makes this the listener of the normalize button and of preprocessButton, both
	 * with the command fixNormalization.
	 */
	public static com.dalrivio.backgroundAnalysis.NormalizationPanel normalizationPanel;
	/**
	 * buildStepTabs makes this the listener of the analyse stars button and of
	 * startAlignmentButton, both with the command startStarAnalysis.
	 */
	public static com.dalrivio.starAnalysis.StarAnalysisPanel starAnalysisPanel;
	/**
	 * buildStepTabs makes this the listener of the start registration button and of
	 * normalizeButton, both with the command startAlignment.
	 */
	public static com.dalrivio.registration.RegistrationPanel registrationPanel;
	// public static WorkflowListener workflowListener;
	public static com.dalrivio.calibration.CalibrationParams calibrationParams;
	/**
	 * buildStepTabs adds this panel as the listener of the five interactive calibration tool
	 * buttons: removeLP, backgroundCalibration, starColorCalibration, correctVignetting and
	 * sampleBackground.
	 */
	public static com.dalrivio.calibration.CalibrationTaskPanel2 calibrationTaskPanel;
	/**
	 * Taken from frameList in the constructor and set to single interval selection, so at most one
	 * contiguous block of rows is selected at a time.
	 */
	public static ListSelectionModel frameSelectionModel;
	/**
	 * buildStepTabs places this in the 0) RAW/FITS tab, on the row labelled RGB multipliers.
	 */
	public static RgbSliderPanel rgbSliderPanel;
	/**
	 * This is item 0 of flatProcessingModes, which is also the default selected in flatBlurComboBox.
	 */
	public static final String noBlurString = AstroPixelProcessor.flatProcessingModes[0];
	/**
	 * Thirty values from 0.1 to 3.0, filled by the constructor and shared by the integration,
	 * registered and normalized scale boxes.
	 */
	public static Float[] scaleChoices;
	/**
	 * 291 values from 0.10 to 3.00, filled by the constructor. The drizzle drop size box is the
	 * only box built from them there.
	 */
	public static Double[] gammaChoices;
	public static JPanel histogramOptionsPanel;
	/**
	 * The constructor ticks this box by default. Toggling it sends histogramCheckBoxPushed to
	 * histogramListener.
	 */
	public static JCheckBox logCheckBox;
	public static JCheckBox colorsCheckBox;
	public static int frameRowsCount;
	public static File selectedFile = null;
	/**
	 * -1 means no frame is selected. clearFrameSelection resets it, and the load methods pass its
	 * current value to the loader they submit.
	 */
	public static int selectedFrameIndex = -1;
	/**
	 * clearFrameSelection clears this together with selectedFrameIndex.
	 */
	public static File selectedWorkFile = null;
	public static boolean frameSelectionPending = false;
	// public FrameListListener frameListListener;
	public WorkDirListener workDirListener;
	// public NormalizeListener normalizeListener;
	// public IntegrationListener integrationListener;
	// public RegistrationListener registrationListener;
	// public CalibrationListener calibrationListener;
	// public PreviewListener previewListener;
	// public StarListener starListener;
	// public MosaicListener mosaicListener;
	// public StackListener stackListener;
	// public DataListener dataListener;
	// public SaveListener saveListener;
	// public LoadListener loadListener;
	// public BatchListener batchListener;
	// public ImageListener imageListener;
	// public StretchListener stretchListener;
	// public ZoomListener zoomListener;
	// public RotateListener rotateListener;
	// public CropListener cropListener;
	// public ColorListener colorListener;
	// public InvertListener invertListener;
	// public ViewListener viewListener;
	// public CloseListener closeListener;
	public static String[] columnNames;
	public static String[][] columnTooltips;
	// public static ProgressMonitorPanel filterMapper;
	public static JPanel mainPanel;
	/**
	 * buildPreviewControls rebuilds this panel with the histogram options in row 0 and the chart
	 * panel in row 1, then adds it to histogramContainer.
	 */
	public static JPanel histogramPanel;
	/**
	 * Keeps the BorderLayout set in the constructor. buildPreviewControls puts stretchControls in
	 * its NORTH slot.
	 */
	public static JPanel previewPanel;
	public static JProgressBar progressBar;
	public static ChartPanel histogramChart;
	public static ChartPanel profileChart;
	public static boolean histogramReady = false;
	public static boolean statisticsReady = false;
	public static JPanel previewToolbar;
	/**
	 * buildStepTabs makes this the listener of the master frames directory, create master, assign
	 * master and calibrate buttons.
	 */
	public static com.dalrivio.calibration.CalibrationPanel calibrationPanel;
	/**
	 * Listener of the integrations directory button and of the integrate button in the 6)
	 * INTEGRATE tab.
	 */
	public static com.dalrivio.integration.IntegrationPanel integrationPanel;
	/**
	 * The constructor attaches this as a change listener on lightsSlider.
	 */
	public static LightsSliderListener lightsSliderListener;
	/**
	 * Listener of referenceButton, which the constructor gives the command setReferenceFrame.
	 */
	public static ReferenceFrameSelectionListener referenceSelectionListener;
	/**
	 * Listener of the registered frames directory button and of the save registered frames button
	 * in the 4) REGISTER tab.
	 */
	public static com.dalrivio.registration.SaveRegisteredPanel saveRegisteredPanel;
	/**
	 * Listener of the normalized frames directory button and of the save normalized frames button
	 * in the 5) NORMALIZE tab.
	 */
	public static com.dalrivio.backgroundAnalysis.NormalizedFramesSavePanel normalizedFramesSavePanel;
	/**
	 * Each tool listener from here to starReducerListener is created in the constructor.
	 * buildStepTabs attaches it to the tool button whose command matches.
	 */
	public static com.dalrivio.batchTools.HeaderModifyAction headerModifyAction;
	/**
	 * Holds the CropActionHandler that buildStepTabs attaches to the crop tool button.
	 */
	public static com.dalrivio.batchTools.CropActionHandler batchProcessor;
	public static com.dalrivio.batchTools.BatchSaveAction batchSaveAction;
	public static com.dalrivio.batchTools.BatchRotateResizeTool batchRotateResizeTool;
	public static com.dalrivio.batchTools.BatchAddMultiplyListener batchAddMultiplyListener;
	public static com.dalrivio.combineRGB.CombineRgbActionListener combineRgbListener;
	public static com.dalrivio.selectiveColor.SelectiveColorActionListener selectiveColorListener;
	public static com.dalrivio.starReducer.StarReducerActionListener starReducerListener;
	public static ImageMouseHandler imageMouseHandler;
	/**
	 * Which viewer field is used depends on the mode. imagePanel serves when openGlViewerActive is
	 * false. imageViewerCanvas serves when it is true and imageViewerDetached is true. imageCanvas
	 * serves when it is true and the viewer is not detached.
	 */
	public static com.dalrivio.imageViewer.ImagePanel imagePanel;
	public static com.dalrivio.imageViewer.ImageViewerCanvas imageViewerCanvas;
	public static com.dalrivio.imageViewer.ImageCanvas imageCanvas;
	private static final Logger logger = Logger.getLogger(MainWindow.class.getName());

	/**
	 * Builds all shared controls and listeners. Nearly every field it sets is static or lives in
	 * AstroPixelProcessor, so constructing another MainWindow replaces the controls held there for
	 * everyone.
	 */
	public MainWindow() {
		// toolbarUpdater = new ToolbarUpdater(this);
		openFileListener = new OpenFileActionListener(this);
		// Entry i serves row i of openButtons in buildStepTabs, from lights at 0 to other
		// processed at 10. Both arrays list the same eleven types in the same order, and
		// buildStepTabs indexes this array by row number. The two orders must therefore change
		// together.
		removeDeselectedListeners = new java.awt.event.ActionListener[] { new RemoveDeselectedListener(this), new RemoveDeselectedFlatsListener(this),
				new RemoveDeselectedDarkFlatsListener(this), new RemoveDeselectedDarksListener(this), new RemoveDeselectedBiasListener(this),
				new RemoveDeselectedMasterBiasListener(this), new RemoveDeselectedMasterDarkListener(this), new RemoveDeselectedMasterDarkFlatListener(this),
				new RemoveDeselectedMasterFlatListener(this), new RemoveDeselectedBpmListener(this), new RemoveDeselectedOtherProcessedListener(this) };
		// Created before the log and colors checkboxes further down, because both of them are
		// given this listener.
		histogramListener = new HistogramCheckBoxListener(this);
		scrollListener = new ScrollPositionListener(this);
		rgbSliderPanel = new RgbSliderPanel(this);
		orientationListener = new AdjustOrientationListener(this);
		// The action command travels with each ActionEvent the checkbox fires, so
		// orientationListener receives adjustOrientation from this box.
		AstroPixelProcessor.keepOrientationCheckBox.setActionCommand("adjustOrientation");
		AstroPixelProcessor.keepOrientationCheckBox.addActionListener(orientationListener);
		previewToggleListener = new PreviewPanelToggleListener(this);
		scaleToFitListener = new ScaleToFitListener(this);
		// Same pattern as the orientation checkbox: a fixed command first, then the listener that
		// receives it.
		AstroPixelProcessor.scaleToFitCheckBox.setActionCommand("scaleToFit");
		AstroPixelProcessor.scaleToFitCheckBox.addActionListener(scaleToFitListener);
		calibrationTaskPanel = new com.dalrivio.calibration.CalibrationTaskPanel2();
		logArea = new JTextArea();
		logArea.setFont(AstroPixelProcessor.defaultFont);
		logArea.setBackground(Color.DARK_GRAY);
		logArea.setForeground(Color.WHITE);
		// Read-only for the user. Code still writes to it through setText, as resetViewer and
		// detachViewers do when they empty it.
		logArea.setEditable(false);
		
		// frameList is created here, so clearFrameSelection, detachViewers and reattachViewers
		// cannot run before a MainWindow has been constructed.
		frameList = new com.dalrivio.frameList.FrameTable();
		// Each combo box from here on is stored on AstroPixelProcessor, where other code reads the
		// chosen option. Constructing another MainWindow replaces every one of them with a fresh
		// box at its default selection.
		AstroPixelProcessor.displayModeComboBox = new JComboBox<>(AstroPixelProcessor.displayModes);
		AstroPixelProcessor.displayModeComboBox.setFont(AstroPixelProcessor.defaultFont);
		// setSelectedIndex throws IllegalArgumentException for an index outside the list, so
		// displayModes must have at least 5 entries. The same range rule applies to every default
		// index set below.
		AstroPixelProcessor.displayModeComboBox.setSelectedIndex(4);
		// filterOptions needs at least one entry, because setSelectedIndex(0) on an empty box
		// throws IllegalArgumentException.
		AstroPixelProcessor.filterComboBox = new JComboBox<>(AstroPixelProcessor.filterOptions);
		AstroPixelProcessor.filterComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.filterComboBox.setSelectedIndex(0);
		// The listener is attached after the initial selection, so setting index 0 does not reach
		// FileSelectionListener. selectedFilter is read directly on the next line instead.
		AstroPixelProcessor.filterComboBox.addActionListener(new FileSelectionListener(this));
		// getItemAt with the selected index returns the entry already typed as the box's element
		// type, so no cast from getSelectedItem is needed.
		selectedFilter = AstroPixelProcessor.filterComboBox.getItemAt(AstroPixelProcessor.filterComboBox.getSelectedIndex());
		// Unlike the neighbouring boxes, this one takes its entries from
		// DemosaicWorker.demosaicModes rather than from AstroPixelProcessor.
		AstroPixelProcessor.demosaicComboBox = new JComboBox<>(com.dalrivio.demosaic.DemosaicWorker.demosaicModes);
		AstroPixelProcessor.demosaicComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.demosaicComboBox.setSelectedIndex(0);
		// The projection tooltip that follows is fixed text. It does not read projectionNames, so
		// changing the entries does not change the tooltip.
		AstroPixelProcessor.projectionComboBox = new JComboBox<>(AstroPixelProcessor.projectionNames);
		AstroPixelProcessor.projectionComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.projectionComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"1000\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"<b>Map projections:</b><br><br>" + 
			"When using the calibrated projective model in the mosaic mode, all images will be registered using <b>camera and rotation matrices</b> " +
			"instead of homographies as in the projective model. By calibrating the camera per image in the mosaic together with finding rotations over x, y and z-axes, " +
			"we can project the mosaic using so called map projections where the map represents a 2D representation of a 3D sphere. In astronomy, this 3D sphere, is " +
			"in fact the sky sphere with our objects located at infinity. Not all map projections listed below can project the whole sky on a 2D map, but most can and " +
			"most of their details are discussed below:<br><br>" +
			" - <b>Gnomonic/Rectilinear</b><br>" +
			"A Gnomonic/Rectilinear projection is how your data is normally projected by your optics. Normal telescopes and camera objectives always project your data rectilinearly. " +
			"It is also called a central projection. It maps a surface of a sphere to a flat image and it yields images where straight lines remain straight both vertically and " +
			"horizontally. <b>This projection can only be used practically for field of views smaller than 100 degrees in both longitude and latitude, because the image will " +
			"start to blow up to infinite size when the Field OF View is larger than 120 degrees.</b> " +
			"If you set this projection, the FOV will <b>automatically be limited to 120x120 degrees in longitude and latitude</b> relative to the Center of Projection (COP).<br><br>" +
			" - <b>Cylindrical</b><br>" +
			"A Cylindrical projection is a perspective cylindrical map projection. It corresponds to projecting the surface of a globe onto a cylinder tangent to the globe's equator as " +
			"if from light at it's center. This projection will severely distort objects far away from the equator at high latitudes, so it is only useful for FOVs with limited latitudes. " +
			"There is no limit in longitude. " +
			"If you select this projection, the FOV will automatically be <b>limited to 360x150 degrees</b>.<br><br>" +
			" - <b>Equirectangular </b><br>" +
			"An Equirectangular projection is also called the <b>equidistant cylindrical</b> or the <b>plate carrée</b> projection. It simply maps the longitude on a sphere along the horizontal " +
			"axis and the latitude along the vertical axis. This projection can therefor be used for <b>FOVs of 360x180 degrees</b> and it's the standard for global raster datasets. " +
			"<b>Please note that objects at high latitudes (near the poles) are severely distorted horizontally though</b>.<br><br> " +	
			" - <b>Miller cylindrical </b><br>" +
			"A Miller cylindrical projection is quite similar to a Mercator projection (see lower in this list) but with much less vertical distortion of objects at high latitudes. " +
			"When compared to Equirectangular projection, this projection also has less horizontal distortion near the poles, so it actually is a nice compromise between " +
			"Equirectangular and Mercator projections. " +
			"This projection can be used for <b>FOVs of 360x180 degrees</b>.<br><br>" +
			" - <b>Braun stereographic</b> & <b>Gall stereographic </b><br>" +
			"These 2 projections are both quite similar to the Miller cylindrical projection. They have much less vertical distortion of objects at high latitudes when compared to " +
			"Mercator projection. They are a nice compromise between Equirectangular and Mercator projections. A Braun stereographic projection is basically the same as the Gall " +
			"stereographic projection except for the asymmetric scaling horizontally and vertically. " +
			"These projections can be used for <b>FOVs of 360x180 degrees</b>.<br><br> " +
			" - <b>Stereographic</b><br>" +
			"A Stereographic projection is also known as the planisphere/azimuthal conformal projection. Because it is conformal, it preserves angles and shapes at any scale in any " +
			"direction, but areas will be distorted significantly near the borders of the map at +-180 degrees longitude and/or +-90 degrees latitude. " +
			"It is known for making <b>little planet</b> images and it is <b>very suitable for very big widefield panoramas</b>. This projection can be used for " +
			"<b>FOVs of 360x180 degrees</b>.<br><br>" +
			" - <b>Orthographic</b><br>" +
			"An Orthographic projection will project the sky sphere on a globe from infinite distance. You will see a hemisphere of the globe as seen from outer space. " +
			"<b>This projection is therefor practically limited to only 180x180 degrees</b> since you can only see one side of the globe. Objects that are on the other side of " +
			"the globe can be projected, but will simply not be seen.<br><br>" +
			" - <b>Mercator</b><br>" +
			"A Mercator projection is a conformal cylindrical map projection. It preserves angles and shapes of small objects and probably because of this reason, it is very popular " +
			"for projecting big widefield panoramas. The size of objects far away from the equator are inflated however towards the poles. If you have a mosaic with objects near the " +
			"zenith of the sky and you wish a Center Of Projection from the horizon (which makes the horizon a straight line and not a curved line), then this projection is not ideal. " +
			"Better use Stereographic or Miller cylindrical projections in those cases because of less distortion near the poles." +
			"<b>This projection can be used for FOVs of 360x180 degrees</b>.<br><br>" +
			" - <b>Sinusoidal</b><br>" +
			"A Sinusoidal projection is a pseudocylindrical, equal-area, equidistant projection. Because of it's equal-area property, it is great for correctly showing the size of " +
			"objects relative to other objects, like showing the size of a continent on a world map relative to another continent. It does however have significant shape distortion " +
			"far away from the center of the projection. " +
			"This projection can be used for <b>FOVs of 360x180 degrees</b>.<br><br>" +
			" - <b>Hammer-Aitoff</b><br>" +
			"Finally, a Hammer-Aitoff or simply Hammer projection is a pseudoazimuthal, equal-area projection with less shape distortion far away from the center of the projection " +
			"when compared to the Sinusoidal projection. This projection is often used in astronomy for projecting all-sky maps, including those created by astronomical surveys, as it " +
			"allows for a comprehensive view of celestial objects and structures. This projection can thus be used for <b>FOVs of 360x180 degrees</b>." +
			"</font></td></tr></table></html>");
		// The projection and registration model boxes both default to their first entry.
		AstroPixelProcessor.projectionComboBox.setSelectedIndex(0);
		AstroPixelProcessor.registrationModelComboBox = new JComboBox<>(AstroPixelProcessor.registrationModels);
		AstroPixelProcessor.registrationModelComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.registrationModelComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"Choose a registration model.<br><br>" +
			"This is the coordinate transformation type that is needed to register and thus align the " + 
			"images. The 2 available models, <b>projective</b> and <b>calibrated projective</b>, work differently and are provided to be able " + 
			"to register both wide-field (short focal length) and narrow-field (long focal length) data.<br><br>" +
			" - <b>projective</b><br>" +
			"Use this model for focal lengths <b>longer than 150-200mm in normal & mosaic</b> mode. " +
			"With a <b>projective</b> model, the parameters are calculated using regular projective transformations, also " +
			"called homographies, without any restrictions on the parameters.<br><br>" +
			" - <b>calibrated projective</b><br>" +
			"Use this model for focal lengths shorter than 150-200mm in mosaic mode. " +
			"With a <b>calibrated projective</b> registration model, the parameters are again calculated using projective " +
			"transformations, but now with restrictions on the parameters. Use this model for wide-field mosaic data, thus " +
			"data with focal lengths shorter than 150-200mm.<br><br>" +
			"<b>The <b>calibrated projective</b> model is required if your Field Of View (FOV) of your data is larger than 100 degrees and is therefor " +
			"<b>only available in the mosaic mode</b>.</b><br><br>" +
			"The restrictions on the parameters are such that the homography is now calculated from a camera matrix and " +
			"a rotation matrix. These 2 matrices are found to be able to compose the homography.<br><br>" + 
			"The 3x3 camera matrix consists of the focal length (in number of pixels of your camera's sensor) in the x- " +
			"and y-directions and the principal point, which is the location where the optical axis hits your sensor.<br><br>" +
			"The 3x3 rotation matrix is a regular 3D rotation matrix composed of 3 rotations around the x-,y- and z-axis.<br><br>" + 
			"So, with the <b>calibrated projective</b> model, each homography will be described by a camera matrix plus a rotation " +
			"matrix. In this formulation, no actual coordinate translation (move in x- and y-direction) is needed as part " +
			"of the registration parameters, since the stars in our images are assumed to be at infinity in this case.<br><br>" + 
			"Please note that if you register your data with the calibrated projective model, you will get additional options to alter " +
			"the projection of your data on the field of view. They should provide you with all the options you need to " + 
			"get the <b>most ideal Field Of View for your wide-field mosaic</b>. The additional calibrated projective options are:<br><br>" +
			" - different projection methods: Gnomonic/Rectilinear, Equirectangular, Mercator, Hammer-Aitoff and others<br>" +
			" - move the Center Of Projection (COP) horizontally and/or vertically.<br>" +
			" - limit the Field Of View (FOV) horizontally and/or vertically.<br><br>" + 
			"If the field of view is larger than 120 degrees, the Gnomonic/Rectilinear projection, which is the default, " +
			"will automatically be limited to a Field Of View of only 120x120 degrees, so you will need to choose another " +
			"projection like Stereographic, for instance, to be able to show the full sky sphere of 360x180 degrees." +  
			"</font></td></tr></table></html>");
		AstroPixelProcessor.registrationModelComboBox.setSelectedIndex(0);
		AstroPixelProcessor.registrationModeComboBox = new JComboBox<>(AstroPixelProcessor.registrationModes);
		AstroPixelProcessor.registrationModeComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.registrationModeComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"Choose a registration mode.<br><br>" +
			" - <b>normal</b><br>" +
			"Choose <b>normal</b> for regular registration with a selected reference frame. In this case, all frames " +
			"must overlap with the reference frame. You can only use the projective model in that case.<br><br><" +
			" - <b>mosaic</b><br>" +
			"If you have frames that don't have overlap with your reference frame, you will need to choose the <b>mosaic</b> " + 
			"mode where you can choose between a projective or calibrated projective model. The calibrated projective " +
			"model is needed if the field of view is larger than 100 degrees.<br><br>" +
			" - <b>comet/one-star</b><br>" +
			"Choose the <b>comet/one-star</b> mode if you want to <br>" +
			" - register images with a comet or <br>" +
			" - if your images have very little stars and the normal mode does not work properly." +
			"</font></td></tr></table></html>");
		// The registration mode also defaults to the first entry.
		AstroPixelProcessor.registrationModeComboBox.setSelectedIndex(0);
		// Every integration method box is built from the same integrationMethods array. Each
		// JComboBox gets its own model, though, so one box's selection never moves another's.
		AstroPixelProcessor.darkIntegrationComboBox = new JComboBox<>(AstroPixelProcessor.integrationMethods);
		AstroPixelProcessor.darkIntegrationComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.darkIntegrationComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\"><font color=\"ccffff\">" + 
			"Choose an integration method for the MasterDark frame integration.<br><br>" +
			"<b>median</b> - Use <b>median</b> with less than 20 frames, this will remove outliers as well, " +
			"so you can disable the use of an outlier rejection filter or relax it's settings.<br><br>" +
			"<b>average</b> - If you have more than 20 frames, use <b>average</b> integration combined with outlier " +
			"rejection, this will be superior in most cases in terms of noise reduction in your integration results.<br><br>" +
			"<b>maximum</b> - Use <b>maximum</b> to show all outliers/artefacts (with too high ADU values) in the data " + 
			"like hot pixels, cosmic rays etc...<br><br>" +
			"<b>automatic</b> - With the <b>automatic</b> integration method, APP will automatically set either median " +
			"or average integration, and it will enable an outlier rejection filter with suitable kappa low and high " +
			"values, all depending on the number of frames in the integration/stack." +
			"</font></td></tr></table></html>");
		// integrationMethods needs at least 4 entries. The dark, dark flat, bias, flat and light
		// integration boxes all default to index 3.
		AstroPixelProcessor.darkIntegrationComboBox.setSelectedIndex(3);		
		// The dark flat, bias and flat integration boxes repeat the dark box's setup. Only the
		// master frame name in the first tooltip sentence differs.
		AstroPixelProcessor.darkFlatIntegrationComboBox = new JComboBox<>(AstroPixelProcessor.integrationMethods);
		AstroPixelProcessor.darkFlatIntegrationComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.darkFlatIntegrationComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"Choose an integration method for the MasterDarkFlat frame integration.<br><br>" +
			"<b>median</b> - Use <b>median</b> with less than 20 frames, this will remove outliers as well, " +
			"so you can disable the use of an outlier rejection filter or relax it's settings.<br><br>" +
			"<b>average</b> - If you have more than 20 frames, use <b>average</b> integration combined with outlier " +
			"rejection, this will be superior in most cases in terms of noise reduction in your integration results.<br><br>" +
			"<b>maximum</b> - Use <b>maximum</b> to show all outliers/artefacts (with too high ADU values) in the data " + 
			"like hot pixels, cosmic rays etc...<br><br>" +
			"<b>automatic</b> - With the <b>automatic</b> integration method, APP will automatically set either median " +
			"or average integration, and it will enable an outlier rejection filter with suitable kappa low and high " +
			"values, all depending on the number of frames in the integration/stack." +
			"</font></td></tr></table></html>");	
		AstroPixelProcessor.darkFlatIntegrationComboBox.setSelectedIndex(3);
		AstroPixelProcessor.biasIntegrationComboBox = new JComboBox<>(AstroPixelProcessor.integrationMethods);
		AstroPixelProcessor.biasIntegrationComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.biasIntegrationComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"Choose an integration method for the MasterBias frame integration.<br><br>" +
			"<b>median</b> - Use <b>median</b> with less than 20 frames, this will remove outliers as well, " +
			"so you can disable the use of an outlier rejection filter or relax it's settings.<br><br>" +
			"<b>average</b> - If you have more than 20 frames, use <b>average</b> integration combined with outlier " +
			"rejection, this will be superior in most cases in terms of noise reduction in your integration results.<br><br>" +
			"<b>maximum</b> - Use <b>maximum</b> to show all outliers/artefacts (with too high ADU values) in the data " + 
			"like hot pixels, cosmic rays etc...<br><br>" +
			"<b>automatic</b> - With the <b>automatic</b> integration method, APP will automatically set either median " +
			"or average integration, and it will enable an outlier rejection filter with suitable kappa low and high " +
			"values, all depending on the number of frames in the integration/stack." +
			"</font></td></tr></table></html>");	
		AstroPixelProcessor.biasIntegrationComboBox.setSelectedIndex(3);
		AstroPixelProcessor.flatIntegrationComboBox = new JComboBox<>(AstroPixelProcessor.integrationMethods);
		AstroPixelProcessor.flatIntegrationComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.flatIntegrationComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"Choose an integration method for the MasterFlat frame integration.<br><br>" +
			"<b>median</b> - Use <b>median</b> with less than 20 frames, this will remove outliers as well, " +
			"so you can disable the use of an outlier rejection filter or relax it's settings.<br><br>" +
			"<b>average</b> - If you have more than 20 frames, use <b>average</b> integration combined with outlier " +
			"rejection, this will be superior in most cases in terms of noise reduction in your integration results.<br><br>" +
			"<b>maximum</b> - Use <b>maximum</b> to show all outliers/artefacts (with too high ADU values) in the data " + 
			"like hot pixels, cosmic rays etc...<br><br>" +
			"<b>automatic</b> - With the <b>automatic</b> integration method, APP will automatically set either median " +
			"or average integration, and it will enable an outlier rejection filter with suitable kappa low and high " +
			"values, all depending on the number of frames in the integration/stack." +
			"</font></td></tr></table></html>");	
		AstroPixelProcessor.flatIntegrationComboBox.setSelectedIndex(3);
		// Kappa values from 1.0 to 8.0 in steps of 0.1: entry i is i / 10 + 1, so the 71 entries
		// end at 70 / 10 + 1 = 8.0. All kappa low and high boxes share this array, but each
		// JComboBox has its own model, so their selections stay independent.
		Float[] kappaChoices = new Float[71];
		// i / 10f is float division. Index 1 gives the nearest float to 1.1 and index 70 gives
		// 8.0. With integer division, the entries would be only the whole numbers 1 through 8.
		for(int i = 0; i < kappaChoices.length; i++) kappaChoices[i] = (i / 10f) + 1f;
		// All ten kappa boxes take this same Float array: low and high for each of darks, dark
		// flats, bias, flats and lights.
		AstroPixelProcessor.darkKappaLowComboBox = new JComboBox<>(kappaChoices);
		AstroPixelProcessor.darkKappaLowComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.darkKappaLowComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"Choose the <b>kappa low</b> value for the outlier rejection filter.<br><br>" +
			"This value is responsible for <b>outlier rejection on the low side</b> of the pixel " +        		
			"distribution in the individual pixelstacks.<br><br>" +
			"In almost all cases, we will have very little outliers on the low side, so you can <b>safely set the kappa " + 
			"low to a value of 4-8 kappa</b>.<br><br>" +
			"Please realize, the lower the kappa value, the more you will remove including good data. <b>If you set " + 
			"it too low, it will remove all outliers and also a lot of good data, thereby reducing the Signal to Noise " +
			"Ratio (SNR) / Quality of your results</font></td></tr></table></html>");
		// Index 50 gives 50 / 10 + 1 = 6.0 as the default kappa low. The dark flat, bias, flat and
		// light low boxes use the same index.
		AstroPixelProcessor.darkKappaLowComboBox.setSelectedIndex(50);
		AstroPixelProcessor.darkKappaHighComboBox = new JComboBox<>(kappaChoices);
		AstroPixelProcessor.darkKappaHighComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.darkKappaHighComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"Choose the <b>kappa high</b> value for the outlier rejection filter.<br><br>" +
			"This value is responsible for <b>outlier rejection on the high side</b> of the pixel " + 
			"distribution in the individual pixelstacks.<br><br>" +
			"In almost all cases, we will have the most outliers on the high side, so you want to <b>set the kappa " +
			"high value to a value that is clearly lower than the kappa low value</b>.<br><br>" +
			"A reasonable value for kappa high is between 2.2 and 4.<br><br>" +
			"Please realize, the lower the kappa value, the more you will remove including good data. <b>If you set " + 
			"it too low (lower than 2 is usually way too low), it will remove all outliers and also " +
			"a lot of good data, thereby reducing the Signal to Noise " +
			"Ratio (SNR) / Quality of your results</b>.</font></td></tr></table></html>");	
		// Index 20 gives 20 / 10 + 1 = 3.0 as the default kappa high. Every other kappa high box
		// below uses the same index.
		AstroPixelProcessor.darkKappaHighComboBox.setSelectedIndex(20);		
		AstroPixelProcessor.darkFlatKappaLowComboBox = new JComboBox<>(kappaChoices);
		AstroPixelProcessor.darkFlatKappaLowComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.darkFlatKappaLowComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"Choose the <b>kappa low</b> value for the outlier rejection filter.<br><br>" +
			"This value is responsible for <b>outlier rejection on the low side</b> of the pixel " +        		
			"distribution in the individual pixelstacks.<br><br>" +
			"In almost all cases, we will have very little outliers on the low side, so you can <b>safely set the kappa " + 
			"low to a value of 4-8 kappa</b>.<br><br>" +
			"Please realize, the lower the kappa value, the more you will remove including good data. <b>If you set " + 
			"it too low, it will remove all outliers and also a lot of good data, thereby reducing the Signal to Noise " +
			"Ratio (SNR) / Quality of your results</font></td></tr></table></html>");
		AstroPixelProcessor.darkFlatKappaLowComboBox.setSelectedIndex(50);
		AstroPixelProcessor.darkFlatKappaHighComboBox = new JComboBox<>(kappaChoices);
		AstroPixelProcessor.darkFlatKappaHighComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.darkFlatKappaHighComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"Choose the <b>kappa high</b> value for the outlier rejection filter.<br><br>" +
			"This value is responsible for <b>outlier rejection on the high side</b> of the pixel " + 
			"distribution in the individual pixelstacks.<br><br>" +
			"In almost all cases, we will have the most outliers on the high side, so you want to <b>set the kappa " +
			"high value to a value that is clearly lower than the kappa low value</b>.<br><br>" +
			"A reasonable value for kappa high is between 2.2 and 4.<br><br>" +
			"Please realize, the lower the kappa value, the more you will remove including good data. <b>If you set " + 
			"it too low (lower than 2 is usually way too low), it will remove all outliers and also " +
			"a lot of good data, thereby reducing the Signal to Noise " +
			"Ratio (SNR) / Quality of your results</b>.</font></td></tr></table></html>");	
		AstroPixelProcessor.darkFlatKappaHighComboBox.setSelectedIndex(20);		
		AstroPixelProcessor.biasKappaLowComboBox = new JComboBox<>(kappaChoices);
		AstroPixelProcessor.biasKappaLowComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.biasKappaLowComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"Choose the <b>kappa low</b> value for the outlier rejection filter.<br><br>" +
			"This value is responsible for <b>outlier rejection on the low side</b> of the pixel " +        		
			"distribution in the individual pixelstacks.<br><br>" +
			"In almost all cases, we will have very little outliers on the low side, so you can <b>safely set the kappa " + 
			"low to a value of 4-8 kappa</b>.<br><br>" +
			"Please realize, the lower the kappa value, the more you will remove including good data. <b>If you set " + 
			"it too low, it will remove all outliers and also a lot of good data, thereby reducing the Signal to Noise " +
			"Ratio (SNR) / Quality of your results</font></td></tr></table></html>");
		AstroPixelProcessor.biasKappaLowComboBox.setSelectedIndex(50);
		AstroPixelProcessor.biasKappaHighComboBox = new JComboBox<>(kappaChoices);
		AstroPixelProcessor.biasKappaHighComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.biasKappaHighComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"Choose the <b>kappa high</b> value for the outlier rejection filter.<br><br>" +
			"This value is responsible for <b>outlier rejection on the high side</b> of the pixel " + 
			"distribution in the individual pixelstacks.<br><br>" +
			"In almost all cases, we will have the most outliers on the high side, so you want to <b>set the kappa " +
			"high value to a value that is clearly lower than the kappa low value</b>.<br><br>" +
			"A reasonable value for kappa high is between 2.2 and 4.<br><br>" +
			"Please realize, the lower the kappa value, the more you will remove including good data. <b>If you set " + 
			"it too low (lower than 2 is usually way too low), it will remove all outliers and also " +
			"a lot of good data, thereby reducing the Signal to Noise " +
			"Ratio (SNR) / Quality of your results</b>.</font></td></tr></table></html>");	
		AstroPixelProcessor.biasKappaHighComboBox.setSelectedIndex(20);		
		AstroPixelProcessor.flatKappaLowComboBox = new JComboBox<>(kappaChoices);
		AstroPixelProcessor.flatKappaLowComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.flatKappaLowComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"Choose the <b>kappa low</b> value for the outlier rejection filter.<br><br>" +
			"This value is responsible for <b>outlier rejection on the low side</b> of the pixel " +        		
			"distribution in the individual pixelstacks.<br><br>" +
			"In almost all cases, we will have very little outliers on the low side, so you can <b>safely set the kappa " + 
			"low to a value of 4-8 kappa</b>.<br><br>" +
			"Please realize, the lower the kappa value, the more you will remove including good data. <b>If you set " + 
			"it too low, it will remove all outliers and also a lot of good data, thereby reducing the Signal to Noise " +
			"Ratio (SNR) / Quality of your results</font></td></tr></table></html>");
		AstroPixelProcessor.flatKappaLowComboBox.setSelectedIndex(50);
		AstroPixelProcessor.flatKappaHighComboBox = new JComboBox<>(kappaChoices);
		AstroPixelProcessor.flatKappaHighComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.flatKappaHighComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"Choose the <b>kappa high</b> value for the outlier rejection filter.<br><br>" +
			"This value is responsible for <b>outlier rejection on the high side</b> of the pixel " + 
			"distribution in the individual pixelstacks.<br><br>" +
			"In almost all cases, we will have the most outliers on the high side, so you want to <b>set the kappa " +
			"high value to a value that is clearly lower than the kappa low value</b>.<br><br>" +
			"A reasonable value for kappa high is between 2.2 and 4.<br><br>" +
			"Please realize, the lower the kappa value, the more you will remove including good data. <b>If you set " + 
			"it too low (lower than 2 is usually way too low), it will remove all outliers and also " +
			"a lot of good data, thereby reducing the Signal to Noise " +
			"Ratio (SNR) / Quality of your results</b>.</font></td></tr></table></html>");	
		AstroPixelProcessor.flatKappaHighComboBox.setSelectedIndex(20);		
		// descriptorOptions starts on its first entry. The tooltip describes that entry as the
		// automatic choice of descriptor shape.
		AstroPixelProcessor.descriptorComboBox = new JComboBox<>(AstroPixelProcessor.descriptorOptions);
		AstroPixelProcessor.descriptorComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.descriptorComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"Choose the <b>pattern recognition descriptors</b> to register your frames. To register and thus " + 
			"align your images properly, Astro Pixel Processor will search for patterns between the stars " +
			"to identify the stars in all of the frames.<br><br>" +
			" - <b>automatic</b><br>" +
			"The <b>automatic</b> setting will automatically use triangles, quadrilaterals or pentagons " +
			"depending on the amount of stars.If the star count of the frame to register is less than 250, " +
			"only triangles will be used.If the star count is less than 6000, it will start with " +
			"quadrilaterals and it will only try triangles if the quadrilaterals do not give a successful " +
			"registration. If there are more than 6000 stars, it will start with pentagons and it will only " +
			"use quadrilaterals or triangles if the pentagons do not yield a successful registration.<br><br>" +
			"- <b>triangles</b><br>" +
			"Use <b>triangles</b> if you have less than 250 star pairs between the frames to register.<br><br>" +
			"- <b>quadrilaterals</b><br>" +
			"<b>Quadrilaterals</b> are recommended if you have 250 - 6000 star pairs between the frames to register.<br><br>" +
			"- <b>pentagons</b><br>" +
			"If there are more than 6000 star pairs between the frames to register, <b>pentagons</b> are recommended." +
			"</font></td></tr></table></html>");	
		AstroPixelProcessor.descriptorComboBox.setSelectedIndex(0);
		// resamplingFilterNames feeds three boxes: registered, normalized and registration
		// interpolation. All three are set to index 5.
		AstroPixelProcessor.registeredInterpolationComboBox = new JComboBox<>(AstroPixelProcessor.resamplingFilterNames);
		AstroPixelProcessor.registeredInterpolationComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.registeredInterpolationComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"Choose the data interpolation kernel for saving of the registered frames.<br><br>" +
			"</font></td></tr></table></html>");	
		// interpolationKernels needs at least 6 entries. The registered, normalized and
		// registration boxes all default to index 5.
		AstroPixelProcessor.registeredInterpolationComboBox.setSelectedIndex(5);		
		AstroPixelProcessor.normalizedInterpolationComboBox = new JComboBox<>(AstroPixelProcessor.resamplingFilterNames);
		AstroPixelProcessor.normalizedInterpolationComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.normalizedInterpolationComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"Choose the data interpolation kernel for saving of the normalized frames.<br><br>" +
			"</font></td></tr></table></html>");	
		AstroPixelProcessor.normalizedInterpolationComboBox.setSelectedIndex(5);		
		// Built later than the calibration boxes, but with the same integrationMethods array and
		// the same default index 3.
		AstroPixelProcessor.lightIntegrationComboBox = new JComboBox<>(AstroPixelProcessor.integrationMethods);
		AstroPixelProcessor.lightIntegrationComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.lightIntegrationComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"Choose an integration method for the light frame integration.<br><br>" +
			"<b>median</b> - Use <b>median</b> with less than 20 frames, this will remove outliers as well, " +
			"so you can disable the use of an outlier rejection filter or relax it's settings.<br><br>" +
			"<b>average</b> - If you have more than 20 frames, use <b>average</b> integration combined with outlier " +
			"rejection, this will be superior in most cases in terms of noise reduction in your integration results.<br><br>" +
			"<b>maximum</b> - Use <b>maximum</b> to create a star trails image or to show all outliers/artefacts " +
			"(with too high ADU values) in the data like hot " +
			"pixels, satellites, airplanes, cosmic rays etc...<br><br>" +
			"<b>automatic</b> - With the <b>automatic</b> integration method, APP will automatically set either median " +
			"or average integration, set suitable integration weights (either equal or quality weights) and it will " +
			"enable an outlier rejection filter with suitable kappa low and high " +
			"values, all depending on the number of frames in the integration/stack." +
			"</font></td></tr></table></html>");	
		AstroPixelProcessor.lightIntegrationComboBox.setSelectedIndex(3);
		AstroPixelProcessor.lightKappaLowComboBox = new JComboBox<>(kappaChoices);
		AstroPixelProcessor.lightKappaLowComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.lightKappaLowComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"Choose the <b>kappa low</b> value for the outlier rejection filter.<br><br>" +
			"This value is responsible for <b>outlier rejection on the low side</b> of the pixel " +        		
			"distribution in the individual pixelstacks.<br><br>" +
			"In almost all cases, we will have very little outliers on the low side, so you can <b>safely set the kappa " + 
			"low to a value of 4-8 kappa</b>.<br><br>" +
			"Please realize, the lower the kappa value, the more you will remove including good data. <b>If you set " + 
			"it too low, it will remove all outliers and also a lot of good data, thereby reducing the Signal to Noise " +
			"Ratio (SNR) / Quality of your results</b>.</font></td></tr></table></html>");
		AstroPixelProcessor.lightKappaLowComboBox.setSelectedIndex(50);
		AstroPixelProcessor.lightKappaHighComboBox = new JComboBox<>(kappaChoices);
		AstroPixelProcessor.lightKappaHighComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.lightKappaHighComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"Choose the <b>kappa high</b> value for the outlier rejection filter.<br><br>" +
			"This value is responsible for <b>outlier rejection on the high side</b> of the pixel " + 
			"distribution in the individual pixelstacks.<br><br>" +
			"In almost all cases, we will have the most outliers on the high side, so you want to <b>set the kappa " +
			"high value to a value that is clearly lower than the kappa low value</b>.<br><br>" +
			"A reasonable value for kappa high is between 2.2 and 4.<br><br>" +
			"Please realize, the lower the kappa value, the more you will remove including good data. <b>If you set " + 
			"it too low (lower than 2 is usually way too low), it will remove all outliers and also " +
			"a lot of good data, thereby reducing the Signal to Noise " +
			"Ratio (SNR) / Quality of your results</b>.</font></td></tr></table></html>");	
		AstroPixelProcessor.lightKappaHighComboBox.setSelectedIndex(20);		
		AstroPixelProcessor.registrationInterpolationComboBox = new JComboBox<>(AstroPixelProcessor.resamplingFilterNames);
		AstroPixelProcessor.registrationInterpolationComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.registrationInterpolationComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"Choose the data interpolation kernel for registration of the frames." +
			"</font></td></tr></table></html>");	
		AstroPixelProcessor.registrationInterpolationComboBox.setSelectedIndex(5);			
		// The array is stored on AstroPixelProcessor rather than kept local, so the same Double
		// values the box shows can be reached through that field.
		AstroPixelProcessor.hotPixelKappaValues = new Double[200];
		// Hot pixel kappa values from 0.1 to 20.0: entry i is (i + 1) / 10 for 200 entries.
		for(int i = 0; i < AstroPixelProcessor.hotPixelKappaValues.length; i++) AstroPixelProcessor.hotPixelKappaValues[i] = (i + 1.0d) / 10.0d;
		// Index 29 is the thirtieth value. Any default set on this box must stay below 200.
		AstroPixelProcessor.hotPixelKappaComboBox = new JComboBox<>(AstroPixelProcessor.hotPixelKappaValues);
		AstroPixelProcessor.hotPixelKappaComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.hotPixelKappaComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"This kappa value times the gaussian noise in the darks or master dark is used to determine whether a pixel is hot" +		
			"</font></td></tr></table></html>");	
		// Index 29 gives (29 + 1) / 10 = 3.0.
		AstroPixelProcessor.hotPixelKappaComboBox.setSelectedIndex(29);
		// Ninety Integer entries, also stored on AstroPixelProcessor so the values the box shows
		// stay reachable.
		AstroPixelProcessor.coldPixelPercentages = new Integer[90];
		// Cold pixel percentages from 1 to 90: entry i is i + 1.
		for(int i = 0; i < AstroPixelProcessor.coldPixelPercentages.length; i++) AstroPixelProcessor.coldPixelPercentages[i] = i + 1;
		AstroPixelProcessor.coldPixelPercentComboBox = new JComboBox<>(AstroPixelProcessor.coldPixelPercentages);
		AstroPixelProcessor.coldPixelPercentComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.coldPixelPercentComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"This percentage of the median of the master flat, is used to determine whether a pixel is cold or defect." +		
			"</font></td></tr></table></html>");	
		// Index 9 gives 10 percent.
		AstroPixelProcessor.coldPixelPercentComboBox.setSelectedIndex(9);
		// compositionSelectorListener is attached to this box only at the end of the constructor,
		// so the selection made here reaches no listener.
		AstroPixelProcessor.compositionComboBox = new JComboBox<>(AstroPixelProcessor.compositionModes);
		AstroPixelProcessor.compositionComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.compositionComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"Choose the composition of the integration.<br><br>" +
			"<b>full</b> - which is the default, will make a field of view for the integration such that all pixels of all frames that could be " +
			"registered will be shown in the integration.<br><br>" +
			"<b>reference</b> - will make a field of view that matches the field of view of the reference frame.<br><br>" +
			"<b>crop</b> - will allow you to draw a crop of the reference frame which will be the field of view of the integration. " +
			"Useful to only integrate a part of the reference frame's field of view.<br><br>" +
			"Click on the <b>apply mode</b> button to apply a different composition." +
			"</font></td></tr></table></html>");
		AstroPixelProcessor.compositionComboBox.setSelectedIndex(0);
		// normalizationModes is also read by index below to build the tooltip, so it needs its
		// first two entries at this point.
		AstroPixelProcessor.normalizationModeComboBox = new JComboBox<>(AstroPixelProcessor.normalizationModes);
		AstroPixelProcessor.normalizationModeComboBox.setFont(AstroPixelProcessor.defaultFont);
		// The tooltip reads normalizationModes[0] and [1] while it is built, so fewer than two
		// entries throws here. Later changes to those strings do not reach the tooltip.
		AstroPixelProcessor.normalizationModeComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"<b>Normalization mode</b><br><br>" +
			"<b>" + AstroPixelProcessor.normalizationModes[0] + "</b><br><br>" +
			"This mode will include all non-zero pixels in each image to calculate both the lokation " +
			"and the dispersion/scale of that image.<br><br>" +
			"<b>" + AstroPixelProcessor.normalizationModes[1] + "</b><br><br>" +
			"This mode will only include non-zero pixels of an image in the area where it overlaps with " +
			"it's reference frame to calculate both the lokation and the dispersion/scale of that image. " +
			"<b>Please note</b> that for a multi-panel mosaic, the reference will be chosen from one of the images " +
			"that has overlap with the image to be analysed if the image to be analysed has no overlap wit the main reference.<br><br>" +
			"<b>Which mode to choose?</b><br><br>" +
			"Choose the <b>" + AstroPixelProcessor.normalizationModes[0] + "</b> mode if you are processing a <b>multi-panel mosaic with little " + 
			"(less than 25%) overlap between the mosaic panels</b> or if you have <b>very bright objects in the overlap areas " + 
			"of the mosaic</b>. " +
			"With more overlap or no bright objects in the overlap areas, the <b> " + AstroPixelProcessor.normalizationModes[1] + "</b> mode can " + 
			"yield more accurate normalization parameters because the lokation and dispersion will be based on the exact same " + 
			"Field Of View.<br><br>" +
			"Choose the <b>" + AstroPixelProcessor.normalizationModes[1] + "</b> mode if you are <b>not running a mosaic</b> to ensure that you get " +
			"the most accurate normalization parameters relative to the reference frame's overlap area with the image to be analysed." +
			"</font></td></tr></table></html>");	
		AstroPixelProcessor.normalizationModeComboBox.setSelectedIndex(0);
		// The degree names come from LncFitTask.degreeNames. Index 0 is the default.
		AstroPixelProcessor.lncDegreeComboBox = new JComboBox<>(com.dalrivio.localNormalizationCorrection.LncFitTask.degreeNames);
		AstroPixelProcessor.lncDegreeComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.lncDegreeComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"Local Normalization Correction 2.0<br><br>" +
			"Choose the degree of Local Normalization Correction (LNC).<br><br>" +
			"LNC will correct the illumination in your frames in such a manner that the illumination differences of the " +
			"separate frames in your stack will be matched locally instead of globally.<br><br>" +
			"Normally, normalization is only calculated globally per frame. With LNC, the gradients in " + 
			"your data will be matched per frame while maintaining a solution for all frames at once that " +
			"is as stable and as flat as possible.<br><br>" +
			"If you are combining data shot at 1 single night then LNC will still help, but the improvement will probably " +
			"be very little and visually hard to see, because locally, the frames already match pretty well.<br><br>" +
			"If you are combining data with deviating gradients (multiple imaging sessions, data from different setups and/or " + 
			"photographers) then LNC should give a very clear improvement.<br><br>" +
			"For regular integrations (i.e. not a mosaic), start with 1st degree and 1 iteration. Then improve from there if needed. " +
			"First increase iterations to 3. If that doesn't change the outcome, increase the degree. For regular integrations " +
			"normally 2nd or 4th degree with 3 iterations gives a very nice improvement.<br><br>" +
			"For mosaics, it really depends on the data which degree and the amount of iterations that are needed. The user should " +
			"experiment, but just like for regular integrations, start with 1st degree and 1 iteration and then improve from there.<br><br>" +
			"LNC 2.0 was introduced in 2.0.0-beta40. It is much faster and more robust compared to the older version. It is especially " +
			"better for mosaics with narrow overlap areas and bright objects in the overlap areas." +
			"</font></td></tr></table></html>");	
		AstroPixelProcessor.lncDegreeComboBox.setSelectedIndex(0);
		// The entries are Strings, not numbers, because index 0 holds the word none.
		String[] levelChoices = new String[100];
		levelChoices[0] = "none";
		// Index 0 is "none", and entry i for i >= 1 shows i + 1. For example, index 5 shows "6"
		// and index 99 shows "100".
		for(int i = 1; i < levelChoices.length; i++) levelChoices[i] = Integer.toString(i + 1);
		// Index 0 selects none, which the tooltip describes as leaving diffraction protection off.
		AstroPixelProcessor.diffractionProtectionComboBox = new JComboBox<>(levelChoices);
		AstroPixelProcessor.diffractionProtectionComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.diffractionProtectionComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"<b>diffraction protection</b> - this is a new concept with the purpose to prevent rejection artefacts at the star borders.<br><br>" +
			"Rejection artefacts will occur if you integrate data with varying star sizes and/or different diffraction patterns. " +
			"For instance if you want to combine data of separate nights with big differences in atmospheric seeing or if " + 
			"you want to combine data shot with different telescopes like an APO and a Newton telescope.<br><br>" +
			"You can leave this function disabled by setting it to none. Any other setting will enable this feauture on all 4 filters.<br><br>" +
			"If enabled, you can prevent artefacts at star borders by choosing a suitable value. The value correspons to how many pixels are " +
			"allowed to be rejected in a pixelstack. Realize, that zero pixel values in each pixel stack are not part of pixel stacks. " +
			"These are removed earlier.<br><br>" +
			"An example, I am going to integrate 20 frames of night 1 and 30 frames of night 2. Normally, each pixel stack will consist " + 
			"of 50 pixels. And out of those 50 pixels, normally only a couple of pixels will be real outliers. It's very reasonable to " + 
			"assume that if more than 10% of the pixels are rejected we are not simply rejecting real outliers. In that case we are probably rejecting " + 
			"pixels at star borders, introducing possible ugly artefacts. In this instance, setting the diffraction protection at 5-10 pixels " + 
			"will now start to prevent a lot of artefacts around star borders.<br><br>" +
			"An extra benefit is that this feature compensates for the well-known artefacts of winsor sigma clipping. So with diffraction " + 
			"protection enabled, winsor sigma clipping can be used perfectly if you want to combine data of different telescopes with different " + 
			"diffraction patterns. Depending on the amount of frames used in the integration, artefacts can become non-existent while achieving " + 
			"very optimal outlier rejection in pixel stacks where it's really needed." +
			"</font></td></tr></table></html>");	
		AstroPixelProcessor.diffractionProtectionComboBox.setSelectedIndex(0);
		AstroPixelProcessor.lncIterationsComboBox = new JComboBox<>(AstroPixelProcessor.lncIterations);
		AstroPixelProcessor.lncIterationsComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.lncIterationsComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"Local Normalization Correction 2.0<br><br>" +
			"Choose the amount of Local Normalization Correction (LNC) iterations<br><br>" +
			"LNC will correct the illumination in your frames in such a manner that the illumination differences of the " +
			"separate frames in your stack will be matched locally instead of globally.<br><br>" +
			"Normally, normalization is only calculated globally per frame. With LNC, the gradients in " + 
			"your data will be matched per frame while maintaining a solution for all frames at once that " +
			"is as stable and as flat as possible.<br><br>" +
			"If you are combining data shot at 1 single night then LNC will still help, but the improvement will probably " +
			"be very little and visually hard to see, because locally, the frames already match pretty well.<br><br>" +
			"If you are combining data with deviating gradients (multiple imaging sessions, data from different setups and/or " + 
			"photographers) then LNC should give a very clear improvement.<br><br>" +
			"For regular integrations (i.e. not a mosaic), start with 1st degree and 1 iteration. Then improve from there if needed. " +
			"First increase iterations to 3. If that doesn't change the outcome, increase the degree. For regular integrations " +
			"normally 2nd or 4th degree with 3 iterations gives a very nice improvement.<br><br>" +
			"For mosaics, it really depends on the data which degree and the amount of iterations that are needed. The user should " +
			"experiment, but just like for regular integrations, start with 1st degree and 1 iteration and then improve from there.<br><br>" +
			"LNC 2.0 was introduced in 2.0.0-beta40. It is much faster and more robust compared to the older version. It is especially " +
			"better for mosaics with narrow overlap areas and bright objects in the overlap areas." +
			"</font></td></tr></table></html>");	
		// lncIterations needs at least 3 entries for the default of index 2.
		AstroPixelProcessor.lncIterationsComboBox.setSelectedIndex(2);
		AstroPixelProcessor.normalizationMethodComboBox = new JComboBox<>(AstroPixelProcessor.normalizationMethods);
		AstroPixelProcessor.normalizationMethodComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.normalizationMethodComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"<b>Normalization methods</b><br><br>" +
			"Image normalization has the goal to make the images more compatible for image integration/stacking. If done " +
			"correctly, the resulting integrations will have improved Signal to Noise Ratios and/or have less stacking " +
			"artifacts when compared to integrating images that were not normalized.<br><br>" +
			"The normalization method determines how the lokations (sky backgrounds) and dispersions of all the images are used " +
			"to normalize each image. The found lokations represent estimates of the sky background in each image. " +
			"Dispersion or scale is the spread of the pixel distribution around the sky background, so it is closely related " +
			"to the noise of each image, but also possibly to clear signal/structure slightly above or below the noise " +
			"level. Bright nebula or galaxies in the image can increase the found dispersion value. But also very strong " +
			"gradients or uncorrected vignetting can influence the found dispersion values.<br><br>" +
			"All normalized images should have the sky background level at the same level. If you view the normalized images " +
			"with an identical stretch, the sky backgrounds should look just as bright (or dark) as in the other normalized images.<br><br>" +
			"<b>add</b><br><br>" +
			"The <b>add</b> normalization method will only normalize the images additively for the found sky backgrounds. " + 
			"This method is advised when your data has strong light pollution gradients (which are additive terms), which are " +
			"not yet corrected. This method is also advised for " +
			"mosaics when the mosaic panels still have clear gradients. Or use it for regular data where all the images have " +
			"the same exposure time.<br><br>" +
			"<b>multiply</b><br><br>" +
			"The <b>multiply</b> normalization method will only normalize the images multiplicatively for the found sky backgrounds. " +
			"This method is advised when you need to normalize images that have uncorrected vignetting or if you need to combine " + 
			"images of different exposure times, different filters, different iso/gain levels and/or different imaging sessions.<br><br>" +
			"<b>If your images are mostly free of clear gradients</b>, then you can use the following 2 methods that add the dispersion " +
			"value to the normalization. Using dispersion in the normalization has the benefit that the noise in the normalized " +
			"images will become more compatible and thus the integrations should have lower noise and thus higher Signal to Noise Ratio.<br><br>" +
			"<b>add-scale</b><br><br>" +
			"The <b>add-scale</b> normalization method will normalize the images additively for the found sky backgrounds and " + 
			"multiplicatively for the dispersion. Use this method when your images have the same exposure time and no clear gradients.<br><br>" +
			"<b>multiply-scale</b><br><br>" +
			"The <b>multiply-scale</b> normalization method will normalize the images multiplicatively for both the sky backgrounds " + 
			"and the dispersion. Use this methods when your images have different exposure times, or were shot with different gain/iso " +
			"values, different filters, different imaging sessions and where the overall data is clear of clear gradients.<br><br>" +
			"<b>The default method is multiply-scale because it is the most safe method for all kinds of data.</b><br><br>" +
			"<b>Please note for strong gradients!</b><br>" +
			"If your data has strong gradients/light pollution/vignetting in different images that need to be normalized use " + 
			"either the add or multiply method. If you would use add-scale or multiply-scale in these cases, the " + 
			"gradients in the resulting data can become lower, but also the real signal will be compressed possibly leading to worse results.<br><br>" +
			"Finally, for some datasets, different normalization methods can give very clear and different results, for other datasets you " + 
			" will hardly see any difference whatever the chosen normalization method. So do experiment with your data using different " + 
			"normalization methods and you will learn what is needed for the best results in which cases." +
			"</font></td></tr></table></html>");	
		// normalizationMethods feeds both this box and the flat box. The defaults are index 2 here
		// and index 4 for flats, so the array needs at least 5 entries.
		AstroPixelProcessor.normalizationMethodComboBox.setSelectedIndex(2);
		// Shares normalizationMethods with the box above but defaults to index 4, so the two boxes
		// start on different entries of the same list.
		AstroPixelProcessor.flatNormalizationMethodComboBox = new JComboBox<>(AstroPixelProcessor.normalizationMethods);
		AstroPixelProcessor.flatNormalizationMethodComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.flatNormalizationMethodComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"Choose the normalization method for flats<br><br>" +
			"multiply-scale is the default setting and should always be used for normalization of flat frames. All flats will be " +
			"normalized such that the peak illumination and the vignetting profiles match of all flats before integration." +
			"</font></td></tr></table></html>");	
		AstroPixelProcessor.flatNormalizationMethodComboBox.setSelectedIndex(4);		
		AstroPixelProcessor.scaleMethodComboBox = new JComboBox<>(AstroPixelProcessor.scaleEstimators);
		AstroPixelProcessor.scaleMethodComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.scaleMethodComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"Choose the method of calculation for the scale(dispersion) of the light frames.<<br><br> " +
			"MAD = Median Absolute Deviation<br><br>" +
			"BWMV = Biweight Midvariance<br><br>" +
			"BWMV is the default because it is the most robust for most datasets. Both MAD & BWMV scale parameters are " +
			"calculated relative to the lokation of the data. The lokation ( the background of the sky or roughly the peak of " +
			"the histogram) is calculated using robust statistics with several outlier rejection iterations.<br><br>" +
			"</font></td></tr></table></html>");	
		// scaleEstimators needs at least 2 entries for the default of index 1.
		AstroPixelProcessor.scaleMethodComboBox.setSelectedIndex(1);		
		// This box's default and noBlurString both come from entry 0 of flatProcessingModes, so
		// comparing the chosen entry with noBlurString detects the default.
		AstroPixelProcessor.flatBlurComboBox = new JComboBox<>(AstroPixelProcessor.flatProcessingModes);
		AstroPixelProcessor.flatBlurComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.flatBlurComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"Choose if we should blur the MasterFlat(s) and if so, how many passes?<br><br>" +
			"By default, <b>no blur</b> is applied.<br><br>" +
			"If you choose to blur the MasterFlat, be aware that multiple passes can negatively influence the " +
			"actual flat-field correction.<br><br>" +
			"On the other hand, it can remove a significant amount of noise in the MasterFlat. Blurring is done with a 3x3 median filter.<br><br>" +
			"In case of very strong vignetting, you probably need to disable blurring to get accurate flat-field calibration.<br><br>" +
			"In cases of very mild vignetting, you can easily use 2 or even 3 passes to get a very noise free masterflat.<br><br>" +
			"The smooth model option will create an artificial flat using a kang-weiss model based on the flats, this model " +
			"will be totally noise free, but it will not correct dust on your sensor. So only use this if your sensor and optics " +
			"are totally free of dust/dirt that obstructs light towards the sensor in your camera." +
			"</font></td></tr></table></html>");	
		// Default index 0 is the same entry as noBlurString.
		AstroPixelProcessor.flatBlurComboBox.setSelectedIndex(0);
		// Kept in a static field so the three scale boxes built later in this constructor share
		// the same 30 values.
		scaleChoices = new Float[30];
		// Scale values from 0.1 to 3.0: entry i is (i + 1) / 10. Index 9, used by the integration,
		// registered and normalized scale boxes, gives 1.0.
		for(int i = 0; i < scaleChoices.length; i++) scaleChoices[i] = (i + 1) / 10f;
		// Kept static like scaleChoices. In this constructor only the drop size box uses it.
		gammaChoices = new Double[291];
		// Values from 0.10 to 3.00 in steps of 0.01: entry i is (i + 10) / 100, so the last of the
		// 291 entries is (290 + 10) / 100 = 3.00.
		for(int i = 0; i < gammaChoices.length; i++) gammaChoices[i] = (i + 10) / 100d;
		// Shows Double values. Its default, index 90, is set a few lines below.
		AstroPixelProcessor.dropSizeComboBox = new JComboBox<>(gammaChoices);
		AstroPixelProcessor.dropSizeComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.dropSizeComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"Set the drizzle drop size.<br><br>" + 
			"The smaller the drops, the sharper and noisier the result." +
			"</font></td></tr></table></html>");	
		// Index 90 gives (90 + 10) / 100 = 1.00 as the default drop size.
		AstroPixelProcessor.dropSizeComboBox.setSelectedIndex(90);
		AstroPixelProcessor.drizzleKernelComboBox = new JComboBox<>(AstroPixelProcessor.drizzleKernels);
		AstroPixelProcessor.drizzleKernelComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.drizzleKernelComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"Choose the drizzle kernel for input sampling.<br><br>Always realize, that the choice to use drizzle is a choice between sharpness and noise, " +
			"because the drizzle algorithm is a big noise injector. And to benefit at all from the drizzle algorithm, you need to meet 2 criteria.<br><br>" +
			"1) your data must be well dithered.<br>2) your data must be undersampled<br><br>" +
			"If you don't meet both criteria, then it's always better to simply upscale the integration(if you want to upscale) " +
			"without drizzling using just the <b>scale</b> parameter.<br><br>" +
			"A drizzle algorithm needs to calculate what fraction of a pixel of the target pixelgrid is hit by the drizzle droplet. The drizzle kernel, is " +
			"essentially the shape of the drop of data that hits the pixelgrid.<br><br>" +
			"<b>pointKernel</b> - the shape of the drop is just a point, so the droplet size has no influence in this case. It gives the sharpest and also noisiest drizzle result. " +
			"It gives the same result as setting the droplet size to virtually 0 for the other kernels.<br><br>" +
			"<b>squareKernel</b> - this drop has a 3D square shape and will give less noise, but could result in some squared star shapes.<br><br>" +
			"<b>topHatKernel</b> - This is a circulair kernel with equal height and the default in APP, because it gives the smoothest results with the least noise in most cases.<br><br>" +
			"<b>gaussKernel</b> - the droplets with this kernel have the shape of a 3D gaussian, it gives sharper and just as smooth results as the tophat kernel, but usually, " + 
			"also a little bit noisier." +
			"</font></td></tr></table></html>");	
		// drizzleKernels needs at least 3 entries for the default of index 2.
		AstroPixelProcessor.drizzleKernelComboBox.setSelectedIndex(2);
		// filterMapper = new ProgressMonitorPanel();
		AstroPixelProcessor.integrationScaleComboBox = new JComboBox<>(scaleChoices);
		AstroPixelProcessor.integrationScaleComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.integrationScaleComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"Set the scale of the integration.<br><br> " + 
			"Larger than 1 increases resolution, less than 1 reduces resolution." +
			"<br><br>" +
			"You can use this together with drizzle: for instance, set scale to 2 and the droplet size to 0.5. This probably equals drizzle 2x known " +
			"from other applications.<br><br>" +
			"You can also use this without drizzle, just to upscale or downscale the integration.<br><br>" +
			"For instance, if you are making a big mosaic, it can be useful to integrate the first time to a small scale, so it is finished more quickly " +
			"and you can verify if registration and normalization are working correctly, before making an integration on the desired scale." +
			"</font></td></tr></table></html>");	
		// Index 9 of scaleChoices is (9 + 1) / 10 = 1.0, so integration starts at unchanged scale.
		// The registered and normalized scale boxes use the same index.
		AstroPixelProcessor.integrationScaleComboBox.setSelectedIndex(9);
		AstroPixelProcessor.registeredScaleComboBox = new JComboBox<>(scaleChoices);
		AstroPixelProcessor.registeredScaleComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.registeredScaleComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"Set the scale of the registered frames.<br><br> " + 
			"Larger than 1 increases resolution, less than 1 reduces resolution." +
			"<br><br>" +
			"</font></td></tr></table></html>");	
		AstroPixelProcessor.registeredScaleComboBox.setSelectedIndex(9);
		AstroPixelProcessor.normalizedScaleComboBox = new JComboBox<>(scaleChoices);
		AstroPixelProcessor.normalizedScaleComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.normalizedScaleComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"Set the scale of the registered and normalized frames.<br><br> " + 
			"Larger than 1 increases resolution, less than 1 reduces resolution." +
			"<br><br>" +
			"</font></td></tr></table></html>");	
		AstroPixelProcessor.normalizedScaleComboBox.setSelectedIndex(9);
		AstroPixelProcessor.integrationModeComboBox = new JComboBox<>(AstroPixelProcessor.integrationModes);
		AstroPixelProcessor.integrationModeComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.integrationModeComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"Choose the integration mode.<br><br>" + 
			"<b>no drizzle</b> - will integrate normally using data interpolation kernels like Lanczos-3.<br><br>" +
			"<b>drizzle</b> - will use drizzle integration, see the tooltip at <b>drizzle integration kernel</b> " +
			"for an explanation on when to use drizzle.<br><br>" +
			"<b>Bayer/X-Trans drizzle</b> - will use Color Filter Array (CFA) drizzle integration with Bayer and X-Trans sensor data. This is only applicable " +
			"if the light frames consist of Bayer or X-Trans CFA data. Bayer/X-Trans drizzle is a replacement for using a demosaic algorithm like Adaptive Airy Disc. In this case, " +
			"no demosaicing will be done, only the CFA pixels are used to drizzle to the target pixelgrid. Any setting for the demosaic algorithm in 0) RAW/FITS will be ignored " +
			"in this case when the data is loaded for integration.<br><br>" +
			"A recommended setting for Bayer/X-Trans drizzle is to leave the scale at 1.0, set the droplet size to 1.0-2.5 pixels and use the tophat kernel. This will emulate the " +
			"result of regular demosaicing but possibly with a sharper and smoother result. It will be very unlikely however, to improve on the quality and sharpness of the Adaptive Airy Disc algorithm for demosaicing. " +
			"Using Bayer/X-Trans drizzle can be sharper but will most likely be a lot noisier as well, especially in the blue and red channels." +
			"</font></td></tr></table></html>");	
		AstroPixelProcessor.integrationModeComboBox.setSelectedIndex(0);
		// The screen is measured once, when the window is built. Later resolution changes do not
		// alter the tooltips built below.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// The screen size arrives as int fields of a Dimension. getWidth and getHeight return them
		// as doubles for the comparison below.
		double width = screenSize.getWidth();
		double height = screenSize.getHeight();
		// smaller tooltip font on small screens
		int fontSize = 4;
		// Either small dimension is enough. A 1920 by 1080 screen gets size 2 because 1080 <=
		// 1280, while 2560 by 1440 keeps 4.
		if(width <= 1366 | height <= 1280) fontSize = 2;
		// Only this light box's tooltip explains diffraction protection and local normalization
		// rejection. The four calibration rejection boxes that follow share a shorter text.
		AstroPixelProcessor.lightRejectionComboBox = new JComboBox<>(AstroPixelProcessor.rejectionFilters);
		AstroPixelProcessor.lightRejectionComboBox.setFont(AstroPixelProcessor.defaultFont);
		// fontSize ends up in the size attribute of a font tag inside this tooltip and the three
		// rejection tooltips after it.
		AstroPixelProcessor.lightRejectionComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"1100\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"Choose an <b>outlier rejection</b> filter.<br><br>Such a filter will <b>remove bad pixels, satellite/airplane stripes, cosmic rays, etcetera</b>... " +
			"in your stack/integration result. Thus it will remove signal that is only present in a small fraction of your frames per pixelstack.<br><br>" + 
			"<b>Which filter do I need to use?</b> - If you have less than 20 frames, <b>winsorized rejection</b> is the preferred filter. " +
			"If you have more than 20 frames, <b>adaptive rejection</b> is the preferred filter.<br><br>" +
			"<b>Winsorized/MAD/adaptive rejection</b> in combination with diffraction protection (if needed) is preferred over <b>sigma rejection</b> in almost any case.<br><br>" +			
			"<b>no rejection</b> - no outlier rejection is applied.<br><br>" + 
			"<b>sigma rejection</b> - this is an outlier rejection filter which uses the <b>Weighted Median</b> as the central value and " +
			"the <b>Weighted Standard Deviation</b> (square root of the variance) relative to the central value for outlier rejection.<br><br>" +
			"<b>winsorized rejection</b> - uses a <b>Winsorized Weighted Median</b> and <b>Winsorized Weighted Standard Deviation</b> (square root of the variance) to " +
			"perform outlier rejection.<br><br>" +	
			"<b>MAD rejection</b> - this is an outlier rejection filter which uses the <b>Weighted Median</b> as the central value and the <b>Weighted Median Absolute Deviation</b> " + 
			"(corrected to correspond to a standard deviation) relative to the central value for outlier rejection.<br><br>" +
			"<b>adaptive rejection</b> - this is a more advanced outlier rejection filter in which <b>sigma, winsorized and MAD rejection</b> are combined " +
			"to further improve the outlier detection in the pixel stacks. This filter should work as the best filter if you integrate more than 20 frames.<br><br>" +
			"<b>Local normalization rejection</b> -  Enable this if you have varying illumination in your frames for more reliable rejection over the whole filed of view. " +
			"This can be enabled for all filters. " +
			"<b>Local normalization</b> is an additional technique to further improve the regular outlier rejection filters. Locally, in your integration, all data " +
			"will be corrected when fed to the outlier rejection filter for more efficient and robust rejection by calculating the local median value of each layer in " +
			"the stack in a radius of 32 pixels. The pixel values in each " +
			"pixel stack are corrected using these median values and will therefore correct each pixel for local deviations in intensity over the whole " +
			"field of view. The pixels that survive the rejection filter will be used uncorrected for the actual integration.<br><br>" +		
			" <b>Local normalization makes an outlier rejection filter like linear fit clipping obsolete!</b> " +
			"It correctly <b>solves the root problem of local intensity differences between the lights of the stack to be integrated.</b> " +
			"The result of enabling <b>local normalization rejection</b> " +
			"is that you will get very uniform, and robust rejection over the entire field of view, which can be easily verified by studying the " +
			"outlier rejection map(s) if created along side the integration.<br><br>" +
			"<b>diffraction protection</b> - all outlier rejection filters can be used with diffraction protection to prevent artefacts at the star borders. " +
			"Please read the tooltip for diffraction protection for more information on this feauture.<br><br>" +
			"Be carefull with outlier rejection! setting the kappa values too low, will remove " +
			"the outliers, but also a lot of good data, so it will hurt the Signal to Noise Ratio significantly.<br><br>" +
			"Because of the potential harmfull effects of outlier rejection, it's always best to try to get rid of most outliers before integration, for instance: " +
			"<b>remove all bad pixels with a Bad Pixel Map (BPM)</b> to begin with. A BPM will never harm your data and you can get rid of a lot of unwanted noise to start with." +
			"<font size=\"" + fontSize + "\" color=\"ccffff\"></font>" +		
			"</font></td></tr></table></html>");	
		// All five rejection boxes default to the first entry of rejectionFilters.
		AstroPixelProcessor.lightRejectionComboBox.setSelectedIndex(0);
		AstroPixelProcessor.darkRejectionComboBox = new JComboBox<>(AstroPixelProcessor.rejectionFilters);
		AstroPixelProcessor.darkRejectionComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.darkRejectionComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"1100\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"Choose an <b>outlier rejection</b> filter.<br><br>Such a filter will <b>remove bad pixels, satellite/airplane stripes, cosmic rays, etcetera</b>... " +
			"in your stack/integration result. Thus it will remove signal that is only present in a small fraction of your frames per pixelstack.<br><br>" + 
			"<b>Which filter do I need to use?</b> - If you have less than 20 frames, <b>winsorized rejection</b> is the preferred filter. " +
			"If you have more than 20 frames, <b>adaptive rejection</b> is the preferred filter.<br><br>" +
			"<b>Winsorized/MAD/adaptive rejection</b> is preferred over <b>sigma rejection</b> in almost any case.<br><br>" +			
			"<b>no rejection</b> - no outlier rejection is applied.<br><br>" + 
			"<b>sigma rejection</b> - this is an outlier rejection filter which uses the <b>Weighted Median</b> as the central value and " +
			"the <b>Weighted Standard Deviation</b> (square root of the variance) relative to the central value for outlier rejection.<br><br>" +
			"<b>winsorized rejection</b> - uses a <b>Winsorized Weighted Median</b> and <b>Winsorized Weighted Standard Deviation</b> (square root of the variance) to " +
			"perform outlier rejection.<br><br>" +	
			"<b>MAD rejection</b> - this is an outlier rejection filter which uses the <b>Weighted Median</b> as the central value and the <b>Weighted Median Absolute Deviation</b> " + 
			"(corrected to correspond to a standard deviation) relative to the central value for outlier rejection.<br><br>" +
			"<b>adaptive rejection</b> - this is a more advanced outlier rejection filter in which <b>sigma, winsorized and MAD rejection</b> are combined " +
			"to further improve the outlier detection in the pixel stacks. This filter should work as the best filter if you integrate more than 20 frames.<br><br>" +
			"Be carefull with outlier rejection! setting the kappa values too low, will remove " +
			"the outliers, but also a lot of good data, so it will hurt the Signal to Noise Ratio significantly.<br><br>" +
			"Because of the potential harmfull effects of outlier rejection, it's always best to try to get rid of most outliers before integration, for instance: " +
			"<b>remove all bad pixels with a Bad Pixel Map (BPM)</b> to begin with. A BPM will never harm your data and you can get rid of a lot of unwanted noise to start with." +
			"<font size=\"" + fontSize + "\" color=\"ccffff\"></font>" +		
			"</font></td></tr></table></html>");	
		AstroPixelProcessor.darkRejectionComboBox.setSelectedIndex(0);
		AstroPixelProcessor.darkFlatRejectionComboBox = new JComboBox<>(AstroPixelProcessor.rejectionFilters);
		AstroPixelProcessor.darkFlatRejectionComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.darkFlatRejectionComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"1100\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"Choose an <b>outlier rejection</b> filter.<br><br>Such a filter will <b>remove bad pixels, satellite/airplane stripes, cosmic rays, etcetera</b>... " +
			"in your stack/integration result. Thus it will remove signal that is only present in a small fraction of your frames per pixelstack.<br><br>" + 
			"<b>Which filter do I need to use?</b> - If you have less than 20 frames, <b>winsorized rejection</b> is the preferred filter. " +
			"If you have more than 20 frames, <b>adaptive rejection</b> is the preferred filter.<br><br>" +
			"<b>Winsorized/MAD/adaptive rejection</b> is preferred over <b>sigma rejection</b> in almost any case.<br><br>" +			
			"<b>no rejection</b> - no outlier rejection is applied.<br><br>" + 
			"<b>sigma rejection</b> - this is an outlier rejection filter which uses the <b>Weighted Median</b> as the central value and " +
			"the <b>Weighted Standard Deviation</b> (square root of the variance) relative to the central value for outlier rejection.<br><br>" +
			"<b>winsorized rejection</b> - uses a <b>Winsorized Weighted Median</b> and <b>Winsorized Weighted Standard Deviation</b> (square root of the variance) to " +
			"perform outlier rejection.<br><br>" +	
			"<b>MAD rejection</b> - this is an outlier rejection filter which uses the <b>Weighted Median</b> as the central value and the <b>Weighted Median Absolute Deviation</b> " + 
			"(corrected to correspond to a standard deviation) relative to the central value for outlier rejection.<br><br>" +
			"<b>adaptive rejection</b> - this is a more advanced outlier rejection filter in which <b>sigma, winsorized and MAD rejection</b> are combined " +
			"to further improve the outlier detection in the pixel stacks. This filter should work as the best filter if you integrate more than 20 frames.<br><br>" +
			"Be carefull with outlier rejection! setting the kappa values too low, will remove " +
			"the outliers, but also a lot of good data, so it will hurt the Signal to Noise Ratio significantly.<br><br>" +
			"Because of the potential harmfull effects of outlier rejection, it's always best to try to get rid of most outliers before integration, for instance: " +
			"<b>remove all bad pixels with a Bad Pixel Map (BPM)</b> to begin with. A BPM will never harm your data and you can get rid of a lot of unwanted noise to start with." +
			"<font size=\"" + fontSize + "\" color=\"ccffff\"></font>" +		
			"</font></td></tr></table></html>");	
		AstroPixelProcessor.darkFlatRejectionComboBox.setSelectedIndex(0);
		AstroPixelProcessor.biasRejectionComboBox = new JComboBox<>(AstroPixelProcessor.rejectionFilters);
		AstroPixelProcessor.biasRejectionComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.biasRejectionComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"1100\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"Choose an <b>outlier rejection</b> filter.<br><br>Such a filter will <b>remove bad pixels, satellite/airplane stripes, cosmic rays, etcetera</b>... " +
			"in your stack/integration result. Thus it will remove signal that is only present in a small fraction of your frames per pixelstack.<br><br>" + 
			"<b>Which filter do I need to use?</b> - If you have less than 20 frames, <b>winsorized rejection</b> is the preferred filter. " +
			"If you have more than 20 frames, <b>adaptive rejection</b> is the preferred filter.<br><br>" +
			"<b>Winsorized/MAD/adaptive rejection</b> is preferred over <b>sigma rejection</b> in almost any case.<br><br>" +			
			"<b>no rejection</b> - no outlier rejection is applied.<br><br>" + 
			"<b>sigma rejection</b> - this is an outlier rejection filter which uses the <b>Weighted Median</b> as the central value and " +
			"the <b>Weighted Standard Deviation</b> (square root of the variance) relative to the central value for outlier rejection.<br><br>" +
			"<b>winsorized rejection</b> - uses a <b>Winsorized Weighted Median</b> and <b>Winsorized Weighted Standard Deviation</b> (square root of the variance) to " +
			"perform outlier rejection.<br><br>" +	
			"<b>MAD rejection</b> - this is an outlier rejection filter which uses the <b>Weighted Median</b> as the central value and the <b>Weighted Median Absolute Deviation</b> " + 
			"(corrected to correspond to a standard deviation) relative to the central value for outlier rejection.<br><br>" +
			"<b>adaptive rejection</b> - this is a more advanced outlier rejection filter in which <b>sigma, winsorized and MAD rejection</b> are combined " +
			"to further improve the outlier detection in the pixel stacks. This filter should work as the best filter if you integrate more than 20 frames.<br><br>" +
			"Be carefull with outlier rejection! setting the kappa values too low, will remove " +
			"the outliers, but also a lot of good data, so it will hurt the Signal to Noise Ratio significantly.<br><br>" +
			"Because of the potential harmfull effects of outlier rejection, it's always best to try to get rid of most outliers before integration, for instance: " +
			"<b>remove all bad pixels with a Bad Pixel Map (BPM)</b> to begin with. A BPM will never harm your data and you can get rid of a lot of unwanted noise to start with." +
			"<font size=\"" + fontSize + "\" color=\"ccffff\"></font>" +		
			"</font></td></tr></table></html>");	
		AstroPixelProcessor.biasRejectionComboBox.setSelectedIndex(0);
		AstroPixelProcessor.flatRejectionComboBox = new JComboBox<>(AstroPixelProcessor.rejectionFilters);
		AstroPixelProcessor.flatRejectionComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.flatRejectionComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"1100\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"Choose an <b>outlier rejection</b> filter.<br><br>Such a filter will <b>remove bad pixels, satellite/airplane stripes, cosmic rays, etcetera</b>... " +
			"in your stack/integration result. Thus it will remove signal that is only present in a small fraction of your frames per pixelstack.<br><br>" + 
			"<b>Which filter do I need to use?</b> - If you have less than 20 frames, <b>winsorized rejection</b> is the preferred filter. " +
			"If you have more than 20 frames, <b>adaptive rejection</b> is the preferred filter.<br><br>" +
			"<b>Winsorized/MAD/adaptive rejection</b> is preferred over <b>sigma rejection</b> in almost any case.<br><br>" +			
			"<b>no rejection</b> - no outlier rejection is applied.<br><br>" + 
			"<b>sigma rejection</b> - this is an outlier rejection filter which uses the <b>Weighted Median</b> as the central value and " +
			"the <b>Weighted Standard Deviation</b> (square root of the variance) relative to the central value for outlier rejection.<br><br>" +
			"<b>winsorized rejection</b> - uses a <b>Winsorized Weighted Median</b> and <b>Winsorized Weighted Standard Deviation</b> (square root of the variance) to " +
			"perform outlier rejection.<br><br>" +	
			"<b>MAD rejection</b> - this is an outlier rejection filter which uses the <b>Weighted Median</b> as the central value and the <b>Weighted Median Absolute Deviation</b> " + 
			"(corrected to correspond to a standard deviation) relative to the central value for outlier rejection.<br><br>" +
			"<b>adaptive rejection</b> - this is a more advanced outlier rejection filter in which <b>sigma, winsorized and MAD rejection</b> are combined " +
			"to further improve the outlier detection in the pixel stacks. This filter should work as the best filter if you integrate more than 20 frames.<br><br>" +
			"Be carefull with outlier rejection! setting the kappa values too low, will remove " +
			"the outliers, but also a lot of good data, so it will hurt the Signal to Noise Ratio significantly.<br><br>" +
			"Because of the potential harmfull effects of outlier rejection, it's always best to try to get rid of most outliers before integration, for instance: " +
			"<b>remove all bad pixels with a Bad Pixel Map (BPM)</b> to begin with. A BPM will never harm your data and you can get rid of a lot of unwanted noise to start with." +
			"<font size=\"" + fontSize + "\" color=\"ccffff\"></font>" +		
			"</font></td></tr></table></html>");	
		AstroPixelProcessor.flatRejectionComboBox.setSelectedIndex(0);
		// A separate Double array from hotPixelKappaValues, with 160 entries instead of 200, used
		// by the three cosmetic correction boxes.
		Double[] kappaChoices2 = new Double[160];
		// Kappa values from 0.1 to 16.0: entry i is (i + 1) / 10 for 160 entries. Hot pixel, hot
		// column and cold column correction share the array.
		for(int i = 0; i < kappaChoices2.length; i++) kappaChoices2[i] = (i + 1d) / 10d;
		AstroPixelProcessor.hotPixelCorrectionKappaComboBox = new JComboBox<>(kappaChoices2);
		AstroPixelProcessor.hotPixelCorrectionKappaComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.hotPixelCorrectionKappaComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"Cosmetic Correction<br><br>" +
			"Set the hot pixel correction kappa value<br><br>" +
			"A lower value will correct more hot pixels, a higher value will correct less." +
			"</font></td></tr></table></html>");	
		// Index 29 gives 3.0.
		AstroPixelProcessor.hotPixelCorrectionKappaComboBox.setSelectedIndex(29);
		AstroPixelProcessor.hotColumnKappaComboBox = new JComboBox<>(kappaChoices2);
		AstroPixelProcessor.hotColumnKappaComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.hotColumnKappaComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"<b>Hot column Cosmetic Correction</b><br><br>" +
			"Set the hot column correction kappa value.<br><br>" +
			"A lower value will correct more hot columns, a higher value will correct less.<br><br>" +
			"A kappa value of 3.0 should correct almost all columns. Lower kappa values might correct columns that do not need " +
			"correction.<br><br>" +
			"Check the correct kappa value for your data by looking at the data in the image viewer in raw versus calibrated mode." +
			"</font></td></tr></table></html>");	
		// Index 79 gives (79 + 1) / 10 = 8.0, and the cold column box uses the same default.
		AstroPixelProcessor.hotColumnKappaComboBox.setSelectedIndex(79);
		AstroPixelProcessor.coldColumnKappaComboBox = new JComboBox<>(kappaChoices2);
		AstroPixelProcessor.coldColumnKappaComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.coldColumnKappaComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"<b>Cold column Cosmetic Correction</b><br><br>" +
			"Set the cold column correction kappa value.<br><br>" +
			"A lower value will correct more cold columns, a higher value will correct less.<br><br>" +
			"A kappa value of 3.0 should correct almost all columns. Lower kappa values might correct columns that do not need " +
			"correction.<br><br>" +
			"Check the correct kappa value for your data by looking at the data in the image viewer in raw versus calibrated mode." +
			"</font></td></tr></table></html>");	
		AstroPixelProcessor.coldColumnKappaComboBox.setSelectedIndex(79);
		AstroPixelProcessor.weightsComboBox = new JComboBox<>(AstroPixelProcessor.weightOptions);
		AstroPixelProcessor.weightsComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.weightsComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"1100\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"Set the weight of the frames for stacking.<br><br>This setting can have clear impact on the integration result, so you will need to choose the " +
			"weights that best match what you are trying to accomplish.<br><br>" +
			"<b>equal</b> - this will give you a result which will be subtoptimal in SNR, and suboptimal in sharpness, because all frames are weighted " +
			"equally. Bad frames will have a big impact on the integration result.<br><br>" +
			"<b>exposure</b> - this setting can be chosen if you combine exposures of different exposure times. The frames with longest exposures will have higher weights " +
			"which scale as the square root of the exposure. This setting will then give more weight to the frames with higher SNR usually, resulting in an integration with " +
			"a better SNR, but also less sharp in most cases.<br><br>" +
			"<b>quality</b> - this will use the quality score shown in the <b>quality score</b> column in the bottom frame list panel. The quality parameter is based on noise, " +
			"star density, star size and star shape. This usually gives the best integration result for noise and sharpness combined.<br><br>" +
			"<b>SNR</b> - the weights are now based on the Signal to Noise Ratio of the frames. This is a really dangerous method. Any deviating gradients " +
			"between the frames will make the SNR metric totally unreliable. From all the settings, this is the least attractive one so it's not recommended. " +
			"Bad frames with guiding errors, or which are out of focus, or have some clouds, or shot with bad transparancy, could give higher SNR values, strongly " +
			"reducing the integration result.<br><br>" +
			"<b>noise</b> - use this if you aim for the lowest noise in the end result. The weights calculated by APP are based on the noise values after having " + 
			"applied normalization to the frames, so these are normalized noise values. This is important, because normalization for scale/dispersion will impact " + 
			"the initial noise values of the frames.<br><br>" +
			"<b>star shape</b> - use this if you want to have the smallest and roundest stars in your integration result. It will give weights to the frames based on the " + 
			"star shape of the stars in the frame (star shape means both roundness and size). Frames that have stars that are not round are punished a lot, so these frames " + 
			"will have little weight. This is a very nice integration setting if you have some frames without " + 
			"perfect guiding but still want those frames to help reduce the noise in the data without impacting the star shapes in the integration.<br><br>" +
			"<b>Scale Independent quality parameters.<br><br>" +
			"APP has the parameters star density & relative FWHM which are very helpfull if you combine data of different scales. APP calculates the " + 
			"star size/shape and star density relative to the scale differences between the frames. The scale differences are calculated using the " + 
			"homographies (projective transformations) between the frames." +
			"</font></td></tr></table></html>");	
		// weightOptions needs at least 3 entries for the default of index 2.
		AstroPixelProcessor.weightsComboBox.setSelectedIndex(2);
		AstroPixelProcessor.channelIntegrationComboBox = new JComboBox<>(AstroPixelProcessor.channelIntegrationOptions);
		AstroPixelProcessor.channelIntegrationComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.channelIntegrationComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"By default, all channels/filters are integrated separately.<br><br>" +
			"You can also choose to integrate all data of all channels/filters into 1 integration, or do both.<br><br>" +
			"This option is only applicable in Multi-Channel/Filter mode." +
			"</font></td></tr></table></html>");	
		AstroPixelProcessor.channelIntegrationComboBox.setSelectedIndex(0);
		AstroPixelProcessor.sessionIntegrationComboBox = new JComboBox<>(AstroPixelProcessor.sessionIntegrationOptions);
		AstroPixelProcessor.sessionIntegrationComboBox.setFont(AstroPixelProcessor.defaultFont);
		AstroPixelProcessor.sessionIntegrationComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\"><font color=\"ccffff\">" +
			"By default, all sessions are integrated into 1 integration.<br><br>" +
			"You can also choose to integrate all sessions separately, or do both.<br><br>" +
			"This option is only applicable in Multi-Session mode." +
			"</font></td></tr></table></html>");	
		// sessionIntegrationOptions needs at least 2 entries for the default of index 1, while
		// channel integration stays at index 0.
		AstroPixelProcessor.sessionIntegrationComboBox.setSelectedIndex(1);
		// The selection model is taken after frameList exists. The selection listener is attached
		// to this model, the same one detachViewers and reattachViewers use.
		frameSelectionModel = frameList.getSelectionModel();
		// Only one contiguous range of rows can be selected at a time.
		frameSelectionModel.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		// A new FrameSelectionListener and a new FrameListMouseHandler are made on every
		// construction and stored in static fields. detachViewers and reattachViewers later remove
		// and add these objects.
		frameSelectionListener = new FrameSelectionListener();
		frameListMouseHandler = new FrameListMouseHandler();
		frameSelectionModel.addListSelectionListener(frameSelectionListener);
		// frameList itself gets the mouse handler, not its selection model.
		frameList.addMouseListener(frameListMouseHandler);
		// The normalization and star analysis panels are created here so that buildStepTabs can
		// attach them to their buttons.
		normalizationPanel = new com.dalrivio.backgroundAnalysis.NormalizationPanel();
		starAnalysisPanel = new com.dalrivio.starAnalysis.StarAnalysisPanel();
		mainPanel = new JPanel();
		mainPanel.setBackground(Color.BLACK);
		// This GridBagLayout stays on mainPanel. buildPreviewControls only empties the panel and
		// adds previewPanel at cell 0, 0.
		GridBagLayout gLayout = new GridBagLayout();
		mainPanel.setLayout(gLayout);
		progressBar = new JProgressBar();
		progressBar.setToolTipText("<html>\r\n<table cellpadding=\"20\">\r\n<tr> \r\n<td width=\"500\" bgcolor=\"#404040\">  \r\n<font color=\"ccffff\">\r\n" + 
			"progress of frame preview filter\r\n</font>\r\n</td> \r\n</tr>\r\n</table>\r\n</html>");
		progressBar.setForeground(Color.DARK_GRAY);
		progressBar.setBackground(Color.LIGHT_GRAY);
		progressBar.setOrientation(JProgressBar.HORIZONTAL);
		histogramPanel = new JPanel();
		histogramPanel.setBackground(Color.BLACK);	
		// buildPreviewControls adds stretchControls with BorderLayout.NORTH, which depends on this
		// BorderLayout.
		previewPanel = new JPanel();
		previewPanel.setBackground(Color.BLACK);
		previewPanel.setLayout(new BorderLayout());
		previewToolbar = new JPanel();
		previewToolbar.setBackground(Color.BLACK);
		histogramOptionsPanel = new JPanel();
		// The trailing spaces in the label widen the log checkbox relative to the colors checkbox
		// beside it.
		logCheckBox = new JCheckBox("log   ");
		logCheckBox.setToolTipText("<html>\r\n<table cellpadding=\"20\">\r\n<tr> \r\n<td width=\"400\" bgcolor=\"#404040\">  \r\n<font color=\"ccffff\">\r\n" + 
			"enable or disable logarithmic histogram\r\n</font>\r\n</td> \r\n</tr>\r\n</table>\r\n</html>");
		// 204, 255, 255 is the same color as the ccffff font color used in the tooltip markup.
		logCheckBox.setForeground(new Color(204, 255, 255));
		logCheckBox.setFont(AstroPixelProcessor.defaultFont);
		logCheckBox.setBackground(Color.BLACK);
		// Both histogram checkboxes send this same command, so histogramListener cannot tell them
		// apart by command alone.
		logCheckBox.setActionCommand("histogramCheckBoxPushed");
		logCheckBox.addActionListener(histogramListener);
		// setSelected fires item and change events but no ActionEvent, so ticking the default does
		// not call histogramListener. The same applies to the colors box below.
		logCheckBox.setSelected(true);
		colorsCheckBox = new JCheckBox("colors");
		colorsCheckBox.setToolTipText("<html>\r\n<table cellpadding=\"20\">\r\n<tr> \r\n<td width=\"400\" bgcolor=\"#404040\">  \r\n<font color=\"ccffff\">\r\n" + 
			"show histogram per channel or<br> show histogram of all channels combined\r\n</font>\r\n</td> \r\n</tr>\r\n</table>\r\n</html>");
		colorsCheckBox.setForeground(new Color(204, 255, 255));
		colorsCheckBox.setFont(AstroPixelProcessor.defaultFont);
		colorsCheckBox.setBackground(Color.BLACK);
		colorsCheckBox.setActionCommand("histogramCheckBoxPushed");
		colorsCheckBox.addActionListener(histogramListener);
		colorsCheckBox.setSelected(true);
		GridBagLayout layout = new GridBagLayout();
		histogramOptionsPanel.setLayout(layout);
		// gridx 0 and gridy 0 put the log checkbox first, to the left of the colors checkbox at
		// gridx 1.
		GridBagConstraints cConstraints = new GridBagConstraints();
		cConstraints.gridx = 0;
		cConstraints.gridy = 0;
		cConstraints.fill = GridBagConstraints.BOTH;
		// A 20 px gap on the right separates the log box from the colors box.
		cConstraints.insets = new Insets(0, 0, 0, 20);
		histogramOptionsPanel.add(logCheckBox, cConstraints);
		// Fresh constraints are used so the first box's inset is not carried over to the colors
		// box.
		cConstraints = new GridBagConstraints();
		cConstraints.gridx = 1;
		cConstraints.gridy = 0;
		cConstraints.fill = GridBagConstraints.BOTH;
		histogramOptionsPanel.add(colorsCheckBox, cConstraints);
		histogramOptionsPanel.setBackground(Color.BLACK);
		registrationPanel = new com.dalrivio.registration.RegistrationPanel();
		// frameListListener = new FrameListListener(this);
		workDirListener = new WorkDirListener(this);
		// This shared button gets its text from updateWorkDirectoryLabel, its tooltip from
		// applyWorkDirectory and its place in the LOAD tab from buildStepTabs.
		AstroPixelProcessor.workingDirectoryButton.addActionListener(workDirListener);
		// normalizeListener = new NormalizeListener(this);
		// integrationListener = new IntegrationListener(this);
		// registrationListener = new RegistrationListener(this);
		// calibrationListener = new CalibrationListener(this);
		// previewListener = new PreviewListener(this);
		// starListener = new StarListener(this);
		// mosaicListener = new MosaicListener(this);
		// stackListener = new StackListener(this);
		// dataListener = new DataListener(this);
		// saveListener = new SaveListener(this);
		// loadListener = new LoadListener(this);
		// batchListener = new BatchListener(this);
		// imageListener = new ImageListener(this);
		// stretchListener = new StretchListener(this);
		// zoomListener = new ZoomListener(this);
		// rotateListener = new RotateListener(this);
		// cropListener = new CropListener(this);
		// colorListener = new ColorListener(this);
		// invertListener = new InvertListener(this);
		// viewListener = new ViewListener(this);
		// closeListener = new CloseListener(this);
		calibrationPanel = new com.dalrivio.calibration.CalibrationPanel();
		// The calibration and integration panels are built here, before buildStepTabs needs them
		// as button listeners.
		integrationPanel = new com.dalrivio.integration.IntegrationPanel();
		// workflowListener = new WorkflowListener(this);
		lightsSliderListener = new LightsSliderListener(this);
		// As a change listener it runs for every value change of the slider, including changes
		// made from code.
		AstroPixelProcessor.lightsSlider.addChangeListener(lightsSliderListener);
		referenceSelectionListener = new ReferenceFrameSelectionListener(this);
		// the frame menu's "set reference" clicks this button, which is shown nowhere
		AstroPixelProcessor.referenceButton.setActionCommand("setReferenceFrame");
		AstroPixelProcessor.referenceButton.addActionListener(referenceSelectionListener);
		// The panels and tool listeners created from here on take no arguments. buildStepTabs
		// later hands each one to its button.
		saveRegisteredPanel = new com.dalrivio.registration.SaveRegisteredPanel();
		normalizedFramesSavePanel = new com.dalrivio.backgroundAnalysis.NormalizedFramesSavePanel();
		headerModifyAction = new com.dalrivio.batchTools.HeaderModifyAction();
		batchRotateResizeTool = new com.dalrivio.batchTools.BatchRotateResizeTool();
		batchProcessor = new com.dalrivio.batchTools.CropActionHandler();
		combineRgbListener = new com.dalrivio.combineRGB.CombineRgbActionListener();
		selectiveColorListener = new com.dalrivio.selectiveColor.SelectiveColorActionListener();
		batchAddMultiplyListener = new com.dalrivio.batchTools.BatchAddMultiplyListener();
		batchSaveAction = new com.dalrivio.batchTools.BatchSaveAction();
		starReducerListener = new com.dalrivio.starReducer.StarReducerActionListener();
		imageMouseHandler = new ImageMouseHandler();
		// CompositionState serves two sources: selection changes of the composition box here, and
		// the APPLY CROP button in buildStepTabs.
		compositionSelectorListener = new CompositionState();
		AstroPixelProcessor.compositionComboBox.addActionListener(compositionSelectorListener);
		// CalibrationParams becomes the listener of the calibrated frames directory button and of
		// the save calibrated frames button.
		calibrationParams = new com.dalrivio.calibration.CalibrationParams();
	}
	
	/**
	 * Looks up a frame's filter labels in a table whose column 0 is a File and column 1 a String[]
	 * of labels. Inside this method the parameter hides the static ArrayList frameRows. Returns
	 * noFilterString for a null table, a file not in the table, a null label cell or an empty
	 * label array.
	 */
	public static String filterLabelFor(File frameFile, Object[][] frameRows) { 
	// Gets a value on every path before the return: noFilterString for a null table or a miss,
	// otherwise the joined labels.
	String frameLabel;
	// Stays null unless the first matching row has a non-null label cell. A null here is what
	// selects the fallback.
	String[] filterLabels = null;	
		if(frameRows != null) {
			// Set before the search so that the early return below hands back noFilterString.
			frameLabel = noFilterString;
			for(int i = 0; i < frameRows.length; i++) { 
				// Rows without a file are skipped, so a sparse table is allowed.
				if(frameRows[i][0] == null) continue;
				// Column 0 must hold a File when it is not null. Any other object makes this cast
				// throw ClassCastException.
				String rowFileName = ((File) frameRows[i][0]).toString(); 
				// Files are matched by path string, so two File objects for the same path match.
				// The first matching row wins. frameFile must not be null once a row with a file
				// is reached.
				if(frameFile.toString().equals(rowFileName)) { 
					// A non-null label cell must be a String[]. A plain String or any other type
					// throws ClassCastException here.
					if(frameRows[i][1] != null) filterLabels = (String[]) frameRows[i][1];
					break;
				}
			}
			// Covers a file not found, a matching row whose label cell is null, an empty table,
			// and a table whose rows all lack a file. A zero-length array passes this test but
			// skips the join below, so it also returns noFilterString.
			if(filterLabels == null) return frameLabel; 
			// Labels are joined with single spaces. For example, {"L", "R"} gives "L R" and
			// {"Red"} gives "Red".
			if(filterLabels.length > 0) { 
				frameLabel = filterLabels[0];
				// Starts at index 1 because element 0 already seeds frameLabel, so no space leads
				// the result.
				for(int i = 1; i < filterLabels.length; i++) {
					frameLabel += " " + filterLabels[i];
				}
			}
		} else { 
			// A null table skips the search, so in that case frameFile may be null without an
			// exception.
			frameLabel = noFilterString;
		}
		return frameLabel;
	}
	
	/**
	 * Same lookup as filterLabelFor, but it reads the String[] in column 2 and falls back to
	 * noSessionString. The parameter again hides the static frameRows.
	 */
	public static String sessionLabelFor(File frameFile, Object[][] frameRows) { 
		// Follows filterLabelFor step for step. The two differ only in the column read and the
		// fallback, so any change to the matching rules has to be made in both.
		String frameLabel;
		String[] sessionLabels = null;	
			if(frameRows != null) {
				// Set before the search so that the early return below hands back noSessionString.
				frameLabel = noSessionString;
				for(int i = 0; i < frameRows.length; i++) { 
					// Rows with a null file are skipped here, as in filterLabelFor.
					if(frameRows[i][0] == null) continue;
					String rowFileName = ((File) frameRows[i][0]).toString(); 
					// frameFile must not be null once a row with a file is reached, since its
					// toString is called here.
					if(frameFile.toString().equals(rowFileName)) { 
						// Reads column 2 where filterLabelFor reads column 1, so one table can
						// carry filter labels and session labels side by side. A non-null cell
						// must be a String[].
						if(frameRows[i][2] != null) sessionLabels = (String[]) frameRows[i][2];
						break;
					}
				}
				// A matched row with a null session cell gives the same result as a file that is
				// not in the table.
				if(sessionLabels == null) return frameLabel; 
				if(sessionLabels.length > 0) { 
					// A zero-length array skips this block and leaves noSessionString.
					frameLabel = sessionLabels[0];
					for(int i = 1; i < sessionLabels.length; i++) {
						// For example, {"session 1", "session 2"} gives "session 1 session 2".
						frameLabel += " " + sessionLabels[i];
					}
				}
			} else { 
				// A null table skips the search and returns the fallback directly.
				frameLabel = noSessionString;
			}
			return frameLabel;
		}

	// maps a frame type label to its base channel name, preferring the more specific combined names
	public static String frameTypeOf(String channelName) {
		// The loop keeps going after a match, and it re-tests the name it has already rewritten.
		// So each later pass checks whether the chosen result itself contains channelNames[i], and
		// the value returned is whatever the last rewrite produced. A label that contains none of
		// the entries comes back unchanged. A null label throws NullPointerException at the first
		// contains call.
		for(int i = 0; i < AstroPixelProcessor.frameTypes.length; i++) {
			// contains matches an entry anywhere inside the label, so a short entry also matches
			// every longer label that embeds it. That is why, inside each branch, the combined
			// names are tested before the plain one.
			if(channelName.contains(AstroPixelProcessor.frameTypes[i])) {
				// Containment of channelNames[1] is tested before [2], [11] and [3]. A label
				// holding text from several of them is classified by the first branch that matches
				// here. Inside each branch the combined entries win over the plain one: [12]
				// first, then [7] (or [8] for the [2] branch), then [11].
				if(channelName.contains(AstroPixelProcessor.frameTypes[1])) {
					if(channelName.contains(AstroPixelProcessor.frameTypes[12])) {
						// After this rewrite the label is exactly frameTypes[12], and that string
						// is what the remaining loop passes test.
						channelName = AstroPixelProcessor.frameTypes[12];
					} else if(channelName.contains(AstroPixelProcessor.frameTypes[7])) {
						channelName = AstroPixelProcessor.frameTypes[7];
					} else if(channelName.contains(AstroPixelProcessor.frameTypes[11])) {
						channelName = AstroPixelProcessor.frameTypes[11];
					} else {
						// Reached when the label contains [1] but none of [12], [7] and [11].
						channelName = AstroPixelProcessor.frameTypes[1];
					}
				} else if(channelName.contains(AstroPixelProcessor.frameTypes[2])) {
					// This branch gives the same precedence as the one above, with [8] in place of
					// [7]. A label containing both [2] and [8] resolves to [8] unless [12] is also
					// present.
					if(channelName.contains(AstroPixelProcessor.frameTypes[12])) {
						channelName = AstroPixelProcessor.frameTypes[12];
					} else if(channelName.contains(AstroPixelProcessor.frameTypes[8])) {
						channelName = AstroPixelProcessor.frameTypes[8];
					} else if(channelName.contains(AstroPixelProcessor.frameTypes[11])) {
						channelName = AstroPixelProcessor.frameTypes[11];
					} else {
						// Reached when the label contains [2] but none of [12], [8] and [11], and
						// does not contain [1].
						channelName = AstroPixelProcessor.frameTypes[2];
					}
				} else if(channelName.contains(AstroPixelProcessor.frameTypes[11])) {
					// A label without [1] or [2] but with [11] still resolves to [12] when [12] is
					// also present. For example, a label containing both [11] and [12] yields
					// channelNames[12].
					if(channelName.contains(AstroPixelProcessor.frameTypes[12])) {
						channelName = AstroPixelProcessor.frameTypes[12];
					} else {
						// Reached when the label contains [11] but not [12], and contains neither
						// [1] nor [2].
						channelName = AstroPixelProcessor.frameTypes[11];
					}
				} else if(channelName.contains(AstroPixelProcessor.frameTypes[3])) {
					// Labels with [3] resolve to [9] when [9] is also contained, otherwise to [3].
					if(channelName.contains(AstroPixelProcessor.frameTypes[9])) {
						channelName = AstroPixelProcessor.frameTypes[9];
					} else {
						channelName = AstroPixelProcessor.frameTypes[3];
					}
				} else {
					// Entries outside the four grouped families map to themselves, so the label is
					// replaced by the exact channelNames entry it contains.
					channelName = AstroPixelProcessor.frameTypes[i];
				}
			}
		}
		// A label that matched no entry comes back as the same String object that was passed in.
		return channelName;
	}

	/**
	 * Zeroes the running index counters only. storedIndex, selectedFrameIndex and
	 * selectedChannelIndex keep their values.
	 */
	public static void resetCounters() {
		// Only the twelve index counters, from darkIndex to summaryIndex, are touched. The frame
		// totals and selected totals are rebuilt by splitFramesByType and countSelectedFrames.
		darkIndex = 0;
		flatIndex = 0;
		biasIndex = 0;
		lightIndex = 0;
		masterIndex = 0;
		stackIndex = 0;
		outputIndex = 0;
		calibIndex = 0;
		dataIndex = 0;
		altIndex = 0;
		auxIndex = 0;
		summaryIndex = 0;
	}

	/**
	 * Sets the work directory button text from workDirectory. A null directory gives a prompt;
	 * otherwise the path is shown, cut to its tail when it is longer than 23 characters.
	 */
	public static void updateWorkDirectoryLabel() {
		// Without a work directory the button shows a prompt instead of a path.
		if(workDirectory == null) {
			AstroPixelProcessor.workingDirectoryButton.setText("set work directory");
		} else {
			// toString returns the path as the File holds it, so a relative File shows a relative
			// path.
			String label = workDirectory.toString();
			// A path of exactly 23 characters is shown whole. Only paths of 24 characters or more
			// are shortened.
			int length = label.length();
			// Long paths keep only their tail so the button stays narrow: 21 characters after
			// "..", 23 in all, which matches the threshold. For example, a 30-character path shows
			// ".." followed by its characters 9 through 29.
			if(length > 23) label = ".." + label.substring(length - 21, length);
			AstroPixelProcessor.workingDirectoryButton.setText(label);
		}
	}

	/**
	 * Makes workDirectory the default output location for every save target. Each custom-directory
	 * flag is cleared, each save directory is pointed at workDirectory, and then the settings are
	 * saved.
	 */
	public static void applyWorkDirectory() {
		// Raised without testing workDirectory for null or existence. checkWorkingDirectory is the
		// method that actually checks the directory.
		workDirectorySet = true;
		// savedWorkDirectory keeps the value applied here, while workDirectory itself may be
		// changed later.
		savedWorkDirectory = workDirectory;
		// The path is written into the tooltip at call time, so the tooltip only changes when this
		// method runs again. A null directory would be shown as "null".
		AstroPixelProcessor.workingDirectoryButton.setToolTipText("<html>\r\n<table cellpadding=\"20\">\r\n<tr> \r\n<td width=\"500\" bgcolor=\"#404040\">  \r\n<font color=\"ccffff\">\r\n <b>Current Work Directory: " +
			workDirectory +
			"</b><br><br>Select a work directory<br><br>\r\n" +
			"Temporary files, master calibration frames and integration results will be saved to this directory.<br><br>\r\n" +
			"APP uses your harddrive  for data integration, so make sure that you have enough free HDD space on the HDD partition that contains your work directory.<br><br>\r\n" +
			"And try to have your work directory on the fastest harddisk available in your system for optimal speed.\r\n" +
			"</font>\r\n</td> \r\n</tr>\r\n</table>\r\n</html>");
		// Called after the tooltip is set, so when this returns the button text and tooltip both
		// show the new directory.
		updateWorkDirectoryLabel();
		// Each target has its flag cleared together with its save directory, so no target keeps an
		// earlier custom location.
		com.dalrivio.calibration.CalibrationPanel.saveDirectoryChosen = false;
		// Points the master frame save location at the work directory, as the tooltip set next
		// describes.
		com.dalrivio.calibration.CalibrationPanel.calibrationSaveDirectory = workDirectory;
		AstroPixelProcessor.masterFramesDirectoryButton.setToolTipText("<html>\r\n<table cellpadding=\"20\">\r\n<tr> \r\n<td width=\"500\" bgcolor=\"#404040\">  \r\n<font color=\"ccffff\">\r\n" +
			"Click this button to choose where to save the calibration master frames.<br><br>By default, they will be saved in your Work Directory.<br><br>\r\n" +
			"</font>\r\n</td> \r\n</tr>\r\n</table>\r\n</html>");
		com.dalrivio.calibration.CalibrationParams.saveDirectoryChosen = false;
		// Calibrated lights now save to the work directory too.
		com.dalrivio.calibration.CalibrationParams.calibratedLightsSaveDirectory = workDirectory;
		AstroPixelProcessor.calibratedFramesDirectoryButton.setToolTipText("<html>\r\n<table cellpadding=\"20\">\r\n<tr> \r\n<td width=\"500\" bgcolor=\"#404040\">  \r\n<font color=\"ccffff\">\r\n" +
			"Click this button to choose where to save the calibrated frames.<br><br>By default, they will be saved in your Work Directory.<br><br>\r\n" +
			"</font>\r\n</td> \r\n</tr>\r\n</table>\r\n</html>");
		// For registered frames the flag records that the default is in use, so it is set to true
		// while the other four targets clear their flags to false.
		com.dalrivio.registration.SaveRegisteredPanel.saveDirIsDefault = true;
		com.dalrivio.registration.SaveRegisteredPanel.saveDirectory = workDirectory;
		AstroPixelProcessor.registeredFramesDirectoryButton.setToolTipText("<html>\r\n<table cellpadding=\"20\">\r\n<tr> \r\n<td width=\"500\" bgcolor=\"#404040\">  \r\n<font color=\"ccffff\">\r\n" +
			"Click this button to choose where to save the registered frames.<br><br>By default, they will be saved in your Work Directory.<br><br>\r\n" +
			"</font>\r\n</td> \r\n</tr>\r\n</table>\r\n</html>");
		com.dalrivio.backgroundAnalysis.NormalizedFramesSavePanel.hasSaveDirectory = false;
		com.dalrivio.backgroundAnalysis.NormalizedFramesSavePanel.saveDirectory = workDirectory;
		AstroPixelProcessor.normalizedFramesDirectoryButton.setToolTipText("<html>\r\n<table cellpadding=\"20\">\r\n<tr> \r\n<td width=\"500\" bgcolor=\"#404040\">  \r\n<font color=\"ccffff\">\r\n" +
			"Click this button to choose where to save the normalized frames.<br><br>By default, they will be saved in your Work Directory.<br><br>\r\n" +
			"</font>\r\n</td> \r\n</tr>\r\n</table>\r\n</html>");
		// The integration target gets the same treatment: its flag is cleared and its directory
		// set to workDirectory.
		com.dalrivio.integration.IntegrationPanel.useIntegrationSource = false;
		com.dalrivio.integration.IntegrationPanel.integrationSourceDirectory = workDirectory;
		AstroPixelProcessor.integrationsDirectoryButton.setToolTipText("<html>\r\n<table cellpadding=\"20\">\r\n<tr> \r\n<td width=\"500\" bgcolor=\"#404040\">  \r\n<font color=\"ccffff\">\r\n" +
			"Click this button to choose where to save the integrations.<br><br>By default, they will be saved in your Work Directory.<br><br>\r\n" +
			"</font>\r\n</td> \r\n</tr>\r\n</table>\r\n</html>");
		// Saved last so the stored settings include all of the resets above.
		com.dalrivio.astropixelprocessor.PreferenceSaver.saveWorkingDirectory();
	}

	/**
	 * Drops the selected frame and returns the filter box to its first entry, so afterwards
	 * selectedFilter equals that entry.
	 */
	public static void clearFrameSelection() {
		// These fields are cleared before clearSelection runs, so any selection listener it
		// triggers already sees no selected frame.
		selectedWorkFile = null;
		// -1 is the no-index value shared by the selection index fields.
		selectedFrameIndex = -1;
		frameList.clearSelection();
		// Resetting to item 0 may notify FileSelectionListener, since the listener is attached to
		// this box.
		AstroPixelProcessor.filterComboBox.setSelectedIndex(0);
		// The value is read back from the box rather than assumed, so selectedFilter always
		// matches what the box shows.
		selectedFilter = AstroPixelProcessor.filterComboBox.getItemAt(AstroPixelProcessor.filterComboBox.getSelectedIndex());
	}

	/**
	 * Rebuilds the preview control grid, the preview panel and the histogram panel. mainPanel,
	 * previewPanel and histogramPanel are emptied before being refilled, so repeated calls do not
	 * stack copies in them.
	 */
	public void buildPreviewControls() { 
		mainPanel.removeAll();
		// A new ProcessActionListener is created on every call and wired to the save, neutralize
		// and invert controls below.
		// The listeners of an earlier call are taken off first, so each control keeps only one.
		com.dalrivio.previewFilter.PreviewFilter.saveButton.removeActionListener(com.dalrivio.previewFilter.StretchControlPanel.deepSkyStretcher);
		com.dalrivio.previewFilter.PreviewFilter.neutralizeCheckBox.removeActionListener(com.dalrivio.previewFilter.StretchControlPanel.deepSkyStretcher);
		com.dalrivio.previewFilter.PreviewFilter.invertCheckBox.removeActionListener(com.dalrivio.previewFilter.StretchControlPanel.deepSkyStretcher);
		// Change listeners are removed by type, so only PreviewFilterToggleListener instances from
		// earlier calls go. Any other change listener on the checkbox stays.
		for (javax.swing.event.ChangeListener oldListener : com.dalrivio.previewFilter.PreviewFilter.neutralizeCheckBox.getChangeListeners()) {
			if (oldListener instanceof PreviewFilterToggleListener) com.dalrivio.previewFilter.PreviewFilter.neutralizeCheckBox.removeChangeListener(oldListener);
		}
		// Assigned before the addActionListener calls below, which read this static field. The
		// removals above used the previous value of the same field.
		com.dalrivio.previewFilter.StretchControlPanel.deepSkyStretcher = new com.dalrivio.previewFilter.ProcessActionListener();
		GridBagLayout layout = new GridBagLayout();
		int smallerDimPx = 59;
		int offsetPx = 10;
		// Used only as the separator's bottom and right inset.
		int borderPx = 5;
		int barHeightPx = 30;
		// Six columns: 10 px margins around four 59 px control columns, giving at least 256 px of
		// width. Rows are 30, 10 and 30 px, 70 px in all. Equal weights of 1.0 spread any extra
		// space evenly.
		layout.columnWidths = new int[] { offsetPx,  smallerDimPx, smallerDimPx, smallerDimPx, smallerDimPx, offsetPx };
		layout.columnWeights = new double[] { 1.0, 1.0, 1.0, 1.0, 1.0, 1.0 };
		layout.rowHeights = new int[] { barHeightPx, offsetPx, barHeightPx };
		layout.rowWeights = new double[] { 1.0, 1.0, 1.0 };
		// setLayout does not remove the components already in previewControlPanel. The controls
		// added below are placed by the new constraints.
		AstroPixelProcessor.previewControlPanel.setLayout(layout);
		AstroPixelProcessor.previewControlPanel.setBackground(Color.BLACK);
		AstroPixelProcessor.previewControlPanel.setForeground(Color.BLACK);
		com.dalrivio.previewFilter.PreviewFilter.saveButton.setToolTipText("<html>\r\n<table cellpadding=\"20\">\r\n<tr> \r\n<td width=\"400\" bgcolor=\"#404040\">  \r\n" + 
			"<font color=\"ccffff\">\r\n" +
			"Save the current image in the image viewer.<br><br>" +
			"If you want to save the stretched image, make sure that you have selected the <b>stretch</b> select box, otherwise the unstretched image is saved.\r\n" +
			"</font>\r\n" +
			"</td> \r\n</tr>\r\n</table>\r\n</html>");
		com.dalrivio.previewFilter.PreviewFilter.saveButton.setForeground(new Color(204, 255, 255));
		com.dalrivio.previewFilter.PreviewFilter.saveButton.setFont(AstroPixelProcessor.defaultFont);
		com.dalrivio.previewFilter.PreviewFilter.saveButton.setBackground(Color.BLACK);
		// The three controls share one listener, so each carries its own action command.
		com.dalrivio.previewFilter.PreviewFilter.saveButton.setActionCommand("saveImage");
		com.dalrivio.previewFilter.PreviewFilter.saveButton.addActionListener(com.dalrivio.previewFilter.StretchControlPanel.deepSkyStretcher);
		GridBagConstraints gridConstraints = new GridBagConstraints();
		// BOTH fill makes the save button fill its whole two-column cell.
		gridConstraints.fill = GridBagConstraints.BOTH;
		// Save spans columns 3 and 4 of row 0, and the stretch checkbox sits in columns 1 and 2 to
		// its left.
		gridConstraints.gridx = 3;
		gridConstraints.gridy = 0;
		gridConstraints.gridwidth = 2;
		// The save button's cell spans columns 3 and 4 of row 0.
		AstroPixelProcessor.previewControlPanel.add(com.dalrivio.previewFilter.PreviewFilter.saveButton, gridConstraints);
		com.dalrivio.previewFilter.PreviewFilter.stretchCheckBox.setToolTipText("<html>\r\n<table cellpadding=\"20\">\r\n<tr> \r\n<td width=\"200\" bgcolor=\"#404040\">  \r\n" + 
			"<font color=\"ccffff\">\r\n" +
			"Check this box to save the stretched image when you click on <b>save</b>, otherwise the unstretched image is saved.\r\n" +
			"</font>\r\n" +
			"</td> \r\n</tr>\r\n</table>\r\n</html>");
		com.dalrivio.previewFilter.PreviewFilter.stretchCheckBox.setForeground(new Color(204, 255, 255));
		com.dalrivio.previewFilter.PreviewFilter.stretchCheckBox.setFont(AstroPixelProcessor.defaultFont);
		com.dalrivio.previewFilter.PreviewFilter.stretchCheckBox.setBackground(Color.BLACK);
		// Stretched save is the default. The save button's tooltip refers to this checkbox.
		com.dalrivio.previewFilter.PreviewFilter.stretchCheckBox.setSelected(true);
		// A fresh GridBagConstraints for each component keeps gridx, gridwidth and insets of one
		// control from carrying over to the next.
		gridConstraints = new GridBagConstraints();
		gridConstraints.gridx = 1;
		gridConstraints.gridy = 0;
		gridConstraints.gridwidth = 2;
		AstroPixelProcessor.previewControlPanel.add(com.dalrivio.previewFilter.PreviewFilter.stretchCheckBox, gridConstraints);
		// A new JSeparator is built each time this method runs.
		JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
		// 102, 255, 255 is a brighter cyan than the 204, 255, 255 used for the checkbox text.
		separator.setForeground(new Color(102, 255, 255));
		separator.setBackground(Color.BLACK);
		gridConstraints = new GridBagConstraints();
		gridConstraints.gridx = 0;
		gridConstraints.gridy = 1;
		// The separator spans all six columns in the 10 px middle row. HORIZONTAL fill stretches
		// it across, and the insets leave 5 px at the bottom and right.
		gridConstraints.gridwidth = 6;
		gridConstraints.insets = new Insets(0, 0, borderPx, borderPx);
		gridConstraints.fill = GridBagConstraints.HORIZONTAL;
		AstroPixelProcessor.previewControlPanel.add(separator, gridConstraints);
		com.dalrivio.previewFilter.PreviewFilter.neutralizeCheckBox.setToolTipText("<html>\r\n<table cellpadding=\"20\">\r\n<tr> \r\n<td width=\"400\" bgcolor=\"#404040\">  \r\n" + 
			"<font color=\"ccffff\">\r\n" + 
			"Click to apply linear background neutralization on the image before applying the slider values<br><br>" + 
			"Please be aware!<br><br>" +
			"Background neutralization will show you a gray background in most cases, but it will also surpress " + 
			"nebulosity and it's colors.<br><br> " +
			"Don't forget to apply correct background calibration (which is different than background neutralization) with the<br><br>" +
			"<b>calibrate background</b> tool<br><br> in post processing to prevent this from happening.\r\n" +
			"</font>\r\n" +
			"</td> \r\n</tr>\r\n</table>\r\n</html>");
		com.dalrivio.previewFilter.PreviewFilter.neutralizeCheckBox.setForeground(new Color(204, 255, 255));
		com.dalrivio.previewFilter.PreviewFilter.neutralizeCheckBox.setFont(AstroPixelProcessor.defaultFont);
		com.dalrivio.previewFilter.PreviewFilter.neutralizeCheckBox.setBackground(Color.BLACK);
		// applyBGNeutralization is the command the shared listener receives from this checkbox.
		com.dalrivio.previewFilter.PreviewFilter.neutralizeCheckBox.setActionCommand("applyBGNeutralization");
		com.dalrivio.previewFilter.PreviewFilter.neutralizeCheckBox.addActionListener(com.dalrivio.previewFilter.StretchControlPanel.deepSkyStretcher);
		// Besides the shared action listener, a change listener bound to this window also watches
		// the checkbox.
		com.dalrivio.previewFilter.PreviewFilter.neutralizeCheckBox.addChangeListener(new PreviewFilterToggleListener(this));
		gridConstraints = new GridBagConstraints();
		gridConstraints.gridx = 1;
		// Neutralize and invert share row 2, in the same column pairs as stretch and save in row
		// 0.
		gridConstraints.gridy = 2;
		gridConstraints.gridwidth = 2;
		AstroPixelProcessor.previewControlPanel.add(com.dalrivio.previewFilter.PreviewFilter.neutralizeCheckBox, gridConstraints);
		com.dalrivio.previewFilter.PreviewFilter.invertCheckBox.setToolTipText("<html>\r\n<table cellpadding=\"20\">\r\n<tr> \r\n<td width=\"400\" bgcolor=\"#404040\">  \r\n" + 
			"<font color=\"ccffff\">" + 
			"Invert the data to show an inverted image of the data.<br><br>" + 
			"If you enable \"neutralize BG\" as well, you''ll get a light-gray (slightly colored) background, " +
			"because the neutralized data itself, will show a dark-gray (slightly colored) background. " +
			"The colorization is due to illumination gradients in the background.<br><br>" +
			"</font>\r\n" +
			"</td> \r\n</tr>\r\n</table>\r\n</html>");
		com.dalrivio.previewFilter.PreviewFilter.invertCheckBox.setForeground(new Color(204, 255, 255));
		com.dalrivio.previewFilter.PreviewFilter.invertCheckBox.setFont(AstroPixelProcessor.defaultFont);
		com.dalrivio.previewFilter.PreviewFilter.invertCheckBox.setBackground(Color.BLACK);
		// invertLuminance is the command the shared listener receives from the invert checkbox.
		com.dalrivio.previewFilter.PreviewFilter.invertCheckBox.setActionCommand("invertLuminance");
		com.dalrivio.previewFilter.PreviewFilter.invertCheckBox.addActionListener(com.dalrivio.previewFilter.StretchControlPanel.deepSkyStretcher);
		gridConstraints = new GridBagConstraints();
		gridConstraints.gridx = 3;
		gridConstraints.gridy = 2;
		gridConstraints.gridwidth = 2;
		AstroPixelProcessor.previewControlPanel.add(com.dalrivio.previewFilter.PreviewFilter.invertCheckBox, gridConstraints);
		com.dalrivio.previewFilter.PreviewFilter.updateControls(true, 255d, 0, "", true);
		// stretchControls goes to the NORTH slot of the BorderLayout set in the constructor.
		previewPanel.removeAll();
		// BorderLayout gives a NORTH component its preferred height, at the top of previewPanel.
		previewPanel.add(com.dalrivio.previewFilter.PreviewFilter.stretchControls, BorderLayout.NORTH);
		previewPanel.setBackground(Color.BLACK);
		previewPanel.repaint();
		// updateUI resets the panel's UI delegate from the current look and feel. The repaint
		// before it asks for a redraw of the emptied and refilled panel.
		previewPanel.updateUI();
		// Emptied so that the two components added below are its only children after each call.
		histogramPanel.removeAll();
		GridBagLayout histogramLayout = new GridBagLayout();
		// A new GridBagLayout replaces the previous one on every call.
		histogramPanel.setLayout(histogramLayout);
		gridConstraints = new GridBagConstraints();
		gridConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridConstraints.gridx = 0;
		gridConstraints.gridy = 0;
		// Options go in row 0 and the chart in row 1, both filling horizontally.
		histogramPanel.add(histogramOptionsPanel, gridConstraints);
		gridConstraints = new GridBagConstraints();
		gridConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridConstraints.gridx = 0;
		gridConstraints.gridy = 1;
		// The chart added here is the one stored on AstroPixelProcessor, not histogramChart or
		// profileChart from this class.
		histogramPanel.add(AstroPixelProcessor.histogramChartPanel, gridConstraints);
		gridConstraints = new GridBagConstraints();
		gridConstraints.gridx = 0;
		gridConstraints.gridy = 0;
		// After the removeAll at the top of the method, previewPanel is the only child of
		// mainPanel.
		mainPanel.add(previewPanel, gridConstraints);
		mainPanel.updateUI();
		// Container.add first takes a component out of any parent it already has, so a repeated
		// call moves histogramPanel rather than adding a second copy.
		AstroPixelProcessor.histogramContainer.add(histogramPanel);
		AstroPixelProcessor.histogramContainer.updateUI();
	}

	/**
	 * Empties the viewer for whichever mode is active, drops every load handle and the preview
	 * image data, and empties the log area. It does this whatever the calibrated preview state.
	 */
	public static void resetViewer() { 
		// Cancellation comes before the Future fields are nulled below. Nulling them first would
		// drop the only handles to loads that are still running.
		cancelPendingTasks();
		// A detached, open viewer is reset on its canvas, and in every other case the embedded
		// panel is cleared. Both canvases are null-checked here because either may not have been
		// created.
		if(AstroPixelProcessor.openGlViewerActive) { 
			if(AstroPixelProcessor.imageViewerDetached) { 
				if(imageViewerCanvas != null) imageViewerCanvas.clearImages();
			} else { 
				if(MainWindow.imageCanvas != null) MainWindow.imageCanvas.clearImage();
			}
		} else { 
			// Both the shared current image and the panel's own data are dropped before the
			// repaint, so the repaint draws an empty panel.
			com.dalrivio.imageViewer.ImagePanel.displayImage = null;
			// imagePanel is not null-checked in this branch, so it must exist whenever
			// openGlViewerActive is false.
			imagePanel.processedImage = null;
			imagePanel.repaint();
		}
		lightLoadTask = null;
		lightFilterTask = null;
		lightTask = null;
		flatTask = null;
		darkTask = null;
		previewTask = null;
		normalizeTask = null;
		// The preview file reference is cleared both here and in clearViewer. Only resetViewer
		// also drops PreviewFilter.imageData.
		com.dalrivio.previewFilter.PreviewFilter.imageFile = null;
		// The null test keeps the element write below from throwing when no image data was ever
		// loaded.
		if(com.dalrivio.previewFilter.PreviewFilter.imageData != null) {
			// Clearing element 1 before dropping the reference also empties that slot for any
			// other code that still holds the same array.
			com.dalrivio.previewFilter.PreviewFilter.imageData[1] = null;
			com.dalrivio.previewFilter.PreviewFilter.imageData = null;
		}
		// The reset task runs later on the event thread, after all of the state above has been
		// cleared.
		SwingUtilities.invokeLater(new NoImageLabelUpdater());
		// logArea is created in the constructor, so this needs a MainWindow to have been built.
		MainWindow.logArea.setText("");
	}
	
	/** Before the composition check and the crop selection: as prepareView. */
	public static void prepareViewerUpdate() { clearViewer(); }

	/** Redraws the viewer after the composition changed, so the crop rectangle shown is the current one. */
	public static void refreshComposition() {
		// Only imagePanel is null-checked here. In the OpenGL branch, the canvas for the current
		// mode must exist.
		if(AstroPixelProcessor.openGlViewerActive) {
			if(AstroPixelProcessor.imageViewerDetached) imageViewerCanvas.display();
			else imageCanvas.display();
		} else if(imagePanel != null) imagePanel.repaint();
	}

	/**
	 * Unlike resetViewer, this keeps the shown image and the task handles when a ready calibrated
	 * preview is in place. It also never drops PreviewFilter.imageData and never empties the log
	 * area.
	 */
	public static void clearViewer() {
		// Cancellation runs on both paths, so even when the calibrated preview is kept, its
		// running loads are asked to stop.
		cancelPendingTasks();
		// The viewer is kept as it is only when all four hold: calibrated preview is on and ready,
		// image data is loaded, and registrationTarget exists. If any of them fails, the image is cleared
		// and the task handles are dropped.
		if(!AstroPixelProcessor.calibratedPreview || !AstroPixelProcessor.calibratedPreviewReady || com.dalrivio.previewFilter.PreviewFilter.imageData == null 
				|| MainWindow.registrationTarget == null) {
			// This method follows the same viewer-mode split as resetViewer: canvas when detached
			// and open, embedded panel otherwise.
			if(AstroPixelProcessor.openGlViewerActive) { 
				// Neither canvas is null-checked here, unlike in resetViewer, so the one for the
				// current mode must exist.
				if(AstroPixelProcessor.imageViewerDetached) { 
					imageViewerCanvas.clearImages();
				} else { 
					MainWindow.imageCanvas.clearImage();
				}
			} else {
				// In the embedded panel branch the calibrating flag is raised before the current
				// image is dropped.
				calibrating = true;
				// Only displayImage is cleared in this branch. Unlike resetViewer,
				// imagePanel.processedImage stays and no repaint is requested.
				com.dalrivio.imageViewer.ImagePanel.displayImage = null;
			}
			// The handles are dropped only on this clearing path. When the calibrated preview is
			// kept they stay, though their unfinished tasks were already asked to stop above.
			lightLoadTask = null;
			lightFilterTask = null;
			lightTask = null;
			flatTask = null;
			darkTask = null;
			previewTask = null;
			normalizeTask = null;
			com.dalrivio.previewFilter.PreviewFilter.imageFile = null;
		}
	}

	/**
	 * Suspends viewer and frame list input while other work runs. Each call must be paired with
	 * reattachViewers using the same image viewer flag. The viewer mode (detached, open, canvas or
	 * panel) must also be the same at both calls; otherwise a listener is removed from one
	 * component and added back to another.
	 */
	public static void detachViewers(boolean detachIV, boolean keepPF) {
		// Running loads are asked to stop while their handles are still held. The fields are
		// nulled a few lines below.
		cancelPendingTasks();
		// Closing the preview and the UI changes are queued on the event thread. They run after
		// this method has returned, not before the Future fields below are cleared.
		SwingUtilities.invokeLater(new ViewerLayoutRebuilder(keepPF));
		lightLoadTask = null;
		lightFilterTask = null;
		lightTask = null;
		flatTask = null;
		darkTask = null;
		previewTask = null;
		normalizeTask = null;
		// invokeLater runs tasks in the order they were queued, so this refresher runs on the
		// event thread after ViewerLayoutRebuilder.
		SwingUtilities.invokeLater(new NoImageLabelRefresher());
		MainWindow.logArea.setText("");
		// When detachIV is false the image viewer keeps its mouse handling and only the frame list
		// is detached.
		if(detachIV) { 
			if(AstroPixelProcessor.openGlViewerActive) { 
				if(AstroPixelProcessor.imageViewerDetached) { 
					// The canvas is registered as its own mouse listener, so the component itself
					// is passed for removal.
					imageViewerCanvas.removeMouseListener(imageViewerCanvas);
				} else { 
					MainWindow.imageCanvas.removeMouseListener(MainWindow.imageCanvas);
				}
			} else {
				// The embedded panel is likewise registered as its own mouse listener.
				MainWindow.imagePanel.removeMouseListener(MainWindow.imagePanel);
			}
		}
		// The frame list listeners are removed whatever detachIV is.
		frameSelectionModel.removeListSelectionListener(frameSelectionListener);
		// From here on, frame list clicks and selections reach neither handler until
		// reattachViewers adds both back.
		frameList.removeMouseListener(frameListMouseHandler);
	}

	/**
	 * Swing listener lists accept the same listener more than once. Calling this without a
	 * matching detachViewers therefore makes every frame selection and mouse event reach the
	 * handlers twice.
	 */
	public static void reattachViewers(boolean enableIV) { 
		// With enableIV false, only the frame list handlers are added back. restoreControls passes
		// false, which matches a detachViewers call made with detachIV false.
		if(enableIV) {
			if(AstroPixelProcessor.openGlViewerActive) { 
				if(AstroPixelProcessor.imageViewerDetached) { 
					// Adds the canvas back as its own mouse listener, undoing the removal in
					// detachViewers.
					imageViewerCanvas.addMouseListener(imageViewerCanvas);
				} else { 
					MainWindow.imageCanvas.addMouseListener(MainWindow.imageCanvas);
				}
			} else { 
				MainWindow.imagePanel.addMouseListener(MainWindow.imagePanel);
			}
		}
		// The listener is added to the same selection model that detachViewers removed it from,
		// the one taken from frameList in the constructor.
		frameSelectionModel.addListSelectionListener(frameSelectionListener);
		frameList.addMouseListener(frameListMouseHandler);
	}

	/**
	 * The lock is shared with splitFramesByType and countSelectedFrames. The tables and file
	 * arrays handed over therefore cannot be rebuilt halfway through the store.
	 */
	public static synchronized void storeFrames(String name) {
		// The static arrays are passed by reference. splitFramesByType assigns new arrays rather
		// than editing the old ones, so any array FrameDataStore keeps still holds the values as
		// of this call.
		FrameDataStore.storeFrameData(frameTable, secondaryRows, starResults, registrationTarget, normalizationResults, summaryRows, 
				lightFiles, auxFiles, flatFiles, masterFlatFiles, darkFlatFiles, masterDarkFlatFiles, darkFiles, masterDarkFiles, biasFiles, masterBiasFiles, badPixelMapFiles, name);
	}
	
	/**
	 * Uses the same class lock as storeFrames, so a publish cannot overlap a store.
	 */
	public static synchronized void publishFrames(String name) {	
		FrameDataStore.publishFrameData(name);	
	}
	
	/**
	 * Recounts the selected frames per type, using frameTable column 0 as the selected flag and
	 * column 1 as the type label. The counters are zeroed first, so a table with no selected rows
	 * leaves all of them at 0.
	 */
	public static synchronized void countSelectedFrames() {
		selectedLightCount = 0;
		selectedFlatCount = 0; 
		selectedMasterFlatCount = 0; 
		selectedDarkFlatCount = 0; 
		selectedMasterDarkFlatCount = 0;
		selectedDarkCount = 0;
		selectedMasterDarkCount = 0; 
		selectedBiasCount = 0;
		selectedMasterBiasCount = 0;
		selectedBadPixelMapCount = 0; 
		selectedDataCount = 0;
		// A null table takes the else branch, which sets every counter to 0 again. The result is
		// the same as for a table with no selected rows.
		if(MainWindow.frameTable != null) {	
			// For example, three rows flagged true, false, true, with labels that normalize to
			// [0], [0] and [2], give selectedLightCount 1 and selectedDarkCount 1. Each row needs
			// non-null cells in columns 0 and 1.
			for(int i = 0; i < MainWindow.frameTable.length; i++) {
				// Column 0 must hold a non-null Boolean, because unboxing null throws
				// NullPointerException. Unselected rows are skipped before their label is read.
				if(!((Boolean) MainWindow.frameTable[i][0])) continue; 
				// Uses the same normalization as splitFramesByType, so the selected counts and the
				// total counts classify a label identically.
				String value = MainWindow.frameTypeOf(
						MainWindow.frameTable[i][1].toString());
				// Mapping of normalized names to counters: [0] lights, [11] dark flats, [12]
				// master dark flats, [1] flats, [2] darks, [3] bias, [7] master flats, [9] master
				// bias, [8] master darks, [6] bad pixel maps, [4] data. Any other normalized name
				// is not counted.
				if(value.equals(AstroPixelProcessor.frameTypes[0])) { 
					// These equals tests compare against the exact frameTypes strings, so their
					// order matters only if frameTypes holds the same string twice.
					selectedLightCount++;
				} else if(value.equals(AstroPixelProcessor.frameTypes[11])) { 
					selectedDarkFlatCount++;
				} else if(value.equals(AstroPixelProcessor.frameTypes[12])) { 
					selectedMasterDarkFlatCount++;
				} else if(value.equals(AstroPixelProcessor.frameTypes[1])) { 
					selectedFlatCount++;
				} else if(value.equals(AstroPixelProcessor.frameTypes[2])) { 
					selectedDarkCount++;
				} else if(value.equals(AstroPixelProcessor.frameTypes[3])) { 
					selectedBiasCount++;
				} else if(value.equals(AstroPixelProcessor.frameTypes[7])) { 
					selectedMasterFlatCount++;
				} else if(value.equals(AstroPixelProcessor.frameTypes[9])) { 
					selectedMasterBiasCount++;
				} else if(value.equals(AstroPixelProcessor.frameTypes[8])) { 
					selectedMasterDarkCount++;
				} else if(value.equals(AstroPixelProcessor.frameTypes[6])) {	 
					selectedBadPixelMapCount++;
				} else if(value.equals(AstroPixelProcessor.frameTypes[4])) { 
					selectedDataCount++;
				}
			}
		} else {
			selectedLightCount = 0;
			selectedFlatCount = 0; 	 
			selectedMasterFlatCount = 0; 
			selectedDarkFlatCount = 0; 
			selectedMasterDarkFlatCount = 0;
			selectedDarkCount = 0;
			selectedMasterDarkCount = 0;
			selectedBiasCount = 0;
			selectedMasterBiasCount = 0;
			selectedBadPixelMapCount = 0; 
			selectedDataCount = 0;
		}
		// The UI refresh is queued only after every counter has its final value, so
		// StatisticsLabelUpdater runs later on the event thread with the completed numbers.
		SwingUtilities.invokeLater(new StatisticsLabelUpdater());
	}
	
	/**
	 * Always clears the viewer before loading through the general loader. The loader receives
	 * selectedFrameIndex and frameTable as they are at submission time. The Future is kept in
	 * lightLoadTask so cancelPendingTasks can stop it.
	 */
	public static void submitImageLoad(File frameFile, String labels) {
		// Clears first, so running loads are asked to stop before this one is queued.
		clearViewer();
		// The earlier lightLoadTask handle is overwritten. From now on this load is tracked only
		// through this field.
		lightLoadTask = AstroPixelProcessor.primaryExecutor.submit(new com.dalrivio.imageLoaders.GeneralImageLoader2(labels, frameFile, frameTable, 
				selectedFrameIndex));
	}
	
	/**
	 * Submits an uncalibrated load for one frame, choosing the loader by the frame's type.
	 */
	public static void submitLoadForType(File frameFile, String labels, String imageType) {
		// On the non-light path, submitImageLoad calls clearViewer again, so that path clears
		// twice.
		clearViewer();
		// Type channelNames[0] is loaded by FrameLoaderTask, tracked in lightFilterTask. Every
		// other type falls through to submitImageLoad.
		if(imageType.equals(AstroPixelProcessor.frameTypes[0])) {
			// The light loader receives the same labels, File, frameTable and selectedFrameIndex
			// that GeneralImageLoader2 would receive.
			lightFilterTask = AstroPixelProcessor.primaryExecutor.submit(new com.dalrivio.imageLoaders.FrameLoaderTask(labels, frameFile, frameTable, selectedFrameIndex));
		} else {
			submitImageLoad(frameFile, labels);
		}
	}
	
	/**
	 * Chooses a loader for one frame. For channelNames[0] frames it prefers the calibrating
	 * FrameLoader2 and falls back to submitLoadForType. Other types always get the general loader,
	 * with calibrated preview switched off.
	 */
	public static void submitLoadForFrame(File frameFile, String labels, String imageType, int frameIndex) { 
		if(imageType.equals(AstroPixelProcessor.frameTypes[0])) { 
			// Unticking the box also clears calibratedPreviewReady, so a later clearViewer cannot
			// treat an old calibrated preview as ready.
			if(AstroPixelProcessor.calibratedPreviewCheckBox.isSelected()) { 
				// calibratedPreview follows the checkbox at call time. A ticked box leaves
				// calibratedPreviewReady as it was.
				AstroPixelProcessor.calibratedPreview = true;
			} else { 
				AstroPixelProcessor.calibratedPreview = false;
				AstroPixelProcessor.calibratedPreviewReady = false;
			}
			// Runs after the flags are updated, so clearViewer's keep-or-clear test sees the new
			// checkbox state.
			clearViewer();
			// Without both calibration tables only the uncalibrated path is possible.
			if(starResults == null || registrationTarget == null) { 
				submitLoadForType(frameFile, labels, imageType);
			} else { 
				// frameIndex must be in range for both starResults and registrationTarget.
				// starResults[frameIndex][6] and registrationTarget[frameIndex][0][4] must be non-null
				// Booleans. The && reads the flat flag only when the dark flag is true. The loader
				// itself is given selectedFrameIndex, not frameIndex.
				if((Boolean) starResults[frameIndex][6] && (Boolean) registrationTarget[frameIndex][0][4]) { 
					// The Future is kept in lightTask, which cancelPendingTasks checks on the next
					// load or reset.
					lightTask = AstroPixelProcessor.primaryExecutor.submit(new com.dalrivio.imageLoaders.FrameLoader2(labels, frameFile, 
							frameTable, starResults, registrationTarget, selectedFrameIndex));					
				} else { 
					submitLoadForType(frameFile, labels, imageType);
				}
			}
		} else { 
			// Here clearViewer runs before the flags are lowered, so it still tests the values
			// left by the previous load. The second clearViewer inside submitImageLoad then sees
			// the flags lowered and clears.
			clearViewer();
			AstroPixelProcessor.calibratedPreview = false;
			AstroPixelProcessor.calibratedPreviewReady = false;
			submitImageLoad(frameFile, labels);
		}
	}
	
	/**
	 * Adds one more level on top of submitLoadForFrame. When normalizationResults exists and normalizationResults[3] is
	 * set together with both per-frame flags, LinearImageLoader is used. The full fallback order
	 * is LinearImageLoader, FrameLoader2, FrameLoaderTask, then GeneralImageLoader2.
	 */
	public static void submitFrameLoadWithFlags(File frameFile, String labels, String imageType, int frameIndex) {
		// The light branch repeats submitLoadForFrame's checkbox and table steps before adding the
		// normalization test.
		if(imageType.equals(AstroPixelProcessor.frameTypes[0])) { 
			if(AstroPixelProcessor.calibratedPreviewCheckBox.isSelected()) { 
				AstroPixelProcessor.calibratedPreview = true;
			} else { 
				AstroPixelProcessor.calibratedPreview = false;
				AstroPixelProcessor.calibratedPreviewReady = false;
			}
			clearViewer();
			if(starResults == null || registrationTarget == null) { 
				submitLoadForType(frameFile, labels, imageType);
			} else { 
				// A null normalizationResults delegates to submitLoadForFrame, which repeats the checkbox and
				// table checks before choosing its own loader.
				if(normalizationResults == null) {
					submitLoadForFrame(frameFile, labels, imageType, frameIndex);
				} else { 
					// Same index and Boolean rules as in submitLoadForFrame. normalizationResults needs at
					// least 4 entries, and element 3 must be a non-null Boolean.
					if((Boolean) starResults[frameIndex][6] && (Boolean) registrationTarget[frameIndex][0][4] && (Boolean) normalizationResults[3]) { 
						// The Future is stored in flatTask, which is the handle cancelPendingTasks
						// checks for this loader.
						flatTask = AstroPixelProcessor.primaryExecutor.submit(new com.dalrivio.imageLoaders.LinearImageLoader(labels, frameFile, 
								frameTable, starResults, registrationTarget, normalizationResults, selectedFrameIndex));	
					} else { 
						submitLoadForFrame(frameFile, labels, imageType, frameIndex);
					}
				}
			}
		} else { 
			// As in submitLoadForFrame, clearViewer here sees the old flags, and the clearViewer
			// inside submitImageLoad sees them lowered.
			clearViewer();
			AstroPixelProcessor.calibratedPreview = false;
			AstroPixelProcessor.calibratedPreviewReady = false;
			submitImageLoad(frameFile, labels);
		}
	}
	
	/**
	 * Types [0], [4] and [10] use GeneralImageLoader with its last argument set to true, and the
	 * Future is kept in darkTask. All other types go through submitImageLoad.
	 */
	public static void submitSessionLoad(File frameFile, String labels, String imageType) {
		clearViewer();
		// The single | evaluates all three comparisons. A null imageType throws
		// NullPointerException before any branch is taken.
		if(imageType.equals(AstroPixelProcessor.frameTypes[0]) | imageType.equals(AstroPixelProcessor.frameTypes[4]) 
				| imageType.equals(AstroPixelProcessor.frameTypes[10])) {
			// The Future goes to darkTask rather than to lightLoadTask, which submitImageLoad
			// uses, so the two kinds of load are cancelled through different fields.
			darkTask = AstroPixelProcessor.primaryExecutor.submit(new com.dalrivio.imageLoaders.GeneralImageLoader(labels, frameFile, frameTable, selectedFrameIndex, true));
		} else {			
			submitImageLoad(frameFile, labels);
		}
	}
	
	/**
	 * Rebuilds every per-type file array, every per-type count and summaryRows from frameTable.
	 * Each row is read with column 1 as the type label and column 2 as the File. The method is
	 * static synchronized, so it holds the same class lock as storeFrames, publishFrames and
	 * countSelectedFrames and cannot interleave with them.
	 */
	public static synchronized void splitFramesByType() {
		// With no table, every array becomes null and every count becomes zero. This is the same
		// state an empty type bucket produces further down.
		if(frameTable == null) {
			summaryRows = null;
			lightFiles = null;
			auxFiles = null;
			flatFiles = null;
			masterFlatFiles = null;
			darkFlatFiles = null;
			masterDarkFlatFiles = null;
			darkFiles = null;
			masterDarkFiles = null;
			biasFiles = null;
			masterBiasFiles = null;
			badPixelMapFiles = null;
			dataFiles = null;
			extraFiles = null;
			otherFiles = null;
			moreFiles = null;
			lightCount = 0;
			auxCount = 0;
			flatCount = 0; 
			masterFlatCount = 0; 
			darkFlatCount = 0; 
			masterDarkFlatCount = 0;
			darkCount = 0;
			masterDarkCount = 0;
			biasCount = 0; 
			masterBiasCount = 0;
			badPixelMapCount = 0;
			dataCount = 0;
			extraCount = 0; 
			otherCount = 0;
			moreCount = 0;
		} else {
			// For example, rows whose labels normalize to [0], [2] and [0] give lightFiles of
			// length 2, darkFiles of length 1, a 2 by 3 summaryRows and null for every other
			// array. With zero rows the loop never runs, and every array and summaryRows end up
			// null.
			int rowCount = frameTable.length;
			Object[] rowObjects; 
			ArrayList<File> lightFileList = new ArrayList<File>();
			ArrayList<File> auxFileList = new ArrayList<File>();
			ArrayList<File> flatFileList = new ArrayList<File>();
			ArrayList<File> masterFlatFileList = new ArrayList<File>();
			ArrayList<File> darkFlatFileList = new ArrayList<File>();
			ArrayList<File> masterDarkFlatFileList = new ArrayList<File>();
			ArrayList<File> darkFileList = new ArrayList<File>();
			ArrayList<File> masterDarkFileList = new ArrayList<File>();
			ArrayList<File> biasFileList = new ArrayList<File>();
			ArrayList<File> masterBiasFileList = new ArrayList<File>();
			ArrayList<File> badPixelMapFileList = new ArrayList<File>();
			ArrayList<File> dataFileList = new ArrayList<File>();
			ArrayList<File> extraFileList = new ArrayList<File>();
			ArrayList<File> otherFileList = new ArrayList<File>();
			ArrayList<File> moreFileList = new ArrayList<File>();
			// Holds one two-slot entry per table row, in table order. It is later turned into the
			// column-major summaryRows.
			ArrayList<Object[]> fullRows = new ArrayList<Object[]>();
			// Rows are visited in table order, so each per-type array keeps its files in the same
			// order as the frame table.
			for(int i = 0; i < rowCount; i++) {
				// Column 2 is cast to File. A null cell is allowed: ArrayList accepts null, so it
				// lands in its bucket as a null entry.
				File frameFile = (File) frameTable[i][2];
				// A fresh array for each row, so no two summaryRows entries share storage.
				rowObjects = new Object[2];
				rowObjects[0] = frameFile;
				// Column 1 must hold a String. A non-String throws ClassCastException and a null
				// throws NullPointerException from toString. The label is normalized first, so
				// combined names land in the bucket of their more specific entry.
				String frameType = MainWindow.frameTypeOf(((String) frameTable[i][1]).toString());
				// These equals tests compare against the exact frameTypes strings that frameTypeOf
				// can return, so their order matters only if frameTypes holds the same string
				// twice.
				if(frameType.equals(AstroPixelProcessor.frameTypes[0])) { 
					lightFileList.add(frameFile);
					// rowObjects[1] gets the frameTypes entry itself, which equals frameType, so
					// summaryRows stores the normalized name.
					rowObjects[1] = AstroPixelProcessor.frameTypes[0];
				} else if(frameType.equals(AstroPixelProcessor.frameTypes[11])) { 
					darkFlatFileList.add(frameFile);
					rowObjects[1] = AstroPixelProcessor.frameTypes[11];
				} else if(frameType.equals(AstroPixelProcessor.frameTypes[12])) { 
					masterDarkFlatFileList.add(frameFile);
					rowObjects[1] = AstroPixelProcessor.frameTypes[12];
				} else if(frameType.equals(AstroPixelProcessor.frameTypes[1])) { 
					flatFileList.add(frameFile);
					rowObjects[1] = AstroPixelProcessor.frameTypes[1];
				} else if(frameType.equals(AstroPixelProcessor.frameTypes[2])) { 
					darkFileList.add(frameFile);
					rowObjects[1] = AstroPixelProcessor.frameTypes[2];
				} else if(frameType.equals(AstroPixelProcessor.frameTypes[3])) { 
					biasFileList.add(frameFile);
					rowObjects[1] = AstroPixelProcessor.frameTypes[3];
				} else if(frameType.equals(AstroPixelProcessor.frameTypes[4])) { 
					dataFileList.add(frameFile);
					rowObjects[1] = AstroPixelProcessor.frameTypes[4];
				} else if(frameType.equals(AstroPixelProcessor.frameTypes[6])) { 
					badPixelMapFileList.add(frameFile);
					rowObjects[1] = AstroPixelProcessor.frameTypes[6];
				} else if(frameType.equals(AstroPixelProcessor.frameTypes[7])) {  
					masterFlatFileList.add(frameFile); 
					rowObjects[1] = AstroPixelProcessor.frameTypes[7];
				} else if(frameType.equals(AstroPixelProcessor.frameTypes[8])) { 
					masterDarkFileList.add(frameFile);
					rowObjects[1] = AstroPixelProcessor.frameTypes[8];
				} else if(frameType.equals(AstroPixelProcessor.frameTypes[9])) { 
					masterBiasFileList.add(frameFile);
					rowObjects[1] = AstroPixelProcessor.frameTypes[9];
				} else if(frameType.equals(AstroPixelProcessor.frameTypes[10])) { 
					auxFileList.add(frameFile);
					rowObjects[1] = AstroPixelProcessor.frameTypes[10];
				} else if(frameType.equals(AstroPixelProcessor.frameTypes[13])) { 
					extraFileList.add(frameFile);
					rowObjects[1] = AstroPixelProcessor.frameTypes[13];
				} else if(frameType.equals(AstroPixelProcessor.frameTypes[14])) { 
					otherFileList.add(frameFile);
					rowObjects[1] = AstroPixelProcessor.frameTypes[14];
				} else if(frameType.equals(AstroPixelProcessor.frameTypes[15])) { 
					moreFileList.add(frameFile);
					rowObjects[1] = AstroPixelProcessor.frameTypes[15];
				}
				// A type that matches none of the branches is not put in any bucket, but its row
				// is still added here with a null type. channelNames[5] is one such entry. As a
				// result summaryRows always has exactly one column per table row.
				fullRows.add(rowObjects);	
			}
			// An empty bucket yields null, not a zero-length array, so readers of lightFiles and
			// its siblings must test for null. The matching count is always either the array
			// length or 0. Every block below follows the same rule.
			if(lightFileList.size() > 0) {
				// Copied in list order, so lightFiles[0] is the first light row of frameTable.
				int listSize = lightFileList.size();
				lightFiles = new File[listSize];
				for(int i = 0; i < listSize; i++) lightFiles[i] = lightFileList.get(i);
				lightCount = listSize;
			} else {
				lightFiles = null;
				lightCount = 0;
			}
			// The buckets are copied in a different order from the branches above. The order has
			// no effect, because each block writes only its own array and count.
			if(darkFileList.size() > 0) {
				int listSize = darkFileList.size();
				darkFiles = new File[listSize];
				for(int i = 0; i < listSize; i++) darkFiles[i] = darkFileList.get(i);
				darkCount = listSize;
			} else {
				darkFiles = null;
				darkCount = 0;
			}
			if(flatFileList.size() > 0) {
				int listSize = flatFileList.size();
				flatFiles = new File[listSize];
				for(int i = 0; i < listSize; i++) flatFiles[i] = flatFileList.get(i);
				flatCount = listSize;
			} else {
				flatFiles = null;
				flatCount = 0;
			}
			if(darkFlatFileList.size() > 0) {
				int listSize = darkFlatFileList.size();
				darkFlatFiles = new File[listSize];
				for(int i = 0; i < listSize; i++) darkFlatFiles[i] = darkFlatFileList.get(i);
				darkFlatCount = listSize;
			} else {
				darkFlatFiles = null;
				darkFlatCount = 0;
			}
			if(biasFileList.size() > 0) {
				int listSize = biasFileList.size();
				biasFiles = new File[listSize];
				for(int i = 0; i < listSize; i++) biasFiles[i] = biasFileList.get(i);
				biasCount = listSize;
			} else {
				biasFiles = null;
				biasCount = 0;
			}
			if(dataFileList.size() > 0) {
				int listSize = dataFileList.size();
				dataFiles = new File[listSize];
				for(int i = 0; i < listSize; i++) dataFiles[i] = dataFileList.get(i);
				dataCount = listSize;
			} else {
				dataFiles = null;
				dataCount = 0;
			}
			if(extraFileList.size() > 0) {
				int listSize = extraFileList.size();
				extraFiles = new File[listSize];
				for(int i = 0; i < listSize; i++) extraFiles[i] = extraFileList.get(i);
				extraCount = listSize;
			} else {
				extraFiles = null;
				extraCount = 0;
			}
			if(otherFileList.size() > 0) {
				int listSize = otherFileList.size();
				otherFiles = new File[listSize];
				for(int i = 0; i < listSize; i++) otherFiles[i] = otherFileList.get(i);
				otherCount = listSize;
			} else {
				otherFiles = null;
				otherCount = 0;
			}
			if(moreFileList.size() > 0) {
				int listSize = moreFileList.size();
				moreFiles = new File[listSize];
				for(int i = 0; i < listSize; i++) moreFiles[i] = moreFileList.get(i);
				moreCount = listSize;
			} else {
				moreFiles = null;
				moreCount = 0;
			}
			if(badPixelMapFileList.size() > 0) {
				int listSize = badPixelMapFileList.size();
				badPixelMapFiles = new File[listSize];
				for(int i = 0; i < listSize; i++) badPixelMapFiles[i] = badPixelMapFileList.get(i);
				badPixelMapCount = listSize;
			} else {
				badPixelMapFiles = null;
				badPixelMapCount = 0;
			}
			if(masterDarkFileList.size() > 0) {
				int listSize = masterDarkFileList.size();
				masterDarkFiles = new File[listSize];
				for(int i = 0; i < listSize; i++) masterDarkFiles[i] = masterDarkFileList.get(i);
				masterDarkCount = listSize;
			} else {
				masterDarkFiles = null;
				masterDarkCount = 0;
			}
			if(masterFlatFileList.size() > 0) {
				int listSize = masterFlatFileList.size();
				masterFlatFiles = new File[listSize];
				for(int i = 0; i < listSize; i++) masterFlatFiles[i] = masterFlatFileList.get(i);
				masterFlatCount = listSize;
			} else {
				masterFlatFiles = null;
				masterFlatCount = 0;
			}
			if(masterDarkFlatFileList.size() > 0) {
				int listSize = masterDarkFlatFileList.size();
				masterDarkFlatFiles = new File[listSize];
				for(int i = 0; i < listSize; i++) masterDarkFlatFiles[i] = masterDarkFlatFileList.get(i);
				masterDarkFlatCount = listSize;
			} else {
				masterDarkFlatFiles = null;
				masterDarkFlatCount = 0;
			}
			if(masterBiasFileList.size() > 0) {
				int listSize = masterBiasFileList.size();
				masterBiasFiles = new File[listSize];
				for(int i = 0; i < listSize; i++) masterBiasFiles[i] = masterBiasFileList.get(i);
				masterBiasCount = listSize;
			} else {
				masterBiasFiles = null;
				masterBiasCount = 0;
			}
			if(auxFileList.size() > 0) {
				int listSize = auxFileList.size();
				auxFiles = new File[listSize];
				for(int i = 0; i < listSize; i++) auxFiles[i] = auxFileList.get(i);
				auxCount = listSize;
			} else {
				auxFiles = null;
				auxCount = 0;
			}
			// fullRows holds one entry per table row, so this is false only when frameTable has
			// zero rows.
			if(fullRows.size() > 0) {
				int listSize = fullRows.size();
				// summaryRows is column-major. summaryRows[0][i] is the File of row i and
				// summaryRows[1][i] is its normalized type name, or null if the type was not
				// recognised. For example, a 3-row table gives a 2 by 3 array.
				summaryRows = new Object[2][listSize];
				// Transposes the row pairs: pair i becomes summaryRows[0][i] and
				// summaryRows[1][i].
				for(int i = 0; i < listSize; i++) {
					rowObjects = fullRows.get(i);
					summaryRows[0][i] = rowObjects[0];
					summaryRows[1][i] = rowObjects[1];
				}
			} else {
				// Only an empty frameTable reaches here, so summaryRows is null even though
				// frameTable itself is not.
				summaryRows = null;
			}
		}
	}
	
	/**
	 * cancel(true) may interrupt the worker thread if the task is running, and finished tasks are
	 * left untouched. The field keeps its reference afterwards.
	 */
	static void cancelNormalizeTask() {
		// A null handle means no normalization task is tracked, and nothing is done.
		if(normalizeTask != null) {
			// Checking isDone first leaves finished tasks alone and only asks unfinished ones to
			// stop.
			if(!normalizeTask.isDone()) normalizeTask.cancel(true);
		}
	}

	/**
	 * Cancels, with interruption, every load and preview Future that is still running. It does not
	 * null the fields. resetViewer and detachViewers do that after calling here, which keeps the
	 * handles valid while cancel runs.
	 */
	public static void cancelPendingTasks() {
		// Each field is null-checked because the reset paths null these handles after cancelling.
		if(lightLoadTask != null) {
			// isDone is also true for a task that failed or was cancelled earlier, so those are
			// skipped as well.
			if(!lightLoadTask.isDone()) lightLoadTask.cancel(true); 
		}
		if(lightFilterTask != null) {
			if(!lightFilterTask.isDone()) lightFilterTask.cancel(true); 
		}
		if(lightTask != null) {
			if(!lightTask.isDone()) lightTask.cancel(true); 
		}
		if(flatTask != null) {
			if(!flatTask.isDone()) flatTask.cancel(true); 
		}
		if(darkTask != null) {
			if(!darkTask.isDone()) darkTask.cancel(true); 
		}
		// The normalize handle is cancelled through its own method, with the same null and isDone
		// tests.
		MainWindow.cancelNormalizeTask();
		if(previewTask != null) {
			if(!previewTask.isDone()) previewTask.cancel(true); 
		}
	}

	// ---- start ----
	/** Licence holder details and activated computers, set by LicenseWorker after a passed check. */
	public static String[] labels;
	public static String[][] table;
	/** Set when the resource monitor falls back to another work directory. */
	public static boolean workDirectoryChanged;
	/** The busy state that BusyStateSwitcher set last: true when the controls are enabled. */
	public static boolean notBusy = true;

	// Step control, under the names the step panels and their workers call. A step shows its title
	// (or its outcome) in the status bar; before it turns the window busy the viewer is reset, after
	// it the viewer is cleared unless a calibrated preview is kept; batch jobs suspend the viewer
	// and frame list input (detachViewers) and restore it with the same flag (reattachViewers).
	public static void setStepText(String step) { setStatus(step); }
	/**
	 * Every status name in this group ends in setStatus. Each one only replaces the status label
	 * text, queued on the event thread.
	 */
	public static void setStatusText(String step) { setStatus(step); }
	public static void setProcessStep(String step) { setStatus(step); }
	public static void showStatus(String step) { setStatus(step); }
	public static void reportFailure(String step) { setStatus(step); }
	public static void showBackgroundTaskFailure(String step) { setStatus(step); }
	/**
	 * resetState and the other names that forward to resetViewer cancel loads, clear the viewer
	 * whatever the preview state, and empty the log area.
	 */
	public static void resetState() { resetViewer(); }

	/** A new choice of lights to stack: the last integration is not loaded again when the choice is made. */
	public static void resetStack() { LightsToStackWorker.integrateOnDone = false; }
	public static void resetProgress() { resetViewer(); }
	public static void resetDisplay() { resetViewer(); }
	public static void prepareTask() { resetViewer(); }
	/**
	 * prepareView and the other names that forward to clearViewer keep a ready calibrated preview
	 * on screen. The resetViewer names never do.
	 */
	public static void prepareView() { clearViewer(); }
	public static void updateDisplay() { clearViewer(); }
	public static void prepareForProcessing() { resetViewer(); }
	public static void disableTabs() { resetViewer(); }
	public static void onTaskCancelled() { resetViewer(); }
	public static void refreshControls() { clearViewer(); }
	public static void refreshInterface() { clearViewer(); }
	public static void clearStats() { clearViewer(); }
	public static void onTaskStarted() { clearViewer(); }
	public static void prepareForTask() { clearViewer(); }
	/**
	 * These four names pass both flags unchanged to detachViewers. Every call therefore needs a
	 * later reattachViewers with the same viewer flag.
	 */
	public static void setControlsEnabled(boolean detachIV, boolean keepPF) { detachViewers(detachIV, keepPF); }
	public static void updateControls(boolean detachIV, boolean keepPF) { detachViewers(detachIV, keepPF); }
	public static void setInteractionEnabled(boolean detachIV, boolean keepPF) { detachViewers(detachIV, keepPF); }
	public static void setupEmbedded(boolean detachIV, boolean keepPF) { detachViewers(detachIV, keepPF); }
	/**
	 * Passes false, so only the frame list handlers come back. The viewer's mouse listener is
	 * restored only by a direct reattachViewers(true).
	 */
	public static void restoreControls() { reattachViewers(false); }

	/**
	 * Builds the step tabs 0) RAW/FITS to 6) INTEGRATE and the tools tab in mainTabbedPane from the
	 * controls that the constructor made. Each button sends the action command that its step's
	 * panel or listener reads.
	 */
	public static void buildStepTabs() {
		// Each tab is a stepPanel filled by addRow calls and handed to addTab, so rows appear in
		// the order of the calls.
		JPanel raw = stepPanel();
		// The controls placed in the tabs must already exist. Those the constructor makes exist
		// only once a MainWindow has been built.
		addRow(raw, "demosaic algorithm", AstroPixelProcessor.demosaicComboBox);
		addRow(raw, "CFA pattern", AstroPixelProcessor.cfaPatternComboBox);
		addRow(raw, "force CFA pattern", AstroPixelProcessor.forceCfaBox);
		addRow(raw, "camera white balance", AstroPixelProcessor.cameraWhiteBalanceBox);
		addRow(raw, "camera color matrix", AstroPixelProcessor.cameraColorMatrixBox);
		addRow(raw, "RGB multipliers", rgbSliderPanel);
		// addTab appends, so the call order sets the tab order, with 0) RAW/FITS first.
		addTab("0) RAW/FITS", raw);

		JPanel load = stepPanel();
		addRow(load, "work directory", AstroPixelProcessor.workingDirectoryButton);
		// Two checkboxes share one row, so the row's GridLayout gives each half of the width.
		addRow(load, "multi-channel / multi-session", AstroPixelProcessor.multiChannelCheckBox, AstroPixelProcessor.multiSessionCheckBox);
		// each frame type: its open button, and the button that removes its deselected frames
		String[][] openButtons = { { "lights", "OpenLights", "removeDeselectedLights" }, { "flats", "OpenFlats", "removeDeselectedFlats" },
				{ "dark flats", "OpenDarkFlats", "removeDeselectedDarkFlats" }, { "darks", "OpenDarks", "removeDeselectedDarks" },
				{ "bias", "OpenBiass", "removeDeselectedBiass" }, { "master bias", "OpenMasterBiass", "removeDeselectedMasterBias" },
				{ "master dark", "OpenMasterDark", "removeDeselectedMasterDark" }, { "master dark flat", "OpenMasterDarkFlat", "removeDeselectedMasterDarkFlat" },
				{ "master flat", "OpenMasterFlat", "removeDeselectedMasterFlat" }, { "bad pixel map", "openBPM", "removeDeselectedBPM" },
				{ "other processed", "OpenOtherProcessed", "removeDeselectedOtherProcessed" } };
		// Row i uses removeDeselectedListeners[i]. The constructor must have filled that array, in
		// the same order, with at least as many listeners as there are rows.
		for (int i = 0; i < openButtons.length; i++) {
			// The label comes from column 0 of the row and the command from column 1.
			JButton openButton = stepButton(openButtons[i][0], openButtons[i][1]);
			// All open buttons share openFileListener and differ only by command.
			openButton.addActionListener(openFileListener);
			// Every remove button has the same text. The command from column 2 and the listener at
			// the same index tell the types apart.
			JButton removeButton = stepButton("remove deselected", openButtons[i][2]);
			removeButton.addActionListener(removeDeselectedListeners[i]);
			// The empty label keeps the controls in the second grid column, like the labelled
			// rows.
			addRow(load, "", openButton, removeButton);
		}
		// the select-all toggles of the bias and master bias frames, and clearing the memory
		AstroPixelProcessor.selectAllToggle.setText("none");
		AstroPixelProcessor.selectAllSecondToggle.setText("none");
		addRow(load, "select bias / master bias", AstroPixelProcessor.selectAllToggle, AstroPixelProcessor.selectAllSecondToggle);
		AstroPixelProcessor.clearButton.setText("clear");
		// The clear button's command is Clear, with a capital C, set here beside its text.
		AstroPixelProcessor.clearButton.setActionCommand("Clear");
		addRow(load, "", AstroPixelProcessor.clearButton);
		addTab("1) LOAD", load);

		JPanel calibrate = stepPanel();
		// This shared directory button gets its command here and, a few lines below,
		// calibrationPanel as its listener.
		AstroPixelProcessor.masterFramesDirectoryButton.setActionCommand("setCalibrationMastersDirectory");
		addRow(calibrate, "master frames directory", AstroPixelProcessor.masterFramesDirectoryButton);
		addRow(calibrate, "dark integration", AstroPixelProcessor.darkIntegrationComboBox);
		addRow(calibrate, "dark kappa low / high", AstroPixelProcessor.darkKappaLowComboBox, AstroPixelProcessor.darkKappaHighComboBox);
		addRow(calibrate, "dark rejection", AstroPixelProcessor.darkRejectionComboBox);
		addRow(calibrate, "dark flat integration", AstroPixelProcessor.darkFlatIntegrationComboBox);
		addRow(calibrate, "dark flat kappa low / high", AstroPixelProcessor.darkFlatKappaLowComboBox, AstroPixelProcessor.darkFlatKappaHighComboBox);
		addRow(calibrate, "dark flat rejection", AstroPixelProcessor.darkFlatRejectionComboBox);
		addRow(calibrate, "bias integration", AstroPixelProcessor.biasIntegrationComboBox);
		addRow(calibrate, "bias kappa low / high", AstroPixelProcessor.biasKappaLowComboBox, AstroPixelProcessor.biasKappaHighComboBox);
		addRow(calibrate, "bias rejection", AstroPixelProcessor.biasRejectionComboBox);
		addRow(calibrate, "flat integration", AstroPixelProcessor.flatIntegrationComboBox);
		addRow(calibrate, "flat kappa low / high", AstroPixelProcessor.flatKappaLowComboBox, AstroPixelProcessor.flatKappaHighComboBox);
		addRow(calibrate, "flat rejection", AstroPixelProcessor.flatRejectionComboBox);
		addRow(calibrate, "flat normalization", AstroPixelProcessor.flatNormalizationMethodComboBox);
		addRow(calibrate, "flat blur", AstroPixelProcessor.flatBlurComboBox);
		// Ticked by default when the tabs are built.
		AstroPixelProcessor.createMasterBdfCheckBox.setSelected(true);
		addRow(calibrate, "create master bias, dark, flat", AstroPixelProcessor.createMasterBdfCheckBox);
		addRow(calibrate, "adaptive pedestal", AstroPixelProcessor.adaptivePedestalCheckBox);
		// setModel replaces any items the box held with the hotPixelModes entries, and the new
		// model selects the first one.
		AstroPixelProcessor.createBpmCombo.setModel(new javax.swing.DefaultComboBoxModel<>(AstroPixelProcessor.hotPixelModes));
		addRow(calibrate, "create bad pixel map", AstroPixelProcessor.createBpmCombo);
		addRow(calibrate, "hot pixel kappa (BPM)", AstroPixelProcessor.hotPixelKappaComboBox);
		addRow(calibrate, "cold pixel % (BPM)", AstroPixelProcessor.coldPixelPercentComboBox);
		// Each cosmetic correction row pairs an enabling checkbox with its kappa box. The column
		// row holds two such pairs.
		addRow(calibrate, "hot pixel kappa", AstroPixelProcessor.cosmeticHotPixelCheckBox, AstroPixelProcessor.hotPixelCorrectionKappaComboBox);
		addRow(calibrate, "hot / cold column kappa", AstroPixelProcessor.cosmeticHotColumnCheckBox, AstroPixelProcessor.hotColumnKappaComboBox,
				AstroPixelProcessor.cosmeticColdColumnCheckBox, AstroPixelProcessor.coldColumnKappaComboBox);
		JButton createMasters = stepButton("create master calibration frames", "createCalibrationFrames");
		JButton reAssign = stepButton("assign master frames", "reAssignCalibrationFrames");
		AstroPixelProcessor.calibratedFramesDirectoryButton.setActionCommand("setSaveCalibratedLightsDirectory");
		JButton saveCalibrated = stepButton("save calibrated frames", "saveCalibratedFrames");
		AstroPixelProcessor.masterFramesDirectoryButton.addActionListener(calibrationPanel);
		createMasters.addActionListener(calibrationPanel);
		// calibrateButton gets the same command and listener as createMasters, so calibrationPanel
		// receives identical events from either button.
		AstroPixelProcessor.calibrateButton.setActionCommand("createCalibrationFrames");
		AstroPixelProcessor.calibrateButton.addActionListener(calibrationPanel);
		reAssign.addActionListener(calibrationPanel);
		// The calibrated frames directory and save buttons go to calibrationParams, not to
		// calibrationPanel.
		AstroPixelProcessor.calibratedFramesDirectoryButton.addActionListener(calibrationParams);
		saveCalibrated.addActionListener(calibrationParams);
		addRow(calibrate, "", createMasters);
		addRow(calibrate, "", reAssign);
		addRow(calibrate, "calibrated frames directory", AstroPixelProcessor.calibratedFramesDirectoryButton);
		addRow(calibrate, "", saveCalibrated);
		addTab("2) CALIBRATE", calibrate);

		JPanel stars = stepPanel();
		JButton analyseStars = stepButton("analyse stars", "startStarAnalysis");
		analyseStars.addActionListener(starAnalysisPanel);
		// startAlignmentButton is given the star analysis command and listener, so it delivers the
		// same event as analyseStars.
		AstroPixelProcessor.startAlignmentButton.setActionCommand("startStarAnalysis");
		AstroPixelProcessor.startAlignmentButton.addActionListener(starAnalysisPanel);
		addRow(stars, "skip star analysis", AstroPixelProcessor.skipStarAnalysisCheckBox);
		addRow(stars, "cosmic ray and noise reducer", AstroPixelProcessor.cosmicRayReducerCheckBox);
		addRow(stars, "lower limit star area (px)", AstroPixelProcessor.lowerLimitAreaSizeComboBox);
		addRow(stars, "automatic #stars target", AstroPixelProcessor.automaticStarsTargetCheckBox);
		addRow(stars, "#stars target", AstroPixelProcessor.maximumStarTargetComboBox);
		addRow(stars, "", analyseStars);
		addTab("3) ANALYSE STARS", stars);

		JPanel register = stepPanel();
		addRow(register, "registration mode", AstroPixelProcessor.registrationModeComboBox);
		addRow(register, "registration model", AstroPixelProcessor.registrationModelComboBox);
		addRow(register, "dynamic distortion correction", AstroPixelProcessor.distortionCorrectionBox);
		addRow(register, "projection", AstroPixelProcessor.projectionComboBox);
		addRow(register, "pattern recognition", AstroPixelProcessor.descriptorComboBox);
		addRow(register, "interpolation", AstroPixelProcessor.registrationInterpolationComboBox);
		JButton register1 = stepButton("start registration", "startAlignment");
		register1.addActionListener(registrationPanel);
		// normalizeButton is given startAlignment and registrationPanel, so it delivers the same
		// event as the start registration button.
		AstroPixelProcessor.normalizeButton.setActionCommand("startAlignment");
		AstroPixelProcessor.normalizeButton.addActionListener(registrationPanel);
		addRow(register, "", register1);
		// The field of view and center of projection sliders sit in rows with no left label. Each
		// slider's own label shares its row cell.
		addRow(register, "", AstroPixelProcessor.fovLabel);
		addRow(register, "", AstroPixelProcessor.fovWidthSlider, AstroPixelProcessor.fovWidthLabel);
		addRow(register, "", AstroPixelProcessor.fovHeightLimitSlider, AstroPixelProcessor.fovHeightLabel);
		addRow(register, "", AstroPixelProcessor.copHorizontalSlider, AstroPixelProcessor.copHorizontalLabel);
		addRow(register, "", AstroPixelProcessor.copVerticalSlider, AstroPixelProcessor.copVerticalLabel);
		addRow(register, "", AstroPixelProcessor.fovRotationSlider, AstroPixelProcessor.fovRotationLabel);
		AstroPixelProcessor.registeredFramesDirectoryButton.setActionCommand("setSaveRegisteredLightsDirectory");
		addRow(register, "registered frames directory", AstroPixelProcessor.registeredFramesDirectoryButton);
		addRow(register, "interpolation", AstroPixelProcessor.registeredInterpolationComboBox);
		addRow(register, "scale", AstroPixelProcessor.registeredScaleComboBox);
		JButton saveRegistered = stepButton("save registered frames", "saveRegisteredLights");
		AstroPixelProcessor.registeredFramesDirectoryButton.addActionListener(saveRegisteredPanel);
		saveRegistered.addActionListener(saveRegisteredPanel);
		addRow(register, "", saveRegistered);
		addTab("4) REGISTER", register);

		JPanel normalize = stepPanel();
		addRow(normalize, "normalization mode", AstroPixelProcessor.normalizationModeComboBox);
		addRow(normalize, "normalization method", AstroPixelProcessor.normalizationMethodComboBox);
		addRow(normalize, "scale method", AstroPixelProcessor.scaleMethodComboBox);
		JButton normalize1 = stepButton("normalize", "fixNormalization");
		normalize1.addActionListener(normalizationPanel);
		// preprocessButton is given fixNormalization and normalizationPanel, so it delivers the
		// same event as the normalize button.
		AstroPixelProcessor.preprocessButton.setActionCommand("fixNormalization");
		AstroPixelProcessor.preprocessButton.addActionListener(normalizationPanel);
		addRow(normalize, "", normalize1);
		AstroPixelProcessor.normalizedFramesDirectoryButton.setActionCommand("setSaveNormalisedLightsDirectory");
		addRow(normalize, "normalized frames directory", AstroPixelProcessor.normalizedFramesDirectoryButton);
		addRow(normalize, "interpolation", AstroPixelProcessor.normalizedInterpolationComboBox);
		addRow(normalize, "scale", AstroPixelProcessor.normalizedScaleComboBox);
		JButton saveNormalized = stepButton("save normalized frames", "saveNormalisedLights");
		AstroPixelProcessor.normalizedFramesDirectoryButton.addActionListener(normalizedFramesSavePanel);
		saveNormalized.addActionListener(normalizedFramesSavePanel);
		addRow(normalize, "", saveNormalized);
		addTab("5) NORMALIZE", normalize);

		JPanel integrate = stepPanel();
		addRow(integrate, "integration", AstroPixelProcessor.lightIntegrationComboBox);
		addRow(integrate, "weights", AstroPixelProcessor.weightsComboBox);
		addRow(integrate, "outlier rejection", AstroPixelProcessor.lightRejectionComboBox);
		addRow(integrate, "kappa low / high", AstroPixelProcessor.lightKappaLowComboBox, AstroPixelProcessor.lightKappaHighComboBox);
		addRow(integrate, "LNC degree / iterations", AstroPixelProcessor.lncDegreeComboBox, AstroPixelProcessor.lncIterationsComboBox);
		addRow(integrate, "diffraction protection", AstroPixelProcessor.diffractionProtectionComboBox);
		addRow(integrate, "drizzle", AstroPixelProcessor.integrationModeComboBox);
		addRow(integrate, "drizzle kernel / droplet", AstroPixelProcessor.drizzleKernelComboBox, AstroPixelProcessor.dropSizeComboBox);
		addRow(integrate, "multi-band blending", AstroPixelProcessor.enableMbbCheckBox, AstroPixelProcessor.calibrationSlider);
		addRow(integrate, "rejection / weight / normalization map", AstroPixelProcessor.createOutlierMapCheckBox, AstroPixelProcessor.createDrizzleMapCheckBox,
				AstroPixelProcessor.createNormalizationMapCheckBox);
		addRow(integrate, "local normalization rejection", AstroPixelProcessor.localNormalizationCheckBox);
		addRow(integrate, "scale", AstroPixelProcessor.integrationScaleComboBox);
		addRow(integrate, "channels / sessions", AstroPixelProcessor.channelIntegrationComboBox, AstroPixelProcessor.sessionIntegrationComboBox);
		// APPLY CROP ends a crop session with the drawn rectangle, as the crop dialogs say
		JButton applyCrop = stepButton("APPLY CROP", "applyCrop");
		// compositionSelectorListener, the CompositionState made in the constructor, receives
		// applyCrop from this button as well as selection changes of the composition box.
		applyCrop.addActionListener(compositionSelectorListener);
		addRow(integrate, "composition", AstroPixelProcessor.compositionComboBox, applyCrop);
		// The percentage text is built once, from the slider value at the moment the tabs are
		// built.
		AstroPixelProcessor.lightsLabel.setText("lights to stack " + AstroPixelProcessor.percentFormat.format(AstroPixelProcessor.lightsSlider.getValue()) + "%");
		addRow(integrate, "", AstroPixelProcessor.lightsLabel, AstroPixelProcessor.countLabel);
		addRow(integrate, "", AstroPixelProcessor.lightsSlider);
		AstroPixelProcessor.integrationsDirectoryButton.setActionCommand("setIntegrationDirectory");
		addRow(integrate, "integrations directory", AstroPixelProcessor.integrationsDirectoryButton);
		JButton integrate1 = stepButton("integrate", "stackLights");
		AstroPixelProcessor.integrationsDirectoryButton.addActionListener(integrationPanel);
		integrate1.addActionListener(integrationPanel);
		addRow(integrate, "", integrate1);
		addTab("6) INTEGRATE", integrate);

		JPanel tools = stepPanel();
		// Thirteen tool rows, each holding a label and a command. Every command matches exactly
		// one of the listener tests below.
		String[][] toolButtons = { { "modify FITS header", "modifyHeader" }, { "batch save", "batchSave" },
				{ "batch rotate / resize", "batchRotateResize" }, { "batch add / multiply", "batchAddMultiply" }, { "crop", "crop" },
				{ "combine RGB", "combineRGB" }, { "selective color", "selectiveColor" }, { "star reducer", "starReduce" },
				{ "remove light pollution", "removeLP" }, { "calibrate background", "backgroundCalibration" },
				{ "calibrate star colors", "starColorCalibration" }, { "correct vignetting", "correctVignetting" },
				{ "sample background", "sampleBackground" } };
		for (String[] tool : toolButtons) {
			JButton toolButton = stepButton(tool[0], tool[1]);
			// the interactive calibration tools share the tool panel's listener
			if (java.util.Arrays.asList("removeLP", "backgroundCalibration", "starColorCalibration", "correctVignetting", "sampleBackground").contains(tool[1])) {
				toolButton.addActionListener(calibrationTaskPanel);
			}
			// These tests are separate ifs, but all the commands differ, so no tool button
			// receives two listeners.
			if ("combineRGB".equals(tool[1])) toolButton.addActionListener(combineRgbListener);
			if ("modifyHeader".equals(tool[1])) toolButton.addActionListener(headerModifyAction);
			if ("batchSave".equals(tool[1])) toolButton.addActionListener(batchSaveAction);
			if ("batchRotateResize".equals(tool[1])) toolButton.addActionListener(batchRotateResizeTool);
			if ("crop".equals(tool[1])) toolButton.addActionListener(batchProcessor);
			if ("batchAddMultiply".equals(tool[1])) toolButton.addActionListener(batchAddMultiplyListener);
			if ("starReduce".equals(tool[1])) toolButton.addActionListener(starReducerListener);
			if ("selectiveColor".equals(tool[1])) toolButton.addActionListener(selectiveColorListener);
			// Each tool button takes a full row with an empty label.
			addRow(tools, "", toolButton);
		}
		// Each tool button above gets the listener of its tool (HeaderModifyAction, BatchSaveAction,
		// BatchRotateResizeTool, BatchAddMultiplyListener, CropActionHandler, CombineRgbActionListener,
		// SelectiveColorActionListener, StarReducerActionListener, CalibrationTaskPanel2 for the last five).
		addTab("TOOLS", tools);
	}

	/**
	 * Every step tab starts from one of these black GridBagLayout panels, which addRow fills.
	 */
	private static JPanel stepPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBackground(Color.BLACK);
		return panel;
	}

	/**
	 * Builds a button with the default font and the given action command. The caller adds the
	 * listener.
	 */
	private static JButton stepButton(String text, String command) {
		JButton button = new JButton(text);
		button.setFont(AstroPixelProcessor.defaultFont);
		button.setActionCommand(command);
		return button;
	}

	/**
	 * Adds a label in column 0 and a row of controls in column 1, at the next free grid row.
	 */
	private static void addRow(JPanel panel, String label, javax.swing.JComponent... controls) {
		GridBagConstraints constraints = new GridBagConstraints();
		// Each earlier addRow call added two components, the label and the row panel, so gridy
		// runs 0, 2, 4 and so on. GridBagLayout gives rows with no components no height, so the
		// rows still stack without gaps.
		constraints.gridy = panel.getComponentCount();
		constraints.gridx = 0;
		constraints.anchor = GridBagConstraints.WEST;
		// Leaves 2 px above and below and 5 px left and right, for both the label and the control
		// row.
		constraints.insets = new Insets(2, 5, 2, 5);
		// An empty label still adds a JLabel, so every call adds exactly two components.
		javax.swing.JLabel rowLabel = new javax.swing.JLabel(label);
		rowLabel.setFont(AstroPixelProcessor.defaultFont);
		rowLabel.setForeground(new Color(204, 255, 255));
		panel.add(rowLabel, constraints);
		// One row with one column per control gives each control an equal share of the width, with
		// 5 px between them.
		JPanel row = new JPanel(new java.awt.GridLayout(1, controls.length, 5, 0));
		row.setBackground(Color.BLACK);
		for (javax.swing.JComponent control : controls) {
			// Every control passed in gets defaultFont, replacing any font set elsewhere.
			control.setFont(AstroPixelProcessor.defaultFont);
			row.add(control);
		}
		constraints.gridx = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		// weightx 1.0 lets the control cell take the extra width, while the label column keeps its
		// preferred width.
		constraints.weightx = 1.0;
		panel.add(row, constraints);
	}

	private static void addTab(String title, JPanel panel) {
		JPanel top = new JPanel(new BorderLayout());
		top.setBackground(Color.BLACK);
		// NORTH of a BorderLayout keeps the step panel at its preferred height, so its rows stay
		// packed at the top of a tall tab.
		top.add(panel, BorderLayout.NORTH);
		// The scroll pane lets a tab with many rows scroll when the window is short.
		AstroPixelProcessor.mainTabbedPane.addTab(title, new javax.swing.JScrollPane(top));
	}

	// ---- generated: static members that other classes use, types guessed from their use ----
	// (where one thing stands under several names, point the callers at one and delete the rest)
	public static int acceptedFrames;
	/**
	 * Created when the class is initialised, like every field in this group that has an
	 * initializer.
	 */
	public static java.awt.event.ActionListener actionHandler = new LicenseInfoListener();
	public static int anchorX;
	public static int anchorY;
	public static int appliedOrientation;
	public static double asymmetricFieldAngle;
	public static JLabel batchLabel = new JLabel();
	public static int biasFrames;
	public static Object biasTable;
	public static String bitDepthText;
	public static float bottom;
	public static boolean boxCompleted;
	public static boolean boxVisible;
	public static float boxX1;
	public static float boxX2;
	public static float boxY1;
	public static float boxY2;
	public static JPanel buttonPanel = new JPanel();
	public static Object cachedPreview;
	public static boolean calibrationDetailsPending;
	public static JPanel canvas = new JPanel();
	public static double canvasX1;
	public static double canvasX2;
	public static double canvasY1;
	public static double canvasY2;
	public static int cellEndX;
	public static int cellEndY;
	public static int cellStartX;
	public static int cellStartY;
	public static float centerX;
	public static float centerY;
	/**
	 * Starts as an empty string, not null.
	 */
	public static String cfaPatternName = "";
	public static int channelCount;
	/**
	 * An empty array, not null, so its length can be read before anything is stored.
	 */
	public static String[] channelKeywords = {};
	public static JPanel chartContainer = new JPanel();
	public static boolean chartsInitialized;
	public static boolean circleMode;
	public static float[] circlePoints;
	public static double clipX1;
	public static double clipX2;
	public static double clipY1;
	public static double clipY2;
	public static float cometBottom;
	public static float cometCenterX;
	public static float cometCenterY;
	public static boolean cometEnabled;
	public static boolean cometFixed;
	public static float cometLeft;
	public static int cometMaxX;
	public static int cometMaxY;
	public static int cometMinX;
	public static int cometMinY;
	public static float[] cometPoints;
	public static float cometRadius;
	public static float cometRight;
	public static boolean cometSelected;
	public static float cometTop;
	public static boolean cometTracking;
	public static java.awt.event.ActionListener compositionSelectorListener;
	public static String[][] computerTable;
	public static File consoleOutputDirectory;
	public static int copHorizontal;
	public static int copVertical;
	public static boolean cropActive;
	public static double cropBottom;
	public static boolean cropBoxLocked;
	public static boolean cropDragActive;
	public static double cropLeft;
	public static boolean cropPending;
	public static boolean cropPreviewRequested;
	public static int cropReferenceHeight;
	public static int cropReferenceWidth;
	public static double cropRight;
	public static double cropTop;
	public static int cropX1;
	public static int cropX2;
	public static int cropY1;
	public static int cropY2;
	public static int currentOrientation;
	public static int currentProgress;
	public static int currentRow;
	public static int currentX;
	public static int currentY;
	public static String cursorPositionText;
	public static int darkFrames;
	public static boolean deepSkyCheckBoxState;
	public static boolean deepSkyToggleState;
	public static boolean deepSkyXEnabled;
	public static JPanel detectionResultPanel = new JPanel();
	/** The combine-RGB window, told when its remove-channel dialog has closed. */
	public static com.dalrivio.combineRGB.ChannelController dialogMonitor;
	public static java.awt.Point dragPoint;
	public static boolean drawEnabled;
	public static float drawX1;
	public static float drawX2;
	public static float drawY1;
	public static float drawY2;
	public static java.util.ArrayList drawnShapes;
	public static String fileName;
	public static boolean fileSelected;
	public static java.util.concurrent.Future<?> filterTask;
	public static boolean filtering;
	public static int flatFrames;
	public static FrameOrientation flippedOrientation;
	public static boolean focusActive;
	public static Object fovHeightLimit;
	public static Object fovWidthLimit;
	/**
	 * frameCache, frames, imageCache, lightCalibrationDetails, lightFrameTable and loadedFrameRows
	 * all start as empty arrays rather than null.
	 */
	public static Object[][] frameCache = {};
	public static Object frameDates;
	public static Object frameDetailsView;
	public static Object frameExposures;
	public static Object frameFiles;
	public static Object frameFilters;
	public static Object frameGains;
	public static Object frameHeaders;
	public static Object frameMetadata;
	public static Object frameNotes;
	public static Object frameOffsets;
	public static Object frameRegistrationData;
	public static Object frameRoots;
	public static Object frameRowCache;
	public static Object frameSelection;
	public static Object frameStatistics;
	public static Object frameTemperatures;
	public static Object frameThumbnails;
	public static Object frameTypeCache;
	public static Object[][][] frames = {};
	public static float handleBottom;
	public static float handleLeft;
	public static float handleRight;
	public static float handleTop;
	public static boolean hasImage;
	public static boolean hasSelection;
	public static boolean hasStoredRegion;
	public static boolean histogramDisabled;
	public static boolean histogramShown;
	public static boolean histogramUpdating;
	public static double horizontalRatio;
	public static double horizontalScrollFraction;
	public static Object[][] imageCache = {};
	public static boolean imageDisplayed;
	public static int imageHeight;
	public static String imageInfoText;
	public static JLabel imageLabel = new JLabel();
	public static boolean imageLoaded;
	public static boolean imageLoading;
	public static JTextField imageNameField = new JTextField();
	public static boolean imageReady;
	public static int imageWidth;
	public static boolean infoUpdatePending;
	public static Object integrationData;
	public static ChartPanel intensityChartPanel;
	public static boolean interactionEnabled;
	public static boolean interactiveMode;
	public static boolean isBusy;
	public static boolean isProcessing;
	public static boolean isSaving;
	public static boolean isUpdatePaused;
	public static File lastFile;
	public static int lastIndex;
	public static float lastX1;
	public static float lastX2;
	public static float lastY1;
	public static float lastY2;
	public static boolean layoutChanged;
	public static float left;
	public static String[] licenseInfo;
	public static Object[][] lightCalibrationDetails = {};
	public static Object[][] lightFrameTable = {};
	public static int lightFrames;
	public static Object lightsHeaders;
	public static Object lightsStats;
	public static Object[][] lightsTableCopy;
	public static Object[][] loadedFrameRows = {};
	public static boolean loading;
	public static boolean loadingActive;
	public static boolean loadingImage;
	public static String lumChannelSearchExtension;
	public static ChartPanel luminosityChartPanel;
	public static int maxProgress;
	/**
	 * A one-element array used as a writable int slot, as with indexHolder.
	 */
	public static int[] maxTextureSize = new int[1];
	public static boolean mipmapPending;
	public static boolean modalOpen;
	public static boolean mouseActive;
	public static boolean mouseInCanvas;
	public static String mouseInfo;
	public static java.awt.Point mousePoint;
	public static String mouseReadout;
	public static JTextField nameField = new JTextField();
	public static JLabel nameLabel = new JLabel();
	public static boolean needsRedisplay;
	public static boolean needsRefresh;
	public static boolean needsRepaint;
	public static FrameOrientation normalOrientation;
	/**
	 * submitFrameLoadWithFlags reads element 3 as a Boolean. A null array sends its light frames
	 * on to submitLoadForFrame.
	 */
	public static Object[] normalizationResults;
	/** Normalization settings of the loaded frames; ImageNormalizer turns neutralization off here. */
	public static class NormalizationSettings {
		public boolean neutralization;
	}
	/**
	 * One instance made at class initialisation and shared through this static field.
	 */
	public static NormalizationSettings normalizationSettings = new NormalizationSettings();
	public static int originalHeight;
	public static int originalWidth;
	public static boolean overlayReload;
	public static boolean panelsLocked;
	public static boolean paused;
	public static Object pendingLoad;
	public static Object pendingSelection;
	public static String pixelInfo;
	public static String pixelValueText;
	public static String positionReadout;
	public static boolean previewDirty;
	public static boolean previewFilterApplied;
	/**
	 * Read from previewFilterModes[0] during class initialisation, so that array must be non-empty
	 * when this class is first loaded.
	 */
	public static String previewFilterMode = AstroPixelProcessor.previewFilterModes[0];
	public static java.io.File previewFrameFile;
	public static int previewFrameIndex;
	public static boolean previewRendered;
	public static com.jogamp.opengl.awt.GLCanvas primaryView;
	/** Processing settings of the loaded frames: neutralization flag and the settings cache. */
	public static class ProcessSettings {
		public boolean neutralizationActive;
		public Object[] cache;
	}
	/**
	 * One instance made at class initialisation. Its cache field starts null.
	 */
	public static ProcessSettings processSettings = new ProcessSettings();
	public static boolean processing;
	public static boolean processingActive;
	/** The combine-RGB window, busy while its channels load and refreshed after. */
	public static com.dalrivio.combineRGB.ChannelController processingLock;
	public static double projectionAngle;
	public static double projectionRotationDegrees;
	public static float[] quickPreviewSettings = {1f, 1f, 1f};
	public static float radius;
	public static int rangeMaxX;
	public static int rangeMaxY;
	public static int rangeMinX;
	public static int rangeMinY;
	public static boolean rectValid;
	public static boolean redrawPending;
	public static boolean redrawRequested;
	public static java.io.File referenceLightFile;
	public static JFrame referenceLightFrame;
	public static boolean refreshPending;
	public static boolean refreshRequested;
	public static boolean refreshView;
	public static boolean refreshing;
	public static java.util.ArrayList regionList;
	public static boolean regionLocked;
	public static boolean regionSelected;
	public static boolean registrationActive;
	public static java.io.File registrationReference;
	/**
	 * The light load methods read [frameIndex][0][4] as a Boolean. A null value makes clearViewer
	 * clear the viewer and sends light frames to the uncalibrated loaders.
	 */
	public static Object[][][] registrationTarget;
	public static int rejectedFrames;
	public static boolean rendererDisabled;
	public static java.util.concurrent.Future<?> repaintTask;
	public static boolean resetDisplayScale;
	public static boolean resetPending;
	public static boolean resetZoomOnLoad;
	public static boolean resultsPending;
	public static float right;
	public static double roll;
	public static boolean rowChanged;
	public static java.io.File saveDirectory;
	public static Object savedChannelOne;
	public static Object savedChannelTwo;
	public static float savedEndX;
	public static float savedEndY;
	public static double savedSelectionX1;
	public static double savedSelectionX2;
	public static double savedSelectionY1;
	public static double savedSelectionY2;
	public static float savedStartX;
	public static float savedStartY;
	public static java.awt.event.AdjustmentListener scrollAdjustmentListener;
	public static boolean scrollLocked;
	public static boolean scrollOnLoad;
	public static boolean scrolling;
	public static com.jogamp.opengl.awt.GLJPanel secondaryView;
	public static String selectedDemosaic = "";
	public static Object selectedFrameData;
	public static int selectedFrames;
	public static Object selectedOption;
	public static String selectedViewMode = "";
	public static boolean selectionActive;
	public static java.util.ArrayList selectionBoxes;
	public static boolean selectionCleared;
	/**
	 * Created at class initialisation, so it exists before any MainWindow does.
	 */
	public static SelectionBoxListener selectionListener = new SelectionBoxListener();
	public static boolean selectionLocked;
	public static boolean selectionMode;
	public static boolean selectionSuspended;
	public static int selectionX1;
	public static int selectionX2;
	public static int selectionY1;
	public static int selectionY2;
	public static int sessionCount;
	public static boolean shapeDragging;
	public static boolean showCircle;
	public static String sizeInfo;
	public static double sliderRatioX;
	public static double sliderRatioY;
	public static boolean snapToScale;
	public static boolean softwareRendering;
	public static java.util.ArrayList<String> stackKeys;
	/**
	 * The light load methods read column 6 of row frameIndex as a Boolean. A null value sends
	 * light frames down the uncalibrated path.
	 */
	public static Object[][] starResults;
	public static boolean statsReady;
	public static Object statusArea;
	public static javax.swing.JPanel statusContent = new javax.swing.JPanel();
	public static String statusDetail;
	public static boolean statusLocked;
	public static String statusName;
	public static javax.swing.JPanel statusPanel = new javax.swing.JPanel();
	public static boolean statusSuppressed;
	public static String statusUnit;
	public static String statusValue;
	public static JLabel summaryLabel = new JLabel();
	public static float sx1;
	public static float sx2;
	public static float sy1;
	public static float sy2;
	public static boolean syncScrollRequested;
	public static boolean taskRunning;
	public static boolean textureDirty;
	public static boolean textureReload;
	public static boolean textureStale;
	public static boolean textureUploadPending;
	public static double tilt;
	public static double tiltAngle;
	public static boolean toolActive;
	public static JPanel toolbarPanel = new JPanel();
	public static float top;
	public static int totalFrames;
	public static boolean trackingEnabled;
	public static double verticalRatio;
	public static double verticalScrollFraction;
	public static boolean videoActive;
	public static File viewFile;
	public static javax.swing.JPanel viewerCanvasPanel;
	public static JLabel viewerNameLabel = new JLabel();
	public static boolean viewerReady;
	public static boolean viewerRefExportData;
	public static boolean viewerRefExportFlipping;
	public static String viewerRefImageBitDepth;
	public static boolean viewerRefRepositionImage;
	public static double viewerRefScrollX;
	public static double viewerRefScrollY;
	public static boolean viewerReset;
	public static String viewerSubtitleDefaultText;
	public static boolean viewerZoomConstraintEnabled;
	public static boolean zoomAnimating;
	public static boolean zoomBusy;
	public static boolean zoomResetRequested;
	public static String zoomStatusText;
	public static String zoomText;
	public static javax.swing.JPanel zoomedPanels;
	public static boolean zooming;
	// ---- end of generated members ----

	// ---- framelist ----
	/** The File of the frame list row clicked last; selectedRow holds its index. */
	public static File clickedFile;
	/** One [label, Boolean flagged] pair per frame list row; FrameTable.updateRowState rebuilds it. */
	public static Object[][] selectionState;
	/** selectionState as it stood before the last multi-row selection. */
	public static Object[][] selectionSnapshot;
	public static boolean multipleRowsSelected = false;
	/** The row a shift-click range starts from, -1 for none. */
	public static int anchorIndex = -1;
	/** The reference frame's row and file, -1 and null for none. */
	public static int referenceFrameIndex = -1;
	public static File referenceFile;
	/** The row locked for registration, -1 for none. */
	public static int lockedFrameRow = -1;
	/** The folder the last file chooser ended in. */
	public static File lastDirectory;
	/** Cleared when the frame list has been rebuilt. */
	public static boolean loadPending;
	/** The remove-deselected listeners of the frame types, in the order of the LOAD tab's rows. */
	public static java.awt.event.ActionListener[] removeDeselectedListeners;
	/** Set when a frame is chosen for the viewer from the frame list menu. */
	public static boolean frameLoadRequested;
	/** The open command of the last frame open action. */
	public String openCommand;

	// The frame list's select-all toggles.
	{
		// Instance initializer blocks run on every construction, before the rest of the
		// constructor body. Each new MainWindow therefore adds one more pair of item listeners to
		// these shared toggles.
		AstroPixelProcessor.selectAllToggle.addItemListener(new SelectAllItemListener(this));
		AstroPixelProcessor.selectAllSecondToggle.addItemListener(new SelectAllSecondItemListener(this));
	}

	// Processing state the clear memory action resets.
	public static int bitDepth, channelIndex, cropHeight, cropWidth, cropX, dragIndex, flagCount, gridHeight, gridWidth, hoverIndex, pendingCount, processedCount, rejectCount, scaleIndex, starCount, tileX, tileY;
	public static Object registrationData, alphaData, analysisData, analysisTable, auxiliaryTable, chromaData, flagData, indexData, integrationTable, lastSelection, maskData, normalizationData, offsetData, pixelData, previewData, selectedPath, sigmaData, stackData, stackPath, weightData;
	public static boolean suppressRepaint;
	public static javax.swing.JPanel optionsPanel = new javax.swing.JPanel();
	public static javax.swing.JLabel headerLabel = new javax.swing.JLabel();

	/** Shows a task or status message in the status bar. */
	public static void setStatus(String status) {
		// invokeLater lets any thread call this. Each call captures its own text and queued
		// updates run in order, so the last call queued decides the final label.
		SwingUtilities.invokeLater(() -> AstroPixelProcessor.statusLabel.setText(status));
	}

	// ---- viewer ----
	/** Set while a batch job drives the preview, which then leaves the status line alone. */
	public static boolean batchProcessing;

	/** Cancels the preview stretch task that is running, if any. */
	public static void cancelPreviewTask() {
		// Uses the same test as cancelPendingTasks. Only this handle is touched, and it is not
		// nulled.
		if (previewTask != null && !previewTask.isDone()) {
			previewTask.cancel(true);
		}
	}

	// ---- tools ----
	public static void resetImages() { resetViewer(); }
	/**
	 * Forwards to clearViewer, like prepareView and updateDisplay.
	 */
	public static void clearPreview() { clearViewer(); }
	/** Refreshes the CPU, RAM and disk labels of the status bar. */
	public static void updateStatusBar() {
		// run() is called directly, not submitted, so the refresh happens on the calling thread
		// and this method returns only when it finishes.
		new com.dalrivio.astropixelprocessor.ResourceMonitorTask(true).run();
	}

	/** Sets workDirectorySet from whether the working directory is a usable directory. */
	public static void checkWorkingDirectory() {
		// && keeps a null directory from reaching the validator and leaves the flag false. Unlike
		// applyWorkDirectory, this can lower workDirectorySet.
		workDirectorySet = workDirectory != null && com.dalrivio.io.FileValidator.isValidDirectory(workDirectory, false);
	}
}
