/*
 * Saves the image in frameData[1] as a JPEG on a SwingWorker thread in two passes. ImageIO first
 * writes the ICC-converted image to tempPath with the requested quality and JFIF density. Commons
 * Imaging then reads that file back, adds EXIF tags for ISO, exposure, shot time, model, software,
 * save time and resolution, and rewrites it losslessly into outputPath before the temporary file
 * is deleted. Between steps writeJpeg checks for cancellation and reports progress, and done()
 * logs the outcome.
 */
package com.dalrivio.imageSavers;

import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.tools.RationalConverter;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.RationalNumber;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.w3c.dom.Element;

public class JpegFrameSaver extends javax.swing.SwingWorker {

	protected static final String jpgExtension = ".jpg";

	/**
	 * Dots per inch, stored both as the JFIF density and as the EXIF X and Y resolution.
	 */
	private int resolution;

	private String iccProfile, dateTime;

	private int quality;

	/**
	 * Only index 1 is read, and it must hold a BufferedImage; a null there cancels the worker in
	 * the constructor.
	 */
	private final Object[] frameData;

	/**
	 * Zero acts as unknown: a zero ISO or exposure time adds no EXIF tag.
	 */
	private double iso, exposureTime;

	/**
	 * tempPath names the intermediate JPEG of the first pass, deleted again after the EXIF pass.
	 */
	private String instrument, outputPath, tempPath;

	public JpegFrameSaver(String outputPath, String tempPath, int quality,
			String iccProfile, int resolution, Object[] frameData,
			String obsEquip1, String obsEquip2, String obsEquip3,
			String dateTime, double iso, String instrument,
			double exposureTime, double[] frameCoefficients,
			double[] rgbFrameCoefficients, double[] rInterpolation,
			double[] grInterpolation, double[] gbInterpolation,
			double[][] invRGBmatrix, boolean starAlignmentDone,
			boolean rgbMultiplyDone) {

		super();

		this.outputPath = outputPath;
		this.tempPath = tempPath;
		this.quality = quality;
		this.iccProfile = iccProfile;
		this.resolution = resolution;
		this.frameData = frameData;
		// A missing image cancels the worker before it runs, so writeJpeg is never invoked and
		// done() logs the cancellation.
		if (this.frameData[1] == null)
			cancel(true);
		this.dateTime = dateTime;
		this.iso = iso;
		this.instrument = instrument;
		this.exposureTime = exposureTime;
	}

	/**
	 * Returns the output file, or null once a cancellation check fires; failures are rethrown
	 * unchecked and reach done() as an ExecutionException.
	 */
	protected File writeJpeg() {

		if (isCancelled())
			return null;

		// The reported steps climb 1, 5, 35, 40, 50, 65, 70, 75, 80, 85, 90, 95, 100.
		setProgress(Math.min(1, 100));

		ConsolePanel.writeLine("JPEG FRAME SAVER: " + outputPath
				+ " : starting...");

		File imageFile = new File(outputPath);
		File tempFile = new File(tempPath);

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

		ConsolePanel.writeLine("JPEG FRAME SAVER: " + outputPath
				+ " : ICC profile applied");

		if (isCancelled())
			return null;

		setProgress(Math.min(40, 100));

		ImageWriter jpgWriter = null;
		ImageOutputStream writerOutput = null;

		try {

			ConsolePanel.writeLine("JPEG FRAME SAVER: " + outputPath
					+ " : creating writer...");

			ImageTypeSpecifier typeSpecifier = new ImageTypeSpecifier(
					imagePlusIcc);
			// The first pass targets the temporary file because the EXIF pass must read it back
			// and stream it into outputPath.
			writerOutput = ImageIO.createImageOutputStream(tempFile);

			Iterator<ImageWriter> jpegWriters = ImageIO
					.getImageWritersByFormatName("JPEG");
			// the last registered writer is used
			while (jpegWriters.hasNext())
				jpgWriter = jpegWriters.next();

			if (isCancelled())
				return null;

			setProgress(Math.min(50, 100));

			JPEGImageWriteParam jpegParams = (JPEGImageWriteParam) jpgWriter
					.getDefaultWriteParam();
			// MODE_EXPLICIT must be set before setCompressionQuality, which otherwise throws
			// IllegalStateException; quality 85 becomes 0.85f on ImageIO's 0.0 to 1.0 scale.
			jpegParams.setCompressionMode(JPEGImageWriteParam.MODE_EXPLICIT);
			jpegParams.setCompressionQuality(quality / 100.0f);

			IIOMetadata metadata = jpgWriter.getDefaultImageMetadata(
					typeSpecifier, jpegParams);

			// The app0JFIF node gets the resolution as both densities, and the tree is merged back
			// so the temporary file already carries the DPI.
			Element DOMTree = (Element) metadata
					.getAsTree("javax_imageio_jpeg_image_1.0");
			Element jfif = (Element) DOMTree.getElementsByTagName("app0JFIF")
					.item(0);
			jfif.setAttribute("Xdensity", Integer.toString(resolution));
			jfif.setAttribute("Ydensity", Integer.toString(resolution));
			jfif.setAttribute("resUnits", "1"); // density is dots per inch

			metadata.mergeTree("javax_imageio_jpeg_image_1.0", DOMTree);

			ConsolePanel.writeLine("JPEG FRAME SAVER: " + outputPath
					+ " : writing...");

			jpgWriter.setOutput(writerOutput);
			jpgWriter.write(null,
					new IIOImage(imagePlusIcc, null, metadata), jpegParams);
			jpegParams = null;
			metadata = null;
			// Closing here flushes the temporary file before Commons Imaging reads it; nulling
			// keeps the finally block from closing or disposing again.
			writerOutput.close();
			writerOutput = null;
			jpgWriter.dispose();
			jpgWriter = null;

		} catch (IOException e) {
			ConsolePanel.writeLine("JPEG FRAME SAVER: " + outputPath
					+ " : encountered IO exception " + e);
			// Rethrown unchecked because doInBackground declares no checked exceptions; the
			// finally block still closes the stream and disposes the writer.
			throw new UncheckedIOException(e);
		} finally {
			try {
				if (writerOutput != null) writerOutput.close();
			} catch (IOException e) {
			}
			if (jpgWriter != null) jpgWriter.dispose();
		}
		writerOutput = null;
		imagePlusIcc = null;

		if (isCancelled())
			return null;

		setProgress(Math.min(65, 100));

		FileOutputStream finalJpgStream = null;
		OutputStream combinedStream = null;
		ExifRewriter finalJpeg = null;
		TiffOutputSet finalJpgMetadata = null;
		JpegImageMetadata jpgMetadata = null;

		try {

			ConsolePanel.writeLine("JPEG FRAME SAVER: " + outputPath
					+ " : creating metadata...");

			// Without metadata or an EXIF block an empty TiffOutputSet is used; otherwise the
			// existing EXIF fields are kept and extended.
			jpgMetadata = (JpegImageMetadata) Imaging.getMetadata(tempFile);
			if (null != jpgMetadata) {

				TiffImageMetadata exif = jpgMetadata.getExif();
				if (null != exif)
					finalJpgMetadata = exif.getOutputSet();
				exif = null;
			}
			jpgMetadata = null;
			if (null == finalJpgMetadata)
				finalJpgMetadata = new TiffOutputSet();

			if (isCancelled())
				return null;

			setProgress(Math.min(70, 100));

			TiffOutputDirectory exifTags = finalJpgMetadata
					.getOrCreateExifDirectory();
			if (iso != 0) {

				// The cast truncates toward zero and wraps past 32767: 1600.7 gives 1600, while
				// 40000 becomes -25536.
				exifTags.add(ExifTagConstants.EXIF_TAG_ISO, new short[] { (short) iso });
			}

			if (exposureTime != 0) {

				RationalNumber rationalExposure = RationalConverter
						.toRationalNumber(exposureTime);
				exifTags.add(ExifTagConstants.EXIF_TAG_EXPOSURE_TIME, rationalExposure);
				rationalExposure = null;
			}

			if (isCancelled())
				return null;

			setProgress(Math.min(75, 100));

			// The else belongs to the inner if: a null dateTime adds nothing, "N/A" only clears
			// the field, a 19-character EXIF stamp becomes DateTimeOriginal, and strings over 20
			// characters are skipped.
			if (dateTime != null)
				if (dateTime.equals("N/A"))
					dateTime = null;
				else
 if (dateTime.length() <= 20)
					finalJpgMetadata.getOrCreateExifDirectory().add(
							ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, dateTime);

			if (isCancelled())
				return null;

			setProgress(Math.min(80, 100));

			// IFD0 gets the camera model when known, a fixed software string, the save moment as
			// DateTime, and the resolution.
			TiffOutputDirectory rootTags = finalJpgMetadata
					.getOrCreateRootDirectory();
			
			if(instrument !=null)
			rootTags.add(TiffTagConstants.TIFF_TAG_MODEL, instrument);
			
			rootTags.add(TiffTagConstants.TIFF_TAG_SOFTWARE,
					"Astro Pixel Processor by Nova Works - 2.0.0-beta49");

			TimeZone tz = TimeZone.getTimeZone("UTC");
			DateFormat df = new SimpleDateFormat("yyyy:MM:dd");
			DateFormat tf = new SimpleDateFormat("HH:mm:ss");
			df.setTimeZone(tz);
			tf.setTimeZone(tz);

			Date myDate = new Date();
			// Gives "yyyy:MM:dd HH:mm:ss", the EXIF form. The date part is already 10 characters for four-digit
			// years, so substring keeps all of it.
			String creationTime = df.format(myDate).substring(0, 10) + " "
					+ tf.format(myDate);

			df = null;
			tf = null;
			tz = null;
			myDate = null;

			rootTags.add(TiffTagConstants.TIFF_TAG_DATE_TIME, creationTime);

			creationTime = null;

			// TIFF unit 2 means inches, so the X and Y resolution below matches the JFIF
			// dots-per-inch density.
			rootTags.add(TiffTagConstants.TIFF_TAG_RESOLUTION_UNIT, (short) 2);

			RationalNumber dpi = RationalConverter.toRationalNumber(resolution);

			rootTags.add(TiffTagConstants.TIFF_TAG_XRESOLUTION, dpi);
			rootTags.add(TiffTagConstants.TIFF_TAG_YRESOLUTION, dpi);

			dpi = null;
			finalJpeg = new ExifRewriter();

			if (isCancelled())
				return null;

			setProgress(Math.min(85, 100));

			finalJpgStream = new FileOutputStream(imageFile);
			combinedStream = new BufferedOutputStream(finalJpgStream);

			// Copies the temporary JPEG's compressed image data into the output unchanged while
			// replacing its EXIF segment, so the pixels are not encoded a second time.
			finalJpeg.updateExifMetadataLossless(tempFile, combinedStream,
					finalJpgMetadata);

			if (isCancelled())
				return null;

			setProgress(Math.min(90, 100));

			finalJpgStream = null;
			rootTags = null;
			exifTags = null;
			finalJpgMetadata = null;
			combinedStream.close();
			combinedStream = null;
			finalJpeg = null;

		} catch (ImageReadException ex) {

			ConsolePanel.writeLine("JPEG FRAME SAVER: " + outputPath
					+ " : ImageReadException");
			throw new RuntimeException(ex);

		} catch (IOException ex) {

			ConsolePanel.writeLine("JPEG FRAME SAVER: " + outputPath
					+ " : IOException");
			throw new UncheckedIOException(ex);

		} catch (ImageWriteException e) {

			ConsolePanel.writeLine("JPEG FRAME SAVER: " + outputPath
					+ " : ImageWriteException");
			throw new RuntimeException(e);
		} finally {
			try {
				if (combinedStream != null) combinedStream.close();
			} catch (IOException e) {
			}
			// Runs after success, failure or a cancelled return from inside the try, so deletion
			// is attempted in all three cases.
			tempFile.delete();
		}
		finalJpgStream = null;
		combinedStream = null;
		finalJpeg = null;

		if (isCancelled())
			return null;

		setProgress(Math.min(95, 100));

		// Reached when neither pass was cancelled or failed. Attempts are spaced 10 ms apart.
		if (tempFile != null) {

			// retry until the temporary file can be removed or the save is cancelled
			while (tempFile.exists() && tempFile.delete() == false && !isCancelled())
				try {
					Thread.sleep(10);
				} catch (InterruptedException ex) {
					// Restores the interrupt status, which cancel(true) sets on the worker thread,
					// and stops retrying so the method can return.
					Thread.currentThread().interrupt();
					break;
				}
			tempFile = null;
		}

		if (isCancelled())
			return null;

		setProgress(Math.min(100, 100));

		// Becomes the worker's result; done() calls get() only for its exceptions and discards the
		// value.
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
			ConsolePanel.writeLine("JPEG FRAME SAVER: " + outputPath
					+ " : finished successfully");

		} catch (InterruptedException ignore) {

			ConsolePanel.writeLine("JPEG FRAME SAVER: " + outputPath
					+ " : was interrupted");

		} catch (ExecutionException e) {

			ConsolePanel.writeLine("JPEG FRAME SAVER: " + outputPath
					+ " :  encountered an Execution Exception ");

			ModuleErrorDialog.showModuleError(e, new String("JPEGImageSaver"));

		} catch (java.util.concurrent.CancellationException ignore) {

			ConsolePanel.writeLine("JPEG FRAME SAVER: " + outputPath
					+ " :  was cancelled");

		}

		outputPath = null;
		tempPath = null;
		dateTime = null;
		instrument = null;
	}

	@Override
	protected Object doInBackground() {

		return writeJpeg();
	}
}
