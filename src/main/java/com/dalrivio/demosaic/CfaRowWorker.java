package com.dalrivio.demosaic;

import javax.swing.SwingWorker;

/**
 * Common body of the per-type row workers that the demosaic workers of this package split their
 * rows over. Each works on a range of rows of a pixel-interleaved three-band array in which every
 * pixel holds only the sample of its own CFA colour (as MonochromeCfaToThreeBandedRasterWorker
 * leaves it), and fills in the other two colours from the neighbouring sites of those colours.
 * The CFA colour of each site of the repeating tile (2x2 Bayer, 6x6 X-Trans) is read from the
 * owner's offsets, each of the form row*rowStride + column*3 + band.
 */
abstract class CfaRowWorker extends SwingWorker<Void, Void>
{
    /** Fills both missing colours from the same-colour neighbours (bilinear). */
    static final int BILINEAR = 0;
    /** Green along the flatter of the two directions, red and blue bilinear. */
    static final int EDGE = 1;
    /** Only the green samples of the non-green sites (first pass of the adaptive X-Trans workers). */
    static final int GREEN = 2;
    /** Red and blue from the colour differences to the green that the first pass completed. */
    static final int RED_BLUE = 3;
    /** One output pixel per 2x2 cell from the samples of each colour in it (half size output). */
    static final int SUPER_PIXEL = 4;

    private final Object source, target;
    private final int rowStride, outRowStride, height, period, mode, startRow, endRow;
    private final int width;
    private final int[] colours;

    CfaRowWorker(Object source, Object target, int rowStride, int outRowStride, int height,
            int period, int[] offsets, int mode, int startRow, int endRow)
    {
        this.source = source;
        this.target = target;
        this.rowStride = rowStride;
        this.outRowStride = outRowStride;
        this.height = height;
        this.period = period;
        this.mode = mode;
        this.startRow = startRow;
        this.endRow = endRow;
        width = rowStride / 3;
        colours = offsets == null ? null : tileColours(offsets, rowStride, period);
    }

    /**
     * The colour of each site of the tile. Sites that no offset names take the colour that the
     * offsets name least often (the owners that list only the green and red sites of an X-Trans
     * tile leave out the blue ones, the Bayer owner for Ha/SII/NII leaves out red).
     */
    static int[] tileColours(int[] offsets, int rowStride, int period)
    {
        int[] tile = new int[period * period];
        java.util.Arrays.fill(tile, -1);
        int[] count = new int[3];
        for (int offset : offsets)
        {
            int row = offset / rowStride, rest = offset % rowStride;
            int column = rest / 3, band = rest % 3;
            if (row < period && column < period)
            {
                tile[row * period + column] = band;
                count[band]++;
            }
        }
        int rarest = 0;
        for (int band = 1; band < 3; band++) if (count[band] < count[rarest]) rarest = band;
        for (int i = 0; i < tile.length; i++) if (tile[i] < 0) tile[i] = rarest;
        return tile;
    }

    @Override
    protected Void doInBackground()
    {
        if (isCancelled()) return null;
        setProgress(1);
        int first = Math.max(0, startRow), last = Math.min(endRow, height);
        for (int y = first; y < last; y++)
        {
            if (mode == SUPER_PIXEL)
            {
                if (y % 2 == 0 && y + 1 < height) superPixelRow(y);
            } else
            {
                for (int x = 0; x < width; x++) fillPixel(x, y);
            }
            if (isCancelled()) return null;
            setProgress((int) (1 + 98 * ((double) y - first) / Math.max(1, last - first)));
        }
        setProgress(100);
        return null;
    }

    private int colour(int x, int y)
    {
        return colours[(y % period) * period + (x % period)];
    }

    private void fillPixel(int x, int y)
    {
        int own = colour(x, y);
        int base = y * rowStride + x * 3;
        for (int band = 0; band < 3; band++)
        {
            if (band == own) continue;
            if (mode == GREEN && band != 1) continue;
            if (mode == RED_BLUE && band == 1) continue;
            double value;
            if ((mode == EDGE || mode == GREEN) && band == 1) value = directionalGreen(x, y);
            else if (mode == RED_BLUE) value = colourDifference(x, y, band);
            else value = neighbourMean(x, y, band, 1);
            set(target, base + band, value);
        }
    }

    /** Mean of the samples of this band at the sites of this colour within the radius (2 when 1 holds none). */
    private double neighbourMean(int x, int y, int band, int radius)
    {
        double sum = 0;
        int n = 0;
        for (int dy = -radius; dy <= radius; dy++)
        {
            int yy = y + dy;
            if (yy < 0 || yy >= height) continue;
            for (int dx = -radius; dx <= radius; dx++)
            {
                int xx = x + dx;
                if (xx < 0 || xx >= width || colour(xx, yy) != band) continue;
                sum += get(source, yy * rowStride + xx * 3 + band);
                n++;
            }
        }
        if (n == 0) return radius < 2 ? neighbourMean(x, y, band, 2) : 0;
        return sum / n;
    }

    private double sample(int x, int y, int band)
    {
        if (x < 0 || y < 0 || x >= width || y >= height || colour(x, y) != band) return Double.NaN;
        return get(source, y * rowStride + x * 3 + band);
    }

    /** Green from the pair of green neighbours that differ least, left-right or up-down. */
    private double directionalGreen(int x, int y)
    {
        double l = sample(x - 1, y, 1), r = sample(x + 1, y, 1);
        double u = sample(x, y - 1, 1), d = sample(x, y + 1, 1);
        boolean horizontal = !Double.isNaN(l) && !Double.isNaN(r);
        boolean vertical = !Double.isNaN(u) && !Double.isNaN(d);
        if (horizontal && vertical)
        {
            double dh = Math.abs(l - r), dv = Math.abs(u - d);
            if (dh < dv) return (l + r) / 2;
            if (dv < dh) return (u + d) / 2;
            return (l + r + u + d) / 4;
        }
        if (horizontal) return (l + r) / 2;
        if (vertical) return (u + d) / 2;
        return neighbourMean(x, y, 1, 1);
    }

    /** This site's green plus the mean difference between the band and green at the band's sites nearby. */
    private double colourDifference(int x, int y, int band)
    {
        for (int radius = 1; radius <= 2; radius++)
        {
            double sum = 0;
            int n = 0;
            for (int dy = -radius; dy <= radius; dy++)
            {
                int yy = y + dy;
                if (yy < 0 || yy >= height) continue;
                for (int dx = -radius; dx <= radius; dx++)
                {
                    int xx = x + dx;
                    if (xx < 0 || xx >= width || colour(xx, yy) != band) continue;
                    int at = yy * rowStride + xx * 3;
                    sum += get(source, at + band) - get(source, at + 1);
                    n++;
                }
            }
            if (n > 0) return get(source, y * rowStride + x * 3 + 1) + sum / n;
        }
        return 0;
    }

    /**
     * One output row from the cells of source rows y and y+1: each band is the mean of the cell's
     * samples of that colour. Without a tile (binning) each band is the mean of the cell's non-zero
     * samples of that band.
     */
    private void superPixelRow(int y)
    {
        int outWidth = outRowStride / 3;
        int outRow = (y / 2) * outRowStride;
        for (int ox = 0; ox < outWidth; ox++)
        {
            for (int band = 0; band < 3; band++)
            {
                double sum = 0;
                int n = 0;
                for (int dy = 0; dy < 2; dy++)
                {
                    for (int dx = 0; dx < 2; dx++)
                    {
                        int xx = ox * 2 + dx, yy = y + dy;
                        double v = get(source, yy * rowStride + xx * 3 + band);
                        if (colours != null ? colour(xx, yy) == band : v != 0)
                        {
                            sum += v;
                            n++;
                        }
                    }
                }
                set(target, outRow + ox * 3 + band, n == 0 ? 0 : sum / n);
            }
        }
    }

    /** The unsigned value of an element of a byte, short, int, float or double array. */
    static double get(Object array, int i)
    {
        if (array instanceof short[] s) return s[i] & 0xFFFF;
        if (array instanceof float[] f) return f[i];
        if (array instanceof byte[] b) return b[i] & 0xFF;
        if (array instanceof int[] n) return n[i] & 0xFFFFFFFFL;
        return ((double[]) array)[i];
    }

    /** Stores a value, rounded and held to the type's unsigned range for the integer types. */
    static void set(Object array, int i, double v)
    {
        if (array instanceof short[] s) s[i] = (short) Math.round(Math.max(0, Math.min(65535, v)));
        else if (array instanceof float[] f) f[i] = (float) v;
        else if (array instanceof byte[] b) b[i] = (byte) Math.round(Math.max(0, Math.min(255, v)));
        else if (array instanceof int[] n) n[i] = (int) Math.round(Math.max(0, Math.min(4294967295.0, v)));
        else ((double[]) array)[i] = v;
    }
}
