package com.dalrivio.myProgressMonitor;

import java.util.Objects;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

/**
 * Keeps the console of a ProgressDialog short and scrolled to its end. Above the maximum length
 * the first lines are queued for removal (a document may not change during its own notice).
 */
class ConsoleDocumentListener implements DocumentListener {
    final ProgressDialog dialog;

    ConsoleDocumentListener(ProgressDialog dialog) {
        this.dialog = Objects.requireNonNull(dialog);
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        if (dialog.consoleArea.getLineCount() > ProgressDialog.monitorProgressMaximumLength) {
            try {
                int end = dialog.consoleArea.getLineEndOffset(ProgressDialog.monitorProgressRemoveLines - 1);
                dialog.updateConsole(ProgressDialog.removeBlockFromConsoleString, 0, end, "", "", 0, 0);
            } catch (BadLocationException ex) {
            }
        }
        if (!dialog.paused) {
            SwingUtilities.invokeLater(() -> dialog.consoleArea.setCaretPosition(dialog.consoleArea.getDocument().getLength()));
        }
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
    }
}
