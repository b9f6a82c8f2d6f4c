/*
 * Wraps the macOS NSProcessInfo activity API through the Objective-C bridge client. beginActivity
 * returns the activity proxy that the caller must keep and later hand to endActivity. Both methods
 * write a console line before messaging the shared process info object.
 */
package com.dalrivio.tools;

import ca.weblite.objc.Client;
import ca.weblite.objc.Proxy;

import com.dalrivio.astropixelprocessor.ConsolePanel;

public class AppNapPreventer {

	/**
	 * Activity option passed to NSProcessInfo when beginning an activity.
	 */
	private static final long NSActivityUserInitiated = 0x00FFFFFFL;
	
	public static Proxy beginActivity(String reason) {
		ConsolePanel.writeLine("macOS ENERGY MANAGEMENT: APP will prevent macOS from sleeping while data processing and will not go in App Nap...");
		
		return Client.getInstance()
				.sendProxy("NSProcessInfo", "processInfo")
				.sendProxy("beginActivityWithOptions:reason:", new Object[] { NSActivityUserInitiated, reason });
	}
	
	public static void endActivity(Proxy activity) {
		// A null token is ignored, so endActivity is harmless when no activity was begun.
		if (activity != null) {
			ConsolePanel.writeLine("macOS ENERGY MANAGEMENT: data processing has finished, APP may nap now and macOS may sleep now...");
			
			Client.getInstance()
					.sendProxy("NSProcessInfo", "processInfo")
					.send("endActivity:", new Object[] { activity });
		}
	}
	
}
