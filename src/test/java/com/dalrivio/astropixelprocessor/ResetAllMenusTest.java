package com.dalrivio.astropixelprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The settings dialog's RESET ALL MENUS, once confirmed, puts every step tab back to its defaults, from 0) RAW/FITS to 6) INTEGRATE. */
class ResetAllMenusTest {

    @Test
    void resetAllMenusRestoresTheStepTabDefaults() throws Exception {
        StartedProgram.start();
        SwingUtilities.invokeAndWait(() -> {
            AstroPixelProcessor.demosaicComboBox.setSelectedIndex(0);
            AstroPixelProcessor.maximumStarTargetComboBox.setSelectedIndex(3);
            AstroPixelProcessor.registrationInterpolationComboBox.setSelectedIndex(1);
        });
        SwingUtilities.invokeLater(() -> {
            for (Component item : AstroPixelProcessor.mainFrame.getJMenuBar().getMenu(0).getMenuComponents()) {
                if (item instanceof JMenuItem menuItem && "LICENSE & SETTINGS".equals(menuItem.getText())) menuItem.doClick();
            }
        });
        JDialog settings = dialog("LICENSE & SETTINGS");
        SwingUtilities.invokeLater(() -> button(settings, "RESET ALL MENUS from 0) RAW/FITS to 6) INTEGRATE").doClick());
        JDialog confirm = dialog("RESET ALL MENUS from 0) RAW/FITS to 6) INTEGRATE");
        SwingUtilities.invokeAndWait(() -> button(confirm, "Yes").doClick());
        for (long stop = System.currentTimeMillis() + 30_000; AstroPixelProcessor.registrationInterpolationComboBox.getSelectedIndex() == 1 && System.currentTimeMillis() < stop; Thread.sleep(100)) { }
        SwingUtilities.invokeAndWait(() -> {
            assertEquals(3, AstroPixelProcessor.demosaicComboBox.getSelectedIndex());
            assertEquals(AstroPixelProcessor.starNumberOptions[27], AstroPixelProcessor.maximumStarTargetComboBox.getSelectedItem());
            assertEquals(5, AstroPixelProcessor.registrationInterpolationComboBox.getSelectedIndex());
        });
        Preferences.userRoot().node("astropixelprocessor").removeNode();
    }

    private static JDialog dialog(String titleEnd) throws Exception {
        JDialog[] found = { null };
        for (long stop = System.currentTimeMillis() + 30_000; found[0] == null && System.currentTimeMillis() < stop; Thread.sleep(200)) {
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog d && d.isShowing() && d.getTitle() != null && d.getTitle().endsWith(titleEnd)) found[0] = d;
                }
            });
        }
        assertNotNull(found[0], titleEnd);
        return found[0];
    }

    private static AbstractButton button(Container container, String text) {
        for (Component component : container.getComponents()) {
            if (component instanceof AbstractButton b && text.equals(b.getText())) return b;
            if (component instanceof Container child) {
                AbstractButton inner = button(child, text);
                if (inner != null) return inner;
            }
        }
        return null;
    }
}
