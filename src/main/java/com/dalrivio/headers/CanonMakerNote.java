/*
 * Decodes a Canon maker-note directory into a readable text report and a few numeric fields, all
 * within the constructor. It seeks to the directory, reads a signed 16-bit entry count, then walks
 * 12-byte entries of tag, type, count and a 4-byte value-or-offset field. Each entry becomes a
 * name and value string appended as one line to description; the ColorSpace, SensorInfo and
 * ColorData tags also store numbers in colorSpace, sensorInfo and colorData. After every entry the
 * stream is moved to the start of the next entry, so each case may read any amount or jump to an
 * offset.
 */
package com.dalrivio.headers;

import com.dalrivio.io.SeekableInputStream;
import com.dalrivio.io.TiffHeaders;

import java.io.IOException;
import java.util.Arrays;

/*
This class decodes Canon MakerNotes
 */

public class CanonMakerNote
{
  /**
   * Masks the signed 16-bit tag to its unsigned value, so a raw short of -32768 becomes tag
   * 0x8000.
   */
  private final int tagMask = 0x0000FFFF;
  /**
   * Bytes per value indexed by the entry's type code, for example 3 gives 2 and 5 gives 8; codes
   * 14 and above fall back to index 0.
   */
  private final int[] bytesPerFormat = new int[] { 1, 1, 1, 2, 4, 8, 1, 1, 2,
                                                  4, 8, 4, 8, 8 };
  /**
   * Starts with a count line and gains one line per decoded entry.
   */
  public String description;
  /**
   * Stays null unless the ColorData tag is present; then it holds four values, left at zero when
   * the tag is too short.
   */
  public double[] colorData;
  /**
   * Defaults to 1, the value reported as sRGB, when no ColorSpace tag is read.
   */
  public int colorSpace = 1;
  /**
   * Null unless the SensorInfo tag is present; then it has exactly ValueCount elements.
   */
  public int[] sensorInfo;

  public CanonMakerNote(SeekableInputStream o, short byteOrder,
                    int entryStart, long tiffRecordStart, int ifdType)
                    throws IOException
  {
    o.seek(tiffRecordStart + (long)(entryStart));
    // A negative count from a set high bit makes the loop below not run, leaving only the count
    // line in description.
    int numEntries = TiffHeaders.readShort(o, byteOrder);
    this.description = "Canon MakerNote contains " + numEntries + " tags";
    while (numEntries-- > 0)
    {
      int Tag = TiffHeaders.readShort(o, byteOrder)&tagMask;
      short Type = TiffHeaders.readShort(o, byteOrder);
      int ValueCount = TiffHeaders.readInt(o, byteOrder);
      // The stream now sits at the 4-byte value-or-offset field, so four bytes further is the next
      // 12-byte entry.
      int SaveNextEntryPos = (int)(o.getStreamPosition() + (long)(4));
      // A negative type or count ends parsing; later entries are not read.
      if (Type < 0 || ValueCount < 0)
      {
        break;
      }
      int BytesPerValue; // number of bytes
      if (Type < 14)
        BytesPerValue = bytesPerFormat[Type];
      else
        BytesPerValue = bytesPerFormat[0];
      // Values totalling at most 4 bytes sit in the field the stream already points at; larger
      // ones are elsewhere. For example 2 SHORTs (4 bytes) are read in place, while 3 SHORTs (6
      // bytes) follow the offset.
      if (ValueCount * BytesPerValue > 4)
      {
        // value offset is relative to the entry start
        o.seek(TiffHeaders.readInt(o, byteOrder) + entryStart);
      }
      String name;
      String svalue = "";
      // ifdType fills the upper 16 bits, so the named cases only match when it is 0; with ifdType
      // 1 and tag 0x0001 the key is 0x10001 and the default case reports it as tag 10001.
      int CanonTag = (ifdType<<16) | Tag;
      switch(CanonTag)
      {
        case 0x00000001:
          // Camera Settings
          name = "CanonCameraSettings";
          // Reads ValueCount 16-bit values whatever the declared type and joins them with leading
          // spaces.
          for (int s = 0; s < ValueCount; ++s)
            svalue += " " + TiffHeaders.readShort(o, byteOrder);
          break;
        case 0x00000002:
          // Focal Length Settings
          name = "CanonFocalLength";
          for (int s = 0; s < ValueCount; ++s)
            svalue += " " + TiffHeaders.readShort(o, byteOrder);
          break;
        case 0x00000004:
          // Canon Shot Info
          name = "CanonShotInfo";
          for (int s = 0; s < ValueCount; ++s)
            svalue += " " + TiffHeaders.readShort(o, byteOrder);
          break;
        case 0x00000005:
          // Canon Panorama Tag
          name = "CanonPanorama";
          svalue = TiffHeaders.readString(Type, ValueCount,
                                  o, byteOrder);
          break;
        case 0x00000006:
          // Canon Image Type Tag
          name = "CanonImageType";
          svalue = TiffHeaders.readString(Type, ValueCount,
                                      o, byteOrder);
          break;
        case 0x00000007:
          // Canon Firmware Version String
          name = "CanonFirmwareVersion";
          svalue = TiffHeaders.readString(Type, ValueCount,
                                      o, byteOrder);
          break;
        case 0x00000008:
          // Canon File Number
          name = "FileNumber";
          svalue = TiffHeaders.readString(Type, ValueCount,
                                      o, byteOrder);
          break;
        case 0x00000009:
          // Owner Name
          name = "OwnerName";
          svalue = TiffHeaders.readString(Type, ValueCount,
                                      o, byteOrder);
          break;
        case 0x0000000A:
          // D30 Unknown Tag
          name = "UnknownD30";
          svalue = TiffHeaders.readString(Type, ValueCount,
                                      o, byteOrder);
          break;
        case 0x0000000C: // 12
          // Serial Number
          name = "SerialNumber";
          // Only a single value is read here, regardless of ValueCount.
          svalue = Integer.toString(TiffHeaders.readValue(Type, o, byteOrder));
          break;
        case 0x0000000D: // 13
          // Canon Camera Info Tag
          name = "CanonCameraInfo";
          svalue = TiffHeaders.readString(Type, ValueCount,
                                      o, byteOrder);
          break;
        case 0x0000000F: // 15
          // Custom Functions Tag
          name = "CustomFunctions";
          svalue = TiffHeaders.readString(Type, ValueCount,
                                      o, byteOrder);
          break;
        case 0x00000010: // 16
          // Canon Model ID
          name = "CanonModelID";
          // Reads one 4-byte integer regardless of type and prints it in hex with a 0x prefix.
          svalue = "0x"
                   + Integer.toHexString(TiffHeaders.readInt(o, byteOrder));
          break;
        case 0x00000012: // 18
          // Canon AF Info Tags
          name = "CanonAFInfo";
          for (int s = 0; s < ValueCount; ++s)
            svalue += " " + TiffHeaders.readValue(Type, o, byteOrder);
          break;
        case 0x00000013: // 19
          // Thumbnail Image Valid Area
          name = "ThumbnailImageValidArea";
          for (int s = 0; s < ValueCount; ++s)
            svalue += " " + TiffHeaders.readShort(o, byteOrder);
          break;
        case 0x00000015: // 21
          name = "SerialNumberFormat";
          // Printed in hex without the 0x prefix used for the model ID.
          svalue = Integer.toHexString(TiffHeaders.readInt(o, byteOrder));
          break;
        case 0x00000026: // 38
          name = "CanonAFInfo2";
          for (int s = 0; s < ValueCount; ++s)
            svalue += " " + TiffHeaders.readShort(o, byteOrder);
          break;
        case 0x00000083: // 131
          // Original Decision Data Offset
          name = "OriginalDecisionDataOffset";
          svalue = TiffHeaders.readString(Type, ValueCount,
                                      o, byteOrder);
          break;
        case 0x00000093: // 147
          // Canon File Info
          name = "CanonFileInfo";
          svalue = TiffHeaders.readString(Type, ValueCount,
                                      o, byteOrder);
          break;
        case 0x00000095: // 149
          // Lens Model
          name = "LensModel";
          svalue = TiffHeaders.readString(Type, ValueCount,
                                      o, byteOrder);
          break;
        case 0x00000096: // 150
          // Serial Info
          name = "SerialInfo: ";
          svalue = "InternalSerialNumber "
                   + TiffHeaders.readString(Type, ValueCount,
                                        o, byteOrder);
          break;
        case 0x00000097: // 151
          // Dust Removal Data
          name = "DustRemovalData";
          svalue = TiffHeaders.readString(Type, ValueCount,
                                      o, byteOrder);
          break;
        case 0x00000098: // 152
          // CropInfo
          name = "CropInfo";
          // Always reads exactly four 16-bit values, ignoring ValueCount.
          for (int s = 0; s < 4; ++s)
            svalue += " " + TiffHeaders.readShort(o, byteOrder);
          break;
        case 0x00000099: // 153
          // Custom Functions 2
          name = "CustomFunctions2";
          svalue = TiffHeaders.readString(Type, ValueCount,
                                      o, byteOrder);
          break;
        case 0x0000009A: // 154
        name = "AspectInfo";
          for (int s = 0; s < ValueCount; ++s)
            svalue += " " + TiffHeaders.readValue(Type, o, byteOrder);
        break;
        case 0x000000A0: // 160
          // Processing Info
          name = "ProcessingInfo";
          for (int s = 0; s < ValueCount; ++s)
            svalue += " " + TiffHeaders.readShort(o, byteOrder);
          break;
        case 0x000000AA: // 170
          // Measured Color Info
          name = "MeasuredColor";
          for (int s = 0; s < ValueCount; ++s)
            svalue += " " + TiffHeaders.readShort(o, byteOrder);
          break;
        case 0x000000B4: // 180
          // Color Space
          name = "ColorSpace";
          // Overwrites the default colorSpace; 1 and 2 get names and any other code is shown as
          // its number.
          colorSpace = TiffHeaders.readShort(o, byteOrder);
          if (colorSpace == 1)
            svalue = "sRGB";
          else if (colorSpace == 2)
            svalue = "Adobe RGB";
          else
            svalue = Integer.toString(colorSpace);
          break;
        case 0x000000D0: // 208
          // VRD Offset
          name = "VRDOffset";
          svalue = TiffHeaders.readString(Type, ValueCount,
                                      o, byteOrder);
          break;
        case 0x000000E0: // 224
          // Sensor Info
          name = "SensorInfo";
          // The array starts at no more than 64 slots and doubles when full, capped at ValueCount,
          // so it ends exactly ValueCount long; for 100 values it grows once from 64 to 100, and a
          // count of 0 leaves an empty array.
          int[] info = new int[Math.min(ValueCount, 64)];
          for (int s = 0; s < ValueCount; ++s)
          {
              if (s == info.length)
                info = Arrays.copyOf(info,
                         (int)Math.min((long)ValueCount, 2L * info.length));
              info[s] = TiffHeaders.readShort(o, byteOrder);
              svalue += " " + info[s];
          }
          sensorInfo = info;
          break;
        case 0x00004001:
          // Color Information Tag 1
          name = "ColorData";
          int WB_Offset;
          // The entry count picks the white-balance position: 582 gives 50, 653 gives 68, 5120
          // gives 142 and any other count 126.
          if (ValueCount == 582)
            WB_Offset = 50;
          else if (ValueCount == 653)
            WB_Offset = 68;
          else if (ValueCount == 5120)
            WB_Offset = 142;
          else
            WB_Offset = 126;
          // Only the first WB_Offset/2 + 4 values are kept, since the four white-balance values
          // start at index WB_Offset/2; all values are still printed.
          int[] tempVect = new int[Math.min(ValueCount, WB_Offset/2 + 4)];
          colorData = new double[4];
          for (int s = 0; s < ValueCount; ++s)
          {
            int v = TiffHeaders.readShort(o, byteOrder);
            if (s < tempVect.length)
              tempVect[s] = v;
            svalue += " " + v;
          }
          // The four values are copied only when enough were read. With 582 values WB_Offset is
          // 50, so values 25 to 28 are taken; a 10-value tag under the default offset keeps only
          // 10 of the needed 67 and colorData stays zero.
          if (tempVect.length == WB_Offset/2 + 4)
          {
            for (int s = 0; s < 4; ++s)
              colorData[s] = tempVect[WB_Offset/2 + s];
          }
          tempVect = null;
          break;
        case 0x00004002:
          // Color Information Tag 2
          name = "tag " + Integer.toHexString(CanonTag);
          // The value is not read at all; the seek after the switch still moves on to the next
          // entry.
          svalue = "not shown";
          break;
        case 0x00004003:
          // Color Information Tag 3
          name = "ColorInfo";
          for (int s = 0; s < ValueCount; ++s)
            svalue += " " + TiffHeaders.readShort(o, byteOrder);
          break;
        case 0x00004005:
          // Color Information Tag 5
          name = "tag " + Integer.toHexString(CanonTag);
          svalue = "not shown";
          break;
        case 0x00004010:
          // Custom Picture Style File Name
          name = "CustomPictureStyleFileName";
          svalue = TiffHeaders.readString(Type, ValueCount,
                                      o, byteOrder);
          break;
        case 0x00004015:
          // Vignetting Correction
          name = "VignettingCorr";
          svalue = TiffHeaders.readString(Type, ValueCount,
                                      o, byteOrder);
          break;
        case 0x00004016:
          // Vignetting Correction 2
          name = "VignettingCorr2";
          svalue = TiffHeaders.readString(Type, ValueCount,
                                      o, byteOrder);
          break;
        case 0x00004018:
          // Lighting Optimizer Info
          name = "LightingOpt";
          svalue = TiffHeaders.readString(Type, ValueCount,
                                      o, byteOrder);
          break;
        case 0x00004019:
          // Lens Info
          name = "LensInfo";
          svalue = TiffHeaders.readString(Type, ValueCount,
                                      o, byteOrder);
          break;
        case 0x00004020:
          // Ambience Info
          name = "AmbienceInfo";
          svalue = TiffHeaders.readString(Type, ValueCount,
                                      o, byteOrder);
          break;
        case 0x00004024:
          // Filter Info
          name = "FilterInfo";
          svalue = TiffHeaders.readString(Type, ValueCount,
                                      o, byteOrder);
          break;
        default:
          // Other tags
          name = "tag " + Integer.toHexString(CanonTag);
          // Unknown tags with more than 1024 values are summarised rather than read.
          if (ValueCount > 1024)
            svalue = "not shown";
          else
            svalue = TiffHeaders.readString(Type, ValueCount,
                                        o, byteOrder);
          break;
      }
      // Uses the platform line separator, so the report's line endings depend on the system it
      // runs on.
      description += System.getProperty("line.separator")
                     + "MakerNote - " + name + ": " + svalue;
      // Returns to the next entry whether the case read in place, followed an offset, or read
      // nothing.
      o.seek(SaveNextEntryPos);
    }
  }
}
