/*
 * Builds a form in the main window's tool area for batch-save settings (format, bit depth, ICC
 * profile, JPEG quality, DPI, preview stretch), then blocks the constructing thread until save or
 * cancel is clicked. The constructor wires listener classes to the controls, queues
 * ShowInMainViewTask on the event thread and polls the volatile done flag, which actionPerformed
 * sets on that thread after storing the chosen values. Before returning, it queues
 * RestoreMainViewTask. The caller then reads isConfirmed and the getters, which re-read the
 * controls and log each value, before releaseComponents drops the component references.
 */
package com.dalrivio.batchTools;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.deepSky.MainWindow;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

class SaveOptionsPanel extends JPanel implements ActionListener
{
	private static final long serialVersionUID = 1L;
	private JTextArea infoArea = new JTextArea();
	private JButton saveButton, cancelButton;
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private JLabel fileTypeLabel;
	/**
	 * Set by FileTypeListener and overwritten from the box by save and by each getter that checks
	 * the type.
	 */
	String fileType;
	@SuppressWarnings({ "rawtypes", "unchecked" })
	JComboBox fileTypeBox;
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private JLabel bitDepthLabel, iccLabel;
	/**
	 * Each holds the last value read from its box, by IccProfileListener, by save or by a getter.
	 */
	String bitDepth, iccProfile;
	/**
	 * These controls are package-visible so classes such as FileTypeListener and
	 * IccProfileListener can read, refill and enable them directly.
	 */
	JSlider qualitySlider;
	JLabel qualityLabel;
	JComboBox bitDepthBox, iccProfileBox, dpiBox;
	private JLabel dpiLabel;
	Integer dpi;
	private JCheckBox previewStretchBox;
	/**
	 * Boxed flag that stays null until save is clicked, so getStretchWithPreview should be called
	 * only after isConfirmed returns true.
	 */
	private Boolean stretchWithPreview;
	private JSeparator separator;
	/**
	 * Slider value captured by save or getJpegQuality; the constructor's local of the same name
	 * only sets the slider's start.
	 */
	int jpegQuality;
	/**
	 * Written on the event thread by actionPerformed and read by the thread waiting in the
	 * constructor; volatile makes that write visible to the polling loop. Because save stores its
	 * choices before setting done, the waiting thread also sees those choices once it reads done
	 * as true.
	 */
	private volatile boolean done, confirmed;
	
	/**
	*
	* The "bool" constructor parameter is used to distinguish input file types:
	* false = RGB, true = mono
	* For mono file output, the only available icc profile is "Linear Gray".
	* 
	*/
	@SuppressWarnings("rawtypes")
	final BatchSaveAction owner;
	/**
	 * bool true gives the two-entry ICC list with no profile preselected, false gives the full RGB
	 * list with sRGB v2 Legacy preselected. The constructor must be called off the Swing event
	 * thread: it sleeps until done is set, and only button events dispatched by that thread set
	 * it.
	 */
	SaveOptionsPanel(BatchSaveAction owner, boolean bool)
	{
		Objects.requireNonNull(owner);
		this.owner = owner;
		
		final String[] fileTypes =
		{
			"FITS",
			"TIFF",
			"PNG",
			"JPEG"
		};
		
		final String[] bitDepths =
		{
			"8 bits integers",
			"16 bits integers",
			"32 bits integers",
			"32 bits floats"
		};
		
		final String[] _noProfile =
		{
			"no profile/linear data",
			"Linear Gray"
		};
		
		final String [] iccProfiles =
		{
			"no profile/linear data",
			"sRGB v2 Legacy",
			"sRGB v2 2014",
			"sRGB v4 Preference",
			"sRGB v4 Appearance",
			"ColorMatch RGB",
			"Apple RGB",
			"Adobe RGB 1998",
			"Wide-gamut RGB",
			"ProPhoto RGB"
		};

		infoArea.setMargin(new Insets(10, 10, 10, 10));
		infoArea.setEditable(false);
		infoArea.setFont(AstroPixelProcessor.guiFont);
		infoArea.setBackground(Color.DARK_GRAY);
		infoArea.setForeground(new Color(102, 255, 255));
		infoArea.append("    " + System.lineSeparator() + "       Please provide all save      " + System.lineSeparator() + "        settings and click on       "  + System.lineSeparator() + "               save.                " + System.lineSeparator());

		fileTypeLabel = new JLabel("file type");
		fileTypeLabel.setFont(AstroPixelProcessor.guiFont);
		fileTypeLabel.setBackground(Color.BLACK);
		fileTypeLabel.setForeground(new Color(204, 255, 255));
		// No index is set, so the box starts on FITS, and the disabled slider, ICC and DPI boxes
		// below match FileTypeListener's FITS branch.
		fileTypeBox = new JComboBox<>(fileTypes);
		fileTypeBox.setFont(AstroPixelProcessor.guiFont);
		
		bitDepthLabel = new JLabel("bit depth");
		bitDepthLabel.setFont(AstroPixelProcessor.guiFont);
		bitDepthLabel.setBackground(Color.BLACK);
		bitDepthLabel.setForeground(new Color(204, 255, 255));
		bitDepthBox = new JComboBox<>(bitDepths);
		bitDepthBox.setFont(AstroPixelProcessor.guiFont);
		// Index 3 preselects 32 bits floats from bitDepths.
		bitDepthBox.setSelectedIndex(3);
		
		dpiLabel = new JLabel("DPI");
		dpiLabel.setFont(AstroPixelProcessor.guiFont);
		dpiLabel.setBackground(Color.BLACK);
		dpiLabel.setForeground(new Color(204, 255, 255));
		Integer [] dpiValues = com.dalrivio.tools.DpiPresets.getValues();
		dpiBox = new JComboBox<>(dpiValues);
		dpiBox.setFont(AstroPixelProcessor.guiFont);
		// Needs DpiPresets.getValues to return at least 23 entries, as JComboBox rejects an index
		// past its last item with IllegalArgumentException.
		dpiBox.setSelectedIndex(22);
		dpiBox.setEnabled(false);
		
		iccLabel = new JLabel("ICC profile");
		iccLabel.setFont(AstroPixelProcessor.guiFont);
		iccLabel.setBackground(Color.BLACK);
		iccLabel.setForeground(new Color(204, 255, 255));
		iccProfileBox = bool ? new JComboBox<>(_noProfile) : new JComboBox<>(iccProfiles);
		iccProfileBox.setFont(AstroPixelProcessor.guiFont);
		// This local only sets the slider's start and the label, giving "JPEG quality: 75%"; the
		// field jpegQuality is assigned only in save and getJpegQuality.
		int jpegQuality = 75;
		if (bool)
		{
			iccProfileBox.setSelectedIndex(0);
		}
		else
		{
			iccProfileBox.setSelectedIndex(1);
		}
		iccProfileBox.setEnabled(false);
		
		qualityLabel = new JLabel("JPEG quality: " + AstroPixelProcessor.integerFormat.format(jpegQuality) + "%");
		qualityLabel.setFont(AstroPixelProcessor.guiFont);
		qualityLabel.setBackground(Color.BLACK);
		qualityLabel.setForeground(new Color(204, 255, 255));
		// Quality ranges from 1 to 100.
		qualitySlider = new JSlider(1, 100, jpegQuality);
		qualitySlider.setFont(AstroPixelProcessor.guiFont);
		qualitySlider.addChangeListener(new QualitySliderListener(this));
		qualitySlider.setPreferredSize(new Dimension(100, 40));
		qualitySlider.setEnabled(false);
		
		//ActionListeners
		fileTypeBox.addActionListener(new FileTypeListener(this));
		// These listeners, like the file-type one above, are attached after every initial
		// setSelectedIndex call, so the start-up selections trigger none of them and fileType and
		// iccProfile stay null until the user changes a box or a getter runs.
		bitDepthBox.addActionListener(new BitDepthListener(this));
		iccProfileBox.addActionListener(new IccProfileListener(this));
		dpiBox.addActionListener(new DpiListener(this));
		
		previewStretchBox = new JCheckBox("save with preview filter stretch");
		previewStretchBox.setFont(AstroPixelProcessor.guiFont);
		previewStretchBox.setForeground(new Color(204, 255, 255));

		//Buttons
		saveButton = new JButton("save");
		// actionPerformed tells the two buttons apart by these action command strings.
		saveButton.setActionCommand("save");
		saveButton.addActionListener(this);
		saveButton.setFont(AstroPixelProcessor.guiFont);
		saveButton.setForeground(new Color(204, 255, 255));
		saveButton.setBackground(Color.DARK_GRAY);
		cancelButton = new JButton("cancel");
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);
		cancelButton.setFont(AstroPixelProcessor.guiFont);
		cancelButton.setForeground(new Color(204, 255, 255));
		cancelButton.setBackground(Color.DARK_GRAY);
		separator = new JSeparator(JSeparator.HORIZONTAL);
		separator.setBackground(Color.BLACK);
		separator.setForeground(new Color(102, 255, 255));
		
		final GridBagLayout layout = new GridBagLayout();
		// Columns 0 and 3 are 10-pixel margins and column 1 holds the labels; column 2, the only
		// one with weight, takes any extra width for the controls.
		layout.columnWidths = new int[] {10, 80, 100, 10};
		layout.columnWeights = new double[] {0.0, 0.0, 1.0, 0.0};
		// Thirteen rows: a 20-pixel top margin, the 100-pixel info area in row 1, a gap, six
		// 40-pixel rows 3 to 8 for the settings and checkbox, the separator in row 9, the buttons
		// in rows 10 and 11 and a bottom margin. All row weights are zero, so the rows keep these
		// heights.
		layout.rowHeights = new int[] {20, 100, 10, 40, 40, 40, 40, 40, 40, 10, 40, 40, 10};
		layout.rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
		
		setLayout(layout);
		setBackground(Color.BLACK);
		
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		// The info area spans both the label and control columns.
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		add(infoArea, gridBagConstraints);
		
		gridBagConstraints = null;
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(2, 0, 2, 0);
		add(fileTypeLabel, gridBagConstraints);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(2, 0, 2, 0);
		add(fileTypeBox, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(2, 0, 2, 0);
		add(bitDepthLabel, gridBagConstraints);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(2, 0, 2, 0);
		add(bitDepthBox, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(2, 0, 2, 0);
		add(iccLabel, gridBagConstraints);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(2, 0, 2, 0);
		add(iccProfileBox, gridBagConstraints);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(2, 0, 2, 0);
		add(qualityLabel, gridBagConstraints);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(2, 0, 2, 0);
		add(qualitySlider, gridBagConstraints);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 7;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(2, 0, 2, 0);
		add(dpiLabel, gridBagConstraints);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 7;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(2, 0, 2, 0);
		add(dpiBox, gridBagConstraints);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 8;
		// The checkbox spans both columns since it has no separate label.
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(2, 0, 2, 0);
		add(previewStretchBox, gridBagConstraints);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 9;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.insets = new Insets(5, 0, 5, 0);
		// Horizontal fill only, so the separator stretches across but keeps its own height within
		// the 10-pixel row.
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		add(separator, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 10;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(2, 0, 2, 0);
		add(saveButton, gridBagConstraints);
		
		gridBagConstraints = null;
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 11;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(2, 0, 2, 0);
		add(cancelButton, gridBagConstraints);
		
		gridBagConstraints = null;
		gridBagConstraints = null;

		// Both flags start false so the loop waits for an answer.
		done = false;
		confirmed = false;
		// Queued rather than run here, so the panel appears only when the event thread gets to it
		// while this thread enters the wait loop.
		SwingUtilities.invokeLater(new ShowInMainViewTask(this));
		// blocks until the user clicks save or cancel
		while (!done)
		{
			try
			{
				// Wakes every 10 ms to re-read the volatile done flag.
				Thread.sleep(10);
			}
			catch (final InterruptedException t)
			{
				// An interrupt ends the wait as a cancel, so isConfirmed reports false.
				confirmed = false;
				done = true;
			}
		}
		// Also queued, so the constructor can return before the panel is taken out of the view;
		// the getters still work because the components stay referenced until releaseComponents.
		SwingUtilities.invokeLater(new RestoreMainViewTask(this));
	}
	
	/* *** helper method ***
	 releases memory from Swing components after panel was closed:
	 */
	final void releaseComponents()
	{
		// The getters and actionPerformed read the boxes nulled here, so this must come after the
		// caller's last getter call.
		bitDepth = null;
		infoArea = null;
		cancelButton = null;
		bitDepthBox = null;
		fileType = null;
		fileTypeLabel = null;
		fileTypeBox = null;
		bitDepthLabel = null;
		bitDepthBox = null;
		bitDepth = null;
		iccLabel = null;
		iccProfileBox = null;
		iccProfile = null;
		qualityLabel = null;
		qualitySlider = null;
		dpiBox = null;
		dpiLabel = null;
	}
	
	final boolean isConfirmed()
	{
		// True only after save was clicked; cancel or an interrupted wait leave it false.
		return confirmed;
	}

	final String getFileType()
	{
		// Re-reads the box rather than the field, so the result matches the current selection even
		// if FileTypeListener never fired, and logs it to the console.
		fileType = (String)fileTypeBox.getItemAt(fileTypeBox.getSelectedIndex());
		ConsolePanel.writeLine("BATCH SAVE TOOL: file type: " + fileType);
		return fileType;
	}
	
	final String getBitDepth()
	{
		// Returns whatever the refilled box currently shows, e.g. 8 bits integers right after a
		// file-type switch.
		bitDepth = (String) bitDepthBox.getItemAt(bitDepthBox.getSelectedIndex());
		ConsolePanel.writeLine("BATCH SAVE TOOL: bit depth: " + bitDepth);
		return bitDepth;
	}
	
	final String getIccProfile()
	{
		fileType = (String)fileTypeBox.getItemAt(fileTypeBox.getSelectedIndex());
		iccProfile = (String) iccProfileBox.getItemAt(iccProfileBox.getSelectedIndex());
		// The profile is logged only for TIFF, JPEG and PNG, the types whose FileTypeListener
		// branch enables the ICC box, but it is returned for FITS too.
		if (fileType.equals("TIFF") || fileType.equals("JPEG") || fileType.equals("PNG"))
			ConsolePanel.writeLine("BATCH SAVE TOOL: icc profile: " + iccProfile);
		return iccProfile;
	}
	
	final int getJpegQuality()
	{
		fileType = (String)fileTypeBox.getItemAt(fileTypeBox.getSelectedIndex());
		jpegQuality = qualitySlider.getValue();
		// Logged only for JPEG, the one type that enables the slider; the value is returned for
		// every type.
		if (fileType.equals("JPEG"))
			ConsolePanel.writeLine("BATCH SAVE TOOL: jpeg quality: " + jpegQuality);
		return jpegQuality;
	}
	
	final int getDpi()
	{
		fileType = (String)fileTypeBox.getItemAt(fileTypeBox.getSelectedIndex());
		dpi = (Integer)dpiBox.getItemAt(dpiBox.getSelectedIndex());
		// Logged for the same three types as the ICC profile; the Integer is unboxed on return.
		if (fileType.equals("TIFF") || fileType.equals("JPEG") || fileType.equals("PNG"))
			ConsolePanel.writeLine("BATCH SAVE TOOL: DPI: " + dpi);
		return dpi;
	}
	
	final boolean getStretchWithPreview()
	{
		// Reads the value that save stored rather than the checkbox.
		ConsolePanel.writeLine("BATCH SAVE TOOL: Save with current stretch: " + stretchWithPreview);
		return stretchWithPreview;
	}
	
	@Override
	/**
	*
	* ActionListener method, interfaces: Action commands:
	* save   (button): confirms selection.
	* cancel (button): cancels selection.
	* 
	**/
	public void actionPerformed(final ActionEvent action)
	{
		if ("save".equals(action.getActionCommand()))
		{
			// Every control is read here on the event thread before done is set, so the
			// constructor's thread sees these values once it observes done.
			fileType = (String)fileTypeBox.getItemAt(fileTypeBox.getSelectedIndex());
			bitDepth = (String) bitDepthBox.getItemAt(bitDepthBox.getSelectedIndex());
			iccProfile = (String) iccProfileBox.getItemAt(iccProfileBox.getSelectedIndex());
			jpegQuality = qualitySlider.getValue();
			dpi = (Integer)dpiBox.getItemAt(dpiBox.getSelectedIndex());
			if (previewStretchBox.isSelected())
			{
				stretchWithPreview = true;
			}
			else
			{
				stretchWithPreview = false;
			}
			// confirmed is written before done so that the waiting thread, on seeing done, also
			// sees confirmed as true.
			confirmed = true;
			done = true;
		}
		if ("cancel".equals(action.getActionCommand()))
		{
			// Cancel leaves the stored selections untouched; callers tell the outcomes apart only
			// through isConfirmed.
			confirmed = false;
			done = true;
		}
	}

	/**
	 * Swaps defaultToolPanel in toolContainer for toolScrollPane showing this panel and, outside
	 * the compact layout, takes rightPanel out of the split; restoreMainView undoes each step. It
	 * changes Swing components, so it belongs on the event thread.
	 */
	final void showInMainView()
	{
		//
		// adds this dialog to the main view:
		//
		setOpaque(true);
		AstroPixelProcessor.toolScrollPane.setViewportView(this);
		AstroPixelProcessor.toolScrollPane.setVisible(true);
		AstroPixelProcessor.toolContainer.remove(AstroPixelProcessor.defaultToolPanel);
		AstroPixelProcessor.toolContainer.add(AstroPixelProcessor.toolScrollPane);
		// Refreshes the container after one child was swapped for the other.
		AstroPixelProcessor.toolContainer.updateUI();
		AstroPixelProcessor.defaultToolPanel.setVisible(false);
		AstroPixelProcessor.toolPanelShown = true;

		if (!AstroPixelProcessor.compactLayout)
		{
			// The divider location is saved before rightPanel is removed so restoreMainView can
			// put the split back where it was; a divider size of 0 hides the handle meanwhile.
			AstroPixelProcessor.savedDividerLocation = AstroPixelProcessor.mainSplitPane.getDividerLocation();
			AstroPixelProcessor.mainSplitPane.remove(AstroPixelProcessor.rightPanel);
			AstroPixelProcessor.mainSplitPane.setDividerSize(0);
		}
		MainWindow.refreshRequested = true;
		
		// Redraws the image view in use: the OpenGL canvas, detached viewer or main, when OpenGL
		// is both available and active, otherwise the Swing image panel.
		if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive)
			if (AstroPixelProcessor.imageViewerDetached)
				MainWindow.imageViewerCanvas.display();
			else
				MainWindow.imageCanvas.display();
		else
			MainWindow.imagePanel.repaint();
	}

	/**
	 * Puts the default tool panel back in toolContainer and, outside the compact layout, re-adds
	 * rightPanel with the divider location saved by showInMainView and a 24-pixel divider. That
	 * saved location is valid only if compactLayout had the same value when the panel was shown.
	 */
	final void restoreMainView()
	{
		AstroPixelProcessor.defaultToolPanel.setVisible(true);
		AstroPixelProcessor.toolContainer.remove(AstroPixelProcessor.toolScrollPane);
		AstroPixelProcessor.toolContainer.add(AstroPixelProcessor.defaultToolPanel);
		AstroPixelProcessor.toolContainer.updateUI();
		AstroPixelProcessor.toolScrollPane.setVisible(false);
		AstroPixelProcessor.toolScrollPane.remove(this);
		AstroPixelProcessor.toolPanelShown = false;

		if (!AstroPixelProcessor.compactLayout)
		{
			AstroPixelProcessor.mainSplitPane.setRightComponent(AstroPixelProcessor.rightPanel);
			AstroPixelProcessor.mainSplitPane.setDividerLocation(AstroPixelProcessor.savedDividerLocation);
			AstroPixelProcessor.mainSplitPane.setDividerSize(24);
		}
		MainWindow.refreshRequested = true;

		// Same choice of image view to redraw as in showInMainView, now for the restored layout.
		if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive)
			if (AstroPixelProcessor.imageViewerDetached)
				MainWindow.imageViewerCanvas.display();
			else
				MainWindow.imageCanvas.display();
		else
			MainWindow.imagePanel.repaint();
	}
	
}
