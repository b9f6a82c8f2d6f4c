/*
 * Drives one calibration task on the image in the viewer from a side panel: the user draws area
 * select boxes, a task-specific worker computes from them, and OK hands the result back. The
 * constructor picks the box count and minimum box size from the task name, builds the controls,
 * prepares the image through a task, and then stays in a polling loop that turns each finished
 * mouse selection into an entry of the shared MainWindow.selectionBoxes list. Button commands in
 * actionPerformed start or replace workers on a private single-thread executor and end the loop by
 * clearing looping and setting eventReceived. Worker progress reaches the bar through
 * propertyChange, and dispose detaches the workers, clears the shared selection state and shuts
 * the executor down.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.ImageMouseHandler;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.imageViewer.ImageCanvas;
import com.dalrivio.imageViewer.ImagePanel;
import com.dalrivio.imageViewer.ImageViewerCanvas;
import com.dalrivio.starColorCalibration.StarColorModes;
import com.dalrivio.vignetteModelling.VignetteModels;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * Acts as its own listener in two roles: as ActionListener it receives the OK, calculate, cancel,
 * undo and remove commands of its buttons, and as PropertyChangeListener it receives progress
 * events from whichever worker it registered on.
 */
public class CalibrationTaskPanel extends JPanel implements ActionListener, PropertyChangeListener {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Shared padding for the info area and most grid cells; the one instance serves every
	 * constraint object.
	 */
	private static final Insets margin = new Insets(5,5,5,5);
	/**
	 * Smallest accepted width and height, in image pixels, of a drawn box; set per task in the
	 * constructor (16, 32 or 128) and checked in the selection loop.
	 */
	private int minBoxSize;
	/**
	 * Task names double as keys: the constructor and every handler compare taskName against these
	 * with equals to choose box counts, layout and worker.
	 */
	public final static String lightPollutionTask = "Remove Light Pollution/ Gradients Task";
	public final static String calibrateBackgroundTask = "Calibrate Background Task";
	public final static String starColorCalibrationTask = "Star Color Calibration Task";
	public final static String sampleBackgroundTask = "Sample Background Task";
	public final static String removeVignettingTask = "Remove Vignetting Task";
	public final static String stackSampleIlluminationCorrectionTask = "Stack Sample Illumination Correction Task";
	public final static String removeLightPollutionAndStarColorCalibrationTask = "Remove Light Pollution and Star Color Calibration Task";
	public final static String calibrateBackgroundAndStarColorCalibrationTask =  "Calibrate Background and Star Color Calibration Task";
	
	/**
	 * Light gray is the info area text color while a worker runs; light red is its normal text
	 * color, set in the constructor.
	 */
	final static Color lightGreen = new Color(155,255,155);
	final static Color lightGray = new Color(225,225,225);
	final static Color lightRed = new Color(255,155,155);;

	/**
	 * Smallest share of the main split pane width given to the left side when the panel is
	 * attached; see attachToView.
	 */
	private static double dividerRatio = 0.25D;
	/**
	 * Static, so shared by every panel instance; dispose sets it back to null.
	 */
	public static String statusText = null;
	
	String taskName;
	String sourceName;
	Object[] imageData;
	private int mode;
	int numBands;
	private int requiredBoxes;
	String stepDescription;
	/**
	 * Messages built from minBoxSize in the constructor, so they always quote the current task's
	 * limit; dispose clears them.
	 */
	String tooSmallLine1;
	String tooSmallLine2;
	public boolean createArtificialFlat;
	
	
	/**
	 * Status lines rebuilt by updateStatus before it queues a display task; stillNeededText holds
	 * required minus current count, e.g. 5 required and 3 drawn gives "2 still needed".
	 */
	String boxesNeededText;
	String stillNeededText;
	String createdText;
	
	JButton okButton;
	JButton calculateButton;
	JButton cancelButton;
	JButton undoButton;
	JButton removeRedButton;
	JButton removeYellowButton;
	JToggleButton showModelToggle;
	JLabel flexibilityLabel;
	JSlider flexibilitySlider;
	JProgressBar progressBar;
	private JCheckBox artificialFlatCheckBox;
	
	private JLabel calibrationModeLabel;
	JComboBox calibrationModeCombo;
	
	
	JLabel kappaLabel;
	JSlider kappaSlider;
	
	JLabel magentaGreenLabel;
	JSlider magentaGreenSlider;
	
	JLabel blueRedLabel;
	JSlider blueRedSlider;
	
	JLabel bgVersusGrLabel;
	
	JLabel brVersusGrLabel;
	
	JLabel slopeLabel;
	JSlider slopeSlider;
	
	JLabel constantLabel;
	JSlider constantSlider;
	
	JLabel secondSlopeLabel;
	JSlider secondSlopeSlider;
	
	JLabel secondConstantLabel;
	JSlider secondConstantSlider;

	
	/**
	 * Set to true on every change to the box list, whether a box is added, replaced, undone or
	 * removed by the colored buttons; nothing in this class sets it back to false.
	 */
	boolean boxesChanged = true;
	ArrayList selectionBoxes;
	
	JComboBox vignetteModelCombo;
	
	/**
	 * One thread, so at most one of the panel's tasks or workers runs at a time and later
	 * submissions wait in order; dispose shuts it down and nulls the field.
	 */
	ExecutorService executor = Executors.newSingleThreadExecutor();

	
	
	JTextArea infoArea;
	/**
	 * The info area's text and color, saved in the calculate handler just before the wait message
	 * replaces them.
	 */
	String savedInfoText;
	Color savedForeground;
	/**
	 * Text shown in the info area while a worker runs; built once in the constructor.
	 */
	String waitMessage;

	/**
	 * Result read from the light pollution or vignetting worker when OK is accepted; null after
	 * cancel.
	 */
	Object[] resultData;
	
	/**
	 * Result read from the background or star color worker when OK is accepted; null after cancel.
	 */
	private Object[] taskResult;
	
	/**
	 * Result of the sampling worker, read on OK for the two sampling tasks.
	 */
	private Object[] sampleResult;
	/**
	 * Box bounds in image pixels, one {x1, x2, y1, y2} row per box, built by buildSampledBoxes
	 * when OK ends a sampling task.
	 */
	public int[][] sampledBoxes;
	
	/**
	 * For the sampling tasks, lets OK accept the boxes alone when no sampling worker has been run.
	 */
	private boolean fromSelection;
	/**
	 * When true, each new box replaces the list so only the latest box is kept, and the sample
	 * task then asks for one box of at least 128 pixels.
	 */
	private boolean singleBox;
	LightPollutionModelWorker lightPollutionWorker;
	private CalibrateBackgroundWorker calibrateWorker;
	private CalibrateStarColorsTask starColorWorker;
	private LocalBackgroundWorker sampleWorker;
	
	/**
	 * Passed to the neutralize task that the constructor runs before box selection starts.
	 */
	private boolean forceRecalc;
	/** The stars the star colour calibration found, kept for the next run unless stars must be found again. */
	ArrayList starList;
	boolean recalculateStars = true;
	CalibrationWorker2 vignetteWorker;
	/**
	 * Written by actionPerformed and read by the constructor's polling loop on another thread;
	 * volatile makes the write visible there so the loop ends.
	 */
	private volatile boolean looping;
	/**
	 * Set by cancel; once true, updateStatus returns at once, so no status task is queued after
	 * the cancel notice.
	 */
	private boolean cancelled = false;
	private JSeparator separatorTop;
	private JSeparator separatorMiddle;
	private JSeparator separatorBottom;
	
	
	/**
	 * Scrolls the image view to its bottom-left corner: the vertical bar goes to maximum minus
	 * visible amount, its last reachable value, and the horizontal bar to its minimum. validate
	 * runs first so the bar ranges reflect the current image size; for example maximum 1000 and
	 * visible 300 set the vertical value to 700.
	 */
	public static void resetScrollPosition() {
		AstroPixelProcessor.imageScrollPane.validate();
		int maxScrollHeight = AstroPixelProcessor.imageScrollPane.getVerticalScrollBar().getModel().getMaximum();
		int visibleHeigth = AstroPixelProcessor.imageScrollPane.getVerticalScrollBar().getVisibleAmount();
		AstroPixelProcessor.imageScrollPane.getVerticalScrollBar().setValue(maxScrollHeight - visibleHeigth);
	
		int xpos = AstroPixelProcessor.imageScrollPane.getHorizontalScrollBar().getModel().getMinimum();
		AstroPixelProcessor.imageScrollPane.getHorizontalScrollBar().setValue(xpos);
	}

	/**
	 * Builds the panel, prepares the image, then blocks in the selection loop until OK or cancel
	 * clears looping; it returns early, after clicking cancel, when a check or the preparing task
	 * fails. Because only button events can end the loop, it must be called off the Swing event
	 * thread. boxes, if not null, preloads image-space boxes as {x1, x2, y1, y2} rows.
	 */
	public CalibrationTaskPanel(String sourceName, Object[] imageData, String taskName, int mode, boolean fromSelection, boolean singleBox, boolean forceRecalc, int[][] boxes) {

		this.taskName = taskName;
		this.mode = mode;
		this.fromSelection = fromSelection;
		this.singleBox = singleBox;
		this.forceRecalc = forceRecalc;
		// Per-task settings: light pollution needs 5 boxes, background calibration 4, star color
		// 1, vignetting 8 and the stack sample task 0; most use a 16 pixel minimum and star color
		// 32. Any other task name leaves requiredBoxes and minBoxSize at 0 and stepDescription
		// null.
		if(this.taskName.equals(CalibrationTaskPanel.lightPollutionTask)) {
			this.requiredBoxes = 5;
			this.stepDescription = "Creating light pollution model";
			this.minBoxSize = 16;
		
		} else if(this.taskName.equals(CalibrationTaskPanel.calibrateBackgroundTask)) {
			this.requiredBoxes = 4;
			this.stepDescription = "Calibrating background";
			this.minBoxSize = 16;
			
		} else if(this.taskName.equals(CalibrationTaskPanel.starColorCalibrationTask)) {
			this.requiredBoxes = 1;
			this.stepDescription = "Calibrating star colors";
			this.minBoxSize = 32;
			
		} else if(this.taskName.equals(CalibrationTaskPanel.sampleBackgroundTask)) {
			this.requiredBoxes = 1;
			// In single-box mode the sample task keeps only one box and asks for a larger one, 128
			// by 128 pixels.
			if(!this.singleBox) {
				this.stepDescription = "Sampling background";
				this.minBoxSize = 16;
			} else {
				this.stepDescription = "Create 1 area select box";
				this.minBoxSize = 128;
			}
		} else if(this.taskName.equals(CalibrationTaskPanel.removeVignettingTask)) {
			this.requiredBoxes = 8;
			this.stepDescription = "Removing vignetting";
			this.minBoxSize = 16;
		} else if(this.taskName.equals(CalibrationTaskPanel.stackSampleIlluminationCorrectionTask)) {
			this.requiredBoxes = 0;
			this.stepDescription = "sampling background";
			this.minBoxSize = 16;
		}
		this.tooSmallLine1 = "Area select box is too small,";
		this.tooSmallLine2 = "it needs to be at least " + minBoxSize + "x" + minBoxSize+ " pixels";
		this.sourceName = sourceName;
		
		this.imageData = imageData;
		
		
		// These MainWindow statics are shared with the viewer; a fresh empty list is installed
		// here so boxes from an earlier tool do not carry over, and dispose sets it to null again.
		MainWindow.selectionMode = true;
		
		MainWindow.selectionBoxes = new ArrayList();
		this.boxesChanged = true;
		// Preloaded boxes are added before stillNeededText is built, so the first count shown
		// already includes them.
		if(boxes!=null) {
			addBoxes(boxes);
		}
		
		this.setFont(AstroPixelProcessor.defaultFont);
		int numColumns = 10;
		// Nine rows of ten columns, although the fixed 280 by 200 size set below decides the area
		// it actually takes in the layout.
		infoArea = new JTextArea(9,numColumns);
		
		infoArea.setMargin(margin );
		infoArea.setEditable(false);
		infoArea.setFont(AstroPixelProcessor.defaultFont);
        infoArea.setBackground(Color.DARK_GRAY);
        infoArea.setForeground(CalibrationTaskPanel.lightRed);
		
        Dimension dim = new Dimension(280, 200);
        infoArea.setPreferredSize(dim );
        infoArea.setMaximumSize(dim );
        infoArea.setMinimumSize(dim);
        
        this.boxesNeededText = "Make at least " + requiredBoxes + " area select boxes";   
    	// Example: light pollution with no preloaded boxes shows "5 still needed"; with 2
    	// preloaded it shows "3 still needed".
    	this.stillNeededText = (requiredBoxes - MainWindow.selectionBoxes.size()) + " still needed";
		infoArea.append(System.lineSeparator());
		infoArea.append(stepDescription);
		infoArea.append(System.lineSeparator() + System.lineSeparator());
		infoArea.append(this.boxesNeededText);
		infoArea.append(System.lineSeparator() + System.lineSeparator());
		infoArea.append(this.stillNeededText);
		infoArea.append(System.lineSeparator() + System.lineSeparator());
		infoArea.append("");
		infoArea.append(System.lineSeparator() + System.lineSeparator() + System.lineSeparator());
		// Kept as a field so each calculate can swap the info area text to it.
		this.waitMessage = System.lineSeparator() + "PLEASE WAIT... " + System.lineSeparator() + System.lineSeparator() + "calculation in progress..." + System.lineSeparator() + System.lineSeparator() + "Click on cancel to abort." + System.lineSeparator() + System.lineSeparator()  ;
		// Range 0 to 100, matching the progress values the workers report through propertyChange.
		progressBar = new JProgressBar(0,100);
		progressBar.setValue(0);
		progressBar.setStringPainted(true);
		progressBar.setIndeterminate(false);
		progressBar.setFont(AstroPixelProcessor.defaultFont);
		
        okButton = new JButton("OK & SAVE");
        okButton.setActionCommand("Ok");
        okButton.addActionListener(this);
        okButton.setFont(AstroPixelProcessor.defaultFont);
        okButton.setForeground(new Color(25,100,25));
     
		calculateButton = new JButton("(RE)-CALCULATE");
		calculateButton.setActionCommand("calculate");
		calculateButton.addActionListener(this);
		calculateButton.setFont(AstroPixelProcessor.defaultFont);
		calculateButton.setForeground(Color.BLUE);
		
		this.separatorTop = new JSeparator(JSeparator.HORIZONTAL);
		separatorTop.setBackground(Color.BLACK);
		separatorTop.setForeground(new Color(102,255,255));
		
		this.separatorMiddle = new JSeparator(JSeparator.HORIZONTAL);
		separatorMiddle.setBackground(Color.BLACK);
		separatorMiddle.setForeground(new Color(102,255,255));
		
		this.separatorBottom = new JSeparator(JSeparator.HORIZONTAL);
		separatorBottom.setBackground(Color.BLACK);
		separatorBottom.setForeground(new Color(102,255,255));
        
		
		// Both model tasks get the yellow and red removal buttons and the show-model toggle; the
		// remaining controls differ per task.
		if(this.taskName.equals(lightPollutionTask)|this.taskName.equals(removeVignettingTask)) {
			
			this.removeYellowButton = new JButton("REMOVE YELLOW");
			// These command strings are what actionPerformed dispatches on: yellow drops boxes
			// whose slot 8 is above 1, red those above 2.
			removeYellowButton.setActionCommand("RemoveOneSigma");
			removeYellowButton.addActionListener(this);
			removeYellowButton.setFont(AstroPixelProcessor.defaultFont);
			removeYellowButton.setForeground(Color.BLACK);
			removeYellowButton.setBackground(Color.YELLOW);
			
			this.removeRedButton = new JButton("REMOVE RED");
			removeRedButton.setActionCommand("RemoveTwoSigma");
			removeRedButton.addActionListener(this);
			removeRedButton.setFont(AstroPixelProcessor.defaultFont);
			removeRedButton.setForeground(Color.BLACK);
			removeRedButton.setBackground(Color.RED);
			
			if(taskName.equals(lightPollutionTask)) {
				// Slider runs 1 to 16 starting at 1, and the label shows that start value.
				int initialZoomLevel = 1;
				this.flexibilityLabel = new JLabel("FLEXIBILITY : " + AstroPixelProcessor.integerFormat.format(initialZoomLevel));
				this.flexibilitySlider = new JSlider(1, 16, initialZoomLevel);
			    flexibilitySlider.addChangeListener(new FlexibilitySliderListener(this));
			    flexibilityLabel.setFont(AstroPixelProcessor.defaultFont);
			    flexibilityLabel.setForeground(new Color(102,255,255));
			} else if(taskName.equals(removeVignettingTask)) {
				// The selected index plus one becomes the model mode passed to the vignetting
				// worker, so the first entry gives mode 1.
				this.vignetteModelCombo = new JComboBox(VignetteModels.modelNames);
				vignetteModelCombo.setFont(AstroPixelProcessor.defaultFont);
				vignetteModelCombo.setToolTipText("select the appropriate model");
				vignetteModelCombo.setSelectedIndex(0);
				this.artificialFlatCheckBox = new JCheckBox("CREATE ARTIFICIAL FLAT");
				artificialFlatCheckBox.setFont(AstroPixelProcessor.defaultFont);
				artificialFlatCheckBox.setForeground(new Color(102,255,255));
			}
		
		
			this.showModelToggle = new JToggleButton("SHOW MODEL");
			this.showModelToggle.setFont(AstroPixelProcessor.defaultFont);
			this.showModelToggle.setForeground(new Color(25,100,25));
			this.showModelToggle.setBackground(Color.WHITE);
			// The listener is attached before setSelected(true), so it also receives the initial
			// selection change.
			this.showModelToggle.addItemListener(new ModelSelectionListener(this));
			this.showModelToggle.setSelected(true);
		}
		if(this.taskName.equals(CalibrationTaskPanel.starColorCalibrationTask)) {
			
			this.calibrationModeLabel = new JLabel("CALIBRATION MODE");
			this.calibrationModeLabel.setFont(AstroPixelProcessor.defaultFont);
			calibrationModeLabel.setForeground(new Color(102,255,255));
			
			this.calibrationModeCombo = new JComboBox(StarColorModes.modeNames);
			calibrationModeCombo.setSelectedIndex(2);
			calibrationModeCombo.setFont(AstroPixelProcessor.defaultFont);
			calibrationModeCombo.addActionListener(new ModeSelectionActionListener(this));
			
			this.kappaLabel = new JLabel("STAR REJECTION KAPPA: " + AstroPixelProcessor.decimalFormat.format(2D));
			kappaLabel.setFont(AstroPixelProcessor.defaultFont);;
			kappaLabel.setForeground(new Color(204,255,255));
			
			// Slider values are hundredths: 25..800 stands for 0.25..8.00, and the start value 200
			// gives the 2.00 the label shows; calculate divides by 100 the same way.
			this.kappaSlider = new JSlider(25,800,200);
			kappaSlider.addChangeListener(new KappaSliderListener(this));
			
			this.magentaGreenLabel = new JLabel("MAGENTA - GREEN: " +  AstroPixelProcessor.decimalFormat.format(0D));
			magentaGreenLabel.setFont(AstroPixelProcessor.defaultFont);;
			magentaGreenLabel.setForeground(new Color(204,255,255));
			
			// Range -100..100, read as -1.00..1.00 by calculate.
			this.magentaGreenSlider = new JSlider(-100,100,0);
			magentaGreenSlider.addChangeListener(new MagentaGreenSliderListener(this));
			
			this.blueRedLabel = new JLabel("BLUE - RED: " + AstroPixelProcessor.decimalFormat.format(0D));
			blueRedLabel.setFont(AstroPixelProcessor.defaultFont);;
			blueRedLabel.setForeground(new Color(204,255,255));
			
			this.blueRedSlider = new JSlider(-100,100,0);
			blueRedSlider.addChangeListener(new BlueRedChangeListener(this));
			
			this.bgVersusGrLabel = new JLabel("B-G versus G-R");
			this.bgVersusGrLabel.setFont(AstroPixelProcessor.defaultFont);
			bgVersusGrLabel.setForeground(new Color(102,255,255));
			
			this.slopeLabel = new JLabel("SLOPE: " + AstroPixelProcessor.decimalFormat.format(1D));
			slopeLabel.setFont(AstroPixelProcessor.defaultFont);;
			slopeLabel.setForeground(new Color(204,255,255));
			// 0..200 starting at 100 means a slope of 0.00..2.00 starting at 1.00.
			this.slopeSlider = new JSlider(0,200,100);
			slopeSlider.addChangeListener(new SlopeChangeListener(this));
			
			this.constantLabel = new JLabel("MAGENTA - GREEN: CONSTANT: " + AstroPixelProcessor.decimalFormat.format(0L));
			constantLabel.setFont(AstroPixelProcessor.defaultFont);;
			constantLabel.setForeground(new Color(204,255,255));
			this.constantSlider = new JSlider(-100,100,0);
			constantSlider.addChangeListener(new StarColorSliderListener(this));
			
			
			
			this.brVersusGrLabel = new JLabel("B-R versus G-R");
			this.brVersusGrLabel.setFont(AstroPixelProcessor.defaultFont);
			brVersusGrLabel.setForeground(new Color(102,255,255));
			this.secondSlopeLabel = new JLabel("SLOPE: " + AstroPixelProcessor.decimalFormat.format(2D));
			secondSlopeLabel.setFont(AstroPixelProcessor.defaultFont);;
			secondSlopeLabel.setForeground(new Color(204,255,255));
			// 100..300 starting at 200 means a second slope of 1.00..3.00 starting at 2.00.
			this.secondSlopeSlider = new JSlider(100,300,200);
			secondSlopeSlider.addChangeListener(new SecondSlopeChangeListener(this));
			this.secondConstantLabel = new JLabel("MAGENTA - GREEN: CONSTANT: " + AstroPixelProcessor.decimalFormat.format(0L));
			secondConstantLabel.setFont(AstroPixelProcessor.defaultFont);;
			secondConstantLabel.setForeground(new Color(204,255,255));
			this.secondConstantSlider = new JSlider(-100,100,0);
			secondConstantSlider.addChangeListener(new SecondConstantChangeListener(this));
			
			// Starting enable states: magenta-green disabled, both line-fit pairs enabled; these
			// are what the panel shows before the mode combo's listener acts on any change.
			magentaGreenLabel.setEnabled(false);
			magentaGreenSlider.setEnabled(false);
			bgVersusGrLabel.setEnabled(true);
			brVersusGrLabel.setEnabled(true);
			slopeLabel.setEnabled(true);
			slopeSlider.setEnabled(true);
			constantLabel.setEnabled(true);
			constantSlider.setEnabled(true);
			secondSlopeLabel.setEnabled(true);
			secondSlopeSlider.setEnabled(true);
			secondConstantLabel.setEnabled(true);
			secondConstantSlider.setEnabled(true);
		}
		
		// Cancel and undo are created for every task; cancel is also clicked from code by the
		// constructor to abort after a failed check.
		this.cancelButton = new JButton("CANCEL");
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);
		cancelButton.setFont(AstroPixelProcessor.defaultFont);
		cancelButton.setForeground(new Color(100,66,33));
		
		this.undoButton = new JButton("UNDO AREA SELECTBOX");
		undoButton.setActionCommand("undoCrop");
		undoButton.addActionListener(this);
		undoButton.setFont(AstroPixelProcessor.defaultFont);
		undoButton.setForeground(Color.BLACK);
        
		setBackground(Color.BLACK);

		// Every layout below is one 210 pixel column between two 10 pixel gutters; each rowHeights
		// entry is a row, components sit on chosen rows, and the short rows left empty act as
		// spacers.
		GridBagLayout gridBag = new GridBagLayout();
		setLayout(gridBag);
		GridBagConstraints gridCons = new GridBagConstraints();

		// Rows 2 and 5 stay empty as spacing; the flexibility label and slider take rows 3 and 4,
		// above the undo and removal buttons.
		if(this.taskName.equals(CalibrationTaskPanel.lightPollutionTask)) {
			gridBag.columnWidths = new int[]{10, 210, 10};
	        gridBag.columnWeights = new double[] {0, 0, 0}; 
	        gridBag.rowHeights = new int[] {10, 180, 20, 30, 20, 20, 50, 50, 50, 10 , 50, 10, 30, 50, 10, 50, 50, 10};
			gridBag.rowWeights = new double[] {0, 0, 0, 0, 0, 0 ,0,0,0,0,0,0,0,0,0,0,0,0};
	        
			gridCons.gridx = 1;
			gridCons.gridy = 1;
			gridCons.gridwidth = 1;
			gridCons.fill = GridBagConstraints.BOTH;
			gridCons.insets = CalibrationTaskPanel.margin;
	        
			this.add(this.infoArea, gridCons);
			// A new constraints object is made for each component; GridBagLayout copies the
			// constraints on add, so dropping or reusing the object afterwards does not move the
			// placed component.
			gridCons = null;
	
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 3;
			gridCons.gridwidth = 1;
			gridCons.fill = GridBagConstraints.VERTICAL;
			gridCons.anchor = GridBagConstraints.CENTER;
			this.add(this.flexibilityLabel,gridCons);
			gridCons = null;
	
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 4;
			gridCons.gridwidth = 1;
			gridCons.fill = GridBagConstraints.VERTICAL;
			gridCons.anchor = GridBagConstraints.CENTER;
			this.add(this.flexibilitySlider,gridCons);
			gridCons = null;
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 6;
			gridCons.gridwidth = 1;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.fill = GridBagConstraints.BOTH;
	        
			this.add(this.undoButton,gridCons);
			gridCons = null;
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 7;
			gridCons.fill = GridBagConstraints.BOTH;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.gridwidth = 1;
			this.add(this.removeYellowButton,gridCons);
			gridCons = null;
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 8;
			gridCons.fill = GridBagConstraints.BOTH;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.gridwidth = 1;
			this.add(this.removeRedButton,gridCons);
			gridCons = null;
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 9;
			gridCons.fill = GridBagConstraints.BOTH;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.gridwidth = 1;
			this.add(this.separatorTop, gridCons);
			gridCons = null;
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 10;
			gridCons.gridwidth = 1;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.fill = GridBagConstraints.BOTH;
			this.add(showModelToggle,gridCons);
			gridCons = null;
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 11;
			gridCons.fill = GridBagConstraints.BOTH;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.gridwidth = 1;
			this.add(this.separatorMiddle, gridCons);
			gridCons = null;
			
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 12;
			gridCons.gridwidth = 1;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.fill = GridBagConstraints.BOTH;
			this.add(this.progressBar,gridCons);
			gridCons = null;
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 13;
			gridCons.gridwidth = 1;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.fill = GridBagConstraints.BOTH;
			this.add(this.calculateButton,gridCons);
			gridCons = null;
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 14;
			gridCons.fill = GridBagConstraints.BOTH;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.gridwidth = 1;
			this.add(this.separatorBottom, gridCons);
			gridCons = null;
			
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 15;
			gridCons.fill = GridBagConstraints.BOTH;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.gridwidth = 1;
			this.add(this.okButton,gridCons);
			gridCons = null;
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 16;
			gridCons.fill = GridBagConstraints.BOTH;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.gridwidth = 1;
			this.add(this.cancelButton,gridCons);
			gridCons = null;
			
			// Puts the scroll pane holding the image into the viewer container and selects tab 1,
			// the same steps attachToView repeats.
			AstroPixelProcessor.viewerContainer.removeAll();
			AstroPixelProcessor.viewerContainer.add(AstroPixelProcessor.imageScrollPane, "Center");
			AstroPixelProcessor.tabbedPane.setSelectedIndex(1);
			
		} else if(this.taskName.equals(CalibrationTaskPanel.removeVignettingTask)) {
			gridBag.columnWidths = new int[]{10, 210, 10};
	        gridBag.columnWeights = new double[] {0, 0, 0}; 
	        // Vignetting uses one spacer row fewer than light pollution: check box, model combo
	        // and buttons follow row 2 directly.
	        gridBag.rowHeights = new int[] {10, 180, 10, 30, 50, 50, 50, 50, 10 , 50, 10, 30, 50, 10, 50, 50, 10};
			gridBag.rowWeights = new double[] {0, 0, 0, 0, 0,  0 ,0,0,0,0,0,0,0,0,0,0,0};
	        
			gridCons.gridx = 1;
			gridCons.gridy = 1;
			gridCons.gridwidth = 1;
			gridCons.fill = GridBagConstraints.BOTH;
			gridCons.insets = CalibrationTaskPanel.margin;
	        
			this.add(this.infoArea, gridCons);
			gridCons = null;
	
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridwidth = 1;
			gridCons.fill = GridBagConstraints.VERTICAL;
			gridCons.gridy = 3;
			gridCons.anchor = GridBagConstraints.CENTER;
			gridCons.insets = CalibrationTaskPanel.margin;
			this.add(this.artificialFlatCheckBox,gridCons);
			gridCons = null;
	
			gridCons = new GridBagConstraints();	
			gridCons.gridx = 1;
			gridCons.gridy = 4;
			gridCons.fill = GridBagConstraints.BOTH;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.gridwidth = 1;
			this.add(this.vignetteModelCombo, gridCons);
			gridCons = null;
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 5;
			gridCons.gridwidth = 1;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.fill = GridBagConstraints.BOTH;
	        
			this.add(this.undoButton,gridCons);
			gridCons = null;
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 6;
			gridCons.fill = GridBagConstraints.BOTH;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.gridwidth = 1;
			this.add(this.removeYellowButton,gridCons);
			gridCons = null;
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 7;
			gridCons.fill = GridBagConstraints.BOTH;
			gridCons.gridwidth = 1;
			gridCons.insets = CalibrationTaskPanel.margin;
			this.add(this.removeRedButton,gridCons);
			gridCons = null;
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 8;
			gridCons.fill = GridBagConstraints.BOTH;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.gridwidth = 1;
			this.add(this.separatorTop, gridCons);
			gridCons = null;
			
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 9;
			gridCons.gridwidth = 1;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.fill = GridBagConstraints.BOTH;
			this.add(this.showModelToggle,gridCons);
			gridCons = null;
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 10;
			gridCons.fill = GridBagConstraints.BOTH;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.gridwidth = 1;
			this.add(this.separatorMiddle, gridCons);
			gridCons = null;
			
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 11;
			gridCons.gridwidth = 1;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.fill = GridBagConstraints.BOTH;
			this.add(this.progressBar,gridCons);
			gridCons = null;
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 12;
			gridCons.gridwidth = 1;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.fill = GridBagConstraints.BOTH;
			this.add(this.calculateButton,gridCons);
			gridCons = null;
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 13;
			gridCons.fill = GridBagConstraints.BOTH;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.gridwidth = 1;
			this.add(this.separatorBottom, gridCons);
			gridCons = null;
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 14;
			gridCons.fill = GridBagConstraints.BOTH;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.gridwidth = 1;
			this.add(this.okButton,gridCons);
			gridCons = null;
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 15;
			gridCons.fill = GridBagConstraints.BOTH;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.gridwidth = 1;
			this.add(this.cancelButton,gridCons);
			gridCons = null;
			
			AstroPixelProcessor.viewerContainer.removeAll();
			AstroPixelProcessor.viewerContainer.add(AstroPixelProcessor.imageScrollPane, "Center");
			AstroPixelProcessor.tabbedPane.setSelectedIndex(1);
			
		} else if(this.taskName.equals(CalibrationTaskPanel.calibrateBackgroundTask) |
				this.taskName.equals(CalibrationTaskPanel.sampleBackgroundTask) |
				this.taskName.equals(CalibrationTaskPanel.stackSampleIlluminationCorrectionTask)) {
			gridBag.columnWidths = new int[]{10, 210, 10};
			gridBag.columnWeights = new double[] {0, 0, 0}; 
			// The three background-style tasks share this shorter 11-row layout with no model
			// controls.
			gridBag.rowHeights = new int[] {10, 180, 10, 50, 10, 30, 50, 10 , 50, 50, 10};
			gridBag.rowWeights = new double[] {0, 0, 0, 0, 0,  0 ,0,0,0,0,0,};
				
			gridCons.gridx = 1;
			gridCons.gridy = 1;
			gridCons.gridwidth = 1;
			gridCons.fill = GridBagConstraints.BOTH;
			gridCons.insets = CalibrationTaskPanel.margin;
				

			this.add(this.infoArea, gridCons);
			gridCons = null;

			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 3;
			gridCons.gridwidth = 1;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.fill = GridBagConstraints.BOTH;
				

			this.add(this.undoButton,gridCons);
			gridCons = null;
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 4;
			gridCons.fill = GridBagConstraints.BOTH;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.gridwidth = 1;
			this.add(this.separatorTop, gridCons);
			gridCons = null;
			
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 5;
			gridCons.gridwidth = 1;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.fill = GridBagConstraints.BOTH;
			this.add(this.progressBar,gridCons);
			gridCons = null;
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 6;
			gridCons.gridwidth = 1;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.fill = GridBagConstraints.BOTH;
			this.add(this.calculateButton,gridCons);
			gridCons = null;
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 7;
			gridCons.fill = GridBagConstraints.BOTH;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.gridwidth = 1;
			this.add(this.separatorMiddle, gridCons);
			gridCons = null;
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 8;
			gridCons.fill = GridBagConstraints.BOTH;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.gridwidth = 1;
			this.add(this.okButton,gridCons);
			gridCons = null;
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 9;
			gridCons.fill = GridBagConstraints.BOTH;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.gridwidth = 1;
			this.add(this.cancelButton,gridCons);
			gridCons = null;
			
			AstroPixelProcessor.viewerContainer.removeAll();
			AstroPixelProcessor.viewerContainer.add(AstroPixelProcessor.imageScrollPane, "Center");
			AstroPixelProcessor.tabbedPane.setSelectedIndex(1);
			
		} else if(this.taskName.equals(CalibrationTaskPanel.starColorCalibrationTask)) {
			gridBag.columnWidths = new int[]{10, 210, 10};
	        gridBag.columnWeights = new double[] {0, 0, 0}; 
	        // Star color uses 28 rows so each slider can sit directly above its label.
	        gridBag.rowHeights = new int[] {10, 180, 20, 50, 20, 30, 20, 30 , 20, 30, 30, 20, 30, 20, 30, 30, 20, 30, 20, 30, 50, 10, 30, 50, 10, 50, 50, 10}; 
			gridBag.rowWeights = new double[] {0, 0, 0, 0, 0,  0 ,0,0,0,0,0,0,0,0,0 ,0,0,0,0,0,0,0,0,0,0,0,0,0};
	        
			gridCons.gridx = 1;
			gridCons.gridy = 1;
			gridCons.gridwidth = 1;
			gridCons.fill = GridBagConstraints.BOTH;
			gridCons.insets = CalibrationTaskPanel.margin;
	        
			this.add(this.infoArea, gridCons);
			gridCons = null;
	
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 2;
			gridCons.gridwidth = 1;
			gridCons.anchor = GridBagConstraints.CENTER;
			gridCons.insets = CalibrationTaskPanel.margin;
			this.add(this.calibrationModeLabel,gridCons);
			gridCons = null;
	
			gridCons = new GridBagConstraints();	
			gridCons.gridx = 1;
			gridCons.gridy = 3;
			gridCons.gridwidth = 1;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.fill = GridBagConstraints.BOTH;
			this.add(this.calibrationModeCombo, gridCons);
			gridCons = null;
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 4;
			gridCons.gridwidth = 1;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.fill = GridBagConstraints.BOTH;
			this.add(this.kappaSlider, gridCons);
			gridCons = null;
			
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 5;
			gridCons.gridwidth = 1;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.anchor = GridBagConstraints.CENTER;
			this.add(this.kappaLabel,gridCons);
			gridCons = null;
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 6;
			gridCons.gridwidth = 1;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.fill = GridBagConstraints.BOTH;
			this.add(this.magentaGreenSlider, gridCons);
			gridCons = null;
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 7;
			gridCons.gridwidth = 1;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.anchor = GridBagConstraints.CENTER;
			this.add(this.magentaGreenLabel,gridCons);
			gridCons = null;
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 8;
			gridCons.gridwidth = 1;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.fill = GridBagConstraints.BOTH;
			this.add(this.blueRedSlider, gridCons);
			gridCons = null;
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 9;
			gridCons.gridwidth = 1;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.anchor = GridBagConstraints.CENTER;
			this.add(this.blueRedLabel,gridCons);
			gridCons = null;
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 10;
			gridCons.gridwidth = 1;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.fill = GridBagConstraints.CENTER;
			this.add(this.bgVersusGrLabel,gridCons);
			gridCons = null;
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 11;
			gridCons.gridwidth = 1;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.fill = GridBagConstraints.BOTH;
			this.add(this.slopeSlider, gridCons);
			gridCons = null;
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 12;
			gridCons.gridwidth = 1;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.anchor = GridBagConstraints.CENTER;
			this.add(this.slopeLabel,gridCons);
			gridCons = null;
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 13;
			gridCons.gridwidth = 1;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.fill = GridBagConstraints.BOTH;
			this.add(this.constantSlider, gridCons);
			gridCons = null;
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 14;
			gridCons.gridwidth = 1;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.anchor = GridBagConstraints.CENTER;
			this.add(this.constantLabel,gridCons);
			gridCons = null;
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 15;
			gridCons.gridwidth = 1;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.fill = GridBagConstraints.CENTER;
			this.add(this.brVersusGrLabel,gridCons);
			gridCons = null;
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 16;
			gridCons.gridwidth = 1;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.fill = GridBagConstraints.BOTH;
			this.add(this.secondSlopeSlider, gridCons);
			gridCons = null;
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 17;
			gridCons.gridwidth = 1;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.anchor = GridBagConstraints.CENTER;
			this.add(this.secondSlopeLabel,gridCons);
			gridCons = null;
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 18;
			gridCons.gridwidth = 1;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.fill = GridBagConstraints.BOTH;
			this.add(this.secondConstantSlider, gridCons);
			gridCons = null;
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 19;
			gridCons.gridwidth = 1;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.anchor = GridBagConstraints.CENTER;
			this.add(this.secondConstantLabel,gridCons);
			gridCons = null;
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 20;
			gridCons.gridwidth = 1;
			gridCons.insets = new Insets(5,5,5,5);
			gridCons.fill = GridBagConstraints.BOTH;
	        
			this.add(this.undoButton,gridCons);
			gridCons = null;
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 21;
			gridCons.fill = GridBagConstraints.BOTH;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.gridwidth = 1;
			this.add(this.separatorTop, gridCons);
			gridCons = null;
			
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 22;
			gridCons.gridwidth = 1;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.fill = GridBagConstraints.BOTH;
			this.add(this.progressBar,gridCons);
			gridCons = null;
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 23;
			gridCons.gridwidth = 1;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.fill = GridBagConstraints.BOTH;
			this.add(this.calculateButton,gridCons);
			gridCons = null;
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 24;
			gridCons.fill = GridBagConstraints.BOTH;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.gridwidth = 1;
			this.add(this.separatorMiddle, gridCons);
			gridCons = null;
			
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 25;
			gridCons.fill = GridBagConstraints.BOTH;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.gridwidth = 1;
			this.add(this.okButton,gridCons);
			gridCons = null;
			
			gridCons = new GridBagConstraints();
			gridCons.gridx = 1;
			gridCons.gridy = 26;
			gridCons.fill = GridBagConstraints.BOTH;
			gridCons.insets = CalibrationTaskPanel.margin;
			gridCons.gridwidth = 1;
			this.add(this.cancelButton,gridCons);
			gridCons = null;
		}
		// Runs later on the event thread; the constructor itself goes on to check the data, wait
		// for the preparing task and loop.
		SwingUtilities.invokeLater(new PanelSetupTask(this));
     
		// Background-style tasks run the neutralize task first; star color instead checks its
		// background values and runs the clone task.
		if(this.taskName.equals(CalibrationTaskPanel.lightPollutionTask) |
		   this.taskName.equals(CalibrationTaskPanel.removeVignettingTask) |
		   this.taskName.equals(CalibrationTaskPanel.calibrateBackgroundTask) |
		   this.taskName.equals(CalibrationTaskPanel.sampleBackgroundTask) |
		   this.taskName.equals(CalibrationTaskPanel.stackSampleIlluminationCorrectionTask)) {
	
			if(this.taskName.equals(CalibrationTaskPanel.calibrateBackgroundTask)) {
				// A non-null slot 30 is taken as a sign of an earlier background calibration, and
				// the user is asked whether to redo it.
				if(this.imageData[30] != null) {
					JTextArea textArea1 = new JTextArea();
					textArea1.setEditable(false);
					textArea1.setFont(AstroPixelProcessor.defaultFont);;
			        textArea1.setBackground(Color.DARK_GRAY);
			        textArea1.setForeground(new Color(204,255,255));
			        
			        textArea1.append(System.lineSeparator());
			        textArea1.append("The image data is already Background Calibrated...");
			        textArea1.append(System.lineSeparator() + System.lineSeparator());
			        textArea1.append("The \"remove light pollution\" tool might have done it already,");
			        textArea1.append(System.lineSeparator());
			        textArea1.append("or... you are running this tool again on a previously calibrated result.");
			        textArea1.append(System.lineSeparator() + System.lineSeparator());
			        textArea1.append("Do you still want to perform Background Calibration on this data?");
			        
			        // Only an explicit No aborts; closing the dialog returns neither Yes nor No,
			        // so the task goes on as with Yes.
			        int choice =  JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, textArea1,"Image data is already background calibrated!",JOptionPane.YES_NO_OPTION,  JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.dialogIcon);
					if(choice ==  JOptionPane.YES_OPTION) {
						//continue with the calibration
					} else if(choice ==  JOptionPane.NO_OPTION) {
						this.cancelButton.doClick();
						return;
					}
				}
			} 
			// Prepares the image on the panel's own executor, then waits for that task with get so
			// box selection starts only on prepared data; an interruption or cancellation clicks
			// cancel, and a failure shows the module error dialog before clicking cancel.
			NeutralizeAndSendToViewerTask task = new NeutralizeAndSendToViewerTask(this, this.imageData, this.forceRecalc);
			this.executor.submit(task);
			// Queued before the wait, so it can run on the event thread while this thread is
			// blocked in get.
			SwingUtilities.invokeLater(new ForwardBackgroundTask(this));
			try {
				task.get();
			} catch (InterruptedException e) {
				this.cancelButton.doClick();
				return;
			} catch (ExecutionException e) {
				ModuleErrorDialog.showModuleError(e, new String("NeutralizeBackgroundOfImageAndSendToViewerTask"));
				this.cancelButton.doClick();
				return;
			} catch (CancellationException e) {
				this.cancelButton.doClick();
				return;
			}
       
		} else if(this.taskName.equals(CalibrationTaskPanel.starColorCalibrationTask)) {
			// Star color needs background values from an earlier background calibration in slot
			// 30, and they must be a three-element array; otherwise the user is told why and the
			// task is cancelled.
			if(this.imageData[30] != null) {
					//the background values must have 3 channels (RGB data)
					if(((double[]) this.imageData[30]).length!= 3) {
						JTextArea textArea1 = new JTextArea();
						textArea1.setEditable(false);
						textArea1.setFont(AstroPixelProcessor.defaultFont);;
				        textArea1.setBackground(Color.DARK_GRAY);
				        textArea1.setForeground(new Color(204,255,255));
				        
				        textArea1.append(System.lineSeparator());
				        textArea1.append("This is not RGB data,");
				        textArea1.append(System.lineSeparator() + System.lineSeparator());
				        textArea1.append("so this task can't be executed");
				        textArea1.append(System.lineSeparator() + System.lineSeparator());
				        
				        JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, textArea1,"NO RGB data",  JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.dialogIcon);
				        this.cancelButton.doClick();
						return;
					}
			} else {
				// No background values at all: the user is sent to the background calibration tool
				// and the task is cancelled.
				JTextArea textArea1 = new JTextArea();
				textArea1.setEditable(false);
				textArea1.setFont(AstroPixelProcessor.defaultFont);;
		        textArea1.setBackground(Color.DARK_GRAY);
		        textArea1.setForeground(new Color(204,255,255));
		        
		        textArea1.append(System.lineSeparator());
		        textArea1.append("Please execute the \"calibrate background\" tool first");
		        textArea1.append(System.lineSeparator() + System.lineSeparator());
		        textArea1.append("The \"calibrate background\" tool will calculate accurate background values");
		        textArea1.append(System.lineSeparator());
		        textArea1.append("and these are needed for an accurate star color calibration");
		        textArea1.append(System.lineSeparator() + System.lineSeparator());
		        
		        JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, textArea1,"First perfrom background calibration",  JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.dialogIcon);
		        this.cancelButton.doClick();
		        return;
			}
		 
			// Unlike the background tasks, the clone task runs on the application's shared primary
			// executor rather than this panel's, with the same wait and failure handling.
			CloneAndSendToViewerTask task = new CloneAndSendToViewerTask(this, this.imageData);
			AstroPixelProcessor.primaryExecutor.submit(task);
			SwingUtilities.invokeLater(new CloneAndForwardTask(this));
			
			try {
				task.get();
			
			} catch (InterruptedException e) {
				this.cancelButton.doClick();
				return;
			} catch (ExecutionException e) {
				ModuleErrorDialog.showModuleError(e, new String("MakeCloneOfImageAndSendToViewerTask"));
				this.cancelButton.doClick();
				return;
			} catch (CancellationException e) {
				this.cancelButton.doClick();
				return;
			}
		} 
		
		
		// From here the viewer is switched into selection mode; which of the three viewers is used
		// follows the OpenGL availability, active and detached flags, and the same test recurs at
		// every redraw below.
		MainWindow.toolActive = true;
		if(AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) {
			if(AstroPixelProcessor.imageViewerDetached) {
				MainWindow.imageViewerCanvas.prepareForSelection();
			} else {
				MainWindow.imageCanvas.prepareForSelection();
			}
		} else {
			MainWindow.imagePanel.prepareForSelection();
		}
		
		if(this.taskName.equals(CalibrationTaskPanel.lightPollutionTask) |
				this.taskName.equals(CalibrationTaskPanel.removeVignettingTask) |
				this.taskName.equals(CalibrationTaskPanel.calibrateBackgroundTask) | 
				this.taskName.equals(CalibrationTaskPanel.sampleBackgroundTask) |
				this.taskName.equals(CalibrationTaskPanel.stackSampleIlluminationCorrectionTask)) {
			// Starts the selector matching the task: background boxes for the five
			// background-style tasks, star regions for star color.
			SwingUtilities.invokeLater(new StartBackgroundSelectorTask(this));
		} else if(this.taskName.equals(CalibrationTaskPanel.starColorCalibrationTask)) {
			SwingUtilities.invokeLater(new StartStarRegionSelectorTask(this));
		}
				
		// numBands comes from the raster of the image in slot 1; the image size is published to
		// MainWindow for the length of the loop and reset to 0 after it.
		this.numBands = ((BufferedImage) this.imageData[1]).getRaster().getNumBands();
		MainWindow.imageWidth = ((BufferedImage) this.imageData[1]).getWidth();
		MainWindow.imageHeight = ((BufferedImage) this.imageData[1]).getHeight();
		if(AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) {
			if(AstroPixelProcessor.imageViewerDetached) {
				// Each viewer's own listeners are removed and added back so exactly one
				// registration exists even if one was already present, since AWT keeps duplicate
				// registrations; the selection listener is then added alongside so both see mouse
				// events.
				MainWindow.imageViewerCanvas.removeMouseListener(MainWindow.imageViewerCanvas);
				MainWindow.imageViewerCanvas.removeMouseMotionListener(MainWindow.imageViewerCanvas);
				MainWindow.imageViewerCanvas.removeMouseWheelListener(MainWindow.imageViewerCanvas);

				MainWindow.imageViewerCanvas.addMouseListener(MainWindow.imageViewerCanvas);
				MainWindow.imageViewerCanvas.addMouseMotionListener(MainWindow.imageViewerCanvas);
				MainWindow.imageViewerCanvas.addMouseWheelListener(MainWindow.imageViewerCanvas);
				
				// Enabled here and disabled after the loop, bracketing the time the selection
				// listener is attached.
				ImageMouseHandler.enable();
				MainWindow.imageViewerCanvas.addMouseListener(MainWindow.selectionListener);
				MainWindow.imageViewerCanvas.addMouseMotionListener(MainWindow.selectionListener);
				MainWindow.imageViewerCanvas.display();
			} else {
				MainWindow.imageCanvas.removeMouseListener(MainWindow.imageCanvas);
				MainWindow.imageCanvas.removeMouseMotionListener(MainWindow.imageCanvas);
				MainWindow.imageCanvas.removeMouseWheelListener(MainWindow.imageCanvas);
				
				
				MainWindow.imageCanvas.addMouseListener(MainWindow.imageCanvas);
				MainWindow.imageCanvas.addMouseMotionListener(MainWindow.imageCanvas);
				MainWindow.imageCanvas.addMouseWheelListener(MainWindow.imageCanvas);
				ImageMouseHandler.enable();
				MainWindow.imageCanvas.addMouseListener(MainWindow.selectionListener);
				MainWindow.imageCanvas.addMouseMotionListener(MainWindow.selectionListener);
				MainWindow.imageCanvas.display();
			}
		} else {
			MainWindow.imagePanel.removeMouseListener(MainWindow.imagePanel);
			MainWindow.imagePanel.removeMouseMotionListener(MainWindow.imagePanel);
			MainWindow.imagePanel.removeMouseWheelListener(MainWindow.imagePanel);
			
			
			MainWindow.imagePanel.addMouseListener(MainWindow.imagePanel);
			MainWindow.imagePanel.addMouseMotionListener(MainWindow.imagePanel);
			MainWindow.imagePanel.addMouseWheelListener(MainWindow.imagePanel);
			ImageMouseHandler.enable();
			MainWindow.imagePanel.addMouseListener(MainWindow.selectionListener);
			MainWindow.imagePanel.addMouseMotionListener(MainWindow.selectionListener);
			MainWindow.imagePanel.repaint();
		}
       
		// Set just before the loop; a cancel clicked during the earlier checks returns before
		// reaching here, so the loop never starts.
		this.looping = true;
	       
		// With preloaded boxes the status is shown at once; otherwise the initial text built above
		// stays until the first event.
		if(boxes!=null) {
			if(MainWindow.selectionBoxes.size()>=this.requiredBoxes) {
				this.updateStatus(false, false);
			} else {
				this.updateStatus(true, false);
			}
		} 
		// handle the area select boxes drawn on the viewer until OK or cancel ends the loop
		while(this.looping) {	
			// The flag is cleared before waiting, so only an event that arrives after this point,
			// or the end of looping, wakes the loop. Polling runs every 5 ms, and an interrupt is
			// ignored so polling simply continues.
			MainWindow.selectionListener.eventReceived = false;
			while(!MainWindow.selectionListener.eventReceived && this.looping) {
				try {
					Thread.sleep(5L);
				} catch (InterruptedException e) {}
			}
			// Redraw after every wake-up so the box just drawn, or a list change from a button,
			// appears at once.
			if(AstroPixelProcessor.openGlAvailable&& AstroPixelProcessor.openGlViewerActive) {
				if(AstroPixelProcessor.imageViewerDetached) {
					MainWindow.imageViewerCanvas.display();
				} else {
					MainWindow.imageCanvas.display();
				}
			} else {
				MainWindow.imagePanel.repaint();
			}
		
			
			// boxCompleted and the selection and canvas coordinates are MainWindow statics read
			// here as the latest finished box, with the selection values in image pixels.
			if(MainWindow.boxCompleted) {
				int boxWidth = MainWindow.selectionX2 - MainWindow.selectionX1;
				int boxHeight = MainWindow.selectionY2 - MainWindow.selectionY1;
				// A box fails if either side is below the minimum; for example with a 16 pixel
				// minimum a 40 by 12 box is rejected and the forced notice is shown instead of
				// adding it.
				if((boxWidth<this.minBoxSize)|(boxHeight<this.minBoxSize)) {
					if(AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) {
						if(AstroPixelProcessor.imageViewerDetached) {
							MainWindow.imageViewerCanvas.display();
						} else {
							MainWindow.imageCanvas.display();
						}
					} else {
						MainWindow.imagePanel.repaint();
					}
			        if(MainWindow.selectionBoxes.size()>=this.requiredBoxes) {
			        	this.updateStatus(false, true);
			        } else {
			        	this.updateStatus(true, true);
			        }
				} else {
					// Box layout: slots 0..3 hold the canvas x1, x2, y1, y2, slots 4..7 the
					// image-space x1, x2, y1, y2, and slot 8, left 0 here, the value the remove
					// buttons compare against.
					double[] bBox = new double[9];

					bBox[0] = MainWindow.canvasX1;
					bBox[1] = MainWindow.canvasX2;
					bBox[2] = MainWindow.canvasY1;
					bBox[3] = MainWindow.canvasY2;
					bBox[4] = MainWindow.selectionX1;
					bBox[5] = MainWindow.selectionX2;
					bBox[6] = MainWindow.selectionY1;
					bBox[7] = MainWindow.selectionY2;
	    		
					// In single-box mode the list is cleared first, so the new box replaces the
					// old one and the count stays at 1.
					if(this.singleBox==false) {
						MainWindow.selectionBoxes.add(bBox);
						this.boxesChanged = true;
					} else {
						MainWindow.selectionBoxes.clear();
						MainWindow.selectionBoxes.add(bBox);
						this.boxesChanged = true;
					}
					bBox = null;
					// Status after a valid box; with 5 required and this the fourth box,
					// updateStatus(true, false) reports "1 still needed".
					if(MainWindow.selectionBoxes.size()>=this.requiredBoxes) {
						this.updateStatus(false, false);
					} else {
						this.updateStatus(true, false);
					}
				}
			} else {
				// Wake-ups without a finished box, such as those forced by OK, cancel or a button,
				// still refresh the status so the count stays current.
				if(MainWindow.selectionBoxes.size()>=this.requiredBoxes) {
					this.updateStatus(false, false);
				} else {
					this.updateStatus(true, false);
				}
			}
				
       
			if(AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) {
				if(AstroPixelProcessor.imageViewerDetached) {
					MainWindow.imageViewerCanvas.display();
				} else {
					MainWindow.imageCanvas.display();
				}
			} else {
				MainWindow.imagePanel.repaint();
			}
		}
		// After the loop the selection listener is removed and the viewer's own listeners
		// restored, returning the viewer to normal mouse handling; the redraw comes before the
		// re-add.
		if(AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) {
			if(AstroPixelProcessor.imageViewerDetached) {
				MainWindow.imageViewerCanvas.removeMouseListener(MainWindow.imageViewerCanvas);
				MainWindow.imageViewerCanvas.removeMouseMotionListener(MainWindow.imageViewerCanvas);
				MainWindow.imageViewerCanvas.removeMouseWheelListener(MainWindow.imageViewerCanvas);

				ImageMouseHandler.disable();
				MainWindow.imageViewerCanvas.removeMouseListener(MainWindow.selectionListener);
				MainWindow.imageViewerCanvas.removeMouseMotionListener(MainWindow.selectionListener);
				
				MainWindow.imageViewerCanvas.display();
				MainWindow.imageViewerCanvas.addMouseListener(MainWindow.imageViewerCanvas);
				MainWindow.imageViewerCanvas.addMouseMotionListener(MainWindow.imageViewerCanvas);
				MainWindow.imageViewerCanvas.addMouseWheelListener(MainWindow.imageViewerCanvas);
			} else {
				MainWindow.imageCanvas.removeMouseListener(MainWindow.imageCanvas);
				MainWindow.imageCanvas.removeMouseMotionListener(MainWindow.imageCanvas);
				MainWindow.imageCanvas.removeMouseWheelListener(MainWindow.imageCanvas);
				
				
				ImageMouseHandler.disable();
				MainWindow.imageCanvas.removeMouseListener(MainWindow.selectionListener);
				MainWindow.imageCanvas.removeMouseMotionListener(MainWindow.selectionListener);
				
				MainWindow.imageCanvas.display();
				MainWindow.imageCanvas.addMouseListener(MainWindow.imageCanvas);
				MainWindow.imageCanvas.addMouseMotionListener(MainWindow.imageCanvas);
				MainWindow.imageCanvas.addMouseWheelListener(MainWindow.imageCanvas);
			}
		} else {
			MainWindow.imagePanel.removeMouseListener(MainWindow.imagePanel);
			MainWindow.imagePanel.removeMouseMotionListener(MainWindow.imagePanel);
			MainWindow.imagePanel.removeMouseWheelListener(MainWindow.imagePanel);
			
			
			ImageMouseHandler.disable();
			MainWindow.imagePanel.removeMouseListener(MainWindow.selectionListener);
			MainWindow.imagePanel.removeMouseMotionListener(MainWindow.selectionListener);
			
			MainWindow.imagePanel.repaint();
			MainWindow.imagePanel.addMouseListener(MainWindow.imagePanel);
			MainWindow.imagePanel.addMouseMotionListener(MainWindow.imagePanel);
			MainWindow.imagePanel.addMouseWheelListener(MainWindow.imagePanel);
		}
		// Cleared so these statics no longer describe this task's image once the loop has ended.
		MainWindow.imageWidth = 0;
		MainWindow.imageHeight = 0;
	}

	/**
	 * Chooses one of four display tasks from two flags: whether more boxes are needed, and whether
	 * to force the notice used for a rejected box. The text fields are set here and the display
	 * itself is queued with invokeLater onto the event thread.
	 */
	private void updateStatus(boolean needMoreBoxes, boolean forceNotice) {
		// After cancel, no status task is queued.
		if(this.cancelled) {
			return;
		}
		// The & on booleans evaluates both sides but gives the same result as &&; the four
		// branches cover the four flag combinations, so exactly one runs.
		if(needMoreBoxes & !forceNotice) {
			this.boxesNeededText = "Make at least " + this.requiredBoxes + " area select boxes";
        	this.stillNeededText = (this.requiredBoxes - MainWindow.selectionBoxes.size()) + " still needed";
        	
        	SwingUtilities.invokeLater(new ShowBackgroundResultsTask(this));
        	
		} else if(needMoreBoxes & forceNotice) {
			this.boxesNeededText = "Make at least " + this.requiredBoxes + " area select boxes";
        	this.stillNeededText = (this.requiredBoxes - MainWindow.selectionBoxes.size()) + " still needed";
        	
        	SwingUtilities.invokeLater(new ShowSampleResultsTask(this));
        	
		} else if(!needMoreBoxes & !forceNotice) {
			// When enough boxes exist only the created count is refreshed, e.g. "6 area select
			// boxes created".
			this.createdText = MainWindow.selectionBoxes.size() + " area select boxes created";
			SwingUtilities.invokeLater(new ShowStarRegionInfoTask(this));
		} else if(!needMoreBoxes & forceNotice) {
			this.createdText = MainWindow.selectionBoxes.size() + " area select boxes created";
			SwingUtilities.invokeLater(new ShowBackgroundDispersionTask(this));
		
		}
	}
	
	/**
	 * Swaps the default tool panel for a scroll pane showing this panel and, in the full layout,
	 * removes the right panel after saving the divider position for detachFromView. The divider is
	 * then moved so the left side gets at least dividerRatio of the pane.
	 */
	final void attachToView() {
		setOpaque(true);
		AstroPixelProcessor.toolScrollPane.setViewportView(this);
		AstroPixelProcessor.toolScrollPane.setVisible(true);
		
		AstroPixelProcessor.toolContainer.remove(AstroPixelProcessor.defaultToolPanel);
		AstroPixelProcessor.toolContainer.add(AstroPixelProcessor.toolScrollPane);
		AstroPixelProcessor.toolContainer.updateUI();
		AstroPixelProcessor.defaultToolPanel.setVisible(false);
		AstroPixelProcessor.toolPanelShown = true;
		
		if(!AstroPixelProcessor.compactLayout) {
			AstroPixelProcessor.savedDividerLocation = AstroPixelProcessor.mainSplitPane.getDividerLocation();
			AstroPixelProcessor.mainSplitPane.remove(AstroPixelProcessor.rightPanel);
			AstroPixelProcessor.mainSplitPane.setDividerSize(0);
		}
		AstroPixelProcessor.viewerContainer.removeAll();
		AstroPixelProcessor.viewerContainer.add(AstroPixelProcessor.imageScrollPane, "Center");
		AstroPixelProcessor.tabbedPane.setSelectedIndex(1);
		// Divider position as a share of the usable width; for example location 200 in a 1200 wide
		// pane with divider size 0 gives about 0.17, below 0.25, so the divider moves to 25
		// percent, 300 pixels.
		double result = (double) AstroPixelProcessor.mainSplitPane.getDividerLocation() / (AstroPixelProcessor.mainSplitPane.getWidth() - AstroPixelProcessor.mainSplitPane.getDividerSize());
		if(result<CalibrationTaskPanel.dividerRatio) {
			AstroPixelProcessor.mainSplitPane.setDividerLocation(CalibrationTaskPanel.dividerRatio);
		}
		
	}
	/**
	 * Reverses attachToView: the default tool panel and the viewer panel return and, in the full
	 * layout, the right panel, the saved divider position and a 24 pixel divider are restored.
	 * Call it only after attachToView, which stores savedDividerLocation.
	 */
	final void detachFromView() {
			
		AstroPixelProcessor.defaultToolPanel.setVisible(true);
		AstroPixelProcessor.toolContainer.remove(AstroPixelProcessor.toolScrollPane);
		AstroPixelProcessor.toolContainer.add(AstroPixelProcessor.defaultToolPanel);
		AstroPixelProcessor.toolContainer.updateUI();
		AstroPixelProcessor.toolScrollPane.setVisible(false);

		AstroPixelProcessor.toolScrollPane.remove(this);
		AstroPixelProcessor.viewerContainer.removeAll();
		AstroPixelProcessor.viewerContainer.add(AstroPixelProcessor.viewerPanel, "Center");
		AstroPixelProcessor.toolPanelShown = false;
		
		if(!AstroPixelProcessor.compactLayout) {
			AstroPixelProcessor.mainSplitPane.setRightComponent(AstroPixelProcessor.rightPanel);
			AstroPixelProcessor.mainSplitPane.setDividerLocation(AstroPixelProcessor.savedDividerLocation);
			AstroPixelProcessor.mainSplitPane.setDividerSize(24);
		}
		}
	
	/**
	 * Null until OK accepts a light pollution or vignetting result, and again after cancel.
	 */
	public Object[] getResultData() {
		return this.resultData;
	}
	
	/**
	 * Holds the background or star color result after OK; null otherwise.
	 */
	public Object[] getTaskResult() {
		return this.taskResult;
	}
	
	/**
	 * Converts image-space boxes given as {x1, x2, y1, y2} into the nine-slot box form, with
	 * canvas slots and slot 8 set to zero; each row needs at least four entries. Boxes are
	 * appended, so calling it twice with the same input adds them twice.
	 */
	public void addBoxes(int[][] boxes) {
		for(int i = 0; i < boxes.length; i++) {
			double[] bBox = new double[9];

			bBox[0] = 0D;
			bBox[1] = 0D;
			bBox[2] = 0D;
			bBox[3] = 0D;
			bBox[4] = boxes[i][0];
			bBox[5] = boxes[i][1];
			bBox[6] = boxes[i][2];
			bBox[7] = boxes[i][3];
			bBox[8] = 0D;
			MainWindow.selectionBoxes.add(bBox);
			this.boxesChanged = true;
			bBox = null;
		}
	}
	
	/**
	 * Turns each box's image-space corners into pixel bounds on the image: when the active
	 * viewer's orientation or transform code is not 1 the corners go through the orientation
	 * transform that viewer builds, otherwise they are truncated to int. Each row is {x1, x2, y1,
	 * y2} after capping at the image's far edges.
	 */
	public int[][] buildSampledBoxes() {
		int iW = ((BufferedImage) this.imageData[1]).getWidth();
		int iH = ((BufferedImage) this.imageData[1]).getHeight();
		
		
		// One row per box in the shared list; an empty list gives an empty array.
		int[][] temp = new int[MainWindow.selectionBoxes.size()][4];
		for(int i=0;i<MainWindow.selectionBoxes.size(); i++) {
			
			double[] bBox = (double[])  MainWindow.selectionBoxes.get(i);						
			
			if(AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) {
				if(AstroPixelProcessor.imageViewerDetached) {
					//apply the orientation transform unless the viewer orientation is 1
					if(MainWindow.imageViewerCanvas.currentOrientation != 1) {
						// getMatrix fills {m00, m10, m01, m11, m02, m12}, so x' = m00*x + m01*y +
						// m02 and y' = m10*x + m11*y + m12, which is what the lines below compute
						// for each corner.
						AffineTransform transform = ImageViewerCanvas.orientationTransform(ImageViewerCanvas.transformCode
																							,ImageViewerCanvas.imageWidth
																							, ImageViewerCanvas.imageHeight
																							, true);
						double[] matrix = new double[6];
						transform.getMatrix(matrix);
						transform = null;
						
						double x = (matrix[0] * bBox[4]) + (matrix[2] * bBox[6]) + matrix[4];
						double y = (matrix[1] * bBox[4]) + (matrix[3] * bBox[6]) + matrix[5];
	
						double x2 = (matrix[0] * bBox[5]) + (matrix[2] * bBox[7]) + matrix[4];
						double y2 = (matrix[1] * bBox[5]) + (matrix[3] * bBox[7]) + matrix[5];
						
						double temp1;
						// A rotation or flip can swap which corner is smaller, so the pairs are
						// reordered to keep x <= x2 and y <= y2; if the transform maps x 10..30 to
						// 90..70, the pair is stored as 70..90.
						if(x2<x) {
							temp1 = x2; x2 = x; x = temp1;
						}
						if(y2<y) {
							temp1 = y2; y2 = y; y = temp1;
						}
						
						// Transformed corners are rounded, while the untransformed ones below are
						// truncated by the int cast.
						temp[i][0] = (int) Math.round(x);
						temp[i][1] = (int) Math.round(x2);
						temp[i][2] = (int) Math.round(y);
						temp[i][3] = (int) Math.round(y2);
						
					} else { //no modification on bBox
						// Orientation 1 needs no transform, so the stored image coordinates are
						// used as they are.
						temp[i][0] = (int) bBox[4];
						temp[i][1] = (int) bBox[5];
						temp[i][2] = (int) bBox[6];
						temp[i][3] = (int) bBox[7];
					}
				} else {
					//apply the orientation transform unless the viewer orientation is 1
					if(MainWindow.imageCanvas.orientation != 1) {
						AffineTransform transform = ImageCanvas.buildOrientationTransform(ImageCanvas.transformCode
																							,ImageCanvas.imageWidth2
																							, ImageCanvas.imageHeight2
																							, true);
						double[] matrix = new double[6];
						transform.getMatrix(matrix);
						transform = null;
						
						double x = (matrix[0] * bBox[4]) + (matrix[2] * bBox[6]) + matrix[4];
						double y = (matrix[1] * bBox[4]) + (matrix[3] * bBox[6]) + matrix[5];
	
						double x2 = (matrix[0] * bBox[5]) + (matrix[2] * bBox[7]) + matrix[4];
						double y2 = (matrix[1] * bBox[5]) + (matrix[3] * bBox[7]) + matrix[5];
						
						double temp1;
						if(x2<x) {
							temp1 = x2; x2 = x; x = temp1;
						}
						if(y2<y) {
							temp1 = y2; y2 = y; y = temp1;
						}
						
						temp[i][0] = (int) Math.round(x);
						temp[i][1] = (int) Math.round(x2);
						temp[i][2] = (int) Math.round(y);
						temp[i][3] = (int) Math.round(y2);
						
					} else { //no modification on bBox
						temp[i][0] = (int) bBox[4];
						temp[i][1] = (int) bBox[5];
						temp[i][2] = (int) bBox[6];
						temp[i][3] = (int) bBox[7];
					}
				}
			} else if(MainWindow.imagePanel.transformCode != 1) {
					// Same corner mapping as above for the non-OpenGL image panel, using its
					// transform code and rotated size.
					AffineTransform transform = ImagePanel.createTransform(ImagePanel.transformCode
																			,ImagePanel.rotateWidth
																			, ImagePanel.rotateHeight
																			, true);
					double[] matrix = new double[6];
					transform.getMatrix(matrix);
					transform = null;
					
					double x = (matrix[0] * bBox[4]) + (matrix[2] * bBox[6]) + matrix[4];
					double y = (matrix[1] * bBox[4]) + (matrix[3] * bBox[6]) + matrix[5];

					double x2 = (matrix[0] * bBox[5]) + (matrix[2] * bBox[7]) + matrix[4];
					double y2 = (matrix[1] * bBox[5]) + (matrix[3] * bBox[7]) + matrix[5];
					
					double temp1;
					if(x2<x) {
						temp1 = x2; x2 = x; x = temp1;
					}
					if(y2<y) {
						temp1 = y2; y2 = y; y = temp1;
					}
					
					temp[i][0] = (int) Math.round(x);
					temp[i][1] = (int) Math.round(x2);
					temp[i][2] = (int) Math.round(y);
					temp[i][3] = (int) Math.round(y2);
					
			} else { //no modification on bBox
				temp[i][0] = (int) bBox[4];
				temp[i][1] = (int) bBox[5];
				temp[i][2] = (int) bBox[6];
				temp[i][3] = (int) bBox[7];
			}
			bBox = null; 	
			//clamp the box to the image bounds
			if(temp[i][0]>(iW-2)) temp[i][0] = iW-2;
	    	// Each end is capped at the far edge: x1 at width minus 2, x2 at width minus 1, and
	    	// likewise for y. With width 100, a box 95..120 becomes 95..99, and one at 120..130
	    	// becomes 98..99.
	    	if(temp[i][1]>(iW-1)) temp[i][1] = iW-1;
	    	if(temp[i][2]>(iH-2)) temp[i][2] = iH-2;
	    	if(temp[i][3]>(iH-1)) temp[i][3] = iH-1;
		}
		return temp;
		
	}
	
	/**
	 * Releases the panel: each worker stops sending progress to it, selection mode ends, the
	 * shared box list becomes null, and the executor is shut down, which refuses new submissions
	 * but lets a running task finish. ResetPanelTask is queued last on the event thread.
	 */
	public void dispose() {
		if(this.lightPollutionWorker!=null) {
			this.lightPollutionWorker.removePropertyChangeListener(this);
			this.lightPollutionWorker = null;
		}
		if(this.calibrateWorker!=null) {
			this.calibrateWorker.removePropertyChangeListener(this);
			this.calibrateWorker = null;
		}
		if(this.sampleWorker != null) {
			this.sampleWorker.removePropertyChangeListener(this);
			this.sampleWorker = null;
		} 
		if(this.vignetteWorker != null) {
			this.vignetteWorker.removePropertyChangeListener(this);
			this.vignetteWorker = null;
		}
		if(this.starColorWorker != null) {
			this.starColorWorker.removePropertyChangeListener(this);
			this.starColorWorker = null;
		}
		
		// After this MainWindow.selectionBoxes is null, so code reading it must check for null, as
		// the undo handler does.
		MainWindow.selectionMode = false;
		
		MainWindow.selectionBoxes = null;
		this.sourceName = null;
		this.imageData = null;
		this.boxesNeededText = null;
		this.stillNeededText = null;
		this.createdText = null;
		this.tooSmallLine1 = null;
		this.tooSmallLine2 = null;
		this.flexibilityLabel = null;
		this.flexibilitySlider = null;
		// The executor is nulled after shutdown, so no handler that submits work may run after
		// dispose.
		this.executor.shutdown();
		this.executor = null;
		
		CalibrationTaskPanel.statusText = null;
		
		this.resultData = null;
    	this.taskResult = null;
    	this.sampleResult = null;
    	this.sampledBoxes = null;
    	
    	
    	this.calibrationModeLabel = null;
    	this.calibrationModeCombo = null;
    	
		this.magentaGreenLabel = null;
		this.magentaGreenSlider = null;
		
		this.blueRedLabel = null;
		this.blueRedSlider = null;
		
		this.kappaLabel = null;
		this.kappaSlider = null;
		
		this.artificialFlatCheckBox = null;
					
		SwingUtilities.invokeLater(new ResetPanelTask(this));
		
	}
	
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only "progress" events are used; each carries the worker's 0..100 value, which goes
        // straight into the bar.
        if ("progress" == evt.getPropertyName()) {
            // Unboxed directly, so a progress event must carry an Integer.
            int progress = (Integer) evt.getNewValue();
            this.progressBar.setValue(progress);
        } 
    }
	
	@Override
	public void actionPerformed(ActionEvent e) {
	  // OK is accepted only once the task's worker has finished: its result is read, then with
	  // enough boxes the loop is told to end, otherwise it is only woken so the status refreshes.
	  // While a worker is still running a busy notice is queued instead.
	  if ("Ok".equals(e.getActionCommand())) {     
		  if(this.taskName.equals(CalibrationTaskPanel.lightPollutionTask)) {
			  //check that the model has been calculated and enough area select boxes exist
			  if(lightPollutionWorker != null && !lightPollutionWorker.isDone()) {
				  // Worker still running: only a notice is shown, so OK never takes a partial
				  // result.
				  SwingUtilities.invokeLater(new NotifyCalculationBusy(this));
			  } else {
				  MainWindow.updateStatusBar();
				  // get on a finished worker returns at once; a failure shows the module error
				  // dialog and leaves resultData null.
				  if(lightPollutionWorker != null) {
					  this.resultData = null;
					  try {
						this.resultData = this.lightPollutionWorker.get();
					  } catch (InterruptedException e1) {
					  } catch (ExecutionException e1) {
						ModuleErrorDialog.showModuleError(e1, new String("CreateLightPollutionModelAndShowResultTask"));
					  } catch (CancellationException e1) {
					  }
					  // eventReceived wakes the loop's inner wait and boxCompleted is cleared so
					  // that pass does not add the last drawn box again; clearing looping then
					  // ends the loop.
					  if(MainWindow.selectionBoxes.size()>=requiredBoxes) {
						  MainWindow.boxCompleted = false;
						  MainWindow.selectionListener.eventReceived = true;
						  this.looping = false;
					  } else {
						  MainWindow.boxCompleted = false;
						  MainWindow.selectionListener.eventReceived = true;
					  }
				  } else {
					  MainWindow.updateStatusBar();
					  // No worker yet, so there is nothing to keep; the user is asked to calculate
					  // first.
					  SwingUtilities.invokeLater(new NotifyCalculateModelFirst(this));
				  }
			  }
		  } else if(this.taskName.equals(CalibrationTaskPanel.calibrateBackgroundTask)) {
			  //check that the calibration has been calculated and enough area select boxes exist
			if(calibrateWorker != null && !calibrateWorker.isDone()) {
				SwingUtilities.invokeLater(new NotifyCalculationBusyAlt(this));
			} else {
				MainWindow.updateStatusBar();
				if(calibrateWorker != null) {
					  this.taskResult = null;
					  try {
						this.taskResult = this.calibrateWorker.get();
					  } catch (InterruptedException e1) {
					  } catch (ExecutionException e1) {
						ModuleErrorDialog.showModuleError(e1, "CalibrateBackgroundAndShowResultTask");
					  } catch (CancellationException e1) {
						  
					  }
					  if(MainWindow.selectionBoxes.size()>=requiredBoxes) {
						  MainWindow.boxCompleted = false;
						  MainWindow.selectionListener.eventReceived = true;
						  this.looping = false;
					  } else {
						  MainWindow.boxCompleted = false;
						  MainWindow.selectionListener.eventReceived = true;
					  }
				  } else {
					  MainWindow.updateStatusBar();
					  SwingUtilities.invokeLater(new NotifyCalibrateBackgroundFirst(this));
				  }
			}
		  } else if(this.taskName.equals(CalibrationTaskPanel.starColorCalibrationTask)) {
			  //check that the calibration has been calculated and enough area select boxes exist
			  if(this.starColorWorker != null) {
				  // Star color checks for a missing worker first, then for a running one, with the
				  // same result handling as above.
				  if(!this.starColorWorker.isDone()) {
					  SwingUtilities.invokeLater(new NotifyCalculationBusyAgain(this));
				  } else {
					  MainWindow.updateStatusBar();
					  this.taskResult = null;
					  try {
						this.taskResult = (Object[]) this.starColorWorker.get();
					  } catch (InterruptedException e1) {
					  } catch (ExecutionException e1) {
						ModuleErrorDialog.showModuleError(e1, "CalibrateStarColorsAndShowResultTask");
					  } catch (CancellationException e1) {
						  
					  }
					  if(MainWindow.selectionBoxes.size()>=requiredBoxes) {
						  MainWindow.boxCompleted = false;
						  MainWindow.selectionListener.eventReceived = true;
						  this.looping = false;
					  } else {
						  MainWindow.boxCompleted = false;
						  MainWindow.selectionListener.eventReceived = true;
					  }
				  }
					  
			  } else {
				  MainWindow.updateStatusBar();
				  SwingUtilities.invokeLater(new NotifyCalibrateStarColorsFirst(this));
			  }
		  }  else if(this.taskName.equals(CalibrationTaskPanel.sampleBackgroundTask)|this.taskName.equals(CalibrationTaskPanel.stackSampleIlluminationCorrectionTask)) {
			  //check that the sampling has been done and enough area select boxes exist
			if(this.sampleWorker != null) {  
				// Sampling follows the same pattern, but on success it also converts the boxes
				// with buildSampledBoxes before clearing looping, so sampledBoxes is ready when
				// the constructor returns.
				if(!this.sampleWorker.isDone()) {
					SwingUtilities.invokeLater(new NotifyCalculationBusyOnce(this));
				} else {
					MainWindow.updateStatusBar();
					this.sampleResult = null;
					this.sampledBoxes = null;
					try {
						
						this.sampleResult = this.sampleWorker.get();
		        	} catch (InterruptedException e1) {
		            } catch (ExecutionException e1) {
		        	    ModuleErrorDialog.showModuleError(e1, new String("SampleBackgroundTask"));
		            } catch (CancellationException e1) {
		            	  
		            }
					if(MainWindow.selectionBoxes.size()>=requiredBoxes) {
						this.sampledBoxes = this.buildSampledBoxes();
						MainWindow.boxCompleted = false;
						MainWindow.selectionListener.eventReceived = true;
						this.looping = false;
					} else {
						MainWindow.boxCompleted = false;
						MainWindow.selectionListener.eventReceived = true;
						// Too few boxes: the loop is woken to refresh and the user is asked for
						// more.
						SwingUtilities.invokeLater(new NotifyCreateMoreSelectBoxes(this));
					}
				}
			} else {
				
				MainWindow.updateStatusBar();
				
				// Without a sampling worker, OK still succeeds when the panel was opened from a
				// selection; the boxes themselves are then the result, with sampleResult left
				// null.
				if(!this.fromSelection) {
					
					SwingUtilities.invokeLater(new NotifySampleBackgroundFirst(this));
				} else if(MainWindow.selectionBoxes.size()>=requiredBoxes) {
					this.sampledBoxes = this.buildSampledBoxes();
					MainWindow.boxCompleted = false;
					MainWindow.selectionListener.eventReceived = true;
					this.looping = false;
				} else {
					MainWindow.boxCompleted = false;
					MainWindow.selectionListener.eventReceived = true;
					SwingUtilities.invokeLater(new NotifyCreateMoreSelectBoxesAgain(this));
				}
				
			}
		  } else if(this.taskName.equals(CalibrationTaskPanel.removeVignettingTask)) {
			  //check that the model has been calculated and enough area select boxes exist
			  if(this.vignetteWorker != null) {
				  if(!this.vignetteWorker.isDone()) {
					  SwingUtilities.invokeLater(new WaitMessageRunner(this));
				  } else {
		    	  
					  MainWindow.updateStatusBar();
					  // The check box state is copied when OK is accepted, so callers see the
					  // choice made at that moment.
					  if(this.artificialFlatCheckBox.isSelected()) {
						  this.createArtificialFlat = true;
					  } else {
						  this.createArtificialFlat = false;
					  }
					  this.resultData = null;
					  try {
						this.resultData = (Object[]) this.vignetteWorker.get();
					  } catch (InterruptedException e1) {
					  } catch (ExecutionException e1) {
						ModuleErrorDialog.showModuleError(e1, new String("CreateVignettModelAndShowResultTask"));
					  } catch (CancellationException e1) {
						  
					  }
					  if(MainWindow.selectionBoxes.size()>=requiredBoxes) {
						  MainWindow.boxCompleted = false;
						  MainWindow.selectionListener.eventReceived = true;
						  this.looping = false;
					  } else {
						  MainWindow.boxCompleted = false;
						  MainWindow.selectionListener.eventReceived = true;
					  }
					}
				} else {
		    	  
					MainWindow.updateStatusBar();
		    	  
					// No vignetting worker yet, so the user is prompted to create more boxes.
					SwingUtilities.invokeLater(new NotifyCreateMoreSelectBoxesAgain(this));
		    	  
		    	  
				}
			}       
	      
	  // Redraw after every OK so box changes show whether or not the loop ended.
	  if(AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) {
			if(AstroPixelProcessor.imageViewerDetached) {
				MainWindow.imageViewerCanvas.display();
			} else {
				MainWindow.imageCanvas.display();
			}
		} else {
			MainWindow.imagePanel.repaint();
		}  	
	  }
	  	  
	// Calculate needs the required box count; it then refuses while a worker is running, otherwise
	// replaces any finished worker with a new one built from the current settings and submits it
	// to the panel's executor. The info area's text and color are saved and the wait message shown
	// before submitting.
	if ("calculate".equals(e.getActionCommand())) {     
		if(this.taskName.equals(CalibrationTaskPanel.lightPollutionTask)) {
			if(MainWindow.selectionBoxes.size()>=this.requiredBoxes) {
				if(lightPollutionWorker != null) {
					if(!lightPollutionWorker.isDone()) {
						SwingUtilities.invokeLater(new CalculateHintNotice(this));
					} else {
						MainWindow.updateStatusBar();
						this.progressBar.setValue(0);
						// The flexibility slider value runs 1..16.
						int flexibility = this.flexibilitySlider.getValue();
						
						// Saved so the normal text and color can be put back after the run.
						this.savedForeground = this.infoArea.getForeground();
						this.savedInfoText = this.infoArea.getText();
						
						this.infoArea.setFont(AstroPixelProcessor.dialogFont);
						this.infoArea.setForeground(CalibrationTaskPanel.lightGray);
						this.infoArea.setText(this.waitMessage);
						
						// The old worker's listener is removed so its progress events no longer
						// reach the bar once it is replaced.
						lightPollutionWorker.removePropertyChangeListener(this);
						lightPollutionWorker = null;
						lightPollutionWorker = new LightPollutionModelWorker(this, this.imageData, flexibility, true);
						// The listener is added before submit, so the first progress event is not
						// missed.
						lightPollutionWorker.addPropertyChangeListener(this);
						this.executor.submit(lightPollutionWorker);
					}
				} else {
					MainWindow.updateStatusBar();
					
					this.progressBar.setValue(0);
					int flexibility = this.flexibilitySlider.getValue();
					
					this.savedForeground = this.infoArea.getForeground();
					this.savedInfoText = this.infoArea.getText();
					
					this.infoArea.setFont(AstroPixelProcessor.dialogFont);
					this.infoArea.setForeground(CalibrationTaskPanel.lightGray);
					this.infoArea.setText(this.waitMessage);
					
					lightPollutionWorker = new LightPollutionModelWorker(this, this.imageData, flexibility, true);
					lightPollutionWorker.addPropertyChangeListener(this);
					this.executor.submit(lightPollutionWorker);
				}
			} else {
				// Too few boxes: a notice only, no worker is created.
				SwingUtilities.invokeLater(new AddSelectBoxNoticeThird(this));
			}
		} else if(this.taskName.equals(CalibrationTaskPanel.calibrateBackgroundTask)) {
			// Background calibration needs 4 boxes before a worker is built.
			if(MainWindow.selectionBoxes.size()>=this.requiredBoxes) {
				if(calibrateWorker != null) {
					if(!calibrateWorker.isDone()) {
						SwingUtilities.invokeLater(new BusyNoticeFourth(this));
					} else {
						MainWindow.updateStatusBar();
						this.progressBar.setValue(0);
						
						this.savedForeground = this.infoArea.getForeground();
						this.savedInfoText = this.infoArea.getText();
						
						this.infoArea.setFont(AstroPixelProcessor.dialogFont);
						this.infoArea.setForeground(CalibrationTaskPanel.lightGray);
						this.infoArea.setText(this.waitMessage);
						
						calibrateWorker.removePropertyChangeListener(this);
						calibrateWorker = null;
						calibrateWorker = new CalibrateBackgroundWorker(this, this.imageData);
						calibrateWorker.addPropertyChangeListener(this);
						this.executor.submit(calibrateWorker);
					}
				} else {
					MainWindow.updateStatusBar();
					this.progressBar.setValue(0);
					
					this.savedForeground = this.infoArea.getForeground();
					this.savedInfoText = this.infoArea.getText();
					
					this.infoArea.setFont(AstroPixelProcessor.dialogFont);
					this.infoArea.setForeground(CalibrationTaskPanel.lightGray);
					this.infoArea.setText(this.waitMessage);
					
					calibrateWorker = new CalibrateBackgroundWorker(this, this.imageData);
					calibrateWorker.addPropertyChangeListener(this);
					this.executor.submit(calibrateWorker);
				}
			} else {
				SwingUtilities.invokeLater(new AddSelectBoxNoticeFourth(this));
			}
		} else if(this.taskName.equals(CalibrationTaskPanel.starColorCalibrationTask)) {
			if(MainWindow.selectionBoxes.size()>=this.requiredBoxes) {
				if(starColorWorker != null) { 
					if(!starColorWorker.isDone()) {
						SwingUtilities.invokeLater(new BusyNoticeFifth(this));
					} else {
						MainWindow.updateStatusBar();
						this.progressBar.setValue(0);
						
						this.savedForeground = this.infoArea.getForeground();
						this.savedInfoText = this.infoArea.getText();
						
						this.infoArea.setFont(AstroPixelProcessor.dialogFont);
						this.infoArea.setForeground(CalibrationTaskPanel.lightGray);
						this.infoArea.setText(this.waitMessage);
						
						starColorWorker.removePropertyChangeListener(this);
						starColorWorker = null;
						// Slider values are hundredths, e.g. a kappa slider at 250 gives starK 2.5
						// and a slope slider at 100 gives 1.0.
						double rMult = this.magentaGreenSlider.getValue() / 100D;
						double bMult = this.blueRedSlider.getValue() / 100D;
						double brtSlope = this.slopeSlider.getValue() / 100D;
						double brtIntercept = this.constantSlider.getValue() / 100D;
						double bBrSlope = this.secondSlopeSlider.getValue() / 100D;
						double bBrOffset = this.secondConstantSlider.getValue() / 100D;
						double gLv = this.blueRedSlider.getValue() / 100D;
						// The mode is passed by its display name, taken from the combo's items at
						// the selected index.
						String calMode = (String) this.calibrationModeCombo.getItemAt(this.calibrationModeCombo.getSelectedIndex());
						double starK = this.kappaSlider.getValue() / 100D;
						starColorWorker = new CalibrateStarColorsTask(this
																 ,this.imageData
																 ,rMult
																 ,bMult
																 ,brtSlope
																 ,brtIntercept
																 ,bBrSlope
																 ,bBrOffset
																 ,gLv
																 ,calMode
																 ,starK);
						starColorWorker.addPropertyChangeListener(this);
						this.executor.submit(starColorWorker);
					}
				} else {
					MainWindow.updateStatusBar();
					this.progressBar.setValue(0);
					
					this.savedForeground = this.infoArea.getForeground();
					this.savedInfoText = this.infoArea.getText();
					
					this.infoArea.setFont(AstroPixelProcessor.dialogFont);
					this.infoArea.setForeground(CalibrationTaskPanel.lightGray);
					this.infoArea.setText(this.waitMessage);
					double rMult = this.magentaGreenSlider.getValue() / 100D;
					double bMult = this.blueRedSlider.getValue() / 100D;
					double brtSlope = this.slopeSlider.getValue() / 100D;
					double brtIntercept = this.constantSlider.getValue() / 100D;
					double bBrSlope = this.secondSlopeSlider.getValue() / 100D;
					double bBrOffset = this.secondConstantSlider.getValue() / 100D;
					double gLv = this.blueRedSlider.getValue() / 100D;
					String calMode = (String) this.calibrationModeCombo.getItemAt(this.calibrationModeCombo.getSelectedIndex());
					double starK = this.kappaSlider.getValue() / 100D;
					starColorWorker = new CalibrateStarColorsTask(this
															 ,this.imageData
															 ,rMult
															 ,bMult
															 ,brtSlope
															 ,brtIntercept
															 ,bBrSlope
															 ,bBrOffset
															 ,gLv
															 ,calMode
															 ,starK);
					starColorWorker.addPropertyChangeListener(this);
					this.executor.submit(starColorWorker);
				}
			} else {
				SwingUtilities.invokeLater(new AddSelectBoxNoticeFifth(this));
			}
		} else if(this.taskName.equals(CalibrationTaskPanel.sampleBackgroundTask)|this.taskName.equals(CalibrationTaskPanel.stackSampleIlluminationCorrectionTask)) {
			// Sampling also requires the box count; with the stack task's 0 this always passes.
			if(MainWindow.selectionBoxes.size()>=this.requiredBoxes) {
				if(sampleWorker != null) {
					if(!sampleWorker.isDone()) {
						SwingUtilities.invokeLater(new BusyNoticeThird(this));
					} else {
						MainWindow.updateStatusBar();
						this.progressBar.setValue(0);
						
						this.savedForeground = this.infoArea.getForeground();
						this.savedInfoText = this.infoArea.getText();
						
						this.infoArea.setFont(AstroPixelProcessor.dialogFont);
						this.infoArea.setForeground(CalibrationTaskPanel.lightGray);
						this.infoArea.setText(this.waitMessage);
						
						sampleWorker.removePropertyChangeListener(this);
						sampleWorker = null;
						// this.mode from the constructor selects the sampling mode for the worker.
						sampleWorker = new LocalBackgroundWorker(this, this.imageData, this.mode);
						sampleWorker.addPropertyChangeListener(this);
						this.executor.submit(sampleWorker);
					}
				} else {
					MainWindow.updateStatusBar();
					this.progressBar.setValue(0);
					
					this.savedForeground = this.infoArea.getForeground();
					this.savedInfoText = this.infoArea.getText();
					
					this.infoArea.setFont(AstroPixelProcessor.dialogFont);
					this.infoArea.setForeground(CalibrationTaskPanel.lightGray);
					this.infoArea.setText(this.waitMessage);
					
					sampleWorker = new LocalBackgroundWorker(this, this.imageData, this.mode);
					sampleWorker.addPropertyChangeListener(this);
					this.executor.submit(sampleWorker);
				}
			} else {
				SwingUtilities.invokeLater(new NotifySampleBackgroundFirst(this));
			}
	    } else if(this.taskName.equals(CalibrationTaskPanel.removeVignettingTask)) {
	    	// Vignetting needs 8 boxes before a model can be calculated.
	    	if(MainWindow.selectionBoxes.size()>=requiredBoxes) {
	    		if(vignetteWorker != null) {
	    			if(!vignetteWorker.isDone()) {
	    				SwingUtilities.invokeLater(new BusyNoticeFifth(this));
	    			} else {
	    	    	
	    				MainWindow.updateStatusBar();
	    				this.progressBar.setValue(0);
	    				
	    				this.savedForeground = this.infoArea.getForeground();
	    				this.savedInfoText = this.infoArea.getText();
	    				
	    				this.infoArea.setFont(AstroPixelProcessor.dialogFont);
	    				this.infoArea.setForeground(CalibrationTaskPanel.lightGray);
	    				this.infoArea.setText(this.waitMessage);
	    				
	    				// This local shadows the mode field: it is the vignetting model, selected
	    				// index plus one.
	    				int mode = this.vignetteModelCombo.getSelectedIndex() + 1;
	    		  
	    				vignetteWorker.removePropertyChangeListener(this);
	    				vignetteWorker = null;
	    				vignetteWorker = new CalibrationWorker2(this, this.imageData, mode, true);
	    				vignetteWorker.addPropertyChangeListener(this);
	    				this.executor.submit(vignetteWorker);
	    			}
	    		} else {
	    	    	
	    			MainWindow.updateStatusBar();
	    			this.progressBar.setValue(0);
	    			
	    			this.savedForeground = this.infoArea.getForeground();
	    			this.savedInfoText = this.infoArea.getText();
	    			
	    			this.infoArea.setFont(AstroPixelProcessor.dialogFont);
	    			this.infoArea.setForeground(CalibrationTaskPanel.lightGray);
	    			this.infoArea.setText(this.waitMessage);
	    			
	    			int mode = this.vignetteModelCombo.getSelectedIndex() + 1;
	    	  
	    			vignetteWorker = new CalibrationWorker2(this, this.imageData, mode, true);
	    			vignetteWorker.addPropertyChangeListener(this);
	    			this.executor.submit(vignetteWorker);
	    			
	    		}
	    	} else {
	    	  
	    		SwingUtilities.invokeLater(new NotifyCreateMoreSelectBoxes(this));
	    	  
	    	}
	    } 	
	  }

	  
	  
      /**
      * Cancel button: stops the running worker and ends the selection loop.
      */
	
	  if("cancel".equals(e.getActionCommand())) {
		  
		  // Beyond stopping the worker and the loop, both result fields are cleared so the caller
		  // gets null, cancelled blocks later status updates, and a cancel notice is queued. The
		  // constructor's early aborts go through this same path via doClick.
		  MainWindow.updateStatusBar();
		  if(this.taskName.equals(CalibrationTaskPanel.lightPollutionTask)) {
			  if(lightPollutionWorker != null) {
				  if(!lightPollutionWorker.isDone()) {
					  // cancel(true) asks for interruption of a running worker; a finished one is
					  // only detached.
					  this.lightPollutionWorker.cancel(true);
				  }
				  lightPollutionWorker.removePropertyChangeListener(this);
				  lightPollutionWorker = null;
		  
			  }
		  } else if(this.taskName.equals(CalibrationTaskPanel.calibrateBackgroundTask)) {
			  if(calibrateWorker != null) {
				  if(!calibrateWorker.isDone()) {
					  this.calibrateWorker.cancel(true);
				  }
				  calibrateWorker.removePropertyChangeListener(this);
				  calibrateWorker = null;
			  }
		  } else if(this.taskName.equals(CalibrationTaskPanel.starColorCalibrationTask)) {
			  if(starColorWorker != null) {
				  if(!starColorWorker.isDone()) {
					  this.starColorWorker.cancel(true);
				  }
				  starColorWorker.removePropertyChangeListener(this);
				  starColorWorker = null;
			  }
		  } else if(this.taskName.equals(CalibrationTaskPanel.sampleBackgroundTask)|this.taskName.equals(CalibrationTaskPanel.stackSampleIlluminationCorrectionTask)) {
			  if(sampleWorker != null) {
				  if(!sampleWorker.isDone()) {
					  sampleWorker.cancel(true);
				  }
				  sampleWorker.removePropertyChangeListener(this);
				  sampleWorker = null;
			  }
		  } else if(this.taskName.equals(CalibrationTaskPanel.removeVignettingTask)) {
			  if(vignetteWorker != null) {
					if(!vignetteWorker.isDone()) {
						this.vignetteWorker.cancel(true);
					}
					vignetteWorker.removePropertyChangeListener(this);
					vignetteWorker = null;
		  	  }
		  }
		  this.resultData = null;
		  this.taskResult = null;
		  // Same wake-up as OK: boxCompleted is cleared so the final pass adds no box, and
		  // eventReceived releases the inner wait.
		  MainWindow.boxCompleted = false;
		  MainWindow.selectionListener.eventReceived = true;
		  this.cancelled = true;
		  this.looping = false;
		  
		  SwingUtilities.invokeLater(new CancelNoticeTask(this));
	  }
	  // Undo removes the most recent box; with an empty or null list only a notice is shown, and a
	  // null list returns before the status update that would read its size.
	  if("undoCrop".equals(e.getActionCommand())) {
		  
		  
		if(MainWindow.selectionBoxes != null) {
			if(MainWindow.selectionBoxes.size()>0) {
	          SwingUtilities.invokeLater(new RemoveSelectBoxNotice(this));
	          // The notice is queued before the removal, but it runs later on the event thread.
	          MainWindow.selectionBoxes.remove(MainWindow.selectionBoxes.size() - 1);
	          this.boxesChanged = true;
			} else {
	          SwingUtilities.invokeLater(new NoSelectBoxToRemoveNotice(this));
			}
		}  else {
	    	  
	      SwingUtilities.invokeLater(new NoSelectBoxToRemoveNotice(this));
	      return;
	    }
		
		// Recount after removal, e.g. going from 5 to 4 boxes with 5 required shows "1 still
		// needed".
		if(MainWindow.selectionBoxes.size()>=this.requiredBoxes) {
			this.updateStatus(false, false);
		} else {
			this.updateStatus(true, false);
		}
		if(AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) {
			if(AstroPixelProcessor.imageViewerDetached) {
				MainWindow.imageViewerCanvas.display();
			} else {
				MainWindow.imageCanvas.display();
			}
		} else {
			MainWindow.imagePanel.repaint();
		} 
	  }
  
  	  
      // Drops every box whose slot 8 is above 1; boxes whose slot 8 is still 0, as drawn or
      // preloaded here, are kept. Status and redraw follow as after undo.
      if("RemoveOneSigma".equals(e.getActionCommand())) {
    		  
          
    	if(MainWindow.selectionBoxes != null) {
    		for(int i=0; i<MainWindow.selectionBoxes.size(); i++) {
        			//remove boxes whose deviation value exceeds 1
        			if(((double[]) MainWindow.selectionBoxes.get(i))[8] > 1D) {
        				MainWindow.selectionBoxes.remove(i);
        				// Stepping i back after a removal re-checks the element that moved into
        				// index i; e.g. values [0.5, 1.5, 1.2, 0.8] leave [0.5, 0.8].
        				i--;
        				this.boxesChanged = true;
        			}
           	}
        }
    	if(MainWindow.selectionBoxes.size()>=this.requiredBoxes) {
			this.updateStatus(false, false);
		} else {
			this.updateStatus(true, false);
		}
		if(AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) {
			if(AstroPixelProcessor.imageViewerDetached) {
				MainWindow.imageViewerCanvas.display();
			} else {
				MainWindow.imageCanvas.display();
			}
		} else {
			MainWindow.imagePanel.repaint();
		} 
	  }
        
      // Same as the yellow button with a looser limit of 2, so only boxes above 2 go; e.g. [0.5,
      // 1.5, 2.4] leaves [0.5, 1.5].
      if("RemoveTwoSigma".equals(e.getActionCommand())) {
    		  
          
    	if(MainWindow.selectionBoxes != null) {
    			for(int i=0; i<MainWindow.selectionBoxes.size(); i++) {
        			//remove boxes whose deviation value exceeds 2
        			if(((double[]) MainWindow.selectionBoxes.get(i))[8] > 2D) {
        				MainWindow.selectionBoxes.remove(i);
        				i--;
        				this.boxesChanged = true;
        			}
           	}
        }
    	if(MainWindow.selectionBoxes.size()>=this.requiredBoxes) {
			this.updateStatus(false, false);
		} else {
			this.updateStatus(true, false);
		}
		if(AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) {
			if(AstroPixelProcessor.imageViewerDetached) {
				MainWindow.imageViewerCanvas.display();
			} else {
				MainWindow.imageCanvas.display();
			}
		} else {
			MainWindow.imagePanel.repaint();
		} 
	  }
  }
	
}
