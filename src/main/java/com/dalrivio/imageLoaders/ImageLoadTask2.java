/*
 * Base for image-loading tasks run as a Callable. The constructor stores a fixed set of load
 * options, checks that the input file exists, and seeds a 52-slot settings array that carries the
 * image and its header data. call() hands off to compute(), which returns null unless overridden.
 * The static helpers work on such settings arrays: prepareTask either normalises slots 48 and 49
 * or, on a second launch, starts a preview; submitAndShowPanel runs a PreviewFilter on
 * AstroPixelProcessor.secondaryExecutor and rebuilds MainWindow's panels; removeAlphaChannel and
 * copyImage replace the image in slot 1. Shared state passes through static fields of MainWindow,
 * AstroPixelProcessor and PreviewFilter.
 */
package com.dalrivio.imageLoaders;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.exceptionHandlers.WarningDialog;
import com.dalrivio.previewFilter.PreviewFilter;
import com.dalrivio.progresslistener.ConsoleProgressListener;
import com.dalrivio.progresslistener.ProgressReporter;
import com.dalrivio.tools.RasterImageFactory;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.JTextArea;

/**
 * Implements the raw Callable type, so call() is typed Object even though compute() returns
 * Object[].
 */
public abstract class ImageLoadTask2 implements Callable {

	protected final File inputFile;
	protected final double exposureSeconds;
	protected final double gainFactor;
	protected final double biasLevel;

	protected final boolean useDarkFrame;
	protected final boolean useFlatFrame;
	protected final boolean useCosmeticCorrection;
	protected final boolean debayer;
	protected final boolean autoStretch;
	protected final boolean saveOutput;
	protected final boolean overwrite;
	protected final boolean linear;
	protected final boolean enabled;
	/**
	 * active is the only option field left non-final, though the shown code sets it only in the
	 * constructor.
	 */
	protected boolean active;

	protected final String filterName;
	protected final String targetName;

	protected final Object[][][] frameData;
	protected final int frameIndex;

	protected final File darkFile;
	protected final File flatFile;
	protected final File biasFile;
	protected final File outputFile;
	protected final String sensorType;
	protected final String binning;
	protected final String colorSpace;
	protected final String formatName;
	protected final Object[] extraSettings;
	protected final String stretchMode;
	protected final String demosaicMode;
	protected final double rotationAngle;
	protected final double scaleFactor;
	protected final String profileName;
	protected final boolean hasMask;
	protected final boolean invert;
	protected final String pathPrefix;
	protected final String pathSuffix;
	protected final String headerText;
	protected final String comment;
	protected final boolean calibrated;
	protected final double threshold;
	protected final String note;
	protected final String label;
	protected final boolean smoothing;
	protected final double[] weights;
	protected final boolean clipping;
	protected final double[][] kernel;
	protected final double[][] matrix;
	protected final boolean sharpen;
	protected final double sharpenAmount;
	protected final boolean denoise;
	protected final double denoiseAmount;
	protected final boolean flip;
	protected final double gamma;
	protected final boolean reverse;

	/**
	 * Length of the header information and image data array; index 1 holds
	 * the image.
	 */
	public static final int headerAndImageLength = 52;

	/**
	 * Holds headerAndImageLength slots. The constructor fills slots 16, 24, 48, 49 and 50, fills
	 * 43 and 44 only when a stored row matches, and leaves every other slot null, slot 1 included.
	 */
	protected Object[] settings;
	protected final ProgressReporter progress;
	/**
	 * Set by the constructor when the input file is missing. Construction still completes, so
	 * isFailed() is the only sign of the problem.
	 */
	private boolean failed = false;

	/**
	 * Several parameters are stored in fields with other names: stretch in autoStretch,
	 * dematrixMode in demosaicMode, newProfileName in label, addBiasConvolution in kernel,
	 * removeBiasConvolution in matrix. Array arguments such as frameData, matrixWeights and both
	 * convolutions are stored by reference, not copied.
	 */
	public ImageLoadTask2(File inputFile, double exposureSeconds,
			double gainFactor, double biasLevel, boolean useDarkFrame,
			String filterName, String targetName, boolean active,
			boolean useFlatFrame, boolean cosmeticCorrection, File darkFile,
			String sensorType, boolean debayer, File flatFile, String binning,
			boolean stretch, File biasFile, String colorSpace,
			boolean saveOutput, File outputFile, String formatName,
			boolean overwrite, Object[][][] frameData, int frameIndex,
			Object[] extraSettings, String stretchMode, String dematrixMode,
			boolean linear, boolean enabled, boolean invert, double angle,
			double scale,		
			String newProfileName, boolean hasMask, String profileName,
			String prefixName, String suffixName, String newHeaderKeywords,
			String profileComment, boolean jpegCalibrated,
			double jpegCalibrationThreshold, String starlessNoteString,
			boolean smoothing, double[] matrixWeights, boolean clipping,
			double[][] addBiasConvolution, double[][] removeBiasConvolution,
			boolean sharpen, double sharpenDegree, boolean denoise,
			double denoiseDegree, boolean flip,			
			double gamma, boolean reverse) {
		super();
		// Built before the existence check, so even a task whose file is missing has a reporter
		// writing to the shared progressConsole.
		progress = new ProgressReporter(new ConsoleProgressListener(AstroPixelProcessor.progressConsole));
		this.inputFile = inputFile;
		// A null inputFile throws NullPointerException here. A missing file opens a warning dialog
		// on the thread building the task and marks it failed, but the field assignments below
		// still run.
		if (!this.inputFile.exists()) {
			JTextArea notExistingTA = new JTextArea();
			notExistingTA.append("This file doesn't seem to exist!"
					+ System.lineSeparator() + System.lineSeparator()
					+ "Maybe the file has been moved or its file name was changed,"
					+ System.lineSeparator()
					+ "after the file was loaded into Astro Pixel Processor?");
			new WarningDialog().showFileWarning(notExistingTA, this.inputFile);
			this.failed = true;
		}
		this.exposureSeconds = exposureSeconds;
		this.gainFactor = gainFactor;
		this.biasLevel = biasLevel;
		this.useDarkFrame = useDarkFrame;
		this.filterName = filterName;
		this.targetName = targetName;
		this.active = active;
		this.useFlatFrame = useFlatFrame;
		this.useCosmeticCorrection = cosmeticCorrection;
		this.debayer = debayer;
		this.autoStretch = stretch;
		this.saveOutput = saveOutput;
		this.darkFile = darkFile;
		this.flatFile = flatFile;
		this.biasFile = biasFile;
		this.outputFile = outputFile;
		this.sensorType = sensorType;
		this.binning = binning;
		this.colorSpace = colorSpace;
		this.formatName = formatName;
		this.overwrite = overwrite;
		this.frameData = frameData;
		this.frameIndex = frameIndex;
		this.extraSettings = extraSettings;
		this.stretchMode = stretchMode;
		this.demosaicMode = dematrixMode;
		this.enabled = enabled;
		this.scaleFactor = scale;
		this.label = newProfileName;
		this.rotationAngle = angle;
		this.linear = linear;
		this.profileName = profileName;
		this.hasMask = hasMask;
		this.invert = invert;
		this.pathPrefix = prefixName;
		this.pathSuffix = suffixName;
		this.headerText = newHeaderKeywords;
		this.comment = profileComment;
		this.calibrated = jpegCalibrated;
		this.threshold = jpegCalibrationThreshold;
		this.note = starlessNoteString;
		this.smoothing = smoothing;
		this.weights = matrixWeights;
		this.clipping = clipping;
		this.kernel = addBiasConvolution;
		this.matrix = removeBiasConvolution;
		this.sharpen = sharpen;
		this.sharpenAmount = sharpenDegree;
		this.denoise = denoise;
		this.denoiseAmount = denoiseDegree;
		this.flip = flip;
		this.gamma = gamma;
		this.reverse = reverse;

		settings = new Object[headerAndImageLength];
		settings[24] = this.note;

		// Slots 48 and 49 start as Double 0.0 and slot 50 as Boolean false; prepareTask later
		// forces 48 and 49 back to Double if they hold anything else.
		settings[48] = 0.0;
		settings[49] = 0.0;
		settings[50] = false;
		// submitAndShowPanel casts slot 16 to File when it builds the PreviewFilter.
		settings[16] = inputFile;

		// take the stored header entries for this file, if there are any
		if (MainWindow.secondaryRows != null) {
			String imagePath = inputFile.toString();
			// Rows are matched on the path text of column 0, which must be a File. Column 1 fills
			// slot 43 and column 2 fills slot 44, each only when non-null, and the first matching
			// row ends the search.
			for (int ii = 0; ii < MainWindow.secondaryRows.length; ii++) {

				if (imagePath.equals(((File) MainWindow.secondaryRows[ii][0]).toString())) {
					if (MainWindow.secondaryRows[ii][1] != null)
						settings[43] = (String[]) MainWindow.secondaryRows[ii][1];
					if (MainWindow.secondaryRows[ii][2] != null)
						settings[44] = (String[]) MainWindow.secondaryRows[ii][2];
					break;
				}
			}
		}
	}

	/**
	 * call() returns whatever this method gives, so here a task yields null.
	 */
	public Object[] compute() {
		return null;
	}

	/**
	 * With secondLaunch true, this starts a preview and returns null. Otherwise it makes sure
	 * slots 48 and 49 hold Doubles, replaces null or any other type with 0.0, and returns the same
	 * array, changed in place. For example, a slot 48 holding Integer 3 becomes Double 0.0, not
	 * 3.0.
	 */
	public static Object[] prepareTask(boolean secondLaunch, Object[] settings) {

		if (secondLaunch) {

			// The quick projection loader runs only when quick preview is on, a registration
			// target exists and the view mode equals viewModes[2] or viewModes[3]. In every other
			// case quickPreviewActive is cleared and the full preview path runs.
			if (AstroPixelProcessor.quickPreviewEnabled && MainWindow.registrationTarget != null
					&& (MainWindow.selectedViewMode.equals(AstroPixelProcessor.viewModes[2])
							| MainWindow.selectedViewMode.equals(AstroPixelProcessor.viewModes[3]))) {
				QuickProjectionPreviewImageLoader quickProjectionPreviewImageLoader = new QuickProjectionPreviewImageLoader(
						settings, PreviewFilter.imageData);
				quickProjectionPreviewImageLoader.execute();
				quickProjectionPreviewImageLoader = null;
			} else {
				AstroPixelProcessor.quickPreviewActive = false;
				submitAndShowPanel(settings);
			}
			// This only clears the method's local reference; the caller's array is not affected.
			settings = null;
			return null;
		}

		if (settings[48] == null) {
			settings[48] = 0.0;
		} else {
			if (settings[48].getClass() != Double.class) {
				settings[48] = 0.0;
			}

		}
		if (settings[49] == null) {
			settings[49] = 0.0;
		} else {
			if (settings[49].getClass() != Double.class) {
				settings[49] = 0.0;
			}
		}

		return settings;
	}

	/**
	 * Resets PreviewFilter.finished, then stores in MainWindow.previewTask a new PreviewFilter
	 * submitted to secondaryExecutor. A task that is not done first gets cancel(true), which may
	 * interrupt it. items[16] must hold a File, or the cast throws ClassCastException.
	 */
	public static void submitAndShowPanel(Object[] items) {

		/**
		 * Submit a new preview filter for the image, cancelling a running one
		 */
		PreviewFilter.finished = false;
		if (MainWindow.previewTask == null) {
			MainWindow.previewTask = AstroPixelProcessor.secondaryExecutor
					.submit(new PreviewFilter(items, false,
							(File) items[16], false));
		} else if (MainWindow.previewTask != null) {
			if (MainWindow.previewTask.isDone()) {
				MainWindow.previewTask = AstroPixelProcessor.secondaryExecutor.submit(
						new PreviewFilter(items, false,(File) items[16], false));
			} else if (!MainWindow.previewTask.isDone()) {
				MainWindow.previewTask.cancel(true);
				MainWindow.previewTask = AstroPixelProcessor.secondaryExecutor.submit(
						new PreviewFilter(items, false,(File) items[16], false));
			}
		}

		/**
		 * Show new panels in display panel
		 */
		items = null;

		// The filter is submitted either way; the panels are rebuilt only while they are unlocked
		// and the CPU panel is the viewer (the filter shows the image on the OpenGL canvases).
		if (!MainWindow.panelsLocked && !AstroPixelProcessor.openGlViewerActive) {

			// Both panels are emptied before components are re-added, so repeated calls do not
			// stack duplicate components.
			MainWindow.imagePanel.removeAll();
			MainWindow.buttonPanel.removeAll();

			// buttonPanel gets a GridBagLayout with the toolbar in row 0 and the status panel in
			// row 1, each filling its row horizontally.
			GridBagLayout gbl_buttonPanel = new GridBagLayout();
			MainWindow.buttonPanel.setLayout(gbl_buttonPanel);
			GridBagConstraints gbc_panel = new GridBagConstraints();
			gbc_panel.fill = GridBagConstraints.HORIZONTAL;
			gbc_panel.gridx = 0;
			gbc_panel.gridy = 0;
			MainWindow.buttonPanel.add(MainWindow.toolbarPanel, gbc_panel);
			gbc_panel = null;

			GridBagConstraints gbc_panel1 = new GridBagConstraints();
			gbc_panel1.fill = GridBagConstraints.HORIZONTAL;
			gbc_panel1.gridx = 0;
			gbc_panel1.gridy = 1;
			MainWindow.buttonPanel.add(AstroPixelProcessor.statusPanel, gbc_panel1);
			gbc_panel1 = null;

			GridBagConstraints gbc_panel2 = new GridBagConstraints();
			gbc_panel2.gridx = 0;
			gbc_panel2.gridy = 0;
			// Default constraints leave fill at NONE, so imageLabel sits at cell 0,0 at its
			// preferred size.
			MainWindow.imagePanel.add(MainWindow.imageLabel, gbc_panel2);
			MainWindow.imagePanel.updateUI();
			AstroPixelProcessor.displayPanel.add(MainWindow.buttonPanel);
			AstroPixelProcessor.displayPanel.updateUI();
		}
	}
	
	/**
	 * Drops the alpha band of the four-band image in slot 1: slot 1 gets a three-band image of the
	 * same data type holding its first three bands.
	 */
	public static Object[] removeAlphaChannel(Object[] settings) {
		// Slot 1 must hold a BufferedImage with at least three bands, because the band list {0, 1,
		// 2} must be valid for createWritableChild.
		BufferedImage image = (BufferedImage) settings[1];
		WritableRaster raster = image.getRaster();
		BufferedImage rgb = RasterImageFactory.createRGBImage(image.getWidth(), image.getHeight(),
				raster.getDataBuffer().getDataType());
		// The child raster is a view of the source's first three bands, and setRect copies their
		// samples into the new image starting at 0,0.
		rgb.getRaster().setRect(raster.createWritableChild(0, 0, raster.getWidth(), raster.getHeight(), 0, 0,
				new int[] {0, 1, 2}));
		settings[1] = rgb;
		return settings;
	}

	/**
	 * Replaces slot 1 with a new image of the same size and data type, filled row by row through a
	 * buffer one row wide. getRGB returns packed default-RGB ints with 8 bits per channel, so
	 * samples of wider data types are converted rather than copied bit for bit.
	 */
	protected static Object[] copyImage(Object[]settings) {
		int w = ((BufferedImage) settings[1]).getRaster().getWidth();
		int h = ((BufferedImage) settings[1]).getRaster().getHeight();
		BufferedImage image = RasterImageFactory.createRGBImage(w,h,((BufferedImage) settings[1]).getRaster().getDataBuffer().getDataType());
		int[] rgbArray = new int[w];
		for (int ii = 0; ii < h; ii++) {
			((BufferedImage) settings[1]).getRGB(0, ii, w, 1, rgbArray, 0, 1);
			image.setRGB(0, ii, w, 1, rgbArray, 0, 1);
		}
		rgbArray = null;
		// settings is changed in place, and the returned reference is the same array.
		settings[1] = null;
		settings[1] = image;
		image = null;
		return settings;
	}

	public boolean isFailed() {
		return this.failed;
	}

	public void setFailed(boolean failed) {
		this.failed = failed;
	}

	/**
	 * Delegates to compute(), so running this task on an executor returns whatever compute()
	 * produces.
	 */
	@Override
	public Object call() {

		return compute();
	}

}
