/*
 * Sets stretchModel's gamma slider and then its white point from PreviewFilterTask's static
 * fields; the constructor only rejects a null task.
 */
package com.dalrivio.deepSky;

import java.util.Objects;

class SliderValueUpdaterAlt implements Runnable {

    SliderValueUpdaterAlt(PreviewFilterTask task) {
        Objects.requireNonNull(task);
    }

    @Override
    public void run() {
        PreviewFilterTask.stretchModel.gammaSlider.setValue(PreviewFilterTask.gammaSliderValue);
        PreviewFilterTask.stretchModel.updateWhitePoint(PreviewFilterTask.whitePoint);
    }
}
