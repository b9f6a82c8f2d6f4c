/*
 * Splits a one-band mosaic frame into interleaved sub-images and runs the monochrome map builder
 * on each one in turn. Each sub-image's result is then scattered back onto a grey map of the full
 * frame. The sensor list gates the whole run, and each monochrome run receives the plane size in
 * its place.
 */
package com.dalrivio.calibration;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Builds the 8-bit grey bad pixel map of a colour filter array (one band, mosaic) master dark or
 * master flat. Pixels under different colour filters differ in level, so the mosaic is split into
 * its sub-planes (2x2 for Bayer patterns, 6x6 for X-Trans), each sub-plane is mapped by
 * MonochromeMapCreator, and the sub-plane maps are merged back into one map of the sensor size.
 * Returns null when the run is skipped or interrupted.
 */
public class CfaMapCreator implements Callable<Object> {

    private final Object[] frameData;
    private final String cfaPattern;
    private final double kappa;
    private final double coldPixelKappa;
    private final boolean detectHotPixels;
    private final boolean detectColdPixels;
    /**
     * Entries are Object[] whose slots 0 and 1 hold a width and a height as ints; only those two
     * slots are read.
     */
    private final ArrayList badPixelMapsList;
    private final boolean automaticKappa;

    public CfaMapCreator(Object[] frameData, String cfaPattern, double kappa, double coldPixelKappa,
            boolean detectHotPixels, boolean detectColdPixels, ArrayList badPixelMapsList, boolean automaticKappa) {
        this.frameData = frameData;
        this.cfaPattern = cfaPattern;
        this.kappa = kappa;
        this.coldPixelKappa = coldPixelKappa;
        this.detectHotPixels = detectHotPixels;
        this.detectColdPixels = detectColdPixels;
        this.badPixelMapsList = badPixelMapsList;
        this.automaticKappa = automaticKappa;
    }

    @Override
    public Object call() throws Exception {
        WritableRaster mosaic = ((BufferedImage) frameData[1]).getRaster();
        int width = mosaic.getWidth();
        int height = mosaic.getHeight();

        // the same sensor size check as the monochrome creator
        boolean sensorListed = false;
        for (Object entry : badPixelMapsList) {
            if ((int) ((Object[]) entry)[0] == width && (int) ((Object[]) entry)[1] == height) {
                sensorListed = true;
                break;
            }
        }
        // No listed size matches this frame, so no map is built.
        if (!sensorListed) return null;

        // A 36-character pattern gives period 6 and 36 sub-planes; any other pattern, null
        // included, gives period 2 and 4 sub-planes.
        int period = (cfaPattern != null && cfaPattern.length() == 36) ? 6 : 2;
        // Integer division drops any remainder: a width of 6001 with period 2 gives 3000-pixel
        // planes, so the last column is never sampled and keeps the prefilled level.
        int planeWidth = width / period;
        int planeHeight = height / period;
        ArrayList<Object[]> planeSize = new ArrayList<>();
        // A one-entry list holding the plane size, so that each monochrome run finds its own
        // dimensions listed.
        planeSize.add(new Object[] { planeWidth, planeHeight });

        BufferedImage badPixelMap = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        WritableRaster map = badPixelMap.getRaster();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                map.setSample(x, y, 0, CalibrationPanel.linearPixel_LEVEL);
            }
        }

        // One row buffer is reused for every row of every plane.
        float[] row = new float[planeWidth];
        ComponentColorModel grayFloatModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), false, false,
                Transparency.OPAQUE, DataBuffer.TYPE_FLOAT);
        for (int offsetY = 0; offsetY < period; offsetY++) {
            for (int offsetX = 0; offsetX < period; offsetX++) {
                // Checked once per plane, so an interrupt stops at the next plane and the partial
                // map is discarded.
                if (Thread.currentThread().isInterrupted()) return null;
                WritableRaster planeRaster = Raster.createBandedRaster(DataBuffer.TYPE_FLOAT, planeWidth, planeHeight, 1, null);
                for (int y = 0; y < planeHeight; y++) {
                    for (int x = 0; x < planeWidth; x++) {
                        // Plane pixel (x, y) is mosaic pixel (x*period+offsetX, y*period+offsetY);
                        // with period 2 and offsets (1, 0), plane x 3 reads mosaic x 7.
                        row[x] = mosaic.getSampleFloat(x * period + offsetX, y * period + offsetY, 0);
                    }
                    planeRaster.setSamples(0, y, planeWidth, 1, 0, row);
                }
                // A shallow array copy: the other slots are shared with the frame and only slot 1
                // is replaced, so the caller's array keeps its mosaic.
                Object[] planeData = frameData.clone();
                planeData[1] = new BufferedImage(grayFloatModel, planeRaster, false, null);
                BufferedImage planeMap = (BufferedImage) new MonochromeMapCreator(planeData, kappa, coldPixelKappa,
                        detectHotPixels, detectColdPixels, planeSize, automaticKappa).call();
                // A null from any plane aborts the whole map.
                if (planeMap == null) return null;
                WritableRaster planeMapRaster = planeMap.getRaster();
                for (int y = 0; y < planeHeight; y++) {
                    for (int x = 0; x < planeWidth; x++) {
                        // Writes each plane's mark back to the same mosaic position it was read
                        // from.
                        map.setSample(x * period + offsetX, y * period + offsetY, 0, planeMapRaster.getSample(x, y, 0));
                    }
                }
            }
        }
        return badPixelMap;
    }
}
