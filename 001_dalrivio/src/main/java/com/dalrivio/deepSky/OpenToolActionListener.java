package com.dalrivio.deepSky;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

import com.dalrivio.tools.FilterPreviewPanel;

class OpenToolActionListener implements ActionListener {
    final AdjustmentPanel panel;

    OpenToolActionListener(AdjustmentPanel panel) {
        Objects.requireNonNull(panel);
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Every action replaces previewPanel with a new instance and drops the reference to the
        // previous one.
        this.panel.previewPanel = new FilterPreviewPanel();
        this.panel.previewPanel.refresh();
    }
}
