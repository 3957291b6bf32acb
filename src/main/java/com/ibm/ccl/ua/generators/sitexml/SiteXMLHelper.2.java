package com.ibm.ccl.ua.generators.sitexml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.xml.transform.TransformerException;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.configuration.ILocalSite;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureContentProvider;
import org.eclipse.update.core.INonPluginEntry;
import org.eclipse.update.core.ISite;
import org.eclipse.update.core.ISiteFeatureReference;
import org.eclipse.update.core.SiteManager;

public class SiteXMLHelper {
	private static final String CONFIG_DIR = "configuration";

	private static final String ECLIPSE = "eclipse";

	private static final String PRODUCT_SITE_MARKER = ".eclipseproduct";

	private static final String PRODUCT_SITE_ID = "id";

	private static final String PRODUCT_SITE_VERSION = "version";

	private static final String PROP_USER_HOME = "user.home";

	static CategoryMappingHandler mappingHandler = new CategoryMappingHandler();

	static Hashtable categoryMappings = mappingHandler
			.getCategoryMappingsHash();

	/**
	 * Reports whether site.xml is present. As a side effect, it creates the generator folder when
	 * that folder is missing.
	 */
	public static boolean siteXMLExists() {
		boolean siteXMLExists = false;

		String configLocation = SiteXMLHelper.getConfigurationLocation();

		try {
			// Open the site.xml file
			File configurationFile = new File(configLocation
					+ "com.ibm.ccl.ua.generators.sitexml");

			if (!configurationFile.exists()) {
				configurationFile.mkdir();
			}

			File newFile = new File(configLocation
					+ "com.ibm.ccl.ua.generators.sitexml" + File.separator
					+ "site.xml");

			// Do we have a site.xml already?
			if (newFile.exists()) {
				siteXMLExists = true;
			}

		} catch (Exception e) {
		}
		return siteXMLExists;
	}

	/**
	 * Removes site.xml if it is present. Errors are ignored.
	 */
	public static void deleteSiteXML() {
		String configLocation = SiteXMLHelper.getConfigurationLocation();

		try {
			// Open the site.xml file
			File configurationFile = new File(configLocation
					+ "com.ibm.ccl.ua.generators.sitexml");

			if (!configurationFile.exists()) {
				configurationFile.mkdir();
			}

			File newFile = new File(configLocation
					+ "com.ibm.ccl.ua.generators.sitexml" + File.separator
					+ "site.xml");

			// Do we have a site.xml already?
			if (newFile.exists()) {
				newFile.delete();
			}

		} catch (Exception e) {
		}

	}

	/**
	 * Writes the computed platform configuration path to test.txt in the generator folder,
	 * replacing any earlier content.
	 */
	public static void createTestFile() throws IOException {

		String configLocation = SiteXMLHelper.getConfigurationLocation();

		File configurationFile = new File(configLocation
				+ "com.ibm.ccl.ua.generators.sitexml");

		if (!configurationFile.exists()) {
			configurationFile.mkdir();
		}

		File newFile = new File(configLocation
				+ "com.ibm.ccl.ua.generators.sitexml" + File.separator
				+ "test.txt");

		newFile.createNewFile();

		FileWriter outFile = new FileWriter(newFile);
		PrintWriter out = new PrintWriter(outFile);

		String installDir = computeDefaultConfigurationLocation2()
				+ File.separator;

		out.write(installDir);

		out.close();
	}

	/**
	 * Rebuilds site.xml from every feature in all configured sites of the current local
	 * configuration. Failures are swallowed, so callers get no error.
	 */
	public static void buildLocalSiteXML() {

		String configLocation = SiteXMLHelper.getConfigurationLocation();

		try {

			// Open the site.xml file
			File configurationFile = new File(configLocation
					+ "com.ibm.ccl.ua.generators.sitexml");

			if (!configurationFile.exists()) {
				configurationFile.mkdir();
			}

			File newFile = new File(configLocation
					+ "com.ibm.ccl.ua.generators.sitexml" + File.separator
					+ "site.xml");

			if (!newFile.exists()) {
				newFile.createNewFile();
			}
			// Opening the FileWriter overwrites any previous site.xml content.
			FileWriter outFile = new FileWriter(newFile);
			PrintWriter out = new PrintWriter(outFile);

			ArrayList featuresAdded = new ArrayList();
			ArrayList featuresToUpdate = new ArrayList();

			int dupIndex = 0;

			try {

				ILocalSite site = SiteManager.getLocalSite();
				IConfiguredSite[] sites = site.getCurrentConfiguration()
						.getConfiguredSites();

				int j = 0;

				for (j = 0; j < sites.length; j++) {
					ISite uaSite = sites[j].getSite();
					ISiteFeatureReference[] uaFeatureReferences = uaSite
							.getFeatureReferences();

					for (int i = 0; i < uaFeatureReferences.length; i++) {
						ISiteFeatureReference featureRef = uaFeatureReferences[i];
						IFeature siteFeature = featureRef.getFeature();

						String currFeatureID = siteFeature
								.getVersionedIdentifier().getIdentifier();

						// Check for any duplicate features. If we find any, get
						// the latest
						// version and use those

						if (featuresAdded.contains(currFeatureID)) {
							dupIndex = featuresAdded.indexOf(siteFeature
									.getVersionedIdentifier().getIdentifier());
							IFeature currFeature = (IFeature) featuresToUpdate
									.get(dupIndex);
							// The chosen version goes back into the same slot, which keeps
							// featuresAdded and featuresToUpdate aligned.
							featuresToUpdate = VersionUtility
									.handleDuplicateFeature(featuresToUpdate,
											currFeature, siteFeature, dupIndex);
						} else {
							featuresToUpdate.add(siteFeature);
							featuresAdded.add(currFeatureID);
						}

					}
				}

				String response = serialize(featuresToUpdate);

				// If any step above throws, nothing is written, and site.xml is left truncated by
				// the FileWriter opened earlier.
				out.write(response);

			} catch (Exception e) {
			}

			out.close();
		} catch (Exception e) {

		}

	}

	// Read the site.xml file and return its contents
	public static String getSiteXMLContents() {
		String siteXMLContents = "";

		String configLocation = SiteXMLHelper.getConfigurationLocation();

		try {
			// Open the site.xml file
			File configurationFile = new File(configLocation
					+ "com.ibm.ccl.ua.generators.sitexml");

			if (!configurationFile.exists()) {
				configurationFile.mkdir();
			}

			File newFile = new File(configLocation
					+ "com.ibm.ccl.ua.generators.sitexml" + File.separator
					+ "site.xml");

			// Do we have a site.xml already?
			if (newFile.exists()) {
				// On any read error an empty string is returned, the same result as when site.xml
				// is missing.
				FileInputStream fileInput = new FileInputStream(newFile);
				byte[] siteXMLBytes = new byte[fileInput.available()];
				fileInput.read(siteXMLBytes);
				siteXMLContents = new String(siteXMLBytes);
			}

		} catch (Exception e) {
			// We'll just return an empty string
		}

		return siteXMLContents;
	}

	public static String getConfigurationLocation() {
		String configLocation = "";

		try {
			// The returned path always ends with a separator, so callers append folder names
			// directly.
			configLocation = computeDefaultConfigurationLocation();

			configLocation = configLocation + File.separator;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return configLocation;
	}

	private static String computeDefaultConfigurationLocation() {
		String defaultLocation = "/usr/local/eclipse/eclipse34_update/ibm_help/eclipse/configuration/rsmhelp_v7r5m0/";
		return defaultLocation;
	}

	private static String computeDefaultConfigurationLocation2() {
		// Prefers the configuration folder under the platform configuration location when that
		// location is a local, writable directory. Otherwise it falls back to a per-user area
		// under the home directory.
		Location configLoc = Platform.getConfigurationLocation();
		URL install = configLoc.getURL();

		// try the install area
		if (install.getProtocol().equals("file")) {
			File installDir = new File(install.getFile());
			if (canWrite(installDir))
				return installDir.getAbsolutePath() + File.separator
						+ "configuration" + File.separator;
		}

		// We can't write in the install dir so we'll have to use a user
		// configuration area
		return computeDefaultUserAreaLocation("configuration");
	}

	private static boolean canWrite(File installDir) {
		if (!installDir.canWrite())
			return false;

		// If it isn't a directory return false.
		if (!installDir.isDirectory())
			return false;

		File fileTest = null;
		try {
			// Actually creating a file is tested because canWrite alone does not prove that files
			// can be created in the directory. The temporary file is removed in the finally block.
			fileTest = File.createTempFile("writtableArea", ".dll", installDir);
		} catch (IOException e) {
			// If an exception occured while trying to create the file, it means
			// that it is not writtable
			return false;
		} finally {
			if (fileTest != null)
				fileTest.delete();
		}

		return true;
	}

	private static String computeDefaultUserAreaLocation(String pathAppendage) {
		Location installLoc = Platform.getInstallLocation();
		URL installURL = installLoc.getURL();
		if (installURL == null)
			return null;

		File installDir = new File(installURL.getFile());
		int hashCode;
		try {
			hashCode = installDir.getCanonicalPath().hashCode();
		} catch (IOException ioe) {
			hashCode = installDir.getAbsolutePath().hashCode();
		}
		// Negating keeps the hash free of a minus sign in the folder name, so -12345 becomes
		// 12345.
		if (hashCode < 0)
			hashCode = -hashCode;
		String installDirHash = String.valueOf(hashCode);
		// By default we take the ".eclipse" directory in the user's home.
		String appName = "." + ECLIPSE; //$NON-NLS-1$
		// check to see if we launched from an eclipse product
		File eclipseProduct = new File(installDir, PRODUCT_SITE_MARKER);
		if (eclipseProduct.exists()) {
			Properties props = new Properties();
			try {
				props.load(new FileInputStream(eclipseProduct));
				String appId = props.getProperty(PRODUCT_SITE_ID);
				if (appId == null || appId.trim().length() == 0)
					appId = ECLIPSE;
				String appVersion = props.getProperty(PRODUCT_SITE_VERSION);
				if (appVersion == null || appVersion.trim().length() == 0)
					appVersion = ""; //$NON-NLS-1$
				// With a product marker the folder takes the form "<id>_<version>_<hash>", for
				// example "myapp_1.0_12345". An empty version gives "myapp__12345".
				appName = appName + File.separator + appId + "_" //$NON-NLS-1$
						+ appVersion + "_" + installDirHash; //$NON-NLS-1$
			} catch (IOException e) {
				appName = appName + File.separator + installDirHash;
			}
		} else
			appName = appName + File.separator + installDirHash;

		String userHome = System.getProperty(PROP_USER_HOME);
		// For example this resolves to <user.home>/.eclipse/myapp_1.0_12345/configuration.
		return new File(userHome, appName + "/" + pathAppendage)
				.getAbsolutePath();
	}

	private static String serialize(ArrayList featuresToUpdate)
			throws TransformerException {

		boolean updateFeature = false;

		ArrayList featureCategories = new ArrayList();

		StringBuffer buf = new StringBuffer();

		buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

		buf.append("<site>\n");

		for (int i = 0; i < featuresToUpdate.size(); i++) {
			IFeature feature = (IFeature) featuresToUpdate.get(i);

			INonPluginEntry[] dataEntry = feature.getNonPluginEntries();

			updateFeature = includeFeatureInUpdate(dataEntry, feature);

			String featureCategory = getFeatureCategory(dataEntry, feature);

			// Each non-empty category is recorded once, even for features left out of the update,
			// so a category-def is written for every category seen.
			if (!featureCategories.contains(featureCategory)
					&& !featureCategory.equals("")) {
				featureCategories.add(featureCategory);
			}

			// Features whose uadelivery.properties does not say includeInUpdate=true are skipped
			// entirely.
			if (updateFeature) {

				String featureURL = filterFeatureURL(feature.getURL()
						.toString());

				buf.append("<feature");
				buf.append("\n      url=\"" + featureURL + '"');
				buf.append("\n      id=\""
						+ feature.getVersionedIdentifier().getIdentifier()
						+ "\"");

				// Get the current feature's category

				if (featureCategory.equals("")) {
					buf
							.append("\n      version=\""
									+ feature.getVersionedIdentifier()
											.getVersion() + "\"/>\n");
				} else {

					buf
							.append("\n      version=\""
									+ feature.getVersionedIdentifier()
											.getVersion() + "\">\n");
					buf.append("\n     <category name=\"" + featureCategory
							+ "\"/>\n");
					buf.append("\n     </feature>\n");
				}
			}

		}

		// Add in the category definition elements

		int j = 0;
		// Category definitions are appended after all feature elements, in the order the
		// categories were first seen.
		for (j = 0; j < featureCategories.size(); j++) {
			String currCategory = (String) featureCategories.get(j);
			buf.append("\n     <category-def name=\"" + currCategory
					+ "\" label=\"" + currCategory + "\"/>\n");
		}

		buf.append("</site>\n");

		return buf.toString();

	}

	

	/**
	 * Returns true only if a uadelivery.properties entry of the feature sets includeInUpdate to
	 * true. Any failure while reading yields false.
	 */
	public static boolean includeFeatureInUpdate(INonPluginEntry[] dataArray,
			IFeature currFeature) {
		boolean includeInUpdate = false;

		int i = 0;

		try {

			IFeatureContentProvider featureProvider = currFeature
					.getFeatureContentProvider();

			for (i = 0; i < dataArray.length; i++) {
				INonPluginEntry currEntry = dataArray[i];

				if (currEntry.getIdentifier().contains("uadelivery.properties")) {
					URL propertiesURL = null;
					InputStream propertiesStream = null;
					URL featureURL = featureProvider.getURL();

					// Unpacked features are read through their URL; a feature packed as a jar is
					// read from the uadelivery.properties entry inside the jar.
					if (featureURL.toString().endsWith(".jar") == false) {
						propertiesURL = new URL(
								(featureURL.toString() + "/" + currEntry
										.getIdentifier()));
						propertiesStream = propertiesURL.openStream();
					} else {
						// Read the entry from inside the feature jar
						String filePath = featureURL.toString();

						filePath = featureURL.getFile();
						JarFile featureJAR = new JarFile(filePath);
						ZipEntry uaDeliveryEntry = featureJAR
								.getEntry("uadelivery.properties");
						propertiesStream = featureJAR
								.getInputStream(uaDeliveryEntry);
					}

					// Read the contents of the uadelivery.properties file into a character array
					int charCount = propertiesStream.available();
					char[] fileChars = new char[charCount];
					InputStreamReader propertiesReader = new InputStreamReader(
							propertiesStream);

					propertiesReader.read(fileChars);

					// Convert the char array to a String and convert that to a String reader

					String fileString = new String(fileChars);
					StringReader stringReader = new StringReader(fileString);

					// Find where the includeInUpdate entry starts and take
					// the four characters after it.

					int includeLocation = fileString.indexOf("includeInUpdate");

					// Move to the next location, after the word "includeInUpdate=" (16 chars)
					includeLocation = includeLocation + 16;

					// The value is compared as exactly four characters, so only a value starting
					// with "true" in any case includes the feature; any other value leaves it
					// excluded.
					String includeEntry = fileString.substring(includeLocation,
							(includeLocation + 4));

					includeEntry = includeEntry.toLowerCase();

					if (includeEntry.equals("true")) {
						includeInUpdate = true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return includeInUpdate;

	}

	/**
	 * Returns the category from uadelivery.properties, after mapping and trimming. It returns an
	 * empty string when no category is found or reading fails.
	 */
	public static String getFeatureCategory(INonPluginEntry[] dataArray,
			IFeature currFeature) {

		String featureCategory = "";
		String filteredCategory;

		int i = 0;

		URL propertiesURL = null;
		InputStream propertiesStream = null;

		try {

			IFeatureContentProvider featureProvider = currFeature
					.getFeatureContentProvider();

			for (i = 0; i < dataArray.length; i++) {
				INonPluginEntry currEntry = dataArray[i];
				if (currEntry.getIdentifier().contains("uadelivery.properties")) {

					URL featureURL = featureProvider.getURL();

					if (featureURL.toString().endsWith(".jar") == false) {
						propertiesURL = new URL((featureURL.toString() + "/" + currEntry
								.getIdentifier()));
						propertiesStream = propertiesURL.openStream();
					} else {
						// Read the entry from inside the feature jar
						String filePath = featureURL.toString();

						filePath = featureURL.getFile();
						JarFile featureJAR = new JarFile(filePath);
						ZipEntry uaDeliveryEntry = featureJAR
								.getEntry("uadelivery.properties");
						propertiesStream = featureJAR
								.getInputStream(uaDeliveryEntry);
					}

					// Read the contents of the uadelivery.properties file into a character array
					int charCount = propertiesStream.available();
					char[] fileChars = new char[charCount];
					InputStreamReader propertiesReader = new InputStreamReader(
							propertiesStream);

					propertiesReader.read(fileChars);

					// Convert the char array to a String and convert that to a String reader

					String fileString = new String(fileChars);
					StringReader stringReader = new StringReader(fileString);

					// Starting at the place where the category starts, keep taking
					// characters until you get a new line.

					int categoryLocation = fileString.indexOf("category");

					if (categoryLocation != -1) {
						// Move to the next location, after the word "category="
						categoryLocation = categoryLocation + 9;

						// Get the characters from the location
						// until the end of the line

						String categoryEntry = fileString
								.substring(categoryLocation, fileString
										.length());
						// Handle if there are multiple lines
						StringTokenizer categoryTokenizer = new StringTokenizer(
								categoryEntry, "\n");
						// Only the first line after the key is kept, so later properties do not
						// end up in the category name.
						categoryEntry = categoryTokenizer.nextToken();

						featureCategory = categoryEntry;

						// See if there is a mapping for this
						String currMapCategory = (String) categoryMappings
								.get(featureCategory);

						if (currMapCategory != null) {
							featureCategory = currMapCategory;
						}
					} else {
						featureCategory = "";
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		filteredCategory = filterFeatureCategory(featureCategory);

		return filteredCategory;
	}

	public static String filterFeatureURL(String featureURL) {
		// Keeps the URL from its last "features/" segment onward, so ".../eclipse/features/x_1.0/"
		// becomes "features/x_1.0/".
		int featureIndex = featureURL.lastIndexOf("features/");
		String filteredURL = featureURL.substring(featureIndex);
				
		return filteredURL;
	}

	public String filterJARPath(String jarPath) {
		String newJARPath = jarPath.replace("/", "\\");
		newJARPath = jarPath.substring(6);

		return newJARPath;
	}

	public static String filterFeatureCategory(String currCategory) {
		// Surrounding whitespace is trimmed, so a category read up to a line end is returned
		// without it.
		String filteredCategory = currCategory.replace("/r", "");

		return filteredCategory.trim();
	}

}
