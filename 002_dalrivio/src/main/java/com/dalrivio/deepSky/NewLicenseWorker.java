package com.dalrivio.deepSky;

import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.Objects;

import javax.swing.SwingWorker;

/**
 * Background task that enters new license details and redraws the license panel, keeping the
 * earlier state if they are rejected.
 */
class NewLicenseWorker extends SwingWorker<Void, Void> {
	
	String[] licenseDetails;
	String[][] activatedComputers;
	final LicensePanel panel;
	
	NewLicenseWorker(LicensePanel panel) {
		super();
		Objects.requireNonNull(panel);
		this.panel = panel;
		
		this.panel.subTaskLabel.setText("Please wait.................... " + System.lineSeparator() + System.lineSeparator() + "Communicating with license server......... " + System.lineSeparator() + System.lineSeparator() + "Entering new license details.........");
		this.panel.started.setText("");
		this.panel.finished.setText("");
		this.panel.closing.setText("");
		// Snapshot of the state before entry; loadLicense() puts it back when the new license is
		// not accepted, so done() redraws the earlier details.
		this.licenseDetails = MatrixUtils2.copyStringArray(MainWindow.licenseInfo);
		this.activatedComputers = MatrixUtils2.copyStringArray2D(MainWindow.computerTable);
	}
	
	protected Void loadLicense() throws InterruptedException {
		
		final LicenseManager licenseManager1 = new LicenseManager(true, "LICENSE_SERVER_KEY_3", true, -1, -1, false);
		
		licenseManager1.checkLicense();
		if (licenseManager1.licensed == false) {
			// keep the previous license state
			MainWindow.licenseInfo = this.licenseDetails;
			MainWindow.computerTable = this.activatedComputers;
		}
		else {
			final LicenseManager licenseManager2 = new LicenseManager(true, "LICENSE_SERVER_KEY_1", true, -1, -1, false);
			licenseManager2.checkLicense();
			// The new license was accepted but this computer is not verified: the application
			// closes and the JVM exits without a dialog.
			if (licenseManager2.verified == false) {
				AstroPixelProcessor.prepareForExit();
				System.exit(0);
			}
			else {
				// done() reads these shared fields to draw the panel.
				MainWindow.licenseInfo = licenseManager2.labels;
				MainWindow.computerTable = licenseManager2.table;
			}
		}
		
		return null;
	}
	
	@Override
	public void done() {
		// It expects licenseInfo to have at least 5 entries and, when online, at least 3 table
		// rows. Only NullPointerException is ignored, leaving the panel as far as it got; other
		// exceptions are not caught here.
		try {
			final String[] licenseInfo = MainWindow.licenseInfo;
			if (MainWindow.computerTable != null) {
				this.panel.parentComponent = -1;
				// This computer is the first row that equals the panel's RAM, OS and user
				// directory in all three columns; -1 leaves no row marked.
				for (int i = 0; i < MainWindow.computerTable.length; ++i) {
					if (MainWindow.computerTable[i][0].equals(this.panel.progressBar) == true && MainWindow.computerTable[i][1].equals(this.panel.delayedTaskFuture) == true && MainWindow.computerTable[i][2].equals(this.panel.scrollFuture) == true) {
						this.panel.parentComponent = i;
						break;
					}
				}
				this.panel.subTaskLabel.setText("");
				this.panel.started.setText("");
				this.panel.finished.setText("");
				this.panel.closing.setText("");
				this.panel.taskName.setText("This computer is online, all activated computers are shown below.");
				this.panel.subTaskLabel.append("Name            : " + licenseInfo[0] + System.lineSeparator());
				this.panel.subTaskLabel.append("License type    : " + licenseInfo[1] + System.lineSeparator());
				this.panel.subTaskLabel.append("License code    : " + licenseInfo[2] + System.lineSeparator());
				this.panel.subTaskLabel.append("Expiration date : " + licenseInfo[3] + System.lineSeparator());
				this.panel.subTaskLabel.append("E-mail address  : " + licenseInfo[4]);
				if (this.panel.parentComponent == 0) {
					this.panel.started.append("Computer 1 : this computer       " + System.lineSeparator());
				}
				else {
					this.panel.started.append("Computer 1         " + System.lineSeparator());
				}
				this.panel.started.append("RAM(GB)            : " + MainWindow.computerTable[0][0] + System.lineSeparator());
				this.panel.started.append("Operating System   : " + MainWindow.computerTable[0][1] + System.lineSeparator());
				this.panel.started.append("User directory     : " + MainWindow.computerTable[0][2]);
				if (this.panel.parentComponent == 1) {
					this.panel.finished.append("Computer 2 : this computer       " + System.lineSeparator());
				}
				else {
					this.panel.finished.append("Computer 2         " + System.lineSeparator());
				}
				this.panel.finished.append("RAM(GB)            : " + MainWindow.computerTable[1][0] + System.lineSeparator());
				this.panel.finished.append("Operating System   : " + MainWindow.computerTable[1][1] + System.lineSeparator());
				this.panel.finished.append("User directory     : " + MainWindow.computerTable[1][2]);
				if (this.panel.parentComponent == 2) {
					this.panel.closing.append("Computer 3 : this computer       " + System.lineSeparator());
				}
				else {
					this.panel.closing.append("Computer 3         " + System.lineSeparator());
				}
				this.panel.closing.append("RAM(GB)            : " + MainWindow.computerTable[2][0] + System.lineSeparator());
				this.panel.closing.append("Operating System   : " + MainWindow.computerTable[2][1] + System.lineSeparator());
				this.panel.closing.append("User directory     : " + MainWindow.computerTable[2][2]);
				this.panel.consoleArea.setEnabled(true);
				this.panel.monitorVisible.setEnabled(true);
				this.panel.cancelButton.setEnabled(true);
			}
			else {
				this.panel.subTaskLabel.setText("");
				this.panel.subTaskLabel.append("Name            : " + licenseInfo[0] + System.lineSeparator());
				this.panel.subTaskLabel.append("License type    : " + licenseInfo[1] + System.lineSeparator());
				this.panel.subTaskLabel.append("License code    : " + licenseInfo[2] + System.lineSeparator());
				this.panel.subTaskLabel.append("Expiration date : " + licenseInfo[3] + System.lineSeparator());
				this.panel.subTaskLabel.append("E-mail address  : " + licenseInfo[4]);
				// Offline, this computer's values are rebuilt the same way as in the other
				// workers: memory in bytes is divided by 2^30 and rounded, e.g. 8589934592 gives
				// "8".
				final OperatingSystemMXBean osBean = (OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
				this.panel.progressBar = Integer.toString((int)Math.round(osBean.getTotalMemorySize() / 1.073741824E9));
				this.panel.delayedTaskFuture = System.getProperty("os.name");
				this.panel.scrollFuture = System.getProperty("user.home");
				// The normalisation must match the strings the online branch compares against,
				// e.g. "Mac OS X" becomes "macosx".
				this.panel.delayedTaskFuture = this.panel.delayedTaskFuture.toLowerCase().trim();
				this.panel.delayedTaskFuture = this.panel.delayedTaskFuture.replace(" ", "");
				this.panel.delayedTaskFuture = this.panel.delayedTaskFuture.replace("\\", "");
				this.panel.delayedTaskFuture = this.panel.delayedTaskFuture.replace("/", "");
				this.panel.scrollFuture = this.panel.scrollFuture.toLowerCase().trim();
				this.panel.scrollFuture = this.panel.scrollFuture.replace(" ", "");
				this.panel.scrollFuture = this.panel.scrollFuture.replace("\\", "");
				this.panel.scrollFuture = this.panel.scrollFuture.replace("/", "");
				this.panel.started.setText("");
				this.panel.started.append("Computer 1 : this computer         " + System.lineSeparator());
				this.panel.started.append("RAM(GB)            : " + this.panel.progressBar + System.lineSeparator());
				this.panel.started.append("Operating System   : " + this.panel.delayedTaskFuture + System.lineSeparator());
				this.panel.started.append("User directory     : " + this.panel.scrollFuture);
				this.panel.finished.setText("");
				this.panel.finished.append("Computer 2 : unknown         " + System.lineSeparator());
				this.panel.finished.append("RAM(GB)            : " + System.lineSeparator());
				this.panel.finished.append("Operating System   : " + System.lineSeparator());
				this.panel.finished.append("User directory     : ");
				this.panel.closing.setText("");
				this.panel.closing.append("Computer 3 : unknown         " + System.lineSeparator());
				this.panel.closing.append("RAM(GB)            : " + System.lineSeparator());
				this.panel.closing.append("Operating System   : " + System.lineSeparator());
				this.panel.closing.append("User directory     : ");
				this.panel.taskName.setText("This computer is offline, activated computers 2 & 3 are unknown.");
				this.panel.consoleArea.setEnabled(true);
				this.panel.monitorVisible.setEnabled(true);
				this.panel.cancelButton.setEnabled(true);
				
			}
			this.panel.subTaskLabel.repaint();
			this.panel.started.repaint();
			this.panel.finished.repaint();
			this.panel.closing.repaint();
			this.panel.taskName.repaint();
		}
		catch (NullPointerException ex) {
			
		}
	}
	
	@Override
	protected Void doInBackground() throws InterruptedException {
		// Runs off the event thread; done() follows on it.
		return this.loadLicense();
	}
}
