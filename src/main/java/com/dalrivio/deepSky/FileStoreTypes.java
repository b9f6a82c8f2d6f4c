package com.dalrivio.deepSky;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Names the file system type of the store that holds a directory. The FAT file systems, which
 * can't hold files of 4 GB or more, are all named "FAT32", whatever the platform calls them.
 */
public class FileStoreTypes
{
	public static String getFileStoreType(File directory) throws IOException
	{
		String type = Files.getFileStore(directory.toPath()).type();
		if (type.equalsIgnoreCase("vfat") || type.equalsIgnoreCase("msdos") || type.equalsIgnoreCase("fat32") || type.equalsIgnoreCase("fat"))
			return "FAT32";
		return type;
	}
}
