/*
 * Starts the RGB combine when a "combineRGB" action arrives, by preparing the main window and
 * executing a new CombineRgbWorker2. begin, finish and cancel forward to the current
 * ChannelController.
 */
package com.dalrivio.combineRGB;

import com.dalrivio.deepSky.MainWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class CombineRgbActionListener implements ActionListener
	{
	/**
	 * CombineRgbWorker2.computeCombine sets this and resets it to null when it finishes. While it
	 * is null, begin, finish and cancel throw NullPointerException.
	 */
	public ChannelController workState;

	@Override
	public void actionPerformed(ActionEvent event)
		{
		if ("combineRGB".equals(event.getActionCommand()))
			{
			MainWindow.prepareTask();
			MainWindow.prepareView();
			new CombineRgbWorker2(this).execute();
			}
		}

	public void begin()
		{
		workState.begin();
		}

	public void finish()
		{
		workState.finish();
		}

	public void cancel()
		{
		workState.cancel();
		}
	}
