/*
 * Checks this computer's activation on a background thread, then redraws a license panel with the
 * result on the event thread. The constructor puts a wait message in the panel. doInBackground
 * calls checkActivation, which either exits the JVM or stores the license labels and computer
 * table in MainWindow's static fields. done() then reads those same statics to fill the license
 * area and three computer slots, marking the slot whose row matches the panel's RAM, OS and user
 * directory. The statics are the only handoff between the two phases, so they must be set before
 * the background step returns.
 */
package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.WarningDialog;

import java.util.Objects;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Checks that this computer is still activated and shows the license details and the activated
 * computers.
 */
class ActivationCheckWorker extends SwingWorker<Void, Void> {
	
	/**
	 * done() writes this panel's text areas, label, buttons and selectedIndex, so the panel is
	 * shared with whatever opened it.
	 */
	final LicenseInfoListener panel;
	
	
	/**
	 * A null panel throws before any text is touched. The wait text stays until done() clears the
	 * license area.
	 */
	ActivationCheckWorker(LicenseInfoListener panel) {
		super();
		Objects.requireNonNull(panel);
		this.panel = panel;
		this.panel.licenseArea.setText("Please wait.................... " + System.lineSeparator() + System.lineSeparator() + "Communicating with license server......... " + System.lineSeparator() + System.lineSeparator());
	}
	
	protected Void checkActivation() throws InterruptedException {
		// Only the verified, labels and table fields of this manager are read after
		// checkLicense().
		final LicenseManager licenseManager1 = new LicenseManager(true, "LICENSE_SERVER_KEY_1", false, -1, -1, false);
		licenseManager1.checkLicense();
		// Not verified: a warning is shown, then the application closes and the JVM exits.
		if (licenseManager1.verified == false) {
			final JTextArea warningArea = new JTextArea();
			warningArea.append("This computer is no longer activated!" + System.lineSeparator() + System.lineSeparator());
			warningArea.append("APP will be closed now...");
			new WarningDialog().showWarningArea(warningArea);
			AstroPixelProcessor.prepareForExit();
			System.exit(0);
		}
		else {
			// These replace whatever an earlier check stored, and done() reads them once this
			// method has returned.
			MainWindow.licenseInfo = licenseManager1.labels;
			MainWindow.computerTable = licenseManager1.table;
		}
		
		return null;
	}
	
	@Override
	public void done() {
		// Only NullPointerException is ignored, e.g. with no license info; the panel then stays as
		// far as it got.
		try {
			// Each of entries 0 to 4 is read, so a shorter array throws
			// ArrayIndexOutOfBoundsException. That is not caught here, so the ScrollResetter below
			// would then not be queued.
			final String[] licenseInfo = MainWindow.licenseInfo;
			this.panel.licenseArea.setText("");
			this.panel.licenseArea.append("Name            : " + licenseInfo[0] + System.lineSeparator());
			this.panel.licenseArea.append("License type    : " + licenseInfo[1] + System.lineSeparator());
			this.panel.licenseArea.append("License code    : " + licenseInfo[2] + System.lineSeparator());
			this.panel.licenseArea.append("Expiration date : " + licenseInfo[3] + System.lineSeparator());
			this.panel.licenseArea.append("E-mail address  : " + licenseInfo[4]);
			if (MainWindow.computerTable != null) {
				this.panel.computer1Area.setText("");
				this.panel.computer2Area.setText("");
				this.panel.computer3Area.setText("");
				this.panel.offlineLabel.setText("This computer is online, all activated computers are shown below.");
				this.panel.selectedIndex = -1;
				// This computer is the first row that matches the panel's RAM, OS and user
				// directory; -1 marks no row.
				for (int index = 0; index < MainWindow.computerTable.length; ++index) {
					if (MainWindow.computerTable[index][0].equals(this.panel.ramGb) == true && MainWindow.computerTable[index][1].equals(this.panel.osName) == true && MainWindow.computerTable[index][2].equals(this.panel.userDirectory) == true) {
						this.panel.selectedIndex = index;
						break;
					}
				}
				// Slots 1 to 3 always read rows 0 to 2, so the online table needs at least 3 rows
				// of 3 columns. For example, a match at row 1 labels only Computer 2 as this
				// computer, and a selectedIndex of -1 labels none.
				if (this.panel.selectedIndex == 0) {
					this.panel.computer1Area.append("Computer 1 : this computer       " + System.lineSeparator());
				}
				else {
					this.panel.computer1Area.append("Computer 1         " + System.lineSeparator());
				}
				this.panel.computer1Area.append("RAM(GB)            : " + MainWindow.computerTable[0][0] + System.lineSeparator());
				this.panel.computer1Area.append("Operating System   : " + MainWindow.computerTable[0][1] + System.lineSeparator());
				this.panel.computer1Area.append("User directory     : " + MainWindow.computerTable[0][2]);
				this.panel.computer2Area.setText("");
				if (this.panel.selectedIndex == 1) {
					this.panel.computer2Area.append("Computer 2 : this computer       " + System.lineSeparator());
				}
				else {
					this.panel.computer2Area.append("Computer 2         " + System.lineSeparator());
				}
				this.panel.computer2Area.append("RAM(GB)            : " + MainWindow.computerTable[1][0] + System.lineSeparator());
				this.panel.computer2Area.append("Operating System   : " + MainWindow.computerTable[1][1] + System.lineSeparator());
				this.panel.computer2Area.append("User directory     : " + MainWindow.computerTable[1][2]);
				if (this.panel.selectedIndex == 2) {
					this.panel.computer3Area.append("Computer 3 : this computer       " + System.lineSeparator());
				}
				else {
					this.panel.computer3Area.append("Computer 3         " + System.lineSeparator());
				}
				this.panel.computer3Area.append("RAM(GB)            : " + MainWindow.computerTable[2][0] + System.lineSeparator());
				this.panel.computer3Area.append("Operating System   : " + MainWindow.computerTable[2][1] + System.lineSeparator());
				this.panel.computer3Area.append("User directory     : " + MainWindow.computerTable[2][2]);
				// All three de-activate buttons are enabled in both the online and the offline
				// branch.
				this.panel.deactivateComputer1Button.setEnabled(true);
				this.panel.deactivateComputer2Button.setEnabled(true);
				this.panel.deactivateComputer3Button.setEnabled(true);
			}
			else {
				// The offline branch leaves started, finished and closing holding whatever text
				// they already had.
				this.panel.offlineLabel.setText("This computer is offline, activated computers 2 & 3 are unknown.");
				this.panel.deactivateComputer1Button.setEnabled(true);
				this.panel.deactivateComputer2Button.setEnabled(true);
				this.panel.deactivateComputer3Button.setEnabled(true);
				
			}
			// Repainting every changed component, including the label, makes the new text show at
			// once.
			this.panel.licenseArea.repaint();
			this.panel.computer1Area.repaint();
			this.panel.computer2Area.repaint();
			this.panel.computer3Area.repaint();
			this.panel.offlineLabel.repaint();
		}
		catch (NullPointerException e) {
			
		}
		// This is queued even when drawing stopped early; it runs on the event thread after done()
		// returns.
		SwingUtilities.invokeLater(new ScrollResetter(this));
	}
	
	/**
	 * Runs off the event thread; SwingWorker calls done() on the event thread after this returns,
	 * including when checkActivation throws.
	 */
	@Override
	protected Void doInBackground() throws InterruptedException {
		return this.checkActivation();
	}
}
