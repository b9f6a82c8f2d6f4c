/*
 * Opens a single-file chooser for a light or integration frame. When a file is chosen, it builds
 * the progress panel and starts a vignetting-removal CalibrationWorker, with the panel registered
 * as a property-change listener before execute, and then opens the task frame. Without a usable
 * file it only calls BusyStateSwitcher.setBusyState.
 */
package com.dalrivio.calibration;

import com.dalrivio.deepSky.BusyStateSwitcher;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.fileChoosers.FileChooserDialog;

import java.io.File;
import java.util.Objects;

class VignettingCorrectionLauncher implements Runnable{
	final CalibrationTaskPanel2 owner;
	
	VignettingCorrectionLauncher(final CalibrationTaskPanel2 owner){
		Objects.requireNonNull(owner);
		this.owner = owner;
	}
	@Override
	public void run() {
		final File[] files = new FileChooserDialog("Astro Pixel Processor - please select the light/integration for vignetting correction",
				"SingleFileChooser", true, false, false, true, true, false).chooseFiles();
		// Requires a non-null, non-empty result whose first entry is not null.
		if( (files != null) && (files.length > 0) && (files[0] != null) ){
			owner.buildProgressPanel("Remove Vignetting Task");
			// Only the first chosen file is passed on, together with the panel's selectedIndex.
			owner.task = new CalibrationWorker(owner,files[0],null,"Remove Vignetting Task",owner.selectedIndex);
			owner.task.addPropertyChangeListener(owner);
			owner.task.execute();
			owner.openTaskFrame("Remove Vignetting Task");
		}
		else
			BusyStateSwitcher.setBusyState(true, false, true, true, false);
	}
	

}
