package com.dalrivio.io;

import com.dalrivio.deepSky.MainWindow;

import java.awt.image.DataBuffer;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

/**
 * A stack of equally sized layers (one a frame) of one sample type, kept in a temporary file in
 * the working directory instead of in memory. Callers write and read runs of samples of one layer,
 * given by their offset in the layer; the data goes through a read and a write buffer whose size
 * (in samples) the callers set.
 * <p>
 * A mapper created with {@code reuseMappings} set holds no file of its own: layer i is layer
 * {@code layerMappings[i][0]} of the mapper given by {@code layerMappings[i][1]} (see
 * {@link #getMappingInfo()}), so frames already written by one task can be integrated by another.
 * Float and double data are stored as floats.
 */
public class MemoryToFileMapper {

	/** False when the file could not be created or sized (read-only file system). */
	public boolean ready;

	private final int dataType;
	private final int sampleBytes;
	private final long layerSize;
	private final MemoryToFileMapper[] layerOwners;
	private final long[] layerStarts;
	private File file;
	private RandomAccessFile randomAccessFile;
	private FileChannel channel;
	private ByteBuffer readBuffer;
	private ByteBuffer writeBuffer;

	public MemoryToFileMapper(String name, int layerCount, long layerSize, int dataType, boolean reuseMappings,
			Object[][] layerMappings, int bufferSize, boolean directBuffers) {
		this.dataType = dataType;
		this.layerSize = layerSize;
		if (dataType == DataBuffer.TYPE_BYTE) {
			sampleBytes = 1;
		} else if (dataType == DataBuffer.TYPE_USHORT || dataType == DataBuffer.TYPE_SHORT) {
			sampleBytes = 2;
		} else {
			sampleBytes = 4;
		}
		layerOwners = new MemoryToFileMapper[layerCount];
		layerStarts = new long[layerCount];
		for (int i = 0; i < layerCount; i++) {
			if (reuseMappings) {
				layerOwners[i] = (MemoryToFileMapper) layerMappings[i][1];
				layerStarts[i] = ((Number) layerMappings[i][0]).longValue() * layerSize * sampleBytes;
			} else {
				layerOwners[i] = this;
				layerStarts[i] = i * layerSize * sampleBytes;
			}
		}
		setReadBufferSize(bufferSize, directBuffers);
		setWriteBufferSize(bufferSize, directBuffers);
		if (reuseMappings) {
			ready = true;
			return;
		}
		try {
			file = File.createTempFile(name + "_", ".map", MainWindow.workDirectory);
			file.deleteOnExit();
			randomAccessFile = new RandomAccessFile(file, "rw");
			randomAccessFile.setLength(layerCount * layerSize * sampleBytes);
			channel = randomAccessFile.getChannel();
			ready = true;
		} catch (IOException | SecurityException e) {
			ready = false;
			close();
		}
	}

	/**
	 * What another mapper needs to use this mapper's layers (its {@code layerMappings[i][1]}).
	 */
	public Object getMappingInfo() {
		return this;
	}

	public synchronized void setReadBufferSize(int samples, boolean direct) {
		readBuffer = allocate(samples, direct);
	}

	public synchronized void setWriteBufferSize(int samples, boolean direct) {
		writeBuffer = allocate(samples, direct);
	}

	private ByteBuffer allocate(int samples, boolean direct) {
		int bytes = Math.max(1, samples) * sampleBytes;
		ByteBuffer buffer = direct ? ByteBuffer.allocateDirect(bytes) : ByteBuffer.allocate(bytes);
		return buffer.order(ByteOrder.nativeOrder());
	}

	/**
	 * Reads {@code count} samples from {@code offset} of {@code layer} into the read buffer, one
	 * buffer-full at a time, and hands each part to {@code sink}.
	 */
	private synchronized void read(long offset, int count, int layer, PartReader sink) {
		MemoryToFileMapper owner = layerOwners[layer];
		int bufferSamples = readBuffer.capacity() / sampleBytes;
		try {
			for (int done = 0; done < count;) {
				int part = Math.min(bufferSamples, count - done);
				readBuffer.clear().limit(part * sampleBytes);
				long position = layerStarts[layer] + (offset + done) * sampleBytes;
				while (readBuffer.hasRemaining()) {
					if (owner.channel.read(readBuffer, position + readBuffer.position()) < 0) {
						break;
					}
				}
				readBuffer.flip();
				sink.take(readBuffer, done, part);
				done += part;
			}
		} catch (IOException e) {
			throw new IllegalStateException("reading " + owner.file + " failed", e);
		}
	}

	/**
	 * Fills the write buffer through {@code source}, one buffer-full at a time, and writes each
	 * part at {@code offset} of {@code layer}.
	 */
	private synchronized void write(long offset, int count, int layer, PartWriter source) {
		MemoryToFileMapper owner = layerOwners[layer];
		int bufferSamples = writeBuffer.capacity() / sampleBytes;
		try {
			for (int done = 0; done < count;) {
				int part = Math.min(bufferSamples, count - done);
				writeBuffer.clear();
				source.give(writeBuffer, done, part);
				writeBuffer.flip();
				long position = layerStarts[layer] + (offset + done) * sampleBytes;
				while (writeBuffer.hasRemaining()) {
					owner.channel.write(writeBuffer, position + writeBuffer.position());
				}
				done += part;
			}
		} catch (IOException e) {
			throw new IllegalStateException("writing " + owner.file + " failed", e);
		}
	}

	private interface PartReader {
		void take(ByteBuffer buffer, int start, int count);
	}

	private interface PartWriter {
		void give(ByteBuffer buffer, int start, int count);
	}

	public void writeBytes(long offset, int count, byte[] samples, int layer) {
		write(offset, count, layer, (b, start, n) -> b.put(samples, start, n));
	}

	public void writeShorts(long offset, int count, short[] samples, int layer) {
		write(offset, count, layer, (b, start, n) -> {
			b.asShortBuffer().put(samples, start, n);
			b.position(n * 2);
		});
	}

	public void writeInts(long offset, int count, int[] samples, int layer) {
		write(offset, count, layer, (b, start, n) -> {
			b.asIntBuffer().put(samples, start, n);
			b.position(n * 4);
		});
	}

	public void writeFloats(long offset, int count, float[] samples, int layer) {
		write(offset, count, layer, (b, start, n) -> {
			b.asFloatBuffer().put(samples, start, n);
			b.position(n * 4);
		});
	}

	public void writeFloatsAsBytes(long offset, int count, float[] samples, int layer) {
		write(offset, count, layer, (b, start, n) -> {
			for (int i = start; i < start + n; i++) {
				b.put((byte) Math.min(255, Math.max(0, Math.round(samples[i]))));
			}
		});
	}

	public void writeFloatsAsShorts(long offset, int count, float[] samples, int layer) {
		int low = dataType == DataBuffer.TYPE_SHORT ? Short.MIN_VALUE : 0;
		int high = dataType == DataBuffer.TYPE_SHORT ? Short.MAX_VALUE : 65535;
		write(offset, count, layer, (b, start, n) -> {
			for (int i = start; i < start + n; i++) {
				b.putShort((short) Math.min(high, Math.max(low, Math.round(samples[i]))));
			}
		});
	}

	public void writeFloatsAsInts(long offset, int count, float[] samples, int layer) {
		write(offset, count, layer, (b, start, n) -> {
			for (int i = start; i < start + n; i++) {
				b.putInt(Math.round(samples[i]));
			}
		});
	}

	public void readBytes(long offset, int count, int layer, byte[] samples) {
		read(offset, count, layer, (b, start, n) -> b.get(samples, start, n));
	}

	public void readShorts(long offset, int count, int layer, short[] samples) {
		read(offset, count, layer, (b, start, n) -> b.asShortBuffer().get(samples, start, n));
	}

	public void readFloats(long offset, int count, int layer, float[] samples) {
		read(offset, count, layer, (b, start, n) -> b.asFloatBuffer().get(samples, start, n));
	}

	public void readBytesAsFloats(long offset, int count, int layer, float[] samples) {
		read(offset, count, layer, (b, start, n) -> {
			for (int i = start; i < start + n; i++) {
				samples[i] = b.get() & 0xFF;
			}
		});
	}

	public void readShortsAsFloats(long offset, int count, int layer, float[] samples) {
		boolean signed = dataType == DataBuffer.TYPE_SHORT;
		read(offset, count, layer, (b, start, n) -> {
			for (int i = start; i < start + n; i++) {
				short s = b.getShort();
				samples[i] = signed ? s : s & 0xFFFF;
			}
		});
	}

	public void readIntsAsFloats(long offset, int count, int layer, float[] samples) {
		read(offset, count, layer, (b, start, n) -> {
			for (int i = start; i < start + n; i++) {
				samples[i] = b.getInt();
			}
		});
	}

	/**
	 * Closes and deletes the file. A mapper over another mapper's layers leaves those alone.
	 */
	public synchronized void close() {
		try {
			if (randomAccessFile != null) {
				randomAccessFile.close();
			}
		} catch (IOException ignored) {
		}
		randomAccessFile = null;
		if (file != null) {
			file.delete();
		}
	}
}
