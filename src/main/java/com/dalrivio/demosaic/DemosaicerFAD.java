package com.dalrivio.demosaic;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import javax.swing.SwingWorker;

/**
 * Fills the CFA holes of a three-band image: every pixel keeps the sample of its own CFA colour
 * and gets the other two colours interpolated from the neighbouring sites of those colours. The
 * image is changed in place and returned. Images with another band count are returned unchanged.
 */
public class DemosaicerFAD extends SwingWorker<BufferedImage, Object>
{
    private final String cfaPattern;
    private final BufferedImage image;
    private final int bandCount;

    public DemosaicerFAD(String cfaPattern, BufferedImage image, int bandCount)
    {
        this.cfaPattern = cfaPattern;
        this.image = image;
        this.bandCount = bandCount;
    }

    @Override
    protected BufferedImage doInBackground()
    {
        if (isCancelled()) return null;
        setProgress(1);
        WritableRaster raster = image.getRaster();
        if (bandCount != 3 || raster.getNumBands() != 3) return image;
        int width = raster.getWidth(), height = raster.getHeight();
        int[] tile = CfaPatternParser.parse(cfaPattern);
        int period = (int) Math.round(Math.sqrt(tile.length));
        int[] offsets = new int[tile.length];
        for (int i = 0; i < tile.length; i++)
            offsets[i] = (i / period) * width * 3 + (i % period) * 3 + Math.max(0, tile[i]);
        double[] samples = raster.getPixels(0, 0, width, height, (double[]) null);
        CfaRowWorker rows = new CfaRowWorker(samples, samples, width * 3, 0, height, period, offsets,
                CfaRowWorker.BILINEAR, 0, height) {};
        rows.addPropertyChangeListener(e -> {
            if ("progress".equals(e.getPropertyName())) setProgress(Math.max(1, Math.min(99, (Integer) e.getNewValue())));
        });
        rows.run();
        if (isCancelled()) return null;
        raster.setPixels(0, 0, width, height, samples);
        setProgress(100);
        return image;
    }
}
