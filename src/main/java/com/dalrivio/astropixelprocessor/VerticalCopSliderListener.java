/*
 * Reacts to the vertical COP slider. Every change event stores the value in MainWindow.copVertical
 * and rewrites the label in degrees. Once the value settles, it either resyncs the selected match
 * or, when both registration images exist, starts a FieldOfViewWorker at the chosen registered
 * scale.
 */
package com.dalrivio.astropixelprocessor;

import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.registration.FieldOfViewWorker;
import com.dalrivio.registration.MatchSelectionSync;

import java.util.Objects;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class VerticalCopSliderListener implements ChangeListener
{
	VerticalCopSliderListener(AstroPixelProcessor controller)
	{
		Objects.requireNonNull(controller);
	}

	@Override
	public void stateChanged(ChangeEvent e) 
    {
		JSlider THE_COP_SLIDER = (JSlider)e.getSource();
  		
  		if(!THE_COP_SLIDER.getValueIsAdjusting() | THE_COP_SLIDER.getValueIsAdjusting())//fires from main algorithm or from slider
      	{
  			MainWindow.copVertical = THE_COP_SLIDER.getValue();//update statics

          	// Positive values get two spaces after the colon, while zero and negative values get
          	// one.
          	if(MainWindow.copVertical > 0)
          		AstroPixelProcessor.copVerticalLabel.setText("move COP vertical:  "+AstroPixelProcessor.numberFormat.format(MainWindow.copVertical)+" degrees");
          	else
          		AstroPixelProcessor.copVerticalLabel.setText("move COP vertical: "+AstroPixelProcessor.numberFormat.format(MainWindow.copVertical)+" degrees");
      	} 
  		
      	if(!THE_COP_SLIDER.getValueIsAdjusting())//fires from slider
      	{
      		// Selected-match mode takes priority: startMatchScores is cleared before syncing, and
      		// no field-of-view worker is started in that case.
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
