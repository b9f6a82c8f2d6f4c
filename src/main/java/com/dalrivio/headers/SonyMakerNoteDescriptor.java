/*
 * Parses one maker-note directory from a TIFF-structured stream into readable text. All the work
 * happens in the constructor. It seeks to the directory, reads its entry count, and then walks
 * each 12-byte entry: a 2-byte tag, a 2-byte format, a 4-byte count, and a 4-byte value-or-offset
 * field. When an entry's data is longer than 4 bytes it jumps to that data, then decodes it with
 * either a per-tag lookup table or a generic TiffHeaders string read. Every entry adds one line to
 * the public description field, and after each entry the shared reader is sought back to the start
 * of the next one.
 */
package com.dalrivio.headers;

import com.dalrivio.io.SeekableInputStream;
import com.dalrivio.io.TiffHeaders;
import java.io.IOException;

/**
 * Holds nothing but the text result, so building an instance moves the caller's reader and leaves
 * it just past the last directory entry that was parsed.
 */
public class SonyMakerNoteDescriptor {
    /**
     * Equals 65535 (0xFFFF) and keeps only the low 16 bits of a tag read as a signed short.
     */
    private final int tagMask = 256 * 256 - 1;

    // number of bytes per value for each TIFF field format; unknown formats use entry 0
    private final int[] bytesPerFormat = new int[]{1, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8, 8};
    /**
     * Starts as a line with the entry count, and the constructor then appends one line per entry
     * in stream order, whether the tag was recognized or not.
     */
    public String description;

    /**
     * Each TiffHeaders read is given byteOrder, and tagStart serves both as the offset of the
     * directory from dataPosition and as the base added to out-of-line value offsets. dataId is
     * shifted into the high 16 bits of the switch key, so any dataId whose shifted value is
     * nonzero sends every tag to the default branch. An IOException from the reader propagates
     * out, so the caller gets no instance.
     */
    public SonyMakerNoteDescriptor(SeekableInputStream reader, short byteOrder, int tagStart, long dataPosition, int dataId) throws IOException {
        String name;
        int startPosition;
        String value = "not recognized";
        short format;
        int subFormat, tagNumber, numberOfValues, length;
        int setting;
        int howMany;

        // Absolute seek, so the reader's position on entry does not matter.
        reader.seek(dataPosition + tagStart);
        // The short result is widened to int with its sign kept. A stored count of 0x8000 or more
        // therefore becomes negative: the loop body never runs, and the description reports the
        // negative number.
        howMany = TiffHeaders.readShort(reader, byteOrder);
        description = "Sony MakerNote contains " + howMany + " tags";
        // The post-decrement runs the body exactly howMany times; a count of zero adds only the
        // header line.
        while (howMany-- > 0) {
            name = null;  // reset for this tag
            // Resetting here means that when a lookup table below has no entry for the value read,
            // the line shows "not recognized" and never the previous tag's label.
            value = "not recognized";

            // Without the mask, high tags would sign-extend to negative ints and miss their cases.
            // For example, the bytes for 0xb001 read as short -20479, and masking gives 45057
            // (0xb001), which matches the SonyModelID case.
            tagNumber = TiffHeaders.readShort(reader, byteOrder) & tagMask;
            // The format is kept as a signed short, and only the range check below decides whether
            // it indexes the size table.
            format = TiffHeaders.readShort(reader, byteOrder);
            // The count is in values, not bytes, and is multiplied by the per-value size below.
            numberOfValues = TiffHeaders.readInt(reader, byteOrder);
            // After tag, format and count the reader sits at the 4-byte value field, so adding 4
            // gives the start of the next entry. For an entry starting at P that is P+12. It is
            // captured before any read or seek of the value moves the reader.
            startPosition = (int) (reader.getStreamPosition() + 4);
            // Negative formats and formats of 14 or more fall back to entry 0 (1 byte), so a value
            // of 1 through 4 is then treated as inline.
            if (format >= 0 && format < bytesPerFormat.length) {
                subFormat = bytesPerFormat[format];
            } else {
                subFormat = bytesPerFormat[0];
            }
            // For example, format 3 (2 bytes) with count 2 gives 4 bytes, which stays inline;
            // count 3 gives 6 bytes, which triggers the offset jump. A negative count makes length
            // negative, so it too is read as inline.
            length = subFormat * numberOfValues;
            // The 4-byte offset is added to tagStart alone, without dataPosition. Once the if is
            // done, the reader sits either at the inline value field or at the out-of-line data,
            // and every case below reads from that position.
            if (length > 4) {
                // values longer than 4 bytes are stored at an offset
                reader.seek(TiffHeaders.readInt(reader, byteOrder) + tagStart);
            }

            // Shift binds tighter than OR, so the key is tagNumber | (dataId << 16). For example,
            // tag 0x2008 with dataId 0 gives 0x2008 and reaches its case, while with dataId 1 it
            // gives 0x12008 and goes to the default branch.
            switch (tagNumber | dataId << 16) {
                // Cases that only call readString hand the entry's own format and count to
                // TiffHeaders and show its result unchanged, with no lookup table.
                case 0x1003:
                    name = "Panorama";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0x2001:
                    name = "PreviewImage";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0x2002:
                    name = "Rating";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0x2004:
                    name = "Contrast";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0x2005:
                    name = "Saturation";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0x2006:
                    name = "Sharpness";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0x2007:
                    name = "Brightness";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                // Reads a 4-byte int whatever format the entry declares. As signed ints, -65536 is
                // 0xFFFF0000 and -65535 is 0xFFFF0001, which is why the two high-half-65535 labels
                // sit on negative constants.
                case 0x2008: // Long Exposure Noise Reduction
                    name = "LongExposureNoiseReduction";
                    setting = TiffHeaders.readInt(reader, byteOrder);
                    if (setting == 0) {
                        value = "Off";
                    } else if (setting == 1) {
                        value = "On (unused)";
                    } else if (setting == 65537) {
                        value = "On (dark subtracted)";
                    } else if (setting == -65536) {
                        value = "Off (65535)";
                    } else if (setting == -65535) {
                        value = "On (65535)";
                    } else if (setting == -1) {
                        value = "n/a";
                    }
                    break;
                // This is the only lookup case that passes the entry's format to the read, through
                // readValue, rather than using a fixed-width readShort or readInt.
                case 0x2009: // hi ISO noise reduction
                    name = "HighISONoiseReduction";
                    setting = TiffHeaders.readValue(format, reader, byteOrder);
                    if (setting == 0) {
                        value = "Off";
                    } else if (setting == 1) {
                        value = "Low";
                    } else if (setting == 2) {
                        value = "Normal";
                    } else if (setting == 3) {
                        value = "High";
                    } else if (setting == 256) {
                        value = "Auto";
                    }
                    break;
                // Reads two consecutive shorts, so four bytes in all, taken from the inline field
                // when the entry is two SHORT values.
                case 0x200a: // HDR
                    name = "HDR";
                    int hdr = TiffHeaders.readShort(reader, byteOrder);  // want a value like Off, Auto, 1 EV, 1.5 EV, 2.0 EV, ..., 6.0 EV
                    int result = TiffHeaders.readShort(reader, byteOrder); // 0 = uncorrected image, 1 = HDR image (good), 2 = HDR image (fail 1), 3 = HDR image (fail 2)
                    String strHDR = null;
                    String strResult = null;
                    if (hdr == 0) {
                        strHDR = "Off";
                    } else if (hdr == 1) {
                        strHDR = "Auto";
                    } else if (hdr == 16) {
                        strHDR = "1.0 EV";
                    } else if (hdr == 17) {
                        strHDR = "1.5 EV";
                    } else if (hdr == 18) {
                        strHDR = "2.0 EV";
                    } else if (hdr == 19) {
                        strHDR = "2.5 EV";
                    } else if (hdr == 20) {
                        strHDR = "3.0 EV";
                    } else if (hdr == 21) {
                        strHDR = "3.5 EV";
                    } else if (hdr == 22) {
                        strHDR = "4.0 EV";
                    } else if (hdr == 23) {
                        strHDR = "4.5 EV";
                    } else if (hdr == 24) {
                        strHDR = "5.0 EV";
                    } else if (hdr == 25) {
                        strHDR = "5.5 EV";
                    } else if (hdr == 26) {
                        strHDR = "6.0 EV";
                    }
                    if (result == 0) {
                        strResult = "Uncorrected image";
                    } else if (result == 1) {
                        strResult = "HDR image (good)";
                    } else if (result == 2) {
                        strResult = "HDR image (fail 1)";
                    } else if (result == 3) {
                        strResult = "HDR image (fail 2)";
                    }
                    // Each half is labelled on its own, with an unknown half shown as "?". If
                    // neither half matches, value keeps "not recognized". For example, hdr 17 with
                    // result 1 gives "1.5 EV HDR image (good)", and hdr 5 with result 1 gives "?
                    // HDR image (good)".
                    if (strHDR != null && strResult != null) {
                        value = strHDR + " " + strResult;
                    } else if (strHDR != null && strResult == null) {
                        value = strHDR + " ?";
                    } else if (strHDR == null && strResult != null) {
                        value = "? " + strResult;
                    }
                    break;
                // The value 255 maps to "n/a". Any other value apart from 0 and 1 keeps "not
                // recognized".
                case 0x200b:
                    name = "MultiFrameNoiseReduction";
                    setting = TiffHeaders.readInt(reader, byteOrder);
                    if (setting == 0) {
                        value = "Off";
                    } else if (setting == 1) {
                        value = "On";
                    } else if (setting == 255) {
                        value = "n/a";
                    }
                    break;
                // The codes are sparse: 11, 12, 14, 15 and the gaps between groups have no label
                // and keep "not recognized".
                case 0x200e:
                    name = "PictureEffect";
                    setting = TiffHeaders.readShort(reader, byteOrder);
                    if (setting == 0) {
                        value = "Off";
                    } else if (setting == 1) {
                        value = "Toy Camera";
                    } else if (setting == 2) {
                        value = "Pop Color";
                    } else if (setting == 3) {
                        value = "Posterization";
                    } else if (setting == 4) {
                        value = "Posterization B/W";
                    } else if (setting == 5) {
                        value = "Retro Photo";
                    } else if (setting == 6) {
                        value = "Soft High Key";
                    } else if (setting == 7) {
                        value = "Partial Color (red)";
                    } else if (setting == 8) {
                        value = "Partial Color (green)";
                    } else if (setting == 9) {
                        value = "Partial Color (blue)";
                    } else if (setting == 10) {
                        value = "Partial Color (yellow)";
                    } else if (setting == 13) {
                        value = "High Contrast Monochrome";
                    } else if (setting == 16) {
                        value = "Toy Camera (normal)";
                    } else if (setting == 17) {
                        value = "Toy Camera (cool)";
                    } else if (setting == 18) {
                        value = "Toy Camera (warm)";
                    } else if (setting == 19) {
                        value = "Toy Camera (green)";
                    } else if (setting == 20) {
                        value = "Toy Camera (magenta)";
                    } else if (setting == 32) {
                        value = "Soft Focus (low)";
                    } else if (setting == 33) {
                        value = "Soft Focus";
                    } else if (setting == 34) {
                        value = "Soft Focus (high)";
                    } else if (setting == 48) {
                        value = "Miniature (auto)";
                    } else if (setting == 49) {
                        value = "Miniature (top)";
                    } else if (setting == 50) {
                        value = "Miniature (middle horizontal)";
                    } else if (setting == 51) {
                        value = "Miniature (bottom)";
                    } else if (setting == 52) {
                        value = "Miniature (left)";
                    } else if (setting == 53) {
                        value = "Miniature (middle vertical)";
                    } else if (setting == 54) {
                        value = "Miniature (right)";
                    } else if (setting == 64) {
                        value = "HDR Painting (low)";
                    } else if (setting == 65) {
                        value = "HDR Painting";
                    } else if (setting == 66) {
                        value = "HDR Painting (high)";
                    } else if (setting == 80) {
                        value = "Rich-tone Monochrome";
                    } else if (setting == 97) {
                        value = "Water Color";
                    } else if (setting == 98) {
                        value = "Water Color 2";
                    } else if (setting == 112) {
                        value = "Illustration (low)";
                    } else if (setting == 113) {
                        value = "Illustration";
                    } else if (setting == 114) {
                        value = "Illustration (high)";
                    }
                    break;
                // Only 0 through 3 are labelled; the value is read as a full 4-byte int.
                case 0x200f:
                    name = "SoftSkinEffect";
                    setting = TiffHeaders.readInt(reader, byteOrder);
                    if (setting == 0) {
                        value = "Off";
                    } else if (setting == 1) {
                        value = "Low";
                    } else if (setting == 2) {
                        value = "Mid";
                    } else if (setting == 3) {
                        value = "High";
                    }
                    break;
                // In this case and the next two, only 0 and 2 are mapped, so a stored 1 keeps "not
                // recognized".
                case 0x2011:
                    name = "VignettingCorrection";
                    setting = TiffHeaders.readInt(reader, byteOrder);
                    if (setting == 0) {
                        value = "Off";
                    } else if (setting == 2) {
                        value = "Auto";
                    }
                    break;
                case 0x2012:
                    name = "LateralChromaticAberration";
                    setting = TiffHeaders.readInt(reader, byteOrder);
                    if (setting == 0) {
                        value = "Off";
                    } else if (setting == 2) {
                        value = "Auto";
                    }
                    break;
                case 0x2013:
                    name = "DistortionCorrectionSetting";
                    setting = TiffHeaders.readInt(reader, byteOrder);
                    if (setting == 0) {
                        value = "Off";
                    } else if (setting == 2) {
                        value = "Auto";
                    }
                    break;
                // Java evaluates concatenation operands left to right, so the first of the two
                // consecutive ints is reported as the amber shift and the second as the magenta
                // shift. Together they read 8 bytes, so they come from the offset target whenever
                // the entry's declared size is over 4 bytes.
                case 0x2014:
                    name = "WBShiftAB_GM";
                    value = "amber shift: " + TiffHeaders.readInt(reader, byteOrder) + " magenta shift: " + TiffHeaders.readInt(reader, byteOrder);
                    break;
                case 0x2016:
                    name = "AutoPortraitFramed";
                    setting = TiffHeaders.readShort(reader, byteOrder);
                    if (setting == 0) {
                        value = "No";
                    } else if (setting == 1) {
                        value = "Yes";
                    }
                    break;
                // Read as a 4-byte int; values above 3 keep "not recognized".
                case 0x2017:
                    name = "FlashAction";
                    setting = TiffHeaders.readInt(reader, byteOrder);
                    if (setting == 0) {
                        value = "Did not fire";
                    } else if (setting == 1) {
                        value = "Flash Fired";
                    } else if (setting == 2) {
                        value = "External Flash Fired";
                    } else if (setting == 3) {
                        value = "Wireless Controlled Flash Fired";
                    }
                    break;
                case 0x201a:
                    name = "ElectronicFrontCurtainShutter";
                    setting = TiffHeaders.readInt(reader, byteOrder);
                    if (setting == 0) {
                        value = "Off";
                    } else if (setting == 1) {
                        value = "On";
                    }
                    break;
                case 0x201b:
                    name = "FocusMode";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0x201c:
                    name = "AFAreaModeSetting";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0x201d:
                    name = "FlexibleSpotPosition";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0x201e:
                    name = "AFPointSelected";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0x2020:
                    name = "AFPointsUsed";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0x2021:
                    name = "AFTracking";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0x2022:
                    name = "FocalPlaneAFPointsUsed";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0x2023:
                    name = "MultiFrameNREffect";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0x2026:
                    name = "WBShiftAB_GM_Precise";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0x2027:
                    name = "FocusLocation";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0x2028:
                    name = "VariableLowPassFilter";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                // Read as a short, so only the first two bytes of the value field are used.
                case 0x2029:
                    name = "RAWFileType";
                    setting = TiffHeaders.readShort(reader, byteOrder);
                    if (setting == 0) {
                        value = "Compressed RAW";
                    } else if (setting == 1) {
                        value = "Uncompressed RAW";
                    }
                    break;
                case 0x202a:
                    name = "Tag202a";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0x202b:
                    name = "PrioritySetInAWB";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0x202c:
                    name = "MeteringMode2";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0x202d:
                    name = "ExposureStandardAdjustment";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                // The two shorts are read in order. The first selects between the JPEG-only labels
                // (0) and the RAW labels (1), and the second picks the JPEG level 0 to 3. For
                // example, 1 then 2 gives "RAW + Fine JPEG"; any other pair keeps "not
                // recognized".
                case 0x202e: // quality 1 and quality 2
                    name = "Quality";
                    setting = TiffHeaders.readShort(reader, byteOrder);
                    int qual = TiffHeaders.readShort(reader, byteOrder);  // has two values
                    if (setting == 0 && qual == 0) {
                        value = "n/a";
                    } else if (setting == 0 && qual == 1) {
                        value = "Standard JPEG";
                    } else if (setting == 0 && qual == 2) {
                        value = "Fine JPEG";
                    } else if (setting == 0 && qual == 3) {
                        value = "Extra Fine JPEG";
                    } else if (setting == 1 && qual == 0) {
                        value = "RAW";
                    } else if (setting == 1 && qual == 1) {
                        value = "RAW + Standard JPEG";
                    } else if (setting == 1 && qual == 2) {
                        value = "RAW + Fine JPEG";
                    } else if (setting == 1 && qual == 3) {
                        value = "RAW + Extra Fine JPEG";
                    }
                    break;
                case 0x202f:
                    name = "PixelShiftInfo";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0x2031:
                    name = "SerialNumber";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0x3000:
                    name = "ShotInfo";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0xb000:
                    name = "FileFormat";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0xb001:
                    name = "SonyModelID";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0xb020:
                    name = "CreativeStyle";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0xb021:
                    name = "ColorTemperature";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0xb022:
                    name = "ColorCompensationFilter";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0xb023:
                    name = "SceneMode";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0xb024:
                    name = "ZoneMatching";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0xb025:
                    name = "DynamicRangeOptimizer";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0xb026:
                    name = "ImageStabilization";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0xb028:
                    name = "MinoltaMakerNote";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0xb029:
                    name = "ColorMode";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0xb02a:
                    name = "LensSpec";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0xb02b:
                    name = "FullImageSize";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0xb02c:
                    name = "PreviewImageSize";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0xb040:
                    name = "Macro";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0xb041:
                    name = "ExposureMode";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                // The same label "FocusMode" is also used for 0x201b and 0xb04e, and
                // "DynamicRangeOptimizer" for both 0xb025 and 0xb04f. The description can
                // therefore contain repeated names, and they cannot serve as unique keys.
                case 0xb042:
                    name = "FocusMode";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0xb043:
                    name = "AFAreaMode";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0xb044:
                    name = "AFIlluminator";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0xb047:
                    name = "JPEGQuality";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0xb048:
                    name = "FlashLevel";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0xb049:
                    name = "ReleaseMode";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0xb04a:
                    name = "SequenceNumber";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0xb04b:
                    name = "Anti-Blur";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0xb04e:
                    name = "FocusMode";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0xb04f:
                    name = "DynamicRangeOptimizer";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0xb050:
                    name = "HighISONoiseReduction2";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                case 0xb052:
                    name = "IntelligentAuto";
                    value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    break;
                // The codes are compared as hex constants, and gaps such as 0x000c, 0x000d and
                // 0x0010 keep "not recognized".
                case 0xb054:
                    name = "WhiteBalance";
                    setting = TiffHeaders.readShort(reader, byteOrder);
                    if (setting == 0x0000) {
                        value = "Auto";
                    } else if (setting == 0x0004) {
                        value = "Custom";
                    } else if (setting == 0x0005) {
                        value = "Daylight";
                    } else if (setting == 0x0006) {
                        value = "Cloudy";
                    } else if (setting == 0x0007) {
                        value = "Cool White Fluorescent";
                    } else if (setting == 0x0008) {
                        value = "Day White Fluorescent";
                    } else if (setting == 0x0009) {
                        value = "Daylight Fluorescent";
                    } else if (setting == 0x000a) {
                        value = "Incandescent2";
                    } else if (setting == 0x000b) {
                        value = "Warm White Fluorescent";
                    } else if (setting == 0x000e) {
                        value = "Incandescent";
                    } else if (setting == 0x000f) {
                        value = "Flash";
                    } else if (setting == 0x0011) {
                        value = "Underwater 1 (Blue Water)";
                    } else if (setting == 0x0012) {
                        value = "Underwater 2 (Green Water)";
                    } else if (setting == 0x0013) {
                        value = "Underwater Auto";
                    }
                    break;


                // Unlisted tags are named by their full key in lowercase hex with no leading
                // zeros. For example, tag 0x0102 with dataId 0 gives "tag 102", and tag 0x2008
                // with dataId 1 gives "tag 12008".
                default:
                    name = "tag " + Integer.toHexString(tagNumber | dataId << 16);
                    // Above 1024 values the data is not read at all. Skipping the read needs no
                    // special handling, because the seek at the end of the loop restores the
                    // position anyway.
                    if (numberOfValues > 1024) {
                        value = "not shown";
                    } else {
                        value = TiffHeaders.readString(format, numberOfValues, reader, byteOrder);
                    }
            }
            // The platform line separator is used, so lines end with \n on Unix and \r\n on
            // Windows. name is never null here because every branch sets it.
            description += System.getProperty("line.separator") + "MakerNote - " + name + ": " + value;
            // This seek is needed because the cases read different amounts and may have jumped to
            // an offset. Without it, the next tag would be read from inside a value or from
            // out-of-line data instead of the next 12-byte entry.
            reader.seek(startPosition);  // move it on for the next one
        }
        name = null;
        value = null;
    }
}
