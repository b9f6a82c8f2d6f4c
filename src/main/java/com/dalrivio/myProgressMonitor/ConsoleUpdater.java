package com.dalrivio.myProgressMonitor;

import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

/**
 * Background loop that carries the console commands of a ProgressDialog, in the order they were
 * queued, into its console area on the event dispatch thread. Output waits while the dialog is
 * paused (the user holds or wheels a scroll bar).
 */
class ConsoleUpdater implements Runnable {
    final ProgressDialog dialog;
    volatile boolean running = true;
    private final LinkedBlockingQueue<Object[]> commands = new LinkedBlockingQueue<>();
    /** Start offset of the last line written by writeLineToConsoleAndGetStartOfLastLineString. */
    private int lastLineStart = -1;

    ConsoleUpdater(ProgressDialog dialog) {
        this.dialog = Objects.requireNonNull(dialog);
    }

    void stop() {
        running = false;
    }

    void addCommand(String action, int blockFrom, int blockTo, String value, int lineCount) {
        commands.add(new Object[]{action, blockFrom, blockTo, value, lineCount});
    }

    @Override
    public void run() {
        while (running) {
            try {
                if (dialog.paused) {
                    Thread.sleep(50);
                    continue;
                }
                Object[] command = commands.take();
                SwingUtilities.invokeAndWait(() -> apply(command));
            } catch (InterruptedException e) {
                return;
            } catch (java.lang.reflect.InvocationTargetException e) {
                // a command on text that is no longer there is skipped
            }
        }
    }

    private void apply(Object[] command) {
        String action = (String) command[0];
        int from = (Integer) command[1];
        int to = (Integer) command[2];
        String value = (String) command[3];
        int lineCount = (Integer) command[4];
        try {
            switch (action) {
                case ProgressDialog.writeLineToConsoleString:
                    dialog.consoleArea.append(value + System.lineSeparator());
                    break;
                case ProgressDialog.writeLineToConsoleAndGetStartOfLastLineString:
                    lastLineStart = dialog.consoleArea.getDocument().getLength();
                    dialog.consoleArea.append(value + System.lineSeparator());
                    break;
                case ProgressDialog.replaceLastLineOfConsoleString:
                    if (lastLineStart >= 0) {
                        dialog.consoleArea.replaceRange(value + System.lineSeparator(), lastLineStart,
                                dialog.consoleArea.getDocument().getLength());
                    }
                    break;
                case ProgressDialog.removeBlockFromConsoleString:
                    dialog.consoleArea.replaceRange("", from, to);
                    break;
                case ProgressDialog.removeBlockAtEndFromConsoleString:
                    int lines = dialog.consoleArea.getLineCount();
                    int first = Math.max(0, lines - 1 - lineCount);
                    dialog.consoleArea.replaceRange("", dialog.consoleArea.getLineStartOffset(first),
                            dialog.consoleArea.getDocument().getLength());
                    break;
                case ProgressDialog.setSubTaskString:
                    dialog.titleLabel.setText(value);
                    break;
                default:
                    break;
            }
        } catch (BadLocationException | IllegalArgumentException e) {
            // out of range: the text stays as it is
        }
    }
}
