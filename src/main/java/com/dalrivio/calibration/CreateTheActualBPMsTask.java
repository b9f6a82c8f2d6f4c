package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.imageSavers.ImageSaverWorker;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.ArrayList;

import javax.swing.SwingWorker;

/**
 * Builds the final bad pixel maps from the maps that the master dark and master flat passes
 * left in the pending list (entries {image data with the map at slot 1, frame id, width,
 * height}). Maps of one sensor size are merged into one: a pixel is hot (255) when any map marks
 * it hot, else cold (0) when any map marks it cold, else untouched (127). Each merged map is
 * saved as FITS into the task's output directory; get() returns the saved files.
 */
public class CreateTheActualBPMsTask extends SwingWorker<File[], Object> {

    private final BadPixelMapTask owner;
    private final ArrayList pendingFrames;
    private final int failedCount;
    private final int processedCount;

    public CreateTheActualBPMsTask(BadPixelMapTask owner, ArrayList pendingFrames, int failedCount, int processedCount) {
        this.owner = owner;
        this.pendingFrames = pendingFrames;
        this.failedCount = failedCount;
        this.processedCount = processedCount;
    }

    @Override
    protected File[] doInBackground() throws Exception {
        ConsolePanel.writeLine("2) CALIBRATE: Bad Pixel Map: " + pendingFrames.size() + " map(s) from " + processedCount
                + " master(s), " + failedCount + " frame(s) without a master");
        ArrayList<File> files = new ArrayList<>();
        ArrayList<String> sizesDone = new ArrayList<>();
        for (Object entry : pendingFrames) {
            int width = (int) ((Object[]) entry)[2];
            int height = (int) ((Object[]) entry)[3];
            String size = width + "x" + height;
            if (sizesDone.contains(size)) continue;
            sizesDone.add(size);

            BufferedImage merged = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
            WritableRaster mergedRaster = merged.getRaster();
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    mergedRaster.setSample(x, y, 0, CalibrationPanel.linearPixel_LEVEL);
                }
            }
            Object[] mapData = null;
            for (Object other : pendingFrames) {
                Object[] otherEntry = (Object[]) other;
                if ((int) otherEntry[2] != width || (int) otherEntry[3] != height) continue;
                if (mapData == null) mapData = ((Object[]) otherEntry[0]).clone();
                WritableRaster map = ((BufferedImage) ((Object[]) otherEntry[0])[1]).getRaster();
                for (int y = 0; y < height; y++) {
                    if (isCancelled()) return null;
                    for (int x = 0; x < width; x++) {
                        int mark = map.getSample(x, y, 0);
                        int current = mergedRaster.getSample(x, y, 0);
                        if (mark == CalibrationPanel.hotPixel_LEVEL || (mark == CalibrationPanel.coldPixel_LEVEL && current != CalibrationPanel.hotPixel_LEVEL)) {
                            mergedRaster.setSample(x, y, 0, mark);
                        }
                    }
                }
            }
            mapData[1] = merged;
            mapData[15] = new int[4];
            String name = "BPM-" + size;
            ConsolePanel.writeLine("2) CALIBRATE: saving Bad Pixel Map " + name);
            ImageSaverWorker saver = new ImageSaverWorker(false, false, false, owner.file_outputDir, false, name, false,
                    "FITS", false, null, false, 0, false, null, false, 72, true, mapData,
                    AstroPixelProcessor.frameTypes[6], "no", "", null, 0.0, "", 0.0, null, null, null, null, null,
                    null, null, null, null, null, null, null, null, null, null, false, false, null);
            saver.addPropertyChangeListener(saver);
            AstroPixelProcessor.secondaryExecutor.submit(saver);
            files.add((File) saver.get());
        }
        return files.toArray(new File[0]);
    }
}
