/*
 * Strips each dark-frame row (type frameTypes[2]) whose column-0 selection is false from the
 * shared table, on the "removeDeselectedDarks" command. It tallies those rows, reduces
 * MainWindow.darkCount by the tally and rebuilds the table from all other rows, keeping their
 * order. The selected and reference indices are then looked up again by the File in column 2. If
 * every row was an unselected dark, all MainWindow frame fields are nulled instead, and in both
 * cases a FrameListUpdater is then handed to the primary executor.
 */
package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.frameDetails.FrameListUpdater;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Objects;

public class RemoveDeselectedDarksListener implements ActionListener {

	// Constructor
	public RemoveDeselectedDarksListener(final MainWindow frameManager) {
		
		// The window is only checked for null; this listener reads and writes MainWindow's static
		// fields directly.
		Objects.requireNonNull(frameManager);

	}

	@Override
	public void actionPerformed(final ActionEvent event) {

		if ("removeDeselectedDarks".equals(event.getActionCommand())) {

			int deselected = 0;

			// Without both a table and loaded dark files nothing is removed, though the list is
			// still refreshed.
			if (MainWindow.frameTable != null & MainWindow.darkFiles != null) {

				final int frameCount = MainWindow.frameTable.length;

				for (int i = 0; i < MainWindow.frameTable.length; i++) {

					// Because the cast unboxes column 0, that cell must be a non-null Boolean, and
					// column 1 must be the type string.
					if (MainWindow.frameTypeOf(((String) MainWindow.frameTable[i][1]).toString()).equals(AstroPixelProcessor.frameTypes[2])
							&& !(boolean) MainWindow.frameTable[i][0]) {

						deselected += 1;

					}

				}

				MainWindow.darkCount -= deselected;

				// Example: 10 rows with 4 darks, 3 of them unselected, give a 7-row table. The
				// full reset happens only when deselected matches every row in the table.
				if (deselected != frameCount) { // If the number of deselected Dark Frames is not equal to all the
												// Frames

					final int columnCount = AstroPixelProcessor.frameListColumns.length;
					Object[][] tempFrames = new Object[frameCount - deselected][columnCount];

					int index = 0;

					for (int i = 0; i < MainWindow.frameTable.length; i++) {

						if (MainWindow.frameTypeOf(((String) MainWindow.frameTable[i][1]).toString()).equals(AstroPixelProcessor.frameTypes[2])) {

							if ((boolean) MainWindow.frameTable[i][0]) {

								for (int j = 0; j < columnCount; j++) {

									tempFrames[index][j] = MainWindow.frameTable[i][j];

								}

								index++;

							}

						} else {

							for (int j = 0; j < columnCount; j++) {

								tempFrames[index][j] = MainWindow.frameTable[i][j];

							}

							index++;

						}

					}

					MainWindow.frameTable = tempFrames;

					tempFrames = null;

					MainWindow.selectedFrameIndex = -1;

					// After compaction the stored indices no longer line up, so each is re-derived
					// by File. It is left at -1 if its frame was dropped or none existed.
					for (int i = 0; i < MainWindow.frameTable.length; i++) {

						if (((File) MainWindow.frameTable[i][2]).equals(MainWindow.selectedFile)) {

							MainWindow.selectedFrameIndex = i;

							break;

						}

					}

					MainWindow.referenceFrameIndex = -1;

					for (int i = 0; i < MainWindow.frameTable.length; i++) {

						if (((File) MainWindow.frameTable[i][2]).equals(MainWindow.referenceFile)) {

							MainWindow.referenceFrameIndex = i;

							break;

						}

					}

				} else { // All the Frames were deselected in the Table.

					MainWindow.referenceFrameIndex = -1;
					MainWindow.selectedFrameIndex = -1;
					MainWindow.selectedFile = null;
					MainWindow.referenceFile = null;
					MainWindow.frameTable = null;
					MainWindow.secondaryRows = null;
					MainWindow.masterBiasFiles = null;
					MainWindow.masterDarkFiles = null;
					MainWindow.masterFlatFiles = null;
					MainWindow.darkFiles = null;
					MainWindow.darkFlatFiles = null;
					MainWindow.flatFiles = null;
					MainWindow.biasFiles = null;
					MainWindow.badPixelMapFiles = null;
					MainWindow.lightFiles = null;
					MainWindow.starResults = null;
					MainWindow.masterDarkFlatFiles = null;
					MainWindow.badPixelMapFiles = null;
					MainWindow.registrationTarget = null;
					MainWindow.normalizationResults = null;

				}

				deselected = 0;

			}

			final FrameListUpdater updateFrames = new FrameListUpdater(true, null, null, false, false, false, false,
					null, null, false);
			// The updater is its own property listener and is run through primaryExecutor instead
			// of on the calling thread.
			updateFrames.addPropertyChangeListener(updateFrames);
			AstroPixelProcessor.primaryExecutor.submit(updateFrames);

		}

	}

}
