/*
 * Builds the combine-RGB window on the event dispatch thread and keeps one list of channel rows
 * that both the window and the workers read. Loading, removing and combining run elsewhere: the
 * load and remove paths call back through lock, unlock, refresh and dialogClosed, while process
 * runs on the primary executor. process snapshots the rows and slider values, splits the image
 * height into bands for a kernel chosen by the channel count, waits for them on the secondary
 * executor, and stores the result in combined. finish later saves whatever combined holds at that
 * moment.
 */
package com.dalrivio.combineRGB;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.frameDetails.FrameListUpdater;
import com.dalrivio.imageLoaders.ImageLoadTask2;
import com.dalrivio.imageSavers.ImageSaverWorker;
import com.dalrivio.previewFilter.PreviewFilter;
import com.dalrivio.tools.RasterImageFactory;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.File;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeListener;

/**
 * The combine-RGB window. Each loaded channel is a row of rows, {file, description, image data,
 * composite formula, formula set}, shown with four sliders (its red, green, blue and luminance
 * weight in percent), its background slider (the part of its location that is subtracted, in
 * thousandths) and its stretch slider (in thousandths). Below them: the formula set, which presets
 * the rows' weights, the combine mode, the output background, the part of the colour luminance
 * kept under a luminance channel, and the scale. "add channels" loads files through
 * FileChooserRunnable and CombineRGBImageLoader, "process" combines the rows with the row kernel
 * for their count and shows the result, "save" writes it as a 32-bit FITS in the work directory
 * and adds it to the frame list, "close" ends the tool: completed is what CombineRgbWorker2 waits
 * for. The window is also the main window's processingLock (busy while channels load, refreshed
 * after) and its dialogMonitor (refreshed after a channel was removed).
 */
public class ChannelController implements ActionListener {

	/**
	 * Static, so a newly built window replaces the combo every instance refers to.
	 */
	static JComboBox filterCombo;
	/**
	 * unlock clears this flag; it is static and volatile so other threads see the change.
	 */
	static volatile boolean loading;

	/**
	 * Each element is an Object[] row; entry 2 is itself an Object[] whose entry 1 process reads
	 * as the channel's BufferedImage.
	 */
	final ArrayList rows = new ArrayList();
	/**
	 * Red weight slider per row slot; the nine slots match the nine row counts that kernel
	 * handles.
	 */
	final JSlider[] channelSliders1 = new JSlider[9];
	/**
	 * Green weight slider per row slot.
	 */
	final JSlider[] channelSliders2 = new JSlider[9];
	/**
	 * Blue weight slider per row slot.
	 */
	final JSlider[] channelSliders3 = new JSlider[9];
	/**
	 * Luminance weight slider per row slot; a value above zero in any row turns on the luminance
	 * path in process.
	 */
	final JSlider[] channelSliders4 = new JSlider[9];

	/**
	 * Background values for row slots 0 to 6 in thousandths; the default 1000 becomes 1.0 in
	 * process.
	 */
	int backgroundValue1 = 1000, backgroundValue2 = 1000, backgroundValue3 = 1000, backgroundValue4 = 1000,
			backgroundValue5 = 1000, backgroundValue6 = 1000, backgroundValue7 = 1000;
	JLabel backgroundLabel1, backgroundLabel2, backgroundLabel3, backgroundLabel4, backgroundLabel5, backgroundLabel6,
			backgroundLabel7;
	/**
	 * Stretch values for row slots 0 to 7 in thousandths; 2500 becomes 2.5 in process.
	 */
	int zoomValue1 = 1000, zoomValue2 = 1000, zoomValue3 = 1000, zoomValue4 = 1000, zoomValue5 = 1000, zoomValue6 = 1000,
			zoomValue7 = 1000, zoomValue8 = 1000;
	JLabel zoomLabel1, zoomLabel2, zoomLabel3, zoomLabel4, zoomLabel5, zoomLabel6, zoomLabel7, zoomLabel8;
	/**
	 * Thousandths: the default 100 reaches the kernel as 0.1.
	 */
	int backgroundLevel = 100;
	int secondBackgroundLevel = 0;
	/**
	 * Thousandths with a slider minimum of 1: the default 10 reaches the kernel as 0.01.
	 */
	int scaleValue = 10;
	JLabel backgroundLabel, secondBackgroundLabel, scaleLabel;

	JButton processButton;
	/**
	 * Set by cancel and read from another thread, hence volatile.
	 */
	volatile boolean completed;

	JFrame frame;
	private JPanel channelPanel;
	private JComboBox modeCombo;
	private JButton addButton, removeButton, saveButton, closeButton;
	/** The image data of the last combine, or null. */
	volatile Object[] combined;
	/**
	 * Holds only the most recent process or save submission; an earlier one is not tracked.
	 */
	volatile Future processTask;

	/**
	 * Registering as lock and monitor happens before the window exists, so lock, unlock or refresh
	 * can arrive while buttons and panels are still null.
	 */
	ChannelController() {
		MainWindow.processingLock = this;
		MainWindow.dialogMonitor = this;
		// Swing components must be built on the event dispatch thread, so the window is created
		// later there.
		SwingUtilities.invokeLater(this::begin);
	}

	/** Builds and shows the window (EDT). */
	void begin() {
		filterCombo = new JComboBox(CompositeFormulaDialog.filterNames);
		filterCombo.setSelectedIndex(CompositeFormulaDialog.lastFilterIndex);
		filterCombo.addActionListener(new ComboSelectionListener(this));
		modeCombo = new JComboBox(AstroPixelProcessor.combineModes);
		// Index 1 of the combine modes is the starting mode.
		modeCombo.setSelectedIndex(1);
		modeCombo.addActionListener(new ClickButtonListener(this));
		backgroundLabel = label("bg " + AstroPixelProcessor.decimalFormat.format(backgroundLevel / 1000.0) + " ");
		secondBackgroundLabel = label("bg " + AstroPixelProcessor.decimalFormat.format(secondBackgroundLevel / 1000.0) + " ");
		// With the default scaleValue of 10, the label starts as the formatted value of 0.01.
		scaleLabel = label("x " + AstroPixelProcessor.decimalFormat.format(scaleValue / 1000.0) + " ");
		addButton = button("add channels", "add");
		removeButton = button("remove channel", "remove");
		processButton = button("process", "process");
		saveButton = button("save", "save");
		closeButton = button("close", "close");

		channelPanel = new JPanel(new GridBagLayout());
		channelPanel.setBackground(Color.DARK_GRAY);
		JPanel controls = new JPanel(new GridBagLayout());
		controls.setBackground(Color.DARK_GRAY);
		int y = 0;
		addRow(controls, y++, label("composite formula"), filterCombo, null);
		addRow(controls, y++, label("mode"), modeCombo, null);
		addRow(controls, y++, label("output background"), slider(0, 1000, backgroundLevel, new BackgroundLevelSliderListener(this)), backgroundLabel);
		addRow(controls, y++, label("colour luminance kept"), slider(0, 1000, secondBackgroundLevel, new SecondBackgroundSliderListener(this)), secondBackgroundLabel);
		addRow(controls, y++, label("scale"), slider(1, 1000, scaleValue, new ScaleSliderListener(this)), scaleLabel);
		JPanel buttons = new JPanel();
		buttons.setBackground(Color.DARK_GRAY);
		for (JButton b : new JButton[] { addButton, removeButton, processButton, saveButton, closeButton }) buttons.add(b);

		JPanel content = new JPanel(new GridBagLayout());
		content.setBackground(Color.DARK_GRAY);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(4, 4, 4, 4);
		content.add(channelPanel, c);
		content.add(controls, c);
		content.add(buttons, c);
		frame = new JFrame("Combine RGB");
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.setContentPane(content);
		// refreshChannels packs the frame, so this must come after the frame is created and before
		// it is positioned and shown.
		refreshChannels();
		frame.setLocationRelativeTo(AstroPixelProcessor.mainFrame);
		frame.setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		switch (e.getActionCommand()) {
		case "add":
			// Deferred to the event dispatch thread, so the file chooser opens after this event
			// has finished.
			SwingUtilities.invokeLater(new ReloadRunnable(this));
			break;
		case "remove":
			// The dialog gets the live rows list, not a copy.
			new ChannelRemovePanel().populate(rows);
			break;
		case "process":
			// A combine with no rows is skipped here; process also returns for counts above nine.
			if (!rows.isEmpty()) processTask = AstroPixelProcessor.primaryExecutor.submit(new ProcessRunnable(this));
			break;
		case "save":
			// Saving runs on the same executor as processing and saves whatever combined holds
			// when finish starts.
			processTask = AstroPixelProcessor.primaryExecutor.submit(this::finish);
			break;
		case "close":
			cancel();
			break;
		default:
		}
	}

	/** Asks for the files of new channels (EDT); CombineRGBImageLoader adds them to rows. */
	void reload() {
		// Runs the chooser directly on the calling thread rather than submitting it.
		new FileChooserRunnable(this).run();
	}

	/** Taken by CombineRGBImageLoader while it loads: the window's buttons are off. */
	public void lock() {
		// Buttons that do not exist yet are skipped by setButtonsEnabled.
		setButtonsEnabled(false);
	}

	public void unlock() {
		loading = false;
		setButtonsEnabled(true);
	}

	/** After a load: the rows are shown again and combined. */
	public void refresh() {
		refreshChannels();
		// doClick goes through the button model, so the combine starts only while the button is
		// enabled, and actionPerformed still requires non-empty rows.
		processButton.doClick();
	}

	/** After the remove dialog: the rows are shown again and combined, or the viewer is cleared. */
	public void dialogClosed() {
		// Deferred to the event dispatch thread because the remove dialog may call this from
		// elsewhere.
		SwingUtilities.invokeLater(new BackgroundResetTask(this));
	}

	/** Lays out one row of controls per channel; a row keeps its slider values across refreshes. */
	void refreshChannels() {
		// Keyed by array identity, so two rows with equal contents keep separate values, and a row
		// that moved to a new index after a removal finds its own values again.
		Map<Object, int[]> kept = new IdentityHashMap<>();
		for (int j = 0; j < 9; j++) {
			if (channelSliders1[j] != null && channelSliders1[j].getClientProperty("row") != null) {
				// Saved values are weights red, green, blue and luminance, then background and
				// stretch in thousandths.
				kept.put(channelSliders1[j].getClientProperty("row"), new int[] { channelSliders1[j].getValue(), channelSliders2[j].getValue(),
						channelSliders3[j].getValue(), channelSliders4[j].getValue(), backgroundValue(j), zoomValue(j) });
			}
			// Every slot is cleared, so slots past the new row count hold no sliders from a
			// removed row.
			channelSliders1[j] = channelSliders2[j] = channelSliders3[j] = channelSliders4[j] = null;
		}
		channelPanel.removeAll();
		addRow(channelPanel, 0, label("channel"), label("red / green / blue / luminance %"), label("background / stretch"));
		// The slider arrays have nine slots, so this loop needs rows.size() to be at most nine.
		for (int j = 0; j < rows.size(); j++) {
			Object[] row = (Object[]) rows.get(j);
			JPanel weights = new JPanel();
			weights.setBackground(Color.DARK_GRAY);
			channelSliders1[j] = weights(weights);
			channelSliders2[j] = weights(weights);
			channelSliders3[j] = weights(weights);
			channelSliders4[j] = weights(weights);
			// Only the red slider carries the row tag; the next refresh looks up kept values
			// through it.
			channelSliders1[j].putClientProperty("row", row);
			int[] values = kept.get(row);
			if (values != null) {
				// The weight sliders have no listeners, so restoring values fires no updates.
				channelSliders1[j].setValue(values[0]);
				channelSliders2[j].setValue(values[1]);
				channelSliders3[j].setValue(values[2]);
				channelSliders4[j].setValue(values[3]);
				// Background and stretch must be restored before addLevelSliders reads them to
				// build this row's sliders.
				setLevelValues(j, values[4], values[5]);
			} else {
				// A row not seen before takes preset weights from its formula and formula set; its
				// background and stretch start from whatever values slot j already holds.
				updateRow(j, (String) row[3], (String) row[4]);
			}
			JPanel levels = new JPanel();
			levels.setBackground(Color.DARK_GRAY);
			addLevelSliders(levels, j);
			addRow(channelPanel, j + 1, label(row[1] + " (" + row[3] + ")"), weights, levels);
		}
		removeButton.setEnabled(!rows.isEmpty());
		frame.pack();
	}

	/** Sets the weights of row j to those of its composite formula within the formula set. */
	void updateRow(int j, String formula, String formulaSet) {
		// Returns without change when row j has no sliders yet.
		if (channelSliders1[j] == null) return;
		int[] w = presetWeights(formula, formulaSet);
		channelSliders1[j].setValue(w[0]);
		channelSliders2[j].setValue(w[1]);
		channelSliders3[j].setValue(w[2]);
		channelSliders4[j].setValue(w[3]);
	}

	/**
	 * Red, green, blue and luminance weight (percent) of a channel of the given composite formula:
	 * the colour filters go to their colour, luminance to the luminance where the set has one
	 * ("L..." or the default set) and else to all three colours; the narrowband lines follow the
	 * palette named by the set (SHO: S red, H green, O blue; HSO: H red, S green, O blue; HOO: H
	 * red, O green and blue), and otherwise go to the colour of their line.
	 */
	static int[] presetWeights(String formula, String formulaSet) {
		// A null set counts as the default set, so Luminance then goes wholly to the luminance
		// weight.
		String set = formulaSet == null ? "default" : formulaSet;
		boolean sho = set.contains("SHO"), hso = set.contains("HSO"), hoo = set.contains("HOO");
		// For example, Hydrogen alpha in a set containing SHO gives {0, 100, 0, 0}, and Luminance
		// in a set named RGB gives {50, 50, 50, 0}.
		switch (formula == null ? "custom" : formula) {
		case "Red":
		case "Nitrogen II":
			return new int[] { 100, 0, 0, 0 };
		case "Green":
			return new int[] { 0, 100, 0, 0 };
		case "Blue":
		case "Hydrogen beta":
			return new int[] { 0, 0, 100, 0 };
		case "Luminance":
			return set.startsWith("L") || set.equals("default") ? new int[] { 0, 0, 0, 100 } : new int[] { 50, 50, 50, 0 };
		case "Hydrogen alpha":
			return sho ? new int[] { 0, 100, 0, 0 } : new int[] { 100, 0, 0, 0 };
		case "Sulphur II":
			return hso ? new int[] { 0, 100, 0, 0 } : new int[] { 100, 0, 0, 0 };
		case "Oxygen III":
			return hoo ? new int[] { 0, 100, 100, 0 } : new int[] { 0, 0, 100, 0 };
		default:
			// Unknown or null formulas are split almost evenly across the colours, 34 + 33 + 33 =
			// 100.
			return new int[] { 34, 33, 33, 0 };
		}
	}

	/**
	 * Combines the rows into a 32-bit RGB image, in row bands on the secondary executor, and shows
	 * it. Runs on the primary executor.
	 */
	void process() {
		// A copy, so rows added or removed while this runs do not change the list being combined.
		ArrayList channels = new ArrayList(rows);
		int n = channels.size();
		if (n == 0 || n > 9) return;
		Object[][] sources = new Object[n][];
		float[][] p = new float[n][8];
		boolean luminance = false;
		for (int j = 0; j < n; j++) {
			Object[] row = (Object[]) channels.get(j);
			sources[j] = (Object[]) row[2];
			// On the first pass first and image are the same image, so only later rows can fail
			// the size check.
			BufferedImage first = (BufferedImage) sources[0][1], image = (BufferedImage) sources[j][1];
			if (image.getWidth() != first.getWidth() || image.getHeight() != first.getHeight()) {
				JTextArea text = new JTextArea();
				text.append("    " + System.lineSeparator() + "    The channels differ in size:    " + System.lineSeparator() + "    "
						+ row[1] + " is " + image.getWidth() + " x " + image.getHeight() + ", " + ((Object[]) channels.get(0))[1] + " is "
						+ first.getWidth() + " x " + first.getHeight() + ".    " + System.lineSeparator() + "     " + System.lineSeparator());
				// A size mismatch stops the combine before any band is submitted, and combined
				// keeps its earlier value.
				new ChannelWarningWorker(text).execute();
				return;
			}
			// The entries must follow the parameter order of the kernels; for example, background
			// 1000 gives 1.0, a red slider at 50 gives 0.5, and stretch 2500 gives 2.5.
			p[j][0] = backgroundValue(j) / 1000f;
			// Location and scale come from the first element of double arrays at entries 6 and 9
			// of the channel's image data.
			p[j][1] = (float) ((double[]) sources[j][6])[0];
			p[j][2] = (float) ((double[]) sources[j][9])[0];
			p[j][3] = sliderValue(channelSliders1, j) / 100f;
			p[j][4] = sliderValue(channelSliders2, j) / 100f;
			p[j][5] = sliderValue(channelSliders3, j) / 100f;
			p[j][6] = zoomValue(j) / 1000f;
			p[j][7] = sliderValue(channelSliders4, j) / 100f;
			if (p[j][7] > 0) luminance = true;
		}
		BufferedImage first = (BufferedImage) sources[0][1];
		int width = first.getWidth(), height = first.getHeight();
		BufferedImage image = RasterImageFactory.createRGBImage(width, height, DataBuffer.TYPE_FLOAT);
		String mode = (String) modeCombo.getItemAt(modeCombo.getSelectedIndex());
		// At most one band per row, so no band is empty when rows are fewer than threads.
		int bands = Math.min(AstroPixelProcessor.threadCount, height);
		Future[] parts = new Future[bands];
		for (int i = 0; i < bands; i++) {
			// Bands are contiguous and do not overlap: height 1000 split four ways gives 0-250,
			// 250-500, 500-750 and 750-1000.
			parts[i] = AstroPixelProcessor.secondaryExecutor.submit(kernel(n, height * i / bands, height * (i + 1) / bands, width, mode, luminance,
					sources, image, backgroundLevel / 1000f, scaleValue / 1000f, secondBackgroundLevel / 1000f, p));
		}
		try {
			// Waits for every band before the image is published.
			for (Future part : parts) part.get();
		} catch (InterruptedException e) {
			// On interruption the remaining bands are cancelled and combined stays unchanged.
			for (Future part : parts) part.cancel(true);
			return;
		} catch (ExecutionException e) {
			// A failing band shows the error and leaves combined unchanged.
			ModuleErrorDialog.showModuleError(e, "ChannelController");
			return;
		}
		// Only entries 0, 1, 2, 3, 16 and 43 are set; finish passes entry 43 to the saver as the
		// keyword list.
		Object[] data = new Object[52];
		data[0] = "temporary result of RGB combine";
		data[1] = image;
		data[2] = 1;
		data[3] = "RGB";
		data[16] = new File("combine-RGB-image");
		data[43] = new String[] { "RGB composite" };
		// Published only after every band has finished, so finish never sees a partly filled
		// image.
		combined = data;
		ConsolePanel.writeLine("COMBINE RGB: " + n + " channel(s) combined, " + width + " x " + height);
		ImageLoadTask2.submitAndShowPanel(data);
	}

	/** Saves the last combine as a 32-bit FITS in the work directory and adds it to the frame list. */
	void finish() {
		// Read once into a local, so a process that finishes during the save cannot swap the data
		// halfway through.
		Object[] data = combined;
		if (data == null) return;
		try {
			ImageSaverWorker saver = new ImageSaverWorker(false, true, true, MainWindow.workDirectory, true, "combine-RGB-image", true, "FITS", true,
					"32 bits floats", true, 100, true, null, true, 72, true, data, AstroPixelProcessor.frameTypes[4], "no", "", null, 0.0, null, 0.0,
					null, null, null, null, null, null, null, null, null, null, null, null, (String[]) data[43], null, null, false, true, null);
			saver.addPropertyChangeListener(saver);
			// Blocks this executor thread until the file is written, so the saved File is ready
			// for the frame list.
			AstroPixelProcessor.secondaryExecutor.submit(saver).get();
			File saved = (File) saver.get();
			ConsolePanel.writeLine("COMBINE RGB: saved " + saved);
			FrameListUpdater addFrame = new FrameListUpdater(false, new File[] { saved }, AstroPixelProcessor.frameTypes[4], true, true, false, true,
					null, null, false);
			addFrame.addPropertyChangeListener(addFrame);
			// The frame list update is submitted without waiting for it to finish.
			AstroPixelProcessor.secondaryExecutor.submit(addFrame);
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
			ModuleErrorDialog.showModuleError(e, "ChannelController");
		}
	}

	/** Closes the window and ends the tool. */
	void cancel() {
		// Setting frame to null makes a second close skip the dispose and only set completed
		// again.
		if (frame != null) {
			frame.dispose();
			frame = null;
		}
		completed = true;
	}

	private int backgroundValue(int j) {
		// Slots 7 and 8 have no background field and read as 1000, that is 1.0.
		int[] values = { backgroundValue1, backgroundValue2, backgroundValue3, backgroundValue4, backgroundValue5, backgroundValue6, backgroundValue7 };
		return j < values.length ? values[j] : 1000;
	}

	private int zoomValue(int j) {
		int[] values = { zoomValue1, zoomValue2, zoomValue3, zoomValue4, zoomValue5, zoomValue6, zoomValue7, zoomValue8 };
		// Slot 8 has no stretch field and reads as 1000.
		return j < values.length ? values[j] : 1000;
	}

	/**
	 * Slots without a field are ignored: 7 and 8 for background, 8 for stretch.
	 */
	private void setLevelValues(int j, int background, int zoom) {
		switch (j) {
		case 0: backgroundValue1 = background; break;
		case 1: backgroundValue2 = background; break;
		case 2: backgroundValue3 = background; break;
		case 3: backgroundValue4 = background; break;
		case 4: backgroundValue5 = background; break;
		case 5: backgroundValue6 = background; break;
		case 6: backgroundValue7 = background; break;
		default:
		}
		switch (j) {
		case 0: zoomValue1 = zoom; break;
		case 1: zoomValue2 = zoom; break;
		case 2: zoomValue3 = zoom; break;
		case 3: zoomValue4 = zoom; break;
		case 4: zoomValue5 = zoom; break;
		case 5: zoomValue6 = zoom; break;
		case 6: zoomValue7 = zoom; break;
		case 7: zoomValue8 = zoom; break;
		default:
		}
	}

	private static int sliderValue(JSlider[] sliders, int j) {
		// A slot with no slider counts as a zero weight.
		return sliders[j] == null ? 0 : sliders[j].getValue();
	}

	/** The background (rows 1-7) and stretch (rows 1-8) sliders of row j, each with its label. */
	private void addLevelSliders(JPanel panel, int j) {
		// All listeners are created on each call, but only the one for slot j is attached.
		ChangeListener[] background = { new BackgroundSlider1Listener(this), new BackgroundSlider2Listener(this), new BackgroundSlider3Listener(this),
				new BackgroundSlider4Listener(this), new BackgroundSlider5Listener(this), new BackgroundSlider6Listener(this),
				new BackgroundSlider7Listener(this) };
		ChangeListener[] zoom = { new ZoomSlider1Listener(this), new ZoomSlider2Listener(this), new ZoomSlider3Listener(this), new ZoomSlider4Listener(this),
				new ZoomSlider5Listener(this), new ZoomSlider6Listener(this), new ZoomSlider7Listener(this), new ZoomSlider8Listener(this) };
		if (j < background.length) {
			// These labels use numberFormat, while the bottom controls use decimalFormat.
			JLabel label = label("bg " + AstroPixelProcessor.numberFormat.format(backgroundValue(j) / 1000d) + " ");
			switch (j) {
			case 0: backgroundLabel1 = label; break;
			case 1: backgroundLabel2 = label; break;
			case 2: backgroundLabel3 = label; break;
			case 3: backgroundLabel4 = label; break;
			case 4: backgroundLabel5 = label; break;
			case 5: backgroundLabel6 = label; break;
			// The j < 7 guard means this default branch is reached only for slot 6.
			default: backgroundLabel7 = label;
			}
			// Range 0 to 2000 thousandths, that is 0 to 2.0.
			panel.add(slider(0, 2000, backgroundValue(j), background[j]));
			panel.add(label);
		}
		if (j < zoom.length) {
			JLabel label = label("x " + AstroPixelProcessor.numberFormat.format(zoomValue(j) / 1000d) + " ");
			switch (j) {
			case 0: zoomLabel1 = label; break;
			case 1: zoomLabel2 = label; break;
			case 2: zoomLabel3 = label; break;
			case 3: zoomLabel4 = label; break;
			case 4: zoomLabel5 = label; break;
			case 5: zoomLabel6 = label; break;
			case 6: zoomLabel7 = label; break;
			// The j < 8 guard means this default branch is reached only for slot 7.
			default: zoomLabel8 = label;
			}
			// Range 0 to 5000 thousandths, that is 0 to 5.0.
			panel.add(slider(0, 5000, zoomValue(j), zoom[j]));
			panel.add(label);
		}
	}

	private void setButtonsEnabled(boolean enabled) {
		for (JButton b : new JButton[] { addButton, removeButton, processButton, saveButton, closeButton }) {
			// Buttons are null until begin has run, and lock can arrive before that.
			if (b != null) b.setEnabled(enabled);
		}
	}

	private static JSlider weights(JPanel panel) {
		// Weights run from 0 to 100 percent and start at 0 until a preset or a kept value is
		// applied; process reads them directly, with no listener.
		JSlider slider = new JSlider(0, 100, 0);
		slider.setPreferredSize(new java.awt.Dimension(80, slider.getPreferredSize().height));
		panel.add(slider);
		return slider;
	}

	private static JSlider slider(int min, int max, int value, ChangeListener listener) {
		JSlider slider = new JSlider(min, max, value);
		slider.addChangeListener(listener);
		return slider;
	}

	private static JLabel label(String text) {
		JLabel label = new JLabel(text);
		label.setFont(AstroPixelProcessor.labelFont);
		label.setForeground(new Color(204, 255, 255));
		return label;
	}

	private JButton button(String text, String command) {
		JButton button = new JButton(text);
		button.setFont(AstroPixelProcessor.defaultFont);
		button.setActionCommand(command);
		// The action command set above is what actionPerformed switches on.
		button.addActionListener(this);
		return button;
	}

	private static void addRow(JPanel panel, int y, JComponent a, JComponent b, JComponent c) {
		// All cells share gridy, and the default gridx places each added component to the right of
		// the one before; c is left out when null.
		GridBagConstraints g = new GridBagConstraints();
		g.gridy = y;
		g.insets = new Insets(2, 4, 2, 4);
		g.anchor = GridBagConstraints.WEST;
		panel.add(a, g);
		panel.add(b, g);
		if (c != null) panel.add(c, g);
	}

	/** The row kernel for n channels (1 to 9): each takes per channel gain, location, scale, red, green, blue, stretch and luminance weight. */
	private static Runnable kernel(int n, int start, int end, int width, String mode, boolean luminance, Object[][] sources, BufferedImage image,
			float background, float scale, float colourKept, float[][] p) {
		switch (n) {
		case 1:
			// Each kernel receives the same contiguous row band, the shared output image and the
			// trailing constant 1f, followed by eight values per channel.
			return new SampleCombineTask(start, end, width, mode, luminance, sources[0], image, background, scale, colourKept, 1f,
					p[0][0], p[0][1], p[0][2], p[0][3], p[0][4], p[0][5], p[0][6], p[0][7]);
		case 2:
			return new DualSourceRgbCombiner(start, end, width, mode, luminance, sources[0], sources[1], image, background, scale, colourKept, 1f,
					p[0][0], p[0][1], p[0][2], p[0][3], p[0][4], p[0][5], p[0][6], p[0][7],
					p[1][0], p[1][1], p[1][2], p[1][3], p[1][4], p[1][5], p[1][6], p[1][7]);
		case 3:
			return new TripleSourceRgbCombiner(start, end, width, mode, luminance, sources[0], sources[1], sources[2], image, background, scale, colourKept, 1f,
					p[0][0], p[0][1], p[0][2], p[0][3], p[0][4], p[0][5], p[0][6], p[0][7],
					p[1][0], p[1][1], p[1][2], p[1][3], p[1][4], p[1][5], p[1][6], p[1][7],
					p[2][0], p[2][1], p[2][2], p[2][3], p[2][4], p[2][5], p[2][6], p[2][7]);
		case 4:
			return new ImageSampleCombiner(start, end, width, mode, luminance, sources[0], sources[1], sources[2], sources[3], image, background, scale, colourKept, 1f,
					p[0][0], p[0][1], p[0][2], p[0][3], p[0][4], p[0][5], p[0][6], p[0][7],
					p[1][0], p[1][1], p[1][2], p[1][3], p[1][4], p[1][5], p[1][6], p[1][7],
					p[2][0], p[2][1], p[2][2], p[2][3], p[2][4], p[2][5], p[2][6], p[2][7],
					p[3][0], p[3][1], p[3][2], p[3][3], p[3][4], p[3][5], p[3][6], p[3][7]);
		case 5:
			return new ImageRgbWorker(start, end, width, mode, luminance, sources[0], sources[1], sources[2], sources[3], sources[4], image, background, scale, colourKept, 1f,
					p[0][0], p[0][1], p[0][2], p[0][3], p[0][4], p[0][5], p[0][6], p[0][7],
					p[1][0], p[1][1], p[1][2], p[1][3], p[1][4], p[1][5], p[1][6], p[1][7],
					p[2][0], p[2][1], p[2][2], p[2][3], p[2][4], p[2][5], p[2][6], p[2][7],
					p[3][0], p[3][1], p[3][2], p[3][3], p[3][4], p[3][5], p[3][6], p[3][7],
					p[4][0], p[4][1], p[4][2], p[4][3], p[4][4], p[4][5], p[4][6], p[4][7]);
		case 6:
			return new BufferedBlendTask(start, end, width, mode, luminance, sources[0], sources[1], sources[2], sources[3], sources[4], sources[5], image, background, scale, colourKept, 1f,
					p[0][0], p[0][1], p[0][2], p[0][3], p[0][4], p[0][5], p[0][6], p[0][7],
					p[1][0], p[1][1], p[1][2], p[1][3], p[1][4], p[1][5], p[1][6], p[1][7],
					p[2][0], p[2][1], p[2][2], p[2][3], p[2][4], p[2][5], p[2][6], p[2][7],
					p[3][0], p[3][1], p[3][2], p[3][3], p[3][4], p[3][5], p[3][6], p[3][7],
					p[4][0], p[4][1], p[4][2], p[4][3], p[4][4], p[4][5], p[4][6], p[4][7],
					p[5][0], p[5][1], p[5][2], p[5][3], p[5][4], p[5][5], p[5][6], p[5][7]);
		case 7:
			return new CombineRgbWorker(start, end, width, mode, luminance, sources[0], sources[1], sources[2], sources[3], sources[4], sources[5], sources[6], image, background, scale, colourKept, 1f,
					p[0][0], p[0][1], p[0][2], p[0][3], p[0][4], p[0][5], p[0][6], p[0][7],
					p[1][0], p[1][1], p[1][2], p[1][3], p[1][4], p[1][5], p[1][6], p[1][7],
					p[2][0], p[2][1], p[2][2], p[2][3], p[2][4], p[2][5], p[2][6], p[2][7],
					p[3][0], p[3][1], p[3][2], p[3][3], p[3][4], p[3][5], p[3][6], p[3][7],
					p[4][0], p[4][1], p[4][2], p[4][3], p[4][4], p[4][5], p[4][6], p[4][7],
					p[5][0], p[5][1], p[5][2], p[5][3], p[5][4], p[5][5], p[5][6], p[5][7],
					p[6][0], p[6][1], p[6][2], p[6][3], p[6][4], p[6][5], p[6][6], p[6][7]);
		case 8:
			return new PixelCombiner(start, end, width, mode, luminance, sources[0], sources[1], sources[2], sources[3], sources[4], sources[5], sources[6], sources[7], image, background, scale, colourKept, 1f,
					p[0][0], p[0][1], p[0][2], p[0][3], p[0][4], p[0][5], p[0][6], p[0][7],
					p[1][0], p[1][1], p[1][2], p[1][3], p[1][4], p[1][5], p[1][6], p[1][7],
					p[2][0], p[2][1], p[2][2], p[2][3], p[2][4], p[2][5], p[2][6], p[2][7],
					p[3][0], p[3][1], p[3][2], p[3][3], p[3][4], p[3][5], p[3][6], p[3][7],
					p[4][0], p[4][1], p[4][2], p[4][3], p[4][4], p[4][5], p[4][6], p[4][7],
					p[5][0], p[5][1], p[5][2], p[5][3], p[5][4], p[5][5], p[5][6], p[5][7],
					p[6][0], p[6][1], p[6][2], p[6][3], p[6][4], p[6][5], p[6][6], p[6][7],
					p[7][0], p[7][1], p[7][2], p[7][3], p[7][4], p[7][5], p[7][6], p[7][7]);
		case 9:
			return new RgbCombineTask(start, end, width, mode, luminance, sources[0], sources[1], sources[2], sources[3], sources[4], sources[5], sources[6], sources[7], sources[8], image, background, scale, colourKept, 1f,
					p[0][0], p[0][1], p[0][2], p[0][3], p[0][4], p[0][5], p[0][6], p[0][7],
					p[1][0], p[1][1], p[1][2], p[1][3], p[1][4], p[1][5], p[1][6], p[1][7],
					p[2][0], p[2][1], p[2][2], p[2][3], p[2][4], p[2][5], p[2][6], p[2][7],
					p[3][0], p[3][1], p[3][2], p[3][3], p[3][4], p[3][5], p[3][6], p[3][7],
					p[4][0], p[4][1], p[4][2], p[4][3], p[4][4], p[4][5], p[4][6], p[4][7],
					p[5][0], p[5][1], p[5][2], p[5][3], p[5][4], p[5][5], p[5][6], p[5][7],
					p[6][0], p[6][1], p[6][2], p[6][3], p[6][4], p[6][5], p[6][6], p[6][7],
					p[7][0], p[7][1], p[7][2], p[7][3], p[7][4], p[7][5], p[7][6], p[7][7],
					p[8][0], p[8][1], p[8][2], p[8][3], p[8][4], p[8][5], p[8][6], p[8][7]);
		default:
			// process returns earlier for counts outside 1 to 9, so it never reaches this branch.
			return null;
		}
	}
}
