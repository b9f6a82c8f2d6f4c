/*
 * Classifies an image file into one of the description strings. Extensions of formats with no
 * header test decide at once; otherwise the first 32 bytes are read. A JPEG start marker or a FITS
 * "SIMPLE" keyword decides directly, and the TIFF magic 42 followed by "CR" at bytes 8 and 9 gives
 * CR2. Other TIFF-structured files are named by their extension. Anything unmatched, and any
 * exception while opening or reading, yields the unsupported string.
 */
package com.dalrivio.frameDetails;

import com.dalrivio.io.OrderedRandomAccessReader;
import com.dalrivio.io.SeekableInputStream;
import com.dalrivio.io.TiffHeaders;

import java.io.File;
import java.io.RandomAccessFile;

import javax.imageio.stream.FileImageInputStream;

public class ImageFileUtils {
	public static final String unsupportedString = "unsupported image";
	public static final String FITSImageString = "FITS image";
	public static final String TIFFImageString = "TIFF image";
	public static final String JPEGImageString = "JPEG image";
	public static final String PNGImageString = "PNG image";
	
	public static final String CanonCR2ImageString = "Canon CR2 image";
	public static final String CanonCR3ImageString = "Canon CR3 image";
	
	public static final String NikonImageString = "Nikon NEF image";
	
	public static final String SonyImageString = "Sony ARW image";
	
	public static final String PentaxImageString = "Pentax PEF image";

	public static final String OlympusImageString = "Olympus ORF image";
	
	public static final String LeicaRWLImageString = "Leica RWL image";
	
	public static final String PanasonicRW2ImageString = "Panasonic RW2 image";

	public static final String HasselbladFFFImageString = "Hasselblad FFF image";
	public static final String Hasselblad3FRImageString = "Hasselblad 3FR image";

	public static final String FujiRAFImageString = "Fujifilm RAF image";
	
	public static final String KodakKDCImageString = "KODAK KDC image";
	public static final String KodakDCRImageString = "KODAK DCR image";
	
	public static final String RAWImageString = "RAW image";
	
	public static final String AdobeDNGImageString = "Adobe DNG image";

	/**
	 * 
	 * @return the image type description, or unsupported image
	 */
	public static String detectImageType(File f) {
		if (f == null) return unsupportedString;
		String imageType = unsupportedString; 
		// getFileExtension returns "" rather than null, so the equals tests below need no null
		// check.
		String extension = getFileExtension(f);
		//Items with no header check 
		if(extension.equals("cr3")) { 
			imageType = ImageFileUtils.CanonCR3ImageString;
			extension = null;
			return imageType;
		}
		if(extension.equals("orf")) { 
			imageType = ImageFileUtils.OlympusImageString;
			extension = null;
			return imageType;
		}
		if(extension.equals("rwl")) { 
			imageType = ImageFileUtils.LeicaRWLImageString;
			extension = null;
			return imageType;
		}
		if(extension.equals("raw")) { 
			imageType = ImageFileUtils.RAWImageString;
			extension = null;
			return imageType;
		}	
		if (extension.equals("rw2")){ 
			imageType = ImageFileUtils.PanasonicRW2ImageString;
			extension = null;
			return imageType;
		}
		if (extension.equals("fff")){ 
			imageType = ImageFileUtils.HasselbladFFFImageString;
			extension = null;
			return imageType;
		}
		if (extension.equals("3fr")){ 
			imageType = ImageFileUtils.Hasselblad3FRImageString;
			extension = null;
			return imageType;
		}
		if (extension.equals("raf")){
			imageType = ImageFileUtils.FujiRAFImageString;
			extension = null;
			return imageType;
		}
		if (extension.equals("png")) {
			imageType = ImageFileUtils.PNGImageString;
			extension = null;
			return imageType;
		}
		if (extension.equals("kdc")) {
			imageType = ImageFileUtils.KodakKDCImageString;
			extension = null;
			return imageType;
		}		
		if (extension.equals("dcr")){ imageType = ImageFileUtils.KodakDCRImageString;
			extension = null;
			return imageType;
		}
			
		//Detect the type from the file header
		try (RandomAccessFile raFile = new RandomAccessFile(f,"r");
	    		FileImageInputStream fiis = new FileImageInputStream(raFile);
	    		SeekableInputStream srandReader = new OrderedRandomAccessReader(fiis)) {
			int next;
			srandReader.seek(0L);
			char b;
			char b2[] = new char[32];
			byte bt[] = new byte[32];
			String magic  = "";
			// Each byte is kept twice: bt holds the signed values for the JPEG test, and magic
			// holds the characters for the text tests.
			for (int i = 0; i < 32; i++) {
				b = (char) srandReader.readByte();
				b2[i] = b;
				bt[i] = (byte) b;
				magic += b2[i];
			}
			// As signed bytes, -1 and -40 are 0xFF and 0xD8.
			if (bt[0] == -1 && bt[1] == -40) {
				imageType = JPEGImageString;
				extension = null;
				return imageType;
			}
			if (magic.startsWith("SIMPLE")) {
				imageType = FITSImageString;
				extension = null;
				return imageType;
			}
			// Rewinds so the byte-order mark is read from the first two bytes, followed by the
			// 16-bit magic in that order.
			srandReader.seek(0L);
			//Checking the tiff magic number
			short order = TiffHeaders.readByteOrder(srandReader);		
			next = TiffHeaders.readShort(srandReader, order);
			if (next == 42) {	
				magic = "";
				// The CR check uses the bytes already captured in b2, not a new read.
				for (int i = 8; i < 10; i++) {
					magic += b2[i];
				}
				if (magic.equals("CR")) { 
					imageType = ImageFileUtils.CanonCR2ImageString;
					extension = null;
					return imageType;
				}
				else {			
					// A TIFF-structured file with none of these extensions falls through to the
					// final return as unsupported.
					if (extension.equals("tif") || extension.equals("tiff")) {
						imageType = ImageFileUtils.TIFFImageString;
						extension = null;
						return imageType;
					}
					if (extension.equals("nef")) {
						imageType = ImageFileUtils.NikonImageString;
						extension = null;
						return imageType;
					}
					if (extension.equals("pef")) {
						imageType = ImageFileUtils.PentaxImageString;
						extension = null;
						return imageType;
					}
					if (extension.equals("arw")) {
						imageType = ImageFileUtils.SonyImageString;
						extension = null;
						return imageType;
					}
					if (extension.equals("dng")) {
						imageType = ImageFileUtils.AdobeDNGImageString;
						extension = null;
						return imageType;
					}
				}
			} else {
				return imageType;
			}
		} catch (Exception e2) {return imageType;}
		return imageType;
	}
	
	
	/**
	 * An extension counts only when the last dot lies within the final five characters and is not
	 * the last character. So "photo.TIFF" gives "tiff", while "archive.backup" and "name." give
	 * "".
	 */
	public static String getFileExtension(File file) {
		String result = null;
		String f = file.getName();
		int i = f.lastIndexOf('.');

		if (i != -1 && i >= f.length()-5 && i < f.length() - 1) {
			               result = f.substring(i+1).toLowerCase();
			}
		f = null;
				if (result == null) {
				return "";
          }
			return result;
	}
	
	/**
	 * Removes the extension under the same dot rule as getFileExtension: "notes.txt" becomes
	 * "notes", and "a.b.backup" stays unchanged.
	 */
	public static String stripExtension(String fileName) {
		String f = null;
		f = fileName;
		int i = f.lastIndexOf('.');
		if (i == -1) return fileName;
		if (i >= f.length()-5 && i < f.length() - 1) {
			f = f.substring(0,i);
		}
		return f;
	}
}
