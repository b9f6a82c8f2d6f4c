/*
 * Parses one directory of tags from a TIFF-style stream, doing all the work inside the
 * constructor. It seeks to base plus offset and reads the tag count. For each twelve-byte entry it
 * reads the marker, type and count, follows the stored offset when the value is wider than four
 * bytes, and decodes the value according to the marker. Recognised tags fill the public fields,
 * and each processed tag adds a line to report. SubIFD, GPS and Exif tags build nested
 * TiffDirectory, GpsIfd and ExifIfd objects on the same stream, so the stream is left somewhere
 * other than where it started.
 */
package com.dalrivio.headers;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.io.SeekableInputStream;
import com.dalrivio.io.TiffHeaders;

import java.io.IOException;

/**
 * Captures tag structure and verbose data of a directory of tags residing in a TIFF, CR2, NEF, or
 * other TIFF container.
 */
public final class TiffDirectory {

    /** Bit mask for handling unsigned shorts. */
    private static final int SHORT_MASK = 0xffff;
    
    //number of bytes required to store each type of value in TIFF file
    private static final int[] BYTES_PER_FORMAT = { 1, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8, 4 };
    
    //subdirectory if any
    public int subIfdCount = 0;
    /**
     * Set only by tag 0x14a, with one directory per stored offset, so its length equals
     * subIfdCount; it stays null when the tag is absent.
     */
    public TiffDirectory[] subDirectories;
    
    //image specs
    public int imageWidth;
    /**
     * Like imageWidth, this stays 0 when its tag is missing from the directory.
     */
    public int imageLength;
    
    /**
     * Filled by the DefaultCropSize tag; for a rational type, each value is numerator divided by
     * denominator in integer arithmetic, so 11/2 gives 5.
     */
    public int defaultCropWidth;
    public int defaultCropHeight;
    /**
     * Filled by the DefaultCropOrigin tag, using the same short, int or truncated-rational rules
     * as the crop size.
     */
    public int defaultCropOriginX;
    public int defaultCropOriginY;
    
    /**
     * Holds one entry per value in the BitsPerSample tag, so a three-channel file gives three
     * entries.
     */
    public int[] bitsPerSample;
    
    /**
     * Stays null unless tag 0x8769 holds a non-negative offset.
     */
    public ExifIfd exifDirectory;
    /**
     * Stays null when there is no GPS tag, or when building it throws IndexOutOfBoundsException,
     * which is caught and dropped.
     */
    public GpsIfd gpsDirectory;
    
    //identity
    public String model;
    
    //data location
    public int stripOffset;
    /**
     * Like stripOffset, only one value is read, even if the tag lists several strips.
     */
    public int stripByteCount;
    
    /**
     * Begins with a summary line and gains one line per tag, joined by the platform line
     * separator; nested directories keep their own reports and are not merged in here.
     */
    public String report;
    
    /**
     * One integer per value of tag 0xc640, each read with the width that the tag type gives.
     */
    public int[] cr2Slices;
    
    /**
     * Defaults to 1 so a directory without an Orientation tag reads as horizontal (normal).
     */
    public int orientation = 1;
    
    public int photometricInterpretation; //0x8023 is color filter array

    public int compression;
    
    /**
     * One byte per pattern cell, in the order stored in the file.
     */
    public byte[] cfaPattern;
    
    public int newSubfileType;

    /**
     * Nine entries, each the numerator divided by the denominator of one rational, computed in
     * floating point.
     */
    public float[] colorMatrix1;
    public float[] colorMatrix2;
    /**
     * Each stored entry is the reciprocal of a rational ratio.
     */
    public double[] asShotNeutral;
    
    /**
     * Stays 0 when the WhiteLevel text can't be parsed as a short.
     */
    public int whiteLevel;
    
    private String cameraMake; //only kept to pass the camera make to the Exif directory

    /**
     * Public copy of the Make string; unlike cameraMake, it is not cleared at the end of the
     * constructor.
     */
    public String make;

    /**
     * Every offset read from the file, including this directory's own offset, value offsets and
     * nested offsets, is added to base before seeking. The count argument is a zero-based index
     * that appears in report as count + 1, and type is the label used in the report lines.
     */
    public TiffDirectory(SeekableInputStream ssis, short tiffByteOrder, int base, int offset, int count, String type) throws IOException {
        
        //make sure we are where we think we are
        ssis.seek(offset + base);
        
        //read the count in directory
        int tagCount = TiffHeaders.readShort(ssis, tiffByteOrder);
        // For example, type "subIFD", count 0 and 5 tags give "subIFD 1 contains 5 tags".
        report = type + " " + (count + 1) + " contains " + tagCount + " tags";
        
        int tagMarker;
        short tagType;
        int valueCount;
        String tagValue;
        String tagName;
        
        // The post-decrement runs the body exactly tagCount times; a count read as negative skips
        // the loop entirely.
        while (tagCount-- > 0) {
            
            // Without the mask a marker with its top bit set would sign-extend: 0x8769 read as a
            // short is -30871, and masking restores 34665 so it matches its case.
            tagMarker = TiffHeaders.readShort(ssis, tiffByteOrder) & SHORT_MASK; //take the bits as is and don't let sign extend
            tagType = TiffHeaders.readShort(ssis, tiffByteOrder);
            valueCount = TiffHeaders.readInt(ssis, tiffByteOrder);
            
            //store this location for returning to continue processing tags when data has been read
            int positionAfterTag = (int) (ssis.getStreamPosition() + 4); //skip a 4 byte long for offset or store direct value
            
            //guard against a dodgy tag value that will lead to large array creation
            if (tagType < 0 || valueCount < 0) break;
            
            int bytes;
            
            // Types 14 and above fall back to one byte per value when deciding whether the value
            // fits inline.
            if (tagType < 14) {
                bytes = BYTES_PER_FORMAT[tagType];
            }
            else {
                bytes = BYTES_PER_FORMAT[0];
            }
            
            //if the value data is more than 4 bytes go look for the data starting at value entered in tag (tag not used as direct data)
            if ((valueCount * bytes) > 4) {
                ssis.seek(TiffHeaders.readInt(ssis, tiffByteOrder) + base);
            }
           
           // Each case reads from the current position, which is either the inline value field or
           // the offset target chosen above.
           switch (tagMarker) {
               case 0x100:
                   tagName = "ImageWidth";
                   // readValue picks the read width from tagType, and the result is both stored in
                   // the field and turned into report text.
                   tagValue = Integer.toString(imageWidth = TiffHeaders.readValue(tagType, ssis, tiffByteOrder));
                   break;
               
               case 0x101:
                   tagName = "ImageLength";
                   tagValue = Integer.toString(imageLength = TiffHeaders.readValue(tagType, ssis, tiffByteOrder));
                   break;
               
               case 0x102:
                   tagName = "BitsPerSample";
                   // The report text is bracketed only for more than one value: three values of 16
                   // give "[16,16,16]", and one value gives plain "16".
                   bitsPerSample = new int[valueCount];
                   tagValue = "";
                   if (valueCount == 1) {
                       bitsPerSample[0] = TiffHeaders.readValue(tagType, ssis, tiffByteOrder);
                       tagValue = Integer.toString(bitsPerSample[0]);
                   }
                   else if (valueCount > 1) {
                       for (int j=0; j<valueCount; j++) {
                           bitsPerSample[j] = TiffHeaders.readValue(tagType, ssis, tiffByteOrder);
                           if (j == 0) {
                               tagValue = "[" + Integer.toString(bitsPerSample[j]) + ",";
                           }
                           else if (j == valueCount - 1) {
                               tagValue += Integer.toString(bitsPerSample[j]) + "]";
                           }
                           else {
                               tagValue += Integer.toString(bitsPerSample[j]) + ",";
                           }
                       }
                   }
                   break;
           
               case 0x103:
                   tagName = "compression";
                   tagValue = Integer.toString(compression = TiffHeaders.readValue(tagType, ssis, tiffByteOrder));
                   break;
               
               case 0x106:
                   tagName = "PhotometricInterpretation";
                   
                   // The value is stored as-is; only the text shown in the report changes for
                   // 0x8023.
                   photometricInterpretation = TiffHeaders.readValue(tagType, ssis, tiffByteOrder);
                   
                   if (photometricInterpretation == 0x8023) {
                       tagValue = "Color Filter Array";
                   }
                   else {
                       tagValue = Integer.toString(photometricInterpretation);
                   }
                   break;
                   
               case 0x10E:
                   tagName = "ImageDescription";
                   tagValue = TiffHeaders.readString(tagType, valueCount, ssis, tiffByteOrder);
                   break;
               
               case 0x10F:
                   tagName = "Make";
                   // cameraMake is kept so that an Exif tag later in the same directory can hand
                   // the make to ExifIfd.
                   tagValue = cameraMake = make = TiffHeaders.readString(tagType, valueCount, ssis, tiffByteOrder);
                   break;
               
               case 0x110:
                   tagName = "Model";
                   tagValue = model = TiffHeaders.readString(tagType, valueCount, ssis, tiffByteOrder);
                   break;
               
               case 0x111:
                   tagName = "StripOffset";
                   tagValue = Integer.toString(stripOffset = TiffHeaders.readValue(tagType, ssis, tiffByteOrder));
                   break;
                   
               case 0x112:
                   tagName = "Orientation";
                   
                   // The value is read as a short whatever the tag type says, and codes outside 1
                   // to 8 are shown as the bare number.
                   orientation = TiffHeaders.readShort(ssis, tiffByteOrder);
                   
                   if (orientation == 1) {
                       tagValue = "Horizontal (normal)";
                   }
                   else if (orientation == 2) {
                       tagValue = "Mirror horizontal";
                   }
                   else if (orientation == 3) {
                       tagValue = "Rotate 180";
                   }
                   else if (orientation == 4) {
                       tagValue = "Mirror vertical";
                   }
                   else if (orientation == 5) {
                       tagValue = "Mirror horizontal and rotate 270 CW";
                   }
                   else if (orientation == 6) {
                       tagValue = "Rotate 90 CW";
                   }
                   else if (orientation == 7) {
                       tagValue = "Mirror horizontal and rotate 90 CW";
                   }
                   else if (orientation == 8) {
                       tagValue = "Rotate 270 CW";
                   }
                   else {
                       tagValue = Integer.toString(orientation);
                   }
                   break;
                   
               case 0x115:
                   tagName = "SamplesPerPixel";
                   tagValue = Integer.toString(TiffHeaders.readValue(tagType, ssis, tiffByteOrder));
                   break;
               
               case 0x116:
                   tagName = "RowsPerStrip";
                   // The value is always read as four bytes, regardless of the tag type.
                   tagValue = Integer.toString(TiffHeaders.readInt(ssis, tiffByteOrder));
                   break;
               
               case 0x117:
                   tagName = "StripByteCounts";
                   tagValue = Integer.toString(stripByteCount = TiffHeaders.readValue(tagType, ssis, tiffByteOrder));
                   break;
               
               case 0x131:
                   tagName = "Software";
                   tagValue = TiffHeaders.readString(tagType, valueCount, ssis, tiffByteOrder);
                   break;
                   
               case 0x132:
                   tagName = "DateTime";
                   tagValue = TiffHeaders.readString(tagType, valueCount, ssis, tiffByteOrder);
                   break;
                   
               case 0x13b:
                   tagName = "Artist";
                   tagValue = TiffHeaders.readString(tagType, valueCount, ssis, tiffByteOrder);
                   break;
               
               case 0x13c:
                   tagName = "HostComputer";
                   tagValue = TiffHeaders.readString(tagType, valueCount, ssis, tiffByteOrder);
                   break;
               
               case 0x140:
                   tagName = "ColorMap";
                   tagValue = TiffHeaders.readString(tagType, valueCount, ssis, tiffByteOrder);
                   break;
               
               case 0x14a:
                   tagName = "SubIFD offsets";
                   // All offsets are read before any nested directory is built, because each
                   // nested constructor seeks elsewhere and would lose the position of the
                   // remaining offsets.
                   int[] subDirectorySets = new int[valueCount];
                   this.subIfdCount = valueCount;
                   this.subDirectories = new TiffDirectory[subIfdCount];
                   tagValue = "";
                   for (int j = 0; j < valueCount; j++) {
                       subDirectorySets[j] = TiffHeaders.readInt(ssis, tiffByteOrder);
                       tagValue += " " + subDirectorySets[j];
                   }
                                    
                   for (int j = 0; j < valueCount; j++) {
                       // Nested directories share the base and are labelled "subIFD" with their
                       // index j; they read the same stream, which the seek at the end of this
                       // loop restores for the next tag.
                       subDirectories[j] = new TiffDirectory(ssis, tiffByteOrder, base, subDirectorySets[j], j, "subIFD");
                   }
                   
                   break;
               
               case 0x152:
                   tagName = "ExtraSamples";
                   tagValue = TiffHeaders.readString(tagType, valueCount, ssis, tiffByteOrder);
                   break;
               
               case 0x201:
                   tagName = "ThumbnailOffset";
                   tagValue = Integer.toString(TiffHeaders.readValue(tagType, ssis, tiffByteOrder));
                   break;
                   
               case 0x202:
                   tagName = "ThumbnailLenght";
                   tagValue = Integer.toString(TiffHeaders.readValue(tagType, ssis, tiffByteOrder));
                   break;
                   
               case 0x213:
                   tagName = "YCbCrPositioning";
                   tagValue = Integer.toString(TiffHeaders.readValue(tagType, ssis, tiffByteOrder));
                   // Codes 1 and 2 are replaced by names; any other code stays as its number.
                   if(tagValue.equals("1")) {
                       tagValue = "Centered ";
                   }
                   else if (tagValue.equals("2")) {
                       tagValue = "Co-sited";
                   }               
                   break;
               
               case 0x214:
                   tagName = "ReferenceBlackWhite";
                   tagValue = TiffHeaders.readString(tagType, valueCount, ssis, tiffByteOrder);
                   break;
               
               case 0x2bc:
                   tagName = "XML packet";
                   
                   // The packet bytes are read one by one, which advances the stream, but the
                   // report shows only "not shown".
                   byte[] xmpData = new byte[valueCount];
                   
                   for (int j=0; j<valueCount; j++) {
                       xmpData[j] = ssis.readByte();
                   }
                   tagValue = "not shown";
                   break;
               
               case 0x8298:
                   tagName = "Copyright";
                   tagValue = TiffHeaders.readString(tagType, valueCount, ssis, tiffByteOrder);
                   break;
                   
               case 0x8773:
                   tagName = "ICC profile";
                   tagValue = TiffHeaders.readString(tagType, valueCount, ssis, tiffByteOrder);
                   break;
                   
               case 0x8825:
                   tagName = "GPSInfo";
                   int gpsInfoOffset = 0;
                   // The value read is the offset of the GPS directory, which GpsIfd resolves
                   // against the same base.
                   tagValue = (Integer.toString(gpsInfoOffset = TiffHeaders.readValue(tagType, ssis, tiffByteOrder)));
                   try {
                       gpsDirectory = new GpsIfd(ssis, tiffByteOrder, base, gpsInfoOffset);
                   }
                   catch (IndexOutOfBoundsException ioobe) {
                     //GPS data that cannot be read is skipped
                   }
                   break;
               
               case 0x8769:
                   tagName = "Exif";
                   int exifOffset = 0;
                   tagValue = (Integer.toString(exifOffset = TiffHeaders.readValue(tagType, ssis, tiffByteOrder)));
                   // A negative offset is not followed; the tag is instead reported as an ICC
                   // profile string, and exifDirectory stays null.
                   if (exifOffset < 0) {
                       tagName = "ICC profile";
                       tagValue = TiffHeaders.readString(tagType, valueCount, ssis, tiffByteOrder);
                   }
                   else {
                       // cameraMake is still null here unless a Make tag came earlier in this
                       // directory.
                       exifDirectory = new ExifIfd(ssis, tiffByteOrder, base, exifOffset, cameraMake);
                   }
                   break;
               
               case 0x828d:
                   tagName = "CFARepeatPatternDim";
                   tagValue = "";
                   // Each value is read as a short whatever the type, and the values are joined by
                   // spaces, so 2 and 2 give "2 2".
                   for (int j=0; j<valueCount; j++) {
                       if (j == 0){
                           tagValue = tagValue + TiffHeaders.readShort(ssis, tiffByteOrder);
                       }
                       else {
                           tagValue = tagValue + " " + TiffHeaders.readShort(ssis, tiffByteOrder);
                       }
                   }
                   break;
                   
               case 0x828e:
                   tagName = "CFAPattern2";
                   cfaPattern = new byte[valueCount];
                   tagValue = "";
                   String colorLetter = "";
                   for (int j=0; j<valueCount; j++) {
                       // Each cell is one byte taken straight from the stream; 0, 1 and 2 show as
                       // R, G and B, so the cells 0,1,1,2 report as "R G G B", and any other value
                       // shows as its number.
                       cfaPattern[j] = (byte) ssis.read();
                       if (cfaPattern[j] == 0) { colorLetter = "R"; }
                       else if (cfaPattern[j] == 1) { colorLetter = "G"; }
                       else if (cfaPattern[j] == 2) { colorLetter = "B"; }
                       else { colorLetter = Integer.toString(cfaPattern[j]); }
                       if (j == 0){
                           tagValue = tagValue + colorLetter;
                       }
                       else {
                           tagValue = tagValue + " " + colorLetter; 
                       }
                   }
                   break;
               
               case 0x83bb:
                   tagName = "IPTC";
                   tagValue = TiffHeaders.readString(tagType, valueCount, ssis, tiffByteOrder);
                   break;
               
               case 0x9003:
                   tagName = "DateTimeOriginal";
                   tagValue = TiffHeaders.readString(tagType, valueCount, ssis, tiffByteOrder);
                   break;
               
               case 0x9216:
                   tagName = "TIFF-EPStandardID";
                   tagValue = TiffHeaders.readString(tagType, valueCount, ssis, tiffByteOrder);
                   break;
               
               case 0x9217:
                   tagName = "SensingMethod";
                   tagValue = Integer.toString(TiffHeaders.readValue(tagType, ssis, tiffByteOrder));
                   if(tagValue.equals("1")) {
                       tagValue = "Monochrome area";
                   }
                   else if (tagValue.equals("2")) {
                       tagValue = "One-chip color area";
                   }
                   else if (tagValue.equals("3")) {
                       tagValue = "Two-chip color area";
                   }
                   else if (tagValue.equals("4")) {
                       tagValue = "Three-chip color area";
                   }
                   else if (tagValue.equals("5")) {
                       tagValue = "Color sequential area";
                   }
                   else if (tagValue.equals("6")) {
                       tagValue = "Monochrome linear";
                   }
                   else if (tagValue.equals("7")) {
                       tagValue = "Trilinear";
                   }
                   else if (tagValue.equals("8")) {
                       tagValue = "Color sequential linear";
                   }
                   break;
               
               case 0xc612:
                   tagName = "DNGVersion";
                   tagValue = TiffHeaders.readString(tagType, valueCount, ssis, tiffByteOrder);
                   break;
               
               case 0xc613:
                   tagName = "DNGBackwardVersion";
                   tagValue = TiffHeaders.readString(tagType, valueCount, ssis, tiffByteOrder);
                   break;
                   
               case 0xc614:
                   tagName = "UniqueCameraModel";
                   tagValue = TiffHeaders.readString(tagType, valueCount, ssis, tiffByteOrder);
                   break;
                   
               case 0xc615:
                   tagName = "LocalizedCameraModel";
                   tagValue = TiffHeaders.readString(tagType, valueCount, ssis, tiffByteOrder);
                   break; 
               
               case 0xc616:
                   tagName = "CFAPlaneColor";
                   tagValue = TiffHeaders.readString(tagType, valueCount, ssis, tiffByteOrder);
                   break; 
               
               case 0xc617:
                   tagName = "CFALayout";
                   tagValue = TiffHeaders.readString(tagType, valueCount, ssis, tiffByteOrder);
                   break;
               
               case 0xc618:
                   tagName = "LinearizationTable";
                   tagValue = TiffHeaders.readString(tagType, valueCount, ssis, tiffByteOrder);
                   break;
               
               case 0xc620:
                   tagName = "DefaultCropSize";
                   
                   // Type 3 reads two shorts and type 4 reads two ints. Any other type reads two
                   // rationals and truncates each quotient, so 6000/1 gives 6000.
                   if (tagType == 3) {
                       defaultCropWidth = TiffHeaders.readShort(ssis, tiffByteOrder);
                       defaultCropHeight = TiffHeaders.readShort(ssis, tiffByteOrder);
                       tagValue = defaultCropWidth + " " + defaultCropHeight;
                   }
                   else if (tagType == 4) {
                       defaultCropWidth = TiffHeaders.readInt(ssis, tiffByteOrder);
                       defaultCropHeight = TiffHeaders.readInt(ssis, tiffByteOrder);
                       tagValue =  defaultCropWidth + " " +  defaultCropHeight;
                   }
                   else {
                       int[] cropW = TiffHeaders.readRational(ssis, tiffByteOrder);
                       int[] cropH = TiffHeaders.readRational(ssis, tiffByteOrder);
                       defaultCropWidth = cropW[0]/cropW[1];
                       defaultCropHeight = cropH[0]/cropH[1];
                       tagValue = defaultCropWidth + " " +  defaultCropHeight;
                       cropW = null;
                       cropH = null;
                   }
                   break;
                   
               case 0xc61f:
                   tagName = "DefaultCropOrigin";
                   
                   if (tagType == 3) {
                       defaultCropOriginX = TiffHeaders.readShort(ssis, tiffByteOrder);
                       defaultCropOriginY = TiffHeaders.readShort(ssis, tiffByteOrder);
                       tagValue = defaultCropOriginX + " " + defaultCropOriginY;
                   }
                   else if (tagType == 4) {
                       defaultCropOriginX = TiffHeaders.readInt(ssis, tiffByteOrder);
                       defaultCropOriginY = TiffHeaders.readInt(ssis, tiffByteOrder);
                       tagValue =  defaultCropOriginX + " " + defaultCropOriginY;
                   }
                   else {
                       int[] originX = TiffHeaders.readRational(ssis, tiffByteOrder);
                       int[] originY = TiffHeaders.readRational(ssis, tiffByteOrder);
                       defaultCropOriginX = originX[0]/originX[1];
                       defaultCropOriginY = originY[0]/originY[1];
                       tagValue = defaultCropOriginX + " " + defaultCropOriginY;
                       originX = null;
                       originY = null;
                   }
                   break;
                   
               case 0xc61e:
                   tagName = "DefaultScale";
                   
                   // Same three read paths as the crop tags, but the scale is only reported and
                   // not stored in a field.
                   if (tagType == 3) {
                       int scaleX = TiffHeaders.readShort(ssis, tiffByteOrder);
                       int scaleY = TiffHeaders.readShort(ssis, tiffByteOrder);
                       tagValue = scaleX + " " + scaleY;
                   }
                   else if (tagType == 4) {
                       int scaleX = TiffHeaders.readInt(ssis, tiffByteOrder);
                       int scaleY = TiffHeaders.readInt(ssis, tiffByteOrder);
                       tagValue =  scaleX + " " +  scaleY; 
                   }
                   else {
                       int[] scaleX = TiffHeaders.readRational(ssis, tiffByteOrder);
                       int[] scaleY = TiffHeaders.readRational(ssis, tiffByteOrder);
                       tagValue =  scaleX[0]/scaleX[1] + " " +  scaleY[0]/scaleY[1];
                       scaleX = null;
                       scaleY = null;
                   }
                   break;
               
               case 0xc619:
                   tagName = "BlackLevelRepeatDim";
                   tagValue = TiffHeaders.readString(tagType, valueCount, ssis, tiffByteOrder);
                   break;
                   
               case 0xc61a:
                   tagName = "BlackLevel";
                   tagValue = TiffHeaders.readString(tagType, valueCount, ssis, tiffByteOrder);
                   break;
                   
               case 0xc61b:
                   tagName = "BlackLevelDeltaH";
                   tagValue = TiffHeaders.readString(tagType, valueCount, ssis, tiffByteOrder);
                   break;
                   
               case 0xc61c:
                   tagName = "BlackLevelDeltaV";
                   tagValue = TiffHeaders.readString(tagType, valueCount, ssis, tiffByteOrder);
                   break;
                   
               case 0xc61d:
                   tagName = "WhiteLevel";
                   // The text is trimmed before parsing. A value that parses as a short is masked
                   // to unsigned, so -1 becomes 65535. Text that doesn't parse leaves whiteLevel
                   // at 0, and the report keeps the raw trimmed text.
                   tagValue = TiffHeaders.readString(tagType, valueCount, ssis, tiffByteOrder).trim();
                   try {
                       whiteLevel = Short.valueOf(tagValue).shortValue() & SHORT_MASK;
                       tagValue = Integer.toString(whiteLevel);
                   } catch (NumberFormatException nfe) {
                       whiteLevel = 0;
                   }
                   break;
                   
               case 0xc621:
                   tagName = "ColorMatrix1";
                   colorMatrix1 = new float[9];
                   tagValue = "";
                   int[] rationalValue;
                   // Exactly nine rationals are read, whatever valueCount says; for example,
                   // 1234/10000 becomes 0.1234, which is formatted with the application's number
                   // format for the report.
                   for(int j=0; j<9; j++) {
                       rationalValue = TiffHeaders.readRational(ssis, tiffByteOrder);
                       colorMatrix1[j] = (float) rationalValue[0] / rationalValue[1];
                       rationalValue = null;
                       tagValue += AstroPixelProcessor.numberFormat.format(colorMatrix1[j]) + " ";
                   }
                   break;
                   
               case 0xc622:
                   tagName = "ColorMatrix2";
                   colorMatrix2 = new float[9];
                   tagValue = "";
                   for(int j=0; j<9; j++) {
                       // Reuses the rationalValue variable declared in the ColorMatrix1 case,
                       // since both cases share one switch scope.
                       rationalValue = TiffHeaders.readRational(ssis, tiffByteOrder);
                       colorMatrix2[j] = (float) rationalValue[0] / rationalValue[1];
                       rationalValue = null;
                       tagValue += AstroPixelProcessor.numberFormat.format(colorMatrix2[j]) + " ";
                   }
                   break;
               
               case 0xc623:
                   tagName = "CameraCalibration1";
                   tagValue = TiffHeaders.readString(tagType, valueCount, ssis, tiffByteOrder);
                   break;
                   
               case 0xc624:
                   tagName = "CameraCalibration2";
                   tagValue = TiffHeaders.readString(tagType, valueCount, ssis, tiffByteOrder);
                   break;
                   
               case 0xc628:
                   tagName = "AsShotNeutral";
                   // Three rationals are read, and each is stored as the reciprocal of its ratio,
                   // so 1/2 gives 0.5 and then 2.0; index 3 is never written here and stays 0.0.
                   asShotNeutral = new double[4];
                   tagValue = "";                   
                   for(int j=0; j< 3; j++) {
                       rationalValue = TiffHeaders.readRational(ssis, tiffByteOrder);
                       asShotNeutral[j] = (double) 1/((float) rationalValue[0] / rationalValue[1]);
                       rationalValue = null;
                       tagValue += AstroPixelProcessor.numberFormat.format(asShotNeutral[j]) + " ";
                   }
                   break;
               
               case 0x00fe:
                   tagName = "NewSubfileType";
                   tagValue = Integer.toString(newSubfileType = TiffHeaders.readValue(tagType, ssis, tiffByteOrder));
                   break;
               
               case 0x00ff:
                   tagName = "SubfileType";
                   // The value is read as a short and reported only; unlike NewSubfileType, it is
                   // not kept in a field.
                   tagValue = Integer.toString(TiffHeaders.readShort(ssis, tiffByteOrder));
                   break;
               
               case 0xc640:
                   tagName = "CR2 slice";
                   tagValue = ""; 
                   cr2Slices = new int[valueCount];
                   // One value is read per count with the width from tagType, and the values are
                   // joined by spaces in the report.
                   for (int j=0; j<valueCount; j++) {
                       cr2Slices[j] = TiffHeaders.readValue(tagType, ssis, tiffByteOrder);
                       tagValue += Integer.toString(cr2Slices[j]) + " ";
                   }
                   break;
               
               case 0xc65a:
                   tagName = "CalibrationIlluminant1";
                   tagValue = TiffHeaders.readString(tagType, valueCount, ssis, tiffByteOrder);
                   break;
               
               case 0xc65b:
                   tagName = "CalibrationIlluminant2";
                   tagValue = TiffHeaders.readString(tagType, valueCount, ssis, tiffByteOrder);
                   break;
               
               case 0x011A:
                   tagName = "XResolution";
                   // Both ints are shown unreduced, as in "300/1"; a rational is 8 bytes by the
                   // type table, so these are always read from the offset target.
                   tagValue = TiffHeaders.readInt(ssis, tiffByteOrder) 
                               + "/" + TiffHeaders.readInt(ssis, tiffByteOrder);
                   break;
                   
               case 0x011B:
                   tagName = "YResolution";
                   tagValue = TiffHeaders.readInt(ssis, tiffByteOrder) 
                               + "/" + TiffHeaders.readInt(ssis, tiffByteOrder);
                   break;
                   
               case 0x011c:
                   tagName = "PlanarConfiguration";
                   // Read as a short; 1 and 2 get names and any other code is shown as the number.
                   short iPlanarConfiguration = TiffHeaders.readShort(ssis, tiffByteOrder);
                   if (iPlanarConfiguration == 1) {
                       tagValue = "Chuncky";
                   }
                   else if (iPlanarConfiguration == 2) {
                       tagValue = "Planar";
                   }
                   else {
                       tagValue = Integer.toString(iPlanarConfiguration);
                   }
                   break;
                   
               case 0x0128:
                   tagName = "ResolutionUnit";
                   // Read as a short; 1 to 3 get names and any other code is shown as the number.
                   short iResolutionUnit = TiffHeaders.readShort(ssis, tiffByteOrder);
                   if (iResolutionUnit == 1) {
                       tagValue = "None";
                   }
                   else if (iResolutionUnit == 2) {
                       tagValue = "Inch";
                   }
                   else if (iResolutionUnit == 3) {
                       tagValue = "Centimeter";
                   }
                   else {
                       tagValue = Integer.toString(iResolutionUnit);
                   }
                   break;
                   
               default:
                   // Unknown tags are labelled by their lowercase hex marker, such as "tag 927c",
                   // and counts above 1024 are not read.
                   tagName = "tag " + Integer.toHexString(tagMarker);
                   if (valueCount > 1024) {
                        tagValue = "not shown"; 
                   }
                   else {
                       tagValue = TiffHeaders.readString(tagType, valueCount, ssis, tiffByteOrder);
                   }
           }
           // Unlike the summary line, there is no space between the label and the index, as in
           // "subIFD1 - ImageWidth: 6000".
           report += System.getProperty("line.separator") + type + (count + 1) + " - " + tagName + ": " + tagValue;
           
           //return the stream pointer to read the next tags parameters   
           ssis.seek(positionAfterTag);
        }
        // cameraMake is only needed while tags are being read; the public make field still holds
        // the value.
        cameraMake = null;
        tagValue = null;
        tagName = null;
    } 

}
