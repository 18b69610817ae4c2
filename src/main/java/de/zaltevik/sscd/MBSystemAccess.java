/*
 * Answers OpenCard's property lookups from an MBPropertyFileLoader. Because that loader keeps its
 * properties in a static field, every instance reads the same mw.properties data, which is loaded
 * on first access.
 */
package de.zaltevik.sscd;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import opencard.core.util.SystemAccess;

public class MBSystemAccess extends SystemAccess 
{

	private final MBPropertyFileLoader pfl = new MBPropertyFileLoader();
	
	/**
	 * A missing key gives false, because Boolean.parseBoolean(null) returns false; only "true" in
	 * any letter case gives true.
	 */
	public boolean getBoolean(String key) 
	{
		boolean flag = false;
		try 
		{
			flag = Boolean.parseBoolean(this.getProperty(key));
		}catch(IllegalArgumentException iae)
		{
			//dont care -> return false
		}catch(NullPointerException npe)
		{
			//dont care -> return false
		}
		return flag;
	}

	public Properties getProperties() 
	{
		return this.pfl.getProperties();
	}

	public String getProperty(String key) 
	{
		return this.pfl.getProperties().getProperty(key);
	}

	public String getProperty(String key, String def) 
	{
		return this.pfl.getProperties().getProperty(key, def);
	}

	public Properties loadProperties(String filename) throws FileNotFoundException, IOException 
	{
		return this.pfl.getProperties();
	}
	
   
	

}
