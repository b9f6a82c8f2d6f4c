/*
 * Drops master dark frames whose tick box is cleared from the static MainWindow frame table and
 * then submits a frame-list refresh. A first pass counts such rows and reduces the master dark
 * count. A second pass copies every other row into a shorter table, after which the selected and
 * reference indices are located again by file. If those rows made up the whole table, every shared
 * frame array and file list is nulled instead. The refresh task goes to the primary executor in
 * every case.
 */
package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Objects;

public class RemoveDeselectedMasterDarkListener  implements ActionListener  {

	/**
	 * Only a null check; the window reference is not stored, since everything here goes through
	 * static state.
	 */
	public RemoveDeselectedMasterDarkListener(final MainWindow mainWindow) {
		Objects.requireNonNull(mainWindow);
	}
	
	@Override
	public void actionPerformed(ActionEvent ae) {
		if("removeDeselectedMasterDark".equals(ae.getActionCommand())) {
			
			int deselectedFrameCount = 0;
			
			if(MainWindow.frameTable != null) {
				if(MainWindow.masterDarkFiles != null) {
					final int frameTableLength = MainWindow.frameTable.length;
					
					int frameTableIndex = 0;
	
					while(frameTableIndex< MainWindow.frameTable.length) {
						// Entry 8 of frameTypes is the type matched here. Column 0 is unboxed as
						// the tick state, so a null in that column on a matching row throws.
						if(MainWindow.frameTypeOf(((String) MainWindow.frameTable[frameTableIndex][1]).toString())
								.equals(AstroPixelProcessor.frameTypes[8])) {
							if(!(Boolean) MainWindow.frameTable[frameTableIndex][0]) {
								deselectedFrameCount++;
							}
						}
						frameTableIndex++;
					}
					
					// Example: a 12-row table with 4 unticked master darks lowers the count by 4
					// and yields an 8-row table.
					MainWindow.masterDarkCount -= deselectedFrameCount;
					
					Object[][] revisedFrameTable;
					// When the deselected count equals the row count, including 0 for an empty
					// table, nothing would survive, so the full reset below runs instead.
					if(deselectedFrameCount != frameTableLength) {
						final int columnCount = AstroPixelProcessor.frameListColumns.length;
						// The new table is sized to frameListColumns.length columns; cells beyond
						// that width are not copied.
						revisedFrameTable = new Object[frameTableLength - deselectedFrameCount][columnCount];
						
						// keep every row except the deselected master dark frames
						int revisedFrameTableRowIndex = 0;
						int columnIndex;
						frameTableIndex = 0;
						while(frameTableIndex < MainWindow.frameTable.length) {
							if(MainWindow.frameTypeOf(((String) MainWindow.frameTable[frameTableIndex][1]).toString()).
									equals(AstroPixelProcessor.frameTypes[8])) {
								if((Boolean)MainWindow.frameTable[frameTableIndex][0]) {
									for(columnIndex=0; columnIndex < columnCount; columnIndex++) {
										revisedFrameTable[revisedFrameTableRowIndex][columnIndex] =
												MainWindow.frameTable[frameTableIndex][columnIndex];
									}
									revisedFrameTableRowIndex++;
								}
							}
							else {

								for(columnIndex=0; columnIndex < columnCount; columnIndex++) {
									revisedFrameTable[revisedFrameTableRowIndex][columnIndex] = 
											MainWindow.frameTable[frameTableIndex][columnIndex];
								}
								revisedFrameTableRowIndex++;
							}
							
							frameTableIndex++;
						}
					
						MainWindow.frameTable = revisedFrameTable;
						
						// Indices from the old table are stale after rows move. Both are reset to
						// -1 and set only where column 2 equals the remembered file, so a removed
						// file leaves -1.
						MainWindow.selectedFrameIndex = -1;

						for(frameTableIndex = 0; frameTableIndex < MainWindow.frameTable.length;frameTableIndex++) {
							if(((File) MainWindow.frameTable[frameTableIndex][2]).equals(MainWindow.selectedFile)) {
								MainWindow.selectedFrameIndex = frameTableIndex;
								break;
							}
						}
						MainWindow.referenceFrameIndex = -1;
						for(frameTableIndex = 0; frameTableIndex < MainWindow.frameTable.length; frameTableIndex++) {
							if(((File) MainWindow.frameTable[frameTableIndex][2]).equals(MainWindow.referenceFile)) {
								MainWindow.referenceFrameIndex = frameTableIndex;
								break;
							}
						}
					}
					else {
						// Clears selection, references and every frame and file collection, not
						// just the master dark list.
						MainWindow.referenceFrameIndex = -1;
						MainWindow.selectedFrameIndex = -1;
						MainWindow.selectedFile = null;
						MainWindow.referenceFile = null;
						MainWindow.frameTable = null;
						MainWindow.frameSelection = null;
						MainWindow.frameStatistics = null;
						MainWindow.frameHeaders = null;
						MainWindow.frameMetadata = null;
						MainWindow.frameThumbnails = null;
						MainWindow.lightFiles = null;
						MainWindow.flatFiles = null;
						MainWindow.darkFlatFiles = null;
						MainWindow.masterBiasFiles = null;
						MainWindow.masterDarkFiles = null;
						MainWindow.biasFiles = null;
						MainWindow.darkFiles = null;
						MainWindow.masterFlatFiles = null;
						MainWindow.masterDarkFlatFiles = null;
						MainWindow.frameRegistrationData = null;
					}
					revisedFrameTable = null;
				}
			}
			
		final com.dalrivio.frameDetails.FrameListUpdater frameListUpdatedInstance =
			new com.dalrivio.frameDetails.FrameListUpdater(true,
				null, null, false, false, false, false, null, null, false);
		
		// The updater listens to its own property changes and is then queued on the primary
		// executor.
		frameListUpdatedInstance.addPropertyChangeListener(frameListUpdatedInstance);
		AstroPixelProcessor.primaryExecutor.submit(frameListUpdatedInstance);
	
		}
	}
}
