package com.dalrivio.rawConversion;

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

/**
 * Java peer of the native libRawConverter (LibRaw): opens a camera raw file, gives its metadata and
 * its CFA mosaic spread over a three band 16 bits raster (each pixel holds the sample of its own CFA
 * colour, as the demosaic and CFA normalization workers take it), and builds the image that the
 * loaders put in slot 1.
 * Status and return codes are LibRaw's (0 = success). Demosaic, calibration and normalization stay
 * in the program.
 */
public class LibRawConverter {

	/** LibRaw's code for a call made out of order (LIBRAW_OUT_OF_ORDER_CALL) */
	private static final int OUT_OF_ORDER_CALL = -4;

	/** the native LibRaw handle, 0 when closed */
	long nativeHandle;

	// Fields of the Java half of the converter, read by the Bayer/X-Trans and colour space workers.
	int imageWidth;
	int rowStride;
	int bandCount = 3;
	int[] cfaBandIndices;
	int[] rawSamples;
	short[] pixels;
	int maxValue;
	float[] floatPixels;
	String cfaPattern = "";
	String conversionDetails = "";

	private File file;
	private int status = OUT_OF_ORDER_CALL;
	private double[] numbers;
	private String[] texts;
	private WritableRaster cfaRaster;
	private BufferedImage image;
	private double[] multipliers;
	private boolean superPixelMode;

	private native int nativeOpen(String path);

	private native int nativeUnpack();

	private native double[] nativeNumbers();

	private native String[] nativeStrings();

	private native short[] nativeRawImage();

	private native void nativeClose();

	/** Opens the file and reads its metadata; getStatus() gives LibRaw's result. */
	public void load(File file) {
		this.file = file;
		status = nativeOpen(file.getAbsolutePath());
		if (status == 0) {
			prepare();
		}
	}

	public int getStatus() {
		return status;
	}

	/** Reads the raw data of an opened file and its metadata (the black levels are final now). */
	public void unpack() {
		if (status == 0) {
			status = nativeUnpack();
			numbers = null;
		}
		prepare();
	}

	/** Reads the metadata (sizes, levels, white balance, CFA layout) from the native side. */
	public void prepare() {
		if (numbers == null && nativeHandle != 0) {
			numbers = nativeNumbers();
			texts = nativeStrings();
			cfaPattern = texts[3];
		}
	}

	/** The metadata as text (slot 0). */
	public String getHeader() {
		return "Camera RAW file: " + file.getName() + System.lineSeparator()
				+ "Make: " + getCameraMake() + System.lineSeparator()
				+ "Model: " + getCameraModel() + System.lineSeparator()
				+ "Exposure: " + getExposure() + " s" + System.lineSeparator()
				+ "ISO: " + getGain() + System.lineSeparator()
				+ "Aperture: f/" + numbers[2] + System.lineSeparator()
				+ "Focal length: " + numbers[3] + " mm" + System.lineSeparator()
				+ "Timestamp: " + (long) numbers[4] + System.lineSeparator()
				+ "Size: " + (int) numbers[17] + " x " + (int) numbers[18] + System.lineSeparator()
				+ "Bits: " + getBitDepth() + System.lineSeparator()
				+ "Black level: " + numbers[5] + System.lineSeparator()
				+ "White level: " + numbers[6] + System.lineSeparator()
				+ "CFA pattern: " + cfaPattern;
	}

	/** Width and height of the visible image. */
	public int[] getDimensions() throws IOException {
		if (numbers == null) {
			throw new IOException("no raw data read from " + file);
		}
		return new int[] { (int) numbers[17], (int) numbers[18] };
	}

	public double getExposure() {
		return numbers[0];
	}

	/** The ISO speed. */
	public double getGain() {
		return numbers[1];
	}

	public String getCameraMake() {
		return texts[0];
	}

	public String getCameraModel() {
		return texts[1];
	}

	/** Camera and lens details (slot 22). */
	public String getCameraInfo() {
		return getCameraMake() + " " + getCameraModel() + ", f/" + numbers[2] + ", " + numbers[3] + " mm";
	}

	public int getBitDepth() {
		return (int) numbers[23] != 0 ? (int) numbers[23] : 16;
	}

	/** "CFA" for a mosaic, else the colour letters LibRaw reports. */
	public String getColorSpace() {
		return isCfa() ? "CFA" : texts[2];
	}

	public String getFormat() {
		return getBitDepth() + "b " + getColorSpace();
	}

	/** The CFA pattern row by row: "RGGB" or a 36 letter X-Trans pattern (slot 3). */
	public String getCfaPattern() {
		return cfaPattern;
	}

	/** The frame's orientation as EXIF numbers it, from LibRaw's flip 3, 5, 6 (slot 2). */
	public int getChannelCount() {
		int flip = (int) numbers[28];
		return flip == 5 ? 8 : flip == 3 || flip == 6 ? flip : 1;
	}

	/** True when the CFA is a 6x6 X-Trans layout (slot 50; the demosaic workers' X-Trans flag). */
	public Boolean getMetadata() {
		return numbers != null && numbers[21] == 9;
	}

	private boolean isCfa() {
		return numbers != null && numbers[21] != 0;
	}

	/**
	 * Spreads the visible CFA mosaic over a three band 16 bits raster (2x2 Bayer or 6x6 X-Trans
	 * cells). Returns 0 or a LibRaw error code.
	 */
	public int processImage(String name, boolean partialDebayer, boolean crop) {
		if (status != 0) {
			return status;
		}
		short[] samples = nativeRawImage();
		if (samples == null) {
			return OUT_OF_ORDER_CALL;
		}
		superPixelMode = partialDebayer;
		int w = (int) numbers[17];
		int h = (int) numbers[18];
		imageWidth = w;
		rowStride = w * bandCount;
		cfaBandIndices = com.dalrivio.demosaic.CfaPatternParser.parse(cfaPattern);
		rawSamples = new int[samples.length];
		for (int i = 0; i < samples.length; i++) {
			rawSamples[i] = samples[i] & 0xFFFF;
		}
		pixels = new short[w * h * bandCount];
		maxValue = 0;
		if (cfaBandIndices.length == 36) {
			new XTransCFAWorker(this, 0, h, false).run();
		} else {
			new BayerCFAWorker(this, 0, h, false).run();
		}
		rawSamples = null;
		cfaRaster = Raster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, w, h, bandCount,
				rowStride, new int[] { 0, 1, 2 }), new DataBufferUShort(pixels, pixels.length), null);
		conversionDetails += "RAW CONVERSION DETAILS : " + name + " " + w + " x " + h + " " + cfaPattern + System.lineSeparator();
		return 0;
	}

	/** Releases LibRaw's buffers once the mosaic is in Java. */
	public void finishLoad() {
		close();
	}

	/**
	 * The camera's white balance multipliers (pre multipliers when the camera gives none), scaled so
	 * that green is 1, in the order red, green, green 2, blue.
	 */
	public void applyWhiteBalance() {
		double[] wb = { numbers[7], numbers[8], numbers[10], numbers[9] };
		if (wb[0] <= 0 || wb[1] <= 0) {
			wb = new double[] { numbers[11], numbers[12], numbers[14], numbers[13] };
		}
		if (wb[2] <= 0) {
			wb[2] = wb[1];
		}
		double green = wb[1] > 0 ? wb[1] : 1.0;
		multipliers = new double[4];
		for (int i = 0; i < 4; i++) {
			multipliers[i] = wb[i] > 0 ? wb[i] / green : 1.0;
		}
	}

	public double[] getMultipliers() {
		return multipliers;
	}

	/** LibRaw's black level of the mosaic. */
	public int getBlackOffset() {
		return (int) (numbers[5] + numbers[24]);
	}

	public WritableRaster getCfaRaster() {
		return cfaRaster;
	}

	public void setRaster(WritableRaster raster) {
		cfaRaster = raster;
	}

	/** The crop offsets of the image (slot 15): LibRaw's visible area needs none. */
	public int[] buildImageArray(String filterName, boolean partial, boolean calibrate) {
		return new int[] { 0, 0, 0, 0 };
	}

	/** Builds the 16 bits image over the raster (grey for one band, RGB for three). */
	public void prepareCfa() {
		int space = cfaRaster.getNumBands() == 1 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB;
		image = new BufferedImage(new ComponentColorModel(ColorSpace.getInstance(space), false, false,
				Transparency.OPAQUE, cfaRaster.getDataBuffer().getDataType()), cfaRaster, false, null);
	}

	/** LibRaw's pre multiplier of red (daylight white balance). */
	public double getPreMultiplier() {
		return numbers[11];
	}

	/** The camera's white balance multiplier of red as shot. */
	public double getCameraMultiplier() {
		return numbers[7];
	}

	/** True when processImage was asked for a partial (super pixel) demosaic. */
	public boolean isSuperPixelMode() {
		return superPixelMode;
	}

	/** Takes the demosaiced three band raster as the pixels that prepareOutput converts. */
	public void finishDemosaic() {
		imageWidth = cfaRaster.getWidth();
		bandCount = cfaRaster.getNumBands();
		rowStride = imageWidth * bandCount;
		if (cfaRaster.getDataBuffer() instanceof DataBufferUShort ushort) {
			pixels = ushort.getData();
		}
	}

	/** Converts the demosaiced camera RGB pixels to sRGB with LibRaw's camera matrix. */
	public void prepareOutput() {
		if (pixels == null || bandCount != 3 || numbers[31] == 0) {
			return;
		}
		double[][] matrix = new double[3][3];
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				matrix[i][j] = numbers[31 + 3 * i + j];
			}
		}
		new ColorSpaceShortWorker(this, 0, cfaRaster.getHeight(), matrix, 0).run();
		conversionDetails += "RAW CONVERSION DETAILS : applied the camera color matrix to demosaiced RGB pixels" + System.lineSeparator();
	}

	/**
	 * Moves the demosaiced samples by the black offset left in them (the white balance multiplier
	 * when not normalized, plus the pedestal) and back at the normalization scale, as the CFA
	 * normalization does before demosaicing.
	 */
	public void normalizeChannels(boolean normalize, double whiteBalanceMultiplier, Double pedestal, double scale) {
		if (pixels == null) {
			return;
		}
		double total = (normalize ? 0.0 : whiteBalanceMultiplier) + (pedestal == null ? 0.0 : pedestal);
		double scaled = total * scale;
		for (int i = 0; i < pixels.length; i++) {
			double v = (pixels[i] & 0xFFFF) - total + scaled;
			pixels[i] = (short) Math.max(0, Math.min(65535, Math.round(v)));
		}
	}

	public BufferedImage getImage() {
		return image;
	}

	public void setImage(BufferedImage image) {
		this.image = image;
		cfaRaster = image.getRaster();
	}

	/** Drops the Java buffers. */
	public void finish() {
		cfaRaster = null;
		image = null;
		rawSamples = null;
		pixels = null;
		floatPixels = null;
	}

	public void close() {
		if (nativeHandle != 0) {
			nativeClose();
		}
	}
}
