/*
 * Reads a PNG file through PngMetadata and stores display strings and numbers in fields that the
 * getters return. loadDetails sets the fields in one pass, so the getters give null or defaults
 * until it has run. Metadata values of zero or null count as absent and keep the defaults set at
 * the start of loadDetails.
 */
package com.dalrivio.frameDetails;

import java.io.File;

public class PngFrameDetails {
    private String bitInfo;
    private int[] dimensions;
    private String fileSize;
    private String compressed;
    private String cameraMake;
    private double exposure = 0;
    private double gain=0;
    private String cameraModel;
    private String format;
    private int channelCount = 1;
    public PngFrameDetails() {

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

    public String getCompressed() {
        return compressed;
    }

    public String getFormat() {
        return format;
    }
    public int getChannelCount(){return channelCount;}

    public String getCameraMake() {
        return cameraMake;
    }

    public double getExposure() {
        return exposure;
    }

    public double getGain() {
        return gain;
    }

    public String getCameraModel() {
        return cameraModel;
    }

    /**
     * Clears the reference fields except format; exposure, gain and channelCount keep their last
     * values.
     */
    public void reset() {
        bitInfo = null;
        dimensions = null;
        fileSize = null;
        cameraMake = null;
        compressed = null;
        cameraModel = null;
    }

    public void loadDetails(File file) {
        // Whole mebibytes, rounded down by integer division: a 2,000,000-byte file gives "1", and
        // a file under 1,048,576 bytes gives "0".
        fileSize=Long.toString(file.length()/(1024*1024));
        exposure=0;
        gain=0;
        compressed="no";
        cameraModel="N/A";
        cameraMake="notAvailable";
        com.dalrivio.headers.PngMetadata m=new com.dalrivio.headers.PngMetadata(file);
        format=m.report;
        if(m.imageCount!=0){
            channelCount=m.imageCount;
        }
        if(m.isoSpeed!=0){
            exposure=m.isoSpeed;
        }
        if(m.exposureTime!=0){
            gain=m.exposureTime;
        }
        if(m.dateTaken!=null){
            cameraModel=m.dateTaken;
        }
        if (m.instrumentSource!=null){
            cameraMake=m.instrumentSource;
        }
        if(m.extraInfo!=null) {
            compressed = m.extraInfo;
        }
        // This local hides the field, so getChannelCount keeps the imageCount value copied above,
        // while the colour space below follows m.channelCount.
        int channelCount=0;
        if (m.channelCount!=0){
            channelCount=m.channelCount;
        }
        String colorSpace=null;
        if(m.colorType!=null){
            colorSpace=m.colorType;
        }
        int bitDepth=0;
        if(m.bitDepth!=0){
            bitDepth=m.bitDepth;
        }
        // A single channel always gives gray; three keep colorType or fall back to RGB; any other
        // count, including 0 when the channel count is missing, gives unknown.
        if (channelCount == 1) {
            colorSpace = FrameDetailsLoader.colorSpaceGray;
        }
        else if (channelCount == 3) {
            if(colorSpace==null) {
                colorSpace = FrameDetailsLoader.colorSpaceRGB;
            }
        }
        else{
            colorSpace = FrameDetailsLoader.colorSpaceUnknown;
        }
        // Example: bit depth 16 with one channel gives "16b " followed by
        // FrameDetailsLoader.colorSpaceGray.
        bitInfo=bitDepth+"b "+colorSpace;

        // Width at index 0 and height at index 1; either stays 0 when the metadata lacks it.
        dimensions=new int[2];
        dimensions[0]=0;
        dimensions[1]=0;
        if(m.imageWidth!=0){
            dimensions[0]=m.imageWidth;
        }
        if(m.imageHeight!=0){
            dimensions[1]=m.imageHeight;
        }
        // Called only after all values have been read from m.
        m.clear();
    }
}
