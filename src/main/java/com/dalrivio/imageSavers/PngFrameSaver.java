/*
 * Saves the image in frameData[1] as a PNG on a SwingWorker thread in one ImageIO pass straight to
 * outputPath. writePng converts the image with the chosen ICC profile, picks a PNG writer, applies
 * compression quality when supported, and builds metadata with the pixel size from resolution, the
 * embedded profile and tEXt entries for software, instrument, ISO, exposure, save time and shot
 * time. Cancellation is checked between steps and done() logs the outcome.
 */
package com.dalrivio.imageSavers;

import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

public class PngFrameSaver extends javax.swing.SwingWorker {

	protected static final String pngExtension = ".png";
	/**
	 * Millimetres per inch; resolution divided by it gives the pixel-size value set below.
	 */
	private static final double INCH_TO_M = 25.4;
	private int resolution;

	private String iccProfile, dateTime;

	private int quality;

	/**
	 * Only index 1 is read, as a BufferedImage; a null there cancels the worker in the
	 * constructor.
	 */
	private final Object[] frameData;

	/**
	 * Zero means unknown: a zero ISO or exposure time adds no text entry.
	 */
	private double iso, exposureTime;

	private String instrument, outputPath;

	public PngFrameSaver(String outputPath, int quality, String iccProfile,
			int resolution, Object[] frameData, String obsEquip1,
			String obsEquip2, String obsEquip3, String dateTime, double iso,
			String instrument, double exposureTime, double[] frameCoefficients,
			double[] rgbFrameCoefficients, double[] rInterpolation,
			double[] grInterpolation, double[] gbInterpolation,
			double[][] invRGBmatrix, boolean starAlignmentDone,
			boolean rgbMultiplyDone) {

		super();

		this.outputPath = outputPath;
		this.quality = quality;
		this.iccProfile = iccProfile;
		this.resolution = resolution;
		this.frameData = frameData;
		// A missing image cancels the worker before it runs, so writePng is never invoked and
		// done() logs the cancellation.
		if (this.frameData[1] == null)
			cancel(true);
		this.dateTime = dateTime;
		this.iso = iso;
		this.instrument = instrument;
		this.exposureTime = exposureTime;
	}

	/**
	 * Returns the written file, or null once a cancellation check fires; an IOException is
	 * rethrown unchecked and reaches done() as an ExecutionException.
	 */
	protected File writePng() {

		if (isCancelled())
			return null;

		// Reported progress runs 1, 5, 35, 40, 50, 90, 65, 100 in that order.
		setProgress(Math.min(1, 100));
		ConsolePanel.writeLine("PNG FRAME SAVER: " + outputPath
				+ " : starting...");
		File imageFile = new File(outputPath);

		if (isCancelled())
			return null;

		setProgress(Math.min(5, 100));

		BufferedImage bufferedImage = ((BufferedImage) frameData[1]);

		if (isCancelled())
			return null;

		setProgress(Math.min(35, 100));

		BufferedImage imagePlusIcc = IccColorProfiles.applyColorProfile(bufferedImage,
				iccProfile);
		bufferedImage = null;

		ConsolePanel.writeLine("PNG FRAME SAVER: " + outputPath
				+ " : ICC profile applied");

		if (isCancelled())
			return null;

		setProgress(Math.min(40, 100));

		ImageWriter pngWriter = null;
		ImageOutputStream pngStream = null;

		try {

			ConsolePanel.writeLine("PNG FRAME SAVER: " + outputPath
					+ " : creating writer...");

			ImageTypeSpecifier typeSpecifier = new ImageTypeSpecifier(
					imagePlusIcc);

			// Unlike the JPEG saver, all metadata goes in through ImageIO, so the stream opens on
			// outputPath itself with no temporary file.
			pngStream = ImageIO.createImageOutputStream(imageFile);

			Iterator<ImageWriter> pngWriters = ImageIO
					.getImageWritersByFormatName("png");
			// the last registered writer is used
			while (pngWriters.hasNext())
				pngWriter = pngWriters.next();

			if (isCancelled())
				return null;

			setProgress(Math.min(50, 100));

			ImageWriteParam pngParams = pngWriter.getDefaultWriteParam();
			pngParams.setDestinationType(typeSpecifier);

			// If the writer does not support compression, this method will throw
			// an
			// UnsupportedOperationException.

			if (pngParams.canWriteCompressed()) {

				// MODE_EXPLICIT must come first or setCompressionQuality throws
				// IllegalStateException; quality 90 becomes 0.9f.
				pngParams.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				pngParams.setCompressionQuality(quality / 100.0f);
			}
			IIOMetadata pngMetadata = pngWriter.getDefaultImageMetadata(
					typeSpecifier, pngParams);

			double resolutionDouble = ((double) resolution);
			// Both axes get the same value, e.g. resolution 300 gives 300 / 25.4 = 11.811... The
			// JDK PNG writer multiplies it by 1000 into pHYs pixels per metre, 11811 for 300 dpi.
			double pixelSize = (resolutionDouble / INCH_TO_M);

			IIOMetadataNode horiz = new IIOMetadataNode("HorizontalPixelSize");
			horiz.setAttribute("value", Double.toString(pixelSize));

			IIOMetadataNode vert = new IIOMetadataNode("VerticalPixelSize");
			vert.setAttribute("value", Double.toString(pixelSize));

			IIOMetadataNode dim = new IIOMetadataNode("Dimension");
			dim.appendChild(horiz);
			dim.appendChild(vert);

			horiz = null;
			vert = null;

			IIOMetadataNode root = new IIOMetadataNode("javax_imageio_1.0");
			root.appendChild(dim);

			dim = null;

			// Merging in the standard format adds the pixel-size nodes onto the writer's defaults
			// instead of replacing the tree.
			pngMetadata.mergeTree("javax_imageio_1.0", root);
			root = null;

			if (isCancelled())
				return null;

			setProgress(Math.min(90, 100));

			// Continues with the metadata returned by embedColorProfile, so the tEXt merge below
			// builds on metadata that already holds the profile.
			pngMetadata = IccColorProfiles.embedColorProfile(pngMetadata, iccProfile);

			// Software is always added; Source and Instrument both carry instrument when it is
			// set, ISO/gain and Exposure appear only when non-zero, Time Shot only when dateTime
			// is set.
			IIOMetadataNode IIOtext = new IIOMetadataNode("tEXt");

			IIOMetadataNode text = new IIOMetadataNode("tEXtEntry");
			text.setAttribute("keyword", "Software");
			text.setAttribute("value", "Astro Pixel Processor by Nova Works - 2.0.0-beta49");

			IIOtext.appendChild(text);

			if (instrument != null) {

				text = new IIOMetadataNode("tEXtEntry");
				text.setAttribute("keyword", "Source");
				text.setAttribute("value", instrument);

				IIOtext.appendChild(text);

				text = new IIOMetadataNode("tEXtEntry");
				text.setAttribute("keyword", "Instrument");
				text.setAttribute("value", instrument);

				IIOtext.appendChild(text);

			}

			if (iso != 0) {

				text = new IIOMetadataNode("tEXtEntry");
				text.setAttribute("keyword", "ISO/gain");
				// Written with Double.toString, so ISO 800 appears as 800.0.
				text.setAttribute("value", Double.toString(iso));

				IIOtext.appendChild(text);

			}

			if (exposureTime != 0) {
				text = new IIOMetadataNode("tEXtEntry");
				text.setAttribute("keyword", "Exposure");
				text.setAttribute("value", Double.toString(exposureTime));

				IIOtext.appendChild(text);

			}

			TimeZone tz = TimeZone.getTimeZone("UTC");
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			DateFormat tf = new SimpleDateFormat("HH:mm:ss");
			df.setTimeZone(tz);
			tf.setTimeZone(tz);

			Date myDate = new Date();
			// The UTC save moment as yyyy-MM-dd HH:mm:ss; substring(0, 10) keeps the whole date
			// for four-digit years.
			String creationTime = df.format(myDate).substring(0, 10) + " "
					+ tf.format(myDate);

			df = null;
			tf = null;
			tz = null;
			myDate = null;

			if (creationTime != null) {

				text = new IIOMetadataNode("tEXtEntry");
				text.setAttribute("keyword", "Creation Time");
				text.setAttribute("value", creationTime);

				IIOtext.appendChild(text);
			}
			creationTime = null;
			text = null;

			// The shot time is stored as given, without the "N/A" or length filter of the JPEG
			// saver.
			if (dateTime != null) {

				text = new IIOMetadataNode("tEXtEntry");
				text.setAttribute("keyword", "Time Shot");
				text.setAttribute("value", dateTime);

				IIOtext.appendChild(text);
			}
			text = null;

			if (isCancelled())
				return null;

			setProgress(Math.min(65, 100));

			IIOMetadataNode PngElement = new IIOMetadataNode(
					"javax_imageio_png_1.0");

			PngElement.appendChild(IIOtext);
			IIOtext = null;

			// Merged under the native PNG format, the one whose tree carries tEXt nodes.
			pngMetadata.mergeTree("javax_imageio_png_1.0", PngElement);

			PngElement = null;

			ConsolePanel.writeLine("PNG FRAME SAVER: " + outputPath
					+ " : writing...");

			pngWriter.setOutput(pngStream);

			pngWriter.write(null,
					new IIOImage(imagePlusIcc, null, pngMetadata), pngParams);

			typeSpecifier = null;
			pngParams = null;
			pngMetadata = null;

			// Closing before the finally lets a close failure go through the IOException handler;
			// nulling prevents a second close there.
			pngStream.close();
			pngStream = null;
			pngWriter.dispose();
			pngWriter = null;

		} catch (IOException e) {
			ConsolePanel.writeLine("PNG FRAME SAVER: " + outputPath
					+ " : encountered IO exception " + e);
			// Wrapped unchecked because doInBackground declares no checked exceptions; SwingWorker
			// passes it to done() as an ExecutionException.
			throw new RuntimeException(e);
		} finally {
			// Also runs for the cancelled returns inside the try; close errors are ignored so an
			// exception already in flight stands.
			if (pngStream != null) {
				try {
					pngStream.close();
				} catch (IOException ignore) {
				}
			}
			if (pngWriter != null)
				pngWriter.dispose();
		}
		pngStream = null;
		imagePlusIcc = null;

		if (isCancelled())
			return null;

		setProgress(Math.min(100, 100));

		return imageFile;

	}


	/**
	 * Runs on the Swing event thread once the work ends or is cancelled; get() rethrows the
	 * outcome to pick the console line, and only an ExecutionException opens the error dialog.
	 */
	@Override
	public void done() {

		try {

			get();
			ConsolePanel.writeLine("PNG FRAME SAVER: " + outputPath
					+ " : finished successfully");

		} catch (InterruptedException ignore) {

			ConsolePanel.writeLine("PNG FRAME SAVER: " + outputPath
					+ " : was interrupted");

		} catch (ExecutionException e) {

			ConsolePanel.writeLine("PNG FRAME SAVER: " + outputPath
					+ " :  encountered an Execution Exception ");

			ModuleErrorDialog.showModuleError(e, new String("PNGImageSaver"));

		} catch (java.util.concurrent.CancellationException ignore) {

			ConsolePanel.writeLine("PNG FRAME SAVER: " + outputPath
					+ " :  was cancelled");

		}

		outputPath = null;
		dateTime = null;
		instrument = null;
	}

	@Override
	protected Object doInBackground() {

		return writePng();
	}
}
