/*
 * Returns the type name of the file store that holds a file, or "Unknown" for a null file; I/O
 * errors from Files.getFileStore propagate as IOException.
 */
package com.dalrivio.deepSky;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileSystemUtil {

    public static String getFileStoreType(File file) throws IOException {

        if (file != null) {
            Path path = file.toPath();
            FileStore store = Files.getFileStore(path);
            return store.type();
        } else {
            return "Unknown";
        }
    }

}
