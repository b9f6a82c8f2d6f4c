/*
 * Inverts the samples of the BufferedImage in slot 1 of the given container, in place, when run.
 * Byte and 16-bit buffers go through a lookup table built over their full type range. Int, float
 * and double buffers subtract each sample from the peak that Statistics.maxImageValue reports for
 * the container. The data array is changed directly, so every holder of that image sees the
 * result. An unsupported buffer type leaves the image unchanged and logs a message.
 */
package com.dalrivio.tools;

import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.statistics.Statistics;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;

public class LuminanceInverter implements Runnable {
	private final Object[] images;
	
	private static final int BYTE_MASK = 0xFF;
	private static final int SHORT_MASK = 0xFFFF;
	private static final long LONG_MASK = 0xFFFFFFFFL;
	
	public LuminanceInverter(Object[] images) {
		this.images = images;
	}
	
	@Override
	public void run() {
		ConsolePanel.writeLine("IMAGE Luminance inverter: starting...");
		int dataType = ((BufferedImage)images[1]).getRaster().getDataBuffer().getDataType();
		
		if (dataType == DataBuffer.TYPE_BYTE) {
			//lookup table mapping each value to its inverse
			int maxImageValue = 255;
			byte [] table = new byte[256];
			// Each entry holds 255 minus its index, so 0 maps to 255 and 200 maps to 55.
			for (int sourceValue = 0; sourceValue <= maxImageValue; sourceValue++) {
				table[sourceValue] = (byte)((maxImageValue - sourceValue));
			}
			byte[] bytes = ((DataBufferByte)((BufferedImage)images[1]).getRaster().getDataBuffer()).getData();
			final int targetSize = bytes.length;
			for (int index = 0; index < targetSize; index++) {
				// The mask turns the signed byte into 0..255 so it can index the table; a stored
				// -1 reads as 255 and becomes 0.
				bytes[index] = table[(bytes[index]) & BYTE_MASK];
			}
		} else if (dataType == DataBuffer.TYPE_SHORT | dataType == DataBuffer.TYPE_USHORT) {
			//lookup table mapping each value to its inverse
			int maxImageValue = (int)Math.pow(2, 16) - 1;
			short [] table = new short[maxImageValue + 1];
			for (int sourceValue = 0; sourceValue <= maxImageValue; sourceValue++) {
				table[sourceValue] = (short)(maxImageValue - sourceValue);
			}
			short[] shorts;
			if(dataType == DataBuffer.TYPE_SHORT){
				shorts = ((DataBufferShort)((BufferedImage)images[1]).getRaster().getDataBuffer()).getData();
			}else{
				shorts = ((DataBufferUShort)((BufferedImage)images[1]).getRaster().getDataBuffer()).getData();
			}
			final int targetSize = shorts.length;
			for (int index = 0; index < targetSize; index++) {
				// Signed and unsigned shorts share one table: the mask gives 0..65535, so a
				// TYPE_SHORT value of -1 is read as 65535 and written back as 0.
				shorts[index] = table[(shorts[index]) & SHORT_MASK];
			}
		} else if (dataType == DataBuffer.TYPE_INT) {
			long maxImageValue = (long)Statistics.maxImageValue(images);
			int [] ints = ((DataBufferInt)((BufferedImage)images[1]).getRaster().getDataBuffer()).getData();
			final int targetSize = ints.length;
			for (int index = 0; index < targetSize; index++) {
				// The mask widens the int to an unsigned value in a long before subtracting; with
				// a peak of 1000, a sample of 250 becomes 750.
				ints[index] = (int)(maxImageValue - ((ints[index]) & LONG_MASK));
			}
		} else if (dataType == DataBuffer.TYPE_FLOAT) {
			float maxImageValue = (float)Statistics.maxImageValue(images);
			float [] floats = ((DataBufferFloat)((BufferedImage)images[1]).getRaster().getDataBuffer()).getData();
			final int targetSize = floats.length;
			for (int index = 0; index < targetSize; index++) {
				// The peak comes from the data, not from the type, so with a peak of 1.0 a sample
				// of 0.25 becomes 0.75.
				floats[index] = maxImageValue - floats[index];
			}
		} else if (dataType == DataBuffer.TYPE_DOUBLE) {
			double maxImageValue = Statistics.maxImageValue(images);
			double [] doubles = ((DataBufferDouble)((BufferedImage)images[1]).getRaster().getDataBuffer()).getData();
			final int targetSize = doubles.length;
			for (int index = 0; index < targetSize; index++) {
				doubles[index] = maxImageValue - doubles[index];
			}
		} else {
			ConsolePanel.writeLine("IMAGE Luminance inverter: unsupported dataType");
		}
	}
}
