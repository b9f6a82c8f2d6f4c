/*
 * Reads a JPEG header through JpegMetadata and stores display strings and numbers in fields that
 * the getters return. loadDetails sets the fields in one pass, so the getters give null or
 * defaults until it has run. Header values of zero or null count as absent and keep the defaults
 * set at the top of loadDetails.
 */
package com.dalrivio.frameDetails;

import java.io.File;

public class JpegFrameDetails {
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
    public JpegFrameDetails() {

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
        // Integer division gives whole mebibytes rounded down: 3,500,000 bytes gives "3", and
        // anything under 1,048,576 bytes gives "0".
        fileSize=Long.toString(file.length()/(1024*1024));
        exposure=0;
        gain=0;
        compressed="no";
        cameraModel="N/A";
        cameraMake="notAvailable";
        com.dalrivio.headers.JpegMetadata m=new com.dalrivio.headers.JpegMetadata(file);
        format=m.report;
        if(m.orientation!=0){
            channelCount=m.orientation;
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
        if (m.cameraModel!=null){
            cameraMake=m.cameraModel;
        }
        if(m.isRaw!=null) {
            compressed = m.isRaw;
        }
        // This local hides the field, so getChannelCount keeps the orientation value copied above,
        // while the colour space below is chosen from componentCount.
        int channelCount=0;
        if (m.componentCount!=0){
            channelCount=m.componentCount;
        }
        String colorSpace=null;
        if(m.colorSpace!=null){
            colorSpace=m.colorSpace;
        }
        int bitDepth=0;
        if(m.dataPrecision!=0){
            bitDepth=m.dataPrecision;
        }
        // One component forces gray over any header value; three keep the header's colour space or
        // fall back to RGB; any other count, including 0 when componentCount is absent, gives
        // unknown.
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
        // Example: precision 8, three components and no header colour space give "8b " followed by
        // FrameDetailsLoader.colorSpaceRGB.
        bitInfo=bitDepth+"b "+colorSpace;

        // Always two elements, width then height; a side the header does not give stays 0.
        dimensions=new int[2];
        dimensions[0]=0;
        dimensions[1]=0;
        if(m.imageWidth!=0){
            dimensions[0]=m.imageWidth;
        }
        if(m.imageHeight!=0){
            dimensions[1]=m.imageHeight;
        }
        // Called last, after every value has been copied out of m.
        m.clear();
    }
}
