/*
 * Resamples frames registered to a reference by a projective homography and checks that the star
 * lands where the homography sends it. The cases cover every resampling kernel, output scales 1
 * and 2, with and without the -NUOS option, and grey, interleaved RGB and signed 16-bit RGB
 * frames. Alignment is either one entry shared by all bands or one entry per band. starFrame and
 * rgbStarFrame build the inputs, projective wraps each matrix, and brightest locates the star
 * afterwards. Every forward matrix is passed together with its inverse, so the two must stay exact
 * inverses when either is edited.
 */
package com.dalrivio.imageResampling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.tools.RasterImageFactory;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

class AlignAndResampleTest {

    /**
     * The 3×3 identity homography, given for the last two matrix arguments of every resampler in
     * these tests.
     */
    static final double[][] identity = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};

    /** A projective registration entry (frame to reference homography in slot 4). */
    static Object[] projective(double[][] homography) {
        // Slot 0 names the transformation kind and slot 4 holds the 3×3 matrix; every other slot
        // stays null.
        Object[] transformation = new Object[16];
        transformation[0] = "projective";
        transformation[4] = homography;
        return transformation;
    }

    /** A 16-bit frame, sky level 1000, with one bright star at (x, y). */
    static BufferedImage starFrame(int width, int height, int x, int y) {
        // Lays a 3×3 block at 10000 with a 40000 centre over a flat sky of 1000, so the single
        // brightest pixel is exactly (x, y) and stays so after a kernel spreads it. The block
        // writes x±1 and y±1, so x and y must be at least 1 from every edge.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
        WritableRaster raster = image.getRaster();
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                raster.setSample(column, row, 0, 1000);
            }
        }
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                raster.setSample(x + dx, y + dy, 0, dx == 0 && dy == 0 ? 40000 : 10000);
            }
        }
        return image;
    }

    /** A 16-bit interleaved RGB frame (as the loaders make it), the star of band b at stars[b]. */
    static BufferedImage rgbStarFrame(int width, int height, int[][] stars) {
        // Each band gets its own starFrame plane, copied sample by sample into one
        // pixel-interleaved raster with three unsigned-short bands.
        WritableRaster raster = Raster.createInterleavedRaster(DataBuffer.TYPE_USHORT, width, height, 3, null);
        for (int band = 0; band < 3; band++) {
            WritableRaster plane = starFrame(width, height, stars[band][0], stars[band][1]).getRaster();
            for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) raster.setSample(x, y, band, plane.getSample(x, y, 0));
        }
        // An opaque sRGB model without alpha over unsigned shorts matches the three-band raster,
        // so the BufferedImage constructor accepts the pair.
        ComponentColorModel model = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false, Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
        return new BufferedImage(model, raster, false, null);
    }

    static int[] brightest(BufferedImage image) {
        return brightest(image, 0);
    }

    /**
     * Scans row by row and replaces the best only on a strictly greater value, so a tie keeps the
     * top-most, then left-most, pixel. An image with no pixels returns {-1, -1}.
     */
    static int[] brightest(BufferedImage image, int band) {
        int[] best = {-1, -1};
        double max = -1;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                double value = image.getRaster().getSampleDouble(x, y, band);
                if (value > max) {
                    max = value;
                    best = new int[] {x, y};
                }
            }
        }
        return best;
    }

    /**
     * The star at (12, 20), moved by the frame-to-reference translation (+3, −2), lands at (15,
     * 18). At scale 2 the output grid is 80×64 and the star is expected at (30, 36), with a
     * tolerance of one output pixel per unit of scale.
     */
    @Test
    void resamplesShiftedFrameOntoReferenceWithEachKernelAndScale() throws Exception {
        // the frame's star sits 3 pixels left of and 2 pixels below the reference position
        double[][] frameToReference = {{1, 0, 3}, {0, 1, -2}, {0, 0, 1}};
        // The exact inverse of the matrix above, passed as the reference-to-frame entry.
        double[][] referenceToFrame = {{1, 0, -3}, {0, 1, 2}, {0, 0, 1}};
        BufferedImage frame = starFrame(40, 32, 12, 20);
        for (String kernel : AstroPixelProcessor.resamplingFilterNames) {
            for (double scale : new double[] {1.0, 2.0}) {
                // Output size follows the scale; the (int) cast truncates, which is exact here
                // because 40 and 32 times 1 or 2 are whole numbers.
                int width = (int) (40 * scale), height = (int) (32 * scale);
                BufferedImage resampled = new ImageResamplingTask(kernel, frame, new int[4], 40, 32, width, height, 0.0, 0.0,
                        scale, new Object[][] {projective(frameToReference)}, new Object[][] {projective(referenceToFrame)},
                        "Gnomonic/Rectilinear", 65535.0, null, 1.0, identity, identity).resampleImage();
                assertNotNull(resampled, kernel);
                assertEquals(width, resampled.getWidth());
                int[] star = brightest(resampled);
                assertEquals(15 * scale, star[0], scale, kernel + " x at scale " + scale);
                assertEquals(18 * scale, star[1], scale, kernel + " y at scale " + scale);
            }
        }
    }

    /**
     * Resamples the same shifted star three ways: mono, RGB with one shared alignment, and RGB
     * with one alignment per band. Each kernel runs both plain and with the -NUOS suffix appended
     * to its name.
     */
    @Test
    void resamplesNuosAndColourFramesWithOneAndPerChannelAlignments() throws Exception {
        double[][] frameToReference = {{1, 0, 3}, {0, 1, -2}, {0, 0, 1}};
        double[][] referenceToFrame = {{1, 0, -3}, {0, 1, 2}, {0, 0, 1}};
        Object[][] one = {projective(frameToReference)};
        Object[][] oneInverse = {projective(referenceToFrame)};
        // per channel: red as the frame, green one pixel further right, blue one pixel further down
        Object[][] perChannel = {projective(frameToReference), projective(new double[][] {{1, 0, 4}, {0, 1, -2}, {0, 0, 1}}),
                projective(new double[][] {{1, 0, 3}, {0, 1, -1}, {0, 0, 1}})};
        Object[][] perChannelInverse = {projective(referenceToFrame), projective(new double[][] {{1, 0, -4}, {0, 1, 2}, {0, 0, 1}}),
                projective(new double[][] {{1, 0, -3}, {0, 1, 1}, {0, 0, 1}})};
        // Per-band targets from the star at (12, 20): red +3, −2 gives (15, 18), green +4, −2
        // gives (16, 18), and blue +3, −1 gives (15, 19).
        int[][] expected = {{15, 18}, {16, 18}, {15, 19}};
        BufferedImage mono = starFrame(40, 32, 12, 20);
        // All three bands start with the star at the same spot, so any difference between bands in
        // the output comes from the per-band alignments.
        BufferedImage rgb = rgbStarFrame(40, 32, new int[][] {{12, 20}, {12, 20}, {12, 20}});
        for (String kernel : AstroPixelProcessor.resamplingFilterNames) {
            for (String options : new String[] {kernel, kernel + "-NUOS"}) {
                BufferedImage resampled = new ImageResamplingTask(options, mono, new int[4], 40, 32, 40, 32, 0.0, 0.0, 1.0, one, oneInverse,
                        "Gnomonic/Rectilinear", 65535.0, null, 1.0, identity, identity).resampleImage();
                // The shared alignment allows one pixel of slack. The per-band checks below use
                // 0.5, which with integer positions demands the exact pixel.
                assertEquals(15, brightest(resampled)[0], 1, options + " mono x");
                assertEquals(18, brightest(resampled)[1], 1, options + " mono y");
                resampled = new ImageResamplingTask(options, rgb, new int[4], 40, 32, 40, 32, 0.0, 0.0, 1.0, one, oneInverse,
                        "Gnomonic/Rectilinear", 65535.0, null, 1.0, identity, identity).resampleImage();
                for (int band = 0; band < 3; band++) {
                    assertEquals(15, brightest(resampled, band)[0], 1, options + " one alignment x of band " + band);
                    assertEquals(18, brightest(resampled, band)[1], 1, options + " one alignment y of band " + band);
                }
                resampled = new ImageResamplingTask(options, rgb, new int[4], 40, 32, 40, 32, 0.0, 0.0, 1.0, perChannel, perChannelInverse,
                        "Gnomonic/Rectilinear", 65535.0, null, 1.0, identity, identity).resampleImage();
                for (int band = 0; band < 3; band++) {
                    assertEquals(expected[band][0], brightest(resampled, band)[0], 0.5, options + " per channel x of band " + band);
                    assertEquals(expected[band][1], brightest(resampled, band)[1], 0.5, options + " per channel y of band " + band);
                }
            }
        }
    }

    /**
     * Repeats the per-band case on a signed 16-bit RGB frame, with a white level of 32767 to match
     * the signed range instead of 65535.
     */
    @Test
    void resamplesSignedShortColourFramesWithPerChannelAlignments() throws Exception {
        Object[][] perChannel = {projective(new double[][] {{1, 0, 3}, {0, 1, -2}, {0, 0, 1}}),
                projective(new double[][] {{1, 0, 4}, {0, 1, -2}, {0, 0, 1}}), projective(new double[][] {{1, 0, 3}, {0, 1, -1}, {0, 0, 1}})};
        Object[][] perChannelInverse = {projective(new double[][] {{1, 0, -3}, {0, 1, 2}, {0, 0, 1}}),
                projective(new double[][] {{1, 0, -4}, {0, 1, 2}, {0, 0, 1}}), projective(new double[][] {{1, 0, -3}, {0, 1, 1}, {0, 0, 1}})};
        int[][] expected = {{15, 18}, {16, 18}, {15, 19}};
        // a signed 16-bit colour frame as the RGB image factory makes it, star at (12, 20) in every band
        BufferedImage frame = RasterImageFactory.createRGBImage(40, 32, DataBuffer.TYPE_SHORT);
        Raster stars = rgbStarFrame(40, 32, new int[][] {{12, 20}, {12, 20}, {12, 20}}).getRaster();
        for (int y = 0; y < 32; y++) for (int x = 0; x < 40; x++) for (int band = 0; band < 3; band++)
            frame.getRaster().setSample(x, y, band, Math.min(stars.getSample(x, y, band), Short.MAX_VALUE));
        // Only one kernel is exercised here, the third entry of resamplingFilterNames, so that
        // array must hold at least three names.
        String kernel = AstroPixelProcessor.resamplingFilterNames[2];
        // the full-alignment resamplers as ImageResamplingTask starts them, called here so that a failure is thrown
        for (Callable<?> resampler : new Callable<?>[] {
                new ImageResampler(kernel, frame, 3, 40, 32, 40, 32, 0.0, 0.0, 1.0, perChannel, perChannelInverse,
                        "Gnomonic/Rectilinear", 32767f, null, 1f, identity, identity),
                new ImageResampler4(kernel + "-NUOS", frame, 3, 40, 32, 40, 32, 0.0, 0.0, 1.0, perChannel, perChannelInverse,
                        "Gnomonic/Rectilinear", 32767f, null, 1f, identity, identity)}) {
            BufferedImage resampled = (BufferedImage) resampler.call();
            for (int band = 0; band < 3; band++) {
                assertEquals(expected[band][0], brightest(resampled, band)[0], 0.5, resampler.getClass().getSimpleName() + " x of band " + band);
                assertEquals(expected[band][1], brightest(resampled, band)[1], 0.5, resampler.getClass().getSimpleName() + " y of band " + band);
            }
        }
    }
}
