/*
 * Opens an embedded progress dialog, writes three console commands and checks that the third
 * replaced the line the second started. It then checks that the dialog sits in the main panel,
 * that its cancel button sets the cancelled flag and that close takes it out again.
 */
package com.dalrivio.myProgressMonitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The progress dialog that long jobs show: console lines, status, progress and cancel. */
class ProgressDialogTest {

    /**
     * Only the dialog's direct children are searched.
     */
    private static JButton findCancel(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof JButton b && "cancel".equals(b.getActionCommand())) return b;
        }
        return null;
    }

    @Test
    void showsConsoleLinesAndCancelsFromItsButton() throws Exception {
        // A fresh main view is set before the dialog is built, so the dialog has a panel to embed
        // into.
        AstroPixelProcessor.mainView = new javax.swing.JPanel();
        ProgressDialog dialog = new ProgressDialog(AstroPixelProcessor.mainFrame, "saving", "saving frames", true, 0);
        dialog.refreshLayout(false);
        dialog.updateConsole(ProgressDialog.writeLineToConsoleString, 0, 0, "first line", null, 0, 0);
        dialog.updateConsole(ProgressDialog.writeLineToConsoleAndGetStartOfLastLineString, 0, 0, "50%", null, 0, 0);
        dialog.updateConsole(ProgressDialog.replaceLastLineOfConsoleString, 0, 0, "100%", null, 0, 0);
        dialog.setProgress(40);
        // Console updates arrive asynchronously, so the test polls for up to a minute.
        long end = System.currentTimeMillis() + 60_000;
        while (!dialog.consoleArea.getText().contains("100%") && System.currentTimeMillis() < end) Thread.sleep(20);
        // An empty task run on the event thread returns only after the events queued before it.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals("first line" + System.lineSeparator() + "100%" + System.lineSeparator(), dialog.consoleArea.getText());
        assertTrue(dialog.embedded, "shown in the main panel");
        assertEquals(dialog, AstroPixelProcessor.mainPanel.getComponent(0));

        assertFalse(dialog.isCancelled());
        JButton cancel = findCancel(dialog);
        // doClick runs on the event thread, where the button's listener expects to run.
        SwingUtilities.invokeAndWait(cancel::doClick);
        assertTrue(dialog.isCancelled());

        dialog.close();
        SwingUtilities.invokeAndWait(() -> { });
        assertFalse(dialog.embedded);
    }
}
