package com.dalrivio.previewFilter;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;

import java.awt.Dimension;

/**
 * Touches Swing components only, which Swing expects on the event dispatch thread. The progress
 * bar becomes the panel's single child whenever either values or imageData is non-null.
 */
class ShowPreviewResult implements Runnable {

    /**
     * Values passed in by the caller.
     */
    final Object[] values;

    /**
     * Creates a new {@code ShowPreviewResult} instance.
     *
     */
    ShowPreviewResult(PreviewFilter aThis, Object[] v) {
        values = v;
    }

    /**
     * {@inheritDoc}
     * <p>
     * When values or preview image data are present, resets the progress bar,
     * sizes it to the preview panel and shows it as the panel's only content.
     */
    @Override
    public void run() {
        if (values != null || PreviewFilter.imageData != null) {
            MainWindow.progressBar.setValue(0);
            Dimension d = new Dimension(AstroPixelProcessor.previewPanel.getWidth(),
                    AstroPixelProcessor.previewPanel.getHeight());
            // Matching the panel's current size lets the bar fill the panel once it is the only
            // child.
            MainWindow.progressBar.setPreferredSize(d);
            AstroPixelProcessor.previewPanel.removeAll();
            AstroPixelProcessor.previewPanel.add(MainWindow.progressBar);
            AstroPixelProcessor.previewPanel.revalidate();
            AstroPixelProcessor.previewPanel.repaint();
            Object o = null;
        }
    }
}
