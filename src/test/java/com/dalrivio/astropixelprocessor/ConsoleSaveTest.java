package com.dalrivio.astropixelprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.applicationStartup.ApplicationStartupWorker;
import com.dalrivio.applicationStartup.NativeLibraryLoader2;
import com.dalrivio.deepSky.LicenseWorker;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The console tab's "save output" button writes the console text to a file in the chosen directory and says so. */
class ConsoleSaveTest {

    @TempDir
    Path directory;

    @Test
    void saveOutputWritesTheConsoleToAFile() throws Exception {
        ClassLoader.getSystemClassLoader().setClassAssertionStatus("com.dalrivio.applicationStartup.ResourceChecker", false);
        // the state that a passed licence check leaves
        LicenseWorker.checkFinished = true;
        LicenseWorker.licenseRejected = false;
        AstroPixelProcessor.initialize();
        new NativeLibraryLoader2().execute();
        AstroPixelProcessor.launch();
        long end = System.currentTimeMillis() + 120_000;
        while (!ApplicationStartupWorker.launched && System.currentTimeMillis() < end) {
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing()) window.dispose();
                }
            });
            Thread.sleep(200);
        }
        assertTrue(ApplicationStartupWorker.launched);
        StartedProgram.cancelWorkDirectoryChooser();
        ConsolePanel.writeLine("a line to keep");
        SwingUtilities.invokeLater(() -> find(AstroPixelProcessor.tabbedPane, AbstractButton.class, "save output").doClick());
        JFileChooser chooser = null;
        for (long stop = System.currentTimeMillis() + 30_000; chooser == null && System.currentTimeMillis() < stop; Thread.sleep(200)) {
            chooser = showing(JFileChooser.class, null);
        }
        JFileChooser directoryChooser = chooser;
        SwingUtilities.invokeAndWait(() -> {
            directoryChooser.setSelectedFile(directory.toFile());
            directoryChooser.approveSelection();
        });
        File[] saved = {};
        for (long stop = System.currentTimeMillis() + 30_000; saved.length == 0 && System.currentTimeMillis() < stop; Thread.sleep(200)) {
            saved = directory.toFile().listFiles();
        }
        // the save says so in the warning dialog once the file is written
        JDialog done = Gui.waitFor(() -> Gui.inWindows(JDialog.class, d -> "Log saved successfully".equals(d.getTitle())));
        SwingUtilities.invokeAndWait(done::dispose);
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith("console-output"));
        assertTrue(Files.readString(saved[0].toPath()).contains("a line to keep"));
    }

    private static <T extends Component> T showing(Class<T> type, String text) throws Exception {
        Object[] found = { null };
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing() && found[0] == null) found[0] = find((Container) window, type, text);
            }
        });
        return type.cast(found[0]);
    }

    private static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component) && (text == null || text.equals(((AbstractButton) component).getText()))) return type.cast(component);
            if (component instanceof Container child) {
                T inner = find(child, type, text);
                if (inner != null) return inner;
            }
        }
        return null;
    }
}
