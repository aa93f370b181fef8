package com.privino.connector.core;

public class PlatformInfo
{

	/**
	 * Maps the CPU ABI to a code: 1 for mips, 2 for anything containing "86", 0 otherwise.
	 */
	static int getCpuArchitecture()
	{
		String abi = createPlatformInfo().getCpuAbi();
		if (abi.contains("mips"))
			return 1;
		else if (abi.contains("86"))
			return 2;
		else
			return 0;
	}

	static PlatformInfo createPlatformInfo()
	{
		PlatformInfo res;
		try
		{
			// Uses BuildInfo only if that class can be loaded; otherwise falls back to this base class,
			// whose ABI is empty and so maps to 0.
			Class.forName("com.privino.connector.core.BuildInfo");
			res = new BuildInfo();
		}
		catch (Exception e)
		{
			res = new PlatformInfo();
		}
		return res;
	}


	int getDefaultLevel()
	{
		return 3;
	}
	
	String getCpuAbi()
	{
		return "";
	}	
}
