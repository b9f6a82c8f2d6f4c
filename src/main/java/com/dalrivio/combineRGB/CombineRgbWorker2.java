/*
 * SwingWorker that runs an RGB combine driven by a ChannelController. The constructor runs on the
 * creating thread: it schedules the busy state, detaches the frame selection listener, clears the
 * selected row, sets MainWindow.taskRunning and prepares whichever image view is active.
 * doInBackground then installs a fresh controller on the listener and polls it until it reports
 * completed. Finally, done reports any failure or cancellation and then restores the viewer, the
 * preview and the busy state.
 */
package com.dalrivio.combineRGB;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.BusyStateSwitcher;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.imageViewer.ImageViewerUtil;
import com.dalrivio.previewFilter.PreviewFilter;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

class CombineRgbWorker2 extends SwingWorker
	{
	final CombineRgbActionListener listener;

	CombineRgbWorker2(CombineRgbActionListener actionListener)
		{
		listener = Objects.requireNonNull(actionListener);
		SwingUtilities.invokeLater(new BusyStateRunnable(this));
		// The listener is removed before the selected row is cleared, so the deselection does not
		// reach the frame selection handling.
		MainWindow.frameSelectionModel.removeListSelectionListener(MainWindow.frameSelectionListener);

		int selectedRow = MainWindow.frameList.getSelectedRow();

		if (selectedRow != -1)
			{
			MainWindow.frameList.removeRowSelectionInterval(selectedRow, selectedRow);
			}

		MainWindow.taskRunning = true;

		if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive)
			{
			if (AstroPixelProcessor.imageViewerDetached)
				{
				MainWindow.imageViewerCanvas.prepareForSelection();
				}
			else
				{
				MainWindow.imageCanvas.prepareForSelection();
				}
			}
		else
			{
			MainWindow.imagePanel.prepareForSelection();
			}
		}

	protected Object[] computeCombine()
		{
		listener.workState = new ChannelController();

		// wait until the controller reports that it is done
		while (!listener.workState.completed)
			{
			try
				{
				Thread.sleep(10);
				}
			catch (InterruptedException ex)
				{
				}
			}

		listener.workState = null;
		return null;
		}

	@Override
	public void done()
		{
		// get() rethrows a failure from doInBackground as ExecutionException and a cancel as
		// CancellationException. No handler rethrows, so the viewer refresh and busy state reset
		// below run in every one of these cases.
		try
			{
			get();
			}
		catch (InterruptedException ex)
			{
			}
		catch (ExecutionException ex)
			{
			ModuleErrorDialog.showModuleError(ex, "CombineRGBActionListener");
			}
		catch (CancellationException ex)
			{
			MainWindow.onTaskCancelled();
			}

		ImageViewerUtil.refreshViewer();
		PreviewFilter.setPreviewVisible(true);
		BusyStateSwitcher.setBusyState(true, false, false, true, false);
		}

	@Override
	protected Object doInBackground()
		{
		return computeCombine();
		}
	}
