/*
 * Runs a computer de-activation against the license server on a background thread, then redraws
 * the shared license panel from the result. The constructor runs on the calling thread and fills
 * the panel's text areas with a wait message and provisional computer entries. doInBackground
 * calls deactivateComputer, which makes two LicenseManager checks and stores the outcome in the
 * static MainWindow.licenseInfo and MainWindow.computerTable fields. done then reads those static
 * fields back to rebuild the panel. The panel's ramGb, osName, userDirectory and selectedIndex
 * fields are both read and rewritten here, so they are state shared with other users of the panel.
 */
package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.Objects;

import javax.swing.SwingWorker;

class DeactivateComputerWorker extends SwingWorker<Void, Void> {
	
	/**
	 * Panel whose text areas, label, buttons and identity fields the constructor and done write
	 * to; the constructor rejects null.
	 */
	final LicenseInfoListener panel;
	/**
	 * Slot number of the computer to de-activate. It is passed unchanged to the first
	 * LicenseManager and shown in the wait message.
	 */
	private int computerNumber;
	
	/**
	 * Writes to the panel immediately, before any background work starts, so the wait text is on
	 * screen while the server is contacted.
	 */
	DeactivateComputerWorker(LicenseInfoListener panel, final int computerNumber) {
		super();
		Objects.requireNonNull(panel);
		this.panel = panel;
		
		this.computerNumber = computerNumber;
		// Placeholder text shown while the worker runs; this computer is listed from the panel's
		// ramGb, osName and userDirectory values.
		this.panel.licenseArea.setText("Please wait.................... " + System.lineSeparator() + System.lineSeparator() + "Communicating with license server......... " + System.lineSeparator() + System.lineSeparator() + "De-activating computer " + computerNumber + " .........");
		this.panel.computer1Area.setText("");
		this.panel.computer2Area.setText("");
		this.panel.computer3Area.setText("");
		this.panel.computer1Area.append("Computer 1 : this computer         " + System.lineSeparator());
		this.panel.computer1Area.append("RAM(GB)            : " + panel.ramGb + System.lineSeparator());
		this.panel.computer1Area.append("Operating System   : " + panel.osName + System.lineSeparator());
		this.panel.computer1Area.append("User directory     : " + panel.userDirectory);
		this.panel.computer2Area.append("Computer 2 : unknown         " + System.lineSeparator());
		this.panel.computer2Area.append("RAM(GB)            : " + System.lineSeparator());
		this.panel.computer2Area.append("Operating System   : " + System.lineSeparator());
		this.panel.computer2Area.append("User directory     : ");
		this.panel.computer3Area.append("Computer 3 : unknown         " + System.lineSeparator());
		this.panel.computer3Area.append("RAM(GB)            : " + System.lineSeparator());
		this.panel.computer3Area.append("Operating System   : " + System.lineSeparator());
		this.panel.computer3Area.append("User directory     : ");
	}
	
	protected Void deactivateComputer() throws InterruptedException {
		// selectedIndex is zero-based, so adding one gives a one-based row position. When done
		// leaves it at -1 because no row matched, 0 is passed; a match on row 2 passes 3.
		final LicenseManager licenseManager1 = new LicenseManager(true, "LICENSE_SERVER_KEY_2", false, computerNumber, this.panel.selectedIndex + 1, false);
		
		
		licenseManager1.checkLicense();
		// The disabled flag of the first check is captured before the second check runs. It only
		// decides whether the short success dialog appears when this computer is still verified.
		final boolean disabled = licenseManager1.disabled;
		// A second check with different arguments fetches the current license state; its verified
		// flag decides whether the application keeps running.
		final LicenseManager licenseManager2 = new LicenseManager(true, "LICENSE_SERVER_KEY_1", false, -1, -1, true);
		licenseManager2.checkLicense();
		// An unverified result is treated as this computer itself having been de-activated, so the
		// app prepares for exit and terminates, and done never runs.
		if (licenseManager2.verified == false) {
			LicenseManager.showDialog("Computer de-activation was successful", "The computer de-activation was successful." + System.lineSeparator() + System.lineSeparator() + "This computer is no longer activated." + System.lineSeparator() + System.lineSeparator() + "APP will be closed now.", AstroPixelProcessor.dialogIcon, 1);
			AstroPixelProcessor.prepareForExit();
			System.exit(0);
		}
		else {
			if (disabled) {
				LicenseManager.showDialog("Computer de-activation was successful", "The computer de-activation was successful.", AstroPixelProcessor.dialogIcon, 1);
			}
			// The labels and table from the second check replace the static state that done
			// renders. done reads labels at indexes 0 to 4, and table rows 0 to 2 with columns 0
			// to 2.
			MainWindow.licenseInfo = licenseManager2.labels;
			MainWindow.computerTable = licenseManager2.table;
		}
		
		return null;
	}
	
	@Override
	public void done() {
		try {
			final String[] licenseInfo = MainWindow.licenseInfo;
			this.panel.licenseArea.setText("");
			this.panel.licenseArea.append("Name            : " + licenseInfo[0] + System.lineSeparator());
			this.panel.licenseArea.append("License type    : " + licenseInfo[1] + System.lineSeparator());
			this.panel.licenseArea.append("License code    : " + licenseInfo[2] + System.lineSeparator());
			this.panel.licenseArea.append("Expiration date : " + licenseInfo[3] + System.lineSeparator());
			this.panel.licenseArea.append("E-mail address  : " + licenseInfo[4]);
			this.panel.computer1Area.setText("");
			this.panel.computer2Area.setText("");
			this.panel.computer3Area.setText("");
			// A non-null table is shown as the online state listing all three rows. A null table
			// switches to the offline layout, which is built from local system values.
			if (MainWindow.computerTable != null) {
				this.panel.offlineLabel.setText("This computer is online, all activated computers are shown below.");
				// Reset to -1 first so a stale row from an earlier match cannot mark the wrong
				// area. The first row equal on RAM, OS and user directory wins, and with no match
				// no area is labelled as this computer.
				this.panel.selectedIndex = -1;
				for (int i = 0; i < MainWindow.computerTable.length; ++i) {
					if (MainWindow.computerTable[i][0].equals(this.panel.ramGb) == true && MainWindow.computerTable[i][1].equals(this.panel.osName) == true && MainWindow.computerTable[i][2].equals(this.panel.userDirectory) == true) {
						this.panel.selectedIndex = i;
						break;
					}
				}
				// An area is labelled "this computer" only when its row index equals
				// selectedIndex. Rows 0, 1 and 2 are read whatever the match found.
				if (this.panel.selectedIndex == 0) {
					this.panel.computer1Area.append("Computer 1 : this computer       " + System.lineSeparator());
				}
				else {
					this.panel.computer1Area.append("Computer 1         " + System.lineSeparator());
				}
				this.panel.computer1Area.append("RAM(GB)            : " + MainWindow.computerTable[0][0] + System.lineSeparator());
				this.panel.computer1Area.append("Operating System   : " + MainWindow.computerTable[0][1] + System.lineSeparator());
				this.panel.computer1Area.append("User directory     : " + MainWindow.computerTable[0][2]);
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
				// Both branches re-enable all three de-activate buttons.
				this.panel.deactivateComputer1Button.setEnabled(true);
				this.panel.deactivateComputer2Button.setEnabled(true);
				this.panel.deactivateComputer3Button.setEnabled(true);
			}
			else {
				this.panel.offlineLabel.setText("This computer is offline, activated computers 2 & 3 are unknown.");
				// Rebuilds this computer's identity in the same form the row match compares
				// against. Total memory is divided by 2^30 and rounded, so 17,179,869,184 bytes
				// gives "16".
				final OperatingSystemMXBean osBean = (OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
				this.panel.ramGb = Integer.toString((int)Math.round(osBean.getTotalMemorySize() / 1.073741824E9));
				this.panel.osName = System.getProperty("os.name");
				this.panel.userDirectory = System.getProperty("user.home");
				// Lower-casing, trimming and removing spaces, backslashes and slashes turns the
				// values into plain comparable strings: "Windows 10" becomes "windows10" and
				// "/home/my user" becomes "homemyuser".
				this.panel.osName = this.panel.osName.toLowerCase().trim();
				this.panel.osName = this.panel.osName.replace(" ", "");
				this.panel.osName = this.panel.osName.replace("\\", "");
				this.panel.osName = this.panel.osName.replace("/", "");
				this.panel.userDirectory = this.panel.userDirectory.toLowerCase().trim();
				this.panel.userDirectory = this.panel.userDirectory.replace(" ", "");
				this.panel.userDirectory = this.panel.userDirectory.replace("\\", "");
				this.panel.userDirectory = this.panel.userDirectory.replace("/", "");
				this.panel.computer1Area.append("Computer 1 : this computer         " + System.lineSeparator());
				this.panel.computer1Area.append("RAM(GB)            : " + this.panel.ramGb + System.lineSeparator());
				this.panel.computer1Area.append("Operating System   : " + this.panel.osName + System.lineSeparator());
				this.panel.computer1Area.append("User directory     : " + this.panel.userDirectory);
				this.panel.computer2Area.append("Computer 2 : unknown         " + System.lineSeparator());
				this.panel.computer2Area.append("RAM(GB)            : " + System.lineSeparator());
				this.panel.computer2Area.append("Operating System   : " + System.lineSeparator());
				this.panel.computer2Area.append("User directory     : ");
				this.panel.computer3Area.append("Computer 3 : unknown         " + System.lineSeparator());
				this.panel.computer3Area.append("RAM(GB)            : " + System.lineSeparator());
				this.panel.computer3Area.append("Operating System   : " + System.lineSeparator());
				this.panel.computer3Area.append("User directory     : ");
				this.panel.deactivateComputer1Button.setEnabled(true);
				this.panel.deactivateComputer2Button.setEnabled(true);
				this.panel.deactivateComputer3Button.setEnabled(true);
				
			}
			// Every redrawn component is repainted at the end, in both branches.
			this.panel.licenseArea.repaint();
			this.panel.computer1Area.repaint();
			this.panel.computer2Area.repaint();
			this.panel.computer3Area.repaint();
			this.panel.offlineLabel.repaint();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected Void doInBackground() throws InterruptedException {
		// Runs on a worker thread and only delegates; the Void result is always null.
		return this.deactivateComputer();
	}
}
