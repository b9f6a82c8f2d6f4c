/*
 * Asks the user for either a value to add or subtract or a factor to multiply or divide by, and
 * holds the constructing thread until they choose one or cancel. The constructor builds and lays
 * out the widgets, queues BatchValueShowTask on the Swing event thread, then polls the volatile
 * done flag. Meanwhile actionPerformed runs on the event thread, parses the typed number and sets
 * done, confirmed, mode and the matching value. After the wait the constructor queues
 * BatchValueHideTask and drops its widget references, so callers read the outcome afterwards
 * through isConfirmed, getMode and the value getters. showPanel and hidePanel swap this panel in
 * and out of the application's shared tool container and split pane.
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
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

class BatchValuePanel extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1L;

	private JTextArea instructionsArea = new JTextArea();

	private JButton multiplyButton;
	private JButton addButton;
	private JButton cancelButton;

	private JSeparator separatorTop;
	private JSeparator separatorMiddle;
	private JSeparator separatorBottom;

	private JLabel multiplyLabel;
	private JTextField multiplyField;
	/**
	 * Set only when the multiply field parses; it keeps 0.0 otherwise. It is written before the
	 * volatile done write, so the waiting constructor sees the parsed value once it sees done.
	 */
	private double multiplyFactor;

	private JLabel addLabel;
	private JTextField addField;
	/**
	 * Set only when the add field parses, and it is published through done the same way as
	 * multiplyFactor.
	 */
	private double addValue;

	/**
	 * Ends the constructor's wait. It is set by a parsed operation, by cancel, or by an interrupt
	 * of the waiting thread.
	 */
	private volatile boolean done;
	/**
	 * True only after a field parsed successfully. Cancel, an interrupt or a bad entry leave it
	 * false.
	 */
	private volatile boolean confirmed;

	/**
	 * After confirmation holds the literal "multiplyDataModeString" or "addDataModeString". It is
	 * null before then, after a cancel, or after clearMode.
	 */
	private volatile String mode;

	final BatchAddMultiplyListener owner;
	
	BatchValuePanel(BatchAddMultiplyListener parent) {
		super();
		// A null parent throws NullPointerException here, before any widget is created.
		this.owner = Objects.requireNonNull(parent);
		instructionsArea.setMargin(new Insets(10, 10, 10, 10));
		instructionsArea.setEditable(false);
		instructionsArea.setFont(AstroPixelProcessor.defaultFont);
		instructionsArea.setBackground(Color.DARK_GRAY);
		instructionsArea.setForeground(new Color(102, 255, 255));
		instructionsArea.append("    " + System.lineSeparator());
		instructionsArea.append("   Please provide the value that" + System.lineSeparator()
				+ "      you want to add/subtract      " + System.lineSeparator()
				+ "         and click on the" + System.lineSeparator()
				+ "     add/subtract data button" + System.lineSeparator());
		instructionsArea.append("    " + System.lineSeparator());
		instructionsArea.append("                or " + System.lineSeparator());
		instructionsArea.append("    " + System.lineSeparator());
		instructionsArea.append("      provide a multiplication" + System.lineSeparator()
				+ "       factor and click on the      " + System.lineSeparator()
				+ "     multiply/divide data button" + System.lineSeparator());

		cancelButton = new JButton("cancel");
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);
		cancelButton.setFont(AstroPixelProcessor.defaultFont);
		cancelButton.setForeground(new Color(204, 255, 255));
		cancelButton.setBackground(Color.DARK_GRAY);

		multiplyButton = new JButton("multiply/divide data");
		multiplyButton.setActionCommand("multiply data");
		multiplyButton.addActionListener(this);
		multiplyButton.setFont(AstroPixelProcessor.defaultFont);
		multiplyButton.setForeground(new Color(204, 255, 255));
		multiplyButton.setBackground(Color.DARK_GRAY);

		addButton = new JButton("add/subtract data");
		addButton.setActionCommand("add data");
		addButton.addActionListener(this);
		addButton.setFont(AstroPixelProcessor.defaultFont);
		addButton.setForeground(new Color(204, 255, 255));
		addButton.setBackground(Color.DARK_GRAY);

		multiplyLabel = new JLabel("multiply/divide");
		multiplyLabel.setFont(AstroPixelProcessor.defaultFont);
		multiplyLabel.setForeground(new Color(102, 255, 255));
		multiplyField = new JTextField(12);
		multiplyField.setFont(AstroPixelProcessor.defaultFont);

		addLabel = new JLabel("add/subtract");
		addLabel.setFont(AstroPixelProcessor.defaultFont);
		addLabel.setForeground(new Color(102, 255, 255));
		addField = new JTextField(12);
		addField.setFont(AstroPixelProcessor.defaultFont);

		separatorTop = new JSeparator(SwingConstants.HORIZONTAL);
		separatorTop.setBackground(Color.BLACK);
		separatorTop.setForeground(new Color(102, 255, 255));
		separatorMiddle = new JSeparator(SwingConstants.HORIZONTAL);
		separatorMiddle.setBackground(Color.BLACK);
		separatorMiddle.setForeground(new Color(102, 255, 255));
		separatorBottom = new JSeparator(SwingConstants.HORIZONTAL);
		separatorBottom.setBackground(Color.BLACK);
		separatorBottom.setForeground(new Color(102, 255, 255));

		GridBagLayout gridbag = new GridBagLayout();
		// Seven columns: a 10 px margin on each side and five 44 px columns that every widget
		// spans from gridx 1 to 5. All weights are zero, so the grid keeps these sizes instead of
		// stretching with the panel.
		gridbag.columnWidths = new int[] { 10, 44, 44, 44, 44, 44, 10 };
		gridbag.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
				0.0 };
		// Eleven rows. Row 1 is the 100 px instructions, rows 2, 5 and 8 are the separators, rows
		// 3–4 hold the add label, field and button, rows 6–7 hold the multiply ones, and row 9
		// holds cancel. Rows 0 and 10 are margins.
		gridbag.rowHeights = new int[] { 20, 100, 10, 40, 40, 10, 40, 40, 10,
				40, 20 };
		gridbag.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
				0.0, 0.0, 0.0, 0.0 };
		this.setLayout(gridbag);
		this.setBackground(Color.BLACK);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.gridwidth = 5;
		gbc.fill = GridBagConstraints.BOTH;
		this.add(instructionsArea, gbc);
		gbc = null;

		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx = 1;
		gbc.gridy = 2;
		gbc.gridwidth = 5;
		gbc.insets = new Insets(5, 0, 5, 0);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		this.add(separatorTop, gbc);
		gbc = null;

		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx = 1;
		gbc.gridy = 3;
		gbc.gridwidth = 3;
		gbc.insets = new Insets(2, 0, 2, 0);
		gbc.fill = GridBagConstraints.BOTH;
		this.add(addLabel, gbc);
		gbc = null;

		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx = 4;
		gbc.gridy = 3;
		gbc.gridwidth = 2;
		gbc.insets = new Insets(2, 0, 2, 0);
		// This CENTER anchor replaces the WEST set a few lines up. With fill BOTH the field covers
		// its two columns either way.
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		this.add(addField, gbc);
		gbc = null;

		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 4;
		gbc.gridwidth = 5;
		gbc.insets = new Insets(2, 0, 2, 0);
		gbc.fill = GridBagConstraints.BOTH;
		this.add(addButton, gbc);
		gbc = null;

		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx = 1;
		gbc.gridy = 5;
		gbc.gridwidth = 5;
		gbc.insets = new Insets(5, 0, 5, 0);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		this.add(separatorMiddle, gbc);
		gbc = null;

		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx = 1;
		gbc.gridy = 6;
		gbc.gridwidth = 3;
		gbc.insets = new Insets(2, 0, 2, 0);
		gbc.fill = GridBagConstraints.BOTH;
		this.add(multiplyLabel, gbc);
		gbc = null;

		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx = 4;
		gbc.gridy = 6;
		gbc.gridwidth = 2;
		gbc.insets = new Insets(2, 0, 2, 0);
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		this.add(multiplyField, gbc);
		gbc = null;

		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 7;
		gbc.gridwidth = 5;
		gbc.insets = new Insets(2, 0, 2, 0);
		gbc.fill = GridBagConstraints.BOTH;
		this.add(multiplyButton, gbc);
		gbc = null;

		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx = 1;
		gbc.gridy = 8;
		gbc.gridwidth = 5;
		gbc.insets = new Insets(5, 0, 5, 0);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		this.add(separatorBottom, gbc);
		gbc = null;

		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 9;
		gbc.gridwidth = 5;
		gbc.insets = new Insets(2, 0, 2, 0);
		gbc.fill = GridBagConstraints.BOTH;
		this.add(cancelButton, gbc);
		gbc = null;

		// Both flags start false so the loop below waits for a fresh choice.
		done = false;
		confirmed = false;

		// Showing is queued to the event thread. The loop below sleeps on the calling thread, so
		// button clicks can only reach actionPerformed while it waits if this constructor is not
		// running on the event thread.
		SwingUtilities.invokeLater(new BatchValueShowTask(this));

		// block until the user picks an operation or cancels
		while (!done) {
			try {
				// Polls every 10 ms. Nothing else wakes this thread.
				Thread.sleep(10);
			} catch (InterruptedException ex) {
				// An interrupt ends the wait and is treated like cancel.
				confirmed = false;
				done = true;
			}
		}

		// Hiding is queued only after done is set, so the result fields are final by the time the
		// panel leaves the screen.
		SwingUtilities.invokeLater(new BatchValueHideTask(this));

		// Only the widget references are dropped. The result fields stay readable through the
		// getters.
		instructionsArea = null;
		cancelButton = null;
		multiplyLabel = null;
		multiplyField = null;
		multiplyButton = null;
		addLabel = null;
		addField = null;
		addButton = null;
	}

	final boolean isConfirmed() {
		return confirmed;
	}

	final String getMode() {
		return mode;
	}

	final double getMultiplyFactor() {
		return multiplyFactor;
	}

	final double getAddValue() {
		return addValue;
	}

	/**
	 * Resets mode to null so a later getMode call no longer reports the last choice.
	 */
	final void clearMode() {
		mode = null;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String numberCheck = null;

		// Once done is set, further clicks are ignored. This also keeps the code below from
		// touching the nulled fields.
		if (done) {
			return;
		}

		// All whitespace is stripped and commas become dots, so " 0,25 " becomes "0.25" and gives
		// factor 0.25. An empty or unparsable entry leaves done false, so the panel stays up and
		// the user can retry.
		if ("multiply data".equals(e.getActionCommand())) {

			numberCheck = multiplyField.getText();
			numberCheck = numberCheck.replaceAll("\\s", "");
			numberCheck = numberCheck.replaceAll(",", ".");
			if (numberCheck.equals("")) {
				numberCheck = null;
			}

			if (numberCheck != null) {
				try {
					// Double.parseDouble also accepts forms such as "2e3", "NaN" and "Infinity".
					// No range is checked, so 0 is accepted as a factor.
					multiplyFactor = Double.parseDouble(numberCheck);
					confirmed = true;
					mode = "multiplyDataModeString";
					done = true;
				} catch (NumberFormatException ex) {
					confirmed = false;
					done = false;
				}
			} else {
				confirmed = false;
				done = false;
			}
		}

		// Same cleanup as the multiply branch, so "-1 000" becomes "-1000" and gives an add value
		// of -1000.
		if ("add data".equals(e.getActionCommand())) {

			numberCheck = addField.getText();
			numberCheck = numberCheck.replaceAll("\\s", "");
			numberCheck = numberCheck.replaceAll(",", ".");
			if (numberCheck.equals("")) {
				numberCheck = null;
			}

			if (numberCheck != null) {
				try {
					addValue = Double.parseDouble(numberCheck);
					confirmed = true;
					mode = "addDataModeString";
					done = true;
				} catch (NumberFormatException ex) {
					confirmed = false;
					done = false;
				}
			} else {
				confirmed = false;
				done = false;
			}
		}

		if ("cancel".equals(e.getActionCommand())) {
			confirmed = false;
			done = true;
		}
	}

	/**
	 * Puts this panel into the shared tool scroll pane in place of the default tool panel. In the
	 * non-compact layout it also records the split-pane divider location, removes the right panel
	 * and hides the divider. Afterwards it redraws the image through the OpenGL canvas or a plain
	 * repaint.
	 */
	final void showPanel() {

		this.setOpaque(true);
		AstroPixelProcessor.toolScrollPane.setViewportView(this);
		AstroPixelProcessor.toolScrollPane.setVisible(true);

		AstroPixelProcessor.toolContainer
				.remove(AstroPixelProcessor.defaultToolPanel);
		AstroPixelProcessor.toolContainer.add(AstroPixelProcessor.toolScrollPane);
		AstroPixelProcessor.toolContainer.updateUI();

		AstroPixelProcessor.defaultToolPanel.setVisible(false);

		AstroPixelProcessor.toolPanelShown = true;

		if (!AstroPixelProcessor.compactLayout) {
			// hidePanel restores the divider from this saved location, so showPanel must run
			// before hidePanel.
			AstroPixelProcessor.savedDividerLocation = AstroPixelProcessor.mainSplitPane
					.getDividerLocation();

			AstroPixelProcessor.mainSplitPane.remove(AstroPixelProcessor.rightPanel);

			AstroPixelProcessor.mainSplitPane.setDividerSize(0);

		}

		MainWindow.layoutChanged = true;

		if (AstroPixelProcessor.openGlAvailable
				&& AstroPixelProcessor.openGlViewerActive) {
			if (AstroPixelProcessor.imageViewerDetached) {
				MainWindow.imageViewerCanvas.display();
			} else {
				MainWindow.imageCanvas.display();
			}
		} else {
			MainWindow.imagePanel
					.repaint();
		}
	}

	/**
	 * Reverses showPanel by putting the default tool panel back and detaching this panel from the
	 * scroll pane. In the non-compact layout it reattaches the right panel at the saved divider
	 * location, then redraws the image the same way showPanel does.
	 */
	final void hidePanel() {

		AstroPixelProcessor.defaultToolPanel.setVisible(true);

		AstroPixelProcessor.toolContainer.remove(AstroPixelProcessor.toolScrollPane);
		AstroPixelProcessor.toolContainer.add(AstroPixelProcessor.defaultToolPanel);
		AstroPixelProcessor.toolContainer.updateUI();
		AstroPixelProcessor.toolScrollPane.setVisible(false);
		AstroPixelProcessor.toolScrollPane.remove(this);

		AstroPixelProcessor.toolPanelShown = false;

		if (!AstroPixelProcessor.compactLayout) {
			AstroPixelProcessor.mainSplitPane
					.setRightComponent(AstroPixelProcessor.rightPanel);
			AstroPixelProcessor.mainSplitPane
					.setDividerLocation(AstroPixelProcessor.savedDividerLocation);
			// The divider width is reset to a fixed 24 px, not to the width it had before
			// showPanel.
			AstroPixelProcessor.mainSplitPane.setDividerSize(24);
		}

		MainWindow.layoutChanged = true;

		if (AstroPixelProcessor.openGlAvailable
				&& AstroPixelProcessor.openGlViewerActive) {
			if (AstroPixelProcessor.imageViewerDetached) {
				MainWindow.imageViewerCanvas.display();
			} else {
				MainWindow.imageCanvas.display();
			}
		} else {
			MainWindow.imagePanel
					.repaint();
		}
	}

}
