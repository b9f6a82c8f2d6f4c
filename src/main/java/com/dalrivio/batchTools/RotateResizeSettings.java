/*
 * Shows a Swing settings panel for one batch rotate and resize step and holds the caller's thread
 * until the user confirms or cancels. The constructor builds the controls, queues a PanelInitTask
 * on the event thread, may start a first preview, then polls the volatile finished flag every 10
 * ms; actionPerformed sets that flag from the buttons. startPreview and the "show" command copy
 * the control states into the algorithm, NUOS and flip fields and submit a
 * RotatedAndResizedImageLoader to the primary executor, first cancelling the loader held in
 * tool.deepSkyController. Once the wait ends, the getters report the settled values, while
 * openPreviewPane and closePreviewPane swap this panel in and out of the shared tool area.
 */
package com.dalrivio.batchTools;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

// settings panel asking for rotation angle, resize factor, flips and resampling algorithm
// returns information about user input
class RotateResizeSettings extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Read-only instruction text; like the other controls it is set to null once the wait loop
	 * ends.
	 */
	private JTextArea infoArea;
	
	/**
	 * Covers 0 to 180 and starts at 0, so it never yields a negative angle; the sense of rotation
	 * comes from the direction toggle instead.
	 */
	private JSlider angleSlider;
	
	/**
	 * Package-private, so other classes in this package can read or write it; getAngle returns
	 * whatever it holds at the time of the call.
	 */
	int angle;
	
	JLabel angleLabel;
	
	JToggleButton directionButton;
	
	/**
	 * Starts as "clockwise", which matches the selected starting state of directionButton, and is
	 * passed unchanged to every loader.
	 */
	String direction;
	
	private JComboBox<String> algorithmBox;
	
	private JCheckBox nuosBox;
	
	/**
	 * Stays null until startPreview runs with the preview enabled or "save" or "show" is handled,
	 * so getAlgorithm returns null after a cancel with no earlier preview.
	 */
	private String algorithm;
	
	/**
	 * Follows the checkbox each time the algorithm is resolved, even for the first two filter
	 * names, where no suffix is appended.
	 */
	private boolean nuos;
	
	private JCheckBox flipXBox;
	
	private JCheckBox flipYBox;
	
	private boolean flipX;
	
	private boolean flipY;
	
	private JSlider resizeSlider;
	
	/**
	 * Package-private like angle; starts at 1.0 and is handed to each loader as is.
	 */
	float resizeFactor;
	
	JLabel resizeLabel;
	
	private JSeparator topSeparator;
	
	private JSeparator bottomSeparator;
	
	private JButton applyButton;
	
	private JButton cancelButton;
	
	private JButton showButton;

	private JCheckBox previewBox;
	
	/**
	 * Volatile because actionPerformed writes it from the button handler while the constructor's
	 * polling loop reads it on the caller's thread.
	 */
	private volatile boolean finished;
	
	/**
	 * Only the "save" command sets it true; cancel and an interrupted wait leave it false.
	 */
	private volatile boolean accepted;
	
	private File inputFile;
	
	private Object[] parameters;
	
	/**
	 * Shared with the loaders; its deepSkyController slot holds the most recently submitted
	 * loader, which lets each new request cancel the previous one.
	 */
	final BatchRotateResizeTool tool;
	
	// builds the settings panel and blocks until the user confirms or cancels
	RotateResizeSettings(final BatchRotateResizeTool tool, final File inputFile, final Object[] parameters) {
		this.tool = tool;
		// settings
		this.inputFile = inputFile;
		this.parameters = parameters;
		// UI elements
		infoArea = new JTextArea();
		infoArea.setMargin(new Insets(5, 5, 5, 5));
		infoArea.setEditable(false);
		infoArea.setFont(AstroPixelProcessor.mainFont);
		infoArea.setBackground(Color.DARK_GRAY);
		infoArea.setForeground(new Color(102, 255, 255));
		infoArea.append("    " + System.lineSeparator());
		infoArea.append("        please provide the   " + System.lineSeparator() + "          rotation angle,    " + System.lineSeparator());
		infoArea.append("        the resize factor,   " + System.lineSeparator());
		infoArea.append("          possible flips     " + System.lineSeparator() + "             and the         " + System.lineSeparator()
			+ "      resampling algorithm   " + System.lineSeparator());
		// Starting values must agree with the controls: angle 0 with the slider at 0, and
		// "clockwise" with the toggle selected, giving the label "   angle: 0 clockwise".
		angle = 0;
		direction = "clockwise";
		angleLabel = new JLabel("   angle: " + angle + " " + direction);
		angleLabel.setFont(AstroPixelProcessor.mainFont);
		angleLabel.setForeground(new Color(204, 255, 255));
		directionButton = new JToggleButton("clockwise");
		directionButton.setSelected(true);
		directionButton.setFont(AstroPixelProcessor.mainFont);
		directionButton.addItemListener(new AngleDirectionListener(this));
		angleSlider = new JSlider(0, 180, 0);
		angleSlider.setFont(AstroPixelProcessor.mainFont);
		angleSlider.addChangeListener(new AngleSliderListener(this));
		// Evaluates to 1.0f, the resize slider's starting position 100 divided by 100; the label
		// shows it through the shared decimal format.
		resizeFactor = 100 / 100.0f;
		resizeLabel = new JLabel("   resize factor: " + AstroPixelProcessor.decimalFormat.format(resizeFactor) + "   ");
		resizeLabel.setFont(AstroPixelProcessor.mainFont);
		resizeLabel.setForeground(new Color(204, 255, 255));
		resizeSlider = new JSlider(1, 400, 100);
		resizeSlider.setFont(AstroPixelProcessor.mainFont);
		resizeSlider.addChangeListener(new ResizeSliderListener(this));
		// The same shared array is indexed at 0 and 1 when the algorithm name is resolved, so its
		// order matters there too.
		algorithmBox = new JComboBox<String>(AstroPixelProcessor.resamplingFilterNames);
		algorithmBox.setFont(AstroPixelProcessor.mainFont);
		// Index 5 needs resamplingFilterNames to hold at least six entries; otherwise JComboBox
		// throws IllegalArgumentException.
		algorithmBox.setSelectedIndex(5);
		nuosBox = new JCheckBox("NUOS");
		nuosBox.setFont(AstroPixelProcessor.mainFont);
		nuosBox.setForeground(new Color(204, 255, 255));
		// NUOS starts ticked, so with the default index 5 the first resolved algorithm is the name
		// at index 5 followed by "-NUOS".
		nuosBox.setSelected(true);
		previewBox = new JCheckBox("quick low resolution preview");
		previewBox.setFont(AstroPixelProcessor.mainFont);
		previewBox.setForeground(new Color(204, 255, 255));
		// The preview starts enabled, so the constructor's startPreview call submits a loader
		// unless rotateCurrent is set.
		previewBox.setSelected(true);
		previewBox.addActionListener(new PreviewToggleListener(this));
		showButton = new JButton("show full resolution");
		// actionPerformed dispatches on these command strings, not on button labels; the apply
		// button sends "save".
		showButton.setActionCommand("show");
		showButton.addActionListener(this);
		showButton.setFont(AstroPixelProcessor.mainFont);
		showButton.setForeground(new Color(204, 255, 255));
		showButton.setBackground(Color.DARK_GRAY);
		cancelButton = new JButton("cancel");
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);
		cancelButton.setFont(AstroPixelProcessor.mainFont);
		cancelButton.setForeground(new Color(204, 255, 255));
		cancelButton.setBackground(Color.DARK_GRAY);
		applyButton = new JButton("rotate / resize");
		applyButton.setActionCommand("save");
		applyButton.addActionListener(this);
		applyButton.setFont(AstroPixelProcessor.mainFont);
		applyButton.setForeground(new Color(204, 255, 255));
		applyButton.setBackground(Color.DARK_GRAY);
		flipXBox = new JCheckBox("flip X");
		flipXBox.setFont(AstroPixelProcessor.mainFont);
		flipXBox.setForeground(new Color(204, 255, 255));
		flipXBox.addActionListener(new FlipXListener(this));
		flipYBox = new JCheckBox("flip Y");
		flipYBox.setFont(AstroPixelProcessor.mainFont);
		flipYBox.setForeground(new Color(204, 255, 255));
		flipYBox.addActionListener(new FlipYListener(this));
		topSeparator = new JSeparator(JSeparator.HORIZONTAL);
		topSeparator.setBackground(Color.BLACK);
		topSeparator.setForeground(new Color(102, 255, 255));
		bottomSeparator = new JSeparator(JSeparator.HORIZONTAL);
		bottomSeparator.setBackground(Color.BLACK);
		bottomSeparator.setForeground(new Color(102, 255, 255));
		// layout
		GridBagLayout gbl_view_9 = new GridBagLayout();
		// Four columns: 20-pixel margins on both sides of two 120-pixel content columns; most
		// controls span both content columns, while the flip boxes and the algorithm and NUOS pair
		// sit side by side.
		gbl_view_9.columnWidths = new int[] {20, 120, 120, 20};
		gbl_view_9.columnWeights = new double[] {0.0, 0.0, 0.0, 0.0};
		// Seventeen rows: rows 0, 2 and 16 hold no component and serve as spacing, and row 1 gives
		// the info area 100 pixels. All weights are zero, so no row or column takes extra space.
		gbl_view_9.rowHeights = new int[] {20, 100, 10, 40, 20, 40, 20, 40, 40, 40, 20, 40, 40, 20, 40, 40, 20};
		gbl_view_9.rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
		setLayout(gbl_view_9);
		setBackground(Color.BLACK);
		// 0
		GridBagConstraints gbc_infoArea = new GridBagConstraints();
		gbc_infoArea.gridx = 1;
		gbc_infoArea.gridy = 1;
		gbc_infoArea.gridwidth = 2;
		gbc_infoArea.fill = GridBagConstraints.BOTH;
		add(infoArea, gbc_infoArea);
		// 1
		// 2
		GridBagConstraints gbc_directionButton = new GridBagConstraints();
		gbc_directionButton.gridx = 1;
		gbc_directionButton.gridy = 3;
		gbc_directionButton.gridwidth = 2;
		gbc_directionButton.fill = GridBagConstraints.BOTH;
		gbc_directionButton.insets = new Insets(2, 0, 6, 0);
		add(directionButton, gbc_directionButton);
		// 3
		GridBagConstraints gbc_angleSlider = new GridBagConstraints();
		gbc_angleSlider.gridx = 1;
		gbc_angleSlider.gridy = 4;
		gbc_angleSlider.gridwidth = 2;
		gbc_angleSlider.fill = GridBagConstraints.BOTH;
		gbc_angleSlider.insets = new Insets(6, 0, 0, 0);
		add(angleSlider, gbc_angleSlider);
		// 4
		GridBagConstraints gbc_angleLabel = new GridBagConstraints();
		gbc_angleLabel.gridx = 1;
		gbc_angleLabel.gridy = 5;
		gbc_angleLabel.gridwidth = 2;
		gbc_angleLabel.fill = GridBagConstraints.BOTH;
		gbc_angleLabel.insets = new Insets(0, 0, 6, 0);
		add(angleLabel, gbc_angleLabel);
		// 5
		GridBagConstraints gbc_resizeSlider = new GridBagConstraints();
		gbc_resizeSlider.gridx = 1;
		gbc_resizeSlider.gridy = 6;
		gbc_resizeSlider.gridwidth = 2;
		gbc_resizeSlider.fill = GridBagConstraints.BOTH;
		gbc_resizeSlider.insets = new Insets(6, 0, 0, 0);
		add(resizeSlider, gbc_resizeSlider);
		// 6
		GridBagConstraints gbc_resizeLabel = new GridBagConstraints();
		gbc_resizeLabel.gridx = 1;
		gbc_resizeLabel.gridy = 7;
		gbc_resizeLabel.gridwidth = 2;
		gbc_resizeLabel.fill = GridBagConstraints.BOTH;
		gbc_resizeLabel.insets = new Insets(0, 0, 6, 0);
		add(resizeLabel, gbc_resizeLabel);
		// 7
		GridBagConstraints gbc_flipXBox = new GridBagConstraints();
		gbc_flipXBox.gridx = 1;
		gbc_flipXBox.gridy = 8;
		gbc_flipXBox.gridwidth = 1;
		gbc_flipXBox.anchor = GridBagConstraints.CENTER;
		gbc_flipXBox.insets = new Insets(2, 0, 2, 0);
		add(flipXBox, gbc_flipXBox);
		// 8
		GridBagConstraints gbc_flipYBox = new GridBagConstraints();
		gbc_flipYBox.gridx = 2;
		gbc_flipYBox.gridy = 8;
		gbc_flipYBox.gridwidth = 1;
		gbc_flipYBox.insets = new Insets(2, 0, 2, 0);
		add(flipYBox, gbc_flipYBox);
		// 9
		GridBagConstraints gbc_previewBox = new GridBagConstraints();
		gbc_previewBox.gridx = 1;
		gbc_previewBox.gridy = 9;
		gbc_previewBox.gridwidth = 2;
		gbc_previewBox.fill = GridBagConstraints.BOTH;
		gbc_previewBox.insets = new Insets(2, 0, 2, 0);
		add(previewBox, gbc_previewBox);
		// 10
		GridBagConstraints gbc_topSeparator = new GridBagConstraints();
		gbc_topSeparator.anchor = GridBagConstraints.WEST;
		gbc_topSeparator.gridx = 1;
		gbc_topSeparator.gridy = 10;
		gbc_topSeparator.gridwidth = 2;
		gbc_topSeparator.insets = new Insets(5, 0, 5, 0);
		gbc_topSeparator.fill = GridBagConstraints.HORIZONTAL;
		add(topSeparator, gbc_topSeparator);
		// 11
		GridBagConstraints gbc_algorithmBox = new GridBagConstraints();
		gbc_algorithmBox.gridx = 1;
		gbc_algorithmBox.gridy = 11;
		gbc_algorithmBox.gridwidth = 1;
		gbc_algorithmBox.fill = GridBagConstraints.BOTH;
		gbc_algorithmBox.insets = new Insets(2, 0, 2, 0);
		add(algorithmBox, gbc_algorithmBox);
		// 12
		GridBagConstraints gbc_nuosBox = new GridBagConstraints();
		gbc_nuosBox.gridx = 2;
		gbc_nuosBox.gridy = 11;
		gbc_nuosBox.gridwidth = 1;
		gbc_nuosBox.fill = GridBagConstraints.BOTH;
		gbc_nuosBox.insets = new Insets(2, 0, 2, 0);
		add(nuosBox, gbc_nuosBox);
		// 13
		GridBagConstraints gbc_showButton = new GridBagConstraints();
		gbc_showButton.gridx = 1;
		gbc_showButton.gridy = 12;
		gbc_showButton.gridwidth = 2;
		gbc_showButton.fill = GridBagConstraints.BOTH;
		gbc_showButton.insets = new Insets(2, 0, 2, 0);
		add(showButton, gbc_showButton);
		// 14
		GridBagConstraints gbc_bottomSeparator = new GridBagConstraints();
		gbc_bottomSeparator.anchor = GridBagConstraints.WEST;
		gbc_bottomSeparator.gridx = 1;
		gbc_bottomSeparator.gridy = 13;
		gbc_bottomSeparator.gridwidth = 2;
		gbc_bottomSeparator.insets = new Insets(5, 0, 5, 0);
		gbc_bottomSeparator.fill = GridBagConstraints.HORIZONTAL;
		add(bottomSeparator, gbc_bottomSeparator);
		// 15
		GridBagConstraints gbc_applyButton = new GridBagConstraints();
		gbc_applyButton.gridx = 1;
		gbc_applyButton.gridy = 14;
		gbc_applyButton.gridwidth = 2;
		gbc_applyButton.fill = GridBagConstraints.BOTH;
		gbc_applyButton.insets = new Insets(2, 0, 2, 0);
		add(applyButton, gbc_applyButton);
		// 16
		GridBagConstraints gbc_cancelButton = new GridBagConstraints();
		gbc_cancelButton.gridx = 1;
		gbc_cancelButton.gridy = 15;
		gbc_cancelButton.gridwidth = 2;
		gbc_cancelButton.fill = GridBagConstraints.BOTH;
		gbc_cancelButton.insets = new Insets(2, 0, 2, 0);
		add(cancelButton, gbc_cancelButton);
		// variables
		finished = false;
		accepted = false;
		// invokeLater only queues the task; it runs later on the event thread while this
		// constructor continues into the wait loop.
		SwingUtilities.invokeLater(new PanelInitTask(this));
		// preview
		if (!BatchRotateResizeTool.rotateCurrent) startPreview();
		// wait until the user confirms or cancels
		while (!finished) {
			// Polls every 10 ms. The caller must not be the event dispatch thread: finished is set
			// by actionPerformed, which runs from button events that a blocked event thread could
			// never deliver. An interrupt ends the wait as a cancel.
			try { Thread.sleep(10);
			} catch (InterruptedException ex) { accepted = false; finished = true; }
		} 
		// handle cleanup
		SwingUtilities.invokeLater(new ReleaseRunnable(this));
		// From here on the controls and the tool's shared references are null, so startPreview and
		// actionPerformed must not run after the constructor returns. The primitive and String
		// results stay in place for the getters.
		infoArea = null;
		applyButton = null;
		cancelButton = null;
		flipXBox = null;
		flipYBox = null;
		nuosBox = null;
		angleSlider = null;
		angleLabel = null;
		directionButton = null;
		algorithmBox = null;
		resizeSlider = null;
		resizeLabel = null;
		showButton = null;
		this.inputFile = null;
		this.parameters = null;
		tool.unusedParams = null;
		tool.messageArea = null;
		tool.deepSkyController = null;
		previewBox = null;
	}
	
	// true if the user confirmed the settings
	final boolean getAccepted() {
		// False after a cancel or an interrupted wait; true only when "save" was handled.
		return accepted;
	}
	
	// returns the rotation angle
	final int getAngle() {
		return angle;
	}
	
	// returns the spin direction
	final String getDirection() {
		return direction;
	}
	
	// returns the preferred resize factor
	final float getResizeFactor() {
		return resizeFactor;
	}
	
	// returns the preferred resampling algorithm
	final String getAlgorithm() {
		// May be null, as noted on the field; callers reading it after a cancel should expect
		// that.
		return algorithm;
	}
	
	// true if user wants to enable NUOS
	final boolean getNuos() {
		return nuos;
	}
	
	// true if user wants to flip image around X-axis
	final boolean getFlipX() {
		return flipX;
	}
	
	// true if user wants to flip image around Y-axis
	final boolean getFlipY() {
		return flipY;
	}
	
	// starts a low resolution preview with the current settings if enabled
	final void startPreview() {
		// Nothing happens when the preview box is cleared: the result fields keep their earlier
		// values and the running loader is not cancelled.
		if (previewBox.isSelected()) {
			// algorithm
			String selectedAlgorithm = algorithmBox.getItemAt(algorithmBox.getSelectedIndex());
			// Same rule as in actionPerformed: the first two filter names are used as they are,
			// and any other name gets "-NUOS" appended when the box is ticked. For example, with
			// index 5 and NUOS ticked, algorithm becomes the name at index 5 plus "-NUOS".
			String nuosIdentifier = "";
			// NUOS
			if (nuosBox.isSelected()) {
				nuosIdentifier = "-NUOS";
				nuos = true;
			} else nuos = false;
			// algorithm
			if (selectedAlgorithm.equals(AstroPixelProcessor.resamplingFilterNames[0])
			| selectedAlgorithm.equals(AstroPixelProcessor.resamplingFilterNames[1]))
			algorithm = selectedAlgorithm;
			else algorithm = selectedAlgorithm + nuosIdentifier;
			// flip X
			if (flipXBox.isSelected()) flipX = true;
			else flipX = false;
			// flip Y
			if (flipYBox.isSelected()) flipY = true;
			else flipY = false;
			// close active task
			if (tool.deepSkyController != null) {
				// cancel(true) is called only while the task is not done, and the slot is cleared
				// in either case before the replacement is stored, so it never points at a stale
				// task.
				if (!tool.deepSkyController.isDone()) tool.deepSkyController.cancel(true);
				tool.deepSkyController = null;
			}
			// preparing load task and submitting it to the executor
			tool.deepSkyController = new RotatedAndResizedImageLoader(tool, inputFile, parameters, true,
																 angle, direction, resizeFactor, algorithm, flipX, flipY,
																 true);
			// The final true argument is the only difference from the loader built for "show",
			// which passes false.
			AstroPixelProcessor.primaryExecutor.submit(tool.deepSkyController);
		}
	}
	
	// performs preview processing or confirms selected settings
	@Override
	public void actionPerformed(ActionEvent ae) {
		// confirms selected settings
		if ("save".equals(ae.getActionCommand())) {
			// algorithm
			String selectedAlgorithm = algorithmBox.getItemAt(algorithmBox.getSelectedIndex());
			// "save" resolves the settings just as startPreview does but submits no loader; it
			// only records the choices and ends the wait.
			String nuosIdentifier = "";
			// NUOS
			if (nuosBox.isSelected()) {
				nuosIdentifier = "-NUOS";
				nuos = true;
			} else nuos = false;
			if (selectedAlgorithm.equals(AstroPixelProcessor.resamplingFilterNames[0])
			| selectedAlgorithm.equals(AstroPixelProcessor.resamplingFilterNames[1]))
			algorithm = selectedAlgorithm;
			else algorithm = selectedAlgorithm + nuosIdentifier;
			// flip X
			if (flipXBox.isSelected())  flipX = true;
			else  flipX = false;
			// flip Y
			if (flipYBox.isSelected())  flipY = true;
			else  flipY = false;
			// accepted is written before finished, so once the polling constructor sees finished
			// set, it also sees the final accepted value.
			accepted = true;
			finished = true;
		}
		// cancels operation
		if ("cancel".equals(ae.getActionCommand())) {
			// Cancel leaves algorithm and the flip fields as an earlier preview set them; only
			// accepted tells the caller to ignore them.
			accepted = false;
			finished = true;
		}
		// full resolution preview
		if ("show".equals(ae.getActionCommand())) {
			// algorithm
			String selectedAlgorithm = algorithmBox.getItemAt(algorithmBox.getSelectedIndex());
			// Unlike startPreview, this branch runs whether or not the preview box is ticked.
			String nuosIdentifier = "";
			// NUOS
			if (nuosBox.isSelected()) {
				nuosIdentifier = "-NUOS";
				nuos = true;
			} else nuos = false;
			// algorithm
			if (selectedAlgorithm.equals (AstroPixelProcessor.resamplingFilterNames[0])
			| selectedAlgorithm.equals (AstroPixelProcessor.resamplingFilterNames[1]))
			algorithm = selectedAlgorithm;
			else algorithm = selectedAlgorithm + nuosIdentifier;
			// flip X
			if (flipXBox.isSelected()) flipX = true;
			else flipX = false;
			// flip Y
			if (flipYBox.isSelected()) flipY = true;
			else flipY = false;
			// close rotating image task
			if (tool.deepSkyController != null) {
				// Same replacement order as in startPreview: the previous loader is cancelled and
				// cleared before the new one is stored and submitted.
				if (!tool.deepSkyController.isDone()) tool.deepSkyController.cancel(true);
				tool.deepSkyController = null;
			}
			// preparing load task and submitting it to the executor
			tool.deepSkyController = new RotatedAndResizedImageLoader(tool, inputFile, parameters, true,
																 angle, direction, resizeFactor, algorithm, flipX, flipY,
																 false);
			// Submitted with false as the last argument, in contrast to the true that startPreview
			// passes.
			AstroPixelProcessor.primaryExecutor.submit(tool.deepSkyController);
		}
	}
	
	// shows this settings panel in place of the default panel
	final void openPreviewPane() {
		// Each step here is undone in reverse by closePreviewPane, including the
		// toolPanelShown flag and the divider.
		setOpaque(true);
		// Puts this panel into the shared scroll pane and swaps the scroll pane for
		// defaultToolPanel in toolContainer; updateUI then refreshes the container tree after the
		// swap.
		AstroPixelProcessor.toolScrollPane.setViewportView(this);
		AstroPixelProcessor.toolScrollPane.setVisible(true);
		AstroPixelProcessor.toolContainer.remove(AstroPixelProcessor.defaultToolPanel);
		AstroPixelProcessor.toolContainer.add(AstroPixelProcessor.toolScrollPane);
		AstroPixelProcessor.toolContainer.updateUI();
		AstroPixelProcessor.defaultToolPanel.setVisible(false);
		AstroPixelProcessor.toolPanelShown = true;
		if (!AstroPixelProcessor.compactLayout) {
			// remember the divider position, detach the side panel and hide the divider
			AstroPixelProcessor.savedDividerLocation = AstroPixelProcessor.mainSplitPane.getDividerLocation();
			AstroPixelProcessor.mainSplitPane.remove(AstroPixelProcessor.rightPanel);
			// A divider size of 0 hides it; closePreviewPane sets it back to 24.
			AstroPixelProcessor.mainSplitPane.setDividerSize(0);
		}
		// The flag is set before the redraw below so that the viewer's next paint sees the
		// request.
		MainWindow.refreshRequested = true;
		// redraw the current image
		if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) {
			// Exactly one viewer is redrawn: the detached or embedded OpenGL canvas when OpenGL is
			// both available and active, otherwise the Swing image panel.
			if (AstroPixelProcessor.imageViewerDetached) MainWindow.imageViewerCanvas.display();
			else MainWindow.imageCanvas.display();
		}
		else MainWindow.imagePanel.repaint();
		// registering event handlers again
		if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) {
			if (AstroPixelProcessor.imageViewerDetached) {
				// Each component listens to itself; removing before adding keeps a listener that
				// is already registered from being registered a second time.
				MainWindow.imageViewerCanvas.removeMouseListener(MainWindow.imageViewerCanvas);
				MainWindow.imageViewerCanvas.removeMouseMotionListener(MainWindow.imageViewerCanvas);
				MainWindow.imageViewerCanvas.removeMouseWheelListener(MainWindow.imageViewerCanvas);
				MainWindow.imageViewerCanvas.addMouseListener(MainWindow.imageViewerCanvas);
				MainWindow.imageViewerCanvas.addMouseMotionListener(MainWindow.imageViewerCanvas);
				MainWindow.imageViewerCanvas.addMouseWheelListener(MainWindow.imageViewerCanvas);

			}
			else {
				MainWindow.imageCanvas.removeMouseListener(MainWindow.imageCanvas);
				MainWindow.imageCanvas.removeMouseMotionListener(MainWindow.imageCanvas);
				MainWindow.imageCanvas.removeMouseWheelListener(MainWindow.imageCanvas);
				MainWindow.imageCanvas.addMouseListener(MainWindow.imageCanvas);
				MainWindow.imageCanvas.addMouseMotionListener(MainWindow.imageCanvas);
				MainWindow.imageCanvas.addMouseWheelListener(MainWindow.imageCanvas);
			}
		}
		else {
			MainWindow.imagePanel.removeMouseListener(MainWindow.imagePanel);
			MainWindow.imagePanel.removeMouseMotionListener(MainWindow.imagePanel);
			MainWindow.imagePanel.removeMouseWheelListener(MainWindow.imagePanel);
			MainWindow.imagePanel.addMouseListener(MainWindow.imagePanel);
			MainWindow.imagePanel.addMouseMotionListener(MainWindow.imagePanel);
			MainWindow.imagePanel.addMouseWheelListener(MainWindow.imagePanel);
		}
	}
	
	// removes this settings panel and restores the default panel
	final void closePreviewPane() {
		// Undoes openPreviewPane: the default panel is shown and put back, the scroll pane is
		// hidden and this panel removed from it, and the flag is cleared.
		AstroPixelProcessor.defaultToolPanel.setVisible(true);
		AstroPixelProcessor.toolContainer.remove(AstroPixelProcessor.toolScrollPane);
		AstroPixelProcessor.toolContainer.add(AstroPixelProcessor.defaultToolPanel);
		AstroPixelProcessor.toolContainer.updateUI();
		AstroPixelProcessor.toolScrollPane.setVisible(false);
		AstroPixelProcessor.toolScrollPane.remove(this);
		AstroPixelProcessor.toolPanelShown = false;
		if (!AstroPixelProcessor.compactLayout) {
			// reattach the side panel and reset the divider to its previous position
			AstroPixelProcessor.mainSplitPane.setRightComponent(AstroPixelProcessor.rightPanel);
			AstroPixelProcessor.mainSplitPane.setDividerLocation(AstroPixelProcessor.savedDividerLocation);
			// 24 is the divider width that openPreviewPane had reduced to 0.
			AstroPixelProcessor.mainSplitPane.setDividerSize(24);
		}
		MainWindow.refreshRequested = true;
		// redraw the current image
		if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) {
			// Same choice of viewer as in openPreviewPane, so the redraw reaches whichever viewer
			// is currently shown.
			if (AstroPixelProcessor.imageViewerDetached) MainWindow.imageViewerCanvas.display();
			else MainWindow.imageCanvas.display();
		}
		else MainWindow.imagePanel.repaint();
		// registering event handlers again
		if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) {
			if (AstroPixelProcessor.imageViewerDetached) {
				// Same remove-then-add sequence as in openPreviewPane, again keeping each
				// self-listener at a single registration.
				MainWindow.imageViewerCanvas.removeMouseListener(MainWindow.imageViewerCanvas);
				MainWindow.imageViewerCanvas.removeMouseMotionListener(MainWindow.imageViewerCanvas);
				MainWindow.imageViewerCanvas.removeMouseWheelListener(MainWindow.imageViewerCanvas);
				MainWindow.imageViewerCanvas.addMouseListener(MainWindow.imageViewerCanvas);
				MainWindow.imageViewerCanvas.addMouseMotionListener(MainWindow.imageViewerCanvas);
				MainWindow.imageViewerCanvas.addMouseWheelListener(MainWindow.imageViewerCanvas);
			}
			else {
				MainWindow.imageCanvas.removeMouseListener(MainWindow.imageCanvas);
				MainWindow.imageCanvas.removeMouseMotionListener(MainWindow.imageCanvas);
				MainWindow.imageCanvas.removeMouseWheelListener(MainWindow.imageCanvas);
				MainWindow.imageCanvas.addMouseListener(MainWindow.imageCanvas);
				MainWindow.imageCanvas.addMouseMotionListener(MainWindow.imageCanvas);
				MainWindow.imageCanvas.addMouseWheelListener(MainWindow.imageCanvas);
			}
		}
		else {
			MainWindow.imagePanel.removeMouseListener(MainWindow.imagePanel);
			MainWindow.imagePanel.removeMouseMotionListener(MainWindow.imagePanel);
			MainWindow.imagePanel.removeMouseWheelListener(MainWindow.imagePanel);
			MainWindow.imagePanel.addMouseListener(MainWindow.imagePanel);
			MainWindow.imagePanel.addMouseMotionListener(MainWindow.imagePanel);
			MainWindow.imagePanel.addMouseWheelListener(MainWindow.imagePanel);
		}
	}
}
