/*
 * Builds the application console: a dark, read-only text area with a save button and a
 * continuous-log checkbox, shown either in its own frame or as a tab of the main tabbed pane.
 * Callers write through static synchronized methods. These turn each request into a named command
 * and queue it on a ConsoleWriter task running on the console executor, so callers never edit the
 * text area themselves. ConsoleDocumentListener trims the text and feeds the continuous log, the
 * scroll bar listener toggles autoScroll, and removeConsoleTab stops the writer and takes the
 * console down.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.AdjustmentEvent;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultCaret;

import com.dalrivio.applicationListeners.FrameWindowListener;
import com.dalrivio.guicode.ConsoleFrame;
import com.dalrivio.fileio.ConsoleLogWriter;

/**
 * The console panel which displays and persists the console output of the application.
 */
public class ConsolePanel extends JPanel  {

	private static final long serialVersionUID = -1187685094115760449L;
	/**
	 * Command names that sendCommand hands to the update task. Each static write method uses one
	 * of them.
	 */
	public static final String removeBlockFromConsoleString = "removeBlockFromConsoleString";
	public static final String writeLineToConsoleString  = "writeLineToConsoleString";
	public static final String writeLineToConsoleAndGetStartOfLastLineString = "writeLineToConsoleAndGetStartOfLastLineString";
	public static final String replaceLastLineOfConsoleString = "replaceLastLineOfConsoleString";
	public static final String removeBlockAtEndFromConsoleString  = "removeBlockAtEndFromConsoleString";

	/**
	 * Matches the 1000-line block that ConsoleDocumentListener removes once the text grows past
	 * maxLines.
	 */
	public static final int consoleRemoveLines = 1000;

	private static final long waitScrollBarSwitchMode = 100L;
	private static final long waitMouseWheelMoved = 100L;

	private static final int verticalSwitchLength = 1;
	
	/**
	 * Passed to the log writer on a manual save, and increased by SaveConsoleOutputTask only after
	 * a successful save.
	 */
	int saveCount;
	/**
	 * True while the view should follow new output. The vertical scroll bar listener switches it
	 * when the thumb is dragged.
	 */
	public boolean autoScroll;
	
	boolean ready;
	boolean initialized;
	
	JScrollPane scrollPane;  
	/**
	 * The instance the static write methods send to. The constructor sets it, and in embedded mode
	 * it is replaced by the built panel.
	 */
	static ConsolePanel consoleInstance;
	public JFrame frame;
	JTextArea textArea;
	private JButton saveButton;
	JCheckBox continuousLogCheckBox;
	ConsoleLogWriter logWriter;
	/**
	 * Line count above which ConsoleDocumentListener queues the oldest 1000 lines for removal.
	 */
	int maxLines;
	
	/**
	 * Submitted to the console executor in setupConsole. Its future lets removeConsoleTab stop it.
	 */
	protected ConsoleWriter updateTask;
	protected Future updateFuture;
	
	/**
	 * removeConsoleTab cancels it if it is still running and then clears it.
	 */
	Future saveFuture;
	
	private static final String EXCEPTION_TEXT = "Something went wrong while writing the console output\nto a text file.\n\nPlease check if the folder still exists or is a directory\nthat requires special permissions, in which case choose a\ndifferent directory.";
	private static final String SUCCESS_TEXT = "\nThe console output was saved successfully.\n";
	
	private static final Logger logger = Logger.getLogger(ConsolePanel.class.getName());

	/**
	 * Creates the components, then builds either a separate frame or an embedded tab. When
	 * AstroPixelProcessor.consoleEnabled is false, nothing is built, but the instance is still
	 * registered in consoleInstance.
	 */
	public ConsolePanel(int maxLines, boolean windowMode, String initialText, boolean alwaysOnTop) {
		super();
		
		consoleInstance = this;
		this.maxLines = maxLines;
		autoScroll = true;
		
		ready = false;
		
		updateTask = new ConsoleWriter(this);
	
		scrollPane = new JScrollPane();
		
		saveButton = new JButton("save output");
		saveButton.setFont(AstroPixelProcessor.consoleFont);
		saveButton.setForeground(new Color(204, 255, 255));
		saveButton.setBackground(Color.DARK_GRAY);
		saveButton.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\"><font color=\"ccffff\">By clicking on this button, you can save the current console output.<br><br>Please select the directory where you would wish to save the output, after which the log will be saved.</font></td></tr></table></html>");
		
		continuousLogCheckBox = new JCheckBox("continuous log output");
		continuousLogCheckBox.setFont(AstroPixelProcessor.consoleFont);
		continuousLogCheckBox.setForeground(new Color(204, 255, 255));
		continuousLogCheckBox.setBackground(Color.BLACK);
		continuousLogCheckBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\"><font color=\"ccffff\">If you enable <b>continuous log output</b>, log files will be saved continuously to your Working Directory.</font></td></tr></table></html>");
		
		logWriter = new ConsoleLogWriter();
	
		textArea = new JTextArea("starting console output..." + System.lineSeparator());
		// The same text area is also published to AstroPixelProcessor.consoleArea.
		AstroPixelProcessor.consoleArea = textArea;
		textArea.setMargin(new Insets(10, 10, 10, 10));
		textArea.setFont(AstroPixelProcessor.consoleFont);
		textArea.setBackground(Color.DARK_GRAY);
		textArea.setForeground(new Color(204, 255, 255));
		
		// A non-null initialText replaces the default start message entirely.
		if (initialText != null) {
			textArea.setText(initialText);
		}
		
		if (windowMode) {
			createWindow(alwaysOnTop);
		} else {
			createEmbeddedConsole();
		}
		
		// Recorded after building in either mode, even when the console is disabled.
		AstroPixelProcessor.windowMode = windowMode;
	}

	public String getConsoleText() {
		return this.textArea.getText();
	}

	@Override
    protected void paintComponent(Graphics g) {
        // The hints are set after the panel's own painting, so they affect only what is drawn
        // later with this Graphics.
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
	 * Stops the writer task and cancels a pending save. Then, on the event thread, removes the
	 * console according to windowDetached and windowMode.
	 */
	public void removeConsoleTab() {
		if (updateFuture != null)
			if (!updateFuture.isDone()) {
				updateTask.stop();
			}
		if (saveFuture != null) {
			if (!saveFuture.isDone()) {
				saveFuture.cancel(true);
			}
			saveFuture = null;
		}

		SwingUtilities.invokeLater(() -> {			
			// Index 2 is removed only when exactly three tabs exist, which is the position
			// AddConsoleTabTask gives the console. Window mode without detaching matches no
			// branch, so nothing is removed.
			if (!AstroPixelProcessor.windowDetached && !AstroPixelProcessor.windowMode) {
				if (AstroPixelProcessor.tabbedPane.getTabCount() == 3) {
					AstroPixelProcessor.tabbedPane.removeTabAt(2);
				}
			} else if (AstroPixelProcessor.windowDetached && AstroPixelProcessor.windowMode) {
				// After disposal the frame is cleared, so getFrame returns null.
				if (frame != null) {
					frame.dispose();
					frame = null;
				}
			} else if (AstroPixelProcessor.windowDetached && !AstroPixelProcessor.windowMode) {
				if (AstroPixelProcessor.tabbedPane.getTabCount() == 3) {
					AstroPixelProcessor.tabbedPane.removeTabAt(2);
				}
			}
		});
	}
	
	private void addSaveListener() {
		saveButton.addActionListener(e -> {
			String consoleText = consoleInstance.getTextArea().getText();
			// Empty text means no dialog and no save. The text is read from consoleInstance, which
			// in embedded mode is the built panel rather than this object.
			if (Objects.equals(consoleText, ""))
				return;
			
			// Queued on the event thread because the task shows a file chooser and dialogs.
			SwingUtilities.invokeLater(new SaveConsoleOutputTask(this, consoleText));
		});
	}
	
	private void addTextListener() {
		ConsoleDocumentListener consoleDocumentListener = new ConsoleDocumentListener(this);
		textArea.getDocument().addDocumentListener(consoleDocumentListener);
	}
	
	private void createWindow(boolean alwaysOnTop) {
		// With the console disabled, no frame, listeners or writer task are created.
		if (!AstroPixelProcessor.consoleEnabled) return;
		
		frame = new JFrame();
		
		// The first JFrame is only passed into ConsoleFrame. The result of build becomes the frame
		// that is kept and shown.
		frame = new ConsoleFrame(frame, this, scrollPane, saveButton, textArea, continuousLogCheckBox).build();
		frame.setContentPane(this);
		
		FrameWindowListener windowListener = new FrameWindowListener(frame);
		frame.addWindowListener(windowListener);
		frame.addWindowFocusListener(windowListener);
		frame.addWindowStateListener(windowListener);
		
		setupConsole(true, alwaysOnTop);

	}
	
	private void createEmbeddedConsole() {
		if (!AstroPixelProcessor.consoleEnabled) return;
		
		// The built panel replaces consoleInstance, so later static writes go to it.
		consoleInstance = (ConsolePanel) new com.dalrivio.guicode.ConsolePanel(this, scrollPane, saveButton, textArea, continuousLogCheckBox).build();
		
		setupConsole(false, false);
	}
	
	private void setupConsole(boolean windowMode, boolean alwaysOnTop) {
		this.setBackground(Color.BLACK);
		
		addSaveListener();
		((DefaultCaret)textArea.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
			
		// With the caret set never to update just before, appended text does not move the caret.
		// The area is also read-only for the user.
		textArea.setEditable(false);
		
		addTextListener();
		
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		// Scrolls 16 pixels per unit step on both bars.
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
		
		ScrollWheelHandler scrollWheelHandler = new ScrollWheelHandler(this);
		scrollPane.addMouseWheelListener(scrollWheelHandler);
		
		// mouse listener for both scroll bars
		ClickTracker clickTracker = new ClickTracker(this);
		scrollPane.getVerticalScrollBar().addMouseListener(clickTracker);
		scrollPane.getHorizontalScrollBar().addMouseListener(clickTracker);
		
		// dragging the vertical scroll bar away from the bottom turns auto-scrolling off, back to the bottom turns it on
		scrollPane.getVerticalScrollBar().addAdjustmentListener(e -> {
            // Only drags of the thumb, reported as TRACK while adjusting, are considered here.
            if (e.getValueIsAdjusting()) {
            	
            	if (e.getAdjustmentType() == AdjustmentEvent.TRACK) {
            		
            		int maximum = scrollPane.getVerticalScrollBar().getModel().getMaximum();
            		int extent = scrollPane.getVerticalScrollBar().getModel().getExtent();
            		int val = scrollPane.getVerticalScrollBar().getValue();
            		// The bottom position is maximum minus extent. With maximum 1000 and extent
            		// 200 that is 800, so a value of 798 turns autoScroll off, while 799 or 800
            		// turns it back on.
            		if (val < (maximum - extent) - 1) { // do not auto-scroll
            			if (autoScroll)
            				autoScroll = false;
            		} else {
            			if (!autoScroll)
            				autoScroll = true;
            		}
            	}
            }
        });
		
		// Showing the frame or adding the tab is queued on the event thread.
		if (windowMode) {
			SwingUtilities.invokeLater(new ShowFrameTask(this, alwaysOnTop));
		} else {
			SwingUtilities.invokeLater(new AddConsoleTabTask(this));
		}
		
		// Submitted last, after the listeners and the display task are in place. removeConsoleTab
		// checks this future to decide whether to stop the task.
		updateFuture = AstroPixelProcessor.consoleExecutor.submit(updateTask);
	}
	
	/**
	 * A synchronized write line command for asynchronous console updates
	 */
	public static synchronized void writeLine(String line) {
		// Does nothing while no console exists or the console is disabled. Because these static
		// methods are synchronized on the class, calls from different threads reach sendCommand
		// one at a time.
		if (consoleInstance != null) {			
			if (AstroPixelProcessor.consoleEnabled) {
				consoleInstance.sendCommand(writeLineToConsoleString, 0, 0, line, 0);
			}
		}
	}
	
	/**
	 * A synchronized write line command for asynchronous console updates that keeps track of the start
	 * of the last line
	 */
	public static synchronized void writeLineAndMarkStart(String line) {
		if (consoleInstance != null) {
			if (AstroPixelProcessor.consoleEnabled) {

				consoleInstance.sendCommand(writeLineToConsoleAndGetStartOfLastLineString, 0, 0, line, 0);
			}
		}
	}
	
	/**
	 * A synchronized replace last line command for asynchronous console updates
	 */
	public static synchronized void replaceLastLine(String line) {
		if (consoleInstance != null) {
			if (AstroPixelProcessor.consoleEnabled) {

				consoleInstance.sendCommand(replaceLastLineOfConsoleString, 0, 0, line, 0);
			}
		}
	}
	
	/**
	 * A synchronized remove block command for asynchronous console updates
	 */
	public static synchronized void removeBlock(int startOffset, int endOffset) {
		if (consoleInstance != null) {
			if (AstroPixelProcessor.consoleEnabled) {

				// The last argument of sendCommand, the line count, is 0 here, as in every other
				// command sent in this class.
				consoleInstance.sendCommand(removeBlockFromConsoleString, startOffset, endOffset, "", 0);
			}
		}
	}
	
	/**
	 * A synchronized execute command for asynchronous console updates
	 */
	private synchronized void sendCommand(String command, int startOffset, int endOffset, String textLine, int removeBlockLineCount) {
		// Commands are dropped rather than queued while the update task is not running.
		if (updateTask.running)
			updateTask.enqueue(command, startOffset, endOffset, textLine, removeBlockLineCount);
	}

	public JTextArea getTextArea() {
		return this.textArea;
	}
	
	public JFrame getFrame() {
		return this.frame;
	}
}
