package com.dalrivio.previewFilter;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

/**
 * Swaps the preview panel's content for a label showing PreviewFilter.imageName. It touches Swing
 * components, so it belongs on the event dispatch thread.
 */
class ShowStatusMessage implements Runnable {

    /**
     * Creates a new {@code ShowStatusMessage} instance.
     *
     */
    ShowStatusMessage(PreviewFilter aThis) {
    }

    /**
     * {@inheritDoc}
     * <p>
     * Sets the message label's color and text and shows the label as the
     * preview panel's only content.
     */
    @Override
    public void run() {

        AstroPixelProcessor.messageLabel.setForeground(AstroPixelProcessor.textColor);
        AstroPixelProcessor.messageLabel.setText(PreviewFilter.imageName);
        AstroPixelProcessor.previewPanel.removeAll();
        AstroPixelProcessor.previewPanel.add(AstroPixelProcessor.messageLabel);
        // After removeAll and add, revalidate lays the label out and repaint clears what was drawn
        // before.
        AstroPixelProcessor.previewPanel.revalidate();
        AstroPixelProcessor.previewPanel.repaint();
    }
}
