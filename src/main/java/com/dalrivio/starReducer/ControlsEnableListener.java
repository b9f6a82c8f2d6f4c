/*
 * Keeps the panel's linearMode flag and its dependent controls in step with linearCheckBox. When
 * the box is selected, linearMode becomes true and six controls are disabled: the progress bar,
 * the strength, radius and smoothing sliders, radiusControl and the threshold label. When the box
 * is cleared, the flag goes false and the same six controls are enabled again.
 */
package com.dalrivio.starReducer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

class ControlsEnableListener implements ActionListener {

    final StarReducerPanel controller;

    ControlsEnableListener(StarReducerPanel controller) {
        Objects.requireNonNull(controller);
        this.controller = controller;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The box is read when the event fires, so one handler covers both directions.
        if (controller.actions.linearCheckBox.isSelected()) {
            controller.linearMode = true;
            controller.progressBar.setEnabled(false);
            controller.actions.strengthSlider.setEnabled(false);
            controller.radiusControl.setEnabled(false);
            controller.actions.radiusSlider.setEnabled(false);
            controller.thresholdLabel.setEnabled(false);
            controller.actions.smoothingSlider.setEnabled(false);
        } else {
            controller.linearMode = false;
            controller.progressBar.setEnabled(true);
            controller.actions.strengthSlider.setEnabled(true);
            controller.radiusControl.setEnabled(true);
            controller.actions.radiusSlider.setEnabled(true);
            controller.thresholdLabel.setEnabled(true);
            controller.actions.smoothingSlider.setEnabled(true);
        }
    }
}
