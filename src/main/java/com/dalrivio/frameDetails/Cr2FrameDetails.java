/*
 * Opens a CR2 file with CanonCr2Reader and reads its metadata, active area, precision and pattern
 * into fields. It returns a success flag, or a text area holding the error. The getters then read
 * those fields, and reset clears the text and array ones.
 */
package com.dalrivio.frameDetails;

import com.dalrivio.rawConversion.CanonCr2Reader;

import java.io.File;
import java.io.IOException;

import javax.swing.JTextArea;

/**
 * Reads Canon CR2 frame details through CanonCr2Reader, without LibRaw, into the fields
 * FrameDetailsLoader copies. Getter names follow LibRawFrameDetails: getCameraMake gives the
 * date, getFormat the camera and getCameraModel the CFA pattern.
 */
public class Cr2FrameDetails {
    private String bitInfo;
    private int[] dimensions;
    private String fileSize;
    private String cameraMake;
    private String cameraModel;
    private double exposure;
    private double gain;
    private String format;

    public String getFileSize() { return fileSize; }

    public String getBitInfo() { return bitInfo; }

    public int[] getDimensions() { return dimensions; }

    public double getExposure() { return exposure; }

    public double getGain() { return gain; }

    public String getCameraMake() { return cameraMake; }

    public String getCameraModel() { return cameraModel; }

    public String getFormat() { return format; }

    public void reset() {
        bitInfo = null;
        dimensions = null;
        format = null;
        cameraModel = null;
        cameraMake = null;
        fileSize = null;
    }

    /**
     * Returns [Boolean ok, JTextArea message]. [1] is set only on failure.
     */
    public Object[] loadDetails(File file) {
        Object results[] = new Object[2];
        // The size is in whole megabytes, rounded down: a 5,000,000 byte file gives "4".
        fileSize = Long.toString(file.length() / (1024 * 1024));
        CanonCr2Reader reader = new CanonCr2Reader();
        try {
            // The reader is opened, described and has its metadata loaded before any value is read
            // from it.
            reader.open(file);
            reader.getDescription();
            reader.loadMetadata();
            int[] area = reader.getActiveArea();
            // Elements 2 and 3 of the active area become the stored dimensions.
            dimensions = new int[] {area[2], area[3]};
            int precision = reader.readPrecision();
            // A precision of 0 is shown as 16 bits; 14 gives "14b " followed by
            // FrameDetailsLoader.colorSpaceGray.
            bitInfo = Integer.toString(precision == 0 ? 16 : precision) + "b " + FrameDetailsLoader.colorSpaceGray;
            exposure = reader.getIso();
            gain = reader.getExposureTime();
            cameraMake = "N/A";
            format = reader.getCameraModel();
            cameraModel = reader.detectPattern();
            reader.release();
        } catch (IOException | RuntimeException e) {
            JTextArea error = new JTextArea();
            error.append("This Canon CR2 file can't be read: " + e.getMessage() + System.lineSeparator());
            results[0] = false;
            results[1] = error;
            try {
                if (reader.file != null) reader.release();
            } catch (IOException ignored) {
            }
            return results;
        }
        results[0] = true;
        return results;
    }
}
