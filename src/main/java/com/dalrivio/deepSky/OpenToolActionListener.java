/*
 * Opens a fresh FilterPreviewPanel on each action: it stores a new instance in the
 * StretchControlPanel's previewPanel field, replacing any earlier reference, then calls refresh on
 * it.
 */
package com.dalrivio.deepSky;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

import com.dalrivio.previewFilter.StretchControlPanel;
import com.dalrivio.tools.FilterPreviewPanel;

public class OpenToolActionListener implements ActionListener {
    final StretchControlPanel panel;

    public OpenToolActionListener(StretchControlPanel panel) {
        Objects.requireNonNull(panel);
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        this.panel.previewPanel = new FilterPreviewPanel();
        this.panel.previewPanel.refresh();
    }
}
