package com.ibm.ccl.ua.generators.sitexml;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Reads the category mappings that ship in the plug-in's categoryMappings.properties.
 */
public class CategoryMappingHandler {
	private static final String MAPPINGS_FILE = "/categoryMappings.properties"; //$NON-NLS-1$

	/**
	 * Returns the category mappings.
	 * 
	 * @return A Hashtable from a category as uadelivery.properties gives it to the category
	 * written to site.xml; empty when the plug-in holds no mappings file.
	 */
	public Hashtable getCategoryMappingsHash() {
		Properties mappings = new Properties();
		InputStream in = CategoryMappingHandler.class.getResourceAsStream(MAPPINGS_FILE);
		if (in != null) {
			try {
				mappings.load(in);
				in.close();
			}
			catch (IOException e) {
				Activator.logError("Could not read " + MAPPINGS_FILE, e); //$NON-NLS-1$
			}
		}
		return mappings;
	}
}
