package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * ChangeListener for the lights-to-stack slider.
 * <p>
 * The slider determines what percentage of the light frames will be stacked.
 * When the slider changes:
 * </p>
 *
 * <ul>
 *   <li>The label displays the new percentage.</li>
 *   <li>While the user is adjusting the slider, the progress label shows
 *       an estimate of how many lights will be included.</li>
 *   <li>When adjustment ends, the stack is reset and a new
 *       {@link LightsToStackWorker} is submitted.</li>
 * </ul>
 */
public class LightsSliderListener implements ChangeListener {

    /**
     * Creates a new LightsSliderListener.
     *
     * @param mw the main window instance; must not be {@code null}
     */
    public LightsSliderListener(MainWindow mw) {
        // The instance is only checked for null and is not kept.
        Objects.requireNonNull(mw);
    }

    /**
     * Responds to changes in the lights-to-stack slider.
     *
     * <p>
     * Behavior while the slider is adjusting:
     * </p>
     * <ul>
     *   <li>Updates the label showing the selected percentage.</li>
     *   <li>Displays how many lights correspond to the chosen percentage.</li>
     * </ul>
     *
     * <p>
     * Behavior when adjustment completes:
     * </p>
     * <ul>
     *   <li>Resets the current stack.</li>
     *   <li>Cancels any in-progress {@link LightsToStackWorker}, if running.</li>
     *   <li>Submits a new {@link LightsToStackWorker}.</li>
     * </ul>
     *
     * @param e the change event from {@link AstroPixelProcessor#lightsSlider}
     */
    @Override
    public void stateChanged(ChangeEvent e) {

        JSlider slider = (JSlider) e.getSource();
        // The percentage label is updated on every change event, both while the slider is dragged
        // and on release.
        AstroPixelProcessor.lightsLabel.setText("lights to stack " + AstroPixelProcessor.percentFormat.format(AstroPixelProcessor.lightsSlider.getValue()) + "%");

        // The stack is reset and rebuilt only once the user releases the slider. While dragging,
        // only the estimate is shown.
        if (!slider.getValueIsAdjusting()) {

            /* Reset the stack for the next computation */
            MainWindow.resetStack();

            // Any earlier worker is cancelled with interrupt and dropped before a new one is
            // created. stackWorker therefore holds only the newest worker.
            if (MainWindow.lightsStackWorker != null) {
                if (!MainWindow.lightsStackWorker.isDone()) {
                    MainWindow.lightsStackWorker.cancel(true);
                }
                MainWindow.lightsStackWorker = null;
            }
            /* Rebuild stack using percentage-based light selection */
            MainWindow.lightsStackWorker = new LightsToStackWorker(MainWindow.frameTable, false);
            // The worker is handed the frameTable reference current at release time.
            AstroPixelProcessor.primaryExecutor.submit(MainWindow.lightsStackWorker);

        } else if (slider.getValueIsAdjusting()) {
            /*
             * Estimate how many lights the current percentage covers.
             */
            int totalLights = LightsToStackWorker.totalLights;
            // The estimate uses totalLights from LightsToStackWorker and truncates toward zero.
            // For example, 37% of 200 gives 74, and 37% of 10 gives 3.
            int stackable = (int) (AstroPixelProcessor.lightsSlider.getValue() / 100f * totalLights);
            AstroPixelProcessor.countLabel.setText(stackable + " of " + totalLights);
        }
    }
}
