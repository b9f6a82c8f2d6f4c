package com.dalrivio.astropixelprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The viewer put into its own window and back in the settings: the step-tab column is as wide as at the start, and so at the next start. */
class ViewerWindowModeTest {

    @Test
    void stepTabColumnKeepsItsWidthWhenTheViewerComesBack() throws Exception {
        StartedProgram.start();
        // the step-tab column's share of the split at the start
        double[] start = new double[1];
        SwingUtilities.invokeAndWait(() -> start[0] = share());
        for (boolean detached : new boolean[] { true, false }) {
            SwingUtilities.invokeLater(() -> {
                for (Component item : AstroPixelProcessor.mainFrame.getJMenuBar().getMenu(0).getMenuComponents()) {
                    if (item instanceof JMenuItem menuItem && "LICENSE & SETTINGS".equals(menuItem.getText())) menuItem.doClick();
                }
            });
            JDialog dialog = Gui.waitFor(() -> Gui.inWindows(JDialog.class, d -> "Astro Pixel Processor LICENSE & SETTINGS".equals(d.getTitle())));
            SwingUtilities.invokeAndWait(() -> {
                SettingsDialogTest.button(dialog, "image viewer in separate window").setSelected(detached);
                SettingsDialogTest.button(dialog, "Save").doClick();
            });
            Gui.waitFor(() -> AstroPixelProcessor.imageViewerDetached == detached && !dialog.isShowing() ? true : null);
        }
        // the divider is applied once the main window is wide again, not against the narrow one
        SwingUtilities.invokeAndWait(() -> assertEquals(start[0], share(), 0.005));
        // what the exit confirmation's Yes runs before System.exit: the ratio the next start applies
        AstroPixelProcessor.saveSettings();
        Preferences root = Preferences.userRoot().node("astropixelprocessor");
        assertEquals(start[0], root.getDouble("imageViewerSplitPane.divider.ratioLocation", -1), 0.01);
        root.removeNode();
    }

    private static double share() {
        return AstroPixelProcessor.imageSplitPane.getDividerLocation()
                / (double) (AstroPixelProcessor.imageSplitPane.getWidth() - AstroPixelProcessor.imageSplitPane.getDividerSize());
    }
}
