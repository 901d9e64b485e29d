package com.melsanor.cmf;

import com.melsanor.io.StorageCache;
import com.melsanor.util.Messages;

import java.util.Map;

/**
 * Creates Metafile and DisplayList objects. The implementation classes
 * are loaded by name through reflection.
 * 
 *
 */
public class MetafileFactory
{
	private static Class metafileClass = null;
	private static Class displayListClass = null;
	
	/**
	 * If loading either class fails, both factory methods return null from then on; no error is
	 * thrown.
	 */
	static
	{
		try
		{
			// The implementation class names are fixed strings; a renamed class only shows up as a
			// debug message.
			metafileClass = Class.forName("com.melsanor.cmf.model.RecordStore");
			displayListClass = Class.forName("com.melsanor.cmf.displaylist.DisplayListManager2");
		}
		catch (Throwable t)
		{
			Messages.debugMsg("Could not initialize metafile package");
		}
	}
	
	/**
	 * Creates a new empty metafile object.
	 * 
	 * @param store file store 
	 * @param params creation parameters
	 * @return metafile model or <NULL> if it could not be instantiated
	 */
	public static Metafile2 createMetafile(StorageCache store, Map params)
	{
		Metafile2 metafile = null;
		
		if (metafileClass != null)
		{
			try
			{
				Class[] paramClasses = new Class[] {StorageCache.class, Map.class};
				Object[] paramValues = new Object[] {store, params};
				// Needs a public constructor taking (StorageCache, Map); any failure is logged and
				// null is returned.
				metafile = (Metafile2) metafileClass.getConstructor(paramClasses).newInstance(paramValues);
			}
			catch (Throwable e)
			{
				Messages.debugMsg("Failed to instantiate a Metafile", e);
			}
		}
		
		return metafile;
	}
	
	/**
	 * Creates a new graphics display list components.
	 * 
	 * @param model metafile model to be used by that display list
	 * @return display list or <NULL> if it could not be instantiated
	 */
	public static DisplayList createDisplayList(Metafile2 model)
	{
		DisplayList displayList = null;
		
		if (displayListClass != null)
		{
			try
			{
				Class[] paramClasses = new Class[] {Metafile2.class};
				Object[] paramValues = new Object[] {model};
				// Needs a public constructor taking (Metafile2); any failure is logged and null is
				// returned.
				displayList = (DisplayList) displayListClass.getConstructor(paramClasses).newInstance(paramValues);
			}
			catch (Throwable e)
			{
				Messages.debugMsg("Failed to instantiate a DisplayList", e);
			}
		}
		
		return displayList;
	}
}
