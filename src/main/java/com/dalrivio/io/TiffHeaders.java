package com.dalrivio.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * TiffHeaders provides low-level utilities for parsing TIFF metadata.
 */
public final class TiffHeaders
{
	/**
	 * Mask for extracting a short value from an integer.
	 */
	private static final int SHORT_MASK = 0xFFFF;

	/**
	 * Reads a little-endian short value from input.
	 */
	public static short readLittleEndianShort (SeekableInputStream input) throws IOException
	{
		// Bytes arrive low byte first, so 0x34 then 0x12 give 0x1234. This ignores any byte order
		// value.
		final char [] c = new char [2];
		c [0] = (char) input.read ();
		c [1] = (char) input.read ();
		return (short) (c [0] | (c [1] << 8));
	}

	/**
	 * Reads a short value from input.
	 */
	public static short readShort (SeekableInputStream input, short byteOrder) throws IOException
	{
		final char [] c = new char [2];
		c [0] = (char) (input.read ());
		c [1] = (char) (input.read ());
		// Any byte order other than 18761 is decoded big-endian.
		return decodeShort (c, byteOrder);
	}

	/**
	 * Extracts a short value from c.
	 */
	public static short decodeShort (char [] c, short byteOrder)
	{
		// 18761 is the "II" (little-endian) byte order mark
		return (byteOrder == 18761)
				? (short) (c [0] | c [1] << 8)
				: (short) (c [0] << 8 | c [1]);
	}

	/**
	 * Reads an int value from input.
	 */
	public static int readInt (SeekableInputStream input, short byteOrder) throws IOException
	{
		// Consumes exactly four bytes. Byte order follows byteOrder, as in readShort.
		final char [] c = new char [4];
		c [0] = (char) input.read ();
		c [1] = (char) input.read ();
		c [2] = (char) input.read ();
		c [3] = (char) input.read ();
		return decodeInt (c, byteOrder);
	}

	/**
	 * Extracts an int value from c.
	 */
	public static int decodeInt (char [] c, short byteOrder)
	{
		// 18761 is the "II" (little-endian) byte order mark
		return (byteOrder == 18761)
				? c [0] | c [1] << 8 | c [2] << 16 | c [3] << 24
				: c [0] << 24 | c [1] << 16 | c [2] << 8 | c [3];
	}

	/**
	 * Reads the two-byte byte order mark at the start of a TIFF file: 18761 ("II") or 19789 ("MM").
	 */
	public static short readByteOrder (SeekableInputStream input) throws IOException
	{
		return readLittleEndianShort (input);
	}

	/**
	 * Reads the offset of the next image file directory, 0 after the last one.
	 */
	public static int readIfdOffset (SeekableInputStream input, short byteOrder) throws IOException
	{
		return readInt (input, byteOrder);
	}

	/**
	 * Reads a value from input, as stipulated by type.
	 */
	public static int readValue (int type, SeekableInputStream input, short byteOrder) throws IOException
	{
		// Type 3 consumes two bytes and is masked to 0..65535, so bytes FF FF yield 65535 rather
		// than -1. Every other type consumes four bytes.
		return (type == 3) ? readShort (input, byteOrder) & SHORT_MASK : readInt (input, byteOrder);
	}

	/**
	 * Reads a rational value from input.
	 */
	public static int [] readRational (SeekableInputStream input, short byteOrder) throws IOException
	{
		// Consumes eight bytes: the first int goes to index 0 and the second to index 1.
		final int [] result = new int [2];
		result [0] = readInt (input, byteOrder);
		result [1] = readInt (input, byteOrder);
		return result;
	}

	/**
	 * Reads count bytes from input as an ASCII string.
	 */
	public static String readAsciiString (int count, SeekableInputStream input, short byteOrder) throws IOException
	{
		// A negative count is rejected before any byte is consumed.
		if (count < 0)
		{
			throw new IOException ("Invalid ASCII value count: " + count);
		}

		final ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
		boolean terminated = false;

		//consume all count bytes, keeping those before the null terminator
		for (int i = 0; i < count; i++)
		{
			final int b = input.readByte ();
			if (b == 0)
			{
				// After the first zero byte, later bytes are still consumed but dropped, so
				// "AB\0CD" yields "AB".
				terminated = true;
			}
			else if (!terminated)
			{
				bytes.write (b);
			}
		}

		//convert bytes to a string
		return new String (bytes.toByteArray (), "US-ASCII");
	}

	/**
	 * Reads count values from input whose type is given by type, and returns a printable and readable
	 * result.
	 */
	public static String readString (int type, int count, SeekableInputStream input, short byteOrder) throws IOException
	{
		// Numeric types put a space before every value, e.g. " 1 2", and a count of zero or less
		// gives "". Type 2 returns the string without a leading space.
		String text = "";

		if (type == 0)
		{

			for (int i = 0; i < count; i++)
			{
				text += " " + input.readByte ();
			}
		}
		else if (type == 1)
		{
			for (int i = 0; i < count; i++)
			{
				text += " " + input.readByte ();
			}
		}
		else if (type == 2)
		{
			text = readAsciiString (count, input, byteOrder);
		}
		else if (type == 3)
		{
			for (int i = 0; i < count; i++)
			{
				// Unlike readValue, this prints the signed short, so bytes FF FF print -1.
				text += " " + readShort (input, byteOrder);
			}
		}
		else if (type == 4)
		{
			for (int i = 0; i < count; i++)
			{
				text += " " + readInt (input, byteOrder);
			}
		}
		else if (type == 5)
		{
			// Each value here is a pair of ints, so 2 * count ints are consumed.
			for (int i = 0; i < 2 * count; i++)
			{
				text += " " + readInt (input, byteOrder);
			}
		}
		else if (type == 6)
		{
			for (int i = 0; i < count; i++)
			{
				text += " " + input.readByte ();
			}
		}
		else if (type == 7)
		{
			for (int i = 0; i < count; i++)
			{
				text += " " + input.readByte ();
			}
		}
		else if (type == 8)
		{
			for (int i = 0; i < count; i++)
			{
				text += " " + readShort (input, byteOrder);
			}
		}
		else if (type == 9)
		{
			for (int i = 0; i < count; i++)
			{
				text += " " + readInt (input, byteOrder);
			}
		}
		else if (type == 10)
		{
			for (int i = 0; i < 2 * count; i++)
			{
				text += " " + readInt (input, byteOrder);
			}
		}
		else if (type == 11)
		{
			for (int i = 0; i < count; i++)
			{
				text += " " + readInt (input, byteOrder);
			}
		}
		else
		{
			// An unknown type is read as count single bytes, so the stream still advances.
			for (int i = 0; i < count; i++)
			{
				text += " " + input.readByte ();
			}
		}

		return text;
	}
}
