/*
 * Resets the gamma slider when an action with command "resetGammaValue" arrives; any other command
 * is ignored.
 */
package com.dalrivio.deepSky;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

class GammaResetListener implements ActionListener {
    final AdjustmentPanel panel;

    GammaResetListener(AdjustmentPanel panel) {
        Objects.requireNonNull(panel);
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if ("resetGammaValue".equals(event.getActionCommand())) {
            // Slider value 2000 maps to gamma 10^((4000 - 2000) / 1000) / 100 = 1.0, and the label
            // is rewritten with that value.
            this.panel.gammaSlider.setValue(2000);
            this.panel.gammaLabel.setText("G:" + this.panel.gammaFormat.format(Math.pow(10.0D, (double)(-1 * this.panel.gammaSlider.getValue() + 4000) / 1000.0D) / 100.0D) + " ");
        }

    }
}
