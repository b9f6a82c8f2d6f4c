/*
 * Shows a dark-themed Swing panel that asks the user to pick one channel from a list, then removes
 * the chosen entry from that same list. Each list entry is an Object[] whose name sits at element
 * 1. populate builds the combo from the list, lays out the components and starts a
 * ChannelRemoveWorker. The worker shows the frame on the event thread through showFrame and polls
 * finished until a button sets it. actionPerformed records the outcome, which callers read through
 * isConfirmed, getRemovedIndex and getChannels, and clearReferences drops the components and the
 * list afterwards.
 */
package com.dalrivio.combineRGB;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ChannelRemovePanel extends JPanel implements ActionListener {
	JFrame frame;
	/**
	 * Written on the event thread by actionPerformed and polled by the worker's background loop;
	 * volatile so that loop sees the change.
	 */
	protected volatile boolean finished;
	private boolean confirmed;
	private ArrayList akAL;
	private int rmIdx;
	private static final long serialVersionUID = 1L;
	
	/*
	 * Each entry of the channel list is an Object[] whose element 1
	 * is the channel name (String).
	 */ 
	protected void populate(ArrayList ccAL) {
		this.akAL = ccAL;
    	String[] sf = null;
		// An empty list returns before any component is built or the worker is started, so nothing
		// is shown.
		if (akAL.size() == 0) {return;}
        promptLabel = new JLabel("Please choose the channel that you wish to remove:");
        promptLabel.setFont(AstroPixelProcessor.defaultFont);
        promptLabel.setForeground(new Color(204, 255, 255));
    	sf = new String[akAL.size()];
		for (int ai = 0; ai < akAL.size(); ai++) {
			// A non-String at element 1 throws ClassCastException here; combo position i matches
			// list position i when built.
			sf[ai] = (String)((Object[])akAL.get(ai))[1];
		}
        channelBox = new JComboBox(sf);
        channelBox.setFont(AstroPixelProcessor.defaultFont);
        channelBox.setSelectedIndex(0);
		okButton = new JButton("OK");
		okButton.setActionCommand("ok");
		okButton.addActionListener(this);
		okButton.setFont(AstroPixelProcessor.defaultFont);
		okButton.setBackground(Color.DARK_GRAY);
		okButton.setForeground(new Color(204, 255, 255));
		cancelButton = new JButton("CANCEL");
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);
		cancelButton.setFont(AstroPixelProcessor.defaultFont);
		cancelButton.setBackground(Color.DARK_GRAY);
		cancelButton.setForeground(new Color(204, 255, 255));
        
        /*
         * Plumb the layout manager and insert the components.
         */
        Insets insets = new Insets(4, 4, 4, 4);
        GridBagLayout grblA = new GridBagLayout();
        // Outer columns and even rows are spacers; the label and combo span columns 1 and 2 on
        // rows 1 and 3, and CANCEL and OK share row 5.
        grblA.columnWidths  = new int[]    {20, 150, 150, 20};
        grblA.columnWeights = new double[] {1,  1,   1,   1};
        grblA.rowHeights    = new int[]    {10, 40, 10, 40, 10, 40, 10};
        grblA.rowWeights    = new double[] {1,  1,  1,  1,  1,  1,  1};
        setLayout(grblA);
        setBackground(Color.DARK_GRAY);
        GridBagConstraints gbS = new GridBagConstraints();
        gbS.gridx = 1;
        gbS.gridy = 1;
        gbS.gridwidth = 2;
        gbS.anchor = GridBagConstraints.CENTER;
        gbS.fill   = GridBagConstraints.BOTH;
        gbS.insets = insets;
        add(promptLabel, gbS);
        gbS = null; 
        gbS = new GridBagConstraints();
        gbS.gridx = 1;
        gbS.gridy = 3;
        gbS.gridwidth = 2;
        gbS.anchor = GridBagConstraints.CENTER;
        gbS.fill   = GridBagConstraints.BOTH;
        gbS.insets = insets;
        add(channelBox, gbS);
        gbS = null; 
        gbS = new GridBagConstraints();
        gbS.gridx = 1;
        gbS.gridy = 5;
        gbS.gridwidth = 1;
        gbS.anchor = GridBagConstraints.CENTER;
        gbS.fill   = GridBagConstraints.BOTH;
        gbS.insets = insets;
        add(cancelButton, gbS);
        gbS = null; 
        gbS = new GridBagConstraints();
        gbS.gridx = 2;
        gbS.gridy = 5;
        gbS.gridwidth = 1;
        gbS.anchor = GridBagConstraints.CENTER;
        gbS.fill   = GridBagConstraints.BOTH;
        gbS.insets = insets;
        add(okButton, gbS);
        gbS = null; 
		// Started last so the panel is complete before the worker queues showFrame.
		new ChannelRemoveWorker(this).execute();
	}
	
	/*
	 * showFrame
	 * 
	 * Display the GUI on the EDT thread.
	 */ 
	final void showFrame() {
		frame = new JFrame("Remove channel");
		// The window's close button does nothing, so only OK or CANCEL can set finished and end
		// the worker's wait.
		frame.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		JComponent newContentPane = this;
		newContentPane.setOpaque(true);
		frame.setContentPane(newContentPane);
		frame.pack();
		frame.setLocationRelativeTo(AstroPixelProcessor.mainFrame);
		frame.setVisible(true);
	}
	
	/*
	 * Helper function(s).
	 */ 
	protected ArrayList getChannels() {return akAL;}
	/**
	 * The position the entry had before removal; only OK sets it, so read it only when isConfirmed
	 * is true.
	 */
	protected int getRemovedIndex() {return rmIdx;}
	protected boolean isConfirmed() {return confirmed;}
	/**
	 * Call only after finished is set; it nulls the combo and list that actionPerformed uses, and
	 * getChannels then returns null.
	 */
	protected void clearReferences() {
		okButton = null;
		cancelButton = null;
        promptLabel = null;
        channelBox = null;
		akAL = null;
	}
	
	/*
	 * actionPerformed
	 * 
	 * Process the button click events in the response button panel.
	 */
	@Override
	public void actionPerformed(ActionEvent ae) {
		if ("ok".equals(ae.getActionCommand())) { 
			String sc = (String)channelBox.getItemAt(channelBox.getSelectedIndex());
			Object[] obF = null;
			// Matching is by name, so with duplicate names the first entry carrying the name is
			// removed. The list is the one passed to populate, so the caller sees the removal.
			for (int ai = 0; ai < akAL.size(); ai++) {
				obF = (Object[])akAL.get(ai);
				String st = (String)obF[1];
				if (st.equals(sc)) {
					akAL.remove(ai);
					rmIdx = ai;
					obF = null;
					break;
				}
				obF = null;
			}
			// Set before the volatile finished, so the worker reads the recorded result once it
			// sees finished.
			confirmed = true;
			finished = true;
		}
		if ("cancel".equals(ae.getActionCommand())) { confirmed = false; finished = true; }
	}
	
	/*
	 * GUI components.
	 */
	private JButton okButton, cancelButton;
	private JLabel promptLabel;
	private JComboBox channelBox;
}
