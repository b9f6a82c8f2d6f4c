package com.dalrivio.fitsConvertors;

import java.util.Objects;

/**
 * <p>MonoShortWorker is a worker of
 * {@linkplain com.dalrivio.fitsConvertors.SixteenBitFitsConverter SixteenBitFitsConverter}.</p>
 *
 * <p>This class converts the mono data of a slice of rows only and not of the entire image.
 * The width is taken from the
 * {@linkplain com.dalrivio.fitsConvertors.SixteenBitFitsConverter SixteenBitFitsConverter properties}.</p>
 *
 * <p>New instances of MonoShortWorker are created from the
 * {@linkplain com.dalrivio.fitsConvertors.SixteenBitFitsConverter SixteenBitFitsConverter.convert()} method.</p>
 *
 * @see com.dalrivio.fitsConvertors.SixteenBitFitsConverter SixteenBitFitsConverter documentation.
 * @see com.dalrivio.astropixelprocessor.AstroPixelProcessor#threadPool threadPool AstroPixelProcessor documentation.
 */
class MonoShortWorker implements Runnable {

    // Main properties
    private final int startRow;
    private final int endRow;

    private final short[] pixels;
    private final short[][] data;

    // parent property
    final SixteenBitFitsConverter converter;

    /**
     * Fills rows startRow (inclusive) to endRow (exclusive) of the shared pixels array, which
     * other slices also write.
     */
    MonoShortWorker(SixteenBitFitsConverter converter, int startRow, int endRow, final short[] pixels, final short[][] data) {

        super();

        this.converter = Objects.requireNonNull(converter);

        this.startRow = startRow;
        this.endRow = endRow;
        this.pixels = pixels;
        this.data = data;
    }

    @Override
    public void run() {

        for (int row = this.startRow; row < this.endRow; row++) {

            // One band, so a row starts at width * row. Width 100, row 3 starts at 300.
            int index = this.converter.width * row;
            final short[] line = this.data[row];

            for (int j = 0; j < this.converter.width; j++) {

                int pixelIndex = j + index;

                // line[j] is signed, so input runs from -32768 to 32767 before scaling.
                this.pixels[pixelIndex] = SixteenBitFitsConverter.clampToShort(this.converter.offset + this.converter.scale * line[j]);

                if (this.converter.applyInverseScale) {
                    // The 0xffff mask reads the stored level as unsigned before dividing by scale.
                    // Without it, values above 32767 would turn negative.
                    this.pixels[pixelIndex] = (short) ((this.pixels[pixelIndex] & 0xffff) * this.converter.inverseScale);
                }
            }

            // Checked once per row, so an interrupted slice keeps the rows already written.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
        }
    }
}
