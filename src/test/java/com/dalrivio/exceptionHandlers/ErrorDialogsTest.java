/*
 * Opens each job's error, warning or confirm dialog on the event thread while a helper thread
 * finds the shown dialog, copies the text of its text areas, sets the answer and disposes it. The
 * tests then check that the text names the cause, the module or file, and the top of the stack
 * trace, and that the confirm dialog returns the pressed option.
 */
package com.dalrivio.exceptionHandlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.ExecutionException;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The error and warning dialogs that the jobs show. */
class ErrorDialogsTest {

    /** Waits for the modal dialog the call opens, reads its text areas and presses its button. */
    private static String readDialogAndAnswer(Runnable show, int option) throws Exception {
        // Filled on the event thread inside invokeAndWait and read only after join, so the text is
        // complete when it is returned.
        StringBuilder text = new StringBuilder();
        // Needs its own thread because show holds the event thread while the modal dialog is open;
        // it polls every 20 ms for up to 60 seconds and handles only the first showing JDialog it
        // finds.
        Thread closer = new Thread(() -> {
            long end = System.currentTimeMillis() + 60_000;
            while (System.currentTimeMillis() < end) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog d && d.isShowing()) {
                        try {
                            SwingUtilities.invokeAndWait(() -> {
                                collect(d, text);
                                JOptionPane pane = find(d);
                                // The confirm test relies on the value set here being what the
                                // modal call returns once the dialog is disposed.
                                pane.setValue(option);
                                d.dispose();
                            });
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                        return;
                    }
                }
                try { Thread.sleep(20); } catch (InterruptedException e) { return; }
            }
        });
        closer.start();
        // Returns only after the dialog is closed; join then waits for the closer to finish
        // appending.
        SwingUtilities.invokeAndWait(show);
        closer.join();
        return text.toString();
    }

    /**
     * Walks the component tree depth first, appending each JTextArea's text followed by a newline.
     */
    private static void collect(Container c, StringBuilder text) {
        for (Component child : c.getComponents()) {
            if (child instanceof JTextArea a) text.append(a.getText()).append('\n');
            if (child instanceof Container cc) collect(cc, text);
        }
    }

    /**
     * Returns the first JOptionPane found depth first, or null if there is none.
     */
    private static JOptionPane find(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof JOptionPane p) return p;
            if (child instanceof Container cc) {
                JOptionPane p = find(cc);
                if (p != null) return p;
            }
        }
        return null;
    }

    @Test
    void moduleErrorShowsMemoryNoticeModuleAndTrace() throws Exception {
        // An OutOfMemoryError cause must add the memory notice; the IllegalStateException case
        // below must not.
        ExecutionException ee = new ExecutionException(new OutOfMemoryError("Java heap space"));
        String text = readDialogAndAnswer(() -> ModuleErrorDialog.showModuleError(ee, "ImageNormalizer"), JOptionPane.OK_OPTION);
        assertTrue(text.contains("run out of available memory"), text);
        assertTrue(text.contains("ImageNormalizer"), text);
        assertTrue(text.contains("Java heap space"), text);
        // The error was created in this class, so its trace must include this class's name.
        assertTrue(text.contains(ErrorDialogsTest.class.getName()), "top trace frame: " + text);

        ExecutionException plain = new ExecutionException(new IllegalStateException("bad state"));
        text = readDialogAndAnswer(() -> ModuleErrorDialog.showModuleError(plain, "FitsConverter"), JOptionPane.OK_OPTION);
        assertTrue(!text.contains("run out of available memory") && text.contains("bad state"), text);
    }

    @Test
    void fileWarningsNameTheFileAndConfirmReturnsTheAnswer() throws Exception {
        File file = new File("some dir", "light.fits");
        String text = readDialogAndAnswer(() -> FitsErrorHandler.handleFitsWriteError(new nom.tam.fits.FitsException("header full"), file), JOptionPane.OK_OPTION);
        assertTrue(text.contains(file.getAbsolutePath()), text);
        assertTrue(text.contains("while saving") && text.contains("header full"), text);

        text = readDialogAndAnswer(() -> IOErrorHandler.handleIOReadError(new java.io.IOException("gone"), file), JOptionPane.OK_OPTION);
        assertTrue(text.contains(file.getAbsolutePath()) && text.contains("while loading fits file"), text);

        int[] answer = new int[1];
        // The lambda keeps the confirm call's return value, so it can be compared with the
        // NO_OPTION the closer pressed.
        readDialogAndAnswer(() -> answer[0] = new MessageConfirmDialog().showTextConfirm("switch?", "Do you want to switch?", JOptionPane.YES_NO_OPTION), JOptionPane.NO_OPTION);
        assertEquals(JOptionPane.NO_OPTION, answer[0]);
    }
}
