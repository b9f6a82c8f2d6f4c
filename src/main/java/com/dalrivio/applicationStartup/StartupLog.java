/*
 * Accumulates a timestamped text log of start-up steps and, at the end, the elapsed start-up time.
 * Each appendLog call refreshes a shared HH:MM:SS timestamp and adds one line prefixed with it,
 * and the clock starts when a StartupLog is constructed. Appending, timing and reading are
 * synchronized on the instance.
 */
package com.dalrivio.applicationStartup;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.time.LocalDateTime;

public class StartupLog
{
	//***********************************************************************************************
	//
	// Data members
	//
	//***********************************************************************************************
	private String log;
	
	/**
	 * Shared by all instances: updateTimestamp writes it and appendLog reads it straight after.
	 */
	private static String timestamp;
	/**
	 * Reset by every constructor call, so logStartupTime measures from the most recently created
	 * StartupLog.
	 */
	private static long startTime;
	
	
	
	//***********************************************************************************************
	//
	// Constructor
	//
	//***********************************************************************************************
	public StartupLog()
	{
		StartupLog.startTime = System.currentTimeMillis();
		this.log = "";
	}
	
	
	
	//***********************************************************************************************
	//
	// Logging methods
	//
	//***********************************************************************************************
	public void clearLog()
	{
		// After clearing, getLog returns null until the next append, which restarts the log from
		// an empty string.
		this.log = null;
	}
	
	public synchronized void appendLog(String message)
	{
		updateTimestamp();
		// Produces lines such as "startup at: 09:05:03 - loaded LibRaw libs".
		String logFinal = "startup at: " + StartupLog.timestamp + message + System.lineSeparator();
		this.log = (this.log == null ? "" : this.log) + logFinal;
	}
	
	public synchronized void logStartupTime()
	{
		long endTime = System.currentTimeMillis();
		
		LocalDateTime now = LocalDateTime.now();
		int hour = now.getHour();
		int minute = now.getMinute();
		int second = now.getSecond();
		
		// Built without the trailing dash so the message below ends in a bare time; appendLog then
		// overwrites it with the dashed form for its own prefix.
		StartupLog.timestamp = 	  AstroPixelProcessor.twoDigitFormat.format(hour)
								+ ":" + AstroPixelProcessor.twoDigitFormat.format(minute)
								+ ":" + AstroPixelProcessor.twoDigitFormat.format(second);
		
		// Elapsed milliseconds divided by 1000.0F; e.g. 2500 ms gives 2.5 before formatting.
		appendLog("application started in " + AstroPixelProcessor.secondsFormat.format((endTime - StartupLog.startTime)/1000.0F) + " seconds" + System.lineSeparator() + "Startup log created at moment " + StartupLog.timestamp);
	}
	
	public synchronized String getLog()
	{
		return(this.log);
	}
	
	private static void updateTimestamp()
	{
		LocalDateTime now = LocalDateTime.now();
		int hour = now.getHour();
		int minute = now.getMinute();
		int second = now.getSecond();
		
		StartupLog.timestamp = 	  AstroPixelProcessor.twoDigitFormat.format(hour)
								+ ":" + AstroPixelProcessor.twoDigitFormat.format(minute)
								+ ":" + AstroPixelProcessor.twoDigitFormat.format(second)
								+ " - ";
	}
}
