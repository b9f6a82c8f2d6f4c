/*
 * Extracts bundled native libraries from the classpath into a newly made, randomly named folder
 * under the system temporary directory and loads them from there by absolute path.
 * createTempDirectory must run first, since copyNativeLibrary and loadNativeLibrary both resolve
 * names against the static tempDirectory it sets. Copy and load catch exceptions and report
 * success as a boolean, and each outcome is appended to AstroPixelProcessor.nativeLibraryLog.
 */
package com.dalrivio.applicationStartup;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceChecker
{
	
	//***********************************************************************************************
	// Native library data
	//***********************************************************************************************
	private static final byte[] buffer = new byte[1024];
	private static final String abcString = "ABCDEFGHIJKLMNOPQRSTUVWXUZabcdefghijklmnopqrstuvwxyz";
	private final static String tempFolderPreFix = "APPTemp";
	
	/**
	 * Set by createTempDirectory; copy and load both resolve file names against it, so it must be
	 * set before either is called.
	 */
	public static File tempDirectory;
	
	/**
	 * Copies a bundled native library from the classpath into the temporary directory.
	 * @param fileName name of the copied file in the temporary directory
	 * @param pathWithCompleteFileName resource path of the library
	 * @return true if the library was copied
	 */
	public static boolean copyNativeLibrary(String fileName, String pathWithCompleteFileName)
	{
		// The copy is stored under fileName, not the resource path, so fileName is what
		// loadNativeLibrary must later be given.
		File fileCopy = new File(ResourceChecker.tempDirectory, fileName);
		boolean pathExists = false;
        FileOutputStream outStream = null;
        InputStream inputStream = null;
		try
		{
			// Resource path relative to the classpath root; a resource that is not found yields
			// null.
			inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(pathWithCompleteFileName);
			outStream = new FileOutputStream(fileCopy);
	        int readBytes;
	        // With assertions off, a null stream makes read throw NullPointerException, which the
	        // last catch logs as a failure.
	        assert(inputStream != null);
	        // read returns -1 at end of stream; e.g. a 2500-byte library is written as 1024, 1024
	        // and 452 bytes.
	        while((readBytes = inputStream.read(buffer)) != -1)
	        {
	            outStream.write(buffer, 0, readBytes);
	        }
	        
	        outStream.close();
	        inputStream.close();
	        AstroPixelProcessor.nativeLibraryLog = AstroPixelProcessor.nativeLibraryLog + AstroPixelProcessor.nativeLibraryLogPrefix + " : native library " + fileName + " has been copied to the temporary directory" + System.lineSeparator();
			pathExists = true;
			
		}
		catch(FileNotFoundException fnf)
		{
			AstroPixelProcessor.nativeLibraryLog = AstroPixelProcessor.nativeLibraryLog + AstroPixelProcessor.nativeLibraryLogPrefix + " : encountered a file not found exception for native library : " + fileName + " : " + fnf.getMessage() + System.lineSeparator();
			pathExists = false;
		}
		catch(IOException ioe)
		{
			AstroPixelProcessor.nativeLibraryLog = AstroPixelProcessor.nativeLibraryLog + AstroPixelProcessor.nativeLibraryLogPrefix + " : encountered an IO exception for native library : " + fileName + " : " + ioe.getMessage() + System.lineSeparator();
			pathExists = false;
		}
		catch(Exception e)
		{
			AstroPixelProcessor.nativeLibraryLog = AstroPixelProcessor.nativeLibraryLog + AstroPixelProcessor.nativeLibraryLogPrefix + " : encountered an exception for native library : " + fileName + " : " + e.getMessage() + System.lineSeparator();
			pathExists = false;
		}
		
		finally
		{
			// Runs on every path so both streams are released even after a failed copy; close
			// errors are ignored because the result is already decided.
			try
			{
				if(outStream != null)
				{
					outStream.close();
				}
			}
			catch(IOException ioe)
			{
			}
			try
			{
				if(inputStream != null)
				{
					inputStream.close();
				}
			}
			catch(IOException ioe)
			{
			}
		}
		
		return(pathExists);
	}
	
	public static boolean loadNativeLibrary(String fileName)
	{
		boolean loadCorrect = false;
		
		try
		{
			// System.load needs an absolute path, so the name is resolved against the temporary
			// directory.
			System.load((new File(ResourceChecker.tempDirectory, fileName)).getAbsolutePath());
			loadCorrect = true;
			AstroPixelProcessor.nativeLibraryLog = AstroPixelProcessor.nativeLibraryLog + AstroPixelProcessor.nativeLibraryLogPrefix + " : native library " + fileName + " was successfully loaded" + System.lineSeparator();
		}
		
		catch(UnsatisfiedLinkError ule)
		{
			AstroPixelProcessor.nativeLibraryLog = AstroPixelProcessor.nativeLibraryLog + AstroPixelProcessor.nativeLibraryLogPrefix + " : encountered an unsatisfied link error for native library : " + fileName + " : " + ule.getMessage() + System.lineSeparator();
			loadCorrect = false;
		}
		catch(Exception e)
		{
			AstroPixelProcessor.nativeLibraryLog = AstroPixelProcessor.nativeLibraryLog + AstroPixelProcessor.nativeLibraryLogPrefix + " : encountered an exception for native library : " + fileName + " : " + e.getMessage() + System.lineSeparator();
			loadCorrect = false;
		}
		
		return(loadCorrect);
	}
	
	public static void createTempDirectory()
	{
		AstroPixelProcessor.nativeLibraryLog = AstroPixelProcessor.nativeLibraryLog + AstroPixelProcessor.nativeLibraryLogPrefix + " : setting up temporary directory for native libraries" + System.lineSeparator();
		
        String tempDirName;
        boolean keepRetryCreateTempDirectory = true;
        // Parent for the new folder, taken from the JVM's temporary-directory property.
        String baseTempPath = System.getProperty("java.io.tmpdir");
        // Retries with a fresh random name while the name is taken, giving names like APPTemp
        // followed by 8 letters, e.g. APPTempkQzRbMwa.
        while(keepRetryCreateTempDirectory)
        {
        	tempDirName = tempFolderPreFix.concat(randomString());
        	tempDirectory = new File(baseTempPath, tempDirName);
        	if(!tempDirectory.mkdir())
        	{
        		// mkdir failed: an existing folder means a name clash, so retry; otherwise the
        		// loop ends with tempDirectory pointing at a path that was not created.
        		if(tempDirectory.exists())
        		{
        			keepRetryCreateTempDirectory = true;
        		}
        		else
        		{
        			keepRetryCreateTempDirectory = false;
        		}
        	}
        	else
        	{
        		keepRetryCreateTempDirectory = false;
        	}
        }
        
        // Publishes the folder as java.library.path; loadNativeLibrary does not depend on it,
        // because it uses absolute paths.
        System.setProperty("java.library.path", tempDirectory.getAbsolutePath());
		AstroPixelProcessor.nativeLibraryLog = AstroPixelProcessor.nativeLibraryLog + AstroPixelProcessor.nativeLibraryLogPrefix + " : temporary directory for native libraries : " + tempDirectory + System.lineSeparator();
	}
	
    private static String randomString()
    {
			StringBuilder sb = new StringBuilder();
			int randomStringLength = 8;
	
        for(int i = 0; i < randomStringLength; i++)
        {
            // Math.random() lies in [0,1), so the cast gives an index from 0 to 51; e.g. 0.5 gives
            // 26, the letter a.
            sb.append(abcString.charAt((int) (Math.random() * abcString.length())));
        }
        return sb.toString();
    }
	
}
