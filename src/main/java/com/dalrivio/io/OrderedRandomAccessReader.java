package com.dalrivio.io;

import java.io.IOException;

import javax.imageio.stream.ImageInputStream;

/**
 * A SeekableInputStream over an ImageInputStream (usually a FileImageInputStream). The byte order
 * is this stream's own; closing it leaves the wrapped stream open for its owner to close.
 */
public class OrderedRandomAccessReader extends SeekableInputStream {

	private final ImageInputStream input;

	public OrderedRandomAccessReader(ImageInputStream input) {
		this.input = input;
		try {
			this.streamPos = input.getStreamPosition();
		} catch (IOException e) {
			// a closed stream: reads through this one fail in turn
		}
	}

	@Override
	public int read() throws IOException {
		checkClosed();
		bitOffset = 0;
		int b = input.read();
		if (b >= 0) {
			streamPos++;
		}
		return b;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		checkClosed();
		bitOffset = 0;
		int n = input.read(buffer, offset, length);
		if (n > 0) {
			streamPos += n;
		}
		return n;
	}

	@Override
	public void seek(long position) throws IOException {
		super.seek(position);
		input.seek(position);
	}

	@Override
	public long length() {
		try {
			return input.length();
		} catch (IOException e) {
			return -1L;
		}
	}
}
