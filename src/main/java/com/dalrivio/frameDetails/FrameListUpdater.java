package com.dalrivio.frameDetails;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.deepSky.BusyStateSwitcher;
import com.dalrivio.deepSky.FrameOpenWorker;
import com.dalrivio.deepSky.MainWindow;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Adds frames to the frame list, or refreshes it. Reads the details of each file, appends one row
 * per frame to MainWindow.frameTable and its channels and sessions to MainWindow.secondaryRows,
 * then rebuilds the frame list panel. Callers register it as its own property change listener and
 * submit it to an executor.
 * <p>
 * A frame table row has AstroPixelProcessor.frameListColumns.length columns: 0 Boolean used, 1
 * label (the frame type; FrameDetailsListWorker numbers and tags it), 2 File, 3 ISO or gain
 * (Double), 4 exposure in seconds (Double), 5 date, 6 to 12 and 14 the analysis results ("-" until
 * analysed), 13 status, 15 camera, 16 bit depth and color space, 17 dimensions (int[] width,
 * height), 18 CFA pattern or "no", 19 filter, 20 file size in MB.
 */
public class FrameListUpdater extends SwingWorker<Void, Void> implements PropertyChangeListener
{
	/** True while an updater runs; jobs that read the frame table wait for it. */
	public static volatile boolean isRunning = false;
	/** Set by the licence check on success; the open actions run only while it is true. */
	public static volatile boolean loadInProgress = false;
	/** Counts the updaters' writes of the frame table; a list worker that copied it before the last one doesn't publish its copy. */
	public static volatile int tableVersion = 0;

	final boolean reloadOnly;
	final File[] files;
	final String frameType;
	final boolean replaceExisting;
	final boolean keepSelection;
	final boolean resetResults;
	final boolean isLast;
	final String[] channels;
	final String[] sessions;
	final boolean silent;

	public FrameListUpdater(boolean reloadOnly, File[] files, String frameType, boolean replaceExisting,
			boolean keepSelection, boolean resetResults, boolean isLast, String[] channels, String[] sessions,
			boolean silent)
	{
		this.reloadOnly = reloadOnly;
		this.files = files;
		this.frameType = frameType;
		this.replaceExisting = replaceExisting;
		this.keepSelection = keepSelection;
		this.resetResults = resetResults;
		this.isLast = isLast;
		this.channels = channels;
		this.sessions = sessions;
		this.silent = silent;
	}

	/** A channel name as the frame table stores it: trimmed. */
	public static String resolveChannel(String channel)
	{
		return channel == null ? null : channel.trim();
	}

	/**
	 * Reads one file's details into a new frame table row; null when the file can't be read, with
	 * the reader's message added to errors.
	 */
	static Object[] readFrameRow(File file, String type, List<String> errors)
	{
		String imageType = ImageFileUtils.detectImageType(file);
		FrameDetailsLoader loader = new FrameDetailsLoader();
		Object[] result = loader.loadFrameDetails(file, imageType);
		if (!((Boolean) result[0]).booleanValue())
		{
			errors.add(file.getName() + ": " + ((JTextArea) result[1]).getText());
			return null;
		}
		Object[] row = new Object[AstroPixelProcessor.frameListColumns.length];
		row[0] = true;
		row[1] = type;
		row[2] = file;
		row[3] = loader.getExposure();
		row[4] = loader.getGain();
		row[5] = loader.getCameraModel() == null ? "-" : loader.getCameraModel();
		for (int c = 6; c <= 14; c++) row[c] = "-";
		row[13] = "";
		row[15] = loader.getCameraMake() == null ? "-" : loader.getCameraMake();
		row[16] = loader.getBitInfo();
		row[17] = loader.getDimensions();
		row[18] = loader.getCompressed();
		row[19] = imageType;
		row[20] = loader.getFileSize();
		return row;
	}

	@Override
	protected Void doInBackground()
	{
		isRunning = true;
		List<String> errors = new ArrayList<>();
		{
			// One updater at a time copies the frame table and writes it back, so none drops the
			// rows another one added meanwhile.
			if (!reloadOnly && files != null && frameType != null) synchronized (FrameListUpdater.class)
			{
				List<Object[]> rows = new ArrayList<>();
				List<Object[]> marks = new ArrayList<>();
				if (MainWindow.frameTable != null)
				{
					for (Object[] row : MainWindow.frameTable) rows.add(row);
				}
				if (MainWindow.secondaryRows != null)
				{
					for (Object[] mark : MainWindow.secondaryRows) marks.add(mark);
				}
				for (int i = 0; i < files.length; i++)
				{
					if (files[i] == null) continue;
					ConsolePanel.writeLine("FRAME LIST: reading " + frameType + " " + files[i]);
					Object[] row = readFrameRow(files[i], frameType, errors);
					setProgress(Math.min(100, (int) (100.0 * (i + 1) / files.length)));
					if (row == null) continue;
					// A file already in the list keeps one row, the new one.
					for (int r = rows.size() - 1; r >= 0; r--)
					{
						if (files[i].equals(rows.get(r)[2])) rows.remove(r);
					}
					for (int r = marks.size() - 1; r >= 0; r--)
					{
						if (files[i].equals(marks.get(r)[0])) marks.remove(r);
					}
					rows.add(row);
					marks.add(new Object[] {files[i], channels, sessions});
				}
				MainWindow.frameTable = rows.isEmpty() ? null : rows.toArray(new Object[0][]);
				MainWindow.secondaryRows = marks.isEmpty() ? null : marks.toArray(new Object[0][]);
				tableVersion++;
			}
			// in multi-channel mode the lights-to-stack pass marks the best lights of each channel the lights were opened in
			MainWindow.stackKeys = null;
			if (AstroPixelProcessor.multiChannelCheckBox.isSelected() && MainWindow.frameTable != null)
			{
				MainWindow.stackKeys = new ArrayList<>();
				for (Object[] row : MainWindow.frameTable)
				{
					String key = MainWindow.filterLabelFor((File) row[2], MainWindow.secondaryRows);
					if (MainWindow.frameTypeOf(row[1].toString()).equals(AstroPixelProcessor.frameTypes[0]) && !MainWindow.stackKeys.contains(key))
						MainWindow.stackKeys.add(key);
				}
			}
		}
		if (!errors.isEmpty())
		{
			StringBuilder message = new StringBuilder("These files were not added to the frame list:");
			for (String error : errors)
			{
				ConsolePanel.writeLine("FRAME LIST: " + error);
				message.append(System.lineSeparator()).append(error);
			}
			if (!silent)
			{
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
					message.toString(), "Frame list", JOptionPane.WARNING_MESSAGE));
			}
		}
		return null;
	}

	@Override
	protected void done()
	{
		FrameListPanel panel = new FrameListPanel();
		panel.display(true, true, null, AstroPixelProcessor.sortOrderToggle.isSelected(), false, false);
		// cleared once the list's rebuild is counted, so the jobs that wait for the frame list never find both idle before it
		isRunning = false;
		// The file chooser turned the application busy; a cancelled choice leaves that state in
		// FileChooserTask, a finished load here.
		BusyStateSwitcher.setBusyState(true, false, true, true, false);
		// FrameOpenWorker waits for this before it returns.
		FrameOpenWorker.finished = true;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		if ("state".equals(evt.getPropertyName()) && evt.getNewValue() == SwingWorker.StateValue.DONE)
		{
			MainWindow.setStatus("Frame list updated");
		}
	}
}
