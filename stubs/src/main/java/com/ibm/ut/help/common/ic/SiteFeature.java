/*
 * Stand-in for the help system's common library (com.ibm.ut.help.common), which no registry serves:
 * only the members that the site.xml generator calls.
 */
package com.ibm.ut.help.common.ic;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * An installed feature, a folder or a .jar file, with the delivery properties of its
 * uadelivery.properties.
 */
public class SiteFeature {
	private static final String FEATURE_XML = "feature.xml"; //$NON-NLS-1$
	private static final String PROPERTIES = "uadelivery.properties"; //$NON-NLS-1$

	private String name;
	private String version;
	private Properties properties = new Properties();

	/**
	 * Reads a feature.
	 * 
	 * @param feature A feature folder or feature .jar file.
	 * @throws IOException When it is no feature or can't be read.
	 */
	public SiteFeature(File feature) throws IOException {
		if (feature.isDirectory()) {
			read(new FileInputStream(new File(feature, FEATURE_XML)), feature);
			File propertiesFile = new File(feature, PROPERTIES);
			if (propertiesFile.isFile())
				load(new FileInputStream(propertiesFile));
			return;
		}
		JarFile jar = new JarFile(feature);
		try {
			ZipEntry featureEntry = jar.getEntry(FEATURE_XML);
			if (featureEntry == null)
				throw new IOException("No " + FEATURE_XML + " in " + feature); //$NON-NLS-1$ //$NON-NLS-2$
			read(jar.getInputStream(featureEntry), feature);
			ZipEntry propertiesEntry = jar.getEntry(PROPERTIES);
			if (propertiesEntry != null)
				load(jar.getInputStream(propertiesEntry));
		}
		finally {
			jar.close();
		}
	}

	private void read(InputStream featureXML, File feature) throws IOException {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(featureXML).getDocumentElement();
			name = root.getAttribute("id"); //$NON-NLS-1$
			version = root.getAttribute("version"); //$NON-NLS-1$
		}
		catch (ParserConfigurationException | SAXException e) {
			throw new IOException("Not a feature: " + feature, e); //$NON-NLS-1$
		}
		finally {
			featureXML.close();
		}
	}

	private void load(InputStream in) throws IOException {
		try {
			properties.load(in);
		}
		finally {
			in.close();
		}
	}

	/**
	 * @return The feature's id.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return The feature's version.
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Returns one of the feature's delivery properties.
	 * 
	 * @param key The property's name.
	 * @return The property's value, or null when it has none.
	 */
	public String getProperty(String key) {
		return properties.getProperty(key);
	}
}
