/*
 * Reads an image file laid out as a TIFF directory chain and fills display fields from its first
 * directory. Where that directory has no EXIF sub-directory, values come from a HeaderSummary of
 * the same file instead. load walks up to ten directory offsets and derives dimensions, bit depth
 * with color model, and a CFA-related marker. reset returns the cleared fields to their defaults
 * before the object is reused.
 */
package com.dalrivio.frameDetails;

import com.dalrivio.headers.HeaderSummary;
import com.dalrivio.headers.TiffDirectory;
import com.dalrivio.io.OrderedRandomAccessReader;
import com.dalrivio.io.SeekableInputStream;
import com.dalrivio.io.TiffHeaders;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.imageio.stream.FileImageInputStream;

public class FrameInfo {
	private String format;
	private String model;
	private String colorMode;
	private String iccProfile;
	private String fileSizeMb;
	private int[] imageSize;
	private int frameCount = 1;
	private double pixelSize;
	private double exposure;
	private String instrument;
	private boolean valid;
	
	public boolean isValid() {return valid;}	
	public String getImageSize() {return fileSizeMb;}
	public String getModel() {return model;}
	public int getPixelSize() {return frameCount;}
	public String getColorMode() {return colorMode;}
	public int[] getFrameCount() {return imageSize;}
	public double getExposure() {return pixelSize;}
	public double getExposure2() {return exposure;}
	public String getInstrument() {return instrument;}
	public String getFormat() {return format;}
	public String getIccProfile() {return iccProfile;}
	
	/**
	 * Model, pixelSize and exposure are not cleared here; load assigns all three once a first
	 * directory exists.
	 */
	public void reset() {
		format = null;
		colorMode = null;
		iccProfile = null;
		fileSizeMb = null;
		imageSize = null;
		instrument = null;
		frameCount = 1;
		valid = false;
		return;
	} 
	
	public void load(File file) {
		// Integer division truncates to whole mebibytes: 25,000,000 bytes gives "23".
		fileSizeMb = Long.toString(file.length()/(1024*1024));
		int directoryCount = 0;
		TiffDirectory exifDirectory[] = new TiffDirectory[10];
		try (RandomAccessFile raFile = new RandomAccessFile(file,"r");
				FileImageInputStream fis = new FileImageInputStream(raFile); 
				SeekableInputStream sis1 = new OrderedRandomAccessReader(fis);){
			int next;
			sis1.seek(0);
			short order = TiffHeaders.readByteOrder(sis1);
			// Offset 4 holds the first directory's offset. Each readInt after a directory is built
			// is taken as the next offset, and zero ends the chain.
			sis1.seek(4);
			next = TiffHeaders.readInt(sis1, order);
			while (next != 0 && directoryCount < exifDirectory.length) {  	
		        // The array index is evaluated before the argument, so directoryCount - 1 is the
		        // slot being filled: on the first pass slot 0 receives index 0.
		        exifDirectory[directoryCount++] = new TiffDirectory(sis1, order, 0, next, directoryCount - 1, "IFD");
		        next = TiffHeaders.readInt(sis1, order);
			}
			valid = true;
		} catch (IOException e) {
	       	valid = false;
		}
		// Without a first directory nothing below can run, so valid is cleared and the remaining
		// fields keep their previous values.
		if (exifDirectory[0] == null) {
			valid = false;
			return;
		}
		imageSize = new int[2];
		imageSize[0] = exifDirectory[0].imageWidth;
		imageSize[1] = exifDirectory[0].imageLength;
		int bps[] = exifDirectory[0].bitsPerSample;
		String colorModel = "unknown";
		// A colorSpace of 1 names sRGB. Otherwise the number of bitsPerSample entries decides: 1
		// gives GRAY, 3 gives RGB, and any other count stays "unknown". For example, {16,16,16}
		// without sRGB gives "16b RGB".
		if (exifDirectory[0].exifDirectory != null) {
			if (exifDirectory[0].exifDirectory.colorSpace == 1) colorModel = "sRGB";
			else {
					if (bps.length == 1) colorModel = "GRAY";
					else if (bps.length == 3) colorModel = "RGB";
			}
		} else {
			if (bps.length == 1) colorModel = "GRAY";
			else if (bps.length == 3) colorModel = "RGB";
		}
		if (bps != null && colorModel != null) colorMode = Integer.toString(bps[0]) + "b " + colorModel;
		else colorMode = "unknown";
		String source2 = null;
		// For photometric interpretation 32803, iccProfile becomes "yes", or the EXIF cfaPattern
		// string when one is present.
		if (exifDirectory[0].photometricInterpretation == 32803) {
			iccProfile = "yes";
			if (exifDirectory[0].exifDirectory != null && exifDirectory[0].exifDirectory.cfaPattern != null) iccProfile = exifDirectory[0].exifDirectory.cfaPattern;
		}
		else iccProfile = "no"; 
		model = null;
		// Fall back to the file header for values the EXIF directory does not provide
		HeaderSummary header = new HeaderSummary(file);
		model = header.model;
		if (header.frameCount != 0) frameCount = header.frameCount;
		// Whenever the EXIF sub-directory exists it wins even when its value is zero, so the
		// header is consulted only without it. A header value of -1 yields 0; exposure and
		// instrument below follow the same rule.
		if (exifDirectory[0].exifDirectory != null) {
			if (exifDirectory[0].exifDirectory.isoSpeed != 0) pixelSize = exifDirectory[0].exifDirectory.isoSpeed;
			else pixelSize = 0;
		} else if (header.pixelSize != -1) pixelSize = header.pixelSize;
		else pixelSize = 0;
		if ( exifDirectory[0].exifDirectory != null) {
			if (exifDirectory[0].exifDirectory.exposureTime != 0) exposure = exifDirectory[0].exifDirectory.exposureTime;
			else exposure = 0;
		} else if (header.exposure != -1) exposure = header.exposure;
		else exposure = 0;
		if (exifDirectory[0].exifDirectory != null) {
			if (exifDirectory[0].exifDirectory.dateTimeOriginal != null) instrument = exifDirectory[0].exifDirectory.dateTimeOriginal;
			else instrument = "N/A";
		}
		else {
		if (header.instrument != null) instrument = header.instrument;
		else instrument = "N/A";
		}
		header.dispose();
		String type = null;
		if (exifDirectory[0].model != null) type = exifDirectory[0].model.toUpperCase().trim();
		if (type != null) format = type;
		else format = "notAvailable";
		exifDirectory[0].exifDirectory = null;
		for (int index = 0; index < directoryCount; index++) exifDirectory[index] = null;
		exifDirectory = null;
		type = null;
	}
}
