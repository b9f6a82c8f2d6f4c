package com.dalrivio.applicationListeners;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.deepSky.FrameListFileSelector;
import com.dalrivio.imageViewer.ImageViewerManager;
import com.dalrivio.registration.RegistrationPanel;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Handles keyboard navigation for all Deep Sky File Browser rows.
 * <p>
 * Features:
 * <ul>
 * <li>Prevents conflicts with key events from other UI components.</li>
 * <li>Space toggles the checkboxes of the selected rows: if the first selected row is checked,
 * 	   all selected rows are unchecked, otherwise all selected rows are checked.</li>
 * <li>Image viewer dynamic image cycling forward and backwards.</li>
 * </ul>
 */
public class KeyNavigationHandler {

	/**
	 * When true, a space press still consumes the event but toggles nothing.
	 */
	public static boolean suspended = false;
	/**
	 * Set by resetNavigation and cleared at the end of a completed move; arrow presses that arrive
	 * while it is true are dropped.
	 */
	private Boolean busy = false;

	/**
	 * Installs Key Event Dispatcher
	 */
	public void installKeyDispatcher() {

		KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		// The dispatcher sees every key event before the focused component; returning true
		// consumes the event.
		kfm.addKeyEventDispatcher(event -> {
			
			// Component currently holding the keyboard focus
			Component comp = kfm.getFocusOwner();
			
			// Alignment is active: space or enter clicks the alignment button.
			if (RegistrationPanel.alignmentActive) {

				// Only KEY_PRESSED clicks the button; the matching released and typed events fall
				// through to the final return false.
				if (event.getKeyCode() == KeyEvent.VK_SPACE || event.getKeyCode() == KeyEvent.VK_ENTER) {
					
					if (event.getID() == KeyEvent.KEY_PRESSED) {
						
						AstroPixelProcessor.alignmentButton.doClick();
						
						return true;	
					}
				}
				
			} else {
				
				// These components use arrows and space themselves, so their keys are passed on
				// untouched.
				if (comp instanceof JComboBox || comp instanceof JTabbedPane || comp instanceof JSlider
						|| comp instanceof JList || comp instanceof JTextField) {
					
					// Do not process these events
					// Yield Key Press events to these focused components
					return false;
					
				} else {

					// Move the selected row up or down, toggle checkboxes with space
					if (event.getKeyCode() == KeyEvent.VK_UP && event.getID() == KeyEvent.KEY_PRESSED) {
						// The move is only queued here, so the event is consumed at once even if
						// the move later does nothing.
						selectPrevious();
						return true;
					}
					
					if (event.getKeyCode() == KeyEvent.VK_DOWN && event.getID() == KeyEvent.KEY_PRESSED) {
						selectNext();
						return true;
					}
					
					if (event.getKeyCode() == KeyEvent.VK_SPACE && event.getID() == KeyEvent.KEY_PRESSED) {
						
						toggleAllRows();
						
						return true;
					}
				}
			}

			// Pass through unhandled
			return false;

		});
	}

	/**
	 * Toggles the checkboxes of the selected rows, following the state of the first selected row.
	 */
	private void toggleAllRows() {
		
		if (MainWindow.frameTable != null && MainWindow.frameTable.length > 0) {
			
			SwingUtilities.invokeLater(() -> {

				// This is checked again inside the queued task, because alignment or suspension
				// may change between the key press and the task running.
				if (!RegistrationPanel.alignmentActive && !suspended) {

					// LinkedHashMap keeps insertion order, so the first entry is the lowest
					// selected row index.
					Map<Integer, Boolean> row = new LinkedHashMap<>();

					if (MainWindow.selectionState != null) {

						int g = 0;
						// selectionState and frameTable are indexed alike: column 1 of selectionState is
						// the selected flag and column 0 of frameTable the checkbox state.
						for (Object[] objects : MainWindow.selectionState) {

							if ((boolean) objects[1]) {
								row.put(g, (boolean) MainWindow.frameTable[g][0]);

							}
							g++;
						}
						
						// With no row selected the map is empty and no worker is submitted.
						if (row.entrySet().iterator().hasNext()) {

							Map.Entry<Integer, Boolean> entry = row.entrySet().iterator().next();

							// Example: rows 2, 5 and 7 are selected and row 2 is checked, so all
							// three become unchecked; if row 2 is unchecked, all three become
							// checked.
							if (Boolean.TRUE.equals(entry.getValue())) {

								// replace changes only values of existing keys, so it does not
								// alter the map's structure while iterating.
								row.forEach((KEY, FALSE) -> row.replace(KEY, false));
								
							} else {

								row.forEach((KEY, FALSE) -> row.replace(KEY, true));

							}

							// The worker gets the map of row index to new checkbox state and runs
							// on the executor, off the event thread.
							FrameListFileSelector selectfileTask = new FrameListFileSelector(row);
							
							// Execute asynchronously
							AstroPixelProcessor.primaryExecutor.submit(selectfileTask);
						}
					}
				}
			});
		}
	}
	
	/**
	 * Selects previous row.
	 */
	private void selectPrevious() {
		
		// At least two rows are needed for a move to be possible.
		if (MainWindow.frameTable != null && MainWindow.frameTable.length > 1) {

			SwingUtilities.invokeLater(() -> {

				// selectedRow > 0 keeps the decremented row at 0 or above; resetNavigation has
				// already set currentRow to selectedRow.
				if (MainWindow.selectedRow > 0 && MainWindow.selectedRow < MainWindow.frameTable.length) {

					if (Boolean.FALSE.equals(busy)) {

						resetNavigation();

						MainWindow.currentRow--;
						MainWindow.selectedRow = MainWindow.currentRow;
						MainWindow.viewFile = (File) MainWindow.frameTable[MainWindow.currentRow][2];
						MainWindow.selectedFile = (File) MainWindow.frameTable[MainWindow.currentRow][2];

						MainWindow.rowChanged = true;

						MainWindow.frameList.clearSelection();

						if (MainWindow.selectionState != null) {

							for (Object[] objects : MainWindow.selectionState) {
									
								if ((boolean) objects[1]) {
									
									objects[1] = false;
								}
							}

							// Exactly one row keeps its selected flag: the new current row.
							MainWindow.selectionState[MainWindow.selectedRow][1] = true;
						}

						MainWindow.frameList.setRowSelectionInterval(MainWindow.selectedRow, MainWindow.selectedRow);

						// Remove the view marker from the previously viewed row
						for (int c = 0; c < MainWindow.frameTable.length; c++) {

							// Column 13 holds the display name; only the first name carrying the "
							// VIEW" suffix is stripped.
							if (((String) MainWindow.frameTable[c][13]).contains(" VIEW")) {
								int h = ((String) MainWindow.frameTable[c][13]).indexOf(" VIEW");
								String filename1 = ((String) MainWindow.frameTable[c][13]).substring(0, h);
								MainWindow.frameTable[c][13] = filename1;
								break;
							}
						}

						// Mark the row of the viewed file
						for (int c = 0; c < MainWindow.frameTable.length; c++) {
							
							// This compares references, so only the same File object stored in the
							// row matches, not another File with an equal path.
							if (MainWindow.viewFile == (File) MainWindow.frameTable[c][2]) {
								
								MainWindow.frameTable[c][13] = MainWindow.frameTable[c][13] + " VIEW";
							}
						}

						// Refresh the table.
						MainWindow.frameList.refreshTable();

						// Scroll to the selected row
						int TXcount2 = MainWindow.frameTable.length;
						// Example: 100 rows, currentRow 50 gives 50.5; with maximum minus extent
						// 2000 the bar is set to round(2000 × 50.5 / 100) = 1010.
						float scrollTXlocation2 = MainWindow.currentRow + (float) MainWindow.currentRow / TXcount2;
						int scrollTXbar2 = Math.round((AstroPixelProcessor.fileScrollPane.getVerticalScrollBar().getModel().getMaximum()
								- AstroPixelProcessor.fileScrollPane.getVerticalScrollBar().getModel().getExtent())
								* scrollTXlocation2 / TXcount2);
						AstroPixelProcessor.fileScrollPane.getVerticalScrollBar().setValue(scrollTXbar2);

						// Cleared so the next arrow press is accepted.
						busy = false;
					}
				}
			});
		}
	}
	
	/**
	 * Selects next row.
	 */
	private void selectNext() {
		
		if (MainWindow.frameTable != null && MainWindow.frameTable.length > 1) {

			SwingUtilities.invokeLater(() -> {

				// The bound length - 1 keeps the incremented row inside frameTable.
				if (MainWindow.selectedRow >= 0 && MainWindow.selectedRow < MainWindow.frameTable.length - 1) {

					if (!busy) {

						resetNavigation();

						MainWindow.currentRow++;
						MainWindow.selectedRow = MainWindow.currentRow;
						MainWindow.viewFile = (File) MainWindow.frameTable[MainWindow.currentRow][2];
						MainWindow.selectedFile = (File) MainWindow.frameTable[MainWindow.currentRow][2];

						MainWindow.rowChanged = true;

						if (MainWindow.selectionState != null) {

							for (Object[] objects : MainWindow.selectionState) {
									
								if ((boolean) objects[1]) {
									
									objects[1] = false;

								}
							}

							MainWindow.selectionState[MainWindow.selectedRow][1] = true;
						}

						MainWindow.frameList.clearSelection();
						MainWindow.frameList.setRowSelectionInterval(MainWindow.selectedRow, MainWindow.selectedRow);

						// Remove the view marker from the previously viewed row
						for (int c = 0; c < MainWindow.frameTable.length; c++) {

							if (((String) MainWindow.frameTable[c][13]).contains(" VIEW")) {
								
								int h = ((String) MainWindow.frameTable[c][13]).indexOf(" VIEW");
								String filename1 = ((String) MainWindow.frameTable[c][13]).substring(0, h);
								MainWindow.frameTable[c][13] = filename1;
								break;
							}
						}

						// Mark the row of the viewed file
						for (int c = 0; c < MainWindow.frameTable.length; c++) {
							
							if (MainWindow.viewFile == (File) MainWindow.frameTable[c][2]) {
								
								MainWindow.frameTable[c][13] = MainWindow.frameTable[c][13] + " VIEW";
							}
						}

						// Refresh the table.
						MainWindow.frameList.refreshTable();

						// Scroll to the selected row
						int TXcount2 = MainWindow.frameTable.length;
						float scrollTXlocation2 = MainWindow.currentRow + (float) MainWindow.currentRow / TXcount2;
						int scrollTXbar2 = Math.round((AstroPixelProcessor.fileScrollPane.getVerticalScrollBar().getModel().getMaximum()
								- AstroPixelProcessor.fileScrollPane.getVerticalScrollBar().getModel().getExtent())
								* scrollTXlocation2 / TXcount2);
						AstroPixelProcessor.fileScrollPane.getVerticalScrollBar().setValue(scrollTXbar2);

						busy = false;
					}
				}
			});
		}
	}
	
	/**
	 * Resets Navigation by calling MainWindow reset routines.
	 */
	private void resetNavigation() {
		
		// Set before any state changes, so a press that is queued during this move is dropped.
		busy = true;
		
		// Reset variables
		MainWindow.resetState();

		// Image viewer scroll synchronisation
		ImageViewerManager.syncScrollBarValues();

		// The move then steps from selectedRow, whatever value currentRow held before.
		MainWindow.currentRow = MainWindow.selectedRow;
				
	}
}
