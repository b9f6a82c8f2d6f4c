/*
 * Reads a raw file's header with RawConverter and copies bit depth, colour space, dimensions, ISO,
 * exposure time, CFA pattern and camera names into fields for the getters. Failures while opening
 * or reading the header become a returned message; identify and the getter steps run after that
 * try block.
 */
package com.dalrivio.frameDetails;

import com.dalrivio.rawConversion.RawConverter;

import java.io.File;
import java.io.IOException;

import javax.swing.JTextArea;

public class RawFrameDetails {
    private String bitInfo;
    private int[] dimensions;
    private String fileSize;
    private String cameraMake;
    private String cameraModel;
    private double exposure;
    private double gain;
    private String format;
    public RawFrameDetails() {

    }

    public String getFileSize() {
        return fileSize;
    }

    public String getBitInfo() {
        return bitInfo;
    }

    public int[] getDimensions() {
        return dimensions;
    }

    public double getExposure() {
        return exposure;
    }

    public double getGain() {
        return gain;
    }

    public String getCameraMake() {
        return cameraMake;
    }

    public String getCameraModel(){
        return cameraModel;
    }

    public String getFormat(){
        return format;
    }

    /**
     * Clears every reference field; exposure and gain keep their last values.
     */
    public void reset() {
        bitInfo = null;
        dimensions = null;
        format=null;
        cameraModel = null;
        cameraMake = null;
        fileSize = null;
    }

    /**
     * Returns [Boolean ok, JTextArea message]. [1] is set only on failure, when the file cannot be
     * opened or its header cannot be read; the metadata getters are not run then.
     */
    public Object[] loadDetails(File file) {
        Object results[] = new Object[2];
        // Whole mebibytes, rounded down, and set before opening, so it changes even when the read
        // fails.
        fileSize=Long.toString(file.length()/(1024*1024));
        RawConverter converter= new RawConverter();
        try {
            converter.open(file);
            converter.readHeader();
        } catch (IOException | RuntimeException e) {
            JTextArea error = new JTextArea();
            error.append("This raw file can't be read: " + e.getMessage() + System.lineSeparator());
            results[0] = false;
            results[1] = error;
            // A failure while closing is dropped, so the read error is the one the caller gets.
            try {
                converter.close();
            } catch (IOException ignored) {}
            return results;
        }
        // Runs only after a header has been read; the values below are taken from the converter
        // after it.
        converter.identify();
        bitInfo=Integer.toString(converter.getBitDepth())+"b "+converter.getColorSpace();
        dimensions=converter.getDimensions();
        // getIsoSpeed goes into exposure and getExposureTime into gain.
        exposure=converter.getIsoSpeed();
        gain=converter.getExposureTime();
        cameraMake="N/A";
        cameraModel=converter.getCfaPattern();
        format=converter.getCameraMake()+" "+converter.getCameraModel();
        try {
            converter.close();
        } catch (IOException e) {}
        // results[1] stays null on success.
        results[0] = true;
        return results;
    }
}
