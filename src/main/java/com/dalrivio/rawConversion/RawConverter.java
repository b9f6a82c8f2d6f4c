package com.dalrivio.rawConversion;

import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.demosaic.CfaPatternParser;
import com.dalrivio.headers.TiffDirectory;
import com.dalrivio.io.OrderedRandomAccessReader;
import com.dalrivio.io.SeekableInputStream;
import com.dalrivio.io.TiffHeaders;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.imageio.stream.FileImageInputStream;

/**
 * Reads a Nikon NEF (or another TIFF based raw holding an uncompressed CFA image) without LibRaw:
 * the TIFF and Exif directories give the metadata, the CFA image directory the mosaic, which is
 * spread over a three band 16 bits raster (each pixel holds the sample of its own CFA colour) for
 * the program's CFA normalization and demosaic. Uncompressed 16 bits and packed 12 bits data are
 * read; Nikon's compressed data needs the LibRaw path.
 */
public class RawConverter {

	private static final int CFA = 32803;
	private static final int NIKON_COMPRESSED = 34713;
	/** XYZ (D65) to linear sRGB */
	private static final double[][] XYZ_TO_SRGB = { { 3.2406, -1.5372, -0.4986 }, { -0.9689, 1.8758, 0.0415 },
			{ 0.0557, -0.2040, 1.0570 } };

	private RandomAccessFile file;
	private FileImageInputStream imageStream;
	private SeekableInputStream reader;
	private short byteOrder;
	private final TiffDirectory[] ifds = new TiffDirectory[8];
	private TiffDirectory first, raw;
	private boolean rawMode;
	private double[] multipliers = { 1.0, 1.0, 1.0, 1.0 };
	private String cfaPattern = "RGGB";
	private WritableRaster raster;
	private BufferedImage image;
	private String conversionDetails = "";

	public void open(File rawFile) throws IOException {
		file = new RandomAccessFile(rawFile, "r");
		imageStream = new FileImageInputStream(file);
		reader = new OrderedRandomAccessReader(imageStream);
	}

	/** Reads the TIFF directories and returns their description (slot 0). */
	public String readHeader() throws IOException {
		reader.seek(0);
		byteOrder = TiffHeaders.readByteOrder(reader);
		reader.seek(4);
		int offset, index = 0;
		while (index < ifds.length && (offset = TiffHeaders.readIfdOffset(reader, byteOrder)) != 0) {
			ifds[index] = new TiffDirectory(reader, byteOrder, 0, offset, index, "IFD");
			index++;
		}
		StringBuilder description = new StringBuilder("TIFF based camera raw IFDs, Exif");
		for (TiffDirectory ifd : ifds) {
			if (ifd != null && ifd.report != null) description.append('\n').append(ifd.report);
		}
		if (ifds[0] != null && ifds[0].exifDirectory != null) description.append('\n').append(ifds[0].exifDirectory.description);
		return description.toString();
	}

	/** Finds the CFA image directory (in the IFD chain or a sub IFD) and its CFA pattern. */
	public void identify() {
		first = ifds[0];
		for (TiffDirectory ifd : ifds) {
			if (ifd == null) continue;
			if (ifd.photometricInterpretation == CFA) raw = ifd;
			if (ifd.subDirectories != null) {
				for (TiffDirectory sub : ifd.subDirectories) {
					if (sub != null && sub.photometricInterpretation == CFA) raw = sub;
				}
			}
		}
		byte[] pattern = raw != null && raw.cfaPattern != null ? raw.cfaPattern : null;
		if (pattern != null && (pattern.length == 4 || pattern.length == 36)) {
			StringBuilder letters = new StringBuilder();
			for (byte b : pattern) letters.append("RGB".charAt(Math.min(2, Math.max(0, b))));
			cfaPattern = letters.toString();
		}
	}

	public Double getExposureTime() {
		return first != null && first.exifDirectory != null ? (double) first.exifDirectory.exposureTime : 0.0;
	}

	public Double getIsoSpeed() {
		return first != null && first.exifDirectory != null ? (double) first.exifDirectory.isoSpeed : 0.0;
	}

	public Double getAperture() {
		return first != null && first.exifDirectory != null ? first.exifDirectory.fNumber : 0.0;
	}

	/** The lens as the Exif data names it. */
	public String getFocalLength() {
		return first != null && first.exifDirectory != null ? first.exifDirectory.lensModel : null;
	}

	public String getTimestamp() {
		return first != null && first.exifDirectory != null ? first.exifDirectory.dateTimeOriginal : null;
	}

	public String getCameraModel() {
		return first != null && first.model != null ? first.model.trim() : "";
	}

	public String getCameraMake() {
		return first != null && first.make != null ? first.make.trim() : "";
	}

	/** Width and height of the CFA image. */
	public int[] getDimensions() {
		return raw == null ? new int[] { 0, 0 } : new int[] { raw.imageWidth, raw.imageLength };
	}

	public int getBitDepth() {
		return raw != null && raw.bitsPerSample != null ? raw.bitsPerSample[0] : 16;
	}

	/** "CFA" for the mosaic the file holds. */
	public String getColorSpace() {
		return raw != null ? "CFA" : "unknown";
	}

	public String getFormat() {
		return getBitDepth() + "b " + getColorSpace();
	}

	/** The frame's orientation, the first directory's Orientation tag (slot 2). */
	public int getChannelCount() {
		return first != null ? first.orientation : 1;
	}

	/** White balance from the maker note's red and blue levels, green 1. */
	public void prepareDecoding() {
		if (first != null && first.exifDirectory != null && first.exifDirectory.nikonMakerNote != null) {
			double[] levels = first.exifDirectory.nikonMakerNote.whiteBalanceRbLevels;
			if (levels != null && levels.length >= 2 && levels[0] > 0 && levels[1] > 0) {
				multipliers = new double[] { levels[0], 1.0, 1.0, levels[1] };
			}
		}
	}

	/** Records the loader's conversion values in the conversion details. */
	public void setConversionParameters(double exposure, double gain, double bias, boolean dark) {
		conversionDetails += "RAW CONVERSION DETAILS : exposure " + exposure + ", gain " + gain + ", bias " + bias
				+ (dark ? ", dark frame" : "") + System.lineSeparator();
	}

	/** True keeps the whole sensor area, false crops to the default crop of the raw directory. */
	public void setRawMode(boolean rawMode) {
		this.rawMode = rawMode;
	}

	/** The factor that takes the sensor's white level to the 16 bits range. */
	public double[] getPixelScales() {
		int bits = raw != null && raw.bitsPerSample != null ? raw.bitsPerSample[0] : 16;
		int white = raw != null && raw.whiteLevel > 0 ? raw.whiteLevel : (1 << bits) - 1;
		return new double[] { 65535.0 / white };
	}

	/** Reads the mosaic and spreads it over three bands. */
	public void decode(String name) throws IOException {
		if (raw == null) throw new IOException("no CFA image in the raw file");
		if (raw.compression == NIKON_COMPRESSED) throw new IOException("Nikon compressed raw data: read it with LibRaw switched on");
		int w = raw.imageWidth, h = raw.imageLength;
		byte[] bytes = new byte[raw.stripByteCount];
		reader.seek(raw.stripOffset);
		reader.readFully(bytes);
		int x0 = 0, y0 = 0, outW = w, outH = h;
		if (!rawMode && raw.defaultCropWidth > 0 && raw.defaultCropHeight > 0) {
			x0 = raw.defaultCropOriginX;
			y0 = raw.defaultCropOriginY;
			outW = raw.defaultCropWidth;
			outH = raw.defaultCropHeight;
		}
		int[] tile = CfaPatternParser.parse(cfaPattern);
		int period = tile.length == 36 ? 6 : 2;
		boolean packed = bytes.length < w * h * 2;
		boolean little = byteOrder == 0x4949;
		short[] samples = new short[outW * outH * 3];
		for (int y = 0; y < outH; y++) {
			for (int x = 0; x < outW; x++) {
				int sx = x + x0, sy = y + y0, i = sy * w + sx, v;
				if (packed) {
					int at = i / 2 * 3;
					v = (i & 1) == 0 ? ((bytes[at] & 0xFF) << 4) | ((bytes[at + 1] & 0xFF) >> 4)
							: ((bytes[at + 1] & 0x0F) << 8) | (bytes[at + 2] & 0xFF);
				} else {
					int lo = bytes[2 * i] & 0xFF, hi = bytes[2 * i + 1] & 0xFF;
					v = little ? lo | hi << 8 : hi | lo << 8;
				}
				int band = Math.max(0, tile[(sy % period) * period + sx % period]);
				samples[(y * outW + x) * 3 + band] = (short) v;
			}
		}
		raster = Raster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, outW, outH, 3,
				outW * 3, new int[] { 0, 1, 2 }), new DataBufferUShort(samples, samples.length), null);
		conversionDetails += "RAW CONVERSION DETAILS : " + name + " " + outW + " x " + outH + " " + cfaPattern + System.lineSeparator();
		ConsolePanel.writeLine(conversionDetails);
		conversionDetails = "";
	}

	/** The black level of the mosaic; the raw directories of these files give none. */
	public int getBlackLevel() {
		return 0;
	}

	public WritableRaster getRaster() {
		return raster;
	}

	public void setRaster(WritableRaster raster) {
		this.raster = raster;
	}

	/** The crop offsets of the image (slot 15): the visible area read needs none. */
	public int[] getBandOffsets(String demosaicMode, boolean demosaiced) {
		return new int[] { 0, 0, 0, 0 };
	}

	/** Builds the 16 bits RGB image over the raster. */
	public void buildImage() {
		image = new BufferedImage(new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false,
				Transparency.OPAQUE, DataBuffer.TYPE_USHORT), raster, false, null);
	}

	public BufferedImage getImage() {
		return image;
	}

	public void setImage(BufferedImage image) {
		this.image = image;
		raster = image.getRaster();
	}

	/** White balance multipliers red, green, green 2, blue. */
	public double[] getMultipliers() {
		return multipliers;
	}

	public String getCfaPattern() {
		return cfaPattern;
	}

	/**
	 * Converts the demosaiced camera RGB pixels to sRGB with the raw directory's colour matrix
	 * (XYZ to camera) when the file has one.
	 */
	public void applyColorConversion() {
		if (raw == null || raw.colorMatrix1 == null || raw.colorMatrix1.length < 9 || raster.getNumBands() != 3) return;
		double[][] cameraFromXyz = new double[3][3];
		for (int i = 0; i < 9; i++) cameraFromXyz[i / 3][i % 3] = raw.colorMatrix1[i];
		double[][] srgbFromCamera = multiply(XYZ_TO_SRGB, invert(cameraFromXyz));
		for (double[] row : srgbFromCamera) {
			double sum = row[0] + row[1] + row[2];
			if (sum != 0) for (int j = 0; j < 3; j++) row[j] /= sum;
		}
		short[] data = ((DataBufferUShort) raster.getDataBuffer()).getData();
		for (int k = 0; k + 2 < data.length; k += 3) {
			double r = data[k] & 0xFFFF, g = data[k + 1] & 0xFFFF, b = data[k + 2] & 0xFFFF;
			for (int c = 0; c < 3; c++) {
				double v = srgbFromCamera[c][0] * r + srgbFromCamera[c][1] * g + srgbFromCamera[c][2] * b;
				data[k + c] = (short) Math.max(0, Math.min(65535, Math.round(v)));
			}
		}
		ConsolePanel.writeLine("RAW CONVERSION DETAILS : applied the camera color matrix to demosaiced RGB pixels" + System.lineSeparator());
	}

	private static double[][] multiply(double[][] a, double[][] b) {
		double[][] c = new double[3][3];
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				for (int k = 0; k < 3; k++) c[i][j] += a[i][k] * b[k][j];
		return c;
	}

	private static double[][] invert(double[][] m) {
		double det = m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1]) - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
				+ m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
		double[][] r = new double[3][3];
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				double[][] minor = new double[2][2];
				for (int a = 0, mi = 0; a < 3; a++) {
					if (a == j) continue;
					for (int b = 0, mj = 0; b < 3; b++) {
						if (b == i) continue;
						minor[mi][mj++] = m[a][b];
					}
					mi++;
				}
				r[i][j] = ((i + j) % 2 == 0 ? 1 : -1) * (minor[0][0] * minor[1][1] - minor[0][1] * minor[1][0]) / det;
			}
		}
		return r;
	}

	public void close() throws IOException {
		if (imageStream != null) imageStream.close();
		if (file != null) file.close();
		raster = null;
		image = null;
	}
}
