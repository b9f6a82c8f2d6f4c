package com.dalrivio.deepSky;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.Gui;
import com.dalrivio.astropixelprocessor.StartedProgram;
import com.dalrivio.frameDetails.FrameListUpdater;
import com.dalrivio.imageLoaders.FrameLoader;

import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import nom.tam.fits.Fits;
import nom.tam.fits.FitsFactory;

import org.junit.jupiter.api.Test;

/** Choosing the working directory: asked for when lights are opened without one (cancelled, tab 1's button stays usable), then the lights' chooser opens; after the load the load tab's button changes it; once it is removed, another is offered. A writable folder is kept, shown on the button and made the save folders' default. */
class WorkingDirectoryTest {

    @Test
    void keepsAWritableDirectoryAndShowsIt() throws Exception {
        // a new user: no work directory stored by another test class
        java.util.prefs.Preferences.userRoot().node("astropixelprocessor").removeNode();
        StartedProgram.start();
        FrameLoader.licensed = true;   // the flags a passed licence check sets
        FrameListUpdater.loadInProgress = true;
        File first = Files.createTempDirectory("wd").toFile(), dir = Files.createTempDirectory("wd").toFile();
        File light = new File(first, "light.fits");
        try (Fits fits = new Fits()) {
            fits.addHDU(FitsFactory.hduFactory(new short[30][40]));
            fits.write(light);
        }
        Runnable openLights = () -> Gui.find(AstroPixelProcessor.mainTabbedPane, AbstractButton.class, b -> "OpenLights".equals(b.getActionCommand())).doClick();
        // the directory chooser cancelled: the open stops, and tab 1's button can still be pressed
        SwingUtilities.invokeLater(openLights);
        Gui.click(Gui.waitFor(() -> Gui.inWindows(JOptionPane.class, p -> true)), "OK");
        Gui.waitFor(() -> { JFileChooser chooser = Gui.inWindows(JFileChooser.class, c -> true); if (chooser != null) chooser.cancelSelection(); return chooser; });
        Gui.waitFor(() -> AstroPixelProcessor.workingDirectoryButton.isEnabled() ? true : null);
        SwingUtilities.invokeLater(openLights);
        Gui.click(Gui.waitFor(() -> Gui.inWindows(JOptionPane.class, p -> true)), "OK");   // "Please choose a working directory"
        Gui.choose(first);
        Gui.choose(light);
        Gui.waitFor(() -> MainWindow.frameTable != null && AstroPixelProcessor.workingDirectoryButton.isEnabled() ? true : null);
        assertEquals(first, MainWindow.workDirectory);
        SwingUtilities.invokeLater(AstroPixelProcessor.workingDirectoryButton::doClick);
        Gui.choose(dir);
        Gui.waitFor(() -> dir.equals(MainWindow.workDirectory) ? true : null);
        // the registered frames are saved there until another folder is chosen
        assertEquals(dir, com.dalrivio.registration.SaveRegisteredPanel.saveDirectory);
        assertTrue(com.dalrivio.registration.SaveRegisteredPanel.saveDirIsDefault);
        String label = AstroPixelProcessor.workingDirectoryButton.getText();
        assertTrue(dir.toString().endsWith(label.replace("..", "")), label);
        // the folder is removed while the program runs: the resource monitor falls back to the home folder and offers another
        File other = Files.createTempDirectory("wd").toFile();
        try (var tree = Files.walk(dir.toPath())) {
            tree.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
        Gui.click(Gui.waitFor(() -> Gui.inWindows(JOptionPane.class, p -> p.getOptionType() == JOptionPane.YES_NO_OPTION)), "Yes");
        Gui.choose(other);
        Gui.waitFor(() -> other.equals(MainWindow.workDirectory) ? true : null);
    }
}
