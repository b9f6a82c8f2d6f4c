/*
 * Plays a WAV resource from the classpath on a SwingWorker background thread. The constructor
 * turns a display name into a resource file name, and doInBackground hands off to playClip.
 * playClip opens a Clip and polls until the clip closes after stopping, or stops it early when the
 * worker is cancelled. Failures become one console line each rather than thrown exceptions.
 */
package com.dalrivio.tools;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.SwingWorker;

public class SoundPlayer extends SwingWorker {
  private String fileName;

  /**
   * Strips all whitespace, lowercases and appends .wav; for example "Task Done" becomes
   * "taskdone.wav".
   */
  private String toFileName(String name) {
    String noWhiteSpace = name;
    noWhiteSpace = noWhiteSpace.replaceAll("\\s", "");
    return  noWhiteSpace.toLowerCase() + ".wav";
  }

  public SoundPlayer(String name) {
    this.fileName = toFileName(name);
  }
  
  protected Void playClip() {
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

		// If the resource is missing, getResourceAsStream yields no stream. The failure then
		// surfaces while reading and lands in one of the catch blocks below.
		try (InputStream in = classLoader.getResourceAsStream(fileName);
		    InputStream bis = new BufferedInputStream(in);
		    AudioInputStream ais = AudioSystem.getAudioInputStream(bis)) {
		   // the line listener closes the clip once playback stops
		   Clip clip = AudioSystem.getClip();
		   clip.addLineListener(event -> {
		               if (LineEvent.Type.STOP.equals(event.getType())) {
		                   clip.close();
		               }
		           });
		   clip.open(ais);
		   clip.start();
		   // The listener closes the clip on STOP, so this loop waits for playback to end and
		   // checks for cancellation every 50 ms.
		   while (clip.isOpen()) {
			   try {
				   Thread.sleep(50);
			   }
			   catch (InterruptedException e) {
				   // keep polling until the clip closes or the task is cancelled
			   }
			   // Cancelling the worker stops and closes the clip at once and returns early.
			   if (isCancelled()) {
				   clip.stop();
				   clip.close();
				   return null;
			   }
		   }
		   clip.close();
		} catch ( UnsupportedAudioFileException e) {
	      // Each error line names the sound by AstroPixelProcessor.soundName, not by this worker's
	      // file name.
	      ConsolePanel.writeLine("WAV SOUND PLAYER: can't play sound " + AstroPixelProcessor.soundName + " : UnsupportedAudioFileException ");
		} 
		catch (IOException e) {
	      ConsolePanel.writeLine("WAV SOUND PLAYER: can't play sound " + AstroPixelProcessor.soundName + " : IOException ");
		}
		catch (LineUnavailableException e) {
	      ConsolePanel.writeLine("WAV SOUND PLAYER: can't play sound " + AstroPixelProcessor.soundName + " : LineUnavailableException ");
		  e.printStackTrace();
		} catch (IllegalArgumentException e) {
	      ConsolePanel.writeLine("WAV SOUND PLAYER: can't play sound " + AstroPixelProcessor.soundName + " : IllegalArgumentException, probably due to no sound hardware installed?");
		} catch (SecurityException se) {
	      ConsolePanel.writeLine("WAV SOUND PLAYER: can't play sound " + AstroPixelProcessor.soundName + " : SecurityException ");
		} catch (Exception e) {
		  ConsolePanel.writeLine("WAV SOUND PLAYER: can't play sound " + AstroPixelProcessor.soundName + " : Exception " + e);
		}
		return null;
	}

/**
 * Runs playClip on the worker thread; the result is null on every return path.
 */
@Override
protected Object doInBackground() {
	return playClip();
}
	

  
}
