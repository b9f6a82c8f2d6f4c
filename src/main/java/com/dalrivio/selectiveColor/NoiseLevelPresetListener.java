/*
 * Sets one channel's lower and upper range sliders from the preset chosen for that channel.
 * actionPerformed uses the channel selector's index for presetBoxes, lowerSliders and upperSliders
 * alike, so those arrays have to line up by channel. Sky level and noise sigma are read from the
 * panel each time the handler runs, so sky-based presets follow whatever values the panel holds at
 * that moment.
 */
package com.dalrivio.selectiveColor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

/**
 * Sets the lower and upper range sliders of the selected channel from a preset. Both sliders use
 * units of 1/100000, so 100000 is 1.0 and 25000 is 0.25.
 */
class NoiseLevelPresetListener implements ActionListener {

    /**
     * All state is read through this panel reference, and the handler keeps no copies between
     * calls.
     */
    final SelectiveColorPanel panel;

    NoiseLevelPresetListener(SelectiveColorPanel panel) {
        // Rejecting null here lets actionPerformed dereference the panel without checks.
        Objects.requireNonNull(panel);
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {

        // A channel has to be selected, because getSelectedIndex gives -1 when nothing is selected
        // and that value is used directly as an array index.
        int index;
        index = panel.channelSelector
                .getSelectedIndex();

        String selected;
        // The preset box must have a selection: equals is called on this string, so a null item
        // cannot reach the comparisons below.
        selected = panel.presetBoxes[index]
                .getItemAt(panel.presetBoxes[index]
                        .getSelectedIndex());

        // Presets are matched by string equality; an unmatched selection leaves both sliders
        // unchanged.
        if (selected.equals(panel.onlySkyBackgroundString)) {
            // This range runs from zero up to the sky level itself, for example sky 0.02 gives an
            // upper value of (int) 2000.0 = 2000.
            panel.lowerSliders[index].setValue(0);
            panel.upperSliders[index]
                    .setValue((int) (panel.skyLevel
                            * 100000.0));
        } else if (selected.equals(panel.SkyBackground1noiseString)) {
            panel.lowerSliders[index].setValue(0);
            // The limit is sky level plus a multiple of noise sigma, truncated toward zero. For
            // example, sky 0.02 and sigma 0.001 at one sigma give (int) 2100.0 = 2100. The slider
            // model clamps values outside its range.
            panel.upperSliders[index]
                    .setValue((int) ((panel.skyLevel
                            + 1.0 * panel.noiseSigma) * 100000.0));
        } else if (selected.equals(panel.SkyBackground2noiseString)) {
            // With sky 0.02 and sigma 0.001, the upper value here is (int) 2200.0 = 2200.
            panel.lowerSliders[index].setValue(0);
            panel.upperSliders[index]
                    .setValue((int) ((panel.skyLevel
                            + 2.0 * panel.noiseSigma) * 100000.0));
        } else if (selected.equals(panel.SkyBackground3noiseString)) {
            panel.lowerSliders[index].setValue(0);
            // Sky plus three sigma is also the upper bound the worker uses when it selects pixels
            // for the average chroma. With sky 0.02 and sigma 0.001 it gives 2300.
            panel.upperSliders[index]
                    .setValue((int) ((panel.skyLevel
                            + 3.0 * panel.noiseSigma) * 100000.0));
        } else if (selected.equals(panel.SkyBackgroundTo25String)) {
            // The "To" presets start at the sky-based level and end at a fixed fraction of full
            // range: 25000, 50000 or 75000.
            panel.lowerSliders[index]
                    .setValue((int) (panel.skyLevel * 100000.0));
            panel.upperSliders[index].setValue(25000);
        } else if (selected.equals(panel.SkyBackground1noiseTo25String)) {
            // The two sliders are set independently, so the lower value can end up above the upper
            // one. For example, sky 0.3 gives a lower value of 30000 against an upper value of
            // 25000.
            panel.lowerSliders[index]
                    .setValue((int) ((panel.skyLevel
                            + 1.0 * panel.noiseSigma) * 100000.0));
            panel.upperSliders[index].setValue(25000);
        } else if (selected.equals(panel.SkyBackground2noiseTo25String)) {
            panel.lowerSliders[index]
                    .setValue((int) ((panel.skyLevel
                            + 2.0 * panel.noiseSigma) * 100000.0));
            panel.upperSliders[index].setValue(25000);
        } else if (selected.equals(panel.SkyBackground3noiseTo25String)) {
            panel.lowerSliders[index]
                    .setValue((int) ((panel.skyLevel
                            + 3.0 * panel.noiseSigma) * 100000.0));
            panel.upperSliders[index].setValue(25000);
        } else if (selected.equals(panel.SkyBackgroundTo50String)) {
            panel.lowerSliders[index]
                    .setValue((int) (panel.skyLevel * 100000.0));
            // Same as the 25000 case but ending at half of full scale, for example sky 0.02 gives
            // 2000 to 50000.
            panel.upperSliders[index].setValue(50000);
        } else if (selected.equals(panel.SkyBackground1noiseTo50String)) {
            panel.lowerSliders[index]
                    .setValue((int) ((panel.skyLevel
                            + 1.0 * panel.noiseSigma) * 100000.0));
            panel.upperSliders[index].setValue(50000);
        } else if (selected.equals(panel.SkyBackground2noiseTo50String)) {
            panel.lowerSliders[index]
                    .setValue((int) ((panel.skyLevel
                            + 2.0 * panel.noiseSigma) * 100000.0));
            panel.upperSliders[index].setValue(50000);
        } else if (selected.equals(panel.SkyBackground3noiseTo50String)) {
            panel.lowerSliders[index]
                    .setValue((int) ((panel.skyLevel
                            + 3.0 * panel.noiseSigma) * 100000.0));
            panel.upperSliders[index].setValue(50000);
        } else if (selected.equals(panel.SkyBackgroundTo75String)) {
            panel.lowerSliders[index]
                    .setValue((int) (panel.skyLevel * 100000.0));
            // With sky 0.02 this gives a range of 2000 to 75000.
            panel.upperSliders[index].setValue(75000);
        } else if (selected.equals(panel.SkyBackground1noiseTo75String)) {
            panel.lowerSliders[index]
                    .setValue((int) ((panel.skyLevel
                            + 1.0 * panel.noiseSigma) * 100000.0));
            panel.upperSliders[index].setValue(75000);
        } else if (selected.equals(panel.SkyBackground2noiseTo75String)) {
            panel.lowerSliders[index]
                    .setValue((int) ((panel.skyLevel
                            + 2.0 * panel.noiseSigma) * 100000.0));
            panel.upperSliders[index].setValue(75000);
        } else if (selected.equals(panel.SkyBackground3noiseTo75String)) {
            panel.lowerSliders[index]
                    .setValue((int) ((panel.skyLevel
                            + 3.0 * panel.noiseSigma) * 100000.0));
            panel.upperSliders[index].setValue(75000);
        } else if (selected.equals(panel.topThreeQstring)) {
            // These presets ignore sky and noise and use fixed fractions of the full range up to
            // 100000.
            panel.lowerSliders[index].setValue(25000);
            // The lower values 25000, 50000 and 75000 keep the top three quarters, the top half
            // and the top quarter of the scale.
            panel.upperSliders[index].setValue(100000);
        } else if (selected.equals(panel.topHalfstring)) {
            panel.lowerSliders[index].setValue(50000);
            panel.upperSliders[index].setValue(100000);
        } else if (selected.equals(panel.highlightstring)) {
            panel.lowerSliders[index].setValue(75000);
            panel.upperSliders[index].setValue(100000);
        } else if (selected.equals(panel.completeRangestring)) {
            panel.lowerSliders[index].setValue(0);
            // Zero to 100000 covers the whole scale, so no value of this channel is excluded.
            panel.upperSliders[index].setValue(100000);
        }
    }
}
