/*
 * Swing panel that shows a task's title, status text, a 0 to 100 progress bar, a cancel button
 * and, optionally, a scrolling console, and swaps itself into and out of the application's main
 * panel. Console changes go through updateConsole, which queues commands on a ConsoleUpdater
 * running on the console executor, while document, wheel, scroll-bar press and adjustment
 * listeners coordinate scrolling. Cancellation is a volatile flag set by the cancel button, and
 * scheduleCancel submits a DelayedCancelTask to the primary executor. View swaps, relayouts and
 * closing are queued on the Swing event thread through small Runnable tasks, and while embedded
 * the panel listens to the main panel's component events to relayout.
 */
package com.dalrivio.myProgressMonitor;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.concurrent.Future;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultCaret;

public class ProgressDialog extends JPanel implements ActionListener, ComponentListener {
    private static final long serialVersionUID = 8669138606779919285L;
    /**
     * Action keys that updateConsole hands unchanged to the ConsoleUpdater to say what to do with
     * the console text; setSubTask uses setSubTaskString.
     */
    public static final String removeBlockFromConsoleString = "removeBlockFromConsoleString";
    public static final String writeLineToConsoleString = "writeLineToConsoleString";
    public static final String writeLineToConsoleAndGetStartOfLastLineString = "writeLineToConsoleAndGetStartOfLastLineString";
    public static final String replaceLastLineOfConsoleString = "replaceLastLineOfConsoleString";
    public static final String removeBlockAtEndFromConsoleString = "removeBlockAtEndFromConsoleString";
    public static final String setSubTaskString = "setSubTaskString";
    /**
     * Package-level limits that this class itself does not read; the helper classes in this
     * package can reach them.
     */
    static final int monitorProgressMaximumLength = 5000;
    public static final int monitorProgressRemoveLines = 1000;
    private static final long waitScrollBarSwitchMode = 100;
    static final long waitMouseWheelMoved = 100;
    private static final int verticalSwitchLength = 1;
    /**
     * Passed unchanged to every DelayedCancelTask that scheduleCancel creates.
     */
    private long cancelDelay;
    private JPanel panel;
    private Component parent;
    private String taskName;
    /**
     * Volatile so that a write by actionPerformed on the event thread is seen by any other thread
     * that reads isCancelled.
     */
    private volatile boolean cancelled;
    private JProgressBar progressBar;
    /**
     * Created only when the console is enabled, so it stays null otherwise; package access lets
     * the listener classes, which receive this dialog, reach it.
     */
    JTextArea consoleArea;
    private JLabel statusLabel;
    JLabel titleLabel;
    private JButton cancelButton;
    JScrollPane consoleScroll;
    private boolean consoleEnabled;
    /**
     * Future of the console updater task; it is checked only to decide whether the updater is
     * still running and must be stopped.
     */
    private Future consoleFuture;
    private ConsoleUpdater consoleUpdater;
    /**
     * At most one delayed cancel is kept: scheduleCancel cancels and replaces the previous one,
     * while close and the cancel button cancel and clear it.
     */
    private Future cancelFuture;
    /**
     * Pending wheel-scroll task; ScrollWheelListener replaces it on each wheel event and close
     * interrupts and clears it.
     */
    Future scrollFuture;
    /**
     * True while this panel occupies the main panel; refreshLayout does nothing while it is set
     * unless forced.
     */
    public boolean embedded = false;
    boolean paused = false;
    public boolean active = false;
    /**
     * Once close sets this, updateConsole ignores every further command.
     */
    boolean closed = false;
    boolean skipWait = false;

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * The constructor fixes the range at 0 to 100, so callers pass a percentage; the bar's default
     * model clamps values outside that range, for example 150 shows as 100.
     */
    public void setProgress(int progress) {
        progressBar.setValue(progress);
    }

    public void setStatus(String status) {
        statusLabel.setText(status);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
        g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
        g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
    }


    /**
     * Public flag set by showView, cleared by hideView, the constructor and the end of close.
     */
    public boolean viewVisible = false;

    public void showView() {
        viewVisible = true;
    }

    public void hideView() {
        viewVisible = false;
    }

    boolean hidden;

    /**
     * Constructor
     *
     * @param parent     parent
     * @param taskName   task name
     * @param titleText  title text
     * @param withConsole true if console enabled
     * @param cancelDelay  cancel delay
     */
    public ProgressDialog(final Component parent, final String taskName, final String titleText, final boolean withConsole,
                          final long cancelDelay) {
        this.cancelDelay = cancelDelay;
        // panel is this same instance, so the embed methods add this panel to the main panel.
        panel = this;
        viewVisible = false;
        this.cancelled = false;
        this.active = true;
        this.paused = false;

        this.parent = parent;
        this.taskName = taskName;
        this.consoleEnabled = withConsole;

        // The range 0 to 100 set here is what setProgress values are measured against.
        progressBar = new JProgressBar();
        progressBar.setMaximum(100);
        progressBar.setMinimum(0);
        progressBar.setValue(0);

        if (this.consoleEnabled) {
            consoleArea = new JTextArea();
            consoleArea.setMargin(new Insets(10, 10, 10, 10));
            consoleArea.setBackground(Color.DARK_GRAY);
            consoleArea.setForeground(new Color(204, 255, 255));
            consoleArea.setEditable(false);
            // The caret update policy below is NEVER_UPDATE, so appended text
            // does not move the caret or the view; the console listeners handle scrolling.
            consoleArea.setFont(AstroPixelProcessor.defaultFont);
            ((DefaultCaret) consoleArea.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
            consoleArea.getDocument().addDocumentListener(new ConsoleDocumentListener(this));

            consoleScroll = new JScrollPane();
            consoleScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            consoleScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            consoleScroll.getVerticalScrollBar().setUnitIncrement(16);
            consoleScroll.getHorizontalScrollBar().setUnitIncrement(16);

            // Wheel events are caught on the scroll pane, presses on both scroll bars, and value
            // changes only on the vertical bar.
            ScrollWheelListener wheelListener = new ScrollWheelListener(this);
            consoleScroll.addMouseWheelListener(wheelListener);

            ScrollBarMouseListener scrollBarPressListener = new ScrollBarMouseListener(this);
            consoleScroll.getVerticalScrollBar().addMouseListener(scrollBarPressListener);
            consoleScroll.getHorizontalScrollBar().addMouseListener(scrollBarPressListener);

            consoleScroll.getVerticalScrollBar().addAdjustmentListener(new ScrollBarAdjustmentListener(this));

            consoleScroll.setViewportView(consoleArea);
            if (consoleFuture != null) {
                if (!consoleFuture.isDone()) {
                    consoleUpdater.stop();
                }
            }
            // The console updater runs on the console executor. updateConsole queues commands only
            // while it reports running.
            consoleUpdater = new ConsoleUpdater(this);
            consoleFuture = AstroPixelProcessor.consoleExecutor.submit(consoleUpdater);
        }

        statusLabel = new JLabel("");
        statusLabel.setFont(AstroPixelProcessor.defaultFont);
        statusLabel.setForeground(new Color(204, 255, 255));

        titleLabel = new JLabel(titleText);
        titleLabel.setFont(AstroPixelProcessor.defaultFont);
        titleLabel.setForeground(new Color(204, 255, 255));

        // The button label includes the task name, and the "cancel" action command is the only one
        // actionPerformed reacts to.
        String cancelString = "cancel " + this.taskName;
        cancelButton = new JButton(cancelString);
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);
        cancelButton.setFont(AstroPixelProcessor.defaultFont);
        cancelButton.setForeground(new Color(204, 255, 255));
        cancelButton.setBackground(Color.DARK_GRAY);

        GridBagLayout gbl_panel = new GridBagLayout();

        // With a console there are five rows and only the console row, weight 1, takes extra
        // height while the single column stretches; without it there are four fixed rows in a
        // 400-pixel column that does not stretch.
        if (this.consoleEnabled) {
            gbl_panel.columnWidths = new int[]{10};
            gbl_panel.columnWeights = new double[]{1};
            gbl_panel.rowHeights = new int[]{30, 10, 30, 45, 50};
            gbl_panel.rowWeights = new double[]{0, 1, 0, 0, 0};
        } else {
            gbl_panel.columnWidths = new int[]{400};
            gbl_panel.columnWeights = new double[]{0};
            gbl_panel.rowHeights = new int[]{30, 30, 45, 50};
            gbl_panel.rowWeights = new double[]{0, 0, 0, 0};
        }

        this.setLayout(gbl_panel);
        this.setBackground(Color.BLACK);

        GridBagConstraints gbc_panel;
        // Rows from top to bottom are title, console, status, progress bar and cancel button; the
        // console and progress bar fill both ways, the rest fill only vertically.
        if (this.consoleEnabled) {
            gbc_panel = new GridBagConstraints();
            gbc_panel.gridx = 0;
            gbc_panel.gridy = 0;
            gbc_panel.gridwidth = 1;
            gbc_panel.fill = GridBagConstraints.VERTICAL;
            gbc_panel.insets = new Insets(10, 5, 5, 5);
            this.add(titleLabel, gbc_panel);
            gbc_panel = null;

            gbc_panel = new GridBagConstraints();
            gbc_panel.gridx = 0;
            gbc_panel.gridy = 1;
            gbc_panel.gridwidth = 1;
            gbc_panel.fill = GridBagConstraints.BOTH;
            gbc_panel.insets = new Insets(5, 5, 5, 5);
            this.add(consoleScroll, gbc_panel);
            gbc_panel = null;

            gbc_panel = new GridBagConstraints();
            gbc_panel.gridx = 0;
            gbc_panel.gridy = 2;
            gbc_panel.gridwidth = 1;
            gbc_panel.fill = GridBagConstraints.VERTICAL;
            gbc_panel.insets = new Insets(5, 5, 5, 5);
            this.add(statusLabel, gbc_panel);
            gbc_panel = null;

            gbc_panel = new GridBagConstraints();
            gbc_panel.gridx = 0;
            gbc_panel.gridy = 3;
            gbc_panel.gridwidth = 1;
            gbc_panel.fill = GridBagConstraints.BOTH;
            gbc_panel.insets = new Insets(5, 5, 5, 5);
            this.add(progressBar, gbc_panel);
            gbc_panel = null;

            gbc_panel = new GridBagConstraints();
            gbc_panel.gridx = 0;
            gbc_panel.gridy = 4;
            gbc_panel.gridwidth = 1;
            gbc_panel.fill = GridBagConstraints.VERTICAL;
            gbc_panel.insets = new Insets(5, 5, 10, 5);
            this.add(cancelButton, gbc_panel);
            gbc_panel = null;
        } else {
            gbc_panel = new GridBagConstraints();
            gbc_panel.gridx = 0;
            gbc_panel.gridy = 0;
            gbc_panel.gridwidth = 1;
            gbc_panel.fill = GridBagConstraints.VERTICAL;
            gbc_panel.insets = new Insets(10, 5, 5, 5);
            this.add(titleLabel, gbc_panel);
            gbc_panel = null;

            gbc_panel = new GridBagConstraints();
            gbc_panel.gridx = 0;
            gbc_panel.gridy = 1;
            gbc_panel.gridwidth = 1;
            gbc_panel.fill = GridBagConstraints.VERTICAL;
            gbc_panel.insets = new Insets(5, 5, 5, 5);
            this.add(statusLabel, gbc_panel);
            gbc_panel = null;

            gbc_panel = new GridBagConstraints();
            gbc_panel.gridx = 0;
            gbc_panel.gridy = 2;
            gbc_panel.gridwidth = 1;
            gbc_panel.fill = GridBagConstraints.BOTH;
            gbc_panel.insets = new Insets(5, 5, 5, 5);
            this.add(progressBar, gbc_panel);
            gbc_panel = null;

            gbc_panel = new GridBagConstraints();
            gbc_panel.gridx = 0;
            gbc_panel.gridy = 3;
            gbc_panel.gridwidth = 1;
            gbc_panel.fill = GridBagConstraints.VERTICAL;
            gbc_panel.insets = new Insets(5, 5, 10, 5);
            this.add(cancelButton, gbc_panel);
            gbc_panel = null;
        }

        // Opaque so that the black background set above is painted by the superclass in
        // paintComponent.
        this.setOpaque(true);
    }

    /**
     * Submit the delayed cancel task
     */
    public void scheduleCancel() {
        // A still-running earlier delayed cancel is interrupted and dropped first, so after each
        // call exactly one fresh DelayedCancelTask is pending.
        if (cancelFuture != null) {
            if (!cancelFuture.isDone()) {
                cancelFuture.cancel(true);
            }
            cancelFuture = null;
        }
        cancelFuture = AstroPixelProcessor.primaryExecutor.submit(new DelayedCancelTask(this, cancelDelay));
    }

    /**
     * Set sub task name
     *
     * @param subTaskName sub task name
     */
    public synchronized void setSubTask(String subTaskName) {
        // Queued like any other console command and so dropped after close or without a console;
        // only the action and the name reach the updater.
        updateConsole(setSubTaskString, 0, 0, subTaskName, "", 0, 0);
    }

    /**
     * Set split position
     */
    public void applyDividerLocation(boolean restorePosition) {
        // restorePosition becomes the task's applyLocation; both the view reset and the divider
        // move run later on the event thread, so this returns before either happens.
        SwingUtilities.invokeLater(new DividerLocationTask(this, restorePosition));
    }

    /**
     * Reset view
     */
    final void restoreView() {
        // Swaps mainView back even when the panel was not embedded, and unlike detachFromMainView
        // it releases no resources; the component listener is removed so main panel events stop
        // queuing relayouts.
        embedded = false;
        AstroPixelProcessor.mainPanel.removeComponentListener(this);
        AstroPixelProcessor.mainPanel.removeAll();
        AstroPixelProcessor.mainPanel.add(AstroPixelProcessor.mainView, "Center");
        AstroPixelProcessor.mainPanel.revalidate();
        AstroPixelProcessor.mainPanel.repaint();
    }

    /**
     * Schedule a layout refresh unless already embedded
     */
    public void refreshLayout(boolean forceRestore) {
        // While embedded only a forced call queues the refresh; when not embedded every call
        // queues a LayoutRefreshTask.
        if (embedded && !forceRestore) {
            return;
        }
        SwingUtilities.invokeLater(new LayoutRefreshTask(this));
    }

    /**
     * Embedded view
     */
    final void embedInMainView() {
        // removeAll discards whatever the main panel showed, and the listener added here stays
        // registered until restoreView or detachFromMainView removes it.
        embedded = true;

        AstroPixelProcessor.mainPanel.removeAll();
        AstroPixelProcessor.mainPanel.add(panel, "Center");
        AstroPixelProcessor.mainPanel.addComponentListener(this);
        // No direct revalidate here; the layout work is queued on the event thread through
        // relayout.
        this.relayout();
    }

    final void embedInMainViewAgain() {
        // Same steps as embedInMainView.
        embedded = true;

        AstroPixelProcessor.mainPanel.removeAll();
        AstroPixelProcessor.mainPanel.add(panel, "Center");
        AstroPixelProcessor.mainPanel.addComponentListener(this);
        this.relayout();
    }

    /**
     * DetachView
     */
    final void detachFromMainView() {
        // Resources are released in both branches; the main panel is swapped back to mainView only
        // when this panel was embedded.
        if (embedded) {
            embedded = false;
            releaseResources();

            AstroPixelProcessor.mainPanel.removeComponentListener(this);
            AstroPixelProcessor.mainPanel.removeAll();
            AstroPixelProcessor.mainPanel.add(AstroPixelProcessor.mainView, "Center");
            AstroPixelProcessor.mainPanel.revalidate();
            AstroPixelProcessor.mainPanel.repaint();
        } else {
            embedded = false;
            releaseResources();
        }
    }

    final void restoreViewLater() {
        SwingUtilities.invokeLater(new RestoreViewTask(this));
    }

    /**
     * Close
     */
    public void close() {
        // closed is set first so updateConsole drops commands from here on; pending cancel and
        // scroll tasks are interrupted and cleared before the close task is queued on the event
        // thread.
        closed = true;
        skipWait = false;
        if (cancelFuture != null) {
            if (!cancelFuture.isDone()) {
                cancelFuture.cancel(true);
            }
            cancelFuture = null;
        }
        if (scrollFuture != null) {
            if (!scrollFuture.isDone()) {
                scrollFuture.cancel(true);
            }
            scrollFuture = null;
        }
        SwingUtilities.invokeLater(new CloseViewTask(this));
        // The 20 ms sleep gives the event thread a chance to run the queued close task before
        // viewVisible is cleared; an interrupt during the sleep is swallowed, and sleep clears the
        // thread's interrupt status when it throws.
        if (!skipWait)
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        viewVisible = false;
    }

    /**
     * Release resources
     */
    private void releaseResources() {
        // With a console, the updater is stopped only while its future is not yet done; the
        // component fields are kept.
        if (this.consoleEnabled) {
            if (consoleFuture != null) {
                if (!consoleFuture.isDone()) {
                    consoleUpdater.stop();
                }
            }
        } else {
            // Without a console these references are dropped; consoleScroll and consoleArea were
            // never created in that case and are already null.
            parent = null;
            taskName = null;
            titleLabel = null;
            cancelButton = null;
            consoleScroll = null;
            consoleArea = null;
        }
    }

    /**
     * Listen to action performed
     *
     * @param e ActionEvent
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
        // Any pending delayed cancel is dropped and the flag is set directly, so the task sees
        // cancellation at its next isCancelled call.
        if ("cancel".equals(e.getActionCommand())) {
            if (cancelFuture != null) {
                if (!cancelFuture.isDone()) {
                    cancelFuture.cancel(true);
                }
                cancelFuture = null;
            }
            cancelled = true;
        }
    }

    /**
     * Update console text
     *
     * @param action    action (what to do)
     * @param blockFrom block start
     * @param blockTo   block end
     * @param value     string value to append
     * @param value1    string value
     * @param value2    integer value
     * @param lineCount number of last lines that removeBlockAtEndFromConsoleString removes
     */
    public synchronized void updateConsole(final String action, final int blockFrom, final int blockTo, final String value,
                               final String value1, final int value2, final int lineCount) {
        // Commands are dropped silently after close, when no updater exists because the console is
        // disabled, or when the updater has stopped running; value1 and value2 are not forwarded
        // to the updater.
        if (closed)
            return;
        if (consoleUpdater != null) {
            if (consoleUpdater.running) {
                consoleUpdater.addCommand(action, blockFrom, blockTo, value, lineCount);
            }
        }
    }

    /**
     * On component resized
     *
     * @param e ComponentEvent
     */
    @Override
    public void componentResized(ComponentEvent e) {
        // Each of the four component events only queues a LayoutTask, so a burst of resize events
        // queues one task per event.
        relayout();
    }

    /**
     * On component moved
     *
     * @param e ComponentEvent
     */
    @Override
    public void componentMoved(ComponentEvent e) {
        relayout();
    }

    /**
     * On component shown
     *
     * @param e ComponentEvent
     */
    @Override
    public void componentShown(ComponentEvent e) {
        relayout();
    }

    /**
     * On component hidden
     *
     * @param e ComponentEvent
     */
    @Override
    public void componentHidden(ComponentEvent e) {
        relayout();
    }

    /**
     * Relayout
     */
    public void relayout() {
        // Always deferred with invokeLater, so it can be called from any thread and the LayoutTask
        // runs after the event thread's already queued work.
        SwingUtilities.invokeLater(new LayoutTask(this));
    }
}
