/*
 * Parses a Nikon maker-note block inside a TIFF/EXIF stream. Each directory entry becomes a
 * "MakerNote - name: value" line in description, and values needed later (compression,
 * linearization table, colour-balance bytes, white-balance levels, serial number, shutter count)
 * are copied into public fields. The constructor does all the work: it checks for a "NIKON"
 * signature, switches the stream to the maker note's byte order, walks the entries, and restores
 * the caller's byte order. Each entry is read and the stream is then re-seeked to the next entry,
 * so a case that reads more or less than its value does not shift the walk. Out-of-line values are
 * located relative to the maker note's byte-order mark, not the outer file.
 */
package com.dalrivio.headers;

import com.dalrivio.io.SeekableInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import static com.dalrivio.io.TiffHeaders.readAsciiString;
import static com.dalrivio.io.TiffHeaders.readByteOrder;
import static com.dalrivio.io.TiffHeaders.readInt;
import static com.dalrivio.io.TiffHeaders.readShort;
import static com.dalrivio.io.TiffHeaders.readValue;
import static com.dalrivio.io.TiffHeaders.readString;

public class NikonMakerNote {

    public String description;
    private static final int SHORT_MASK = 0xFFFF;
    /**
     * Stays at 1 when no ColorSpace entry is parsed; otherwise it holds the raw short read by case
     * 0x001e.
     */
    public short colorSpaceCode = 1;
    public boolean bigEndian;
    public String serialNumber;
    public int compression = 0;
    public int shutterCount = 0;
    /**
     * Set only when the 0x0096 entry is reached; the linearization fields below otherwise stay
     * null or zero.
     */
    public boolean hasLinearizationTable = false;
    public int linearizationTableHeaderA;
    public int linearizationTableHeaderB;
    public int[] linearizationParams;
    public int linearizationCurveLength;
    public int[] linearizationCurve;
    /**
     * The absolute stream position where the colour-balance bytes begin, captured before they are
     * copied into colorBalanceData.
     */
    public long colorBalanceOffset;
    public byte[] colorBalanceData;
    public double[] whiteBalanceRbLevels;
    /**
     * Stays -1 unless the ISO entry (tag 0x0002 with ifdId 0) is parsed; it then holds the second
     * of that entry's two shorts.
     */
    public int isoRaw = -1;
    
    /**
     * Bytes per component, indexed by the entry's format code. For example, code 4 maps to 4, so
     * one component fills the 4-byte value slot exactly. Codes of 14 or more fall back to index 0.
     */
    private final static int[] BYTES_PER_FORMAT = {
        1, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8, 8
    };
    
    /**
     * end is the stream position where the maker-note block starts. ifdId is shifted into the
     * upper 16 bits of the switch key, so any ifdId other than 0 lifts every key above the named
     * cases and every entry lands in the default branch. For example, ifdId 1 with tag 0x0002
     * gives 0x10002.
     */
    public NikonMakerNote(SeekableInputStream sbuf, long end, int ifdId) throws IOException {
        sbuf.seek(end);
        // Saved so the caller's byte order can be restored at the end. The early return below
        // happens before any change to the order, so it needs no restore.
        ByteOrder endian = sbuf.getByteOrder();
        String x = "";
        // Reads 18 bytes as characters and accepts the block only if they contain "NIKON" in any
        // letter case. Otherwise the constructor returns with description null and every field at
        // its default.
        for (int i = 0; i < 18; i++) {
            x += (char) sbuf.readByte();
        }
        if (!x.toUpperCase().trim().contains("NIKON")) {
            return;
        } else {
            x = null;
        }
        // The byte-order mark sits 10 bytes into the block. Its position is kept as start because
        // every out-of-line value offset below is added to it.
        sbuf.seek(end + 10);
        int start = (int) sbuf.getStreamPosition();
        // Besides setting bigEndian, the stream's own order is switched, because the linearization
        // case reads with sbuf.readShort() directly rather than through readShort with an explicit
        // order.
        short makerNoteByteOrder = readByteOrder(sbuf);
        // 0x4949 ("II") marks Intel byte order
        if (makerNoteByteOrder == 0x4949) {
            sbuf.setByteOrder(ByteOrder.LITTLE_ENDIAN);
            bigEndian = false;
        } else {
            sbuf.setByteOrder(ByteOrder.BIG_ENDIAN);
            bigEndian = true;
        }
        sbuf.seek(end + 14);
        // The value read at end+14 drives a relative seek: from the position after that read, the
        // stream moves forward by the value minus 8 to reach the entry count read next.
        int tiffHeaderNumber = readInt(sbuf, makerNoteByteOrder);
        sbuf.seek(sbuf.getStreamPosition() + tiffHeaderNumber - 8);
        
        int numDirEntries;
        int tag;
        short formatCode;
        int componentCount;
        int byteCount;
        long value;
        int nextEntry;
        String tagValueString = "";
        String tagName;
       
        // The count goes into the description header as read, even if the walk below stops early.
        numDirEntries = readShort(sbuf, makerNoteByteOrder);
        description = "Nikon MakerNote contains " + numDirEntries + " tags";
        while (numDirEntries-- > 0) { 
            // Masked because readShort yields a signed short. For example, 0x8001 read as -32767
            // becomes 32769, which keeps the switch keys non-negative.
            tag = readShort(sbuf, makerNoteByteOrder) & SHORT_MASK;
            formatCode = readShort(sbuf, makerNoteByteOrder);
            componentCount = readInt(sbuf, makerNoteByteOrder);
            // Each entry's value slot is the 4 bytes after the count. Remembering the position
            // past that slot lets the loop resume there, whether the value was read in place, at
            // an offset, or only partly.
            nextEntry = (int) (sbuf.getStreamPosition() + 4);
            // Check that formatCode and componentCount are valid
            if ((formatCode < 0) || (componentCount < 0)) {
                // A negative format code would index outside BYTES_PER_FORMAT, so the whole walk
                // stops here. The lines already added to description are kept, and the byte order
                // is still restored after the loop.
                break;
            }
            // Calculate the total byte size
            if (formatCode < 14) {
                // For example, format code 3 with 3 components gives 3 × 2 = 6 bytes, which
                // exceeds the slot and takes the offset path below.
                byteCount = componentCount * BYTES_PER_FORMAT[formatCode];
            } else {
                byteCount = componentCount * BYTES_PER_FORMAT[0];
            }
            // values larger than four bytes are stored at an offset
            if (byteCount > 4) {
                // The slot is read as an offset from start, the byte-order mark, rather than from
                // the beginning of the file. Smaller values are read in place from the slot
                // itself.
                value = readInt(sbuf, makerNoteByteOrder);
                sbuf.seek((long) start + value);
            }
            // MakerNote (Nikon) Tags
            switch (tag|(ifdId<<16)) {
                case 0x0001:
                    tagName = "MakerNoteVersion";
                    tagValueString = "";
                    for (int i = 0; i < componentCount; i++) {
                        tagValueString += (char) sbuf.readByte();
                    }
                    break;
                case 0x0002:
                    tagName = "ISO";
                    // Two shorts are read and both appear in the report, separated by a space;
                    // only the second is also kept, in isoRaw.
                    tagValueString = readShort(sbuf, makerNoteByteOrder) + " " + (isoRaw = readShort(sbuf, makerNoteByteOrder));
                    break;
                case 0x0003:
                    tagName = "ColorMode";
                    tagValueString = readAsciiString(componentCount, sbuf, makerNoteByteOrder);
                    break;
                case 0x0004:
                    tagName = "Quality";
                    tagValueString = readAsciiString(componentCount, sbuf, makerNoteByteOrder);
                    break;
                case 0x0005:
                    tagName = "WhiteBalance";
                    tagValueString = readAsciiString(componentCount, sbuf, makerNoteByteOrder);
                    break;
                case 0x0006:
                    tagName = "Sharpening";
                    tagValueString = readAsciiString(componentCount, sbuf, makerNoteByteOrder);
                    break;
                case 0x0007:
                    tagName = "FocusMode";
                    tagValueString = readAsciiString(componentCount, sbuf, makerNoteByteOrder);
                    break;
                case 0x0008:
                    tagName = "FlashSetting";
                    tagValueString = readAsciiString(componentCount, sbuf, makerNoteByteOrder);
                    break;
                case 0x0009:
                    tagName = "FlashType";
                    tagValueString = readAsciiString(componentCount, sbuf, makerNoteByteOrder);
                    break;
                case 0x000b:    
                    tagName = "WhiteBalanceFineTune";
                    tagValueString = readString(formatCode, componentCount, sbuf, makerNoteByteOrder);
                    break;
                case 0x000c:    
                    tagName = "WB_RBLevels";
                    List<Double> rbLevels = new ArrayList<>();
                    tagValueString = "";
                    // Each component is an int numerator and denominator pair; for example, 512
                    // and 256 store 2.0 and append " 512/256". A zero denominator yields Infinity
                    // or NaN rather than an exception, because the division is done in double.
                    for (int i = 0; i < componentCount; i++) {
                        int n = readInt(sbuf, makerNoteByteOrder);
                        int d = readInt(sbuf, makerNoteByteOrder);
                        rbLevels.add((double) n / (double) d);
                        tagValueString += " " + n + "/" + d;
                    }
                    // Sized to the pairs actually read, so the array is empty when componentCount
                    // is 0.
                    whiteBalanceRbLevels = new double[rbLevels.size()];
                    for (int i = 0; i < whiteBalanceRbLevels.length; i++) {
                        whiteBalanceRbLevels[i] = rbLevels.get(i);
                    }
                    break;                      
                case 0x000d:   
                    tagName = "ProgramShift";
                    tagValueString = readString(formatCode, componentCount, sbuf, makerNoteByteOrder);
                    break;
                case 0x000e:    
                    tagName = "ExposureDifference";
                    tagValueString = readString(formatCode, componentCount, sbuf, makerNoteByteOrder);
                    break;
                case 0x0011:
                    tagName = "PreviewIFD";
                    break;
                case 0x0012:
                    tagName = "FlashExposureComp";
                    tagValueString = readString(formatCode, componentCount, sbuf, makerNoteByteOrder);
                    break;
                case 0x0013:
                    tagName = "ISOSetting";
                    tagValueString = readString(formatCode, componentCount, sbuf, makerNoteByteOrder);
                    break;
                case 0x0017:
                    tagName = "ExternalFlashExposureComp";
                    tagValueString = readString(formatCode, componentCount, sbuf, makerNoteByteOrder);
                    break;
                case 0x0018:
                    tagName = "FlashExposureBracketValue";
                    tagValueString = readString(formatCode, componentCount, sbuf, makerNoteByteOrder);
                    break;
                case 0x0019:
                    tagName = "ExposureBracketValue";
                    tagValueString = readString(formatCode, componentCount, sbuf, makerNoteByteOrder);
                    break;
                case 0x001b:
                    tagName = "CropHiSpeed";
                    tagValueString = readString(formatCode, componentCount, sbuf, makerNoteByteOrder);
                    break;
                case 0x001c:
                    tagName = "ExposureTuning";
                    tagValueString = readString(formatCode, componentCount, sbuf, makerNoteByteOrder);
                    break;
                case 0x001d:
                    tagName = "SerialNumber";
                    tagValueString = serialNumber = readAsciiString(componentCount, sbuf, makerNoteByteOrder);
                    break;
                case 0x001e:
                    tagName = "ColorSpace";
                    // Codes 1 and 2 get names and any other code is reported as its number, while
                    // colorSpaceCode keeps the raw value in every case.
                    colorSpaceCode = readShort(sbuf, makerNoteByteOrder);
                    if (colorSpaceCode == 1) {
                        tagValueString = "sRGB";
                    } else if (colorSpaceCode == 2) {
                        tagValueString = "Adobe RGB";
                    } else {
                        tagValueString = Integer.toString(colorSpaceCode);
                    }
                    break;
                case 0x001f:
                    tagName = "VRInfo";
                    tagValueString = readString(formatCode, componentCount, sbuf, makerNoteByteOrder);
                    break;
                case 0x0020:
                    tagName = "ImageAuthentication";
                    // Only one byte is read, whatever the count. 0 and 1 get names, and any other
                    // byte stays as its decimal text.
                    tagValueString = Integer.toString(sbuf.read());
                    if (tagValueString.equals("0")) {
                        tagValueString = "Off";
                    } else if (tagValueString.equals("1")) {
                        tagValueString = "On";
                    }
                    break;
                case 0x0022:
                    tagName = "ActiveD-Lighting";
                    // readValue chooses the read width from the format code. Unlisted values such
                    // as 2 stay as digits, and 65535 maps to "Auto".
                    tagValueString = Integer.toString(readValue(formatCode, sbuf, makerNoteByteOrder));
                    if (tagValueString.equals("0")) {
                        tagValueString = "Off";
                    } else if (tagValueString.equals("1")) {
                        tagValueString = "Low";
                    } else if (tagValueString.equals("3")) {
                        tagValueString = "Normal";
                    } else if (tagValueString.equals("5")) {
                        tagValueString = "High";
                    } else if (tagValueString.equals("7")) {
                        tagValueString = "Extra High";
                    } else if (tagValueString.equals("65535")) {

                          tagValueString = "Auto";
                    }
                    break;
                case 0x0023:
                    tagName = "PictureControlData";
                    break;
                case 0x0024:
                    tagName = "WorldTime";
                    break;
                case 0x0025:
                    tagName = "ISOInfo";
                    break;
                case 0x0083:
                    tagName = "LensType";
                    tagValueString = Integer.toString(sbuf.read());
                    break;
                case 0x0084:
                    tagName = "Lens";
                    tagValueString = readString(formatCode, componentCount, sbuf, makerNoteByteOrder);
                    break;
                case 0x0087:
                    tagName = "FlashMode";
                    // Unlisted flash codes, such as 2, are left as their decimal text.
                    tagValueString = Integer.toString(sbuf.read());
                    if (tagValueString.equals("0")) {
                        tagValueString = "Did Not Fire";
                    } else if (tagValueString.equals("1")) {
                        tagValueString = " Fired, Manual";
                    } else if (tagValueString.equals("3")) {
                        tagValueString = "Not Ready";
                    } else if (tagValueString.equals("7")) {
                        tagValueString = "Fired, External";
                    } else if (tagValueString.equals("8")) {
                        tagValueString = "Fired, Commander Mode";
                    } else if (tagValueString.equals("9")) {
                        tagValueString = "Fired, TTL Mode";
                }
                    break;
                case 0x0089:
                    tagName = "ShootingMode";
                    tagValueString = Integer.toString(readValue(formatCode, sbuf, makerNoteByteOrder));
                    break;
                case 0x008b:
                    tagName = "LensFStops";
                    tagValueString = readString(formatCode, componentCount, sbuf, makerNoteByteOrder);
                    break;
                case 0x008c:
                    tagName = "ContrastCurve";
                    tagValueString = readString(formatCode, componentCount, sbuf, makerNoteByteOrder);
                    break;
                case 0x0091:
                    tagName = "ShotInfo";
                    tagValueString = "not shown";
                    break;
                case 0x0093:
                    tagName = "NEFCompression";
                    // Codes 1 to 4 get names and any other code is reported as its number. The raw
                    // code is kept in compression either way.
                    compression = readShort(sbuf, makerNoteByteOrder);
                    if (compression == 1) {
                        tagValueString = "Lossy (type 1)";
                    } else if (compression == 2) {
                        tagValueString = "Uncompressed";
                    } else if (compression == 3) {
                        tagValueString = "Lossless";
                    } else if (compression == 4) {
                        tagValueString = "Lossy (type 2)";
                    } else {
                        tagValueString = Integer.toString(compression);
                    }
                    break;
                case 0x0095:
                    tagName = "NoiseReduction";
                    tagValueString = readString(formatCode, componentCount, sbuf, makerNoteByteOrder);
                    break;
                case 0x0096:
                    hasLinearizationTable = true;
                    tagName = "NEFLinearizationTable";
                    // Position of the table's first byte, needed for the fixed jump near the end
                    // of this case.
                    long startOffset = sbuf.getStreamPosition();
                    tagValueString = "";
                    linearizationTableHeaderA = sbuf.read();
                    linearizationTableHeaderB = sbuf.read();
                    // Both header bytes are written in hex without padding, so 0x44 and 0x20
                    // produce "4420".
                    tagValueString += Integer.toHexString(linearizationTableHeaderA) + Integer.toHexString(linearizationTableHeaderB);
                    linearizationParams = new int[4];
                    for (int i = 0; i < 4; i++) {
                        // These reads use the stream's own byte order, which was switched to the
                        // maker-note order earlier.
                        linearizationParams[i] = sbuf.readShort();
                        tagValueString += " " + linearizationParams[i];
                    }
                    linearizationCurveLength = sbuf.readShort();
                    tagValueString += " " + linearizationCurveLength;
                    // Math.max stops a negative length from throwing when the array is created;
                    // the loop then runs zero times and the curve stays empty.
                    linearizationCurve = new int[Math.max(linearizationCurveLength, 0)];
                    for (int i = 0; i < linearizationCurveLength; i++) {
                        linearizationCurve[i] = sbuf.readShort();
                        tagValueString += " " + linearizationCurve[i];
                    }
                    // For this header pair only, one more short is read at a fixed 562 bytes past
                    // the table start and added to the report. It is not stored in any field.
                    if ((linearizationTableHeaderA == 0x44) && (linearizationTableHeaderB == 0x20)) {
                        sbuf.seek(startOffset + 562);
                        tagValueString += " " + sbuf.readShort();
                    }
                    break;
                case 0x0097:
                    tagName = "ColorBalance";
                    ByteArrayOutputStream colorBalanceBytes = new ByteArrayOutputStream();
                    // Captured before reading, so it points at the first raw byte. componentCount
                    // bytes are then copied both into colorBalanceData and, as signed decimals,
                    // into the report.
                    colorBalanceOffset = sbuf.getStreamPosition();
                    tagValueString = "";
                    for (int i = 0; i < componentCount; i++) {
                        byte colorBalanceByte = sbuf.readByte();
                        colorBalanceBytes.write(colorBalanceByte);
                        tagValueString += " " + colorBalanceByte;
                    }
                    colorBalanceData = colorBalanceBytes.toByteArray();
                    break;
                case 0x0098:
                    tagName = "LensData";
                    tagValueString = readString(formatCode, componentCount, sbuf, makerNoteByteOrder);
                    break;
                case 0x0099:
                    tagName = "RawImageCenter";
                    tagValueString = Integer.toString(readValue(formatCode, sbuf, makerNoteByteOrder));
                    break;
                case 0x009E:
                    tagName = "RetouchHistory";
                    tagValueString = readString(formatCode, componentCount, sbuf, makerNoteByteOrder);
                    break;
                case 0x00A7:
                    tagName = "ShutterCount";
                    // The assignment inside the call keeps the number in shutterCount as well as
                    // reporting it.
                    tagValueString = Integer.toString(shutterCount = readValue(formatCode, sbuf, makerNoteByteOrder));
                    break;
                case 0x00A8:
                    tagName = "FlashInfo";
                    tagValueString = readString(formatCode, componentCount, sbuf, makerNoteByteOrder);
                    break;
                case 0x00B0:
                    tagName = "MultiExposure";
                    tagValueString = readString(formatCode, componentCount, sbuf, makerNoteByteOrder);
                    break;
                case 0x00B1:
                    tagName = "HighISONoiseReduction";
                    // Always read as a short, whatever the format code. 0, 1, 2, 4 and 6 get
                    // names, and other values stay numeric.
                    tagValueString = Integer.toString(readShort(sbuf, makerNoteByteOrder));
                    if (tagValueString.equals("0")) {
                        tagValueString = "Off";
                    } else if (tagValueString.equals("1")) {
                        tagValueString = "Minimal";
                    } else if (tagValueString.equals("2")) {
                        tagValueString = "Low";
                    } else if (tagValueString.equals("4")) {
                        tagValueString = "Normal";
                    } else if (tagValueString.equals("6")) {
                        tagValueString = "High";
                    }
                    break;
                case 0x00B6:
                    tagName = "PowerUpTime";
                    tagValueString = readString(formatCode, componentCount, sbuf, makerNoteByteOrder);
                    break;
                case 0x00B7:
                    tagName = "AFInfo2";
                    tagValueString = readString(formatCode, componentCount, sbuf, makerNoteByteOrder);
                    break;
                case 0x00B8:
                    tagName = "FileInfo";
                    tagValueString = readString(formatCode, componentCount, sbuf, makerNoteByteOrder);
                    break;
                case 0x00B9:
                    tagName = "AFTune";
                    tagValueString = readString(formatCode, componentCount, sbuf, makerNoteByteOrder);
                    break;
                default:
                    // Unknown keys are labelled with their hex value, including any ifdId bits;
                    // for example, tag 0x00a0 with ifdId 0 gives "tag a0".
                    tagName = "tag " + Integer.toHexString(tag|(ifdId<<16));
                    // Values with more than 1024 components are not read and get a placeholder
                    // instead. The seek to nextEntry below keeps the walk aligned anyway.
                    if (componentCount > 1024) {
                        tagValueString = "not shown";
                    } else {
                        tagValueString = readString(formatCode, componentCount, sbuf, makerNoteByteOrder);
                }
                    break;
            }
                // Each entry adds one line, prefixed by the platform line separator, beneath the
                // count line written before the loop.
                description = description + System.getProperty("line.separator") + "MakerNote" + " - " + tagName + ": " + tagValueString;
                // Returning to nextEntry discards wherever the case left the stream, including
                // after the offset seek for large values.
                sbuf.seek(nextEntry);
            }
        nextEntry = 0;
        start = 0;
        makerNoteByteOrder = 0;
        tagName = null;
        tagValueString = null;
        // Restores the byte order the caller had on entry, since the stream was switched to the
        // maker note's order above.
        sbuf.setByteOrder(endian);
        endian = null;
    }
}
