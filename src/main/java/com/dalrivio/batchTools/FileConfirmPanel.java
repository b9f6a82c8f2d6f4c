/*
 * Shows the selected files and a prompt chosen by mode in a separate frame, and holds the
 * constructing thread until the user presses Ok or cancel. The constructor fills the text, builds
 * the layout, queues ConfirmPanelShowTask on the event thread and polls the volatile done flag.
 * actionPerformed sets that flag together with confirmed. Delete mode adds a repeated warning, a
 * large red list and explicit button labels. fileListArea and fullPathCheckBox are package-visible
 * and are handed, with the selected files, to a FilePathToggleListener. After the wait
 * ConfirmPanelHideTask is queued and the caller reads the answer from isConfirmed.
 */
package com.dalrivio.batchTools;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

public class FileConfirmPanel extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1L;

	JFrame dialogFrame;
	private JScrollPane scrollPane;
	JTextArea fileListArea;
	private JPanel textPanel;
	private JButton okButton;
	private JButton cancelButton;
	JCheckBox fullPathCheckBox;

	/**
	 * Defaults to the modify prompt, which also applies to any mode string that matches none of
	 * the three constants.
	 */
	String promptText = "     Do you want to modify these files?     ";

	private volatile boolean done;
	private volatile boolean confirmed;

	public static final String modifyModeString = "modifyModeString";
	public static final String rotateResizeModeString = "rotateResizeModeString";
	public static final String deleteModeString = "deleteModeString";

	/**
	 * mode must be non-null because it is compared with equals, and selectedFiles and each of its
	 * entries must be non-null because each name is read.
	 */
	public FileConfirmPanel(File[] selectedFiles, String mode) {
		if (mode.equals(modifyModeString)) {
			promptText = "     Do you want to modify these files?     ";
		} else if (mode.equals(rotateResizeModeString)) {
			promptText = "     Do you want to rotate/resize these files? ";
		} else if (mode.equals(deleteModeString)) {
			promptText = "     !!! ARE YOU SURE that you want to DELETE these files?    !!! "
					+ System.lineSeparator()
					+ System.lineSeparator()
					+ "     !!! They will be PERMANENTLY REMOVED FROM THE HARDDRIVE. !!!"
					+ System.lineSeparator()
					+ System.lineSeparator()
					+ "     !!! They will NOT be moved to your                       !!!"
					+ System.lineSeparator()
					+ "     !!! Operating System's Recycle Bin.                      !!!";
		}

		fileListArea = new JTextArea();
		fileListArea.setMargin(new Insets(5, 5, 5, 5));
		fileListArea.setEditable(false);
		if (mode.equals(deleteModeString)) {
			fileListArea.setFont(AstroPixelProcessor.largeFont);
			fileListArea.setBackground(Color.BLACK);
			fileListArea.setForeground(new Color(255, 0, 0));
		} else {
			fileListArea.setFont(AstroPixelProcessor.fileListFont);
			fileListArea.setBackground(Color.DARK_GRAY);
			fileListArea.setForeground(new Color(204, 255, 255));
		}

		fullPathCheckBox = new JCheckBox("show full file path");
		fullPathCheckBox.setFont(AstroPixelProcessor.defaultFont);
		fullPathCheckBox.setForeground(new Color(204, 255, 255));
		fullPathCheckBox.setSelected(false);
		fullPathCheckBox.addActionListener(new FilePathToggleListener(this,
				selectedFiles));

		fileListArea.append("    " + System.lineSeparator());
		fileListArea.append("     selected files:     " + System.lineSeparator());
		fileListArea.append("   " + System.lineSeparator());

		// Only file names are listed at first, which matches the unchecked full-path box.
		for (int i = 0; i < selectedFiles.length; i++) {
			fileListArea.append("     " + selectedFiles[i].getName() + "   "
					+ System.lineSeparator());
		}

		fileListArea.append("    " + System.lineSeparator());
		fileListArea.append(promptText + System.lineSeparator());
		fileListArea.append("    " + System.lineSeparator());

		if (mode.equals(deleteModeString)) {
			cancelButton = new JButton("NO, I WANT TO KEEP MY FILES");
		} else {
			cancelButton = new JButton("cancel");
		}
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);
		cancelButton.setFont(AstroPixelProcessor.largeFont);
		cancelButton.setForeground(new Color(204, 255, 255));
		cancelButton.setBackground(Color.DARK_GRAY);

		if (mode.equals(deleteModeString)) {
			okButton = new JButton("YES, PERMANENTLY DELETE MY FILES");
		} else {
			okButton = new JButton("Ok");
		}
		// The action commands stay "Ok" and "cancel" whatever the button labels say, so
		// actionPerformed handles the delete-mode labels the same way.
		okButton.setActionCommand("Ok");
		okButton.addActionListener(this);
		okButton.setFont(AstroPixelProcessor.largeFont);
		okButton.setForeground(new Color(204, 255, 255));
		okButton.setBackground(Color.DARK_GRAY);

		scrollPane = new JScrollPane();
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);

		textPanel = new JPanel();
		textPanel.setLayout(new BorderLayout());
		textPanel.add(fileListArea, BorderLayout.CENTER);
		scrollPane.setViewportView(textPanel);

		// The grid is sized from the main frame at construction time. For an 1200×800 frame the
		// single column is 1200 px and the list row is 700 px, followed by three 40 px rows and
		// the 10 px margins.
		int w = AstroPixelProcessor.mainFrame.getWidth();
		int h = AstroPixelProcessor.mainFrame.getHeight();

		GridBagLayout gridbag = new GridBagLayout();
		gridbag.columnWidths = new int[] { w };
		gridbag.columnWeights = new double[] { 0.0 };
		gridbag.rowHeights = new int[] { 10, h - 100, 40, 40, 40, 10 };
		gridbag.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
		this.setLayout(gridbag);
		this.setBackground(Color.BLACK);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5, 5, 5, 5);
		this.add(scrollPane, gbc);
		gbc = null;

		GridBagConstraints gbcFullPath = new GridBagConstraints();
		gbcFullPath.gridx = 0;
		gbcFullPath.gridy = 2;
		gbcFullPath.gridwidth = 1;
		gbcFullPath.fill = GridBagConstraints.VERTICAL;
		gbcFullPath.anchor = GridBagConstraints.CENTER;
		gbcFullPath.insets = new Insets(10, 10, 10, 10);
		this.add(fullPathCheckBox, gbcFullPath);
		gbcFullPath = null;

		GridBagConstraints gbcOkButton = new GridBagConstraints();
		gbcOkButton.gridx = 0;
		gbcOkButton.gridy = 3;
		gbcOkButton.gridwidth = 1;
		gbcOkButton.fill = GridBagConstraints.BOTH;
		gbcOkButton.insets = new Insets(10, 10, 10, 10);
		this.add(okButton, gbcOkButton);
		gbcOkButton = null;

		GridBagConstraints gbcCancelButton = new GridBagConstraints();
		gbcCancelButton.gridx = 0;
		gbcCancelButton.gridy = 4;
		gbcCancelButton.gridwidth = 1;
		gbcCancelButton.fill = GridBagConstraints.BOTH;
		gbcCancelButton.insets = new Insets(10, 10, 10, 10);
		this.add(cancelButton, gbcCancelButton);
		gbcCancelButton = null;

		done = false;
		confirmed = false;

		// The loop below sleeps on the calling thread, so the frame can only respond while it
		// waits if this constructor is not running on the event thread.
		SwingUtilities.invokeLater(new ConfirmPanelShowTask(this));

		// block until the user confirms or cancels
		while (!done) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException ex) {
				// An interrupt ends the wait and counts as a refusal.
				confirmed = false;
				done = true;
			}
		}

		SwingUtilities.invokeLater(new ConfirmPanelHideTask(this));

		// dialogFrame is kept, presumably for the hide task, and confirmed stays readable.
		fileListArea = null;
		okButton = null;
		cancelButton = null;
		scrollPane = null;
		promptText = null;
		fullPathCheckBox = null;
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// There is no done check here, so extra clicks simply set the same flags again.
		if ("Ok".equals(e.getActionCommand())) {
			confirmed = true;
			done = true;
		}

		if ("cancel".equals(e.getActionCommand())) {
			confirmed = false;
			done = true;
		}
	}

	final void showFrame() {
		dialogFrame = new JFrame("confirm selected files");
		// Closing the window does nothing, so only the two buttons or an interrupt can end the
		// constructor's wait.
		dialogFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		dialogFrame.setIconImage(AstroPixelProcessor.dialogIcon.getImage());
		Dimension d = new Dimension(AstroPixelProcessor.mainFrame.getWidth(),
				AstroPixelProcessor.mainFrame.getHeight());
		// The frame takes the main frame's current size and is centred on it. It is then raised
		// and kept on top so the prompt is not lost behind other windows.
		dialogFrame.setPreferredSize(d);
		JComponent newContentPane = this;
		newContentPane.setOpaque(true);
		dialogFrame.setContentPane(newContentPane);
		dialogFrame.pack();
		dialogFrame.setLocationRelativeTo(AstroPixelProcessor.mainFrame);
		dialogFrame.setVisible(true);
		dialogFrame.toFront();
		dialogFrame.setAlwaysOnTop(true);
		dialogFrame.requestFocus();
		dialogFrame.repaint();
	}
}
