/*
 * Reads an Exif interoperability IFD and collects each entry's tag and value as lines of text;
 * offsets count from tiffHeaderPosition.
 */
package com.dalrivio.headers;

import java.io.IOException;

import com.dalrivio.io.SeekableInputStream;
import com.dalrivio.io.TiffHeaders;

/**
 * The Exif interoperability IFD: its tags as text in description, read like GpsIfd.
 */
public class InteropIfd
{
	private static final int SHORT_MASK = 0xFFFF;
	private static final int[] BYTES_PER_FORMAT = {1, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8, 8};
	public String description;

	public InteropIfd(SeekableInputStream in, short byteOrderType, int tiffHeaderPosition, long interopOffset)
												throws IOException
	{
		in.seek(interopOffset + tiffHeaderPosition);
		int numberOfWords = TiffHeaders.readShort(in, byteOrderType);
		description = "Interoperability IFD contains " + numberOfWords + " tags";
		while (numberOfWords-- > 0)
		{
			// Masked so the tag's hex text is unsigned.
			int tag = TiffHeaders.readShort(in, byteOrderType) & SHORT_MASK;
			short format = TiffHeaders.readShort(in, byteOrderType);
			int components = TiffHeaders.readInt(in, byteOrderType);
			// The entry's last four bytes hold the value or its offset, so the next entry starts
			// four bytes on in either case.
			int nextEntry = (int) (in.getStreamPosition() + 4);
			if (format < 0 || components < 0)
			{
				break;
			}
			// Formats from 14 up count as one byte each.
			int bytesPerComponent = format < 14 ? BYTES_PER_FORMAT[format] : BYTES_PER_FORMAT[0];
			// Larger values lie at an offset: two components of format 4 take 8 bytes.
			if (components * bytesPerComponent > 4)
			{
				in.seek(TiffHeaders.readInt(in, byteOrderType) + tiffHeaderPosition);
			}
			String value = components > 1024 ? "not shown" : TiffHeaders.readString(format, components, in, byteOrderType);
			description += System.lineSeparator() + "Interoperability - tag " + Integer.toHexString(tag) + ": " + value;
			in.seek(nextEntry);
		}
	}
}
