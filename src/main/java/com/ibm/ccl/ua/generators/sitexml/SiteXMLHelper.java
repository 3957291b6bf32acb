package com.ibm.ccl.ua.generators.sitexml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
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

/**
 * 
 * The SiteXMLHelper class provides functionality for writing the contents of
 * the site.xml file.
 * 
 */
public class SiteXMLHelper {
	private static final String CONFIG_DIR = "configuration"; //$NON-NLS-1$
	private static final String ECLIPSE = "eclipse"; //$NON-NLS-1$
	private static final String PRODUCT_SITE_MARKER = ".eclipseproduct"; //$NON-NLS-1$
	private static final String PRODUCT_SITE_ID = "id"; //$NON-NLS-1$
	private static final String PRODUCT_SITE_VERSION = "version"; //$NON-NLS-1$
	private static final String PROP_USER_HOME = "user.home"; //$NON-NLS-1$
	static CategoryMappingHandler mappingHandler = new CategoryMappingHandler();
	/**
	 * Loaded once when the class is initialized and shared by every category lookup.
	 */
	static Hashtable categoryMappings = mappingHandler.getCategoryMappingsHash(); 
	/**
	 * Determines if a site.xml file already exists.
	 * 
	 * @return True if a site.xml file exists, false if it does not.
	 */
	public static boolean siteXMLExists() {
		boolean siteXMLExists = false;
		String configLocation = getConfigurationLocation();
		try {
			File configurationFile = new File(configLocation
					+ "com.ibm.ccl.ua.generators.sitexml"); //$NON-NLS-1$
			// The plugin directory is created as a side effect even when only checking for the
			// file.
			if (!configurationFile.exists())
				configurationFile.mkdir();
			File newFile = new File(configLocation
					+ "com.ibm.ccl.ua.generators.sitexml" + File.separator + "site.xml"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if(newFile.exists())
				siteXMLExists = true;
		}
		catch (Exception e) {
			
		}
		return siteXMLExists;
	}
	
	/**
	 * Deletes the site.xml file.
	 */
	public static void deleteSiteXML(){
		String configLocation = getConfigurationLocation();
		
		try {
			File configurationFile = new File(configLocation
					+ "com.ibm.ccl.ua.generators.sitexml"); //$NON-NLS-1$
			if (!configurationFile.exists())
				configurationFile.mkdir();
			File newFile = new File(configLocation
					+ "com.ibm.ccl.ua.generators.sitexml" + File.separator + "site.xml");
			if (newFile.exists())
				newFile.delete();
		}
		catch (Exception e) {
		}
	}
	/**
	 * A test method for debugging.
	 * 
	 * @throws IOException
	 */
	public static void createTestFile() throws IOException{
		String configLocation = getConfigurationLocation();
		
		File configurationFile = new File(configLocation
				+ "com.ibm.ccl.ua.generators.sitexml"); //$NON-NLS-1$
		if (!configurationFile.exists())
			configurationFile.mkdir();
		File testFile = new File(configLocation
				+ "com.ibm.ccl.ua.generators.sitexml" + File.separator + "test.txt");
		testFile.createNewFile();
		FileWriter testFileWriter = new FileWriter(testFile);
		PrintWriter testWriter = new PrintWriter(testFileWriter);
		testWriter.write(computePlatformConfigurationLocation() + File.separator);
		testWriter.close();
	}
	
	/**
	 * Creates the site.xml file stub and adds the contents of the update site.
	 */
	public static void buildLocalSiteXML(){
		String configLocation = getConfigurationLocation();
		
		try {
			File configurationFile = new File(configLocation
					+ "com.ibm.ccl.ua.generators.sitexml"); //$NON-NLS-1$
			if (!configurationFile.exists())
				configurationFile.mkdir();
			File newFile = new File(configLocation
					+ "com.ibm.ccl.ua.generators.sitexml" + File.separator + "site.xml");
			if (!newFile.exists()) 
				newFile.createNewFile();
			OutputStreamWriter outFile = new OutputStreamWriter(new FileOutputStream(newFile), "UTF-8"); //$NON-NLS-1$
			PrintWriter out = new PrintWriter(outFile);
			
			ArrayList featuresAdded = new ArrayList();
			ArrayList featuresToUpdate = new ArrayList();
			int dupIndex = 0;
			
			try {
				ILocalSite site = SiteManager.getLocalSite();
				IConfiguredSite[] sites = site.getCurrentConfiguration().getConfiguredSites();
				int j = 0;
                for(j=0;j<sites.length; j++) {
                	ISite uaSite = sites[j].getSite();
                	ISiteFeatureReference[] uaFeatureReferences = uaSite.getFeatureReferences();
                	for(int i=0;i<uaFeatureReferences.length;i++){
                		ISiteFeatureReference featureRef = uaFeatureReferences[i];
                		IFeature siteFeature = featureRef.getFeature();
                		String currFeatureID = siteFeature.getVersionedIdentifier().getIdentifier();
                		// Features are keyed by identifier only, so the same id found on several
                		// configured sites keeps one slot; featuresAdded and featuresToUpdate stay
                		// index-aligned, which is why dupIndex from one list addresses the other.
                		if(featuresAdded.contains(currFeatureID)){
                			dupIndex = featuresAdded.indexOf(siteFeature.getVersionedIdentifier().getIdentifier());
                			
                			IFeature currFeature = (IFeature) featuresToUpdate.get(dupIndex);
                			// The list returned here replaces featuresToUpdate, so the next
                			// duplicate is resolved against the updated list.
                			featuresToUpdate = VersionUtility.handleDuplicateFeature(featuresToUpdate, currFeature, siteFeature, dupIndex);
                			}
                		else{
                			featuresToUpdate.add(siteFeature);
                			featuresAdded.add(currFeatureID);
                			}
                		}
                	}
				// Serialization happens only after every configured site has been scanned, so each
				// feature id is emitted at most once.
				String response = serialize(featuresToUpdate);
				out.write(response);
				}	
			catch(Exception e){
				// A failed scan leaves no site.xml behind, so siteXMLExists() does not report one.
				out.close();
				newFile.delete();
				Activator.logError("Could not build site.xml", e); //$NON-NLS-1$
				}
			out.close();
			}	
		catch (Exception e) {
		
		}
		
	}
	
	/**
	 * Returns the contents of the site.xml file.
	 * 
	 * @return The contents of the site.xml file as a String.
	 */
	public static String getSiteXMLContents(){
		String siteXMLContents = "";
		byte[] siteXMLBytes;
		FileInputStream fileInput;
		String configLocation = getConfigurationLocation();
		try {
			File configurationFile = new File(configLocation
					+ "com.ibm.ccl.ua.generators.sitexml"); //$NON-NLS-1$
			if (!configurationFile.exists())
				configurationFile.mkdir();
			File newFile = new File(configLocation
					+ "com.ibm.ccl.ua.generators.sitexml" + File.separator + "site.xml");
			if(newFile.exists()){
				fileInput = new FileInputStream(newFile);
				// File contents are read in one call sized by available() and decoded as UTF-8,
				// the encoding buildLocalSiteXML writes.
				siteXMLBytes = new byte[fileInput.available()];
				fileInput.read(siteXMLBytes);
				fileInput.close();
				siteXMLContents = new String(siteXMLBytes, "UTF-8"); //$NON-NLS-1$
				}	
			}
		catch (Exception e) {
			
		}
		return siteXMLContents;
		}
	
	/**
	 * Returns the full configuration location. This is the directory where the 
	 * site.xml file is located.
	 * 
	 * @return The full configuration location as a String, ending with a
	 * file separator.
	 */
	public static String getConfigurationLocation(){
		String configLocation = "";
		try {
			configLocation = computeDefaultConfigurationLocation();
			// Appends a separator to a path that already ends in "/", producing a doubled
			// separator; callers concatenate the plugin directory name directly onto this result.
			configLocation = configLocation + File.separator;
			}
		catch (Exception e) {
			e.printStackTrace();
			}
		
		return configLocation;
	}
	
	// Fixed location of the help system's configuration directory.
	private static String computeDefaultConfigurationLocation() {
		return "/usr/local/eclipse/eclipse34_update/ibm_help/eclipse/configuration/rsmhelp_v7r5m0/";
		}

	private static String computePlatformConfigurationLocation() {
		Location configLoc = Platform.getConfigurationLocation();
		URL install = configLoc.getURL();
		if (install.getProtocol().equals("file")) { //$NON-NLS-1$
			File installDir = new File(install.getFile());
			if (canWrite(installDir))
				return installDir.getAbsolutePath() + File.separator + CONFIG_DIR + File.separator;
		}
		return computeDefaultUserAreaLocation(CONFIG_DIR);
	}

	private static boolean canWrite(File installDir) {
		if (!installDir.canWrite()) {
			return false;
		}
		if (!installDir.isDirectory()) {
			return false;
		}
		File fileTest = null;
		// Creating and deleting a real temp file confirms writability more reliably than
		// canWrite() alone.
		try {
			fileTest = File.createTempFile("writtableArea", ".dll", installDir); //$NON-NLS-1$ //$NON-NLS-2$
		}
		catch (IOException e) {
			return false;
		}
		finally {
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

		int hashCode;
		File installDir = new File(installURL.getFile());
		try {
			hashCode = installDir.getCanonicalPath().hashCode();
		}
		catch (IOException e) {
			hashCode = installDir.getAbsolutePath().hashCode();
		}
		// Hash values are made non-negative so the directory name has no minus sign;
		// Integer.MIN_VALUE stays negative because its negation overflows.
		if (hashCode < 0)
			hashCode = -hashCode;
		String installDirHash = String.valueOf(hashCode);
		String appName = "." + ECLIPSE; //$NON-NLS-1$
		//look for product marker file to find the application name and version
		File eclipseProduct = new File(installDir, PRODUCT_SITE_MARKER);
		if (eclipseProduct.exists()) {
			Properties props = new Properties();
			try {
				FileInputStream productStream = new FileInputStream(eclipseProduct);
				props.load(productStream);
				productStream.close();
				String appId = props.getProperty(PRODUCT_SITE_ID);
				if (appId == null || appId.trim().length() == 0)
					appId = ECLIPSE;
				String appVersion = props.getProperty(PRODUCT_SITE_VERSION);
				if (appVersion == null || appVersion.trim().length() == 0)
					appVersion = ""; //$NON-NLS-1$
				// For example, id "eclipse", version "3.4" and hash 12345 give
				// ".eclipse/eclipse_3.4_12345"; an empty version still leaves both underscores.
				appName = appName + File.separator + appId + "_" + appVersion + "_" + installDirHash; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			catch (IOException e) {
				appName = appName + File.separator + installDirHash;
			}
		} else
			appName = appName + File.separator + installDirHash;
		String userHome = System.getProperty(PROP_USER_HOME);
		return new File(userHome, appName + "/" + pathAppendage).getAbsolutePath(); //$NON-NLS-1$
	}
	
	/**
	 * Builds the contents of the site.xml file from the given features.
	 * 
	 * @param featuresToUpdate The list of IFeature objects.
	 * @return The site.xml contents as a String.
	 * @throws TransformerException
	 */
	private static String serialize(
			ArrayList featuresToUpdate)
			throws TransformerException {
		boolean updateFeature = false;
		ArrayList featureCategories = new ArrayList();
		StringBuffer buf = new StringBuffer();
		buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"); //$NON-NLS-1$
		buf.append("<site>\n");
		for (int i=0; i<featuresToUpdate.size(); i++) {
			IFeature feature = (IFeature)featuresToUpdate.get(i);
			INonPluginEntry[] dataEntry = feature.getNonPluginEntries();
			updateFeature = includeFeatureInUpdate(dataEntry, feature);
			String featureCategory = escapeAttribute(getFeatureCategory(dataEntry, feature));
			// Empty categories are never defined; each distinct non-empty category is collected
			// once, in first-seen order, for the category-def entries written after all features.
			if(!featureCategories.contains(featureCategory) && !featureCategory.equals("")){
				featureCategories.add(featureCategory);
			}
			if(updateFeature){
				String featureURL = filterFeatureURL(feature.getURL().toString());
				buf.append("<feature");
				buf.append("\n      url=\"" + featureURL + '"');
				buf.append("\n      id=\"" + feature.getVersionedIdentifier().getIdentifier() + "\"");
				// Features without a category use a self-closing element; others get a nested
				// category reference.
				if(featureCategory.equals("")){
					buf.append("\n      version=\"" + feature.getVersionedIdentifier().getVersion() + "\"/>\n");
				}
				else {
					buf.append("\n      version=\"" + feature.getVersionedIdentifier().getVersion() + "\">\n");
					buf.append("\n     <category name=\"" + featureCategory + "\"/>\n");
					buf.append("\n     </feature>\n");
				}	
			}	
		}	
		int j = 0;
		for(j=0; j < featureCategories.size(); j++){
			String currCategory = (String) featureCategories.get(j);
			buf.append("\n     <category-def name=\"" + currCategory + "\" label=\"" + currCategory + "\"/>\n");
		}
		buf.append("</site>\n");
		return buf.toString();
	}
	
	/**
	 * Determines if a feature should be included in the site.xml file or not.
	 * @param dataArray A set of INonPluginEntry fields, one of which is 
	 * uadelivery.properties.
	 * @param currFeature The current feature.
	 * @return True if the feature should be included in the site.xml file, false
	 * if it should not.
	 */
	public static boolean includeFeatureInUpdate(INonPluginEntry[] dataArray, IFeature currFeature){
		boolean includeInUpdate = false;
		int i=0;
		InputStream propertiesStream;
		JarFile featureJAR = null;

		try{

			IFeatureContentProvider featureProvider = currFeature.getFeatureContentProvider();
			for(i=0; i<dataArray.length; i++){
				INonPluginEntry currEntry = dataArray[i];
				if(currEntry.getIdentifier().contains("uadelivery.properties")){
					URL featureURL = featureProvider.getURL();
					if(!featureURL.toString().endsWith(".jar")){
						URL propertiesURL = new URL(featureURL.toString() + "/" + currEntry.getIdentifier());
						propertiesStream = propertiesURL.openStream();
						}
					else{
						String jarFilePath = featureURL.getFile();
						featureJAR = new JarFile(jarFilePath);
						
						ZipEntry uaDeliveryEntry = featureJAR.getEntry("uadelivery.properties");
						propertiesStream = featureJAR.getInputStream(uaDeliveryEntry);
					}
					// The buffer is sized from available(), the byte count; chars that the read
					// leaves unfilled stay as '\0' at the end of the parsed string.
					int charCount = propertiesStream.available();
					
					char[] fileChars = new char[charCount];
					InputStreamReader propertiesReader = new InputStreamReader(propertiesStream);
					propertiesReader.read(fileChars);
					propertiesReader.close();
					if(featureJAR != null)
						featureJAR.close();
					String fileString = new String(fileChars);
					StringReader fileStringReader = new StringReader(fileString);
					Properties deliveryProperties = new Properties();
					deliveryProperties.load(fileStringReader);
					// Only the value of the includeInUpdate key counts, "true" in any case; trim()
					// drops the '\0's after a last line. A missing key counts as false.
					String includeEntry = deliveryProperties.getProperty("includeInUpdate", "").trim(); //$NON-NLS-1$ //$NON-NLS-2$
					includeEntry = includeEntry.toLowerCase();
					if(includeEntry.equals("true")){
						includeInUpdate = true;
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return includeInUpdate;
		
	}
	
	/**
	 * Gets the feature category specified by the uadelivery.properties file.
	 * @param dataArray A set of INonPluginEntry fields, one of which is 
	 * uadelivery.properties.
	 * @param currFeature The current feature.
	 * @return The feature category specified by uadelivery.properties, or "" if 
	 * no category was defined.
	 */
	public static String getFeatureCategory(INonPluginEntry[] dataArray, IFeature currFeature){
		String featureCategory = "";
		int i=0;
		URL propertiesURL = null;
		InputStream propertiesStream = null;
		JarFile featureJAR = null;

		try{
			IFeatureContentProvider featureProvider = currFeature.getFeatureContentProvider();
			for(i=0; i<dataArray.length; i++){
				INonPluginEntry currEntry = dataArray[i];

				if(currEntry.getIdentifier().contains("uadelivery.properties")){
					URL featureURL = featureProvider.getURL();
					if(!featureURL.toString().endsWith(".jar")){
						propertiesURL = new URL(featureURL.toString() + "/" + currEntry.getIdentifier());
						propertiesStream = propertiesURL.openStream();
						}
					else{
						String jarFilePath = featureURL.getFile();
						featureJAR = new JarFile(jarFilePath);
						
						ZipEntry uaDeliveryEntry = featureJAR.getEntry("uadelivery.properties");
						propertiesStream = featureJAR.getInputStream(uaDeliveryEntry);
					}
					int charCount = propertiesStream.available();
					char[] fileChars = new char[charCount];
					InputStreamReader propertiesReader = new InputStreamReader(propertiesStream);
					propertiesReader.read(fileChars);
					propertiesReader.close();
					if(featureJAR != null)
						featureJAR.close();
					String fileString = new String(fileChars);
					
					StringReader fileStringReader = new StringReader(fileString);
					Properties deliveryProperties = new Properties();
					deliveryProperties.load(fileStringReader);
					String categoryEntryString = deliveryProperties.getProperty("category"); //$NON-NLS-1$

					if(categoryEntryString != null){
						// The value of the category key, without surrounding whitespace or the '\0's
						// that an unfilled read leaves after a last line, before the mapping is looked up.
						featureCategory = filterFeatureCategory(categoryEntryString);
						// A mapping, when present, replaces the raw category read from the file;
						// unmapped categories pass through unchanged.
						String currMapCategory = (String) categoryMappings.get(featureCategory);
						if(currMapCategory != null){
							featureCategory = currMapCategory;
						}
					}
					else{
						featureCategory = "";
						}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		featureCategory = filterFeatureCategory(featureCategory);
		return featureCategory;
	}
	
	/**
	 * Shortens the feature URL so that it starts at its features/ directory.
	 * @param featureURL A feature's originating URL.
	 * @return The shortened URL.
	 */
	public static String filterFeatureURL(String featureURL){
		int featureIndex = featureURL.lastIndexOf("features/");
		// If "features/" does not occur, lastIndexOf returns -1 and substring throws
		// StringIndexOutOfBoundsException.
		String filteredURL = featureURL.substring(featureIndex);

		return filteredURL;
	}
	
	/**
	 * Corrects JAR paths so that they can be entered correctly as part of a feature's
	 * update location. Slashes are replaced by backslashes and the first six
	 * characters are removed.
	 * @param jarPath The path to be converted.
	 * @return The converted JAR path.
	 */
	public String filterJARPath(String jarPath){
		String newJARPath = jarPath.replace("/", "\\");
		// Drops the first six characters after the slash conversion, e.g. "file:/c:/a.jar" becomes
		// "c:\a.jar".
		newJARPath = newJARPath.substring(6);
		return newJARPath;
	}
	
	/**
	 * Strips carriage returns and surrounding whitespace from a feature category.
	 * These unwanted characters occur in certain circumstances when feature
	 * categories are written out to the site.xml file.
	 * @param currCategory The feature category parsed from uadelivery.properties.
	 * @return The feature category, with these characters stripped.
	 */
	public static String filterFeatureCategory(String currCategory){
		String filteredCategory = currCategory.replace("\r", "");

		return filteredCategory.trim();	
	}
	
	/*
	 * Escapes the characters that XML does not allow as they are in an attribute value.
	 */
	static String escapeAttribute(String value){
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	}
	
}
