/*
 * Parses one Exif image file directory from a seekable stream, turning each 12-byte entry into a
 * "key: value" line in description and filling a few public fields (exposure, aperture, ISO,
 * dates, lens, colour space, CFA pattern) for callers. The constructor walks the entries in order.
 * For each one it reads tag, format and count, decides whether the data sits inline in the 4-byte
 * value field or at an offset from the TIFF header, and positions the stream there. It then
 * decodes by tag and seeks to the next entry. The MakerNote and Interoperability entries hand the
 * same stream to the vendor maker note parsers or InteropIfd, and the seek at the end of each
 * iteration puts the stream back at the next entry wherever those constructors leave it.
 */
package com.dalrivio.headers;

import java.io.IOException;

import com.dalrivio.io.SeekableInputStream;
import com.dalrivio.io.TiffHeaders;

public class ExifIfd
{
    /**
     * Gives the unsigned view of a sign-extended 16-bit read; applied to tag numbers and to the
     * ISO value.
     */
    private static final int SHORT_MASK = 0xFFFF;
    /**
     * Bytes per component, indexed by the entry's format code; used only to compute the data size
     * that decides inline value versus offset.
     */
    private static final int[] BYTES_PER_FORMAT = {1, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8, 4};

    /**
     * Set only while handling the MakerNote tag, and only for the vendor whose name appears in
     * make (tried Canon, then Nikon, then Sony); the other two stay null, as do all three when
     * make is null or the tag is absent.
     */
    public CanonMakerNote canonMakerNote;
    public NikonMakerNote nikonMakerNote;
    public SonyMakerNoteDescriptor sonyMakerNote;
    /**
     * Built from the Interoperability offset entry; stays null if the directory has no such tag.
     */
    public InteropIfd interopIfd;
    /**
     * Text dump: a header line with the entry count, then one line per decoded entry in directory
     * order, joined by the platform line separator; entries after an early stop on a bad format or
     * count are absent.
     */
    public String description;
    public String dateTimeOriginal;
    /**
     * Raw ColorSpace number as read; stays 0 when the tag is absent.
     */
    public int colorSpace = 0;
    /**
     * One letter or number per pattern byte, e.g. bytes 0,1,1,2 give "RGGB"; stays null if the tag
     * is missing or its count exceeds 1024.
     */
    public String cfaPattern;
    /**
     * -1 means no ISOSpeedRatings tag was seen; otherwise a value in 0..65535 after masking.
     */
    public int isoSpeed = -1;
    /**
     * Seconds, derived from the ExposureTime rational; 0 when the tag is absent.
     */
    public float exposureTime;
    /**
     * Numerator over denominator, 0.0 when the denominator is zero or the tag is absent; e.g.
     * 28/10 gives 2.8.
     */
    public double fNumber;
    /**
     * Null unless a LensModel tag is present.
     */
    public String lensModel;


    /**
     * Reads the whole directory eagerly. offset is relative to tiffHeaderPosition, an absolute
     * stream position, and every offset found inside entries is resolved against the same base. On
     * normal completion the stream sits just past the last entry; after an early stop it sits at
     * the bad entry's value field. make chooses the maker note parser and may be null. Any
     * IOException, including one from a nested parser, aborts the rest of the directory.
     */
    public ExifIfd(SeekableInputStream in, short byteOrderType, int tiffHeaderPosition, int offset, String make)
            throws IOException
    {
        // Directory layout: a 16-bit entry count followed by that many 12-byte entries (tag,
        // format, count, value-or-offset).
        in.seek(offset + tiffHeaderPosition);
        int numberOfWords = TiffHeaders.readShort(in, byteOrderType);
        description = "Exif contains " + numberOfWords + " tags";

        String key, value;
        int type;
        int nextEntry;

        // Post-decrement runs the body exactly numberOfWords times; a count stored above 0x7FFF
        // arrives as a negative short and runs it zero times.
        while (numberOfWords-- > 0)
        {
            //read first word of every tag
            int tagNumberHigherByte = TiffHeaders.readShort(in, byteOrderType);
            // readShort returns a signed short, so tags at 0x8000 and above arrive negative; e.g.
            // 0x829A reads as -32102 and masking restores 33434, which is what the case labels
            // compare against.
            int tagNumberLowerByte = (tagNumberHigherByte & SHORT_MASK);

            //read format
            short format = TiffHeaders.readShort(in, byteOrderType);

            //number of values of a given format
            int components = TiffHeaders.readInt(in, byteOrderType);

            //where to go to read the next tag
            nextEntry = (int)(in.getStreamPosition() + 4);

            // nextEntry was captured right after the 8-byte tag/format/count header and before any
            // seek, so position + 4 is the start of the next entry. A negative format (stored
            // above 0x7FFF) or count abandons the remaining entries before it can index the size
            // table or size a buffer; lines already appended stay in description.
            if (format < 0 || components < 0)
            {
                break;
            }

            int format_bpc;    //bytes per component
            if (format < 14)    //if format type we're not dealing with is 14 or above, follow thru with the first OCTET too
            {
                format_bpc = BYTES_PER_FORMAT[format];
            }
            else
            {
                // An out-of-range format is sized as one byte per component, so the count alone
                // decides; e.g. a count of 5 exceeds 4 and is followed as an offset.
                format_bpc = BYTES_PER_FORMAT[0];
            }

            // Data larger than the 4-byte value field lives elsewhere and the field holds its
            // offset; e.g. one component at 8 bytes gives 8 and seeks, while two components at 2
            // bytes give exactly 4 and are read in place. Either way each case below reads from
            // wherever the stream now is.
            if (components * format_bpc > 4)
            {
                type = TiffHeaders.readInt(in, byteOrderType);    //goto offset
                // Entry offsets count from the start of the TIFF header, not the stream; type is
                // reused here to hold the absolute position.
                type += tiffHeaderPosition;
                in.seek(type);
            }

            switch (tagNumberLowerByte)
            {
                case 0x829A:    //ExposureTime
                {
                    key = "ExposureTime";
                    int[] exposureTimeTemp = new int[2];
                    exposureTimeTemp = TiffHeaders.readRational(in, byteOrderType);
                    // A denominator of 1 keeps the whole-second numerator exactly, e.g. 2/1 gives
                    // 2.0; otherwise float division is used, e.g. 1/250 gives 0.004, and a zero
                    // denominator yields Infinity or NaN instead of throwing.
                    if (exposureTimeTemp[1] == 1)
                    {
                        exposureTime = exposureTimeTemp[0];
                    }
                    else
                    {
                        exposureTime = (float)exposureTimeTemp[0] / (float)exposureTimeTemp[1];
                    }
                    value = Float.toString(exposureTime);
                    exposureTimeTemp = null;
                    break;
                }
                case 0x829D:    //FNumber
                	key = "FNumber";
                	// The two ints are read in stream order, numerator first; the text keeps the
                	// raw fraction while fNumber holds the quotient.
                	int fNumberNumerator = TiffHeaders.readInt(in, byteOrderType);
                	int fNumberDenominator = TiffHeaders.readInt(in, byteOrderType);
                	fNumber = fNumberDenominator != 0 ? (double) fNumberNumerator / fNumberDenominator : 0.0;
                	value = fNumberNumerator + "/" + fNumberDenominator;
                	break;
                case 0xA434:    //LensModel
                    key = "LensModel";
                    // readString gets the format and count and reads from the current position,
                    // which is already the inline field or the seeked offset.
                    lensModel = TiffHeaders.readString(format, components, in, byteOrderType);
                    value = lensModel;
                    break;
                case 0x8822:	//ExposureProgram
                    key = "ExposureProgram";
                    // Only the first 16-bit value is read and it prints signed; any further
                    // components are ignored.
                    value = Integer.toString(TiffHeaders.readShort(in, byteOrderType));
                    break;
                case 0x8824: 		//SpectralSensitivity
                    key = "SpectralSensitivity";
                    value = TiffHeaders.readString(format, components, in, byteOrderType);
                    break;
                case 0x8827:    //ISOSpeedRatings
                    key = "ISOSpeedRatings";
                    // Masking undoes sign extension, e.g. a stored 65000 (0xFDE8) reads as -536
                    // and becomes 65000 again; only the first value is used even when several are
                    // present.
                    isoSpeed = TiffHeaders.readShort(in, byteOrderType);
                    isoSpeed &= SHORT_MASK; // 16-bit
                    value = Integer.toString(isoSpeed);
                    break;
                // These two tags have no name here and, unlike the default case, print their
                // number in decimal, e.g. 0x8830 appears as "tag 34864".
                case 0x8830:
                    key = "tag " + Integer.toString(tagNumberLowerByte);
                    value = TiffHeaders.readString(format, components, in, byteOrderType);
                    break;
                case 0x8832:
                    key = "tag " + Integer.toString(tagNumberLowerByte);
                    value = TiffHeaders.readString(format, components, in, byteOrderType);
                    break;
                case 0x9000:    // ExifVersion
                    key = "ExifVersion";
                    value = "";
                    // The four bytes are taken as characters with a dot after the second, so ASCII
                    // "0230" becomes "02.30"; the array only buffers each byte before it is
                    // appended.
                    char[] exifVersionChar = new char[4];
                    for (int i = 0; i < 4; i++)
                    {
                    	exifVersionChar[i] = (char) in.readByte();
                        if (i == 1)
                        {
                        	value += exifVersionChar[i] + ".";
                        }
                        else
                        {
                        	value += exifVersionChar[i];
                        }
                    }
                    exifVersionChar = null;
                    break;
                case 0x9003: 		//DateTimeOriginal
                    key = "DateTimeOriginal";
                    // Kept in a field as well as in description, exactly as readString returns it.
                    dateTimeOriginal = TiffHeaders.readString(format, components, in, byteOrderType);
                    value = dateTimeOriginal;
                    break;
                case 0x9004:		//DateTimeDigitized
                    key = "DateTimeDigitized";
                    value = TiffHeaders.readString(format, components, in, byteOrderType);
                    break;
                case 0x9101:    //ComponentsConfiguration
                    key = "ComponentsConfiguration";
                    value = "";
                    // Each byte is appended as a signed decimal with no separator, e.g. bytes
                    // 1,2,3,0 give "1230".
                    for (int i = 0; i < 4; i++)
                    {
                    	value += in.readByte();
                    }
                    break;
                case 0x9102: 		//CompressedBitsPerPixel
                    key = "CompressedBitsPerPixel";
                    value = TiffHeaders.readString(format, components, in, byteOrderType);
                    break;
                case 0x9201:	//ShutterSpeedValue
                    key = "ShutterSpeedValue";
                    // Java evaluates the left operand of + first, so the first int read is the
                    // numerator and the second the denominator; the same holds for every other
                    // "a/b" rational tag below, and the fraction is kept as raw text, e.g. "5/1",
                    // without reducing or dividing.
                    value = TiffHeaders.readInt(in, byteOrderType) + "/" + TiffHeaders.readInt(in, byteOrderType);
                    break;
                case 0x9202:	//ApertureValue
                    key = "ApertureValue";
                    value = TiffHeaders.readInt(in, byteOrderType) + "/" + TiffHeaders.readInt(in, byteOrderType);
                    break;
                case 0x9203: 		//BrightnessValue
                    key = "BrightnessValue";
                    value = TiffHeaders.readString(format, components, in, byteOrderType);
                    break;
                case 0x9204:	//ExposureBiasValue
                    key = "ExposureBiasValue";
                    value = TiffHeaders.readInt(in, byteOrderType) + "/" + TiffHeaders.readInt(in, byteOrderType);
                    break;
                case 0x9205:	//MaxApertureValue
                    key = "MaxApertureValue";
                    value = TiffHeaders.readInt(in, byteOrderType) + "/" + TiffHeaders.readInt(in, byteOrderType);
                    break;
                case 0x9206: 	    //SubjectDistance
                    key = "SubjectDistance";
                    value = TiffHeaders.readString(format, components, in, byteOrderType);
                    break;
                case 0x9207: //MeteringMode
                    key = "MeteringMode";
                    value = Integer.toString(TiffHeaders.readShort(in, byteOrderType));
                    break;
                case 0x9208: 		//LightSource
                    key = "LightSource";
                    value = Integer.toString(TiffHeaders.readValue(format, in, byteOrderType));
                    break;
                case 0x9209:	// Flash
                    key = "Flash";
                    // The whole 16-bit Flash value is matched against the listed combinations; any
                    // other number, including negative readings of values at 0x8000 and above,
                    // falls to default and is printed in decimal.
                    int short_length = TiffHeaders.readShort(in, byteOrderType);
                    switch (short_length)
                    {
                        case 0x00:
                            value = "Flash did not fire";
                            break;
                        case 0x01:
                            value = "Flash fired";
                            break;
                        case 0x05:
                            value = "Strobe return light not detected";
                            break;
                        case 0x07:
                            value = "Strobe return light detected";
                            break;
                        case 0x09:
                            value = "Flash fired, compulsory flash mode";
                            break;
                        case 0x0D:
                            value = "Flash fired, compulsory flash mode, return light not detected";
                            break;
                        case 0x0F:
                            value = "Flash fired, compulsory flash mode, return light detected";
                            break;
                        case 0x10:
                            value = "Flash did not fire, compulsory flash mode";
                            break;
                        case 0x18:
                            value = "Flash did not fire, auto mode";
                            break;
                        case 0x19:
                            value = "Flash fired, auto mode";
                            break;
                        case 0x1D:
                            value = "Flash fired, auto mode, return light not detected";
                            break;
                        case 0x1F:
                            value = "Flash fired, auto mode, return light detected";
                            break;
                        case 0x20:
                            value = "No flash function";
                            break;
                        case 0x41:
                            value = "Flash fired, red-eye reduction mode";
                            break;
                        case 0x45:
                            value = "Flash fired, red-eye reduction mode, return light not detected";
                            break;
                        case 0x47:
                            value = "Flash fired, red-eye reduction mode, return light detected";
                            break;
                        case 0x49:
                            value = "Flash fired, compulsory flash mode, red-eye reduction mode";
                            break;
                        case 0x4D:
                            value = "Flash fired, compulsory flash mode, red-eye reduction mode, return light not detected";
                            break;
                        case 0x4F:
                            value = "Flash fired, compulsory flash mode, red-eye reduction mode, return light detected";
                            break;
                        case 0x59:
                            value = "Flash fired, auto mode, red-eye reduction mode";
                            break;
                        case 0x5D:
                            value = "Flash fired, auto mode, return light not detected, red-eye reduction mode";
                            break;
                        case 0x5F:
                            value = "Flash fired, auto mode, return light detected, red-eye reduction mode";
                            break;
                        default:
                            value = Integer.toString(short_length);
                            break;
                    }
                    break;
                case 0x920A:	//FocalLength
                    key = "FocalLength";
                    value = TiffHeaders.readInt(in, byteOrderType) + "/" + TiffHeaders.readInt(in, byteOrderType);
                    break;
                case 0x9214: 	//SubjectArea
                    key = "SubjectArea";
                    value = TiffHeaders.readInt(in, byteOrderType) + "/" + TiffHeaders.readInt(in, byteOrderType);
                    break;
                case 0x927C: // MakerNote
                    key = "MakerNote";
                    // With more than 4 bytes of data the stream has already moved to the maker
                    // note data, so this absolute position is where a vendor parser starts; with 4
                    // bytes or fewer it is the value field itself.
                    long makerNoteIfdOffset = in.getStreamPosition();
                    value = Long.toString(makerNoteIfdOffset);
                    // Without a make string no vendor parser runs and only the position is
                    // recorded. Matching is on the upper-cased, trimmed make containing the vendor
                    // name, tried Canon, Nikon, Sony in that order so the first match wins; the
                    // Nikon parser is given neither the byte order nor the header position.
                    if (make != null)
                    {
                        if (make.toUpperCase().trim().contains("CANON"))
                        {
                            canonMakerNote = new CanonMakerNote(in, byteOrderType, tiffHeaderPosition, makerNoteIfdOffset, 0);
                        }
                        else if (make.toUpperCase().trim().contains("NIKON"))
                        {
                            nikonMakerNote = new NikonMakerNote(in, makerNoteIfdOffset, 0);
                        }
                        else if (make.toUpperCase().trim().contains("SONY"))
                        {
                            sonyMakerNote = new SonyMakerNoteDescriptor(in, byteOrderType, tiffHeaderPosition, makerNoteIfdOffset, 0);
                        }
                    }
                    break;
                case 0x9286: //UserComment
                    key = "UserComment";
                    value = TiffHeaders.readString(format, components, in, byteOrderType);
                    break;
                case 0x9290:	//SubsecTime
                    key = "SubsecTime";
                    value = TiffHeaders.readString(format, components, in, byteOrderType);
                    break;
                case 0x9291:	//SubsecTimeOriginal
                    key = "SubsecTimeOriginal";
                    value = TiffHeaders.readString(format, components, in, byteOrderType);
                    break;
                case 0x9292:	//SubsecTimeDigitized
                    key = "subsecTimeDigitized";
                    value = TiffHeaders.readString(format, components, in, byteOrderType);
                    break;
                case 0xA000:    //FlashpixVersion
                    key = "FlashpixVersion";
                    value = "";
                    // Same four-character formatting as ExifVersion, with a dot after the second
                    // character.
                    char[] flashpixVersionChar = new char[4];
                    for (int i = 0; i < 4; i++)
                    {
                        flashpixVersionChar[i] = (char) in.readByte();
                        if (i == 1)
                        {
                            value += flashpixVersionChar[i] + ".";
                        }
                        else
                        {
                            value += flashpixVersionChar[i];
                        }
                    }
                    flashpixVersionChar = null;
                    break;
                case 0xA001:    //ColorSpace
                    key = "ColorSpace";
                    // readValue is given the format so the number can be read at the stored width;
                    // 1 and the two uncalibrated forms get names, anything else prints as a
                    // number.
                    colorSpace = TiffHeaders.readValue(format, in, byteOrderType);
                    if (colorSpace == 1)
                    {
                        value = "sRGB";
                    }
                    else if (colorSpace == 0xFFFF || colorSpace == -1)   //handle both ints and shorts
                    {
                        value = "Uncalibrated";
                    }
                    else
                    {
                        value = Integer.toString(colorSpace);
                    }
                    break;
                case 0xA002:    //PixelXDimension
                    key = "PixelXDimension";
                    value = "" + TiffHeaders.readShort(in, byteOrderType);
                    break;
                case 0xA003:    //PixelYDimension
                    key = "PixelYDimension";
                    value = "" + TiffHeaders.readShort(in, byteOrderType);
                    break;
                case 0xA005:    //InteropOffsetStreamPosition tag
                    key = "Interoperability IFD";
                    // For this tag the value field itself holds the sub-directory offset, read
                    // directly and handed to InteropIfd with the header position; whatever
                    // position InteropIfd leaves is replaced by the seek to nextEntry at the end
                    // of the loop.
                    long interopOffset = TiffHeaders.readInt(in, byteOrderType);
                    value = Long.toString(interopOffset);
                    interopIfd = new InteropIfd(in, byteOrderType, tiffHeaderPosition, interopOffset);
                    break;
                case 0xA20E:     // FocalPlaneXResolution
                    key = "FocalPlaneXResolution";
                    value = TiffHeaders.readInt(in, byteOrderType) + "/" + TiffHeaders.readInt(in, byteOrderType);
                    break;
                case 0xA20F:     // FocalPlaneYResolution
                    key = "FocalPlaneYResolution";
                    value = TiffHeaders.readInt(in, byteOrderType) + "/" + TiffHeaders.readInt(in, byteOrderType);
                    break;
                case 0xA210:     // FocalPlaneResolutionUnit
                    key = "FocalPlaneResolutionUnit";
                    short unit = TiffHeaders.readShort(in, byteOrderType);
                    if (unit == 1)
                    {
                        value = "None";
                    }
                    else if (unit == 2)
                    {
                        value = "Inch";
                    }
                    else if (unit == 3)
                    {
                        value = "Centimeter";
                    }
                    else
                    {
                        value = Integer.toString(unit);
                    }
                    break;
                case 0xA217:
                    key = "SensingMethod";
                    value = Short.toString(TiffHeaders.readShort(in, byteOrderType));
                    break;
                case 0xA300:
                    key = "FileSource";
                    value = TiffHeaders.readString(format, components, in, byteOrderType);
                    break;
                case 0xA301:
                    key = "SceneType";
                    value = TiffHeaders.readString(format, components, in, byteOrderType);
                    break;
                case 0xA302:
                    key = "CFAPattern";
                    // Counts above 1024 are not read, bounding the byte array allocated below;
                    // cfaPattern then stays unset.
                    if (components > 1024)
                    {
                        value = "not shown";
                        break;
                    }
                    byte[] cfaPatternRaw = new byte[components];
                    value = "";
                    for (int i = 0; i < components; i++)
                    {
                        // read() returns one byte as 0..255, or -1 at end of stream; the cast
                        // keeps the low 8 bits, so 0, 1 and 2 map to R, G, B and anything else,
                        // such as 0xFF, prints as its signed value -1.
                        cfaPatternRaw[i] = (byte) in.read();
                        String s;
                        if (cfaPatternRaw[i] == 0x00)
                        {
                            s = "R";
                        }
                        else if (cfaPatternRaw[i] == 0x01)
                        {
                            s = "G";
                        }
                        else if (cfaPatternRaw[i] == 0x02)
                        {
                            s = "B";
                        }
                        else
                        {
                            s = Integer.toString(cfaPatternRaw[i]);
                        }
                        value += s;
                    }
                    cfaPattern = value;
                    cfaPatternRaw = null;
                    break;
                case 0xA401:
                    key = "CustomRendered";
                    short ns = TiffHeaders.readShort(in, byteOrderType);
                    if (ns == 0)
                    {
                        value = "Normal process";
                    }
                    else if (ns == 1)
                    {
                        value = "Custom process";
                    }
                    else
                    {
                        value = Short.toString(ns);
                    }
                    break;
                case 0xA402:
                    key = "ExposureMode";
                    short exposureMode = TiffHeaders.readShort(in, byteOrderType);
                    if (exposureMode == 0)
                    {
                        value = "Auto exposure";
                    }
                    else if (exposureMode == 1)
                    {
                        value = "Manual exposure";
                    }
                    else if (exposureMode == 2)
                    {
                        value = "Auto bracket";
                    }
                    else
                    {
                        value = Short.toString(exposureMode);
                    }
                    break;
                case 0xA403:
                    key = "WhiteBalance";
                    short whiteBalance = TiffHeaders.readShort(in, byteOrderType);
                    if (whiteBalance == 0)
                    {
                        value = "Auto white balance";
                    }
                    else if (whiteBalance == 1)
                    {
                        value = "Manual white balance";
                    }
                    else
                    {
                        value = Integer.toString(whiteBalance);
                    }
                    break;
                case 0xA404:
                    key = "DigitalZoomRatio";
                    value = TiffHeaders.readInt(in, byteOrderType) + "/" + TiffHeaders.readInt(in, byteOrderType);
                    break;
                case 0xA405:
                    key = "FocalLengthIn35mmFilm";
                    value = Integer.toString(TiffHeaders.readValue(format, in, byteOrderType));
                    break;
                case 0xA406:
                    key = "SceneCaptureType";
                    short sceneCaptureType = TiffHeaders.readShort(in, byteOrderType);
                    if (sceneCaptureType == 0)
                    {
                        value = "Standard";
                    }
                    else if (sceneCaptureType == 1)
                    {
                        value = "Landscape";
                    }
                    else if (sceneCaptureType == 2)
                    {
                        value = "Portrait";
                    }
                    else if (sceneCaptureType == 3)
                    {
                        value = "Night scene";
                    }
                    else
                    {
                        value = Integer.toString(sceneCaptureType);
                    }
                    break;
                case 0xA407:
                    key = "GainControl";
                    value = Integer.toString(TiffHeaders.readValue(format, in, byteOrderType));
                    // The decimal text is matched rather than the number, here and for the tags
                    // below; unlisted values keep the number's text, e.g. 7 stays "7".
                    if (value.equals("0")) value = "None";
                    else if (value.equals("1")) value = "Low gain up";
                    else if (value.equals("2")) value = "High gain up";
                    else if (value.equals("3")) value = "Low gain down";
                    else if (value.equals("4")) value = "High gain down";
                    break;
                case 0xA408:
                    key = "Contrast";
                    value = Integer.toString(TiffHeaders.readValue(format, in, byteOrderType));
                    if (value.equals("0")) value = "Normal";
                    else if (value.equals("1")) value = "Low";
                    else if (value.equals("2")) value = "High";
                    break;
                case 0xA409:
                    key = "Saturation";
                    value = Integer.toString(TiffHeaders.readValue(format, in, byteOrderType));
                    if (value.equals("0")) value = "Normal";
                    else if (value.equals("1")) value = "Low";
                    else if (value.equals("2")) value = "High";
                    break;
                case 0xA40A:
                    key = "Sharpness";
                    value = Integer.toString(TiffHeaders.readValue(format, in, byteOrderType));
                    if (value.equals("0")) value = "Normal";
                    else if (value.equals("1")) value = "Soft";
                    else if (value.equals("2")) value = "Hard";
                    break;
                case 0xA40C:
                    key = "SubjectDistanceRange";
                    value = Integer.toString(TiffHeaders.readValue(format, in, byteOrderType));
                    if (value.equals("0")) value = "Unknown";
                    else if (value.equals("1")) value = "Macro";
                    else if (value.equals("2")) value = "Close";
                    else if (value.equals("3")) value = "Distant";
                    break;
                default:
                    // Unknown tags print the masked tag number in lower-case hex, e.g. 0xA420
                    // becomes "tag a420".
                    key = "tag " + Integer.toHexString(tagNumberLowerByte);
                    // Counts above 1024 are not read, so large blobs never reach description;
                    // smaller ones go through readString whatever their format.
                    if (components > 1024)
                    {
                        value = "not shown";
                    }
                    else
                    {
                        value = TiffHeaders.readString(format, components, in, byteOrderType);
                    }
                    break;
            }
            // Every case sets both key and value, so each decoded entry adds exactly one line
            // here, after the switch.
            description += System.getProperty("line.separator") + "Exif - " + key + ": " + value;
            // Returns to the next entry regardless of how far the case read or where an
            // out-of-line seek or nested parser left the stream; without it the next tag would be
            // read from the data just consumed.
            in.seek(nextEntry);     //continue reading the next tag
        }
        in = null;
    }
}
