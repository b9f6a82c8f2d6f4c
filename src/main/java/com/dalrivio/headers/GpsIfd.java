/*
 * Parses a GPS image file directory with the same entry layout as the Exif one and only builds
 * description text; no coordinates are converted or kept in fields. For each entry the constructor
 * reads tag, format and count, seeks to out-of-line data when it exceeds 4 bytes, formats the
 * value by tag, appends a "GPS - key: value" line, and seeks to the next entry.
 */
package com.dalrivio.headers;

import java.io.IOException;

import com.dalrivio.io.SeekableInputStream;
import com.dalrivio.io.TiffHeaders;

public class GpsIfd
{
	/**
	 * Unsigned view of the 16-bit tag number, so tags read as negative shorts still match the case
	 * labels.
	 */
	private static final int SHORT_MASK = 0xFFFF;
	/**
	 * Bytes per component by format code, used only for the inline-versus-offset size test.
	 */
	private static final int[] BYTES_PER_FORMAT = {1, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8, 8};
	public String description;

	/**
	 * gpsOffset is relative to tiffHeaderPosition. Afterwards the stream sits past the last entry,
	 * or at the value field of an entry whose format or count was negative.
	 */
	public GpsIfd(SeekableInputStream in, short byteOrderType, int tiffHeaderPosition, long gpsOffset)
												throws IOException
	{
        in.seek(gpsOffset + tiffHeaderPosition);
        int numberOfWords = TiffHeaders.readShort(in, byteOrderType);
        description = "GPSString IFD contains " + numberOfWords + " tags";

        String key, value;
        int type;
        int nextEntry;

        while (numberOfWords-- > 0)
        {
            //read first word of every tag
            int tagNumberHigherByte = TiffHeaders.readShort(in, byteOrderType);
            int tagNumberLowerByte = (tagNumberHigherByte & SHORT_MASK);

            //read format
            short format = TiffHeaders.readShort(in, byteOrderType);

            //number of values of a given format
            int components = TiffHeaders.readInt(in, byteOrderType);

            //where to go to read the next tag
            nextEntry = (int)(in.getStreamPosition() + 4);

            // A negative format or count stops the walk while keeping the lines already appended,
            // and keeps a negative index out of the size table.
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
                format_bpc = BYTES_PER_FORMAT[0];
            }

            // More than 4 bytes of data means the value field holds an offset from the TIFF header
            // start, e.g. three components at 8 bytes each give 24 and are seeked to; smaller data
            // is read in place.
            if (components * format_bpc > 4)
            {
                type = TiffHeaders.readInt(in, byteOrderType);    //goto offset
                type += tiffHeaderPosition;
                in.seek(type);
            }

            switch (tagNumberLowerByte)
            {
                case 0x0:
                    key = "GPSVersionID";
                    byte[] gpsVersionIdBuf = new byte[4];
                    value = "";
                    for (int i = 0; i < 4; i++)
                    {
                        gpsVersionIdBuf[i] = in.readByte();
                        if (i < 3)
                        {
                            value += gpsVersionIdBuf[i] + ".";
                        }
                        else
                        {
                            value += gpsVersionIdBuf[i];
                        }
                    }
                    gpsVersionIdBuf = null;
                    break;
                case 0x1:
                    key = "GPSLatitudeRef";
                    // The named tags are passed to readString with their format and count rather
                    // than converted here, so numeric values such as latitude appear in whatever
                    // text form readString produces.
                    value = TiffHeaders.readString(format, components, in, byteOrderType);
                    break;
                case 0x2:
                    key = "GPSLatitude";
                    value = TiffHeaders.readString(format, components, in, byteOrderType);
                    break;
                case 0x3:
                    key = "GPSLongitudeRef";
                    value = TiffHeaders.readString(format, components, in, byteOrderType);
                    break;
                case 0x4:
                    key = "GPSLongitude";
                    value = TiffHeaders.readString(format, components, in, byteOrderType);
                    break;
                case 0x5:
                    key = "GPSAltitudeRef";
                    value = TiffHeaders.readString(format, components, in, byteOrderType);
                    break;
                case 0x6:
                    key = "GPSAltitude";
                    value = TiffHeaders.readString(format, components, in, byteOrderType);
                    break;
                case 0x7:
                    key = "GPSTimeStamp";
                    value = TiffHeaders.readString(format, components, in, byteOrderType);
                    break;
                case 0x8:
                    key = "GPSSatellites";
                    value = TiffHeaders.readString(format, components, in, byteOrderType);
                    break;
                case 0x9:
                    key = "GPSStatus";
                    value = TiffHeaders.readString(format, components, in, byteOrderType);
                    break;
                case 0xA:
                    key = "GPSMeasureMode";
                    value = TiffHeaders.readString(format, components, in, byteOrderType);
                    break;
                default:
                    // Unknown tags print in lower-case hex, e.g. 0x1B becomes "tag 1b".
                    key = "tag " + Integer.toHexString(tagNumberLowerByte);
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

            // Each decoded entry adds exactly one line, prefixed "GPS - ".
            description += System.getProperty("line.separator") + "GPS - " + key + ": " + value;
            // Restores the position of the next entry no matter where the case or an out-of-line
            // seek left the stream.
            in.seek(nextEntry);     //continue reading the next tag
        }
	}

}
