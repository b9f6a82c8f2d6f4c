/*
 * Maps profile names, given as string constants, to Java color spaces, and loads the bundled ICC
 * files from the class path. applyColorProfile converts a multi-band BufferedImage into a new
 * image in the chosen space with ColorConvertOp, keeping the source's alpha settings and sample
 * type. embedColorProfile leaves the pixels alone and adds a deflate-compressed copy of the
 * profile to image metadata as an iCCP node. Both rely on getColorSpace2, which reloads the
 * profile from its resource on every call. A profile file that fails to read with an IOException
 * falls back to the built-in sRGB space.
 */
package com.dalrivio.imageSavers;

import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;

import org.w3c.dom.Node;

public class IccColorProfiles
{
	/**
	 * Prefix for console messages; one of the two strings below follows it, then the profile name.
	 */
	public static final String ICCColorProfileString = "ICC COLOR PROFILE";
	public static final String colorProfileLoadErrorString =
			" : !!! CAN NOT APPLY ICC COLOR PROFILE !!! : ";
	public static final String colorProfileLoadSucces =
			" : successfully loaded icc color profile : ";
	/**
	 * Choosing this name makes both applyColorProfile and embedColorProfile return their input
	 * unchanged.
	 */
	public static final String noICCProfile = "no profile/linear data";
	public static final String linearGrayICCProfile = "Linear Gray";
	public static final String linearRGB = "Linear RGB";
	public static final String sRGB2Java = "sRGB v2.1 java";
	public static final String sRGBV2ICCProfileLegacy = "sRGB v2 Legacy";
	public static final String sRGBV2ICCProfile2014 = "sRGB v2 2014";
	public static final String sRGBV4ICCProfilePreference = "sRGB v4 Preference";
	public static final String sRGBV4ICCProfileAppearance = "sRGB v4 Appearance";
	public static final String ColorMatchRGBICCProfile = "ColorMatch RGB";
	public static final String adobeRGB1998ICCProfile = "Adobe RGB 1998";
	public static final String AppleRGBICCProfile = "Apple RGB";
	public static final String wideGamutRGBICCProfile = "Wide-gamut RGB";
	public static final String proPhotoRGBICCProfile = "ProPhoto RGB";
	
	/**
	 * Tests the name against each constant in turn with equals, so matching is exact and
	 * case-sensitive, and returns null for any name no branch matches.
	 */
	private static ColorSpace getColorSpace2(String colorProfileName)
	{
		ColorSpace colorProfile = null;
		
		// Gray here, and the sRGB v2.1 java entry below, use the JDK's built-in spaces and read no
		// file.
		if (colorProfileName.equals(linearGrayICCProfile))
			colorProfile = ColorSpace.getInstance(ColorSpace.CS_GRAY);
		
		else if (colorProfileName.equals(sRGBV2ICCProfileLegacy))
		{
			try
			{
				// Each file branch reads its profile through the context class loader, wraps it in
				// an ICC_ColorSpace, closes the stream and logs success. An IOException logs an
				// error line instead and uses CS_sRGB, so the caller still receives a usable
				// space.
				InputStream is = Thread.currentThread().getContextClassLoader()
						.getResourceAsStream("sRGB_IEC61966-2-1_black_scaled.icc");
				colorProfile = new ICC_ColorSpace(ICC_Profile.getInstance(is));
				is.close();
				is = null;
				ConsolePanel.writeLine(ICCColorProfileString + colorProfileLoadSucces
						+ sRGBV2ICCProfileLegacy);
			}
			
			catch (IOException e)
			{
				ConsolePanel.writeLine(ICCColorProfileString + colorProfileLoadErrorString
						+ sRGBV2ICCProfileLegacy);
				colorProfile = ColorSpace.getInstance(ColorSpace.CS_sRGB);
			}
		}
		
		else if (colorProfileName.equals(sRGBV2ICCProfile2014))
		{
			try
			{
				InputStream is = Thread.currentThread().getContextClassLoader()
						.getResourceAsStream("sRGB2014.icc");
				colorProfile = new ICC_ColorSpace(ICC_Profile.getInstance(is));
				is.close();
				is = null;
				ConsolePanel.writeLine(ICCColorProfileString + colorProfileLoadSucces
						+ sRGBV2ICCProfile2014);
			}
			
			catch (IOException e)
			{
				ConsolePanel.writeLine(ICCColorProfileString + colorProfileLoadErrorString
						+ sRGBV2ICCProfile2014);
				colorProfile = ColorSpace.getInstance(ColorSpace.CS_sRGB);
			}
		}
		
		else if (colorProfileName.equals(sRGBV4ICCProfilePreference))
		{
			try
			{
				InputStream is = Thread.currentThread().getContextClassLoader()
						.getResourceAsStream("sRGB_v4_ICC_preference.icc");
				colorProfile = new ICC_ColorSpace(ICC_Profile.getInstance(is));
				is.close();
				is = null;
				ConsolePanel.writeLine(ICCColorProfileString + colorProfileLoadSucces
						+ sRGBV4ICCProfilePreference);
			}
			
			catch (IOException e)
			{
				ConsolePanel.writeLine(ICCColorProfileString + colorProfileLoadErrorString
						+ sRGBV4ICCProfilePreference);
				colorProfile = ColorSpace.getInstance(ColorSpace.CS_sRGB);
			}
		}
		
		else if (colorProfileName.equals(sRGBV4ICCProfileAppearance))
		{
			try
			{
				InputStream is = Thread.currentThread().getContextClassLoader()
						.getResourceAsStream("sRGB_ICC_v4_Appearance.icc");
				colorProfile = new ICC_ColorSpace(ICC_Profile.getInstance(is));
				is.close();
				is = null;
				ConsolePanel.writeLine(ICCColorProfileString + colorProfileLoadSucces
						+ sRGBV4ICCProfileAppearance);
			}
			
			catch (IOException e)
			{
				ConsolePanel.writeLine(ICCColorProfileString + colorProfileLoadErrorString
						+ sRGBV4ICCProfileAppearance);
				colorProfile = ColorSpace.getInstance(ColorSpace.CS_sRGB);
			}
		}
		
		else if (colorProfileName.equals(adobeRGB1998ICCProfile))
		{
			try
			{
				InputStream is = Thread.currentThread().getContextClassLoader()
						.getResourceAsStream("AdobeRGB1998.icc");
				colorProfile = new ICC_ColorSpace(ICC_Profile.getInstance(is));
				is.close();
				is = null;
				ConsolePanel.writeLine(ICCColorProfileString + colorProfileLoadSucces
						+ adobeRGB1998ICCProfile);
			}
			
			catch (IOException e)
			{
				ConsolePanel.writeLine(ICCColorProfileString + colorProfileLoadErrorString
						+ adobeRGB1998ICCProfile);
				colorProfile = ColorSpace.getInstance(ColorSpace.CS_sRGB);
			}
		}
		
		else if (colorProfileName.equals(ColorMatchRGBICCProfile))
		{
			try
			{
				InputStream is = Thread.currentThread().getContextClassLoader()
						.getResourceAsStream("ColorMatchRGB.icc");
				colorProfile = new ICC_ColorSpace(ICC_Profile.getInstance(is));
				is.close();
				is = null;
				ConsolePanel.writeLine(ICCColorProfileString + colorProfileLoadSucces
						+ ColorMatchRGBICCProfile);
			}
			
			catch (IOException e)
			{
				ConsolePanel.writeLine(ICCColorProfileString + colorProfileLoadErrorString
						+ ColorMatchRGBICCProfile);
				colorProfile = ColorSpace.getInstance(ColorSpace.CS_sRGB);
			}
			
		}
		
		else if (colorProfileName.equals(AppleRGBICCProfile))
		{
			try
			{
				InputStream is = Thread.currentThread().getContextClassLoader()
						.getResourceAsStream("AppleRGB.icc");
				colorProfile = new ICC_ColorSpace(ICC_Profile.getInstance(is));
				is.close();
				is = null;
				ConsolePanel.writeLine(ICCColorProfileString + colorProfileLoadSucces
						+ AppleRGBICCProfile);
			}
			
			catch (IOException e)
			{
				ConsolePanel.writeLine(ICCColorProfileString + colorProfileLoadErrorString
						+ AppleRGBICCProfile);
				colorProfile = ColorSpace.getInstance(ColorSpace.CS_sRGB);
			}
		}
		
		else if (colorProfileName.equals(proPhotoRGBICCProfile))
		{
			try
			{
				InputStream is = Thread.currentThread().getContextClassLoader()
						.getResourceAsStream("ProPhoto.icc");
				colorProfile = new ICC_ColorSpace(ICC_Profile.getInstance(is));
				is.close();
				is = null;
				ConsolePanel.writeLine(ICCColorProfileString + colorProfileLoadSucces
						+ proPhotoRGBICCProfile);
			}
			
			catch (IOException e)
			{
				// This branch alone also prints the message to standard output and the stack trace
				// to standard error before the console line.
				System.out.println("error " + e.getMessage());
				e.printStackTrace();
				ConsolePanel.writeLine(ICCColorProfileString + colorProfileLoadErrorString
						+ proPhotoRGBICCProfile);
				colorProfile = ColorSpace.getInstance(ColorSpace.CS_sRGB);
			}
		}
		
		else if (colorProfileName.equals(wideGamutRGBICCProfile))
		{
			try
			{
				InputStream is = Thread.currentThread().getContextClassLoader()
						.getResourceAsStream("WideGamut.icc");
				colorProfile = new ICC_ColorSpace(ICC_Profile.getInstance(is));
				is.close();
				is = null;
				ConsolePanel.writeLine(ICCColorProfileString + colorProfileLoadSucces
						+ wideGamutRGBICCProfile);
			}
			
			catch (IOException e)
			{
				ConsolePanel.writeLine(ICCColorProfileString + colorProfileLoadErrorString
						+ wideGamutRGBICCProfile);
				colorProfile = ColorSpace.getInstance(ColorSpace.CS_sRGB);
			}
		}
		
		else if (colorProfileName.equals(sRGB2Java))
		{
			// Same result as the fallback of the file branches, but reached by choice and without
			// a console line.
			colorProfile = ColorSpace.getInstance(ColorSpace.CS_sRGB);
		}
		
		return colorProfile;
	}
	
	/**
	 * Returns a new image holding the source's samples converted from its own color space to the
	 * named one; the source image is only read.
	 */
	public static BufferedImage applyColorProfile(BufferedImage sourceImg, String colorProfileName)
	{
		BufferedImage destImg = null;
		
		// This returns the very same instance, unconverted, for single-band rasters and for
		// noICCProfile, so a one-band image keeps its single band.
		if (sourceImg.getRaster().getNumBands() == 1 || colorProfileName.equals(noICCProfile))
		{
			destImg = null;
			return sourceImg;
		}
		
		ColorSpace dest = getColorSpace2(colorProfileName);
		
		// Null rendering hints leave the conversion quality to the JDK defaults.
		ColorConvertOp cco = new ColorConvertOp(sourceImg.getColorModel().getColorSpace(), dest,
				null);
		// The destination raster has the source's size and data type, so the converted samples keep
		// the original precision. A packed source holds at most 8 bits a sample and gets bytes.
		boolean hasAlpha = sourceImg.getColorModel().hasAlpha();
		boolean isAlphaPremultiplied = sourceImg.getColorModel().isAlphaPremultiplied();
		int transparency = sourceImg.getColorModel().getTransparency();
		// For example, a 16-bit ComponentColorModel image backed by TYPE_USHORT gets a USHORT
		// destination, while TYPE_INT_RGB, which uses a packed model, gets a byte destination.
		int dataType = sourceImg.getColorModel() instanceof ComponentColorModel
				? sourceImg.getRaster().getDataBuffer().getDataType() : DataBuffer.TYPE_BYTE;
		
		// The model copies alpha, premultiplication, transparency and the source raster's data
		// type. The raster is created from this model, so it stays valid for it.
		ColorModel cm = new ComponentColorModel(dest, hasAlpha, isAlphaPremultiplied, transparency,
				dataType);
		// Width and height match the source, so every source pixel has its own place in the
		// destination.
		WritableRaster dst = cm.createCompatibleWritableRaster(sourceImg.getWidth(),
				sourceImg.getHeight());
		
		// The empty Properties gives the new image no properties of its own.
		destImg = new BufferedImage(cm, dst, false, new Properties());
		// filter writes the converted samples straight into destImg's raster.
		cco.filter(sourceImg, destImg);
		cco = null;
		
		dest = null;
		dst = null;
		cm = null;
		return destImg;
	}
	
	/**
	 * Changes the given metadata in place and returns that same object, or returns it untouched
	 * for noICCProfile. The cast requires the named space to be an ICC_ColorSpace.
	 */
	public static IIOMetadata embedColorProfile(IIOMetadata metadata, String colorProfile)
			throws IOException
	{
		// The node name, its profileName and compressionMethod attributes and the compressed bytes
		// as user object follow the iCCP element of the PNG native metadata format.
		IIOMetadataNode iccProfile = new IIOMetadataNode("iCCP");
		ICC_ColorSpace cp8 = null;
		
		if (colorProfile.equals(noICCProfile))
		{
			cp8 = null;
			return metadata;
		}
		
		cp8 = (ICC_ColorSpace) getColorSpace2(colorProfile);
		// The profile is stored compressed, since the deflate method named below is the only one
		// the node declares.
		iccProfile.setUserObject(compressProfile(cp8));
		iccProfile.setAttribute("profileName", colorProfile);
		iccProfile.setAttribute("compressionMethod", "deflate");
		
		// The tree is read and merged back in the metadata's own native format, so the node is
		// added under that format's root; mergeTree throws an IIOInvalidTreeException, an
		// IOException, if the format rejects it.
		Node tree = metadata.getAsTree(metadata.getNativeMetadataFormatName());
		tree.appendChild(iccProfile);
		metadata.mergeTree(metadata.getNativeMetadataFormatName(), tree);
		cp8 = null;
		tree = null;
		return metadata;
	}
	
	/**
	 * Deflates the raw profile bytes; DeflaterOutputStream with its default Deflater writes
	 * zlib-wrapped output.
	 */
	private static byte[] compressProfile(ICC_ColorSpace cp8) throws IOException
	{
		ICC_Profile prof = cp8.getProfile();
		
		byte[] ics = prof.getData();
		prof = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		DeflaterOutputStream dos = new DeflaterOutputStream(baos);
		dos.write(ics);
		dos.flush();
		// close finishes the deflater and writes its remaining output, so the array read
		// afterwards holds the complete compressed stream.
		dos.close();
		return baos.toByteArray();
	}
	
}
