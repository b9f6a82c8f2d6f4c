/*
 * Copies the frame counters held in MainWindow's static fields into their labels as decimal text,
 * one label per counter. It then sets statsReady. As it touches Swing components, it belongs on
 * the event dispatch thread.
 */
package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class StatisticsLabelUpdater implements Runnable
	{
	
	StatisticsLabelUpdater()
		{
		}
	
	@Override
	public void run()
		{
		AstroPixelProcessor.totalFramesLabel.setText(Integer.toString(MainWindow.totalFrames));
		AstroPixelProcessor.lightFramesLabel.setText(Integer.toString(MainWindow.lightFrames));
		AstroPixelProcessor.biasFramesLabel.setText(Integer.toString(MainWindow.biasFrames));
		AstroPixelProcessor.flatFramesLabel.setText(Integer.toString(MainWindow.flatFrames));
		AstroPixelProcessor.darkFramesLabel.setText(Integer.toString(MainWindow.darkFrames));
		AstroPixelProcessor.sessionCountLabel.setText(Integer.toString(MainWindow.sessionCount));
		AstroPixelProcessor.channelCountLabel.setText(Integer.toString(MainWindow.channelCount));
		AstroPixelProcessor.acceptedLabel.setText(Integer.toString(MainWindow.acceptedFrames));
		AstroPixelProcessor.rejectedLabel.setText(Integer.toString(MainWindow.rejectedFrames));
		AstroPixelProcessor.selectedLabel.setText(Integer.toString(MainWindow.selectedFrames));
		AstroPixelProcessor.frameRowsLabel.setText(Integer.toString(MainWindow.frameRows));
		// Set only after all eleven labels have been written in this run.
		MainWindow.statsReady = true;
		
		} /* run */
	} /* StatisticsLabelUpdater implements Runnable */
