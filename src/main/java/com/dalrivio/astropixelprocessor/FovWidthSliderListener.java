/*
 * Reacts to the field-of-view width slider. Every change event stores the slider value in
 * MainWindow.fovWidthLimit and refreshes the label. Once the value settles, it either resyncs the
 * selected match or, when both registration images exist, starts a FieldOfViewWorker at the
 * currently chosen registered scale.
 */
package com.dalrivio.astropixelprocessor;

import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.registration.FieldOfViewWorker;
import com.dalrivio.registration.MatchSelectionSync;

import java.util.Objects;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class FovWidthSliderListener implements ChangeListener
{
	FovWidthSliderListener(AstroPixelProcessor controller)
	{
		Objects.requireNonNull(controller);
	}

	@Override
	public void stateChanged(ChangeEvent e) 
    {
		JSlider THE_FOV_WIDTH_SLIDER = (JSlider)e.getSource();
  		
  		if(!THE_FOV_WIDTH_SLIDER.getValueIsAdjusting() | THE_FOV_WIDTH_SLIDER.getValueIsAdjusting())//fires from main algorithm or from slider
      	{
  			MainWindow.fovWidthLimit = THE_FOV_WIDTH_SLIDER.getValue();//update statics

  			// The label text reads the slider directly rather than the stored limit, and both hold
  			// the same value at this point.
  			AstroPixelProcessor.fovWidthLabel.setText("FOV width limit:  "+AstroPixelProcessor.numberFormat.format(AstroPixelProcessor.fovWidthSlider.getValue()) + " %");
      	}  
  		
      	if(!THE_FOV_WIDTH_SLIDER.getValueIsAdjusting())//fires from slider
      	{
      		if(AstroPixelProcessor.selectedMatchCheckBox.isSelected())//we are in selectedMatch mode
      		{
      			AstroPixelProcessor.startMatchScores = false;//guard against starting matchScores
      			
      			MatchSelectionSync.syncSelectedMatch();
      		}
      		else if((MainWindow.registrationReference != null) && (MainWindow.registrationTarget != null))
      			new FieldOfViewWorker(MainWindow.registrationTarget,AstroPixelProcessor.registeredScaleComboBox.getItemAt(AstroPixelProcessor.registeredScaleComboBox.getSelectedIndex())).execute();
		}        
    }

}
