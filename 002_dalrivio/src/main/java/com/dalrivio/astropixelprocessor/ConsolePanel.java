/*
 * Builds the console view and shows it either in its own frame or as the third tab of the shared
 * tabbed pane. The view is a read-only text area in a scroll pane, with a save button and a
 * continuous-log check box. The constructor stores the newest panel in a static field. The static
 * write methods reach it from anywhere and pass each request through dispatch into the
 * ConsoleWriter queue. That writer runs on the primary executor once setupComponents submits it,
 * which happens only while console output is enabled. closeConsoleView stops the writer, cancels
 * pendingFuture and removes the tab or disposes the frame.
 */
package com.dalrivio.astropixelprocessor;

import com.dalrivio.applicationListeners.FrameStateListener;
import com.dalrivio.guicode.ConsolePanelBuilder;
import com.dalrivio.guicode.ConsoleWindow;
import com.dalrivio.io.LogFileWriter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultCaret;

/**
 * A {@link JPanel} that shows the console output, either in its own frame or in a tab.
 */
public class ConsolePanel extends JPanel {

	private static final long serialVersionUID = -1187685094115760449L;

	/**
	 * Command keys that dispatch hands to ConsoleWriter.enqueue; each static write method picks
	 * one, and it travels with the start, line count, text and option values.
	 */
	public static final String removeBlockFromConsoleString = "removeBlockFromConsoleString";
	public static final String writeLineToConsoleString = "writeLineToConsoleString";
	public static final String writeLineToConsoleAndGetStartOfLastLineString = "writeLineToConsoleAndGetStartOfLastLineString";
	public static final String replaceLastLineOfConsoleString = "replaceLastLineOfConsoleString";
	public static final String removeBlockAtEndFromConsoleString = "removeBlockAtEndFromConsoleString";

	public static final int consoleRemoveLines = 1000;
	private static final long waitScrollBarSwitchMode = 100L;
	private static final long waitMouseWheelMoved = 100L;
	private static final int verticalSwitchLength = 1;

	/**
	 * Count of successful saves; SaveConsoleOutputTask passes it to LogFileWriter.write and raises
	 * it by one only after a write succeeds.
	 */
	int saveCount;
	/**
	 * Starts true; the drag listener in setupComponents turns it off when the vertical thumb is
	 * left above the bottom and turns it back on when the thumb reaches the bottom.
	 */
	public boolean autoScroll;
	boolean paused;
	boolean closed;
	JScrollPane scrollPane;
	/**
	 * Target of every static write method, which does nothing while this is null; the constructor
	 * sets it, and setupEmbedded replaces it with the panel returned by the builder.
	 */
	static ConsolePanel instance;
	public JFrame frame;
	JTextArea consoleArea;
	private JButton saveButton;
	JCheckBox continuousLogCheckBox;
	com.dalrivio.io.LogFileWriter logFileWriter;
	int lineLimit;
	protected ConsoleWriter consoleWriter;
	/**
	 * Can be used to check if the Runnable is finished.
	 */
	protected Future outputFuture;
	/**
	 * If still running, closeConsoleView cancels it with interruption; it is then cleared, so a
	 * second close skips it.
	 */
	Future pendingFuture;

	private static final String EXCEPTION_TEXT = "Something went wrong while writing the console output\n"
			+ "to a text file.\n\n"
			+ "Please check if the folder still exists or is a directory\n"
			+ "that requires special permissions, in which case choose a\n"
			+ "different directory.";

	private static final String SUCCESS_TEXT = "\nThe console output was saved successfully.\n";

	private static final Logger logger = Logger.getLogger(ConsolePanel.class.getName());

	/**
	 * Creates a new {@link ConsolePanel}.
	 * @param initialText
	 * 		- replaces the start text if not null
	 * @param framed
	 * 		- if true: show in a new {@link JFrame}; if false: show in a tab in the {@link JTabbedPane}
	 */
	public ConsolePanel(final int lineLimit, final boolean framed, final String initialText, final boolean bringActiveFrameToFront) {
		instance = this;
		this.lineLimit = lineLimit;
		autoScroll = true;
		paused = false;
		consoleWriter = new ConsoleWriter(this);
		scrollPane = new JScrollPane();
		saveButton = new JButton("save output");
		saveButton.setFont(AstroPixelProcessor.consoleFont);
		saveButton.setForeground(new Color(204, 255, 255));
		saveButton.setBackground(Color.DARK_GRAY);
		saveButton.setToolTipText("<html>"
				+ "<table cellpadding=\"20\">"
				+ "<tr>"
				+ "<td width=\"800\" bgcolor=\"#404040\">"
				+ "<font color=\"ccffff\">"
				+ "By clicking on this button, you can save the current console output.<br><br>"
				+ "Please select the directory where you would wish to save the output, after which the log will be saved."
				+ "</font>"
				+ "</td>"
				+ "</tr>"
				+ "</table>"
				+ "</html>");
		continuousLogCheckBox = new JCheckBox("continuous log output");
		continuousLogCheckBox.setFont(AstroPixelProcessor.consoleFont);
		continuousLogCheckBox.setForeground(new Color(204, 255, 255));
		continuousLogCheckBox.setBackground(Color.BLACK);
		continuousLogCheckBox.setToolTipText("<html>"
				+ "<table cellpadding=\"20\">"
				+ "<tr>"
				+ "<td width=\"800\" bgcolor=\"#404040\">"
				+ "<font color=\"ccffff\">"
				+ "If you enable <b>continuous log output</b>, log files will be saved continuously to your Working Directory."
				+ "</font>"
				+ "</td>"
				+ "</tr>"
				+ "</table>"
				+ "</html>");
		logFileWriter = new LogFileWriter();
		consoleArea = new JTextArea("starting console output..." + System.lineSeparator());
		consoleArea.setMargin(new Insets(10, 10, 10, 10));
		consoleArea.setFont(AstroPixelProcessor.consoleFont);
		consoleArea.setBackground(Color.DARK_GRAY);
		consoleArea.setForeground(new Color(204, 255, 255));
		// Only null keeps the default start text; an empty string leaves the area empty.
		if (initialText != null) {
			consoleArea.setText(initialText);
		}
		if (framed) {
			setupFrame(bringActiveFrameToFront);
		} else {
			setupEmbedded();
		}
		AstroPixelProcessor.frameMode = framed;
	}

	public String getConsoleText() {
		return consoleArea.getText();
	}

	@Override
	protected void paintComponent(Graphics g) {
		// The background is painted first. The hints set afterwards favour speed over quality for
		// anything drawn later with this Graphics: no antialiasing or dithering, and
		// nearest-neighbour interpolation.
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;

		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
		g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
		g2.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
	}

	/**
	 * Stops the console output and removes the console tab or frame.
	 */
	public void closeConsoleView() {
		// outputFuture is assigned only in setupComponents and stays null when console output is
		// disabled, so the writer is stopped only if it was submitted and has not finished.
		if (outputFuture != null && !outputFuture.isDone()) {
			consoleWriter.stop();
		}
		if (pendingFuture != null) {
			if (!pendingFuture.isDone()) {
				pendingFuture.cancel(true);
			}
			pendingFuture = null;
		}
		// The tab or frame is removed on the event thread, where Swing components must be changed.
		SwingUtilities.invokeLater(() -> {
			// Taken together, the branches remove the tab at index 2 whenever the panel is not in
			// frame mode and the pane holds exactly three tabs, whatever consoleActive is. The
			// frame is disposed only when the console is active in frame mode, and an inactive
			// console in frame mode removes nothing.
			if (!AstroPixelProcessor.consoleActive && !AstroPixelProcessor.frameMode &&
					AstroPixelProcessor.tabbedPane.getTabCount() == 3) {
				AstroPixelProcessor.tabbedPane.removeTabAt(2);
			} else if (AstroPixelProcessor.consoleActive && AstroPixelProcessor.frameMode && frame != null) {
				frame.dispose();
				// Cleared so a later close cannot dispose the frame twice and getFrame returns
				// null.
				frame = null;
			} else if (AstroPixelProcessor.consoleActive && !AstroPixelProcessor.frameMode &&
					AstroPixelProcessor.tabbedPane.getTabCount() == 3) {
				AstroPixelProcessor.tabbedPane.removeTabAt(2);
			}
		});
	}

	/**
	 * Adds a {@link ActionListener} to {@link #saveButton}.
	 */
	private void addSaveListener() {
		saveButton.addActionListener(save -> {
			// The text is read through the static instance rather than this panel; an empty
			// console starts no save.
			String consoleText = instance.getTextArea().getText();
			if (!Objects.equals(consoleText, "")) {
				// The save task opens a directory dialog and is queued to run after this click
				// event has finished.
				SwingUtilities.invokeLater(new SaveConsoleOutputTask(ConsolePanel.this, consoleText));
			}
		});
	}

	/**
	 * Adds a document listener to the {@link #consoleArea}.
	 */
	private void addTextListener() {
		ConsoleDocumentListener consoleViewScroller = new ConsoleDocumentListener(this);
		// Attached to the document, so the listener sees each insertion and removal of text.
		consoleArea.getDocument().addDocumentListener(consoleViewScroller);
	}

	/**
	 * Creates a new {@link JFrame} that shows the text from the
	 * {@link #consoleArea}, and attaches a {@link FrameStateListener} to it.
	 */
	private void setupFrame(final boolean bringActiveFrameToFront) {
		if (AstroPixelProcessor.consoleEnabled) {
			frame = new JFrame();
			// ConsoleWindow receives the blank frame together with the components and returns the
			// frame to use; that frame then takes this panel as its content pane.
			frame = new ConsoleWindow(frame, ConsolePanel.this, scrollPane,
					saveButton, consoleArea, continuousLogCheckBox).buildFrame();
			frame.setContentPane(this);
			FrameStateListener frameStateListener = new FrameStateListener(frame);
			frame.addWindowListener(frameStateListener);
			frame.addWindowFocusListener(frameStateListener);
			frame.addWindowStateListener(frameStateListener);
			setupComponents(true, bringActiveFrameToFront);
		}
	}

	private void setupEmbedded() {
		if (AstroPixelProcessor.consoleEnabled) {
			// The builder returns the panel to use, and it becomes the static instance that writes
			// go to.
			instance = (ConsolePanel) new ConsolePanelBuilder(this,
					scrollPane, saveButton, consoleArea, continuousLogCheckBox).build();
			setupComponents(false, false);
		}
	}

	private void setupComponents(final boolean framed, final boolean bringActiveFrameToFront) {
		setBackground(Color.BLACK);
		addSaveListener();
		((DefaultCaret) consoleArea.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
		consoleArea.setEditable(false);
		addTextListener();
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
		ConsoleMouseWheelHandler mouseWheelListener = new ConsoleMouseWheelHandler(this);
		scrollPane.addMouseWheelListener(mouseWheelListener);
		ScrollBarMouseHandler scrollBarListener = new ScrollBarMouseHandler(this);
		scrollPane.getVerticalScrollBar().addMouseListener(scrollBarListener);
		scrollPane.getHorizontalScrollBar().addMouseListener(scrollBarListener);
		// while the vertical scroll bar is dragged, auto-scrolling is off above the bottom
		// (maximum - extent - 1) and on again at the bottom
		scrollPane.getVerticalScrollBar().addAdjustmentListener(adjustListener -> {
			if (adjustListener.getValueIsAdjusting()) {
				// Type 5 is AdjustmentEvent.TRACK, the type fired while the thumb is dragged.
				if (adjustListener.getAdjustmentType() == 5) {
					int maxValue = scrollPane.getVerticalScrollBar().getModel().getMaximum();
					int extent = scrollPane.getVerticalScrollBar().getModel().getExtent();
					// Example: a maximum of 1000 and an extent of 200 give a bound of 799, so a
					// value of 798 turns auto-scrolling off and 799 or more turns it back on.
					if (scrollPane.getVerticalScrollBar().getValue() < (maxValue - extent - 1)) {
						if (autoScroll) {
							autoScroll = false;
						}
					} else {
						if (!autoScroll) {
							autoScroll = true;
						}
					}
				}
			}
		});
		// Showing the frame or adding the tab is queued on the event thread, while the writer is
		// submitted at once, so the writer can start before the view appears.
		if (framed) {
			SwingUtilities.invokeLater(new ShowConsoleFrameTask(ConsolePanel.this, bringActiveFrameToFront));
		} else {
			SwingUtilities.invokeLater(new AddConsoleTabTask(ConsolePanel.this));
		}
		outputFuture = AstroPixelProcessor.primaryExecutor.submit(consoleWriter);
	}

	/**
	 * Static synchronized writers lock the class and dispatch locks the instance, so calls from
	 * several threads enter the queue one at a time.
	 */
	public static synchronized void writeLine(final String line) {
		if (instance != null && AstroPixelProcessor.consoleEnabled) {
			instance.dispatch(writeLineToConsoleString, 0, 0, line, 0);
		}
	}

	public static synchronized void writeLineAndMarkStart(final String line) {
		if (instance != null && AstroPixelProcessor.consoleEnabled) {
			instance.dispatch(writeLineToConsoleAndGetStartOfLastLineString, 0, 0, line, 0);
		}
	}

	/**
	 * Queues a replacement of the last line written to the console.
	 * @param line
	 * 		- the new text of the last line
	 */
	public static synchronized void replaceLastLine(final String line) {
		if (instance != null && AstroPixelProcessor.consoleEnabled) {
			instance.dispatch(replaceLastLineOfConsoleString, 0, 0, line, 0);
		}
	}

	public static synchronized void removeBlock(int start, int numLines) {
		if (instance != null && AstroPixelProcessor.consoleEnabled) {
			instance.dispatch(removeBlockFromConsoleString, start, numLines, "", 0);
		}
	}

	/**
	 * Adds the data to the console output queue while the writer is running.
	 */
	private synchronized void dispatch(final String command,
			final int start, final int numLines, final String
			line, final int option) {
		// Requests that arrive while the writer is not running are dropped, not buffered.
		if (consoleWriter.running) {
			consoleWriter.enqueue(command, start, numLines, line, option);
		}
	}

	public JTextArea getTextArea() {
		return consoleArea;
	}

	public JFrame getFrame() {
		return frame;
	}

}
