/*
 * Runs one interactive star reduction from a caller's thread. reduceStars() clears the shared
 * results and builds the controls on the event thread, then starts a loader on the given file. It
 * then polls two volatile flags that the button handler sets. Each calculate click replaces the
 * loader with one built from the current control values, but only when none is running.
 */
package com.dalrivio.starReducer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * The star reducer's panel, shown in place of the default tool panel. It puts its controls on the
 * action listener, which the image loader and the control listeners share, loads the frame (the
 * file, or the imported viewer image), and runs a star analysis and reduction on each click on
 * calculate. reduceStars() waits until OK (true, the reduced frame is on the action listener's
 * frames) or cancel (false).
 */
class StarReducerPanel extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1L;

	final StarReducerActionListener actions;
	private File file;
	private Object[] params;

	/**
	 * These values are read only when a loader is built, so a change reaches the image on the next
	 * calculate.
	 */
	int thresholdValue = 5;
	JLabel thresholdLabel;
	float starHalo = 1.0f;
	JLabel haloLabel;
	float correctionRadius = 1.5f;
	JLabel radiusLabel;
	boolean linearMode;
	JProgressBar progressBar;
	JSlider radiusControl;

	/**
	 * These are written by actionPerformed on the event thread and read by the polling loop in
	 * reduceStars; volatile makes those writes visible across the two threads.
	 */
	private volatile boolean done;
	private volatile boolean accepted;

	StarReducerPanel(StarReducerActionListener owner, File file, Object[] params) {
		this.actions = Objects.requireNonNull(owner);
		this.file = file;
		this.params = params;
	}

	/** Shows the panel, loads the frame and waits until OK or cancel. */
	boolean reduceStars() {
		// Clearing frames first keeps a result from an earlier run from making the final check
		// succeed.
		actions.fallbackFrames = null;
		actions.frames = null;
		actions.analysis = null;
		actions.analysisComplete = false;
		actions.analysisPending = true;
		try {
			// This blocks until the panel is built and shown; if the call fails, false is returned
			// before any loader starts.
			SwingUtilities.invokeAndWait(() -> {
				buildControls();
				swapIn(true);
			});
		} catch (Exception e) {
			return false;
		}
		// This must follow buildControls, because loader() reads the strength and iteration
		// sliders that buildControls creates.
		actions.workingFrame = loader(this.file, this.params);
		// Later loaders made by calculate therefore get a null file and null data.
		this.file = null;
		this.params = null;
		actions.workingFrame.execute();
		// This blocks the calling thread in 10 ms steps until OK or cancel sets done.
		while (!done) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt counts as cancel.
				accepted = false;
				done = true;
			}
		}
		// A loader that is still running is interrupted, so it does not outlive the panel.
		if (actions.workingFrame != null && !actions.workingFrame.isDone()) actions.workingFrame.cancel(true);
		SwingUtilities.invokeLater(() -> swapIn(false));
		// OK alone is not enough; the loader must also have placed the reduced frame on frames.
		return accepted && actions.frames != null;
	}

	private StarReducerImageLoader loader(File frameFile, Object[] frameData) {
		// The settings are captured here, so moving a slider does not change a loader that is
		// already running.
		StarReducerImageLoader loader = new StarReducerImageLoader(actions, frameFile, frameData, true, false, correctionRadius, starHalo,
				actions.strengthSlider.getValue(), actions.iterationSlider.getValue(), thresholdValue);
		// The loader receives its own property changes, such as its progress.
		loader.addPropertyChangeListener(loader);
		return loader;
	}

	private void buildControls() {
		setLayout(new GridLayout(0, 1, 2, 2));
		setBackground(Color.DARK_GRAY);
		actions.statusLabel = label("loading...");
		actions.progressBar = progressBar = new JProgressBar(0, 100);
		progressBar.setStringPainted(true);
		thresholdLabel = label("threshold = K*noise K:" + AstroPixelProcessor.integerFormat.format(thresholdValue));
		// The slider covers 1 to 50 and starts at the threshold of 5.
		actions.thresholdSlider = new JSlider(1, 50, thresholdValue);
		actions.thresholdSlider.addChangeListener(new ThresholdListener(this));
		radiusLabel = label("correction radius: " + AstroPixelProcessor.decimalFormat.format(correctionRadius));
		// The slider works in tenths: a radius of 1.5 sits at 15.
		actions.radiusSlider = new JSlider(5, 50, Math.round(correctionRadius * 10));
		actions.radiusSlider.addChangeListener(new CorrectionRadiusListener(this));
		haloLabel = label("correct star halo: " + AstroPixelProcessor.decimalFormat.format(starHalo));
		// One slider is stored under both names and starts at ten times the halo value, 10.
		actions.smoothingSlider = radiusControl = new JSlider(0, 50, Math.round(starHalo * 10));
		radiusControl.addChangeListener(new StarHaloListener(this));
		JLabel strengthLabel = label("star size %");
		actions.strengthSlider = new JSlider(1, 100, 50);
		JLabel iterationLabel = label("peak intensity %");
		actions.iterationSlider = new JSlider(1, 100, 50);
		actions.linearCheckBox = new JCheckBox("linear data");
		actions.linearCheckBox.addActionListener(new ControlsEnableListener(this));
		actions.toggleButton = new JToggleButton("show original/reduced");
		actions.toggleButton.setEnabled(false);
		actions.toggleButton.addItemListener(new ViewToggleListener(this));
		// The action commands differ from the labels (for example "OK & save" sends "Ok"), and
		// actionPerformed matches only the commands.
		actions.browseButton = button("calculate", "calculate");
		actions.resetButton = button("stop", "stop");
		actions.startButton = button("OK & save", "Ok");
		actions.startButton.setEnabled(false);
		actions.stopButton = button("cancel", "cancel");
		// With zero rows and one column, GridLayout stacks these components in this order, one per
		// row.
		JComponent[] rows = { actions.statusLabel, progressBar, thresholdLabel, actions.thresholdSlider, radiusLabel, actions.radiusSlider,
				haloLabel, radiusControl, strengthLabel, actions.strengthSlider, iterationLabel, actions.iterationSlider, actions.linearCheckBox,
				actions.toggleButton, actions.browseButton, actions.resetButton, actions.startButton, actions.stopButton };
		for (JComponent row : rows) add(row);
	}

	private static JLabel label(String text) {
		JLabel label = new JLabel(text);
		label.setFont(AstroPixelProcessor.defaultFont);
		label.setForeground(new Color(204, 255, 255));
		return label;
	}

	private JButton button(String text, String command) {
		JButton button = new JButton(text);
		button.setFont(AstroPixelProcessor.defaultFont);
		button.setActionCommand(command);
		button.addActionListener(this);
		return button;
	}

	/** Swaps this panel with the default tool panel. */
	private void swapIn(boolean visible) {
		if (visible) {
			AstroPixelProcessor.toolScrollPane.setViewportView(this);
			AstroPixelProcessor.toolContainer.remove(AstroPixelProcessor.defaultToolPanel);
			AstroPixelProcessor.toolContainer.add(AstroPixelProcessor.toolScrollPane);
		} else {
			AstroPixelProcessor.toolScrollPane.remove(this);
			AstroPixelProcessor.toolContainer.remove(AstroPixelProcessor.toolScrollPane);
			AstroPixelProcessor.toolContainer.add(AstroPixelProcessor.defaultToolPanel);
		}
		// One of the two panels is visible at any time, and toolPanelShown records which one.
		AstroPixelProcessor.toolScrollPane.setVisible(visible);
		AstroPixelProcessor.defaultToolPanel.setVisible(!visible);
		AstroPixelProcessor.toolPanelShown = visible;
		// Components were added or removed, so the container must be laid out again and repainted.
		refresh();
	}

	void refresh() {
		AstroPixelProcessor.toolContainer.revalidate();
		AstroPixelProcessor.toolContainer.repaint();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if ("calculate".equals(e.getActionCommand())) {
			// A click while a loader is still running is ignored.
			if (actions.workingFrame == null || actions.workingFrame.isDone()) {
				actions.workingFrame = loader(null, null);
				actions.workingFrame.execute();
			}
		} else if ("stop".equals(e.getActionCommand())) {
			// Stop interrupts only the calculation; the panel stays open and reduceStars keeps
			// waiting.
			if (actions.workingFrame != null && !actions.workingFrame.isDone()) actions.workingFrame.cancel(true);
		} else if ("Ok".equals(e.getActionCommand())) {
			// accepted is set before done, so once the polling loop sees done it also sees
			// accepted as true.
			accepted = true;
			done = true;
		} else if ("cancel".equals(e.getActionCommand())) {
			accepted = false;
			done = true;
		}
	}
}
