package com.ibm.ccl.ua.generators.sitexml;

import java.io.OutputStream;
import java.util.Locale;

import org.eclipse.core.runtime.IStatus;

/**
 * A handler that writes the files of an update site for the installed features.
 */
public abstract class AbstractSiteHandler {

	/**
	 * The base URL to use in writing remote references.
	 */
	protected String baseURL;

	/**
	 * The locale to use in writing localized content.
	 */
	protected Locale locale;

	/**
	 * Creates a new site handler.
	 * 
	 * @param baseURL A base URL to use in writing remote references
	 * @param locale A locale to use in writing localized content
	 */
	public AbstractSiteHandler(String baseURL, Locale locale) {
		this.baseURL = baseURL;
		this.locale = locale;
	}

	/**
	 * Writes the site's site.xml.
	 * 
	 * @param os The stream to write to; it is flushed, not closed.
	 * @return The status of the work.
	 */
	public abstract IStatus writeSiteXML(OutputStream os);

	/**
	 * Writes the site's metadata repository.
	 * 
	 * @param os The stream to write to.
	 * @return The status of the work.
	 */
	public abstract IStatus writeMetadata(OutputStream os);

	/**
	 * Writes the site's artifact repository.
	 * 
	 * @param os The stream to write to.
	 * @return The status of the work.
	 */
	public abstract IStatus writeArtifacts(OutputStream os);
}
