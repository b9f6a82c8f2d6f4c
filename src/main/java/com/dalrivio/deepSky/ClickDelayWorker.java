package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

import javax.swing.SwingWorker;

/**
 * SwingWorker that keeps the click-delay flag of a {@link FrameListMouseHandler}
 * set for the click-delay interval.
 */
class ClickDelayWorker extends SwingWorker {

    /**
     * This is the handler whose delayActive flag the worker sets and clears.
     */
    final FrameListMouseHandler owner;

    /**
     * Creates a new ClickDelayWorker.
     *
     * @param handler the mouse listener of the frame list whose delay flag is set and cleared
     */
    public ClickDelayWorker(FrameListMouseHandler handler) {
        super();
        Objects.requireNonNull(handler);
        this.owner = handler;
    }

    /**
     * Pauses for the click-delay interval and then clears the delay-active flag.
     * <p>
     * This method is invoked after a single mouse click. It:
     * </p>
     *
     * <ol>
     * <li>Marks {@code FrameListMouseHandler.delayActive} as {@code true}.</li>
     * <li>Sleeps for {@link AstroPixelProcessor#multiClickInterval} milliseconds.</li>
     * <li>If interrupted, stops the delay immediately.</li>
     * <li>Clears the flag to indicate the click-delay period has ended.</li>
     * </ol>
     *
     * <p>
     * The delay-active flag is used by the mouse handler to determine
     * whether a subsequent click should be interpreted as a double-click.
     * </p>
     *
     * @return always {@code null}; this background task produces no result
     */
    protected Void pauseForDelay() {
        // The flag is set on the background thread. It becomes true only when the worker starts
        // running, not when execute() is called.
        owner.delayActive = true;
        try {
            /*
             * Wait for the click delay interval. Allows double-clicks to be detected.
             */
            Thread.sleep(AstroPixelProcessor.multiClickInterval);
        } catch (InterruptedException ex) {
            /*
             * If interrupted, reset the flag immediately.
             */
            owner.delayActive = false;
            // An interrupt comes from cancel(true) when a newer press replaces this worker. The
            // flag is cleared and the worker returns without completing the delay.
            return null;
        }
        /*
         * After the delay expires, clear the delay active flag so that future clicks are interpreted as fresh clicks
         * rather than part of a double-click sequence.
         */
        owner.delayActive = false;
        // When the full delay has passed, the flag is cleared so that the next press is treated as
        // a fresh click.
        return null;
    }

    /**
     * Runs {@link #pauseForDelay()} in the background thread.
     */
    @Override
    protected Object doInBackground() {
        return pauseForDelay();
    }
}
