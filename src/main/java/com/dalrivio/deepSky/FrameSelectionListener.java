package com.dalrivio.deepSky;

import java.io.File;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The frame list's own listener on MainWindow.frameSelectionModel. It keeps
 * MainWindow.selectedWorkFile on the file of the row the selection leads to (null with no row
 * selected) and MainWindow.frameSelectionPending set while a selection is still being dragged.
 * Jobs that take the selection over for a while (the manual reference pick, the crop, the batch
 * tools) remove it from the model and add it back when they end.
 */
public class FrameSelectionListener implements ListSelectionListener {

	@Override
	public void valueChanged(ListSelectionEvent e) {
		MainWindow.frameSelectionPending = e.getValueIsAdjusting();
		if (e.getValueIsAdjusting()) {
			return;
		}
		int row = MainWindow.frameSelectionModel.getLeadSelectionIndex();
		MainWindow.selectedWorkFile = row >= 0 && MainWindow.frameTable != null && row < MainWindow.frameTable.length
				&& MainWindow.frameSelectionModel.isSelectedIndex(row) ? (File) MainWindow.frameTable[row][2] : null;
	}
}
