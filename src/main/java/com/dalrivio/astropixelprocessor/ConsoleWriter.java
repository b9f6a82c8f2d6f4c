/*
 * Drains a synchronized queue of console requests on a background thread and applies them to the
 * ConsolePanel text area, giving each line a time-of-day prefix. enqueue stores each request as a
 * five-slot Object array; run merges consecutive plain writes into one block, picks the action
 * from the block's first entry, then removes the handled entries. While the owner's ready flag is
 * set, the loop instead waits until initialized is cleared; this is how mouse presses and scroll
 * handling pause output. Each text action hands off through uiReady. The flag is cleared before
 * the edit and set again by an invokeLater task after the scroll adjustment, and the writer spins
 * until then, so only one edit and scroll are in flight at a time.
 */
package com.dalrivio.astropixelprocessor;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

class ConsoleWriter implements Runnable {

    final ConsolePanel owner;

    /**
     * Volatile so that a stop() call from another thread reaches the loop, which checks it once
     * per pass; the pass already under way finishes first.
     */
    volatile boolean running;

    /**
     * Handshake with the event dispatch thread: false from just before a text edit until the
     * queued scroll task has run.
     */
    private volatile boolean uiReady;

    /**
     * Rebuilt by updateTimestamp before each append or replace. indentLines reuses it for every
     * continuation line of that entry.
     */
    private String timestampPrefix;

    /**
     * Offset saved by writeLineToConsoleAndGetStartOfLastLineString and consumed by
     * replaceLastLineOfConsoleString; it stays -1 until the first save.
     */
    private int lastLineStart;

    /**
     * Raw list of Object[]{method name, start, end, text, line count}. enqueue only appends at the
     * end and run only removes from the front, so indices read in one pass still point at the same
     * entries when they are removed.
     */
    private final List pending;

    ConsoleWriter(ConsolePanel _owner) {

        Objects.requireNonNull(_owner);

        this.owner = _owner;

        this.running = true;
        this.lastLineStart = -1;
        this.pending = Collections.synchronizedList(new ArrayList());
        this.uiReady = true;

    }

    public void stop() {

        this.running = false;

    }

    /**
     * The method name must be non-null and match one of the switch cases in run to have any
     * effect. An unknown name is consumed without action, and a null name throws at equals in run.
     */
    final synchronized void enqueue(String methodLine, int startIndex, int endIndex, String textLine, int removeBlockLineCount) {

        pending.add(new Object[]{methodLine, startIndex, endIndex, textLine, removeBlockLineCount});

        methodLine = null;

    }

    @Override
    public void run() {

        String methodLine = "";

        while (running) {

            // pending is never null after construction, so in practice this tests only the pause
            // flag.
            if (!this.owner.ready && pending != null) {

                if (pending.size() > 0) {

                    // Collect consecutive console writes into one block; the block's first action decides what is done
                    int blockSize = pending.size();

                    String textLine = "";

                    String blockMethodLine = null;

                    int blockStartIndex = 0;

                    int blockEndIndex = -1;

                    int startIndex = 0;

                    int endIndex = 0;

                    int removeBlockLineCount = 0;

                    // Only plain write entries are merged, with their texts joined by line
                    // separators; the first other entry ends the block. Example: [write "a", write
                    // "b", replace "c"] appends "a" and "b" as one entry, removes indices 1 and 0,
                    // and handles "c" on the next pass.
                    for (int i = 0; i < blockSize; i++) {

                        Object[] line = (Object[]) pending.get(i);

                        methodLine = (String) line[0];

                        if (i == 0) {
                            blockStartIndex = i;
                            blockMethodLine = methodLine;
                        }

                        if (methodLine.equals("writeLineToConsoleString")) {

                            startIndex = (int) line[1];
                            endIndex = (int) line[2];
                            if (i == blockStartIndex) {
                                textLine = (String) line[3];
                            } else {
                                textLine = textLine + System.lineSeparator() + (String) line[3];
                            }
                            removeBlockLineCount = (int) line[4];

                            blockEndIndex = i;

                        } else {

                            if (i > blockStartIndex) {
                                // leave this entry for the next round
                                blockEndIndex = i - 1;
                                break;
                            }

                            // Reached only when the first entry is not a plain write. It alone
                            // forms the block, and blockEndIndex becomes -1, which the removal
                            // step below treats as a single entry.
                            startIndex = (int) line[1];
                            endIndex = (int) line[2];
                            if (i == blockStartIndex) {
                                textLine = (String) line[3];
                            } else {
                                textLine = textLine + System.lineSeparator() + (String) line[3];
                            }
                            removeBlockLineCount = (int) line[4];

                            blockEndIndex = i - 1;

                            break;

                        }

                    }

                    // The first entry decides the action, so a merged block always goes to
                    // appendLine. A name matching no case does nothing, but its entry is still
                    // removed below.
                    switch (blockMethodLine) {

                        case "writeLineToConsoleString":

                            this.appendLine(textLine);

                            break;

                        case "writeLineToConsoleAndGetStartOfLastLineString":

                            // Saves the start of the appended text's last line so a later replace
                            // request can overwrite it.
                            this.lastLineStart = this.appendLineAndGetOffset(textLine);

                            break;

                        case "replaceLastLineOfConsoleString":

                            this.replaceLastLine(textLine, this.lastLineStart);

                            break;

                        case "removeBlockAtEndFromConsoleString":

                            this.removeLastLines(removeBlockLineCount);

                            break;

                        case "removeBlockFromConsoleString":

                            this.removeRange(startIndex, endIndex);

                            break;

                    }

                    methodLine = null;

                    // blockStartIndex is always 0, so this removes the first blockEndIndex + 1
                    // entries. It removes from the highest index down so that earlier indices do
                    // not shift during removal.
                    if (blockEndIndex <= blockStartIndex) {
                        pending.remove(blockStartIndex);
                    } else {
                        for (int j = blockEndIndex; j >= blockStartIndex; j--) {
                            pending.remove(j);
                        }
                    }

                }

            } else {

                // Pause branch: checks initialized every 100 ms and only then clears ready. If
                // initialized is never cleared, no output is written.
                while (owner.initialized) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ie) {
                    }
                }

                this.owner.ready = false;

            }

            try {
                // Short sleep on every pass keeps the loop from spinning at full speed while the
                // queue is empty.
                Thread.sleep(1);
            } catch (InterruptedException ie) {
            }

        }

        methodLine = null;

    }

    /**
     * Deletes the characters between the two offsets. An out-of-range pair raises
     * IllegalArgumentException, which is caught, but the scroll step and uiReady handshake still
     * run.
     */
    private void removeRange(int startIndex, int endIndex) {

        while (!this.uiReady) {
            try {
                // Waits for any earlier edit's scroll task to finish before starting this edit;
                // the pause is 0 ms plus 100 ns per check.
                Thread.sleep(0, 100);
            } catch (InterruptedException ie) {
            }
        }

        this.uiReady = false;

        try {
            // The edit runs on this writer thread; only the scroll adjustment is queued to the
            // event dispatch thread.
            ConsolePanel.consoleInstance.textArea.replaceRange("", startIndex, endIndex);
        } catch (IllegalArgumentException iae) {
            // ignore an invalid range
        }

        // With autoScroll on, the bar is moved to max minus extent, which shows the bottom; for
        // example, max 1000 and extent 200 give 800. uiReady is set even when autoScroll is off,
        // so the wait below always ends.
        SwingUtilities.invokeLater(() -> {
            if (owner.autoScroll) {
                int max = owner.scrollPane.getVerticalScrollBar().getModel().getMaximum();
                int extent = owner.scrollPane.getVerticalScrollBar().getModel().getExtent();;
                owner.scrollPane.getVerticalScrollBar().setValue(max - extent);
            }
            uiReady = true;
        });

        // Blocks until the scroll task has run, so the next request starts from the updated view.
        while (!this.uiReady) {
            try {
                Thread.sleep(0, 100);
            } catch (InterruptedException ie) {
            }
        }

    }

    /**
     * LocalDateTime.now() is read once for all fields. Each field is formatted by twoDigitFormat, the
     * fields are joined with colons, and the result ends in " - ".
     */
    private void updateTimestamp() {
        LocalDateTime now = LocalDateTime.now();
        int hour = now.getHour();
        int minute = now.getMinute();
        int second = now.getSecond();
        this.timestampPrefix = AstroPixelProcessor.twoDigitFormat.format(hour) + ":"
                + AstroPixelProcessor.twoDigitFormat.format(minute) + ":"
                + AstroPixelProcessor.twoDigitFormat.format(second) + " - ";
    }

    private String indentLines(String text) {

        // \R matches any line break (\n, \r\n, \r and others), so each continuation line gets the
        // platform separator followed by the same timestamp. The first line's prefix is added by
        // the caller. For example, "a\nb" becomes "a", a separator, then the prefix and "b".
        final String formattedText = text.replaceAll("\\R", System.lineSeparator() + timestampPrefix);

        text = null;

        return formattedText;

    }

    // CONSOLE ACTIONS

    private void appendLine(String text) {

        // Null text is skipped without touching uiReady. Each entry starts with a line separator,
        // so it begins on a new line after the existing text.
        if (text != null) {

            while (!this.uiReady) {
                try {
                    Thread.sleep(0, 100);
                } catch (InterruptedException ie) {
                }
            }

            this.uiReady = false;

            updateTimestamp();

            ConsolePanel.consoleInstance.textArea.append(System.lineSeparator() + timestampPrefix + indentLines(text));

            SwingUtilities.invokeLater(() -> {
                if (owner.autoScroll) {
                    int max = owner.scrollPane.getVerticalScrollBar().getModel().getMaximum();
                    // JScrollBar.getVisibleAmount returns the model extent, so this gives the same
                    // bottom position as the other methods.
                    int visible = owner.scrollPane.getVerticalScrollBar().getVisibleAmount();
                    owner.scrollPane.getVerticalScrollBar().setValue(max - visible);
                }
                uiReady = true;
            });

            while (!this.uiReady) {
                try {
                    Thread.sleep(0, 100);
                } catch (InterruptedException ie) {
                }
            }

        }

    }

    /**
     * Appends like appendLine, then returns the start offset of the text area's last line. For
     * multi-line text, that is the start of the text's final line, so a later replace overwrites
     * only that line. Returns 0 for null text or when the offset cannot be read.
     */
    private int appendLineAndGetOffset(String text) {

        int lastLineOffset = 0;

        if (text != null) {

            while (!this.uiReady) {
                try {
                    Thread.sleep(0, 100);
                } catch (InterruptedException ie) {
                }
            }

            this.uiReady = false;

            updateTimestamp();

            ConsolePanel.consoleInstance.textArea.append(System.lineSeparator() + timestampPrefix + indentLines(text));

            SwingUtilities.invokeLater(() -> {
                if (owner.autoScroll) {
                    int max = owner.scrollPane.getVerticalScrollBar().getModel().getMaximum();
                    int extent = owner.scrollPane.getVerticalScrollBar().getModel().getExtent();
                    owner.scrollPane.getVerticalScrollBar().setValue(max - extent);
                }
                uiReady = true;
            });

            // getLineCount is at least 1, so lastLineNum - 1 is always a valid line index. It is
            // read right after the append, without waiting for the scroll task.
            int lastLineNum = ConsolePanel.consoleInstance.textArea.getLineCount();

            try {
                lastLineOffset = ConsolePanel.consoleInstance.textArea.getLineStartOffset(lastLineNum - 1);
            } catch (BadLocationException bl) {
                lastLineOffset = 0;
            }

            while (!this.uiReady) {
                try {
                    Thread.sleep(0, 100);
                } catch (InterruptedException ie) {
                }
            }

        }

        return lastLineOffset;

    }

    /**
     * Replaces everything from the saved offset to the end of the last line (the end of the
     * document) with freshly stamped text. Any lines appended after the offset was saved are
     * therefore replaced as well.
     */
    private void replaceLastLine(String text, int lastLineOffset) {

        if (text != null) {

            while (!this.uiReady) {
                try {
                    Thread.sleep(0, 100);
                } catch (InterruptedException ie) {
                }
            }

            this.uiReady = false;

            int lastLineNum = ConsolePanel.consoleInstance.textArea.getLineCount();

            try {
                int lineStartOffset = lastLineOffset;
                int lineEndOffset = ConsolePanel.consoleInstance.textArea.getLineEndOffset(lastLineNum - 1);

                updateTimestamp();

                text = timestampPrefix + text;

                try {
                    ConsolePanel.consoleInstance.textArea.replaceRange(indentLines(text), lineStartOffset, lineEndOffset);
                } catch (IllegalArgumentException iae) {
                    // ignore an invalid range
                }

                SwingUtilities.invokeLater(() -> {
                    if (owner.autoScroll) {
                        int max = owner.scrollPane.getVerticalScrollBar().getModel().getMaximum();
                        int extent = owner.scrollPane.getVerticalScrollBar().getModel().getExtent();
                        owner.scrollPane.getVerticalScrollBar().setValue(max - extent);
                    }
                    uiReady = true;
                });

            } catch (BadLocationException bl) {
                // No invokeLater task was queued on this path, so uiReady has to be restored here,
                // or the wait below would never end.
                this.uiReady = true;
            }

            while (!this.uiReady) {
                try {
                    Thread.sleep(0, 100);
                } catch (InterruptedException ie) {
                }
            }

        }

    }

    private void removeLastLines(int removeBlockLineCount) {

        while (!this.uiReady) {
            try {
                Thread.sleep(0, 100);
            } catch (InterruptedException ie) {
            }
        }

        this.uiReady = false;

        int lastLineNum = ConsolePanel.consoleInstance.textArea.getLineCount();

        int lineStartOffset = 0;
        int lineEndOffset = 0;

        try {
            lineStartOffset = ConsolePanel.consoleInstance.textArea.getLineStartOffset(lastLineNum - removeBlockLineCount);
            lineEndOffset = ConsolePanel.consoleInstance.textArea.getLineEndOffset(lastLineNum - 1);

            try {
                ConsolePanel.consoleInstance.textArea.replaceRange("", lineStartOffset, lineEndOffset);
            } catch (IllegalArgumentException iae) {
                // ignore an invalid range
            }

            SwingUtilities.invokeLater(() -> {
                if (owner.autoScroll) {
                    int max = owner.scrollPane.getVerticalScrollBar().getModel().getMaximum();
                    int extent = owner.scrollPane.getVerticalScrollBar().getModel().getExtent();
                    owner.scrollPane.getVerticalScrollBar().setValue(max - extent);
                }
                uiReady = true;
            });

        } catch (BadLocationException bl) {
            this.uiReady = true;
        }

        while (!this.uiReady) {
            try {
                Thread.sleep(0, 100);
            } catch (InterruptedException ie) {
            }
        }

    }

}
