/*
 * Checks how a feature that can't be read is handled: the install holds one feature whose
 * feature.xml is cut off mid-tag, and after buildLocalSiteXML no site.xml exists and the framework
 * log holds the failure message.
 */
package com.ibm.ccl.ua.generators.sitexml.example;

import static com.ibm.ccl.ua.generators.sitexml.example.SiteXMLExample.PLUGIN;
import static com.ibm.ccl.ua.generators.sitexml.example.SiteXMLExample.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts Equinox on an install whose one feature can't be read, so the Update Manager's scan fails.
 */
public class SiteXMLFailureTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Runs after each test, because SiteXMLExample.start sets osgi.noShutdown and the framework
	 * keeps running until shut down.
	 */
	@After
	public void stopEclipse() throws Exception {
		EclipseStarter.shutdown();
	}

	@Test
	public void aFailedScanLeavesNoSiteXMLAndIsLogged() throws Exception {
		File install = temp.newFolder("install"); //$NON-NLS-1$
		File broken = new File(install, "features/doc.broken_1.0.0"); //$NON-NLS-1$
		broken.mkdirs();
		// The root tag is never closed, so this feature.xml is not well-formed XML.
		Files.write(new File(broken, "feature.xml").toPath(), "<feature id=\"doc.broken\"".getBytes()); //$NON-NLS-1$ //$NON-NLS-2$
		// The bundle jars are looked for in target/bundles, relative to the working folder.
		Class helper = SiteXMLExample.start(new File("target/bundles"), install).loadClass(PLUGIN + ".SiteXMLHelper"); //$NON-NLS-1$ //$NON-NLS-2$
		call(helper, "buildLocalSiteXML"); //$NON-NLS-1$
		assertEquals(Boolean.FALSE, call(helper, "siteXMLExists")); //$NON-NLS-1$
		// Reads the log file that the osgi.logfile system property names.
		String log = new String(Files.readAllBytes(new File(System.getProperty("osgi.logfile")).toPath())); //$NON-NLS-1$
		assertTrue(log, log.contains("Could not build site.xml")); //$NON-NLS-1$
	}
}
