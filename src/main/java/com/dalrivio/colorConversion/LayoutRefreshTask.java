package com.dalrivio.colorConversion;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import javax.swing.SwingWorker;

/**
 * Multiplies every band of rows startRow up to endRow of the owner's image by the owner's channel
 * value for that band, held between 0 and the image's maximum level.
 */
class LayoutRefreshTask extends SwingWorker<Void, Void>
{
    private final ChannelMultiplyWorker owner;
    private final int startRow, endRow;

    LayoutRefreshTask(ChannelMultiplyWorker owner, int startRow, int endRow)
    {
        this.owner = owner;
        this.startRow = startRow;
        this.endRow = endRow;
    }

    @Override
    protected Void doInBackground()
    {
        setProgress(1);
        WritableRaster raster = ((BufferedImage) owner.images[1]).getRaster();
        double[] row = new double[owner.imageWidth * owner.bandCount];
        for (int y = startRow; y < endRow; y++)
        {
            raster.getPixels(0, y, owner.imageWidth, 1, row);
            for (int i = 0; i < row.length; i++)
                row[i] = ChannelMultiplyWorker.clamp(row[i] * owner.channelValues[i % owner.bandCount], owner.maxValue);
            raster.setPixels(0, y, owner.imageWidth, 1, row);
            if (isCancelled()) return null;
            setProgress((int) (1 + 98 * ((double) y - startRow) / Math.max(1, endRow - startRow)));
        }
        setProgress(100);
        return null;
    }
}
