/*
 * Lets the user choose image files and, if any were chosen, starts a BatchAddMultiplyTask on them
 * that reports back to the owner.
 */
package com.dalrivio.batchTools;

import com.dalrivio.deepSky.BusyStateSwitcher;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.fileChoosers.FileChooserDialog;

import java.io.File;
import java.util.Objects;

class FileBatchRunnable implements Runnable {

	final BatchAddMultiplyListener owner;
	
	FileBatchRunnable(BatchAddMultiplyListener parent) {
		super();
		this.owner = Objects.requireNonNull(parent);
	}
	
	@Override
	public void run() {
		FileChooserDialog dialog = new FileChooserDialog(
				"Astro Pixel Processor - please select the frames for batch add/multiply",
				"MultipleFileChooser", true, false, true, true, true, true);
		File[] bFiles = dialog.chooseFiles();

		// The batch starts only when at least one file came back and the first entry is non-null.
		// Otherwise the busy state is switched with fixed flags instead.
		if (bFiles != null && bFiles.length > 0 && bFiles[0] != null) {
			owner.worker = new BatchAddMultiplyTask(owner, bFiles, null);
			// The owner is registered as a listener before execute, so it receives the task's
			// property changes from the start.
			owner.worker
					.addPropertyChangeListener(owner);
			owner.worker.execute();
		} else {
			BusyStateSwitcher.setBusyState(true,
					true, true, true, false);
		}
	}

}
