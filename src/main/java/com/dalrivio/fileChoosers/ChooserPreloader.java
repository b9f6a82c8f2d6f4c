/*
 * Keeps one SystemFileChooser ready in a shared volatile slot. run, on the viewer executor, wakes
 * every 500 ms and builds a chooser whenever the slot is empty. takeChooser polls every 100 ms
 * until one is present, then empties the slot and returns it, which prompts the next build.
 */
package com.dalrivio.fileChoosers;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.formdev.flatlaf.util.SystemFileChooser;

public class ChooserPreloader implements Runnable {

    public static volatile boolean running = true;
    public static volatile SystemFileChooser chooser = null;

    public void start() {
        Thread thread = new Thread(this);
        // The Thread is used only as a Runnable: the executor calls its run on a pool thread
        // instead of starting it.
        AstroPixelProcessor.viewerExecutor.execute(thread);
    }

    public static SystemFileChooser takeChooser() {
        while (chooser == null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        SystemFileChooser result = chooser;
        // Clearing the slot makes the background loop build a new chooser on its next wake-up.
        chooser = null;

        return result;
    }

    @Override
    public void run() {
        while(running) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            if (chooser == null) {
                chooser = new SystemFileChooser();
            }
        }
    }
}
