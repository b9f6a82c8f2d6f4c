package com.dalrivio.calibration;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.Gui;
import com.dalrivio.astropixelprocessor.StartedProgram;
import com.dalrivio.deepSky.MainWindow;

import java.awt.Component;
import java.nio.file.Path;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A calibration tool with the OpenGL viewer, embedded or in its own window: the boxes drawn on the canvas sample the image where they were drawn. */
class OpenGlCalibrationToolsTest {

    @TempDir
    static Path dir;

    @Test
    void backgroundSamplerOnTheOpenGlViewer() throws Exception {
        StartedProgram.startWithOpenGl();
        assertTrue(AstroPixelProcessor.openGlViewerActive && !AstroPixelProcessor.imageViewerDetached);
        CalibrationToolsTest.dir = dir;
        MainWindow.workDirectory = dir.toFile();
        CalibrationToolsTest.sampleTwoHalves(false);
    }

    /** The OpenGL viewer in its own window shows a frame whose orientation code turns it half round as it lies: the boxes sample where they were drawn. */
    @Test
    void backgroundSamplerOnTheOpenGlViewerInItsOwnWindow() throws Exception {
        StartedProgram.startWithOpenGl();
        separateWindow(true);
        try {
            CalibrationToolsTest.dir = dir;
            MainWindow.workDirectory = dir.toFile();
            dir.resolve("m33-sb.fits").toFile().delete();
            CalibrationToolsTest.orientation = 3;
            CalibrationToolsTest.sampleTwoHalves(false);
            dir.resolve("m33-sb.fits").toFile().delete();
        } finally {
            separateWindow(false);
            Preferences.userRoot().node("astropixelprocessor").removeNode();
        }
    }

    /** Ticks or clears the settings dialog's separate-window box and saves. */
    private static void separateWindow(boolean separate) throws Exception {
        SwingUtilities.invokeLater(() -> {
            for (Component item : AstroPixelProcessor.mainFrame.getJMenuBar().getMenu(0).getMenuComponents()) {
                if (item instanceof JMenuItem menuItem && "LICENSE & SETTINGS".equals(menuItem.getText())) menuItem.doClick();
            }
        });
        JDialog dialog = Gui.waitFor(() -> Gui.inWindows(JDialog.class, d -> d.getTitle().endsWith("LICENSE & SETTINGS")));
        SwingUtilities.invokeAndWait(() -> {
            Gui.find(dialog, AbstractButton.class, b -> "image viewer in separate window".equals(b.getText())).setSelected(separate);
            Gui.find(dialog, AbstractButton.class, b -> "Save".equals(b.getText())).doClick();
        });
        Gui.waitFor(() -> AstroPixelProcessor.imageViewerDetached == separate && !dialog.isShowing() ? true : null);
    }
}
