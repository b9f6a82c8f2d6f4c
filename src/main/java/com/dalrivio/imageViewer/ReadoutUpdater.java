package com.dalrivio.imageViewer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;

import java.awt.Color;
import java.util.Objects;

/**
 * Runs on the event dispatch thread. Shows the embedded viewer's mouse readout (position and
 * pixel values under the cursor) in the info line, as the separate-window viewer does.
 */
class ReadoutUpdater implements Runnable {
    ReadoutUpdater(ImageCanvas canvas) {
        Objects.requireNonNull(canvas);
        MainWindow.infoUpdatePending = true;
    }

    @Override
    public void run() {
        AstroPixelProcessor.infoLabel.setForeground(Color.WHITE);
        AstroPixelProcessor.infoLabel.setText(MainWindow.fileName + " - " + MainWindow.sizeInfo + " - "
                + MainWindow.positionReadout + " " + MainWindow.mouseReadout);
        MainWindow.infoUpdatePending = false;
    }
}
