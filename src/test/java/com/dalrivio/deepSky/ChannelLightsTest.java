/*
 * Drives the running program's load tab end to end. It writes a blank 40 x 30 FITS light into a
 * temporary work directory, ticks the multi-channel box and presses the open-lights button, then
 * polls every 200 ms for up to a minute. Each poll answers whichever dialog is showing: a file
 * chooser gets the light, and a channel prompt gets the fifth filter name and OK. Polling stops
 * once the light's filter label equals that name plus the FILTER keyword mark. The two recursive
 * finders walk the component tree depth first and return the first match or null.
 */
package com.dalrivio.deepSky;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.StartedProgram;
import com.dalrivio.imageLoaders.FrameLoader;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import nom.tam.fits.Fits;
import nom.tam.fits.FitsFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tab 1's multi-channel box: lights opened while it is ticked get the channel chosen in the prompt. */
class ChannelLightsTest {

    @Test
    void lightsOpenedInMultiChannelModeGetTheChosenChannel(@TempDir Path dir) throws Exception {
        StartedProgram.start();
        FrameLoader.licensed = true;   // the flags a passed licence check sets
        com.dalrivio.frameDetails.FrameListUpdater.loadInProgress = true;
        // The light below is written into this same temporary directory, so it lies inside the
        // applied work directory.
        MainWindow.workDirectory = dir.toFile();
        MainWindow.applyWorkDirectory();
        File light = dir.resolve("light.fits").toFile();
        try (Fits fits = new Fits()) {
            // The array is 30 rows of 40 columns, all zero, so the light is 40 wide and 30 high.
            fits.addHDU(FitsFactory.hduFactory(new short[30][40]));
            fits.write(light);
        }
        // Both clicks run in one event-thread task, so the multi-channel box is already ticked
        // when the open-lights action runs.
        SwingUtilities.invokeAndWait(() -> {
            AstroPixelProcessor.mainTabbedPane.setSelectedIndex(AstroPixelProcessor.mainTabbedPane.indexOfTab("1) LOAD"));
            Component tab = AstroPixelProcessor.mainTabbedPane.getSelectedComponent();
            find(tab, b -> b == AstroPixelProcessor.multiChannelCheckBox).doClick();
            find(tab, b -> "OpenLights".equals(b.getActionCommand())).doClick();
        });
        // the chosen channel, and the mark that the prompt's FILTER keyword box (ticked for lights) leaves
        String channel = MainWindow.filterNames[4], label = channel + " useChannelMetaDataString";
        // The loop ends on a matching label or after 60 seconds; on timeout the final assertion
        // reports the label actually found.
        long end = System.currentTimeMillis() + 60_000;
        while (!label.equals(MainWindow.filterLabelFor(light, MainWindow.secondaryRows)) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    // Only showing dialogs are searched, which covers both the file chooser's
                    // window and the channel prompt.
                    if (!window.isShowing() || !(window instanceof javax.swing.JDialog)) continue;
                    JFileChooser chooser = findIn(window, JFileChooser.class);
                    if (chooser != null) {
                        chooser.setSelectedFiles(new File[] {light});
                        chooser.approveSelection();
                    } else if (find(window, b -> channel.equals(b.getText())) != null) {
                        find(window, b -> channel.equals(b.getText())).doClick();   // the channel, then OK
                        find(window, b -> "OK".equals(b.getText())).doClick();
                    }
                }
            });
        }
        assertEquals(label, MainWindow.filterLabelFor(light, MainWindow.secondaryRows));
    }

    /**
     * Every AbstractButton is also a Container, so a button that fails the test still has its
     * children searched.
     */
    private static AbstractButton find(Component component, Predicate<AbstractButton> test) {
        if (component instanceof AbstractButton button && test.test(button)) return button;
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                AbstractButton found = find(child, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Class.isInstance is false for null, and a miss anywhere in the subtree yields null rather
     * than an exception.
     */
    private static <T> T findIn(Component component, Class<T> type) {
        if (type.isInstance(component)) return type.cast(component);
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                T found = findIn(child, type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
