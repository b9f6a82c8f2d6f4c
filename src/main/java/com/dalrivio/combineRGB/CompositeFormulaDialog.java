/*
 * Shows a Swing window that collects three choices for one loaded file: a formula from
 * formulaCombo (beside "Shot with filter"), a filter set from filterCombo (beside "RGB Composite
 * formula"), and an optional channel description. The constructor builds the components and
 * preselects the formula from filterNumber, then from the metadata FILTER tags. It lays out an
 * eight-row grid, queues the display task on the event dispatch thread, and blocks until OK or
 * Cancel sets the shared done flag. After the constructor returns, callers read isAccepted and the
 * getters; getDescriptionText builds the live preview of the description.
 */
package com.dalrivio.combineRGB;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.tools.StringSanitizer;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The panel becomes the frame's content pane in showDialog, and as an ActionListener it handles
 * only the OK and Cancel buttons.
 */
public class CompositeFormulaDialog extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1L;
	/**
	 * Delimiter between several FILTER tags packed into metaDataFILTERInfo; the constructor splits
	 * on it to count tags and replaces it with a space for display.
	 */
	protected static final String separateFiltersString = "fjroekwpfkqlfdfj94j3d0sdjs83";
	/**
	 * Descriptions longer than this keep only their last 40 characters, in both getDescriptionText
	 * and getDescription.
	 */
	private static final int maxDescriptionLength = 40;
	JFrame frame;
	private JEditorPane descriptionPane;
	private JTextField customFilterField;
	private JComboBox formulaCombo;
	JComboBox filterCombo;
	private JLabel fileLabel;
	private JLabel fileNameLabel;
	private JLabel actualDescriptionLabel;
	JLabel actualDescriptionValue;
	private JLabel metadataFilterLabel;
	private JLabel metadataFilterValue;
	private JLabel channelDescriptionLabel;
	private JLabel shotFilterLabel;
	private JLabel formulaLabel;
	private JButton okButton;
	private JButton cancelButton;
	/**
	 * Written by actionPerformed on the event dispatch thread and polled by the constructing
	 * thread, so volatile is needed for the write to be seen.
	 */
	private volatile boolean done;
	/**
	 * Set true only by OK; Cancel sets it false, and the result fields stay unset.
	 */
	private boolean accepted;
	private String description;
	private String formulaName;
	private String filterName;
	/**
	 * The constructor selects entries by position (1 Red, 2 Green, 3 Blue, 4 Luminance, 5 to 9
	 * narrowband), so reordering this array changes which formula each tag maps to.
	 */
	protected final static String[] formulaNames={"custom", "Red", "Green", "Blue", "Luminance", "Hydrogen alpha", "Hydrogen beta", "Sulphur II", "Oxygen III", "Nitrogen II"};
	protected static String lastFormula;
	/**
	 * Twenty-four entries, so any value stored in lastFilterIndex must lie in 0..23 for
	 * setSelectedIndex to accept it.
	 */
	protected final static String[] filterNames={"LRGB 1", "LRGB 2", "LRGB 3", "RGB 1", "RGB 2", "HaRGB 1", "HaRGB 2", "LHaRGB 1", "LHaRGB 2",
		    							"HSO 1", "HSO 2", "SHO (Hubble) 1", "SHO (Hubble) 2", "SHO (Hubble) 3", "SHO (Hubble) 4",
		    							"HOO 1", "HOO 2", "RGBSHO", "LRGBSHO", "RGBHSO", "LRGBHSO", "RGBHOO", "LRGBHOO", "default"};
	/**
	 * Static, so every new dialog opens filterCombo at the same index.
	 */
	protected static int lastFilterIndex;
	

	/**
	 * Get description Text from the formula or custom entered values.
	 * 
	 * @return String: the description text from the formula and/or custom entered value.
	 */
	final String getDescriptionText() {
		String descriptionText;
		// Index 0 is "custom": the typed text alone is the description, even when empty. Otherwise
		// the formula name is used, prefixed by the typed text and a dash if there is any, e.g.
		// "M42" with Hydrogen alpha gives "M42-Hydrogen alpha".
		if (formulaCombo.getSelectedIndex() == 0) { // custom entered name
			descriptionText = customFilterField.getText();
		}
		else { // formula selected
			if (customFilterField.getText().isEmpty()) { // nothing entered
				descriptionText = (String) formulaCombo.getItemAt(formulaCombo.getSelectedIndex()); // so use formula name
			}
			else { // custom entered name and formula name
				descriptionText = customFilterField.getText()+"-"+(String) formulaCombo.getItemAt(formulaCombo.getSelectedIndex());
			}
		}
		// Sanitizing happens before truncation, so the 40-character limit applies to the sanitized
		// text.
		descriptionText = StringSanitizer.sanitizeName(descriptionText);
		int textLength = descriptionText.length();
		// The end of the text is kept, so the formula name suffix survives: a 50-character text
		// keeps characters 10 to 49.
		if (textLength > maxDescriptionLength) {
			descriptionText = descriptionText.substring(textLength-maxDescriptionLength);
		}
		return descriptionText;
	}
	
	/**
	 * Must run off the event dispatch thread, because it waits in a loop for a button event that
	 * only that thread can deliver. Formula preselection runs in three steps, each able to
	 * override the last: filterNumber, then the metadata tags, then filterNumber again if
	 * keepSelected. Example: filterNumber 2 with tag "Ha" ends on Hydrogen alpha, but on Green
	 * when keepSelected is true.
	 */
	protected CompositeFormulaDialog(String fileName, int filterNumber, String metaDataFILTERInfo, boolean keepSelected) {
		descriptionPane = new JEditorPane("text/html", "");
		descriptionPane.setMargin(new Insets(20,20,20,20));
		descriptionPane.setEditable(false);
		descriptionPane.setFont(AstroPixelProcessor.labelFont);
		descriptionPane.setBackground(Color.DARK_GRAY);
		descriptionPane.setForeground(new Color(204, 255, 255)); 
    	descriptionPane.setText("Choose a suitable composite formula for your data and indicate"+
    							"<br>with which filter the data was shot if the <br><b>Shot with filter</b> option is not set correctly."+
    							"<br><br>The <b>Metadata FILTER tag(s)</b> is also shown for your convenience,"+
    							"<br>this is the filter tag in the header/metadata of the file that was loaded."+
    							"<br><br>You can provide a short description for this channel for your"+
    							"<br>own convenience.");
    	
    	fileLabel = new JLabel("File :");
    	fileLabel.setFont(AstroPixelProcessor.labelFont);
    	fileLabel.setForeground(new Color(255, 255, 255)); 
    	
    	fileNameLabel = new JLabel(fileName);
    	fileNameLabel.setFont(AstroPixelProcessor.labelFont);
    	fileNameLabel.setForeground(new Color(204, 255, 255));
    	
    	actualDescriptionLabel = new JLabel("Actual description :");
    	actualDescriptionLabel.setFont(AstroPixelProcessor.labelFont);
    	actualDescriptionLabel.setForeground(new Color(255, 255, 255)); 
    	
    	actualDescriptionValue = new JLabel("");
    	actualDescriptionValue.setFont(AstroPixelProcessor.labelFont);
    	actualDescriptionValue.setForeground(new Color(204, 255, 255));
    	
    	channelDescriptionLabel = new JLabel("Channel description : ");
    	channelDescriptionLabel.setFont(AstroPixelProcessor.labelFont);
    	channelDescriptionLabel.setForeground(new Color(255, 255, 255)); 
    	
    	shotFilterLabel = new JLabel("Shot with filter : ");
    	shotFilterLabel.setFont(AstroPixelProcessor.labelFont);
    	shotFilterLabel.setForeground(new Color(255, 255, 255));
    	
    	formulaLabel  = new JLabel("RGB Composite formula : ");
    	formulaLabel.setFont(AstroPixelProcessor.labelFont);
    	formulaLabel.setForeground(new Color(255, 255, 255));
    	
    	customFilterField = new JTextField();
    	customFilterField.setFont(AstroPixelProcessor.labelFont);
    	customFilterField.setForeground(Color.BLACK);
    	customFilterField.setBackground(Color.WHITE);
    	customFilterField.setColumns(40);
    	customFilterField.addKeyListener(new TextUpdateKeyListener(this)); 
    	
    	formulaCombo= new JComboBox(formulaNames);
    	formulaCombo.setFont(AstroPixelProcessor.labelFont);
    	formulaCombo.addActionListener(new TextUpdateActionListener(this));
    	
    	filterCombo= new JComboBox(filterNames);
    	filterCombo.setFont(AstroPixelProcessor.labelFont);
    	// Restores the filter set chosen by the previous dialog instead of always starting at the
    	// first entry.
    	filterCombo.setSelectedIndex(lastFilterIndex);
    	filterCombo.addActionListener(new ComboSelectionListener2(this));
    	
		// Only 1, 2 and 3 map to a colour formula; -1 and every other value select custom.
		if (filterNumber == -1) { // custom
	    	formulaCombo.setSelectedIndex(0);
		}
		else if (filterNumber == 1) { // red 
	    	formulaCombo.setSelectedIndex(1);
		}
		else if (filterNumber == 2) { // green
	    	formulaCombo.setSelectedIndex(2);
		}
		else if (filterNumber == 3) { // blue
	    	formulaCombo.setSelectedIndex(3);
		}
		else { // custom
	    	formulaCombo.setSelectedIndex(0);
		}
		if (metaDataFILTERInfo != null) {
	    	metadataFilterLabel = new JLabel("Metadata FILTER tag(s) : ");
	    	metadataFilterLabel.setFont(AstroPixelProcessor.labelFont);
	    	metadataFilterLabel.setForeground(new Color(255, 255, 255));
	    	
	    	// Two tags "R" and "G" joined by the delimiter are shown as "R G".
	    	metadataFilterValue = new JLabel(metaDataFILTERInfo.replace(separateFiltersString, " "));
	    	metadataFilterValue.setFont(AstroPixelProcessor.labelFont);
	    	metadataFilterValue.setForeground(new Color(204, 255, 255));
	    	
	    	//get filter out of metadata and make the correct filter the default filter open for user selection
	    	String[] filters = metaDataFILTERInfo.split(separateFiltersString);
	    	if (filters != null) {
		    	// A single tag is matched case-insensitively against known spellings, e.g. "HA" or
		    	// "H-Alpha" selects index 5; an unknown tag selects custom.
		    	if (filters.length == 1) {
			    	if ((filters[0].toLowerCase().equals("red")) | (filters[0].toLowerCase().equals("r"))) {
			    		formulaCombo.setSelectedIndex(1);
			    	}
			    	else if ((filters[0].toLowerCase().equals("green")) | (filters[0].toLowerCase().equals("g"))) {
			    		formulaCombo.setSelectedIndex(2);
			    	}
			    	else if ((filters[0].toLowerCase().equals("blue")) | (filters[0].toLowerCase().equals("b"))) {
			    		formulaCombo.setSelectedIndex(3);
			    	}
			    	else if ((filters[0].toLowerCase().equals("luminance")) | (filters[0].toLowerCase().equals("l")) | (filters[0].toLowerCase().equals("lum"))) {
			    		formulaCombo.setSelectedIndex(4);
			    	}
			    	else if ((filters[0].toLowerCase().equals("h-alpha")) | (filters[0].toLowerCase().equals("ha")) | 
			    			 (filters[0].toLowerCase().equals("h-a")) | (filters[0].toLowerCase().equals("hydrogen-alpha")) | (filters[0].toLowerCase().equals("hydrogen-a")) | 
			    			 (filters[0].toLowerCase().equals("hydrogen alpha")) | (filters[0].toLowerCase().equals("hydrogen a"))) {
			    		formulaCombo.setSelectedIndex(5);
			    	}
			    	else if ((filters[0].toLowerCase().equals("h-beta")) | (filters[0].toLowerCase().equals("hb")) | 
			    			 (filters[0].toLowerCase().equals("h-b")) | (filters[0].toLowerCase().equals("hydrogen-beta")) | (filters[0].toLowerCase().equals("hydrogen-b")) | 
			    			 (filters[0].toLowerCase().equals("hydrogen beta")) | (filters[0].toLowerCase().equals("hydrogen b"))) {
			    		formulaCombo.setSelectedIndex(6);
			    	}
			    	else if ((filters[0].toLowerCase().equals("sulphurii")) | (filters[0].toLowerCase().equals("sii")) | 
			    			 (filters[0].toLowerCase().equals("s2")) | (filters[0].toLowerCase().equals("sulphur-ii")) | (filters[0].toLowerCase().equals("sulphur ii")) |
			    			 (filters[0].toLowerCase().equals("sulfurii")) | (filters[0].toLowerCase().equals("sulfur-ii")) | (filters[0].toLowerCase().equals("sulfur ii"))) {
			    		formulaCombo.setSelectedIndex(7);
			    	}
			    	else if ((filters[0].toLowerCase().equals("oxygeniii")) | (filters[0].toLowerCase().equals("oiii")) | 
			    			 (filters[0].toLowerCase().equals("o3")) | (filters[0].toLowerCase().equals("oxygen-iii")) | (filters[0].toLowerCase().equals("oxygen iii"))) {
			    		formulaCombo.setSelectedIndex(8);
			    	}
			    	else if ((filters[0].toLowerCase().equals("nitrogenii")) | (filters[0].toLowerCase().equals("nii")) | 
			    			 (filters[0].toLowerCase().equals("n2")) | (filters[0].toLowerCase().equals("nitrogen-ii")) | (filters[0].toLowerCase().equals("nitrogen ii"))) {
			    		formulaCombo.setSelectedIndex(9);
			    	}
			    	else {
			    		formulaCombo.setSelectedIndex(0);
			    	}
		    	}
		    	else { // multiple filters found, use Luminance
		    		// Two or more tags select Luminance regardless of what they name.
		    		formulaCombo.setSelectedIndex(4); 
		    	}
	    	}
		}
		else {
			// Without metadata the row still shows its label with "not found", so the grid keeps
			// all eight rows filled.
			metadataFilterLabel = new JLabel("Metadata FILTER tag(s) : ");
	    	metadataFilterLabel.setFont(AstroPixelProcessor.labelFont);
	    	metadataFilterLabel.setForeground(new Color(255, 255, 255));
	    	
	    	metadataFilterValue = new JLabel("not found");
	    	metadataFilterValue.setFont(AstroPixelProcessor.labelFont);
	    	metadataFilterValue.setForeground(new Color(204, 255, 255));
		}
		
		// Lets the caller's R/G/B channel win over the metadata guess; other filterNumber values
		// leave the metadata result in place.
		if (keepSelected) {
			if (filterNumber == 1) { // red 
		    	formulaCombo.setSelectedIndex(1);
			}
			else if (filterNumber == 2) { // green
		    	formulaCombo.setSelectedIndex(2);
			}
			else if (filterNumber == 3) { // blue
		    	formulaCombo.setSelectedIndex(3);
			}
		}
    	
    	cancelButton = new JButton("CANCEL");
    	// These action commands must match the literals tested in actionPerformed, "cancel" and
    	// "Ok", case included.
    	cancelButton.setActionCommand("cancel");
    	cancelButton.addActionListener(this);
    	cancelButton.setFont(AstroPixelProcessor.labelFont);
    	cancelButton.setBackground(Color.DARK_GRAY);
    	cancelButton.setForeground(new Color(204, 255, 255));
    	
    	okButton = new JButton("OK");
    	okButton.setActionCommand("Ok");
    	okButton.addActionListener(this);
    	okButton.setFont(AstroPixelProcessor.labelFont);
    	okButton.setBackground(Color.DARK_GRAY);
    	okButton.setForeground(new Color(204, 255, 255));
    	
    	GridBagLayout gridbag = new GridBagLayout();
       	gridbag.columnWidths = new int[]{120, 200, 160};
        gridbag.columnWeights = new double[]{1.0, 1.0, 1.0};
        // Row 0 holds the description pane at height 100 with weight 0, so extra height goes to
        // rows 1 to 7 while the text area stays fixed.
        gridbag.rowHeights = new int[]{100, 40, 40,40,40, 40,40,40};
        gridbag.rowWeights = new double[]{0.0, 1.0, 1.0, 1.0, 1.0,1.0, 1.0, 1.0};
        
        this.setLayout(gridbag);
        this.setBackground(Color.DARK_GRAY);
    	GridBagConstraints gbc = new GridBagConstraints();
    	
    	
    	// Row 0
    	//Add Description Text Label to the layout.
    	gbc.gridx = 0;
    	// The pane spans all three columns.
    	gbc.gridy = 0;
    	gbc.gridwidth = 3;
    	gbc.anchor = GridBagConstraints.CENTER;
    	gbc.fill = GridBagConstraints.BOTH;
    	gbc.insets = new Insets(10,10,10,10);
    	this.add(descriptionPane, gbc);
    	JLabel dummy = null;
    	
    	gbc = new GridBagConstraints();
    	// row 1
    	//Add Filename Label to the layout.
    	gbc.gridx = 0;
    	gbc.gridy = 1;
    	gbc.gridwidth = 1;
    	gbc.anchor = GridBagConstraints.CENTER;
    	gbc.fill = GridBagConstraints.BOTH;
    	gbc.insets = new Insets(4,10,4,10);
    	this.add(fileLabel, gbc);
    	dummy = null;
    	
    	gbc = new GridBagConstraints();
    	gbc.gridx = 1;
    	gbc.gridy = 1;
    	gbc.gridwidth = 2;
    	gbc.anchor = GridBagConstraints.CENTER;
    	gbc.fill = GridBagConstraints.BOTH;
    	gbc.insets = new Insets(4,10,4,10);
    	this.add(fileNameLabel, gbc);
    	dummy = null;
    	
    	// row 2
    	gbc = new GridBagConstraints();
    	gbc.gridx = 0;
    	gbc.gridy = 2;
    	gbc.gridwidth = 1;
    	gbc.anchor = GridBagConstraints.CENTER;
    	gbc.fill = GridBagConstraints.BOTH;
    	gbc.insets = new Insets(4,10,4,10);
    	this.add(formulaLabel, gbc);
    	dummy = null;
    	
    	gbc = new GridBagConstraints();
    	gbc.gridx = 1;
    	gbc.gridy = 2;
    	gbc.gridwidth = 2;
    	gbc.anchor = GridBagConstraints.CENTER;
    	gbc.fill = GridBagConstraints.BOTH;
    	gbc.insets = new Insets(4,10,4,10);
    	this.add(filterCombo, gbc);
    	dummy = null;
    	
    	//row 3
    	gbc = new GridBagConstraints();
    	gbc.gridx = 0;
    	gbc.gridy = 3;
    	gbc.gridwidth = 1;
    	gbc.anchor = GridBagConstraints.WEST;
    	gbc.fill = GridBagConstraints.VERTICAL;
    	gbc.insets = new Insets(4,10,4,10);
    	this.add(metadataFilterLabel, gbc);
    	dummy = null;
    	
    	gbc = new GridBagConstraints();
    	gbc.gridx = 1;
    	gbc.gridy = 3;
    	gbc.gridwidth = 2;
    	gbc.anchor = GridBagConstraints.WEST;
    	gbc.fill = GridBagConstraints.VERTICAL;
    	gbc.insets = new Insets(4,10,4,10);
    	this.add(metadataFilterValue, gbc);
    	dummy = null;
    	
    	//row 4
    	gbc = new GridBagConstraints();
    	gbc.gridx = 0;
    	gbc.gridy = 4;
    	gbc.gridwidth = 1;
    	gbc.anchor = GridBagConstraints.CENTER;
    	gbc.fill = GridBagConstraints.BOTH;
    	gbc.insets = new Insets(4,10,4,10);
    	this.add(shotFilterLabel, gbc);
    	dummy = null;
    	
    	gbc = new GridBagConstraints();
    	gbc.gridx = 1;
    	gbc.gridy = 4;
    	gbc.gridwidth = 2;
    	gbc.anchor = GridBagConstraints.CENTER;
    	gbc.fill = GridBagConstraints.BOTH;
    	gbc.insets = new Insets(4,10,4,10);
    	this.add(formulaCombo, gbc);
    	dummy = null;
    	
    	//row 5
    	gbc = new GridBagConstraints();
    	gbc.gridx = 0;
    	gbc.gridy = 5;
    	gbc.gridwidth = 1;
    	gbc.anchor = GridBagConstraints.CENTER;
    	gbc.fill = GridBagConstraints.BOTH;
    	gbc.insets = new Insets(4,10,4,10);
    	this.add(channelDescriptionLabel, gbc);
    	dummy = null;
    	
    	gbc = new GridBagConstraints();
    	gbc.gridx = 1;
    	gbc.gridy = 5;
    	gbc.gridwidth = 2;
    	gbc.anchor = GridBagConstraints.CENTER;
    	gbc.fill = GridBagConstraints.BOTH;
    	gbc.insets = new Insets(4,10,4,10);
    	this.add(customFilterField, gbc);
    	dummy = null;
    
    	//row 6
    	gbc = new GridBagConstraints();
    	gbc.gridx = 0;
    	gbc.gridy = 6;
    	gbc.gridwidth = 1;
    	gbc.anchor = GridBagConstraints.WEST;
    	gbc.fill = GridBagConstraints.BOTH;
    	gbc.insets = new Insets(4,10,4,10);
    	this.add(actualDescriptionLabel, gbc);
    	dummy = null;
    	
    	gbc = new GridBagConstraints();
    	gbc.gridx = 1;
    	gbc.gridy = 6;
    	gbc.gridwidth = 2;
    	gbc.anchor = GridBagConstraints.WEST;
    	gbc.fill = GridBagConstraints.VERTICAL;
    	gbc.insets = new Insets(4,10,4,10);
    	this.add(actualDescriptionValue, gbc);
    	dummy = null;
    	
    	//row 7
    	gbc = new GridBagConstraints();
    	// Column 0 of the button row is left empty, which puts the two buttons under the wider
    	// right-hand columns.
    	gbc.gridx = 1;
    	gbc.gridy = 7;
    	gbc.gridwidth = 1;
    	gbc.anchor = GridBagConstraints.CENTER;
    	gbc.fill = GridBagConstraints.BOTH;
    	gbc.insets = new Insets(4,10,10,10);
    	this.add(cancelButton, gbc);
    	dummy = null;
    	
    	gbc = new GridBagConstraints();
    	gbc.gridx = 2;
    	gbc.gridy = 7;
    	gbc.gridwidth = 1;
    	gbc.anchor = GridBagConstraints.CENTER;
    	gbc.fill = GridBagConstraints.BOTH;
    	gbc.insets = new Insets(4,10,10,10);
    	this.add(okButton, gbc);
    	dummy = null;
    	
    	//Setting up and showing the dialog asynchronous.
		done = false;
		// The frame is created and shown on the event dispatch thread, as Swing requires; this
		// thread only waits.
		SwingUtilities.invokeLater(new ShowDialogTask(this));
		// Polls every 10 ms. Interrupts are swallowed, so only a button press ends the wait;
		// closing the window does nothing because of DO_NOTHING_ON_CLOSE.
		while (!done) {	// Wait for the user to choose button.
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		// Queued only once done is true, i.e. after OK or Cancel.
		SwingUtilities.invokeLater(new ShowFrameTask2(this));
    }
	
	protected boolean isAccepted() {
		return accepted;
	}
	
	/**
	 * Call only after isAccepted returns true, since description is assigned only by OK.
	 * Truncation keeps the last 40 characters and stores the result back, but unlike
	 * getDescriptionText it applies no sanitizing.
	 */
	protected String getDescription() {
    	int textLength = description.length();
    	if (textLength > maxDescriptionLength) {
    		description = description.substring(textLength - maxDescriptionLength);
		}
		return description;
	}

	protected String getFormulaName() {
		return formulaName;
	}
	
	protected String getFilterName() {
		return filterName;
	}
	
	/**
	 * Drops references to the components and to description and formulaName, so read every result
	 * before calling this.
	 */
	protected void release() {
		descriptionPane = null;
		customFilterField = null;
		okButton = null;
		cancelButton = null;
		description = null;
		formulaCombo = null;
		actualDescriptionLabel = null;
		formulaName = null;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
        if ("cancel".equals(e.getActionCommand())) {
            accepted = false;
            done = true;
        }
        // Builds the description with the same rules as getDescriptionText but leaves it raw;
        // truncation happens later in getDescription.
        if ("Ok".equals(e.getActionCommand())) {
        	if (formulaCombo.getSelectedIndex() == 0) { // custom entered name
    			description = customFilterField.getText();
    		}
    		else { // formula selected
    			if (customFilterField.getText().isEmpty()) { // nothing entered
    				description = (String) formulaCombo.getItemAt(formulaCombo.getSelectedIndex()); // so use formula name
    			}
    			else { // custom entered name and formula name
    				description = customFilterField.getText()+"-"+(String) formulaCombo.getItemAt(formulaCombo.getSelectedIndex());
    			}
    		}
        	// Stores the display names of both selections, not their indices.
        	formulaName = (String) formulaCombo.getItemAt(formulaCombo.getSelectedIndex());
        	filterName = (String) filterCombo.getItemAt(filterCombo.getSelectedIndex());
            accepted = true;
            // Set last, so the waiting constructor sees the results fully assigned once it
            // observes done.
            done = true;
        }
	}

	/**
	 * Runs on the event dispatch thread through the task queued by the constructor.
	 */
	final void showDialog() {
		String title = "Choose a composite formula and assign the used filter";
		//Create and set up the window.
		frame = new JFrame(title);
		// Stops the window close button from dismissing the dialog, so OK and Cancel are the only
		// ways to end the constructor's wait.
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		//Add content to the window.
		JComponent newContentPane = this;
		newContentPane.setOpaque(true); //content panes must be opaque

		frame.setContentPane(newContentPane);

		//Pack the window to layout.
		frame.pack();
	
		//Center the dialog in the AstroPixelProcessor parent frame.
		frame.setLocationRelativeTo(AstroPixelProcessor.mainFrame);
		
		//Display the window.
		frame.setVisible(true);
		frame.toFront();  // Make sure we're visible
		// Keeps the dialog above the main frame while the constructing thread is blocked waiting
		// for an answer.
		frame.setAlwaysOnTop(true); //Set to top window.
		frame.requestFocus();  // Get keyboard focus
		frame.repaint(); 
	}

}
