/*
 * Saves one frame as a JPEG on a SwingWorker background thread, in two passes through the file
 * system. The image in imageData[1] is first converted by IccColorProfiles. An ImageIO JPEG writer
 * then encodes it into the file at sourcePath, using the chosen quality and a JFIF density.
 * Commons Imaging reads that file back, adds capture, software, time and resolution tags to its
 * EXIF, and copies it losslessly to outputPath before the sourcePath file is deleted. Progress
 * rises from 1 to 100 with a cancellation check before each stage, and done reports the outcome on
 * the console.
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
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.SwingWorker;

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

public class JpegFrameSaver extends SwingWorker
{
	protected static final String jpgExtension = ".jpg";
	private String outputPath;
	private String sourcePath;
	private int quality;
	/**
	 * Only slot 1 is read, and saveFrame casts it to BufferedImage.
	 */
	private Object[] imageData;
	/**
	 * Dots per inch, written both as the JFIF density and as the TIFF X and Y resolution tags.
	 */
	private int dpi;
	private String dateTimeOriginal;
	/**
	 * A value of zero means no ISO tag is written; exposureTime below works the same way.
	 */
	private double iso;
	private String cameraModel;
	private double exposureTime;
	private String colorProfileName;
	
	public JpegFrameSaver(String outputPath, String sourcePath, int quality, String colorProfileName,
			int dpi, Object[] imageData, String outputFormat, String imageName, String cameraMaker,
			String dateTimeOriginal, double iso, String cameraModel, double exposureTime,
			double[] gExifCoefficients, double[] rExifCoefficients, double[] gBias,
			double[] rBias, double[] bScaler, double[][] rgbBias, boolean togglePixelShift,
			boolean debayer)
	{
		this.outputPath = outputPath;
		this.sourcePath = sourcePath;
		this.quality = quality;
		this.colorProfileName = colorProfileName;
		this.dpi = dpi;
		this.imageData = imageData;
		
		// Cancelling here means saveFrame, if it runs at all, returns null at its first
		// cancellation check.
		if (this.imageData[1] == null) this.cancel(true);
		
		this.dateTimeOriginal = dateTimeOriginal;
		this.iso = iso;
		this.cameraModel = cameraModel;
		this.exposureTime = exposureTime;
	}
	
	/**
	 * Returns the written output file, or null when a cancellation check fires. I/O and
	 * image-format failures are rethrown unchecked, so done receives them through get as an
	 * ExecutionException.
	 */
	protected File saveFrame()
	{
		if (this.isCancelled()) return null;
		// Math.min(x, 100) yields x for every step used here; setProgress notifies property-change
		// listeners of the percentage.
		setProgress(Math.min(1, 100));
		ConsolePanel.writeLine("JPEG FRAME SAVER: " + this.outputPath + " : starting...");
		File outputFile = new File(this.outputPath);
		File sourceFile = new File(this.sourcePath);
		
		if (this.isCancelled()) return null;
		setProgress(Math.min(5, 100));
		BufferedImage image = (BufferedImage) this.imageData[1];
		
		if (this.isCancelled()) return null;
		setProgress(Math.min(35, 100));
		// When conversion is skipped, the result is the same object as image; either way only
		// icImg is used from here on.
		BufferedImage icImg = IccColorProfiles.applyColorProfile(image, colorProfileName);
		image = null;
		ConsolePanel.writeLine("JPEG FRAME SAVER: " + this.outputPath + " : ICC profile applied");
		
		if (this.isCancelled()) return null;
		setProgress(Math.min(40, 100));
		
		Object source = null;
		ImageOutputStream stream = null;
		ImageWriter iw = null;
		
		try
		{
			ConsolePanel.writeLine("JPEG FRAME SAVER: " + this.outputPath + " : creating writer...");
			
			ImageTypeSpecifier img = new ImageTypeSpecifier(icImg);
			// The encoded JPEG goes to sourceFile, not outputFile, and that file is the input of
			// the EXIF pass and is deleted at the end.
			stream = ImageIO.createImageOutputStream(sourceFile);
			iw = null;
			
			Iterator wtr = ImageIO.getImageWritersByFormatName("JPEG");
			
			// Keeps the last JPEG writer the iterator yields.
			while (wtr.hasNext())
				iw = (ImageWriter) wtr.next();
			
			if (this.isCancelled()) return null;
			setProgress(Math.min(50, 100));
			
			JPEGImageWriteParam iwp = (JPEGImageWriteParam) iw.getDefaultWriteParam();
			iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			// Quality is a percentage scaled to 0..1, e.g. 90 becomes 0.9f.
			iwp.setCompressionQuality(quality / 100.0f);
			
			IIOMetadata metadata = iw.getDefaultImageMetadata(img, iwp);
			
			// set dpi
			String metaDataFormat = "javax_imageio_jpeg_image_1.0";
			// Edits the JFIF APP0 node of the writer's default metadata in the standard JPEG tree
			// and merges it back, so the encoder writes the requested density.
			Element tree = (Element) metadata.getAsTree(metaDataFormat);
			Element jfif = (Element) tree.getElementsByTagName("app0JFIF").item(0);
			jfif.setAttribute("Xdensity", Integer.toString(dpi));
			jfif.setAttribute("Ydensity", Integer.toString(dpi));
			jfif.setAttribute("resUnits", "1"); // density is dots per inch
			metadata.mergeTree(metaDataFormat, tree);
			
			ConsolePanel.writeLine("JPEG FRAME SAVER: " + this.outputPath + " : writing...");
			iw.setOutput(stream);
			// Null stream metadata leaves those to the writer; the image carries the edited
			// metadata, and iwp carries the quality.
			iw.write(null, new IIOImage(icImg, null, metadata), iwp);
			
			icImg = null;
			metadata = null;
			
			// Closing here flushes the JPEG to disk before Imaging reads it. Nulling stream and iw
			// keeps the finally block from releasing them a second time.
			stream.close();
			stream = null;
			
			iw.dispose();
			iw = null;
		} catch (IOException e)
		{
			ConsolePanel.writeLine("JPEG FRAME SAVER: " + this.outputPath
					+ " : encountered IO exception " + e);
			throw new UncheckedIOException(e);
		} finally
		{
			try
			{
				if (stream != null) stream.close();
			} catch (IOException e)
			{
			}
			if (iw != null) iw.dispose();
		}
		
		icImg = null;
		
		if (this.isCancelled()) return null;
		setProgress(Math.min(65, 100));
		
		Object source2 = null;
		OutputStream os = null;
		
		try
		{
			ConsolePanel.writeLine("JPEG FRAME SAVER: " + this.outputPath
					+ " : creating metadata...");
			
			TiffOutputSet outputSet = null;
			
			// Reads the intermediate file's metadata; its EXIF, if any, becomes the base output
			// set, otherwise an empty set is created.
			JpegImageMetadata jpegMetadata = (JpegImageMetadata) Imaging
					.getMetadata(sourceFile);
			
			if (null != jpegMetadata)
			{
				final TiffImageMetadata exif = jpegMetadata.getExif();
				
				if (null != exif)
				{
					outputSet = exif.getOutputSet();
				}
				
				jpegMetadata = null;
			}
			
			if (null == outputSet)
			{
				outputSet = new TiffOutputSet();
			}
			
			if (this.isCancelled()) return null;
			setProgress(Math.min(70, 100));
			
			TiffOutputDirectory exifDirectory = outputSet.getOrCreateExifDirectory();
			
			if (iso != 0)
			{
				// The cast to short drops any fraction, e.g. 800.0 is stored as 800.
				exifDirectory.add(ExifTagConstants.EXIF_TAG_ISO, new short[] { (short) iso });
			}
			
			if (exposureTime != 0)
			{
				// EXIF stores exposure time as a rational, so the seconds value is converted
				// first.
				final RationalNumber exp = RationalConverter.toRationalNumber(exposureTime);
				exifDirectory.add(ExifTagConstants.EXIF_TAG_EXPOSURE_TIME,
						new RationalNumber[] { exp });
				source = null;
			}
			
			if (this.isCancelled()) return null;
			setProgress(Math.min(75, 100));
			
			if (dateTimeOriginal != null)
			{
				// The literal N/A is cleared and not written, and strings longer than 20
				// characters are left out, as the EXIF field holds 19 characters plus a
				// terminator.
				if (dateTimeOriginal.equals("N/A"))
				{
					dateTimeOriginal = null;
				}
				
				else if (dateTimeOriginal.length() <= 20)
				{
					exifDirectory.add(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL,
							new String[] { dateTimeOriginal });
				}
			}
			
			if (this.isCancelled()) return null;
			setProgress(Math.min(80, 100));
			
			TiffOutputDirectory rootDirectory = outputSet.getOrCreateRootDirectory();
			
			if (cameraModel != null)
			{
				rootDirectory.add(TiffTagConstants.TIFF_TAG_MODEL, new String[] { cameraModel });
			}
			// A fixed software string is written into every saved frame.
			rootDirectory.add(TiffTagConstants.TIFF_TAG_SOFTWARE, new String[] {
					"Astro Pixel Processor by Example Labs - 2.0.0-beta46" });
			
			// DateTime records when this file was written, in UTC, using the pattern yyyy:MM:dd
			// HH:mm:ss. It is not the capture time.
			TimeZone tz = TimeZone.getTimeZone("UTC");
			DateFormat dateTimeFormat = new SimpleDateFormat("yyyy:MM:dd");
			DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
			dateTimeFormat.setTimeZone(tz);
			dateFormat.setTimeZone(tz);
			Date dateTime = new Date();
			
			// For a four-digit year the first 10 characters are the whole yyyy:MM:dd date; with
			// the space and the time this makes the 19-character EXIF form.
			String dateTimeDigitized = dateTimeFormat.format(dateTime).substring(0, 10) + " "
					+ dateFormat.format(dateTime);
			
			dateTimeFormat = null;
			dateFormat = null;
			tz = null;
			
			dateTime = null;
			
			rootDirectory.add(TiffTagConstants.TIFF_TAG_DATE_TIME,
					new String[] { dateTimeDigitized });
			
			dateTimeDigitized = null;
			
			// In TIFF, resolution unit 2 means inches, which matches the JFIF density unit set
			// above.
			rootDirectory.add(TiffTagConstants.TIFF_TAG_RESOLUTION_UNIT, (short) 2);
			
			// One rational serves both axes, e.g. 300 dpi for X and for Y.
			RationalNumber nr = RationalConverter.toRationalNumber(dpi);
			
			rootDirectory.add(TiffTagConstants.TIFF_TAG_XRESOLUTION, nr);
			rootDirectory.add(TiffTagConstants.TIFF_TAG_YRESOLUTION, nr);
			
			exifDirectory = null;
			rootDirectory = null;
			
			if (this.isCancelled()) return null;
			setProgress(Math.min(85, 100));
			
			// FileOutputStream creates outputFile or truncates an existing one.
			FileOutputStream fos = new FileOutputStream(outputFile);
			os = new BufferedOutputStream(fos);
			ExifRewriter rewriter = new ExifRewriter();
			
			// Copies the JPEG from sourceFile into os with its EXIF replaced by outputSet, without
			// re-encoding the image data.
			rewriter.updateExifMetadataLossless(sourceFile, os, outputSet);
			
			if (this.isCancelled()) return null;
			setProgress(Math.min(90, 100));
			
			outputSet = null;
			nr = null;
			fos = null;
			
			rewriter = null;
			// Closing the buffered stream flushes it and closes fos beneath it; os is nulled so
			// the finally block skips it.
			os.close();
			os = null;
		} catch (ImageReadException e)
		{
			ConsolePanel.writeLine("JPEG FRAME SAVER: " + this.outputPath
					+ " : ImageReadException");
			// doInBackground declares no checked exceptions, so the Commons Imaging ones are
			// wrapped and reach done through get.
			throw new RuntimeException(e);
		} catch (IOException e)
		{
			ConsolePanel.writeLine("JPEG FRAME SAVER: " + this.outputPath + " : IOException");
			throw new UncheckedIOException(e);
		} catch (ImageWriteException e)
		{
			ConsolePanel.writeLine("JPEG FRAME SAVER: " + this.outputPath
					+ " : ImageWriteException");
			throw new RuntimeException(e);
		} finally
		{
			try
			{
				if (os != null) os.close();
			} catch (IOException e)
			{
			}
		}
		
		if (this.isCancelled()) return null;
		setProgress(Math.min(95, 100));
		
		if (sourceFile != null)
		{
			// retry until the temporary file is released, but only while it still exists and the
			// save is not cancelled
			while (sourceFile.exists() && !sourceFile.delete() && !this.isCancelled())
			{
				try
				{
					Thread.sleep(10);
				} catch (InterruptedException e)
				{
					// Restores the interrupt flag and stops retrying, so the intermediate file may
					// remain on disk.
					Thread.currentThread().interrupt();
					break;
				}
			}
			sourceFile = null;
		}
		
		if (this.isCancelled()) return null;
		setProgress(Math.min(100, 100));
		// This file becomes the worker's result through doInBackground.
		return outputFile;
	}
	
	@Override
	public void done()
	{
		try
		{
			get();
			ConsolePanel.writeLine(
					"JPEG FRAME SAVER: " + this.outputPath + " : finished successfully");
		}
		
		catch (InterruptedException e)
		{
			ConsolePanel.writeLine("JPEG FRAME SAVER: " + this.outputPath + " : was interrupted");
		}
		
		catch (ExecutionException e)
		{
			ConsolePanel.writeLine(
					"JPEG FRAME SAVER: " + this.outputPath + " :  encountered an Execution Exception ");
			// Shows the wrapped exception in the module error dialog under the JPEGImageSaver
			// label.
			ModuleErrorDialog.showModuleError(e, new String("JPEGImageSaver"));
		}
		
		catch (CancellationException e)
		{
			ConsolePanel.writeLine(
					"JPEG FRAME SAVER: " + this.outputPath + " :  was cancelled");
		}
		
		// Drops the references after reporting, so the image and strings can be collected while
		// the worker object is still reachable.
		outputPath = null;
		sourcePath = null;
		imageData = null;
		dateTimeOriginal = null;
		cameraModel = null;
	}
	
	@Override
	protected Object doInBackground()
	{
		// SwingWorker.execute calls this on a worker thread.
		return saveFrame();
	}
}
