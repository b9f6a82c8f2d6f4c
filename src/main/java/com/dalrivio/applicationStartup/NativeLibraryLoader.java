/*
 * Checks, per operating system, whether every JOGL native library needed for OpenGL is available.
 * It records the outcome in two shared statics: the openGlLibsAvailable flag and the nativeLoadLog
 * text. The OS is picked by substrings of osName, tested in the order win, lin, then mac or osx,
 * and only the first match runs. Each branch calls ResourceChecker.copyNativeLibrary for its own
 * list of file names, each paired with the same name under a per-platform resource folder, and
 * succeeds only if every call returns true. The startup worker later prints the log text to the
 * console.
 */
package com.dalrivio.applicationStartup;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

/**
 * 
 * This class checks that the native libraries required for 
 * use of OpenGL within the application are available.
 *
 */
public class NativeLibraryLoader {
	/** JOGL for Windows Natives */
	private static final String joglNativesWindowsAMD64FolderName = "joglNatives/windows-amd64";
	/**
	 * Six Windows libraries; each is passed both as a bare name and as folder + "/" + name.
	 */
	private static final String gluegenRTWindows = "gluegen_rt.dll";
	private static final String jogl_desktopWindows = "jogl_desktop.dll";
	private static final String jogl_mobileWindows = "jogl_mobile.dll";
	private static final String nativewindow_awtWindows = "nativewindow_awt.dll";
	private static final String nativewindow_win32Windows = "nativewindow_win32.dll";
	private static final String newt_headWindows = "newt_head.dll";

	/** JOGL for Linux Natives */
	private static final String joglNativesLinuxAMD64FolderName = "joglNatives/linux-amd64";
	/**
	 * Eight Linux libraries, all of which must succeed for OpenGL to be flagged available.
	 */
	private static final String libgluegen_rtLinux = "libgluegen_rt.so";
	private static final String libjogl_desktopLinux = "libjogl_desktop.so";
	private static final String libjogl_mobileLinux = "libjogl_mobile.so";
	private static final String libnativewindow_awtLinux = "libnativewindow_awt.so";
	private static final String libnativewindow_drmLinux = "libnativewindow_drm.so";
	private static final String libnativewindow_x11Linux = "libnativewindow_x11.so";
	private static final String libnewt_drmLinux = "libnewt_drm.so";
	private static final String libnewt_headLinux = "libnewt_head.so";
	
	/**
	 * Six macOS libraries with .dylib names, all under this one folder.
	 */
	private static final String joglNativesMacOSXUniversalFolderName = "joglNatives/macosx-universal";
	private static final String libgluegen_rtMacOSX = "libgluegen_rt.dylib";
	private static final String libjogl_desktopMacOSX = "libjogl_desktop.dylib";
	private static final String libjogl_mobileMacOSX = "libjogl_mobile.dylib";
	private static final String libnativewindow_awtMacOSX = "libnativewindow_awt.dylib";
	private static final String libnativewindow_macosxMacOSX = "libnativewindow_macosx.dylib";
	private static final String libnewt_headMacOSX = "libnewt_head.dylib";
	
	/**
	 * Checks that the JOGL natives for the current operating system
	 * are available and records the result in the native load log.
	 */
	public static void loadOpenGLLibraries() {

		// This is an assignment, not an append, so each call replaces any earlier log text before
		// the two header lines are written.
		AstroPixelProcessor.nativeLoadLog = 
				"OpenGL / JOGL 2.6.0 release : loading library OpenGL / JOGL 2.6.0 release" //$NON-NLS-1$
				+ System.lineSeparator();

		AstroPixelProcessor.nativeLoadLog = AstroPixelProcessor.nativeLoadLog + 
				"OpenGL / JOGL 2.6.0 release : for OpenGL support, providing gpu accelerated image viewing" //$NON-NLS-1$
				+ System.lineSeparator();
				
		/** check OpenGL / JOGL natives */
		AstroPixelProcessor.openGlLibsAvailable = false;
		/** check Windows */
		if (AstroPixelProcessor.osName.contains("win")) {
			
			// && short-circuits: after the first false no later library is tried, and the result
			// is true only if all six calls return true.
			boolean nativesAvailable = (ResourceChecker.copyNativeLibrary(gluegenRTWindows, joglNativesWindowsAMD64FolderName + "/" + gluegenRTWindows) &&
					ResourceChecker.copyNativeLibrary(jogl_desktopWindows, joglNativesWindowsAMD64FolderName + "/" + jogl_desktopWindows) &&
					ResourceChecker.copyNativeLibrary(jogl_mobileWindows, joglNativesWindowsAMD64FolderName + "/" + jogl_mobileWindows) &&
					ResourceChecker.copyNativeLibrary(nativewindow_awtWindows, joglNativesWindowsAMD64FolderName + "/" + nativewindow_awtWindows) &&
					ResourceChecker.copyNativeLibrary(nativewindow_win32Windows, joglNativesWindowsAMD64FolderName + "/" + nativewindow_win32Windows) &&
					ResourceChecker.copyNativeLibrary(newt_headWindows, joglNativesWindowsAMD64FolderName + "/" + newt_headWindows));					
			
			// The flag simply mirrors nativesAvailable.
			if (nativesAvailable) {
				AstroPixelProcessor.openGlLibsAvailable = true;
			} else {
				AstroPixelProcessor.openGlLibsAvailable = false;
			}

		} else if (AstroPixelProcessor.osName.contains("lin")) {
			
			// Eight calls, under the same short-circuit rule: the first failure stops the chain.
			boolean nativesAvailable = (ResourceChecker.copyNativeLibrary(libgluegen_rtLinux, joglNativesLinuxAMD64FolderName + "/" + libgluegen_rtLinux) &&
					ResourceChecker.copyNativeLibrary(libjogl_desktopLinux, joglNativesLinuxAMD64FolderName + "/" + libjogl_desktopLinux) &&
					ResourceChecker.copyNativeLibrary(libjogl_mobileLinux, joglNativesLinuxAMD64FolderName + "/" + libjogl_mobileLinux) &&
					ResourceChecker.copyNativeLibrary(libnativewindow_awtLinux, joglNativesLinuxAMD64FolderName + "/" + libnativewindow_awtLinux) &&
					ResourceChecker.copyNativeLibrary(libnativewindow_drmLinux, joglNativesLinuxAMD64FolderName + "/" + libnativewindow_drmLinux) &&
					ResourceChecker.copyNativeLibrary(libnativewindow_x11Linux, joglNativesLinuxAMD64FolderName + "/" + libnativewindow_x11Linux) &&
					ResourceChecker.copyNativeLibrary(libnewt_drmLinux, joglNativesLinuxAMD64FolderName + "/" + libnewt_drmLinux) &&
					ResourceChecker.copyNativeLibrary(libnewt_headLinux, joglNativesLinuxAMD64FolderName + "/" + libnewt_headLinux));
			
			if (nativesAvailable) {
				AstroPixelProcessor.openGlLibsAvailable = true;
			} else {
				AstroPixelProcessor.openGlLibsAvailable = false;
			}
			
		} else if (AstroPixelProcessor.osName.contains("mac") || 
				AstroPixelProcessor.osName.contains("osx")) {
			
			// Six calls; one false result leaves the flag false.
			boolean nativesAvailable = (ResourceChecker.copyNativeLibrary(libgluegen_rtMacOSX, joglNativesMacOSXUniversalFolderName + "/" + libgluegen_rtMacOSX) &&
					ResourceChecker.copyNativeLibrary(libjogl_desktopMacOSX, joglNativesMacOSXUniversalFolderName + "/" + libjogl_desktopMacOSX) &&
					ResourceChecker.copyNativeLibrary(libjogl_mobileMacOSX, joglNativesMacOSXUniversalFolderName + "/" + libjogl_mobileMacOSX) &&
					ResourceChecker.copyNativeLibrary(libnativewindow_awtMacOSX, joglNativesMacOSXUniversalFolderName + "/" + libnativewindow_awtMacOSX) &&
					ResourceChecker.copyNativeLibrary(libnativewindow_macosxMacOSX, joglNativesMacOSXUniversalFolderName + "/" + libnativewindow_macosxMacOSX) &&
					ResourceChecker.copyNativeLibrary(libnewt_headMacOSX, joglNativesMacOSXUniversalFolderName + "/" + libnewt_headMacOSX));
			
			if (nativesAvailable) {
				AstroPixelProcessor.openGlLibsAvailable = true;
			} else {
				AstroPixelProcessor.openGlLibsAvailable = false;
			}
			
		} 

		// This also covers an osName that matches no branch. There the flag keeps the false value
		// set before the checks, so the failure line is appended as well.
		if (AstroPixelProcessor.openGlLibsAvailable != true) {
			AstroPixelProcessor.nativeLoadLog = AstroPixelProcessor.nativeLoadLog +
					"OpenGL / JOGL 2.6.0 release loading failed... " //$NON-NLS-1$
        			+ System.lineSeparator();
		}
	}
	
	
}
