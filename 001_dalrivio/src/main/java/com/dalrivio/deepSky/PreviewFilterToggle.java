/*
 * Rebuilds the preview panel around stretchModel and sets the stretch controls to match the
 * auto-stretch box and the selected preset. With auto on and a real preset, every control is
 * enabled, and the DDP box then decides clampFlag and whether filter and strength stay enabled.
 * With auto on and "no stretch (data as is)", only the preset box stays live. With auto off,
 * everything is disabled, including the preset box. Each state writes a console line and calls
 * scheduleFilter(true), and the panel is repainted in every case.
 */
package com.dalrivio.deepSky;

import java.awt.Color;
import java.util.Objects;

import com.dalrivio.astropixelprocessor.ConsolePanel;

class PreviewFilterToggle implements Runnable {

    /**
     * Null-checks the task only; nothing is stored, so run reads only static state.
     */
    PreviewFilterToggle(PreviewFilterTask task) {
        Objects.requireNonNull(task);
    }

    @Override
    public void run() {
        // When stretchModel exists, the panel is emptied and stretchModel is added back.
        if (PreviewFilterTask.stretchModel != null) {
            MainPanel.previewPanel.removeAll();
            MainPanel.previewPanel.add(PreviewFilterTask.stretchModel);
        }

        // Controls are touched only when both stretchModel and autoStretchBox exist; otherwise
        // only the repaint at the end runs.
        if (PreviewFilterTask.stretchModel != null) {
            if (PreviewFilterTask.stretchModel.autoStretchBox != null) {
                // The selected item is cast to String and later compared by exact text with the
                // single preset that means no stretch.
                String selection = (String) PreviewFilterTask.stretchPresetBox.getItemAt(PreviewFilterTask.stretchPresetBox.getSelectedIndex());

                // First state: auto stretch on with a real preset, so all controls are enabled
                // before the DDP box narrows them.
                if (PreviewFilterTask.stretchModel.autoStretchBox.isSelected() && !(selection.equals("no stretch (data as is)"))) {
                    PreviewFilterTask.filterEnabledA = true;
                    PreviewFilterTask.stretchPresetBox.setEnabled(true);
                    PreviewFilterTask.stretchModel.blackPointSpinner.setEnabled(true);
                    PreviewFilterTask.stretchModel.whitePointSpinner.setEnabled(true);
                    PreviewFilterTask.stretchModel.sigmaClipSpinner.setEnabled(true);
                    PreviewFilterTask.stretchModel.biasSpinner.setEnabled(true);
                    PreviewFilterTask.stretchModel.thresholdSpinner.setEnabled(true);
                    PreviewFilterTask.stretchModel.strengthSpinner.setEnabled(true);
                    PreviewFilterTask.stretchModel.filterBox.setEnabled(true);
                    PreviewFilterTask.stretchModel.bgFractionSpinner.setEnabled(true);
                    PreviewFilterTask.stretchModel.saturationBox.setEnabled(true);
                    // This light colour marks the checkboxes as active; the other two states set
                    // them to gray.
                    PreviewFilterTask.stretchModel.saturationBox.setForeground(new Color(204, 255, 255));
                    PreviewFilterTask.stretchModel.ddpBox.setEnabled(true);
                    PreviewFilterTask.stretchModel.ddpBox.setForeground(new Color(204, 255, 255));

                    if (PreviewFilterTask.stretchModel.ddpBox.isSelected()) {
                        // clampFlag follows the DDP box: true here, false in the else branch.
                        PreviewFilterTask.clampFlag = true;
                        PreviewFilterTask.stretchModel.filterBox.setEnabled(true);
                        PreviewFilterTask.stretchModel.strengthSpinner.setEnabled(true);

                        // Both DDP branches set hasStretchOverride only when saturation is
                        // selected, and neither branch clears it.
                        if (PreviewFilterTask.stretchModel.saturationBox.isSelected()) {
                            PreviewFilterTask.hasStretchOverride = true;
                        }

                        // The text is fixed for each branch; the two DDP branches differ only in
                        // the second line.
                        ConsolePanel.writeLine("PREVIEW FILTER: DDP on" + System.lineSeparator()
                                + "PREVIEW FILTER: saturation on ");
                        PreviewFilterTask.scheduleFilter(true);
                    } else {
                        PreviewFilterTask.clampFlag = false;
                        // These calls come after the block that enabled every control, so with DDP
                        // off they leave filter and strength disabled.
                        PreviewFilterTask.stretchModel.filterBox.setEnabled(false);
                        PreviewFilterTask.stretchModel.strengthSpinner.setEnabled(false);

                        if (PreviewFilterTask.stretchModel.saturationBox.isSelected()) {
                            PreviewFilterTask.hasStretchOverride = true;
                        }

                        ConsolePanel.writeLine("PREVIEW FILTER: DDP on" + System.lineSeparator()
                                + "PREVIEW FILTER: saturation off ");
                        PreviewFilterTask.scheduleFilter(true);
                    }
                } else if (PreviewFilterTask.stretchModel.autoStretchBox.isSelected() && selection.equals("no stretch (data as is)")) {
                    // filterEnabledA stays true and the preset box stays enabled, so another
                    // preset can still be chosen while every tuning control is locked.
                    PreviewFilterTask.filterEnabledA = true;
                    PreviewFilterTask.stretchPresetBox.setEnabled(true);
                    PreviewFilterTask.stretchModel.blackPointSpinner.setEnabled(false);
                    PreviewFilterTask.stretchModel.whitePointSpinner.setEnabled(false);
                    PreviewFilterTask.stretchModel.sigmaClipSpinner.setEnabled(false);
                    PreviewFilterTask.stretchModel.biasSpinner.setEnabled(false);
                    PreviewFilterTask.stretchModel.thresholdSpinner.setEnabled(false);
                    PreviewFilterTask.stretchModel.strengthSpinner.setEnabled(false);
                    PreviewFilterTask.stretchModel.filterBox.setEnabled(false);
                    PreviewFilterTask.stretchModel.bgFractionSpinner.setEnabled(false);
                    PreviewFilterTask.stretchModel.saturationBox.setEnabled(false);
                    PreviewFilterTask.stretchModel.saturationBox.setForeground(Color.GRAY);
                    PreviewFilterTask.stretchModel.ddpBox.setEnabled(false);
                    PreviewFilterTask.stretchModel.ddpBox.setForeground(Color.GRAY);
                    ConsolePanel.writeLine("PREVIEW FILTER: auto DDP set to: "
                            + selection);
                    PreviewFilterTask.scheduleFilter(true);
                } else {
                    // Third state: auto stretch off, so filterEnabledA becomes false and even the
                    // preset box is disabled.
                    PreviewFilterTask.filterEnabledA = false;
                    PreviewFilterTask.stretchPresetBox.setEnabled(false);
                    PreviewFilterTask.stretchModel.blackPointSpinner.setEnabled(false);
                    PreviewFilterTask.stretchModel.whitePointSpinner.setEnabled(false);
                    PreviewFilterTask.stretchModel.sigmaClipSpinner.setEnabled(false);
                    PreviewFilterTask.stretchModel.biasSpinner.setEnabled(false);
                    PreviewFilterTask.stretchModel.thresholdSpinner.setEnabled(false);
                    PreviewFilterTask.stretchModel.strengthSpinner.setEnabled(false);
                    PreviewFilterTask.stretchModel.filterBox.setEnabled(false);
                    PreviewFilterTask.stretchModel.bgFractionSpinner.setEnabled(false);
                    PreviewFilterTask.stretchModel.saturationBox.setEnabled(false);
                    PreviewFilterTask.stretchModel.saturationBox.setForeground(Color.GRAY);
                    PreviewFilterTask.stretchModel.ddpBox.setEnabled(false);
                    PreviewFilterTask.stretchModel.ddpBox.setForeground(Color.GRAY);
                    ConsolePanel.writeLine("PREVIEW FILTER: DDP off");
                    // A filter is scheduled in the off state too, so each of the three states ends
                    // with a filter request.
                    PreviewFilterTask.scheduleFilter(true);
                }

                selection = null;
            }
        }

        // Runs whether or not stretchModel exists, after any removeAll and add, so the rebuilt
        // panel is redrawn.
        MainPanel.previewPanel.repaint();
        MainPanel.previewPanel.updateUI();
    }

}
