/*
 * Turns a file and a reader label into one set of frame metadata held on this object.
 * loadFrameDetails picks a reader by exact match on the label, copies that reader's getters into
 * these fields, then resets the reader. After that it derives colorSpace from the bitInfo text
 * when the branch left it null. Callers must check element [0] of the returned array before
 * reading the getters. The fields persist across calls, so each load overwrites only the fields
 * its own branch assigns, and reset and resolveFrameType change the same state.
 */
package com.dalrivio.frameDetails;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.io.File;

import javax.swing.JTextArea;

/**
 * Collects frame metadata from the reader chosen by readerName and exposes it through getters. A
 * failed load returns early and leaves values from an earlier load in place.
 */
public class FrameDetailsLoader {
    /**
     * Each branch chooses which reader getter lands here, and the name need not match: the FITS
     * branch stores fr.getGain() in this field and fr.getExposureTime() in gain.
     */
    private double exposure;
    private double gain;
    private String cameraModel;
    private String cameraMake;
    private String bitInfo;
    private int[] dimensions;
    private String compressed;
    private String fileSize;
    private boolean hasAlpha;
    private boolean readable;
    private boolean interleaved;
    private String frameType;
    private String colorSpace;
    private String previewInfo;
    /**
     * Assigned only by the TIFF, JPEG and PNG branches, so it stays 0 until one of them runs and
     * otherwise keeps the last such value.
     */
    private int channelCount;

    /**
     * The GRAY and RGB markers are substrings searched for in bitInfo; the three filter constants
     * are the values the derivation step can give colorSpace.
     */
    public static final String colorSpaceGray= "GRAY";
    public static final String colorSpaceRGB= "RGB";
    public static final String colorSpacesRGB = "sRGB";
    public static final String colorSpaceUnknown = "unknown";
    public static final String sRGBProfileString = "sRGB";
    public static final String Adobe1998ProfileString = "Adobe RGB";
    public static final String monochromeFilter = "MONO";
    public static final String rgbFilter = "RGB";
    public static final String unknownFilter = "UNKNOWN";

    /**
     * Filled only by the FITS branch and nulled by reset.
     */
    private double[] blackLevels;
    private double[] whiteLevels;

    /**
     * Public and assigned only in the FITS branch, so after a non-FITS load it still holds the
     * previous FITS object name, or null before any.
     */
    public String headerText = null;

    /**
     * Until a load succeeds, numbers are 0, flags false and references null.
     */
    public FrameDetailsLoader() {

    }

    /**
     * Returns a two-element array. [0] is a Boolean success flag; on failure [1] is a JTextArea
     * with the message to show. On success [1] stays null and the values are read through the
     * getters. readerName must be non-null because equals is called on it.
     */
    public Object[] loadFrameDetails(File file, String readerName) {
        // Matching is exact and case-sensitive; this label and any unmatched one fall to the same
        // failure array.
        if (readerName.equals("unsupported image")) {
            Object data[] = new Object[2];
            JTextArea error = new JTextArea();
            error.append("This file type is unsupported or locked by another process");
            data[0] = false;
            data[1] = error;
            return data;
        } else if (readerName.equals("FITS image")) {
            FitsDetailsReader fr = new FitsDetailsReader();
            // The cast below assumes fr.load puts a Boolean at [0].
            Object results[] = fr.load(file);
            // Each reader is reset before its failure array is returned, so it holds no file data
            // after an early exit.
            if (!((Boolean)results[0]).booleanValue()) {
                fr.reset();
                return results;
            }
            exposure = fr.getGain();
            gain = fr.getExposureTime();
            cameraModel = fr.getDateObs();
            cameraMake = fr.getCamera();
            bitInfo = fr.getFormat();
            dimensions = fr.getDimensions();
            compressed = fr.getBayerPattern();
            fileSize = fr.getFileSizeMb();
            blackLevels = fr.getBackgrounds();
            whiteLevels = fr.getNoise();
            hasAlpha = fr.isCalibrationFrame();
            interleaved = fr.isStacked();
            // readable is assigned only in this branch, so isValid reports whatever the last FITS
            // load set, or false before any.
            readable = fr.isReductionMap();
            frameType = fr.getFrameType();
            // A non-null filter from the reader skips the colorSpace derivation below, so FITS
            // bitInfo needs no GRAY or RGB marker; a null filter sends it through that step like
            // the other formats.
            colorSpace = fr.getFilter();
            headerText = fr.getObjectName();
            fr.reset();
        }
        else if(readerName.equals("TIFF image")){
            FrameInfo tiffDetals=new FrameInfo();
            tiffDetals.load(file);
            // FrameInfo.load returns nothing, so success is read from isValid and this branch
            // builds its own message.
            if(!tiffDetals.isValid()){
                Object data[] = new Object[2];
                JTextArea error = new JTextArea();
                error.append("This TIFF file is unsupported or locked by another process."+System.lineSeparator()+System.lineSeparator()+"Please send it to support@software.example if loading keeps failing.");
                data[0] = false;
                data[1] = error;
                return data;
            }
            else{
                exposure=tiffDetals.getExposure();
                gain=tiffDetals.getExposure2();
                cameraModel=tiffDetals.getInstrument();
                cameraMake=tiffDetals.getFormat();
                bitInfo=tiffDetals.getColorMode();
                dimensions=tiffDetals.getFrameCount();
                compressed=tiffDetals.getIccProfile();
                fileSize=tiffDetals.getImageSize();
                // Besides JPEG and PNG, the TIFF path also sets channelCount and previewInfo,
                // taken from getPixelSize and getModel.
                channelCount=tiffDetals.getPixelSize();
                previewInfo=tiffDetals.getModel();
                hasAlpha=false;
                interleaved=false;
                // Every non-FITS branch nulls frameType, so resolveFrameType then returns
                // "frameTypeNotFound", and nulls colorSpace, so the derivation step always runs.
                frameType=null;
                colorSpace=null;
                tiffDetals.reset();
            }
        }
        else if (readerName.equals("Canon CR2 image")) {
            // The global switch sends CR2 files through LibRaw; otherwise the dedicated CR2 reader
            // is used. Both fill the same fields.
            if(AstroPixelProcessor.useLibRawForAllRaw){
                LibRawFrameDetails fr= new LibRawFrameDetails();
                Object results[] = fr.loadDetails(file);
                if (!((Boolean)results[0]).booleanValue()) {
                    fr.reset();
                    return results;
                }
                exposure = fr.getExposure();
                gain = fr.getGain();
                cameraModel = fr.getCameraMake();
                cameraMake =fr.getFormat();
                bitInfo = fr.getBitInfo();
                dimensions = fr.getDimensions();
                // With LibRaw, compressed receives the CFA pattern and cameraModel the reader's
                // "N/A", so a GRAY bitInfo is relabelled RGB below unless the pattern text is
                // exactly "no".
                compressed=fr.getCameraModel();
                fileSize = fr.getFileSize();
                hasAlpha = false;
                interleaved =false;
                frameType = null;
                colorSpace = null;
                // LibRawFrameDetails.reset only nulls its own fields, so the strings and array
                // already copied here stay intact.
                fr.reset();
            }
            else{
                Cr2FrameDetails fr = new Cr2FrameDetails();
                Object results[] = fr.loadDetails(file);
                if (!((Boolean)results[0]).booleanValue()) {
                    fr.reset();
                    return results;
                }
                exposure = fr.getExposure();
                gain = fr.getGain();
                cameraModel = fr.getCameraMake();
                cameraMake =fr.getFormat();
                bitInfo = fr.getBitInfo();
                dimensions = fr.getDimensions();
                compressed=fr.getCameraModel();
                fileSize = fr.getFileSize();
                hasAlpha = false;
                interleaved =false;
                frameType = null;
                colorSpace = null;
                fr.reset();
            }
        } else if (readerName.equals("Nikon NEF image")) {
            // The same switch as for CR2, with RawFrameDetails as the fallback reader.
            if(AstroPixelProcessor.useLibRawForAllRaw){
                LibRawFrameDetails fr= new LibRawFrameDetails();
                Object results[] = fr.loadDetails(file);
                if (!((Boolean)results[0]).booleanValue()) {
                    fr.reset();
                    return results;
                }
                exposure = fr.getExposure();
                gain = fr.getGain();
                cameraModel = fr.getCameraMake();
                cameraMake =fr.getFormat();
                bitInfo = fr.getBitInfo();
                dimensions = fr.getDimensions();
                compressed=fr.getCameraModel();
                fileSize = fr.getFileSize();
                hasAlpha = false;
                interleaved =false;
                frameType = null;
                colorSpace = null;
                fr.reset();
            }
            else{
                RawFrameDetails fr = new RawFrameDetails();
                // RawFrameDetails returns a failure array when opening or reading the header
                // throws, and then none of its getters below have been set.
                Object results[] = fr.loadDetails(file);
                if (!((Boolean)results[0]).booleanValue()) {
                    fr.reset();
                    return results;
                }
                exposure = fr.getExposure();
                gain = fr.getGain();
                cameraModel = fr.getCameraMake();
                cameraMake = fr.getFormat();
                bitInfo = fr.getBitInfo();
                dimensions = fr.getDimensions();
                compressed = fr.getCameraModel();
                fileSize = fr.getFileSize();
                hasAlpha = false;
                interleaved = false;
                frameType = null;
                colorSpace = null;
                fr.reset();
            }
        } else if (readerName.equals("Sony ARW image") || readerName.equals("Adobe DNG image") || readerName.equals("Canon CR3 image")|| readerName.equals("Pentax PEF image") || readerName.equals("Olympus ORF image") ||readerName.equals("Leica RWL image") || readerName.equals("Panasonic RW2 image") ||readerName.equals("Hasselblad FFF image") ||readerName.equals("Hasselblad 3FR image")||readerName.equals("RAW image")||readerName.equals("Fujifilm RAF image")||readerName.equals("KODAK DCR image")||readerName.equals("KODAK KDC image")) {
            LibRawFrameDetails fr = new LibRawFrameDetails();
            Object results[] = fr.loadDetails(file);
            if (!((Boolean)results[0]).booleanValue()) {
                fr.reset();
                return results;
            }
            exposure = fr.getExposure();
            gain = fr.getGain();
            cameraModel = fr.getCameraMake();
            cameraMake = fr.getFormat();
            bitInfo =fr.getBitInfo();
            dimensions = fr.getDimensions();
            compressed=fr.getCameraModel();
            fileSize = fr.getFileSize();
            hasAlpha = false;
            interleaved =false;
            frameType = null;
            colorSpace = null;
            fr.reset();
        } else if (readerName.equals("JPEG image")) {
            // The JPEG and PNG readers also fill channelCount and previewInfo, which the other
            // paths leave at their previous values.
            JpegFrameDetails fr= new JpegFrameDetails();
            // Control passes straight from loadDetails to the getters and on to the colorSpace
            // step.
            fr.loadDetails(file);
            exposure = fr.getExposure();
            gain = fr.getGain();
            cameraModel = fr.getCameraModel();
            cameraMake = fr.getCameraMake();
            bitInfo =fr.getBitInfo();
            dimensions = fr.getDimensions();
            compressed=fr.getCompressed();
            fileSize = fr.getFileSize();
            channelCount=fr.getChannelCount();
            previewInfo=fr.getFormat();
            hasAlpha = false;
            interleaved =false;
            frameType = null;
            colorSpace = null;
            fr.reset();
        }
        else if(readerName.equals("PNG image")){
            PngFrameDetails fr= new PngFrameDetails();
            fr.loadDetails(file);
            exposure = fr.getExposure();
            gain = fr.getGain();
            cameraModel = fr.getCameraModel();
            cameraMake = fr.getCameraMake();
            bitInfo =fr.getBitInfo();
            dimensions = fr.getDimensions();
            compressed=fr.getCompressed();
            fileSize = fr.getFileSize();
            channelCount=fr.getChannelCount();
            previewInfo=fr.getFormat();
            hasAlpha = false;
            interleaved =false;
            frameType = null;
            colorSpace = null;
            fr.reset();
        }
        else {
            // Reached by any label not listed above, e.g. "tiff image" in lower case.
            Object data[] = new Object[2];
            JTextArea error = new JTextArea();
            error.append("This file type is unsupported or locked by another process");
            data[0] = false;
            data[1] = error;
            return data;
        }

        // colorSpace is derived only when the reader left it null. bitInfo has the "<depth>b
        // <space>" form the readers build.
        if(colorSpace==null){
            // bitInfo must be non-null here or contains throws, and so must compressed when GRAY
            // is found.
            if (bitInfo.contains(colorSpaceGray)) {
                // GRAY with compressed not equal to "no" is relabelled, keeping the text before
                // the word: "16b GRAY" becomes "16b RGB".
                if (compressed.equals("no")) {
                    colorSpace = monochromeFilter;
                } else {
                    colorSpace = rgbFilter;
                    // Only the text before the first GRAY is kept, so "16b GRAYX" also becomes
                    // "16b RGB".
                    bitInfo=bitInfo.substring(0, bitInfo.indexOf(colorSpaceGray))+colorSpaceRGB;
                }
            } else if (bitInfo.contains(colorSpacesRGB)| bitInfo.contains(sRGBProfileString)| bitInfo.contains(Adobe1998ProfileString)|bitInfo.contains(colorSpaceRGB)) {
                colorSpace = rgbFilter;
            } else {
                // Reached when bitInfo has neither GRAY nor any RGB marker, e.g. "8b unknown".
                colorSpace = unknownFilter;
            }
        }
        Object results[] = new Object[2];
        results[0] = true;
        return results;
    }


    public String getFileSize(){
        return fileSize;
    }

    public String getBitInfo(){
        return bitInfo;
    }

    /**
     * Returns the stored array itself, so a caller's writes to it show in this object.
     */
    public int[] getDimensions(){
        return dimensions;
    }

    public double getExposure(){
        return exposure;
    }
    /**
     * Set only by the TIFF, JPEG and PNG branches.
     */
    public String getPreviewInfo(){return previewInfo;}

    public int getChannelCount(){return channelCount;}
    public double getGain(){
        return gain;
    }

    public String getCameraModel(){
        return cameraModel;
    }

    public String getCompressed(){
        // Any case of yes is stored back as "yes": "YES" becomes "yes", while "no" passes
        // unchanged; a null compressed, as after reset, throws here.
        if(compressed.toLowerCase().equals("yes")){
            compressed="yes";
        }
        return compressed;
    }

    public String getCameraMake(){
        return cameraMake;
    }

    /**
     * Autoboxes the primitive field, so the result is never null.
     */
    public Boolean getHasAlpha(){
        return hasAlpha;
    }

    public boolean isValid(){
        return readable;
    }

    public Boolean getInterleaved(){
        return interleaved;
    }

    public String getColorSpace(){
        return colorSpace;
    }

    /**
     * Maps frameType through the one frame-type array, where a keyword and its name are the same
     * string (the savers write these values), so a match keeps the value. A null frameType becomes
     * "frameTypeNotFound".
     */
    public String resolveFrameType() {
        if(frameType!=null) {
            // The loop keeps scanning after a match, and the value stored on a match equals the
            // one compared, so a known keyword comes back unchanged.
            for (int i = 0; i < AstroPixelProcessor.frameTypes.length; i++) {
                if (frameType.equals(AstroPixelProcessor.frameTypes[i])) {
                    frameType = AstroPixelProcessor.frameTypes[i];
                }
            }
        }
        else{
            // The fallback is written into the field, so later calls return it too until the next
            // load sets frameType again.
            frameType="frameTypeNotFound";
        }

        return frameType;
    }

    public String getHeaderText(){
        return headerText;
    }

    /**
     * Clears only the object fields. Numbers, flags, colorSpace, frameType, previewInfo and
     * headerText keep their last values.
     */
    public void reset() {
        // Every successful branch reassigns these strings and dimensions, but blackLevels and
        // whiteLevels are set only by FITS, so a reset followed by a non-FITS load leaves those
        // two null.
        cameraModel = null;
        cameraMake = null;
        bitInfo = null;
        dimensions = null;
        compressed = null;
        fileSize = null;
        blackLevels = null;
        whiteLevels = null;
    }
}
