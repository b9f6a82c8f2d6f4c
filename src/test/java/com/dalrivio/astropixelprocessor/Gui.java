package com.dalrivio.astropixelprocessor;

import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.frameDetails.FrameListPanel;
import com.dalrivio.frameDetails.FrameListUpdater;
import com.dalrivio.previewFilter.PreviewFilter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/** What the tool tests do through the windows: find a control, press it, answer a file chooser, wait. */
public final class Gui {

    private Gui() {
    }

    public interface Probe<T> {
        T get() throws Exception;
    }

    /** Polls the probe on the event thread every 100 ms, up to 60 s, until it answers non-null. */
    public static <T> T waitFor(Probe<T> probe) throws Exception {
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            Object[] answer = new Object[1];
            SwingUtilities.invokeAndWait(() -> {
                try {
                    answer[0] = probe.get();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            if (answer[0] != null) {
                @SuppressWarnings("unchecked")
                T found = (T) answer[0];
                return found;
            }
        }
        // what the program showed and where its threads stand, to tell why
        for (Window w : Window.getWindows()) {
            javax.swing.text.JTextComponent text = w.isShowing() ? find(w, javax.swing.text.JTextComponent.class, t -> t.getText().contains("rror")) : null;
            if (text != null) System.out.println(text.getText());
        }
        Thread.getAllStackTraces().forEach((t, trace) -> {
            for (StackTraceElement e : trace) if (e.getClassName().startsWith("com.dalrivio")) System.out.println(t.getName() + " at " + e);
        });
        throw new AssertionError("timed out");
    }

    public static <T> T find(Container container, Class<T> type, Predicate<T> test) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) return type.cast(c);
            if (c instanceof Container) {
                T found = find((Container) c, type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The showing window, or component in one, of the type that passes the test. */
    public static <T> T inWindows(Class<T> type, Predicate<T> test) {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && type.isInstance(w) && test.test(type.cast(w))) return type.cast(w);
            T found = w.isShowing() ? find(w, type, test) : null;
            if (found != null) return found;
        }
        return null;
    }

    /** Presses the button of that action command (or, failing that, of that text) in the container. */
    public static void click(Container container, String command) throws Exception {
        SwingUtilities.invokeAndWait(() -> find(container, AbstractButton.class, b -> command.equals(b.getActionCommand()) || command.equals(b.getText())).doClick());
    }

    /** Presses the tools tab's button of that action command once it is enabled (later on the event thread: a tool may ask first). */
    public static void tool(String command) throws Exception {
        AbstractButton button = waitFor(() -> find(AstroPixelProcessor.mainTabbedPane, AbstractButton.class, b -> command.equals(b.getActionCommand()) && b.isEnabled()));
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Waits for a file chooser and picks the files in it; a question whether to take the shown image instead is answered no. */
    public static void choose(File... files) throws Exception {
        waitFor(() -> {
            javax.swing.JOptionPane question = inWindows(javax.swing.JOptionPane.class, p -> true);
            AbstractButton no = question == null ? null : find(question, AbstractButton.class, b -> "No".equals(b.getText()));
            if (no != null) no.doClick();
            JFileChooser chooser = inWindows(JFileChooser.class, c -> true);
            if (chooser == null) return null;
            if (files.length == 1 && !chooser.isMultiSelectionEnabled()) chooser.setSelectedFile(files[0]);
            else chooser.setSelectedFiles(files);
            chooser.approveSelection();
            return true;
        });
    }

    /** Selects the item in the combo box (in the container) that holds it. */
    public static void select(Container container, String item) throws Exception {
        SwingUtilities.invokeAndWait(() -> find(container, JComboBox.class, c -> holds(c, item)).setSelectedItem(item));
    }

    private static boolean holds(JComboBox<?> box, String item) {
        for (int i = 0; i < box.getItemCount(); i++) if (item.equals(box.getItemAt(i))) return true;
        return false;
    }

    /** The frame added to the frame list and loaded from it into the viewer, as the list's double click does. */
    public static void showInViewer(File frame) throws Exception {
        new com.dalrivio.frameDetails.FrameListUpdater(false, new File[] {frame}, AstroPixelProcessor.frameTypes[0], false, false, false, false, null, null, false).run();
        // once the list is shown (its redraw resets the selected frame)
        MainWindow.selectedFrameIndex = waitFor(() -> {
            if (FrameListUpdater.isRunning || !FrameListPanel.enabled || FrameListPanel.getCount() > 0) return null;
            for (int row = 0; MainWindow.frameTable != null && row < MainWindow.frameTable.length; row++)
                if (frame.equals(MainWindow.frameTable[row][2])) return row;
            return null;
        });
        MainWindow.submitLoadForType(frame, MainWindow.frameTable[MainWindow.selectedFrameIndex][19].toString(), AstroPixelProcessor.frameTypes[0]);
        waitFor(() -> frame.equals(PreviewFilter.imageFile) && PreviewFilter.imageData != null ? true : null);
    }

    /** Answers yes to the tool's question (the dialog of that title) whether to take the image shown in the viewer. */
    public static void answerYes(String title) throws Exception {
        waitFor(() -> {
            JDialog question = inWindows(JDialog.class, d -> title.equals(d.getTitle()));
            AbstractButton yes = question == null ? null : find(question, AbstractButton.class, b -> "Yes".equals(b.getText()));
            if (yes != null) yes.doClick();
            return yes;
        });
    }
}
