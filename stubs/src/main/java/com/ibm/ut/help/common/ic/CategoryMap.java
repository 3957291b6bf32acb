/*
 * Stand-in for the help system's common library (com.ibm.ut.help.common), which no registry serves:
 * only the member that the site.xml generator calls.
 */
package com.ibm.ut.help.common.ic;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Maps feature categories to the categories shown on an update site.
 */
public class CategoryMap {

	/**
	 * The system property that names the properties file of the mappings, one
	 * <code>category=mapped category</code> a line.
	 */
	public static final String MAP_FILE_PROPERTY = "com.ibm.ut.help.common.categoryMap"; //$NON-NLS-1$

	/**
	 * Returns the mapped category.
	 * 
	 * @param category A feature's category.
	 * @return The category that it maps to, or the category itself when it has no mapping.
	 */
	public static String getMappedCategory(String category) {
		String mapFile = System.getProperty(MAP_FILE_PROPERTY);
		if (mapFile == null)
			return category;
		Properties mappings = new Properties();
		try {
			InputStream in = new FileInputStream(mapFile);
			try {
				mappings.load(in);
			}
			finally {
				in.close();
			}
		}
		catch (IOException e) {
			return category;
		}
		return mappings.getProperty(category, category);
	}
}
