/*
 * Prepares the LibRaw camera-raw native libraries for the running platform and records the outcome
 * in AstroPixelProcessor's shared libRawLoaded flag and libRawLog text. It picks a branch from the
 * OS name and, on macOS, from the CPU architecture. NativeLibraryLoader copies each bundled file
 * out of its platform resource folder, and only when every copy succeeded is it asked to load them
 * in the same order. Windows handles the converter alone, while the other platforms copy and load
 * libraw, libiconv and then the converter. StartupWorker calls
 * NativeLibraryLoader.createTempDirectory before this method runs.
 */
package com.dalrivio.applicationStartup;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

public class LibRawLoader
{
	
	//***********************************************************************************************
	// LibRaw Data
	//***********************************************************************************************
	private final static String libRawNativesWindowsAMD64FolderName = "libRawNatives/windows-amd64";
	private final static String libRawConverterWindows = "libRawConverter.dll";
	private final static String libRawNativesLinuxAMD64FolderName = "libRawNatives/linux-amd64";
	private final static String libRawConverterLinux = "libRawConverter.so";
	private final static String libRawLinux = "libraw.so";
	private final static String libIConvLinux = "libiconv.so";
	private final static String libRawNativesMacOSx86_64FolderName = "libRawNatives/macos-x86_64";
	private final static String libRawConverterMacOSx86_64 = "x86_libRawConverter.jnilib";
	private final static String libRawMacOSx86_64 = "x86_libraw.dylib";
	private final static String libIConvMacOSx86_64 = "x86_libiconv.dylib";
	private final static String libRawNativesMacOSAarch64FolderName = "libRawNatives/macos-aarch64";
	private final static String libRawConverterMacOSAarch64 = "arm_libRawConverter.jnilib";
	private final static String libRawMacOSAarch64 = "arm_libraw.dylib";
	private final static String libIConvMacOSAarch64 = "arm_libiconv.dylib";
	
	/**
	 * The only result is the libRawLoaded flag, which ends true only when every file for the
	 * detected platform was both copied and loaded; the method itself returns nothing.
	 */
	public static void loadLibRaw()
	{
		// Plain assignment rather than append, so each call starts the LibRaw log afresh before
		// the lines added below.
		AstroPixelProcessor.libRawLog = "Camera RAW / LibRaw Snapshot 202502 : loading library Camera RAW / LibRaw Snapshot 202502" + System.lineSeparator();
		AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "Camera RAW / LibRaw Snapshot 202502 : for raw conversion of camera RAW files (Canon, Nikon, Sony, etc...)" + System.lineSeparator();
		// Cleared up front so an operating system matched by none of the branches ends with false
		// and gets the failure line at the end.
		AstroPixelProcessor.libRawLoaded = false;
		// The substrings are tested in this order and the first match wins, so Windows is checked
		// before Linux and macOS.
		if(AstroPixelProcessor.osName.contains("win"))
		{
			if(NativeLibraryLoader.copyNativeLibrary(libRawConverterWindows,
					 												 new StringBuilder().append(libRawNativesWindowsAMD64FolderName).append("/").append(libRawConverterWindows).toString()))
			{
				if(NativeLibraryLoader.loadNativeLibrary(libRawConverterWindows))
				{
					AstroPixelProcessor.libRawLoaded = true;
				}
				else
				{
					AstroPixelProcessor.libRawLoaded = false;
				}
			}
			else
			{
				AstroPixelProcessor.libRawLoaded = false;
			}
		}
		else if(AstroPixelProcessor.osName.contains("lin"))
		{
			// && stops at the first failed copy, so later files are not copied at all; the
			// converter is copied last.
			boolean successfullyCopiedToTempDir = 	  NativeLibraryLoader.copyNativeLibrary(libRawLinux,
																   new StringBuilder().append(libRawNativesLinuxAMD64FolderName).append("/").append(libRawLinux).toString())
														   && NativeLibraryLoader.copyNativeLibrary(libIConvLinux,
																   new StringBuilder().append(libRawNativesLinuxAMD64FolderName).append("/").append(libIConvLinux).toString())
														   && NativeLibraryLoader.copyNativeLibrary(libRawConverterLinux,
																   new StringBuilder().append(libRawNativesLinuxAMD64FolderName).append("/").append(libRawConverterLinux).toString());
			
			if(successfullyCopiedToTempDir)
			{
				// || short-circuits, so loading stops at the first library that fails and the rest
				// stay unloaded; the converter is loaded only after libraw and libiconv succeeded.
				if(!NativeLibraryLoader.loadNativeLibrary(libRawLinux)
					|| !NativeLibraryLoader.loadNativeLibrary(libIConvLinux)
					|| !NativeLibraryLoader.loadNativeLibrary(libRawConverterLinux))
				{
					AstroPixelProcessor.libRawLoaded = false;
				}
				else
				{
					AstroPixelProcessor.libRawLoaded = true;
				}
			}
			else
			{
				AstroPixelProcessor.libRawLoaded = false;
			}
		}
		else if(AstroPixelProcessor.osName.contains("mac") || AstroPixelProcessor.osName.contains("osx"))
		{
			AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "Camera RAW / LibRaw Snapshot 202502 : hardware architecture " + AstroPixelProcessor.osArchitecture + System.lineSeparator();
			// Case-insensitive exact match on aarch64; any other architecture string, not only
			// x86_64, falls through to the x86 files.
			if(AstroPixelProcessor.osArchitecture.toLowerCase().equals("aarch64"))
			{
				boolean successfullyCopiedToTempDir = 	  NativeLibraryLoader.copyNativeLibrary(libRawMacOSAarch64,
						   															   new StringBuilder().append(libRawNativesMacOSAarch64FolderName).append("/").append(libRawMacOSAarch64).toString())
														   && NativeLibraryLoader.copyNativeLibrary(libIConvMacOSAarch64,
																   new StringBuilder().append(libRawNativesMacOSAarch64FolderName).append("/").append(libIConvMacOSAarch64).toString())
														   && NativeLibraryLoader.copyNativeLibrary(libRawConverterMacOSAarch64,
																   new StringBuilder().append(libRawNativesMacOSAarch64FolderName).append("/").append(libRawConverterMacOSAarch64).toString());
				
				if(successfullyCopiedToTempDir)
				{
					if(!NativeLibraryLoader.loadNativeLibrary(libRawMacOSAarch64)
						|| !NativeLibraryLoader.loadNativeLibrary(libIConvMacOSAarch64)
						|| !NativeLibraryLoader.loadNativeLibrary(libRawConverterMacOSAarch64))
					{
						AstroPixelProcessor.libRawLoaded = false;
					}
					else
					{
						AstroPixelProcessor.libRawLoaded = true;
					}
				}
				else
				{
					AstroPixelProcessor.libRawLoaded = false;
				}
			}
			else
			{
				boolean successfullyCopiedToTempDir = 	  NativeLibraryLoader.copyNativeLibrary(libRawMacOSx86_64,
																   new StringBuilder().append(libRawNativesMacOSx86_64FolderName).append("/").append(libRawMacOSx86_64).toString())
														   && NativeLibraryLoader.copyNativeLibrary(libIConvMacOSx86_64,
																   new StringBuilder().append(libRawNativesMacOSx86_64FolderName).append("/").append(libIConvMacOSx86_64).toString())
														   && NativeLibraryLoader.copyNativeLibrary(libRawConverterMacOSx86_64,
																   new StringBuilder().append(libRawNativesMacOSx86_64FolderName).append("/").append(libRawConverterMacOSx86_64).toString());
				
				if(successfullyCopiedToTempDir)
				{
					if(!NativeLibraryLoader.loadNativeLibrary(libRawMacOSx86_64)
						|| !NativeLibraryLoader.loadNativeLibrary(libIConvMacOSx86_64)
						|| !NativeLibraryLoader.loadNativeLibrary(libRawConverterMacOSx86_64))
					{
						AstroPixelProcessor.libRawLoaded = false;
					}
					else
					{
						AstroPixelProcessor.libRawLoaded = true;
					}
				}
				else
				{
					AstroPixelProcessor.libRawLoaded = false;
				}
			}
		}
		
		// Reached on every path, including an operating system that matched no branch.
		if(!AstroPixelProcessor.libRawLoaded)
		{
			AstroPixelProcessor.libRawLog = AstroPixelProcessor.libRawLog + "Camera RAW / LibRaw Snapshot 202502 loading failed... " + System.lineSeparator();
		}
	}
	
}
