/*
 * Reads a PNG's metadata directories with the metadata-extractor library and appends every tag to
 * report. It fills in image size, bit depth, colour type with a derived channel count, and capture
 * details taken from text chunks. Text chunks are matched by keywords anywhere in their
 * description, and each value is taken from two characters past the first colon. A file-modified
 * date serves as dateTaken only while nothing else has supplied one. Read failures are swallowed,
 * which leaves report null and the defaults in place.
 */
package com.dalrivio.headers;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.Tag;
import com.drew.metadata.png.PngDirectory;

import java.io.File;
import java.io.IOException;

public class PngMetadata {
    public String report;
    public int imageCount = 1;
    public double isoSpeed = 0.0;
    public double exposureTime = 0.0;
    /**
     * "N/A" also serves as the "no date yet" marker that gates the file-date fallback below, so
     * that check depends on this exact text.
     */
    public String dateTaken = "N/A";
    public String instrumentSource = "notAvailable";
    public String extraInfo = "no";
    public int imageWidth = 0;
    public int imageHeight = 0;
    public int bitDepth = 0;
    public int channelCount = 0;
    public String colorType = null;
    
    /**
     * Only the string fields are nulled and the numbers are kept; dateTaken then reads as null
     * rather than "N/A".
     */
    public void clear() {
        report = null;
        dateTaken = null;
        instrumentSource = null;
        extraInfo = null;
        colorType = null;
    }
    
    public PngMetadata(File img) {
        try {
            Metadata metadata = ImageMetadataReader.readMetadata(img);
            report = "PNG metadata" + System.lineSeparator();
            for (Directory directory : metadata.getDirectories()) {
                for (Tag tag : directory.getTags()) {
                    report += tag.toString() + System.lineSeparator();
                    if (tag.getTagName().equals("Image Width")) {
                        int tagType = tag.getTagType();
                        if (tagType == PngDirectory.TAG_IMAGE_WIDTH) {
                            try {
                                imageWidth = directory.getInt(tagType);
                            } catch (MetadataException e) {}
                       }
                    }
                    if (tag.getTagName().equals("Image Height")) {
                        int tagType = tag.getTagType();
                        if (tagType == PngDirectory.TAG_IMAGE_HEIGHT) {
                            try {
                                imageHeight = directory.getInt(tagType);
                            } catch (MetadataException e) {}
                       }
                    }
                    if (tag.getTagName().equals("Bits Per Sample")) {
                        int tagType = tag.getTagType();
                        if (tagType == PngDirectory.TAG_BITS_PER_SAMPLE) {
                            try {
                                bitDepth = directory.getInt(tagType);
                            } catch (MetadataException e) {}
                       }
                    }
                    if (tag.getTagName().equals("Color Type") && (tag.getTagType() == PngDirectory.TAG_COLOR_TYPE)) {
                        colorType = tag.getDescription();
                        // A description that names gray or grey counts as one channel, and every
                        // other colour type is counted as 3.
                        if (colorType.toLowerCase().contains("gray") || colorType.toLowerCase().contains("grey")) {
                            channelCount = 1;
                        } else {
                            channelCount = 3;
                        }
                    }
                    if (tag.getTagName().equals("Textual Data") && (tag.getTagType() == PngDirectory.TAG_TEXTUAL_DATA)) {
                        String textualChunk = tag.getDescription();
                        // The keyword tests run on the whole description, so one chunk can set
                        // several fields, and a word such as "source" matches wherever it appears
                        // in the chunk.
                        if  (textualChunk.toLowerCase().contains("time shot")) {
                            int pos = textualChunk.indexOf(":") + 2;
                            dateTaken = tag.getDescription().substring(pos);
                        } else if (textualChunk.toLowerCase().contains("creation time")) {
                            int pos = textualChunk.indexOf(":") + 2;
                            dateTaken = tag.getDescription().substring(pos);
                        }
                        if  (textualChunk.toLowerCase().contains("instrument") || textualChunk.toLowerCase().contains("source")) {
                            int pos = textualChunk.indexOf(":") + 2;
                            instrumentSource = tag.getDescription().substring(pos);
                        }
                        if  (textualChunk.toLowerCase().contains("iso") || textualChunk.toLowerCase().contains("gain")) {
                            int pos = textualChunk.indexOf(":") + 2;
                            try {
                                // A value that does not parse as a number leaves isoSpeed at its
                                // previous value.
                                isoSpeed = Double.valueOf(tag.getDescription().substring(pos));
                            } catch (NumberFormatException e) {}
                        }
                        if  (textualChunk.toLowerCase().contains("exposure")) {
                            // For "Exposure: 0.5" the colon is at index 8, so the value starts at
                            // index 10 and reads "0.5". Without any colon, indexOf gives -1 and
                            // the value starts at index 1.
                            int pos = textualChunk.indexOf(":") + 2;
                            try {
                                exposureTime = Double.valueOf(tag.getDescription().substring(pos));
                            } catch (NumberFormatException e) {}
                        }
                        textualChunk = null;
                    }
                    // Checked for each tag, so the file date is taken only until a date is found.
                    // A matching text chunk met later still overwrites it, because the text-chunk
                    // branch assigns without this check.
                    if (dateTaken.equals("N/A")) {
                        // tag 3 of the file metadata directory
                        if (tag.getTagName().equals("File Modified Date") && (tag.getTagType() == 3)) {
                            dateTaken = tag.getDescription();
                        }                       
                    }
                }
                directory = null;
            }
            metadata = null;
        } catch (ImageProcessingException p) {
        } catch (IOException e) {
        }  
    }
}
