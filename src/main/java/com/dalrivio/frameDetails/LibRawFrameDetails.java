/*
 * Opens a camera raw file with LibRawConverter and copies bit depth, colour space, dimensions and
 * camera fields into this object for the getters. loadDetails returns an Object[2] whose [0] is a
 * Boolean and whose [1] holds a JTextArea message only on failure. Each return path calls finish
 * and then close on the converter first.
 */
package com.dalrivio.frameDetails;

import com.dalrivio.rawConversion.LibRawConverter;

import java.io.File;
import java.io.IOException;

import javax.swing.JTextArea;

public class LibRawFrameDetails {
    private String bitInfo;
    private int[] dimensions;
    private String fileSize;
    private String cameraMake;
    private String cameraModel;
    private double exposure;
    private double gain;
    private String format;
    public LibRawFrameDetails() {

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
     * Also clears format; exposure and gain keep their last values.
     */
    public void reset() {
        bitInfo = null;
        dimensions = null;
        fileSize = null;
        format=null;
        cameraModel = null;
        cameraMake = null;
    }

    public Object[] loadDetails(File file) {
        Object results[] = new Object[2];
        // Set before the file is opened, so it changes even when loading fails; integer division
        // gives whole mebibytes, rounded down.
        fileSize=Long.toString(file.length()/(1024*1024));
        LibRawConverter converter= new LibRawConverter();
        converter.load(file);
        converter.unpack();
        // prepare and the metadata getters run only when getStatus reports 0 after unpack; any
        // other code goes to the error branch.
        int code=converter.getStatus();
        if(code==0) {
            converter.prepare();
            // bitInfo is stored before dimensions are read, so if getDimensions throws, bitInfo
            // already holds this file's value while dimensions keeps the previous one.
            bitInfo=Integer.toString(converter.getBitDepth())+"b "+converter.getColorSpace();
            try {
                dimensions = converter.getDimensions();
            } catch (IOException e1) {
                JTextArea error = new JTextArea();
                error.append("Camera RAW / LibRaw 0.22.1 can't open/read this file..." + System.lineSeparator());
                error.append("Please check the file, it could be corrupted..." + System.lineSeparator());
                results[0] = false;
                results[1] = error;
                converter.finish();
                converter.close();
                return results;
            }
            // FrameDetailsLoader reads these under its own names: getExposure is the ISO,
            // getGain the exposure time, getCameraMake the date, getFormat the camera and
            // getCameraModel the CFA pattern.
            exposure=converter.getGain();
            gain=converter.getExposure();
            cameraMake="N/A";
            cameraModel=converter.getCfaPattern();
            format=converter.getCameraMake()+" "+converter.getCameraModel();
            converter.finish();
            converter.close();
            // results[1] stays null on success.
            results[0]= true;
            return results;
        }
        else{
            // The nonzero status code is passed on to build the message; fileSize is the only
            // field this branch has changed.
            JTextArea error=com.dalrivio.exceptionHandlers.LibRawErrorReporter.buildReadErrorArea(file,code,true);
            converter.finish();
            converter.close();
            results[0] = false;
            results[1] = error;
            return results;
        }
    }
}
