/*
 * Shows a single-file chooser and, when a file is picked, starts a StarReducerTask on that file
 * with no preloaded frames; otherwise it calls the busy-state switcher and starts nothing.
 */
package com.dalrivio.starReducer;

import com.dalrivio.deepSky.BusyStateSwitcher;
import com.dalrivio.fileChoosers.FileChooserDialog;

import java.io.File;
import java.util.Objects;

class FrameChooserTask implements Runnable {

	final StarReducerActionListener owner;

	FrameChooserTask(final StarReducerActionListener owner) {
		this.owner = Objects.requireNonNull(owner);
	}


	@Override
	public void run() {
		FileChooserDialog chooser = new FileChooserDialog(
		"Astro Pixel Processor - please select the frame for the star reducer tool",
			"SingleFileChooser", true, false, true, true, true, false);
		File[] fitsFiles = chooser.chooseFiles();
		// A null result, an empty array or a null first entry all count as no selection; only the
		// first file is used.
		if(fitsFiles == null || fitsFiles.length <= 0 || fitsFiles[0] == null){
			BusyStateSwitcher.setBusyState(true, true, true, true, false);
			return;
		}
		StarReducerTask task = new StarReducerTask(owner, fitsFiles[0], null);
		task.execute();

	}


}
