/*
 * Configures a file chooser to offer only image-format filters, never an accept-all filter. A
 * combined filter comes first, then one filter per format family. Whether raw camera formats
 * appear in either is decided by the static AstroPixelProcessor.rawSupportEnabled flag, which is
 * read twice, so the combined list and the per-format list agree as long as the flag does not
 * change between the two reads.
 */
package com.dalrivio.imageFilters;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.formdev.flatlaf.util.SystemFileChooser;
import com.formdev.flatlaf.util.SystemFileChooser.FileNameExtensionFilter;

public class SupportedFileFilters {
    
    /**
     * Only adds filters and removes none already on the chooser; each call creates new filter
     * objects.
     */
    public static void addSupportedFileFilters(SystemFileChooser fileChooser) {
        // With the accept-all filter turned off, the user can only choose among the filters added
        // below.
        fileChooser.setAcceptAllFileFilterUsed(false);
        if (AstroPixelProcessor.rawSupportEnabled) { 
            // The raw list holds every non-raw extension plus each camera raw extension that gets
            // its own filter further down, so a file matched by any single-format filter is also
            // matched by this combined one.
            final String RAW_FILTERS[] = { "fit", "fits", "fts", "nef", "cr2", "cr3", "arw", "pef", 
                "orf", "rwl", "rw2", "fff", "3fr", "raf", "raw", "dng", "tiff", "tif", "png", "jpg", 
                "jpeg", "jpe", "jfif", "jif", "kdc", "dcr" };
            fileChooser.addChoosableFileFilter(
                    new FileNameExtensionFilter("All supported file types", RAW_FILTERS));
        } else {
            // The same image formats without any raw extensions, used when raw support is off.
            final String NON_RAW_FILTERS[] = { 
                "fit", "fits", "fts", "tiff", "tif", "png", "jpg", "jpeg", "jpe", "jfif", "jif" };
            fileChooser.addChoosableFileFilter(
                    new FileNameExtensionFilter("All supported file types", NON_RAW_FILTERS));           
        }
        
        fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(
                "FITS", new String[] { "fit", "fits", "fts" }));
        // Per-vendor raw filters, one extension each, are added only under the same flag that
        // chose the combined list above.
        if (AstroPixelProcessor.rawSupportEnabled) {
            fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(
                    "Canon CR2", new String[] { "cr2" }));
            fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(
                    "Canon CR3", new String[] { "cr3" }));
            fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(
                    "Nikon NEF", new String[] { "nef" }));
            fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(
                    "Sony ARW", new String[] { "arw" }));
            fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(
                    "Pentax PEF", new String[] { "pef" }));
            fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(
                    "Olympus/OM Digital Solutions ORF", new String[] { "orf" }));
            fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(
                    "Leica RWL", new String[] { "rwl" }));
            fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(
                    "Panasonic RW2", new String[] { "rw2" }));   
            fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(
                    "Kodak KDC", new String[] { "kdc" }));
            fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(
                    "Kodak DCR", new String[] { "dcr" }));
            fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(
                    "Hasselblad FFF", new String[] { "fff" }));  
            fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(
                    "Hasselblad 3FR", new String[] { "3fr" })); 
            fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(
                    "Fujifilm RAF", new String[] { "raf" })); 
            fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(
                    "Leica/Panasonic RAW", new String[] { "raw" }));              
            fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(
                    "Adobe DNG", new String[] { "dng" }));
        }
        // TIFF, PNG and JPEG filters, like FITS, are added whatever the flag, matching the formats
        // present in both combined lists.
        fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(
                "TIFF", new String[] { "tif", "tiff" }));
        fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(
                "PNG", new String[] { "png" }));
        fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(
                "JPEG", new String[] { "jpeg", "jpg", "jpe", "jfif", "jif" }));
    }
}
