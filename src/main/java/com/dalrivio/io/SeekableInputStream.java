package com.dalrivio.io;

import java.io.IOException;

import javax.imageio.stream.ImageInputStreamImpl;

/**
 * A random access image input stream that the TIFF header and raw readers use. In JPEG mode the
 * entropy coded data of a lossless JPEG is read bit by bit, with the 0xFF00 byte stuffing removed.
 */
public abstract class SeekableInputStream extends ImageInputStreamImpl {

	private boolean jpegMode;
	private long bitBuffer;
	private int bitCount;

	/**
	 * Switches JPEG mode on or off and empties the bit buffer.
	 */
	public void setJpegMode(boolean jpegMode) {
		this.jpegMode = jpegMode;
		this.bitBuffer = 0L;
		this.bitCount = 0;
	}

	/**
	 * Reads the next count (at most 24) bits of the entropy coded data, most significant bit first.
	 * A marker or the end of the stream gives zero bits.
	 */
	public int readJpegBits(int count) throws IOException {
		while (bitCount < count) {
			int b = read();
			if (b < 0) {
				b = 0;
			} else if (jpegMode && b == 0xFF) {
				int next = read();
				if (next != 0) {
					// a marker: leave it in the stream and feed zeros
					seek(getStreamPosition() - (next < 0 ? 1 : 2));
					b = 0;
				}
			}
			bitBuffer = (bitBuffer << 8) | b;
			bitCount += 8;
		}
		bitCount -= count;
		return (int) ((bitBuffer >>> bitCount) & ((1L << count) - 1L));
	}
}
