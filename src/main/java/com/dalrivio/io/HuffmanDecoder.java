package com.dalrivio.io;

import java.io.IOException;

/**
 * A Huffman table of a lossless JPEG (DHT segment) and the decoding of its symbols from a
 * SeekableInputStream in JPEG mode.
 */
public class HuffmanDecoder {

	/** smallest code, number of codes and index of the first symbol for each code length 1..16 */
	private final int[] firstCode = new int[17];
	private final int[] codeCount = new int[17];
	private final int[] firstSymbol = new int[17];
	private int[] symbols;

	/**
	 * Builds the table from the 16 code length counts at offset, followed by the symbols.
	 */
	public HuffmanDecoder build(byte[] data, int offset) {
		int total = 0;
		for (int length = 1; length <= 16; length++) {
			codeCount[length] = data[offset + length - 1] & 0xFF;
			total += codeCount[length];
		}
		symbols = new int[total];
		for (int i = 0; i < total && offset + 16 + i < data.length; i++) {
			symbols[i] = data[offset + 16 + i] & 0xFF;
		}
		int code = 0;
		int index = 0;
		for (int length = 1; length <= 16; length++) {
			firstCode[length] = code;
			firstSymbol[length] = index;
			code = (code + codeCount[length]) << 1;
			index += codeCount[length];
		}
		return this;
	}

	/**
	 * Reads one code and returns its symbol: for lossless JPEG the bit length of the difference.
	 */
	public int decodeSymbol(SeekableInputStream input) throws IOException {
		int code = 0;
		for (int length = 1; length <= 16; length++) {
			code = (code << 1) | input.readJpegBits(1);
			int index = code - firstCode[length];
			if (index >= 0 && index < codeCount[length]) {
				return symbols[firstSymbol[length] + index];
			}
		}
		throw new IOException("Bad Huffman code");
	}

	/**
	 * Reads the difference of the given bit length that follows a symbol and returns it signed.
	 */
	public int readDifference(SeekableInputStream input, int length) throws IOException {
		if (length == 0) {
			return 0;
		}
		if (length == 16) {
			return -32768;
		}
		int value = input.readJpegBits(length);
		if (value < (1 << (length - 1))) {
			value -= (1 << length) - 1;
		}
		return value;
	}
}
