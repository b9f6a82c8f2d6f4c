package com.dalrivio.frameDetails;

import com.dalrivio.rawConversion.RawConverter;

import java.io.File;
import java.io.IOException;

/**
 * Reads raw frame details through RawConverter into the fields FrameDetailsLoader copies.
 */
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

    public void reset() {
        bitInfo = null;
        dimensions = null;
        format=null;
        cameraModel = null;
        cameraMake = null;
        fileSize = null;
    }

    /**
     * Returns nothing, so callers get no failure signal. The metadata getters run after load and
     * decode whatever those threw.
     */
    public void loadDetails(File file) {
        // Whole mebibytes, rounded down, the same as the other readers.
        fileSize=Long.toString(file.length()/(1024*1024));
        RawConverter converter= new RawConverter();
        try {
            converter.open(file);
        } catch (IOException e) {}
        try {
            converter.readHeader();
        } catch (IOException e) {}
        converter.identify();
        // Builds the "<depth>b <space>" form that FrameDetailsLoader scans for GRAY and RGB.
        bitInfo=Integer.toString(converter.getBitDepth())+"b "+converter.getColorSpace();
        dimensions=converter.getDimensions();
        exposure=converter.getIsoSpeed();
        gain=converter.getExposureTime();
        cameraMake="N/A";
        cameraModel=converter.getCfaPattern();
        format=converter.getCameraMake()+" "+converter.getCameraModel();
        try {
            converter.close();
        } catch (IOException e) {}

    }
}
