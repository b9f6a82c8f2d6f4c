package com.dalrivio.deepSky;

/**
 * Stand-in for the client of the maker's licence server, which can't be had here. It answers as
 * a server that refuses every request: nothing is activated, verified or de-activated, and no key,
 * licence details or machine list is handed out.
 */
public class LicenseClient
{
	/**
	 * request holds the mode (for example "verifyLicenseMode") followed by the licence fields.
	 */
	public LicenseClient(String[] request)
	{
	}

	public boolean isConnected()
	{
		return true;
	}

	public boolean isOnline()
	{
		return true;
	}

	public boolean isActivated()
	{
		return false;
	}

	public boolean isVerified()
	{
		return false;
	}

	public boolean isMachineDeactivated()
	{
		return false;
	}

	public String getGeneratedKey()
	{
		return null;
	}

	public String[] getLicenseInfo()
	{
		return null;
	}

	public String[][] getMachineDetails()
	{
		return null;
	}
}
