/*
 * Holds the HSL selective color settings of eight hue groups and turns user input into them: the
 * four shift sliders and two range sliders of each group write into parallel arrays indexed by
 * group, and the hue group combo picks which index stateChanged updates and which controls
 * ControlsRelayout shows. The constructor reads sky level, noise and chroma from slots 6, 9 and 36
 * of the image data, builds every control, and then swaps the panel into view on the event thread.
 * The buttons map to SelectiveColorWorker2 runs that differ only in three boolean flags. The field
 * `running` tracks the last worker for cancel, and close clears the image and sets ready.
 */
package com.dalrivio.selectiveColor;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.imageLoaders.ImageLoadTask2;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The HSL selective color panel, shown in place of the default tool panel while the tool runs.
 * For each of the eight hue groups of HueSectorWeights (reds ... magentas, neutrals, all colors)
 * it holds a range preset, the hue, saturation, lightness and luminance shifts and the lightness
 * range they act on; the combo box shows the controls of one group at a time (ControlsRelayout).
 * Its buttons start SelectiveColorWorker2: calculate shows the result, show selection shows the
 * weight of the selected group, apply keeps the result as the panel's image, OK & save saves it
 * and closes the tool, close closes it; ready tells SelectiveColorWorker that the tool is closed.
 */
class SelectiveColorPanel extends JPanel implements ActionListener, ChangeListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Index i here is the group index used by every per-group array and control array below, so
	 * their length of 8 must match this list.
	 */
	static final String[] groupNames = { "reds", "yellows", "greens", "cyans", "blues", "magentas", "neutrals", "all colors" };

	/**
	 * Items of each group's preset box, in the order built into the presets array;
	 * completeRangestring is the initial selection of every box.
	 */
	final String onlySkyBackgroundString = "only sky background";
	final String SkyBackground1noiseString = "sky background + 1 noise";
	final String SkyBackground2noiseString = "sky background + 2 noise";
	final String SkyBackground3noiseString = "sky background + 3 noise";
	final String SkyBackgroundTo25String = "sky background to 25%";
	final String SkyBackground1noiseTo25String = "sky background + 1 noise to 25%";
	final String SkyBackground2noiseTo25String = "sky background + 2 noise to 25%";
	final String SkyBackground3noiseTo25String = "sky background + 3 noise to 25%";
	final String SkyBackgroundTo50String = "sky background to 50%";
	final String SkyBackground1noiseTo50String = "sky background + 1 noise to 50%";
	final String SkyBackground2noiseTo50String = "sky background + 2 noise to 50%";
	final String SkyBackground3noiseTo50String = "sky background + 3 noise to 50%";
	final String SkyBackgroundTo75String = "sky background to 75%";
	final String SkyBackground1noiseTo75String = "sky background + 1 noise to 75%";
	final String SkyBackground2noiseTo75String = "sky background + 2 noise to 75%";
	final String SkyBackground3noiseTo75String = "sky background + 3 noise to 75%";
	final String topThreeQstring = "top 75%";
	final String topHalfstring = "top 50%";
	final String highlightstring = "highlights 25%";
	final String completeRangestring = "complete range";

	/** The image the tool works on; apply replaces it with the result. */
	Object[] imageData;
	/** Sky level (slot 6), noise sigma (slot 9) and average background chroma (slot 36, the saturation limit). */
	double skyLevel, noiseSigma, weights;
	/** Lower end of the lightness range after a reset. */
	double defaultRange = 0.0;
	/**
	 * Written by close on the event thread; volatile so another thread polling it sees the change
	 * without locking.
	 */
	volatile boolean ready;

	/**
	 * Shifts are slider value / 100, so they range from -1 to 1; a saturation slider at -40 stores
	 * -0.40.
	 */
	double[] hueShift = new double[8], saturationShift = new double[8], lightnessShift = new double[8], luminanceShift = new double[8];
	/**
	 * Range ends are slider value / 100000, so they range from 0 to 1; rangeEnd starts at 0.5,
	 * matching a slider value of 50000.
	 */
	double[] rangeStart = new double[8], rangeEnd = new double[8];
	/** SliderLevelListener and ThresholdSliderListener write the hue shift and the range start under these names. */
	double[] levelValues = hueShift, thresholdValues = rangeStart;

	JSlider[] shiftSliders = new JSlider[8], saturationSliders = new JSlider[8], lightnessSliders = new JSlider[8],
			luminanceSliders = new JSlider[8], rangeStartSliders = new JSlider[8], rangeEndSliders = new JSlider[8];
	/**
	 * These aliases name the same arrays, so lowerSliders[i] is rangeStartSliders[i].
	 */
	JSlider[] lowerSliders = rangeStartSliders, upperSliders = rangeEndSliders;
	JLabel[] hueLabels = new JLabel[8], saturationLabels = new JLabel[8], lightnessLabels = new JLabel[8],
			luminanceLabels = new JLabel[8], rangeStartLabels = new JLabel[8], rangeEndLabels = new JLabel[8];
	/**
	 * These aliases name the same label arrays as hueLabels and rangeStartLabels.
	 */
	JLabel[] levelLabels = hueLabels, thresholdLabels = rangeStartLabels;
	/**
	 * Created as a raw array in the constructor, which is why the constructor suppresses the
	 * unchecked warning.
	 */
	JComboBox<String>[] presetBoxes;

	JComboBox<String> channelCombo = new JComboBox<>(groupNames);
	JButton loadButton, calculateButton, resetButton, applyButton, previewButton, closeButton, stopButton, cancelButton;
	JProgressBar progressBar = new JProgressBar(0, 100);

	/** The panel whose controls ControlsRelayout swaps, and the names it uses for them. */
	final SelectiveColorPanel panel = this;
	/**
	 * Both names refer to channelCombo.
	 */
	JComboBox<String> comboBox = channelCombo, channelSelector = channelCombo;
	/**
	 * Both start at 0, matching the group-0 controls the constructor lays out.
	 */
	int selectedIndex, currentIndex;
	JComponent[] primaryControls;
	/**
	 * Each alias shares its array with the named slider array above, so it sees the same eight
	 * sliders.
	 */
	JSlider[] sliderA = shiftSliders, sliderB = saturationSliders, sliderC = lightnessSliders, sliderD = luminanceSliders,
			sliderE = rangeStartSliders, sliderF = rangeEndSliders;
	/**
	 * Despite the name, these are the value labels and not spinners.
	 */
	JLabel[] spinnerA = hueLabels, spinnerB = saturationLabels, spinnerC = lightnessLabels, spinnerD = luminanceLabels,
			spinnerE = rangeStartLabels, spinnerF = rangeEndLabels;
	JLabel headerLabel, secondaryLabel, thirdLabel;
	/**
	 * One caption per slider row, shared by all groups, so a relayout can keep them while the
	 * group's sliders change.
	 */
	JLabel footerA = label("hue shift"), footerB = label("saturation shift"), footerC = label("lightness shift"),
			footerD = label("luminance shift"), footerE = label("range start"), footerF = label("range end");

	/**
	 * The last started worker; cancel acts only on this one.
	 */
	private SwingWorker<?, ?> running;

	@SuppressWarnings("unchecked")
	SelectiveColorPanel(Object[] imageData) {
		super(new GridBagLayout());
		setBackground(Color.DARK_GRAY);
		this.imageData = imageData;
		// Unboxing throws NullPointerException if a slot is null, and the cast fails if a slot
		// holds anything but a Double.
		skyLevel = (Double) imageData[6];
		noiseSigma = (Double) imageData[9];
		weights = (Double) imageData[36];
		headerLabel = label("sky level: " + AstroPixelProcessor.valueFormat.format(skyLevel));
		secondaryLabel = label("noise: " + AstroPixelProcessor.valueFormat.format(noiseSigma));
		thirdLabel = label("average chroma: " + AstroPixelProcessor.valueFormat.format(weights));
		String[] presets = { onlySkyBackgroundString, SkyBackground1noiseString, SkyBackground2noiseString, SkyBackground3noiseString,
				SkyBackgroundTo25String, SkyBackground1noiseTo25String, SkyBackground2noiseTo25String, SkyBackground3noiseTo25String,
				SkyBackgroundTo50String, SkyBackground1noiseTo50String, SkyBackground2noiseTo50String, SkyBackground3noiseTo50String,
				SkyBackgroundTo75String, SkyBackground1noiseTo75String, SkyBackground2noiseTo75String, SkyBackground3noiseTo75String,
				topThreeQstring, topHalfstring, highlightstring, completeRangestring };
		presetBoxes = new JComboBox[8];
		primaryControls = presetBoxes;
		NoiseLevelPresetListener presetListener = new NoiseLevelPresetListener(this);
		SliderLevelListener levelListener = new SliderLevelListener(this);
		ThresholdSliderListener thresholdListener = new ThresholdSliderListener(this);
		// The hue slider reports to SliderLevelListener and the range start slider to
		// ThresholdSliderListener; the other four report to this panel's stateChanged.
		for (int i = 0; i < 8; i++) {
			presetBoxes[i] = new JComboBox<>(presets);
			presetBoxes[i].setSelectedItem(completeRangestring);
			presetBoxes[i].addActionListener(presetListener);
			shiftSliders[i] = slider(-100, 100, 0, levelListener);
			saturationSliders[i] = slider(-100, 100, 0, this);
			lightnessSliders[i] = slider(-100, 100, 0, this);
			luminanceSliders[i] = slider(-100, 100, 0, this);
			rangeStart[i] = defaultRange;
			rangeEnd[i] = 0.5;
			// With defaultRange 0.0 the slider starts at 0; a defaultRange of 0.25 would give
			// 25000.
			rangeStartSliders[i] = slider(0, 100000, (int) (defaultRange * 100000), thresholdListener);
			rangeEndSliders[i] = slider(0, 100000, 50000, this);
			hueLabels[i] = label(AstroPixelProcessor.shiftFormat.format(0.0) + " ");
			saturationLabels[i] = label(AstroPixelProcessor.shiftFormat.format(0.0) + " ");
			lightnessLabels[i] = label(AstroPixelProcessor.shiftFormat.format(0.0) + " ");
			luminanceLabels[i] = label(AstroPixelProcessor.valueFormat.format(0.0) + " ");
			rangeStartLabels[i] = label(AstroPixelProcessor.valueFormat.format(rangeStart[i]) + " ");
			rangeEndLabels[i] = label(AstroPixelProcessor.valueFormat.format(rangeEnd[i]) + " ");
		}
		// The second argument is the action command that actionPerformed tests. Button text and
		// command differ: "OK & save" sends "save" and "close" sends "close".
		loadButton = button("show image", "load");
		calculateButton = button("calculate", "calculate");
		previewButton = button("show selection", "preview");
		applyButton = button("apply", "apply");
		resetButton = button("reset", "reset");
		closeButton = button("OK & save", "save");
		stopButton = button("close", "close");
		cancelButton = button("cancel", "cancel");
		cancelButton.setEnabled(false);
		progressBar.setStringPainted(true);
		// The twelve top components take grid rows 0 to 11, each spanning all four columns.
		JComponent[] top = { label("HSL selective color"), loadButton, calculateButton, previewButton, applyButton, resetButton,
				closeButton, stopButton, cancelButton, progressBar, label("hue group"), channelCombo };
		for (int row = 0; row < top.length; row++) {
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridx = 0;
			gbc.gridy = row;
			gbc.gridwidth = 4;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.insets = new Insets(2, 0, 2, 0);
			add(top[row], gbc);
		}
		// the controls of group 0 in the rows ControlsRelayout uses for the selected group
		JComponent[][] rows = { { presetBoxes[0] }, { headerLabel }, { secondaryLabel }, { thirdLabel },
				{ shiftSliders[0], hueLabels[0] }, { footerA }, { saturationSliders[0], saturationLabels[0] }, { footerB },
				{ lightnessSliders[0], lightnessLabels[0] }, { footerC }, { luminanceSliders[0], luminanceLabels[0] }, { footerD },
				{ rangeStartSliders[0], rangeStartLabels[0] }, { footerE }, { rangeEndSliders[0], rangeEndLabels[0] }, { footerF } };
		// Group rows start at gridy 15. The empty rows 12 to 14 take no space in GridBagLayout. A
		// lone component spans four columns; in a pair the slider takes columns 0 and 1 and its
		// label column 3.
		for (int row = 0; row < rows.length; row++) {
			for (int c = 0; c < rows[row].length; c++) {
				GridBagConstraints gbc = new GridBagConstraints();
				gbc.gridx = c == 0 ? 0 : 3;
				gbc.gridy = 15 + row;
				gbc.gridwidth = rows[row].length == 1 ? 4 : c == 0 ? 2 : 1;
				add(rows[row][c], gbc);
			}
		}
		selectedIndex = currentIndex = 0;
		// Registered only after every control exists, so a combo selection event can never run
		// ControlsRelayout on a half-built panel.
		channelCombo.addActionListener(this);
		// Deferred to the event thread, so the panel is fully built before it becomes the viewport
		// view.
		SwingUtilities.invokeLater(() -> swapIn(true));
	}

	/** Limits a value to 0 .. max. */
	static double clamp(double value, double max) {
		// For example, clamp(1.3, 1) gives 1 and clamp(-0.2, 1) gives 0. NaN fails both tests and
		// is returned unchanged.
		if (value > max) return max;
		if (value < 0) return 0;
		return value;
	}

	private static JLabel label(String text) {
		JLabel label = new JLabel(text);
		label.setFont(AstroPixelProcessor.defaultFont);
		label.setForeground(new Color(204, 255, 255));
		return label;
	}

	private static JSlider slider(int min, int max, int value, ChangeListener listener) {
		JSlider slider = new JSlider(min, max, value);
		slider.setBackground(Color.DARK_GRAY);
		slider.addChangeListener(listener);
		return slider;
	}

	private JButton button(String text, String command) {
		JButton button = new JButton(text);
		button.setFont(AstroPixelProcessor.defaultFont);
		button.setActionCommand(command);
		button.addActionListener(this);
		return button;
	}

	/** The shifts other than hue (SliderLevelListener) and the range end, of the selected group. */
	@Override
	public void stateChanged(ChangeEvent ce) {
		// Only the selected group's sliders are matched. Events from other groups' sliders, such
		// as the setValue calls in reset, fall through and change nothing here.
		int index = channelCombo.getSelectedIndex();
		Object source = ce.getSource();
		if (source == saturationSliders[index]) {
			saturationShift[index] = saturationSliders[index].getValue() / 100.0;
			saturationLabels[index].setText(AstroPixelProcessor.shiftFormat.format(saturationShift[index]) + " ");
		} else if (source == lightnessSliders[index]) {
			lightnessShift[index] = lightnessSliders[index].getValue() / 100.0;
			lightnessLabels[index].setText(AstroPixelProcessor.shiftFormat.format(lightnessShift[index]) + " ");
		} else if (source == luminanceSliders[index]) {
			luminanceShift[index] = luminanceSliders[index].getValue() / 100.0;
			luminanceLabels[index].setText(AstroPixelProcessor.valueFormat.format(luminanceShift[index]) + " ");
		} else if (source == rangeEndSliders[index]) {
			// A range end slider at 75000 stores 0.75.
			rangeEnd[index] = rangeEndSliders[index].getValue() / 100000.0;
			rangeEndLabels[index].setText(AstroPixelProcessor.valueFormat.format(rangeEnd[index]) + " ");
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		// The combo is tested by source first, because its action command is not one of the button
		// commands.
		if (e.getSource() == channelCombo) {
			new ControlsRelayout(this).run();
		} else if ("load".equals(command)) {
			ImageLoadTask2.submitAndShowPanel(imageData);
		} else if ("calculate".equals(command)) {
			// The three flags run in this order: calculate sets none, preview sets the third,
			// apply sets the first and save sets the second.
			start(new SelectiveColorWorker2(this, imageData, false, false, false));
		} else if ("preview".equals(command)) {
			start(new SelectiveColorWorker2(this, imageData, false, false, true));
		} else if ("apply".equals(command)) {
			start(new SelectiveColorWorker2(this, imageData, true, false, false));
		} else if ("save".equals(command)) {
			SelectiveColorWorker2 saver = new SelectiveColorWorker2(this, imageData, false, true, false);
			// The "state" event also fires when the worker starts, so isDone limits close to a
			// finished save that was not cancelled.
			saver.addPropertyChangeListener(evt -> {
				if (saver.isDone() && "state".equals(evt.getPropertyName()) && !saver.isCancelled()) close();
			});
			start(saver);
		} else if ("reset".equals(command)) {
			// The arrays are cleared explicitly after the sliders, because stateChanged updates
			// only the selected group and would leave the other groups' values stale.
			for (int i = 0; i < 8; i++) {
				shiftSliders[i].setValue(0);
				saturationSliders[i].setValue(0);
				lightnessSliders[i].setValue(0);
				luminanceSliders[i].setValue(0);
				rangeStartSliders[i].setValue((int) (defaultRange * 100000));
				rangeEndSliders[i].setValue(50000);
				hueShift[i] = saturationShift[i] = lightnessShift[i] = luminanceShift[i] = 0.0;
				rangeStart[i] = defaultRange;
				rangeEnd[i] = 0.5;
			}
		} else if ("cancel".equals(command)) {
			// cancel(true) may interrupt the worker thread; a finished or missing worker is left
			// alone.
			if (running != null && !running.isDone()) running.cancel(true);
		} else if ("close".equals(command)) {
			close();
		}
	}

	private void start(SelectiveColorWorker2 worker) {
		// The worker listens to its own property changes and is registered before execute, so it
		// sees every state event; running records it for cancel.
		worker.addPropertyChangeListener(worker);
		running = worker;
		worker.execute();
	}

	/**
	 * ready is written last, so by volatile ordering a thread that sees it true also sees the
	 * panel swapped out and imageData null.
	 */
	private void close() {
		swapIn(false);
		imageData = null;
		ready = true;
	}

	/** Swaps this panel with the default tool panel. */
	private void swapIn(boolean visible) {
		// true puts this panel in the scroll pane in place of the default tool panel, and false
		// reverses it. The revalidate and repaint at the end make the container lay out and draw
		// its changed children.
		if (visible) {
			AstroPixelProcessor.toolScrollPane.setViewportView(this);
			AstroPixelProcessor.toolContainer.remove(AstroPixelProcessor.defaultToolPanel);
			AstroPixelProcessor.toolContainer.add(AstroPixelProcessor.toolScrollPane);
		} else {
			AstroPixelProcessor.toolScrollPane.setViewportView(null);
			AstroPixelProcessor.toolContainer.remove(AstroPixelProcessor.toolScrollPane);
			AstroPixelProcessor.toolContainer.add(AstroPixelProcessor.defaultToolPanel);
		}
		AstroPixelProcessor.toolScrollPane.setVisible(visible);
		AstroPixelProcessor.defaultToolPanel.setVisible(!visible);
		AstroPixelProcessor.toolPanelShown = visible;
		AstroPixelProcessor.toolContainer.revalidate();
		AstroPixelProcessor.toolContainer.repaint();
	}
}
