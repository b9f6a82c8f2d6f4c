/*
 * Inverts image brightness in place on a SwingWorker thread, so each sample becomes maximum minus
 * sample. args[1] must be a BufferedImage, and its raster's backing array is rewritten directly,
 * so the caller's image changes. The returned array is the same args. For 8-bit and 16-bit data
 * the maximum is the full range of the type and a lookup table is used. For int, float and double
 * data the maximum comes from Statistics.maxImageValue(args), and done() reports the outcome to
 * ConsolePanel.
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
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class LuminanceInverter extends SwingWorker<Object, Object> {
	
	/**
	 * Array shared with the caller: index 1 holds the image, and the whole array is passed to
	 * Statistics.maxImageValue.
	 */
	Object[] args;
	
	private static final int BYTE_MASK = 0xFF;
	private static final int SHORT_MASK = 0xFFFF;
	private static final long LONG_MASK = 0xFFFFFFFFL;
	
	public LuminanceInverter(final Object[] args) {
		this.args = args;
	}

	protected Object[] invertLuminance() {
		ConsolePanel.writeLine("IMAGE Luminance inverter: starting...");
		
		final int dataType = ((BufferedImage) args[1]).getRaster().getDataBuffer().getDataType();
		if (dataType == DataBuffer.TYPE_BYTE) {
			int maxValue = BYTE_MASK;
			// Table of all 256 inverted values, built once so each sample costs one lookup; 16
			// maps to 239.
			int[] invertedPixelValues = new int[maxValue + 1];
			for (int x = 0; x <= maxValue; x++) {
				invertedPixelValues[x] = maxValue - x;
			}

			byte[] imageData = ((DataBufferByte) ((BufferedImage) args[1]).getRaster().getDataBuffer()).getData();
			byte[] localData = null;
			localData = imageData;
			imageData = null;
			int dataLength = localData.length;
			for (int i = 0; i < dataLength; i++) {
				// Masking with 0xFF reads the signed byte as 0..255, so byte -1 (that is, 255)
				// becomes 0.
				localData[i] = (byte) invertedPixelValues[(localData[i] & BYTE_MASK)];
			}
			localData = null;
			invertedPixelValues = null;
		} else if (dataType == DataBuffer.TYPE_USHORT | dataType == DataBuffer.TYPE_SHORT) {
			// Signed and unsigned shorts share one 65,536-entry table. Masking with 0xFFFF reads
			// both as 0..65535, so 1000 maps to 64535.
			int maxValue = ((int) Math.pow(2, 16)) - 1;
			int[] invertedPixelValues = new int[maxValue + 1];
			for (int x = 0; x <= maxValue; x++) {
				invertedPixelValues[x] = maxValue - x;
			}

			short[] imageData = null;
			if (dataType == DataBuffer.TYPE_SHORT) {
				imageData = ((DataBufferShort) ((BufferedImage) args[1]).getRaster().getDataBuffer()).getData();
			} else {
				imageData = ((DataBufferUShort) ((BufferedImage) args[1]).getRaster().getDataBuffer()).getData();
			}

			short[] localData = imageData;
			imageData = null;
			int dataLength = localData.length;
			for (int i = 0; i < dataLength; i++) {
				localData[i] = (short) invertedPixelValues[(localData[i] & SHORT_MASK)];
			}
			localData = null;
			invertedPixelValues = null;
		} else if (dataType == DataBuffer.TYPE_INT) {
			// Int samples have no fixed range, so the image's own maximum is used.
			long maxValue = (long) Statistics.maxImageValue(args);

			int[] imageData = ((DataBufferInt) ((BufferedImage) args[1]).getRaster().getDataBuffer()).getData();
			int[] localData = null;
			localData = imageData;
			imageData = null;
			int dataLength = localData.length;
			for (int i = 0; i < dataLength; i++) {
				// The long mask reads the int as unsigned before subtracting; with maximum 1000,
				// sample 200 becomes 800.
				localData[i] = (int) (maxValue - (localData[i] & LONG_MASK));
			}
			localData = null;
		} else if (dataType == DataBuffer.TYPE_FLOAT) {
			float maxValue = (float) Statistics.maxImageValue(args);

			float[] imageData = ((DataBufferFloat) ((BufferedImage) args[1]).getRaster().getDataBuffer()).getData();
			float[] localData = null;
			localData = imageData;
			imageData = null;

			int dataLength = localData.length;
			for (int i = 0; i < dataLength; i++) {
				// With maximum 1.0, sample 0.25 becomes 0.75.
				localData[i] = maxValue - localData[i];
			}

			localData = null;
		} else if (dataType == DataBuffer.TYPE_DOUBLE) {
			double maxValue = Statistics.maxImageValue(args);

			double[] imageData = ((DataBufferDouble) ((BufferedImage) args[1]).getRaster().getDataBuffer()).getData();
			double[] localData = null;
			localData = imageData;
			imageData = null;

			int dataLength = localData.length;
			for (int i = 0; i < dataLength; i++) {
				localData[i] = maxValue - localData[i];
			}

			localData = null;
		} else {
			// Any other buffer type is left unchanged, and the task still finishes normally.
			ConsolePanel.writeLine("IMAGE Luminance inverter: unsupported dataType");
		}

		return args;
	}

	/**
	 * Runs on the SwingWorker background thread, not on the event thread.
	 */
	@Override
	protected Object doInBackground() {
		return invertLuminance();
	}

	/**
	 * done() runs on the event thread.
	 */
	@Override
	public void done() {
		// get() rethrows any failure from invertLuminance as an ExecutionException, which is
		// logged with its cause.
		try {
			get();
			ConsolePanel.writeLine("IMAGE Luminance inverter: inverted succesfully");
		} catch (InterruptedException exp) {
			ConsolePanel.writeLine("IMAGE Luminance inverter: was interrupted");
		} catch (ExecutionException exp) {
			ConsolePanel.writeLine("IMAGE Luminance inverter: encountered an execution exception: " + exp.getCause());
			exp.printStackTrace();
		} catch (CancellationException exp) {
			ConsolePanel.writeLine("IMAGE Luminance inverter: was cancelled");
		}
		// Drops the argument array so this worker no longer refers to the image.
		args = null;
	}
}
