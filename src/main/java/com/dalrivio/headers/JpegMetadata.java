/*
 * Reads every metadata directory that the metadata-extractor library finds in a file, appends each
 * tag to a text report, and copies selected values into public fields. The constructor walks the
 * directories in order, and the scalar lookups run against every directory, so a value found in a
 * later directory replaces one from an earlier directory. Read failures are swallowed, which
 * leaves report null and every field at its default. Two private strings collect colour-space
 * evidence from ICC and EXIF tags and are merged into colorSpace after the walk. clear() is meant
 * to be called after construction and drops the string fields.
 */
package com.dalrivio.headers;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.lang.Rational;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.Tag;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.icc.IccDirectory;
import com.drew.metadata.jpeg.JpegDirectory;

import java.io.File;
import java.io.IOException;

public class JpegMetadata {
    public String report;
    public int orientation = 1;
    public double isoSpeed = 0.0;
    public double exposureTime = 0.0;
    /**
     * The defaults "N/A", "notAvailable" and "no" remain when no directory supplies the value, so
     * callers can compare against them.
     */
    public String dateTaken = "N/A";
    public String cameraModel = "notAvailable";
    public String isRaw = "no";
    public int imageWidth = 0;
    public int imageHeight = 0;
    public int dataPrecision = 0;
    public int componentCount = 0;
    /**
     * Set from an ICC "Color space" tag and combined with rgbSpaceName after the walk; it is not
     * exposed on its own.
     */
    private String colorSpaceTag = null;
    private String rgbSpaceName = null;
    public String colorSpace = null;
    
    /**
     * Only the string fields are nulled; numeric fields and colorSpace are kept. After this call,
     * dateTaken, cameraModel and isRaw read as null rather than as their defaults.
     */
    public void clear() {
        report = null;
        dateTaken = null;
        cameraModel = null;
        isRaw = null;
        colorSpaceTag = null;
        rgbSpaceName = null;
    }
    
    public JpegMetadata(File img) {
        try {
            Metadata metadata = ImageMetadataReader.readMetadata(img);
            // This is assigned only after readMetadata returns, so a file that cannot be read
            // leaves report null.
            report = "JPEG metadata" + System.lineSeparator();
            for (Directory directory : metadata.getDirectories()) {
                try {
                    // The tag constants are plain numbers, so this lookup succeeds in any
                    // directory that holds that numeric ID, not only the EXIF one. A missing or
                    // non-numeric value throws, and the previous value is kept.
                    isoSpeed = directory.getInt(ExifSubIFDDirectory.TAG_ISO_EQUIVALENT);
                } catch (MetadataException ex) {}
                Rational exposureTimeRational = directory.getRational(ExifSubIFDDirectory.TAG_EXPOSURE_TIME);
                if (exposureTimeRational != null) {
                    exposureTime = exposureTimeRational.doubleValue();
                }
                String tempDateTaken = directory.getString(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL);
                if (tempDateTaken != null) {
                    dateTaken = tempDateTaken;
                }
                String tempCameraModel = directory.getString(ExifIFD0Directory.TAG_MODEL);
                if (tempCameraModel != null) {
                    cameraModel = tempCameraModel;
                }
                try {
                    // 32803 is the CFA (colour filter array) photometric interpretation
                    if (directory.getInt(ExifIFD0Directory.TAG_PHOTOMETRIC_INTERPRETATION) == 32803) {
                        isRaw = "yes";
                    }
                } catch (MetadataException ex) {}   
                try {
                    orientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
                } catch (MetadataException ex) {}        
                for (Tag tag : directory.getTags()) {
                    report += tag.toString() + System.lineSeparator();
                    // Both the display name and the numeric type must match, which stops a
                    // same-named tag in an unrelated directory from overwriting the JPEG frame
                    // values.
                    if (tag.getTagName().equals("Data Precision")) {
                        int tagType = tag.getTagType();
                        if (tagType == JpegDirectory.TAG_DATA_PRECISION) {
                            try {
                                dataPrecision = directory.getInt(tagType);
                            } catch (MetadataException e) {}
                       }
                    }
                    if (tag.getTagName().equals("Image Width")) {
                        int tagType = tag.getTagType();
                        if (tagType == JpegDirectory.TAG_IMAGE_WIDTH) {
                            try {
                                imageWidth = directory.getInt(tagType);
                            } catch (MetadataException e) {}
                       }
                    }
                    if (tag.getTagName().equals("Image Height")) {
                        int tagType = tag.getTagType();
                        if (tagType == JpegDirectory.TAG_IMAGE_HEIGHT) {
                            try {
                                imageHeight = directory.getInt(tagType);
                            } catch (MetadataException e) {}
                       }
                    }
                    if (tag.getTagName().equals("Number of Components")) {
                        int tagType = tag.getTagType();
                        if (tagType == JpegDirectory.TAG_NUMBER_OF_COMPONENTS) {
                            try {
                                componentCount = directory.getInt(tagType);
                            } catch (MetadataException e) {}
                       }
                    }
                    if (tag.getTagName().equals("Color space")) {
                        int tagType = tag.getTagType();
                        if (tagType == IccDirectory.TAG_COLOR_SPACE) {
                            colorSpaceTag = directory.getString(tagType);
                        }
                    }
                    if (tag.getTagName().equals("Color Space")) {
                        int tagType = tag.getTagType();
                        if (tagType == ExifSubIFDDirectory.TAG_COLOR_SPACE) {
                            // -1 marks a read failure, and it falls into the generic branch with
                            // every value other than 1. For example, 1 gives "sRGB", while 65535
                            // or an unreadable tag gives "RGB".
                            int rgb = -1;
                            try {
                                rgb = directory.getInt(tagType);
                            } catch (MetadataException e) {}
                            if (rgb == 1) {
                                rgbSpaceName = "sRGB";
                            } else {
                                rgbSpaceName = "RGB";
                            }
                       }
                    }
                }
                metadata = null;
                directory = null;
            }
            metadata = null;
        } catch (ImageProcessingException p) {
        } catch (IOException e) {
        }
        // The EXIF-derived name wins whenever it exists, and the ICC text is used only when it
        // stands alone. ICC text plus an EXIF value of 1 gives "sRGB", the ICC tag alone gives its
        // own text, and neither gives null.
        if ((colorSpaceTag != null) && (rgbSpaceName != null)) {
            colorSpace = rgbSpaceName;
        } else if ((colorSpaceTag != null) && (rgbSpaceName == null)) {
            colorSpace = colorSpaceTag;
        } else if ((colorSpaceTag == null) && (rgbSpaceName != null)) {
            colorSpace = rgbSpaceName;
        } else {
            colorSpace = null;
        }
    }
}
