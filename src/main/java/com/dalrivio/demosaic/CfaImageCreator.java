package com.dalrivio.demosaic;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import javax.swing.SwingWorker;

/**
 * Converts a three banded raster that holds one CFA sample per pixel (the output of
 * MonochromeCfaToThreeBandedRasterWorker, where the two other bands are zero) back to a one band
 * CFA image of the same data type: each pixel gets the sum of its bands.
 */
public class CfaImageCreator extends SwingWorker<BufferedImage, Void> {

	private BufferedImage image;

	public CfaImageCreator(BufferedImage image) {
		this.image = image;
	}

	@Override
	protected BufferedImage doInBackground() {
		Raster source = image.getRaster();
		int width = source.getWidth();
		int height = source.getHeight();
		int bands = source.getNumBands();
		int dataType = source.getDataBuffer().getDataType();
		WritableRaster target = Raster.createWritableRaster(
				new PixelInterleavedSampleModel(dataType, width, height, 1, width, new int[] { 0 }), null);
		double maximum = dataType == DataBuffer.TYPE_BYTE ? 255.0 : dataType == DataBuffer.TYPE_USHORT ? 65535.0
				: Double.MAX_VALUE;
		double[] row = new double[width * bands];
		double[] out = new double[width];
		setProgress(1);
		for (int y = 0; y < height; y++) {
			if (isCancelled()) {
				return null;
			}
			source.getPixels(0, y, width, 1, row);
			for (int x = 0; x < width; x++) {
				double sum = 0.0;
				for (int b = 0; b < bands; b++) {
					sum += row[x * bands + b];
				}
				out[x] = Math.min(sum, maximum);
			}
			target.setPixels(0, y, width, 1, out);
			setProgress(1 + (int) (98.0 * y / height));
		}
		image = null;
		setProgress(100);
		return new BufferedImage(new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), false, false,
				Transparency.OPAQUE, dataType), target, false, null);
	}
}
