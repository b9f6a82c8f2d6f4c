/*
 * Enters new license details through the license server on a background thread and redraws the
 * shared license panel from the outcome. The constructor shows a wait message and saves the
 * current static MainWindow.licenseInfo and MainWindow.computerTable values. loadLicense runs in
 * doInBackground and makes one or two LicenseManager checks. It then writes either fresh results
 * or the saved values back into the static fields. done renders whatever those static fields hold,
 * using the panel's identity fields to mark which listed computer is this one.
 */
package com.dalrivio.deepSky;

import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.Objects;

import javax.swing.SwingWorker;

class NewLicenseWorker extends SwingWorker<Void, Void> {
	
	/**
	 * Value returned by MatrixUtils2.copyStringArray for MainWindow.licenseInfo at construction;
	 * loadLicense writes it back when the first check reports unlicensed.
	 */
	String[] licenseDetails;
	/**
	 * Counterpart for MainWindow.computerTable, restored in the same case; it may be null if the
	 * table was null.
	 */
	String[][] activatedComputers;
	final LicenseInfoListener panel;
	
	NewLicenseWorker(LicenseInfoListener panel) {
		super();
		Objects.requireNonNull(panel);
		this.panel = panel;
		
		// The saved values must be taken here, before loadLicense overwrites the static fields,
		// otherwise an unaccepted license would have nothing to restore.
		this.panel.licenseArea.setText("Please wait.................... " + System.lineSeparator() + System.lineSeparator() + "Communicating with license server......... " + System.lineSeparator() + System.lineSeparator() + "Entering new license details.........");
		this.panel.computer1Area.setText("");
		this.panel.computer2Area.setText("");
		this.panel.computer3Area.setText("");
		this.licenseDetails = MatrixUtils2.copyStringArray(MainWindow.licenseInfo);
		this.activatedComputers = MatrixUtils2.copyStringArray2D(MainWindow.computerTable);
	}
	
	protected Void loadLicense() throws InterruptedException {
		
		// The licensed flag of this first check chooses between keeping the earlier state and
		// loading the new one.
		final LicenseManager licenseManager1 = new LicenseManager(true, "LICENSE_SERVER_KEY_3", true, -1, -1, false);
		
		licenseManager1.checkLicense();
		// Not licensed: the saved values go back into the static fields, so done redraws the
		// license shown before the attempt.
		if (licenseManager1.licensed == false) {
			// keep the previous license state
			MainWindow.licenseInfo = this.licenseDetails;
			MainWindow.computerTable = this.activatedComputers;
		}
		else {
			// Licensed: a second check fetches the labels and computer table. If it does not
			// verify, the app prepares for exit and terminates with no dialog, and done never
			// runs.
			final LicenseManager licenseManager2 = new LicenseManager(true, "LICENSE_SERVER_KEY_1", true, -1, -1, false);
			licenseManager2.checkLicense();
			if (licenseManager2.verified == false) {
				AstroPixelProcessor.prepareForExit();
				System.exit(0);
			}
			else {
				MainWindow.licenseInfo = licenseManager2.labels;
				MainWindow.computerTable = licenseManager2.table;
			}
		}
		
		return null;
	}
	
	@Override
	public void done() {
		try {
			final String[] licenseInfo = MainWindow.licenseInfo;
			if (MainWindow.computerTable != null) {
				// Reset to -1 before the search, so a row matched earlier cannot mark the wrong
				// area. The first row equal on all three identity strings wins.
				this.panel.selectedIndex = -1;
				for (int i = 0; i < MainWindow.computerTable.length; ++i) {
					if (MainWindow.computerTable[i][0].equals(this.panel.ramGb) == true && MainWindow.computerTable[i][1].equals(this.panel.osName) == true && MainWindow.computerTable[i][2].equals(this.panel.userDirectory) == true) {
						this.panel.selectedIndex = i;
						break;
					}
				}
				this.panel.licenseArea.setText("");
				this.panel.computer1Area.setText("");
				this.panel.computer2Area.setText("");
				this.panel.computer3Area.setText("");
				this.panel.offlineLabel.setText("This computer is online, all activated computers are shown below.");
				this.panel.licenseArea.append("Name            : " + licenseInfo[0] + System.lineSeparator());
				this.panel.licenseArea.append("License type    : " + licenseInfo[1] + System.lineSeparator());
				this.panel.licenseArea.append("License code    : " + licenseInfo[2] + System.lineSeparator());
				this.panel.licenseArea.append("Expiration date : " + licenseInfo[3] + System.lineSeparator());
				this.panel.licenseArea.append("E-mail address  : " + licenseInfo[4]);
				// The "this computer" label goes only to the area whose row index equals
				// selectedIndex. Rows 0 to 2 are read regardless, so the table needs at least
				// three rows.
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
				// All three de-activate buttons are enabled in both branches.
				this.panel.deactivateComputer1Button.setEnabled(true);
				this.panel.deactivateComputer2Button.setEnabled(true);
				this.panel.deactivateComputer3Button.setEnabled(true);
			}
			else {
				this.panel.licenseArea.setText("");
				this.panel.licenseArea.append("Name            : " + licenseInfo[0] + System.lineSeparator());
				this.panel.licenseArea.append("License type    : " + licenseInfo[1] + System.lineSeparator());
				this.panel.licenseArea.append("License code    : " + licenseInfo[2] + System.lineSeparator());
				this.panel.licenseArea.append("Expiration date : " + licenseInfo[3] + System.lineSeparator());
				this.panel.licenseArea.append("E-mail address  : " + licenseInfo[4]);
				// With no table there is no row to show, so this computer's identity is recomputed
				// locally. Memory is rounded to whole 2^30-byte units, so 8,589,934,592 bytes
				// gives "8".
				final OperatingSystemMXBean osBean = (OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
				this.panel.ramGb = Integer.toString((int)Math.round(osBean.getTotalMemorySize() / 1.073741824E9));
				this.panel.osName = System.getProperty("os.name");
				this.panel.userDirectory = System.getProperty("user.home");
				// The same normalization as the de-activation worker: "Mac OS X" becomes "macosx",
				// and slashes and backslashes vanish from the home path.
				this.panel.osName = this.panel.osName.toLowerCase().trim();
				this.panel.osName = this.panel.osName.replace(" ", "");
				this.panel.osName = this.panel.osName.replace("\\", "");
				this.panel.osName = this.panel.osName.replace("/", "");
				this.panel.userDirectory = this.panel.userDirectory.toLowerCase().trim();
				this.panel.userDirectory = this.panel.userDirectory.replace(" ", "");
				this.panel.userDirectory = this.panel.userDirectory.replace("\\", "");
				this.panel.userDirectory = this.panel.userDirectory.replace("/", "");
				this.panel.computer1Area.setText("");
				this.panel.computer1Area.append("Computer 1 : this computer         " + System.lineSeparator());
				this.panel.computer1Area.append("RAM(GB)            : " + this.panel.ramGb + System.lineSeparator());
				this.panel.computer1Area.append("Operating System   : " + this.panel.osName + System.lineSeparator());
				this.panel.computer1Area.append("User directory     : " + this.panel.userDirectory);
				this.panel.computer2Area.setText("");
				this.panel.computer2Area.append("Computer 2 : unknown         " + System.lineSeparator());
				this.panel.computer2Area.append("RAM(GB)            : " + System.lineSeparator());
				this.panel.computer2Area.append("Operating System   : " + System.lineSeparator());
				this.panel.computer2Area.append("User directory     : ");
				this.panel.computer3Area.setText("");
				this.panel.computer3Area.append("Computer 3 : unknown         " + System.lineSeparator());
				this.panel.computer3Area.append("RAM(GB)            : " + System.lineSeparator());
				this.panel.computer3Area.append("Operating System   : " + System.lineSeparator());
				this.panel.computer3Area.append("User directory     : ");
				this.panel.offlineLabel.setText("This computer is offline, activated computers 2 & 3 are unknown.");
				this.panel.deactivateComputer1Button.setEnabled(true);
				this.panel.deactivateComputer2Button.setEnabled(true);
				this.panel.deactivateComputer3Button.setEnabled(true);
				
			}
			this.panel.licenseArea.repaint();
			this.panel.computer1Area.repaint();
			this.panel.computer2Area.repaint();
			this.panel.computer3Area.repaint();
			this.panel.offlineLabel.repaint();
		}
		catch (NullPointerException ex) {
			
		}
	}
	
	@Override
	protected Void doInBackground() throws InterruptedException {
		// Runs on a worker thread and only delegates; the Void result is always null.
		return this.loadLicense();
	}
}
