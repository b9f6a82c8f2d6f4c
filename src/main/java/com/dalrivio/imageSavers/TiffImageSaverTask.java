/*
 * Writes the BufferedImage held at index 1 of the frame data array to a TIFF file on a SwingWorker
 * background thread, with resolution, camera, EXIF and custom numeric tags in its metadata.
 * doInBackground calls writeTiff, which applies an ICC profile, takes the first TIFF ImageWriter
 * that ImageIO lists, fills a TIFFDirectory built from that writer's default metadata and writes
 * image and metadata together. Cancellation is checked between steps, and progress is reported in
 * steps from 1 to 100. done then runs on the event dispatch thread, reads the outcome through
 * get() and logs success, interruption or cancellation, or shows an error dialog for an exception
 * thrown while writing.
 */
package com.dalrivio.imageSavers;

import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.tools.RationalConverter;

import javax.imageio.ImageWriteParam;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.ExifParentTIFFTagSet;
import javax.imageio.plugins.tiff.ExifTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.plugins.tiff.TIFFTagSet;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.SwingWorker;

public class TiffImageSaverTask extends SwingWorker<Object, Object>
{
	/**
	 * Extension for TIFF output, visible to other classes in this package.
	 */
	protected static final String tiffExtension = ".tiff";
		
	private int resolution;
	private String iccProfile;
	private final Object[] frameData;
	private String dateTimeOriginal;
	private double iso;
	private String model;
	private double exposureTime;
	private double[] cbgValues;
	private String path;
		
	public TiffImageSaverTask(String path, String iccProfile, int resolution, Object[] frameData, 
								String description, String artist, String uniqueItemId, String datetimeoriginal, 
								double iso, String model, double exposure, double[] cbg, double[] fluidOffset, 
								double[] fluidScale, double[] fluidPivots, double[] fluidMinimums, double[][] cbgLimits, 
								boolean inverted, boolean manual, double[] cbgData)
	{
		super();
		
		this.path = path;	
		this.iccProfile = iccProfile;
		this.resolution = resolution;
		this.frameData = frameData;
		// Without an image at index 1 the task is cancelled at construction, so writeTiff returns
		// null at its first check and done reports a cancellation.
		if(this.frameData[1] == null){this.cancel(true);}
		this.dateTimeOriginal = datetimeoriginal;
		this.iso = iso;
		this.model = model;
		this.exposureTime = exposure;
		this.cbgValues = cbgData;
	}
		
	protected File writeTiff()
	{
		if(this.isCancelled()){return null;}
		// Progress values are fixed milestones; Math.min with 100 keeps each within SwingWorker's
		// 0 to 100 range.
		setProgress(Math.min(1, 100));
		ConsolePanel.writeLine("TIFF FRAME SAVER: " + path + " : starting..." );
	    File outputFile = new File(path);
		BufferedImage img = (BufferedImage) frameData[1];
		if(this.isCancelled()){return null;}
		// The profile is applied before the type specifier is made, so the written image type
		// matches the profiled image.
		img = IccColorProfiles.applyColorProfile(img, iccProfile);
        ConsolePanel.writeLine("TIFF FRAME SAVER: " + path + " : ICC profile applied" );
        if(this.isCancelled()){return null;}
        setProgress(Math.min(10, 100));
        ConsolePanel.writeLine("TIFF FRAME SAVER: " + path + " : creating writer..." );
        ImageOutputStream outputStream = null;
        ImageWriter writer = null;
        try
        {
        	ImageTypeSpecifier type = new ImageTypeSpecifier(img);
    		outputStream = ImageIO.createImageOutputStream(outputFile);
            if(this.isCancelled()){return null;}
            setProgress(Math.min(15, 100));
            Iterator<?> iwi = ImageIO.getImageWritersByFormatName("TIFF");
            writer = null;
            // The JDK's own TIFF writer is the first one listed.
            if(iwi.hasNext())
            {
               // Only the first TIFF writer listed is used.
               writer = (ImageWriter) iwi.next();
            }
    		ImageWriteParam tiffWP = writer.getDefaultWriteParam();
    		tiffWP.setDestinationType(type);
    		if(this.isCancelled()){return null;}
    		setProgress(Math.min(25, 100));
            ConsolePanel.writeLine("TIFF FRAME SAVER: " + path + " : creating metadata..." );
    		// Starting from the writer's default metadata for this image type keeps the tags
    		// describing the pixel layout; the fields added below go on top of it.
    		TIFFDirectory dir = TIFFDirectory.createFromMetadata(writer.getDefaultImageMetadata(type, tiffWP));
    		BaselineTIFFTagSet base = BaselineTIFFTagSet.getInstance();
    		if(this.isCancelled()){return null;}
    		setProgress(Math.min(30, 100));
    		
    		
    		
    		if(this.model != null){
    			dir.addTIFFField(new TIFFField(base.getTag(BaselineTIFFTagSet.TAG_MODEL), TIFFTag.TIFF_ASCII, 1, new String[]{model}));
    		}
    		// Resolution is stored per inch, as X and Y rationals from the integer resolution
    		// converted by RationalConverter.
    		dir.addTIFFField(new TIFFField(base.getTag(BaselineTIFFTagSet.TAG_RESOLUTION_UNIT), TIFFTag.TIFF_SHORT, 1, new char[]{BaselineTIFFTagSet.RESOLUTION_UNIT_INCH}));
    		long[] res = RationalConverter.toLongRatio(this.resolution);
    		dir.addTIFFField(new TIFFField(base.getTag(BaselineTIFFTagSet.TAG_X_RESOLUTION), TIFFTag.TIFF_RATIONAL, 1, new long[][]{res}));
    		dir.addTIFFField(new TIFFField(base.getTag(BaselineTIFFTagSet.TAG_Y_RESOLUTION), TIFFTag.TIFF_RATIONAL, 1, new long[][]{res}));
    		res = null;
    		
    		TIFFDirectory exifDir = null;
    		TIFFTagSet exifTIP = ExifParentTIFFTagSet.getInstance();
    		// The EXIF parent tag set is registered so the EXIF pointer tag can be added to this
    		// directory.
    		dir.addTagSet(exifTIP);
            
    		//If the tiff contains exposure information, and it should be placed in the EXIF directory.
    		//The following code is sufficient for storing this type of info in an EXIF and adding it to the existing TIFF.
    		boolean hasExif = false;
    		// An EXIF sub-directory is built when any of exposure time, ISO or original date is
    		// set; each value is then checked again inside buildExifDirectory.
    		if( (exposureTime != 0) | (iso != 0) | (dateTimeOriginal != null))
    		{
                ConsolePanel.writeLine("TIFF FRAME SAVER: " + path + " : creating EXIF..." );
                long[] tmpDouble = RationalConverter.toLongRatio(exposureTime);
                // ISO is truncated to a whole number, for example 800.0 becomes 800.
                short iso1 = (short)iso;
                exifDir = buildExifDirectory(iso1, tmpDouble, dateTimeOriginal);
                hasExif = true;
                tmpDouble = null;
    		}
    		if(hasExif)
    		{
    			// Links the EXIF sub-directory to the main directory through the EXIF IFD pointer
    			// tag.
    			dir.addTIFFField(new TIFFField(exifTIP.getTag(ExifParentTIFFTagSet.TAG_EXIF_IFD_POINTER), TIFFTag.TIFF_LONG, 1L, exifDir));
        		exifDir = null;
        		exifTIP = null;
    		}
    		if(this.isCancelled()){return null;}
    		setProgress(Math.min(35, 100));
    		
    		
    		
    		
    		
    		//Field contains the name of the software that was used to create the image.
    		String software = "Astro Pixel Processor by Example Labs - 2.0.0-beta49";
    		dir.addTIFFField(new TIFFField(base.getTag(BaselineTIFFTagSet.TAG_SOFTWARE), TIFFTag.TIFF_ASCII, 1, new String[]{software}));
    		software = null;
    		
    		//Set the date and time of writing (moment of writing)
    		TimeZone utc = TimeZone.getTimeZone("UTC");
    		// The write time is built in UTC as yyyy-MM-dd HH:mm:ss, for example 2-digit month and
    		// day with a space before the time.
    		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			DateFormat tf = new SimpleDateFormat("HH:mm:ss");
			df.setTimeZone(utc);
			tf.setTimeZone(utc);
			Date java = new Date();
			String datetime = df.format(java);
			datetime = datetime.substring(0, 10) + " " + tf.format(java);
			
			df = null;
			tf = null;
			java = null;
			utc = null;
			
			
		
    		dir.addTIFFField(new TIFFField(base.getTag(BaselineTIFFTagSet.TAG_DATE_TIME), TIFFTag.TIFF_ASCII, 1, new String[]{datetime}));
    		datetime = null;
    		
    		
    		
    		// Only the first three values are written, as private tags 10001, 10002 and 10003
    		// named CBG-1 to CBG-3; with four values, index 3 gets no tag number and is skipped.
    		if (cbgValues != null)
    		{
                for (int i = 0; i < cbgValues.length; i++)
                {
                String name = "CBG-" + (i + 1);
                int tagNumber = -1;
                
	    		if(i == 0){tagNumber = 10001;}
	    		if(i == 1){tagNumber = 10002;}
                if(i == 2){tagNumber = 10003;}
                
                if (tagNumber != -1)
	    		{
	    			// The tag is declared here because it belongs to no standard tag set; its data
	    			// type mask allows only doubles.
	    			TIFFTag tag = new TIFFTag(name, tagNumber, 1 << TIFFTag.TIFF_DOUBLE);
	    			dir.addTIFFField(new TIFFField(tag, TIFFTag.TIFF_DOUBLE, 1, new double[]{cbgValues[i]}));
	    			tag = null;
	    		}
    		}
    	}
    		// Converts the assembled directory back into image metadata for the writer.
    		IIOMetadata meta = dir.getAsMetadata();
    		dir = null;
    		base = null;
    		if(this.isCancelled()){return null;}
    		setProgress(Math.min(40, 100));
            ConsolePanel.writeLine("TIFF FRAME SAVER: " + path + " : writing..." );
    		writer.setOutput(outputStream);
    		writer.write(new IIOImage(img, null, meta));
    		img = null;
    		meta = null;
    		tiffWP = null; 
    		iwi = null;
    		// Closed and nulled here on success, so the finally block only closes the stream when
    		// an exception or an early cancellation return skipped these lines.
    		outputStream.close();
    		outputStream = null;
    		writer.dispose();
    		writer = null;
    		type = null;
    		setProgress(Math.min(95, 100));
        }
        catch(IOException ioe)
        { 
        	ConsolePanel.writeLine("TIFF FRAME SAVER: " + path + " : encountered an IO Exception "+ ioe);
        	// An IO failure cancels the task, so the check after the finally block returns null
        	// and done reports a cancellation instead of an error dialog.
        	this.cancel(true);
        }
        finally
        {
        	if(outputStream != null)
        	{
        		try{outputStream.close();}catch(IOException e){ConsolePanel.writeLine("TIFF FRAME SAVER: " + path + " : could not close output " + e);}
        	}
        	// Releases the writer whenever it is still held, including after early returns from
        	// inside the try block.
        	if(writer != null){writer.dispose();}
        }
        if(this.isCancelled()){return null;}
        setProgress(Math.min(100, 100));
        outputStream = null;
		return outputFile;
	}
	
	//Done is called when the writer has finished writing.
	@Override
	public void done()
	{
		try 
		{
			// get() rethrows any exception from the background work wrapped in an
			// ExecutionException, and throws CancellationException for a cancelled task.
			Object r = get();
			r = null;
			ConsolePanel.writeLine("TIFF FRAME SAVER: " + path + " : finished successfully");
		}catch(InterruptedException ie){
			ConsolePanel.writeLine("TIFF FRAME SAVER: " + path + " : was interrupted");
		}catch(ExecutionException ee){
			ConsolePanel.writeLine("TIFF FRAME SAVER: " + path + " :  encountered an Execution Exception " );
			// Only exceptions thrown out of doInBackground reach this dialog; IO errors were
			// already turned into a cancellation.
			ModuleErrorDialog.showModuleError(ee, "TiffImageSaver" );
		}catch(CancellationException ce){
			ConsolePanel.writeLine("TIFF FRAME SAVER: " + path + " :  was cancelled");
		}
		path = null;
		dateTimeOriginal = null;
		model = null;
	}
	
			//Builds the EXIF sub directory with ISO, exposure time and original date/time.
			private static TIFFDirectory buildExifDirectory(short iso, long[] rat, String f )
			{
				ExifTIFFTagSet tst = ExifTIFFTagSet.getInstance();
				TIFFTagSet[] list = new TIFFTagSet[]{tst};
				// The EXIF directory is tied to the parent's EXIF IFD pointer tag so it is written
				// as that tag's sub-directory.
				TIFFDirectory dir = new TIFFDirectory(list, ExifParentTIFFTagSet.getInstance().getTag(ExifParentTIFFTagSet.TAG_EXIF_IFD_POINTER));
				
				// Zero ISO and a null exposure ratio are left out; ISO is stored as an unsigned
				// short.
				if(iso != 0){dir.addTIFFField(new TIFFField(tst.getTag(ExifTIFFTagSet.TAG_ISO_SPEED_RATINGS), TIFFTag.TIFF_SHORT, 1, new char[]{(char)iso}));}
				if(rat != null){dir.addTIFFField(new TIFFField(tst.getTag(ExifTIFFTagSet.TAG_EXPOSURE_TIME), TIFFTag.TIFF_RATIONAL, 1, new long[][]{rat}));}
				if(f != null)
				{
					// The text N/A marks an unknown original date and writes no tag.
					if(f.equals("N/A")){f = null;}else
					{dir.addTIFFField(new TIFFField(tst.getTag(ExifTIFFTagSet.TAG_DATE_TIME_ORIGINAL), TIFFTag.TIFF_ASCII, 1, new String[]{f}));}
					f = null;
				}
				tst = null;
				list = null;
				return dir;
			}

			@Override
			protected Object doInBackground()
			{
				// Runs on the worker thread; a null result means the write was cancelled or
				// failed.
				return this.writeTiff();
			}
}
