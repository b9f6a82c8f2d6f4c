package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

/**
 * ActionListener for toggling the visibility of the preview panel.
 * <p>
 * Whenever the associated menu item is activated, the visibility of
 * {@link AstroPixelProcessor#previewPanel} is inverted and the menu item
 * label is updated from the item's selected state:
 * </p>
 * <ul>
 * <li>If the item is selected, the text becomes <em>"Show preview panel"</em>.</li>
 * <li>Otherwise, the text becomes <em>"Hide preview panel"</em>.</li>
 * </ul>
 */
public class PreviewPanelToggleListener implements ActionListener {

    /**
     * Creates a new PreviewPanelToggleListener.
     *
     * @param mw the main window instance; must not be {@code null}
     */
    public PreviewPanelToggleListener(MainWindow mw) {
        // The instance is only checked for null and is not kept. The toggle works solely on static
        // AstroPixelProcessor fields.
        Objects.requireNonNull(mw);
    }

    /**
     * Handles the preview-panel toggle menu action.
     *
     * <p>
     * The method first checks whether {@link AstroPixelProcessor#previewToggle}
     * is selected:
     * </p>
     * <ul>
     * <li>If selected, the label becomes "Show preview panel".</li>
     * <li>If not selected, the label becomes "Hide preview panel".</li>
     * </ul>
     *
     * <p>
     * The preview panel's visibility is then toggled by inverting its
     * current visible state.
     * </p>
     *
     * @param e the action event from the Preview Panel menu item
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        /*
         * Label the menu item according to its selected state.
         */
        if (AstroPixelProcessor.previewToggle.isSelected()) {
            // The label comes from the menu item's selected state, but the panel visibility is
            // inverted from the panel's own state. The label and the visibility stay in step only
            // while those two states start in step.
            AstroPixelProcessor.previewToggle.setText("Show preview panel");
        } else {
            AstroPixelProcessor.previewToggle.setText("Hide preview panel");
        }
        /*
         * Invert the preview panel's visibility.
         */
        AstroPixelProcessor.previewPanel.setVisible(!AstroPixelProcessor.previewPanel.isVisible());
    }

}
