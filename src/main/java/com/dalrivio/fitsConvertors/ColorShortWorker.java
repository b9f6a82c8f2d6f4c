package com.dalrivio.fitsConvertors;

import java.util.Objects;

/**
 * <p>ColorShortWorker is a worker of
 * {@linkplain com.dalrivio.fitsConvertors.SixteenBitFitsConverter SixteenBitFitsConverter}.</p>
 *
 * <p>This class converts the color data of a slice of rows only and not of the entire image.
 * The width, channels and pixel stride are taken from the
 * {@linkplain com.dalrivio.fitsConvertors.SixteenBitFitsConverter SixteenBitFitsConverter properties}.</p>
 *
 * <p>New instances of ColorShortWorker are created from the
 * {@linkplain com.dalrivio.fitsConvertors.SixteenBitFitsConverter SixteenBitFitsConverter.convert()} method.</p>
 *
 * @see com.dalrivio.fitsConvertors.SixteenBitFitsConverter SixteenBitFitsConverter documentation.
 * @see com.dalrivio.astropixelprocessor.AstroPixelProcessor#threadPool threadPool AstroPixelProcessor documentation.
 */
class ColorShortWorker implements Runnable {

    // Main properties

    private final int startRow;
    private final int endRow;

    private final short[] pixels;

    private final short[][][] data;

    // parent property
    final SixteenBitFitsConverter converter;

    /**
     * Constructor associated with its partnering
     * {@linkplain com.dalrivio.fitsConvertors.SixteenBitFitsConverter SixteenBitFitsConverter} instance.
     *
     * @param converter holder of parameters for processing
     * @param startRow begining of row range to process
     * @param endRow end of row range to process
     * @param pixels resulting image data to be held into
     * @param data original data to process
     */
    ColorShortWorker(SixteenBitFitsConverter converter, int startRow, int endRow, final short[] pixels, final short[][][] data) {

        super();

        this.converter = Objects.requireNonNull(converter);

        this.startRow = startRow;
        this.endRow = endRow;
        this.pixels = pixels;
        this.data = data;
    }

    @Override
    public void run() {

        // Loops over converter.channels, not over data.length. In grayscale mode only plane 0 is
        // read.
        for (int blueIndex = 0; blueIndex < this.converter.channels; blueIndex++) {

            final short[][] channelBuffer = this.data[blueIndex];
            for (int row = this.startRow; row < this.endRow; row++) {

                final short[] line = channelBuffer[row];

                int baseIndex = this.converter.pixelStride * row;
                for (int column = 0; column < this.converter.width; column++) {

                    int realColumn = this.converter.channels * column;
                    // Example: width 4 and 3 channels give pixelStride 12. Row 1, column 2,
                    // channel 1 is index 19.
                    int pixelIndex = baseIndex + realColumn + blueIndex;

                    // line[column] is a signed short, so the raw input runs from -32768 to 32767
                    // before offset and scale apply.
                    this.pixels[pixelIndex] = SixteenBitFitsConverter.clampToShort(this.converter.offset + this.converter.scale * line[column]);

                    if (this.converter.applyInverseScale) {
                        // The 0xffff mask reads the stored short back as unsigned before dividing.
                        // Without it, levels above 32767 would turn negative. With scale 2, a
                        // stored 40000 becomes 20000, truncated toward zero.
                        this.pixels[pixelIndex] = (short) ((this.pixels[pixelIndex] & 0xffff) * this.converter.inverseScale);
                    }
                }
            }

            // Interruption is checked only after a whole channel.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
        }
    }
}
