/*
 * Builds and shows a modal license-management dialog when the "showAPPInfo" command arrives: a
 * centred text header, a license area, a new-license button and three computer slots, each with a
 * de-activate button, stacked in one grid column inside a scroll pane. The package-visible fields
 * are shared with the helpers created here: an activation check, a refresh task queued on the
 * event thread, and one action per button, each handed this object. This machine is described by
 * rounded RAM in GB, OS name and home directory, and is shown as computer 1. Most per-dialog
 * fields are nulled once the dialog closes.
 */
package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.sun.management.OperatingSystemMXBean;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelListener;
import java.lang.management.ManagementFactory;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * One instance can be reused, because every "showAPPInfo" event builds all components again and
 * replaces the text areas and buttons held in the fields.
 */
public class LicenseInfoListener implements ActionListener {
	/**
	 * Holds the whole grid panel; a new one is created on each dialog build.
	 */
	JScrollPane scrollPane;
	MouseWheelListener wheelListener;
	private JTextArea headerArea;
	/**
	 * Read-only area shown under the "Licensed to:" label; this method adds it empty and writes no
	 * text into it.
	 */
	JTextArea licenseArea;
	/**
	 * Slot areas for the three activated computers: slot 1 gets this machine's identity, while
	 * slots 2 and 3 start with empty values marked unknown.
	 */
	JTextArea computer1Area;
	JTextArea computer2Area;
	JTextArea computer3Area;
	/**
	 * Row of MainWindow.computerTable whose first three columns matched ramGb, osName and
	 * userDirectory, or -1 when a search found no match; left unchanged when the table is null.
	 */
	int selectedIndex;
	/**
	 * Text that offlineLabel starts with on every dialog build.
	 */
	private static final String offlineString = 
			"This computer is offline, "
			+"activated computers 2 & 3 are unknown.";
	private static final String onlineString = 
			"This computer is online, "
			+"all activated computers are shown below.";
	JLabel  offlineLabel;
	
	/**
	 * This machine's identity as shown in slot 1: rounded RAM, then OS name and home directory in
	 * normalised form. All three are assigned partway through each build and reset to null after
	 * the dialog closes.
	 */
	String ramGb;
	String osName;
	String userDirectory;
	
	/**
	 * De-activate buttons for the three slots; each gets its own listener constructed with this
	 * object.
	 */
	JButton deactivateComputer1Button;
	JButton deactivateComputer2Button;
	JButton deactivateComputer3Button;
	
	private JButton newLicenseButton;
	
	
	@Override
	public void actionPerformed(ActionEvent ae) {
		// Every other action command is ignored.
		if("showAPPInfo".equals(ae.getActionCommand())) {
			
			final JPanel mainPanel = new JPanel();
			
			mainPanel.setBackground(Color.DARK_GRAY);
			
			final GridBagLayout gridBagLayout = new GridBagLayout();
			
			// Three columns: 20-pixel gutters on each side of a content column at least 100 pixels
			// wide, and every component is placed in column 1.
			gridBagLayout.columnWidths = new int[]{20,100,20};
			
			gridBagLayout.columnWeights = new double[]{0d,0d,0d};
			
			// Seventeen minimum row heights. Rows 0 and 16 are 5-pixel margins; rows 1 to 7 hold
			// header, separator, label, license area, new-license button, separator and offline
			// label; rows 8 to 15 hold computer 1 and its button, then a separator, slot and
			// button for computer 2 and for computer 3.
			gridBagLayout.rowHeights = new int[]{5,80,10,40,60,40,10,40,40,40,10,40,40,10,40,40,5};
				
			// All weights are zero, so the grid keeps its preferred size and sits centred in the
			// panel instead of stretching.
			gridBagLayout.rowWeights = new double[]{0d,0d,0d,0d,0d,0d,0d,0d,0d,0d,0d,0d,0d,0d,0d,0d,0d};
			
			mainPanel.setLayout(gridBagLayout);
			
			licenseArea = new JTextArea();
			
			licenseArea.setEditable(false);
			licenseArea.setFont(AstroPixelProcessor.textFont);
			licenseArea.setBackground(Color.DARK_GRAY);
			licenseArea.setForeground(new Color(204,255,255));
			
			// The activation check is started before the rest of the dialog is built and receives
			// this object.
			new ActivationCheckWorker(this).execute();
			
			int major;
			// Looks for this machine's row by comparing columns 0, 1 and 2 of each row with the
			// current values of ramGb, osName and userDirectory; the first match wins, and the row
			// entries must be non-null for equals to be called.
			if(MainWindow.computerTable != null) {
				selectedIndex = -1;
				for(int minor = 0; minor < MainWindow.computerTable.length; minor++) {
					if(MainWindow.computerTable[minor][0].equals(ramGb)
							&& MainWindow.computerTable[minor][1].equals(osName) 
							&& MainWindow.computerTable[minor][2].equals(userDirectory)) {
						selectedIndex = minor;
						break;
					}
				}
			}
			
			String copyrightStringTemp;
			headerArea = new JTextArea();
			
			headerArea.setEditable(false);
			headerArea.setFont(AstroPixelProcessor.textFont);
			headerArea.setBackground(Color.DARK_GRAY);
			headerArea.setForeground(new Color(204,255,255));
			headerArea.setMargin(new Insets(2,2,2,2));
			
			// header lines are centred by padding them with spaces to this width
			final int headerLinesWidth = 65;
			// Integer division. A line of 65 characters or more gives zero or a negative count, so
			// the loop adds no padding; a 21-character line gets (65 - 21) / 2 = 22 spaces.
			final int padDifference = (headerLinesWidth  
					- "Astro Pixel Processor".length())/2;
			copyrightStringTemp = "";
			for(major = 0; major < padDifference;major++) {
				copyrightStringTemp += " ";
			}
			// A blank line comes first, then the padded text; the same spaces are also appended
			// after the text, so every header line ends in trailing blanks.
			headerArea.append(System.lineSeparator()
					+copyrightStringTemp
					+"Astro Pixel Processor"
					+copyrightStringTemp+System.lineSeparator());
			
			final int copyrightPadDifference = (headerLinesWidth
					- ("Nebula Works".length() + 2))/2;
					
			copyrightStringTemp = "";
			for(major = 0; major < copyrightPadDifference;major++) {
				copyrightStringTemp += " ";
			}
					
			headerArea.append(copyrightStringTemp+"\u00A9 Nebula Works"
					+copyrightStringTemp+System.lineSeparator());
			
			final String releaseNumber = "2.0.0-beta49";
			final int versionPadDifference = (headerLinesWidth  
					- releaseNumber.length())/2;
			copyrightStringTemp = "";
			for(major = 0; major < versionPadDifference;major++) {
				copyrightStringTemp += " ";
			}
			headerArea.append(copyrightStringTemp
					+releaseNumber
					+copyrightStringTemp+System.lineSeparator());
			
			// The license code comes from shared application state and must be non-null here, or
			// length() throws.
			final int licenseCodePadDifference = 
					(headerLinesWidth - AstroPixelProcessor.licenseCode.length())/2;
			copyrightStringTemp = "";
			for(major = 0; major < licenseCodePadDifference;major++) {
				copyrightStringTemp += " ";
			}
			headerArea.append(copyrightStringTemp
					+AstroPixelProcessor.licenseCode
					+copyrightStringTemp+System.lineSeparator());
			
			final String websiteName = AstroPixelProcessor.websiteName;
			final int websitePadDifference = 
					(headerLinesWidth  
							- websiteName.length())/2;
			copyrightStringTemp = "";
			for(major = 0; major < websitePadDifference;major++) {
				copyrightStringTemp += " ";
			}
			headerArea.append(copyrightStringTemp
					+websiteName
					+copyrightStringTemp+System.lineSeparator());
			
			final String email = "support@nebulaworks.example";
			final int emailPadDifference = 
					(headerLinesWidth  
							- email.length())/2;
			copyrightStringTemp = "";
			for(major = 0; major < emailPadDifference;major++) {
				copyrightStringTemp += " ";
			}
			headerArea.append(copyrightStringTemp
					+email
					+copyrightStringTemp+System.lineSeparator());
	
			final String website = "https://www.nebulaworks.example";
			final int webAddressPadDifference = 
					(headerLinesWidth  
							- website.length())/2;
			copyrightStringTemp = "";
			for(major = 0; major < webAddressPadDifference;major++) {
				copyrightStringTemp += " ";
			}
			headerArea.append(copyrightStringTemp
					+website
					+copyrightStringTemp+System.lineSeparator());



			GridBagConstraints gridbagConstraints = null;
			
			
			// Each component gets a fresh constraints object, so settings such as the separators'
			// horizontal fill never carry over to the next component.
			gridbagConstraints = new GridBagConstraints();
			gridbagConstraints.anchor = GridBagConstraints.CENTER;
			gridbagConstraints.gridwidth=1;
			gridbagConstraints.insets = new Insets(0,0,0,0);
			gridbagConstraints.gridx = 1;
			gridbagConstraints.gridy=1;
			mainPanel.add(headerArea,gridbagConstraints);
			
			final JSeparator headerSeparator = new JSeparator(SwingConstants.HORIZONTAL);
			headerSeparator.setForeground(Color.LIGHT_GRAY);
			gridbagConstraints = new GridBagConstraints();
			gridbagConstraints.anchor = GridBagConstraints.CENTER;
			// Separators stretch across the content column; text components and buttons keep their
			// preferred width and are centred.
			gridbagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridbagConstraints.gridwidth=1;
			gridbagConstraints.insets = new Insets(0,0,0,0);
			gridbagConstraints.gridx = 1;
			gridbagConstraints.gridy=2;
			mainPanel.add(headerSeparator,gridbagConstraints);
			
	        final JLabel licenseLabel = new JLabel("Licensed to:");
	        licenseLabel.setFont(AstroPixelProcessor.labelFont);
	        licenseLabel.setForeground(new Color(102,255,255));
			gridbagConstraints = new GridBagConstraints();
			gridbagConstraints.anchor = GridBagConstraints.CENTER;
			gridbagConstraints.gridwidth=1;
			gridbagConstraints.insets = new Insets(0,0,5,0);
			gridbagConstraints.gridx = 1;
			gridbagConstraints.gridy=3;
			mainPanel.add(licenseLabel,gridbagConstraints);

				

			gridbagConstraints = new GridBagConstraints();
			gridbagConstraints.anchor = GridBagConstraints.CENTER;
			gridbagConstraints.gridwidth=1;
			gridbagConstraints.insets = new Insets(0,0,10,0);
			gridbagConstraints.gridx = 1;
			gridbagConstraints.gridy=4;
			mainPanel.add(licenseArea,gridbagConstraints);
	
			// Total physical memory in bytes, divided by 1024 cubed and rounded: 17179869184 bytes
			// gives 16, and 8.6 GiB gives 9. The cast needs a JVM whose OS bean implements the
			// com.sun.management interface; otherwise it throws ClassCastException.
			ramGb = Integer.toString((int)Math.round(((OperatingSystemMXBean)
					ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize()/Math.pow(1024, 3)));
	        osName = System.getProperty("os.name");

	        userDirectory = System.getProperty("user.home");

            // Normalised by lower-casing, trimming and removing spaces, backslashes and forward
            // slashes: "Windows 10" becomes "windows10" and "/home/user" becomes "homeuser".
            osName = osName.toLowerCase().trim();
            osName = osName.replace(" ","");
            osName = osName.replace("\\","");
            osName = osName.replace("/","");
            userDirectory = userDirectory.toLowerCase().trim();
            userDirectory = userDirectory.replace(" ","");
            userDirectory = userDirectory.replace("\\","");
            userDirectory = userDirectory.replace("/","");
            
            // A new label with the offline message is made on every build.
            offlineLabel = new JLabel(offlineString);
	        offlineLabel.setFont(AstroPixelProcessor.labelFont);
	        offlineLabel.setForeground(new Color(102,255,255));

	        computer1Area = new JTextArea();
			
			computer1Area.setEditable(false);
			computer1Area.setFont(AstroPixelProcessor.labelFont);
			computer1Area.setBackground(Color.DARK_GRAY);
			computer1Area.setForeground(new Color(204,255,255));
			computer1Area.setBorder(BorderFactory.createEmptyBorder());

			// Slot 1 prints the identity normalised just above, so these lines rely on that step
			// running first.
			computer1Area.append("Computer 1 : this computer         "+System.lineSeparator());
			computer1Area.append("RAM(GB)            : " + ramGb+System.lineSeparator());
			computer1Area.append("Operating System   : " + osName+System.lineSeparator());
			computer1Area.append("User directory     : " + userDirectory);
			

	        computer2Area = new JTextArea();
			
			computer2Area.setEditable(false);
			computer2Area.setFont(AstroPixelProcessor.labelFont);
			computer2Area.setBackground(Color.DARK_GRAY);
			computer2Area.setForeground(new Color(204,255,255));
			computer2Area.setBorder(BorderFactory.createEmptyBorder());

			computer2Area.append("Computer 2 : unknown         "+System.lineSeparator());
			computer2Area.append("RAM(GB)            : "+System.lineSeparator());
			computer2Area.append("Operating System   : "+System.lineSeparator());
			computer2Area.append("User directory     : ");
			
	        computer3Area = new JTextArea();
			
			computer3Area.setEditable(false);
			computer3Area.setFont(AstroPixelProcessor.labelFont);
			computer3Area.setBackground(Color.DARK_GRAY);
			computer3Area.setForeground(new Color(204,255,255));
			computer3Area.setBorder(BorderFactory.createEmptyBorder());

			computer3Area.append("Computer 3 : unknown         "+System.lineSeparator());
			computer3Area.append("RAM(GB)            : "+System.lineSeparator());
			computer3Area.append("Operating System   : "+System.lineSeparator());
			computer3Area.append("User directory     : ");
			
	        deactivateComputer1Button = new JButton("de-activate computer 1");
	        deactivateComputer1Button.setFont(AstroPixelProcessor.labelFont);
	        deactivateComputer1Button.setForeground(new Color(204,255,255));
	        deactivateComputer1Button.setBackground(Color.DARK_GRAY);
	        deactivateComputer1Button.setPreferredSize(new Dimension(300,36));
	        // Each button gets a separate listener object built with this instance, through which
	        // it can reach the shared fields; the three de-activate buttons use three different
	        // listener classes.
	        deactivateComputer1Button.addActionListener(new ViewerComponentListener(this));
	        
	        deactivateComputer2Button = new JButton("de-activate computer 2");
	        deactivateComputer2Button.setFont(AstroPixelProcessor.labelFont);
	        deactivateComputer2Button.setForeground(new Color(204,255,255));
	        deactivateComputer2Button.setBackground(Color.DARK_GRAY);
	        deactivateComputer2Button.setPreferredSize(new Dimension(300,36));
	        deactivateComputer2Button.addActionListener(new StartButtonListener(this));
	        

	        
	        deactivateComputer3Button = new JButton("de-activate computer 3");
	        deactivateComputer3Button.setFont(AstroPixelProcessor.labelFont);
	        deactivateComputer3Button.setForeground(new Color(204,255,255));
	        deactivateComputer3Button.setBackground(Color.DARK_GRAY);
	        deactivateComputer3Button.setPreferredSize(new Dimension(300,36));
	        deactivateComputer3Button.addActionListener(new DeactivateComputer3Action(this));
	        
	        newLicenseButton = new JButton("enter new license code");
	        newLicenseButton.setFont(AstroPixelProcessor.labelFont);
	        newLicenseButton.setForeground(new Color(204,255,255));
	        newLicenseButton.setBackground(Color.DARK_GRAY);
	        newLicenseButton.setPreferredSize(new Dimension(300,36));
	        newLicenseButton.addActionListener(new NewLicenseCodeAction(this));
			
			
	        gridbagConstraints = new GridBagConstraints();
			gridbagConstraints.anchor = GridBagConstraints.CENTER;
			gridbagConstraints.gridwidth=1;
			gridbagConstraints.insets = new Insets(10,0,10,0);
			gridbagConstraints.gridx = 1;
			gridbagConstraints.gridy=5;
			mainPanel.add(newLicenseButton,gridbagConstraints);
			
			final JSeparator offlineSeparator = new JSeparator(SwingConstants.HORIZONTAL);
			offlineSeparator.setForeground(Color.LIGHT_GRAY);
			gridbagConstraints = new GridBagConstraints();
			gridbagConstraints.anchor = GridBagConstraints.CENTER;
			gridbagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridbagConstraints.gridwidth=1;
			gridbagConstraints.insets = new Insets(0,0,0,0);
			gridbagConstraints.gridx = 1;
			gridbagConstraints.gridy=6;
			mainPanel.add(offlineSeparator,gridbagConstraints);
			
			gridbagConstraints = new GridBagConstraints();
			gridbagConstraints.anchor = GridBagConstraints.CENTER;
			gridbagConstraints.gridwidth=1;
			gridbagConstraints.insets = new Insets(5,0,10,0);
			gridbagConstraints.gridx = 1;
			gridbagConstraints.gridy=7;
			mainPanel.add(offlineLabel,gridbagConstraints);
			
	        gridbagConstraints = new GridBagConstraints();
			gridbagConstraints.anchor = GridBagConstraints.CENTER;
			gridbagConstraints.gridwidth=1;
			gridbagConstraints.insets = new Insets(5,0,5,0);
			gridbagConstraints.gridx = 1;
			gridbagConstraints.gridy=8;
			mainPanel.add(computer1Area,gridbagConstraints);
			
			gridbagConstraints = new GridBagConstraints();
			gridbagConstraints.anchor = GridBagConstraints.CENTER;
			gridbagConstraints.gridwidth=1;
			gridbagConstraints.insets = new Insets(5,0,10,0);
			gridbagConstraints.gridx = 1;
			gridbagConstraints.gridy=9;
			mainPanel.add(deactivateComputer1Button,gridbagConstraints);
			
			final JSeparator computer2Separator = new JSeparator(SwingConstants.HORIZONTAL);
			computer2Separator.setForeground(Color.LIGHT_GRAY);
			gridbagConstraints = new GridBagConstraints();
			gridbagConstraints.anchor = GridBagConstraints.CENTER;
			gridbagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridbagConstraints.gridwidth=1;
			gridbagConstraints.insets = new Insets(0,0,0,0);
			gridbagConstraints.gridx = 1;
			gridbagConstraints.gridy=10;
			mainPanel.add(computer2Separator,gridbagConstraints);
			
	        gridbagConstraints = new GridBagConstraints();
			gridbagConstraints.anchor = GridBagConstraints.CENTER;
			gridbagConstraints.gridwidth=1;
			gridbagConstraints.insets = new Insets(5,0,5,0);
			gridbagConstraints.gridx = 1;
			gridbagConstraints.gridy=11;
			mainPanel.add(computer2Area,gridbagConstraints);
			
			gridbagConstraints = new GridBagConstraints();
			gridbagConstraints.anchor = GridBagConstraints.CENTER;
			gridbagConstraints.gridwidth=1;
			gridbagConstraints.insets = new Insets(5,0,10,0);
			gridbagConstraints.gridx = 1;
			gridbagConstraints.gridy=12;
			mainPanel.add(deactivateComputer2Button,gridbagConstraints);
			
			final JSeparator computer3Separator = new JSeparator(SwingConstants.HORIZONTAL);
			computer3Separator.setForeground(Color.LIGHT_GRAY);
			gridbagConstraints = new GridBagConstraints();
			gridbagConstraints.anchor = GridBagConstraints.CENTER;
			gridbagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridbagConstraints.gridwidth=1;
			gridbagConstraints.insets = new Insets(0,0,0,0);
			gridbagConstraints.gridx = 1;
			gridbagConstraints.gridy=13;
			mainPanel.add(computer3Separator,gridbagConstraints);
			
	        gridbagConstraints = new GridBagConstraints();
			gridbagConstraints.anchor = GridBagConstraints.CENTER;
			gridbagConstraints.gridwidth=1;
			gridbagConstraints.insets = new Insets(5,0,5,0);
			gridbagConstraints.gridx = 1;
			gridbagConstraints.gridy=14;
			mainPanel.add(computer3Area,gridbagConstraints);
			
			gridbagConstraints = new GridBagConstraints();
			gridbagConstraints.anchor = GridBagConstraints.CENTER;
			gridbagConstraints.gridwidth=1;
			gridbagConstraints.insets = new Insets(5,0,10,0);
			gridbagConstraints.gridx = 1;
			gridbagConstraints.gridy=15;
			mainPanel.add(deactivateComputer3Button,gridbagConstraints);
			
            // Empty borders replace the default text-area borders on the header and license areas.
            headerArea.setBorder(BorderFactory.createEmptyBorder());
            licenseArea.setBorder(BorderFactory.createEmptyBorder());
			
            final JPanel dialogPanel = new JPanel();
            dialogPanel.setBackground(Color.DARK_GRAY);
            // Fixed 800 by 600 preferred size for the dialog content; a larger grid is reached
            // through scroll bars that appear only when needed.
            dialogPanel.setPreferredSize(new Dimension(800,600));
            
            dialogPanel.setLayout(new BorderLayout());
			
			scrollPane = new JScrollPane();
			
			scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

			// Scrolls 16 pixels per unit instead of the default of 1.
			scrollPane.getVerticalScrollBar().setUnitIncrement(16);
			scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
			scrollPane.getViewport().setBackground(Color.DARK_GRAY);
			scrollPane.setViewportView(mainPanel);
			dialogPanel.add(scrollPane,BorderLayout.CENTER);
			
			// Queued on the event thread before the modal dialog opens. A modal dialog keeps
			// dispatching events while it blocks, so the refresh runs with the dialog on screen
			// and is given the grid panel.
			SwingUtilities.invokeLater(new LicenseInfoRefreshTask(this,mainPanel));

			final String licenseInfoTitleString = "Astro Pixel Processor LICENSE management";
			
			// This changes the global UIManager default, so the OK button text also applies to
			// later option panes.
			UIManager.put("OptionPane.okButtonText", "Ok");
			// Blocks until the user closes the dialog; the cleanup below runs only after that.
			JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,dialogPanel,licenseInfoTitleString,
					JOptionPane.PLAIN_MESSAGE,AstroPixelProcessor.dialogIcon);
			// Drops references to per-dialog objects once the dialog is gone; the next open
			// rebuilds them and recomputes the identity strings.
			gridbagConstraints = null;
			headerArea = null;
			offlineLabel = null;
			deactivateComputer1Button = null;
			deactivateComputer2Button = null;
			deactivateComputer3Button = null;
			newLicenseButton = null;
			ramGb = null;
			osName = null;
			userDirectory = null;
			
	    }
	}
}
