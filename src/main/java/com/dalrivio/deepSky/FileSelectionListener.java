package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Objects;

/**
 * On a filter combo action, records the chosen filter, loads the row the frame menu's "load frame"
 * asked for through that view, and re-selects the row of the previously selected file in fileTable.
 */
class FileSelectionListener implements ActionListener
	{
	
	/**
	 * The argument is only checked for null; no reference to it is kept.
	 */
	FileSelectionListener(MainWindow theProgram)
		{
		Objects.requireNonNull(theProgram);
		}
	
	@Override
	public void actionPerformed(ActionEvent evt)
		    {
		    if (MainWindow.frameTable != null)
		    	{
		    	if (MainWindow.frameTable.length > 0)
		    	    {
		    	    // The filter is read in all three branches, so it updates even when there are
		    	    // no frames.
		    	    MainWindow.selectedFilter = AstroPixelProcessor.filterComboBox.getItemAt(AstroPixelProcessor.filterComboBox.getSelectedIndex());
		    	    if (MainWindow.frameLoadRequested)
		    	    	{
		    	    	// The frame menu's "load frame" chose this view for the row at selectedFrameIndex:
		    	    	// the row is loaded through it, as a double click on the row loads it.
		    	    	MainWindow.frameLoadRequested = false;
		    	    	int i = MainWindow.selectedFrameIndex;
		    	    	File file = (File) MainWindow.frameTable[i][2];
		    	    	String labels = MainWindow.frameTable[i][19].toString(), frameType = MainWindow.frameTypeOf(MainWindow.frameTable[i][1].toString());
		    	    	if (MainWindow.selectedFilter.equals(AstroPixelProcessor.filterOptions[0])) MainWindow.submitImageLoad(file, labels);
		    	    	else if (MainWindow.selectedFilter.equals(AstroPixelProcessor.filterOptions[1])) MainWindow.submitLoadForType(file, labels, frameType);
		    	    	else if (MainWindow.selectedFilter.equals(AstroPixelProcessor.filterOptions[2])) MainWindow.submitLoadForFrame(file, labels, frameType, i);
		    	    	else if (MainWindow.selectedFilter.equals(AstroPixelProcessor.filterOptions[3])) MainWindow.submitFrameLoadWithFlags(file, labels, frameType, i);
		    	    	else if (MainWindow.selectedFilter.equals(AstroPixelProcessor.filterOptions[4])) MainWindow.submitSessionLoad(file, labels, frameType);
		    	    	}
		    	    for (int row = 0; row < MainWindow.frameTable.length; row++)
		    	    	{
		    	    	// Column 2 of each frameTable row holds the frame's File.
		    	    	File f = (File) MainWindow.frameTable[row][2];
		    	    	if (MainWindow.selectedFile != null)
		    	    	    {
		    	    	    if (MainWindow.selectedFile.exists())
		    	    	    	{
		    	    	    	// The first matching row wins; return ends the scan.
		    	    	    	if (f.equals(MainWindow.selectedFile))
		    	    	    	    {
		    	    	    	    MainWindow.fileSelected = true;
		    	    	    	    MainWindow.selectedRow = row;
		    	    	    	    MainWindow.frameList.clearSelection();
		    	    	    	    MainWindow.frameList.setRowSelectionInterval(MainWindow.selectedRow, MainWindow.selectedRow);
		    	    	    	    return;
		    	    	    	    } /* end if(f.)... */

		    	    	    	} /*  end if(selectedFile.exists) */
		    	    	    else
		    	    	    	{
		    	    	    	// A selected file that no longer exists clears the selection. The
		    	    	    	// loop goes on, but with selectedFile null no row can match.
		    	    	    	MainWindow.selectedFile = null;
		    	    	    	MainWindow.selectedRow = -1;
		    	    	    	MainWindow.frameList.clearSelection();
		    	    	    	} /* else */
		    	    	    } /* end if(selectedFile != null)... */
		    	    	else
		    	    	    {
		    	    	    MainWindow.selectedFile = null;
		    	    	    MainWindow.selectedRow = -1;
		    	    	    MainWindow.frameList.clearSelection();
		    	    	    } /* else */
		    	    	} /*  end for loop */

		    	    } /* end if(frameTable.length..) */
		    	else
		    	    {
		    	    MainWindow.selectedFilter = AstroPixelProcessor.filterComboBox.getItemAt(AstroPixelProcessor.filterComboBox.getSelectedIndex());
		    	    } /* else */
		    	} /* end if not null */
		    else
		    	{
		    	MainWindow.selectedFilter = AstroPixelProcessor.filterComboBox.getItemAt(AstroPixelProcessor.filterComboBox.getSelectedIndex());
		    	} /* else */
		    } /* actionPerformed */

	} /* FileSelectionListener */
