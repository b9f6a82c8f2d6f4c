package com.dalrivio.astropixelprocessor;

import com.dalrivio.demosaic.DemosaicWorker;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.astropixelprocessor.RestartPrompts;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

/**
 * Applies a new CFA pattern choice. Once images are loaded and analysis results exist, the change
 * needs a confirmed restart.
 */
class DemosaicSelectionListener2 implements ActionListener
{
	DemosaicSelectionListener2(AstroPixelProcessor controller)
	{
		Objects.requireNonNull(controller);
	}
	@Override
	public void actionPerformed(ActionEvent e)
	{				
		if(!Objects.equals(AstroPixelProcessor.cfaPatternComboBox.getItemAt(AstroPixelProcessor.cfaPatternComboBox.getSelectedIndex()), MainWindow.cfaPatternName))
    	{
    		// With no images loaded, nothing depends on the pattern yet, so it is taken without a
    		// prompt.
    		if(MainWindow.frameTable == null)
			{
    			MainWindow.cfaPatternName = AstroPixelProcessor.cfaPatternComboBox.getItemAt(AstroPixelProcessor.cfaPatternComboBox.getSelectedIndex());//standard assignment
    		}
			else if(RestartPrompts.hasNonDefaultEntry())//if a non-default entry exists prompt for restart, otherwise no restart needed
			{
				// A return of 0 takes the restart path. Any other answer reverts the combo.
				if(RestartPrompts.confirmSubPixelChange(RestartPrompts.demosaicPatternName) == 0)//restart?
				{
					MainWindow.cfaPatternName = AstroPixelProcessor.cfaPatternComboBox.getItemAt(AstroPixelProcessor.cfaPatternComboBox.getSelectedIndex());//standard assignment
			       	RestartPrompts.resetAllAnalysisResults();
			       	// Returns early because the pattern name is already set and the results are
			       	// reset.
			       	return;
				}
				else//cancel = revert the CFA combo and don't adjust anything else
				{
					// Finds the position of the current pattern name in the supported list so that
					// the combo can be pointed back at it.
					int cfaPatternProxyIndex = -1;
					for(int i = 0; i < DemosaicWorker.cfaPatternsWithSupported.length; i++)
					{
						if(MainWindow.cfaPatternName.equals(DemosaicWorker.cfaPatternsWithSupported[i]))
						{
							cfaPatternProxyIndex = i;
							break;
						}
					}
					
					AstroPixelProcessor.cfaPatternComboBox.setSelectedIndex(cfaPatternProxyIndex);//back the CFA combo up to the user's most recently selected acceptable setting
	    			MainWindow.cfaPatternName = AstroPixelProcessor.cfaPatternComboBox.getItemAt(AstroPixelProcessor.cfaPatternComboBox.getSelectedIndex());//since the combo now reflects the acceptable setting again, set the pattern name
					return;//exit action listener without resetting anything
				}
       		}
		} 		       	

    	//in all remaining cases, set MainWindow to the combo's CFA pattern name
       	MainWindow.cfaPatternName = AstroPixelProcessor.cfaPatternComboBox.getItemAt(AstroPixelProcessor.cfaPatternComboBox.getSelectedIndex());
	}
}
