package com.dalrivio.headers;

import java.io.File;
import java.io.IOException;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifImageDirectory;
import com.drew.metadata.exif.ExifSubIFDDirectory;

/**
 * The values FrameInfo takes from a TIFF file's header when the file has no EXIF directory of its
 * own: camera model, number of images, ISO (pixelSize), exposure time and date (instrument).
 * -1 and null stand for a value the file does not hold.
 */
public class HeaderSummary {

	public String model;
	public int frameCount;
	public double pixelSize = -1;
	public double exposure = -1;
	public String instrument;

	public HeaderSummary(File file) {
		try {
			Metadata metadata = ImageMetadataReader.readMetadata(file);
			ExifIFD0Directory ifd0 = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
			if (ifd0 != null) {
				frameCount = 1 + metadata.getDirectoriesOfType(ExifImageDirectory.class).size();
				model = ifd0.getString(ExifIFD0Directory.TAG_MODEL);
				instrument = ifd0.getString(ExifIFD0Directory.TAG_DATETIME);
			}
			ExifSubIFDDirectory exif = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
			if (exif != null) {
				if (exif.containsTag(ExifSubIFDDirectory.TAG_ISO_EQUIVALENT)) pixelSize = exif.getDouble(ExifSubIFDDirectory.TAG_ISO_EQUIVALENT);
				if (exif.containsTag(ExifSubIFDDirectory.TAG_EXPOSURE_TIME)) exposure = exif.getDouble(ExifSubIFDDirectory.TAG_EXPOSURE_TIME);
				if (exif.containsTag(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL)) instrument = exif.getString(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL);
			}
		} catch (ImageProcessingException | IOException | com.drew.metadata.MetadataException e) {
			// An unreadable header leaves every value unset.
		}
	}

	/** Drops the values read. */
	public void dispose() {
		model = null;
		instrument = null;
	}
}
