/*
 * Starts Equinox once for the class, through SiteXMLExample.start, on a temporary install whose
 * features are laid out by feature(), each chosen to drive one delivery rule: folder and jar,
 * excluded, two versions, upper-case TRUE, CRLF line ends, no data entry, spaces around the
 * separator, a non-ASCII category, plus a stray file that is no feature. SiteXMLHelper and
 * DefaultSiteHandler are loaded through the bundle and called by reflection with
 * SiteXMLExample.call. The static fields are set once and shared by every test, and a test that
 * reads site.xml rebuilds it first, since siteXMLIsFoundReadAndDeleted deletes it.
 */
package com.ibm.ccl.ua.generators.sitexml.example;

import static com.ibm.ccl.ua.generators.sitexml.example.SiteXMLExample.PLUGIN;
import static com.ibm.ccl.ua.generators.sitexml.example.SiteXMLExample.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;

/**
 * Starts Equinox once, as the example does, on features laid out here, and goes through the
 * plug-in's own classes.
 */
public class SiteXMLTest {
	/**
	 * As a class rule the folder exists before startEclipse and is removed only after the whole
	 * class has run, so the install outlives each test.
	 */
	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();

	static File install;
	static Bundle plugin;
	static Class helper;

	@BeforeClass
	public static void startEclipse() throws Exception {
		install = temp.newFolder("install");
		File features = new File(install, "features");
		// The helper's output is expected to show this category as "Product Documentation",
		// DefaultSiteHandler's as "Documentation".
		feature(features, "doc.folder", "1.0.0", true, "includeInUpdate=true\ncategory=Documentation\n");
		// feature() writes this id as a jar; with no category, getFeatureCategory gives an empty
		// string.
		feature(features, "doc.jar", "1.5.0", true, "includeInUpdate=true\n");
		// Expected in neither output, though its category is still read as "Hidden".
		feature(features, "doc.excluded", "1.0.0", true, "includeInUpdate=false\ncategory=Hidden\n");
		feature(features, "doc.twice", "1.0.0", true, "includeInUpdate=true\ncategory=Tools\n");
		// A second version of one id: the helper lists only 2.0.0, DefaultSiteHandler writes both.
		feature(features, "doc.twice", "2.0.0", true, "includeInUpdate=true\ncategory=Tools\n");
		feature(features, "doc.upper", "1.0.0", true, "includeInUpdate=TRUE\n");
		feature(features, "doc.crlf", "1.0.0", true, "includeInUpdate=true\r\ncategory=Documentation\r\n");
		// The properties file is still written, but feature.xml has no data entry for it, so the
		// feature is neither listed nor categorized.
		feature(features, "doc.nodata", "1.0.0", false, "includeInUpdate=true\ncategory=Nodata\n");
		feature(features, "doc.spaced", "1.0.0", true, "category = Tools\nincludeInUpdate = true\n");
		// Written in the platform's ISO-8859-1 (see the pom), as a properties file is.
		feature(features, "doc.accent", "1.0.0", true, "includeInUpdate=true\ncategory=Documentaci\u00f3n\n");
		// No feature: DefaultSiteHandler is expected to log "Could not load feature" with this
		// file's path and go on.
		Files.write(new File(features, "stray.txt").toPath(), "no feature".getBytes());
		new File(install, "plugins").mkdir();
		plugin = SiteXMLExample.start(new File("target/bundles"), install);
		helper = plugin.loadClass(PLUGIN + ".SiteXMLHelper");
	}

	@AfterClass
	public static void stopEclipse() throws Exception {
		EclipseStarter.shutdown();
	}

	/*
	 * Lays out a feature folder, or a feature jar for the id "doc.jar".
	 */
	static void feature(File features, String id, String version, boolean dataEntry, String properties) throws IOException {
		// The data entry is the only part of feature.xml that depends on dataEntry.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feature id=\"" + id + "\" version=\"" + version + "\">\n" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ (dataEntry ? "   <data id=\"uadelivery.properties\"/>\n" : "") + "</feature>\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Only the id "doc.jar" is packed as a jar, named id_version.jar, e.g. doc.jar_1.5.0.jar;
		// its uadelivery.properties is packed whatever dataEntry says.
		if (id.equals("doc.jar")) { //$NON-NLS-1$
			features.mkdirs();
			JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(features, id + "_" + version + ".jar"))); //$NON-NLS-1$ //$NON-NLS-2$
			jar.putNextEntry(new ZipEntry("feature.xml")); //$NON-NLS-1$
			jar.write(xml.getBytes());
			jar.putNextEntry(new ZipEntry("uadelivery.properties")); //$NON-NLS-1$
			jar.write(properties.getBytes());
			jar.close();
			return;
		}
		// A folder named id_version, e.g. features/doc.folder_1.0.0.
		File folder = new File(features, id + "_" + version); //$NON-NLS-1$
		folder.mkdirs();
		Files.write(new File(folder, "feature.xml").toPath(), xml.getBytes()); //$NON-NLS-1$
		// Written even when dataEntry is false, so doc.nodata's file is present yet unreferenced.
		Files.write(new File(folder, "uadelivery.properties").toPath(), properties.getBytes()); //$NON-NLS-1$
	}

	/**
	 * Rebuilds site.xml before reading it back, so the result does not depend on what earlier
	 * tests did to the file.
	 */
	static String buildSiteXML() throws Exception {
		call(helper, "buildLocalSiteXML"); //$NON-NLS-1$
		return (String) call(helper, "getSiteXMLContents"); //$NON-NLS-1$
	}

	/**
	 * Builds the handler with the install's file URI as base URL and Locale.ENGLISH, writes into
	 * memory and decodes the bytes as UTF-8.
	 */
	static String writeDefaultSiteXML() throws Exception {
		Object handler = plugin.loadClass(PLUGIN + ".DefaultSiteHandler").getConstructor(String.class, Locale.class) //$NON-NLS-1$
				.newInstance(install.toURI().toString(), Locale.ENGLISH);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Object status = call(handler, "writeSiteXML", out); //$NON-NLS-1$
		// OK_STATUS is read from the bundle's own Activator class, so the comparison uses the
		// instance the handler can return.
		assertEquals(plugin.loadClass(PLUGIN + ".Activator").getField("OK_STATUS").get(null), status); //$NON-NLS-1$ //$NON-NLS-2$
		return out.toString("UTF-8"); //$NON-NLS-1$
	}

	static int count(String text, String part) {
		// The limit -1 keeps trailing empty pieces, so pieces minus one is the number of matches:
		// "abab" split on "ab" gives three empty pieces, 3 - 1 = 2; without it the trailing
		// empties drop and the count would be 0.
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void pluginIsActiveOnceAClassOfItIsUsed() {
		// start gives this bundle no start marker in osgi.bundles, so ACTIVE here comes from
		// loading SiteXMLHelper in startEclipse.
		assertEquals(Bundle.ACTIVE, plugin.getState());
	}

	@Test
	public void buildLocalSiteXMLListsTheLatestIncludedFeaturesWithMappedCategories() throws Exception {
		String xml = buildSiteXML();
		assertTrue(xml, xml.contains("url=\"features/doc.folder_1.0.0/\"\n      id=\"doc.folder\"\n      version=\"1.0.0\">\n\n     <category name=\"Product Documentation\"/>")); //$NON-NLS-1$
		assertTrue(xml, xml.contains("url=\"features/doc.jar_1.5.0.jar\"\n      id=\"doc.jar\"\n      version=\"1.5.0\"/>")); //$NON-NLS-1$
		assertTrue(xml, xml.contains("id=\"doc.twice\"\n      version=\"2.0.0\">\n\n     <category name=\"Tools\"/>")); //$NON-NLS-1$
		// Exactly one entry for doc.twice: the older version is left out.
		assertEquals(xml, 1, count(xml, "id=\"doc.twice\"")); //$NON-NLS-1$
		assertFalse(xml, xml.contains("doc.excluded")); //$NON-NLS-1$
		// Two features, doc.folder and doc.crlf, map to this category, yet its definition is
		// written once.
		assertEquals(xml, 1, count(xml, "<category-def name=\"Product Documentation\" label=\"Product Documentation\"/>")); //$NON-NLS-1$
		// Likewise doc.twice and doc.spaced share Tools with one definition.
		assertEquals(xml, 1, count(xml, "<category-def name=\"Tools\"")); //$NON-NLS-1$
		assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<site>\n") && xml.endsWith("</site>\n")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void siteXMLIsFoundReadAndDeleted() throws Exception {
		String xml = buildSiteXML();
		// getConfigurationLocation ends with a separator, so this is that folder plus the plug-in
		// id.
		File file = new File(call(helper, "getConfigurationLocation") + PLUGIN, "site.xml"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(new String(Files.readAllBytes(file.toPath()), "UTF-8"), xml); //$NON-NLS-1$
		assertEquals(Boolean.TRUE, call(helper, "siteXMLExists")); //$NON-NLS-1$
		call(helper, "deleteSiteXML"); //$NON-NLS-1$
		assertFalse(file.exists());
		assertEquals(Boolean.FALSE, call(helper, "siteXMLExists")); //$NON-NLS-1$
		// Once the file is gone, the contents come back as an empty string, not null.
		assertEquals("", call(helper, "getSiteXMLContents")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void testFileHoldsThePathFromThePlatformConfigurationLocation() throws Exception {
		call(helper, "createTestFile"); //$NON-NLS-1$
		File file = new File(call(helper, "getConfigurationLocation") + PLUGIN, "test.txt"); //$NON-NLS-1$ //$NON-NLS-2$
		// CONFIG ends with "/", which getAbsolutePath drops, so on Unix this is
		// ".../rsmhelp_v7r5m0/configuration//" with two trailing separators.
		String expected = new File(SiteXMLExample.CONFIG).getAbsolutePath() + File.separator + "configuration" + File.separator + File.separator; //$NON-NLS-1$
		assertEquals(expected, new String(Files.readAllBytes(file.toPath())));
	}

	@Test
	public void deliveryDataIsReadFromFolderAndJarFeatures() throws Exception {
		Map included = new HashMap();
		Map categories = new HashMap();
		Object localSite = call(plugin.loadClass("org.eclipse.update.core.SiteManager"), "getLocalSite"); //$NON-NLS-1$ //$NON-NLS-2$
		// Only the first configured site is walked, which for this install holds the features laid
		// out above.
		Object[] sites = (Object[]) call(call(localSite, "getCurrentConfiguration"), "getConfiguredSites"); //$NON-NLS-1$ //$NON-NLS-2$
		Object[] references = (Object[]) call(call(sites[0], "getSite"), "getFeatureReferences"); //$NON-NLS-1$ //$NON-NLS-2$
		for (int i = 0; i < references.length; i++) {
			Object feature = call(references[i], "getFeature"); //$NON-NLS-1$
			Object entries = call(feature, "getNonPluginEntries"); //$NON-NLS-1$
			Object id = call(call(feature, "getVersionedIdentifier"), "getIdentifier"); //$NON-NLS-1$ //$NON-NLS-2$
			// Both helper methods take the feature's non-plugin entries together with the feature
			// itself.
			included.put(id, call(helper, "includeFeatureInUpdate", entries, feature)); //$NON-NLS-1$
			categories.put(id, call(helper, "getFeatureCategory", entries, feature)); //$NON-NLS-1$
		}
		assertEquals(Boolean.TRUE, included.get("doc.folder")); //$NON-NLS-1$
		assertEquals("Product Documentation", categories.get("doc.folder")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(Boolean.TRUE, included.get("doc.jar")); //$NON-NLS-1$
		// A feature without a category gives an empty string, not null.
		assertEquals("", categories.get("doc.jar")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(Boolean.FALSE, included.get("doc.excluded")); //$NON-NLS-1$
		// The category is read whether or not the feature is included.
		assertEquals("Hidden", categories.get("doc.excluded")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void stringHelpersFilterAsDocumented() throws Exception {
		// Everything before "features/" is dropped from the URL.
		assertEquals("features/doc.a_1.0.0/", call(helper, "filterFeatureURL", "file:/opt/eclipse/features/doc.a_1.0.0/")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// filterJARPath is called on an instance, unlike the static helpers;
		// "file:/c:/eclipse/features/a.jar" loses "file:/" and its slashes become backslashes.
		assertEquals("c:\\eclipse\\features\\a.jar", call(helper.newInstance(), "filterJARPath", "file:/c:/eclipse/features/a.jar")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Leading spaces and a trailing "\r" are both stripped.
		assertEquals("Docs", call(helper, "filterFeatureCategory", " Docs\r")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// CONFIG already ends with "/", so on Unix the location ends with "//".
		assertEquals(SiteXMLExample.CONFIG + File.separator, call(helper, "getConfigurationLocation")); //$NON-NLS-1$
	}

	@Test
	public void deliveryRulesOnTheCaseOfTrueLineEndsAndDataEntries() throws Exception {
		String xml = buildSiteXML();
		// SiteXMLHelper takes "true" in any case, DefaultSiteHandler exactly "true".
		assertTrue(xml, xml.contains("id=\"doc.upper\"")); //$NON-NLS-1$
		assertFalse(writeDefaultSiteXML().contains("doc.upper")); //$NON-NLS-1$
		// A category before "\r\n" is mapped and written without the "\r".
		assertTrue(xml, xml.contains("id=\"doc.crlf\"\n      version=\"1.0.0\">\n\n     <category name=\"Product Documentation\"/>")); //$NON-NLS-1$
		// No "\r" anywhere in the output, not just in doc.crlf's entry.
		assertFalse(xml.contains("\r")); //$NON-NLS-1$
		// A feature whose feature.xml names no uadelivery.properties is neither listed nor categorized.
		assertFalse(xml, xml.contains("doc.nodata") || xml.contains("Nodata")); //$NON-NLS-1$ //$NON-NLS-2$
		// Spaces around the separator are no part of the key or the value.
		assertTrue(xml, xml.contains("id=\"doc.spaced\"")); //$NON-NLS-1$
	}

	@Test
	public void defaultSiteHandlerWritesTheIncludedFeaturesAndSkipsWhatIsNoFeature() throws Exception {
		File map = temp.newFile("categoryMap.properties"); //$NON-NLS-1$
		Files.write(map.toPath(), "Tools=Mapped Tools\n".getBytes()); //$NON-NLS-1$
		// CategoryMap reads this property on every lookup, so from here on DefaultSiteHandler maps
		// Tools to Mapped Tools.
		System.setProperty("com.ibm.ut.help.common.categoryMap", map.getPath()); //$NON-NLS-1$
		String xml = writeDefaultSiteXML();
		// A jar feature's url keeps its own ".jar" name.
		assertTrue(xml, xml.contains("\t<feature url=\"features/doc.jar_1.5.0.jar\" id=\"doc.jar\" version=\"1.5.0\"/>\n")); //$NON-NLS-1$
		// A folder feature's url is still written with ".jar" appended, and Documentation stays
		// unmapped because the map file holds only Tools.
		assertTrue(xml, xml.contains("\t<feature url=\"features/doc.folder_1.0.0.jar\" id=\"doc.folder\" version=\"1.0.0\">\n\t\t<category name=\"Documentation\"/>\n\t</feature>\n")); //$NON-NLS-1$
		assertTrue(xml, xml.contains("id=\"doc.twice\" version=\"1.0.0\">\n\t\t<category name=\"Mapped Tools\"/>")); //$NON-NLS-1$
		assertTrue(xml, xml.contains("id=\"doc.twice\" version=\"2.0.0\">\n\t\t<category name=\"Mapped Tools\"/>")); //$NON-NLS-1$
		// Both doc.twice versions and doc.spaced map to this category, yet its definition is
		// written once.
		assertEquals(xml, 1, count(xml, "<category-def name=\"Mapped Tools\" label=\"Mapped Tools\"/>")); //$NON-NLS-1$
		assertEquals(xml, 1, count(xml, "<category-def name=\"Documentation\"")); //$NON-NLS-1$
		// The category is written as ISO-8859-1 and loaded by Properties, which reads that
		// charset, then written out and decoded as UTF-8, so the accented letter survives the
		// round trip.
		assertTrue(xml, xml.contains("id=\"doc.accent\" version=\"1.0.0\">\n\t\t<category name=\"Documentaci\u00f3n\"/>")); //$NON-NLS-1$
		assertFalse(xml, xml.contains("doc.excluded") || xml.contains("stray")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(xml, xml.endsWith("</site>\n")); //$NON-NLS-1$
		String log = new String(Files.readAllBytes(new File(System.getProperty("osgi.logfile")).toPath())); //$NON-NLS-1$
		// The log line names the stray file by its full path inside the install.
		assertTrue(log, log.contains("Could not load feature: " + new File(install, "features/stray.txt"))); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
