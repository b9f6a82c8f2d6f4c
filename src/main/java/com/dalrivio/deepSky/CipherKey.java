package com.dalrivio.deepSky;

/**
 * Holds the key that the licence file is encrypted with. The key belongs to the maker and is not
 * part of this program, so no key is held: getKey returns null and LicenseCipher refuses to work
 * without one.
 */
public class CipherKey
{
	public static String getKey()
	{
		return null;
	}
}
