package com.dalrivio.io;

import java.io.File;
import java.nio.file.Files;

/**
 * Checks a directory before the program works in it.
 */
public final class FileValidator {

    private FileValidator() {
    }

    /**
     * True when directory is an existing directory and, if checkWritable is set, one the program
     * may write to.
     */
    public static boolean validate(File directory, boolean checkWritable) {
        return directory != null && directory.isDirectory()
                && (!checkWritable || Files.isWritable(directory.toPath()));
    }
}
