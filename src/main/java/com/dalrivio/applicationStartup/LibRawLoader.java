/*
 * Picks the LibRaw native library set that matches the host operating system and processor, copies
 * each file with ResourceChecker, and then loads it. The result goes into
 * AstroPixelProcessor.libRawLoaded, and progress and failure lines go into
 * AstroPixelProcessor.logText. Windows uses one library. Linux and both macOS sets use three
 * files, each copied and loaded in the same order. Callers read libRawLoaded after the call, and
 * it is false unless one platform branch loads every file of its set.
 */
package com.dalrivio.applicationStartup;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

public class LibRawLoader {
    
    /**
     * Each folder name is joined with "/" and a file name to form the source path, the second
     * argument of copyNativeLibrary. The bare file name is the first argument and is also the name
     * passed to loadNativeLibrary.
     */
    private static final String libRawNativesWindowsAMD64FolderName = "libRawNatives/windows-amd64";
    private static final String libRawConverterWindows = "libRawConverter.dll";
    
    private static final String libRawNativesLinuxAMD64FolderName = "libRawNatives/linux-amd64";
    private static final String libRawConverterLinux = "libRawConverter.so";
    private static final String libRawLinux = "libraw.so";
    private static final String libIConvLinux = "libiconv.so";
    
    private static final String libRawNativesMacOSx86_64FolderName = "libRawNatives/macos-x86_64";
    private static final String libRawConverterMacOSx86_64 = "x86_libRawConverter.jnilib";
    private static final String libRawMacOSx86_64 = "x86_libraw.dylib";
    private static final String libIConvMacOSx86_64 = "x86_libiconv.dylib";
    
    private static final String libRawNativesMacOSAarch64FolderName = "libRawNatives/macos-aarch64";
    private static final String libRawConverterMacOSAarch64 = "arm_libRawConverter.jnilib";
    private static final String libRawMacOSAarch64 = "arm_libraw.dylib";
    private static final String libIConvMacOSAarch64 = "arm_libiconv.dylib";
    
    /**
     * Every file of a set is checked with ResourceChecker.copyNativeLibrary before any of them is
     * loaded, so a set with a file not available loads nothing.
     */
    public static void loadLibRaw() { // those are all dynamic libs (dll, so, dylib) needed by LibRaw natives
        
        // Plain assignment replaces whatever logText held before, so the LibRaw lines start a
        // fresh log, and every later line appends with +=.
        AstroPixelProcessor.logText = "Camera RAW / LibRaw 0.22.1" + " : " + "loading library" + " Camera RAW / LibRaw 0.22.1" + System.lineSeparator();
        AstroPixelProcessor.logText += "Camera RAW / LibRaw 0.22.1" + " : " + "for raw conversion of camera RAW files (Canon, Nikon, Sony, etc...)" + System.lineSeparator();
        
        // Cleared first so that an operating system name containing none of "win", "lin", "mac" or
        // "osx" leaves the flag false and still reaches the failure message.
        AstroPixelProcessor.libRawLoaded = false;
        
        // Branches are tested in the order win, lin, then mac/osx, so the first substring that
        // matches decides which set is used.
        if (AstroPixelProcessor.osName.contains("win")) {
            
            // Windows needs only the converter library, and a failed copy skips loading entirely.
            if (ResourceChecker.copyNativeLibrary(libRawConverterWindows, libRawNativesWindowsAMD64FolderName + "/" + libRawConverterWindows)) {
                
                if (ResourceChecker.loadNativeLibrary(libRawConverterWindows)) {
                    
                    AstroPixelProcessor.libRawLoaded = true;
                    
                } else {
                    
                    AstroPixelProcessor.libRawLoaded = false;
                    
                }
                
            } else {
                
                AstroPixelProcessor.libRawLoaded = false;
                
            }
            
        } else if (AstroPixelProcessor.osName.contains("lin")) {
            
            boolean resourcesAvailable = false;
            
            // The && chain short-circuits: if libraw.so fails to copy, the iconv and converter
            // copies are never attempted.
            if ( ResourceChecker.copyNativeLibrary(libRawLinux, libRawNativesLinuxAMD64FolderName + "/" + libRawLinux)
                    && ResourceChecker.copyNativeLibrary(libIConvLinux, libRawNativesLinuxAMD64FolderName + "/" + libIConvLinux)
                    && ResourceChecker.copyNativeLibrary(libRawConverterLinux, libRawNativesLinuxAMD64FolderName + "/" + libRawConverterLinux) ) {
                
                resourcesAvailable = true;
                
            }
            
            if (resourcesAvailable) {
                
                // Loading follows the same order as copying: libraw, then libiconv, then the
                // converter. A failure stops the chain, so libraries loaded before it stay loaded
                // while the flag ends false.
                if (ResourceChecker.loadNativeLibrary(libRawLinux) && ResourceChecker.loadNativeLibrary(libIConvLinux) && ResourceChecker.loadNativeLibrary(libRawConverterLinux)) {
                    
                    AstroPixelProcessor.libRawLoaded = true;
                    
                } else {
                    
                    AstroPixelProcessor.libRawLoaded = false;
                    
                }
                
            } else {
                
                AstroPixelProcessor.libRawLoaded = false;
                
            }
            
        } else if (AstroPixelProcessor.osName.contains("mac") || AstroPixelProcessor.osName.contains("osx")) {
            // The architecture is logged before a set is chosen, so the log shows which macOS set
            // was tried.
            AstroPixelProcessor.logText += "Camera RAW / LibRaw 0.22.1" + " : " + "hardware architecture" + " " + AstroPixelProcessor.osArchitecture + System.lineSeparator();
            // Only "aarch64", compared case-insensitively, selects the arm set. Any other value,
            // including an empty string, falls through to the x86_64 set.
            if (AstroPixelProcessor.osArchitecture.toLowerCase().equals("aarch64")) {
                
                boolean resourcesAvailable = false;

                if ( ResourceChecker.copyNativeLibrary(libRawMacOSAarch64, libRawNativesMacOSAarch64FolderName + "/" + libRawMacOSAarch64)
                        && ResourceChecker.copyNativeLibrary(libIConvMacOSAarch64, libRawNativesMacOSAarch64FolderName + "/" + libIConvMacOSAarch64)
                        && ResourceChecker.copyNativeLibrary(libRawConverterMacOSAarch64, libRawNativesMacOSAarch64FolderName + "/" + libRawConverterMacOSAarch64) ) {

                    resourcesAvailable = true;

                }

                if (resourcesAvailable) {

                    if (ResourceChecker.loadNativeLibrary(libRawMacOSAarch64) && ResourceChecker.loadNativeLibrary(libIConvMacOSAarch64) && ResourceChecker.loadNativeLibrary(libRawConverterMacOSAarch64)) {
                        
                        AstroPixelProcessor.libRawLoaded = true;
                        
                    } else {
                        
                        AstroPixelProcessor.libRawLoaded = false;
                        
                    }
                    
                } else {
                    
                    AstroPixelProcessor.libRawLoaded = false;
                    
                }
                
            } else {

                // Same copy-then-load sequence as the arm branch, using the x86_-prefixed file
                // names.
                boolean resourcesAvailable = false;

                if ( ResourceChecker.copyNativeLibrary(libRawMacOSx86_64, libRawNativesMacOSx86_64FolderName + "/" + libRawMacOSx86_64)
                        && ResourceChecker.copyNativeLibrary(libIConvMacOSx86_64, libRawNativesMacOSx86_64FolderName + "/" + libIConvMacOSx86_64)
                        && ResourceChecker.copyNativeLibrary(libRawConverterMacOSx86_64, libRawNativesMacOSx86_64FolderName + "/" + libRawConverterMacOSx86_64) ) {

                    resourcesAvailable = true;

                }

                if (resourcesAvailable) {

                    if (ResourceChecker.loadNativeLibrary(libRawMacOSx86_64) && ResourceChecker.loadNativeLibrary(libIConvMacOSx86_64) && ResourceChecker.loadNativeLibrary(libRawConverterMacOSx86_64)) {
                        
                        AstroPixelProcessor.libRawLoaded = true;
                        
                    } else {
                        
                        AstroPixelProcessor.libRawLoaded = false;
                        
                    }
                    
                } else {
                    
                    AstroPixelProcessor.libRawLoaded = false;
                    
                }
                
            }
            
        }
        
        // Reached on every path, so this one failure line covers copy failures, load failures and
        // unmatched systems alike.
        if (AstroPixelProcessor.libRawLoaded == false) {
            
            AstroPixelProcessor.logText += "Camera RAW / LibRaw 0.22.1" + " loading failed... " + System.lineSeparator();
            
        }
        
    }
    
}
