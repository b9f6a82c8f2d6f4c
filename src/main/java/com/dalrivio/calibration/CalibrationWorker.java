/*
 * Runs one tools-tab task off the event thread: doInBackground gets the image data, passes it
 * through runStep once per step, then shows and saves the last result. Each step's panel is read
 * right after construction and disposed, and only its result travels on to the next step. Loading,
 * corrections, neutralization and saving are submitted to AstroPixelProcessor.primaryExecutor and
 * awaited, so a failure there surfaces in done() as an ExecutionException. done() disposes and
 * clears the owner's frame whether the run finished, failed or was cancelled.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.dataCalibration.LightPollutionCalibrationWorker;
import com.dalrivio.dataCalibration.VignetteCalibrationWorker;
import com.dalrivio.deepSky.BusyStateSwitcher;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.frameDetails.FrameListUpdater;
import com.dalrivio.frameDetails.ImageFileUtils;
import com.dalrivio.imageLoaders.FrameLoader;
import com.dalrivio.imageLoaders.ImageLoadTask2;
import com.dalrivio.imageSavers.ImageSaverWorker;
import com.dalrivio.previewFilter.PreviewFilter;
import com.dalrivio.tools.ImageDataCloner;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.Future;

import javax.swing.SwingWorker;

/**
 * Runs one interactive tool of the tools tab: takes the image shown in the viewer (a copy) or
 * loads the chosen file, opens the CalibrationTaskPanel of each step of the task (the two
 * combined tasks have a first step before the star colour calibration), waits for OK or
 * CANCEL, applies the accepted result, shows it in the viewer and saves it in the working
 * directory as a processed frame. get() returns the result, or null when a step was cancelled.
 */
public class CalibrationWorker extends SwingWorker<Object[], Object> {

	/**
	 * Its frame is hidden once the image is ready and disposed and cleared in done().
	 */
	final CalibrationTaskPanel2 owner;
	private File file;
	/**
	 * When set, this is used instead of the file; it is set to null after the copy.
	 */
	private Object[] imageData;
	private final String taskName;
	private final int toolIndex;

	public CalibrationWorker(CalibrationTaskPanel2 owner, File file, Object[] imageData, String taskName, int toolIndex) {
		this.owner = Objects.requireNonNull(owner);
		this.file = file;
		this.imageData = imageData;
		this.taskName = taskName;
		this.toolIndex = toolIndex;
	}

	@Override
	protected Object[] doInBackground() throws Exception {
		setProgress(1);
		// The given image data wins over the file when both are set.
		Object[] data = this.imageData != null ? ImageDataCloner.cloneAndCrop(this.imageData, false) : load(this.file);
		this.imageData = null;
		if (data == null || isCancelled()) return null;
		setProgress(10);
		if (this.owner.frame != null) this.owner.frame.setVisible(false);
		// Name for the panels and the saved file: the file's name, else the name of a File at
		// index 16, else "image".
		String name = this.file != null ? this.file.getName() : (data[16] instanceof File ? ((File) data[16]).getName() : "image");

		String[] steps;
		if (CalibrationTaskPanel.removeLightPollutionAndStarColorCalibrationTask.equals(this.taskName)) {
			steps = new String[] { CalibrationTaskPanel.lightPollutionTask, CalibrationTaskPanel.starColorCalibrationTask };
		} else if (CalibrationTaskPanel.calibrateBackgroundAndStarColorCalibrationTask.equals(this.taskName)) {
			steps = new String[] { CalibrationTaskPanel.calibrateBackgroundTask, CalibrationTaskPanel.starColorCalibrationTask };
		} else {
			steps = new String[] { this.taskName };
		}
		String suffix = "";
		// Suffixes pile up in step order, so the light pollution pair gives "-lpc-scc" after the
		// stripped name.
		for (String step : steps) {
			data = runStep(step, name, data);
			// A null from any step means it was not accepted, so nothing is shown or saved.
			if (data == null || isCancelled()) return null;
			suffix += suffixOf(step);
		}
		setProgress(80);
		// The image is shown first and saved only after the viewer has drawn it.
		show(data);
		save(data, ImageFileUtils.stripExtension(name) + suffix);
		setProgress(100);
		return data;
	}

	/** Opens the panel of one step on the image, waits for it to close, and applies its result. */
	private Object[] runStep(String step, String name, Object[] data) throws Exception {
		CalibrationTaskPanel panel = new CalibrationTaskPanel(name, data, step, this.toolIndex, false, false, false, null);
		Object[] model = panel.getResultData();
		Object[] result = panel.getTaskResult();
		boolean artificialFlat = panel.createArtificialFlat;
		// All results are read before dispose, since the panel is not touched again.
		int[][] boxes = panel.sampledBoxes;
		panel.dispose();

		if (CalibrationTaskPanel.lightPollutionTask.equals(step)) {
			if (model == null) return null;
			// The light pollution correction and then the neutralization with model[5] both work
			// on a new clone, each awaited before the next.
			Object[] corrected = ImageDataCloner.cloneAndCrop(data, false);
			run(new LightPollutionCalibrationWorker(model, corrected));
			run(new BackgroundNeutralizer(corrected, (double[]) model[5]));
			// Index 28 is copied into index 30, which save later passes on as a double[].
			corrected[30] = corrected[28];
			return corrected;
		}
		if (CalibrationTaskPanel.removeVignettingTask.equals(step)) {
			if (model == null) return null;
			Object[] corrected = ImageDataCloner.cloneAndCrop(data, false);
			run(new VignetteCalibrationWorker(model, corrected));
			run(new BackgroundNeutralizer(corrected));
			// On request the model itself is also saved, with frameTypes[1] at index 24 and the
			// suffix "-artificialFlat".
			if (artificialFlat) {
				model[24] = AstroPixelProcessor.frameTypes[1];
				save(model, ImageFileUtils.stripExtension(name) + "-artificialFlat");
			}
			return corrected;
		}
		// The sampling steps only log each box as x box[0]-box[1], y box[2]-box[3] and pass the
		// image on unchanged; a null box array ends the run.
		if (CalibrationTaskPanel.sampleBackgroundTask.equals(step) || CalibrationTaskPanel.stackSampleIlluminationCorrectionTask.equals(step)) {
			if (boxes == null) return null;
			for (int[] box : boxes) {
				ConsolePanel.writeLine("sampled area x " + box[0] + "-" + box[1] + ", y " + box[2] + "-" + box[3]);
			}
			return data;
		}
		// Any other step returns the panel's task result as it is; null again counts as cancelled.
		return result;
	}

	private static String suffixOf(String step) {
		if (CalibrationTaskPanel.lightPollutionTask.equals(step)) return "-lpc";
		if (CalibrationTaskPanel.calibrateBackgroundTask.equals(step)) return "-bgc";
		if (CalibrationTaskPanel.starColorCalibrationTask.equals(step)) return "-scc";
		if (CalibrationTaskPanel.removeVignettingTask.equals(step)) return "-vc";
		// Steps not listed above, such as the sampling ones, get "-sb".
		return "-sb";
	}

	/**
	 * Blocks until the task ends; an exception inside it comes back as an ExecutionException and
	 * ends doInBackground.
	 */
	private void run(Runnable task) throws Exception {
		Future<?> future = AstroPixelProcessor.primaryExecutor.submit(task);
		future.get();
	}

	private Object[] load(File imageFile) throws Exception {
		String type = ImageFileUtils.detectImageType(imageFile);
		// the RGB multipliers, demosaic algorithm and CFA pattern of the RAW/FITS tab
		double red = com.dalrivio.deepSky.RgbSliderPanel.redSlider.getValue() / 1000d;
		double green = com.dalrivio.deepSky.RgbSliderPanel.greenSlider.getValue() / 1000d;
		double blue = com.dalrivio.deepSky.RgbSliderPanel.blueSlider.getValue() / 1000d;
		String demosaic = (String) AstroPixelProcessor.demosaicComboBox.getSelectedItem();
		String pattern = (String) AstroPixelProcessor.cfaPatternComboBox.getSelectedItem();
		FrameLoader loader = new FrameLoader(type, "linearImage", false, imageFile, red, green, blue, AstroPixelProcessor.forceCfaBox.isSelected(),
				demosaic, pattern, false, false, false,
				null, null, false, null, null, false, null, null, false, null, null, false, null, 0, null, null,
				null, false, false, false, 1.0, 1.0, null, false, MainWindow.noBlurString, null, null, null, "getComposition", false, 0.0, null,
				false, null, false, AstroPixelProcessor.defaultLoaderSetting, AstroPixelProcessor.defaultLoaderSetting, false, 1.0, false, 1.0, false, 1.0, false);
		// The loader also runs on the shared executor and is awaited; a null result ends the run.
		return (Object[]) AstroPixelProcessor.primaryExecutor.submit(loader).get();
	}

	/** Shows the image in the viewer and waits until the preview has been drawn. */
	private void show(Object[] data) throws InterruptedException {
		// Cleared before submitting, so only the new display can end the wait; the loop also stops
		// when the worker is cancelled.
		PreviewFilter.finished = false;
		ImageLoadTask2.submitAndShowPanel(ImageDataCloner.cloneAndCrop(data, false));
		while (!PreviewFilter.finished && !isCancelled()) {
			Thread.sleep(1);
		}
	}

	/** Saves the image as a 32-bit FITS in the working directory and adds it to the frame list. */
	private void save(Object[] data, String baseName) throws Exception {
		ImageSaverWorker saver = new ImageSaverWorker(false, true, true, MainWindow.workDirectory, true, baseName, true, "FITS", true,
				"32 bits floats", true, 100, true, null, true, 72, true, data, AstroPixelProcessor.frameTypes[4], "no", "",
				(String) data[20], data[17] instanceof Double ? (double) data[17] : 0.0, (String) data[19], data[18] instanceof Double ? (double) data[18] : 0.0,
				null, null, null, null, null, null, null, null, null, null, null, (double[]) data[30],
				(String[]) data[43], (String[]) data[44], null, false, true, null);
		saver.addPropertyChangeListener(saver);
		AstroPixelProcessor.primaryExecutor.submit(saver).get();
		// The executor run has finished, so get() returns the saved File at once.
		File saved = (File) saver.get();
		ConsolePanel.writeLine(this.taskName + ": saved " + saved);
		FrameListUpdater addFrame = new FrameListUpdater(false, new File[] { saved }, AstroPixelProcessor.frameTypes[4], true, true, false,
				true, null, null, false);
		addFrame.addPropertyChangeListener(addFrame);
		// The frame list update is not awaited, so the worker may finish before the list shows the
		// new file.
		AstroPixelProcessor.primaryExecutor.submit(addFrame);
	}

	@Override
	protected void done() {
		// Cancellation and interruption end quietly; only an exception from doInBackground opens
		// the error dialog.
		try {
			get();
		} catch (InterruptedException | java.util.concurrent.CancellationException e) {
		} catch (java.util.concurrent.ExecutionException e) {
			ModuleErrorDialog.showModuleError(e, new String("CalibrationWorker"));
		}
		// Reached on every outcome, so the step frame is released even after an error.
		if (this.owner.frame != null) {
			this.owner.frame.dispose();
			this.owner.frame = null;
		}
		BusyStateSwitcher.setBusyState(true, false, true, true, false);
	}
}
